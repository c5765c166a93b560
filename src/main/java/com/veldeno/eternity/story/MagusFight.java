/*
 * Runs the server side of the Magus's fight over one marked gauntlet as a state machine driven by
 * ticks. The lasting outcome is kept in SovereignData: the fight phase, fightPlayer, the gauntlet
 * he holds in fightGauntlet, and any giveBack that is owed. The act, the counters and the entities
 * held here are transient. A fight starts from afterGame, from snatch, or from an ambush that tick
 * fires while HUNTING; tick then hands each Act to its own handler, and clashes, reels, holds and
 * the Odin scenes interrupt that sequence and resume it. It ends through snapped (LOST), snap
 * (WON), odinWins (TAKEN) or lost (back to HUNTING); tick and tickAfter must keep being called so
 * the timelines they own play out.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.entity.EntityOdin;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.ModuleInfinity;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgGauntletFight;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.stones.InfinityPatches;
import com.veldeno.eternity.stones.SnapPowers;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.SovereignData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.pugmeowla.infinity.forge.BurnManager;

/**
 * The Magus's fight for the gauntlet: he hunts whoever holds it, grabs for it, flies off with it,
 * slots the missing stones, powers up and snaps, unless someone takes it back first.
 */
final class MagusFight {

	/**
	 * NBT boolean key that singles out the one gauntlet in the fight. mark, unmark and isMarked
	 * read and write it; markOnly and sweep keep at most one marked stack between the player and
	 * the world.
	 */
	static final String MARK = "EternityFightGauntlet";
	/** Reach to take it back. */
	private static final double REACH = 3.2;
	/** How long the hold lasts. */
	private static final int STRUGGLE_TICKS = 90;
	/** How long after a hold before he comes in again. */
	private static final int STRUGGLE_COOLDOWN = 160;
	/** How long after a clash with the warlock before the next one. */
	private static final int CLASH_COOLDOWN = 420;
	/** How long after an ambush before the warlock arrives. */
	private static final int WARLOCK_LATE = 300;

	/** Scene ids for the cutscenes. */
	private static final int ELEGY_SCENE = 4;
	/**
	 * Scene ids passed to story.scene when a cutscene starts; the matching Talk waits on
	 * story.sceneDone with the same id before it finishes.
	 */
	private static final int SNAPPED_SCENE = 5;
	private static final int ODIN_SCENE = 6;
	private static final int ODIN_WIN_SCENE = 7;

	/**
	 * The Magus's current stage. act() is the only place besides reset, lost and snap that changes
	 * it, and act() also zeroes actTicks. OVER means nothing runs here, although underway() still
	 * reports true while SovereignData says FIGHTING.
	 */
	enum Act {
		HUNT,    // he goes after whoever holds it
		FLEE,    // gauntlet in hand: he flies off to a landing spot
		LAND,    // he comes down
		SLOT,    // a stone goes into an open socket
		DON,     // he puts it on
		POWER,   // he fills up
		SNAP,
		FLUNG,   // thrown clear after losing the hold
		STRUGGLE,
		CLASH,
		REEL,    // his guard broke; he staggers and recovers

		/** The warlock has fallen. */
		ELEGY,
		/** Odin arrives. */
		ODIN,
		/**
		 * AFTERMATH and TAKEN make tick do nothing except advance the playing timelines, until
		 * those run out and nobody is still in a conversation.
		 */
		AFTERMATH, // he snapped; the scene is being played out
		TAKEN, // Odin has it
		OVER
	}

	/**
	 * Used for Talk cutscenes, scene ids, conversation checks and for syncing fight state to
	 * clients through sendState and sendStateToAll.
	 */
	private final StoryDirector story;

	MagusFight(StoryDirector story) {
		this.story = story;
	}

	/**
	 * Clears the transient fight state only. SovereignData (fight phase, fightGauntlet, giveBack)
	 * is left untouched, as are actTicks, the cooldowns and the exits timelines.
	 */
	void reset() {
		playing.clear();
		magus = null;
		warlock = null;
		act = Act.OVER;
		clash = null;
		odin = null;
		odinNext = false;
		exits.clear();
		goneSince = -1L;
		felled.clear();
	}

	/**
	 * Shared source for grab counts, landing angles, clash kinds, bolt timing and the choice of
	 * which mobs are dusted.
	 */
	private final Random rand = new Random();

	/**
	 * The fighting Magus. It can be null or left behind in another dimension; tick then removes it
	 * and spawns a fresh one near the player through spawnNear.
	 */
	@Nullable
	private EntityMagus magus;
	@Nullable
	private EntityAdamWarlock warlock;

	/**
	 * OVER outside a fight. begin moves it to HUNT or FLEE, and the terminal branches set it back.
	 */
	private Act act = Act.OVER;
	/**
	 * Ticks since the last act() call. tick adds one before it dispatches, so every handler sees 1
	 * on the first tick of an act, which is why fleeing and hunting check for actTicks == 1.
	 */
	private int actTicks;
	/**
	 * landAt is null until fleeing picks a spot. Code that wants him to choose a fresh spot sets
	 * it back to null, and fleeing treats null like the first tick.
	 */
	@Nullable
	private Vec3 landAt;     // where he is flying to

	/**
	 * Endpoints of the current scripted move. landing, flung and reeling each interpolate from
	 * `from` to `to` (or to landAt), so whichever act runs last owns them.
	 */
	private Vec3 from = Vec3.f_82478_, to = Vec3.f_82478_;
	/**
	 * Ordinal of the stone being slotted during SLOT, or -1 when none is missing; afterClash
	 * reuses it to resume the slot pose.
	 */
	private int slotting = -1;
	/**
	 * Game time at which a warlock should arrive, or -1 for none. begin, ambush, the re-entry
	 * check in tick and the "grab" command set it, and warlockArrives clears it.
	 */
	private long warlockDue = -1L;
	/**
	 * Both count down by one each fight tick in tick. reached only starts a hold or a clash once
	 * the matching one has reached zero.
	 */
	private int struggleCooldown, clashCooldown;
	/**
	 * Ticks until his next shot while fleeing. fleeing sets it to 30 when the flight starts, then
	 * to 40 plus 0 to 24 after each shot.
	 */
	private int boltIn = 40;

	/**
	 * Snapshot of magus.attacksDone() taken at the last grab, hold or start, so hunting counts
	 * only the attacks made since then.
	 */
	private int attacksAtGrab;
	/**
	 * Attacks needed before the next grab: 2 to 3 at begin, 2 to 4 after a grab or hold ends.
	 */
	private int grabAfter = 3;
	/**
	 * hunting steps this from 0 upward; reached starts a hold only once it is 6 or more, and
	 * endGrab resets it at 30.
	 */
	private int grabbing = -1;          // -1 not grabbing; else ticks since he started the pull
	private boolean open;  // he left an opening since the last grab

	/**
	 * Set once the warlock has finished arriving and been turned on the Magus. Cleared whenever he
	 * is sent to arrive again, so turnOn is called after each landing.
	 */
	private boolean warlockIn;

	/**
	 * Hold meter from 0 to 1. It starts at 0.5; each accepted press adds 0.05 and struggling
	 * drains it every tick. Reaching 1 wins the hold and reaching 0 loses it.
	 */
	private float bar;
	/** Whether he had it when the hold started. Decides how the hold ends and where the gauntlet lands. */
	private boolean heHadIt;
	/** Where the player is pinned during the hold. */
	private Vec3 holdPlayer = Vec3.f_82478_;
	/**
	 * Accepted presses in the current hold; startStruggle resets it to 0.
	 */
	private int presses;
	/**
	 * actTicks of the last accepted press. startStruggle sets it to -10 so the first press is
	 * never rejected by the two-tick spacing in press.
	 */
	private int lastPress;
	@Nullable
	private Timeline clash;

	/** Which act the clash interrupted, so it can pick that thread back up. */
	private Act resumeAct = Act.FLEE;
	/**
	 * actTicks at the moment a clash interrupted the act; afterClash restores it for SLOT, DON and
	 * POWER so those animations continue from where they were.
	 */
	private int resumeTicks;
	private Vec3 resumeAt = Vec3.f_82478_;

	/**
	 * playing holds cutscene timelines ticked by tick and cleared by lost, dust and endElegy.
	 * exits is ticked only by tickAfter and is never cleared here, so Odin's departures keep
	 * running after the fight has been settled.
	 */
	private final List<Timeline> playing = new ArrayList<>();
	private final List<Timeline> exits = new ArrayList<>();

	@Nullable
	private EntityOdin odin;
	/** Odin comes once the current reel is over. */
	private boolean odinNext;

	/** The Magus stood up by the "look" command. */
	@Nullable
	private EntityMagus looked;

	/** When the fight's player went missing, or -1. */
	private long goneSince = -1L;

	/** Players Odin put down, and when they count again. */
	private final Map<UUID, Long> felled = new HashMap<>();

	/**
	 * SovereignData.get() is looked up on every call rather than cached, so each read sees the
	 * current saved data.
	 */
	private static SovereignData data() {
		return SovereignData.get();
	}

	/**
	 * Empty stacks are rejected before ItemInfinityGauntlet.is is asked.
	 */
	private static boolean isGauntlet(ItemStack stack) {
		return !stack.m_41619_() && ItemInfinityGauntlet.is(stack);
	}

	/**
	 * True while the saved phase is FIGHTING, and also while an AFTERMATH or TAKEN scene is still
	 * playing after the phase has moved on.
	 */
	boolean underway() {
		return data().fight == SovereignData.Fight.FIGHTING || act != Act.OVER;
	}

	// --- Getting into it -------------------------------------------------

	/** The slot of a gauntlet holding every stone the player has, -2 for the offhand, or -1. */
	static int ready(Player player) {
		// inRune is the stone mask reported by InfinityStones.scan. OR-ing in the Power and Mind
		// bits must give ALL, so the player must have every stone except possibly those two, and
		// at least one stone in total. A gauntlet counts only if its own mask equals inRune
		// exactly: with the other four stones loose in the inventory and the gauntlet holding
		// three of them, no slot matches.
		int inRune = InfinityStones.scan(player);
		if (InfinityStones.count(inRune) < 1 || (inRune | InfinityStones.bit(EnumInfinityStone.POWER)
			| InfinityStones.bit(EnumInfinityStone.MIND)) != InfinityStones.ALL)
			return -1;
		// Main inventory first, in slot order, so the lowest-numbered matching slot wins; the
		// offhand is checked only when none matches.
		for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
			ItemStack stack = player.m_150109_().f_35974_.get(i);
			if (isGauntlet(stack) && InfinityStones.maskOf(stack) == inRune) return i;
		}
		ItemStack off = player.m_150109_().f_35976_.get(0);
		return isGauntlet(off) && InfinityStones.maskOf(off) == inRune ? -2 : -1;
	}

	/** Whether that slot is the one in your hand. */
	static boolean raised(Player player) {
		// Only a main-inventory slot can be selected, so an offhand gauntlet (-2) never counts as
		// raised.
		int slot = ready(player);
		return slot >= 0 && slot == player.m_150109_().f_35977_;
	}

	/** The slot of the marked gauntlet, -2 for the offhand, or -1. */
	private static int marked(Player player) {
		// Returns the first marked gauntlet found. sweep is what keeps a second one from lasting.
		for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
			ItemStack stack = player.m_150109_().f_35974_.get(i);
			if (isGauntlet(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(MARK)) return i;
		}
		ItemStack off = player.m_150109_().f_35976_.get(0);
		return isGauntlet(off) && off.m_41782_() && off.m_41783_().m_128471_(MARK) ? -2 : -1;
	}

	/**
	 * Any slot below -2, or -1, yields the shared empty stack.
	 */
	private static ItemStack at(Player player, int slot) {
		if (slot == -2) return player.m_150109_().f_35976_.get(0);
		return slot >= 0 ? player.m_150109_().f_35974_.get(slot) : ItemStack.f_41583_;
	}

	/**
	 * Copies the stack before blanking the slot and then syncs the player's inventory menu. For
	 * slot -1 it returns an empty copy and changes nothing.
	 */
	private static ItemStack takeFrom(ServerPlayer player, int slot) {
		ItemStack stack = at(player, slot).m_41777_();
		if (slot == -2) player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
		else if (slot >= 0) player.m_150109_().f_35974_.set(slot, ItemStack.f_41583_);
		player.f_36095_.m_38946_();
		return stack;
	}

	/**
	 * Creates the tag when there is none, so marking works on a gauntlet that has never carried
	 * NBT.
	 */
	private static void mark(ItemStack gauntlet) {
		if (!gauntlet.m_41782_()) gauntlet.m_41751_(new CompoundTag());
		gauntlet.m_41783_().m_128379_(MARK, true);
	}

	private static boolean isMarked(ItemStack stack) {
		return isGauntlet(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(MARK);
	}

	private static void unmark(ItemStack gauntlet) {
		if (gauntlet.m_41782_()) gauntlet.m_41783_().m_128473_(MARK);
	}

	/**
	 * Also clears the carried stack, because marked, holder and died all treat a marked gauntlet
	 * carried there as held.
	 */
	private static void markOnly(Player player, int slot) {
		// Clear every other mark first, so only this one gauntlet is in the fight.
		for (ItemStack stack : player.m_150109_().f_35974_) unmark(stack);
		unmark(player.m_150109_().f_35976_.get(0));
		unmark(player.f_36096_.m_142621_());
		mark(at(player, slot));
	}

	/** Whether the Magus has the gauntlet. */
	private boolean hisNow() {
		return !data().fightGauntlet.m_41619_();
	}

	/**
	 * At least six stones in the mask; snap requires this before a player's snap counts.
	 */
	private static boolean whole(ItemStack gauntlet) {
		return InfinityStones.count(InfinityStones.maskOf(gauntlet)) >= 6;
	}

	/** The next of his own stones still missing from the gauntlet, Power before Mind, or -1. */
	private static int nextOfHis(ItemStack gauntlet) {
		int have = InfinityStones.maskOf(gauntlet);
		if ((have & InfinityStones.bit(EnumInfinityStone.POWER)) == 0) return EnumInfinityStone.POWER.ordinal();
		if ((have & InfinityStones.bit(EnumInfinityStone.MIND)) == 0) return EnumInfinityStone.MIND.ordinal();
		return -1;
	}

	/** Puts a stone of the given kind into the gauntlet's socket, claimed by the Magus. */
	private static void setInto(ItemStack gauntlet, int ordinal) {
		ItemStack stone = InfinityStones.stack(ordinal);
		Relics.Kind kind = Relics.kind(stone);
		if (stone.m_41619_() || kind == null) return;
		Relics.release(kind);
		Relics.claim(stone, Sovereign.MAGUS_ID, "The Magus");
		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			if (InventoryInfinityGauntlet.SLOTS[i].ordinal() == ordinal) {
				sockets.setInventorySlotContents(i, stone);
			}
		}
		sockets.markDirty();
	}

	/** Empties the Power and Mind sockets. */
	private static void takeOutHis(ItemStack gauntlet) {
		if (!gauntlet.m_41782_()) return;
		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			EnumInfinityStone stone = InventoryInfinityGauntlet.SLOTS[i];
			if (stone == EnumInfinityStone.POWER || stone == EnumInfinityStone.MIND)
				sockets.setInventorySlotContents(i, ItemStack.f_41583_);
		}
		sockets.markDirty();
	}

	/** Claims the Power and Mind stones in the gauntlet for the player. */
	private static void claimAll(ItemStack gauntlet, ServerPlayer player) {
		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			EnumInfinityStone stone = InventoryInfinityGauntlet.SLOTS[i];
			ItemStack took = sockets.getStackInSlot(i);
			if (took.m_41619_() || (stone != EnumInfinityStone.POWER && stone != EnumInfinityStone.MIND))
				continue;
			Relics.Kind kind = Relics.kind(took);
			if (kind == null) continue;
			Relics.release(kind);
			Relics.claim(took, player);
			sockets.setInventorySlotContents(i, took);
		}
		sockets.markDirty();
	}

	/**
	 * True only while the saved phase is FIGHTING; unlike underway it ignores a scene still
	 * playing out.
	 */
	boolean on() {
		return data().fight == SovereignData.Fight.FIGHTING;
	}

	/**
	 * Entry point after the story scene: returns true only when a fight began. It works only from
	 * NONE or HUNTING. If the given player is not ready, the first ready player within 96 blocks
	 * of the Magus (or of the player when no Magus is given) takes their place, fellows first.
	 * With nobody ready the phase becomes HUNTING and the first ambush check comes 200 ticks
	 * later.
	 */
	boolean afterGame(ServerPlayer player, @Nullable EntityMagus fromWhere, @Nullable EntityAdamWarlock andWeLl) {
		SovereignData d = data();
		if (d.fight != SovereignData.Fight.NONE && d.fight != SovereignData.Fight.HUNTING) return false;
		int slot = ready(player);
		if (slot == -1) {
			// Someone standing nearby may be the one holding it.
			for (ServerPlayer others : standing(player.m_20148_(), fromWhere != null ? fromWhere : player, 96)) {
				int other = ready(others);
				if (other != -1) {
					player = others;
					slot = other;
					break;
				}
			}
		}
		// Nobody ready anywhere nearby: the fight is deferred instead of started.
		if (slot == -1) {
			// Nobody is ready; he hunts for it later.
			d.fight = SovereignData.Fight.HUNTING;
			d.fightPlayer = player.m_20148_();
			d.nextAmbush = StoryDirector.now() + 200;
			d.m_77762_();
			story.sendState(player);
			return false;
		}
		// The mark must be set before begin so that marked, holder and sweep can find this
		// gauntlet from the first tick.
		markOnly(player, slot);
		begin(player, fromWhere, andWeLl, false);
		if (fromWhere != null)
			StoryDirector.shout(fromWhere, (byte) 14, fromWhere.m_19879_(), "You brought it with you. Good.", 128);
		return true;
	}

	/**
	 * He takes the ready gauntlet out of the player's hand.
	 */
	boolean snatch(ServerPlayer player, EntityMagus magus, @Nullable EntityAdamWarlock warlock) {
		SovereignData d = data();
		if (d.fight == SovereignData.Fight.FIGHTING || d.fight == SovereignData.Fight.WON
			|| d.fight == SovereignData.Fight.LOST)
			return false;
		if (!raised(player)) return false;
		markOnly(player, player.m_150109_().f_35977_);
		ItemStack gauntlet = takeFrom(player, player.m_150109_().f_35977_);
		d.fightGauntlet = gauntlet;
		// flat keeps the look direction level, so looking straight up or down still puts him in
		// front and not above or below.
		Vec3 front = player.m_20299_(1.0F).m_82549_(flat(player.m_20154_()).m_82490_(1.4)).m_82492_(0, 1.6, 0);
		magus.blink(front, player.m_20299_(1.0F), false);
		magus.holdGauntlet(gauntlet, 1);
		sound(player.m_20182_(), SoundEvents.f_12019_, 1.5f, 0.5f);
		begin(player, magus, warlock, true);
		act(Act.FLEE);
		StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "Thank you.", 128);
		return true;
	}

	/**
	 * Fires only when the player is still ready at the moment of the ambush. The new Magus spawns
	 * 4 blocks behind the player and 0.5 up; setting warlockDue after begin replaces begin's
	 * 40-tick delay with WARLOCK_LATE.
	 */
	private void ambush(ServerPlayer player) {
		int slot = ready(player);
		if (slot == -1) return;
		markOnly(player, slot);
		Vec3 behind = player.m_20182_().m_82546_(flat(player.m_20154_()).m_82490_(4)).m_82520_(0, 0.5, 0);
		EntityMagus magus = new EntityMagus(player.m_9236_());
		magus.m_6034_(behind.f_82479_, behind.f_82480_, behind.f_82481_);
		player.m_9236_().m_7967_(magus);
		magus.blink(behind, player.m_20299_(1.0F), true);
		begin(player, magus, null, false);
		warlockDue = StoryDirector.now() + WARLOCK_LATE;
		StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "You put it together for me. Thank you.", 128);
	}

	/**
	 * Shared start for every fight. It writes FIGHTING and the fight player to saved data and
	 * clears fightGauntlet unless it was just handed over. It resets the transient counters, with
	 * a 40-tick hold cooldown and a 120-tick clash cooldown as a grace period, and syncs state to
	 * the player. maybeHere may be null; tick then spawns one.
	 */
	private void begin(ServerPlayer player, @Nullable EntityMagus maybeHere, @Nullable EntityAdamWarlock stillHere, boolean handedOver) {
		// The one stood up by the "look" command goes.
		if (looked != null) {
			looked.m_146870_();
			looked = null;
		}
		SovereignData d = data();
		d.fight = SovereignData.Fight.FIGHTING;
		d.fightPlayer = player.m_20148_();
		if (!handedOver) d.fightGauntlet = ItemStack.f_41583_;
		d.m_77762_();
		magus = maybeHere;
		warlock = stillHere;
		goneSince = -1L;
		felled.clear();

		// Without a warlock here, one comes shortly, unless he has already fallen.
		warlockDue = stillHere == null && !d.warlockFell ? StoryDirector.now() + 40 : -1L;
		if (stillHere != null) stillHere.mortal(EternityConfig.magus.warlockCanDie);
		if (maybeHere != null) {
			maybeHere.stand();
			maybeHere.crown(true);
			maybeHere.boss(true);
		}
		struggleCooldown = 40;
		clashCooldown = 120;
		grabbing = -1;
		open = false;
		grabAfter = 2 + rand.nextInt(2);
		// Baseline for counting attacks; with no Magus yet it is 0.
		attacksAtGrab = maybeHere != null ? maybeHere.attacksDone() : 0;
		warlockIn = stillHere != null;
		// Handed over means he already has it, so he flies off; otherwise he hunts.
		act(handedOver ? Act.FLEE : Act.HUNT);
		story.sendState(player);
	}

	// --- Ticking ----------------------------------------------------------

	void tick(MinecraftServer server) {
		// Nothing below runs here, because the saved phase has already moved on to LOST or TAKEN.
		if (act == Act.AFTERMATH || act == Act.TAKEN) {
			// Played out to the end; over once nothing is left playing and nobody is talking.
			for (Timeline t : new ArrayList<>(playing))
				if (!t.tick()) playing.remove(t);
			// The scene ends only once every timeline in playing has finished and the fight player
			// is gone or out of conversation.
			ServerPlayer out = StoryDirector.player(data().fightPlayer);
			if (playing.isEmpty() && (out == null || !story.talking(out))) act = Act.OVER;
			return;
		}

		// While HUNTING he is not in the world. Once every 20 ticks an owed gauntlet goes back to
		// its owner if they are online and alive, and once nextAmbush has passed he ambushes the
		// first candidate in the overworld who is out of conversation and ready. standing puts the
		// fight player's fellows first.
		SovereignData d = data();
		if (d.fight == SovereignData.Fight.HUNTING) {
			if (StoryDirector.now() % 20 != 0) return;
			ServerPlayer owed = StoryDirector.player(owner(d));
			if (!d.giveBack.m_41619_() && owed != null && owed.m_6084_()) giveBack(owed);
			if (StoryDirector.now() >= d.nextAmbush) {
				// He comes for the first one in the overworld, not in a conversation, and ready.
				for (ServerPlayer o : standing(d.fightPlayer, null, 0)) {
					if (o.m_9236_().m_46472_() != Level.f_46428_) continue;
					if (story.talking(o)) continue;
					if (ready(o) == -1) continue;
					ambush(o);
					break;
				}
			}
			return;
		}
		// WON, LOST, TAKEN and NONE end here; their leftovers run in tickAfter or the
		// AFTERMATH/TAKEN branch above.
		if (d.fight != SovereignData.Fight.FIGHTING) return;

		ServerPlayer player = StoryDirector.player(d.fightPlayer);

		// Whoever holds the marked gauntlet owns the fight.
		if (act != Act.STRUGGLE && act != Act.ELEGY && !hisNow()) {
			ServerPlayer holder = holder(server, player);
			if (holder != null && holder != player) {
				d.fightPlayer = holder.m_20148_();
				d.m_77762_();
				player = holder;
				grabbing = -1;
				if (magus != null && magus.isFighting()) magus.fight(player, warlock);
				story.sendState(player);
			}
		}

		// Timelines advance before the checks for a missing player, so cutscene steps still run on
		// the tick a player logs out.
		for (Timeline t : new ArrayList<>(playing))
			if (!t.tick()) playing.remove(t);
		// A fight player who has logged out is replaced by successor when one exists.
		if (player == null) {
			ServerPlayer next = successor(d.fightPlayer);
			if (next != null) {
				takeOver(next);
				player = next;
			}
		}
		// With no player at all the Magus and Odin are removed; after 600 ticks (30 seconds) of
		// nobody, the fight is lost with no player. A player who is present but dead just waits,
		// since died and spare handle deaths.
		if (player == null || !player.m_6084_()) {
			if (player == null && magus != null) {
				magus.m_146870_();
				magus = null;
			}
			if (player == null && odin != null) {
				odin.m_146870_();
				odin = null;
			}
			if (player == null) {
				if (goneSince < 0) goneSince = StoryDirector.now();
				else if (StoryDirector.now() - goneSince > 600) {
					goneSince = -1;
					lost(null);
				}
			}
			return;
		}
		// Any tick with a live player resets the absence timer, so the 600 ticks must be
		// continuous.
		goneSince = -1;

		EntityMagus m = magus;
		// He is replaced if missing, removed or in another dimension. spawnNear also resets the
		// act, so an interrupted SLOT or POWER starts over from FLEE or HUNT.
		if (m == null || m.m_213877_() || m.m_9236_() != player.m_9236_()) {
			if (m != null && !m.m_213877_()) m.m_146870_();
			m = magus = spawnNear(player);
		}

		// A removed warlock, or one in another dimension, is dropped and rescheduled 60 ticks
		// later unless he has fallen.
		if (warlock != null && (warlock.m_213877_() || warlock.m_9236_() != player.m_9236_())) {
			if (!warlock.m_213877_()) warlock.dismiss();
			warlock = null;
			// A new one comes unless he has fallen.
			warlockDue = d.warlockFell ? -1L : StoryDirector.now() + 60;
		}
		if (warlock == null && warlockDue >= 0 && StoryDirector.now() >= warlockDue) warlockArrives(player, m);
		// Leaving the ARRIVE state means he has landed; turnOn runs once per arrival because
		// warlockIn guards it.
		if (warlock != null && !warlockIn && warlock.getState() != EntityAdamWarlock.State.ARRIVE && !warlock.fallen()) {
			// He has landed; now he fights.
			warlockIn = true;
			warlock.turnOn(m);
		}
		// Checked every 20 ticks outside a clash: more than 40 blocks from the Magus, he
		// re-arrives 6 blocks from him on the side he came from and 2.5 up, and warlockIn is
		// cleared so he is turned on again after landing.
		if (warlock != null && warlockIn && clash == null && !warlock.fallen() && StoryDirector.now() % 20 == 0
			&& warlock.m_20270_(m) > 40) {
			// Too far behind: he arrives again beside the Magus.
			warlock.script(true);
			warlock.arriveAt(m.m_20182_().m_82520_(0, 2.5, 0)
				.m_82549_(flat(warlock.m_20182_().m_82546_(m.m_20182_())).m_82490_(6)), m.m_20299_(1.0F));
			warlockIn = false;
		}

		// Odin is dropped when he is removed or in another dimension, as the warlock is above.
		if (odin != null && (odin.m_213877_() || odin.m_9236_() != player.m_9236_())) {
			if (!odin.m_213877_()) odin.m_146870_();
			odin = null;
		}
		// After his first coming, Odin is brought straight back whenever he is missing, unless the
		// config disables him or his scene or the elegy is playing.
		if (odin == null && d.odinCame && act != Act.ODIN && act != Act.ELEGY && EternityConfig.odin.enabled)
			odin = odinReturns(player, m);
		// His targets are refreshed every 20 ticks so he follows changes of fight player and
		// warlock; he stands back during a hold or the elegy.
		if (odin != null && act != Act.ODIN) {
			if (StoryDirector.now() % 20 == 0) {
				odin.fight(player, m, warlock);
				m.rival(odin);
			}
			odin.hold(act == Act.STRUGGLE || act == Act.ELEGY);
		}

		// ELEGY and ODIN are driven entirely by their Talk, so no counters or acts advance
		// meanwhile.
		if (act == Act.ELEGY || act == Act.ODIN) return;

		// A fallen warlock starts the elegy, but not in the middle of a clash or a hold; it waits
		// for those to end first.
		if (warlock != null && warlock.fallen() && clash == null && act != Act.STRUGGLE) {
			elegy(player, m, warlock);
			return;
		}

		// This increment is the one handlers see, so each act starts at 1.
		actTicks++;
		if (struggleCooldown > 0) struggleCooldown--;
		if (clashCooldown > 0) clashCooldown--;

		// A clash script replaces all act logic until its timeline ends; afterClash then decides
		// where to pick up.
		if (clash != null) {
			if (!clash.tick()) {
				clash = null;
				afterClash(player, m);
			}
			return;
		}

		if (act == Act.REEL) {
			reeling(player, m);
			return;
		}
		// A broken guard knocks him into REEL from any act except a hold.
		if (act != Act.STRUGGLE && m.takeBroken()) {
			reel(player, m);
			return;
		}

		if (act == Act.STRUGGLE) {
			struggling(player, m);
			return;
		}
		if (act == Act.FLUNG) {
			flung(player, m);
			return;
		}

		// Only one marked gauntlet may exist at a time.
		if (actTicks % 10 == 0) sweep(player);

		// Losing the gauntlet sends any act back to HUNT, including mid-POWER.
		ItemStack gauntlet = d.fightGauntlet;
		if (gauntlet.m_41619_() && act != Act.HUNT) act(Act.HUNT);

		// His hold style is kept (1 carried, 2 in hand for slotting, 3 worn). Hold 0 is turned
		// into 1 when he just gained it, and he is emptied when he lost it.
		if (!gauntlet.m_41619_()) m.holdGauntlet(gauntlet, m.hold() == 0 ? 1 : m.hold());
		else if (m.hold() != 0) m.holdGauntlet(ItemStack.f_41583_, 0);

		// Once the snap lands nothing interrupts it.
		if (!(act == Act.SNAP && actTicks >= 26) && reached(player, m)) return;

		// Ordinary progression: HUNT, then FLEE, LAND, SLOT (repeated per missing stone), DON,
		// POWER for 400 ticks, and SNAP, whose tick 26 is the snap. FLUNG, REEL, STRUGGLE and
		// CLASH are handled above.
		switch (act) {
			case HUNT -> hunting(player, m);
			case FLEE -> fleeing(player, m);
			case LAND -> landing(player, m);
			case SLOT -> slotIn(player, m);
			case DON -> donning(player, m);
			case POWER -> {
				powering(m);
				// 400 ticks of POWER (20 seconds at the normal tick rate) before the snap pose
				// starts; reached can still interrupt during the first 26 SNAP ticks.
				if (actTicks >= 400) {
					act(Act.SNAP);
					m.rest(EntityMagus.Pose.SNAP).perform(EntityMagus.Pose.SNAP);
					m.faceNow(player.m_20299_(1.0F));
				}
			}
			case SNAP -> {
				if (actTicks == 26) snapped(player, m);
			}
			default -> {
			}
		}
	}

	/**
	 * Logs the transition with the current warlock distance and clash cooldown, then zeroes
	 * actTicks so the next handler call sees 1.
	 */
	private void act(Act next) {
		Eternity.LOG.debug("[MagusFight] {} -> {} (warlock {}, clash cd {})",
			act, next,
			warlock != null ? String.format("%.1f", magus != null ? warlock.m_20270_(magus) : -1f) : "none",
			clashCooldown);
		act = next;
		actTicks = 0;
	}

	/** Close enough to put hands on. */
	private static boolean close(ServerPlayer player, EntityMagus magus) {
		double dx = player.m_20185_() - magus.m_20185_(), dz = player.m_20189_() - magus.m_20189_();
		return dx * dx + dz * dz < REACH * REACH
			&& Math.abs(player.m_20186_() + 1 - (magus.m_20186_() + 1)) < 3;
	}

	/**
	 * Starts a hold or a clash when the moment has come. True when one started.
	 */
	private boolean reached(ServerPlayer player, EntityMagus magus) {
		boolean his = hisNow();
		// Without it, he only reaches once a grab has been going for a few ticks.
		boolean reaching = his || marked(player) != -1 && grabbing >= 6;
		if (struggleCooldown <= 0 && !magus.isAway() && close(player, magus) && reaching
			&& !player.m_5833_()) {
			startStruggle(player, magus, his);
			return true;
		}
		// While he has it, anyone else close enough can take hold of it.
		if (his && struggleCooldown <= 0 && !magus.isAway()) {
			// Only players within 8 blocks of him are listed; close still requires that one be
			// within REACH.
			for (ServerPlayer other : standing(player.m_20148_(), magus, 8)) {
				if (other != player && close(other, magus)) {
					takeOver(other);
					startStruggle(other, magus, true);
					return true;
				}
			}
		}
		// The warlock only clashes with him while he carries the gauntlet.
		EntityAdamWarlock andWeLl = warlock;
		if (his && andWeLl != null && clashCooldown <= 0 && !magus.isAway()
			&& andWeLl.m_20270_(magus) < 7) {
			startClash(player, magus, andWeLl);
			return true;
		}
		return false;
	}

	// --- Hunting ----------------------------------------------------------

	private void hunting(ServerPlayer player, EntityMagus magus) {
		int slot = marked(player);

		// The marked gauntlet lying about: he goes to pick it up.
		if (slot == -1) {
			Entity lying = lyingAbout(player);
			if (lying != null) {
				fetch(magus, lying);
				return;
			}
		}

		// Grab tick 1 blinks him 2.2 blocks from the player on his own side; later ticks hover him
		// to 1.6 blocks. The grab ends after 30 ticks or once the player no longer carries the
		// mark, unless reached turns it into a hold first.
		if (grabbing >= 0) {
			grabbing++;
			Vec3 toward = flat(magus.m_20182_().m_82546_(player.m_20182_()));
			if (grabbing == 1) {
				magus.blink(player.m_20182_().m_82549_(toward.m_82490_(2.2)).m_82520_(0, 0.1, 0), player.m_20299_(1.0F), false);
				if (rand.nextInt(3) == 0)
					StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), GRABS[rand.nextInt(GRABS.length)], 64);
			} else magus.hoverTo(player.m_20182_().m_82549_(toward.m_82490_(1.6)).m_82520_(0, 0.1, 0), 0.4);
			magus.look(player.m_20299_(1.0F));
			if (grabbing > 30 || slot == -1) endGrab(player, magus);
			return;
		}

		// fight() is re-issued on the act's first tick and whenever something else has stopped him
		// fighting.
		if (actTicks == 1 || !magus.isFighting()) magus.fight(player, warlock);

		// The opening is remembered until endGrab or a hold clears it, even if he reports none on
		// later ticks.
		open |= magus.opening();

		// He grabs after a few attacks, or after one if he saw an opening.
		int since = magus.attacksDone() - attacksAtGrab;
		// For example, with grabAfter 3 he grabs after the third attack since the last grab, but
		// only after the first if an opening was seen. A grab starts only between attacks and only
		// while the player carries the mark.
		if (slot != -1 && struggleCooldown <= 0 && !magus.isAttacking()
			&& (since >= grabAfter || (open && since >= 1))) {
			grabbing = 0;
			magus.stand();
			magus.rest(EntityMagus.Pose.GUARD).perform(EntityMagus.Pose.GUARD);
		}
	}

	/**
	 * One of these is shouted on roughly one grab in three.
	 */
	private static final String[] GRABS = {
		"Mine.", "Give it here.", "You can barely stand. Let go.", "That was never yours."};

	/**
	 * The grab is over; he fights again until the next one.
	 */
	private void endGrab(ServerPlayer player, EntityMagus magus) {
		grabbing = -1;
		open = false;
		grabAfter = 2 + rand.nextInt(3);
		magus.fight(player, warlock);
		attacksAtGrab = magus.attacksDone();
	}

	/**
	 * Past 14 blocks he blinks to 1.5 blocks short of the item, at most once every 20 ticks. He
	 * hovers toward it each tick and takes it within 2.2 blocks: the item is copied into
	 * fightGauntlet, the entity removed, and he moves to FLEE with landAt cleared so a fresh
	 * landing spot is chosen.
	 */
	private void fetch(EntityMagus magus, Entity lying) {
		if (magus.isFighting()) magus.stand();
		grabbing = -1;
		Vec3 it = lying.m_20182_();
		// Far off, he blinks over to it.
		if (magus.m_20270_(lying) > 14 && !magus.isAway() && actTicks % 20 == 0)
			magus.blink(it.m_82549_(flat(magus.m_20182_().m_82546_(it)).m_82490_(1.5)).m_82520_(0, 0.3, 0), it, false);
		magus.hoverTo(it.m_82520_(0, 0.4, 0), 0.25);
		magus.look(it);
		if (magus.m_20270_(lying) < 2.2) {
			ItemStack found = itemOf(lying).m_41777_();
			lying.m_146870_();
			data().fightGauntlet = found;
			data().m_77762_();
			magus.holdGauntlet(found, 1);
			sound(magus.m_20182_(), SoundEvents.f_12019_, 1.5f, 0.5f);
			StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "Careless.", 128);
			act(Act.FLEE);
			landAt = null;
		}
	}

	/** The item stack of a dropped item entity, or empty. */
	private static ItemStack itemOf(Entity e) {
		if (e instanceof ItemEntity item) return item.m_32055_();
		if (e instanceof EntityItemIndestructible indestructible) return indestructible.getItem();
		return ItemStack.f_41583_;
	}

	/**
	 * The marked gauntlet lying on the ground near the player, if any.
	 */
	@Nullable
	private Entity lyingAbout(ServerPlayer player) {
		for (Entity entity : LoadedEntities.of(player.m_9236_())) {
			if (entity.m_213877_() || entity.m_20270_(player) >= 96) continue;
			if (isMarked(itemOf(entity))) return entity;
		}
		return null;
	}

	/** Removes every marked gauntlet past the first, his included. */
	private void sweep(ServerPlayer player) {
		boolean found = hisNow();
		boolean changed = false;
		for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
			if (!isMarked(player.m_150109_().f_35974_.get(i))) continue;
			if (found) {
				player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
				changed = true;
			}
			found = true;
		}
		if (isMarked(player.m_150109_().f_35976_.get(0))) {
			if (found) {
				player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
				changed = true;
			}
			found = true;
		}
		if (isMarked(player.f_36096_.m_142621_())) {
			if (found) {
				player.f_36096_.m_142503_(ItemStack.f_41583_);
				player.f_36096_.m_38946_();
				changed = true;
			}
			found = true;
		}
		if (changed) player.f_36095_.m_38946_();
		for (Entity entity : LoadedEntities.of(player.m_9236_())) {
			if (entity.m_213877_() || !isMarked(itemOf(entity))) continue;
			if (found) entity.m_146870_();
			found = true;
		}
	}

	// --- Fleeing ---------------------------------------------------------

	private void fleeing(ServerPlayer player, EntityMagus magus) {
		if (actTicks == 1 || landAt == null) {
			magus.stand();
			landAt = landingSpot(player, magus);
			// Worn, he floats; carried, he cradles it.
			boolean worn = magus.hold() == 3;
			magus.rest(worn ? EntityMagus.Pose.FLOAT : EntityMagus.Pose.CRADLE)
				.perform(worn ? EntityMagus.Pose.FLOAT : EntityMagus.Pose.CRADLE);
			boltIn = 30;
		}

		// Rises first, then flies out.
		Vec3 at = magus.m_20182_();
		Vec3 goal = landAt.m_82520_(0, 6, 0);
		Vec3 flat = new Vec3(goal.f_82479_ - at.f_82479_, 0, goal.f_82481_ - at.f_82481_);
		double far = flat.m_82553_();
		// Example: at height 70 with the goal 40 blocks off at height 66, he aims at height 70 and
		// flies level; within 3 blocks he aims at the true goal and descends.
		Vec3 aim = far < 3 ? goal : new Vec3(goal.f_82479_, Math.max(goal.f_82480_, at.f_82480_), goal.f_82481_);
		Vec3 step = aim.m_82546_(at);
		double len = step.m_82553_();
		if (len > 0.55) step = step.m_82490_(0.55 / len);
		magus.place(at.m_82549_(step), at.m_82549_(step.m_82490_(10)).m_82520_(0, 1.5, 0));

		// Every 40 to 64 ticks he fires at the nearest chaser, but only one within 28 blocks.
		if (--boltIn <= 0) {
			boltIn = 40 + rand.nextInt(25);
			LivingEntity currentTarget = chaser(player, magus);
			if (currentTarget != null && currentTarget.m_20270_(magus) < 28)
				magus.fire(currentTarget);
		}
		if (far < 1.2 && Math.abs(goal.f_82480_ - at.f_82480_) < 1.2) {
			act(Act.LAND);
			from = magus.m_20182_();
		}
	}

	/**
	 * The nearest one chasing him: a player or the warlock.
	 */
	@Nullable
	private LivingEntity chaser(ServerPlayer player, EntityMagus magus) {
		LivingEntity near = player;
		for (ServerPlayer other : standing(null, magus, 28)) {
			if (other.m_20270_(magus) < near.m_20270_(magus)) near = other;
		}
		EntityAdamWarlock w = warlock;
		if (w != null && !w.m_213877_() && w.m_20270_(magus) < near.m_20270_(magus)) {
			return w;
		}
		return near;
	}

	/**
	 * Direction away from the player, turned by up to 0.8 radians either way, 30 to 50 blocks out,
	 * dropped to Barrow's surface height and centred on the block.
	 */
	private Vec3 landingSpot(ServerPlayer player, EntityMagus magus) {
		// Away from the player, turned a little to either side, on the surface.
		Vec3 away = flat(magus.m_20182_().m_82546_(player.m_20182_()));
		// Guards the rare case of standing exactly on the player; flat would otherwise return +Z.
		if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
		double turn = (rand.nextDouble() - 0.5) * 1.6;
		Vec3 dir = new Vec3(away.f_82479_ * Math.cos(turn) - away.f_82481_ * Math.sin(turn), 0,
			away.f_82479_ * Math.sin(turn) + away.f_82481_ * Math.cos(turn));
		double dist = 30 + rand.nextDouble() * 20;
		Vec3 at = magus.m_20182_().m_82549_(dir.m_82490_(dist));
		BlockPos top = Barrow.surface(magus.m_9236_(), Mth.m_14107_(at.f_82479_), Mth.m_14107_(at.f_82481_));
		return new Vec3(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5);
	}

	/**
	 * Eases him from `from` to landAt over 16 ticks. On arrival he powers up straight away if he
	 * is already wearing it, slots the next missing stone if one is missing, and otherwise puts it
	 * on.
	 */
	private void landing(ServerPlayer player, EntityMagus magus) {
		float k = Math.min(1.0F, actTicks / 16.0F);
		Vec3 at = from.m_82549_(landAt.m_82546_(from).m_82490_(Timeline.smooth(k)));
		magus.place(at, player.m_20299_(1.0F));
		if (actTicks == 1) magus.rest(EntityMagus.Pose.STAND).perform(EntityMagus.Pose.DESCEND, 16);
		if (k >= 1.0F) {
			sound(at, SoundEvents.f_11913_, 1.0f, 1.6f);
			ItemStack gauntlet = data().fightGauntlet;
			slotting = nextOfHis(gauntlet);
			if (magus.hold() == 3) startPower(player, magus);   // came down with it on
			else if (slotting >= 0) startSlot(magus);
			else startDon(magus);
		}
	}

	// --- On the ground ---------------------------------------------------

	private void startSlot(EntityMagus magus) {
		act(Act.SLOT);
		magus.holdAs(2, slotting);
		magus.rest(EntityMagus.Pose.STAND).perform(EntityMagus.Pose.SLOT, 0);
	}

	/**
	 * A 44-tick sequence: effects at tick 16, the stone set into the gauntlet at tick 30, and at
	 * 44 either another SLOT for the next missing stone or DON.
	 */
	private void slotIn(ServerPlayer player, EntityMagus magus) {
		if (actTicks == 16) {
			Vec3 hand = magus.m_20182_().m_82520_(0, 1.9, 0);
			EternityNetwork.sendToDimension(new MsgTribunalFx(
				(byte) 51, hand.f_82479_, hand.f_82480_, hand.f_82481_, 0, 0, 0, magus.m_19879_(), 14), magus.m_9236_().m_46472_());
			sound(hand, EternitySounds.OMEN_SHIMMER.get(), 2f, 1.2f);
		}
		// setInto changes the saved stack in place, so the data is marked dirty and his held copy
		// is refreshed with hold 2.
		if (actTicks == 30) {
			ItemStack gauntlet = data().fightGauntlet;
			setInto(gauntlet, slotting);
			data().m_77762_();
			magus.holdGauntlet(gauntlet, 2);
			Vec3 c = magus.gauntletAt();
			EternityNetwork.sendToDimension(new MsgTribunalFx(
				(byte) 70, c.f_82479_, c.f_82480_, c.f_82481_, 0, 1, 0, -1, 1), magus.m_9236_().m_46472_());
			sound(c, SoundEvents.f_12616_, 1.6F, 0.6F);
			sound(c, SoundEvents.f_11668_, 0.6F, 1.6F);
		}
		if (actTicks >= 44) {
			// Go again if another stone is still missing.
			slotting = nextOfHis(data().fightGauntlet);
			if (slotting >= 0) startSlot(magus);
			else startDon(magus);
		}
	}

	/**
	 * Hold 2 with no stone: the gauntlet is in hand, ready to be put on.
	 */
	private void startDon(EntityMagus magus) {
		act(Act.DON);
		magus.holdAs(2, -1);
		magus.rest(EntityMagus.Pose.STAND).perform(EntityMagus.Pose.DON, 0);
	}

	/**
	 * At tick 18 the hold becomes worn (3); at 40 POWER starts.
	 */
	private void donning(ServerPlayer player, EntityMagus magus) {
		if (actTicks == 18) {
			magus.holdAs(3, -1);  // he wears it now
			Vec3 c = magus.gauntletAt();
			sound(c, SoundEvents.f_11677_, 2f, 0.6f);
			sound(c, SoundEvents.f_12011_, 1.5f, 0.5f);
		}
		if (actTicks >= 40) startPower(player, magus);
	}

	/**
	 * He faces the player on the spot and shouts once; POWER then runs in tick until actTicks
	 * reaches 400.
	 */
	private void startPower(ServerPlayer player, EntityMagus magus) {
		act(Act.POWER);
		magus.faceNow(player.m_20299_(1.0F));
		magus.rest(EntityMagus.Pose.POWER).perform(EntityMagus.Pose.POWER);
		StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "Watch.", 128);
	}

	/**
	 * k runs from 0 to 1 over 400 ticks. No bolts below k 0.25 (tick 100), then one every 50 ticks
	 * until k 0.6 (tick 240), every 28 until k 0.85 (tick 340), and every 14 after that. The
	 * radius is 4 plus up to 14 - 8k: up to 16.4 blocks at k 0.2, down to 10.8 at k 0.9.
	 */
	private void powering(EntityMagus magus) {
		// Lightning falls around him, more often and closer in as he fills up.
		float k = actTicks / 400.0F;
		int rate = k < 0.25F ? 0 : k < 0.6F ? 50 : k < 0.85F ? 28 : 14;
		if (rate > 0 && actTicks % rate == 0) {
			double ang = rand.nextDouble() * Math.PI * 2;
			double span = 4 + rand.nextDouble() * (14.0 - 8.0 * k);
			double px = magus.m_20185_() + Math.cos(ang) * span, pz = magus.m_20189_() + Math.sin(ang) * span;
			int py = Barrow.surface(magus.m_9236_(), Mth.m_14107_(px), Mth.m_14107_(pz)).m_123342_();
			LightningBolt bolt = EntityType.f_20465_.m_20615_(magus.m_9236_());
			if (bolt != null) {
				bolt.m_6027_(px, py, pz);
				bolt.m_20874_(true);  // visual only
				magus.m_9236_().m_7967_(bolt);
			}
		}
		// One swell of sound, once, at tick 110.
		if (actTicks == 110) {
			sound(magus.m_20182_(), SoundEvents.f_11894_, 2f, 0.6f);
			sound(magus.m_20182_(), SoundEvents.f_12090_, 3f, 0.8f);
		}
	}

	// --- Snapped ---------------------------------------------------------

	/**
	 * He snapped. The fight is lost; the scene plays out and he leaves.
	 */
	private void snapped(ServerPlayer player, EntityMagus magus) {
		SovereignData d = data();
		act(Act.AFTERMATH);
		ServerLevel level = player.m_284548_();

		// Every stone in it is his now.
		ItemStack claimed = d.fightGauntlet.m_41777_();
		claimHis(claimed);
		d.fightGauntlet = claimed;
		d.fight = SovereignData.Fight.LOST;
		d.fightSettled = StoryDirector.now();
		d.giveBack = ItemStack.f_41583_;
		d.m_77762_();
		magus.holdGauntlet(claimed, 3);

		magus.burn(1.0F);
		odinCrumbles(magus.m_9236_().m_46472_());
		magus.boss(false);
		magus.guard(true);
		magus.clearShots();  // no combat while this plays out
		magus.stand();
		magus.rest(EntityMagus.Pose.SPENT);

		Vec3 at = magus.m_20182_();
		for (ServerPlayer near : level.m_8795_(o -> o.m_20270_(magus) < 160))
			EternityNetwork.send(new MsgGauntletFight((byte) 3, magus.m_19879_(), 110), near);

		sound(at, SoundEvents.f_12090_, 4f, 0.5f);
		sound(at, SoundEvents.f_11913_, 2f, 0.4f);
		sound(at, SoundEvents.f_11705_, 2f, 0.5f);

		// A warlock who is removed or fallen takes no part in the scene; the fight player asks the
		// question instead.
		EntityAdamWarlock w = warlock != null && !warlock.m_213877_() && !warlock.fallen() ? warlock : null;

		warlockDue = -1;
		// The warlock is placed 4.5 blocks toward the player, on the ground under a point 3 blocks
		// up. When the player stands on him, his facing direction is used instead.
		Vec3 toward = flat(player.m_20182_().m_82546_(at));
		if (toward.m_82556_() < 1.0E-4) toward = flat(magus.m_20154_());
		// The warlock stands in front of him, on the ground.
		if (w != null) {
			w.puppet(true);
			Vec3 spot = at.m_82549_(toward.m_82490_(4.5));
			w.place(new Vec3(spot.f_82479_, groundUnder(level, spot.m_82520_(0, 3, 0)), spot.f_82481_), magus.m_20299_(1.0F));
			w.perform(EntityAdamWarlock.State.STAND);
		}

		Entity asker = w != null ? w : player;
		byte who = w != null ? (byte) 1 : (byte) 9;

		Vec3 sky = at.m_82520_(0, 60, 0);
		Talk t = new Talk(player).reach(96);
		// The flags make go and after run at most once, whether the Talk reaches them or is
		// abandoned first.
		boolean[] done = new boolean[2];
		Runnable go = () -> {
			if (!done[0]) {
				done[0] = true;
				playing.add(goes(level, magus));
			}
		};
		Runnable after = () -> {
			if (!done[1]) {
				done[1] = true;
				afterHim(level, at, w);
			}
		};
		// If the Talk is cut short, both the departure and the dusting still happen, so the scene
		// can finish and the act can reach OVER.
		t.abandoned(() -> {
			go.run();
			after.run();
		});
		// Talk order: spent pose and scene start after 14 ticks, two lines, a look at the sky, his
		// departure, then the dusting 40 ticks later. The Talk waits up to 200 ticks for the scene
		// to finish before syncing state to everyone.
		t.pause(14)
			.run(() -> {
				magus.rest(EntityMagus.Pose.SPENT).perform(EntityMagus.Pose.SPENT);
				magus.look(asker.m_20299_(1.0F));
				story.scene(lead(t, player), SNAPPED_SCENE, at, asker.m_20182_());
			})
			.pause(50)
			.line(who, asker, "What did you do?")
			.pause(24)
			.line(who, asker, "What did you DO?")
			.pause(64)
		.run(() -> magus.look(sky))
			.pause(28)
			.run(go)
		.pause(40)
		.run(after)
			.until(() -> story.sceneDone(player, SNAPPED_SCENE), 200)
			.run(() -> story.sendStateToAll());
		story.talk(player, t);
	}

	/**
	 * Claims every stone in the gauntlet for the Magus.
	 */
	private static void claimHis(ItemStack gauntlet) {
		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			ItemStack stone = sockets.getStackInSlot(i);
			Relics.Kind kind = stone.m_41619_() ? null : Relics.kind(stone);
			if (kind == null) continue;
			Relics.release(kind);
			Relics.claim(stone, Sovereign.MAGUS_ID, "The Magus");
			sockets.setInventorySlotContents(i, stone);
		}
		sockets.markDirty();
	}

	/**
	 * Claims the stones other than Power and Mind for the player.
	 */
	private static void claimTheirs(ItemStack gauntlet, ServerPlayer player) {
		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			EnumInfinityStone have = InventoryInfinityGauntlet.SLOTS[i];
			ItemStack stone = sockets.getStackInSlot(i);
			Relics.Kind kind = stone.m_41619_() ? null : Relics.kind(stone);
			if (kind == null || have == EnumInfinityStone.POWER || have == EnumInfinityStone.MIND) continue;
			Relics.release(kind);
			Relics.claim(stone, player);
			sockets.setInventorySlotContents(i, stone);
		}
		sockets.markDirty();
	}

	/**
	 * He rises GOES_HEIGHT blocks along k², so slowly at first and fast at the end, over GOES_BURN
	 * ticks, blinks out at tick 22 and is removed at tick 32.
	 */
	private static final double GOES_HEIGHT = 70;
	private static final int GOES_BURN = 22;

	/**
	 * He rises into the sky and vanishes.
	 */
	private Timeline goes(ServerLevel level, EntityMagus magus) {
		Timeline t = new Timeline();
		Vec3[] from = new Vec3[1];
		ResourceKey<Level> dim = magus.m_9236_().m_46472_();
		t.at(0, () -> {
			Vec3 f = from[0] = magus.m_20182_();
			magus.rest(EntityMagus.Pose.DESCEND).perform(EntityMagus.Pose.DESCEND);
			EternityNetwork.sendToDimension(new MsgTribunalFx(
				(byte) 80, f.f_82479_, f.f_82480_ + 0.1, f.f_82481_, 7, 0, 0, 0, 0), dim);
			EternityNetwork.sendToDimension(new MsgTribunalFx(
				(byte) 73, f.f_82479_, f.f_82480_ + 1.0, f.f_82481_, 2.5, 0, 0, 0, 50), dim);
			level.m_8767_(ParticleTypes.f_123813_, f.f_82479_, f.f_82480_ + 0.4, f.f_82481_, 6, 1.4, 0.2, 1.4, 0.0);
			sound(f, SoundEvents.f_11913_, 3f, 0.6f);
			sound(f, SoundEvents.f_11893_, 3f, 0.5f);
			sound(f, EternitySounds.COMET_FLYBY.get(), 5f, 0.7f);
		});
		t.span(0, GOES_BURN, k -> {
			if (from[0] != null) magus.place(from[0].m_82520_(0, GOES_HEIGHT * k * k, 0), null);
		});
		t.at(GOES_BURN, () -> {
			magus.perform(EntityMagus.Pose.BLINK_OUT, 0);
			Vec3 top = magus.m_20182_().m_82520_(0, 1.1, 0);
			EternityNetwork.sendToDimension(new MsgTribunalFx(
				(byte) 78, top.f_82479_, top.f_82480_, top.f_82481_, 10, 0, 0, -1, 0), dim);
			sound(top, SoundEvents.f_12090_, 5f, 0.6f);
			sound(top, EternitySounds.RIFT_IMPACT.get(), 4f, 0.6f);
		});
		// The field is cleared only if it still refers to this entity, so a Magus spawned
		// meanwhile is not forgotten.
		t.at(GOES_BURN + 10, () -> {
			magus.m_146870_();
			if (magus == this.magus) this.magus = null;
		});
		return t;
	}

	/**
	 * Half the mobs around crumble to dust, and the warlock flies off.
	 */
	private void afterHim(ServerLevel level, Vec3 at, @Nullable EntityAdamWarlock w) {
		List<Mob> living = level.m_6443_(Mob.class, new AABB(at, at).m_82400_(48), MagusFight::dustable);
		Collections.shuffle(living, rand);

		Timeline dust = new Timeline();
		int when = 20;
		for (Mob e : living.subList(0, living.size() / 2)) {
			dust.at(when, () -> {
				if (!e.m_6084_()) return;
				SnapPowers.crumble(level, e);
				e.m_146870_();
			});
			when += 6 + rand.nextInt(18);
		}

		// The warlock looks up at the sky, then rises 80 blocks along k² over 24 ticks, starting
		// no earlier than tick 180 or after the last dusting, and is removed one tick after the
		// rise ends.
		if (w != null && !w.m_213877_()) {
			w.place(w.m_20182_(), at.m_82520_(0, 60, 0));
			int up = Math.max(when, 180);
			Vec3[] from = new Vec3[1];
			dust.at(up, () -> {
				from[0] = w.m_20182_();
				w.perform(EntityAdamWarlock.State.HOVER);
				sound(from[0], EternitySounds.COMET_FLYBY.get(), 5f, 1.2f);
				sound(from[0], SoundEvents.f_11913_, 1.5f, 1.4f);
			});
			dust.span(up, up + 24, k -> {
				if (from[0] != null) w.place(from[0].m_82520_(0, 80 * k * k, 0), null);
			});
			dust.at(up + 25, () -> {
				w.m_146870_();
				if (warlock == w) warlock = null;
			});
		}
		// Keeps the timeline running until the last mob has gone.
		dust.at(when, () -> {
		});
		// The dust timeline lives in playing, so the AFTERMATH branch in tick does not end the
		// scene until it has run out.
		playing.add(dust);
	}

	/**
	 * Whether a mob may be dusted: alive, despawnable, unnamed, not one of ours, not a tamed pet or horse.
	 */
	private static boolean dustable(@Nullable Mob e) {
		if (e == null || !e.m_6084_() || !e.m_6072_() || e.m_8077_()) return false;
		if (e.getClass().getName().startsWith("com.veldeno.eternity")) return false;
		if (e instanceof TamableAnimal pet && pet.m_21824_()) return false;
		return !(e instanceof AbstractHorse horse) || !horse.m_30614_();
	}

	// --- Losing ----------------------------------------------------------

	/**
	 * The fight ends without a snap. The gauntlet, emptied of his stones, goes back to the player,
	 * and he hunts again later.
	 */
	private void lost(@Nullable ServerPlayer player) {
		SovereignData d = data();
		ItemStack gauntlet = d.fightGauntlet;

		if (gauntlet.m_41619_() && player != null && marked(player) == -1) {
			Entity lying = lyingAbout(player);
			if (lying != null) {
				gauntlet = itemOf(lying).m_41777_();
				lying.m_146870_();
			}
		}

		// A gauntlet already owed is delivered first, to its owner or else to the first standing
		// player, so the new giveBack does not overwrite it. If nobody can take it, it is only
		// logged and lost.
		if (!gauntlet.m_41619_()) {
			takeOutHis(gauntlet);
			if (!d.giveBack.m_41619_()) {
				// One still owed back goes out first.
				ServerPlayer was = StoryDirector.player(owner(d));
				if (was == null || !was.m_6084_()) {
					List<ServerPlayer> any = standing(owner(d), null, 0);
					was = any.isEmpty() ? null : any.get(0);
				}
				if (was != null) giveBack(was);
				else Eternity.LOG.warn("[MagusFight] A gauntlet still owed back had nobody to go to, and was lost.");
			}
			d.giveBack = gauntlet;
			d.giveBackTo = player != null ? player.m_20148_() : d.fightPlayer;
		}

		// Every other online player loses any marks; the given player's own inventory keeps its
		// marks.
		MinecraftServer aboutServer = ServerLifecycleHooks.getCurrentServer();
		if (aboutServer != null)
			for (ServerPlayer o : aboutServer.m_6846_().m_11314_())
				if (o != player) unmarkAll(o);
		// Entity removals come after the saved phase is written, so nothing ticked later sees a
		// half-ended fight.
		playing.clear();
		// A clash still going belongs to this fight, not the next.
		clash = null;
		felled.clear();
		goneSince = -1L;
		d.fightGauntlet = ItemStack.f_41583_;

		d.fight = SovereignData.Fight.HUNTING;
		d.nextAmbush = StoryDirector.now() + 2400;
		d.m_77762_();

		if (magus != null) {
			magus.m_146870_();
			magus = null;
		}
		if (warlock != null) {
			warlock.dismiss();
			warlock = null;
		}
		// Odin rides off through exits and not playing, because playing was just cleared and exits
		// keeps running via tickAfter.
		if (odin != null) {
			ResourceKey<Level> here = odin.m_9236_().m_46472_();
			exits.add(bifrostAway(odin, () -> odinDark(here, 0, 120, 0)));
			odin = null;
		}
		d.odinCame = false;
		odinNext = false;
		act = Act.OVER;

		// The gauntlet goes straight back only to a living player; a dead one receives it in
		// respawned.
		if (player != null) {
			if (player.m_6084_()) giveBack(player);
			story.sendState(player);
		} else story.sendStateToAll();
	}

	/**
	 * Does nothing without an owed stack. Otherwise it hands over an unmarked copy and clears the
	 * debt, so a later call cannot duplicate it.
	 */
	private void giveBack(ServerPlayer player) {
		SovereignData d = data();
		if (d.giveBack.m_41619_()) return;
		ItemStack gauntlet = d.giveBack.m_41777_();
		unmark(gauntlet);
		ItemHandlerHelper.giveItemToPlayer(player, gauntlet);
		d.giveBack = ItemStack.f_41583_;
		d.giveBackTo = null;
		d.m_77762_();
	}

	/**
	 * The pending recipient of giveBack if one is set, otherwise the fight player.
	 */
	@Nullable
	private static UUID owner(SovereignData d) {
		return d.giveBackTo != null ? d.giveBackTo : d.fightPlayer;
	}

	/**
	 * The inventory menu is synced only when something was unmarked.
	 */
	private static void unmarkAll(ServerPlayer o) {
		boolean any = false;
		for (ItemStack stack : o.m_150109_().f_35974_) {
			if (isMarked(stack)) {
				unmark(stack);
				any = true;
			}
		}
		if (isMarked(o.m_150109_().f_35976_.get(0))) {
			unmark(o.m_150109_().f_35976_.get(0));
			any = true;
		}
		if (isMarked(o.f_36096_.m_142621_())) {
			unmark(o.f_36096_.m_142621_());
			any = true;
		}
		if (any) o.f_36095_.m_38946_();
	}

	/**
	 * Ignored outside a fight, during AFTERMATH, or for a player who neither owns the fight nor
	 * carries the mark. If the owner dies with nobody to take over, any hold is closed on their
	 * client, the marked gauntlet moves into fightGauntlet unless he has it, stray marked copies
	 * are deleted, and lost() gives it back on respawn. Everyone else drops out via fallsOut.
	 */
	void died(ServerPlayer player) {
		SovereignData d = data();
		if (d.fight != SovereignData.Fight.FIGHTING || act == Act.AFTERMATH) return;
		boolean theirs = player.m_20148_().equals(d.fightPlayer);
		if (!theirs && marked(player) == -1 && !isMarked(player.f_36096_.m_142621_())) return;  // not in this

		// With nobody left to take over, the fight is lost.
		ServerPlayer next = next(player);
		if (next == null && theirs) {
			if (act == Act.STRUGGLE && magus != null)
				EternityNetwork.send(new MsgGauntletFight((byte) 2, magus.m_19879_(), 0), player);
			// Moving it into fightGauntlet is what lets lost() find, strip and queue it; otherwise
			// it would drop with the player's death loot.
			if (!hisNow()) {
				int slot = marked(player);
				if (slot != -1) d.fightGauntlet = takeFrom(player, slot);
				else if (isMarked(player.f_36096_.m_142621_())) {
					d.fightGauntlet = player.f_36096_.m_142621_().m_41777_();
					player.f_36096_.m_142503_(ItemStack.f_41583_);
				}
			}
			for (int i = 0; i < player.m_150109_().f_35974_.size(); i++)
				if (isMarked(player.m_150109_().f_35974_.get(i)))
					player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
			if (isMarked(player.m_150109_().f_35976_.get(0)))
				player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
			d.m_77762_();
			lost(player);
			return;
		}

		fallsOut(player, next);
	}

	/**
	 * Hands over the owed gauntlet to its owner on respawn; giveBack ignores the call when nothing
	 * is owed.
	 */
	void respawned(ServerPlayer player) {
		SovereignData d = data();
		if (player.m_20148_().equals(owner(d))) giveBack(player);
	}

	/** Players who can fight: alive, not spectating, not felled, and near the entity if one is given.
	 *  Fellows of the given player come first, then the nearest. */
	private List<ServerPlayer> standing(@Nullable UUID with, @Nullable Entity near, double range) {
		List<ServerPlayer> out = new ArrayList<>();
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return out;
		// With no reference player every fellow index is -1, so only the distance ordering
		// applies.
		List<UUID> fellows = with != null ? story.data().fellows(with) : Collections.emptyList();
		long now = StoryDirector.now();
		for (ServerPlayer o : server.m_6846_().m_11314_()) {
			Long down = felled.get(o.m_20148_());
			if (o.m_6084_() && !o.m_5833_() && (down == null || now >= down)
				&& (near == null || (o.m_9236_() == near.m_9236_() && o.m_20270_(near) < range)))
				out.add(o);
		}
		out.sort(Comparator
			.comparingInt((ServerPlayer o) -> {
				int i = fellows.indexOf(o.m_20148_());
				return i < 0 ? Integer.MAX_VALUE : i;
			})
			.thenComparingDouble(o -> near != null ? o.m_20280_(near) : 0));
		return out;
	}

	/**
	 * Looks within 96 blocks of the Magus, else of Odin, else of the player who is out, and
	 * returns the first other candidate in standing's order.
	 */
	@Nullable
	private ServerPlayer next(ServerPlayer out) {
		Entity near = magus != null && !magus.m_213877_() ? magus : odin != null && !odin.m_213877_() ? odin : out;
		for (ServerPlayer o : standing(out.m_20148_(), near, 96))
			if (o != out) return o;
		return null;
	}

	/** Who takes the fight over when its player is gone: someone near the fight first, then a
	 *  fellow who isn't in a conversation. */
	@Nullable
	private ServerPlayer successor(@Nullable UUID was) {
		Entity near = magus != null && !magus.m_213877_() ? magus : odin != null && !odin.m_213877_() ? odin : null;
		if (near != null) {
			List<ServerPlayer> them = standing(was, near, 96);
			if (!them.isEmpty()) return them.get(0);
		}
		if (was == null) return null;
		for (ServerPlayer o : standing(was, null, 0))
			if (story.data().fellows(was, o.m_20148_())
				&& !story.talking(o))
				return o;
		return null;
	}

	/**
	 * Changes only the owner. An active hold ends without a winner: his guard drops, the 160-tick
	 * cooldown starts, and he flees or hunts depending on whether he has it.
	 */
	private void takeOver(ServerPlayer next) {
		SovereignData d = data();
		d.fightPlayer = next.m_20148_();
		d.m_77762_();
		grabbing = -1;
		// A hold in progress ends.
		if (act == Act.STRUGGLE) {
			if (magus != null) magus.guard(false);
			struggleCooldown = STRUGGLE_COOLDOWN;
			landAt = null;
			act(hisNow() ? Act.FLEE : Act.HUNT);
		}
		if (magus != null && magus.isFighting()) magus.fight(next, warlock);
		story.sendState(next);
	}

	/**
	 * The player drops out of the fight; the marked gauntlet they held is dropped at their feet.
	 */
	private void fallsOut(ServerPlayer player, @Nullable ServerPlayer next) {
		SovereignData d = data();
		boolean theirs = player.m_20148_().equals(d.fightPlayer);

		// Closes the hold bar on this player's client if the hold was theirs.
		if (theirs && act == Act.STRUGGLE && magus != null)
			EternityNetwork.send(new MsgGauntletFight((byte) 2, magus.m_19879_(), 0), player);

		ItemStack gauntlet = ItemStack.f_41583_;
		int slot = marked(player);
		if (slot != -1) gauntlet = takeFrom(player, slot);
		else if (isMarked(player.f_36096_.m_142621_())) {
			gauntlet = player.f_36096_.m_142621_().m_41777_();
			player.f_36096_.m_142503_(ItemStack.f_41583_);
			player.f_36096_.m_38946_();
		}

		for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
			if (isMarked(player.m_150109_().f_35974_.get(i)))
				player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
		}
		if (isMarked(player.m_150109_().f_35976_.get(0)))
			player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
		player.f_36095_.m_38946_();
		if (!gauntlet.m_41619_()) {
			ItemEntity item = new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_() + .5, player.m_20189_(), gauntlet);
			item.m_32010_(40);
			player.m_9236_().m_7967_(item);
		}

		if (theirs && next != null) takeOver(next);
	}

	// --- Struggle --------------------------------------------------------

	private void startStruggle(ServerPlayer player, EntityMagus magus, boolean his) {
		act(Act.STRUGGLE);
		magus.guard(true);
		grabbing = -1;
		open = false;
		grabAfter = 2 + rand.nextInt(3);
		attacksAtGrab = magus.attacksDone();
		heHadIt = his;
		bar = 0.5F;
		presses = 0;
		lastPress = -10;
		// The player is pinned where they stand, and he stands right in front of them.
		holdPlayer = player.m_20182_();
		magus.stand();
		Vec3 toward = flat(magus.m_20182_().m_82546_(player.m_20182_()));
		if (toward.m_82556_() < 1.0E-4) toward = flat(player.m_20154_());
		Vec3 at = new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_()).m_82549_(toward.m_82490_(1.7));
		magus.place(at, player.m_20299_(1.0F));
		magus.rest(EntityMagus.Pose.STRUGGLE).perform(EntityMagus.Pose.STRUGGLE);
		if (!his) magus.holdGauntlet(ItemStack.f_41583_, 0);
		EternityNetwork.send(new MsgGauntletFight((byte) 0, magus.m_19879_(), 500), player);
		sound(at, SoundEvents.f_12314_, 1.5f, 0.5f);
		sound(at, EternitySounds.OMEN_SHIMMER.get(), 1.5f, 0.7f);
		StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), his ? "Let go." : "Give it to me.", 64);
	}

	/** A key press during the hold pushes the bar toward the player. */
	void press(ServerPlayer player) {
		if (act != Act.STRUGGLE || !player.m_20148_().equals(data().fightPlayer)) return;
		if (actTicks - lastPress < 2) return;
		lastPress = actTicks;
		presses++;
		bar = Math.min(1.0F, bar + 0.05F);
	}

	/**
	 * With no presses the bar drains from 0.5 to 0 in about 44 ticks when he has it. Pressing the
	 * maximum allowed rate gains early and loses late, because the drain grows with actTicks. The
	 * hold ends on reaching either limit or after 90 ticks.
	 */
	private void struggling(ServerPlayer player, EntityMagus magus) {
		// The player let go of it: he picks it up if it is near, and the hold ends.
		if (!heHadIt && marked(player) == -1) {
			Entity lying = lyingAbout(player);
			if (lying != null && lying.m_20270_(magus) < 8) {
				data().fightGauntlet = itemOf(lying).m_41777_();
				data().m_77762_();
				lying.m_146870_();
			}
			endStruggle(player, magus, false);
			return;
		}
		player.m_6021_(holdPlayer.f_82479_, holdPlayer.f_82480_, holdPlayer.f_82481_);
		player.m_20256_(Vec3.f_82478_);

		// The bar drains faster as the hold goes on.
		bar -= (heHadIt ? 0.0105F : 0.0095F) + 0.004F * actTicks / STRUGGLE_TICKS;
		// Every other tick the client bar gets the value clamped to 0..1 and scaled by 1000.
		if (actTicks % 2 == 0)
			EternityNetwork.send(new MsgGauntletFight(
				(byte) 1, magus.m_19879_(), (int) (Mth.m_14036_(bar, 0, 1) * 1000)), player);
		if (actTicks % 10 == 0)
			sound(magus.m_20182_(), SoundEvents.f_12056_, 0.6f, 0.5f + rand.nextFloat() * 0.3f);
		// At time-out a bar at or above 0.5 counts as a win, so a hold that ends level goes to the
		// player.
		if (bar >= 1 || bar <= 0 || actTicks >= STRUGGLE_TICKS) endStruggle(player, magus, bar >= 0.5F && bar > 0);
	}

	/**
	 * Won, the player keeps or takes the gauntlet and he is flung; lost, he takes it and the player is thrown back.
	 */
	private void endStruggle(ServerPlayer player, EntityMagus magus, boolean won) {
		SovereignData d = data();
		magus.guard(false);
		struggleCooldown = STRUGGLE_COOLDOWN;
		EternityNetwork.send(new MsgGauntletFight((byte) 2, magus.m_19879_(), won ? 1 : 0), player);

		Vec3 away = flat(magus.m_20182_().m_82546_(player.m_20182_()));
		Vec3 c = player.m_20182_().m_82549_(away.m_82490_(0.85)).m_82520_(0, 1.4, 0);
		EternityNetwork.sendToDimension(new MsgTribunalFx(
			(byte) 70, c.f_82479_, c.f_82480_, c.f_82481_, away.f_82479_, 0, away.f_82481_, -1, 1), magus.m_9236_().m_46472_());
		sound(c, SoundEvents.f_11913_, 2f, 0.8f);

		if (won) {
			if (heHadIt) {
				ItemStack taken = d.fightGauntlet;
				d.fightGauntlet = ItemStack.f_41583_;
				d.m_77762_();
				magus.holdGauntlet(ItemStack.f_41583_, 0);
				if (!player.m_150109_().m_36054_(taken)) player.m_36176_(taken, false);
				player.f_36095_.m_38946_();
			}
			from = magus.m_20182_();
			to = from.m_82549_(away.m_82490_(20)).m_82520_(0, 3, 0);
			magus.rest(EntityMagus.Pose.FLUNG).perform(EntityMagus.Pose.FLUNG);
			act(Act.FLUNG);
			StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "...", 64);
		} else {
			if (!heHadIt) {
				int slot = marked(player);
				if (slot != -1) {
					ItemStack taken = takeFrom(player, slot);
					d.fightGauntlet = taken;
					d.m_77762_();
				}
			}
			magus.holdGauntlet(d.fightGauntlet, 1);
			Vec3 push = away.m_82490_(-1);
			player.m_20256_(player.m_20184_().m_193103_(Direction.Axis.X, push.f_82479_ * 3.2));
			player.m_20256_(player.m_20184_().m_193103_(Direction.Axis.Y, 0.9));
			player.m_20256_(player.m_20184_().m_193103_(Direction.Axis.Z, push.f_82481_ * 3.2));
			player.f_19864_ = true;
			player.f_19789_ = 0;
			act(hisNow() ? Act.FLEE : Act.HUNT);
			landAt = null;
		}
		story.sendState(player);
	}

	/**
	 * Eases him out over 12 ticks, staggers at 14 and returns to HUNT at tick 40.
	 */
	private void flung(ServerPlayer player, EntityMagus magus) {
		float kk = Math.min(1.0F, actTicks / 12.0F);
		magus.place(from.m_82549_(to.m_82546_(from).m_82490_(Timeline.out(kk))), from);
		if (actTicks == 14) magus.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.STAGGER, 0);
		if (actTicks >= 40) act(Act.HUNT);
	}

	// --- The warlock -----------------------------------------------------

	private void warlockArrives(ServerPlayer player, EntityMagus magus) {
		warlockDue = -1;
		if (data().warlockFell) return;
		EntityAdamWarlock w = warlock = new EntityAdamWarlock(player.m_9236_());
		w.evolve();
		w.mortal(EternityConfig.magus.warlockCanDie);
		Vec3 at = magus.m_20182_().m_82549_(flat(player.m_20182_().m_82546_(magus.m_20182_())).m_82490_(6)).m_82520_(0, 2.5, 0);
		w.script(true);
		w.arriveAt(at, magus.m_20299_(1.0F));
		player.m_9236_().m_7967_(w);
		warlockIn = false;
		StoryDirector.shout(w, (byte) 1, w.m_19879_(), "Sorry. I'm here. Keep it away from him.", 160);
	}

	// --- Clash -----------------------------------------------------------

	/**
	 * The warlock goes for him while he has the gauntlet; one of three scripted exchanges, each
	 * ending with the warlock thrown off.
	 */
	private void startClash(ServerPlayer player, EntityMagus magus, EntityAdamWarlock warlock) {
		resumeAct = act;
		resumeTicks = actTicks;
		resumeAt = magus.m_20182_();
		act(Act.CLASH);
		magus.guard(true);
		clashCooldown = CLASH_COOLDOWN;
		int kind = rand.nextInt(3);

		Timeline t = clash = new Timeline();
		Vec3 mAt = magus.m_20182_();
		Vec3 wAt = warlock.m_20182_();
		Vec3 dir = flat(mAt.m_82546_(wAt));
		// Same fallback as landingSpot for the two standing on the same spot.
		if (dir.m_82556_() < 1.0E-4) dir = new Vec3(1, 0, 0);
		final Vec3 d = dir;

		magus.stand();
		boolean worn = magus.hold() == 3;
		EntityMagus.Pose rest = worn ? EntityMagus.Pose.FLOAT : EntityMagus.Pose.CRADLE;

		// The warlock is made a puppet for the whole clash; afterClash hands him back.
		t.at(0, () -> {
			warlock.puppet(true);
			magus.rest(rest);
		});

		Vec3 meet = mAt.m_82546_(d.m_82490_(1.3));
		if (kind == 0) {
			// He catches the warlock and throws him off.
			t.at(0, () -> warlock.perform(EntityAdamWarlock.State.FLYBY));
			t.span(0, 6, k -> warlock.place(Timeline.lerp(wAt, meet, Timeline.in(k)), magus.m_20299_(1.0F)));
			t.at(6, () -> {
				magus.faceNow(warlock.m_20299_(1.0F));
				magus.perform(EntityMagus.Pose.CATCH, 18);
				warlock.perform(EntityAdamWarlock.State.CAUGHT);
				fx((byte) 31, warlock.chest().m_82549_(d.m_82490_(0.6)), d.m_82490_(-1), 0);
				sound(meet, SoundEvents.f_12313_, 2F, 0.5F);
			});
			t.at(14, () -> StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "No.", 96));
			t.at(24, () -> {
				magus.perform(EntityMagus.Pose.PALM, 0);
				sound(meet, SoundEvents.f_11913_, 2f, 1.2f);
			});
			throwOff(t, warlock, 29, d.m_82490_(-1));
		} else if (kind == 1) {
			// The warlock reaches for the gauntlet; he blinks away and backhands him.
			t.at(0, () -> warlock.perform(EntityAdamWarlock.State.CARRY));
			t.span(0, 10, k -> warlock.place(Timeline.lerp(wAt, meet, Timeline.in(k)), magus.gauntletAt()));
			t.at(9, () -> {
				magus.perform(EntityMagus.Pose.BLINK_OUT, 0);
				sound(mAt, SoundEvents.f_11852_, 1.5f, 0.8f);
			});
			t.at(13, () -> {
				Vec3 behind = meet.m_82546_(d.m_82490_(1.6));
				magus.blink(behind, warlock.m_20299_(1.0F), false);
				warlock.perform(EntityAdamWarlock.State.HOVER);
			});
			t.at(16, () -> StoryDirector.shout(warlock, (byte) 1, warlock.m_19879_(), "Where-", 96));
			t.at(22, () -> magus.perform(EntityMagus.Pose.BACKHAND, 0));
			throwOff(t, warlock, 29, d);
		} else {
			// The warlock beams him; he blocks, pushes through and knees him.
			t.at(0, () -> {
				warlock.place(wAt, magus.m_20299_(1.0F));
				warlock.perform(EntityAdamWarlock.State.BEAM);
			});
			t.at(26, () -> {
				magus.faceNow(warlock.m_20299_(1.0F));
				magus.perform(EntityMagus.Pose.BLOCK, 40);
			});
			// Over ticks 26 to 56 he holds still for the first half, then pushes across to a point
			// 1.4 blocks past the warlock's start.
			t.span(26, 56, k -> {
				if (k > 0.5F)
					magus.place(Timeline.lerp(mAt, wAt.m_82549_(d.m_82490_(1.4)), (k - 0.5F) * 2.0F), warlock.m_20299_(1.0F));
			});
			t.at(56, () -> {
				magus.blink(wAt.m_82549_(d.m_82490_(0.9)), warlock.m_20299_(1.0F), false);
				magus.perform(EntityMagus.Pose.KNEE, 0);
			});
			throwOff(t, warlock, 62, d.m_82490_(-1));
		}
	}

	/**
	 * At `at` the warlock is hit for a tenth of m_21233_() and thrown 11 blocks along dir and 2.5
	 * up over 10 ticks; the empty step at at + 24 keeps the clash running 14 ticks after he lands.
	 */
	private void throwOff(Timeline t, EntityAdamWarlock warlock, int at, Vec3 dir) {
		Vec3[] path = new Vec3[2];
		t.at(at, () -> {
			path[0] = warlock.m_20182_();
			path[1] = path[0].m_82549_(dir.m_82490_(11)).m_82520_(0, 2.5, 0);
			warlock.perform(EntityAdamWarlock.State.STAGGER);
			fx((byte) 70, warlock.chest(), dir, 1);
			if (magus != null)
				warlock.m_6469_(EternityDamage.wielded("magus", magus),
					warlock.m_21233_() * 0.1F);
			sound(path[0], SoundEvents.f_12323_, 2f, 0.6f);
		});
		t.span(at, at + 10, k -> warlock.place(Timeline.lerp(path[0], path[1], Timeline.out(k)), path[0]));
		// Keeps the clash going a little after he lands.
		t.at(at + 24, () -> {
		});
	}

	/**
	 * Returns the warlock to normal fighting unless he fell, then resumes. Without the gauntlet he
	 * hunts; during LAND, SLOT, DON or POWER he blinks back and continues from the saved tick;
	 * otherwise he flees.
	 */
	private void afterClash(ServerPlayer player, EntityMagus magus) {
		magus.guard(false);

		EntityAdamWarlock w = warlock;
		if (w != null && !w.fallen()) {
			w.puppet(false);
			w.turnOn(magus);
		}

		if (!hisNow()) {
			act(Act.HUNT);
			return;
		}

		switch (resumeAct) {
			case LAND, SLOT, DON, POWER -> {
				// Back where he was, picking up where he left off.
				Vec3 back = resumeAt;
				magus.blink(back, player.m_20299_(1.0F), false);
				act(resumeAct);
				// LAND resumes at tick 16 with from set to the saved spot, so the next landing
				// tick reaches k = 1 and finishes at once, since the move was interrupted.
				actTicks = resumeAct == Act.LAND ? 16 : resumeTicks;
				if (resumeAct == Act.LAND) from = back;
				else if (resumeAct == Act.SLOT) {
					magus.holdAs(2, slotting);
					magus.rest(EntityMagus.Pose.STAND).resume(EntityMagus.Pose.SLOT, resumeTicks);
				} else if (resumeAct == Act.DON) {
					magus.rest(EntityMagus.Pose.STAND).resume(EntityMagus.Pose.DON, resumeTicks);
				} else {
					magus.faceNow(player.m_20299_(1.0F));
					magus.rest(EntityMagus.Pose.POWER).resume(EntityMagus.Pose.POWER, resumeTicks);
				}
			}
			// FLEE starts at actTicks 2 so fleeing's first-tick setup is skipped and the current
			// landAt stays, unless it is null.
			default -> {
				act(Act.FLEE);
				actTicks = 2;
				boolean worn = magus.hold() == 3;
				magus.rest(worn ? EntityMagus.Pose.FLOAT : EntityMagus.Pose.CRADLE)
					.perform(worn ? EntityMagus.Pose.FLOAT : EntityMagus.Pose.CRADLE);
			}
		}
	}

	// --- Reeling ---------------------------------------------------------

	/** Who holds the marked gauntlet: the given player first, then anyone alive and not spectating. */
	@Nullable
	private static ServerPlayer holder(MinecraftServer server, @Nullable ServerPlayer them) {
		if (them != null && (marked(them) != -1 || isMarked(them.f_36096_.m_142621_()))) return them;
		for (ServerPlayer o : server.m_6846_().m_11314_()) {
			if (!o.m_6084_() || o.m_5833_()) continue;
			if (marked(o) != -1 || isMarked(o.f_36096_.m_142621_())) return o;
		}
		return null;
	}

	/** His guard broke: he is knocked back, and drops the gauntlet if he had it. */
	private void reel(ServerPlayer player, EntityMagus magus) {
		SovereignData d = data();
		boolean his = hisNow();
		act(Act.REEL);
		grabbing = -1;
		magus.stand();
		magus.guard(true);
		magus.clearShots();
		Vec3 away = flat(magus.m_20182_().m_82546_(player.m_20182_()));
		from = magus.m_20182_();
		to = from.m_82549_(away.m_82490_(6)).m_82520_(0, 1.0, 0);
		magus.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.FLUNG);

		Vec3 c = magus.m_20182_().m_82520_(0, 1.3, 0);
		fx((byte) 70, c, away, 2);
		sound(c, SoundEvents.f_11895_, 2f, 0.6f);
		sound(c, SoundEvents.f_11983_, 2f, 0.5f);
		sound(c, SoundEvents.f_11913_, 2f, 0.8f);

		if (his) {
			ItemStack taken = d.fightGauntlet;
			d.fightGauntlet = ItemStack.f_41583_;
			d.m_77762_();
			magus.holdGauntlet(ItemStack.f_41583_, 0);
			ItemEntity item = new ItemEntity(magus.m_9236_(), c.f_82479_, c.f_82480_, c.f_82481_, taken);
			item.m_20256_(item.m_20184_().m_193103_(Direction.Axis.X, -away.f_82479_ * 0.25));
			item.m_20256_(item.m_20184_().m_193103_(Direction.Axis.Y, 0.35));
			item.m_20256_(item.m_20184_().m_193103_(Direction.Axis.Z, -away.f_82481_ * 0.25));
			item.m_32010_(10);
			magus.m_9236_().m_7967_(item);
			sound(c, SoundEvents.f_12018_, 1.5f, 0.5f);
			StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "No-", 128);
		} else if (magus.breaks() != 2 || !odinDue()) {
			StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), REELING[rand.nextInt(REELING.length)], 128);
		}
		// The second break calls Odin, once.
		odinNext = magus.breaks() == 2 && odinDue();
		story.sendState(player);
	}

	private static final String[] REELING = {"...Enough.", "You. Hurt. Me.",
		"I have died before. It did not take."};

	/**
	 * He is knocked back, staggers and recovers; if Odin is next, he comes at the end.
	 */
	private void reeling(ServerPlayer player, EntityMagus magus) {
		float k = Math.min(1.0F, actTicks / 14.0F);
		if (actTicks <= 14) magus.place(from.m_82549_(to.m_82546_(from).m_82490_(Timeline.out(k))), from);
		if (actTicks == 14) magus.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.STAGGER, 0);
		if (actTicks > 20) magus.recover(0.55F * Math.min(1.0F, (actTicks - 20) / 50.0F));
		if (odinNext && actTicks == 26)
			StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "You cannot defeat me.", 128);
		if (odinNext && actTicks == 64)
			StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "Give up the stones.", 128);
		if (actTicks == 70) {
			Vec3 c = magus.m_20182_().m_82520_(0, 1.2, 0);
			EternityNetwork.sendToDimension(
				new MsgTribunalFx((byte) 76, c.f_82479_, c.f_82480_, c.f_82481_, 2.5, 1.2, 0, magus.m_19879_(), 14),
				magus.m_9236_().m_46472_());
			sound(c, SoundEvents.f_11894_, 2f, 0.8f);
		}
		if (actTicks >= (odinNext ? 120 : 84)) {
			magus.recover(0.55F);
			magus.guard(false);
			landAt = null;
			if (odinNext) {
				odinNext = false;
				odinComes(player, magus);
				return;
			}
			act(hisNow() ? Act.FLEE : Act.HUNT);
		}
	}

	// --- Elegy -----------------------------------------------------------

	/**
	 * The warlock has fallen: he falls to the ground, the Magus takes him by the throat, and he fades.
	 */
	private void elegy(ServerPlayer player, EntityMagus magus, EntityAdamWarlock warlock) {
		SovereignData d0 = data();
		act(Act.ELEGY);
		if (odin != null) {
			odin.hold(true);
			odin.guard(true);
		}

		d0.warlockFell = true;
		d0.m_77762_();
		warlockDue = -1;

		grabbing = -1;
		magus.stand();
		magus.guard(true);
		magus.clearShots();
		magus.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.FLOAT);
		magus.look(warlock.m_20299_(1.0F));

		ServerLevel level = player.m_284548_();
		ResourceKey<Level> here = magus.m_9236_().m_46472_();

		// The warlock drops to the ground.
		Vec3[] at = new Vec3[2];
		Timeline fell = new Timeline();
		// fall is shared by the drop timeline and the Talk's first pause, so he steps in 6 ticks
		// after the warlock lands.
		int fall = 14;
		fell.at(0, () -> {
			at[0] = warlock.m_20182_();
			at[1] = new Vec3(at[0].f_82479_, groundUnder(level, at[0]), at[0].f_82481_);
			warlock.perform(EntityAdamWarlock.State.STAGGER);
			fx((byte) 70, warlock.chest(), new Vec3(0, -1, 0), 2);
			sound(at[0], SoundEvents.f_12323_, 2f, 0.5f);
			sound(at[0], SoundEvents.f_11913_, 2f, 0.7f);
		});
		fell.span(0, fall, k -> warlock.place(Timeline.lerp(at[0], at[1], Timeline.in(k)), null));
		fell.at(fall, () -> {
			warlock.perform(EntityAdamWarlock.State.DOWNED);
			sound(at[1], SoundEvents.f_12319_, 2f, 0.5f);
			sound(at[1], SoundEvents.f_11668_, 0.8f, 0.5f);
			level.m_8767_(ParticleTypes.f_123759_, at[1].f_82479_, at[1].f_82480_ + 0.2, at[1].f_82481_, 14, 0.7, 0.1, 0.7, 0.02);
		});
		playing.add(fell);

		// A one-slot array so a later step can stop the throat hold started by an earlier one.
		Timeline[] hold = new Timeline[1];
		Talk t = new Talk(player).at(magus, 160).reach(96);
		t.abandoned(() -> endElegy(player));
		t.pause(fall + 6)
			.run(() -> {
				// He stands over the warlock, on the side away from the player.
				Vec3 side = flat(lead(t, player).m_20182_().m_82546_(at[1]));
				Vec3 stand = at[1].m_82546_(side.m_82490_(1.7));
				Vec3 feet = new Vec3(stand.f_82479_, groundUnder(level, stand.m_82520_(0, 2, 0)), stand.f_82481_);
				magus.blink(feet, at[1], false);
				magus.rest(EntityMagus.Pose.REGARD).perform(EntityMagus.Pose.REGARD);
				magus.look(at[1].m_82520_(0, 0.3, 0));
				story.scene(lead(t, player), ELEGY_SCENE, at[1], feet);
			})
			.pause(12)
			.line((byte) 14, magus, "I don't remember this.")
			.line((byte) 1, warlock, "Then kill me. And you never happen.")
			.line((byte) 14, magus, "I already happened.")
			.run(() -> {
				// The throat hold runs in playing alongside the Talk and is stopped when he lets
				// go.
				hold[0] = throat(magus, warlock);
				playing.add(hold[0]);
			})
			.pause(16)
			.run(() -> {
				magus.perform(EntityMagus.Pose.TAKE);
				Vec3 chest = warlock.chest();

				EternityNetwork
					.sendToDimension(
						new MsgTribunalFx((byte) 71, chest.f_82479_, chest.f_82480_, chest.f_82481_, warlock.m_19879_(), 0, 0,
							magus.m_19879_(), 40),
						here);
				warlock.spent();
				sound(chest, EternitySounds.OMEN_SHIMMER.get(), 3f, 0.4f);
				sound(chest, SoundEvents.f_12324_, 1.2f, 0.7f);
				sound(chest, SoundEvents.f_11859_, 2f, 0.5f);
			})
			.pause(40)
			.run(() -> {
				if (hold[0] != null) hold[0].stop();
				playing.add(letFall(level, warlock));
				magus.rest(EntityMagus.Pose.REGARD).perform(EntityMagus.Pose.REGARD);
				magus.look(warlock.m_20182_().m_82520_(0, 0.3, 0));
			})
			.pause(24)
			.run(() -> warlock.place(warlock.m_20182_(), lead(t, player).m_20299_(1.0F)))
			.pause(30)
			.line((byte) 1, warlock, "Don't let him close his hand.")
			.run(() -> {
				Vec3 body = warlock.m_20182_();
				EternityNetwork.sendToDimension(
					new MsgTribunalFx((byte) 72, body.f_82479_, body.f_82480_ + 0.35, body.f_82481_, 0, 0, 0, -1, 90), here);
				EternityNetwork.sendToDimension(
					new MsgTribunalFx((byte) 73, body.f_82479_, body.f_82480_ + 0.6, body.f_82481_, 3, 1.0, 0, 0, 60), here);
				sound(body, SoundEvents.f_12288_, 0.8f, 1.6f);
				sound(body, EternitySounds.OMEN_SHIMMER.get(), 3f, 1.2f);
			})
			.pause(30)
			.run(() -> {
				Vec3 c = warlock.chest();
				EternityNetwork.sendToDimension(
					new MsgTribunalFx((byte) 41, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, warlock.m_19879_(), 30),
					here);
				warlock.m_146870_();
				if (warlock == this.warlock) this.warlock = null;
			})
			.pause(80)
			.run(() -> {
				magus.blink(magus.m_20182_(), null, false);
				sound(magus.m_20182_(), EternitySounds.OMEN_SHIMMER.get(), 3f, 0.5f);
			})
			.direction("The light of him stutters, once. Then it holds.")
			.until(() -> story.sceneDone(player, ELEGY_SCENE), 120)
			.run(() -> this.endElegy(player));

		story.talk(player, t);
	}

	/**
	 * He lifts the warlock by the throat and holds him at his hand.
	 */
	private Timeline throat(EntityMagus magus, EntityAdamWarlock warlock) {
		Timeline t = new Timeline();
		Vec3[] from = new Vec3[1];
		t.at(0, () -> {
			from[0] = warlock.m_20182_();
			magus.faceNow(warlock.m_20182_().m_82520_(0, 1.2, 0));
			magus.rest(EntityMagus.Pose.GRIP).perform(EntityMagus.Pose.GRIP);
			magus.hoverTo(magus.m_20182_().m_82520_(0, 1.1, 0), 0.035);
			warlock.perform(EntityAdamWarlock.State.HELD);
			sound(from[0], SoundEvents.f_12323_, 1.5f, 0.6f);
			sound(from[0], SoundEvents.f_12314_, 1.5f, 0.5f);
		});
		t.span(0, 1200, k -> {
			Vec3 hand = magus.gripHand();
			float yaw = (float) Math.toRadians(magus.m_146908_());
			Vec3 at = hand.m_82492_(0, 1.5, 0)
				.m_82520_(-Math.sin(yaw) * 0.12, 0, Math.cos(yaw) * 0.12);
			int n = t.now();
			warlock.place(n < 8 ? Timeline.lerp(from[0], at, Timeline.out(n / 8.0F)) : at, magus.m_20299_(1.0F));
		});
		return t;
	}

	/** He lets the warlock drop to the ground. */
	private Timeline letFall(ServerLevel level, EntityAdamWarlock warlock) {
		Timeline t = new Timeline();
		Vec3[] path = new Vec3[2];
		t.at(0, () -> {
			path[0] = warlock.m_20182_();
			path[1] = new Vec3(warlock.m_20185_(), groundUnder(level, path[0]), warlock.m_20189_());
			warlock.perform(EntityAdamWarlock.State.STAGGER);
		});
		t.span(0, 7, k -> warlock.place(Timeline.lerp(path[0], path[1], Timeline.in(k)), null));
		t.at(7, () -> {
			warlock.perform(EntityAdamWarlock.State.DOWNED);
			sound(path[1], SoundEvents.f_12319_, 1.5f, 0.6f);
			level.m_8767_(ParticleTypes.f_123759_, path[1].f_82479_, path[1].f_82480_ + 0.2, path[1].f_82481_, 10, 0.6, 0.1, 0.6, 0.02);
		});
		return t;
	}

	/**
	 * Stops and clears every playing timeline and removes the warlock, whichever way the elegy
	 * ended. The fight resumes only if it is still on and still in ELEGY, so a second call, or one
	 * after the fight ended, changes nothing further.
	 */
	private void endElegy(ServerPlayer player) {
		for (Timeline t : playing) t.stop();
		playing.clear();
		if (warlock != null) {
			warlock.m_146870_();
			warlock = null;
		}
		warlockDue = -1;

		EntityMagus magus = this.magus;
		if (!on() || act != Act.ELEGY) return;
		landAt = null;
		act(hisNow() ? Act.FLEE : Act.HUNT);
		if (magus != null) magus.guard(false);
		if (odin != null) {
			odin.hold(false);
			odin.guard(false);
		}
		ServerPlayer now = StoryDirector.player(data().fightPlayer);
		story.sendState(now != null ? now : player);
	}

	/** The height of the ground under a point. */
	private static double groundUnder(ServerLevel level, Vec3 at) {
		BlockHitResult hit = level.m_45547_(new ClipContext(
			at.m_82520_(0, 0.5, 0), at.m_82492_(0, 40, 0), ClipContext.Block.COLLIDER,
			ClipContext.Fluid.NONE, null));
		if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK)
			return hit.m_82450_().f_82480_;
		return Barrow.surface(level, Mth.m_14107_(at.f_82479_), Mth.m_14107_(at.f_82481_)).m_123342_();
	}

	// --- The player's snap ------------------------------------------------

	/**
	 * The player snaps with the whole gauntlet during the fight: the fight is won. True when it counted.
	 */
	boolean snap(LivingEntity entity) {
		SovereignData d = data();
		if (!(entity instanceof ServerPlayer player) || d.fight != SovereignData.Fight.FIGHTING) return false;

		// The fight's player with any whole gauntlet, or anyone with the marked one, in either hand.
		boolean theirs = player.m_20148_().equals(d.fightPlayer);
		ItemStack main = player.m_21205_();
		if (!isGauntlet(main) || !whole(main) || (!theirs && !isMarked(main)))
			main = player.m_21206_();
		if (!isGauntlet(main) || !whole(main) || (!theirs && !isMarked(main))) return false;
		if (!theirs) d.fightPlayer = player.m_20148_();

		EntityMagus m = magus;
		claimAll(main, player);
		if (main.m_41782_()) main.m_41783_().m_128473_(MARK);
		player.f_36095_.m_38946_();

		InfinityPatches.snapped(player, false);
		BurnManager.burn(player);

		d.fight = SovereignData.Fight.WON;
		d.fightSettled = StoryDirector.now();
		d.magusHasPower = false;
		d.magusHasMind = false;
		d.m_77762_();
		act = Act.OVER;

		if (m != null) dust(player, m);
		if (odin != null && !odin.m_213877_()) odinWithdraws(player, odin);
		story.sendStateToAll();
		return true;
	}

	/**
	 * He crumbles to dust; the warlock speaks and leaves.
	 */
	private void dust(ServerPlayer player, EntityMagus magus) {
		playing.clear();
		magus.boss(false);
		magus.guard(true);
		magus.clearShots();
		magus.stand();
		magus.holdGauntlet(ItemStack.f_41583_, 0);
		magus.rest(EntityMagus.Pose.STAND).perform(EntityMagus.Pose.STAND);
		magus.look(magus.m_20182_().m_82520_(0, 1.2, 0)
			.m_82549_(flat(magus.m_20154_()).m_82490_(0.5)));

		Timeline t = clash = new Timeline();
		ServerLevel level = player.m_284548_();
		// Converts the sand block state to its id and back so it can feed the particle option.
		int sand = Block.m_49956_(Blocks.f_49992_.m_49966_());
		t.at(10, () -> StoryDirector.shout(magus, (byte) 14, magus.m_19879_(), "I... was the hand. I was always the...", 96));
		t.span(10, 90, k -> {
			Vec3 c = magus.m_20182_().m_82520_(0, 0.4 + 1.8 * (1 - k), 0);
			level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Block.m_49803_(sand)),
				c.f_82479_, c.f_82480_, c.f_82481_, 10, 0.35, 0.3, 0.35, 0);
			level.m_8767_(ParticleTypes.f_123771_, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0.3, 0.3, 0.3, 0);
		});
		t.at(30, () -> sound(magus.m_20182_(), SoundEvents.f_12331_, 2f, 0.6f));
		t.at(90, () -> {
			magus.m_146870_();
			this.magus = null;
			EntityAdamWarlock andWeLl = warlock;
			if (andWeLl != null && !andWeLl.m_213877_()) {
				andWeLl.script(true);
				andWeLl.direct(EntityAdamWarlock.State.HOVER,
					player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(3)).m_82520_(0, 0.8, 0),
					player.m_20299_(1.0F), 0.1);
				StoryDirector.shout(andWeLl, (byte) 1, andWeLl.m_19879_(), "He's gone. All of him.", 160);
			}
		});
		t.at(190, () -> {
			EntityAdamWarlock andWeLl = warlock;
			if (andWeLl != null && !andWeLl.m_213877_())
				StoryDirector.shout(andWeLl, (byte) 1, andWeLl.m_19879_(), "Six, on one hand. Be careful what you close it on.", 160);
		});
		t.at(300, () -> {
			if (warlock != null) {
				warlock.dismiss();
				warlock = null;
			}
		});
	}

	/**
	 * Must be called every tick alongside tick: it runs the dust timeline while WON and every
	 * exits timeline whatever the phase.
	 */
	void tickAfter() {
		if (data().fight == SovereignData.Fight.WON && clash != null && !clash.tick()) clash = null;
		for (Timeline t : new ArrayList<>(exits)) if (!t.tick()) exits.remove(t);
	}

	// --- Odin -------------------------------------------------------------

	static final UUID ODIN_ID = UUID.nameUUIDFromBytes("eternity:odin".getBytes(StandardCharsets.UTF_8));

	/**
	 * Odin comes only when the config enables him, he has not yet come in any fight, and none is
	 * present.
	 */
	private boolean odinDue() {
		return EternityConfig.odin.enabled
			&& !data().odinCame && odin == null;
	}

	/**
	 * Broadcasts the same message to every player in the dimension; the three values are passed
	 * through unchanged.
	 */
	private static void odinDark(ResourceKey<Level> dim, float dark, int over, int music) {
		EternityNetwork.sendToDimension(
			new MsgTribunalFx((byte) 83, 0, 0, 0, dark, over, music, -1, 0), dim);
	}

	private static void odinFx(ResourceKey<Level> dim,
							   byte kind, Vec3 at, double a, double b, double c, int subject, int extra) {
		EternityNetwork.sendToDimension(
			new MsgTribunalFx(kind, at.f_82479_, at.f_82480_, at.f_82481_, a, b, c, subject, extra), dim);
	}

	/**
	 * Unlike sound(), this plays even when no Magus exists.
	 */
	private static void soundAt(Level level, Vec3 at, SoundEvent sound, float volume, float pitch) {
		level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
	}

	/** Odin comes down on the Bifrost and joins the fight. */
	private void odinComes(ServerPlayer player, EntityMagus magus) {
		SovereignData d = data();
		act(Act.ODIN);
		d.odinCame = true;
		d.m_77762_();

		grabbing = -1;
		magus.stand();
		magus.guard(true);
		magus.clearShots();

		ServerLevel level = player.m_284548_();
		ResourceKey<Level> here = magus.m_9236_().m_46472_();
		EntityAdamWarlock andWeLl = warlock != null && !warlock.m_213877_() && !warlock.fallen() ? warlock : null;
		if (andWeLl != null) {
			andWeLl.script(true);
			andWeLl.direct(EntityAdamWarlock.State.HOVER, andWeLl.m_20182_(),
				magus.m_20299_(1.0F), 0.1);
		}

		// He lands off to the side of the player and the Magus.
		Vec3 mid = player.m_20182_().m_82549_(magus.m_20182_()).m_82490_(0.5);
		Vec3 across = flat(magus.m_20182_().m_82546_(player.m_20182_()));
		Vec3 side = new Vec3(-across.f_82481_, 0, across.f_82479_);
		Vec3 spot = mid.m_82549_(side.m_82490_(9));
		Vec3 land = new Vec3(spot.f_82479_, groundUnder(level, spot.m_82520_(0, 6, 0)), spot.f_82481_);
		Vec3 sky = land.m_82520_(0, 60, 0);

		EntityOdin od = odin = new EntityOdin(level);
		// Spawned hidden high above until he rides down.
		od.m_6034_(sky.f_82479_, sky.f_82480_ + 40, sky.f_82481_);
		od.m_6842_(true);
		level.m_7967_(od);
		od.guard(true);

		Talk t = new Talk(player).at(magus, 160).reach(96);
		t.abandoned(() -> endOdinComes(player, od));
		t.run(() -> {
			odinDark(here, 0.85F, 110, 1);
			odinFx(here, (byte) 93, land, 30, 70, 0, -1, 230);
			soundAt(level, land, SoundEvents.f_12090_, 4f, 0.4f);
			magus.look(sky);
			story.scene(lead(t, player), ODIN_SCENE, land, magus.m_20182_());
		})
			.pause(50)
			.run(() -> {
				soundAt(level, land, SoundEvents.f_12090_, 4f, 0.55f);
				soundAt(level, land, SoundEvents.f_12089_, 2f, 0.4f);
			})
			.pause(50)
			.run(() -> {
				odinFx(here, (byte) 81, land, 3.2, 1.0, 0, -1, 110);
				odinFx(here, (byte) 82, land, 7.5, 0, 0, -1, 2400);
				odinFx(here, (byte) 92, land.m_82520_(0, 1, 0), 4, 0, 0, -1, 0);
				soundAt(level, land, SoundEvents.f_11913_, 4f, 0.5f);
				for (ServerPlayer near : level.m_8795_(o -> o.m_20275_(land.f_82479_, land.f_82480_, land.f_82481_) < 144)) {
					Vec3 away = flat(near.m_20182_().m_82546_(land));
					EntityDestroyerArmor.shove(near, away.f_82479_ * 1.2, 0.5, away.f_82481_ * 1.2);
				}
				od.m_6842_(false);
				od.place(sky, lead(t, player).m_20182_());
				od.rest(EntityOdin.Pose.DESCEND).perform(EntityOdin.Pose.DESCEND);
				playing.add(descend(od, sky, land, lead(t, player)));
			})
			.pause(48)
			.run(() -> magus.look(od.m_20299_(1.0F)))
			.pause(40)
			.run(() -> od.look(lead(t, player).m_20299_(1.0F)))
			.line((byte) 19, od, "I slept, and woke to an empty vault.")
			.run(() -> od.look(magus.m_20299_(1.0F)))
			.line((byte) 14, magus, "Go back to sleep, old man.")
			.line((byte) 19, od, "I have buried universes for less.")
			.run(() -> {
				od.watch(lead(t, player));
				od.rest(EntityOdin.Pose.STAND).perform(EntityOdin.Pose.POINT, 130);
			})
			.line((byte) 19, od, "The stones come home with me.")
			.run(() -> od.watch(magus))
			.line((byte) 19, od, "Neither of you does.")
			.until(() -> story.sceneDone(player, ODIN_SCENE), 100)
			.run(() -> endOdinComes(player, od));

		story.talk(player, t);
	}

	/** He rides down from the sky and lands. */
	private Timeline descend(EntityOdin od, Vec3 sky, Vec3 land, ServerPlayer player) {
		Timeline t = new Timeline();
		ResourceKey<Level> here = od.m_9236_().m_46472_();
		t.span(0, 40, k -> {
			float e = 1 - (1 - k) * (1 - k);
			od.place(sky.m_82549_(land.m_82546_(sky).m_82490_(e)), player.m_20182_());
		});
		t.at(40, () -> {
			od.rest(EntityOdin.Pose.STAND).perform(EntityOdin.Pose.REAR, 34);
			odinFx(here, (byte) 90, land, 8, 0, 0, 0, 0);
			soundAt(od.m_9236_(), land, SoundEvents.f_11972_, 4f, 0.45f);
			soundAt(od.m_9236_(), land, SoundEvents.f_11668_, 2f, 0.4f);
			soundAt(od.m_9236_(), land, SoundEvents.f_11913_, 3f, 0.6f);
		});
		return t;
	}

	/**
	 * Guarded by act ODIN, so a Talk that is abandoned and then also finishes joins Odin to the
	 * fight only once. It targets the current fight player.
	 */
	private void endOdinComes(ServerPlayer player, EntityOdin od) {
		if (act != Act.ODIN) return;
		ServerPlayer now = StoryDirector.player(data().fightPlayer);
		if (now != null) player = now;
		EntityMagus magus = this.magus;
		if (!od.m_213877_()) {
			od.m_6842_(false);
			od.guard(false);
			od.stand();
			od.fight(player, magus, warlock);
			od.boss(true);
			if (magus != null) magus.rival(od);
			odinDark(od.m_9236_().m_46472_(), 0.85F, 20, 2);
		}
		if (magus != null) magus.guard(false);
		EntityAdamWarlock andWeLl = warlock;
		if (andWeLl != null && !andWeLl.m_213877_() && !andWeLl.fallen()) {
			andWeLl.script(false);
			if (magus != null) andWeLl.turnOn(magus);
		}
		landAt = null;
		act(hisNow() ? Act.FLEE : Act.HUNT);
		story.sendState(player);
	}

	/** Odin, having come once already, is back in the fight in front of the player. */
	private EntityOdin odinReturns(ServerPlayer player, EntityMagus magus) {
		ServerLevel level = player.m_284548_();
		ResourceKey<Level> here = player.m_9236_().m_46472_();
		Vec3 spot = player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(14));
		Vec3 land = new Vec3(spot.f_82479_, groundUnder(level, spot.m_82520_(0, 6, 0)), spot.f_82481_);
		odinFx(here, (byte) 81, land, 3, 1, 0, -1, 50);
		odinFx(here, (byte) 82, land, 6, 0, 0, -1, 1200);
		EntityOdin od = new EntityOdin(level);
		od.m_6034_(land.f_82479_, land.f_82480_, land.f_82481_);
		level.m_7967_(od);
		od.place(land, player.m_20182_());
		od.rest(EntityOdin.Pose.STAND).perform(EntityOdin.Pose.REAR, 34);
		od.fight(player, magus, warlock);
		od.boss(true);
		magus.rival(od);
		odinDark(here, 0.85F, 40, 2);
		return od;
	}

	/**
	 * Odin spares a player who would have died: they are left weakened and out of the fight, and
	 * if nobody is left to take over, Odin takes the gauntlet. True when he stepped in.
	 */
	boolean spare(ServerPlayer player) {
		SovereignData d = data();
		EntityOdin od = odin;
		if (!EternityConfig.odin.canWin) return false;
		if (d.fight != SovereignData.Fight.FIGHTING || od == null || od.m_213877_() || !od.isFighting()) return false;
		if (act == Act.ODIN || act == Act.TAKEN || act == Act.AFTERMATH) return false;
		boolean theirs = player.m_20148_().equals(d.fightPlayer);
		if (!theirs && !near(player, od, 96) && !near(player, magus, 96)) return false;

		player.m_21153_(2);
		player.m_20095_();
		player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 720, 4, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 720, 3, false, false));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 720, 2, false, false));

		// Someone else can carry on.
		ServerPlayer next = next(player);
		if (next != null) {
			felled.put(player.m_20148_(), StoryDirector.now() + 720);
			fallsOut(player, next);
			return true;
		}

		// odinWins gets the fight player when they are alive and within 96 blocks of Odin, but
		// falls back to the spared player if not, or if the spared player carries the marked
		// gauntlet.
		ServerPlayer over = theirs ? player : StoryDirector.player(d.fightPlayer);
		if (over == null || !over.m_6084_() || !near(over, od, 96) || marked(player) != -1
			|| isMarked(player.f_36096_.m_142621_()))
			over = player;

		felled.put(player.m_20148_(), StoryDirector.now() + 720);
		odinWins(over, od);
		return true;
	}

	/** The talk's current lead, or the given player. */
	private static ServerPlayer lead(Talk t, ServerPlayer player) {
		ServerPlayer l = t.leadNow();
		return l != null ? l : player;
	}

	private static boolean near(ServerPlayer player, @Nullable Entity e, double range) {
		return e != null && !e.m_213877_() && player.m_9236_() == e.m_9236_() && player.m_20270_(e) < range;
	}

	/**
	 * Odin wins. He searches his copy first, then the player's marked slot or carried stack, then
	 * a marked item lying nearby, and falls back to a fresh gauntlet. Every socket is filled and
	 * claimed for Odin, the phase becomes TAKEN, and no giveBack is left. The Talk then pins and
	 * unravels the Magus, takes the prize and rides away.
	 */
	private void odinWins(ServerPlayer player, EntityOdin od) {
		SovereignData d = data();
		EntityMagus magus = this.magus != null && !this.magus.m_213877_() ? this.magus : null;

		if (act == Act.STRUGGLE && magus != null)
			EternityNetwork.send(new MsgGauntletFight((byte) 2, magus.m_19879_(), 0), player);

		act(Act.TAKEN);
		// A clash still going belongs to this fight, not the next.
		clash = null;
		ServerLevel level = player.m_284548_();
		ResourceKey<Level> here = od.m_9236_().m_46472_();

		// Find wherever the gauntlet is.
		ItemStack taken = ItemStack.f_41583_;
		Vec3 takenAt = player.m_20182_().m_82520_(0, 1, 0);
		int takenFrom = -1;
		Entity lying = null;
		// The gauntlet's on-screen start point follows wherever it was: his hand, the player, or
		// the item on the ground.
		if (hisNow()) {
			taken = d.fightGauntlet.m_41777_();
			if (magus != null) {
				takenAt = magus.gauntletAt();
				takenFrom = magus.m_19879_();
			}
		} else {
			int slot = marked(player);
			if (slot != -1) {
				taken = takeFrom(player, slot);
				takenFrom = player.m_19879_();
			} else if (isMarked(player.f_36096_.m_142621_())) {
				taken = player.f_36096_.m_142621_().m_41777_();
				player.f_36096_.m_142503_(ItemStack.f_41583_);
				player.f_36096_.m_38946_();
				takenFrom = player.m_19879_();
			} else {
				lying = lyingAbout(player);
				if (lying != null) {
					taken = itemOf(lying).m_41777_();
					takenAt = lying.m_20182_();
				}
			}
		}
		for (int i = 0; i < player.m_150109_().f_35974_.size(); i++)
			if (isMarked(player.m_150109_().f_35974_.get(i)))
				player.m_150109_().f_35974_.set(i, ItemStack.f_41583_);
		if (isMarked(player.m_150109_().f_35976_.get(0)))
			player.m_150109_().f_35976_.set(0, ItemStack.f_41583_);
		player.f_36095_.m_38946_();

		// Nothing found: he takes a fresh one.
		if (taken.m_41619_()) {
			taken = ModuleInfinity.INFINITY_GAUNTLET.stack();
			taken.m_41751_(new CompoundTag());
		}
		unmark(taken);
		claimForOdin(taken);
		ItemStack his = taken;

		d.fight = SovereignData.Fight.TAKEN;
		d.fightSettled = StoryDirector.now();
		d.fightGauntlet = ItemStack.f_41583_;
		d.giveBack = ItemStack.f_41583_;
		d.magusHasPower = false;
		d.magusHasMind = false;
		d.m_77762_();

		od.stand();
		od.guard(true);
		od.boss(false);

		EntityAdamWarlock w = warlock;
		if (w != null && !w.m_213877_() && !w.fallen()) {
			w.knocked(flat(w.m_20182_().m_82546_(od.m_20182_())), 2.5, 1.2);
			w.dismiss();
		}
		warlock = null;
		warlockDue = -1;

		// He stands a few blocks from the player, toward where he was.
		Vec3 toward = flat(od.m_20182_().m_82546_(player.m_20182_()));
		Vec3 over = player.m_20182_().m_82549_(toward.m_82490_(4.2));
		Vec3 stand = new Vec3(over.f_82479_, groundUnder(level, over.m_82520_(0, 4, 0)), over.f_82481_);
		Vec3 prizeWas = takenAt;
		int from = takenFrom;
		Entity lay = lying;

		Timeline[] pinned = new Timeline[1];
		// One flag each for unravel, take and away, so each runs once whether the Talk reaches it
		// or is abandoned.
		boolean[] done = new boolean[3];
		Talk t = new Talk(player).reach(96);

		// Stops the spear pin, removes the Magus with effects and starts the spear's return from
		// where the prize was.
		Runnable unravel = () -> {
			if (done[0]) return;
			done[0] = true;
			if (pinned[0] != null) pinned[0].stop();
			EntityMagus mm = this.magus;
			if (mm != null && !mm.m_213877_()) {
				Vec3 c = mm.m_20182_().m_82520_(0, 1.2, 0);
				odinFx(here, (byte) 95, c, 0, 0, 0, mm.m_19879_(), 60);
				EternityNetwork.sendToDimension(
					new MsgTribunalFx((byte) 73, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0, 0, 0, 40), here);
				soundAt(level, c, SoundEvents.f_11983_, 2f, 0.4f);
				soundAt(level, c, SoundEvents.f_12556_, 0.8f, 1.6f);
				mm.m_146870_();
			}
			this.magus = null;
			playing.add(spearHome(od, prizeWas));
		};
		Runnable take = () -> {
			if (done[1]) return;
			done[1] = true;
			odinFx(here, (byte) 94, prizeWas, from, 0, 0, od.m_19879_(), 30);
			soundAt(level, prizeWas, SoundEvents.f_11859_, 2f, 0.6f);
			if (lay != null) lay.m_146870_();
		};
		Runnable hold = () -> {
			od.holdGauntlet(his);
			od.rest(EntityOdin.Pose.CRADLE).perform(EntityOdin.Pose.CRADLE);
			od.look(player.m_20299_(1.0F));
			soundAt(level, od.m_20182_(), SoundEvents.f_12019_, 1.5f, 0.5f);
		};
		// After the ride, a 1400-tick timeline sends one last message, so it is kept in playing
		// and holds the TAKEN scene open until then.
		Runnable away = () -> {
			if (done[2]) return;
			done[2] = true;
			playing.add(bifrostAway(od, () -> {
				odinDark(here, 0, 400, 1);
				Timeline quiet = new Timeline();
				quiet.at(1400, () -> odinDark(here, 0, 1, 0));
				playing.add(quiet);
			}));
		};
		// An abandoned Talk runs all four steps at once so Odin still ends up holding the gauntlet
		// and leaving.
		t.abandoned(() -> {
			unravel.run();
			take.run();
			hold.run();
			away.run();
		});

		t.run(() -> {
			od.place(stand, player.m_20182_());
			od.rest(EntityOdin.Pose.STAND).perform(EntityOdin.Pose.REAR, 26);
			soundAt(level, stand, SoundEvents.f_11972_, 4f, 0.5f);
			if (magus != null) {
				magus.boss(false);
				magus.guard(true);
				magus.clearShots();
				magus.stand();
				Vec3 at = stand.m_82549_(flat(magus.m_20182_().m_82546_(stand)).m_82490_(7)).m_82520_(0, 1.5, 0);
				magus.hoverTo(at, 0.12);
				magus.watch(od);
				magus.rest(EntityMagus.Pose.GUARD).perform(EntityMagus.Pose.GUARD);
			}
			story.scene(lead(t, player), ODIN_WIN_SCENE, player.m_20182_(), stand);
		})
			.pause(40)
			.run(() -> {
				EntityMagus mm = this.magus;
				if (mm != null && !mm.m_213877_()) {
					pinned[0] = impale(od, mm);
					playing.add(pinned[0]);
				}
			})
			.pause(30);
		// His line is added only if a Magus existed when the scene was built.
		if (magus != null) t.line((byte) 14, magus, "I don't remember this.");
		t.line((byte) 19, od, "Every ending you remember was mine to allow.")
			.run(unravel)
			.pause(30)
			.run(take)
			.pause(34)
			.run(hold)
			.pause(16)
			.line((byte) 19, od, "Sleep. When you wake, the stones will be where they belong.")
			.run(away)
			.pause(60)
			.until(() -> story.sceneDone(player, ODIN_WIN_SCENE), 200)
			.run(() -> {
				// At the end the two lingering effects are removed from the player and from other
				// felled players, and felled is cleared.
				player.m_21195_(MobEffects.f_19597_);
				player.m_21195_(MobEffects.f_19613_);
				for (UUID id : felled.keySet()) {
					ServerPlayer o = StoryDirector.player(id);
					if (o != null && o != player) {
						o.m_21195_(MobEffects.f_19597_);
						o.m_21195_(MobEffects.f_19613_);
					}
				}
				felled.clear();
				story.sendStateToAll();
			});
		story.talk(player, t);
		story.sendStateToAll();
	}

	/** Odin throws his spear through the Magus and it stays in him. */
	private Timeline impale(EntityOdin od, EntityMagus magus) {
		Timeline t = new Timeline();
		ResourceKey<Level> here = od.m_9236_().m_46472_();
		final int id = 90000;
		Vec3[] from = new Vec3[1];
		Vec3[] dir = {new Vec3(0, 0, 1)};
		t.at(0, () -> {
			od.faceNow(magus.m_20182_());
			od.rest(EntityOdin.Pose.STAND).perform(EntityOdin.Pose.THROW, 0);
			soundAt(od.m_9236_(), od.m_20182_(), SoundEvents.f_12317_, 2f, 0.5f);
		});
		t.at(13, () -> {
			od.spear(false);
			from[0] = od.m_20182_().m_82520_(0, 3.168249934315681, 0);
			soundAt(od.m_9236_(), from[0], SoundEvents.f_12558_, 2f, 0.6f);
			soundAt(od.m_9236_(), from[0], EternitySounds.COMET_FLYBY.get(), 3f, 1.4f);
		});
		t.span(13, 18, k -> {
			if (from[0] == null) return;
			Vec3 to = magus.m_20182_().m_82520_(0, 1.3, 0);
			dir[0] = to.m_82546_(from[0]).m_82541_();
			odinFx(here, (byte) 84,
				from[0].m_82549_(to.m_82546_(from[0]).m_82490_(k)),
				dir[0].f_82479_ * 1.7, dir[0].f_82480_ * 1.7, dir[0].f_82481_ * 1.7, id, 0);
		});
		// The hit.
		t.at(19, () -> {
			Vec3 c = magus.m_20182_().m_82520_(0, 1.3, 0);
			odinFx(here, (byte) 92, c, 1.6, 0, 0, -1, 0);
			EternityNetwork.sendToDimension(
				new MsgTribunalFx((byte) 70, c.f_82479_, c.f_82480_, c.f_82481_, dir[0].f_82479_, dir[0].f_82480_, dir[0].f_82481_,
					magus.m_19879_(), 2),
				here);
			soundAt(od.m_9236_(), c, SoundEvents.f_12057_, 3f, 0.5f);
			soundAt(od.m_9236_(), c, SoundEvents.f_12090_, 2f, 1.2f);
			soundAt(od.m_9236_(), c, SoundEvents.f_11895_, 2f, 0.5f);
			magus.rest(EntityMagus.Pose.FLUNG).perform(EntityMagus.Pose.FLUNG);
			magus.hoverTo(magus.m_20182_().m_82549_(dir[0].m_82490_(1.6)), 0.2);
		});
		// The spear stays in him while he lives.
		t.span(20, 413, k -> {
			if (magus.m_213877_()) return;
			Vec3 c = magus.m_20182_().m_82520_(0, 1.3, 0).m_82549_(dir[0].m_82490_(1.2));
			odinFx(here, (byte) 84, c,
				dir[0].f_82479_ * 1.7, dir[0].f_82480_ * 1.7, dir[0].f_82481_ * 1.7, id, 0);
		});
		return t;
	}

	/** The spear flies back to his hand. */
	private Timeline spearHome(EntityOdin od, Vec3 from) {
		Timeline t = new Timeline();
		ResourceKey<Level> here = od.m_9236_().m_46472_();
		final int id = 90000;
		t.span(0, 8, k -> {
			Vec3 hand = od.m_20182_().m_82520_(0, 3.168249934315681, 0);
			Vec3 at = from.m_82549_(hand.m_82546_(from).m_82490_(k));
			Vec3 d = hand.m_82546_(from).m_82541_().m_82490_(2);
			odinFx(here, (byte) 84, at, d.f_82479_, d.f_82480_, d.f_82481_, id, 1);
		});
		t.at(9, () -> {
			od.spear(true);
			od.perform(EntityOdin.Pose.CATCH, 0);
			soundAt(od.m_9236_(), od.m_20182_(), SoundEvents.f_12057_, 1.2f, 1.4f);
		});
		return t;
	}

	/**
	 * Odin rides up the Bifrost and is gone; then the given action runs.
	 */
	private Timeline bifrostAway(EntityOdin od, @Nullable Runnable after) {
		Timeline t = new Timeline();
		ResourceKey<Level> here = od.m_9236_().m_46472_();
		Vec3[] from = new Vec3[1];
		t.at(0, () -> {
			from[0] = od.m_20182_();
			odinFx(here, (byte) 81, from[0], 3, -1, 0, -1, 64);
			odinFx(here, (byte) 92, from[0].m_82520_(0, 1.5, 0), 3, 0, 0, -1, 0);
			od.stand();
			od.guard(true);
			od.boss(false);
			od.rest(EntityOdin.Pose.STAND).perform(EntityOdin.Pose.REAR, 0);
			soundAt(od.m_9236_(), from[0], SoundEvents.f_11972_, 4f, 0.5f);
		});
		t.at(14, () -> {
			od.rest(EntityOdin.Pose.GALLOP).perform(EntityOdin.Pose.GALLOP);
			soundAt(od.m_9236_(), from[0], EternitySounds.COMET_FLYBY.get(), 5f, 0.6f);
		});
		t.span(14, 40, k -> {
			if (from[0] != null) od.place(from[0].m_82520_(0, 110 * k * k, 0), null);
		});
		t.at(41, () -> {
			od.m_146870_();
			if (odin == od) odin = null;
			if (after != null) after.run();
		});
		return t;
	}

	/** Fills every empty socket and claims every stone for Odin. */
	private static void claimForOdin(ItemStack gauntlet) {
		if (!gauntlet.m_41782_()) gauntlet.m_41751_(new CompoundTag());
		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			ItemStack stone = sockets.getStackInSlot(i);
			if (stone.m_41619_())
				stone = InfinityStones.stack(InventoryInfinityGauntlet.SLOTS[i].ordinal());
			Relics.Kind kind = stone.m_41619_() ? null : Relics.kind(stone);
			if (kind == null) continue;
			Relics.release(kind);
			Relics.claim(stone, ODIN_ID, "Odin");

			sockets.setInventorySlotContents(i, stone);
		}
		sockets.markDirty();
	}

	/** After the player's snap, Odin speaks and rides off. */
	private void odinWithdraws(ServerPlayer player, EntityOdin od) {
		od.stand();
		od.guard(true);
		od.boss(false);
		od.look(player.m_20299_(1.0F));
		ResourceKey<Level> here = od.m_9236_().m_46472_();
		Timeline t = new Timeline();
		t.at(100, () -> {
			od.watch(player);
			StoryDirector.shout(od, (byte) 19, od.m_19879_(),
				"So. You can close your hand.", 160);
		});
		t.at(210, () -> StoryDirector.shout(od, (byte) 19, od.m_19879_(),
			"Then I will wait. I have outwaited older things than you.", 160));
		t.at(340, () -> exits.add(bifrostAway(od, () -> odinDark(here, 0, 200, 0))));
		exits.add(t);
	}

	/** Odin crumbles when the Magus snaps. */
	private void odinCrumbles(ResourceKey<Level> here) {
		EntityOdin od = odin;
		if (od == null || od.m_213877_()) return;
		odinFx(here, (byte) 95, od.m_20182_(), 0, 0, 0, od.m_19879_(), 80);
		SnapPowers.crumble((ServerLevel) od.m_9236_(), od);
		od.m_146870_();
		odin = null;
		odinDark(here, 0, 90, 0);
	}

	/** A new Magus in front of the player, carrying the gauntlet if he has it. */
	private EntityMagus spawnNear(ServerPlayer player) {
		EntityMagus magus = new EntityMagus(player.m_9236_());
		Vec3 at = player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(8)).m_82520_(0, 1, 0);
		magus.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
		player.m_9236_().m_7967_(magus);
		magus.blink(at, player.m_20299_(1.0F), true);
		magus.crown(true);
		magus.boss(true);
		if (hisNow()) {
			magus.holdGauntlet(data().fightGauntlet, 1);
			act(Act.FLEE);
			landAt = null;
		} else act(Act.HUNT);
		return magus;
	}

	/** The horizontal direction of a vector, or +Z if it has none. */
	private static Vec3 flat(Vec3 v) {
		Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
		return f.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : f.m_82541_();
	}

	/**
	 * Plays nothing when no Magus is present, as after lost or dust; Odin's scenes use soundAt.
	 */
	private void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
		if (magus != null)
			magus.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound,
				SoundSource.HOSTILE, volume, pitch);
	}

	/**
	 * Like sound(), it depends on a Magus existing, to pick the dimension to send to.
	 */
	private void fx(byte kind, Vec3 at, Vec3 dir, int extra) {
		if (magus != null)
			EternityNetwork.sendToDimension(
				new MsgTribunalFx(kind, at.f_82479_, at.f_82480_, at.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_, -1, extra),
				magus.m_9236_().m_46472_());
	}

	/** Gives the player a gauntlet with their own stones, filling the missing ones other than Power and Mind. */
	private static void equip(ServerPlayer player) {
		ItemStack gauntlet = ModuleInfinity.INFINITY_GAUNTLET.stack();
		gauntlet.m_41751_(new CompoundTag());

		InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
		for (int i = 0; i < sockets.getSizeInventory(); i++) {
			EnumInfinityStone have = InventoryInfinityGauntlet.SLOTS[i];
			ItemStack it = InfinityStones.take(player, have);
			if (it.m_41619_() && have != EnumInfinityStone.POWER && have != EnumInfinityStone.MIND) {
				it = InfinityStones.stack(have.ordinal());
				Relics.Kind kind = Relics.kind(it);
				if (kind != null) {
					Relics.release(kind);
					Relics.claim(it, player);
				}
			}
			if (!it.m_41619_()) sockets.setInventorySlotContents(i, it);
		}
		sockets.markDirty();
		ItemHandlerHelper.giveItemToPlayer(player, gauntlet);
		player.f_36095_.m_38946_();
	}

	/** Test command. */
	@Nullable
	String command(ServerPlayer player, String[] args) {
		String what = args.length > 0 ? args[0] : "status";
		SovereignData d = data();
		switch (what) {
			// Ends any fight first, then forces NONE, gives a gauntlet if the player is not ready,
			// marks it and starts a fight with a Magus 8 blocks ahead and no warlock, so one
			// arrives after begin's 40 ticks.
			case "start" -> {
				if (on()) lost(player);
				d.fight = SovereignData.Fight.NONE;
				if (ready(player) == -1) equip(player);
				markOnly(player, ready(player));
				EntityMagus magus = new EntityMagus(player.m_9236_());
				Vec3 at = player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(8)).m_82520_(0, 1, 0);
				magus.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
				player.m_9236_().m_7967_(magus);
				magus.blink(at, player.m_20299_(1.0F), true);
				begin(player, magus, null, false);
				return "The Magus is here. Warlock is on his way.";
			}
			// nextAmbush 0 means the next 20-tick HUNTING check ambushes the first ready
			// candidate.
			case "ambush" -> {
				d.fight = SovereignData.Fight.HUNTING;
				d.fightPlayer = player.m_20148_();
				d.nextAmbush = 0;
				d.m_77762_();
				return "He will come for you as soon as you are ready.";
			}
			// A Magus spawns 6 blocks above and snatches the raised gauntlet; the warlock is then
			// due after 60 ticks.
			case "grab" -> {
				d.fight = SovereignData.Fight.NONE;
				if (!raised(player)) return "Hold the ready gauntlet in your hand.";
				EntityMagus m = new EntityMagus(player.m_9236_());
				m.m_6034_(player.m_20185_(), player.m_20186_() + 6, player.m_20189_());
				player.m_9236_().m_7967_(m);
				snatch(player, m, null);
				warlockDue = StoryDirector.now() + 60;
				return "He takes it.";
			}
			// Forces LAND toward a spot 4 blocks ahead at surface height, skipping the flight.
			case "land" -> {
				if (on() && magus != null && hisNow()) {
					landAt = magus.m_20182_().m_82549_(flat(magus.m_20154_()).m_82490_(4));
					landAt = new Vec3(landAt.f_82479_,
						Barrow.surface(magus.m_9236_(), Mth.m_14107_(landAt.f_82479_), Mth.m_14107_(landAt.f_82481_)).m_123342_(),
						landAt.f_82481_);
					from = magus.m_20182_();
					act(Act.LAND);
					return "He comes down.";
				}
				return "He hasn't got it.";
			}
			// Sets Power and Mind, puts the gauntlet on him and starts the 400-tick POWER phase.
			case "power" -> {
				if (on() && magus != null && hisNow()) {
					setInto(d.fightGauntlet, EnumInfinityStone.POWER.ordinal());
					setInto(d.fightGauntlet, EnumInfinityStone.MIND.ordinal());
					magus.holdGauntlet(d.fightGauntlet, 3);
					startPower(player, magus);
					return "It comes up through him.";
				}
				return "He hasn't got it.";
			}
			// The display Magus is kept in looked and removed by the next "look" call or by begin;
			// it takes no part in the fight.
			case "look" -> {
				// Stands a Magus in front of the player holding a full gauntlet in the given pose.
				String how = args.length > 1 ? args[1] : "worn";
				ItemStack gauntlet = ModuleInfinity.INFINITY_GAUNTLET.stack();
				gauntlet.m_41751_(new CompoundTag());
				InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
				for (int i = 0; i < sockets.getSizeInventory(); i++)
					sockets.setInventorySlotContents(i, InfinityStones.stack(InventoryInfinityGauntlet.SLOTS[i].ordinal()));
				sockets.markDirty();
				if (looked != null) looked.m_146870_();
				EntityMagus m = looked = new EntityMagus(player.m_9236_());
				Vec3 at = player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(3.5));
				m.m_6034_(at.f_82479_, player.m_20186_(), at.f_82481_);
				player.m_9236_().m_7967_(m);
				m.place(new Vec3(at.f_82479_, player.m_20186_(), at.f_82481_), player.m_20299_(1.0F));
				// An optional third argument picks the tick to resume the pose from.
				int from = args.length > 2 ? Integer.parseInt(args[2]) : 0;
				// An unknown pose name falls through to standing with the gauntlet worn.
				switch (how) {
					case "cradle" -> {
						m.holdGauntlet(gauntlet, 1);
						m.rest(EntityMagus.Pose.CRADLE).perform(EntityMagus.Pose.CRADLE);
					}
					case "slot" -> {
						m.holdGauntlet(gauntlet, 2);
						m.holdAs(2, EnumInfinityStone.MIND.ordinal());
						m.rest(EntityMagus.Pose.SLOT).resume(EntityMagus.Pose.SLOT, from);
					}
					case "power" -> {
						m.holdGauntlet(gauntlet, 3);
						m.rest(EntityMagus.Pose.POWER).resume(EntityMagus.Pose.POWER, from);
					}
					case "snap" -> {
						m.holdGauntlet(gauntlet, 3);
						m.rest(EntityMagus.Pose.SNAP).resume(EntityMagus.Pose.SNAP, from);
					}
					default -> {
						m.holdGauntlet(gauntlet, 3);
						m.rest(EntityMagus.Pose.STAND).perform(EntityMagus.Pose.STAND);
					}
				}
				return "He stands there with it (" + how + ").";
			}
			// Teleports the player 2.5 blocks from him on the player's side, at surface height.
			case "reach" -> {
				if (magus == null) return "He isn't here.";
				Vec3 by = magus.m_20182_().m_82549_(flat(player.m_20182_().m_82546_(magus.m_20182_())).m_82490_(2.5));
				player.m_6021_(by.f_82479_,
					Barrow.surface(player.m_9236_(), Mth.m_14107_(by.f_82479_), Mth.m_14107_(by.f_82481_)).m_123342_(), by.f_82481_);
				return "You are beside him.";
			}
			// Selects the marked slot and tells the client before the snap, because
			// SnapPowers.snap works from the item in hand.
			case "snap" -> {
				// Puts the marked gauntlet in hand first.
				int mine = marked(player);
				if (mine >= 0) {
					player.m_150109_().f_35977_ = mine;
					player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(mine));
				}
				return SnapPowers.snap(player) ? "Snapped." : "Nothing happened (all six, in your hand?).";
			}
			// A test gauntlet with the four stones other than Power and Mind, each claimed for the
			// player, which is the shape ready() accepts.
			case "give" -> {
				ItemStack gauntlet = ModuleInfinity.INFINITY_GAUNTLET.stack();
				gauntlet.m_41751_(new CompoundTag());
				InventoryInfinityGauntlet sockets = new InventoryInfinityGauntlet(gauntlet);
				for (int i = 0; i < sockets.getSizeInventory(); i++) {
					EnumInfinityStone have = InventoryInfinityGauntlet.SLOTS[i];
					if (have == EnumInfinityStone.POWER || have == EnumInfinityStone.MIND) continue;
					ItemStack stone = InfinityStones.stack(have.ordinal());
					Relics.Kind kind = Relics.kind(stone);
					if (kind != null) {
						Relics.release(kind);
						Relics.claim(stone, player);
					}
					sockets.setInventorySlotContents(i, stone);
				}
				sockets.markDirty();
				ItemHandlerHelper.giveItemToPlayer(player, gauntlet);
				return "A gauntlet with Space, Soul, Reality and Time in it.";
			}
			// Clears odinCame and any current Odin, then replays his arrival.
			case "odin" -> {
				if (on() && magus != null) {
					d.odinCame = false;
					if (odin != null) {
						odin.m_146870_();
						odin = null;
					}
					act(Act.HUNT);
					odinComes(player, magus);
					return "The Allfather comes.";
				}
				return "No fight on.";
			}
			// Runs spare on the caller as if Odin had stepped in.
			case "odinwin" -> {
				if (odin == null) return "Odin isn't here.";
				return spare(player) ? "He has it." : "Not now.";
			}
			// lost() queues the gauntlet as giveBack and returns it to a living player, then the
			// phase is reset to NONE so no ambush follows.
			case "stop" -> {
				// After a lost fight the stones other than Power and Mind go back to the player.
				if (d.fight == SovereignData.Fight.LOST && !d.fightGauntlet.m_41619_())
					claimTheirs(d.fightGauntlet, player);
				lost(player);
				d.fight = SovereignData.Fight.NONE;
				d.m_77762_();
				return "Stopped; your gauntlet is yours again.";
			}
			// One line with the phase, act, act tick, whether he has it, whether the caller is
			// ready and whether a warlock is present.
			default -> {
				return "fight " + d.fight + ", act " + act + " " + actTicks
					+ ", he has it: " + hisNow()
					+ ", you are ready: " + (ready(player) != -1)
					+ ", warlock " + (warlock != null) + ".";
			}
		}
	}
}
