package com.veldeno.eternity.lib.heroes.items;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Mod item references resolved lazily from ForgeRegistries.
 */
public final class HEItems {

    public static final ModItem MJOLNIR       = new ModItem("powerborne", "mjolnir");
    public static final ModItem STORMBREAKER  = new ModItem("powerborne", "stormbreaker");
    public static final ModItem TESSERACT     = new ModItem("infinity",   "tesseract");
    public static final ModItem SPACE_STONE   = new ModItem("infinity",   "space_stone");

    private HEItems() {}

    /** Public factory – allows looking up any mod item by namespace and path. */
    public static ModItem lookup(String namespace, String path) {
        // Each call builds a new ModItem with its own cache; nothing is shared with the constants
        // above.
        return new ModItem(namespace, path);
    }

    public static final class ModItem {

        private final ResourceLocation id;
        /**
         * Cached lookup. AIR counts as not yet resolved, so the registry is queried again on each
         * call until the id is found.
         */
        private Item item;

        ModItem(String namespace, String path) {
            this.id = new ResourceLocation(namespace, path);
        }

        /** Returns the item from the registry, or AIR if not found. */
        public Item get() {
            if (item == null || item == Items.f_41852_) {
                item = ForgeRegistries.ITEMS.getValue(id);
                if (item == null) item = Items.f_41852_;
            }
            return item;
        }

        /** True if the given ItemStack contains this item. */
        public boolean is(ItemStack stack) {
            // An unresolved ModItem never matches, not even an AIR stack.
            return !stack.m_41619_() && get() != Items.f_41852_ && stack.m_41720_() == get();
        }

        /** True if the given Item matches this item. */
        public boolean is(Item i) {
            return get() != Items.f_41852_ && i == get();
        }

        /** Returns a new ItemStack of this item (size 1), or AIR if not found. */
        public ItemStack stack() {
            // For an unresolved id this is an AIR stack.
            return new ItemStack(get());
        }

        /** Registry name as a ResourceLocation. */
        public ResourceLocation getRegistryName() {
            return id;
        }

        /** True if the item was successfully resolved from the registry. */
        public boolean exists() {
            return get() != Items.f_41852_;
        }
    }
}
