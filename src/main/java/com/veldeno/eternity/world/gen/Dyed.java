package com.veldeno.eternity.world.gen;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Identifies the dyed building blocks, glass and wool, keeping their colour.
 * <p>A dyed block has no marker of its own; its kind and its colour are both carried by
 * its registry name.  Blocks outside the {@code minecraft} namespace match nothing. */
public final class Dyed {

    public static final String CONCRETE = "concrete";
    public static final String TERRACOTTA = "terracotta";
    public static final String STAINED_GLASS = "stained_glass";
    public static final String WOOL = "wool";
    public static final String CARPET = "carpet";
    public static final String STAINED_GLASS_PANE = "stained_glass_pane";
    public static final String CONCRETE_POWDER = "concrete_powder";

    /**
     * With the colour check on the prefix, each dyed name matches exactly one kind here. So
     * "red_stained_glass_pane" gives stained_glass_pane, and plain "terracotta" matches nothing
     * because it has no "_" before the kind.
     */
    private static final String[] KINDS = {
        STAINED_GLASS_PANE, CONCRETE_POWDER,
        STAINED_GLASS, CONCRETE, TERRACOTTA, WOOL, CARPET
    };

    private Dyed() {
    }

    /** The dyed block of the given kind, in the given colour.
     * <p>Unknown kinds fall back to air. */
    public static BlockState of(String kind, DyeColor colour) {
        // Builds "<colour>_<kind>" with no namespace, so only vanilla-style names resolve; for
        // example red and wool give "red_wool".
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(colour.m_41065_() + "_" + kind));
        // A kind with no block under that name falls back to air's default state rather than
        // returning null.
        return (block == null ? Blocks.f_50016_ : block).m_49966_();
    }

    /** Which family a dyed block belongs to, or null for anything else. */
    @Nullable
    public static String kind(BlockState state) {
        String path = path(state);
        for (String kind : KINDS) {
            // Strips the kind and its underscore to leave the colour part: "light_gray_wool" is 15
            // characters, minus 4 for "wool" and 1 for "_", leaves the 10 characters of
            // "light_gray".
            if (path.endsWith("_" + kind) && colour(path.substring(0, path.length() - kind.length() - 1)) != null) {
                return kind;
            }
        }
        return null;
    }

    /** The dye a dyed block is painted with, or null for anything else. */
    @Nullable
    public static DyeColor colour(BlockState state) {
        // Finding the kind first means the colour is split off exactly as kind() splits it, so a
        // block has a colour only if it also has a kind.
        String kind = kind(state);
        if (kind == null) {
            return null;
        }
        String path = path(state);
        return colour(path.substring(0, path.length() - kind.length() - 1));
    }

    @Nullable
    private static DyeColor colour(String name) {
        return DyeColor.m_41057_(name, null);
    }

    /** Only vanilla's blocks qualify; any other block yields an empty path. */
    private static String path(BlockState state) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        // The empty path can never end with "_" plus a kind, so kind() and colour() both give null
        // for it.
        return id != null && "minecraft".equals(id.m_135827_()) ? id.m_135815_() : "";
    }
}
