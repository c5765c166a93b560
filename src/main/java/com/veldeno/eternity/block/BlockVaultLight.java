/*
 * Vault light block whose single KIND property picks one of four variants sharing the same block
 * and light setting; of() returns the default state with a given kind.
 */
package com.veldeno.eternity.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** The vault's light block in four kinds, all at full light level. */
public class BlockVaultLight extends SovereignBlock
{
    /**
     * Each kind's value string is its lowercased constant name, e.g. UPLIGHT gives "uplight", so
     * renaming a constant changes that string.
     */
    public enum Kind implements StringRepresentable
    {
        LATTICE, PANEL, UPLIGHT, LAMP;

        @Override
        public String m_7912_()
        {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Kind> KIND = EnumProperty.m_61587_("kind", Kind.class);

    public BlockVaultLight()
    {
        super(properties(SoundType.f_56744_).m_60953_(s -> 15));
        // PANEL is the default, and of() starts from this default before setting KIND.
        m_49959_(this.f_49792_.m_61090_().m_61124_(KIND, Kind.PANEL));
    }

    public BlockState of(Kind kind)
    {
        return m_49966_().m_61124_(KIND, kind);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder)
    {
        // KIND must be registered here or the defaults and of() could not set it.
        builder.m_61104_(KIND);
    }
}
