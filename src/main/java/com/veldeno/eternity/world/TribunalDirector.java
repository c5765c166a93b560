/*
 * Runs one server-wide judgment at a time for a single targeted player, driven by a per-tick stage
 * machine. schedule() or summon() picks the target in TribunalData, and onServerTick then advances
 * the stages: it holds the player while they are abducted, moves them into the StarChamber
 * dimension, asks numbered dialogue questions whose replies come back through answer(), and then
 * pronounces and carries out a verdict. A challenge answer instead spawns an EntityLivingTribunal
 * boss. That fight ends either when the boss is absorbed (tryAbsorb, then absorbed) or when the
 * defendant's death is turned into verdict 104. Persisted values live in TribunalData, while the
 * stage, counters and boss live in this singleton's fields, and the event handlers enforce the
 * chamber's rules.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityLivingTribunal;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.extendedinventory.capabilities.CapabilityExtendedInventory;
import com.veldeno.eternity.lib.lucraft.extendedinventory.capabilities.IExtendedInventoryCapability;
import com.veldeno.eternity.lib.lucraft.superpowers.SuperpowerHandler;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunal;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.story.Talk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TribunalDirector {

    /**
     * The constructor is private and all judgment state sits in this one instance, so only one
     * defendant can be judged at a time.
     */
    public static final TribunalDirector INSTANCE = new TribunalDirector();

    public static final int ABDUCT_TICKS = 150;     // 7.5s of abduction before arrival
    private static final int AWAKEN_TICKS = 120;    // 6s before the first question
    private static final int PAUSE_TICKS = 50;      // 2.5s between questions
    private static final int VERDICT_TICKS = 260;   // 13s before the verdict is carried out
    public static final int RETURN_TICKS = 90;      // 4.5s before the player is sent home
    /**
     * 60 seconds times 20 ticks; schedule() uses it to turn configured minutes into clock ticks.
     */
    private static final int TICKS_PER_MINUTE = 1200;
    private static final String CAST_OUT = "The Living Tribunal has cast you out of this world. You may never return.";
    private static final int CHALLENGE_TICKS = 140; // 7s before the Tribunal rises to fight

    /**
     * Normal order is ABDUCTING, AWAKENING, then ASKING and PAUSING alternating, then VERDICT,
     * RETURNING and back to NONE. A challenge answer branches to CHALLENGED and FIGHTING, which
     * leave through VERDICT (defeat) or RETURNING (absorption).
     */
    private enum Stage { NONE, ABDUCTING, AWAKENING, ASKING, PAUSING, VERDICT, RETURNING, CHALLENGED, FIGHTING }

    private final Random rand = new Random();
    /**
     * Filled by onLogin and drained by castOut at the end of the next server tick.
     */
    private final List<UUID> kicks = new ArrayList<>();
    private TribunalData data;
    private Stage stage = Stage.NONE;
    /**
     * Counts ticks since the last setStage; it reaches a stage's limit, for example 150 for
     * ABDUCTING, exactly that many ticks after the stage begins.
     */
    private int stageTicks;
    /**
     * Id of the dialogue node last spoken, or -1; answer() accepts a reply only for this id, and
     * verdict ids 100 to 104 reuse it.
     */
    private int node = -1;
    private int score;
    private int defiance;
    /**
     * Set only to 100 (acquitted), 101 (stripped), 102 (banished) or 104 (defeated in the fight,
     * also stripped).
     */
    private int verdict;
    private Vec3 anchor;
    /**
     * True only while moveTo runs, so onTravel lets the director's own teleports through.
     */
    private boolean moving;
    private EntityLivingTribunal boss;
    /**
     * striking is true only inside melee() so onSwing lets that hit through; took marks an
     * absorption and is read and cleared once by release().
     */
    private boolean striking, took;

    private TribunalDirector() {}

    /**
     * Setting data to null makes the next data() call load TribunalData again; score, defiance,
     * verdict and anchor are left alone because convene, pronounce and abduct set them before they
     * are read.
     */
    public void reset() {
        data = null;
        stage = Stage.NONE;
        stageTicks = 0;
        node = -1;
        kicks.clear();
        moving = false;
        boss = null;
        striking = false;
        took = false;
    }

    public TribunalData data() {
        // Loaded lazily and then cached until reset().
        if (data == null) data = TribunalData.get();
        return data;
    }

    // Schedules a summoning of the given player after a random delay taken from the config.
    public void schedule(UUID who) {
        // Overwrites any earlier target and summonAt, so only one summoning is pending at a time.
        if (!EternityConfig.tribunal.enabled) return;
        TribunalData d = data();
        if (exhausted()) return;
        int lo = EternityConfig.tribunal.minDelayMinutes;
        // If the configured maximum is below the minimum, hi equals lo and the delay is exactly lo
        // minutes.
        int hi = Math.max(lo, EternityConfig.tribunal.maxDelayMinutes);
        d.target = who;
        // Example: lo 10, hi 30 and a random draw of 0.25 give 15 minutes, so summonAt is the
        // clock plus 18000 ticks.
        d.summonAt = d.clock + (long) ((lo + rand.nextDouble() * (hi - lo)) * TICKS_PER_MINUTE);
        d.m_77762_();
    }

    public boolean exhausted() {
        // A negative perWorld means no cap; perWorld 0 makes this always true, and perWorld 1
        // makes it true after the first absorption.
        int max = EternityConfig.tribunal.perWorld;
        return max >= 0 && data().absorbed >= max;
    }

    // Summons the player at once; fails while a judgment is already running.
    public boolean summon(ServerPlayer player) {
        // Unlike schedule(), this ignores the enabled flag and exhausted(); only a running
        // judgment blocks it.
        if (stage != Stage.NONE) return false;
        TribunalData d = data();
        d.target = player.m_20148_();
        d.m_77762_();
        abduct(player);
        return true;
    }

    public boolean isJudging() {
        return stage != Stage.NONE;
    }

    /**
     * Each early return below also skips the clock increment, so summon delays count only ticks
     * that get past these checks.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return;
        if (server.m_6846_().m_11314_().isEmpty()) return;

        TribunalData d = data();
        d.clock++;
        // The clock rises every tick, but m_77762_ is called only on multiples of 200, once every
        // 10 seconds.
        if (d.clock % 200 == 0) d.m_77762_();

        // Kick banished players that logged in since the last tick.
        castOut(server);

        // Resolved by UUID every tick; it is null when there is no target or the target is
        // offline.
        ServerPlayer target = d.target == null ? null : server.m_6846_().m_11259_(d.target);
        if (stage != Stage.NONE && target == null) {
            // The defendant is offline; drop the running judgment.
            stage = Stage.NONE;
            return;
        }
        stageTicks++;

        switch (stage) {
            case NONE:
                if (target == null) return;
                // judging is true only between arrival and the end of the judgment, so a defendant
                // found in NONE with it set skips the abduction and goes straight to the chamber.
                if (d.judging) convene(target);
                else if (d.summonAt >= 0 && d.clock >= d.summonAt
                        && EternityConfig.tribunal.enabled && target.m_6084_() && !target.m_5833_())
                    abduct(target);
                break;
            case ABDUCTING:
                hold(target);
                if (stageTicks >= ABDUCT_TICKS) arrive(target);
                break;
            case AWAKENING:
                confine(target);
                if (stageTicks >= AWAKEN_TICKS) ask(target, 0);
                break;
            case ASKING:
                // Waiting for the answer.
                confine(target);
                break;
            case PAUSING:
                confine(target);
                if (stageTicks >= PAUSE_TICKS) {
                    // Questions use consecutive ids from 0, so the first following id that is not
                    // a question ends the questioning.
                    if (TribunalDialogue.isQuestion(node + 1)) ask(target, node + 1);
                    else pronounce(target);
                }
                break;
            case VERDICT:
                confine(target);
                if (stageTicks >= VERDICT_TICKS) carryOut(server, target);
                break;
            case RETURNING:
                confine(target);
                if (stageTicks >= RETURN_TICKS) release(target);
                break;
            case CHALLENGED:
                confine(target);
                if (stageTicks >= CHALLENGE_TICKS) rise(target);
                break;
            case FIGHTING:
                confine(target);
                // If the boss is gone, raise it again.
                if (boss == null || boss.m_213877_() || !boss.isAddedToWorld())
                    rise(target);
                break;
        }
    }

    /**
     * Every transition except the offline drop in onServerTick goes through here, so stageTicks
     * restarts from zero.
     */
    private void setStage(Stage next) {
        stage = next;
        stageTicks = 0;
    }

    // Remembers where the player was taken from and starts the abduction.
    private void abduct(ServerPlayer player) {
        TribunalData d = data();
        // The return point is saved in TribunalData so release() can send the player back even
        // after the judgment was restarted on rejoin.
        d.returnDim = player.m_9236_().m_46472_();
        d.returnX = player.m_20185_();
        d.returnY = player.m_20186_();
        d.returnZ = player.m_20189_();
        d.m_77762_();
        anchor = player.m_20182_();
        setStage(Stage.ABDUCTING);
        EternityNetwork.send(new MsgTribunal(MsgTribunal.ABDUCT, ABDUCT_TICKS), player);
    }

    // Keeps the player still at the spot they were taken from.
    private void hold(ServerPlayer player) {
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        // Motion is zeroed every tick, and every other tick the player is also placed back on the
        // abduction spot with their current rotation.
        if (anchor != null && stageTicks % 2 == 0)
            EntityDestroyerArmor.place(player, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                player.m_146908_(), player.m_146909_());
    }

    private void arrive(ServerPlayer player) {
        TribunalData d = data();
        // -1 consumes the schedule, and judging is set so that a later rejoin convenes again
        // instead of abducting again.
        d.summonAt = -1;
        d.judging = true;
        d.m_77762_();
        convene(player);
    }

    private void convene(ServerPlayer player) {
        // Removes any boss left over from an interrupted fight before the questioning restarts.
        vanishBoss();
        moveTo(player, StarChamber.dimension(), 0.5, 66.0, 30.5);
        score = 0;
        defiance = 0;
        node = -1;
        setStage(Stage.AWAKENING);
        EternityNetwork.send(new MsgTribunal(MsgTribunal.CHAMBER, 0), player);
    }

    // Keeps the player inside the chamber.
    private void confine(ServerPlayer player) {
        // Uses the same entry point as convene: the player is teleported if they are in another
        // dimension, or only placed back if they are in the chamber but outside its bounds.
        player.f_19789_ = 0;
        if (player.m_9236_().m_46472_() != StarChamber.dimension())
            moveTo(player, StarChamber.dimension(), 0.5, 66.0, 30.5);
        else if (!StarChamber.inside(player.m_20185_(), player.m_20186_(), player.m_20189_()))
            EntityDestroyerArmor.place(player, 0.5, 66.0, 30.5,
                player.m_146908_(), player.m_146909_());
    }

    private void moveTo(ServerPlayer player, ResourceKey<Level> dim, double x, double y, double z) {
        moving = true;
        // The finally block clears the flag even if the teleport throws, so onTravel cannot stay
        // open.
        try {
            Teleport.player(player, dim, x, y, z, false);
        } finally {
            moving = false;
        }
    }

    private void ask(ServerPlayer player, int id) {
        // node is set before speaking so the choice callbacks built in speakTo match the id
        // answer() expects.
        node = id;
        setStage(Stage.ASKING);
        rumble(player, 0.45f);
        speakTo(player, id);
    }

    // Sends the node's speech sentence by sentence; questions also get their answer choices.
    private void speakTo(ServerPlayer player, int id) {
        EternityNetwork.send(new MsgTribunal(MsgTribunal.SPEAK, id), player);
        TribunalDialogue.Node n = TribunalDialogue.node(id);
        Talk talk = new Talk(player);
        String plain = ChatFormatting.m_126649_(n.speech);
        // The split happens after ., ! or ? followed by whitespace: "Kneel. Answer me!" becomes
        // "Kneel." and "Answer me!". Blank pieces are skipped, and a null result is treated as
        // empty.
        for (String line : (plain == null ? "" : plain).split("(?<=[.!?])\\s+"))
            if (!line.trim().isEmpty()) talk.line((byte) 18, null, line.trim());
        if (TribunalDialogue.isQuestion(id)) {
            Talk.Choice[] choices = new Talk.Choice[n.answers.length];
            for (int i = 0; i < n.answers.length; i++) {
                // Each callback captures its own index and the node id at creation, so picking a
                // choice left over from an earlier question fails the id check in answer().
                final int index = i;
                choices[i] = Talk.say(n.answers[i], c -> c.run(() -> answer(player, id, index)));
            }
            talk.ask((byte) 18, null, choices);
        }
        StoryDirector.INSTANCE.talk(player, talk);
    }

    // Only the defendant's answer to the current question counts.
    public void answer(ServerPlayer player, int id, int choice) {
        TribunalData d = data();
        // The checks run in order: the stage is ASKING, the id is the current node, the sender is
        // the target, and the choice is within the node's answers.
        if (stage != Stage.ASKING || id != node) return;
        if (!player.m_20148_().equals(d.target)) return;
        if (choice < 0 || choice >= TribunalDialogue.node(id).answers.length) return;
        // A challenge answer adds no score and no defiance.
        if (TribunalDialogue.isChallenge(id, choice)) {
            challenge(player);
            return;
        }
        score += TribunalDialogue.score(id, choice);
        if (TribunalDialogue.defiant(id, choice)) defiance++;
        setStage(Stage.PAUSING);
    }

    private void pronounce(ServerPlayer player) {
        // Example with acquittalScore 5: a score of 6 gives 100; a score of 3 gives 102 with
        // defiance 2 or 101 with defiance 1. Defiance matters only when the score falls short.
        if (score >= EternityConfig.tribunal.acquittalScore)
            verdict = 100;
        else
            verdict = defiance >= 2 ? 102 : 101;
        node = verdict;
        setStage(Stage.VERDICT);
        rumble(player, 0.35f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12090_, SoundSource.MASTER, 4, 0.5f);
        speakTo(player, verdict);
    }

    private void carryOut(MinecraftServer server, ServerPlayer player) {
        // Banishment ends the judgment here without RETURNING, so the player is never moved back.
        if (verdict == 102) {
            banish(server, player);
            return;
        }
        // Verdict 100 returns the player unchanged.
        if (verdict == 101 || verdict == 104) strip(player);
        setStage(Stage.RETURNING);
        EternityNetwork.send(new MsgTribunal(MsgTribunal.RETURN, RETURN_TICKS), player);
    }

    // Takes everything: inventory, ender chest, extended inventory, superpower, effects,
    // absorption and experience.
    private static void strip(ServerPlayer player) {
        player.m_150109_().m_6211_();
        player.m_36327_().m_6211_();
        // Clears the extended inventory too; syncToAll runs only when the capability is the
        // concrete CapabilityExtendedInventory class.
        IExtendedInventoryCapability extended = CapabilityExtendedInventory.get(player);
        if (extended != null) {
            extended.getInventory().clear();
            if (extended instanceof CapabilityExtendedInventory)
                ((CapabilityExtendedInventory) extended).syncToAll();
        }
        if (SuperpowerHandler.getSuperpower(player) != null) SuperpowerHandler.removeSuperpower(player);
        player.m_21219_();
        player.m_7911_(0);
        // Also calls Director.forget for the player's UUID.
        Director.INSTANCE.forget(player.m_20148_());
        player.f_36078_ = 0;
        player.f_36080_ = 0;
        player.f_36079_ = 0;
        player.f_36095_.m_38946_();
    }

    private void banish(MinecraftServer server, ServerPlayer player) {
        TribunalData d = data();
        // The display name is stored with the UUID at this moment; pardon() matches against that
        // stored name.
        d.banished.put(player.m_20148_(), player.m_7755_().getString());
        // Clearing judging and target means a later login will not restart the judgment; onLogin
        // queues the banished UUID instead.
        d.judging = false;
        d.target = null;
        d.m_77762_();
        setStage(Stage.NONE);
        MutableComponent out = Component.m_237113_(player.m_7755_().getString()
            + " was cast out of this world by the Living Tribunal.");
        out.m_6270_(out.m_7383_().m_131140_(ChatFormatting.DARK_PURPLE));
        server.m_6846_().m_240416_(out, false);
        // Sends CAST_OUT through the same call castOut uses for banished players.
        player.f_8906_.m_9942_(Component.m_237113_(CAST_OUT));
    }

    private void release(ServerPlayer player) {
        vanishBoss();
        // Exactly one flag is true: took wins over any verdict, verdict 102 never reaches here,
        // and carryOut leads here only with 100, 101 or 104.
        boolean stripped = !took && (verdict == 101 || verdict == 104);
        boolean absorbed = took;
        boolean acquitted = !took && verdict == 100;
        took = false;
        TribunalData d = data();
        d.judging = false;
        d.target = null;
        d.m_77762_();
        setStage(Stage.NONE);
        // The stage is already NONE here, so onTravel would not cancel this teleport in any case.
        moveTo(player, d.returnDim, d.returnX, d.returnY, d.returnZ);
        EternityNetwork.send(new MsgTribunal(MsgTribunal.RELEASE, 0), player);
        StoryDirector.INSTANCE.judged(player, stripped, absorbed, acquitted);
    }

    private static void rumble(ServerPlayer player, float pitch) {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11894_, SoundSource.MASTER, 3, pitch);
    }

    private void challenge(ServerPlayer player) {
        // Node 103 is spoken through speakTo; choices are added only if TribunalDialogue reports
        // it as a question.
        node = 103;
        setStage(Stage.CHALLENGED);
        rumble(player, 0.3f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_12090_, SoundSource.MASTER, 4, 0.4f);
        speakTo(player, node);
    }

    // Spawns the boss in the chamber and starts the fight.
    private void rise(ServerPlayer player) {
        vanishBoss();
        // The boss spawns in the player's current level at a fixed point; confine keeps the player
        // in the chamber dimension in the stages that lead here.
        EntityLivingTribunal risen = new EntityLivingTribunal(player.m_9236_());
        risen.m_7678_(0.5, 65.0, -39.5, 0, 0);
        risen.f_20885_ = 0;
        boss = risen;
        player.m_9236_().m_7967_(risen);
        // Resetting node and leaving ASKING make answer() reject any earlier choice clicked during
        // the fight.
        node = -1;
        setStage(Stage.FIGHTING);
        EternityNetwork.send(new MsgTribunal(MsgTribunal.FIGHT, 0), player);
    }

    private void vanishBoss() {
        if (boss == null) return;
        boss.m_146870_();
        boss = null;
    }

    public boolean claim(EntityLivingTribunal e) {
        // Only the boss spawned by the latest rise() and only during FIGHTING gets true; an older
        // boss instance gets false.
        return e == boss && stage == Stage.FIGHTING;
    }

    @Nullable
    public ServerPlayer opponent() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        TribunalData d = data();
        // Gives null outside the fight, with no server, with no target, or when the target is
        // offline.
        return stage != Stage.FIGHTING || s == null || d.target == null
            ? null : s.m_6846_().m_11259_(d.target);
    }

    // Lets the player hit the boss, if it is within reach of its body.
    public void melee(ServerPlayer player, int targetId) {
        // The target is identified by comparing targetId with the boss's m_19879_, and the player
        // must be in the same level.
        if (boss == null || boss.m_19879_() != targetId || boss.m_9236_() != player.m_9236_()
            || player.m_5833_()) return;
        // Reach is measured from the eye to the boss's bounding box by distanceToBody, with an
        // 8-block limit.
        if (EntityLivingTribunal.distanceToBody(player.m_20299_(1), boss.m_20191_()) > 8) return;
        striking = true;
        // striking is set only around this attack so onSwing lets it through; the finally block
        // clears it even if the attack throws.
        try {
            player.m_5706_(boss);
        } finally {
            striking = false;
        }
    }

    // The defendant may absorb the boss when its heart is within 120 blocks and roughly in view.
    public boolean tryAbsorb(ServerPlayer player, InteractionHand hand) {
        if (stage != Stage.FIGHTING || boss == null || boss.m_9236_() != player.m_9236_()
            || !isDefendant(player)) return false;
        Vec3 eye = player.m_20299_(1);
        Vec3 direction = boss.heart().m_82546_(eye);
        // Example: a heart 130 blocks from the eye fails here before the view check.
        if (direction.m_82553_() > 120) return false;
        // A dot product of at least 0.5 between the unit look and heart vectors puts the heart
        // within about 60 degrees of the line of sight; absorbBy is called only when that holds.
        return player.m_20252_(1).m_82526_(direction.m_82541_()) >= 0.5 && boss.absorbBy(player, hand);
    }

    public void absorbed(ServerPlayer player, InteractionHand hand) {
        // The regulator in the hand, else the first one in the inventory.
        ItemStack flung = ItemAstralRegulator.raised(player, hand);
        // If neither the hand nor the inventory holds a regulator, flung stays empty and nothing
        // is recorded on an item.
        if (!(flung.m_41720_() instanceof ItemAstralRegulator)) {
            flung = ItemStack.f_41583_;
            for (ItemStack s : player.m_150109_().f_35974_)
                if (s.m_41720_() instanceof ItemAstralRegulator) {
                    flung = s;
                    break;
                }
        }
        if (!flung.m_41619_())
            ItemAstralRegulator.absorb(flung, "eternity:living_tribunal");
        TribunalData d = data();
        // This count is what exhausted() compares against the perWorld limit.
        d.absorbed++;
        d.m_77762_();
        // The boss reference is dropped without calling vanishBoss, so the vanishBoss call in
        // release() does not touch this entity.
        boss = null;
        took = true;
        MinecraftServer s = player.m_20194_();
        if (s != null) {
            MutableComponent m = Component.m_237113_(player.m_7755_().getString()
                + " has absorbed the Living Tribunal.");
            m.m_6270_(m.m_7383_().m_131140_(ChatFormatting.GOLD));
            s.m_6846_().m_240416_(m, false);
        }
        // No strip here; release() reports this as an absorption because took is set.
        setStage(Stage.RETURNING);
        EternityNetwork.send(new MsgTribunal(MsgTribunal.RETURN, RETURN_TICKS), player);
    }

    private void defeated(ServerPlayer player) {
        // Sets health to the value of m_21233_, so the player survives the cancelled death.
        player.m_21153_(player.m_21233_());
        vanishBoss();
        // carryOut strips the player for this verdict just as for 101.
        verdict = 104;
        node = verdict;
        setStage(Stage.VERDICT);
        rumble(player, 0.3f);
        speakTo(player, verdict);
    }

    // Lifts the banishment of the player with this name.
    public boolean pardon(String player) {
        TribunalData d = data();
        UUID found = null;
        // The match ignores case; if several banished entries share the name, only the last one
        // iterated is removed.
        for (Map.Entry<UUID, String> e : d.banished.entrySet())
            if (e.getValue().equalsIgnoreCase(player)) found = e.getKey();
        if (found == null) return false;
        d.banished.remove(found);
        d.m_77762_();
        return true;
    }

    // Disconnects the banished players queued on login.
    private void castOut(MinecraftServer s) {
        // Called each tick before the judgment logic, so a banished player is disconnected on the
        // tick after logging in.
        if (kicks.isEmpty()) return;
        for (UUID u : kicks) {
            ServerPlayer p = s.m_6846_().m_11259_(u);
            if (p != null) p.f_8906_.m_9942_(Component.m_237113_(CAST_OUT));
        }
        kicks.clear();
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The player is queued rather than disconnected inside the login event itself.
        if (e.getEntity() instanceof ServerPlayer && data().banished.containsKey(e.getEntity().m_20148_()))
            kicks.add(e.getEntity().m_20148_());
    }

    // The defendant can't change dimension on their own during a judgment.
    @SubscribeEvent
    public void onTravel(EntityTravelToDimensionEvent e) {
        // moving exempts the director's own teleports; everyone else travels freely.
        if (!moving && stage != Stage.NONE && isDefendant(e.getEntity()))
            e.setCanceled(true);
    }

    // The defendant and every player in the chamber take no damage, except the defendant during the fight.
    @SubscribeEvent
    public void onAttack(LivingAttackEvent e) {
        // The fight exemption covers only the defendant; other players in the chamber dimension
        // stay protected in every stage.
        if (stage == Stage.FIGHTING && isDefendant(e.getEntity())) return;
        if (stage != Stage.NONE && isDefendant(e.getEntity())
            || e.getEntity() instanceof Player && e.getEntity().m_9236_().m_46472_() == StarChamber.dimension())
            e.setCanceled(true);
    }

    // Dying in the fight becomes a defeat verdict instead of a death.
    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        // The cast is sound because isDefendant has already checked for ServerPlayer.
        if (stage == Stage.FIGHTING && isDefendant(e.getEntity())) {
            e.setCanceled(true);
            defeated((ServerPlayer) e.getEntity());
        }
    }

    // On the server only melee() may hit the boss.
    @SubscribeEvent
    public void onSwing(AttackEntityEvent e) {
        // Outside melee(), any attack on any EntityLivingTribunal is cancelled when f_46443_ is
        // false, whether or not it is the current boss.
        if (e.getTarget() instanceof EntityLivingTribunal && !e.getEntity().m_9236_().f_46443_ && !striking)
            e.setCanceled(true);
    }

    // The chamber can't be changed outside creative mode.
    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent e) {
        if (((Level) e.getLevel()).m_46472_() == StarChamber.dimension() && !e.getPlayer().m_7500_())
            e.setCanceled(true);
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent e) {
        // Only placements by players are checked; placements by other entities go through.
        if (((Level) e.getLevel()).m_46472_() == StarChamber.dimension()
            && e.getEntity() instanceof Player && !((Player) e.getEntity()).m_7500_())
            e.setCanceled(true);
    }

    private boolean isDefendant(@Nullable Entity entity) {
        // Gives false for a null entity and whenever no target is set, since equals(null) is
        // false.
        return entity instanceof ServerPlayer && entity.m_20148_().equals(data().target);
    }
}
