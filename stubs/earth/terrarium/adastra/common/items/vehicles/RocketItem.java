// Stand-in for Ad Astra: a rocket item, placing a rocket of its entity type.
package earth.terrarium.adastra.common.items.vehicles;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public class RocketItem extends Item {
    private final EntityType<?> type;

    public RocketItem(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<?> type() {
        return this.type;
    }
}
