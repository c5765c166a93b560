/*
 * Implements the outcomes of the full gauntlet's snap and the dusting that follows a killing snap.
 * Each holder's chosen outcome is stored in their capability data; `snap` hands off to
 * `SnapHelper`, which drives `HANDLER`: `before` runs the non-killing outcomes at once, `snapped`
 * gives each struck living entity a timed snap effect, and `after` applies the costs and posts the
 * Post event. When an effect runs out, `onLivingUpdate` stores a record in `DUSTING` before
 * killing the entity, so that `onDeath`, `onDrops` and `onExperience` can recognise it during that
 * kill. Records go into `TheDusted`; `bringBack` and `recreate` empty it, and `call` with
 * `onServerTick` returns absent players later through `RETURNING` and `RETURN_AT`. All of this
 * state is static and shared, and `reset` clears most of it.
 */
package com.veldeno.eternity.stones;

import com.veldeno.eternity.api.event.SnapEvent;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.lib.infinity.capabilities.GauntletUserInformation;
import com.veldeno.eternity.lib.infinity.capabilities.ICapabilityPlayerData;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.infinity.registry.Effects;
import com.veldeno.eternity.lib.infinity.snap.SnapHelper;
import com.veldeno.eternity.lib.infinity.snap.SnapHooks;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;
import com.veldeno.eternity.mixin.infinity.BurnManagerAccessor;
import com.veldeno.eternity.soul.DeathsFavor;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.Dimensions;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.Teleport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.pugmeowla.infinity.forge.BurnManager;

/**
 * The snap of the full gauntlet and its outcomes, wired through {@link #HANDLER}. Each holder picks
 * the outcome ({@link #cycle}) and snaps ({@link #snap}). Dusted entities are recorded in
 * {@link TheDusted} so that BringBack and Recreate can reform them; players who are not online when
 * brought back are marked as called and return on their next login or respawn.
 */
public final class SnapPowers {

    public static final SnapPowers INSTANCE = new SnapPowers();

    /** Records of the entities currently being dusted, by UUID. */
    private static final Map<UUID, CompoundTag> DUSTING = new HashMap<>();
    // server tick at which each record was taken; records older than 60 ticks are dropped
    private static final Map<UUID, Integer> DUSTING_SINCE = new HashMap<>();

    // dimension of the last killing snap: the dust only takes entities there
    @Nullable
    private static ResourceKey<Level> snapDimension;

    /** Clears all snap state. */
    public static void reset() {
        // With `snapDimension` null, the dimension filter in `onLivingUpdate` is skipped, so
        // dusting applies in any dimension until `snappedIn` runs again.
        snapDimension = null;
        DUSTING.clear();
        DUSTING_SINCE.clear();
        // `RETURNING` and `RETURN_AT` are cleared together because `onServerTick` walks
        // `RETURN_AT` and looks up `RETURNING` by the same keys.
        RETURNING.clear();
        RETURN_AT.clear();
    }

    private SnapPowers() {}

    /** The outcome {@code holder} snaps for (defaults to KillHalf). */
    public static SnapResult mode(LivingEntity holder) {
        // Falls back to KILLHALF both when the holder has no capability data and when the data
        // holds no result, so callers never receive null.
        ICapabilityPlayerData data = GauntletUserInformation.getDataByEntity(holder);
        SnapResult result = data == null ? null : data.getSnapResult();
        return result == null ? SnapResult.KILLHALF : result;
    }

    /** Advances the holder's snap outcome and announces it. */
    public static boolean cycle(LivingEntity holder) {
        ICapabilityPlayerData data = GauntletUserInformation.getDataByEntity(holder);
        // Without capability data there is nowhere to store the choice, so nothing changes and
        // false is returned.
        if (data == null) return false;
        // The step starts from `mode(holder)`, so a holder with no stored result moves from
        // KILLHALF to `KILLHALF.next()`.
        SnapResult next = mode(holder).next();
        data.setSnapResult(next);
        if (holder instanceof Player) {
            ((Player) holder).m_5661_(Component.m_237113_(
                    ChatFormatting.GRAY + "The snap will: " + ChatFormatting.GOLD + name(next)), true);
        }
        return true;
    }

    /** Display name of each outcome. */
    public static String name(SnapResult result) {
        // A switch on a null enum throws a `NullPointerException`, so callers must pass a non-null
        // result; `mode` always gives one. KILLHALF and any outcome not listed here both fall to
        // the default name.
        switch (result) {
            case DESTROYSTONES: return "Destroy the Stones";
            case BRINGBACK:     return "Bring back the dusted";
            case RECREATE:      return "Recreate the Universe";
            case KILLEVIL:      return "Kill evil entities";
            case CREATIVE:      return "Change to Creative";
            default:            return "Kill half";
        }
    }

    /** Snaps server side when the holder has the full gauntlet. */
    public static boolean snap(LivingEntity holder) {
        // Only when `f_46443_` is false and the full gauntlet is held does `SnapHelper.snap` run,
        // and its result is returned; otherwise nothing happens and false is returned.
        if (!holder.m_9236_().f_46443_ && GauntelHelper.hasFullGauntlet(holder)) {
            return SnapHelper.snap(holder);
        }
        return false;
    }

    // players whose snap went past before(...): after(...) only acts for them
    private static final Set<UUID> SNAPPING = new HashSet<>();

    /** The {@link SnapHooks.Handler} for the gauntlet's snap. */
    static final SnapHooks.Handler HANDLER = new SnapHooks.Handler() {

        // Order matters here: the story check and the Pre event both return before `SNAPPING` is
        // touched, so `after` does nothing for a snap that is taken over or cancelled. BRINGBACK,
        // RECREATE and CREATIVE take effect here, before any entity is struck; every other outcome
        // only records the dimension.
        @Override
        public SnapHooks.Outcome before(ServerPlayer holder, SnapResult result) {
            MinecraftServer server = holder.m_20194_();

            // the story fight takes over the snap entirely
            if (StoryDirector.INSTANCE.magusFightSnap(holder)) return SnapHooks.Outcome.HANDLED;

            // a cancelled pre-event cancels the snap
            if (MinecraftForge.EVENT_BUS.post(new SnapEvent.Pre(holder, result))) return SnapHooks.Outcome.CANCELLED;

            // Adding the same UUID twice keeps a single entry, and the first `after` for that
            // holder removes it.
            SNAPPING.add(holder.m_20148_());

            // DESTROYSTONES, KILLEVIL and KILLHALF all reach the default branch, so each of them
            // sets the dimension that later limits dusting.
            switch (result) {
                case BRINGBACK:
                    bringBack(server, holder, true);
                    return SnapHooks.Outcome.PROCEED;
                case RECREATE:
                    recreate(server, holder);
                    return SnapHooks.Outcome.PROCEED;
                case CREATIVE:
                    holder.m_143403_(GameType.CREATIVE);
                    return SnapHooks.Outcome.PROCEED;
                default:
                    // killing outcomes: remember where the snap happened
                    snappedIn(holder.m_9236_().m_46472_());
                    return SnapHooks.Outcome.PROCEED;
            }
        }

        // Runs only for snaps that `before` let through. It applies the burn, `InfinityPatches`,
        // Death's favor and the story update in that order, and posts the Post event last so
        // listeners see the finished state.
        @Override
        public void after(ServerPlayer holder, SnapResult result) {
            if (!SNAPPING.remove(holder.m_20148_())) return;  // before(...) did not let this snap through
            // the non-killing outcomes burn the snapper
            if (result == SnapResult.BRINGBACK || result == SnapResult.RECREATE
                    || result == SnapResult.CREATIVE) {
                // KILLHALF, KILLEVIL and DESTROYSTONES do not burn the snapper here.
                BurnManager.burn(holder);
            }

            // The flag is true only for RECREATE.
            InfinityPatches.snapped(holder, result == SnapResult.RECREATE);

            // killing half or destroying the Stones costs the snapper Death's favor
            if (result == SnapResult.KILLHALF || result == SnapResult.DESTROYSTONES) {
                DeathsFavor.forsake(holder);
            }

            // KILLEVIL, BRINGBACK, RECREATE and CREATIVE pass false for both flags.
            StoryDirector.INSTANCE.snapped(holder, result == SnapResult.DESTROYSTONES,
                    result == SnapResult.KILLHALF);

            // event-bus twin of before(...): posted after the whole snap flow has resolved
            MinecraftForge.EVENT_BUS.post(new SnapEvent.Post(holder, result));
        }

        // The effect length is the random draw minus 10, floored at 2. For example, a draw of 5
        // gives -5, which becomes 2, and a draw of 600 gives 590. `onLivingUpdate` dusts the
        // entity once this effect is nearly spent. Non-living entities are rejected with false.
        @Override
        public boolean snapped(ServerPlayer holder, Entity entity, SnapResult result) {
            // each struck entity dusts after its own random delay
            if (entity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity) entity;
                living.m_7292_(new MobEffectInstance(Effects.snapEffect.get(),
                        Math.max(2, living.m_217043_().m_188503_(1191) - 10)));
                return true;
            }
            return false;
        }
    };

    // -- BringBack ----------------------------------------------------------

    private static void bringBack(MinecraftServer server, LivingEntity holder, boolean announce) {
        // `takeAll` empties `TheDusted`, so each record must either be used or put back with
        // `keep`. A creature record whose `revive` returns false is not put back, so it leaves the
        // store.
        TheDusted dusted = TheDusted.get(server);
        int creatures = 0;
        int players = 0;
        for (CompoundTag record : dusted.takeAll()) {
            if (record.m_128471_("Player")) {
                UUID id = UUID.fromString(record.m_128461_("UUID"));
                ServerPlayer player = server.m_6846_().m_11259_(id);
                // Only a player found in the list for whom `m_6084_` is true is returned at once;
                // anyone else keeps the record.
                if (player != null && player.m_6084_()) {
                    returnPlayer(player, record);
                } else {
                    // not here to receive it: marked called and kept until they log in or respawn
                    record.m_128379_("Called", true);
                    dusted.keep(record);
                }
                // `players` counts every player record, including those only marked as called,
                // while `creatures` counts only successful revives. For example, two player
                // records plus three creatures of which one fails gives "2 players and 2
                // creatures".
                players++;
            } else if (revive(server, record)) {
                creatures++;
            }
        }
        // `recreate` passes false and sends its own single announcement instead.
        if (!announce) return;

        if (creatures + players == 0) {
            if (holder instanceof ServerPlayer) {
                ((ServerPlayer) holder).m_5661_(Component.m_237113_(
                        ChatFormatting.GRAY + "There is no one left in the dust to bring back."), true);
            }
            return;
        }
        // For example, 1 player and 0 creatures gives "1 player", 0 and 3 gives "3 creatures", and
        // 1 and 1 gives "1 player and 1 creature".
        String brought = players > 0 && creatures > 0
                ? players + (players == 1 ? " player and " : " players and ")
                        + creatures + (creatures == 1 ? " creature" : " creatures")
                : players > 0 ? players + (players == 1 ? " player" : " players")
                        : creatures + (creatures == 1 ? " creature" : " creatures");
        announce(server, holder, "The dusted return. (" + brought + ")", ChatFormatting.GOLD);
    }

    /** Reforms a dusted non-player where it was dusted. False when it cannot be recreated. */
    private static boolean revive(MinecraftServer server, CompoundTag record) {
        ResourceKey<Level> worldKey = Dimensions.read(record, "Dim");
        ServerLevel level = server.m_129880_(worldKey);
        // A record whose dimension is not loaded on this server cannot be reformed, and it is
        // dropped by the caller.
        if (level == null) return false;

        double x = record.m_128459_("X");
        double y = record.m_128459_("Y");
        double z = record.m_128459_("Z");
        level.m_46865_(BlockPos.m_274561_(x, y, z));

        // The entity is rebuilt only from the saved "Entity" tag, which carries its own "id"
        // written in `record`. A record with no usable tag yields null and false.
        Entity entity = EntityType.m_20645_(record.m_128469_("Entity"), level, e -> e);
        if (entity == null) return false;
        // an id already in use in any level gets a fresh one
        if (taken(server, entity.m_20148_())) {
            entity.m_20084_(UUID.randomUUID());
        }
        // The record's position and rotation override whatever the saved tag carried.
        entity.m_7678_(x, y, z, record.m_128457_("Yaw"), record.m_128457_("Pitch"));

        // Living entities have these values reset before being added, so the state saved at the
        // moment of death does not carry over into the revived entity.
        if (entity instanceof LivingEntity) {
            LivingEntity living = (LivingEntity) entity;
            living.m_21219_();
            living.m_21153_(living.m_21233_());
            living.f_20919_ = 0;
            living.f_20916_ = 0;
        }
        entity.m_20095_();
        // The particles play only after the level accepts the entity; a refusal returns false and
        // the record is lost.
        if (!level.m_7967_(entity)) return false;
        reform(level, entity);
        return true;
    }

    private static boolean taken(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            // Returns true on the first level that holds the id, so every loaded level is checked
            // before false is returned.
            if (level.m_8791_(id) != null) return true;
        }
        return false;
    }

    /** Returns a dusted player to where they were dusted, with their items, experience and full health. */
    private static void returnPlayer(ServerPlayer player, CompoundTag record) {
        ResourceKey<Level> worldKey = Dimensions.read(record, "Dim");
        // When the recorded dimension is missing, the player stays where they are but still gets
        // their items, experience and restored state below.
        if (player.f_8924_.m_129880_(worldKey) != null) {
            Teleport.player(player, worldKey, record.m_128459_("X"), record.m_128459_("Y"), record.m_128459_("Z"), false);
            // also sets the client's position and rotation
            player.f_8906_.m_9774_(record.m_128459_("X"), record.m_128459_("Y"),
                    record.m_128459_("Z"), record.m_128457_("Yaw"), record.m_128457_("Pitch"));
        }

        // Type 10 is the NBT compound tag type. The list holds the drops collected in `onDrops`
        // and exists only when `record` wrote it; otherwise there is nothing here to restore.
        ListTag items = record.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(items.m_128728_(i));
            // what does not fit in the inventory is dropped
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
        // "Xp" is present only under the same game-rule condition as "Items" in `record`.
        if (record.m_128441_("Xp")) {
            player.m_6756_(record.m_128451_("Xp"));
        }

        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38707_(20, 20.0F);
        player.m_20095_();
        player.f_19789_ = 0.0F;

        // The particles play at the player's current level: the recorded one after a teleport, or
        // the unchanged one when that dimension was missing.
        reform((ServerLevel) player.m_9236_(), player);
        player.m_5661_(Component.m_237113_(ChatFormatting.GOLD + "You are brought back."), true);
    }

    // -- Recreate -----------------------------------------------------------

    private static void recreate(MinecraftServer server, LivingEntity holder) {
        // Bringing the dusted back first means revived creatures also pass through the healing
        // loop below, and passing false keeps the announcement to the single one at the end.
        bringBack(server, holder, false);  // every dusted creature returns first...

        // ...then the living are healed
        for (ServerLevel level : server.m_129785_()) {
            // The loop iterates over a copy, so effect and health changes made while healing
            // cannot disturb the collection `LoadedEntities` returns.
            for (Entity entity : new ArrayList<>(LoadedEntities.of(level))) {
                if (!(entity instanceof LivingEntity) || entity.m_213877_()) continue;
                LivingEntity living = (LivingEntity) entity;
                // pending dust is lifted from everyone
                living.m_21195_(Effects.snapEffect.get());
                if (living instanceof Enemy || living instanceof EnderDragon || living instanceof WitherBoss) continue;
                if (!living.m_6072_()) continue;
                // The loop works on a copy because it removes effects while walking them. Only
                // HARMFUL effects go; beneficial and neutral ones stay.
                for (MobEffectInstance effect : new ArrayList<>(living.m_21220_())) {
                    if (effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                        living.m_21195_(effect.m_19544_());
                    }
                }
                living.m_21153_(living.m_21233_());
                living.m_20095_();
                if (living instanceof Player) {
                    ((Player) living).m_36324_().m_38707_(20, 20.0F);
                }
            }
        }

        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        long time = overworld.m_46468_();
        // Rounds the time up to the next multiple of 24000, always moving it strictly forward. For
        // example, 30000 becomes 48000 and 48000 becomes 72000.
        overworld.m_8615_((time / 24000L + 1L) * 24000L);
        overworld.m_8606_(12000, 0, false, false);

        // other burned players are healed; never the snapper
        if (holder instanceof ServerPlayer) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                // The holder is compared by identity, and only other online players carrying the
                // "burn" entry are healed through the accessor.
                if (player != holder && player.m_19880_().contains("burn")) {
                    BurnManagerAccessor.eternity$heal(player);
                }
            }
        }

        announce(server, holder, "The universe is made anew.", ChatFormatting.GOLD);
    }

    // -- Death --------------------------------------------------------------

    /** Dusts an entity when its snap effect runs out. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLivingUpdate(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (living.m_9236_().f_46443_) return;
        MobEffectInstance effect = living.m_21124_(Effects.snapEffect.get());
        // The entity is dusted only once the effect is present and has at most 1 tick left.
        if (effect == null || effect.m_19557_() > 1) return;
        living.m_21195_(Effects.snapEffect.get());
        if (snapDimension != null && living.m_9236_().m_46472_() != snapDimension) return;  // snapped elsewhere
        // Entities already removed or at zero health are skipped, so one entity is never killed or
        // recorded twice.
        if (living.m_213877_() || living.m_21223_() <= 0.0F) return;

        // record the entity before it dies, then kill it with the dust damage source
        MinecraftServer server = living.m_20194_();
        if (server == null) return;
        DUSTING.put(living.m_20148_(), record(living));
        // The stamp lets `onServerTick` prune the record. For example, a record taken at tick 1000
        // is dropped at the first end-of-tick where the difference passes 60, which is tick 1061.
        DUSTING_SINCE.put(living.m_20148_(), server.m_129921_());
        living.m_21153_(0.0F);
        living.m_6667_(EternityDamage.dusted(living));

        // a cancelled LivingDeathEvent marks the record as spared in onDeath
        CompoundTag record = DUSTING.get(living.m_20148_());
        // `onDeath` sets "Spared" during the kill call above, so this reads the outcome of that
        // same call.
        if (record != null && record.m_128471_("Spared")) {
            DUSTING.remove(living.m_20148_());
            living.m_21153_(1.0F);
        }
    }

    /** Remembers the dimension the killing snap happened in. */
    static void snappedIn(ResourceKey<Level> dimension) {
        snapDimension = dimension;
    }

    /**
     * LOWEST priority with cancelled events received means this sees the final verdict after every
     * other listener. Only entities with a `DUSTING` record are handled, and the record is left in
     * `DUSTING` so that `onDrops` and `onExperience`, which come after, still match it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        CompoundTag record = DUSTING.get(living.m_20148_());
        MinecraftServer server = living.m_20194_();
        if (record == null || server == null) return;

        if (event.isCanceled()) {
            // the death was prevented: the entity is spared
            record.m_128379_("Spared", true);
            return;
        }

        // Only records that can be brought back are stored: player records, and creature records
        // that received an "Entity" tag. A creature whose type could not be saved still crumbles
        // but leaves nothing behind.
        if (record.m_128471_("Player") || record.m_128441_("Entity")) {
            TheDusted.get(server).add(record);
        }
        crumble((ServerLevel) living.m_9236_(), living);
        // Players are not removed here; only other entities are.
        if (!(living instanceof Player)) {
            living.m_146870_();
        }
    }

    // -- Records ------------------------------------------------------------

    private static CompoundTag record(LivingEntity entity) {
        // Position, rotation and dimension are saved for every entity. A player record gets an
        // identity and possibly items and experience, while a creature gets its full saved tag.
        CompoundTag tag = new CompoundTag();
        Dimensions.write(tag, "Dim", entity.m_9236_().m_46472_());
        tag.m_128347_("X", entity.m_20185_());
        tag.m_128347_("Y", entity.m_20186_());
        tag.m_128347_("Z", entity.m_20189_());
        tag.m_128350_("Yaw", entity.m_146908_());
        tag.m_128350_("Pitch", entity.m_146909_());

        if (entity instanceof ServerPlayer) {
            ServerPlayer player = (ServerPlayer) entity;
            tag.m_128379_("Player", true);
            tag.m_128359_("UUID", player.m_20148_().toString());
            // without keepInventory the experience is recorded here and the drops are
            // collected into the empty item list in onDrops
            if (!entity.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
                // Experience is measured before death, while the player's level and progress are
                // still intact.
                tag.m_128405_("Xp", experiencePoints(player));
                tag.m_128365_("Items", new ListTag());
            }
        } else {
            ResourceLocation key = entity.m_6095_().m_20584_()
                    ? EntityType.m_20613_(entity.m_6095_()) : null;
            // With no key there is no "Entity" tag, so `onDeath` does not store this record.
            if (key == null) return tag;  // not serializable - cannot be brought back
            CompoundTag entityTag = new CompoundTag();
            entity.m_20240_(entityTag);
            // The id is written into the tag itself, since `revive` rebuilds the entity from this
            // tag alone.
            entityTag.m_128359_("id", key.toString());
            // Saved effects and passengers are stripped, so the entity reforms alone and without
            // the effects it carried when it was dusted.
            entityTag.m_128473_("ActiveEffects");
            entityTag.m_128473_("Passengers");
            tag.m_128365_("Entity", entityTag);
        }
        return tag;
    }

    // -- What crumbles becomes dust -----------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDrops(LivingDropsEvent event) {
        CompoundTag record = DUSTING.get(event.getEntity().m_20148_());
        if (record == null) return;
        // Only player records with an "Items" list collect drops; every other dusted entity just
        // has its drops cancelled below.
        if (record.m_128471_("Player") && record.m_128441_("Items")) {
            // a player's drops are carried by the record instead of the world
            ListTag items = record.m_128437_("Items", 10);
            for (ItemEntity drop : event.getDrops()) {
                items.add(drop.m_32055_().m_41739_(new CompoundTag()));
            }
            MinecraftServer server = event.getEntity().m_20194_();
            if (server != null) TheDusted.get(server).m_77762_();
        }
        // Cancelling the event for every dusted entity means nothing from a dusted entity is left
        // lying in the world.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onExperience(LivingExperienceDropEvent event) {
        // The experience drop is cancelled for any dusted entity; a player's experience was
        // already saved in `record` when the game rule called for it.
        if (DUSTING.containsKey(event.getEntity().m_20148_())) event.setCanceled(true);
    }

    // -- Respawn and return -------------------------------------------------

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        call(event.getEntity());
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        call(event.getEntity());
    }

    private static void call(Player player) {
        MinecraftServer server = player.m_20194_();
        if (server == null || !(player instanceof ServerPlayer)) return;
        // Only a record marked as called in `bringBack` is matched, by the player's UUID string.
        CompoundTag record = TheDusted.get(server).takeCalled(player.m_20148_().toString());
        if (record != null) {
            // the return happens a little later, on a server tick
            RETURNING.put(player.m_20148_(), record);
            // The return is scheduled 20 ticks after the current one; for example, a call at tick
            // 500 returns the player at tick 520.
            RETURN_AT.put(player.m_20148_(), server.m_129921_() + TWENTY);
        }
    }

    private static final Map<UUID, CompoundTag> RETURNING = new HashMap<>();
    private static final Map<UUID, Integer> RETURN_AT = new HashMap<>();
    private static final int TWENTY = 20;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        int now = server.m_129921_();

        // Each expired stamp also removes its record from `DUSTING`, keeping the two maps matched.
        DUSTING_SINCE.entrySet().removeIf(entry -> {
            boolean old = now - entry.getValue() > 60;
            if (old) DUSTING.remove(entry.getKey());
            return old;
        });

        Iterator<Map.Entry<UUID, Integer>> it = RETURN_AT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Integer> entry = it.next();
            if (now < entry.getValue()) continue;
            // The schedule entry is removed before acting, so each scheduled return runs at most
            // once.
            it.remove();
            CompoundTag record = RETURNING.remove(entry.getKey());
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            // The schedule entry is already gone at this point, so a missing record simply ends
            // that return.
            if (record == null) continue;
            if (player != null && player.m_6084_()) {
                returnPlayer(player, record);
            } else {
                // not there or not alive: the record is kept for later
                TheDusted.get(server).keep(record);
            }
        }
    }

    // -- Crumbling and reforming ----------------------------------------------

    /** Dust particles and sound where the entity crumbles. */
    public static void crumble(ServerLevel level, Entity entity) {
        // Particles are centred at mid-height, with a horizontal spread of half the width. The
        // first burst grows with height: a height of 1.8 gives 40 + 45 = 85, and 0.5 gives 52.
        double x = entity.m_20185_();
        double y = entity.m_20186_() + entity.m_20206_() * 0.5;
        double z = entity.m_20189_();
        double spread = entity.m_20205_() * 0.5;
        double height = entity.m_20206_() * 0.5;

        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50135_.m_49966_()),
                x, y, z, 40 + (int) (entity.m_20206_() * 25), spread, height, spread, 0.02);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_49994_.m_49966_()),
                x, y, z, 15, spread, height, spread, 0.02);
        level.m_8767_(ParticleTypes.f_123762_, x, y, z, 12, spread, height, spread, 0.01);
        level.m_6263_(null, x, y, z, SoundEvents.f_12331_, SoundSource.NEUTRAL, 0.8F, 0.6F);
    }

    /**
     * Mirrors `crumble`, but with fixed particle counts and a spread of 0.6 times the width.
     */
    private static void reform(ServerLevel level, Entity entity) {
        double x = entity.m_20185_();
        double y = entity.m_20186_() + entity.m_20206_() * 0.5;
        double z = entity.m_20189_();
        double spread = entity.m_20205_() * 0.6;
        double height = entity.m_20206_() * 0.5;

        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123814_, Blocks.f_50135_.m_49966_()),
                x, y, z, 50, spread, height, spread, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, x, y, z, 24, spread, height, spread, 0.03);
        level.m_8767_(ParticleTypes.f_123751_, x, y, z, 20, spread, height, spread, 0.0);
        level.m_6263_(null, x, y, z, SoundEvents.f_12052_, SoundSource.NEUTRAL, 0.9F, 1.3F);
    }

    // -- Announcements and arithmetic -----------------------------------------

    private static void announce(MinecraftServer server, LivingEntity holder, String line, ChatFormatting color) {
        // The line is prefixed with the holder's display name plus ": ", given the colour and the
        // second style flag, and then sent through the server's player list.
        MutableComponent message = Component.m_237113_(holder.m_7755_().getString() + ": " + line);
        message.m_6270_(message.m_7383_().m_131140_(color));
        message.m_6270_(message.m_7383_().m_131136_(true));
        server.m_6846_().m_240416_(message, false);
    }

    /** Total experience points of the player's levels plus the progress into the current one. */
    private static int experiencePoints(Player player) {
        int points = 0;
        // Each level adds its own cost: 7 + 2L below 15, 37 + 5(L − 15) from 15, and 112 + 9(L −
        // 30) from 30. For example, `f_36078_` = 3 gives 7 + 9 + 11 = 27, and 16 gives 315 + 37 =
        // 352.
        for (int level = 0; level < player.f_36078_; level++) {
            points += level >= 30 ? 112 + (level - 30) * 9
                    : level >= 15 ? 37 + (level - 15) * 5
                    : 7 + level * 2;
        }
        // The fractional progress is scaled by `m_36323_()` and rounded to the nearest point
        // before being added.
        return points + Math.round(player.f_36080_ * player.m_36323_());
    }
}
