// Stand-in for the mod powerborne (Thor's weapons, built on Palladium): its items as the game registers them when
// that mod is installed beside this one, plain single items under the ids this mod looks up (mjolnir,
// stormbreaker).
package powerborne;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class PowerborneItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "powerborne");

    static {
        ITEMS.register("mjolnir", PowerborneItems::single);
        ITEMS.register("stormbreaker", PowerborneItems::single);
    }

    private PowerborneItems() {
    }

    private static Item single() {
        return new Item(new Item.Properties().m_41487_(1));
    }

    /** The installed mod's registrations go on the same mod bus as this mod's. */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
