/*
 * Replaces the vanilla health, armor and food rows with a synthezoid status panel, and adds
 * full-screen border effects while the inhabited body is phasing or turning dense. onVignette runs
 * after the vignette overlay and draws the effects from the two fractions that
 * RenderSynthezoid.shift returns. onOverlay cancels all three vanilla rows, then on the health row
 * alone reserves space and calls draw. draw keeps eased display values in this object's fields and
 * steps them by real frame time, so one call per frame is assumed. Power, stone, failure,
 * projection and the reserve-drop time all come from SynthSelf's static fields.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.render.RenderSynthezoid;
import com.veldeno.eternity.client.render.SynthFx;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthPlayer;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** HUD for a player inhabiting a Synthezoid: integrity and power bars, plus the shift screen effects. */
@OnlyIn(Dist.CLIENT)
public final class SynthHud {

    /**
     * The handlers are instance methods and the constructor is private, so this object carries
     * them along with all the eased state below.
     */
    public static final SynthHud INSTANCE = new SynthHud();
    /**
     * Both bars are split into 20 plates, so each plate stands for 5% of the value.
     */
    private static final int SEGMENTS = 20;
    /**
     * Reseeded from the current time before each use, so the jitter offsets hold steady within a
     * time window rather than changing every frame.
     */
    private final Random random = new Random();
    /**
     * System.nanoTime of the previous draw; 0 means never drawn, which makes the first frame's dt
     * zero.
     */
    private long lastFrame;

    /**
     * shownHealth starts at -1 so the first draw snaps instead of easing; ghost is the pre-hit
     * level that trails behind, and ghostHold is the seconds it waits before draining.
     */
    private float shownHealth = -1, ghost, ghostHold;
    private float shownPower = -1;
    /**
     * healWave is -1 when idle, otherwise the ripple position running from 0 to 1.3; hitFlash
     * falls from 1 to 0.
     */
    private float healWave = -1, hitFlash;
    /**
     * Entity id of the last drawn player; MIN_VALUE makes the first comparison differ.
     */
    private int seenId = Integer.MIN_VALUE;

    private SynthHud() {}

    /// phase and dense-form screen treatment, drawn after the vignette
    @SubscribeEvent
    public void onVignette(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.VIGNETTE.type())
            return;
        var mc = Minecraft.m_91087_();
        var body = SynthSelf.body();
        // Requires an inhabited body, and the camera entity must be the local player itself; the
        // final options check must also pass.
        if (body == null || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_
                || !mc.f_91066_.m_92176_().m_90612_())
            return;

        var shift = RenderSynthezoid.shift(body);
        if (shift.dense <= 0.001F && shift.phase <= 0.001F)
            return;
        var gui = event.getGuiGraphics();
        int screenW = event.getWindow().m_85445_(), screenH = event.getWindow().m_85446_();
        // Seconds from ticks plus partial tick; for example, 100 ticks plus 0.5 gives 5.025.
        float time = (mc.f_91074_.f_19797_ + event.getPartialTick()) / 20F;
        int accent = rgb(SynthFx.palette(body.palette())[1]);

        // phase shift: pale blue border, scan lines scrolling up the screen,
        // and a bright band that moves with the transition
        if (shift.phase > 0.001F) {
            float p = shift.phase;
            edges(gui, screenW, screenH, Math.max(screenW, screenH) / 5, 0xFF9FD8FF, 0.28F * p);
            for (int i = 0; i < 6; i++) {
                // Six lines a sixth of the screen apart scroll upward at 18 px per second and wrap
                // by modulo; with screenH 240, time 2 and i=1, (36+40)%240=76, so yy=164.
                float yy = screenH - (time * 18 + i * screenH / 6F) % screenH;
                gui.m_280509_(0, (int) yy, screenW, (int) yy + 1, SynthUi.alpha(0xFFCFF4FF, 0.06F * p));
            }
            if (p < 0.999F) {
                // The band starts at the bottom when p is 0 and climbs to the top as p nears 1; it
                // is skipped once p reaches 0.999.
                int line = Math.round(screenH * (1 - p));
                gui.m_280024_(0, line, screenW, line + 6, SynthUi.alpha(0xFFCFF4FF, 0.5F * Mth.m_14031_(p * 3.1415927F)), 0x00CFF4FF);
            }
        }

        // Phase effects are already drawn; without a dense fraction there is nothing more to do.
        if (shift.dense <= 0.001F)
            return;
        float f = shift.dense;
        // dense form: dark layered border, with a lit line moving as it builds
        edges(gui, screenW, screenH, Math.max(screenW, screenH) / 4, 0xFF0E1014, 0.55F * f);
        edges(gui, screenW, screenH, Math.max(screenW, screenH) / 14, 0xFF2C3038, 0.35F * f);
        if (f < 0.999F) {
            // Unlike the phase band, this line moves downward as f grows from 0 to 1.
            int line = Math.round(screenH * f);
            float bright = Mth.m_14031_(f * 3.1415927F);
            gui.m_280024_(0, line - 8, screenW, line, 0x00000000, SynthUi.alpha(accent, 0.55F * bright));
            gui.m_280509_(0, line, screenW, line + 1, SynthUi.alpha(0xFFFFFFFF, 0.6F * bright));
        }
    }

    /**
     * Draws a border that fades inward. Top and bottom are single gradients that are solid at the
     * screen edge. Each side is 12 strips whose alpha falls linearly, from 0.958·alpha at i=0 to
     * 0.042·alpha at i=11. Strip bounds come from integer division, so they tile the depth without
     * gaps.
     */
    private static void edges(GuiGraphics gui, int screenW, int screenH, int depth, int rgb, float alpha) {
        // clear keeps the colour but zeroes the alpha byte, so each gradient fades in opacity
        // only.
        int solid = SynthUi.alpha(rgb, alpha), clear = rgb & 0x00FFFFFF;
        gui.m_280024_(0, 0, screenW, depth, solid, clear);
        gui.m_280024_(0, screenH - depth, screenW, screenH, clear, solid);
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            int x0 = depth * i / steps, x1 = depth * (i + 1) / steps;
            int strip = SynthUi.alpha(rgb, alpha * (1F - (i + 0.5F) / steps));
            gui.m_280509_(x0, 0, x1, screenH, strip);
            gui.m_280509_(screenW - x1, 0, screenW - x0, screenH, strip);
        }
    }

    /**
     * Highest priority, so the cancel happens before lower-priority listeners that skip canceled
     * events would see these overlays.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onOverlay(RenderGuiOverlayEvent.Pre event) {
        // Only the health row gets a replacement; the armor and food rows are just hidden.
        boolean drawInstead = event.getOverlay() == VanillaGuiOverlay.PLAYER_HEALTH.type();
        if (!drawInstead
                && event.getOverlay() != VanillaGuiOverlay.ARMOR_LEVEL.type()
                && event.getOverlay() != VanillaGuiOverlay.FOOD_LEVEL.type())
            return;
        var mc = Minecraft.m_91087_();
        var body = SynthSelf.body();
        if (body == null || !(mc.m_91288_() instanceof Player player)
                || player != mc.f_91074_ || mc.f_91066_.f_92062_)
            return;
        // Cancels all three rows first; only the health row, when the game-mode check passes, goes
        // on to draw.
        event.setCanceled(true);
        if (!drawInstead || !mc.f_91072_.m_105205_())
            return;

        var gui = (ForgeGui) mc.f_91065_;
        // The panel's left edge sits 91 px left of the screen centre.
        int left = event.getWindow().m_85445_() / 2 - 91;
        // leftHeight is the running height of the left-side HUD stack; this row takes the 20 px
        // above bottom, and the increment pushes later left-stacked overlays above it.
        int bottom = event.getWindow().m_85446_() - gui.leftHeight + 9;
        gui.leftHeight += 20;
        var graphics = event.getGuiGraphics();
        float partial = event.getPartialTick();
        // drawn through the managed buffer of the GUI graphics
        graphics.m_286007_(() -> draw(graphics, mc, player, body, left, bottom, partial));
    }

    /**
     * Eases the displayed health, ghost and power toward their targets, then draws the diamond,
     * the integrity plates with absorption hatching, the power trough, the sheen and the quarter
     * rulings, all offset from left and bottom.
     */
    private void draw(GuiGraphics g, Minecraft mc, Player player, EntitySynthezoid body,
                       int left, int bottom, float partial) {
        long now = System.nanoTime();
        // dt is capped at 0.1 s so a long stall cannot jump the easing; it is 0 on the first
        // frame.
        float dt = lastFrame == 0 ? 0 : Math.min(0.1F, (now - lastFrame) / 1e9F);
        lastFrame = now;
        float time = mc.f_91065_.m_93079_() + partial;
        Font font = mc.f_91062_;

        // Max health is floored at 1 so the fractions below cannot divide by zero.
        float maxH = Math.max(1, player.m_21233_());
        float targetHealth = Mth.m_14036_(player.m_21223_() / maxH, 0F, 1F);
        float target = Mth.m_14036_(player.m_6103_() / maxH, 0F, 1F); // absorption
        float targetPower = SynthSelf.share();

        // a different rig, or first read, snaps; then everything eases
        if (player.m_19879_() != seenId || shownHealth < 0) {
            seenId = player.m_19879_();
            ghost = shownHealth = targetHealth;
            shownPower = targetPower;
            ghostHold = 0;
        }
        // A drop of more than 0.002 counts as a hit. If no hold is running, ghost rises to the
        // pre-hit level. Every further hit restarts the 0.45 s hold without moving ghost, so a run
        // of hits trails from the first.
        if (targetHealth < shownHealth - 0.002F) { // hit: ghost holds, then catches up
            if (ghostHold <= 0)
                ghost = Math.max(ghost, shownHealth);
            ghostHold = 0.45F;
            hitFlash = 1;
        } else if (targetHealth > shownHealth + 0.01F) {
            // A heal starts the wave only when none is running; a heal mid-wave does not restart
            // it.
            if (healWave < 0)
                healWave = 0;
        }
        // Frame-rate independent easing that closes 1-e^(-10·dt) of the gap; at 60 fps this is
        // about 15% per frame, and the power bar's rate of 7 gives about 11%.
        shownHealth += (targetHealth - shownHealth) * (1 - (float) Math.exp(-dt * 10));
        shownPower += (targetPower - shownPower) * (1 - (float) Math.exp(-dt * 7));
        if (ghostHold > 0)
            ghostHold -= dt;
        else
            ghost = Math.max(shownHealth, ghost - dt * 0.6F);
        hitFlash = Math.max(0, hitFlash - dt * 3);
        // The wave runs from 0 to 1.3 in about 0.81 s at 1.6 per second, then returns to idle.
        if (healWave >= 0) { // repair blooms outward, once
            healWave += dt * 1.6F;
            if (healWave > 1.3F)
                healWave = -1;
        }
        // Side effect on the entity: the stone stack is copied onto the body every frame the HUD
        // draws.
        body.wornStone = SynthPlayer.stoneStack(player);

        var p = SynthFx.palette(body.palette());
        // Palette entries: 0 is accent, 1 is core and 2 is deep.
        int core = rgb(p[1]), deep = rgb(p[2]);
        int accent = rgb(p[0]);
        boolean critical = shownHealth < 0.25F;
        int jitter = 0, jolt = 0;
        // While critical, jitter fires in one window out of every seven of the truncated
        // half-time. Offsets are -1 to 1 horizontally and 0 to 1 vertically.
        if (critical && (int) (time * 0.5F) % 7 == 0) {
            random.setSeed((long) (time * 3));
            jitter = random.nextInt(3) - 1;
            jolt = random.nextInt(2);
        }
        int x = left + jitter, y = bottom - 20 + jolt;

        // — focus diamond: stone facets with a live optic —
        int gem = SynthUi.mix(SynthUi.alpha(core, 0.55F), 0xFFFF4040, hitFlash);
        // optic pulses between 0 and 1 and drives the diamond, the projecting ring and the
        // full-power glow.
        float optic = 0.5F + 0.5F * Mth.m_14031_(time * 0.1F);
        int gx = x + 8, gy = y + 10;
        SynthUi.diamond(g, gx, gy, 8, 0xC0080B0F);
        SynthUi.diamond(g, gx, gy, 7, SynthUi.alpha(deep, 0.9F));
        SynthUi.diamond(g, gx, gy, 5, SynthUi.mix(core, accent, 0.2F * optic));
        SynthUi.diamond(g, gx, gy, 2, SynthUi.alpha(accent, 0.75F + 0.25F * optic));
        // small highlight on the upper facet
        g.m_280509_(gx - 2, gy - 4, gx, gy - 3, 0xA0FFFFFF);
        if (SynthSelf.projecting)
            SynthUi.ellipse(g, gx, gy, 10, 10, SynthUi.alpha(0xFFCFF4FF, 0.35F + 0.25F * optic));
        // The bars start 19 px right of the diamond's left edge.
        x += 19;

        // — integrity —
        int width = 72;
        int hpColor = healthColor(shownHealth);
        boolean blink = critical && time % 16F < 8F;
        SynthUi.small(g, font, critical ? "INTEGRITY LOW" : "INTEGRITY", x, y,
                blink ? 0xFFFF5050 : SynthUi.lighten(hpColor, 0.3F));
        String pct = percent(shownHealth);
        // The percentage is right-aligned to the 72 px bar width.
        SynthUi.small(g, font, pct, x + width - SynthUi.smallWidth(font, pct), y, 0xFFF2FBFF);

        int plateY = y + 7, plateH = 5;
        SynthUi.cut(g, x - 1, plateY - 1, width + 2, plateH + 2, 2, 2, 0xD0050709, 0xD0080B0F);
        SynthUi.edge(g, x - 1, plateY - 1, width + 2, plateH + 2, 2, 2, gem);
        // The ghost is drawn first in translucent white, then the current health over it, so only
        // the part of ghost above shownHealth stays visible. A wave of -1 turns off its ripple.
        plates(g, x + 1, plateY + 1, width - 2, plateH - 2, ghost, 0xFFFFFFFF, 0.55F, -1, time);
        plates(g, x + 1, plateY + 1, width - 2, plateH - 2, shownHealth, hpColor,
                critical ? 0.65F + 0.35F * flicker(time) : 1F, healWave, time);
        if (target > 0) { // absorption as hatching over the right end of the bar
            // The hatching is at least 2 px wide and ends at the bar's right end; every third
            // column is skipped, and the gaps drift as time advances.
            int shown = Math.max(2, (int) ((width - 2) * target));
            for (int i = 0; i < shown; i++) // thin, slowly drifting hatching
                if ((i + (int) (time * 0.5F)) % 3 != 0)
                    g.m_280509_(x + width - 1 - shown + i, plateY + 1, x + width - shown + i, plateY + plateH - 1, 0xC0FFD84A);
        }

        // — power: the reserve dwindling —
        int ix = x, iw = width, py = plateY + plateH + 2;
        boolean failStrand = SynthSelf.failing > 0;
        // A stone makes power limitless and suppresses the warning; otherwise a failing count or a
        // reserve under 20% triggers the blink.
        boolean empty = !SynthSelf.limitless() && (failStrand || shownPower < 0.2F);
        String label = SynthSelf.failing > 0 ? "FAIL" : "PWR";
        SynthUi.small(g, font, label, x, py,
                empty && time % 12F < 6F ? 0xFFFF5050 : SynthUi.lighten(core, 0.35F));
        // The label width is measured with "FAIL" whichever label shows, so the trough does not
        // shift when the label changes.
        int labelW = SynthUi.smallWidth(font, "FAIL") + 3;
        py += 1; x += labelW; width -= labelW;
        // thin trough plate for the reserve
        SynthUi.cut(g, x - 1, py - 1, width + 2, 4 + 2, 0, 2, 0xD0050709, 0xD0080B0F);
        SynthUi.edge(g, x - 1, py - 1, width + 2, 4 + 2, 0, 2, SynthUi.alpha(core, 0.4F));
        // For example, an inner width of 50 px at 0.5 power gives a 25 px fill.
        int fill = (int) ((width - 2) * shownPower);
        // brief flash for a few ticks after a drop in the reserve
        long ago = mc.f_91073_ == null ? 1000 : mc.f_91073_.m_46467_() - SynthSelf.spentAt;
        // Fades linearly over 8 ticks; two ticks after a drop, swipe is 0.75.
        float swipe = ago < 8 ? 1 - ago / 8F : 0;
        // Above 99.5% the fill glows with optic instead, and the tendrils and the leading edge are
        // left out.
        boolean cap = shownPower > 0.995F;
        int fillColor = SynthUi.mix(core, accent, swipe * 0.8F + (cap ? 0.18F * optic : 0));
        if (fill > 0) {
            g.m_280024_(x + 1, py + 1, x + 1 + fill, py + 4 - 1,
                    SynthUi.lighten(fillColor, 0.25F), SynthUi.mix(fillColor, deep, 0.35F));
            if (!cap) {
                for (int i = 0; i < 4; i++) { // charge tendrils licking the edge
                    // Four tendrils start 17 px apart, advance 0.9 px per time unit and wrap
                    // inside the filled width.
                    int tx = x + 1 + (int) ((time * 0.9F + i * 17F) % Math.max(1, fill));
                    g.m_280509_(tx, py + 1, tx + 1, py + 4 - 1, SynthUi.alpha(accent, 0.6F));
                }
                g.m_280509_(x + fill, py, x + fill + 1, py + 4, 0xFFFFFFFF); // leading edge
            }
        }
        if (swipe > 0)
            SynthUi.edge(g, x - 1, py - 1, width + 2, 4 + 2, 0, 2, SynthUi.alpha(0xFFFFFFFF, swipe));

        // sheen sweeping both bars once every 120 ticks
        float sheen = time % 120F / 22F;
        if (sheen < 1) {
            float sp = sheen;
            sheen(g, ix, plateY, iw, plateH, sp);
            sheen(g, x, py, width, 4, sp);
        }
        // micro rulings on the integrity bar: the body, quartered
        for (int i = 1; i < 4; i++) {
            int tx = ix + i * iw / 4;
            g.m_280509_(tx, plateY + plateH + 1, tx + 1, plateY + plateH + 2, SynthUi.alpha(core, 0.5F));
        }
    }

    private static void sheen(GuiGraphics g, int x, int y, int width, int height, float phase) {
        // sx moves from 6 px before the bar to 6 px past it as phase goes from 0 to 1. Four
        // trailing diagonals fade in alpha. Pixels are drawn only strictly inside the bar and skip
        // the top and bottom rows.
        int sx = x - 6 + (int) ((width + 12) * phase);
        for (int i = 0; i < 4; i++) {
            float a = (1 - i / 4F) * 0.35F;
            for (int yy = 1; yy < height - 1; yy++) {
                int xx = sx - i - yy;
                if (xx > x && xx < x + width - 1)
                    g.m_280509_(xx, y + yy, xx + 1, y + yy + 1, SynthUi.alpha(0xFFFFFFFF, a));
            }
        }
    }

    /// the share as a row of SEGMENTS plates, the last one partly filled
    private static void plates(GuiGraphics g, int x, int y, int width, int height,
                                float amount, int rgb, float alpha, float wave, float time) {
        // amount 0.43 gives 8.6 units: eight full plates, the ninth 60% filled, and the loop
        // breaks at the tenth.
        float units = Mth.m_14036_(amount, 0, 1) * SEGMENTS;
        for (int i = 0; i < SEGMENTS; i++) {
            float fill = Mth.m_14036_(units - i, 0, 1);
            if (fill <= 0)
                break;
            int x0 = x + i * width / SEGMENTS;
            // Each plate ends one pixel short of the next, leaving a gap; justFill is always at
            // least 1 px.
            int x1 = x + (i + 1) * width / SEGMENTS - 1;
            int justFill = x0 + Math.max(1, (int) ((x1 - x0) * fill));
            int color = rgb;
            if (wave >= 0) { // repair ripple moving along the row
                // A plate brightens when it lies within 1/6 of the wave position, up to a 0.8 mix;
                // because the wave reaches 1.3, the ripple runs off the end.
                float dist = Math.abs(i / (float) SEGMENTS - wave);
                color = SynthUi.mix(color, 0xFFE8FFF0, Math.max(0, 1 - dist * 6) * 0.8F);
            }
            g.m_280024_(x0, y, justFill, y + height,
                    SynthUi.alpha(SynthUi.lighten(color, 0.25F), alpha),
                    SynthUi.alpha(SynthUi.darken(color, 0.25F), alpha));
            g.m_280509_(x0, y, justFill, y + 1, SynthUi.alpha(0xFFFFFFFF, 0.22F * alpha)); // lit top edge
        }
    }

    /**
     * Above one half, the colour mixes from amber toward pale blue, so 0.75 lands midway. Between
     * a quarter and a half it mixes from red to amber. Below that it stays solid red.
     */
    private static int healthColor(float fraction) {
        if (fraction > 0.5F)
            return SynthUi.mix(0xFFFFC060, 0xFFDDF4FF, (fraction - 0.5F) * 2);
        if (fraction > 0.25F)
            return SynthUi.mix(0xFFFF4040, 0xFFFFC060, (fraction - 0.25F) * 4);
        return 0xFFFF3A3A;
    }

    /// noise-ish flicker for critical state: mostly bright, occasionally starved
    private static float flicker(float time) {
        // Returns 0 when the product of the two oscillations exceeds 0.3, and 1 otherwise.
        float n = Mth.m_14031_(time * 1.7F) * Mth.m_14031_(time * 0.53F);
        return n > 0.3F ? 0 : 1;
    }

    /**
     * Clamps each component to 0..1, scales it to 0..255 and packs an opaque ARGB value; {1, 0.5,
     * 0} gives 0xFFFF7F00.
     */
    static int rgb(float[] color) {
        return 0xFF000000
                | (int) (Mth.m_14036_(color[0], 0, 1) * 255) << 16
                | (int) (Mth.m_14036_(color[1], 0, 1) * 255) << 8
                | (int) (Mth.m_14036_(color[2], 0, 1) * 255);
    }

    static String percent(float value) {
        // Rounds to a whole percent and uses the ROOT locale for stable digits; 0.456 gives "46%".
        return String.format(Locale.ROOT, "%d%%", Math.round(value * 100));
    }
}
