/*
 * Declares three deferred registers in the "eternity" namespace and queues every block, block item
 * and block-entity type on them as RegistryObject handles. The item and block-entity suppliers
 * call get() on block handles, so they can only run after the blocks are registered; Forge fires
 * the block registry before the item and block-entity registries. Nothing is registered until
 * register(bus) attaches the three registers to an event bus.
 */
package com.veldeno.eternity.block;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The block layer: registrations only. Game behaviour lives in the block, fixture
 * and block-entity classes themselves.
 */
public final class EternityBlocks {

    /**
     * Holds static handles only and is never instantiated.
     */
    private EternityBlocks() {}

    /**
     * Each id given to BLOCKS.register becomes "eternity:<id>". For example, "board" becomes
     * eternity:board.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "eternity");
    /**
     * Item ids repeat block ids, such as "rune_stone", without clashing because blocks and items
     * live in separate registries.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "eternity");
    /**
     * Block-entity type ids also reuse the owning block's id.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "eternity");

    // ---- World blocks.
    public static final RegistryObject<BlockBoard> BOARD = BLOCKS.register("board", BlockBoard::new);
    /**
     * Each handle stays unresolved, and get() on it fails, until the BLOCKS register has fired on
     * the bus.
     */
    public static final RegistryObject<BlockRuneStone> RUNE_STONE =
            BLOCKS.register("rune_stone", BlockRuneStone::new);
    public static final RegistryObject<BlockBarrowSeal> BARROW_SEAL =
            BLOCKS.register("barrow_seal", BlockBarrowSeal::new);
    public static final RegistryObject<BlockStrangeBloom> STRANGE_BLOOM =
            BLOCKS.register("strange_bloom", BlockStrangeBloom::new);
    public static final RegistryObject<BlockGardenThorn> GARDEN_THORN =
            BLOCKS.register("garden_thorn", BlockGardenThorn::new);
    /**
     * The registry id "garden_thorn_husk" differs from the field name, and lookups by id must use
     * the registry id.
     */
    public static final RegistryObject<BlockThornHusk> THORN_HUSK =
            BLOCKS.register("garden_thorn_husk", BlockThornHusk::new);

    // ---- The Sovereigns' hull, light, glass and door.
    public static final RegistryObject<BlockSovereignHull> SOVEREIGN_HULL =
            BLOCKS.register("sovereign_hull", BlockSovereignHull::new);
    public static final RegistryObject<BlockSovereignLight> SOVEREIGN_LIGHT =
            BLOCKS.register("sovereign_light", BlockSovereignLight::new);
    public static final RegistryObject<BlockSovereignGlass> SOVEREIGN_GLASS =
            BLOCKS.register("sovereign_glass", BlockSovereignGlass::new);
    public static final RegistryObject<BlockSovereignDoor> SOVEREIGN_DOOR =
            BLOCKS.register("sovereign_door", BlockSovereignDoor::new);
    // The fixtures: the open cocoon, the sealed one, the vat, the ascension pod
    // and the console.
    public static final RegistryObject<BlockSovereignFixture.Open> COCOON =
            BLOCKS.register("cocoon", BlockSovereignFixture.Open::new);
    public static final RegistryObject<BlockSovereignFixture.Sealed> COCOON_SEALED =
            BLOCKS.register("cocoon_sealed", BlockSovereignFixture.Sealed::new);
    public static final RegistryObject<BlockSovereignFixture.Vat> VAT =
            BLOCKS.register("vat", BlockSovereignFixture.Vat::new);
    /**
     * Registered under "ascended_pod", not "pod".
     */
    public static final RegistryObject<BlockSovereignFixture.Pod> POD =
            BLOCKS.register("ascended_pod", BlockSovereignFixture.Pod::new);
    /**
     * Registered under "sovereign_console".
     */
    public static final RegistryObject<BlockSovereignFixture.Console> CONSOLE =
            BLOCKS.register("sovereign_console", BlockSovereignFixture.Console::new);

    // ---- The Vault.
    public static final RegistryObject<BlockVaultStone> VAULT_STONE =
            BLOCKS.register("vault_stone", BlockVaultStone::new);
    public static final RegistryObject<BlockVaultLight> VAULT_LIGHT =
            BLOCKS.register("vault_light", BlockVaultLight::new);
    public static final RegistryObject<BlockVaultRunes> VAULT_RUNES =
            BLOCKS.register("vault_runes", BlockVaultRunes::new);
    public static final RegistryObject<BlockVaultGate> VAULT_GATE =
            BLOCKS.register("vault_gate", BlockVaultGate::new);
    public static final RegistryObject<BlockVaultBrazier> VAULT_BRAZIER =
            BLOCKS.register("vault_brazier", BlockVaultBrazier::new);
    public static final RegistryObject<BlockVaultTread> VAULT_TREAD =
            BLOCKS.register("vault_tread", BlockVaultTread::new);

    // ---- The regeneration cradle, the synth chamber and the synth terminal.
    public static final RegistryObject<BlockRegenerationCradle> REGENERATION_CRADLE =
            BLOCKS.register("regeneration_cradle", BlockRegenerationCradle::new);
    public static final RegistryObject<BlockSynthChamber> SYNTH_CHAMBER =
            BLOCKS.register("synth_chamber", BlockSynthChamber::new);
    public static final RegistryObject<BlockSynthTerminal> SYNTH_TERMINAL =
            BLOCKS.register("synth_terminal", BlockSynthTerminal::new);

    // ---- The items themselves.
    public static final RegistryObject<BlockItem> RUNE_STONE_ITEM =
            ITEMS.register("rune_stone", () -> new BlockItem(RUNE_STONE.get(), new Item.Properties()));
    // The bloom's kinds are one item; the kind rides in the blockstate NBT.
    public static final RegistryObject<ItemStrangeBloom> STRANGE_BLOOM_ITEM =
            ITEMS.register("strange_bloom", () -> new ItemStrangeBloom(STRANGE_BLOOM.get()));
    /**
     * Only five blocks get items here: rune stone, bloom, terminal, cradle and chamber. The other
     * blocks have no item from this class. Each supplier reads its block handle, so it must not
     * run before block registration.
     */
    public static final RegistryObject<BlockItem> SYNTH_TERMINAL_ITEM =
            ITEMS.register("synth_terminal", () -> new BlockItem(SYNTH_TERMINAL.get(),
                    new Item.Properties().m_41497_(Rarity.RARE)));
    /**
     * The cradle item is marked Rarity.EPIC, one tier above the RARE terminal and chamber items.
     */
    public static final RegistryObject<BlockItem> REGENERATION_CRADLE_ITEM =
            ITEMS.register("regeneration_cradle", () -> new BlockItem(REGENERATION_CRADLE.get(),
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    // Chamber blocks stack to 16.
    public static final RegistryObject<BlockItem> SYNTH_CHAMBER_ITEM =
            ITEMS.register("synth_chamber", () -> new BlockItem(SYNTH_CHAMBER.get(),
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));

    // ---- Block entities.
    public static final RegistryObject<BlockEntityType<TileRuneStone>> TILE_RUNE_STONE =
            BLOCK_ENTITIES.register("rune_stone", () -> BlockEntityType.Builder
                    .m_155273_(TileRuneStone::new, RUNE_STONE.get()).m_58966_(null));
    /**
     * Each block-entity type names a single valid block, so a TileSynthTerminal belongs only on
     * the SYNTH_TERMINAL block.
     */
    public static final RegistryObject<BlockEntityType<TileSynthTerminal>> TILE_SYNTH_TERMINAL =
            BLOCK_ENTITIES.register("synth_terminal", () -> BlockEntityType.Builder
                    .m_155273_(TileSynthTerminal::new, SYNTH_TERMINAL.get()).m_58966_(null));
    /**
     * Binds the cradle tile to REGENERATION_CRADLE alone. The supplier reads the block handle,
     * which needs the blocks already registered.
     */
    public static final RegistryObject<BlockEntityType<TileRegenerationCradle>> TILE_REGENERATION_CRADLE =
            BLOCK_ENTITIES.register("regeneration_cradle", () -> BlockEntityType.Builder
                    .m_155273_(TileRegenerationCradle::new, REGENERATION_CRADLE.get()).m_58966_(null));
    /**
     * Binds the chamber tile to SYNTH_CHAMBER alone, in the same way.
     */
    public static final RegistryObject<BlockEntityType<TileSynthChamber>> TILE_SYNTH_CHAMBER =
            BLOCK_ENTITIES.register("synth_chamber", () -> BlockEntityType.Builder
                    .m_155273_(TileSynthChamber::new, SYNTH_CHAMBER.get()).m_58966_(null));

    /**
     * Call this once with the mod event bus. Until then, every handle in this class is empty.
     */
    public static void register(IEventBus bus) {
        // Each register subscribes itself to the bus and fills its registry when that registry's
        // event fires, whatever order these three calls run in.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }
}
