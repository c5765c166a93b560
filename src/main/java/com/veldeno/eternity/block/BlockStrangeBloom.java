/*
 * Defines a small decorative plant with four kinds held in the integer KIND state (0 to 3). KINDS
 * gives each index its name. The kind sets which ItemStrangeBloom stack the block drops or gives
 * on pick, and which particle the client shows. Placement needs a block with a sturdy top face
 * directly below.
 */
package com.veldeno.eternity.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A Strange Bloom: a small glowing plant in four kinds, one block. The kind decides the item it drops and the particles it
 * gives off.
 */
public class BlockStrangeBloom extends BushBlock
{
    /**
     * The range 0 to 3 has to match the four entries of KINDS, because the index is used to look
     * up the name.
     */
    public static final IntegerProperty KIND = IntegerProperty.m_61631_("kind", 0, 3);

    /** Names of the kinds, in property order. */
    public static final String[] KINDS = {"glass_bell", "ember_fern", "lantern_head", "blackleaf"};

    /**
     * Shape coordinates are in sixteenths of a block: a 9.6-wide centred box, 12.8 high.
     */
    private static final VoxelShape SHAPE = m_49796_(3.2, 0, 3.2, 12.8, 12.8, 12.8);

    public BlockStrangeBloom()
    {
        // Light is a fixed 6 for every kind. Being pushed by a piston destroys the plant rather
        // than moving it.
        super(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283915_).m_60910_().m_60966_().m_60918_(SoundType.f_56740_).m_60953_(state -> 6).m_278166_(PushReaction.DESTROY));
        m_49959_(f_49792_.m_61090_().m_61124_(KIND, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(KIND);
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params)
    {
        // Always drops exactly one stack of the matching kind, ignoring tool and loot parameters,
        // so the kind survives breaking.
        return List.of(ItemStrangeBloom.stack(state.m_61143_(KIND)));
    }

    @Override
    public ItemStack m_7397_(BlockGetter world, BlockPos pos, BlockState state)
    {
        // Pick-block gives the same kind-specific stack as the drop.
        return ItemStrangeBloom.stack(state.m_61143_(KIND));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context)
    {
        return SHAPE;
    }

    @Override
    protected boolean m_6266_(BlockState state, BlockGetter world, BlockPos pos)
    {
        // The ground check is decided by a query on the ground block's own state, not by a list of
        // allowed blocks.
        return state.m_60838_(world, pos);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos)
    {
        // Needs a sturdy top face below.
        BlockState below = world.m_8055_(pos.m_7495_());
        // The block below must have a sturdy upward face. Without one the plant cannot stay, so
        // removing its support would break it.
        return below.m_60783_(world, pos.m_7495_(), Direction.UP);
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void m_214162_(BlockState state, Level world, BlockPos pos, RandomSource rand)
    {
        // Only about one call in four spawns a particle (a 0 from a roll of 0 to 3), which keeps
        // the effect sparse.
        if(rand.m_188503_(4) != 0)
            return;

        // Each offset is 0.3 plus up to 0.4, so particles stay near the block's centre. For
        // example, at x=10 with a roll of 0.5, x becomes 10.5.
        double x = pos.m_123341_() + 0.3 + rand.m_188500_() * 0.4;
        double y = pos.m_123342_() + 0.4 + rand.m_188500_() * 0.4;
        double z = pos.m_123343_() + 0.3 + rand.m_188500_() * 0.4;

        // Kinds 1 and 2 spawn 0.2 higher and drift slowly upward. Kind 3 and kind 0, the default
        // branch, spawn with no motion.
        switch(state.m_61143_(KIND))
        {
            case 1 -> world.m_7106_(ParticleTypes.f_123744_, x, y + 0.2, z, 0, 0.005, 0);
            case 2 -> world.m_7106_(ParticleTypes.f_123810_, x, y + 0.2, z, 0, 0.01, 0);
            case 3 -> world.m_7106_(ParticleTypes.f_123771_, x, y, z, 0, 0, 0);
            default -> world.m_7106_(ParticleTypes.f_123761_, x, y, z, 0, 0, 0);
        }
    }
}
