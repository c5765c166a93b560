package com.veldeno.eternity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.host.HostExample;

/**
 * The mod as the host example starts it, once for every test in the JVM: constructed, its
 * registries and setup events posted, a server running its dimensions and one player logged in.
 */
public final class Game {

	private static boolean floored;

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
		if (!floored) floor();
	}

	/**
	 * A level with no ground under its spawn gets a floor of stone there, 24 blocks every way, and the
	 * player (who fell while logging in) is put back on it.
	 */
	private static void floor() {
		floored = true;
		ServerPlayer player = HostExample.player();
		ServerLevel level = player.m_284548_();
		BlockPos spawn = level.m_220360_();
		if (level.m_5452_(Heightmap.Types.MOTION_BLOCKING, spawn).m_123342_() > level.m_141937_()) return;
		for (BlockPos pos : BlockPos.m_121940_(spawn.m_7918_(-24, -1, -24), spawn.m_7918_(24, -1, 24)))
			level.m_46597_(pos, Blocks.f_50069_.m_49966_());
		player.m_6021_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
		player.m_20256_(Vec3.f_82478_);
	}
}
