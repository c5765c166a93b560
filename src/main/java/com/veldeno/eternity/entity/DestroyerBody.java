package com.veldeno.eternity.entity;

import net.minecraft.world.phys.Vec3;

/**
 * The parts of the Destroyer's state that effects and renderers need to read.
 */
public interface DestroyerBody {

    /** Furnace heat at the given partial tick. */
    float heat(float partialTick);

    /** How open its face is. */
    float faceOpen(float partialTick);

    /** How open its back is. */
    float backOpen(float partialTick);

    /** The position of its face. */
    Vec3 face();
}
