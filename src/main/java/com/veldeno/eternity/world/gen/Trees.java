package com.veldeno.eternity.world.gen;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** Grows trees from configured features. */
public final class Trees {

    private Trees() {
    }

    /** @return whether a tree grew.
     * <p>A feature missing from the registry grows no tree rather than failing. */
    public static boolean grow(ServerLevel world, ResourceKey<ConfiguredFeature<?, ?>> tree, Random rand, BlockPos pos) {
        // Takes one nextLong() from the caller's Random to seed a fresh RandomSource. The feature
        // is placed with the level's own chunk generator.
        return world.m_9598_().m_175515_(Registries.f_256911_).m_203636_(tree)
                .map(feature -> feature.m_203334_().m_224953_(world, world.m_7726_()
                        .m_8481_(), RandomSource.m_216335_(rand.nextLong()), pos))
                .orElse(false);
    }
}
