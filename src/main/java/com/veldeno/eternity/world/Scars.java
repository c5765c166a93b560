/*
 * Records, per dimension, the original block state and any block entity data of positions before
 * they are unmade, and puts them back later in bounded slices. remember keeps only the first state
 * seen at a position. heal drains entries a fixed number per call and drops each one it consumes.
 * The NBT pair packs the maps into a state palette plus int arrays and unpacks them again. Both
 * maps are keyed first by dimension and then by packed position, and the single instance lives in
 * the overworld's saved data, reached through get().
 */
package com.veldeno.eternity.world;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Remembers unmade blocks per dimension — their original state and block entity data — so they
 * can be restored later. Stored as saved data on the overworld.
 */
public class Scars extends SavedData {

    public static final String NAME = "eternity_scars";

    /** Blocks healed per call, shared across all dimensions. */
    private static final int HEAL_PER_TICK = 4000;

    /**
     * Packed position to numeric state id, per dimension. Saving turns the ids back into full
     * state tags through a palette, so the numeric ids themselves are never written.
     */
    private final Map<ResourceKey<Level>, Long2IntOpenHashMap> blocks = new HashMap<>();
    /**
     * Block entity tags, keyed the same way. A dimension has an entry here only once one of its
     * remembered positions had a block entity.
     */
    private final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<CompoundTag>> tiles = new HashMap<>();
    /**
     * Saved and restored together with the scars; this class only persists the flag.
     */
    public boolean mending;

    /**
     * Fetches the instance from the overworld's data storage. When nothing is saved yet it is
     * created empty through the constructor, and otherwise it is read through load. A running
     * server is required.
     */
    public static Scars get() {
        ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(Scars::load, Scars::new, NAME);
    }

    /** Remember a block the first time it is unmade. The first state is the true one. */
    void remember(Level world, BlockPos pos) {
        ResourceKey<Level> dim = world.m_46472_();
        long key = pos.m_121878_();
        // The per-dimension map is created on first use, even before the duplicate check.
        Long2IntOpenHashMap map = blocks.computeIfAbsent(dim, k -> new Long2IntOpenHashMap());
        // A position already remembered keeps its first state, so unmaking the same spot again,
        // for example after something else was placed there, cannot overwrite the original.
        if (map.containsKey(key)) return;
        BlockState state = world.m_8055_(pos);
        map.put(key, Block.m_49956_(state));
        // The block entity is captured at the same moment as the state, while the block is still
        // in the world.
        BlockEntity te = world.m_7702_(pos);
        if (te != null) {
            tiles.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap())
                    .put(key, te.m_187480_());
        }
        // Flags the saved data as changed so it is written on the next save.
        m_77762_();
    }

    /**
     * A dimension whose map exists but holds nothing counts as empty, so this can be true while
     * blocks still has keys.
     */
    public boolean isEmpty() {
        for (Long2IntOpenHashMap map : blocks.values()) if (!map.isEmpty()) return false;
        return true;
    }

    public int size() {
        int n = 0;
        // Total across all dimensions; each position counts once, since remember ignores repeats.
        for (Long2IntOpenHashMap map : blocks.values()) n += map.size();
        return n;
    }

    /**
     * Heal a slice of the remembered damage. A block is only restored where the world is air or
     * one of the unmade states; anything else there now is left alone and the scar is forgotten.
     * Returns true once nothing is left to heal.
     */
    boolean heal(MinecraftServer server, Set<BlockState> unmade) {
        // One budget covers the whole call, whichever dimensions the blocks are in. With 10000
        // remembered blocks, three calls drain them as 4000, 4000 and 2000.
        int budget = HEAL_PER_TICK;
        Iterator<Map.Entry<ResourceKey<Level>, Long2IntOpenHashMap>> dims = blocks.entrySet().iterator();
        while (dims.hasNext() && budget > 0) {
            Map.Entry<ResourceKey<Level>, Long2IntOpenHashMap> entry = dims.next();
            ResourceKey<Level> dim = entry.getKey();
            ServerLevel world = server.m_129880_(dim);
            // A dimension the server no longer returns is discarded together with its tile data,
            // without spending any budget.
            if (world == null) { dims.remove(); tiles.remove(dim); continue; }
            Long2ObjectOpenHashMap<CompoundTag> dimTiles = tiles.get(dim);
            ObjectIterator<Long2IntMap.Entry> it = entry.getValue().long2IntEntrySet().fastIterator();
            while (it.hasNext() && budget > 0) {
                Long2IntMap.Entry e = it.next();
                long key = e.getLongKey();
                int was = e.getIntValue();
                // The entry is removed and the budget spent before the world check, so a scar
                // whose spot is now occupied is forgotten rather than retried.
                it.remove();
                budget--;
                BlockPos at = BlockPos.m_122022_(key);
                // Removing the tile tag here keeps tiles in step with blocks even when the restore
                // is skipped.
                CompoundTag tile = dimTiles == null ? null : dimTiles.remove(key);
                BlockState now = world.m_8055_(at);
                // Only restore over air or one of the unmade states.
                if (!now.m_60795_() && !unmade.contains(now)) continue;
                // Writes the original state back with flag 2.
                world.m_7731_(at, Block.m_49803_(was), 2);
                if (tile != null) {
                    BlockEntity te = world.m_7702_(at);
                    if (te != null) {
                        // The saved tag is loaded into the block entity that the restored state
                        // created, which is then flagged as changed so it gets saved.
                        te.m_142466_(tile);
                        te.m_6596_();
                    }
                }
            }
            // Emptied dimensions are dropped from both maps, so later calls skip them.
            if (entry.getValue().isEmpty()) {
                dims.remove();
                tiles.remove(dim);
            }
        }
        // Flagged as changed on every call, whether or not anything was restored.
        m_77762_();
        return blocks.isEmpty();
    }

    private static Scars load(CompoundTag nbt) {
        Scars data = new Scars();
        data.readFromNBT(nbt);
        return data;
    }

    // Compact: per dimension, a block-state palette and three parallel int arrays holding the
    // high and low halves of each packed position and its palette index.
    private void readFromNBT(CompoundTag nbt) {
        blocks.clear();
        tiles.clear();
        mending = nbt.m_128471_("mending");
        ListTag list = nbt.m_128437_("dims", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("dim"));
            // An id that does not parse drops the whole dimension, its blocks and its tiles alike.
            if (id == null) continue;
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, id);
            ListTag paletteList = tag.m_128437_("palette", Tag.TAG_COMPOUND);
            int[] palette = new int[paletteList.size()];
            for (int j = 0; j < palette.length; j++) {
                palette[j] = Block.m_49956_(NbtUtils.m_247651_(
                        BuiltInRegistries.f_256975_.m_255303_(), paletteList.m_128728_(j)));
            }
            int[] hi = tag.m_128465_("hi");
            int[] lo = tag.m_128465_("lo");
            int[] state = tag.m_128465_("state");
            // Arrays of unequal length are read only up to the shortest one, and entries whose
            // palette index is out of range are skipped.
            int n = Math.min(hi.length, Math.min(lo.length, state.length));
            Long2IntOpenHashMap map = new Long2IntOpenHashMap(n);
            for (int j = 0; j < n; j++) {
                if (state[j] >= 0 && state[j] < palette.length) {
                    // The low half is masked to 32 bits before the OR. Without the mask a negative
                    // lo such as -1 would sign-extend and overwrite every high bit. For example,
                    // hi=1 and lo=-1 give 0x1FFFFFFFF.
                    map.put(((long) hi[j] << 32) | (lo[j] & 0xFFFFFFFFL), palette[state[j]]);
                }
            }
            blocks.put(dim, map);
            ListTag tileList = tag.m_128437_("tiles", Tag.TAG_COMPOUND);
            // Tiles are stored as pos/tile pairs, and the pos long is the same packed position
            // used as the key in blocks.
            if (tileList.size() > 0) {
                Long2ObjectOpenHashMap<CompoundTag> dimTiles = new Long2ObjectOpenHashMap<>();
                for (int j = 0; j < tileList.size(); j++) {
                    CompoundTag t = tileList.m_128728_(j);
                    dimTiles.put(t.m_128454_("pos"), t.m_128469_("tile"));
                }
                tiles.put(dim, dimTiles);
            }
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (Map.Entry<ResourceKey<Level>, Long2IntOpenHashMap> entry : blocks.entrySet()) {
            Long2IntOpenHashMap map = entry.getValue();
            int[] hi = new int[map.size()];
            int[] lo = new int[map.size()];
            int[] state = new int[map.size()];
            // Maps each state id to its palette index. The first occurrence of a state appends its
            // tag, so states A, B, A save as palette [A, B] and state [0, 1, 0].
            Int2IntOpenHashMap indices = new Int2IntOpenHashMap();
            ListTag palette = new ListTag();
            int j = 0;
            for (Long2IntMap.Entry e : map.long2IntEntrySet()) {
                // Splits the packed position. The unsigned shift keeps the upper 32 bits and the
                // cast keeps the lower 32; the masked OR on load reverses this.
                hi[j] = (int) (e.getLongKey() >>> 32);
                lo[j] = (int) e.getLongKey();
                int stateId = e.getIntValue();
                state[j] = indices.computeIfAbsent(stateId, k -> {
                    palette.add(NbtUtils.m_129202_(Block.m_49803_(k)));
                    return palette.size() - 1;
                });
                j++;
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("dim", entry.getKey().m_135782_().toString());
            tag.m_128365_("palette", palette);
            tag.m_128385_("hi", hi);
            tag.m_128385_("lo", lo);
            tag.m_128385_("state", state);
            Long2ObjectOpenHashMap<CompoundTag> dimTiles = tiles.get(entry.getKey());
            // Tiles are written only for dimensions present in blocks, so tile data of a dimension
            // missing from blocks is not saved.
            if (dimTiles != null) {
                ListTag tileList = new ListTag();
                for (Long2ObjectMap.Entry<CompoundTag> t : dimTiles.long2ObjectEntrySet()) {
                    CompoundTag tt = new CompoundTag();
                    tt.m_128356_("pos", t.getLongKey());
                    tt.m_128365_("tile", t.getValue());
                    tileList.add(tt);
                }
                tag.m_128365_("tiles", tileList);
            }
            list.add(tag);
        }
        nbt.m_128365_("dims", list);
        nbt.m_128379_("mending", mending);
        return nbt;
    }
}
