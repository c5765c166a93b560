/*
 * Client screen that shows the fellowship roster held in an NBT compound sent by the server:
 * current members, players asking the user along, and other players in the world. The static
 * receive stores the roster and any status line, and each drawScreen call rebuilds rows from it
 * with rows(). drawScreen then draws the shapes straight away, queues faces and text to draw
 * afterwards with textures on, and records each button's box beside its click action. mouseClicked
 * tests those boxes, so clicks always act on the most recently drawn frame. The screen asks for a
 * roster (action 0) on init and every 40 ticks, and clicks send action codes 1 to 4 with a player
 * name.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyScreen;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgFellowship;
import com.veldeno.eternity.network.MsgFellowshipAct;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The companions in the player's fellowship, the invitations waiting for them, and who else in the
 * world could be asked along, each with a short line of detail underneath.
 */
@OnlyIn(Dist.CLIENT)
public class GuiFellowship extends LegacyScreen {

    private static final int GREEN = 0x8FD6A8;
    /**
     * Height of a person row in pixels; the mouse wheel scrolls by the same amount.
     */
    private static final int ROW = 24;
    /**
     * Size of a drawn face in pixels; rows centre it vertically.
     */
    private static final int FACE = 16;

    /**
     * Static, so it outlives the screen and is shared by every instance; receive replaces it
     * whole. Until the first message it is empty, so every list reads as empty.
     */
    private static net.minecraft.nbt.CompoundTag roster = new net.minecraft.nbt.CompoundTag();
    private static String status = "";
    /**
     * Starts far enough in the past that the 120-tick status window is already over.
     */
    private static int statusAt = -1000;

    /** Takes a roster sent by the server; opens the screen if the message asks for it. */
    public static void receive(MsgFellowship msg) {
        roster = msg.tag;
        // An empty status keeps the previous one and its timestamp, so roster refreshes do not
        // wipe a message that is still fading.
        String st = msg.tag.m_128461_("status");
        Minecraft mc = Minecraft.m_91087_();
        if (!st.isEmpty()) {
            status = st;
            // Stores f_19797_ of mc.f_91074_, or 0 when that is null, so drawScreen can measure
            // elapsed ticks in the same units.
            statusAt = mc.f_91074_ != null ? mc.f_91074_.f_19797_ : 0;
        }
        // Opens only when asked to, and not over an existing GuiFellowship, so a refresh never
        // rebuilds the screen and never resets its scroll.
        if (msg.open && mc.f_91074_ != null && !(mc.f_91080_ instanceof GuiFellowship)) {
            mc.m_91152_(new GuiFellowship());
        }
    }

    /** Opens the screen when no other screen is open. */
    public static void open() {
        Minecraft mc = Minecraft.m_91087_();
        // Refuses when any screen is open or mc.f_91074_ is null.
        if (mc.f_91080_ != null || mc.f_91074_ == null) return;
        mc.m_91152_(new GuiFellowship());
    }

    /**
     * Counts updateScreen calls; drives the open animation and the 40-tick refresh.
     */
    private int ticks;
    /**
     * Pixel offset into the list. The wheel may push it out of range; drawScreen clamps it before
     * use.
     */
    private int scroll;
    /**
     * Parallel to actions: box i is the screen rectangle whose click runs action i. Both are
     * cleared and refilled on every draw.
     */
    private final List<float[]> boxes = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    /**
     * Players this screen has asked, kept for its lifetime. The button turns to "asked" on the
     * next frame, before the server's "sent" list confirms it.
     */
    private final Set<UUID> pending = new HashSet<>();

    private static final int HEADING = 0;
    private static final int PERSON = 1;
    private static final int NOTE = 2;

    private static final int NONE = 0;
    /**
     * Row.button values; rows() uses the matching literals 1, 2 and 3.
     */
    private static final int INVITE = 1;
    private static final int ANSWER = 2;
    private static final int ASKED = 3;

    /**
     * Immutable snapshot of one list line; rows() creates new ones every frame.
     */
    private static final class Row {
        final int kind;
        final UUID id;
        final String name;
        final String detail;
        final boolean on;
        final int button; // 0 = none, 1 = ask, 2 = join/decline, 3 = asked

        Row(int kind, UUID id, String name, String detail, boolean on, int button) {
            this.kind = kind;
            this.id = id;
            this.name = name;
            this.detail = detail;
            this.on = on;
            this.button = button;
        }
    }

    @Override
    public void initGui() {
        // Ask the server for a fresh roster when the screen opens.
        EternityNetwork.sendToServer(new MsgFellowshipAct((byte) 0, ""));
    }

    @Override
    public boolean doesGuiPauseGame() {
        return false;
    }

    @Override
    public void updateScreen() {
        ticks++;
        // Refresh the roster every 40 ticks while the screen is open.
        if (ticks % 40 == 0) {
            EternityNetwork.sendToServer(new MsgFellowshipAct((byte) 0, ""));
        }
    }

    /**
     * Plays the click sound before sending, so every button gives feedback even if the server
     * ignores the request.
     */
    private void send(byte action, String name) {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                SoundEvents.f_12490_.m_203334_(), 1.0F));
        EternityNetwork.sendToServer(new MsgFellowshipAct(action, name));
    }

    /** The roster the server sent, arranged into rows the renderer walks. */
    private List<Row> rows() {
        List<Row> out = new ArrayList<>();
        // Type 10 asks for a list of compound tags. A missing key reads as empty, which triggers
        // the alone and nobody-here notes.
        ListTag members = roster.m_128437_("members", 10);
        ListTag asked = roster.m_128437_("asked", 10);
        ListTag others = roster.m_128437_("others", 10);
        // Merges local pending asks with the server's "sent" list so either source marks a player
        // as already asked.
        Set<UUID> sent = new HashSet<>(pending);
        ListTag sentNow = roster.m_128437_("sent", 10);
        for (int i = 0; i < sentNow.size(); i++) sent.add(sentNow.m_128728_(i).m_128342_("id"));

        // One member is the user alone, so the heading and the note below depend on size greater
        // than 1.
        out.add(new Row(HEADING, null, members.size() > 1
                ? "QUESTING TOGETHER" : "YOUR FELLOWSHIP", "", false, 0));
        if (members.size() <= 1)
            out.add(new Row(NOTE, null, "You quest alone. Ask someone along below.", "", false, 0));
        for (int i = 0; i < members.size(); i++) {
            net.minecraft.nbt.CompoundTag m = members.m_128728_(i);
            // With one or no members the loop exits at once, so the user never sees a row for
            // themselves alone.
            if (members.size() <= 1) break;
            String ch = m.m_128461_("ch");
            // An offline member shows "away"; an online one shows "ch", or a fallback when "ch" is
            // empty.
            String detail = !m.m_128471_("on") ? "away"
                    : ch.isEmpty() ? "nothing has found them yet" : ch;
            out.add(new Row(PERSON, m.m_128342_("id"), m.m_128461_("n")
                    + (m.m_128471_("you") ? "  \u00a77(you)" : ""), detail, m.m_128471_("on"), 0));
        }

        if (asked.size() > 0) {
            out.add(new Row(HEADING, null, "ASKING YOU ALONG", "", false, 0));
            for (int i = 0; i < asked.size(); i++) {
                net.minecraft.nbt.CompoundTag a = asked.m_128728_(i);
                out.add(new Row(PERSON, a.m_128342_("id"), a.m_128461_("n"),
                        "wants to quest with you", true, 2));
            }
        }

        out.add(new Row(HEADING, null, "ALSO IN THIS WORLD", "", false, 0));
        if (others.size() == 0)
            out.add(new Row(NOTE, null, "Nobody else is here right now.", "", false, 0));
        for (int i = 0; i < others.size(); i++) {
            net.minecraft.nbt.CompoundTag o = others.m_128728_(i);
            UUID id = o.m_128342_("id");
            // Negative means another world, under 16 reads as "right here". For example, far 40
            // with band true gives "40 blocks away · has a fellowship".
            int far = o.m_128451_("far");
            String detail = (far < 0 ? "in another world"
                    : far < 16 ? "right here" : far + " blocks away")
                    + (o.m_128471_("band") ? " \u00b7 has a fellowship" : "");
            // Already asked players get the passive "asked" label instead of a second invite
            // button.
            out.add(new Row(PERSON, id, o.m_128461_("n"), detail, true,
                    sent.contains(id) ? 3 : 1));
        }
        return out;
    }

    private static int height(Row r) {
        // Person rows 24, headings 16, notes 14; drawScreen sums these for the list height.
        return r.kind == PERSON ? ROW : r.kind == HEADING ? 16 : 14;
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        // Buttons are re-registered while drawing, so stale boxes from the last frame must go
        // first.
        boxes.clear();
        actions.clear();
        int accent = 0xD8B86A;
        // Eased progress over the first 8 ticks, used to scale every alpha and slide the panel
        // into place.
        float t = SpeakerPanel.ease((ticks + partialTicks) / 8F);

        int panelW = Math.min(f_96543_ - 40, 360);
        int px = (f_96543_ - panelW) / 2;

        List<Row> rows = rows();
        int contentH = 0;
        for (Row r : rows) contentH += height(r);

        // At least 96 pixels, otherwise the screen height less 130 for the header and footer.
        int maxListH = Math.max(96, f_96544_ - 130);
        int shown = Math.min(contentH, maxListH);
        // Keeps scroll in [0, contentH - shown]. For example, contentH 200 and shown 150 allow 0
        // to 50; a list that fits forces 0.
        scroll = Math.max(0, Math.min(scroll, contentH - shown));
        boolean inBand = roster.m_128437_("members", 10).size() > 1;

        // 52 pixels of header, the list, then 34 of footer.
        int panelH = 52 + shown + 34;
        // Starts 10 pixels lower and rises as t reaches 1.
        float py = (f_96544_ - panelH) / 2F + (1F - t) * 10F;
        int listTop = (int) py + 48;

        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        LegacyGL.shadeModel(7425); // GL_SMOOTH
        SpeakerPanel.rect(0, 0, f_96543_, f_96544_, 0x000000, 0.35F * t, 0x000000, 0.50F * t);
        SpeakerPanel.rect(px - 6, py - 6, px + panelW + 6, py + panelH + 6,
                0x000000, 0.30F * t, 0x000000, 0.0F);
        SpeakerPanel.rect(px, py, px + panelW, py + panelH,
                0x0D1330, 0.95F * t, 0x04060E, 0.96F * t);
        SpeakerPanel.border(px, py, px + panelW, py + panelH, accent, 0.80F * t);
        for (int[] c : new int[][] {
                { px, (int) py }, { px + panelW, (int) py },
                { px, (int) (py + panelH) }, { px + panelW, (int) (py + panelH) } })
            SpeakerPanel.diamond(c[0], c[1], 3F, accent, t);
        SpeakerPanel.hgrad(px + 16, py + 40, px + panelW - 16, py + 40.6F,
                accent, 0.7F * t, accent, 0.0F);

        // Thumb length and position are the shown fraction and the scroll fraction. For example,
        // 150 of 200 at scroll 50 spans listTop+37.5 to listTop+150.
        if (contentH > shown) {
            float frac = shown / (float) contentH;
            float at = scroll / (float) contentH;
            SpeakerPanel.rect(px + panelW - 8, listTop + shown * at,
                    px + panelW - 6, listTop + shown * (at + frac), accent, 0.6F * t,
                    accent, 0.6F * t);
        }

        // The list: clipped to the panel, scrolled.
        int y = listTop - scroll;
        List<Object[]> faces = new ArrayList<>();
        List<Object[]> labels = new ArrayList<>();
        for (Row r : rows) {
            int h = height(r);
            // Headings and notes draw when partly visible. Person rows, which carry backgrounds
            // and buttons, need to fit within 2 pixels of the list bounds, so a half-hidden button
            // is never drawn or clickable.
            boolean onScreen = y + h > listTop && y < listTop + shown;
            if (onScreen && r.kind == HEADING) {
                labels.add(new Object[] { r.name, px + 16, y + 5, accent, 0.75F });
            } else if (onScreen && r.kind == NOTE) {
                labels.add(new Object[] { "\u00a7o" + r.name, px + 20, y + 2, 0x9AA4C0, 1.0F });
            } else if (onScreen && r.kind == PERSON && y >= listTop - 2
                    && y + h <= listTop + shown + 2) {
                boolean hover = mouseX >= px + 10 && mouseX < px + panelW - 10
                        && mouseY >= y && mouseY < y + h - 2;
                SpeakerPanel.rect(px + 10, y, px + panelW - 10, y + h - 2,
                        hover ? 0x1C2850 : 0x111A3A, (hover ? 0.9F : 0.6F) * t,
                        0x0A1026, (hover ? 0.9F : 0.6F) * t);
                if (r.on) SpeakerPanel.rect(px + 10, y, px + 11.5F, y + h - 2,
                        r.button == 2 ? accent : GREEN, 0.9F * t,
                        r.button == 2 ? accent : GREEN, 0.4F * t);
                // Centres the face in the row: (24 - 2 - 16) / 2 = 3 pixels down.
                faces.add(new Object[] { r.id, px + 16F, y + (h - 2 - FACE) / 2F,
                        r.on ? 1.0F : 0.35F });
                labels.add(new Object[] { r.name, px + 38, y + 3,
                        r.on ? 0xF2F4FA : 0x8890A8, 1.0F, r.id });
                labels.add(new Object[] { r.detail, px + 38, y + 13,
                        r.on ? 0x9AA4C0 : 0x6A7290, 0.75F });
                // Right edge for the next button; button() returns the next free right edge, so
                // buttons stack leftwards: Decline, then Join them.
                float bx = px + panelW - 16;
                if (r.button == 1) {
                    bx = button(bx, y + 4, "Ask along", GREEN, mouseX, mouseY, t, labels,
                            () -> { pending.add(r.id); send((byte) 1, plain(r.name)); });
                } else if (r.button == 3) {
                    labels.add(new Object[] { "\u00a7oasked", (int) bx
                            - fontRenderer.m_92895_("asked") * 3 / 4 - 4, y + 8, 0x7A84A0, 0.75F });
                } else if (r.button == 2) {
                    bx = button(bx, y + 4, "Decline", 0xB07A7A, mouseX, mouseY, t, labels,
                            () -> send((byte) 3, plain(r.name)));
                    button(bx - 4, y + 4, "Join them", accent, mouseX, mouseY, t, labels,
                            () -> send((byte) 2, plain(r.name)));
                }
            }
            y += h;
        }

        // Leave the band, if in one.
        int fy = (int) (py + panelH) - 26;
        SpeakerPanel.hgrad(px + 16, fy - 4, px + panelW - 16, fy - 3.4F,
                accent, 0.35F * t, accent, 0.0F);
        if (inBand) {
            // The right edge is chosen so the button's left edge lands at px + 16, since button()
            // subtracts the same width.
            button(px + 16 + width("Leave fellowship"), fy + 2, "Leave fellowship", 0xB07A7A,
                    mouseX, mouseY, t, labels, () -> send((byte) 4, ""));
        }

        // Text and faces, drawn after the shapes.
        LegacyGL.enableTexture2D();
        // Alpha byte for text, floored at 0.05 so it is never zero during the fade-in.
        int ta = (int) (Math.max(0.05F, t) * 255) << 24;
        LegacyGL.pushMatrix();
        LegacyGL.translate(px + 16, py + 11F, 0F);
        LegacyGL.scale(1.5F, 1.5F, 1F);
        LegacyGui.drawStringWithShadow(fontRenderer, "Fellowship", 0F, 0F, accent | ta);
        LegacyGL.popMatrix();
        small("What happens to one of you in the story happens to you all.",
                px + 16, (int) py + 28, 0x9AA4C0 | ta, 0.75F);
        // Faces draw before labels; each face's alpha (dim when offline) is further scaled by t.
        for (Object[] f : faces) face((UUID) f[0], (Float) f[1], (Float) f[2], (Float) f[3] * t);
        for (Object[] l : labels)
            small((String) l[0], (Integer) l[1], (Integer) l[2], ((Integer) l[3]) | ta,
                    (Float) l[4]);

        // The last status from the server, fading out after a few seconds.
        int died = (mc.f_91074_ != null ? mc.f_91074_.f_19797_ : 0) - statusAt;
        if (!status.isEmpty() && died < 120) {
            float fade = SpeakerPanel.clamp((120 - died) / 20F) * t;
            // Sits to the right of the leave button when that button is drawn.
            int sx = inBand ? px + 28 + width("Leave fellowship") : px + 16;
            small(status, sx, fy + 6, 0xE6D8A8 | (int) (Math.max(0.05F, fade) * 255) << 24, 0.75F);
        }
        String hint = StoryJournal.FELLOWSHIP.m_90863_().getString() + " or Esc to close";
        // Right-aligned 12 pixels from the panel edge, measured at the 0.75 text scale.
        small(hint, (int) (px + panelW - 12 - fontRenderer.m_92895_(hint) * 0.75F),
                (int) (py + panelH) - 11, 0x7A84A0 | ta, 0.75F);
        LegacyGL.disableBlend();
    }

    private static String plain(String rendered) {
        // Cuts at the two spaces plus grey code added for "(you)", e.g. "Alex  §7(you)" becomes
        // "Alex"; other names pass unchanged.
        int n = rendered.indexOf("  \u00a77");
        return n >= 0 ? rendered.substring(0, n) : rendered;
    }

    private int width(String s) {
        // Text width at 0.75 scale plus 12 pixels of padding, six on each side, matching the
        // label's x + 6 in button().
        return (int) (fontRenderer.m_92895_(s) * 0.75F) + 12;
    }

    /**
     * Draws a 14-pixel-high button ending at right, queues its label, registers its box and action
     * at the same index, and returns x - 4 as the next free right edge.
     */
    private float button(float right, float y, String label, int color, int mx, int my,
                         float t, List<Object[]> labels, Runnable onClick) {
        float w = width(label);
        float x = right - w;
        boolean hover = mx >= x && mx < right && my >= y && my < y + 14;
        SpeakerPanel.rect(x, y, right, y + 14, color, (hover ? 0.42F : 0.16F) * t,
                color, (hover ? 0.30F : 0.08F) * t);
        SpeakerPanel.border(x, y, right, y + 14, color, (hover ? 1F : 0.6F) * t);
        labels.add(new Object[] { label, (int) x + 6, (int) y + 4, hover ? 0xFFFFFF : color, 0.75F });
        boxes.add(new float[] { x, y, right, y + 14 });
        actions.add(onClick);
        return x - 4;
    }

    private void small(String s, int x, int y, int color, float scale) {
        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y, 0F);
        LegacyGL.scale(scale, scale, 1F);
        LegacyGui.drawStringWithShadow(fontRenderer, s, 0F, 0F, color);
        LegacyGL.popMatrix();
    }

    /** The player's head from their skin, or from the default skin when they are unknown. */
    private void face(UUID id, float x, float y, float alpha) {
        PlayerInfo info = mc.m_91403_() != null ? mc.m_91403_().m_104949_(id) : null;
        // Uses the connected player's skin when tab-list info exists, otherwise the default skin
        // for that UUID.
        ResourceLocation skin = info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
        LegacyGL.bindTexture(skin);
        LegacyGL.enableBlend();
        LegacyGL.color(1F, 1F, 1F, alpha);
        // Draws the 8x8 face region at (8, 8), then the overlay region at (40, 8) on top, both
        // from a 64x64 skin, scaled to FACE.
        LegacyGui.drawScaledCustomSizeModalRect((int) x, (int) y, 8F, 8F, 8, 8, FACE, FACE, 64F, 64F);
        LegacyGui.drawScaledCustomSizeModalRect((int) x, (int) y, 40F, 8F, 8, 8, FACE, FACE, 64F, 64F);
        LegacyGL.color(1F, 1F, 1F, 1F);
    }

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int mouseButton) {
        // Only the left button fires actions; the first matching box wins, and returning skips the
        // default handling.
        if (mouseButton == 0) {
            for (int i = 0; i < boxes.size(); i++) {
                float[] b = boxes.get(i);
                if (mouseX >= b[0] && mouseX < b[2] && mouseY >= b[1] && mouseY < b[3]) {
                    actions.get(i).run();
                    return;
                }
            }
        }
        super.mouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public void handleMouseInput() {
        super.handleMouseInput();
        int wheel = getEventDWheel();
        // One wheel step moves one person row; upward wheel lowers the offset. The next drawScreen
        // clamps the result.
        if (wheel != 0) scroll += wheel > 0 ? -24 : 24;
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) {
        // The key that opens the journal also closes this screen; every other key goes to the
        // default handling.
        if (keyCode == StoryJournal.FELLOWSHIP.getKey().m_84873_()) {
            mc.m_91152_(null);
            return;
        }
        super.keyTyped(typedChar, keyCode);
    }
}
