/*
 * Grants stone powers to a living entity for the stones found in its registered item sources. The
 * static block adds the "stone_holders" entry when the class loads, and init then submits it, so
 * init must run during setup. On each providePowers call, every source is asked for stacks and
 * each stack is resolved to a stone and then a power. Each power is added once and stays active
 * only while holds still finds that same stone.
 */
package com.veldeno.eternity.lib.lucraft.infinity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.gauntlet.stone.GauntletStones;
import net.pugmeowla.infinity.gauntlet.stone.StoneDefinition;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.provider.PowerProvider;
import net.threetag.palladiumcore.registry.DeferredRegister;

/**
 * Power provider that grants each held stone's power while the entity holds that stone.
 * Item sources to scan for stones are added via {@link #addSource}.
 */
public class StoneHolderPowerProvider extends PowerProvider {

    private static final DeferredRegister<PowerProvider> PROVIDERS = DeferredRegister.create("eternity", PowerProvider.REGISTRY);
    /**
     * A copy-on-write list, so addSource can append while providePowers or holds iterate over a
     * snapshot.
     */
    private static final List<Function<LivingEntity, List<ItemStack>>> SOURCES = new CopyOnWriteArrayList<>();

    static {
        PROVIDERS.register("stone_holders", StoneHolderPowerProvider::new);
    }

    public static void addSource(Function<LivingEntity, List<ItemStack>> source) {
        SOURCES.add(source);
    }

    public static void init() {
        PROVIDERS.register();
    }

    @Override
    public void providePowers(LivingEntity entity, IPowerHandler powerHandler, PowerCollector collector) {
        PowerManager reg = PowerManager.getInstance(entity.m_9236_());
        for (Function<LivingEntity, List<ItemStack>> source : SOURCES) {
            for (ItemStack stack : source.apply(entity)) {
                StoneDefinition stone = GauntletStones.get(stack);
                Power power = stone == null || stone.power == null ? null : reg.getPower(stone.power);
                // Skips a stack with no stone, a stone with no power id, an unknown power, or a
                // power id already collected, such as a second copy of the same stone.
                if (power == null || collector.hasPower(power.getId()))
                    continue;
                // Active while the entity still holds that stone.
                collector.addPower(power, () -> (e, p) -> holds(e, stone));
            }
        }
    }

    /**
     * Re-asks every source on each call and matches StoneDefinition by identity, returning true at
     * the first hit.
     */
    private static boolean holds(LivingEntity entity, StoneDefinition stone) {
        for (Function<LivingEntity, List<ItemStack>> source : SOURCES)
            for (ItemStack stack : source.apply(entity))
                if (GauntletStones.get(stack) == stone)
                    return true;
        return false;
    }

}
