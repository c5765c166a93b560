package com.veldeno.eternity.client;

import com.veldeno.eternity.api.EternityAPI;
import com.veldeno.eternity.api.RegulatorBeing;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.Cosmic;
import com.veldeno.eternity.client.render.ModelTribunal;
import com.veldeno.eternity.client.render.OrbRenderer;
import com.veldeno.eternity.client.render.RenderEternity;
import com.veldeno.eternity.client.render.RenderInBetweener;
import com.veldeno.eternity.client.render.RenderOrderChaos;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Draws the charged Astral Regulator's tooltip itself, on the legacy GL pipeline:
 * a framed panel with a lens showing the absorbed beings, their names and powers,
 * and the regulator's energy output.
 */
@OnlyIn(Dist.CLIENT)
public final class RegulatorTooltip {

    public static final RegulatorTooltip INSTANCE = new RegulatorTooltip();

    private static final int PANEL_W = 204;
    private static final int PANEL_H = 132;
    private static final int COLUMN_W = 112;
    /** Shared model used to draw the Living Tribunal's figure. */
    private static final ModelTribunal TRIBUNAL_MODEL = new ModelTribunal();
    /** Lens radius. */
    private static final int LENS = 48;
    private static final int GOLD = 0xFFD49A1C;
    private static final int GOLD_DIM = 0xFF5A3A08;

    private RegulatorTooltip() {
    }

    @SubscribeEvent
    public void onPre(RenderTooltipEvent.Pre event) {
        ItemStack stack = event.getItemStack();
        if (stack.m_41720_() != EternityItems.ASTRAL_REGULATOR.get()
                || !ItemAstralRegulator.isCharged(stack)) {
            // Anything else keeps the stock tooltip.
            return;
        }
        // Cancelling stops the stock tooltip from drawing under this one. The finally block always
        // closes the GUI pass, even if drawing throws.
        event.setCanceled(true);
        LegacyGL.beginGui(event.getGraphics());
        try {
            draw(stack, event.getX(), event.getY(), event.getScreenWidth(), event.getScreenHeight());
        } finally {
            LegacyGL.end();
        }
    }

    /** Height of one power line. */
    private static final int LINE_H = 10;
    /** Height of a being's header line. */
    private static final int HEADER_H = 11;
    /** Gap after a being's power list. */
    private static final int GAP_H = 4;

    /** The height one being's header and power list take up. */
    private static int height(RegulatorBeing being) {
        // Keep in step with the draw loop, which advances a header by LINE_H + (LINE_H - 9) = 11.
        // For example, three powers take 11 + 30 + 4 = 45.
        return HEADER_H + being.powers.size() * LINE_H + GAP_H;
    }

    private void draw(ItemStack stack, int mouseX, int mouseY, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();

        List<String> ids = ItemAstralRegulator.absorbed(stack);
        List<RegulatorBeing> held = new ArrayList<>();
        for (RegulatorBeing b : EternityAPI.beings()) {
            if (b.listed && ids.contains(b.id)) held.add(b);
        }
        // The brighter frame, unless Eternity is held alone.
        boolean golden = !ids.contains("eternity:eternity") || held.size() > 1;

        // More than two beings move the later ones into a second column, so the
        // panel widens.
        boolean two = held.size() > 2;
        int panelW = two ? PANEL_W + COLUMN_W : PANEL_W;
        // Each name line is 9 tall, matching the ny += 9 step below.
        int namesH = held.size() * (LINE_H - 1);
        // The panel takes the taller of the two columns.
        int listA = 0;
        int listB = 0;
        for (int i = 0; i < held.size(); i++) {
            if (two && i >= 2) listB += height(held.get(i));
            else listA += height(held.get(i));
        }
        // Column A's list starts at y + 38 + namesH: 33 for the name start plus the 5-pixel gap.
        // Column B starts at y + 23. The extra 18 leaves room for the energy line. For example,
        // two beings with two powers each give 38 + 18 + 70 = 126. That is below 132, so panelH =
        // 150.
        int panelH = Math.max(
                PANEL_H,
                Math.max(38 + namesH + listA, 23 + listB))
                + 18;

        int x = mouseX + 12;
        int y = mouseY - 12;
        // If the panel would pass the right edge, it flips to the left of the cursor, but never
        // closer than 4 pixels to the left edge.
        if (x + panelW > screenW - 4) x = Math.max(4, mouseX - 16 - panelW);
        // Math.max is applied last, so a panel taller than the screen keeps its top margin and
        // overflows at the bottom.
        y = Math.max(4, Math.min(y, screenH - panelH - 4));

        // Wall-clock time in ticks, wrapped every hour.
        float t = (Util.m_137550_() % 3_600_000L) / 50.0F;

        LegacyGL.pushMatrix();
        LegacyGL.disableRescaleNormal();
        LegacyRenderHelper.disableStandardItemLighting();
        LegacyGL.disableLighting();
        LegacyGL.disableDepth();
        // Lifted toward the camera so the panel draws over the items beneath it.
        LegacyGL.translate(0.0F, 0.0F, 400.0F);

        // ---- the panel ----------------------------------------------------
        drawPanel(x, y, panelW, panelH, t, golden);

        // ---- the lens -----------------------------------------------------
        int lensX = x + 8 + LENS;
        // The lens centre is capped at 152 / 2 = 76, so on tall panels it stays near the top. At
        // the minimum height of 150, it sits at y + 75.
        int lensY = y + Math.min(panelH, 152) / 2;
        lens(mc, lensX, lensY, t, held, golden);

        // ---- text column --------------------------------------------------
        Font font = mc.f_91062_;
        // The lens spans x + 8 to x + 104, so the text starts at x + 112, just right of it.
        int tx = x + 16 + LENS * 2;

        LegacyGui.drawStringWithShadow(font, ChatFormatting.LIGHT_PURPLE + stack.m_41786_().getString(),
                tx, y + 9, 0xFFFFFF);
        LegacyGui.drawStringWithShadow(font, I18n.m_118938_("tooltip.eternity.absorbed"), tx, y + 23, 0x8A6AAB);

        int ny = y + 33;
        for (RegulatorBeing b : held) {
            LegacyGui.drawStringWithShadow(font, ChatFormatting.BOLD + I18n.m_118938_(b.nameKey), tx + 4, ny,
                    b.nameColour);
            ny += 9;
        }

        ny += 5;
        int colA = ny;
        int colB = y + 23;
        int colAx = tx;
        // The second column starts near the right edge of the narrow panel, inside the extra
        // COLUMN_W the panel gained.
        int colBx = x + PANEL_W - 4;
        for (int i = 0; i < held.size(); i++) {
            RegulatorBeing b = held.get(i);
            // This split must match the listA/listB split used for panelH. Beings from index 2 on
            // go to the right column.
            boolean right = two && i >= 2;
            int cx = right ? colBx : colAx;
            int cy = right ? colB : colA;

            LegacyGui.drawStringWithShadow(font, I18n.m_118938_(b.headerKey), cx, cy, b.headerColour);
            cy += LINE_H + (LINE_H - 9);

            for (RegulatorBeing.Power p : b.powers) {
                icon(mc, p.icon, cx + 2, cy);
                LegacyGui.drawStringWithShadow(font, I18n.m_118938_(p.nameKey), cx + 13, cy + 1, b.powerColour);
                cy += LINE_H;
            }
            cy += GAP_H;
            if (right) colB = cy;
            else colA = cy;
        }

        String energy = I18n.m_118938_("tooltip.eternity.energy") + " "
                + ItemAstralRegulator.formatEnergy(ItemAstralRegulator.energyPerTick(stack)) + " FE/t";
        // The text is right-aligned 8 pixels inside the panel and sits in the 18 pixels reserved
        // at the bottom.
        LegacyGui.drawStringWithShadow(font, energy, x + panelW - 8 - font.m_92895_(energy), y + panelH - 13,
                golden ? 0xFFE08A : 0xB89BFF);

        // The matrix is popped before the state is restored, so the 400 lift does not leak.
        LegacyGL.popMatrix();

        // Restore the state the rest of the GUI expects.
        LegacyGL.enableLighting();
        LegacyGL.enableDepth();
        LegacyRenderHelper.enableStandardItemLighting();
        LegacyGL.enableRescaleNormal();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    // ---- panel -------------------------------------------------------------

    private void drawPanel(int x, int y, int w, int h, float t, boolean golden) {
        // A soft drop shadow behind the panel.
        LegacyGui.drawRect(x - 2, y - 2, x + w + 2, y + h + 2, 0xF0040008);
        // Vertical gradient fill.
        gradient(x, y, x + w, y + h, golden ? 0xF41C1206 : 0xF4140628, 0xF4070212);
        border(x, y, w, h, t, golden);
    }

    /**
     * The panel frame with its animated effects: comets racing around the rim and
     * pulsing corner diamonds. The brighter variant gets brighter colours, more and
     * faster comets, and sparks along the top and bottom edges.
     */
    public static void border(int x, int y, int w, int h, float t, boolean golden) {
        int dim = golden ? 0xFFB8862A : GOLD_DIM;
        int bright = golden ? 0xFFF4C860 : GOLD;
        // A faint outer halo, a dim frame and the main stroke inside it.
        frame(x - 3, y - 3, w + 6, h + 6, 0x50000000 | (dim & 0xFFFFFF));
        frame(x - 1, y - 1, w + 2, h + 2, dim);
        frame(x, y, w, h, bright);

        // Comets with fading tails running around the rim, drawn additively.
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        // Additive blending makes overlapping comet tails brighten instead of covering each other.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();

        // Four vertices per quad(...) call.
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        int perim = 2 * (w + h);
        int run = golden ? 3 : 2;
        float racePerTick = golden ? 2.4F : 1.6F;
        float tail = golden ? 60.0F : 44.0F;
        for (int i = 0; i < perim; i++) {
            float glow = 0.0F;
            for (int r = 0; r < run; r++) {
                // Comet heads are spaced perim / run apart and advance racePerTick pixels per
                // tick, wrapping around the rim.
                float head = ((t * racePerTick + r * perim / (float) run) % perim);
                float behind = head - i;
                // Distance behind the head is measured along the closed loop, so a tail crossing
                // the start still fades correctly.
                if (behind < 0) behind += perim;
                if (behind < tail) {
                    // Glow falls off linearly over the tail, and the brightest comet wins. For
                    // example, 22 pixels behind with a 44-pixel tail gives glow 0.5, and then
                    // alpha 0.25 below.
                    glow = Math.max(glow, 1.0F - behind / tail);
                }
            }
            if (glow <= 0.02F) continue;
            int[] point = along(x, y, w, h, i);
            float alpha = glow * glow;
            float gg = golden ? 0.92F : 0.8F;
            float bb = golden ? 0.60F : 0.35F;
            // A 3x3 dot centred on the rim point.
            quad(buf, point[0] - 1, point[1] - 1, 3, 3, 1.0F, gg, bb, alpha);
        }
        // Flickering sparks along the top and bottom edges.
        if (golden) {
            for (int xx = 6; xx < w - 6; xx += 10) {
                // Negative halves of the sine are clamped, so each spark is dark half the time.
                // Bottom sparks mirror the top from the right.
                float spark = Math.max(0.0F, Mth.m_14031_(t * 0.12F - xx * 0.08F));
                quad(buf, x + xx, y + 2, 2, 2, 1.0F, 0.85F, 0.45F, 0.7F * spark);
                quad(buf, x + w - xx - 2, y + h - 4, 2, 2, 1.0F, 0.85F, 0.45F, 0.7F * spark);
            }
        }
        tess.draw();

        // Pulsing diamonds at the corners.
        float kindle = 0.6F + 0.4F * Mth.m_14031_(t * 0.15F);
        // The last two values are the inward x and y directions from each corner.
        int[][] corners = {{x, y, 1, 1}, {x + w, y, -1, 1}, {x, y + h, 1, -1}, {x + w, y + h, -1, -1}};
        buf.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        for (int[] c : corners) {
            diamond(buf, c[0], c[1], golden ? 5 : 4, 1.0F, golden ? 0.9F : 0.78F, golden ? 0.55F : 0.3F, kindle);
            diamond(buf, c[0], c[1], 2, 1.0F, 1.0F, 1.0F, kindle);
        }
        tess.draw();

        // Bracket marks at every corner, on top of the diamonds.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.enableTexture2D();
        for (int[] c : corners) {
            // Each bracket starts 4 pixels outside the corner, and its 12-pixel arms reach 8
            // pixels inward.
            int cx = c[0] - c[2] * 4;
            int cy = c[1] - c[3] * 4;
            LegacyGui.drawRect(Math.min(cx, cx + c[2] * 12), cy, Math.max(cx, cx + c[2] * 12), cy + 1, bright);
            LegacyGui.drawRect(cx, Math.min(cy, cy + c[3] * 12), cx + 1, Math.max(cy, cy + c[3] * 12), bright);
        }
    }

    /** The perimeter position at step i, walking the rim clockwise from the top-left corner. */
    private static int[] along(int x, int y, int w, int h, int i) {
        // i must lie in [0, 2 * (w + h)). The segments run top, right, bottom, left.
        if (i < w) return new int[]{x + i, y};
        if (i < w + h) return new int[]{x + w - 1, y + (i - w)};
        if (i < 2 * w + h) return new int[]{x + w - 1 - (i - w - h), y + h - 1};
        return new int[]{x, y + h - 1 - (i - 2 * w - h)};
    }

    private static void quad(LegacyBuffer b, float x, float y, float w, float h,
                             float r, float g, float bl, float a) {
        // Counter-clockwise order with y down: bottom-left, bottom-right, top-right, top-left.
        b.pos(x, y + h, 0).color(r, g, bl, a).endVertex();
        b.pos(x + w, y + h, 0).color(r, g, bl, a).endVertex();
        b.pos(x + w, y, 0).color(r, g, bl, a).endVertex();
        b.pos(x, y, 0).color(r, g, bl, a).endVertex();
    }
    private static void diamond(LegacyBuffer b, float cx, float cy, float s,
                                float r, float g, float bl, float a) {
        // Two triangles, upper then lower, for GL_TRIANGLES.
        b.pos(cx, cy - s, 0).color(r, g, bl, a).endVertex();
        b.pos(cx - s, cy, 0).color(r, g, bl, a).endVertex();
        b.pos(cx + s, cy, 0).color(r, g, bl, a).endVertex();
        b.pos(cx - s, cy, 0).color(r, g, bl, a).endVertex();
        b.pos(cx, cy + s, 0).color(r, g, bl, a).endVertex();
        b.pos(cx + s, cy, 0).color(r, g, bl, a).endVertex();
    }

    // ---- lens --------------------------------------------------------------

    /**
     * Draws the lens: a cosmic disc, the held beings turning inside it, the orb
     * shell over them and a rim around it all. Drawing is scissored to the lens,
     * whose depth buffer is cleared first.
     */
    private void lens(Minecraft mc, int cx, int cy, float t, List<RegulatorBeing> held, boolean golden) {
        Window window = mc.m_91268_();
        int scale = (int) window.m_85449_();
        // Batched geometry is flushed before the scissor is enabled so it is not clipped.
        LegacyGL.flushDraws();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor works in window pixels with a bottom-left origin, so y is flipped against the
        // window height. The box is 2 * LENS = 96 GUI units.
        GL11.glScissor((cx - 48) * scale,
                window.m_85442_() - (cy + 48) * scale,
                96 * scale, 96 * scale);
        // The clear is limited by the scissor, so the figures depth-test only against each other
        // within the lens.
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        if (golden) {
            Cosmic.draw(() -> disc(cx, cy, 47), 14, 1.0F, 1.7F,
                    1.0F, 0.78F, 0.40F, false);
        } else {
            Cosmic.draw(() -> disc(cx, cy, 47), 14, 1.0F, 1.5F,
                    0.75F, 0.60F, 1.00F, false);
        }

        LegacyGL.pushMatrix();
        LegacyGL.translate(cx, cy, 150.0F);
        // This maps model units of ±1 to the lens radius with y pointing up.
        LegacyGL.scale(48.0F, -48.0F, 48.0F);
        LegacyGL.enableDepth();
        // The negative y scale mirrors winding, so the front face is switched to clockwise until
        // it is restored below.
        GL11.glFrontFace(GL11.GL_CW);

        // The beings circle within the lens - shrunk if there are several of them.
        int n = held.size();
        float shrink = n <= 1 ? 1.0F : n == 2 ? 0.78F : 0.62F;
        for (int i = 0; i < n; i++) {
            LegacyGL.pushMatrix();
            if (n > 1) {
                // Figures are spaced evenly on a circle of radius 0.38 in the x-z plane, turning
                // over time.
                double ang = t * 0.012 + i * Math.PI * 2.0 / n;
                LegacyGL.translate(Math.cos(ang) * 0.38, 0.0, Math.sin(ang) * 0.38);
            }
            figure(held.get(i), shrink, t);
            LegacyGL.popMatrix();
        }

        // The tilted, slowly turning orb shell over the figures.
        LegacyGL.rotate(14.0F, 1, 0, 0);
        LegacyGL.rotate(t * 0.5F, 0, 1, 0);
        OrbRenderer.draw(0.97F, t, 1.0F, false, golden);

        GL11.glFrontFace(GL11.GL_CCW);
        LegacyGL.disableDepth();
        LegacyGL.disableLighting();
        LegacyGL.popMatrix();
        // Queued lens geometry must be flushed while the scissor is still on.
        LegacyGL.flushDraws();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);

        // A gold rim with a dim outer ring.
        ring(cx, cy, 48, 2.5F, GOLD);
        ring(cx, cy, 50, 1.0F, GOLD_DIM);
    }

    /**
     * Draws one being as a round medallion: its figure over a cosmic disc tinted
     * with its name colour, optionally inside the orb shell, ringed in that colour.
     *
     * @param cx     the medallion centre, in the caller's GuiGraphics space
     * @param cy     the medallion centre, in the caller's GuiGraphics space
     * @param radius the medallion radius, in the caller's GuiGraphics space
     * @param shell  whether the orb shell is drawn around the figure
     */
    public static void medallion(GuiGraphics gui, RegulatorBeing being, float cx, float cy, float radius,
                                 boolean shell) {
        Minecraft mc = Minecraft.m_91087_();
        float t = (Util.m_137550_() % 3_600_000L) / 50.0F;
        float r = ((being.nameColour >> 16) & 0xFF) / 255.0F;
        float g = ((being.nameColour >> 8) & 0xFF) / 255.0F;
        float b = (being.nameColour & 0xFF) / 255.0F;
        // The scissor works in window pixels, so map the medallion through the caller's pose.
        Matrix4f pose = gui.m_280168_().m_85850_().m_252922_();
        Vector3f at = pose.transformPosition(new Vector3f(cx, cy, 0.0F));
        // The radius is converted to GUI units using the pose's x scale.
        float onScreen = radius * pose.m00();
        double scale = mc.m_91268_().m_85449_();
        LegacyGL.beginGui(gui);
        try {
            LegacyRenderHelper.disableStandardItemLighting();
            LegacyGL.disableLighting();
            LegacyGL.flushDraws();
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            // Rounding the size up keeps partial pixels at the edge from being cut.
            GL11.glScissor((int) ((at.x - onScreen) * scale),
                    (int) (mc.m_91268_().m_85442_() - (at.y + onScreen) * scale),
                    (int) Math.ceil(onScreen * 2.0F * scale), (int) Math.ceil(onScreen * 2.0F * scale));
            GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
            Cosmic.draw(() -> disc(cx, cy, radius - 0.5F), 14, 1.0F, 1.5F, r, g, b, false);

            LegacyGL.pushMatrix();
            LegacyGL.translate(cx, cy, 150.0F);
            LegacyGL.scale(radius, -radius, radius);
            LegacyGL.enableDepth();
            GL11.glFrontFace(GL11.GL_CW);
            LegacyGL.pushMatrix();
            figure(being, 1.0F, t);
            LegacyGL.popMatrix();
            if (shell) {
                LegacyGL.rotate(14.0F, 1, 0, 0);
                LegacyGL.rotate(t * 0.5F, 0, 1, 0);
                // The shell uses the brighter variant unless the being is Eternity, as in the
                // tooltip.
                OrbRenderer.draw(0.97F, t, 1.0F, false, !"eternity:eternity".equals(being.id));
            }
            GL11.glFrontFace(GL11.GL_CCW);
            LegacyGL.disableDepth();
            LegacyGL.disableLighting();
            LegacyGL.popMatrix();
            LegacyGL.flushDraws();
            GL11.glDisable(GL11.GL_SCISSOR_TEST);

            // Medallions of radius 16 or more get a 2-unit ring.
            ring(cx, cy, radius, radius >= 16.0F ? 2.0F : 1.0F, 0xFF000000 | being.nameColour);
        } finally {
            // These steps run even if drawing throws. Repeating the flush and disable after the
            // normal path does no harm.
            LegacyGL.flushDraws();
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            LegacyGL.end();
        }
    }

    /** Draws a being's figure, turning over time and scaled by {@code shrink}. */
    private static void figure(RegulatorBeing being, float shrink, float t) {
        String id = being.id;
        if ("eternity:eternity".equals(id)) {
            float s = 0.15F * shrink;
            LegacyGL.scale(s, s, s);
            LegacyGL.translate(0, -4.3F, 0);
            LegacyGL.rotate(t * 0.9F, 0, 1, 0);
            RenderEternity.drawFigure(0, 0, 0,
                    0, 0, 0, 1, 1, t, EntityEternity.State.DRIFT, 0, 400, false);
        } else if ("eternity:living_tribunal".equals(id)) {
            float s = 0.0235F * shrink;
            LegacyGL.translate(0, -0.6F * shrink, 0);
            LegacyGL.rotate(-t * 0.9F, 0, 1, 0);
            // The negative y and z scales flip the model into the lens's y-up space.
            LegacyGL.scale(s, -s, -s);
            TRIBUNAL_MODEL.draw(ModelTribunal.Pose.IDLE, 0.0F, 1.0F, t);
        } else if ("eternity:master_order".equals(id) || "eternity:lord_chaos".equals(id)) {
            float s = 0.024F * shrink;
            LegacyGL.rotate(-t * 0.7F, 0, 1, 0);
            LegacyGL.scale(s, -s, -s);
            RenderOrderChaos.drawModel("eternity:master_order".equals(id));
        } else if ("eternity:inbetweener".equals(id)) {
            float s = 0.022F * shrink;
            LegacyGL.translate(0, 0.5F * shrink, 0);
            LegacyGL.rotate(t * 0.7F, 0, 1, 0);
            LegacyGL.scale(s, -s, -s);
            RenderInBetweener.drawStanding(t);
        } else if (being.figure() != null) {
            being.figure().draw(shrink, t);
        }
    }

    // ---- misc --------------------------------------------------------------

    private void icon(Minecraft mc, ResourceLocation icon, int x, int y) {
        LegacyGL.enableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.bindTexture(icon);
        // The whole 9x9 texture is drawn at 1:1.
        LegacyGui.drawModalRectWithCustomSizedTexture(x, y, 0, 0, 9, 9, 9, 9);
    }

    private static void disc(float cx, float cy, float radius) {
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        // The centre, then 49 rim points, with the last repeating the
        // first to close the disc.
        buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION);
        buf.pos(cx, cy, 0).endVertex();
        int segs = 48;
        for (int i = 0; i <= segs; i++) {
            // The negative angle reverses the direction around the fan.
            double a = -Math.PI * 2 * i / segs;
            buf.pos(cx + Math.cos(a) * radius, cy + Math.sin(a) * radius, 0).endVertex();
        }
        tess.draw();
    }

    private static void ring(float cx, float cy, float radius, float width, int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255.0F;
        float r = ((argb >>> 16) & 0xFF) / 255.0F;
        float g = ((argb >>> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        // Culling is off so the strip shows regardless of its winding.
        LegacyGL.disableCull();
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        int segs = 64;
        // The inclusive bound repeats the first pair, closing the strip.
        for (int i = 0; i <= segs; i++) {
            double ang = Math.PI * 2 * i / segs;
            double cos = Math.cos(ang), sin = Math.sin(ang);
            buf.pos(cx + cos * (radius - width / 2.0F), cy + sin * (radius - width / 2.0F), 0)
                    .color(r, g, b, a).endVertex();
            buf.pos(cx + cos * (radius + width / 2.0F), cy + sin * (radius + width / 2.0F), 0)
                    .color(r, g, b, a).endVertex();
        }
        tess.draw();
        LegacyGL.enableCull();
        LegacyGL.enableTexture2D();
    }

    private static void frame(int x, int y, int w, int h, int color) {
        LegacyGui.drawRect(x, y, x + w, y + 1, color);
        LegacyGui.drawRect(x, y + h - 1, x + w, y + h, color);
        LegacyGui.drawRect(x, y, x + 1, y + h, color);
        LegacyGui.drawRect(x + w - 1, y, x + w, y + h, color);
    }

    private static void gradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        // Colour is alpha-blended, while the alpha channel is written straight from the source.
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // The top two vertices take the top colour and the bottom two the bottom colour. Smooth
        // shading interpolates between them.
        colored(buf, x2, y1, top);
        colored(buf, x1, y1, top);
        colored(buf, x1, y2, bottom);
        colored(buf, x2, y2, bottom);
        tess.draw();
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.enableTexture2D();
    }

    private static void colored(LegacyBuffer buf, int x, int y, int argb) {
        float a = ((argb >>> 24) & 0xFF) / 255.0f;
        float r = ((argb >>> 16) & 0xFF) / 255.0f;
        float g = ((argb >>> 8) & 0xFF) / 255.0f;
        float b = (argb & 0xFF) / 255.0f;
        buf.pos(x, y, 0).color(r, g, b, a).endVertex();
    }
}
