/*
 * Keeps one summoned Champion per player near them while that player's CALLED beat is set. ticket
 * toggles the beat, summoning or dismissing him; tick, on every 10th tick, drops entries whose
 * owner is offline or no longer called, hands out the ticket item once "champion_helped" is seen,
 * and resummons a lost companion. summon tries nine spots around the player, spawns and registers
 * him, and plays arrival effects; command drives the same paths. The map lives only in memory
 * while the beats sit in story data, so after reset tick summons a fresh companion for any player
 * still called.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.network.MsgTribunalFx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the Champion at a player's side once he has been called with his ticket.
 */
final class Companion {
	/**
	 * Per-player beat set while he is summoned; toggled by ticket.
	 */
	static final String CALLED = "champion_called";
	/**
	 * Per-player beat recording that the ticket item has been handed out.
	 */
	static final String TICKET = "champion_ticket";

	private static final String[] COMING = {
			"You called. I came.",
			"Point me at it.",
			"Good. I was getting bored of the stars."
	};
	private static final String[] GOING = {
			"Call when there's something worth hitting.",
			"I'll be near. I'm always near a fight.",
			"Mind your guard without me."
	};

	private final StoryDirector story;
	/**
	 * Picks arrival and departure lines and the side summon searches first.
	 */
	private final Random rand = new Random();
	/** The champion walking with each player. */
	private final Map<UUID, EntityChampion> with = new HashMap<>();

	Companion(StoryDirector story) {
		this.story = story;
	}

	void reset() {
		with.clear();
	}

	@Nullable
	EntityChampion of(ServerPlayer player) {
		EntityChampion companion = with.get(player.m_20148_());
		return companion == null || companion.m_213877_() || companion.isLeaving()
				|| companion.m_9236_() != player.m_9236_() ? null : companion;
	}

	void ticket(ServerPlayer player) {
		StoryData data = story.data();
		StoryData.Player p = data.player(player.m_20148_());
		// Using the ticket while he is called sends him away.
		if (p.beats.remove(CALLED)) {
			data.m_77762_();
			EntityChampion companion = with.remove(player.m_20148_());
			if (companion != null && !companion.m_213877_()) {
				companion.say(GOING[rand.nextInt(GOING.length)]);
				companion.leave();
			}
			return;
		}
		p.beats.add(CALLED);
		data.m_77762_();

		EntityChampion companion = summon(player);
		if (companion != null) companion.say(COMING[rand.nextInt(COMING.length)]);
	}

	void tick(MinecraftServer server) {
		// Runs one server tick in ten.
		if (StoryDirector.now() % 10 != 0) return;
		StoryData data = story.data();

		Iterator<Map.Entry<UUID, EntityChampion>> it = with.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<UUID, EntityChampion> e = it.next();
			ServerPlayer owner = server.m_6846_().m_11259_(e.getKey());
			if (owner == null || !data.player(e.getKey()).seen(CALLED)) {
				// A companion already removed or leaving is left alone, so a departing one can
				// finish leaving; the entry is dropped either way.
				if (!e.getValue().m_213877_() && !e.getValue().isLeaving()) e.getValue().m_146870_();
				it.remove();
			}
		}

		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			StoryData.Player p = data.player(player.m_20148_());

			// Hand out the ticket once the champion has helped, when nobody nearby is in a scene.
			if (p.seen("champion_helped") && !p.seen(TICKET) && !anyTalking(player)
					&& p.beats.add(TICKET)) {
				data.m_77762_();
				give(player);
			}

			// Bring him back if he is gone or too far, unless he is still in this world while the player talks.
			if (p.seen(CALLED) && !player.m_5833_() && player.m_6084_() && !player.m_20159_()) {
				EntityChampion companion = with.get(player.m_20148_());
				boolean lost = companion == null || companion.m_213877_()
						|| companion.m_9236_() != player.m_9236_() || companion.m_20280_(player) > 1600;
				if (lost && (companion == null || companion.m_213877_()
						|| companion.m_9236_() != player.m_9236_() || !story.talking(player))) {
					if (companion != null && !companion.m_213877_()) companion.m_146870_();
					summon(player);
				}
			}
		}
	}

	/**
	 * True if anyone in the root player's fellowship is in a talk.
	 */
	private boolean anyTalking(ServerPlayer root) {
		for (ServerPlayer player : story.fellowship(root)) {
			if (story.talking(player)) return true;
		}
		return false;
	}

	@Nullable
	private EntityChampion summon(ServerPlayer player) {
		ServerLevel world = player.m_284548_();

		// Try spots around the player, on open ground near their height.
		Vec3 look = player.m_20154_();
		Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
		flat = flat.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
		Vec3 side = new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82490_(rand.nextBoolean() ? 1 : -1);

		Vec3 at = null;
		double y = player.m_20186_();
		for (double[] offset : new double[][] {
				{3, -1}, {-3, -1}, {3, -3}, {-3, -3}, {0, -3.5}, {4.5, 0}, {-4.5, 0}, {2, 2}, {-2, 2}
		}) {
			Vec3 spot = player.m_20182_().m_82549_(side.m_82490_(offset[0])).m_82549_(flat.m_82490_(offset[1]));
			BlockPos ground = Barrow.surface(world, (int) Math.floor(spot.f_82479_), (int) Math.floor(spot.f_82481_));
			// The first spot whose surface is within 6 of the player's height and has room wins;
			// with none, he appears at the player's own position and height.
			if (Math.abs(ground.m_123342_() - player.m_20186_()) <= 6
					&& room(world, spot.f_82479_, ground.m_123342_(), spot.f_82481_)) {
				at = spot;
				y = ground.m_123342_();
				break;
			}
		}
		if (at == null) at = player.m_20182_();

		EntityChampion companion = new EntityChampion(world);
		companion.m_7678_(at.f_82479_, y, at.f_82481_, 0, 0);
		// Yaw faces the player: with the player straight along +z, atan2 gives 90 and the yaw
		// becomes 0.
		float yaw = (float) Math.toDegrees(Math.atan2(player.m_20189_() - at.f_82481_,
				player.m_20185_() - at.f_82479_)) - 90;
		companion.f_20885_ = yaw;
		companion.m_146922_(yaw);
		companion.befriend(player);
		// A failed spawn returns null without registering anything or playing effects.
		if (!world.m_7967_(companion)) return null;

		with.put(player.m_20148_(), companion);

		EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 42,
						companion.m_20185_(), companion.m_20186_() + 0.2, companion.m_20189_(), 0, 1, 0, -1, 12),
				world.m_46472_());
		world.m_8767_(ParticleTypes.f_123796_, companion.m_20185_(), companion.m_20186_() + 0.3,
				companion.m_20189_(), 40, 1.2, 0.2, 1.2, 0.12);
		world.m_6263_(null, companion.m_20185_(), companion.m_20186_(), companion.m_20189_(),
				EternitySounds.COMET_IMPACT.get(), SoundSource.NEUTRAL, 2f, 0.9f);
		world.m_6263_(null, companion.m_20185_(), companion.m_20186_(), companion.m_20189_(),
				SoundEvents.f_11913_, SoundSource.NEUTRAL, 1f, 0.7f);
		return companion;
	}

	private static boolean room(ServerLevel world, double x, double y, double z) {
		// Body box is 1.2 wide and from 0.05 to 3.3 above the ground; the spot fails if either
		// world check reports something in the box or any block inside is garden thorn.
		AABB body = new AABB(x - 0.6, y + 0.05, z - 0.6, x + 0.6, y + 3.3, z + 0.6);
		if (world.m_186434_(null, body).iterator().hasNext()
				|| world.m_46855_(body)) return false;
		for (BlockPos at : BlockPos.m_121940_(BlockPos.m_274561_(body.f_82288_, body.f_82289_, body.f_82290_),
				BlockPos.m_274561_(body.f_82291_, body.f_82292_, body.f_82293_))) {
			if (world.m_8055_(at).m_60734_() == EternityBlocks.GARDEN_THORN.get()) return false;
		}
		return true;
	}

	private void give(ServerPlayer player) {
		ItemStack ticket = new ItemStack(EternityItems.CHAMPION_TICKET.get());
		// If the inventory cannot take the ticket it is dropped instead.
		if (!player.m_150109_().m_36054_(ticket)) {
			player.m_36176_(ticket, false);
		}
		EternityNetwork.send(MsgStory.line((byte) 2, -1,
				"He pressed something into your hand before he went: a stub of a ticket from his Colosseum, "
						+ "his mark stamped through it. Hold it up, and he'll come."), player);
	}

	/**
	 * "ticket" gives the item and sets its beat unconditionally. "call" and "dismiss" toggle only
	 * when the current state differs from the request: "call" while not called toggles and
	 * summons, "call" while called does nothing; either reply reports the resulting state.
	 */
	String command(ServerPlayer player, String[] args) {
		String how = args.length > 0 ? args[0] : "ticket";
		switch (how) {
			case "ticket" -> {
				give(player);
				story.data().player(player.m_20148_()).beats.add(TICKET);
				story.data().m_77762_();
				return "His ticket.";
			}
			case "call", "dismiss" -> {
				if (story.data().player(player.m_20148_()).seen(CALLED) != "call".equals(how)) ticket(player);
				return story.data().player(player.m_20148_()).seen(CALLED) ? "He's with you." : "He's gone.";
			}
			default -> {
				return "companion [ticket|call|dismiss]";
			}
		}
	}
}
