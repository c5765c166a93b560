/*
 * Gives read access to SnapManager's static ACTIVE_SNAPS map, which SnapManagerMixin uses to check
 * whether a server still has a snap running.
 */
package com.veldeno.eternity.mixin.infinity;

import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.pugmeowla.infinity.forge.SnapManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SnapManager.class, remap = false)
public interface SnapManagerAccessor {

    // Handle to SnapManager's `ACTIVE_SNAPS` map, keyed by server.
    @Accessor("ACTIVE_SNAPS")
    static Map<MinecraftServer, ?> eternity$activeSnaps() {
        // Mixin replaces this body. The wildcard value type means callers can only use key
        // operations such as containsKey without casting.
        throw new AssertionError();
    }
}
