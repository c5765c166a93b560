// Stand-in for Forge's VanillaGuiOverlay (1.20.1): the vanilla HUD overlays by id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    /**
     * Only some of Forge's overlays; spyglass, player list and others are missing.
     */
    VIGNETTE("vignette"), HOTBAR("hotbar"), CROSSHAIR("crosshair"), BOSS_EVENT_PROGRESS("boss_event_progress"),
    PLAYER_HEALTH("player_health"), ARMOR_LEVEL("armor_level"), FOOD_LEVEL("food_level"), MOUNT_HEALTH("mount_health"),
    AIR_LEVEL("air_level"), JUMP_BAR("jump_bar"), EXPERIENCE_BAR("experience_bar"), POTION_ICONS("potion_icons"),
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

    public NamedGuiOverlay type() {
        return type;
    }
}
