// Stand-in for the Infinity mod: its Palladium power provider. A gauntlet held in either hand gives the power
// infinity:infinity_gauntlet and a held stone its own power (infinity:<name>_stone), while they are held and the
// power is loaded.
package net.pugmeowla.infinity.power;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.gauntlet.Gauntlet;
import net.pugmeowla.infinity.gauntlet.stone.GauntletStones;
import net.pugmeowla.infinity.gauntlet.stone.StoneDefinition;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;

public class HeldPowerProvider extends PowerProvider {
    private static final ResourceLocation GAUNTLET = new ResourceLocation("infinity", "infinity_gauntlet");

    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        for (ItemStack stack : new ItemStack[] {entity.m_21205_(), entity.m_21206_()}) {
            StoneDefinition stone = GauntletStones.get(stack);
            ResourceLocation id = Gauntlet.is(stack) ? GAUNTLET : stone == null ? null : stone.power;
            Power power = id == null ? null : PowerManager.getInstance(entity.m_9236_()).getPower(id);
            if (power != null && !collector.hasPower(id)) collector.addPower(power, () -> IPowerValidator.ALWAYS_ACTIVE);
        }
    }
}
