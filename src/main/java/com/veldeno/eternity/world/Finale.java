/*
 * Runs one timed finale sequence for a single body, driven by one tick call per server tick. Each
 * call takes one of three paths, checked in order: the saved epilogue, the contained wind-down, or
 * the main timeline. The main timeline counts t upward, broadcasts a stage number at fixed
 * thresholds, lowers the tick rate and opens rifts whose ids go into a shared list. contain()
 * switches to the wind-down, which closes those rifts one at a time, and complete() switches to
 * the epilogue. The participants set is added to here and is the basis for granting advancements.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.compat.Galacticraft;
import com.veldeno.eternity.compat.Tickrate;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgFinale;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the final confrontation around the Eternity body: staged beats at fixed ticks,
 * the slowing tick rate, rifts and lightning, and the contained or doomed endings.
 */
final class Finale {

    /** Rifts open faster and lightning starts from here. */
    static final int UNRAVEL_AT = 200;

    /** Rifts close and stop opening. */
    static final int COLLAPSE_AT = 500;

    /** The body is removed and experience is scattered. */
    static final int SUPERNOVA_AT = 560;

    /**
     * Only broadcasts stage 4; nothing else in this class changes at this tick.
     */
    static final int SILENCE_AT = 660;

    /** The director begins the unmaking. */
    static final int UNMAKING_AT = 760;

    /** Aftermath and end of the saved epilogue, in ticks after completion. */
    private static final int SAVED_AFTERMATH_AT = 200;
    private static final int SAVED_END_AT = 700;
    private static final float SLOWEST = 3f;

    private final Director director;
    private final EntityEternity body;
    private final Set<UUID> participants;
    private final ResourceKey<Level> dimension;
    /**
     * Fixed when the finale is built, with y at 60% of the body's height, so broadcasts and
     * distance checks keep using this point even if the body moves.
     */
    private final double x, y, z;
    private final Random rand = new Random();
    /**
     * Ids returned by director.openRift; during containment they are closed last-opened first,
     * otherwise all at once.
     */
    private final List<Integer> rifts = new ArrayList<>();

    /**
     * Stays -1 until the first advance, so join sends nothing before the finale has started.
     */
    private int stage = -1;
    /**
     * Counts main-timeline ticks only; it stops advancing once containment or the saved epilogue
     * takes over.
     */
    private int t;
    private boolean contained;
    private int containTicks;
    /**
     * Overwritten by contain(); tickContained eases the rate from this value toward 12.
     */
    private float rateAtContainment = 20f;
    private boolean saved;
    private int savedTicks;

    /** Set once the unmaking begins. */
    private boolean doomed;

    /**
     * The body's dimension and centre point are read once here, so the body must already be in a
     * level.
     */
    Finale(Director director, EntityEternity body, Set<UUID> participants) {
        this.director = director;
        this.body = body;
        this.participants = participants;
        this.dimension = body.m_9236_().m_46472_();
        this.x = body.m_20185_();
        this.y = body.m_20186_() + body.m_20206_() * 0.6;
        this.z = body.m_20189_();
    }

    boolean isDone() {
        // In the saved path, the finale is done only after savedTicks passes 700, which is one
        // tick after finishFinale is called; otherwise it is done once the unmaking has begun.
        return saved ? savedTicks > SAVED_END_AT : doomed;
    }

    EntityEternity body() {
        return body;
    }

    /** Only once, and only before the supernova while the body still exists. */
    boolean canContain() {
        // Because t < 560 is required, containment is still possible during the collapse but not
        // from the supernova onward.
        return !contained && !saved && t < SUPERNOVA_AT && !body.m_213877_();
    }

    void contain() {
        contained = true;
        // Recording the current rate lets the wind-down start from wherever the slowdown had
        // reached.
        rateAtContainment = Tickrate.current();
        advance(7, 0);
    }

    /** Sends the current stage to a player who joins mid-finale. */
    void join(ServerPlayer player) {
        if (stage >= 0)
            EternityNetwork.send(new MsgFinale(stage, dimension, x, y, z), player);
    }

    void tick(MinecraftServer server) {
        if (saved) {
            tickSaved();
            return;
        }
        if (contained) {
            tickContained();
            return;
        }
        // Each threshold is an exact match, which works because t rises by exactly one per
        // main-timeline tick; stage 0 is sent on the very first tick.
        if (t == 0) advance(0, 0);
        if (t == UNRAVEL_AT) advance(1, 0);
        if (t == COLLAPSE_AT) {
            advance(2, 0);
            // Closing the rifts at the collapse also empties the list, so a later containment has
            // none left to close.
            closeRifts();
        }
        if (t == SUPERNOVA_AT) {
            advance(3, 0);
            supernova(server);
        }
        if (t == SILENCE_AT) advance(4, 0);
        if (t == UNMAKING_AT) {
            doomed = true;
            // Returning here skips both the tick-rate update and t++, so t is never incremented
            // past 760.
            director.beginUnmaking();
            return;
        }

        // The tick rate falls toward 3 as the supernova approaches.
        if (t < SUPERNOVA_AT && t % 4 == 0) {
            // The rate is updated every 4 ticks on a curve; for example, at t=280, p=0.5 and
            // 0.5^1.6≈0.33, which gives 20-17*0.33≈14.4, and at t=556 the rate is about 3.2.
            float p = t / (float) SUPERNOVA_AT;
            Tickrate.set(20f - 17f * (float) Math.pow(p, 1.6));
        }

        // Rifts and lightning are active only for t from 41 to 499.
        if (t > 40 && t < COLLAPSE_AT) unravel(server);
        t++;
    }

    /**
     * Held: the tick rate eases toward 12 while open rifts are closed one by one.
     */
    private void tickContained() {
        containTicks++;
        // p reaches 1 after 430 held ticks; for example, if containment began at a rate of 8, then
        // after 215 ticks p=0.5 and the rate is set to 10.
        float p = Math.min(1f, containTicks / 430f);
        if (containTicks % 4 == 0)
            Tickrate.set(rateAtContainment + (12f - rateAtContainment) * p);

        // Broadcasts containment progress once every 20 held ticks.
        if (containTicks % 20 == 0)
            EternityNetwork.sendToAll(new MsgFinale(MsgFinale.CONTAIN,
                    dimension, x, y, z, p));

        // Removes one rift every 12 ticks, taking the most recently opened one first.
        if (containTicks % 12 == 0 && !rifts.isEmpty())
            director.closeRift(rifts.remove(rifts.size() - 1));

        // This is called on every held tick after 630 for as long as the finale stays in this
        // path; once saved is set, tick routes to tickSaved instead.
        if (containTicks > 630) director.containmentComplete(body.chest());
    }

    /** Finishes containment: drops the regulator and grants advancements to everyone nearby or involved. */
    void complete(MinecraftServer server, Vec3 at, List<String> held) {
        // Repeat calls do nothing once the epilogue has started.
        if (saved) return;
        saved = true;
        savedTicks = 0;
        closeRifts();

        if (!body.m_213877_()) body.m_146870_();

        ServerLevel world = server.m_129880_(dimension);
        if (world != null) {
            EntityItemIndestructible drop = new EntityItemIndestructible(
                    world, at.f_82479_, at.f_82480_, at.f_82481_, ItemAstralRegulator.contained(held));
            drop.setEntitySize(0.5f, 0.5f);
            world.m_7967_(drop);
            // Any player within 200 blocks of the centre (squared distance is compared with 200²)
            // becomes a participant, so players nearby who did not take part still receive the
            // advancements.
            for (ServerPlayer sp : world.m_8795_(p -> p != null && p.m_20275_(x, y, z) < 200 * 200))
                participants.add(sp.m_20148_());
        }

        // Ids of participants who are not online are skipped and receive nothing.
        for (UUID id : participants) {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null) {
                Advancements.grant(sp, "the_slayer_of_eternity");
                Advancements.grant(sp, "keeper_of_reality");
            }
        }
        // Stage 8 is the only broadcast here that uses level 1.
        advance(8, 1);
    }

    /**
     * Brings the tick rate back to normal, then plays the aftermath and end stages.
     */
    private void tickSaved() {
        savedTicks++;
        // For the first 200 epilogue ticks, the rate climbs from 12 toward 20 regardless of what
        // it was before; for example, at savedTicks=100 it is set to 16.
        if (savedTicks <= SAVED_AFTERMATH_AT) {
            if (savedTicks % 4 == 0)
                Tickrate.set(12f + 8f * (savedTicks / (float) SAVED_AFTERMATH_AT));
        }
        if (savedTicks == SAVED_AFTERMATH_AT) {
            // The rate is restored exactly at the aftermath tick, after the ramp's last step.
            Tickrate.restore();
            advance(5, 0);
        }
        if (savedTicks == SAVED_END_AT) {
            advance(6, 0);
            // The director is told at tick 700, but isDone only becomes true from tick 701.
            director.finishFinale();
        }
    }

    // --- Beats -------------------------------------------------------------

    private void advance(int next, float level) {
        this.stage = next;
        EternityNetwork.sendToAll(new MsgFinale(next, dimension, x, y, z, level));
    }

    private void closeRifts() {
        for (int id : rifts) director.closeRift(id);
        rifts.clear();
    }

    /** Opens rifts around each player and, after UNRAVEL_AT, strikes visual-only lightning near them. */
    private void unravel(MinecraftServer server) {
        // p grows from 0 to 1 across the collapse window; rifts try to open every 30 ticks before
        // 200 and every 10 ticks after.
        float p = t / (float) COLLAPSE_AT;
        int openEvery = t < UNRAVEL_AT ? 30 : 10;

        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            // The chance of opening a rift per player rises with p; for example, at t=250, p=0.5
            // and the chance is 0.35+0.25=0.6.
            if (t % openEvery == 0 && rand.nextFloat() < 0.35f + p * 0.5f) {
                double a = rand.nextDouble() * Math.PI * 2;
                // Rifts are placed 220 to 2820 blocks away horizontally and 30 to 120 blocks above
                // the player; their height ranges from 450 up to 450+900*(0.5+p).
                double d = 220 + rand.nextDouble() * 2600;
                double height = 450 + rand.nextDouble() * 900 * (0.5 + p);
                // The rift opens in the player's own dimension, not necessarily the finale's
                // dimension.
                rifts.add(director.openRift(sp.m_9236_().m_46472_(),
                        sp.m_20185_() + Math.cos(a) * d,
                        sp.m_20186_() + 30 + rand.nextDouble() * 90,
                        sp.m_20189_() + Math.sin(a) * d,
                        (float) height, 1));
            }

            // Lightning can strike from t=201, every 14 ticks, on a coin flip per player, and
            // never where Galacticraft.isSpace reports space.
            if (t > 200 && t % 14 == 0 && rand.nextFloat() < 0.5f
                    && !Galacticraft.isSpace(sp.m_9236_())) {
                strike(sp);
            }
        }
    }

    /** Visual-only lightning at a random spot 24 to 134 blocks from the player, if that chunk is loaded. */
    private void strike(ServerPlayer target) {
        ServerLevel world = target.m_284548_();
        double a = rand.nextDouble() * Math.PI * 2;
        double d = 24 + rand.nextDouble() * 110;
        double sx = target.m_20185_() + Math.cos(a) * d;
        double sz = target.m_20189_() + Math.sin(a) * d;
        BlockPos pos = BlockPos.m_274561_(sx, 0, sz);
        // Nothing is spawned if the target chunk is not loaded.
        if (!world.m_46749_(pos)) return;
        // When this dimension-type flag is set, the bolt uses the player's height; otherwise it
        // uses the top of the MOTION_BLOCKING heightmap at that column.
        double sy = world.m_6042_().f_63856_() ? target.m_20186_() :
                world.m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_();
        LightningBolt bolt = (LightningBolt) EntityType.f_20465_.m_20615_(world);
        if (bolt != null) {
            bolt.m_6027_(sx, sy, sz);
            bolt.m_20874_(true);
            world.m_7967_(bolt);
        }
    }

    /**
     * Restores the tick rate, removes the body and scatters experience around where it stood.
     */
    private void supernova(MinecraftServer server) {
        Tickrate.restore();
        if (!body.m_213877_()) body.m_146870_();
        ServerLevel world = server.m_129880_(dimension);
        if (world != null) {
            // The 12000 total is split evenly across 40 orbs, giving 300 each; they scatter with a
            // Gaussian spread of about 3 blocks and a random upward push.
            int total = 12000;
            int orbs = 40;
            for (int i = 0; i < orbs; i++) {
                ExperienceOrb orb = new ExperienceOrb(world,
                        x + rand.nextGaussian() * 3, y, z + rand.nextGaussian() * 3,
                        total / orbs);
                orb.m_20334_(rand.nextGaussian() * 0.4,
                        rand.nextDouble() * 0.6, rand.nextGaussian() * 0.4);
                world.m_7967_(orb);
            }
            // The radius here is 160 blocks, smaller than the 200 used on completion.
            for (ServerPlayer sp : world.m_8795_(p -> p != null && p.m_20275_(x, y, z) < 160 * 160))
                participants.add(sp.m_20148_());
        }
        for (UUID id : participants) {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            // Only the slayer advancement is granted here; keeper_of_reality comes only from
            // complete.
            if (sp != null) Advancements.grant(sp, "the_slayer_of_eternity");
        }
    }

}
