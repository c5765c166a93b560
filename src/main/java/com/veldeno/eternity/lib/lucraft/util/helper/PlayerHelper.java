/*
 * Reports true only for a client-side player whose m_108564_() value equals "slim", otherwise
 * false.
 */
package com.veldeno.eternity.lib.lucraft.util.helper;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

public final class PlayerHelper
{
	private PlayerHelper()
	{
	}
	
	public static boolean hasSmallArms(Player player)
	{
		return player instanceof AbstractClientPlayer client && "slim".equals(client.m_108564_());
	}
}
