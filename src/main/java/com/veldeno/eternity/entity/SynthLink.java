/*
 * Keeps one stored record per controlled synth in world data shared across the server, and turns
 * those records plus any loaded bodies into the menu message sent to glasses wearers. remember and
 * forget write the map. menu first re-records every loaded body owned by the player, then builds
 * entries from the map, using live data where a body is loaded and the stored tag otherwise. act
 * runs menu orders against owned bodies found by scanning every level, and resends the menu after
 * each order except OPEN. Records are saved as a list of tags with an added Id and read back by
 * load.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.block.TileSynthChamber;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemSynthGlasses;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Server-side world data holding the last known state of every controlled
 * synthezoid, keyed by its uuid. Players wearing the glasses get a menu built
 * from it: loaded bodies are reported as they stand, the rest from their
 * stored record. Orders from the menu name a synth by uuid.
 */
public final class SynthLink extends SavedData {

    /**
     * Key handed to m_164861_ in get, together with load and the constructor.
     */
    private static final String NAME = "eternity_synths";

    /**
     * Insertion ordered, so menu entries follow the order in which synths were first recorded. A
     * later put on the same uuid replaces the tag but keeps its place. Tags read by load still
     * carry Id until remember replaces them.
     */
    private final Map<UUID, CompoundTag> known = new LinkedHashMap<>();

    public static SynthLink get() {
        // No null check on the server here, so callers check first, as remember, forget and count
        // do.
        var overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(
                SynthLink::load, SynthLink::new, NAME);
    }

    /** Stores the current state of a synth, or drops it if it has no controller. */
    public static void remember(EntitySynthezoid synth) {
        // Returns at once when f_46443_ is set or no server is running, since get needs one.
        if (synth.m_9236_().f_46443_
                || ServerLifecycleHooks.getCurrentServer() == null) return;
        SynthLink link = get();
        UUID controller = synth.getOwnerId();
        if (controller == null) {
            // synths without a controller are not kept
            if (link.known.remove(synth.m_20148_()) != null) link.m_77762_();
            return;
        }
        // The tag is rebuilt from scratch each time, so keys absent now vanish from the record:
        // Name after a rename to empty, Chamber once the synth is no longer docked.
        CompoundTag t = new CompoundTag();
        t.m_128362_("Controller", controller);
        t.m_128359_("Variant", synth.getVariant().name());
        t.m_128350_("Health", synth.m_21223_());
        t.m_128350_("Max", synth.m_21233_());
        t.m_128347_("X", synth.m_20185_());
        t.m_128347_("Y", synth.m_20186_());
        t.m_128347_("Z", synth.m_20189_());
        // wake compares the player's level against this exact string form.
        t.m_128359_("Dim", synth.m_9236_().m_46472_().m_135782_().toString());
        t.m_128379_("Offline", synth.isOffline());
        if (synth.m_8077_()) t.m_128359_("Name", synth.m_7770_().getString());
        // Chamber and Since are written only while docked; menu feeds Since and the player's level
        // m_46467_ value into the charge estimate.
        BlockPos chamber = synth.dockedIn();
        if (chamber != null) {
            t.m_128356_("Chamber", chamber.m_121878_());
            t.m_128356_("Since", synth.m_9236_().m_46467_());
        }
        link.known.put(synth.m_20148_(), t);
        link.m_77762_();
    }

    /** Drops the stored record of a synth. */
    public static void forget(EntitySynthezoid synth) {
        if (synth.m_9236_().f_46443_
                || ServerLifecycleHooks.getCurrentServer() == null) return;
        // Only a removal that found a record is followed by m_77762_; forgetting an unknown uuid
        // changes nothing.
        if (get().known.remove(synth.m_20148_()) != null) get().m_77762_();
    }

    public static boolean wearsGlasses(ServerPlayer player) {
        // The head slot is checked first, so Curios is consulted only when something else is worn
        // there.
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof ItemSynthGlasses) {
            return true;
        }
        if (!ModList.get().isLoaded("curios")) return false;
        // Curios is soft-depended in: the api is only touched behind this
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(c -> c.findFirstCurio(s -> s.m_41720_() instanceof ItemSynthGlasses))
                .isPresent();
    }

    /**
     * Counts stored records, not loaded bodies; records without Controller are skipped and with no
     * server running the count is zero.
     */
    public static int count(UUID controller) {
        if (ServerLifecycleHooks.getCurrentServer() == null) return 0;
        int n = 0;
        for (CompoundTag t : get().known.values()) {
            if (t.m_128403_("Controller") && t.m_128342_("Controller").equals(controller)) n++;
        }
        return n;
    }

    // ---- the menu: sent when worn, and right after every order --------------

    public static final int OPEN = 0, RECALL = 1, RECALL_ALL = 2, SHUT_DOWN = 3,
            STAY = 4, FOLLOW = 5, FORGET = 6, PROJECT = 7, RENAME = 8, DOCK = 9,
            WAKE = 10;

    /** Max length of a synth's chosen name. */
    public static final int NAME_LENGTH = 24;

    public static void open(ServerPlayer player) {
        open(player, -1);
    }

    /** Open the tablet; {@code slot} is passed on as the menu's focus, or -1 for none. */
    public static void open(ServerPlayer player, int slot) {
        if (!wearsGlasses(player)) {
            player.m_5661_(Component
                    .m_237113_("You need the glasses on.").m_130940_(ChatFormatting.RED), true);
            return;
        }
        // open is passed on as true here, while the periodic and post-order refreshes pass false.
        MsgSynthMenu menu = menu(player, true);
        menu.focus = slot;
        EternityNetwork.send(menu, player);
    }

    /** Once a second, at the seventh tick: wearing the glasses is enough
     *  for the menu to be refreshed, no need to open it. */
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players is handled, so the check runs once per player tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A remainder of 7 fires at tick counts 7, 27, 47 and so on, once every 20 ticks.
        if (player.f_19797_ % 20 == 7 && wearsGlasses(player)) {
            EternityNetwork.send(menu(player, false), player);
        }
    }

    /** All of the player's synths: loaded bodies as they stand, the rest
     *  from their stored record. */
    public static MsgSynthMenu menu(ServerPlayer player, boolean open) {
        // collect the loaded bodies first and refresh their records
        Map<UUID, EntitySynthezoid> live = new HashMap<>();
        // Every level is scanned, so bodies in any dimension count as live.
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof EntitySynthezoid s
                        && player.m_20148_().equals(s.getOwnerId())) {
                    live.put(s.m_20148_(), s);
                }
            }
        }
        // Re-recording before reading the map gives an entry to a loaded body that had no record,
        // or whose record was forgotten.
        for (EntitySynthezoid s : live.values()) remember(s);

        List<MsgSynthMenu.Entry> entries = new ArrayList<>();
        for (var kv : get().known.entrySet()) {
            CompoundTag t = kv.getValue();
            // Records of other controllers, or lacking Controller, are skipped.
            if (!t.m_128403_("Controller") || !t.m_128342_("Controller").equals(player.m_20148_())) continue;
            EntitySynthezoid synth = live.get(kv.getKey());
            if (synth != null) {
                entries.add(entry(synth, player));
                continue;
            }
            MsgSynthMenu.Entry e = new MsgSynthMenu.Entry();
            e.id = kv.getKey();
            // Unloaded records get -1; entry uses the same value for bodies in another level.
            e.entityId = -1;
            e.variant = t.m_128461_("Variant");
            e.health = t.m_128457_("Health");
            e.maxHealth = t.m_128457_("Max");
            e.x = t.m_128459_("X");
            e.y = t.m_128459_("Y");
            e.z = t.m_128459_("Z");
            e.dim = t.m_128461_("Dim");
            // A stored record only knows Offline, so every other state shows as IDLE.
            e.state = t.m_128471_("Offline")
                    ? EntitySynthezoid.State.OFFLINE.ordinal()
                    : EntitySynthezoid.State.IDLE.ordinal();
            e.loaded = false;
            e.name = t.m_128461_("Name");
            if (t.m_128441_("Chamber")) {
                // docked: report the chamber's position and the charge gained since docking
                e.docked = true;
                // Charge is worked out from stored health and the time since docking, measured on
                // the player's level clock.
                e.charge = TileSynthChamber.charge(e.health, e.maxHealth,
                        t.m_128454_("Since"), player.m_9236_().m_46467_());
                // Position comes from the long written by remember; x and z get 0.5 added, so a
                // chamber at (10, 64, -3) is reported as (10.5, 64, -2.5).
                e.x = BlockPos.m_122022_(t.m_128454_("Chamber")).m_123341_() + 0.5;
                e.y = BlockPos.m_122022_(t.m_128454_("Chamber")).m_123342_();
                e.z = BlockPos.m_122022_(t.m_128454_("Chamber")).m_123343_() + 0.5;
            }
            entries.add(e);
        }
        return new MsgSynthMenu(open, entries);
    }

    private static MsgSynthMenu.Entry entry(EntitySynthezoid synth, ServerPlayer player) {
        MsgSynthMenu.Entry e = new MsgSynthMenu.Entry();
        e.id = synth.m_20148_();
        // The numeric id is only given when the body shares the player's level.
        e.entityId = synth.m_9236_() == player.m_9236_() ? synth.m_19879_() : -1;
        e.variant = synth.getVariant().name();
        e.health = synth.m_21223_();
        e.maxHealth = synth.m_21233_();
        e.armor = synth.m_21230_();
        e.state = synth.getState().ordinal();
        e.staying = synth.isStaying();
        e.hasChip = synth.hasChip();
        // Empty string when no stone is held, otherwise its registry key as text.
        e.stone = synth.getStone().m_41619_() ? ""
                : String.valueOf(ForgeRegistries.ITEMS.getKey(synth.getStone().m_41720_()));
        e.mind = ItemMindChip.ownerName(synth.getMind());
        e.program = synth.programName();
        e.target = synth.m_5448_() == null ? "" : synth.m_5448_().m_5446_().getString();
        e.x = synth.m_20185_();
        e.y = synth.m_20186_();
        e.z = synth.m_20189_();
        e.dim = synth.m_9236_().m_46472_().m_135782_().toString();
        e.loaded = true;
        e.name = synth.m_8077_() ? synth.m_7770_().getString() : "";
        e.projecting = synth.isProjecting();
        return e;
    }

    public static void act(ServerPlayer player, int action, @Nullable UUID id, String text) {
        // Every order is ignored unless the glasses are worn.
        if (!wearsGlasses(player)) return;
        // WAKE works from the stored record alone and returns before the entity scan.
        if (action == WAKE && id != null) {
            wake(player, id);
            EternityNetwork.send(menu(player, false), player);
            return;
        }
        // Only the caller's own record is removed. The resend at the end rebuilds the menu, which
        // re-records any loaded body, so the record stays gone only for synths that are not
        // loaded.
        if (action == FORGET && id != null) {
            CompoundTag t = get().known.get(id);
            if (t != null && t.m_128403_("Controller")
                    && t.m_128342_("Controller").equals(player.m_20148_())) {
                get().known.remove(id);
                get().m_77762_();
            }
        }
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (!(e instanceof EntitySynthezoid synth)) continue;
                if (!player.m_20148_().equals(synth.getOwnerId())) continue;
                // RECALL_ALL acts on every owned body and never reaches the id check, so id may be
                // null for it.
                if (action == RECALL_ALL) {
                    // synths in other worlds are skipped silently
                    if (synth.m_9236_() == player.m_9236_()) synth.recall();
                    continue;
                }
                // With a null id no body matches, so single-synth orders do nothing.
                if (!synth.m_20148_().equals(id)) continue;
                switch (action) {
                    case OPEN -> {}
                    case RECALL -> {
                        if (synth.m_9236_() != player.m_9236_()) {
                            player.m_5661_(Component
                                    .m_237113_("Too far: it is in another world.")
                                    .m_130940_(ChatFormatting.RED), true);
                            // Leaves the switch so recall is skipped for a body in another level.
                            break;
                        }
                        synth.recall();
                    }
                    case SHUT_DOWN -> synth.shutDown();
                    case STAY -> synth.setStaying(true);
                    case FOLLOW -> synth.setStaying(false);
                    case PROJECT -> {
                        if (synth.isOffline()) {
                            player.m_5661_(Component
                                    .m_237113_("It is shut down.").m_130940_(ChatFormatting.RED), true);
                        } else {
                            synth.setProjecting(!synth.isProjecting());
                        }
                    }
                    case DOCK -> dock(player, synth);
                    case RENAME -> {
                        String name = text.strip();
                        // The name is stripped then cut to 24 characters, so a 30-character name
                        // keeps its first 24; an empty result clears the name.
                        if (name.length() > NAME_LENGTH) name = name.substring(0, NAME_LENGTH);
                        synth.m_6593_(name.isEmpty() ? null : Component.m_237113_(name));
                        remember(synth);  // update the stored record right away
                    }
                    default -> {}
                }
            }
        }
        // OPEN sends nothing because open sends its own menu; every other action, even an unknown
        // number, gets a fresh one.
        if (action != OPEN) EternityNetwork.send(menu(player, false), player);
    }

    /**
     * Wake a docked synth: its chamber, which must be in the player's
     * dimension, is asked to release it. If the chamber no longer holds it,
     * the dock record is dropped.
     */
    private static void wake(ServerPlayer player, UUID id) {
        CompoundTag t = get().known.get(id);
        // Needs a record with Chamber that belongs to this player; anything else returns without a
        // message.
        if (t == null || !t.m_128441_("Chamber") || !t.m_128403_("Controller")
                || !t.m_128342_("Controller").equals(player.m_20148_())) return;
        // Compared as text against the form remember wrote for Dim.
        if (!t.m_128461_("Dim").equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            player.m_5661_(Component
                    .m_237113_("Too far: its chamber is in another world.")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos pos = BlockPos.m_122022_(t.m_128454_("Chamber"));
        level.m_46745_(pos);  // make sure the chunk is loaded
        // Released only when the block entity there is a chamber whose sleeperId matches; any
        // other block counts as gone.
        if (level.m_7702_(pos) instanceof TileSynthChamber chamber
                && id.equals(chamber.sleeperId())) {
            chamber.release(player);
        } else {
            // the chamber no longer holds it: drop the dock record
            t.m_128473_("Chamber");
            get().m_77762_();
            // Only Chamber is removed, so the synth keeps its record and shows as undocked.
            player.m_5661_(Component
                    .m_237113_("No answer: its chamber is gone.")
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /** Send a synth to the nearest free chamber within 96 blocks of it. */
    private static void dock(ServerPlayer player, EntitySynthezoid synth) {
        // The 96-block search is centred on the synth, not on the player.
        TileSynthChamber chamber = TileSynthChamber.nearestFree(
                synth.m_9236_(), synth.m_20182_(), 96.0);
        if (chamber == null) {
            player.m_5661_(Component
                    .m_237113_("No free chamber near it.").m_130940_(ChatFormatting.RED), true);
        } else if (!synth.sendToChamber(chamber.m_58899_())) {
            player.m_5661_(Component
                    .m_237113_("It can't go now.").m_130940_(ChatFormatting.RED), true);
        }
    }

    private static SynthLink load(CompoundTag tag) {
        SynthLink link = new SynthLink();
        // Type 10 selects compound entries; entries without Id are dropped.
        ListTag list = tag.m_128437_("Synths", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            if (t.m_128403_("Id")) link.known.put(t.m_128342_("Id"), t);
        }
        return link;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var kv : known.entrySet()) {
            CompoundTag t = kv.getValue().m_6426_();
            // Id is added to the tag from m_6426_, and the list goes under Synths, the key load
            // reads.
            t.m_128362_("Id", kv.getKey());
            list.add(t);
        }
        tag.m_128365_("Synths", list);
        return tag;
    }
}
