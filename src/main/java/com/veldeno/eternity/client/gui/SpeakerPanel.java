/*
 * Keeps at most one current dialogue line and one line fading out, counts client ticks, and draws
 * both in the GUI overlay between the cutscene's under and over layers. Callers add lines through
 * say or sayInScene, and skip either finishes the typing at once or retires the line. The tick
 * handler retires a line when its life runs out and drops the leaving line FADE_OUT ticks later.
 * Every fade, typed prefix, rise, waveform and life rule is computed from the shared tick plus the
 * partial tick. Speaker ids select a fixed Who record, and the portrait draws the live entity in a
 * set pose and then restores its rotations.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.Cutscene;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyRenderManager;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.RenderAdamWarlock;
import com.veldeno.eternity.client.render.RenderGrandmaster;
import com.veldeno.eternity.client.render.RenderMagus;
import com.veldeno.eternity.client.render.RenderNorse;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

// Cinematic dialogue: a wide panel above the hotbar with the speaker's name in their own
// colour, a portrait window showing the live entity (or an emblem when there is none) and
// the line typed out beside it. Direction lines (speaker 2) are drawn as a centred
// italic caption instead.
@OnlyIn(Dist.CLIENT)
public final class SpeakerPanel {

    public static final SpeakerPanel INSTANCE = new SpeakerPanel();

    // Characters typed per tick.
    private static final float CHARS_PER_TICK = 1.6F;
    /**
     * FADE_IN is counted from a line's born tick; FADE_OUT is used both before a line's life ends
     * and after its leftAt.
     */
    private static final int FADE_IN = 7;
    /**
     * onClientTick drops the leaving line once more than this many ticks have passed since leftAt,
     * which is when its drawn fade has reached zero.
     */
    private static final int FADE_OUT = 9;

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * The line on screen, or null; a new say moves it into leaving.
     */
    private Line current;
    /**
     * At most one earlier line still fading out; a further say replaces it without a fade.
     */
    private Line leaving;
    /**
     * Advances once per client tick, in the END phase only; born and leftAt are values of this
     * counter.
     */
    private int tick;

    // Per-speaker identity. The accent colours the name, the rules, the waveform and the
    // portrait frame; deep/light are the bottom and top of the portrait window's gradient.
    private static final class Who {
        /**
         * The title is drawn in small italics under the name and may be empty.
         */
        final String name, title;
        final int accent;
        final int deep;
        final int light;
        /**
         * Drawn large in the portrait when there is no living entity to show; an empty initial
         * shows nothing.
         */
        final String initial;
        // Vertical offset of the model inside the portrait, in units of the portrait scale.
        final float face;
        Who(String name, String title, int accent, int deep, int light, String initial, float face) {
            this.name = name; this.title = title; this.accent = accent;
            this.deep = deep; this.light = light; this.initial = initial; this.face = face;
        }
    }

    /**
     * Also the fallback in who() for every id without a case, including 0 and 2.
     */
    private static final Who GRANDMASTER = new Who("THE GRANDMASTER", "En Dwi Gast, Elder of the Universe",
            0xf2c24a, 0x081436, 0x2c64b4, "G", 1.98F);
    private static final Who WARLOCK = new Who("ADAM WARLOCK", "Son of the Sovereign",
            0xf4a84a, 0x2a0408, 0x9a2a22, "W", 1.72F);
    private static final Who STRANGER = new Who("THE STRANGER", "A woman in mourning",
            0xc9ced8, 0x050609, 0x2e323e, "?", 1.66F);
    private static final Who RAGNA = new Who("RAGNA", "Eirik's daughter",
            0x9cc4de, 0x06121c, 0x2e5670, "R", 1.62F);
    private static final Who HRAFN = new Who("HRAFN", "Keeper of the oath",
            0xd09a56, 0x140b04, 0x5c3e20, "H", 1.66F);
    private static final Who DEATH = new Who("DEATH", "", 0xe8e8ee, 0x000000, 0x24242c, "", 1.66F);
    private static final Who STONE = new Who("CARVED IN THE STONE", "A keeper's grave",
            0xa9b4be, 0x0e1012, 0x3e464e, "", 1.7F);
    private static final Who CHAMPION = new Who("THE CHAMPION", "Tryco Slatterus, Elder of the Universe",
            0xe8a23a, 0x220806, 0x8a2a14, "C", 2.2F);
    private static final Who PARTY = new Who("YOUR PARTY", "Chosen together",
            0x8fd6a8, 0x04140c, 0x245a3c, "P", 1.62F);
    private static final Who IN_BETWEENER = new Who("THE IN-BETWEENER", "Made by Order and Chaos",
            0xd8d8e0, 0x0a0a10, 0x4a4a56, "I", 1.62F);
    private static final Who GARDENER = new Who("THE GARDENER", "Ord Zyonz, Elder of the Universe",
            0x9ccb62, 0x0a1606, 0x3e6a24, "G", 1.74F);
    private static final Who MOTHER = new Who("AYESHA", "High Priestess of the Sovereign",
            0xffd670, 0x1e1404, 0xa07a22, "A", 1.86F);
    private static final Who RECORD = new Who("A RECORD", "Her voice, kept by the station",
            0x6fe0d2, 0x021412, 0x13706a, "", 1.7F);
    private static final Who MAGUS = new Who("THE MAGUS", "", 0xc9a6ff, 0x0e0418, 0x5a2e8a, "M", 1.86F);
    private static final Who CHAOS = new Who("LORD CHAOS", "One of two",
            0x7fe0f0, 0x041418, 0x1a5a6a, "C", 1.9F);
    private static final Who TRIBUNAL = new Who("THE LIVING TRIBUNAL", "Judge of all that is",
            0xe8d9a8, 0x10100c, 0x5a5236, "T", 1.9F);
    private static final Who EINHERJAR = new Who("EINHERJAR", "Odin's honoured dead",
            0xc8d4e6, 0x0a0e16, 0x3e5270, "E", 1.7F);
    private static final Who ORDER = new Who("MASTER ORDER", "One of two",
            0xf2c24a, 0x1a1404, 0x7a5a12, "O", 1.9F);
    private static final Who ODIN = new Who("ODIN", "The Allfather",
            0xf0d27a, 0x0c0a06, 0x7a2418, "O", 3.25F);

    /**
     * Ids outside 1 and 3 to 19 fall to GRANDMASTER; speaker 2 lines never reach this in draw,
     * which sends them to direction first.
     */
    private static Who who(byte speaker) {
        switch (speaker) {
            case 1: return WARLOCK;
            case 3: return STRANGER;
            case 4: return RAGNA;
            case 5: return HRAFN;
            case 6: return DEATH;
            case 7: return STONE;
            case 8: return CHAMPION;
            case 9: return PARTY;
            case 10: return IN_BETWEENER;
            case 11: return GARDENER;
            case 12: return MOTHER;
            case 13: return RECORD;
            case 14: return MAGUS;
            case 15: return CHAOS;
            case 16: return ORDER;
            case 17: return EINHERJAR;
            case 18: return TRIBUNAL;
            case 19: return ODIN;
            default: return GRANDMASTER;
        }
    }

    /**
     * Gives other code a speaker's colour, with the same fallback as who().
     */
    public static int accent(byte speaker) {
        return who(speaker).accent;
    }

    /**
     * One spoken line and its timing, all measured on the panel's tick counter.
     */
    private static final class Line {
        final byte speaker;
        /**
         * Id of the entity shown in the portrait and checked by speaking and sceneFocus;
         * sceneFocus treats a negative id as none.
         */
        final int entity;
        final String text;
        /**
         * Not final because skip moves it back to finish the typing early.
         */
        int born;
        final int life;
        /**
         * Filled on first draw at the text width of that moment and reused afterwards, so it is
         * not recomputed if the window is resized.
         */
        List<String> wrapped;
        // Tick the line started fading out, or -1 while it is still up.
        int leftAt = -1;
        boolean scene;

        /**
         * Example: a 20-character line lives (int)12.5 = 12 ticks of typing, plus 60, plus
         * (int)28.0 = 28, so 100 ticks from born.
         */
        Line(byte speaker, int entity, String text, int born) {
            this.speaker = speaker;
            this.entity = entity;
            this.text = text;
            this.born = born;
            // Time to type it out, plus time to read it.
            this.life = (int) (text.length() / CHARS_PER_TICK) + 60 + (int) (text.length() * 1.4F);
        }

        Who who() {
            return SpeakerPanel.who(speaker);
        }
    }

    private SpeakerPanel() {
    }

    /**
     * Relies on say always assigning a fresh current, so the scene flag lands on the new line.
     */
    public void sayInScene(byte speaker, int entity, String text) {
        say(speaker, entity, text);
        current.scene = true;
    }

    // The entity a scene line is focused on while it is still within its life, or -1.
    public int sceneFocus() {
        // Falls back to the leaving line only when no line is current; a line retired early by
        // skip keeps the focus until its own life from born runs out.
        Line show = current != null ? current : leaving;
        if (show == null || !show.scene || show.entity < 0) return -1;
        if (tick - show.born > show.life) return -1;
        return show.entity;
    }

    /**
     * Only the latest previous line is kept for fading, so at most two lines are drawn at once.
     */
    public void say(byte speaker, int entity, String text) {
        if (current != null) {
            current.leftAt = tick;
            leaving = current;
        }
        current = new Line(speaker, entity, text, tick);
    }

    // How much the given entity is speaking right now: 1 while their line is being typed,
    // decaying shortly after, 0 otherwise. Speakers 2 and 7 never move a mouth.
    public float speaking(int entity) {
        // A retired line, another entity or no line at all gives 0.
        if (current == null || current.entity != entity || current.leftAt >= 0) return 0.0F;
        if (current.speaker == 2) return 0.0F;
        if (current.speaker == 7) return 0.0F;
        float typed = (tick - current.born) * CHARS_PER_TICK;
        float left = current.text.length() - typed;
        // The decay spans 12 characters of virtual typing: a 24-character line is typed 15 ticks
        // after born; at 18 ticks typed is 28.8, left is -4.8 and the result 0.6; from about 23
        // ticks on it is 0.
        return left > 0.0F ? 1.0F : clamp(1.0F + left / 12.0F);
    }

    public boolean skip() {
        if (current == null) return false;
        // typedBy is the first tick at which every character shows; a 20-character line needs
        // ceil(12.5) = 13 ticks.
        int typedBy = current.born + (int) Math.ceil(current.text.length() / CHARS_PER_TICK);
        if (tick < typedBy) {
            // Example: born 100, tick 105, typedBy 113, so born becomes 92 and typed is 13 × 1.6 =
            // 20.8, all shown. Moving born also shortens the remaining life by 8 ticks.
            current.born -= typedBy - tick;
        } else {
            // A second skip after the typing ends starts the fade-out; skip returns false only
            // when no line is current.
            current.leftAt = tick;
            leaving = current;
            current = null;
        }
        return true;
    }

    /**
     * Drops both lines at once with no fade; tick keeps counting.
     */
    public void clear() {
        leaving = null;
        current = null;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // With mc.m_91104_() true nothing advances, so typing, fades and life all hold still.
        if (event.phase != TickEvent.Phase.END || mc.m_91104_()) return;
        tick++;
        // A line ends on schedule, read or not.
        if (current != null && tick - current.born > current.life) {
            current.leftAt = tick;
            leaving = current;
            current = null;
        }
        // leaving is dropped on the tick where FADE_OUT + 1 ticks have passed since leftAt.
        if (leaving != null && tick - leaving.leftAt > FADE_OUT) leaving = null;
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // clear is handed to mc.execute, so the reset runs as a task on the client's executor
        // rather than inside the event call.
        mc.execute(this::clear);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onOverlay(RenderGuiEvent.Post event) {
        // Paired with LegacyGL.end in the finally block, which also runs on the early return just
        // below.
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
        // Without mc.f_91073_ neither the cutscene layers nor the panel are drawn.
        if (mc.f_91073_ == null) return;
        Window res = event.getWindow();
        float pt = event.getPartialTick();

        Cutscene cut = Cutscene.INSTANCE;
        // The dialogue goes between drawUnder and drawOver, so the cutscene's upper layer covers
        // it.
        cut.drawUnder(res, pt);

        // Sit above the cutscene bars when they are showing, otherwise above the hotbar.
        int bottom = cut.barHeight(res, pt) > 1.0F
                ? (int) cut.barHeight(res, pt) + 8
                : 46;

        // The same speaker carrying on keeps the frame up instead of fading it out and in.
        boolean sameSpeaker = leaving != null && current != null
                && leaving.speaker == current.speaker
                && leaving.entity == current.entity;
        // For the same speaker the old line is not drawn at all and the new one gets a frame of
        // 1.0, so only its text fades in.
        if (leaving != null && !sameSpeaker) {
            // Falls from 1 to 0 over FADE_OUT ticks after leftAt; pt smooths it between ticks.
            float out = 1.0F - clamp((tick - leaving.leftAt + pt) / (float) FADE_OUT);
            draw(res, leaving, out, sameSpeaker ? 1.0F : out, bottom, pt, !sameSpeaker);
        }
        if (current != null) {
            // Example: 3.5 ticks after born gives 3.5 / 7 = 0.5.
            float in = clamp((tick - current.born + pt) / (float) FADE_IN);
            // Starts FADE_OUT ticks before the life ends: with life 100, at age 95 this is 1 - 4/9
            // = 5/9, and 0 at age 100.
            float out = 1.0F - clamp((tick - current.born + pt - current.life + FADE_OUT) / FADE_OUT);
            draw(res, current, Math.min(in, out), sameSpeaker ? 1.0F : Math.min(in, out), bottom, pt, true);
        }

        cut.drawOver(res, pt);
        } finally {
            // Always restore the GL state, even if drawing threw.
            LegacyGL.end();
        }
    }

    /**
     * alpha fades the text; frame fades the panel, portrait, name and rules. Nothing is drawn when
     * both are at or below 0.01.
     */
    private void draw(Window res, Line line, float alpha, float frame, int bottom, float pt, boolean drawFrame) {
        if (alpha <= 0.01F && frame <= 0.01F) return;
        Font font = mc.f_91062_;
        int w = res.m_85445_();
        int h = res.m_85446_();

        if (line.speaker == 2) {
            direction(font, line, w, h - bottom - 14, alpha, pt);
            return;
        }

        Who who = line.who();
        // Capped at 372 wide, keeping at least 12 pixels free each side on narrow screens.
        int panelW = Math.min(w - 24, 372);
        int portrait = 52;
        int x0 = (w - panelW) / 2;
        int textX = x0 + portrait + 16;
        // textX + textW works out to x0 + panelW - 10, leaving a 10-pixel right margin after the
        // 52-pixel portrait and a 16-pixel gap.
        int textW = panelW - portrait - 26;

        if (line.wrapped == null) {
            line.wrapped = LegacyGui.listFormattedStringToWidth(font, line.text, textW);
        }
        // One or two rows keep the 62 minimum; three rows give 66 and four give 76.
        int panelH = Math.max(62, 36 + line.wrapped.size() * 10);

        // The panel rises into place as its frame fades in.
        float rise = (1.0F - ease(frame)) * 14.0F;
        // Example: frame 0.5 eases to 0.875, so rise is 1.75 pixels. Everything after the
        // translate is drawn relative to y0.
        float y0 = h - bottom - panelH + rise;

        LegacyGL.pushMatrix();
        LegacyGL.translate(0.0F, y0, 0.0F);
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        // Ordinary alpha blending for colour, while the alpha channel takes the source value.
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        if (drawFrame) {
            // Soft shadow, dark fill, accent border, a light running along the top edge and
            // diamonds on the corners.
            rect(x0 - 6, -6.0F, x0 + panelW + 6, panelH + 6, 0x000000, 0.28F * frame, 0x000000, 0.0F * frame);
            rect(x0, 0.0F, x0 + panelW, panelH, 0x0d1330, 0.92F * frame, 0x04060e, 0.94F * frame);
            border(x0, 0.0F, x0 + panelW, panelH, who.accent, 0.75F * frame);
            // run loops from 0 to 1 about every 83 ticks; the bright spot at rx is two 40-pixel
            // gradients meeting in white.
            float run = ((tick + pt) * 0.012F) % 1.0F;
            float rx = x0 + panelW * run;
            hgrad(rx - 40.0F, -0.5F, rx, 1.0F, who.accent, 0.0F, 0xffffff, 0.9F * frame);
            hgrad(rx, -0.5F, rx + 40.0F, 1.0F, 0xffffff, 0.9F * frame, who.accent, 0.0F);
            // One diamond of radius 3 on each corner of the panel.
            for (int[] c : new int[][]{{x0, 0}, {x0 + panelW, 0}, {x0, panelH}, {x0 + panelW, panelH}}) {
                diamond(c[0], c[1], 3, who.accent, frame);
            }

            // y0 is passed on because the portrait's scissor works in window coordinates, not in
            // the translated frame.
            portraitWindow(line, who, x0 + 5, 5, portrait, frame, pt, y0);
        }

        LegacyGL.enableTexture2D();
        // The 0.02 floor keeps the alpha byte at 5 or more instead of 0.
        int a = (int) (255 * Math.max(0.02F, frame));

        // Letter-spaced name, with the title in small italics under it.
        drawSpaced(font, who.name, textX, 7, who.accent | (a << 24));
        LegacyGL.pushMatrix();
        LegacyGL.translate(textX, 17.0F, 0.0F);
        LegacyGL.scale(0.75F, 0.75F, 1.0F);
        // The section-sign prefix is Minecraft's italic formatting code, applied to the whole
        // title.
        LegacyGui.drawString(font, "\u00A7o" + who.title, 0, 0, 0x9aa4c0 | (a << 24));
        LegacyGL.popMatrix();

        LegacyGL.disableTexture2D();
        // A thin rule under the name, fading from the accent to clear across the text column.
        hgrad(textX, 25.0F, textX + textW, 25.6F, who.accent, 0.6F * frame, who.accent, 0.0F);

        // The waveform: three bars beside the name that move only while the line is being typed.
        int typed = (int) ((tick - line.born + pt) * CHARS_PER_TICK);
        boolean speaking = typed < line.text.length() && line.leftAt < 0;
        int nameW = spacedWidth(font, who.name);
        for (int i = 0; i < 3; i++) {
            // While typing, each bar's height is 1.5 to 5 pixels from the absolute value of
            // Mth.m_14031_ of a time phase offset by 1.3 per bar; otherwise each bar is 1 pixel.
            float bar = speaking
                    ? 1.5F + 3.5F * Math.abs(Mth.m_14031_((tick + pt) * 0.55F + i * 1.3F))
                    : 1.0F;
            // Bars are 2 pixels wide at a 3-pixel pitch, start 6 pixels after the spaced name and
            // grow up from y 13.
            rect(textX + nameW + 6 + i * 3, 13.0F - bar, textX + nameW + 8 + i * 3, 13.0F,
                    who.accent, frame, who.accent, frame);
        }

        // How much of the line's life is left, as a rule along the foot.
        if (line.leftAt < 0) {
            // Example: halfway through its life, the rule spans half the inner panel width. It
            // disappears once the line has a leftAt.
            float left = 1.0F - clamp((tick - line.born + pt) / (float) line.life);
            hgrad(x0 + 1, panelH - 1.5F, x0 + 1 + (panelW - 2) * left, panelH - 0.5F,
                    who.accent, 0.35F * frame, who.accent, 0.1F * frame);
        }

        LegacyGL.enableTexture2D();
        // The number of characters to reveal, kept between 0 and the text length.
        int shown = Math.min(line.text.length(), Math.max(0, typed));
        int y = 31;
        int used = 0;
        // The text fades with alpha, not frame, so a continuing speaker's new text fades in under
        // a steady frame.
        int ta = (int) (255 * Math.max(0.02F, alpha));
        // Walks the wrapped rows, counting consumed characters of the original text in used.
        // Example: "hello world" wrapped to "hello" and "world" with shown 8 draws "hello", sets
        // used to 6, then draws "wo".
        for (String row : line.wrapped) {
            if (used >= shown) break;
            String part = row.length() <= shown - used ? row : row.substring(0, shown - used);
            LegacyGui.drawStringWithShadow(font, part, textX, y, 0xf2f4fa | (ta << 24));
            used += row.length() + (row.length() < line.text.length() ? 1 : 0); // the word-wrap eats the space
            y += 10;
        }

        // Undoes the disableAlpha and pushMatrix from the start of the panel.
        LegacyGL.enableAlpha();
        LegacyGL.popMatrix();
    }

    /**
     * Stacks, from the back: the light-to-deep gradient, spinning rays, the entity or the initial,
     * a darkened foot and two borders.
     */
    private void portraitWindow(Line line, Who who, int x, int y, int size, float alpha, float pt, float panelY) {
        rect(x, y, x + size, y + size, who.light, alpha, who.deep, alpha);
        float cx = x + size / 2.0F;
        // The rays and the initial both centre 42% of the way down the window.
        float cy = y + size * 0.42F;

        // Rays opening from the face, drawn additively and clipped to the window.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();
        // The clip covers the rays and the entity or the initial, up to endScissor below.
        startScissor(x, y + panelY, size, size);
        b.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
        float spin = (tick + pt) * 0.006F;
        // Twelve rays 30 degrees apart, each 0.13 radians wide and as long as the window, so the
        // scissor cuts their outer parts; they fade from 0.22 at the centre to 0 at the tips.
        for (int i = 0; i < 12; i++) {
            double a0 = spin + i * Math.PI / 6.0;
            double a1 = a0 + 0.13;
            float r = ((who.accent >> 16) & 255) / 255.0F;
            float g = ((who.accent >> 8) & 255) / 255.0F;
            float bl = (who.accent & 255) / 255.0F;
            b.pos(cx, cy, 0.0D).color(r, g, bl, 0.22F * alpha).endVertex();
            b.pos(cx + Math.cos(a0) * size, cy + Math.sin(a0) * size, 0.0D).color(r, g, bl, 0.0F).endVertex();
            b.pos(cx + Math.cos(a1) * size, cy + Math.sin(a1) * size, 0.0D).color(r, g, bl, 0.0F).endVertex();
        }
        t.draw();
        // Returns to normal alpha blending after the additive rays.
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

        // An id that does not resolve, or a non-living entity, falls through to the initial. The
        // model is only drawn once alpha passes 0.3; before that the initial shows during the
        // fade.
        Entity e = mc.f_91073_.m_6815_(line.entity);
        if (e instanceof LivingEntity && alpha > 0.3F) {
            portrait((LivingEntity) e, cx, y + size * 0.47F, size, pt, line.speaker);
        } else {
            // No living entity to show: the speaker's initial instead, over a rune for the stone.
            if (line.speaker == 7) rune(cx, cy, size, who.accent, alpha);
            LegacyGL.enableTexture2D();
            String initial = who.initial;
            LegacyGL.pushMatrix();
            LegacyGL.translate(cx, cy, 0.0F);
            LegacyGL.scale(3.0F, 3.0F, 1.0F);
            // Drawn at three times size and centred by half its width; -4 centres it vertically in
            // scaled units.
            LegacyGui.drawString(mc.f_91062_, initial, -mc.f_91062_.m_92895_(initial) / 2, -4,
                    who.accent | ((int) (alpha * 255) << 24));
            LegacyGL.popMatrix();
            LegacyGL.disableTexture2D();
        }
        endScissor();

        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        // Darkens the lower 35% of the window, reaching 0.55 black at the bottom edge.
        vgrad(x, y + size * 0.65F, x + size, y + size, 0x000000, 0.0F, 0x000000, 0.55F * alpha);
        border(x, y, x + size, y + size, who.accent, alpha);
        // An accent border outside a darker inner border, one pixel each.
        border(x + 1, y + 1, x + size - 1, y + size - 1, 0x000000, 0.6F * alpha);
    }

    // Draws the live entity in a fixed pose, restoring its real rotations afterwards.
    private void portrait(LivingEntity e, float cx, float faceY, int size, float pt, byte speaker) {
        // face times scale places the model's origin below faceY, so the point face model units up
        // lands at faceY. Example: size 52 gives scale 40.56, and GRANDMASTER's 1.98 shifts the
        // origin about 80 pixels down.
        float face = who(speaker).face;
        float scale = size * 0.78F;

        // Every rotation the pose overwrites is saved here for the finally block.
        float yawWas = e.m_146908_();
        float prevYawWas = e.f_19859_;
        float bodyWas = e.f_20883_;
        float prevBodyWas = e.f_20884_;
        float headWas = e.f_20885_;
        float prevHeadWas = e.f_20886_;
        float pitchWas = e.m_146909_();
        float prevPitchWas = e.f_19860_;

        LegacyGL.enableTexture2D();
        LegacyGL.enableDepth();
        LegacyGL.depthMask(true);
        // Clearing depth stops the model being tested against depth already drawn; the 200 z
        // offset sits it in front of the GUI.
        LegacyGL.clear(256); // depth buffer

        LegacyGL.enableColorMaterial();
        LegacyGL.pushMatrix();
        LegacyGL.translate(cx, faceY + face * scale, 200.0F);
        // Together with the 180-degree roll about z below, the net effect keeps x and flips y, so
        // the model stands upright in GUI space.
        LegacyGL.scale(-scale, scale, scale);
        LegacyGL.rotate(180.0F, 0.0F, 0.0F, 1.0F);

        // A fixed three-quarter pose: body at 18 degrees, head at 6, level pitch.
        e.f_20884_ = 18.0F;
        e.f_20883_ = e.f_20884_;
        e.f_19859_ = e.f_20884_;
        e.m_146922_(e.f_20884_);
        e.f_20886_ = 6.0F;
        e.f_20885_ = e.f_20886_;
        e.f_19860_ = 0.0F;
        e.m_146926_(0.0F);

        // Only the lighting call sees the frame turned by 135 degrees; the turn is undone before
        // the model is drawn.
        LegacyGL.rotate(135.0F, 0.0F, 1.0F, 0.0F);

        LegacyRenderHelper.enableStandardItemLighting();

        LegacyGL.rotate(-135.0F, 0.0F, 1.0F, 0.0F);
        LegacyRenderManager rm = LegacyRenderManager.current();
        // Sets the view yaw and turns shadows off for this render; the finally block turns shadows
        // back on.
        rm.setPlayerViewY(180.0F);
        rm.setRenderShadow(false);

        // These flags are true only for the renderEntity call; the finally block resets them and
        // the entity's angles even if rendering throws.
        RenderMagus.portrait = true;
        RenderNorse.portrait = true;
        RenderAdamWarlock.portrait = true;
        RenderGrandmaster.portrait = true;

        // Full brightness on the lightmap.
        LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240.0F, 240.0F);

        try {
            // The entity is drawn at the transformed origin with a yaw argument of 0 and the
            // frame's partial tick.
            rm.renderEntity(e, 0.0D, 0.0D, 0.0D, 0.0F, pt, false);
        } finally {
            RenderMagus.portrait = false;
            RenderNorse.portrait = false;
            RenderAdamWarlock.portrait = false;
            RenderGrandmaster.portrait = false;
            rm.setRenderShadow(true);
            e.m_146922_(yawWas);
            e.f_19859_ = prevYawWas;
            e.f_20883_ = bodyWas;
            e.f_20884_ = prevBodyWas;
            e.f_20885_ = headWas;
            e.f_20886_ = prevHeadWas;
            e.m_146926_(pitchWas);
            e.f_19860_ = prevPitchWas;
        }

        LegacyGL.popMatrix();

        // Leaves the state the rest of the overlay expects: no fog, no item lighting, the lightmap
        // unit off, depth off, standard blending and a white colour.
        LegacyGL.disableFog();
        LegacyRenderHelper.disableStandardItemLighting();
        LegacyGL.disableRescaleNormal();
        // Turn the lightmap unit off again and select the base texture unit.
        LegacyGL.setActiveTexture(GL13.GL_TEXTURE2);
        LegacyGL.disableTexture2D();
        LegacyGL.setActiveTexture(GL13.GL_TEXTURE0);
        LegacyGL.disableDepth();
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    // The stone's emblem: a vertical stave with two slanted branches.
    private static void rune(float cx, float cy, int size, int rgb, float a) {
        // s is 1 at the default 52-pixel portrait; the stave is 3 by 26 units and each branch runs
        // from the stave's right edge 8.5 units out, dropping 5 units.
        float s = size / 52.0F;
        LegacyGL.disableTexture2D();
        rect(cx - 1.5F * s, cy - 13.0F * s, cx + 1.5F * s, cy + 13.0F * s, rgb,
                0.85F * a, rgb, 0.55F * a);
        for (int i = 0; i < 2; i++) {
            // The two branches start 11 and 4 units above the centre.
            float y = cy - 11.0F * s + i * 7.0F * s;
            LegacyTessellator t = LegacyTessellator.getInstance();
            LegacyBuffer b = t.getBuffer();
            b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            b.pos(cx + 1.5F * s, y, 0.0D).color(r(rgb), g(rgb), bl(rgb), 0.8F * a).endVertex();
            b.pos(cx + 1.5F * s, y + 3.0F * s, 0.0D).color(r(rgb), g(rgb), bl(rgb), 0.8F * a).endVertex();
            b.pos(cx + 10.0F * s, y + 8.0F * s, 0.0D).color(r(rgb), g(rgb), bl(rgb), 0.6F * a).endVertex();
            b.pos(cx + 10.0F * s, y + 5.0F * s, 0.0D).color(r(rgb), g(rgb), bl(rgb), 0.6F * a).endVertex();
            t.draw();
        }
    }

    private void direction(Font font, Line line, int w, float y, float alpha, float pt) {
        // Captions type half again as fast as panel lines, 2.4 characters per tick.
        int typed = (int) ((tick - line.born + pt) * CHARS_PER_TICK * 1.5F);
        String text = "\u00A7o" + line.text.substring(0, Math.min(line.text.length(), Math.max(0, typed)));
        // Measured on the whole italic text, so x stays fixed while the caption types out.
        int full = font.m_92895_("\u00A7o" + line.text);
        int x = (w - full) / 2;
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // A fully transparent backing, and a rule reaching off either end of the text.
        rect(x - 40, y - 5, x + full + 40, y + 13, 0x000000, 0.0F, 0x000000, 0.0F);
        // The rules are 52 pixels long, start 8 pixels from the text and fade toward their outer
        // ends.
        hgrad(x - 60, y + 3.5F, x - 8, y + 4.2F, 0xc8ccd8, 0.0F, 0xc8ccd8, 0.6F * alpha);
        hgrad(x + full + 8, y + 3.5F, x + full + 60, y + 4.2F, 0xc8ccd8, 0.6F * alpha, 0xc8ccd8, 0.0F);
        LegacyGL.enableTexture2D();
        LegacyGui.drawStringWithShadow(font, text, x, y, 0xc8ccd8 | ((int) (Math.max(0.02F, alpha) * 255) << 24));
    }

    // Letter-spaced text: one extra pixel between characters, two after a space.
    private static void drawSpaced(Font font, String s, int x, int y, int argb) {
        // Each character is drawn alone and the pen moves by its width plus the extra gap.
        int cx = x;
        for (char c : s.toCharArray()) {
            String ch = String.valueOf(c);
            LegacyGui.drawStringWithShadow(font, ch, cx, y, argb);
            cx += font.m_92895_(ch) + (c == ' ' ? 2 : 1);
        }
    }

    /**
     * Uses the same advance as drawSpaced, trailing gap included, so it equals drawSpaced's final
     * offset. Example: two letters 5 wide measure 12.
     */
    private static int spacedWidth(Font font, String s) {
        int w = 0;
        for (char c : s.toCharArray()) {
            w += font.m_92895_(String.valueOf(c)) + (c == ' ' ? 2 : 1);
        }
        return w;
    }

    // Clips to a GUI-space rectangle, converted to framebuffer pixels.
    private void startScissor(float x, float y, float w, float h) {
        // res.m_85449_() is truncated to int and multiplies every coordinate.
        Window res = mc.m_91268_();
        int f = (int) res.m_85449_();
        // Flushed first so only draws made after this point are clipped.
        LegacyGL.flushDraws();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // GL scissor y counts from the bottom, so it is mc.m_91268_().m_85442_() minus the
        // rectangle's bottom edge. Example: f 2, value 480, y 100, h 52 gives 480 - 304 = 176.
        GL11.glScissor((int) (x * f), (int) (mc.m_91268_().m_85442_() - (y + h) * f), (int) (w * f), (int) (h * f));
    }

    private static void endScissor() {
        // Flushed before disabling so batched draws still pending are clipped.
        LegacyGL.flushDraws();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /**
     * Vertical gradient: top colour on the upper edge, bottom colour on the lower.
     */
    static void rect(float x0, float y0, float x1, float y1, int top, float topA, int bottom, float bottomA) {
        vgrad(x0, y0, x1, y1, top, topA, bottom, bottomA);
    }

    static void vgrad(float x0, float y0, float x1, float y1, int top, float topA, int bottom, float bottomA) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();
        b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        b.pos(x1, y0, 0.0D).color(r(top), g(top), bl(top), topA).endVertex();
        b.pos(x0, y0, 0.0D).color(r(top), g(top), bl(top), topA).endVertex();
        b.pos(x0, y1, 0.0D).color(r(bottom), g(bottom), bl(bottom), bottomA).endVertex();
        b.pos(x1, y1, 0.0D).color(r(bottom), g(bottom), bl(bottom), bottomA).endVertex();
        t.draw();
    }

    /**
     * Horizontal counterpart of vgrad: left colour on x0, right colour on x1.
     */
    static void hgrad(float x0, float y0, float x1, float y1, int left, float leftA, int right, float rightA) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();
        b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        b.pos(x1, y0, 0.0D).color(r(right), g(right), bl(right), rightA).endVertex();
        b.pos(x0, y0, 0.0D).color(r(left), g(left), bl(left), leftA).endVertex();
        b.pos(x0, y1, 0.0D).color(r(left), g(left), bl(left), leftA).endVertex();
        b.pos(x1, y1, 0.0D).color(r(right), g(right), bl(right), rightA).endVertex();
        t.draw();
    }

    /**
     * Four one-pixel strips drawn inside the rectangle's edges.
     */
    static void border(float x0, float y0, float x1, float y1, int rgb, float a) {
        rect(x0, y0, x1, y0 + 1.0F, rgb, a, rgb, a);
        rect(x0, y1 - 1.0F, x1, y1, rgb, a, rgb, a);
        rect(x0, y0, x0 + 1.0F, y1, rgb, a, rgb, a);
        rect(x1 - 1.0F, y0, x1, y1, rgb, a, rgb, a);
    }

    /**
     * A square turned 45 degrees, with r from the centre to each point.
     */
    static void diamond(float x, float y, float r, int rgb, float a) {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();
        b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        b.pos(x, y - r, 0.0D).color(r(rgb), g(rgb), bl(rgb), a).endVertex();
        b.pos(x - r, y, 0.0D).color(r(rgb), g(rgb), bl(rgb), a).endVertex();
        b.pos(x, y + r, 0.0D).color(r(rgb), g(rgb), bl(rgb), a).endVertex();
        b.pos(x + r, y, 0.0D).color(r(rgb), g(rgb), bl(rgb), a).endVertex();
        t.draw();
    }

    /**
     * r, g and bl turn one byte of a 0xRRGGBB value into a 0 to 1 float.
     */
    private static float r(int c) {
        return ((c >> 16) & 255) / 255.0F;
    }

    private static float g(int c) {
        return ((c >> 8) & 255) / 255.0F;
    }

    private static float bl(int c) {
        return (c & 255) / 255.0F;
    }

    /**
     * NaN fails both tests and is returned unchanged.
     */
    static float clamp(float x) {
        return x < 0.0F ? 0.0F : (x > 1.0F ? 1.0F : x);
    }

    /**
     * A cubic ease-out over the clamped input: 0.5 gives 0.875.
     */
    static float ease(float x) {
        x = clamp(x);
        return 1.0F - (1.0F - x) * (1.0F - x) * (1.0F - x);
    }
}
