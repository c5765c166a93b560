// Stand-in for Minecraft 1.20.1's MultiBufferSource: hands out a vertex consumer per render type; what is drawn is dropped.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Builders stay open per type until endBatch; Minecraft ends the last non-fixed type's
            // batch when another type is asked for.
            return builders.computeIfAbsent(type, t -> {
                BufferBuilder builder = new BufferBuilder(t.m_110507_());
                builder.m_166779_(t.m_173186_(), t.m_110508_());
                return builder;
            });
        }

        /** endBatch: ends every open batch */
        public void m_109911_() {
            for (RenderType type : builders.keySet().toArray(new RenderType[0])) m_109912_(type);
        }

        /** endBatch(type) */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder != null) builder.m_231175_();
        }
    }
}
