/*
 * Holds static item references that nothing here assigns. Each one stays null unless it is set
 * elsewhere, so every reader must check for null.
 */
package com.veldeno.eternity.lib.lucraft.utilities.items;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;

/**
 * Items of Lucraft's utilities module. The module has no part in this port, so its items stay
 * null and callers fall back to vanilla ones.
 */
public final class UtilitiesItems
{
	/** Lucraft's low-voltage capacitor. */
	@Nullable
	public static Item LV_CAPACITOR;

	private UtilitiesItems()
	{
	}
}
