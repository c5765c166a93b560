/*
 * Lets the player pick a destination and sends it to the server. The dimensions the client knows
 * are gathered once into a list, with the player's current one first. chosen indexes that list,
 * and three edit boxes hold x, y and z as text. Clicks on the dimension row cycle chosen. A click
 * on the button, or Enter, calls tear, which parses the boxes and then either sends a MsgTearRift
 * and closes, or leaves a message in error to be drawn. left and top are reset on every init, and
 * every hit box and drawing step is offset from them.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTearRift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.glfw.GLFW;

/**
 * The Rift Gate's screen: pick a dimension and x, y, z, then tear the rift. The server decides
 * whether the gate opens (ability, cooldown, dimension, bounds) and says why when it does not.
 */
@OnlyIn(Dist.CLIENT)
public class GuiRiftGate extends Screen {

    // The window's size in GUI pixels, centred on the screen: on a 427 by 240 screen its corner
    // is at (103, 61).
    private static final int WW = 220;
    private static final int WH = 118;
    // Colours are ARGB, all opaque here; the tints below reuse VIOLET's B57CFF at lower alpha.
    private static final int VIOLET = 0xFFB57CFF;
    private static final int PALE = 0xFFE8DDFF;
    private static final int MUTED = 0xFF9486B0;
    private static final int RED = 0xFFE5484D;

    /** The dimensions the client knows of, by id; the player's own comes first. */
    private final List<ResourceKey<Level>> dimensions = new ArrayList<>();
    /**
     * Index into dimensions, starting at 0, which is the player's own dimension. The click handler
     * keeps it in range with floorMod, and it is never reset, because the list is only built while
     * it is empty.
     */
    private int chosen;
    /**
     * Starts empty so the first init can tell that there are no typed values yet. After that first
     * init it always holds three boxes.
     */
    private EditBox[] boxes = new EditBox[0];
    /**
     * Set by tear when a coordinate fails to parse. While it is non-empty it is drawn in red under
     * the boxes.
     */
    private String error = "";
    /**
     * The window's top-left corner, recomputed on each init so the hit boxes and drawing follow a
     * resize.
     */
    private int left, top;

    public GuiRiftGate() {
        super(Component.m_237113_("Rift Gate"));
    }

    @Override
    protected void m_7856_() {
        left = (f_96543_ - WW) / 2;
        top = (f_96544_ - WH) / 2;
        // The list is built only on the first init. Later inits keep both it and chosen, so a
        // resize keeps the selected dimension.
        if (dimensions.isEmpty()) {
            // here is read before the list is filled, so it can be moved to the front after
            // sorting.
            ResourceKey<Level> here = f_96541_.f_91073_.m_46472_();
            // When m_91403_() is null nothing is added, and after the steps below the list holds
            // only here.
            if (f_96541_.m_91403_() != null) dimensions.addAll(f_96541_.m_91403_().m_105151_());
            // Sorted alphabetically by the text of each key's id, so the order does not depend on
            // the order the keys arrived in.
            dimensions.sort(Comparator.comparing(key -> key.m_135782_().toString()));
            // Remove, then insert at 0. If here was already in the list it is not duplicated, and
            // if it was absent it is still added, so index 0 is always the player's dimension.
            dimensions.remove(here);
            dimensions.add(0, here);
        }
        // Init runs again on a resize: the typed values carry over to the new boxes.
        BlockPos at = f_96541_.f_91074_.m_20183_();
        // On the first init the boxes start at the player's block coordinates, which are whole
        // numbers. On later inits the text already typed is kept as it is, even if it is not yet a
        // number.
        String[] values = boxes.length == 3
                ? new String[] {boxes[0].m_94155_(), boxes[1].m_94155_(), boxes[2].m_94155_()}
                : new String[] {String.valueOf(at.m_123341_()), String.valueOf(at.m_123342_()), String.valueOf(at.m_123343_())};
        boxes = new EditBox[3];
        // Three boxes 52 wide and 68 apart, 16 pixels between them: the x box starts at left + 22,
        // the y box at left + 90 and the z box at left + 158.
        for (int i = 0; i < 3; i++) {
            EditBox box = new EditBox(f_96547_, left + 22 + i * 68, top + 56, 52, 14, Component.m_237113_("xyz".substring(i, i + 1)));
            // 12 characters hold the world's edge with a half, -29999999.5.
            box.m_94199_(12);
            // A minus, digits and one point: "-12.5" can be typed, "1e3" cannot.
            box.m_94153_(s -> s.matches("-?[0-9]*\\.?[0-9]*"));
            box.m_94144_(values[i]);
            m_7787_(box);
            boxes[i] = box;
        }
    }

    @Override
    public void m_86600_() {
        // boxes starts as an empty array, so before the first init this loop does nothing.
        for (EditBox box : boxes) box.m_94120_();
    }

    // The game goes on while the gate is open.
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // A near-black violet at 0xE0 alpha (88%), with a violet line 1 pixel high on its top and
        // bottom edges.
        g.m_280509_(left, top, left + WW, top + WH, 0xE0100A1C);
        g.m_280509_(left, top, left + WW, top + 1, VIOLET);
        g.m_280509_(left, top + WH - 1, left + WW, top + WH, VIOLET);
        // Drawn at the window's middle x, left + 110, 8 below the top.
        g.m_280137_(f_96547_, "RIFT GATE", left + WW / 2, top + 8, VIOLET);

        // The dimension row: a left click moves to the next, a right click to the previous.
        boolean overDimension = inside(mouseX, mouseY, dimensionBox());
        // "?" shows while the list is empty. chosen is only read when the list has entries.
        String name = dimensions.isEmpty() ? "?" : dimensions.get(chosen).m_135782_().toString();
        // The row is dimensionBox(): hovered, its tint goes from 0x30 to 0x60 alpha.
        g.m_280509_(left + 10, top + 24, left + WW - 10, top + 40, overDimension ? 0x60B57CFF : 0x30B57CFF);
        g.m_280137_(f_96547_, "< " + name + " >", left + WW / 2, top + 28, PALE);

        // Each letter sits 10 left of its box and 3 lower, level with the typed text.
        for (int i = 0; i < 3; i++) {
            g.m_280056_(f_96547_, "xyz".substring(i, i + 1), left + 12 + i * 68, top + 59, MUTED, false);
            boxes[i].m_88315_(g, mouseX, mouseY, partialTick);
        }

        int[] open = openBox();
        // Hovered, the button brightens from 0x80 to 0xC0 alpha.
        g.m_280509_(open[0], open[1], open[0] + open[2], open[1] + open[3], inside(mouseX, mouseY, open) ? 0xC0B57CFF : 0x80B57CFF);
        // The label sits 4 below the button's top.
        g.m_280137_(f_96547_, "Tear the rift", open[0] + open[2] / 2, open[1] + 4, PALE);
        // The error sits between the boxes, which end at top + 70, and the button at top + 90.
        if (!error.isEmpty()) g.m_280137_(f_96547_, error, left + WW / 2, top + 76, RED);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Every box first gets m_93692_(false), and only the box that takes the click gets true.
        // So at most one box is marked, and a click outside all of them leaves none marked, which
        // means the key and character handlers have no box to forward to.
        for (EditBox box : boxes) box.m_93692_(false);
        for (EditBox box : boxes) {
            // The first box that accepts the click ends the handling, so the same click never also
            // cycles the dimension or tears.
            if (box.m_6375_(mouseX, mouseY, button)) {
                box.m_93692_(true);
                m_7522_(box);
                return true;
            }
        }
        // Button 1 steps back, and every other button steps forward, the middle one included.
        if (inside(mouseX, mouseY, dimensionBox()) && !dimensions.isEmpty()) {
            // floorMod wraps both ways: of 5 dimensions, a right click on the first chooses the
            // fifth.
            chosen = Math.floorMod(chosen + (button == 1 ? -1 : 1), dimensions.size());
            return true;
        }
        // Only button 0 tears. Other buttons on it fall through to super.
        if (button == 0 && inside(mouseX, mouseY, openBox())) {
            tear();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Enter tears even while a box is marked, so typing coordinates and pressing Enter sends
        // them.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            tear();
            return true;
        }
        for (EditBox box : boxes) {
            // Only a box whose m_93696_() is true is offered the key. If that box does not use it,
            // the remaining boxes are tried, then super.
            if (box.m_93696_() && box.m_7933_(key, scan, modifiers)) return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        for (EditBox box : boxes) {
            // The first marked box takes the character, and its result is returned as is, even
            // when false.
            if (box.m_93696_()) return box.m_5534_(c, modifiers);
        }
        return super.m_5534_(c, modifiers);
    }

    /** Sends the destination and closes, or names the coordinate that is not a number. */
    private void tear() {
        // With no dimensions the call does nothing at all: no message is sent and no error is
        // shown.
        if (dimensions.isEmpty()) return;
        double[] xyz = new double[3];
        for (int i = 0; i < 3; i++) {
            try {
                // The filter lets through text that is not a number, such as "", "-", "." or "-.",
                // and all of these throw here. The first bad one, in x, y, z order, is the one
                // reported.
                xyz[i] = Double.parseDouble(boxes[i].m_94155_());
            } catch (NumberFormatException e) {
                error = "xyz".charAt(i) + " is not a number";
                return;
            }
        }
        // Sends the chosen dimension's id and the coordinates as typed, fractions included.
        EternityNetwork.sendToServer(new MsgTearRift(dimensions.get(chosen).m_135782_(), xyz[0], xyz[1], xyz[2]));
        // Closes at once. The screen does not wait for the server's answer.
        m_7379_();
    }

    /** x, y, width and height: the window's width less 10 on each side, 16 high. */
    private int[] dimensionBox() {
        // For the 220-wide window: 200 wide from left + 10, and 16 high from top + 24, the same
        // rectangle the render fills.
        return new int[] {left + 10, top + 24, WW - 20, 16};
    }

    /** 100 by 16 and centred, its top 28 above the window's bottom, so 12 stay free below it. */
    private int[] openBox() {
        // On the 220-wide, 118-high window this is x left + 60 and y top + 90.
        return new int[] {left + WW / 2 - 50, top + WH - 28, 100, 16};
    }

    private static boolean inside(double x, double y, int[] box) {
        // Half-open: the right and bottom edges lie outside. A 16-high box at y 24 takes rows 24
        // to 39.
        return x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3];
    }
}
