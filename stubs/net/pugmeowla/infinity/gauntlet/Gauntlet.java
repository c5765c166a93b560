// Stand-in for the Infinity mod: the Infinity Gauntlet item (infinity:infinity_gauntlet), its saved sockets
// (a compound under "Stones", one item per socket index) and where an entity wears it (a Curios slot).
package net.pugmeowla.infinity.gauntlet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

public class Gauntlet {
    private static final ResourceLocation ID = new ResourceLocation("infinity", "infinity_gauntlet");
    private static final String STONES = "Stones";

    public static boolean is(ItemStack stack) {
        return stack != null && !stack.m_41619_() && ID.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** The saved sockets of a gauntlet stack, or null when it has none. */
    public static CompoundTag stones(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(STONES) ? tag.m_128469_(STONES) : null;
    }

    public static void setStones(ItemStack stack, CompoundTag stones) {
        stack.m_41784_().m_128365_(STONES, stones);
    }

    public static void load(CompoundTag stones, SimpleContainer sockets) {
        sockets.m_6211_();
        if (stones == null) return;
        for (int i = 0; i < sockets.m_6643_(); i++) {
            String key = String.valueOf(i);
            if (stones.m_128441_(key)) sockets.m_6836_(i, ItemStack.m_41712_(stones.m_128469_(key)));
        }
    }

    public static CompoundTag save(SimpleContainer sockets) {
        CompoundTag stones = new CompoundTag();
        for (int i = 0; i < sockets.m_6643_(); i++) {
            ItemStack socket = sockets.m_8020_(i);
            if (!socket.m_41619_()) stones.m_128365_(String.valueOf(i), socket.m_41739_(new CompoundTag()));
        }
        return stones;
    }

    /** Whether the saved sockets hold an item with this registry id. */
    public static boolean contains(CompoundTag stones, String itemId) {
        SimpleContainer sockets = new SimpleContainer(27);
        load(stones, sockets);
        for (int i = 0; i < sockets.m_6643_(); i++) {
            ItemStack socket = sockets.m_8020_(i);
            if (!socket.m_41619_() && itemId.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(socket.m_41720_())))) return true;
        }
        return false;
    }

    /** The gauntlet the entity wears in a Curios slot, or null. */
    public static Worn worn(LivingEntity entity) {
        return CuriosApi.getCuriosInventory(entity).resolve()
                .flatMap(curios -> curios.findFirstCurio(Gauntlet::is))
                .map(found -> new Worn(found.stack(), found.slotContext()))
                .orElse(null);
    }

    /** The gauntlet in use: held in the main hand, else the off hand, else worn; EMPTY without one. */
    public static ItemStack active(LivingEntity entity) {
        if (is(entity.m_21205_())) return entity.m_21205_();
        if (is(entity.m_21206_())) return entity.m_21206_();
        Worn worn = worn(entity);
        return worn == null ? ItemStack.f_41583_ : worn.stack();
    }

    /** Whether a worn gauntlet shows on the entity. */
    public static boolean visible(LivingEntity entity) {
        return worn(entity) != null;
    }

    /** The arm the gauntlet in use is on: the off-hand side only when held in the off hand alone. */
    public static HumanoidArm arm(LivingEntity entity) {
        HumanoidArm main = entity.m_5737_();
        if (!is(entity.m_21205_()) && is(entity.m_21206_())) return main == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        return main;
    }

    /** A worn gauntlet: the stack and the Curios slot it sits in. */
    public record Worn(ItemStack stack, SlotContext slot) {
        public CompoundTag stones(LivingEntity entity) {
            return Gauntlet.stones(this.stack);
        }

        public void setStones(LivingEntity entity, CompoundTag stones) {
            Gauntlet.setStones(this.stack, stones);
        }
    }
}
