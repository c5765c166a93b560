// Stand-in for the Infinity mod: the items that hold a stone (the Tesseract, the Orb, the Aether, the Eye of
// Agamotto, the Scepter) and the power such a holder lends.
package net.pugmeowla.infinity.gauntlet.stone;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.pugmeowla.infinity.gauntlet.GauntletStone;

public class ContainerStones {
    private static final Map<ResourceLocation, GauntletStone> CONTAINERS = Map.of(
            new ResourceLocation("infinity", "tesseract"), GauntletStone.SPACE,
            new ResourceLocation("infinity", "orb"), GauntletStone.POWER,
            new ResourceLocation("infinity", "aether"), GauntletStone.REALITY,
            new ResourceLocation("infinity", "eye_of_agamotto"), GauntletStone.TIME,
            new ResourceLocation("infinity", "scepter"), GauntletStone.MIND);

    /** The stone held by the container stack, or null. */
    public static StoneDefinition get(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        GauntletStone stone = CONTAINERS.get(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        if (stone == null) return null;
        for (StoneDefinition definition : GauntletStones.all())
            if (definition.item == stone.item()) return definition;
        return null;
    }

    /** The power a container of this stone lends (null when it has none of its own). */
    public static ResourceLocation power(StoneDefinition stone) {
        return stone.containerPower;
    }
}
