/*
 * Runs one story chapter as a state machine keyed on the persisted StoryData.Oath stage. tick
 * dispatches to stage handlers that drop pieces of a distant village near players, stage a death
 * scene, build a barrow at the village, run conversations, open two sealed doors, play out a fight
 * and then offer visions. Progress such as stage, beats, positions, counts and door flags lives in
 * StoryData, reached through the StoryDirector and marked dirty after changes. Spawned characters,
 * fight counters and per-player timers are kept only in fields here and are respawned from the
 * persisted beats when missing. Many stage changes happen inside Talk run steps and abandoned
 * handlers, so they take effect when a conversation plays, not when it is built. Outside code
 * feeds player actions in through touchSeal, read, useBlock, reachForCube, useItem, interact,
 * struck and draugrStruck, and command offers shortcuts for testing.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.block.BlockRuneStone;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityDraugr;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.lib.heroes.HEConfig;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.heroes.worldgen.norsevillage.MapGenNorseVillage;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.Teleport;
import com.veldeno.eternity.world.VaultDirector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The oath chapter: pieces of a Norse village leaking across the world, Ragna's death, Hrafn at the barrow,
 * the oath door, the lifting of the cube, and what follows it.
 */
final class Oath {

    /** Scene id for Ragna's death. */
    private static final int RAGNA_SCENE = 1;

    /** Ticks after the outer door seals before Hrafn falls unseen. */
    private static final int FALL_SEALED = 360;
    /** Ticks of fighting after which Hrafn falls in any case. */
    private static final int FALL_WATCHED = 1_000;

    /**
     * Source of the persisted StoryData and of shared services such as scenes, talks, player
     * lookup and state broadcasts; data() reads through it on every call rather than caching the
     * StoryData here.
     */
    private final StoryDirector story;
    /**
     * One unseeded generator shared by leak timing and placement, Ragna's site search, swing
     * timing, waking a random dead and vision timing.
     */
    private final Random rand = new Random();

    /**
     * Character references live only in memory; alive() treats a removed or unloaded entity as
     * absent, and the placement code spawns a fresh one from the persisted beats when it finds
     * none.
     */
    private @Nullable EntityNorse ragna;
    private @Nullable EntityNorse stranger;
    private @Nullable EntityNorse hrafn;
    /**
     * Slot i belongs to grave i and keeps that index across respawns; people() passes the index to
     * the draugr it lays there and wakeFor matches on the keeper number it gets from
     * Barrow.keeperOf.
     */
    private final EntityDraugr[] dead = new EntityDraugr[Barrow.graves()];
    /**
     * Geometry cache for the barrow at the persisted origin; reached only through barrow(), which
     * rebuilds it when the origin changes.
     */
    private @Nullable Barrow barrow;

    private long nextLook;
    /**
     * Earliest game tick at which tryRagna may run again while leaking; being in memory, it starts
     * at zero after a restart, so the first attempt can come at once.
     */
    private long nextRagna;
    /**
     * Ticks counted by fight() since the cube was lifted; compared with FALL_WATCHED, with the
     * 500-tick floor for an early fall, and with strikeAt to time a landed blow.
     */
    private int fight;
    /**
     * Blows Hrafn has landed, counted in draugrStruck; more than 30 of them lets him fall once
     * fight passes 500 instead of waiting for FALL_WATCHED.
     */
    private int blows;
    /**
     * Countdown to Hrafn's next swing; fight() lowers it only on ticks when some awake draugr is
     * within reach, so time spent with nobody near does not use it up.
     */
    private int swingIn;
    /**
     * Game tick at which the outer door was sealed, or -1 when not sealed this session; it is not
     * persisted, so after a reload in SEALED with Hrafn still standing, sealed() sees -1 and makes
     * him fall at once.
     */
    private long sealedAt = -1L;
    /**
     * Per player, the last game tick at which the current vision can still be entered; enterVision
     * removes the entry once used.
     */
    private final Map<UUID, Long> visionUntil = new HashMap<>();
    /**
     * Per player, the game tick of the next vision; a missing entry means visions() has not
     * scheduled one yet and will do so on its next pass.
     */
    private final Map<UUID, Long> nextVision = new HashMap<>();
    /**
     * Per player, when the last cold() message was sent, so repeated touches or hits within 100
     * ticks stay silent; reset() leaves it as it is.
     */
    private final Map<UUID, Long> lastCold = new HashMap<>();
    /**
     * The draugr Hrafn's current swing is aimed at; together with strikeAt it delays the damage by
     * a few ticks after the swing pose starts.
     */
    private @Nullable EntityDraugr pendingStrike;
    private int strikeAt;

    Oath(StoryDirector story) {
        this.story = story;
    }

    /**
     * Forgets the in-memory characters and fight state without removing anything from the world;
     * clear() removes the entities first. nextRagna, lastCold and pendingStrike are left as they
     * are.
     */
    void reset() {
        hrafn = null;
        stranger = null;
        ragna = null;
        Arrays.fill(dead, null);
        barrow = null;
        swingIn = 0;
        blows = 0;
        fight = 0;
        sealedAt = -1L;
        visionUntil.clear();
        nextVision.clear();
    }

    /**
     * Discards the three characters and every draugr still held, then forgets them through
     * reset(), so the next ticks respawn whatever the stage calls for.
     */
    void clear(ServerLevel world) {
        // The array literal lets the three nullable fields share one loop that skips the empty
        // ones.
        for (EntityNorse e : new EntityNorse[]{ragna, stranger, hrafn}) {
            if (e != null) e.m_146870_();
        }
        for (EntityDraugr d : dead) {
            if (d != null) d.m_146870_();
        }
        reset();
    }

    private StoryData data() {
        return this.story.data();
    }

    /**
     * Returns null until the barrow has been dressed; otherwise reuses the cached Barrow while its
     * origin matches the persisted one and builds a new one from the stored origin and facing when
     * it does not, for example after the dress command rebuilds at a new place.
     */
    private @Nullable Barrow barrow() {
        StoryData d = data();
        if (d.barrow == null) return null;
        if (this.barrow == null || !this.barrow.origin.equals(d.barrow)) {
            this.barrow = new Barrow(d.barrow, d.barrowFacing);
        }
        return this.barrow;
    }

    /**
     * Called once per server tick; every handler below works on the level fetched here, and the
     * switch on the persisted stage decides which of leaking, Ragna, village upkeep, fight and
     * seal handling run this tick.
     */
    void tick(MinecraftServer server) {
        ServerLevel world = server.m_129880_(Level.f_46428_);
        // Without that level nothing in the chapter can run, so the tick is skipped.
        if (world == null) return;
        StoryData d = data();
        long now = world.m_46467_();
        // A chapter already under way keeps running when the story is switched off; only the first
        // start from DORMANT waits for it to be enabled.
        if (!StoryDirector.enabled() && d.oath == StoryData.Oath.DORMANT) return;

        switch (d.oath) {
            case DORMANT ->{
                // Tries to start every 200 ticks; begin itself holds back until the configured
                // number of days has passed and may instead mark the chapter SKIPPED.
                if (now % 200L == 0L) begin(world, null, false);
            }
            case LEAKING ->{
                leaking(world, now);
                // arrivedEarly may already have moved the stage to VILLAGE, in which case Ragna is
                // not tried; otherwise she is tried at most once per 100 ticks.
                if (arrivedEarly(world) || now < this.nextRagna) break;
                this.nextRagna = now + 100L;
                tryRagna(world);
            }
            case RAGNA ->{
                leaking(world, now);
                // The leaks keep landing while Ragna waits, and a player reaching the village
                // first still skips her scene.
                if (!arrivedEarly(world)) ragnaSite(world);
            }
            case SEEKING, VILLAGE ->{
                leaking(world, now);
                // Leaks go on until the cube is lifted, though leaking() stops taking from homes
                // once the stage reaches VILLAGE.
                village(world, now);
            }
            case BROKEN -> {
                village(world, now);
                // From BROKEN on no more leaks land; the village upkeep keeps the dead and Hrafn
                // in place while the fight runs.
                fight(world, now);
            }
            case SEALED ->{
                village(world, now);
                sealed(world, now);
            }
            case MOURNED, DONE ->{
                village(world, now);
            }
            default ->{
            }
        }

        // Checked after the switch, so a stage that became MOURNED during this tick's handlers
        // gets its vision check in the same tick.
        if (d.oath == StoryData.Oath.MOURNED || d.oath == StoryData.Oath.DONE) {
            visions(server, now);
        }
        // Despawning far characters once a second is enough, since people() and the site methods
        // put them back when someone returns.
        if (now % 20L == 0L) tidy(world);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // The leaks
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Starts the chapter: finds the Norse village nearest to a player and sets the leaks going.
     * Passes the chapter over when the Tesseract is already claimed or no Norse villages generate.
     */
    String begin(ServerLevel world, @Nullable ServerPlayer near, boolean now) {
        StoryData d = data();
        // Unless forced, waits until game time reaches leakStartDays days of 24,000 ticks; with a
        // setting of 3 the chapter cannot start before tick 72,000.
        if (!now && world.m_46467_() < EternityConfig.story.leakStartDays * 24_000L) {
            return "Not yet.";
        }
        // A forced start ignores a claimed Tesseract, but the check for Norse village generation
        // below applies to forced starts as well.
        if (Relics.isClaimed(Relics.Kind.TESSERACT) && !now) {
            d.oath = StoryData.Oath.SKIPPED;
            d.m_77762_();
            return "The Tesseract has already been claimed; the oath's chapter is passed over.";
        }
        if (!HEConfig.worldGeneration.GENERATE_NORSE_VILLAGES) {
            d.oath = StoryData.Oath.SKIPPED;
            d.m_77762_();
            return "HeroesExpansion makes no Norse villages in this world; the oath's chapter is passed over.";
        }
        // The search is centred on the given player when there is one, otherwise on the first
        // player in the level who is not a spectator.
        Player about = near != null ? near : anyoneOutside(world);
        if (about == null) return "Nobody is about.";

        // Null here means the structure search found no village near that player, and the chapter
        // stays DORMANT to be tried again.
        BlockPos village = new MapGenNorseVillage().getNearestStructurePos(world, about.m_20183_(), false);
        if (village == null) return "No Norse village anywhere near.";

        // The height is fixed at 64; later distance checks read only x and z, measuring
        // horizontally at the player's own height.
        d.village = new BlockPos(village.m_123341_(), 64, village.m_123343_());
        d.oath = StoryData.Oath.LEAKING;
        d.leaksFrom = world.m_46467_();
        // A forced start lands the first leak 40 ticks later; otherwise interval(1_000) trims the
        // random wait by a third, as if the player were 1,000 blocks from the village.
        d.nextLeak = world.m_46467_() + (now ? 40L : interval(1_000));
        d.m_77762_();
        return "The ward is failing. The village is at " + village.m_123341_() + " " + village.m_123343_() + ".";
    }

    /**
     * Returns the first player in the level's list who is not a spectator, or null; it does not
     * check whether they are under open sky.
     */
    private static @Nullable Player anyoneOutside(Level world) {
        for (Player p : world.m_6907_()) if (!p.m_5833_()) return p;
        return null;
    }

    /**
     * Picks a random wait between the configured minutes (1,200 ticks each) and shortens it for
     * players near the village. With a minimum of 10 and a maximum of 20 minutes, t falls in
     * 12,000 to 23,999; at 750 blocks near is 0.5 and the wait halves, at 1,500 or more it is
     * unchanged, and closer than 375 blocks the 0.75 cap keeps it at a quarter.
     */
    private long interval(double distance) {
        int lo = EternityConfig.story.leakMinutesMin * 1_200;
        // Keeps the bound passed to nextInt at least 1, so a maximum set at or below the minimum
        // still gives a valid range.
        int hi = Math.max(lo + 1, EternityConfig.story.leakMinutesMax * 1_200);
        long t = lo + this.rand.nextInt(hi - lo);
        double near = Mth.m_14008_(1.0D - distance / 1_500.0D, 0.0D, 0.75D);
        return (long) (t * (1.0D - near));
    }

    /** When a leak is due, lands a piece of the village near a random player under open sky, or takes from round their bed. */
    private void leaking(ServerLevel world, long now) {
        StoryData d = data();
        // Nothing happens until the scheduled leak tick, and nothing without a village to leak
        // from.
        if (now < d.nextLeak || d.village == null) return;

        List<Player> out = new ArrayList<>();
        // Candidates are non-spectators in the story's dimension with open sky above the block
        // over their feet, so players underground or under a roof are never picked.
        for (Player p : world.m_6907_()) {
            if (!p.m_5833_() && p.m_9236_().m_46472_() == Level.f_46428_
                    && world.m_45527_(p.m_20183_().m_7494_())) {
                out.add(p);
            }
        }
        // With no candidate the leak is retried in 600 ticks and not counted, so the leak count
        // only advances on ticks when a player was picked.
        if (out.isEmpty()) { d.nextLeak = now + 600L; return; }
        ServerPlayer p = (ServerPlayer) out.get(this.rand.nextInt(out.size()));

        // Horizontal distance, since the village y is replaced by the player's own height.
        double toVillage = Math.sqrt(p.m_20275_(d.village.m_123341_(), p.m_20186_(), d.village.m_123343_()));
        int reach = EternityConfig.story.leaksReachHome;
        // Only a respawn point set in the story's dimension counts as a home.
        BlockPos home = p.m_8963_() == Level.f_46428_ ? p.m_8961_() : null;

        // Taking from home needs a non-negative leaksReachHome and enough leaks past Ragna's
        // threshold: with ragnaAfterLeaks 6 and leaksReachHome 2 it becomes possible from a count
        // of 8. It also needs a stage before VILLAGE, a loaded home chunk and a one-in-three roll;
        // otherwise a piece may land instead.
        if (reach >= 0 && d.leaks >= EternityConfig.story.ragnaAfterLeaks + reach
                && home != null && d.oath.ordinal() < StoryData.Oath.VILLAGE.ordinal()
                && this.rand.nextInt(3) == 0 && world.m_46749_(home)) {
            d.taken += Leaks.takeFromHome(world, p, home, this.rand);
        } else if (toVillage > 40.0) {
            // The piece grows with the count and near the village: with 7 leaks at 300 blocks the
            // radius is 2 + 2 + 1 = 5, and the clearance test below then needs 8 blocks.
            int radius = 2 + Math.min(3, d.leaks / 3) + (toVillage < 500.0 ? 1 : 0);
            for (int tries = 0; tries < 4; tries++) {    // a handful of candidate spots
                double a = this.rand.nextDouble() * Math.PI * 2.0;
                // Each candidate lies 24 to 64 blocks from the player in a random direction, at
                // the player's own height.
                double r = 24.0 + this.rand.nextDouble() * 40.0;
                BlockPos at = BlockPos.m_274561_(p.m_20185_() + Math.cos(a) * r, p.m_20186_(), p.m_20189_() + Math.sin(a) * r);
                // An unloaded candidate ends the search instead of loading chunks, so that leak
                // lands nothing.
                if (!world.m_46749_(at)) break;
                if (Leaks.clear(world, at, radius + 3.0)) {
                    int kind = Leaks.kind(d.leaks, this.rand);
                    // Only the first kind-5 landing is flagged; the beat recorded here keeps later
                    // kind-5 pieces unflagged.
                    boolean eirik = kind == 5 && !d.seen("eirik_landed");
                    if (eirik) d.see("eirik_landed");
                    Leaks.land(world, at, Vec3.m_82528_(d.village), kind, radius, this.rand, eirik);
                    break;
                }
            }
        }

        // Counting and rescheduling happen whichever branch ran, even when no spot was clear; the
        // next wait uses this player's distance, so leaks come faster the closer the picked player
        // is.
        d.leaks++;
        d.nextLeak = now + interval(toVillage);
        d.m_77762_();
    }

    /** A player who reaches the village before Ragna's scene skips it, and the chapter goes on from the village. */
    private boolean arrivedEarly(ServerLevel world) {
        StoryData d = data();
        // Runs at most once per 20 ticks and stops once Ragna's scene is marked as begun or
        // skipped.
        if (d.village == null || d.seen("ragna_scene") || world.m_46467_() % 20L != 0L) return false;
        for (Player p : world.m_6907_()) {
            if (p.m_5833_() || p.m_9236_().m_46472_() != Level.f_46428_) continue;
            // Only a non-spectator in the story's dimension within 110 blocks horizontally counts
            // as having arrived.
            if (p.m_20275_(d.village.m_123341_(), p.m_20186_(), d.village.m_123343_()) >= 110 * 110) continue;

            // Marking all three beats makes ragnaSite stop, makes people() place the stranger at
            // the graves, and makes meetHrafn treat Ragna as dead but unseen, so the options about
            // her scene are left out.
            d.see("ragna_scene");
            d.see("ragna_dead");
            d.see("ragna_unseen");          // no scene is ever played for her from here
            d.oath = StoryData.Oath.VILLAGE;
            d.lead = p.m_20148_();
            d.m_77762_();
            // Her body and the stranger are removed if present; ragnaSite will not bring them back
            // once ragna_scene is set.
            if (alive(this.ragna) != null) { this.ragna.m_146870_(); this.ragna = null; }
            if (alive(this.stranger) != null) { this.stranger.m_146870_(); this.stranger = null; }
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Ragna
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    /** Once enough leaks have landed, places Ragna behind the first ready player who is far from the village and under open sky. */
    private void tryRagna(ServerLevel world) {
        StoryData d = data();
        // Nothing until the configured number of leaks has landed; the threshold is the same one
        // leaking() uses before taking from homes.
        if (d.leaks < EternityConfig.story.ragnaAfterLeaks || d.village == null) return;

        for (Player p : world.m_6907_()) {
            // Only players who pass ready(), are not in a talk and have open sky above them
            // qualify.
            if (!(p instanceof ServerPlayer) || p.m_5833_() || !ready((ServerPlayer) p)) continue;
            if (this.story.talking(p) || !world.m_45527_(p.m_20183_().m_7494_())) continue;
            // Players within 200 blocks of the village are passed over, so she is placed only when
            // the village is far off.
            if (p.m_20275_(d.village.m_123341_(), p.m_20186_(), d.village.m_123343_()) <= 200.0 * 200.0) continue;
            // The first successful placement ends the search; a failed one moves on to the next
            // player in the list.
            if (placeRagna(world, (ServerPlayer) p) != null) return;
        }
    }

    /**
     * True once either named advancement is done; an id the server does not know is skipped
     * instead of failing.
     */
    private static boolean ready(ServerPlayer p) {
        for (String id : new String[]{"minecraft:story/smelt_iron", "minecraft:story/enter_the_nether"}) {
            Advancement a = p.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
            if (a != null && p.m_8960_().m_135996_(a).m_8193_()) return true;
        }
        return false;
    }

    /** Ragna goes down behind the player, on flat natural ground under open sky. {@code null} if there is no such place. */
    @Nullable String placeRagna(ServerLevel world, ServerPlayer p) {
        StoryData d = data();
        Vec3 look = p.m_20154_();
        // The angle of the horizontal direction opposite the player's look, so candidate sites
        // start behind them.
        double base = Math.atan2(-look.f_82481_, -look.f_82479_);

        BlockPos best = null;
        for (int i = 0; i < 24 && best == null; i++) {
            // The first 12 tries stay within 0.4 pi (72 degrees) either side of straight behind;
            // the last 12 may fall in any direction. The loop ends at the first flat site.
            double a = base + (this.rand.nextDouble() - 0.5D) * Math.PI * (i < 12 ? 0.8D : 2.0D);
            double r = 26.0D + this.rand.nextDouble() * 10.0D;
            // Candidates lie 26 to 36 blocks out, on the surface of that column.
            BlockPos c = Barrow.surface(world, Mth.m_14107_(p.m_20185_() + Math.cos(a) * r), Mth.m_14107_(p.m_20189_() + Math.sin(a) * r));
            if (!world.m_46749_(c) || !world.m_45527_(c)) continue;
            if (!Leaks.natural(world.m_8055_(c.m_7495_()))) continue;        // natural ground only
            boolean flat = true;
            // Flatness: the surface at eight points three blocks out, such as offsets (3,0) and
            // (2,2) after rounding, must be within one block of the centre height.
            for (int k = 0; k < 8 && flat; k++) {
                double ka = k * Math.PI / 4.0;
                BlockPos s = Barrow.surface(world, c.m_123341_() + (int) Math.round(Math.cos(ka) * 3), c.m_123343_() + (int) Math.round(Math.sin(ka) * 3));
                flat = Math.abs(s.m_123342_() - c.m_123342_()) <= 1;
            }
            if (flat) best = c;
        }
        // With no flat natural site, null reports the failure to tryRagna or the command and
        // nothing is built.
        if (best == null) return null;
        // Without a village the piece is treated as coming from 100 blocks toward negative z.
        Vec3 from = d.village != null ? Vec3.m_82528_(d.village) : new Vec3(best.m_123341_(), best.m_123342_(), best.m_123343_() - 100.0D);
        // A kind-0 piece of radius 4 lands at the site before her things are set up on it.
        Leaks.land(world, best, from, 0, 4, this.rand, false);

        // The surface is read again because the landed piece may have changed the column's height.
        BlockPos c = Barrow.surface(world, best.m_123341_(), best.m_123343_());
        Vec3 along = new Vec3(c.m_123341_() - from.f_82479_, 0.0D, c.m_123343_() - from.f_82481_).m_82541_();
        // f is the horizontal direction nearest to the line from the village to the site.
        Direction f = Direction.m_122372_((float) along.f_82479_, 0.0F, (float) along.f_82481_);        // away from the village
        // Flag 2 sends the change to clients without neighbour updates, as do the other placements
        // in this method.
        world.m_7731_(c.m_121945_(f), Blocks.f_50079_.m_49966_(), 2);
        world.m_7731_(c.m_121945_(f).m_121945_(f.m_122427_()), Blocks.f_50069_.m_49966_(), 2);

        // the washing line
        Direction across = f.m_122427_();
        // The first post stands three blocks back toward the village and two to one side; the loop
        // puts the second four blocks across, so the posts flank the line at -2 and +2.
        BlockPos post = c.m_5484_(f.m_122424_(), 3).m_5484_(across, -2);
        for (int i = 0; i < 2; i++) {
            BlockPos at = Barrow.surface(world, post.m_123341_(), post.m_123343_());
            world.m_7731_(at, Blocks.f_50479_.m_49966_(), 2);
            world.m_7731_(at.m_7494_(), Blocks.f_50479_.m_49966_(), 2);
            post = post.m_5484_(across, 4);
        }
        // The line runs one block above the surface three blocks back, at -1, 0 and +1 across, and
        // only fills blocks that are empty.
        BlockPos lineAt = Barrow.surface(world, c.m_5484_(f.m_122424_(), 3).m_123341_(),
                c.m_5484_(f.m_122424_(), 3).m_123343_()).m_7494_();
        for (int i = -1; i <= 1; i++) {
            BlockPos s = lineAt.m_5484_(across, i);
            if (world.m_46859_(s)) world.m_7731_(s, Blocks.f_50267_.m_49966_(), 2);
        }

        // the sheet, beside her
        BlockPos sheet = Barrow.surface(world, c.m_5484_(across, 2).m_123341_(), c.m_5484_(across, 2).m_123343_());
        // The sheet goes on the surface two blocks across from her.
        world.m_7731_(sheet, Blocks.f_50336_.m_49966_(), 2);

        // The site, the lead and the RAGNA stage are persisted together, so ragnaSite starts
        // spawning her on the next tick.
        d.ragna = c;
        d.lead = p.m_20148_();
        d.oath = StoryData.Oath.RAGNA;
        d.m_77762_();
        return "Ragna is down at " + c.m_123341_() + " " + c.m_123342_() + " " + c.m_123343_() + ".";
    }

    /** Keeps Ragna and the stranger at the site, and starts the scene for the lead once they come close. */
    private void ragnaSite(ServerLevel world) {
        StoryData d = data();
        // Stops once the scene has started; the Talk then owns both characters.
        if (d.ragna == null || d.seen("ragna_scene")) return;
        Vec3 c = Vec3.m_82528_(d.ragna).m_82520_(0.5D, 0.0D, 0.5D);
        // Waits for the site's chunk to be loaded so nobody is spawned into an unloaded area.
        if (!world.m_46749_(d.ragna)) return;

        Vec3 from = d.village != null ? Vec3.m_82528_(d.village) : c.m_82520_(0.0D, 0.0D, -100.0D);
        Vec3 along = new Vec3(c.f_82479_ - from.f_82479_, 0.0D, c.f_82481_ - from.f_82481_).m_82541_();
        // Yaw facing along the village-to-site line in the entity convention: a direction of (0,
        // 0, 1) gives 0 degrees, and (1, 0, 0) gives -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-along.f_82479_, along.f_82481_));
        // The horizontal perpendicular to along, flipped, giving the side the stranger stands on.
        Vec3 right = new Vec3(-along.f_82481_, 0.0D, along.f_82479_).m_82490_(-1.0D);

        // Respawned whenever missing, raised 0.02 above the block and posed lying down.
        if (alive(this.ragna) == null) {
            this.ragna = EntityNorse.of(world, 2, "ragna");
            this.ragna.m_7678_(c.f_82479_, c.f_82480_ + 0.02D, c.f_82481_, yaw, 0.0F);
            this.ragna.act(NorsePose.LIE).rest(NorsePose.LIE);
            world.m_7967_(this.ragna);
        }
        if (alive(this.stranger) == null) {
            this.stranger = EntityNorse.of(world, 0, "stranger");
            // The stranger stands 0.55 back toward the village and 0.95 to the side, facing the
            // point beside Ragna's head rather than her centre.
            Vec3 at = c.m_82546_(along.m_82490_(0.55D)).m_82549_(right.m_82490_(0.95D));
            this.stranger.m_7678_(at.f_82479_, c.f_82480_, at.f_82481_, 0.0F, 0.0F);
            this.stranger.face(c.m_82546_(along.m_82490_(0.55D)));
            this.stranger.act(NorsePose.HOLD).rest(NorsePose.HOLD);
            world.m_7967_(this.stranger);
        }

        ServerPlayer lead = StoryDirector.player(d.lead);
        // Only the first non-spectator within 14 blocks who is not in a talk is considered each
        // tick; the loop returns after them either way.
        for (Player p : world.m_6907_()) {
            if (!(p instanceof ServerPlayer) || p.m_5833_() || p.m_20275_(c.f_82479_, c.f_82480_, c.f_82481_) >= 14 * 14
                    || this.story.talking(p)) continue;

            // The lead passes to that player when the current lead is offline, in another
            // dimension or more than 60 blocks away.
            if (lead == null || lead.m_9236_().m_46472_() != Level.f_46428_
                    || lead.m_20275_(c.f_82479_, c.f_82480_, c.f_82481_) > 60 * 60) {
                d.lead = p.m_20148_();
            }
            // The scene plays only for the lead, so a nearby player who is not the lead just
            // waits.
            if (p.m_20148_().equals(d.lead)) ragnaScene((ServerPlayer) p, c, along);
            return;
        }
    }

    /** Ragna's last words, and the stranger's account of what is happening. */
    private void ragnaScene(ServerPlayer player, Vec3 site, Vec3 along) {
        // her and she are taken from the fields that ragnaSite filled this tick; the lambdas below
        // keep these references even if the fields change later.
        StoryData d = data();
        // Recorded before the talk plays so ragnaSite stops starting it again on following ticks.
        d.see("ragna_scene");
        EntityNorse her = this.ragna;
        EntityNorse she = this.stranger;
        // Without a village the scene pretends it lies 1,000 blocks away, which puts the reply
        // below in its farthest branch.
        Vec3 village = d.village != null ? Vec3.m_82528_(d.village) : site.m_82520_(0.0D, 0.0D, -1_000.0D);
        double far = Math.sqrt(site.m_82531_(village.f_82479_, site.f_82480_, village.f_82481_));
        // Compass.of gives the direction from its first point to its second; both wordings are
        // computed once and reused by every branch.
        String fromHome = Compass.of(village, site);     // from the village to here
        String toVillage = Compass.of(site, village);    // from here to the village

        this.story.scene(player, RAGNA_SCENE, her.m_20182_(), she.m_20182_());
        Talk t = new Talk(player).at(her, 48.0D);
        // The first reply follows the distance: at 700 blocks "A long way" plus the direction, at
        // 400 the capitalised direction "of home", at 200 "Not far from home". The chain then
        // waits for sceneDone for up to 200 ticks before the questions.
        t.run(() -> she.watch(null).look(her.m_20299_(1.0F))).pause(36)
                .line((byte) 4, her, "Where is this?")
                .line((byte) 3, she,
                        far > 600.0D ? "A long way " + fromHome
                        + ". You're not in pain." : far > 250.0D ? Compass.capital(fromHome)
                        + " of home. You're not in pain." : "Not far from home. You're not in pain.")

                .line((byte) 4, her, "I was at the line. Hanging the washing.")
                .run(() -> her.look(player.m_20299_(1.0F))).pause(24)
                .line((byte) 4, her, "Tell Hrafn. Tell him it's worse.")
                .run(() ->{
                    her.look(null);
                    her.act(NorsePose.DEAD).rest(NorsePose.DEAD);
                    player.m_9236_().m_6263_(null, her.m_20185_(), her.m_20186_(), her.m_20189_(),
                            SoundEvents.f_12320_, SoundSource.NEUTRAL, 0.6F, 0.7F);
                }).pause(50)

                .run(() -> she.act(NorsePose.CLOSE, 0)).pause(64).run(() -> she.rest(NorsePose.KNEEL).act(NorsePose.KNEEL).watch(player)).pause(20)
                .line((byte) 3, she, "Her name was Ragna.")
                .until(() -> this.story.sceneDone(player, RAGNA_SCENE), 200);

        // A fresh three-flag array is shared by every nested menu, so each question can be asked
        // once however the branches nest.
        askAboutRagna(t, player, she, toVillage, new boolean[3]);

        // The closing step moves the stage to SEEKING and sends the stranger 60 blocks from the
        // site toward the village, which tidy() later treats as leaving.
        t.run(() ->{
            d.oath = StoryData.Oath.SEEKING;
            d.see("ragna_dead");
            d.m_77762_();
            Vec3 away = site.m_82549_(
                    new Vec3(village.f_82479_ - site.f_82479_, 0.0D, village.f_82481_ - site.f_82481_).m_82541_().m_82490_(60.0D));
            she.rest(NorsePose.STAND).act(NorsePose.STAND).watch(null).look(null);
            she.walkTo(away, 0.55D);
        }).abandoned(() ->{        // cut short: Ragna still dies, and the stranger still leaves
            // Only runs while the stage is still RAGNA, so a talk abandoned after the closing step
            // cannot repeat it.
            if (d.oath == StoryData.Oath.RAGNA){
                d.oath = StoryData.Oath.SEEKING;
                d.see("ragna_dead");
                d.m_77762_();
                her.act(NorsePose.DEAD).rest(NorsePose.DEAD);
                she.rest(NorsePose.STAND).act(NorsePose.STAND).watch(null);
                she.walkTo(site.m_82549_(
                        new Vec3(village.f_82479_ - site.f_82479_, 0.0D, village.f_82481_ - site.f_82481_).m_82541_().m_82490_(60.0D)), 0.55D);
            }
        });

        this.story.talk(player, t);
    }

    /** The player's questions to the stranger about Ragna, each asked once. */
    private void askAboutRagna(Talk t, ServerPlayer player, EntityNorse she, String toVillage, boolean[] asked) {
        // Builds one menu of the questions not yet asked; each answer sets its flag and calls this
        // again on its own branch, so the next menu leaves it out.
        List<Talk.Choice> choices = new ArrayList<>();

        if (!asked[0]) choices.add(Talk.say("What happened to her?", b ->{
            asked[0] = true;
            b.line((byte) 3, she,
                    "There's a village " + toVillage + " of here. They keep something for Odin.")
                    .line((byte) 3, she, "It's started throwing people across the world.").pause(16)
                    .line((byte) 3, she, "She's the ninth.");
            askAboutRagna(b, player, she, toVillage, asked);
        }));

        if (!asked[1]) choices.add(Talk.say("Who's Hrafn?", b ->{
            asked[1] = true;
            b.line((byte) 3, she, "Her brother. He keeps what the village keeps.");
            askAboutRagna(b, player, she, toVillage, asked);
        }));

        if (!asked[2]) choices.add(Talk.say("Who are you?", b ->{
            asked[2] = true;
            b.line((byte) 3, she, "Someone who keeps arriving too late.")
                    .run(() -> she.rest(NorsePose.STAND).act(NorsePose.STAND)).pause(30)
                    .line((byte) 3, she, "You saw her come through?");
            askAboutRagna(b, player, she, toVillage, asked);
        }));

        // The way out appears only after at least one question, so the player cannot skip straight
        // to the mound.
        if (asked[0] || asked[1] || asked[2]) {
            choices.add(Talk.act("(Say nothing more.)", b -> tellOfTheMound(b, player, she, toVillage)));
        }

        // When all three are asked the menu would hold only the way out, so the talk goes straight
        // on without asking.
        if (choices.size() == 1 && asked[0] && asked[1] && asked[2]) {
            // Everything has been asked, so go straight on.
            tellOfTheMound(t, player, she, toVillage);
            return;
        }

        t.ask((byte) 3, she, choices.toArray(new Talk.Choice[0]));
    }

    /** The stranger tells of the burial mound and the oath. */
    private void tellOfTheMound(Talk t, ServerPlayer player, EntityNorse she, String toVillage) {
        // New flags for the second round, separate from the first round's three.
        boolean[] asked = new boolean[2];
        t.run(() -> she.rest(NorsePose.STAND).act(NorsePose.STAND))
                .line((byte) 3, she,
                "Her brother is called Hrafn. The thing they keep is under their burial mound.")
                .line((byte) 3, she,
                "Their oath won't let them take it out, and it won't stop until somebody does.");

        askWhy(t, player, she, toVillage, asked);
    }

    /** The last questions before she goes; she gives the way to the village whichever way it ends. */
    private void askWhy(Talk t, ServerPlayer player, EntityNorse she, String toVillage, boolean[] asked) {
        // Like askAboutRagna: offers the unasked questions, each of which recurses on its own
        // branch with the same flags.
        List<Talk.Choice> choices = new ArrayList<>();
        if (!asked[0]) {
            choices.add(Talk.say("Why are you telling me?", b ->{
                asked[0] = true;
                b.line((byte) 3, she, "You were here.");
                askWhy(b, player, she, toVillage, asked);
            }));
        }
        if (!asked[1]) {
            choices.add(Talk.say("Where is it?", b ->{
                asked[1] = true;
                b.line((byte) 3, she, Compass.capital(toVillage) + ". Follow what doesn't belong.");
                askWhy(b, player, she, toVillage, asked);
            }));
        }
        // With both asked, the talk ends on her look without another menu.
        if (asked[0] && asked[1]) {
            t.direction("She looks at you a moment longer than she needs to. Then she goes.");
            return;
        }
        // The label is "(Say nothing.)" when neither was asked and "(Let her go.)" after one was.
        choices.add(Talk.act(!asked[0] && !asked[1] ? "(Say nothing.)" : "(Let her go.)", b ->{
            // Leaving before asking where still gives the way to the village, so the player is not
            // stranded without directions.
            if (!asked[1]) {
                b.direction("She looks at you a moment longer than she needs to.")
                        .line((byte) 3, she,
                        Compass.capital(toVillage) + ". Follow what doesn't belong.");
            } else {
                b.direction("She looks at you a moment longer than she needs to. Then she goes.");
            }
        }));
        t.ask((byte) 3, she, choices.toArray(new Talk.Choice[0]));
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // The village stands
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    private void village(ServerLevel world, long now) {
        // Runs each tick from SEEKING onward: builds the barrow on first approach, moves SEEKING
        // to VILLAGE, and keeps the people and Hrafn's waiting going.
        StoryData d = data();
        if (d.village == null) return;
        Player near = null;
        // Finds the first non-spectator within 150 blocks horizontally of the village; later
        // checks use this player only.
        for (Player p : world.m_6907_()) {
            if (!p.m_5833_() && p.m_20275_(d.village.m_123341_(), p.m_20186_(), d.village.m_123343_()) < 150.0 * 150.0) {
                near = p;
                break;
            }
        }
        // The barrow is built once, the first time someone comes within that range.
        if (!d.dressed && near != null) dress(world);
        Barrow b = barrow();
        if (b == null) return;
        // Arriving within 70 blocks moves SEEKING to VILLAGE, which stops leaking() taking from
        // homes.
        if (d.oath == StoryData.Oath.SEEKING && near != null && near.m_20275_(d.village.m_123341_(), near.m_20186_(), d.village.m_123343_()) < (double) (70 * 70)) {
            d.oath = StoryData.Oath.VILLAGE;
            d.m_77762_();
        }
        // Placing people every 10 ticks is enough, while Hrafn's waiting checks run every tick.
        if (now % 10L == 0L) people(world, b);
        hrafnWaits(world, b);
    }

    /** Builds the barrow at the village and says where its door is. */
    String dress(ServerLevel world) {
        // Builds or rebuilds the barrow and persists its origin and facing; the dress command
        // clears the dressed flag first to force a rebuild.
        StoryData d = data();
        if (d.village == null) return "There is no village yet.";
        Barrow b = Barrow.site(world, d.village);

        // Load the chunks the barrow covers before building it.
        if (!b.loaded(world)) {
            // Loads 28 chunks in barrow-local coordinates: x at -12, -4, 4 and 12 and z from -12
            // to 36 in steps of 8.
            for (int z = -12; z <= 40; z += 8) {
                for (int x = -12; x <= 12; x += 8) world.m_46865_(b.at(x, 0, z));
            }
        }
        b.build(world, this.rand);
        d.barrow = b.origin;
        // The facing is stored as its horizontal index so barrow() can rebuild the same geometry
        // later.
        d.barrowFacing = b.in.m_122416_();
        d.dressed = true;
        d.m_77762_();
        // The fresh Barrow is cached at once, so barrow() does not build a second copy for the
        // same origin.
        this.barrow = b;

        // Remove the village's own copy of the cube near the village.
        for (Entity e : new ArrayList<>(LoadedEntities.of(world))) {
            // The loop runs over a copy of the loaded entities because discarding while iterating
            // the live collection could fail; only cubes within 120 blocks that Relics marks as
            // the village copy are removed.
            if (!(e instanceof EntityTesseract) || e.m_20238_(Vec3.m_82512_(d.village)) >= 120.0 * 120.0) continue;
            ItemStack s = ((EntityTesseract) e).getItem();
            if (Relics.isVillageCopy(s)) e.m_146870_();
        }
        // The state is broadcast because a new barrow and a removed cube both change what clients
        // are told.
        this.story.sendStateToAll();
        return "The mound is up, its door at " + b.origin.m_123341_() + " " + b.origin.m_123342_() + " " + b.origin.m_123343_() + ".";
    }

    /** Puts Hrafn, the dead in their graves and the stranger where the chapter needs them while someone is near. */
    private void people(ServerLevel world, Barrow b) {
        // Runs every 10 ticks from village(); each character is respawned only while its own
        // conditions hold, so tidy() can remove them when nobody is near.
        StoryData d = data();
        boolean anyoneNear = false;
        // Nothing is placed unless someone is within 110 blocks of the barrow origin and the
        // barrow's chunks are loaded.
        for (Player p : world.m_6907_()) {
            if (!p.m_5833_() && p.m_20238_(Vec3.m_82512_(b.origin)) < 110.0 * 110.0) { anyoneNear = true; }
        }
        if (!anyoneNear || !b.loaded(world)) return;

        StoryData.Oath stage = d.oath;
        // Stage checks compare enum declaration order, so they depend on StoryData.Oath listing
        // the stages in story order; here Hrafn is placed from SEEKING to BROKEN until he has
        // fallen.
        if (stage.ordinal() >= StoryData.Oath.SEEKING.ordinal() && stage.ordinal() <= StoryData.Oath.BROKEN.ordinal()
                && !d.seen("hrafn_fell") && alive(this.hrafn) == null) {
            this.hrafn = EntityNorse.of(world, 3, "hrafn");
            Vec3 at;
            // His place follows progress: in the hall armed for the fight when BROKEN, at the door
            // step after the first meeting, and by the graves before it.
            if (stage == StoryData.Oath.BROKEN) {
                at = b.vec(0.0D, -8.0D, 13.0D);
            } else if (d.seen("hrafn_met")) {
                at = b.step();
            } else {
                at = graveside(b);
            }
            // Spawned 0.1 above the spot, then posed and turned below to match the chosen place.
            this.hrafn.m_7678_(at.f_82479_, at.f_82480_ + 0.1D, at.f_82481_, 0.0F, 0.0F);
            world.m_7967_(this.hrafn);
            if (stage == StoryData.Oath.BROKEN) {
                this.hrafn.setArmed(true);
                this.hrafn.rest(NorsePose.FIGHT).act(NorsePose.FIGHT);
                this.hrafn.face(b.vec(0.0D, -8.0D, 20.0D));
            } else if (d.seen("hrafn_met")) {
                this.hrafn.face(b.doorMiddle());
                this.hrafn.rest(NorsePose.STAND).act(NorsePose.STAND);
            } else {
                this.hrafn.face(b.vec(5.0D, 0.0D, -6.0D));
                this.hrafn.rest(NorsePose.MOURN).act(NorsePose.MOURN);
            }
        }

        // After he has fallen and been mourned, he lies dead in the hall.
        if (d.seen("hrafn_fell") && d.seen("mourned") && alive(this.hrafn) == null) {
            // After the fall and the mourning he lies in the hall where the fight was, turned 160
            // degrees from the inward yaw.
            Vec3 at = b.vec(0.0D, -7.98D, 13.0D);
            this.hrafn = EntityNorse.of(world, 3, "hrafn");
            this.hrafn.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, b.yawIn() + 160.0F, 0.0F);
            this.hrafn.act(NorsePose.DEAD).rest(NorsePose.DEAD);
            world.m_7967_(this.hrafn);
        }

        // The dead are only placed while someone is near the hall.
        boolean near = false;
        // Dead are placed only while a non-spectator is within 72 blocks of the hall point 9 below
        // and 18 in from the origin.
        for (Player p : world.m_6907_()) {
            if (!p.m_5833_() && p.m_20275_(b.vec(0.0D, -9.0D, 18.0D).f_82479_, b.vec(0.0D, -9.0D, 18.0D).f_82480_, b.vec(0.0D, -9.0D, 18.0D).f_82481_) < 72 * 72) { near = true; }
        }
        if (near) {
            // Only empty or dead slots are refilled, so an awake draugr is left as it is.
            for (int i = 0; i < this.dead.length; i++) {
                if (alive(this.dead[i]) != null) continue;
                EntityDraugr g = new EntityDraugr(world);
                int keeper = Barrow.keeperOf(i);
                // Each is laid in its own grave facing the barrow's inward yaw, with its slot
                // index and keeper number.
                g.laid(b.grave(i), b.yawIn(), i, keeper, (i % 3) != 1, keeper >= 0 || (i % 2) == 0);
                world.m_7967_(g);
                this.dead[i] = g;
                // While the fight is on, a draugr respawned mid-fight wakes straight against Hrafn
                // instead of lying in its grave.
                if (stage == StoryData.Oath.BROKEN && !d.seen("hrafn_fell") && alive(this.hrafn) != null){
                    g.wake(this.hrafn, false);
                } else if (d.seen("hrafn_fell")){
                    // after the fight the bodies lie across the hall floor, not in their graves
                    Vec3 spot = b.vec((i % 3 - 1) * 1.6D + (i % 2 == 0 ? 0.5D : -0.4D), -7.95D, 13.5D + i * 0.9D);
                    // After the fall, bodies are spread over the hall floor: slot 0 goes to x
                    // -1.1, z 13.5 and slot 4 to x 0.5, z 17.1, each 0.9 further in than the last.
                    g.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
                    g.lieStill();
                }
            }
        }

        // The stranger mourns at the graves until Hrafn has asked about her, placed only where nobody is watching.
        if (stage.ordinal() >= StoryData.Oath.SEEKING.ordinal() && stage.ordinal() < StoryData.Oath.BROKEN.ordinal()
                && !d.seen("hrafn_asked") && alive(this.stranger) == null && d.seen("ragna_dead")) {
            // She is placed only when no player within 48 blocks has the spot in view; unlike
            // watched(), line of sight is not checked here.
            boolean watched = false;
            Vec3 at = b.vec(6.5D, 0.0D, -3.3D);
            for (Player p : world.m_6907_()) watched |= sees(p, at) && p.m_20275_(at.f_82479_, at.f_82480_, at.f_82481_) < 48*48;
            if (!watched) {
                this.stranger = EntityNorse.of(world, 0, "stranger");
                BlockPos top = Barrow.surface(world, Mth.m_14107_(at.f_82479_), Mth.m_14107_(at.f_82481_));
                // Her height comes from the surface at that column, not from the barrow-relative
                // offset.
                this.stranger.m_7678_(at.f_82479_, top.m_123342_(), at.f_82481_, 0.0F, 0.0F);
                this.stranger.face(b.vec(5.0D, 0.0D, -6.0D));
                this.stranger.rest(NorsePose.MOURN).act(NorsePose.MOURN);
                world.m_7967_(this.stranger);
            }
        }
    }

    /**
     * Where Hrafn mourns before the first meeting, beside the graves and near the stranger's spot.
     */
    private static Vec3 graveside(Barrow b) {
        return b.vec(3.4, 0.0, -6.0);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Hrafn
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Hrafn before the oath is broken: he meets the first player to come close, follows the lead once the outer
     * door is open, and otherwise asks the lead about the stranger when they are at the step together.
     */
    private void hrafnWaits(ServerLevel world, Barrow b) {
        // Runs every tick until the cube is lifted; with Hrafn absent there is nothing to do.
        StoryData d = data();
        EntityNorse h = alive(this.hrafn);
        if (h == null || d.oath.ordinal() >= StoryData.Oath.BROKEN.ordinal()) return;
        ServerPlayer lead = StoryDirector.player(d.lead);

        // Until the first meeting, the first non-spectator within 4.5 blocks who is not in a talk
        // starts it; the lead is not required here.
        if (!d.seen("hrafn_met")) {
            for (Player p : world.m_6907_()) {
                if (!(p instanceof ServerPlayer) || p.m_5833_() || p.m_20270_(h) >= 4.5 || this.story.talking(p)) continue;
                meetHrafn((ServerPlayer) p, h, b);
                return;
            }
            return;
        }

        // With the outer door open he follows the lead while they are within 40 blocks and not
        // talking, and goes back to the step once they are gone or beyond 48; between 40 and 48 he
        // keeps doing what he was doing.
        if (d.outerOpen) {
            if (lead != null && lead.m_9236_().m_46472_() == Level.f_46428_ && lead.m_20270_(h) < 40.0 && !this.story.talking(lead)) {
                h.follow(lead, 2.6D);
                h.watch(lead);
            } else if (lead == null || lead.m_9236_().m_46472_() != Level.f_46428_ || lead.m_20270_(h) > 48.0) {
                h.follow(null, 0.0D);
                // He walks back only when more than 2 blocks from the step (the squared distance
                // exceeds 4).
                if (h.m_20275_(b.step().f_82479_, b.step().f_82480_, b.step().f_82481_) > 4) h.walkTo(b.step(), 0.6D);
            }
            return;
        }
        // With the door still shut he asks about the stranger once, when the lead is within 7
        // blocks and he is within 3 of the step.
        if (!d.seen("hrafn_asked") && lead != null && lead.m_20270_(h) < 7.0 && h.m_20275_(b.step().f_82479_, b.step().f_82480_, b.step().f_82481_) < 3 * 3) {
            // If the lead is mid-talk the check simply repeats on a later tick.
            if (!this.story.talking(lead)) askAboutHer(lead, h, b);
        }
    }

    /** The first talk with Hrafn: who the player is to him, the oath, and the words that open the second door. */
    private void meetHrafn(ServerPlayer player, EntityNorse h, Barrow b) {
        // The first player to reach him becomes the lead, and the meeting is recorded before the
        // talk plays so hrafnWaits does not start it again.
        StoryData d = data();
        d.see("hrafn_met");
        d.lead = player.m_20148_();
        d.m_77762_();

        // True only when Ragna's scene actually played; after an early arrival the unseen beat
        // rules out the options about her death.
        boolean sawHer = d.seen("ragna_scene") && !d.seen("ragna_unseen");
        // Stone 4 is the keeper whose words Hrafn calls his father's line in askAboutWords.
        boolean carriesStone = carries(player, 4);
        Talk t = new Talk(player).at(h, 24.0D);
        t.run(() -> h.rest(NorsePose.STAND).act(NorsePose.STAND).watch(player)).pause(16)
                .line((byte) 5, h, "You're not from here.");

        // The question about the stone is added in every case, so this menu is never empty.
        List<Talk.Choice> first = new ArrayList<>();
        if (sawHer) {
            first.add(Talk.say("Ragna asked me to find you.", c -> ragnaToHrafn(c, player, h, true)));
            first.add(Talk.say("I watched a woman die. She said your name.", c -> ragnaToHrafn(c, player, h, false)));
        }
        if (carriesStone) {
            first.add(Talk.act("(Hold out the stone.)", c -> c.direction("He takes it, turns it to the light, and stops at the name.")
                    .line((byte) 5, h, "My father's.")
                    .line((byte) 5, h, "The sea had him. Now it's had his stone.").pause(20)
                    .line((byte) 5, h, "Where?")
                    .ask((byte) 5, h, new Talk.Choice[]{Talk.say("Out in the world, with other things from here.", e ->
                                    e.line((byte) 5, h, "Then it's taking the dead now too.")),
                            Talk.act("(Tell him about Ragna.)", e -> ragnaToHrafn(e, player, h, false))})));
        }
        first.add(Talk.say("Whose stone is this?", c -> c.line((byte) 5, h, "My sister's.")
                .line((byte) 5, h, "We put stones up for the ones it takes. There's nothing to put under them.")));
        // Whatever is chosen, the talk goes on to the oath's story and the second door.
        t.ask((byte) 5, h, first.toArray(new Talk.Choice[0]));

        t.pause(10).run(() -> h.look(b.vec(0.0D, 4.0D, 9.0D)))
                .line((byte) 5, h, "My grandfather's grandfather swore it. Keep it under the mound until Odin asks for it back.")
                .pause(24)
                .line((byte) 5, h, "Odin isn't asking. It's taking us instead.")
                .run(() -> h.watch(player))
                .line((byte) 5, h, "The doors only open for our blood. And the ones who guard it are ours.")
                .line((byte) 5, h, "They know the oath. Whoever breaks it, they'll come for.")
                .ask((byte) 5, h, new Talk.Choice[]{
                        Talk.say("Then I'll carry it out.", c -> c.line((byte) 5, h, "It has to be you.")
                                .line((byte) 5, h, "If it's in my hands when the oath breaks, they'll tear it out of them.")),
                        Talk.say("What happens to you?", c -> c.direction("He doesn't answer that.").pause(20)
                                .line((byte) 5, h, "You'll carry it. It can't be me.")
                                .line((byte) 5, h, "If it's in my hands when the oath breaks, they'll tear it out of them.")),
                        Talk.say("Why not leave it?", c -> c.line((byte) 5, h, "Leif. Gunnhild. " + "Ragna.")
                                .pause(16).line((byte) 5, h, "There were " + 40 + " of us at midsummer.")
                                .line((byte) 5, h, "You'll carry it. If it's in my hands when the oath breaks, they'll tear it out of them."))})

                .pause(10)
                .line((byte) 5, h, "There's a second door inside. It opens to the oath, in the words they swore it in.")
                .line((byte) 5, h, "Every keeper put a line to it when they took it on. It's on their stones. Ulf swore it first.")
                .line((byte) 5, h, "My father was meant to teach me the whole of it. The sea took him first.");

        // Fresh flags for the two questions about the words.
        askAboutWords(t, player, h, b, new boolean[2]);

        // Whether the talk ends or is cut short, he goes to stand at the step, where hrafnWaits
        // expects him.
        t.run(() ->{
            h.watch(null);
            h.rest(NorsePose.STAND);
            h.walkTo(b.step(), 0.55D);
        }).abandoned(() ->{                // cut short, he still goes to stand at the door
            h.watch(null);
            h.rest(NorsePose.STAND).act(NorsePose.STAND);
            h.walkTo(b.step(), 0.55D);
        });
        this.story.talk(player, t);
    }

    /** Hrafn hears of his sister's death. */
    private void ragnaToHrafn(Talk t, ServerPlayer player, EntityNorse h, boolean asked) {
        // asked picks the wording: true when the player said Ragna sent them, false when they only
        // saw her die or told him later.
        t.direction(asked ? "He looks at you for a long moment." : "He doesn't need you to say which woman.")
                .line((byte) 5, h, asked ? "Where is she?" : "Ragna.")
                .ask((byte) 5, h, new Talk.Choice[]{
                        Talk.say("She said to tell you it's worse.", c -> c.line((byte) 5, h, "It is.")
                                .pause(16).line((byte) 5, h, "Was she in pain?")
                                .ask((byte) 5, h, new Talk.Choice[]{Talk.say("No.", e -> e.direction("He nods, once.")),
                                        Talk.say("I don't know.", e -> e.pause(20).line((byte) 5, h, "No. You'd know."))})),
                        Talk.say("A long way from here.", c -> c.line((byte) 5, h, "They're all a long way from here.")),
                        Talk.act("(Say nothing.)", c -> c.pause(30).line((byte) 5, h, "...All right."))});
    }

    /** Questions about the oath's words and where the stones are, then on to the door. */
    private void askAboutWords(Talk t, ServerPlayer player, EntityNorse h, Barrow b, boolean[] asked) {
        // Asking for his father's words speaks OATH[4] and records keeper 4 as found through
        // found(), so the oath door can offer that line even before its stone is read.
        StoryData d = data();
        List<Talk.Choice> choices = new ArrayList<>();
        if (!asked[0]) choices.add(Talk.say("What were his words?", c -> {
            asked[0] = true;
            c.line((byte) 5, h, "\"" + Stones.OATH[4] + "\"").pause(20)
                    .line((byte) 5, h, "He said it was the line nobody wanted.")
                    .run(() -> found(player, 4, false));
            askAboutWords(c, player, h, b, asked);
        }));
        if (!asked[1]) choices.add(Talk.say("Where are the stones?", c -> {
            asked[1] = true;
            c.line((byte) 5, h, "My grandmother's is here, by Ragna's. The old ones are inside, with their keepers.")
                    .direction("He doesn't say what he means by \"with\".");
            askAboutWords(c, player, h, b, asked);
        }));
        // "Let's go" is always there and ends the loop; his reply depends on whether he has
        // already asked about the stranger when the reply is built.
        choices.add(Talk.say(asked[0] && asked[1] ? "Then let's go." : "Let's go.", c ->
                    c.line((byte) 5, h, d.seen("hrafn_asked") ? "I'll be at the door." : "I'll be at the door. When you're ready.")));
        t.ask((byte) 5, h, choices.toArray(new Talk.Choice[0]));
    }

    /** Hrafn asks the player about the woman at the graves. */
    private void askAboutHer(ServerPlayer player, EntityNorse h, Barrow b) {
        // Recorded before the talk plays so hrafnWaits, which checks the same beat, does not ask
        // again.
        StoryData d = data();
        d.see("hrafn_asked");
        d.m_77762_();
        // Whether she is around is checked once, when the talk is built; if she is, he glances at
        // her before going on.
        EntityNorse she = alive(this.stranger);
        Talk t = new Talk(player).at(h, 20.0D);
        t.run(() ->{
            // Passing null stops any walk he was on so he stays facing the player.
            h.walkTo(null, 0.0D);
            h.watch(player);
        }).line((byte) 5, h, "The woman at the graves. Dark hair. Brooches.");
        if (she != null) {
            t.run(() -> h.look(she.m_20299_(1.0F))).pause(20).run(() -> h.watch(player));
        }
        t.line((byte) 5, h, "She was at Ragna's. She was at Leif's the week before.").pause(24)
                .line((byte) 5, h, "She was at Gunnhild's house the day before Gunnhild went. Gunnhild wasn't sick yet.").pause(16)
                .line((byte) 5, h, "Who is she?")
                .ask((byte) 5, h, new Talk.Choice[]{
                        Talk.say("I don't know.", c -> c.line((byte) 5, h, "Nobody does. She came with the first of it.")
                                .line((byte) 5, h, "Nobody asks her name. I don't know why that is.")),
                        Talk.say("She sent me here.", c ->{
                            d.see("told_hrafn_sent");
                            c.line((byte) 5, h, "Then find out what she wants for it.");
                        }),
                        Talk.say("She helped me.", c -> c.line((byte) 5, h, "She helped Gunnhild too."))})
                .run(() ->{
                    h.look(b.doorMiddle());
                    // Once he turns back to the door she stops mourning and stands, which tidy()
                    // can then count toward her leaving.
                    if (this.stranger != null) this.stranger.rest(NorsePose.STAND).act(NorsePose.STAND);
                }).direction("He turns back to the door.");
        this.story.talk(player, t);
    }

    /** A player's hand on one of the seals: the outer door opens to Hrafn's blood, the inner one to the oath's words. */
    void touchSeal(ServerPlayer player, BlockPos pos) {
        // Touches on either seal do nothing until the barrow has been dressed.
        Barrow b = barrow();
        StoryData d = data();
        if (b == null) return;
        EntityNorse h = alive(this.hrafn);
        // The outer seal answers only while Hrafn is within 9 blocks and has been met, and stays
        // shut through SEALED whoever touches it.
        if (b.isOuterSeal(pos)) {
            if (d.oath == StoryData.Oath.SEALED) {
                cold(player, "The stone is shut. Through it, nothing.");
            } else if (h != null && h.m_20270_(player) < 9.0 && d.seen("hrafn_met")) {
                bloodDoor(player, h, b);
            } else {
                cold(player, "The stone is cold. Nothing in it answers your hand.");
            }
        } else if (b.isInnerSeal(pos)) {
            // The inner seal needs Hrafn within 10 blocks; oathDoor itself ignores the touch once
            // the door is open.
            if (h != null && h.m_20270_(player) < 10.0) {
                oathDoor(player, h, b);
            } else {
                cold(player, "Nothing in it answers your hand. It wants their blood, and their words.");
            }
        }
    }

    /**
     * Sends a line at most once per 100 ticks per player: after a message at tick 1,000, touches
     * at 1,080 and 1,100 stay silent and one at 1,101 is shown.
     */
    private void cold(ServerPlayer player, String text) {
        long now = StoryDirector.now();
        Long last = this.lastCold.get(player.m_20148_());
        if (last == null || now - last > 100L) {
            this.lastCold.put(player.m_20148_(), now);
            EternityNetwork.send(MsgStory.line((byte) 2, -1, text), player);
        }
    }

    /** Hrafn opens the outer door with his blood. */
    private void bloodDoor(ServerPlayer player, EntityNorse h, Barrow b) {
        // Plays the opening: he walks to a spot beside the door, waits up to 80 ticks to arrive,
        // cuts his palm, and 30 ticks later the seal blocks go; the beat is recorded 50 ticks
        // after that.
        StoryData d = data();
        Talk t = new Talk(player).at(h, 20.0D);
        t.run(() ->{
            h.walkTo(b.vec(0.6D, 0.0D, -1.2D), 0.5D);
            h.watch(null);
        }).until(h::arrived, 80).run(() ->{
            h.face(b.doorMiddle());
            h.look(b.doorMiddle());
        }).line((byte) 5, h, "Stand back.")
                .direction("He draws his knife across his palm and lays the hand flat on the stone.")
                .run(() -> h.act(NorsePose.PALM, 70)).pause(30)
                .run(() -> openOuter(player.m_284548_(), b)).pause(50)
                .run(() ->{
                    d.see("barrow_opened");
                    h.rest(NorsePose.STAND).act(NorsePose.STAND).watch(player);
                }).line((byte) 5, h, "After you.");
        this.story.talk(player, t);
    }

    /** Removes the outer seal blocks and marks the outer door open. */
    void openOuter(ServerLevel world, Barrow b) {
        StoryData d = data();
        // Every outer seal block is removed before the flag is set, so hrafnWaits sees the door
        // open only once it is passable.
        for (BlockPos p : b.outerSeal()) world.m_7471_(p, false);
        d.outerOpen = true;
        d.m_77762_();
        world.m_6263_(null, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, SoundEvents.f_12311_, SoundSource.BLOCKS, 2.0F, 0.30F);
        world.m_6263_(null, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, SoundEvents.f_12600_, SoundSource.BLOCKS, 1.0F, 0.40F);
        // The effect reaches players within 96 blocks of the door, with the last value 1 for
        // opening; sealOuter sends the same effect with 0.
        EternityNetwork.sendAround(MsgStory.fx((byte) 6, b.doorMiddle(), Vec3.m_82528_(b.in.m_122436_()), 1),
                Level.f_46428_, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, 96.0D);
    }

    /** Puts the outer seal back and marks the outer door shut. */
    void sealOuter(ServerLevel world, Barrow b) {
        StoryData d = data();
        // Flag 3 puts the seal back with neighbour updates and client sync, unlike the flag-2
        // placements at Ragna's site.
        for (BlockPos p : b.outerSeal()) world.m_7731_(p, Barrow.seal(false), 3);
        d.outerOpen = false;
        d.m_77762_();
        world.m_6263_(null, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, SoundEvents.f_12312_, SoundSource.BLOCKS, 2.0F, 0.30F);
        EternityNetwork.sendAround(MsgStory.fx((byte) 6, b.doorMiddle(), Vec3.m_82528_(b.in.m_122436_()), 0),
                Level.f_46428_, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, 96.0D);
    }

    private void oathDoor(ServerPlayer player, EntityNorse h, Barrow b) {
        StoryData d = data();
        // Once the inner door is open, touching it again starts nothing.
        if (d.innerOpen) return;
        Talk t = new Talk(player).at(h, 16.0);
        t.run(() ->{
            h.follow(null, 0.0D);
            // He walks to a spot by the inner door, 8 below and 25.9 in from the origin, and waits
            // up to 80 ticks to arrive.
            h.walkTo(b.vec(-1.6D, -8.0D, 25.9D), 0.5D);
        }).until(h::arrived, 80).run(() ->{
            h.face(b.innerMiddle());
            h.look(b.innerMiddle());
            h.act(NorsePose.PALM);
        }).direction("He lays his palm on the carved stone.");

        // The opening line depends on whether any of the oath has been spoken since the last
        // reset.
        if (d.spoken == 0) {
            t.line((byte) 5, h, "The oath. Oldest first.");
        } else {
            t.line((byte) 5, h, "From where we left it.");
        }
        // The menu of lines follows; whatever happens there, he stands and follows the player
        // again afterwards.
        nextWords(t, player, h, b);
        t.run(() ->{
            h.rest(NorsePose.STAND).act(NorsePose.STAND);
            h.follow(player, 2.6D);
        }).abandoned(() ->{
            h.rest(NorsePose.STAND).act(NorsePose.STAND);
            h.follow(player, 2.6D);
        });
        this.story.talk(player, t);
    }

    /** Offers the lines found so far, in a fixed order that does not give away the oath's order. */
    private void nextWords(Talk t, ServerPlayer player, EntityNorse h, Barrow b) {
        StoryData d = data();
        List<Talk.Choice> choices = new ArrayList<>();
        // Known lines are offered in this fixed order rather than by keeper number, so the menu
        // itself does not show the oath's order.
        int[] alphabetical = {1, 2, 4, 3, 0};
        for (int keeper : alphabetical) {
            if (!d.found(keeper)) continue;
            choices.add(Talk.say(Stones.asAnswer(keeper), c -> spoke(c, player, h, b, keeper)));
        }
        // With no lines found yet there is nothing to speak, and the talk ends with a pointer to
        // the stones.
        if (choices.isEmpty()) {
            t.line((byte) 5, h, "We don't have any of it yet. Read the stones.")
                    .direction("Each keeper lies under a standing stone in the hall. Their words are cut into it.");
            return;
        }
        // Asking for help plays the hint and then offers the same menu again on that branch.
        choices.add(Talk.say("How does it go?", c ->{
            hint(c, h);
            nextWords(c, player, h, b);
        }));
        // Stepping back ends the attempt; what was already spoken stays counted in d.spoken.
        choices.add(Talk.act("(Step back.)", c -> c.line((byte) 5, h, d.spoken > 0 ? "It'll hold what we've given it." : "When you have it.")));
        t.ask((byte) 5, h, choices.toArray(new Talk.Choice[0]));
    }

    /** What Hrafn can say about the oath's order, more plainly with each miss. */
    void hint(Talk t, EntityNorse h) {
        StoryData d = data();
        // Counts found lines from the bitmask: linesFound 0b01011 means keepers 0, 1 and 3, so
        // found is 3.
        int found = Integer.bitCount(d.linesFound);
        if (found < 5) {
            t.line((byte) 5, h, found == 0
                            ? "Five keepers lie in here. Ulf, and the four who kept it after him."
                            : "We have " + found + " of the five. The rest are on the other stones in here.")
                    .direction("Each keeper lies under a standing stone in the hall. Their words are cut into it.");
        }
        // Once the whole oath is spoken there is no order left to hint at.
        if (d.spoken >= 5) return;

        // Hints get plainer with misses: none gives the rule, one gives the naming pattern, and
        // two or more name the keeper due next.
        if (d.misses == 0) {
            t.line((byte) 5, h, "Oldest first. Ulf swore it. Every keeper after him was the child of the one before.")
                    .line((byte) 5, h, "It's in their names.");
        } else if (d.misses == 1) {
            t.line((byte) 5, h, "Asgerd Ulfsdottir. Ulf's daughter. Bjorn was Asgerd's son, so: Asgerdsson.")
                    .line((byte) 5, h, "Follow the names down to my father.");
        } else {        // from the third miss on, he names the next keeper
            // The next keeper's index equals the number already spoken: with two spoken, the hint
            // names keeper 2.
            int next = d.spoken;
            t.line((byte) 5, h, d.spoken == 0 ? "Ulf's first. Always Ulf's."
                    : "We've said " + d.spoken + ". " + Stones.fullName(next) + "'s next. I'm sure of that.");
        }
    }

    /** A keeper's line spoken at the oath door, right or wrong. */
    private void spoke(Talk t, ServerPlayer player, EntityNorse h, Barrow b, int keeper) {
        StoryData d = data();
        ServerLevel world = player.m_284548_();
        // A line is right when its keeper number equals the count spoken so far, so keeper 0 must
        // come first, then 1, and so on to 4.
        if (keeper == d.spoken) {
            t.line((byte) 5, h, Stones.OATH[keeper]).run(() ->{
                        // The count advances inside the run step, so it changes when that step
                        // plays; lightRunes then lights a share of the seal matching the new
                        // count.
                        d.spoken++;
                        d.m_77762_();
                        lightRunes(world, b, d.spoken);
                        world.m_6263_(null, b.innerMiddle().f_82479_, b.innerMiddle().f_82480_, b.innerMiddle().f_82481_,
                                SoundEvents.f_11859_, SoundSource.BLOCKS, 1.2F, 0.5F + d.spoken * 0.1F);
                    }).pause(14);
            // After the fifth correct line the inner door opens as this step plays.
            t.run(() ->{
                if (d.spoken >= 5) openInner(world, b);
            });
            // Keeper 4 is the last line, so the talk ends here instead of offering another menu.
            if (keeper + 1 >= 5) {
                t.pause(40).line((byte) 5, h, "That's all of it.")
                        .run(() -> h.act(NorsePose.STAND));
                return;
            }
            // If the next keeper's line has not been found, Hrafn stops here; progress stays at
            // the new count for a later attempt.
            if (!d.found(keeper + 1)) {        // the next line is not known yet
                t.pause(10).line((byte) 5, h, "There's more. I don't know it.").line((byte) 5, h, "Find it.");
                return;
            }
            nextWords(t, player, h, b);
            return;
        }

        // A wrong line resets the door and wakes one of the dead.
        int whose = d.spoken;
        // whose holds the keeper that should have come next, read before the reset. Hrafn breaks
        // off after 14 characters, so a 40-character line is cut to its first 14 plus an ellipsis.
        t.line((byte) 5, h, Stones.OATH[keeper].substring(0, Math.min(Stones.OATH[keeper].length(), 14)) + "...")
                .run(() ->{
                    // A wrong line wipes progress to zero, darkens the runes and wakes the
                    // expected keeper; the miss is counted only in the last step, after his
                    // explanation plays.
                    d.spoken = 0;
                    d.m_77762_();
                    lightRunes(world, b, 0);
                    world.m_6263_(null, b.innerMiddle().f_82479_, b.innerMiddle().f_82480_, b.innerMiddle().f_82481_,
                            SoundEvents.f_12644_, SoundSource.BLOCKS, 1.0F, 0.4F);
                    wakeFor(world, b, whose, player);
                }).direction("The runes flare, and go dark. Somewhere in the hall behind you, something sits up.")
                .line((byte) 5, h, "That wasn't it.")
                .line((byte) 5, h, Stones.fullName(whose) + "'s words should have come next.")
                .line((byte) 5, h, whose == 0 ? "Ulf swore it. It starts with him." : "Each of them was the last one's child. It's in the names.")
                .run(() -> { d.misses++; d.m_77762_(); });
    }

    /** Wakes the keeper whose line should have come next, or else one of the other dead still lying down. */
    private void wakeFor(ServerLevel world, Barrow b, int keeper, ServerPlayer player) {
        // Looks for the laid-down draugr of the expected keeper; if several share that keeper, the
        // last in slot order is picked.
        EntityDraugr pick = null;
        for (EntityDraugr g : this.dead) {
            if (alive(g) != null && g.isLaidDown() && g.keeper == keeper) { pick = g; }
        }
        if (pick == null){
            // Failing that, a random laid-down draugr with no keeper number (keeper below zero) is
            // woken instead.
            List<EntityDraugr> kin = new ArrayList<>();
            for (EntityDraugr g : this.dead) if (alive(g) != null && g.isLaidDown() && g.keeper < 0) kin.add(g);
            if (!kin.isEmpty()) pick = kin.get(this.rand.nextInt(kin.size()));
        }
        // With nobody left lying down, a wrong line wakes no one.
        if (pick == null) return;
        // The woken draugr turns on the player who spoke, and the effect is sent to players within
        // 64 blocks.
        pick.wake(player, true);
        EternityNetwork.sendAround(MsgStory.fx((byte) 12, pick.m_20182_(), Vec3.f_82478_, 0), Level.f_46428_,
                pick.m_20185_(), pick.m_20186_(), pick.m_20189_(), 64.0D);
    }

    private void lightRunes(ServerLevel world, Barrow b, int spoken) {
        // Lights the first share of seal blocks in proportion to lines spoken: with 7 seal blocks
        // and 2 spoken, round(2.8) = 3 are lit.
        BlockPos[] seal = b.innerSeal();
        int lit = Math.round(seal.length * spoken / 5.0F);
        for (int i = 0; i < seal.length; i++) {
            if (world.m_8055_(seal[i]).m_60734_() != EternityBlocks.BARROW_SEAL.get()) continue;        // seal blocks already removed stay removed
            world.m_7731_(seal[i], Barrow.seal(i < lit), 3);
        }
        EternityNetwork.sendAround(MsgStory.fx((byte) 7, b.innerMiddle(), Vec3.m_82528_(b.in.m_122436_()), spoken),
                Level.f_46428_, b.innerMiddle().f_82479_, b.innerMiddle().f_82480_, b.innerMiddle().f_82481_, 48.0D);
    }

    void openInner(ServerLevel world, Barrow b) {
        StoryData d = data();
        // All inner seal blocks are removed and d.spoken is set to 5, so hint() and later menus
        // treat the oath as complete.
        for (BlockPos p : b.innerSeal()) world.m_7471_(p, false);
        d.innerOpen = true;
        d.spoken = 5;
        d.m_77762_();
        world.m_6263_(null, b.innerMiddle().f_82479_, b.innerMiddle().f_82480_, b.innerMiddle().f_82481_, SoundEvents.f_12311_, SoundSource.BLOCKS, 2.0F, 0.25F);
        EternityNetwork.sendAround(MsgStory.fx((byte) 6, b.innerMiddle(), Vec3.m_82528_(b.in.m_122436_()), 1),
                Level.f_46428_, b.innerMiddle().f_82479_, b.innerMiddle().f_82480_, b.innerMiddle().f_82481_, 64.0D);
        // The open inner door is broadcast to every client, as the barrow's creation was.
        this.story.sendStateToAll();
    }

    /** A rune stone has been read; Hrafn remarks on some of them, once each. */
    void read(ServerPlayer player, int stone) {
        // A keeper stone counts as found when read, whether or not Hrafn is near.
        if (Stones.isKeeper(stone)) found(player, stone, true);
        EntityNorse h = alive(this.hrafn);
        StoryData d = data();
        // Remarks need Hrafn within 8 blocks and a player not already in a talk.
        if (h == null || h.m_20270_(player) >= 8.0 || this.story.talking(player)) return;
        // The beat is recorded here even for stones with no remark below, so each stone is
        // considered once.
        if (!d.see("hrafn_read_" + stone)) return;             // said once
        @Nullable String said = null;
        switch (stone) {
            case 0 -> said = "Ulf. Everything since is because of him.";
            case 3 -> said = "My grandmother. She sang it to us. Only her line.";
            case 4 -> said = "That was meant to stand here.";
            case 5 -> said = "I cut that yesterday.";
            default -> {
            }
        }
        // Stones without a remark end here after their beat is recorded.
        if (said == null) return;
        Talk t = new Talk(player).at(h, 20.0D);
        t.pause(36).line((byte) 5, h, said);
        this.story.talk(player, t);
    }

    private void found(ServerPlayer player, int keeper, boolean read) {
        StoryData d = data();
        // Each keeper has one bit, so keeper 3 sets bit value 8; a keeper already found leaves the
        // data unchanged.
        if (d.found(keeper)) return;
        d.linesFound |= 1 << keeper;
        d.m_77762_();
    }

    private static boolean carries(ServerPlayer player, int stone) {
        // Scans the main inventory list, which takes in the hotbar but not armour or offhand
        // slots.
        for (ItemStack s : player.m_150109_().f_35974_) {
            if (s.m_41720_() == EternityBlocks.RUNE_STONE_ITEM.get()
                    && BlockRuneStone.stoneOf(s) == stone) return true;
        }
        return false;
    }

    /** Using a block inside the lit ward, within reach of the cube, lifts the cube. */
    boolean useBlock(ServerPlayer player, BlockPos pos) {
        Barrow b = barrow();
        StoryData d = data();
        // Using a block lifts the cube only in the story's dimension, with the inner door open and
        // the ward lit.
        if (b == null || player.m_9236_().m_46472_() != Level.f_46428_ || !d.innerOpen || !d.wardLit) return false;
        Vec3 cube = b.cube();
        // The used block's centre must be inside the ward and the player within 4.5 blocks of the
        // cube; a true result reports that the cube was lifted.
        if (!b.inWard(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)
                || player.m_20275_(cube.f_82479_, cube.f_82480_, cube.f_82481_) > 4.5D * 4.5D) return false;
        lift(player, b);
        return true;
    }

    /** Reaching toward the cube while close and looking at it lifts it. */
    void reachForCube(ServerPlayer player) {
        Barrow b = barrow();
        StoryData d = data();
        if (b == null || player.m_9236_().m_46472_() != Level.f_46428_ || !d.innerOpen || !d.wardLit) return;
        Vec3 cube = b.cube();
        // Measured from the eyes: closer than 4.5 blocks and a look within about 26 degrees of the
        // cube (cosine above 0.9).
        Vec3 to = cube.m_82546_(player.m_20299_(1.0F));
        if (to.m_82553_() < 4.5D && player.m_20154_().m_82526_(to.m_82541_()) > 0.9D) lift(player, b);
    }

    void lift(ServerPlayer player, Barrow b) {
        StoryData d = data();
        ServerLevel world = player.m_284548_();
        // Putting out the ward first means neither useBlock nor reachForCube can lift the cube a
        // second time.
        d.wardLit = false;
        d.oath = StoryData.Oath.BROKEN;
        d.lead = player.m_20148_();
        d.m_77762_();
        // The fight starts fresh, with Hrafn's first swing held back 40 ticks.
        this.blows = this.fight = 0;
        this.swingIn = 40;

        // A new cube is claimed for the player; when it does not fit in the inventory it is
        // dropped at them instead.
        ItemStack cube = new ItemStack(HEItems.TESSERACT.get());
        Relics.claim(cube, player);
        if (!player.m_150109_().m_36054_(cube)) player.m_36176_(cube, false);

        Vec3 at = b.cube();
        EternityNetwork.sendAround(MsgStory.fx((byte) 8, at, Vec3.f_82478_, 0), Level.f_46428_, at.f_82479_, at.f_82480_, at.f_82481_, 96.0D);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11860_, SoundSource.BLOCKS, 2.0F, 0.5F);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_, SoundSource.BLOCKS, 1.0F, 0.3F);
        this.story.sendStateToAll();

        // Hrafn is put by the door if he is not here, and the dead wake against him.
        EntityNorse h = alive(this.hrafn);
        // If Hrafn is not loaded he is spawned just inside the inner door so the dead have someone
        // to wake against.
        if (h == null) {
            h = this.hrafn = EntityNorse.of(world, 3, "hrafn");
            Vec3 by = b.vec(0.0D, -8.0D, 25.0D);
            h.m_7678_(by.f_82479_, by.f_82480_, by.f_82481_, b.yawIn(), 0.0F);
            world.m_7967_(h);
        }
        // A final copy of h for the lambdas below.
        EntityNorse him = h;
        // The spot he walks to matches where people() places him during BROKEN, so a respawn does
        // not move him.
        Vec3 stand = b.vec(0.0D, -8.0D, 13.0D);
        // Every draugr still loaded wakes against Hrafn rather than the player.
        for (EntityDraugr g : this.dead) {
            if (alive(g) != null){
                g.wake(him, false);
                EternityNetwork.sendAround(MsgStory.fx((byte) 12, g.m_20182_(), Vec3.f_82478_, 1),
                        Level.f_46428_, g.m_20185_(), g.m_20186_(), g.m_20189_(), 64.0D);
            }
        }

        Talk t = new Talk(player).at(him, 64.0D);
        t.run(() ->{
                    him.follow(null, 0.0D);
                    him.watch(player);
                    him.act(NorsePose.DRAW, 0).rest(NorsePose.FIGHT);
                }).direction("The ward goes out. All along the hall, the dead sit up in their graves, and every one of them turns to Hrafn.")
                .line((byte) 5, him, "Go. Up, and don't stop.")
                .ask((byte) 5, him, 180, 2, new Talk.Choice[]{
                        Talk.say("Come with me.", c -> c.line((byte) 5, him, "If I go up, they follow me up. Into the village.")
                                .run(() -> him.look(b.vec(0.0D, -7.0D, 20.0D)))
                                .line((byte) 5, him, "They're mine. I'll keep them down here.")),
                        Talk.say("I'll hold them.", c -> c.line((byte) 5, him, "They're not yours to hold.")
                                .line((byte) 5, him, "If I go up, they follow me up. Into the village.")
                                .line((byte) 5, him, "They're mine. I'll keep them down here.")),
                        Talk.act("(Go.)", c -> c.pause(10))}
                ).run(() -> him.watch(player))
                .line((byte) 5, him, "Tell them I broke it. Not you. Me.")
                .run(() ->{
                    him.watch(null);
                    him.walkTo(stand, 0.7D);
                });
        // A talk cut short still sends him to his place in the hall.
        t.abandoned(() ->{
            him.watch(null);
            him.walkTo(stand, 0.7D);
        });
        this.story.talk(player, t);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Hrafn versus his dead
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * One tick of Hrafn's fight: he swings at the nearest awake draugr in reach, the outer door seals once the lead
     * is out, and he falls after long enough.
     */
    private void fight(ServerLevel world, long now) {
        Barrow b = barrow();
        StoryData d = data();
        // Stops once Hrafn has fallen; sealed() also calls this while the door is shut.
        if (b == null || d.seen("hrafn_fell")) return;
        EntityNorse h = alive(this.hrafn);
        // The counter rises every tick of the fight, even while Hrafn is unloaded, so he still
        // falls on time.
        this.fight++;

        if (h != null) {
            EntityDraugr nearest = null;
            // Only awake draugr standing within 3 blocks are targets; the nearest becomes the
            // target.
            double best = 3.0 * 3.0;
            for (EntityDraugr g : this.dead) {
                if (alive(g) == null || !g.isAwake() || g.pose() == NorsePose.FALLEN) continue;
                if (g.m_20280_(h) < best) {
                    best = g.m_20280_(h);
                    nearest = g;
                }
            }
            if (nearest != null) {
                h.look(nearest.m_20299_(1.0F));
                // Each swing starts the pose and schedules the blow 7 ticks later, with the next
                // swing 22 to 35 ticks away.
                if (--this.swingIn <= 0 && h.pose() == NorsePose.FIGHT) {
                    h.act(NorsePose.SWING, 0);
                    this.swingIn = 22 + this.rand.nextInt(14);
                    this.pendingStrike = nearest;
                    this.strikeAt = this.fight + 7;
                }
            }
            // The blow lands only if its target is still loaded and within 3 blocks; either way
            // the pending strike is cleared.
            if (this.pendingStrike != null && this.fight >= this.strikeAt) {
                if (alive(this.pendingStrike) != null && this.pendingStrike.m_20270_(h) < 3.0) {
                    // 13 damage with Hrafn as the source, which lets the draugr's side report it
                    // through draugrStruck.
                    this.pendingStrike.m_6469_(h.m_269291_().m_269333_(h), 13.0F);
                    world.m_6263_(null, h.m_20185_(), h.m_20186_() + 1.0, h.m_20189_(), SoundEvents.f_12313_, SoundSource.NEUTRAL, 1.0F, 0.7F);
                }
                this.pendingStrike = null;
            }
        }

        // Once the lead is out in front of the door and nobody else is inside, the outer door seals until dawn.
        ServerPlayer lead = StoryDirector.player(d.lead);
        // The door seals once per session, the first time the lead is clear of the barrow.
        if (this.sealedAt < 0L && lead != null && lead.m_9236_().m_46472_() == Level.f_46428_) {
            double[] l = b.local(lead.m_20185_(), lead.m_20186_(), lead.m_20189_());
            // In barrow-local coordinates the lead must stand in front of the door (z below -0.8),
            // within 4 blocks of its middle and no more than 2 below the origin, with nobody else
            // inside.
            if (l[2] < -0.8 && Math.abs(l[0]) < 4.0 && l[1] > -2.0 && !anyoneElseInside(world, b, lead)) {
                sealOuter(world, b);
                this.sealedAt = now;
                d.oath = StoryData.Oath.SEALED;
                // The door reopens at the next dawn, which dawn() keeps between two minutes and
                // half a day away.
                d.reopenAt = dawn(world);
                d.m_77762_();
            }
        }

        // If the lead is still inside when he falls, they see it.
        boolean watched = lead != null && lead.m_9236_().m_46472_() == Level.f_46428_ && b.inside(lead.m_20185_(), lead.m_20186_(), lead.m_20189_());
        // He falls after FALL_WATCHED ticks, or after 500 ticks once he has landed more than 30
        // blows; the lead sees it only if they are inside the barrow then.
        boolean falls = h != null && (this.fight > FALL_WATCHED || (this.blows > 30 && this.fight > 500));
        if (falls) hrafnFalls(world, b, watched ? lead : null);
    }

    private boolean anyoneElseInside(ServerLevel world, Barrow b, Player except) {
        for (Player p : world.m_6907_()) {
            if (p != except && !p.m_5833_() && b.inside(p.m_20185_(), p.m_20186_(), p.m_20189_())) return true;
        }
        return false;
    }

    /** The game time of the next dawn. */
    private static long dawn(ServerLevel world) {
        // Returns the game tick of the next dawn at day time 23,000. At day time 13,000 the wait
        // is 10,000 ticks; at 22,000 the 1,000-tick wait is raised to 2,400; at 1,000 the
        // 22,000-tick wait is capped at 12,000.
        long time = world.m_46468_();
        long day = time % 24_000L;
        long toDawn = (23_000L - day + 24_000L) % 24_000L;
        // At least two minutes, at most half a day.
        long wait = Math.max(2_400L, Math.min(toDawn, 12_000L));
        // The wait comes from the day time but is added to game time, because reopenAt is compared
        // with game time in sealed().
        return world.m_46467_() + wait;
    }

    /** Counts the blows Hrafn lands. */
    void draugrStruck(EntityDraugr draugr, EntityNorse npc) {
        // Only blows by the current Hrafn count; identity comparison ignores any other character.
        if (npc == this.hrafn) this.blows++;
    }

    private void hrafnFalls(ServerLevel world, Barrow b, @Nullable ServerPlayer watching) {
        StoryData d = data();
        // The beat is recorded first, which stops fight() and sealed() from calling this again.
        d.see("hrafn_fell");
        d.m_77762_();
        EntityNorse h = alive(this.hrafn);
        if (h != null) {
            h.walkTo(null, 0.0D);
            h.watch(null).look(null);
            h.setArmed(false);
            h.act(NorsePose.DEAD).rest(NorsePose.DEAD);
            world.m_6263_(null, h.m_20185_(), h.m_20186_(), h.m_20189_(), SoundEvents.f_12322_, SoundSource.NEUTRAL, 0.8F, 0.75F);
        }
        // Every loaded draugr lies still once he is down.
        for (EntityDraugr g : this.dead) if (alive(g) != null) g.lieStill();
        EternityNetwork.sendAround(MsgStory.fx((byte) 13, b.doorMiddle(), Vec3.f_82478_, 0),
                Level.f_46428_, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, 64.0D);

        // If nobody saw him fall, the mourning comes later through laidOut, once the door reopens,
        // or straight away when the door was never sealed.
        if (watching != null && h != null) {
            // With a witness inside, the mourner walks in at once.
            mourning(world, b, watching, h, true);
        } else if (d.oath == StoryData.Oath.BROKEN) {
            // Falling unseen while still BROKEN means the door was never sealed, so the stage
            // jumps to SEALED with reopened already set and sealed() goes straight to laidOut.
            d.oath = StoryData.Oath.SEALED;
            d.see("reopened");
            d.m_77762_();
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // The seal, and the morning after it
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    private void sealed(ServerLevel world, long now) {
        Barrow b = barrow();
        StoryData d = data();
        // Runs every tick in SEALED: first the fight behind the door, then the wait for dawn, then
        // the laid-out scene.
        if (b == null) return;

        if (!d.seen("hrafn_fell")) {
            // The fight goes on behind the sealed door, and the blows on it weaken over time.
            fight(world, now);
            if (now % 25L == 0L) {
                // Effects every 25 ticks show blows on the door: strength 3 for the first 140
                // ticks after sealing, 2 until 280, then 1.
                int force = Math.max(1, 3 - (int) ((now - this.sealedAt) / 140L));
                EternityNetwork.sendAround(MsgStory.fx((byte) 13, b.doorMiddle(), Vec3.f_82478_, force),
                        Level.f_46428_, b.doorMiddle().f_82479_, b.doorMiddle().f_82480_, b.doorMiddle().f_82481_, 40.0D);
            }
            // He falls FALL_SEALED ticks after the seal, or at once when sealedAt was lost on
            // reload.
            if (this.sealedAt < 0L || now - this.sealedAt > FALL_SEALED) hrafnFalls(world, b, null);
            return;
        }

        // At the reopen time the door waits further until someone is within 96 blocks of the
        // origin and the barrow's chunks are loaded.
        if (now >= d.reopenAt && !d.seen("reopened")) {
            boolean anyone = false;
            for (Player p : world.m_6907_()) anyone |= !p.m_5833_() && p.m_20238_(Vec3.m_82512_(b.origin)) < 96.0 * 96.0;
            if (!anyone || !b.loaded(world)) return;

            // Recorded before opening so the door opens once and later ticks go straight to
            // laidOut.
            d.see("reopened");
            openOuter(world, b);
            laidOut(world, b);
            return;
        }

        // After reopening, laidOut keeps Hrafn and the mourner in place until the mourning has
        // played.
        if (d.seen("reopened")) laidOut(world, b);
    }

    /** After the door reopens: Hrafn lies dead in the hall with the mourner at his side, until a player comes close. */
    private void laidOut(ServerLevel world, Barrow b) {
        StoryData d = data();
        // Stops once mourned; people() then keeps his body in the hall.
        if (d.seen("mourned")) return;
        EntityNorse h = alive(this.hrafn);
        // His body is placed where people() would put it after the fall, with the same 160-degree
        // turn.
        if (h == null){
            Vec3 at = b.vec(0.0D, -7.98D, 13.0D);
            h = this.hrafn = EntityNorse.of(world, 3, "hrafn");
            h.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, b.yawIn() + 160.0F, 0.0F);
            h.act(NorsePose.DEAD).rest(NorsePose.DEAD);
            world.m_7967_(h);
        }

        EntityNorse she = alive(this.stranger);
        // A stranger in any other role is replaced by a mourner beside him, 0.95 blocks toward the
        // barrow's right.
        if (she == null || !"mourner".equals(she.role)) {
            if (she != null) she.m_146870_();
            she = this.stranger = EntityNorse.of(world, 0, "mourner");
            Vec3 at = h.m_20182_().m_82549_(Vec3.m_82528_(b.right.m_122436_()).m_82490_(0.95D));
            she.m_7678_(at.f_82479_, h.m_20186_(), at.f_82481_, 0.0F, 0.0F);
            she.face(h.m_20182_());
            she.act(NorsePose.TOUCH).rest(NorsePose.TOUCH);
            world.m_7967_(she);
        }

        StoryDirector.player(d.lead);
        // The first non-spectator within 5.5 blocks of him who is not in a talk starts the
        // mourning.
        for (Player p : world.m_6907_()) {
            if (!(p instanceof ServerPlayer) || p.m_5833_() || p.m_20270_(h) >= 5.5 || this.story.talking(p)) continue;
            mourning(world, b, (ServerPlayer) p, h, false);
            return;
        }
    }

    private void mourning(ServerLevel world, Barrow b, ServerPlayer player, EntityNorse h, boolean comesIn) {
        StoryData d = data();
        // Recorded first, so laidOut and hrafnFalls do not start it twice.
        d.see("mourned");
        d.m_77762_();

        EntityNorse her;
        // When she comes in, a new mourner starts near the door and replaces any stranger still
        // held; otherwise the one laidOut placed is used.
        if (comesIn) {
            // She comes down into the hall from the door.
            Vec3 top = b.vec(0.0D, -1.0D, 2.0D);
            her = EntityNorse.of(world, 0, "mourner");
            her.m_7678_(top.f_82479_, top.f_82480_, top.f_82481_, b.yawIn(), 0.0F);
            world.m_7967_(her);
            if (this.stranger != null) this.stranger.m_146870_();
            this.stranger = her;
        } else{
            her = this.stranger;
        }

        // She kneels 0.95 blocks toward the barrow's right of Hrafn, the same place laidOut puts
        // her.
        Vec3 kneel = h.m_20182_().m_82549_(Vec3.m_82528_(b.right.m_122436_()).m_82490_(0.95D));
        Talk t = new Talk(player).at(h, 32.0);
        if (comesIn) {
            // After 60 ticks she walks to him, waiting up to 400 ticks to arrive, and kneels for
            // 40 before speaking.
            t.pause(60).run(() -> her.walkTo(kneel, 0.5D)).until(her::arrived, 400)
                    .run(() ->{
                        her.face(h.m_20182_());
                        her.act(NorsePose.TOUCH).rest(NorsePose.TOUCH);
                    }).pause(40);
        }

        t.line((byte) 3, her, "He knew what it would cost before he opened the first door. He came anyway.")
                .ask((byte) 3, her, new Talk.Choice[]{
                        Talk.say("You knew.", c -> c.pause(16).line((byte) 3, her, "Yes.")),
                        Talk.say("Did you know this would happen?", c -> c.pause(16).line((byte) 3, her, "Yes.")),
                        Talk.act("(Say nothing.)", c -> c.run(() -> her.act(NorsePose.CLOSE, 0)).pause(64).run(() -> her.act(NorsePose.TOUCH)))}
                ).line((byte) 3, her, "You'd have gone down there whether I told you or not. So would he.")

                .ask((byte) 3, her, new Talk.Choice[]{
                        Talk.say("Who are you?", c -> c.run(() -> her.watch(player)).pause(20).line((byte) 3, her, "I came for the funeral.")),
                        Talk.say("What happens now?", c -> c.run(() -> her.watch(player))),
                        Talk.act("(Leave her with him.)", c -> c.direction("You turn to go. She speaks before you reach the stair."))}
                ).line((byte) 3, her, "The cube was kept in Odin's treasure room a long time before he sent it here.")
                .line((byte) 3, her, "There's another one in there.").pause(20)
                .line((byte) 3, her, "Odin is asleep. He won't sleep for ever.")
                .run(() ->{
                    her.watch(null).look(h.m_20299_(1.0F));
                    her.act(NorsePose.TOUCH).rest(NorsePose.TOUCH);
                    d.oath = StoryData.Oath.MOURNED;
                    d.m_77762_();
                    // A finished talk schedules the first vision 200 ticks later for this player.
                    this.nextVision.put(player.m_20148_(), StoryDirector.now() + 200);
                });

        // A talk cut short still reaches MOURNED, but without the schedule; visions() then gives
        // the player a first vision 200 to 599 ticks after it first sees them.
        t.abandoned(() ->{
            d.oath = StoryData.Oath.MOURNED;
            d.m_77762_();
        });
        this.story.talk(player, t);
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // The vision
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    /** Now and then shows a vision of the vault to players holding the cube or called by the aether; it can be entered while it lasts. */
    private void visions(MinecraftServer server, long now) {
        // Checked every 10 ticks across every online player in any dimension except the vault's.
        if (now % 10L != 0L) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_9236_().m_46472_() == OdinsVault.dimension() || p.m_5833_()) continue;
            // A player qualifies by holding the cube in either hand or by being called by the
            // aether.
            if (!holdsCube(p) && !aetherCalls(p)) continue;

            Long next = this.nextVision.get(p.m_20148_());
            // A player's first qualifying pass only schedules a vision 200 to 599 ticks ahead.
            if (next == null){
                this.nextVision.put(p.m_20148_(), now + 200 + this.rand.nextInt(400));
                continue;
            }
            if (now < next) continue;

            // A vision lasts 50 to 79 ticks and can be entered for 6 ticks more; at tick 1,000
            // with length 60 the window lasts to 1,066 and the next vision comes no sooner than
            // 1,560.
            int length = 50 + this.rand.nextInt(30);
            this.visionUntil.put(p.m_20148_(), now + length + 6L);
            this.nextVision.put(p.m_20148_(), now + length + 500 + this.rand.nextInt(700));
            EternityNetwork.send(MsgStory.fx((byte) 11, p.m_20182_(), Vec3.f_82478_, length), p);
        }
    }

    /** Whether the aether still calls this player to the vault. */
    private boolean aetherCalls(Player p) {
        StoryData d = data();
        // True while the story is enabled, the player's aether flag is set and the flame is not
        // spent.
        return StoryDirector.enabled() && d.player(p.m_20148_()).aether && !d.flameSpent;
    }

    /** A player reaching out during a vision enters it, if the aether calls them. */
    void reachForVision(ServerPlayer player) {
        // A player the aether calls enters with an empty reach; holding the cube alone is not
        // enough here.
        if (aetherCalls(player)) enterVision(player);
    }

    private static boolean holdsCube(Player p) {
        // Checks both hands for the cube item.
        for (InteractionHand hand : InteractionHand.values()) {
            if (HEItems.TESSERACT.is(p.m_21120_(hand).m_41720_())) return true;
        }
        return false;
    }

    /** Using the cube, or any item while the aether calls, during a vision enters it. */
    boolean useItem(ServerPlayer player, ItemStack stack) {
        // The cube, or any item for a player the aether calls, enters an open vision; false when
        // neither applies or no vision is open.
        if (!HEItems.TESSERACT.is(stack.m_41720_()) && !aetherCalls(player)) return false;
        return enterVision(player);
    }

    private boolean enterVision(ServerPlayer player) {
        Long until = this.visionUntil.get(player.m_20148_());
        // Only inside the window set by visions(); a player with no entry or a passed window is
        // refused.
        if (until == null || StoryDirector.now() > until) return false;
        // The window is used up on entry, so a second use in the same vision does nothing.
        this.visionUntil.remove(player.m_20148_());
        StoryData d = data();
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12287_, SoundSource.PLAYERS, 0.4F, 1.6F);
        VaultDirector.INSTANCE.enter(player);
        // Entering moves MOURNED to DONE; the beat is recorded for the entering player.
        if (d.oath == StoryData.Oath.MOURNED) d.oath = StoryData.Oath.DONE;
        d.player(player.m_20148_()).beats.add("vault_by_cube");
        d.m_77762_();
        return true;
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Talking and being hit
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    boolean interact(ServerPlayer player, EntityNorse npc) {
        StoryData d = data();
        Barrow b = barrow();
        // Clicks on Hrafn are handled only once the barrow exists; every branch here takes the
        // click.
        if (npc == this.hrafn && b != null){
            if (d.seen("hrafn_met")) {
                // A dead Hrafn takes the click but says nothing.
                if (npc.pose() == NorsePose.DEAD){
                    // no dialogue
                } else if (d.oath == StoryData.Oath.BROKEN){
                    aside(player, npc, "Go!");
                } else if (d.innerOpen){
                    aside(player, npc, "Don't let me touch it.");
                } else if (d.outerOpen && b.inside(player.m_20185_(), player.m_20186_(), player.m_20189_())){
                    Talk t = new Talk(player).at(npc, 16.0D);
                    hint(t, npc);
                    this.story.talk(player, t);
                } else if (!d.outerOpen) {
                    aside(player, npc, "When you're ready.");
                } else{
                    aside(player, npc, "After you.");
                }
            } else {
                // Clicking him before the first meeting starts it, even from further than
                // hrafnWaits' 4.5 blocks.
                meetHrafn(player, npc, b);
            }
            return true;
        }
        if (npc == this.stranger){
            // The stranger takes every click; she answers only while at the graves or while
            // mourning at his side.
            if (d.oath == StoryData.Oath.SEEKING || d.oath == StoryData.Oath.VILLAGE){
                EternityNetwork.send(MsgStory.line((byte) 2, -1, "She doesn't look at you. Her eyes stay on the stones."), player);
            } else if (npc.pose() == NorsePose.TOUCH && d.seen("mourned")){
                EternityNetwork.send(MsgStory.line((byte) 2, -1, "She doesn't look up. Her hand stays where it is."), player);
            }
            return true;
        }
        // Ragna takes the click but says nothing.
        return npc == this.ragna;
    }

    private void aside(ServerPlayer player, EntityNorse npc, String text) {
        // A one-line talk from the character, used for Hrafn's short replies.
        Talk t = new Talk(player).at(npc, 16.0D);
        t.line((byte) 5, npc, text);
        this.story.talk(player, t);
    }

    void struck(ServerPlayer player, EntityNorse npc) {
        // Hitting Hrafn before he fights or falls, or hitting the stranger at any time, gets a
        // cold line, throttled like touches on the seals.
        if (npc == this.hrafn && npc.pose() != NorsePose.DEAD && data().oath != StoryData.Oath.BROKEN) {
            cold(player, "He looks at you, and at your hand, and says nothing.");
        } else if (npc == this.stranger) {
            cold(player, "Your hand closes on nothing it can hold. She hasn't moved.");
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------
    // Housekeeping
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------

    private void tidy(ServerLevel world) {
        StoryData d = data();
        // Ragna's body goes once her death is recorded and nobody is within 64 blocks.
        if (alive(this.ragna) != null && d.seen("ragna_dead") && nobodyWithin(world, this.ragna, 64.0D)) {
            this.ragna.m_146870_();
            this.ragna = null;
        }
        // The stranger goes at once when she is done here and nobody is watching; otherwise only when nobody is near.
        EntityNorse she = alive(this.stranger);
        if (she != null) {
            // She counts as leaving when she has a path to follow, or when she is standing as the
            // stranger after Ragna's death and either Hrafn has asked about her or it is SEEKING
            // and she is within 120 blocks of Ragna's site.
            boolean leaving = she.m_21573_().m_26570_() != null || (she.restPose() == NorsePose.STAND && d.seen("ragna_dead")
                    && "stranger".equals(she.role) && (d.seen("hrafn_asked")
                    || d.oath == StoryData.Oath.SEEKING && she.m_20238_(Vec3.m_82512_(d.ragna)) < 120.0 * 120.0));
            Player closest = world.m_45930_(she, 32.0D);
            // As the mourner she is done from MOURNED on, unless the player nearest within 32
            // blocks is in a talk.
            boolean done = "mourner".equals(she.role) && d.oath.ordinal() >= StoryData.Oath.MOURNED.ordinal() && (closest == null || !this.story.talking(closest));
            // If she is neither leaving nor done, or someone can see her, she is removed only when
            // nobody is within 128 blocks.
            if ((!leaving && !done) || watched(world, she)) {
                if (nobodyWithin(world, she, 128.0D)) {
                    she.m_146870_();
                    this.stranger = null;
                }
            } else {
                // Otherwise she vanishes at once, unseen.
                she.m_146870_();
                this.stranger = null;
            }
        }
        // Draugr go when nobody is within 96 blocks; people() refills the slots when someone
        // returns.
        for (int i = 0; i < this.dead.length; i++) {
            if (alive(this.dead[i]) != null && nobodyWithin(world, this.dead[i], 96.0D)) {
                this.dead[i].m_146870_();
                this.dead[i] = null;
            }
        }
        // Hrafn goes when nobody is within 128 blocks; people(), laidOut or lift spawn him again
        // as the stage requires.
        if (alive(this.hrafn) != null && (nobodyWithin(world, this.hrafn, 128.0D))) {
            this.hrafn.m_146870_();
            this.hrafn = null;
        }
    }

    private static boolean nobodyWithin(Level world, Entity e, double r){
        // True when no non-spectator stands within r blocks, measured in three dimensions.
        for (Player p : world.m_6907_()) if (!p.m_5833_() && p.m_20270_(e) < r) return false;
        return true;
    }

    /** Whether any player can see {@code e}, and so whether it must stay where it was put. */
    static boolean watched(Level world, Entity e) {
        for (Player p : world.m_6907_()) {
            // Seen means within 64 blocks, inside the player's view cone and in line of sight of
            // the entity's eyes.
            if (!p.m_5833_() && p.m_20270_(e) < 64.0D && sees(p, e.m_20299_(1.0F)) && p.m_142582_(e)) return true;
        }
        return false;
    }

    static boolean sees(Player p, Vec3 at) {
        Vec3 to = at.m_82546_(p.m_20299_(1.0F));
        double len = to.m_82553_();
        // Anything within 1.5 blocks counts as seen; farther off, the look must be within about 63
        // degrees of the target (cosine above 0.45).
        return len < 1.5D || p.m_20154_().m_82526_(to.m_82490_(1.0D / len)) > 0.45D;
    }

    /** {@code e} if it is still in the world and among its loaded entities, otherwise {@code null}. */
    @Nullable static <T extends Entity> T alive(@Nullable T e){
        // A discarded or removed entity, or one no longer among the loaded entities, counts as
        // gone.
        return e != null && !e.m_213877_() && LoadedEntities.of(e.m_9236_()).contains(e) ? e : null;
    }

    /** Debug commands for this chapter. */
    @Nullable String command(ServerPlayer player, String action, String[] args) {
        StoryData d = data();
        ServerLevel world = player.m_284548_();
        switch (action) {
            case "begin" -> {
                // Forced start, skipping the day wait and the claimed-cube check.
                return begin(world, player, true);
            }
            case "leak" ->{
                if (d.village == null) begin(world, player, true);
                if (d.village == null) return "No village to leak from.";
                Vec3 look = player.m_20154_();
                BlockPos at = BlockPos.m_274561_(player.m_20185_() + look.f_82479_ * 14.0D, player.m_20186_(),
                        player.m_20189_() + look.f_82481_ * 14.0D);
                // Lands a piece 14 blocks ahead; an argument picks the kind clamped to 0 to 5, and
                // a non-numeric argument throws NumberFormatException. Kind 5 gets the flag here
                // without recording the beat leaking() uses.
                int kind = args.length > 0 ? Mth.m_14045_(Integer.parseInt(args[0]), 0, 5) : Leaks.kind(d.leaks, this.rand);
                Leaks.land(world, at, Vec3.m_82528_(d.village), kind, 3, this.rand, kind == 5);
                d.leaks++;
                d.m_77762_();
                return "A piece of the north lands in front of you.";
            }
            case "home" ->{
                BlockPos home = player.m_8963_() == Level.f_46428_ ? player.m_8961_() : null;
                if (home == null) return "You have no bed.";
                // Takes from round the player's bed at once, without the count or chance checks in
                // leaking().
                d.taken += Leaks.takeFromHome(world, player, home, this.rand);
                d.m_77762_();
                return "The north takes from round your bed.";
            }
            case "ragna" ->{
                if (d.village == null) begin(world, player, true);
                // Clears Ragna's beats so ragnaSite and the scene run again at the new site.
                d.beats.remove("ragna_scene");
                d.beats.remove("ragna_dead");
                String r = placeRagna(world, player);
                return r != null ? r : "Nowhere open enough behind you.";
            }
            case "village" ->{
                if (d.village == null) begin(world, player, true);
                if (d.village == null) return "No village.";
                // Moves an earlier stage to SEEKING with Ragna's beats set, then builds the barrow
                // if needed and teleports the player 12 blocks in front of its door.
                if (d.oath.ordinal() < StoryData.Oath.SEEKING.ordinal()){
                    d.oath = StoryData.Oath.SEEKING;
                    d.see("ragna_scene");
                    d.see("ragna_dead");
                }
                d.lead = player.m_20148_();
                if (!d.dressed) dress(world);
                Barrow b = barrow();
                Vec3 to = b.vec(0.0D, 0.0D, -12.0D);
                Teleport.player(player, Level.f_46428_, to.f_82479_, to.f_82480_ + 2.0, to.f_82481_, true);
                return "At the mound.";
            }
            case "goto" ->{
                // With no argument the player goes to the mound; an unknown name or a missing
                // Ragna site also lands there.
                String where = args.length > 0 ? args[0] : "mound";
                Barrow b = barrow();
                Vec3 to, face;
                if ("ragna".equals(where) && d.ragna != null){
                    Vec3 c = Vec3.m_82528_(d.ragna).m_82520_(0.5D, 0.0D, 0.5D);
                    to = c.m_82549_(new Vec3(player.m_20185_() - c.f_82479_, 0.0D, player.m_20189_() - c.f_82481_).m_82541_().m_82490_(16.0D));
                    face = c;
                } else if (b != null && "step".equals(where)){
                    to = b.vec(0.0D, 0.0D, -1.6D);
                    face = b.doorMiddle();
                } else if (b != null && "graves".equals(where)){
                    to = b.vec(1.2D, 0.0D, -8.6D);
                    face = b.vec(4.0D, 1.2D, -6.0D);
                } else if (b != null && "hall".equals(where)){
                    to = b.vec(0.0D, -8.0D, 11.0D);
                    face = b.vec(0.0D, -8.0D, 20.0D);
                } else if (b != null && "door".equals(where)){
                    to = b.vec(0.0D, -8.0D, 24.0D);
                    face = b.innerMiddle();
                } else if (b != null && "ward".equals(where)){
                    to = b.vec(0.0D, -8.0D, 29.0D);
                    face = b.cube();
                } else if (b != null){
                    to = b.vec(0.0D, 0.0D, -12.0D);
                    face = b.doorMiddle();
                } else{
                    return "Nowhere to go.";
                }
                double dx = face.f_82479_ - to.f_82479_, dz = face.f_82481_ - to.f_82481_;
                // Turns the player toward the chosen point with the same yaw convention as
                // ragnaSite, and levels the pitch.
                player.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
                player.m_146926_(0.0F);
                Teleport.player(player, Level.f_46428_, to.f_82479_, to.f_82480_ + 0.1, to.f_82481_,
                        !"hall".equals(where) && !"door".equals(where) && !"ward".equals(where));
                return "There.";
            }
            case "dress" ->{
                // Clearing the flag makes dress() rebuild even when a barrow already exists.
                d.dressed = false;
                return dress(world);
            }
            case "words" ->{
                // 31 sets bits 0 to 4, one for each of the five keepers.
                d.linesFound = 31;
                d.m_77762_();
                return "Every keeper's words are known.";
            }
            case "open" ->{
                Barrow b = barrow();
                if (b == null) return "No barrow.";
                // Records the meeting beats so Hrafn stands at the door as if the player had been
                // through them, then opens the outer door.
                d.see("hrafn_met");
                d.see("hrafn_asked");
                d.see("barrow_opened");
                openOuter(world, b);
                return "The outer door is open.";
            }
            case "inner" ->{
                Barrow b = barrow();
                if (b == null) return "No barrow.";
                openInner(world, b);
                // openInner removes the seal blocks, so this lighting call finds none left to
                // change and sends only its effect.
                lightRunes(world, b, 5);
                return "The oath door is open.";
            }
            case "lift" ->{
                Barrow b = barrow();
                if (b == null) return "No barrow.";
                // Opens whichever doors are still shut and moves the player beside the cube before
                // lifting it, bypassing the ward and reach checks.
                if (!d.outerOpen) openOuter(world, b);
                if (!d.innerOpen) openInner(world, b);
                Vec3 c = b.vec(0.0D, -8.0D, 29.5D);
                Teleport.player(player, Level.f_46428_, c.f_82479_, c.f_82480_, c.f_82481_, false);
                lift(player, b);
                return "The cube is lifted.";
            }
            case "fall" ->{
                Barrow b = barrow();
                if (b != null && !d.seen("hrafn_fell")){
                    // The player counts as watching only if they stand inside the barrow.
                    hrafnFalls(world, b, b.inside(player.m_20185_(), player.m_20186_(), player.m_20189_()) ? player : null);
                }
                return "Hrafn falls.";
            }
            case "reopen" ->{
                // Setting the reopen time to now makes sealed() reopen on its next tick, once
                // someone is near and the chunks are loaded.
                d.reopenAt = StoryDirector.now();
                d.m_77762_();
                return "The barrow opens.";
            }
            case "vision" ->{
                // Schedules a vision now and moves an earlier stage to MOURNED; it appears only if
                // the player holds the cube or the aether calls them.
                this.nextVision.put(player.m_20148_(), StoryDirector.now());
                if (d.oath.ordinal() < StoryData.Oath.MOURNED.ordinal()) {
                    d.oath = StoryData.Oath.MOURNED;
                    d.m_77762_();
                }
                return "The cube shows you where it was kept, if you are holding it.";
            }
            default -> {
                // Null tells the caller the action is not one of this chapter's.
                return null;
            }
        }
    }
}
