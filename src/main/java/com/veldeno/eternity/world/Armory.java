package com.veldeno.eternity.world;

import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.item.ItemEinherjarShield;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Event handlers for the Destroyer armor and the Einherjar shield. The armor
 * takes the hits meant for a hidden pilot, keeps a sneaking rider seated and
 * carries its rider across dimensions; a blocking shield throws close
 * attackers in front of it back.
 */
public final class Armory {

    public static final Armory INSTANCE = new Armory();

    /**
     * Each entry is {player, armor, ticks waited as Integer, tracking seen as Boolean}; the casts
     * in onServerTick depend on this order.
     */
    private final List<Object[]> arriving = new ArrayList<>();
    /**
     * Holds one saved armor per player UUID; a second departure before arrival overwrites the
     * first.
     */
    private final Map<UUID, CompoundTag> carried = new HashMap<>();

    /**
     * Weak keys let attackers that are otherwise unreferenced drop out without explicit removal.
     */
    private final Map<Entity, Long> thrown = new WeakHashMap<>();

    private Armory() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onAttack(LivingAttackEvent event) {
        LivingEntity hurt = event.getEntity();
        if (hurt.m_9236_().f_46443_) {
            return;
        }
        // While the armor hides its pilot, hits on the pilot are cancelled and,
        // unless tagged otherwise, passed on to the armor; two damage types
        // still reach the pilot.
        if (hurt.m_20202_() instanceof EntityDestroyerArmor car) {
            DamageSource src = event.getSource();
            if (car.hidesPilot() && !src.m_276093_(DamageTypes.f_268724_)
                    && !src.m_276093_(DamageTypes.f_268441_)) {
                event.setCanceled(true);
                if (!src.m_269533_(DamageTypeTags.f_268415_)) {
                    car.m_6469_(src, event.getAmount());
                }
            }
            // A pilot in the armor never reaches the shield check, even when the hit was not
            // cancelled.
            return;
        }
        shieldThrows(hurt, event.getSource());
    }

    @SubscribeEvent
    public void onProjectile(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        Entity shooter = event.getProjectile().m_19749_();
        EntityDestroyerArmor car = EntityDestroyerArmor.carrier(shooter);
        // A shot from the armor's carrier is cancelled when it strikes that armor or the shooter.
        if (car != null && (hit.m_82443_() == car || hit.m_82443_() == shooter)) {
            event.setCanceled(true);
        }
    }

    /** A sneaking rider the armor holds keeps the seat. */
    @SubscribeEvent
    public void onMount(EntityMountEvent event) {
        // Only a dismount is cancelled, and only for a rider the armor holds; a rider it does not
        // hold may leave while sneaking.
        if (event.isDismounting() && !event.getLevel().f_46443_
                && event.getEntityBeingMounted() instanceof EntityDestroyerArmor car
                && event.getEntityMounting().m_6144_() && car.holds(event.getEntityMounting())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_20202_() instanceof EntityDestroyerArmor car) || car.m_213877_()
                || !car.isManned()) {
            return;
        }
        // The tag is written before release and removal, so it holds the armor as it was while
        // ridden.
        CompoundTag save = car.m_20240_(new CompoundTag());
        // Dropping this key keeps the copy spawned after the trip from taking on the removed
        // entity's UUID.
        save.m_128473_("UUID");
        car.release(player);
        car.m_146870_();
        carried.put(player.m_20148_(), save);
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Removed before the player check, so an entry is used at most once.
        CompoundTag save = carried.remove(event.getEntity().m_20148_());
        if (save == null || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Load the chunk the player arrived in before the armor is spawned there.
        level.m_46865_(player.m_20183_());
        EntityDestroyerArmor car = new EntityDestroyerArmor(level);
        car.m_20258_(save);
        car.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0f);
        // Both fields take the player's yaw, matching the rotation set above.
        car.f_20885_ = car.f_20883_ = player.m_146908_();
        level.m_7967_(car);
        // The client is mid world load and will not trust a mount packet it
        // has never rendered; seat him once he can see.
        arriving.add(new Object[] { player, car, 0, false });
    }

    @SubscribeEvent
    public void onStartTracking(PlayerEvent.StartTracking event) {
        for (Object[] entry : arriving) {
            if (entry[0] == event.getEntity() && entry[1] == event.getTarget()) {
                // Seating waits for this flag or for the timeout in onServerTick.
                entry[3] = true;
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Reset a private packet-listener counter every tick while a player
        // rides the armor.
        for (ServerPlayer rider : ServerLifecycleHooks.getCurrentServer()
                .m_6846_().m_11314_()) {
            if (rider.m_20202_() instanceof EntityDestroyerArmor && rider.f_8906_ != null) {
                try {
                    ObfuscationReflectionHelper.setPrivateValue(
                            ServerGamePacketListenerImpl.class,
                            rider.f_8906_, 0, "f_9739_");
                } catch (RuntimeException ignored) {
                    // Field not reachable; leave the counter alone.
                }
            }
        }
        if (arriving.isEmpty()) {
            return;
        }
        Iterator<Object[]> it = arriving.iterator();
        while (it.hasNext()) {
            Object[] e = it.next();
            ServerPlayer player = (ServerPlayer) e[0];
            EntityDestroyerArmor car = (EntityDestroyerArmor) e[1];
            // The first pass after spawning gives 1.
            int ticks = (int) e[2] + 1;
            e[2] = ticks;
            // The entry is dropped without seating if either entity is gone, the player has no
            // listener, or the two are in different levels.
            if (player.m_213877_() || car.m_213877_() || player.f_8906_ == null
                    || player.m_9236_() != car.m_9236_()) {
                it.remove();
                continue;
            }
            boolean watching = (boolean) e[3];
            // Seats two ticks after tracking starts, or after 100 ticks (five seconds at 20 ticks
            // per second) even if tracking was never seen.
            if ((watching && ticks >= 2) || ticks >= 100) {
                player.m_7998_(car, true);
                // The passengers packet goes to this player only, right after mounting.
                player.f_8906_.m_9829_(new ClientboundSetPassengersPacket(car));
                it.remove();
            }
        }
    }

    /** Knockback strength of a shield throw. */
    private static final double PUSH = 0.9f;
    /** Least upward speed given to a thrown attacker. */
    private static final double LIFT = 0.25;

    private void shieldThrows(LivingEntity guard, DamageSource source) {
        if (!guard.m_21254_() || !(guard.m_21211_().m_41720_() instanceof ItemEinherjarShield)) {
            return;
        }
        if (source.m_269533_(DamageTypeTags.f_268490_)) {
            return;
        }
        Entity aggressor = source.m_7640_();
        if (!(aggressor instanceof LivingEntity) || aggressor.m_20270_(guard) > 3.5f) {
            return;
        }
        Vec3 facing = guard.m_20252_(1.0f);
        Vec3 away = new Vec3(aggressor.m_20185_() - guard.m_20185_(), 0.0d,
                aggressor.m_20189_() - guard.m_20189_()).m_82541_();
        // Only attackers in front of the shield are thrown.
        if (away.m_82526_(new Vec3(facing.f_82479_, 0.0d, facing.f_82481_).m_82541_()) < 0.20d) {
            return;
        }
        // A short per-attacker cooldown between throws.
        long now = guard.m_9236_().m_46467_();
        Long last = thrown.get(aggressor);
        // Five game ticks: a throw at tick 100 blocks another until tick 105.
        if (last != null && now - last < 5) {
            return;
        }
        thrown.put(aggressor, now);
        // Knock the attacker away from the shield and lift it.
        ((LivingEntity) aggressor).m_147240_(PUSH, -away.f_82479_, -away.f_82481_);
        aggressor.m_20256_(aggressor.m_20184_()
                .m_193103_(Direction.Axis.Y, Math.max(aggressor.m_20184_().f_82480_, LIFT)));
        aggressor.f_19864_ = true;
        // Effect and sound at the shield.
        Vec3 at = guard.m_20182_().m_82549_(away.m_82490_(0.60)).m_82520_(0.0d, 1.2d, 0.0d);
        EternityNetwork.sendToDimension(
                new MsgTribunalFx(MsgTribunalFx.EINHERJAR_BLOCK, at.f_82479_, at.f_82480_, at.f_82481_, away.f_82479_, 0.0d,
                        away.f_82481_, guard.m_19879_(), 0),
                guard.m_9236_().m_46472_());
        guard.m_9236_().m_6263_(null, guard.m_20185_(), guard.m_20186_() + 1.0d, guard.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 0.7f);
    }
}
