// Stand-in for Minecraft 1.20.1 (the host): the DamageSources factory, built from a level's registry access.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.m_175515_(Registries.f_268580_);
    }

    private DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(damageTypes.m_246971_(key), direct, causing);
    }

    /**
     * Each call here builds a new DamageSource. Minecraft builds entity-free sources such as fall
     * and drown once and gives back the same instance.
     */
    public DamageSource fellOutOfWorld() { return source(DamageTypes.f_268724_, null, null); }

    public DamageSource fall() { return source(DamageTypes.f_268585_, null, null); }

    public DamageSource drown() { return source(DamageTypes.f_268722_, null, null); }

    public DamageSource m_269425_() { return source(DamageTypes.f_268515_, null, null); }

    public DamageSource m_269251_() { return source(DamageTypes.f_268671_, null, null); }

    public DamageSource m_269104_(@Nullable Entity direct, @Nullable Entity causing) { return source(DamageTypes.f_268530_, direct, causing); }

    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.f_268464_, mob, mob); }

    public DamageSource m_269075_(Player player) { return source(DamageTypes.f_268566_, player, player); }
}
