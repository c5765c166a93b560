// Stand-in for Forge 1.20.1 (events): an event type with its fields and getters, written from the mod's callers.
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

/**
 * Mod-bus event to add attributes to existing entity types. Holds, per type, the attributes it has and
 * their base values (null: the attribute's default); added ones go into the same map.
 */
public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> attributes;
    private final List<EntityType<? extends LivingEntity>> types;

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> attributes) {
        this.attributes = attributes;
        this.types = Collections.unmodifiableList(new ArrayList<>(attributes.keySet()));
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        // An entity type that is not in the map gives a NullPointerException here and in the add
        // below, unlike Forge, which starts a new attribute builder for it.
        attributes.get(entityType).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        attributes.get(entityType).put(attribute, null);
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        Map<Attribute, Double> has = attributes.get(entityType);
        return has != null && has.containsKey(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return types;
    }
}
