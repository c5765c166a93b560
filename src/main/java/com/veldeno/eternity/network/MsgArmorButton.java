package com.veldeno.eternity.network;

import com.veldeno.eternity.inventory.ContainerDestroyerArmor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server. A button press in the armor container. Only the id is sent —
 * the container itself decides what the button means.
 */
public class MsgArmorButton implements IMessage {

	/**
	 * Compared with the open container's id, so a press meant for a menu that has since closed or
	 * changed is ignored.
	 */
	public int window;
	public int id;

	public MsgArmorButton() {
	}

	public MsgArmorButton(int window, int id) {
		this.window = window;
		this.id = id;
	}

	@Override
	public void fromBytes(FriendlyByteBuf buf) {
		this.window = buf.readInt();
		this.id = buf.readInt();
	}

	@Override
	public void toBytes(FriendlyByteBuf buf) {
		buf.writeInt(this.window);
		buf.writeInt(this.id);
	}

	public static class Handler implements IMessageHandler<MsgArmorButton> {
		@Override
		public void onMessage(MsgArmorButton message, MessageContext ctx) {
			// Non-null, because sender-less packets are dropped before this handler runs.
			ServerPlayer player = ctx.getServerPlayer();
			// The press applies only if the open container is the armor container, its id matches,
			// and m_6875_ passes.
			if (player.f_36096_ instanceof ContainerDestroyerArmor && player.f_36096_.f_38840_ == message.window && player.f_36096_.m_6875_(player)) {
				player.f_36096_.m_6366_(player, message.id);
			}
		}
	}
}
