package com.veldeno.eternity.soul.client;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.network.MsgSoul;
import com.veldeno.eternity.soul.Bodies;
import com.veldeno.eternity.soul.Souls;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

public final class ClientSouls {

    /** Windows within a revival's 0-1 progress in which each body part grows. */
    public static final float[] LEGS = { 0.00F, 0.30F };
    /**
     * Windows overlap by 0.05, so neighbouring parts grow together for a moment; at progress 0.275
     * the legs are at about 0.92 and the body at about 0.08. Each window's end must exceed its
     * start, since part() divides by the difference.
     */
    public static final float[] BODY = { 0.25F, 0.55F };
    public static final float[] ARMS = { 0.50F, 0.80F };
    public static final float[] HEAD = { 0.75F, 1.00F };

    /**
     * Entries are only removed by clear(), so a soul's state survives level changes until logout.
     */
    private static final Map<UUID, Soul> SOULS = new HashMap<>();
    /** Disguise entity -> the UUID of the player wearing it. */
    private static final Map<LivingEntity, UUID> WEARERS = new IdentityHashMap<>();

    private ClientSouls() {}

    /** Everything the server has told us about one soul. */
    public static final class Soul {

        public boolean forsaken;
        public boolean ghost;
        public @Nullable ResourceLocation body;
        public CompoundTag look = new CompoundTag();
        public @Nullable BlockPos deathPos;
        /** Ticks grown as of game time {@code at}, out of {@code total}. */
        int grown;
        /**
         * Never below 1 (receive() clamps it too), so progress() never divides by zero.
         */
        int total = 1;
        boolean growing;
        long at;
        /** The client-built entity the player wears; rebuilt when the body or look changes. */
        @Nullable LivingEntity disguise;
    }

    /** The server's word for a soul. Applies it to the client-side body registry and, if the player is present, to the player. */
    public static void receive(MsgSoul msg) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // A message that arrives with no level is dropped, not held for later.
        if (level == null) return;

        Soul soul = SOULS.computeIfAbsent(msg.player, uuid -> new Soul());
        // A fresh Soul has no body and an empty look, so the first message carrying a body always
        // counts as a change.
        boolean lookChanged = !Objects.equals(soul.body, msg.body) || !soul.look.equals(msg.look);

        /* A new body or look replaces the old disguise - drop it so the next disguise() call builds it fresh. */
        if (lookChanged && soul.disguise != null) {
            WEARERS.remove(soul.disguise);
            soul.disguise = null;
        }

        soul.forsaken = msg.forsaken;
        soul.ghost = msg.ghost;
        soul.body = msg.body;
        soul.look = msg.look;
        soul.deathPos = msg.deathPos;
        soul.grown = msg.grown;
        // A total of 0 or less becomes 1.
        soul.total = Math.max(1, msg.total);
        soul.growing = msg.growing;
        // Stamped with the client's time of arrival, so progress() extrapolates from when the
        // message landed.
        soul.at = level.m_46467_();

        /* Feed the shared registry, so rendering can find the body without knowing about networking. */
        EntityType<?> type = Bodies.type(soul.body);
        // An unknown or absent body removes the player from the registry.
        if (type == null) Souls.CLIENT.remove(msg.player);
        else Souls.CLIENT.put(msg.player, new Souls.Body(type, soul.look));

        // The soul is stored even when the player isn't loaded; only the refresh and effects are
        // skipped.
        Player player = level.m_46003_(msg.player);
        if (player != null) {
            if (lookChanged) {
                /* Re-resolve the player's size and display name for the new body. */
                player.m_6210_();
                player.refreshDisplayName();
            }
            // Effects play on every message, whether or not the look changed.
            GhostClient.INSTANCE.fx(player, msg.fx);
        }
    }

    public static void clear() {
        SOULS.clear();
        WEARERS.clear();
        Souls.CLIENT.clear();
    }

    public static @Nullable Soul get(UUID player) {
        return SOULS.get(player);
    }

    public static @Nullable Soul self() {
        Player player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : SOULS.get(player.m_20148_());
    }

    /**
     * The entity a revived player wears, built client-side from their body type and look and cached per level. Null when the player has no body or it is not a living entity.
     */
    public static @Nullable LivingEntity disguise(Player player) {
        Soul soul = SOULS.get(player.m_20148_());
        if (soul == null || soul.body == null) return null;
        // The cached disguise is reused only in the player's current level; after a level change
        // it is built again.
        if (soul.disguise != null && soul.disguise.m_9236_() == player.m_9236_()) return soul.disguise;

        EntityType<?> type = Bodies.type(soul.body);
        Entity made = type == null ? null : type.m_20615_(player.m_9236_());
        if (!(made instanceof LivingEntity living)) return null;

        try { living.m_20258_(soul.look); } catch (RuntimeException ignored) { /* A look that fails to load leaves the body with its defaults. */ }
        if (living instanceof Mob mob) mob.m_21557_(true);

        // Forget the stale disguise, so wearer() no longer maps it to this player.
        if (soul.disguise != null) WEARERS.remove(soul.disguise);
        soul.disguise = living;
        WEARERS.put(living, player.m_20148_());
        return living;
    }

    /** The revived player a disguise entity stands for. Null for entities in the world or not built as a disguise. */
    public static @Nullable Player wearer(LivingEntity entity) {
        // An entity added to the world is never taken for a disguise, even if it is still in the
        // map.
        if (entity.isAddedToWorld() || Minecraft.m_91087_().f_91073_ == null) return null;
        UUID id = WEARERS.get(entity);
        return id == null ? null : Minecraft.m_91087_().f_91073_.m_46003_(id);
    }

    /**
     * Carry the wearer's position, rotation, swing, pose, equipment and name onto a disguise. The walk animation is advanced separately in {@link #tick(ClientLevel)}.
     */
    public static void pose(LivingEntity disguise, Player player) {
        // The world never ticks a disguise, so whatever it renders from must be set here on each
        // call.
        disguise.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        disguise.f_19854_ = player.f_19854_;
        disguise.f_19855_ = player.f_19855_;
        disguise.f_19856_ = player.f_19856_;
        disguise.f_19790_ = player.f_19790_;
        disguise.f_19791_ = player.f_19791_;
        disguise.f_19792_ = player.f_19792_;
        disguise.m_146922_(player.m_146908_());
        disguise.f_19859_ = player.f_19859_;
        disguise.m_146926_(player.m_146909_());
        disguise.f_19860_ = player.f_19860_;
        disguise.f_20883_ = player.f_20883_;
        disguise.f_20884_ = player.f_20884_;
        disguise.f_20885_ = player.f_20885_;
        disguise.f_20886_ = player.f_20886_;
        disguise.f_19797_ = player.f_19797_;
        disguise.f_20911_ = player.f_20911_;
        disguise.f_20913_ = player.f_20913_;
        disguise.f_20912_ = player.f_20912_;
        disguise.f_20921_ = player.f_20921_;
        disguise.f_20920_ = player.f_20920_;
        disguise.f_20916_ = player.f_20916_;
        disguise.f_20917_ = player.f_20917_;
        disguise.f_20919_ = player.f_20919_;
        if (disguise.m_20096_() != player.m_20096_()) disguise.m_6853_(player.m_20096_());
        disguise.m_20260_(player.m_6144_());
        // Only crouching carries over; every other pose is shown as standing.
        disguise.m_20124_(player.m_20089_() == Pose.CROUCHING ? Pose.CROUCHING : Pose.STANDING);
        disguise.m_6858_(player.m_20142_());
        disguise.m_6842_(player.m_20145_());
        disguise.m_146917_(player.m_146888_());

        /* Equipment, slot by slot, copied only where it differs. */
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack want = player.m_6844_(slot);
            // Comparing first avoids replacing equal stacks on every call.
            if (!ItemStack.m_41728_(disguise.m_6844_(slot), want)) disguise.m_8061_(slot, want.m_41777_());
        }

        /* A synthezoid disguise shows the wearer's stone. */
        if (disguise instanceof EntitySynthezoid synth) synth.wornStone = SynthPlayer.stoneStack(player);

        /* A mob raises its arms while the wearer aims or swings, and takes the wearer's main hand. */
        if (disguise instanceof Mob mob) {
            ItemStack using = player.m_21211_();
            boolean aiming = player.m_6117_() && (using.m_41720_() instanceof BowItem || using.m_41720_() instanceof CrossbowItem || using.m_41720_() instanceof TridentItem);
            mob.m_21561_(aiming || player.f_20911_);
            mob.m_21559_(player.m_5737_() == HumanoidArm.LEFT);
        }
        if (disguise instanceof Pillager pillager) pillager.m_6136_(player.m_6117_() && player.m_21211_().m_41720_() instanceof CrossbowItem);

        /* Show the wearer's name to others, but not over the camera entity's own head. */
        if (player != Minecraft.m_91087_().m_91288_()) {
            if (!Objects.equals(disguise.m_7770_(), player.m_5446_())) disguise.m_6593_(player.m_5446_());
            disguise.m_20340_(true);
        } else {
            disguise.m_20340_(false);
        }
    }

    /** Advances every disguise's walk animation and tick count from its wearer. */
    public static void tick(ClientLevel level) {
        for (Map.Entry<UUID, Soul> entry : SOULS.entrySet()) {
            Soul soul = entry.getValue();
            Player player = level.m_46003_(entry.getKey());
            // Players not loaded, or whose disguise hasn't been built yet, are skipped.
            if (player == null || soul.disguise == null) continue;

            /* Walk speed from the wearer's horizontal movement this tick. */
            double dx = player.m_20185_() - player.f_19854_;
            double dz = player.m_20189_() - player.f_19856_;
            // Speed is horizontal distance times 4, capped at 1: moving 0.1 blocks gives 0.4, and
            // 0.25 blocks or more gives 1.0.
            soul.disguise.f_267362_.m_267566_(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4.0F, 1.0F), 0.4F);
            soul.disguise.f_19797_ = player.f_19797_;
        }
    }

    /** The wearer's revival progress for one frame, 0-1, extrapolated while growing. */
    public static float progress(UUID player, float partialTick) {
        Soul soul = SOULS.get(player);
        // A count of 0 or less shows nothing, even while growing, until the server reports
        // progress.
        if (soul == null || soul.body == null || soul.grown <= 0 || Minecraft.m_91087_().f_91073_ == null) return 0.0F;

        float ticks = soul.grown;
        // The max() keeps a level time earlier than the stamp from subtracting ticks. Example:
        // grown 40, total 100, 10 ticks since arrival, partial 0.5 gives 50.5 / 100 = 0.505.
        if (soul.growing) ticks += Math.max(0L, Minecraft.m_91087_().f_91073_.m_46467_() - soul.at) + partialTick;
        return Mth.m_14036_(ticks / soul.total, 0.0F, 1.0F);
    }

    /** 0-1 progress inside one body part's window. */
    public static float part(float progress, float[] part) {
        // Example: progress 0.4 in BODY {0.25, 0.55} gives 0.15 / 0.30 = 0.5.
        return Mth.m_14036_((progress - part[0]) / (part[1] - part[0]), 0.0F, 1.0F);
    }
}
