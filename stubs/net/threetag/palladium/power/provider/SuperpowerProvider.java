// Stand-in for Palladium: provides an entity's superpowers (SuperpowerUtil) that are loaded.
package net.threetag.palladium.power.provider;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.SuperpowerUtil;

public class SuperpowerProvider extends PowerProvider {
    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        for (Power power : SuperpowerUtil.getSuperpowers(entity)) collector.addPower(power, () -> IPowerValidator.ALWAYS_ACTIVE);
    }
}
