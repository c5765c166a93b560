/*
 * Draws the client side of a neural transfer. A single INSTANCE holds two event handlers that read
 * the worn device through ItemNeuralTransfer and the arm's reach through NeuralRender.
 * onRenderHand replaces the main-hand render while a chip is loaded and raised, drawing the posed
 * arm and, for reach below 11, the chip. onGui picks HUD effects by time: after an eject it shows
 * a finished readout and a fading edge frame. While loaded, it shows the frame for reach 15 to 23,
 * the wake sweep for since 17 to 40, and the progress readout from since 30. frame, wake and
 * readout are stateless helpers that take all their inputs as arguments.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.render.NeuralRender;
import com.veldeno.eternity.item.ItemNeuralTransfer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The neural transfer on the client: draws the raised arm holding the chip in
 * first person, and the screen frame, sweep and progress readout on the HUD.
 */
@OnlyIn(Dist.CLIENT)
public final class NeuralHud {

    public static final NeuralHud INSTANCE = new NeuralHud();

    /**
     * ARGB colour with full alpha. SynthUi.alpha and SynthUi.lighten derive every tint in this
     * class from it.
     */
    private static final int GLOW = 0xFF5EC8FF;
    /** ticks the "MIND COPIED" readout shows for after the eject. */
    private static final int DONE = 50;

    private NeuralHud() {}

    /**
     * The in-hand model: while a chip is loaded, replaces the normal hand render
     * with the raised arm and, early in the reach, the chip itself.
     */
    @SubscribeEvent
    public void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        ItemStack device = ItemNeuralTransfer.worn(player);
        if (!ItemNeuralTransfer.loaded(device)) {
            return;
        }
        float a = NeuralRender.reach(player, device);
        float k = NeuralRender.raise(a);
        // Nothing is cancelled until the arm is at least partly raised, so the normal hand render
        // stays for k <= 0.
        if (k <= 0.0F) {
            return;
        }

        // From here on, every m_85836_ on pose is matched by an m_85849_, on both the a < 11
        // branch and the other branch. Each pair scopes its transforms to the part drawn inside
        // it.
        event.setCanceled(true);
        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        // Mirrors every X offset and sign-dependent rotation for a left-handed player.
        float f = right ? 1.0F : -1.0F;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        float push = NeuralRender.push(a);
        // k scales both the tilt and the lift, so a half-raised arm (k = 0.5) gets a tilt argument
        // of 16 and a lift of 0.36 plus 0.06 times push.
        pose.m_252781_(Axis.f_252529_.m_252977_(32.0F * k));
        pose.m_252880_(f * 0.12F * k, 0.72F * k + 0.06F * push, 0.08F * k);

        pose.m_85836_();
        pose.m_252880_(f * 0.64000005F, -0.6F, -0.71999997F);
        pose.m_252781_(Axis.f_252436_.m_252977_(f * 45.0F));
        pose.m_252880_(f * -1.0F, 3.6F, 3.5F);
        pose.m_252781_(Axis.f_252403_.m_252977_(f * 120.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(f * -135.0F));
        pose.m_252880_(f * 5.6F, 0.0F, 0.0F);
        // The arm call on the renderer is chosen by main arm, and the rest of the pose is already
        // mirrored by f.
        PlayerRenderer renderer = (PlayerRenderer) (Object) mc.m_91290_()
                .m_114382_(player);
        if (right) {
            renderer.m_117770_(pose, event.getMultiBufferSource(), event.getPackedLight(),
                    player);
        } else {
            renderer.m_117813_(pose, event.getMultiBufferSource(), event.getPackedLight(),
                    player);
        }

        pose.m_85849_();
        // The chip shows only early in the reach, and it is drawn in its own scope off the lifted
        // pose rather than the arm's.
        if (a < 11.0F) {
            pose.m_85836_();
            pose.m_252880_(f * 0.56F, -0.52F, -0.72F);
            mc.m_91290_().m_234586_().m_269530_(player, ItemNeuralTransfer.chip(device),
                    right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                            : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    !right, pose, event.getMultiBufferSource(), event.getPackedLight());
            pose.m_85849_();
        }

        pose.m_85849_();
    }

    @SubscribeEvent
    public void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Skips the whole overlay when there is no player or when mc.f_91066_.f_92062_ is set.
        if (player == null || mc.f_91066_.f_92062_) {
            return;
        }
        ItemStack device = ItemNeuralTransfer.worn(player);
        if (device.m_41619_()) {
            return;
        }

        float pt = event.getPartialTick();
        // World time plus the partial tick. It is subtracted from the ejected and since stamps to
        // get fractional tick counts for the thresholds below.
        double now = player.m_9236_()
                .m_46467_() + pt;
        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        float time = mc.f_91065_.m_93079_() + pt;

        if (!ItemNeuralTransfer.loaded(device)) {
            // A negative result means the stamp is ahead of now, and it is ignored.
            float done = (float) (now - ItemNeuralTransfer.ejected(device));
            // Full progress is shown as finished. Its opacity (DONE - done) / 10 stays at 1 until
            // the last 10 ticks. At done = 45 it is 0.5.
            if (done >= 0.0F && done < DONE) {
                g.m_286007_(() -> readout(g, mc.f_91062_, w, 1.0f,
                        true, Math.min(1.0f, (DONE - done) / 10f), time));
            }
            if (done >= 0.0F && done < 12.0F) {
                // Starts at 0.5 opacity and falls linearly to 0 over 12 ticks. At done = 6 it is
                // 0.25.
                frame(g, w, h, 0.5F * (1.0F - done / 12.0F));
            }
            return;
        }

        float reach = NeuralRender.reach(player, device);
        float since = (float) (now - ItemNeuralTransfer.since(device));
        g.m_286007_(() -> {
            if (reach >= 15.0F && reach < 23.0F) {
                // Fades from 0.45 at reach 15 to 0 at reach 23. At reach 19 it is 0.225.
                frame(g, w, h, 0.45F * (1.0F - (reach - 15.0F) / 8.0F));
            }

            if (since >= 17.0F && since < 40.0F) {
                // t reaches 1 at since 30, where the sweep has crossed the screen. The remaining
                // ticks up to 40 leave t near 1.77 for the bracket fade.
                wake(g, w, h, (since - 17.0F) / 13.0F);
            }

            if (since >= 30.0F) {
                // Rises to 1 over 8 ticks after since 30, so the panel slides in as the wake ends.
                float in = Mth.m_14036_((since - 30.0F) / 8.0F, 0.0F, 1.0F);
                readout(g, mc.f_91062_, w, ItemNeuralTransfer.progress(device, now),
                        false, in, time);
            }
        });
    }

    /** A glow along the screen edges, fading inwards. */
    private static void frame(GuiGraphics g, int w, int h, float a) {
        // Six one-pixel rings step inward, and ring i gets a * (1 - i / 6). The side strips run
        // from i + 1 to h - i - 1 so the corners are not covered twice by the top and bottom rows.
        for (int i = 0; i < 6; i++) {
            int c = SynthUi.alpha(SynthUi.lighten(GLOW, 0.4F), a * (1.0F - i / 6.0F));
            g.m_280509_(i, i, w - i, i + 1, c);
            g.m_280509_(i, h - i - 1, w - i, h - i, c);
            g.m_280509_(i, i + 1, i + 1, h - i - 1, c);
            g.m_280509_(w - i - 1, i + 1, w - i, h - i - 1, c);
        }
    }

    /**
     * The wake-up: a sweep line moves down the screen while corner brackets
     * close in from the edges, then fade out.
     */
    private static void wake(GuiGraphics g, int w, int h, float t) {
        if (t < 1.0F) {
            int y = (int) (t * h);
            // A ten-row trail above the sweep line, fading from 0.35 to 0.035. A brighter single
            // row is drawn on the line itself.
            for (int i = 0; i < 10; i++) {
                g.m_280509_(0, y - i, w, y - i + 1, SynthUi.alpha(GLOW, 0.35F * (1.0F - i / 10.0F)));
            }
            g.m_280509_(0, y, w, y + 1, SynthUi.alpha(0xFFF2FBFF, 0.6F));
        }
        float close = Mth.m_14036_(t, 0.0F, 1.0F);
        // Stays at 1 while t is at most 1, then falls to 0 as t goes from 1 to 1.8.
        float fade = 1.0F - Mth.m_14036_((t - 1.0F) / 0.8F, 0.0F, 1.0F);
        // Mth.m_14179_ of close gives the bracket inset from the pair 2, 14 and the arm length
        // from the pair 40, 16.
        int inset = (int) Mth.m_14179_(close, 2.0F, 14.0F);
        int arm = (int) Mth.m_14179_(close, 40.0F, 16.0F);
        SynthUi.brackets(g, inset, inset, w - inset * 2, h - inset * 2, arm,
                SynthUi.alpha(GLOW, 0.75F * fade));
    }

    /**
     * The progress panel: title, percentage, a notched gauge and a waveform
     * trace whose amplitude grows with progress.
     */
    private static void readout(GuiGraphics g, Font font, int w, float progress, boolean done,
                                float in, float time) {
        int pw = 150;
        int ph = 34;
        int x = (w - pw) / 2;
        // Slides from 8 units higher (y = -2) at in = 0 down to y = 6 at in = 1.
        int y = 6 - (int) ((1.0F - in) * 8.0F);
        int accent = done ? SynthUi.lighten(GLOW, 0.35F) : GLOW;
        SynthUi.cut(g, x, y, pw, ph, 5, 0,
                SynthUi.alpha(0xFF05080B, 0.78F * in), SynthUi.alpha(0xFF05080B, 0.55F * in));
        SynthUi.edge(g, x, y, pw, ph, 5, 0, SynthUi.alpha(accent, 0.45F * in));
        SynthUi.brackets(g, x - 3, y - 3, pw + 6, ph + 6, 5, SynthUi.alpha(accent, 0.8F * in));
        SynthUi.diamond(g, x + 9, y + 8, 2, SynthUi.alpha(
                accent, (0.6F + 0.4F * Mth.m_14031_(time * 0.3F)) * in));
        SynthUi.small(g, font, done ? "MIND COPIED" : "NEURAL TRANSFER",
                x + 15, y + 5, SynthUi.alpha(done ? 0xFFF2FBFF : accent, in));
        // Truncates, so 0.999 shows 99% and only a full 1.0 shows 100%.
        String pct = (int) (progress * 100.0F) + "%";
        SynthUi.small(g, font, pct.toUpperCase(Locale.ROOT),
                x + pw - 7 - SynthUi.smallWidth(font, pct), y + 5,
                SynthUi.alpha(0xFFF2FBFF, in));
        SynthUi.gauge(g, x + 7, y + 13, pw - 14, 3, progress, 20,
                SynthUi.alpha(accent, in), SynthUi.alpha(accent, 0.14F * in));
        int baseY = y + 25;
        // The finished trace is nearly flat at 0.6. During transfer the amplitude grows with
        // progress, for example 1.2 + 3.4 * 0.5 = 2.9 at halfway.
        float amp = done ? 0.6F : 1.2F + 3.4F * progress;
        // One column per pixel across the 136-wide gauge area. u is each column's 0-to-1 position.
        for (int i = 0; i < pw - 14; i++) {
            float u = (float) i / (pw - 14);
            // Three Mth.m_14031_ terms at different frequencies and time speeds, weighted 0.6, 0.3
            // and 0.4, sum to a non-repeating-looking wave.
            float v = Mth.m_14031_(u * 23.0F + time * 0.45F) * 0.6F
                    + Mth.m_14031_(u * 61.0F - time * 0.9F) * 0.3F
                    + Mth.m_14031_(u * 7.0F + time * 0.2F) * 0.4F;
            // Pulls the trace to the baseline within the outer eighth at each end. At u = 0.0625
            // it is 0.5.
            float edgeFade = Math.min(1.0F, Math.min(u, 1.0F - u) * 8.0F);
            int py = baseY + Math.round(v * amp * edgeFade);
            // Columns up to the progress fraction take the accent at 0.9 opacity and the rest grey
            // at 0.35, so the trace also reads as a second progress bar.
            boolean over = u <= progress;
            g.m_280509_(x + 7 + i, py, x + 8 + i, py + 1,
                    SynthUi.alpha(over ? accent : 0xFF7A8794, (over ? 0.9F : 0.35F) * in));
        }
    }
}
