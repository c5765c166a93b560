// Stand-in for Minecraft 1.20.1 (the host): a registered kind of structure with its codec (StructureType), written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

public interface StructureType<S extends Structure> {
    Codec<S> m_226881_();
}
