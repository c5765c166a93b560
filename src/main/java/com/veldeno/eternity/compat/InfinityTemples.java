package com.veldeno.eternity.compat;

import anvil.infinity.config.ModConfig;

import net.minecraftforge.fml.client.event.ConfigChangedEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Keeps Infinity's own temple worldgen switched off. */
@Mod.EventBusSubscriber(modid = "eternity")
public final class InfinityTemples {

    private InfinityTemples() {}

    public static void disable() {
        // Writes Infinity's static config field directly; nothing here saves the change, so every
        // reload must repeat it.
        ModConfig.Worldgen.enable = false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onConfigChanged(ConfigChangedEvent.PostConfigChangedEvent event) {
        // a config reload may turn it back on, so it is switched off again last
        disable();
    }
}
