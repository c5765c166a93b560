/*
 * Registers the mod's entity types, packets, Norse village pieces, event handlers and abilities
 * from one init call on the mod bus. The four entity types are deferred: their builder suppliers
 * run only when the ENTITIES register is fired through the mod bus, and each RegistryObject is
 * bound after that. On the client, renderers for those types are added through a listener, so
 * BLACK_HOLE.get() and the others are read only when the renderer event arrives. Abilities go into
 * the shared Ability registry under the heroesexpansion namespace, while entity types use
 * eternity.
 */
package com.veldeno.eternity.lib.heroes;

import com.veldeno.eternity.lib.heroes.abilities.AbilityBlackHole;
import com.veldeno.eternity.lib.heroes.abilities.AbilityForceField;
import com.veldeno.eternity.lib.heroes.abilities.AbilityGrabEntity;
import com.veldeno.eternity.lib.heroes.client.RenderBlackHole;
import com.veldeno.eternity.lib.heroes.client.RenderEntityTesseract;
import com.veldeno.eternity.lib.heroes.client.RenderGrabbedBlock;
import com.veldeno.eternity.lib.heroes.entities.EntityBlackHole;
import com.veldeno.eternity.lib.heroes.entities.EntityGrabbedBlock;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.heroes.entities.EntityThorWeapon;
import com.veldeno.eternity.lib.heroes.network.HEPacketDispatcher;
import com.veldeno.eternity.lib.heroes.worldgen.norsevillage.NorseVillagePieceTypes;
import com.veldeno.eternity.lib.lucraft.infinity.render.RenderEntityInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * All modded content: deferred objects, client registrations, and other callbacks.
 */
public final class HeroesRegistries {

    /**
     * Deferred register for entity types under the eternity namespace; nothing in it is created
     * until it is attached to a mod bus in init.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.f_256939_,
            "eternity");
    /**
     * Each entry passes a supplier, so EntityType construction waits for the registry event
     * instead of running at class load; the name given to the final builder call matches the
     * registry name.
     */
    public static final RegistryObject<EntityType<EntityBlackHole>> BLACK_HOLE = ENTITIES.register("black_hole",
            () -> EntityType.Builder.<EntityBlackHole>m_20704_(EntityBlackHole::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(4)
                    .m_20717_(1)
                    .m_20712_("black_hole"));
    public static final RegistryObject<EntityType<EntityGrabbedBlock>> GRABBED_BLOCK = ENTITIES.register("grabbed_block",
            () -> EntityType.Builder.<EntityGrabbedBlock>m_20704_(EntityGrabbedBlock::new, MobCategory.MISC)
                    .m_20699_(1F, 1F)
                    .m_20702_(4)
                    .m_20717_(1)
                    .m_20712_("grabbed_block"));
    /**
     * The tesseract and thor weapon types are built with identical settings apart from their
     * names.
     */
    public static final RegistryObject<EntityType<EntityTesseract>> TESSERACT = ENTITIES.register("tesseract",
            () -> EntityType.Builder.<EntityTesseract>m_20704_(EntityTesseract::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20719_()
                    .m_20702_(6)
                    .m_20717_(20)
                    .m_20712_("tesseract"));
    public static final RegistryObject<EntityType<EntityThorWeapon>> THOR_WEAPON = ENTITIES.register("thor_weapon",
            () -> EntityType.Builder.<EntityThorWeapon>m_20704_(EntityThorWeapon::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.25F)
                    .m_20719_()
                    .m_20702_(6)
                    .m_20717_(20)
                    .m_20712_("thor_weapon"));

    private HeroesRegistries() {
    }

    /**
     * Init content from MOD bus.
     */
    public static void init(IEventBus modBus) {
        // Must run before the mod bus fires registry events, otherwise the four RegistryObjects
        // above are never bound.
        ENTITIES.register(modBus);
        HEPacketDispatcher.init();
        NorseVillagePieceTypes.register(modBus);

        // The thor weapon handler goes on the game event bus on both sides, unlike the grab
        // handler, which Client registers only on the client.
        MinecraftForge.EVENT_BUS.register(new EntityThorWeapon.EventHandler());

        // Ability classes are keyed under the heroesexpansion namespace, separate from the
        // eternity namespace used for the entity types.
        Ability.ABILITY_REGISTRY.register(new AbilityEntry(AbilityForceField.class,
                new ResourceLocation("heroesexpansion", "force_field")));
        Ability.ABILITY_REGISTRY.register(new AbilityEntry(AbilityGrabEntity.class,
                new ResourceLocation("heroesexpansion", "grab_entity")));
        Ability.ABILITY_REGISTRY.register(new AbilityEntry(AbilityBlackHole.class,
                new ResourceLocation("heroesexpansion", "black_hole")));

        // The nested supplier keeps the Client class from being loaded at all unless running on
        // the client, so its renderer classes are never touched on a server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.init(modBus));
    }

    /**
     * Init client DIST.
     */
    private static final class Client {

        /**
         * Runs only on the client; adds the renderer listener to the mod bus and the grab-throw
         * key handler to the game bus.
         */
        static void init(IEventBus modBus) {
            // The entity types are read inside the listener, so the deferred entries are already
            // bound when get() is called.
            modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
                e.registerEntityRenderer(BLACK_HOLE.get(), RenderBlackHole::new);
                e.registerEntityRenderer(GRABBED_BLOCK.get(), RenderGrabbedBlock::new);
                e.registerEntityRenderer(TESSERACT.get(), RenderEntityTesseract::new);
                // The raw EntityType cast drops the generic entity type so the
                // RenderEntityInfinityStone constructor reference can be registered for the thor
                // weapon type.
                e.registerEntityRenderer((EntityType) THOR_WEAPON.get(), RenderEntityInfinityStone::new);
            });
            // Client-only because the handler reads the Minecraft client instance and its key
            // mappings on every player tick.
            MinecraftForge.EVENT_BUS.register(new AbilityGrabEntity.EventHandler());
        }

    }
}
