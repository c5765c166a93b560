/*
 * Runs the vault chapter of the story on the server. It covers taking the Aether from the
 * Tesseract altar, setting it into the Reality stone at the Eternal Flame, a mourning stranger who
 * appears and kneels by fallen guards, Adam Warlock's scripted arrival with its branching
 * dialogue, and a truce he enforces later. StoryDirector feeds it events (deaths, block use,
 * entering, commands) and calls tick every server tick. Lasting progress lives in StoryData, while
 * the entities, timers and per-mob state here are held in memory and dropped by reset. Adam's
 * arrival is deferred: several events set warlockAt and warlockFor, and tick spawns him once that
 * time passes, if the chosen player is in the vault.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityDestroyer;
import com.veldeno.eternity.entity.EntityEinherjar;
import com.veldeno.eternity.entity.EntityNorse;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.VaultDirector;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The story in Odin's vault: the Aether, the Eternal Flame, Adam Warlock's
 * arrival, the woman in mourning revealed as Death, and the truce that follows.
 */
final class VaultStory {

    /**
     * Owner of the shared StoryData and of the talk, party and state-sync helpers used throughout.
     */
    private final StoryDirector story;
    /**
     * Drives the random timings of mob ignoring, block rewriting and betrayal, so these vary
     * between runs.
     */
    private final Random rand = new Random();

    /** The woman in mourning, while she is in the vault. */
    @Nullable
    private EntityNorse stranger;
    /**
     * Adam as spawned by warlockComes; entered and holdsAtDoors only schedule him while this is
     * null.
     */
    @Nullable
    private EntityAdamWarlock warlock;

    /** Guards fallen in the vault, in the order they died. */
    private final List<EntityEinherjar> fallen = new ArrayList<>();

    /** When Adam arrives, and for whom; -1 when he is not due. */
    private long warlockAt = -1;
    @Nullable
    private UUID warlockFor;
    /**
     * The scene's Talk, kept so caughtUp and tidy can wait until it is over before acting.
     */
    @Nullable
    private Talk warlockTalk;
    /**
     * VaultDirector's calm flag as it was before the scene forced it on; end puts it back.
     */
    private boolean wasCalm;

    /** Per mob id: ignore the player until this time, or, if negative, not again before its negation. */
    private final Map<Integer, Long> ignoring = new HashMap<>();
    /**
     * Per player, the next time the Aether may rewrite blocks around their home; absent until
     * aether first sees them carrying it.
     */
    private final Map<UUID, Long> nextRewrite = new HashMap<>();

    VaultStory(StoryDirector story) {
        this.story = story;
    }

    /**
     * Forgets only in-memory state and leaves entities in the world alone; clear is the variant
     * that removes them first.
     */
    void reset() {
        stranger = null;
        warlock = null;
        fallen.clear();
        warlockAt = -1;
        warlockFor = null;
        warlockTalk = null;
        ignoring.clear();
        nextRewrite.clear();
    }

    /** Removes the stranger and Adam, then forgets the vault's state. */
    void clear() {
        // Must come before reset, which nulls the only references to these entities kept here.
        if (stranger != null) stranger.m_146870_();
        if (warlock != null) warlock.m_146870_();
        reset();
    }

    private StoryData data() {
        return story.data();
    }

    /** Brings Adam when he is due, tidies the vault, and runs the Aether and the truce. */
    void tick(MinecraftServer server) {
        StoryData d = data();
        long now = StoryDirector.now();
        // Looked up every tick. When the vault level is missing or the story is off, Adam's
        // schedule and tidying wait, but the Aether and betrayal checks below still run.
        ServerLevel vault = ServerLifecycleHooks.getCurrentServer()
                .m_129880_(OdinsVault.dimension());

        if (vault != null && StoryDirector.enabled()) {
            if (warlockAt >= 0 && now >= warlockAt) {
                // The schedule is consumed before the player is checked, so if they are offline or
                // outside the vault Adam does not come until some event schedules him again.
                warlockAt = -1;
                ServerPlayer p = StoryDirector.player(warlockFor);
                if (p != null && p.m_9236_().m_46472_() == OdinsVault.dimension()) {
                    warlockComes(vault, p);
                }
            }

            // Tidying runs once every 20 ticks rather than on each tick.
            if (now % 20 == 0) tidy(vault);
        }

        aether(server, now);
        betrayal(server, now);
    }

    /**
     * A guard has gone down in the vault. The stranger appears if she is not there
     * yet, and walks over to kneel by the body.
     */
    void died(LivingEntity dead, DamageSource source) {
        // Only guards dying inside the vault count, and only while the story is enabled.
        if (!(dead instanceof EntityEinherjar) || dead.m_9236_().m_46472_() != OdinsVault.dimension()
                || !StoryDirector.enabled()) return;
        // Once Adam's scene has happened, no more bodies are gathered and the stranger no longer
        // comes for them.
        if (data().seen("vault_warlock")) return;

        // Kept in death order; warlockComes uses the count (two or more changes Adam's line) and
        // the last entry to place her.
        fallen.add((EntityEinherjar) dead);

        ServerLevel world = (ServerLevel) dead.m_9236_();
        EntityNorse her = Oath.alive(stranger);

        Vec3 body = dead.m_20182_();
        if (her == null) {
            // Behind the nearest player, out of their sight, if that spot is in the hall.
            Player p = world.m_45930_(dead, 40.0);
            // The fallback is a fixed spot in the hall. The candidate is 7 blocks along the
            // reversed facing vector, using only its horizontal parts and the player's own height.
            // Example: a player at x=0, z=10 facing +z gives a candidate at x=0, z=3.
            Vec3 at = new Vec3(0.5, 59.0, 56.5);
            if (p != null) {
                Vec3 back = p.m_20154_().m_82490_(-1.0);
                Vec3 spot = new Vec3(p.m_20185_() + back.f_82479_ * 7.0, p.m_20186_(),
                        p.m_20189_() + back.f_82481_ * 7.0);
                // Sight is tested one block up, at her body rather than the floor; both tests must
                // pass or she uses the fixed spot.
                if (!Oath.sees(p, spot.m_82520_(0.0, 1.0, 0.0))
                        && OdinsVault.inHall(spot.f_82479_, spot.f_82480_ + 0.5, spot.f_82481_)) {
                    at = spot;
                }
            }
            // Created once and remembered in stranger, so later deaths send the same woman to the
            // newest body instead of spawning another.
            her = stranger = EntityNorse.of(world, 0, "vault");
            her.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            world.m_7967_(her);
        }

        // She aims one block along x and a fifth of a block along z from the body, beside it
        // rather than on it.
        Vec3 kneel = body.m_82520_(1.0, 0.0, 0.2);

        // Reset to standing first, so a woman kneeling by an earlier guard gets up before walking.
        her.rest(NorsePose.STAND).act(NorsePose.STAND);
        her.walkTo(kneel, 0.45);
        // Only the latest body is remembered, and tidy makes her kneel once she stands near it; a
        // death while she is walking redirects her to the new body.
        kneelWhenThere = (EntityEinherjar) dead;
    }

    /** The fallen guard she kneels by once she reaches him. */
    @Nullable
    private EntityEinherjar kneelWhenThere;

    /** Whether a fallen guard's body stays in the vault. */
    boolean keepsFallen(Entity guard) {
        // Same gate as died: bodies stay only during the period in which died gathers them.
        return StoryDirector.enabled() && guard instanceof EntityEinherjar
                && guard.m_9236_().m_46472_() == OdinsVault.dimension()
                && !data().seen("vault_warlock");
    }

    /* the altars in the vault ---------------------------------------------- */

    boolean useBlock(ServerPlayer player, BlockPos pos) {
        // False leaves the block use to normal handling; true means the vault handled it.
        if (player.m_9236_().m_46472_() != OdinsVault.dimension() || !StoryDirector.enabled()) return false;
        StoryData d = data();

        // The Tesseract altar consumes the use whenever it is hit, even after the Aether is gone,
        // when nothing else happens.
        if (on(OdinsVault.Relic.TESSERACT, pos)) {
            if (!d.aetherTaken) takeAether(player);
            return true;
        }

        if (on(OdinsVault.Relic.ETERNAL_FLAME, pos)) {
            // Only a player carrying the Aether can use the Flame, and only once in the world,
            // since flameSpent is world-wide.
            if (!d.player(player.m_20148_()).aether || d.flameSpent) return false;
            setStone(player);
            return true;
        }
        return false;
    }

    /**
     * Matches the relic's column: x and z must equal the floored base coordinates, and y must lie
     * from 64 to 66 plus its height. Example: a relic of height 2 accepts y from 64 to 68.
     */
    private static boolean on(OdinsVault.Relic relic, BlockPos pos) {
        Vec3 base = relic.base();
        return pos.m_123341_() == Mth.m_14107_(base.f_82479_)
                && pos.m_123343_() == Mth.m_14107_(base.f_82481_)
                && pos.m_123342_() >= 64
                && pos.m_123342_() <= 65 + relic.height + 1;
    }

    /** Takes the Aether from the Tesseract. */
    void takeAether(ServerPlayer player) {
        // Called from the altar and from the aether command; it does not check aetherTaken itself.
        StoryData d = data();
        // Two flags are set: aetherTaken is world-wide and gates Adam, while the per-player flag
        // marks who carries it for the Flame, mob ignoring and block rewriting.
        d.aetherTaken = true;
        d.player(player.m_20148_()).aether = true;
        d.m_77762_();

        Vec3 at = OdinsVault.Relic.TESSERACT.base().m_82520_(0.0, 1.2, 0.0);
        // Effect 9 goes to everyone in the dimension, with the altar point, the player's position
        // and their entity id.
        EternityNetwork.sendToDimension(MsgStory.fx((byte) 9,
                at, player.m_20182_(), player.m_19879_()), player.m_9236_().m_46472_());
        player.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11983_, SoundSource.BLOCKS, 2.0F, 0.5F);
        player.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11880_, SoundSource.PLAYERS, 1.0F, 0.5F);

        // Taking the Aether wakes the Destroyer.
        EntityDestroyer destroyer = VaultDirector.destroyer(player.m_9236_());
        if (destroyer != null) VaultDirector.INSTANCE.wake(destroyer);

        story.sendStateToAll();

        // Because && binds tighter than ||, Adam is due in 200 ticks either when there is no
        // Destroyer or when it is not dormant and the value from m_21223_ is at most zero.
        // Otherwise destroyerFell schedules him later.
        if (destroyer == null || destroyer.getState() != EntityDestroyer.State.DORMANT
                && destroyer.m_21223_() <= 0) {
            soon(player, 200);
        }
    }

    /** The Eternal Flame sets the Aether into the Reality stone. */
    void setStone(ServerPlayer player) {
        StoryData d = data();
        // The carried Aether is used up here, so ignoring and block rewriting stop for this
        // player.
        d.player(player.m_20148_()).aether = false;
        d.flameSpent = true;
        d.m_77762_();

        // Effect and sounds are centred just above the flame's top, at its height plus 0.6.
        Vec3 at = OdinsVault.Relic.ETERNAL_FLAME.base().m_82520_(0.0, OdinsVault.Relic.ETERNAL_FLAME.height + 0.6, 0.0);
        EternityNetwork.sendToDimension(MsgStory.fx((byte) 10,
                at, player.m_20182_(), player.m_19879_()), player.m_9236_().m_46472_());
        player.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11874_, SoundSource.BLOCKS, 2.0F, 0.4F);
        player.m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11937_, SoundSource.BLOCKS, 2.0F, 0.5F);

        // A new Reality stone is passed to Relics.claim with the player before being handed over.
        ItemStack stone = new ItemStack(EnumInfinityStone.REALITY.getItem());
        Relics.claim(stone, player);
        // When the inventory call returns false, the stone is passed to m_36176_ instead.
        if (!player.m_150109_().m_36054_(stone)) player.m_36176_(stone, false);
        story.sendStateToAll();
    }

    /** The Destroyer has fallen; Adam comes soon after. */
    void destroyerFell() {
        StoryData d = data();
        // Skipped while the Aether is still in place, after the scene, or when Adam is already
        // due, so a pending time is never pushed back.
        if (!StoryDirector.enabled() || !d.aetherTaken || d.seen("vault_warlock")
                || warlockAt >= 0) return;
        // The last player found in the vault is the one he comes for.
        ServerPlayer who = null;
        // who is overwritten on each match, so the result is the last matching player in the key
        // set's iteration order; nobody in the vault means no schedule.
        for (java.util.UUID id : d.players().keySet()) {
            ServerPlayer p = StoryDirector.player(id);
            if (p != null && p.m_9236_().m_46472_() == OdinsVault.dimension()) who = p;
        }
        if (who != null) soon(who, 120);
    }

    /**
     * Overwrites any earlier target and time; callers check warlockAt first where a pending
     * arrival must not be replaced.
     */
    private void soon(ServerPlayer p, int ticks) {
        warlockFor = p.m_20148_();
        warlockAt = StoryDirector.now() + ticks;
    }

    /** Entering the vault after the Aether was taken brings Adam, if he has not come yet. */
    void entered(ServerPlayer player) {
        StoryData d = data();
        // Same guards as destroyerFell, and nothing is scheduled while Adam is already in the
        // world.
        if (!StoryDirector.enabled() || !d.aetherTaken || d.seen("vault_warlock") || warlockAt >= 0) return;
        // 160 ticks, eight seconds at 20 ticks a second, after entering.
        if (warlock == null) soon(player, 160);
    }

    /**
     * Tells a player outside the vault what was revealed there, if they missed it,
     * once the vault scene is over.
     */
    void caughtUp(ServerPlayer player) {
        StoryData d = data();
        StoryData.Player p = d.player(player.m_20148_());
        // Sent only to a player outside the vault who hasn't had it, after the scene, and once its
        // talk is over if still tracked; players in the vault's party get the beat from end
        // instead.
        if (!StoryDirector.enabled() || !d.seen("vault_warlock") || p.seen("death_revealed")
                || player.m_9236_().m_46472_() == OdinsVault.dimension()
                || (warlockTalk != null && !warlockTalk.isOver())) return;
        p.beats.add("death_revealed");
        // A player who never met Adam is set as his rival, matching what end gives the party.
        if (p.warlock == StoryData.Stance.UNMET) p.warlock = StoryData.Stance.RIVAL;
        d.m_77762_();

        EternityNetwork.send(MsgStory.line((byte) 2, -1,
                "Whatever was said in the vault, it reaches you anyway: the woman in mourning is Death, "
                        + "and Adam Warlock means to take the stones."), player);
        // Updated state goes to this player only.
        story.sendState(player);
    }

    /* Adam --------------------------------------------------------------- */

    /** @return {@code true} while Adam holds the doors of the vault. */
    boolean holdsAtDoors(ServerPlayer player) {
        StoryData d = data();
        // Before the Aether is taken, or after the scene, the doors are not held.
        if (!StoryDirector.enabled() || !d.aetherTaken || d.seen("vault_warlock")) return false;

        if (warlock == null) {
            // While Adam isn't out, he is made due at once for this player unless they are talking
            // and he is already due, in which case the existing schedule stands. The doors are
            // held either way.
            if (!story.talking(player) || warlockAt < 0) {
                warlockFor = player.m_20148_();
                warlockAt = StoryDirector.now();
            }
        }
        return true;
    }

    /** Adam arrives on the steps, and the woman in mourning reveals herself as Death. */
    private void warlockComes(ServerLevel world, ServerPlayer player) {
        StoryData d = data();
        // Happens only once.
        if (d.seen("vault_warlock")) return;
        story.hush(player);
        // The beat is recorded before any of the scene plays, so a second call, died and
        // keepsFallen all see it as started.
        d.see("vault_warlock");
        d.m_77762_();

        // The vault is forced calm for the scene; the earlier setting is saved for end to restore.
        wasCalm = VaultDirector.INSTANCE.isCalm();
        VaultDirector.INSTANCE.setCalm(world, true);

        EntityAdamWarlock w = warlock = new EntityAdamWarlock(world);
        Vec3 steps = new Vec3(0.5, 60.0, 58.0);
        w.m_6034_(steps.f_82479_, steps.f_82480_, steps.f_82481_);
        w.script(true);
        world.m_7967_(w);

        // He hovers in front of the player, between them and the steps.
        Vec3 toward = new Vec3(player.m_20185_() - steps.f_82479_, 0.0,
                player.m_20189_() - steps.f_82481_);
        // toward runs from the steps to the player on the horizontal plane. Adam lands short of
        // the player on the steps' side by half the distance, at most 6 and at least a clamped
        // distance of 1. Example: a player 10 blocks from the steps gets him 5 blocks in front;
        // one 20 blocks away, 6 blocks.
        double dist = Math.max(1.0, toward.m_82553_());
        // A player right above the steps gives a near-zero vector that can't be normalised, so a
        // fixed -z direction is used.
        toward = toward.m_82556_() < 1e-4 ? new Vec3(0.0, 0.0, -1.0) : toward.m_82541_();
        Vec3 land = new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_())
                .m_82546_(toward.m_82490_(Math.min(6, dist * 0.5)));
        // He first hovers 1.4 above the landing spot, aimed at the point m_20299_ gives for the
        // player.
        w.direct(EntityAdamWarlock.State.HOVER, land.m_82520_(0.0, 1.4, 0.0),
                player.m_20299_(1.0F), 0.09D);

        EntityNorse her = Oath.alive(stranger);
        if (her == null) {
            // Beside the last body, or behind the player if nobody has fallen.
            Vec3 at = fallen.isEmpty() ? player.m_20182_().m_82549_(toward.m_82490_(-4))
                    : fallen.get(fallen.size() - 1).m_20182_().m_82520_(0.9, 0.0, 0.3);
            her = stranger = EntityNorse.of(world, 0, "vault");
            her.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            world.m_7967_(her);
        }

        // A final copy so the lambdas below can capture her.
        EntityNorse stand = her;
        // Captured now, so Adam's lines reflect the bodies at the moment he arrives.
        boolean both = fallen.size() >= 2;
        Entity lastBody = fallen.isEmpty() ? null : fallen.get(fallen.size() - 1);
        // Any Oath outcome at or after BROKEN in declaration order counts, except SKIPPED; it
        // picks the stranger's line about the cube.
        boolean cubeKilled = d.oath != StoryData.Oath.SKIPPED
                && d.oath.ordinal() >= StoryData.Oath.BROKEN.ordinal();

        // The lead player can change while the talk plays, so later callbacks ask lead for the
        // current one instead of using player.
        Talk t = new Talk(player).at(w, 48.0).reach(160.0);
        // The script waits up to 160 ticks for Adam to reach the hover point before he stands,
        // then runs the lines and pauses in order.
        t.run(() -> {
                    // Her walk is stopped and she stands so she stays put for the reveal.
                    stand.walkTo(null, 0.0D);
                    stand.rest(NorsePose.STAND).act(NorsePose.STAND);
                    // She faces the latest body, if there is one.
                    if (lastBody != null) stand.look(lastBody.m_20182_());
                })
                .until(() -> w.m_20275_(land.f_82479_, land.f_82480_ + 1.4, land.f_82481_) < 1.5, 160)
                .run(() -> w.direct(EntityAdamWarlock.State.STAND, land, player.m_20299_(1.0F), 0.1D))
                .pause(20)
                .line((byte) 1, w, "Mother sent me for the Aether.")
                .pause(10)
                .line((byte) 1, w, "You've already...")
                .run(() -> w.direct(EntityAdamWarlock.State.STAND, land, stand.m_20299_(1.0F), 0.1D))
                .pause(30)
                .direction("He stops. He's looking past you: at the woman, at the guard on the floor, "
                        + "at the air between them.")
                .line((byte) 1, w,
                        both ? "Their souls went into her. Both of them." : "His soul went into her.")
                .run(() -> w.direct(EntityAdamWarlock.State.STAND, land, player.m_20299_(1.0F), 0.1D))
                .line((byte) 1, w, "You didn't see it.")
                .run(() -> w.direct(EntityAdamWarlock.State.STAND, land, stand.m_20299_(1.0F), 0.1D))
                .pause(10)
                .line((byte) 1, w, "You're Death.")
                .pause(16)
                .run(() -> closeIn(world, stand, lead(t, player)))
                .pause(14)
                .run(() -> stand.watch(player))
                .line((byte) 3, stand, "Yes.")
                .pause(24)
                .line((byte) 3, stand,
                        "But you'd rather not look at a woman in mourning. Nobody ever does.");

        // Presence.beguile continues the same Talk t, so these lines follow hers in one script.
        Presence.beguile(t, stand)
                .line((byte) 6, stand, "There. Isn't this better?")
                .pause(16)
                .line((byte) 6, stand, "You've died, since you came into this world. A fall. Something in the dark.")
                .line((byte) 6, stand, "And every time, you woke up. You never once asked why.")
                .pause(20)
                .direction("She comes closer, unhurried, as if she had all the time there is. She has.")
                .line((byte) 6, stand, "I sent you back, sweetheart. Every single time.")
                .ask((byte) 6, stand, new Talk.Choice[] {
                        Talk.say("Why?", c -> c.line((byte) 6, stand,
                                "Because I want something only living hands can do. And yours are such good hands.")),
                        Talk.say("What do you want?", c -> c.line((byte) 6, stand,
                                "The stones. All six of them, on one hand. Yours.")),
                        Talk.say("Get away from me.", c -> c.run(() -> Devotion.add(story, lead(t, player), -1))
                                .direction("She laughs, low, and comes a step closer instead.")
                                .line((byte) 6, stand,
                                        "Nobody has ever meant that. Not once, in all the time there's been."))
                })
                .line((byte) 1, w, "Ask her what for.")
                .run(() -> stand.watch(w))
                .line((byte) 6, stand, "He's sweet. He always asks the right question a moment too late.")
                .run(() -> stand.watch(lead(t, player)))
                .line((byte) 6, stand, "All six, on one hand. And then...")
                .direction("She lifts a gloved hand in front of your face, and snaps her fingers. Softly.")
                .line((byte) 6, stand, "Half. Half of everything that breathes, on every world, all at once. Quietly. Like blowing out candles.")
                .run(() -> w.direct(EntityAdamWarlock.State.STAND, land, stand.m_20299_(1.0F), 0.1D))
                .line((byte) 1, w, "She wants you to kill half of everything that's alive.")
                .line((byte) 6, stand, "I want them home. Every one of them comes to me sooner or later. I'm only asking for sooner.")
                .line((byte) 6, stand, "And you'd never be afraid of anything again. Not the dark. Not the fall. Not me.");

        // Only this appended line differs; the rest of the script is shared.
        if (cubeKilled) {
            t.line((byte) 6, stand,
                    "I haven't lied to you once. The cube was killing that village; you stopped it. I don't need to lie to you. I only need you to want it.");
        } else {
            t.line((byte) 6, stand,
                    "I haven't lied to you once. I don't need to. I only need you to want it.");
        }

        // The later stance question settles the truce. "All right." makes a TRUCE with no trust
        // change, "No." a RIVAL with +1 trust, and silence a RIVAL with none. The other choices
        // only add Devotion or marks for the current lead.
        t.ask((byte) 6, stand, new Talk.Choice[] {
                        Talk.say("Never.", c -> c.run(() -> Devotion.add(story, lead(t, player), -1))
                                .direction("She smiles as if you'd said yes.")
                                .line((byte) 6, stand,
                                        "Everyone says never. Then they're holding five, and the sixth is right there in front of them.")),
                        Talk.say("What would I get?", c -> c.run(() -> story.mark(lead(t, player), "death_tempted"))
                                .run(() -> Devotion.add(story, lead(t, player), 2))
                                .line((byte) 6, stand,
                                        "Me. Grateful. For ever. And a universe with room to breathe in it.")),
                        Talk.act("(Say nothing.)", c -> c.run(() -> Devotion.add(story, lead(t, player), 1))
                                .line((byte) 6, stand, "The quiet ones are my favourite."))
                })
                .run(() -> w.direct(EntityAdamWarlock.State.STAND, land, lead(t, player).m_20299_(1.0F), 0.1D))
                .line((byte) 1, w, "Don't listen to her. She'll use you until there's nothing left of you, and then she'll have you anyway.")
                .line((byte) 1, w, "Give me the stones. I'll take them where she can't reach them.")
                .ask((byte) 1, w, new Talk.Choice[] {
                        Talk.say("Where?", c -> c.line((byte) 1, w, "Where I'm from. The Sovereign keep what's theirs.")),
                        Talk.say("To your mother.", c -> c.pause(36)
                                .line((byte) 1, w, "...Yes.")),
                        Talk.say("Why should I trust you?", c -> c
                                .line((byte) 1, w, "I'm not asking you to trust me. I'm asking you not to trust her."))
                })
                .pause(10)
                .ask((byte) 1, w, 200, 2, new Talk.Choice[] {
                        Talk.say("All right.", c -> c.run(() -> stance(lead(t, player), StoryData.Stance.TRUCE, 0))
                                .run(() -> Devotion.add(story, lead(t, player), -1))
                                .direction("He isn't sure he believes you.")
                                .line((byte) 1, w, "Then stop. Don't take another one. If you do, I'll know.")),
                        Talk.say("No.", c -> c.run(() -> stance(lead(t, player), StoryData.Stance.RIVAL, 1))
                                .run(() -> Devotion.add(story, lead(t, player), 1))
                                .line((byte) 1, w, "Then I'll take them from you. I can't kill you; she's made sure of that. But I can take them.")),
                        Talk.act("(Say nothing.)", c -> c.run(() -> stance(lead(t, player), StoryData.Stance.RIVAL, 0))
                                .direction("He reads it in your face.")
                                .line((byte) 1, w, "Then I'll take them from you. I can't kill you; she's made sure of that. But I can take them."))
                })
                // He rises back over the steps.
                .run(() -> w.direct(EntityAdamWarlock.State.HOVER,
                        steps.m_82520_(0.0, 1.0, 0.0), steps, 0.12D))
                .pause(70)
                .run(() -> stand.watch(lead(t, player)))
                .line((byte) 6, stand, "He was made to obey someone. He thinks you were too.")
                .pause(20)
                .line((byte) 6, stand, "Were you?")
                .ask((byte) 6, stand, 240, 2, new Talk.Choice[] {
                        Talk.say("Yes.", c -> c.run(() -> story.mark(lead(t, player), "were_you_yes"))
                                .run(() -> Devotion.add(story, lead(t, player), 2))
                                .line((byte) 6, stand, "Then obey me. I'm much nicer than his mother.")),
                        Talk.say("No.", c -> c.run(() -> story.mark(lead(t, player), "were_you_no"))
                                .line((byte) 6, stand, "Good. Then it's your hand, and your choice. That's what makes it so lovely.")),
                        Talk.act("(Say nothing.)", c -> c.run(() -> story.mark(lead(t, player), "were_you_silent"))
                                .run(() -> Devotion.add(story, lead(t, player), 1))
                                .direction("She doesn't say what she makes of it. She only smiles."))
                })
                .direction("She leans in, close enough that you feel the cold come off her.")
                .line((byte) 6, stand, "Go and find me the next one. I'll be watching. I'm always watching.")
                .run(() -> end(world, lead(t, player), stand));

        // If the talk is abandoned, end still runs for the original player, so the party gets the
        // reveal and the vault's calm setting is restored.
        t.abandoned(() -> end(world, player, stand));
        // warlockTalk is kept after starting the talk so tidy and caughtUp can wait on it.
        story.talk(player, t);
        warlockTalk = t;

        // Iterates a copy of the level's player list; each other player passing the m_5833_ check
        // is drawn into the same talk.
        for (Player each : new ArrayList<>(world.m_6907_())) {
            if (each instanceof ServerPlayer && each != player && !each.m_5833_()) {
                story.draw(t, (ServerPlayer) each);
            }
        }
    }

    /**
     * When she is eight or more blocks from the player, teleports her to a free
     * spot beside them, in a puff of smoke.
     */
    private void closeIn(ServerLevel world, EntityNorse her, ServerPlayer player) {
        // Nothing happens if she's gone or either of them is in another level.
        if (her.m_213877_() || her.m_9236_() != world || player.m_9236_() != world) return;
        // Within 8 blocks she stays where she is.
        if (her.m_20270_(player) < 8) return;

        // Look for a standable, free spot around the player, starting on her side.
        Vec3 from = new Vec3(her.m_20185_() - player.m_20185_(), 0, her.m_20189_() - player.m_20189_()).m_82541_();
        // The angle from the player toward her, the first direction tried.
        double toward = Math.atan2(from.f_82481_, from.f_82479_);

        // The search tries rings of 3, 2.5, 4 and then 2 blocks, each with 12 angles fanning out
        // from her side; the first free spot wins.
        BlockPos spot = null;
        search:
        for (double dist : new double[] {3.0, 2.5, 4.0, 2.0}) {
            for (int k = 0; k < 12; k++) {
                // (k + 1) / 2 is integer division, so offsets run 0, -30, +30, -60, +60 degrees
                // and so on, ending at -180 for k=11, directly opposite her.
                double a = toward + ((k % 2 == 0) ? 1 : -1) * ((k + 1) / 2) * Math.PI / 6.0;
                double x = player.m_20185_() + Math.cos(a) * dist;
                double z = player.m_20189_() + Math.sin(a) * dist;

                // The player's own level is tried first, then one block lower.
                for (int dy = 0; dy >= -1; dy--) {
                    BlockPos p = BlockPos.m_274561_(x, player.m_20186_() + dy, z);
                    // A spot must pass OdinsVault.standable, and both it and the block above must
                    // pass m_46859_.
                    if (OdinsVault.standable(p.m_123341_(), p.m_123342_(), p.m_123343_()) &&
                            world.m_46859_(p) && world.m_46859_(p.m_7494_())) {
                        spot = p;
                        break search;
                    }
                }
            }
        }
        // With no spot found she stays put and no smoke shows.
        if (spot == null) return;

        // Smoke shows at both ends of the jump.
        smoke(world, her.m_20185_(), her.m_20186_(), her.m_20189_());
        her.m_21573_().m_26573_();
        // Centred on the chosen block.
        her.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
        her.face(player.m_20182_());
        smoke(world, her.m_20185_(), her.m_20186_(), her.m_20189_());
    }

    /**
     * Three particle bursts of two kinds, spread up the body and along the floor, plus two sounds,
     * all around the given feet position.
     */
    private static void smoke(ServerLevel world, double x, double y, double z) {
        world.m_8767_(ParticleTypes.f_123755_, x, y + 1.0, z, 70, 0.35, 0.8, 0.35, 0.03);
        world.m_8767_(ParticleTypes.f_123755_, x, y + 0.1, z, 30, 0.7, 0.05, 0.7, 0.01);
        world.m_8767_(ParticleTypes.f_123762_, x, y + 1.0, z, 40, 0.3, 0.9, 0.3, 0.02);
        world.m_6263_(null, x, y + 1.0, z, SoundEvents.f_11852_, SoundSource.HOSTILE, 0.7F, 0.45F);
        world.m_6263_(null, x, y + 1.0, z, SoundEvents.f_11937_, SoundSource.HOSTILE, 0.8F, 0.5F);
    }

    /**
     * The talk's current lead, or the original player when it has none.
     */
    private static ServerPlayer lead(Talk t, ServerPlayer fallback) {
        ServerPlayer p = t.leadNow();
        return p != null ? p : fallback;
    }

    /**
     * Applies to every member of the player's party, not only the one who answered; trust is added
     * to, not set.
     */
    private void stance(ServerPlayer player, StoryData.Stance stance, int trust) {
        StoryData d = data();
        for (ServerPlayer p : story.party(player)) {
            StoryData.Player sp = d.player(p.m_20148_());
            sp.warlock = stance;
            sp.trust += trust;
            // Remember which stones were held when the truce was made.
            if (stance == StoryData.Stance.TRUCE) sp.truceMask = InfinityStones.scan(p);
        }
        d.m_77762_();
    }

    /**
     * Reached from the script's last step with the current lead, or from abandoned with the
     * original player.
     */
    private void end(ServerLevel world, ServerPlayer player, EntityNorse her) {
        StoryData d = data();
        for (ServerPlayer p : story.party(player)) {
            StoryData.Player sp = d.player(p.m_20148_());
            sp.beats.add("death_revealed");
            // Anyone still unmet leaves as a rival; a truce or rivalry chosen in the talk is kept.
            if (sp.warlock == StoryData.Stance.UNMET) sp.warlock = StoryData.Stance.RIVAL;
        }
        d.m_77762_();

        // Restores the calm setting saved when the scene began.
        VaultDirector.INSTANCE.setCalm(world, wasCalm);

        // She walks off out of the hall.
        her.watch(null).look(null);
        // The "leaving" role is what tidy looks for to remove her once nobody sees her.
        her.rest(NorsePose.STAND).act(NorsePose.STAND);
        her.role = "leaving";
        her.walkTo(new Vec3(0.5, 65.0, -20.0), 0.45D);
    }

    /** Kneels her by the fallen, and removes her and Adam once they are done. */
    private void tidy(ServerLevel world) {
        // Kneeling needs all of: a remembered body, her arrival, being within 2.2 of it, standing,
        // and the scene not having happened.
        EntityNorse she = Oath.alive(stranger);
        if (she != null) {
            if (kneelWhenThere != null && she.arrived() && she.m_20270_(kneelWhenThere) < 2.2
                    && she.pose() == NorsePose.STAND && !data().seen("vault_warlock")) {
                she.face(kneelWhenThere.m_20182_());
                she.rest(NorsePose.TOUCH).act(NorsePose.TOUCH);
                // Cleared so she kneels only once per body.
                kneelWhenThere = null;
            }

            boolean leaving = "leaving".equals(she.role);
            // && binds tighter, so she is removed when leaving and unwatched, or whenever the
            // vault has no players.
            if (leaving && !Oath.watched(world, she) || world.m_6907_().isEmpty()) {
                she.m_146870_();
                stranger = null;
            }
        }
        EntityAdamWarlock w = warlock;
        // Adam is removed only after the scene and its talk are over, once the distance check to
        // the steps is under 9 or he is unwatched with f_19797_ past 400.
        if (w != null && !w.m_213877_() && data().seen("vault_warlock")
                && (warlockTalk == null || warlockTalk.isOver())) {
            Vec3 steps = new Vec3(0.5, 61.0, 54.5);
            if (w.m_20275_(steps.f_82479_, steps.f_82480_, steps.f_82481_) < 9.0
                    || !Oath.watched(world, w) && w.f_19797_ > 400) {
                w.m_146870_();
                warlock = null;
            }
        }
        // An empty vault also drops the body list, so later counting starts from zero.
        if (world.m_6907_().isEmpty()) fallen.clear();
    }

    /**
     * While the player carries the Aether, some mobs (not the dragon or the wither)
     * ignore them for a while.
     */
    boolean ignores(Mob mob, ServerPlayer player) {
        // Only while this player carries the Aether; the dragon and the wither are excluded
        // outright.
        if (!data().player(player.m_20148_()).aether || mob instanceof EnderDragon || mob instanceof WitherBoss) return false;
        if (!mob.m_6072_()) return false;

        long now = StoryDirector.now();
        // Keyed by entity id, so each mob rolls once per window rather than on every targeting
        // check.
        Long until = ignoring.get(mob.m_19879_());
        if (until == null) {
            // 40% chance: ignore for 200 to 599 ticks from now. Otherwise store the negated time
            // 400 ticks ahead. Example at now 1000: a value from 1200 to 1599, or -1400, meaning
            // no ignoring before 1400.
            until = rand.nextFloat() < 0.4F ? now + 200 + rand.nextInt(400) : -now - 400;
            ignoring.put(mob.m_19879_(), until);
        }
        if (until > 0 && now < until) return true;
        // A negative entry is removed once its time passes, so the next check rolls again.
        if (until < 0 && now > -until) ignoring.remove(mob.m_19879_());
        return false;
    }

    /**
     * While a player carries the Aether in the overworld, blocks around their
     * respawn point are now and then rewritten into other blocks.
     */
    private void aether(MinecraftServer server, long now) {
        // Every 40 ticks, and only when both config switches allow world changes.
        if (now % 40 != 0 || !EternityConfig.story.aetherChangesWorld || !EternityConfig.destroyBlocks) return;

        StoryData d = data();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Only players carrying the Aether in the overworld are affected.
            if (!d.player(p.m_20148_()).aether || p.m_9236_().m_46472_() != Level.f_46428_) continue;

            Long next = nextRewrite.get(p.m_20148_());
            // The first sighting only schedules a rewrite 200 to 599 ticks ahead; each later
            // rewrite sets the next one 400 to 999 ticks on.
            if (next == null) {
                nextRewrite.put(p.m_20148_(), now + 200 + rand.nextInt(400));
                continue;
            }
            if (now < next) continue;
            nextRewrite.put(p.m_20148_(), now + 400 + rand.nextInt(600));

            // Around the player's overworld respawn point, or else the world spawn.
            BlockPos home = p.m_8963_() == Level.f_46428_ ? p.m_8961_() : null;
            if (home == null) home = p.m_9236_().m_220360_();

            Level world = p.m_9236_();
            // The loop bound is drawn again on each pass, so the number of columns varies.
            for (int i = 0; i < 1 + rand.nextInt(3); i++) {
                // A column up to 20 blocks off home in x and in z.
                BlockPos col = home.m_7918_(rand.nextInt(41) - 20, 0, rand.nextInt(41) - 20);
                // Columns failing the m_46749_ check are skipped.
                if (!world.m_46749_(col)) continue;
                col = Barrow.surface(world, col.m_123341_(), col.m_123343_()).m_7495_();

                BlockState was = world.m_8055_(col);
                // Null from rewrite means this block has no replacement and is left alone.
                BlockState replacement = rewrite(was);

                // Leave block entities alone.
                if (replacement != null && world.m_7702_(col) == null) {
                    // Effect 14 goes to players within 64 blocks of the changed block in the
                    // overworld.
                    world.m_7731_(col, replacement, 3);
                    EternityNetwork.sendAround(MsgStory.fx((byte) 14,
                            Vec3.m_82528_(col).m_82520_(0.5, 1.0, 0.5), Vec3.f_82478_, -1),
                            Level.f_46428_, col.m_123341_(), col.m_123342_(), col.m_123343_(), 64.0D);
                }
            }
        }
    }

    @Nullable
    private static BlockState rewrite(BlockState s) {
        // Rules are checked in order and the first match wins. Wood goes to one replacement except
        // one block, which falls through to its own rule further down; anything unmatched returns
        // null.
        LegacyMaterial m = LegacyMaterial.of(s);
        if (m == LegacyMaterial.GRASS || s.m_60734_() == Blocks.f_50493_ || m == LegacyMaterial.SAND) return Blocks.f_49993_.m_49966_();
        if (s.m_60734_() == Blocks.f_50069_ || s.m_60734_() == Blocks.f_50652_) return Blocks.f_50394_.m_49966_();
        if (s.m_60734_() == Blocks.f_50062_) return Blocks.f_50394_.m_49966_();
        if (m == LegacyMaterial.WOOD && s.m_60734_() != Blocks.f_50705_) return Blocks.f_50453_.m_49966_();
        if (m == LegacyMaterial.LEAVES) return Blocks.f_50451_.m_49966_();
        if (s.m_60734_() == Blocks.f_50705_) return Blocks.f_50301_.m_49966_();
        if (s.m_60734_() == Blocks.f_50058_) return Blocks.f_50214_.m_49966_();
        return null;
    }

    /* the truce -------------------------------------------------------- */

    /**
     * Under a truce, a player who picks up a stone they did not hold when it was
     * made is visited by Adam some time later, once outside the vault and not
     * talking.
     */
    private void betrayal(MinecraftServer server, long now) {
        // Every 40 ticks, for players in a truce who pass the m_5833_ check.
        if (now % 40 != 0) return;
        StoryData d = data();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            StoryData.Player sp = d.player(p.m_20148_());
            if (sp.warlock != StoryData.Stance.TRUCE || p.m_5833_()) continue;

            // One bit per stone held.
            int mask = InfinityStones.scan(p);
            // -1 means no baseline was recorded; the stones held now become it.
            if (sp.truceMask == -1) {
                sp.truceMask = mask;
                d.m_77762_();
            }

            // A bit set now but not in the baseline means a new stone. Example: baseline 0b0011
            // and now 0b0111 gives 0b0100, so Adam is due 1200 to 3599 ticks later. Only the first
            // new stone sets the time.
            if (sp.betrayalAt < 0 && (mask & ~sp.truceMask) != 0) {
                sp.betrayalAt = now + 1200 + rand.nextInt(2400);
                d.m_77762_();
            }
            // He comes only outside the vault and between talks; until then the due time waits.
            if (sp.betrayalAt >= 0 && now >= sp.betrayalAt && p.m_9236_().m_46472_() != OdinsVault.dimension()
                    && !story.talking(p)) {
                betrayed(p);
            }
        }
    }

    /**
     * Adam comes for a player who broke the truce.
     *
     * @param player the player who broke it
     */
    void betrayed(ServerPlayer player) {
        StoryData d = data();
        StoryData.Player sp = d.player(player.m_20148_());
        // BETRAYED ends the truce, so betrayal skips this player from now on; betrayalAt is
        // cleared along with it.
        sp.warlock = StoryData.Stance.BETRAYED;
        sp.trust--;
        sp.betrayalAt = -1;
        d.m_77762_();

        Level world = player.m_9236_();
        EntityAdamWarlock w = new EntityAdamWarlock(world);
        w.arrive(player, true, false);
        w.evolve();
        world.m_7967_(w);

        Talk t = new Talk(player).at(w, 96.0);
        // His lines start after a 90-tick pause; at the end, or if the talk is abandoned, his calm
        // flag is set false.
        t.pause(90)
                .line((byte) 1, w, "You said you'd stop.")
                .pause(20)
                .line((byte) 1, w, "I believed you.")
                .pause(30)
                .direction("Quieter.")
                .line((byte) 1, w, "I didn't know anyone could just... say it, and not mean it.")
                .pause(20)
                .run(() -> w.setCalm(false));
        t.abandoned(() -> w.setCalm(false));
        story.talk(player, t);
    }

    boolean interact(ServerPlayer player, EntityNorse npc) {
        // Only the stranger is handled; true consumes the interaction even when no line is sent.
        if (npc != stranger) return false;
        if (!data().seen("vault_warlock")) {
            EternityNetwork.send(MsgStory.line((byte) 2, -1,
                    "She doesn't look up from him."), player);
        }
        return true;
    }

    /* commands ----------------------------------------------------------- */

    /**
     * @return a notice, or {@code null} if the action is not for this controller.
     */
    @Nullable
    String command(ServerPlayer player, String action, String[] args) {
        StoryData d = data();
        // Each action returns a notice for the caller; the default null lets other controllers
        // try.
        switch (action) {
            case "vault":
                VaultDirector.INSTANCE.enter(player);
                return "Into the vault.";
            case "aether": {
                if (player.m_9236_().m_46472_() != OdinsVault.dimension()) return "Only in the vault.";
                takeAether(player);
                return "The Aether is in you.";
            }
            case "flame": {
                if (player.m_9236_().m_46472_() != OdinsVault.dimension()) return "Only in the vault.";
                // The Aether is granted first, so setStone runs even for a player who never took
                // it; flameSpent is not checked.
                d.player(player.m_20148_()).aether = true;
                setStone(player);
                return "The Flame sets the stone, and goes out.";
            }
            case "warlock": {
                if (player.m_9236_().m_46472_() != OdinsVault.dimension()) return "Only in the vault.";
                d.aetherTaken = true;
                // Removing the beat keeps warlockComes from returning early, and Adam is due at
                // once for this player on the next tick.
                d.beats.remove("vault_warlock");
                warlockFor = player.m_20148_();
                warlockAt = StoryDirector.now();
                return "He is on the steps.";
            }
            case "betray": {
                betrayed(player);
                return "He has come for his promise.";
            }
            case "relight": {
                // Resets the world-wide flags and the beat; per-player Aether flags and stances
                // stay as they are.
                d.flameSpent = false;
                d.aetherTaken = false;
                d.beats.remove("vault_warlock");
                d.m_77762_();
                story.sendStateToAll();
                return "The Flame burns and the Aether is back in its lantern, as if nobody had come.";
            }
            default:
                return null;
        }
    }
}
