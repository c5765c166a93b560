package com.veldeno.eternity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.HostExample;

/**
 * The mod as the host example starts it, once for every test in the JVM: constructed, its
 * registries and setup events posted, a server running its dimensions and one player logged in.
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
		player.messages().clear();
		HostExample.run(line);
		List<String> told = new ArrayList<>();
		for (Component message : player.messages()) told.add(message.getString());
		return told;
	}

	/** Everything the player was told by that line, as one text. */
	public static String told(String line) {
		return String.join("\n", say(line));
	}

	private static void start() {
		try {
			HostExample.start();
		} catch (Exception e) {
			throw new IllegalStateException("The host couldn't start the mod", e);
		}
	}
}
