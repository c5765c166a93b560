// Stand-in for Palladium: the ability bar of the local player, its lists (pages of up to five abilities of one
// power) and the selected one, drawn on the HUD above its overlays (as Forge draws the overlay Palladium registers above
// all: before the HUD's RenderGuiEvent.Post listeners). Drawing does nothing in the stand-in.
package net.threetag.palladium.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.threetag.palladium.PalladiumConfig;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

public class AbilityBarRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation("palladium", "textures/gui/ability_bar.png");
    public static List<AbilityList> ABILITY_LISTS = new ArrayList<>();
    public static int SELECTED = 0;

    public static AbilityList getSelectedList() {
        if (ABILITY_LISTS.isEmpty()) return null;
        if (SELECTED < 0 || SELECTED >= ABILITY_LISTS.size()) SELECTED = 0;
        return ABILITY_LISTS.get(SELECTED);
    }

    public static void scroll(boolean up) {
        if (ABILITY_LISTS.isEmpty()) return;
        SELECTED = Math.floorMod(SELECTED + (up ? 1 : -1), ABILITY_LISTS.size());
    }

    /** The lists follow the local player's powers (when they change). */
    public static void updateCurrentList() {
        ABILITY_LISTS = getAbilityLists();
    }

    /** The local player's lists, built anew: one page of up to five bar abilities at a time, per power. */
    private static List<AbilityList> getAbilityLists() {
        List<AbilityList> lists = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return lists;
        PowerManager.getPowerHandler(mc.f_91074_).ifPresent(handler -> {
            for (IPowerHolder holder : handler.getPowerHolders().values()) {
                List<AbilityInstance> shown = new ArrayList<>();
                for (AbilityInstance instance : holder.getAbilities().values())
                    if (!Boolean.TRUE.equals(instance.getProperty(Ability.HIDDEN_IN_BAR))) shown.add(instance);
                for (int i = 0; i < shown.size(); i += 5) {
                    AbilityInstance[] page = new AbilityInstance[5];
                    for (int j = 0; j < 5 && i + j < shown.size(); j++) page[j] = shown.get(i + j);
                    lists.add(new AbilityList(holder, page));
                }
            }
        });
        return lists;
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (RenderGuiEvent.Post event) ->
                render(Minecraft.m_91087_(), event.getGuiGraphics()));
    }

    /** render: the selected list's indicator and slots with its texture, unless the bar is hidden or at the top under the debug screen */
    private static void render(Minecraft mc, GuiGraphics gui) {
        AbilityList list = getSelectedList();
        Position position = PalladiumConfig.Client.ABILITY_BAR_POSITION.get();
        if (mc.f_91074_ == null || list == null || position == Position.HIDDEN
                || ((position == Position.TOP_LEFT || position == Position.TOP_RIGHT) && mc.f_91066_.f_92063_)) return;
        renderIndicator(list, mc, gui, gui.m_280168_(), position, list.getTexture(), list.simple);
        renderAbilitiesOverlay(mc, gui, gui.m_280168_(), position, list.getDisplayedAbilities(), list.getTexture(), list.simple);
    }

    private static void renderIndicator(AbilityList list, Minecraft mc, GuiGraphics gui, PoseStack pose, Position position, ResourceLocation texture, boolean simple) {
    }

    private static void renderAbilitiesOverlay(Minecraft mc, GuiGraphics gui, PoseStack pose, Position position, AbilityInstance[] abilities, ResourceLocation texture, boolean simple) {
    }

    public enum Position {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, HIDDEN
    }

    /** One page of the bar: the abilities of one power holder it shows. */
    public static class AbilityList {
        private final IPowerHolder powerHolder;
        private final AbilityInstance[] abilities;
        public boolean simple;

        public AbilityList(IPowerHolder powerHolder, AbilityInstance[] abilities) {
            this.powerHolder = powerHolder;
            this.abilities = abilities;
        }

        public IPowerHolder getPowerHolder() {
            return this.powerHolder;
        }

        public Power getPower() {
            return this.powerHolder == null ? null : this.powerHolder.getPower();
        }

        public AbilityInstance[] getDisplayedAbilities() {
            return this.abilities;
        }

        /** The power's ability bar texture, or Palladium's own. */
        public ResourceLocation getTexture() {
            Power power = getPower();
            return power != null && power.getAbilityBarTexture() != null ? power.getAbilityBarTexture() : TEXTURE;
        }
    }
}
