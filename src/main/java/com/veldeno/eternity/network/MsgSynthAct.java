/*
 * Carries a numbered action from client to server, with an optional entity UUID and a short text,
 * and acts on it in the handler for the sending player. Action 0 asks for the synth menu, which is
 * sent back only if SynthLink.wearsGlasses accepts the player. Any other action goes whole to
 * SynthLink.act.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.entity.SynthLink;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

public class MsgSynthAct implements IMessage {

    public int action;
    @Nullable
    public UUID id;
    public String text = "";

    public MsgSynthAct() {
    }

    public MsgSynthAct(int action, @Nullable UUID id) {
        this.action = action;
        this.id = id;
    }

    public MsgSynthAct(int action, UUID id, String text) {
        this(action, id);
        this.text = text;
    }

    @Override
    public void fromBytes(FriendlyByteBuf buf) {
        action = buf.m_130242_();
        // A boolean flag comes before the UUID, matching toBytes, so a null id costs one byte on
        // the wire and comes back as null.
        id = buf.readBoolean() ? buf.m_130259_() : null;
        // The limit 48 is the same one toBytes uses. text defaults to "", so a message built
        // without text still serializes.
        text = buf.m_130136_(48);
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(action);
        buf.writeBoolean(id != null);
        if (id != null) buf.m_130077_(id);
        buf.m_130072_(text, 48);
    }

    public static class Handler implements IMessageHandler<MsgSynthAct> {

        @Override
        public void onMessage(MsgSynthAct message, MessageContext ctx) {
            if (message.action == 0) {
                if (SynthLink.wearsGlasses(ctx.getServerPlayer()))
                    EternityNetwork.send(SynthLink.menu(ctx.getServerPlayer(), false), ctx.getServerPlayer());
            } else {
                SynthLink.act(ctx.getServerPlayer(), message.action, message.id, message.text);
            }
        }
    }
}
