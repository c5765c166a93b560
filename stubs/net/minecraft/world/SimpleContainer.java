// Stand-in for Minecraft 1.20.1 (the host): a plain container holding a fixed number of stacks.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    @Override
    public int m_6643_() { return size; }

    @Override
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < size ? items[slot] : ItemStack.f_41583_; }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack was = m_8020_(slot);
        if (was.m_41619_()) return ItemStack.f_41583_;
        items[slot] = ItemStack.f_41583_;
        return was;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items[slot] = stack;
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /** The non-empty stacks, saved, as a list (empty slots are left out, as in Minecraft). */
    public ListTag m_7927_() {
        ListTag list = new ListTag();
        for (ItemStack stack : items) if (!stack.m_41619_()) list.add(stack.m_41739_(new CompoundTag()));
        return list;
    }

    /** Fills the container from such a list, in order. */
    public void m_7797_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size() && i < size; i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) items[i] = stack;
        }
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public boolean m_6542_(Player player) { return true; }

    @Override
    public void m_6211_() {
        Arrays.fill(items, ItemStack.f_41583_);
        m_6596_();
    }
}
