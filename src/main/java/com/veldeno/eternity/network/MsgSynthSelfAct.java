/*
 * Sends an action code and a length-limited text to the server. The handler passes both,
 * unchanged, to SynthPlayer.act along with the sending player.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.entity.SynthPlayer;

import net.minecraft.network.FriendlyByteBuf;

public class MsgSynthSelfAct implements IMessage {

    public int action;
    public String text = "";

    public MsgSynthSelfAct() {
    }

    public MsgSynthSelfAct(int action, String text) {
        this.action = action;
        this.text = text;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        action = buf.m_130242_();
        // The limit 96 matches toBytes. text defaults to "" for messages built without one.
        text = buf.m_130136_(96);
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.m_130072_(text, 96);
    }

    public static class Handler implements IMessageHandler<MsgSynthSelfAct> {

        @Override
        public void onMessage(MsgSynthSelfAct message, MessageContext ctx) {
            SynthPlayer.act(ctx.getServerPlayer(), message.action, message.text);
        }
    }
}
