/*
 * Renders and drives the container screen of a regeneration cradle: four cradle slots (0 mind, 1
 * stone, 2 vibranium, 3 material) sit around a chamber where a preview EntitySynthezoid is drawn,
 * with a stage track and a BUILD button along the foot. Clicks on the arrows or diamonds send a
 * variant index through press(), and BUILD sends TileRegenerationCradle.BUTTON_BUILD, but only
 * while missing() is empty. missing() is the one readiness test, read by the click handler, the
 * status pill, the button and its tooltip. m_7286_ stores the animation clock in time before
 * drawBg runs, and every pulse, sweep and mote reads that shared field. The same hit-box helpers
 * serve drawing and hover, so the visuals and the click areas stay in line.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.block.TileRegenerationCradle;
import com.veldeno.eternity.client.render.SynthFx;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.EntitySynthezoid.Variant;
import com.veldeno.eternity.inventory.ContainerRegenerationCradle;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Regeneration Cradle screen, in the synth vocabulary. MIND top-left,
 * STONE bottom-left, the hologram of the body in the middle, VIBRANIUM and
 * MATERIAL on the right; schematic traces drawn from every receptacle into
 * the hologram, the build track and the BUILD button along the foot.
 */
@OnlyIn(Dist.CLIENT)
public class GuiRegenerationCradle extends AbstractContainerScreen<ContainerRegenerationCradle> {

    // ---- The tones ----
    static final int TEAL = 0xff40ffe0, TEAL_DIM = 0xff1a7c70, PALE = 0xffcfefea,
            DIM = 0xff5f7f86, GOOD = 0xff5cff8a, WANT = 0xffff6a50;

    // ---- Geometry ----
    private static final int HEADER = 18, LEFT = 8, RIGHT = 204, COLUMN = 76,
            ROW1 = 24, ROW2 = 80, SECTION = 52, HOLO_X = 92, HOLO_Y = 24,
            HOLO_W = 104, HOLO_H = 94, TRACK_Y = 138;

    /** A one-line tagline for each body, shown on hover over the hologram or its diamonds. */
    private static final String[] TAGLINES = {
            "Balanced. With a stone in his brow, a beam from it.",
            "Cold and exact. Lives in the phase strike.",
            "Brute force: palm blasts, the drop. Cannot phase."
    };

    /** What each stone grants, shown on hover over the stone section. */
    private static final String[] GIFTS = {
            "Steps through space, to its foe and out of blows",        // blink
            "Drains life with every hit of its beam",                  // life
            "Its beam blinds and confounds",                           // blindness
            "Slows its foes, and mends itself",                        // slowness
            "A harder beam, ending in a blast",                        // blast
            "Weakens its foes; slips out of phase more often"          // weakness
    };

    /**
     * Short badges parallel to GIFTS, chosen by a stone type's ordinal modulo the array length, so
     * any ordinal maps to a tag.
     */
    private static final String[] GIFT_TAGS = {
            "BLINK", "LEECH", "BLIND", "SLOW", "BLAST", "WEAKEN"
    };

    /**
     * Cached preview body, built on the first hologram pass that has a level and rebuilt whenever
     * that level changes.
     */
    @Nullable private EntitySynthezoid preview;
    /**
     * Tick count plus partial ticks, refreshed on each background pass; the phase of every
     * animation is derived from it.
     */
    private float time;

    /**
     * The 288 by 248 size is what drawBg frames and what the status pill's right alignment
     * measures against.
     */
    public GuiRegenerationCradle(ContainerRegenerationCradle menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 288;
        this.f_97727_ = 248;
    }

    // ---------------------------------------------------------------- //
    // Layout helpers (screen-space)
    // ---------------------------------------------------------------- //

    private int holoTop() { return f_97736_ + HOLO_Y; }

    /**
     * Each arrow is a 12 px square two pixels below the chamber, at its left edge or at HOLO_W -
     * 12 = 92 px in for the right one, matching where hologram() draws it.
     */
    private boolean overArrow(double mx, double my, boolean right) {
        return inside(mx, my, f_97735_ + HOLO_X + (right ? HOLO_W - 12 : 0), holoTop() + HOLO_H + 2, 12, 12);
    }

    /**
     * Returns the first variant whose 9 by 9 box, spanning markX(i) - 4 to markX(i) + 4, holds the
     * cursor, or -1 when none does.
     */
    private int overMark(double mx, double my) {
        for (int i = 0; i < Variant.values().length; i++) {
            if (inside(mx, my, markX(i) - 4, holoTop() + 3, 9, 9))
                return i;
        }

        return -1;
    }

    /**
     * Diamonds sit 12 px apart around the chamber centre (f_97735_ + 92 + 52): index 0 at centre -
     * 12, 1 at the centre, 2 at centre + 12, so the (i - 1) offset centres a set of three.
     */
    private int markX(int i) {
        int center = f_97735_ + HOLO_X + HOLO_W / 2;
        return center + (i - 1) * 12;
    }

    /**
     * The same rectangle that buildButton fills: the right column's width, 20 px high, on the
     * track row.
     */
    private boolean overBuild(double mx, double my) {
        return inside(mx, my, f_97735_ + RIGHT, f_97736_ + TRACK_Y, COLUMN, 20);
    }

    /**
     * Leaves out the chamber's top 12 px, where the diamonds sit, so only a diamond itself picks a
     * body there.
     */
    private boolean overHologram(double mx, double my) {
        return inside(mx, my, f_97735_ + HOLO_X, holoTop() + 12, HOLO_W, HOLO_H - 12);
    }

    /** 0=mind, 1=stone, 2=vibranium, 3=material, under the cursor. */
    private int overSection(double mx, double my) {
        // i < 2 picks the left column and even i the top row: 0 mind (LEFT, ROW1), 1 stone (LEFT,
        // ROW2), 2 vibranium (RIGHT, ROW1), 3 material (RIGHT, ROW2), the same places drawBg draws
        // them.
        for (int i = 0; i < 4; i++) {
            int x = f_97735_ + ((i < 2) ? LEFT : RIGHT);
            int y = f_97736_ + ((i % 2 == 0) ? ROW1 : ROW2);
            if (inside(mx, my, x, y, COLUMN, SECTION))
                return i;
        }

        return -1;
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, so neighbouring boxes that touch never both claim one
        // pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ---------------------------------------------------------------- //
    // Input
    // ---------------------------------------------------------------- //

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only button 0 is handled here, and nothing at all while a build runs, which locks both
        // the body choice and BUILD.
        if (button == 0 && !f_97732_.building()) {
            int n = Variant.values().length;
            int pick = -1;

            // floorMod wraps both ways: with three variants, stepping left from 0 gives
            // floorMod(-1, 3) = 2, and stepping right from 2 gives 0.
            if (overArrow(mx, my, false))
                pick = Math.floorMod(f_97732_.variant() - 1, n);
            else if (overArrow(mx, my, true))
                pick = Math.floorMod(f_97732_.variant() + 1, n);
            else if (overMark(mx, my) >= 0)
                pick = overMark(mx, my);

            // The variant index itself is the button id, and consuming the click stops super from
            // treating it as a slot click.
            if (pick >= 0) {
                press(pick);
                return true;
            }

            // When anything is missing the click falls through to super, so a press on the greyed
            // button does nothing here.
            if (overBuild(mx, my) && missing().isEmpty()) {
                press(TileRegenerationCradle.BUTTON_BUILD);
                return true;
            }
        }

        return super.m_6375_(mx, my, button);
    }

    /**
     * Needs both f_96541_ and its f_91072_; without either, neither the id nor the sound goes out.
     */
    private void press(int id) {
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, id);
            f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.4f, 0.6f));
        }
    }

    /** What is still owed, before BUILD can be pressed. */
    private List<Component> missing() {
        // Each entry is one line of the BUILD tooltip; an empty list is the sole sign that a build
        // may start.
        List<Component> out = new ArrayList<>();

        // While building, one fixed line is returned, so the status and button read as not ready.
        if (f_97732_.building()) {
            out.add(Component.m_237113_("Already building"));
            return out;
        }

        // The current variant decides which material and how much of it slot 3 must hold.
        Variant v = Variant.byId(f_97732_.variant());

        // Only slot 0's emptiness is checked; the stone in slot 1 is optional and never listed.
        if (f_97732_.m_38853_(0).m_7993_().m_41619_())
            out.add(Component.m_237113_("A mind: a Mind Chip, or a blank Vibranium Circuit"));

        // Only slot 2's count is compared; with a cost of 8 and 5 ingots held this adds "3 more
        // vibranium ingots".
        int cost = EternityConfig.synthezoids.vibraniumCost;
        int have = f_97732_.m_38853_(2).m_7993_().m_41613_();

        if (have < cost)
            out.add(Component.m_237113_((cost - have) + " more vibranium ingots"));

        // A stack of the wrong item counts as 0, so the line asks for the whole materialCost.
        ItemStack material = f_97732_.m_38853_(3).m_7993_();
        int got = material.m_150930_(v.material()) ? material.m_41613_() : 0;

        if (got < v.materialCost)
            out.add(Component.m_237113_((v.materialCost - got) + " more ").m_7220_(v.material().m_41466_()));

        return out;
    }

    // ---------------------------------------------------------------- //
    // Render
    // ---------------------------------------------------------------- //

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // The custom tooltips run last, after super and m_280072_, so they draw over the rest of
        // the screen.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTicks);
        m_280072_(g, mouseX, mouseY);
        tooltips(g, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        // Falls back to 0 plus partialTicks when there is no f_91074_, which freezes the
        // animations rather than failing.
        time = (f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_19797_ : 0) + partialTicks;

        g.m_286007_(() -> drawBg(g, mouseX, mouseY));
    }

    private void drawBg(GuiGraphics g, int mouseX, int mouseY) {
        // Order is back to front: the window frame, then fibres under the receptacle sections, so
        // sockets cover the fibre ends, then the chamber, the right column, the track and the
        // button.
        int x = f_97735_, y = f_97736_;
        SynthUi.window(g, f_96547_, x, y, f_97726_, f_97727_, HEADER, "REGENERATION CRADLE", TEAL, time);
        status(g);

        traces(g);
        mind(g, x + LEFT, y + ROW1);
        stone(g, x + LEFT, y + ROW2);
        hologram(g, mouseX, mouseY);

        int cost = EternityConfig.synthezoids.vibraniumCost;
        Variant v = Variant.byId(f_97732_.variant());
        ItemStack mat = f_97732_.m_38853_(3).m_7993_();
        // The ghost comes from the registry id and is null when that item is not registered, in
        // which case the empty socket shows no ghost.
        material(g, x + RIGHT, y + ROW1, "VIBRANIUM",
                2,
                ghost(new ResourceLocation("palladium", "vibranium_ingot")),
                f_97732_.m_38853_(2).m_7993_().m_41613_(), cost);
        // Counted by the same rule as missing(): a stack of another item reads as 0 against the
        // variant's cost.
        material(g, x + RIGHT, y + ROW2, "MATERIAL",
                3,
                new ItemStack(v.material()),
                mat.m_150930_(v.material()) ? mat.m_41613_() : 0, v.materialCost);

        stages(g, x + LEFT, y + TRACK_Y, 188);
        buildButton(g, x + RIGHT, y + TRACK_Y, mouseX, mouseY);

        // Frames around the player inventory slots.
        for (Slot slot : f_97732_.f_38839_) {
            // Slot indices 0 to 3 are the cradle's own and get sockets from their sections; only
            // indices 4 and up get plain frames.
            if (slot.f_40219_ >= 4)
                SynthUi.hole(g, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, TEAL);
        }
    }

    // No stock labels; the window frame carries the title.
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {}

    // ---------------------------------------------------------------- //
    // Status pill
    // ---------------------------------------------------------------- //

    private void status(GuiGraphics g) {
        // While building, the pill shows the stage and a whole percent: progress 150 of 600 gives
        // p = 0.25 and "<stage name> 25%"; otherwise READY in GOOD or IDLE in DIM.
        String status;
        int colour;

        if (f_97732_.building()) {
            float p = f_97732_.progress() / (float) f_97732_.total();
            status = TileRegenerationCradle.Stage.at(p).name() + " " + (int) (p * 100) + "%";
            colour = TEAL;
        } else {
            boolean ready = missing().isEmpty();
            status = ready ? "READY" : "IDLE";
            colour = ready ? GOOD : DIM;
        }

        // Width is the text width plus 8, and the pill's right edge sits 14 px inside the window's
        // right edge whatever the text.
        int w = f_96547_.m_92895_(status) + 8;
        SynthUi.pill(g, f_96547_, f_97735_ + f_97726_ - 14 - w, f_97736_ + 4, status, colour);
    }

    // ---------------------------------------------------------------- //
    // The receptacles
    // ---------------------------------------------------------------- //

    /** Schematic fibres into the body, from each receptacle's facing edge. */
    private void traces(GuiGraphics g) {
        // holoR is HOLO_W - 1 in, so right-side fibres end on the chamber's last column rather
        // than just past it.
        int holoL = f_97735_ + HOLO_X;
        int holoR = f_97735_ + HOLO_X + HOLO_W - 1;

        // A fibre is lit when its slot holds anything, and its start y is the slot top plus 8,
        // level with the middle of a 16 px slot.
        for (int i = 0; i < 4; i++) {
            int[] s = ContainerRegenerationCradle.SLOT_XY[i];
            boolean lit = !f_97732_.m_38853_(i).m_7993_().m_41619_();
            int sy = f_97736_ + s[1] + 8;

            // Land one on each of the body's four corners, so the fibres
            // never run to the same place.
            int ty = holoTop() + ((i % 2 == 0) ? 34 : 64);

            // Left fibres start 20 px right of their slot and right fibres 4 px left of theirs;
            // the i * 13 time offset keeps the four animations out of step.
            if (i < 2)
                SynthUi.trace(g, f_97735_ + s[0] + 20, sy, holoL, ty, TEAL, lit, time + i * 13);
            else
                SynthUi.trace(g, f_97735_ + s[0] - 4, sy, holoR, ty, TEAL, lit, time + i * 13);
        }
    }

    /**
     * The ghost item is passed only while the slot is empty; the socket is drawn one pixel up and
     * left of the slot to frame it.
     */
    private void socketFor(GuiGraphics g, int slot, @Nullable ItemStack ghost) {
        int[] s = ContainerRegenerationCradle.SLOT_XY[slot];
        boolean filled = !f_97732_.m_38853_(slot).m_7993_().m_41619_();
        SynthUi.socket(g, f_97735_ + s[0] - 1, f_97736_ + s[1] - 1, TEAL, filled ? null : ghost, filled, time);
    }

    /**
     * A mind counts as an ally only when ItemMindChip.owner finds an owner; any other mind is
     * ROGUE and coloured WANT.
     */
    private void mind(GuiGraphics g, int x, int y) {
        ItemStack mind = f_97732_.m_38853_(0).m_7993_();
        boolean ally = !mind.m_41619_() && ItemMindChip.owner(mind) != null;
        SynthUi.section(g, f_96547_, x, y, COLUMN, SECTION, "MIND", TEAL,
                mind.m_41619_() ? null : (ally ? "ALLY" : "ROGUE"), ally ? TEAL : WANT);
        socketFor(g, 0, ghost(ItemMindChip.CIRCUIT));

        String line = mind.m_41619_() ? "Empty" : (ally ? ItemMindChip.ownerName(mind) : "Its own");
        // The line is trimmed to COLUMN - 8 px before centring, so a long owner name stays inside
        // the section.
        SynthUi.centred(g, f_96547_, SynthUi.fit(f_96547_, line, COLUMN - 8), x + COLUMN / 2, y + 38,
                mind.m_41619_() ? DIM : (ally ? PALE : WANT));
    }

    /**
     * The Solar Gem's fixed gold beats any stone colour; an infinity stone's colour gets its alpha
     * forced to opaque; an empty or other slot falls to DIM.
     */
    private void stone(GuiGraphics g, int x, int y) {
        ItemStack stone = f_97732_.m_38853_(1).m_7993_();
        boolean has = ItemInfinityStone.is(stone);
        EnumInfinityStone type = has ? ItemInfinityStone.getType(stone) : null;
        boolean solar = ItemSolarGem.is(stone);
        int c = solar ? 0xffffb52e : (type == null ? DIM : (0xff000000 | EntitySynthezoid.colour(type)));

        SynthUi.section(g, f_96547_, x, y, COLUMN, SECTION, "STONE", TEAL,
                solar ? "SUN" : (type == null ? null : GIFT_TAGS[type.ordinal() % GIFT_TAGS.length]), c);
        socketFor(g, 1,
                ghost(new ResourceLocation("infinity", "mind_stone")));

        // Name, not just colour.
        String name = solar ? "Solar Gem"
                : (type == null ? "Optional" : stone.m_41786_().getString().replace(" Stone", ""));
        // Labels " Stone" is cut from the display name, so a stack named "Mind Stone" reads
        // "Mind".
        SynthUi.centred(g, f_96547_, SynthUi.fit(f_96547_, name, COLUMN - 8), x + COLUMN / 2, y + 38, c);
    }

    /** A resource with a meter toward its integer requirement. */
    private void material(GuiGraphics g, int x, int y, String title, int slot, @Nullable ItemStack ghost, int have, int need) {
        // With 5 held and 8 needed this shows "5 / 8" in PALE and a gauge filled to 0.625, with
        // min(8, 12) = 8 ticks; the count shown is capped at 999 while the fill uses the true
        // count.
        boolean met = have >= need;
        SynthUi.section(g, f_96547_, x, y, COLUMN, SECTION, title, TEAL, met ? "\u2714" : null, GOOD);
        socketFor(g, slot, ghost);

        String count = Math.min(have, 999) + " / " + need;
        SynthUi.centred(g, f_96547_, count, x + COLUMN / 2, y + 37,
                met ? GOOD : (have > 0 ? PALE : DIM));
        SynthUi.gauge(g, x + 8, y + SECTION - 5, COLUMN - 16, 2, have / (float) need, Math.min(need, 12),
                met ? GOOD : TEAL, 0xff0e1a1c);
    }

    /** True if the stone slot holds a Solar Gem, so the body will come out as New Vision. */
    private boolean newVision() {
        // The Solar Gem check both retitles the body and swaps the chamber to the solar palette.
        return ItemSolarGem.is(f_97732_.m_38853_(1).m_7993_());
    }

    private String title(Variant v) {
        return newVision() ? "New Vision" : v.title;
    }

    // ---------------------------------------------------------------- //
    // The hologram: where the work is done
    // ---------------------------------------------------------------- //

    private void hologram(GuiGraphics g, int mouseX, int mouseY) {
        // The chamber is redrawn fully each frame from the current variant, the stone slot and the
        // cursor; nothing but the preview entity is kept.
        int x = f_97735_ + HOLO_X, y = f_97736_ + HOLO_Y;
        int w = HOLO_W, h = HOLO_H;
        int cx = x + w / 2;
        Variant v = Variant.byId(f_97732_.variant());

        // The Solar Gem tints it with the solar palette, whatever the body.
        boolean nova = newVision();
        // Row 1 of the chosen palette is read as 0 to 1 floats and packed into an opaque ARGB
        // colour: (1, 0.5, 0) gives 0xffff7f00.
        float[] col = SynthFx.palette(nova ? EntitySynthezoid.SOLAR_PALETTE : v.ordinal())[1];
        int tint = 0xff000000 | ((int) (col[0] * 255) << 16) | ((int) (col[1] * 255) << 8) | (int) (col[2] * 255);

        // A chamber one check lighter than the window, so the work stands out.
        SynthUi.cut(g, x, y, w, h, 6, 6, 0xff030607, SynthUi.mix(0xff030607, TEAL, 0.14f));
        SynthUi.edge(g, x, y, w, h, 6, 6, SynthUi.alpha(TEAL, 0.3f));

        // The floor: perspective lines converging on the horizon, so it reads
        // as standing in its own room rather than floating.
        int floor = y + h - 3, horizon = floor - 27;
        for (int k = 0; k <= 6; k++) {
            float t = k / 6f;
            int fy = horizon + (int) ((floor - horizon) * t * t);

            g.m_280509_(x + 4, fy, x + w - 4, fy + 1, SynthUi.alpha(TEAL, 0.04f + 0.12f * t));
        }

        // Fifteen rays fan from 2 px per step at the horizon to 8.5 px at the floor; the outermost
        // reach about 60 px from centre, past the 52 px half-width, so the bounds test clips them
        // at the chamber sides.
        for (int fy = horizon; fy <= floor; fy++) {
            float t = (fy - horizon) / (float) (floor - horizon);

            for (int r = -7; r <= 7; r++) {
                int px = cx + Math.round(r * (2f + 6.5f * t));

                if (px > x + 3 && px < x + w - 4)
                    g.m_280509_(px, fy, px + 1, fy + 1, SynthUi.alpha(TEAL, 0.04f + 0.14f * t));
            }
        }

        // The vision column: a pillar of light over the pad, drawn behind
        // the body, so the legs stand inside.
        int base = floor - 8;
        // Both gradients run from clear at the top to faint tint at the pad, the narrow inner one
        // a little stronger, giving a brighter core.
        g.m_280024_(cx - 16, y + 10, cx + 16, base, SynthUi.alpha(tint, 0f), SynthUi.alpha(tint, 0.14f));
        g.m_280024_(cx - 5, y + 10, cx + 5, base, SynthUi.alpha(tint, 0f), SynthUi.alpha(tint, 0.18f));

        // Rings on the pad, and the motes turning around them.
        SynthUi.ellipse(g, cx, base, 26, 5, SynthUi.alpha(TEAL, 0.65f));
        SynthUi.ellipse(g, cx, base, 18, 3, SynthUi.alpha(tint, 0.6f));
        SynthUi.ellipse(g, cx, base, 9, 2, SynthUi.alpha(TEAL, 0.85f));

        // Twelve motes 30 degrees apart turn 0.03 radians per tick on a 30 by 6 ellipse; those
        // with positive sine lie below the pad's centre line and are drawn wider and brighter as
        // the near side.
        for (int i = 0; i < 12; i++) {
            double a = time * 0.03 + i * Math.PI / 6.0;
            int px = cx + (int) Math.round(Math.cos(a) * 30);
            int py = base + (int) Math.round(Math.sin(a) * 6);

            g.m_280509_(px, py, px + (Math.sin(a) > 0 ? 2 : 1), py + 1,
                    SynthUi.alpha(TEAL, Math.sin(a) > 0 ? 0.9f : 0.35f));
        }

        // The body itself, standing on the pad, facing the cursor.
        if (f_96541_ != null && f_96541_.f_91073_ != null) {
            // Rebuilt when its m_9236_() is no longer the current f_91073_, so the preview never
            // outlives the level it was made in.
            if (preview == null || preview.m_9236_() != f_96541_.f_91073_)
                preview = new EntitySynthezoid(f_96541_.f_91073_);

            preview.setVariant(v);
            // The worn stone is set only for the Solar Gem; any other stone leaves the preview
            // bare.
            preview.wornStone = nova ? f_97732_.m_38853_(1).m_7993_() : null;
            // Setting f_19797_ from the screen clock makes the preview's own animation follow the
            // same time as the rest of the chamber.
            preview.f_19797_ = (int) time;

            // The entity is drawn between m_280588_ and m_280618_ with the rectangle inset 12 px
            // at the top, kept below the diamond row; the look offsets come from the cursor's
            // distance to the body's centre.
            g.m_280588_(x + 2, y + 12, x + w - 2, y + h - 2);
            InventoryScreen.m_274545_(g, cx, base - 1, 30, cx - mouseX, y + 30 - mouseY, preview);
            g.m_280618_();
        }

        // A scan line sweeping over the body, a fading trail behind it.
        int top = y + 16;
        // The sweep moves 0.7 px per tick over base - top = 67 px, wrapping about every 96 ticks;
        // its trail is clamped so it never starts above top.
        int sy = top + (int) ((time * 0.7f) % (base - top));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 150);
        g.m_280024_(cx - 24, Math.max(top, sy - 10), cx + 24, sy, SynthUi.alpha(TEAL, 0f), SynthUi.alpha(TEAL, 0.2f));
        g.m_280509_(cx - 26, sy, cx + 26, sy + 1, SynthUi.alpha(TEAL, 0.75f));
        g.m_280168_().m_85849_();

        // Graticule ticks up the left edge: the optics have a zero.
        for (int ry = top, i = 0; ry <= base; ry += 3, i++)
            g.m_280509_(x + 6, ry, x + 6 + (i % 5 == 0 ? 5 : 2), ry + 1, SynthUi.alpha(TEAL, i % 5 == 0 ? 0.5f : 0.22f));

        // A marker on the right edge, level with the scan line.
        g.m_280509_(x + w - 8, sy, x + w - 5, sy + 1, SynthUi.alpha(TEAL, 0.9f));
        // Drawn at the same sy as the sweep, so the edge marker tracks it.
        SynthUi.diamond(g, x + w - 9, sy, 1, TEAL);

        // Corner brackets inset 3 px frame the whole chamber, drawn after the body so they stay on
        // top.
        SynthUi.brackets(g, x + 3, y + 3, w - 6, h - 6, 6, SynthUi.alpha(TEAL, 0.55f));

        // The body selector: a diamond per body, the lit one the current.
        // Stepping is locked while building.
        boolean can = !f_97732_.building();
        int over = overMark(mouseX, mouseY);
        for (int i = 0; i < Variant.values().length; i++) {
            boolean on = i == v.ordinal();

            SynthUi.diamond(g, markX(i), y + 7, on ? 3 : 2,
                    on ? TEAL : (over == i && can ? TEAL_DIM : SynthUi.alpha(TEAL, 0.25f)));

            if (on)
                SynthUi.diamond(g, markX(i), y + 7, 1, 0xfff2fbff);
        }

        arrow(g, x, y + h + 2, false, can, overArrow(mouseX, mouseY, false));
        arrow(g, x + w - 12, y + h + 2, true, can, overArrow(mouseX, mouseY, true));

        // The title shares the arrows' row, centred between them, in the body's tint.
        SynthUi.centred(g, f_96547_, title(v).toUpperCase(), cx, y + h + 4, tint);
    }

    // ---------------------------------------------------------------- //
    // The build track: one segmented rail along the foot
    // ---------------------------------------------------------------- //

    private void stages(GuiGraphics g, int x, int y, int w) {
        // The track rail spans the left part of the foot; the BUILD button takes the right column
        // on the same row.
        SynthUi.cut(g, x, y, w, 20, 4, 0, 0xff070a0d, 0xff0a0f13);
        SynthUi.edge(g, x, y, w, 20, 4, 0, SynthUi.alpha(TEAL, 0.2f));

        TileRegenerationCradle.Stage[] all = TileRegenerationCradle.Stage.values();
        boolean building = f_97732_.building();
        // When idle, p is 0 and now is null, so no segment fills and no point pulses.
        float p = building ? f_97732_.progress() / (float) f_97732_.total() : 0;
        TileRegenerationCradle.Stage now = building ? TileRegenerationCradle.Stage.at(p) : null;

        int n = all.length;
        // Points are spread evenly over span = w - 32 = 156 px from x + 16; with five stages they
        // fall 39 px apart.
        int x0 = x + 16, span = w - 32, ny = y + 6;

        // The rail, lit segment by segment with each stage's own progress.
        for (int i = 0; i < n - 1; i++) {
            int a = x0 + i * span / (n - 1);
            int b = x0 + (i + 1) * span / (n - 1);
            g.m_280509_(a + 4, ny, b - 3, ny + 1, SynthUi.alpha(TEAL, 0.15f));

            // Each segment fills by its own stage's local(p) share, not by the overall fraction;
            // the current stage's segment is bright and earlier ones dim.
            float fill = building ? all[i].local(p) : 0;

            if (fill > 0)
                g.m_280509_(a + 4, ny, a + 4 + (int) ((b - a - 7) * fill), ny + 1,
                        (now == all[i]) ? TEAL : TEAL_DIM);
        }

        // The stage points: diamonds, the current one pulsing so the eye
        // goes to where the work is.
        for (int i = 0; i < n; i++) {
            TileRegenerationCradle.Stage s = all[i];
            int nx = x0 + i * span / (n - 1);

            // A point reads done once overall progress reaches its stage's end value s.to.
            boolean done = building && p >= s.to;
            boolean here = s == now;

            if (here) {
                // The halo's alpha swings from 0.15 to 0.35 as the sine runs through -1 to 1.
                float pulse = 0.5f + 0.5f * Mth.m_14031_(time * 0.4f);
                SynthUi.diamond(g, nx, ny, 5, SynthUi.alpha(TEAL, 0.15f + 0.2f * pulse));
                SynthUi.diamond(g, nx, ny, 3, TEAL);
                SynthUi.diamond(g, nx, ny, 1, 0xfff2fbff);
            } else {
                SynthUi.diamond(g, nx, ny, 3, done ? TEAL_DIM : 0xff1a2428);
                SynthUi.diamond(g, nx, ny, 1, done ? TEAL : 0xff33444a);
            }

            String label = s.name();
            SynthUi.small(g, f_96547_, label, nx - SynthUi.smallWidth(f_96547_, label) / 2, y + 12,
                    here ? PALE : (done ? TEAL_DIM : DIM));
        }
    }

    private void buildButton(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // While building, the button turns into a progress bar with a countdown and takes no
        // clicks, since the click handler is locked too.
        if (f_97732_.building()) {
            float p = f_97732_.progress() / (float) f_97732_.total();
            SynthUi.cut(g, x, y, COLUMN, 20, 4, 0, 0xff0a1416, 0xff071012);
            g.m_280024_(x + 1, y + 1, x + 1 + (int) ((COLUMN - 2) * p), y + 19,
                    SynthUi.alpha(TEAL, 0.45f), SynthUi.alpha(TEAL, 0.2f));
            SynthUi.edge(g, x, y, COLUMN, 20, 4, 0, SynthUi.alpha(TEAL, 0.7f + 0.3f * Mth.m_14031_(time * 0.3f)));

            // The remaining figure is (total - progress) / 20 in integer division: total 600 and
            // progress 150 give 22, shown as "22s".
            int left = (f_97732_.total() - f_97732_.progress()) / 20;
            SynthUi.centred(g, f_96547_, left + "s", x + COLUMN / 2, y + 6, 0xfff2fbff);
            return;
        }

        // Enabled exactly when missing() is empty, the same test the click handler applies.
        SynthUi.button(g, f_96547_, x, y, COLUMN, 20, "BUILD", TEAL,
                missing().isEmpty(), overBuild(mouseX, mouseY), time);
    }

    // ---------------------------------------------------------------- //
    // Tooltips
    // ---------------------------------------------------------------- //

    private void tooltips(GuiGraphics g, int mouseX, int mouseY) {
        // f_97734_ is the hovered slot; a slot holding an item leaves the screen to the stock
        // tooltip.
        Slot hovered = f_97734_;

        // A real item stands in the hovered slot: the game describes it.
        if (hovered != null && hovered.m_6657_())
            return;

        // An empty cradle slot (index under 4) says what goes in it; empty player slots fall
        // through to the checks below.
        if (hovered != null && hovered.f_40219_ < 4) {
            g.m_280666_(f_96547_, hint(hovered.f_40219_), mouseX, mouseY);
            return;
        }

        Variant v = Variant.byId(f_97732_.variant());
        int section = overSection(mouseX, mouseY);

        // The four sections come first, then the chamber or a diamond, then BUILD; only one
        // tooltip shows at a time.
        if (section >= 0) {
            // Describe what sits in the section, or what goes in it.
            g.m_280666_(f_96547_, about(section), mouseX, mouseY);
        } else if (overHologram(mouseX, mouseY) || overMark(mouseX, mouseY) >= 0) {
            // A hovered diamond describes that body rather than the current one, so its costs can
            // be read before switching.
            Variant c = overMark(mouseX, mouseY) >= 0 ? Variant.byId(overMark(mouseX, mouseY)) : v;
            g.m_280666_(f_96547_, List.of(
                    Component.m_237113_(c.title).m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_(TAGLINES[c.ordinal()]).m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_(c.materialCost + " ").m_7220_(c.material().m_41466_())
                            .m_130946_(" and " + EternityConfig.synthezoids.vibraniumCost + " vibranium")
                            .m_130940_(ChatFormatting.DARK_GRAY)
            ), mouseX, mouseY);
        } else if (overBuild(mouseX, mouseY)) {
            // Three cases: building names the body, ready adds the build time from config, and
            // otherwise each missing() line is listed indented.
            List<Component> missing = missing();
            List<Component> lines = new ArrayList<>();

            if (f_97732_.building()) {
                lines.add(Component.m_237113_("Building " + title(v)).m_130940_(ChatFormatting.AQUA));
            } else if (missing.isEmpty()) {
                lines.add(Component.m_237113_("Build " + title(v)).m_130940_(ChatFormatting.AQUA));
                lines.add(Component.m_237113_("Takes " + EternityConfig.synthezoids.buildSeconds
                        + " seconds, and open air above it").m_130940_(ChatFormatting.GRAY));
            } else {
                lines.add(Component.m_237113_("It still needs:").m_130940_(ChatFormatting.RED));
                for (Component c : missing)
                    lines.add(Component.m_237113_("  ").m_7220_(c).m_130940_(ChatFormatting.GRAY));
            }

            g.m_280666_(f_96547_, lines, mouseX, mouseY);
        }
    }

    // ---------------------------------------------------------------- //
    // What each thing is
    // ---------------------------------------------------------------- //

    /** A section's item and its effect, or what goes in it when empty. */
    private List<Component> about(int slot) {
        // Slots 2 and 3 always fall to hint(); only the mind and stone slots describe what they
        // hold.
        ItemStack stack = f_97732_.m_38853_(slot).m_7993_();

        if (slot == 0) {
            if (stack.m_41619_())
                return hint(slot);

            // An owned chip names its owner as an ally; any other mind reads as rogue.
            return (ItemMindChip.owner(stack) != null)
                    ? List.of(
                    Component.m_237113_("Mind of " + ItemMindChip.ownerName(stack)).m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_("Their ally, for good. Should they die while it stands,").m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_("they wake in it.").m_130940_(ChatFormatting.GRAY))
                    : List.of(
                    Component.m_237113_("A mind of its own").m_130940_(ChatFormatting.RED),
                    Component.m_237113_("It answers to no one: rogue, and trackable by relic.").m_130940_(ChatFormatting.GRAY));
        }

        // Tested before the infinity stone check, so a Solar Gem gets its own text and never a
        // stone's gift.
        if (slot == 1 && ItemSolarGem.is(stack))
            return List.of(
                    stack.m_41786_().m_6881_().m_130940_(ChatFormatting.GOLD),
                    Component.m_237113_("A beam from its brow, and golden light. No stone's gifts.").m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_("The body comes out as New Vision.").m_130940_(ChatFormatting.GOLD));

        if (slot == 1 && ItemInfinityStone.is(stack)) {
            EnumInfinityStone type = ItemInfinityStone.getType(stack);
            // The gift is picked by ordinal modulo GIFTS.length, the same rule GIFT_TAGS uses, so
            // the badge and the text agree.
            return List.of(
                    stack.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_(GIFTS[type.ordinal() % GIFTS.length]).m_130940_(ChatFormatting.GRAY));
        }

        return hint(slot);
    }

    /**
     * Hint text for an empty slot; slot 3 and any other index fall to the default, which names the
     * current variant's material and cost.
     */
    private List<Component> hint(int slot) {
        Variant v = Variant.byId(f_97732_.variant());

        return switch (slot) {
            case 0 -> List.of(
                    Component.m_237113_("Mind").m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_("A Mind Chip: the body is that mind's ally.").m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_("A blank Vibranium Circuit: it has a mind of its own.").m_130940_(ChatFormatting.GRAY));
            case 1 -> List.of(
                    Component.m_237113_("Stone (optional)").m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_("Set in its brow, it lends the body its powers.").m_130940_(ChatFormatting.GRAY));
            case 2 -> List.of(
                    Component.m_237113_(EternityConfig.synthezoids.vibraniumCost + " Vibranium Ingots").m_130940_(ChatFormatting.AQUA));
            default -> List.of(
                    Component.m_237113_(v.materialCost + " ").m_7220_(v.material().m_41466_()).m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_("What " + v.title + "'s body takes besides vibranium.").m_130940_(ChatFormatting.GRAY));
        };
    }

    /**
     * Returns null when the id is not registered or resolves to Items.f_41852_, so a socket whose
     * item is absent shows no ghost.
     */
    @Nullable
    private static ItemStack ghost(ResourceLocation id) {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        return (item == null || item == Items.f_41852_) ? null : new ItemStack(item);
    }

    // ---------------------------------------------------------------- //
    // Widgets
    // ---------------------------------------------------------------- //

    private static void arrow(GuiGraphics g, int x, int y, boolean right, boolean can, boolean over) {
        SynthUi.cut(g, x, y, 12, 12, right ? 0 : 3, right ? 3 : 0,
                can ? (over ? 0xff1e5c56 : 0xff12302d) : 0xff14181c,
                0xff0a1214);
        SynthUi.edge(g, x, y, 12, 12, right ? 0 : 3, right ? 3 : 0,
                can ? (over ? TEAL : TEAL_DIM) : 0xff262d33);

        int c = can ? (over ? 0xfff2fbff : PALE) : 0xff4a5560;
        // Four 1 px bars shrink by 2 px per step, 8 px tall at i = 0 down to 2 px at i = 3; the
        // right arrow steps rightwards and the left one mirrors it, so each tip points outwards.
        for (int i = 0; i < 4; i++) {
            int ax = right ? x + 4 + i : x + 7 - i;
            g.m_280509_(ax, y + 2 + i, ax + 1, y + 10 - i, c);
        }
    }
}
