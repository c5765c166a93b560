// Stand-in for Minecraft 1.20.1 (the host): a creative tab: title, icon, background and the generator of its items.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final ResourceLocation backgroundLocation;
    private final boolean alignedRight;
    private ItemStack iconItemStack;
    private final java.util.List<ItemStack> displayItems = new java.util.ArrayList<>();

    private CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.backgroundLocation = builder.backgroundLocation;
        this.alignedRight = builder.alignedRight;
    }

    public static Builder builder() { return new Builder(); }

    public boolean m_6563_() { return alignedRight; }

    public ItemStack m_40787_() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    /** What the game does when the tab is shown: its generator fills the display list afresh. */
    public void m_269498_(ItemDisplayParameters parameters) {
        displayItems.clear();
        // The output takes duplicates and stacks of any size, while the game's builder throws on a
        // stack added twice or not of size 1.
        displayItemsGenerator.m_257865_(parameters, displayItems::add);
    }

    public java.util.List<ItemStack> m_260957_() { return java.util.Collections.unmodifiableList(displayItems); }

    public interface Output {
        void m_246342_(ItemStack stack);

        default void m_246326_(ItemLike item) { m_246342_(new ItemStack(item)); }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    public static class Builder {
        private Component displayName = Component.m_237119_();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> { };
        private ResourceLocation backgroundLocation;
        private boolean alignedRight;

        public Builder m_257941_(Component name) {
            this.displayName = name;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.iconGenerator = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.displayItemsGenerator = generator;
            return this;
        }

        public Builder m_257809_() {
            this.alignedRight = true;
            return this;
        }

        public Builder withBackgroundLocation(ResourceLocation background) {
            this.backgroundLocation = background;
            return this;
        }

        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }
}
