/*
 * Draws a custom tab inside Palladium's power screen for the Synthezoid power, with four pages
 * chosen from a rail on the left. Each frame, drawContents records where the tab sits and clears
 * the tooltip and carried-cell lists. It then eases its timing values and draws the backdrop,
 * rail, header and open page. drawTooltips later shows the lines gathered during that pass, and
 * mouseClicked hit-tests against the origin and carried slots recorded by the last draw, so clicks
 * depend on a prior frame. Displayed state is read from SynthSelf's static fields, and every
 * change is sent to the server as a MsgSynthSelfAct with a numeric action code. The nested Events
 * class puts this tab in place of Palladium's own tab when the screen initialises, and hands key
 * and character input to whichever edit box is focused.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.render.ProjectionSkins;
import com.veldeno.eternity.client.render.RenderSynthezoid;
import com.veldeno.eternity.client.render.SynthFx;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.mixin.palladium.PowerTabAccessor;
import com.veldeno.eternity.mixin.palladium.PowersScreenAccessor;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthSelfAct;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowerTabType;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityUtil;

/**
 * The Synthezoid's own tab in Palladium's power screen, with four pages chosen from a rail on
 * the left: status, abilities, power cells and identity.
 */
@OnlyIn(Dist.CLIENT)
public class SynthezoidTab extends PowerTab {

    /**
     * Single listener object; its methods carry Forge event annotations, so they only run once
     * this instance is registered on an event bus.
     */
    public static final Events EVENTS = new Events();

    /**
     * Page size in pixels; drawWindow frames it at an offset of 9 by 18 inside a 252 by 196
     * window, and the faint inner edge there is W+2 by H+2.
     */
    private static final int W = 234;
    private static final int H = 169;
    /**
     * Width of the page rail; mouseClicked tests this same strip to decide whether a click picks a
     * page.
     */
    private static final int RAIL_W = 30;
    private static final int HEADER_H = 26;
    /**
     * Side of an ability node and of a cell bay square, used both for drawing and for the click
     * boxes.
     */
    private static final int NODE = 26;
    /**
     * Vertical offset of the cell bay row inside the page; power() and mouseClicked both use it,
     * so the drawn bays and their click boxes stay aligned.
     */
    private static final int BAY_Y = 92;
    /** Where the page draws, after the rail and the header. */
    private static final int PX = RAIL_W + 1;
    /**
     * PX, PY, PW and PH give the page area: PX is 31, PY is 26, PW is 203 and PH is 143.
     */
    private static final int PY = HEADER_H + 0;
    private static final int PW = W - RAIL_W - 1;
    private static final int PH = H - HEADER_H;

    /**
     * Order sets the left-to-right order of nodes on the ABILITIES page; each id also builds its
     * icon path and translation keys and is the key looked up in state, cost and cooling, and an
     * id with no case in state shows as PASSIVE.
     */
    private static final String[] ABILITIES = {
            "synth_beam", "synth_projection", "synth_phase", "synth_density", "synth_flight", "synth_vibranium"
    };

    /** The POWER rail icon when neither a stone nor a cell is present. */
    private static final ResourceLocation CAPACITOR = new ResourceLocation("palladium", "vibranium_flux_capacitor");

    /**
     * The declaration order matters: a page's ordinal sets its rail slot at y + 4 + i * 30, the
     * index mouseClicked computes from a click, and the pitch of the sound in choose.
     */
    private enum Page {
        STATUS("STATUS"), ABILITIES("ABILITIES"), POWER("POWER"), IDENTITY("IDENTITY");

        final String title;

        Page(String title) {
            this.title = title;
        }
    }

    /** The open page, kept across openings of the tab. */
    private static Page remembered = Page.STATUS;

    /**
     * Name box, up to 24 characters with no character filter; its screen position is set each
     * frame by field().
     */
    private final EditBox nameBox;
    /**
     * Face box, up to 16 characters, limited by the filter below to letters, digits and
     * underscores.
     */
    private final EditBox faceBox;
    /** What the boxes were last loaded with, so a half-typed value is not overwritten. */
    private String shownName;
    /**
     * Counterpart of shownName for the face box.
     */
    private String shownFace;

    /**
     * Starts from the static remembered page, so a newly built tab reopens on the page last
     * chosen.
     */
    private Page page = remembered;
    /** When the open page was chosen, so its sections reveal one after another. */
    private float shownAt = -10f;
    /** Wall-clock time of the last frame, for easing the hover effects. */
    private long lastFrame;
    /** The last game tick the boxes were ticked at. */
    private long lastTick;
    /** Seconds since the previous frame, capped at a tenth of a second. */
    private float dt;
    /** The eased hover amount of each part, so moving off it settles back instead of snapping. */
    private final Map<String, Float> hover = new HashMap<>();
    /** Where the tab was last drawn, for hit testing. */
    private int ox, oy;
    /** Tooltip lines collected while drawing, shown in drawTooltips. */
    private final List<Component> tip = new ArrayList<>();
    /** The carried cells the POWER page is drawing, as {slot, x, y}, so a click can find its slot. */
    private final List<int[]> carried = new ArrayList<>();
    /** The charge share the gauges show, eased toward the real one. */
    private float shownShare = -1f;

    /**
     * Builds both boxes, fills them with the saved name and face, and records those as the shown
     * values so follow() does not reload them on the first frame.
     */
    SynthezoidTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, IPowerHolder holder) {
        super(minecraft, screen, type, index, holder);
        Font font = minecraft.f_91062_;
        this.nameBox = box(font, 24, "Name");
        this.nameBox.m_94144_(SynthSelf.name);
        this.faceBox = box(font, 16, "Face");
        // The pattern ends in a star, so an empty face box is accepted and means the player's own
        // face.
        this.faceBox.m_94153_(s -> s.matches("[A-Za-z0-9_]*"));
        this.faceBox.m_94144_(SynthSelf.projectAs);
        // Placeholder: your own name, whose face is used while the box is empty.
        this.faceBox.m_257771_(Component.m_237113_(minecraft.f_91074_ == null ? "" : minecraft.f_91074_.m_36316_().getName())
                .m_130938_(s -> s.m_178520_(0x4A5560)));
        // Seeded with the same values the boxes were just filled with.
        this.shownName = SynthSelf.name;
        this.shownFace = SynthSelf.projectAs;
    }

    /**
     * Each box is created at 0,0 with an 84 by 10 size; field() moves it into place every frame
     * before it is drawn, and its frame comes from field() rather than from the box itself.
     */
    private static EditBox box(Font font, int length, String name) {
        EditBox box = new EditBox(font, 0, 0, 84, 10, Component.m_237113_(name));
        box.m_94182_(false);
        // The length argument caps the characters the box holds: 24 for the name and 16 for the
        // face.
        box.m_94199_(length);
        box.m_94202_(0xF2FBFF);
        return box;
    }

    public void populate() {
    }

    @Override
    public void onOpened() {
        // Restart the reveal whenever the tab is opened.
        this.shownAt = InfinityStonesTab.now();
    }

    @Override
    public void onClosed() {
        // Dropping focus makes typing(), keyPressed and charTyped report no focused box, so keys
        // go back to the screen once the tab is closed.
        this.nameBox.m_93692_(false);
        this.faceBox.m_93692_(false);
    }

    public void drawContents(GuiGraphics g, int x, int y, int mouseX, int mouseY, float partialTick) {
        // The origin is kept for mouseClicked and for the box helpers such as projectBox, which
        // build absolute rectangles from it.
        this.ox = x;
        this.oy = y;
        // Both lists are refilled on every draw, so they only ever hold what this frame showed.
        this.tip.clear();
        this.carried.clear();
        Player player = minecraft.f_91074_;
        EntitySynthezoid body = SynthSelf.body();
        // With no player or no body only a dark fill is drawn; the carried list stays empty, so
        // carried-cell clicks do nothing until a full frame is drawn, while rail clicks still
        // work.
        if (player == null || body == null) {
            g.m_280509_(x, y, x + W, y + H, 0xFF080C10);
            return;
        }

        long frame = Util.m_137550_();
        // Frame time in seconds, clamped to 0..0.1: a 33 ms gap gives 0.033, and a 2 s pause gives
        // 0.1, so easing never leaps after a stall; the first frame gives 0.
        this.dt = this.lastFrame == 0 ? 0f : Mth.m_14036_((frame - this.lastFrame) / 1000f, 0f, 0.1f);
        this.lastFrame = frame;
        // shownAt starts at -10 as an unset marker, so the first drawn frame starts the reveal
        // even if onOpened was never called.
        if (this.shownAt < -5f) this.shownAt = InfinityStonesTab.now();

        follow();

        // Show the worn stone on the displayed body.
        body.wornStone = SynthPlayer.stoneStack(player);

        float t = InfinityStonesTab.now();
        float share = SynthSelf.share();
        // A negative shownShare means unset, so the first frame jumps straight to the real share;
        // after that the gap closes by min(1, dt * 6) per frame, about 10% at 60 fps and at most
        // 60% when dt is capped.
        this.shownShare = this.shownShare < 0 ? share : this.shownShare + (share - this.shownShare) * Math.min(1f, this.dt * 6f);
        // One accent colour from the body's palette tints the backdrop, rail, header and pages.
        int accent = accent(body);
        Font font = minecraft.f_91062_;

        // The background gradient runs from a dark top mixed 8% toward the accent down to near
        // black.
        g.m_280024_(x, y, x + W, y + H, SynthUi.mix(0xFF111921, accent, 0.08f), 0xFF06090C);

        // Drifting motes behind the page, clipped to the page area.
        g.m_280588_(x + PX, y + PY, x + W, y + H);
        motes(g, x + PX, y + PY, PW, PH, t, accent);
        // The clip must be released here, because the rail and header draw outside the page area.
        g.m_280618_();

        rail(g, font, player, body, x, y, mouseX, mouseY, t, accent);
        header(g, font, x + PX, y, t, accent);

        int px = x + PX;
        int py = y + PY;
        // Each page draws itself and appends its own tooltip lines after those added by the rail.
        switch (this.page) {
            case STATUS -> status(g, font, player, body, px, py, mouseX, mouseY, t, accent);
            case ABILITIES -> abilities(g, font, player, px, py, mouseX, mouseY, t, accent);
            case POWER -> power(g, font, player, body, px, py, mouseX, mouseY, t, accent);
            case IDENTITY -> identity(g, font, player, body, px, py, mouseX, mouseY, partialTick, t, accent);
        }
    }

    /**
     * Reload the boxes from the saved values when those change and the box is not being edited,
     * and tick the boxes once per game tick.
     */
    private void follow() {
        // A focused box keeps whatever is being typed; otherwise it is refilled only when the
        // saved value differs from what was last loaded.
        if (!this.nameBox.m_93696_() && !SynthSelf.name.equals(this.shownName)) this.nameBox.m_94144_(SynthSelf.name);
        // The shown value is updated even while the box is focused, so a change that arrives
        // during editing is not pushed into the box once focus drops.
        this.shownName = SynthSelf.name;
        if (!this.faceBox.m_93696_() && !SynthSelf.projectAs.equals(this.shownFace)) this.faceBox.m_94144_(SynthSelf.projectAs);
        this.shownFace = SynthSelf.projectAs;

        // Game time is used as the tick counter, with 0 when there is no level; comparing it with
        // lastTick ticks the boxes once per game tick however many frames are drawn.
        long tick = this.minecraft.f_91073_ == null ? 0 : this.minecraft.f_91073_.m_46467_();
        if (tick == this.lastTick) return;
        this.lastTick = tick;
        this.nameBox.m_94120_();
        this.faceBox.m_94120_();
    }

    /** 0..1 reveal progress for the {@code i}th section of the open page. */
    private float reveal(int i, float t) {
        // Section i starts 0.05 time units after section i-1 and takes 0.3 to finish: at 0.25
        // after shownAt, section 2 gives (0.25 - 0.1) / 0.3 = 0.5.
        return Mth.m_14036_((t - this.shownAt - i * 0.05f) / 0.3f, 0f, 1f);
    }

    /** The hover amount for one part, eased by wall-clock time. */
    private float hovered(String key, boolean over) {
        // Unknown keys start at 0, and choose() clears the map, so every part starts unhovered on
        // a new page.
        float h = this.hover.getOrDefault(key, 0f);
        // The value moves toward 1 or 0 by min(1, dt * 14) of the gap: about 23% per frame at 60
        // fps, and a full jump once dt reaches 1/14.
        h += ((over ? 1f : 0f) - h) * Math.min(1f, this.dt * 14f);
        this.hover.put(key, h);
        return h;
    }

    /** The backdrop: a fixed set of soft glows drifting upwards. */
    private static void motes(GuiGraphics g, int x, int y, int w, int h, float t, int accent) {
        // The accent's alpha is stripped because glow takes a bare RGB value and a separate
        // strength.
        int rgb = accent & 0x00FFFFFF;
        for (int i = 0; i < 18; i++) {
            // Each mote's three values come from fixed hash seeds, so the same 18 motes appear on
            // every frame and only time moves them.
            float a = InfinityStonesTab.hash(i * 3 + 7);
            float b = InfinityStonesTab.hash(i * 3 + 8);
            float c = InfinityStonesTab.hash(i * 3 + 9);
            // Every mote climbs at its own speed and wraps around to the bottom.
            float speed = 3f + b * 7f;
            // Horizontal place is fixed per mote, with a sine sway of up to 5 pixels either side.
            float mx = x + a * w + Mth.m_14031_(t * 0.6f + i) * 5f;
            // The height wraps over a band h + 12 tall, from 6 below the page bottom to 6 above
            // its top, so motes enter and leave out of sight; c offsets each mote's start.
            float my = y + h + 6f - ((t * speed + c * (h + 12f)) % (h + 12f));
            // Size ranges from 2.5 to 5, and strength pulses between 0.08 and 0.24.
            InfinityStonesTab.glow(g, mx, my, 2.5f + c * 2.5f, rgb, 0.08f + 0.16f * (0.5f + 0.5f * Mth.m_14031_(t * 1.7f + i * 1.3f)));
        }
    }

    /**
     * Draws the rail strip, its edge line, and for each page a glowing icon, a hover tooltip and a
     * small status bar.
     */
    private void rail(GuiGraphics g, Font font, Player player, EntitySynthezoid body, int x, int y, int mouseX, int mouseY, float t, int accent) {
        g.m_280509_(x, y, x + RAIL_W, y + H, 0xB00A0E12);
        g.m_280509_(x + RAIL_W, y, x + RAIL_W + 1, y + H, SynthUi.alpha(accent, 0.55f));

        int rgb = accent & 0x00FFFFFF;
        Page[] pages = Page.values();
        for (int i = 0; i < pages.length; i++) {
            Page p = pages[i];
            // Slots are 30 pixels apart starting 4 below the top, the same spacing mouseClicked
            // divides by.
            int sy = y + 4 + i * 30;
            int cx = x + RAIL_W / 2;
            int cy = sy + 11;
            boolean chosen = p == this.page;
            // The hover box is 28 tall, leaving a 2 pixel gap between slots.
            boolean over = mouseX >= x && mouseX < x + RAIL_W && mouseY >= sy && mouseY < sy + 28;
            // The chosen page counts as hovered, so its icon stays at full size.
            float h = hovered("rail/" + p, over || chosen);
            if (over) this.tip.add(Component.m_237113_(capital(p.title))
                    .m_130938_(s -> s.m_178520_(SynthUi.lighten(accent, 0.4f) & 0x00FFFFFF).m_131136_(true)));

            if (chosen) {
                InfinityStonesTab.glow(g, cx, cy, 15f + 2f * Mth.m_14031_(t * 2.4f), rgb, 0.50f);
                // A 2 by 22 accent bar on the rail's left edge marks the chosen page.
                g.m_280509_(x, sy, x + 2, sy + 22, accent);
            } else if (over) {
                InfinityStonesTab.glow(g, cx, cy, 13f, rgb, 0.28f);
            }

            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            // Only the chosen icon bobs, by up to 0.8 pixels.
            pose.m_252880_(cx, cy + (chosen ? Mth.m_14031_(t * 2f) * 0.8f : 0), 0);
            // Icons scale from 0.85 when idle to 1.10 when hovered or chosen.
            float scale = 0.85f + 0.25f * h;
            pose.m_85841_(scale, scale, 1);
            railIcon(g, p, player, body, accent, t, chosen);
            pose.m_85849_();

            // A small indicator under the icon: health, energy, or whether the projection is on.
            int bx = x + (RAIL_W - 20) / 2;
            int bw = 20;
            int by = sy + 21;
            switch (p) {
                case STATUS -> {
                    // Max health is floored at 1 to avoid division by zero; the share is clamped
                    // to 0..1.
                    float hp = Mth.m_14036_(player.m_21223_() / Math.max(1, player.m_21233_()), 0f, 1f);
                    g.m_280509_(bx, by, bx + bw, by + 2, 0xFF161C22);
                    g.m_280509_(bx, by, bx + Math.round(bw * hp), by + 2, healthColour(hp));
                }
                case POWER -> {
                    // Flashes red while failing or low.
                    boolean low = !SynthSelf.limitless() && (SynthSelf.failing > 0 || this.shownShare < 0.20f);
                    // Flashing switches colour every half of a third of a time unit, when the
                    // fractional part of t * 3 crosses 0.5.
                    int c = low ? (t * 3f % 1f) < 0.5f ? 0xFFFF4A4A : 0xFF6A1A1A
                            : chosen ? accent : SynthUi.alpha(accent, 0.7f);
                    g.m_280509_(bx, by, bx + bw, by + 2, 0xFF161C22);
                    // The bar uses the eased share, so it glides along with the gauges on the
                    // pages.
                    g.m_280509_(bx, by, bx + Math.round(bw * this.shownShare), by + 2, c);
                }
                case IDENTITY -> {
                    if (SynthSelf.projecting) SynthUi.diamond(g, cx, by + 1, 2, 0xFFCFF4FF);
                }
                default -> {
                }
            }
        }
    }

    /** The icon for each page on the rail, drawn centred on the origin. */
    private void railIcon(GuiGraphics g, Page p, Player player, EntitySynthezoid body, int accent, float t, boolean chosen) {
        // Icons are drawn centred on the origin because rail() has already translated and scaled
        // the pose.
        switch (p) {
            case STATUS -> {
                float breathe = 0.5f + 0.5f * Mth.m_14031_(t * 2f);
                SynthUi.diamond(g, 0, 0, 7, 0xFF080B0F);
                SynthUi.diamond(g, 0, 0, 6, SynthUi.darken(accent, 0.4f));
                SynthUi.diamond(g, 0, 0, 4, SynthUi.mix(accent, 0xFFFFFFFF, chosen ? 0.2f * breathe : 0));
                SynthUi.diamond(g, 0, 0, 1, 0xE0FFFFFF);
            }
            case ABILITIES -> g.m_280163_(icon("synth_beam"), -8, -8, 0, 0, 16, 16, 16, 16);
            case POWER -> g.m_280480_(powerIcon(player), -8, -8);
            // The default branch serves IDENTITY and shows the face from the skin the body is
            // drawn with.
            default -> PlayerFaceRenderer.m_280354_(g, RenderSynthezoid.skinOf(body, player).texture(), -6, -6, 12);
        }
    }

    /** What the body is running on: the worn stone, otherwise the first cell, otherwise a
     *  capacitor so the icon is not blank. */
    private static ItemStack powerIcon(Player player) {
        // The worn stone comes first, then the first filled cell bay in order, then the capacitor
        // item.
        ItemStack stone = SynthPlayer.stoneStack(player);
        if (!stone.m_41619_()) return stone;
        for (ItemStack cell : SynthSelf.cells) if (!cell.m_41619_()) return cell;
        Item cap = ForgeRegistries.ITEMS.getValue(CAPACITOR);
        // A null registry result gives an empty stack.
        return cap == null ? ItemStack.f_41583_ : new ItemStack(cap);
    }

    /**
     * Draws a tinted strip over the page area and the page title.
     */
    private void header(GuiGraphics g, Font font, int x, int y, float t, int accent) {
        int rgb = accent & 0x00FFFFFF;
        int w = W - RAIL_W - 1;
        // The strip fades from alpha 0x60 at the top to 0x08 at the bottom, followed by a one
        // pixel rule.
        g.m_280024_(x, y, x + w, y + HEADER_H, 0x60000000 | rgb, 0x08000000 | rgb);
        g.m_280509_(x, y + HEADER_H - 1, x + w, y + HEADER_H, 0x80000000 | rgb);

        // The page title slides in as the page reveals.
        float a = InfinityStonesTab.easeOutCubic(reveal(0, t));
        // The title starts 6 pixels to the right and slides left as section 0 reveals.
        int slide = Math.round((1f - a) * 6f);
        Component title = Component.m_237113_(this.page.title).m_130940_(ChatFormatting.BOLD);
        g.m_280614_(font, title, x + 6 - slide, y + 9, SynthUi.lighten(accent, 0.35f), true);

    }

    // ------------------------------------------------------------------------------------ STATUS

    private void status(GuiGraphics g, Font font, Player player, EntitySynthezoid body, int x, int y, int mouseX, int mouseY, float t, int accent) {
        // The body, in a framed panel.
        int ax = x + 6;
        // The body panel is 70 wide and fills the page height less a 6 pixel margin top and
        // bottom.
        int ay = y + 6;
        int aw = 70;
        int ah = H - HEADER_H - 12;
        float a0 = reveal(0, t);
        SynthUi.cut(g, ax, ay, aw, ah, 4, 4, 0xFF05080B, SynthUi.mix(0xFF080C10, accent, 0.10f));
        SynthUi.edge(g, ax, ay, aw, ah, 4, 4, SynthUi.alpha(accent, 0.35f * a0));
        SynthUi.brackets(g, ax + 2, ay + 2, aw - 4, ah - 4, 5, SynthUi.alpha(accent, 0.8f * a0));

        // A glow and a floor line under the feet.
        int feet = ay + ah - 12;
        int cx = ax + aw / 2;
        InfinityStonesTab.glow(g, cx, feet, 26f, accent & 0x00FFFFFF, 0.35f * a0);
        g.m_280509_(cx - 20, feet, cx + 21, feet + 1, SynthUi.alpha(accent, 0.5f * a0));

        // The model is only drawn after 5% reveal; its scale grows to 44 with the overshoot ease,
        // and at least 1.
        if (a0 > 0.05f) {
            int scale = Math.max(1, Math.round(44f * InfinityStonesTab.easeOutBack(a0)));
            g.m_280588_(ax + 1, ay + 1, ax + aw - 1, ay + ah - 1);
            try {
                // The look offsets are measured from a point 70 above the feet, so the model turns
                // toward the cursor; a RuntimeException from this draw is dropped, and the clip is
                // still released after it.
                InventoryScreen.m_274545_(g, cx, feet, scale, cx - mouseX, feet - 70 - mouseY, body);
            } catch (RuntimeException ignored) {
            }
            g.m_280618_();
        }

        // A scan line sweeping over the figure.
        int scan = ay + 3 + (int) ((t * 22f) % (ah - 6));
        g.m_280509_(ax + 2, scan, ax + aw - 2, scan + 1, SynthUi.alpha(accent, 0.18f));

        // The right-hand column starts 84 pixels in and is 113 pixels wide.
        int rx = x + 84;
        int rw = W - RAIL_W - 91;
        fade(g, font, body.getVariant().title, rx, y + 12, SynthUi.lighten(accent, 0.45f), reveal(1, t), true);

        // Integrity: the player's health.
        float max = Math.max(1f, player.m_21233_());
        float hp = Mth.m_14036_(player.m_21223_() / max, 0f, 1f);
        int hpColour = healthColour(hp);
        readout(g, font, rx, y + 34, rw, "INTEGRITY",
                Math.round(player.m_21223_()) + " / " + Math.round(max), hp, hpColour, reveal(2, t), t);

        // Energy: limitless while a stone is worn, otherwise the stored share.
        boolean low = !SynthSelf.limitless() && (SynthSelf.failing > 0 || this.shownShare < 0.20f);
        // The stone case shows the infinity sign; otherwise the shown share is printed as a
        // rounded percent.
        String energy = SynthSelf.limitless() ? "\u221E" : Math.round(this.shownShare * 100f) + "%";
        readout(g, font, rx, y + 56, rw, SynthSelf.failing > 0 ? "POWER FAILURE" : "ENERGY",
                energy, this.shownShare, low ? 0xFFFF5A4A : accent, reveal(3, t), t);
        // The 16 pixel hover box covers the label row and the bar of the energy readout.
        if (inside(mouseX, mouseY, rx, y + 56, rw, 16)) {
            this.tip.add(Component.m_237113_("Energy").m_130938_(s -> s.m_178520_(accent & 0x00FFFFFF)));
            this.tip.add(Component.m_237113_(SynthSelf.limitless()
                            ? (SynthSelf.stone.equals("SOLAR") ? "Limitless, from the Solar Gem." : "Limitless, from the stone.")
                            : rf(SynthSelf.stored) + " of " + rf(SynthSelf.capacity) + " RF")
                    .m_130940_(ChatFormatting.GRAY));
        }

        float a4 = reveal(4, t);
        // The power level, out of ten, with the stone's bonus.
        int level = body.solar() ? Math.min(10, powerLevel(body, null) + 3) : powerLevel(body, body.stone());
        fadeSmall(g, font, "POWER LEVEL", rx, y + 80, SynthUi.lighten(accent, 0.30f), a4);
        for (int i = 0; i < 10; i++) {
            // Pips fill one after another: at a4 = 0.35, pips 0 to 2 are full, pip 3 is half
            // height and the rest are empty.
            float pip = Mth.m_14036_(a4 * 10f - i, 0f, 1f);
            boolean lit = i < level;
            // Only the highest lit pip pulses toward white.
            int c = lit ? SynthUi.mix(accent, 0xFFFFFFFF, i == level - 1 ? 0.30f + 0.30f * Mth.m_14031_(t * 4f) : 0f) : 0xFF1A2026;
            int px = rx + i * 10;
            int ph = Math.round(7f * pip);
            // Each pip is 8 wide and grows upward to 7 pixels from y + 96, 10 pixels apart.
            if (ph > 0) g.m_280509_(px, y + 96 - ph, px + 8, y + 96, SynthUi.alpha(c, pip));
        }
        // The number sits at rx + 104, just past the tenth pip, which ends at rx + 98.
        fade(g, font, String.valueOf(level), rx + 104, y + 89, 0xFFF2FBFF, a4, true);

        // The worn stone or Solar Gem.
        float a5 = reveal(5, t);
        EnumInfinityStone stone = body.stone();
        boolean solar = body.solar();
        boolean set = stone != null || solar;
        // Gold for the Solar Gem, grey with no stone, or the stone's RGB colour with full alpha
        // added.
        int stoneColour = solar ? 0xFFFFB52E : stone == null ? 0xFF4A5560 : 0xFF000000 | EntitySynthezoid.colour(stone);
        int sy = y + 106;
        SynthUi.cut(g, rx, sy, rw, 24, 3, 3, SynthUi.alpha(SynthUi.mix(0xFF0B1116, stoneColour, 0.12f), a5), SynthUi.alpha(0xFF080C10, a5));
        SynthUi.edge(g, rx, sy, rw, 24, 3, 3, SynthUi.alpha(stoneColour, 0.45f * a5));
        if (set) {
            InfinityStonesTab.glow(g, rx + 12, sy + 12, 13f + Mth.m_14031_(t * 2.2f), stoneColour & 0x00FFFFFF, 0.45f * a5);
            g.m_280480_(SynthPlayer.stoneStack(player), rx + 4, sy + 4);
        } else {
            SynthUi.diamond(g, rx + 12, sy + 12, 4, SynthUi.alpha(0xFF2A3036, a5));
        }
        fade(g, font, solar ? "Solar Gem" : stone == null ? "No stone" : stoneTitle(stone),
                rx + 24, sy + 8, !set ? 0xFF4A5560 : SynthUi.lighten(stoneColour, 0.3f), a5, false);
        if (inside(mouseX, mouseY, rx, sy, rw, 24)) {
            this.tip.add(Component.m_237113_(!set ? "Wear a stone or the Solar Gem on your head for limitless power."
                    : "Limitless power.").m_130940_(ChatFormatting.GRAY));
        }
    }

    /** A labelled value with a bar under it. */
    private static void readout(GuiGraphics g, Font font, int x, int y, int w, String label, String value, float share, int colour, float a, float t) {
        // A readout draws nothing below 2% reveal; the label slides in 6 pixels, and the value is
        // right-aligned to the width.
        if (a <= 0.02f) return;
        int slide = Math.round((1f - InfinityStonesTab.easeOutCubic(a)) * 6f);
        SynthUi.small(g, font, label, x + slide, y, SynthUi.alpha(SynthUi.lighten(colour, 0.25f), a));
        SynthUi.small(g, font, value, x + w - SynthUi.smallWidth(font, value), y, SynthUi.alpha(0xFFF2FBFF, a));
        SynthUi.cut(g, x - 1, y + 6, w + 2, 7, 2, 0, SynthUi.alpha(0xFF030507, a), SynthUi.alpha(0xFF06090C, a));
        // The bar fills by share times eased reveal: with w = 113, share 0.5 and full reveal, fill
        // is round(111 * 0.5) = 56 pixels.
        int fill = Math.round((w - 2) * Mth.m_14036_(share, 0f, 1f) * InfinityStonesTab.easeOutCubic(a));
        // The gauge gets fill divided by the inner width, so it matches the rounded and eased
        // width above.
        SynthUi.gauge(g, x + 1, y + 7, w - 2, 5, (float) fill / Math.max(1, w - 2), 20, colour, 0xFF161C22);
        if (fill > 2) {
            // A 3 pixel highlight runs along the filled part at 30 pixels per time unit, wrapping
            // at the fill's end and clipped to it.
            int run = x + 1 + Math.round((t * 30f) % fill);
            g.m_280509_(run, y + 7, Math.min(x + 1 + fill, run + 3), y + 8, 0x90FFFFFF);
        }
    }

    // --------------------------------------------------------------------------------- ABILITIES

    private void abilities(GuiGraphics g, Font font, Player player, int x, int y, int mouseX, int mouseY, float t, int accent) {
        int rgb = accent & 0x00FFFFFF;
        int count = ABILITIES.length;
        // With six abilities, step is min(46, 179 / 5) = 35, and start is x + (203 - 175) / 2 = x
        // + 14, so the nodes sit at x + 14 to x + 189.
        int step = Math.min(46, (W - RAIL_W - 25) / (count - 1));
        int start = x + (W - RAIL_W - 1 - (count - 1) * step) / 2;
        int cy = y + 44;
        // Nodes and pulses show power unless a failure countdown is running.
        boolean powered = SynthSelf.failing <= 0;

        // A spine joining the ability nodes, drawn out as the page reveals.
        float drawn = InfinityStonesTab.easeOutCubic(reveal(0, t));
        // The spine spans the page from x + 10 to x + 193 at node height, and is drawn to len as
        // section 0 reveals.
        int[][] spine = {{x + 10, cy}, {x + W - RAIL_W - 1 - 10, cy}};
        float len = InfinityStonesTab.length(spine) * drawn;
        InfinityStonesTab.line(g, spine, 0, len, 0xFF06090C, 3);
        InfinityStonesTab.line(g, spine, 0, len, SynthUi.alpha(accent, powered ? 0.6f : 0.2f), 1);
        // Pulses travelling along the spine while powered.
        if (powered) for (int k = 0; k < 3; k++) {
            // Three pulses 70 apart move 50 pixels per time unit over a range from -10 to len +
            // 20, so each enters and leaves beyond the spine's ends.
            float head = ((t * 50f + k * 70f) % (len + 30f)) - 10f;
            // Each pulse is a trail of five glows 3 pixels apart that shrink and fade; points off
            // the spine are skipped.
            for (int s = 0; s < 5; s++) {
                float d = head - s * 3f;
                if (d < 0 || d > len) continue;
                int[] p = InfinityStonesTab.point(spine, d);
                InfinityStonesTab.glow(g, p[0], p[1], 4f - s * 0.5f, rgb, 0.55f * (1f - s / 5f));
            }
        }

        for (int i = 0; i < count; i++) {
            String id = ABILITIES[i];
            // Nodes reveal in sections 1 to 6, after the spine in section 0.
            float a = reveal(i + 1, t);
            if (a <= 0) continue;
            int nx = start + i * step;
            boolean over = inside(mouseX, mouseY, nx - NODE / 2, cy - NODE / 2, NODE, NODE);
            float h = hovered("ability/" + id, over);
            String[] state = state(player, id);
            // Long.parseLong is needed because colours such as "FFFFD45A" exceed the int range;
            // the cast keeps the bits, giving 0xFFFFD45A.
            int stateColour = (int) Long.parseLong(state[1], 16);
            boolean active = "FIRING".equals(state[0]) || "ON".equals(state[0]) || "AIRBORNE".equals(state[0])
                    || "PHASED".equals(state[0]) || "DENSE".equals(state[0]);
            // NEED POWER counts as offline here, so a node without enough charge is dimmed like a
            // failed one.
            boolean offline = "OFFLINE".equals(state[0]) || state[0].startsWith("NEED");
            // A per-id phase, scaled by 2π from the hash of the id's hash code, keeps the nodes
            // from pulsing in step.
            float phase = InfinityStonesTab.hash(id.hashCode()) * 6.2831855f;

            // The node glows unless it is offline, brighter while active.
            if (!offline) InfinityStonesTab.glow(g, nx, cy, 20f + 2f * Mth.m_14031_(t * 2.2f + phase),
                    active ? 0xFFFFFF : rgb, (active ? 0.45f : 0.28f) + 0.10f * Mth.m_14031_(t * 2.2f + phase));
            if (h > 0.01f) InfinityStonesTab.glow(g, nx, cy, 22f, 0xFFFFFF, 0.22f * h);

            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(nx, cy, 0);
            // The node pops in with the overshoot ease and grows 12% on hover; the next translate
            // moves the origin to the node's corner so it stays centred on nx, cy.
            float scale = InfinityStonesTab.easeOutBack(a) * (1f + 0.12f * h);
            pose.m_85841_(scale, scale, 1);
            pose.m_252880_(-NODE / 2f, -NODE / 2f, 0);
            node(g, offline ? 0xFF3A4048 : active ? SynthUi.lighten(accent, 0.4f) : accent, !offline);
            g.m_280163_(icon(id), 5, 5, 0, 0, 16, 16, 16, 16);
            if (offline) {
                // Dim the icon of an offline ability.
                pose.m_252880_(0, 0, 200);
                g.m_280509_(3, 3, NODE - 3, NODE - 3, 0x99000000);
            }
            pose.m_85849_();

            String title = Component.m_237115_("eternity.abilities." + id + ".name").getString();
            // tw caps the width used for centring at step - 2; with step 35 that limit is 33, and
            // fit is given 33 / 0.75 = 44.
            int tw = Math.min(step - 2, SynthUi.smallWidth(font, title));
            String shown = SynthUi.smallWidth(font, title) > step - 2 ? SynthUi.fit(font, title, (int) ((step - 2) / 0.75f)) : title;
            fadeSmall(g, font, shown, nx - tw / 2, cy + 18, 0xFFF2FBFF, a);
            int sw = SynthUi.smallWidth(font, state[0]);
            fadeSmall(g, font, state[0], nx - sw / 2, cy + 27, stateColour, a);

            // Cooldown bar under the node.
            float cooling = cooling(player, id);
            if (cooling > 0) {
                g.m_280509_(nx - 10, cy + 35, nx - 10 + Math.round(20f * (1f - cooling)), cy + 36, SynthUi.alpha(accent, 0.8f));
            }
            if (over) {
                this.tip.add(Component.m_237115_("eternity.abilities." + id + ".name").m_130938_(s -> s.m_178520_(rgb)));
                this.tip.add(Component.m_237115_("eternity.abilities." + id + ".desc").m_130940_(ChatFormatting.GRAY));
                // What using it costs.
                String cost = cost(id);
                // Abilities whose cost text is empty, such as any id outside the switch or a
                // limitless cost, add no cost line.
                if (!cost.isEmpty()) this.tip.add(Component.m_237113_(cost).m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    /** The energy cost text for an ability; empty when there is nothing to say. */
    private static String cost(String id) {
        // Costs are fixed figures formatted by rf: 1200 shows as "1.2k" and 720 as "720".
        return switch (id) {
            case "synth_beam" -> SynthSelf.limitless()
                    ? (SynthSelf.stone.equals("SOLAR") ? "Power: limitless, from the Solar Gem" : "Power: limitless, from the stone")
                    : "Power: " + rf(1200) + " RF to light, " + rf(2200) + " RF/s held";
            case "synth_flight" -> SynthSelf.limitless() ? "" : "Power: " + rf(720) + " RF/s aloft, more boosting";
            case "synth_vibranium" -> SynthSelf.limitless() ? "" : "Power: " + rf(250) + " RF a blow";
            case "synth_projection" -> SynthSelf.limitless() ? "" : "Power: " + rf(40) + " RF/s worn";
            // Phase and density share the 400 RF cost to shift; their held costs differ, 440 for
            // phase and 280 for density.
            case "synth_phase", "synth_density" -> SynthSelf.limitless() ? "" : "Power: " + rf(400) + " RF to shift, "
                    + rf("synth_phase".equals(id) ? 440 : 280) + " RF/s held";
            default -> "";
        };
    }

    /** A node, drawn at the origin, NODE pixels square. */
    private static void node(GuiGraphics g, int border, boolean lit) {
        // The lit fill is tinted 18% toward the border colour and forced to at least 0xE8 alpha by
        // the OR.
        g.m_280509_(0, 0, NODE, NODE, lit ? SynthUi.mix(0xE8000000, border, 0.18f) | 0xE8000000 : 0xE8121016);
        InfinityStonesTab.outline(g, 0, 0, NODE, NODE, border);
        // A thin strip just under the top edge, brighter when lit.
        g.m_280509_(2, 1, NODE - 2, 2, lit ? 0x50FFFFFF : 0x18FFFFFF);
        InfinityStonesTab.outline(g, 1, 1, NODE - 2, NODE - 2, 0x40000000);
    }

    // ------------------------------------------------------------------------------------- POWER

    /** The core, the four cell bays feeding it, and the cells carried in the inventory. */
    private void power(GuiGraphics g, Font font, Player player, EntitySynthezoid body, int x, int y, int mouseX, int mouseY, float t, int accent) {
        // Draws the wiring from the bays to the core first, so the core, stats and bays are drawn
        // over it.
        int rgb = accent & 0x00FFFFFF;
        // Here stone means the body is limitless, whether from a stone or the Solar Gem.
        boolean stone = SynthSelf.limitless();
        boolean failing = SynthSelf.failing > 0;
        int coreX = x + 46;
        int coreY = y + 40;

        // Each bay is wired to the core.
        int[] bays = new int[4];
        int bayY = y + BAY_Y;
        // Bays sit at x + 10, 44, 78 and 112, the same 10 + i * 34 spacing that mouseClicked
        // tests.
        for (int i = 0; i < bays.length; i++) bays[i] = x + 10 + i * 34;
        float lines = InfinityStonesTab.easeOutCubic(reveal(1, t));
        for (int i = 0; i < bays.length; i++) {
            ItemStack cell = SynthSelf.cells[i];
            // The wire leaves from the bay's middle, 13 pixels into the 26 pixel square.
            int bx = bays[i] + 13;
            // From the bay, across under the core and up into it.
            int[][] path = {{bx, bayY}, {bx, bayY - 8}, {coreX, bayY - 8}, {coreX, coreY + 26}};
            float len = InfinityStonesTab.length(path);
            float drawn = len * lines;
            // Live while charging from a stone, or while it has energy to give otherwise.
            boolean live = !cell.m_41619_() && (stone ? charge(cell)[0] < charge(cell)[1] : charge(cell)[0] > 0);
            InfinityStonesTab.line(g, path, 0, drawn, 0xFF06090C, 3);
            InfinityStonesTab.line(g, path, 0, drawn, cell.m_41619_() ? 0xFF1C232A : SynthUi.alpha(accent, live ? 0.6f : 0.30f), 1);
            // Pulses start only once the wire has fully drawn in.
            if (live && drawn >= len) {
                // Pulses run into the core, or out to the cells while a stone charges them.
                float head = ((t * 40f + i * 13f) % (len + 20f));
                for (int s = 0; s < 5; s++) {
                    float d = head - s * 3f;
                    if (d < 0 || d > len) continue;
                    int[] p = InfinityStonesTab.point(path, stone ? len - d : d);
                    InfinityStonesTab.glow(g, p[0], p[1], 4f - s * 0.5f, rgb, 0.6f * (1f - s / 5f));
                    // The leading glow of each pulse gets a one pixel bright point.
                    if (s == 0) g.m_280509_(p[0], p[1], p[0] + 1, p[1] + 1, 0xFFF2FBFF);
                }
            }
        }

        // The core: a ring of dots showing the charge.
        float a0 = reveal(0, t);
        float pop = InfinityStonesTab.easeOutBack(a0);
        // The core hover box is a 52 pixel square around the core's centre.
        boolean overCore = inside(mouseX, mouseY, coreX - 26, coreY - 26, 52, 52);
        // Flashes between two reds while failing, using the same timing as the rail bar.
        int ringColour = failing ? (t * 3f % 1f) < 0.5f ? 0xFFFF4A4A : 0xFF5A1414 : accent;
        InfinityStonesTab.glow(g, coreX, coreY, (stone ? 36f : 30f) * pop + 2f * Mth.m_14031_(t * 2f),
                failing ? 0xFF3030 : rgb, stone ? 0.5f : 0.3f);

        int dots = 40;
        // A stone fills the whole ring; otherwise it follows the eased share.
        float shown = stone ? 1f : this.shownShare;
        for (int i = 0; i < dots; i++) {
            // Forty dots 9 degrees apart start at the top (-π/2) and run clockwise on screen,
            // because y grows downward.
            float ang = -1.5707964f + (float) i / dots * 6.2831855f;
            float r = 23f * pop;
            int dx = Math.round(coreX + Mth.m_14089_(ang) * r);
            int dy = Math.round(coreY + Mth.m_14031_(ang) * r);
            // The ring fills by two thirds of the reveal: at share 0.5 and a0 of 2/3 or more,
            // round(0.5 * 40) = 20 dots are lit.
            boolean lit = i < Math.round(shown * dots * Mth.m_14036_(a0 * 1.5f, 0f, 1f));
            g.m_280509_(dx - 1, dy - 1, dx + 1, dy + 1, lit ? ringColour : 0xFF1A2026);
        }

        if (stone) {
            // With a stone, orbiting lights and the stone itself in the core.
            for (int k = 0; k < 3; k++) {
                // Three lights 120 degrees apart orbit on the dot ring's radius.
                float ang = t * 1.6f + k * 6.2831855f / 3f;
                InfinityStonesTab.glow(g, coreX + Mth.m_14089_(ang) * 23f * pop, coreY + Mth.m_14031_(ang) * 23f * pop, 6f, 0xFFFFFF, 0.6f);
            }
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(coreX, coreY + Mth.m_14031_(t * 2f), 0);
            float s = 1.6f * pop;
            pose.m_85841_(s, s, 1);
            g.m_280480_(SynthPlayer.stoneStack(player), -8, -8);
            pose.m_85849_();
        } else if (a0 > 0.3f) {
            String pct = Math.round(this.shownShare * 100f) + "%";
            g.m_280056_(font, pct, coreX - font.m_92895_(pct) / 2, coreY - 6,
                    failing ? ringColour : 0xFFF2FBFF, true);
            if (failing) SynthUi.small(g, font, "FAILING", coreX - SynthUi.smallWidth(font, "FAILING") / 2, coreY + 5, ringColour);
        }

        if (overCore) {
            if (stone) {
                this.tip.add(Component.m_237113_(body.solar() ? "Solar Gem" : stoneTitle(body.stone()))
                        .m_130938_(s -> s.m_178520_(rgb)));
                this.tip.add(Component.m_237113_("Limitless. It charges your cells.").m_130940_(ChatFormatting.GRAY));
            } else {
                this.tip.add(Component.m_237113_("Core").m_130938_(s -> s.m_178520_(rgb)));
                // The reserve is shown against a fixed 60,000 RF, and the cells' share is stored
                // minus reserve, floored at 0.
                this.tip.add(Component.m_237113_("Reserve: " + rf(SynthSelf.reserve) + " / " + rf(60_000) + " RF")
                        .m_130940_(ChatFormatting.GRAY));
                this.tip.add(Component.m_237113_("Cells: " + rf(Math.max(0, SynthSelf.stored - SynthSelf.reserve)) + " RF")
                        .m_130940_(ChatFormatting.GRAY));
                this.tip.add(Component.m_237113_("Shuts down 10s after running dry.").m_130940_(ChatFormatting.DARK_GRAY));
            }
        }

        int rx = x + 104;
        int rw = W - RAIL_W - 111;
        // Three stat rows, 18 pixels apart, reveal in sections 3 to 5.
        stat(g, font, rx, y + 8,  rw, "STORED", stone ? "\u221E" : rf(SynthSelf.stored) + " RF", 0xFFF2FBFF, reveal(3, t));
        // Draw over 24 RF per tick is shown in amber.
        stat(g, font, rx, y + 26, rw, "DRAW", "-" + rf(SynthSelf.rate) + " RF/t", SynthSelf.rate > 24 ? 0xFFFFC060 : 0xFFF2FBFF, reveal(4, t));
        stat(g, font, rx, y + 44, rw, "LASTS", stone ? "forever" : runtime(), failing ? 0xFFFF4A4A : 0xFFF2FBFF, reveal(5, t));

        for (int i = 0; i < bays.length; i++) {
            // The bays reveal in sections 6 to 9, one after another.
            float a = reveal(6 + i, t);
            if (a <= 0) continue;
            ItemStack cell = SynthSelf.cells[i];
            int bx = bays[i];
            boolean over = inside(mouseX, mouseY, bx, bayY, NODE, NODE);
            float h = hovered("bay/" + i, over);
            int[] e = charge(cell);
            // A capacity of 0, as for an empty bay, gives 0 instead of dividing by zero.
            float full = e[1] <= 0 ? 0f : (float) e[0] / e[1];
            if (!cell.m_41619_()) InfinityStonesTab.glow(g, bx + NODE / 2f, bayY + NODE / 2f, 18f, rgb, 0.15f + 0.25f * full);
            if (h > 0.01f) InfinityStonesTab.glow(g, bx + NODE / 2f, bayY + NODE / 2f, 20f, 0xFFFFFF, 0.2f * h);

            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(bx + NODE / 2f, bayY + NODE / 2f, 0);
            float scale = InfinityStonesTab.easeOutBack(a) * (1f + 0.1f * h);
            pose.m_85841_(scale, scale, 1);
            pose.m_252880_(-NODE / 2f, -NODE / 2f, 0);
            // An empty bay draws 2 pixel dashes every 4 pixels along each edge, with a plus in the
            // middle.
            if (cell.m_41619_()) {
                // An empty bay: a dashed outline and a plus.
                g.m_280509_(0, 0, NODE, NODE, 0xC0080B0F);
                for (int d = 0; d < NODE; d += 4) {
                    int c = SynthUi.alpha(accent, over ? 0.6f : 0.25f);
                    g.m_280509_(d, 0, d + 2, 1, c);
                    g.m_280509_(d, NODE - 1, d + 2, NODE, c);
                    g.m_280509_(0, d, 1, d + 2, c);
                    g.m_280509_(NODE - 1, d, NODE, d + 2, c);
                }
                g.m_280509_(10, 13, NODE - 9, 14, SynthUi.alpha(accent, over ? 0.8f : 0.3f));
                g.m_280509_(13, 10, 14, NODE - 9, SynthUi.alpha(accent, over ? 0.8f : 0.3f));
            } else {
                // The border moves from grey toward the accent as the cell fills, starting 30% of
                // the way.
                node(g, SynthUi.mix(0xFF3A4048, accent, 0.3f + 0.7f * full), true);
                g.m_280480_(cell, 5, 5);
            }
            pose.m_85849_();

            // The cell's charge bar.
            g.m_280509_(bx, bayY + NODE + 2, bx + NODE, bayY + NODE + 4, 0xFF161C22);
            // The charge bar turns red under 15%.
            if (!cell.m_41619_()) g.m_280509_(bx, bayY + NODE + 2, bx + Math.round(NODE * full), bayY + NODE + 4,
                    full < 0.15f ? 0xFFFF5A4A : accent);

            if (over) {
                if (cell.m_41619_()) {
                    this.tip.add(Component.m_237113_("Empty cell bay").m_130938_(s -> s.m_178520_(rgb)));
                    this.tip.add(Component.m_237113_("Click a carried cell to set it here.").m_130940_(ChatFormatting.GRAY));
                } else {
                    this.tip.add(cell.m_41786_().m_6881_().m_130938_(s -> s.m_178520_(rgb)));
                    this.tip.add(Component.m_237113_(rf(e[0]) + " / " + rf(e[1]) + " RF").m_130940_(ChatFormatting.GRAY));
                    this.tip.add(Component.m_237113_("Click to take it out").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
                }
            }
        }

        fadeSmall(g, font, "CELL BAYS", x + 10, bayY - 18, SynthUi.lighten(accent, 0.3f), reveal(6, t));

        // Energy items in the main inventory and the offhand, up to six shown.
        fadeSmall(g, font, "CARRIED", x + 150, bayY - 18, SynthUi.lighten(accent, 0.3f), reveal(10, t));
        // Slots 0 to 35 are the main inventory and 40 is the offhand; armour slots 36 to 39 are
        // not searched.
        List<Integer> slots = new ArrayList<>();
        for (int s = 0; s < 36; s++) if (isCell(player.m_150109_().m_8020_(s))) slots.add(s);
        if (isCell(player.m_150109_().m_8020_(40))) slots.add(40);
        if (slots.isEmpty()) {
            fadeSmall(g, font, "None", x + 150, bayY - 8, 0xFF5A6670, reveal(10, t));
            if (inside(mouseX, mouseY, x + 150, bayY - 10, 40, 10)) {
                this.tip.add(Component.m_237113_("No cells carried").m_130938_(s -> s.m_178520_(rgb)));
                this.tip.add(Component.m_237113_("Anything that holds FE can power the body.").m_130940_(ChatFormatting.GRAY));
            }
        }
        // At most six cells show, in two rows of three spaced 18 across and 20 down: k = 4 sits in
        // column 1 of row 1.
        for (int k = 0; k < Math.min(slots.size(), 6); k++) {
            int slot = slots.get(k);
            int ix = x + 150 + (k % 3) * 18;
            int iy = bayY - 9 + (k / 3) * 20;
            ItemStack stack = player.m_150109_().m_8020_(slot);
            boolean over = inside(mouseX, mouseY, ix, iy, 16, 16);
            float h = hovered("carried/" + slot, over);
            float a = reveal(10, t);
            // A cell is recorded in carried only once section 10 has begun to reveal, so clicks
            // before then find nothing.
            if (a <= 0) continue;
            g.m_280509_(ix - 1, iy - 1, ix + 17, iy + 17, SynthUi.mix(0xFF05080B, accent, 0.06f + 0.25f * h));
            InfinityStonesTab.outline(g, ix - 1, iy - 1, 18, 18, SynthUi.alpha(accent, 0.25f + 0.6f * h));
            g.m_280480_(stack, ix, iy);
            int[] e = charge(stack);
            g.m_280509_(ix, iy + 17, ix + Math.round(16f * (e[1] <= 0 ? 0f : (float) e[0] / e[1])), iy + 18, accent);
            // The slot and its icon position are stored as {slot, x, y} for mouseClicked.
            this.carried.add(new int[]{slot, ix, iy});
            if (over) {
                this.tip.add(stack.m_41786_().m_6881_().m_130938_(s -> s.m_178520_(rgb)));
                this.tip.add(Component.m_237113_(rf(e[0]) + " / " + rf(e[1]) + " RF").m_130940_(ChatFormatting.GRAY));
                // The hint only reflects whether four cells are already set; the click is sent
                // either way.
                this.tip.add(Component.m_237113_(SynthSelf.cellCount() >= 4 ? "Every bay is full" : "Click to set it in your body")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
    }

    private static void stat(GuiGraphics g, Font font, int x, int y, int w, String label, String value, int colour, float a) {
        if (a <= 0.02f) return;
        // Stats slide in 8 pixels instead of 6, and the value is fitted to the column width.
        int slide = Math.round((1f - InfinityStonesTab.easeOutCubic(a)) * 8f);
        SynthUi.small(g, font, label, x + slide, y, SynthUi.alpha(0xFF8A96A0, a));
        SynthUi.text(g, font, SynthUi.fit(font, value, w), x + slide, y + 7, SynthUi.alpha(colour, a));
    }

    /** How long the stored energy lasts at the current draw, or the time left before shutdown
     *  while failing. */
    private static String runtime() {
        // The failure counter is in ticks and shutdown comes at 200, 10 s at 20 ticks per second:
        // failing = 50 shows "shutdown 7s", with integer division.
        if (SynthSelf.failing > 0) return "shutdown " + Math.max(0, (200 - SynthSelf.failing) / 20) + "s";
        // No draw means no drain, which also keeps the division below from using zero.
        if (SynthSelf.rate <= 0) return "\u221E";
        // Stored RF over RF per tick gives ticks, and dividing by 20 gives seconds: 60,000 / 30 /
        // 20 = 100 s, shown as "1m 40s".
        long seconds = SynthSelf.stored / SynthSelf.rate / 20;
        // Hours show minutes padded to two digits: 7,500 s gives "2h 05m".
        if (seconds >= 3600) return (seconds / 3600) + "h " + String.format(Locale.ROOT, "%02dm", (seconds / 60) % 60);
        if (seconds >= 60) return (seconds / 60) + "m " + String.format(Locale.ROOT, "%02ds", seconds % 60);
        return seconds + "s";
    }

    /** An RF amount, shortened with k or M. */
    private static String rf(long amount) {
        // Below 1,000 the raw number is printed; 1,500 gives "1.5k", 12,340 gives "12.3k" and
        // 2,500,000 gives "2.5M".
        if (amount < 1_000) return String.valueOf(amount);
        if (amount < 1_000_000) return trim(amount / 1000.0) + "k";
        return trim(amount / 1_000_000.0) + "M";
    }

    private static String trim(double v) {
        // Digits after the point shrink as the value grows: two below 10, one below 100, and none
        // from 100 up.
        String s = String.format(Locale.ROOT, v < 10 ? "%.2f" : v < 100 ? "%.1f" : "%.0f", v);
        // Trailing zeros and a bare point are stripped only when there is a point: "1.20" becomes
        // "1.2", "1.00" becomes "1", and "250" stays as it is.
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }

    /** {stored, capacity}, read from the stack's energy capability. */
    private static int[] charge(ItemStack stack) {
        // An empty stack, or one without the energy capability, gives {0, 0}; callers treat a
        // capacity of 0 or less as empty.
        if (stack.m_41619_()) return new int[]{0, 0};
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage == null ? new int[]{0, 0} : new int[]{storage.getEnergyStored(), storage.getMaxEnergyStored()};
    }

    /** Whether the stack holds energy and can give it out. */
    private static boolean isCell(ItemStack stack) {
        if (stack.m_41619_()) return false;
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // Charge is not checked, so a drained but extractable battery still counts as a cell and
        // is listed.
        return storage != null && storage.getMaxEnergyStored() > 0 && storage.canExtract();
    }

    // ---------------------------------------------------------------------------------- IDENTITY

    private void identity(GuiGraphics g, Font font, Player player, EntitySynthezoid body, int x, int y, int mouseX, int mouseY, float partialTick, float t, int accent) {
        float a0 = reveal(0, t);
        // The face panel is 40 pixels square, 14 pixels from the page's top-left corner.
        int fx = x + 14;
        int fy = y + 14;
        int fs = 40;
        float pop = InfinityStonesTab.easeOutBack(a0);

        // The face being worn, dimmed while not projecting.
        int glowColour = SynthSelf.projecting ? 0xCFF4FF : accent & 0x00FFFFFF;
        InfinityStonesTab.glow(g, fx + fs / 2f, fy + fs / 2f, 34f * pop, glowColour, SynthSelf.projecting ? 0.45f : 0.2f);

        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(fx + fs / 2f, fy + fs / 2f, 0);
        // The pose scales around the face's centre with the overshoot ease, then moves back so the
        // panel draws from 0,0.
        pose.m_85841_(pop, pop, 1);
        pose.m_252880_(-fs / 2f, -fs / 2f, 0);
        SynthUi.cut(g, -3, -3, fs + 6, fs + 6, 4, 0, 0xFF020304, 0xFF05080B);
        SynthUi.edge(g, -3, -3, fs + 6, fs + 6, 4, 0, SynthUi.alpha(SynthSelf.projecting ? 0xFFCFF4FF : accent, SynthSelf.projecting ? 0.85f : 0.4f));
        ProjectionSkins.Skin skin = RenderSynthezoid.skinOf(body, player);
        PlayerFaceRenderer.m_280354_(g, skin.texture(), 0, 0, fs);
        if (!SynthSelf.projecting) {
            g.m_280509_(0, 0, fs, fs, 0x90060A10);
        } else {
            // While projecting, a scan line crosses the face at 14 pixels per time unit.
            int scan = (int) ((t * 14f) % fs);
            g.m_280509_(0, scan, fs, scan + 1, 0x60CFF4FF);
        }
        pose.m_85849_();

        // The same absolute rectangle is used for drawing the button and for the click test in
        // mouseClicked.
        int[] project = projectBox();
        float a1 = reveal(1, t);
        if (a1 > 0.05f) {
            SynthUi.button(g, font, project[0], project[1], project[2], project[3],
                    SynthSelf.projecting ? "RELEASE" : "PROJECT",
                    SynthSelf.projecting ? 0xFF5EC8FF : accent, true, inside(mouseX, mouseY, project), t * 20f);
        }
        if (inside(mouseX, mouseY, project)) this.tip.add(Component.m_237113_(
                        SynthSelf.projecting ? "Drop the projection" : "Put on the human projection")
                .m_130938_(s -> s.m_178520_(accent & 0x00FFFFFF)));

        // Name and projected face fields, each with its own SET button.
        int lx = x + 74;
        float a2 = reveal(2, t);
        float a3 = reveal(3, t);
        fadeSmall(g, font, "NAME", lx, y + 12, 0xFF4A5560, a2);
        // Each field, its SET button and its box appear only past half of their section's reveal.
        if (a2 > 0.5f) {
            // field() moves the box to its frame before it is rendered; over() in mouseClicked
            // reads that position.
            field(g, this.nameBox, lx, y + 20, accent);
            int[] setName = setNameBox();
            SynthUi.button(g, font, setName[0], setName[1], setName[2], setName[3], "SET", accent,
                    changed(this.nameBox, SynthSelf.name, true), inside(mouseX, mouseY, setName), t * 20f);
            this.nameBox.m_88315_(g, mouseX, mouseY, partialTick);
        }
        fadeSmall(g, font, "PROJECTED FACE", lx, y + 40, 0xFF4A5560, a3);
        if (a3 > 0.5f) {
            field(g, this.faceBox, lx, y + 48, accent);
            int[] setFace = setFaceBox();
            SynthUi.button(g, font, setFace[0], setFace[1], setFace[2], setFace[3], "SET", accent,
                    changed(this.faceBox, SynthSelf.projectAs, false), inside(mouseX, mouseY, setFace), t * 20f);
            this.faceBox.m_88315_(g, mouseX, mouseY, partialTick);
            // The hint is hidden while the box is being typed in.
            if (inside(mouseX, mouseY, lx, y + 48, 92, 12) && !this.faceBox.m_93696_()) {
                this.tip.add(Component.m_237113_("A player's name. Empty: your own face.").m_130940_(ChatFormatting.GRAY));
            }
        }

        // Armor display toggles.
        float a4 = reveal(4, t);
        g.m_280509_(x + 8, y + 76, x + W - RAIL_W - 1 - 8, y + 77, SynthUi.alpha(accent, 0.15f * a4));
        fadeSmall(g, font, "DISPLAY ARMOR", x + 14, y + 84, 0xFF4A5560, a4);
        if (a4 > 0.5f) {
            toggle(g, font, armorBodyBox(), "ON THE BODY", SynthSelf.armorBody, accent, mouseX, mouseY);
            toggle(g, font, armorFaceBox(), "ON THE PROJECTION", SynthSelf.armorProjection, accent, mouseX, mouseY);
        }

        // The Solar Gem look toggle.
        float a5 = reveal(5, t);
        g.m_280509_(x + 8, y + 113, x + W - RAIL_W - 1 - 8, y + 114, SynthUi.alpha(accent, 0.15f * a5));
        // The Solar Gem is detected by the saved stone string.
        boolean solar = SynthSelf.stone.equals("SOLAR");
        fadeSmall(g, font, "SOLAR GEM LOOK", x + 14, y + 121, solar ? 0xFFFFC85A : 0xFF4A5560, a5);
        if (a5 > 0.5f) {
            int[] look = lookBox();
            // The toggle is drawn grey without the Solar Gem, but a click on it still sends action
            // 7.
            toggle(g, font, look, "NEW VISION", SynthSelf.newLook, solar ? 0xFFFFB52E : 0xFF4A5560, mouseX, mouseY);
            if (inside(mouseX, mouseY, look)) {
                this.tip.add(Component.m_237113_(
                                SynthSelf.newLook ? "Drawn as New Vision while the Solar Gem is worn" : "Your body's own look, even with the Solar Gem")
                        .m_130938_(s -> s.m_178520_(0xFFC85A)));
                if (!solar) this.tip.add(Component.m_237113_("Wear the Solar Gem to take it on.").m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Values are compared after trimming: "  Vis " against a saved "Vis" is unchanged; needsText
     * also rejects an empty value.
     */
    private static boolean changed(EditBox box, String now, boolean needsText) {
        String value = box.m_94155_().trim();
        return (!needsText || !value.isEmpty()) && !value.equals(now);
    }

    private static void field(GuiGraphics g, EditBox box, int x, int y, int accent) {
        // The box sits 4 pixels in and 2 down inside a 92 by 12 frame; over() uses the same
        // offsets.
        box.m_252865_(x + 4);
        box.m_253211_(y + 2);
        SynthUi.cut(g, x, y, 92, 12, 3, 0, 0xFF030507, 0xFF06090C);
        SynthUi.edge(g, x, y, 92, 12, 3, 0, SynthUi.alpha(accent, box.m_93696_() ? 0.9f : 0.3f));
    }

    /**
     * b holds {x, y, width, height}; the fill, edge and indicator brighten with on and with hover.
     */
    private static void toggle(GuiGraphics g, Font font, int[] b, String label, boolean on, int accent, int mouseX, int mouseY) {
        boolean over = inside(mouseX, mouseY, b);
        SynthUi.cut(g, b[0], b[1], b[2], b[3], 3, 0, SynthUi.mix(0xFF0B1116, accent, on ? over ? 0.35f : 0.22f : over ? 0.10f : 0.03f), 0xFF080C10);
        SynthUi.edge(g, b[0], b[1], b[2], b[3], 3, 0, on ? SynthUi.alpha(accent, over ? 1f : 0.75f) : over ? 0xFF4A5560 : 0xFF262D33);
        // A 5 pixel square indicator sits 5 pixels in from the corner, and the label starts at
        // +14.
        g.m_280509_(b[0] + 5, b[1] + 5, b[0] + 10, b[1] + 10, on ? SynthUi.lighten(accent, 0.4f) : 0xFF20262C);
        if (on) InfinityStonesTab.glow(g, b[0] + 7.5f, b[1] + 7.5f, 7f, accent & 0x00FFFFFF, 0.5f);
        SynthUi.small(g, font, label, b[0] + 14, b[1] + 5, on ? 0xFFF2FBFF : 0xFF4A5560);
    }

    // --------------------------------------------------------------------------------- plumbing

    /** Text that slides into place and fades in with its section. */
    private static void fade(GuiGraphics g, Font font, String text, int x, int y, int colour, float a, boolean shadow) {
        // Text stays hidden until 3% reveal, then slides 6 pixels leftward into place while fading
        // in.
        if (a <= 0.03f) return;
        int slide = Math.round((1f - InfinityStonesTab.easeOutCubic(a)) * 6f);
        g.m_280056_(font, text, x + slide, y, SynthUi.alpha(colour, a), shadow);
    }

    private static void fadeSmall(GuiGraphics g, Font font, String text, int x, int y, int colour, float a) {
        if (a <= 0.03f) return;
        int slide = Math.round((1f - InfinityStonesTab.easeOutCubic(a)) * 6f);
        SynthUi.small(g, font, text, x + slide, y, SynthUi.alpha(colour, a));
    }

    public void drawTooltips(GuiGraphics g, int mouseX, int mouseY, int offsetX, int offsetY, float partialTick, boolean overlayActive) {
        // Darken the page by the screen's fade, then draw the collected tooltip.
        g.m_280509_(0, 0, W, H, Mth.m_14143_(this.fade * 255.0F) << 24);
        // The wash is still drawn when an overlay is active; only the tooltip is skipped.
        if (this.tip.isEmpty() || overlayActive) return;
        List<FormattedCharSequence> lines = new ArrayList<>();
        // The first line, the title, wraps at 400 pixels and the others at 180.
        for (int i = 0; i < this.tip.size(); i++) lines.addAll(minecraft.f_91062_.m_92923_(this.tip.get(i), i == 0 ? 400 : 180));
        g.m_280245_(minecraft.f_91062_, lines, mouseX, mouseY);
    }

    /** The window frame around the tab, with the body's name as its title, drawn deferred over
     *  the rest of the screen. */
    public void drawWindow(GuiGraphics g, int x, int y) {
        // The window is 252 by 196, and the page's corner sits 9 across and 18 down inside it.
        int w = 252;
        int h = 196;
        int ix = x + 9;
        int iy = y + 18;
        EntitySynthezoid body = SynthSelf.body();
        int accent = body == null ? 0xFFFFC830 : accent(body);
        // Time is the player's tick count plus the partial tick, and 0 without a player.
        float time = this.minecraft.f_91074_ == null ? 0f : this.minecraft.f_91074_.f_19797_ + this.minecraft.m_91296_();
        Font font = this.minecraft.f_91062_;
        // Values are read before the deferred draw, and the lambda uses those copies.
        g.m_286007_(() -> {
            int top = SynthUi.mix(0xFA111921, accent, 0.06f);
            int bottom = 0xFA080C10;
            g.m_280024_(x, y, x + w, iy, top, top);
            // These bands frame the page and leave its area open.
            g.m_280024_(x, iy, ix, iy + H, top, bottom);
            g.m_280024_(ix + W, iy, x + w, iy + H, top, bottom);
            g.m_280024_(x, iy + H, x + w, y + h, bottom, bottom);
            SynthUi.edge(g, x, y, w, h, 0, 0, SynthUi.alpha(accent, 0.55f));
            // A fainter frame around the page itself.
            SynthUi.edge(g, ix - 1, iy - 1, 236, 171, 0, 0, SynthUi.alpha(accent, 0.30f));
            SynthUi.brackets(g, x + 2, y + 2, w - 4, h - 4, 6, SynthUi.alpha(accent, 0.9f));

            // Title: the chosen name, or the variant's title, with a pulsing underline.
            float pulse = 0.6f + 0.4f * Mth.m_14031_(time * 0.1f);
            SynthUi.diamond(g, x + 10, y + 9, 3, SynthUi.alpha(accent, 0.9f));
            SynthUi.diamond(g, x + 10, y + 9, 1, 0xFFF2FBFF);

            // An empty saved name falls back to the variant's title, or to "SYNTHEZOID" with no
            // body.
            String name = (SynthSelf.name.isEmpty() ? (body == null ? "SYNTHEZOID" : body.getVariant().title) : SynthSelf.name).toUpperCase(Locale.ROOT);
            SynthUi.text(g, font, SynthUi.fit(font, name, 150), x + 17, y + 5, SynthUi.lighten(accent, 0.45f));
            // The underline length follows the name's width capped at 150, the same limit used by
            // fit.
            g.m_280509_(x + 6, iy - 3, x + 22 + Math.min(150, font.m_92895_(name)), iy - 2, SynthUi.alpha(accent, 0.85f * pulse));
        });
    }

    // ---------------------------------------------------------------------------------- helpers

    /** {state, AARRGGBB colour} for an ability. */
    private static String[] state(Player player, String ability) {
        // Checks run in a fixed order: an active state wins over OFFLINE, which wins over COOLING
        // and NEED POWER.
        boolean failing = SynthSelf.failing > 0;
        switch (ability) {
            case "synth_beam" -> {
                AbilityInstance beam = AbilityUtil.getInstance(player, SynthPlayer.POWER, ability);
                if (beam != null && beam.isEnabled()) return new String[]{"FIRING", "FFFFD45A"};
                if (failing) return new String[]{"OFFLINE", "FFFF5A4A"};
                if (cooling(player, ability) > 0) return new String[]{"COOLING", "FF8A96A0"};
                // The 1,200 threshold matches the beam's cost to light in cost().
                return !SynthSelf.limitless() && SynthSelf.stored < 1_200 ? new String[]{"NEED POWER", "FFFF6A6A"} : new String[]{"HOLD", "FF7CF0A0"};
            }
            case "synth_projection" -> {
                return SynthSelf.projecting ? new String[]{"ON", "FFCFF4FF"} : new String[]{"OFF", "FF8A96A0"};
            }
            case "synth_phase", "synth_density" -> {
                EntitySynthezoid body = SynthSelf.body();
                boolean phase = "synth_phase".equals(ability);
                // A body already phased or dense shows that state even while failing.
                if (body != null && (phase ? body.isPhasing() : body.isDense())) {
                    return phase ? new String[]{"PHASED", "FFCFF4FF"} : new String[]{"DENSE", "FFC8CED8"};
                }
                if (failing) return new String[]{"OFFLINE", "FFFF5A4A"};
                // The 400 threshold matches the shift cost in cost().
                return !SynthSelf.limitless() && SynthSelf.stored < 400 ? new String[]{"NEED POWER", "FFFF6A6A"} : new String[]{"READY", "FF7CF0A0"};
            }
            case "synth_flight" -> {
                if (failing) return new String[]{"OFFLINE", "FFFF5A4A"};
                // Airborne means not on the ground; this check uses only that state.
                return !player.m_20096_() ? new String[]{"AIRBORNE", "FFDDF4FF"} : new String[]{"READY", "FF7CF0A0"};
            }
            default -> {
                // Any other id, synth_vibranium included, is shown as PASSIVE.
                return new String[]{"PASSIVE", "FFB49CFF"};
            }
        }
    }

    /** How much of its cooldown an ability has left, from 0 to 1. */
    private static float cooling(Player player, String ability) {
        AbilityInstance instance = AbilityUtil.getInstance(player, SynthPlayer.POWER, ability);
        // A missing instance or a max cooldown of 0 or less gives 0: a cooldown of 30 out of 120
        // gives 0.25.
        return instance == null || instance.maxCooldown <= 0
                ? 0f : Mth.m_14036_((float) instance.cooldown / instance.maxCooldown, 0f, 1f);
    }

    /** The body's power level: the variant's base plus the stone's bonus, at most ten. */
    static int powerLevel(EntitySynthezoid body, @Nullable EnumInfinityStone stone) {
        // WHITE_VISION starts at 5 and every other variant at 4.
        int base = body.getVariant() == EntitySynthezoid.Variant.WHITE_VISION ? 5 : 4;
        // The bonus is capped at 10 in total: 4 + 6 for POWER gives 10, 5 + 6 is capped to 10, and
        // 5 + 4 for MIND gives 9; with no default, the switch expression compiles only because it
        // names every constant of the enum.
        return stone == null ? base : Math.min(10, base + switch (stone) {
            case POWER -> 6;
            case SPACE, REALITY, TIME -> 5;
            case MIND, SOUL -> 4;
        });
    }

    private static String stoneTitle(@Nullable EnumInfinityStone stone) {
        // A null stone gives the generic title; otherwise "POWER" becomes "Power Stone".
        if (stone == null) return "Infinity Stone";
        return capital(stone.name()) + " Stone";
    }

    private static String capital(String s) {
        String n = s.toLowerCase(Locale.ROOT);
        // Lowercases the whole string, then uppercases the first letter: "STATUS" becomes
        // "Status".
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    private static ResourceLocation icon(String ability) {
        // Each ability id maps to eternity:textures/abilities/<id>.png.
        return new ResourceLocation("eternity", "textures/abilities/" + ability + ".png");
    }

    private static int healthColour(float hp) {
        // Above half health the colour is pale, above a quarter amber, and red otherwise: 0.3
        // gives amber.
        return hp > 0.5f ? 0xFFDDF4FF : hp > 0.25f ? 0xFFFFC060 : 0xFFFF4A4A;
    }

    private static int accent(EntitySynthezoid body) {
        // The accent is entry 1 of the body's palette, converted by SynthHud.rgb.
        return SynthHud.rgb(SynthFx.palette(body.palette())[1]);
    }

    private int[] setNameBox() {
        // The SET box lines up with the name field at y + 20 and starts 4 pixels past the field's
        // right edge at 166.
        return new int[]{this.ox + PX + 170, this.oy + PY + 20, 26, 12};
    }

    private int[] setFaceBox() {
        // Same column as the name's SET box, in line with the face field at y + 48.
        return new int[]{this.ox + PX + 170, this.oy + PY + 48, 26, 12};
    }

    private int[] projectBox() {
        // The PROJECT button sits under the face panel.
        return new int[]{this.ox + PX + 8, this.oy + PY + 62, 52, 12};
    }

    private int[] armorBodyBox() {
        // The two armour toggles share a row at y + 94, side by side.
        return new int[]{this.ox + PX + 14, this.oy + PY + 94, 80, 15};
    }

    private int[] armorFaceBox() {
        return new int[]{this.ox + PX + 100, this.oy + PY + 94, 96, 15};
    }

    private int[] lookBox() {
        // The look toggle sits under the projection armour toggle, in the same column.
        return new int[]{this.ox + PX + 100, this.oy + PY + 117, 96, 15};
    }

    private static boolean inside(double mouseX, double mouseY, int[] b) {
        return inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Bounds are half-open: x counts as inside and x + w does not.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Whether the mouse is over the whole drawn field around the box. */
    private static boolean over(EditBox box, double mouseX, double mouseY) {
        // The range mirrors field's frame, from 4 left of the box to 88 right and from 2 above to
        // 10 below, a 92 by 12 area.
        return mouseX >= box.m_252754_() - 4 && mouseX < box.m_252754_() + 88 && mouseY >= box.m_252907_() - 2 && mouseY < box.m_252907_() + 10;
    }

    // --------------------------------------------------------------------------------- input

    public void mouseClicked(double mouseX, double mouseY, int button) {
        // The rail is answered first, from every page.
        if (inside(mouseX, mouseY, this.ox, this.oy, RAIL_W, H)) {
            // The index uses the rail's 30 pixel spacing; a click 40 pixels down gives 36 / 30 =
            // 1, ABILITIES, and the cast truncates toward zero, so the top 4 pixels also give 0,
            // STATUS.
            int i = (int) ((mouseY - this.oy - 4) / 30);
            if (button == 0 && i >= 0 && i < Page.values().length && Page.values()[i] != this.page) {
                choose(Page.values()[i]);
            }
            // Every click in the rail ends here, whatever the button or page.
            return;
        }

        // On IDENTITY every click sets focus from the hit test, so clicking anywhere else
        // unfocuses both boxes.
        if (this.page == Page.IDENTITY) {
            boolean name = over(this.nameBox, mouseX, mouseY);
            boolean face = over(this.faceBox, mouseX, mouseY);
            this.nameBox.m_93692_(name);
            this.faceBox.m_93692_(face);
            if (name) {
                // A click on a box is passed to it with any mouse button, and nothing else handles
                // it.
                this.nameBox.m_6375_(mouseX, mouseY, button);
                return;
            }
            if (face) {
                this.faceBox.m_6375_(mouseX, mouseY, button);
                return;
            }
        }
        if (button != 0) return;

        switch (this.page) {
            case POWER -> {
                // Take a cell out of its bay.
                for (int i = 0; i < 4; i++) {
                    // Bay boxes are rebuilt from the same constants power() draws with; only
                    // filled bays react, and action 6 carries the bay index.
                    if (!SynthSelf.cells[i].m_41619_() && inside(mouseX, mouseY, this.ox + PX + 10 + i * 34, this.oy + PY + BAY_Y, NODE, NODE)) {
                        send(6, String.valueOf(i));
                        return;
                    }
                }
                // Set a carried cell into a bay.
                for (int[] c : this.carried) {
                    if (inside(mouseX, mouseY, c[1], c[2], 16, 16)) {
                        send(5, String.valueOf(c[0]));
                        return;
                    }
                }
            }
            case IDENTITY -> {
                // The SET buttons go through rename and setFace, which send only on a change; the
                // other controls send action codes 2, 3, 4 and 7 with no text.
                if (inside(mouseX, mouseY, setNameBox())) rename();
                else if (inside(mouseX, mouseY, setFaceBox())) setFace();
                else if (inside(mouseX, mouseY, projectBox())) send(2, "");
                else if (inside(mouseX, mouseY, armorBodyBox())) send(3, "");
                else if (inside(mouseX, mouseY, armorFaceBox())) send(4, "");
                else if (inside(mouseX, mouseY, lookBox())) send(7, "");
            }
            default -> {
            }
        }
    }

    /** Switch to another page, dropping focus from the boxes. */
    private void choose(Page next) {
        // Choosing a page updates both this tab and the static remembered page, then restarts the
        // reveal.
        this.page = next;
        remembered = next;
        this.shownAt = InfinityStonesTab.now();
        // Hover values are cleared so eased amounts from the old page do not carry over.
        this.hover.clear();
        this.nameBox.m_93692_(false);
        this.faceBox.m_93692_(false);
        // Pitch rises with the page: 0.9 for STATUS up to 1.2 for IDENTITY, at volume 0.8.
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(SoundEvents.f_144243_, 0.9f + next.ordinal() * 0.1f, 0.8f));
    }

    boolean typing() {
        // True while either box has focus.
        return this.nameBox.m_93696_() || this.faceBox.m_93696_();
    }

    boolean keyPressed(int key, int scan, int modifiers) {
        // The name box takes precedence if both somehow report focus.
        EditBox box = this.nameBox.m_93696_() ? this.nameBox : this.faceBox.m_93696_() ? this.faceBox : null;
        if (box == null) return false;
        // 257 and 335: Enter and keypad Enter; 256: Escape.
        if (key == 257 || key == 335) {
            // Enter submits the focused box and then drops focus, whether or not anything was
            // sent.
            if (box == this.nameBox) rename();
            else setFace();
            box.m_93692_(false);
        } else if (key == 256) {
            box.m_93692_(false);
        } else {
            box.m_7933_(key, scan, modifiers);
        }
        // Every key is consumed while a box is focused, so the screen never sees keys during
        // typing.
        return true;
    }

    boolean charTyped(char c, int modifiers) {
        EditBox box = this.nameBox.m_93696_() ? this.nameBox : this.faceBox.m_93696_() ? this.faceBox : null;
        if (box == null) return false;
        // Characters are passed to the box; its own filter and length limit decide whether they
        // are kept.
        box.m_5534_(c, modifiers);
        return true;
    }

    private void rename() {
        // The trimmed name is sent as action 0, but only when non-empty and different from the
        // saved name.
        if (changed(this.nameBox, SynthSelf.name, true)) send(0, this.nameBox.m_94155_().trim());
    }

    private void setFace() {
        // The trimmed face is sent as action 1 and may be empty.
        if (changed(this.faceBox, SynthSelf.projectAs, false)) send(1, this.faceBox.m_94155_().trim());
    }

    private void send(int action, String text) {
        // Each action plays a short click at pitch 1.4 and volume 0.35 before the message goes
        // out.
        this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                SoundEvents.f_12490_.get(), 1.4f, 0.35f));
        EternityNetwork.sendToServer(new MsgSynthSelfAct(action, text));
    }

    /**
     * Puts this tab in place of Palladium's own tab for the Synthezoid power, and passes typing
     * to its boxes while it is the selected tab.
     */
    public static final class Events {
        /**
         * The private constructor leaves EVENTS as the only instance.
         */
        private Events() {
        }

        @Nullable
        private static SynthezoidTab open(Screen screen) {
            // Returns the tab only when it is the selected tab of a PowersScreen, so input goes to
            // it only while its page is showing.
            return screen instanceof PowersScreen powers && powers.selectedTab instanceof SynthezoidTab tab ? tab : null;
        }

        /**
         * Low priority makes this run after listeners at default priority on the same event.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public void swapIn(ScreenEvent.Init.Post event) {
            if (!(event.getScreen() instanceof PowersScreen screen)) return;
            // The accessor exposes the screen's tab list, and set() replaces in place, keeping the
            // replaced tab's type and index.
            List<PowerTab> tabs = ((PowersScreenAccessor) screen).eternity$getTabs();
            for (int i = 0; i < tabs.size(); i++) {
                PowerTab tab = tabs.get(i);
                // A tab already replaced is left alone, so repeated Init events do not replace it
                // again.
                if (tab instanceof SynthezoidTab) continue;
                IPowerHolder holder = ((PowerTabAccessor) tab).eternity$getPowerHolder();
                // Only tabs whose holder's power id equals SynthPlayer.POWER are replaced.
                if (holder == null || !SynthPlayer.POWER.equals(holder.getPower().getId())) continue;

                SynthezoidTab ours = new SynthezoidTab(Minecraft.m_91087_(), screen, tab.getType(), tab.getIndex(), holder);
                tabs.set(i, ours);
                // Hand the selection over if the replaced tab was open.
                if (screen.selectedTab == tab) {
                    // The old tab is closed and the new one opened as in a normal tab switch,
                    // which also starts the new tab's reveal.
                    tab.onClosed();
                    screen.selectedTab = ours;
                    ours.onOpened();
                }
            }
        }

        @SubscribeEvent
        public void key(ScreenEvent.KeyPressed.Pre event) {
            SynthezoidTab tab = open(event.getScreen());
            // The event is cancelled only when the tab took the key, that is while one of its
            // boxes is focused.
            if (tab != null && tab.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void type(ScreenEvent.CharacterTyped.Pre event) {
            SynthezoidTab tab = open(event.getScreen());
            // Characters are cancelled under the same rule, so typed text never reaches the
            // screen's own handlers.
            if (tab != null && tab.charTyped(event.getCodePoint(), event.getModifiers())) {
                event.setCanceled(true);
            }
        }
    }
}
