/*
 * Declares the mod's items in a deferred item register under the "eternity" namespace, and groups
 * the six einherjar pieces into one list. The registry objects only point at real items once
 * register(bus) has connected ITEMS to the bus and registration has run, so get() on them has to
 * wait until then. The class also listens for missing registry mappings, so saved items with the
 * old stone_finder id load as the relic tracker.
 */
package com.veldeno.eternity.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

/**
 * With no bus given, this annotation subscribes the static remap handler to the Forge event bus
 * automatically.
 */
@Mod.EventBusSubscriber(modid = "eternity")
public final class EternityItems {

    /**
     * Each name registered below becomes "eternity:<name>", for example eternity:relic_tracker.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "eternity");

    // one registry object per item
    public static final RegistryObject<ItemRelicTracker> RELIC_TRACKER = ITEMS.register("relic_tracker", ItemRelicTracker::new);
    public static final RegistryObject<ItemAstralRegulator> ASTRAL_REGULATOR = ITEMS.register("astral_regulator", ItemAstralRegulator::new);

    /**
     * The registry name is casket_of_ancient_winters, not casket; saved data and assets use the
     * registry string.
     */
    public static final RegistryObject<ItemCasket> CASKET = ITEMS.register("casket_of_ancient_winters", ItemCasket::new);

    public static final RegistryObject<ItemChampionTicket> CHAMPION_TICKET = ITEMS.register("champion_ticket", ItemChampionTicket::new);

    // einherjar gear, one item per slot
    public static final RegistryObject<ItemEinherjarArmor> EINHERJAR_HELM = ITEMS.register("einherjar_helm", () -> new ItemEinherjarArmor("einherjar_helm", EquipmentSlot.HEAD));
    /**
     * Each armor constructor takes its registry name a second time as a string, along with its
     * slot, so renaming a piece means changing both strings.
     */
    public static final RegistryObject<ItemEinherjarArmor> EINHERJAR_CUIRASS = ITEMS.register("einherjar_cuirass", () -> new ItemEinherjarArmor("einherjar_cuirass", EquipmentSlot.CHEST));
    public static final RegistryObject<ItemEinherjarArmor> EINHERJAR_GREAVES = ITEMS.register("einherjar_greaves", () -> new ItemEinherjarArmor("einherjar_greaves", EquipmentSlot.LEGS));
    public static final RegistryObject<ItemEinherjarArmor> EINHERJAR_BOOTS = ITEMS.register("einherjar_boots", () -> new ItemEinherjarArmor("einherjar_boots", EquipmentSlot.FEET));
    public static final RegistryObject<ItemEinherjarSpear> EINHERJAR_SPEAR = ITEMS.register("einherjar_spear", ItemEinherjarSpear::new);
    public static final RegistryObject<ItemEinherjarShield> EINHERJAR_SHIELD = ITEMS.register("einherjar_shield", ItemEinherjarShield::new);

    // the synthezoid line
    public static final RegistryObject<ItemNeuralTransfer> NEURAL_TRANSFER = ITEMS.register("neural_transfer_device", ItemNeuralTransfer::new);
    public static final RegistryObject<ItemMindChip> MIND_CHIP = ITEMS.register("mind_chip", ItemMindChip::new);
    public static final RegistryObject<ItemSynthGlasses> SYNTH_GLASSES = ITEMS.register("synth_glasses", ItemSynthGlasses::new);
    public static final RegistryObject<ItemSolarGem> SOLAR_GEM = ITEMS.register("solar_gem", ItemSolarGem::new);

    // crafting materials, each with tooltip lines saying what it is for.
    public static final RegistryObject<ItemSynthPart> VIBRANIUM_PLATING = ITEMS.register("vibranium_plating",
            () -> new ItemSynthPart(Rarity.COMMON, "The shell of every synthezoid machine."));
    /**
     * neural_lattice passes three text lines after the rarity and synthetic_tissue passes two, so
     * ItemSynthPart takes a variable number of lines.
     */
    public static final RegistryObject<ItemSynthPart> NEURAL_LATTICE = ITEMS.register("neural_lattice",
            () -> new ItemSynthPart(Rarity.UNCOMMON, "Paths for a copied mind to run on.", "The heart of the Cradle, the Terminal,", "the Link Glasses and the Neural Transfer Device."));
    public static final RegistryObject<ItemSynthPart> HOLOGRAPHIC_LENS = ITEMS.register("holographic_lens",
            () -> new ItemSynthPart(Rarity.UNCOMMON, "For the Terminal's screen and the Link Glasses."));
    public static final RegistryObject<ItemSynthPart> SYNTHETIC_TISSUE = ITEMS.register("synthetic_tissue",
            () -> new ItemSynthPart(Rarity.UNCOMMON, "Flesh woven with vibranium,", "for the Cradle to print bodies from."));

    // every piece of einherjar kit
    public static final List<RegistryObject<? extends Item>> EINHERJAR_GEAR = List.of(
            EINHERJAR_HELM, EINHERJAR_CUIRASS, EINHERJAR_GREAVES, EINHERJAR_BOOTS, EINHERJAR_SPEAR, EINHERJAR_SHIELD);

    /**
     * The full id eternity:stone_finder, compared with each missing key in remap.
     */
    private static final ResourceLocation STONE_FINDER = new ResourceLocation("eternity", "stone_finder");

    private EternityItems() {
    }

    /**
     * Without this call none of the items above is ever registered.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }

    // old stone_finder items become relic trackers
    @SubscribeEvent
    public static void remap(MissingMappingsEvent event) {
        // Asks only for missing item mappings in the eternity namespace, so ids from other mods
        // never reach this loop.
        for (MissingMappingsEvent.Mapping<Item> m : event.getMappings(Registries.f_256913_, "eternity")) {
            // Any other missing eternity id is left alone for Forge to handle as it normally
            // would.
            if (m.getKey().equals(STONE_FINDER)) {
                // The old entry now points at the registered relic tracker item, so stacks saved
                // under stone_finder keep their place as that item.
                m.remap(RELIC_TRACKER.get());
            }
        }
    }
}
