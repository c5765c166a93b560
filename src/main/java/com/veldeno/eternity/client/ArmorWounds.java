/*
 * Produces client-side damage and charge effects for an EntityDestroyerArmor. Particles and sounds
 * go straight to the entity's level, while sparks and arcs are appended to the caller's list of
 * FxRenderer.Fx. tick sets a damage tier from the armor's state and condition and spawns effects
 * from the wound joints chosen by wounds(). core scales its effects with core charge and breach,
 * or hands off to imploding during IMPLODE. Both place joint offsets in the world with at() and
 * outward(), and tick, core, burst and imploding can all raise armor.jolt.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.VaultFx;
import com.veldeno.eternity.entity.EntityDestroyerArmor;

import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Render-side damage feedback. Wounds are derived deterministically from the
 * entity id, so every client shows the same wounds for the same armor.
 */
@OnlyIn(Dist.CLIENT)
final class ArmorWounds {

    /** Seams and joints in belt-local space (scale 1 = body size); effects
     *  are placed at these points. */
    private static final Vec3[] JOINTS = {
        new Vec3(-0.95, 3.2, 0),
        new Vec3(0.95, 3.2, 0),
        new Vec3(-1.15, 2.35, 0.1),
        new Vec3(1.15, 2.35, 0.1),
        new Vec3(-0.45, 1.5, 0.05),
        new Vec3(0.45, 1.5, 0.05),
        new Vec3(-0.4, 0.75, 0.2),
        new Vec3(0.4, 0.75, 0.2),
        new Vec3(-0.35, 2.9, -0.55),
        new Vec3(0.35, 2.9, -0.55),
        new Vec3(-0.5, 2.6, 0.45),
        new Vec3(0.5, 2.6, 0.45)
    };

    /**
     * Indexed by tier: tier 1 shows two wounds, tier 2 three, tier 3 five. tick indexes it by the
     * condition's ordinal, so the condition may have at most four values, and no entry may exceed
     * the twelve JOINTS or wounds() would never finish.
     */
    private static final int[] WOUNDS = {0, 2, 3, 5}; // by condition tier
    /**
     * Int computed once from a block's default state; burst turns it back with Block.m_49803_ to
     * build its block particle.
     */
    private static final int IRON = Block.m_49956_(Blocks.f_50075_.m_49966_());

    private ArmorWounds() {}

    /** The wounds a given belt is wearing, fixed by its entity id. */
    private static Vec3[] wounds(EntityDestroyerArmor armor, int count) {
        // Seeded from armor.m_19879_() alone, not from the caller's rand, so while that value
        // stays the same every call and every client gets the same joints. With the same seed, the
        // first picks match across counts, so tier 3's five wounds include tier 1's two.
        Random pick = new Random(armor.m_19879_() * 341873128712L + 132897987541L);
        Vec3[] out = new Vec3[count];
        boolean[] taken = new boolean[JOINTS.length];
        for (int i = 0; i < count; i++) {
            // Distinct joints are found by probing forward and wrapping: if index 11 is taken,
            // index 0 is tried next. The probe only ends while count is at most JOINTS.length.
            int j = pick.nextInt(JOINTS.length);
            while (taken[j]) j = (j + 1) % JOINTS.length;
            taken[j] = true;
            out[i] = JOINTS[j];
        }
        return out;
    }

    /**
     * Returns with no effects during RISE and at tier 0. DOWN forces tier 3 whatever the
     * condition, so a collapsed armor always has five wounds but takes the quieter branch below.
     */
    static void tick(EntityDestroyerArmor armor, List<FxRenderer.Fx> effects, Random rand) {
        Level world = armor.m_9236_();
        EntityDestroyerArmor.State state = armor.getState();
        if (state == EntityDestroyerArmor.State.RISE) return;

        EntityDestroyerArmor.Condition cond = armor.condition();
        int tier = state == EntityDestroyerArmor.State.DOWN ? 3 : cond.ordinal();

        if (tier == 0) return;

        Vec3[] wounds = wounds(armor, WOUNDS[tier]);
        float s = armor.scale();

        if (state == EntityDestroyerArmor.State.DOWN) {
            // Collapsed: occasional particles and sparks from the wounds.
            if (rand.nextInt(3) == 0) {
                // Offsets are scaled by 0.6 before placement, so a collapsed armor emits from
                // points closer in than its standing wounds. Particles come one call in three on
                // average, sparks one in fifty.
                Vec3 at = at(armor, wounds[rand.nextInt(wounds.length)].m_82490_(0.6), s);
                world.m_7106_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_, at.f_82481_,
                    rand.nextGaussian() * 0.01, 0.06, rand.nextGaussian() * 0.01);
            }
            if (rand.nextInt(50) == 0) {
                Vec3 at = at(armor, wounds[rand.nextInt(wounds.length)].m_82490_(0.6), s);
                effects.add(new VaultFx.Sparks(at, new Vec3(0, 1, 0), 5, 0.2, rand.nextLong()));
            }
            return;
        }

        // Wounds spark more often and harder as the condition worsens
        int sparkEvery = tier == 1 ? 45 : tier == 2 ? 16 : 6;
        // One call in 45 at tier 1, 16 at tier 2 and 6 at tier 3. Sparks gets 5 + 3·tier and 0.18
        // + 0.06·tier, which is 14 and 0.36 at tier 3. One spark in three also plays a sound whose
        // volume rises 0.1 per tier.
        if (rand.nextInt(sparkEvery) == 0) {
            Vec3 local = wounds[rand.nextInt(wounds.length)];
            Vec3 at = at(armor, local, s);
            effects.add(new VaultFx.Sparks(at, outward(armor, local), 5 + tier * 3, 0.18 + 0.06 * tier, rand.nextLong()));
            if (rand.nextInt(3) == 0) {
                world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11937_,
                    SoundSource.NEUTRAL, 0.15F + 0.1F * tier, 1.6F + rand.nextFloat() * 0.4F, false);
            }
        }

        // Lightly damaged: an occasional wisp near the face. Worse: every
        // wound leaks particles.
        if (tier == 1) {
            // Tier 1 uses a point near height 2.9 and z −0.6 in belt-local space, jittered
            // sideways, instead of the wounds; chance 1 in 12.
            if (rand.nextInt(12) == 0) {
                Vec3 at = at(armor, new Vec3(rand.nextGaussian() * 0.25, 2.9, -0.6), s);
                world.m_7106_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.05, 0);
            }
        } else {
        // Each wound rolls on its own: 1 in 6 at tier 2, 1 in 3 at tier 3, so five wounds average
        // 5/3 leaks per call. The jitter is added after at() in world units, so it does not grow
        // with scale.
        for (int i = 0; i < wounds.length; i++) {
            if (rand.nextInt(tier == 2 ? 6 : 3) != 0) continue;
            Vec3 at = at(armor, wounds[i], s);
            world.m_7106_(ParticleTypes.f_123755_, at.f_82479_ + rand.nextGaussian() * 0.08, at.f_82480_,
                at.f_82481_ + rand.nextGaussian() * 0.08, rand.nextGaussian() * 0.01,
                0.04 + rand.nextDouble() * 0.04, rand.nextGaussian() * 0.01);
            if (tier == 3 && rand.nextInt(8) == 0) {
                world.m_7106_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 0, 0.09, 0);
            }
        }
        }
        // A particle just under a random wound: 1 in 10 at tier 2, 1 in 4 at tier 3.
        if (tier >= 2 && rand.nextInt(tier == 2 ? 10 : 4) == 0) {
            Vec3 at = at(armor, wounds[rand.nextInt(wounds.length)], s);
            world.m_7106_(ParticleTypes.f_123800_, at.f_82479_, at.f_82480_ - 0.1, at.f_82481_, 0, 0, 0);
        }

        // Arcs from a wound to another joint
        if (tier >= 2 && rand.nextInt(tier == 2 ? 70 : 22) == 0) {
            Vec3 a = wounds[rand.nextInt(wounds.length)];
            Vec3 b = JOINTS[rand.nextInt(JOINTS.length)];
            // The test uses unscaled offsets. With these JOINTS every distinct pair is at least
            // 0.7 apart, so it only rejects b landing on the same joint as a. Endpoints are scaled
            // but, unlike at(), neither rotated nor moved to the entity.
            if (a.m_82554_(b) > 0.3) {
                effects.add(new VaultFx.Arc(armor, a.m_82490_(s), b.m_82490_(s), 2 + rand.nextInt(4), rand.nextLong()));
                Vec3 at = at(armor, a, s);
                world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11934_,
                    SoundSource.NEUTRAL, 0.5F, 1.8F + rand.nextFloat() * 0.2F, false);
                world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12374_,
                    SoundSource.NEUTRAL, 0.4F, 1.5F + rand.nextFloat() * 0.4F, false);
            }
        }

        // Critical from here down
        if (tier < 3) return;

        // Only tier 3 gets here. Each wound has a 1 in 3 chance to vent, with horizontal velocity
        // equal to its outward facing times 0.03.
        for (Vec3 local : wounds) {
            if (rand.nextInt(3) != 0) continue;
            Vec3 at = at(armor, local, s);
            Vec3 out = outward(armor, local).m_82490_(0.03);
            world.m_7106_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_,
                out.f_82479_, 0.02 + rand.nextDouble() * 0.03, out.f_82481_);
        }

        // Occasionally a wound bursts
        if (rand.nextInt(90) == 0) {
            // Once in 90 calls, on average, a random wound bursts at severity 1.
            Vec3 local = wounds[rand.nextInt(wounds.length)];
            burst(armor, at(armor, local, s), outward(armor, local), effects, rand, 1F);
        }
    }

    /** A plate rupturing out of the panel facing {@code out}. */
    static void burst(EntityDestroyerArmor armor, Vec3 at, Vec3 out, List<FxRenderer.Fx> effects,
                      Random rand, float severity) {
        Level world = armor.m_9236_();
        // Counts and volumes grow with severity. At 1, Sparks gets 34 and 0.5; at 0.6 it gets
        // (int) 25.2 = 25 and 0.42. The direction is tilted up by 0.3 first.
        effects.add(new VaultFx.Sparks(at, out.m_82520_(0, 0.3, 0), (int) (12 + 22 * severity),
            0.3 + 0.2 * severity, rand.nextLong()));
        world.m_7106_(ParticleTypes.f_123759_, at.f_82479_, at.f_82480_, at.f_82481_, out.f_82479_ * 0.05, 0.03, out.f_82481_ * 0.05);
        // The float bounds make fractional severities round up: severity 1 gives 16 and 7
        // particles, 0.6 gives 12 and 6, since i runs 0 to 5 while i < 5.4.
        for (int i = 0; i < 6 + 10 * severity; i++) {
            world.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Block.m_49803_(IRON)), at.f_82479_, at.f_82480_, at.f_82481_,
                out.f_82479_ * 0.3 + rand.nextGaussian() * 0.2, 0.15 + rand.nextDouble() * 0.25, out.f_82481_ * 0.3 + rand.nextGaussian() * 0.2);
        }
        for (int i = 0; i < 3 + 4 * severity; i++) {
            world.m_7106_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_, at.f_82481_,
                out.f_82479_ * 0.08 + rand.nextGaussian() * 0.03, 0.05, out.f_82481_ * 0.08 + rand.nextGaussian() * 0.03);
        }
        world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_, SoundSource.NEUTRAL, 0.3F + 0.15F * severity, 1.2F + rand.nextFloat() * 0.5F, false);
        // tick passes 1 and core passes 0.6 + breach/200, so from core this branch starts at a
        // breach of 80.
        if (severity >= 1) {
            // A full-severity burst also jolts the armor's pose.
            world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_,
                SoundSource.NEUTRAL, 0.35F + 0.1F * severity, 1.5F + rand.nextFloat() * 0.3F, false);
            world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12600_,
                SoundSource.NEUTRAL, 0.5F, 0.5F + rand.nextFloat() * 0.2F, false);
            // Math.max only ever raises the jolt. At severity 1 this gives 0.5, and the cap of 1
            // is reached from severity 2.
            armor.jolt = Math.max(armor.jolt, Math.min(1.0F, 0.5F * severity));
            // Arc between two random joints
            Vec3 a = JOINTS[rand.nextInt(JOINTS.length)];
            Vec3 b = JOINTS[rand.nextInt(JOINTS.length)];
            if (a.m_82554_(b) > 0.3) {
                float s = armor.scale();
                effects.add(new VaultFx.Arc(armor, a.m_82490_(s), b.m_82490_(s), 3 + rand.nextInt(4), rand.nextLong()));
            }
        }
    }

    // =================================================================== core

    /**
     * Core charge effects. Nothing below 30% charge; above it the effects
     * intensify with charge, and an active breach adds arcs, jolts and bursts.
     */
    static void core(EntityDestroyerArmor armor, List<FxRenderer.Fx> effects, Random rand) {
        if (armor.getState() == EntityDestroyerArmor.State.IMPLODE) {
            imploding(armor, effects, rand);
            return;
        }
        // core() is read as a percentage: 65 gives 0.65, so k = 0.35 / 0.7 = 0.5. The early return
        // comes before the breach checks, so below 30% charge a breach shows nothing.
        float core = armor.core() / 100F;
        if (core < 0.3F) return;
        Level world = armor.m_9236_();
        float s = armor.scale();
        float k = (core - 0.3F) / 0.7F; // 0 at 30% charge, 1 at full

        // Rising particles from the joints
        if (rand.nextFloat() < 0.2F + 0.8F * k) {
            // Chance 0.2 + 0.8k per call, 0.6 at k 0.5. The particle kind switches once k passes
            // 0.6, about 72% charge.
            Vec3 at = at(armor, JOINTS[rand.nextInt(JOINTS.length)], s);
            world.m_7106_(k > 0.6F ? ParticleTypes.f_123755_ : ParticleTypes.f_123762_,
                at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.06, 0);
        }
        // Particles venting outward from the joints
        if (k > 0.3F && rand.nextFloat() < k) {
            // Needs k above 0.3, about 51% charge, and then happens with probability k.
            Vec3 local = JOINTS[rand.nextInt(JOINTS.length)];
            Vec3 at = at(armor, local, s);
            Vec3 out = outward(armor, local).m_82490_(0.04);
            world.m_7106_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_, at.f_82481_,
                out.f_82479_, 0.03 + rand.nextDouble() * 0.03, out.f_82481_);
        }
        // Above k 0.5, 65% charge, one call in four.
        if (k > 0.5F && rand.nextInt(4) == 0) {
            Vec3 at = at(armor, JOINTS[rand.nextInt(JOINTS.length)], s);
            world.m_7106_(ParticleTypes.f_123800_, at.f_82479_, at.f_82480_ - 0.1, at.f_82481_, 0, 0, 0);
        }
        // Sparks at high charge
        if (k > 0.6F && rand.nextInt(k > 0.95F ? 4 : 14) == 0) {
            // Starts above k 0.6 at 1 in 14 and rises to 1 in 4 above k 0.95, about 96.5% charge.
            Vec3 local = JOINTS[rand.nextInt(JOINTS.length)];
            effects.add(new VaultFx.Sparks(at(armor, local, s), outward(armor, local), 6, 0.25, rand.nextLong()));
        }
        // breach() must be an integer for the nextInt bound below. Any positive value enables arcs
        // and jolts even when k is 0.9 or less.
        boolean breach = armor.breach() > 0;
        if (breach || k > 0.9F) {
            if (rand.nextInt(breach ? 5 : 20) == 0) {
                Vec3 a = JOINTS[rand.nextInt(JOINTS.length)];
                Vec3 b = JOINTS[rand.nextInt(JOINTS.length)];
                if (a.m_82554_(b) > 0.3) {
                    effects.add(new VaultFx.Arc(armor, a.m_82490_(s), b.m_82490_(s), 3 + rand.nextInt(4), rand.nextLong()));
                    Vec3 at = at(armor, a, s);
                    world.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12374_,
                        SoundSource.NEUTRAL, 0.5F, 1.4F + rand.nextFloat() * 0.4F, false);
                }
            }
            // The floor is 0.1 from charge alone, or 0.25 + 0.5·breach/200 with a breach, so 100
            // gives 0.5. It is applied each call in this branch, and Math.max keeps a larger jolt.
            armor.jolt = Math.max(armor.jolt, breach ? 0.25F + 0.5F * armor.breach() / 200F : 0.1F);
        }
        // Odds are 1 in max(4, 30 − breach/8) with integer division: 80 gives 1 in 20, and from
        // 208 up it stays 1 in 4.
        if (breach && rand.nextInt(Math.max(4, 30 - armor.breach() / 8)) == 0) {
            Vec3 local = JOINTS[rand.nextInt(JOINTS.length)];
            burst(armor, at(armor, local, s), outward(armor, local), effects, rand, 0.6F + armor.breach() / 200F);
        }
    }

    /** Implosion: particles fly in toward the centre, arcs flicker across the
     *  shrunken joints, and the jolt is held at full. */
    private static void imploding(EntityDestroyerArmor armor, List<FxRenderer.Fx> effects, Random rand) {
        Level world = armor.m_9236_();
        float s = armor.scale();
        // The centre sits 2.2 scaled units above the entity's position.
        Vec3 c = new Vec3(armor.m_20185_(), armor.m_20186_() + 2.2 * s, armor.m_20189_());
        for (int i = 0; i < 10; i++) {
            // Normalising three Gaussians gives a direction spread evenly over the sphere.
            Vec3 dir = new Vec3(rand.nextGaussian(), rand.nextGaussian(), rand.nextGaussian()).m_82541_();
            // Start radius is 3 to 7 scaled units, and inward speed is 0.12 of it, so a particle 5
            // units out moves at 0.6 toward c.
            double r = (3 + rand.nextDouble() * 4) * s;
            Vec3 at = c.m_82549_(dir.m_82490_(r));
            // velocity points inward so the particles converge on the centre
            Vec3 in = dir.m_82490_(-r * 0.12);
            // The first kind is used for i = 0, 3, 6 and 9, four of the ten.
            world.m_7106_(i % 3 == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_,
                at.f_82479_, at.f_82480_, at.f_82481_, in.f_82479_, in.f_82480_, in.f_82481_);
        }
        if (rand.nextInt(2) == 0) {
            Vec3 a = JOINTS[rand.nextInt(JOINTS.length)];
            Vec3 b = JOINTS[rand.nextInt(JOINTS.length)];
            // Joints shrink to 0.6 of the scale. No distance test runs here, so both ends can be
            // the same joint.
            effects.add(new VaultFx.Arc(armor, a.m_82490_(s * 0.6F), b.m_82490_(s * 0.6F),
                3 + rand.nextInt(3), rand.nextLong()));
        }
        // A plain assignment, unlike the Math.max used by core and burst.
        armor.jolt = 1.0F;
    }

    // =============================================================== geometry

    /** Belt-local to world, rotated by the entity's yaw. */
    private static Vec3 at(EntityDestroyerArmor armor, Vec3 local, float scale) {
        // Yaw is read in degrees and converted to radians before the two Mth calls.
        float yaw = (float) Math.toRadians(armor.m_146908_());
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        Vec3 l = local.m_82490_(scale);
        // Local x maps along (−fz, fx) and local z along (fx, fz), while y is only added. With fx
        // 0 and fz 1, local (1, 0, 0) lands at world x − 1 and local (0, 0, 1) at world z + 1.
        // Scale is applied before this rotation.
        return new Vec3(
            armor.m_20185_() - fz * l.f_82479_ + fx * l.f_82481_,
            armor.m_20186_() + l.f_82480_,
            armor.m_20189_() + fx * l.f_82479_ + fz * l.f_82481_);
    }

    /** The direction a wound faces: horizontally outward from the body axis. */
    private static Vec3 outward(EntityDestroyerArmor armor, Vec3 local) {
        // Scale 1 suffices: the offset is normalised below, so a positive scale would not change
        // the direction.
        Vec3 at = at(armor, local, 1);
        Vec3 out = new Vec3(at.f_82479_ - armor.m_20185_(), 0, at.f_82481_ - armor.m_20189_());
        // on the axis there is no horizontal facing, so point straight up
        return out.m_82556_() < 1.0E-4D ? new Vec3(0, 1, 0) : out.m_82541_();
    }
}
