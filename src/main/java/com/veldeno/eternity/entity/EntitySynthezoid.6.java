package com.veldeno.eternity.entity;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class EntitySynthezoid extends PathfinderMob {

	private static final EntityDataAccessor<Boolean> DENSE = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135035_);
	private static final EntityDataAccessor<Optional<UUID>> MIND = SynchedEntityData.m_135353_(EntitySynthezoid.class, EntityDataSerializers.f_135041_);

	private static final byte SPELL_FIELD = 96;
	private static final byte SPELL_MARK = 104;
	private static final byte SPELL_BOLT = 103;
	private static final byte SPELL_WARP = 105;
	private static final byte SPELL_RING = 110;
	private static final byte SPELL_MEND = 98;
	private static final byte SPELL_REWIND = 99;
	private static final byte SPELL_HEX = 100;

	private int stateTicks;
	private boolean fighting;

	private float poise;
	@Nullable private Vec3 mark;
	private int wardCooldown;
	private int rewindCooldown;

	private boolean mirage;
	private boolean holding;

	private final List<Projectile> returning = new ArrayList<>();

	/**
	 * 100 ticks, five seconds, of history used by rewind.
	 */
	private final float[] pastHealth = new float[100];
	private final Vec3[] pastPos = new Vec3[100];

	private int nextBolt;
	private final List<Bolt> bolts = new ArrayList<>();

	private static final String[][] LANDED = {
		{"I'm sorry.", "Stay down. Please.", "That was avoidable."},
		{"Inefficient.", "Predicted.", "Remain down."},
		{"Ha!", "Stay down, little thing.", "Strings. Cut."},
	};

	private static final class Bolt {
		final int id;
		Vec3 pos;
		final Vec3 vel;
		int age;
		boolean soul;

		Bolt(int id, Vec3 pos, Vec3 vel) {
			this.id = id;
			this.pos = pos;
			this.vel = vel;
		}
	}

	// Six jabs through portals from alternating hands, each arriving at the target from a random side.
	private void portals(LivingEntity target) {
		int t = stateTicks;

		standOff(target, 6, 1);

		int shot = t - 8;
		// Jabs land at t = 8, 13, 18, 23, 28, 33 (k = 0..5); even k uses the right hand, and k = 5
		// is the heavier final jab.
		if (shot >= 0 && shot % 5 == 0 && shot / 5 < 6) {
			int k = shot / 5;
			boolean last = k == 5;
			boolean right = (k % 2) == 0;

			Vec3 f = facing();
			Vec3 h = hand(right).m_82549_(f.m_82490_(0.4));
			fx(SPELL_RING, h.f_82479_, h.f_82480_, h.f_82481_, f.f_82479_, f.f_82480_, f.f_82481_, m_19879_(), 8);

			double a = f_19796_.m_188500_() * Math.PI * 2;
			Vec3 n = new Vec3(Math.cos(a), (f_19796_.m_188500_() - 0.3) * 1.2, Math.sin(a)).m_82541_();
			Vec3 body = chest(target);
			Vec3 exit = body.m_82549_(n.m_82490_(1.5));
			fx(SPELL_RING, exit.f_82479_, exit.f_82480_, exit.f_82481_, -n.f_82479_, -n.f_82480_, -n.f_82481_, m_19879_(), 8);

			Vec3 hit = body.m_82549_(n.m_82490_(0.4));
			// The low bit marks the final jab and the palette sits above it in steps of 16, so
			// both decode only while palette() stays below 16.
			fx(SPELL_MEND, hit.f_82479_, hit.f_82480_, hit.f_82481_, -n.f_82479_, -n.f_82480_, -n.f_82481_, target.m_19879_(), (last ? 1 : 0) + palette() * 16);

			m_6674_(right ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
			harm(target, last ? 0.10F : 0.045F);
			push(target, n.m_82490_(-1), last ? 1.4 : 0.25, 0.1);
			sound(SoundEvents.f_11852_, 1, 1.5F + f_19796_.m_188501_() * 0.3F);
			sound(SoundEvents.f_12316_, 1.5F, last ? 0.6F : 0.9F);
		}

		// Thirteen ticks after the last jab.
		if (t >= 46) hover(26);
	}

	// Close in, grip the target, afflict it and wear down its armour.
	private void decay(LivingEntity target) {
		int t = stateTicks;

		if (t < 14) {
			Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
			// Stops 1.6 blocks short on the flat, raised for targets taller than 1.6.
			Vec3 to = target.m_20182_().m_82549_(from.m_82490_(1.6)).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0);
			glide(to, 0.3, 1.4);
			face(target, 0.6F);
		}

		if (t == 1) {
			Vec3 h = hand(true);
			fx(SPELL_FIELD, h.f_82479_, h.f_82480_, h.f_82481_, 1.2, 1, 0, m_19879_(), 14);
			sound(SoundEvents.f_11700_, 1.2F, 1.8F);
		}

		if (t == 14) {
			Vec3 c = chest(target);
			// If the chests are more than 3.6 apart when the grip should land, the attack ends
			// here and the later steps of this tick are skipped.
			if (c.m_82554_(chest()) > 3.6) {
				sound(SoundEvents.f_12317_, 1.5F, 0.8F);
				hover(16);
				return;
			}

			m_6674_(InteractionHand.MAIN_HAND);
			grip(target, 24);
			fx(SPELL_MEND, c.f_82479_, c.f_82480_, c.f_82481_, facing().f_82479_, 0, facing().f_82481_, target.m_19879_(), palette() * 16);
			harm(target, 0.06F);

			target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 20 * 5, 1), this);
			target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 20 * 7, 1), this);
			target.m_147207_(new MobEffectInstance(MobEffects.f_19612_, 20 * 7, 2), this);
			target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20 * 5, 1), this);

			// Every damageable armour piece loses 15% of its durability, at least one point.
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				ItemStack worn = target.m_6844_(slot);
				if (slot.m_20743_() == EquipmentSlot.Type.ARMOR && worn.m_41763_()) {
					worn.m_41622_(Math.max(1, worn.m_41776_() * 15 / 100), target, e -> e.m_21166_(slot));
				}
			}

			sound(SoundEvents.f_11738_, 1.5F, 1.4F);
			sound(SoundEvents.f_12018_, 1, 0.6F);
		}

		if (t > 14) standOff(target, 4, 1);

		if (t >= 32) hover(24);
	}

	// Vanish, leaving a marker where it stood, and strike the target from behind.
	private void mirage(LivingEntity target) {
		int t = stateTicks;

		if (t == 1) {
			mark = chest();
			mirage = true;
			m_6842_(true);

			fx(SPELL_HEX, mark.f_82479_, mark.f_82480_, mark.f_82481_, 0, 0, 0, m_19879_(), 10);
			sound(SoundEvents.f_12052_, 2, 0.8F);
			sound(SoundEvents.f_12049_, 1.2F, 1.3F);
		}

		if (t < 24) {
			// The marker is refreshed every fourth tick while hidden.
			if (mark != null && t % 4 == 0) {
				fx(SPELL_HEX, mark.f_82479_, mark.f_82480_, mark.f_82481_, 0, 0, 0, m_19879_(), 6);
			}
			// Two blocks behind the way the target faces, raised the same way for tall targets.
			Vec3 back = flat(target.m_20154_()).m_82490_(-2.0);
			Vec3 at = target.m_20182_().m_82549_(back).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0);
			glide(at, 0.2, 1);
			face(target, 0.4F);
		}

		// Reappears and strikes; the effects apply only if the strike reports a hit.
		if (t == 24) {
			mirage = false;
			m_6842_(false);
			Vec3 c = chest();
			fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 12);
			face(target, 1);
			if (strike(target, 0.16F, 1.5, 0.5, true)) {
				target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), this);
				target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 20 * 7, 0), this);
			}
		}

		if (t >= 38) hover(24);
	}

	// Fire five soul bolts from its brow, leading the target and up to two foes near it in turn.
	private void lash(LivingEntity target) {
		int t = stateTicks;
		standOff(target, 7, 2);

		if (t == 1) {
			Vec3 b = brow();
			fx(SPELL_FIELD, b.f_82479_, b.f_82480_, b.f_82481_, 1.8, 0, 0, m_19879_(), 10);
			sound(SoundEvents.f_12404_, 2, 0.7F);
		}

		int shot = t - 10;
		// Bolts fire at t = 10, 15, 20, 25, 30 (k = 0..4).
		if (shot >= 0 && shot % 5 == 0 && shot / 5 < 5) {
			int k = shot / 5;
			List<LivingEntity> foes = new ArrayList<>();
			foes.add(target);
			for (LivingEntity near : victims(chest(target), 10)) {
				if (near != target) foes.add(near);
			}
			// Cycles over the target and at most two others. With three or more foes the order is
			// 0, 1, 2, 0, 1; with only the target every bolt goes to it.
			LivingEntity prey = foes.get(k % Math.min(3, foes.size()));

			Vec3 from = brow();
			double pace = 1.1;
			Vec3 at = chest(prey);
			// The aim is pushed along the prey's horizontal movement for 80% of the bolt's flight
			// time; at 11 blocks and pace 1.1 that is 10 ticks, so 8 times the movement.
			at = at.m_82549_(new Vec3(prey.m_20185_() - prey.f_19854_, 0, prey.m_20189_() - prey.f_19856_).m_82490_(at.m_82554_(from) / pace * 0.8));
			Vec3 vel = at.m_82546_(from).m_82541_().m_82490_(pace);

			Bolt bolt = new Bolt(nextBolt++, from, vel);
			bolt.soul = true;
			bolts.add(bolt);
			// Same packing as the jabs: bolt id times 16 plus a palette that must stay below 16.
			fx(SPELL_BOLT, from.f_82479_, from.f_82480_, from.f_82481_, vel.f_82479_, vel.f_82480_, vel.f_82481_, bolt.id * 16 + palette(), 40);
			sound(SoundEvents.f_12404_, 1.5F, 1 + f_19796_.m_188501_() * 0.3F);
			sound(SoundEvents.f_11705_, 1, 0.6F);
		}

		if (t >= 45) hover(26);
	}

	// A psionic cone from its brow that hurts, pushes, afflicts and disarms everything inside it.
	private void psionic(LivingEntity target) {
		int t = stateTicks;
		standOff(target, 5, 1.5);

		if (t == 1) {
			Vec3 b = brow();
			fx(SPELL_FIELD, b.f_82479_, b.f_82480_, b.f_82481_, 2.2, 0, 0, m_19879_(), 16);
			sound(SoundEvents.f_11737_, 2, 2);
			sound(SoundEvents.f_12053_, 1.5F, 1.4F);
		}

		if (t == 16) {
			Vec3 from = brow();
			Vec3 look = chest(target).m_82546_(from).m_82541_();
			fx(SPELL_WARP, from.f_82479_, from.f_82480_, from.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, m_19879_(), 18);
			Vec3 on = from.m_82549_(look.m_82490_(3.5));
			fx(SPELL_WARP, on.f_82479_, on.f_82480_, on.f_82481_, look.f_82479_, look.f_82480_, look.f_82481_, m_19879_(), 18);
			sound(SoundEvents.f_215771_, 1.5F, 1.8F);
			sound(SoundEvents.f_11738_, 1.5F, 1.6F);

			for (LivingEntity victim : victims(from, 10)) {
				Vec3 to = chest(victim).m_82546_(from);
				double dist = to.m_82553_();
				// Anything within half a block counts as hit; the short-circuit also keeps it from
				// dividing by a near-zero distance. Otherwise the direction must lie within about
				// 53 degrees of the aim (cosine 0.60).
				if (dist < 0.5 || to.m_82490_(1 / dist).m_82526_(look) > 0.60) {
					// 1 at the brow, 0 at 10 blocks: damage fraction 0.14 down to 0.06, push 1.8
					// down to 1.
					float near = (float) (1 - dist / 10);
					harm(victim, 0.06F + 0.08F * near);
					push(victim, look, 1 + 0.8 * near, 0.3);
					victim.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 20 * 8, 0), this);
					victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20 * 3, 1), this);
					victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 20 * 5, 1), this);

					disarm(victim);
				}
			}
		}

		if (t >= 32) hover(26);
	}

	// Players get their held items put on cooldown; mobs drop their main-hand item.
	private void disarm(LivingEntity victim) {
		if (victim instanceof Player player) {
			boolean any = false;
			for (InteractionHand hand : InteractionHand.values()) {
				ItemStack held = player.m_21120_(hand);
				if (!held.m_41619_()) {
					// Every non-empty hand item goes on cooldown for 100 ticks; the message is
					// sent only if something was held.
					player.m_36335_().m_41524_(held.m_41720_(), 20 * 5);
					any = true;
				}
			}
			if (any) {
				player.m_5661_(Component.m_237113_("Your mind won't let you use what you're holding.").m_130940_(ChatFormatting.YELLOW), true);
			}
		} else if (victim instanceof Mob mob && !mob.m_21205_().m_41619_()) {
			// A copy is dropped before the slot is emptied.
			mob.m_19983_(mob.m_21205_().m_41777_());
			mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
		}
	}

	// ====================================================== guarding the stones

	// Per-stone reaction to incoming damage; returns the amount that gets through.
	private float ward(DamageSource source, @Nullable Entity by, float amount, EnumInfinityStone stone) {
		Entity direct = source.m_7640_();
		switch (stone) {
			case SPACE:
				// A caught projectile is listed once, even if it reports damage twice before
				// sendBack runs.
				if (direct instanceof Projectile projectile && f_19796_.m_188501_() < 0.75F) {
					if (!returning.contains(projectile)) returning.add(projectile);
					return 0;
				}
				break;

			case SOUL:
				if (by instanceof LivingEntity living && direct == by
						&& living.m_6084_() && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_))) {
					// The attacker takes 30% back and the same amount is healed, but the full
					// amount still passes through.
					living.m_6469_(m_269291_().m_269104_(this, this), amount * 0.3F);
					m_5634_(amount * 0.3F);
					Vec3 c = chest(living);
					fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 8);
					sound(SoundEvents.f_12404_, 1, 1.2F);
				}
				break;

			case REALITY:
				// Sidestep the blow if there is room and disorient the attacker.
				if (by instanceof LivingEntity living && direct == by && wardCooldown == 0 && f_19796_.m_188501_() < 0.30F) {
					wardCooldown = 50;
					Vec3 was = chest();
					fx(SPELL_HEX, was.f_82479_, was.f_82480_, was.f_82481_, 0, 0, 0, m_19879_(), 12);

					Vec3 side = new Vec3(-facing().f_82481_, 0, facing().f_82479_).m_82490_(f_19796_.m_188499_() ? 2.2 : -2.2);
					// The blow is cancelled even when the sidestep is blocked and it stays in
					// place.
					if (m_9236_().m_45756_(this, m_20191_().m_82383_(side))) {
						m_6034_(m_20185_() + side.f_82479_, m_20186_(), m_20189_() + side.f_82481_);
					}
					living.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 100, 0), this);
					living.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 25, 0), this);
					sound(SoundEvents.f_12052_, 1.5F, 0.7F);
					return 0;
				}
				break;

			case POWER:
				// 35% of the time and under the shared cooldown; only 40% of the damage passes
				// through.
				if (by instanceof LivingEntity living && wardCooldown == 0 && f_19796_.m_188501_() < 0.35F && living.m_20280_(this) < 36) {
					wardCooldown = 60;
					Vec3 c = chest();
					fx(SPELL_MARK, c.f_82479_, c.f_82480_, c.f_82481_, 2.8, 0, 0, palette(), 12);
					sound(SoundEvents.f_12089_, 1.2F, 1.6F);
					sound(SoundEvents.f_11913_, 1, 1.6F);
					harm(living, 0.05F);
					push(living, flat(living.m_20182_().m_82546_(m_20182_())), 1.8, 0.5);
					living.m_20254_(3);
					return amount * 0.4F;
				}
				break;

			case MIND:
				// Every projectile is stopped, with no chance roll.
				if (direct instanceof Projectile) {
					Vec3 c = chest();
					fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 6);
					sound(SoundEvents.f_144245_, 1.2F, 1.8F);
					return 0;
				}
				break;

			default:
				break;
		}

		return amount;
	}

	// Fling the projectiles it caught back at whatever fired them.
	private void sendBack() {
		if (returning.isEmpty()) return;

		for (Projectile projectile : returning) {
			// Projectiles that died since being caught are skipped.
			if (!projectile.m_6084_()) continue;

			Entity shooter = projectile.m_19749_();
			// With no shooter, or when it was itself, it throws 10 blocks straight ahead.
			Vec3 to = shooter != null && shooter != this
					? shooter.m_20182_().m_82520_(0, shooter.m_20206_() * 0.6, 0)
					: chest().m_82549_(facing().m_82490_(10));

			Vec3 out = to.m_82546_(chest()).m_82541_();
			// Released 1.4 blocks out along its path, not from the chest.
			Vec3 start = chest().m_82549_(out.m_82490_(1.4));
			projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
			projectile.m_20256_(out.m_82490_(2));
			projectile.m_5602_(this);
			projectile.f_19812_ = true;

			fx(SPELL_RING, start.f_82479_, start.f_82480_, start.f_82481_, out.f_82479_, out.f_82480_, out.f_82481_, m_19879_(), 10);
			sound(SoundEvents.f_11852_, 1, 1.8F);
		}

		// Each caught projectile is thrown back only once.
		returning.clear();
	}

	// ================================================================= the rewind

	// Snap back to the oldest recorded position and restore at least the health it had
	// then, never less than 45% of its maximum.
	private void rewind() {
		// 20 * 60 ticks, one minute at 20 ticks per second.
		rewindCooldown = 20 * 60;
		// Reads the slot just after the current tick's slot in the 100-entry history, e.g. tick
		// 250 reads slot 51; if the buffers are written at the tick modulo 100, that is the oldest
		// entry.
		int i = (f_19797_ + 1) % 100;

		Vec3 was = chest();

		Vec3 then = pastPos[i];
		// Slots never written are still null, so an early rewind keeps its position; it only moves
		// when the old spot is free of collisions.
		if (then != null && m_9236_().m_45756_(this, m_20191_().m_82383_(then.m_82546_(m_20182_())))) {
			m_6034_(then.f_82479_, then.f_82480_, then.f_82481_);
		}
		// Health is never lowered. With a maximum of 200, current 30 and recorded 60, it becomes
		// max(30, max(60, 90)) = 90.
		m_21153_(Math.max(m_21223_(), Math.max(pastHealth[i], m_21233_() * 0.45F)));
		// Poise resets with each rewind.
		poise = 0;

		Vec3 c = chest();
		// From where it was to where it reappears.
		fx(SPELL_REWIND, was.f_82479_, was.f_82480_, was.f_82481_, c.f_82479_, c.f_82480_, c.f_82481_, m_19879_(), 16);
		fx(SPELL_HEX, c.f_82479_, c.f_82480_, c.f_82481_, 0, 0, 0, m_19879_(), 16);
		sound(SoundEvents.f_11700_, 2, 0.6F);
		sound(SoundEvents.f_11736_, 1.5F, 0.5F);
		say(new String[][] {{"Not yet."}, {"Reverting."}, {"Let's try that again."}});
		if (fighting) {
			setPhasing(false);
			f_19804_.m_135381_(DENSE, false);
			hover(14);
		}
	}

	// Grab the target, lift it, then slam it downward.
	private void hurl(LivingEntity target) {
		int t = stateTicks;

		if (t < 9) {
			Vec3 from = flat(m_20182_().m_82546_(target.m_20182_()));
			glide(target.m_20182_().m_82549_(from.m_82490_(1.3)).m_82520_(0, Math.max(0, target.m_20206_() - 1.6), 0), 0.45, 1.8);
			face(target, 0.7F);
			if (t == 2) sound(SoundEvents.f_11893_, 1.5F, 1.7F);
		}

		if (t == 9) {
			// As in decay, too far at the grab (3.4) ends the attack; holding stays false, so the
			// lift and slam are skipped.
			if (chest().m_82554_(chest(target)) > 3.4) {
				sound(SoundEvents.f_12317_, 1.5F, 0.7F);
				hover(16);
				return;
			}
			holding = true;
			m_6674_(InteractionHand.MAIN_HAND);
			Vec3 c = chest(target);
			fx(SPELL_MEND, c.f_82479_, c.f_82480_, c.f_82481_, facing().f_82479_, 0.3, facing().f_82481_, target.m_19879_(), palette() * 16);
			sound(SoundEvents.f_12057_, 2, 0.8F);
			sound(SoundEvents.f_12316_, 1.5F, 0.7F);
			harm(target, 0.04F);
			say(LANDED);
		}

		if (holding && t > 9 && t < 30) {
			// Climb while dragging the target along in front of it.
			double climb = Math.min(0.55, 0.12 + (t - 9) * 0.04);
			moveBy(new Vec3(0, climb, 0));

			Vec3 hold = chest().m_82549_(facing().m_82490_(1.3)).m_82520_(0, -target.m_20206_() * 0.5, 0);
			// Each tick the target covers 60% of the gap to a point 1.3 blocks in front, set below
			// its chest by half the target's height.
			target.m_20256_(hold.m_82546_(target.m_20182_()).m_82490_(0.6));
			target.f_19864_ = true;
			target.f_19789_ = 0;
			if (target instanceof Mob mob) mob.m_21573_().m_26573_();
		}

		// The slam happens once; clearing holding ends the lift.
		if (holding && t == 30) {
			Vec3 down = facing().m_82520_(0, -1.1, 0).m_82541_();
			target.m_20256_(down.m_82490_(2.6));
			target.f_19864_ = true;
			target.f_19789_ = 8;
			harm(target, 0.08F);
			m_6674_(InteractionHand.MAIN_HAND);
			Vec3 c = chest(target);
			fx(SPELL_WARP, c.f_82479_, c.f_82480_, c.f_82481_, down.f_82479_, down.f_82480_, down.f_82481_, m_19879_(), 16);
			sound(SoundEvents.f_11930_, 2, 0.8F);
			sound(SoundEvents.f_11893_, 2, 1.4F);
			holding = false;
		}

		if (t >= 44) hover(30);
	}
}
