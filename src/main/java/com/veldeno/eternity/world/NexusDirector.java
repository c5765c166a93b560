/*
 * Runs the Nexus dimension's rules from Forge event handlers on one shared instance. While a
 * player is outside, the player tick stores a return point; inside, it applies stillness and
 * checks the exit zone. The level tick scans the Nexus's loaded entities each tick and sinks,
 * relocates or discards those low in the dimension. Per-entity state lives only in each entity's
 * persistent NBT under the key constants, so the instance has no fields. leave reads the return
 * point the player tick wrote, and enter and leave do the teleports.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemIndestructible;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Singleton that owns Nexus Realm logic. Stateless; all per-entity state lives in persistent NBT.
 */
public final class NexusDirector {

    public static final NexusDirector INSTANCE = new NexusDirector();

    private static final String RETURN = "eternityNexusReturn";
    private static final String SINKING = "eternityAbyssSinking";
    /**
     * Sinking ticks after which an entity is devoured even if not fully sunk; at 20 ticks per
     * second, 400 ticks is 20 seconds.
     */
    private static final int MAX_SINKING = 400;

    /**
     * Key for the food data snapshot taken on the first tick a player is still in the epicentre,
     * and removed once they are not.
     */
    private static final String STILL_FOOD = "eternityStillFood";

    private NexusDirector() {}

    /**
     * Outside the Nexus: records the return position every 40 ticks. Inside: applies stillness and
     * sends the player back when they reach the exit ring.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and server-side players are handled, so each player is processed once
        // per tick on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_9236_().m_46472_() != Nexus.dimension()) {
            // The position is stored only every 40 ticks, so a return can land at a spot up to 39
            // ticks old.
            if (player.f_19797_ % 40 == 0) {
                CompoundTag tag = new CompoundTag();
                Dimensions.write(tag, "dim", player.m_9236_().m_46472_());
                tag.m_128347_("x", player.m_20185_());
                tag.m_128347_("y", player.m_20186_());
                tag.m_128347_("z", player.m_20189_());
                player.getPersistentData().m_128365_(RETURN, tag);
            }
            return;
        }
        eternity$stillness(player);

        // The exit zone is a disc of radius about 6.45 (41.65 is about 6.45 squared) centred on x
        // 0.5 and on feet y 126.5, where the +1.0 offset cancels, and 3 blocks thick in z. For
        // example, at x 0.5, y 126.5 the sum is 0 and the player leaves; at x 7.0 it is 42.25 and
        // they stay.
        double dx = player.m_20185_() - 0.5;
        double dy = player.m_20186_() + 1.0 - 127.5;
        double dz = player.m_20189_() - 0.5;
        if (dx * dx + dy * dy < 41.65 && Math.abs(dz) < 1.5) {
            leave(player);
        }
    }

    /** Sinks living entities below the sill, discards loose junk and returns indestructible items to the apex. */
    @SubscribeEvent
    public void onWorldTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_ || event.level.m_46472_() != Nexus.dimension()) {
            return;
        }
        // The list is copied so entities discarded or moved during the loop do not disturb the
        // iteration.
        for (Entity entity : new ArrayList<>(LoadedEntities.of(event.level))) {
            if (entity.m_213877_()) {
                continue;
            }
            // Between y 6.0 and 7.5 the sinking count is kept, so an entity bobbing just above 6
            // resumes its count instead of restarting; only rising above 7.5 clears it.
            if (entity.m_20186_() >= 6.0) {
                if (entity.m_20186_() > 7.5) {
                    entity.getPersistentData().m_128473_(SINKING);
                }
                continue;
            }
            if (entity instanceof LivingEntity living) {
                if (living.m_21223_() > 0 && (living.m_6072_() || living instanceof EntityDestroyerArmor)
                        && EntityDestroyerArmor.carrier(living) == null
                        && !(living instanceof Player player && player.m_5833_())) {
                    sink(living);
                }
            } else if (entity instanceof EntityItemIndestructible || (entity instanceof ItemEntity item
                    && item.m_32055_().m_41720_() instanceof ItemIndestructible)) {
                // Indestructible items are not discarded but placed one block above the entry
                // point with their velocity replaced.
                entity.m_20256_(Vec3.f_82478_);
                entity.m_6021_(0.5, 123.0, 14.5);
            } else if (entity instanceof ItemEntity || entity instanceof ExperienceOrb || entity instanceof Projectile || entity instanceof FallingBlockEntity) {
                // Anything below y 6 that matches none of the branches above is left untouched.
                entity.m_146870_();
            }
        }
    }

    private static void sink(LivingEntity living) {
        // The count is read, incremented and written back each tick, so the first sinking tick
        // sees 1.
        int ticks = living.getPersistentData().m_128451_(SINKING) + 1;
        living.getPersistentData().m_128405_(SINKING, ticks);
        living.f_19789_ = 0;
        float fraction = Nexus.sunk(living);
        if (living instanceof EntityDestroyerArmor armor) {
            // On the first tick the armor is lifted to at least y 5.7; afterwards it is moved down
            // by the sink speed for its current fraction.
            double y = ticks == 1 ? Math.max(living.m_20186_(), 5.7) : living.m_20186_() - Nexus.sinkSpeed(fraction);
            armor.put(living.m_20185_(), y, living.m_20189_());
        } else if (!(living instanceof Player)) {
            if (ticks == 1 && living.m_20186_() < 5.7) {
                living.m_6021_(living.m_20185_(), 5.7, living.m_20189_());
            }
            // Scaling by (0, 1, 0) keeps only the vertical velocity, which the next line then sets
            // to the downward sink speed. Players are not moved here.
            living.m_20256_(living.m_20184_().m_82542_(0, 1, 0));
            living.m_20256_(living.m_20184_().m_193103_(Direction.Axis.Y, -Nexus.sinkSpeed(fraction)));
            living.f_19864_ = true;
        }
        // Devouring happens when Nexus.sunk reports a fraction of 1 or more, or after 401 ticks,
        // whichever comes first; the count is removed first so a surviving entity starts over.
        if (fraction >= 1f || ticks > MAX_SINKING) {
            living.getPersistentData().m_128473_(SINKING);
            devour(living);
        }
    }

    private static void devour(LivingEntity living) {
        if (living instanceof EntityDestroyerArmor armor) {
            armor.swallowed();
            return;
        }
        DamageSource source = EternityDamage.abyss();
        // Damage of 1e9 is applied first. If the entity still has health, it is set to 0 and the
        // death handler is called with the same source.
        living.m_6469_(source, 1.0E9F);
        if (living.m_21223_() > 0) {
            living.m_21153_(0);
            living.m_6667_(source);
        }
    }

    /** Teleports a player into the Nexus. */
    public void enter(ServerPlayer player) {
        Teleport.player(player, Nexus.dimension(), 0.5, 122.0, 14.5, false);
    }

    /** Returns a player to the recorded position, or to the overworld spawn if there is none. */
    public void leave(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().m_128469_(RETURN);
        ResourceKey<Level> back = tag.m_128441_("dim") ? Dimensions.read(tag, "dim") : null;
        // Falls back to the overworld spawn when no dimension was recorded, when the server cannot
        // resolve it, or when it is the Nexus itself.
        if (back != null && player.f_8924_.m_129880_(back) != null && back != Nexus.dimension()) {
            Teleport.player(player, back, tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"), true);
        } else {
            ServerLevel overworld = ServerLifecycleHooks.getCurrentServer().m_129783_();
            // When the overworld is null, (0, 80, 0) is used. The 0.5 offsets centre the player on
            // the block.
            BlockPos spawn = overworld != null ? overworld.m_220360_() : new BlockPos(0, 80, 0);
            Teleport.player(player, Level.f_46428_, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, true);
        }
    }

    /** In the epicentre: freezes hunger and effect timers, clears fire, keeps air full and resets fall distance. */
    private static void eternity$stillness(ServerPlayer player) {
        boolean still = Nexus.inEpicentre(player.m_20185_(), player.m_20186_(), player.m_20189_()) && !player.m_5833_();
        var data = player.getPersistentData();
        if (!still) {
            data.m_128473_(STILL_FOOD);
            return;
        }
        // The first still tick snapshots the food data; every 10th tick after that it is restored,
        // so hunger can drift for at most 9 ticks.
        if (!data.m_128441_(STILL_FOOD)) {
            var food = new net.minecraft.nbt.CompoundTag();
            player.m_36324_().m_38719_(food);
            data.m_128365_(STILL_FOOD, food);
        } else if (player.f_19797_ % 10 == 0) {
            player.m_36324_().m_38715_(data.m_128469_(STILL_FOOD));
        }
        // Keep effect timers from running down.
        for (var effect : new ArrayList<>(player.m_21220_())) {
            // Each qualifying effect is re-added with one extra tick to offset its countdown.
            // Durations of 1 or less are left to expire, and those of 1,000,000 or more are
            // skipped. The list is copied because re-adding changes the player's effects.
            if (effect.m_19557_() > 1 && effect.m_19557_() < 1_000_000) {
                player.m_7292_(new MobEffectInstance(effect.m_19544_(),
                        effect.m_19557_() + 1, effect.m_19564_(), effect.m_19571_(), effect.m_19572_()));
            }
        }
        player.m_20095_();
        player.m_20301_(300);
        player.f_19789_ = 0;
    }

    /** Players cannot heal inside the epicentre. */
    @SubscribeEvent
    public void onHeal(LivingHealEvent event) {
        if (event.getEntity() instanceof Player player && player.m_9236_().m_46472_() == Nexus.dimension()
                && Nexus.inEpicentre(player.m_20185_(), player.m_20186_(), player.m_20189_())) {
            event.setCanceled(true);
        }
    }

    /** Players in the Nexus fall as if from 30% of the height. */
    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player && event.getEntity().m_9236_().m_46472_() == Nexus.dimension()) {
            // For example, a 20-block fall counts as 6 blocks.
            event.setDistance(event.getDistance() * 0.3f);
        }
    }
}
