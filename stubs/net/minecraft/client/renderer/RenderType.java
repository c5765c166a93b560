// Stand-in for Minecraft 1.20.1's RenderType: named render types with their vertex format and mode; the factories make one per texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    /**
     * The crumbling and sort flags are not kept, unlike Minecraft, where they decide crumbling
     * overlays and the sorting of translucent quads on upload.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** bufferSize */
    public int m_110507_() {
        return bufferSize;
    }

    /** create */
    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Every factory shares one format, mode, size and state with only the outline flag set, so no
     * shader, texture or transparency reaches the type; Minecraft gives each type its own state,
     * and lightning and gui a position-colour format. Types are cached by name and key, much as
     * Minecraft memoizes its per-texture ones.
     */
    private static RenderType entity(String name, Object key) {
        return TYPES.computeIfAbsent(name + ":" + key, n -> m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                256, true, false, CompositeState.m_110628_().m_110691_(true)));
    }

    /** entityCutoutNoCull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    /** armorCutoutNoCull */
    public static RenderType m_110431_(ResourceLocation texture) {
        return entity("armor_cutout_no_cull", texture);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    /** entitySmoothCutout */
    public static RenderType m_110470_(ResourceLocation texture) {
        return entity("entity_smooth_cutout", texture);
    }

    /** entityTranslucentEmissive */
    public static RenderType m_234338_(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    /** energySwirl */
    public static RenderType m_110436_(ResourceLocation texture, float u, float v) {
        return entity("energy_swirl", texture + "@" + u + "," + v);
    }

    /** lightning */
    public static RenderType m_110502_() {
        return entity("lightning", "");
    }

    /** gui */
    public static RenderType m_285907_() {
        return entity("gui", "");
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }
    }

    public static final class CompositeState {
        private RenderStateShard shader;
        private RenderStateShard texture;
        private RenderStateShard transparency;
        private RenderStateShard writeMask;
        private boolean outline;

        private CompositeState() {
        }

        /** builder */
        public static CompositeState m_110628_() {
            return new CompositeState();
        }

        /** setShaderState */
        public CompositeState m_173292_(ShaderStateShard shader) {
            this.shader = shader;
            return this;
        }

        /** setTextureState */
        public CompositeState m_173290_(TextureStateShard texture) {
            this.texture = texture;
            return this;
        }

        /** setTransparencyState */
        public CompositeState m_110685_(TransparencyStateShard transparency) {
            this.transparency = transparency;
            return this;
        }

        /** setWriteMaskState */
        public CompositeState m_110687_(WriteMaskStateShard writeMask) {
            this.writeMask = writeMask;
            return this;
        }

        /** createCompositeState */
        public CompositeState m_110691_(boolean outline) {
            this.outline = outline;
            return this;
        }
    }
}
