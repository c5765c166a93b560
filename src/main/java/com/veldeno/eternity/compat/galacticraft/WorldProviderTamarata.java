/*
 * Galacticraft world provider for the Tamarata planet, whose behaviour turns on a single flag from
 * broken(). Before the planet is broken it has breathable air, a warm orange sky and fog, and dim
 * stars. Once broken it has no gas or atmosphere, reports freefall for every entity, returns a
 * small gravity value, makes arrows weightless, and shows a black sky with near-black fog and full
 * star brightness. Terrain comes from ChunkGeneratorTamarata over the single BiomeTamarata biome.
 * The getters call broken() on every query, so a change of state takes effect without rebuilding
 * the provider.
 */
package com.veldeno.eternity.compat.galacticraft;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.render.TamarataSky;
import com.veldeno.eternity.world.ChampionDirector;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import micdoodle8.mods.galacticraft.api.galaxies.CelestialBody;
import micdoodle8.mods.galacticraft.api.prefab.world.gen.WorldProviderSpace;
import micdoodle8.mods.galacticraft.api.vector.Vector3;
import micdoodle8.mods.galacticraft.api.world.EnumAtmosphericGas;
import micdoodle8.mods.galacticraft.api.world.IZeroGDimension;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.client.IRenderHandler;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class WorldProviderTamarata extends WorldProviderSpace implements IZeroGDimension {

    /** Whether the planet has been broken: the client asks its proxy, the server asks the director. */
    public boolean broken() {
        // When the world is set and its field_72995_K flag is true, the proxy answers; a null
        // world or a false flag falls through to ChampionDirector.
        return field_76579_a != null && field_76579_a.field_72995_K ? Eternity.proxy.tamarataBroken() : ChampionDirector.INSTANCE.planetBroken();
    }

    @Override
    public DimensionType func_186058_p() {
        return TamarataPlanet.type();
    }

    @Override
    protected void func_76572_b() {
        field_191067_f = true;
        // Reads BiomeTamarata.INSTANCE at setup time, so it passes null if the biome registry
        // event has not run yet.
        field_76578_c = new BiomeProviderSingle(BiomeTamarata.INSTANCE);
    }

    @Override
    public BiomeProvider func_177499_m() {
        return field_76578_c;
    }

    @Override
    public IChunkGenerator func_186060_c() {
        // Builds a new generator on each call from this world and its func_72905_C value;
        // getChunkProviderClass names the same class.
        return new ChunkGeneratorTamarata(field_76579_a, field_76579_a.func_72905_C(), false);
    }

    @Override
    public Class<? extends IChunkGenerator> getChunkProviderClass() {
        return ChunkGeneratorTamarata.class;
    }

    @Override
    public float getGravity() {
        // The gravity values flip together: unbroken gives 0 here and 0.05 for arrows, while
        // broken gives 0.08 here and 0 for arrows.
        return broken() ? 0.08f : 0f;
    }

    @Override
    public float getArrowGravity() {
        return broken() ? 0f : 0.05f;
    }

    @Override
    public boolean hasBreathableAtmosphere() {
        return !broken();
    }

    // no gas at all once the planet is broken
    @Override
    public boolean isGasPresent(EnumAtmosphericGas gas) {
        // The broken() test comes first, so a broken planet reports false for every gas without
        // consulting the superclass.
        return !broken() && super.isGasPresent(gas);
    }

    @Override
    public boolean hasNoAtmosphere() {
        return broken();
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
        return 1d;
    }

    // minimum rocket tier comes from this mod's config
    @Override
    public boolean canSpaceshipTierPass(int tier) {
        // Inclusive check: a rocket of exactly champion.tierRequired passes.
        return tier >= EternityConfig.champion.tierRequired;
    }

    @Override
    public float getFallDamageModifier() {
        return 1f;
    }

    @Override
    public CelestialBody getCelestialBody() {
        return TamarataPlanet.planet();
    }

    @Override
    public float getSolarSize() {
        return 0.45f;
    }

    @Override
    public int getDungeonSpacing() {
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
        // 36000 ticks, one and a half times a 24000-tick vanilla day.
        return 36000L;
    }

    @Override
    public boolean func_76566_a(int x, int z) {
        return true;
    }

    @Override
    public BlockPos getSpawnPoint() {
        return new BlockPos(16, 72, 20);
    }

    @Override
    public int func_76557_i() {
        return 72;
    }

    // zero gravity only once the planet is broken
    @Override
    public boolean inFreefall(Entity entity) {
        return broken();
    }

    @Override
    public void setInFreefall(Entity entity) {
        // Sets the entity's field_70143_R to 0 and changes nothing else.
        entity.field_70143_R = 0f;
    }

    @Override
    public Vector3 getFogColor() {
        // Fog and sky colours are built fresh on each call from the current broken() result.
        return broken() ? new Vector3(0.02d, 0.01d, 0.03d) : new Vector3(0.78d, 0.47d, 0.30d);
    }

    @Override
    public Vector3 getSkyColor() {
        return broken() ? new Vector3(0d, 0d, 0d) : new Vector3(0.79d, 0.47d, 0.29d);
    }

    @Override
    public float getStarBrightness(float partialTicks) {
        // Stars are at full brightness once the planet is broken and dimmed to 0.15 before that.
        return broken() ? 1f : 0.15f;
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
        // Sky drawing goes to TamarataSky.INSTANCE, while clouds and weather use its NOTHING
        // handler.
        return TamarataSky.INSTANCE;
    }

    @Override
    @SideOnly(Side.CLIENT)
    @Nullable
    public IRenderHandler getCloudRenderer() {
        return TamarataSky.NOTHING;
    }

    @Override
    @SideOnly(Side.CLIENT)
    @Nullable
    public IRenderHandler getWeatherRenderer() {
        return TamarataSky.NOTHING;
    }
}
