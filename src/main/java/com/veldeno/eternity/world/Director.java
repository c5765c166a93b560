package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.Galacticraft;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Tickrate;
import com.veldeno.eternity.entity.EntityAstralRegulator;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgCue;
import com.veldeno.eternity.network.MsgFinale;
import com.veldeno.eternity.network.MsgOmen;
import com.veldeno.eternity.network.MsgPresence;
import com.veldeno.eternity.network.MsgRift;
import com.veldeno.eternity.story.StoryData;
import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The server-side engine of Eternity's roaming behaviour: where he goes, when he arrives,
 * what he is currently doing.
 *
 * <p>He exists in one of two forms at a time. <b>Materialised</b> he is an {@link EntityEternity}
 * in a loaded dimension. <b>Dimmed</b> he is simulated arithmetic only: a position and a heading
 * advanced every tick in the saved data. Materialising creates the entity from the saved state,
 * and vanishing writes the entity's state back and removes it, so both never exist at once.
 *
 * <p>He materialises when a player is within {@code MATERIALIZE_RANGE} of his simulated position
 * and the chunk there is loaded; {@code VANISH_RANGE} despawns him once nobody at all remains in
 * that range.
 */
public final class Director {

    public static final Director INSTANCE = new Director();

    /** He materialises only when a player is within this range of his point in its dimension. */
    private static final double MATERIALIZE_RANGE = 112.0;
    /** ...and leaves once none are within this wider range, so player movement cannot flicker him. */
    private static final double VANISH_RANGE = 176.0;

    private static final int TICKS_PER_MINUTE = 20 * 60;

    private final Random rand = new Random();
    private final List<Scheduled> scheduled = new ArrayList<>();

    /** Open rifts by id, so logging in can be told about them. */
    private final Map<Integer, OpenRift> openRifts = new HashMap<>();

    private static final class OpenRift {
        final ResourceKey<Level> dimension;
        final MsgRift open;
        /** Where stepping through this rift leads, if it is a doorway rather than an effect. */
        Destination exit;
        OpenRift(ResourceKey<Level> dimension, MsgRift open) {
            this.dimension = dimension;
            this.open = open;
        }
    }

    /** A place in a dimension he can travel to. */
    public static final class Destination {
        final ResourceKey<Level> dimension;
        final double x;
        final double y;
        final double z;

        public Destination(ResourceKey<Level> dimension, double x, double y, double z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /** Players who took part in the current fight with him. */
    private final Set<UUID> participants = new HashSet<>();

    private EternityData data;
    /** The one materialised body, if any. */
    private EntityEternity body;
    /** The ending in progress, once the killing blow lands. */
    private Finale finale;
    /** The unravelling of reality that follows. */
    private Unmaking unmaking = new Unmaking(this);

    private Director() {}

    public void reset() {
        data = null;
        body = null;
        finale = null;
        travelling = false;
        emergePending = false;
        followAt = -1;
        // This drops all in-memory state, including the loaded data, which is read again on next
        // use.
        scheduled.clear();
        openRifts.clear();
        participants.clear();
        singularities.clear();
        traversed.clear();
        CosmicPowers.INSTANCE.reset();
        unmaking = new Unmaking(this);
    }

    /** Set while he is crossing between places. */
    private boolean travelling;
    /** The journey has ended but he is not yet standing: the new body emerges from the rift. */
    private boolean emergePending;
    /** When he follows the hunted target into another dimension. {@code -1} means not scheduled. */
    private long followAt = -1L;
    /** Whether the target came close to him during the current hunt. */
    private boolean met;
    private int riftIds;
    /** Who contained him, once the containment is under way. */
    private UUID containedBy;
    private List<String> containedWith = new ArrayList<>();

    /** Tasks to run on a later tick. */
    private static final class Scheduled {
        final long at;
        final Runnable task;
        Scheduled(long at, Runnable task) { this.at = at; this.task = task; }
    }

    public EternityData data() {
        if (data == null) {
            data = EternityData.get();
            // A fresh save gets a start only once, because begin() clears the flag.
            if (data.fresh) begin(data);
        }
        return data;
    }

    /** Chooses where he begins; made once for a fresh save and kept. */
    private void begin(EternityData d) {
        d.fresh = false;
        Destination start = anywhere();
        // With no eligible dimension, the saved position is left as it is.
        if (start != null) {
            d.dimension = start.dimension;
            d.x = start.x;
            d.y = start.y;
            d.z = start.z;
        }
        // A random heading between 0 and 2π radians.
        d.heading = rand.nextFloat() * (float) Math.PI * 2.0F;
        d.m_77762_();
    }

    @Nullable
    public EntityEternity body() {
        return body;
    }

    public boolean isTravelling() {
        return travelling;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129783_() == null) return;

        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;

        EternityData d = data();
        // The clock stops while nobody is online, because of the early return above, so every
        // deadline measured against it waits too.
        d.clock++;
        // Every 200 ticks, which is ten seconds.
        if (d.clock % 200 == 0) d.m_77762_();

        runScheduled(d.clock);
        tickSingularities();
        CosmicPowers.INSTANCE.tick();

        tickDoors(d.clock);

        // The healing is world work and owes nothing to where he is or whether he is dying, so
        // it is never held up by any of the phases below.
        Scars scars = Scars.get();
        if (scars.mending) tickHealing(server, scars);

        if (finale != null) {
            finale.tick(server);
            if (finale.isDone()) finale = null;
        }

        if (d.phase == EternityData.Phase.SLAIN) {
            tickRebirth(d);
        } else if (d.phase == EternityData.Phase.UNMAKING) {
            if (EternityConfig.apocalypse.worldCanEnd) {
                unmaking.tick(server, d);
            } else {
                // This sets the phase to SLAIN, so with the world forbidden to end it runs only
                // once.
                restoreReality(server);
            }
        } else if (d.phase == EternityData.Phase.VOID) {
            // Re-established every few seconds rather than once, so every player stays entombed.
            if (d.clock % 100 == 0) {
                for (ServerPlayer player : players) Unmaking.entombInVoid(player);
            }
        } else if (d.phase == EternityData.Phase.DYING) {
            // While he is dying there is no roaming, hunting or travel to decide.
        } else if (!EternityConfig.roaming.enabled) {
            // Roaming is switched off: retire any body still standing.
            if (body != null) vanish();
        } else {
            tickAlive(d, players);
        }

        // Presence is re-sent regularly rather than relied upon from one login message.
        if (d.clock % 20 == 0) {
            // Once a second.
            for (ServerPlayer player : players) syncPresence(player);
        }
    }

    /**
     * One tick of him alive: the body, his pursuit, his encounters, and his wandering.
     */
    private void tickAlive(EternityData d, List<ServerPlayer> players) {
        // While the story holds him back he stays away, and his pending deadlines are pushed
        // out so that they do not all fire the moment he is free.
        if (StoryDirector.eternityWaits()) {
            if (body != null && !body.isDying()) vanish();
            // Deadlines are raised to at least 600 ticks (30 seconds) ahead, never lowered;
            // unscheduled ones (-1) stay unscheduled.
            long after = d.clock + 600;
            if (d.nextRiftAt >= 0 && d.nextRiftAt < after) d.nextRiftAt = after;
            for (EternityData.Mark mark : d.marks.values()) {
                if (mark.encounterAt >= 0 && mark.encounterAt < after) mark.encounterAt = after;
            }
            if (d.phase == EternityData.Phase.HUNTING) {
                // Topping the end up to 20 ticks ahead on every tick keeps the hunt from expiring
                // while he is held back.
                d.huntUntil = Math.max(d.huntUntil, d.clock + 20);
            }
            return;
        }

        if (d.clock % 40 == 0) {
            // Scanned every 40 ticks, two seconds.
            for (ServerPlayer player : players) scanStones(player, d);
        }

        validateBody();

        if (body == null) {
            if (!travelling) simulate(d);
            // Tried every 10 ticks, half a second.
            if (d.clock % 10 == 0) tryMaterialize(d);
        } else {
            d.x = body.m_20185_();
            d.y = body.m_20186_();
            d.z = body.m_20189_();
            d.health = Mth.m_14036_(body.m_21223_() / body.m_21233_(), 0.0F, 1.0F);

            // The hunted target coming close to him counts as having met him.
            ServerPlayer target = targetIn(body.m_9236_());
            // The closeness threshold grows with the square root of his scale: 64 blocks at scale
            // 1, 128 at scale 4.
            if (target != null && target.m_20270_(body) < 64.0 * Math.sqrt(body.m_6134_())) met = true;

            if (d.clock % 20 == 0 && !body.isDying()
                    && noPlayerWithin(body.m_9236_(), body.m_20185_(), body.m_20189_(),
                    VANISH_RANGE * rangeScale(body.m_9236_()))) {
                // Checked once a second, and never while he is dying.
                vanish();
            }
        }

        tickHunt(d);
        tickEncounters(d, players);

        if (!travelling) {
            // A nextRiftAt of -1 means no time has been chosen yet.
            if (d.nextRiftAt < 0) {
                scheduleNextRift(d);
            } else if (d.clock >= d.nextRiftAt && d.phase == EternityData.Phase.ROAMING) {
                // Journeys start only while roaming; during a hunt, tickHunt and tickEncounters
                // decide where he goes.
                travel(chooseDestination(d, players));
            }
        }
    }

    // -- Scheduling -----------------------------------------------------------------------------

    private void runScheduled(long now) {
        if (scheduled.isEmpty()) return;
        // Due tasks are gathered before any of them runs. Tasks call schedule(), and adding to the
        // list while it is being iterated would fail. A task scheduled with no delay from inside
        // another runs on the next tick.
        List<Scheduled> due = new ArrayList<>();
        Iterator<Scheduled> it = scheduled.iterator();
        while (it.hasNext()) {
            Scheduled s = it.next();
            if (s.at <= now) {
                due.add(s);
                it.remove();
            }
        }
        for (Scheduled s : due) s.task.run();
    }

    private void schedule(int delay, Runnable task) {
        // Delays count the director's clock, which only advances while players are online, so
        // queued tasks pause on an empty server.
        scheduled.add(new Scheduled(data().clock + delay, task));
    }

    // -- Materialisation -------------------------------------------------------------------------

    /**
     * Accepts an entity's own claim on the body, so that an existing entity is reused rather
     * than a duplicate spawned beside it.
     *
     * @return whether the claim was accepted
     */
    public boolean claim(EntityEternity entity) {
        if (body == entity) return true;

        EternityData d = data();
        // Only one body may exist, so a second claim is refused.
        if (body != null || travelling) return false;
        // A claim is also refused mid-journey, so the body comes only from the arrival rift, and
        // in any phase other than roaming or hunting.
        if (d.phase != EternityData.Phase.ROAMING && d.phase != EternityData.Phase.HUNTING) return false;

        body = entity;
        // The entity's real position corrects the saved record.
        d.dimension = entity.m_9236_().m_46472_();
        d.x = entity.m_20185_();
        d.y = entity.m_20186_();
        d.z = entity.m_20189_();
        entity.m_21153_(d.health * entity.m_21233_());
        d.m_77762_();
        return true;
    }

    private void validateBody() {
        if (body == null) return;
        if (body.m_213877_() || !body.isAddedToWorld()) body = null;
    }

    private void tryMaterialize(EternityData d) {
        // During a journey a body may appear only once the arrival rift is open, because until
        // then the saved position is still the departure point.
        if (travelling && !emergePending) return;

        ServerLevel world = world(d.dimension);
        if (world == null) return;

        BlockPos pos = BlockPos.m_274561_(d.x, Mth.m_14008_(d.y, world.m_141937_(), world.m_151558_() - 1), d.z);
        if (!world.m_46749_(pos)) return; // never force-load a chunk.

        if (!noPlayerWithin(world, d.x, d.z, MATERIALIZE_RANGE * rangeScale(world))) {
            EntityEternity entity = new EntityEternity(world);
            Player nearest = world.m_45924_(d.x, d.y, d.z, -1.0D, false);
            // The yaw turns him to face the nearest player; with nobody found he faces yaw 0.
            float yaw = nearest == null ? 0.0F
                    : (float) Math.toDegrees(Math.atan2(nearest.m_20189_() - d.z, nearest.m_20185_() - d.x)) - 90.0F;
            entity.m_7678_(d.x, d.y, d.z, yaw, 0.0F);
            entity.f_20885_ = yaw;
            // The value is never below 1.0, so a body restored from a tiny saved fraction still
            // starts with some health.
            entity.m_21153_(Math.max(1.0F, d.health * entity.m_21233_()));
            if (emergePending) entity.emerge();

            body = entity;
            world.m_7967_(entity);
        }
    }

    /** Retires the materialised body, keeping its position and health in the saved state. */
    public void vanish() {
        if (body != null) {
            EternityData d = data();
            d.x = body.m_20185_();
            d.y = body.m_20186_();
            d.z = body.m_20189_();
            // The lower bound of 0.01 keeps a retired body from being saved with nothing left.
            d.health = Mth.m_14036_(body.m_21223_() / body.m_21233_(), 0.01F, 1.0F);
            body.m_146870_();
            body = null;
            d.m_77762_();
        }
    }

    /** {@code x}/{@code z} are used rather than a full 3D test: vertical separation alone must
     *  not decide whether something is standing near him. */
    private static boolean noPlayerWithin(Level world, double x, double z, double range) {
        for (Player player : world.m_6907_()) {
            if (player.m_5833_()) continue;
            double dx = player.m_20185_() - x;
            double dz = player.m_20189_() - z;
            // Squared distances avoid a square root, and only strictly less than the range counts
            // as within.
            if (dx * dx + dz * dz < range * range) return false;
        }
        return true;
    }

    // -- Movement -------------------------------------------------------------------------------

    /** Both ranges are widened in space dimensions. */
    private static double rangeScale(Level world) {
        // With the 1.6 factor, the materialise range becomes 179.2 blocks and the vanish range
        // 281.6.
        return Galacticraft.isSpace(world) ? 1.6 : 1.0;
    }

    /**
     * One tick of dimmed existence: a position and a heading, advanced by arithmetic, with no
     * entity for the game to tick.
     */
    private void simulate(EternityData d) {
        ServerPlayer target = d.phase == EternityData.Phase.HUNTING ? player(d.target) : null;
        // A target in another dimension is not chased here; he wanders until tickHunt follows
        // them.
        if (target != null && target.m_9236_().m_46472_() == d.dimension) {
            double dx = target.m_20185_() - d.x;
            // He aims ten blocks above the target.
            double dy = target.m_20186_() + 10.0D - d.y;
            double dz = target.m_20189_() - d.z;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Within a block he holds still, which also keeps dist away from zero in the divisions
            // below.
            if (dist > 1.0D) {
                // Speed is 0.004 blocks per tick for each block of distance, held between 0.6 and
                // 6. At 500 blocks away it is 2.0; anything under 150 gives 0.6 and anything past
                // 1500 gives 6.
                double speed = Mth.m_14008_(dist * 0.004D, 0.6D, 6.0D);
                d.x += dx / dist * speed;
                d.y += dy / dist * speed;
                d.z += dz / dist * speed;
            }
            return;
        }

        // Wandering: a slowly turning heading rather than a random walk, so he goes somewhere
        // rather than standing still.
        d.heading += (rand.nextFloat() - 0.5F) * 0.03F;
        // ~2 blocks a second.
        double speed = 0.12D;
        d.x += Mth.m_14089_(d.heading) * speed;
        d.z += Mth.m_14031_(d.heading) * speed;

        // Altitude drifts slowly around the middle of the dimension's band.
        double[] band = altitudeBand(d.dimension);
        // The target height swings across the whole band on a sine with a period of about 3770
        // ticks, just over three minutes. Easing by 0.2% of the gap per tick keeps the drift
        // gradual.
        double wantY = (band[0] + band[1]) / 2.0 + Math.sin(d.clock / 600.0) * (band[1] - band[0]) / 2.0;
        d.y += (wantY - d.y) * 0.002;
    }

    // -- Where he goes --------------------------------------------------------------------------

    private void scheduleNextRift(EternityData d) {
        int min = EternityConfig.roaming.minRiftMinutes;
        // A maximum configured below the minimum collapses to the minimum.
        int max = Math.max(min, EternityConfig.roaming.maxRiftMinutes);
        double minutes = min + rand.nextDouble() * (max - min);
        // The more stones anyone has gathered, the shorter the interval.
        int attention = 0;
        for (EternityData.Mark mark : d.marks.values()) {
            attention = Math.max(attention, InfinityStones.count(mark.everMask));
        }
        // Each stone on the best collector shortens the wait by 7%. A 20-minute roll with six
        // stones becomes 11.6 minutes, which is 13920 ticks.
        minutes *= 1.0 - 0.07 * attention;
        d.nextRiftAt = d.clock + (long) (minutes * TICKS_PER_MINUTE);
        d.m_77762_();
    }

    /**
     * Picks where he travels next. Players are weighted by the stones they have ever held, so
     * the more someone has gathered, the more his path bends towards them; this is a bias, not
     * a rule, and he may still go anywhere.
     */
    private Destination chooseDestination(EternityData d, List<ServerPlayer> players) {
        List<ServerPlayer> eligible = new ArrayList<>();
        int totalWeight = 0;
        for (ServerPlayer player : players) {
            if (blacklisted(player.m_9236_().m_46472_()) || player.m_5833_()) continue;
            eligible.add(player);
            int stones = InfinityStones.count(d.mark(player.m_20148_()).everMask);
            // Each player's weight is 1 plus the square of the stones ever held: 1 for none, 10
            // for three, 37 for six. Every eligible player adds at least 1, so totalWeight is
            // positive whenever the list is not empty, as nextInt requires.
            totalWeight += 1 + stones * stones;
        }

        if (!eligible.isEmpty()) {
            int roll = rand.nextInt(totalWeight);
            // The roll is always below the weight total, so the walk below always picks someone;
            // this starting value only gives the variable a definite assignment.
            ServerPlayer chosen = eligible.get(0);
            for (ServerPlayer player : eligible) {
                int stones = InfinityStones.count(d.mark(player.m_20148_()).everMask);
                roll -= 1 + stones * stones;
                if (roll < 0) {
                    chosen = player;
                    break;
                }
            }

            int stones = InfinityStones.count(d.mark(chosen.m_20148_()).everMask);
            // The more stones the chosen player has, the likelier he comes near them.
            if (rand.nextDouble() < 0.08 + 0.1 * stones) {
                // ...and the closer he arrives.
                double radius = (4500.0 - 4200.0 * Math.min(stones, 5) / 5.0) * (0.7 + rand.nextDouble() * 0.6);
                return around(chosen, radius);
            }
            // Otherwise, half the time he goes 1500 to 8000 blocks from a uniformly picked
            // eligible player, whatever their stones; the rest of the time he goes anywhere.
            if (rand.nextBoolean()) {
                return around(eligible.get(rand.nextInt(eligible.size())), 1500 + rand.nextDouble() * 6500);
            }
        }
        return anywhere();
    }

    /**
     * A random place in a random dimension that is not blacklisted, or {@code null} if there is
     * none.
     */
    @Nullable
    private Destination anywhere() {
        List<ResourceKey<Level>> dims = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) for (ResourceKey<Level> dim : server.m_129784_()) {
            if (!blacklisted(dim)) dims.add(dim);
        }
        if (dims.isEmpty()) return null;

        ResourceKey<Level> dim = dims.get(rand.nextInt(dims.size()));
        double angle = rand.nextDouble() * Math.PI * 2.0D;
        // The radius is uniform rather than area-weighted, so points gather nearer the origin than
        // an even spread would.
        double radius = rand.nextDouble() * 9000.0D;
        double[] band = altitudeBand(dim);
        return new Destination(dim, Math.cos(angle) * radius,
                band[0] + rand.nextDouble() * (band[1] - band[0]), Math.sin(angle) * radius);
    }

    private Destination around(ServerPlayer player, double radius) {
        double angle = rand.nextDouble() * Math.PI * 2.0D;
        double[] band = altitudeBand(player.m_9236_().m_46472_());
        return new Destination(player.m_9236_().m_46472_(),
                player.m_20185_() + Math.cos(angle) * radius,
                band[0] + rand.nextDouble() * (band[1] - band[0]),
                player.m_20189_() + Math.sin(angle) * radius);
    }

    /**
     * A point roughly where the player is looking, clear of them.
     */
    private Destination before(ServerPlayer player, double distance) {
        // In space dimensions both the distance and the drop below the feet scale by half of
        // spaceScale.
        double scale = Galacticraft.isSpace(player.m_9236_()) ? EternityConfig.roaming.spaceScale * 0.5 : 1.0;
        // The player's facing, jittered by up to 25 degrees either way.
        float yaw = (float) Math.toRadians(player.m_146908_() + (rand.nextFloat() - 0.5F) * 50.0F);
        double d = distance * scale;
        return new Destination(player.m_9236_().m_46472_(), player.m_20185_() - Mth.m_14031_(yaw) * d,
                player.m_20186_() - 2.0 * scale, player.m_20189_() + Mth.m_14089_(yaw) * d);
    }

    /** The range of heights, within a dimension, at which it is sensible for him to be. */
    private static double[] altitudeBand(ResourceKey<Level> dimension) {
        ServerLevel world = world(dimension);
        // An unloaded dimension has no world to inspect, so it gets the default band.
        if (world == null) return new double[]{110, 170};
        if (Galacticraft.isSpace(world)) return new double[]{90, 170};
        if (dimension == Level.f_46429_ || world.m_6042_().f_63856_()) return new double[]{45, 105};
        if (dimension == Level.f_46430_ || world.m_220362_() == BuiltinDimensionTypes.f_223540_) {
            return new double[]{70, 120};
        }
        return new double[]{110, 170};
    }

    private static boolean blacklisted(ResourceKey<Level> dimension) {
        // The star chamber dimension is excluded whatever the config list says.
        if (dimension == StarChamber.DIMENSION) return true;
        for (String id : EternityConfig.roaming.blacklistedDimensions) {
            if (dimension.m_135782_().equals(ResourceLocation.m_135820_(id))) return true;
        }
        return false;
    }

    // -- Rifts ----------------------------------------------------------------------------------

    /**
     * Begins a journey: a rift opens where he is, he departs through it and vanishes, and a
     * second rift opens at the destination, from which he emerges.
     *
     * <p>The departure rift carries the destination, so a player can walk through it to wherever
     * Eternity went.
     */
    public void travel(@Nullable Destination to) {
        if (travelling || to == null) return;
        EternityData d = data();
        travelling = true;
        ResourceKey<Level> fromDim = d.dimension;

        double scaleFrom = scaleFor(fromDim);
        double bodyHeight = 7.4F * scaleFrom;
        // The tear is raised to about the middle of his body.
        int departure = openRift(fromDim, d.x, d.y + bodyHeight * 0.55, d.z,
                riftHeight(scaleFrom), 0);
        OpenRift door = openRifts.get(departure);
        if (door != null) door.exit = to;

        if (body != null) body.depart();

        int linger = EternityConfig.roaming.riftLingerSeconds * 20;
        // The departure rift stays open for a while after he has gone.
        schedule(55, this::vanish);
        schedule(55 + 20 + linger, () -> closeRift(departure));

        // The journey runs from now as follows: departure at 0, body gone at 55, saved position
        // moved and arrival rift opened at 60, journey over at 210. The departure rift closes at
        // 75 plus the linger, and the arrival rift at 210 plus the linger.
        schedule(60, () -> {
            double scaleTo = scaleFor(to.dimension);
            d.dimension = to.dimension;
            d.x = to.x;
            d.y = to.y;
            d.z = to.z;
            d.m_77762_();

            int arrival = openRift(to.dimension, to.x, to.y + 7.4F * scaleTo * 0.55,
                    to.z, riftHeight(scaleTo), 0);
            // Until the journey ends, the next body emerges from the arrival rift.
            emergePending = true;
            schedule(150 + linger, () -> closeRift(arrival));
            // Until this runs, travelling stays set. No second journey can start, and simulate()
            // does not carry the saved point away from the arrival rift.
            schedule(150, () -> {
                emergePending = false;
                travelling = false;
                scheduleNextRift(d);
            });
        });
    }

    /**
     * Opens a passable rift: a doorway in front of {@code player} that any player can walk
     * through to {@code to}, with a matching rift at the far end.
     *
     * <p>It is opened six blocks ahead of the player, along their horizontal facing.
     */
    public void openGate(ServerPlayer player, Destination to) {
        net.minecraft.world.phys.Vec3 look = new net.minecraft.world.phys.Vec3(
                player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
        // A player looking almost straight up or down has almost no horizontal facing. The gate
        // then opens towards +z rather than from a near-zero vector.
        if (look.m_82556_() < 0.0001) look = new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0);
        else look = look.m_82541_();

        double gx = player.m_20185_() + look.f_82479_ * 6.0;
        double gz = player.m_20189_() + look.f_82481_ * 6.0;
        double gy = player.m_20186_() + 2.5;

        int entrance = openRift(player.m_9236_().m_46472_(), gx, gy, gz,
                riftHeight(scaleFor(player.m_9236_().m_46472_())), 0);
        OpenRift door = openRifts.get(entrance);
        if (door != null) door.exit = to;

        // The way out is its own rift, so the crossing is visible at both ends.
        int exit = openRift(to.dimension, to.x, to.y + 2.5, to.z, riftHeight(scaleFor(to.dimension)), 0);

        // Gates stay open at least 10 seconds (200 ticks) even if the configured linger is
        // shorter.
        int linger = Math.max(10, EternityConfig.roaming.riftLingerSeconds) * 20;
        closeRiftLater(entrance, linger);
        closeRiftLater(exit, linger);
    }

    private float riftHeight(double scale) {
        // Rifts are 280 to 500 blocks tall until the scale passes about 1.67. At scale 4 the
        // factor is 2.4, giving 672 to 1200.
        return (float) ((280 + rand.nextDouble() * 220) * Math.max(1.0, scale * 0.6));
    }

    /** When each player last went through a rift, so a slow crossing does not re-trigger it. */
    private final java.util.Map<UUID, Long> traversed = new java.util.HashMap<>();

    /**
     * Carries anyone stepping on a passable rift to where it opens.
     */
    private void tickDoors(long clock) {
        if (openRifts.isEmpty()) return;
        List<ServerPlayer> travellers = new ArrayList<>();
        List<Destination> exits = new ArrayList<>();
        for (OpenRift rift : openRifts.values()) {
            // Only rifts with an exit are doors. Arrival rifts and gate exits have none, so
            // landing on one carries nobody back.
            if (rift.exit == null) continue;
            ServerLevel world = world(rift.dimension);
            if (world == null) continue;
            // Doors are big: ten blocks across at normal scale, centred on the opening point.
            double reach = 5.0 * Math.max(1.0, scaleFor(rift.dimension) * 0.5);
            for (Player player : world.m_6907_()) {
                if (!(player instanceof ServerPlayer serverPlayer) || player.m_5833_()) continue;
                if (travellers.contains(player)) continue;
                double dx = player.m_20185_() - rift.open.x;
                double dz = player.m_20189_() - rift.open.z;
                // The player must also be roughly level with the rift, not far below or above it.
                double dy = player.m_20186_() + 1.0 - rift.open.y;
                Long last = traversed.get(player.m_20148_());
                if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < reach * 2.0
                        && (last == null || clock - last > 100)) {
                    travellers.add(serverPlayer);
                    exits.add(rift.exit);
                }
            }
        }
        // Players are moved only after every door has been checked. No one is carried twice in one
        // tick, and the loops never meet a player who has just been moved.
        for (int i = 0; i < travellers.size(); i++) {
            traverse(travellers.get(i), exits.get(i));
            traversed.put(travellers.get(i).m_20148_(), clock);
        }
    }

    private void traverse(ServerPlayer player, Destination exit) {
        EternityNetwork.send(new MsgCue((byte) 10, -1,
                player.m_20185_(), player.m_20186_(), player.m_20189_(), 0, 0, 0), player);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                EternitySounds.RIFT_CLOSE.get(), SoundSource.HOSTILE, 3.0F, 1.4F);
        Teleport.player(player, exit.dimension, exit.x, exit.y, exit.z, true);
    }

    /** Active singularities, ticked until they are done or their world is gone. */
    private final List<Singularity> singularities = new ArrayList<>();

    public void addSingularity(Singularity singularity) {
        singularities.add(singularity);
    }

    /** Whether a singularity already stands within 200 blocks of here, on each axis. */
    public boolean hasSingularityNear(Level world, double x, double z) {
        for (Singularity s : singularities) {
            // The test is a square 400 blocks on a side, not a circle.
            if (s.world == world && Math.abs(s.centre.f_82479_ - x) < 200.0
                    && Math.abs(s.centre.f_82481_ - z) < 200.0) return true;
        }
        return false;
    }

    private void tickSingularities() {
        if (singularities.isEmpty()) return;
        Iterator<Singularity> it = singularities.iterator();
        while (it.hasNext()) {
            Singularity s = it.next();
            // A singularity whose world is no longer the one loaded for its dimension is dropped
            // without a final tick.
            if (world(s.world.m_46472_()) != s.world) {
                it.remove();
                continue;
            }
            s.tick();
            if (s.isDone()) it.remove();
        }
    }

    /** Rift sizes scale up in space dimensions. */
    private static double scaleFor(ResourceKey<Level> dimension) {
        ServerLevel world = world(dimension);
        return world != null && Galacticraft.isSpace(world) ? EternityConfig.roaming.spaceScale : 1.0;
    }

    /** Opens a rift and returns its id, so that it can be closed again later. */
    public int openRift(ResourceKey<Level> dimension, double x, double y, double z, float height, int flags) {
        // Ids start at 1, and reset() leaves the counter alone, so ids keep rising after it.
        int id = ++riftIds;
        MsgRift msg = MsgRift.open(id, x, y, z, height, rand.nextLong(), flags);
        openRifts.put(id, new OpenRift(dimension, msg));
        EternityNetwork.sendToDimension(msg, dimension);

        ServerLevel world = world(dimension);
        if (world != null) {
            // Flag 1 silences the rift.
            if ((flags & 1) == 0) {
                world.m_6263_(null, x, y, z, EternitySounds.RIFT_OPEN.get(),
                        SoundSource.HOSTILE, 8.0F, 0.8F);
            }
            for (Player player : world.m_6907_()) {
                if (player instanceof ServerPlayer serverPlayer
                        && player.m_20275_(x, player.m_20186_(), z) < 4000.0 * 4000.0) {
                    Advancements.grant(serverPlayer, "witness");
                }
            }
        }
        return id;
    }

    public void closeRift(int id) {
        OpenRift rift = openRifts.remove(id);
        // Closing an unknown or already closed id does nothing, so a scheduled close after an
        // earlier one has no effect.
        if (rift == null) return;
        EternityNetwork.sendToDimension(MsgRift.close(id), rift.dimension);

        ServerLevel world = world(rift.dimension);
        if (world != null && (rift.open.flags & 1) == 0) {
            world.m_6263_(null, rift.open.x, rift.open.y, rift.open.z, EternitySounds.RIFT_CLOSE.get(),
                    SoundSource.HOSTILE, 8.0F, 0.7F);
        }
    }

    // -- The stones presenting themselves -------------------------------------------------------

    /**
     * Records which stones a player has ever held and sends an Omen when that changes.
     *
     * <p>Completing the set of six schedules an encounter; so does holding all six at once, or
     * having held six once the stones are broken, when no encounter is pending and the repeat
     * interval has passed.
     */
    private void scanStones(ServerPlayer player, EternityData d) {
        int held = InfinityStones.scan(player);
        // A player who has never held a stone and has no mark gets no mark here.
        if (held == 0 && !d.marks.containsKey(player.m_20148_())) return;
        EternityData.Mark mark = d.mark(player.m_20148_());

        int before = mark.everMask;
        // The ever-held mask only gains bits, so losing a stone later does not clear it.
        int after = before | held;
        int delay = EternityConfig.roaming.encounterDelaySeconds * 20;
        if (after != before) {
            mark.everMask = after;
            d.m_77762_();
            int level = InfinityStones.count(after);
            Advancements.grant(player, "root");

            // Reaching six for the first time brings him.
            boolean complete = level >= 6 && InfinityStones.count(before) < 6;
            // Only the scan that first reaches six schedules an encounter; later scans fall to the
            // repeat rules below the return.
            if (complete) mark.encounterAt = d.clock + delay;

            EternityNetwork.send(new MsgOmen(level, complete ? delay : 0), player);
            // A change ends this scan, so the repeat conditions are first checked 40 ticks later.
            return;
        }

        // Encounters repeat, so these conditions are re-checked every scan; none is scheduled
        // while he is already hunting this player.
        boolean huntingThem = d.phase == EternityData.Phase.HUNTING && player.m_20148_().equals(d.target);
        boolean owed = held == InfinityStones.ALL
                || StoryDirector.stonesBroken() && InfinityStones.count(mark.everMask) >= 6;
        if (owed && mark.encounterAt < 0 && !huntingThem
                && (mark.lastEncounter < 0
                || d.clock - mark.lastEncounter > EternityConfig.roaming.repeatEncounterMinutes * 1200L)) {
            mark.encounterAt = d.clock + delay;
            d.m_77762_();
            EternityNetwork.send(new MsgOmen(6, delay), player);
        }
    }

    /**
     * Turns pending encounters into real pursuits once their warned delay has elapsed.
     */
    private void tickEncounters(EternityData d, List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            EternityData.Mark mark = d.marks.get(player.m_20148_());
            // An encounterAt of -1 means none is pending.
            if (mark == null || mark.encounterAt < 0 || d.clock < mark.encounterAt) continue;

            // Not while the Sovereign fight is on: wait it out.
            if (SovereignData.get().fight == SovereignData.Fight.FIGHTING) {
                // Put off by 600 ticks (30 seconds) at a time.
                mark.encounterAt = d.clock + 600;
                continue;
            }

            if (d.phase == EternityData.Phase.HUNTING && player.m_20148_().equals(d.target)) {
                mark.encounterAt = -1; // He is already hunting them.
                continue;
            }
            // Cannot reach them right now: try again shortly rather than dropping it.
            if (travelling || blacklisted(player.m_9236_().m_46472_()) || player.m_5833_()) {
                // Retried every 200 ticks (ten seconds).
                mark.encounterAt = d.clock + 200;
                continue;
            }

            mark.encounterAt = -1;
            // Stamped when the pursuit begins; the repeat interval counts from here.
            mark.lastEncounter = d.clock;
            d.m_77762_();
            startHunt(player, 24000); // twenty minutes
            travel(before(player, 44.0));
            // At most one encounter starts per tick, and the journey just begun would refuse
            // another travel anyway.
            return;
        }
    }

    /**
     * Advances a pursuit: following the target across dimensions, and ending it when the time
     * runs out or the target is gone and nobody else can be followed.
     */
    private void tickHunt(EternityData d) {
        if (d.phase != EternityData.Phase.HUNTING) return;

        ServerPlayer target = player(d.target);
        if (target == null) {
            if (!retarget(d)) endHunt(false);
            return;
        }
        // While the target holds all six, or the stones are broken, the hunt does not run out.
        if (InfinityStones.scan(target) == InfinityStones.ALL || StoryDirector.stonesBroken()) {
            // Keeping the end at least 1200 ticks ahead on every tick means the hunt cannot time
            // out while this holds.
            d.huntUntil = Math.max(d.huntUntil, d.clock + 1200L);
        }

        if (d.clock > d.huntUntil) {
            // Only running out of time counts as surviving. A vanished target with no one to
            // retarget ends the hunt with false.
            endHunt(true);
            return;
        }

        // A target in another dimension is followed after 8 seconds.
        if (target.m_9236_().m_46472_() != d.dimension && !travelling
                && !blacklisted(target.m_9236_().m_46472_())) {
            // -1 means no follow is pending; the first tick in another dimension starts the
            // 160-tick countdown.
            if (followAt < 0) {
                followAt = d.clock + 160;
            } else if (d.clock >= followAt) {
                followAt = -1;
                travel(before(target, 52.0));
            }
        } else {
            // This is reached when the target shares his dimension, sits in a blacklisted one, or
            // he is travelling. The countdown is cleared and starts again from 160 ticks.
            followAt = -1;
        }
    }

    /**
     * Schedules an encounter with a player after {@code delay} ticks, with its Omen.
     */
    public void summon(ServerPlayer player, int delay) {
        EternityData d = data();
        // Outside roaming or hunting, summoning does nothing.
        if (d.phase != EternityData.Phase.ROAMING && d.phase != EternityData.Phase.HUNTING) return;

        EternityData.Mark mark = d.mark(player.m_20148_());
        mark.encounterAt = d.clock + delay;
        d.m_77762_();
        EternityNetwork.send(new MsgOmen(6, delay), player);
    }

    /** Whether he is hunting and standing somewhere in body, not dying. */
    public boolean arrived() {
        return data().phase == EternityData.Phase.HUNTING && body != null && !body.isDying();
    }

    /** Starts a hunt for a player who provoked him, or extends the hunt if they are the target. */
    public void provoke(ServerPlayer player) {
        EternityData d = data();
        if (d.phase == EternityData.Phase.ROAMING && !player.m_5833_()) {
            // 3600 ticks is three minutes.
            startHunt(player, 3600L);
        } else if (d.phase == EternityData.Phase.HUNTING && player.m_20148_().equals(d.target)) {
            // Extending leaves at least a minute (1200 ticks) and never shortens the hunt.
            d.huntUntil = Math.max(d.huntUntil, d.clock + 1200);
        }
    }

    public void startHunt(ServerPlayer player, long ticks) {
        EternityData d = data();
        d.phase = EternityData.Phase.HUNTING;
        d.target = player.m_20148_();
        d.huntUntil = d.clock + ticks;
        d.m_77762_();
        // met belongs to one hunt, so the survivor check in endHunt counts only closeness during
        // this hunt.
        met = false;
        if (body != null) body.onHuntStart();
    }

    private void endHunt(boolean survived) {
        EternityData d = data();
        if (survived && met) {
            ServerPlayer target = player(d.target);
            if (target != null) Advancements.grant(target, "survivor");
        }
        d.phase = EternityData.Phase.ROAMING;
        d.target = null;
        // Give him a beat before using the rifts again.
        d.nextRiftAt = d.clock + 160;
        d.m_77762_();
        followAt = -1;
    }

    // -- Lookups --------------------------------------------------------------------------------

    @Nullable
    public ServerPlayer targetIn(Level world) {
        EternityData d = data();
        if (d.phase != EternityData.Phase.HUNTING) return null;
        ServerPlayer target = player(d.target);
        return target != null && target.m_9236_() == world ? target : null;
    }

    @Nullable
    private static ServerLevel world(ResourceKey<Level> dimension) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_129880_(dimension);
    }

    @Nullable
    private static ServerPlayer player(@Nullable UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return id == null || server == null ? null : server.m_6846_().m_11259_(id);
    }

    /**
     * Forgets a player: their mark, with the stones and encounter times it records, is removed.
     */
    public void forget(UUID player) {
        EternityData d = data();
        if (d.marks.remove(player) != null) d.m_77762_();
    }

    // -- Finales --------------------------------------------------------------------------------

    public void recordParticipant(ServerPlayer player) {
        participants.add(player.m_20148_());
    }

    /**
     * Sends a visual cue to everyone around its source, over a range that grows with the
     * source's scale when it is Eternity.
     */
    public void cue(Entity source, MsgCue cue) {
        // The cue range grows with the square root of scale: 320 blocks at scale 1, 640 at scale
        // 4.
        double scale = source instanceof EntityEternity eternity ? eternity.m_6134_() : 1.0;
        EternityNetwork.sendAround(cue, source.m_9236_().m_46472_(),
                source.m_20185_(), source.m_20186_(), source.m_20189_(), 320.0 * Math.sqrt(scale));
    }

    /**
     * Begins his death once the killing blow lands: every rift closes, pending tasks are
     * dropped, and the finale starts with everyone who took part.
     */
    public void beginFinale(EntityEternity entity, DamageSource cause) {
        EternityData d = data();
        // The phase check makes a second killing blow do nothing once dying has begun.
        if (d.phase != EternityData.Phase.ROAMING && d.phase != EternityData.Phase.HUNTING) return;

        if (cause.m_7639_() instanceof ServerPlayer killer) participants.add(killer.m_20148_());

        d.phase = EternityData.Phase.DYING;
        d.target = null;
        d.m_77762_();

        entity.beginDying();

        // His journeys end with him.
        for (Integer id : new ArrayList<>(openRifts.keySet())) closeRift(id);
        // Clearing the queue drops pending journey steps, including the retiring of the departed
        // body and every scheduled rift close. That is why every rift is closed just above.
        scheduled.clear();
        travelling = false;
        emergePending = false;

        // The finale gets its own copy, and clearing the set afterwards starts the next fight with
        // no participants.
        finale = new Finale(this, entity, new HashSet<>(participants));
        participants.clear();
    }

    /**
     * Marks him slain and removes any body left standing.
     */
    void finishFinale() {
        EternityData d = data();
        d.phase = EternityData.Phase.SLAIN;
        d.slainAt = d.clock;
        // He is reborn at full health.
        d.health = 1.0F;
        d.m_77762_();
        if (body != null) {
            body.m_146870_();
            body = null;
        }
    }

    /** Tries to contain the dying body for a player in the same dimension, within reach and
     *  looking at it. */
    public boolean tryContain(ServerPlayer player, List<String> held) {
        if (finale == null || !finale.canContain()) return false;
        EntityEternity dying = finale.body();
        // The player has to be in the same dimension as him.
        if (dying.m_9236_() != player.m_9236_()) return false;

        Vec3 heart = dying.chest();
        Vec3 eyes = player.m_20299_(1.0F);
        Vec3 toHeart = heart.m_82546_(eyes);
        double distance = toHeart.m_82553_();
        // Reach grows with his scale: 72 blocks at scale 1, 144 at scale 4.
        double reach = 48.0 + 24.0 * dying.m_6134_();
        if (distance > reach) return false;
        // Still has to be looking at his chest.
        if (player.m_20252_(1.0F).m_82526_(toHeart.m_82541_()) < 0.7) return false;
        // The regulator starts 1.2 blocks in front of the eyes.
        Vec3 from = eyes.m_82549_(player.m_20252_(1.0F).m_82490_(1.2));
        player.m_9236_().m_7967_(new EntityAstralRegulator(player.m_9236_(), from, dying));
        participants.add(player.m_20148_());
        containedBy = player.m_20148_();
        containedWith = new ArrayList<>(held);
        finale.contain();
        return true;
    }

    /** The containment has started: his voice sounds from the dying body. */
    public void containmentBegan() {
        if (finale != null) {
            EntityEternity dying = finale.body();
            dying.m_9236_().m_6263_(null, dying.m_20185_(), dying.m_20186_(), dying.m_20189_(),
                    com.veldeno.eternity.EternitySounds.ENTITY_VOICE.get(), SoundSource.MASTER, 12.0F, 0.4F);
        }
    }

    public void containmentComplete(Vec3 at) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (finale == null || server == null) return;
        finale.complete(server, at, containedWith);
        // A fresh list replaces the one handed to the finale, so that one is no longer touched
        // here.
        containedWith = new ArrayList<>();
        body = null;
        // Whoever contained him is scheduled for the tribunal.
        if (containedBy != null) {
            TribunalDirector.INSTANCE.schedule(containedBy);
            // Cleared so the tribunal is scheduled once per containment.
            containedBy = null;
        }
        StoryDirector.INSTANCE.eternityFell(true);
    }

    // -- Unmaking -------------------------------------------------------------------------------

    /** He died uncontained: reality begins to unravel, unless the config forbids the world to end. */
    void beginUnmaking() {
        StoryDirector.INSTANCE.eternityFell(false);
        EternityData d = data();
        if (body != null) {
            body.m_146870_();
            body = null;
        }
        if (!EternityConfig.apocalypse.worldCanEnd) {
            // Everyone is still shown the ending, but the world is not unmade.
            EternityNetwork.sendToAll(new MsgFinale(MsgFinale.AFTERMATH, d.dimension, d.x, d.y, d.z));
            // The closing cue follows 500 ticks (25 seconds) later, through the task queue.
            schedule(500, () -> EternityNetwork.sendToAll(
                    new MsgFinale(MsgFinale.END, d.dimension, d.x, d.y, d.z)));
            finishFinale();
            // Here finishFinale sets the phase to SLAIN, so the unmaking never starts.
            return;
        }
        d.phase = EternityData.Phase.UNMAKING;
        d.doomAt = d.clock;
        d.m_77762_();
    }

    /**
     * Stops the unmaking and gives the world back: rifts close, he counts as slain, the tick
     * rate is restored, and players entombed in the void are returned to the world spawn.
     */
    public void restoreReality(MinecraftServer server) {
        EternityData d = data();
        // This is read before the phase is overwritten below, because it decides whether players
        // are brought back from the void.
        boolean wasVoid = d.phase == EternityData.Phase.VOID;

        finale = null;
        unmaking = new Unmaking(this);
        for (Integer id : new ArrayList<>(openRifts.keySet())) closeRift(id);

        d.phase = EternityData.Phase.SLAIN;
        d.slainAt = d.clock;
        d.doomAt = -1;
        d.m_77762_();

        Tickrate.restore();

        if (wasVoid) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                player.m_143403_(server.m_130008_());
                ServerLevel overworld = server.m_129783_();
                BlockPos spawn = overworld.m_220360_();
                double sx = spawn.m_123341_() + 0.5;
                double sz = spawn.m_123343_() + 0.5;
                player.f_19789_ = 0;
                player.m_8999_(overworld, sx, Terrain.safeY(overworld, sx, spawn.m_123342_(), sz), sz,
                        player.m_146908_(), player.m_146909_());
            }
        }
        EternityNetwork.sendToAll(new MsgFinale(MsgFinale.END, Level.f_46428_, 0, 0, 0));
    }

    /**
     * Undoes the ending immediately and starts mending its scars.
     *
     * @return how many scars are left to mend
     */
    public int recoverWorld(MinecraftServer server) {
        EternityData d = data();
        if (d.phase == EternityData.Phase.UNMAKING || d.phase == EternityData.Phase.VOID) {
            restoreReality(server);
        }
        // Clear the weather for a while.
        server.m_129783_().m_8606_(6000, 0, false, false);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.m_21195_(MobEffects.f_19620_);
        }

        Scars scars = Scars.get();
        // Mending is switched on only when there is something to mend.
        scars.mending = !scars.isEmpty();
        scars.m_77762_();

        return scars.size();
    }

    /**
     * Mends scars a little each tick; once done, lifts any player left standing inside a
     * mended block onto safe ground.
     */
    private void tickHealing(MinecraftServer server, Scars scars) {
        // The rest runs only on the tick heal() reports true.
        if (!scars.heal(server, Unmaking.UNMADE)) return;
        scars.mending = false;

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            BlockPos at = player.m_20183_();
            if (player.m_5833_()) continue;
            if (!player.m_9236_().m_8055_(at).m_280555_() && !player.m_9236_().m_8055_(at.m_7494_()).m_280555_()) {
                continue;
            }
            // They are standing inside restored ground: lift them without fall damage.
            player.f_19789_ = 0;
            player.m_6021_(player.m_20185_(),
                    Terrain.safeY(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_()),
                    player.m_20189_());
        }
    }

    /** Jumps straight into the unmaking, as far along as {@code progress} (0 to 1). */
    public void forceUnmaking(float progress) {
        EternityData d = data();
        vanish();
        finale = null;
        d.phase = EternityData.Phase.UNMAKING;
        // doomAt is backdated by that share of the duration, so a progress of 0.5 makes half the
        // unmaking count as already run. Progress is clamped to 0..1 first.
        d.doomAt = d.clock - (long) (Unmaking.duration() * Math.max(0.0F, Math.min(1.0F, progress)));
        d.m_77762_();
    }

    /** Closes a rift after {@code delay} ticks. */
    public void closeRiftLater(int id, int delay) {
        schedule(delay, () -> closeRift(id));
    }

    /** Brings him back to roaming once the configured number of minutes has passed since he
     *  was slain. */
    private void tickRebirth(EternityData d) {
        int minutes = EternityConfig.roaming.rebirthMinutes;
        // Zero minutes brings him back on the first tick after the finale ends.
        if (minutes < 0) return; // Never.
        // Not while the finale is still running.
        if (finale != null) return;
        if (d.clock - d.slainAt < minutes * 1200L) return;

        d.phase = EternityData.Phase.ROAMING;
        d.health = 1.0F;
        d.nextRiftAt = -1;
        // Encounter stamps are cleared so the repeat interval does not hold back the first
        // encounter after rebirth.
        for (EternityData.Mark mark : d.marks.values()) mark.lastEncounter = -1;
        d.m_77762_();
    }

    /** Tells a player whether he is present in their dimension, where, and whether they are
     *  the one being hunted. */
    private void syncPresence(ServerPlayer player) {
        EternityData d = data();
        // DYING counts as alive, so the dying body is still reported as present.
        boolean alive = d.phase == EternityData.Phase.ROAMING || d.phase == EternityData.Phase.HUNTING
                || d.phase == EternityData.Phase.DYING;
        boolean present = alive && EternityConfig.roaming.enabled
                && player.m_9236_().m_46472_() == d.dimension;
        boolean hunted = d.phase == EternityData.Phase.HUNTING && player.m_20148_().equals(d.target);
        EternityNetwork.send(new MsgPresence(present, d.x, d.y, d.z, hunted,
                Galacticraft.isSpace(player.m_9236_())), player);
    }

    private void sendOpenRifts(ServerPlayer player) {
        for (OpenRift rift : openRifts.values()) {
            if (rift.dimension == player.m_9236_().m_46472_()) {
                EternityNetwork.send(rift.open, player);
            }
        }
    }

    // -- Events ---------------------------------------------------------------------------------

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncPresence(player);
            sendOpenRifts(player);
            if (finale != null) finale.join(player);
            EternityData d = data();
            if (d.phase == EternityData.Phase.VOID) {
                Unmaking.entombInVoid(player);
            }
            if (d.phase == EternityData.Phase.UNMAKING || d.phase == EternityData.Phase.DYING) {
                Tickrate.resend();
            }
            if (d.phase == EternityData.Phase.UNMAKING) {
                unmaking.sendFractures(player);
            }
        }
    }

    @SubscribeEvent
    public void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncPresence(player);
            sendOpenRifts(player);
            // Fractures are per dimension, so the new one's are sent.
            if (data().phase == EternityData.Phase.UNMAKING) unmaking.sendFractures(player);
        }
    }

    /**
     * When the hunted player dies, the encounter is stamped and he moves on to someone else
     * from the fight, or ends the hunt.
     */
    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // data is tested directly so that a death before the first server tick does not load the
        // save or choose his start.
        if (event.getEntity() instanceof ServerPlayer player && data != null) {
            EternityData d = data();
            if (d.phase != EternityData.Phase.HUNTING || !player.m_20148_().equals(d.target)) return;

            EternityData.Mark mark = d.marks.get(player.m_20148_());
            // Stamped so the repeat interval runs from this death.
            if (mark != null) mark.lastEncounter = d.clock;

            if (!retarget(d)) endHunt(false);
        }
    }

    /**
     * Picks the next person to follow when the last one had to be dropped: the nearest living
     * player near his body who took part in the fight or is a fellow of the previous target.
     */
    private boolean retarget(EternityData d) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || body == null || body.m_213877_() || body.isDying()) return false;

        UUID was = d.target;
        StoryData story = StoryData.get();

        // Measured from the body, scaled with its size.
        double range = 96.0 * Math.sqrt(body.m_6134_());

        ServerPlayer next = null;
        for (ServerPlayer o : server.m_6846_().m_11314_()) {
            if (o.m_20148_().equals(was) || !o.m_6084_() || o.m_5833_()) continue;
            if (o.m_9236_() != body.m_9236_() || o.m_20270_(body) >= range) continue;

            boolean with = participants.contains(o.m_20148_())
                    || (was != null && story.fellows(was, o.m_20148_()));
            if (with && (next == null || o.m_20270_(body) < next.m_20270_(body))) next = o;
        }

        if (next == null) return false;
        // Keep whatever was left of the clock, but at least 600 ticks.
        startHunt(next, Math.max(d.huntUntil - d.clock, 600));
        return true;
    }
}
