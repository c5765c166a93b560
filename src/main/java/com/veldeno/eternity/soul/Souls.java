/*
 * Runs the player soul cycle on the server through Forge event handlers: a death without
 * DeathsFavor turns the stored soul into a ghost, respawn puts the ghost back in spectator mode
 * where it fell, possess moves it into a mob's body, and the player tick regrows the player's own
 * body while the Soul Stone is held. Persistent state lives in SoulData records, read with peek,
 * or with of on death. SERVER mirrors each current body and GROWING tracks who is regrowing now.
 * State changes end in sync, which sends a MsgSoul with an effect code, and the later handlers
 * read the body through body() to change hitbox, damage, effects, arrows and melee.
 */
package com.veldeno.eternity.soul;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSoul;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * The soul system. A player who dies without {@link DeathsFavor} becomes a ghost where they fell
 * and can reach into an undead body to rise in it; holding the Soul Stone slowly grows their own
 * body back.
 *
 * <p>The server keeps the state in {@link SoulData} and mirrors it with {@link MsgSoul} to the
 * player and everyone tracking them; clients keep the bodies they receive in {@link #CLIENT}.</p>
 */
public final class Souls {

    public static final Souls INSTANCE = new Souls();

    /** Effect played with a {@link MsgSoul}: none. */
    public static final byte FX_NONE = 0;
    /**
     * Sent by possess when a ghost rises in a body.
     */
    public static final byte FX_RISEN = 1;
    /**
     * Sent by onDeath when the soul turns into a ghost.
     */
    public static final byte FX_GHOST = 2;
    /**
     * Sent by regrown when the player's own body has grown back.
     */
    public static final byte FX_REBORN = 3;
    public static final byte FX_UPLOADED = 4;

    private static final double REACH = 6.0;
    private static final DustParticleOptions SOUL_STONE = new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.1F), 1.2F);

    // =========================================================
    // Public surface
    // =========================================================

    /**
     * A body a player is inhabiting: the mob type and the look it wears.
     */
    public record Body(EntityType<?> type, CompoundTag look) {}

    /**
     * Server-side body cache keyed by player UUID; remember writes it from the ledger, and reset
     * or logout clear it, so onLogin must rebuild it.
     */
    private static final Map<UUID, Body> SERVER = new ConcurrentHashMap<>();

    /** Client-side bodies, filled from {@link MsgSoul}. */
    public static final Map<UUID, Body> CLIENT = new ConcurrentHashMap<>();

    /**
     * Players whose body is currently regrowing. Kept in memory only; it is dropped on logout.
     */
    private static final Set<UUID> GROWING = ConcurrentHashMap.newKeySet();

    /**
     * No other instances; all state is in the static maps and SoulData.
     */
    private Souls() {
    }

    /**
     * Must run once before any handler here can fire.
     */
    public static void register() {

        MinecraftForge.EVENT_BUS.register(INSTANCE);
    }

    /** Forget the server-side bodies and {@link #GROWING}. */
    public static void reset() {

        // CLIENT is left untouched; only the server-side caches are cleared.
        SERVER.clear();
        GROWING.clear();
    }

    /** @return the body this player inhabits, or null. */
    @Nullable
    public static Body body(final Entity entity) {

        // Non-players never have a body, so every body trait handler below ignores mobs.
        if (!(entity instanceof Player)) {

            return null;
        }

        // The level flag picks the map: CLIENT when it is set, SERVER otherwise, so the same call
        // works on both sides.
        return (entity.m_9236_().f_46443_ ? CLIENT : SERVER).get(entity.m_20148_());
    }

    private static int total() {

        // grown goes up by one per player tick, so the config seconds are turned into ticks at 20
        // per second; for example 30 seconds gives 600.
        return EternityConfig.stones.soulStoneRegrowSeconds * 20;
    }

    // =========================================================
    // Sync — ledger to clients
    // =========================================================

    /**
     * Send this player's soul state to them and everyone tracking them, with {@code fx} as the
     * effect to play.
     */
    public static void sync(final ServerPlayer player, final byte fx) {

        // Goes to the player and to everyone tracking them, so other clients see the same body.
        EternityNetwork.sendTrackingAndSelf(message(player, fx), player);
    }

    /** A player's soul state as it stands right now. */
    private static MsgSoul message(final ServerPlayer player, final byte fx) {

        // peek may return null for a player with no soul record yet.
        final SoulData.Soul soul = SoulData.get().peek(player.m_20148_());

        // forsaken is sent even when there is no soul record.
        final boolean forsaken = !DeathsFavor.holds(player);

        // No record: a default message with no ghost, no body, an empty look and zero progress.
        if (soul == null) {

            return new MsgSoul(player.m_20148_(), forsaken, false, null, new CompoundTag(), 0, total(),
                false, null, fx);
        }

        // The death position is sent only while the soul is a ghost; a risen soul keeps deathPos
        // stored but clients get null.
        final BlockPos death = soul.ghost && soul.deathPos != null ? BlockPos.m_274446_(soul.deathPos) : null;

        // The regrowing flag is only true when there is a body to regrow over and
        // regrowing(player) holds.
        return new MsgSoul(player.m_20148_(), forsaken, soul.ghost, soul.body, soul.look, soul.grown,
            total(), soul.body != null && regrowing(player), death, fx);
    }

    // =========================================================
    // Death
    // =========================================================

    /**
     * Keep the server-side body cache in step with the ledger.
     */
    static void remember(final ServerPlayer player, final SoulData.Soul soul) {

        // A null or unknown body id yields a null type, which drops the cache entry.
        final EntityType<?> type = Bodies.type(soul.body);

        if (type == null) {

            SERVER.remove(player.m_20148_());

        } else {

            // The cached Body keeps the look tag from the soul record as is.
            SERVER.put(player.m_20148_(), new Body(type, soul.look));
        }
    }

    /**
     * A player without {@link DeathsFavor} dies: their soul becomes a ghost where they fell.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(final LivingDeathEvent event) {

        // LOWEST priority lets every other handler see the death first; fake players and
        // DeathsFavor holders never become ghosts.
        if (!(event.getEntity() instanceof final ServerPlayer player) || player instanceof FakePlayer || DeathsFavor.holds(player)) {

            return;
        }

        // Uses of rather than peek, and its result is used without a null check, unlike the other
        // handlers here.
        final SoulData data = SoulData.get();
        final SoulData.Soul soul = data.of(player.m_20148_());

        final ServerLevel level = player.m_284548_();
        final Vec3 at = player.m_20182_();
        // Read before the ghost fields change, so the extra sound and particles mark the loss of
        // an inhabited body.
        final EntityType<?> body = Bodies.type(soul.body);

        if (body != null) {

            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, deathSound(body), SoundSource.PLAYERS, 1.2F,
                0.8F);
            burst(level, ParticleTypes.f_123755_, at.m_82520_(0, 0.8, 0), 20, 0.3, 0.02);
        }

        // Remember the game mode to return to once the ghost rises again.
        if (!soul.ghost) {

            // Only a non-ghost death records the mode, so dying again as a ghost keeps the mode
            // from the first death; spectator is stored as survival, while for example creative is
            // kept as creative.
            final GameType mode = player.f_8941_.m_9290_();
            soul.returnMode = mode == GameType.SPECTATOR ? GameType.SURVIVAL : mode;
        }

        // onRespawn reads deathDim and deathPos to put the ghost back here.
        soul.ghost = true;
        soul.deathDim = level.m_46472_();
        soul.deathPos = at;

        // The same call follows each change to a soul record throughout this class.
        data.m_77762_();

        final Vec3 mid = at.m_82520_(0, 1.0, 0);

        burst(level, ParticleTypes.f_235898_, mid, 40, 0.4, 0.08);
        burst(level, ParticleTypes.f_123746_, mid, 25, 0.3, 0.05);

        ring(level, ParticleTypes.f_123745_, at.m_82520_(0, 0.1, 0), 1.2, 24);

        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12404_, SoundSource.PLAYERS, 2.0F,
            0.5F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_215750_, SoundSource.PLAYERS, 0.6F,
            0.6F);

        // The player's own client and trackers get FX_GHOST; the respawn that follows sends only
        // FX_NONE.
        sync(player, FX_GHOST);
    }

    /**
     * The sound an inhabited body makes when it dies.
     */
    private static SoundEvent deathSound(final EntityType<?> type) {

        // Every body that Bodies does not count as undead shares one death sound.
        if (!Bodies.undead(type)) {

            return SoundEvents.f_12059_;
        }

        if (type == EntityType.f_20509_) {

            return SoundEvents.f_12229_;
        }

        if (type == EntityType.f_20525_ || type == EntityType.f_20502_) {

            return SoundEvents.f_12426_;
        }

        // Other undead are sorted by the text of their registry path: a path such as my_skeleton
        // or one containing stray gets the first sound, any other path the second.
        final String path = type.m_204041_().m_205785_().m_135782_().m_135815_();

        return path.contains("skeleton") || path.contains("stray") ? SoundEvents.f_12424_ : SoundEvents.f_12603_;
    }

    /**
     * On respawn the inhabited body is dropped; a ghost is put back where it died, in spectator mode.
     */
    @SubscribeEvent
    public void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {

        if (!(event.getEntity() instanceof final ServerPlayer player)) {

            return;
        }

        // Without a soul record there is nothing to restore; the player still gets a sync so the
        // client drops stale state.
        final SoulData data = SoulData.get();
        final SoulData.Soul soul = data.peek(player.m_20148_());

        // Returning from the End keeps the current state.
        if (soul == null || event.isEndConquered()) {

            // An End return keeps body and ghost state, but the player is refreshed from the
            // record.
            if (soul != null) {

                Bodies.refresh(player, soul);
            }

            sync(player, FX_NONE);

            return;
        }

        // Any inhabited body is lost on respawn: body, look and progress reset, then the cache and
        // the player are refreshed before the ghost check.
        soul.body = null;
        soul.look = new CompoundTag();
        soul.grown = 0;

        data.m_77762_();
        remember(player, soul);

        Bodies.refresh(player, soul);

        if (soul.ghost) {

            // A missing dimension key, or one the server cannot resolve, leaves level null and
            // falls back below.
            ServerLevel level = soul.deathDim == null ? null : player.f_8924_.m_129880_(soul.deathDim);

            // Spectator mode is set before the teleport so the ghost arrives as a spectator.
            player.m_143403_(GameType.SPECTATOR);

            if (level == null) {

                // No level to return to; stay in the current one.
                level = player.m_284548_();
            }

            // Without a stored position the ghost stays where it respawned.
            final Vec3 at = soul.deathPos == null ? player.m_20182_() : soul.deathPos;

            // The y value is raised to at least two above the value the level returns from
            // m_141937_, so a death far below that does not put the ghost under it.
            player.m_8999_(level, at.f_82479_, Math.max(at.f_82480_, level.m_141937_() + 2), at.f_82481_, player.m_146908_(),
                player.m_146909_());

            // Fade in 10, stay 70, fade out 20, passed straight to title.
            title(player, Component.m_237113_("YOU ARE A GHOST").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("reach into any undead body to rise in it").m_130940_(ChatFormatting.GRAY), 10, 70,
                20);

            player.m_213846_(Component.m_237113_(
                    "Your soul wanders where you fell. Drift up to any of the undead and reach into it (attack) to rise in its body.")
                .m_130940_(ChatFormatting.DARK_AQUA));

            player.m_6330_(SoundEvents.f_12325_.get(), SoundSource.AMBIENT, 1.0F, 0.6F);
        }

        sync(player, FX_NONE);
    }

    // =========================================================
    // Possession
    // =========================================================

    /**
     * A ghost reaches into an undead body within reach and rises in it.
     */
    public static void possess(final ServerPlayer player, @Nullable final Entity target) {

        final SoulData data = SoulData.get();
        final SoulData.Soul soul = data.peek(player.m_20148_());

        // Checked in order, so target is only dereferenced after Bodies.inhabitable has accepted
        // it; a null target must fail there. The distance value is compared with REACH squared,
        // 36.
        if (soul == null || !soul.ghost || !player.m_6084_() || !Bodies.inhabitable(target) || target.m_9236_() != player.m_9236_()
                || target.m_20238_(player.m_146892_()) > REACH * REACH) {

            return;
        }

        // The cast assumes that any target accepted by Bodies.inhabitable is a LivingEntity.
        final LivingEntity body = (LivingEntity) target;
        final ServerLevel level = player.m_284548_();

        // Position, yaw and the eye point are read before the body is removed below.
        final Vec3 from = player.m_146892_();
        final Vec3 at = body.m_20182_();
        final float yaw = body.m_146908_();

        // Capture the body before it is removed.
        soul.ghost = false;
        // The body is stored by registry key; remember and the tick resolve it back to a type
        // through Bodies.type.
        soul.body = ForgeRegistries.ENTITY_TYPES.getKey(body.m_6095_());
        soul.look = Bodies.captureLook(body);
        soul.stats = Bodies.captureStats(body);
        // Progress restarts at zero for each new body.
        soul.grown = 0;

        data.m_77762_();
        // ghost is cleared before the game mode changes below, so onChangeGameMode sees no ghost
        // and does not sync a second time.
        remember(player, soul);

        // The mob is removed only after its look and stats are copied into the record.
        body.m_146870_();

        // Back to the game mode the player had before dying.
        player.m_143403_(soul.returnMode == GameType.SPECTATOR ? GameType.SURVIVAL : soul.returnMode);

        // Start clean: no effects, fire, lost air or fall distance.
        player.m_21219_();
        player.m_20095_();
        player.m_20301_(player.m_6062_());
        player.m_183634_();

        // Motion is zeroed before the teleport into the body's spot, using the body's yaw and
        // keeping the player's own pitch.
        player.m_20256_(Vec3.f_82478_);
        player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, player.m_146909_());

        Bodies.refresh(player, soul);

        // Read after Bodies.refresh, so any change refresh makes to this value is used for the
        // heal.
        final float max = player.m_21233_();

        player.m_21153_(max);

        // A low value is raised to 10, e.g. 4 becomes 10, while 15 stays 15.
        if (player.m_36324_().m_38702_() < 10) {

            player.m_36324_().m_38705_(10);
        }

        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 50, 0, false, false, false));

        // The effect centre sits at 60% of the body's height, e.g. 1.2 above the feet for a body
        // 2.0 tall.
        final Vec3 mid = at.m_82520_(0, body.m_20206_() * 0.6, 0);

        // Two trails from the ghost's eye to the body: particles every 0.3 blocks, then every 0.6.
        line(level, ParticleTypes.f_123746_, from, mid, 0.3);
        line(level, ParticleTypes.f_123745_, from, mid, 0.6);

        burst(level, ParticleTypes.f_235898_, mid, 50, 0.4, 0.15);
        burst(level, ParticleTypes.f_123746_, mid, 25, 0.35, 0.05);
        burst(level, ParticleTypes.f_123762_, at.m_82520_(0, 0.2, 0), 30, 0.5, 0.02);

        ring(level, ParticleTypes.f_123745_, at.m_82520_(0, 0.1, 0), 1.4, 28);
        ring(level, ParticleTypes.f_235898_, at.m_82520_(0, 0.1, 0), 0.8, 16);

        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12404_, SoundSource.PLAYERS, 2.0F, 1.4F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12644_, SoundSource.PLAYERS, 0.8F, 0.6F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_215762_, SoundSource.PLAYERS, 2.0F, 0.7F);

        final Component name = body.m_6095_().m_20676_().m_6881_().m_130940_(ChatFormatting.AQUA);

        title(player, Component.m_237113_("RISEN").m_130940_(ChatFormatting.DARK_AQUA),
            Component.m_237113_("your soul now wears a ").m_130940_(ChatFormatting.GRAY).m_7220_(name), 5, 50, 20);

        player.m_213846_(Component.m_237113_("You rise in the body of a ").m_130940_(ChatFormatting.DARK_AQUA).m_7220_(name));

        // Bodies.traits supplies one chat line per trait of this body type.
        for (final String line : Bodies.traits(body.m_6095_())) {

            player.m_213846_(Component.m_237113_("  - " + line).m_130940_(ChatFormatting.GRAY));
        }

        player.m_213846_(Component.m_237113_("The Soul Stone could grow your own body back.").m_130940_(ChatFormatting.DARK_GRAY));

        // Sent last, after the record, cache and player have all been updated.
        sync(player, FX_RISEN);
    }

    // =========================================================
    // Tick
    // =========================================================

    @SubscribeEvent
    public void onPlayerTick(final TickEvent.PlayerTickEvent event) {

        // Runs once per tick, at the END phase, for live server players only; dead players and
        // fake players are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof final ServerPlayer player) || player instanceof FakePlayer || !player.m_6084_()) {

            return;
        }

        final SoulData data = SoulData.get();
        final SoulData.Soul soul = data.peek(player.m_20148_());

        if (soul == null) {

            return;
        }

        if (soul.ghost) {

            // Ghosts are kept in spectator mode.
            if (player.f_19797_ % 20 == 0 && !player.m_5833_()) {

                player.m_143403_(GameType.SPECTATOR);
            }

            if (player.f_19797_ % 3 == 0) {

                player.m_284548_()
                    .m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20186_() + 0.6, player.m_20189_(), 1,
                        0.2, 0.4, 0.2, 0.01);
            }

            if (player.f_19797_ % 50 == 0) {

                player.m_284548_()
                    .m_8767_(ParticleTypes.f_235898_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 2,
                        0.2, 0.3, 0.2, 0.0);
            }

            // Ghosts skip body traits and regrowth.
            return;
        }

        // Players in a body get its traits; undead bodies can also regrow the player's own.
        final EntityType<?> type = Bodies.type(soul.body);

        // A player with no body, or one whose id no longer resolves, gets nothing more.
        if (type == null) {
            return;
        }

        // Body traits apply to every body type, undead or not.
        Bodies.tick(player, type);

        // Only undead bodies show the wisp and can regrow the player's own body.
        if (!Bodies.undead(type)) {

            return;
        }

        if (player.f_19797_ % 40 == 0) {

            player.m_284548_()
                .m_8767_(ParticleTypes.f_123746_, player.m_20185_(),
                    player.m_20186_() + player.m_20206_() * 0.7, player.m_20189_(), 1, 0.2, 0.2, 0.2, 0.005);
        }

        // Called every tick, so regrowth pauses whenever the stone is let go and resumes where
        // grown left off.
        regrow(player, data, soul, type);
    }

    /** Grow the player's own body back while they hold the stone; {@link #GROWING}. */
    private void regrow(final ServerPlayer player, final SoulData data, final SoulData.Soul soul,
                        final EntityType<?> type) {

        // changed is true only on a transition: add returns true when the player starts holding,
        // remove returns true when they stop.
        final boolean now = regrowing(player);
        final boolean changed = now ? GROWING.add(player.m_20148_()) : GROWING.remove(player.m_20148_());

        if (!now) {

            // A player who stops holding gets one sync so clients clear the regrowing flag; later
            // idle ticks send nothing.
            if (changed) {

                sync(player, FX_NONE);
            }

            return;
        }

        // Progress is kept in the record, so it survives logout even though GROWING does not.
        soul.grown++;
        data.m_77762_();

        // With 600 total ticks the 600th held tick finishes; a config of 0 finishes on the first
        // tick.
        if (soul.grown >= total()) {

            // Cleared before regrown; regrown then clears the body, so the next tick stops at the
            // null type check.
            GROWING.remove(player.m_20148_());

            regrown(player, data, soul, type);

            return;
        }

        final ServerLevel level = player.m_284548_();

        // The height fraction runs from 0.15 to 0.95 of the player's height; e.g. grown 300 of 600
        // puts the dust at 0.55 of the height.
        if (soul.grown % 4 == 0) {

            // The dust rises up the body as the regrowth progresses.
            level.m_8767_(SOUL_STONE, player.m_20185_(),
                player.m_20186_() + player.m_20206_() * (0.15 + 0.8 * soul.grown / total()), player.m_20189_(), 2,
                0.3, 0.15, 0.3, 0.0);
        }

        if (soul.grown % 30 == 0) {

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_215753_,
                SoundSource.PLAYERS, 0.8F, 0.6F);
        }

        // Clients get progress on the first held tick and then every 20 ticks, not every tick.
        if (changed || soul.grown % 20 == 0) {

            sync(player, FX_NONE);
        }
    }

    /**
     * Whether the player's own body is regrowing: alive and holding the Soul Stone.
     */
    private static boolean regrowing(final ServerPlayer player) {

        // A dead player never counts as regrowing, even if the stone is held.
        return player.m_6084_() && holdsSoulStone(player);
    }

    public static boolean holdsSoulStone(final LivingEntity entity) {

        // InfinityStones.wields is checked first; Curios is only a fallback.
        if (InfinityStones.wields(entity, EnumInfinityStone.SOUL)) {

            return true;
        }

        // The Curios API is reached only when that mod is loaded.
        if (!ModList.get().isLoaded("curios")) {

            return false;
        }

        // The side flag is passed to Relics.recognized, so the check can differ on client and
        // server.
        final boolean remote = entity.m_9236_().f_46443_;

        return CuriosApi.getCuriosInventory(entity).resolve().map(curios -> {

            // Only the head slot group counts; a Soul Stone in any other curio slot is ignored.
            final ICurioStacksHandler head = curios.getCurios().get("head");

            if (head == null) {

                return false;
            }

            for (int i = 0; i < head.getStacks().getSlots(); i++) {

                final ItemStack stack = head.getStacks().getStackInSlot(i);

                // Any one matching head slot is enough; an absent curios inventory gives false
                // through orElse.
                if (ItemInfinityStone.is(stack) && ItemInfinityStone.getType(stack) == EnumInfinityStone.SOUL && Relics.recognized(stack, remote)) {

                    return true;
                }
            }

            return false;

        }).orElse(false);
    }

    /** The player's own body has grown back over the one it was inhabiting. */
    private static void regrown(final ServerPlayer player, final SoulData data, final SoulData.Soul soul,
                                final EntityType<?> old) {

        // Clearing the body ends both the traits and regrowth for this player.
        soul.body = null;
        soul.look = new CompoundTag();
        soul.grown = 0;

        data.m_77762_();
        remember(player, soul);

        Bodies.refresh(player, soul);

        // Heal, put out fire and clear harmful effects.
        player.m_21153_(player.m_21233_());
        player.m_20095_();

        // A copy is walked so that removing effects inside the loop does not change the collection
        // being iterated.
        for (final MobEffectInstance effect : new ArrayList<>(player.m_21220_())) {

            // Only harmful effects are removed; beneficial and neutral ones stay.
            if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {

                player.m_21195_(effect.m_19544_());
            }
        }

        final ServerLevel level = player.m_284548_();
        final Vec3 mid = player.m_20182_().m_82520_(0, 1.0, 0);

        burst(level, SOUL_STONE, mid, 80, 0.5, 0);
        burst(level, ParticleTypes.f_123746_, mid, 20, 0.3, 0.05);
        burst(level, ParticleTypes.f_123810_, mid, 30, 0.4, 0.1);

        // Ring and bursts use the Soul Stone dust colour defined at the top.
        ring(level, SOUL_STONE, player.m_20182_().m_82520_(0, 0.1, 0), 1.5, 32);

        level.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5F,
            0.8F);
        level.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F,
            0.8F);
        level.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F,
            1.2F);

        title(player, Component.m_237113_("REBORN").m_130940_(ChatFormatting.GOLD),
            Component.m_237113_("the Soul Stone gave you back your own body").m_130940_(ChatFormatting.YELLOW), 5, 50,
            20);

        // The message names the body type the player had just left.
        player.m_213846_(Component.m_237113_("The Soul Stone has grown your own body back over the ").m_7220_(old.m_20676_().m_6881_()).m_130946_(".")
            .m_130940_(ChatFormatting.GOLD));

        sync(player, FX_REBORN);
    }

    // =========================================================
    // Keeping the body in step with the player
    // =========================================================

    @SubscribeEvent
    public void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {

        // SERVER is in memory only, so login rebuilds this player's entry before the first sync.
        if (event.getEntity() instanceof final ServerPlayer player) {

            final SoulData.Soul soul = SoulData.get().peek(player.m_20148_());

            if (soul != null) {

                remember(player, soul);
                Bodies.refresh(player, soul);
            }

            // Sent even without a record, so the client gets a forsaken flag.
            sync(player, FX_NONE);
        }
    }

    @SubscribeEvent
    public void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {

        // Both in-memory caches drop the player; the SoulData record stays.
        SERVER.remove(event.getEntity().m_20148_());
        GROWING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public void onChangeDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {

        if (event.getEntity() instanceof final ServerPlayer player) {

            final SoulData.Soul soul = SoulData.get().peek(player.m_20148_());

            if (soul != null) {

                // The refresh runs after each dimension change, then clients get the current
                // state.
                Bodies.refresh(player, soul);
            }

            sync(player, FX_NONE);
        }
    }

    @SubscribeEvent
    public void onStartTracking(final PlayerEvent.StartTracking event) {

        // Only subjects with a soul record are sent, and only to the new viewer, not to all
        // trackers.
        if (event.getTarget() instanceof final ServerPlayer subject && event.getEntity() instanceof final ServerPlayer viewer
                && SoulData.get().peek(subject.m_20148_()) != null) {

            EternityNetwork.send(message(subject, FX_NONE), viewer);
        }
    }

    @SubscribeEvent
    public void onChangeGameMode(final PlayerEvent.PlayerChangeGameModeEvent event) {

        // Moves into spectator are ignored; that covers the tick and respawn code that put ghosts
        // there.
        if (event.getNewGameMode() == GameType.SPECTATOR || !(event.getEntity() instanceof final ServerPlayer player)) {

            return;
        }

        final SoulData.Soul soul = SoulData.get().peek(player.m_20148_());

        // Any other mode, e.g. a command switching a ghost to survival, ends ghost status without
        // giving a body.
        if (soul != null && soul.ghost) {

            // Leaving spectator mode ends the ghost state.
            soul.ghost = false;

            SoulData.get().m_77762_();

            // The sync is queued on the server executor rather than sent inside the event.
            player.f_8924_.execute(() -> sync(player, FX_NONE));
        }
    }

    @SubscribeEvent
    public void onChangeTarget(final LivingChangeTargetEvent event) {

        // Cancels the new target only when the player's body is undead, the attacking mob's type
        // matches MobType.f_21641_ and its m_21188_ is not this player.
        if (event.getNewTarget() instanceof final ServerPlayer player && body(player) != null && Bodies.undead(
                body(player).type()) && event.getEntity().m_6336_() == MobType.f_21641_ && event.getEntity().m_21188_() != player) {

            // Undead leave a player in an undead body alone unless that player hurt them.
            event.setCanceled(true);
        }
    }

    // =========================================================
    // Body traits
    // =========================================================

    /** Players in a fire-immune body ignore fire damage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(final LivingAttackEvent event) {

        final Body body = body(event.getEntity());

        // HIGH priority cancels before lower-priority handlers; only sources in
        // DamageTypeTags.f_268745_ are blocked.
        if (body != null && body.type().m_20672_() && event.getSource().m_269533_(DamageTypeTags.f_268745_)) {

            event.setCanceled(true);
        }
    }

    /**
     * Direct melee hits by a player in a body let the body's traits act on the victim.
     */
    @SubscribeEvent
    public void onHurt(final LivingHurtEvent event) {

        // Both source entities must be the same player, so an arrow the player shot, whose direct
        // entity is the arrow, does not count.
        if (!(event.getSource().m_7639_() instanceof final ServerPlayer player) || event.getSource().m_7640_() != player) {

            return;
        }

        final Body body = body(player);

        if (body != null) {

            // Bodies.onMelee decides what the body does to the victim.
            Bodies.onMelee(player, body.type(), event.getEntity());
        }
    }

    @SubscribeEvent
    public void onEffectApplicable(final MobEffectEvent.Applicable event) {

        final Body body = body(event.getEntity());

        // Only one body type denies one effect; every other combination is left to the default
        // result.
        if (body != null && body.type() == EntityType.f_20497_ && event.getEffectInstance().m_19544_() == MobEffects.f_19615_) {

            // This body is immune to the effect.
            event.setResult(Event.Result.DENY);
        }
    }

    /** Arrows shot from archer bodies hit harder; one of them also tips its arrows with an effect. */
    @SubscribeEvent
    public void onArrow(final EntityJoinLevelEvent event) {

        // Arrows loaded from disk are skipped so a saved arrow is not boosted again; the owner
        // must be a server player.
        if (event.loadedFromDisk() || !(event.getEntity() instanceof final AbstractArrow arrow) || !(arrow.m_19749_() instanceof ServerPlayer player)) {

            return;
        }

        final Body body = body(player);

        // Only two body types change arrows.
        if (body != null && (body.type() == EntityType.f_20524_ || body.type() == EntityType.f_20481_)) {

            // The value read by m_36789_ is multiplied by 1.5 and written back, e.g. 2.0 becomes
            // 3.0.
            arrow.m_36781_(arrow.m_36789_() * 1.5);

            // Only plain Arrow instances can take the effect; other AbstractArrow kinds just get
            // the boost.
            if (body.type() == EntityType.f_20481_ && arrow instanceof final Arrow tipped) {

                // The effect lasts 600 ticks, 30 seconds.
                tipped.m_36870_(new MobEffectInstance(MobEffects.f_19597_, 600));
            }
        }
    }

    /** Standing and crouching, the player's hitbox takes the body's size. */
    @SubscribeEvent
    public void onSize(final EntityEvent.Size event) {

        // The level is checked first because body() reads the entity's level to choose its map.
        if (!(event.getEntity() instanceof Player) || event.getEntity().m_9236_() == null) {

            return;
        }

        final Body body = body(event.getEntity());

        // Other poses keep the size the event already has.
        if (body == null || event.getPose() != Pose.STANDING && event.getPose() != Pose.CROUCHING) {

            return;
        }

        // A null size from Bodies leaves the default player hitbox.
        EntityDimensions dims = Bodies.size(body.type(), body.look());

        if (dims == null) {

            return;
        }

        // Crouching lowers the height.
        if (event.getPose() == Pose.CROUCHING) {

            // Width stays; height is scaled by 0.8333334, e.g. 1.95 becomes about 1.625.
            dims = dims.m_20390_(1.0F, 0.8333334F);
        }

        event.setNewSize(dims);
        // Eye height is 88% of the height standing and 82% crouching, e.g. 1.625 crouching gives
        // about 1.33.
        event.setNewEyeHeight(dims.f_20378_ * (event.getPose() == Pose.CROUCHING ? 0.82F : 0.88F));
    }

    // =========================================================
    // Effects
    // =========================================================

    private static void burst(final ServerLevel level, final ParticleOptions particle, final Vec3 at, final int count,
                              final double spread, final double speed) {

        // The same spread is used on all three axes.
        level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, speed);
    }

    private static void line(final ServerLevel level, final ParticleOptions particle, final Vec3 from, final Vec3 to,
                             final double step) {

        // d is the vector from start to end and len its length.
        final Vec3 d = to.m_82546_(from);
        final double len = d.m_82553_();

        // Skips ends that coincide, which would divide by zero below.
        if (len < 1.0E-4) {

            return;
        }

        // dir has length one, so t counts blocks along the line.
        final Vec3 dir = d.m_82490_(1.0 / len);

        for (double t = 0; t <= len; t += step) {

            level.m_8767_(particle, from.f_82479_ + dir.f_82479_ * t, from.f_82480_ + dir.f_82480_ * t,
                from.f_82481_ + dir.f_82481_ * t, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    private static void ring(final ServerLevel level, final ParticleOptions particle, final Vec3 center, final double radius,
                             final int points) {

        for (int i = 0; i < points; i++) {

            // Angles are evenly spaced, e.g. 24 points gives one every 15 degrees, all at the
            // centre's height.
            final double a = Math.PI * 2 * i / points;

            level.m_8767_(particle, center.f_82479_ + Math.cos(a) * radius, center.f_82480_,
                center.f_82481_ + Math.sin(a) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** Show a title and subtitle to the player. */
    static void title(final ServerPlayer player, final Component title, final Component subtitle, final int in,
                      final int stay, final int out) {

        // Timings and subtitle are sent before the title text, the packet that makes the client
        // show the title.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(in, stay, out));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
    }
}
