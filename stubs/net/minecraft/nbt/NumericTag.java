// Stand-in for Minecraft 1.20.1 (the host): a number held in NBT (byte, int, long, float, double tags), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    public abstract Number number();

    public int intValue() { return number().intValue(); }
    public long longValue() { return number().longValue(); }
    public double doubleValue() { return number().doubleValue(); }
    public float floatValue() { return number().floatValue(); }
    public byte byteValue() { return number().byteValue(); }
    /**
     * Prints the bare number, unlike Minecraft, whose byte, long, float and double tags add a b,
     * L, f or d suffix (1b, 2.5d); int tags print the same.
     */
    @Override public String m_7916_() { return number().toString(); }
    @Override public Tag m_6426_() { return this; }
    @Override public String toString() { return m_7916_(); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.m_7060_() == m_7060_() && n.number().equals(number()); }
    @Override public int hashCode() { return number().hashCode(); }

    static NumericTag ofByte(byte v) { return new Simple(TAG_BYTE, v); }
    static NumericTag ofLong(long v) { return new Simple(TAG_LONG, v); }

    // The byte and long tags, which the mod never names.
    private static final class Simple extends NumericTag {
        private final byte type;
        private final Number value;
        Simple(int type, Number value) { this.type = (byte) type; this.value = value; }
        @Override public Number number() { return value; }
        @Override public byte m_7060_() { return type; }
        @Override public void write(DataOutput out) throws IOException {
            if (type == TAG_BYTE) out.writeByte(value.byteValue()); else out.writeLong(value.longValue());
        }
    }
}
