// Stand-in for Minecraft 1.20.1 (the host): the vanilla particle types the mod names (ParticleTypes); particles are never drawn, so the types carry no codec, written from the mod's callers.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;

public final class ParticleTypes {
    /**
     * These are plain objects here and are never registered, while the game's are entries of its
     * particle type registry.
     */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123745_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123746_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123751_ = new SimpleParticleType(false);
    public static final ParticleType<ItemParticleOption> f_123752_ = new Typed<>(ItemParticleOption.class);
    public static final SimpleParticleType f_123754_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123755_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123756_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123757_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123760_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123761_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123768_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123771_ = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> f_123794_ = new Typed<>(BlockParticleOption.class);
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123797_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123799_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123800_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123811_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123813_ = new SimpleParticleType(false);
    public static final ParticleType<BlockParticleOption> f_123814_ = new Typed<>(BlockParticleOption.class);
    public static final SimpleParticleType f_123815_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175827_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175828_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_235898_ = new SimpleParticleType(false);
    // The type of DustParticleOptions.
    static final ParticleType<DustParticleOptions> DUST = new Typed<>(DustParticleOptions.class);

    private ParticleTypes() {}

    // A type with options of its own; options are made by the mod's code, never read back.
    private static final class Typed<T extends ParticleOptions> extends ParticleType<T> {
        private final Class<T> options;

        /**
         * Built with no deserializer, while the game's types have one to read their options from
         * commands and packets.
         */
        Typed(Class<T> options) { super(false, null); this.options = options; }

        @Override public Codec<T> m_7652_() { throw new UnsupportedOperationException("no codec for " + options.getSimpleName() + " particles in the stand-in"); }
    }
}
