// Stand-in for Minecraft 1.20.1 (the host): a bucket of a fluid (BucketItem); with Forge, its stacks carry a fluid handler.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;

/**
 * Using it neither fills nor empties it, unlike the game's bucket, which picks up or places its
 * fluid.
 */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /** Forge: the fluid it holds (the empty fluid for an empty bucket). */
    public Fluid getFluid() { return content; }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) { return new FluidBucketWrapper(stack); }
}
