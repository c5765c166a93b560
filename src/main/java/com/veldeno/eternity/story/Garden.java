/*
 * Runs the garden chapter of the story on the server. Each tick it grows hint blooms near drawn
 * players in the overworld, places and builds the plot, spawns and tends the gardener, holds
 * players caught in root pits, and steps the two hedge-breaking sweeps. Lasting state lives on
 * StoryData (gardenAt, the Garden state, gardenBreach), while the pits, the current scene and the
 * sweep counters live in fields here, which reset clears. Scenes are built up front as Talk chains
 * whose run callbacks change state later, so several callbacks check the garden state again before
 * they act. The public hooks (punch, frost, shattered, rewrite, reap, died, drops, respawned,
 * interact, command) feed into the same state chain: UNSEEN, GROWING, HEDGED, BOUND, then TAKEN or
 * SPARED, and SPARED can still move to TAKEN.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.block.BlockGardenThorn;
import com.veldeno.eternity.block.BlockStrangeBloom;
import com.veldeno.eternity.block.BlockThornHusk;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.world.Dimensions;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/**
 * The gardener's plot on Mars: the blooms that point players to it, the hedge he raises,
 * the ways through it, and the scenes over the time stone he keeps.
 */
final class Garden {

    /**
     * BLOOM_EVERY is 3000 ticks (150 seconds at 20 ticks a second), and each new bloom is
     * scheduled between 3000 and 5999 ticks ahead. ROOT_EVERY is the tick period at which held
     * players are squeezed.
     */
    private static final int BLOOM_EVERY = 20 * 150, ROOT_EVERY = 14;

    /**
     * Gives access to the saved StoryData and to the shared scene, companion and messaging
     * helpers.
     */
    private final StoryDirector story;
    /**
     * One generator serves bloom placement, garden placement, particles, ruin and decay.
     */
    private final Random rand = new Random();
    /**
     * Live entity references that are never saved: gardener is spawned again by tend whenever it
     * is null or dead, and death holds the mourner placed by deathKneels.
     */
    @Nullable private EntityNorse gardener, death;
    /**
     * Set by warlockBeside and cleared by tick once he is removed or his time runs out.
     */
    @Nullable private EntityAdamWarlock warlock;

    /** Players held under the roots, by id, and the bottom of their pit. */
    private final Map<UUID, Vec3> held = new HashMap<>();
    /**
     * Game time at which each player's next bloom may grow. A missing entry means the first seed
     * call only schedules, 800 ticks out.
     */
    private final Map<UUID, Long> nextBloom = new HashMap<>();
    /**
     * Time of each player's last thrown-out message, so the text repeats at most every 200 ticks
     * while the push itself happens every check.
     */
    private final Map<UUID, Long> lastThrown = new HashMap<>();

    /** Held players who logged out, and the pit they come back up at. */
    private final Map<UUID, Vec3> gone = new HashMap<>();
    /**
     * The latest scene started here. busy() treats the garden as occupied until that scene is
     * over, so two garden scenes never run at once.
     */
    @Nullable private Talk scene;
    /**
     * Budget of ruin steps after the stone is taken: take sets it to 900, and tick takes at least
     * one off every 30 ticks until it reaches zero.
     */
    private int ruinLeft;
    /**
     * brokeThrough gates the first power-stone message, once per session. ripping is true while
     * the champion scene runs, so tend cannot start a second one.
     */
    private boolean brokeThrough, ripping;
    /** Ticks the hedge has been rewriting for; -1 when it is not. */
    private int rewriting = -1;
    /**
     * Bearing in radians from the garden middle to the player when the reality sweep began, as
     * atan2(dz, dx).
     */
    private double rewriteFrom;

    /** Ticks the soul stone has been reaping the garden for; -1 when it is not. */
    private int reaping = -1;

    /** Who is reaping the garden. */
    @Nullable private UUID reaper;
    /** When Warlock is removed; -1 while he stays. */
    private long warlockGoesAt = -1;

    /**
     * Only the director link is stored here. Everything else starts empty and is filled by tick
     * and by the hooks.
     */
    Garden(StoryDirector story) { this.story = story; }

    /**
     * Clears only the per-session fields. The saved StoryData keeps its garden state, and the
     * entity fields are set to null without the entities themselves being removed here.
     */
    void reset() {
        death = gardener = null;
        warlock = null;
        warlockGoesAt = -1;
        held.clear();
        gone.clear(); scene = null;
        nextBloom.clear();
        lastThrown.clear();
        ruinLeft = 0;
        brokeThrough = ripping = false;
        reaping = -1;
        rewriting = -1;
        reaper = null;
    }

    /**
     * Looked up on each call rather than cached. Each change this class makes to the data is
     * followed by a call to m_77762_ on it.
     */
    private StoryData d() { return story.data(); }

    /** Mars when Ad Astra provides it, otherwise the overworld. */
    static ResourceKey<Level> marsDimension() {
        // Dimensions.of can give null, and the server check below handles that case.
        ResourceKey<Level> mars = Dimensions.of("ad_astra:mars");
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // Falls back to Level.f_46428_ when there is no running server, the key is unknown, or the
        // server has no level for it.
        return server != null && mars != null && server.m_129880_(mars) != null ? mars : Level.f_46428_;
    }

    @Nullable
    GardenPlot plot() {
        StoryData d = d();
        // The plot is rebuilt on each call from the saved middle and the saved facing index (0 to
        // 3). It is null until arrive or the command has placed a garden.
        return d.gardenAt == null ? null : new GardenPlot(d.gardenAt, Direction.m_122407_(d.gardenFacing));
    }

    /** Sent after the time stone and not yet holding it. */
    static boolean drawn(StoryData.Player p) { return p.seen("dir_regulator") && !p.seen("took_time"); }

    // --- the wait -------------------------------------------------------------------

    void tick(MinecraftServer server) {
        // now is read before the enabled check, so a disabled story returns before anything uses
        // it.
        StoryData d = d();
        long now = StoryDirector.now();
        if (!StoryDirector.enabled()) return;

        // Checks per player only once a second (every 20 ticks).
        if (now % 20 == 0) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                StoryData.Player p = d.player(player.m_20148_());
                // Only players who are drawn (sent for the time stone and not yet holding it) take
                // part. The m_5833_ test filters players here as it does throughout the class.
                if (!drawn(p) || player.m_5833_()) continue;

                // Blooms keep growing in Level.f_46428_ until the stone is taken. When
                // marsDimension falls back to that same level, both this branch and arrival can
                // run for one player.
                if (player.m_9236_().m_46472_() == Level.f_46428_ && d.garden != StoryData.Garden.TAKEN)
                    seed(player, now);
                // Arrival needs the "dir_garden" beat, so the blooms alone never place the garden.
                if (player.m_9236_().m_46472_() == marsDimension() && p.seen("dir_garden"))
                    arrive(player, p);
            }
        }

        // The rest of tick needs a placed plot and a loaded level for its saved dimension, and
        // returns early without them.
        GardenPlot plot = plot();
        ServerLevel world = plot == null ? null : net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer()
                .m_129880_(d.gardenDim);
        if (plot == null || world == null) return;

        // Until it is built, the plot is only a position with y 0, so the beacon is the only thing
        // shown.
        if (!d.gardenBuilt) {
            // Built only once it is loaded and someone is near enough to see it.
            if (now % 20 == 0 && plot.loaded(world) && anyoneWithin(world, plot.middle, 120))
                build(world, plot);
            // The beacon runs on both sides of the built check so the thread of light shows before
            // and after building.
            beacon(world, plot);
            return;
        }
        // tend runs before hold, so a hedge raised while tending already sees this tick's held
        // map.
        beacon(world, plot);
        tend(world, plot, now);
        hold(world, plot);
        // Remove Warlock once he is gone or his time is up.
        EntityAdamWarlock w = warlock;
        // warlockGoesAt of -1 means he stays until removed some other way. A time set by
        // warlockLeaves removes him once now reaches it. Example: set at tick 1000, he is removed
        // at tick 1100.
        if (w != null && (w.m_213877_() || warlockGoesAt >= 0 && now >= warlockGoesAt)) {
            if (!w.m_213877_()) w.m_146870_();
            warlock = null; warlockGoesAt = -1;
        }
        // At most one of the two sweeps runs at a time, because rewrite and reap each refuse to
        // start while either is active.
        if (rewriting >= 0) rewriteStep(world, plot);
        if (reaping >= 0) reapStep(world, plot);
        // The Math.max(1, ...) makes sure each step uses some budget even when ruin reports
        // nothing done, so 900 lasts at most 900 steps, which is 27000 ticks.
        if (ruinLeft > 0 && now % 30 == 0)
            ruinLeft -= Math.max(1, plot.ruin(world, plot.middle, 18, 14, rand));
    }

    /**
     * Called once a second per drawn player in the overworld. The first call only schedules, and
     * later calls act once the scheduled time has passed.
     */
    private void seed(ServerPlayer player, long now) {
        Long at = nextBloom.get(player.m_20148_());
        if (at == null) { nextBloom.put(player.m_20148_(), now + 40L * 20); return; }
        if (now < at) return;
        // Rescheduled before searching, so 24 failed tries still wait a full interval before the
        // next attempt.
        nextBloom.put(player.m_20148_(), now + BLOOM_EVERY + rand.nextInt(BLOOM_EVERY));
        Level world = player.m_9236_();
        // A few tries to find bare rock or grass open to the sky.
        for (int tries = 0; tries < 24; tries++) {
            // Candidates lie on a ring 10 to 32 blocks from the player, at a random bearing.
            double angle = rand.nextDouble() * Math.PI * 2, radius = 10 + rand.nextDouble() * 22;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * radius);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * radius);
            // Barrow.surface gives the surface position for the column, and the block under it is
            // what must be rock or ground.
            BlockPos top = Barrow.surface(world, x, z);
            BlockState below = world.m_8055_(top.m_7495_());
            // Six block types count. The last of them is described as "ground" in the message, and
            // the other five as "rock".
            boolean rock = below.m_60734_() == Blocks.f_50069_ || below.m_60734_() == Blocks.f_49992_
                    || below.m_60734_() == Blocks.f_49994_ || below.m_60734_() == Blocks.f_50062_
                    || below.m_60734_() == Blocks.f_50652_ || below.m_60734_() == Blocks.f_50440_;
            // The bloom goes only where the surface block passes both world tests, which is the
            // open-to-the-sky condition the comment above names.
            if (rock && world.m_46859_(top) && world.m_45527_(top)) {
                // KIND is picked at random from 0 to 3. Flag 3 is the same update flag used for
                // every block change the player can see here.
                world.m_7731_(top, EternityBlocks.STRANGE_BLOOM.get().m_49966_()
                        .m_61124_(BlockStrangeBloom.KIND, rand.nextInt(4)), 3);
                StoryData.Player p = d().player(player.m_20148_());
                // beats.add returns false once the beat exists, so the hint line is sent only for
                // a player's first bloom, while blooms keep growing after it.
                if (p.beats.add("bloom_seen")) {
                    d().m_77762_();
                    EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                            "Something is growing out of the bare " + (below.m_60734_() == Blocks.f_50440_ ? "ground" : "rock")
                                    + " " + Compass.of(player.m_20182_(), Vec3.m_82528_(top)) + " of you. Nothing like it grows here."), player);
                }
                // Stops after the first bloom placed, so each due time grows at most one.
                return;
            }
        }
    }

    // --- arrival --------------------------------------------------------------------

    private void arrive(ServerPlayer player, StoryData.Player p) {
        StoryData d = d();
        // The garden is placed once for everyone. Later arrivals only get the telling below.
        if (d.gardenAt == null) {
            // Place the garden only once the player stands on the ground, about 110 blocks
            // away in a random direction.
            if (!player.m_20096_() || player.m_20159_() || player.m_20186_() > 200) return;
            double angle = rand.nextDouble() * Math.PI * 2;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * 110);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * 110);
            // y is left at 0 for now. build replaces it with the real surface height once the
            // chunk is loaded.
            d.gardenAt = new BlockPos(x, 0, z);
            d.gardenDim = player.m_9236_().m_46472_();
            d.gardenFacing = rand.nextInt(4);
            d.gardenBuilt = false;
            // Only an unseen garden moves to GROWING, so any later state is kept if the garden is
            // placed again.
            if (d.garden == StoryData.Garden.UNSEEN) d.garden = StoryData.Garden.GROWING;
            d.m_77762_();
        }
        // A player already in a scene is skipped without using up the beat, so the telling is
        // tried again a second later.
        if (story.talking(player)) return;
        // Told once per player, and only in the garden's own dimension.
        if (d.gardenDim == player.m_9236_().m_46472_() && p.beats.add("garden_told")) {
            d.m_77762_();
            Talk t = new Talk(player);
            // Tell them the bearing and the distance, rounded to ten blocks.
            int far = (int) Math.round(Math.hypot(d.gardenAt.m_123341_() + 0.5 - player.m_20185_(),
                    d.gardenAt.m_123343_() + 0.5 - player.m_20189_()) / 10) * 10;
            t.pause(40)
                    .direction("Off to the " + Compass.of(player.m_20182_(), Vec3.m_82528_(d.gardenAt)) + ", about "
                            + far + " blocks across the plain, against all that red: green. A thread of green light"
                            + " stands up out of it.")
                    .pause(20)
                    .direction("The stones you carry have started ticking. Softly, like a clock. Faster, the closer you get.");
            story.talk(player, t);
            // sendState follows the new garden_told beat, which ticking also checks.
            story.sendState(player);
        }
    }

    // --- the gardener ---------------------------------------------------------------

    private void build(ServerLevel world, GardenPlot plot) {
        StoryData d = d();
        // Sit the plot on the surface under its middle.
        BlockPos top = Barrow.surface(world, plot.middle.m_123341_(), plot.middle.m_123343_()).m_7495_();
        GardenPlot placed = new GardenPlot(new BlockPos(plot.middle.m_123341_(), top.m_123342_(),
                plot.middle.m_123343_()), plot.facing);
        // The build seed mixes the world seed with the packed middle position, so a given spot
        // always builds the same layout.
        placed.build(world, world.m_7328_() ^ placed.middle.m_121878_());
        // Saves the real height so later plot() calls match what was built.
        d.gardenAt = placed.middle;
        d.gardenBuilt = true;
        // A plot built while already hedged and unbroken gets its hedge raised again, since build
        // alone does not raise it.
        if (d.garden == StoryData.Garden.HEDGED && d.gardenBreach.isEmpty()) placed.raiseHedge(world);
        d.m_77762_();
    }

    /**
     * Manages the gardener entity and, every 10 ticks, runs the first trigger any player meets for
     * the current garden state.
     */
    private void tend(ServerLevel world, GardenPlot plot, long now) {
        StoryData d = d();
        EntityNorse g = Oath.alive(gardener);

        // Two radii give a buffer: the gardener spawns or acts within 96 blocks and is removed
        // only when nobody is within 128. Between the two he stays but nothing happens.
        boolean near = anyoneWithin(world, plot.middle, 96);
        if (!near) {
            if (g != null && !anyoneWithin(world, plot.middle, 128)) { g.m_146870_(); gardener = null; }
            return;
        }
        // Spawned at the work place on each return, and posed by settle to match the saved state.
        if (g == null) {
            BlockPos w = plot.workPlace();
            g = gardener = EntityNorse.of(world, 5, "gardener");
            g.m_7678_(w.m_123341_() + 0.5, w.m_123342_(), w.m_123343_() + 0.5, 0, 0);
            // Face the beds.
            g.face(Vec3.m_82528_(plot.at(-8, 1, 0)).m_82520_(0.5, 0, 0.5));
            world.m_7967_(g);
            // settle gives a new gardener the pose of the saved state, so a reload shows him as
            // the story left him.
            settle(g, d.garden);
        }
        // Player triggers are checked only every 10 ticks. The spawn above still happens on any
        // tick.
        if (now % 10 != 0) return;

        // Each trigger that acts returns at once, so at most one scene or hedge starts per check,
        // for the first player who qualifies.
        for (Player e : world.m_6907_()) {
            if (!(e instanceof ServerPlayer) || e.m_5833_() || story.talking(e)) continue;
            ServerPlayer player = (ServerPlayer) e;
            StoryData.Player p = d.player(player.m_20148_());
            double dist = player.m_20270_(g);

            switch (d.garden) {
                case GROWING:
                    // First meeting: within 12 blocks, not yet met and still drawn. Other players
                    // can be pulled into a running scene by busy(player).
                    if (dist < 12 && !p.seen("gardener_met") && drawn(p)) {
                        if (!busy(player)) talk(player, g, plot);
                        return;
                    }
                    // Once he has been met and nobody is held, the hedge goes up.
                    if (p.seen("gardener_met") && held.isEmpty() && !busy()) {
                        hedge(world, plot);
                        return;
                    }
                    break;

                case HEDGED:
                    // A companion champion standing with the player at the hedge tears through it.
                    if (d.gardenBreach.isEmpty() && !ripping) {
                        EntityChampion c = story.companion.of(player);
                        // Horizontal distance from the middle block's centre. The 20.5 to 28 ring
                        // lies just past where championThrough finds the hedge face, at 19.5.
                        double out = Math.hypot(player.m_20185_() - plot.middle.m_123341_() - 0.5,
                                player.m_20189_() - plot.middle.m_123343_() - 0.5);
                        // The companion must also be within 16 blocks of the player, and the
                        // player within 8 blocks of the middle's height.
                        if (c != null && out > 20.5 && out < 28 && c.m_20270_(player) < 16
                                && Math.abs(player.m_20186_() - plot.middle.m_123342_()) < 8) {
                            championThrough(player, c, plot);
                            return;
                        }
                    }
                    // Inside: with a breach or the power stone he gives in; otherwise the roots throw you out.
                    if (plot.inside(player.m_20185_(), player.m_20189_())
                            && Math.abs(player.m_20186_() - plot.middle.m_123342_()) < 24) {
                        // Once the hedge is breached, a player without the power stone can reach
                        // him. Within 9 blocks the binding scene starts, and further away nothing
                        // happens.
                        if (!d.gardenBreach.isEmpty() && !InfinityStones.wieldsPower(player)) {
                            if (dist < 9) {
                                if (!busy(player)) bound(player, g, plot);
                                return;
                            }
                            // A breach without being close enough ends this player's turn, and the
                            // loop goes on to the next player.
                            break;
                        }
                        // The power stone lets a player inside whether or not there is a breach.
                        // The roots_broken line is sent once per player.
                        if (InfinityStones.wieldsPower(player)) {
                            if (p.beats.add("roots_broken")) {
                                d.m_77762_();
                                EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                                        "Roots come up through the soil at you. The stone in your fist breaks them before they close."), player);
                            }
                            if (dist < 9) {
                                if (!busy(player)) bound(player, g, plot);
                                return;
                            }
                            break;
                        }
                        // Inside with no breach and no power stone: pushed back out every 10-tick
                        // check.
                        throwOut(player, plot, now);
                    }
                    break;

                case SPARED:
                    // A spared gardener offers the choice again to someone within 5 blocks.
                    // came_back is marked before the scene, so it is not offered twice in a row.
                    if (dist < 5 && !p.seen("came_back")) {
                        if (!busy(player)) { p.beats.add("came_back"); d.m_77762_(); cameBack(player, g, plot); }
                        return;
                    }
                    break;

                default: break;
            }
        }
    }

    /**
     * Sets the arms, light and resting pose for each garden state. The default case covers UNSEEN
     * and GROWING.
     */
    private static void settle(EntityNorse g, StoryData.Garden state) {
        switch (state) {
            case HEDGED: g.setArmed(false); g.rest(NorsePose.KNEEL).act(NorsePose.KNEEL); break;
            case SPARED: g.setShining(true); g.setArmed(true); g.rest(NorsePose.TEND).act(NorsePose.TEND); break;
            case BOUND: g.setArmed(false); g.setShining(true); g.rest(NorsePose.KNEEL).act(NorsePose.KNEEL); break;
            case TAKEN: g.setArmed(false); g.rest(NorsePose.DEAD).act(NorsePose.DEAD); break;
            default: g.setArmed(true); g.rest(NorsePose.TEND).act(NorsePose.TEND); break;
        }
    }

    /**
     * True while the last garden scene exists and is not over.
     */
    private boolean busy() { Talk t = scene; return t != null && !t.isOver(); }

    /**
     * When the garden is busy, draws this player into the running scene and returns true, so
     * callers do not start a second one.
     */
    private boolean busy(ServerPlayer player) {
        if (!busy()) return false;
        story.draw(scene, player);
        return true;
    }

    // --- Warlock at the hedge, and the choice that closes it ---------------------------

    @Nullable
    private EntityAdamWarlock warlockBeside(ServerPlayer player, EntityNorse g, GardenPlot plot) {
        StoryData.Player p = d().player(player.m_20148_());
        // Warlock appears only for players whose stance toward him is RIVAL or BETRAYED.
        if (p.warlock != StoryData.Stance.RIVAL && p.warlock != StoryData.Stance.BETRAYED) return null;
        EntityAdamWarlock w = warlock;
        // Spawn him at the gardener's side if he isn't here already.
        if (w == null || w.m_213877_()) {
            w = warlock = new EntityAdamWarlock(g.m_9236_());
            w.script(true);
            // Placed 1.8 blocks from the gardener along a direction taken from the plot's facing,
            // then directed to stand there facing the player.
            Vec3 at = g.m_20182_().m_82549_(Vec3.m_82528_(plot.facing.m_122427_().m_122436_()).m_82490_(1.8));
            w.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            g.m_9236_().m_7967_(w);
            w.direct(EntityAdamWarlock.State.STAND, at, player.m_20299_(1), 0.05);
        }
        // Clears any removal set earlier, so a Warlock who was leaving stays for the new scene.
        warlockGoesAt = -1;
        return w;
    }

    /** Warlock rises out of sight and is removed a few seconds later. */
    private void warlockLeaves(EntityAdamWarlock w) {
        // He is sent to a point 60 blocks straight up, looking 10 blocks to one side.
        Vec3 up = w.m_20182_().m_82520_(0, 60, 0);
        w.direct(EntityAdamWarlock.State.HOVER, up, up.m_82520_(10, 0, 0), 0.3);
        // Five seconds (100 ticks) later tick removes him, whether or not he has reached that
        // point.
        warlockGoesAt = StoryDirector.now() + 5L * 20;
    }

    /**
     * The first meeting. The ending pulls everyone present under the roots, or raises the hedge if
     * nobody could be caught.
     */
    private void talk(ServerPlayer player, EntityNorse g, GardenPlot plot) {
        // Marked right away for the lead so tend cannot start the meeting twice. markAll at the
        // scene's start covers everyone else present.
        story.mark(player, "gardener_met");
        EntityAdamWarlock w = warlockBeside(player, g, plot);
        Talk t = new Talk(player).at(g, 40);
        // Recorded before the scene starts so busy() reports it from the next check on.
        scene = t;

        t.run(() -> { markAll(t, "gardener_met"); g.watch(null); })
                .line((byte) 11, g, "You came a long way. Sit, if you like.")
                .direction("He goes on working.").pause(30)
                .line((byte) 11, g, "Nothing grew here for four billion years. Now look.")
                .pause(20).run(() -> { g.rest(NorsePose.STAND).act(NorsePose.STAND); g.face(player.m_20182_()); g.watch(player); })
                .pause(30)
                .line((byte) 11, g, "I know who you carry for. She stood at the edge of this garden once, the way she does.")
                .line((byte) 11, g, "Waiting for something of mine to die.");

        // Each Warlock part is added only when warlockBeside returned him.
        if (w != null) t.direction("Warlock is standing at his shoulder. He doesn't look at you.");

        t.pause(16).line((byte) 11, g, "I won't give you the stone.")
                .ask((byte) 11, g,
                        Talk.say("I can make you.", c -> c.line((byte) 11, g, "Everyone who's come here has thought that.")),
                        Talk.say("She'll find another way.", c -> c.line((byte) 11, g, "She always does. That's never been a reason to help her.")),
                        Talk.say("What would you do?", c -> c.line((byte) 11, g, "I'd put them down. Every one. I'd go home and grow something.")));

        if (w != null)
            t.run(() -> w.direct(EntityAdamWarlock.State.STAND, w.m_20182_(), g.m_20299_(1), 0.05))
                    .line((byte) 1, w, "They won't.");
        if (w != null) Judgement.judged(t, w, 2);

        // The RAISE pose is followed by a 56-tick pause before the roots close.
        t.pause(20).line((byte) 11, g, "No.")
                .direction("He stands, still holding his trowel.")
                .line((byte) 11, g, "I didn't think so.")
                .run(() -> g.act(NorsePose.RAISE)).pause(56)
                .run(() -> {
                    // Everyone present and close enough is pulled under.
                    for (ServerPlayer each : t.present())
                        if (each.m_6084_() && each.m_9236_().m_46472_() == g.m_9236_().m_46472_()
                                && (plot.inside(each.m_20185_(), each.m_20189_()) || each.m_20270_(g) < 40))
                            strangle(each);
                    // Nobody caught, for example when every present player is skipped by strangle:
                    // the hedge goes up straight away instead of waiting for the pits to empty.
                    if (held.isEmpty() && g.m_9236_() instanceof ServerLevel) {
                        // Nobody was caught: he raises the hedge instead.
                        for (ServerPlayer each : t.present())
                            EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                                    "Roots come up where you were standing, and close on nothing."), each);
                        hedge((ServerLevel) g.m_9236_(), plot);
                    }
                })
                .direction("The ground opens under your feet.");

        // Dropped before anyone was caught: the meeting can happen again.
        t.abandoned(() -> {
            if (d().garden == StoryData.Garden.GROWING && held.isEmpty()) {
                List<ServerPlayer> them = t.present();
                if (!them.contains(player)) them.add(player);
                for (ServerPlayer each : them) d().player(each.m_20148_()).beats.remove("gardener_met");
                d().m_77762_();
                settle(g, StoryData.Garden.GROWING);
            }
        });
        story.talk(player, t);
    }

    /** Opens a pit under the player and holds them in it, or puts them into a held pit already open nearby. */
    void strangle(ServerPlayer player) {
        // Players who pass either the m_7500_ or the m_5833_ test are left alone.
        if (player.m_7500_() || player.m_5833_()) return;
        Level world = player.m_9236_();
        // Feet are taken 0.2 above the player's y, so a player standing on a block's top edge
        // counts as being in the block above it.
        BlockPos feet = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_());
        // Find the ground under them to dig out.
        for (int i = 0; i < 8 && world.m_46859_(feet.m_7495_()); i++) feet = feet.m_7495_();
        // Join a pit already open nearby rather than digging a second one.
        for (Map.Entry<UUID, Vec3> e : held.entrySet()) {
            Vec3 other = e.getValue();
            if (e.getKey().equals(player.m_20148_())) continue;

            BlockPos at = BlockPos.m_274561_(other.f_82479_, other.f_82480_ + 4, other.f_82481_);
            if (Math.abs(at.m_123341_() - feet.m_123341_()) > 4
                    || Math.abs(at.m_123343_() - feet.m_123343_()) > 4
                    || Math.abs(at.m_123342_() - feet.m_123342_()) >= 6) continue;
            // Multiplying by (0, 1, 0) drops horizontal motion and keeps vertical, here and in
            // hold.
            player.m_20256_(player.m_20184_().m_82542_(0, 1, 0));
            player.m_6021_(other.f_82479_, other.f_82480_ + 4, other.f_82481_);
            // The joiner stores the same bottom as the pit's owner, so both are held in one
            // column.
            held.put(player.m_20148_(), other);
            return;
        }
        // Dig out a 3x3 pit four deep.
        for (int y = 1; y <= 4; y++)
            for (int x = -1; x <= 1; x++)
                for (int z = -1; z <= 1; z++)
                    world.m_7731_(feet.m_7918_(x, -y, z), Blocks.f_50016_.m_49966_(), 3);
        // Line the ring around it.
        for (int y = 0; y <= 5; y++)
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++)
                    if ((Math.abs(x) == 2 || Math.abs(z) == 2) && y > 0)
                        world.m_7731_(feet.m_7918_(x, -y, z), Blocks.f_50050_.m_49966_(), 3);
        world.m_5594_(null, feet, SoundEvents.f_11993_, SoundSource.BLOCKS, 1.5f, 0.4f);
        player.m_20256_(player.m_20184_().m_82542_(0, 1, 0));
        // Teleported to the centre of the pit mouth at feet level, from where they fall in.
        player.m_6021_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 0.5);
        // The saved point is the pit floor, feet minus 4. hold, comeUp and closePit all add the 4
        // back to find the mouth.
        held.put(player.m_20148_(), new Vec3(feet.m_123341_() + 0.5, feet.m_123342_() - 4, feet.m_123343_() + 0.5));
    }

    /**
     * Runs every tick once built. It lets go of anyone who should no longer be held and pins the
     * rest in their pits.
     */
    private void hold(ServerLevel world, GardenPlot plot) {
        // Players returning from logout are dealt with first, so their pits close before held pits
        // are checked.
        comeUp(world);
        if (held.isEmpty()) return;
        long now = StoryDirector.now();
        // Iterates over a copy because entries are removed while looping.
        for (Map.Entry<UUID, Vec3> e : new HashMap<>(held).entrySet()) {
            ServerPlayer p = StoryDirector.player(e.getKey());
            Vec3 at = e.getValue();
            // Let go when offline, in another dimension, or more than 40 blocks from the pit floor
            // (1600 is 40 squared).
            if (p == null || p.m_9236_().m_46472_() != world.m_46472_() || p.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_) > 1600) {
                held.remove(e.getKey());
                // An offline player's pit stays open until comeUp sees them again. Anyone else has
                // their pit closed now.
                if (p == null) gone.put(e.getKey(), at);
                else closePit(world, at);
                // Releasing the last held player raises the hedge. hedge itself does nothing
                // outside GROWING.
                if (held.isEmpty()) hedge(world, plot);
                continue;
            }
            // A dead player keeps their entry until died or the distance check removes it.
            if (!p.m_6084_()) continue; // they are at the respawn screen
            // No rising: only falling is allowed.
            p.m_20256_(p.m_20184_().m_82542_(0, 1, 0));
            p.m_20256_(p.m_20184_().m_193103_(net.minecraft.core.Direction.Axis.Y, Math.min(p.m_20184_().f_82480_, 0)));
            // Keep them inside the pit's column.
            double dx = p.m_20185_() - at.f_82479_, dz = p.m_20189_() - at.f_82481_;
            // Allows 0.6 blocks of horizontal drift (0.36 is 0.6 squared) and a height from half a
            // block under the floor up to the mouth. Outside that, they snap to the column centre
            // with y clamped between floor and mouth.
            if (dx * dx + dz * dz > 0.36 || p.m_20186_() < at.f_82480_ - 0.5 || p.m_20186_() > at.f_82480_ + 4)
                p.m_6021_(at.f_82479_, Math.max(at.f_82480_, Math.min(p.m_20186_(), at.f_82480_ + 4)), at.f_82481_);
            // Both effects last 30 ticks and are renewed every tick, so they never run out while
            // held. Amplifiers 6 and 3 are used, with particles hidden.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 6, false, false));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 30, 3, false, false));
            // Squeezes every 14 ticks of game time, and the same tick applies to all held players.
            if (now % ROOT_EVERY == 0) {
                // The roots squeeze.
                if (p.m_20186_() < at.f_82480_ + 1.5)
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false));
                // Each squeeze deals 3 damage from the roots source.
                p.m_6469_(EternityDamage.roots(p), 3);
                world.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50493_.m_49966_()),
                        p.m_20185_(), p.m_20186_() + 0.6, p.m_20189_(), 14, 0.3, 0.4, 0.3, 0.05);
                world.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12638_,
                        SoundSource.BLOCKS, 1, 0.5f);
            }
        }
    }

    /** Held players who logged out come back up at their pit, which is then closed. */
    private void comeUp(ServerLevel world) {
        if (gone.isEmpty()) return;
        for (Map.Entry<UUID, Vec3> e : new HashMap<>(gone).entrySet()) {
            ServerPlayer p = StoryDirector.player(e.getKey());
            // Players still offline stay in the map for the next tick.
            if (p == null) continue; // still offline
            gone.remove(e.getKey());
            Vec3 at = e.getValue();
            // The pit closes as soon as the player is back, even if they are in another dimension
            // or dead and are not moved.
            closePit(world, at);
            if (p.m_9236_().m_46472_() != world.m_46472_() || !p.m_6084_()) continue;
            p.m_20256_(Vec3.f_82478_);
            // Motion is cleared and the player is set at the old pit mouth, which the pit has just
            // been filled up to.
            p.m_6021_(at.f_82479_, at.f_82480_ + 4, at.f_82481_);
        }
    }

    /** Fills in what a pit dug out and the ring around it, leaving any pit still holding someone alone. */
    private void closePit(Level world, Vec3 at) {
        // Rebuilds the mouth position from the saved floor by adding 4.
        BlockPos feet = BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 4, at.f_82481_);
        List<BlockPos> others = new ArrayList<>();
        // Every pit still in held is protected. Callers remove the pit being closed from held
        // first, or its own entry would stop it from being filled.
        for (Vec3 other : held.values())
            others.add(BlockPos.m_274561_(other.f_82479_, other.f_82480_ + 4, other.f_82481_));
        // Covers the 5x5 area from one to five blocks down, which takes in both the dug column and
        // its lining.
        for (int y = 1; y <= 5; y++)
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                BlockPos p = feet.m_7918_(x, -y, z);
                if (nearPit(p, others)) continue;
                // The inner 3x3 down to four is filled only where empty. The ring is replaced only
                // where the lining block still stands, so blocks placed since then stay.
                boolean dug = Math.abs(x) <= 1 && Math.abs(z) <= 1 && y <= 4;
                // The top layer gets one block type and the layers under it another.
                if (dug ? world.m_46859_(p) : world.m_8055_(p).m_60734_() == Blocks.f_50050_)
                    world.m_7731_(p, y == 1 ? Blocks.f_50440_.m_49966_() : Blocks.f_50493_.m_49966_(), 3);
            }
    }

    /**
     * A position is near a pit when it is within 2 blocks on both horizontal axes and between 6
     * below and 1 above that pit's mouth.
     */
    private static boolean nearPit(BlockPos p, List<BlockPos> pits) {
        for (BlockPos feet : pits)
            if (Math.abs(p.m_123341_() - feet.m_123341_()) <= 2 && Math.abs(p.m_123343_() - feet.m_123343_()) <= 2
                    && p.m_123342_() >= feet.m_123342_() - 6 && p.m_123342_() <= feet.m_123342_() + 1) return true;
        return false;
    }

    // --- death --------------------------------------------------------------------

    /** A held player who dies is let go and the pit closed; the hedge goes up if nobody is left held. */
    void died(ServerPlayer player) {
        // Only deaths of held players count. held.remove runs as the argument, so the pit is out
        // of held before closePit checks for other pits.
        if (!held.containsKey(player.m_20148_())) return;
        closePit(player.m_9236_(), held.remove(player.m_20148_()));
        StoryData.Player p = d().player(player.m_20148_());
        // gardener_killed lets respawned send its scene. Removing sent_back lets that scene play
        // again after each such death.
        p.beats.add("gardener_killed");
        p.beats.remove("sent_back");
        d().m_77762_();
        GardenPlot plot = plot();
        ServerLevel world = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer()
                .m_129880_(d().gardenDim);
        // With nobody else held, the garden moves to its hedge, as in hold.
        if (held.isEmpty() && plot != null && world != null) hedge(world, plot);
    }

    // --- the bodies ---------------------------------------------------------------

    /** Moves the drops of a player who dies inside the garden out past the hedge.
     *
     *  @return whether the garden took them */
    boolean drops(ServerPlayer player, Collection<ItemEntity> drops) {
        GardenPlot plot = plot();
        // Only for players who have met him, in the garden's dimension and inside the plot. In any
        // other case false means the drops are not touched.
        if (plot == null || !d().player(player.m_20148_()).seen("gardener_met")
                || player.m_9236_().m_46472_() != d().gardenDim
                || !plot.inside(player.m_20185_(), player.m_20189_())) return false;
        // 23 blocks along the plot's negative local z, past the hedge, on the surface there.
        BlockPos out = plot.at(0, 0, -23); // outside the hedge
        BlockPos top = Barrow.surface(player.m_9236_(), out.m_123341_(), out.m_123343_());
        for (ItemEntity item : drops) {
            item.m_6034_(top.m_123341_() + 0.5, top.m_123342_() + 0.5, top.m_123343_() + 0.5);
            // Motion is cleared so the items stay where they are put.
            item.m_20256_(Vec3.f_82478_);
        }
        return true;
    }

    // --- the hedge ------------------------------------------------------------------

    private void hedge(ServerLevel world, GardenPlot plot) {
        StoryData d = d();
        // Only a growing garden can be hedged, so repeated calls from hold, died or the meeting do
        // nothing.
        if (d.garden != StoryData.Garden.GROWING) return;
        d.garden = StoryData.Garden.HEDGED;
        d.m_77762_();

        // Everyone inside who isn't held is put down just outside, on their side of the garden.
        double edge = 21.0;
        for (Player e : world.m_6907_()) {
            // Held players stay in their pits. Players who fail the m_5833_, m_7500_ or alive
            // tests are not moved.
            if (!(e instanceof ServerPlayer) || e.m_5833_() || e.m_7500_() || !e.m_6084_()
                    || held.containsKey(e.m_20148_())) continue;
            if (plot.distance(e.m_20185_(), e.m_20189_()) >= edge
                    || Math.abs(e.m_20186_() - plot.middle.m_123342_()) > 24) continue;
            // Keeps each player's bearing from the middle and puts them 23 blocks out. Example: a
            // player due east at any distance under 21 lands at middle x plus 23 (floor of middle
            // + 0.5 + 23), on the surface.
            double angle = Math.atan2(e.m_20189_() - plot.middle.m_123343_() - 0.5,
                    e.m_20185_() - plot.middle.m_123341_() - 0.5);
            int x = Mth.m_14107_(plot.middle.m_123341_() + 0.5 + Math.cos(angle) * 23.0);
            int z = Mth.m_14107_(plot.middle.m_123343_() + 0.5 + Math.sin(angle) * 23.0);
            BlockPos top = Barrow.surface(world, x, z);
            e.m_20256_(Vec3.f_82478_);
            ((ServerPlayer) e).m_6021_(x + 0.5, top.m_123342_(), z + 0.5);
        }
        // Players are moved before the hedge is raised.
        plot.raiseHedge(world);
        story.sendStateToAll();
        world.m_5594_(null, plot.middle, SoundEvents.f_11756_, SoundSource.BLOCKS, 4, 0.5f);

        EntityNorse g = Oath.alive(gardener);
        // watch(null) stops him following anyone, and settle puts him in the kneeling pose.
        if (g != null) { g.watch(null); settle(g, StoryData.Garden.HEDGED); }
    }

    // --- coming back from the dead ----------------------------------------------------

    /** After dying in his roots, the player is told where they woke and where their things are. Fires once. */
    void respawned(ServerPlayer player) {
        StoryData.Player p = d().player(player.m_20148_());
        // Needs gardener_killed, and sent_back must be missing. Adding it here plays the scene
        // once per death.
        if (!p.seen("gardener_killed") || !p.beats.add("sent_back")) return;
        d().m_77762_();

        Talk t = new Talk(player).at(player, 1000);
        t.reach = 0;
        t.pause(40).direction("There was nothing. For a long time, nothing at all.")
                .pause(20).direction("Then something cold and flat against your chest, pushing. She won't have you. Not yet.")
                .pause(30).direction("Your things are on the red plain, outside his hedge. He didn't want any of it.");
        story.talk(player, t);
    }

    // --- the trespass rulings --------------------------------------------------------

    /** Throws a trespasser out of the hedged garden, away from the middle and up. */
    private void throwOut(ServerPlayer player, GardenPlot plot, long now) {
        // Horizontal vector from the middle block's centre to the player.
        Vec3 away = new Vec3(player.m_20185_() - plot.middle.m_123341_() - 0.5, 0,
                player.m_20189_() - plot.middle.m_123343_() - 0.5);
        // A player almost on the centre (squared length under 1e-4) is pushed along +x, because
        // normalising such a vector would give no direction.
        away = away.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
        // Horizontal speed is set to 1.6 along the outward direction and vertical speed to 0.55,
        // replacing any motion the player had.
        player.m_20256_(player.m_20184_().m_193103_(net.minecraft.core.Direction.Axis.X, away.f_82479_ * 1.6));
        player.m_20256_(player.m_20184_().m_193103_(net.minecraft.core.Direction.Axis.Y, 0.55));
        player.m_20256_(player.m_20184_().m_193103_(net.minecraft.core.Direction.Axis.Z, away.f_82481_ * 1.6));
        player.f_19864_ = true;
        // Each push also deals 2 damage from the thorns source.
        player.m_6469_(BlockGardenThorn.thorns(player), 2);

        // Say it at most once every ten seconds.
        Long last = lastThrown.get(player.m_20148_());
        // 200 ticks is ten seconds. The first throw always gets the message.
        if (last == null || now - last > 200) {
            lastThrown.put(player.m_20148_(), now);
            EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                    "Roots come up through the soil and close on your ankles, and throw you back. "
                            + "Nothing you're holding is strong enough to break them."), player);
        }
    }

    /** A punch at the hedge: with the power stone it tears a patch out.
     *
     *  @return whether the block was hedge */
    boolean punch(ServerPlayer player, BlockPos pos) {
        Level world = player.m_9236_();
        // Any block other than a garden thorn returns false so the caller handles the punch
        // normally.
        if (world.m_8055_(pos).m_60734_() != EternityBlocks.GARDEN_THORN.get()) return false;

        // Without the power stone the hedge holds. The punch still counts as hedge, so true is
        // returned.
        if (!InfinityStones.wieldsPower(player)) {
            EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                    "It doesn't give. It's alive, and he's keeping it so."), player);
            return true;
        }

        // Tear out the thorns within a small sphere round the hit.
        int broken = 0;
        // Looks through the 7x7x7 cube around the hit and keeps positions whose squared distance
        // is at most 12.5, a ball about 3.5 blocks across.
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-3, -3, -3), pos.m_7918_(3, 3, 3)))
            if (p.m_123331_(pos) <= 12.5 && world.m_8055_(p).m_60734_() == EternityBlocks.GARDEN_THORN.get()) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 3); broken++;
            }
        if (world instanceof ServerLevel) {
            ((ServerLevel) world).m_8767_(net.minecraft.core.particles.ParticleTypes.f_123771_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    80, 1.5, 1.5, 1.5, 0.3);
            ((ServerLevel) world).m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    3, 1.0, 1.0, 1.0, 0.0);
        }
        world.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.2f, 0.6f);
        world.m_5594_(null, pos, SoundEvents.f_12630_, SoundSource.BLOCKS, 2f, 0.4f);

        // A punch that broke nothing records no breach. breach itself keeps only the first way the
        // hedge was broken.
        if (broken > 0) breach("power");
        // brokeThrough is not saved, so after a reset the line can be shown once more.
        if (broken > 0 && !brokeThrough) {
            brokeThrough = true;
            StoryDirector.line(player, player, (byte) 2, -1,
                    "The stone in your fist flares, and the hedge comes apart round it like wet paper.");
        }
        return true;
    }

    /** Records how the hedge was first broken. Later breaches change nothing. */
    private void breach(String how) {
        // gardenBreach stays empty until the first breach, and tend checks it to decide whether
        // the gardener gives in.
        StoryData d = d();
        // The first breach wins, and later calls change nothing.
        if (!d.gardenBreach.isEmpty()) return;
        d.gardenBreach = how;
        d.m_77762_();
        story.sendStateToAll();
    }

    /** The champion walks up to the hedge, is snared by it, and tears his way through. */
    private void championThrough(ServerPlayer player, EntityChampion c, GardenPlot plot) {
        ServerLevel world = player.m_284548_();
        // Set before the scene is queued, so tend cannot start a second tear in the meantime.
        ripping = true;
        Vec3 mid = new Vec3(plot.middle.m_123341_() + 0.5, plot.middle.m_123342_() + 1, plot.middle.m_123343_() + 0.5);
        // Unit horizontal direction from the middle out toward the player.
        Vec3 out = new Vec3(player.m_20185_() - mid.f_82479_, 0, player.m_20189_() - mid.f_82481_).m_82541_();
        // Three points on that bearing: 22.4 blocks out he waits, 21.2 he presses into the hedge,
        // and 19.5 is the hedge face that gets torn.
        Vec3 stand = ground(world, mid.m_82549_(out.m_82490_(22.4))); // just outside the hedge
        Vec3 into = ground(world, mid.m_82549_(out.m_82490_(21.2)));  // up against it
        Vec3 face = mid.m_82549_(out.m_82490_(19.5));                 // where the hedge stands

        Talk t = new Talk(player);
        // Dropping the scene clears ripping and releases the champion, so the tear can be tried
        // again later.
        t.abandoned(() -> { ripping = false; c.free(); c.post(null); })
                .run(() -> c.post(stand)).line((byte) 8, c, "A hedge. He grew a hedge.")
                .until(c::atPost, 100)
                .line((byte) 8, c, "Stand back. I've been wanting to hit something that won't hit back.")
                .run(() -> c.post(into)).until(c::atPost, 40)
                .run(() -> { c.snare(face);
                    world.m_6263_(null, c.m_20185_(), c.m_20186_(), c.m_20189_(),
                            SoundEvents.f_11756_, SoundSource.BLOCKS, 2, 0.4f);
                    world.m_6263_(null, c.m_20185_(), c.m_20186_(), c.m_20189_(),
                            SoundEvents.f_12635_, SoundSource.BLOCKS, 2, 0.5f); })
                .direction("The hedge moves. Stems as thick as your arm come off it and wrap him: his legs, his waist, his arms, until he's held standing in it.")
                .pause(30).line((byte) 8, c, "Huh.").run(c::strain)
                .direction("He pulls. The stems creak, and tighten, and hold.").pause(80)
                .line((byte) 8, c, "Strong. For a gardener.").pause(10)
                .run(c::burst).pause(16)
                .run(() -> { rip(world, plot, face); breach("champion"); ripping = false; })
                .direction("He roars, and tears his arms apart, and the hedge comes apart with them.").pause(40)
                .run(() -> c.post(null))
                .line((byte) 8, c, "There. Go and see your gardener.");
        story.talk(player, t);
    }

    /** The point moved to the surface under it. */
    private static Vec3 ground(net.minecraft.world.level.Level world, Vec3 at) {
        // Keeps x and z and takes the surface height of the column they fall in.
        return new Vec3(at.f_82479_,
                Barrow.surface(world, Mth.m_14107_(at.f_82479_),
                        Mth.m_14107_(at.f_82481_)).m_123342_(),
                at.f_82481_);
    }

    /** Clears the hedge around where the champion tore it. */
    private static void rip(ServerLevel world, GardenPlot plot, Vec3 face) {
        // The thorn state goes through its numeric id and back to give the break particles the
        // thorn's look.
        int thorn = Block.m_49956_(EternityBlocks.GARDEN_THORN.get().m_49966_());
        for (BlockPos p : plot.hedge()) {
            double dx = p.m_123341_() + 0.5 - face.f_82479_, dz = p.m_123343_() + 0.5 - face.f_82481_;
            // Clears thorns in a horizontal radius of 4.2 blocks around the face (17.64 is 4.2
            // squared), at any height along the hedge.
            if (dx * dx + dz * dz < 17.64 && world.m_8055_(p).m_60734_() == EternityBlocks.GARDEN_THORN.get()) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                world.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Block.m_49803_(thorn)),
                        p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5, 8, 0.4, 0.4, 0.4, 0.25);
            }
        }
        world.m_8767_(ParticleTypes.f_123813_, face.f_82479_, face.f_82480_ + 2, face.f_82481_, 4, 1.5, 1.2, 1.5, 0);
        world.m_6263_(null, face.f_82479_, face.f_82480_, face.f_82481_, SoundEvents.f_12630_, SoundSource.BLOCKS, 3, 0.4f);
        world.m_6263_(null, face.f_82479_, face.f_82480_, face.f_82481_, SoundEvents.f_12601_, SoundSource.BLOCKS, 2.5f, 0.5f);
    }

    // --- winter ------------------------------------------------------------------------

    /** A cold attack, as a cone along {@code dir} or a burst round {@code from}, turns the
     *  hedge it reaches into frozen husks. Freezing alone does not breach the hedge. */
    void frost(Player by, Vec3 from, Vec3 dir, double length, double spread, double burst) {
        StoryData d = d();
        GardenPlot plot = plot();
        // Needs a garden that is hedged and in this dimension. The attack must start within 19 +
        // max(length, burst) + 4 blocks of the middle. Example: a 10-block cone reaches from up to
        // 33 blocks away.
        if (plot == null || d.garden != StoryData.Garden.HEDGED
                || by.m_9236_().m_46472_() != d.gardenDim
                || Math.hypot(from.f_82479_ - plot.middle.m_123341_(), from.f_82481_ - plot.middle.m_123343_())
                        > 19.0 + Math.max(length, burst) + 4) return;
        Level world = by.m_9236_();
        int frozen = 0;
        for (BlockPos p : plot.hedge()) {
            if (world.m_8055_(p).m_60734_() != EternityBlocks.GARDEN_THORN.get()) continue;
            Vec3 to = new Vec3(p.m_123341_() + 0.5 - from.f_82479_, p.m_123342_() + 0.5 - from.f_82480_,
                    p.m_123343_() + 0.5 - from.f_82481_);
            boolean reached;
            // A positive burst uses a sphere of that radius around from. Otherwise the attack is a
            // cone along dir.
            if (burst > 0) {
                reached = to.m_82553_() < burst;
            } else {
                // along is the distance along dir only when dir has unit length. Points behind
                // from or at length or beyond are skipped.
                double along = to.m_82526_(dir);
                if (along <= 0 || along >= length) continue;
                // The cone widens from 1.5 blocks. Example: with spread 0.3, a block 10 blocks
                // along is reached if it lies within 4.5 blocks of the axis.
                reached = to.m_82546_(dir.m_82490_(along)).m_82553_() < 1.5 + along * spread;
            }
            if (!reached) continue;
            // Frozen thorns become husks. The breach is only recorded when a husk is shattered.
            world.m_7731_(p, EternityBlocks.THORN_HUSK.get().m_49966_(), 2);
            frozen++;
            if (world instanceof ServerLevel && rand.nextInt(3) == 0)
                ((ServerLevel) world).m_8767_(ParticleTypes.f_123754_, p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                        p.m_123343_() + 0.5, 6, 0.4, 0.4, 0.4, 0.02);
        }
        // The sound and the one-time hedge_frozen line go only to server players who froze
        // something.
        if (frozen > 0 && by instanceof ServerPlayer) {
            world.m_6263_(null, by.m_20185_(), by.m_20186_(), by.m_20189_(), SoundEvents.f_11986_,
                    SoundSource.BLOCKS, 1.5f, 0.5f);
            StoryData.Player p = d.player(by.m_20148_());
            if (p.beats.add("hedge_frozen")) {
                d.m_77762_();
                EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                        "The winter goes into the hedge. The stems go white and stiff, and stop moving. Frozen through, they aren't alive. They're only wood."), (ServerPlayer) by);
            }
        }
    }

    /** An attack landed on a frozen one: it comes apart, and the hedge under it opens. */
    void shattered(ServerPlayer player, BlockPos pos) {
        Level world = player.m_9236_();
        BlockState frozen = EternityBlocks.THORN_HUSK.get().m_49966_();
        // Looks at the 3x3x3 cube around the hit with squared distance at most 2, which leaves out
        // the eight corners (distance squared 3).
        for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-1, -1, -1), pos.m_7918_(1, 1, 1)))
            if (p.m_123331_(pos) <= 2.0 && world.m_8055_(p) == frozen) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
                ((ServerLevel) world).m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50354_.m_49966_()), p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                        10, 0.3, 0.3, 0.3, 0.15);
            }
        world.m_5594_(null, pos, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.5f, 0.6f);
        // The first shattering while the hedge stands is the breach.
        StoryData d = d();
        GardenPlot plot = plot();
        // The shatter happens anywhere, but only the first while the hedge stands and is unbroken
        // records the "casket" breach.
        if (plot != null && d.garden == StoryData.Garden.HEDGED && d.gardenBreach.isEmpty()) {
            breach("casket");
            StoryDirector.line(player, player, (byte) 2, -1,
                    "The frozen stems break like glass. Where they stood there's a gap, and nothing grows into it.");
        }
    }

    // --- the stones against the hedge ------------------------------------------------

    /** The reality stone unmakes the hedge, sweeping round both ways from where the player stands.
     *
     *  @return whether it started */
    boolean rewrite(ServerPlayer player) {
        StoryData d = d();
        GardenPlot plot = plot();
        // Needs a hedged, unbroken garden and no sweep already running. False tells the caller
        // nothing started.
        if (plot == null || d.garden != StoryData.Garden.HEDGED
                || !d.gardenBreach.isEmpty() || rewriting >= 0 || reaping >= 0) return false;
        // The breach is recorded at once, so the gardener can be reached while the sweep is still
        // running.
        breach("reality");
        rewriting = 0;
        // The sweep spreads both ways from this bearing.
        rewriteFrom = Math.atan2(player.m_20189_() - plot.middle.m_123343_() - 0.5,
                player.m_20185_() - plot.middle.m_123341_() - 0.5);
        ServerLevel world = player.m_284548_();
        world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12052_, SoundSource.PLAYERS, 2f, 0.5f);
        world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12288_, SoundSource.PLAYERS, 0.6f, 1.6f);
        StoryDirector.line(player, player, (byte) 2, -1,
                "You close your hand on the stone and want the hedge gone. Not broken. Gone; never there at all.");
        return true;
    }

    /** One tick of the sweep: thorns inside the swept angle turn to glass, and the glass
     *  behind the front vanishes. Ends when no hedge is left or after 200 ticks. */
    private void rewriteStep(ServerLevel world, GardenPlot plot) {
        // Called once per tick while rewriting is non-negative.
        rewriting++;
        // The swept half-angle grows 0.045 radians a tick, so each front reaches the far side (pi)
        // after about 70 ticks.
        double reach = rewriting * 0.045; // radians swept each way
        double cx = plot.middle.m_123341_() + 0.5, cz = plot.middle.m_123343_() + 0.5;
        BlockState glass = Blocks.f_50214_.m_49966_();
        boolean left = false;
        for (BlockPos p : plot.hedge()) {
            BlockState state = world.m_8055_(p);
            // Live thorns and frozen husks both count as hedge to unmake.
            boolean thorn = state.m_60734_() == EternityBlocks.GARDEN_THORN.get()
                    || state.m_60734_() == EternityBlocks.THORN_HUSK.get();
            // Compared by state identity against the default glass state this sweep places.
            boolean red = state == glass;
            if (!thorn && !red) continue;
            // Angle from the starting bearing, either way round.
            double angle = Math.abs(Mth.m_14175_(
                    Math.toDegrees(Math.atan2(p.m_123343_() + 0.5 - cz, p.m_123341_() + 0.5 - cx) - rewriteFrom)));
            angle = Math.toRadians(angle);
            // Glass the front passed 0.3 radians ago is cleared, about 7 ticks after it was
            // placed.
            if (red && angle <= reach - 0.3) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
                if (rand.nextInt(3) == 0)
                    world.m_8767_(new DustParticleOptions(
                            new Vector3f(1, 0.05f, 0.1f), 1), p.m_123341_() + 0.5, p.m_123342_() + 0.5,
                            p.m_123343_() + 0.5, 1, 0, 0, 0, 0);
            } else if (thorn && angle <= reach) {
                world.m_7731_(p, glass, 2);
                left = true;
            } else {
                // Hedge not yet reached, and glass not yet old enough to clear, keep the sweep
                // going.
                left = true;
            }
        }
        // Red dust marks the two fronts of the sweep.
        for (int side = -1; side <= 1; side += 2) {
            // Each front is capped at pi, so after about 70 ticks both markers stand together
            // opposite the start.
            double angle = rewriteFrom + side * Math.min(reach, Math.PI);
            double x = cx + Math.cos(angle) * 19.5;
            double z = cz + Math.sin(angle) * 19.5;
            for (int i = 0; i < 6; i++)
                world.m_8767_(new DustParticleOptions(
                        new Vector3f(1, 0.05f, 0.1f), 1),
                        x + rand.nextGaussian() * 0.6, plot.middle.m_123342_() + 1 + rand.nextDouble() * 5,
                        z + rand.nextGaussian() * 0.6, 1, 0, 0, 0, 0);
        }
        if (rewriting % 6 == 0) {
            world.m_6263_(null, cx + Math.cos(rewriteFrom) * 19.0,
                    plot.middle.m_123342_() + 2, cz + Math.sin(rewriteFrom) * 19.0,
                    SoundEvents.f_11983_, SoundSource.BLOCKS, 1, 0.5f + rand.nextFloat() * 0.3f);
        }
        // Ends once nothing is left. That happens after about 74 ticks, once reach passes pi +
        // 0.3, and 200 ticks is an outer limit.
        if (!left || rewriting > 200) {
            rewriting = -1;
            // The closing line goes to server players within 60 horizontal blocks of the middle
            // (3600 is 60 squared).
            for (Player p : world.m_6907_())
                if (p instanceof ServerPlayer && p.m_20275_(cx, p.m_20186_(), cz) < 3600.0)
                    EternityNetwork.send(com.veldeno.eternity.network.MsgStory.line((byte) 2, -1,
                            "Where the hedge stood there's only the plain, running right up to the edge of his lawn, "
                                    + "as if it always had."), (ServerPlayer) p);
        }
    }

    // --- the soul mode: every living thing in the garden, for what is in your hand --

    /** The soul stone draws the life out of the whole garden, hedge and all.
     *
     *  @return whether it started */
    boolean reap(ServerPlayer player) {
        StoryData d = d();
        GardenPlot plot = plot();
        // Same preconditions as rewrite, so only one stone route can start against an unbroken
        // hedge.
        if (plot == null || d.garden != StoryData.Garden.HEDGED
                || !d.gardenBreach.isEmpty() || rewriting >= 0 || reaping >= 0) return false;
        breach("soul");
        reaping = 0;
        // The reaper is kept by id and looked up each tick, so the sweep still finishes if that
        // player goes offline.
        reaper = player.m_20148_();
        ServerLevel world = player.m_284548_();
        world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12554_, SoundSource.PLAYERS, 1.2f, 0.5f);
        StoryDirector.line(player, player, (byte) 2, -1,
                "You close your hand on the stone, and it opens, and it's hungry.");
        return true;
    }

    /**
     * Runs 110 ticks: random decay, particles into the holder and sound each tick, then a full
     * pass and the end.
     */
    private void reapStep(ServerLevel world, GardenPlot plot) {
        reaping++;
        ServerPlayer holder = StoryDirector.player(reaper);
        // Radius 21 covers the plot and its hedge, which stands at about 19.5.
        int r = 21;
        // Decay random columns across the garden each tick.
        for (int i = 0; i < 40; i++) {
            // Picks a point in the 43x43 square and keeps it only if it falls inside the circle,
            // so some of the 40 draws are wasted.
            int x = rand.nextInt(r * 2 + 1) - r, z = rand.nextInt(r * 2 + 1) - r;
            if (x * x + z * z <= r * r) decayColumn(world, plot.middle.m_7918_(x, 0, z));
        }
        // Particles stream from across the garden into the holder.
        if (holder != null && holder.m_9236_() == world) {
            Vec3 chest = new Vec3(holder.m_20185_(), holder.m_20186_() + 1.2, holder.m_20189_());
            for (int i = 0; i < 10; i++) {
                // Taking the square root of the random radius spreads the sources evenly over the
                // disc instead of bunching them at the centre.
                double angle = rand.nextDouble() * Math.PI * 2, d = Math.sqrt(rand.nextDouble()) * r;
                Vec3 from = new Vec3(plot.middle.m_123341_() + 0.5 + Math.cos(angle) * d,
                        plot.middle.m_123342_() + 1.2 + rand.nextDouble() * 3,
                        plot.middle.m_123343_() + 0.5 + Math.sin(angle) * d);
                Vec3 to = chest.m_82546_(from);
                double len = to.m_82553_();
                // Sources within 4 blocks of the holder's chest are skipped.
                if (len < 4) continue; // too close to the holder
                to = to.m_82490_(1.0 / len);
                // With a count of 0, the offsets act as the particle's direction and the last
                // argument as its speed, here len/16 capped at 1.2.
                world.m_8767_(ParticleTypes.f_123744_,
                        from.f_82479_, from.f_82480_, from.f_82481_, 0, to.f_82479_, to.f_82480_, to.f_82481_,
                        Math.min(1.2, len / 16.0));
            }
            // The line comes once, on tick 50, to a holder present in the level.
            if (reaping == 50)
                StoryDirector.line(holder, holder, (byte) 2, -1,
                        "Everything in the garden gives up its life to it: leaves, stems, grass, the hedge. It all comes to the stone, and through it, into you.");
        }
        if (reaping % 10 == 0)
            world.m_6263_(null, plot.middle.m_123341_() + 0.5, plot.middle.m_123342_() + 2,
                    plot.middle.m_123343_() + 0.5, SoundEvents.f_11988_, SoundSource.BLOCKS, 3, 0.4f);

        // The finish happens on tick 110.
        if (reaping < 110) return;

        // Finish: every column, and every animal inside.
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) if (x * x + z * z <= r * r)
            decayColumn(world, plot.middle.m_7918_(x, 0, z));
        // Only Animal entities inside the plot are killed, with Float.MAX_VALUE damage. Other
        // living entities, players among them, are not hurt.
        for (LivingEntity e : world.m_45976_(LivingEntity.class,
                new AABB(plot.middle).m_82377_(r, 12, r)))
            if (e instanceof Animal && plot.inside(e.m_20185_(), e.m_20189_()))
                e.m_6469_(e.m_269291_().m_269251_(), Float.MAX_VALUE);
        if (holder != null) {
            // Two effects as the reward: 2400 ticks at amplifier 3, and 400 ticks at amplifier 1.
            holder.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * 120, 3, true, false));
            holder.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 20 * 20, 1, true, false));
            StoryDirector.line(holder, holder, (byte) 2, -1,
                    "It's done. There's nothing green left anywhere in the garden but him, and not much of that.");
        }
        reaping = -1;
        reaper = null;
    }

    /** Kills off the plant life in a column: thorns become dead husks, leaves and some plants
     *  go, small plants wither, and grass turns to bare ground. */
    private static void decayColumn(Level world, BlockPos at) {
        // Looks from 12 above to 3 below the given height, top down.
        for (int y = 12; y >= -3; y--) {
            BlockPos p = at.m_6630_(y);
            BlockState state = world.m_8055_(p);
            Block block = state.m_60734_();
            if (block == Blocks.f_50016_) continue;
            // Live thorns and husks not yet marked DEAD become dead husks.
            if (block == EternityBlocks.GARDEN_THORN.get()
                    || (block == EternityBlocks.THORN_HUSK.get()
                            && !state.m_61143_(BlockThornHusk.DEAD))) {
                world.m_7731_(p, EternityBlocks.THORN_HUSK.get().m_49966_()
                        .m_61124_(BlockThornHusk.DEAD, true), 2);
                continue;
            }
            // Several named block types and anything whose legacy material is leaves are cleared.
            if (block == Blocks.f_50355_ || LegacyMaterial.of(state) == LegacyMaterial.LEAVES
                    || block == Blocks.f_50191_ || block == Blocks.f_50130_ || block == Blocks.f_50128_) {
                world.m_7731_(p, Blocks.f_50016_.m_49966_(), 2);
            } else if (block instanceof BushBlock
                    && block != Blocks.f_50036_) {
                // Some of the plants on earth leave a withered one behind; the rest go.
                Block below = world.m_8055_(p.m_7495_()).m_60734_();
                boolean earth = below == Blocks.f_50440_ || below == Blocks.f_50493_
                        || below == Blocks.f_50093_;
                // On one of the three ground types, positions where (x + z) % 3 == 0 keep a
                // withered plant. Example: x 4, z 5 gives 9 and keeps one, while x 4, z 6 gives 10
                // and is cleared. A negative sum qualifies only when it is an exact multiple of
                // three.
                world.m_7731_(p, (earth && (p.m_123341_() + p.m_123343_()) % 3 == 0
                        ? Blocks.f_50036_ : Blocks.f_50016_).m_49966_(), 2);
            } else if (block == Blocks.f_50440_ || block == Blocks.f_50093_) {
                world.m_7731_(p, Blocks.f_50546_.m_49966_(), 2);
            }
        }
    }

    // --- the price ---------------------------------------------------------------------

    private void bound(ServerPlayer player, EntityNorse g, GardenPlot plot) {
        StoryData d = d();
        // Marked for the lead at once so tend does not start the scene again. markAll at the start
        // covers the rest present.
        story.mark(player, "gardener_bound");
        EntityAdamWarlock w = warlockBeside(player, g, plot);
        ServerLevel world = player.m_284548_();
        // The breach is read when the scene is built, so the lines match how the hedge was first
        // broken.
        String how = d.gardenBreach;
        EntityChampion champion = story.companion.of(player);

        Talk t = new Talk(player).at(g, 40);
        scene = t;
        // The opening step kneels him, greys the ground round him with GardenPlot.ruin, and looks
        // at the ground ahead of him.
        t.run(() -> { markAll(t, "gardener_bound"); g.setArmed(false); g.rest(NorsePose.KNEEL).act(NorsePose.KNEEL);
                    g.watch(null).look(g.m_20182_().m_82549_(g.m_20154_().m_82490_(2))); // looking at the ground ahead
                    GardenPlot.ruin(world, g.m_20183_(), 7, 60, rand); })
                .direction("soul".equals(how)
                        ? "He's on his knees in the dust that was his garden. There's nothing green left anywhere but him."
                        : "He's on his knees among what's left of his garden. Everything round him has gone grey.")
                .pause(30).run(() -> { g.face(player.m_20182_()); g.watch(player); });

        // He names how the hedge was broken.
        switch (how) {
            case "champion":
                t.line((byte) 11, g, "Tryco. They've put you on a leash.");
                // The champion answers only when the player has one.
                if (champion != null) t.line((byte) 8, champion, "Nobody holds my leash, old man. I pay what I owe.");
                t.line((byte) 11, g, "You brought him through my hedge. Of course you did.");
                break;
            case "casket":
                t.line((byte) 11, g, "Winter. You brought winter into a garden.").line((byte) 11, g, "Of course you did.");
                break;
            case "reality":
                t.line((byte) 11, g, "You didn't even break it. You made it so it was never there.").line((byte) 11, g, "Of course you did.");
                break;
            case "soul":
                t.line((byte) 11, g, "All of it. Every living thing in it, for one stone.")
                        .line((byte) 11, g, "Of course you did.");
                break;
            default: t.line((byte) 11, g, "You broke it. Of course you did."); break;
        }
        t.pause(20).run(() -> g.act(NorsePose.PRESS))
                .direction("He takes something out of his robe: a green stone, no bigger than a plum. He holds it a moment.")
                .pause(20).direction("Then he presses it into his own chest.").pause(16)
                .run(() -> { g.setShining(true); d.garden = StoryData.Garden.BOUND; d.m_77762_();
                    world.m_6263_(null, g.m_20185_(), g.m_20186_(), g.m_20189_(), SoundEvents.f_11756_,
                            SoundSource.NEUTRAL, 1.5f, 0.7f); })
                .direction("It sinks in. Roots grow out from it under his skin, green, lit from inside.").pause(40)
                .run(() -> g.rest(NorsePose.KNEEL))
                .line((byte) 11, g, "soul".equals(how)
                        ? "There. Now it's part of the last living thing here."
                        : "There. Now it's part of something living.")
                .line((byte) 11, g, "You can have it.").pause(20)
                .line((byte) 11, g, "You'll have to take it out of me.");

        // With Warlock present, he pleads before the gardener asks for their hands.
        if (w != null)
            t.run(() -> w.direct(EntityAdamWarlock.State.STAND, w.m_20182_(), player.m_20299_(1), 0.05))
                    .line((byte) 1, w, "Don't.")
                    .run(() -> w.direct(EntityAdamWarlock.State.STAND, w.m_20182_(), g.m_20299_(1), 0.05))
                    .line((byte) 1, w, "Don't make them...")
                    .line((byte) 11, g, "Someone should know what these cost.")
                    .line((byte) 11, g, "Stand aside, child. It has to be their hands.");
        else
            t.line((byte) 11, g, "Someone should know what these cost.")
                    .line((byte) 11, g, "It has to be your hands.");

        // The scene ends on the take-or-leave choice.
        choose(t, player, g, w);
        story.talk(player, t);
    }

    private void choose(Talk t, ServerPlayer player, EntityNorse g, @Nullable EntityAdamWarlock w) {
        t.ask((byte) 11, g,
                Talk.act("(Take it.)", c -> take(c, player, g, w)),
                Talk.act("(Leave.)", c -> leave(c, player, g, w)));
    }

    /**
     * Queues the taking: the stone passes to whoever takes it, the gardener dies, the mourner
     * kneels, and the garden starts to ruin.
     */
    private void take(Talk t, ServerPlayer player, EntityNorse g, @Nullable EntityAdamWarlock w) {
        StoryData d = d();
        ServerLevel world = player.m_284548_();
        // The mourner is made and dressed now, then placed and passed to world.m_7967_ in
        // deathKneels.
        EntityNorse mourner = EntityNorse.of(world, 0, "garden");
        Devotion.dress(story, mourner, player);

        // The taker is looked up when each step runs, not when the scene is built, because the
        // lead may have left by then.
        t.run(() -> { g.setArmed(false); g.rest(NorsePose.KNEEL).act(NorsePose.KNEEL);
                    // He looks at whoever is taking the stone.
                    ServerPlayer hands = taker(t); g.watch(hands != null ? hands : player); })
                .direction("You kneel in front of him. He takes your wrist, and puts your hand where the stone is.").pause(40)
                .direction("It comes out of him the way a root comes out of the ground.")
                .run(() -> { ServerPlayer hands = taker(t);
                    // A garden already TAKEN, or a scene with no living player, gives nothing, so
                    // the stone is handed out at most once.
                    if (d.garden == StoryData.Garden.TAKEN || hands == null) return; // taken only once
                    giveStone(hands);
                    g.setShining(false);
                    g.watch(null).look(null); g.rest(NorsePose.DEAD).act(NorsePose.DEAD);
                    d.garden = StoryData.Garden.TAKEN;
                    d.m_77762_();
                    // took_time ends drawn() for everyone present, which stops their blooms and
                    // ticking.
                    markAll(t, "took_time");
                    world.m_6263_(null, g.m_20185_(), g.m_20186_(), g.m_20189_(),
                            SoundEvents.f_11988_, SoundSource.NEUTRAL, 1.5f, 0.4f);
                    // The mourner kneels in the same step, at the gardener's side.
                    deathKneels(world, g, mourner);
                })
                .pause(30).direction("She is kneeling beside him before he has finished falling. She touches his face. Gently.").pause(70)
                .run(() -> mourner.rest(NorsePose.STAND).act(NorsePose.STAND));
        // Presence.beguile continues the chain, and the mourner's lines follow the pause.
        Talk say = Presence.beguile(t.pause(20), mourner);
        say.line((byte) 6, mourner, "He hid from me for such a long time. Ten thousand years of weeding.")
                .run(() -> { ServerPlayer hands = taker(t); mourner.watch(hands != null ? hands : player); })
                .line((byte) 6, mourner, "And you just reached in and took it. You have no idea how lovely you looked, doing that.");
        Devotion.after(story, t, mourner, player);

        if (w != null)
            t.direction("Warlock says nothing at all. He goes.")
                    .run(() -> warlockLeaves(w));

        // 900 ruin steps, which tick spends every 30 ticks.
        t.pause(20).run(() -> ruinLeft = 300 * 3)
                .direction("Round you, slowly, the garden begins to die.");

    }

    private void leave(Talk t, ServerPlayer player, EntityNorse g, @Nullable EntityAdamWarlock w) {
        StoryData d = d();
        t.direction("He looks at you for a long time.").pause(30)
                .run(() -> {
                    // Only from the bound or spared state, so it is decided once.
                    if (d.garden != StoryData.Garden.BOUND && d.garden != StoryData.Garden.SPARED) return;
                    d.garden = StoryData.Garden.SPARED;
                    d.m_77762_();
                    markAll(t, "left_gardener");
                    // came_back is cleared for everyone present, so tend offers the choice again
                    // when they come near.
                    for (ServerPlayer each : t.present()) story.data().player(each.m_20148_()).beats.remove("came_back");
                    GardenPlot plot = plot();
                    // The hedge is lowered when he is spared.
                    if (plot != null) plot.lowerHedge(g.m_9236_());
                    g.setArmed(true); g.rest(NorsePose.STAND).act(NorsePose.STAND);
                })
                .line((byte) 11, g, "Then go home.")
                .direction("He picks up his trowel, and goes back to his garden.")
                .run(() -> {
                    // The working pose is restored only if the garden is still spared when this
                    // step runs.
                    if (d.garden == StoryData.Garden.SPARED) { g.watch(null); g.rest(NorsePose.TEND).act(NorsePose.TEND); }
                });
        if (w != null) t.run(() -> warlockLeaves(w));
    }

    /** Coming back to a gardener who was spared: the choice is offered again. */
    private void cameBack(ServerPlayer player, EntityNorse g, GardenPlot plot) {
        // Warlock is brought back for the returning scene in the same way.
        EntityAdamWarlock w = warlockBeside(player, g, plot);
        Talk t = new Talk(player).at(g, 40);
        scene = t;
        t.line((byte) 11, g, "You came back.").direction("He doesn't stop working.").pause(20)
                .line((byte) 11, g, "It's still here.");
        choose(t, player, g, w);
        story.talk(player, t);
    }

    /** Who takes the stone: the scene's lead if alive and present, else the first living player present. */
    @Nullable
    private static ServerPlayer taker(Talk t) {
        // present() is read again on each call, so the answer follows who is still in the scene.
        List<ServerPlayer> present = t.present();
        ServerPlayer lead = t.leadNow();
        if (lead != null && lead.m_6084_() && present.contains(lead)) return lead;
        for (ServerPlayer each : present) if (each.m_6084_()) return each;
        return null;
    }

    /** Marks the beat for everyone present in the scene. */
    private void markAll(Talk t, String beat) {
        StoryData d = d();
        // Saved once after every present player has the beat.
        for (ServerPlayer each : t.present()) d.player(each.m_20148_()).beats.add(beat);
        d.m_77762_();
    }

    private void giveStone(ServerPlayer player) {
        ItemStack stone = new ItemStack(EnumInfinityStone.TIME.getItem());
        Relics.claim(stone, player);
        // Falls back to dropping the stone when the inventory add fails.
        if (!player.m_150109_().m_36054_(stone)) player.m_36176_(stone, false);
    }

    /** She kneels at his side, touching him. */
    private void deathKneels(ServerLevel world, EntityNorse g, EntityNorse mourner) {
        // An earlier mourner is removed, unless it is this same one.
        EntityNorse d = Oath.alive(death);
        if (d != null && d != mourner) d.m_146870_();
        // The gardener's look vector turned a quarter turn flat on the ground gives the side she
        // kneels on, 1.1 blocks from him.
        Vec3 side = new Vec3(-g.m_20154_().f_82481_, 0, g.m_20154_().f_82479_).m_82541_();
        Vec3 at = g.m_20182_().m_82549_(side.m_82490_(1.1));
        death = mourner;
        d = mourner;
        d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        d.face(g.m_20182_());
        world.m_7967_(d);
        // She looks at a point 1.2 blocks under his eyes.
        d.look(g.m_20299_(1).m_82492_(0, 1.2, 0));
        d.rest(NorsePose.TOUCH).act(NorsePose.TOUCH);
    }

    /**
     * True means this class handled the click, and false leaves the npc to other handlers.
     */
    boolean interact(ServerPlayer player, EntityNorse npc) {
        // The mourner is checked first, because she is not the gardener.
        if (npc == death) {
            EternityNetwork.send(MsgStory.line((byte) 2, -1, "She doesn't look up. Her hand stays where it is."), player);
            return true;
        }
        if (npc != gardener) return false;
        // A running scene takes the click and draws the player in.
        if (busy(player)) return true;
        GardenPlot plot = plot();
        StoryData d = d();
        switch (d.garden) {
            case HEDGED:
                // While the hedge stands he only repeats his demand.
                aside(player, npc, "It has to be your hands.");
                break;
            case BOUND:
                // From BOUND the choice is offered again, with Warlock if the player's stance
                // calls for him.
                if (plot != null) {
                    Talk t = new Talk(player).at(npc, 40);
                    scene = t;
                    t.line((byte) 11, npc, "It has to be your hands.");
                    choose(t, player, npc, warlockBeside(player, npc, plot));
                    story.talk(player, t);
                }
                break;
            case SPARED:
                if (plot != null) cameBack(player, npc, plot);
                break;
            case TAKEN:
                EternityNetwork.send(MsgStory.line((byte) 2, -1, "He's still. The roots under his skin have gone dark."), player);
                break;
            default:
                // A growing garden starts the first meeting for players who haven't met him.
                // Anyone else gets a short line.
                if (plot != null && !d.player(player.m_20148_()).seen("gardener_met")) {
                    talk(player, npc, plot);
                    break;
                }
                aside(player, npc, "Mind the beds.");
                break;
        }
        return true;
    }

    private void aside(ServerPlayer player, EntityNorse npc, String text) {
        // A one-line scene anchored on him. It is still recorded in scene, so busy() covers it as
        // well.
        Talk t = new Talk(player).at(npc, 16);
        scene = t;
        t.line((byte) 11, npc, text);
        story.talk(player, t);
    }

    /** The thread of green light over the garden, shown to players who haven't met him yet. */
    private void beacon(ServerLevel world, GardenPlot plot) {
        StoryData d = d();
        // Sent every 4 ticks, and only while the garden is growing or hedged.
        if (StoryDirector.now() % 4 != 0
                || (d.garden != StoryData.Garden.GROWING && d.garden != StoryData.Garden.HEDGED)) return;
        int x = plot.middle.m_123341_();
        int z = plot.middle.m_123343_();
        // Uses the surface height when the middle is loaded, or 72 when it isn't.
        double base = world.m_46749_(plot.middle) ? Barrow.surface(world, x, z).m_123342_() : 72;
        for (Player p : world.m_6907_()) {
            // Particles go to each player separately, only within 600 horizontal blocks and only
            // to those who haven't met him, so others never see the thread.
            if (!(p instanceof ServerPlayer) || p.m_5833_()
                    || Math.hypot(p.m_20185_() - x, p.m_20189_() - z) > 600
                    || d().player(p.m_20148_()).seen("gardener_met")) continue;
            for (int i = 0; i < 6; i++) {
                // Six particles spread from 2 to 62 blocks above the base, plus one green dust.
                double y = base + 2 + rand.nextDouble() * 60;
                world.m_8624_((ServerPlayer) p, ParticleTypes.f_123748_, true, x + 0.5, y, z + 0.5, 2, 0.15, 0.6, 0.15, 0);
            }
            world.m_8624_((ServerPlayer) p, new DustParticleOptions(new Vector3f(0.2f, 0.9f, 0.3f), 1), true,
                    x + 0.5, base + 1 + rand.nextDouble() * 50, z + 0.5, 1, 0, 0, 0, 0);
        }
    }

    private static boolean anyoneWithin(Level world, BlockPos c, double r) {
        for (Player p : world.m_6907_()) {
            // Measures flat distance from the block centre, so height makes no difference, and
            // players who pass the m_5833_ test never count.
            double dx = p.m_20185_() - c.m_123341_() - 0.5, dz = p.m_20189_() - c.m_123343_() - 0.5;
            if (!p.m_5833_() && dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    /** Whether the player's stones are ticking toward the garden. */
    boolean ticking(ServerPlayer player) {
        StoryData d = d();
        // Needs a placed garden in the player's dimension, a drawn player, a garden not yet taken,
        // and the garden_told beat from arrive.
        return d.gardenAt != null && player.m_9236_().m_46472_() == d.gardenDim && drawn(d.player(player.m_20148_()))
                && d.garden != StoryData.Garden.TAKEN && d.player(player.m_20148_()).seen("garden_told");
    }

    // --- commands ----------------------------------------------------------------------

    @Nullable
    String command(ServerPlayer player, String action, String[] args) {
        // Returns the reply text, or null for an action this class doesn't handle.
        StoryData d = d();
        StoryData.Player p = d.player(player.m_20148_());
        switch (action) {
            case "garden": {
                // With no argument the action is "here", which places a fresh garden.
                String how = args.length > 0 ? args[0] : "here";
                // "near" and "outside" are passed on to the teleport branch below.
                if ("near".equals(how) || "outside".equals(how)) return command(player, how, new String[0]);
                // These beats put the player at the point where the garden is their goal, without
                // the time stone.
                p.beats.add("death_revealed");
                p.beats.add("dir_champion");
                p.beats.add("dir_regulator");
                p.beats.add("dir_garden");
                p.beats.add("garden_told");
                p.beats.remove("took_time");
                // Any value other than "here" or "reset" moves an already built garden to a given
                // state.
                if (!"here".equals(how) && !"reset".equals(how)) {
                    // Jump the existing garden to a state.
                    GardenPlot plot = plot();
                    ServerLevel world = ServerLifecycleHooks.getCurrentServer().m_129880_(d.gardenDim);
                    if (plot == null || world == null || !d.gardenBuilt) return "No garden yet (/eternity story garden).";
                    EntityNorse g = Oath.alive(gardener);
                    switch (how) {
                        case "hedge":
                            // Set back to GROWING and lowered first because hedge only acts from
                            // GROWING. hedge then raises it and moves players out.
                            d.garden = StoryData.Garden.GROWING;
                            d.gardenBreach = "";
                            reaping = -1;
                            rewriting = -1;
                            ripping = false;
                            p.beats.add("gardener_met");
                            p.beats.remove("gardener_bound");
                            plot.lowerHedge(world);
                            hedge(world, plot);
                            if (g != null) settle(g, StoryData.Garden.HEDGED);
                            break;
                        // Jumps to BOUND without playing the binding scene.
                        case "bound":
                            d.garden = StoryData.Garden.BOUND;
                            p.beats.add("gardener_met");
                            plot.lowerHedge(world);
                            if (g != null) settle(g, StoryData.Garden.BOUND);
                            break;
                        case "spared":
                            d.garden = StoryData.Garden.SPARED;
                            p.beats.add("gardener_met");
                            p.beats.add("left_gardener");
                            p.beats.remove("came_back");
                            plot.lowerHedge(world);
                            if (g != null) settle(g, StoryData.Garden.SPARED);
                            break;
                        // An unknown state returns the usage text.
                        default:
                            return "garden [here|hedge|bound|spared]";
                    }
                    d.m_77762_();
                    return "The garden: " + d.garden + ".";
                }
                // Place a fresh garden 26 blocks ahead of the player.
                Vec3 look = player.m_20154_();
                BlockPos at = BlockPos.m_274561_(player.m_20185_() + look.f_82479_ * 26, 0,
                        player.m_20189_() + look.f_82481_ * 26);
                EntityNorse g = Oath.alive(gardener);
                // The old gardener is removed so tend spawns a new one at the new plot.
                if (g != null) { g.m_146870_(); gardener = null; }
                d.gardenAt = at;
                d.gardenDim = player.m_9236_().m_46472_();
                // The facing index comes from the player's yaw.
                d.gardenFacing = Direction.m_122364_(player.m_146908_()).m_122424_().m_122416_();
                d.gardenBuilt = false;
                d.garden = StoryData.Garden.GROWING;
                // Pits are forgotten without being filled.
                held.clear();
                gone.clear();
                // Clears the per-player beats from the last run so the meeting and its results can
                // happen again.
                for (String b : new String[]{"gardener_met", "gardener_killed", "sent_back", "gardener_bound",
                        "left_gardener", "came_back", "roots_broken"})
                    p.beats.remove(b);
                brokeThrough = false;
                d.gardenBreach = "";
                reaping = -1;
                rewriting = -1;
                d.m_77762_();
                return "The garden will grow "
                        + (int) Math.sqrt(player.m_20275_(at.m_123341_(), player.m_20186_(), at.m_123343_()))
                        + " blocks in front of you.";
            }
            case "near":
            case "outside": {
                GardenPlot plot = plot();
                EntityNorse g = Oath.alive(gardener);
                if (plot == null) return "No garden.";
                Vec3 to, face;
                // "near" stands the player two blocks into the plot facing the gardener, or his
                // work place if he is gone. "outside" puts them past the hedge facing the middle.
                if ("near".equals(action)) {
                    to = Vec3.m_82528_(plot.at(2, 1, 0)).m_82520_(0.5, 0, 0.5);
                    face = g != null ? g.m_20299_(1) : Vec3.m_82528_(plot.workPlace()).m_82520_(0.5, 1, 0.5);
                } else {
                    BlockPos out = plot.at(0, 0, -22);
                    BlockPos top = Barrow.surface(player.m_9236_(), out.m_123341_(), out.m_123343_());
                    to = new Vec3(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5);
                    face = new Vec3(plot.middle.m_123341_() + 0.5, top.m_123342_() + 2, plot.middle.m_123343_() + 0.5);
                }
                BlockPos top = Barrow.surface(player.m_9236_(), (int) Math.floor(to.f_82479_), (int) Math.floor(to.f_82481_));
                double dx = face.f_82479_ - to.f_82479_, dz = face.f_82481_ - to.f_82481_;
                // Yaw in degrees with 0 facing +z, as atan2(-dx, dz) gives.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Pitch is measured from eye height, 1.62 above the surface block, to the target
                // point.
                float pitch = (float) -Math.toDegrees(Math.atan2(face.f_82480_ - top.m_123342_() - 1.62,
                        Math.sqrt(dx * dx + dz * dz)));
                player.f_8906_.m_9774_(to.f_82479_, top.m_123342_(), to.f_82481_, yaw, pitch);
                return "There.";
            }
            case "roots":
                // Opens a pit under the player with no scene.
                strangle(player);
                return "The ground opens.";
            case "price": {
                EntityNorse g = Oath.alive(gardener);
                GardenPlot plot = plot();
                if (g == null || plot == null) return "No Gardener here.";
                // Forces HEDGED and starts the binding scene. With an empty breach the gardener
                // gives his default line.
                d.garden = StoryData.Garden.HEDGED;
                d.m_77762_();
                bound(player, g, plot);
                return "The price.";
            }
            case "bloom":
                // A due time of 0 means the next seed call can grow a bloom. The call below seeds
                // at once in whatever dimension the player is in.
                nextBloom.put(player.m_20148_(), 0L);
                p.beats.add("dir_regulator");
                p.beats.remove("bloom_seen");
                d.m_77762_();
                seed(player, StoryDirector.now());
                return "Something is growing.";
            default:
                return null;
        }
    }
}
