/*
 * Draws the screw entity with GeckoLib and a glow layer. Each frame picks a target yaw, from the
 * trail pose while the trail is active or from m_5675_ otherwise, and eases the drawn yaw toward
 * it with a half-life and a cap. While the trail is active the model is shifted from the entity's
 * position to the trail's position. While descending and m_6084_ holds, a thin vertical strip that
 * faces the camera and fades upward is drawn above it.
 */
package com.dragonminez.champions.bosses.relojoeiro.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.relojoeiro.RelojoeiroParafusoEntity;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public final class ParafusoDesenho extends BossGeoRenderer<RelojoeiroParafusoEntity> {

    // COR DO FIO
    private static final float[] TEAL = {0.47f, 0.98f, 0.84f};
    /**
     * Both go to giro.passoGraus, together with the frame dt, to ease the yaw.
     */
    private static final double GIRO_MEIA_VIDA = 0.14;
    private static final double GIRO_MAX = 320.0;

    /**
     * Filled by trilha.em: indices 0 to 2 are the trail position, and index 3 is the yaw target.
     */
    private final double[] pose = new double[4];
    /**
     * Carries the eased yaw from m_7392_ into applyRotations, which is called during the super
     * render.
     */
    private float yawDoQuadro;

    public ParafusoDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new ParafusoModelo());
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        f_114477_ = 0.5f;
    }

    // SEM TOMBAR NA MORTE
    @Override
    protected float getDeathMaxRotation(RelojoeiroParafusoEntity parafuso) {
        return 0.0F;
    }

    @Override
    public void m_7392_(RelojoeiroParafusoEntity parafuso, float corpoYaw, float parcial, PoseStack pilha, MultiBufferSource tampao, int luz) {
        boolean cortando = parafuso.trilha.em(BossQuadro.segundos(), pose);
        double alvo = cortando ? pose[3] : parafuso.m_5675_(parcial);
        // The eased result is wrapped by enrolarGraus before it is stored for this frame.
        yawDoQuadro = (float) AnimMat.enrolarGraus(parafuso.giro.passoGraus(alvo, GIRO_MEIA_VIDA, BossQuadro.dt(), GIRO_MAX));

        pilha.m_85836_();
        try {
            if (cortando) {
                // DESENHA NA POSE DA TRILHA, RELATIVA À POSIÇÃO INTERPOLADA
                double ex = parafuso.f_19854_ + (parafuso.m_20185_() - parafuso.f_19854_) * parcial;
                double ey = parafuso.f_19855_ + (parafuso.m_20186_() - parafuso.f_19855_) * parcial;
                double ez = parafuso.f_19856_ + (parafuso.m_20189_() - parafuso.f_19856_) * parcial;
                pilha.m_85837_(pose[0] - ex, pose[1] - ey, pose[2] - ez);
            }
            super.m_7392_(parafuso, yawDoQuadro, parcial, pilha, tampao, luz);

            // FIO VERTICAL ENQUANTO DESCE
            if (parafuso.descendo() && parafuso.m_6084_()) fio(parafuso, parcial, pilha, tampao);
        } finally {
            pilha.m_85849_();
        }
    }

    @Override
    protected void applyRotations(RelojoeiroParafusoEntity parafuso, PoseStack pilha, float vida, float corpoYaw, float parcial) {
        // Swaps in the eased yaw for the yaw the caller passed.
        super.applyRotations(parafuso, pilha, vida, yawDoQuadro, parcial);
    }

    // FIO VERTICAL VOLTADO PARA A CÂMERA, SUMINDO PARA CIMA
    private void fio(RelojoeiroParafusoEntity p, float parcial, PoseStack pilha, MultiBufferSource tampao) {
        Vec3 cam = this.f_114476_.f_114358_.m_90583_();
        Vec3 pe = p.m_20318_(parcial);
        // The side vector is the horizontal direction to the camera turned 90 degrees and scaled
        // to 0.025, which makes a strip 0.05 wide that turns to face the camera. The 1e-5 keeps h
        // above zero when the camera is straight overhead.
        double dx = pe.f_82479_ - cam.f_82479_, dz = pe.f_82481_ - cam.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz) + 1e-5;
        float nx = (float) (dz / h * 0.025), nz = (float) (-dx / h * 0.025);
        // The strip runs from 4 to 40 above the screw, with alpha 0.30 at the bottom fading to 0
        // at the top.
        float y0 = 4f, y1 = 40f;
        VertexConsumer v = tampao.m_6299_(RenderType.m_234338_(RelojoeiroFx.branco()));
        Matrix4f pose4 = pilha.m_85850_().m_252922_();
        Matrix3f normal = pilha.m_85850_().m_252943_();
        ver(v, pose4, normal, -nx, y0, -nz, 0.30f);
        ver(v, pose4, normal, nx, y0, nz, 0.30f);
        ver(v, pose4, normal, nx, y1, nz, 0.00f);
        ver(v, pose4, normal, -nx, y1, -nz, 0.00f);
    }

    private static void ver(VertexConsumer v, Matrix4f pose, Matrix3f normal, float x, float y, float z, float alpha) {
        // Every vertex uses the same centre UV and an upward normal, so only the colour and alpha
        // change along the strip.
        v.m_252986_(pose, x, y, z).m_85950_(TEAL[0], TEAL[1], TEAL[2], alpha).m_7421_(0.5f, 0.5f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0f, 1f, 0f).m_5752_();
    }
}
