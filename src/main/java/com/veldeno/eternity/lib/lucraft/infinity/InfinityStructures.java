/*
 * Lists the stone-related structure set ids in the infinity namespace and holds an on/off switch
 * that can be replaced.
 */
package com.veldeno.eternity.lib.lucraft.infinity;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Structure set ids in the {@code infinity} namespace.
 */
public final class InfinityStructures {

    /**
     * Set.of makes this set immutable, and a repeated id would throw when the class loads.
     */
    public static final Set<ResourceLocation> STONE_STRUCTURE_SETS = Set.of(
            id("infinity_temple"), id("aether"), id("aether_fake"),
            id("morag_temple"), id("morag_temple_fake"), id("norse_village"),
            id("norse_village_fake"), id("sanctuary"), id("sanctuary_fake"),
            id("sanctum"), id("sanctum_fake"));

    /** Disabled unless replaced at runtime. */
    public static BooleanSupplier enabled = () -> false;

    private InfinityStructures() {}

    private static ResourceLocation id(String path) {
        return new ResourceLocation("infinity", path);
    }
}
