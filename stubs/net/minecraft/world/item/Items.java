// Stand-in for Minecraft 1.20.1 (the host): the vanilla items the mod names (in code, or by id in its data and ability icons), registered in
// BuiltInRegistries under their vanilla ids; the items of vanilla blocks the mod hands out as items are block items, buckets bucket items.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    public static final Item f_41852_ = vanilla("air", new Item(new Item.Properties()));
    public static final Item f_42127_ = vanilla("barrier", new BlockItem(Blocks.f_50375_, new Item.Properties()));
    public static final Item f_42351_ = vanilla("furnace", new BlockItem(Blocks.f_50094_, new Item.Properties()));
    /**
     * Plain items here with the vanilla durability, unlike the game, where these are sword and axe
     * items whose durability comes from their tier.
     */
    public static final Item f_42383_ = vanilla("iron_sword", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42386_ = vanilla("iron_axe", new Item(new Item.Properties().m_41503_(250)));
    public static final Item f_42430_ = vanilla("golden_sword", new Item(new Item.Properties().m_41503_(32)));
    public static final Item f_42433_ = vanilla("golden_axe", new Item(new Item.Properties().m_41503_(32)));
    public static final Item f_42399_ = vanilla("bowl", new Item(new Item.Properties()));
    public static final Item f_42416_ = vanilla("iron_ingot", new Item(new Item.Properties()));
    public static final Item f_42417_ = vanilla("gold_ingot", new Item(new Item.Properties()));
    public static final Item f_42418_ = vanilla("netherite_ingot", new Item(new Item.Properties().m_41486_()));
    public static final Item f_42446_ = vanilla("bucket", new BucketItem(Fluids.f_76191_, new Item.Properties().m_41487_(16)));
    /**
     * Has no crafting remainder, unlike the game's lava bucket, which leaves an empty bucket in
     * the grid.
     */
    public static final Item f_42448_ = vanilla("lava_bucket", new BucketItem(Fluids.f_76195_, new Item.Properties().m_41487_(1)));
    /**
     * A plain item here, unlike the game's redstone, which is a block item that places redstone
     * wire.
     */
    public static final Item f_42451_ = vanilla("redstone", new Item(new Item.Properties()));
    /**
     * Plain items with the game's armour durability, 15 times the slot base (11, 16, 15 and 13
     * from helmet to boots, so 165 for a helmet), unlike the game, where these are armour items
     * that give protection.
     */
    public static final Item f_42464_ = vanilla("chainmail_helmet", new Item(new Item.Properties().m_41503_(165).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42465_ = vanilla("chainmail_chestplate", new Item(new Item.Properties().m_41503_(240).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42466_ = vanilla("chainmail_leggings", new Item(new Item.Properties().m_41503_(225).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42467_ = vanilla("chainmail_boots", new Item(new Item.Properties().m_41503_(195).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42468_ = vanilla("iron_helmet", new Item(new Item.Properties().m_41503_(165)));
    public static final Item f_42469_ = vanilla("iron_chestplate", new Item(new Item.Properties().m_41503_(240)));
    public static final Item f_42470_ = vanilla("iron_leggings", new Item(new Item.Properties().m_41503_(225)));
    public static final Item f_42471_ = vanilla("iron_boots", new Item(new Item.Properties().m_41503_(195)));
    public static final Item f_42476_ = vanilla("golden_helmet", new Item(new Item.Properties().m_41503_(77)));
    public static final Item f_42477_ = vanilla("golden_chestplate", new Item(new Item.Properties().m_41503_(112)));
    public static final Item f_42478_ = vanilla("golden_leggings", new Item(new Item.Properties().m_41503_(105)));
    public static final Item f_42479_ = vanilla("golden_boots", new Item(new Item.Properties().m_41503_(91)));
    public static final Item f_42500_ = vanilla("bone", new Item(new Item.Properties()));
    public static final Item f_42526_ = vanilla("cod", new Item(new Item.Properties()));
    public static final Item f_42542_ = vanilla("magma_cream", new Item(new Item.Properties()));
    public static final Item f_42544_ = vanilla("cauldron", new Item(new Item.Properties()));
    public static final Item f_42545_ = vanilla("ender_eye", new Item(new Item.Properties()));
    public static final Item f_42583_ = vanilla("rotten_flesh", new Item(new Item.Properties()));
    public static final Item f_42584_ = vanilla("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42585_ = vanilla("blaze_rod", new Item(new Item.Properties()));
    public static final Item f_42586_ = vanilla("ghast_tear", new Item(new Item.Properties()));
    public static final Item f_42593_ = vanilla("blaze_powder", new Item(new Item.Properties()));
    public static final Item f_42613_ = vanilla("fire_charge", new Item(new Item.Properties()));
    public static final Item f_42615_ = vanilla("written_book", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42686_ = vanilla("nether_star", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42692_ = vanilla("quartz", new Item(new Item.Properties()));
    /**
     * A plain item here, unlike the game's shield item, which can block.
     */
    public static final Item f_42740_ = vanilla("shield", new Item(new Item.Properties().m_41503_(336)));
    public static final Item f_42741_ = vanilla("elytra", new ElytraItem(new Item.Properties().m_41503_(432).m_41497_(Rarity.UNCOMMON)));


    static {
        // The items of the vanilla blocks the mod turns into items (ArmorUpgrade, ArmorSkin costs), by their block's id.
        for (Block block : new Block[] {Blocks.f_50039_, Blocks.f_50077_, Blocks.f_50080_, Blocks.f_50354_, Blocks.f_50374_, Blocks.f_50450_, Blocks.f_50087_,
                Blocks.f_50074_, Blocks.f_50075_, Blocks.f_50330_})
            vanilla(BuiltInRegistries.f_256975_.m_7981_(block).m_135815_(), new BlockItem(block, new Item.Properties()));
        // Items the mod names only by id: ability icons (stones/StoneAbilityJson) and its loot table and advancements (data/eternity).
        vanilla("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
        // A plain item here, unlike the game, where this is a block item that places the command
        // block.
        vanilla("command_block", new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
        vanilla("bread", new Item(new Item.Properties()));
        vanilla("leather", new Item(new Item.Properties()));
        vanilla("arrow", new Item(new Item.Properties()));
        vanilla("end_crystal", new Item(new Item.Properties().m_41497_(Rarity.RARE)));
        vanilla("netherite_sword", new Item(new Item.Properties().m_41503_(2031).m_41486_()));
        // Items the mod's costs name by Forge's tags (stubs/data/forge).
        for (String name : new String[] {"diamond", "glowstone_dust", "gold_nugget", "gunpowder", "white_dye", "light_gray_dye", "black_dye",
                "red_dye", "orange_dye", "yellow_dye", "lime_dye", "light_blue_dye", "cyan_dye", "blue_dye", "purple_dye"})
            vanilla(name, new Item(new Item.Properties()));
    }

    private static Item vanilla(String name, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", name), item);
    }

    /** An item by registry name (mod items and these vanilla ones share the one item registry). */
    @Nullable
    static Item byName(ResourceLocation id) {
        return BuiltInRegistries.f_257033_.m_7745_(id);
    }
}
