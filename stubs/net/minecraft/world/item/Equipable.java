// Stand-in for Minecraft 1.20.1 (the host): an item worn in an equipment slot.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot m_40402_();

    /**
     * Null here; the game's default is the generic armour equip sound.
     */
    default SoundEvent m_150681_() { return null; }
}
