/*
 * Stores one `Soul` record per player uuid as saved data in the overworld: the ghost flag, return
 * game mode, death location, and the body's type, look, stats and grown value. `get` loads or
 * creates the store. Callers change `Soul` fields directly and must mark the data dirty so
 * `m_7176_` writes every soul to a "Souls" list. Reading reverses this through `Soul.load`.
 */
package com.veldeno.eternity.soul;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SoulData extends SavedData {

    /**
     * The key under which the data is stored in the overworld's data storage.
     */
    private static final String NAME = "eternity_souls";

    public final static class Soul {
        public final UUID id;
        public boolean ghost;
        /**
         * New souls, and loaded souls with an unreadable mode name, start in survival.
         */
        public GameType returnMode = GameType.SURVIVAL;
        @Nullable public ResourceKey<Level> deathDim;
        @Nullable public Vec3 deathPos;
        /** registry id of the entity type of the player's body, if any */
        @Nullable public ResourceLocation body;
        /** captured look of that body */
        public CompoundTag look = new CompoundTag();
        /** captured attribute values of that body */
        public double[] stats = new double[4];
        public int grown;

        Soul(UUID id) {
            this.id = id;
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128379_("Ghost", ghost);
            t.m_128359_("ReturnMode", returnMode.m_46405_());
            // The death location is written only when both the dimension and the position are set.
            if (deathDim != null && deathPos != null) {
                t.m_128359_("DeathDim", deathDim.m_135782_().toString());
                t.m_128347_("DeathX", deathPos.f_82479_);
                t.m_128347_("DeathY", deathPos.f_82480_);
                t.m_128347_("DeathZ", deathPos.f_82481_);
            }
            // Look, stats and grown are written only while a body is set. A soul without a body
            // reloads with their defaults.
            if (body != null) {
                t.m_128359_("Body", body.toString());
                t.m_128365_("Look", look);
                ListTag list = new ListTag();
                for (double stat : stats) list.add(DoubleTag.m_128500_(stat));
                t.m_128365_("Stats", list);
                t.m_128405_("Grown", grown);
            }
            return t;
        }

        static Soul load(CompoundTag t) {
            Soul s = new Soul(t.m_128342_("Id"));
            s.ghost = t.m_128471_("Ghost");
            // An unknown mode name falls back to SURVIVAL.
            s.returnMode = GameType.m_46402_(t.m_128461_("ReturnMode"), GameType.SURVIVAL);
            if (t.m_128441_("DeathDim")) {
                s.deathDim = ResourceKey.m_135785_(Registries.f_256858_,
                        new ResourceLocation(t.m_128461_("DeathDim")));
                s.deathPos = new Vec3(t.m_128459_("DeathX"), t.m_128459_("DeathY"), t.m_128459_("DeathZ"));
            }
            if (t.m_128441_("Body")) {
                s.body = ResourceLocation.m_135820_(t.m_128461_("Body"));
                s.look = t.m_128469_("Look");
                // Type 6 is the NBT double tag; a list of any other element type reads as empty.
                ListTag list = t.m_128437_("Stats", 6);
                // If six stats were saved, only the first four are read; if two were saved, the
                // last two stay 0.
                for (int i = 0; i < Math.min(list.size(), s.stats.length); i++) s.stats[i] = list.m_128772_(i);
                s.grown = t.m_128451_("Grown");
            }
            return s;
        }
    }

    /** Stored in the overworld's data storage. */
    public static SoulData get() {
        // Needs a running server, and always uses the overworld's storage whatever level the
        // caller is in.
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(SoulData::load, SoulData::new, NAME);
    }

    private final Map<UUID, Soul> souls = new HashMap<>();

    public Soul of(UUID id) {
        // Creates and keeps a blank soul on first access, whereas `peek` returns null for unknown
        // ids and adds nothing.
        return souls.computeIfAbsent(id, Soul::new);
    }

    @Nullable
    public Soul peek(UUID id) {
        return souls.get(id);
    }

    public Iterable<Soul> all() {
        return souls.values();
    }

    private static SoulData load(CompoundTag tag) {
        SoulData data = new SoulData();
        // Type 10 is the NBT compound tag.
        ListTag list = tag.m_128437_("Souls", 10);
        for (int i = 0; i < list.size(); i++) {
            Soul s = Soul.load(list.m_128728_(i));
            // If two entries share an id, the later one wins.
            data.souls.put(s.id, s);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Soul s : souls.values()) list.add(s.save());
        tag.m_128365_("Souls", list);
        return tag;
    }
}
