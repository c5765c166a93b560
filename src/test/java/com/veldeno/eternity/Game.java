/*
 * Test helper that brings the mod up through HostExample and hands tests the logged-in player. It
 * also offers a way to run a command and read back what the player was told, and a way to connect
 * and drop extra players. Every entry point goes through player, so the host is started before
 * anything touches the server.
 */
package com.veldeno.eternity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.host.HostExample;

/**
 * The mod as the host example starts it, once for every test in the JVM: constructed, its
 * registries and setup events posted, a server running its dimensions and one player logged in (others can log in).
 */
public final class Game {

	private Game() {}

	public static ServerPlayer player() {
		start();
		return HostExample.player();
	}

	/** Runs a command line as the player and gives back what the player was told meanwhile. */
	public static List<String> say(String line) {
		ServerPlayer player = player();
		// Cleared first so that only messages caused by this line come back.
		player.messages().clear();
		HostExample.run(line);
		List<String> told = new ArrayList<>();
		for (Component message : player.messages()) told.add(message.getString());
		return told;
	}

	/** Everything the player was told by that line, as one text. */
	public static String told(String line) {
		// One line per message, ready for contains checks.
		return String.join("\n", say(line));
	}

	/** Another player whose client connects: logged in through the server, as Dev is, at Dev's side. */
	public static ServerPlayer logIn(String name) {
		MinecraftServer server = HostExample.server();
		// The UUID is derived from "OfflinePlayer:" plus the name, so the same name gives the same
		// UUID every time.
		ServerPlayer other = new ServerPlayer(server, server.m_129783_(),
				new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
		// Placed two blocks along x from the first player, at the same height and z.
		other.m_7678_(player().m_20185_() + 2, player().m_20186_(), player().m_20189_(), 0, 0);
		// Goes through the server's connection handling with a new listener, so the player joins
		// as a client would.
		server.m_6846_().m_11261_(new ServerGamePacketListenerImpl(server, other), other);
		return other;
	}

	/** That player's client leaves (nothing if the server already cast it out). */
	public static void logOut(ServerPlayer other) {
		if (!other.m_9232_()) other.f_8906_.m_7026_(Component.m_237113_("Disconnected"));
	}

	private static void start() {
		try {
			HostExample.start();
		} catch (Exception e) {
			// The checked failure becomes unchecked, so callers of player need no throws clause.
			throw new IllegalStateException("The host couldn't start the mod", e);
		}
	}
}
