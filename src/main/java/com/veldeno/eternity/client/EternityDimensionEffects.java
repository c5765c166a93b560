package com.veldeno.eternity.client;

import com.veldeno.eternity.client.render.NexusSky;
import com.veldeno.eternity.client.render.StarChamberSky;
import com.veldeno.eternity.client.render.TamarataSky;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side {@link DimensionSpecialEffects} for the four Eternity dimensions, registered by
 * the special effect's registry location.
 *
 * <p>All of them draw no vanilla sky, clouds or weather and use a fixed fog colour. The Vault
 * also recolours its lightmap (see {@link Vault#adjustLightmapColors}); the Star Chamber, the
 * Nexus and the Tamarata paint their own skies; the Tamarata's fog goes dark once
 * {@link ChampionClient#broken()} and it has no sunrise colour.
 */
@Mod.EventBusSubscriber(modid = "eternity", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EternityDimensionEffects {

  private EternityDimensionEffects() {
  }

  @SubscribeEvent
  public static void register(RegisterDimensionSpecialEffectsEvent event) {
    // A dimension type whose effects location matches one of these keys is drawn with that
    // instance.
    event.register(new ResourceLocation("eternity", "odins_vault"), new Vault());
    event.register(new ResourceLocation("eternity", "star_chamber"), new StarChamber());
    event.register(new ResourceLocation("eternity", "nexus_of_all_realities"), new Nexus());
    event.register(new ResourceLocation("eternity", "tamarata"), new Tamarata());
  }

  /**
   * Stays abstract because each subclass supplies its own fog colour through m_5927_.
   */
  private abstract static class Sealed extends DimensionSpecialEffects {
    Sealed() {
      // NaN cloud level and SkyType.NONE, with no forced bright lightmap and no constant ambient
      // light.
      super(Float.NaN, false, SkyType.NONE, false, false);
    }

    @Override
    public boolean m_5781_(int x, int z) {
      // False for every column.
      return false;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
      // Returning true reports the sky as handled, so the vanilla sky is skipped; subclasses keep
      // this after painting their own.
      return true; // paint no sky at all
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack pose,
                                double x, double y, double z, Matrix4f projection) {
      return true; // no clouds
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick,
                                     LightTexture light, double x, double y, double z) {
      return true; // no weather
    }
  }

  static final class Vault extends Sealed {
    /**
     * Returned as-is whatever colour and brightness come in, so the fog never follows the time of
     * day.
     */
    private static final Vec3 FOG = new Vec3(0.035, 0.04, 0.05);

    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
      return FOG;
    }

    /**
     * Tints the lightmap by the block-light component: weak block light is pushed toward a cold
     * blue, strong block light toward a warmer red.
     */
    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTicks, float skyDarken,
                                     float blockLightFlicker, float skyLight, int pixelX, int pixelY, Vector3f colors) {
      float block = LightTexture.m_234316_(level.m_6042_(), pixelX) * blockLightFlicker;
      // Block light at or under 0.25 gives warmth 0 and at or over 0.85 gives 1; 0.55 gives 0.5.
      float warmth = Mth.m_14036_((block - 0.25F) / 0.6F, 0.0F, 1.0F);
      // Warmth 0 scales red, green and blue by 0.80, 0.90 and 1.18; warmth 1 by 1.10, 0.94 and
      // 0.76. Each channel is clamped to [0, 1].
      colors.set(
          Mth.m_14036_(colors.x() * (0.80F + 0.30F * warmth), 0.0F, 1.0F),
          Mth.m_14036_(colors.y() * (0.90F + 0.04F * warmth), 0.0F, 1.0F),
          Mth.m_14036_(colors.z() * (1.18F - 0.42F * warmth), 0.0F, 1.0F));
    }
  }

  static final class StarChamber extends Sealed {
    private static final Vec3 FOG = new Vec3(0.05, 0.02, 0.09);

    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
      return FOG;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
      StarChamberSky.render(partialTick, level, pose);
      return true;
    }
  }

  static final class Nexus extends Sealed {
    private static final Vec3 FOG = new Vec3(0.55, 0.12, 0.5);

    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
      return FOG;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
      NexusSky.INSTANCE.render(partialTick, level, pose);
      return true;
    }
  }

  static final class Tamarata extends Sealed {
    private static final Vec3 FOG = new Vec3(0.78, 0.47, 0.3);
    /** Fog used once {@link ChampionClient#broken()} reports the stage broken. */
    private static final Vec3 FOG_BROKEN = new Vec3(0.02, 0.01, 0.03);

    @Override
    public Vec3 m_5927_(Vec3 color, float brightness) {
      // Checked on every fog query, so the fog switches as soon as broken() changes.
      return ChampionClient.INSTANCE.broken() ? FOG_BROKEN : FOG;
    }

    /** No sunrise or sunset colour. */
    @Override
    public float[] m_7518_(float timeOfDay, float partialTicks) {
      return null;
    }

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack pose,
                             Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog) {
      TamarataSky.INSTANCE.render(partialTick, level, pose);
      return true;
    }
  }
}
