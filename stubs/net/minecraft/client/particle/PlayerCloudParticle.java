// Stand-in for Minecraft 1.20.1's PlayerCloudParticle: the cloud puff particle, grey and slowly rising.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.SimpleParticleType;

public class PlayerCloudParticle extends Particle {
    PlayerCloudParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        // The sprites are ignored here, unlike Minecraft, which chooses the particle's sprite from
        // them by its age.
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.f_107215_ = this.f_107215_ * 0.1F + xd;
        this.f_107216_ = this.f_107216_ * 0.1F + yd;
        this.f_107217_ = this.f_107217_ * 0.1F + zd;
        float grey = 1.0F - (float) (Math.random() * 0.3F);
        m_107253_(grey, grey, grey);
        this.f_107225_ = (int) (8.0 / (Math.random() * 0.8 + 0.3)) * 2;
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
