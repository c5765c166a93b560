// Stand-in for Curios: each living entity's curio inventory, kept per entity. No slot types are loaded in the
// stand-in (Curios' slot data isn't there), so an inventory has none.
package top.theillusivec4.curios.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class CuriosApi {
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        Inventory inventory;
        synchronized (INVENTORIES) {
            inventory = INVENTORIES.computeIfAbsent(entity, Inventory::new);
        }
        return LazyOptional.of(() -> inventory);
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final LivingEntity entity;
        private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

        Inventory(LivingEntity entity) {
            this.entity = entity;
        }

        @Override
        public Map<String, ICurioStacksHandler> getCurios() {
            return Collections.unmodifiableMap(this.curios);
        }

        @Override
        public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (Map.Entry<String, ICurioStacksHandler> entry : this.curios.entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                // With no slot types the loop never runs, so this stub always answers empty;
                // Curios returns the first matching equipped stack.
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (!stack.m_41619_() && filter.test(stack))
                        return Optional.of(new SlotResult(new SlotContext(entry.getKey(), this.entity, i, false, true), stack));
                }
            }
            return Optional.empty();
        }
    }
}
