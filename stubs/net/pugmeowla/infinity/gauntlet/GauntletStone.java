// Stand-in for the Infinity mod: one of the six stones the gauntlet takes, and its item (infinity:<name>_stone).
package net.pugmeowla.infinity.gauntlet;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class GauntletStone {
    public static final GauntletStone SPACE = new GauntletStone("space");
    public static final GauntletStone SOUL = new GauntletStone("soul");
    public static final GauntletStone REALITY = new GauntletStone("reality");
    public static final GauntletStone TIME = new GauntletStone("time");
    public static final GauntletStone POWER = new GauntletStone("power");
    public static final GauntletStone MIND = new GauntletStone("mind");
    public static final List<GauntletStone> ALL = List.of(SPACE, SOUL, REALITY, TIME, POWER, MIND);

    private final String name;

    private GauntletStone(String name) {
        this.name = name;
    }

    public String name() {
        return this.name;
    }

    public ResourceLocation id() {
        return new ResourceLocation("infinity", this.name + "_stone");
    }

    /** The stone's item as registered, or null while it isn't. */
    public Item item() {
        return ForgeRegistries.ITEMS.getValue(id());
    }
}
