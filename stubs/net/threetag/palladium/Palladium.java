// Stand-in for Palladium: the mod as it starts beside this one, registering its items and entity types on the same
// mod bus, its ability types (palladium:command, palladium:ability_wheel, palladium:dummy, palladium:flight) and conditions
// (palladium:held, palladium:action, palladium:toggle, palladium:false), its network, its power handling and, on the
// client, its keys and its ability bar on the HUD.
package net.threetag.palladium;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.threetag.palladium.client.PalladiumKeyMappings;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.condition.FalseCondition;
import net.threetag.palladium.condition.KeyCondition;
import net.threetag.palladium.entity.PalladiumEntityTypes;
import net.threetag.palladium.item.PalladiumItems;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.power.PowerEventHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityWheelAbility;
import net.threetag.palladium.power.ability.CommandAbility;
import net.threetag.palladium.power.ability.FlightAbility;
import net.threetag.palladium.power.provider.PowerProvider;
import net.threetag.palladium.power.provider.SuperpowerProvider;

public final class Palladium {
    private Palladium() {
    }

    public static void init(IEventBus modBus) {
        PalladiumItems.register(modBus);
        PalladiumEntityTypes.register(modBus);
        PowerProvider.REGISTRY.register(new ResourceLocation("palladium", "superpower"), new SuperpowerProvider());
        // This stub registers only these four ability types and, below, four condition
        // serializers, while the Palladium mod itself registers many more of each.
        Ability.REGISTRY.register(new ResourceLocation("palladium", "command"), new CommandAbility());
        Ability.REGISTRY.register(new ResourceLocation("palladium", "ability_wheel"), new AbilityWheelAbility());
        Ability.REGISTRY.register(new ResourceLocation("palladium", "dummy"), new Ability());
        Ability.REGISTRY.register(new ResourceLocation("palladium", "flight"), new FlightAbility());
        ConditionSerializer.REGISTRY.register(new ResourceLocation("palladium", "held"), new KeyCondition.Serializer(AbilityConfiguration.KeyPressType.HOLD));
        ConditionSerializer.REGISTRY.register(new ResourceLocation("palladium", "action"), new KeyCondition.Serializer(AbilityConfiguration.KeyPressType.ACTION));
        ConditionSerializer.REGISTRY.register(new ResourceLocation("palladium", "toggle"), new KeyCondition.Serializer(AbilityConfiguration.KeyPressType.TOGGLE));
        ConditionSerializer.REGISTRY.register(new ResourceLocation("palladium", "false"), new FalseCondition.Serializer());
        MinecraftForge.EVENT_BUS.addListener(CommandAbility::onRegisterCommands);
        PalladiumNetwork.init();
        PowerManager.init();
        PowerEventHandler.init();
        if (FMLEnvironment.dist == Dist.CLIENT) {
            PalladiumKeyMappings.init(modBus);
            AbilityBarRenderer.init();
        }
    }
}
