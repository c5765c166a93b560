// Stand-in for Minecraft 1.20.1 (the host): an item lying in the level (its stack, pickup delay, age and Forge lifespan kept).
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The game sets lifespan from the stack's Forge entity lifespan; this stub keeps 6000.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    public ItemStack m_32055_() { return item; }

    public void m_32010_(int delay) { this.pickupDelay = delay; }

    public void m_32060_() { this.pickupDelay = 10; }

    /** Never picked up and gone within a tick of its lifespan. */
    public void m_149678_() {
        this.pickupDelay = 32767;
        this.age = lifespan - 1;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) --pickupDelay;
        if (age != -32768) ++age;
        // The game posts Forge's ItemExpireEvent first, whose listeners can extend the lifespan.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
        if (item.m_41619_()) m_146870_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        this.age = tag.m_128451_("Age");
        this.pickupDelay = tag.m_128451_("PickupDelay");
        if (tag.m_128441_("Lifespan")) this.lifespan = tag.m_128451_("Lifespan");
        this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
    }
}
