package com.veldeno.eternity.lib.lucraft.superpowers.palladium;

import com.google.gson.JsonObject;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.documentation.JsonDocumentationBuilder;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;
import net.threetag.palladium.util.icon.IIcon;
import net.threetag.palladium.util.icon.IconSerializer;

/**
 * The bar icon of a lucraft ability standing in as a palladium one: it draws the icon of the lucraft ability the context's ability instance mirrors.
 *
 * <p>Without an ability instance, an {@link Emblem} may be drawn for the lucraft ability shown on the bar; the plain default icon is the fallback.
 */
public class LucraftIcon implements IIcon {

    /**
     * The icon holds no state, so the serializer hands out this one instance for every icon.
     */
    public static final LucraftIcon INSTANCE = new LucraftIcon();

    /**
     * @see Emblem
     */
    @Nullable
    public static Emblem emblem;

    /**
     * Optional hook that may draw an emblem for a lucraft ability's group in place of the icon.
     */
    @FunctionalInterface
    public interface Emblem {

        /**
         * @param ability The group of the lucraft ability shown on the bar.
         * @param gui The gui to draw on.
         * @param x Slot's x position on the gui.
         * @param y Slot's y position on the gui.
         * @param width Slot's width in pixels.
         * @param height Slot's height in pixels.
         * @return {@code true} if the emblem was drawn and the icon must not be.
         */
        boolean draw(String ability, GuiGraphics gui, int x, int y, int width, int height);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void draw(Minecraft mc, GuiGraphics gui, DataContext context, int x, int y, int width, int height) {
        AbilityInstance instance = context.get(DataContextType.ABILITY);
        // Resolved before the branch so the drawing below can use it. Without an instance it stays
        // null and the default icon is drawn.
        com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability lucraft = instance == null ? null : LucraftPowers.mirror(instance);
        // The emblem is only tried when there is no ability instance. It returns before the pose
        // push, so the pose stack stays balanced.
        if (instance == null) {
            com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability shown = shownOnBar(context.get(DataContextType.POWER_HOLDER));
            if (shown != null && shown.getGroup() != null && emblem != null && emblem.draw(shown.getGroup(), gui, x, y, width, height))
                return;
        }
        // The icon is drawn at 16 by 16, so the pose is scaled to fill the slot: a 24 by 24 slot
        // scales by 1.5 each way.
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x, y, 0);
        gui.m_280168_().m_85841_(width / 16F, height / 16F, 1);
        // Opened and closed around the icon, inside the pushed pose.
        LegacyGL.beginGui(gui);
        if (lucraft != null)
            Ability.drawIcon(lucraft, mc, gui, 0, 0);
        else
            Ability.drawDefaultIcon(gui, 0, 0);
        LegacyGL.end();
        gui.m_280168_().m_85849_();
    }

    /**
     * The first lucraft ability showing in the given holder's ability list - i.e. on the bar. Returns {@code null} also if the selected list is not the holder's.
     */
    @OnlyIn(Dist.CLIENT)
    @Nullable
    private static com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability shownOnBar(@Nullable IPowerHolder holder) {
        // Without a holder the bar is not consulted. A selected list that belongs to another
        // holder counts as nothing shown.
        AbilityBarRenderer.AbilityList list = holder == null ? null : AbilityBarRenderer.getSelectedList();
        if (list == null || list.getPowerHolder() != holder)
            return null;
        // Null entries and instances with no mirror are skipped, and the first mirrored one is
        // returned.
        for (AbilityInstance shown : list.getDisplayedAbilities()) {
            com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability ability = shown == null ? null : LucraftPowers.mirror(shown);
            if (ability != null)
                return ability;
        }
        return null;
    }

    public IconSerializer<?> getSerializer() {
        return LucraftPowers.ICON.get();
    }

    public static class Serializer extends IconSerializer<LucraftIcon> {

        @Override
        public LucraftIcon fromJSON(JsonObject json) {
            return LucraftIcon.INSTANCE;
        }

        @Override
        public LucraftIcon fromNBT(CompoundTag tag) {
            return LucraftIcon.INSTANCE;
        }

        @Override
        public JsonObject toJSON(LucraftIcon icon) {
            // There is nothing to store, since fromJSON and fromNBT always return INSTANCE.
            return new JsonObject();
        }

        @Override
        public CompoundTag toNBT(LucraftIcon icon) {
            return new CompoundTag();
        }

        @Override
        public void generateDocumentation(JsonDocumentationBuilder builder) {
            builder.setTitle("Lucraft Ability Icon");
            builder.setDescription("Eternity's: the icon of the Lucraft ability an ability stands in for. Not for power JSONs.");
        }
    }
}
