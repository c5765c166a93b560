/*
 * Ordered levels of sync reach that combine by taking the maximum, so many requests in one tick
 * collapse into one.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier;

/**
 * How far a change has to be synced: not at all, to the entity's own player, or to it and
 * everyone tracking it. Later constants reach further.
 */
public enum EnumSync
{
	NONE, SELF, EVERYONE;

	/** The further reaching of the two. */
	public EnumSync add(EnumSync other)
	{
		// Null leaves this value unchanged.
		return other != null && other.ordinal() > this.ordinal() ? other : this;
	}
}
