package com.veldeno.eternity.stones;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.StoneAbilities;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.lib.infinity.abilities.AbilitySnap;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.infinity.helpers.GauntletAbilities;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.SuperpowerHandler;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.util.attributes.LCAttributes;
import com.veldeno.eternity.lib.lucraft.util.helper.LCEntityHelper;
import com.veldeno.eternity.lib.tickrate.TickrateAPI;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.stones.network.MsgPowerUp;
import com.veldeno.eternity.stones.network.MsgSnapEffect;
import com.veldeno.eternity.stones.time.TimeStoneRates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.pugmeowla.infinity.gauntlet.Gauntlet;

/**
 * Server-side handling around the Infinity Gauntlet: the power-up strain after the
 * sixth stone is set, the charged flag, oversized stone modifiers and tickrates.
 */
public class InfinityPatches
{
    /* Attribute modifiers larger than this are treated as leftovers of stone powers */
    private static final double OVERSIZED = 1024D;
    /**
     * Per-player state is keyed by UUID. Every map here must be cleared in both forget and reset,
     * or state carries over into a new life or session.
     */
    private static final Set<UUID> FULL = new HashSet<>();
    /**
     * This holds the server tick at which the power-up ends. An entry exists only while a power-up
     * runs.
     */
    private static final Map<UUID, Integer> POWER_UP_END = new HashMap<>();
    /**
     * This counts ticks since the power-up began and is used only to space the strain hits.
     */
    private static final Map<UUID, Integer> POWER_UP_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> STRAIN_HITS = new HashMap<>();
    /* Server tick until which a gauntlet turning full still counts as brought in on login */
    private static final Map<UUID, Integer> ARRIVED = new HashMap<>();
    /**
     * At the normal 20 ticks per second this is two seconds.
     */
    private static final int ARRIVAL_GRACE = 40; /* ticks */

    /* Last seen gauntlet ability id and set stones, per player */
    private static final Map<UUID, String[]> IN_USE = new HashMap<>();
    /**
     * The flag is stored in the gauntlet's own tag, so unlike the maps above it travels with the
     * item.
     */
    private static final String CHARGED = "EternityCharged"; /* set once the gauntlet has finished charging up */
    private static final Random RANDOM = new Random();
    private static final int STRONG_INTERVAL = 25;  /* ticks between strain hits for those strong enough */
    private static final int WEAK_INTERVAL = 20;    /* and for those who aren't */
    /**
     * A weak holder is hit at ticks 20, 40, 60, 80 and 100, so they die five seconds into the
     * 400-tick power-up. A strong holder takes up to 400 / 25 = 16 hits and lives.
     */
    private static final int WEAK_KILL_HITS = 5;    /* strain hits a weak holder survives */
    /* Raw health left after each strain hit */
    private static final float STRAIN_HEALTH = 2F;
    /* Length of the power-up, in ticks */
    private static final int POWER_UP_PERIOD = 400;

    @SubscribeEvent
    public void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer))
        {
            return;
        }

        arrived((ServerPlayer) event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer))
        {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();
        UUID id = player.m_20148_();
        /* Undo the player's tickrate and oversized modifiers, then drop their state */
        TimeStoneRates.onUserLeftDimension(player, player.m_9236_().m_46472_());
        TickrateAPI.changeClientTickrate(player, TimeStoneRates.normal());
        stripHealth(player);
        stripStrength(player);
        forget(id);
    }

    /**
     * At LOWEST priority the handler sees cancellations made by other handlers, and a cancelled
     * death leaves the power-up running.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onDeath(LivingDeathEvent event)
    {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer))
        {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();

        if (POWER_UP_END.containsKey(player.m_20148_()))
        {
            // Clients are told the power-up stopped now, because forget erases the entry this
            // check relies on.
            sendPowerUp(player, false);
        }

        forget(player.m_20148_());
        // After a death the gauntlet has to charge up again.
        uncharge(GauntelHelper.wielded(player));
        TimeStoneRates.onUserLeftDimension(player, player.m_9236_().m_46472_());
    }

    @SubscribeEvent
    public void onRespawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer))
        {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();

        if (POWER_UP_END.containsKey(player.m_20148_()))
        {
            sendPowerUp(player, false);
        }

        // Respawn clears the same state as death, so no power-up or strain count carries into the
        // new life.
        forget(player.m_20148_());
    }

    /** A player joining with a full gauntlet skips the power-up. */
    private static void arrived(ServerPlayer player)
    {
        /* Did they walk in with it? */
        if (GauntelHelper.hasFullGauntlet(player))
        {
            // With FULL already set, updateFull sees no change to full, so no power-up starts.
            FULL.add(player.m_20148_());
            charge(GauntelHelper.wielded(player));
        }
        else if (player.m_20194_() != null)
        {
            /* Give a full gauntlet a short grace period to turn up after login */
            ARRIVED.put(player.m_20148_(), player.m_20194_().m_129921_() + ARRIVAL_GRACE);
        }
    }

    private static void forget(UUID id)
    {
        FULL.remove(id);
        POWER_UP_END.remove(id);
        POWER_UP_TICKS.remove(id);
        STRAIN_HITS.remove(id);
        ARRIVED.remove(id);
        IN_USE.remove(id);
    }

    /** Clears all per-player state and the time stone rates. */
    public static void reset()
    {
        FULL.clear();
        POWER_UP_END.clear();
        POWER_UP_TICKS.clear();
        STRAIN_HITS.clear();
        ARRIVED.clear();
        IN_USE.clear();
        TimeStoneRates.reset();
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        // Only the END phase on the server is handled, so this runs once per player per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer))
        {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        UUID id = player.m_20148_();
        Integer end = POWER_UP_END.get(id);

        /*
         * The power-up ends when the gauntlet is no longer full, or when its time is up,
         * in which case the gauntlet is charged.
         */
        if (end != null && (!FULL.contains(id) || end - player.m_20194_().m_129921_() <= 0))
        {
            // If the player is no longer in FULL, the gauntlet stopped being full, and the
            // power-up ends without charging.
            if (FULL.contains(id))
            {
                charge(GauntelHelper.wielded(player));
            }

            POWER_UP_END.remove(id);
            end = null;
        }

        if (end == null)
        {
            // The counters are cleared, so the next power-up counts hits from zero.
            POWER_UP_TICKS.remove(id);
            STRAIN_HITS.remove(id);
            return;
        }

        /* Keep the snap on cooldown for the rest of the power-up */
        int remaining = end - player.m_20194_().m_129921_();
        AbilitySnap snap = null;

        try
        {
            snap = findSnap(player);
        }
        catch (Exception e)
        {
            /* A failed lookup counts as no snap */
        }

        // The cooldown is pushed back up only when something lowered it. The -1 lets one tick of
        // normal countdown pass. For example, with 300 ticks left a cooldown of 299 is left alone
        // and a cooldown of 100 is set to 300.
        if (snap != null && snap.getCooldown() < remaining - 1)
        {
            snap.setMaxCooldown(POWER_UP_PERIOD);
            snap.setCooldown(remaining);
        }

        // Strain applies only when the setting is on.
        if (EternityConfig.stones.powerUp && player.m_6084_())
        {
            strain(player);
        }
    }

    /**
     * Damages the holder during the power-up: every interval their health drops to
     * STRAIN_HEALTH, and a holder who isn't strong enough dies after WEAK_KILL_HITS hits.
     */
    private static void strain(ServerPlayer player)
    {
        UUID id = player.m_20148_();
        // The first strained tick counts as 1, so the first hit lands on the interval's tick, not
        // immediately.
        int tick = POWER_UP_TICKS.getOrDefault(id, 0) + 1;
        POWER_UP_TICKS.put(id, tick);

        boolean strong = strongEnough(player);

        if (tick % (strong ? STRONG_INTERVAL : WEAK_INTERVAL) != 0)
        {
            return;
        }

        int hits = STRAIN_HITS.getOrDefault(id, 0) + 1;
        STRAIN_HITS.put(id, hits);
        // Oversized health modifiers are removed before the hit.
        stripHealth(player);

        /* Raw health is set directly, so a raised maximum doesn't help */
        if (!strong && hits >= WEAK_KILL_HITS)
        {
            // The hit count is cleared before the kill, so a holder who survives it starts
            // counting from zero.
            STRAIN_HITS.remove(id);
            // An amount far beyond any health value makes this hit lethal unless something stops
            // it.
            player.m_6469_(EternityDamage.gauntlet(player), 1E30F);
        }
        else
        {
            player.m_21153_(STRAIN_HEALTH);
        }
    }

    /**
     * Sends the snap effect to players close enough to see it, or to everyone,
     * and applies effects to the player who snapped.
     */
    public static void snapped(ServerPlayer player, boolean everywhere)
    {
        MinecraftServer server = player.m_20194_();

        if (server == null)
        {
            return;
        }

        /* One of three effect variants */
        MsgSnapEffect effect = new MsgSnapEffect(RANDOM.nextInt(3));

        for (ServerPlayer target : server.m_6846_().m_11314_())
        {
            // Distances are compared squared. 80 * 80 = 6400 means a radius of 80 blocks in the
            // same dimension.
            if (!everywhere && (target.m_9236_().m_46472_() != player.m_9236_().m_46472_() || target.m_20280_(player) > 80D * 80D))
            {
                continue;
            }

            EternityNetwork.send(effect, target);
        }

        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 1, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 1, false, true));

        SnapPowers.snappedIn(player.m_9236_().m_46472_());
    }

    @SubscribeEvent
    public void onEquipmentChange(LivingEquipmentChangeEvent event)
    {
        // Only hand slots are checked, since only held stones keep their modifiers.
        if (event.getEntity() instanceof ServerPlayer && (event.getSlot() == EquipmentSlot.MAINHAND || event.getSlot() == EquipmentSlot.OFFHAND))
        {
            ServerPlayer player = (ServerPlayer) event.getEntity();
            cleanUp(player);
        }
    }

    @SubscribeEvent
    public void onItemToss(ItemTossEvent event)
    {
        if (event.getPlayer() instanceof ServerPlayer)
        {
            ServerPlayer player = (ServerPlayer) event.getPlayer();
            cleanUp(player);
            updateFull(player);
        }
    }

    // ---- Refused soul healing ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onHeal(LivingHealEvent event)
    {
        // Healing is refused while the attribute stripHealth clears carries an oversized modifier
        // and Soul isn't wielded. Power alone keeps that modifier in cleanUp but does not allow
        // healing.
        if (event.getEntity() instanceof ServerPlayer && !Stones.wields(event.getEntity(), EnumInfinityStone.SOUL) && inflated((ServerPlayer) event.getEntity()))
        {
            event.setCanceled(true);
        }
    }

    // ---- Tickrates ----------------------------------------------------------------------------

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer))
        {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.getEntity();

        // Leaving a dimension releases the rate the player held there.
        TimeStoneRates.onUserLeftDimension(player, event.getFrom());

        // the client follows the rate of the dimension it arrived in
        TickrateAPI.changeClientTickrate(player, TimeStoneRates.getRate(event.getTo()));
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

        if (server == null)
        {
            return;
        }

        // This runs every tick for every player, so cleanUp and updateFull are run on each pass.
        for (ServerPlayer player : server.m_6846_().m_11314_())
        {
            cleanUp(player);
            updateFull(player);

            /* Checking the set stones every fifth tick is enough */
            if (player.f_19797_ % 5 == 0)
            {
                rebuildIfStonesChanged(player);
            }
        }
    }

    /**
     * Rebuilds the gauntlet's abilities when the same gauntlet now holds different stones.
     */
    private static void rebuildIfStonesChanged(ServerPlayer player)
    {
        UUID id = player.m_20148_();
        ItemStack gauntlet = GauntelHelper.wielded(player);

        if (gauntlet.m_41619_())
        {
            IN_USE.remove(id);
            return;
        }

        CompoundTag tag = gauntlet.m_41783_();
        CompoundTag stones = Gauntlet.stones(gauntlet);
        // Stone tags are compared as strings. A missing tag becomes an empty string.
        String held = stones != null ? stones.toString() : "";
        String ability = tag != null && tag.m_128441_("AbilityUUID") ? tag.m_128423_("AbilityUUID").toString() : "";
        // put stores the new snapshot and returns the previous one in a single step.
        String[] before = IN_USE.put(id, new String[]{ ability, held });

        // On the first sighting there is nothing to compare with, and a gauntlet without an
        // AbilityUUID is never compared.
        if (before == null || ability.isEmpty())
        {
            return;
        }

        /* Same gauntlet, different stones */
        if (before[0].equals(ability) && !before[1].equals(held))
        {
            try
            {
                AbilityContainer container = Ability.getAbilityContainer(GauntletAbilities.CONTEXT, player);
                if (container != null)
                {
                    container.switchProvider(null);
                    container.onUpdate();
                }
            }
            catch (Exception e)
            {
                /* This must never take the game with it. */
            }

            // Modifiers and the full state are settled at once rather than on the next tick.
            cleanUp(player);
            updateFull(player);
        }
    }

    private static void updateFull(ServerPlayer player)
    {
        if (!player.m_6084_())
        {
            return;
        }

        UUID id = player.m_20148_();
        ItemStack gauntlet = GauntelHelper.wielded(player);
        boolean had = FULL.contains(id);
        boolean has = GauntelHelper.isFull(gauntlet);

        /* A gauntlet that is no longer full has to charge up again */
        if (!has)
        {
            // The charged flag is cleared on every pass where the gauntlet isn't full, so it
            // cannot outlive a missing stone.
            uncharge(gauntlet);
        }

        /* Still within the grace period after login? */
        Integer graceEnd = ARRIVED.get(id);
        // The grace end is inclusive: with an end of 1040, tick 1040 still counts.
        boolean cameWithIt = graceEnd != null && graceEnd - player.m_20194_().m_129921_() >= 0;

        // The entry is kept only while the gauntlet is not yet full and the grace has not run out.
        if (has || !cameWithIt)
        {
            ARRIVED.remove(id);
        }

        if (!had && has)
        {
            FULL.add(id);

            /*
             * An already charged gauntlet, or one brought in on login, skips the power-up.
             */
            if (EternityConfig.stones.powerUp && !cameWithIt && !charged(gauntlet))
            {
                // A gauntlet turning full at tick 5000 ends its power-up at 5400.
                POWER_UP_END.put(id, player.m_20194_().m_129921_() + POWER_UP_PERIOD);

                /* The snap is unavailable for the whole power-up */
                AbilitySnap snap = findSnap(player);
                if (snap != null)
                {
                    snap.setMaxCooldown(POWER_UP_PERIOD);
                    snap.setCooldown(POWER_UP_PERIOD);
                }

                sendPowerUp(player, true);
            }
            else
            {
                charge(gauntlet);
            }
        }
        else if (had && !has)
        {
            FULL.remove(id);

            // remove returns non-null only if a power-up was running. Only in that case is the
            // snap released and clients told.
            if (POWER_UP_END.remove(id) != null)
            {
                AbilitySnap s = findSnap(player);
                if (s != null)
                {
                    s.setCooldown(0);
                }
                sendPowerUp(player, false);
            }
        }
    }

    /**
     * Finished charging up, as opposed to merely holding six stones. Used by
     * {@link GauntletCharged}.
     */
    public static boolean charged(ItemStack gauntlet)
    {
        // A stack with no tag is never charged.
        return gauntlet.m_41782_() && gauntlet.m_41783_().m_128471_(CHARGED);
    }

    private static void charge(ItemStack gauntlet)
    {
        // An empty stack is never given a tag.
        if (gauntlet.m_41619_() || charged(gauntlet))
        {
            return;
        }

        gauntlet.m_41784_().m_128379_(CHARGED, true);
    }

    private static void uncharge(ItemStack gauntlet)
    {
        if (charged(gauntlet))
        {
            gauntlet.m_41783_().m_128473_(CHARGED);
        }
    }

    private static void sendPowerUp(ServerPlayer holder, boolean start)
    {
        MinecraftServer server = holder.m_20194_();

        if (server == null)
        {
            return;
        }

        MsgPowerUp msg = new MsgPowerUp(start, holder.m_20148_());

        for (ServerPlayer target : server.m_6846_().m_11314_())
        {
            // This uses the same 80-block radius as the snap effect, but the message is always
            // limited to nearby players.
            if (target.m_9236_().m_46472_() == holder.m_9236_().m_46472_() && target.m_20280_(holder) <= 80D * 80D)
            {
                EternityNetwork.send(msg, target);
            }
        }
    }

    /** The gauntlet's own snap ability, not the stone ability one. */
    private static AbilitySnap findSnap(ServerPlayer player)
    {
        for (Ability ability : Ability.getAbilities(player))
        {
            // StoneAbilities.Snap is also an AbilitySnap, so it has to be excluded explicitly.
            if (ability instanceof AbilitySnap && !(ability instanceof StoneAbilities.Snap))
            {
                return (AbilitySnap) ability;
            }
        }

        return null;
    }

    private static boolean strongEnough(ServerPlayer player)
    {
        try
        {
            // Any failure in the lookup counts as weak: the holder gets the shorter interval and
            // the lethal hit count.
            return SuperpowerHandler.hasSuperpower(player) && LCEntityHelper.isStrongEnough(player, 10.0);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private static boolean strip(AttributeInstance inst)
    {
        if (inst == null)
        {
            return false;
        }

        // Modifiers are collected first and removed afterwards, so the collection isn't changed
        // while it is being iterated.
        List<AttributeModifier> bad = new ArrayList<>();
        for (AttributeModifier mod : inst.m_22122_())
        {
            // Large negative amounts count as oversized too. An amount of exactly 1024 is kept.
            if (Math.abs(mod.m_22218_()) > OVERSIZED)
            {
                bad.add(mod);
            }
        }

        for (AttributeModifier mod : bad)
        {
            inst.m_22130_(mod);
        }

        // This reports whether anything was removed.
        return !bad.isEmpty();
    }

    /** Removes oversized modifiers the player no longer wields a stone for. */
    private static void cleanUp(ServerPlayer player)
    {
        boolean soul = Stones.wields(player, EnumInfinityStone.SOUL);
        boolean power = Stones.wields(player, EnumInfinityStone.POWER);

        /* Health stays while either Soul or Power is wielded */
        if (!soul && !power)
        {
            stripHealth(player);
        }

        /* Strength stays only while Power is wielded */
        if (!power)
        {
            stripStrength(player);
        }
    }

    private static boolean inflated(ServerPlayer player)
    {
        AttributeInstance inst = player.m_21051_(Attributes.f_22276_);

        if (inst != null)
        {
            for (AttributeModifier mod : inst.m_22122_())
            {
                if (Math.abs(mod.m_22218_()) > OVERSIZED)
                {
                    return true;
                }
            }
        }

        return false;
    }

    private static void stripHealth(ServerPlayer player)
    {
        strip(player.m_21051_(Attributes.f_22276_));

        float health = player.m_21223_();
        // After the strip, current health can be above the new maximum or NaN, so it is set back
        // to the maximum.
        if (Float.isNaN(health) || health > player.m_21233_())
        {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Removes oversized modifiers from the three strength attributes.
     */
    private static void stripStrength(ServerPlayer player)
    {
        // Each attribute is stripped on its own. A missing attribute is skipped by strip.
        strip(player.m_21051_(Attributes.f_22281_));
        strip(player.m_21051_(Attributes.f_22284_));
        strip(player.m_21051_(LCAttributes.PUNCH_DAMAGE));
    }

}
