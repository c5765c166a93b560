/*
 * Configures the vault dimension: a single biome with field_191067_f cleared, chunks from
 * ChunkGeneratorVault, and a light table that falls steeply toward dark. On the client a lightmap
 * tint is driven by block light. Sky, clouds and weather are all drawn with
 * StarChamberSky.NOTHING, and fog is one constant dark colour. Spawn is a fixed block, and the
 * time-based value never changes.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.client.render.StarChamberSky;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.DimensionType;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Odins valv: helt underjordisk dimension utan dag/natt, himmel, moln och väder.
 */
public class WorldProviderVault extends WorldProvider {
	@Override
	protected void func_76572_b() {
		field_76578_c = new BiomeProviderSingle(Biomes.field_185440_P);
		// Of the three providers here, only this one sets this field, while the others keep what
		// WorldProvider gives them.
		field_191067_f = false;
	}

	@Override
	public DimensionType func_186058_p() {
		return OdinsVault.type();
	}

	@Override
	public IChunkGenerator func_186060_c() {
		return new ChunkGeneratorVault(field_76579_a);
	}

	@Override
	protected void func_76556_a() {
		for (int i = 0; i <= 15; i++) {
			// f runs from 1 at level 0 to 0 at level 15, so the curve stays low and then climbs
			// fast. Level 0 gives 0.06, level 5 about 0.164 and level 15 gives 1.0.
			float f = 1.0F - i / 15.0F;
			field_76573_f[i] = (1.0F - f) / (f * 3.0F + 1.0F) * 0.94F + 0.06F;
		}
	}

	/**
	 * Tonar ljuskartan: starkt blockljus blir varmare (mer rött, mindre blått),
	 * svagt ljus kallare.
	 */
	@Override
	@SideOnly(Side.CLIENT)
	public void getLightmapColors(float partialTicks, float sunBrightness, float skyLight, float blockLight, float[] colors) {
		// sanguine is 0 for block light up to 0.25 and 1 from 0.85 upward, linear in between, so
		// 0.55 gives 0.5.
		float sanguine = MathHelper.func_76131_a((blockLight - 0.25F) / 0.6F, 0.0F, 1.0F);
		// At sanguine 0 the red, green and blue channels are scaled by 0.8, 0.90 and 1.18; at
		// sanguine 1 by 1.1, 0.94 and 0.76. Each result is clamped to 0 through 1 and written back
		// into the caller's array.
		colors[0] = MathHelper.func_76131_a(colors[0] * (0.8F + 0.3F * sanguine), 0.0F, 1.0F);
		colors[1] = MathHelper.func_76131_a(colors[1] * (0.90F + 0.04F * sanguine), 0.0F, 1.0F);
		colors[2] = MathHelper.func_76131_a(colors[2] * (1.18F - 0.42F * sanguine), 0.0F, 1.0F);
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
		// BlockPos floors this to block 0, 59, 54, inside the 50 to 100 band that
		// ChunkGeneratorVault fills.
		return new BlockPos(0.5D, 59.0D, 54.5D);
	}

	@Override
	public float func_76563_a(long worldTime, float partialTicks) {
		return 0.5F;
	}

	@Override
	public boolean func_76561_g() {
		return false;
	}

	@Override
	public double func_76565_k() {
		return 1.0D;
	}

	@Override
	@SideOnly(Side.CLIENT)
	public Vec3d func_76562_b(float celestialAngle, float partialTicks) {
		// Fog is this fixed colour for every angle and tick.
		return new Vec3d(0.035D, 0.04D, 0.05D);
	}

	@Override
	@SideOnly(Side.CLIENT)
	public Vec3d getSkyColor(Entity camera, float partialTicks) {
		return Vec3d.field_186680_a;
	}

	@Override
	@SideOnly(Side.CLIENT)
	@Nullable
	public IRenderHandler getSkyRenderer() {
		return StarChamberSky.NOTHING;
	}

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
