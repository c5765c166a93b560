/*
 * Runs the Sovereign station's story on the server. Each tick of the station dimension it greets
 * newly arrived players, flickers lights near players, lights doors that someone aboard is ready
 * to open, wakes the vat draugr, keeps capsule sleepers beside nearby players and watches the
 * Sanctum for the confrontation. The Sanctum scene is a chain of scripted talks and timelines:
 * confront leads to motherDies and begin, the MagusDuel's finish calls end, and end leads to
 * aftermath, the ascent and finally resolve, which settles alliances. Progress is held both in
 * this object's fields and in SovereignData, so reset, abandon and clearScene each clear the two
 * together. Consoles, capsules, doors and the debug command enter through readConsole, readPod,
 * touchDoor and command.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.block.BlockSovereignDoor;
import com.veldeno.eternity.block.BlockSovereignLight;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityDraugr;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.SovereignData;
import com.veldeno.eternity.world.SovereignStation;
import com.veldeno.eternity.world.Teleport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Sovereign station: its consoles, capsules, doors and lights, and the scene
 * played out in its Sanctum.
 */
final class Sovereign {

    /**
     * The director that owns talks and beats; every mark, seen check and talk in this class goes
     * through it.
     */
    private final StoryDirector story;
    /**
     * One shared random source for flicker timing, window particle angles, sound pitch spread, the
     * mother's jitter and debris speed.
     */
    private final Random rand = new Random();

    /**
     * Lights switched off by flicker, each mapped to the director tick at which it comes back on.
     * flicker only adds while three or fewer are pending, so the map holds at most four.
     */
    private final Map<BlockPos, Long> failing = new LinkedHashMap<>();
    /**
     * Sleeper entities by capsule foot position. sleeper() fills it and reuses entries that are
     * still alive in the same level; sleepers() removes entries whose capsule has no player near.
     */
    private final Map<BlockPos, EntityMagus> sleepers = new LinkedHashMap<>();

    /**
     * Draugr of the current vat wave. vats() prunes dead or removed ones each tick, and an empty
     * list while spawnWoken is true means the wave has been cleared.
     */
    private final List<EntityDraugr> spawn = new ArrayList<>();
    /**
     * True from the moment a wave spawns until vats() sees the list empty, which keeps a second
     * wave from spawning while one is still up.
     */
    private boolean spawnWoken;

    /**
     * Actors of the running Sanctum scene, set by confront or stageDuel and set back to null when
     * the scene is undone, settled or cleared. Later steps read these fields rather than their own
     * locals, so a step that finds one null can return early.
     */
    @Nullable private EntityAdamWarlock warlock;
    @Nullable private EntityNorse mother;
    @Nullable private EntityOrderChaos chaos;
    @Nullable private EntityMagus magus;
    /**
     * While true, sanctum() draws the window's particles every second tick.
     */
    private boolean windowOpen;
    /**
     * While true, every player in the Sanctum is slowed each tick; two steps of confront's talk
     * set and clear it.
     */
    private boolean stopped;
    /**
     * Set when the duel's finish starts the ending, and by abandon when it settles the outcome
     * with nobody present; begin and clearScene clear it.
     */
    private boolean ending;
    /**
     * The player the duel was begun for; witness prefers them while they remain in the Sanctum.
     */
    @Nullable private ServerPlayer fighting;
    /**
     * The running duel; sanctum() ticks it and drops it once its tick returns false.
     */
    @Nullable private MagusDuel duel;

    /** Timelines ticked along with the Sanctum. */
    private final List<Timeline> playing = new ArrayList<>();

    Sovereign(StoryDirector story) { this.story = story; }

    /** What each console says, by record name. */
    private static final Map<String, String[]> RECORDS = new LinkedHashMap<>();
    /**
     * Capsule plaques. readPod picks one by the number after the last underscore of the pod's
     * name, modulo the eight entries, so a pod ending in _11 shows entry 3.
     */
    private static final String[] PLAQUES = {
        "PROJECTION. THE ASCENDED, GROWN FORWARD A THOUSAND YEARS, TO SEE WHAT HE BECOMES.",
        "PROJECTION. FORM: COMPLETE. WILL: ABSOLUTE. DO NOT WAKE.",
        "PROJECTION. HIS CHURCH, AT ITS HEIGHT: TEN THOUSAND WORLDS. ONE PRAYER.",
        "PROJECTION. HE WILL CALL HIMSELF ————",
        "PROJECTION. FAILED. HE WOKE, AND LOOKED AT US, AND WE WERE AFRAID.",
        "PROJECTION. HE DOES NOT REMEMBER HER. THIS IS ACCEPTABLE.",
        "PROJECTION. THE ASCENDED, ENTHRONED.",
        "PROJECTION. THE ASCENDED, AT THE END OF EVERYTHING. STILL RIGHT.",
    };

    /**
     * Door names in the order the command's open subcommand walks them. They are the same names
     * ready() switches on.
     */
    private static final String[] ORDER = {
        "atrium", "cocoons", "vats", "archive", "gallery", "sanctum"
    };

    /** Fixed id under which the Magus claims the Power Stone. */
    static final UUID MAGUS_ID = UUID.nameUUIDFromBytes("eternity:magus".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    static {
        // Each key is a record name returned by consoleAt. readConsole plays the lines in order,
        // then marks the beat "sov_" plus the key, which ready() and archive() count later.
        RECORDS.put("welcome", new String[] {
            "Welcome, child of the Sovereign. You stand in the house of perfection.",
            "Everything aboard was made by us, and everything we make, we make toward one end.",
            "Go in. Be seen. Be found worthy." });
        RECORDS.put("cocoons", new String[] {
            "Generation nine. Forty cocoons. Thirty-one opened.",
            "Of the thirty-one, none were him.",
            "Keep the shells where the next generation will grow up looking at them." });
        RECORDS.put("his_cocoon", new String[] {
            "Him. The finest thing we have ever grown.",
            "He was meant to wake when I chose. He woke when he chose.",
            "He left before he was finished. I tell the others he is a prodigy. He is not. He is unfinished.",
            "When he comes home, he will come home to this. He will be put back in it." });
        RECORDS.put("vats", new String[] {
            "The vats are for what the cocoons reject.",
            "Nothing is wasted. What fails as a man becomes something useful. A guard. A servant. A lesson.",
            "Seal the northern vats. Something in them has learned to count the keeper's steps." });
        RECORDS.put("subjects", new String[] {
            "Subjects one to forty. Perfect in form. Empty in will.",
            "We do not need them to want anything. We need them to want what we want." });
        RECORDS.put("rejected", new String[] {
            "Rejected, generation seven: those who asked why.",
            "Rejected, generation eight: those who asked twice." });
        RECORDS.put("recycled", new String[] {
            "Recycled into the vats: four hundred and twelve.",
            "Do not name them. A thing with a name is a thing someone will mourn." });
        RECORDS.put("the_one_who_left", new String[] {
            "He has gone out to gather the stones. He believes he goes for me.",
            "Let him believe it. A son who serves for love serves longer than one who serves for fear.",
            "And when he has them all, he will kneel, and give them to me, and I will give him back what he is for." });
        RECORDS.put("him", new String[] {
            "I dreamed of him grown. Robed in white. A gold sun at his brow.",
            "Worlds kneeling to him, all of them saying the same words, at the same hour.",
            "There will be order, under him. There will be truth. One truth. It is what I made him for." });
        RECORDS.put("church", new String[] {
            "We will build him a church, when he is ready. One faith. One truth. One face on every altar.",
            "He will not understand at first. They never understand what they are for.",
            "But he will. In the end, he will believe it more than I do." });
        RECORDS.put("sanctum", new String[] { "Enter, and kneel." });
    }

    /**
     * Drops every in-memory reference to the scene but removes no entities. If a confrontation was
     * left in progress, it puts the saved station back to ABANDONED so that sanctum() can start
     * the scene again.
     */
    void reset() {
        failing.clear();
        sleepers.clear();
        spawn.clear();
        spawnWoken = false;
        warlock = null;
        mother = null;
        chaos = null;
        magus = null;
        ending = false;
        stopped = false;
        windowOpen = false;
        fighting = null;
        duel = null;
        playing.clear();

        // When this server lookup gives null, the saved data is not touched at all.
        if (ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return;
        SovereignData s = SovereignData.get();
        if (s.station == SovereignData.Station.CONFRONTED) {
            s.station = SovereignData.Station.ABANDONED;
            s.m_77762_();
        }
    }

    /**
     * The station dimension's level from the running server, or null; each caller here checks for
     * null before using it.
     */
    @Nullable
    private static ServerLevel world() {
        return ServerLifecycleHooks.getCurrentServer().m_129880_(SovereignStation.dimension());
    }

    /**
     * Does nothing while no player is in the station dimension. Otherwise it runs the steps in a
     * fixed order: arrivals first, so the beat they mark counts toward the door and ally checks in
     * the same tick. The door pass runs once every 20 director ticks because it reads every door
     * block.
     */
    void tick(net.minecraft.server.MinecraftServer server) {
        ServerLevel world = world();
        if (world == null || world.m_6907_().isEmpty()) return;

        // Only living server players are greeted; arrived itself also waits until the player is
        // out of any talk.
        for (Player p : world.m_6907_()) {
            if (p instanceof ServerPlayer && p.m_6084_()) arrived((ServerPlayer) p);
        }

        flicker(world);
        if (StoryDirector.now() % 20 == 0) lightDoors(world);
        vats(world);
        sleepers(world);
        sanctum(world);
    }

    /** Wakes the draugr from the broken vats, and notices when they are all down. */
    private void vats(ServerLevel world) {
        // Pruning comes first, so the emptiness check below only counts draugr that are still
        // standing.
        spawn.removeIf(e -> e.m_213877_() || e.m_21223_() <= 0);

        // The wave is gone. The beat is recorded once globally, then for each player in hall 3 or
        // beyond, and at most one player standing in hall 3 who is not already talking gets the
        // narration. The method returns so that no new wave can start in the same tick.
        if (spawnWoken && spawn.isEmpty()) {
            spawnWoken = false;
            story.data().see("sov_spawn_cleared");
            for (Player p : world.m_6907_()) {
                if (!(p instanceof ServerPlayer)) continue;
                if (SovereignStation.hallAt(p.m_20185_(), p.m_20186_(), p.m_20189_()) >= 3) {
                    story.mark((ServerPlayer) p, "sov_spawn_cleared");
                }
            }
            for (Player p : world.m_6907_()) {
                if (!(p instanceof ServerPlayer) || story.talking(p)) continue;
                if (SovereignStation.hallAt(p.m_20185_(), p.m_20186_(), p.m_20189_()) != 3) continue;
                Talk t = new Talk((ServerPlayer) p).inAction();
                t.direction("The last of them goes down, and stays down. The vats bubble on, patient, empty.");
                story.talk((ServerPlayer) p, t);
                break;
            }
            return;
        }

        // New waves are checked for only every 10 ticks and never while a wave is alive.
        if (spawnWoken || StoryDirector.now() % 10 != 0) return;

        // A player triggers a wave only if alive, not yet credited with sov_spawn_cleared, has
        // read his_cocoon, stands in hall 3 and is at x 95 or beyond.
        for (Player p : world.m_6907_()) {
            StoryData.Player sp = story.data().player(p.m_20148_());
            if (!(p instanceof ServerPlayer) || !p.m_6084_()) continue;
            if (sp.seen("sov_spawn_cleared")) continue;
            if (!sp.seen("sov_his_cocoon")) continue;
            if (SovereignStation.hallAt(p.m_20185_(), p.m_20186_(), p.m_20189_()) != 3) continue;
            if (p.m_20185_() < 95) continue;

            /* Once the vats have been cleared for one player, that counts for everyone. */
            if (story.data().seen("sov_spawn_cleared")) {
                story.mark((ServerPlayer) p, "sov_spawn_cleared");
                continue;
            }
            // Set before spawning. The loop returns after the first qualifying player, so one wave
            // serves everyone present.
            spawnWoken = true;

            // Each draugr stands 1.4 blocks in front of its vat, facing a point on x 100.5, z 0.
            // For a vat at (95, y, 4), the centre (95.5, 4.5) gives the direction (5, 0, -4.5),
            // normalised to about (0.743, 0, -0.669). The spawn point is then about (96.54, y,
            // 3.56), and the yaw is atan2(-0.743, -0.669), about -132 degrees.
            for (BlockPos vat : SovereignStation.brokenVats()) {
                Vec3 out = new Vec3(vat.m_123341_() + 0.5, vat.m_123342_(), vat.m_123343_() + 0.5);
                Vec3 toward = new Vec3(100.5 - out.f_82479_, 0, -out.f_82481_).m_82541_();
                Vec3 at = out.m_82549_(toward.m_82490_(1.4));

                EntityDraugr d = new EntityDraugr(world).grown(at,
                    (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_)));
                world.m_7967_(d);
                d.wake(p, false);
                spawn.add(d);
            }

            // A sound at the triggering player, loud and low-pitched, so the wave is heard even
            // without the narration.
            world.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.5F);

            // The narration is skipped for a player already in a talk, but the wave still spawns.
            if (!story.talking(p)) {
                Talk t = new Talk((ServerPlayer) p).inAction();
                t.direction("Behind the broken glass, something has been waiting for the keeper's steps. They are not the keeper's.");
                story.talk((ServerPlayer) p, t);
            }
            return;
        }
    }

    /** The window, the stopped time, the running timelines and duel, and the confrontation at the dais. */
    private void sanctum(ServerLevel world) {
        // Runs every tick: the window and the held-still effect first, then the timelines and the
        // duel, and last the check that starts the confrontation.
        SovereignData s = SovereignData.get();

        // The window is drawn on even ticks only, which halves the particle load.
        if (windowOpen && StoryDirector.now() % 2 == 0) window(world);

        // The effect lasts 6 ticks and is renewed every tick while stopped, so it runs out within
        // 6 ticks after stopped is cleared.
        if (stopped) {
            /* While time is stopped, everyone in the Sanctum is held nearly still too. */
            for (Player p : world.m_6907_()) {
                if (SovereignStation.hallAt(p.m_20185_(), p.m_20186_(), p.m_20189_()) != 6) continue;
                p.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, 6, 5, false, false));
            }
        }

        // Iterates a copy because finished timelines are removed from playing inside the loop;
        // removing them during a direct iteration would throw.
        for (Timeline t : new ArrayList<>(playing)) if (!t.tick()) playing.remove(t);
        // The duel reports its own end by returning false. Its finish callback, set in begin, has
        // already started end by then.
        if (duel != null && !duel.tick()) duel = null;

        // The scene can only start from ABANDONED, with Warlock holding the stone. Once confront
        // sets CONFRONTED, this check stops it from starting twice.
        if (s.station != SovereignData.Station.ABANDONED) return;
        if (!s.warlockHasStone()) return;

        for (Player p : world.m_6907_()) {
            if (!(p instanceof ServerPlayer) || !p.m_6084_() || story.talking(p)) continue;
            if (SovereignStation.hallAt(p.m_20185_(), p.m_20186_(), p.m_20189_()) != 6) continue;
            // Only a player past x 183 inside the Sanctum, and not already in a talk, starts the
            // scene; the first such player leads it.
            if (p.m_20185_() > 183.0) {
                confront((ServerPlayer) p, world);
                return;
            }
        }
    }

    /** Particles and sound of the open window. */
    private void window(ServerLevel world) {
        // Draws 24 particles on an ellipse in the plane x = window + 0.5, with a radius of 3.2 in
        // y and 2.2 in z around the window, plus a spread cloud at its centre.
        BlockPos w = SovereignStation.WINDOW;
        for (int i = 0; i < 24; i++) {
            double a = rand.nextDouble() * Math.PI * 2;
            double y = w.m_123342_() + Math.sin(a) * 3.2;
            double z = w.m_123343_() + 0.5 + Math.cos(a) * 2.2;
            world.m_8767_(ParticleTypes.f_123810_,
                w.m_123341_() + 0.5, y, z, 1, 0.02, 0.02, 0.02, 0.01);
        }
        world.m_8767_(ParticleTypes.f_123815_,
            w.m_123341_() + 0.5, w.m_123342_(), w.m_123343_() + 0.5,
            4, 0.2, 2.2, 1.4, 0.02);
        // A multiple of 40 is always even, so this sound does play even though window() runs only
        // on even ticks.
        if (StoryDirector.now() % 40 == 0) {
            world.m_5594_(null, w, SoundEvents.f_12286_, SoundSource.HOSTILE, 1.5F, 0.6F);
        }
    }

    /**
     * Marks the station CONFRONTED and clears motherDead at once. abandon relies on the pair:
     * CONFRONTED without motherDead means the death has not happened yet and the scene can be
     * undone.
     */
    private void confront(ServerPlayer player, ServerLevel world) {
        SovereignData s = SovereignData.get();
        s.station = SovereignData.Station.CONFRONTED;
        s.motherDead = false;
        s.m_77762_();

        BlockPos dais = SovereignStation.DAIS;
        BlockPos throne = SovereignStation.THRONE;

        // The mother stands 1.5 blocks toward negative x from the throne, on the floor found by
        // ground(), with yaw 90.
        EntityNorse m = mother = EntityNorse.of(world, 6, "mother");
        m.m_7678_(throne.m_123341_() - 1.5, ground(world, throne.m_123341_() - 1.5, throne.m_123342_() + 2, throne.m_123343_() + 0.5),
            throne.m_123343_() + 0.5, 90, 0);
        world.m_7967_(m);

        // Warlock is scripted, shows the stone only if the saved data says he holds it, and stands
        // 3.5 blocks toward negative x from the dais, facing the mother.
        EntityAdamWarlock w = warlock = new EntityAdamWarlock(world);
        w.script(true);
        w.wearStone(s.warlockHasStone());
        Vec3 warlockAt = new Vec3(dais.m_123341_() - 3.5, dais.m_123342_(), dais.m_123343_() + 0.5);
        w.m_6034_(warlockAt.f_82479_, warlockAt.f_82480_, warlockAt.f_82481_);
        world.m_7967_(w);
        w.direct(EntityAdamWarlock.State.STAND, warlockAt, m.m_20299_(1), 0.2);
        m.watch(w).act(com.veldeno.eternity.entity.NorsePose.LECTURE);

        // Chaos and the Magus are created here but only added to the world by later steps of the
        // talk, so they cannot be seen before their cue.
        EntityOrderChaos c = chaos = new EntityOrderChaos(world);
        c.setKind(EntityOrderChaos.Kind.CHAOS);
        EntityMagus g = magus = new EntityMagus(world);
        // Fixed point from which Chaos steps out of the mirror.
        Vec3 mirror = new Vec3(192, 103.5, -9.5);

        // If the talk is abandoned partway through, abandon decides whether to undo the scene or
        // move on to the duel.
        Talk t = new Talk(player).at(m, 64).reach(32);
        t.abandoned(() -> abandon(world));
        t.direction("Under the great dome, two voices. One of them is his.").pause(20)

         .line((byte) 12, m, "You left before you were finished. You come home with one stone, "
             + "and you think that makes you finished.")
         .line((byte) 1, w, "I brought you the Power Stone, Mother. It cost a world. Not mine. Someone's.")

         .run(() -> m.act(com.veldeno.eternity.entity.NorsePose.REACH))
         .line((byte) 12, m, "Then give it to me. And go back where you belong.")
         .line((byte) 1, w, "Where I belong.")
         .line((byte) 12, m, "Your cocoon is waiting. It has always been waiting.").pause(15)

         .line((byte) 1, w, "I walked through the gallery. The ones asleep in the frost. "
             + "They have my face. Who are they?")

         .run(() -> m.act(com.veldeno.eternity.entity.NorsePose.LECTURE))
         .line((byte) 12, m, "What you are for.").pause(20)

         .run(() -> {
             // Freezes the Sanctum; the mother also stops watching Warlock, so she holds her pose.
             stopped = true;
             world.m_5594_(null, dais, SoundEvents.f_12288_, SoundSource.HOSTILE, 2, 0.5F);
             m.watch(null);
         })
         .direction("And everything stops. Her hand, halfway through a gesture. "
             + "The dust in the light. Your own breath.").pause(30)

         .run(() -> {
             // Chaos appears at the mirror and is held on a point 1.5 blocks further out on each
             // axis. Warlock turns to look one block above that point.
             c.m_6034_(mirror.f_82479_, mirror.f_82480_, mirror.f_82481_);
             world.m_7967_(c);
             c.puppet(mirror.m_82520_(1.5, 1.5, 1.5), w);
             world.m_6263_(null, mirror.f_82479_, mirror.f_82480_, mirror.f_82481_,
                 EternitySounds.RIFT_OPEN.get(), SoundSource.HOSTILE, 3, 0.7F);
             w.direct(EntityAdamWarlock.State.STAND, warlockAt, mirror.m_82520_(1.5, 2.5, 1.5), 0.2);
         })
         .direction("Something steps out of a mirror that was only reflecting gold a moment ago.")
         .line((byte) 15, c, "Not everything has stopped. You, boy. You I left moving.")
         .line((byte) 1, w, "Chaos.")
         .line((byte) 15, c, "Lord Chaos. Your mother is very good at what she does. "
             + "Do you know what she is making?")
         .line((byte) 1, w, "Me.")
         .line((byte) 15, c, "No. Him. A priest with your face. A church with your face "
             + "on every altar. Ten thousand worlds saying one prayer, at one hour, forever.")
         .line((byte) 15, c, "Do you know what that is to me? An ending. "
             + "Everything that could ever happen, narrowed to the one thing that must.")
         .line((byte) 1, w, "You're lying. You want me afraid of her so I'll come to you instead.")
         .line((byte) 15, c, "I don't want you at all. But I'll show you.")

         .run(() -> {
             // Opens the window, which sanctum() then draws every second tick until a later step
             // or abandon closes it.
             windowOpen = true;
             Vec3 chest = w.chest();
             com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                 new com.veldeno.eternity.network.MsgTribunalFx((byte) 51,
                     chest.f_82479_, chest.f_82480_, chest.f_82481_,
                     0, 0, 0, w.m_19879_(), 30),
                 world.m_46472_());
             world.m_5594_(null, SovereignStation.WINDOW, SoundEvents.f_11860_,
                 SoundSource.HOSTILE, 3, 0.8F);
         })
         .direction("The stone he brought home flares violet. In front of the mirrors, "
             + "the air tears open, top to bottom.").pause(30)

         .direction("Through it: a cathedral, white and gold, with no end to it. "
             + "Ranks of figures, kneeling, all facing the same way.").pause(30)

         .run(() -> {
             // The Magus appears 0.5 blocks toward negative x from the window and 3 blocks below
             // it, then hovers to 3.5 blocks toward positive x and 2.5 below. That is the same
             // spot stageDuel places him at directly.
             BlockPos win = SovereignStation.WINDOW;
             g.m_6034_(win.m_123341_() - 0.5, win.m_123342_() - 3, win.m_123343_() + 0.5);
             world.m_7967_(g);
             g.rest(EntityMagus.Pose.FLOAT)
              .perform(EntityMagus.Pose.APPEAR, 0);
             g.hoverTo(new Vec3(win.m_123341_() + 3.5, win.m_123342_() - 2.5, win.m_123343_() + 0.5), 0.03);
             g.watch(w);
             world.m_5594_(null, win, SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 1.4F);
             world.m_5594_(null, win, EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 2, 1.3F);
         })
         .direction("And someone steps through.").pause(30)

         .line((byte) 15, c, "That was a possibility. A glimpse. You can go back now.")
         .run(() -> g.watch(c).act(com.veldeno.eternity.entity.NorsePose.REGARD))
         .line((byte) 14, g, "No.").pause(25)

         .run(() -> c.withdraw())
         .direction("For the first time in anything you have seen of him, Lord Chaos looks "
             + "uncertain. Then he is gone, back into the glass.")
         .run(() -> stopped = false)
         .direction("And everything moves again.")

         .run(() -> m.watch(g).act(com.veldeno.eternity.entity.NorsePose.RECOIL))
         .line((byte) 12, m, "What is that?")
         .run(() -> w.direct(EntityAdamWarlock.State.STAND, warlockAt, m.m_20299_(1), 0.2))

         .line((byte) 1, w, "You know what it is. You have forty of him asleep in your gallery.")
         .line((byte) 1, w, "You were making him. Not me. Him.")
         .run(() -> g.watch(w).act(com.veldeno.eternity.entity.NorsePose.REGARD))
         .line((byte) 14, g, "So small. I had forgotten how small.")
         .run(() -> m.act(com.veldeno.eternity.entity.NorsePose.PLEAD))
         .line((byte) 12, m, "My son. My finished son. Look at you.")
         .run(() -> g.watch(m))
         .line((byte) 14, g, "I have no mother. I have a church.")

         .run(() -> playing.add(motherDies(lead(t, player), world, g, m, w, s)))
         .pause(82)
         .direction("She hits the floor of her own Sanctum and does not move again. "
             + "The gold goes out of her skin like the light going out of a window.").pause(20)

         .line((byte) 1, w, "...Mother?").pause(25)
         .run(() -> begin(lead(t, player), world));
        // The talk starts with the triggering player; drawSanctum then draws in everyone else
        // standing in the Sanctum.
        story.talk(player, t);
        drawSanctum(t, world);
    }

    /** The player now leading the talk, or the one who started it. */
    private static ServerPlayer lead(Talk t, ServerPlayer player) {
        // The talk's current lead may change while it runs; the starting player is only the
        // fallback when the talk has none.
        ServerPlayer now = t.leadNow();
        return now != null ? now : player;
    }

    /**
     * Living server players standing in hall 6, in the level's player order, so witness falls back
     * to the first of them. The list is empty when nobody qualifies.
     */
    private static List<ServerPlayer> inSanctum(ServerLevel world) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : world.m_6907_()) {
            if (p instanceof ServerPlayer && p.m_6084_() && !p.m_5833_()
                    && SovereignStation.hallAt(p.m_20185_(), p.m_20186_(), p.m_20189_()) == 6) {
                out.add((ServerPlayer) p);
            }
        }
        return out;
    }

    /**
     * Pulls every player found by inSanctum into the talk through the director.
     */
    private void drawSanctum(Talk t, ServerLevel world) {
        for (ServerPlayer p : inSanctum(world)) story.draw(t, p);
    }

    /** The Magus lifts the mother off the floor, holds her, breaks her, and she falls and turns to ash. */
    private Timeline motherDies(ServerPlayer player, ServerLevel world, EntityMagus g,
                                EntityNorse m, EntityAdamWarlock w, SovereignData s) {
        // The death on a fixed schedule of ticks: crush at 0, lift at 10, her last word at 16,
        // rising from 10 to 54, snap at 56, ashing from 56 to 106, falling from 58 to 65, landing
        // at 65 and a last effect at 74. The talk's 82-tick pause after it starts outlasts every
        // cue except the ash.
        Timeline t = new Timeline();
        // Filled at tick 10 and read by the rise and the fall. It is an array so the lambdas can
        // assign into it.
        Vec3[] at = new Vec3[2];
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = world.m_46472_();

        // The Magus turns to her at once, and two low sounds at his chest height mark the crush.
        t.at(0, () -> {
            g.faceNow(m.m_20299_(1));
            g.perform(EntityMagus.Pose.CRUSH, 0);
            world.m_6263_(null, g.m_20185_(), g.m_20186_() + 1.5, g.m_20189_(),
                SoundEvents.f_11880_, SoundSource.HOSTILE, 1.4F, 0.6F);
            world.m_6263_(null, g.m_20185_(), g.m_20186_() + 1.5, g.m_20189_(),
                SoundEvents.f_11862_, SoundSource.HOSTILE, 2, 0.5F);
        });

        /* The lift: from the floor under her to a point above it, leaning toward the Magus. */
        t.at(10, () -> {
            // The rise starts from the floor under her and ends 2.2 blocks higher and 0.4 blocks
            // along the flat direction toward the Magus. With her at (180, 101, 0) and him at
            // (186, y, 0), the direction is (1, 0, 0) and she rises to (180.4, floor + 2.2, 0).
            at[0] = new Vec3(m.m_20185_(), ground(world, m.m_20185_(), m.m_20186_() + 1.5, m.m_20189_()),
                m.m_20189_());
            Vec3 toward = g.m_20182_().m_82546_(at[0]);
            toward = new Vec3(toward.f_82479_, 0, toward.f_82481_).m_82541_();
            at[1] = at[0].m_82520_(0, 2.2, 0).m_82549_(toward.m_82490_(0.4));
            m.m_20242_(true);

            m.watch(null).act(com.veldeno.eternity.entity.NorsePose.SEIZED);

            com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                new com.veldeno.eternity.network.MsgTribunalFx((byte) 71,
                    m.m_20185_(), m.m_20186_(), m.m_20189_(),
                    m.m_19879_(), 0, 0, g.m_19879_(), 48),
                dim);
            world.m_6263_(null, m.m_20185_(), m.m_20186_() + 1.5, m.m_20189_(),
                SoundEvents.f_12324_, SoundSource.HOSTILE, 1.5F, 0.9F);
        });

        // The mother's last word is sent straight to the lead player rather than through the talk,
        // so it plays while the talk is paused.
        t.at(16, () -> StoryDirector.line(player, m, (byte) 12, m.m_19879_(), "Adam -", false));

        // She is moved along the eased path each tick with a small horizontal shake, a Gaussian
        // with a deviation of 0.025 blocks, and particles every third tick.
        t.span(10, 54, k -> {
            Vec3 p = Timeline.lerp(at[0], at[1], Timeline.smooth(k));
            m.m_6034_(p.f_82479_ + rand.nextGaussian() * 0.025, p.f_82480_,
                p.f_82481_ + rand.nextGaussian() * 0.025);
            if (t.now() % 3 == 0) {
                world.m_8767_(ParticleTypes.f_123771_, m.m_20185_(), m.m_20186_() + 1.2,
                    m.m_20189_(), 4, 0.35, 0.7, 0.35, 0.02);
            }
        });

        t.at(32, () -> world.m_6263_(null, m.m_20185_(), m.m_20186_() + 1.5, m.m_20189_(),
            SoundEvents.f_12500_, SoundSource.HOSTILE, 1.5F, 0.5F));

        // The snap comes two ticks after the rise ends at 54, so she is already at the top when it
        // lands.
        int snap = 56;
        // The effect points from the Magus toward her chest. The death is written to the saved
        // data here, and this is the point after which abandon no longer undoes the scene.
        t.at(snap, () -> {
            Vec3 chest = m.m_20182_().m_82520_(0, 1.2, 0);
            Vec3 way = chest.m_82546_(g.m_20182_()).m_82541_();
            com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                new com.veldeno.eternity.network.MsgTribunalFx((byte) 70,
                    chest.f_82479_, chest.f_82480_, chest.f_82481_,
                    way.f_82479_, way.f_82480_, way.f_82481_, m.m_19879_(), 2),
                dim);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 2.5F, 0.5F);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_12090_, SoundSource.HOSTILE, 2, 1.8F);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_12555_, SoundSource.HOSTILE, 1.2F, 0.6F);

            m.act(com.veldeno.eternity.entity.NorsePose.DEAD);
            s.motherDead = true;
            s.m_77762_();
        });

        // Her ash fades in over 50 ticks from the snap, long after she has landed.
        t.span(snap, snap + 50, k -> m.setAsh(Timeline.smooth(k)));

        /* She drops back to the floor. */
        t.span(snap + 2, snap + 9, k -> {
            Vec3 p = Timeline.lerp(at[1], at[0], Timeline.in(k));
            m.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        });

        // At impact, sounds and a dust cloud mark her landing, and the Magus turns to Warlock,
        // ready for the duel.
        t.at(snap + 9, () -> {
            world.m_6263_(null, m.m_20185_(), m.m_20186_(), m.m_20189_(),
                SoundEvents.f_12319_, SoundSource.HOSTILE, 1.5F, 0.7F);
            world.m_6263_(null, m.m_20185_(), m.m_20186_(), m.m_20189_(),
                SoundEvents.f_12445_, SoundSource.HOSTILE, 1.5F, 0.6F);
            world.m_8767_(ParticleTypes.f_123759_,
                m.m_20185_(), m.m_20186_() + 0.2, m.m_20189_(),
                12, 0.6, 0.1, 0.6, 0.02);
            g.watch(w);
        });

        // The last cue, 74 ticks after the start.
        t.at(snap + 18, () -> com.veldeno.eternity.network.EternityNetwork.sendToDimension(
            new com.veldeno.eternity.network.MsgTribunalFx((byte) 72,
                m.m_20185_(), m.m_20186_() + 0.35, m.m_20189_(),
                0, 0, 0, 0, 120),
            dim));
        // The caller adds this timeline to playing; it only runs while sanctum() ticks it.
        return t;
    }

    /** Starts the duel between Warlock and the Magus. */
    private void begin(ServerPlayer player, ServerLevel world) {
        // Returns without starting anything if either actor is gone. This happens when an earlier
        // abandon or clearScene has already removed them.
        EntityMagus g = magus;
        EntityAdamWarlock w = warlock;
        if (g == null || w == null) return;

        fighting = player;
        ending = false;
        // When the duel finishes, the ending begins with whichever player can witness it at that
        // moment, or with nobody if the Sanctum is empty.
        duel = new MagusDuel(world, w, g, () -> {
            ending = true;
            end(witness(world), world);
        });
    }

    /** The fighting player if still in the Sanctum, otherwise anyone who is. */
    @Nullable
    private ServerPlayer witness(ServerLevel world) {
        // The fighting player is kept only while alive, in this level, passing the further check
        // and inside the Sanctum; otherwise the first player found there is used.
        if (fighting != null && fighting.m_6084_() && fighting.m_9236_() == world && !fighting.m_9232_()
                && SovereignStation.hallAt(fighting.m_20185_(), fighting.m_20186_(), fighting.m_20189_()) == 6) {
            return fighting;
        }
        List<ServerPlayer> here = inSanctum(world);
        return here.isEmpty() ? null : here.get(0);
    }

    /**
     * Returns at once if either actor is gone. Otherwise the ending is either settled instantly or
     * played as the hold and the taking of the stone.
     */
    private void end(@Nullable ServerPlayer player, ServerLevel world) {
        EntityMagus g = magus;
        EntityAdamWarlock w = warlock;
        SovereignData s = SovereignData.get();
        if (g == null || w == null) return;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = world.m_46472_();

        /* Nobody is left in the Sanctum to see it: settle the outcome at once. */
        if (player == null) {
            magusTakes(s);
            windowOpen = false;
            g.m_146870_();
            magus = null;
            w.puppet(false);
            w.dismiss();
            warlock = null;
            resolve(null, null);
            return;
        }

        /* The Magus holds Warlock up by the throat. */
        Timeline hold = new Timeline();
        Vec3[] from = new Vec3[1];
        hold.at(0, () -> {
            from[0] = w.m_20182_();
            g.faceNow(w.m_20182_().m_82520_(0, 1.2, 0));
            g.rest(EntityMagus.Pose.GRIP).perform(EntityMagus.Pose.GRIP);
            g.hoverTo(g.m_20182_().m_82520_(0, 1.1, 0), 0.035);
            w.perform(EntityAdamWarlock.State.HELD);

            world.m_6263_(null, w.m_20185_(), w.m_20186_() + 1, w.m_20189_(),
                SoundEvents.f_12323_, SoundSource.HOSTILE, 1.5F, 0.6F);
            world.m_6263_(null, w.m_20185_(), w.m_20186_() + 1, w.m_20189_(),
                SoundEvents.f_12314_, SoundSource.HOSTILE, 1.5F, 0.5F);
        });
        // Runs for up to 2400 ticks. Over the first 8 ticks Warlock is eased from where he stood;
        // after that he is pinned 1.5 blocks below the grip hand and 0.12 blocks along the Magus's
        // facing. At yaw 0 that offset is (0, -1.5, 0.12).
        hold.span(0, 2400, k -> {
            Vec3 hand = g.gripHand();
            float yaw = (float) Math.toRadians(g.m_146908_());
            Vec3 at = hand.m_82492_(0, 1.5, 0)
                .m_82520_(-Math.sin(yaw) * 0.12, 0, Math.cos(yaw) * 0.12);
            int n = hold.now();
            w.place(n < 8 ? Timeline.lerp(from[0], at, Timeline.out(n / 8F)) : at,
                g.m_20299_(1));
        });
        playing.add(hold);

        // If the talk is abandoned, the hold is stopped, the stone goes to the Magus and both
        // actors are removed. The abandon path does not run the drop or the ascent.
        Talk t = new Talk(player).at(w, 96).reach(32);
        t.abandoned(() -> {
            hold.stop();
            magusTakes(s);
            windowOpen = false;
            if (magus != null) { magus.m_146870_(); magus = null; }
            if (warlock != null) { warlock.m_146870_(); warlock = null; }
            resolve(lead(t, player), t);
        });

        // The script: grip lines, the taking, the crowning, the drop, the farewell, the vanishing,
        // then aftermath.
        t.pause(14)
         .line((byte) 14, g, "Enough.")
         .direction("He has Warlock by the throat, one-handed, off the floor. Warlock's "
             + "hands claw at his wrist, and it is like clawing at the station.")
         .line((byte) 14, g, "This was always going to be mine.")

         .run(() -> {
             g.perform(EntityMagus.Pose.TAKE);
             Vec3 chest = w.brow();
             com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                 new com.veldeno.eternity.network.MsgTribunalFx((byte) 51,
                     chest.f_82479_, chest.f_82480_, chest.f_82481_, 0, 0, 0, g.m_19879_(), 24),
                 dim);
             com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                 new com.veldeno.eternity.network.MsgTribunalFx((byte) 71,
                     chest.f_82479_, chest.f_82480_, chest.f_82481_,
                     w.m_19879_(), 0, 0, g.m_19879_(), 30),
                 dim);
             world.m_6263_(null, g.m_20185_(), g.m_20186_(), g.m_20189_(),
                 EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 3, 0.4F);
             world.m_6263_(null, w.m_20185_(), w.m_20186_() + 1.5, w.m_20189_(),
                 SoundEvents.f_12324_, SoundSource.HOSTILE, 1.2F, 0.8F);
         })
         .pause(34)

         /* The stone goes into the gem at his brow. */
         .run(() -> {
             // The stone changes hands here. It moves from Warlock to the gem on the Magus's brow,
             // and the saved station moves to AFTER.
             magusTakes(s);
             w.wearStone(false);
             g.crown(true);
             Vec3 brow = g.brow();
             com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                 new com.veldeno.eternity.network.MsgTribunalFx((byte) 70,
                     brow.f_82479_, brow.f_82480_, brow.f_82481_, 0, 1, 0, -1, 1),
                 dim);
             world.m_6263_(null, brow.f_82479_, brow.f_82480_, brow.f_82481_,
                 SoundEvents.f_12616_, SoundSource.HOSTILE, 2, 0.5F);
         })
         .direction("The stone goes into the gem at his brow, and the gem burns.")

         .run(() -> {
             // The hold must stop before the drop starts, or both timelines would place Warlock in
             // the same tick.
             hold.stop();
             playing.add(drop(world, w));
             g.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.FLOAT);
             g.watch(lead(t, player));
             g.hoverTo(g.m_20182_().m_82492_(0, 1.1, 0), 0.05);
         })
         .pause(16)

         .line((byte) 14, g, "And you. You are in no version of this I remember. How interesting.")
         .pause(8)

         .run(() -> {
             g.perform(EntityMagus.Pose.VANISH);
             world.m_6263_(null, g.m_20185_(), g.m_20186_() + 1, g.m_20189_(),
                 SoundEvents.f_11852_, SoundSource.HOSTILE, 2, 0.4F);
             world.m_6263_(null, g.m_20185_(), g.m_20186_() + 1, g.m_20189_(),
                 EternitySounds.RIFT_IMPACT.get(), SoundSource.HOSTILE, 2, 0.7F);
         })
         .pause(20)

         .run(() -> {
             // Closes the window and removes the Magus, so aftermath finds only the mother and
             // Warlock in the Sanctum.
             windowOpen = false;
             world.m_5594_(null, SovereignStation.WINDOW, EternitySounds.RIFT_CLOSE.get(),
                 SoundSource.HOSTILE, 3, 0.6F);
             g.m_146870_();
             magus = null;
         })
         .direction("He folds into a line of light, and the line goes out. "
             + "Behind where he stood, the window closes.").pause(20)

         .direction("Through the hole in the roof, the Earth turns. The station is very quiet.")
         .pause(20)
         .run(() -> aftermath(lead(t, player), world));
        // As in confront, the talk starts with one player and then draws in the rest of the
        // Sanctum.
        story.talk(player, t);
        drawSanctum(t, world);
    }

    /** Warlock drops from the Magus's grip to the floor below him. */
    private Timeline drop(ServerLevel world, EntityAdamWarlock w) {
        // Straight down from where he hangs: the end point is computed at tick 0, from his
        // position at that moment.
        Timeline t = new Timeline();
        Vec3[] path = new Vec3[2];
        t.at(0, () -> {
            path[0] = w.m_20182_();
            /* Straight down to the floor: he falls where he stands. */
            path[1] = new Vec3(w.m_20185_(),
                ground(world, w.m_20185_(), w.m_20186_() + 1, w.m_20189_()), w.m_20189_());
            w.perform(EntityAdamWarlock.State.STAGGER);
        });
        // Seven ticks of accelerating fall; passing null for the look target leaves his facing
        // alone.
        t.span(0, 7, k -> w.place(Timeline.lerp(path[0], path[1], Timeline.in(k)), null));
        // On landing at tick 7 he is downed, with a thud and dust.
        t.at(7, () -> {
            w.perform(EntityAdamWarlock.State.DOWNED);
            world.m_6263_(null, w.m_20185_(), w.m_20186_(), w.m_20189_(),
                SoundEvents.f_12319_, SoundSource.HOSTILE, 1.5F, 0.6F);
            world.m_8767_(ParticleTypes.f_123759_,
                w.m_20185_(), w.m_20186_() + 0.2, w.m_20189_(), 10, 0.6, 0.1, 0.6, 0.02);
        });
        return t;
    }

    /** The top of the first solid block at or below a point, so a body is placed on the floor. */
    private static double ground(ServerLevel world, double x, double y, double z) {
        net.minecraft.core.BlockPos.MutableBlockPos p =
            net.minecraft.core.BlockPos.m_274561_(x, y, z).m_122032_();
        for (int i = 0; i < 40 && p.m_123342_() > 0; i++) {
            net.minecraft.world.level.block.state.BlockState s = world.m_8055_(p);
            net.minecraft.world.phys.shapes.VoxelShape shape = s.m_60812_(world, p);
            if (!shape.m_83281_()) return p.m_123342_() + shape.m_83297_(net.minecraft.core.Direction.Axis.Y);
            p.m_122173_(net.minecraft.core.Direction.DOWN);
        }
        return y - 1;
    }

    /** The Magus claims the Power Stone, and the station moves on to its aftermath. */
    private void magusTakes(SovereignData s) {
        // The stone is moved only when the station still holds one, so a second call only rewrites
        // the state. The end path can call this from both the taking step and the abandon callback
        // without moving the stone twice.
        if (!s.stone.m_41619_()) {
            com.veldeno.eternity.compat.Relics.release(com.veldeno.eternity.compat.Relics.Kind.POWER_STONE);
            com.veldeno.eternity.compat.Relics.claim(s.stone, MAGUS_ID, "The Magus");
            s.stone = net.minecraft.world.item.ItemStack.f_41583_;
        }
        s.magusHasPower = true;
        s.station = SovereignData.Station.AFTER;
        s.m_77762_();
        // The station moves to AFTER and all players are sent the new state, even when there was
        // no stone to move.
        story.sendStateToAll();
    }

    /** Warlock kneels beside his mother and ascends. */
    private void aftermath(ServerPlayer player, ServerLevel world) {
        // Without both actors there is nothing to stage, so the alliances are settled at once.
        EntityAdamWarlock w = warlock;
        EntityNorse m = mother;
        if (w == null || m == null) {
            resolve(player, null);
            return;
        }

        // He kneels 1.3 blocks from her, on the flat line toward x 196, z 0. With her at (191,
        // 101, 0) the direction is (1, 0, 0) and the spot is (192.3, _, 0). If she stands on that
        // point, the length check falls back to negative x.
        Vec3 her = m.m_20182_();
        Vec3 toward = new Vec3(196 - her.f_82479_, 0, -her.f_82481_);
        toward = toward.m_82556_() < 0.001 ? new Vec3(-1, 0, 0) : toward.m_82541_();
        Vec3 spot = her.m_82549_(toward.m_82490_(1.3));
        Vec3 kneel = new Vec3(spot.f_82479_,
            ground(world, spot.f_82479_, her.f_82480_ + 1.5, spot.f_82481_), spot.f_82481_);
        // The point he rises toward, 70 blocks straight above the kneeling spot.
        Vec3 gone = kneel.m_82520_(0, 70, 0);

        // Warlock is released from the hold's puppeting so he can walk to her under his own
        // direction.
        w.puppet(false);
        w.spent();

        // A very wide range around the mother keeps players in the talk even as the ruin tears the
        // Sanctum away.
        Talk t = new Talk(player).at(m, 1000).reach(32);
        t.abandoned(() -> {
            if (warlock != null) { warlock.m_146870_(); warlock = null; }
            resolve(lead(t, player), t);
        });

        // He walks slowly, at a speed of 0.07, to the kneeling spot, facing her.
        t.run(() -> w.direct(EntityAdamWarlock.State.STAND, kneel, her, 0.07))
         .direction("Warlock gets up. It takes him a long time.").pause(20)
         .direction("He goes to her, and goes down on his knees beside her.").pause(10)

         .run(() -> {
             // He is puppeted again and placed exactly at the spot, looking just above her. The
             // ascent then starts together with the lead player's scene, and the talk waits up to
             // 560 ticks for that scene to end.
             w.puppet(true);
             w.place(kneel, her.m_82520_(0, 0.3, 0));
             w.perform(EntityAdamWarlock.State.KNEEL);
             playing.add(ascent(world, w, m, kneel, gone));
             story.scene(lead(t, player), ASCENT_SCENE, kneel, her);
         })
         .until(() -> story.sceneDone(lead(t, player), ASCENT_SCENE), 560)
         .pause(20)
         .direction("Where the Sanctum was, there is mostly sky. Somewhere out in it, "
             + "he is still going.")
         .run(() -> resolve(lead(t, player), t));
        // Like the other Sanctum talks, this one also draws in everyone present.
        story.talk(player, t);
        drawSanctum(t, world);
    }

    /** The scene played for the lead player while Warlock ascends. */
    private static final int ASCENT_SCENE = 3;

    /**
     * Warlock's ascent: the lights around him go out, he evolves and rises, and the
     * Sanctum around him is torn away.
     */
    private Timeline ascent(ServerLevel world, EntityAdamWarlock w, EntityNorse m, Vec3 kneel, Vec3 gone) {
        // Schedules the build-up pulses from tick 20, the lights going out from 70, the burst and
        // rise at 110, the rise's end at 140 and the tearing of the shell from 110 to 160.
        Timeline t = new Timeline();
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim = world.m_46472_();
        // The burst tick. The loop below stops its pulses before it, and the rise and the tearing
        // both start at it.
        int burst = 110;
        int rise = 30;
        // Filled only at the burst, so players who move before then are still spared.
        List<BlockPos> ruin = new ArrayList<>();

        // Pulses at ticks 20, 32, 44, 56, 68, 80, 92 and 104. The strength k grows as the tick
        // over 110: at tick 56, k is about 0.51, giving a rumble volume of about 2.02 and a pitch
        // of about 0.75.
        for (int tick = 20; tick < burst; tick += 12) {
            // A per-iteration copy, because the lambda cannot capture the changing loop variable.
            int at = tick;
            t.at(at, () -> {
                Vec3 chest = w.chest();
                float k = (float) at / burst;
                com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                    new com.veldeno.eternity.network.MsgTribunalFx((byte) 33,
                        chest.f_82479_, chest.f_82480_, chest.f_82481_,
                        3.0 + 5.0 * k, 0, 0, w.m_19879_(), 14),
                    dim);
                world.m_6263_(null, kneel.f_82479_, kneel.f_82480_, kneel.f_82481_,
                    EternitySounds.AMBIENT_RUMBLE.get(), SoundSource.HOSTILE,
                    1 + 2 * k, 0.6F + 0.3F * k);
                // Ground effects join from tick 56, the first pulse at or after 50, with particle
                // counts that grow with k.
                if (at >= 50) {
                    com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                        new com.veldeno.eternity.network.MsgTribunalFx((byte) 32,
                            kneel.f_82479_, kneel.f_82480_ + 0.3, kneel.f_82481_,
                            2.0 + 7.0 * k, 0, 0, 0, 18),
                        dim);
                    world.m_8767_(ParticleTypes.f_123759_,
                        kneel.f_82479_, kneel.f_82480_ + 0.2, kneel.f_82481_,
                        (int) (10 * k), 1.2 * k, 0.1, 1.2 * k, 0.05);
                }
            });
        }

        /* The lights near him go out, nearest first, over thirty ticks. */
        t.at(70, () -> {
            // Lights within 30 blocks of the kneeling point, a squared distance under 900, are
            // sorted nearest first.
            List<BlockPos> lights = new ArrayList<>();
            for (BlockPos l : SovereignStation.lights()) {
                if (l.m_203202_(kneel.f_82479_, kneel.f_82480_, kneel.f_82481_) < 900) lights.add(l);
            }
            lights.sort((p, q) -> Double.compare(
                p.m_203202_(kneel.f_82479_, kneel.f_82480_, kneel.f_82481_),
                q.m_203202_(kneel.f_82479_, kneel.f_82480_, kneel.f_82481_)));
            for (int i = 0; i < lights.size(); i++) {
                BlockPos l = lights.get(i);
                // Spreads the outages over 30 ticks by rank. With 10 lights the offsets are 0, 3,
                // 6 up to 27, each scheduled one tick later than that on this same timeline.
                int when = i * 30 / Math.max(1, lights.size());
                t.at(t.now() + 1 + when, () -> {
                    // A light already removed or replaced is skipped rather than overwritten.
                    if (world.m_8055_(l).m_60734_() != EternityBlocks.SOVEREIGN_LIGHT.get()) return;
                    world.m_7731_(l, EternityBlocks.SOVEREIGN_LIGHT.get().of(false), 2);
                    world.m_5594_(null, l, SoundEvents.f_11983_, SoundSource.BLOCKS,
                        0.8F, 0.7F + rand.nextFloat() * 0.4F);
                    world.m_8767_(ParticleTypes.f_123815_,
                        l.m_123341_() + 0.5, l.m_123342_() + 0.5, l.m_123343_() + 0.5,
                        6, 0.2, 0.2, 0.2, 0.08);
                });
            }
        });

        // The burst: Warlock rises and evolves, the effects fire and the ruin list is taken.
        t.at(burst, () -> {
            Vec3 chest = w.chest();
            w.perform(EntityAdamWarlock.State.RISE);
            w.evolve();
            com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                new com.veldeno.eternity.network.MsgTribunalFx((byte) 40,
                    chest.f_82479_, chest.f_82480_, chest.f_82481_, 16, 0, 0, w.m_19879_(), 50),
                dim);
            com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                new com.veldeno.eternity.network.MsgTribunalFx((byte) 30,
                    chest.f_82479_, chest.f_82480_, chest.f_82481_, 0, 1, 0, 0, 30),
                dim);

            com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                new com.veldeno.eternity.network.MsgTribunalFx((byte) 73,
                    kneel.f_82479_, kneel.f_82480_ + 5, kneel.f_82481_, 22, 1, 0, 0, 60),
                dim);

            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 8, 0.45F);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 8, 0.7F);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                EternitySounds.COMET_BLAST.get(), SoundSource.HOSTILE, 8, 0.9F);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_12090_, SoundSource.HOSTILE, 8, 0.6F);
            world.m_6263_(null, chest.f_82479_, chest.f_82480_, chest.f_82481_,
                SoundEvents.f_11894_, SoundSource.HOSTILE, 3, 1.4F);

            // Computed now, from the positions of the mother and the players at the burst.
            ruin.addAll(ruin(world, kneel, m));
        });

        // Thirty ticks of accelerating rise from the kneeling spot to the point 70 blocks up,
        // looking 10 blocks beyond it.
        t.span(burst, burst + rise, k -> w.place(
            Timeline.lerp(kneel, gone, Timeline.in(k)),
            gone.m_82520_(0, 10, 0)));

        // At the top he is removed. The field is cleared only if it still refers to this entity,
        // so a newer scene is not disturbed.
        t.at(burst + rise, () -> {
            com.veldeno.eternity.network.EternityNetwork.sendToDimension(
                new com.veldeno.eternity.network.MsgTribunalFx((byte) 30,
                    gone.f_82479_, gone.f_82480_, gone.f_82481_, 0, 1, 0, 0, 30), dim);
            w.m_146870_();
            if (warlock == w) warlock = null;
        });

        /* The shell is torn away outward from where he knelt: a few blocks fly off as
         * debris, the rest only crumble. */
        int spread = 50;
        // An index into the sorted ruin list that persists between ticks, so each block is handled
        // once.
        int[] next = {0};
        // The reach grows to 36 blocks over 50 ticks with an out-easing, so it expands fast at
        // first, and all blocks within the reach are taken each tick. Since ruin is sorted nearest
        // first, the while loop stops at the first block beyond it.
        t.span(burst, burst + spread, k -> {
            double reach = 36 * Timeline.out(k);
            Vec3 middle = kneel.m_82520_(0, 4, 0);
            while (next[0] < ruin.size()
                    && ruin.get(next[0]).m_203202_(kneel.f_82479_, kneel.f_82480_, kneel.f_82481_)
                    <= reach * reach) {
                BlockPos p = ruin.get(next[0]++);
                net.minecraft.world.level.block.state.BlockState s = world.m_8055_(p);
                // Blocks already gone are skipped, but they still advance the count that picks
                // debris.
                if (s.m_60734_() == net.minecraft.world.level.block.Blocks.f_50016_) continue;

                // Every block that is reached is removed, whether it flies, crumbles or simply
                // vanishes.
                world.m_7731_(p, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);

                // The count after taking a block picks its fate: every ninth flies off as a
                // falling block pushed outward from a point 4 blocks above the kneeling spot, and
                // the other fourth ones give particles. Among the first 36, blocks 9, 18, 27 and
                // 36 fly, eight give particles and the rest vanish quietly.
                if (next[0] % 9 == 0 && next[0] < 114 * 30) {
                    Vec3 away = Vec3.m_82528_(p).m_82520_(0.5, 0.5, 0.5).m_82546_(middle)
                        .m_82541_().m_82490_(0.6 + rand.nextDouble() * 0.9);
                    net.minecraft.world.entity.item.FallingBlockEntity b =
                        new net.minecraft.world.entity.item.FallingBlockEntity(world,
                            p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, s);
                    b.m_20242_(true);
                    b.f_31943_ = false;
                    b.f_31942_ = 1;
                    b.m_20256_(b.m_20184_()
                        .m_193103_(net.minecraft.core.Direction.Axis.X, away.f_82479_)
                        .m_193103_(net.minecraft.core.Direction.Axis.Y, away.f_82480_ + 0.2)
                        .m_193103_(net.minecraft.core.Direction.Axis.Z, away.f_82481_));
                    world.m_7967_(b);
                } else if (next[0] % 4 == 0) {
                    world.m_8767_(new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_, s),
                        p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                        3, 0.3, 0.3, 0.3, 0.2);
                }
            }
        });
        return t;
    }

    /** Station blocks within reach of the kneeling point, nearest first, sparing the mother and anyone standing close. */
    private static List<BlockPos> ruin(ServerLevel world, Vec3 from, EntityNorse m) {
        // Scans a column of radius 36 around the kneeling point from y 101 to 130, keeping only
        // positions that SovereignStation lists as station blocks. It spares those within 4 blocks
        // of the mother and within 3.5 blocks of any player, then sorts the rest by distance from
        // the kneeling point.
        List<BlockPos> out = new ArrayList<>();
        int r = 36;
        // The int cast truncates the centre, so the bounds may shift by up to a block; the radius
        // check below still uses the exact centre.
        for (int x = (int) from.f_82479_ - r; x <= from.f_82479_ + r; x++) {
            for (int z = (int) from.f_82481_ - r; z <= from.f_82481_ + r; z++) {
                for (int y = 101; y <= 130; y++) {
                    double dx = x + 0.5 - from.f_82479_, dz = z + 0.5 - from.f_82481_;
                    if (dx * dx + dz * dz > r * r) continue;
                    if (SovereignStation.blockAt(x, y, z) == null) continue;
                    if (m.m_20275_(x + 0.5, y + 0.5, z + 0.5) < 16) continue;

                    boolean near = false;
                    for (Player p : world.m_6907_()) {
                        if (p.m_20275_(x + 0.5, y + 0.5, z + 0.5) < 12.25) { near = true; break; }
                    }
                    if (near) continue;
                    out.add(new BlockPos(x, y, z));
                }
            }
        }
        out.sort((p, q) -> Double.compare(
            p.m_203202_(from.f_82479_, from.f_82480_, from.f_82481_),
            q.m_203202_(from.f_82479_, from.f_82480_, from.f_82481_)));
        return out;
    }

    /**
     * The lead player, if any, gets the debt beat directly; alliance then gives it to everyone it
     * counts.
     */
    private void resolve(@Nullable ServerPlayer player, @Nullable Talk t) {
        if (player != null && !story.data().player(player.m_20148_()).seen("champion_debt")) {
            story.mark(player, "champion_debt");
        }
        alliance(player, t);
    }

    /** Everyone who was there or drawn toward the station, and their fellows, become Warlock's allies. */
    private void alliance(@Nullable ServerPlayer player, @Nullable Talk t) {
        // Gathers the lead, everyone in the talk, players in the Sanctum and online players who
        // were sent to or reached the station. Their fellows are then all made Warlock's allies.
        StoryData data = story.data();

        java.util.Set<UUID> there = new java.util.LinkedHashSet<>();
        if (player != null) there.add(player.m_20148_());
        if (t != null) {
            for (ServerPlayer p : t.present()) there.add(p.m_20148_());
        }
        /* Players in the Sanctum. */
        ServerLevel world = world();
        if (world != null) {
            for (Player o : world.m_6907_()) {
                if (o instanceof ServerPlayer
                        && SovereignStation.hallAt(o.m_20185_(), o.m_20186_(), o.m_20189_()) == 6) {
                    there.add(o.m_20148_());
                }
            }
        }

        net.minecraft.server.MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Online players outside the station count too, if they have either beat.
            for (ServerPlayer o : server.m_6846_().m_11314_()) {
                StoryData.Player op = data.player(o.m_20148_());
                /* Only those who were sent to the station or reached it. */
                if (op.seen("dir_station") || op.seen("sov_arrived")) there.add(o.m_20148_());
            }
        }

        java.util.Set<UUID> allies = new java.util.LinkedHashSet<>();
        // Allies come only from data.fellows for each gathered id.
        for (UUID id : there) allies.addAll(data.fellows(id));

        // Each ally gets the ALLY stance and both beats. The beats are added to the set directly,
        // so no per-player mark runs for them.
        for (UUID id : allies) {
            StoryData.Player sp = data.player(id);
            sp.warlock = StoryData.Stance.ALLY;
            sp.beats.add("magus_risen");
            sp.beats.add("champion_debt");
        }
        data.m_77762_();
        story.sendStateToAll();
    }

    /**
     * Called when the confrontation's talk is abandoned: before the mother dies the
     * scene is undone; after it, the duel starts or the outcome is settled.
     */
    private void abandon(ServerLevel world) {
        // Before the mother's death, the scene is undone back to ABANDONED so it can play again.
        // After it, the duel is started or, with nobody present, the ending is settled.
        SovereignData s = SovereignData.get();
        if (s.station == SovereignData.Station.CONFRONTED && !s.motherDead) {
            s.station = SovereignData.Station.ABANDONED;
            s.m_77762_();
            stopped = false;
            windowOpen = false;
            playing.clear();
            if (duel != null) { duel.stop(); duel = null; }

            // The four actors are removed from the world, skipping any that were never created.
            for (Entity e : new Entity[] { warlock, mother, chaos, magus }) {
                if (e != null) e.m_146870_();
            }
            warlock = null;
            mother = null;
            chaos = null;
            magus = null;
            return;
        }

        // Acts only if the duel has not started and both actors still exist; otherwise the duel or
        // ending already owns the scene.
        if (s.station == SovereignData.Station.CONFRONTED && s.motherDead && duel == null
                && magus != null && warlock != null) {
            ServerPlayer p = witness(world);
            if (p != null) {
                begin(p, world);
            } else {
                ending = true;
                end(null, world);
            }
        }
    }

    // ---- the way in ---------------------------------------------------------

    /** Puts a player who falls off the station back on the landing ring. */
    static void catchFalling(net.minecraft.world.entity.player.Player p) {
        // Acts only in the station dimension and only below y 76.
        if (p.m_9236_().f_46443_) return;
        if (p.m_9236_().m_46472_() != SovereignStation.dimension()) return;
        if (p.m_20186_() >= 76) return;
        if (p.m_5833_()) return;
        if (p.m_20159_()) p.m_8127_();
        p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        p.f_19789_ = 0;
        // Moves the player to the centre of the landing block, half a block up, and tells them in
        // one line why.
        p.m_6021_(SovereignStation.LANDING.m_123341_() + 0.5,
            SovereignStation.LANDING.m_123342_() + 0.5,
            SovereignStation.LANDING.m_123343_() + 0.5);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
            net.minecraft.sounds.SoundEvents.f_11852_,
            net.minecraft.sounds.SoundSource.PLAYERS, 1, 0.6F);
        if (p instanceof net.minecraft.server.level.ServerPlayer) {
            StoryDirector.line((net.minecraft.server.level.ServerPlayer) p, p, (byte) 2, -1,
                "Something in the station takes hold of you as you fall, and sets you back on the ring.");
        }
    }

    /**
     * Runs once per player: it returns early once the beat is marked, while the player is in a
     * talk, or while the checked counter on the player is under 40.
     */
    private void arrived(ServerPlayer player) {
        StoryData.Player p = story.data().player(player.m_20148_());
        if (p.seen("sov_arrived") || story.talking(player) || player.f_19797_ < 40) return;
        story.mark(player, "sov_arrived");

        /* An unseen station becomes abandoned on first arrival, unless Warlock has been empowered. */
        SovereignData s = SovereignData.get();
        // The first arrival turns an unseen station into an abandoned one, the state sanctum()
        // needs to start the confrontation, unless the global warlock_empowered beat is set.
        if (s.station == SovereignData.Station.UNSEEN
                && !story.data().seen("warlock_empowered")) {
            s.station = SovereignData.Station.ABANDONED;
            s.m_77762_();
        }

        Talk t = new Talk(player);
        t.pause(30)
         .direction("The ring takes you in without asking who you are. "
             + "Nobody comes out to meet you.")
         .pause(30)
         .direction("Gold, everywhere, all of it polished. "
             + "None of it has been looked at in a long time.")
         .pause(20)
         .direction("Somewhere deep in the station, the stone you came for is burning. "
             + "You can feel it from here.");
        story.talk(player, t);
    }

    /** Plays back the record kept in the console at {@code pos}. */
    boolean readConsole(ServerPlayer player, BlockPos pos) {
        // Returns false only when the position is not a console. A busy player or an unknown
        // record still returns true, and nothing plays.
        String record = SovereignStation.consoleAt(pos);
        if (record == null) return false;
        if (story.talking(player)) return true;

        String[] lines = RECORDS.get(record);
        if (lines == null) return true;

        player.m_9236_().m_5594_(null, pos, SoundEvents.f_12211_.m_203334_(),
            SoundSource.BLOCKS, 0.8F, 1.6F);

        Talk t = new Talk(player).at(player, 12);
        t.direction("The console wakes under your hand. Her voice, kept here.");
        // Each stored line is spoken with a 10-tick pause after it.
        for (String line : lines) t.line((byte) 13, null, line).pause(10);

        if ("his_cocoon".equals(record)) {
            t.direction("The great cocoon behind you is split from top to bottom. "
                + "Whatever was put back in it got out again.");
        } else if ("vats".equals(record)) {
            t.direction("Behind you, in the dark at the edge of the room, "
                + "something knocks once on glass.");
        }
        // The beat goes to whoever leads the talk when it ends, which may not be the player who
        // touched the console.
        t.run(() -> story.mark(lead(t, player), "sov_" + record));
        story.talk(player, t);
        return true;
    }

    /** Shows the plaque of the capsule at {@code pos} and briefly stirs its sleeper. */
    boolean readPod(ServerPlayer player, BlockPos pos) {
        // A non-capsule position returns false; a busy player touching a capsule returns true
        // without playing anything.
        String pod = SovereignStation.podAt(pos);
        if (pod == null || story.talking(player)) return pod != null;

        // The number after the last underscore picks the plaque modulo its length. A name with no
        // digits there makes parseInt throw.
        int i = Integer.parseInt(pod.substring(pod.lastIndexOf('_') + 1)) % PLAQUES.length;
        ServerLevel world = player.m_284548_();

        // May be null when the position is not among the station's pods; the steps below then skip
        // the stir and sleep.
        EntityMagus sleeper = sleeper(world, pos);
        Talk t = new Talk(player).at(player, 12);
        // Unfrosts the glass, shows the plaque, stirs the sleeper for 60 ticks, puts it back to
        // sleep, frosts the glass again and marks the beat.
        t.run(() -> frost(world, pos, false))
         .pause(12)
         .line((byte) 7, sleeper, PLAQUES[i])
         .pause(30)
         .run(() -> {
             if (sleeper != null) {
                 sleeper.watch(player).act(com.veldeno.eternity.entity.NorsePose.STIR);
                 world.m_5594_(null, pos, SoundEvents.f_11985_, SoundSource.BLOCKS, 0.6F, 0.5F);
             }
         })
         .pause(60)
         .run(() -> { if (sleeper != null) sleeper.watch(null).act(com.veldeno.eternity.entity.NorsePose.SLEEP); })
         .pause(25)
         .run(() -> frost(world, pos, true))

         .run(() -> story.mark(lead(t, player), "sov_" + pod));
        // An abandoned talk restores the frost and the sleep, so a capsule is never left open.
        t.abandoned(() -> {
            frost(world, pos, true);
            if (sleeper != null) sleeper.watch(null).act(com.veldeno.eternity.entity.NorsePose.SLEEP);
        });
        story.talk(player, t);
        return true;
    }

    /** Frosts or clears all three parts of the pod standing on {@code foot}. */
    private static void frost(ServerLevel world, BlockPos foot, boolean frosted) {
        // The pod is three stacked blocks starting at the foot. Any part that is no longer a pod
        // block is left alone.
        for (int part = 0; part < 3; part++) {
            BlockPos at = foot.m_6630_(part);
            if (world.m_8055_(at).m_60734_() != EternityBlocks.POD.get()) continue;
            world.m_7731_(at, EternityBlocks.POD.get().part(part, !frosted), 2);
        }
    }

    /** The sleeper in the capsule at {@code foot}, spawned if it is missing. */
    @Nullable
    private EntityMagus sleeper(ServerLevel world, BlockPos foot) {
        // Reuses the cached sleeper while it exists and is in this level; otherwise a new one is
        // spawned and replaces it in the map.
        EntityMagus s = sleepers.get(foot);
        if (s != null && !s.m_213877_() && s.m_9236_() == world) return s;

        Direction facing = SovereignStation.pods().get(foot);
        if (facing == null) return null;

        s = new EntityMagus(world);
        s.sleeper = true;
        // Placed 0.19 above the foot centre with the capsule's yaw, looking at a point 1.95 up and
        // one block along that facing.
        s.m_7678_(foot.m_123341_() + 0.5, foot.m_123342_() + 0.19, foot.m_123343_() + 0.5,
            facing.m_122435_(), 0);
        s.faceNow(s.m_20182_().m_82520_(-Math.sin(Math.toRadians(facing.m_122435_())), 1.95,
            Math.cos(Math.toRadians(facing.m_122435_()))));
        s.act(com.veldeno.eternity.entity.NorsePose.SLEEP).rest(com.veldeno.eternity.entity.NorsePose.SLEEP);
        world.m_7967_(s);
        sleepers.put(foot, s);
        return s;
    }

    /** Keeps a sleeper in each loaded capsule near a player, and removes the rest. */
    private void sleepers(ServerLevel world) {
        // Runs every 20 ticks. It keeps a sleeper in each loaded capsule with a player within 48
        // blocks and removes the sleepers of capsules without one.
        if (StoryDirector.now() % 20 != 0) return;
        for (BlockPos foot : SovereignStation.pods().keySet()) {
            boolean near = world.m_45924_(foot.m_123341_() + 0.5, foot.m_123342_(), foot.m_123343_() + 0.5, 48, false) != null;
            EntityMagus s = sleepers.get(foot);
            if (near && world.m_46749_(foot)) {
                s = sleeper(world, foot);
                // A sleeper that has drifted more than 0.1 blocks, a squared distance of 0.01, is
                // snapped back to its place.
                if (s != null && s.m_20275_(foot.m_123341_() + 0.5, foot.m_123342_() + 0.19, foot.m_123343_() + 0.5) > 0.01) {
                    s.m_6034_(foot.m_123341_() + 0.5, foot.m_123342_() + 0.19, foot.m_123343_() + 0.5);
                }
            } else if (s != null) {
                s.m_146870_();
                sleepers.remove(foot);
            }
        }
    }

    /** How many capsules the player has read. */
    static int podsSeen(StoryData.Player p) { return pods(p); }

    /** How many archive records the player has read. */
    static int archiveRead(StoryData.Player p) { return archive(p); }

    /**
     * Counts the player's beats that begin with sov_ascended_.
     */
    private static int pods(StoryData.Player p) {
        int n = 0;
        for (String b : p.beats) if (b.startsWith("sov_ascended_")) n++;
        return n;
    }

    /**
     * Counts six archive records only; welcome, cocoons, his_cocoon, vats and sanctum do not count
     * here.
     */
    private static int archive(StoryData.Player p) {
        int n = 0;
        for (String r : new String[] { "the_one_who_left", "him", "church", "rejected", "recycled", "subjects" }) {
            if (p.seen("sov_" + r)) n++;
        }
        return n;
    }

    /** Whether the player has done what opens this door. */
    static boolean ready(String door, StoryData.Player p) {
        // Each door needs the previous area's work: the atrium is always open, the archive needs
        // both the vats record and the cleared wave, the gallery needs 3 of the 6 archive records
        // and the sanctum needs 2 capsule beats. An unknown name is never ready.
        return switch (door) {
            case "atrium" -> true;
            case "cocoons" -> p.seen("sov_welcome");
            case "vats" -> p.seen("sov_his_cocoon");
            case "archive" -> p.seen("sov_vats") && p.seen("sov_spawn_cleared");
            case "gallery" -> archive(p) >= 3;
            case "sanctum" -> pods(p) >= 2;
            default -> false;
        };
    }

    /** Lights each unopened door while any player aboard could open it. */
    private void lightDoors(ServerLevel world) {
        // Skips opened doors. Each remaining door is lit for everyone when any player in the
        // dimension is ready for it, and unlit otherwise.
        SovereignData s = SovereignData.get();
        for (SovereignStation.Door door : SovereignStation.doors().values()) {
            if (s.opened.contains(door.name)) continue;
            /* Any player aboard who is ready lights it for everybody. */
            boolean anyone = false;
            for (Player p : world.m_6907_())
                anyone |= ready(door.name, story.data().player(p.m_20148_()));

            for (BlockPos pos : door.blocks) {
                net.minecraft.world.level.block.state.BlockState bs = world.m_8055_(pos);
                if (bs.m_60734_() != EternityBlocks.SOVEREIGN_DOOR.get()) continue;
                // Blocks already in the right state are left alone, so the sound plays only when a
                // door actually lights.
                if (bs.m_61143_(BlockSovereignDoor.LIT) == anyone) continue;

                world.m_7731_(pos, EternityBlocks.SOVEREIGN_DOOR.get().of(anyone), 2);
                // The chime plays once per door, at its middle block; with six blocks that is
                // index 3.
                if (anyone && pos.equals(door.blocks.get(door.blocks.size() / 2))) {
                    world.m_5594_(null, pos, SoundEvents.f_12211_.m_203334_(), SoundSource.BLOCKS, 1.5F, 0.8F);
                }
            }
        }
    }

    /** Opens the door at {@code pos} if any player aboard is ready for it, and says why not otherwise. */
    void touchDoor(ServerPlayer player, BlockPos pos) {
        // Checks the toucher and then every player in the toucher's level; any one of them being
        // ready opens the door for all.
        for (SovereignStation.Door door : SovereignStation.doors().values()) {
            if (!door.blocks.contains(pos)) continue;

            boolean anyone = ready(door.name, story.data().player(player.m_20148_()));
            for (Player p : player.m_284548_().m_6907_())
                anyone |= ready(door.name, story.data().player(p.m_20148_()));

            if (!anyone) {
                StoryDirector.line(player, player, (byte) 2, -1,
                    "It doesn't move. Nothing in the station is ready"
                    + " to let you further in.");
                return;
            }
            open(player.m_284548_(), door);
            return;
        }
    }

    /**
     * Records the door as opened, so lightDoors skips it from then on, then removes each door
     * block and plays the opening sounds at its centre.
     */
    void open(ServerLevel world, SovereignStation.Door door) {
        SovereignData s = SovereignData.get();
        s.opened.add(door.name);
        s.m_77762_();
        for (BlockPos pos : door.blocks) world.m_7471_(pos, false);

        BlockPos c = door.centre();
        world.m_5594_(null, c, SoundEvents.f_12311_, SoundSource.BLOCKS, 1.5F, 0.6F);
        world.m_5594_(null, c, EternitySounds.OMEN_SHIMMER.get(), SoundSource.BLOCKS, 1, 1.4F);
    }

    /** Lights near players fail at random, and come back on a few ticks later. */
    private void flicker(ServerLevel world) {
        // First relights lights whose time has come, then possibly fails one more.
        long now = StoryDirector.now();

        List<BlockPos> back = new ArrayList<>();
        for (Map.Entry<BlockPos, Long> e : failing.entrySet()) {
            if (now >= e.getValue()) back.add(e.getKey());
        }
        for (BlockPos pos : back) {
            failing.remove(pos);
            net.minecraft.world.level.block.state.BlockState s = world.m_8055_(pos);
            if (s.m_60734_() == EternityBlocks.SOVEREIGN_LIGHT.get()) {
                world.m_7731_(pos, EternityBlocks.SOVEREIGN_LIGHT.get().of(true), 2);
            }
        }

        // A new failure is tried only every 15 ticks, and only while three or fewer are pending.
        if (now % 15 != 0 || failing.size() > 3) return;
        List<BlockPos> lights = SovereignStation.lights();
        // Up to four random picks; a pick is accepted only if it is a lit station light with a
        // player within 24 blocks.
        for (int tries = 0; tries < 4; tries++) {
            BlockPos pos = lights.get(rand.nextInt(lights.size()));
            Player near = world.m_45924_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 24, false);
            net.minecraft.world.level.block.state.BlockState s = world.m_8055_(pos);
            if (near == null || s.m_60734_() != EternityBlocks.SOVEREIGN_LIGHT.get()
                    || !s.m_61143_(BlockSovereignLight.LIT)) continue;

            world.m_7731_(pos, EternityBlocks.SOVEREIGN_LIGHT.get().of(false), 2);
            /* Mostly a brief flicker; now and then a longer outage. */
            failing.put(pos, now + 3 + rand.nextInt(rand.nextInt(4) == 0 ? 60 : 8));
            return;
        }
    }

    /** Removes the Sanctum's actors and debris, and restores the Sanctum. */
    private void clearScene() {
        // Clears the scene's fields, then removes the scene's entity types standing in the
        // Sanctum: Warlock, Chaos, any Magus that is not a sleeper, the mother and falling blocks.
        // The Sanctum's blocks are then restored.
        ServerLevel world = world();

        playing.clear();
        if (duel != null) { duel.stop(); duel = null; }
        ending = false;
        stopped = false;
        windowOpen = false;
        warlock = null; mother = null; chaos = null; magus = null;

        if (world == null) return;
        // Iterates a copy because entities are removed inside the loop.
        for (Entity e : new java.util.ArrayList<>(LoadedEntities.of(world))) {
            boolean ours = e instanceof EntityAdamWarlock || e instanceof EntityOrderChaos
                || (e instanceof EntityMagus && !((EntityMagus) e).sleeper)
                || (e instanceof EntityNorse && "mother".equals(((EntityNorse) e).role))
                || e instanceof net.minecraft.world.entity.item.FallingBlockEntity;
            if (!ours) continue;
            /* Heights above the Sanctum are clamped, so debris thrown upward still counts as in it. */
            if (SovereignStation.hallAt(e.m_20185_(), Math.min(e.m_20186_(), 120), e.m_20189_()) != 6) continue;
            e.m_146870_();
        }

        SovereignStation.restoreSanctum(world);
    }

    /**
     * Sets the Sanctum up for the duel, either from the mother's death or with her
     * already dead.
     */
    private void stageDuel(ServerPlayer player, ServerLevel world, boolean fromHerDeath) {
        // Places the mother, Warlock and the floating Magus as confront would, and opens the
        // window, without any of confront's dialogue.
        SovereignData s = SovereignData.get();
        s.station = SovereignData.Station.CONFRONTED;
        s.m_77762_();

        BlockPos dais = SovereignStation.DAIS;
        BlockPos throne = SovereignStation.THRONE;
        BlockPos win = SovereignStation.WINDOW;

        EntityNorse m = mother = EntityNorse.of(world, 6, "mother");
        m.m_7678_(throne.m_123341_() - 1.5, ground(world, throne.m_123341_() - 1.5, throne.m_123342_() + 2, throne.m_123343_() + 0.5),
            throne.m_123343_() + 0.5, 90, 0);
        world.m_7967_(m);

        EntityAdamWarlock w = warlock = new EntityAdamWarlock(world);
        w.script(true);
        w.wearStone(s.warlockHasStone());
        Vec3 warlockAt = new Vec3(dais.m_123341_() - 3.5, dais.m_123342_(), dais.m_123343_() + 0.5);
        w.m_6034_(warlockAt.f_82479_, warlockAt.f_82480_, warlockAt.f_82481_);
        world.m_7967_(w);
        w.direct(com.veldeno.eternity.entity.EntityAdamWarlock.State.STAND, warlockAt, m.m_20299_(1), 0.2);

        EntityMagus g = magus = new EntityMagus(world);
        g.m_6034_(win.m_123341_() + 3.5, win.m_123342_() - 2.5, win.m_123343_() + 0.5);
        world.m_7967_(g);
        g.rest(com.veldeno.eternity.entity.EntityMagus.Pose.FLOAT).perform(com.veldeno.eternity.entity.EntityMagus.Pose.FLOAT);
        windowOpen = true;
        fighting = player;

        // Either replays the death and then starts the duel, or lays the mother out already dead
        // and ashen and starts the duel at once.
        if (fromHerDeath) {
            g.watch(m);
            Talk t = new Talk(player).at(m, 64);
            t.pause(20)
             .line((byte) 14, g, "I have no mother. I have a church.")
             .run(() -> playing.add(motherDies(lead(t, player), world, g, m, w, s)))
             .pause(82)
             .direction("She hits the floor of her own Sanctum and does not move again. "
                 + "The gold goes out of her skin like the light going out of a window.").pause(20)
             .line((byte) 1, w, "...Mother?").pause(25)
             .run(() -> begin(lead(t, player), world));
            story.talk(player, t);
            return;
        }
        m.m_20242_(true);
        m.act(com.veldeno.eternity.entity.NorsePose.DEAD);
        m.setAsh(1);
        s.motherDead = true;
        s.m_77762_();
        g.watch(w);
        begin(player, world);
    }

    @Nullable
    String command(ServerPlayer player, String action, String[] args) {
        if (!"sovereign".equals(action)) return null;

        // With no arguments, the status line in the default branch is returned.
        String what = args.length > 0 ? args[0] : "status";
        SovereignData s = SovereignData.get();
        StoryData.Player p = story.data().player(player.m_20148_());

        switch (what) {
            case "visit":
                Teleport.player(player, SovereignStation.dimension(),
                    SovereignStation.LANDING.m_123341_() + 0.5,
                    SovereignStation.LANDING.m_123342_() + 0.1,
                    SovereignStation.LANDING.m_123343_() + 0.5, false);
                return "Aboard the Sovereign.";

            // Opens every door, or only the one named in the second argument; a name that matches
            // none opens nothing.
            case "open":
                ServerLevel world = world();
                if (world == null) return "Nobody is on the station.";
                int n = 0;
                for (String door : ORDER) {
                    if (args.length > 1 && !door.equals(args[1])) continue;
                    open(world, SovereignStation.doors().get(door));
                    n++;
                }
                return n + " doors opened.";

            // Resets the scene, the doors and the player's station beats, and gives Warlock the
            // Power Stone if the station holds none. It leaves the player as if just sent to the
            // station.
            case "stage":
                clearScene();
                s.station = SovereignData.Station.ABANDONED;
                s.motherDead = false;
                s.magusHasPower = false;
                s.opened.clear();
                /* Warlock comes home with the Power Stone if the station holds none. */
                if (s.stone.m_41619_() && com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone.POWER.getItem() != null) {
                    net.minecraft.world.item.ItemStack stone =
                        new net.minecraft.world.item.ItemStack(
                            com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone.POWER.getItem());
                    com.veldeno.eternity.compat.Relics.release(
                        com.veldeno.eternity.compat.Relics.Kind.POWER_STONE);
                    com.veldeno.eternity.compat.Relics.claim(stone, Arena.WARLOCK_ID, "Adam Warlock");
                    s.stone = stone;
                    s.takenFrom = "the Champion";
                }
                s.m_77762_();
                // Only this player's station beats are removed, plus the global cleared-wave beat.
                p.beats.removeIf(b -> b.startsWith("sov_") || "magus_risen".equals(b));
                story.data().beats.remove("sov_spawn_cleared");
                p.beats.add("death_revealed");
                p.beats.add("warlock_took");
                p.beats.add("dir_station");
                story.data().m_77762_();
                return "Staged: Warlock is home with the Power Stone.";

            // Stages first, which clears any running scene, then starts the duel; the argument
            // death replays the mother's death first.
            case "duel":
                ServerLevel duelWorld = world();
                if (duelWorld == null || player.m_9236_() != duelWorld) return "Go aboard first.";
                command(player, "sovereign", new String[] { "stage" });
                stageDuel(player, duelWorld, args.length > 1 && "death".equals(args[1]));
                return "Duel.";

            // Lays out every listed Magus and Warlock pose in rows, plus the mother seized and
            // dead, with the station marked AFTER.
            case "poses":
                ServerLevel posesWorld = world();
                if (posesWorld == null || player.m_9236_() != posesWorld) return "Go aboard first.";
                clearScene();
                s.station = SovereignData.Station.AFTER;
                s.m_77762_();

                String[] mine = { "FLOAT", "STAND", "REGARD", "GUARD", "BLOCK", "CATCH",
                    "GRIP", "TAKE", "DESCEND", "POINT", "FLUNG", "SLEEP" };
                double x = 186;
                for (int i = 0; i < mine.length; i++) {
                    EntityMagus g = new EntityMagus(posesWorld);
                    g.m_6034_(x + i * 2.0, 101.5, -7);
                    posesWorld.m_7967_(g);
                    EntityMagus.Pose pose = EntityMagus.Pose.valueOf(mine[i]);
                    g.rest(pose).perform(pose);
                    g.faceNow(new Vec3(g.m_20185_(), g.m_20186_() + 1.9, 5.0));
                }
                new Vec3(x - 6.0, 102.6, 0.0);

                String[] his = { "FLARE", "CAUGHT", "HELD", "DOWNED" };
                for (int i = 0; i < his.length; i++) {
                    EntityAdamWarlock w = new EntityAdamWarlock(posesWorld);
                    w.m_6034_(x + 2 + i * 3.0, i == 3 ? 100 + 1 : 100 + 2, 7);
                    posesWorld.m_7967_(w);
                    w.puppet(true);
                    if (i == 0) w.evolve();
                    w.perform(EntityAdamWarlock.State.valueOf(his[i]));
                    w.place(w.m_20182_(), new Vec3(w.m_20185_(), w.m_20186_() + 1.6, -5.0));
                }

                EntityNorse m = EntityNorse.of(posesWorld, 6, "mother");
                m.m_7678_(x + 14, 102.5, 7, 180, 0);
                m.m_20242_(true);
                posesWorld.m_7967_(m);
                m.act(com.veldeno.eternity.entity.NorsePose.SEIZED);

                EntityNorse dead = EntityNorse.of(posesWorld, 6, "mother");
                dead.m_7678_(x + 11, 101, 10, 180, 0);
                posesWorld.m_7967_(dead);
                dead.act(com.veldeno.eternity.entity.NorsePose.DEAD);
                dead.setAsh(1);
                return "Posed.";

            // The substring drops the first six characters of each class name, so EntityMagus is
            // logged as Magus.
            case "yaws":
                /* Position and facing of every Magus and Warlock, for debugging. */
                ServerLevel yw = world();
                StringBuilder out = new StringBuilder();
                if (yw != null) {
                    for (Entity e : LoadedEntities.of(yw)) {
                        if (!(e instanceof EntityMagus) && !(e instanceof com.veldeno.eternity.entity.EntityAdamWarlock)) continue;
                        out.append(String.format("%s@%.1f,%.2f,%.1f yaw %.0f body %.0f head %.0f; ",
                            e.getClass().getSimpleName().substring(6),
                            e.m_20185_(), e.m_20186_(), e.m_20189_(),
                            e.m_146908_(), ((net.minecraft.world.entity.LivingEntity) e).f_20883_, e.m_6080_()));
                    }
                }
                com.veldeno.eternity.Eternity.LOG.info("yaws {}", out);
                return out.toString();

            // Stages the duel with the mother already dead, stops it, hands over the stone and
            // lays Warlock down at a fixed spot before running aftermath.
            case "ascent":
                /* Skips the duel and goes straight to the aftermath. */
                ServerLevel aw = world();
                if (aw == null || player.m_9236_() != aw) return "Go aboard first.";
                command(player, "sovereign", new String[] { "stage" });
                stageDuel(player, aw, false);
                if (duel != null) { duel.stop(); duel = null; }
                if (magus != null) { magus.m_146870_(); magus = null; }
                windowOpen = false;
                magusTakes(SovereignData.get());
                warlock.puppet(true);
                warlock.perform(com.veldeno.eternity.entity.EntityAdamWarlock.State.DOWNED);
                warlock.place(new Vec3(199.5, 101, 1.5), null);
                aftermath(player, aw);
                return "Ascent.";

            // Finds the capsule nearest the player and reads it as if touched.
            case "look":
                /* Read whichever capsule is nearest. */
                BlockPos best = null;
                for (BlockPos foot : SovereignStation.pods().keySet()) {
                    if (best == null || player.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(foot))
                        < player.m_20238_(net.minecraft.world.phys.Vec3.m_82512_(best))) {
                        best = foot;
                    }
                }
                return best != null && readPod(player, best) ? "Looking." : "No capsule.";

            // Adds the beat sov_ plus each following argument to the player.
            case "seen":
                for (int i = 1; i < args.length; i++) p.beats.add("sov_" + args[i]);
                story.data().m_77762_();
                return "Seen.";

            // Reports the station state, whether Warlock holds the stone, the opened doors and
            // this player's record and capsule counts.
            default:
                return "Station " + s.station + ", Warlock " + (s.warlockHasStone() ? "has the stone" : "has nothing")
                    + ", opened " + s.opened + ", read " + archive(p) + " records, "
                    + pods(p) + " capsules.";
        }
    }
}
