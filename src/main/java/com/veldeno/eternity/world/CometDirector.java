/*
 * Drives a single, saved comet through a cycle of phases on the server tick: dormant, passing over
 * a player, cracking, shattered or departing. The persistent CometData holds the clock, phase,
 * position, damage and relic, while this singleton keeps only the live body entity and per-tick
 * motion, which are rebuilt from that data. Appearances come from a once-a-minute random roll or a
 * promise to one player. While passing, the comet moves, keeps a body near players, burns those in
 * its heat and takes hits until its damage reaches the configured health. It then cracks for a
 * fixed time and shatters into a floating relic, and clients are kept in step through periodic
 * syncs and one-off event messages.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.entity.EntityCosmicComet;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgComet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runs the cosmic comet cycle: it appears over a player, passes through the dimension with a burning
 * heat shell, can be struck until it cracks open and shatters, and leaves a relic behind.
 */
public final class CometDirector {

    /**
     * The one shared director; its constructor is private, so every handler and caller works on
     * this instance and its cached data.
     */
    public static final CometDirector INSTANCE = new CometDirector();

    /**
     * 20 ticks a second times 60, so 1200 ticks; used for the appearance roll and the space visit
     * limit.
     */
    private static final int TICKS_PER_MINUTE = 20 * 60;
    /** Ticks the comet cracks open before the burst. */
    private static final int CRACK_TICKS = 100;
    /** Ticks it takes to drift away before going dormant. */
    private static final int DEPART_TICKS = 120;
    /** How often the comet state is re-sent to viewers. */
    private static final int SYNC_INTERVAL = 5;

    /**
     * Drives the appearance rolls, the start point and course in appear, and nothing else.
     */
    private final Random rand = new Random();
    /**
     * Lazily filled by data(); null until the first call and again after reset().
     */
    private CometData data;
    /**
     * The live entity standing in for the comet; only the director's own updateBody and appear
     * create or clear it, and claim/strike compare against it by identity.
     */
    private EntityCosmicComet body;
    /**
     * Speed multiplier on the stored velocity while passing, eased toward 1.0 or 0.12 each tick.
     */
    private double pace = 1.0;
    /**
     * The displacement applied on the most recent tick, sent with every sync; zeroed while
     * cracking.
     */
    private double lastDx;
    private double lastDy;
    private double lastDz;
    /** True while {@link #melee} drives a vanilla attack, so {@link #onAttack} lets it through. */
    private boolean striking;

    private CometDirector() {
    }

    /**
     * Drops every cached value so the next data() call fetches CometData afresh instead of holding
     * a stale instance.
     */
    public void reset() {
        data = null;
        body = null;
        pace = 1.0;
        lastDz = lastDy = lastDx = 0;
        striking = false;
    }

    /**
     * Fetches the saved comet state once and caches it; every public entry point goes through here
     * rather than the field.
     */
    public CometData data() {
        if (data == null) {
            data = CometData.get();
        }
        return data;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The handler fires in both tick phases; acting on END only keeps the clock at one step
        // per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null) {
            return;
        }

        // With nobody online the clock stops, so promise delays and the departure and escape
        // timers count only ticks with players present.
        var players = server.m_6846_().m_11314_();
        if (players.isEmpty()) {
            return;
        }

        CometData d = data();
        d.clock++;

        // Every 200 ticks (10 seconds) the same call that follows every state change runs, so the
        // steadily advancing clock is covered even when nothing else changes.
        if (d.clock % 200 == 0) {
            d.m_77762_();
        }

        // SHATTERED falls into the empty default, so no roll or promise runs until restore()
        // returns the comet to DORMANT.
        switch (d.phase) {
            case DORMANT -> {
                // A due promise is checked every 20 ticks; since every minute mark is also a
                // multiple of 20, a due promise always wins over the random roll, while a promise
                // not yet due leaves the roll running.
                if (d.promised != null && d.clock >= d.promiseAt && d.clock % 20 == 0) {
                    keepPromise(d, server);
                } else if (d.clock % TICKS_PER_MINUTE == 0 && EternityConfig.comet.enabled) {
                    rollAppearance(players);
                }
            }
            case PASSING -> tickPassing(d);
            case CRACKING -> tickCracking(server, d);
            case DEPARTING -> tickDeparting(d);
            default -> {
            }
        }

        // Periodic position sync while visible; one-off events are sent separately by the methods
        // that cause them.
        if (d.isVisible() && d.clock % SYNC_INTERVAL == 0) {
            sync(d);
        }

        // Relic upkeep runs every second, independent of the comet's phase.
        if (d.relic != null && d.clock % 20 == 0) {
            tickRelic(d);
        }
    }

    /**
     * Promise the comet to a player: it appears over them once {@code delayTicks} have passed.
     * Ignored while the comet is cracking or shattered.
     */
    public void promise(ServerPlayer player, int delayTicks) {
        // A promise made while PASSING or DEPARTING is stored but only acted on once the cycle is
        // back to DORMANT. A new promise replaces any earlier one.
        CometData d = data();
        if (d.phase == CometData.Phase.SHATTERED || d.phase == CometData.Phase.CRACKING) {
            return;
        }
        d.promised = player.m_20148_();
        // For example, at clock 1000 with a 600-tick delay, promiseAt is 1600 and the comet comes
        // at the first 20-tick check from then on where the player qualifies.
        d.promiseAt = d.clock + delayTicks;
        d.m_77762_();
    }

    /** Bring the promised comet to its player once they are alive and in the overworld. */
    private void keepPromise(CometData d, MinecraftServer server) {
        // The promise is kept by player id, so a player who logged out keeps it and receives the
        // comet after returning.
        ServerPlayer player = server.m_6846_().m_11259_(d.promised);
        if (player == null || player.m_9236_().m_46472_() != net.minecraft.world.level.Level.f_46428_
                || player.m_5833_() || !player.m_6084_()) {
            return; // wait out their absence or their death
        }
        // Cleared before appearing, so a failure later in appear cannot make the same promise fire
        // twice.
        d.promised = null;
        d.m_77762_();
        appear(player, false);
    }

    /**
     * Sorts non-skipped players into the configured space dimension and the same dimension key
     * keepPromise requires; players anywhere else are never chosen.
     */
    private void rollAppearance(List<ServerPlayer> players) {
        List<ServerPlayer> spaced = new ArrayList<>();
        List<ServerPlayer> overworld = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (p.m_5833_()) {
                continue;
            }
            if (Dimensions.is(p.m_9236_(), EternityConfig.comet.spaceDimension)) {
                spaced.add(p);
            } else if (p.m_9236_().m_46472_() == net.minecraft.world.level.Level.f_46428_) {
                overworld.add(p);
            }
        }

        // Space gets the first roll; otherwise the overworld gets its own, each over a random player there.
        if (!spaced.isEmpty() && rand.nextDouble() < 1.0 / (EternityConfig.comet.spaceMeanHours * 60)) {
            appear(spaced.get(rand.nextInt(spaced.size())), true);
        } else if (!overworld.isEmpty() && rand.nextDouble() < 1.0 / (EternityConfig.comet.overworldMeanHours * 60)) {
            appear(overworld.get(rand.nextInt(overworld.size())), false);
        }
    }

    /** Set the comet on its course, passing through {@code player}'s sky. */
    public void appear(ServerPlayer player, boolean space) {
        // Any existing body is removed first, so an appearance always starts with a fresh entity
        // spawned by updateBody.
        CometData d = data();
        vanish();

        d.dimension = player.m_9236_().m_46472_();
        d.space = space;
        // (dx, dz) is the unit direction of travel; (-dz, dx) is the sideways direction used for
        // the offset.
        double angle = rand.nextDouble() * Math.PI * 2.0;
        double dx = Math.cos(angle);
        double dz = Math.sin(angle);

        double far;
        double offset;
        if (space) {
            // Far enough along its path that the player sees it coming; the course runs on past them.
            far = 500.0 + rand.nextDouble() * 600.0;
            // The start lies 500 to 1100 blocks behind the player along the course and up to 150
            // blocks to either side.
            offset = (rand.nextDouble() - 0.5) * 300.0;
        } else {
            // Overworld: start just inside the server's view range, so it is seen coming in.
            double sight = sightRange(d);
            far = sight * 0.95;
            offset = (rand.nextDouble() - 0.5) * sight * 0.6;
        }
        // Stepping back by far and sideways by offset makes the straight path pass the player at a
        // closest horizontal distance of |offset|. With angle 0 (dx 1, dz 0), far 800 and offset
        // 100, the comet starts at player x - 800, z + 100 and flies in +x, passing 100 blocks to
        // one side.
        d.x = player.m_20185_() - dx * far - dz * offset;
        d.z = player.m_20189_() - dz * far + dx * offset;
        d.y = space
                ? EternityConfig.comet.spaceAltitude + (rand.nextDouble() - 0.5) * 60.0
                : EternityConfig.comet.overworldAltitude + (rand.nextDouble() - 0.5) * 80.0;

        // The configured speed is per second; dividing by 20 gives blocks per tick.
        double speed = (space ? EternityConfig.comet.spaceSpeed : EternityConfig.comet.overworldSpeed) / 20.0;
        d.vx = dx * speed;
        d.vy = 0;
        d.vz = dz * speed;

        d.phase = CometData.Phase.PASSING;
        d.stageTicks = 0;
        d.lostTicks = 0;
        d.m_77762_();
        // Each new pass starts at full glide even if the previous one ended slowed down.
        pace = 1.0;

        // The appear event goes only to the comet's dimension, followed at once by a full sync so
        // clients need not wait for the next 5-tick sync.
        EternityNetwork.sendToDimension(MsgComet.event(MsgComet.APPEAR, space, d.x, d.y, d.z, (float) radius(d)), d.dimension);
        sync(d);
    }

    private void tickPassing(CometData d) {
        d.stageTicks++;

        // Disabling comets in the config sends a passing comet away on its next tick rather than
        // freezing it.
        if (!EternityConfig.comet.enabled) {
            depart();
            return;
        }

        ServerLevel level = ServerLifecycleHooks.getCurrentServer().m_129880_(d.dimension);
        // With the dimension not loaded, horizontal is infinite and felt is false, so the comet
        // glides on at full pace and the escape timer keeps counting.
        double horizontal = level == null ? Double.MAX_VALUE : nearestHorizontal(level, d.x, d.z);
        boolean felt = level != null && nearestSurface(level, d) < heatRange(d);

        // Glide at full speed through an empty sky; once a player is within the heat, ease down to a crawl.
        double target = felt ? 0.12 : 1.0;
        // Eases 2% of the remaining gap per tick; going from 1.0 toward 0.12, the gap shrinks by a
        // factor 0.98 each tick, so it is about halved after 35 ticks.
        pace += (target - pace) * 0.02;

        lastDx = d.vx * pace;
        // A slow vertical bob on top of the flat course: 0.03 * pace blocks per tick, with a
        // period of about 628 ticks (2π / 0.01).
        lastDy = d.vy * pace + Math.sin(d.stageTicks * 0.01) * 0.03 * pace;
        lastDz = d.vz * pace;
        d.x += lastDx;
        d.y += lastDy;
        d.z += lastDz;

        // lostTicks counts consecutive ticks with no non-skipped player within sight horizontally;
        // any player coming back into range resets it.
        d.lostTicks = horizontal < sightRange(d) ? 0 : d.lostTicks + 1;
        if (d.lostTicks > EternityConfig.comet.escapeSeconds * 20) {
            depart();
            return;
        }
        // In space the visit is limited: once it is over, the comet leaves unless someone is within its heat.
        if (d.space && !felt && d.stageTicks > EternityConfig.comet.spaceVisitMinutes * TICKS_PER_MINUTE) {
            depart();
            return;
        }

        if (level != null) {
            updateBody(level, d, horizontal);
            // Burns every 10 ticks at half strength each (see burn), so the configured heat is
            // dealt per second.
            if (d.stageTicks % 10 == 0) {
                burn(level, d, 1.0f);
            }
        }
    }

    private void tickCracking(MinecraftServer server, CometData d) {
        d.stageTicks++;
        // The comet holds still while cracking; zeroing the motion stops clients carrying it along
        // with the last passing step.
        lastDz = lastDy = lastDx = 0;

        ServerLevel level = ServerLifecycleHooks.getCurrentServer().m_129880_(d.dimension);
        if (level != null) {
            updateBody(level, d, nearestHorizontal(level, d.x, d.z));
            if (d.stageTicks % 10 == 0) {
                // 1.5 times the passing heat while cracking.
                burn(level, d, 1.5f);
            }
            if (d.stageTicks % 20 == 0) {
                // Pitch climbs with progress: 0.6 at tick 20, 1.4 at tick 100.
                level.m_6263_(null, d.x, d.y, d.z, EternitySounds.COMET_IMPACT.get(),
                        SoundSource.HOSTILE, 10.0f, 0.4f + d.stageTicks / (float) CRACK_TICKS);
            }
        }

        // At CRACK_TICKS (100 ticks, 5 seconds) the comet shatters.
        if (d.stageTicks >= CRACK_TICKS) {
            shatter(server, d);
        }
    }

    private void tickDeparting(CometData d) {
        d.stageTicks++;
        // Flies off along its horizontal heading; a velocity too small to normalise falls back to
        // +x.
        double horizontal = Math.sqrt(d.vx * d.vx + d.vz * d.vz);
        double dx = horizontal < 1.0E-6 ? 1.0 : d.vx / horizontal;
        double dz = horizontal < 1.0E-6 ? 0.0 : d.vz / horizontal;
        // Speed grows by 0.08 each tick, from 0.58 to 10.1 blocks per tick at tick 120, and climbs
        // at 0.35 of that speed, so it rises as it leaves.
        double speed = 0.5 + d.stageTicks * 0.08;

        lastDx = dx * speed;
        lastDy = speed * 0.35;
        lastDz = dz * speed;
        d.x += lastDx;
        d.y += lastDy;
        d.z += lastDz;

        // The final position stays stored; the next appear overwrites it.
        if (d.stageTicks >= DEPART_TICKS) {
            d.phase = CometData.Phase.DORMANT;
            d.stageTicks = 0;
            d.m_77762_();
            EternityNetwork.sendToDimension(MsgComet.hide(), d.dimension);
        }
    }

    /** Send a passing comet away; it accelerates out of sight and then goes dormant. */
    public void depart() {
        CometData d = data();
        // Only a passing comet can depart; calls in any other phase do nothing, which also keeps
        // tickPassing's several depart paths from repeating.
        if (d.phase != CometData.Phase.PASSING) {
            return;
        }
        // The body goes first, so nothing can be struck or burned during the departure.
        vanish();
        d.phase = CometData.Phase.DEPARTING;
        d.stageTicks = 0;
        d.lostTicks = 0;
        d.m_77762_();
        EternityNetwork.sendToDimension(MsgComet.event(MsgComet.DEPART, d.space, d.x, d.y, d.z, (float) radius(d)), d.dimension);
        sync(d);
    }

    // ------------------------------------------------------------------------------------------
    // the body
    // ------------------------------------------------------------------------------------------

    /** True if the entity is the comet's current body. */
    public boolean claim(EntityCosmicComet entity) {
        // Identity check against the live body; a leftover entity from an earlier pass is not
        // claimed.
        return entity == body;
    }

    @Nullable
    public EntityCosmicComet body() {
        return body;
    }

    /** Spawn, retire or move the live body. Its integrity mirrors the damage taken. */
    private void updateBody(ServerLevel level, CometData d, double horizontal) {
        // Forgets a body that was removed or never added to the world, so a new one can be spawned
        // below.
        if (body != null && (body.m_213877_() || !body.isAddedToWorld())) {
            body = null;
        }

        // The column at y 64 stands for the comet's chunk. The body spawns inside range but is
        // only removed beyond range + 48, a 48-block margin that keeps it from flickering in and
        // out at the boundary.
        double range = radius(d) + heatRange(d) + 48.0;
        boolean loaded = level.m_46749_(BlockPos.m_274561_(d.x, 64, d.z));
        if (body != null && (body.m_9236_() != level || !loaded || horizontal > range + 48.0)) {
            vanish();
        }

        float bodyRadius = (float) hitRadius(d);
        if (body == null && loaded && horizontal < range) {
            EntityCosmicComet c = new EntityCosmicComet(level);
            c.setRadius(bodyRadius);
            // Entity positions are at their base, so the body sits bodyRadius below the comet's
            // centre.
            c.m_7678_(d.x, d.y - bodyRadius, d.z, 0, 0);
            body = c;
            level.m_7967_(c);
        }

        if (body != null) {
            // Resize only on change.
            if (body.getRadius() != bodyRadius) { // resize only on change
                body.setRadius(bodyRadius);
            }
            body.m_6034_(d.x, d.y - bodyRadius, d.z);
            // Integrity is recomputed from the saved damage each tick, so a wound() landing
            // between ticks shows on the body here.
            body.setIntegrity(integrity(d));
        }
    }

    /**
     * Removes the live entity and forgets it; safe to call with no body.
     */
    private void vanish() {
        if (body != null) {
            body.m_146870_();
            body = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // damage from the heat
    // ------------------------------------------------------------------------------------------

    /** Burn everything caught in the heat, hotter the closer it stands. */
    private void burn(ServerLevel level, CometData d, float scale) {
        // The box is a cube of half-width reach; heat() then trims it to a sphere by returning 0
        // outside.
        Vec3 centre = centre(d);
        double reach = radius(d) + heatRange(d);
        AABB area = new AABB(centre.f_82479_ - reach, centre.f_82480_ - reach, centre.f_82481_ - reach,
                centre.f_82479_ + reach, centre.f_82480_ + reach, centre.f_82481_ + reach);

        for (LivingEntity e : level.m_6443_(LivingEntity.class, area, CometDirector::burnable)) {
            double proximity = heat(d, e);
            if (proximity <= 0) {
                continue;
            }
            e.f_19802_ = 0; // clear hurt immunity so each burn lands
            // Damage per burn is heatPerSecond * proximity² * scale / 2; with heatPerSecond 10 and
            // proximity 0.5 a passing burn deals 1.25, twice a second.
            e.m_6469_(EternityDamage.cometHeat(), heatPerSecond(d, e) * (float) (proximity * proximity) * scale / 2.0f);
            // Only those in the inner part of the heat also catch fire.
            if (proximity > 0.3) {
                e.m_20254_(3);
            }
        }
    }

    /** 1 at the shell's surface, fading to 0 at the far edge of the heat. */
    private double heat(CometData d, Entity entity) {
        // Distance is measured from the core radius, not the larger hit shell. With radius 10 and
        // heat range 40, an entity 30 blocks from the centre is 20 from the surface and gets 0.5;
        // inside the core the value clamps to 1.
        double surface = entityCentre(entity).m_82554_(centre(d)) - radius(d);
        return Mth.m_14008_(1.0 - surface / heatRange(d), 0.0, 1.0);
    }

    /** How hard the heat burns a given being, before the square of its nearness is applied. */
    private static float heatPerSecond(CometData d, LivingEntity victim) {
        // Space heat is unscaled; the overworld applies overworldHeatScale.
        double difficulty = d.space ? 1.0 : EternityConfig.comet.overworldHeatScale;
        // A flat base plus a share of the victim's own health, so beings with more health take
        // more.
        return (float) ((EternityConfig.comet.heatDamage + EternityConfig.comet.heatMaxHealthShare * EntityDestroyerArmor.health(victim)) * difficulty);
    }

    private static boolean burnable(@Nullable LivingEntity entity) {
        // The comet's own body and dead entities are never burned; the same filter decides who
        // flare and shatter may damage.
        if (entity == null || entity instanceof EntityCosmicComet || !entity.m_6084_()) {
            return false;
        }
        // Sheltered entities are immune.
        if (EntityDestroyerArmor.sheltered(entity)) {
            return false;
        }
        // Spectators and creative players are not burned.
        Entity soul = EntityDestroyerArmor.soul(entity);
        return !(soul instanceof Player p) || (!p.m_5833_() && !p.m_7500_());
    }

    // ------------------------------------------------------------------------------------------
    // striking it
    // ------------------------------------------------------------------------------------------

    /**
     * A hit has landed on the body. Returns true if it counted as damage, false if it was rejected or
     * out of reach.
     */
    public boolean strike(EntityCosmicComet entity, DamageSource source, float amount) {
        CometData d = data();
        // Hits on a stale body, or outside the passing phase, count for nothing.
        if (entity != body || d.phase != CometData.Phase.PASSING) {
            return false;
        }
        Entity attacker = source.m_7639_();
        // Only living attackers in the comet's own level count.
        if (!(attacker instanceof LivingEntity) || attacker.m_9236_() != entity.m_9236_()
                || attacker instanceof Player p && p.m_5833_()) {
            return false;
        }

        Level level = entity.m_9236_();
        Vec3 centre = centre(d);
        double r = radius(d);

        Vec3 eyes = attacker.m_20299_(1.0f);
        Vec3 out = eyes.m_82546_(centre);
        // The hit point lies on the core sphere on the attacker's side; an attacker exactly at the
        // centre falls back to straight up.
        out = out.m_82556_() < 1.0E-6 ? new Vec3(0, 1, 0) : out.m_82541_();
        Vec3 hitPoint = centre.m_82549_(out.m_82490_(r));

        // Reach is measured from the attacker's eyes to the shell, not the core, so the larger
        // hitRadius sets how close one must be.
        double reach = eyes.m_82554_(centre) - hitRadius(d);
        if (reach > strikeReach(d)) {
            cue(d, MsgComet.REPELLED, hitPoint, 0);
            level.m_6263_(null, hitPoint.f_82479_, hitPoint.f_82480_, hitPoint.f_82481_,
                    SoundEvents.f_11937_, SoundSource.HOSTILE, 3.0f, 0.6f);
            return false;
        }

        // A single hit is capped at a fraction of the comet's health.
        double max = EternityConfig.comet.health;
        // With health 1000 and maxHitFraction 0.05, no single hit deals more than 50.
        float dealt = (float) Math.min(amount, max * EternityConfig.comet.maxHitFraction);
        // Written as a negated comparison so zero, negative and NaN amounts are all rejected.
        if (!(dealt > 0.0f)) {
            return false;
        }

        // Damage saturates at the configured health.
        d.damage = (float) Math.min(max, d.damage + dealt);
        // Only server players are credited as breaker; other attackers leave the previous name in
        // place.
        if (attacker instanceof ServerPlayer) {
            d.breaker = attacker.m_7755_().getString();
        }
        d.m_77762_();
        entity.setIntegrity(integrity(d));
        cue(d, MsgComet.HIT, hitPoint, (float) r);

        // Each tenth of its health lost sets off a flare.
        if (d.damage >= max) {
            beginCracking(d);
        } else {
            // Tenths lost, rounded down: 350 of 1000 gives 3. One flare fires per new highest
            // tenth, so a big hit skipping several tenths fires only once.
            int tenth = (int) (d.damage / max * 10);
            if (tenth > d.flares) {
                d.flares = tenth;
                flare(level, d);
            }
        }
        return true;
    }

    /** Performs a player's melee attack on the comet body, if it is within reach. */
    public void melee(ServerPlayer player, int entityId) {
        // The same gate as strike, plus a match on the body's entity id, so a stale or wrong id
        // does nothing.
        if (body == null || body.m_19879_() != entityId || body.m_9236_() != player.m_9236_()
                || player.m_5833_() || data().phase != CometData.Phase.PASSING) {
            return;
        }
        Vec3 eyes = player.m_20299_(1.0f);
        // Uses the body's own centre and radius, which updateBody keeps on the data's shell radius
        // and position.
        double reach = eyes.m_82554_(body.centre()) - body.getRadius();
        if (reach > strikeReach(data())) {
            return;
        }

        // The attack goes through the vanilla path; the flag lets it past onAttack.
        striking = true;
        // The finally clears the flag even if the attack throws, so later attacks are not let
        // through.
        try {
            player.m_5706_(body);
        } finally {
            striking = false;
        }
    }

    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        // Server-side attacks on the comet are cancelled unless they come through melee().
        if (event.getTarget() instanceof EntityCosmicComet && !event.getEntity().m_9236_().f_46443_ && !striking) {
            event.setCanceled(true);
        }
    }

    /** A hot release of the shell: shove and scorch everything huddled near it. */
    private void flare(Level level, CometData d) {
        Vec3 centre = centre(d);
        // Reaches half as far into the heat as burn does.
        double reach = radius(d) + heatRange(d) * 0.5;
        AABB area = new AABB(centre.f_82479_ - reach, centre.f_82480_ - reach, centre.f_82481_ - reach,
                centre.f_82479_ + reach, centre.f_82480_ + reach, centre.f_82481_ + reach);

        // Spectators and sheltered entities are skipped entirely; others such as creative players
        // are still shoved even though burnable refuses to damage them.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area, e ->
                e != null && !(e instanceof EntityCosmicComet)
                        && !(e instanceof Player p && p.m_5833_())
                        && !EntityDestroyerArmor.sheltered(e))) {
            Vec3 away = entityCentre(e).m_82546_(centre);
            double dist = away.m_82553_();
            if (dist > reach) {
                continue;
            }
            // Linear falloff: 1 at the centre, 0 at the edge of the reach.
            double force = 1.0 - dist / reach;

            if (burnable(e)) {
                e.f_19802_ = 0;
                // One unsquared dose of the per-second heat, scaled by nearness.
                e.m_6469_(EternityDamage.cometHeat(), heatPerSecond(d, e) * (float) force);
            }
            Vec3 dir = dist < 1.0E-3 ? new Vec3(0, 1, 0) : away.m_82490_(1.0 / dist);
            // Push strength runs from 1.5 at the edge to 4.5 at the centre, with up to 0.4 extra
            // lift.
            double power = 1.5 + 3.0 * force;
            EntityDestroyerArmor.shove(e, dir.f_82479_ * power, dir.f_82480_ * power + 0.4 * force, dir.f_82481_ * power);
        }
        EternityNetwork.sendToDimension(MsgComet.event(MsgComet.FLARE, d.space, centre.f_82479_, centre.f_82480_, centre.f_82481_, (float) reach), d.dimension);
    }

    private void beginCracking(CometData d) {
        d.phase = CometData.Phase.CRACKING;
        d.stageTicks = 0;
        // The phase switch comes first, so strike rejects any further hits from this point.
        d.m_77762_();

        ServerLevel level = ServerLifecycleHooks.getCurrentServer().m_129880_(d.dimension);
        if (level != null) {
            level.m_6263_(null, d.x, d.y, d.z, SoundEvents.f_11860_, SoundSource.HOSTILE, 24.0f, 0.5f);
            level.m_6263_(null, d.x, d.y, d.z, EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 16.0f, 0.5f);
        }
        EternityNetwork.sendToDimension(MsgComet.event(MsgComet.CRACK, d.space, d.x, d.y, d.z, (float) radius(d)), d.dimension);
        // An immediate sync so clients see the cracking stage without waiting for the next
        // periodic one.
        sync(d);
    }

    private void shatter(MinecraftServer server, CometData d) {
        ServerLevel level = server.m_129880_(d.dimension);
        Vec3 centre = centre(d);
        double r = radius(d);

        // Blast radius is the core plus 60% of the heat range.
        double blast = r + heatRange(d) * 0.6;
        // The body is removed before the area query, so the comet's own entity is not hit by its
        // blast.
        vanish();

        AABB area = new AABB(centre.f_82479_ - blast, centre.f_82480_ - blast, centre.f_82481_ - blast,
                centre.f_82479_ + blast, centre.f_82480_ + blast, centre.f_82481_ + blast);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, area,
                e -> e != null && !(e instanceof Player p && p.m_5833_()) && !EntityDestroyerArmor.sheltered(e))) {
            Vec3 out = entityCentre(e).m_82546_(centre);
            double dist = out.m_82553_();
            double force = 1.0 - dist / blast;
            if (force <= 0) {
                continue;
            }
            if (burnable(e)) {
                e.f_19802_ = 0;
                // Blast damage is (0.6 * health + 20) * force; a being with 20 health at the
                // centre takes 32.
                e.m_6469_(EternityDamage.cometBlast(), (float) ((EntityDestroyerArmor.health(e) * 0.6 + 20.0) * force));
            }
            Vec3 dir = dist < 1.0E-3 ? new Vec3(0, 1, 0) : out.m_82490_(1.0 / dist);
            // Push strength runs from 2 at the edge to 7 at the centre, with up to 0.6 extra lift.
            double power = 2.0 + 5.0 * force;
            EntityDestroyerArmor.shove(e, dir.f_82479_ * power, dir.f_82480_ * power + 0.6 * force, dir.f_82481_ * power);
        }

        // The relic's id and spot are saved, so tickRelic can track it across restarts.
        Entity relic = reveal(level, centre);
        d.relic = relic.m_20148_();
        d.relicDim = d.dimension;
        d.relicX = centre.f_82479_;
        d.relicY = centre.f_82480_;
        d.relicZ = centre.f_82481_;

        d.phase = CometData.Phase.SHATTERED;
        d.stageTicks = 0;
        d.m_77762_();
        EternityNetwork.sendToDimension(MsgComet.event(MsgComet.SHATTER, d.space, centre.f_82479_, centre.f_82480_, centre.f_82481_, (float) r), d.dimension);

        // With no credited breaker the message names "Someone".
        MutableComponent msg = Component.m_237110_("eternity.comet.shattered", d.breaker.isEmpty() ? "Someone" : d.breaker);
        msg.m_6270_(msg.m_7383_().m_131140_(ChatFormatting.LIGHT_PURPLE));
        server.m_6846_().m_240416_(msg, false);
        // The breaker is looked up by the stored string; if no online player matches, no
        // advancement is granted.
        ServerPlayer breaker = server.m_6846_().m_11255_(d.breaker);
        if (breaker != null) {
            Advancements.grant(breaker, "root");
            Advancements.grant(breaker, "comet_breaker");
        }
    }

    /**
     * Drop the relic item at the comet's centre, using the item's custom entity if it has one, and
     * leave it floating and motionless.
     */
    private static Entity reveal(ServerLevel level, Vec3 centre) {
        // Only the chunk column matters here, so y is fixed at 64 as elsewhere in this class.
        BlockPos origin = BlockPos.m_274561_(centre.f_82479_, 64, centre.f_82481_);
        level.m_46865_(origin); // load the chunk it drops into

        ItemStack stack = new ItemStack(EternityItems.ASTRAL_REGULATOR.get());
        Entity drop = new ItemEntity(level, centre.f_82479_, centre.f_82480_, centre.f_82481_, stack);
        // An item that supplies its own entity replaces the plain ItemEntity, but only if it
        // actually returns one.
        if (stack.m_41720_().hasCustomEntity(stack)) {
            Entity custom = stack.m_41720_().createEntity(level, drop, stack);
            if (custom != null) {
                drop = custom;
            }
        }
        if (drop instanceof ItemEntity item) {
            item.m_149678_();
        }
        drop.m_20242_(true);
        drop.m_146915_(true);
        drop.m_20256_(Vec3.f_82478_);
        // Repositioned after the flags are set, in case a custom entity was created elsewhere.
        drop.m_6034_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
        level.m_7967_(drop);
        return drop;
    }

    /** Keep the relic marked until it is gone. */
    private void tickRelic(CometData d) {
        ServerLevel level = ServerLifecycleHooks.getCurrentServer().m_129880_(d.relicDim);
        if (level != null) {
            Entity relic = level.m_8791_(d.relic);
            // A relic not found in an unloaded chunk is kept at its last known spot; only a
            // missing relic in a loaded chunk counts as gone.
            if (relic == null || relic.m_213877_()) {
                if (level.m_46749_(BlockPos.m_274561_(d.relicX, 64, d.relicZ))) {
                    // Missing although its chunk is loaded: it has been taken or destroyed.
                    d.relic = null;
                    d.m_77762_();
                    EternityNetwork.sendToDimension(MsgComet.event(MsgComet.RELIC_GONE, false, 0, 0, 0, 0), d.relicDim);
                    return;
                }
            } else {
                d.relicX = relic.m_20185_();
                // Tracked at the relic's mid-height rather than its base.
                d.relicY = relic.m_20186_() + relic.m_20206_() / 2.0;
                d.relicZ = relic.m_20189_();
            }
        }
        // tickRelic runs every 20 ticks, so this broadcasts on every second call, once every 2
        // seconds, even when the relic's level is not loaded.
        if (d.clock % 40 == 0) {
            EternityNetwork.sendToDimension(relicMessage(d), d.relicDim);
        }
    }

    private static MsgComet relicMessage(CometData d) {
        return MsgComet.event(MsgComet.RELIC, false, d.relicX, d.relicY, d.relicZ, 0);
    }

    // ------------------------------------------------------------------------------------------
    // weakening it
    // ------------------------------------------------------------------------------------------

    /** Deal a fraction of the comet's health as damage, credited to {@code by}. */
    public void wound(double fraction, String by) {
        CometData d = data();
        double max = EternityConfig.comet.health;
        // With health 1000, fraction 0.25 from zero damage gives 250 damage and flares 2.
        d.damage = (float) Math.min(max, d.damage + max * fraction);
        // Flares are set to the current tenth, so no flares fire for the tenths this wound covers.
        d.flares = (int) (d.damage / max * 10);
        d.breaker = by;
        d.m_77762_();
        if (d.phase == CometData.Phase.PASSING && d.damage >= max) {
            beginCracking(d);
        }
    }

    /** Heal it completely, clear the relic and return it to dormancy. */
    public void restore() {
        CometData d = data();
        vanish();
        d.phase = CometData.Phase.DORMANT;
        d.damage = 0;
        d.flares = 0;
        d.stageTicks = 0;
        d.lostTicks = 0;
        d.breaker = "";
        d.relic = null;
        d.m_77762_();
        EternityNetwork.sendToAll(MsgComet.hide());
        EternityNetwork.sendToAll(MsgComet.event(MsgComet.RELIC_GONE, false, 0, 0, 0, 0));
    }

    // ------------------------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------------------------

    public Vec3 centre(CometData d) {
        // A fresh vector each call; callers never change the stored position through it.
        return new Vec3(d.x, d.y, d.z);
    }

    /**
     * Currently the same for every state; the parameter is not read.
     */
    public double radius(CometData d) {
        return EternityConfig.comet.radius;
    }

    /** The shell — what can be walked into and struck. Larger than the core inside it. */
    public double hitRadius(CometData d) {
        // With radius 10 the shell is 27.
        return radius(d) * 2.2 + 5.0;
    }

    public double heatRange(CometData d) {
        return d.space ? EternityConfig.comet.spaceHeatRange : EternityConfig.comet.overworldHeatRange;
    }

    public float integrity(CometData d) {
        // Fraction of health left, clamped to 0..1; 250 damage of 1000 gives 0.75.
        return Mth.m_14036_(1.0f - d.damage / (float) EternityConfig.comet.health, 0, 1);
    }

    private static double strikeReach(CometData d) {
        return EternityConfig.comet.strikeReach;
    }

    /** How far away a player can be and still have the comet within view. */
    public double sightRange(CometData d) {
        // The server's view distance in chunks times 16, at least 64; 10 chunks gives 160, the
        // same default used when no server runs. Space may extend it by the configured sight
        // range.
        var server = ServerLifecycleHooks.getCurrentServer();
        double view = server == null ? 160.0 : Math.max(64.0, server.m_6846_().m_11312_() * 16.0);
        return d.space ? Math.max(view, EternityConfig.comet.spaceSightRange) : view;
    }

    /**
     * Returns Double.MAX_VALUE when the level holds no non-skipped player, which counts as out of
     * sight and out of range.
     */
    private static double nearestHorizontal(Level level, double x, double z) {
        double best = Double.MAX_VALUE;
        for (Player p : level.m_6907_()) {
            if (p.m_5833_()) {
                continue;
            }
            double dx = p.m_20185_() - x;
            double dz = p.m_20189_() - z;
            best = Math.min(best, Math.sqrt(dx * dx + dz * dz));
        }
        return best;
    }

    /**
     * Distance from each player's centre to the core surface; negative for a player inside the
     * core, which still counts as within the heat.
     */
    private double nearestSurface(Level level, CometData d) {
        Vec3 centre = centre(d);
        double best = Double.MAX_VALUE;
        for (Player p : level.m_6907_()) {
            if (p.m_5833_()) {
                continue;
            }
            best = Math.min(best, entityCentre(p).m_82554_(centre) - radius(d));
        }
        return best;
    }

    /**
     * The point halfway up the entity's height, used for all distance checks against the comet.
     */
    private static Vec3 entityCentre(Entity e) {
        return new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0, e.m_20189_());
    }

    private void sync(CometData d) {
        // Any phase other than cracking or departing is sent as the passing stage.
        byte stage = d.phase == CometData.Phase.CRACKING ? MsgComet.CRACKING
                : d.phase == CometData.Phase.DEPARTING ? MsgComet.DEPARTING : MsgComet.PASSING;
        EternityNetwork.sendToDimension(MsgComet.sync(stage, d.space, d.x, d.y, d.z, lastDx, lastDy, lastDz,
                (float) radius(d), integrity(d)), d.dimension);
    }

    private void cue(CometData d, byte kind, Vec3 at, float scale) {
        // Hit and repel cues reach only players within 512 blocks of the hit point, not the whole
        // dimension.
        EternityNetwork.sendAround(MsgComet.event(kind, d.space, at.f_82479_, at.f_82480_, at.f_82481_, scale),
                d.dimension, at.f_82479_, at.f_82480_, at.f_82481_, 512.0);
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Joining players get the current state at once instead of waiting for the next periodic
        // sync.
        if (event.getEntity() instanceof ServerPlayer sp) {
            syncFor(sp);
        }
    }

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            syncFor(sp);
        }
    }

    /** Bring a single player up to date with whatever the comet is doing in their own dimension. */
    private void syncFor(ServerPlayer player) {
        CometData d = data();
        // A player outside the comet's dimension, or joining while it is not visible, is told to
        // hide it.
        if (d.isVisible() && player.m_9236_().m_46472_() == d.dimension) {
            byte stage = d.phase == CometData.Phase.CRACKING ? MsgComet.CRACKING
                    : d.phase == CometData.Phase.DEPARTING ? MsgComet.DEPARTING : MsgComet.PASSING;
            EternityNetwork.send(MsgComet.sync(stage, d.space, d.x, d.y, d.z, lastDx, lastDy, lastDz,
                    (float) radius(d), integrity(d)), player);
        } else {
            EternityNetwork.send(MsgComet.hide(), player);
        }
        // The relic message is sent on its own test, since the relic may be in a different
        // dimension from the comet.
        EternityNetwork.send(d.relic != null && player.m_9236_().m_46472_() == d.relicDim
                ? relicMessage(d)
                : MsgComet.event(MsgComet.RELIC_GONE, false, 0, 0, 0, 0), player);
    }
}
