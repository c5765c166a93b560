/*
 * Carries one server-to-client story event in a fixed layout: a type byte, two points, an int and
 * an optional compound tag. The builders put each event's data in value and the tag, covering
 * dialogue lines, answer prompts, vote tallies, the chosen answer and story state. fx fills the
 * two points for visual effects. Unused fields still go on the wire at their defaults, and
 * fromBytes reads in the order toBytes writes.
 */
package com.veldeno.eternity.network;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Server to client: story dialogue, votes, state and effects. */
public class MsgStory implements IMessage {

    public static final byte LINE = 0;
    public static final byte ASK = 1;
    public static final byte UNASK = 2;
    public static final byte STATE = 3;
    public static final byte FX_LEAK = 4;
    public static final byte CUTSCENE = 5;
    public static final byte FX_DOOR = 6;
    public static final byte FX_RUNE = 7;
    public static final byte FX_WARD_OUT = 8;
    public static final byte FX_AETHER = 9;
    public static final byte FX_FLAME = 10;
    public static final byte VISION = 11;
    public static final byte FX_RISE = 12;
    public static final byte FX_BELOW = 13;
    public static final byte FX_TAKEN = 14;
    public static final byte VOTES = 15;
    public static final byte CHOSEN = 16;

    public byte type;
    /**
     * Both points start at the origin because toBytes always reads their coordinates, so a null
     * point would make writing fail.
     */
    public Vec3 a = Vec3.f_82478_;
    public Vec3 b = Vec3.f_82478_;
    public int value;
    public CompoundTag tag;

    public MsgStory() {
    }

    public static MsgStory line(byte speaker, int entity, String text) {
        MsgStory m = new MsgStory();
        m.type = LINE;
        m.value = entity;
        m.tag = new CompoundTag();
        m.tag.m_128344_("s", speaker);
        m.tag.m_128359_("t", text);
        return m;
    }

    /**
     * value holds the talk id. The tag keys are s for the speaker byte, e for the entity id, a for
     * the answer strings in their given order, and n for the voter count. An empty answers array
     * gives an empty list.
     */
    public static MsgStory ask(int talk, byte speaker, int entity, String[] answers, int voters) {
        MsgStory m = new MsgStory();
        m.type = ASK;
        m.value = talk;
        m.tag = new CompoundTag();
        m.tag.m_128344_("s", speaker);
        m.tag.m_128405_("e", entity);
        ListTag list = new ListTag();
        for (String answer : answers) {
            list.add(StringTag.m_129297_(answer));
        }
        m.tag.m_128365_("a", list);
        // number of voters
        m.tag.m_128405_("n", voters);
        return m;
    }

    /**
     * votes and chosen share one layout, with the talk id in value and the tally tag as given, so
     * only the type code tells them apart.
     */
    public static MsgStory votes(int talk, CompoundTag tally) {
        MsgStory m = new MsgStory();
        m.type = VOTES;
        m.value = talk;
        m.tag = tally;
        return m;
    }

    public static MsgStory chosen(int talk, CompoundTag tally) {
        MsgStory m = new MsgStory();
        m.type = CHOSEN;
        m.value = talk;
        m.tag = tally;
        return m;
    }

    /**
     * Only the type is meaningful: the points stay at the origin and no tag follows.
     */
    public static MsgStory unask() {
        MsgStory m = new MsgStory();
        m.type = UNASK;
        return m;
    }

    public static MsgStory state(CompoundTag tag) {
        MsgStory m = new MsgStory();
        m.type = STATE;
        m.tag = tag;
        return m;
    }

    public static MsgStory fx(byte type, Vec3 from, Vec3 to, int value) {
        MsgStory m = new MsgStory();
        m.type = type;
        m.a = from;
        m.b = to;
        m.value = value;
        return m;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        // The fixed part is 1 + 48 + 4 = 53 bytes plus the tag flag. When the flag is false the
        // tag field keeps its prior value, which is null on a fresh instance.
        type = buf.readByte();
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
