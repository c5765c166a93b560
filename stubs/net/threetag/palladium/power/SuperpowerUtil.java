// Stand-in for Palladium: the superpowers given to an entity by id; the superpower provider hands out those that are
// loaded, so the entity's power handler (and its clients) follow on its next tick.
package net.threetag.palladium.power;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SuperpowerUtil {
    private static final Map<LivingEntity, List<ResourceLocation>> SUPERPOWERS = new WeakHashMap<>();

    private static List<ResourceLocation> ids(LivingEntity entity) {
        return SUPERPOWERS.computeIfAbsent(entity, e -> new ArrayList<>());
    }

    public static List<ResourceLocation> getSuperpowerIds(LivingEntity entity) {
        return new ArrayList<>(ids(entity));
    }

    public static Collection<Power> getSuperpowers(LivingEntity entity) {
        List<Power> powers = new ArrayList<>();
        PowerManager manager = PowerManager.getInstance(entity.m_9236_());
        for (ResourceLocation id : ids(entity)) {
            Power power = manager.getPower(id);
            if (power != null) powers.add(power);
        }
        return powers;
    }

    public static boolean hasSuperpower(LivingEntity entity, ResourceLocation id) {
        return ids(entity).contains(id);
    }

    public static void addSuperpower(LivingEntity entity, ResourceLocation id) {
        if (!hasSuperpower(entity, id)) ids(entity).add(id);
    }

    public static void setSuperpower(LivingEntity entity, Power power) {
        ids(entity).clear();
        ids(entity).add(power.getId());
    }

    public static void removeSuperpower(LivingEntity entity, ResourceLocation id) {
        ids(entity).remove(id);
    }

    public static void removeAllSuperpowers(LivingEntity entity) {
        ids(entity).clear();
    }
}
