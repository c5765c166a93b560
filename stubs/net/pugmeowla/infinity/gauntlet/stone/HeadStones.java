// Stand-in for the Infinity mod: the stones an entity wears in its Curios head slots.
package net.pugmeowla.infinity.gauntlet.stone;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class HeadStones {
    public static List<StoneDefinition> worn(LivingEntity entity) {
        List<StoneDefinition> stones = new ArrayList<>();
        CuriosApi.getCuriosInventory(entity).ifPresent(curios -> {
            ICurioStacksHandler head = curios.getCurios().get("head");
            if (head == null) return;
            for (int i = 0; i < head.getStacks().getSlots(); i++) {
                StoneDefinition stone = GauntletStones.get(head.getStacks().getStackInSlot(i));
                if (stone != null) stones.add(stone);
            }
        });
        return stones;
    }
}
