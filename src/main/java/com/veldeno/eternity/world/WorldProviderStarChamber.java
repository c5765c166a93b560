/*
 * Defines the star chamber dimension: one biome everywhere, chunks from ChunkGeneratorStarChamber,
 * a fixed celestial value and near-black fog and sky colours. The client draws
 * StarChamberSky.INSTANCE as the sky and uses StarChamberSky.NOTHING for clouds and weather. The
 * Nexus and vault providers reuse that same NOTHING handler. Spawn is a fixed block, and the
 * boolean overrides return false for every input.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.client.render.StarChamberSky;

import javax.annotation.Nullable;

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
 * Stjärnkammaren: en egen dimension med egen himmel, utan dag/natt, moln och väder.
 */
public class WorldProviderStarChamber extends WorldProvider {
	@Override
	protected void func_76572_b() {
		field_76578_c = new BiomeProviderSingle(Biomes.field_185440_P);
	}

	@Override
	public DimensionType func_186058_p() {
		return StarChamber.type();
	}

	@Override
	public IChunkGenerator func_186060_c() {
		return new ChunkGeneratorStarChamber(field_76579_a);
	}

	@Override
	protected void func_76556_a() {
		// Ljuskurva som aldrig blir helt mörk.
		for (int i = 0; i <= 15; i++) field_76573_f[i] = 0.35F + 0.65F * i / 15.0F;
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
		// BlockPos floors this to block 0, 66, 30, which lies inside the 40 to 200 band that
		// ChunkGeneratorStarChamber fills.
		return new BlockPos(0.5D, 66.0D, 30.5D);
	}

	@Override
	public float func_76563_a(long worldTime, float partialTicks) {
		// The value is the same at any time, so it never changes with the day.
		return 0.5F;
	}

	@Override
	@SideOnly(Side.CLIENT)
	public Vec3d func_76562_b(float celestialAngle, float partialTicks) {
		return new Vec3d(0.05D, 0.02D, 0.09D); // nattmörk dimma
	}

	@Override
	@SideOnly(Side.CLIENT)
	public Vec3d getSkyColor(Entity camera, float partialTicks) {
		return new Vec3d(0.02D, 0.01D, 0.05D);
	}

	@Override
	@SideOnly(Side.CLIENT)
	public boolean func_76568_b(int x, int z) {
		return false;
	}

	@Override
	@SideOnly(Side.CLIENT)
	@Nullable
	public IRenderHandler getSkyRenderer() {
		return StarChamberSky.INSTANCE;
	}

	// Inga moln, inget väder.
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
