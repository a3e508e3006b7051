/*
 * Client debris flake that moves with the given speed plus a small random upward kick, spins,
 * slows sideways, rises a little each tick and fades over its last 10 ticks. When it is drawn, a
 * factor from TransformacaoClient shrinks or hides it. When MultidaoFx.PARTICULAS_LEVES is set,
 * movement swaps the full collision for a single-block test. When AuraOtim.alocacao is on, light
 * is cached per age. The Provider lets ImpactoFxSoftCliente.pedra claim the spawn, in which case
 * nothing is created.
 */
package com.dragonminez.common.init.particles;

import com.dragonminez.champions.client.aura.AuraOtim;
import com.dragonminez.champions.fight.client.ImpactoFxSoftCliente;
import com.dragonminez.champions.multidao.client.MultidaoFx;
import com.dragonminez.champions.transformation.client.TransformacaoClient;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RockParticle extends TextureSheetParticle {

    protected RockParticle(ClientLevel level, double x, double y, double z, double velX, double velY, double velZ) {
        super(level, x, y, z, velX, velY, velZ);
        this.f_107226_ = 0.0F;

        // The upward speed gets an extra random amount of up to 0.02.
        this.f_107216_ = velY + (Math.random() * 0.04D * 0.5D);
        this.f_107215_ = velX;
        this.f_107217_ = velZ;

        this.f_107663_ = 0.1F + this.f_107223_.m_188501_() * 0.2F;
        this.f_107225_ = 40 + this.f_107223_.m_188503_(40);
        this.f_107231_ = this.f_107223_.m_188501_() * 3.14f;
        // f_107204_ starts equal to f_107231_, so the first frame has no jump in angle.
        this.f_107204_ = this.f_107231_;
    }

    @Override
    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;
        // The previous position and angle are saved before the move and turn, so rendering can
        // blend between ticks.
        this.f_107204_ = this.f_107231_;

        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

            this.f_107231_ += 0.1f;

            // Horizontal speed decays by 10% a tick, e.g. 0.5, 0.45, 0.405, while vertical speed
            // gains 0.002 a tick.
            this.f_107215_ *= 0.9;
            this.f_107217_ *= 0.9;
            this.f_107216_ += 0.002F;

            if (this.f_107224_ > this.f_107225_ - 10) {
                // With f_107225_ at 50, the fade starts after 40: at 45 the alpha is 1 − 5/10 =
                // 0.5, and at 50 it is 0.
                this.f_107230_ = 1.0f - (float)(this.f_107224_ - (this.f_107225_ - 10)) / 10.0f;
            }
        }
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        float k;
        try {
            // The factor is read at the interpolated position, and any runtime or linkage error
            // falls back to full size.
            k = TransformacaoClient.fatorDetrito(
                    Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_),
                    Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_),
                    Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_));
        } catch (RuntimeException | LinkageError ignored) {
            k = 1f;
        }
        if (k <= 0.02f) {
            return;
        }
        if (k >= 0.999f) {
            super.m_5744_(buffer, camera, partialTicks);
            return;
        }
        // Partial factors scale the size only for this draw, e.g. 0.2 × 0.5 gives 0.1. The finally
        // block restores it so the factor does not compound frame after frame.
        float tam = this.f_107663_;
        this.f_107663_ = tam * k;
        try {
            super.m_5744_(buffer, camera, partialTicks);
        } finally {
            this.f_107663_ = tam;
        }
    }

    @Override
    public void m_6257_(double dx, double dy, double dz) {
        if (!MultidaoFx.PARTICULAS_LEVES) {
            super.m_6257_(dx, dy, dz);
            return;
        }
        // Com partículas leves, testa só o bloco de destino em vez da colisão completa.
        if (dx == 0.0D && dy == 0.0D && dz == 0.0D) return;
        double nx = this.f_107212_ + dx, ny = this.f_107213_ + dy, nz = this.f_107214_ + dz;
        BlockPos pos = BlockPos.m_274561_(nx, ny, nz);
        BlockState estado = this.f_107208_.m_8055_(pos);
        if (!estado.m_60795_()) {
            VoxelShape shape = estado.m_60812_(this.f_107208_, pos);
            // The only test is whether the destination point lies inside the destination block's
            // shape box grown by 0.02. A hit zeroes the horizontal speed, zeroes the vertical
            // speed only when moving up, and cancels the whole move.
            if (!shape.m_83281_() && shape.m_83215_().m_82338_(pos).m_82400_(0.02D).m_82393_(nx, ny, nz)) {
                this.f_107215_ = 0.0D;
                this.f_107217_ = 0.0D;
                if (dy > 0.0D) this.f_107216_ = 0.0D;
                return;
            }
        }
        // With no hit, the box shifts by the full delta and skips the collision pass of super.
        this.m_107259_(this.m_107277_().m_82386_(dx, dy, dz));
        this.m_107275_();
    }

    /**
     * -1 is a value the age counter never takes, since it starts at 0 and only grows, so the first
     * call always reads the light.
     */
    private int auraLuzIdade = -1;
    private int auraLuz;

    @Override
    protected int m_6355_(float partial) {
        if (!AuraOtim.alocacao) return super.m_6355_(partial);
        // Com alocação otimizada, a luz é lida uma vez por idade da partícula.
        if (this.auraLuzIdade != this.f_107224_) {
            this.auraLuz = super.m_6355_(partial);
            this.auraLuzIdade = this.f_107224_;
        }
        return this.auraLuz;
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
        public Particle m_6966_(SimpleParticleType typeIn, ClientLevel worldIn, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed) {
            if (ImpactoFxSoftCliente
                    .pedra(x, y, z, xSpeed, ySpeed, zSpeed)) return null;
            RockParticle particle = new RockParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed);
            // The particle is built before a sprite is chosen, and a NullPointerException from
            // choosing the sprite drops the spawn by returning null.
            try {
                particle.m_108335_(this.spriteSet);
                return particle;
            } catch (NullPointerException e) {
                return null;
            }
        }
    }
}
