// Stand-in for the Infinity mod: one of the six stones the gauntlet takes, its colour and its item
// (infinity:<name>_stone).
package net.pugmeowla.infinity.gauntlet;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class GauntletStone {
    public static final GauntletStone SPACE = new GauntletStone("space", 0x2E6BFF);
    public static final GauntletStone SOUL = new GauntletStone("soul", 0xFF8C1A);
    public static final GauntletStone REALITY = new GauntletStone("reality", 0xE0202A);
    public static final GauntletStone TIME = new GauntletStone("time", 0x1FC45A);
    public static final GauntletStone POWER = new GauntletStone("power", 0x9B30FF);
    public static final GauntletStone MIND = new GauntletStone("mind", 0xFFD21F);
    public static final List<GauntletStone> ALL = List.of(SPACE, SOUL, REALITY, TIME, POWER, MIND);

    private final String name;
    private final int color;

    private GauntletStone(String name, int color) {
        this.name = name;
        this.color = color;
    }

    /** The stone's colour, 0xRRGGBB. */
    public int color() {
        return this.color;
    }

    public ResourceLocation id() {
        return new ResourceLocation("infinity", this.name + "_stone");
    }

    /** The stone's item as registered, or null while it isn't. */
    public Item item() {
        return ForgeRegistries.ITEMS.getValue(id());
    }
}
