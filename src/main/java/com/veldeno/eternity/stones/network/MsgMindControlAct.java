/*
 * Carries one action from a caster to the server: an action code, a target UUID, a string key and
 * an int. The factories leave unused fields as "" and 0, and two of them reuse fields: `stance`
 * sends the stance in `elapsed`, and `resist` sends a token in `target`. On receipt, the handler
 * drops the message unless `Stones.active()` is true. Otherwise it routes the code to the matching
 * `MindControlManager` call, always passing the sending player.
 */
package com.veldeno.eternity.stones.network;

import com.veldeno.eternity.network.IMessage;
import com.veldeno.eternity.network.IMessageHandler;
import com.veldeno.eternity.network.MessageContext;
import com.veldeno.eternity.stones.Stones;
import com.veldeno.eternity.stones.mind.MindControlManager;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * A caster acting on a controlled being: opening its menu, release or drain,
 * an ability's autocast, a trigger, a resistance response, or a stance change.
 */
public class MsgMindControlAct implements IMessage {

    /**
     * Codes are sent as a single byte, so the values 0 to 8 survive the round trip unchanged.
     */
    public static final int OPEN = 0;
    public static final int DRAIN = 1;
    public static final int RELEASE = 2;
    public static final int AUTOCAST_ON = 3;
    public static final int AUTOCAST_OFF = 4;
    public static final int TRIGGER = 5;
    public static final int RESIST = 6;
    public static final int STANCE = 7;
    public static final int RELEASE_ALL = 8;

    private int act;
    private UUID target;
    private String key;
    private int elapsed;

    /**
     * Used for decoding: `fromBytes` fills every field after construction.
     */
    public MsgMindControlAct() {
    }

    private MsgMindControlAct(int act, UUID target, String key, int elapsed) {
        this.act = act;
        this.target = target;
        this.key = key;
        this.elapsed = elapsed;
    }

    public static MsgMindControlAct of(int act, UUID target) {
        return new MsgMindControlAct(act, target, "", 0);
    }

    public static MsgMindControlAct trigger(UUID target, String key) {
        return new MsgMindControlAct(TRIGGER, target, key, 0);
    }

    public static MsgMindControlAct stance(UUID target, int stance) {
        return new MsgMindControlAct(STANCE, target, "", stance);
    }

    public static MsgMindControlAct resist(UUID token, int elapsed) {
        return new MsgMindControlAct(RESIST, token, "", elapsed);
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        // The write order here must match the read order in `fromBytes` exactly, field for field.
        buf.writeByte(act);
        StoneMessage.writeUuid(buf, target);
        buf.m_130070_(key);
        buf.writeInt(elapsed);
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        act = buf.readByte();
        target = StoneMessage.readUuid(buf);
        key = buf.m_130277_();
        elapsed = buf.readInt();
    }

    public static class Handler implements IMessageHandler<MsgMindControlAct> {

        @Override
        public void onMessage(MsgMindControlAct message, MessageContext ctx) {
            ServerPlayer player = ctx.getServerPlayer();
            // The player is looked up first but is not used if the stones are inactive.
            if (!Stones.active()) return;
            handle(player, message);
        }

        private static void handle(ServerPlayer player, MsgMindControlAct message) {
            // A code outside 0 to 8 matches no case, so the message does nothing.
            switch (message.act) {
                case OPEN -> MindControlManager.openMenu(player, message.target);
                // One call serves both codes, with the flag true only for DRAIN. Likewise, the
                // next line passes true only for AUTOCAST_ON.
                case DRAIN, RELEASE -> MindControlManager.release(player, message.target, message.act == DRAIN);
                case AUTOCAST_ON, AUTOCAST_OFF -> MindControlManager.setAbilityAutocast(player, message.target, message.act == AUTOCAST_ON);
                case TRIGGER -> MindControlManager.triggerAbility(player, message.target, message.key);
                case RESIST -> MindControlManager.resistanceResponse(player, message.target, message.elapsed);
                case STANCE -> MindControlManager.setStance(player, message.target, message.elapsed);
                // Ignores the target and acts on every being the player controls.
                case RELEASE_ALL -> MindControlManager.releaseAll(player);
            }
        }
    }
}
