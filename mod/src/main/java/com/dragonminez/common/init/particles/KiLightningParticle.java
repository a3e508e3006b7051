/*
 * Moves a spark by its own speed each tick, cutting the speed by a fifth after each move and
 * lowering its alpha with age until a random six-to-nine-tick lifetime ends. Provider makes one
 * per spawn with the given speed and its shared sprite set. The setters change color and size
 * after construction, with size starting at 0.3.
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

/** A short ki spark: it flies off with the given speed, slows down and fades within a few ticks. */
public class KiLightningParticle extends TextureSheetParticle {
    private final SpriteSet spriteSet;

    protected KiLightningParticle(ClientLevel level, double x, double y, double z,
                                  double vx, double vy, double vz, SpriteSet spriteSet) {
        // Zero goes to the parent, so the speed comes only from the fields set below from vx, vy
        // and vz.
        super(level, x, y, z, 0, 0, 0);
        this.spriteSet = spriteSet;
        this.f_107215_ = vx;
        this.f_107216_ = vy;
        this.f_107217_ = vz;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 1.0F;
        this.f_107229_ = 1.0F;
        this.f_107663_ = 0.3F;
        // Math.random() is below 1, so the added part is 0 to 3 and the lifetime 6 to 9 ticks.
        this.f_107225_ = 6 + (int) (Math.random() * 4);
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        this.f_107230_ = 1.0F;
        this.m_108339_(spriteSet);
    }

    public void setLightningColor(float r, float g, float b) {
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
    }

    public void setLightningScale(float scale) {
        this.f_107663_ = scale;
    }

    @Override
    public void m_5989_() {
        // These copies run before the age check and the move, so those three fields keep the
        // values from before this tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
            return;
        }
        this.m_108339_(spriteSet);
        // The move uses the speed before this tick's cut; a start speed of 0.5 moves 0.5, then
        // 0.4, then 0.32.
        this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
        this.f_107215_ *= 0.8D;
        this.f_107216_ *= 0.8D;
        this.f_107217_ *= 0.8D;
        // The age has already risen, so with lifetime 8 the fourth update gives alpha 0.5 and the
        // eighth gives 0.
        this.f_107230_ = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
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
            return new KiLightningParticle(level, x, y, z, vx, vy, vz, spriteSet);
        }
    }
}
