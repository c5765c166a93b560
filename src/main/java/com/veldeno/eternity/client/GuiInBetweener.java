/*
 * Draws a conversation screen for one InBetweenerDialogue node and turns clicks and keys into
 * calls on InBetweenerClient.INSTANCE. The constructor filters the node's answers through a bit
 * mask into the offered list. A non-empty list makes the node a question, shown as a stack of
 * cards; an empty one waits for a click to go on. updateScreen counts ticks and records when the
 * client reports the speech finished. drawScreen lays out and draws the bars, speech panel, cards
 * and countdown each frame, and every input passes through ready(), choose() or goOn(), which gate
 * on that tick state.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyScreen;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.world.InBetweenerDialogue;
import com.veldeno.eternity.world.LoadedEntities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Conversation screen for the In-Betweener. The speech types itself out, and questions turn
 * into a card menu you answer with the mouse or the keyboard.
 */
@OnlyIn(Dist.CLIENT)
public class GuiInBetweener extends LegacyScreen {

    /**
     * Card labels; drawCards clamps the index, so a ninth or later card reuses the last numeral.
     */
    private static final String[] NUMERALS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII"};
    private static final int SILVER = 0xD8D8DE, ASH = 0x8A8A92, BLOOD = 0xD8382E;

    /**
     * Index of the dialogue node; mask bit i set means answer i of that node is offered.
     */
    private final int node;
    private final int mask;

    /**
     * ticks counts updateScreen calls. doneAt is the tick the speech finished and chosenAt the
     * tick a card was picked, both -1 until then. selected is a card index, or -1 for none.
     */
    private int ticks, doneAt = -1, selected = -1, chosenAt = -1;
    private boolean continued;
    /**
     * Answer indices in ascending order; card i answers with offered.get(i), so card and answer
     * numbers can differ.
     */
    private final List<Integer> offered = new ArrayList<>();
    /**
     * Rebuilt every frame by layoutCards, in the same order as offered and parallel to cardLines.
     */
    private final List<int[]> cards = new ArrayList<>();         //x, y, width, height
    private final List<List<String>> cardLines = new ArrayList<>();

    public GuiInBetweener(int node, int mask) {
        this.node = node;
        this.mask = mask;
        InBetweenerDialogue.Answer[] answers = InBetweenerDialogue.node(node).answers;
        // Example: mask 0b101 with three answers offers answers 0 and 2 as cards 0 and 1; bits at
        // or past answers.length are ignored.
        for (int i = 0; i < answers.length; i++) if ((mask & (1 << i)) != 0) offered.add(i);
    }

    private boolean isQuestion() { return !offered.isEmpty(); }

    private InBetweenerDialogue.Answer answer(int card) {
        return InBetweenerDialogue.node(node).answers[offered.get(card)];
    }

    @Override
    public void updateScreen() {
        ticks++;
        // Recorded only once, the first tick the client reports the speech done; cards, hints and
        // ready() all time themselves from it.
        if (doneAt < 0 && InBetweenerClient.INSTANCE.doneSpeaking()) doneAt = ticks;
        // Six ticks after the choice, the same span as the white flash in drawCards, the answer
        // index from offered (not the card index) goes to the client.
        if (chosenAt >= 0 && ticks - chosenAt >= 6) {
            InBetweenerClient.INSTANCE.answer(node, offered.get(selected));
        }
    }

    // ------------------------------------------------------------------------- drawing

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        // t is the fractional tick count; open eases from 0 to 1 over the first 12 ticks and
        // scales the bar height (7% of f_96544_) and every alpha. At t = 6, open = 0.875.
        float t = ticks + partialTicks;
        float open = ease(Math.min(1f, t / 12f));
        int bar = (int) (f_96544_ * 0.07f * open);

        LegacyGui.drawRect(0, 0, f_96543_, bar, 0xFF000000);
        LegacyGui.drawRect(0, f_96544_ - bar, f_96543_, f_96544_, 0xFF000000);

        int speechBottom = drawSpeech(t, open, bar);

        if (isQuestion()) {
            layoutCards(speechBottom);
            // Hover stops once a card is chosen, so the chosen card stays selected while it
            // flashes.
            if (chosenAt < 0) hover(mouseX, mouseY);
            drawCards(t, bar);
        } else if (doneAt >= 0 && !continued) {
            float blink = 0.45f + 0.3f * Mth.m_14031_(t * 0.2f);
            String hint = "click to go on";
            LegacyGui.drawString(fontRenderer, hint, (f_96543_ - fontRenderer.m_92895_(hint)) / 2,
                    f_96544_ - bar + (bar - 8) / 2, argb((int) (blink * 255), ASH, open));
        }

        drawWrathClock(open);
    }

    /**
     * Returns the panel's bottom y, which layoutCards uses to tell whether the cards fit below it.
     */
    private int drawSpeech(float t, float open, int bar) {
        InBetweenerDialogue.Node n = InBetweenerDialogue.node(node);
        int panelWidth = Math.min(f_96543_ - 60, 500);
        float scale = f_96544_ < 300 ? 1.0f : 1.1f;
        // Wrapping at the unscaled width divided by scale keeps the scaled lines within panelWidth
        // - 30.
        List<String> full = LegacyGui.listFormattedStringToWidth(fontRenderer, n.speech,
                (int) ((panelWidth - 30) / scale));
        int textHeight = (int) (full.size() * 11 * scale);
        int left = (f_96543_ - panelWidth) / 2;
        int top = bar + 10;
        // Example: three lines at scale 1 give 33 px of text, so bottom = top + 73.
        int bottom = top + 28 + textHeight + 12;  //title rule, text, breathing room

        // the masters' panel has gold and blue edges, the In-Betweener's white and black
        boolean masters = masters();
        int leftEdge = masters ? 0xF0B840 : 0xF2F2F4, rightEdge = masters ? 0x7CC8F0 : 0x000000;
        int leftRule = masters ? 0xE8A830 : 0xF2F2F4, rightRule = masters ? 0x5AA8E0 : 0x303034;
        int leftLetters = masters ? 0xF0B840 : 0xFFFFFF, rightLetters = masters ? 0x7CC8F0 : 0x707078;

        LegacyGui.drawGradientRect(left, top, left + panelWidth, bottom,
                argb(224, 0x141416, open), argb(216, 0x060607, open));
        LegacyGui.drawRect(left, top, left + 2, bottom, argb(255, leftEdge, open));
        LegacyGui.drawRect(left + panelWidth - 2, top, left + panelWidth, bottom, argb(255, rightEdge, open));
        LegacyGui.drawRect(left + panelWidth - 3, top, left + panelWidth - 2, bottom, argb(96, SILVER, open));
        LegacyGui.drawRect(left, top, left + panelWidth / 2, top + 1, argb(224, leftRule, open));
        LegacyGui.drawRect(left + panelWidth / 2, top, left + panelWidth, top + 1, argb(224, rightRule, open));
        LegacyGui.drawRect(left, bottom - 1, left + panelWidth / 2, bottom, argb(224, leftRule, open));
        LegacyGui.drawRect(left + panelWidth / 2, bottom - 1, left + panelWidth, bottom, argb(224, rightRule, open));

        String bright = masters ? "M A S T E R   O R D E R" : "T H E   I N -";
        String dim = masters ? "   \u00B7   L O R D   C H A O S" : "  B E T W E E N E R";
        int titleWidth = fontRenderer.m_92895_(bright + dim);
        int titleX = (f_96543_ - titleWidth) / 2, titleY = top + 9;
        LegacyGui.drawString(fontRenderer, bright, titleX, titleY, argb(255, leftLetters, open));
        LegacyGui.drawString(fontRenderer, dim, titleX + fontRenderer.m_92895_(bright), titleY,
                argb(255, rightLetters, open));
        // Width of the rules beside the title, capped at 70; they and the diamonds are skipped
        // when 8 or less is left.
        int wing = Math.min(70, (panelWidth - titleWidth) / 2 - 16);
        if (wing > 8) {
            LegacyGui.drawRect(titleX - 10 - wing, titleY + 4, titleX - 10, titleY + 5, argb(160, leftRule, open));
            LegacyGui.drawRect(titleX + titleWidth + 10, titleY + 4, titleX + titleWidth + 10 + wing, titleY + 5,
                    argb(160, masters ? rightRule : 0x505058, open));
            diamond(titleX - 6, titleY + 4, leftEdge, open);
            diamond(titleX + titleWidth + 5, titleY + 4, masters ? rightEdge : 0x505058, open);
        }

        // typed text - honouring the colour codes as revealed
        LegacyGL.pushMatrix();
        // The origin sits at the horizontal centre, and each line is drawn at minus half its width
        // in scaled space.
        LegacyGL.translate(f_96543_ / 2f, top + 27, 0f);
        LegacyGL.scale(scale, scale, 1f);
        // remaining is how many visible characters may still be shown, unlimited once the speech
        // is done.
        int remaining = InBetweenerClient.INSTANCE.doneSpeaking() ? Integer.MAX_VALUE
                : InBetweenerClient.INSTANCE.typed();
        for (int i = 0; i < full.size() && remaining > 0; i++) {
            String line = full.get(i);
            int visible = visibleLength(line);
            // Each wrapped line costs its visible length plus one for the break. Example: typed 12
            // with lines of 8 and 10 visible characters shows all of the first, leaving 3, then
            // the first 3 of the second.
            String shown = remaining >= visible ? line : visiblePrefix(line, remaining);
            remaining -= visible + 1;
            int lineWidth = fontRenderer.m_92895_(line);
            // Centring uses the whole line's width, so text does not shift sideways as it types
            // out.
            LegacyGui.drawStringWithShadow(fontRenderer, shown, -lineWidth / 2f, i * 11f, argb(255, 0xFFFFFF, open));
        }
        LegacyGL.popMatrix();

        if (doneAt < 0) {
            float blink = 0.35f + 0.25f * Mth.m_14031_(t * 0.25f);
            String hint = "click to hasten";
            LegacyGui.drawString(fontRenderer, hint, left + panelWidth - fontRenderer.m_92895_(hint) - 10, bottom - 11,
                    argb((int) (blink * 255), ASH, open));
        }

        return bottom;
    }

    private void drawWrathClock(float open) {
        int left = InBetweenerClient.INSTANCE.wrathTicks();
        if (left < 0) return;
        // Rounds ticks up to whole seconds at 20 per tick-second: 20 ticks give 1 s, 21 give 2 s;
        // 125 s prints as 2:05.
        int seconds = (left + 19) / 20;
        String text = String.format("ORDER AND CHAOS  %d:%02d", seconds / 60, seconds % 60);
        float pulse = 0.7f + 0.3f * Mth.m_14031_(ticks * 0.3f);
        LegacyGui.drawStringWithShadow(fontRenderer, text, f_96543_ - fontRenderer.m_92895_(text) - 8, 6,
                argb((int) (255 * pulse), BLOOD, open));
    }

    /**
     * Stacks the cards upward from just above the bottom bar, using the fully open bar height
     * rather than the eased one.
     */
    private void layoutCards(int speechBottom) {
        cards.clear();
        cardLines.clear();
        int cardWidth = Math.min(f_96543_ - 80, 460);
        int textWidth = cardWidth - 76;
        int bar = (int) (f_96544_ * 0.07f);
        int gap = 4;

        int total = 0;
        for (int i = 0; i < offered.size(); i++) {
            List<String> lines = LegacyGui.listFormattedStringToWidth(fontRenderer, text(i), textWidth);
            cardLines.add(lines);
            total += lines.size() * 10 + 10 + gap;
        }
        // Room between the speech panel (plus 8) and the lowest card edge; when the cards exceed
        // it the gap only shrinks to 2, so they may still reach the panel.
        int room = f_96544_ - bar - 10 - (speechBottom + 8);
        if (total > room) gap = 2;
        int y = f_96544_ - bar - 10;
        // Walks from the last card up and inserts each at the front, so cards ends in offered
        // order with card 0 highest.
        for (int i = offered.size() - 1; i >= 0; i--) {
            int h = cardLines.get(i).size() * 10 + 10;
            y -= h;
            cards.add(0, new int[]{(f_96543_ - cardWidth) / 2, y, cardWidth, h});
            y -= gap;
        }
    }

    private String text(int card) {
        InBetweenerDialogue.Answer a = answer(card);
        // Answers of kind 1 get the §o formatting code in front of their text.
        return a.kind == 1 ? "\u00A7o" + a.text : a.text;
    }

    private void drawCards(float t, int bar) {
        // Cards stay hidden until the speech is done.
        if (doneAt < 0) return;
        for (int i = 0; i < cards.size(); i++) {
            // Card i starts 3 ticks after the one above it, eases in over 7 ticks and slides in
            // from 30 px to the right.
            float appear = ease(Mth.m_14036_((t - doneAt - i * 3f) / 7f, 0f, 1f));
            if (appear <= 0f) continue;
            int[] c = cards.get(i);
            boolean on = i == selected;
            boolean chosen = on && chosenAt >= 0;
            boolean faded = chosenAt >= 0 && !on;
            // After a choice the other cards fade over 5 ticks but keep at least 0.15 of their
            // alpha.
            float a = appear * (faded ? Math.max(0.15f, 1f - (t - chosenAt) / 5f) : 1f);

            // The selected card shifts 5 px right; hover and click tests widen every card by 5 px
            // to match.
            int x = c[0] + (on ? 5 : 0) + (int) ((1f - appear) * 30);
            int y = c[1];
            LegacyGui.drawRect(x, y, x + c[2], y + c[3], argb(on ? 240 : 184, on ? 0xF0F0F2 : 0x111113, a));
            LegacyGui.drawRect(x, y, x + 2, y + c[3], argb(255, on ? 0x000000 : accent(), a));
            if (chosen) {
                // The flash fades over the same 6 ticks that updateScreen waits before answering.
                float flash = 1f - (t - chosenAt) / 6f;
                LegacyGui.drawRect(x, y, x + c[2], y + c[3], argb((int) (160 * Math.max(0f, flash)), 0xFFFFFF, 1f));
            }

            int ink = on ? 0x0A0A0C : SILVER;
            String numeral = NUMERALS[Math.min(i, NUMERALS.length - 1)];
            LegacyGui.drawString(fontRenderer, numeral, x + 15 - fontRenderer.m_92895_(numeral) / 2,
                    y + c[3] / 2 - 4, argb(255, ink, a));
            LegacyGui.drawRect(x + 27, y + 4, x + 28, y + c[3] - 4, argb(96, on ? 0x000000 : SILVER, a));

            List<String> lines = cardLines.get(i);
            for (int l = 0; l < lines.size(); l++) {
                if (on) {
                    LegacyGui.drawString(fontRenderer, lines.get(l), x + 35, y + 6 + l * 10, argb(255, ink, a));
                } else {
                    LegacyGui.drawStringWithShadow(fontRenderer, lines.get(l), x + 35, y + 6 + l * 10, argb(255, ink, a));
                }
            }
        }

        // The key help fades in over 8 ticks once the last card has begun to appear, and hides
        // after a choice.
        float show = ease(Mth.m_14036_((t - doneAt - cards.size() * 3f) / 8f, 0f, 1f));
        if (show > 0f && chosenAt < 0) {
            String help = "\u2191 \u2193  choose     ENTER  answer";
            LegacyGui.drawString(fontRenderer, help, (f_96543_ - fontRenderer.m_92895_(help)) / 2,
                    f_96544_ - bar + (bar - 8) / 2, argb(255, 0x6A6A72, show));
        }
    }

    // ------------------------------------------------------------------------- the souls

    @Nullable
    Vec3 speakerAt(float partialTicks) {
        // Speaker 0 uses the client's head position; otherwise the Order or Chaos master is picked
        // by whose voice the latest typed character belongs to.
        InBetweenerDialogue.Node n = InBetweenerDialogue.node(node);
        if (n.speaker == 0) return InBetweenerClient.INSTANCE.headAt(partialTicks);
        int typed = InBetweenerClient.INSTANCE.doneSpeaking() ? Integer.MAX_VALUE : InBetweenerClient.INSTANCE.typed();
        boolean order = orderHasLine(n.speech, typed);
        EntityOrderChaos head = master(order);
        // Falls back to the other side if no entity of the wanted side is loaded; null if neither
        // is.
        if (head == null) head = master(!order);   //whichever is in the world
        return head == null ? null : head.centre();
    }

    /**
     * Counts visible characters, with § codes '6' and 'b' switching the side (starting as order).
     * It returns the side in force at the typed-th visible character, or the last side if typed
     * exceeds the speech; typed 0 or less gives the side of the first visible character.
     */
    private static boolean orderHasLine(String speech, int typed) {
        boolean order = true;
        int count = 0;
        for (int i = 0; i < speech.length(); i++) {
            if (speech.charAt(i) == '\u00A7' && i + 1 < speech.length()) {
                char code = speech.charAt(++i);
                if (code == '6') order = true;
                else if (code == 'b') order = false;
                continue;
            }
            if (++count >= typed) return order;
        }
        return order;
    }

    @Nullable
    private EntityOrderChaos master(boolean order) {
        EntityOrderChaos best = null;
        // Keeps the non-mask EntityOrderChaos of the wanted side with the smallest m_20280_ value
        // to the player.
        for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
            if (entity instanceof EntityOrderChaos && !((EntityOrderChaos) entity).isMask()
                    && ((EntityOrderChaos) entity).isOrder() == order
                    && (best == null || entity.m_20280_(mc.f_91074_) < best.m_20280_(mc.f_91074_))) {
                best = (EntityOrderChaos) entity;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------------- input

    private boolean masters() {
        return InBetweenerDialogue.node(node).speaker == 1;
    }

    private int accent() {
        return masters() ? 0xC89A3A : ASH;
    }

    /**
     * Input on cards is accepted only on a question node, 4 ticks after the speech ends and before
     * any choice.
     */
    private boolean ready() { return doneAt >= 0 && chosenAt < 0 && isQuestion() && ticks - doneAt >= 4; }

    private void hover(int mouseX, int mouseY) {
        if (!ready()) return;
        for (int i = 0; i < cards.size(); i++) {
            int[] c = cards.get(i);
            // Later cards win on overlap, and a pointer over no card keeps the previous selection.
            if (mouseX >= c[0] && mouseX < c[0] + c[2] + 5 && mouseY >= c[1] && mouseY < c[1] + c[3]) selected = i;
        }
    }

    private void choose(int index) {
        // Rejects -1, so confirming with nothing selected does nothing.
        if (!ready() || index < 0 || index >= offered.size()) return;
        selected = index;
        chosenAt = ticks;
        mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.6f, 0.8f);
    }

    private void goOn() {
        // Passes on only once per screen, and only for a finished plain speech.
        if (isQuestion() || doneAt < 0 || continued) return;
        continued = true;
        InBetweenerClient.INSTANCE.goOn(node);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) {
        // A click while typing only hurries the speech; clicks in the 4 ticks after it ends are
        // still refused by ready().
        if (!InBetweenerClient.INSTANCE.doneSpeaking()) {
            InBetweenerClient.INSTANCE.hurry();
            return;
        }
        if (!isQuestion()) {
            goOn();
            return;
        }
        for (int i = 0; i < cards.size(); i++) {
            int[] c = cards.get(i);
            if (mouseX >= c[0] && mouseX < c[0] + c[2] + 5 && mouseY >= c[1] && mouseY < c[1] + c[3]) {
                choose(i);
                return;
            }
        }
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) {
        // These three key codes all act as confirm.
        boolean enter = keyCode == 257 || keyCode == 32 || keyCode == 335;
        if (!InBetweenerClient.INSTANCE.doneSpeaking()) {
            if (enter) InBetweenerClient.INSTANCE.hurry();
            return;
        }
        if (!isQuestion()) {
            if (enter) goOn();
            return;
        }
        int count = offered.size();
        // Up wraps from the first card or from none to the last card; down wraps from the last
        // card or none to the first.
        if (keyCode == 265 || keyCode == 87) selected = selected <= 0 ? count - 1 : selected - 1;  //up
        else if (keyCode == 264 || keyCode == 83) selected = selected >= 0 && selected < count - 1 ? selected + 1 : 0;
        else if (enter) choose(selected);
        else if (keyCode >= 49 && keyCode < 49 + count) choose(keyCode - 49);
    }

    @Override
    public boolean doesGuiPauseGame() {
        // The game keeps running behind this screen.
        return false;
    }

    // ------------------------------------------------------------------------- helpers

    static int visibleLength(String line) {
        // Skips each § and the character after it; a trailing lone § counts as visible. "§6ab"
        // gives 2.
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\u00A7' && i + 1 < line.length()) i++;
            else count++;
        }
        return count;
    }

    private static String visiblePrefix(String line, int visible) {
        // Cuts just before the (visible + 1)-th visible character, keeping codes in front of it.
        // "§6ab§bcd" with 3 gives "§6ab§bc".
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '\u00A7' && i + 1 < line.length()) {
                i++;
                continue;
            }
            if (count == visible) return line.substring(0, i);
            count++;
        }
        return line;
    }

    private void diamond(int cx, int cy, int rgb, float alpha) {
        int colour = argb(255, rgb, alpha);
        // A 2×4 and a 4×2 rectangle crossing at (cx, cy) form the small diamond.
        LegacyGui.drawRect(cx - 1, cy - 2, cx + 1, cy + 2, colour);
        LegacyGui.drawRect(cx - 2, cy - 1, cx + 2, cy + 1, colour);
    }

    private static int argb(int alpha, int rgb, float scale) {
        // Alpha is scaled by the fade and clamped to 4..255; 224 at open 0.5 gives 112.
        int a = Mth.m_14045_((int) (alpha * scale), 4, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Cubic ease-out: 0 gives 0, 0.5 gives 0.875, 1 gives 1.
     */
    private static float ease(float x) { return 1f - (1f - x) * (1f - x) * (1f - x); }
}
