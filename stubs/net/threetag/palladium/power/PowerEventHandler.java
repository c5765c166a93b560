// Stand-in for Palladium: each tick of a living entity, on the server, every registered power provider is asked for
// its powers; the entity's power handler gains the new ones and loses those gone or no longer valid, and its clients
// are sent the powers it has when they changed. Then, on either side, each of its abilities ticks.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.network.PacketDistributor;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.network.SyncPowersMessage;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.provider.PowerProvider;

public class PowerEventHandler {
    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(PowerEventHandler::onLivingTick);
    }

    private static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        IPowerHandler handler = PowerManager.getPowerHandler(entity).orElseThrow();
        if (!entity.m_9236_().f_46443_) {
            PowerCollector collector = new PowerCollector();
            for (PowerProvider provider : PowerProvider.REGISTRY.getValues()) provider.providePowers(entity, handler, collector);
            boolean changed = handler.getPowerHolders().entrySet().removeIf(e -> e.getValue().isInvalid() || !collector.hasPower(e.getKey()));
            changed |= collector.addNewPowers(entity, handler.getPowerHolders());
            if (changed) PalladiumNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                    new SyncPowersMessage(entity.m_19879_(), new ArrayList<>(handler.getPowerHolders().keySet())));
        }
        for (IPowerHolder holder : List.copyOf(handler.getPowerHolders().values()))
            for (AbilityInstance instance : holder.getAbilities().values())
                instance.tick(entity);
    }
}
