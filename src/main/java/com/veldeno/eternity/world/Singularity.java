/*
 * Runs one collapse event tick by tick. Each tick computes the radius for the current age, pulls
 * and damages nearby entities, and eats terrain in a widening sphere while growing or holding; the
 * final tick detonates. The owner calls tick until isDone turns true, and age and the devour
 * cursor eaten carry progress between calls. Falling-block debris spawned while eating is kept in
 * debris, pruned every tick and discarded at the detonation. Terrain supplies the sphere offsets,
 * the erase step and whether blocks are touched at all.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgCue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Eternity's collapse: a sphere that grows, holds, then shrinks away. While alive it pulls and
 * damages entities, erases the blocks it reaches, and it ends in one large detonation.
 */
public final class Singularity {

    public static final int GROW_TICKS = 320;
    public static final int HOLD_TICKS = 100;

    /** Over the last ticks the radius shrinks down to nothing. */
    public static final int COLLAPSE_TICKS = 16;
    /**
     * 436 ticks in total; the detonation happens on the tick where age equals this.
     */
    public static final int LIFETIME = GROW_TICKS + HOLD_TICKS + COLLAPSE_TICKS;

    final ServerLevel world;
    final Vec3 centre;
    final double maxRadius;
    /**
     * Held weakly, so a source that is gone yields null to the immunity check, the damage source
     * and the blast owner.
     */
    private final WeakReference<Entity> source;
    /**
     * Debris blocks still present, capped at 40 by devour.
     */
    private final List<FallingBlockEntity> debris = new ArrayList<>();
    private int age;
    /**
     * Index into Terrain.sphere() of the next offset to consider. It only ever advances, so each
     * offset is handled at most once.
     */
    private int eaten;

    public Singularity(ServerLevel world, Vec3 centre, double maxRadius, Entity source) {
        this.world = world;
        this.centre = centre;
        this.maxRadius = maxRadius;
        this.source = new WeakReference<>(source);
    }

    /** Eternity, the source, armour carriers and spectators are untouched. */
    private boolean immune(Entity entity) {
        return entity instanceof EntityEternity
                || entity == source.get()
                || EntityDestroyerArmor.carrier(entity) != null
                || (entity instanceof Player player && player.m_5833_());
    }

    /**
     * The current radius, age in ticks. Swells for GROW_TICKS, holds for HOLD_TICKS, then
     * shrinks away over the final COLLAPSE_TICKS.
     */
    public static double radius(double maxRadius, float age) {
        // Float division of age by GROW_TICKS, raised to 0.7 so growth is fastest early on. For
        // maxRadius 20 at age 160: 20 × 0.5^0.7 ≈ 12.3. The 1.2 floor keeps the sphere from
        // starting at zero.
        if (age < GROW_TICKS) return Math.max(1.2, maxRadius * Math.pow(age / GROW_TICKS, 0.7));
        if (age < GROW_TICKS + HOLD_TICKS) return maxRadius;
        // With maxRadius 20, age 428 gives t = 0.5 and a radius of 10. At age 436 t reaches 1 and
        // the 0.5 floor applies.
        float t = Math.min(1.0f, (age - GROW_TICKS - HOLD_TICKS) / (float) COLLAPSE_TICKS);
        return Math.max(0.5, maxRadius * (1.0 - t));
    }

    /** True once the detonation tick has passed. */
    public boolean isDone() {
        // Becomes true only after the tick that ran at age LIFETIME, so detonate runs exactly once
        // before it.
        return age > LIFETIME;
    }

    void tick() {
        double r = radius(maxRadius, age);
        DamageSource damage = EternityDamage.collapse(source.get());
        pull(r, damage);
        // Eating stops once collapse begins, and its radius is capped at 64 whatever maxRadius is.
        if (Terrain.enabled() && age < GROW_TICKS + HOLD_TICKS) devour(Math.min(r, 64.0));

        if (age % 40 == 0) {
            world.m_6263_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_,
                    EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE,
                    (float) (4.0 + r * 0.2), 0.4f);
        }
        // Checked before the increment, so the detonation happens at age exactly LIFETIME.
        if (age == LIFETIME) detonate(damage);
        age++;
    }

    private void pull(double r, DamageSource damage) {
        // Reach goes well beyond the sphere: radius 10 pulls from 43 blocks away. The box is a
        // cube, and the distance check below trims it to a ball.
        double reach = r * 3.5 + 8.0;
        AABB box = new AABB(centre.f_82479_ - reach, centre.f_82480_ - reach, centre.f_82481_ - reach,
                centre.f_82479_ + reach, centre.f_82480_ + reach, centre.f_82481_ + reach);
        for (Entity entity : world.m_45976_(Entity.class, box)) {
            if (immune(entity)) continue;
            // The vector runs from the entity's mid-height to the centre, and its length d drives
            // both the strength and the inside test.
            Vec3 to = centre.m_82492_(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() / 2.0,
                    entity.m_20189_());
            double d = to.m_82553_();
            // Near-zero distances are skipped so the vector is never normalised by almost nothing.
            if (d > reach || d < 1e-3) continue;
            // Stronger towards the centre, with a small floor so the edge of the reach still pulls.
            double strength = 0.06 + 0.4 * (1.0 - d / reach) * (1.0 - d / reach);
            // Dividing by d gives a vector whose length equals strength: 0.46 at the centre, 0.16
            // at half reach, 0.06 at the edge. Then 0.03 is added upward.
            Vec3 pull = to.m_82490_(strength / d);
            EntityDestroyerArmor.shove(entity, pull.f_82479_, pull.f_82480_ + 0.03, pull.f_82481_);
            entity.f_19789_ = 0.0f;

            if (d < r) {
                if (entity instanceof LivingEntity living) {
                    // Every 10 ticks inside the sphere, a share of health; less with all stones.
                    if (age % 10 == 0) {
                        float fraction = InfinityStones.scan(EntityDestroyerArmor.soul(living))
                                == InfinityStones.ALL ? 0.08f : 0.35f;
                        // The share is taken of EntityDestroyerArmor.health. If each hit lands in
                        // full, two hits at 0.35 leave about 42% of that health.
                        living.m_6469_(damage, EntityDestroyerArmor.health(living) * fraction);
                    }
                } else if (d < r * 0.6 && !Relics.protects(entity)) {
                    // Non-living entities deep inside are removed, unless they are protected relics.
                    entity.m_146870_();
                }
            }
        }
        // Drops debris entities that have since been removed, so the cap of 40 counts only those
        // still present.
        debris.removeIf(Entity::m_213877_);
    }

    private void devour(double r) {
        int[] sphere = Terrain.sphere();
        // The budget counts blocks removed or turned into debris. scanned caps the offsets
        // examined at six times the budget, so a pass through spots where erase returns null still
        // ends.
        int budget = EternityConfig.combat.singularityBlocksPerTick;
        int scanned = 0;
        double r2 = r * r;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cx = (int) Math.floor(centre.f_82479_), cy = (int) Math.floor(centre.f_82480_),
                cz = (int) Math.floor(centre.f_82481_);

        while (eaten < sphere.length && budget > 0 && scanned < budget * 6) {
            int p = sphere[eaten];
            int x = Terrain.unpackX(p), y = Terrain.unpackY(p), z = Terrain.unpackZ(p);
            // Stops at the first offset outside the current radius without advancing eaten, so a
            // later tick resumes there once the radius has grown.
            if (x * x + y * y + z * z > r2) break;
            eaten++;
            scanned++;
            int by = cy + y;
            // Skips the lowest layer and anything at or above the top build limit, yet the offset
            // still counts as eaten.
            if (by < world.m_141937_() + 1 || by >= world.m_151558_()) continue;
            pos.m_122178_(cx + x, by, cz + z);

            // Now and then a block breaks loose as floating debris instead of vanishing,
            // with at most 40 debris blocks alive at once.
            if (debris.size() < 40 && world.f_46441_.m_188503_(30) == 0) {
                BlockState state = world.m_8055_(pos);
                // Only loaded positions of breakable states without a block entity can become
                // debris, and only when the final state check also passes.
                if (world.m_46749_(pos) && state.m_60800_(world, pos) >= 0 && !state.m_155947_()
                        && state.m_280555_()) {
                    // The debris spawns from an immutable copy of the mutable position. It takes
                    // budget like an erased block and skips erase.
                    FallingBlockEntity block = FallingBlockEntity.m_201971_(world, pos.m_7949_(), state);
                    block.f_31943_ = false;
                    block.f_31942_ = 1;
                    block.m_20242_(true);
                    debris.add(block);
                    budget--;
                    continue;
                }
            }
            // Only erase calls that return non-null count against the budget.
            if (Terrain.erase(world, pos) != null) budget--;
        }
    }

    private void detonate(DamageSource damage) {
        // The blast uses the full maxRadius, not the shrunken radius. Its power is 5 plus a fifth
        // of the radius, capped at 14: radius 30 gives 11, and any radius of 45 or more gives 14.
        double r = maxRadius;
        // The blast breaks blocks only while terrain damage is enabled.
        world.m_255391_(source.get(), centre.f_82479_, centre.f_82480_, centre.f_82481_,
                (float) Math.min(14.0, 5.0 + r * 0.2), false, Terrain.enabled()
                        ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);

        // Knockback reaches four times the radius, while damage applies only within 1.5 times.
        double reach = r * 4.0;
        AABB box = new AABB(centre.f_82479_ - reach, centre.f_82480_ - reach, centre.f_82481_ - reach,
                centre.f_82479_ + reach, centre.f_82480_ + reach, centre.f_82481_ + reach);
        for (Entity entity : world.m_45976_(Entity.class, box)) {
            if (immune(entity)) continue;
            Vec3 away = entity.m_20182_().m_82546_(centre);
            // Flooring the distance at 1 avoids dividing by zero. An entity exactly at the centre
            // gets only the upward part of the shove.
            double d = Math.max(1.0, away.m_82553_());
            if (d > reach) continue;
            // Outward speed falls linearly from 3.5 near the centre to 0 at reach, with an upward
            // bonus of up to 1.2 on top.
            Vec3 push = away.m_82490_(3.5 * (1.0 - d / reach) / d);
            EntityDestroyerArmor.shove(entity, push.f_82479_, push.f_82480_ + 1.2 * (1.0 - d / reach),
                    push.f_82481_);
            if (entity instanceof LivingEntity living && d < r * 1.5) {
                // Deals the entity's full EntityDestroyerArmor.health, or a quarter of it with all
                // stones.
                float fraction = InfinityStones.scan(EntityDestroyerArmor.soul(living))
                        == InfinityStones.ALL ? 0.25f : 1.0f;
                living.m_6469_(damage, EntityDestroyerArmor.health(living) * fraction);
            }
        }
        // Remaining debris is removed at once rather than left in the world.
        for (FallingBlockEntity block : debris) block.m_146870_();
        debris.clear();

        // Tell clients nearby to play the collapse cue.
        EternityNetwork.sendAround(new MsgCue((byte) 6, -1,
                centre.f_82479_, centre.f_82480_, centre.f_82481_, r, 0.0, 0.0),
                world.m_46472_(), centre.f_82479_, centre.f_82480_, centre.f_82481_, 2000.0);
    }
}
