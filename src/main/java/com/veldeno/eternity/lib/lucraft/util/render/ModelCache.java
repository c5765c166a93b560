/*
 * A static name-to-model map shared by the whole process; the first caller's supplier decides what
 * every later caller with that name gets.
 */
package com.veldeno.eternity.lib.lucraft.util.render;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Models built once and kept by name, so a renderer does not build one every frame. */
@OnlyIn(Dist.CLIENT)
public final class ModelCache
{
	private static final Map<String, Object> MODELS = new HashMap<>();

	private ModelCache()
	{
	}

	/** The model stored under the name, built by the supplier the first time. */
	public static Object getOrStoreModel(String name, Supplier<?> model)
	{
		// If the supplier returns null, nothing is stored, so the supplier runs again on the next
		// call.
		return MODELS.computeIfAbsent(name, n -> model.get());
	}
}
