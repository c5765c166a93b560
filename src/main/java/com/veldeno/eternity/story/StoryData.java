/*
 * Keeps one world's story progress in a single saved object: world-wide fields and beats, plus a
 * Player record per player id. Players can be joined into bands. All members of a band hold one
 * shared beat set by reference, and settleStances brings them to one warlock stance. get() fetches
 * the object from the overworld's storage. read and m_7176_ move it to and from NBT. Each fresh
 * beat added to a beat set posts a StoryBeatEvent, and the static loading flag mutes these posts
 * while a save is being read.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.world.Dimensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.MinecraftForge;

/**
 * The world's story state. Saved in the Overworld's data storage, so it is
 * shared by every dimension and by everyone who enters this world.
 */
public class StoryData extends SavedData
{
    /**
     * The key get() passes to storage; a different value makes get() look up a different saved
     * entry.
     */
    public static final String NAME = "eternity_story";

    /**
     * Saved by ordinal and read back by index, so reordering or inserting constants changes what
     * stored numbers mean; an out-of-range index reads as DORMANT.
     */
    public enum Oath { DORMANT, LEAKING, RAGNA, SEEKING, VILLAGE, BROKEN, SEALED,
                        MOURNED,
                        DONE,
                        SKIPPED }

    /**
     * Also saved by ordinal; an index outside the range reads back as UNSEEN.
     */
    public enum Garden { UNSEEN, GROWING, HEDGED, BOUND, SPARED, TAKEN }

    /** A player's stance with the warlock. Ordered: a higher ordinal is a harder stance. */
    public enum Stance { UNMET, TRUCE, RIVAL, BETRAYED, REFUSED, ALLY }

    /** Posts a beat event; {@code player} is null for world-wide beats. */
    private static void announce(@Nullable UUID player, String beat)
    {
        // loading is static, so while any read is running, adds to every beat set stay silent.
        if (loading) return;   // silent while reading from NBT
        MinecraftForge.EVENT_BUS.post(new com.veldeno.eternity.api.event.StoryBeatEvent(player, beat));
    }

    /** Beats kept per player, never shared with a band. */
    private static final Set<String> PERSONAL = new java.util.HashSet<>(java.util.Arrays.asList(
        "gardener_killed", "sent_back", "garden_told", "sov_arrived",
        "champion_called", "fellowship_offered", "death_forsaken"));

    /**
     * What a player has heard: their personal beats plus the beats shared with
     * their band. The shared set may be the same object for every band member.
     */
    public static final class Beats extends java.util.AbstractSet<String>
    {
        /**
         * Not final because bond, part and read swap in a set that the band's members share by
         * reference, while own stays private to this player.
         */
        Set<String> shared = new java.util.HashSet<>();
        private final Set<String> own = new java.util.HashSet<>();
        @Nullable UUID owner;

        /**
         * Routes each beat by PERSONAL membership, so a given beat string always goes to the same
         * one of the two sets in add, remove and contains.
         */
        private Set<String> of(Object beat) { return PERSONAL.contains(beat) ? own : shared; }

        /**
         * Announces only when the beat is new to its set. Because band members share one set, a
         * shared beat is announced once, by whichever member adds it first. Announcements use
         * owner, which player() fills in.
         */
        @Override public boolean add(String beat) { boolean fresh = of(beat).add(beat); if (fresh) announce(owner, beat); return fresh; }
        @Override public boolean remove(Object beat) { return of(beat).remove(beat); }
        @Override public boolean contains(Object beat) { return of(beat).contains(beat); }
        @Override public void clear() { shared.clear(); own.clear(); }

        @Override public java.util.Iterator<String> iterator()
        {
            // Iterates a snapshot list, shared beats first then own, so removing through the
            // iterator changes the backing sets without disturbing the walk; remove routes through
            // Beats.remove(last).
            List<String> all = new java.util.ArrayList<>(shared); all.addAll(own);
            java.util.Iterator<String> it = all.iterator();
            return new java.util.Iterator<String>() {
                private String last;
                @Override public boolean hasNext() { return it.hasNext(); }
                @Override public String next() { return last = it.next(); }
                @Override public void remove() { Beats.this.remove(last); }
            };
        }
        /**
         * Sums the two sets; a beat added through add sits in only one of them.
         */
        @Override public int size() { return shared.size() + own.size(); }
    }

    /** One player's own story state. */
    public static final class Player
    {
        /**
         * Its owner is set by player(), so beat events carry this player's id.
         */
        public final Beats beats = new Beats();
        /** The band this player is bonded into, or null. */
        public @Nullable UUID band;
        public Stance warlock = Stance.UNMET;
        public int trust;
        public boolean aether;
        public int truceMask;
        /**
         * -1 means unset; read restores -1 when the key is missing.
         */
        public long betrayalAt = -1L;
        public int devotion, offerings, sacrifices;
        public int spurned = 0;
        public int demandLeft, demandKind;
        /**
         * -1 means unset, as with betrayalAt.
         */
        public long demandBy = -1L;
        public boolean demandRace;
        public boolean wronged;
        /**
         * -1 means unset, as with betrayalAt.
         */
        public long nextVisit = -1L;
        /**
         * Unlike the other ints, this defaults to -1 rather than 0, both here and when read finds
         * no key.
         */
        public int deathLook = -1;
        public int deathRot;

        public boolean seen(String beat) { return beats.contains(beat); }
    }

    public Oath oath = Oath.DORMANT;
    public long leaksFrom = -1L;
    public long nextLeak = -1L;
    public int leaks;
    public int taken;
    public @Nullable BlockPos village;
    public @Nullable BlockPos barrow;
    public int barrowFacing;
    public boolean dressed;
    public @Nullable BlockPos ragna;
    public int linesFound, spoken, misses;
    public boolean outerOpen, innerOpen;
    /**
     * Starts lit. read also treats a missing key as lit, so older saves keep the ward on.
     */
    public boolean wardLit = true;
    public long reopenAt = -1L;
    public @Nullable UUID lead;
    /** World-wide beats, announced without a player. */
    public final Set<String> beats = new java.util.HashSet<String>()
    {
        // Plain HashSet add plus a world-wide announcement (null player); see() wraps this and
        // also calls m_77762_ when the beat is new.
        @Override public boolean add(String beat) { boolean fresh = super.add(beat); if (fresh) announce(null, beat); return fresh; }
    };
    /** Suppresses beat events while reading from NBT. */
    private static boolean loading;
    public boolean aetherTaken;
    public boolean flameSpent;

    public Garden garden = Garden.UNSEEN;
    public @Nullable BlockPos gardenAt;
    public ResourceKey<Level> gardenDim = Level.f_46428_;
    public int gardenFacing;
    public boolean gardenBuilt;
    public String gardenBreach = "";

    /** Per-player story state, by player id. */
    private final Map<UUID, Player> players = new HashMap<>();

    /**
     * Needs a running server, since it goes through the current server's overworld; load is used
     * when saved data exists and the no-argument constructor otherwise.
     */
    public static StoryData get()
    {
        // Always the overworld's storage, so every dimension shares one story.
        ServerLevel overworld = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer().m_129783_();
        return overworld.m_8895_().m_164861_(StoryData::load, StoryData::new, NAME);
    }

    /**
     * Reads through readFromNBT so the loading flag is held for the whole read.
     */
    private static StoryData load(CompoundTag nbt) { StoryData data = new StoryData(); data.readFromNBT(nbt); return data; }

    // ---- Players -------------------------------------------------------

    public Player player(UUID id)
    {
        // Creates and stores a record on first lookup, so even a read-only query adds a player
        // that m_7176_ will save.
        return players.computeIfAbsent(id, k -> { Player p = new Player(); p.beats.owner = k; return p; });
    }

    /**
     * The live map, not a copy; changes to it go straight into what is saved.
     */
    public Map<UUID, Player> players() { return players; }

    // ---- Bonds ----------------------------------------------------------

    /** who is tethered to this player, themself included */
    public List<UUID> fellows(UUID id)
    {
        // Always starts with id itself, even for an unknown player. Other members follow in map
        // order, e.g. B's band {A, B, C} yields B first, then A and C in some order.
        java.util.List<UUID> out = new java.util.ArrayList<>();
        out.add(id);
        Player p = players.get(id);
        if (p == null || p.band == null) return out;
        for (Map.Entry<UUID, Player> e : players.entrySet())
            if (!e.getKey().equals(id) && p.band.equals(e.getValue().band)) out.add(e.getKey());
        return out;
    }

    public boolean fellows(UUID a, UUID b)
    {
        Player pa = players.get(a), pb = players.get(b);
        // True for the same id even if unknown; a player with no band never matches anyone.
        return a.equals(b) || (pa != null && pb != null && pa.band != null && pa.band.equals(pb.band));
    }

    /** Tether two players, merging their bands and the beats those bands share.
     *  Returns false when they were already joined. */
    public boolean bond(UUID a, UUID b)
    {
        // Same band or same id returns false without changes, so bond(a, a) does nothing.
        if (fellows(a, b)) return false;
        Player pa = player(a), pb = player(b);
        // Prefers a's band, then b's, else a new id. Example: a in band X with y, b in band Z with
        // w; all four end in X.
        UUID band = pa.band != null ? pa.band : pb.band != null ? pb.band : UUID.randomUUID();
        // Everyone in either player's band joins, and all members hold the
        // same shared beat set by reference.
        java.util.List<Player> members = new java.util.ArrayList<>();
        // Members are collected before any band field is overwritten, since matching relies on the
        // old band ids.
        for (Player p : players.values())
            if (p == pa || p == pb || (pa.band != null && pa.band.equals(p.band)) || (pb.band != null && pb.band.equals(p.band)))
                members.add(p);
        // A plain union, so merging posts no beat events.
        java.util.Set<String> shared = new java.util.HashSet<>();
        for (Player p : members) shared.addAll(p.beats.shared);
        for (Player p : members) { p.band = band; p.beats.shared = shared; }
        // the band's stance is drawn afresh from its members
        bandStance.remove(band);
        settleStances();
        m_77762_();
        return true;
    }

    /** Part a player from their band; a band left with one member dissolves. */
    public boolean part(UUID id)
    {
        // An unbanded or unknown player returns false.
        Player p = players.get(id);
        if (p == null || p.band == null) return false;
        UUID band = p.band;
        p.band = null;
        // a private copy, so the members staying behind keep their own set intact
        p.beats.shared = new java.util.HashSet<>(p.beats.shared);
        java.util.List<Player> rest = new java.util.ArrayList<>();
        for (Player o : players.values()) if (band.equals(o.band)) rest.add(o);
        // A sole remaining member is unbanded, given a private set, and its stance entry is
        // dropped; with two or more left, the band keeps its set and stance. part does not call
        // settleStances.
        if (rest.size() == 1) { rest.get(0).band = null; rest.get(0).beats.shared = new java.util.HashSet<>(rest.get(0).beats.shared); bandStance.remove(band); }
        m_77762_();
        return true;
    }

    /** The warlock stance each band has settled on. */
    private final Map<UUID, Stance> bandStance = new java.util.HashMap<>();

    /**
     * Brings every band's members to one stance with the warlock. A band with no
     * settled stance takes its hardest met stance; a settled band follows the
     * member whose stance moved away from it. Returns whether anything changed.
     */
    public boolean settleStances()
    {
        java.util.Map<UUID, java.util.List<Player>> bands = new java.util.HashMap<>();
        // Groups members by band id; unbanded players take no part.
        for (Player p : players.values()) if (p.band != null) bands.computeIfAbsent(p.band, k -> new java.util.ArrayList<>()).add(p);
        // dissolved bands drop their stance
        bandStance.keySet().retainAll(bands.keySet());
        boolean changed = false;
        for (java.util.Map.Entry<UUID, java.util.List<Player>> e : bands.entrySet())
        {
            // With no settled stance, the member with the highest non-UNMET ordinal leads; ties
            // keep the first found. With a settled stance, the last member whose stance differs
            // from it leads. Example: unsettled TRUCE and BETRAYED gives BETRAYED; settled RIVAL
            // with a member at ALLY moves the band to ALLY.
            Stance was = bandStance.get(e.getKey());
            Player lead = null;
            for (Player p : e.getValue())
                if (was == null ? p.warlock != Stance.UNMET
                                && (lead == null || p.warlock.ordinal() > lead.warlock.ordinal())
                                : p.warlock != was) lead = p;
            // No lead means all members are UNMET or all match the settled stance; an unsettled
            // band then settles on its first member's stance, e.g. UNMET, so the next member to
            // move leads it.
            if (lead == null) { bandStance.putIfAbsent(e.getKey(), e.getValue().get(0).warlock); continue; }
            // the lead's stance and trust carry to every other member
            bandStance.put(e.getKey(), lead.warlock);
            // Stance and trust are copied together; a member already matching both is left alone
            // and does not count as a change.
            for (Player p : e.getValue())
                if (p != lead && (p.warlock != lead.warlock || p.trust != lead.trust))
                {
                    // a truce adopted from the band starts fresh
                    if (lead.warlock == Stance.TRUCE && p.warlock != Stance.TRUCE) { p.truceMask = -1; p.betrayalAt = -1L; }
                    p.warlock = lead.warlock; p.trust = lead.trust; changed = true;
                }
        }
        if (changed) m_77762_();
        return changed;
    }

    public boolean seen(String beat) { return beats.contains(beat); }

    public boolean see(String beat)
    {
        boolean fresh = beats.add(beat);
        if (fresh) m_77762_();
        return fresh;
    }

    /**
     * Tests bit keeper of linesFound, e.g. 5 (binary 101) has keepers 0 and 2. Java takes the
     * shift distance mod 32, so keeper 32 tests bit 0.
     */
    public boolean found(int keeper) { return (linesFound & (1 << keeper)) != 0; }

    /** Resets the whole story to its start, players included. */
    public void forget()
    {
        // Clearing sets posts no events. players.clear() drops every Player record, bands
        // included.
        oath = Oath.DORMANT; leaksFrom = nextLeak = reopenAt = -1L; leaks = misses = spoken = linesFound = taken = 0;
        ragna = barrow = village = null; barrowFacing = 0; innerOpen = outerOpen = dressed = false; wardLit = true;
        lead = null; beats.clear(); flameSpent = aetherTaken = false;
        garden = Garden.UNSEEN; gardenAt = null; gardenDim = Level.f_46428_; gardenFacing = 0; gardenBuilt = false; gardenBreach = "";
        players.clear(); bandStance.clear();
        m_77762_();
    }

    /**
     * finally clears the flag even if read throws; otherwise every later beat would stay silent.
     */
    private void readFromNBT(CompoundTag nbt) { loading = true; try { read(nbt); } finally { loading = false; } }
    private void read(CompoundTag nbt)
    {
        int oathIndex = nbt.m_128451_("oath");
        // A missing key reads as 0, which is DORMANT as well.
        oath = oathIndex >= 0 && oathIndex < Oath.values().length ? Oath.values()[oathIndex] : Oath.DORMANT;
        leaksFrom = nbt.m_128441_("leaksFrom") ? nbt.m_128454_("leaksFrom") : -1L;
        nextLeak = nbt.m_128441_("nextLeak") ? nbt.m_128454_("nextLeak") : -1L;
        leaks = nbt.m_128451_("leaks"); taken = nbt.m_128451_("taken");
        village = nbt.m_128441_("village") ? BlockPos.m_122022_(nbt.m_128454_("village")) : null;
        barrow = nbt.m_128441_("barrow") ? BlockPos.m_122022_(nbt.m_128454_("barrow")) : null;
        barrowFacing = nbt.m_128451_("barrowFacing");
        ragna = nbt.m_128441_("ragna") ? BlockPos.m_122022_(nbt.m_128454_("ragna")) : null;
        dressed = nbt.m_128471_("dressed");
        linesFound = nbt.m_128451_("linesFound"); spoken = nbt.m_128451_("spoken"); misses = nbt.m_128451_("misses");
        outerOpen = nbt.m_128471_("outerOpen"); innerOpen = nbt.m_128471_("innerOpen");
        // Missing key means lit, matching the field's default.
        wardLit = !nbt.m_128441_("wardLit") || nbt.m_128471_("wardLit");
        reopenAt = nbt.m_128441_("reopenAt") ? nbt.m_128454_("reopenAt") : -1L;
        lead = nbt.m_128403_("lead") ? nbt.m_128342_("lead") : null;
        // List type 8 holds string tags. readSet clears the set before filling it, and the adds
        // stay silent under loading.
        readSet(nbt.m_128437_("beats", 8), beats);
        aetherTaken = nbt.m_128471_("aetherTaken"); flameSpent = nbt.m_128471_("flameSpent");
        int gardenIndex = nbt.m_128451_("garden");
        garden = gardenIndex >= 0 && gardenIndex < Garden.values().length ? Garden.values()[gardenIndex] : Garden.UNSEEN;
        gardenAt = nbt.m_128441_("gardenAt") ? BlockPos.m_122022_(nbt.m_128454_("gardenAt")) : null;
        gardenDim = Dimensions.read(nbt, "gardenDim");
        gardenFacing = nbt.m_128451_("gardenFacing"); gardenBuilt = nbt.m_128471_("gardenBuilt");
        gardenBreach = nbt.m_128461_("gardenBreach");

        // Cleared first so players absent from the save do not survive a reload.
        players.clear();
        ListTag list = nbt.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag tag = list.m_128728_(i);
            // Entries without an id are skipped.
            if (!tag.m_128403_("id")) continue;
            // player() sets the beats' owner to this id before the beats are filled.
            Player p = player(tag.m_128342_("id"));
            // Each Beats routes the beats into shared or own. Until the merge below, every member
            // holds its own separate shared set.
            readSet(tag.m_128437_("beats", 8), p.beats);
            int stanceIndex = tag.m_128451_("warlock");
            p.warlock = stanceIndex >= 0 && stanceIndex < Stance.values().length ? Stance.values()[stanceIndex] : Stance.UNMET;
            p.trust = tag.m_128451_("trust"); p.aether = tag.m_128471_("aether");
            p.truceMask = tag.m_128451_("truceMask");
            p.betrayalAt = tag.m_128441_("betrayalAt") ? tag.m_128454_("betrayalAt") : -1L;
            p.devotion = tag.m_128451_("devotion"); p.offerings = tag.m_128451_("offerings"); p.sacrifices = tag.m_128451_("sacrifices");
            p.spurned = tag.m_128451_("spurned");
            p.demandLeft = tag.m_128451_("demandLeft"); p.demandKind = tag.m_128451_("demandKind");
            p.demandBy = tag.m_128441_("demandBy") ? tag.m_128454_("demandBy") : -1L;
            p.demandRace = tag.m_128471_("demandRace"); p.wronged = tag.m_128471_("wronged");
            p.nextVisit = tag.m_128441_("nextVisit") ? tag.m_128454_("nextVisit") : -1L;
            p.deathLook = tag.m_128441_("deathLook") ? tag.m_128451_("deathLook") : -1;
            p.deathRot = tag.m_128451_("deathRot");
            p.band = tag.m_128403_("band") ? tag.m_128342_("band") : null;
        }
        // Each member loads a private copy of the shared beats; merge them back
        // into one set per band, held by reference by every member.
        java.util.Map<UUID, java.util.Set<String>> shared = new java.util.HashMap<>();
        // A band's set is the union of all its members' saved shared beats, so a beat stored under
        // any one member reaches them all.
        for (Player p : players.values()) if (p.band != null)
        {
            java.util.Set<String> set = shared.computeIfAbsent(p.band, k -> new java.util.HashSet<>());
            set.addAll(p.beats.shared);
            p.beats.shared = set;
        }
        // not saved; the next settleStances rebuilds it
        bandStance.clear();
    }

    /**
     * Nullable positions and lead are left out when null, and read turns their absence back into
     * null. The -1 long sentinels are always written. Enums are stored by ordinal.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag nbt)
    {
        nbt.m_128405_("oath", oath.ordinal());
        nbt.m_128356_("leaksFrom", leaksFrom);
        nbt.m_128356_("nextLeak", nextLeak);
        nbt.m_128405_("leaks", leaks); nbt.m_128405_("taken", taken);
        if (village != null) nbt.m_128356_("village", village.m_121878_());
        if (barrow != null) nbt.m_128356_("barrow", barrow.m_121878_());
        nbt.m_128405_("barrowFacing", barrowFacing);
        if (ragna != null) nbt.m_128356_("ragna", ragna.m_121878_());
        nbt.m_128379_("dressed", dressed);
        nbt.m_128405_("linesFound", linesFound); nbt.m_128405_("spoken", spoken); nbt.m_128405_("misses", misses);
        nbt.m_128379_("outerOpen", outerOpen); nbt.m_128379_("innerOpen", innerOpen);
        nbt.m_128379_("wardLit", wardLit);
        nbt.m_128356_("reopenAt", reopenAt);
        if (lead != null) nbt.m_128362_("lead", lead);
        nbt.m_128365_("beats", writeSet(beats));
        nbt.m_128379_("aetherTaken", aetherTaken); nbt.m_128379_("flameSpent", flameSpent);
        nbt.m_128405_("garden", garden.ordinal());
        if (gardenAt != null) nbt.m_128356_("gardenAt", gardenAt.m_121878_());
        Dimensions.write(nbt, "gardenDim", gardenDim);
        nbt.m_128405_("gardenFacing", gardenFacing); nbt.m_128379_("gardenBuilt", gardenBuilt);
        nbt.m_128359_("gardenBreach", gardenBreach);

        ListTag list = new ListTag();
        for (Map.Entry<UUID, Player> e : players.entrySet())
        {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("id", e.getKey());
            Player p = e.getValue();
            // Iterates the Beats view, so each member's list holds the band's shared beats plus
            // their own; read merges the duplicates back.
            tag.m_128365_("beats", writeSet(p.beats));
            tag.m_128405_("warlock", p.warlock.ordinal()); tag.m_128405_("trust", p.trust);
            tag.m_128379_("aether", p.aether);
            tag.m_128405_("truceMask", p.truceMask);
            tag.m_128356_("betrayalAt", p.betrayalAt);
            tag.m_128405_("devotion", p.devotion); tag.m_128405_("offerings", p.offerings); tag.m_128405_("sacrifices", p.sacrifices);
            tag.m_128405_("spurned", p.spurned);
            tag.m_128405_("demandLeft", p.demandLeft); tag.m_128405_("demandKind", p.demandKind);
            tag.m_128356_("demandBy", p.demandBy);
            tag.m_128379_("demandRace", p.demandRace); tag.m_128379_("wronged", p.wronged);
            tag.m_128356_("nextVisit", p.nextVisit);
            tag.m_128405_("deathLook", p.deathLook);
            tag.m_128405_("deathRot", p.deathRot);
            // Only banded players get a band key; read leaves the others at null.
            if (p.band != null) tag.m_128362_("band", p.band);
            list.add(tag);
        }
        nbt.m_128365_("players", list);
        return nbt;
    }

    /**
     * Clears the target first, so the result holds exactly the listed strings, added through the
     * target's own add routing.
     */
    private static void readSet(ListTag list, Set<String> into)
    {
        into.clear();
        for (int i = 0; i < list.size(); i++) into.add(list.m_128778_(i));
    }

    /**
     * Entries follow set iteration order, which is unspecified.
     */
    private static ListTag writeSet(Set<String> set)
    {
        ListTag list = new ListTag();
        for (String s : set) list.add(StringTag.m_129297_(s));
        return list;
    }
}
