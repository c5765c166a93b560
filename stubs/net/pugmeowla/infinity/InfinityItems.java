// Stand-in for the Infinity mod: its items as the game registers them when that mod is installed beside this one
// (plain items under the ids this mod looks up: the gauntlet, the six stones and the five items that hold a stone),
// and beside them its Palladium parts (the power provider infinity:held, the condition infinity:full_gauntlet) and
// its snap command. Its powers are data (data/infinity/palladium/powers under stubs/).
package net.pugmeowla.infinity;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.pugmeowla.infinity.forge.SnapCommand;
import net.pugmeowla.infinity.gauntlet.FullGauntletCondition;
import net.pugmeowla.infinity.gauntlet.GauntletStone;
import net.pugmeowla.infinity.power.HeldPowerProvider;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.power.provider.PowerProvider;

public final class InfinityItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "infinity");

    static {
        ITEMS.register("infinity_gauntlet", InfinityItems::single);
        for (GauntletStone stone : GauntletStone.ALL) ITEMS.register(stone.id().m_135815_(), InfinityItems::single);
        for (String holder : List.of("tesseract", "orb", "aether", "eye_of_agamotto", "scepter")) ITEMS.register(holder, InfinityItems::single);
    }

    private InfinityItems() {
    }

    private static Item single() {
        return new Item(new Item.Properties().m_41487_(1));
    }

    /** The installed mod's registrations go on the same mod bus as this mod's. */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        PowerProvider.REGISTRY.register(new ResourceLocation("infinity", "held"), new HeldPowerProvider());
        ConditionSerializer.REGISTRY.register(new ResourceLocation("infinity", "full_gauntlet"), new FullGauntletCondition.Serializer());
        MinecraftForge.EVENT_BUS.addListener(SnapCommand::register);
    }
}
