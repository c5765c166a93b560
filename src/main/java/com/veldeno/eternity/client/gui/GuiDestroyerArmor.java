/*
 * Draws the destroyer armor container screen and routes its input between a rail of six page tabs
 * and the open page. The static tab index picks the page, and place() moves the container's slots
 * to match it on init and on every tab change. The background layer draws the frame, the header
 * gauges, the rail, the page and, when the page shows it, the player inventory. Every hover,
 * click, scroll or draw call to a page is preceded by at() with the page's left edge, top and the
 * tick time that this layer stores. Left clicks on tabs, wheel turns over the rail and digit keys
 * all switch pages through open().
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyContainerScreen;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.inventory.ContainerDestroyerArmor;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgArmorButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Destroyer armor console: a rail of page tabs on the left, a status header
 * along the top and the open page in the remaining area.
 */
@OnlyIn(Dist.CLIENT)
public class GuiDestroyerArmor extends LegacyContainerScreen<ContainerDestroyerArmor> {

    // --- geometry -----------------------------------------------------------

    /** Width of the tab rail on the left edge. */
    static final int RAIL = 28;
    /** Tab cell size and the gap between tabs. */
    static final int TAB_W = 24, TAB_H = 26, TAB_GAP = 3;
    /** Header band height. */
    static final int HEADER = 20;

    // --- state --------------------------------------------------------------

    /** Open page. */
    public static int tab = 0;

    /**
     * Taken from the container and read every frame for the header gauges and on each update.
     */
    final EntityDestroyerArmor armor;
    final Inventory playerInventory;

    /** Pages in tab order. */
    private final List<DestroyerPage> pages;
    /**
     * Tick count plus partial ticks, set at the start of the background layer and then reused by
     * header pulsing and by every at() call in the same frame.
     */
    private float time;

    public GuiDestroyerArmor(ContainerDestroyerArmor container, Inventory playerInventory,
                             Component title) {
        super(container, playerInventory, title);
        this.armor = container.armor;
        this.playerInventory = playerInventory;

        // List order is tab order, so index i is tab i, is drawn at tabY(i), is labelled i + 1 and
        // is opened by the digit key 49 + i.
        this.pages = Arrays.asList(
                new StatusPage(this),
                new SupplyPage(this),
                new ForgePage(this),
                new CradlePage(this),
                new OverchargePage(this),
                new PaintPage(this));

        // This is RAIL + 284 = 312 wide. frame(), header() and rail() take it as the width, and
        // the page area right of the rail is 284 wide.
        this.f_97726_ = RAIL + 284;
        // This is HEADER + 216 = 236 high. The six tabs end at 24 + 5 * 29 + 26 = 195, inside that
        // height.
        this.f_97727_ = HEADER + 216;
    }

    private DestroyerPage page() {
        // Because tab is static and public, it is clamped on every access; with six pages a stored
        // 9 becomes 5 and -1 becomes 0.
        tab = Mth.m_14045_(tab, 0, pages.size() - 1);
        return pages.get(tab);
    }

    private void open(int index) {
        // Reopening the open tab or an out-of-range index does nothing, so a clamped wheel step at
        // either end plays no sound.
        if (index != tab && index >= 0 && index < pages.size()) {
            tab = index;
            // Slots must be moved before the next frame, or the new page would show the old page's
            // slot layout.
            place();
            click();
        }
    }

    // --- lifecycle ----------------------------------------------------------

    @Override
    public void initGui() {
        // Slots are placed after the superclass init so the page chosen by the static tab is laid
        // out as soon as the screen opens.
        super.initGui();
        place();
    }

    /**
     * Position the slots for the open page. Slots the page does not show are
     * moved off screen to {@code -10000}.
     */
    private void place() {
        DestroyerPage page = page();
        NonNullList<Slot> slots = f_97732_.f_38839_;
        // Indices 0 to 9 are placed by the page and everything from 10 on is the player inventory;
        // any slot left at -10000 stays off screen.
        for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            int x = -10000, y = -10000;

            if (i >= 10) {
                int inv = i - 10;
                if (page.showsInventory()) {
                    // player inventory, hotbar set apart below
                    x = 90 + (inv % 9) * 18;
                    // Example: i = 36 gives inv 26, x = 90 + 8 * 18 = 234, y = 152 + 2 * 18 = 188.
                    // i = 37 gives inv 27, the first hotbar slot, at x = 90, y = 212, six pixels
                    // further down than a plain next row at 206.
                    y = inv < 27 ? 152 + (inv / 9) * 18 : 212;
                }
            } else {
                int[] at = page.slot(i);
                // A null position hides the slot. Page offsets are measured from the rail's right
                // edge, so {10, 20} becomes x = 38, y = 20.
                if (at != null) { x = RAIL + at[0]; y = at[1]; }
            }
            slot.f_40220_ = x;
            slot.f_40221_ = y;
        }
    }

    @Override
    public void updateScreen() {
        super.updateScreen();
        // Checked on every screen update, so the call on f_91074_ runs as soon as the armor
        // entity's check turns true.
        if (armor.m_213877_()) {
            mc.f_91074_.m_6915_();
        }
    }

    // --- actions ------------------------------------------------------------

    /** Sends a button press to the server. */
    void press(int id) {
        // Sends the container's f_38840_ with the button id so the server can match the press to
        // this menu.
        EternityNetwork.sendToServer(new MsgArmorButton(f_97732_.f_38840_, id));
    }

    void click() {
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                SoundEvents.f_12490_.m_203334_(), 0.8F));
    }

    /** Tooltip for a stack at the given position. */
    void itemTip(ItemStack stack, int mouseX, int mouseY) {
        renderToolTip(stack, mouseX, mouseY);
    }

    // --- drawing ------------------------------------------------------------

    @Override
    public void drawScreen(int mouseX, int mouseY, float partialTicks) {
        drawDefaultBackground();
        super.drawScreen(mouseX, mouseY, partialTicks);

        // tab tooltips first; the page's own hover text only when no tab or
        // slot is under the cursor
        List<String> tips = new ArrayList<String>();
        for (int i = 0; i < pages.size(); i++) {
            // Tabs do not overlap, so at most one tab's lines are added: its title with its number
            // key, plus the lock text when the page is locked.
            if (inside(mouseX, mouseY, tabX(), tabY(i), TAB_W, TAB_H)) {
                DestroyerPage page = pages.get(i);
                tips.add("\u00A76" + page.title() + " \u00A78["
                        + (i + 1) + "]");
                if (page.locked() != null) tips.add("\u00A77" + page.locked());
            }
        }
        // The page's hover text is asked for only when no tab is hovered and no slot is under the
        // cursor, so tab and slot tooltips win.
        if (tips.isEmpty() && getSlotUnderMouse() == null) {
            DestroyerPage page = page();
            page.at(f_97735_ + RAIL, f_97736_, time);
            page.hover(mouseX, mouseY, tips);
        }
        // Custom lines replace the vanilla item tooltip, and the vanilla tooltip is drawn only
        // when nothing else was collected.
        if (!tips.isEmpty()) {
            drawHoveringText(tips, mouseX, mouseY);
        } else {
            renderHoveredToolTip(mouseX, mouseY);
        }
    }

    @Override
    protected void drawGuiContainerBackgroundLayer(float partialTicks, int mouseX, int mouseY) {
        // Stored here because the header, page drawing and input handlers all pass this same time
        // value on.
        time = mc.f_91074_.f_19797_ + partialTicks;
        LegacyGL.color(1, 1, 1, 1);

        DestroyerPage page = page();

        // --- frame ------------------------------------------------------------
        frame(f_97735_, f_97736_, f_97726_, f_97727_);
        header(page);
        rail(mouseX, mouseY);

        page.at(f_97735_ + RAIL, f_97736_, time);
        page.draw(mouseX, mouseY);

        // --- player inventory sockets -----------------------------------------
        if (page.showsInventory()) {
            // The label sits at RAIL + 62 = 90, the left edge of the inventory grid placed in
            // place().
            page.small("INVENTORY", f_97735_ + RAIL + 62, f_97736_ + 142,
                    0x5E5A52);
            for (int i = 10; i < f_97732_.f_38839_.size(); i++) {
                Slot slot = f_97732_.f_38839_.get(i);
                // Sockets are drawn one pixel up and left of each slot's stored position, which is
                // relative to the screen's top left.
                page.socket(f_97735_ + slot.f_40220_ - 1,
                            f_97736_ + slot.f_40221_ - 1);
            }
        }

        LegacyGL.color(1, 1, 1, 1);
    }

    @Override
    protected void drawGuiContainerForegroundLayer(int mouseX, int mouseY) {
        // everything is drawn in the background layer
    }

    // --- chrome -------------------------------------------------------------

    /** Outer border, background gradient, bevel and corner rivets. */
    private void frame(int x, int y, int w, int h) {
        // Two outer outlines first, each one pixel wider than the next, then the gradient fill
        // inside them.
        LegacyGui.drawRect(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF07070A);
        LegacyGui.drawRect(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF41454E);
        LegacyGui.drawGradientRect(x, y, x + w, y + h,
                0xFF17181C, 0xFF0E0F12);
        // faint horizontal bands across the page area
        for (int band = y + HEADER + 4; band < y + h; band += TAB_H) {
            // Bands start four pixels below the header and repeat every TAB_H = 26 pixels, from y
            // + 24 to y + 50 and so on, until the bottom edge.
            LegacyGui.drawRect(x + RAIL, band, x + w - 1, band + 1, 0x14FFFFFF);
        }
        // highlight top/left, shadow bottom/right
        LegacyGui.drawRect(x, y, x + w, y + 1, 0xFF666C76);
        LegacyGui.drawRect(x, y, x + 1, y + h, 0xFF2B2E35);
        LegacyGui.drawRect(x + w - 1, y, x + w, y + h, 0xFF07070A);
        LegacyGui.drawRect(x, y + h - 1, x + w, y + h, 0xFF07070A);

        // corner rivets
        int[][] rivets = {{x + w - 6, y + h - 6}, {x + 3, y + h - 6}};
        for (int[] r : rivets) {
            // Each rivet is a 3 by 3 dark square with a 2 by 2 lighter square drawn over its top
            // left corner, one at each bottom corner.
            LegacyGui.drawRect(r[0], r[1], r[0] + 3, r[1] + 3, 0xFF41454E);
            LegacyGui.drawRect(r[0], r[1], r[0] + 2, r[1] + 2, 0xFF666C76);
        }
    }

    /**
     * The band at the top: the title, the open page's name, and gauges for the
     * frame's condition, its lava or energy store, the furnace and, when the
     * armor can overcharge, the core.
     */
    private void header(DestroyerPage page) {
        int x = f_97735_, y = f_97736_;
        LegacyGui.drawGradientRect(x + 1, y + 1, x + f_97726_ - 1, y + HEADER - 1,
                0xFF24262C, 0xFF131418);

        LegacyGui.drawString(fontRenderer, "DESTROYER", x + 8, y + 6, 0xD8B070);
        // The page name starts right after the measured width of "DESTROYER " so the two words
        // line up on one baseline.
        LegacyGui.drawString(fontRenderer, page.title().toUpperCase(),
                x + 8 + fontRenderer.m_92895_("DESTROYER "), y + 6, 0x9A9387);

        // each gauge: label, fill, low color, high color
        List<Object[]> gauges = new ArrayList<Object[]>();
        float condition = armor.m_21223_() / armor.m_21233_();
        gauges.add(new Object[] { "FRAME", condition,
                armor.condition().color,
                armor.condition().color });
        // The same slot reads ENERGY with red colors for electric armor and LAVA with orange
        // colors otherwise.
        gauges.add(new Object[] {
                armor.electric() ? "ENERGY" : "LAVA",
                armor.getLava() / armor.lavaCapacity(),
                armor.electric() ? 0x8A1A24 : 0xA8380C,
                armor.electric() ? 0xFF4050 : 0xFFB040 });
        gauges.add(new Object[] { "FURNACE",
                armor.getFurnace() / 100f, 0xB04010, 0xFFF0A0 });

        if (armor.canOvercharge()) {
            float core = armor.core() / 100f;
            gauges.add(new Object[] {
                    armor.breach() > 0 ? "BREACH" : "CORE", core,
                    0x5A1008, DestroyerPage.coreColor(core) & 0x00FFFFFF });
        }

        int w = 34, gap = 6;
        // Gauges are right-aligned, eight pixels from the right edge. With four gauges sx starts
        // at x + 312 - 8 - 160 + 6 = x + 150, and the last one ends at x + 304.
        int sx = x + f_97726_ - 8 - (gauges.size() * (w + gap)) + gap;
        DestroyerPage any = page;
        for (Object[] g : gauges) {
            float v = (Float) g[1];
            // Only the BREACH label is drawn in the alarm color.
            boolean alarm = "BREACH".equals(g[0]);
            any.small((String) g[0], sx, y + 4,
                    alarm ? 0xFF3B2B : 0x5E5A52);
            any.bar(sx, y + 12, w, 3, v, (Integer) g[2], (Integer) g[3]);
            sx += w + gap;
        }

        // pulsing separator under the band
        float pulse = 0.6f + 0.4f * Mth.m_14031_(time * 0.15f);
        // A one-pixel line and a three-pixel fade below it share the same time-driven pulse
        // factor, and the fade reaches zero alpha at its bottom.
        LegacyGui.drawGradientRect(x + 1, y + HEADER - 1, x + f_97726_ - 1, y + HEADER,
                DestroyerPage.alpha(0xFF7A20, 0.85f * pulse),
                DestroyerPage.alpha(0xFF7A20, 0.85f * pulse));
        LegacyGui.drawGradientRect(x + RAIL, y + HEADER, x + f_97726_ - 1, y + HEADER + 3,
                DestroyerPage.alpha(0xFF7A20, 0.25f * pulse),
                DestroyerPage.alpha(0xFF7A20, 0f));
    }

    /** Position of a tab in the vertical rail. */
    private int tabX() { return f_97735_ + 2; }
    /**
     * Tabs are spaced TAB_H + TAB_GAP = 29 apart from four pixels below the header, so tab 2
     * starts at y + 24 + 58 = y + 82.
     */
    private int tabY(int i) { return f_97736_ + HEADER + 4 + i * (TAB_H + TAB_GAP); }

    private void rail(int mouseX, int mouseY) {
        int x = f_97735_, y = f_97736_ + HEADER;
        LegacyGui.drawGradientRect(x + 1, y, x + RAIL - 1, y + f_97727_ - HEADER - 1,
                0xFF101114, 0xFF0B0C0E);
        // A one-pixel divider at the rail's right edge. The open tab's fill is drawn over it
        // later, which joins that tab to the page.
        LegacyGui.drawRect(x + RAIL - 1, y, x + RAIL, y + f_97727_ - HEADER - 1,
                0xFF2B2E35);

        for (int i = 0; i < pages.size(); i++) {
            DestroyerPage p = pages.get(i);
            int tx = tabX(), ty = tabY(i);
            boolean open = tab == i;
            boolean over = inside(mouseX, mouseY, tx, ty, TAB_W, TAB_H);
            boolean locked = p.locked() != null;

            if (open) {
                // the open tab merges into the page it points at
                LegacyGui.drawRect(tx, ty, x + RAIL, ty + TAB_H, 0xFF2A2420);
                LegacyGui.drawRect(tx, ty, tx + 2, ty + TAB_H, 0xFFFF7A20);
            } else {
                LegacyGui.drawRect(tx, ty, tx + TAB_W, ty + TAB_H,
                        over ? 0xFF22242A : 0xFF16171B);
                LegacyGui.drawRect(tx, ty, tx + TAB_W, ty + 1, 0xFF41454E);
                LegacyGui.drawRect(tx + TAB_W - 1, ty, tx + TAB_W, ty + TAB_H, 0xFF07070A);
            }

            // icon, dimmed when inactive and darker when the page is locked
            p.icon(32 + p.icon(), tx + 4, ty + 3);
            if (!open && !over) {
                // A 16 by 16 shade over the icon, darker at alpha 0xA0 for locked pages than at
                // 0x50 for unlocked ones. It is skipped for the open or hovered tab.
                LegacyGui.drawRect(tx + 4, ty + 3, tx + 20, ty + 19,
                        locked ? 0xA0000000 : 0x50000000);
            }
            if (locked) {
                // lock glyph
                int lx = tx + TAB_W - 9, ly = ty + 2;
                LegacyGui.drawRect(lx + 1, ly, lx + 5, ly + 1, 0xFF666C76);
                LegacyGui.drawRect(lx + 1, ly, lx + 2, ly + 3, 0xFF666C76);
                LegacyGui.drawRect(lx + 4, ly, lx + 5, ly + 3, 0xFF666C76);
                // Three thin lines form the shackle and a 6 by 4 block forms the body, tucked nine
                // pixels in from the tab's right edge.
                LegacyGui.drawRect(lx, ly + 3, lx + 6, ly + 7, 0xFF666C76);
            }

            // number: the same digit key opens the page
            p.small(String.valueOf(i + 1), tx + 4, ty + TAB_H - 6,
                    open ? 0xD8B070 : 0x5E5A52);
        }
    }

    // --- input ----------------------------------------------------------------

    @Override
    protected void mouseClicked(int mouseX, int mouseY, int button) {
        // Only the left button switches tabs, and a hit on any tab ends the click, even on the
        // open tab.
        if (button == 0) {
            for (int i = 0; i < pages.size(); i++) {
                if (inside(mouseX, mouseY, tabX(), tabY(i), TAB_W, TAB_H)) {
                    open(i);
                    return;
                }
            }
        }
        DestroyerPage page = page();
        page.at(f_97735_ + RAIL, f_97736_, time);
        // the page gets the click first unless a slot is under the cursor
        if (getSlotUnderMouse() == null && page.click(mouseX, mouseY, button)) return;
        super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void handleMouseInput() {
        // The superclass runs first and the wheel is then read from the same event.
        super.handleMouseInput();
        int wheel = getEventDWheel();
        if (wheel != 0) {
            // scrolling over the rail switches tabs
            int mouseX = getEventX() * f_96543_ / mc.m_91268_().m_85441_();
            // Y is flipped and scaled. With f_96544_ = 240 and m_85442_() = 480, event Y 0 maps to
            // 239 and event Y 479 maps to 240 - 239 - 1 = 0.
            int mouseY = f_96544_ - getEventY() * f_96544_
                    / mc.m_91268_().m_85442_() - 1;
            if (inside(mouseX, mouseY, f_97735_, f_97736_ + HEADER, RAIL, f_97727_ - HEADER)) {
                // Wheel up moves to the previous tab and down to the next, clamped. At tab 0,
                // wheel up clamps to 0 and open() ignores it.
                open(Mth.m_14045_(tab + (wheel > 0 ? -1 : 1), 0, pages.size() - 1));
                return;
            }
            // elsewhere the open page scrolls
            DestroyerPage page = page();
            page.at(f_97735_ + RAIL, f_97736_, time);
            // The page gets only the direction, +1 for up and -1 for down, not the wheel amount.
            page.scroll(mouseX, mouseY, wheel > 0 ? 1 : -1);
        }
    }

    @Override
    protected void keyTyped(char typedChar, int keyCode) {
        // 49 is the '1' key; digit keys open the matching page
        if (keyCode >= 49 && keyCode < 49 + pages.size()
                && !isShiftKeyDown() && getSlotUnderMouse() == null) {
            // Example: key 51 opens index 2, the tab labelled 3. Shift or a hovered slot leaves
            // digit keys to the superclass.
            open(keyCode - 49);
            return;
        }
        super.keyTyped(typedChar, keyCode);
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds: with x = 10 and w = 24, mx from 10 to 33 is inside and 34 is not, so
        // touching tabs never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
