/*
 * Runs server-side combat casts for a living caster, each aimed by aim, sighted or lookedAt along
 * the caster's line of sight. Some casts act at once (unmake, singularity, riftStep, riftGate).
 * Others queue Strike entries with a tick delay and may send an early client cue. tick(), driven
 * from the server, counts every pending strike down and passes due ones to land, which sends the
 * impact cue and applies damage, explosions or terrain carving. The shared instance holds the only
 * pending-strike list and one Random, and reset discards all pending strikes without landing them.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.ability.AbilityRiftGate;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.network.MsgCue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side combat powers: a cast is aimed at a point and the strike lands a few ticks later, with a cue sent to
 * clients so the effect can be shown.
 */
public final class CosmicPowers {

    public static final CosmicPowers INSTANCE = new CosmicPowers();

    /**
     * One generator shared by all casts, used for the scatter of lances and falling stars.
     */
    private final Random rand = new Random();

    /**
     * Pending delayed strikes, added by schedule and removed by tick or reset.
     */
    private final List<Strike> strikes = new ArrayList<>();

    private CosmicPowers() {
    }

    public void reset() {
        strikes.clear();
    }

    // --- aiming ----------------------------------------------------------------------------------------------------------

    /**
     * Where the caster is looking: the first block hit, or the middle of a living thing in the line of sight.
     */
    public static Vec3 aim(LivingEntity caster, double range) {
        // Casts from the eye position along the look vector; the end point comes back when no
        // block is hit.
        Vec3 from = caster.m_20299_(1.0F);
        Vec3 to = from.m_82549_(caster.m_20252_(1.0F).m_82490_(range));
        BlockHitResult hit = caster.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        Vec3 ground = hit.m_82450_();
        // Limiting the entity search to the distance of the block hit keeps creatures behind a
        // wall from being chosen over the wall.
        LivingEntity mark = sighted(caster, from.m_82554_(ground));
        return mark != null ? mark.m_20182_().m_82520_(0.0, mark.m_20206_() / 2.0, 0.0) : ground;
    }

    /** The living thing on the crosshair, if any, nearer than range. */
    @Nullable
    public static LivingEntity sighted(LivingEntity caster, double range) {
        Vec3 from = caster.m_20299_(1.0F);
        Vec3 look = caster.m_20252_(1.0F);
        Vec3 to = from.m_82549_(look.m_82490_(range));
        BlockHitResult block = caster.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // The range is cut to the first block in the way, so only entities in front of it can win
        // below.
        range = from.m_82554_(block.m_82450_());
        // Search box is the caster's box stretched along the look ray and widened by 1.5, a coarse
        // filter before the exact ray test.
        AABB reach = caster.m_20191_().m_82363_(look.f_82479_ * range, look.f_82480_ * range, look.f_82481_ * range)
                .m_82400_(1.5);
        LivingEntity best = null;
        double bestDistance = range;
        for (LivingEntity e : caster.m_9236_().m_6443_(LivingEntity.class, reach,
                e -> isVictim(caster, e))) {
            AABB box = e.m_20191_().m_82400_(1.0);
            // Each candidate's box is grown by 1 for easier aiming; an eye inside it counts as
            // distance 0, a ray that misses it as never nearer. Starting bestDistance at range
            // means the nearest hit before the wall wins.
            double distance = box.m_82390_(from) ? 0.0
                    : box.m_82371_(from, to).map(from::m_82554_).orElse(Double.MAX_VALUE);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = e;
            }
        }
        return best;
    }

    // --- the everyday weaponry ------------------------------------------------------------------------------------------

    /**
     * Strikes the living thing the caster looks at, throws it back and hurts everything close to it.
     */
    public boolean unmake(LivingEntity caster) {
        // Uses the wider lookedAt search, so a target near the crosshair within 14 blocks is
        // enough.
        LivingEntity victim = lookedAt(caster, 14.0);
        if (victim == null) return false;
        victim.m_6469_(EternityDamage.wielded("unmade", caster), 40f);
        // Knock-back points away from the caster at horizontal strength 2.4, with 0.9 passed as
        // the upward part.
        Vec3 shove = victim.m_20182_().m_82546_(caster.m_20182_()).m_82541_().m_82490_(2.4);
        EntityDestroyerArmor.shove(victim, shove.f_82479_, 0.9, shove.f_82481_);
        // The victim stands at the centre of this 5-block splash, so it is passed to hurtAround as
        // well as the entities around it.
        hurtAround(caster, victim.m_20182_(), 5.0, EternityDamage.wielded("unmade", caster), 10f, 0.9);
        Director.INSTANCE.cue(caster, new MsgCue((byte) 7, caster.m_19879_(), victim.m_20185_(),
                victim.m_20186_() + victim.m_20206_() / 2f, victim.m_20189_(), 0.0, 0.0, 0.0));
        caster.m_9236_().m_6263_(null, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(),
                EternitySounds.RIFT_IMPACT.get(), SoundSource.PLAYERS, 3f, 1.1f);
        return true;
    }

    /** Lances fired from around the looked-at point through it, cutting through the stone they pass. */
    public boolean lances(LivingEntity caster) {
        Vec3 target = aim(caster, 80.0);
        // Each lance starts 8 to 16 blocks sideways and 6 to 16 blocks above the target. It ends
        // at from + 2.2 × (target − from), so it passes through the target and runs on 1.2 times
        // as far beyond. Delays are 14, 17, and so on up to 29 ticks. Cue 3 is sent now, and cue 4
        // when the lance lands.
        for (int i = 0; i < 6; i++) {
            double a = rand.nextDouble() * Math.PI * 2.0;
            double r = 8.0 + rand.nextDouble() * 8.0;
            Vec3 from = new Vec3(target.f_82479_ + Math.cos(a) * r,
                    target.f_82480_ + 6.0 + rand.nextDouble() * 10.0, target.f_82481_ + Math.sin(a) * r);
            Vec3 to = from.m_82549_(target.m_82546_(from).m_82490_(2.2));
            schedule(caster, Kind.LANCE, from, to, 14 + i * 3);
            Director.INSTANCE.cue(caster, new MsgCue((byte) 3, caster.m_19879_(), from.f_82479_, from.f_82480_,
                    from.f_82481_, to.f_82479_, to.f_82480_, to.f_82481_));
        }
        return true;
    }

    /** A storm of falling stars over a wide area around the looked-at point, each landing after a delay. */
    public boolean starfall(LivingEntity caster) {
        Vec3 centre = aim(caster, 96.0);
        for (int i = 0; i < 14; i++) {
            // The first two stars land within 1.5 blocks of the centre and the other twelve within
            // 14. They fall from 110 blocks above their landing point, shifted up to 15 blocks
            // sideways. The last star has a delay of 24 + 39 + (0 to 4), which is 63 to 67 ticks.
            double spread = i < 2 ? 1.5 : 14.0;
            double x = centre.f_82479_ + (rand.nextDouble() - 0.5) * 2.0 * spread;
            double z = centre.f_82481_ + (rand.nextDouble() - 0.5) * 2.0 * spread;
            Vec3 ground = new Vec3(x, groundY(caster, x, centre.f_82480_, z), z);
            Vec3 from = ground.m_82520_((rand.nextDouble() - 0.5) * 30.0, 110.0, (rand.nextDouble() - 0.5) * 30.0);
            schedule(caster, Kind.STAR, from, ground, 24 + i * 3 + rand.nextInt(5));
            Director.INSTANCE.cue(caster, new MsgCue((byte) 8, caster.m_19879_(), ground.f_82479_, ground.f_82480_,
                    ground.f_82481_, from.f_82479_, from.f_82480_, from.f_82481_));
        }
        return true;
    }

    /** Eruptions from the ground in rings around the looked-at point that throw everything upward. */
    public boolean shatter(LivingEntity caster) {
        Vec3 centre = aim(caster, 48.0);
        // Rings of radius 3, 8, 13 and 18 hold 6, 9, 12 and 15 spires, 42 in all. Each ring is
        // rotated a further 0.4 radians and fires 6 ticks after the one inside it, so the
        // eruptions spread outward. No cue is sent now; each spire sends its own when it lands.
        for (int ring = 0; ring < 4; ring++) {
            double radius = 3.0 + ring * 5.0;
            int spires = 6 + ring * 3;
            for (int i = 0; i < spires; i++) {
                double a = Math.PI * 2.0 * i / spires + ring * 0.4;
                double x = centre.f_82479_ + Math.cos(a) * radius;
                double z = centre.f_82481_ + Math.sin(a) * radius;
                Vec3 foot = new Vec3(x, groundY(caster, x, centre.f_82480_, z), z);
                schedule(caster, Kind.ERUPT, foot, foot.m_82520_(0.0, 26.0, 0.0), 6 + ring * 6);
            }
        }
        return true;
    }

    /** Opens a singularity above the looked-at point, unless that is too close to the caster. */
    public boolean singularity(LivingEntity caster) {
        // Client-side calls do nothing and report failure.
        if (!(caster.m_9236_() instanceof ServerLevel world)) return false;
        Vec3 at = aim(caster, 64.0);
        double y = at.f_82480_ + 3.0;
        // The singularity sits 3 blocks above the aimed point and is refused if that point is
        // within 12 blocks of the caster's feet.
        if (new Vec3(at.f_82479_, y, at.f_82481_).m_82554_(caster.m_20182_()) < 12.0) return false;
        // The configured radius is scaled by 0.6; a configured 20 gives 12.
        double radius = (double) EternityConfig.combat.singularityRadius * 0.6;
        Director.INSTANCE.addSingularity(new Singularity(world, new Vec3(at.f_82479_, y, at.f_82481_), radius, caster));
        Director.INSTANCE.cue(caster, new MsgCue((byte) 5, caster.m_19879_(), at.f_82479_, y, at.f_82481_, radius,
                0.0, 0.0));
        return true;
    }

    /** Teleports the caster to just short of the looked-at point. */
    public boolean riftStep(LivingEntity caster) {
        Vec3 target = aim(caster, 80.0);
        Vec3 from = caster.m_20182_();
        // step back a little so you do not stand in what you aimed at
        Vec3 back = caster.m_20252_(1.0F).m_82490_(-1.2);
        Vec3 land = target.m_82549_(back);
        // Only the height is adjusted by Terrain.safeY; x and z stay at the backed-off point.
        double y = Terrain.safeY(caster.m_9236_(), land.f_82479_, land.f_82480_, land.f_82481_);
        // a caster carried by the armor is moved through it; a player is moved through its connection
        if (EntityDestroyerArmor.carrier(caster) != null) {
            EntityDestroyerArmor.place(caster, land.f_82479_, y, land.f_82481_, caster.m_146908_(), caster.m_146909_());
        } else if (caster instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(land.f_82479_, y, land.f_82481_, caster.m_146908_(), caster.m_146909_());
        } else {
            caster.m_6021_(land.f_82479_, y, land.f_82481_);
        }
        // Clearing the fall distance keeps a fall that was under way before the step from hurting
        // the caster on arrival.
        caster.f_19789_ = 0f;
        // The cue carries both ends of the step, lifted one block; sounds play at the departure
        // and arrival points.
        Director.INSTANCE.cue(caster, new MsgCue((byte) 1, caster.m_19879_(), from.f_82479_, from.f_82480_ + 1.0,
                from.f_82481_, land.f_82479_, y + 1.0, land.f_82481_));
        caster.m_9236_().m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, EternitySounds.ENTITY_GLITCH.get(),
                SoundSource.PLAYERS, 2f, 0.8f);
        caster.m_9236_().m_6263_(null, land.f_82479_, y, land.f_82481_, EternitySounds.RIFT_CLOSE.get(),
                SoundSource.PLAYERS, 2f, 1.4f);
        return true;
    }

    /**
     * Opens a gate to the chosen dimension and coordinates, if the player has the rift gate ability ready.
     */
    public void riftGate(ServerPlayer player, ResourceKey<Level> dimension, double x, double y, double z) {
        // Uses the first rift gate ability the player has.
        Ability found = null;
        for (Ability ability : Ability.getAbilities(player)) {
            if (ability instanceof AbilityRiftGate) {
                found = ability;
                break;
            }
        }
        // A missing ability, a cooldown or spectator mode ends the call silently; only the checks
        // below give the player a reason.
        if (!(found instanceof AbilityRiftGate rift) || rift.isCoolingdown() || player.m_5833_()) return;
        ServerLevel world = player.f_8924_.m_129880_(dimension);
        if (world == null) {
            refuse(player, "gui.eternity.rift_gate.no_dimension");
            return;
        }
        // NaN or infinite coordinates, or x or z beyond 29,999,000, are refused before any gate
        // opens.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 2.9999E07 || Math.abs(z) > 2.9999E07) {
            refuse(player, "gui.eternity.rift_gate.out_of_bounds");
            return;
        }
        // Height is clamped inside the target level's build range; in a level whose top is 320, a
        // y of 500 becomes 319.
        y = Math.max(world.m_141937_() + 1.0, Math.min(world.m_151558_() - 1.0, y));
        Director.INSTANCE.openGate(player, new Director.Destination(dimension, x, y, z));
        // The ability is spent only after the gate has been opened, so refused requests cost
        // nothing.
        rift.spend();
    }

    // --- refusals ---------------------------------------------------------------------------------------------------------

    /**
     * Tells the player why the gate did not open.
     */
    private static void refuse(ServerPlayer player, String langKey) {
        // The message goes to the action bar, not to chat.
        player.m_5661_(Component.m_237115_(langKey).m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    // --- the delayed strikes ----------------------------------------------------------------------------------------------

    private void schedule(LivingEntity caster, Kind kind, Vec3 from, Vec3 to, int delay) {
        // Strikes are queued only for casts made in a server level.
        if (!(caster.m_9236_() instanceof ServerLevel world)) return;
        strikes.add(new Strike(world, caster, kind, from, to, delay));
    }

    /** Ticked on the server: lands the strikes whose delay has run out. */
    void tick() {
        if (strikes.isEmpty()) return;
        List<Strike> due = new ArrayList<>();
        Iterator<Strike> it = strikes.iterator();
        while (it.hasNext()) {
            Strike strike = it.next();
            if (--strike.delay <= 0) {
                due.add(strike);
                it.remove();
            }
        }
        for (Strike strike : due) {
            LivingEntity caster = strike.caster.get();
            // A strike is dropped unlanded when its caster has been collected or is no longer in
            // the level the strike was queued in.
            if (caster == null || caster.m_9236_() != strike.world) continue;
            land(strike, caster);
        }
    }

    /**
     * Lances hurt what they pass through and carve the terrain along their path. Stars explode at
     * their landing point, and eruptions explode at the foot of their column. Block breaking in
     * either explosion depends on Terrain.enabled().
     */
    private void land(Strike strike, LivingEntity caster) {
        ServerLevel world = strike.world;
        switch (strike.kind) {
            case LANCE -> {
                Director.INSTANCE.cue(caster, new MsgCue((byte) 4, caster.m_19879_(), strike.from.f_82479_,
                        strike.from.f_82480_, strike.from.f_82481_, strike.to.f_82479_, strike.to.f_82480_,
                        strike.to.f_82481_));
                world.m_6263_(null, strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
                        EternitySounds.RIFT_CLOSE.get(), SoundSource.PLAYERS, 3f, 1.4f);
                // A box around the segment, widened by 1.5, filters candidates first; a lance does
                // 24 damage only when the segment crosses an entity's box grown by 1.
                AABB reach = new AABB(strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_,
                        strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_).m_82400_(1.5);
                for (LivingEntity e : world.m_6443_(LivingEntity.class, reach,
                        e -> isVictim(caster, e))) {
                    if (e.m_20191_().m_82400_(1.0).m_82371_(strike.from, strike.to).isPresent()) {
                        e.m_6469_(EternityDamage.wielded("lance", caster), 24f);
                    }
                }
                Terrain.carveLine(world, strike.from, strike.to, 1.4, 300);
            }
            case STAR -> {
                Director.INSTANCE.cue(caster, new MsgCue((byte) 4, caster.m_19879_(), strike.from.f_82479_,
                        strike.from.f_82480_, strike.from.f_82481_, strike.to.f_82479_, strike.to.f_82480_,
                        strike.to.f_82481_));
                world.m_255391_(caster, strike.to.f_82479_, strike.to.f_82480_, strike.to.f_82481_, 3.5f, false,
                        Terrain.enabled() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
                hurtAround(caster, strike.to, 4.5, EternityDamage.wielded("starfall", caster), 18f, 1.0);
            }
            case ERUPT -> {
                Director.INSTANCE.cue(caster, new MsgCue((byte) 9, caster.m_19879_(), strike.from.f_82479_,
                        strike.from.f_82480_, strike.from.f_82481_, strike.to.f_82479_, strike.to.f_82480_,
                        strike.to.f_82481_));
                world.m_255391_(caster, strike.from.f_82479_, strike.from.f_82480_, strike.from.f_82481_, 2.5f, false,
                        Terrain.enabled() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
                hurtAround(caster, strike.from, 3.5, EternityDamage.wielded("shatter", caster), 14f, 1.6);
            }
        }
    }

    // --- shared doctrine -----------------------------------------------------------------------------------------------

    private static void hurtAround(LivingEntity caster, Vec3 at, double radius, DamageSource source,
            float damage, double lift) {
        // A cube is used as the coarse search, then each entity's feet position must lie within
        // the sphere of radius around the point.
        AABB box = new AABB(at.f_82479_ - radius, at.f_82480_ - radius, at.f_82481_ - radius,
                at.f_82479_ + radius, at.f_82480_ + radius, at.f_82481_ + radius);
        for (LivingEntity e : caster.m_9236_().m_6443_(LivingEntity.class, box,
                e -> isVictim(caster, e))) {
            if (e.m_20182_().m_82554_(at) > radius) continue;
            e.m_6469_(source, damage);
            Vec3 shove = e.m_20182_().m_82546_(at);
            // The push is 1.1 horizontally away from the point; an entity standing on the point
            // gets only the upward lift.
            shove = shove.m_82556_() < 1e-4 ? Vec3.f_82478_ : shove.m_82541_().m_82490_(1.1);
            EntityDestroyerArmor.shove(e, shove.f_82479_, lift, shove.f_82481_);
        }
    }

    /**
     * Excludes the caster, dead entities, spectators, entities sheltered by the armor, and
     * whatever the caster is riding.
     */
    private static boolean isVictim(LivingEntity caster, LivingEntity entity) {
        return entity != null && entity != caster && entity.m_6084_()
                && !(entity instanceof Player p && p.m_5833_())
                && !EntityDestroyerArmor.sheltered(entity)
                && entity != caster.m_20202_();
    }

    /** The living thing under the crosshair, or failing that the visible one closest to the line of sight. */
    private static LivingEntity lookedAt(LivingEntity caster, double range) {
        // Falls back to the entity most in line with the look direction, within a cone of about
        // 21.6 degrees (dot above 0.93). It must also be within range plus its own width and in
        // the caster's line of sight.
        LivingEntity sighted = sighted(caster, range);
        if (sighted != null) return sighted;
        Vec3 from = caster.m_20299_(1.0F);
        Vec3 look = caster.m_20252_(1.0F);
        LivingEntity best = null;
        double bestDot = 0.93;
        AABB box = caster.m_20191_().m_82400_(range);
        for (LivingEntity e : caster.m_9236_().m_6443_(LivingEntity.class, box,
                e -> isVictim(caster, e))) {
            Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() / 2.0, 0.0).m_82546_(from);
            double dist = to.m_82553_();
            if (dist > range + e.m_20205_()) continue;
            double dot = look.m_82526_(to.m_82541_());
            if (dot > bestDot && caster.m_142582_(e)) {
                bestDot = dot;
                best = e;
            }
        }
        return best;
    }

    /**
     * Scans downward from 12 blocks above nearY, but no higher than one block under the top of the
     * level. It checks at most 60 blocks and stays above the bottom of the level, returning the
     * height above the first solid block in a loaded chunk. For nearY 64 the scan runs from 76
     * down to 17. When nothing is found, nearY is returned unchanged.
     */
    private static double groundY(Entity caster, double x, double nearY, double z) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        Level world = caster.m_9236_();
        int start = (int) Math.min(world.m_151558_() - 1, nearY + 12.0);
        for (int y = start; y > Math.max(world.m_141937_(), start - 60); y--) {
            m.m_122169_(x, y, z);
            if (world.m_46749_(m) && world.m_8055_(m).m_280555_()) return y + 1;
        }
        return nearY;
    }

    private enum Kind {LANCE, STAR, ERUPT}

    /**
     * The level is fixed when the strike is queued, and the caster is weakly held so that a
     * pending strike does not keep a removed entity alive; delay is counted down by tick.
     */
    private static final class Strike {
        final ServerLevel world;
        final java.lang.ref.WeakReference<LivingEntity> caster;
        final Kind kind;
        final Vec3 from;
        final Vec3 to;
        int delay;

        Strike(ServerLevel world, LivingEntity caster, Kind kind, Vec3 from, Vec3 to, int delay) {
            this.world = world;
            this.caster = new java.lang.ref.WeakReference<>(caster);
            this.kind = kind;
            this.from = from;
            this.to = to;
            this.delay = delay;
        }
    }
}
