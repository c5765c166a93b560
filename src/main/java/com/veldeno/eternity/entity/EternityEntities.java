/*
 * Declares every entity type of the mod in one deferred register under the eternity namespace,
 * with size, tracking range and category, and supplies the attribute sets of the living ones.
 * register(modBus) must be called once on the mod event bus: it hooks the deferred register so the
 * types are created during the registry events, and adds the listener that answers
 * EntityAttributeCreationEvent. That listener reads each RegistryObject with get(), which works
 * because the attribute event fires after the types are registered.
 */
package com.veldeno.eternity.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's entity types and the attributes of the living ones. Every entity here is spawned by
 * code; none has natural spawns or a spawn egg.
 */
public final class EternityEntities {

    /**
     * The registry names are what saved worlds keep (a synthezoid body's type is also stored in
     * SoulData), so they must not change.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.f_256939_,
            "eternity");

    // One registry object per entity. Its get() works only after the registry event has fired.
    // Sizes are width then height in blocks. Tracking ranges are in chunks, so 10 reaches 160
    // blocks.
    public static final RegistryObject<EntityType<EntityEternity>> ETERNITY = ENTITIES.register("eternity",
            () -> EntityType.Builder.<EntityEternity>m_20704_(EntityEternity::new, MobCategory.MONSTER)
                    // 3.8 blocks tall, over twice a player, and seen from 16 chunks, 256 blocks.
                    .m_20699_(1.2F, 3.8F)
                    .m_20702_(16)
                    .m_20712_("eternity"));
    /**
     * Tracked to 8 chunks, 128 blocks, and half a block a side.
     */
    public static final RegistryObject<EntityType<EntityAstralRegulator>> ASTRAL_REGULATOR = ENTITIES.register("astral_regulator",
            () -> EntityType.Builder.<EntityAstralRegulator>m_20704_(EntityAstralRegulator::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(8)
                    // Its position is sent every tick rather than every third, so its arc to the
                    // target is drawn smoothly.
                    .m_20717_(1)
                    .m_20712_("astral_regulator"));
    /**
     * Though in the MISC category, the comet gets an attribute set below, which
     * EntityAttributeCreationEvent accepts only for living types.
     */
    public static final RegistryObject<EntityType<EntityCosmicComet>> COSMIC_COMET = ENTITIES.register("cosmic_comet",
            () -> EntityType.Builder.<EntityCosmicComet>m_20704_(EntityCosmicComet::new, MobCategory.MISC)
                    // A 3-block cube, seen as far off as Eternity.
                    .m_20699_(3.0F, 3.0F)
                    .m_20702_(16)
                    .m_20712_("cosmic_comet"));
    /**
     * The size is computed from the tribunal's own constants, so changing them also changes its
     * hitbox.
     */
    public static final RegistryObject<EntityType<EntityLivingTribunal>> LIVING_TRIBUNAL = ENTITIES.register("living_tribunal",
            () -> EntityType.Builder.<EntityLivingTribunal>m_20704_(EntityLivingTribunal::new, MobCategory.MONSTER)
                    // The model's 14 by 49 pixels at 1.2 blocks a pixel: 16.8 blocks wide and 58.8 tall.
                    .m_20699_(EntityLivingTribunal.WIDTH_PX * EntityLivingTribunal.SCALE, EntityLivingTribunal.HEIGHT_PX * EntityLivingTribunal.SCALE)
                    .m_20702_(16)
                    .m_20712_("living_tribunal"));
    /**
     * The same 0.6 by 1.8 as Norse and Draugr, tracked to 10 chunks like most types here.
     */
    public static final RegistryObject<EntityType<EntityInBetweener>> INBETWEENER = ENTITIES.register("inbetweener",
            () -> EntityType.Builder.<EntityInBetweener>m_20704_(EntityInBetweener::new, MobCategory.MONSTER)
                    // A player's size, 0.6 by 1.8.
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("inbetweener"));
    /**
     * The height comes from EntityOrderChaos's constants, while the width stays 3 whatever they
     * are.
     */
    public static final RegistryObject<EntityType<EntityOrderChaos>> ORDER_AND_CHAOS = ENTITIES.register("order_and_chaos",
            () -> EntityType.Builder.<EntityOrderChaos>m_20704_(EntityOrderChaos::new, MobCategory.MONSTER)
                    // 3 blocks wide, and its 18-pixel model at 0.38 a pixel is 6.84 tall.
                    .m_20699_(3.0F, EntityOrderChaos.HEIGHT_PX * EntityOrderChaos.SCALE)
                    .m_20702_(10)
                    .m_20712_("order_and_chaos"));
    /**
     * The Synthezoid repeats these literal numbers rather than reading them, so a change here does
     * not carry over.
     */
    public static final RegistryObject<EntityType<EntityAdamWarlock>> ADAM_WARLOCK = ENTITIES.register("adam_warlock",
            () -> EntityType.Builder.<EntityAdamWarlock>m_20704_(EntityAdamWarlock::new, MobCategory.MONSTER)
                    // 0.15 taller than a player.
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("adam_warlock"));
    public static final RegistryObject<EntityType<EntityChampion>> CHAMPION = ENTITIES.register("champion",
            () -> EntityType.Builder.<EntityChampion>m_20704_(EntityChampion::new, MobCategory.MONSTER)
                    // Twice a player's width, and 3.2 tall.
                    .m_20699_(1.2F, 3.2F)
                    .m_20702_(10)
                    .m_20712_("champion"));
    /**
     * 0.1 wider and 0.2 taller than a player.
     */
    public static final RegistryObject<EntityType<EntityEinherjar>> EINHERJAR = ENTITIES.register("einherjar",
            () -> EntityType.Builder.<EntityEinherjar>m_20704_(EntityEinherjar::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.0F)
                    .m_20702_(10)
                    .m_20712_("einherjar"));
    /**
     * The armour repeats these two numbers as literals, so the two sizes are kept equal by hand.
     */
    public static final RegistryObject<EntityType<EntityDestroyer>> DESTROYER = ENTITIES.register("destroyer",
            () -> EntityType.Builder.<EntityDestroyer>m_20704_(EntityDestroyer::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 4.3F)
                    .m_20702_(10)
                    .m_20712_("destroyer"));
    /**
     * MISC in category yet living, as it gets attributes below.
     */
    public static final RegistryObject<EntityType<EntityDestroyerArmor>> DESTROYER_ARMOR = ENTITIES.register("destroyer_armor",
            () -> EntityType.Builder.<EntityDestroyerArmor>m_20704_(EntityDestroyerArmor::new, MobCategory.MISC)
                    // The Destroyer's own 1.6 by 4.3.
                    .m_20699_(1.6F, 4.3F)
                    .m_20702_(10)
                    .m_20712_("destroyer_armor"));
    /**
     * MISC like the Norse and the Synthezoid, though all three are given attributes.
     */
    public static final RegistryObject<EntityType<EntityGrandmaster>> GRANDMASTER = ENTITIES.register("grandmaster",
            () -> EntityType.Builder.<EntityGrandmaster>m_20704_(EntityGrandmaster::new, MobCategory.MISC)
                    // 0.45 taller than a player.
                    .m_20699_(0.7F, 2.25F)
                    .m_20702_(10)
                    .m_20712_("grandmaster"));
    /**
     * Exactly a player's size.
     */
    public static final RegistryObject<EntityType<EntityNorse>> NORSE = ENTITIES.register("norse",
            () -> EntityType.Builder.<EntityNorse>m_20704_(EntityNorse::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("norse"));
    /**
     * Also a player's size, but a MONSTER rather than MISC.
     */
    public static final RegistryObject<EntityType<EntityDraugr>> DRAUGR = ENTITIES.register("draugr",
            () -> EntityType.Builder.<EntityDraugr>m_20704_(EntityDraugr::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("draugr"));
    /**
     * 0.1 wider and 0.4 taller than a player.
     */
    public static final RegistryObject<EntityType<EntityMagus>> MAGUS = ENTITIES.register("magus",
            () -> EntityType.Builder.<EntityMagus>m_20704_(EntityMagus::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.2F)
                    .m_20702_(10)
                    .m_20712_("magus"));
    public static final RegistryObject<EntityType<EntityOdin>> ODIN = ENTITIES.register("odin",
            () -> EntityType.Builder.<EntityOdin>m_20704_(EntityOdin::new, MobCategory.MONSTER)
                    // Three players wide and about twice as tall.
                    .m_20699_(1.8F, 3.7F)
                    .m_20702_(10)
                    .m_20712_("odin"));
    public static final RegistryObject<EntityType<EntitySynthezoid>> SYNTHEZOID = ENTITIES.register("synthezoid",
            () -> EntityType.Builder.<EntitySynthezoid>m_20704_(EntitySynthezoid::new, MobCategory.MISC)
                    // Adam Warlock's size, 0.6 by 1.95.
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_("synthezoid"));

    /**
     * Holds only static registrations; never instantiated.
     */
    private EternityEntities() {
    }

    /**
     * Call once during mod construction with the mod event bus; nothing in this class is usable
     * before it has run.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        // The listener fills the attribute event for every living type declared above.
        modBus.addListener(EternityEntities::attributes);
    }

    /** Every type but the Astral Regulator is living and gets the attributes its class declares. */
    private static void attributes(EntityAttributeCreationEvent event) {
        // m_22265_ builds the supplier from the builder that each createAttributes returns, at
        // event time.
        event.put(ETERNITY.get(), EntityEternity.createAttributes().m_22265_());
        event.put(COSMIC_COMET.get(), EntityCosmicComet.createAttributes().m_22265_());
        event.put(LIVING_TRIBUNAL.get(), EntityLivingTribunal.createAttributes().m_22265_());
        event.put(INBETWEENER.get(), EntityInBetweener.createAttributes().m_22265_());
        event.put(ORDER_AND_CHAOS.get(), EntityOrderChaos.createAttributes().m_22265_());
        event.put(ADAM_WARLOCK.get(), EntityAdamWarlock.createAttributes().m_22265_());
        event.put(CHAMPION.get(), EntityChampion.createAttributes().m_22265_());
        event.put(EINHERJAR.get(), EntityEinherjar.createAttributes().m_22265_());
        event.put(DESTROYER.get(), EntityDestroyer.createAttributes().m_22265_());
        event.put(DESTROYER_ARMOR.get(), EntityDestroyerArmor.createAttributes().m_22265_());
        event.put(GRANDMASTER.get(), EntityGrandmaster.createAttributes().m_22265_());
        event.put(NORSE.get(), EntityNorse.createAttributes().m_22265_());
        event.put(DRAUGR.get(), EntityDraugr.createAttributes().m_22265_());
        event.put(MAGUS.get(), EntityMagus.createAttributes().m_22265_());
        event.put(ODIN.get(), EntityOdin.createAttributes().m_22265_());
        // A new living type needs a line here as well as its registration above.
        event.put(SYNTHEZOID.get(), EntitySynthezoid.createAttributes().m_22265_());
    }
}
