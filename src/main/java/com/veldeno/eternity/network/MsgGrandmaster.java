/*
 * Carries one server-to-client Grandmaster event in a single fixed layout: a type byte, two
 * points, an int and an optional compound tag. Each static builder fills only the fields its event
 * uses and leaves the rest at their defaults, so every message still writes all six coordinates
 * and the int. toBytes and fromBytes must keep the same field order.
 */
package com.veldeno.eternity.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Server to client: the Grandmaster's effects, lines and board state. */
public class MsgGrandmaster implements IMessage {

    /**
     * The type codes run from 0 to 15; fx takes any of them as its type, while sync, clear and
     * line each set their own.
     */
    public static final byte SYNC = 0;
    public static final byte CLEAR = 1;
    public static final byte FX_CARDS = 2;
    public static final byte FX_LEAP = 3;
    public static final byte FX_STRIKE = 4;
    public static final byte FX_TAKEN = 5;
    public static final byte FX_BUILD = 6;
    public static final byte FX_COLLAPSE = 7;
    public static final byte FX_STAKE = 8;
    public static final byte FX_REFUSE = 9;
    public static final byte FX_CHEAT = 10;
    public static final byte FX_KING_FALLS = 11;
    public static final byte FX_FADE = 12;
    public static final byte LINE = 13;
    public static final byte CUTSCENE = 14;
    public static final byte FX_HINT = 15;

    public byte type;
    /**
     * Both points start at the origin because toBytes always reads their coordinates, so they must
     * never be set to null.
     */
    public Vec3 a = Vec3.f_82478_;
    public Vec3 b = Vec3.f_82478_;
    public int value;
    public CompoundTag tag;

    public MsgGrandmaster() {
    }

    public static MsgGrandmaster sync(CompoundTag tag) {
        MsgGrandmaster m = new MsgGrandmaster();
        m.type = SYNC;
        m.tag = tag;
        return m;
    }

    public static MsgGrandmaster clear() {
        MsgGrandmaster m = new MsgGrandmaster();
        m.type = CLEAR;
        return m;
    }

    /**
     * The entity id goes in value, with the speaker under key s and the text under key t, so the
     * receiver reads them back from the tag.
     */
    public static MsgGrandmaster line(byte speaker, int entity, String text) {
        MsgGrandmaster m = new MsgGrandmaster();
        m.type = LINE;
        m.value = entity;
        m.tag = new CompoundTag();
        m.tag.m_128344_("s", speaker);
        m.tag.m_128359_("t", text);
        return m;
    }

    public static MsgGrandmaster fx(byte type, Vec3 from, Vec3 to, int value) {
        MsgGrandmaster m = new MsgGrandmaster();
        m.type = type;
        m.a = from;
        m.b = to;
        m.value = value;
        return m;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        type = buf.readByte();
        // The fixed part is 1 + 6*8 + 4 = 53 bytes, then a flag byte; when the flag is false the
        // tag field keeps its current value, which is null on a fresh instance.
        a = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        b = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        value = buf.readInt();
        if (buf.readBoolean()) {
            tag = buf.m_130260_();
        }
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(type);
        buf.writeDouble(a.f_82479_);
        buf.writeDouble(a.f_82480_);
        buf.writeDouble(a.f_82481_);
        buf.writeDouble(b.f_82479_);
        buf.writeDouble(b.f_82480_);
        buf.writeDouble(b.f_82481_);
        buf.writeInt(value);
        buf.writeBoolean(tag != null);
        if (tag != null) {
            buf.m_130079_(tag);
        }
    }
}
