package com.veldeno.eternity.world;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Helpers for storing dimensions in NBT as registry ids, and for finding
 * where a player lands in each dimension.
 */
public final class Dimensions
{

    private Dimensions()
    {
    }

    /**
     * Reads a dimension from a compound written with {@link #write}, falling
     * back to the overworld when the entry is missing or unreadable.
     */
    public static ResourceKey<Level> read(final CompoundTag nbt, final String key)
    {
        // Type 8 is the NBT string tag, the form write produces; any other entry falls through to
        // the int reading below.
        if (nbt.m_128425_(key, 8))
        {
            final ResourceKey<Level> dim = of(nbt.m_128461_(key));
            // A malformed id reads as the overworld, so this method never returns null.
            return dim != null ? dim : Level.f_46428_;
        }
        // older data stored the vanilla dimension as an int
        return switch (nbt.m_128451_(key))
        {
            case -1 -> Level.f_46429_;
            case 1 -> Level.f_46430_;
            // A missing key reads as 0 and lands here, as does any number other than -1 and 1.
            default -> Level.f_46428_;
        };
    }

    public static void write(final CompoundTag nbt, final String key, final ResourceKey<Level> dim)
    {
        // Stored as the id string, so any registered dimension round-trips through read.
        nbt.m_128359_(key, dim.m_135782_().toString());
    }

    /**
     * Whether the level's dimension has the given registry id.
     */
    public static boolean is(final Level level, final String id)
    {
        return level.m_46472_().m_135782_().toString().equals(id);
    }

    /**
     * The dimension an id names, or null when the id is malformed.
     */
    @Nullable
    public static ResourceKey<Level> of(final String id)
    {
        final ResourceLocation loc = ResourceLocation.m_135820_(id);
        return loc == null ? null : ResourceKey.m_135785_(Registries.f_256858_, loc);
    }

    /**
     * Where a player is placed on arrival in a dimension: a fixed point in
     * each of the known dimensions, and the world spawn anywhere else.
     */
    public static BlockPos spawn(final ServerLevel level)
    {
        final ResourceKey<Level> dim = level.m_46472_();
        if (dim == Level.f_46430_)
            return ServerLevel.f_8562_;
        if (dim == Tamarata.dimension())
            return new BlockPos(16, 72, 20);
        if (dim == SovereignStation.dimension())
            return SovereignStation.LANDING;
        if (dim == OdinsVault.dimension())
            return BlockPos.m_274561_(0.5, 59.0, 54.5);
        if (dim == StarChamber.DIMENSION)
            return BlockPos.m_274561_(0.5, 66.0, 30.5);
        if (dim == Nexus.DIMENSION)
            return BlockPos.m_274561_(0.5, 122.0, 14.5);
        // Any dimension not matched above, the overworld included, uses the level's shared spawn.
        return level.m_220360_();
    }

}
