/*
 * Runs the Nexus chapter of the story from the server tick. Every 20 ticks it walks the online
 * players. Those outside the Nexus who are drawn there and whose nearby fellowship carries enough
 * stones get a per-player rift countdown in nextRift. Those inside the Nexus get the arrival beat
 * and may start the glass scene. twoMadeThings builds one Talk that chains the In-Betweener's
 * taunts, a trust choice, Judgement's devotion remarks and an ending picked by the player's
 * Warlock stance. The one Warlock field and its removal time are shared by all players, and tick
 * clears them once he is gone or his time has passed.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityInBetweener;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.InBetweenerDirector;
import com.veldeno.eternity.world.Nexus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Nexus part of the story: rifts onto the Nexus once the fellowship carries enough stones,
 * and the scene with Warlock at the In-Betweener's glass.
 */
final class Glass {

    /** Stones the fellowship must carry between them before rifts open. */
    static final int STONES_FOR_RIFTS = 2;

    /**
     * 600 ticks is 30 seconds at Minecraft's 20 ticks per second. It is a multiple of 20, so the
     * every-20-ticks check in tick lands on the exact tick.
     */
    private static final int FIRST_RIFT = 600;   // ticks before the first rift
    /**
     * 6000 ticks is five minutes; it is also a multiple of 20.
     */
    private static final int RIFT_EVERY = 6000;  // ticks between later rifts
    /**
     * Horizontal arrival point in the Nexus; rift passes it with a height of 120.
     */
    private static final double ARRIVE_X = 499.0, ARRIVE_Z = -498.0;

    private final StoryDirector story;
    /**
     * Tick at which each player's next rift opens, keyed by UUID. An absent entry means the
     * countdown hasn't started. Any failed condition removes the entry, so the wait restarts from
     * FIRST_RIFT.
     */
    private final Map<UUID, Long> nextRift = new HashMap<>();
    /**
     * The scripted Warlock from the latest glass scene; glassSide won't start another scene while
     * he is held and not yet removed.
     */
    @Nullable private EntityAdamWarlock warlock;
    /**
     * Tick at which tick discards Warlock; -1 means no removal is scheduled.
     */
    private long warlockGoesAt = -1L;

    Glass(StoryDirector story) {
        this.story = story;
    }

    /**
     * Drops every countdown and the Warlock reference without discarding the entity itself.
     */
    void reset() {
        nextRift.clear();
        warlock = null;
        warlockGoesAt = -1L;
    }

    /**
     * True between the two beats being seen and the Nexus being reached; once nexus_reached is
     * set, pull stops counting down for that player.
     */
    static boolean drawn(StoryData.Player p) {
        return p.seen("death_revealed")
                && p.seen("champion_debt")
                && !p.seen("nexus_reached");
    }

    void tick(MinecraftServer server) {
        long now = StoryDirector.now();
        // Only the player loop is throttled; the Warlock cleanup below runs on every tick.
        if (now % 20 == 0) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                StoryData.Player p = story.data().player(player.m_20148_());
                if (player.m_9236_().m_46472_() == Nexus.dimension()) {
                    // beats.add returns true only when the beat is new, so the data is saved only
                    // on the first arrival.
                    if (p.seen("death_revealed") && p.beats.add("nexus_reached")) {
                        story.data().m_77762_();
                    }
                    glassSide(player, p);
                    continue;
                }
                pull(player, p, now);
            }
        }
        EntityAdamWarlock w = warlock;
        // Cleans up when Warlock is already removed or his scheduled time has passed. Once
        // warlockGoesAt is -1, only his removal clears the field.
        if (w != null && (w.m_213877_() || (warlockGoesAt >= 0 && now >= warlockGoesAt))) {
            // Only a still-scripted Warlock is discarded. The betrayed ending turns the script
            // off, so that Warlock stays, though the field is still cleared once he is removed.
            if (!w.m_213877_() && w.isScripted()) w.m_146870_();
            warlock = null;
            warlockGoesAt = -1L;
        }
    }

    // ----- the rift -------------------------------------------------------------------------

    private void pull(ServerPlayer player, StoryData.Player p, long now) {
        // Spectators, players in the air, those in talk, or those outside dimension Level.f_46428_
        // lose their countdown.
        if (!StoryDirector.enabled() || !drawn(p)
                || player.m_9236_().m_46472_() != Level.f_46428_ || player.m_5833_()
                || !player.m_20096_() || story.talking(player)) {
            nextRift.remove(player.m_20148_());
            return;
        }
        // Stones are counted across the fellowship members within 32 blocks; a soul stone among
        // them keeps the rift shut.
        int carried = 0;
        for (ServerPlayer each : story.fellowship(player)) {
            // The player is always counted. Other members must share the dimension and be under 32
            // blocks away, and the negated comparison also skips a NaN distance.
            if (each != player && (each.m_9236_().m_46472_() != player.m_9236_().m_46472_()
                    || !(each.m_20270_(player) < 32.0))) continue;
            // OR-ing bit masks means the same stone held by two members counts once. For example,
            // one member with mind and another with mind and power give a count of 2.
            carried |= InfinityStones.scan(each);
        }
        // Under two distinct stones, or any soul stone at all, resets the countdown.
        if (InfinityStones.count(carried) < STONES_FOR_RIFTS
                || (carried & InfinityStones.bit(EnumInfinityStone.SOUL)) != 0) {
            nextRift.remove(player.m_20148_());
            return;
        }
        Long at = nextRift.get(player.m_20148_());
        if (at == null) {
            // The first rift comes a little while after the conditions are met.
            nextRift.put(player.m_20148_(), now + FIRST_RIFT);
            return;
        }
        if (now < at) return;
        nextRift.put(player.m_20148_(), now + RIFT_EVERY);
        // first is read before the beat is added, so only the first rift gets the long line and
        // the spoken direction.
        rift(player, !p.seen("nexus_rift"));
        p.beats.add("nexus_rift");
        story.data().m_77762_();
    }

    // Opens a gate onto the Nexus in front of the player.
    void rift(ServerPlayer player, boolean first) {
        Director.INSTANCE.openGate(player, new Director.Destination(Nexus.dimension(),
                ARRIVE_X, 120, ARRIVE_Z));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12288_, SoundSource.AMBIENT, 0.8f, 0.5f);
        // The wording depends on whether this is the first rift.
        StoryDirector.line(player, player, (byte) 2, -1, first
                ? "The air in front of you splits. Through it: a grey floor, and every sky there is, all at once."
                : "It's opened again. The grey floor, and every sky.");
        if (first) {
            Talk t = new Talk(player);
            t.pause(80).direction("Where all the worlds touch. It won't stay open long.");
            story.talk(player, t);
        }
    }

    // ----- the barrier ----------------------------------------------------------------------

    @Nullable
    private static EntityInBetweener inBetweener(Level world) {
        Vec3 c = EntityInBetweener.bubbleCentre();
        // Searches a 48-block cube centred on the bubble and takes the first match; the list order
        // decides if there are several.
        List<EntityInBetweener> found = world.m_45976_(EntityInBetweener.class,
                new AABB(c.f_82479_ - 24, c.f_82480_ - 24, c.f_82481_ - 24,
                        c.f_82479_ + 24, c.f_82480_ + 24, c.f_82481_ + 24));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Horizontal distance from the glass at (512.5, -511.5). */
    private static double fromGlass(ServerPlayer player) {
        // Ignores height; glassSide checks height separately against 120.
        double dx = player.m_20185_() - 512.5, dz = player.m_20189_() - -511.5;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void glassSide(ServerPlayer player, StoryData.Player p) {
        // Runs at most once per player, because twoMadeThings marks glass_warlock before anything
        // else.
        if (!StoryDirector.enabled() || !p.seen("death_revealed")
                || p.seen("glass_warlock") || story.talking(player)
                || (warlock != null && !warlock.m_213877_())) return;
        // Only while the In-Betweener wears the gem.
        if (!InBetweenerDirector.INSTANCE.wearsGem()) return;
        // Only players who have met Warlock and not refused him qualify; ALLY and BETRAYED both
        // pass.
        boolean met = p.warlock != StoryData.Stance.UNMET && p.warlock != StoryData.Stance.REFUSED;
        double d = fromGlass(player);
        // The player must stand in a ring 6 to 30 blocks from the glass, and within 12 blocks of
        // height 120.
        if (!met || d > 30 || d < 6 || Math.abs(player.m_20186_() - 120) > 12) return;
        ServerLevel world = player.m_284548_();
        EntityInBetweener him = inBetweener(world);
        if (him == null || him.m_213877_()) return;
        twoMadeThings(player, world, him, p.warlock == StoryData.Stance.BETRAYED);
    }

    /** Spawns a scripted Warlock beside the glass and plays his scene with the In-Betweener. */
    void twoMadeThings(ServerPlayer player, ServerLevel world, EntityInBetweener him, boolean betrayed) {
        story.mark(player, "glass_warlock");
        // He hovers between the glass and the player, a little to one side.
        Vec3 glass = EntityInBetweener.bubbleCentre();
        // Trace with the glass at x 512.5, z -511.5 and the player at x 512.5, z -491.5. off is
        // (0,0,20), toPlayer is (0,0,1), and side is (-1,0,0). Warlock then stands 8.5 toward the
        // player and 3.5 to the side, at x 509, z -503.
        Vec3 off = new Vec3(player.m_20185_() - glass.f_82479_, 0, player.m_20189_() - glass.f_82481_);
        // A player standing exactly over the centre has no direction, so a fixed diagonal is used
        // instead of normalising a zero vector.
        Vec3 toPlayer = off.m_82556_() < 1e-4 ? new Vec3(-1, 0, 1) : off.m_82541_();
        Vec3 side = new Vec3(-toPlayer.f_82481_, 0, toPlayer.f_82479_);
        Vec3 at = glass.m_82549_(toPlayer.m_82490_(8.5)).m_82549_(side.m_82490_(3.5));
        Vec3 post = new Vec3(at.f_82479_, 121.6, at.f_82481_);

        // Overwrites the shared field, so cleanup in tick tracks only this Warlock.
        EntityAdamWarlock w = warlock = new EntityAdamWarlock(world);
        w.script(true);
        w.m_6034_(post.f_82479_, post.f_82480_, post.f_82481_);
        if (betrayed) w.evolve();
        world.m_7967_(w);
        // Facing the glass.
        w.direct(EntityAdamWarlock.State.HOVER, post, glass, 0.10d);
        // Clears any pending removal left from an earlier scene, so it can't discard this new
        // Warlock.
        warlockGoesAt = -1L;

        Talk t = new Talk(player).at(him, 48);
        t.run(() -> {
            // Marks the beat for every listener, not just the triggering player, so none of them
            // triggers a second scene.
            for (ServerPlayer each : t.present()) story.data().player(each.m_20148_())
                    .beats.add("glass_warlock");
            story.data().m_77762_();
        })
                .direction("""
                        Someone is already at the glass, both fists against it. Gold skin. A red \
                        cape.""")
                .pause(30)
                // Turns to the player.
                .run(() -> w.direct(EntityAdamWarlock.State.HOVER, post, player.m_20299_(1f), 0.10d))
                .line((byte) 10, him, "Another one.")
                .line((byte) 10, him, "He's been shouting at my glass about you for an hour.")
                .pause(10)
                .line((byte) 10, him, "He's made, isn't he? You can always tell. They stand like"
                        + " they're waiting to be told what to do.")
                .run(() -> w.direct(EntityAdamWarlock.State.HOVER, post, glass, 0.10d))
                .line((byte) 1, w, "I am not...")
                .line((byte) 10, him, "Order and Chaos made me. Somebody made you. And you're"
                        + " still doing as you're told.")
                .line((byte) 10, him, "At least I'm in a jar. What's your excuse?")
                .pause(30)
                .direction("Warlock has no answer. He looks at you as if you'd said it.")
                .run(() -> w.direct(EntityAdamWarlock.State.HOVER, post, player.m_20299_(1f), 0.10d))
                .ask((byte) 1, w, 8 * 30, 2, new Talk.Choice[]{
                        Talk.say("Leave him alone.", c -> c
                                .line((byte) 10, him,
                                        "Defending him! Oh, that's sweet. You two should get a "
                                                + "jar of your own.")
                                .run(() -> trust(player, 1))),
                        Talk.say("He's got a point.", c -> c
                                .line((byte) 1, w, "You'd know.")
                                .run(() -> trust(player, -1))),
                        Talk.act("(Say nothing.)", c -> c.pause(20))});
        // The devotion remarks fall after the trust choice and before the stance ending.
        Judgement.judged(t, w, Judgement.GLASS);

        // The ending is chosen now, from the stance held when the talk is built.
        boolean ally = story.data().player(player.m_20148_()).warlock == StoryData.Stance.ALLY;
        if (ally) {
            t.line((byte) 1, w, "He has one of the stones on his head. The Magus will come"
                            + " for it, if we leave it there.")
                    .line((byte) 1, w, "He'll want to play. Play. He's bored, not cruel. Just"
                            + " don't step into the glass.")
                    .run(() -> {
                        // Flies up and away, and is removed a few seconds later.
                        Vec3 up = post.m_82549_(toPlayer.m_82490_(-30)).m_82520_(0, 40, 0);
                        w.direct(EntityAdamWarlock.State.HOVER, up,
                                up.m_82549_(toPlayer.m_82490_(-10)), 0.35d);
                        warlockGoesAt = StoryDirector.now() + 6 * 20L;
                    })
                    .pause(40)
                    .line((byte) 10, him, "Friends! How awful. Now. Where were we?");
        } else if (betrayed) {
            t.line((byte) 1, w, "You gave me your word, and broke it. I'm not leaving here"
                            + " empty-handed twice.")
                    .run(() -> {
                        // Leaves the script and stops being calm.
                        w.script(false);
                        w.setCalm(false);
                    });
        } else {
            t.line((byte) 1, w, "Don't deal with him. Whatever he offers you, it's hers by the"
                            + " time it's in your hand.")
                    .run(() -> {
                        // Flies up and away, and is removed a few seconds later.
                        Vec3 up = post.m_82549_(toPlayer.m_82490_(-30)).m_82520_(0, 40, 0);
                        w.direct(EntityAdamWarlock.State.HOVER, up,
                                up.m_82549_(toPlayer.m_82490_(-10)), 0.35d);
                        warlockGoesAt = StoryDirector.now() + 6 * 20L;
                    })
                    .pause(40)
                    .line((byte) 10, him, "Finally. Now. Where were we?");
        }
        t.abandoned(() -> {
            // If the talk is cut short, a non-betrayed Warlock is removed one second later instead
            // of staying.
            if (!betrayed) warlockGoesAt = StoryDirector.now() + 20L;
        });
        story.talk(player, t);
    }

    private void trust(ServerPlayer player, int by) {
        // Applies the same change to every party member.
        for (ServerPlayer each : story.party(player)) {
            story.data().player(each.m_20148_()).trust += by;
        }
        story.data().m_77762_();
    }

    /** Debug: opens a rift and forces the glass scene. Null when the action isn't ours. */
    @Nullable
    String command(ServerPlayer player, String action, String[] args) {
        StoryData.Player p = story.data().player(player.m_20148_());
        switch (action) {
            case "rift" -> {
                // Sets the beats that draw the player to the Nexus.
                p.beats.add("death_revealed");
                p.beats.add("champion_debt");
                // Removing nexus_reached makes drawn true again, so pull will keep opening rifts
                // afterwards.
                p.beats.remove("nexus_reached");
                story.data().m_77762_();
                rift(player, true);
                return "A rift onto the Nexus.";
            }
            case "glass" -> {
                ServerLevel world = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
                // The scene needs the player already in the Nexus with an In-Betweener found near
                // the bubble.
                EntityInBetweener him = world != null && player.m_9236_().m_46472_() == Nexus.dimension()
                        ? inBetweener(world) : null;
                if (him == null) return "Go to the Nexus first (/eternity nexus).";
                p.beats.add("death_revealed");
                // Removing the beat lets the scene be replayed.
                p.beats.remove("glass_warlock");
                story.data().m_77762_();
                // Any earlier Warlock is discarded first, so only one is in the world.
                if (warlock != null) {
                    warlock.m_146870_();
                    warlock = null;
                }
                story.hush(player);
                // Only a first argument of exactly "betrayed" gives the betrayed variant.
                twoMadeThings(player, world, him, args.length > 0 && "betrayed".equals(args[0]));
                return "Warlock is at the glass.";
            }
            default -> {
                // Null tells the caller this action belongs to another handler.
                return null;
            }
        }
    }
}
