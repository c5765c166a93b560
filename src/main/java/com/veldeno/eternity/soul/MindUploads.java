/*
 * Lets a player copy their mind onto a brain chip through a worn neural transfer device, and on
 * death can move them into a synthezoid that carries that mind. Right-clicking a brain into an
 * empty worn device loads it and records the start time in UPLOADS. Each server player tick then
 * checks that time against the device, plays timed sound cues, and hands back a mind chip once the
 * configured duration has passed. Synthezoids register in SYNTHS through track and untrack. On
 * death, `onDeath` drops a synthetic body's parts and can cancel the death so `wake` can put the
 * player in the closest tracked synthezoid. Both maps live only in memory, and `reset` empties
 * them.
 */
package com.veldeno.eternity.soul;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.EternityEntities;
import com.veldeno.eternity.entity.SynthEnergy;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemNeuralTransfer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * Uploading a player's mind onto a chip through a worn neural transfer device, and waking the
 * player in the nearest synthezoid carrying that mind when they die.
 */
public final class MindUploads {

    public static final MindUploads INSTANCE = new MindUploads();

    /** Player uuid -> the synthezoids carrying his mind. Runtime only. */
    private static final Map<UUID, Set<EntitySynthezoid>> SYNTHS = new ConcurrentHashMap<>();

    public static void register() {
        MinecraftForge.EVENT_BUS.register(INSTANCE);
    }

    /** Forgets all tracked synthezoids and running uploads. */
    public static void reset() {
        SYNTHS.clear();
        UPLOADS.clear();
    }

    /**
     * Files the synthezoid under its current mind id. Synthezoids with no mind id are not tracked,
     * and the concurrent key sets ignore a second add of the same entity.
     */
    public static void track(EntitySynthezoid synth) {
        UUID owner = synth.getMindId();
        if (owner != null) SYNTHS.computeIfAbsent(owner, k -> ConcurrentHashMap.newKeySet()).add(synth);
    }

    /**
     * Removes the synthezoid from every owner's set, so it does not need the mind id under which
     * it was tracked.
     */
    public static void untrack(EntitySynthezoid synth) {
        for (Set<EntitySynthezoid> set : SYNTHS.values()) set.remove(synth);
    }

    /** Player uuid -> the game time the running upload started, for detecting restarts and interruption */
    private static final Map<UUID, Long> UPLOADS = new ConcurrentHashMap<>();

    /**
     * Converts seconds to game ticks at 20 per second; for example, 30 seconds gives 600 ticks.
     */
    private static int uploadTicks() {
        return EternityConfig.synthezoids.uploadSeconds * 20;
    }

    private MindUploads() {}

    /* === installing the brain into the device === */

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        ItemStack held = event.getItemStack();
        // Only a real player holding a brain chip goes on; fake players are excluded.
        if (!ItemMindChip.isBrain(held) || player.m_5833_() || player instanceof FakePlayer) return;
        ItemStack device = ItemNeuralTransfer.worn(player);
        // There must be a worn device, and it must not already hold a brain.
        if (device.m_41619_() || ItemNeuralTransfer.loaded(device)) return;

        // The event is cancelled on both client and server so the held item's normal use does not
        // run; the result depends on which side this is.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().f_46443_));
        // The client stops here; only the server changes the device and the upload map.
        if (!(player instanceof ServerPlayer server)) return;
        long now = server.m_9236_().m_46467_();
        // starts the upload process
        ItemNeuralTransfer.insert(device, held.m_41620_(1), now, uploadTicks());
        // Stores the same time that was passed to `insert`, so the tick handler can tell this
        // upload is already known.
        UPLOADS.put(server.m_20148_(), now);
        Vec3 head = server.m_146892_();
        server.m_9236_().m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                SoundEvents.f_11677_, SoundSource.PLAYERS, 0.6F, 1.5F);
    }

    /* === the upload === */

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase, for real server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player instanceof FakePlayer) return;
        UUID id = player.m_20148_();
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // Dead players and players who fail the other check get an empty stack, so any running
        // upload is treated as interrupted.
        ItemStack device = player.m_6084_() && !player.m_5833_()
                ? ItemNeuralTransfer.worn(player) : ItemStack.f_41583_;
        if (!ItemNeuralTransfer.loaded(device)) {
            Long was = UPLOADS.remove(id);
            // The entry is always cleared, but the message only shows if the upload had run for
            // more than 30 ticks. If it started at tick 1000, a removal at 1020 is silent and a
            // removal at 1040 warns the player.
            if (was != null && now - was > 30L) {
                player.m_5661_(Component.m_237113_("Neural transfer interrupted")
                        .m_130940_(ChatFormatting.RED), true);
                player.m_6330_(SoundEvents.f_11738_, SoundSource.PLAYERS, 0.8F, 1.4F);
            }
            return;
        }

        // an upload not yet known here is restarted unless it was inserted within the last 25 ticks
        long since = ItemNeuralTransfer.since(device);
        Long seen = UPLOADS.get(id);
        // `seen` is a `Long` and `since` is a `long`, so `!=` unboxes and compares values. A null
        // `seen` is checked first, which also covers the map after a relog or `reset`.
        if (seen == null || seen != since) {
            // If the device was inserted more than 25 ticks ago, the upload restarts from now. A
            // fresh insert is adopted as is. In both cases the start time is recorded, so this
            // branch does not run again.
            if (now - ItemNeuralTransfer.inserted(device) > 25) {
                ItemNeuralTransfer.restart(device, now);
                since = ItemNeuralTransfer.since(device);
            }
            UPLOADS.put(id, since);
        }

        // sound cues run on the time since insertion and on the time since the upload started
        long reach = now - ItemNeuralTransfer.inserted(device);
        long t = now - since;
        Vec3 head = player.m_146892_();

        // The cues use exact equality, so each one plays on a single tick.
        if (reach == 4) {
            level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                    SoundEvents.f_12012_, SoundSource.PLAYERS, 0.35F, 2.0F);
        } else if (reach == 15) {
            level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                    SoundEvents.f_12011_, SoundSource.PLAYERS, 0.5F, 1.8F);
            level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                    SoundEvents.f_12444_, SoundSource.PLAYERS, 0.6F, 1.6F);
        }
        if (t == 17) {
            level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 0.7F, 1.7F);
        } else if (t == 30) {
            level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                    SoundEvents.f_11739_, SoundSource.PLAYERS, 0.5F, 1.9F);
        }

        // For example, at t = 70, done is 40 and a pulse plays; the next pulse is at t = 110.
        long done = t - 30L; // the upload proper begins 30 ticks after the start
        if (done <= 0) return;
        // a pulse every 2 s while uploading
        if (done % 40 == 0) level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                SoundEvents.f_11737_, SoundSource.PLAYERS, 0.7F, 1.8F);
        // With a total of 600, the upload completes at t = 630.
        if (done < ItemNeuralTransfer.total(device)) return;

        // The entry is removed before the device is emptied. Otherwise the next tick would see an
        // unloaded device with an entry older than 30 ticks and report an interruption.
        UPLOADS.remove(id);
        // The stack taken out of the device is stamped with this player's mind.
        ItemStack chip = ItemMindChip.withMind(ItemNeuralTransfer.take(device, now, true), player);
        // The chip goes into an empty main hand; otherwise it goes through `give`.
        if (player.m_21205_().m_41619_()) player.m_21008_(InteractionHand.MAIN_HAND, chip);
        else give(player, chip);
        level.m_8767_(ParticleTypes.f_123810_, head.f_82479_, head.f_82480_ + 0.1, head.f_82481_,
                24, 0.3, 0.25, 0.3, 0.06);
        level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                SoundEvents.f_12312_, SoundSource.PLAYERS, 0.4F, 1.8F);
        level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.6F);
        level.m_6263_(null, head.f_82479_, head.f_82480_, head.f_82481_,
                SoundEvents.f_11767_, SoundSource.PLAYERS, 1.0F, 1.2F);
        // Lasts 80 ticks (4 seconds) at amplifier 0, with no ambient flag and hidden particles but
        // a visible icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 80, 0, false, false, true));
        player.m_213846_(Component.m_237113_("Your mind is on the chip now. Set it in a "
                + "synthezoid in the Regeneration Cradle and it is yours; die while it lives, "
                + "and you wake in it.").m_130940_(ChatFormatting.DARK_AQUA));
    }

    /* === head slots === */

    private interface HeadVisitor {

        /**
         * Receives the slot's current stack and a setter that writes a replacement back into that
         * same slot.
         */
        void visit(ItemStack stack, Consumer<ItemStack> set);
    }

    /** Visits every curios head slot of the player, if curios is loaded. */
    private static void forHead(ServerPlayer player, HeadVisitor visitor) {
        // Without curios the visitor is never called, so callers must handle the nothing-visited
        // case.
        if (!ModList.get().isLoaded("curios")) return;
        CuriosApi.getCuriosInventory(player).ifPresent((ICuriosItemHandler curios) -> {
            ICurioStacksHandler head = curios.getCurios().get("head");
            if (head == null) return;
            // The index is copied into a final local so each setter lambda keeps its own slot.
            for (int i = 0; i < head.getStacks().getSlots(); i++) {
                final int slot = i;
                visitor.visit(head.getStacks().getStackInSlot(i),
                        stack -> head.getStacks().setStackInSlot(slot, stack));
            }
        });
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // If the inventory cannot take the stack, it is dropped instead.
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }


    /* === death and waking === */

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onDeath(LivingDeathEvent event) {
        // High priority lets this cancel the death before normal-priority handlers see it; fake
        // players are skipped.
        if (!(event.getEntity() instanceof ServerPlayer)
                || event.getEntity() instanceof FakePlayer) return;
        ServerPlayer player = (ServerPlayer) event.getEntity();
        // a player in a synthetic (non-undead) body drops its parts on death
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        EntityType<?> was = soul == null ? null : Bodies.type(soul.body);
        boolean synthetic = was != null && !Bodies.undead(was);
        if (synthetic) fallApart(player, soul);

        // When waking is disabled in the config, or no living carrier exists, the death goes
        // ahead.
        EntitySynthezoid next = EternityConfig.synthezoids.wakeInSynthezoid ? nearest(player) : null;
        if (next == null) return;
        // the death is cancelled and the player wakes in the synthezoid instead
        event.setCanceled(true);
        wake(player, next);
    }

    /** The living synthezoid carrying this player's mind, preferring the player's own level and then the closest. */
    @Nullable
    private static EntitySynthezoid nearest(ServerPlayer player) {
        Set<EntitySynthezoid> set = SYNTHS.get(player.m_20148_());
        if (set == null) return null;
        EntitySynthezoid best = null;
        double bestScore = Double.MAX_VALUE;
        for (EntitySynthezoid synth : set) {
            // Dead or removed synthezoids are skipped, even though they may still be in the set.
            if (!synth.m_6084_() || synth.m_213877_()) continue;
            // The 1e12 penalty ranks synthezoids in other levels behind same-level ones at
            // ordinary distances. Because the comparison is a strict `<`, the first of two equal
            // scores wins, in the set's iteration order.
            double score = synth.m_20280_(player)
                    + (synth.m_9236_() == player.m_9236_() ? 0 : 1e12);
            if (score < bestScore) {
                bestScore = score;
                best = synth;
            }
        }
        return best;
    }

    /** Drops the chip, brain and remains of the player's synthetic body and spills its energy. */
    private static void fallApart(ServerPlayer player, SoulData.Soul soul) {
        ServerLevel level = player.m_284548_();
        Vec3 at = player.m_20182_();
        EntitySynthezoid.Variant variant;
        try {
            // `valueOf` throws on a missing or unknown variant name, which falls back to VISION.
            variant = EntitySynthezoid.Variant.valueOf(soul.look.m_128461_("Variant"));
        } catch (IllegalArgumentException e) {
            variant = EntitySynthezoid.Variant.VISION;
        }
        // the chip and brain held in the body's look are dropped and removed from it
        for (String key : new String[] { "Chip", "Brain" }) {
            // Only tags carrying an item id become drops. Both keys are removed from the look
            // regardless, so a later death cannot drop them again.
            if (soul.look.m_128469_(key).m_128441_("id")) drop(level, at,
                    ItemStack.m_41712_(soul.look.m_128469_(key)));
            soul.look.m_128473_(key);
        }
        // The variant's remains are dropped in addition to the chip and brain.
        for (ItemStack stack : EntitySynthezoid.remains(variant)) drop(level, at, stack);
        SynthEnergy.spill(player, soul, level, at);
        level.m_8767_(ParticleTypes.f_175830_,
                at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, 0.4, 0.6, 0.4, 0.2);
        level.m_8767_(ParticleTypes.f_123755_,
                at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 15, 0.3, 0.5, 0.3, 0.02);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12059_, SoundSource.PLAYERS, 1.2F, 1.2F);
    }

    private static void drop(ServerLevel level, Vec3 at, ItemStack stack) {
        // Empty stacks create no entity.
        if (stack.m_41619_()) return;
        ItemEntity item = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, stack);
        item.m_32060_();
        level.m_7967_(item);
    }

    private static void wake(ServerPlayer player, EntitySynthezoid synth) {
        SoulData data = SoulData.get();
        SoulData.Soul soul = data.of(player.m_20148_());
        // Waking also ends any ghost state.
        if (soul.ghost) soul.ghost = false;

        /* the player takes over the synthezoid's body */
        GameType mode = player.f_8941_.m_9290_();
        // Spectator mode is never saved as the mode to return to, so an earlier non-spectator
        // value is kept.
        if (mode != GameType.SPECTATOR) soul.returnMode = mode;
        soul.body = ForgeRegistries.ENTITY_TYPES
                .getKey(EternityEntities.SYNTHEZOID.get());
        // The stone is taken off the synthezoid and later worn by the player through `wearStone`.
        ItemStack stone = synth.takeStone();
        CompoundTag look = Bodies.captureLook(synth);
        // The synthezoid's custom name is used if it has one; otherwise its variant title is used.
        look.m_128359_("SynthName", synth.m_8077_() ? synth.m_7770_().getString()
                : synth.getVariant().title);
        soul.look = look;
        soul.stats = Bodies.captureStats(synth);
        soul.grown = 0;
        // Marks the saved data dirty, because changing the `Soul` fields alone does not.
        data.m_77762_();
        Souls.remember(player, soul);

        ServerLevel level = (ServerLevel) synth.m_9236_();
        Vec3 at = synth.m_20182_();
        float yaw = synth.m_146908_();
        String title = synth.getVariant().title;
        synth.m_146870_(); // the synthezoid entity is replaced by the player

        // clear the dying state and move the player into the synthezoid's place
        player.m_21219_();
        player.m_20095_();
        player.m_20301_(player.m_6062_());
        player.m_183634_();
        player.m_20256_(Vec3.f_82478_);
        player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, player.m_146909_());
        // The body is applied before health is set on the next line.
        Bodies.refresh(player, soul);
        player.m_21153_(player.m_21233_());
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));

        // An empty stone stack means nothing is placed.
        if (!stone.m_41619_()) wearStone(player, stone);

        Vec3 mid = at.m_82520_(0, 1, 0);
        level.m_8767_(ParticleTypes.f_123810_,
                mid.f_82479_, mid.f_82480_, mid.f_82481_, 40, 0.4, 0.6, 0.4, 0.05);
        level.m_8767_(ParticleTypes.f_175830_,
                mid.f_82479_, mid.f_82480_, mid.f_82481_, 30, 0.4, 0.6, 0.4, 0.1);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11736_, SoundSource.PLAYERS, 1.5F, 1.2F);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11767_, SoundSource.PLAYERS, 1.0F, 1.0F);
        Component name = Component.m_237113_(title).m_130940_(ChatFormatting.AQUA);
        Souls.title(player, Component.m_237113_("ONLINE").m_130940_(ChatFormatting.AQUA),
                Component.m_237113_("your mind wakes in ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(name), 5, 60, 20);
        player.m_213846_(Component.m_237113_("You die, and wake in ")
                .m_130940_(ChatFormatting.DARK_AQUA).m_7220_(name).m_7220_(
                Component.m_237113_(", who held your mind.").m_130940_(ChatFormatting.DARK_AQUA)));
        for (String line : Bodies.traits(EternityEntities.SYNTHEZOID.get())) {
            player.m_213846_(Component.m_237113_("  - " + line).m_130940_(ChatFormatting.GRAY));
        }
        Souls.sync(player, Souls.FX_UPLOADED);
    }

    /** Puts the synthezoid's stone into the first empty head slot, or into the inventory if there is none. */
    private static void wearStone(ServerPlayer player, ItemStack stone) {
        // The one-element array lets the lambda empty the stone after its first placement, so only
        // the first empty head slot gets it. Anything left over, including when curios is absent,
        // goes to `give`.
        ItemStack[] left = { stone };
        forHead(player, (stack, set) -> {
            if (left[0].m_41619_() || !stack.m_41619_()) return;
            set.accept(left[0]);
            left[0] = ItemStack.f_41583_;
        });
        if (!left[0].m_41619_()) give(player, left[0]);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry on logout means that on the next login the device counts as unknown
        // and restarts if it was inserted more than 25 ticks ago.
        UPLOADS.remove(event.getEntity().m_20148_());
    }
}
