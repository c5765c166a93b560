// Stand-in for Palladium: the mod as it starts beside this one, registering its items and entity types on the same
// mod bus, its network, its power handling and, on the client, its ability keys.
package net.threetag.palladium;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.entity.PalladiumEntityTypes;
import net.threetag.palladium.item.PalladiumItems;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.power.PowerEventHandler;
import net.threetag.palladium.power.provider.PowerProvider;
import net.threetag.palladium.power.provider.SuperpowerProvider;

public final class Palladium {
    private Palladium() {
    }

    public static void init(IEventBus modBus) {
        PalladiumItems.register(modBus);
        PalladiumEntityTypes.register(modBus);
        PowerProvider.REGISTRY.register(new ResourceLocation("palladium", "superpower"), new SuperpowerProvider());
        PalladiumNetwork.init();
        PowerEventHandler.init();
        if (FMLEnvironment.dist == Dist.CLIENT) PalladiumKeyMappings.init();
    }
}
