// Stand-in for Minecraft 1.20.1 (the host): a netty ByteBuf with Minecraft's encodings (FriendlyByteBuf: var ints, strings, UUIDs, NBT, positions, ids), real reading and writing, written from the mod's callers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) { super(source); }

    public FriendlyByteBuf m_130130_(int v) {
        while ((v & -128) != 0) { writeByte(v & 127 | 128); v >>>= 7; }
        writeByte(v);
        return this;
    }
    public int m_130242_() {
        int v = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return v;
    }
    public FriendlyByteBuf m_130103_(long v) {
        while ((v & -128L) != 0L) { writeByte((int) (v & 127L) | 128); v >>>= 7; }
        writeByte((int) v);
        return this;
    }
    public long m_130258_() {
        long v = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            v |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) == 128);
        return v;
    }

    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Oversized strings throw IllegalArgumentException here, and IllegalStateException when
        // read, unlike Minecraft, which throws netty's EncoderException and DecoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }
    public String m_130277_() { return m_130136_(MAX_STRING_LENGTH); }
    public String m_130136_(int maxLength) {
        int len = m_130242_();
        if (len > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        if (len < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8);
        skipBytes(len);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf m_130064_(BlockPos p) { writeLong(p.m_121878_()); return this; }
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(MAX_STRING_LENGTH)); }
    public void m_236858_(ResourceKey<?> key) { m_130085_(key.m_135782_()); }
    public <T> ResourceKey<T> m_236801_(ResourceKey<? extends Registry<T>> registry) { return ResourceKey.m_135785_(registry, m_130281_()); }

    // NBT as the real format: a null compound is the single byte 0 (an end tag), otherwise type 10, an empty name, the payload.
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(0); return this; }
        try (ByteBufOutputStream out = new ByteBufOutputStream(this)) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            tag.write(out);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
    public CompoundTag m_130260_() {
        // Reads with no size limit and turns IO failures into IllegalStateException, unlike
        // Minecraft, which caps the read at 2097152 bytes and throws EncoderException.
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try (ByteBufInputStream in = new ByteBufInputStream(this)) {
            byte type = in.readByte();
            in.readUTF();
            if (type != Tag.TAG_COMPOUND) throw new IllegalStateException("Root tag must be a named compound tag");
            return (CompoundTag) Tag.read(type, in, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // An item stack as its saved NBT (empty stacks as no tag).
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // Writes the stack's whole saved compound, unlike Minecraft, which writes a presence flag,
        // the item's numeric registry id, the count as a byte and then only the stack's tag, so
        // these bytes do not match Minecraft's.
        return m_130079_(stack == null || stack.m_41619_() ? null : stack.m_41739_(new CompoundTag()));
    }
    public ItemStack m_130267_() {
        CompoundTag tag = m_130260_();
        return tag == null ? ItemStack.f_41583_ : ItemStack.m_41712_(tag);
    }
}
