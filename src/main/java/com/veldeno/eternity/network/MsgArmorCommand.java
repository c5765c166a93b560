/*
 * Carries an armor command from client to server as a byte ordinal, a pressed flag and an int
 * argument. The handler maps the byte back to the Command enum and forwards it to the
 * EntityDestroyerArmor the sender is riding.
 */
package com.veldeno.eternity.network;

import com.veldeno.eternity.entity.EntityDestroyerArmor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server: a command pressed or released while riding the armor. The command is sent
 * as its ordinal and checked on the server.
 */
public class MsgArmorCommand implements IMessage {

	public byte command;
	public boolean down;
	/** Extra argument for the command. */
	public int value;

	public MsgArmorCommand() {
	}

	public MsgArmorCommand(EntityDestroyerArmor.Command command, boolean down) {
		// The ordinal is cast to a byte, so the enum must stay under 128 constants; ordinal 128
		// would arrive as −128 and be rejected.
		this.command = (byte) command.ordinal();
		this.down = down;
	}

	public MsgArmorCommand(EntityDestroyerArmor.Command command, boolean down, int value) {
		this(command, down);
		this.value = value;
	}

	@Override
	public void fromBytes(FriendlyByteBuf buf) {
		this.command = buf.readByte();
		this.down = buf.readBoolean();
		this.value = buf.readInt();
	}

	@Override
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeByte(this.command);
		buf.writeBoolean(this.down);
		buf.writeInt(this.value);
	}

	public static class Handler implements IMessageHandler<MsgArmorCommand> {
		@Override
		public void onMessage(MsgArmorCommand message, MessageContext ctx) {
			ServerPlayer player = ctx.getServerPlayer();
			// Bytes index values(), so reordering the enum's constants changes which command a
			// given byte means.
			EntityDestroyerArmor.Command[] commands = EntityDestroyerArmor.Command.values();
			// Rejects any byte outside the enum, including negatives, before it is used as an
			// index.
			if (message.command < 0 || message.command >= commands.length) return;
			// Ignores the packet unless the entity returned by m_20202_ for the sender is an
			// EntityDestroyerArmor.
			if (!(player.m_20202_() instanceof EntityDestroyerArmor)) return;
			((EntityDestroyerArmor) player.m_20202_()).command(player, commands[message.command], message.down, message.value);
		}
	}
}
