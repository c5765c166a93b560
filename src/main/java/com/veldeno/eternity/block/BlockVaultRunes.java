package com.veldeno.eternity.block;

import net.minecraft.world.level.block.SoundType;

/** The vault's rune block, giving off light level 7. */
public class BlockVaultRunes extends SovereignBlock
{
    public BlockVaultRunes()
    {
        // Every state gives off light level 7.
        super(properties(SoundType.f_56742_).m_60953_(s -> 7));
    }
}
