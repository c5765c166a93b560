package com.veldeno.eternity.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-side, one-shot sound playback. */
@OnlyIn(Dist.CLIENT)
public final class SoundFx {

    private SoundFx() {
    }

    /**
     * A sound fixed at a point eight blocks from the player in the given horizontal direction,
     * a little above their eye height, played without attenuation.
     */
    public static void carried(SoundEvent event, float volume, float pitch, double angle) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a player there is no reference point, so nothing is played.
        if (player == null) {
            return;
        }

        // Angle 0 puts the point 8 blocks along +x, and π/2 puts it 8 blocks along +z. The same
        // cos/x and sin/z pairing is used by angleTo and angleBehind.
        float x = (float) (player.m_20185_() + Math.cos(angle) * 8.0);
        float y = (float) (player.m_20186_() + player.m_20192_() + 2.0);
        float z = (float) (player.m_20189_() + Math.sin(angle) * 8.0);

        // With Attenuation.NONE the 8-block offset gives only a direction, not a drop in volume.
        play(new SimpleSoundInstance(event.m_11660_(),
                SoundSource.AMBIENT,
                volume,
                pitch,
                SoundInstance.m_235150_(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                x,
                y,
                z,
                false));
    }

    /** A sound with no position at all, so it is heard from everywhere at once. */
    public static void everywhere(SoundEvent event, SoundSource category, float volume, float pitch) {
        // Zero coordinates, with a final argument of true, unlike carried, which passes false.
        play(new SimpleSoundInstance(event.m_11660_(),
                category,
                volume,
                pitch,
                SoundInstance.m_235150_(),
                false,
                0,
                SoundInstance.Attenuation.NONE,
                0.0,
                0.0,
                0.0,
                true));
    }

    /** A sound fixed at a point in the world, attenuated by distance from the player. */
    public static void at(SoundEvent event, SoundSource category, double x, double y, double z, float volume, float pitch) {
        play(new SimpleSoundInstance(event,
                category,
                volume,
                pitch,
                SoundInstance.m_235150_(),
                (float) x,
                (float) y,
                (float) z));
    }

    /** The horizontal angle from the player to a point, as fed into {@link #carried}. */
    public static double angleTo(double x, double z) {
        Player player = Minecraft.m_91087_().f_91074_;
        // atan2(dz, dx) matches carried's convention, so carried(..., angleTo(x, z)) places the
        // sound 8 blocks towards that point. Without a player it returns 0, the +x direction.
        return player == null ? 0.0 : Math.atan2(z - player.m_20189_(), x - player.m_20185_());
    }

    /** The direction straight behind the player, in the horizontal plane. */
    public static double angleBehind() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return 0.0;
        }

        // m_146908_ is in degrees, and trigonometry needs radians.
        double yaw = Math.toRadians(player.m_146908_());
        // The behind vector is (x, z) = (sin yaw, -cos yaw). For example, yaw 0 gives -π/2, which
        // carried turns into a point 8 blocks along -z.
        return Math.atan2(-Math.cos(yaw), Math.sin(yaw));
    }

    public static void play(SoundInstance sound) {
        Minecraft.m_91087_().m_91106_().m_120367_(sound);
    }
}
