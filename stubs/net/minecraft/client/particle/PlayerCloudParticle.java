// Stand-in for Minecraft 1.20.1 (the host): the cloud puff particle (PlayerCloudParticle) and its provider.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

public class PlayerCloudParticle extends TextureSheetParticle {
    private final SpriteSet sprites;

    PlayerCloudParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.sprites = sprites;
        this.f_107215_ = this.f_107215_ * 0.1F + xd;
        this.f_107216_ = this.f_107216_ * 0.1F + yd;
        this.f_107217_ = this.f_107217_ * 0.1F + zd;
        float c = 1.0F - (float) (Math.random() * 0.3F);
        this.f_107227_ = c;
        this.f_107228_ = c;
        this.f_107229_ = c;
        this.f_107225_ = (int) (8.0D / (Math.random() * 0.8D + 0.3D) * 2.5F);
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        m_108339_(sprites);
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new PlayerCloudParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
