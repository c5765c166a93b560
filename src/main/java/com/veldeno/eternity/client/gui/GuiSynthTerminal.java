/*
 * Edits a rule program for a synthezoid in a local SynthProgram and writes it to the chip in the
 * terminal by sending a MsgSynthProgram to the server. Each frame the background pass draws the
 * chip panel, buttons, palette and workspace, and while drawing it rebuilds the hits and areas
 * lists, so every mouse handler works from the layout of the last frame drawn. A left click lifts
 * a block or a whole rule into dragBlock or dragRule, render draws it above everything, and
 * release places it by the rule band under the cursor. Each tick compares the chip with loadedFrom
 * and reloads the program when a programmed chip changes. A small text field opens under a "named
 * player" well and types straight into that block.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.entity.SynthProgram;
import com.veldeno.eternity.inventory.ContainerSynthTerminal;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthProgram;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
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

import org.lwjgl.glfw.GLFW;

/**
 * Synthezoid Terminal. A palette of blocks on the left and a workspace of rules on the
 * right. Blocks are dragged, and a well is clicked to step a parameter. See
 * {@link SynthProgram}.
 */
@OnlyIn(Dist.CLIENT)
public class GuiSynthTerminal extends AbstractContainerScreen<ContainerSynthTerminal> {

    //  palette --

    private static final int BLUE = 0xFF5EC8FF;
    private static final int BLUE_DIM = 0xFF22507A;
    private static final int PALE = 0xFFD6EAF8;
    private static final int DIM = 0xFF5F7786;
    private static final int GOOD = 0xFF5CFF8A;
    private static final int WARN = 0xFFFFB347;
    private static final int RED = 0xFFE5484D;

    //  geometry --

    private static final int HEADER = 18;
    /**
     * One block row; a rule's height is HAT + BLOCK_H + mouth + FOOT, so a rule with one IF and
     * two DOs is 2 + 16 + 48 + 11 = 77.
     */
    private static final int BLOCK_H = 16;
    private static final int HAT = 2;
    private static final int FOOT = 11;
    private static final int MOUTH = BLOCK_H / 2; // an empty rule still has a mouth to look into
    /**
     * Width of the C's left bar; IF and DO blocks are indented by it, and the notch cut into
     * non-WHEN blocks and the foot's tab sit just past it.
     */
    private static final int SPINE = BLOCK_H / 2;
    private static final int RULE_GAP = 6;

    /**
     * Indexed by enum ordinal; a type that is never given a tip keeps a null entry, which tooltips
     * simply skips.
     */
    private static final String[] TIPS = new String[SynthProgram.Type.values().length];
    private static void tip(SynthProgram.Type type, String text) { TIPS[type.ordinal()] = text; }
    static {
        tip(SynthProgram.Type.ALWAYS, "Checked every half second.");
        tip(SynthProgram.Type.BOOTED, "Once, as it powers on.");
        tip(SynthProgram.Type.OWNER_HURT, "When you have just been hurt.");
        tip(SynthProgram.Type.SELF_HURT, "When it has just been hurt.");
        tip(SynthProgram.Type.ENEMY_NEAR, "When a hostile is within range.");
        tip(SynthProgram.Type.HEALTH_LOW, "When its health is at or under this.");
        tip(SynthProgram.Type.OWNER_FAR, "When you are farther than this.");
        tip(SynthProgram.Type.TARGET_IS, "If what it is fighting is of this kind.");
        tip(SynthProgram.Type.ATTACK, "Goes after the nearest of these. It may strike first.");
        tip(SynthProgram.Type.PRIORITISE, "Turns from whatever it is fighting to one of these.");
        tip(SynthProgram.Type.IGNORE, "It will not fight these, while the rule holds.");
        tip(SynthProgram.Type.USE_MOVE, "Its next move in a fight.");
        tip(SynthProgram.Type.FLEE, "Breaks off and flies to you, or away.");
        tip(SynthProgram.Type.RETURN, "Flies back to you, fast.");
        tip(SynthProgram.Type.SHUT_DOWN, "Shuts itself down. It stays down until a chip goes in.");
        tip(SynthProgram.Type.SELF_DESTRUCT, "Three seconds, then it blows itself apart. Its stone and chip are thrown clear.");
    }

    //  state --

    private SynthProgram program = new SynthProgram();
    /**
     * The chip stack the screen last synced from; tick reloads the program only when the live chip
     * stops matching this.
     */
    private ItemStack loadedFrom = ItemStack.f_41583_;
    private SynthProgram.Category tab = SynthProgram.Category.WHEN;
    /**
     * Both scrolls may go out of range from the mouse wheel; they are clamped back when the
     * palette and workspace are next drawn.
     */
    private int paletteScroll;
    private int workspaceScroll;

    private EditBox nameBox;
    private EditBox playerBox;
    /**
     * The block whose text the player field is editing; null while that field is closed, and the
     * field's responder writes only while it is set.
     */
    @Nullable private SynthProgram.Block naming;

    //  drag --

    @Nullable private SynthProgram.Block dragBlock;
    @Nullable private SynthProgram.Rule dragRule;
    /**
     * Offset from the held thing's top-left to the cursor, so it is drawn under the same point it
     * was grabbed by.
     */
    private int dragOffX;
    private int dragOffY;
    /**
     * Player ticks plus partial ticks, fed to the animated parts of the panel and the pulsing
     * diamond.
     */
    private float time;

    /**
     * A block drawn this frame inside a live rule: its box, and the span of its parameter well,
     * with paramX0 and paramX1 at -1 when it has none.
     */
    private record Hit(SynthProgram.Rule rule, SynthProgram.Block block, int x, int y, int w, int paramX0, int paramX1) {}
    private final List<Hit> hits = new ArrayList<>();
    /**
     * The vertical band of one rule; areaAt also counts the RULE_GAP below it, so a drop in the
     * gap lands on the rule above.
     */
    private record Area(SynthProgram.Rule rule, int y, int h) {}
    private final List<Area> areas = new ArrayList<>();

    public GuiSynthTerminal(ContainerSynthTerminal menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 372 wide leaves an 8-pixel margin past the workspace, which ends at WS_X + WS_W = 364.
        f_97726_ = 372;
        f_97727_ = 256;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The name field sits in the header strip just past the "PROGRAM" label and the divider
        // that programName draws at WS_X + 44.
        nameBox = new EditBox(f_96547_, f_97735_ + WS_X + 52, f_97736_ + 6, 130, 10, Component.m_237113_("Program name"));
        nameBox.m_94199_(24);
        nameBox.m_94182_(false);
        nameBox.m_94202_(PALE);
        nameBox.m_94144_(program.name);
        // The lambda reads the program field on every edit, so it keeps writing into whichever
        // program is current after a template, erase or chip reload replaces it.
        nameBox.m_94151_(s -> program.name = s);
        m_7787_(nameBox);

        // Placed at the origin and hidden here; openNaming moves it under the chosen well and
        // shows it.
        playerBox = new EditBox(f_96547_, 0, 0, 80, 12, Component.m_237113_("Player"));
        playerBox.m_94199_(16);
        playerBox.m_94182_(true);
        playerBox.m_94194_(false);
        playerBox.m_94151_(s -> {
            if (naming != null) naming.text = s;
        });
        m_7787_(playerBox);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        nameBox.m_94120_();
        playerBox.m_94120_();

        // pick up a chip being swapped in behind the GUI
        ItemStack chip = f_97732_.chip();
        if (!ItemStack.m_41728_(chip, loadedFrom)) {
            loadedFrom = chip.m_41777_();
            // Only a programmed chip replaces the screen's program; an empty slot or a blank
            // circuit leaves the work on screen in place, so edits survive a chip being taken out.
            if (ItemMindChip.isProgrammed(chip)) {
                program = ItemMindChip.programOf(chip);
                nameBox.m_94144_(program.name);
                // The open naming field points at a block of the old program, so it is shut when
                // the program is swapped.
                naming = null;
                playerBox.m_94194_(false);
            }
        }
    }

    /**
     * Compares the saved form of the chip's program with the screen's; it decodes the chip on each
     * call, and chipPanel and buttons call it several times per frame.
     */
    private boolean unsaved() {
        SynthProgram on = ItemMindChip.programOf(f_97732_.chip());
        return !on.save().equals(program.save());
    }

    private void write(boolean erase) {
        // Nothing is sent unless the chip passes isBrain, so clicking with an unsuitable item in
        // the slot does nothing.
        if (!ItemMindChip.isBrain(f_97732_.chip())) return;
        EternityNetwork.sendToServer(new MsgSynthProgram(f_97732_.pos(), erase ? new SynthProgram() : program));
        if (erase) {
            program = new SynthProgram();
            nameBox.m_94144_("");
        }
        // After a write, forgetting the last chip makes the next tick compare afresh. Whatever the
        // chip holds once the server has written it is then loaded back onto the screen. After an
        // erase, the old chip is remembered so its program is not loaded back before the server's
        // blank chip arrives.
        loadedFrom = erase ? f_97732_.chip().m_41777_() : ItemStack.f_41583_;
        // Erase plays a low pitch, a write a high one.
        sound(erase ? 0.7F : 1.6F);
    }

    //  geometry --

    private static final int ROW = 18;
    private static final int COL_X = 8;
    private static final int COL_W = 160;
    private static final int CHIP_Y = 24;
    private static final int WRITE_Y = 80;
    private static final int MORE_Y = 100;
    private static final int TABS_Y = 120;
    private static final int PAL_X = COL_X;
    /**
     * The drawer starts under the tabs at 120 and, 112 tall, ends at 248, inside the 256-high
     * window.
     */
    private static final int PAL_Y = 136;
    private static final int PAL_W = COL_W;
    private static final int PAL_H = 112;
    /**
     * The workspace column starts 8 pixels past the left column, which runs from 8 to 168.
     */
    private static final int WS_X = 176;
    private static final int WS_Y = 24;
    private static final int WS_W = 188;
    private static final int WS_H = 136;

    private boolean overWrite(double mx, double my) {
        return inside(mx, my, f_97735_ + COL_X, f_97736_ + WRITE_Y, COL_W, 16);
    }

    private boolean overErase(double mx, double my) {
        return inside(mx, my, f_97735_ + COL_X, f_97736_ + MORE_Y, 78, 14);
    }

    private boolean overTemplate(double mx, double my) {
        return inside(mx, my, f_97735_ + COL_X + 80 + 2, f_97736_ + MORE_Y, 78, 14);
    }

    /**
     * Tabs are 54 apart and 51 wide, leaving a 3-pixel gap; the third category's tab starts 108
     * pixels in.
     */
    private int tabX(SynthProgram.Category c) {
        return f_97735_ + PAL_X + c.ordinal() * 54;
    }

    private static int tabW() { return 51; }

    //  render --

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTicks);
        nameBox.m_88315_(g, mouseX, mouseY, partialTicks);
        // The player field is pushed forward to depth 300 so it shows over the blocks drawn
        // beneath it.
        if (playerBox.m_94213_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            playerBox.m_88315_(g, mouseX, mouseY, partialTicks);
            g.m_280168_().m_85849_();
        }

        // the drag rides above everything, so nothing ever hides the thing you picked up
        if (dragBlock != null || dragRule != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            g.m_286007_(() -> {
                if (dragRule != null) drawRule(g, dragRule, mouseX - dragOffX, mouseY - dragOffY - 2, -1, -1, -1, false, true);
                else drawBlock(g, dragBlock, mouseX - dragOffX, mouseY - dragOffY, null, -1, false, true, -1, -1);
            });
            g.m_280168_().m_85849_();
        } else {
            m_280072_(g, mouseX, mouseY);
            tooltips(g, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        // Falls back to 0 ticks when there is no player, so animations still run off the partial
        // ticks.
        time = (f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_19797_ : 0) + partialTicks;

        g.m_286007_(() -> {
            int x = f_97735_;
            int y = f_97736_;

            SynthUi.window(g, f_96547_, x, y, f_97726_, f_97727_, HEADER, "SYNTHEZOID TERMINAL", BLUE, time);
            programName(g, x + WS_X, y + 3);
            chipPanel(g, x + COL_X, y + CHIP_Y);
            buttons(g, mouseX, mouseY);
            palette(g, mouseX, mouseY);
            workspace(g, mouseX, mouseY);

            // Each slot passing the > 0 check gets a hole frame drawn one pixel outside its
            // position.
            for (Slot slot : f_97732_.f_38839_) {
                if (slot.f_40219_ > 0) SynthUi.hole(g, x + slot.f_40220_ - 1, y + slot.f_40221_ - 1, BLUE);
            }
        });
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
    }

    private void programName(GuiGraphics g, int x, int y) {
        SynthUi.cut(g, x, y, WS_W, 13, 3, 0, 0xFF060A0E, 0xFF09111A);
        SynthUi.edge(g, x, y, WS_W, 13, 3, 0, SynthUi.alpha(BLUE, nameBox.m_93696_() ? 0.9F : 0.3F));
        SynthUi.small(g, f_96547_, "PROGRAM", x + 6, y + 4, DIM);

        int bx = x + 44;
        g.m_280509_(bx, y + 2, bx + 1, y + 11, SynthUi.alpha(BLUE, 0.3F));
        // The "untitled" hint shows only while the name is empty and the field has no focus, so it
        // never sits under the caret.
        if (nameBox.m_94155_().isEmpty() && !nameBox.m_93696_()) {
            SynthUi.text(g, f_96547_, "untitled", bx + 8, y + 3, DIM);
        }
    }

    private void chipPanel(GuiGraphics g, int x, int y) {
        ItemStack chip = f_97732_.chip();
        // With no chip the state is null and no badge is shown; otherwise UNSAVED is checked
        // first, so an empty screen program over a programmed chip still reads UNSAVED, not BLANK.
        String state = chip.m_41619_() ? null
                : unsaved() ? "UNSAVED" : program.isEmpty() ? "BLANK" : "WRITTEN";
        int stateColour = unsaved() ? WARN : program.isEmpty() ? DIM : GOOD;
        SynthUi.section(g, f_96547_, x, y, COL_W, 52, "CHIP", BLUE, state, stateColour);

        Item circuit = ForgeRegistries.ITEMS.getValue(ItemMindChip.CIRCUIT);
        // The circuit's image is shown as a ghost in an empty socket, and only when that item is
        // registered.
        ItemStack ghost = chip.m_41619_() && circuit != null && circuit != Items.f_41852_ ? new ItemStack(circuit) : null;
        SynthUi.socket(g, f_97735_ + COL_X + 8 - 1, f_97736_ + CHIP_Y + 18 - 1, BLUE, ghost, !chip.m_41619_(), time);

        int tx = x + 16 + 18;
        int ty = y + 19;
        if (chip.m_41619_()) {
            SynthUi.text(g, f_96547_, "No chip", tx, ty, DIM);
            SynthUi.small(g, f_96547_, "a chip or a circuit", tx, ty + 11, DIM);
        } else {
            // A chip with an owner counts as a Mind Chip, taking priority over merely being
            // programmed.
            boolean mind = ItemMindChip.owner(chip) != null;
            boolean programmed = ItemMindChip.isProgrammed(chip);
            SynthUi.text(g, f_96547_, mind ? "Mind Chip" : programmed ? "Programmed Chip" : "Blank Circuit",
                    tx, ty, BLUE);
            SynthUi.text(g, f_96547_, SynthUi.fit(f_96547_,
                    mind ? ItemMindChip.ownerName(chip) : programmed ? "no mind" : "takes a program", 120),
                    tx, ty + 10, mind ? PALE : DIM);
        }

        // rules in the program, out of the 24 it can hold
        int rules = program.rules.size();
        SynthUi.small(g, f_96547_, rules + "/24", x + 8, y + 42, rules > 0 ? PALE : DIM);
        // The gauge fill is rules / 24, so six rules fill a quarter of it.
        SynthUi.gauge(g, x + 16 + 18, y + 43, 118, 3, rules / 24.0F, 24, BLUE, 0xFF0C1620);
    }

    private void buttons(GuiGraphics g, int mouseX, int mouseY) {
        ItemStack chip = f_97732_.chip();
        boolean can = ItemMindChip.isBrain(chip);
        int x = f_97735_ + COL_X;

        // WRITE is lit under the same test the click handler uses, isBrain and unsaved; ERASE is
        // lit on a programmed chip, and TEMPLATE is always enabled.
        SynthUi.button(g, f_96547_, x, f_97736_ + WRITE_Y, COL_W, 16, "WRITE TO CHIP", BLUE, can && unsaved(),
                overWrite(mouseX, mouseY), time);
        SynthUi.button(g, f_96547_, x, f_97736_ + MORE_Y, 78, 14, "ERASE", RED, can && ItemMindChip.isProgrammed(chip),
                overErase(mouseX, mouseY), time);
        SynthUi.button(g, f_96547_, x + 80 + 2, f_97736_ + MORE_Y, 78, 14, "TEMPLATE", 0xFF8A9AAA, true,
                overTemplate(mouseX, mouseY), time);
    }

    /**
     * Keeps enum declaration order, so row i in the drawer and row i in paletteAt name the same
     * type.
     */
    private List<SynthProgram.Type> paletteTypes() {
        List<SynthProgram.Type> out = new ArrayList<>();
        for (SynthProgram.Type t : SynthProgram.Type.values()) {
            if (t.category == tab) out.add(t);
        }
        return out;
    }

    private int paletteRows() {
        // Six rows of 18 take 108 of the drawer's 112 pixels.
        return 6;
    }

    private void palette(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_ + PAL_X;
        int y = f_97736_ + PAL_Y;

        // Categories are tabs into one drawer.
        for (SynthProgram.Category c : SynthProgram.Category.values()) {
            int cx = tabX(c);
            int tw = tabW();
            boolean on = c == tab;
            boolean hot = inside(mouseX, mouseY, cx, f_97736_ + TABS_Y, tw, 14);
            SynthUi.cut(g, cx, f_97736_ + TABS_Y, tw, 15, 4, 0,
                    on ? c.colour : SynthUi.darken(c.colour, hot ? 0.55F : 0.72F),
                    on ? SynthUi.darken(c.colour, 0.3F) : SynthUi.darken(c.colour, 0.8F));
            if (!on) SynthUi.edge(g, cx, f_97736_ + TABS_Y, tw, 15, 4, 0, SynthUi.alpha(c.colour, hot ? 0.7F : 0.35F));
            SynthUi.centred(g, f_96547_, c.name(), cx + tw / 2, f_97736_ + TABS_Y + 4, on ? 0xFFF2FBFF : SynthUi.lighten(c.colour, 0.2F));
        }

        SynthUi.cut(g, x, y, PAL_W, PAL_H, 0, 4, 0xFF070A0D, 0xFF0A0F13);
        SynthUi.edge(g, x, y, PAL_W, PAL_H, 0, 4, SynthUi.alpha(tab.colour, 0.45F));
        // the open tab's colour runs along the drawer's top
        g.m_280509_(x, y, x + PAL_W, y + 1, tab.colour);

        List<SynthProgram.Type> types = paletteTypes();
        int rows = paletteRows();
        // The highest scroll is the type count minus six, so nine types allow scroll 0 to 3; this
        // also pulls back a wheel that scrolled past either end.
        paletteScroll = Mth.m_14045_(paletteScroll, 0, Math.max(0, types.size() - rows));

        // The loop draws past the sixth row; these bounds, one pixel inside the drawer, keep later
        // rows from showing.
        g.m_280588_(x + 1, y + 1, x + PAL_W - 1, y + PAL_H - 1);
        for (int i = paletteScroll; i < types.size(); i++) {
            int by = y + 3 + 2 + (i - paletteScroll) * 18;
            // No hover highlight while something is held.
            boolean over = dragBlock == null && dragRule == null && inside(mouseX, mouseY, x + 3, by, PAL_W - 10, 16);
            // Drawn with no rule, so palette blocks add no Hit and can only be picked up through
            // paletteAt.
            drawBlock(g, new SynthProgram.Block(types.get(i)), x + 3, by, null, PAL_W - 10, over, false, mouseX, mouseY);
        }
        g.m_280618_();

        if (types.size() > rows) {
            int trackH = PAL_H - 6;
            // With nine types the thumb is max(8, 106 * 6 / 9) = 70 tall, and at scroll 3 it sits
            // (106 - 70) * 3 / 3 = 36 pixels down the track.
            int thumbH = Math.max(8, trackH * rows / types.size());
            int thumbY = y + 3 + (trackH - thumbH) * paletteScroll / Math.max(1, types.size() - rows);
            g.m_280509_(x + PAL_W - 4, y + 3, x + PAL_W - 3, y + 3 + trackH, SynthUi.alpha(BLUE, 0.15F));
            g.m_280509_(x + PAL_W - 5, thumbY, x + PAL_W - 2, thumbY + thumbH, BLUE_DIM);
        }
    }

    @Nullable
    private SynthProgram.Type paletteAt(double mx, double my) {
        int x = f_97735_ + PAL_X;
        int y = f_97736_ + PAL_Y;
        if (!inside(mx, my, x, y, PAL_W, PAL_H)) return null;
        List<SynthProgram.Type> types = paletteTypes();
        // Rows are counted 18 pixels apart from 3 below the drawer top; a cursor 23 pixels down
        // gives floor(20 / 18) = 1, the second visible row.
        int i = paletteScroll + (int) Math.floor((my - y - 3) / 18.0);
        return i >= 0 && i < types.size() ? types.get(i) : null;
    }

    private void workspace(GuiGraphics g, int mouseX, int mouseY) {
        int x = f_97735_ + WS_X;
        int y = f_97736_ + WS_Y;

        // A well cut into the deck, dotted with a grid.
        SynthUi.cut(g, x, y, WS_W, WS_H, 5, 5, 0xFF060A0E, 0xFF09101A);
        SynthUi.edge(g, x, y, WS_W, WS_H, 5, 5, SynthUi.alpha(BLUE, 0.3F));
        for (int gx = x + 8; gx < x + WS_W - 4; gx += 12) {
            for (int gy = y + 8; gy < y + WS_H - 4; gy += 12) {
                g.m_280509_(gx - 1, gy, gx + 2, gy + 1, SynthUi.alpha(BLUE, 0.08F));
                g.m_280509_(gx, gy - 1, gx + 1, gy + 2, SynthUi.alpha(BLUE, 0.08F));
            }
        }

        // Rebuilt on every draw; the click and scroll handlers read whatever the last frame left
        // here.
        hits.clear();
        areas.clear();
        // Content height is 6 of top padding, each rule's height plus its gap, and 30 for the "new
        // rule" strip. Two empty rules give 6 + 43 + 43 + 30 = 122, under WS_H, so no scrollbar.
        int content = 6;
        for (SynthProgram.Rule r : program.rules) content += ruleHeight(r) + RULE_GAP;
        content += 30;
        workspaceScroll = Mth.m_14045_(workspaceScroll, 0, Math.max(0, content - WS_H));

        g.m_280588_(x + 1, y + 1, x + WS_W - 1, y + WS_H - 1);
        int ry = y + 6 - workspaceScroll;
        for (int i = 0; i < program.rules.size(); i++) {
            SynthProgram.Rule r = program.rules.get(i);
            int rh = ruleHeight(r);
            areas.add(new Area(r, ry, rh));

            // A rule is a drop target only while something is held and the cursor is both over its
            // band and inside the visible well, not over a part scrolled out of view.
            boolean target = (dragBlock != null || dragRule != null) && inside(mouseX, mouseY, x, ry, WS_W, rh)
                    && inside(mouseX, mouseY, x, y, WS_W, WS_H);
            drawRule(g, r, x + 5, ry, i, mouseX, mouseY, target, false);
            ry += rh + RULE_GAP;
        }

        // The invitation: an empty area is a "drop here", a filled one is one more "drop here".
        boolean dropHere = (dragBlock != null && dragBlock.type.category == SynthProgram.Category.WHEN) || dragRule != null;
        boolean overDrop = dropHere && inside(mouseX, mouseY, x, ry, WS_W, WS_H);
        // With no rules the strip fills most of the well as a large invitation; otherwise it is a
        // 22-pixel strip under the last rule.
        int zh = program.rules.isEmpty() ? 124 : 22;
        g.m_280509_(x + 5, ry, x + WS_W - 9, ry + zh, overDrop ? SynthUi.alpha(BLUE, 0.18F) : 0x0CFFFFFF);
        dashed(g, x + 5, ry, WS_W - 14, zh, dropHere ? BLUE : 0xFF2A3A48);

        if (program.rules.isEmpty()) {
            int cy = ry + zh / 2;
            SynthUi.diamond(g, x + WS_W / 2 - 2, cy - 14, 4,
                    SynthUi.alpha(SynthProgram.Category.WHEN.colour, 0.6F + 0.3F * Mth.m_14031_(time * 0.15F)));
            SynthUi.centred(g, f_96547_, "Drag a WHEN block here", x + WS_W / 2 - 2, cy - 4, dropHere ? BLUE : PALE);
            SynthUi.centred(g, f_96547_, "to start a rule", x + WS_W / 2 - 2, cy + 6, DIM);
        } else {
            SynthUi.centred(g, f_96547_, "+ new rule", x + WS_W / 2 - 2, ry + 7, dropHere ? BLUE : DIM);
        }
        g.m_280618_();

        if (content > WS_H) {
            int trackH = WS_H - 8;
            int thumbH = Math.max(10, trackH * WS_H / content);
            int thumbY = y + 4 + (trackH - thumbH) * workspaceScroll / Math.max(1, content - WS_H);
            g.m_280509_(x + WS_W - 4, y + 4, x + WS_W - 3, y + 4 + trackH, SynthUi.alpha(BLUE, 0.15F));
            g.m_280509_(x + WS_W - 5, thumbY, x + WS_W - 2, thumbY + thumbH, BLUE_DIM);
        }
    }

    private static int mouth(SynthProgram.Rule r) {
        int n = r.ifs.size() + r.dos.size();
        // An empty rule keeps an 8-pixel mouth so its C stays open to drop into; otherwise each IF
        // or DO takes one block height.
        return n == 0 ? MOUTH : n * BLOCK_H;
    }

    private static int ruleHeight(SynthProgram.Rule r) {
        return HAT + BLOCK_H + mouth(r) + FOOT;
    }

    private void drawRule(GuiGraphics g, SynthProgram.Rule r, int x, int y, int index,
                          int mouseX, int mouseY, boolean target, boolean lifted) {
        int w = 170;
        int rh = ruleHeight(r);
        int colour = SynthProgram.Category.WHEN.colour;

        // shadow to say it is held
        if (lifted) g.m_280509_(x + 3, y + 2 + 3, x + w + 3, y + rh + 3, 0x70000000);

        if (target) SynthUi.edge(g, x - 2, y - 1, w + 4, rh + 3, 0, 0, SynthUi.alpha(BLUE, 0.9F));

        // the WHEN hat
        boolean live = index >= 0;
        int top = y + HAT;
        // A live rule passes itself along, so its WHEN block is recorded as a Hit that belongs to
        // this rule.
        drawBlock(g, r.when, x, top, live ? r : null, w, live && overBlock(mouseX, mouseY, x, top, w), lifted, mouseX, mouseY);

        // the C
        int my = top + BLOCK_H;
        int mh = mouth(r);
        g.m_280024_(x, my, x + SPINE, my + mh, SynthUi.darken(colour, 0.12F), SynthUi.darken(colour, 0.25F));
        g.m_280509_(x, my, x + 1, my + mh, SynthUi.lighten(colour, 0.3F));
        g.m_280509_(x + SPINE - 1, my, x + SPINE, my + mh, SynthUi.darken(colour, 0.5F));
        if (r.ifs.isEmpty() && r.dos.isEmpty()) {
            g.m_280509_(x + SPINE, my, x + w, my + mh, 0x30000000);
            SynthUi.small(g, f_96547_, "drop IF and DO blocks here", x + SPINE + 4, my + 1, SynthUi.alpha(colour, 0.5F));
        }
        int by = my;
        for (SynthProgram.Block b : r.blocks()) {
            if (b == r.when) continue;
            // Each block after the WHEN is stacked one BLOCK_H below the last, in the order
            // r.blocks() returns them.
            boolean over = live && overBlock(mouseX, mouseY, x + SPINE, by, w - SPINE);
            drawBlock(g, b, x + SPINE, by, live ? r : null, w - SPINE, over, lifted, mouseX, mouseY);
            by += BLOCK_H;
        }

        // the body closes
        int fy = my + mh;
        g.m_280024_(x, fy, x + w, fy + FOOT, SynthUi.darken(colour, 0.15F), SynthUi.darken(colour, 0.35F));
        g.m_280509_(x + SPINE, fy, x + w, fy + 1, SynthUi.lighten(colour, 0.2F));
        g.m_280509_(x, fy + FOOT - 1, x + w, fy + FOOT, SynthUi.darken(colour, 0.55F));
        g.m_280509_(x + SPINE + 1, fy + FOOT, x + SPINE + 7, fy + FOOT + 1, SynthUi.darken(colour, 0.35F));

        SynthUi.small(g, f_96547_, index >= 0 ? "RULE " + (index + 1) : "RULE", x + 4, fy + 3, 0xE0FFFFFF);

        if (live) {
            // Up is dimmed on the first rule and down on the last, matching the index checks in
            // the click handler.
            boolean upOk = index > 0;
            boolean downOk = index < program.rules.size() - 1;
            // The click handler tests these same spans from the rule's right edge (w - 32, w - 22,
            // w - 12); moving one without the other misaligns the buttons.
            footButton(g, "▲", x + w - 31, fy, upOk, upOk && inside(mouseX, mouseY, x + w - 32, fy, 10, FOOT));
            footButton(g, "▼", x + w - 21, fy, downOk, downOk && inside(mouseX, mouseY, x + w - 22, fy, 10, FOOT));
            footButton(g, "✕", x + w - 11, fy, true, inside(mouseX, mouseY, x + w - 12, fy, 12, FOOT));
        }
    }

    private void footButton(GuiGraphics g, String glyph, int x, int y, boolean can, boolean over) {
        if (over) g.m_280509_(x - 1, y + 1, x + 9, y + FOOT - 1, 0x40000000);
        SynthUi.text(g, f_96547_, glyph, x + 1, y + 2, !can ? 0x60FFFFFF : over ? 0xFFF2FBFF : 0xC0FFFFFF);
    }

    private boolean overBlock(int mouseX, int mouseY, int x, int y, int w) {
        // Hover shows only with nothing held and inside the visible well, so a block scrolled past
        // the edge does not light.
        return dragBlock == null && dragRule == null && inside(mouseX, mouseY, x, y, w, BLOCK_H)
                && inside(mouseX, mouseY, f_97735_ + WS_X, f_97736_ + WS_Y, WS_W, WS_H);
    }

    private void drawBlock(GuiGraphics g, SynthProgram.Block b, int x, int y, @Nullable SynthProgram.Rule rule,
                           int width, boolean over, boolean lifted, int mouseX, int mouseY) {
        String text = b.type.text;
        // The type text is split at its first '%', and the parameter well is drawn in that place.
        int split = text.indexOf('%');
        String before = split >= 0 ? text.substring(0, split) : text;
        String after = split >= 0 ? text.substring(split + 1) : "";
        String param = b.type.param == SynthProgram.Param.NONE ? "" : b.paramText();
        // In the palette the " blocks" unit is left off.
        if (rule == null && !lifted) param = param.replace(" blocks", "");

        // The width the text needs: 7 of left padding, the text before, the parameter plus 8 for
        // the well's padding, the text after, and 6 at the right.
        int need = 7 + f_96547_.m_92895_(before) + (param.isEmpty() ? 0 : f_96547_.m_92895_(param) + 8) + f_96547_.m_92895_(after) + 6;
        // A block is at least the width asked for, or 150 if none is given, and grows wider when
        // its text needs more.
        int w = Math.max(width > 0 ? width : 150, need);
        int colour = b.type.category.colour;
        int top = SynthUi.lighten(colour, over ? 0.28F : 0.06F);
        int bottom = SynthUi.darken(colour, 0.25F);
        int h = BLOCK_H;

        // Only a loose held block casts its own shadow; a held rule draws one shadow for its whole
        // body.
        if (lifted && rule == null) g.m_280509_(x + 3, y + 3, x + w + 3, y + h + 3, 0x70000000);

        // A WHEN carries a raised hat above it.
        if (b.type.category == SynthProgram.Category.WHEN) {
            g.m_280509_(x + 3, y - 1, x + 40, y, top);
            g.m_280509_(x + 7, y - 2, x + 36, y - 1, top);
        }
        g.m_280024_(x, y, x + w, y + h, top, bottom);
        g.m_280509_(x, y, x + w, y + 1, SynthUi.lighten(colour, 0.4F));
        g.m_280509_(x, y + 1, x + 1, y + h - 1, SynthUi.lighten(colour, 0.3F));
        g.m_280509_(x, y + h - 1, x + w, y + h, SynthUi.darken(colour, 0.5F));
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, SynthUi.darken(colour, 0.4F));

        // Every other block gets a notch cut into its top.
        if (b.type.category != SynthProgram.Category.WHEN) {
            g.m_280509_(x + SPINE + 1, y, x + SPINE + 7, y + 2, SynthUi.darken(colour, 0.6F));
        }

        int cx = x + 7;
        int ty = y + 4;
        g.m_280056_(f_96547_, before, cx, ty, 0xFFF2FBFF, true);
        cx += f_96547_.m_92895_(before);
        // These stay -1 when there is no parameter, and the handlers test paramX0 >= 0 to know a
        // well exists.
        int p0 = -1;
        int p1 = -1;
        if (!param.isEmpty()) {
            p0 = cx;
            p1 = cx + f_96547_.m_92895_(param) + 8;
            // The well is taken from the block: it is a socket sunk into it.
            boolean onWell = rule != null && inside(mouseX, mouseY, p0, y, p1 - p0, h);
            g.m_280509_(p0, y + 2, p1, y + h - 2, SynthUi.darken(colour, onWell ? 0.4F : 0.62F));
            g.m_280509_(p0, y + h - 3, p1, y + h - 2, SynthUi.lighten(colour, onWell ? 0.5F : 0.15F));
            SynthUi.text(g, f_96547_, param, p0 + 4, ty, 0xFFFFF2C8);
            cx = p1;
        }
        g.m_280056_(f_96547_, after, cx, ty, 0xFFF2FBFF, true);

        // Only blocks inside a live rule become clickable; palette blocks and held ones are
        // skipped.
        if (rule != null) hits.add(new Hit(rule, b, x, y, w, p0, p1));
    }

    //  input --

    @Nullable
    private Hit hitAt(double mx, double my) {
        // The first Hit in draw order that contains the point wins; the well check stops clicks on
        // blocks drawn past the clipped edge.
        if (!inside(mx, my, f_97735_ + WS_X, f_97736_ + WS_Y, WS_W, WS_H)) return null;
        for (Hit h : hits) {
            if (inside(mx, my, h.x, h.y, h.w, BLOCK_H)) return h;
        }
        return null;
    }

    @Nullable
    private Area areaAt(double mx, double my) {
        if (!inside(mx, my, f_97735_ + WS_X, f_97736_ + WS_Y, WS_W, WS_H)) return null;
        for (Area a : areas) {
            if (my >= a.y && my < a.y + a.h + RULE_GAP) return a;
        }
        return null;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Let the naming field eat its own clicks; anything outside it closes the field, not
        // the click — so the same press can still land somewhere else.
        if (playerBox.m_94213_() && !playerBox.m_5953_(mx, my)) closeNaming();
        else if (playerBox.m_94213_()) return playerBox.m_6375_(mx, my, button);

        // Any click in the header strip focuses the name field; a click anywhere else unfocuses it
        // and then falls through.
        if (inside(mx, my, f_97735_ + WS_X, f_97736_ + 3, WS_W, 13)) {
            nameBox.m_93692_(true);
            return true;
        }
        nameBox.m_93692_(false);

        if (button == 0 && overWrite(mx, my)) {
            // The click is consumed even when there is nothing to write.
            if (ItemMindChip.isBrain(f_97732_.chip()) && unsaved()) write(false);
            return true;
        }
        if (button == 0 && overErase(mx, my)) {
            if (ItemMindChip.isProgrammed(f_97732_.chip())) write(true);
            return true;
        }
        if (button == 0 && overTemplate(mx, my)) {
            // Replaces the screen's program only; the chip is untouched until WRITE.
            program = SynthProgram.example();
            nameBox.m_94144_(program.name);
            sound(1.2F);
            return true;
        }

        for (SynthProgram.Category c : SynthProgram.Category.values()) {
            if (inside(mx, my, tabX(c), f_97736_ + TABS_Y, tabW(), 14)) {
                tab = c;
                // Switching tabs jumps back to the top of the new list.
                paletteScroll = 0;
                sound(1.4F);
                return true;
            }
        }

        SynthProgram.Type fresh = paletteAt(mx, my);
        if (fresh != null && button == 0) {
            // A palette block is a lifted copy: the original is not taken from anywhere.
            int py = f_97736_ + PAL_Y + 3 + 2;
            dragBlock = new SynthProgram.Block(fresh);
            dragOffX = (int) (mx - (f_97735_ + PAL_X + 3));
            // The offset within the grabbed row; a click 25 pixels below the first row's top gives
            // 7, and floorMod keeps it from going negative for clicks just above a row.
            dragOffY = Math.floorMod((int) my - py, 18);
            sound(1.8F);
            return true;
        }

        // rule buttons live in the foot, on the far right of each rule
        int sx = f_97735_ + WS_X + 5;
        int w = 170;
        for (int i = 0; i < areas.size(); i++) {
            Area a = areas.get(i);
            // The last FOOT pixels of each rule's band; a click anywhere in the foot is consumed,
            // even off the buttons.
            int fy = a.y + a.h - FOOT;
            if (inside(mx, my, f_97735_ + WS_X, f_97736_ + WS_Y, WS_W, WS_H) && my >= fy && my < fy + FOOT) {
                if (mx >= sx + w - 32 && mx < sx + w - 22 && i > 0) {
                    // Moving up removes the rule and reinserts it one place earlier, so a rule at
                    // index 2 ends up at 1.
                    program.rules.add(i - 1, program.rules.remove(i));
                    sound(1.5F);
                } else if (mx >= sx + w - 22 && mx < sx + w - 12 && i < program.rules.size() - 1) {
                    program.rules.add(i + 1, program.rules.remove(i));
                    sound(1.5F);
                } else if (mx >= sx + w - 12 && mx < sx + w) {
                    program.rules.remove(i);
                    sound(0.6F);
                }
                return true;
            }
        }

        Hit hit = hitAt(mx, my);
        if (hit != null) {
            boolean onParam = hit.paramX0 >= 0 && mx >= hit.paramX0 && mx < hit.paramX1;

            // A target well set to a named player opens the text field instead of stepping its
            // value.
            if (onParam && button == 0 && hit.block.type.param == SynthProgram.Param.TARGET
                    && hit.block.target() == SynthProgram.Target.NAMED) {
                openNaming(hit);
                return true;
            }
            if (onParam) {
                // Left-click steps the parameter forward, right-click back.
                hit.block.cycle(button == 1 ? -1 : 1);
                sound(button == 1 ? 1.2F : 1.6F);
                return true;
            }

            if (button == 1) {
                // Right-click off the well removes the block.
                remove(hit);
                sound(0.6F);
                return true;
            }

            if (button == 0) {
                // Pick it up. A WHEN lifts the whole rule.
                if (hit.block == hit.rule.when) {
                    dragRule = hit.rule;
                    program.rules.remove(hit.rule);
                } else {
                    dragBlock = hit.block;
                    // The block is removed from whichever of the two lists holds it.
                    hit.rule.ifs.remove(hit.block);
                    hit.rule.dos.remove(hit.block);
                }
                dragOffX = (int) (mx - hit.x);
                dragOffY = (int) (my - hit.y);
                sound(1.8F);
                return true;
            }
        }

        return super.m_6375_(mx, my, button);
    }

    private void remove(Hit hit) {
        // Removing a rule's WHEN deletes the whole rule, since a rule cannot be left without its
        // trigger.
        if (hit.block == hit.rule.when) {
            program.rules.remove(hit.rule);
        } else {
            hit.rule.ifs.remove(hit.block);
            hit.rule.dos.remove(hit.block);
        }
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (dragBlock == null && dragRule == null) return super.m_6348_(mx, my, button);

        Area area = areaAt(mx, my);
        boolean inWorkspace = inside(mx, my, f_97735_ + WS_X, f_97736_ + WS_Y, WS_W, WS_H);

        if (dragRule != null) {
            if (inWorkspace) {
                // A held rule goes in before the rule under the cursor, or at the end when over
                // empty deck. indexOf gives -1 for a rule no longer in the program, and the clamp
                // turns that into the front.
                int at = area == null ? program.rules.size() : program.rules.indexOf(area.rule);
                program.rules.add(Mth.m_14045_(at, 0, program.rules.size()), dragRule);
                sound(1.4F);
            } else {
                sound(0.6F); // dropped outside the workspace: the rule is let go
            }
        } else if (inWorkspace) {
            SynthProgram.Block b = dragBlock;
            if (area != null) {
                // Dropped on a rule: a WHEN replaces its trigger, an IF or a DO joins it if there is room.
                SynthProgram.Rule r = area.rule;
                // A WHEN replaces the rule's trigger; an IF or DO is added only while that list
                // has fewer than 6, and otherwise the held block is let go.
                switch (b.type.category) {
                    case WHEN -> r.when = b;
                    case IF -> {
                        if (r.ifs.size() < 6) r.ifs.add(b);
                    }
                    case DO -> {
                        if (r.dos.size() < 6) r.dos.add(b);
                    }
                    default -> {
                    }
                }
                sound(1.4F);
            } else if (b.type.category == SynthProgram.Category.WHEN && program.rules.size() < 24) {
                program.rules.add(new SynthProgram.Rule(b));
                sound(1.4F);
            } else {
                sound(0.6F); // an IF or a DO on empty deck has nothing to hang off, or there is no room
            }
        } else {
            sound(0.6F);
        }

        dragBlock = null;
        dragRule = null;
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // One step per wheel notch in either direction; the palette moves by a row, a well steps
        // its value, and the workspace moves 14 pixels.
        int step = delta > 0 ? 1 : -1;
        if (inside(mx, my, f_97735_ + PAL_X, f_97736_ + PAL_Y, PAL_W, PAL_H)) {
            paletteScroll -= step;
            return true;
        }

        Hit hit = hitAt(mx, my);
        if (hit != null && hit.paramX0 >= 0 && mx >= hit.paramX0 && mx < hit.paramX1
                && hit.block.type.param != SynthProgram.Param.NONE) {
            hit.block.cycle(step);
            return true;
        }

        if (inside(mx, my, f_97735_ + WS_X, f_97736_ + WS_Y, WS_W, WS_H)) {
            workspaceScroll -= step * 14;
            return true;
        }

        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // While the player field is open it takes every key, so Escape closes the field rather
        // than the screen.
        if (playerBox.m_94213_() && playerBox.m_93696_()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_ESCAPE) {
                closeNaming();
                return true;
            }
            playerBox.m_7933_(key, scan, modifiers);
            return true;
        }
        if (nameBox.m_93696_()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_ESCAPE) {
                nameBox.m_93692_(false);
                return true;
            }
            // Other keys go to the name field and are consumed, so typing a letter that is also a
            // game key does not close the screen.
            nameBox.m_7933_(key, scan, modifiers);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (playerBox.m_94213_() && playerBox.m_93696_()) return playerBox.m_5534_(c, modifiers);
        if (nameBox.m_93696_()) return nameBox.m_5534_(c, modifiers);
        return super.m_5534_(c, modifiers);
    }

    //  naming --

    private void openNaming(Hit hit) {
        naming = hit.block;
        // The 80-wide field starts at the well but is pulled left when needed so its right edge
        // stays 4 pixels inside the workspace.
        playerBox.m_252865_(Math.min(hit.paramX0, f_97735_ + WS_X + WS_W - 84));
        playerBox.m_253211_(hit.y + BLOCK_H);
        // Starts with the block's current name so it can be edited rather than retyped.
        playerBox.m_94144_(hit.block.text);
        playerBox.m_94194_(true);
        playerBox.m_93692_(true);
        sound(1.6F);
    }

    private void closeNaming() {
        naming = null;
        playerBox.m_93692_(false);
        playerBox.m_94194_(false);
    }

    //  tips --

    private void tooltips(GuiGraphics g, int mouseX, int mouseY) {
        Hit hit = hitAt(mouseX, mouseY);
        // A placed block under the cursor wins; otherwise a palette row is tried, and the button
        // tips are reached only when neither holds.
        SynthProgram.Type type = hit != null ? hit.block.type : paletteAt(mouseX, mouseY);

        if (type != null) {
            List<Component> lines = new ArrayList<>();
            // The '%' that marks the well becomes an ellipsis.
            lines.add(Component.m_237113_(type.category.name() + " " + type.text.replace("%", "…"))
                    .m_130940_(ChatFormatting.AQUA));
            String tip = TIPS[type.ordinal()];
            if (tip != null) lines.add(Component.m_237113_(tip).m_130940_(ChatFormatting.GRAY));
            if (type.param != SynthProgram.Param.NONE) {
                lines.add(Component.m_237113_(type.param == SynthProgram.Param.TARGET
                        ? "Click the well to change; on \"the player named\", click to type a name"
                        : "Click the well to step it, right-click back, or scroll")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            lines.add(Component.m_237113_(hit != null ? "Drag away or right-click to remove" : "Drag into a rule")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            g.m_280666_(f_96547_, lines, mouseX, mouseY);
            return;
        }

        if (overWrite(mouseX, mouseY)) {
            g.m_280666_(f_96547_, List.of(
                    Component.m_237113_("Write the program onto the chip").m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_("A blank circuit becomes a Programmed Chip: whoever writes it is its owner.")
                            .m_130940_(ChatFormatting.GRAY),
                    Component.m_237113_("A Mind Chip keeps its mind and gains the program.")
                            .m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (overErase(mouseX, mouseY)) {
            g.m_280666_(f_96547_, List.of(
                    Component.m_237113_("Erase the chip's program").m_130940_(ChatFormatting.RED),
                    Component.m_237113_("A Mind Chip keeps its mind.").m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (overTemplate(mouseX, mouseY)) {
            g.m_280666_(f_96547_, List.of(
                    Component.m_237113_("Start from a template: Bodyguard").m_130940_(ChatFormatting.AQUA),
                    Component.m_237113_("Replaces what is on screen; nothing is written until you write it.")
                            .m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
        }
    }

    //  small things --

    private static void dashed(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Dashes 2 pixels long every 4, clipped at the far end so none runs past the box.
        for (int i = 0; i < w; i += 4) {
            g.m_280509_(x + i, y, x + Math.min(w, i + 2), y + 1, colour);
            g.m_280509_(x + i, y + h - 1, x + Math.min(w, i + 2), y + h, colour);
        }
        for (int i = 0; i < h; i += 4) {
            g.m_280509_(x, y + i, x + 1, y + Math.min(h, i + 2), colour);
            g.m_280509_(x + w - 1, y + i, x + w, y + Math.min(h, i + 2), colour);
        }
    }

    private void sound(float pitch) {
        if (f_96541_ != null) {
            // Pitch varies with the action: high for picking up and writing, low for removing and
            // for drops that place nothing.
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), pitch, 0.5F));
        }
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The right and bottom edges are excluded, so a box at x = 10 with w = 5 takes 10 up to,
        // but not including, 15.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
