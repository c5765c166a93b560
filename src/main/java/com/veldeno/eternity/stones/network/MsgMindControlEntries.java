/*
 * Sends a count-prefixed list of controlled beings, each with a UUID, a display name, a player
 * flag and an entity id. `MindCompanions.Listed` turns the list into companion abilities.
 */
package com.veldeno.eternity.stones.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** A list of mind control entries. */
public class MsgMindControlEntries implements StoneMessage {

    public static class Entry {

        public final UUID id;
        public final String name;
        public final boolean player;
        public final int entityId;

        public Entry(UUID id, String name, boolean player, int entityId) {
            this.id = id;
            this.name = name;
            this.player = player;
            this.entityId = entityId;
        }
    }

    /**
     * The list is stored as given, not copied.
     */
    public List<Entry> entries = new ArrayList<>();

    public MsgMindControlEntries() {
    }

    public MsgMindControlEntries(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(entries.size());
        for (Entry entry : entries) {
            StoneMessage.writeUuid(buf, entry.id);
            buf.m_130070_(entry.name);
            buf.writeBoolean(entry.player);
            buf.writeInt(entry.entityId);
        }
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        entries = new ArrayList<>();
        // Counts down from the prefix, so a count of zero or less yields an empty list.
        // `fromBytes` always replaces the list rather than appending to it.
        for (int i = buf.readInt(); i > 0; i--)
            entries.add(new Entry(StoneMessage.readUuid(buf), buf.m_130277_(), buf.readBoolean(), buf.readInt()));
    }
}
