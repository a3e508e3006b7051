/*
 * Client-side debris that drifts with its spawn velocity, spins, rises slowly and fades over its
 * last ten ticks. When drawn, it asks TransformacaoClient.fatorDetrito for a factor at the
 * interpolated position and skips, shrinks or draws normally based on it. Provider creates the
 * particle and assigns a sprite from its SpriteSet.
 */
package com.dragonminez.common.init.particles;

import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RockParticle extends TextureSheetParticle {
    protected RockParticle(ClientLevel level, double x, double y, double z, double velX, double velY, double velZ) {
        super(level, x, y, z, velX, velY, velZ);
        this.f_107226_ = 0.0F;
        // A random upward bonus below 0.02 is added to the vertical velocity.
        this.f_107216_ = velY + Math.random() * 0.02;
        this.f_107215_ = velX;
        this.f_107217_ = velZ;
        this.f_107663_ = 0.1F + (this.f_107223_.m_188501_() * 0.2F);
        this.f_107225_ = 40 + this.f_107223_.m_188503_(40);
        this.f_107231_ = this.f_107223_.m_188501_() * 3.14F;
        // f_107204_ starts equal to f_107231_, just as each tick copies it before f_107231_
        // advances.
        this.f_107204_ = this.f_107231_;
    }

    @Override
    public void m_5989_() {
        // The previous position is saved before moving, so m_5744_ can interpolate between it and
        // the new position with partialTicks.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        this.f_107204_ = this.f_107231_;
        // The post-increment compares the old count; with f_107225_ 50, the else branch runs 50
        // times and m_107274_ is called on the 51st tick.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);
            this.f_107231_ += 0.1f;
            // Horizontal velocity loses 10% each tick while vertical velocity gains 0.002, so
            // pieces slow sideways and drift upward.
            this.f_107215_ *= 0.9;
            this.f_107217_ *= 0.9;
            this.f_107216_ += 0.002F;
            // Fade covers the last ten ticks; with f_107225_ 50, f_107230_ is 0.9 at f_107224_ 41,
            // 0.5 at 45 and 0 at 50.
            if (this.f_107224_ > (this.f_107225_ - 10)) {
                this.f_107230_ = 1.0f - ((float)(this.f_107224_ - (this.f_107225_ - 10)) / 10.0f);
            }
        }
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        float k;
        // Any runtime or linkage failure in the lookup falls back to 1, so the particle draws
        // normally.
        try {
            k = TransformacaoClient.fatorDetrito(
                    Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_),
                    Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_),
                    Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_));
        } catch (RuntimeException | LinkageError ignored) {
            k = 1f;
        }
        // A factor at or below 0.02 skips drawing, and at 0.999 or above draws unchanged. A factor
        // in between scales f_107663_ for this draw only, so k 0.5 halves the size.
        if (k <= 0.02f) {
            return;
        }
        if (k >= 0.999f) {
            super.m_5744_(buffer, camera, partialTicks);
            return;
        }
        float tam = this.f_107663_;
        this.f_107663_ = tam * k;
        try {
            super.m_5744_(buffer, camera, partialTicks);
        } finally {
            // Restoring in finally keeps the shrink from compounding frame after frame.
            this.f_107663_ = tam;
        }
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @OnlyIn(Dist.CLIENT)
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            RockParticle particle = new RockParticle(level, x, y, z, xSpeed, ySpeed, zSpeed);

            // If assigning the sprite throws NullPointerException, no particle is created.
            try {
                particle.m_108335_(spriteSet);
                return particle;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }
}
