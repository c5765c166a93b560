/*
 * Registers a single hull block whose KIND state picks one of nine materials, so the craft's hull
 * needs only one block registration. Callers get a particular material's state through of(Kind),
 * and the state definition must declare KIND before the default state can set it.
 */
package com.veldeno.eternity.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * The sovereign craft's hull: one block whose {@link #KIND} picks the material.
 */
public class BlockSovereignHull extends SovereignBlock
{
    public enum Kind implements StringRepresentable
    {
        PLATE, PANEL, RIB, TRIM, DARK, FLOOR, MIRROR, SHELL, MEMBRANE;

        @Override
        public String m_7912_()
        {
            // The lower-cased constant name is the value's serialized name, so PLATE appears as
            // plate; renaming a constant changes the name that saved states and models use.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Kind> KIND = EnumProperty.m_61587_("kind", Kind.class);

    public BlockSovereignHull()
    {
        super(properties(SoundType.f_56743_));
        // A freshly placed or default hull block is PLATE.
        m_49959_(f_49792_.m_61090_().m_61124_(KIND, Kind.PLATE));
    }

    public BlockState of(Kind kind)
    {
        return m_49966_().m_61124_(KIND, kind);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        builder.m_61104_(KIND);
    }
}
