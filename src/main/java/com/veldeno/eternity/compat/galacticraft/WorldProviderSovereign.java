/*
 * Galacticraft world provider for the Sovereign dimension, tied to the SovereignMoon dimension
 * type and celestial body. It fills a single-biome provider with a vanilla biome, builds terrain
 * with ChunkGeneratorSovereign, sends arrivals to SovereignStation.LANDING and checks rocket tiers
 * against this mod's config. Most overrides return constants: zero gravity, breathable air, no
 * meteors, dungeons or surface blocks, black sky and fog, and full star brightness. On the client
 * it builds Galacticraft's orbital sky lazily, once per provider, and uses TamarataSky.NOTHING for
 * clouds and weather.
 */
package com.veldeno.eternity.compat.galacticraft;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.render.TamarataSky;
import com.veldeno.eternity.world.ChunkGeneratorSovereign;
import com.veldeno.eternity.world.SovereignStation;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import micdoodle8.mods.galacticraft.api.galaxies.CelestialBody;
import micdoodle8.mods.galacticraft.api.prefab.world.gen.WorldProviderSpace;
import micdoodle8.mods.galacticraft.api.vector.Vector3;
import micdoodle8.mods.galacticraft.core.client.SkyProviderOrbit;

import net.minecraft.block.Block;
import net.minecraft.init.Biomes;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class WorldProviderSovereign extends WorldProviderSpace {

    /**
     * Client-only cache that stays null until the first getSkyRenderer call fills it.
     */
    @SideOnly(Side.CLIENT)
    private IRenderHandler sky;

    @Override
    public DimensionType func_186058_p() {
        return SovereignMoon.type();
    }

    @Override
    protected void func_76572_b() {
        // Runs during provider setup; the biome provider goes into the inherited field that
        // func_177499_m hands back unchanged.
        field_191067_f = true;
        field_76578_c = new BiomeProviderSingle(Biomes.field_185440_P);
    }

    @Override
    public BiomeProvider func_177499_m() {
        return field_76578_c;
    }

    @Override
    public IChunkGenerator func_186060_c() {
        // Builds a new generator for this provider's world on each call; getChunkProviderClass
        // reports the same class.
        return new ChunkGeneratorSovereign(field_76579_a);
    }

    @Override
    public Class<? extends IChunkGenerator> getChunkProviderClass() {
        return ChunkGeneratorSovereign.class;
    }

    @Override
    public float getGravity() {
        return 0f;
    }

    @Override
    public float getArrowGravity() {
        return 0.05f;
    }

    @Override
    public boolean hasBreathableAtmosphere() {
        return true;
    }

    @Override
    public boolean shouldClientCheckLighting() {
        return false;
    }

    @Override
    public double getMeteorFrequency() {
        return 0d;
    }

    @Override
    public double getFuelUsageMultiplier() {
        return 0.5d;
    }

    // minimum rocket tier comes from this mod's config
    @Override
    public boolean canSpaceshipTierPass(int tier) {
        // Inclusive check: with tierRequired set to 3, a tier 3 rocket passes and a tier 2 rocket
        // does not.
        return tier >= EternityConfig.sovereign.tierRequired;
    }

    @Override
    public float getFallDamageModifier() {
        return 1f;
    }

    @Override
    public CelestialBody getCelestialBody() {
        return SovereignMoon.moon();
    }

    @Override
    public float getSolarSize() {
        return 1.1f;
    }

    @Override
    public int getDungeonSpacing() {
        // Returns 0, alongside the null chest type and the empty block list below, so this
        // provider supplies no dungeon settings.
        return 0;
    }

    @Override
    @Nullable
    public ResourceLocation getDungeonChestType() {
        return null;
    }

    @Override
    public List<Block> getSurfaceBlocks() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasSunset() {
        return false;
    }

    @Override
    public long getDayLength() {
        // Day length in ticks; 24000 is the length of a vanilla day.
        return 24000L;
    }

    @Override
    public boolean func_76567_e() {
        return false;
    }

    @Override
    public boolean func_76566_a(int x, int z) {
        return true;
    }

    @Override
    public BlockPos getSpawnPoint() {
        // Every arrival goes to the fixed landing position from SovereignStation, not to a spot
        // found in the terrain.
        return SovereignStation.LANDING;
    }

    @Override
    public int func_76557_i() {
        return 100;
    }

    @Override
    public Vector3 getFogColor() {
        return new Vector3(0d, 0d, 0d);
    }

    @Override
    public Vector3 getSkyColor() {
        return new Vector3(0d, 0d, 0d);
    }

    @Override
    public float getStarBrightness(float partialTicks) {
        return 1f;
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
        // Created on the first call and then reused, so every later call returns the same object.
        if (sky == null)
            // Galacticraft's orbital sky, with the Earth below
            sky = new SkyProviderOrbit(new ResourceLocation("galacticraftcore", "textures/gui/celestialbodies/earth.png"), true, true);
        return sky;
    }

    @Override
    @SideOnly(Side.CLIENT)
    @Nullable
    public IRenderHandler getCloudRenderer() {
        // Clouds and weather share the TamarataSky.NOTHING handler that the Tamarata provider also
        // uses.
        return TamarataSky.NOTHING;
    }

    @Override
    @SideOnly(Side.CLIENT)
    @Nullable
    public IRenderHandler getWeatherRenderer() {
        return TamarataSky.NOTHING;
    }
}
