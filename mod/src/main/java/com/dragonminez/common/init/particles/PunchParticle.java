/*
 * Short textured punch flash that stays still with no gravity or collision, grows 0.05 per tick
 * from 0.8, fades its alpha linearly from 0.8 to 0 and re-picks its sprite every tick. The
 * Provider creates nothing when the soft impact mode claims the punch, and the spawn's three speed
 * arguments are used as the colour.
 */
package com.dragonminez.common.init.particles;

import com.dragonminez.champions.fight.client.ImpactoFxSoftCliente;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

public class PunchParticle extends TextureSheetParticle {

    private final SpriteSet spriteSet;
    private final float initialAlpha;


    protected PunchParticle(ClientLevel level, double x, double y, double z, double r, double g, double b, SpriteSet spriteSet) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.spriteSet = spriteSet;
        this.f_107225_ = 10;
        this.f_107663_ = 0.8F;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        // The r, g, b arguments are used only as colour, while the speed passed to super stays
        // zero.
        this.f_107227_ = (float) r;
        this.f_107228_ = (float) g;
        this.f_107229_ = (float) b;

        this.initialAlpha = 0.8F;
        this.f_107230_ = initialAlpha;

        this.m_108339_(spriteSet);
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // The post-increment compares the value from before the step, so with f_107225_ at 10 the
        // removal happens on the eleventh tick.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            this.m_108339_(this.spriteSet);
            this.f_107663_ += 0.05F;
            float lifeRatio = (float) this.f_107224_ / (float) this.f_107225_;
            // For example, at f_107224_ 5 the ratio is 0.5 and the alpha is 0.4, and at 10 it
            // reaches 0.
            this.f_107230_ = initialAlpha * (1.0F - lifeRatio);

            if (this.f_107230_ < 0.0F) {
                this.f_107230_ = 0.0F;
            }
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public int m_6355_(float pPartialTick) {
        // A fixed packed light value, so the flash looks the same whatever the light around it.
        return 0xF000F0;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double r, double g, double b) {
            // Quando o modo suave cuida do soco, nenhuma partícula é criada.
            if (ImpactoFxSoftCliente
                    .particula("soco", x, y, z, r, g, b, 1.0)) return null;
            // A NullPointerException during construction yields null, so the spawn is dropped
            // instead of failing.
            try {
                return new PunchParticle(level, x, y, z, r, g, b, spriteSet);
            } catch (NullPointerException e) {
                return null;
            }
        }
    }
}
