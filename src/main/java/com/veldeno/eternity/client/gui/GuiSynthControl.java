/*
 * Client screen that lists the player's linked synthezoids in a scrolling rail and shows a detail
 * page for the selected one: its model, a report grid and order buttons. Server rosters come in
 * through the static receive, which either refreshes the open screen or opens a new one when the
 * message asks for it. While open, the screen polls for a refresh every ten ticks and closes
 * itself once forty ticks pass with no reply. Each frame rebuilds the tooltip list from hit tests,
 * and clicks reuse the same layout boxes to send MsgSynthAct orders. The mutable state is the
 * selection, a rename edit box and a shutdown hold timer, and choose, finishRenaming and the tick
 * keep them consistent.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.render.SynthFx;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthAct;
import com.veldeno.eternity.network.MsgSynthMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The synthezoid link: a rail of every synthezoid linked to you, with one
 * switch that recalls all of them in range, and a page for the chosen one
 * showing its model, its state, its chip and stone, and its orders.
 *
 * The screen asks the server for a fresh roster while it is open and closes
 * itself when none comes. Rename is edited in place in the header, and
 * shutting one down is held rather than clicked.
 */
@OnlyIn(Dist.CLIENT)
public class GuiSynthControl extends Screen {

    /**
     * Colours are ARGB with a full alpha byte, so they can be filled directly or faded through
     * SynthUi.alpha as elements reveal.
     */
    private static final int BLUE = 0xFF5EC8FF;
    private static final int CYAN = 0xFF8FF4FF;
    private static final int MUTED = 0xFF8AA0B4;
    private static final int FAINT = 0xFF4A5A6C;
    private static final int RED = 0xFFE5484D;
    private static final int GREEN = 0xFF5BD68A;
    private static final int AMBER = 0xFFFFB347;
    /** How long holding shutdown takes, in milliseconds. */
    private static final long SHUTDOWN_HOLD = 800;

    /**
     * One shared icon stack, built when the class loads from the registered glasses item and drawn
     * beside the title.
     */
    private static final ItemStack GLASSES = new ItemStack(EternityItems.SYNTH_GLASSES.get());

    /**
     * Fixed window size in GUI pixels; init centres it, so on a screen narrower or shorter than
     * this, left or top becomes negative.
     */
    private static final int WW = 300;
    private static final int WH = 196;

    // Window interior, in screen pixels, from the top-left corner.
    private static final int IX = 8;
    /**
     * With these values the interior is 284 by 170 pixels, 8 in from the sides and 18 down, which
     * leaves a title strip above it.
     */
    private static final int IY = 18;
    private static final int IW = WW - 2 * IX;
    private static final int IH = WH - 26;

    /**
     * Each rail row takes PITCH pixels but only the top PITCH - 2 respond to the cursor, which
     * leaves a 2 pixel gap between rows.
     */
    private static final int RAIL_W = 32;
    private static final int HEADER_H = 26;
    private static final int PITCH = 30;

    // The page, below the header, from the interior's corner.
    private static final int PX = RAIL_W + 1;
    /**
     * The page starts one pixel past the rail divider, which gives a 251 by 144 area under the 26
     * pixel header.
     */
    private static final int PY = HEADER_H;
    private static final int PW = IW - RAIL_W - 1;
    private static final int PH = IH - HEADER_H;

    /**
     * Replaced whole by receive. Its entries are also edited locally (projecting, staying, name)
     * so the page shows an order at once, before the next roster confirms it.
     */
    private MsgSynthMenu menu;
    /**
     * Kept as an id rather than an index so it survives reordering; entry() resolves it and yields
     * null once the id is no longer listed.
     */
    @Nullable private UUID selected;
    /** Top-left corner of the window. */
    private int left, top;
    /**
     * Screen-local tick counter. It drives the refresh cadence and is compared with updatedAt to
     * detect a stale roster.
     */
    private int ticks;
    /** The tick the roster was last seen fresh. */
    private int updatedAt;
    /**
     * Index of the first visible rail row; rail clamps it every frame to 0..size-rows and the
     * wheel handler clamps it the same way.
     */
    private int scroll;
    /**
     * -10 means not yet opened; init tests for anything below -5, so the opening sound and timing
     * happen once even when init runs again.
     */
    private float openedAt = -10;
    /**
     * Start of the page's staggered reveal: 0.36 after opening, and reset by choose whenever the
     * selection changes.
     */
    private float shownAt = -10;
    /** The health shown by the ghost bar, easing down to the real value. */
    private float ghost = -1;
    /**
     * Seconds since the previous frame, capped at 0.1 so a stall cannot make hover or ghost easing
     * jump; it is zero on the first frame because lastFrame starts at 0.
     */
    private float dt;
    private long lastFrame;
    /** When shutdown began being held, or -1. */
    private long holdSince = -1;
    /**
     * Eased hover values keyed by strings such as "rail/" plus an id, or "recall_all"; entries are
     * only ever added or updated.
     */
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Rebuilt every frame during rendering and drawn last, after the window transform is popped,
     * so tooltips are not squashed by the unfold.
     */
    private final List<Component> tip = new ArrayList<>();
    /**
     * Non-null only during a rename. It then gets clicks, keys and typed characters before the
     * screen does, and header draws it in place of the name.
     */
    @Nullable private EditBox renaming;

    /**
     * Selects the first entry when there is one; receive may override this with the server's focus
     * right after construction.
     */
    public GuiSynthControl(MsgSynthMenu menu) {
        super(Component.m_237113_("Synthezoid Link"));
        this.menu = menu;
        if (!menu.entries.isEmpty()) selected = menu.entries.get(0).id;
    }

    // ------------------------------------------------------------ State

    /** The newest roster, kept after the screen closes. */
    private static List<MsgSynthMenu.Entry> roster = List.of();

    /**
     * Static so other client code can read the last roster without the screen; it starts as an
     * empty immutable list.
     */
    public static List<MsgSynthMenu.Entry> roster() { return roster; }

    /** A fresh roster arrived from the server. */
    public static void receive(MsgSynthMenu menu) {
        // List.copyOf keeps later changes to menu.entries out of the stored list, but the Entry
        // objects themselves are shared, so local edits on the page show up here too.
        roster = List.copyOf(menu.entries);

        Minecraft mc = Minecraft.m_91087_();
        // focus is an index from the server. Any value outside 0..size-1 means no focus request;
        // for example, focus 3 with two entries gives null.
        UUID focus = menu.focus >= 0 && menu.focus < menu.entries.size()
                ? menu.entries.get(menu.focus).id : null;

        // An open link screen takes the new roster in place; stamping updatedAt here is the only
        // thing that keeps tick from closing it.
        if (mc.f_91080_ instanceof GuiSynthControl open) {
            open.menu = menu;
            open.updatedAt = open.ticks;
            // A focus request switches the selection with a sound and scrolls it into view.
            // Otherwise the selection is replaced only if its id vanished and there is something
            // else to pick.
            if (focus != null) {
                open.choose(focus, true);
                open.scrollTo(menu.focus);
            } else if (open.entry() == null && !menu.entries.isEmpty()) {
                open.choose(menu.entries.get(0).id, false);
            }
        } else if (menu.open) {
            // With no link screen open, a roster opens one only when its open flag is set, so late
            // refresh replies after closing just update the static roster.
            GuiSynthControl screen = new GuiSynthControl(menu);
            if (focus != null) {
                // Set directly, without choose's sound or reveal reset, because nothing has been
                // shown yet.
                screen.selected = focus;
                screen.scrollTo(menu.focus);
            }
            mc.m_91152_(screen);
        }
    }

    /**
     * Linear search of the current roster; returns null when nothing is selected or the selected
     * id was dropped.
     */
    @Nullable private MsgSynthMenu.Entry entry() {
        for (MsgSynthMenu.Entry e : menu.entries) {
            if (e.id.equals(selected)) return e;
        }
        return null;
    }

    // --------------------------------------------------------------- Opening

    @Override protected void m_7856_() {
        // Centres the window. For example, a 480 by 270 scaled screen gives left 90 and top 37,
        // since the integer division drops the half pixel.
        left = (f_96543_ - WW) / 2;
        top = (f_96544_ - WH) / 2;
        if (openedAt < -5) {
            openedAt = InfinityStonesTab.now();
            // The page reveal waits 0.36 after opening, so its elements start just after the 0.35
            // unfold completes.
            shownAt = openedAt + 0.36f;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.9f, 0.4f));
        }
    }

    @Override public void m_86600_() {
        // Runs once per game tick, so the 10 and 40 tick thresholds below are half a second and
        // two seconds.
        ticks++;

        // The roster feeding the rail is only as live as what we ask for.
        if (ticks % 10 == 0) EternityNetwork.sendToServer(new MsgSynthAct(0, null)); // refresh

        // No roster for two seconds: the host closed it or stopped answering.
        if (ticks - updatedAt > 40) {
            // Closes at the first tick where more than 40 have passed since the last reply; for
            // example, a reply at tick 100 is followed by polls at 110 to 140, and the screen
            // closes at 141 if none is answered.
            m_7379_();
            return;
        }

        // Ticks the edit box so its cursor keeps animating while a rename is open.
        if (renaming != null) renaming.m_94120_();

        MsgSynthMenu.Entry e = entry();
        // The shutdown order is sent only from here, once the button has been held SHUTDOWN_HOLD
        // ms. Clearing holdSince first makes one hold send exactly one order; with no selected
        // entry, the hold stays pending.
        if (holdSince >= 0 && System.currentTimeMillis() - holdSince >= SHUTDOWN_HOLD && e != null) {
            holdSince = -1;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11738_, 1.2f, 0.8f));
            EternityNetwork.sendToServer(new MsgSynthAct(3, e.id)); // shut down
        }
    }

    @Override public boolean m_7043_() {
        // The game keeps running behind the screen.
        return false;
    }

    // ----------------------------------------------------------------- Render

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background first, then the tooltip list is emptied so it only holds what this frame's
        // hit tests add.
        m_280273_(g);
        tip.clear();

        long clock = Util.m_137550_();
        // For example, a 16 ms frame gives dt 0.016, while a 500 ms hitch is capped at 0.1.
        dt = lastFrame == 0 ? 0 : Mth.m_14036_((clock - lastFrame) / 1000f, 0, 0.1f);
        lastFrame = clock;

        // One shared animation clock; openedAt, shownAt and every pulse and sweep below are
        // measured on it.
        float t = InfinityStonesTab.now();
        Font f = f_96547_;

        // The whole window unfolds from its middle as it opens.
        float open = InfinityStonesTab.easeOutBack(Mth.m_14036_((t - openedAt) / 0.35f, 0, 1));
        // Scales only vertically about the window's centre: move the centre to the origin, scale y
        // by open, then move back. The 0.02 floor keeps the scale from reaching zero at the start.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left + WW / 2f, top + WH / 2f, 0);
        g.m_280168_().m_85841_(1, Math.max(0.02f, open), 1);
        g.m_280168_().m_252880_(-(left + WW / 2f), -(top + WH / 2f), 0);

        window(g, f, t);

        int x = left + IX;
        int y = top + IY;
        g.m_280024_(x, y, x + IW, y + IH,
                SynthUi.mix(0xFF111921, BLUE, 0.08f), 0xFF06090C);

        // Motes are clipped to the page rectangle and drawn only once the unfold is nearly
        // complete.
        if (open >= 0.99f) {
            g.m_280588_(x + PX, y + PY, x + IW, y + IH);
            motes(g, x + PX, y + PY, PW, PH, t);
            g.m_280618_();
        }

        rail(g, f, x, y, mouseX, mouseY, t);

        // With no selection the header shows the empty roster title, and the page body becomes a
        // pulsing notice with a hint underneath.
        MsgSynthMenu.Entry e = entry();
        if (e == null) {
            header(g, f, null, x + PX, y, t);
            String none = "NO SYNTHEZOIDS LINKED";
            // The notice pulses between 0.3 and 0.9 alpha, three radians of phase per unit of t.
            float pulse = 0.6f + 0.3f * Mth.m_14031_(t * 3);
            g.m_280056_(f, none, x + PX + (PW - f.m_92895_(none)) / 2,
                    y + HEADER_H + (PH / 2) - 10, SynthUi.alpha(MUTED, pulse), false);
            String hint = "Build one round a Mind Chip or a chip you programmed.";
            SynthUi.small(g, f, hint, x + PX + (PW - SynthUi.smallWidth(f, hint)) / 2,
                    y + HEADER_H + PH / 2 + 4, FAINT);
        } else {
            header(g, f, e, x + PX, y, t);
            page(g, f, e, x + PX, y + HEADER_H, mouseX, mouseY, partialTick, t);
        }

        // Pops the unfold transform pushed before window, so everything after this is drawn
        // unscaled.
        g.m_280168_().m_85849_();

        // Tooltips wait until open is at least 1. The first line, the title, wraps at 400 pixels
        // and the rest at 180.
        if (!tip.isEmpty() && open >= 1) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (int i = 0; i < tip.size(); i++) {
                lines.addAll(f.m_92923_(tip.get(i), i == 0 ? 400 : 180));
            }
            g.m_280245_(f, lines, mouseX, mouseY);
        }
    }

    /** The window frame, its title and the roster count. */
    private void window(GuiGraphics g, Font f, float t) {
        int x = left, y = top;

        // A translucent shadow 3 pixels wider on every side, drawn before the opaque window
        // gradient.
        SynthUi.cut(g, x - 3, y - 3, WW + 6, WH + 6, 0, 0, 0x50000000, 0x50000000);
        g.m_280024_(x, y, x + WW, y + WH,
                SynthUi.mix(0xFA111921, BLUE, 0.06f), 0xFA080C10);
        SynthUi.edge(g, x, y, WW, WH, 0, 0, SynthUi.alpha(BLUE, 0.55f));
        SynthUi.edge(g, x + IX - 1, y + IY - 1, IW + 2, IH + 2, 0, 0, SynthUi.alpha(BLUE, 0.3f));
        SynthUi.brackets(g, x + 2, y + 2, WW - 4, WH - 4, 6, SynthUi.alpha(BLUE, 0.9f));

        // The glasses icon, with a pulsing glow.
        int gx = x + IX + 5;
        int gy = y + 9;
        // The glow radius breathes between 8 and 10 around the icon's centre, and the item is
        // drawn 8 pixels up and left so a 16 pixel icon centres on it.
        InfinityStonesTab.glow(g, gx, gy, 9 + Mth.m_14031_(t * 2), 0x5EC8FF, 0.45f);
        g.m_280480_(GLASSES, gx - 8, gy - 8);

        SynthUi.text(g, f, "SYNTHEZOID LINK", x + 23, y + 5, SynthUi.lighten(BLUE, 0.45f));
        float pulse = 0.6f + 0.4f * Mth.m_14031_(t * 2);
        // The underline runs from x+6 to 20 pixels past the title's width, its alpha pulsing
        // between 0.17 and 0.85.
        g.m_280509_(x + 6, y + IY - 3, x + 26 + f.m_92895_("SYNTHEZOID LINK"), y + IY - 2,
                SynthUi.alpha(BLUE, 0.85f * pulse));

        // Loaded entries count as in range; five linked with two loaded reads "5 LINKED  //  2 IN
        // RANGE".
        int inRange = 0;
        for (MsgSynthMenu.Entry e : menu.entries) inRange += e.loaded ? 1 : 0;
        String count = menu.entries.size() + " LINKED  //  " + inRange + " IN RANGE";
        SynthUi.small(g, f, count, x + WW - 8 - SynthUi.smallWidth(f, count), y + 7,
                SynthUi.alpha(SynthUi.lighten(BLUE, 0.2f), 0.8f));
    }

    /** Quiet motes drifting up through the page. */
    private static void motes(GuiGraphics g, int x, int y, int w, int h, float t) {
        // Each of the 18 motes takes three fixed hash values, for column, speed and phase, so
        // positions depend only on t and the index and need no stored state.
        for (int i = 0; i < 18; i++) {
            float a = InfinityStonesTab.hash(i * 3 + 11);
            float b = InfinityStonesTab.hash(i * 3 + 12);
            float c = InfinityStonesTab.hash(i * 3 + 13);
            float speed = 3 + b * 7;
            float mx = x + a * w + Mth.m_14031_(t * 0.6f + i) * 5;
            // Rises at 3 to 10 pixels per unit of t and wraps over h+12, leaving 6 above the top
            // and re-entering 6 below the bottom; a 144 pixel page gives a 156 pixel cycle.
            float my = y + h + 6 - ((t * speed + c * (h + 12)) % (h + 12));
            // Alpha drifts between 0.08 and 0.24, and each mote is offset in phase by its index.
            float alpha = 0.08f + 0.16f * (0.5f + 0.5f * Mth.m_14031_(t * 1.7f + i * 1.3f));
            InfinityStonesTab.glow(g, mx, my, 2.5f + c * 2.5f, 0x5EC8FF, alpha);
        }
    }

    /** How far the i-th element of the page has revealed, staggered after it was shown. */
    private float reveal(int i, float t) {
        // Element i starts 0.05 after the one before and takes 0.3 to fill; element 9 starts 0.45
        // after shownAt and is complete at 0.75.
        return Mth.m_14036_((t - shownAt - i * 0.05f) / 0.3f, 0, 1);
    }

    /** Hover state for a key, eased toward over or not. */
    private float hovered(String key, boolean over) {
        float v = hover.getOrDefault(key, 0f);
        // Moves dt*14 of the remaining way each frame, capped at a full step; at 60 frames per
        // second that is about 23 percent per frame. A key must be read every frame for its value
        // to keep easing.
        v += ((over ? 1f : 0f) - v) * Math.min(1, dt * 14);
        hover.put(key, v);
        return v;
    }

    // ------------------------------------------------------------------ Rail

    /** Rows visible in the rail at once. */
    private int rows() { return 4; }

    /**
     * Draws the visible rows starting at scroll, then the scroll thumb and the recall-all control,
     * and adds tooltips for whatever is under the cursor; the click handler uses the same row
     * geometry.
     */
    private void rail(GuiGraphics g, Font f, int x, int y, int mouseX, int mouseY, float t) {
        g.m_280509_(x, y, x + RAIL_W, y + IH, 0xB00A0E12);
        g.m_280509_(x + RAIL_W, y, x + RAIL_W + 1, y + IH, SynthUi.alpha(BLUE, 0.55f));

        int rows = rows();
        // Clamped every frame so a shrinking roster cannot leave scroll past the last full page;
        // six entries with four rows allow 0 to 2.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, menu.entries.size() - rows));

        for (int i = scroll; i < Math.min(menu.entries.size(), scroll + rows); i++) {
            MsgSynthMenu.Entry e = menu.entries.get(i);
            int sy = y + 4 + (i - scroll) * PITCH;
            int cx = x + RAIL_W / 2;
            int cy = sy + 11;

            boolean chosen = e.id.equals(selected);
            boolean over = inside(mouseX, mouseY, x, sy, RAIL_W, PITCH - 2);
            // The chosen row is eased toward full hover, so its light stays enlarged while the
            // cursor is elsewhere.
            float h = hovered("rail/" + e.id, over || chosen);
            int body = variantColour(e);
            int rgb = body & 0xFFFFFF;
            // Each visible row pops in 0.05 after the one above it, starting 0.1 after opening,
            // with a back-ease overshoot.
            float pop = InfinityStonesTab.easeOutBack(
                    Mth.m_14036_((t - openedAt - 0.1f - (i - scroll) * 0.05f) / 0.3f, 0, 1));

            // The chosen one sits in a well of its own colour, lifted off the rail.
            if (chosen) {
                InfinityStonesTab.glow(g, cx, cy, 15 + 2 * Mth.m_14031_(t * 2.4f), rgb, 0.5f);
                // A 2 pixel bar in the variant colour marks the chosen row at the rail's left
                // edge.
                g.m_280509_(x, sy, x + 2, sy + 22, body);
            } else if (over) {
                InfinityStonesTab.glow(g, cx, cy, 13, rgb, 0.28f);
            }

            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy + (chosen ? Mth.m_14031_(t * 2) * 0.8f : 0), 0);
            // The light scales between 0.85 and 1.1 with hover, times the pop-in.
            float scale = pop * (0.85f + 0.25f * h);
            g.m_280168_().m_85841_(scale, scale, 1);

            // A faceted light in its own colour, drawn dark when it is not loaded.
            int lit = e.loaded ? body : SynthUi.mix(body, 0xFF20262C, 0.7f);
            SynthUi.diamond(g, 0, 0, 7, 0xFF080B0F);
            SynthUi.diamond(g, 0, 0, 6, SynthUi.darken(lit, 0.4f));
            SynthUi.diamond(g, 0, 0, 4, lit);
            SynthUi.diamond(g, 0, 0, 1, e.loaded ? 0xE0FFFFFF : 0x60FFFFFF);
            // The red slash appears only for a loaded OFFLINE one; unloaded ones already show a
            // darkened light.
            if (e.state == EntitySynthezoid.State.OFFLINE.ordinal() && e.loaded) {
                g.m_280509_(-5, -1, 6, 1, RED);
            }
            g.m_280168_().m_85849_();

            // Health, under its light.
            float health = Mth.m_14036_(e.health / Math.max(1, e.maxHealth), 0, 1);
            // The share above divides by at least 1, so a zero max health cannot divide by zero.
            // The bar width grows with the pop-in, and unloaded entries get a faded fill.
            int bx = x + 5;
            int bw = RAIL_W - 10;
            int by = sy + 21;
            g.m_280509_(bx, by, bx + bw, by + 2, 0xFF161C22);
            g.m_280509_(bx, by, bx + Math.round(bw * health * pop), by + 2,
                    e.loaded ? healthColour(health) : SynthUi.alpha(healthColour(health), 0.35f));

            if (over) {
                // A row's tooltip is its name in its colour and bold, then its state in its state
                // colour, then its distance.
                tip.add(Component.m_237113_(displayName(e)).m_130938_(s -> s.m_178520_(rgb).m_131136_(true)));
                tip.add(Component.m_237113_(stateName(e)).m_130938_(s -> s.m_178520_(stateColour(e) & 0xFFFFFF)));
                tip.add(Component.m_237113_(distanceText(e)).m_130940_(ChatFormatting.GRAY));
            }
        }

        // A scroll thumb when there are more than fit.
        if (menu.entries.size() > rows) {
            // The track covers four rows less 4 pixels, 116 in all. With eight entries the thumb
            // is 58 long, and scroll 4 out of a maximum 4 moves it down the remaining 58.
            int track = rows * PITCH - 4;
            int thumb = Math.max(8, track * rows / menu.entries.size());
            int ty = y + 4 + (track - thumb) * scroll / Math.max(1, menu.entries.size() - rows);
            g.m_280509_(x + RAIL_W - 2, ty, x + RAIL_W - 1, ty + thumb, SynthUi.alpha(BLUE, 0.7f));
        }

        // Recall all: falling chevrons, lit only when some synthezoid can come.
        int[] all = recallAllBox();
        // Hover eases up only while some synthezoid can come, so a disabled control never
        // brightens.
        boolean any = anyCanCome();
        boolean over = inside(mouseX, mouseY, all);
        float h = hovered("recall_all", over && any);
        int cx = all[0] + all[2] / 2;
        int cy = all[1] + all[3] / 2;

        // A faint rule 3 pixels above the box separates recall-all from the rows.
        g.m_280509_(x + 4, all[1] - 3, x + RAIL_W - 4, all[1] - 2, SynthUi.alpha(BLUE, 0.2f));
        if (any) InfinityStonesTab.glow(g, cx, cy, 11 + 3 * h, 0x5EC8FF, 0.2f + 0.3f * h);

        int c = any ? SynthUi.alpha(BLUE, 0.6f + 0.4f * h) : FAINT;
        for (int k = 0; k < 3; k++) {
            // Each chevron's brightness peaks at phase 0.5, and the three are a third of a cycle
            // apart, so the lit one steps downward.
            float phase = (t * 1.5f + k * 0.33f) % 1f;
            int a = any ? SynthUi.alpha(c, 0.4f + 0.6f * (1 - Math.abs(phase - 0.5f) * 2)) : c;
            int oy = cy - 5 + k * 4;
            // Each chevron is a V of four one-pixel steps per side, meeting at the bottom.
            for (int s = 0; s < 4; s++) {
                g.m_280509_(cx - 4 + s, oy + s, cx - 3 + s, oy + s + 1, a);
                g.m_280509_(cx + 3 - s, oy + s, cx + 4 - s, oy + s + 1, a);
            }
        }

        if (over) {
            tip.add(Component.m_237113_("Recall all").m_130938_(s -> s.m_178520_(0x5EC8FF)));
            tip.add(Component.m_237113_(any
                            ? "Every synthezoid in range flies to you, through whatever is in its way."
                            : "None in range can come.")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * True when at least one entry is loaded and not OFFLINE; BOOT counts here, while the
     * per-entry orders also refuse BOOT.
     */
    private boolean anyCanCome() {
        for (MsgSynthMenu.Entry e : menu.entries) {
            if (e.loaded && e.state != EntitySynthezoid.State.OFFLINE.ordinal()) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- Header

    /** The chosen one's name, variant, mind or program, state and distance. */
    private void header(GuiGraphics g, Font f, @Nullable MsgSynthMenu.Entry e, int x, int y, float t) {
        int colour = e == null ? BLUE : variantColour(e);
        int rgb = colour & 0xFFFFFF;

        // A fixed alpha is ORed onto the rgb part only, so the header gradient is tinted by the
        // variant whatever the colour's own alpha.
        g.m_280024_(x, y, x + PW, y + HEADER_H, 0x60000000 | rgb, 0x08000000 | rgb);
        g.m_280509_(x, y + HEADER_H - 1, x + PW, y + HEADER_H, 0x80000000 | rgb);

        if (e == null) {
            g.m_280614_(f, Component.m_237113_("ROSTER").m_130940_(ChatFormatting.BOLD),
                    x + 6, y + 4, SynthUi.lighten(BLUE, 0.35f), true);
            SynthUi.small(g, f, "Nothing answers to you yet", x + 6, y + 15, 0xFFB8C4CE);
            return;
        }

        // Slides in as the selection is revealed.
        float in = InfinityStonesTab.easeOutCubic(reveal(0, t));
        // Slides in from 6 pixels to 0 as the first reveal eases in.
        int slide = Math.round((1 - in) * 6);

        if (renaming != null) {
            // While renaming, the edit box is moved to the header every frame and drawn in a
            // framed well; the mouse is passed as 0,0.
            SynthUi.cut(g, x + 4, y + 2, 128, 12, 3, 0, 0xFF030507, 0xFF06090C);
            SynthUi.edge(g, x + 4, y + 2, 128, 12, 3, 0, SynthUi.alpha(CYAN, 0.9f));
            renaming.m_252865_(x + 8);
            renaming.m_253211_(y + 4);
            renaming.m_88315_(g, 0, 0, 0);
        } else {
            // The name is uppercased and fitted to 140 pixels; an empty name falls back to the
            // variant title through displayName.
            g.m_280614_(f, Component.m_237113_(SynthUi.fit(f, displayName(e).toUpperCase(Locale.ROOT), 140))
                            .m_130940_(ChatFormatting.BOLD),
                    x + 6 - slide, y + 4, SynthUi.alpha(SynthUi.lighten(colour, 0.35f), in), true);
        }

        // A set program takes precedence over a mind here; with neither, the line reads NO
        // PROGRAM.
        String sub = variant(e).title.toUpperCase(Locale.ROOT) + " // "
                + (e.program.isEmpty()
                        ? (e.mind.isEmpty() ? "NO PROGRAM" : "MIND OF " + e.mind.toUpperCase(Locale.ROOT))
                        : "PROGRAM " + e.program.toUpperCase(Locale.ROOT));
        SynthUi.small(g, f, SynthUi.fit(f, sub, 200), x + 6 - slide, y + 16,
                SynthUi.alpha(0xFFB8C4CE, in));

        // The state in the corner, flashing while it is offline or badly hurt.
        String state = stateName(e);
        int sc = stateColour(e);
        // Urgent only when loaded and either OFFLINE or under a quarter of max health.
        boolean urgent = e.loaded && (e.state == EntitySynthezoid.State.OFFLINE.ordinal()
                || e.health / Math.max(1, e.maxHealth) < 0.25f);
        // (t*3)%1 below 0.5 lightens the state text for the first half of each third of a time
        // unit, giving the flash.
        int shown = urgent && ((t * 3) % 1) < 0.5f ? SynthUi.lighten(sc, 0.3f) : sc;
        g.m_280056_(f, state, x + PW - 6 - f.m_92895_(state), y + 4, shown, true);
        String far = shortDistance(e).toUpperCase(Locale.ROOT);
        SynthUi.small(g, f, far, x + PW - 6 - SynthUi.smallWidth(f, far), y + 16,
                SynthUi.alpha(SynthUi.lighten(BLUE, 0.25f), 0.9f));
    }

    // ------------------------------------------------------------------ Page

    private void page(GuiGraphics g, Font f, MsgSynthMenu.Entry e, int x, int y,
                      int mouseX, int mouseY, float partialTick, float t) {
        // Draws the model panel, health gauge, report grid and orders for one entry, then adds
        // tooltips for the order under the cursor.
        int colour = variantColour(e);
        int rgb = colour & 0xFFFFFF;
        // Feeds both bars. After damage the ghost falls 0.4 of the bar per second, so dropping
        // from 0.9 to a share of 0.5 takes one second; any rise snaps the ghost up at once, and so
        // does a reset to -1.
        float share = Mth.m_14036_(e.health / Math.max(1, e.maxHealth), 0, 1);

        // The ghost bar jumps up with health and eases down after it.
        if (ghost < 0 || share > ghost) ghost = share;
        else ghost = Math.max(share, ghost - dt * 0.4f);

        // The model panel on the left.
        int ax = x + 6;
        int ay = y + 6;
        int aw = 74;
        // A 74 by 132 panel; the feet line sits 20 above its bottom, leaving room for the health
        // gauge.
        int ah = 132;
        float appear = reveal(0, t);

        SynthUi.cut(g, ax, ay, aw, ah, 4, 4, 0xFF05080B, SynthUi.mix(0xFF080C10, colour, 0.1f));
        SynthUi.edge(g, ax, ay, aw, ah, 4, 4, SynthUi.alpha(BLUE, 0.35f * appear));
        SynthUi.brackets(g, ax + 2, ay + 2, aw - 4, ah - 4, 5, SynthUi.alpha(BLUE, 0.8f * appear));

        // The floor it stands on.
        int feet = ay + ah - 20;
        int cx = ax + aw / 2;
        InfinityStonesTab.glow(g, cx, feet, 26, rgb, 0.35f * appear);
        g.m_280509_(cx - 20, feet, cx + 21, feet + 1, SynthUi.alpha(colour, 0.5f * appear));

        // Looks up the live entity by its network id in the client level; a negative id or missing
        // level gives no model, and so does an entity of another type.
        Entity found = e.entityId >= 0 && f_96541_.f_91073_ != null ? f_96541_.f_91073_.m_6815_(e.entityId) : null;
        if (found instanceof EntitySynthezoid synth && appear > 0.05f) {
            // The live model, looking toward the cursor.
            int scale = Math.max(1, Math.round(40 * InfinityStonesTab.easeOutBack(appear)));
            g.m_280588_(ax + 1, ay + 1, ax + aw - 1, ay + ah - 1);
            try {
                // The look offsets are the cursor's distance from the feet and from a point 62
                // pixels above them, so the model turns toward the cursor.
                InventoryScreen.m_274545_(g, cx, feet, scale,
                        cx - mouseX, feet - 62 - mouseY, synth);
            } catch (RuntimeException ignored) {
                // A failing render is skipped rather than closing the screen.
            }
            g.m_280618_();
        } else {
            // Docked wins over loaded, so a loaded but docked one still reads as asleep.
            String lost = e.docked ? "ASLEEP IN ITS CHAMBER"
                    : e.loaded ? "OUT OF SIGHT" : "SIGNAL LOST";
            float pulse = 0.5f + 0.3f * Mth.m_14031_(t * 3);
            SynthUi.small(g, f, lost, cx - SynthUi.smallWidth(f, lost) / 2,
                    ay + ah / 2 - 8, SynthUi.alpha(MUTED, pulse * appear));
        }

        // A single scanline sweeping the panel.
        int scan = ay + 3 + (int) ((t * 22) % (ah - 6));
        // The scanline moves 22 pixels per time unit and wraps after ah-6 pixels, staying inside
        // the panel's inset.
        g.m_280509_(ax + 2, scan, ax + aw - 2, scan + 1, SynthUi.alpha(BLUE, 0.15f));

        // Health, with the ghost behind it.
        int ix = ax + 5;
        int iw = aw - 10;
        int iy = ay + ah - 12;
        g.m_280509_(ix - 1, iy - 1, ix + iw + 1, iy + 5, 0xFF030507);
        // The ghost strip is drawn before the gauge, and its width is scaled by the reveal.
        g.m_280509_(ix, iy, ix + Math.round(iw * ghost * appear), iy + 4, 0x90CFE8FF);
        SynthUi.gauge(g, ix, iy, iw, 4, share * InfinityStonesTab.easeOutCubic(appear), 10,
                healthColour(share), 0xFF161C22);

        if (inside(mouseX, mouseY, ax, ay, aw, ah)) {
            // Integrity is shown rounded to whole numbers, for example 12.6 of 40 as "Integrity 13
            // / 40".
            tip.add(Component.m_237113_(String.format(Locale.ROOT, "Integrity %.0f / %.0f",
                    e.health, e.maxHealth)).m_130938_(s -> s.m_178520_(rgb)));
            if (!e.loaded) {
                tip.add(Component.m_237113_("Last seen " + distanceText(e) + ".")
                        .m_130940_(ChatFormatting.GRAY));
            } else {
                tip.add(Component.m_237113_("Its gaze follows your cursor.").m_130940_(ChatFormatting.GRAY));
            }
        }

        // The report, in two columns on the right.
        int rx = x + 88;
        // Two 77 pixel columns with a 6 pixel gap, starting 88 in from the page edge; rows are 20
        // apart and end 3 pixels short of the page width.
        int cw = 77;

        String stone = stoneName(e);

        // Only the OFFLINE state gets a tooltip line, and its text depends on whether the chip is
        // still seated.
        stat(g, f, rx, y + 6, cw, "STATE", stateName(e), stateColour(e),
                reveal(1, t), mouseX, mouseY,
                e.state == EntitySynthezoid.State.OFFLINE.ordinal()
                        ? (e.hasChip ? "Its head stands open. The chip can be taken out."
                        : "Its head is open and empty. Anyone could slip a chip in.") : null);
        stat(g, f, rx + cw + 6, y + 6, cw, "TARGET",
                e.target.isEmpty() ? "None" : e.target,
                e.target.isEmpty() ? FAINT : RED,
                reveal(2, t), mouseX, mouseY, null);

        stat(g, f, rx, y + 26, cw, "RANGE", shortDistance(e),
                e.loaded ? 0xFFF2FBFF : FAINT, reveal(3, t), mouseX, mouseY, distanceText(e));
        // The cell drops " Stone" from the item name to fit, while the tooltip keeps the full
        // name.
        stat(g, f, rx + cw + 6, y + 26, cw, "STONE",
                stone.isEmpty() ? "None" : stone.replace(" Stone", ""),
                stone.isEmpty() ? FAINT : stoneColour(e), reveal(4, t), mouseX, mouseY,
                stone.isEmpty() ? null : stone + " in its brow");

        // Armour is known only for loaded ones; otherwise it shows a question mark.
        stat(g, f, rx, y + 46, cw, "ARMOUR", e.loaded ? String.valueOf(e.armor) : "?",
                0xFFF2FBFF, reveal(5, t), mouseX, mouseY, null);
        // In this tooltip a mind takes precedence over a program, and with neither there is no
        // extra line.
        stat(g, f, rx + cw + 6, y + 46, cw, "CHIP",
                e.hasChip ? "Seated" : "Removed",
                e.hasChip ? GREEN : RED,
                reveal(6, t), mouseX, mouseY,
                e.mind.isEmpty() ? (e.program.isEmpty() ? null : "Runs the program " + e.program)
                        : "Holds the mind of " + e.mind);

        // Orders.
        boolean offline = e.state == EntitySynthezoid.State.OFFLINE.ordinal()
                || e.state == EntitySynthezoid.State.BOOT.ordinal();
        // Orders need one that is loaded and neither OFFLINE nor BOOT; the click handler repeats
        // the same test before acting.
        boolean can = e.loaded && !offline;

        // The rule and title over the orders, with why they are unavailable.
        float a7 = reveal(7, t);
        g.m_280509_(rx, y + 70, x + PW - 6, y + 71, SynthUi.alpha(BLUE, 0.18f * a7));
        fadeSmall(g, f, "ORDERS", rx, y + 74, SynthUi.lighten(BLUE, 0.3f), a7);
        // The docked label takes the place of the reason, and both wait until the seventh reveal
        // is past halfway.
        if (e.docked && a7 > 0.5f) {
            SynthUi.small(g, f, "IN ITS CHAMBER", x + PW - 6 - SynthUi.smallWidth(f, "IN ITS CHAMBER"),
                    y + 74, CYAN);
        } else if (!can && a7 > 0.5f) {
            String why = !e.loaded ? "OUT OF RANGE"
                    : (e.state == EntitySynthezoid.State.BOOT.ordinal() ? "BOOTING" : "OFFLINE");
            SynthUi.small(g, f, why, x + PW - 6 - SynthUi.smallWidth(f, why), y + 74, AMBER);
        }

        // Controls appear only once their reveal passes halfway, while the click handler takes
        // clicks on the same boxes without checking the reveal.
        if (reveal(8, t) > 0.5f) {
            toggle(g, f, followBox(), "FOLLOW", !e.staying, can, mouseX, mouseY, t);
            toggle(g, f, stayBox(), "STAY", e.staying, can, mouseX, mouseY, t);
            toggle(g, f, projectBox(), "PROJECT", e.projecting, can, mouseX, mouseY, t);
        }
        if (reveal(9, t) > 0.5f) {
            int[] r = recallBox();
            int[] s = shutdownBox();
            int[] n = renameBox();
            // When docked, the recall slot becomes WAKE and stays enabled even though can is
            // false.
            SynthUi.button(g, f, r[0], r[1], r[2], r[3], e.docked ? "WAKE" : "RECALL",
                    e.docked ? CYAN : BLUE, can || e.docked, inside(mouseX, mouseY, r), t * 20);

            // For example, 400 ms into an 800 ms hold gives 0.5, so the bar fills half the button.
            float held = holdSince >= 0
                    ? Mth.m_14036_((System.currentTimeMillis() - holdSince) / (float) SHUTDOWN_HOLD, 0, 1) : 0;
            SynthUi.button(g, f, s[0], s[1], s[2], s[3],
                    held > 0 ? "HOLD…" : "SHUT DOWN", RED, can, inside(mouseX, mouseY, s), t * 20);
            if (held > 0) {
                // The progress bar runs along the button's bottom edge, and a glow rides its
                // leading end.
                g.m_280509_(s[0] + 2, s[1] + s[3] - 3, s[0] + 2 + Math.round((s[2] - 4) * held), s[1] + s[3] - 2, RED);
                InfinityStonesTab.glow(g, s[0] + 2 + (s[2] - 4) * held, s[1] + s[3] - 2.5f, 6, 0xE5484D, 0.8f);
            }

            // Rename needs only a loaded synthezoid, whatever its state.
            SynthUi.button(g, f, n[0], n[1], n[2], n[3], renaming != null ? "KEEP" : "RENAME",
                    BLUE, e.loaded, inside(mouseX, mouseY, n), t * 20);
            int[] d = dockBox();
            SynthUi.button(g, f, d[0], d[1], d[2], d[3], "DOCK", CYAN, can,
                    inside(mouseX, mouseY, d), t * 20);
        }

        // Order tooltips are added even before the buttons are revealed, since they test the boxes
        // directly.
        orderTips(e, mouseX, mouseY, can);
    }

    /**
     * Adds tips only for the first box under the cursor. On the shutdown box while a hold is
     * running nothing is added, because the chain falls through to the final return.
     */
    private void orderTips(MsgSynthMenu.Entry e, int mouseX, int mouseY, boolean can) {
        if (inside(mouseX, mouseY, followBox())) tips("Follow", "Keeps a little behind you, walking when you walk.");
        else if (inside(mouseX, mouseY, stayBox())) tips("Stay", "Holds where it stands.");
        else if (inside(mouseX, mouseY, projectBox())) tips("Human projection: " + (e.projecting ? "on" : "off"),
                "The face of the mind on its chip, projected over its body. It drops it to fight.");
        else if (inside(mouseX, mouseY, recallBox())) {
            // Wake returns early, skipping the unavailable warning, because a docked one can be
            // woken even when can is false.
            if (e.docked) {
                tips("Wake", "Powers on in its chamber and comes to you, from anywhere in this world.");
                return;
            }
            tips("Recall", "Flies to you, fast, phasing through what is in its way.");
        } else if (inside(mouseX, mouseY, dockBox())) tips("Dock", "Goes to the nearest free chamber near it, to sleep and charge.");
        else if (inside(mouseX, mouseY, shutdownBox()) && holdSince < 0) {
            tips("Shut down (hold)", "It drops where it is, defenceless, its head open. It stays down until a chip goes in.");
        } else if (inside(mouseX, mouseY, renameBox())) {
            tips("Rename", renaming != null ? "Enter keeps it, Escape leaves it." : "Type a new name in the header.");
        } else return;

        // Rename is exempt from the warning because it only needs the synthezoid loaded.
        if (!can && !inside(mouseX, mouseY, renameBox())) {
            tip.add(Component.m_237113_(e.loaded ? "It can't take orders now." : "Orders reach it only where it is loaded.")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    /**
     * Every order tip is a title in the link blue followed by a grey body line.
     */
    private void tips(String title, String body) {
        tip.add(Component.m_237113_(title).m_130938_(s -> s.m_178520_(0x5EC8FF)));
        tip.add(Component.m_237113_(body).m_130940_(ChatFormatting.GRAY));
    }

    /** One cell of the report: a label, its value, and a tooltip. */
    private void stat(GuiGraphics g, Font f, int x, int y, int w, String label,
                      String value, int colour, float a, int mouseX, int mouseY, @Nullable String more) {
        // Cells below 0.02 reveal are skipped entirely, both drawing and tooltip.
        if (a <= 0.02f) return;
        // Slides in from 8 pixels to 0 as the reveal eases.
        int slide = Math.round((1 - InfinityStonesTab.easeOutCubic(a)) * 8);

        g.m_280509_(x + slide, y, x + slide + 1, y + 16, SynthUi.alpha(colour, 0.7f * a));
        SynthUi.small(g, f, label, x + 4 + slide, y, SynthUi.alpha(MUTED, a));
        SynthUi.text(g, f, SynthUi.fit(f, value, w - 6), x + 4 + slide, y + 7,
                SynthUi.alpha(colour, a));

        // The hit box uses the cell's final position, ignoring the slide.
        if (inside(mouseX, mouseY, x, y, w, 16)) {
            // The tooltip title is the label in sentence case, ARMOUR becoming Armour; this
            // assumes a non-empty label.
            tip.add(Component.m_237113_(label.charAt(0) + label.substring(1).toLowerCase(Locale.ROOT))
                    .m_130938_(s -> s.m_178520_(0x5EC8FF)));
            tip.add(Component.m_237113_(value).m_130938_(s -> s.m_178520_(colour & 0xFFFFFF)));
            if (more != null) tip.add(Component.m_237113_(more).m_130940_(ChatFormatting.GRAY));
        }
    }

    private void toggle(GuiGraphics g, Font f, int[] b, String label, boolean on, boolean can,
                        int mouseX, int mouseY, float t) {
        // A disabled toggle ignores hover, and on versus off sets how strongly the fill and edge
        // take the colour.
        boolean over = can && inside(mouseX, mouseY, b);
        int c = can ? BLUE : FAINT;

        SynthUi.cut(g, b[0], b[1], b[2], b[3], 3, 0,
                SynthUi.mix(0xFF0B1116, c, on ? (over ? 0.35f : 0.22f) : (over ? 0.1f : 0.03f)),
                0xFF080C10);
        SynthUi.edge(g, b[0], b[1], b[2], b[3], 3, 0,
                on ? SynthUi.alpha(c, over ? 1 : 0.75f) : (over ? 0xFF4A5560 : 0xFF262D33));

        // A 4 by 4 indicator square, lit and glowing only when the toggle is on and usable.
        g.m_280509_(b[0] + 5, b[1] + 5, b[0] + 9, b[1] + 9, on ? SynthUi.lighten(c, 0.4f) : 0xFF20262C);
        if (on && can) InfinityStonesTab.glow(g, b[0] + 7f, b[1] + 7f, 7, 0x5EC8FF, 0.4f + 0.15f * Mth.m_14031_(t * 3));

        SynthUi.small(g, f, label, b[0] + 13, b[1] + 5, on ? 0xFFF2FBFF : (can ? MUTED : FAINT));
    }

    private static void fadeSmall(GuiGraphics g, Font f, String text, int x, int y, int colour, float a) {
        // Below 0.03 the text is skipped; otherwise it slides from 6 pixels to 0 and fades with
        // the reveal.
        if (a > 0.03f) SynthUi.small(g, f, text, x + Math.round((1 - InfinityStonesTab.easeOutCubic(a)) * 6), y,
                SynthUi.alpha(colour, a));
    }

    // ---------------------------------------------------------------- Layout

    private int[] order(int column, int row) {
        // Rebuilds the page origin from left and top the same way render does, so hit tests match
        // what is drawn.
        int px = left + IX + RAIL_W + 1;
        int py = top + IY + HEADER_H;
        int bw = 49;
        // 49 by 14 buttons, 53 apart across and 18 down, anchored 88 right of and 84 below the
        // page corner; column 2, row 1 sits at x+194, y+102.
        return new int[]{px + 88 + column * (bw + 4), py + 84 + row * 18, bw, 14};
    }

    private int[] followBox() { return order(0, 0); }

    private int[] stayBox() { return order(1, 0); }

    private int[] projectBox() { return order(2, 0); }

    private int[] recallBox() { return order(0, 1); }

    private int[] shutdownBox() { return order(1, 1); }

    private int[] renameBox() { return order(2, 1); }

    /**
     * Dock alone fills the third row.
     */
    private int[] dockBox() { return order(0, 2); }

    /** At the bottom of the rail, below the scrolling rows. */
    private int[] recallAllBox() {
        // A 28 by 26 box inset 2 pixels in the rail's bottom 30; the last row's hit area ends at
        // interior y+122, clear of its top at y+142.
        return new int[]{left + IX + 2, top + IY + IH - 30 + 2, 28, 26};
    }

    // ----------------------------------------------------------------- Input

    /** Keep the selection on screen if the roster has scrolled away from it. */
    private void scrollTo(int index) {
        // Makes the index the bottom row if it lies below and the top row if it lies above; index
        // 6 with scroll 0 gives scroll 3, while a visible index leaves scroll as it is.
        scroll = Mth.m_14045_(scroll, index - rows() + 1, index);
    }

    /**
     * Choosing the current one does nothing, so the reveal and ghost do not restart. Otherwise it
     * drops an unsaved rename, restarts the reveal and cancels any shutdown hold so it cannot fire
     * on the new selection.
     */
    private void choose(UUID id, boolean sound) {
        if (id.equals(selected)) return;
        finishRenaming(false);
        selected = id;
        ghost = -1;              // the ghost bar starts over for the new one
        shownAt = InfinityStonesTab.now();
        holdSince = -1;
        if (sound) f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.1f, 0.8f));
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Mouse coordinates are truncated to ints, matching the integer boxes used when drawing.
        int mx = (int) mouseX, my = (int) mouseY;

        // The open edit box gets first claim on any click; if it takes the click, nothing else
        // runs.
        if (renaming != null && renaming.m_6375_(mouseX, mouseY, button)) return true;
        // Only the left button acts here; other buttons go to the default screen handling.
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);

        int x = left + IX;
        int y = top + IY;

        // Same row geometry as rail, so a click picks exactly the row that is drawn there.
        for (int i = scroll; i < Math.min(menu.entries.size(), scroll + rows()); i++) {
            if (inside(mx, my, x, y + 4 + (i - scroll) * PITCH, RAIL_W, PITCH - 2)) {
                choose(menu.entries.get(i).id, true);
                return true;
            }
        }

        // Recall-all is accepted only while anyCanCome holds, the same test that lights it.
        if (inside(mx, my, recallAllBox()) && anyCanCome()) {
            EternityNetwork.sendToServer(new MsgSynthAct(2, null)); // recall all
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.6f, 0.8f));
            return true;
        }

        MsgSynthMenu.Entry e = entry();
        if (e == null) return false;

        // Rename toggles: the first click opens the edit box and the next click on it keeps the
        // typed name.
        if (inside(mx, my, renameBox()) && e.loaded) {
            if (renaming != null) {
                finishRenaming(true);
            } else {
                // A borderless box holding at most 24 characters, filled with the current name and
                // given focus so keys reach it.
                renaming = new EditBox(f_96547_, 0, 0, 120, 10, Component.m_237113_("Name"));
                renaming.m_94182_(false);
                renaming.m_94199_(24);
                renaming.m_94202_(0xF2FBFF);
                renaming.m_94144_(e.name);
                renaming.m_93692_(true);
                m_7522_(renaming);
                click(1.5f);
            }
            return true;
        }
        // Any left click past this point drops an unsaved name.
        finishRenaming(false);

        // A docked one accepts only wake; every other click on the page is ignored for it.
        if (e.docked) {
            if (inside(mx, my, recallBox())) {
                EternityNetwork.sendToServer(new MsgSynthAct(10, e.id)); // wake
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11736_, 1.6f, 0.8f));
                return true;
            }
            return false;
        }
        // Mirrors can from page, so disabled buttons never send orders.
        if (!e.loaded || e.state == EntitySynthezoid.State.OFFLINE.ordinal()
                || e.state == EntitySynthezoid.State.BOOT.ordinal()) return false;

        if (inside(mx, my, projectBox())) {
            EternityNetwork.sendToServer(new MsgSynthAct(7, e.id)); // toggle projection
            // Flipped locally so the toggle changes at once; the next roster overwrites it with
            // the server's state.
            e.projecting = !e.projecting;
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.4f, 1.0f));
        } else if (inside(mx, my, followBox()) || inside(mx, my, stayBox())) {
            boolean stay = inside(mx, my, stayBox());
            // Stay and follow share a handler: which box was hit picks the order, and staying is
            // set to match.
            EternityNetwork.sendToServer(new MsgSynthAct(stay ? 4 : 5, e.id)); // stay or follow
            e.staying = stay;
            click(1.4f);
        } else if (inside(mx, my, recallBox())) {
            EternityNetwork.sendToServer(new MsgSynthAct(1, e.id)); // recall
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11739_, 1.8f, 0.8f));
        } else if (inside(mx, my, dockBox())) {
            EternityNetwork.sendToServer(new MsgSynthAct(9, e.id)); // dock
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11738_, 1.6f, 0.8f));
        } else if (inside(mx, my, shutdownBox())) {
            // Held rather than clicked; releasing the mouse anywhere cancels it.
            holdSince = System.currentTimeMillis();
            // The order itself is sent later by tick; this click only starts the timer.
            click(0.7f);
        } else {
            return false;
        }
        return true;
    }

    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release anywhere cancels the hold, so letting go before 800 ms sends nothing.
        holdSince = -1;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (delta != 0) {
            // One row per wheel event in the wheel's direction, whatever the delta's size; a
            // positive delta moves toward the top.
            scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, Math.max(0, menu.entries.size() - rows()));
        }
        // The wheel event is always consumed, even when scroll is already at its limit.
        return true;
    }

    @Override public boolean m_7933_(int key, int scan, int modifiers) {
        if (renaming != null) {
            // Enter or keypad Enter keeps the name, Escape drops it.
            if (key == 257 || key == 335) finishRenaming(true);
            else if (key == 256) finishRenaming(false);
            else renaming.m_7933_(key, scan, modifiers);
            // While renaming, every key is consumed, so Escape closes the rename rather than the
            // screen.
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override public boolean m_5534_(char c, int modifiers) {
        // While renaming, every typed character is consumed even if the box rejects it, so none
        // reach the screen's own handling.
        return renaming != null ? renaming.m_5534_(c, modifiers) || true
                : super.m_5534_(c, modifiers);
    }

    /**
     * Sends a rename only when keeping it and the stripped text differs from the current name; "
     * Nova " against "Nova" counts as unchanged.
     */
    private void finishRenaming(boolean keep) {
        if (renaming == null) return;
        MsgSynthMenu.Entry e = entry();

        String name = renaming.m_94155_().strip();
        if (keep && e != null && !name.equals(e.name)) {
            EternityNetwork.sendToServer(new MsgSynthAct(8, e.id, name)); // rename
            // Set locally so the header shows the new name before the next roster arrives.
            e.name = name;
            click(1.8f);
        }

        renaming = null;
        // Clears screen focus along with the box, so keys stop going to it.
        m_7522_(null);
    }

    private void click(float pitch) {
        // A short UI click at the given pitch, used for minor actions.
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, pitch));
    }

    // ---------------------------------------------------------------- Reading

    private static EntitySynthezoid.Variant variant(MsgSynthMenu.Entry e) {
        // A variant name the client does not know falls back to VISION rather than failing.
        try { return EntitySynthezoid.Variant.valueOf(e.variant); }
        catch (IllegalArgumentException ex) { return EntitySynthezoid.Variant.VISION; }
    }

    /** The name given to it, or its variant's title if it has none. */
    private static String displayName(MsgSynthMenu.Entry e) {
        return e.name.isEmpty() ? variant(e).title : e.name;
    }

    /** Its variant's colour, from the synthezoid palette. */
    private static int variantColour(MsgSynthMenu.Entry e) {
        // Colour index 1 of the variant's palette, chosen by the variant's ordinal.
        return SynthHud.rgb(SynthFx.palette(variant(e).ordinal())[1]);
    }

    private static String stateName(MsgSynthMenu.Entry e) {
        // Docked comes before everything else, then unloaded. Charge is a 0..1 fraction, so 0.456
        // reads "CHARGING 46%" and 1 or more reads charged.
        if (e.docked) return e.charge >= 1 ? "ASLEEP, CHARGED" : "CHARGING " + Math.round(e.charge * 100) + "%";
        if (!e.loaded) return "NO SIGNAL";
        // An out-of-range ordinal is clamped to the first or last state instead of throwing.
        EntitySynthezoid.State s = EntitySynthezoid.State.values()[
                Mth.m_14045_(e.state, 0, EntitySynthezoid.State.values().length - 1)];
        return switch (s) {
            case IDLE -> e.staying ? "HOLDING" : "STANDBY";
            case EMERGE -> "EMERGING";
            case RUSH -> "EN ROUTE";
            case OFFLINE -> "OFFLINE";
            case BOOT -> "BOOTING";
            case STAGGER -> "STAGGERED";
            // Every state not named above reads as combat.
            default -> "IN COMBAT";
        };
    }

    private static int stateColour(MsgSynthMenu.Entry e) {
        // Same order of checks as stateName, so text and colour always describe the same case.
        if (e.docked) return CYAN;
        if (!e.loaded) return FAINT;
        EntitySynthezoid.State s = EntitySynthezoid.State.values()[
                Mth.m_14045_(e.state, 0, EntitySynthezoid.State.values().length - 1)];
        return switch (s) {
            case IDLE, EMERGE -> GREEN;
            case RUSH -> CYAN;
            case OFFLINE -> RED;
            case BOOT -> AMBER;
            // Any other state, the combat ones, gets an orange-red.
            default -> 0xFFFF7A5C;
        };
    }

    private String distanceText(MsgSynthMenu.Entry e) {
        if (f_96541_.f_91074_ == null) return "?";
        // The dimension is compared by its id string; with no level the string is empty, so every
        // entry reads as elsewhere.
        String here = f_96541_.f_91073_ == null ? "" : f_96541_.f_91073_.m_46472_().m_135782_().toString();
        if (!e.dim.equals(here)) return "in another world";
        // Squared distance from the player, then its root; 30 and 40 blocks apart on two axes
        // gives 50.
        double d = Math.sqrt(f_96541_.f_91074_.m_20275_(e.x, e.y, e.z));
        return String.format(Locale.ROOT, "%.0f blocks away%s", d, e.loaded ? "" : " (last seen)");
    }

    private String shortDistance(MsgSynthMenu.Entry e) {
        if (f_96541_.f_91074_ == null) return "?";
        String here = f_96541_.f_91073_ == null ? "" : f_96541_.f_91073_.m_46472_().m_135782_().toString();
        // Same test as distanceText without the last-seen note, short enough for a report cell.
        if (!e.dim.equals(here)) return "Elsewhere";
        return String.format(Locale.ROOT, "%.0f blocks", Math.sqrt(f_96541_.f_91074_.m_20275_(e.x, e.y, e.z)));
    }

    /** The display name of the held stone's item, or its id if the item is unknown. */
    private static String stoneName(MsgSynthMenu.Entry e) {
        // An empty id means no stone; an unknown id shows the raw id instead of a name.
        if (e.stone.isEmpty()) return "";
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(e.stone));
        return item == null ? e.stone : new ItemStack(item).m_41786_().getString();
    }

    private static int stoneColour(MsgSynthMenu.Entry e) {
        // Only called when the stone is non-empty. An unknown id falls back to the empty stack
        // and, failing both checks below, to the default light colour.
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(e.stone));
        ItemStack stack = item == null ? ItemStack.f_41583_ : new ItemStack(item);

        if (ItemSolarGem.is(stack)) return 0xFFFFB52E;
        // Infinity stones take the colour for their type, with full alpha added.
        if (ItemInfinityStone.is(stack)) return 0xFF000000 | EntitySynthezoid.colour(ItemInfinityStone.getType(stack));
        return 0xFFF2FBFF;
    }

    private static int healthColour(float share) {
        // The thresholds are strict: exactly 0.5 is amber and exactly 0.25 is red.
        return share > 0.5f ? 0xFF4FC8FF : share > 0.25f ? AMBER : RED;
    }

    private static boolean inside(int mouseX, int mouseY, int[] b) {
        return inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Half-open bounds: a 49 pixel box at x covers x to x+48, so neighbouring boxes never both
        // claim a pixel.
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }
}
