/*
 * Sets up the Nexus dimension with a single-biome provider, chunk generation through
 * ChunkGeneratorNexus, a fixed celestial value and constant fog and sky colours. On the client it
 * supplies the sky, music, cloud and weather handlers. The light table is raised so that even
 * unlit cells keep more than half brightness. Spawn is a fixed point, and the boolean overrides
 * return false whatever position they get.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.client.NexusClient;
import com.veldeno.eternity.client.render.NexusSky;
import com.veldeno.eternity.client.render.StarChamberSky;

import javax.annotation.Nullable;

import net.minecraft.client.audio.MusicTicker;
import net.minecraft.entity.Entity;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.DimensionType;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Visar en egen himmel med enhetlig intensitet (ingen dag/natt).
 */
public class WorldProviderNexus extends WorldProvider {
	@Override
	protected void func_76572_b() {
		// Every column in the dimension reports the same biome.
		field_76578_c = new BiomeProviderSingle(Biomes.field_185440_P);
	}

	@Override
	public DimensionType func_186058_p() {
		return Nexus.type();
	}

	@Override
	public IChunkGenerator func_186060_c() {
		// field_76579_a is the world this provider belongs to, and each call makes a new
		// generator.
		return new ChunkGeneratorNexus(field_76579_a);
	}

	@Override
	protected void func_76556_a() {
		// Maps light levels 0 to 15 linearly onto 0.55 to 1.0: level 0 gives 0.55, level 5 gives
		// 0.7 and level 15 gives 1.0.
		for (int i = 0; i <= 15; i++) field_76573_f[i] = 0.55F + 0.45F * i / 15.0F;
	}

	@Override
	public boolean func_76567_e() {
		return false;
	}

	@Override
	public boolean func_76569_d() {
		return false;
	}

	@Override
	public boolean func_76566_a(int x, int z) {
		return false;
	}

	@Override
	public BlockPos getSpawnPoint() {
		// BlockPos floors double coordinates, so this spawn is block 0, 122, 14.
		return new BlockPos(0.5D, 122.0D, 14.5D);
	}

	@Override
	public float func_76563_a(long worldTime, float partialTicks) {
		// The value is the same for every world time and partial tick, so nothing tied to it
		// moves.
		return 0.5F;
	}

	@Override
	@SideOnly(Side.CLIENT)
	public Vec3d func_76562_b(float celestialAngle, float partialTicks) {
		return new Vec3d(0.55D, 0.12D, 0.5D);
	}

	@Override
	@SideOnly(Side.CLIENT)
	public Vec3d getSkyColor(Entity camera, float partialTicks) {
		return new Vec3d(0.5D, 0.1D, 0.45D);
	}

	@Override
	@SideOnly(Side.CLIENT)
	public boolean func_76568_b(int x, int z) {
		return false;
	}

	/** Egen himmel. */
	@Override
	@SideOnly(Side.CLIENT)
	@Nullable
	public IRenderHandler getSkyRenderer() {
		return NexusSky.INSTANCE;
	}

	/** Egen musik. */
	@Override
	@SideOnly(Side.CLIENT)
	@Nullable
	public MusicTicker.MusicType getMusicType() {
		return NexusClient.music();
	}

	// Inga moln och inget väder.
	@Override
	@SideOnly(Side.CLIENT)
	@Nullable
	public IRenderHandler getCloudRenderer() {
		return StarChamberSky.NOTHING;
	}

	@Override
	@SideOnly(Side.CLIENT)
	@Nullable
	public IRenderHandler getWeatherRenderer() {
		return StarChamberSky.NOTHING;
	}
}
