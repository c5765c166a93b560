/*
 * Runs timed combat powers on the server: each public power method acts at once and queues later
 * steps with later(), which onServerTick counts down and runs at the end of each server tick.
 * Every queued step is tied to its caster, so a caster that is collected or removed cancels what
 * is left of its powers. Powers share the helpers victims, strike, hurt, ground and lookedAt, and
 * send visuals to clients through fx. Each power returns false only when it has nothing to act on,
 * as disarray and inversion can.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server-side powers whose effects unfold over several ticks. Delayed steps
 * are queued per caster and run from the server tick.
 */
public final class MastersPowers {

	/**
	 * Single shared instance; the constructor is private, so all powers share one queue and one
	 * Random.
	 */
	public static final MastersPowers INSTANCE = new MastersPowers();

	/**
	 * Used both as the tile width in blocks for tessellation and as the gap in ticks between
	 * decree bolts, so changing it changes both.
	 */
	private static final int TILE = 3;

	private final Random rand = new Random();
	/**
	 * Steps still waiting to run, in the order they were queued; only onServerTick removes from
	 * it, apart from reset.
	 */
	private final List<Pending> pending = new ArrayList<>();

	private static final class Pending {

		/**
		 * Weakly held, so a queued step alone does not keep its caster reachable.
		 */
		final WeakReference<LivingEntity> caster;
		final Runnable action;

		int delay;

		Pending(LivingEntity caster, int delay, Runnable action) {
			this.caster = new WeakReference<>(caster);
			this.delay = delay;
			this.action = action;
		}

	}

	private MastersPowers() {
	}

	/** Drops every queued action. */
	public void reset() {
		pending.clear();
	}

	/**
	 * Counts down the queued actions at the end of each server tick and runs
	 * those that are due; actions whose caster is gone or removed are dropped.
	 */
	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || pending.isEmpty())
			return;

		// Due actions are collected first and run after the loop, because an action may call
		// later() and adding to pending while the iterator is open would fail; steps queued this
		// way wait at least until the next tick.
		List<Runnable> due = new ArrayList<>();
		Iterator<Pending> it = pending.iterator();
		while (it.hasNext()) {
			Pending p = it.next();
			LivingEntity caster = p.caster.get();
			if (caster == null || caster.m_213877_()) {
				it.remove();
				continue;
			}
			// The counter is decremented before the test, so a delay of 0 or 1 both run on the
			// first tick after queuing, and a delay of 20 runs on the twentieth.
			if (--p.delay <= 0) {
				due.add(p.action);
				it.remove();
			}
		}
		// Actions run in queue order, so steps queued for the same tick keep the order they were
		// added in.
		for (Runnable action : due)
			action.run();
	}

	/**
	 * Delay is counted in server ticks from the next end-of-tick phase on.
	 */
	private void later(LivingEntity caster, int delay, Runnable action) {
		pending.add(new Pending(caster, delay, action));
	}

	/**
	 * I. DECREE. Fourteen bolts, three ticks apart, each fired along the
	 * caster's current aim and hurting whatever is close to where it lands.
	 */
	public boolean decree(LivingEntity caster) {
		sound(caster.m_9236_(), caster.m_20182_(), EternitySounds.COMET_BLAST.get(), 3.0F, 0.7F);

		// Bolts are queued at ticks 0, 3, 6 … 39, and each reads the aim when it fires, so the
		// volley follows the caster's turning.
		for (int k = 0; k < 14; k++)
			later(caster, k * TILE, () -> {
				Vec3 from = caster.m_20299_(1.0F);
				Vec3 to = CosmicPowers.aim(caster, 64.0);
				fx(caster.m_9236_(), MsgTribunalFx.GAZE, from, to.f_82479_, to.f_82480_, to.f_82481_, 0, 4);

				// The 2.5 box is trimmed to a 2.2 sphere by the distance test, so box corners are
				// not hit.
				for (LivingEntity victim : victims(caster, new AABB(to, to).m_82400_(2.5)))
					if (Math.sqrt(victim.m_20275_(to.f_82479_, to.f_82480_, to.f_82481_)) < 2.2)
						strike(caster, victim, "decree", 7.0F);
			});
		return true;
	}

	/**
	 * II. EDICT. Everything around the aimed point is slowed, weakened and
	 * fatigued; mobs lose their target and stop moving.
	 */
	public boolean edict(LivingEntity caster) {
		Vec3 at = CosmicPowers.aim(caster, 40.0);
		sound(caster.m_9236_(), at, EternitySounds.FINALE_DRUMS.get(), 3.0F, 0.6F);

		for (LivingEntity victim : victims(caster, new AABB(at, at).m_82400_(14.0))) {
			// Each effect lasts 120 ticks; the amplifiers 6, 4 and 3 are levels seven, five and
			// four.
			victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 6));
			victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 4));
			victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 120, 3));
			if (victim instanceof Mob) {
				((Mob) victim).m_6710_(null);
				((Mob) victim).m_21573_().m_26573_();
			}
			fx(caster.m_9236_(), MsgTribunalFx.ORDER_BOLT, victim.m_20182_(), 0.0, 0.0, 0.0, 0, 14);
		}

		// Only a player caster receives the message text.
		if (caster instanceof ServerPlayer) {
			MutableComponent law = Component.m_237113_("BE STILL.");
			law.m_6270_(law.m_7383_().m_131140_(ChatFormatting.GOLD).m_131136_(true));
			((ServerPlayer) caster).m_5661_(law, true);
		}
		return true;
	}

	/**
	 * III. TESSELLATION. A 5x5 grid of tiles around the aimed point: the lit
	 * pattern erupts first, then its complement.
	 */
	public boolean tessellation(LivingEntity caster) {
		Vec3 hit = ground(caster.m_9236_(), CosmicPowers.aim(caster, 48.0));
		// Snaps the hit to the middle of its TILE cell: x = 7.4 gives floor(2.47) = 2, so 6 + 1.5
		// = 7.5; x = -0.5 gives floor(-0.17) = -1, so -1.5.
		Vec3 centre = new Vec3(Math.floor(hit.f_82479_ / TILE) * TILE + TILE / 2.0, hit.f_82480_,
				Math.floor(hit.f_82481_ / TILE) * TILE + TILE / 2.0);

		// 25-bit masks, one bit per tile
		int lit = rand.nextBoolean() ? 0x15AAAD5 : 0xA5552A;
		// The second wave is the complement of the first within the 25 bits, so each tile erupts
		// exactly once.
		int other = ~lit & 0x1FFFFFF;
		fx(caster.m_9236_(), MsgTribunalFx.ORDER_TILES, centre, TILE, 0.0, 0.0, lit, 20);

		// Each telegraph lasts until its own eruption: the first pattern shows for 20 ticks, then
		// the complement shows for the 16 ticks before tick 36.
		later(caster, 20, () -> {
			erupt(caster, centre, lit);
			fx(caster.m_9236_(), MsgTribunalFx.ORDER_TILES, centre, TILE, 0.0, 0.0, other, 16);
		});
		later(caster, 36, () -> erupt(caster, centre, other));
		return true;
	}

	private void erupt(LivingEntity caster, Vec3 centre, int lit) {
		fx(caster.m_9236_(), MsgTribunalFx.ORDER_ERUPT, centre, TILE, 0.0, 0.0, lit, 16);
		sound(caster.m_9236_(), centre, EternitySounds.RIFT_IMPACT.get(), 3.0F, 1.1F);

		for (LivingEntity victim : victims(caster, new AABB(centre, centre).m_82377_(8.0, 4.0, 8.0))) {
			// Grid indices run 0 to 4 from the centre cell outwards; a victim at dx = +4, dz = -1
			// gets i = floor(1.33 + 2.5) = 3 and j = floor(-0.33 + 2.5) = 2, so bit 3 * 5 + 2 = 17
			// is tested.
			int i = Mth.m_14107_((victim.m_20185_() - centre.f_82479_) / TILE + 2.5);
			int j = Mth.m_14107_((victim.m_20189_() - centre.f_82481_) / TILE + 2.5);
			// The grid width is written as TILE + 2, which is 5 only while TILE is 3; anything
			// beyond ±7.5 blocks, still inside the 8-block box, falls outside 0 to 4 and is
			// skipped.
			if (i < 0 || i >= TILE + 2 || j < 0 || j >= TILE + 2 || (lit >> (i * (TILE + 2) + j) & 1) == 0)
				continue;

			strike(caster, victim, "tessellation", 22.0F);
			victim.m_20256_(victim.m_20184_().m_82520_(0.0, 0.6, 0.0));
			victim.f_19864_ = true;
		}
	}

	/**
	 * IV. ALIGNMENT. Bodies near a corridor ahead of the caster are pulled
	 * towards its centre line for a while, then a beam along the line hurts
	 * whatever stands on it.
	 */
	public boolean alignment(LivingEntity caster) {
		Vec3 look = caster.m_20252_(1.0F);
		Vec3 dir = new Vec3(look.f_82479_, 0.0, look.f_82481_);
		// Looking straight up or down leaves almost no horizontal part, so the line then runs
		// along +Z instead of normalising a near-zero vector.
		dir = dir.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : dir.m_82541_();

		// The corridor starts 2 blocks ahead of the caster's position and runs 34 blocks along the
		// flat direction.
		Vec3 from = new Vec3(caster.m_20185_(), caster.m_20186_(), caster.m_20189_()).m_82549_(dir.m_82490_(2.0));
		Vec3 to = from.m_82549_(dir.m_82490_(34.0));
		fx(caster.m_9236_(), MsgTribunalFx.ORDER_LINE, from, to.f_82479_, to.f_82480_, to.f_82481_, 0, 32);

		// Fourteen pulls at ticks 0, 2 … 26; from and to are fixed at cast time, so the line does
		// not follow the caster.
		for (int k = 0; k < 28; k += 2)
			later(caster, k, () -> {
				for (LivingEntity victim : victims(caster, new AABB(from, to).m_82377_(16.0, 4.0, 16.0))) {
					Vec3 on = nearestOnLine(victim.m_20182_(), from, to);
					Vec3 pull = new Vec3(on.f_82479_ - victim.m_20185_(), 0.0, on.f_82481_ - victim.m_20189_());
					// Only victims more than 0.2 blocks off the line (squared 0.04) are pulled,
					// which avoids normalising a tiny vector and jitter on the line; each pull
					// adds a fixed 0.18 sideways.
					if (pull.m_82556_() > 0.04) {
						pull = pull.m_82541_().m_82490_(0.18);
						victim.m_20256_(victim.m_20184_().m_82520_(pull.f_82479_, 0.0, pull.f_82481_));
						victim.f_19864_ = true;
					}
				}
			});

		later(caster, 30, () -> {
			fx(caster.m_9236_(), MsgTribunalFx.ORDER_BEAM, from.m_82520_(0.0, 0.5, 0.0), to.f_82479_, to.f_82480_ + 0.5, to.f_82481_, 0, 18);
			sound(caster.m_9236_(), from, EternitySounds.COMET_BLAST.get(), 4.0F, 0.8F);

			// The beam at tick 30 hits only bodies within 1.9 blocks of the segment; the 2 by 3 by
			// 2 box just limits the search.
			for (LivingEntity victim : victims(caster, new AABB(from, to).m_82377_(2.0, 3.0, 2.0)))
				if (nearestOnLine(victim.m_20182_(), from, to).m_82554_(victim.m_20182_()) < 1.9)
					strike(caster, victim, "alignment", 30.0F);
		});
		return true;
	}

	/**
	 * V. DICE. Two dice are thrown at the aimed point; their sum picks the
	 * outcome once they land.
	 */
	public boolean dice(LivingEntity caster) {
		Vec3 at = ground(caster.m_9236_(), CosmicPowers.aim(caster, 40.0));
		// Each die is 1 to 6, so sums run 2 to 12.
		int a = 1 + rand.nextInt(6), b = 1 + rand.nextInt(6);
		// Both faces travel in one int as tens and units: 3 and 5 are sent as 35.
		fx(caster.m_9236_(), MsgTribunalFx.CHAOS_DICE, at, 0.0, 0.0, 0.0, a * 10 + b, 24);
		sound(caster.m_9236_(), at, EternitySounds.ENTITY_GLITCH.get(), 2.0F, 1.4F);

		// The result is applied 26 ticks later with the throw position captured now.
		later(caster, 26, () -> roll(caster, at, a + b));
		return true;
	}

	private void roll(LivingEntity caster, Vec3 at, int sum) {
		String result;
		// Sums 10 and 11 reach the default branch; 12 shares the star branch with 3 and 4.
		switch (sum) {
		case 2:
			result = "Snake eyes.";
			fx(caster.m_9236_(), MsgTribunalFx.CHAOS_BURST, at, 6.0, 0.0, 0.0, 0, 12);
			// Snake eyes shows the burst now and hurts 12 ticks later, within 6 blocks, for 40
			// with a lift of 1.0.
			later(caster, 12, () -> hurt(caster, at, 6.0, "dice", 40.0F, 1.0));
			break;
		case 12:
		case 3:
		case 4:
			result = sum == 12 ? "Double sixes! Stars, and more stars." : "Stars.";
			// Twenty stars on double sixes, ten otherwise.
			for (int i = 0; i < (sum == 12 ? 20 : 10); i++) {
				// Landing points fall within ±7 blocks horizontally, raised 2 before ground()
				// searches down.
				Vec3 land = ground(caster.m_9236_(), at.m_82520_(rand.nextDouble() * 14.0 - 7.0, 2.0, rand.nextDouble() * 14.0 - 7.0));
				Vec3 from = land.m_82520_(rand.nextDouble() * 20.0 - 10.0, 40.0, rand.nextDouble() * 20.0 - 10.0);
				// Each star appears at a random tick under 30 and lands 12 ticks later, matching
				// the 12-tick fall shown by its fx.
				int delay = rand.nextInt(30);
				later(caster, delay, () -> fx(caster.m_9236_(), MsgTribunalFx.CHAOS_STAR, from, land.f_82479_, land.f_82480_, land.f_82481_, 0, 12));
				later(caster, delay + 12, () -> {
					fx(caster.m_9236_(), MsgTribunalFx.CHAOS_BURST, land, 2.5, 0.0, 0.0, 0, 1);
					hurt(caster, land, 2.6, "dice", 12.0F, 0.4);
				});
			}
			break;
		case 5:
		case 6:
			result = "Shuffle.";
			for (LivingEntity victim : victims(caster, new AABB(at, at).m_82400_(16.0))) {
				Vec3 to = ground(caster.m_9236_(), victim.m_20182_().m_82520_(rand.nextDouble() * 20.0 - 10.0, 4.0,
						rand.nextDouble() * 20.0 - 10.0));
				fx(caster.m_9236_(), MsgTribunalFx.CHAOS_SCATTER, victim.m_20182_(), to.f_82479_, to.f_82480_, to.f_82481_, 0, 20);
				victim.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
				strike(caster, victim, "dice", 6.0F);
			}
			break;
		case 7:
			result = "Oops. A heal.";
			// Heals a quarter of max health, capped at max: max 20 and health 18 gives min(20, 23)
			// = 20.
			caster.m_21153_(Math.min(caster.m_21233_(), caster.m_21223_() + caster.m_21233_() * 0.25F));
			break;
		case 8:
		case 9:
			result = "Up they go.";
			for (LivingEntity victim : victims(caster, new AABB(at, at).m_82400_(12.0))) {
				strike(caster, victim, "dice", 10.0F);
				victim.m_20256_(victim.m_20184_().m_193103_(Direction.Axis.Y, 1.5));
				victim.f_19864_ = true;
			}
			break;
		default:
			result = "Ow. You hurt yourself laughing.";
			caster.m_6469_(EternityDamage.wielded("dice", caster), 4.0F);
			break;
		}

		if (caster instanceof ServerPlayer) {
			MutableComponent text = Component.m_237113_(sum + ": " + result);
			text.m_6270_(text.m_7383_().m_131140_(ChatFormatting.AQUA));
			((ServerPlayer) caster).m_5661_(text, true);
		}
	}

	/**
	 * VI. MAW. For three seconds everything nearby is pulled towards the
	 * caster's eyes; each victim that gets close is bitten once.
	 */
	public boolean maw(LivingEntity caster) {
		sound(caster.m_9236_(), caster.m_20182_(), EternitySounds.AMBIENT_RUMBLE.get(), 3.0F, 0.6F);

		// Shared by all pulses of one cast, so each victim is bitten at most once per cast.
		List<Entity> bitten = new ArrayList<>();
		for (int k = 0; k < 60; k += 2)
			later(caster, k, () -> {
				Vec3 mouth = caster.m_20299_(1.0F);
				for (LivingEntity victim : victims(caster, caster.m_20191_().m_82400_(18.0))) {
					Vec3 to = mouth.m_82546_(victim.m_20182_().m_82520_(0.0, victim.m_20206_() / 2.0, 0.0));
					double d = to.m_82553_();
					// Pull weakens with distance: at d = 4 it is 0.16 × (1 − 4/22) ≈ 0.13; the
					// vertical part is halved in the shove below.
					Vec3 pull = to.m_82541_().m_82490_(0.16 * (1.0 - d / 22.0));
					EntityDestroyerArmor.shove(victim, pull.f_82479_, pull.f_82480_ * 0.5, pull.f_82481_);

					// Visuals are throttled to times when the caster's f_19797_ is a multiple of
					// 6.
					if (caster.f_19797_ % 6 == 0)
						fx(caster.m_9236_(), MsgTribunalFx.CHAOS_MAW, victim.m_20182_().m_82520_(0.0, 1.0, 0.0), mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, 8);

					// A victim is bitten on the first pulse that finds it closer than 3 blocks.
					if (d < 3.0 && !bitten.contains(victim)) {
						bitten.add(victim);
						strike(caster, victim, "maw", 16.0F);
						sound(caster.m_9236_(), mouth, EternitySounds.COMET_IMPACT.get(), 2.0F, 1.3F);
					}
				}
			});
		return true;
	}

	/**
	 * VII. WANDERERS. Five rifts drift randomly around the aimed point for
	 * seven seconds, striking whatever they touch at most once every ten ticks.
	 */
	public boolean wanderers(LivingEntity caster) {
		Vec3 at = ground(caster.m_9236_(), CosmicPowers.aim(caster, 32.0)).m_82520_(0.0, 0.8, 0.0);
		sound(caster.m_9236_(), at, EternitySounds.ENTITY_GLITCH.get(), 2.0F, 0.8F);

		final int GATES = 5;
		// Each rift keeps its height; only x and z move.
		List<double[]> rifts = new ArrayList<>(); // x, y, z, vx, vz
		for (int i = 0; i < GATES; i++)
			rifts.add(new double[] { at.f_82479_ + rand.nextDouble() * 4.0 - 2.0, at.f_82480_, at.f_82481_ + rand.nextDouble() * 4.0 - 2.0, 0.0, 0.0 });

		// Shared by all five rifts, so the ten-tick gap applies per victim whichever rift touches
		// it.
		final Map<Entity, Integer> touched = new HashMap<>();

		for (int k = 0; k < 140; k += 2) {
			final int tick = k;
			later(caster, k, () -> {
				for (double[] w : rifts) {
					// Velocities random-walk by up to ±0.125 per step and are clamped to ±0.6 per
					// axis.
					w[3] = Mth.m_14008_(w[3] + (rand.nextDouble() - 0.5) * 0.25, -0.6, 0.6);
					w[4] = Mth.m_14008_(w[4] + (rand.nextDouble() - 0.5) * 0.25, -0.6, 0.6);
					// With a 1 in 18 chance per step a rift also jumps up to 4 blocks on each
					// axis.
					if (rand.nextInt(18) == 0) {
						w[0] += rand.nextDouble() * 8.0 - 4.0;
						w[2] += rand.nextDouble() * 8.0 - 4.0;
					}
					w[0] += w[3];
					w[2] += w[4];
					Vec3 p = new Vec3(w[0], w[1], w[2]);
					fx(caster.m_9236_(), MsgTribunalFx.CHAOS_WANDER, p, 1.1, 0.0, 0.0, 0, 3);

					for (LivingEntity victim : victims(caster, new AABB(p, p).m_82400_(1.8))) {
						Integer last = touched.get(victim);
						// Uses the scheduled tick k, not server time: a victim hit at tick 20 is
						// skipped at 22 to 28 and can be hit again at 30.
						if (last != null && tick - last < 10)
							continue;
						touched.put(victim, tick);
						strike(caster, victim, "wanderers", 8.0F);
					}
				}
			});
		}
		return true;
	}

	/**
	 * VIII. DISARRAY. Mobs around the aimed point are set on a random other
	 * victim. Needs at least two victims.
	 */
	public boolean disarray(LivingEntity caster) {
		Vec3 at = CosmicPowers.aim(caster, 40.0);
		List<LivingEntity> victims = victims(caster, new AABB(at, at).m_82400_(16.0));
		// With at least two victims the retry loop below always has another entry to land on, so
		// it ends.
		if (victims.size() < 2)
			return false;

		sound(caster.m_9236_(), at, EternitySounds.ENTITY_GLITCH.get(), 3.0F, 1.5F);
		for (LivingEntity victim : victims)
			if (victim instanceof Mob && !(victim instanceof Player)) {
				LivingEntity other;
				// Picks uniformly from all victims, players included, redrawing until it differs
				// from the mob being set.
				do {
					other = victims.get(rand.nextInt(victims.size()));
				} while (other == victim);
				((Mob) victim).m_6710_(other);
				victim.m_6703_(other);
				fx(caster.m_9236_(), MsgTribunalFx.CHAOS_SCATTER, victim.m_20182_(), victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), 0, 20);
			}
		return true;
	}

	/**
	 * IX. INVERSION. Caster and the looked-at target swap places; a player
	 * caster is turned around by 180 degrees.
	 */
	public boolean inversion(LivingEntity caster) {
		LivingEntity target = lookedAt(caster, 40.0);
		if (target == null)
			return false;

		// Both positions are read before either entity moves, so the swap uses the original spots.
		Vec3 mine = caster.m_20182_();
		Vec3 theirs = target.m_20182_();
		float yaw = caster.m_146908_();
		fx(caster.m_9236_(), MsgTribunalFx.PARADOX, mine, 1.5, 0.0, 0.0, 0, 20);
		fx(caster.m_9236_(), MsgTribunalFx.PARADOX, theirs, 1.5, 0.0, 0.0, 0, 20);
		target.m_6021_(mine.f_82479_, mine.f_82480_, mine.f_82481_);
		// A player caster is moved through its connection with yaw turned by 180 and pitch kept;
		// other casters keep their facing.
		if (caster instanceof ServerPlayer)
			((ServerPlayer) caster).f_8906_.m_9774_(theirs.f_82479_, theirs.f_82480_, theirs.f_82481_, yaw + 180.0F, caster.m_146909_());
		else
			caster.m_6021_(theirs.f_82479_, theirs.f_82480_, theirs.f_82481_);
		// f_19789_ is zeroed on the caster after the move.
		caster.f_19789_ = 0.0F;
		sound(caster.m_9236_(), mine, SoundEvents.f_11852_, 2.0F, 0.5F);
		sound(caster.m_9236_(), theirs, SoundEvents.f_11852_, 2.0F, 1.5F);
		return true;
	}

	/**
	 * X. EQUILIBRIUM. The looked-at target's health becomes its missing
	 * health (at least one point).
	 */
	public boolean equilibrium(LivingEntity caster) {
		LivingEntity target = lookedAt(caster, 32.0);
		if (target == null || !target.m_6072_())
			return false;

		float max = target.m_21233_();
		// Max 20 and health 15 gives 5; health 4 gives 16; full health gives max(1, 0) = 1.
		float inverted = Math.max(1.0F, max - target.m_21223_());
		fx(caster.m_9236_(), MsgTribunalFx.PARADOX, target.m_20182_(), 2.5, 0.0, 0.0, 0, 30);
		sound(caster.m_9236_(), target.m_20182_(), EternitySounds.ENTITY_VOICE.get(), 2.0F, 1.6F);
		// A 0.01 hit, attributed to the caster, is dealt only when the new health is lower than
		// the current one, before health is set.
		if (inverted < target.m_21223_())
			target.m_6469_(EternityDamage.wielded("equilibrium", caster), 0.01F);
		target.m_21153_(inverted);
		return true;
	}

	/**
	 * XI. PARADOX. Everything nearby is thrown upwards, slammed back down,
	 * then struck.
	 */
	public boolean paradox(LivingEntity caster) {
		// Victims are fixed at cast time; later steps act on these same entities even if they
		// leave the area.
		List<LivingEntity> victims = victims(caster, caster.m_20191_().m_82400_(10.0));
		fx(caster.m_9236_(), MsgTribunalFx.PARADOX, caster.m_20182_(), 10.0, 0.0, 0.0, 0, 40);
		sound(caster.m_9236_(), caster.m_20182_(), EternitySounds.RIFT_OPEN.get(), 3.0F, 0.6F);

		for (LivingEntity victim : victims) {
			victim.m_20256_(victim.m_20184_().m_193103_(Direction.Axis.Y, 1.6));
			victim.f_19864_ = true;
			// The slam at tick 22 and the strike at tick 30 are queued per victim under the
			// caster, so removing the caster cancels both.
			later(caster, 22, () -> {
				victim.m_20256_(victim.m_20184_().m_193103_(Direction.Axis.Y, -3.0));
				victim.f_19864_ = true;
			});
			later(caster, 30, () -> {
				fx(caster.m_9236_(), MsgTribunalFx.PARADOX, victim.m_20182_(), 1.5, 0.0, 0.0, 0, 16);
				strike(caster, victim, "paradox", 20.0F);
			});
		}
		return true;
	}

	/** Clears the victim's hurt cooldown, then deals wielded damage attributed to the caster. */
	private static void strike(LivingEntity caster, LivingEntity victim, String type, float damage) {
		// Without the reset, rapid repeated hits such as decree bolts 3 ticks apart or wanderer
		// touches could be ignored by the victim's cooldown.
		victim.f_19802_ = 0;
		victim.m_6469_(EternityDamage.wielded(type, caster), damage);
	}

	private void hurt(LivingEntity caster, Vec3 at, double radius, String type, float damage, double lift) {
		for (LivingEntity victim : victims(caster, new AABB(at, at).m_82400_(radius))) {
			// Trims the box to a sphere of the given radius; lift is added to existing velocity
			// only when positive.
			if (Math.sqrt(victim.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_)) > radius)
				continue;
			strike(caster, victim, type, damage);
			if (lift > 0.0) {
				victim.m_20256_(victim.m_20184_().m_82520_(0.0, lift, 0.0));
				victim.f_19864_ = true;
			}
		}
	}

	private static List<LivingEntity> victims(LivingEntity caster, AABB box) {
		// Excludes the caster, entities failing m_6084_, players for which m_5833_ holds, anything
		// EntityDestroyerArmor.sheltered accepts, and whatever the caster's m_20202_ returns.
		return caster.m_9236_().m_6443_(LivingEntity.class, box,
				e -> e != null && e != caster && e.m_6084_()
						&& (!(e instanceof Player) || !((Player) e).m_5833_())
						&& !EntityDestroyerArmor.sheltered(e)
						&& e != caster.m_20202_());
	}

	@Nullable
	private static LivingEntity lookedAt(LivingEntity caster, double range) {
		LivingEntity sighted = CosmicPowers.sighted(caster, range);
		if (sighted != null)
			return sighted;

		Vec3 eyes = caster.m_20299_(1.0F);
		Vec3 look = caster.m_20252_(1.0F);
		LivingEntity best = null;
		// A dot product above 0.97 with the unit direction means within about 14 degrees of the
		// look vector; the most central entity wins, not the nearest.
		double bestScore = 0.97;
		for (LivingEntity e : victims(caster, caster.m_20191_().m_82400_(range))) {
			Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() / 2.0, 0.0).m_82546_(eyes);
			double d = to.m_82553_();
			// Skips entities beyond range and those whose mid-height sits at the eyes, where
			// dividing by d would blow up.
			if (d > range || d < 0.001)
				continue;
			// Divides by d to get a unit vector, so the score is the cosine of the angle off the
			// look direction.
			double score = look.m_82526_(to.m_82490_(1.0 / d));
			if (score > bestScore) {
				bestScore = score;
				best = e;
			}
		}
		return best;
	}

	private static Vec3 ground(Level world, Vec3 at) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// Scans down from two blocks above the point for up to 24 blocks, stopping above y 0: y =
		// 64.3 checks 66 down to 43 and returns the top of the first block passing both tests.
		int start = Mth.m_14107_(at.f_82480_ + 2.0);
		for (int y = start; y > start - 24 && y > 0; y--) {
			pos.m_122169_(at.f_82479_, y, at.f_82481_);
			if (world.m_46749_(pos) && world.m_8055_(pos).m_280555_())
				return new Vec3(at.f_82479_, y + 1.0, at.f_82481_);
		}
		return at;
	}

	private static Vec3 nearestOnLine(Vec3 p, Vec3 a, Vec3 b) {
		Vec3 ab = b.m_82546_(a);
		double len = ab.m_82556_();
		// Projects p onto the segment and clamps t to 0..1: a = (0,0,0), b = (10,0,0), p = (4,3,0)
		// gives t = 0.4 and (4,0,0); a zero-length segment returns a.
		double t = len < 1.0e-6 ? 0.0 : Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len, 0.0, 1.0);
		return a.m_82549_(ab.m_82490_(t));
	}

	private static void fx(Level world, byte type, Vec3 at, double a, double b, double c, int id, int time) {
		// Sent to the caster's whole dimension; a, b, c and id mean different things per fx type,
		// such as an end point, a radius, a tile mask or dice faces.
		EternityNetwork.sendToDimension(new MsgTribunalFx(type, at.f_82479_, at.f_82480_, at.f_82481_, a, b, c, id, time), world.m_46472_());
	}

	private static void sound(Level world, Vec3 at, SoundEvent sound, float volume, float pitch) {
		world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
	}

}
