// Stand-in for Minecraft 1.20.1 (the host): something that has an item (ItemLike), written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item m_5456_();
}
