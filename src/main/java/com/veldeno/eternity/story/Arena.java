package com.veldeno.eternity.story;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.ChampionData;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.SovereignData;
import com.veldeno.eternity.world.Tamarata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Champion's arena scenes: Death in the stands, the Warlock's bouts with the Champion and his
 * taking of the Power Stone, the disarm and hand-over of the stone, and the Champion's debt to
 * those who helped. Owned by {@link StoryDirector}; it plays its scenes through {@link Talk}.
 */
final class Arena {
    private final StoryDirector story;
    /** Death, wherever she is currently standing. */
    @Nullable
    private EntityNorse death;
    /** The one Warlock on the field. */
    @Nullable
    private EntityAdamWarlock warlock;
    /** Set once he has begun leaving, so his exit only runs once. */
    private boolean warlockLeaving;
    private static final String IN_ARENA = "warlock_in_arena";
    static final String EMPOWERED = "warlock_empowered";
    static final String DISARMED = "warlock_disarmed";
    /**
     * A name-based UUID made from a fixed string, so it comes out the same on every run and every
     * server. Claims made for the Warlock stay his across restarts.
     */
    public static final UUID WARLOCK_ID = UUID.nameUUIDFromBytes("eternity:adam_warlock"
            .getBytes(StandardCharsets.UTF_8));

    /** Ticks into the heist scene; -1 when none is running. */
    private int heist = -1;
    /**
     * The Champion being robbed, or null when the stone was taken from a fallen player. heisting()
     * skips the Champion's steps when it is null.
     */
    @Nullable
    private EntityChampion heistFrom;
    /**
     * The stone the heist will hand the Warlock. It is emptied once kept, which makes keepStone()
     * run at most once per heist.
     */
    private ItemStack heistStone = ItemStack.f_41583_;
    /**
     * Where the Warlock hovers while taking the stone: 2.5 above the robbed player, or 3.5 out
     * from the Champion's brow and 0.5 up.
     */
    private Vec3 heistAt = Vec3.f_82478_;

    /**
     * The player who gets the stripped stone. While it is non-null a hand-over is pending, and
     * tick() fires it once handAt is reached.
     */
    @Nullable
    private UUID handTo;
    private ItemStack handStone = ItemStack.f_41583_;
    /**
     * The StoryDirector.now() tick at which the hand-over runs.
     */
    private long handAt;
    /**
     * The Warlock's brow when he was disarmed. If the receiving player is offline, the stone is
     * dropped at these coordinates in Tamarata.
     */
    private Vec3 handFrom = Vec3.f_82478_;

    /**
     * Player id to the earliest tick at which Death may point them home. Putting a player again
     * replaces their time.
     */
    private final Map<UUID, Long> pointFor = new HashMap<>();
    /**
     * The pointing talk in progress. tick() neither starts another nor removes her until it is
     * over.
     */
    @Nullable
    private Talk pointing;

    Arena(StoryDirector story) {
        this.story = story;
    }

    /** Discards the entities and forgets the scene state. */
    void clear() {
        if (warlock != null) {
            warlock.m_146870_();
        }
        if (death != null) {
            death.m_146870_();
        }
        reset();
    }

    /** Forgets all scene state without touching the entities. */
    void reset() {
        death = null;
        warlock = null;
        warlockLeaving = false;
        heist = -1;
        heistFrom = null;
        heistStone = ItemStack.f_41583_;
        handTo = null;
        handStone = ItemStack.f_41583_;
        pointFor.clear();
        pointing = null;
    }

    /**
     * Nearest ServerPlayer within range that passes m_6084_() and fails m_5833_(). The range test
     * is strict, ties keep the first found, and it returns null when there is none.
     */
    @Nullable
    private static ServerPlayer nearestAlive(Entity at, double range) {
        ServerPlayer best = null;
        for (Player p : at.m_9236_().m_6907_()) {
            if (p instanceof ServerPlayer && p.m_6084_() && !p.m_5833_() && p.m_20270_(at) < range
                    && (best == null || p.m_20270_(at) < best.m_20270_(at))) {
                best = (ServerPlayer) p;
            }
        }
        return best;
    }

    /** Per tick: the Warlock's exit after a bout, keeping him in the arena, the hand-over and
     *  heist, and Death's pointing and waiting. */
    void tick(MinecraftServer server) {
        // The entity is read into a local so the checks below all see the same one, even if the
        // field is cleared.
        EntityAdamWarlock w = warlock;
        if (w != null) {
            // m_213877_() set: forget him. The exit logic below never runs for an entity already
            // gone.
            if (w.m_213877_()) {
                warlock = null;
            } else if (!warlockLeaving && w.getState() == EntityAdamWarlock.State.RETREAT && armed()) {
                // Beaten while holding the stone: stripped of it if the players brought him down,
                // otherwise he flees with it.
                warlockLeaving = true;
                // m_21223_() at most 1 with no recorded beater counts as brought down by the
                // players. Anything else, the Champion included, means he flees with the stone.
                if (w.m_21223_() <= 1 && w.beatenBy() == null) {
                    disarmed(w);
                } else {
                    fled(w);
                }
            } else if (!warlockLeaving && w.getState() == EntityAdamWarlock.State.RETREAT) {
                // A retreat while unarmed. warlockLeaving makes this branch run once per Warlock.
                warlockLeaving = true;
                story.data().beats.remove("warlock_in_arena");
                story.data().m_77762_();
                Player p = nearestAlive(w, 96);
                EntityChampion champion = w.beatenBy() instanceof EntityChampion ? (EntityChampion) w.beatenBy() : null;
                if (champion != null) {
                    for (Player o : w.m_9236_().m_6907_()) {
                        if (o instanceof ServerPlayer && story.data().player(o.m_20148_()).seen("death_revealed")) {
                            story.data().player(o.m_20148_()).beats.add("warlock_lost_champion");
                        }
                    }
                    story.data().m_77762_();
                }
                // Beaten by the Champion with no living player within 96: the Champion's line goes
                // out as a shout, since there is nobody to hold a talk with.
                if (champion != null && (!(p instanceof ServerPlayer) || !p.m_6084_())) {
                    StoryDirector.shout(champion, (byte) 8, champion.m_19879_(),
                            "Sit down, boy. Grown-ups are fighting.", 220);
                } else if (p instanceof ServerPlayer && p.m_6084_() && !story.talking(p)) {
                    Talk t = new Talk((ServerPlayer) p).inAction().at(w, 128);
                    if (champion != null) {
                        t.line((byte) 8, champion, "Sit down, boy. Grown-ups are fighting.")
                                .line((byte) 1, w, "This isn't over. Not for either of you.");
                        story.talk((ServerPlayer) p, t);
                    } else if (w.m_21223_() <= 1) {
                        t.line((byte) 1, w, Judgement.parting(t,
                                "Ask her how many have to die. She'll tell you. She's proud of it."));
                        story.talk((ServerPlayer) p, t);
                    }
                }
            }
        }
        // keepInArena() returns at once while a heist runs or he is leaving. So a Warlock set
        // leaving above is not respawned in the same tick.
        keepInArena();
        // handOver() clears handTo first thing, so a hand-over fires at most once.
        if (handTo != null && StoryDirector.now() >= handAt) {
            handOver(server);
        }
        if (heist >= 0) {
            heisting();
        }
        EntityNorse d = Oath.alive(death);
        boolean showing = d != null && "pointing".equals(d.role) && pointing != null && !pointing.isOver();
        // One pointing scene at a time; queued players wait until it is over and they are free.
        if (!pointFor.isEmpty()) {
            // The keys are copied because entries are removed while looping. Removing from the
            // live key set would throw ConcurrentModificationException.
            for (UUID id : new ArrayList<>(pointFor.keySet())) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                // Offline, or already pointed home: the entry is dropped and never retried.
                if (p == null || story.data().player(id).seen("dir_station")) {
                    pointFor.remove(id);
                } else if (!showing && StoryDirector.now() >= pointFor.get(id) && p.m_6084_()
                        && !story.talking(p)) {
                    pointFor.remove(id);
                    pointHome(p);
                    // At most one player is pointed per tick. pointHome() replaces Death and sets
                    // pointing, so on later ticks showing holds the rest back until her talk ends.
                    break;
                }
            }
        }
        // Once the pointing talk is over and she has stood a while, she goes.
        d = Oath.alive(death);
        if (d != null && StoryDirector.now() % 20 == 0 && "pointing".equals(d.role) && d.f_19797_ > 200
                && (pointing == null || pointing.isOver())) {
            d.m_146870_();
            death = null;
            pointing = null;
        }
        // In the stands she stays while any player is within range.
        if (d != null && StoryDirector.now() % 20 == 0 && "stands".equals(d.role)) {
            Player near = d.m_9236_().m_45930_(d, 128);
            if (near == null) {
                d.m_146870_();
                death = null;
            }
        }
    }

    /* ----------------------------------------------------------- the Death of the Champion */

    /**
     * Death's seat in the stands: on the ground, 37 blocks out from the arena centre, on the far
     * side from the given point.
     */
    private static Vec3 seat(Level world, Vec3 facing) {
        // Arena centre. The same point is used as mid in duelBegins().
        Vec3 c = new Vec3(168.5, 70, 16.5);
        Vec3 away = new Vec3(c.f_82479_ - facing.f_82479_, 0, c.f_82481_ - facing.f_82481_);
        // A facing point level with the centre gives no direction, so +z is used instead.
        away = away.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : away.m_82541_();
        // For example, facing (168.5, 70, -20.5) gives away (0, 0, 1). The column is then x 168, z
        // 53, and she sits at (168.5, surface y, 53.5).
        double r = 37;
        BlockPos top = Barrow.surface(world, (int) Math.floor(c.f_82479_ + away.f_82479_ * r),
                (int) Math.floor(c.f_82481_ + away.f_82481_ * r));
        return new Vec3(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5);
    }

    /** Spawns Death if she isn't about, then sets her role and has her stand looking at a point. */
    private EntityNorse deathAt(net.minecraft.world.level.Level world, Vec3 at, Vec3 look, String role) {
        EntityNorse d = Oath.alive(death);
        // A Death already alive keeps her place; only her role, gaze and pose change. A caller
        // that needs her somewhere else must remove her first, as pointHome() does.
        if (d == null) {
            // The "wreck" role gets variant 1; every other role gets 0.
            d = death = EntityNorse.of(world, "wreck".equals(role) ? 1 : 0, role);
            // Dressed for the nearest player before she appears; the wreck is left as she is.
            Player near = world.m_45924_(at.f_82479_, at.f_82480_, at.f_82481_, 128, false);
            if (!"wreck".equals(role) && near instanceof ServerPlayer) {
                Devotion.dress(story, d, (ServerPlayer) near);
            }
            d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
            d.face(look);
            world.m_7967_(d);
        }
        d.role = role;
        // She looks 1.5 above the given point.
        d.look(look.m_82520_(0, 1.5, 0));
        d.rest(NorsePose.STAND).act(NorsePose.STAND);
        return d;
    }

    /**
     * The duel opens for a player who has met Death. She takes her seat in the stands; on the
     * first call the Champion talks before the bell, with the Warlock cutting in if he is the
     * player's rival. Later calls only set the Warlock back on the fight.
     */
    boolean duelBegins(EntityChampion champion, ServerPlayer player) {
        StoryData data = story.data();
        StoryData.Player p = data.player(player.m_20148_());
        // false tells the caller no scene was started here.
        if (!StoryDirector.enabled() || !p.seen("death_revealed") || story.talking(player)) {
            return false;
        }
        Level world = champion.m_9236_();
        Vec3 mid = new Vec3(168.5, 70, 16.5);
        EntityNorse d = deathAt(world, seat(world, player.m_20182_()), mid, "stands");
        // A betrayed stance counts as a rival too. Betrayal also evolves the Warlock below.
        boolean rival = p.warlock == StoryData.Stance.RIVAL || p.warlock == StoryData.Stance.BETRAYED;
        // beats.add is true only when the beat is new. Only the first call plays the opening talk;
        // later calls just rejoin.
        boolean first = p.beats.add("arena_called");
        data.m_77762_();
        if (!first) {
            rejoin(champion, player);
            return false;
        }
        champion.hold(player);
        // A rival Warlock arrives beside the Champion, scripted until the bell.
        EntityAdamWarlock w = null;
        // Only when no Warlock is tracked already, so a second duel never spawns a second Warlock.
        if (rival && warlock == null) {
            w = warlock = new EntityAdamWarlock(world);
            if (p.warlock == StoryData.Stance.BETRAYED) {
                w.evolve();
            }
            w.script(true);
            w.arriveAt(between(world, champion, player, 0.35, 4), player.m_20299_(1));
            world.m_7967_(w);
            // A new Warlock must not inherit the leaving flag of an earlier one.
            warlockLeaving = false;
            // This beat is what keepInArena() checks before keeping or respawning him.
            data.see("warlock_in_arena");
        }
        // A final copy for the lambdas. It stays null when no rival Warlock came.
        EntityAdamWarlock him = w;
        Runnable bell = () -> {
            champion.release();
            world.m_6263_(null, champion.m_20185_(), champion.m_20186_() + 2, champion.m_20189_(),
                    SoundEvents.f_12210_.m_203334_(), SoundSource.HOSTILE, 3, 0.7f);
            // He may be gone by the time the bell rings, so he is only set on the fight if still
            // present.
            if (him != null && !him.m_213877_()) {
                him.engage(player);
                him.setFoe(champion);
                champion.setFoe(him);
            }
        };
        Talk t = new Talk(player).at(champion, 160);
        t.line((byte) 8, champion, "You again.").run(() -> d.act(NorsePose.NOD, 0))
                .line((byte) 8, champion, "She's been at every fight I've ever had. Sits there. "
                        + "Waits for me to lose.")
                .pause(20)
                .line((byte) 8, champion, "Billions of years. Hasn't happened yet.");
        if (him != null) {
            t.pause(10).run(() -> champion.hold(him))
                    .line((byte) 1, him,
                            "Elder. Whatever they offer you, don't give them that stone. They're "
                                    + "carrying it to her.")
                    .line((byte) 8, champion, "I don't care who it goes to. I care who earns it.")
                    .run(() -> him.direct(EntityAdamWarlock.State.HOVER,
                            between(world, champion, player, 0.7, 3), player.m_20299_(1), 0.08))
                    .direction("Warlock turns to you, and lowers his voice.")
                    .line((byte) 1, him, "Mother's growing another one. Did you know that? Another me.")
                    .line((byte) 1, him,
                            "If I go back without anything again, there won't be a reason to keep this one.");
            Judgement.judged(t, him, 0)
                    .run(() -> champion.hold(player))
                    .line((byte) 8, champion, "Two challengers. Both of you, then. Whoever's still "
                            + "standing, we'll talk.");
        } else {
            t.pause(10).line((byte) 8, champion, "Hands up. Let's give her something to watch.");
        }
        t.pause(10).run(bell);
        // bell is both the talk's last step and its abandon hook, so the fight starts either way.
        t.abandoned(bell); // walked off mid-talk: the fight starts anyway
        story.talk(player, t);
        return true;
    }

    /** Sets an unscripted Warlock already in the arena back on the player and the Champion. */
    private void rejoin(EntityChampion champion, ServerPlayer player) {
        EntityAdamWarlock w = warlock;
        // A scripted Warlock belongs to a running scene, and a leaving one is on his way out.
        // Neither is sent back into the fight.
        if (w == null || w.m_213877_() || warlockLeaving || w.m_9236_() != champion.m_9236_()
                || w.isScripted()) {
            return;
        }
        w.engage(player);
        w.setFoe(champion);
        champion.setFoe(w);
    }

    /**
     * While the Warlock belongs in the arena, brings him back beside the Champion whenever he is
     * gone, and removes him once the Champion's body is gone.
     */
    private void keepInArena() {
        StoryData data = story.data();
        // A heist or an exit overrides keeping him in the arena.
        if (!data.seen("warlock_in_arena") || heist >= 0 || warlockLeaving) {
            return;
        }
        EntityAdamWarlock w = warlock;
        // A reloaded dimension is a different level object. A Warlock whose level is no longer the
        // loaded one counts as gone.
        if (w != null && (w.m_213877_() || !w.isAddedToWorld()
                || ServerLifecycleHooks.getCurrentServer().m_129880_(w.m_9236_().m_46472_()) != w.m_9236_())) {
            w = warlock = null; // dead, or in a world that is no longer loaded: forget him
        }
        ChampionDirector champions = ChampionDirector.INSTANCE;
        EntityChampion c = champions.body();
        if (c == null || c.m_213877_() || !c.isAddedToWorld()) {
            // With no Champion body, only an unscripted Warlock is removed. A scripted one is left
            // to the scene that owns him.
            if (w != null && !w.isScripted()) {
                w.m_146870_();
                warlock = null;
            }
            return;
        }
        ChampionData.Phase phase = champions.data().phase;
        // Respawning is tried once every 20 ticks, and only in these three phases.
        if (w == null && StoryDirector.now() % 20 == 0
                && (phase == ChampionData.Phase.RESIDENT || phase == ChampionData.Phase.DUEL
                        || phase == ChampionData.Phase.STRANDED)) {
            Level world = c.m_9236_();
            Player near = null;
            // The nearest living player within 96 of the Champion that fails m_5833_().
            for (Player p : world.m_6907_()) {
                if (p instanceof ServerPlayer && p.m_6084_() && !p.m_5833_() && p.m_20270_(c) < 96
                        && (near == null || p.m_20270_(c) < near.m_20270_(c))) {
                    near = p;
                }
            }
            boolean broken = champions.planetBroken();
            if (broken && near == null) {
                return; // a broken world with nobody near: nobody to fight
            }
            w = warlock = new EntityAdamWarlock(world);
            // Evolved only when that nearest player betrayed him.
            if (near != null && data.player(near.m_20148_()).warlock == StoryData.Stance.BETRAYED) {
                w.evolve();
            }
            // Respawned while still holding the stone, he comes back empowered.
            if (armed()) {
                w.empower();
            }
            Vec3 f = c.facing();
            // 7 out along the Champion's facing, 5 to its side and 4 up. For facing (0, 0, 1),
            // that is the Champion's position plus (-5, 4, 7).
            Vec3 at = c.m_20182_().m_82549_(f.m_82490_(7)).m_82549_(
                    new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_(5)).m_82520_(0, 4, 0);
            w.arriveAt(at, c.m_20299_(1));
            world.m_7967_(w);
            // getDuel() is looked up in this world only. A duellist elsewhere counts as absent.
            Player duel = c.getDuel() == null ? null : world.m_46003_(c.getDuel());
            // In a broken world he fights only the nearest player, not the Champion.
            if (broken) {
                w.engage(near);
            } else if (duel != null && duel.m_6084_()) {
                w.engage(duel);
                w.setFoe(c);
                c.setFoe(w);
            } else {
                // With no live duellist, he goes for the Champion alone.
                w.turnOn(c);
            }
        }
    }

    /**
     * A point part of the way from the Champion toward the player, offset sideways, raised above
     * the ground and kept near their height. Where the Warlock waits before the duel.
     */
    private static Vec3 between(Level world, EntityChampion champion, Player player, double along,
            double aside) {
        Vec3 c = champion.m_20182_();
        Vec3 to = player.m_20182_().m_82546_(c);
        Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
        // A player straight above or below gives no horizontal direction, so +x is used.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
        // along scales the full offset, height included; aside uses the flat perpendicular. With
        // the Champion at (0, 70, 0), the player at (10, 70, 0), along 0.35 and aside 4, this
        // gives (3.5, 70, 4).
        Vec3 at = c.m_82549_(to.m_82490_(along)).m_82549_(new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82490_(aside));
        BlockPos top = Barrow.surface(world, (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_));
        // Height is the higher of the surface y and the lower of the two entities' y, plus 2.2. In
        // the example above, a surface at 70 gives 72.2.
        return new Vec3(at.f_82479_, Math.max(top.m_123342_(), Math.min(c.f_82480_, player.m_20186_())) + 2.2,
                at.f_82481_);
    }

    /** The Champion breaks his world: his scene, and the Warlock's grab for the stone if he is there. */
    boolean breaks(EntityChampion champion, List<ServerPlayer> near) {
        if (!StoryDirector.enabled() || near.isEmpty()) {
            return false;
        }
        ServerPlayer player = null;
        for (ServerPlayer other : near) {
            // The nearest player who is not already talking. If all are talking, player stays
            // null.
            if (!story.talking(other) && (player == null || other.m_20270_(champion) < player.m_20270_(champion))) {
                player = other;
            }
        }
        EntityAdamWarlock w = warlock;
        // A retreating Warlock, or one in another world, takes no part in this scene.
        if (w != null && (w.m_213877_() || w.getState() == EntityAdamWarlock.State.RETREAT
                || w.m_9236_() != champion.m_9236_())) {
            w = null;
        }
        if (player == null) {
            // Nobody free to talk to: he shouts, and the Warlock takes the stone all the same.
            StoryDirector.shout(champion, (byte) 8, champion.m_19879_(),
                    "That wasn't the floor cracking. That was the world.", 160);
            if (w != null) {
                take(champion, w);
                arm(w);
            }
            return true;
        }
        EntityAdamWarlock him = w;
        ServerPlayer them = player;
        // Both fighters are stopped so the scene can play. The Warlock's fight is given back in
        // the last step.
        champion.setFoe(null); // the Champion stops fighting for the scene
        Talk t = new Talk(player).at(champion, 220).reach(170);
        if (him != null) {
            him.setFoe(null);
            him.script(true);
            him.direct(EntityAdamWarlock.State.HOVER, over(champion, player, 6, 5),
                    champion.m_20299_(1), 0.12);
            // Keep the Champion here through the scene.
            champions().holdPresence(1200);
            // Walked off mid-scene: the Warlock takes the stone and fights on.
            t.abandoned(() -> {
                take(champion, him);
                arm(him);
                him.puppet(false);
                him.engage(them);
            });
        }
        t.direction("Under your feet, Tamarata comes apart.").pause(40)
                .line((byte) 8, champion, "That wasn't the floor cracking. That was the world.")
                .pause(20)
                .line((byte) 8, champion, "Ah. I hit it too hard.");
        // takeable() is checked when the talk is built, not when it plays.
        if (him != null && !takeable(champion)) {
            // No stone to take: he turns on the players.
            t.pause(10).line((byte) 1, him, "You broke it. Your own world. Over one fight.")
                    .line((byte) 8, champion, "It was a good fight.")
                    .direction("He looks down at the old man, adrift in what is left of his world, "
                            + "and at his brow. There's nothing in it.")
                    .line((byte) 1, him, "Where is it? The stone. Where is it?")
                    .line((byte) 8, champion, "Not here, boy. Somebody beat you to it.")
                    .direction("He turns his back on the wreck, and on the Champion, and looks at you.")
                    .line((byte) 1, him, "Then somebody's carrying it. Mother will want to know who.")
                    .pause(10).run(() -> {
                        // The lead at the end of the talk may differ from the player it began
                        // with. If the lead is missing or dead, the original player is used.
                        ServerPlayer lead = t.leadNow();
                        him.puppet(false);
                        him.engage(lead != null && lead.m_6084_() ? lead : them);
                    });
        } else if (him != null) {
            // take() is what records warlock_empowered, and flare() and arm() return early without
            // it. They must stay after take() in this chain.
            t.pause(10)
                    .line((byte) 1, him, "You broke it. Your own world. Over one fight.")
                    .line((byte) 8, champion, "It was a good fight.")
                    .pause(20)
                    .line((byte) 1, him, "Mother would call that waste. She'd call me waste, "
                            + "if she saw me now.")
                    .direction("He looks down at the old man, adrift in what is left of his world, "
                            + "and at the stone still burning in his brow.")
                    .line((byte) 1, him, "Not if I come home with that.")
                    .run(() -> him.direct(EntityAdamWarlock.State.HOVER,
                            champion.brow().m_82549_(champion.facing().m_82490_(3.5)).m_82520_(0, 0.5, 0),
                            champion.brow(), 0.22))
                    .pause(24).run(() -> take(champion, him))
                    .line((byte) 8, champion, "No. No! That's mine. I bled for that!")
                    .line((byte) 1, him, "You broke a world to keep it, old man. You don't get to keep it.")
                    .run(() -> flare(him))
                    .pause(26).run(() -> arm(him))
                    .pause(30).run(() -> {
                        him.puppet(false);
                        him.direct(EntityAdamWarlock.State.HOVER, over(champion, them, 10, 4),
                                them.m_20299_(1), 0.10);
                    })
                    .line((byte) 1, him, "So this is what he felt. Every fight, for a billion years.")
                    .line((byte) 1, him, "No wonder he never lost.")
                    .direction("He turns his back on the wreck, and on the Champion, and looks at you.")
                    .line((byte) 1, him, "No more referee. Just you and me.")
                    .pause(10).run(() -> {
                        ServerPlayer lead = t.leadNow();
                        him.engage(lead != null && lead.m_6084_() ? lead : them);
                    });
        }
        story.talk(player, t);
        return true;
    }

    /** A point out from the Champion toward the player, offset sideways and raised. */
    private static Vec3 over(EntityChampion champion, Player player, double out, double up) {
        Vec3 to = player.m_20182_().m_82546_(champion.m_20182_());
        Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
        // Unlike between(), the sideways offset here is fixed at 3 and up is added as-is. With out
        // 6, up 5 and the player due +x, this is the Champion's position plus (6, 5, 3).
        return champion.m_20182_().m_82549_(flat.m_82490_(out))
                .m_82549_(new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82490_(3)).m_82520_(0, up, 0);
    }

    /**
     * The Champion adrift in his broken world. While the armed Warlock fights, or someone is
     * talking, the scene is held; the first time a player who has met Death comes close, he sees
     * her waiting for him.
     */
    boolean stranded(EntityChampion champion, List<ServerPlayer> near) {
        if (!StoryDirector.enabled() || near.isEmpty()) {
            return false;
        }
        StoryData data = story.data();
        // While the armed Warlock fights, true holds the stranded scene.
        if (fighting()) {
            return true;
        }
        // first_loss is recorded on the shared data, so this scene plays once in the world, not
        // once per player. After it, the scene is held only while someone near is talking.
        if (data.seen("first_loss")) {
            for (ServerPlayer other : near) {
                if (story.talking(other)) {
                    return true;
                }
            }
            return false;
        }
        // The nearest living player within 48 who has met Death and isn't already talking.
        ServerPlayer player = null;
        for (ServerPlayer other : near) {
            // Only players within 48 of him count.
            if (other.m_6084_() && data.player(other.m_20148_()).seen("death_revealed") && !story.talking(other)
                    && other.m_20270_(champion) <= 48
                    && (player == null || other.m_20270_(champion) < player.m_20270_(champion))) {
                player = other;
            }
        }
        if (player == null) {
            return false;
        }
        data.see("first_loss");
        story.mark(player, "first_loss");
        Level world = champion.m_9236_();
        Vec3 away = champion.m_20182_().m_82546_(player.m_20182_());
        away = away.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        // She floats 9 blocks beyond the Champion, on the side away from the player, and 4 to the
        // side.
        Vec3 at = champion.m_20182_().m_82549_(away.m_82490_(9)).m_82549_(new Vec3(-away.f_82481_, 0, away.f_82479_).m_82490_(4));
        EntityNorse d = deathAt(world, at, champion.m_20182_(), "wreck");
        // She floats in the wreck.
        d.m_20242_(true);
        Talk t = new Talk(player).at(champion, 96).reach(48);
        t.pause(40)
                .direction("He has seen her. He looks at her a long time.")
                .pause(30)
                .line((byte) 8, champion, "Well.")
                .pause(40)
                .line((byte) 8, champion, "You waited long enough.")
                .run(() -> d.act(NorsePose.NOD, 0))
                .pause(60)
                .run(() -> d.role = "leaving");
        story.talk(player, t);
        return true;
    }

    /**
     * A player fell near the Warlock in the broken world. If he already holds the stone he
     * leaves with it; otherwise, with nobody else near, he takes the Power Stone from the fallen
     * player or, failing that, from the Champion.
     */
    void fell(ServerPlayer player) {
        EntityAdamWarlock w = warlock;
        ChampionDirector champions = ChampionDirector.INSTANCE;
        // This acts only in the broken world, with the Warlock present, not retreating, within 128
        // of the player, and no heist already running.
        if (!StoryDirector.enabled() || w == null || w.m_213877_() || w.m_9236_() != player.m_9236_()
                || heist >= 0 || w.getState() == EntityAdamWarlock.State.RETREAT || w.m_20270_(player) > 128
                || !champions.planetBroken()) {
            return;
        }
        // Already holding it: he leaves with it.
        if (fighting() && !warlockLeaving) {
            warlockLeaving = true;
            w.dismiss();
            fled(w);
            return;
        }
        // Any other living player within 64 keeps him fighting. He only robs a player who is left
        // alone.
        for (Player o : w.m_9236_().m_6907_()) {
            if (o != player && o instanceof ServerPlayer && o.m_6084_() && !o.m_5833_()
                    && o.m_20270_(w) < 64) {
                return; // others still fighting near him
            }
        }
        SovereignData s = SovereignData.get();
        // A stone can be taken only once. An abandoned station, a stone in his hands, or an
        // empowered beat all stop it.
        if (s.station != SovereignData.Station.UNSEEN || s.warlockHasStone()
                || story.data().seen("warlock_empowered")) {
            return;
        }
        // The fallen player's stone is tried before the Champion's.
        ItemStack stone = InfinityStones.take(player, EnumInfinityStone.POWER);
        EntityChampion champion = champions.body();
        EntityChampion from;
        if (!stone.m_41619_()) {
            player.f_36095_.m_38946_(); // sync the inventory now the stone is gone
            from = null;
            heistAt = player.m_20182_().m_82520_(0, 2.5, 0);
            s.takenFrom = player.m_7755_().getString();
        } else if (champion == null || champion.m_213877_() || champion.m_9236_() != w.m_9236_()
                || !champions.wearsStone()) {
            // Nothing to take: he leaves.
            warlockLeaving = true;
            story.data().beats.remove("warlock_in_arena");
            story.data().m_77762_();
            w.dismiss();
            StoryDirector.shout(w, (byte) 1, w.m_19879_(), "A broken world, and nothing in it worth taking.", 220);
            return;
        } else {
            // The Champion's stone is not an item, so a new stack is made for the Warlock.
            stone = new ItemStack(EnumInfinityStone.POWER.getItem());
            from = champion;
            champions.holdPresence(220); // keep the Champion here for the scene
            Vec3 f = champion.facing();
            heistAt = champion.brow().m_82549_(f.m_82490_(3.5)).m_82520_(0, 0.5, 0);
            s.takenFrom = "the Champion";
        }
        heistFrom = from;
        heistStone = stone;
        heist = 0;
        // warlockLeaving stops keepInArena() and the retreat handling in tick() from acting on him
        // during the heist.
        warlockLeaving = true;
        story.data().beats.remove("warlock_in_arena");
        w.setFoe(null);
        // He hovers where the stone is taken.
        w.script(true);
        w.direct(EntityAdamWarlock.State.HOVER, heistAt, from != null ? from.brow() : heistAt.m_82492_(0, 3, 0), 0.12);
        // Once the station is abandoned, armed() and takeable() both read false.
        s.station = SovereignData.Station.ABANDONED;
        s.m_77762_();
        // Everyone here who has met Death learns he took it, and the robbed player too.
        for (Player o : w.m_9236_().m_6907_()) {
            if (o instanceof ServerPlayer && story.data().player(o.m_20148_()).seen("death_revealed")) {
                story.data().player(o.m_20148_()).beats.add("warlock_took");
            }
        }
        // The robbed player learns of it even if they have not met Death.
        story.data().player(player.m_20148_()).beats.add("warlock_took");
        story.data().m_77762_();
        StoryDirector.shout(w, (byte) 1, w.m_19879_(), from != null
                ? "Then it falls to me." : "You carried it this far for me. Thank you.", 220);
    }

    /**
     * The heist scene, tick by tick. 40: the stone leaves the Champion's brow. 58: the Champion
     * loses it. 60: the Warlock keeps it. 80 and 150: the parting shouts. 170: the Warlock leaves.
     */
    private void heisting() {
        EntityAdamWarlock w = warlock;
        EntityChampion c = heistFrom;
        // The scene steps count from 1 after this increment.
        heist++;
        // He vanished mid-scene: the Champion loses the stone and the Warlock keeps it at once, so
        // neither is left holding a half-taken stone.
        if (w == null || w.m_213877_()) {
            // The Warlock is gone mid-scene: settle the stone at once.
            if (c != null) {
                c.setStone(false);
                ChampionDirector.INSTANCE.stoneTakenBy("Adam Warlock");
            }
            keepStone();
            heist = -1;
            heistFrom = null;
            return;
        }
        if (heist == 40) {
            // If the Champion is gone by tick 40, only the shimmer plays, and it plays at the
            // Warlock.
            if (c != null && !c.m_213877_()) {
                Vec3 brow = c.brow();
                EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 51, brow.f_82479_, brow.f_82480_,
                        brow.f_82481_, 0, 0, 0, w.m_19879_(), 24), w.m_9236_().m_46472_());
                c.m_9236_().m_6263_(null, brow.f_82479_, brow.f_82480_, brow.f_82481_,
                        EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 3, 0.5f);
                StoryDirector.shout(c, (byte) 8, c.m_19879_(), "No. No! That's mine. I bled for that!", 220);
            } else {
                w.m_9236_().m_6263_(null, w.m_20185_(), w.m_20186_(), w.m_20189_(),
                        EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 3, 0.6f);
            }
        }
        if (heist == 58 && c != null) {
            c.setStone(false);
            ChampionDirector.INSTANCE.stoneTakenBy("Adam Warlock");
        }
        // At 60 the stone is kept whether it came from the Champion or from a player.
        if (heist == 60) {
            keepStone();
        }
        if (heist == 80) {
            StoryDirector.shout(w, (byte) 1, w.m_19879_(),
                    c != null ? "You broke a world to keep it, old man. You don't get to keep it."
                            : "Mother will have something to show for me after all.",
                    220);
        }
        if (heist == 150 && c != null && !c.m_213877_()) {
            StoryDirector.shout(c, (byte) 8, c.m_19879_(), "Come back here! Come back, boy! I'm not finished!",
                    220);
        }
        // At 170 the scene ends. He is unscripted and dismissed, and heist returns to -1 so tick()
        // stops calling this.
        if (heist == 170) {
            w.script(false);
            w.dismiss();
            heist = -1;
            heistFrom = null;
        }
    }

    /** The taken stone becomes the Warlock's. */
    private void keepStone() {
        // Empty means already kept, so a second call does nothing.
        if (heistStone.m_41619_()) {
            return;
        }
        SovereignData s = SovereignData.get();
        Relics.release(Relics.Kind.POWER_STONE);
        Relics.claim(heistStone, WARLOCK_ID, "Adam Warlock");
        s.stone = heistStone;
        s.m_77762_();
        // Emptying the field is what keeps the stone from being claimed twice when the heist ends
        // early after tick 60.
        heistStone = ItemStack.f_41583_;
        story.sendStateToAll();
    }

    /** A player who saw the Warlock take the stone is pointed after him by Death soon after respawning. */
    void respawned(ServerPlayer player) {
        StoryData.Player p = story.data().player(player.m_20148_());
        if (!StoryDirector.enabled() || !p.seen("warlock_took") || p.seen("dir_station")) {
            return;
        }
        // Queued; whether the player is ready is checked in tick.
        pointFor.put(player.m_20148_(), StoryDirector.now() + 60);
    }

    /** Death appears in front of the player and points out the Warlock's gold station. */
    void pointHome(ServerPlayer player) {
        Level world = player.m_9236_();
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0, 0) : flat.m_82541_();
        // Four blocks ahead of the player, along where they look, flattened.
        Vec3 at = player.m_20182_().m_82549_(flat.m_82490_(4));
        // deathAt() would reuse a living Death where she stands, so she is removed first for a new
        // one in front of the player.
        if (Oath.alive(death) != null) {
            death.m_146870_(); // only one Death at a time
        }
        death = null;
        EntityNorse d = deathAt(world, at, player.m_20182_(), "pointing");

        d.m_20242_(player.m_9236_().m_46472_() == Tamarata.dimension()); // she floats in Tamarata
        d.watch(player);
        // 30 blocks to her side and 26 above her eyes.
        Vec3 sky = d.m_20299_(1).m_82549_(new Vec3(-flat.f_82481_, 0, flat.f_82479_).m_82490_(30))
                .m_82520_(0, 26, 0);
        Talk t = new Talk(player).at(d, 48).reach(32);
        Presence.beguile(t.pause(30), d)
                .line((byte) 6, d, "Oh, don't look like that. You'll get up. You always do. I "
                        + "make sure of it.")
                .line((byte) 6, d, "But the pretty boy has run off with something of mine.")
                .run(() -> d.watch(null).look(sky).act(NorsePose.SKY))
                .direction("She looks up, back the way you came: past the last blue world, past the "
                        + "red one, to the small blue one that is yours.")
                .pause(40)
                .direction("Not at it. Just beside it, where something in orbit catches the sun like gold.")
                .run(() -> d.look(d.m_20299_(1).m_82549_(d.m_20154_().m_82490_(2))).act(NorsePose.CUP))
                .direction("She brings her hands together round something small, and closes them on it.")
                .pause(30)
                .run(() -> d.act(NorsePose.STAND))
                .direction("Then she opens them. They are empty.")
                .line((byte) 6, d, "Gone home to his mother, with my stone in his pocket. Go and "
                        + "get it back for me.")
                .ask((byte) 6, d, new Talk.Choice[]{
                        Talk.say("He took it home?", c -> c.run(() -> d.look(sky).act(NorsePose.SKY))
                                .line((byte) 6, d, "Home. A gold station, right beside your own "
                                        + "little world. They always run home.")),
                        Talk.say("Where is home?", c -> c.run(() -> d.look(sky).act(NorsePose.POINT))
                                .line((byte) 6, d, "There. Gold, in orbit over your own world. "
                                        + "You can't miss it. They made sure of that.")),
                        Talk.act("(Say nothing.)", c -> c.line((byte) 6, d, "Sulking? It suits you. Now go."))})
                .run(() -> d.watch(player).act(NorsePose.STAND).rest(NorsePose.STAND))
                .run(() -> {
                    ServerPlayer lead = t.leadNow();
                    // The beat goes to whoever leads at the end; if there is none, the player it
                    // began with. Once marked, tick() and respawned() stop queueing them.
                    story.mark(lead != null ? lead : player, "dir_station");
                });
        Devotion.after(story, t, d, player);
        // Recorded so tick() waits for this talk before pointing anyone else or removing her.
        pointing = t;
        story.talk(player, t);
        story.drawFellows(t, player);
    }

    private static ChampionDirector champions() {
        return ChampionDirector.INSTANCE;
    }

    /** The Warlock holds the Power Stone and his station is still unseen. */
    private boolean armed() {
        SovereignData s = SovereignData.get();
        // All three must hold. Abandoning the station or removing warlock_empowered ends it.
        return story.data().seen("warlock_empowered") && s.warlockHasStone()
                && s.station == SovereignData.Station.UNSEEN;
    }

    /** Armed, and on the field without retreating. */
    private boolean fighting() {
        EntityAdamWarlock w = warlock;
        return armed() && w != null && !w.m_213877_() && w.getState() != EntityAdamWarlock.State.RETREAT;
    }

    /** The Warlock takes the Power Stone from the Champion's brow, if it can still be taken. */
    private void take(EntityChampion champion, EntityAdamWarlock w) {
        StoryData data = story.data();
        SovereignData s = SovereignData.get();
        ChampionDirector champions = champions();
        // Once warlock_empowered is recorded, takeable() is false, so the stone is taken at most
        // once.
        if (!takeable(champion)) {
            return;
        }
        Vec3 brow = champion.brow();
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 51, brow.f_82479_, brow.f_82480_,
                brow.f_82481_, 0, 0, 0, w.m_19879_(), 24), w.m_9236_().m_46472_());
        champion.m_9236_().m_6263_(null, brow.f_82479_, brow.f_82480_, brow.f_82481_,
                EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 3, 0.5f);
        champions.holdPresence(1200); // keep the Champion here
        champions.stoneTakenBy("Adam Warlock");
        ItemStack stone = new ItemStack(EnumInfinityStone.POWER.getItem());
            Relics.release(Relics.Kind.POWER_STONE);
            Relics.claim(stone, WARLOCK_ID, "Adam Warlock");
            s.stone = stone;
            s.takenFrom = "the Champion";
        s.m_77762_();
        // This beat lets flare() and arm() run and makes takeable() false from now on.
        data.see("warlock_empowered");
        story.sendStateToAll();
    }

    /** The Champion still wears the stone and nobody else has taken it. */
    private boolean takeable(EntityChampion champion) {
        SovereignData s = SovereignData.get();
        return !story.data().seen("warlock_empowered") && !s.warlockHasStone()
                && s.station == SovereignData.Station.UNSEEN && !champion.m_213877_()
                && champions().wearsStone();
    }

    /** Once the stone is his, he holds still and flares. */
    private void flare(EntityAdamWarlock w) {
        // Flaring waits until the stone is his.
        if (!story.data().seen("warlock_empowered")) {
            return;
        }
        w.puppet(true);
        w.place(w.m_20182_(), null);
        w.perform(EntityAdamWarlock.State.FLARE);
        Vec3 c = w.chest();
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 33, c.f_82479_, c.f_82480_,
                c.f_82481_, 4, 0, 0, w.m_19879_(), 26), w.m_9236_().m_46472_());
        w.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_12288_, SoundSource.HOSTILE, 2.5f, 0.8f);
        w.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_11868_, SoundSource.HOSTILE, 2, 0.5f);
    }

    /** Empowers him once he holds the stone: effects, sounds, and a knockback for players close by. */
    private void arm(EntityAdamWarlock w) {
        // Both arm() calls in breaks() reach here, but he is empowered only once.
        if (!story.data().seen("warlock_empowered") || w.isEmpowered()) {
            return;
        }
        w.empower();
        Vec3 c = w.chest();
        ResourceKey<Level> dim = w.m_9236_().m_46472_();
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 40, c.f_82479_, c.f_82480_,
                c.f_82481_, 14, 0, 0, w.m_19879_(), 50), dim);
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 30, c.f_82479_, c.f_82480_,
                c.f_82481_, 0, 1, 0, 0, 26), dim);
        Vec3 brow = w.brow();
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 70, brow.f_82479_, brow.f_82480_,
                brow.f_82481_, 0, 1, 0, -1, 1), dim);
        w.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 4, 0.6f);
        w.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                EternitySounds.COMET_BLAST.get(), SoundSource.HOSTILE, 4, 0.9f);
        w.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_11894_, SoundSource.HOSTILE, 2, 1.4f);
        w.m_9236_().m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                SoundEvents.f_12616_, SoundSource.HOSTILE, 2, 0.5f);
        // Throw back players within 14 blocks.
        for (Player p : w.m_9236_().m_6907_()) {
            // All players within 14 count, not only ServerPlayers.
            if (!p.m_5833_() && p.m_20270_(w) < 14) {
                Vec3 away = new Vec3(p.m_20185_() - w.m_20185_(), 0, p.m_20189_() - w.m_20189_());
                away = away.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : away.m_82541_();
                // 1.2 along each horizontal part of the unit away vector. Y becomes at least 0.4
                // upward: a falling player's downward speed is dropped first. For a player due
                // east this adds 1.2 to x and sets y to max(y, 0) + 0.4.
                p.m_20256_(p.m_20184_().m_82520_(away.f_82479_ * 1.2, 0, 0));
                p.m_20256_(p.m_20184_().m_193103_(Direction.Axis.Y, Math.max(p.m_20184_().f_82480_, 0) + 0.4));
                p.m_20256_(p.m_20184_().m_82520_(0, 0, away.f_82481_ * 1.2));
                p.f_19864_ = true;
            }
        }
    }

    /**
     * Beaten by the players while armed: the stone leaves his brow and, shortly after, goes to the
     * player who hurt him last, or else the nearest one.
     */
    private void disarmed(EntityAdamWarlock w) {
        Player to = null;
        for (Player p : w.m_9236_().m_6907_()) {
            // Among living players within 96 whose m_21214_() is him, the one with the highest
            // m_21215_() wins. Ties keep the first found.
            if (p instanceof ServerPlayer && p.m_6084_() && !p.m_5833_() && p.m_20270_(w) < 96
                    && p.m_21214_() == w && (to == null || p.m_21215_() > to.m_21215_())) {
                to = p;
            }
        }
        if (to == null) {
            // If nobody qualifies above, the nearest living player within 96 gets the stone.
            to = nearestAlive(w, 96);
        }
        if (to == null) {
            // With no player to receive it, the stone goes with him.
            fled(w); // nobody to hand it to
            return;
        }
        StoryData data = story.data();
        SovereignData s = SovereignData.get();
        w.wearStone(false);
        handFrom = w.brow();
        EternityNetwork.sendToDimension(new MsgTribunalFx((byte) 51, handFrom.f_82479_, handFrom.f_82480_,
                handFrom.f_82481_, 0, 0, 0, to.m_19879_(), 24), w.m_9236_().m_46472_());
        w.m_9236_().m_6263_(null, handFrom.f_82479_, handFrom.f_82480_, handFrom.f_82481_,
                EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 3, 0.7f);
        w.m_9236_().m_6263_(null, handFrom.f_82479_, handFrom.f_82480_, handFrom.f_82481_,
                SoundEvents.f_11983_, SoundSource.HOSTILE, 2, 0.5f);
        handTo = to.m_20148_();
        // The stone moves from the Warlock's record to the pending hand-over, and the record is
        // cleared.
        handStone = s.stone;
        handAt = StoryDirector.now() + 22; // ~1.1s, then the stone lands
        s.stone = ItemStack.f_41583_;
        s.takenFrom = "";
        s.m_77762_();
        // Without warlock_empowered, armed() is false. Without warlock_in_arena, keepInArena()
        // will not respawn him.
        data.beats.remove("warlock_empowered");
        data.beats.remove("warlock_in_arena"); // the disarm ends his time in the arena
        data.see("warlock_disarmed");
        if (!story.talking(to)) {
            Talk t = new Talk((ServerPlayer) to).inAction().at(w, 128);
            t.line((byte) 1, w, "No. No, that's mine, I took it, it's...")
                    .line((byte) 1, w, "Half of everything. Ask her how many that is. Ask her.");
            story.talk((ServerPlayer) to, t);
        }
    }

    /** Gives the stripped stone to its player, or drops it in Tamarata if they are gone. */
    private void handOver(MinecraftServer server) {
        ServerPlayer p = server.m_6846_().m_11259_(handTo);
        ItemStack stone = handStone;
        // Cleared before anything else, so the hand-over runs once even if giving fails.
        handTo = null;
        handStone = ItemStack.f_41583_;
        if (stone.m_41619_()) {
            return;
        }
        Relics.release(Relics.Kind.POWER_STONE);
        // An offline receiver gets nothing. The stone drops at handFrom's coordinates in Tamarata,
        // whatever world the disarm happened in.
        if (p == null) {
            Level world = ServerLifecycleHooks.getCurrentServer().m_129880_(Tamarata.dimension());
            if (world != null) {
                world.m_7967_(new ItemEntity(world, handFrom.f_82479_, handFrom.f_82480_, handFrom.f_82481_, stone));
            }
            story.sendStateToAll();
            return;
        }
        Relics.claim(stone, p);
        ChampionData c = champions().data();
        c.stoneHolder = p.m_7755_().getString();
        c.m_77762_();
        // If the inventory is full, the Forge helper drops the stone at the player instead.
        ItemHandlerHelper.giveItemToPlayer(p, stone);
        p.f_36095_.m_38946_();
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                EternitySounds.OMEN_SHIMMER.get(), SoundSource.PLAYERS, 1.5f, 0.6f);
        MutableComponent notice = Component.m_237113_(p.m_7755_().getString() + " now holds the Power Stone.");
        notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.LIGHT_PURPLE));
        // Sent to every player on the server.
        server.m_6846_().m_240416_(notice, false);
        story.sendStateToAll();
    }

    /** He flees with the stone; Death will point the players after him. */
    private void fled(EntityAdamWarlock w) {
        StoryData data = story.data();
        SovereignData s = SovereignData.get();
        data.beats.remove("warlock_empowered");
        data.beats.remove("warlock_in_arena");
        // Abandoning the station makes armed() and takeable() false, so he cannot be re-armed or
        // robbed again.
        s.station = SovereignData.Station.ABANDONED;
        s.m_77762_();
        // Everyone here who has met Death learns he took it; the living are queued to be pointed home.
        for (Player o : w.m_9236_().m_6907_()) {
            if (o instanceof ServerPlayer && data.player(o.m_20148_()).seen("death_revealed")) {
                StoryData.Player p = data.player(o.m_20148_());
                p.beats.add("warlock_took");
                // Dead players are not queued here. Since they now carry warlock_took, respawned()
                // queues them when they come back.
                if (o.m_6084_() && !p.seen("dir_station")) {
                    pointFor.put(o.m_20148_(), StoryDirector.now() + 120);
                }
            }
        }
        data.m_77762_();
        StoryDirector.shout(w, (byte) 1, w.m_19879_(), "Mother will have something to show for me after all.", 220);
        story.sendStateToAll();
    }

    /**
     * The Champion's thanks, once per player. Otherwise reports whether the player is still
     * talking.
     */
    boolean debt(EntityChampion champion, ServerPlayer player) {
        StoryData data = story.data();
        // beats.add is false once the debt has been paid. The same result is returned when the
        // story is off: whether the player is talking.
        if (!StoryDirector.enabled() || !data.player(player.m_20148_()).beats.add("champion_debt")) {
            return story.talking(player);
        }
        data.m_77762_();
        Talk t = new Talk(player).at(champion, 96);
        // The extra lines play only when the Champion's record names the Warlock as the stone's
        // holder.
        if ("Adam Warlock".equals(ChampionDirector.INSTANCE.data().stoneHolder)) {
            story.mark(player, "champion_helped");
            t.line((byte) 8, champion, "Nothing left to give you for it. You came anyway.")
                    .line((byte) 8, champion, "The boy who took it. Gold, and talks about his mother "
                            + "like the young talk about gods.")
                    .line((byte) 8, champion, data.seen("warlock_disarmed")
                            ? "And you took it off him, with it burning in him. Hah. I'd have paid to "
                                    + "see that from the stands."
                            : "Wherever she is, that's where he ran. Hit him low. He never guards low.")
                    .pause(20)
                    .line((byte) 8, champion, "And this. A ticket to my ring. There's no ring now, but "
                            + "hold it up when you need a fist, and I'll come.").pause(10);
        }
        t.line((byte) 8, champion, "I owe you. I pay what I owe.")
                .line((byte) 8, champion, "There's a thing in a glass jar, where all the worlds touch.")
                .line((byte) 8, champion, "It's had a stone on its head longer than I've had mine. "
                        + "Order and Chaos put it there.").pause(20)
                .direction("He looks past you, at where she stood.")
                .line((byte) 8, champion, "And her. She doesn't sit in the stands for people she likes.")
                .line((byte) 8, champion, "She sits there for people who are going to lose.");
        story.talk(player, t);
        return true;
    }

    /* --------------------------------------------------------------- the little encounters */

    /** Right-clicking this arena's Death only gets a single line. */
    boolean interact(ServerPlayer player, EntityNorse npc) {
        // This compares identity with the tracked Death. When none is tracked, no entity matches.
        if (npc != death) {
            return false;
        }
        StoryDirector.line(player, npc, (byte) 2, -1, "She doesn't take her eyes off the sand.");
        return true;
    }

}
