// Stand-in for Minecraft 1.20.1 (the host): the elytra.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ElytraItem extends Item implements Equipable {
    /**
     * Using it does not put it on, unlike the game's elytra.
     */
    public ElytraItem(Properties properties) { super(properties); }

    /** Usable while it has more than one point of durability left. */
    public static boolean m_41140_(ItemStack stack) { return stack.m_41773_() < stack.m_41776_() - 1; }

    @Override
    public EquipmentSlot m_40402_() { return EquipmentSlot.CHEST; }
}
