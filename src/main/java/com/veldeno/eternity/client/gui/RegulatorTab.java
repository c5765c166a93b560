/*
 * Adds a tab to the Palladium powers screen whenever that screen initialises while the player
 * raises a charged Astral Regulator in the main hand, and switches to it at once. The tab shows
 * one card per listed being absorbed into the regulator, five per page, with arrows and page dots
 * when more pages exist. Each call of drawContents clears and then records what the mouse is over
 * (a being, one of its power ports, or an arrow). drawTooltips and mouseClicked only read that
 * state, so they act on the most recent frame. Clicking a card sets the ability bar's selected
 * page to the first list that shows one of that being's powers.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.api.EternityAPI;
import com.veldeno.eternity.api.RegulatorBeing;
import com.veldeno.eternity.client.RegulatorTooltip;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.Cosmic;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftPowers;
import com.veldeno.eternity.mixin.palladium.PowersScreenAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.client.screen.power.PowerTab;
import net.threetag.palladium.client.screen.power.PowerTabType;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.power.DefaultPowerHolder;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.icon.ItemIcon;
import org.lwjgl.opengl.GL11;

/**
 * A power screen tab added while a charged Astral Regulator is raised:
 * a card per absorbed being.
 * Left-clicking a card selects the ability bar page that
 * carries that being's powers.
 */
@OnlyIn(Dist.CLIENT)
public class RegulatorTab extends PowerTab {

    /**
     * Events has a private constructor, so this is the only instance of it that can exist.
     */
    public static final Events EVENTS = new Events();

    /** The id of the seed power of this tab. */
    private static final ResourceLocation ID = new ResourceLocation("eternity", "astral_regulator");

    // Layout, the cards shrink to fit the inside when a page is full.
    private static final int INSIDE_W = 234;
    /**
     * drawWindow places the inside at (x + 9, y + 18) and makes the whole window 18 wider and 27
     * taller than it.
     */
    private static final int INSIDE_H = 169;
    /**
     * pages() rounds the being count up to whole pages of this size.
     */
    private static final int PER_PAGE = 5;
    /**
     * Upper bound only: with three or more cards the fit in drawContents wins. With five cards,
     * (234 - 8 - 4 * 4) / 5 gives 42.
     */
    private static final int CARD_W = 74;
    private static final int GAP = 4;
    /**
     * Each power port is ICON + 2 square, leaving a one-pixel frame around the icon.
     */
    private static final int ICON = 16;
    private static final int ICON_GAP = 3;

    /** Bracket, arrow and page dot colours. */
    private static final int GOLD = 0xFFD49A1C;
    /**
     * Marks inactive arrows, the dots of other pages and the inner frame when the tab is not
     * golden.
     */
    private static final int GOLD_DIM = 0xFF5A3A08;

    /**
     * golden() reads the absorbed list from this stack again on each call, while held is built
     * only once.
     */
    private final ItemStack regulator;
    /** The listed beings absorbed into the regulator. */
    private final List<RegulatorBeing> held = new ArrayList<>();

    /**
     * Index of the shown page. drawContents clamps it every frame and mouseClicked clamps it on
     * every step.
     */
    private int page;
    /**
     * Set by card during drawContents and cleared at the start of the next draw.
     */
    @Nullable
    private RegulatorBeing hoveredBeing;
    /**
     * Only set together with hoveredBeing, because a power port always lies inside its card.
     */
    @Nullable
    private RegulatorBeing.Power hoveredPower;
    /**
     * True if either active arrow was under the mouse in the last frame.
     */
    private boolean hoveredArrow;

    /**
     * The holder is built from the regulator parameter, since the field cannot be assigned before
     * super runs. held keeps the order of EternityAPI.beings(), not the order of the absorbed
     * list.
     */
    private RegulatorTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int existing, ItemStack regulator) {
        super(minecraft, screen, type, existing, holder(minecraft.player, regulator));
        this.regulator = regulator;

        // Only listed beings absorbed into this regulator get a card.
        List<String> absorbed = ItemAstralRegulator.absorbed(regulator);
        for (RegulatorBeing being : EternityAPI.beings())
            if (being.listed && absorbed.contains(being.id))
                this.held.add(being);
    }

    /**
     * @return <code>null</code> if all tab slots are taken
     */
    @Nullable
    public static RegulatorTab create(Minecraft minecraft, PowersScreen screen, int existing, ItemStack regulator) {
        // Tab indices fill each type in turn. If the first type holds N tabs and existing is N +
        // 2, that check fails, existing drops to 2, and the next type takes index 2.
        for (PowerTabType type : PowerTabType.values()) {
            if (existing < type.getMax())
                return new RegulatorTab(minecraft, screen, type, existing, regulator);
            existing -= type.getMax();
        }
        // Reached once existing is at least the total of every type's maximum; onInit then adds no
        // tab.
        return null;
    }

    /**
     * @return the charged Astral Regulator raised in the main hand, the empty stack otherwise
     */
    public static ItemStack regulator(@Nullable Player player) {
        if (player == null)
            return ItemStack.EMPTY;

        // Only the main hand is checked. Both the item type and the charge must pass, or the stack
        // is treated as empty.
        ItemStack stack = ItemAstralRegulator.raised(player, InteractionHand.MAIN_HAND);
        return stack.getItem() instanceof ItemAstralRegulator && ItemAstralRegulator.isCharged(stack) ? stack : ItemStack.EMPTY;
    }

    /**
     * The seed power of this tab, named and iconed after the regulator,
     * shown as a list.
     */
    private static DefaultPowerHolder holder(Player player, ItemStack regulator) {
        // The icon gets its own copy of the stack, so the icon and the tab do not share one
        // ItemStack instance.
        Power power = new Power(ID, regulator.getHoverName(), new ItemIcon(regulator.copy()), null, null, new Color(0xC48AFF), new Color(0xD49A1C), false, true, true, Power.GuiDisplayType.LIST);
        return new DefaultPowerHolder(player, power, IPowerValidator.ALWAYS_ACTIVE);
    }

    /** Golden unless Eternity is absorbed with at most one listed being. */
    private boolean golden() {
        // held counts listed beings only. Absorbing Eternity plus one listed being gives a size of
        // 1, so the tab is not golden; adding a second listed being makes it golden again.
        return !ItemAstralRegulator.absorbed(this.regulator).contains("eternity:eternity") || this.held.size() > 1;
    }

    private int pages() {
        // Ceiling division with a floor of 1: 6 beings give (6 + 4) / 5 = 2 pages, and 0 beings
        // give 1. The floor keeps the clamp bound pages() - 1 from going negative.
        return Math.max(1, (this.held.size() + PER_PAGE - 1) / PER_PAGE);
    }

    @Override
    public void populate() {
        // The being cards are drawn straight into the window.
    }

    @Override
    public void drawContents(GuiGraphics gui, int x, int y, int mouseX, int mouseY, float partialTick) {
        // Clearing these first keeps a hover from an earlier frame or page from lasting after the
        // mouse has moved away.
        this.hoveredBeing = null;
        this.hoveredPower = null;
        this.hoveredArrow = false;

        boolean golden = this.golden();
        Font font = this.minecraft.font;

        // Cosmic Energy within the inside, warmer hues when golden.
        LegacyGL.beginGui(gui);
        // The finally block makes sure LegacyGL.end always pairs with beginGui, even when
        // Cosmic.draw throws.
        try {
            if (golden)
                Cosmic.draw(() -> rect(x, y, INSIDE_W, INSIDE_H), 14, 1.0F, 1.7F, 1.0F, 0.78F, 0.4F, false);
            else
                Cosmic.draw(() -> rect(x, y, INSIDE_W, INSIDE_H), 14, 1.0F, 1.5F, 0.75F, 0.6F, 1.0F, false);
        } finally {
            LegacyGL.end();
        }

        // Shaded bars along the top and the bottom.
        gui.fillGradient(x, y, x + INSIDE_W, y + 24, 0xA0040008, 0x00040008);
        // The lower bar is 30 pixels tall and sits behind the row of arrows and dots.
        gui.fillGradient(x, y + INSIDE_H - 30, x + INSIDE_W, y + INSIDE_H, 0x00040008, 0xC0040008);

        // Returning here also keeps the card width below from dividing by a count of zero.
        if (this.held.isEmpty()) {
            gui.drawCenteredString(font, Component.translatable("gui.eternity.regulator.empty"), x + INSIDE_W / 2, y + INSIDE_H / 2 - 4, 0xB89BFF);
            return;
        }

        this.page = Mth.clamp(this.page, 0, this.pages() - 1);
        // With 7 beings on page 1, from is 5 and count is 2.
        int from = this.page * PER_PAGE, count = Math.min(PER_PAGE, this.held.size() - from);
        boolean paged = this.pages() > 1;

        // Two cards get (234 - 8 - 4) / 2 = 111, capped at 74. Three get 218 / 3 = 72.
        int cardW = Math.min(CARD_W, (INSIDE_W - 8 - (count - 1) * GAP) / count);
        // 159 pixels tall, or 145 when paged, which leaves room for the arrow row.
        int cardH = INSIDE_H - 10 - (paged ? 14 : 0);
        // Centres the row. Two cards of 74 take 152 pixels, so left is x + 41.
        int left = x + (INSIDE_W - (count * cardW + (count - 1) * GAP)) / 2;

        for (int i = 0; i < count; i++)
            this.card(gui, font, this.held.get(from + i), left + i * (cardW + GAP), y + 5, cardW, cardH, mouseX, mouseY);

        if (paged) {
            // This row starts 13 pixels above the bottom of the inside.
            int by = y + INSIDE_H - 13;
            // An arrow is active only when a page exists in its direction. The right arrow sits 6
            // pixels from the right edge, the same as the left one.
            this.arrow(gui, font, "<", x + 6, by, this.page > 0, mouseX, mouseY);
            this.arrow(gui, font, ">", x + INSIDE_W - 18, by, this.page < this.pages() - 1, mouseX, mouseY);

            // Each dot is 5 wide with a pitch of 8, so 3 pages span 3 * 8 - 3 = 21 pixels,
            // centred.
            int dots = this.pages() * 8 - 3;
            for (int p = 0; p < this.pages(); p++) {
                int dx = x + (INSIDE_W - dots) / 2 + p * 8;
                gui.fill(dx, by + 4, dx + 5, by + 7, p == this.page ? GOLD : GOLD_DIM);
            }
        }
    }

    /**
     * Lays the card out from top to bottom: medallion, name lines, divider, header lines, then the
     * grid of power ports. It also records the hovered being and power.
     */
    private void card(GuiGraphics gui, Font font, RegulatorBeing being, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;

        // Card background and a pulsing frame in the being's colour.
        float time = (Util.getMillis() % 3_600_000L) / 50.0F;
        float pulse = 0.5F + 0.5F * Mth.sin(time * 0.12F);
        gui.fillGradient(x, y, x + w, y + h, 0xC0120624, 0xE0050210);
        // OR-ing an alpha onto nameColour assumes that colour has no alpha bits of its own.
        int edge = (over ? 0xFF000000 : 0x90000000) | being.nameColour;
        frame(gui, x, y, w, h, edge);
        // The glow alpha runs from 24 to 72 when idle and from 80 to 128 when hovered, shifted
        // into the top byte.
        frame(gui, x - 1, y - 1, w + 2, h + 2, (int) ((over ? 80 : 24) + 48.0F * pulse) << 24 | being.nameColour);
        // Each call puts a gold corner on the outer frame, with dx and dy pointing its arms
        // inward.
        bracket(gui, x - 1, y - 1, 1, 1);
        bracket(gui, x + w, y - 1, -1, 1);
        bracket(gui, x - 1, y + h, 1, -1);
        bracket(gui, x + w, y + h, -1, -1);

        // Narrow cards shrink the text,
        // the icons always get their size.
        boolean narrow = w < 60;
        // A five-card page has 42-wide cards, so they are narrow. line becomes round(7.5) = 8, and
        // wrap becomes (42 - 4) / 0.75 = 50 unscaled pixels.
        float scale = narrow ? 0.75F : 1.0F;
        int line = Math.round(10 * scale), wrap = (int) ((w - 4) / scale);

        Component nameText = Component.translatable(being.nameKey).withStyle(narrow ? ChatFormatting.RESET : ChatFormatting.BOLD);
        List<FormattedCharSequence> name = font.split(nameText, wrap);
        List<FormattedCharSequence> header = narrow ? List.of() : font.split(Component.translatable(being.headerKey), wrap);

        // pitch is 20 when narrow and 21 otherwise. A 42-wide card fits (40 + 2) / 20 = 2 columns;
        // a 74-wide card fits (72 + 3) / 21 = 3.
        int gap = narrow ? 2 : 3, pitch = ICON + 2 + gap;
        int columns = Math.max(1, (w - 2 + gap) / pitch);
        int rows = (being.powers.size() + columns - 1) / columns;

        // Text height plus 2 + 5 for the divider and 3 before the powers.
        int text = (name.size() + header.size()) * line + 7 + 3;
        // Half the height that is left, clamped to 10 up to the smaller of w / 2 - 5 and 26. For w
        // 74, h 159, one name line, one header line and 4 powers in 2 rows: (159 - 12 - 30 - 39 -
        // 4) / 2 = 37, capped to 26.
        int radius = Mth.clamp((h - 12 - text - (rows * pitch - gap) - 4) / 2, 10, Math.min(w / 2 - 5, 26));

        int cx = x + w / 2;
        int cy = y + 6 + radius;
        RegulatorTooltip.medallion(gui, being, cx, cy, radius, true);

        int row = cy + radius + 6;
        for (FormattedCharSequence part : name) {
            centered(gui, font, part, cx, row, scale, being.nameColour);
            row += line;
        }

        row += 2;
        gui.fill(cx - w / 2 + 6, row, cx + w / 2 - 6, row + 1, 0x80000000 | being.headerColour & 0xFFFFFF);
        gui.fill(cx - 1, row - 1, cx + 2, row + 2, 0xFF000000 | being.headerColour);
        row += 5;

        for (FormattedCharSequence part : header) {
            centered(gui, font, part, cx, row, scale, being.headerColour);
            row += line;
        }

        // The powers, centred as whole lines, each a port with the name on hover.
        row += 3;
        for (int i = 0; i < being.powers.size(); i++) {
            // Counts the ports in i's row so a short last row is centred on its own. With 5 powers
            // in 3 columns, i = 4 gives 5 - 3 = 2 ports and a row width of 2 * 18 + 3 = 39.
            int inRow = Math.min(columns, being.powers.size() - i / columns * columns);
            int rowW = inRow * (ICON + 2) + (inRow - 1) * gap;

            int px = cx - rowW / 2 + i % columns * pitch;
            int py = row + i / columns * pitch;
            // Powers that no longer fit on the card are left out.
            if (py + ICON + 2 > y + h - 2)
                break;

            RegulatorBeing.Power power = being.powers.get(i);
            boolean on = mouseX >= px && mouseX < px + ICON + 2 && mouseY >= py && mouseY < py + ICON + 2;
            gui.fill(px, py, px + ICON + 2, py + ICON + 2, on ? 0x40000000 | being.powerColour : 0xA0000000);
            frame(gui, px, py, ICON + 2, ICON + 2, (on ? 0xFF000000 : 0x70000000) | being.powerColour);
            // Blending is turned on so the see-through pixels of the icon texture show the port
            // behind them.
            RenderSystem.enableBlend();
            gui.blit(power.icon, px + 1, py + 1, 0.0F, 0.0F, ICON, ICON, ICON, ICON);

            if (on)
                this.hoveredPower = power;
        }

        if (over)
            this.hoveredBeing = being;
    }

    private void arrow(GuiGraphics gui, Font font, String text, int x, int y, boolean active, int mouseX, int mouseY) {
        // Inactive arrows never count as hovered, so clicking them does nothing.
        boolean over = active && mouseX >= x && mouseX < x + 12 && mouseY >= y && mouseY < y + 11;
        gui.fill(x, y, x + 12, y + 11, over ? 0xC03A2408 : 0xA0000000);
        frame(gui, x, y, 12, 11, active ? GOLD : GOLD_DIM);
        gui.drawCenteredString(font, text, x + 6, y + 2, active ? (over ? 0xFFF0C8 : 0xF0C24A) : 0x5A3A08);
        this.hoveredArrow |= over;
    }

    @Override
    public void drawTooltips(GuiGraphics gui, int mouseX, int mouseY, int offsetX, int offsetY, float partialTick, boolean overlayActive) {
        // Darken the inside by the fade.
        gui.fill(0, 0, INSIDE_W, INSIDE_H, Mth.floor(this.fade * 255.0F) << 24);

        if (overlayActive)
            return;

        Font font = this.minecraft.font;
        List<FormattedCharSequence> lines = new ArrayList<>();

        // A hovered power takes precedence over the being's summary.
        if (this.hoveredPower != null && this.hoveredBeing != null) {
            lines.add(Component.translatable(this.hoveredPower.nameKey)
                    .withStyle(style -> style.withColor(this.hoveredBeing.powerColour)).getVisualOrderText());

            // Only show a description when one is translated.
            String desc = this.hoveredPower.nameKey.endsWith(".name") ? this.hoveredPower.nameKey.substring(0, this.hoveredPower.nameKey.length() - 5) + ".desc" : null;
            if (desc != null && I18n.exists(desc)) {
                lines.addAll(font.split(Component.translatable(desc).withStyle(ChatFormatting.GRAY), 170));
            }
        } else if (this.hoveredBeing != null) {
            RegulatorBeing being = this.hoveredBeing;
            lines.add(Component.translatable(being.nameKey).withStyle(style -> style.withColor(being.nameColour).withBold(true)).getVisualOrderText());
            // The count covers all of the being's powers, including any the card had to leave out.
            lines.add(Component.translatable(being.headerKey).append(": " + being.powers.size()).withStyle(style -> style.withColor(being.headerColour)).getVisualOrderText());

            if (this.hoveredBeing.energyPerTick > 0)
                lines.add(Component.literal("+" + ItemAstralRegulator.formatEnergy(this.hoveredBeing.energyPerTick) + " FE/t").withStyle(ChatFormatting.GOLD).getVisualOrderText());

            // The hint uses the same lookup as mouseClicked, so it appears only when a click would
            // select a bar page.
            int list = barPage(this.hoveredBeing);
            if (list >= 0)
                lines.add(Component.translatable("gui.eternity.regulator.to_bar").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC).getVisualOrderText());
        }

        if (!lines.isEmpty())
            gui.renderTooltip(font, lines, mouseX, mouseY);
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0)
            return;

        // The arrow is chosen by which half of the inside the click falls in, taking the window as
        // centred horizontally at width INSIDE_W + 18.
        if (this.hoveredArrow) {
            int x = (this.screen.width - (INSIDE_W + 18)) / 2 + 9;
            this.page = Mth.clamp(this.page + (mouseX < x + INSIDE_W / 2.0 ? -1 : 1), 0, this.pages() - 1);
            this.click();
        } else if (this.hoveredBeing != null) {
            // With no matching bar page, the click plays no sound and changes nothing.
            int list = barPage(this.hoveredBeing);
            if (list >= 0) {
                net.threetag.palladium.client.screen.AbilityBarRenderer.SELECTED = list;
                this.click();
            }
        }
    }

    private void click() {
        this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * @return the Ability Bar page that shows a power of the being, <code>-1</code> if none does
     */
    private static int barPage(RegulatorBeing being) {
        // Scans the lists in order and returns the first whose displayed abilities include one
        // that mirrors to an ability grouped under the being's id. Null entries and failed mirrors
        // are skipped.
        List<AbilityBarRenderer.AbilityList> lists = AbilityBarRenderer.ABILITY_LISTS;
        for (int i = 0; i < lists.size(); i++)
            for (AbilityInstance shown : lists.get(i).getDisplayedAbilities()) {
                Ability ability = shown == null ? null : LucraftPowers.mirror(shown);
                if (ability != null && being.id.equals(ability.getGroup()))
                    return i;
            }
        return -1;
    }

    @Override
    public void drawWindow(GuiGraphics gui, int x, int y) {
        // The inside starts at (x + 9, y + 18), the window frames it.
        int w = INSIDE_W + 18, h = INSIDE_H + 27, ix = x + 9, iy = y + 18;
        boolean golden = this.golden();

        int top = golden ? 0xF81C1206 : 0xF8140628;
        int bottom = 0xF8070212;
        // These four fills surround the inside and leave it unpainted, so drawContents' own
        // background shows through.
        gui.fillGradient(x, y, x + w, iy, top, top);
        gui.fillGradient(x, iy, ix, iy + INSIDE_H, top, bottom);
        gui.fillGradient(ix + INSIDE_W, iy, x + w, iy + INSIDE_H, top, bottom);
        gui.fillGradient(x, iy + INSIDE_H, x + w, y + h, bottom, bottom);
        // 171 is INSIDE_H + 2, one pixel above and below the inside.
        frame(gui, ix - 1, iy - 1, INSIDE_W + 2, 171, golden ? 0xFFB8862A : GOLD_DIM);

        // The animated border around the whole window.
        float time = (Util.getMillis() % 3_600_000L) / 50.0F;
        LegacyGL.beginGui(gui);
        // The finally block keeps LegacyGL.end paired with beginGui if the border throws.
        try {
            RegulatorTooltip.border(x, y, w, h, time, golden);
        } finally {
            LegacyGL.end();
        }

        Font font = this.minecraft.font;
        // The regulator's name on the left, its energy rate on the right.
        gui.drawString(font, this.regulator.getHoverName().copy().withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), x + 8, y + 6, 0xFFFFFF);
        String energy = ItemAstralRegulator.formatEnergy(ItemAstralRegulator.energyPerTick(this.regulator)) + " FE/t";
        // Right-aligned 8 pixels from the window edge, to match the name's left margin.
        gui.drawString(font, energy, x + w - 8 - font.width(energy), y + 6, golden ? 0xFFE08A : 0xB89BFF);
    }

    /**
     * Translating before scaling shrinks the text about its top centre. The -width / 2 offset is
     * in unscaled units, so the text stays centred at any scale.
     */
    private static void centered(GuiGraphics gui, Font font, FormattedCharSequence text, int cx, int y, float scale, int colour) {
        gui.pose().pushPose();
        gui.pose().translate(cx, y, 0.0F);
        gui.pose().scale(scale, scale, 1.0F);
        gui.drawString(font, text, -font.width(text) / 2, 0, colour);
        gui.pose().popPose();
    }

    /**
     * The side strips skip the corner pixels, so translucent colours are never blended twice
     * there.
     */
    private static void frame(GuiGraphics gui, int x, int y, int w, int h, int colour) {
        gui.fill(x, y, x + w, y + 1, colour);
        gui.fill(x, y + h - 1, x + w, y + h, colour);
        gui.fill(x, y + 1, x + 1, y + h - 1, colour);
        gui.fill(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    private static void bracket(GuiGraphics gui, int x, int y, int dx, int dy) {
        // Each arm is 7 pixels long, from the corner out to 6 steps along dx or dy. min and max
        // keep fill's coordinates ordered when the direction is negative.
        gui.fill(Math.min(x, x + dx * 6), y, Math.max(x, x + dx * 6) + 1, y + 1, GOLD);
        gui.fill(x, Math.min(y, y + dy * 6), x + 1, Math.max(y, y + dy * 6) + 1, GOLD);
    }

    /** A flat quad through the legacy tessellator. */
    private static void rect(int x, int y, int w, int h) {
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // The four vertices below form one quad.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);
        buffer.pos(x, y + h, 0.0).endVertex();
        buffer.pos(x + w, y + h, 0.0).endVertex();
        buffer.pos(x + w, y, 0.0).endVertex();
        buffer.pos(x, y, 0.0).endVertex();
        tessellator.draw();
    }

    /**
     * Draws the medallion of the being with the given id, centred in the given area.
     *
     * @return <code>false</code> if no being has that id
     */
    public static boolean emblem(String group, GuiGraphics gui, int x, int y, int width, int height) {
        // The first being with a matching id wins. The radius is half the smaller side of the
        // area.
        for (RegulatorBeing being : EternityAPI.beings()) {
            if (being.id.equals(group)) {
                RegulatorTooltip.medallion(gui, being, x + width / 2.0F, y + height / 2.0F, Math.min(width, height) / 2.0F, false);
                return true;
            }
        }
        return false;
    }

    public static final class Events {

        private Events() {
        }

        @SubscribeEvent
        public void onInit(ScreenEvent.Init.Post event) {
            // Runs after every screen's init and leaves unless it is a PowersScreen and a charged
            // regulator is raised.
            Screen opened = event.getScreen();
            Minecraft mc = Minecraft.getInstance();
            ItemStack regulator = regulator(mc.player);
            if (!(opened instanceof PowersScreen screen) || regulator.isEmpty())
                return;

            // The accessor hands back the screen's own tab list, so its size gives the new tab's
            // index and adding to it shows the tab.
            List<PowerTab> tabs = ((PowersScreenAccessor) screen).eternity$getTabs();

            // The tab keeps a copy, so later changes to the held stack do not reach it.
            RegulatorTab tab = RegulatorTab.create(mc, screen, tabs.size(), regulator.copy());
            if (tab == null)
                return;
            tabs.add(tab);

            // Switch from the selected tab to the new one.
            if (screen.selectedTab != null)
                screen.selectedTab.onClosed();

            // The previous tab is closed before the switch and the new tab is opened after it, so
            // it is shown straight away.
            screen.selectedTab = tab;
            tab.onOpened();
        }

    }

}
