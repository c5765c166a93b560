package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.EternityTab;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;

// Decorates the Eternity creative tab: whenever the tab is visible it gets its
// own panel art, a breathing glow and an orbit of sparks; while it is selected
// the title shimmers and the scroll knob is repainted.
@Mod.EventBusSubscriber(modid = "eternity", value = Dist.CLIENT)
public final class EternityTabFx {

    /**
     * Filled by look(): the static CreativeModeTab field of CreativeModeInventoryScreen, read as
     * the selected tab. If several fields match, the last one in getDeclaredFields order is kept.
     */
    @Nullable private static Field selected;
    /**
     * Filled by look(): a non-static float field of the screen, read as the scroll position. The
     * same last-match rule applies.
     */
    @Nullable private static Field scroll;
    /**
     * Set before the scan, so the scan runs once even when nothing matches. The fields then stay
     * null for good.
     */
    private static boolean looked;

    private EternityTabFx() {}

    @SubscribeEvent
    public static void onForeground(ContainerScreenEvent.Render.Foreground event) {
        if (!(event.getContainerScreen() instanceof CreativeModeInventoryScreen gui)) return;
        CreativeModeTab tab = EternityTab.INSTANCE.get();
        CreativeTabsScreenPage page = gui.getCurrentPage();

        // A null from selectedTab() never equals the tab, so a failed lookup leaves open false.
        // Title and knob are then skipped.
        boolean open = selectedTab() == tab;
        boolean shown = page.getVisibleTabs().contains(tab);
        // Nothing is drawn unless the tab is selected or sits on the current page.
        if (!open && !shown) return;

        // Wall-clock driven so the motion does not depend on the framerate.
        double t = (System.currentTimeMillis() % 3_600_000L) / 1000.0;
        GuiGraphics graphics = event.getGuiGraphics();

        // end() runs in finally so every begin is matched, even if a draw throws.
        LegacyGL.beginGui(graphics);
        try {
            LegacyGL.disableLighting();
            LegacyGL.disableDepth();
            LegacyGL.enableBlend();
            LegacyGL.enableTexture2D();

            // Hovering tab and the selected title sit higher than the item
            // sprites; without this the panel repaints over them.
            LegacyGL.pushMatrix();
            LegacyGL.translate(0, 0, 300);
            if (shown) aura(gui, graphics, page, tab, open, t);
            if (open) {
                title(t);
                knob(gui);
            }
            LegacyGL.popMatrix();

            // Normal blending, white colour and depth are restored for whatever renders after this
            // event.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.color(1, 1, 1, 1);
            LegacyGL.enableDepth();
        } finally {
            LegacyGL.end();
        }
    }

    // ---- reflection -------------------------------------------------------

    private static void look() {
        if (looked) return;
        looked = true;
        for (Field field : CreativeModeInventoryScreen.class.getDeclaredFields()) {
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            if (isStatic && field.getType() == CreativeModeTab.class) {
                field.setAccessible(true);
                selected = field;
            } else if (!isStatic && field.getType() == float.class) {
                field.setAccessible(true);
                scroll = field;
            }
        }
    }

    @Nullable
    private static CreativeModeTab selectedTab() {
        look();
        try {
            // Null when no field was found or access fails.
            return selected == null ? null : (CreativeModeTab) selected.get(null);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** The vanilla scroller's own slider position. */
    private static float scrolled(CreativeModeInventoryScreen gui) {
        look();
        try {
            // Falls back to 0, which puts the knob at the top of its track.
            return scroll == null ? 0f : scroll.getFloat(gui);
        } catch (IllegalAccessException e) {
            return 0f;
        }
    }

    // ---- the aura ---------------------------------------------------------

    private static void aura(CreativeModeInventoryScreen gui, GuiGraphics graphics, CreativeTabsScreenPage page,
                             CreativeModeTab tab, boolean open, double t) {
        int col = page.getColumn(tab);
        boolean top = page.isTop(tab);
        // When m_6563_() is true, columns count from the right edge: col 6 gives xSize - 26 and
        // col 0 gives xSize - 188. Otherwise col 2 gives 54.
        int x = tab.m_6563_() ? gui.getXSize() - 27 * (7 - col) + 1 : 27 * col;
        int y = top ? -28 : gui.getYSize() - 4;
        // The icon sits 9 px into a top tab and 7 px into a bottom one.
        int iconY = y + 8 + (top ? 1 : -1);

        // The panel replaces the normal tab art. The selected tab is four
        // pixels taller than an idle one: draw them at the coordinates and
        // sizes the renderer itself would have used.
        float cx = x + 13f;
        // Centre of the effects: 13 is half the 26 px tab width, and 8 is half the 16 px icon.
        float cy = iconY + 8f;
        Minecraft.m_91087_();
        LegacyGL.bindTexture(EternityTabArt.panel());
        LegacyGL.color(1, 1, 1, 1);
        // Sprite column: open top 0, idle top 28, open bottom 56, idle bottom 84.
        int u = (top ? 0 : 56) + (open ? 0 : 28);
        if (open) {
            // The open tab is 32 tall. An idle bottom tab starts 4 px lower and 4 px further down
            // the sheet, so its lower edge lines up.
            LegacyGui.drawTexturedModalRect(x, y, u, 140, 26, 32);
        } else if (top) {
            LegacyGui.drawTexturedModalRect(x, y, u, 140, 26, 28);
        } else {
            LegacyGui.drawTexturedModalRect(x, y + 4, u, 144, 26, 28);
        }

        // Cycles between 0 and 1, one breath about every 2.9 s.
        float breathe = (float) (0.5 + 0.5 * Math.sin(t * 2.2));
        // A tab that is only visible glows at 75% of the selected strength.
        float strength = open ? 1f : 0.75f;

        // A soft purple bloom behind the tab, then an orbit of sparks around
        // the selection square.
        LegacyTessellator tess = LegacyTessellator.getInstance();
        LegacyBuffer buf = tess.getBuffer();
        LegacyGL.bindTexture(EternityTabArt.glow());
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Each glow() call adds one quad.
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
        // The bloom grows from 26 to 30 px, with alpha between 0.35 and 0.55 times strength.
        glow(buf, cx, cy, 26f + 4f * breathe, 0.55f, 0.25f, 1f, (0.35f + 0.2f * breathe) * strength);
        tess.draw();

        // Draw the tab icon above the panel so the panel does not hide it.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Pending legacy drawing is flushed before the item goes through GuiGraphics, so the panel
        // lands first.
        LegacyGL.flush();
        graphics.m_280480_(tab.m_40787_(), x + 5, iconY);
        graphics.m_280262_();
        // Depth and blend are set again after the item draw, matching the state the glow used.
        LegacyGL.disableDepth();
        LegacyGL.enableBlend();

        // Rebound because the item draw in between may have changed the bound texture.
        LegacyGL.bindTexture(EternityTabArt.glow());
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
        // Three sparks spaced 2π/3 apart, each with a six-quad trail: 18 quads per frame.
        int sparks = 3;
        for (int i = 0; i < sparks; i++) {
            double base = t * 1.7 + i * Math.PI * 2 / sparks;
            for (int k = 0; k < 6; k++) {
                // Each trail step lags 0.13 rad, so the tail ends 0.65 rad behind the head.
                double a = base - k * 0.13;
                // Slightly flattened orbit: 12.5 px across, 11 px down.
                float sx = cx + (float) (Math.cos(a) * 12.5);
                float sy = cy + (float) (Math.sin(a) * 11.0);
                float fade = 1f - k / 6f;
                // The head is 7 px. Trail quads shrink from about 4.2 px (k=1) to 0.8 px (k=5).
                float size = k == 0 ? 7f : 5f * fade;
                // Colour runs from white at fade 1 to about (1, 0.79, 0.63) at k=5, and alpha
                // fades along with it.
                glow(buf, sx, sy, size, 1f, 0.75f + 0.25f * fade, 0.55f + 0.45f * fade, 0.95f * fade * strength);
            }
        }
        tess.draw();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }

    /** One upright additive quad. */
    private static void glow(LegacyBuffer buf, float x, float y, float size, float r, float g, float b, float a) {
        // Quad centred on (x, y), wound bottom-left, bottom-right, top-right, top-left, with v=1
        // along the bottom.
        float h = size / 2f;
        buf.pos(x - h, y + h, 0).tex(0, 1).color(r, g, b, a).endVertex();
        buf.pos(x + h, y + h, 0).tex(1, 1).color(r, g, b, a).endVertex();
        buf.pos(x + h, y - h, 0).tex(1, 0).color(r, g, b, a).endVertex();
        buf.pos(x - h, y - h, 0).tex(0, 0).color(r, g, b, a).endVertex();
    }

    // ---- the title ---------------------------------------------------------

    private static void title(double t) {
        Font font = Minecraft.m_91087_().f_91062_;
        String text = I18n.m_118938_("itemGroup.eternity");
        int x = 8;
        for (int i = 0; i < text.length(); i++) {
            String c = String.valueOf(text.charAt(i));
            // The wave moves along the text, 0.55 rad behind per letter.
            double phase = Math.sin(t * 2.4 - i * 0.55);
            float u = (float) (0.5 + 0.5 * phase);
            // u=0 gives (255, 214, 110) and u=1 gives (200, 140, 255), interpolated linearly in
            // between.
            int r = (int) (0xFF - 55f * u);
            int gcol = (int) (0xD6 - 74f * u);
            int b = (int) (0x6E + (u * 0x91));
            if (phase > 0.93) { // a brief flash towards white at the wave's crest
                // Goes from 0 to 1 as phase rises from 0.93 to 1, pulling each channel towards
                // 255.
                float bright = (float) ((phase - 0.93) / 0.07);
                r += (int) ((0xFF - r) * bright);
                gcol += (int) ((0xFF - gcol) * bright);
                b += (int) ((0xFF - b) * bright);
            }
            // One-pixel dark shadow down and right of the letter.
            LegacyGui.drawString(font, c, x + 1, 7, 0x2A0D45);
            LegacyGui.drawString(font, c, x, 6, (r << 16) | (gcol << 8) | b);
            // Letters are drawn one at a time, so the advance is the glyph width plus 1 px
            // spacing.
            x += font.m_92895_(c) + 1;
        }
    }

    // ---- the scroll knob ---------------------------------------------------

    /** Paint the scroller so that it shows the same slider value as vanilla. */
    private static void knob(CreativeModeInventoryScreen gui) {
        // Picks the knob sprite: u 232 when true, 244 otherwise.
        boolean scrolls = gui.m_6262_().m_98654_();
        LegacyGL.bindTexture(EternityTabArt.panel());
        LegacyGL.color(1, 1, 1, 1);
        // The knob travels 95 pixels over the slider's range.
        int y = 18 + (int) (95f * scrolled(gui));
        // A slider value of 0.5 gives y = 18 + 47 = 65. The 12x15 sprite is drawn at x 175.
        LegacyGui.drawTexturedModalRect(175, y, scrolls ? 232 : 244, 0, 12, 15);
    }
}
