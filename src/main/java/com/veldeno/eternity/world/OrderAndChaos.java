/*
 * Runs a two-head encounter in the Nexus, driven by server ticks through one shared instance.
 * arrive spawns each head not yet marked absorbed in InBetweenerData and enters TALK with one
 * player. onServerTick moves TALK to FIGHT once that player is gone, time runs out or a head is
 * missing. During FIGHT it records participant names and lets the heads remark once on each
 * player's Regulator. The encounter ends in victory when no head stands, or in DEPART when nobody
 * is in range after 40 ticks; withdrawn and absorbed clear one head and enrage the other, and
 * reset returns everything to NONE.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Master Order and Lord Chaos encounter in the Nexus: a talk phase,
 * the fight, and their departure when nobody is left to fight.
 */
public final class OrderAndChaos {

    /**
     * The one shared instance. say reads its order and chaos fields directly, so spawning, ticking
     * and speaking all act on this object.
     */
    public static final OrderAndChaos INSTANCE = new OrderAndChaos();

    /** They hold the Nexus from the centre; the player may not wander far. */
    private static final double LEASH = 120.0;
    /** Two minutes to explain themselves, then the fight begins. */
    private static final int TALK_TIMEOUT = 20 * 60 * 2;

    /**
     * NONE makes onServerTick return at once and claim return false. TALK watches the speaker,
     * FIGHT watches participants, and DEPART waits for the heads to leave before resetting.
     */
    private enum Phase { NONE, TALK, FIGHT, DEPART }

    private Phase phase = Phase.NONE;
    /**
     * Counts server ticks since the current phase began; arrive and fight set it to 0.
     */
    private int ticks;
    private UUID speaker;

    /**
     * Heads are compared by identity in claim, withdrawn and say, so these fields must hold the
     * exact spawned entities.
     */
    private EntityOrderChaos order;
    private EntityOrderChaos chaos;
    /**
     * Extra heads registered through addMask. They are discarded whenever Lord Chaos leaves, is
     * absorbed, or the encounter ends.
     */
    private final java.util.List<EntityOrderChaos> masks = new ArrayList<>();

    // State of the fight, and the names of those who took part in it.
    private boolean orderAngered;
    private boolean chaosAngered;
    private boolean chaosAmused;
    private boolean resonance;
    private boolean returned;
    /**
     * A linked set, so victory names each participant once, in the order first seen.
     */
    private final Set<String> fought = new LinkedHashSet<>();
    /**
     * Player UUIDs already spoken to about their Regulator; only reset clears it.
     */
    private final Set<UUID> sawRegulator = new HashSet<>();
    // The edict in force, and the crossing point, if any.
    private int edict = -1;
    private int edictLeft;
    private net.minecraft.world.phys.Vec3 crossing;

    private OrderAndChaos() {
        // Singleton.
    }

    /**
     * Forgets the heads and masks without discarding them, which is why vanish discards them
     * first. The anger, amusement, resonance and returned flags are left alone, and arrive clears
     * those itself. edictLeft is also left alone, but edict() still reports -1 because edict is
     * reset here.
     */
    public void reset() {
        phase = Phase.NONE;
        sawRegulator.clear();
        speaker = null;
        chaos = null;
        order = null;
        masks.clear();
        fought.clear();
        edict = -1;
        crossing = null;
    }

    public boolean active() {
        return phase != Phase.NONE;
    }

    /**
     * Spawns whichever heads have not been absorbed and starts the talk with
     * the given player. With no player, the pair only speak.
     */
    public void arrive(ServerLevel nexus, @Nullable ServerPlayer who) {
        // Discards any pair and masks from an earlier arrival before spawning, so two sets never
        // coexist. It also clears sawRegulator through reset.
        vanish();
        returned = false;
        resonance = false;
        chaosAmused = false;
        chaosAngered = orderAngered = false;
        fought.clear();
        InBetweenerData data = InBetweenerDirector.INSTANCE.data();

        // With no player, nothing spawns and the phase stays NONE. Only heads not yet absorbed
        // speak, and since both fields are null here, say broadcasts each line to players in the
        // Nexus.
        if (who == null) {
            if (!data.orderAbsorbed) {
                say(nexus, true, "Nobody answers for this. Noted.");
            }
            if (!data.chaosAbsorbed) {
                say(nexus, false,
                        "They RAN! Oh, I love it when they run. We'll see them again. Everyone sees us again.");
            }

            return;
        }

        order = data.orderAbsorbed ? null : spawn(nexus,
                EntityOrderChaos.Kind.ORDER);
        chaos = data.chaosAbsorbed ? null : spawn(nexus,
                EntityOrderChaos.Kind.CHAOS);

        // Both heads already absorbed: no encounter starts.
        if (order == null && chaos == null) {
            return;
        }

        speaker = who.m_20148_();
        phase = Phase.TALK;
        ticks = 0;

        // When only one head spawned, that head explains itself. The next tick then sees a missing
        // head in TALK and calls fight, so such a talk lasts a single tick.
        if (order == null) {
            say(nexus, false,
                    "My brother is... indisposed. In a jar. So it's just me, and I don't do speeches.");
        } else if (chaos == null) {
            say(nexus, true, "My brother has been contained. I will manage alone.");
        }
    }

    private static EntityOrderChaos spawn(ServerLevel nexus, EntityOrderChaos.Kind kind) {
        EntityOrderChaos head = new EntityOrderChaos(nexus);
        head.setKind(kind);
        // Order sits at x 542.5 facing 90, Chaos at x 482.5 facing -90. Both are at y 152, z
        // -511.5, that is 30 blocks either side of the centre (512.5, -511.5) used by participants
        // and fight.
        double side = kind == EntityOrderChaos.Kind.ORDER ? 1.0 : -1.0;
        head.m_7678_(512.5 + 30.0 * side, 152.0, -511.5,
                side > 0 ? 90f : -90f, 0f);
        nexus.m_7967_(head);

        return head;
    }

    @Nullable
    public ServerPlayer speaker() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Null when there is no server, no speaker recorded, or the lookup by UUID finds nobody.
        // onServerTick treats a null speaker as gone.
        return server == null || speaker == null ? null : server.m_6846_().m_11259_(speaker);
    }

    public boolean claim(EntityOrderChaos head) {
        // True only while an encounter runs and the entity is one of the pair or a registered
        // mask.
        return phase != Phase.NONE && (head == order || head == chaos || masks.contains(head));
    }

    @Nullable
    public EntityOrderChaos order() {
        // A head whose m_213877_() is true reads as null here, even though onServerTick may still
        // hold it while it withdraws.
        return order == null || order.m_213877_() ? null : order;
    }

    @Nullable
    public EntityOrderChaos chaos() {
        return chaos == null || chaos.m_213877_() ? null : chaos;
    }

    void angerOrder() {
        orderAngered = true;
    }

    void angerBoth() {
        orderAngered = true;
        chaosAngered = true;
    }

    void amuseChaos() {
        chaosAmused = true;
    }

    void resonate() {
        resonance = true;
    }

    /**
     * Only read when fight starts, so setting it once the fight is underway changes nothing until
     * the next encounter.
     */
    void gemReturned() {
        returned = true;
    }

    public boolean chaosAmused() {
        return chaosAmused;
    }

    public boolean resonance() {
        return resonance;
    }

    /** How much harder this head hits; more once it has been angered. */
    public float might(EntityOrderChaos.Kind kind) {
        boolean angered = kind == EntityOrderChaos.Kind.ORDER ? orderAngered : chaosAngered;

        // An angered head gives 1.25, any other 1.0.
        return 1f + (angered ? 0.25f : 0f);
    }

    // Edict rules.
    public static final int EDICT_STILL = 0;
    public static final int EDICT_PEACE = 1;
    public static final int EDICT_GAZE = 2;

    /**
     * Duration is in server ticks. onServerTick lowers edictLeft once per tick, but only while an
     * encounter is active, so decree(EDICT_PEACE, 200) reads as 1 for 200 active ticks.
     */
    public void decree(int rule, int duration) {
        this.edict = rule;
        this.edictLeft = duration;
    }

    public int edict() {
        return edictLeft > 0 ? edict : -1;
    }

    @Nullable
    public net.minecraft.world.phys.Vec3 crossing() {
        return crossing;
    }

    public void setCrossing(@Nullable net.minecraft.world.phys.Vec3 at) {
        crossing = at;
    }

    public boolean summonCrossing() {
        EntityOrderChaos head = chaos();

        // Only Lord Chaos can join a crossing; false when he is absent.
        return head != null && head.joinCrossing();
    }

    public void addMask(EntityOrderChaos mask) {
        masks.add(mask);
    }

    public java.util.List<EntityOrderChaos> masks() {
        // Prunes masks whose m_213877_() is true, then returns the tracked list itself, so a
        // caller's changes alter the set this class manages.
        masks.removeIf(EntityOrderChaos::m_213877_);
        return masks;
    }

    public void dropMasks() {
        for (EntityOrderChaos mask : masks) {
            mask.m_146870_();
        }
        masks.clear();
    }

    /** Ends the talk and starts the fight. */
    public void fight() {
        // Acts only from TALK. Calls during FIGHT, DEPART or NONE do nothing, so the heads are
        // engaged and weakened at most once per encounter.
        if (phase != Phase.TALK) {
            return;
        }

        phase = Phase.FIGHT;
        ticks = 0;
        for (EntityOrderChaos head : heads()) {
            head.engage();
            if (returned) {
                // A returned gem weakens each standing head by the factor 0.75 as the fight opens.
                head.weaken(0.75f);
            }
        }
        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        if (nexus != null) {
            // The drums play from the Nexus centre at y 127, with volume 16 and pitch 0.6.
            nexus.m_6263_(null, 512.5, 127.0, -511.5,
                    EternitySounds.FINALE_DRUMS.get(), SoundSource.HOSTILE, 16f, 0.6f);
        }
    }

    /** Living, non-spectator players in the Nexus within the leash of its centre. */
    public java.util.List<ServerPlayer> participants() {
        java.util.List<ServerPlayer> players = new ArrayList<>();
        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        // Empty outside FIGHT, so callers in other phases always see nobody.
        if (nexus == null || phase != Phase.FIGHT) {
            return players;
        }

        for (Player player : nexus.m_6907_()) {
            double dx = player.m_20185_() - 512.5;
            double dz = player.m_20189_() + 511.5;
            // Distance is horizontal only, from (512.5, -511.5) with radius 120. A player at x
            // 600, z -511.5 is 87.5 away and counts; at x 640 they are 127.5 away and do not.
            if (player instanceof ServerPlayer && player.m_6084_() && !player.m_5833_() && dx * dx + dz * dz < 120 * 120) {
                players.add((ServerPlayer) player);
            }
        }

        return players;
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END, and does nothing with no encounter, so ticks and edictLeft
        // freeze between encounters.
        if (event.phase != TickEvent.Phase.END || phase == Phase.NONE) {
            return;
        }

        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        if (nexus == null) {
            // With the Nexus unloaded, the state is dropped without discarding entities.
            reset();
            return;
        }

        ticks++;
        if (edictLeft > 0) {
            edictLeft--;
        }
        // A head with m_213877_() true is forgotten unless it is withdrawing. A withdrawing head
        // stays referenced so withdrawn(head) can still match it by identity.
        if (order != null && order.m_213877_() && !order.isWithdrawing()) {
            order = null;
        }
        if (chaos != null && chaos.m_213877_() && !chaos.isWithdrawing()) {
            chaos = null;
        }
        switch (phase) {
            case TALK -> {
                ServerPlayer who = speaker();
                // TALK_TIMEOUT is 2400 ticks, so without an earlier trigger the fight starts on
                // tick 2401. A missing head or a speaker who died or left the Nexus starts it at
                // once.
                boolean gone = who == null || who.m_9236_() != nexus || !who.m_6084_() || ticks > TALK_TIMEOUT;
                if (gone || order == null || chaos == null) {
                    InBetweenerDirector.INSTANCE.silenceMasters();
                    fight();
                }
            }
            case FIGHT -> {
                java.util.List<ServerPlayer> players = participants();
                for (ServerPlayer player : players) {
                    // Names are collected every tick, but the set keeps each one once.
                    fought.add(player.m_7755_().getString());
                }
                watchRegulators(nexus, players);
                // Victory is checked first, so if the last head falls in the same tick the last
                // player leaves, it still counts as a victory. The ticks > 40 grace stops a fight
                // from ending before players enter range.
                if (heads().isEmpty()) {
                    victory(nexus);
                } else if (players.isEmpty() && ticks > 40) {
                    // Nobody left to fight: they withdraw.
                    depart(nexus);
                }
            }
            case DEPART -> {
                // Reset waits until both heads have finished withdrawing and no longer appear in
                // heads().
                if (heads().isEmpty()) {
                    dropMasks();
                    reset();
                }
            }
            default -> {
            }
        }
    }

    /**
     * A fresh list of the heads that are set and whose m_213877_() is false; it is empty once both
     * are gone.
     */
    private java.util.List<EntityOrderChaos> heads() {
        java.util.List<EntityOrderChaos> heads = new ArrayList<>();
        if (order != null && !order.m_213877_()) {
            heads.add(order);
        }
        if (chaos != null && !chaos.m_213877_()) {
            heads.add(chaos);
        }

        return heads;
    }

    /**
     * A head has withdrawn. During the fight, its brother, if still
     * standing, is enraged.
     */
    public void withdrawn(EntityOrderChaos head) {
        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        // Whichever head withdraws, the crossing is cleared; only Chaos leaving drops the masks.
        // The lines and the enraging happen only during FIGHT, otherwise the head is just
        // forgotten.
        if (head == order) {
            order = null;
            crossing = null;
            if (nexus != null && phase == Phase.FIGHT) {
                say(nexus, true, "This is not defeat. It is... POSTPONEMENT.");
                if (chaos != null) {
                    say(nexus, false, "Brother? BROTHER. Oh, now I'm cross.");
                    chaos.enrage();
                }
            }
        } else if (head == chaos) {
            chaos = null;
            crossing = null;
            dropMasks();
            if (nexus != null && phase == Phase.FIGHT) {
                say(nexus, false, "Ow! Ha! I LIKED that. Do it again some time.");
                if (order != null) {
                    say(nexus, true, "Then I will be thorough enough for both of us.");
                    order.enrage();
                }
            }
        }
    }

    /** Hold the raised Astral Regulator at a downed face and it draws them in. */
    public boolean tryAbsorb(ServerPlayer player, InteractionHand hand) {
        // The first qualifying head wins. It must be down, in the player's level, within 48 blocks
        // of the eyes, and within about 53 degrees of the look vector, since the dot product must
        // exceed 0.6.
        for (EntityOrderChaos head : heads()) {
            if (!head.isDown() || head.m_9236_() != player.m_9236_()) {
                continue;
            }

            net.minecraft.world.phys.Vec3 toward = head.centre()
                    .m_82546_(player.m_20299_(1.0f));
            if (toward.m_82553_() < 48.0
                    && player.m_20252_(1.0f).m_82526_(toward.m_82541_()) > 0.6) {
                return head.absorbBy(player, hand);
            }
        }

        return false;
    }

    /** A head has been drawn into the raised Regulator; the other, if present, is enraged. */
    public void absorbed(EntityOrderChaos head, ServerPlayer player, InteractionHand hand) {
        ItemStack stack = ItemAstralRegulator.raised(player, hand);
        boolean isOrder = head.isOrder();
        // The Regulator records its content only if the raised stack really is one, but the
        // absorbed flag below is set either way.
        if (stack.m_41720_() instanceof ItemAstralRegulator) {
            ItemAstralRegulator.absorb(stack, isOrder
                    ? "eternity:master_order" : "eternity:lord_chaos");
        }
        InBetweenerData data = InBetweenerDirector.INSTANCE.data();
        // These flags keep later arrive calls from spawning this head again and make victory skip
        // its line.
        if (isOrder) {
            data.orderAbsorbed = true;
        } else {
            data.chaosAbsorbed = true;
        }
        data.m_77762_();

        net.minecraft.network.chat.MutableComponent notice = net.minecraft.network.chat.Component.m_237113_(
                player.m_7755_().getString() + " has drawn "
                        + (isOrder ? "Master Order" : "Lord Chaos")
                        + " into the Astral Regulator.");
        notice.m_6270_(notice.m_7383_()
                .m_131140_(net.minecraft.ChatFormatting.GOLD));
        // The gold notice naming the player goes out through the server's player list.
        player.f_8924_.m_6846_()
                .m_240416_(notice, false);

        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        // The head is cleared here directly; the phase is unchanged. If no head is left, the next
        // FIGHT tick finds heads() empty and calls victory.
        if (isOrder) {
            order = null;
            if (nexus != null && chaos != null) {
                say(nexus, false,
                        "Brother? Where did you... oh. Oh, you're in the JAR. Oh, I'm going to break that jar. With them inside it.");
                chaos.enrage();
            }
        } else {
            chaos = null;
            dropMasks();
            if (nexus != null && order != null) {
                say(nexus, true, "...You put my brother in a jar. You will regret that.");
                order.enrage();
            }
        }
        crossing = null;
    }

    /**
     * Only heads not absorbed say farewell. The notice is sent only if someone was recorded as
     * fighting.
     */
    private void victory(ServerLevel nexus) {
        InBetweenerData data = InBetweenerDirector.INSTANCE.data();
        if (!data.orderAbsorbed) {
            say(nexus, true, "That will do. For now.");
        }
        if (!data.chaosAbsorbed) {
            say(nexus, false, "Noted! I'll be thinking about you. That's never good news, but it's always interesting.");
        }

        MinecraftServer server = nexus.m_7654_();
        if (server != null && !fought.isEmpty()) {
            net.minecraft.network.chat.MutableComponent notice = net.minecraft.network.chat.Component.m_237113_(String.join(", ", fought) + " drove back Master Order and Lord Chaos.");
            notice.m_6270_(notice.m_7383_()
                    .m_131140_(net.minecraft.ChatFormatting.GOLD));
            server.m_6846_()
                    .m_240416_(notice, false);
        }
        dropMasks();
        reset();
    }

    /**
     * Heads that are present say goodbye. The phase becomes DEPART and each head is told to
     * withdraw, and the DEPART tick waits until they are gone.
     */
    private void depart(ServerLevel nexus) {
        if (order != null) {
            say(nexus, true, "Running away. Noted.");
        }
        if (chaos != null) {
            say(nexus, false, "Run, run! We'll see you again. Everyone sees us again.");
        }

        phase = Phase.DEPART;
        dropMasks();
        for (EntityOrderChaos head : heads()) {
            head.withdraw();
        }
    }

    /**
     * Ends the encounter at once: heads and masks are discarded with no lines spoken.
     */
    public void vanish() {
        for (EntityOrderChaos head : heads()) {
            head.m_146870_();
        }
        dropMasks();
        reset();
    }

    /** The Regulator raised in the player's main hand. */
    private static ItemStack regulatorOf(Player player) {
        // Only the main hand counts here, so a Regulator raised in the off hand is never noticed
        // by watchRegulators.
        return ItemAstralRegulator.raised(player, InteractionHand.MAIN_HAND);
    }

    public static boolean carriesRegulator(Player player) {
        return !regulatorOf(player).m_41619_();
    }

    /** Once per player, they comment on what the Regulator holds. */
    private void watchRegulators(ServerLevel nexus, java.util.List<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            ItemStack stack = regulatorOf(player);
            // Players without a Regulator are not recorded, so they still get a remark when they
            // raise one later. A second sighting fails sawRegulator.add and is skipped.
            if (stack.m_41619_() || !sawRegulator.add(player.m_20148_())) {
                continue;
            }

            java.util.List<String> inside = ItemAstralRegulator.absorbed(stack);
            boolean orderHere = order != null;
            boolean chaosHere = chaos != null;
            // The first matching branch wins. A Regulator holding both Order and Chaos, with Chaos
            // present, gets only Chaos's line. In the last branch Chaos speaks even if absent, and
            // then say broadcasts the line to players in the Nexus.
            if (inside.contains("eternity:master_order") && chaosHere) {
                say(nexus, false,
                        "Brother? Brother, is that you in there? Hang on. I'm coming to get you out.");
            } else if (inside.contains("eternity:lord_chaos") && orderHere) {
                say(nexus, true,
                        "My brother is in that crystal. I can feel him. You will give him back.");
            } else if (inside.contains("eternity:inbetweener")) {
                if (chaosHere) {
                    say(nexus, false, "Is that our boy in there? Oh, he must HATE that.");
                }
                if (orderHere) {
                    say(nexus, true, "So that is where he went.");
                }
            } else if (inside.contains("eternity:living_tribunal") && orderHere) {
                say(nexus, true,
                        "The Living Tribunal, in a crystal. Who let you anywhere near him?");
            } else if (ItemAstralRegulator.isCharged(stack)) {
                if (orderHere) {
                    say(nexus, true, "That crystal hums with Eternity. You should not be holding it.");
                }
                if (chaosHere) {
                    say(nexus, false, "Ooh, is that the big fella in there? Cosy.");
                }
            } else if (orderHere) {
                say(nexus, true, "An empty Regulator. Put it away before you hurt yourself.");
            } else {
                say(nexus, false, "An empty one! Adorable.");
            }
        }
    }

    /** A raised Regulator aimed at a standing head makes it flinch. */
    public boolean regulatorRaised(ServerPlayer player) {
        // Only during FIGHT, and only at heads that are standing and not withdrawing. The cone is
        // narrower than tryAbsorb's, with a dot product above 0.8, about 37 degrees.
        if (phase != Phase.FIGHT) {
            return false;
        }
        for (EntityOrderChaos head : heads()) {
            if (head.isDown() || head.isWithdrawing() || head.m_9236_() != player.m_9236_()) {
                continue;
            }
            net.minecraft.world.phys.Vec3 toward = head.centre()
                    .m_82546_(player.m_20299_(1.0f));
            if (toward.m_82553_() < 48.0
                    && player.m_20252_(1.0f).m_82526_(toward.m_82541_()) > 0.8) {
                return head.flinch(player);
            }
        }

        return false;
    }

    /** Shouts from the head if it is in the Nexus, otherwise to every player there. */
    static void say(ServerLevel nexus, boolean isOrder, String line) {
        EntityOrderChaos head = isOrder ? INSTANCE.order : INSTANCE.chaos;
        byte who = isOrder ? (byte) 16 : (byte) 15;
        // A present head in this level speaks with its own entity id and 400.0. Otherwise each
        // player in the Nexus receives the line with -1 and 1.0.
        if (head != null && !head.m_213877_() && head.m_9236_() == nexus) {
            StoryDirector.shout(head, who, head.m_19879_(), line, 400.0);

            return;
        }
        for (net.minecraft.world.entity.player.Player player : nexus.m_6907_()) {
            StoryDirector.shout(player, who, -1, line, 1.0);
        }
    }

    public static void speak(boolean isOrder, String line) {
        // Does nothing while the Nexus is not loaded, so callers need not fetch the level
        // themselves.
        ServerLevel nexus = ServerLifecycleHooks.getCurrentServer().m_129880_(Nexus.dimension());
        if (nexus != null) {
            say(nexus, isOrder, line);
        }
    }
}
