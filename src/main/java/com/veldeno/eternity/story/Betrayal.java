/*
 * Plays the scene in which a holder of the Astral Regulator draws her into it, from the raise
 * through a per-tick pull to containment or escape. raised checks its conditions, swaps the found
 * body for a fresh one, queues one of two scripted Talks depending on whether she came from the
 * aftermath, and registers escape as the abandon handler. tick then ashes and drags the body
 * toward the holder, calling escape as soon as the holder stops qualifying. Near its end the
 * script calls contain, which absorbs her into the held stack, records the contained beat and
 * clears pending demands. The fields her, scene, holder, hand, drawTicks and former are shared by
 * these calls and cleared by reset, contain and escape.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The scene where a player raises the Astral Regulator at Death and draws her into it, or lets her go.
 */
final class Betrayal {
	/** Beat set once Death is held in the Regulator. */
	static final String CONTAINED = "death_contained";

	/**
	 * Owning director, used for the shared story data, the aftermath and reckoning scenes, and
	 * starting or cutting talks.
	 */
	private final StoryDirector story;

	/** Her body during the scene. Null whenever she is not here. */
	@Nullable
	private EntityNorse her;
	/** The scene being played. */
	@Nullable
	private Talk scene;
	/** The one holding the Regulator. */
	@Nullable
	private UUID holder;
	/**
	 * Hand the Regulator was raised in, chosen in raised; contain passes it to
	 * ItemAstralRegulator.raised so the stack in that same hand receives her.
	 */
	private InteractionHand hand = InteractionHand.MAIN_HAND;
	/**
	 * Ticks since the scene began, zeroed in raised; tick increments it and derives effect
	 * cadence, sound pitch and ash level from it.
	 */
	private int drawTicks;
	/** Whether she came from the aftermath rather than as Death herself. */
	private boolean former;

	Betrayal(StoryDirector story) {
		this.story = story;
	}

	/**
	 * Only body, scene and holder are cleared; hand, drawTicks and former are left as they were
	 * and get overwritten by the next raised.
	 */
	void reset() {
		her = null;
		scene = null;
		holder = null;
	}

	/**
	 * Static and read through the global director instance, so any code can ask without holding a
	 * Betrayal.
	 */
	static boolean contained() {
		return StoryDirector.INSTANCE.data().seen(CONTAINED);
	}

	/** She is not on the road any more, one way or another. */
	static boolean absent() {
		// Either beat counts: being contained here, or the separate "death_gone" beat.
		return contained() || StoryDirector.INSTANCE.data().seen("death_gone");
	}

	/**
	 * Starts the scene when a player raises the Regulator at her.
	 *
	 * @return true if the scene started
	 */
	boolean raised(ServerPlayer player, EntityNorse found) {
		// Every guard returns before any field is touched, so a refused raise leaves the scene as
		// it was. The body must have look 10 or belong to the aftermath, not be in the TEAR pose,
		// and not be in the reckoning; no live body may already be held here, she must not be
		// contained yet, and the player must hold the Regulator.
		if (!StoryDirector.enabled()) return false;
		if (found.look() != 10 && !story.aftermath.has(found)) return false;
		if (found.pose() == NorsePose.TEAR) return false;
		if (Oath.alive(her) != null) return false;
		if (contained()) return false;
		if (story.reckoning.has(found)) return false;
		if (!ItemAstralRegulator.holdsRegulator(player)) return false;

		// holdsRegulator already passed, so if the main-hand item is not the Regulator the off
		// hand is taken as holding it.
		hand = player.m_21205_().m_41720_() instanceof ItemAstralRegulator
				? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
		holder = player.m_20148_();
		drawTicks = 0;
		// former is read from the aftermath before taken() is called on it, so the script choice
		// reflects the body as it was found.
		former = story.aftermath.has(found);
		if (former) story.aftermath.taken();
		story.cut(player);

		ServerLevel world = player.m_284548_();
		// A new body replaces the found one: an aftermath body keeps its look and rotation,
		// otherwise look 10 with the new body's own rotation. It takes the found body's position
		// and yaw and faces the player before the old body is removed and the new one added.
		EntityNorse norse = her = EntityNorse.of(world, former ? found.look() : 10, "betrayed");
		norse.setRot(former ? found.rot() : norse.rot());
		norse.m_7678_(found.m_20185_(), found.m_20186_(), found.m_20189_(), found.m_146908_(), 0);
		norse.face(player.m_20182_());
		found.m_146870_();
		world.m_7967_(norse);
		norse.watch(player);

		world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), EternitySounds.RIFT_OPEN.get(),
				SoundSource.HOSTILE, 4f, 0.5f);
		world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), EternitySounds.FINALE_DRUMS.get(),
				SoundSource.HOSTILE, 2f, 0.8f);

		Talk talk = new Talk(player).at(norse, 48).reach(32);
		this.scene = talk;

		if (former) {
			exScene(talk, norse, player);
		} else {
			// Script for Death herself: marks "death_unveiled" for the raiser first, then plays
			// poses and lines; contain runs between two 30-tick pauses, after which a whisper goes
			// to everyone present at that moment.
			talk.run(() -> { story.mark(player, "death_unveiled"); norse.act(NorsePose.RECOIL, 0); })
					.direction("You lift the Regulator. Its facets catch the light coming off her, and hold on to it.")
					.line((byte) 6, norse, "What's that?")
					.direction("Her cape is lifting off her a thread at a time, streaming toward your hand like "
							+ "smoke up a chimney. She looks down at it. Then she looks at you.")
					.line((byte) 6, norse, "No. Put it down. Sweetheart, put it down. You don't know what "
							+ "that is.")
					.line((byte) 6, norse, "You do. You do know. You've had it the whole time.")
					.run(() -> norse.act(NorsePose.FURY))
					.direction("Her jaw drops open past where a jaw stops, and she comes at you, and gets nowhere. "
							+ "Whatever is in the crystal has her by the edges, and it's pulling.")
					.line((byte) 6, norse, "I HELD YOU. EVERY TIME YOU DIED, I HELD YOU.")
					.line((byte) 6, norse, "I TOOK MY FACE OFF FOR YOU. WITH MY OWN HANDS. AND YOU HAD THAT "
							+ "IN YOUR POCKET.")
					.ask((byte) 6, norse, 240, 2,
							Talk.say("I'm sorry.", t -> t.line((byte) 6, norse,
									"NO YOU'RE NOT. You're not sorry. You're careful. That's so much worse.")),
							Talk.say("You wanted half of everything dead.", t -> t.line((byte) 6, norse,
									"I wanted to give you EVERYTHING. Half was the wrapping paper.")),
							Talk.act("(Hold it steady.)", t -> t.line((byte) 6, norse,
									"Look at your hands. Not even shaking. Who taught you that? I did. I DID.")))
					.run(() -> norse.act(NorsePose.CLAW))
					.direction("She digs her fingers into the ground. It doesn't matter. She slides toward you "
							+ "anyway, a little at a time, and the earth comes up in furrows behind her nails.")
					.line((byte) 6, norse, "You think a box can hold me? Boxes end. Crystals end. Stars "
							+ "end. YOU end.")
					.line((byte) 6, norse, "And when you do, I'll be the one who holds you. Think about "
							+ "that. Think about it every night.")
					.run(() -> norse.act(NorsePose.REACH))
					.direction("The last of her goes in arms first, reaching for you, the fingers still opening "
							+ "and closing on nothing.")
					.pause(30).run(() -> contain(talk, player)).pause(30)
					.direction("Then there's only the Regulator in your hand: warm, much heavier than it was, and "
							+ "something inside it beating on the walls.")
					.pause(40).run(() -> {
						for (ServerPlayer p : talk.present()) {
							Obsession.whisper(p, "You'll let me out. Everyone does, in the end. And I'll remember "
									+ "who it was that put me in.");
						}
					});
		}

		// If the talk ends before contain runs, escape handles it, so the body is never left
		// standing once the scene is dropped.
		talk.abandoned(this::escape);
		story.talk(player, talk);
		return true;
	}

	/**
	 * Script for the aftermath body: the same shape as the main one but with no beat marked, one
	 * line chosen by whether the aftermath has the jar, and two whispers 60 ticks apart after
	 * containment.
	 */
	private void exScene(Talk talk, EntityNorse norse, ServerPlayer player) {
		talk.run(() -> norse.act(NorsePose.RECOIL, 0))
				.direction("You lift the Regulator. Its facets catch the light coming off her, and hold on to it.")
				.line((byte) 6, norse, "What are you doing with that? Why are you pointing that at me?")
				.line((byte) 6, norse, "Oh, you are NOT serious. The JAR? You're putting me in the "
						+ "jar? With your little collection?")
				.run(() -> norse.act(NorsePose.FURY))
				.direction("She plants her feet and leans back against it like someone being walked somewhere they "
						+ "don't want to go. It doesn't help.")
				.line((byte) 6, norse, "This is SO typical. You get a little bit of power and suddenly "
						+ "I'm a thing on a shelf.")
				.line((byte) 6, norse, "I liked you better when you were scared of me. Everybody did.")
				.ask((byte) 6, norse, 240, 2,
						Talk.say("I'm sorry.", t -> t.line((byte) 6, norse,
								"No you're not. And neither am I. And you're going to look SO stupid when I get "
										+ "out of this.")),
						Talk.say("You were never coming back for me.", t -> t.line((byte) 6, norse,
								"I came back to LOOK, you absolute... fine. FINE. Yes. Happy?")),
						Talk.act("(Hold it steady.)", t -> t.line((byte) 6, norse,
								"Oh, look at you. All steady. Who's a big strong cosmic jailer? Ugh.")))
				.run(() -> norse.act(NorsePose.CLAW))
				.direction("She grabs at the ground, at the air, at nothing. Her heels leave two long furrows "
						+ "behind her, all the way to your feet.")
				.line((byte) 6, norse, (story.aftermath.jar()
						? "Fine. Put me in your box. Eternity, the Tribunal, and me. A matching set. Is that what "
								+ "I am to you? A SET?"
						: "Fine. Put me in your box. He let you go, and THIS is what you do with it. Is that what "
								+ "I am to you? Something for the shelf?"))
				.line((byte) 6, norse, "He's going to come for this, you know. Thanos. He's going to take "
						+ "it off you, and I'm going to LAUGH.")
				.run(() -> norse.act(NorsePose.REACH))
				.direction("The last of her goes in arms folded, chin up, as if it had been her idea.").pause(30)
				.run(() -> contain(talk, player)).pause(30)
				.direction("Then there's only the Regulator in your hand: heavier than it was, and something inside "
						+ "it pointedly not speaking to you.")
				.pause(40).run(() -> {
					for (ServerPlayer p : talk.present()) {
						Obsession.whisper(p, "Don't talk to me. I'm not talking to you.");
					}
				}).pause(60).run(() -> {
					for (ServerPlayer p : talk.present()) {
						Obsession.whisper(p, "...I'm still not talking to you.");
					}
				});
	}

	/**
	 * Runs every server tick. With no live body the field is just cleared; with one, the scene
	 * ends in escape once the holder is offline, not alive, in another dimension, or no longer
	 * holding the Regulator.
	 */
	void tick(MinecraftServer server) {
		EntityNorse norse = Oath.alive(her);
		if (norse == null) {
			her = null;
			return;
		}

		drawTicks++;
		ServerPlayer p = holder == null ? null : server.m_6846_().m_11259_(holder);
		if (p == null || !p.m_6084_() || p.m_9236_().m_46472_() != norse.m_9236_().m_46472_()
				|| !ItemAstralRegulator.holdsRegulator(p)) {
			escape();
			return;
		}

		// Every 4th tick an effect packet runs from a point 1 above her feet toward the holder's
		// entity id; every 25th tick an impact sound plays whose pitch climbs as 0.6 +
		// drawTicks/1200, reaching its 1.6 cap at tick 1200 (tick 600 gives 1.1).
		if (drawTicks % 4 == 0) {
			EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 4,
							norse.m_20185_(), norse.m_20186_() + 1, norse.m_20189_(), 0, 0, 0, p.m_19879_(), 8),
					norse.m_9236_().m_46472_());
		}
		if (drawTicks % 25 == 0) {
			norse.m_9236_().m_6263_(null, norse.m_20185_(), norse.m_20186_(), norse.m_20189_(),
					EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 3f,
					Math.min(1.6f, 0.6f + drawTicks / 1200f));
		}

		// Turn her to ash as she is drawn, and drag her toward the holder.
		norse.setAsh(Math.min(0.85f, drawTicks / 1100f));
		// Only the horizontal offset counts, and she is pushed only while more than 1.6 away, so
		// she halts just short of the holder; the normalised push is 0.012 per tick.
		Vec3 toward = p.m_20182_().m_82546_(norse.m_20182_());
		Vec3 flat = new Vec3(toward.f_82479_, 0, toward.f_82481_);
		if (flat.m_82553_() > 1.6) {
			flat = flat.m_82541_();
			norse.m_21573_().m_26573_();
			norse.m_6478_(MoverType.SELF, new Vec3(flat.f_82479_ * 0.012, 0, flat.f_82481_ * 0.012));
		}
	}

	/**
	 * Prefers the stored holder if online, else the talk's starting player. If the body is gone or
	 * that player's hand yields an empty stack, the scene ends in escape instead of containment.
	 */
	private void contain(Talk talk, ServerPlayer fallback) {
		EntityNorse norse = Oath.alive(her);
		ServerPlayer p = holder == null ? null : StoryDirector.player(holder);
		if (p == null) p = fallback;
		ItemStack stack = ItemAstralRegulator.raised(p, hand);
		if (norse == null || stack.m_41619_()) {
			escape();
			return;
		}

		ItemAstralRegulator.absorb(stack, "eternity:death");
		p.f_36095_.m_38946_();

		StoryData data = story.data();
		// The beat goes into the global beats, then every player's demand and visit fields are
		// reset, with demandBy and nextVisit set to -1, before the data is marked changed.
		data.beats.add(CONTAINED);
		// With her held, every pending demand and visit is cleared.
		for (StoryData.Player sp : data.players().values()) {
			sp.demandLeft = 0;
			sp.demandBy = -1;
			sp.demandRace = false;
			sp.wronged = false;
			sp.nextVisit = -1;
		}
		data.m_77762_();
		// The talk is detached from the body before the body is removed below.
		talk.at(null, 0);

		ServerLevel world = (ServerLevel) norse.m_9236_();
		world.m_8767_(ParticleTypes.f_123755_, norse.m_20185_(), norse.m_20186_() + 1, norse.m_20189_(), 60,
				0.3, 0.9, 0.3, 0.04);
		world.m_6263_(null, norse.m_20185_(), norse.m_20186_(), norse.m_20189_(), EternitySounds.COMET_BLAST.get(),
				SoundSource.HOSTILE, 6f, 0.6f);
		// After the body is removed the scene fields are cleared, ending this scene's hold on the
		// body and talk.
		norse.m_146870_();
		this.her = null;
		this.scene = null;

		// Gold notice naming the holder goes to the whole server, then story state is pushed to
		// all players.
		MutableComponent notice = Component.m_237113_(p.m_7755_().getString()
				+ " has drawn Death into the Astral Regulator.");
		notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.GOLD));
		p.f_8924_.m_6846_().m_240416_(notice, false);
		story.sendStateToAll();
	}

	/**
	 * Captures the body and talk, then clears both fields before acting, so a second call from
	 * tick or the abandon handler finds no body to act on.
	 */
	private void escape() {
		EntityNorse norse = Oath.alive(her);
		Talk talk = scene;
		her = null;
		scene = null;
		if (norse == null) return;

		StoryData data = story.data();
		// Audience is everyone present in the talk plus the holder if online and not already
		// listed, so nobody is counted twice.
		List<ServerPlayer> them = talk != null ? talk.present() : new ArrayList<>();
		ServerPlayer p = holder == null ? null : StoryDirector.player(holder);
		if (p != null && !them.contains(p)) them.add(p);
		if (talk != null) story.cut(talk);

		for (ServerPlayer each : them) {
			// Aftermath escapes only whisper; otherwise each listed player gets wronged set and
			// spurned raised by one before the data is marked changed once and the body vanishes.
			if (former) {
				Obsession.whisper(each, "Yeah. That's what I thought.");
				continue;
			}
			// Everyone who watched her get away has wronged and spurned her.
			data.player(each.m_20148_()).wronged = true;
			data.player(each.m_20148_()).spurned++;
			Obsession.whisper(each, "You put it down. Good. That was the cleverest thing you've ever done, and it "
					+ "won't save you. Run.");
		}
		data.m_77762_();
		Obsession.vanish(norse);
	}
}
