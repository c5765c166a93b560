/*
 * Keeps the client's copy of the server's lock and of the current test of will, and acts on it
 * from four events. Each client tick counts down and watches the jump key, movement input is
 * zeroed, interaction keys are cancelled, and the HUD draws the haze, the countdown and the test
 * bar. setLocked, startResistance and finishResistance are the entry points from outside, and they
 * only set fields the handlers read.
 */
package com.veldeno.eternity.stones.client;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.stones.network.MsgMindControlAct;
import com.veldeno.eternity.stones.network.MsgMindControlResistance;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The controlled player's side of mind control: while the lock holds, their own movement and
 * hands are not theirs, and a golden haze shows how long the hold lasts. Now and then the
 * server offers a test of will: a bar fills over {@code duration} ticks, and pressing jump
 * while it is inside the window answers with {@link MsgMindControlAct#resist}.
 */
@OnlyIn(Dist.CLIENT)
public final class MindControlLock {

    public static final MindControlLock INSTANCE = new MindControlLock();

    private boolean locked;
    /**
     * Refreshed from the server once a second and counted down locally between refreshes.
     */
    private int remainingTicks;

    /** The test under way, or null. */
    @Nullable
    private MsgMindControlResistance test;
    /**
     * Ticks since the test began; this count, not wall time, is what gets sent as the answer.
     */
    private int elapsed;
    /**
     * Keeps the answer to one per test.
     */
    private boolean answered;
    /** Ticks left of the "the test is over" fade; 0 when none. */
    private int finished;

    private MindControlLock() {
    }

    public void setLocked(boolean locked, int remainingTicks) {
        this.locked = locked;
        this.remainingTicks = remainingTicks;
        // Unlocking drops a test in progress, so no bar is left on screen.
        if (!locked) {
            this.test = null;
        }
    }

    public void startResistance(MsgMindControlResistance message) {
        // A new test replaces any old one and starts its count at 0.
        this.test = message;
        this.elapsed = 0;
        this.answered = false;
        this.finished = 0;
    }

    /** The server has judged the answer. */
    public void finishResistance() {
        this.test = null;
        this.finished = 20;
    }

    private void answer(int elapsed) {
        // Only the first call per test sends; later presses and the timeout are ignored.
        if (test == null || answered) return;
        answered = true;
        EternityNetwork.sendToServer(MsgMindControlAct.resist(test.token, elapsed));
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null || mc.m_91104_()) return;
        // The fade runs out even after the lock is gone.
        if (finished > 0) finished--;
        if (!locked) return;
        if (remainingTicks > 0) remainingTicks--;
        // Between tests the jump key is drained every tick, one queued press per loop pass, until
        // none is left.
        if (test == null) {
            // Presses between tests answer nothing; let none wait for the next test.
            while (mc.f_91066_.f_92089_.m_90859_()) {
            }
            return;
        }
        // Jump is the key of the will; the lock leaves it no other use.
        if (mc.f_91066_.f_92089_.m_90859_()) answer(elapsed);
        // Counted after the press check, so a press on the test's first tick answers 0; with a
        // 60-tick test the timeout sends 61, past any window the server opens, which counts as a
        // loss.
        elapsed++;
        // Not answered in time: the test is lost.
        if (elapsed > test.duration) answer(elapsed);
    }

    @SubscribeEvent
    public void onInput(MovementInputUpdateEvent event) {
        if (!locked || event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        Input input = event.getInput();
        // Zeroing both axes and every key flag leaves the local player no movement; other players'
        // input passes through untouched.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108568_ = input.f_108569_ = input.f_108570_ = input.f_108571_ = input.f_108572_ = input.f_108573_ = false;
    }

    @SubscribeEvent
    public void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // Neither attack, use nor pick reaches the world while the mind is held.
        if (locked) {
            // The swing is suppressed as well, so nothing of the action shows.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!locked || mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int w = g.m_280182_();
        int h = g.m_280206_();

        // A golden haze at the edges.
        g.m_280024_(0, 0, w, h / 5, 0x50FFB52E, 0x00FFB52E);
        g.m_280024_(0, h - h / 5, w, h, 0x00FFB52E, 0x50FFB52E);
        g.m_280137_(font, "YOUR MIND IS NOT YOUR OWN", w / 2, 14, 0xFFFFD86A);
        // Adding 19 before dividing rounds up: 21 ticks show 2 s, 20 ticks show 1 s, 0 shows 0 s.
        g.m_280137_(font, "Released in " + (remainingTicks + 19) / 20 + " s", w / 2, 26, 0xFF9C927E);

        if (test == null) {
            if (finished > 0) g.m_280137_(font, "...", w / 2, h / 2 + 30, 0xFF9C927E);
            return;
        }
        // The test: a bar, its window, and the mark running across it.
        int bw = 160;
        int x = (w - bw) / 2;
        int y = h / 2 + 30;
        // At least 1, so a test with a duration of 0 cannot divide by zero below.
        int duration = Math.max(1, test.duration);
        g.m_280509_(x - 1, y - 1, x + bw + 1, y + 7, 0xC0000000);
        // Scaled with integer arithmetic: in a 60-tick test a window from 10 to 16 spans pixels 26
        // to 42 of the 160.
        g.m_280509_(x + bw * test.windowStart / duration, y, x + bw * test.windowEnd / duration, y + 6,
                test.escape ? 0xFF5BD68A : 0xFF5EC8FF);
        // The mark stops at the bar's right end once the count passes the duration.
        int mark = x + bw * Math.min(elapsed, duration) / duration;
        // The mark turns grey once an answer has gone out.
        g.m_280509_(mark - 1, y - 3, mark + 1, y + 9, answered ? 0xFF9C927E : 0xFFFFFFFF);
        String key = mc.f_91066_.f_92089_.m_90863_().getString();
        g.m_280137_(font, (test.escape ? "Break free! " : "Fight it! ") + "Press [" + key + "] in the light",
                w / 2, y + 12, 0xFFEDE6D6);
    }
}
