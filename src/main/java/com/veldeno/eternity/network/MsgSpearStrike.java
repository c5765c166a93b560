/*
 * Lets the client report a spear strike on an entity id. The server handler looks the id up in the
 * player's level and drops the strike if the target is missing, is the player, or is not a living
 * entity that is alive. It also drops the strike if the player does not wield the spear or is
 * riding, and attacks only when both the range and sight checks pass.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.item.ItemEinherjarSpear;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Client to server: a melee strike with the Einherjar spear. */
public class MsgSpearStrike implements IMessage {

    public int entityId;

    public MsgSpearStrike() {
    }

    public MsgSpearStrike(int entityId) {
        this.entityId = entityId;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        entityId = buf.readInt();
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(entityId);
    }

    public static class Handler implements IMessageHandler<MsgSpearStrike> {
        @Override
        public void onMessage(MsgSpearStrike message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            Entity target = player.m_9236_().m_6815_(message.entityId);
            if (target == null || target == player || !ItemEinherjarSpear.wields(player)) {
                return;
            }
            if (!(target instanceof LivingEntity living) || !living.m_6084_() || player.m_20159_()) {
                return;
            }
            // server-side reach and line-of-sight check before the attack
            double reach = 5.0 + target.m_20205_() * 0.5 + 0.5;
            // The squared distance to the target's mid-height point is compared with reach
            // squared, and sight must also be clear. For a target 0.6 wide, reach is 5.0 + 0.3 +
            // 0.5 = 5.8, which gives a limit of 33.64.
            if (player.m_20275_(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_())
                    <= reach * reach && player.m_142582_(target)) {
                player.m_5706_(target);
            }
        }
    }
}
