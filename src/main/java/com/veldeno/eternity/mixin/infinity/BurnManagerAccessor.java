/*
 * Lets other code call BurnManager's static heal for a ServerPlayer through this interface, with
 * Mixin supplying the method body when it loads.
 */
package com.veldeno.eternity.mixin.infinity;

import net.minecraft.server.level.ServerPlayer;
import net.pugmeowla.infinity.forge.BurnManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = BurnManager.class, remap = false)
public interface BurnManagerAccessor {

    // Calls BurnManager's own `heal`.
    @Invoker("heal")
    static void eternity$heal(ServerPlayer player) {
        // Mixin replaces this body when it applies the invoker, so the throw only runs if the
        // mixin was not applied.
        throw new AssertionError();
    }
}
