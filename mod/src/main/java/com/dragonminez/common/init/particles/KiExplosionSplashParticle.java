/*
 * Draws a splash that never moves: its constructor zeroes the speed and its tick has no move step.
 * Each tick only ages it, grows its size from the base scale and lowers its alpha until the
 * twelve-tick lifetime runs out. Provider builds one per spawn with its shared sprite set, and the
 * setters change color and base size after construction.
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

/** The flash of a ki explosion: a glowing splash that stays in place, swells and fades out. */
public class KiExplosionSplashParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;
    /**
     * Base size the growth is computed from; it is 1.0 until setSplashScale changes it.
     */
    private float splashScale = 1.0F;

    protected KiExplosionSplashParticle(ClientLevel level, double x, double y, double z,
                                        double vx, double vy, double vz, SpriteSet spriteSet) {
        // The given speed is ignored: zero goes to the parent and the speed fields are zeroed
        // below.
        super(level, x, y, z, 0, 0, 0);
        this.spriteSet = spriteSet;
        this.f_107215_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107217_ = 0.0D;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 1.0F;
        this.f_107229_ = 1.0F;
        this.f_107663_ = splashScale;
        this.f_107225_ = 12;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_107230_ = 1.0F;
        this.m_108339_(spriteSet);
    }

    public void setSplashColor(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    /** The size the splash starts at; it swells to twice that over its life. */
    public void setSplashScale(float scale) {
        this.splashScale = scale;
        this.f_107663_ = scale;
    }

    @Override
    public void m_5989_() {
        // The age is compared before it rises, so the particle runs 12 updates and is removed on
        // the 13th.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.m_108339_(spriteSet);
        // With lifetime 12 and base scale 1.0, the sixth update gives progress 0.5, size 1.5 and
        // alpha 0.5; the twelfth gives size 2.0 and alpha 0.
        float progress = (float) this.f_107224_ / (float) this.f_107225_;
        this.f_107663_ = splashScale * (1.0F + progress);
        this.f_107230_ = 1.0F - progress;
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ModParticleRenderTypes.ADDITIVE_LIT;
    }

    @Override
    public int m_6355_(float pPartialTick) {
        return 0xF000F0;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double vx, double vy, double vz) {
            return new KiExplosionSplashParticle(level, x, y, z, vx, vy, vz, spriteSet);
        }
    }
}
