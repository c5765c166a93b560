// Stand-in for Minecraft 1.20.1 (the host): the attributes (with base values) an entity type starts with.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

/**
 * For an attribute it lacks, createInstance throws on unboxing null here, where the game's create
 * gives null.
 */
public class AttributeSupplier {
    private final Map<Attribute, Double> instances;

    public AttributeSupplier(Map<Attribute, Double> instances) { this.instances = Map.copyOf(instances); }

    public static Builder m_22244_() { return new Builder(); }

    public boolean m_22245_(Attribute attribute) { return instances.containsKey(attribute); }

    /** A fresh instance of the attribute with this supplier's base value. */
    public AttributeInstance createInstance(Attribute attribute) {
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(instances.get(attribute));
        return instance;
    }

    public static class Builder {
        private final Map<Attribute, Double> builder = new HashMap<>();

        public Builder() {
        }

        /** Starts from the attributes and base values of an existing supplier. */
        public Builder(AttributeSupplier from) {
            builder.putAll(from.instances);
        }

        public Builder m_22266_(Attribute attribute) {
            builder.put(attribute, attribute.m_22082_());
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            builder.put(attribute, value);
            return this;
        }

        public AttributeSupplier m_22265_() { return new AttributeSupplier(builder); }
    }
}
