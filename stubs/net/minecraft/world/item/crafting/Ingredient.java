// Stand-in for Minecraft 1.20.1 (the host): a crafting ingredient: the items (or item tag) it accepts.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;
    @Nullable private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient m_43929_(ItemLike... items) {
        return new Ingredient(java.util.Arrays.stream(items).map(ItemLike::m_5456_).toList(), null);
    }

    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    /** True for a stack of one of the items (tag membership is data the stand-in does not load). */
    @Override
    public boolean test(@Nullable ItemStack stack) {
        // An ingredient with no items matches nothing here, unlike the game's empty ingredient,
        // which matches the empty stack.
        return stack != null && !stack.m_41619_() && items.contains(stack.m_41720_());
    }
}
