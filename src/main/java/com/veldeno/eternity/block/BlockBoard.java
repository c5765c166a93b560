/*
 * Defines an indestructible board block with a single COLOR property, one of six Face values,
 * which in this class decides only the block's map colour.
 */
package com.veldeno.eternity.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.HitResult;

import java.util.Locale;

/** A single face of the Board: immovable and indestructible. */
public class BlockBoard extends Block {

    /**
     * Values are serialised through Face.m_7912_, so states carry lower-case names such as gold.
     */
    public static final EnumProperty<Face> COLOR = EnumProperty.m_61587_("color", Face.class);

    public BlockBoard() {
        super(Properties.m_284310_()
                .m_284495_(BlockBoard::mapColor)
                .m_60913_(-1, 6000000)
                .m_60918_(SoundType.f_56744_)
                .m_222994_()
                .m_278166_(PushReaction.BLOCK));
        m_49959_(this.f_49792_.m_61090_().m_61124_(COLOR, Face.GOLD));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(COLOR);
    }

    /**
     * Maps six faces onto three colours: BLUE and REFUGE share one, WHITE has its own, and GOLD,
     * THRONE and RIM fall through to the last.
     */
    private static MapColor mapColor(BlockState state) {
        Face face = state.m_61143_(COLOR);
        if (face == Face.BLUE || face == Face.REFUGE) return MapColor.f_283933_;
        if (face == Face.WHITE) return MapColor.f_283942_;
        return MapColor.f_283757_;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, BlockGetter world,
                                       BlockPos pos, Player player) {
        // Pick-block gives nothing.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter world, BlockPos pos, Entity entity) {
        // No entity can destroy the board, whatever its state or position.
        return false;
    }

    @Override
    public boolean canDropFromExplosion(BlockState state, BlockGetter world, BlockPos pos,
                                        Explosion explosion) {
        return false;
    }

    /**
     * Left empty and without a call to super, so an explosion neither removes the board nor, given
     * the false check above, drops it.
     */
    @Override
    public void onBlockExploded(BlockState state, Level world, BlockPos pos, Explosion explosion) {
    }

    public enum Face implements StringRepresentable {
        GOLD, BLUE, THRONE, REFUGE, RIM, WHITE;

        public String m_7912_() {
            // Locale.ROOT keeps the lower-casing the same under every system locale, so property
            // values stay stable; REFUGE always becomes refuge.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
