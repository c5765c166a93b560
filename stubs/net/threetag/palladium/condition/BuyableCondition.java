// Stand-in for Palladium: a condition met once the ability has been bought (its BOUGHT property).
package net.threetag.palladium.condition;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.context.DataContextType;
import net.threetag.palladium.util.property.BooleanProperty;
import net.threetag.palladium.util.property.PalladiumProperty;

public abstract class BuyableCondition extends Condition {
    public static final PalladiumProperty<Boolean> BOUGHT = new BooleanProperty("bought");

    @Override
    public boolean active(DataContext context) {
        AbilityInstance entry = context.get(DataContextType.ABILITY);
        return entry != null && Boolean.TRUE.equals(entry.getProperty(BOUGHT));
    }

    public abstract boolean isAvailable(LivingEntity entity);

    public abstract AbilityConfiguration.UnlockData createData();
}
