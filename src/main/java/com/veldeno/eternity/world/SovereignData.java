/*
 * Holds story progress and the state of the warlock fight as one piece of overworld saved data,
 * reached through get(). readFromNBT and m_7176_ mirror each other key by key. Enums are written
 * as ordinals and range-checked when read back. Item stacks and UUIDs are written only when
 * non-empty or non-null, and come back as empty or null when their key is absent. All fields are
 * public.
 */
package com.veldeno.eternity.world;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Story and fight state, saved on the overworld.
 */
public class SovereignData extends SavedData {

    public static final String NAME = "eternity_sovereign";

    /** How far along the story has reached. Saved by ordinal, so order matters. */
    public enum Station { UNSEEN, ABANDONED, CONFRONTED, AFTER }

    public Station station = Station.UNSEEN;

    /** The stone the warlock carries; empty when he has none. */
    public ItemStack stone = ItemStack.f_41583_;

    /**
     * Always written, even when it holds nothing.
     */
    public String takenFrom = "";

    public boolean magusHasPower;
    public boolean magusHasMind;

    public boolean motherDead;

    /** State of the fight with the warlock. Saved by ordinal, so order matters. */
    public enum Fight { NONE, HUNTING, FIGHTING, WON, LOST, TAKEN }

    public Fight fight = Fight.NONE;

    /** The player in the fight. */
    @Nullable
    public UUID fightPlayer;

    public ItemStack fightGauntlet = ItemStack.f_41583_;

    /**
     * giveBack and giveBackTo are saved separately, so either one can exist without the other.
     */
    public ItemStack giveBack = ItemStack.f_41583_;
    @Nullable
    public UUID giveBackTo;
    /**
     * Saved as a long and read as 0 when the key is missing, as is fightSettled.
     */
    public long nextAmbush;

    public boolean warlockFell;
    public boolean odinCame;

    public long fightSettled;

    /** Doors already opened. */
    public final Set<String> opened = new HashSet<>();

    /**
     * Same lookup pattern as Scars.get, under a different name.
     */
    public static SovereignData get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(SovereignData::load, SovereignData::new, NAME);
    }

    private static SovereignData load(CompoundTag tag) {
        SovereignData data = new SovereignData();
        data.readFromNBT(tag);
        return data;
    }

    /**
     * True whenever stone holds a non-empty stack.
     */
    public boolean warlockHasStone() {
        return !stone.m_41619_();
    }

    private void readFromNBT(CompoundTag nbt) {
        int s = nbt.m_128451_("station");
        station = s >= 0 && s < Station.values().length ? Station.values()[s] : Station.UNSEEN;
        stone = nbt.m_128441_("stone") ? ItemStack.m_41712_(nbt.m_128469_("stone")) : ItemStack.f_41583_;
        takenFrom = nbt.m_128461_("takenFrom");
        magusHasPower = nbt.m_128471_("magusHasPower");
        magusHasMind = nbt.m_128471_("magusHasMind");
        motherDead = nbt.m_128471_("motherDead");
        int f = nbt.m_128451_("fight");
        fight = f >= 0 && f < Fight.values().length ? Fight.values()[f] : Fight.NONE;
        // A UUID is restored only when the key holds one; otherwise the field is null.
        fightPlayer = nbt.m_128403_("fightPlayer") ? nbt.m_128342_("fightPlayer") : null;
        fightGauntlet = nbt.m_128441_("fightGauntlet") ? ItemStack.m_41712_(nbt.m_128469_("fightGauntlet")) : ItemStack.f_41583_;
        giveBack = nbt.m_128441_("giveBack") ? ItemStack.m_41712_(nbt.m_128469_("giveBack")) : ItemStack.f_41583_;
        giveBackTo = nbt.m_128403_("giveBackTo") ? nbt.m_128342_("giveBackTo") : null;
        nextAmbush = nbt.m_128454_("nextAmbush");
        warlockFell = nbt.m_128471_("warlockFell");
        odinCame = nbt.m_128471_("odinCame");
        fightSettled = nbt.m_128454_("fightSettled");
        // Cleared first, so reading into an existing instance replaces the set rather than adding
        // to it.
        opened.clear();
        ListTag list = nbt.m_128437_("opened", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) opened.add(list.m_128778_(i));
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        nbt.m_128405_("station", station.ordinal());
        // Empty stacks are skipped here, and the read side turns a missing key back into an empty
        // stack.
        if (!stone.m_41619_()) nbt.m_128365_("stone", stone.m_41739_(new CompoundTag()));
        nbt.m_128359_("takenFrom", takenFrom);
        nbt.m_128379_("magusHasPower", magusHasPower);
        nbt.m_128379_("magusHasMind", magusHasMind);
        nbt.m_128379_("motherDead", motherDead);
        nbt.m_128405_("fight", fight.ordinal());
        if (fightPlayer != null) nbt.m_128362_("fightPlayer", fightPlayer);
        if (!fightGauntlet.m_41619_()) nbt.m_128365_("fightGauntlet", fightGauntlet.m_41739_(new CompoundTag()));
        if (!giveBack.m_41619_()) nbt.m_128365_("giveBack", giveBack.m_41739_(new CompoundTag()));
        if (giveBackTo != null) nbt.m_128362_("giveBackTo", giveBackTo);
        nbt.m_128356_("nextAmbush", nextAmbush);
        nbt.m_128379_("warlockFell", warlockFell);
        nbt.m_128379_("odinCame", odinCame);
        nbt.m_128356_("fightSettled", fightSettled);
        ListTag list = new ListTag();
        for (String door : opened) list.add(StringTag.m_129297_(door));
        nbt.m_128365_("opened", list);
        return nbt;
    }
}
