// Stand-in for the Infinity mod: the stone definitions, one per gauntlet stone (item infinity:<name>_stone,
// power infinity:<name>_stone), made once the items are registered.
package net.pugmeowla.infinity.gauntlet.stone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.gauntlet.GauntletStone;

public class GauntletStones {
    private static List<StoneDefinition> definitions;

    public static List<StoneDefinition> all() {
        if (definitions == null) {
            List<StoneDefinition> made = new ArrayList<>();
            for (GauntletStone stone : GauntletStone.ALL) {
                Item item = stone.item();
                if (item == null) return Collections.emptyList();
                made.add(new StoneDefinition(item, stone.id(), null, made.size(), stone.color()));
            }
            definitions = Collections.unmodifiableList(made);
        }
        return definitions;
    }

    public static StoneDefinition get(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        for (StoneDefinition stone : all())
            if (stone.item == stack.m_41720_()) return stone;
        return null;
    }
}
