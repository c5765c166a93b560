/*
 * Plays a looping sound tied to one entity and eases its volume toward a target on each update.
 * The constructor and own() set up attenuation and position, while setTarget() and fadeOut() move
 * the target. m_7788_() moves current by the fraction fadeRate of the remaining gap, copies it
 * (floored at 0.001) into f_119573_ and repositions the sound via follow(). Once fadeOut() has
 * run, setTarget() is ignored, and the sound ends itself with m_119609_() when current drops below
 * 0.003.
 */
package com.veldeno.eternity.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A looping sound that follows an entity and eases its volume towards a target. */
@OnlyIn(Dist.CLIENT)
public class EntityLoopSound extends AbstractTickableSoundInstance {

    private final Entity entity;
    private final float fadeRate;
    private float target;
    private float current;
    private boolean stopping;

    /**
     * Volume starts at the 0.001 floor with current at 0, so the sound fades in from near silence.
     * follow() runs here so the position is set before the first update.
     */
    public EntityLoopSound(SoundEvent event, SoundSource category, Entity entity, float target, float fadeRate) {
        super(event, category, SoundInstance.m_235150_());
        this.entity = entity;
        this.target = target;
        this.fadeRate = fadeRate;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119573_ = 0.001F;
        follow();
    }

    public EntityLoopSound pitch(float pitch) {
        this.f_119574_ = pitch;
        return this;
    }

    /** Listener-relative and without attenuation, so the sound stays in the listener's head. */
    public EntityLoopSound own() {
        // follow() is called again because the constructor already wrote the entity's coordinates,
        // and with f_119582_ now set it zeroes them.
        this.f_119582_ = true;
        this.f_119580_ = SoundInstance.Attenuation.NONE;
        follow();
        return this;
    }

    public void setTarget(float target) {
        if (!stopping) {
            this.target = target;
        }
    }

    public void fadeOut() {
        this.target = 0.0F;
        this.stopping = true;
    }

    @Override
    public void m_7788_() {
        if (entity.m_213877_()) {
            fadeOut();
        }

        // This is exponential easing: with fadeRate 0.1, target 1 and current 0, current becomes
        // 0.1, then 0.19, then 0.271.
        current += (target - current) * fadeRate;
        f_119573_ = Math.max(0.001F, current);
        follow();

        // current only approaches zero, so a threshold is needed to end the fade; from 1.0 at rate
        // 0.1 it takes 56 updates to drop below 0.003.
        if (stopping && current < 0.003F) {
            m_119609_();
        }
    }

    private void follow() {
        if (f_119582_) {
            f_119575_ = 0.0;
            f_119576_ = 0.0;
            f_119577_ = 0.0;
            return;
        }
        f_119575_ = (float) entity.m_20185_();
        f_119576_ = (float) (entity.m_20186_() + entity.m_20206_() * 0.6);
        f_119577_ = (float) entity.m_20189_();
    }
}
