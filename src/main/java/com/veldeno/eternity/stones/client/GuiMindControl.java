/*
 * Shows one controlled creature's state from the latest MsgMindControlMenu snapshot and sends
 * orders back through EternityNetwork as MsgMindControlAct messages. updateScreen counts ticks,
 * asks for a fresh snapshot every ten ticks, gives up after 35 ticks without one, and fires the
 * drain once its button has been held long enough. update swaps in each snapshot and records the
 * tick it came, and every countdown on screen subtracts the ticks since then. drawScreen draws the
 * frame, header, portrait, the chosen page and the footer each frame, and mouseClicked repeats the
 * same geometry to map clicks to tabs, stances, abilities and footer buttons. Every flat shape
 * goes through one batch, and shapes and endShapes must bracket each run of shape helper calls.
 */
package com.veldeno.eternity.stones.client;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyScreen;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.lib.lucraft.superpowers.Superpower;
import com.veldeno.eternity.lib.lucraft.superpowers.SuperpowerHandler;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.stones.network.MsgMindControlAct;
import com.veldeno.eternity.stones.network.MsgMindControlMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.opengl.GL11;

/**
 * The Mind Stone's window over one thrall, fed by {@link MsgMindControlMenu} updates.
 */
@OnlyIn(Dist.CLIENT)
public class GuiMindControl extends LegacyScreen {

    /**
     * ARGB colours, all fully opaque here; withAlpha swaps in a new top byte wherever a
     * translucent version is drawn.
     */
    private static final int GOLD = 0xFFFFD86A;
    private static final int GOLD_DEEP = 0xFFFFB52E;
    private static final int GOLD_DIM = 0xFF8B6A22;
    private static final int BLUE = 0xFF5EC8FF;
    private static final int TEXT = 0xFFEDE6D6;
    private static final int MUTED = 0xFF9C927E;
    private static final int FAINT = 0xFF5E5646;
    private static final int RED = 0xFFE5484D;
    private static final int GREEN = 0xFF5BD68A;

    /**
     * Indexed by the effect amplifier, but drawVitals only uses indices 1 to 9, so amplifier 0
     * shows no numeral and amplifier 1 shows "II".
     */
    private static final String[] NUMERALS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /**
     * The page numbers double as indexes into TAB_NAMES and as the 0-based page that keys 1 to 4
     * select. POWERS is last, so hiding it skips index 3 without moving any other tab, and
     * keyTyped simply lowers its limit from 4 to 3.
     */
    private static final int VITALS = 0, COMMAND = 1, INVENTORY = 2, POWERS = 3;
    private static final String[] TAB_NAMES = {"VITALS", "COMMAND", "INVENTORY", "POWERS"};

    /**
     * Stance numbers 0, 1 and 2 index this array, STANCE_TEXT, stanceColour and the three command
     * cards, and they are the values sent in a stance order.
     */
    private static final String[] STANCE_NAMES = {"FOLLOW", "HOLD", "HUNT"};

    /**
     * Three short lines per stance; drawCommand draws them 8 px apart under the stance name.
     */
    private static final String[][] STANCE_TEXT = {
        {"Keep at your side.", "Fight whoever", "threatens you."},
        {"Stay where they", "stand now. Guard", "that ground."},
        {"Go after whatever", "you strike, or are", "looking at now."}};

    /**
     * DRAIN_HOLD is in milliseconds, measured with System.currentTimeMillis rather than ticks.
     * OPEN_TICKS is in ticks and sets how long the opening unfold takes.
     */
    private static final long DRAIN_HOLD = 800;
    private static final int OPEN_TICKS = 8;

    /**
     * Replaced whole by update; every draw and click reads the newest snapshot through this field.
     */
    private MsgMindControlMenu menu;
    /**
     * Kept apart from the snapshot so the switch flips the moment it is clicked; the next update
     * overwrites it with the server's value.
     */
    private boolean autocast;

    /**
     * Changed only through setTab, which also sets scroll back to 0.
     */
    private int tab = VITALS;
    /**
     * Set only in initGui; every other position on screen is an offset from these four.
     */
    private int left, top, w, h;
    /**
     * ticks counts updateScreen calls since the screen opened. updatedAt holds the tick of the
     * latest snapshot and starts at 0, so the snapshot passed to the constructor counts as
     * arriving at tick 0.
     */
    private int ticks;
    private int updatedAt;
    /**
     * Measured in rows of two ability cards. The wheel can push it past either end; drawPowers
     * brings it back into range before drawing.
     */
    private int scroll;

    /**
     * A stance just chosen, held until a refresh confirms it.
     */
    private int stancePending = -1;

    /** How much of the health bar is still drawn — it falls slowly, so a fight reads as motion. */
    private float ghost = -1;
    /** When the drain button began to be held. */
    private long drainSince = -1L;
    /** The last ability this screen commanded, and when, for the flash that confirms the order. */
    @Nullable
    private String flashKey;
    /**
     * In ticks. The flash fades over 10 ticks: 5 ticks after a click it is 0.5, and the card's
     * overlay alpha is 0.25.
     */
    private int flashAt;

    /** The thrall's abilities on this client, gathered each frame for their icons. */
    private List<Ability> frameAbilities = Collections.emptyList();
    /**
     * Both are cleared at the top of each drawScreen and set by whichever section the cursor is
     * over. Sections drawn later overwrite earlier ones, and an item tooltip is shown in
     * preference to text lines.
     */
    @Nullable
    private ItemStack hoverItem;
    /**
     * Text lines for the tooltip; null means no text tooltip this frame.
     */
    @Nullable
    private List<String> hoverLines;

    /**
     * Height of one ability card; rows sit CARD_H + 4 = 30 px apart, in both drawPowers and
     * mouseClicked.
     */
    private static final int CARD_H = 26;

    /**
     * Set by shapes and written by vertex; only usable between a shapes call and the matching
     * endShapes.
     */
    private LegacyBuffer buffer;

    /**
     * The autopilot switch starts from the first snapshot; the layout is left for initGui.
     */
    public GuiMindControl(MsgMindControlMenu menu) {
        this.menu = menu;
        this.autocast = menu.abilityAutocast;
    }

    /**
     * True only when the given UUID equals the target of the snapshot on show; equals is called on
     * menu.target.
     */
    boolean shows(UUID target) {
        return menu.target.equals(target);
    }

    /**
     * Resets the 35-tick timeout and restarts every countdown from the new values. The pending
     * stance is dropped only when the snapshot reports that same stance, so while the server still
     * reports another one the card keeps saying "ORDERING…" and shownStance keeps the pending
     * choice.
     */
    void update(MsgMindControlMenu next) {
        this.menu = next;
        this.updatedAt = ticks;
        this.autocast = next.abilityAutocast;
        if (stancePending == next.stance) stancePending = -1;
    }

    /**
     * Whether the POWERS page is offered.
     */
    private boolean hasPowers() {
        // Either a superpower id or any listed ability is enough, so a superpower with no
        // abilities still gets the page and its "holds no powers" message.
        return !menu.superpowerId.isEmpty() || !menu.abilities.isEmpty();
    }

    @Override
    public void initGui() {
        // The window is at most 404 by 246 and otherwise keeps 6 px clear on each side, centred.
        // With f_96543_ at 500, w is 404 and left is 48; at 300, w is 288 and left is 6.
        this.w = Math.min(404, this.f_96543_ - 12);
        this.h = Math.min(246, this.f_96544_ - 12);
        this.left = (this.f_96543_ - this.w) / 2;
        this.top = (this.f_96544_ - this.h) / 2;
    }

    @Override
    public void updateScreen() {
        // The tick count drives the animations, the request timer and the timeout.
        ticks++;
        // A request goes out at ticks 10, 20, 30 and so on; action 0 carries only the target.
        if (ticks % 10 == 0) {
            // Ask the server to keep the menu coming
            EternityNetwork.sendToServer(MsgMindControlAct.of(0, menu.target));
        }
        // No update for a while: the control has ended.
        if (ticks - updatedAt > 35) {
            // With no snapshot since tick 0, this runs at tick 36. Passes null to mc.m_91152_ and
            // returns before any drain can be sent on the same tick.
            mc.m_91152_(null);
            return;
        }
        // The drain fires on the first tick after the hold passes 800 ms. drainSince is set to -1
        // before sending, so later ticks cannot send it again. After the sound and action 1,
        // mc.m_91152_ is called with null as on timeout.
        if (drainSince >= 0 && System.currentTimeMillis() - drainSince >= DRAIN_HOLD) {
            drainSince = -1;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12404_, 0.8F, 1.4F));
            // Drain
            EternityNetwork.sendToServer(MsgMindControlAct.of(1, menu.target));
            mc.m_91152_(null);
        }
    }

    @Override
    public boolean doesGuiPauseGame() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        // Each frame draws the background first, then everything else over it.
        drawDefaultBackground();
        // The hover state is rebuilt from scratch every frame, so a tooltip vanishes as soon as
        // the cursor leaves its area.
        hoverItem = null;
        hoverLines = null;

        // Fractional ticks, so animations move smoothly between the 20-per-second updates.
        final float time = ticks + partialTicks;
        // Unfolds from the middle over OPEN_TICKS. At time 4 the ratio is 0.5, ease gives 0.875,
        // and with h = 246 the shown band is 215 px tall starting 15 px below top; from time 8 the
        // ratio reaches 1 and clipping stops.
        final float open = ease(Mth.m_14036_(time / (float) OPEN_TICKS, 0F, 1F));
        // At least 2 px, so the very first frame is a thin gold line rather than nothing.
        final int shownH = Math.max(2, (int) (this.h * open));
        final int shownTop = this.top + (this.h - shownH) / 2;
        // Clipping needs this.graphics; without it the unfold is drawn whole and only the tooltips
        // wait.
        final boolean clipping = open < 1 && this.graphics != null;
        if (clipping) {
            // Queued drawing is flushed first so nothing drawn earlier gets cut by the band set
            // next, which spans the window plus 4 px on each side and only the shown rows.
            LegacyGL.flush();
            this.graphics.m_280588_(left - 4, shownTop, left + w + 4, shownTop + shownH);
        }

        // Looked up by id in the client world each frame. It is null with no world, no such
        // entity, or one that is not living; the portrait then says "BEYOND SIGHT" and the vitals
        // fall back to the snapshot's health.
        final Entity found = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(menu.entityId);
        final LivingEntity entity = found instanceof LivingEntity ? (LivingEntity) found : null;

        // Frame first, as the background. Because hover text is overwritten by later sections, the
        // footer's tooltips win over the page's, and the page's win over the header's.
        drawFrame(time);
        drawHeader(time, mouseX, mouseY);
        drawPortrait(entity, time, mouseX, mouseY);
        drawTabs(mouseX, mouseY, time);
        // The page area is cx to cr across and cy to cb down. stanceAt and the POWERS branch of
        // mouseClicked compute the same numbers, so any change here must be made there too.
        final int cx = contentLeft();
        final int cy = this.top + 60;
        final int cr = this.left + this.w - 12;
        final int cb = this.top + this.h - 40;
        // The default branch also covers VITALS and any tab value outside the four.
        switch (tab) {
            case COMMAND: drawCommand(cx, cy, cr, cb, mouseX, mouseY, time); break;
            case INVENTORY: drawInventory(cx, cy, cr, mouseX, mouseY); break;
            case POWERS: drawPowers(entity, cx, cy, cr, cb, mouseX, mouseY, time); break;
            default: drawVitals(entity, cx, cy, cr, mouseX, mouseY, time);
        }
        drawFooter(mouseX, mouseY, time);

        // While opening, this ends the frame early, so no tooltips show until the window is fully
        // open.
        if (clipping) {
            // Restore the GL scissor before anything else is drawn, or every later element renders inside its edges.
            LegacyGL.flush();
            this.graphics.m_280618_();
            // Bright edges on the opening frame.
            shapes();
            // A 2 px gold line on each edge of the band, so the opening reads as a slit widening.
            quad(left - 4, shownTop - 1, left + w + 4, shownTop + 1, withAlpha(GOLD, 0.9F));
            quad(left - 4, shownTop + shownH - 1, left + w + 4, shownTop + shownH + 1, withAlpha(GOLD, 0.9F));
            endShapes();
            return;
        }
        // An item tooltip wins over text lines when both were set in this frame.
        if (hoverItem != null) {
            renderToolTip(hoverItem, mouseX, mouseY);
        } else if (hoverLines != null) {
            drawHoveringText(hoverLines, mouseX, mouseY);
        }
    }

    /**
     * The page column starts 150 px in, just right of the divider drawn at 142.
     */
    private int contentLeft() {
        return this.left + 150;
    }

    // ------------------------------------------------------------------------
    // Frame
    // ------------------------------------------------------------------------

    private void drawFrame(float time) {
        // The whole frame is a single batch: body, shading, dust, rules, brackets, divider and
        // footer rule.
        shapes();

        // Shadow and body
        quad(left - 2, top - 2, left + w + 2, top + h + 2, 0x60000000);
        // Nearly opaque body (alpha 0xF2) over a translucent shadow 2 px larger on every side.
        quad(left, top, left + w, top + h, 0xF20A0810);

        // Shading at the top and bottom
        gradient(left, top, left + w, top + 46, 0x402A1F08, 0x000A0810);
        // A warm tint fading down from the top 46 px, and a cool tint rising in the bottom 46 px.
        gradient(left, top + h - 46, left + w, top + h, 0x00000000, 0x30120E20);

        // Dust
        final double drift = (time * 0.15) % 22;
        // A dot grid 22 px apart with odd rows offset by 11. Drift is taken modulo 22, so when it
        // wraps the pattern lands on itself. The loops start at -1 and run two past the window so
        // the drifted dots still cover every edge.
        for (int gx = -1; gx < w / 22 + 2; gx++) {
            for (int gy = -1; gy < h / 22 + 2; gy++) {
                final double x = left + gx * 22 + (gy % 2 == 0 ? 0 : 11) + drift;
                final double y = top + gy * 22 + drift * 0.5;
                // Dots within 4 px of an edge are skipped, keeping them off the border rules.
                if (x < left + 4 || x > left + w - 4 || y < top + 4 || y > top + h - 4) continue;
                // Alpha moves between 0.01 and 0.09; the gx and gy terms put each dot at its own
                // point in the cycle.
                final float twinkle = 0.05F
                    + 0.04F * (float) Math.sin(time * 0.05 + gx * 1.7 + gy * 2.3);
                diamond(x, y, 3, 3, 0.6, withAlpha(GOLD, twinkle));
            }
        }

        // Rules and corner brackets
        final int rule = withAlpha(GOLD_DEEP, 0.75F);
        // Each edge stops 10 px short of a corner, and the four diagonals after it join the ends,
        // giving cut corners.
        final int c = 10;
        line(left + c, top, left + w - c, top, 1, rule);
        line(left + c, top + h, left + w - c, top + h, 1, rule);
        line(left, top + c, left, top + h - c, 1, rule);
        line(left + w, top + c, left + w, top + h - c, 1, rule);
        // The four diagonal cuts, from the end of one edge to the start of the next.
        line(left, top + c, left + c, top, 1, rule);
        line(left + w - c, top, left + w, top + c, 1, rule);
        line(left, top + h - c, left + c, top + h, 1, rule);
        line(left + w - c, top + h, left + w, top + h - c, 1, rule);

        // Bracket arm length: each arm runs from 6 px to 18 px out from its corner point.
        final int b = 18;
        final int bright = withAlpha(GOLD, 0.9F);
        // Corner 0 is top left, 1 top right, 2 bottom left and 3 bottom right. sx and sy point the
        // arms into the window, and ox, oy sit 4 px inside the corner.
        for (int corner = 0; corner < 4; corner++) {
            final int sx = corner % 2 == 0 ? 1 : -1;
            final int sy = corner < 2 ? 1 : -1;
            final int ox = corner % 2 == 0 ? left + 4 : left + w - 4;
            final int oy = corner < 2 ? top + 4 : top + h - 4;
            line(ox + sx * 6, oy, ox + sx * b, oy, 1, bright);
            line(ox, oy + sy * 6, ox, oy + sy * b, 1, bright);
            diamond(ox + sx * 2, oy + sy * 2, 2, 2, 1, bright);
        }

        // Divider between the portrait and the pages
        gradientV(left + 142, top + 40, left + 143, top + h - 40, 0x00FFD86A, 0x60FFD86A);

        // Footer rule
        quad(left + 12, top + h - 36, left + w - 12, top + h - 35, withAlpha(GOLD_DIM, 0.6F));
        // The frame's batch is drawn here, before any text is drawn over it.
        endShapes();
    }

    /**
     * The gem sits at (left + 20, top + 19) with the title block to its right.
     */
    private void drawHeader(float time, int mouseX, int mouseY) {
        final int gx = left + 20;
        final int gy = top + 19;
        shapes();
        // The glow's alpha pulses between 0.25 and 0.45.
        glow(gx, gy, 16, withAlpha(GOLD, 0.35F + 0.1F * (float) Math.sin(time * 0.12)));
        endShapes();
        // gemIcon opens and closes its own batch, so it is called only after endShapes.
        gemIcon(gx, gy, 7, time);

        // The title is drawn with drawString, while the rest of the header text goes through
        // LegacyGui.drawString with false.
        drawString(this.fontRenderer, "MIND STONE", left + 34, top + 10, GOLD);
        // The ChatFormatting code turns only the name white; the words before it keep MUTED.
        LegacyGui.drawString(this.fontRenderer, "Dominion over " + ChatFormatting.WHITE + menu.name,
            left + 34, top + 22, MUTED, false);

        // Current stance chip
        final int stance = shownStance();
        // The chip is 12 px wider than its text and right-aligned 14 px from the window's right
        // edge.
        final String chip = "\u25c6 " + STANCE_NAMES[stance];
        final int chipW = this.fontRenderer.m_92895_(chip) + 12;
        final int chipX = left + w - 14 - chipW;
        final int chipY = top + 12;
        shapes();
        quad(chipX, chipY, chipX + chipW, chipY + 14, withAlpha(stanceColour(stance), 0.18F));
        outline(chipX, chipY, chipX + chipW, chipY + 14, withAlpha(stanceColour(stance), 0.8F));
        endShapes();
        LegacyGui.drawString(this.fontRenderer, chip, chipX + 6, chipY + 3, stanceColour(stance), false);
        // Hover box matches the chip's 14 px height.
        if (inside(mouseX, mouseY, chipX, chipY, chipX + chipW, chipY + 14)) {
            hoverLines = List.of(
                ChatFormatting.GOLD + "Stance: " + STANCE_NAMES[stance],
                ChatFormatting.GRAY + "Change it on the COMMAND page");
        }
    }

    /** The choice on screen, with the one we just made standing in until the server agrees. */
    private int shownStance() {
        // A pending choice wins over the snapshot's; the value then goes through Mth.m_14045_ with
        // 0 and 2 before it is used as an index.
        return Mth.m_14045_(stancePending >= 0 ? stancePending : menu.stance, 0, 2);
    }

    private static int stanceColour(int stance) {
        // HOLD is blue, HUNT is red, and FOLLOW or any other value is gold.
        return stance == 1 ? BLUE : stance == 2 ? RED : GOLD;
    }

    // ------------------------------------------------------------------------
    // Portrait
    // ------------------------------------------------------------------------

    private void drawPortrait(@Nullable LivingEntity entity, float time, int mouseX, int mouseY) {
        // The portrait is centred in the 142 px column left of the divider.
        final int cx = left + 72;
        final int cy = top + 104;
        final int radius = 52;

        final float remaining = remainingTicks(time);
        // A maxTicks of zero or less draws a full ring rather than dividing by zero.
        final float share = menu.maxTicks <= 0 ? 1
            : Mth.m_14036_(remaining / (float) menu.maxTicks, 0, 1);
        // 200 ticks is the last ten seconds, since times are shown as ticks / 20; the ring, time
        // pill and glow all turn red.
        final boolean urgent = remaining < 200;
        final int ringColour = urgent ? RED : GOLD;

        shapes();
        // Glow behind the figure
        glow(cx, cy, radius + 10, withAlpha(urgent ? RED : GOLD_DEEP, 0.16F));

        // Two turning diamonds
        double spin = time * 0.012;
        // The two diamonds turn opposite ways, the inner one 1.5 times as fast and started a
        // quarter turn apart.
        rotatedDiamond(cx, cy, 40, spin, 1.2, withAlpha(GOLD, 0.55F));
        rotatedDiamond(cx, cy, 34, -spin * 1.5 + Math.PI / 4, 0.8, withAlpha(BLUE, 0.4F));

        // Time remaining: an arc, gilt until the last ten seconds
        arc(cx, cy, radius, 2.5, 0, Math.PI * 2, withAlpha(GOLD_DIM, 0.35F));
        // share 0.25 gives an end of π/2; arc measures from twelve o'clock, so a quarter ring ends
        // at three o'clock.
        final double end = Math.PI * 2 * share;
        arc(cx, cy, radius, 2.5, 0, end, withAlpha(ringColour,
            urgent ? 0.6F + 0.4F * (float) Math.abs(Math.sin(time * 0.3)) : 0.95F));
        // The ring's ticks
        for (int t = 0; t < 24; t++) {
            double a = t * Math.PI / 12 - Math.PI / 2;
            double inner = radius + 4;
            double outer = radius + (t % 6 == 0 ? 8 : 6);
            line(cx + Math.cos(a) * inner, cy + Math.sin(a) * inner,
                cx + Math.cos(a) * outer, cy + Math.sin(a) * outer, 1, withAlpha(GOLD, t % 6 == 0 ? 0.7F : 0.3F));
        }
        // The head of the ring
        double head = end - Math.PI / 2;
        // head takes π/2 off the end angle, the same offset arc applies, so the glow sits on the
        // ring's leading tip.
        glow(cx + Math.cos(head) * radius, cy + Math.sin(head) * radius, 7,
            withAlpha(urgent ? RED : 0xFFFFF2C0, 0.95F));

        // Orbiting motes
        for (int m = 0; m < 6; m++) {
            double a = time * 0.03 * (m % 2 == 0 ? 1 : -1.3) + m * Math.PI / 3;
            double r = 26 + (m % 3) * 6;
            glow(cx + Math.cos(a) * r, cy + Math.sin(a) * r * 0.9, 3,
                withAlpha(m % 2 == 0 ? GOLD : BLUE, 0.7F));
        }
        endShapes();

        // The thrall itself
        if (entity != null) {
            // Sizes under 0.3 are raised so a tiny or zero box cannot blow up the scale. A model
            // 1.8 tall and 0.6 wide gives 64 / max(1.8, 0.72) = 35.5, cast to 35, kept between 6
            // and 44 by the Mth.m_14036_ bounds.
            float eh = Math.max(0.3F, entity.m_20206_());
            float ew = Math.max(0.3F, entity.m_20205_());
            int scale = (int) Mth.m_14036_(64F / Math.max(eh, ew * 1.2F), 6F, 44F);
            // The feet go half the scaled height below cy, so the model is centred on the ring:
            // 1.8 × 35 / 2 puts them 31 px down.
            int feet = cy + (int) (eh * scale / 2F);
            // White colour and depth are set for the model and undone after it, so the shapes and
            // text drawn next are not affected.
            LegacyGL.color(1F, 1F, 1F, 1F);
            LegacyGL.enableDepth();
            LegacyRenderHelper.enableGUIStandardItemLighting();
            // Its gaze follows the cursor.
            drawEntityOnScreen(cx, feet, scale, cx - mouseX, cy - eh * scale * 0.35F - mouseY, entity);
            LegacyRenderHelper.disableStandardItemLighting();
            LegacyGL.disableDepth();
            LegacyGL.color(1F, 1F, 1F, 1F);
        } else {
            // They are out of sight.
            LegacyGui.drawCenteredString(this.fontRenderer, "BEYOND SIGHT", cx, cy - 4,
                withAlpha(MUTED, 0.6F + 0.3F * (float) Math.sin(time * 0.2)));
        }

        // The time remaining, stated.
        String seconds = formatTime((int) (remaining / 20F));
        // The pill is 8 px wider than the text and sits across the bottom of the ring.
        int sw = this.fontRenderer.m_92895_(seconds) + 8;
        shapes();
        quad(cx - sw / 2, cy + radius - 6, cx + sw / 2, cy + radius + 6, 0xE00A0810);
        outline(cx - sw / 2, cy + radius - 6, cx + sw / 2, cy + radius + 6, withAlpha(ringColour, 0.8F));
        endShapes();
        LegacyGui.drawCenteredString(this.fontRenderer, seconds, cx, cy + radius - 4, ringColour);
        // The tooltip area is the ring's bounding square plus 8 px, which takes in the tick marks.
        if (inside(mouseX, mouseY, cx - radius - 8, cy - radius - 8, cx + radius + 8, cy + radius + 8)) {
            hoverLines = List.of(
                ChatFormatting.GOLD + "Control remaining: " + formatTime((int) (remaining / 20F)),
                ChatFormatting.GRAY + "Their gaze follows your cursor");
        }

        // Name and kind, under the figure.
        int plateY = top + h - 76;
        // The name is cut to 124 px, and the kind below it to 160 px.
        String name = trim(menu.name, 124);
        LegacyGui.drawCenteredString(this.fontRenderer, name, cx, plateY, TEXT);
        smallCentered(trim(menu.typeName, 160), cx, plateY + 12, MUTED);
        shapes();
        // Half the name's width plus 10 px, capped like the trim at 124, puts the flanking rules
        // just clear of the text; the diamonds sit 2 px beyond the rules' outer ends.
        int nameW = Math.min(124, this.fontRenderer.m_92895_(name)) / 2 + 10;
        line(cx - nameW - 14, plateY + 4, cx - nameW, plateY + 4, 1, withAlpha(GOLD, 0.6F));
        line(cx + nameW, plateY + 4, cx + nameW + 14, plateY + 4, 1, withAlpha(GOLD, 0.6F));
        diamond(cx - nameW - 16, plateY + 4, 2, 2, 1, GOLD);
        diamond(cx + nameW + 16, plateY + 4, 2, 2, 1, GOLD);
        endShapes();
    }

    private float remainingTicks(float time) {
        // The server's count less the ticks since the snapshot, never below 0. With remainingTicks
        // 400, a snapshot at tick 100 and time 130.5, the result is 369.5.
        return Math.max(0, menu.remainingTicks - (time - updatedAt));
    }

    /** Minutes and seconds, or seconds alone under a minute. */
    private static String formatTime(int seconds) {
        // 75 becomes "1:15", 59 becomes "59s", and 0 becomes "0s".
        return seconds >= 60
            ? String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
            : seconds + "s";
    }

    // ------------------------------------------------------------------------
    // Tabs
    // ------------------------------------------------------------------------

    private void drawTabs(int mouseX, int mouseY, float time) {
        // Tabs run left to right 3 px apart, each 14 px wider than its name; tabAt repeats this
        // walk to find a clicked tab.
        int x = contentLeft();
        int y = top + 40;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            // POWERS is the last tab, so skipping it moves nothing else.
            if (i == POWERS && !hasPowers()) continue;
            String label = TAB_NAMES[i];
            int tw = this.fontRenderer.m_92895_(label) + 14;
            boolean selected = tab == i;
            boolean hover = inside(mouseX, mouseY, x, y, x + tw, y + 15);

            shapes();
            quad(x, y, x + tw, y + 15, selected ? withAlpha(GOLD, 0.16F)
                : (hover ? 0x20FFFFFF : 0x10FFFFFF));
            if (selected) {
                quad(x, y + 14, x + tw, y + 15, GOLD);
                glow(x + tw / 2.0, y + 15, tw / 2.0, withAlpha(GOLD, 0.25F + 0.1F * (float) Math.sin(time * 0.15)));
            }
            endShapes();
            LegacyGui.drawString(this.fontRenderer, label, x + 7, y + 4,
                selected ? GOLD : (hover ? TEXT : MUTED), false);
            if (hover && !selected) {
                // The key shown is the tab index plus 1, matching keyTyped.
                hoverLines = List.of(ChatFormatting.GRAY + "Press " + (i + 1));
            }
            x += tw + 3;
        }
    }

    /**
     * Returns the tab under the cursor, or -1 when none is.
     */
    private int tabAt(int mouseX, int mouseY) {
        int x = contentLeft();
        int y = top + 40;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            if (i == POWERS && !hasPowers()) continue;
            int tw = this.fontRenderer.m_92895_(TAB_NAMES[i]) + 14;
            if (inside(mouseX, mouseY, x, y, x + tw, y + 15)) return i;
            x += tw + 3;
        }
        return -1;
    }

    // ------------------------------------------------------------------------
    // Vitals
    // ------------------------------------------------------------------------

    private void drawVitals(@Nullable LivingEntity entity, int x, int y, int right, int mouseX, int mouseY, float time) {
        // The live entity's health is used when it is in view, so the bar moves between snapshots.
        float health = entity == null ? menu.health : entity.m_21223_();
        // The maximum is at least 1, so the share never divides by zero.
        float maximum = Math.max(1, entity == null ? menu.maxHealth : entity.m_21233_());
        float share = Mth.m_14036_(health / maximum, 0, 1);

        // The ghost bar slips down after the health, so a hit reads as a blow.
        if (ghost < 0 || share > ghost) {
            ghost = share;
        } else {
            ghost = Math.max(share, ghost - 0.004F);
        }

        heading("VITALITY", x, y);
        // One decimal for current health, none for the maximum.
        String numbers = String.format(Locale.ROOT, "%.1f / %.0f", health, maximum);
        LegacyGui.drawString(this.fontRenderer, numbers, right - this.fontRenderer.m_92895_(numbers), y,
            TEXT, false);

        int barY = y + 12;
        int barH = 9;
        int barW = right - x;
        // One segment per heart, up to twenty hearts.
        int segments = maximum <= 40 ? Math.max(1, (int) Math.ceil(maximum / 2.0)) : 10;

        // Red-orange above half, orange above a quarter, red below that.
        int healthColour = share > 0.5F ? 0xFFE34D35 : (share > 0.25F ? 0xFFFF8A2E : RED);
        shapes();
        quad(x, barY, right, barY + barH, 0xFF1A0E0C);
        // The ghost
        quad(x, barY, x + (int) (barW * ghost), barY + barH, 0x90FFE2B0);
        gradientV(x, barY, x + (int) (barW * share), barY + barH,
            lighten(healthColour), healthColour);
        // Dividers are placed by integer division, so uneven widths share out the spare pixels.
        for (int s = 1; s < segments; s++) {
            int sx = x + barW * s / segments;
            quad(sx, barY, sx + 1, barY + barH, 0xC00A0810);
        }
        // Low health pulses
        if (share < 0.25F) {
            glow(x + barW * share, barY + barH / 2D, 10,
                withAlpha(RED, 0.4F + 0.3F * (float) Math.sin(time * 0.4)));
        }
        outline(x, barY, right, barY + barH, withAlpha(GOLD_DIM, 0.8F));
        endShapes();
        if (inside(mouseX, mouseY, x, barY, right, barY + barH)) {
            hoverLines = List.of(
                ChatFormatting.RED + "Health " + numbers,
                ChatFormatting.GRAY + "Control breaks if they fall to one heart");
        }

        // Armour, as ten diamonds.
        int ay = barY + 18;
        heading("ARMOUR", x, ay);
        shapes();
        for (int p = 0; p < 10; p++) {
            int px = x + 56 + p * 11;
            // Each diamond stands for 2 points. With armour 7, diamonds 0 to 2 are full, diamond 3
            // gets (7 - 6) / 2 = 0.5 and is drawn smaller and fainter, and the rest show only the
            // faint outline.
            float fill = Mth.m_14036_((menu.armor - p * 2) / 2F, 0, 1);
            diamond(px + 4, ay + 4, 4, 4, 1, withAlpha(0xFFB9C4D0, 0.35F));
            if (fill > 0) {
                filledDiamond(px + 4, ay + 4, 3 * (fill >= 1 ? 1 : 0.6), withAlpha(0xFFDDE6F0, fill >= 1 ? 0.95F : 0.6F));
            }
        }
        endShapes();
        LegacyGui.drawString(this.fontRenderer, String.valueOf(menu.armor),
            right - this.fontRenderer.m_92895_(String.valueOf(menu.armor)), ay, TEXT, false);

        // Three tiles.
        int ty = ay + 16;
        // Three tiles and two 4 px gaps fill the bar width.
        int tileW = (barW - 8) / 3;
        // Shows "--" when the entity is out of view or mc.f_91074_ is null.
        String distance = entity == null || mc.f_91074_ == null ? "--"
            : String.format(Locale.ROOT, "%.1fm", mc.f_91074_.m_20270_(entity));
        tile(x, ty, tileW, "DISTANCE", distance, TEXT);
        // The shown stance, so a stance just ordered appears here at once.
        tile(x + tileW + 4, ty, tileW, "STANCE", STANCE_NAMES[shownStance()], stanceColour(shownStance()));
        float held = remainingTicks(time);
        // Turns red under 200 ticks, like the ring.
        tile(x + (tileW + 4) * 2, ty, tileW, "HOLD", formatTime((int) (held / 20F)),
            held < 200 ? RED : GOLD);

        // Will, for players: their resistance level.
        int ey = ty + 30;
        // Only for a player inventory snapshot: five diamonds, filled up to resistanceLevel.
        if (menu.playerInventory) {
            heading("WILL", x, ey);
            shapes();
            for (int p = 0; p < 5; p++) {
                int px = x + 56 + p * 12;
                if (p < menu.resistanceLevel) {
                    filledDiamond(px + 4, ey + 4, 4, withAlpha(BLUE, 0.9F));
                } else {
                    diamond(px + 4, ey + 4, 4, 4, 1, withAlpha(BLUE, 0.35F));
                }
            }
            endShapes();
            // A negative nextResistance hides the countdown; otherwise it counts down from the
            // snapshot like the hold time.
            String next = menu.nextResistance < 0 ? ""
                : "struggles in " + formatTime((int) Math.max(0, (menu.nextResistance - (time - updatedAt)) / 20F));
            LegacyGui.drawString(this.fontRenderer, next, right - this.fontRenderer.m_92895_(next), ey,
                MUTED, false);
            if (inside(mouseX, mouseY, x, ey - 2, right, ey + 10)) {
                hoverLines = List.of(
                    ChatFormatting.AQUA + "Will",
                    ChatFormatting.GRAY + "Every twenty seconds they get a chance to break free,",
                    ChatFormatting.GRAY + "and each chance is easier than the last.");
            }
            // Moves EFFECTS down only when the WILL row was drawn.
            ey += 16;
        }

        heading("EFFECTS", x, ey);
        // With no effects the page ends here.
        if (menu.effects.isEmpty()) {
            LegacyGui.drawString(this.fontRenderer, "None", x + 56, ey, FAINT, false);
            return;
        }

        int ix = x;
        int iy = ey + 12;
        for (MsgMindControlMenu.EffectInfo info : menu.effects) {
            // An id missing from the registry is skipped without leaving a gap in the row.
            MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(info.id);
            if (effect == null) continue;

            // Icons are 20 px on a 23 px pitch; one that would cross the right edge starts a new
            // row 22 px lower.
            if (ix + 20 > right) {
                ix = x;
                iy += 22;
            }
            shapes();
            // When effect.m_19486_ is true the tile is green, otherwise red.
            quad(ix, iy, ix + 20, iy + 20, effect.m_19486_() ? 0x3044AA66 : 0x40AA4444);
            outline(ix, iy, ix + 20, iy + 20, withAlpha(effect.m_19486_() ? GREEN : RED, 0.7F));
            endShapes();
            // The sprite needs this.graphics; pending drawing is flushed first so the icon lands
            // on top of its tile.
            if (this.graphics != null) {
                TextureAtlasSprite sprite = mc.m_91306_().m_118732_(effect);
                LegacyGL.flush();
                this.graphics.m_280159_(ix + 1, iy + 1, 0, 18, 18, sprite);
                this.graphics.m_280262_();
            }
            if (inside(mouseX, mouseY, ix, iy, ix + 20, iy + 20)) {
                // Amplifiers from 1 to 9 get a numeral; 0 and anything from 10 up get none.
                String level = info.amplifier > 0 && info.amplifier < NUMERALS.length
                    ? " " + NUMERALS[info.amplifier] : "";
                // A negative duration reads as ∞; otherwise ticks become whole seconds, so 250
                // shows "12s".
                String duration = info.duration < 0 ? "\u221e" : formatTime(info.duration / 20);
                hoverLines = List.of(
                    (effect.m_19486_() ? ChatFormatting.GREEN : ChatFormatting.RED)
                        + effect.m_19482_().getString() + level,
                    ChatFormatting.GRAY + duration);
            }
            // Steps 23 px: 20 for the icon and 3 for the gap.
            ix += 23;
        }
    }

    /**
     * A 24 px tile: a small label at the top and the value below it, cut to the tile width less 10
     * px.
     */
    private void tile(int x, int y, int width, String label, String value, int colour) {
        shapes();
        quad(x, y, x + width, y + 24, 0x10FFFFFF);
        outline(x, y, x + width, y + 24, withAlpha(GOLD_DIM, 0.55F));
        endShapes();
        small(label, x + 5, y + 4, MUTED);
        LegacyGui.drawString(this.fontRenderer, trim(value, width - 10), x + 5, y + 13, colour, false);
    }

    // ------------------------------------------------------------------------
    // Command
    // ------------------------------------------------------------------------

    private void drawCommand(int x, int y, int right, int bottom, int mouseX, int mouseY, float time) {
        // The stance cards are laid out here, and stanceAt repeats the same numbers for clicks.
        heading("STANCE", x, y);

        // Three cards with two 4 px gaps. With w = 404 the page is 242 px wide, so each card is
        // 78; with h = 246 the height works out to min(96, 116) = 96.
        final int cardW = (right - x - 8) / 3;
        final int cardH = Math.min(96, bottom - y - 30);
        final int cy = y + 14;

        // Card s draws stance s, so the card order follows the stance numbers.
        for (int s = 0; s < 3; s++) {
            final int cx = x + s * (cardW + 4);
            final boolean selected = shownStance() == s;
            final boolean hover = inside(mouseX, mouseY, cx, cy, cx + cardW, cy + cardH);
            final int colour = stanceColour(s);

            shapes();
            // The selected card takes its stance colour at low alpha; the others get a faint white
            // that brightens on hover.
            quad(cx, cy, cx + cardW, cy + cardH,
                selected ? withAlpha(colour, 0.14F) : (hover ? 0x1CFFFFFF : 0x0EFFFFFF));
            // The selected card gets a pulsing outline and a fainter second one 1 px outside it.
            if (selected) {
                float pulse = 0.55F + 0.35F * (float) Math.sin(time * 0.18);
                outline(cx, cy, cx + cardW, cy + cardH, withAlpha(colour, pulse));
                outline(cx - 1, cy - 1, cx + cardW + 1, cy + cardH + 1, withAlpha(colour, pulse * 0.35F));
            } else {
                outline(cx, cy, cx + cardW, cy + cardH, withAlpha(hover ? colour : GOLD_DIM, hover ? 0.6F : 0.4F));
            }

            // A drawn sigil for each stance
            double ix = cx + cardW / 2.0;
            // The sigil is drawn 22 px below the card top, centred across it.
            double iy = cy + 22;
            glow(ix, iy, 18, withAlpha(colour, selected ? 0.3F : 0.12F));
            // stanceIcon uses only shape helpers, so it adds to the batch this card already
            // opened.
            stanceIcon(s, ix, iy, time, withAlpha(colour, selected || hover ? 1F : 0.6F));
            endShapes();

            // Text is drawn after endShapes, so it shows over the card's shapes.
            LegacyGui.drawCenteredString(this.fontRenderer, STANCE_NAMES[s], (int) ix, cy + 42,
                selected ? colour : (hover ? TEXT : MUTED));
            for (int l = 0; l < STANCE_TEXT[s].length; l++) {
                smallCentered(STANCE_TEXT[s][l], (int) ix, cy + 56 + l * 8, selected ? TEXT : MUTED);
            }
            // Reads "ORDERING…" until a snapshot confirms the pending stance, then "ACTIVE".
            if (selected) {
                smallCentered(stancePending >= 0 ? "ORDERING\u2026" : "ACTIVE",
                    (int) ix, cy + cardH - 10, colour);
            }
        }

        // Notes under the cards
        int hy = cy + cardH + 8;
        // Two notes sit 8 px below the cards.
        LegacyGui.drawString(this.fontRenderer, "Orders take hold at once.", x, hy, FAINT, false);
        small("Tip: reach for a thrall with the Mind Stone to open this window.", x, hy + 12, FAINT);
    }

    /**
     * Each sigil is drawn about (x, y) into the open batch.
     */
    private void stanceIcon(int stance, double x, double y, float time, int colour) {
        if (stance == 0) {
            // Marching chevrons
            double shift = (time * 0.4) % 6;
            // The chevrons slide half of a 6 px cycle, so they creep up to 3 px and snap back.
            for (int i = 0; i < 3; i++) {
                double ox = x - 10 + i * 6 + shift * 0.5;
                line(ox, y - 5, ox + 4, y, 1.5, colour);
                line(ox + 4, y, ox, y + 5, 1.5, colour);
            }
            filledDiamond(x + 12, y, 2.5, colour);
        } else if (stance == 1) {
            // A flag on a pole over its base
            line(x - 2, y + 9, x - 2, y - 9, 1.5, colour);
            // The flag is an int rectangle to the right of the pole's top.
            quad((int) x - 1, (int) y - 9, (int) x + 9, (int) y - 3, colour);
            // A flat 9 by 3 ellipse at the pole's foot serves as the base.
            arcRaw(x - 2, y + 9, 9, 3, 1, 0, Math.PI * 2, colour);
        } else {
            // Crossed swords
            line(x - 9, y + 9, x + 9, y - 9, 1.5, colour);
            line(x + 9, y + 9, x - 9, y - 9, 1.5, colour);
            line(x - 9, y + 3, x - 3, y + 9, 1.5, colour);
            line(x + 9, y + 3, x + 3, y + 9, 1.5, colour);
        }
    }

    /**
     * Rebuilds the page area from drawScreen and the card sizes from drawCommand; all three must
     * change together or clicks stop matching the cards.
     */
    private int stanceAt(int mouseX, int mouseY) {
        int x = contentLeft();
        int y = top + 60;
        int right = left + w - 12;
        int bottom = top + h - 40;
        final int cardW = (right - x - 8) / 3;
        final int cardH = Math.min(96, bottom - y - 30);
        int cy = y + 14;
        for (int s = 0; s < 3; s++) {
            int cx = x + s * (cardW + 4);
            if (inside(mouseX, mouseY, cx, cy, cx + cardW, cy + cardH)) return s;
        }
        return -1;
    }

    // ------------------------------------------------------------------------
    // Inventory
    // ------------------------------------------------------------------------

    private void drawInventory(int x, int y, int right, int mouseX, int mouseY) {
        // Player snapshots use indices 0 to 8 for the hotbar, 9 to 35 for the main grid, 36 to 39
        // for worn slots and 40 for the off hand, going by the loops below.
        List<ItemStack> items = menu.items;
        if (menu.playerInventory) {
            // Main inventory, then hotbar, worn armour and off hand.
            heading("INVENTORY", x, y);
            int gy = y + 13;
            for (int i = 9; i < 36; i++) {
                // Nine columns on a 19 px pitch: i = 20 lands in column 2 of row 1.
                slot(item(items, i), x + (i - 9) % 9 * 19, gy + (i - 9) / 9 * 19, false, mouseX, mouseY);
            }
            heading("HOTBAR", x, gy + 61);
            for (int i = 0; i < 9; i++) {
                // The selected hotbar slot is outlined in gold with a glow.
                slot(item(items, i), x + i * 19, gy + 74, i == menu.selectedSlot, mouseX, mouseY);
            }

            heading("WORN", x + 178, y);
            for (int i = 0; i < 4; i++) {
                // Worn slots go top to bottom from index 39 down to 36.
                slot(item(items, 39 - i), x + 178, gy + i * 19, false, mouseX, mouseY);
            }
            // The off hand sits 80 px down the right column, with its label beside it.
            slot(item(items, 40), x + 178, gy + 80, false, mouseX, mouseY);
            small("OFF", x + 199, gy + 86, FAINT);
            return;
        }

        // Other snapshots use index 0 for the main hand, 1 for the off hand and 5 down to 2 for
        // the four rows labelled HEAD to FEET.
        heading("EQUIPMENT", x, y);
        final String[] labels = {"HEAD", "CHEST", "LEGS", "FEET"};
        final int gy = y + 14;
        for (int i = 0; i < 4; i++) {
            ItemStack stack = item(items, 5 - i);
            slot(stack, x, gy + i * 21, false, mouseX, mouseY);
            small(labels[i], x + 23, gy + i * 21 + 3, MUTED);
            // When stack.m_41619_ is true a dash is drawn in FAINT; otherwise the name is cut to
            // the room left before the HANDS column.
            LegacyGui.drawString(this.fontRenderer,
                stack.m_41619_() ? "—" : trim(stack.m_41786_().getString(), right - x - 120),
                x + 23, gy + i * 21 + 10, stack.m_41619_() ? FAINT : TEXT, false);
        }

        int hx = right - 60;
        heading("HANDS", hx, y);
        slot(item(items, 0), hx, gy, false, mouseX, mouseY);
        small("MAIN", hx + 22, gy + 6, MUTED);
        slot(item(items, 1), hx, gy + 21, false, mouseX, mouseY);
        small("OFF", hx + 22, gy + 27, MUTED);

        // allMatch is also true for an empty list, so an empty snapshot gets the message too.
        if (items.stream().allMatch(ItemStack::m_41619_)) {
            LegacyGui.drawString(this.fontRenderer, "They carry nothing.", x, gy + 92, FAINT, false);
        }
    }

    private static ItemStack item(List<ItemStack> items, int i) {
        // An index past the list's end gives ItemStack.f_41583_, so a short list draws empty slots
        // instead of throwing.
        return i >= 0 && i < items.size() ? items.get(i) : ItemStack.f_41583_;
    }

    private void slot(ItemStack stack, int x, int y, boolean selected, int mouseX, int mouseY) {
        // The 18 px frame is the 16 px item plus 1 px each side, and the hover area matches it.
        final boolean hover = inside(mouseX, mouseY, x - 1, y - 1, x + 17, y + 17);
        shapes();
        quad(x - 1, y - 1, x + 17, y + 17, hover ? 0x40FFD86A : 0x30000000);
        outline(x - 1, y - 1, x + 17, y + 17, selected ? GOLD : withAlpha(GOLD_DIM, hover ? 0.9F : 0.5F));
        if (selected) glow(x + 8, y + 8, 14, withAlpha(GOLD, 0.2F));
        endShapes();

        if (!stack.m_41619_()) {
            LegacyRenderHelper.enableGUIStandardItemLighting();
            // Items are drawn after endShapes, so they show over the frame.
            itemRender.renderItemAndEffectIntoGUI(stack, x, y);
            this.itemRender.renderItemOverlayIntoGUI(this.fontRenderer, stack, x, y, null);
            LegacyRenderHelper.disableStandardItemLighting();
            LegacyGL.color(1F, 1F, 1F, 1F);
            // The tooltip is set only for a stack whose m_41619_ is false.
            if (hover) hoverItem = stack;
        }
    }

    // ------------------------------------------------------------------------
    // Powers
    // ------------------------------------------------------------------------

    /** Fits as many rows as the window has room for, so nothing is hidden beneath the footer. */
    private int powerRows(int y, int bottom) {
        // With y = top + 60 and bottom = top + 206, (206 - 100) / 30 gives 3 rows; never fewer
        // than 1.
        return Math.max(1, (bottom - (y + 40)) / (CARD_H + 4));
    }

    private void drawPowers(@Nullable LivingEntity entity, int x, int y, int right, int bottom,
                            int mouseX, int mouseY, float time) {
        // The thrall's abilities on this client, for their icons.
        this.frameAbilities = entity == null ? Collections.<Ability>emptyList() : Ability.getAbilities(entity);

        // The sigil sits 2 px above the heading line, and the title starts 22 px right of it.
        drawSigil(entity, x, y - 2);
        LegacyGui.drawString(this.fontRenderer, menu.superpowerName.isEmpty() ? "POWERS"
            : trim(menu.superpowerName.toUpperCase(Locale.ROOT), right - x - 100),
            x + 22, y + 3, GOLD, false);

        // Autopilot toggle
        int sw = 28;
        // The switch hugs the right edge. Its hover area starts 60 px further left to take in the
        // label, which is the same right - 88 box mouseClicked tests.
        int sx = right - sw;
        int sy = y;
        float knob = autocast ? 1F : 0F;
        boolean hover = inside(mouseX, mouseY, sx - 60, sy, right, sy + 14);

        shapes();
        quad(sx, sy + 2, sx + sw, sy + 12, autocast ? withAlpha(GREEN, 0.45F) : 0x40FFFFFF);
        outline(sx, sy + 2, sx + sw, sy + 12, withAlpha(autocast ? GREEN : MUTED, 0.9F));
        // The knob sits at sx + 2 when off and sx + 18 when on.
        int kx = sx + 2 + (int) (knob * (sw - 12));
        quad(kx, sy + 3, kx + 8, sy + 11, autocast ? 0xFFEFFFF4 : 0xFFB8B0A0);
        if (autocast) glow(kx + 4, sy + 7, 9, withAlpha(GREEN, 0.4F));
        endShapes();
        small("AUTOPILOT", sx - 44, sy + 5, hover ? TEXT : MUTED);
        if (hover) {
            hoverLines = List.of(
                ChatFormatting.GOLD + "Combat autopilot " + (autocast ? ChatFormatting.GREEN + "ON" : ChatFormatting.RED + "OFF"),
                ChatFormatting.GRAY + "In a fight, they use a power every few seconds,",
                ChatFormatting.GRAY + "and fly when the way calls for it.");
        }

        final List<MsgMindControlMenu.AbilityInfo> abilities = menu.abilities;
        final int gridY = y + 22;
        final int colW = (right - x - 4) / 2;
        final int rows = powerRows(y, bottom);
        // Pairs of cards make rows, so 7 abilities need 4 rows; with 3 shown, maxScroll is 1.
        final int maxScroll = Math.max(0, (abilities.size() + 1) / 2 - rows);
        // scroll passes through Mth.m_14045_ with 0 and maxScroll, so a wheel push past either end
        // is taken back here.
        scroll = Mth.m_14045_(scroll, 0, maxScroll);

        // With no abilities the grid and scrollbar are skipped.
        if (abilities.isEmpty()) {
            LegacyGui.drawString(this.fontRenderer, "This mind holds no powers to command.",
                x, gridY + 6, FAINT, false);
            return;
        }

        // Only the cards in shown rows are drawn: scroll 1 with 3 rows gives indices 2 to 7.
        for (int i = scroll * 2; i < abilities.size() && i < (scroll + rows) * 2; i++) {
            final int row = i / 2 - scroll;
            final int col = i % 2;
            final int cx = x + col * (colW + 4);
            final int cy = gridY + row * (CARD_H + 4);
            final MsgMindControlMenu.AbilityInfo info = abilities.get(i);
            final boolean over = inside(mouseX, mouseY, cx, cy, cx + colW, cy + CARD_H);
            // A card is clickable only when it can be triggered and is ready.
            final boolean usable = info.triggerable && info.ready;

            // The flash for the order just given.
            float flash = info.key.equals(flashKey) ? Math.max(0, 1 - (time - flashAt) / 10F) : 0F;

            shapes();
            // Only a usable card lights up gold under the cursor.
            quad(cx, cy, cx + colW, cy + CARD_H, over && usable ? 0x30FFD86A : 0x14FFFFFF);
            // The mark on the left edge: the power's state
            quad(cx, cy, cx + 2, cy + CARD_H, !info.triggerable ? FAINT : (info.ready ? GOLD : GOLD_DIM));
            // Outline goes gold only for a usable card under the cursor, and brighter for any card
            // under it.
            outline(cx, cy, cx + colW, cy + CARD_H,
                withAlpha(over && usable ? GOLD : GOLD_DIM, over ? 0.9F : 0.45F));

            // A shimmer sweeping across while it recharges
            if (!info.ready && info.triggerable) {
                // A 30 px band crosses the card every 25 ticks, from 30 px left of it to its right
                // edge, cut to the card by the max and min.
                double sweep = (time * 0.04) % 1;
                int sx0 = cx + (int) ((colW + 30) * sweep) - 30;
                gradient(Math.max(cx, sx0), cy, Math.min(cx + colW, sx0 + 30), cy + CARD_H,
                    0x00FFFFFF, 0x18FFFFFF);
            }
            // A pale overlay at up to half alpha fades out over 10 ticks after the card's last
            // order.
            if (flash > 0) quad(cx, cy, cx + colW, cy + CARD_H, withAlpha(0xFFFFF2C0, flash * 0.5F));
            endShapes();

            // The power's icon, if the thrall has it on this client.
            Ability ability = localAbility(info.key);
            // Colour is reset to white before and after the icon so a tint cannot carry over.
            LegacyGL.color(1F, 1F, 1F, 1F);
            if (ability != null && this.graphics != null) {
                // Blend is enabled only around the ability's own icon drawing.
                LegacyGL.enableBlend();
                ability.drawIcon(mc, this.graphics, cx + 6, cy + 5);
                LegacyGL.disableBlend();
            } else {
                // A plain diamond when no icon is at hand
                shapes();
                filledDiamond(cx + 14, cy + 13, 6, withAlpha(GOLD, 0.8F));
                endShapes();
            }
            LegacyGL.color(1F, 1F, 1F, 1F);

            // Names are cut to leave room for the icon; passive powers keep TEXT, and only
            // triggerable ones that are not ready dim.
            LegacyGui.drawString(this.fontRenderer, trim(info.name, colW - 34), cx + 27, cy + 4,
                usable || !info.triggerable ? TEXT : MUTED, false);
            small(!info.triggerable ? "PASSIVE" : (info.ready ? "READY \u00b7 CLICK" : "RECHARGING"),
                cx + 27, cy + 16,
                !info.triggerable ? FAINT : (info.ready ? GOLD : GOLD_DIM));

            if (over) {
                List<String> tip = new ArrayList<>();
                tip.add(ChatFormatting.GOLD + info.name);
                // The description is wrapped to 200 px, with the name above it and a status line
                // below.
                tip.addAll(LegacyGui.listFormattedStringToWidth(this.fontRenderer, info.description, 200));
                tip.add(!info.triggerable ? ChatFormatting.DARK_GRAY + "Passive: always at work"
                    : (info.ready ? ChatFormatting.GREEN + "Click to compel it"
                    : ChatFormatting.GOLD + "Still recharging"));
                hoverLines = tip;
            }
        }

        // With 3 rows the track is 86 px tall; for 4 rows in all the thumb is 86 × 3 / 4 = 64, so
        // at scroll 1 it sits 22 px down.
        if (maxScroll > 0) {
            int trackTop = gridY;
            int trackBottom = gridY + rows * (CARD_H + 4) - 4;
            int trackH = trackBottom - trackTop;
            int thumb = Math.max(12, trackH * rows / ((abilities.size() + 1) / 2));
            int offset = (int) ((trackH - thumb) * ((float) scroll / maxScroll));
            shapes();
            quad(right + 3, trackTop, right + 5, trackBottom, 0x40FFFFFF);
            quad(right + 3, trackTop + offset, right + 5, trackTop + offset + thumb, GOLD);
            endShapes();
        }
    }

    @Nullable
    private Ability localAbility(String key) {
        for (Ability ability : this.frameAbilities) {
            if (key.equals(ability.getKey())) return ability;
        }
        return null;
    }

    private void drawSigil(@Nullable LivingEntity entity, int x, int y) {
        // The superpower is looked up only when the entity is in view and the snapshot names one.
        final Superpower superpower = entity == null || menu.superpowerId.isEmpty()
            ? null : SuperpowerHandler.getSuperpower(entity);
        if (superpower != null && this.graphics != null) {
            LegacyGL.pushMatrix();
            LegacyGL.color(1F, 1F, 1F, 1F);
            LegacyGL.enableAlpha();
            LegacyRenderHelper.enableGUIStandardItemLighting();
            LegacyGL.enableLighting();
            LegacyGL.enableRescaleNormal();
            // Translating then halving draws the icon at half size with its corner at (x, y); the
            // push and pop keep the transform from leaking.
            LegacyGL.translate(x, y, 0.0F);
            LegacyGL.scale(0.5, 0.5, 0.5);
            superpower.renderIcon(mc, this.graphics, 0, 0);
            LegacyRenderHelper.disableStandardItemLighting();
            LegacyGL.disableLighting();
            LegacyGL.color(1F, 1F, 1F, 1F);
            LegacyGL.disableBlend();
            LegacyGL.popMatrix();
            return;
        }
        shapes();
        // Without a superpower to draw, a gold diamond takes the sigil's place.
        filledDiamond(x + 8, y + 8, 5, GOLD);
        endShapes();
    }

    // ------------------------------------------------------------------------
    // Footer
    // ------------------------------------------------------------------------

    private int[] drainButton() {
        // Two equal buttons share what is left after taking 150, 12, 8 and 70 from w: with w = 404
        // each is 82 px. They are returned as left, top, right, bottom.
        int bw = (w - 150 - 12 - 8 - 70) / 2;
        return new int[]{contentLeft(), top + h - 28, contentLeft() + bw, top + h - 10};
    }

    private int[] releaseButton() {
        int[] d = drainButton();
        // Starts 6 px after the drain button and copies its width.
        return new int[]{d[2] + 6, d[1], d[2] + 6 + (d[2] - d[0]), d[3]};
    }

    private int[] releaseAllButton() {
        // A 64 px box at the bottom right.
        return new int[]{left + w - 12 - 64, top + h - 28, left + w - 12, top + h - 10};
    }

    private void drawFooter(int mouseX, int mouseY, float time) {
        int[] d = drainButton();
        int[] r = releaseButton();
        int[] a = releaseAllButton();

        // Half of DRAIN_HOLD held, 400 ms, fills half the button.
        float hold = drainSince < 0 ? 0
            : Mth.m_14036_((System.currentTimeMillis() - drainSince) / (float) DRAIN_HOLD, 0, 1);

        boolean overDrain = inside(mouseX, mouseY, d[0], d[1], d[2], d[3]);
        // Only the drain button passes a fill.
        button(d, "DRAIN", 0xFFE0703A, overDrain, hold, time);
        button(r, "RELEASE", GOLD, inside(mouseX, mouseY, r[0], r[1], r[2], r[3]), 0, time);

        boolean overAll = inside(mouseX, mouseY, a[0], a[1], a[2], a[3]);
        // Release all is drawn as text only, with a red underline while hovered.
        smallCentered("RELEASE ALL", (a[0] + a[2]) / 2, a[1] + 6, overAll ? RED : FAINT);
        if (overAll) {
            shapes();
            quad(a[0] + 6, a[3] - 3, a[2] - 6, a[3] - 2, withAlpha(RED, 0.7F));
            endShapes();
            hoverLines = List.of(ChatFormatting.RED + "Let every mind you hold go");
        }

        // The drain and release tooltips are set after release all's, though their boxes do not
        // overlap it.
        if (overDrain) {
            hoverLines = List.of(
                ChatFormatting.GOLD + "Hold to drain",
                ChatFormatting.GRAY + "Take all but half a heart of their health,",
                ChatFormatting.GRAY + "and let them go.");
        } else if (inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
            hoverLines = List.of(
                ChatFormatting.GOLD + "Release",
                ChatFormatting.GRAY + "Let them go, unharmed.");
        }

        // The key hint counts 4 pages only when POWERS is offered.
        smallCentered("ESC close   1-" + (hasPowers() ? 4 : 3) + " pages",
            left + 72, top + h - 22, FAINT);
    }

    /**
     * The fill runs from the left edge, shading from the button's colour toward red, with a glow
     * at its leading edge; a 1 px top rule is drawn in full colour.
     */
    private void button(int[] b, String label, int colour, boolean hover, float fill, float time) {
        shapes();
        quad(b[0], b[1], b[2], b[3], hover ? withAlpha(colour, 0.2F) : 0x18FFFFFF);
        if (fill > 0) {
            gradient(b[0], b[1], b[0] + (int) ((b[2] - b[0]) * fill), b[3],
                withAlpha(colour, 0.5F), withAlpha(0xFFFF3030, 0.75F));
            glow(b[0] + (b[2] - b[0]) * fill, (b[1] + b[3]) / 2D, 10, withAlpha(0xFFFFF2C0, 0.6F));
        }
        outline(b[0], b[1], b[2], b[3], withAlpha(colour, hover ? 1F : 0.6F));
        quad(b[0], b[1], b[2], b[1] + 1, colour);
        endShapes();
        // The label turns white while hovered or filling.
        LegacyGui.drawCenteredString(this.fontRenderer, label, (b[0] + b[2]) / 2, b[1] + 5,
            hover || fill > 0 ? 0xFFFFFFFF : colour);
    }

    // ------------------------------------------------------------------------
    // Input
    // ------------------------------------------------------------------------

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int button) {
        // Only button 0 does anything here.
        if (button != 0) return;

        // Tabs are checked first, and a tab click ends the handling.
        int clicked = tabAt(mouseX, mouseY);
        if (clicked >= 0) {
            setTab(clicked);
            return;
        }

        int[] d = drainButton();
        int[] r = releaseButton();
        int[] a = releaseAllButton();
        // Only the start time is stored; nothing is sent until updateScreen sees the hold pass
        // DRAIN_HOLD.
        if (inside(mouseX, mouseY, d[0], d[1], d[2], d[3])) {
            // Held: updateScreen drains once the hold lasts DRAIN_HOLD; mouseReleased cancels it.
            drainSince = System.currentTimeMillis();
        } else if (inside(mouseX, mouseY, r[0], r[1], r[2], r[3]) || inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
            // A click in the release-all box sends RELEASE_ALL, one in the release box sends
            // RELEASE; either way the screen is left through mc.m_91152_.
            boolean all = inside(mouseX, mouseY, a[0], a[1], a[2], a[3]);
            EternityNetwork.sendToServer(MsgMindControlAct.of(all ? MsgMindControlAct.RELEASE_ALL : MsgMindControlAct.RELEASE, menu.target));
            mc.m_91152_(null);
        } else if (tab == COMMAND && stanceAt(mouseX, mouseY) >= 0) {
            // The pending stance is set before the order is sent, so the header, tile and cards
            // show it at once.
            stancePending = stanceAt(mouseX, mouseY);
            EternityNetwork.sendToServer(MsgMindControlAct.stance(menu.target, stancePending));
        } else if (tab == POWERS) {
            // The same layout as drawScreen and drawPowers.
            int x = contentLeft(), y = top + 60, right = left + w - 12, colW = (right - x - 4) / 2, rows = powerRows(y, top + h - 40);
            // Same box as the switch's hover area in drawPowers. The switch flips locally and the
            // message carries the new state.
            if (inside(mouseX, mouseY, right - 88, y, right, y + 14)) {
                autocast = !autocast;
                EternityNetwork.sendToServer(MsgMindControlAct.of(autocast ? MsgMindControlAct.AUTOCAST_ON : MsgMindControlAct.AUTOCAST_OFF, menu.target));
            }
            // Walks the same shown rows as drawPowers, using the scroll value as it stands.
            for (int i = scroll * 2; i < menu.abilities.size() && i < (scroll + rows) * 2; i++) {
                int cx = x + (i % 2) * (colW + 4), cy = y + 22 + (i / 2 - scroll) * (CARD_H + 4);
                MsgMindControlMenu.AbilityInfo info = menu.abilities.get(i);
                // Only a ready, triggerable card under the cursor sends a trigger.
                if (info.triggerable && info.ready && inside(mouseX, mouseY, cx, cy, cx + colW, cy + CARD_H)) {
                    // Recorded so that card flashes as the order goes out.
                    flashKey = info.key;
                    flashAt = ticks;
                    EternityNetwork.sendToServer(MsgMindControlAct.trigger(menu.target, info.key));
                }
            }
        }
    }

    /**
     * Each page starts at the top of its list.
     */
    private void setTab(int tab) {
        this.tab = tab;
        this.scroll = 0;
    }

    @Override
    protected void mouseReleased(int mouseX, int mouseY, int state) {
        // Let go before DRAIN_HOLD: no drain.
        drainSince = -1;
        // Any button let go cancels a hold, whatever was clicked.
        super.mouseReleased(mouseX, mouseY, state);
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) {
        // '1' maps to page 0 and '4' to page 3. Any other character, such as 'a' giving 48, goes
        // to super.keyTyped.
        int page = typedChar - '1';
        if (page >= 0 && page < (hasPowers() ? 4 : 3)) setTab(page);
        else super.keyTyped(typedChar, keyCode);
    }

    /**
     * Uses the wheel's sign only, so each event moves one row whatever its size, and a positive
     * value moves toward row 0.
     */
    @Override
    public void handleMouseInput() {
        // The wheel scrolls the powers a row at a time; drawPowers clamps it.
        if (getEventDWheel() != 0) scroll -= Integer.signum(getEventDWheel());
    }

    // ------------------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------------------

    /**
     * Opens one batch of untextured, coloured triangles. Every shape helper below writes into it, and
     * endShapes draws the lot, so each section's fills, rules and glows cost a single draw.
     */
    private void shapes() {
        // Textures are turned off so vertices carry only position and colour; blending is set for
        // normal alpha mixing of the translucent fills.
        LegacyGL.disableTexture2D();
        LegacyGL.disableAlpha();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Smooth shading, so gradients and glows blend between their corner colours.
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        // The buffer is taken from the shared tessellator and begun for triangles with position
        // and colour, the format vertex writes.
        buffer = LegacyTessellator.getInstance().getBuffer();
        buffer.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);
    }

    private void endShapes() {
        // Draws everything queued since shapes, then turns textures and the other state back on
        // for the text and items that follow.
        LegacyTessellator.getInstance().draw();
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.disableBlend();
        LegacyGL.enableCull();
        LegacyGL.enableAlpha();
        LegacyGL.enableTexture2D();
    }

    /** One vertex of the open batch, coloured by an ARGB int. */
    private void vertex(double x, double y, int colour) {
        // Unpacks an ARGB int: 0x80FFD86A gives red 255, green 216, blue 106 and alpha 128. The
        // alpha uses >>> because >> would give a negative value for any alpha of 0x80 or more.
        buffer.pos(x, y, 0).color(colour >> 16 & 255, colour >> 8 & 255, colour & 255, colour >>> 24).endVertex();
    }

    /**
     * Each triangle is three vertices with their own colours, which smooth shading blends.
     */
    private void triangle(double x0, double y0, int c0, double x1, double y1, int c1, double x2, double y2, int c2) {
        vertex(x0, y0, c0);
        vertex(x1, y1, c1);
        vertex(x2, y2, c2);
    }

    /** Four corners in order around the shape, as two triangles. */
    private void corners(double x0, double y0, int c0, double x1, double y1, int c1,
                         double x2, double y2, int c2, double x3, double y3, int c3) {
        // Both triangles share corner 0, as (0, 1, 2) and (0, 2, 3), so the corners must go around
        // the shape in order or the two halves cross.
        triangle(x0, y0, c0, x1, y1, c1, x2, y2, c2);
        triangle(x0, y0, c0, x2, y2, c2, x3, y3, c3);
    }

    /** A filled rectangle from (x0, y0) to (x1, y1). */
    private void quad(int x0, int y0, int x1, int y1, int colour) {
        // Solid rectangles pass the same colour to all four corners.
        corners(x0, y0, colour, x1, y0, colour, x1, y1, colour, x0, y1, colour);
    }

    /** A rectangle shading from left to right. */
    private void gradient(int x0, int y0, int x1, int y1, int from, int to) {
        // The left corners take from and the right ones to.
        corners(x0, y0, from, x1, y0, to, x1, y1, to, x0, y1, from);
    }

    /** A rectangle shading from top to bottom. */
    private void gradientV(int x0, int y0, int x1, int y1, int from, int to) {
        // The top corners take from and the bottom ones to.
        corners(x0, y0, from, x1, y0, from, x1, y1, to, x0, y1, to);
    }

    /** A 1 px border just inside the rectangle; the sides stop short of the top and bottom rows. */
    private void outline(int x0, int y0, int x1, int y1, int colour) {
        // Trimming the sides keeps each corner pixel drawn once, so translucent outlines do not
        // show darker corners.
        quad(x0, y0, x1, y0 + 1, colour);
        quad(x0, y1 - 1, x1, y1, colour);
        quad(x0, y0 + 1, x0 + 1, y1 - 1, colour);
        quad(x1 - 1, y0 + 1, x1, y1 - 1, colour);
    }

    /** A straight stroke of the given width, centred on the line between the two points. */
    private void line(double x0, double y0, double x1, double y1, double width, int colour) {
        // A zero-length line adds nothing.
        double length = Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
        if (length == 0) return;
        // Half the width, along the line's normal.
        double nx = -(y1 - y0) / length * width / 2;
        // From (0, 0) to (10, 0) with width 2, the offset is (0, 1), so the stroke spans y = -1 to
        // 1.
        double ny = (x1 - x0) / length * width / 2;
        corners(x0 + nx, y0 + ny, colour, x1 + nx, y1 + ny, colour,
            x1 - nx, y1 - ny, colour, x0 - nx, y0 - ny, colour);
    }

    /**
     * A band of the given width centred on an ellipse, from one angle to another in even steps.
     * Angles are raw radians: 0 points right and, with y down, they turn clockwise.
     */
    private void ring(double x, double y, double rx, double ry, double width, double from, double to,
                      int steps, int colour) {
        // The outer radius is the ellipse plus half the width and the inner one minus half, held
        // at 0 so a thin ellipse cannot turn inside out.
        double ox = rx + width / 2, oy = ry + width / 2;
        double ix = Math.max(0, rx - width / 2), iy = Math.max(0, ry - width / 2);
        // Each step is one quad between two angles on the inner and outer edges.
        for (int i = 0; i < steps; i++) {
            double a0 = from + (to - from) * i / steps;
            double a1 = from + (to - from) * (i + 1) / steps;
            corners(x + Math.cos(a0) * ox, y + Math.sin(a0) * oy, colour,
                x + Math.cos(a1) * ox, y + Math.sin(a1) * oy, colour,
                x + Math.cos(a1) * ix, y + Math.sin(a1) * iy, colour,
                x + Math.cos(a0) * ix, y + Math.sin(a0) * iy, colour);
        }
    }

    /** An elliptical arc in raw angles, cut into steps of about 4 px along its rim. */
    private void arcRaw(double x, double y, double rx, double ry, double width, double from, double to, int colour) {
        // A full circle of radius 52 gives ceil(2π × 52 / 4) = 82 steps; never fewer than 4.
        ring(x, y, rx, ry, width, from, to,
            Math.max(4, (int) Math.ceil(Math.abs(to - from) * Math.max(rx, ry) / 4)), colour);
    }

    /** A circular arc whose angles run clockwise from twelve o'clock, as a clock hand does. */
    private void arc(double x, double y, double radius, double width, double from, double to, int colour) {
        // Subtracting π/2 moves angle 0 from three o'clock to twelve.
        arcRaw(x, y, radius, radius, width, from - Math.PI / 2, to - Math.PI / 2, colour);
    }

    /** The outline of a diamond with half-widths rx and ry, points up, down and to the sides. */
    private void diamond(double x, double y, double rx, double ry, double width, int colour) {
        // Four steps from the top give straight sides joining the top, right, bottom and left
        // points.
        ring(x, y, rx, ry, width, -Math.PI / 2, Math.PI * 1.5, 4, colour);
    }

    /** A square outline standing on one point, turned by angle radians. */
    private void rotatedDiamond(double x, double y, double r, double angle, double width, int colour) {
        // Four steps from the given angle put the points at that angle and every quarter turn
        // after.
        ring(x, y, r, r, width, angle, angle + Math.PI * 2, 4, colour);
    }

    private void filledDiamond(double x, double y, double r, int colour) {
        // A filled diamond with its points r above, right, below and left of the centre.
        corners(x, y - r, colour, x + r, y, colour, x, y + r, colour, x - r, y, colour);
    }

    /** A soft disc: the colour at the centre, fading to nothing at the radius. */
    private void glow(double x, double y, double radius, int colour) {
        // The edge keeps the colour's RGB with zero alpha, and smooth shading fades each of the 24
        // slices from centre to rim.
        final int edge = colour & 0xFFFFFF;
        for (int i = 0; i < 24; i++) {
            double a0 = i * Math.PI / 12, a1 = (i + 1) * Math.PI / 12;
            triangle(x, y, colour, x + Math.cos(a0) * radius, y + Math.sin(a0) * radius, edge,
                x + Math.cos(a1) * radius, y + Math.sin(a1) * radius, edge);
        }
    }

    /**
     * The Mind Stone, drawn as a cut gem of radius r: four facets lit from the upper left and a
     * pulsing glint at the centre. It opens and closes its own batch.
     */
    private void gemIcon(int x, int y, int r, float time) {
        // The gem is built in its own batch, so callers must not have one open.
        shapes();
        final int light = 0xFFFFF2C0;
        // The upper left facet is lightest and the lower right darkest, giving light from the
        // upper left.
        triangle(x, y, GOLD, x, y - r, light, x - r, y, light);
        triangle(x, y, GOLD, x, y - r, GOLD, x + r, y, GOLD_DEEP);
        triangle(x, y, GOLD_DEEP, x - r, y, GOLD, x, y + r, GOLD_DIM);
        triangle(x, y, GOLD_DEEP, x + r, y, GOLD_DIM, x, y + r, GOLD_DIM);
        diamond(x, y, r, r, 1, withAlpha(light, 0.8F));
        // The glint sits a quarter radius up and left of centre, its alpha pulsing from 0.2 to
        // 0.9.
        glow(x - r * 0.25, y - r * 0.25, r * 0.6, withAlpha(0xFFFFFFFF, 0.55F + 0.35F * (float) Math.sin(time * 0.2)));
        endShapes();
    }

    // ------------------------------------------------------------------------
    // Text, colour and layout helpers
    // ------------------------------------------------------------------------

    /** A section title: gold capitals at full size. */
    private void heading(String text, int x, int y) {
        // Headings use GOLD_DEEP with LegacyGui.drawString and false.
        LegacyGui.drawString(this.fontRenderer, text, x, y, GOLD_DEEP, false);
    }

    /** Text at three-quarter size, with x and y in screen pixels. */
    private void small(String text, int x, int y, int colour) {
        // Translating before scaling keeps x and y in screen pixels while the text itself shrinks
        // to 0.75.
        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y, 0F);
        LegacyGL.scale(0.75F, 0.75F, 1F);
        LegacyGui.drawString(this.fontRenderer, text, 0F, 0F, colour, false);
        LegacyGL.popMatrix();
    }

    /** As small, centred about cx. */
    private void smallCentered(String text, int cx, int y, int colour) {
        // 0.375 is half the 0.75 scale.
        small(text, cx - (int) (this.fontRenderer.m_92895_(text) * 0.375F), y, colour);
    }

    /** The text cut to fit width pixels, ending in an ellipsis when anything was cut. */
    private String trim(String text, int width) {
        // Text whose m_92895_ fits is returned as it is. Otherwise room for the ellipsis is taken
        // off first, with Math.max keeping the limit at 0 or more when width is smaller than the
        // ellipsis.
        if (this.fontRenderer.m_92895_(text) <= width) return text;
        return this.fontRenderer.m_92834_(text, Math.max(0, width - this.fontRenderer.m_92895_("\u2026"))) + "\u2026";
    }

    /** Half-open bounds: x1 and y1 are outside, so neighbouring boxes never share a pixel. */
    private static boolean inside(int mouseX, int mouseY, int x0, int y0, int x1, int y1) {
        // A box from 10 to 20 holds 10 through 19 only.
        return mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
    }

    /** The colour with its alpha replaced; the factor is clamped to 0..1. */
    private static int withAlpha(int colour, float alpha) {
        // 0.9 gives 229, or 0xE5, in the top byte; the old alpha is dropped.
        return (int) (Mth.m_14036_(alpha, 0F, 1F) * 255F) << 24 | (colour & 0xFFFFFF);
    }

    /** Each channel moved 40% of the way to white; alpha is kept. */
    private static int lighten(int colour) {
        // 0xFFE34D35 becomes 0xFFEE9485: red 227 gains 28 × 2 / 5 = 11, green 77 gains 71, and
        // blue 53 gains 80, with integer division.
        int r = colour >> 16 & 255, g = colour >> 8 & 255, b = colour & 255;
        r += (255 - r) * 2 / 5;
        g += (255 - g) * 2 / 5;
        b += (255 - b) * 2 / 5;
        return colour & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Cubic ease-out: fast at first, settling at 1. 0.5 maps to 0.875. */
    private static float ease(float x) {
        // At 0 the result is 0 and at 1 it is 1; the curve flattens as it nears 1.
        return 1F - (1F - x) * (1F - x) * (1F - x);
    }
}
