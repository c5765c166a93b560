/*
 * Shows one node of the Tribunal's dialogue and takes the player's answer. updateScreen counts
 * ticks and, the first time TribunalClient reports the speech done, records that tick in doneAt;
 * drawing and input both branch on doneAt or doneSpeaking. The speech is drawn up to the character
 * count TribunalClient has typed. Once it is done, a question's answers are laid out into rows and
 * rowLines on every frame, and the hover, click and key handlers read those lists. Input before
 * the end calls hurry; after the end it either passes null to mc.m_91152_ for a non-question, or
 * sends an answer index.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyScreen;
import com.veldeno.eternity.world.TribunalDialogue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The court: the Living Tribunal's words type themselves out, then a question's answers are
 * offered and the chosen one is sent back through TribunalClient. A verdict is only heard. The
 * typing itself lives in TribunalClient, so this screen stays thin.
 */
@OnlyIn(Dist.CLIENT)
public class GuiTribunal extends LegacyScreen {

    // Plain RGB; argb() gives each its alpha.
    private static final int GOLD = 0xE8C46A, PALE = 0xF4EEDC, DIM = 0x8C8574;

    /**
     * The dialogue node's id, looked up in TribunalDialogue each time it is needed.
     */
    private final int node;
    /**
     * Screen ticks since opening. It only grows.
     */
    private int ticks;
    /**
     * -1 until the speech is first seen done, then set once. The answers' fade and the 4-tick
     * delay in choose are measured from it.
     */
    private int doneAt = -1;
    /**
     * -1 means no answer is highlighted. Hover and the arrow keys set it, and choose ignores it
     * while it is -1.
     */
    private int selected = -1;
    /** Answer rows as x, y, width, height, with their wrapped lines. */
    private final List<int[]> rows = new ArrayList<>();
    /**
     * Runs parallel to rows: entry i holds the wrapped text of answer i. layout rebuilds both
     * lists together.
     */
    private final List<List<String>> rowLines = new ArrayList<>();

    public GuiTribunal(int node) {
        this.node = node;
    }

    private boolean isQuestion() {
        return TribunalDialogue.isQuestion(node);
    }

    @Override
    public void updateScreen() {
        ticks++;

        // Latched on the first tick the speech is done, so it changes at most once.
        if (doneAt < 0 && TribunalClient.INSTANCE.doneSpeaking()) {
            doneAt = ticks;
        }
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        // Adding the partial tick lets the fades move smoothly between ticks.
        float t = ticks + partialTicks;
        // The court fades in over 10 ticks: at tick 5 it is half there.
        float open = Math.min(1.0F, t / 10.0F);
        TribunalDialogue.Node n = TribunalDialogue.node(node);
        // 30 free on each side, at most 480 wide: a 427-wide screen gets 367, a 960-wide one 480.
        int width = Math.min(f_96543_ - 60, 480);
        int left = (f_96543_ - width) / 2;
        int top = 24;

        // The speech, typed as far as TribunalClient has got.
        // Wrapped 12 in from each side. The title takes 24, each line 11 and 8 pad the bottom, so
        // three lines end 65 below the top.
        List<String> lines = LegacyGui.listFormattedStringToWidth(fontRenderer, n.speech, width - 24);
        int bottom = top + 24 + lines.size() * 11 + 8;
        // The gradient's top and bottom colours are both scaled by open, so the whole panel fades
        // in as one.
        LegacyGui.drawGradientRect(left, top, left + width, bottom, argb(220, 0x0C0A06, open), argb(210, 0x040302, open));
        LegacyGui.drawRect(left, top, left + width, top + 1, argb(230, GOLD, open));
        LegacyGui.drawRect(left, bottom - 1, left + width, bottom, argb(230, GOLD, open));
        String title = "T H E   L I V I N G   T R I B U N A L";
        // Centred on the screen by the title's measured width.
        LegacyGui.drawString(fontRenderer, title, (f_96543_ - fontRenderer.m_92895_(title)) / 2, top + 8, argb(255, GOLD, open));

        // Once the speech is done every line shows whole. Before that, typed() is a character
        // budget that is spent line by line below.
        int remaining = TribunalClient.INSTANCE.doneSpeaking() ? Integer.MAX_VALUE : TribunalClient.INSTANCE.typed();

        // Stops at the first line the budget does not reach, so the lines below it are not drawn
        // at all.
        for (int i = 0; i < lines.size() && remaining > 0; i++) {
            String line = lines.get(i);
            // For example, with 30 typed and lines of 20 and 15: the first line shows all 20, the
            // break leaves 9, and the second line shows 9 characters.
            String shown = remaining >= line.length() ? line : line.substring(0, remaining);
            // Each wrapped line also uses one typed character for its break.
            remaining -= line.length() + 1;
            LegacyGui.drawStringWithShadow(fontRenderer, shown, left + 12, top + 24 + i * 11, argb(255, PALE, open));
        }

        // This checks doneAt, not doneSpeaking. For up to a tick after the speech ends, the hint
        // still shows and no answers appear.
        if (doneAt < 0) {
            hint("click to hasten", t, open);
            return;
        }

        if (!isQuestion()) {
            hint("click to go on", t, open);
            return;
        }

        // The answers start 10 below the panel.
        layout(bottom + 10, width);
        // hover only changes selected when the mouse is over a row. Moving off every row leaves
        // the last one selected.
        hover(mouseX, mouseY);

        for (int i = 0; i < rows.size(); i++) {
            // Each answer comes up 3 ticks after the one above and takes 6 to fade in, so the
            // second is whole 9 ticks after the speech ends.
            float appear = Mth.m_14036_((t - doneAt - i * 3.0F) / 6.0F, 0.0F, 1.0F);

            // A row that is not yet due is skipped but keeps its layout slot, so the rows that
            // have appeared never shift.
            if (appear <= 0.0F) {
                continue;
            }

            int[] r = rows.get(i);
            boolean on = i == selected;
            // The chosen row is a warmer brown at 235 alpha, the others 180, and each has a bar 2
            // wide down its left edge.
            LegacyGui.drawRect(r[0], r[1], r[0] + r[2], r[1] + r[3], argb(on ? 235 : 180, on ? 0x2A2214 : 0x0E0C08, appear));
            LegacyGui.drawRect(r[0], r[1], r[0] + 2, r[1] + r[3], argb(255, on ? GOLD : DIM, appear));
            // The number 8 in and the text 22 in, both 5 below the row's top; unchosen text is
            // a greyer PALE.
            String number = String.valueOf(i + 1);
            LegacyGui.drawString(fontRenderer, number, r[0] + 8, r[1] + 5, argb(255, on ? GOLD : DIM, appear));
            List<String> text = rowLines.get(i);

            for (int l = 0; l < text.size(); l++) {
                // Extra lines sit 10 apart, matching the 10 per line that layout allows.
                LegacyGui.drawStringWithShadow(fontRenderer, text.get(l), r[0] + 22, r[1] + 5 + l * 10,
                        argb(255, on ? PALE : 0xC8C0AC, appear));
            }
        }
    }

    private void hint(String text, float t, float open) {
        // Between 0.1 and 0.7 alpha, once every 29 ticks (2π / 0.22), 20 above the screen's
        // bottom.
        float blink = 0.4F + 0.3F * Mth.m_14031_(t * 0.22F);
        LegacyGui.drawString(fontRenderer, text, (f_96543_ - fontRenderer.m_92895_(text)) / 2, f_96544_ - 20,
                argb((int) (blink * 255), DIM, open));
    }

    /** Stacks the answers under the speech, one row each, wrapped to the panel. */
    private void layout(int y, int width) {
        // Cleared first so the rows always match the current node's answers, one to one by index.
        rows.clear();
        rowLines.clear();
        String[] answers = TribunalDialogue.node(node).answers;

        for (String answer : answers) {
            // The text starts 22 in and keeps 10 free at the right, so it wraps 32 short.
            List<String> text = LegacyGui.listFormattedStringToWidth(fontRenderer, answer, width - 32);
            // 10 a line and 9 of padding: a two-line answer is 29 high. Rows are 3 apart.
            int h = text.size() * 10 + 9;
            // Each row spans the panel, with the same left edge and width as the speech.
            rows.add(new int[]{(f_96543_ - width) / 2, y, width, h});
            rowLines.add(text);
            y += h + 3;
        }
    }

    private void hover(int mouseX, int mouseY) {
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);

            // The same half-open test the click handler uses.
            if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                selected = i;
            }
        }
    }

    /** Answers are taken from 4 ticks after the speech ends. */
    private void choose(int index) {
        // Refuses a choice made too early, on a statement, or with an index out of range, which
        // covers selected's -1.
        if (doneAt < 0 || ticks - doneAt < 4 || !isQuestion() || index < 0
                || index >= TribunalDialogue.node(node).answers.length) {
            return;
        }

        // Only sends the answer. Nothing in this method closes the screen.
        TribunalClient.INSTANCE.answer(node, index);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) {
        // While the speech is typing, any click only hurries it and is never also taken as an
        // answer.
        if (!TribunalClient.INSTANCE.doneSpeaking()) {
            TribunalClient.INSTANCE.hurry();
            return;
        }

        if (!isQuestion()) {
            // On a statement, any click goes to mc.m_91152_(null), wherever it lands.
            mc.m_91152_(null);
            return;
        }

        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);

            // Tests the rows from the last frame drawn. Before any answers are laid out rows is
            // empty, and the click does nothing.
            if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                choose(i);
                return;
            }
        }
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) {
        // GLFW's 257 is Enter, 32 Space and 335 the keypad's Enter.
        boolean enter = keyCode == 257 || keyCode == 32 || keyCode == 335;

        if (!TribunalClient.INSTANCE.doneSpeaking()) {
            if (enter) {
                TribunalClient.INSTANCE.hurry();
            }

            return;
        }

        if (!isQuestion()) {
            if (enter) {
                mc.m_91152_(null);
            }

            return;
        }

        // count comes from the node, not from rows, so the keys work even before a frame has laid
        // out the rows.
        int count = TribunalDialogue.node(node).answers.length;

        // 265 is Up and 264 Down; both wrap round at the ends.
        if (keyCode == 265) {
            // From -1 or 0, Up goes to the last answer.
            selected = selected <= 0 ? count - 1 : selected - 1;
        } else if (keyCode == 264) {
            // From -1 or from the last answer, Down goes to the first.
            selected = selected >= 0 && selected < count - 1 ? selected + 1 : 0;
        } else if (enter) {
            // Space counts as Enter here as well.
            choose(selected);
        } else if (keyCode >= 49 && keyCode < 49 + count) {
            // 49 is the 1 key: with three answers, 1, 2 and 3 choose them.
            choose(keyCode - 49);
        }
    }

    /** The court goes on around the player. */
    @Override
    public boolean doesGuiPauseGame() {
        return false;
    }

    private static int argb(int alpha, int rgb, float scale) {
        // Kept at 4 or more: the font treats alpha below 4 as opaque.
        int a = Mth.m_14045_((int) (alpha * scale), 4, 255);
        // For example, alpha 220 at scale 0.5 gives 110, which goes in the top byte over the
        // 24-bit colour.
        return a << 24 | rgb & 0xFFFFFF;
    }
}
