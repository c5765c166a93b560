// Stand-in for Minecraft 1.20.1 (the host): the vanilla effects the mod names, registered under their vanilla ids.
package net.minecraft.world.effect;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;

public class MobEffects {
    public static final MobEffect f_19597_ = effect("slowness", MobEffectCategory.HARMFUL, 5926017);
    public static final MobEffect f_19599_ = effect("mining_fatigue", MobEffectCategory.HARMFUL, 4866583);
    public static final MobEffect f_19600_ = effect("strength", MobEffectCategory.BENEFICIAL, 9643043);
    public static final MobEffect f_19603_ = effect("jump_boost", MobEffectCategory.BENEFICIAL, 2293580);
    public static final MobEffect f_19604_ = effect("nausea", MobEffectCategory.HARMFUL, 5578058);
    public static final MobEffect f_19605_ = effect("regeneration", MobEffectCategory.BENEFICIAL, 13458603);
    public static final MobEffect f_19606_ = effect("resistance", MobEffectCategory.BENEFICIAL, 10044730);
    public static final MobEffect f_19607_ = effect("fire_resistance", MobEffectCategory.BENEFICIAL, 14981690);
    public static final MobEffect f_19608_ = effect("water_breathing", MobEffectCategory.BENEFICIAL, 3035801);
    public static final MobEffect f_19610_ = effect("blindness", MobEffectCategory.HARMFUL, 2039587);
    public static final MobEffect f_19612_ = effect("hunger", MobEffectCategory.HARMFUL, 5797459);
    public static final MobEffect f_19613_ = effect("weakness", MobEffectCategory.HARMFUL, 4738376);
    public static final MobEffect f_19614_ = effect("poison", MobEffectCategory.HARMFUL, 5149489);
    public static final MobEffect f_19615_ = effect("wither", MobEffectCategory.HARMFUL, 3484199);
    public static final MobEffect f_19617_ = effect("absorption", MobEffectCategory.BENEFICIAL, 2445989);
    public static final MobEffect f_19620_ = effect("levitation", MobEffectCategory.HARMFUL, 13565951);
    public static final MobEffect f_19591_ = effect("slow_falling", MobEffectCategory.BENEFICIAL, 16773073);
    public static final MobEffect f_19593_ = effect("dolphins_grace", MobEffectCategory.BENEFICIAL, 8954814);
    public static final MobEffect f_216964_ = effect("darkness", MobEffectCategory.HARMFUL, 2696993);

    /**
     * Each is a bare MobEffect here. In Minecraft, slowness, strength and similar effects add
     * attribute modifiers, and poison, wither and regeneration hurt or heal as they tick; none of
     * these do.
     */
    private static MobEffect effect(String id, MobEffectCategory category, int color) {
        MobEffect effect = new MobEffect(category, color);
        ForgeRegistry.of(Registries.f_256929_).register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }
}
