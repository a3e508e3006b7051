/*
 * Additive glowing trail particle. Each tick it re-picks its sprite, moves, damps velocity by 10%
 * and size by 3%, and sets f_107230_ to the remaining fraction of its life. setKiColor, setKiScale
 * and configureFastFlight let spawning code override the default white color, size, lifetime and
 * motion after construction. m_6355_ returns a fixed brightness, and Provider builds the particle
 * from its SpriteSet.
 */
package com.dragonminez.common.init.particles;

import com.dragonminez.client.render.util.ModParticleRenderTypes;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class KiTrailParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;

    protected KiTrailParticle(ClientLevel level, double x, double y, double z,
                              double vx, double vy, double vz, SpriteSet spriteSet) {
        // Zero velocity goes to the super constructor, and the spawn velocity is assigned directly
        // below.
        super(level, x, y, z, 0, 0, 0);
        this.spriteSet = spriteSet;

        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;


        // White by default, so colors set later render unchanged.
        this.f_107227_ = 1.0F;
        this.f_107228_ = 1.0F;
        this.f_107229_ = 1.0F;


        this.f_107663_ = 0.05F;
        // The lifetime is 25 to 34 ticks, since the random part truncates to 0..9.
        this.f_107225_ = 25 + (int)(Math.random() * 10);
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_107230_ = 1.0F;

        this.m_108339_(spriteSet);
    }

    public void setKiColor(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    public void setKiScale(float entityScale) {
        // Size is entityScale times a random 0.1 to under 0.4; entityScale 2 gives 0.2 to under
        // 0.8.
        this.f_107663_ = entityScale * (0.1f + (float)Math.random() * 0.3f);
    }

    public void configureFastFlight(float r, float g, float b, float size, int lifetime) {
        this.setKiColor(r, g, b);
        // Size is floored at 0.03 and lifetime clamped to 4..24, so 40 becomes 24 and 1 becomes 4.
        // Velocity is zeroed so the particle stays where spawned.
        this.f_107663_ = Math.max(0.03F, size);
        this.f_107225_ = Math.max(4, Math.min(24, lifetime));
        this.f_107215_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107217_ = 0.0D;
        this.f_107219_ = false;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The old count is compared, so removal happens on the call after f_107224_ reaches
        // f_107225_.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            this.m_108339_(spriteSet);


            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);


            this.f_107215_ *= 0.9D;
            this.f_107216_ *= 0.9D;
            this.f_107217_ *= 0.9D;


            // Size shrinks 3% per tick; after 20 ticks it is about 0.54 of its start (0.97^20).
            this.f_107663_ *= 0.97f;


            // f_107224_ is already incremented here; with f_107225_ 25, f_107230_ is 0.8 at count
            // 5 and 0 at 25.
            float lifeRatio = 1.0f - ((float)this.f_107224_ / (float)this.f_107225_);
            this.f_107230_ = lifeRatio;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ModParticleRenderTypes.ADDITIVE_LIT;
    }

    @Override
    public int m_6355_(float pPartialTick) {
        // Full brightness regardless of surrounding light
        return 0xF000F0;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            // If the constructor throws NullPointerException, no particle is created.
            try {
                return new KiTrailParticle(level, x, y, z, vx, vy, vz, spriteSet);
            } catch (NullPointerException e) {
                return null;
            }
        }
    }
}
