/*
 * Builds the legacy core shader when the shader registration event fires and hands the finished
 * instance to LegacyGL.setShader, which the event runs as its load callback.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Loads the core shader every LegacyGL draw goes through (assets/eternity/shaders/core/legacy)
 * and hands it to LegacyGL on each resource reload. Until then LegacyGL drops its geometry.
 */
@OnlyIn(Dist.CLIENT)
public final class LegacyShader {

    private static final ResourceLocation LOCATION = new ResourceLocation("eternity", "legacy");

    private LegacyShader() {
    }

    /** Mod-bus listener for RegisterShadersEvent. */
    public static void register(RegisterShadersEvent event) {
        // A missing or unreadable shader file is rethrown unchecked with the location in the
        // message, so the failure leaves the event handler instead of being swallowed.
        try {
            // The block format matches the 32-byte vertices LegacyGL writes.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), LOCATION, DefaultVertexFormat.f_85811_),
                    LegacyGL::setShader);
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't load the legacy GL shader " + LOCATION, e);
        }
    }
}
