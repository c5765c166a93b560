/*
 * Defines an indestructible thorn block that, on the server only, deals 2 damage from the
 * EternityDamage thorns source to any living entity inside it. Its shape is inset from the block
 * edges, and faces between two adjacent thorn blocks are hidden.
 */
package com.veldeno.eternity.block;

import com.veldeno.eternity.entity.EternityDamage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A thorn block that hurts living entities inside it. */
public class BlockGardenThorn extends Block {

    /**
     * The box is inset by 1 on all four sides and by 1 from the top, with the bottom flush;
     * m_5939_ returns it for every state.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 15, 15);

    public BlockGardenThorn() {
        super(Properties.m_284310_()
                .m_284180_(MapColor.f_283856_)
                .m_60913_(-1, 6000000)
                .m_60918_(SoundType.f_56740_)
                .m_278183_()
                .m_60955_());
    }

    /**
     * Public so other code can build the same damage source; it only delegates to
     * EternityDamage.thorns.
     */
    public static DamageSource thorns(Entity victim) {
        return EternityDamage.thorns(victim);
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos) {
        // Returns the same 3 for every state, world and position.
        return 3;
    }

    @Override
    public boolean m_6104_(BlockState state, BlockState adjacent, Direction side) {
        // Faces touching another thorn block are skipped; any other neighbour falls back to the
        // default rule.
        return adjacent.m_60713_(this) || super.m_6104_(state, adjacent, side);
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_7892_(BlockState state, Level world, BlockPos pos, Entity entity) {
        // Damage is applied only when world.f_46443_ is false and the entity is a LivingEntity, so
        // non-living entities are never hurt and clients never apply damage themselves.
        if (!world.f_46443_ && entity instanceof LivingEntity) {
            entity.m_6469_(thorns(entity), 2);
        }
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter world, BlockPos pos, Entity entity) {
        return false;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, BlockGetter world,
                                       BlockPos pos, Player player) {
        return ItemStack.f_41583_;
    }
}
