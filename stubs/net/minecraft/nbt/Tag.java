// Stand-in for Minecraft 1.20.1 (the host): an NBT tag (Tag), with the type ids and the binary form, written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_ANY_NUMERIC = 99;

    byte m_7060_();
    Tag m_6426_();
    String m_7916_();

    // Binary form (the payload, as the real NBT format writes it).
    void write(DataOutput out) throws IOException;

    static Tag read(byte type, DataInput in, int depth) throws IOException {
        // Throws an IOException past depth 512 and counts no bytes, unlike Minecraft, which throws
        // a RuntimeException and also caps total size with its byte accounter; short, byte array
        // and long array ids are unknown here, so they throw.
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (type) {
            case TAG_BYTE: return NumericTag.ofByte(in.readByte());
            case TAG_INT: return IntTag.of(in.readInt());
            case TAG_LONG: return NumericTag.ofLong(in.readLong());
            case TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_LIST: return ListTag.read(in, depth);
            case TAG_COMPOUND: return CompoundTag.read(in, depth);
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
