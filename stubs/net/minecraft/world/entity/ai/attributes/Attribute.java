// Stand-in for Minecraft 1.20.1 (the host): a plain Attribute (description id, default value, syncable flag).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double m_22082_() { return defaultValue; }

    public Attribute m_22084_(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    /** isClientSyncable: a player's value is sent to its client */
    public boolean m_22086_() { return syncable; }

    public double m_6740_(double value) { return value; }

    @Override
    public String toString() { return descriptionId; }
}
