/*
 * Supplies the glow layer for the Eternity's rendering as a RenderType built for a given texture.
 * It is reached through glow, which passes the texture to a stored function that assembles the
 * type from a composite state.
 */
package com.veldeno.eternity.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Render types owned by the Eternity itself. */
@OnlyIn(Dist.CLIENT)
public final class EternityRenderTypes extends RenderType {

    /**
     * The composite state combines a shader shard, a texture shard for the given texture with both
     * flags false, two further shards and a closing false. The type is named eternity_glow, draws
     * quads, and has a buffer size of 256.
     */
    private static final Function<ResourceLocation, RenderType> GLOW = Util.m_143827_(texture ->
        m_173215_("eternity_glow", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(EternityRenderTypes.f_173073_)
                .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                .m_110685_(EternityRenderTypes.f_110135_)
                .m_110687_(EternityRenderTypes.f_110115_)
                .m_110691_(false)));

    private EternityRenderTypes(String pName, VertexFormat pFormat, VertexFormat.Mode pMode,
                                int pBufferSize, boolean pAffectsCrumbling, boolean pSortOnUpload,
                                Runnable pSetupState, Runnable pClearState) {
        super(pName, pFormat, pMode, pBufferSize, pAffectsCrumbling, pSortOnUpload, pSetupState, pClearState);
    }

    /** Glow layer for the given texture, cached per texture. */
    public static RenderType glow(ResourceLocation texture) {
        // The texture selects which image the glow layer draws, and all other state comes from
        // GLOW.
        return GLOW.apply(texture);
    }
}
