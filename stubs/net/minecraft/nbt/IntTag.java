// Stand-in for Minecraft 1.20.1 (the host): a int NBT tag (IntTag), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always allocates a new tag, unlike Minecraft, which hands out cached instances for small
     * values.
     */
    public static IntTag of(int value) { return new IntTag(value); }

    @Override public Number number() { return value; }
    @Override public byte m_7060_() { return TAG_INT; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
}
