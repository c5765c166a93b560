/*
 * Forms the base for the indestructible Sovereign blocks. The properties() factory bundles
 * hardness, resistance, sound, spawn and push settings, and the overrides close off pick-block,
 * entity breaking, explosion drops and explosion removal. A subclass either passes a sound to the
 * public constructor or builds its own Properties, perhaps starting from properties(sound), for
 * the protected one.
 */
package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.HitResult;

/**
 * The Sovereign blocks' base: unbreakable (resistance 6,000,000), not pushable,
 * no spawns on it, no clone item, and untouched by entities and explosions.
 */
public class SovereignBlock extends Block {

    /**
     * Delegates to the protected constructor, so both paths end in the same super call.
     */
    public SovereignBlock(SoundType sound) {
        this(properties(sound));
    }

    /** For subclasses that bring their own properties. */
    protected SovereignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Starts a new builder on each call, so a subclass can chain more settings onto the result.
     */
    public static BlockBehaviour.Properties properties(SoundType sound) {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283757_)
                .m_60913_(-1.0F, 6.0e6F)
                .m_60918_(sound)
                .m_222994_()
                .m_278166_(PushReaction.BLOCK)
                .m_60922_((BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) -> false);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level,
                                       BlockPos pos, Player player) {
        // Returning the empty stack means pick-block on this block yields no item.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Forge checks this before an entity breaks a block, so mobs that tear through terrain
        // stop here.
        return false;
    }

    @Override
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return false;
    }

    /**
     * Leaving the body empty skips the base behaviour, which would otherwise remove the block.
     */
    @Override
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // Explosions leave it untouched.
    }
}
