/*
 * Registers this mod's entity types under the "eternity" namespace, with one entry, and wires them
 * up in init. init must get the mod event bus before ITEM_INDESTRUCTIBLE.get() is used, as the
 * entity's one-argument constructor does. init attaches the deferred register to that bus, starts
 * registration of the stone power provider and, on the client only, adds a renderer for the
 * entity.
 */
package com.veldeno.eternity.lib.lucraft.infinity;

import com.veldeno.eternity.lib.lucraft.infinity.render.RenderEntityInfinityStone;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class InfinityRegistries {

    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.f_256939_, "eternity");

    /**
     * The builder lambda runs at registration time, not at class load, and its 0.25 by 0.25 size
     * matches the entity's synced defaults.
     */
    public static final RegistryObject<EntityType<EntityItemIndestructible>> ITEM_INDESTRUCTIBLE =
            ENTITIES.register("item_indestructible", () ->
                    EntityType.Builder.<EntityItemIndestructible>m_20704_(EntityItemIndestructible::new, MobCategory.MISC)
                            .m_20699_(0.25F, 0.25F)
                            .m_20719_()
                            .m_20702_(6)
                            .m_20717_(20)
                            .m_20712_("item_indestructible"));

    private InfinityRegistries() {}

    public static void init(IEventBus bus) {
        ENTITIES.register(bus);
        StoneHolderPowerProvider.init();

        // The nested supplier means RenderEntityInfinityStone is referenced only when running on
        // the client.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                bus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                        event.registerEntityRenderer(ITEM_INDESTRUCTIBLE.get(), RenderEntityInfinityStone::new)));
    }
}
