// Stand-in for Palladium: its entity types this mod names (palladium:custom_projectile).
package net.threetag.palladium.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class PalladiumEntityTypes {
    /**
     * Registers only custom_projectile here, while Palladium's own class registers more entity
     * types.
     */
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "palladium");

    static {
        ENTITY_TYPES.register("custom_projectile",
                () -> EntityType.Builder.<CustomProjectile>m_20704_(CustomProjectile::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("palladium:custom_projectile"));
    }

    private PalladiumEntityTypes() {
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
    }
}
