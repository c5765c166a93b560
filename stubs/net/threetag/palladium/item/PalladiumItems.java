// Stand-in for Palladium: the items of its own this mod names, registered as plain items under their ids
// (vibranium ingot, vibranium circuit, vibranium flux capacitor).
package net.threetag.palladium.item;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class PalladiumItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "palladium");

    static {
        for (String id : new String[]{"vibranium_ingot", "vibranium_circuit", "vibranium_flux_capacitor"})
            ITEMS.register(id, () -> new Item(new Item.Properties()));
    }

    private PalladiumItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
