/*
 * Sorts a block state into one of a fixed set of material categories, and answers the liquid,
 * solid, motion and replaceable questions from that category alone. The method of runs an ordered
 * chain of tests: air first, then fluid, block class, tags and finally sound type. The first test
 * that matches decides, so a block meeting several tests takes the earliest. Anything unmatched
 * becomes OTHER.
 */
package com.veldeno.eternity.world.gen;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/** An approximation of vanilla's removed {@code Material}, derived from a block's class,
 * tags and sound type. */
public enum LegacyMaterial {
    AIR,
    WATER,
    LAVA,
    FIRE,
    LEAVES,
    VINE,
    PLANTS,
    CACTUS,
    WOOD,
    GRASS,
    GROUND,
    SAND,
    CLAY,
    SNOW,
    CRAFTED_SNOW,
    ICE,
    PACKED_ICE,
    ROCK,
    IRON,
    GLASS,
    CLOTH,
    OTHER;

    public static LegacyMaterial of(BlockState state) {
        Block b = state.m_60734_();
        if (state.m_60795_()) return AIR;
        // The fluid's lava tag alone picks LAVA; every other liquid here, matched by class or by
        // the one named block, counts as WATER.
        if (b instanceof LiquidBlock || b == Blocks.f_50628_)
            return state.m_60819_().m_205070_(FluidTags.f_13132_) ? LAVA : WATER;
        if (b instanceof BaseFireBlock) return FIRE;
        if (state.m_204336_(BlockTags.f_13035_)) return LEAVES;
        // Runs before the BushBlock test below, so these classes land in VINE even when they are
        // also bushes.
        if (b instanceof VineBlock || b instanceof TallGrassBlock || b instanceof DoublePlantBlock || b instanceof DeadBushBlock) return VINE;
        if (b instanceof CactusBlock) return CACTUS;
        if (b instanceof BushBlock || b instanceof SugarCaneBlock) return PLANTS;
        if (b == Blocks.f_50440_ || b == Blocks.f_50195_) return GRASS;
        // Concrete powder is caught by class, so every colour of it counts as SAND.
        if (state.m_204336_(BlockTags.f_13029_) || b == Blocks.f_49994_ || b == Blocks.f_50135_ || b instanceof ConcretePowderBlock) return SAND;
        if (state.m_204336_(BlockTags.f_144274_) || b == Blocks.f_50093_ || b == Blocks.f_152481_) return GROUND;
        if (b == Blocks.f_50129_) return CLAY;
        if (b == Blocks.f_50125_) return SNOW;
        if (b == Blocks.f_50127_ || b == Blocks.f_152499_) return CRAFTED_SNOW;
        // These two blocks are pulled out before the ICE tag test, so they stay PACKED_ICE even if
        // that tag also lists them.
        if (b == Blocks.f_50354_ || b == Blocks.f_50568_) return PACKED_ICE;
        if (state.m_204336_(BlockTags.f_13047_)) return ICE;
        if (state.m_204336_(BlockTags.f_13089_) || state.m_204336_(BlockTags.f_215838_)) return CLOTH;
        // Sound type is read only after every class and tag test has failed, which keeps tagged
        // blocks out of the sound-based categories.
        SoundType sound = state.m_60827_();
        if (state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13090_)
                || sound == SoundType.f_56736_
                || sound == SoundType.f_244244_
                || sound == SoundType.f_271497_
                || sound == SoundType.f_243772_) return WOOD;
        if (sound == SoundType.f_56744_) return GLASS;
        if (sound == SoundType.f_56743_
                || sound == SoundType.f_56749_
                || sound == SoundType.f_154663_
                || sound == SoundType.f_56725_) return IRON;
        // Only the tag yields ROCK, so an untagged stone-like block with an unmatched sound falls
        // through to OTHER.
        if (state.m_204336_(BlockTags.f_144282_)) return ROCK;
        return OTHER;
    }

    /** {@code isLiquid()}. */
    public boolean isLiquid() {
        return this == WATER || this == LAVA;
    }

    /** {@code isSolid()}: anything but air, liquids, fire, vines, plants and snow layers. */
    public boolean isSolid() {
        // SNOW, the layer, is not solid, while CRAFTED_SNOW, the full block, is.
        return this != AIR
                && !isLiquid()
                && this != FIRE
                && this != VINE
                && this != PLANTS
                && this != SNOW;
    }

    /** {@code blocksMotion()}. */
    public boolean blocksMovement() {
        // Motion follows solidity exactly, with no category of its own.
        return isSolid();
    }

    /** {@code isReplaceable()}: anything a block could be placed over without breaking it first. */
    public boolean isReplaceable() {
        // PLANTS is neither solid nor replaceable, so a bush blocks placement without blocking
        // movement.
        return this == AIR || isLiquid() || this == FIRE || this == VINE || this == SNOW;
    }
}
