// Stand-in for Minecraft 1.20.1's AbstractSoundInstance: a sound's location, source, volume, pitch, position and looping, kept as set.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    /** source */
    protected final SoundSource f_119571_;
    /** location */
    protected final ResourceLocation f_119570_;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;
    /** random */
    protected RandomSource f_235072_;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.f_119570_ = location;
        this.f_119571_ = source;
        this.f_235072_ = random;
    }

    @Override
    public ResourceLocation m_7904_() {
        return f_119570_;
    }

    @Override
    public SoundSource m_8070_() {
        return f_119571_;
    }

    /**
     * Gives the volume as set; the game multiplies it by a sample of the resolved sound's volume.
     */
    @Override
    public float m_7769_() {
        return f_119573_;
    }

    /**
     * Likewise unscaled, where the game also samples the sound's pitch.
     */
    @Override
    public float m_7783_() {
        return f_119574_;
    }
}
