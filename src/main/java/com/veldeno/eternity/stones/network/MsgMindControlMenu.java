/*
 * Carries a snapshot of one controlled creature's state as a message whose fields the sender sets
 * directly: identity and health, effects, equipment, abilities, stance, a superpower and timers.
 * toBytes writes every field in a fixed order, with each list preceded by its size. fromBytes
 * reads them back in that same order into fresh lists. The two nested classes are immutable rows,
 * built once and read as they stand.
 */
package com.veldeno.eternity.stones.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Everything the mind-control window shows of one thrall, sent to its owner. */
public class MsgMindControlMenu implements StoneMessage {

    /** One effect on the thrall. */
    public static class EffectInfo {

        public final ResourceLocation id;
        public final int amplifier;
        /** In ticks; negative for one that does not end. */
        public final int duration;

        public EffectInfo(ResourceLocation id, int amplifier, int duration) {
            this.id = id;
            this.amplifier = amplifier;
            this.duration = duration;
        }
    }

    /** One of the thrall's abilities. */
    public static class AbilityInfo {

        public final String key;
        public final String name;
        public final String description;
        /** False for one that is always at work. */
        public final boolean triggerable;
        public final boolean ready;

        public AbilityInfo(String key, String name, String description, boolean triggerable, boolean ready) {
            this.key = key;
            this.name = name;
            this.description = description;
            this.triggerable = triggerable;
            this.ready = ready;
        }
    }

    /**
     * Each field starts with a default until a sender sets it: an all-zero UUID, entityId -1, and
     * empty strings and lists, so an unfilled message has no null to write.
     */
    public UUID target = new UUID(0, 0);
    public int entityId = -1;
    public String name = "";
    public String typeName = "";
    public float health;
    public float maxHealth;
    public int armor;
    public List<EffectInfo> effects = new ArrayList<>();
    /**
     * A player's items by inventory index (0-8 hotbar, 9-35 main, 36-39 feet to head, 40 off
     * hand); another thrall's hands at 0 and 1, then feet to head at 2-5.
     */
    public List<ItemStack> items = new ArrayList<>();
    /**
     * Chooses which of the two index layouts described on items the list follows.
     */
    public boolean playerInventory;
    public int selectedSlot;
    public List<AbilityInfo> abilities = new ArrayList<>();
    public boolean abilityAutocast;
    public int stance;
    public String superpowerId = "";
    public String superpowerName = "";
    public int remainingTicks;
    public int maxTicks;
    /** The thrall's will, 0-5; players only. */
    public int resistanceLevel;
    /** Ticks to the next test of will, or -1 for none. */
    public int nextResistance = -1;

    public MsgMindControlMenu() {
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        // Field order here must match fromBytes exactly.
        StoneMessage.writeUuid(buf, target);
        buf.writeInt(entityId);
        buf.m_130070_(name);
        buf.m_130070_(typeName);
        buf.writeFloat(health);
        buf.writeFloat(maxHealth);
        buf.writeInt(armor);
        // Each list goes out as an int count followed by its entries, so the reader knows how many
        // entries to take; an empty list writes just a count of 0.
        buf.writeInt(effects.size());
        for (EffectInfo effect : effects) {
            buf.m_130085_(effect.id);
            buf.writeInt(effect.amplifier);
            buf.writeInt(effect.duration);
        }
        buf.writeInt(items.size());
        for (ItemStack item : items) {
            buf.m_130055_(item);
        }
        buf.writeBoolean(playerInventory);
        buf.writeInt(selectedSlot);
        buf.writeInt(abilities.size());
        // Each ability writes its three strings and then its two booleans, the order the
        // AbilityInfo constructor takes them in fromBytes.
        for (AbilityInfo ability : abilities) {
            buf.m_130070_(ability.key);
            buf.m_130070_(ability.name);
            buf.m_130070_(ability.description);
            buf.writeBoolean(ability.triggerable);
            buf.writeBoolean(ability.ready);
        }
        buf.writeBoolean(abilityAutocast);
        buf.writeInt(stance);
        buf.m_130070_(superpowerId);
        buf.m_130070_(superpowerName);
        buf.writeInt(remainingTicks);
        buf.writeInt(maxTicks);
        buf.writeInt(resistanceLevel);
        buf.writeInt(nextResistance);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        target = StoneMessage.readUuid(buf);
        entityId = buf.readInt();
        name = buf.m_130277_();
        typeName = buf.m_130277_();
        health = buf.readFloat();
        maxHealth = buf.readFloat();
        armor = buf.readInt();
        // A new list replaces the old one, so reading into a reused message never keeps earlier
        // entries. A count of 0 or below skips the loop, because the counter starts at the count
        // and runs only while it is above zero.
        effects = new ArrayList<>();
        for (int i = buf.readInt(); i > 0; i--) {
            // Java evaluates constructor arguments left to right, so id, amplifier and duration
            // are read in the order toBytes wrote them; splitting this into separate reads must
            // keep that order.
            effects.add(new EffectInfo(buf.m_130281_(), buf.readInt(), buf.readInt()));
        }
        items = new ArrayList<>();
        for (int i = buf.readInt(); i > 0; i--) {
            items.add(buf.m_130267_());
        }
        playerInventory = buf.readBoolean();
        selectedSlot = buf.readInt();
        abilities = new ArrayList<>();
        for (int i = buf.readInt(); i > 0; i--) {
            // As with effects, the five arguments are read left to right: key, name, description,
            // triggerable, ready.
            abilities.add(new AbilityInfo(buf.m_130277_(), buf.m_130277_(), buf.m_130277_(), buf.readBoolean(), buf.readBoolean()));
        }
        abilityAutocast = buf.readBoolean();
        stance = buf.readInt();
        superpowerId = buf.m_130277_();
        superpowerName = buf.m_130277_();
        remainingTicks = buf.readInt();
        maxTicks = buf.readInt();
        // These two ints close the message, so a new field has to be written and read at the same
        // position in both methods.
        resistanceLevel = buf.readInt();
        nextResistance = buf.readInt();
    }
}
