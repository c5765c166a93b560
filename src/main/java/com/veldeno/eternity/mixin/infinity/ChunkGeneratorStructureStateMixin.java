/*
 * When InfinityStructures is switched off, narrows the structure sets that possibleStructureSets
 * returns by dropping each set whose key is listed in InfinityStructures.STONE_STRUCTURE_SETS. The
 * filtered list is built once per state object from the shadowed f_254708_ list and then reused on
 * every later call.
 */
package com.veldeno.eternity.mixin.infinity;

import com.veldeno.eternity.lib.lucraft.infinity.InfinityStructures;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkGeneratorStructureState.class)
public abstract class ChunkGeneratorStructureStateMixin {

    @Shadow @Final private List<Holder<StructureSet>> f_254708_;

    /**
     * Cache of the filtered list. It stays null until the first call made with the feature off,
     * and it is never rebuilt after that.
     */
    @Unique
    private List<Holder<StructureSet>> eternity$filtered;

    @Inject(method = "possibleStructureSets", at = @At("RETURN"), cancellable = true)
    private void eternity$withoutStoneStructures(CallbackInfoReturnable<List<Holder<StructureSet>>> cir) {

        // With the structures enabled, the original return value is left untouched.
        if (InfinityStructures.enabled.getAsBoolean()) return;

        if (this.eternity$filtered == null) {
            // Holders for which m_203543_ yields empty are kept through orElse(true). Only holders
            // that map to a listed id are removed.
            this.eternity$filtered = this.f_254708_.stream()
                    .filter(holder -> holder.m_203543_()
                            .map(key -> !InfinityStructures.STONE_STRUCTURE_SETS.contains(key.m_135782_()))
                            .orElse(true))
                    .toList();
        }
        // The replacement comes from Stream.toList(), so callers receive an unmodifiable list.
        cir.setReturnValue(this.eternity$filtered);
    }
}
