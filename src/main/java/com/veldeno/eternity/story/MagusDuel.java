/*
 * Scripts a server-side duel between two actors as a fixed tick schedule. The constructor
 * registers every keyframe and span on one Timeline up front, and tick() advances it until it
 * finishes or either actor is gone. Keyframes fire once to start a move and capture its endpoints
 * into the shared fields wFrom/wTo, mFrom/mTo, dir and side. Spans then read those fields each
 * tick to move an actor along an easing curve. Every hit, glow and beam goes to the dimension as
 * an effect message, while block breaking and player knockback happen directly on the server
 * world.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.SovereignStation;

import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The scripted duel between Warlock and Magus, laid out as keyframes on a {@link Timeline}.
 * Every blow is sent to clients as an effect message; blocks are smashed on the server.
 */
final class MagusDuel {

    private final ServerLevel world;
    private final EntityAdamWarlock w;
    private final EntityMagus m;
    /**
     * Filled once by the constructor and only advanced afterwards; keyframes are keyed by absolute
     * tick, not by call order.
     */
    private final Timeline line = new Timeline();
    private final Random rand = new Random();
    private final ResourceKey<Level> dim;

    // Motion endpoints, bound at the keyframe that starts each move.
    private Vec3 wFrom, wTo;
    private Vec3 mFrom, mTo;
    /**
     * dir is the current strike or flight direction and side its horizontal perpendicular; later
     * keyframes reuse both, e.g. side is set at tick 275 and drives the backhand at 288.
     */
    private Vec3 dir, side;

    /**
     * Fixed impact point that Warlock is driven into and that Magus later descends toward.
     */
    private final Vec3 crater;
    /**
     * Tick at which Warlock reaches the crater (336 with the current numbers); written by theTurn
     * and read by theFall.
     */
    private int landing;

    /** Schedules the whole duel on {@code line}; {@code done} runs at its end. */
    MagusDuel(ServerLevel world, EntityAdamWarlock w, EntityMagus m, Runnable done) {
        this.world = world;
        this.w = w;
        this.m = m;
        this.dim = world.m_46472_();
        this.crater = new Vec3(199.5, 100.0, 1.5);

        flare();
        firstBlood();
        throughTheRoof();
        theBeam();
        theTurn();
        // Must stay after theTurn, because theFall reads landing; called earlier it would schedule
        // the impact at tick 0.
        theFall(done);
    }

    boolean tick() {
        // Either actor's removal check ends the duel at once with false, without firing the
        // remaining keyframes or done.
        if (w.m_213877_() || m.m_213877_()) return false;
        return line.tick();
    }

    void stop() {
        line.stop();
    }

    private void flare() {
        line.at(0, () -> {
            w.puppet(true);
            w.perform(EntityAdamWarlock.State.FLARE);
            // Captures the start so the span below can rise 1.6 blocks straight up over ticks 0 to
            // 26.
            wFrom = w.m_20182_();
            wTo = wFrom.m_82520_(0, 1.6, 0);
            m.rest(EntityMagus.Pose.REGARD).perform(EntityMagus.Pose.REGARD);
            m.watch(w);
            fx((byte) 33, w.chest(), new Vec3(4.0, 0, 0), w.m_19879_(), 26);
            sound(w.chest(), SoundEvents.f_12288_, 2.5f, 1.3f);
            sound(w.chest(), SoundEvents.f_11868_, 2.0f, 0.6f);
        });
        line.span(0, 26, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.smooth(k)), eyes(m)));
        line.at(26, () -> {
            w.evolve();
            fx((byte) 40, w.chest(), new Vec3(10.0, 0, 0), w.m_19879_(), 40);
            fx((byte) 30, w.chest(), new Vec3(0, 1, 0), 0, 22);
            sound(w.chest(), SoundEvents.f_11913_, 3.0f, 0.7f);
            sound(w.chest(), EternitySounds.COMET_BLAST.get(), 3.0f, 1.3f);
            sound(w.chest(), SoundEvents.f_11894_, 1.6f, 1.7f);
            // Shatter the mirror panes outward, away from Warlock.
            for (BlockPos pane : SovereignStation.mirrors()) {
                // Unit vector from Warlock's chest to the pane's centre, so each pane is flung
                // away from him at speed 0.25, and one in three becomes flying debris.
                Vec3 out = Vec3.m_82528_(pane).m_82520_(0.5, 0.5, 0.5).m_82546_(w.chest()).m_82541_();
                smash(pane, out.m_82490_(0.25), rand.nextInt(3) == 0);
            }
            StoryDirector.shout(w, (byte) 1, w.m_19879_(), "You don't get to be me.", 96.0);
        });
        // Hover from 26 to 56 around the raised point with a 0.04-block vertical bob.
        line.span(26, 56, k -> w.place(wTo.m_82520_(0, Math.sin(k * 30.0) * 0.04, 0), eyes(m)));
    }

    private void firstBlood() {
        line.at(56, () -> w.perform(EntityAdamWarlock.State.WINDUP));
        line.span(56, 66, k -> w.place(w.m_20182_(), eyes(m))); // windup settle
        line.at(67, () -> {
            w.perform(EntityAdamWarlock.State.FLYBY);
            wFrom = w.m_20182_();
            // Horizontal direction from Magus back toward Warlock, so wTo lands 1.1 blocks in
            // front of Magus on Warlock's side.
            Vec3 toward = flat(wFrom.m_82546_(m.m_20182_()));
            wTo = m.m_20182_().m_82549_(toward.m_82490_(1.1));
            sound(wFrom, EternitySounds.COMET_FLYBY.get(), 3.0f, 1.6f);
            fx((byte) 30, w.chest(), wTo.m_82546_(wFrom), 0, 14);
        });
        // The in easing accelerates the dash, so the contact at tick 71 comes at full speed.
        line.span(67, 71, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.in(k)), eyes(m)));
        line.at(71, () -> {
            mFrom = m.m_20182_();
            // Magus is knocked toward a fixed point, and dir records that line so the wall break
            // at 79 continues along it.
            mTo = new Vec3(189.5, 103.5, -10.5);
            dir = mTo.m_82546_(mFrom).m_82541_();
            hit((byte) 31, chest(m), dir, m, 1);
            sound(chest(m), SoundEvents.f_12313_, 3.0f, 0.5f);
            sound(chest(m), SoundEvents.f_11913_, 2.5f, 1.1f);
            m.perform(EntityMagus.Pose.STAGGER);
            w.perform(EntityAdamWarlock.State.TURN);
        });
        line.span(71, 79, k -> m.place(Timeline.lerp(mFrom, mTo, Timeline.out(k)), eyes(w)));
        // Starts a tick after the knockback and keeps Warlock in place, facing Magus, until 80.
        line.span(72, 80, k -> w.place(w.m_20182_(), eyes(m)));
        line.at(79, () -> {
            // Magus hits the wall behind him and it crumbles.
            Vec3 wall = mTo.m_82549_(dir.m_82490_(1.6));
            hit((byte) 31, wall, dir, null, 2);
            sound(wall, SoundEvents.f_11913_, 3.0f, 0.9f);
            sound(wall, SoundEvents.f_11668_, 1.5f, 0.5f);
            crumble(BlockPos.m_274446_(wall), 2.2, dir.m_82490_(-0.35));
            m.rest(EntityMagus.Pose.GUARD).perform(EntityMagus.Pose.GUARD);
        });
    }

    private void throughTheRoof() {
        line.at(84, () -> {
            w.perform(EntityAdamWarlock.State.FLYBY);
            wFrom = w.m_20182_();
            // Horizontal direction toward Magus; Warlock stops 1.5 blocks short of him.
            dir = flat(m.m_20182_().m_82546_(wFrom));
            wTo = m.m_20182_().m_82546_(dir.m_82490_(1.5));
            sound(wFrom, EternitySounds.COMET_FLYBY.get(), 3.0f, 1.8f);
        });
        line.span(84, 88, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.in(k)), eyes(m)));
        line.at(88, () -> w.perform(EntityAdamWarlock.State.COMBO));
        line.span(88, 108, k -> w.place(w.m_20182_(), eyes(m)));
        // Two jolts land during the combo hold (88 to 108), knocking Magus 0.45 and then 0.8
        // blocks.
        jolt(94, 0, 0.45);
        jolt(100, 1, 0.8);
        // Uppercut at 108; the dome breach, Warlock's rise and Magus's recovery are all timed from
        // it.
        int upper = 108;
        line.at(upper, () -> {
            hit((byte) 31, chest(m).m_82520_(0, -0.3, 0), new Vec3(0, 1, 0), m, 2);
            sound(chest(m), SoundEvents.f_11913_, 3.0f, 0.8f);
            sound(chest(m), SoundEvents.f_12314_, 3.0f, 0.5f);
            m.perform(EntityMagus.Pose.FLUNG);
            mFrom = m.m_20182_();
            mTo = new Vec3(192.5, 136.0, -5.5);
        });
        // A null look target is passed while Magus is flung upward, instead of turning him toward
        // Warlock.
        line.span(upper, upper + 14, k -> m.place(Timeline.lerp(mFrom, mTo, Timeline.out(k)), null));
        // Breach at tick 111, three ticks into Magus's upward flight.
        int breach = upper + 3;
        // The dome cap breaks in four batches, one per tick.
        List<BlockPos> cap = SovereignStation.domeCap(18, world.m_46467_());
        line.at(breach, () -> {
            Vec3 top = new Vec3(196, 120, 0);
            fx((byte) 73, top, new Vec3(12, 0, 0), 0, 44);
            sound(top, SoundEvents.f_11913_, 6.0f, 0.5f);
            sound(top, SoundEvents.f_11913_, 6.0f, 0.75f);
            sound(top, SoundEvents.f_12090_, 5.0f, 0.8f);
            sound(top, SoundEvents.f_11983_, 4.0f, 0.6f);
            sound(top, EternitySounds.COMET_IMPACT.get(), 5.0f, 0.9f);
        });
        for (int part = 0; part < 4; part++) {
            // Integer split into four contiguous slices covering every index once; with 10 blocks
            // the slices are 0-2, 2-5, 5-7 and 7-10.
            int from = cap.size() * part / 4;
            int to = cap.size() * (part + 1) / 4;
            line.at(breach + part, () -> {
                Vec3 middle = new Vec3(196.5, 108, 0.5);
                for (int i = from; i < to; i++) {
                    BlockPos p = cap.get(i);
                    Vec3 away = Vec3.m_82528_(p).m_82520_(0.5, 0.5, 0.5).m_82546_(middle).m_82541_();
                    // Outward speed is random between 0.5 and 1.4 plus a 0.3 upward lift, and
                    // every third block becomes falling debris.
                    smash(p, away.m_82490_(0.5 + rand.nextDouble() * 0.9).m_82520_(0, 0.3, 0),
                            i % 3 == 0);
                }
            });
        }
        // Warlock follows upward at 112 and reaches his fixed point at 126.
        line.at(upper + 4, () -> {
            w.perform(EntityAdamWarlock.State.RISE);
            wFrom = w.m_20182_();
            wTo = new Vec3(199.5, 133, 3.5);
            sound(wFrom, EternitySounds.COMET_FLYBY.get(), 3.0f, 1.4f);
            fx((byte) 30, w.chest(), new Vec3(0, 1, 0), 0, 18);
        });
        line.span(upper + 4, upper + 18, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.smooth(k)), eyes(m)));
        line.at(upper + 14, () -> {
            m.perform(EntityMagus.Pose.GUARD);
            mFrom = m.m_20182_();
            // After the flight ends at 122, Magus sinks 1.5 blocks and shifts 0.5 on x and z over
            // ticks 122 to 138.
            mTo = mFrom.m_82520_(0.5, -1.5, 0.5);
            fx((byte) 32, chest(m), new Vec3(5.0, 0, 0), 0, 20);
        });
        line.span(upper + 14, upper + 30, k -> {
            m.place(Timeline.lerp(mFrom, mTo, Timeline.smooth(k)), eyes(w));
        });
        line.at(upper + 19, () -> {
            w.perform(EntityAdamWarlock.State.HOVER);
            fx((byte) 32, w.chest(), new Vec3(5.0, 0, 0), 0, 20);
        });
        line.span(upper + 19, upper + 30, k -> w.place(w.m_20182_(), eyes(m)));
    }

    /** A combo hit that knocks Magus back by {@code back} and carries Warlock along with him. */
    private void jolt(int at, int kind, double back) {
        line.at(at, () -> {
            // Horizontal direction from Warlock to Magus, read when the keyframe fires rather than
            // when it is scheduled.
            Vec3 d = flat(m.m_20182_().m_82546_(w.m_20182_()));
            // The hit flash sits 0.3 blocks in front of Magus's chest, on Warlock's side.
            hit((byte) 31, chest(m).m_82546_(d.m_82490_(0.3)), d, m, kind);
            sound(chest(m), kind == 0 ? SoundEvents.f_12316_ : SoundEvents.f_12313_, 2.5f, 0.6f);
            m.perform(EntityMagus.Pose.STAGGER);
            mFrom = m.m_20182_();
            mTo = mFrom.m_82549_(d.m_82490_(back));
            wFrom = w.m_20182_();
        });
        line.span(at, at + 3, k -> {
            m.place(Timeline.lerp(mFrom, mTo, Timeline.out(k)), eyes(w));
            // Warlock moves by the same offset as Magus over the same three ticks, so their
            // spacing stays unchanged through the knock.
            w.place(Timeline.lerp(wFrom, wFrom.m_82549_(mTo.m_82546_(mFrom)), Timeline.out(k)), eyes(m));
        });
    }

    private void theBeam() {
        // Beam starts at 138, charges at 164 and ends at 204.
        int start = 138;
        int charge = start + 26;
        int end = charge + 40;
        line.at(start - 4, () -> StoryDirector.shout(w, (byte) 1, w.m_19879_(),
                "You're not what I become. You're nothing!", 160.0));
        line.at(start, () -> {
            w.perform(EntityAdamWarlock.State.BEAM);
            fx((byte) 33, hands(), new Vec3(3.0, 0, 0), w.m_19879_(), 26);
            sound(w.chest(), SoundEvents.f_11868_, 3.0f, 1.4f);
        });
        // Holds Warlock in place, facing Magus, until 216, a little past the beam's end.
        line.span(start, end + 12, k -> w.place(w.m_20182_(), eyes(m)));
        line.at(charge - 4, () -> {
            m.perform(EntityMagus.Pose.BLOCK);
            m.faceNow(w.chest());
        });
        line.at(charge, () -> {
            mFrom = m.m_20182_();
            // Pushes Magus 3.2 blocks straight away from Warlock, vertical component included.
            mTo = mFrom.m_82549_(m.m_20182_().m_82546_(w.m_20182_()).m_82541_().m_82490_(3.2));
            sound(w.chest(), SoundEvents.f_11860_, 4.0f, 0.6f);
            sound(w.chest(), SoundEvents.f_12001_, 3.0f, 0.5f);
        });
        // Magus is pushed back while catching the beam in his palm.
        line.span(charge, end, k -> {
            // Scaling k by 1.6 and clamping to 1 finishes the push at k = 0.625; Magus then holds
            // there for the rest of the beam.
            m.place(Timeline.lerp(mFrom, mTo, Timeline.out(Math.min(1f, k * 1.6f))), w.chest());
            Vec3 from = hands();
            Vec3 palm = m.palm();
            // Beam segment from Warlock's hands to Magus's palm, resent every tick, with the
            // current tick in the id slot.
            fx((byte) 36, from, palm, line.now(), 3);
            // A palm impact every 5 ticks and a sound pair every 8 ticks.
            if (line.now() % 5 == 0) {
                hit((byte) 70, palm, palm.m_82546_(from), null, 0);
            }
            if (line.now() % 8 == 0) {
                sound(palm, SoundEvents.f_12031_, 2.0f, 0.5f);
                sound(palm, SoundEvents.f_12001_, 1.5f, 0.6f);
            }
        });
        line.at(end + 6, () -> {
            m.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.FLOAT);
        });
        line.at(end + 14, () -> StoryDirector.shout(m, (byte) 14,
                m.m_19879_(), "Are you finished?", 160.0));
    }

    private void theTurn() {
        // Windup at 226, dash at 237, catch at 241.
        int windup = 226;
        int go = windup + 11;
        int caught = go + 4;
        line.at(windup, () -> w.perform(EntityAdamWarlock.State.WINDUP));
        line.span(windup, go - 1, k -> w.place(w.m_20182_(), eyes(m)));
        line.at(go, () -> {
            w.perform(EntityAdamWarlock.State.FLYBY);
            wFrom = w.m_20182_();
            dir = m.m_20182_().m_82546_(wFrom).m_82541_();
            // Unlike the earlier dashes, dir here keeps its vertical part; Warlock stops 1.35
            // blocks short of Magus.
            wTo = m.m_20182_().m_82546_(dir.m_82490_(1.35));
            sound(wFrom, EternitySounds.COMET_FLYBY.get(), 3.0f, 1.9f);
            fx((byte) 30, w.chest(), dir, 0, 14);
        });
        line.span(go, caught, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.in(k)), eyes(m)));
        // Magus takes the catch pose at 240, one tick before contact.
        line.at(caught - 1, () -> {
            m.rest(EntityMagus.Pose.GUARD).perform(EntityMagus.Pose.CATCH);
            m.faceNow(w.chest());
        });
        line.at(caught, () -> {
            w.perform(EntityAdamWarlock.State.CAUGHT);
            // The flash sits midway between the two chests and is aimed back against the dash.
            Vec3 mid = chest(w).m_82549_(chest(m)).m_82490_(0.5);
            hit((byte) 70, mid, dir.m_82490_(-1), null, 1);
            fx((byte) 32, mid, new Vec3(7.0, 0, 0), 0, 24);
            sound(mid, SoundEvents.f_11668_, 2.5f, 0.5f);
            sound(mid, SoundEvents.f_11913_, 2.0f, 1.3f);
        });
        // Both actors are held in place from 241 to 263 while Magus speaks.
        line.span(caught, caught + 22, k -> {
            w.place(wTo, eyes(m));
            m.place(m.m_20182_(), w.chest());
        });
        line.at(caught + 6, () -> StoryDirector.shout(m, (byte) 14, m.m_19879_(),
                "I remember this. I threw this punch, a long time ago.", 160.0));

        // Palm strike straight back along the flight line.
        int palm = caught + 22;
        int palmHit = palm + 5;
        line.at(palm, () -> m.perform(EntityMagus.Pose.PALM));
        // The direction is passed as a Supplier so it is read when the blow fires at 268, not at
        // scheduling time when dir and side are still unset.
        blow(palmHit, () -> dir, 3.2, 5, 1);
        // Blink behind him, then a backhand to the side.
        int out1 = palmHit + 3;
        int in1 = out1 + 4;
        int back = in1 + 6;
        line.at(out1, () -> m.perform(EntityMagus.Pose.BLINK_OUT));
        line.at(in1, () -> {
            // Rotates dir 90 degrees in the horizontal plane; dir (1,0,0) gives side (0,0,1).
            side = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();
            // Reappears 1.5 blocks past Warlock along dir, 0.9 to the other side and 0.2 lower.
            m.blink(wTo.m_82549_(dir.m_82490_(1.5)).m_82546_(side.m_82490_(0.9)).m_82520_(0, -0.2, 0), w.chest(), false);
        });
        int backHit = back + 7;
        line.at(back, () -> {
            m.faceNow(w.chest());
            m.perform(EntityMagus.Pose.BACKHAND);
        });
        // Backhand at 288 throws Warlock 5.5 blocks along side over 15 ticks.
        blow(backHit, () -> side, 5.5, 15, 1);
        // Blink beside him, then a knee that lifts him.
        int out2 = backHit + 2;
        int in2 = out2 + 4;
        int knee = in2 + 2;
        int kneeHit = knee + 6;
        line.at(out2, () -> m.perform(EntityMagus.Pose.BLINK_OUT));
        // Reappears at 294, 1.1 blocks to the side of Warlock's last thrown position and 0.4
        // lower.
        line.at(in2, () -> m.blink(
                wTo.m_82549_(side.m_82490_(1.1)).m_82520_(0, -0.4, 0), w.chest(), false));
        line.at(knee, () -> {
            m.faceNow(w.chest());
            m.perform(EntityMagus.Pose.KNEE);
        });
        line.at(kneeHit, () -> {
            hit((byte) 70, chest(w).m_82520_(0, -0.4, 0), new Vec3(0, 1, 0), w, 1);
            sound(chest(w), SoundEvents.f_12314_, 3.0f, 0.5f);
            sound(chest(w), SoundEvents.f_12323_, 2.0f, 0.7f);
            w.perform(EntityAdamWarlock.State.STAGGER);
            wFrom = w.m_20182_();
            // The knee at 302 lifts Warlock 1.8 blocks and nudges him 0.3 along side over six
            // ticks.
            wTo = wFrom.m_82520_(0, 1.8, 0).m_82549_(side.m_82490_(0.3));
        });
        line.span(kneeHit, kneeHit + 6, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.out(k)), eyes(m)));

        // Blink above him, then the hammer that drives him down.
        int out3 = kneeHit + 4;
        int in3 = out3 + 4;
        int hammer = in3 + 6;
        line.at(out3, () -> m.perform(EntityMagus.Pose.BLINK_OUT));
        // Reappears at 310, 2.5 blocks above the lifted point and 0.6 back along dir.
        line.at(in3, () -> m.blink(
                wTo.m_82520_(0, 2.5, 0).m_82546_(dir.m_82490_(0.6)), w.chest(), false));
        line.at(hammer, () -> {
            m.faceNow(w.chest());
            m.perform(EntityMagus.Pose.HAMMER);
        });
        // Warlock hangs in the air until the hammer lands.
        line.span(kneeHit + 7, hammer + 10, k -> w.place(wTo.m_82520_(0, Math.sin(k * 12.0) * 0.05, 0), eyes(m)));
        // Hammer lands at 326, ten ticks after the pose starts.
        int fall = hammer + 10;
        line.at(fall, () -> {
            hit((byte) 70, w.m_20182_().m_82520_(0, 2.0, 0), new Vec3(0, -1, 0), w, 2);
            sound(w.chest(), SoundEvents.f_11913_, 4.0f, 0.6f);
            sound(w.chest(), SoundEvents.f_11668_, 2.0f, 0.4f);
            w.perform(EntityAdamWarlock.State.STAGGER);
            wFrom = w.m_20182_();
        });
        // The in easing accelerates the drop into the crater over ticks 326 to 336.
        line.span(fall, fall + 10, k -> w.place(Timeline.lerp(wFrom, crater, Timeline.in(k)), null));
        // Read by theFall; with the numbers above, landing is 336.
        landing = fall + 10;
    }

    /** A strike that throws Warlock {@code far} blocks along {@code way} over {@code ticks} ticks. */
    private void blow(int at, Supplier<Vec3> way,
                      double far, int ticks, int kind) {
        line.at(at, () -> {
            Vec3 d = way.get();
            hit((byte) 70, chest(w), d, w, kind);
            sound(chest(w), SoundEvents.f_12314_, 3.0f, 0.6f);
            sound(chest(w), SoundEvents.f_11913_, 1.8f, 1.4f);
            w.perform(EntityAdamWarlock.State.STAGGER);
            wFrom = w.m_20182_();
            // Target is far blocks along the supplied direction plus 0.2 up, e.g. 3.2 along dir
            // for the palm strike.
            wTo = wFrom.m_82549_(d.m_82490_(far)).m_82520_(0, 0.2, 0);
        });
        // The out easing starts fast and settles, so the throw decelerates into its end point.
        line.span(at, at + ticks, k -> w.place(Timeline.lerp(wFrom, wTo, Timeline.out(k)), eyes(m)));
    }

    private void theFall(Runnable done) {
        int land = landing;
        line.at(land, () -> {
            w.perform(EntityAdamWarlock.State.DOWNED);
            // Pins Warlock in the crater, facing a point 4 blocks toward negative x.
            w.place(crater, crater.m_82520_(-4, 0, 0));
            // Radius 2.6 clears a disc of 21 blocks: every offset in -2..2 on x and z except the
            // four corners.
            crater(BlockPos.m_274446_(crater), 2.6);
            fx((byte) 38, crater, new Vec3(9.0, 0, 0), 0, 30);
            hit((byte) 70, crater.m_82520_(0, 0.6, 0), new Vec3(0, 1, 0), null, 2);
            sound(crater, SoundEvents.f_11913_, 5.0f, 0.45f);
            sound(crater, EternitySounds.COMET_IMPACT.get(), 4.0f, 0.8f);
            sound(crater, SoundEvents.f_11668_, 2.0f, 0.3f);
            // Knock nearby players away from the impact.
            for (Player p : world.m_6907_()) {
                // Distance to the crater point; only players within 8 blocks are pushed.
                double d = Math.sqrt(p.m_20275_(crater.f_82479_, crater.f_82480_, crater.f_82481_));
                if (d < 8.0 && !p.m_5833_()) {
                    Vec3 away = flat(p.m_20182_().m_82546_(crater));
                    // Push falls off linearly, e.g. a player 4 blocks away gets 0.45 horizontally
                    // and 0.175 upward.
                    double push = 0.9 * (1.0 - d / 8.0);
                    p.m_20256_(p.m_20184_().m_82520_(away.f_82479_ * push, 0, 0));
                    p.m_20256_(p.m_20184_().m_82520_(0, 0.35 * (1.0 - d / 8.0), 0));
                    p.m_20256_(p.m_20184_().m_82520_(0, 0, away.f_82481_ * push));
                    // Marks the player so the changed motion is sent to their client.
                    p.f_19864_ = true;
                }
            }
            m.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.FLOAT);
            m.watch(w);
        });
        // Keeps Warlock pinned in the crater from 336 to 356.
        line.span(land, land + 20, k -> w.place(crater, crater.m_82520_(-4, 0, 0)));
        line.at(land + 12, () -> w.spent());
        line.at(land + 18, () -> StoryDirector.shout(m, (byte) 2, -1,
                "He looks down at what is left of Warlock for a long moment. Then he comes down after him.", 160.0));
        // Descent runs 366 to 422 and ends 2.1 blocks west, 1.2 up and 0.4 north of the crater.
        int descend = land + 30;
        int arrive = descend + 56;
        line.at(descend, () -> {
            m.perform(EntityMagus.Pose.DESCEND);
            mFrom = m.m_20182_();
            mTo = crater.m_82520_(-2.1, 1.2, -0.4);
        });
        line.span(descend, arrive, k -> {
            Vec3 to = Timeline.lerp(mFrom, mTo, Timeline.smooth(k));
            m.place(to, w.m_20182_().m_82520_(0, 0.4, 0));
        });
        // Pins Warlock again from 357 to 424 while Magus descends, with no look target.
        line.span(land + 21, arrive + 2, k -> w.place(crater, null));
        // The duel's completion callback fires at tick 426, after Magus settles.
        line.at(arrive + 4, () -> {
            m.rest(EntityMagus.Pose.FLOAT).perform(EntityMagus.Pose.FLOAT);
            done.run();
        });
    }

    // -- world surgery -------------------------------------------------------------------

    /** Removes a block with break particles; if {@code whole}, it also flies off as falling debris. */
    private void smash(BlockPos pos, Vec3 fling, boolean whole) {
        BlockState state = world.m_8055_(pos);
        // Air is skipped, so smashing the same position twice does nothing the second time.
        if (state.m_60734_() == Blocks.f_50016_) return;
        // Flag 2 sends the change to clients without neighbour updates.
        world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        int id = Block.m_49956_(state);
        // Roughly one break in four uses the block-destroy level event; the rest spawn 6 block
        // particles.
        if (rand.nextInt(4) == 0) {
            world.m_46796_(2001, pos, id); // LEVEL_EVENT_PARTICLES_DESTROY_BLOCK
        } else {
            world.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 6, 0.3, 0.3, 0.3, 0.15);
        }
        if (whole) {
            // Debris is built from the state read before removal, so it keeps the original block's
            // look.
            FallingBlockEntity debris = FallingBlockEntity.m_201971_(world, pos, state);
            debris.m_20242_(true);
            debris.f_31943_ = false;
            debris.f_31942_ = 1;
            // Each velocity axis is overwritten with fling's component, replacing any starting
            // motion.
            debris.m_20256_(debris.m_20184_().m_193103_(Direction.Axis.X, fling.f_82479_));
            debris.m_20256_(debris.m_20184_().m_193103_(Direction.Axis.Y, fling.f_82480_));
            debris.m_20256_(debris.m_20184_().m_193103_(Direction.Axis.Z, fling.f_82481_));
        }
    }

    /** Smashes every block within {@code reach} of {@code at} that lies above y 100. */
    private void crumble(BlockPos at, double reach, Vec3 fling) {
        // The search cube is rounded up, e.g. reach 2.2 gives r = 3, and the distance test then
        // trims it to a ball.
        int r = Mth.m_14165_(reach);
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-r, -r, -r), at.m_7918_(r, r, r))) {
            // Blocks at y 100 or below are kept, so an impact never cuts below that height.
            if (p.m_123331_(at) <= reach * reach && p.m_123342_() > 100) {
                // Position is copied because this range's iterator reuses one mutable position;
                // the fling gets a small random jitter, and one in three becomes debris.
                smash(p.m_7949_(), fling.m_82549_(new Vec3(rand.nextGaussian(), rand.nextGaussian(),
                        rand.nextGaussian()).m_82490_(0.12)), rand.nextInt(3) == 0);
            }
        }
    }

    /** Blasts a flat disc of blocks of radius {@code reach} upward around {@code at}. */
    private void crater(BlockPos at, double reach) {
        int r = Mth.m_14165_(reach);
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Squared comparison; offsets beyond the radius are skipped.
                if (x * x + z * z > reach * reach) continue;
                BlockPos p = at.m_7918_(x, 0, z);
                // Pieces move slightly outward from the centre and mostly upward at 0.45 to 0.95;
                // half become debris.
                Vec3 up = new Vec3(x, 0, z).m_82490_(0.08)
                        .m_82520_(rand.nextGaussian() * 0.05, 0.45 + rand.nextDouble() * 0.5,
                                rand.nextGaussian() * 0.05);
                smash(p, up, rand.nextInt(2) == 0);
            }
        }
    }

    // -- FX writers ----------------------------------------------------------------------

    private void hit(byte type, Vec3 at, Vec3 way, Entity struck, int kind) {
        // A null target is sent as id -1, and kind travels in the message's last int slot.
        fx(type, at, way, struck == null ? -1 : struck.m_19879_(), kind);
    }

    private void fx(byte type, Vec3 at, Vec3 to, int id, int time) {
        // Broadcast to the whole dimension this duel started in, not only to nearby players.
        EternityNetwork.sendToDimension(new MsgTribunalFx(type,
                at.f_82479_, at.f_82480_, at.f_82481_,
                to.f_82479_, to.f_82480_, to.f_82481_, id, time), dim);
    }

    private void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // With no source player, the sound is played for everyone in range, in the hostile
        // category.
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static Vec3 eyes(Entity e) {
        return e.m_20299_(1);
    }

    private static Vec3 chest(Entity e) {
        // Chest height is 62% of the entity's height above its position, e.g. 1.116 for a 1.8-tall
        // entity.
        return e.m_20182_().m_82520_(0, e.m_20206_() * 0.62, 0);
    }

    private Vec3 hands() {
        float yaw = (float) Math.toRadians(w.m_146908_());
        float pitch = (float) Math.toRadians(w.m_146909_());
        // Standard look vector from yaw and pitch; the beam origin is 0.95 blocks ahead of
        // Warlock's chest along it.
        Vec3 look = new Vec3(-Mth.m_14031_(yaw) * Mth.m_14089_(pitch), -Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
        return w.chest().m_82549_(look.m_82490_(0.95));
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A near-zero horizontal vector falls back to +x instead of normalizing zero.
        return f.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
    }
}
