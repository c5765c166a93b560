package com.veldeno.eternity.client.sound;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A looping sound whose volume can be live-controlled and smoothly faded out.
 *
 * <p>It can follow the player (always positioned at their head, so it never appears to
 * have a direction) or sit in the world at a fixed point.
 */
@OnlyIn(Dist.CLIENT)
public class LoopSound extends AbstractTickableSoundInstance {

    private final boolean positional;
    private final float fadeRate;

    /** The volume the sound smoothly moves towards. */
    private float target;
    private float current;
    private boolean stopping;

    /** A sound without attenuation that follows the player. */
    public LoopSound(SoundEvent event, SoundSource category, boolean repeat, float fadeRate) {
        super(event, category, SoundInstance.m_235150_());
        this.positional = false;
        this.fadeRate = fadeRate;
        // Only this constructor takes repeat. The positional one always sets f_119578_ to true.
        this.f_119578_ = repeat;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        this.f_119573_ = 0.001F;
    }

    /** A fixed point in the world. */
    public LoopSound(SoundEvent event, SoundSource category, double x, double y, double z, float fadeRate) {
        super(event, category, SoundInstance.m_235150_());
        this.positional = true;
        this.fadeRate = fadeRate;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119575_ = (float) x;
        this.f_119576_ = (float) y;
        this.f_119577_ = (float) z;
        this.f_119573_ = 0.001F;
    }

    public LoopSound pitch(float pitch) {
        this.f_119574_ = pitch;
        return this;
    }

    /** Sets the level the sound eases towards. A positive level cancels a running {@link #fadeOut()}. */
    public void setTarget(float target) {
        // A positive level clears stopping. Zero or a negative level keeps a running fade-out
        // going.
        this.target = target;
        if (target > 0.0F) {
            this.stopping = false;
        }
    }

    /** Snaps straight to a volume, skipping the fade. */
    public void setNow(float value) {
        this.target = value;
        this.current = value;
        // Uses the same 0.001 floor as the tick, so f_119573_ never reaches zero even when value
        // is 0.
        this.f_119573_ = Math.max(0.001F, value);
    }

    /** Fades the sound down to silence, then stops it. */
    public void fadeOut() {
        this.target = 0.0F;
        this.stopping = true;
    }

    public boolean isStopping() {
        return stopping;
    }

    @Override
    public void m_7788_() {
        // Same easing as EntityLoopSound: a fadeRate of 1 jumps in one tick, and one in (0, 1)
        // converges geometrically.
        current += (target - current) * fadeRate;
        f_119573_ = Math.max(0.001F, current);

        if (!positional) {
            Player player = Minecraft.m_91087_().f_91074_;
            // With no player the last position is kept, which starts at the default set by the
            // constructor.
            if (player != null) {
                f_119575_ = (float) player.m_20185_();
                f_119576_ = (float) (player.m_20186_() + player.m_20192_());
                f_119577_ = (float) player.m_20189_();
            }
        }

        // Needed because the easing never quite reaches zero. A setTarget with a positive level
        // before this point cancels the stop.
        if (stopping && current < 0.003F) {
            m_119609_();
        }
    }
}
