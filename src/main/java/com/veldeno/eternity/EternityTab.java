/*
 * Registers the mod's one creative tab through a deferred register and fills it from the item and
 * block-item registers. The contents lambda walks both registers in order, and any item that
 * implements Filler adds its own stacks instead of the default one.
 */
package com.veldeno.eternity;

import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class EternityTab {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, Eternity.MODID);

    public static final ResourceLocation PANEL =
            new ResourceLocation(Eternity.MODID, "dynamic/creative_tab");

    /**
     * Registered as eternity:eternity; the builder runs only when Forge fills the tab registry,
     * and the contents lambda runs when the game builds the tab's contents.
     */
    public static final RegistryObject<CreativeModeTab> INSTANCE = TABS.register("eternity",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.eternity"))
                    .m_257809_()
                    .m_257737_(ItemAstralRegulator::fullest)
                    .withBackgroundLocation(PANEL)
                    .m_257501_((parameters, output) -> {
                        // All EternityItems entries appear ahead of all EternityBlocks entries in
                        // the tab.
                        fill(EternityItems.ITEMS, output);
                        fill(EternityBlocks.ITEMS, output);
                    })
                    .m_257652_());

    private EternityTab() {
    }

    public static void register(IEventBus modBus) {
        TABS.register(modBus);
    }

    /** Items in the tab, in registration order unless they provide their own. */
    private static void fill(DeferredRegister<Item> items, CreativeModeTab.Output output) {
        for (RegistryObject<Item> entry : items.getEntries()) {
            // A Filler replaces the default stack entirely: to show its own item, fillTab must add
            // it.
            if (entry.get() instanceof Filler filler) {
                filler.fillTab(output);
            } else {
                output.m_246326_(entry.get());
            }
        }
    }

    /** Items that add their own stacks to the tab. */
    public interface Filler {
        void fillTab(CreativeModeTab.Output output);
    }
}
