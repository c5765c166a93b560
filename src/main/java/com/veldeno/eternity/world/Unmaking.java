package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.Galacticraft;
import com.veldeno.eternity.compat.Tickrate;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgFinale;
import com.veldeno.eternity.network.MsgRift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;

/**
 * The Unmaking: the world corrupts around the players, blocks tear loose,
 * rifts open in the sky and time stutters. Then oblivion erases the terrain
 * and at last the void takes every player (forced spectator). Driven off the
 * persistent clock.
 */
final class Unmaking {

    /**
     * 1200 ticks at the usual 20 ticks per second is the 60 seconds of oblivion that follow the
     * weeping.
     */
    static final int OBLIVION_TICKS = 1200; // 60s

    private final Random rand = new Random();
    private final Director director;

    /** Players whose falls are harmless until the given clock tick. */
    private final Map<UUID, Long> fallSafe = new HashMap<>();
    /** Oblivion centre per player (fixed anchor the erasure spirals from). */
    private final Map<UUID, BlockPos> oblivionCentre = new HashMap<>();
    /**
     * Per player, how far through Terrain.sphere() the erasure has got, so each tick resumes where
     * the last one stopped.
     */
    private final Map<UUID, Integer> oblivionEaten = new HashMap<>();

    /** Recent rifts per dimension, replayed to newcomers. */
    private final Map<ResourceKey<Level>, List<MsgRift>> fractures = new HashMap<>();
    /**
     * Next clock tick at which each dimension may open a rift; a dimension with no entry opens one
     * at once.
     */
    private final Map<ResourceKey<Level>, Long> nextFracture = new HashMap<>();
    /**
     * Pre-incremented on use, so the first rift gets id 1,000,001.
     */
    private int fractureIds = 1_000_000;

    /** Time-stutter state. */
    private long nextStutter = -1;
    /**
     * -1 means no stutter is running; nextStutter at -1 means none is scheduled yet.
     */
    private long stutterEnds = -1;

    /** Corrupt block states the terrain is turned into. */
    private static final BlockState[] CORRUPTION = {
            Blocks.f_50080_.m_49966_(),
            Blocks.f_50259_.m_49966_(),
            Blocks.f_50492_.m_49966_(),
            Blocks.f_50450_.m_49966_(),
            Blocks.f_50135_.m_49966_(),
            Blocks.f_50386_.m_49966_(),
            Blocks.f_50215_.m_49966_(),
            Blocks.f_50210_.m_49966_(),
            Blocks.f_50202_.m_49966_() };
    /** Every corrupt state, for quick lookup. */
    static final Set<BlockState> UNMADE = new HashSet<>(Arrays.asList(CORRUPTION));

    Unmaking(Director director) {
        this.director = director;
    }

    /**
     * Config minutes times 1200 ticks per minute, e.g. 5 minutes gives 6000 ticks.
     */
    static long duration() {
        return EternityConfig.apocalypse.unmakingMinutes * 1200L;
    }

    /**
     * Phases follow from elapsed time: weeping for duration(), then OBLIVION_TICKS of oblivion,
     * then the void on every later tick.
     */
    void tick(MinecraftServer server, EternityData data) {
        long elapsed = data.clock - data.doomAt;
        long total = duration();
        List<ServerPlayer> players = server.m_6846_().m_11314_();

        // Players lifted by the unmaking don't die from the fall back down.
        protectFalls(players, data.clock);

        if (elapsed < total) {
            // ---- WEEPING / ENDGAME ----
            float progress = (float) elapsed / total;
            // Corruption and the client state run once a second, not every tick.
            if (data.clock % 20 == 0) {
                EternityNetwork.sendToAll(
                        new MsgFinale(MsgFinale.UNMAKING, Level.f_46428_, 0, 0, 0, progress));
                for (ServerPlayer p : players) {
                    if (p.m_5833_()) continue; // spectators are left alone
                    corrupt(p, progress, data.clock);
                }
            }
            breakTheSky(players, progress, data.clock, false);
            stutterTime(progress, data.clock);
            bendTheSky(server, progress);
        } else if (elapsed - total < OBLIVION_TICKS) {
            // ---- OBLIVION: the terrain is erased wholesale. ----
            float progress = (elapsed - total) / (float) OBLIVION_TICKS;
            // Runs once, on the first oblivion tick, because stutterTime is no longer called to
            // end a stutter that is still running.
            if (elapsed - total == 0) Tickrate.restore(); // normal tick rate for the end
            // Refresh the oblivion state for clients twice a second.
            if (data.clock % 10 == 0) {
                EternityNetwork.sendToAll(new MsgFinale(MsgFinale.OBLIVION, Level.f_46428_, 0, 0, 0, progress));
            }
            breakTheSky(players, progress, data.clock, true);
            if (EternityConfig.destroyBlocks && EternityConfig.apocalypse.oblivionErasesTerrain)
                erase(players, progress);
        } else {
            // ---- THE VOID TAKES THEM ----
            data.phase = EternityData.Phase.VOID;
            data.m_77762_();
            // Normal tick rate is restored.
            Tickrate.restore();
            for (ServerPlayer p : players) entombInVoid(p);
        }
    }

    /**
     * Rifts open in the sky of each player's dimension, more often as the end
     * draws on; during oblivion they open every few seconds and are larger.
     * The latest 14 per dimension are kept and re-sent to newcomers.
     */
    private void breakTheSky(List<ServerPlayer> players, float progress, long now, boolean oblivion) {
        // One roll per second; nextFracture is keyed by dimension, so only the first player
        // checked in a dimension can open its rift.
        if (now % 20 != 0) return;
        for (ServerPlayer p : players) {
            ResourceKey<Level> dim = p.m_9236_().m_46472_();
            // The interval is always positive: weeping gives at least 900 × 0.2 = 180 ticks. At
            // progress 0.5 it is 630 to 1259 ticks.
            if (now >= nextFracture.getOrDefault(dim, now)) {
                // Oblivion opens rifts in quick bursts; earlier, the gap
                // between rifts shrinks as the end nears.
                long interval = oblivion ? 100 + rand.nextInt(80)
                        : (long) ((900 + rand.nextInt(900)) * (1.2f - progress));
                nextFracture.put(dim, now + interval);
                // Random azimuth and an elevation of 12 to 67 degrees give a unit direction above
                // the horizon.
                double az = rand.nextDouble() * Math.PI * 2;
                double el = Math.toRadians(12 + rand.nextDouble() * 55);
                double cx = Math.cos(az) * Math.cos(el), cy = Math.sin(el), cz = Math.sin(az) * Math.cos(el);
                // Oblivion rifts are larger; earlier ones grow with progress.
                float speed = oblivion ? 120f + rand.nextFloat() * 50f
                        : 60f + rand.nextFloat() * 50f + progress * 50f;
                MsgRift rift = MsgRift.open(++fractureIds, cx, cy, cz, speed, rand.nextLong(), 2);
                List<MsgRift> list = fractures.computeIfAbsent(dim, k -> new ArrayList<>());
                list.add(rift);
                // Only the newest 14 stay, so the list replayed to newcomers stays bounded.
                if (list.size() > 14) list.remove(0); // older cracks have healed
                EternityNetwork.sendToDimension(rift, dim);
            }
        }
    }

    /** A fresh witness to an already-broken sky sees the open rifts. */
    void sendFractures(ServerPlayer player) {
        // Dimensions with no rifts yet fall back to an empty list instead of null.
        for (MsgRift rift : fractures.getOrDefault(player.m_9236_().m_46472_(), new ArrayList<>()))
            EternityNetwork.send(rift, player);
    }

    static void entombInVoid(ServerPlayer player) {
        // Every player becomes a spectator and is shown the void.
        if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            player.m_143403_(GameType.SPECTATOR);
        }
        // Sent even to players who were already spectators.
        EternityNetwork.send(new MsgFinale(MsgFinale.VOID, Level.f_46428_, 0, 0, 0, 1f), player);
    }

    // ================================================================== //
    //  Corruption - the weeping, one player at a time                    //
    // ================================================================== //

    private void corrupt(ServerPlayer player, float progress, long now) {
        ServerLevel world = player.m_284548_();
        boolean canErase = EternityConfig.destroyBlocks && EternityConfig.apocalypse.corruptTerrain;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        if (canErase) {
            Scars scars = Scars.get();
            // Nearby blocks turn into corrupt ones or vanish, more of them as
            // the end nears.
            int count = (int) (4 + progress * 60);
            for (int i = 0; i < count; i++) {
                // Random points in a box 56 wide and 24 tall centred on the player.
                cursor.m_122169_(player.m_20185_() + (rand.nextDouble() - 0.5) * 56,
                        player.m_20186_() + (rand.nextDouble() - 0.5) * 24,
                        player.m_20189_() + (rand.nextDouble() - 0.5) * 56);
                // Stay inside the build limits and loaded chunks, and leave the
                // blocks right around the player alone.
                if (cursor.m_123342_() < world.m_141937_() + 1
                        || cursor.m_123342_() > world.m_151558_() - 2
                        || !world.m_46749_(cursor)) continue;
                // Squared distance, so this spares blocks within 3 of the player.
                if (player.m_20238_(Vec3.m_82528_(cursor)) < 9) continue;
                BlockState cur = world.m_8055_(cursor);
                if (!cur.m_280555_() || cur.m_60800_(world, cursor) < 0) continue;
                // Recorded while the position still holds the block it had before the change.
                scars.remember(world, cursor);
                BlockState fresh = rand.nextFloat() < 0.25f ? Blocks.f_50016_.m_49966_()
                        : CORRUPTION[rand.nextInt(CORRUPTION.length)];
                // Flag 2 sends the change to clients without updating neighbouring blocks.
                world.m_7731_(cursor, fresh, 2);
            }
            // Once the ruin has started, blocks below the player tear loose
            // and drift upward without gravity.
            if (progress > .2f) {
                // From 1 block at progress 0.2 to 6 at the end.
                int falls = (int) (progress * 6);
                for (int i = 0; i < falls; i++) {
                    cursor.m_122169_(player.m_20185_() + (rand.nextDouble() - 0.5) * 40,
                            player.m_20186_() - 1 - rand.nextInt(4),
                            player.m_20189_() + (rand.nextDouble() - 0.5) * 40);
                    BlockState cur = world.m_8055_(cursor);
                    // Only solid, breakable blocks without block entities.
                    if (!world.m_46749_(cursor) || !cur.m_280555_()
                            || cur.m_60800_(world, cursor) < 0
                            || cur.m_155947_()) continue;
                    // Squared distance: only blocks more than 4 away are lifted.
                    if (player.m_20238_(Vec3.m_82528_(cursor)) > 16) {
                        scars.remember(world, cursor);
                        FallingBlockEntity block = FallingBlockEntity.m_201971_(world, cursor.m_7949_(), cur);
                        block.f_31943_ = false;
                        block.f_31942_ = 1;
                        block.m_20242_(true);
                        // Drifts up at 0.05 to 0.2 blocks per tick.
                        block.m_20334_(0, .05 + rand.nextDouble() * .15, 0);
                    }
                }
            }
            // Cave-ins: now and then a ball of ground some way off the
            // player is erased.
            if (progress > .35f && rand.nextFloat() < 0.10f + progress * 0.25f) {
                double dir = rand.nextDouble() * Math.PI * 2, dist = 14 + rand.nextDouble() * 30;
                BlockPos surf = BlockPos.m_274561_(player.m_20185_() + Math.cos(dir) * dist,
                        player.m_20186_() - 2 + rand.nextInt(6), player.m_20189_() + Math.sin(dir) * dist);
                // Radius 2 plus up to 7 with progress plus 0 to 2 at random; at the end, 9 to 11.
                int r = 2 + (int) (progress * 7) + rand.nextInt(3);
                for (int xx = -r; xx <= r; xx++) for (int yy = -r; yy <= r; yy++) for (int zz = -r; zz <= r; zz++) {
                    BlockPos at = surf.m_7918_(xx, yy, zz);
                    if (xx * xx + yy * yy + zz * zz <= r * r && erasable(world, at)) {
                        scars.remember(world, at);
                        Terrain.erase(world, at);
                    }
                }
            }
        }

        // Now and then a brief effect takes hold, and the player's falls are
        // harmless for a while after.
        if (progress > .15f && rand.nextFloat() < 0.06f + progress * 0.18f) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 30 + rand.nextInt(60),
                    rand.nextInt(2), false, false));
            // 400 ticks, 20 seconds, of harmless falls.
            fallSafe.put(player.m_20148_(), now + 400);
        }

        // The sky bleeds: bolts strike the ground near, not on, the player.
        if (rand.nextFloat() < progress * 0.35f && !Galacticraft.isSpace(world)) {
            double dir = rand.nextDouble() * Math.PI * 2, dist = 16 + rand.nextDouble() * 80;
            // The y of 0 is a placeholder; the bolt's height comes from the heightmap.
            BlockPos strike = BlockPos.m_274561_(player.m_20185_() + Math.cos(dir) * dist, 0,
                    player.m_20189_() + Math.sin(dir) * dist);
            if (world.m_46749_(strike)) {
                LightningBolt bolt = EntityType.f_20465_.m_20615_(world);
                if (bolt != null) {
                    bolt.m_6027_(strike.m_123341_(),
                            world.m_5452_(Heightmap.Types.MOTION_BLOCKING, strike).m_123342_(),
                            strike.m_123343_());
                    // The bolt is only for show.
                    bolt.m_20874_(true);
                    world.m_7967_(bolt);
                }
            }
        }
    }

    private static boolean erasable(Level world, BlockPos pos) {
        if (!world.m_46749_(pos)) return false;
        var s = world.m_8055_(pos);
        // Anything but air and the truly indestructible (bedrock, barriers).
        return !s.m_60795_() && s.m_60800_(world, pos) >= 0;
    }

    // ================================================================== //
    //  Warped time                                                       //
    // ================================================================== //

    private void stutterTime(float progress, long now) {
        // An expired stutter is ended first, so a new one may begin on the same tick.
        if (stutterEnds >= 0 && now >= stutterEnds) { stutterEnds = -1; Tickrate.restore(); }
        // The first stutter comes 200 to 799 ticks after this first runs.
        if (nextStutter < 0) nextStutter = now + 200 + rand.nextInt(600);
        if (now >= nextStutter && stutterEnds < 0) {
            // At progress 0 both bounds are 20, so no change; at progress 1 the rate is 5 to 20 or
            // 20 to 50.
            float low = Math.max(3f, 20f - 15f * progress);
            float high = 20f + 30f * progress;
            // Roughly half the stutters slow the world, half speed it up; the
            // range widens as the end nears.
            float tps = rand.nextBoolean() ? low + rand.nextFloat() * (20f - low) : 20f + rand.nextFloat() * (high - 20f);
            Tickrate.set(tps);
            stutterEnds = now + 20 + rand.nextInt(80);
            // The gap is counted from the start; if it is shorter than the stutter, the next waits
            // until stutterEnds clears.
            nextStutter = now + (long) ((200 + rand.nextInt(800)) * (1.2f - progress));
        }
    }

    /** Now and then the time of day jumps ahead in every level, and the
     * overworld's weather flips. */
    private void bendTheSky(MinecraftServer server, float progress) {
        // Rolled every tick; a jump adds 2000 to 11999 to the time of day.
        if (rand.nextFloat() < 0.002f + progress * 0.010f) {
            for (ServerLevel world : server.m_129785_())
                world.m_8615_(world.m_46468_() + 2000 + rand.nextInt(10000));
        }
        if (rand.nextFloat() < progress * 0.002f) {
            ServerLevelData overworld = (ServerLevelData) server.m_129783_().m_6106_();
            overworld.m_5565_(!overworld.m_6533_());
            // Read after the first flag is set, so the second flag follows its new value.
            overworld.m_5557_(overworld.m_6533_());
        }
    }

    // ================================================================== //
    //  Player safety net                                                 //
    // ================================================================== //

    private void protectFalls(List<ServerPlayer> players, long now) {
        if (fallSafe.isEmpty()) return;
        for (ServerPlayer p : players) {
            Long until = fallSafe.get(p.m_20148_());
            if (until == null) continue;
            // Expired entries are removed only while their player is online.
            if (now > until) { fallSafe.remove(p.m_20148_()); continue; }
            // Reset every tick while the protection lasts.
            p.f_19789_ = 0;
        }
    }

    // ================================================================== //
    //  Oblivion: the blocks erase themselves                             //
    // ================================================================== //

    private void erase(List<ServerPlayer> players, float progress) {
        Scars scars = Scars.get();
        int[] sphere = Terrain.sphere();
        // The erased ball grows with progress up to a radius of 64.
        double maxR2 = Math.min(64, 3 + 61 * progress); maxR2 *= maxR2;
        // 1500 positions a tick shared among players, at least 200 each; 3 players get 500. An
        // empty list does not divide by zero.
        int budget = Math.max(200, 1500 / Math.max(1, players.size()));
        for (ServerPlayer p : players) {
            ServerLevel world = p.m_284548_();
            UUID id = p.m_20148_();
            // Fixed at the first oblivion tick; later movement does not shift the centre.
            BlockPos c = oblivionCentre.computeIfAbsent(id, k -> p.m_20183_());
            int idx = oblivionEaten.getOrDefault(id, 0);
            int left = budget;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            while (idx < sphere.length && left > 0) {
                int packed = sphere[idx];
                int x = Terrain.unpackX(packed), y = Terrain.unpackY(packed), z = Terrain.unpackZ(packed);
                // Stopping at the first entry beyond the radius requires sphere entries ordered
                // nearest first.
                if (x * x + y * y + z * z > maxR2) break;
                // Advanced before the skip checks so skipped positions are not revisited; only
                // erased blocks use up the budget.
                idx++;
                cursor.m_122178_(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z);
                if (world.m_151570_(cursor) || !world.m_46749_(cursor)
                        || world.m_46859_(cursor)) continue;
                scars.remember(world, cursor);
                Terrain.eraseAbsolutely(world, cursor);
                left--;
            }
            oblivionEaten.put(id, idx);
        }
    }
}
