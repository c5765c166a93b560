// Stand-in for Forge 1.20.1 (client GUI): the vanilla HUD overlays the mod names, in drawing order, with their ids.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE("vignette"),
    HOTBAR("hotbar"),
    CROSSHAIR("crosshair"),
    BOSS_EVENT_PROGRESS("boss_event_progress"),
    PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"),
    FOOD_LEVEL("food_level"),
    AIR_LEVEL("air_level"),
    MOUNT_HEALTH("mount_health"),
    JUMP_BAR("jump_bar"),
    EXPERIENCE_BAR("experience_bar"),
    POTION_ICONS("potion_icons"),
    CHAT_PANEL("chat_panel");

    private final ResourceLocation id;
    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
        this.type = new NamedGuiOverlay(this.id);
    }

    public ResourceLocation id() {
        return id;
    }

    /** The one overlay object RenderGuiOverlayEvent carries for this part of the HUD. */
    public NamedGuiOverlay type() {
        return type;
    }
}
