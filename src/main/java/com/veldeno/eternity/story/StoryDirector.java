/*
 * A single server-side director runs the story: it owns one object per story thread, passes game
 * events and calls from the rest of the mod to them, and keeps the conversation each player is in.
 * Each server tick at the END phase it ticks every conversation and drops players that fell out,
 * ticks the threads in a fixed order, then advances the forms demo. Every 40 ticks it settles
 * stances and resends the state of any player whose journal text has changed. StoryData is loaded
 * on first use and cached until reset; sendState packs what the story remembers, with the journal,
 * into one tag per client.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.entity.EntityDraugr;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.world.ChampionData;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.Dimensions;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.EternityData;
import com.veldeno.eternity.world.GrandmasterData;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.SovereignData;
import com.veldeno.eternity.world.TribunalDirector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Runs the story: each of its threads, the conversations players are in, and
 * what each client is told the story remembers.
 */
public final class StoryDirector {
    /**
     * The one instance; the constructor is private, so every event subscriber and every thread
     * shares these maps and this cached data.
     */
    public static final StoryDirector INSTANCE = new StoryDirector();

    /**
     * Each thread is handed this director so it can reach the shared conversations, data and
     * helpers; onServerTick, reset and interact call them in fixed orders, so moving a call
     * changes which thread acts first.
     */
    final Oath oath = new Oath(this);
    final VaultStory vault = new VaultStory(this);
    final Presence presence = new Presence(this);
    final Obsession obsession = new Obsession(this);
    final Betrayal betrayal = new Betrayal(this);
    final Reckoning reckoning = new Reckoning(this);
    final Aftermath aftermath = new Aftermath(this);
    final Arena arena = new Arena(this);
    final Glass glass = new Glass(this);
    final Garden garden = new Garden(this);
    final Sovereign sovereign = new Sovereign(this);
    final MagusFight magusFight = new MagusFight(this);
    final Companion companion = new Companion(this);
    /** what each player is in conversation with, if anything */
    private final Map<UUID, Talk> talks = new HashMap<>();

    /** the entity set up by the pose command, if there is one */
    @Nullable private Entity posed;
    /** forms command: the npc walked through its stages, and when it began */
    private EntityNorse forms;
    /**
     * The value of ticks when the current forms run began; tickForms measures elapsed ticks from
     * here, and the tear command backdates it so the run starts just short of the tear.
     */
    private long formsAt;
    /**
     * Nine stages of FORM_TICKS fit before this point: stages fire at 100 to 800, setting rot 0 to
     * 7, and the tear comes at 900.
     */
    private static final int FORMS_TEAR = 900;    // torn out from here
    /**
     * 270 ticks after the tear; the npc is removed FORM_TICKS after this, at 1270.
     */
    private static final int FORMS_SKULL = 1170;  // the skull from here
    /**
     * Stage length in server ticks, counted by ticks, which rises by one per server tick.
     */
    private static final int FORM_TICKS = 100;    // 5 s per stage
    /** answers queued for the next question, by choice number */
    private final Map<UUID, java.util.ArrayDeque<Integer>> presets = new HashMap<>();

    /**
     * Pops the oldest answer queued by the answer command, or null when none is queued, since
     * ArrayDeque.poll gives null on an empty queue; an emptied queue stays in the map.
     */
    @Nullable Integer takePreset(ServerPlayer player) {
        java.util.ArrayDeque<Integer> q = presets.get(player.m_20148_());
        return q == null ? null : q.poll();
    }
    /** scenes each player has finished */
    private final Map<UUID, java.util.Set<Integer>> scenesDone = new HashMap<>();
    /**
     * Null until data() first loads it, and set back to null by reset so the next call loads it
     * again.
     */
    @Nullable private StoryData data;
    /**
     * Counts server ticks seen at END with a level present; reset does not zero it, and the ten-
     * and forty-tick schedules and the forms timing all read it.
     */
    private long ticks;

    /**
     * Private so INSTANCE stays the only director.
     */
    private StoryDirector() {}

    /**
     * Copies the conversations into a set first, so a Talk shared by several players is stopped
     * once. It leaves presets, the posed and forms entities and the tick count as they are, and
     * then has every thread clear its own state.
     */
    public void reset() {
        for (Talk t : new HashSet<>(talks.values())) t.stop(null);
        talks.clear();
        scenesDone.clear();
        sceneTalks.clear();
        data = null;
        oath.reset();
        vault.reset();
        presence.reset();
        obsession.reset();
        betrayal.reset();
        reckoning.reset();
        aftermath.reset();
        arena.reset();
        glass.reset();
        garden.reset();
        sovereign.reset();
        magusFight.reset();
        companion.reset();
        journals.clear();
        Fellowship.reset();
    }

    /**
     * Loads StoryData on first use and caches it; after reset the next call fetches it again.
     */
    StoryData data() {
        return data == null ? data = StoryData.get() : data;
    }

    /**
     * Reads the config on each call, so a changed setting takes effect without a restart.
     */
    public static boolean enabled() {
        return EternityConfig.story.enabled;
    }

    /** True while a set piece is underway; the rest of the story waits for it. */
    boolean setPiece() {
        // Any one of these holds the rest of the story: a Grandmaster event, the Magus fight, a
        // Champion duel, a busy reckoning, Eternity hunting or dying, or the Tribunal judging.
        EternityData.Phase eternity = Director.INSTANCE.data().phase;
        return GrandmasterData.get().active()
                || magusFight.underway()
                || ChampionData.get().phase == ChampionData.Phase.DUEL
                || reckoning.busy()
                || eternity == EternityData.Phase.HUNTING
                || eternity == EternityData.Phase.DYING
                || TribunalDirector.INSTANCE.isJudging();
    }

    /** True while nothing new may start because of Eternity. */
    public static boolean eternityWaits() {
        // The WON case waits 1200 ticks from fightSettled: a fight settled at 5000 still holds
        // through 6199 and lets go at 6200. The reckoning hold only counts while the story is
        // enabled.
        SovereignData s = SovereignData.get();
        return s.fight == SovereignData.Fight.FIGHTING
                || s.fight == SovereignData.Fight.LOST
                || s.fight == SovereignData.Fight.TAKEN
                // a won fight holds things a minute longer
                || (s.fight == SovereignData.Fight.WON
                        && now() - s.fightSettled < 1200L)
                || (enabled() && INSTANCE.reckoning.holds());
    }

    /**
     * Reads the game time of the current server's level; a server must be running, as the result
     * is not checked for null.
     */
    static long now() {
        return ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_();
    }

    /**
     * Gives null for a null id, when no server is running, or when the player is not online.
     */
    @Nullable
    static ServerPlayer player(@Nullable UUID id) {
        if (id == null) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(id);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per tick and not twice.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Nothing runs before the server and its level exist.
        if (server == null || server.m_129783_() == null) return;
        ticks++;

        // Reused for each conversation: Talk.tick fills it with the members that fell out.
        List<UUID> dropped = new ArrayList<>();
        // Iterates a copy, so each Talk ticks once even when several players share it, and the map
        // can change during the loop.
        for (Talk t : new LinkedHashSet<>(talks.values())) {
            dropped.clear();
            boolean going = t.tick(dropped);
            // The two-argument remove drops a mapping only while it still points at this Talk, so
            // a player already moved to another conversation keeps it.
            for (UUID id : dropped) talks.remove(id, t);
            if (!going) {
                // A finished conversation is removed from every player still mapped to it, and it
                // gathers nobody.
                talks.values().removeIf(v -> v == t);
                continue;
            }
            // every half second a talk picks up whoever has come near
            if (ticks % 10 == 0L) gather(server, t);
        }

        // The threads tick after the conversations, so they see this tick's departures and
        // endings.
        oath.tick(server);
        vault.tick(server);

        presence.tick(server);
        obsession.tick(server);
        betrayal.tick(server);
        reckoning.tick(server);
        aftermath.tick(server);
        arena.tick(server);
        glass.tick(server);
        garden.tick(server);
        sovereign.tick(server);
        magusFight.tick(server);
        // The Magus fight's follow-up runs straight after its own tick and before the companion.
        magusFight.tickAfter();
        companion.tick(server);
        // The forms demo advances once per server tick.
        tickForms();

        // Every 40 ticks, that is every two seconds.
        if (ticks % 40 == 0L) {
            data().settleStances();
            // the journal is only sent out when it has changed
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                // The journal text last sent to this player; null when they have never been sent
                // one, or after reset clears the map.
                String was = journals.get(p.m_20148_());
                CompoundTag journal = Journal.of(this, p);
                // Compares the text of a freshly built journal with the one last sent; sendState
                // builds the journal again and stores its text, so an unchanged journal sends
                // nothing.
                if (was == null || !was.equals(journal.toString())) sendState(p);
                // A missing chapter key reads as an empty string, so fellowship offers only reach
                // players whose journal has a chapter, and only while the story is enabled.
                if (enabled() && !journal.m_128461_("chapter").isEmpty())
                    Fellowship.offer(server, p);
            }
        }
    }

    /**
     * forms command: the npc rots by a stage every five seconds, is torn out
     * at FORMS_TEAR, becomes the skull at FORMS_SKULL and is gone a stage later.
     */
    private void tickForms() {
        // Does nothing unless a forms or tear command has set up an npc.
        EntityNorse d = forms;
        if (d == null) return;
        // Ticks since the run began; the tear command starts it at 870.
        long held = ticks - formsAt;
        // An npc already removed from the world ends the run.
        if (d.m_213877_()) { forms = null; return; }
        // From 1270 on: particles and a sound at body height, then the npc is removed and the run
        // ends.
        if (held >= FORMS_SKULL + FORM_TICKS) {
            ((ServerLevel) d.m_9236_()).m_8767_(ParticleTypes.f_123755_,
                    d.m_20185_(), d.m_20186_() + 1.0, d.m_20189_(), 60, 0.3, 0.9, 0.3, 0.02);
            d.m_9236_().m_6263_(null, d.m_20185_(), d.m_20186_() + 1.0, d.m_20189_(),
                    SoundEvents.f_12052_, SoundSource.NEUTRAL, 1.2f, 0.5f);
            d.m_146870_();
            forms = null;
        } else if (held == FORMS_SKULL) {
            d.shapeshift(1);                 // the skull
        } else if (held == FORMS_TEAR) {
            d.tear();
        } else if (held < FORMS_TEAR && held % FORM_TICKS == 0) {
            int step = (int) (held / FORM_TICKS);
            if (step > 0) {
                d.setRot(step - 1);
                d.shapeshift(9);
            }
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs for each player at the START phase of their tick.
        if (event.phase == TickEvent.Phase.START) Sovereign.catchFalling(event.player);
    }

    /**
     * Last journal text sent per player, compared every 40 ticks; reset clears it, so everyone is
     * resent on the next pass.
     */
    private final Map<UUID, String> journals = new HashMap<>();

    // ------------------------------------------------------------------
    // Conversation
    // ------------------------------------------------------------------

    /** start (or take over) a conversation with one player */
    public void talk(ServerPlayer player, Talk talk) {
        // put hands back the player's previous conversation. If it was another one, a shared one
        // just loses the player, and one they were alone in is stopped.
        Talk was = talks.put(player.m_20148_(), talk);
        if (was != null && was != talk) {
            if (was.members.size() > 1) was.leave(player.m_20148_());
            else was.stop(player);
        }
        // Nearby players are gathered at once, not at the next ten-tick pass.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) gather(server, talk);
    }

    /** Bring everyone standing near a conversation, and not in one, into it. */
    private void gather(MinecraftServer server, Talk t) {
        // A conversation without a center gathers nobody.
        Entity c = t.center();
        if (c == null) return;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_9236_().m_46472_() != c.m_9236_().m_46472_() || p.m_5833_()) continue;
            // A player already in any conversation is never pulled into another; the distance must
            // be under the talk's reach.
            if (talks.containsKey(p.m_20148_()) || p.m_20270_(c) >= t.reach) continue;
            talks.put(p.m_20148_(), t);
            t.join(p);
        }
    }

    /** Pull a player into a conversation, leaving whatever they were in. */
    void draw(Talk talk, ServerPlayer player) {
        // Unlike talk, a sole previous conversation is abandoned rather than stopped, and nobody
        // nearby is gathered.
        Talk was = talks.get(player.m_20148_());
        if (was == talk) return;
        if (was != null) {
            if (was.members.size() > 1) was.leave(player.m_20148_());
            else was.abandon(player);
        }
        talks.put(player.m_20148_(), talk);
        talk.join(player);
    }

    /** Draw the player's fellows in the same dimension into a conversation. */
    void drawFellows(Talk talk, ServerPlayer player) {
        // fellowship includes the player, who is skipped here; only fellows in the same dimension
        // are drawn.
        for (ServerPlayer p : fellowship(player)) {
            if (p == player) continue;
            if (p.m_9236_().m_46472_() != player.m_9236_().m_46472_() || p.m_5833_()) continue;
            draw(talk, p);
        }
    }

    /** the online members of the player's fellowship, themselves included */
    List<ServerPlayer> fellowship(ServerPlayer player) {
        // Fellows come from StoryData; the player's own id resolves to the given object, and
        // offline fellows are left out.
        List<ServerPlayer> out = new ArrayList<>();
        for (UUID id : data().fellows(player.m_20148_())) {
            ServerPlayer p = id.equals(player.m_20148_()) ? player : player(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Bond everyone in the list to the first of them, telling the fellowship of each new bond. */
    void together(List<ServerPlayer> players) {
        // Needs at least two players and fellowships enabled in the config.
        if (players.size() < 2 || !EternityConfig.story.fellowships) return;
        StoryData d = data();
        ServerPlayer first = players.get(0);
        for (ServerPlayer p : players) {
            // Only a bond for which bond returns true is announced; the first player is never
            // bonded to themselves.
            if (p == first || !d.bond(first.m_20148_(), p.m_20148_())) continue;
            // The fellowship is read after the bond, and each member gets the message and a fresh
            // state.
            for (ServerPlayer each : fellowship(first)) {
                each.m_213846_(Fellowship.joined(p, first, each));
                sendState(each);
            }
            // The fellowship is refreshed once per announced bond.
            Fellowship.refresh(first.m_20194_());
        }
    }

    /** Set a beat for the player's whole party. */
    void mark(ServerPlayer player, String beat) {
        // The beat goes to every party member, then the data is marked dirty once so it is saved.
        StoryData d = data();
        for (ServerPlayer p : party(player)) d.player(p.m_20148_()).beats.add(beat);
        d.m_77762_();
    }

    /** the players a sequence belongs to — everyone talking with you, or yourself */
    List<ServerPlayer> party(ServerPlayer player) {
        // A player in no conversation gets a party of just themselves; present() supplies the
        // members of one.
        Talk t = talks.get(player.m_20148_());
        List<ServerPlayer> out = t == null ? new ArrayList<>() : t.present();
        if (!out.contains(player)) out.add(player);
        return out;
    }

    public boolean talking(Player player) {
        // True while the player is mapped to any conversation.
        return talks.containsKey(player.m_20148_());
    }

    /** finish whatever this player is in */
    void cut(ServerPlayer player) {
        // Ends the whole conversation, not just this player's part in it.
        Talk was = talks.get(player.m_20148_());
        if (was != null) cut(was);
    }

    /** End a whole conversation, for everyone in it. */
    void cut(Talk t) {
        // stop(null) names no player, and afterwards every mapping to the Talk is removed.
        t.stop(null);
        talks.values().removeIf(v -> v == t);
    }

    /** Quietly end a player's conversation from outside it. */
    public void hush(ServerPlayer player) {
        // abandon is used in place of stop, yet every player mapped to the Talk is still released,
        // so it ends for all of them.
        Talk was = talks.get(player.m_20148_());
        if (was != null) {
            was.abandon(player);
            talks.values().removeIf(v -> v == was);
        }
    }

    /** say a line to one player */
    static void line(ServerPlayer to, Entity at, byte who, int entity, String text) {
        // A plain line, not stage direction.
        line(to, at, who, entity, text, false);
    }

    static void line(ServerPlayer to, Entity at, byte who, int entity, String text, boolean action) {
        line(Collections.singletonList(to), at, who, entity, text, action);
    }

    /**
     * Say a line to several players, and to anyone else within 32 blocks of
     * the speaker. {@code action} marks it as stage direction.
     */
    static void line(List<ServerPlayer> to, Entity at, byte who, int entity, String text, boolean action) {
        // The message is built once; the action flag goes into its tag before any copy is sent.
        MsgStory msg = MsgStory.line(who, entity, text);
        if (action) msg.tag.m_128379_("a", true);
        for (ServerPlayer p : to) EternityNetwork.send(msg, p);
        // Bystanders within 32 blocks hear it even when they are in another conversation, unlike
        // shout, which skips them.
        for (Player other : at.m_9236_().m_6907_()) {
            if (to.contains(other) || !(other instanceof ServerPlayer watcher)) continue;
            if (other.m_20270_(at) >= 32) continue;
            EternityNetwork.send(msg, watcher);
        }
    }

    /**
     * Say something to whoever is within range and not in a conversation,
     * leaving the foreground to whatever was already there.
     */
    public static boolean shout(Entity at, byte who, int entity, String text, double range) {
        // False when the story is off or the entity is in a client-side level.
        if (!enabled() || at.m_9236_().f_46443_) return false;
        MsgStory msg = MsgStory.line(who, entity, text);
        msg.tag.m_128379_("a", true);
        for (Player other : at.m_9236_().m_6907_()) {
            if (!(other instanceof ServerPlayer p)) continue;
            // Players out of range or in a conversation are skipped, which leaves their foreground
            // alone.
            if (other.m_20270_(at) >= range || INSTANCE.talking(other)) continue;
            EternityNetwork.send(msg, p);
        }
        // True even when nobody was in range to hear.
        return true;
    }

    /**
     * type 0 is a vote, 1 a finished scene, 2 and 3 the oath's reaches, 4 a skip and 5 the Magus
     * fight press; other types do nothing.
     */
    public void act(ServerPlayer player, byte type, int id, int value) {
        if (type == 0) {
            Talk t = talks.get(player.m_20148_());
            // A vote counts only when its id matches the current conversation, so an answer to an
            // earlier question is ignored.
            if (t != null && t.id == id) t.vote(player, value);
        } else if (type == 2) {
            oath.reachForCube(player);
        } else if (type == 3) {
            oath.reachForVision(player);
        } else if (type == 4) {
            Talk t = talks.get(player.m_20148_());
            if (t != null) t.skip(player);
        } else if (type == 5) {
            magusFight.press(player);
        } else if (type == 1) {
            // Records the finished scene by number for this player.
            scenesDone.computeIfAbsent(player.m_20148_(), k -> new HashSet<>()).add(id);
        }
    }

    /**
     * Set a scripted scene rolling for the player's whole party, remembering
     * which conversation it belongs to.
     */
    void scene(ServerPlayer player, int scene, Vec3 a, Vec3 b) {
        // Effect type 5 carries both points and the scene number.
        MsgStory msg = MsgStory.fx((byte) 5, a, b, scene);
        Talk t = talks.get(player.m_20148_());
        if (t != null) {
            // Binds the scene to the conversation so sceneDone can check its members; without a
            // conversation any earlier binding is dropped.
            t.playing(msg);
            sceneTalks.put(scene, t);
        } else {
            sceneTalks.remove(scene);
        }
        for (ServerPlayer p : party(player)) {
            // Clears an earlier finish of this scene for each party member, so a replay waits for
            // a new one.
            Set<Integer> done = scenesDone.get(p.m_20148_());
            if (done != null) done.remove(scene);
            EternityNetwork.send(msg, p);
        }
    }

    /**
     * Example: scene 3 is played in a conversation with A and B; once B's client reports it,
     * sceneDone for A is true as well.
     */
    boolean sceneDone(ServerPlayer player, int scene) {
        // a scene is done for a conversation once any of its members has finished it
        if (sawScene(player.m_20148_(), scene)) return true;
        Talk t = sceneTalks.get(scene);
        if (t != null) for (UUID id : t.members) if (sawScene(id, scene)) return true;
        return false;
    }

    private boolean sawScene(UUID player, int scene) {
        Set<Integer> done = scenesDone.get(player);
        return done != null && done.contains(scene);
    }

    /**
     * Scene number to the conversation that last played it; only reset clears it.
     */
    private final Map<Integer, Talk> sceneTalks = new HashMap<>();

    public void touchSleeper(ServerPlayer player, BlockPos foot) {
        // The pod is only read by a player who is not in a conversation.
        if (!talking(player)) sovereign.readPod(player, foot);
    }

    // ------------------------------------------------------------------
    // Interaction
    // ------------------------------------------------------------------

    public void interact(ServerPlayer player, EntityNorse npc) {
        // betrayal is asked first, even while the player is in a conversation; everything after it
        // waits until they are not.
        if (betrayal.raised(player, npc)) return;
        if (talking(player)) return; // finish what you are in before asking another question

        if ("sleeper".equals(npc.role)) {
            // A sleeper reads the pod at the block the npc stands in.
            sovereign.readPod(player, BlockPos.m_274561_(npc.m_20185_(), npc.m_20186_(), npc.m_20189_()));
            return;
        }
        // The first thread that claims the npc wins; presence answers whatever the others leave.
        if (aftermath.interact(player, npc)) return;
        if (oath.interact(player, npc)) return;
        if (vault.interact(player, npc)) return;
        if (arena.interact(player, npc)) return;
        if (garden.interact(player, npc)) return;
        presence.interact(player, npc);
    }


    public void struck(ServerPlayer player, EntityNorse npc) {
        // Only the oath reacts to a player striking an npc.
        oath.struck(player, npc);
    }

    public void draugrStruck(EntityDraugr draugr, EntityNorse npc) {
        // A draugr striking an npc goes to the oath too.
        oath.draugrStruck(draugr, npc);
    }

    public void readStone(ServerPlayer player, BlockPos pos, int stone) {
        // Players in a conversation cannot read stones.
        if (talking(player)) return;
        // the carving first
        EternityNetwork.send(MsgStory.line((byte) 7, -1, Stones.carved(stone)), player);
        oath.read(player, stone);
    }

    public void touchSeal(ServerPlayer player, BlockPos pos) {
        // Also ignored during a conversation.
        if (!talking(player)) oath.touchSeal(player, pos);
    }

    // ------------------------------------------------------------------
    // Blocks and items
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // HIGH priority; client-side events, non-server players and off-hand clicks are ignored.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        // The vault is asked only when the oath did not take the click; either one cancels the
        // event.
        if (oath.useBlock(player, event.getPos()) || vault.useBlock(player, event.getPos()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Only the oath handles item use, and there is no hand filter here.
        if (oath.useItem(player, event.getItemStack())) event.setCanceled(true);
    }

    // ------------------------------------------------------------------
    // Death and respawn
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Deaths in client-side levels are ignored.
        if (dead.m_9236_().f_46443_) return;
        // a spared player has not died at all
        if (dead instanceof ServerPlayer p && magusFight.spare(p)) {
            event.setCanceled(true);
            return;
        }
        // Every death is passed to these three threads; the player-only handlers follow.
        vault.died(dead, event.getSource());
        presence.died(dead, event.getSource());
        obsession.killed(dead, event.getSource());
        if (dead instanceof ServerPlayer p) {
            garden.died(p);
            arena.fell(p);
            magusFight.died(p);
        }
    }

    @SubscribeEvent
    public void onDrops(LivingDropsEvent event) {
        // Only a player's drops, and only on the server side, are handed to the garden.
        if (event.getEntity() instanceof ServerPlayer p && !p.m_9236_().f_46443_)
            garden.drops(p, event.getDrops());
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        garden.respawned(player);
        arena.respawned(player);
        magusFight.respawned(player);
        sendState(player);
    }

    public void ticket(ServerPlayer player) {
        companion.ticket(player);
    }

    public void hedgeShattered(ServerPlayer player, BlockPos pos) {
        garden.shattered(player, pos);
    }

    public void frostHedge(Player by, Vec3 from, Vec3 dir, double length, double spread, double burst) {
        garden.frost(by, from, dir, length, spread, burst);
    }

    /**
     * The hedge only counts once it has a position, stands HEDGED and has no breach.
     */
    public boolean nearHedge(Player player) {
        StoryData d = data();
        return d.gardenAt != null && d.garden == StoryData.Garden.HEDGED
                && d.gardenBreach.isEmpty() && nearHedge(d.gardenAt, d.gardenDim, player);
    }

    /**
     * A cylinder around the block's center: radius 35 across, under 24 blocks up or down. Example:
     * middle (100,64,200), entity at (130.5,64,220.5) gives dx 30 and dz 20; 900+400=1300 is over
     * 1225, so it is not near.
     */
    public static boolean nearHedge(BlockPos middle, ResourceKey<Level> dim, Entity entity) {
        double dx = entity.m_20185_() - middle.m_123341_() - 0.5, dz = entity.m_20189_() - middle.m_123343_() - 0.5;
        double r = 35;
        return entity.m_9236_().m_46472_() == dim
                && dx * dx + dz * dz < r * r
                && Math.abs(entity.m_20186_() - middle.m_123342_()) < 24;
    }

    public boolean rewriteHedge(Player player) {
        // Short-circuit: the garden is only asked to rewrite for a server player near an intact
        // hedge.
        return player instanceof ServerPlayer p && nearHedge(player) && garden.rewrite(p);
    }

    public boolean reapGarden(Player player) {
        // The same guard as rewriteHedge before the garden reaps.
        return player instanceof ServerPlayer p && nearHedge(player) && garden.reap(p);
    }

    @SubscribeEvent
    public void onPunch(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer player)) return;
        // A punch the garden takes is cancelled.
        if (garden.punch(player, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public void onTarget(LivingChangeTargetEvent event) {
        // a mob that obsession spares the player with does not turn on them
        if (event.getNewTarget() instanceof ServerPlayer target && event.getEntity() instanceof Mob
                && !event.getEntity().m_9236_().f_46443_ && obsession.spares(event.getEntity(), target)) {
            // Clears the event's new target and one more value on the entity, then returns so the
            // vault check is not reached.
            event.setNewTarget(null);
            event.getEntity().m_6703_(null);
            return;
        }
        // mobs the vault tells to ignore a player leave them be — draugr excepted
        if (event.getNewTarget() instanceof ServerPlayer p && !event.getEntity().m_9236_().f_46443_
                && event.getEntity() instanceof Mob m && !(event.getEntity() instanceof EntityDraugr)
                && vault.ignores(m, p)) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public void onAttacked(LivingAttackEvent event) {
        // An attack on a player whose damage source's entity is spared by obsession is cancelled
        // outright.
        if (event.getEntity() instanceof ServerPlayer target
                && event.getSource().m_7639_() instanceof LivingEntity source
                && !source.m_9236_().f_46443_ && obsession.spares(source, target)) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------
    // Login, logout, state
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Inheritance comes first, so the state sent below already holds any story taken over.
            inherit(player);
            vault.caughtUp(player);
            sendState(player);
        }
    }

    /**
     * On an unpublished server with at most one player online, a player with
     * no story of their own takes over that of the world's only other player
     * who has one.
     */
    private void inherit(ServerPlayer player) {
        // Stops on a published server or when more than one player is online.
        MinecraftServer server = player.m_20194_();
        if (server == null || server.m_6982_() || server.m_6846_().m_11309_() > 1) return;
        StoryData d = data();
        StoryData.Player mine = d.players().get(player.m_20148_());
        // A player keeps their own record once it has any beat or a Warlock stance other than
        // UNMET.
        if (mine != null && (!mine.beats.isEmpty() || mine.warlock != StoryData.Stance.UNMET)) return;
        UUID only = null;
        // Seeks the single other record with a story; a second one ends the search with no change.
        for (Map.Entry<UUID, StoryData.Player> e : d.players().entrySet()) {
            if (e.getKey().equals(player.m_20148_())) continue;
            if (e.getValue().beats.isEmpty() && e.getValue().warlock == StoryData.Stance.UNMET) continue;
            if (only != null) return; // more than one player has a story here
            only = e.getKey();
        }
        if (only == null) return;
        // Moves the record: the other key is removed and its data is stored under this player.
        // Example: A's story, and B alone online with an empty record, gives B A's story and
        // leaves A with none.
        d.players().put(player.m_20148_(), d.players().remove(only));
        d.m_77762_();
        Eternity.LOG.info("{} takes up the story of this world's only other player ({}).",
                player.m_7755_().getString(), only);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the leaving player's mapping is removed; a shared conversation keeps going for the
        // others, and one they were alone in is abandoned.
        Talk t = talks.remove(event.getEntity().m_20148_());
        if (t != null) {
            if (t.members.size() > 1) t.leave(event.getEntity().m_20148_());
            else t.abandon(null);
        }
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Entering the vault and coming out of it are told to the vault; state is resent on any
        // change.
        if (event.getTo() == OdinsVault.dimension()) vault.entered(player);
        else if (event.getFrom() == OdinsVault.dimension()) vault.caughtUp(player);
        sendState(player);
    }

    /** Tell the client what the story remembers. */
    public void sendState(ServerPlayer player) {
        // Builds the whole client state: flags, barrow, ward, home, garden ticking, hedge and
        // journal.
        StoryData d = data();
        CompoundTag tag = new CompoundTag();
        // player() is used for this player's record, which other parts of this class read directly
        // without a null check.
        StoryData.Player p = d.player(player.m_20148_());
        tag.m_128379_("aether", p.aether);
        tag.m_128379_("aetherTaken", d.aetherTaken);
        tag.m_128379_("flameSpent", d.flameSpent);
        tag.m_128379_("story", enabled());
        if (d.barrow != null) {
            tag.m_128356_("barrow", d.barrow.m_121878_());
            tag.m_128405_("facing", d.barrowFacing);
        }
        // The ward is only reported lit when there is a barrow.
        tag.m_128379_("ward", d.wardLit && d.barrow != null);
        tag.m_128405_("spoken", d.spoken);
        // the overworld respawn point, or else the world spawn
        BlockPos home = player.m_8963_() == Level.f_46428_ ? player.m_8961_() : null;
        // A null position from the first branch also falls back to the spawn of the level the
        // player is in.
        if (home == null) home = player.m_9236_().m_220360_();
        tag.m_128356_("home", home.m_121878_());
        tag.m_128379_("ticking", garden.ticking(player));
        StoryData.Garden standing = d.garden;
        // The hedge is sent under the same condition nearHedge uses.
        if (d.gardenAt != null && standing == StoryData.Garden.HEDGED && d.gardenBreach.isEmpty()) {
            tag.m_128356_("hedge", d.gardenAt.m_121878_());
            Dimensions.write(tag, "hedgeDim", d.gardenDim);
        }
        CompoundTag journal = Journal.of(this, player);
        // Recording the text sent lets the forty-tick pass skip unchanged journals.
        journals.put(player.m_20148_(), journal.toString());
        tag.m_128365_("journal", journal);
        EternityNetwork.send(MsgStory.state(tag), player);
    }

    public void sendStateToAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Does nothing when no server is running.
        for (ServerPlayer p : server.m_6846_().m_11314_()) sendState(p);
    }

    public boolean keepsFallen(Entity guard) {
        // The vault alone decides which guards keep their fallen.
        return vault.keepsFallen(guard);
    }

    // ------------------------------------------------------------------
    // Sovereign
    // ------------------------------------------------------------------

    public void sovereignDoor(Player player, BlockPos pos) {
        if (player instanceof ServerPlayer p) sovereign.touchDoor(p, pos);
    }

    public void sovereignConsole(Player player, BlockPos pos) {
        if (player instanceof ServerPlayer p) sovereign.readConsole(p, pos);
    }

    public void sovereignPod(Player player, BlockPos pos) {
        if (player instanceof ServerPlayer p) sovereign.readPod(p, pos);
    }

    // ------------------------------------------------------------------
    // Arena
    // ------------------------------------------------------------------

    public boolean duelBegins(EntityChampion champion, ServerPlayer player) {
        // Straight through to the arena, with its answer.
        return arena.duelBegins(champion, player);
    }

    public boolean planetBreaks(EntityChampion champion, List<ServerPlayer> near) {
        // The arena decides whether the planet breaks.
        return arena.breaks(champion, near);
    }

    public boolean championStranded(EntityChampion champion, List<ServerPlayer> near) {
        // The arena decides whether the Champion is stranded.
        return arena.stranded(champion, near);
    }

    public boolean championDebt(EntityChampion champion, ServerPlayer player) {
        // The arena decides the Champion's debt.
        return arena.debt(champion, player);
    }

    /**
     * True only the first time after death_revealed: the beat is added then, and a second call
     * finds it and returns false.
     */
    public boolean behindThem(UUID player) {
        StoryData.Player p = data().player(player);
        if (!enabled() || !p.seen("death_revealed")) return false;
        if (!p.beats.add("imbalance")) return false;

        data().m_77762_();
        return true;
    }

    /**
     * Fires once per player, after death_revealed, the same way as behindThem.
     */
    public boolean warnOfEternity(ServerPlayer player) {
        StoryData.Player p = data().player(player.m_20148_());
        if (!enabled() || !p.seen("death_revealed")) return false;
        if (!p.beats.add("masters_warned")) return false;

        data().m_77762_();
        return true;
    }

    public void destroyerFell() {
        vault.destroyerFell();
    }

    public boolean magusRisen(ServerPlayer player) {
        // Reads a beat of the player; false while the story is off.
        return enabled() && data().player(player.m_20148_()).seen("magus_risen");
    }

    public boolean magusAfterGame(ServerPlayer player, @Nullable EntityMagus magus, @Nullable EntityAdamWarlock warlock) {
        // Always false while the story is off, before the Magus fight is asked.
        return enabled() && magusFight.afterGame(player, magus, warlock);
    }

    public boolean magusSnatch(ServerPlayer player, EntityMagus magus, @Nullable EntityAdamWarlock warlock) {
        // Also false while the story is off.
        return enabled() && magusFight.snatch(player, magus, warlock);
    }

    public static boolean gauntletRaised(ServerPlayer player) {
        // Static, so it can be asked without the instance.
        return MagusFight.raised(player);
    }

    public boolean magusFightSnap(LivingEntity entity) {
        // Straight to the Magus fight.
        return magusFight.snap(entity);
    }

    public static boolean stonesBroken() {
        // A world-wide beat, not a player's.
        return enabled() && INSTANCE.data().seen("stones_broken");
    }

    public void snapped(LivingEntity entity, boolean broke, boolean culled) {
        if (!enabled()) return;
        // Snaps are ignored while the story is off.
        reckoning.snapped(entity, broke, culled);
    }

    public void judged(ServerPlayer player, boolean stripped, boolean absorbed, boolean acquitted) {
        // Judgements only reach the aftermath while the story is enabled.
        if (enabled()) aftermath.judged(player, stripped, absorbed, acquitted);
    }

    public void eternityFell(boolean contained) {
        // Eternity's fall only reaches the reckoning while enabled.
        if (enabled()) reckoning.eternityFell(contained);
    }

    public static java.util.UUID magusId() {
        // The fixed id the Sovereign thread holds for the Magus.
        return Sovereign.MAGUS_ID;
    }

    public void warlockRefused(ServerPlayer player) {
        if (!enabled()) return;
        // The refusal is saved and sent at once, not at the next journal pass.
        data().player(player.m_20148_()).warlock = StoryData.Stance.REFUSED;
        data().m_77762_();
        sendState(player);
    }

    public boolean holdsAtDoors(ServerPlayer player) {
        // The vault decides who is held at its doors.
        return vault.holdsAtDoors(player);
    }

    public boolean aetherInVault() {
        // Follows the story setting and nothing else.
        return enabled();
    }

    // ------------------------------------------------------------------

    public boolean suppressesVillageTesseracts() {
        // While the story is on, village tesseracts are held back unless the oath was skipped.
        return enabled() && data().oath != StoryData.Oath.SKIPPED;
    }

    /**
     * One line for operators: the oath, places, counters, the vault, then each known player.
     */
    public String status() {
        StoryData d = data();
        StringBuilder s = new StringBuilder();
        s.append("Story ").append(enabled() ? "on" : "off")
            .append(". The oath: ").append(d.oath)
            .append(", ").append(d.leaks).append(" leaks, ").append(d.taken).append(" from home");
        if (d.village != null) s.append(". Village at ").append(d.village.m_123341_()).append(' ').append(d.village.m_123343_());
        if (d.barrow != null) s.append(". Barrow door at ").append(d.barrow.m_123341_()).append(' ').append(d.barrow.m_123342_()).append(' ').append(d.barrow.m_123343_());
        // linesFound is a bit set of five lines; its bit count is the number read.
        s.append(". Lines read ").append(Integer.bitCount(d.linesFound))
            .append("/5, spoken ").append(d.spoken)
            .append(", doors ").append(d.outerOpen ? "open" : "shut").append('/').append(d.innerOpen ? "open" : "shut")
            .append(", ward ").append(d.wardLit ? "lit" : "out");
        s.append(". The vault: Aether ").append(d.aetherTaken ? "taken" : "in its lantern")
            .append(", flame ").append(d.flameSpent ? "spent" : "burning").append('.');
        for (Map.Entry<UUID, StoryData.Player> e : d.players().entrySet()) {
            ServerPlayer p = player(e.getKey());
            // Offline players are shown by the first eight characters of their UUID.
            s.append(' ').append(p != null ? p.m_7755_().getString() : e.getKey().toString().substring(0, 8))
                .append(": Warlock ").append(e.getValue().warlock)
                .append(" (trust ").append(e.getValue().trust).append(')')
                .append(e.getValue().aether ? ", the Aether in them" : "")
                .append('.');
        }
        return s.toString();
    }

    /** op testing aids */
    public String command(ServerPlayer player, String action, String[] args) {
        // Handles its own actions here; any other action goes down the chain of thread commands
        // below.
        switch (action) {
            case "reset" -> { // forget the telling entirely, so a scene can be tried from the start
                // forgets, but does not take down anything the story built
                for (Talk t : new java.util.HashSet<>(talks.values())) t.stop(null);
                talks.clear();
                oath.clear(player.m_284548_());
                vault.clear();
                data().forget();
                sendStateToAll();
                return "The story has forgotten everything. Nothing it built has been taken down.";
            }
            case "pose" -> { // op: set a posed NPC in front of you, replacing the last one
                // Only one posed entity at a time: the last one is removed.
                if (posed != null) posed.m_146870_();
                String look = args.length > 0 ? args[0] : "stranger";
                // An unknown pose name makes valueOf throw IllegalArgumentException.
                NorsePose pose = args.length > 1 ? NorsePose.valueOf(args[1].toUpperCase(Locale.ROOT)) : NorsePose.STAND;
                // Three blocks ahead with the vertical part of the look taken back out: a look of
                // (0, -0.6, 0.8) places it 2.4 blocks ahead at the player's height.
                Vec3 at = player.m_20182_().m_82549_(player.m_20154_().m_82490_(3)
                        .m_82492_(0, player.m_20154_().f_82480_ * 3, 0));
                String[] looks = {"stranger", "death", "ragna", "hrafn", "draugr", "gardener", "ayesha", "magus", "spawn", "temptress", "unveiled"};
                // An unknown look gives -1, which Math.max turns into the first look; index 4 is
                // handled apart.
                int i = java.util.Arrays.asList(looks).indexOf(look);
                if (i == 4) { // a draugr, laid down
                    EntityDraugr g = new EntityDraugr(player.m_9236_());
                    // Laid facing back toward the player.
                    g.laid(at, player.m_146908_() + 180, -1, -1, true, true);
                    player.m_9236_().m_7967_(g);
                    // A DEAD pose stays laid; any other wakes, with a flag that is false only for
                    // HUNT.
                    if (pose != NorsePose.DEAD) {
                        g.wake(player, true);
                        g.m_21557_(pose != NorsePose.HUNT);
                    }
                    posed = g;
                } else {
                    // Turned 180 degrees and set to face the player.
                    EntityNorse n = EntityNorse.of(player.m_9236_(), Math.max(0, i), "posed");
                    n.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_() + 180, 0);
                    n.face(player.m_20182_());
                    player.m_9236_().m_7967_(n);
                    n.watch(player);
                    n.act(pose).rest(pose);
                    // walk heads 12 times the look's horizontal parts away; any other third
                    // argument sets the arms and shine.
                    if (args.length > 2 && "walk".equals(args[2])) n.walkTo(at.m_82520_(
                            player.m_20154_().f_82479_ * 12, 0, player.m_20154_().f_82481_ * 12), 0.45);
                    else if (args.length > 2) {
                        // "shine" gives an unarmed, shining npc; "both" armed and shining; any
                        // other word armed and not shining.
                        n.setArmed(!"shine".equals(args[2]));
                        n.setShining("shine".equals(args[2]) || "both".equals(args[2]));
                    }
                    posed = n;
                }
                return "Posed.";
            }
            case "forms", "tear" -> { // op: Death walked through her forms, or from the tear on
                boolean tear = "tear".equals(action);
                // A new run removes the old npc, so only one runs at a time.
                if (forms != null) forms.m_146870_();
                Vec3 at = player.m_20182_().m_82549_(player.m_20154_().m_82490_(3)
                        .m_82492_(0, player.m_20154_().f_82480_ * 3, 0));
                EntityNorse d = EntityNorse.of(player.m_9236_(), tear ? 9 : 0, "posed");
                // The tear run starts already in form 9 at rot 4.
                if (tear) d.setRot(4);
                d.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_() + 180, 0);
                d.face(player.m_20182_());
                player.m_9236_().m_7967_(d);
                d.watch(player);
                forms = d;
                // Backdated so held begins at 870: the tear comes about 30 ticks later, the skull
                // at 1170 and removal at 1270.
                formsAt = tear ? ticks - FORMS_TEAR + 30 : ticks;
                return tear ? "Death, at the worst of it, about to take it off."
                        : "Death: in mourning, then the pretty one rotting by stages, 5 seconds apiece; then out of it, and the skull.";
            }
            case "reckoning" -> { // op: the reckoning, now
                return reckoning.force(player);
            }
            case "aftermath" -> { // op: the aftermath, now
                // The first argument, or an empty string, goes on to the aftermath.
                return aftermath.force(player, args.length > 0 ? args[0] : "");
            }
            case "visit" -> { // op: the visit, now (optionally with fury)
                // Fury only when the first argument is "fury", in any case.
                return obsession.force(player, args.length > 0 && "fury".equalsIgnoreCase(args[0]));
            }
            case "hush" -> { // op: end your conversation quietly
                // The same as hush(), an ending for everyone in the conversation.
                hush(player);
                return "Conversation ended.";
            }
            case "companion" -> {
                return companion.command(player, args);
            }
            case "magusfight" -> {
                return magusFight.command(player, args);
            }
            case "journal" -> { // op: what the book says
                // The journal tag as text, with the player's beats after it.
                return Journal.of(this, player).toString()
                    + " beats=" + data().player(player.m_20148_()).beats;
            }
            case "phantoms" -> { // op: phantom voters — <count> [answer]
                // Non-numeric arguments make parseInt throw; the answer is typed from 1 and stored
                // from 0, with -1 for none.
                Talk.phantoms = args.length > 0 ? Integer.parseInt(args[0]) : 0;
                Talk.phantomAnswer = args.length > 1 ? Integer.parseInt(args[1]) - 1 : -1;
                return Talk.phantoms + " phantom voters.";
            }
            case "answer" -> { // answer the current question — <n>
                Talk t = talks.get(player.m_20148_());
                // Typed from 1: "answer 2" votes choice index 1; with no argument it is index 0.
                int n = args.length > 0 ? Integer.parseInt(args[0]) - 1 : 0;
                if (t != null && t.isAsking()) { t.vote(player, n); return "Voted " + (n + 1) + "."; }
                // otherwise it is queued for the next question
                presets.computeIfAbsent(player.m_20148_(), k -> new java.util.ArrayDeque<>()).add(n);
                return "Answer " + (n + 1) + " will be given when next asked.";
            }
        }
        // Each thread answers null for actions not its own; the first answer that is not null is
        // returned.
        String r = oath.command(player, action, args);
        if (r == null) r = vault.command(player, action, args);
        if (r == null) r = presence.command(player, action, args);
        if (r == null) r = arenaCommand(player, action, args);
        if (r == null) r = glass.command(player, action, args);
        if (r == null) r = garden.command(player, action, args);
        if (r == null) r = sovereign.command(player, action, args);
        return r != null ? r : "Unknown: " + action;
    }

    @javax.annotation.Nullable
    private String arenaCommand(ServerPlayer player, String action, String[] args) {
        // The caller's record is fetched before the action is known, even for actions that do not
        // use it.
        StoryData.Player p = data().player(player.m_20148_());
        switch (action) {
            case "devotion" -> { // op: set devotion
                // With no argument devotion is set to 0.
                p.devotion = args.length > 0 ? Integer.parseInt(args[0]) : 0;
                p.beats.remove("death_unveiled");
                // death_unveiled is always removed; death_revealed is only added for devotion
                // above 0.
                if (p.devotion > 0) p.beats.add("death_revealed");
                // due now
                p.nextVisit = -1L;
                // nextVisit is set to -1 so the next visit is due at once.
                data().m_77762_();
                // Devotion of 10 or more is also reported as unhinged.
                return "Devotion " + p.devotion + " (rot " + Devotion.rot(p.devotion)
                    + (p.devotion >= 10 ? ", unhinged" : "") + "); she has not shown herself.";
            }
            case "stance" -> { // op: set the Warlock's stance
                // With no argument the stance is RIVAL; an unknown name makes valueOf throw.
                p.warlock = StoryData.Stance.valueOf(args.length > 0 ? args[0].toUpperCase(Locale.ROOT) : "RIVAL");
                p.beats.add("death_revealed");
                data().m_77762_();
                return "Warlock is your " + p.warlock + ".";
            }
            case "champion" -> { // op: put Tamarata and the Champion back
                // Every conversation is stopped before the arena is cleared and the Champion
                // restored.
                for (Talk t : new java.util.HashSet<>(talks.values())) t.stop(null);
                talks.clear();
                arena.clear();
                ChampionDirector.INSTANCE.restore();
                String[] beats = {"arena_called", "first_loss", "warlock_lost_champion",
                    "warlock_in_arena", "warlock_took", "dir_station", "champion_helped",
                    "champion_debt", "warlock_empowered", "warlock_disarmed"};
                // These beats are removed from every player record and from the world's own beats.
                for (StoryData.Player o : data().players().values()) {
                    o.beats.removeAll(java.util.Arrays.asList(beats));
                }
                data().beats.removeAll(java.util.Arrays.asList(beats));
                data().m_77762_();
                // the stone comes back too, unless the Sovereign has already been confronted
                SovereignData s = SovereignData.get();
                String sovereign = "";
                // The stone comes back when the station was abandoned, or unseen while the Warlock
                // holds it; ItemStack.EMPTY marks it as held by nobody.
                if (s.station == SovereignData.Station.ABANDONED
                        || (s.station == SovereignData.Station.UNSEEN
                                && s.warlockHasStone())) {
                    s.station = SovereignData.Station.UNSEEN;
                    s.stone = ItemStack.f_41583_;
                    s.takenFrom = "";
                    s.m_77762_();
                    Relics.release(Relics.Kind.POWER_STONE);
                } else if (s.station != SovereignData.Station.UNSEEN) {
                    sovereign = " (The Sovereign has already been confronted; that was left as it is.)";
                }
                sendStateToAll();
                return "Tamarata is whole and the Champion is waiting, stone in his brow."
                    + " Nobody has been called out yet." + sovereign;
            }
            case "arena", "debt" -> { // op: the nearest loaded Champion, here
                EntityChampion c = null;
                // Picks the nearest loaded Champion in the player's level by distance.
                for (Entity e : LoadedEntities.of(player.m_9236_())) {
                    if (e instanceof EntityChampion ch
                            && (c == null || e.m_20270_(player) < c.m_20270_(player))) c = ch;
                }
                if (c == null) return "No Champion here.";
                // Marks death as revealed and clears both arena beats, so the duel or debt can run
                // again.
                p.beats.add("death_revealed");
                p.beats.remove("arena_called");
                p.beats.remove("champion_debt");
                // "arena" starts the duel and "debt" calls in the debt.
                if ("arena".equals(action)) arena.duelBegins(c, player);
                else arena.debt(c, player);
                return "The Champion.";
            }
        }
        return null;
    }

    // ------------------------------------------------------------------

    static boolean near(Entity a, Vec3 b, double r) {
        // Compares squared distances, with no square root; a point exactly r away does not count
        // as near.
        return a.m_20275_(b.f_82479_, b.f_82480_, b.f_82481_) < r * r;
    }

    static Level overworld() {
        // The overworld of the running server; a server must be running.
        return ServerLifecycleHooks.getCurrentServer().m_129880_(Level.f_46428_);
    }
}
