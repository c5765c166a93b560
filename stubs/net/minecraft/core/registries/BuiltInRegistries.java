// Stand-in for Minecraft 1.20.1 (the host): the built-in registries (BuiltInRegistries), filled by the host's registration, written from the mod's callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Has only the block, item and sound event registries, unlike Minecraft, which holds one for every
 * built-in kind.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_);
    public static final Registry<SoundEvent> f_256894_ = new Registry<>(Registries.f_256840_);

    private BuiltInRegistries() {}
}
