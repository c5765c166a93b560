/*
 * Renders StoryJournal.INSTANCE as a centred panel that does not pause the game. Each call to
 * drawScreen rebuilds the text rows from the goal and notes, with a colour for each row, and
 * clamps the scroll offset against them. It then draws the backdrop, the chapter title, the
 * visible window of rows and a key hint. The tick count from updateScreen drives the fade and
 * slide-in, and the mouse wheel shifts scroll by two rows. keyTyped sends the StoryJournal.OPEN
 * key to mc.m_91152_(null) and passes every other key to the superclass.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyScreen;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The journal: shows the current chapter, the goal and what you know so far,
 * as a scrollable panel.
 */
@OnlyIn(Dist.CLIENT)
public class GuiStoryJournal extends LegacyScreen {

    /**
     * Starts at zero for each new screen instance and feeds the fade-in progress in drawScreen.
     */
    private int ticks;
    /**
     * Index of the first visible row. The wheel can push it out of range, so drawScreen clamps it
     * before use.
     */
    private int scroll;

    @Override
    public boolean doesGuiPauseGame() { return false; }

    @Override
    public void updateScreen() { ticks++; }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        StoryJournal j = StoryJournal.INSTANCE;
        final int ACCENT = 0xD8B86A;
        final int REMEMBERED = 0xF2F4FA;
        final int QUIET = 0x9AA4C0;
        // Computed from eighths of a tick. It scales every alpha below and the 10-unit downward
        // offset, so the panel fades and slides into place together.
        float in = SpeakerPanel.ease((ticks + partialTicks) / 8f);

        // Leaves a 20-unit margin on each side and caps the panel at 340. The 16-unit text inset
        // on each side leaves textW for wrapping.
        int w = Math.min(f_96543_ - 40, 340);
        int x0 = (f_96543_ - w) / 2;
        int textW = w - 32;

        // wrap the goal and notes into rows, each with its own colour.
        List<String> rows = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        if (!j.hasAnything()) {
            rows.add("\u00A7oNothing has found you yet.");
            colours.add(QUIET);
        } else {
            for (String s : LegacyGui.listFormattedStringToWidth(fontRenderer, j.goal, textW)) {
                rows.add(s);
                colours.add(REMEMBERED);
            }
            // The empty row spaces the goal off from the heading. Its colour 0 is never used,
            // because the draw loop skips empty rows.
            if (!j.notes.isEmpty()) {
                rows.add("");
                colours.add(0);
                rows.add("WHAT YOU KNOW");
                colours.add(ACCENT);
                for (String n : j.notes) {
                    // A note starting with two spaces becomes a sub-item. It wraps 12 narrower and
                    // is indented with four spaces and no bullet. Other notes wrap 8 narrower and
                    // get a bullet. Continuation rows of either kind get two extra spaces.
                    boolean indent = n.startsWith("  ");
                    List<String> wrapped = LegacyGui.listFormattedStringToWidth(fontRenderer, n.trim(),
                            textW - (indent ? 12 : 8));
                    for (int i = 0; i < wrapped.size(); i++) {
                        rows.add((indent ? "    " : "") + (i == 0 ? (indent ? "" : "\u2022 ") : "  ")
                                + wrapped.get(i));
                        colours.add(indent ? 0xE6D8A8 : 0xC8CCD8);
                    }
                }
            }
        }

        // At least 6 rows, or fewer if there are fewer rows. For example, f_96544_ = 240 gives
        // (240 - 110) / 10 = 13, so 20 rows show 13 at a time.
        int visible = Math.min(rows.size(), Math.max(6, (f_96544_ - 110) / 10));
        // Keeps scroll within 0 to rows.size() - visible. In the example, that is 0 to 7. When
        // everything fits, the upper bound is 0.
        scroll = Math.max(0, Math.min(scroll, rows.size() - visible));
        // A 40-unit header, the rows at 10 each, and a footer strip. Thirteen rows give 192.
        int h = 44 + visible * 10 + 18;
        float y0 = (f_96544_ - h) / 2f + (1f - in) * 10f;

        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        // smooth shading
        LegacyGL.shadeModel(7425);
        SpeakerPanel.rect(0, 0, f_96543_, f_96544_, 0x000000, 0.35f * in, 0x000000, 0.5f * in);
        SpeakerPanel.rect(x0 - 6, y0 - 6, x0 + w + 6, y0 + h + 6, 0x000000, 0.3f * in, 0x000000, 0f);
        SpeakerPanel.rect(x0, y0, x0 + w, y0 + h, 0x0D1330, 0.95f * in, 0x04060E, 0.96f * in);
        SpeakerPanel.border(x0, y0, x0 + w, y0 + h, ACCENT, 0.8f * in);
        // diamonds at the four corners.
        int[] corners = {x0, (int) y0, x0 + w, (int) y0, x0, (int) (y0 + h), x0 + w, (int) (y0 + h)};
        for (int k = 0; k < 8; k += 2) {
            SpeakerPanel.diamond(corners[k], corners[k + 1], 3f, ACCENT, in);
        }
        SpeakerPanel.hgrad(x0 + 16, y0 + 31, x0 + w - 16, y0 + 31.6f, ACCENT, 0.7f * in, ACCENT, 0f);
        // the rail, so you can see when there is more to scroll to.
        if (rows.size() > visible) {
            // The thumb length and start are fractions of all rows mapped onto the track. With 13
            // of 20 rows at scroll 7, it spans 0.35 to 1.0 of the track.
            float bar = (float) visible / rows.size();
            float top = (float) scroll / rows.size();
            float trackY = y0 + 40, trackH = visible * 10;
            SpeakerPanel.rect(x0 + w - 8, trackY + trackH * top, x0 + w - 6,
                    trackY + trackH * (top + bar), ACCENT, 0.6f * in, ACCENT, 0.6f * in);
        }
        LegacyGL.enableTexture2D();

        // Opacity shared by all text, with a floor of 0.05, about 12 of 255. Text alpha therefore
        // never reaches zero during the fade.
        int a = (int) (Math.max(0.05f, in) * 255) << 24;
        // An empty chapter falls back to the fixed title.
        String title = j.chapter.isEmpty() ? "Journal" : j.chapter;
        LegacyGL.pushMatrix();
        LegacyGL.translate(x0 + 16, y0 + 11, 0);
        LegacyGL.scale(1.5f, 1.5f, 1f);
        LegacyGui.drawStringWithShadow(fontRenderer, title, 0, 0, ACCENT | a);
        LegacyGL.popMatrix();

        int y = (int) y0 + 40;
        // Stops at whichever comes first: the window end or the last row. Empty rows still advance
        // y by 10.
        for (int i = scroll; i < scroll + visible && i < rows.size(); i++) {
            if (!rows.get(i).isEmpty()) {
                LegacyGui.drawStringWithShadow(fontRenderer, rows.get(i), x0 + 16, y, colours.get(i) | a);
            }
            y += 10;
        }

        String foot = StoryJournal.OPEN.m_90863_().getString() + " or Esc to close";
        LegacyGL.pushMatrix();
        // The hint is drawn at 0.75 scale, so its measured width is scaled by the same factor to
        // right-align it 12 units inside the panel edge.
        LegacyGL.translate(x0 + w - 12 - fontRenderer.m_92895_(foot) * 0.75f, y0 + h - 11, 0);
        LegacyGL.scale(0.75f, 0.75f, 1f);
        LegacyGui.drawString(fontRenderer, foot, 0, 0, 0x7A84A0 | a);
        LegacyGL.popMatrix();
        LegacyGL.disableBlend();
    }

    @Override
    public void handleMouseInput() {
        super.handleMouseInput();
        int wheel = getEventDWheel();
        // Positive wheel values move up two rows, and negative ones move down. The result is only
        // clamped on the next draw.
        if (wheel != 0) scroll += wheel > 0 ? -2 : 2;
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) {
        if (keyCode == StoryJournal.OPEN.getKey().m_84873_()) {
            mc.m_91152_(null);
        } else {
            super.keyTyped(typedChar, keyCode);
        }
    }
}
