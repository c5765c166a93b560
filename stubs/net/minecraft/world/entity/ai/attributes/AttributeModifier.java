// Stand-in for Minecraft 1.20.1 (the host): a plain AttributeModifier (id, name, amount, operation).
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/**
 * Holds a fixed modifier whose equality and hash rest on its UUID alone, so modifiers sharing an
 * id count as equal whatever their amounts.
 */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public UUID m_22209_() { return id; }

    public Operation m_22217_() { return operation; }

    public double m_22218_() { return amount; }

    @Override
    public boolean equals(Object o) { return o instanceof AttributeModifier other && id.equals(other.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() { return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}"; }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        public static Operation m_22236_(int value) {
            if (value < 0 || value >= values().length) throw new IllegalArgumentException("No operation with value " + value);
            return values()[value];
        }
    }
}
