/*
 * Holds a snapshot of a list of synths for a menu: an open flag, a focus index and one Entry per
 * synth with health, state, flags, strings, position and charge. toBytes writes the entry count
 * and then each Entry's fields. fromBytes appends that many new Entries, reading the fields in the
 * same order, so the two methods must always be changed together.
 */
package com.veldeno.eternity.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public class MsgSynthMenu implements IMessage {

    public boolean open;
    /**
     * Neither constructor sets focus, so it stays at -1 unless a caller assigns it after
     * construction.
     */
    public int focus = -1;
    public final List<Entry> entries = new ArrayList<>();

    public MsgSynthMenu() {
    }

    public MsgSynthMenu(boolean open, List<Entry> entries) {
        this.open = open;
        // The entries are copied into this message's own final list, but the Entry objects inside
        // it are the same ones as in the caller's list.
        this.entries.addAll(entries);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        open = buf.readBoolean();
        // Subtracting one undoes the +1 in toBytes. The default -1 travels as 0 and returns as -1,
        // and index 2 travels as 3 and returns as 2.
        focus = buf.m_130242_() - 1;
        int count = buf.m_130242_();
        // New entries are appended without clearing the list first, so fromBytes expects a fresh
        // instance built by the no-argument constructor.
        for (int i = 0; i < count; i++) {
            Entry e = new Entry();
            e.id = buf.m_130259_();
            e.entityId = buf.m_130242_();
            e.variant = buf.m_130136_(32);
            e.health = buf.readFloat();
            e.maxHealth = buf.readFloat();
            e.armor = buf.m_130242_();
            e.state = buf.m_130242_();
            e.staying = buf.readBoolean();
            e.hasChip = buf.readBoolean();
            e.loaded = buf.readBoolean();
            e.stone = buf.m_130136_(128);
            e.mind = buf.m_130136_(64);
            e.program = buf.m_130136_(64);
            e.target = buf.m_130136_(128);
            e.dim = buf.m_130136_(128);
            e.x = buf.readDouble();
            e.y = buf.readDouble();
            e.z = buf.readDouble();
            e.name = buf.m_130136_(64);
            e.projecting = buf.readBoolean();
            e.docked = buf.readBoolean();
            e.charge = buf.readFloat();
            entries.add(e);
        }
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        // Written as focus + 1 so that the default -1 goes on the wire as 0.
        buf.m_130130_(focus + 1);
        buf.m_130130_(entries.size());
        for (Entry e : entries) {
            buf.m_130077_(e.id);
            buf.m_130130_(e.entityId);
            buf.m_130072_(e.variant, 32);
            buf.writeFloat(e.health);
            buf.writeFloat(e.maxHealth);
            buf.m_130130_(e.armor);
            buf.m_130130_(e.state);
            buf.writeBoolean(e.staying);
            buf.writeBoolean(e.hasChip);
            buf.writeBoolean(e.loaded);
            buf.m_130072_(e.stone, 128);
            buf.m_130072_(e.mind, 64);
            buf.m_130072_(e.program, 64);
            // target is cut to its first 128 characters before it is written. A 150-character
            // target therefore arrives as 128 characters instead of going past the limit given to
            // the write call.
            buf.m_130072_(trim(e.target, 128), 128);
            buf.m_130072_(e.dim, 128);
            buf.writeDouble(e.x);
            buf.writeDouble(e.y);
            buf.writeDouble(e.z);
            buf.m_130072_(e.name, 64);
            buf.writeBoolean(e.projecting);
            buf.writeBoolean(e.docked);
            buf.writeFloat(e.charge);
        }
    }

    /**
     * Returns s unchanged when it has at most max characters, otherwise its prefix of length max.
     * s must not be null.
     */
    private static String trim(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * The field defaults (entityId -1, variant "VISION", maxHealth 1, hasChip true, empty strings)
     * are what an unset Entry sends. Every string must be non-null before toBytes runs.
     */
    public static class Entry {
        public UUID id;
        public int entityId = -1;
        public String variant = "VISION";
        public float health;
        public float maxHealth = 1;
        public int armor;
        public int state;
        public boolean staying;
        public boolean hasChip = true;
        public boolean loaded;
        public String stone = "";
        public String mind = "";
        public String program = "";
        public String target = "";
        public String dim = "";
        public String name = "";
        public boolean projecting;
        public boolean docked;
        public float charge;
        public double x;
        public double y;
        public double z;
    }
}
