/*
 * Sends a one-byte action code and a name string to the server. The handler passes both, as read,
 * to Fellowship.act together with the sending player.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.story.Fellowship;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client → server: a Fellowship action (look / invite / accept / decline / leave) with a name. */
public class MsgFellowshipAct implements IMessage {
	/**
	 * Values for type, in the order the class comment lists the actions.
	 */
	public static final byte LOOK = 0, INVITE = 1, ACCEPT = 2, DECLINE = 3, LEAVE = 4;

	public byte type;
	/**
	 * Defaults to the empty string so that a message built with the no-argument constructor still
	 * has a string to write.
	 */
	public String name = "";

	public MsgFellowshipAct() {
	}

	public MsgFellowshipAct(byte type, String name) {
		this.type = type;
		this.name = name;
	}

	@Override
	public void fromBytes(FriendlyByteBuf buf) {
		this.type = buf.readByte();
		this.name = buf.m_130277_();
	}

	@Override
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeByte(this.type);
		buf.m_130070_(this.name);
	}

	public static class Handler implements IMessageHandler<MsgFellowshipAct> {
		@Override
		public void onMessage(MsgFellowshipAct message, MessageContext ctx) {
			ServerPlayer player = ctx.getServerPlayer();
			Fellowship.act(player, message.type, message.name);
		}
	}
}
