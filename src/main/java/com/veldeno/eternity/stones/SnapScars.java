/*
 * Tracks a burn value per hand in each player's persisted data on the server, always clamped to 0
 * to MAX. Snaps add burn via burn(), a player tick every 100 ticks heals it, and healAllBut clears
 * it for everyone but one player. After each change, cripple() rebuilds a max-health modifier and
 * status effects from the worse hand, and send() syncs the values to clients. The SENT map holds
 * the last broadcast total per player so periodic healing resyncs only after a noticeable change.
 */
package com.veldeno.eternity.stones;

import anvil.infinity.snap.SnapResult;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.stones.network.MsgScars;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.MobEffects;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumHandSide;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Burn scars on the player's hands from snapping. Stored in the persisted player data on the server,
 * synced to clients, and healing a little over time.
 */
public final class SnapScars {
    public static final SnapScars INSTANCE = new SnapScars();
    /** Burn at which a hand counts as fused: crippling starts and healing slows. */
    public static final float FUSED = 7.0F;
    public static final float MAX = 12.0F;

    private static final String RIGHT = "EternityScarRight";
    private static final String LEFT = "EternityScarLeft";
    private static final UUID CRIPPLED = UUID.fromString("3c4f8a21-7d0e-4b5a-9e63-1f2a8b7c5d90");
    /**
     * Last broadcast right-plus-left total per player UUID; a missing entry forces the next
     * periodic sync.
     */
    private static final Map<UUID, Float> SENT = new HashMap<>();

    private SnapScars() {
    }

    /** Burn yield of one snap, scaled by the scarSeverity config. */
    static float cost(SnapResult mode) {
        float base;
        switch (mode) {
            case DESTROYSTONES:
                base = 7.5F;
                break;
            case RECREATE:
                base = 2.0F;
                break;
            case KILLHALF:
                base = 1.5F;
                break;
            case CREATIVE:
                base = 0.5F;
                break;
            default:
                base = 1.0F;
                break;
        }
        // With a scarSeverity of 1, one DESTROYSTONES snap yields 7.5, already over FUSED at 7, so
        // a single such snap fuses a hand.
        return base * (float) EternityConfig.stones.scarSeverity;
    }

    public static float get(EntityPlayer player, EnumHandSide hand) {
        // A hand with no stored value reads as 0.
        return data(player).getFloat(hand == EnumHandSide.RIGHT ? RIGHT : LEFT);
    }

    private static NBTTagCompound data(EntityPlayer player) {
        NBTTagCompound nbt = player.getEntityData();
        // The scars live in Forge's persisted sub-tag, which Forge carries across death; the tag
        // is created on first use.
        if (!nbt.hasKey(EntityPlayer.PERSISTED_NBT_TAG)) {
            nbt.setTag(EntityPlayer.PERSISTED_NBT_TAG, new NBTTagCompound());
        }
        return nbt.getCompoundTag(EntityPlayer.PERSISTED_NBT_TAG);
    }

    private static void set(EntityPlayer player, EnumHandSide hand, float value) {
        // Clamping keeps every stored value in 0 to 12, so healing cannot go negative and repeated
        // snaps cannot pass MAX.
        data(player).setFloat(hand == EnumHandSide.RIGHT ? RIGHT : LEFT, Math.max(0, Math.min(MAX, value)));
    }

    static void burn(EntityPlayerMP player, EnumHandSide hand, float cost) {
        set(player, hand, get(player, hand) + cost);
        cripple(player);
        // Flare 1 marks the right hand and 2 the left; healing and resyncs send 0.
        send(player, hand == EnumHandSide.RIGHT ? 1 : 2, null);
    }

    static void healAllBut(MinecraftServer server, EntityPlayerMP spared) {
        for (EntityPlayerMP player : server.getPlayerList().getPlayers()) {
            // Players with no burn on either hand are skipped, so only scarred players get a
            // resync.
            if (player == spared || (get(player, EnumHandSide.RIGHT) <= 0 && get(player, EnumHandSide.LEFT) <= 0)) {
                continue;
            }
            set(player, EnumHandSide.RIGHT, 0);
            set(player, EnumHandSide.LEFT, 0);
            cripple(player);
            send(player, 0, null);
        }
    }

    private static void send(EntityPlayerMP player, int flare, EntityPlayerMP only) {
        float right = get(player, EnumHandSide.RIGHT);
        float left = get(player, EnumHandSide.LEFT);
        MsgScars message = new MsgScars(player.getUniqueID(), right, left, flare);
        // A targeted send leaves SENT unchanged, since only broadcasts update the throttle
        // baseline.
        if (only != null) {
            EternityNetwork.send(message, only);
        } else {
            EternityNetwork.sendToAll(message);
            SENT.put(player.getUniqueID(), right + left);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs server-side only, and only on every 100th tick of the player's life.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof EntityPlayerMP)
                || event.player.ticksExisted % 100 != 0) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        float right = get(player, EnumHandSide.RIGHT);
        float left = get(player, EnumHandSide.LEFT);
        if (right <= 0 && left <= 0) {
            return;
        }
        // Healing for 100 ticks of a 24000-tick day; fused hands heal at half speed.
        float heal = (float) EternityConfig.stones.scarHealPerDay * 100.0F / 24000.0F;
        set(player, EnumHandSide.RIGHT, right - heal * (right >= FUSED ? 0.5F : 1.0F));
        set(player, EnumHandSide.LEFT, left - heal * (left >= FUSED ? 0.5F : 1.0F));
        cripple(player);
        Float sent = SENT.get(player.getUniqueID());
        float total = get(player, EnumHandSide.RIGHT) + get(player, EnumHandSide.LEFT);
        // Resend only when the total moved noticeably since the last sync or has fully healed.
        if (sent == null || Math.abs(sent - total) >= 1.0F / 4.0F || total <= 0) {
            send(player, 0, null);
        }
    }

    private static void cripple(EntityPlayerMP player) {
        float most = Math.max(get(player, EnumHandSide.RIGHT), get(player, EnumHandSide.LEFT));
        IAttributeInstance attribute = player.getEntityAttribute(SharedMonsterAttributes.MAX_HEALTH);
        AttributeModifier old = attribute.getModifier(CRIPPLED);
        // Operation 2 multiplies the final max health, so -0.5 halves it at 10 burn or more and
        // -0.33 cuts it by a third from 7; with crippling off or below FUSED the target is 0,
        // which removes any existing modifier.
        double want = EternityConfig.stones.scarsCripple && most >= FUSED ? (most >= 10 ? -0.5 : -0.33) : 0;
        // An existing modifier with a different amount is removed first, since the attribute
        // rejects a second modifier with the same id.
        if (old != null && old.getAmount() != want) {
            attribute.removeModifier(old);
            old = null;
        }
        if (old == null && want != 0) {
            // The modifier is not saved with the player, so login and respawn call cripple() to
            // restore it.
            attribute.applyModifier(new AttributeModifier(CRIPPLED, "Burnt by the snap", want, 2).setSaved(false));
        }
        // Lowering max health can leave current health above it, so health is clamped down.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
        // Weakness from light burns on; slowness and mining fatigue from heavier burns.
        if (!EternityConfig.stones.scarsCripple || most < 2.5F) {
            return;
        }
        boolean serious = most >= FUSED;
        // Weakness amplifier is 0 from 2.5 burn, 1 from 5 and 2 from 7; slowness and mining
        // fatigue start at 5 with amplifier 0, and 1 from 7.
        effect(player, MobEffects.WEAKNESS, serious ? 2 : most >= 5 ? 1 : 0);
        if (most >= 5) {
            effect(player, MobEffects.SLOWNESS, serious ? 1 : 0);
            effect(player, MobEffects.MINING_FATIGUE, serious ? 1 : 0);
        }
    }

    private static void effect(EntityPlayerMP player, Potion potion, int amplifier) {
        // 140 ticks outlasts the 100-tick refresh interval, so effects stay on while the player
        // remains scarred; effects are ambient with particles hidden.
        player.addPotionEffect(new PotionEffect(potion, 140, amplifier, true, false));
    }

    /** Sends the joining player every scarred player's hands, then syncs the joiner's own. */
    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP joined = (EntityPlayerMP) event.player;
        MinecraftServer server = joined.getServer();
        if (server == null) {
            return;
        }
        for (EntityPlayerMP player : server.getPlayerList().getPlayers()) {
            if (player != joined && (get(player, EnumHandSide.RIGHT) > 0 || get(player, EnumHandSide.LEFT) > 0)) {
                // Sent only to the joiner, so SENT is left unchanged.
                send(player, 0, joined);
            }
        }
        if (get(joined, EnumHandSide.RIGHT) > 0 || get(joined, EnumHandSide.LEFT) > 0) {
            cripple(joined);
            send(joined, 0, null);
        }
    }

    /** Reapplies crippling to the respawned player and resyncs their scars. */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            cripple((EntityPlayerMP) event.player);
            send((EntityPlayerMP) event.player, 0, null);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry makes the player's next periodic sync after rejoining go out
        // regardless of the throttle.
        SENT.remove(event.player.getUniqueID());
    }

    public static void reset() {
        SENT.clear();
    }
}
