/*
 * For three named bones, records the bone's pivot pose, scaled from model pixels to blocks, into
 * the per-entity FxOssos record together with the FxGl frame number. For a visible entity it then
 * draws a scabbard of four coloured boxes on the hand or waist, as FxIai.bainha selects. Box sizes
 * and colours come from FxDados and are emitted as hand-built quads.
 */
package com.dragonminez.champions.armas.cliente.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Captura as transformações dos ossos da mão esquerda, da cintura e do braço esquerdo
 * para {@link FxOssos} enquanto o modelo é renderizado, e desenha a bainha presa ao osso
 * correspondente. Com FX desligado não captura nem desenha nada.
 */
public class FxCamada<T extends LivingEntity & GeoAnimatable> extends GeoRenderLayer<T> {

    public static final ResourceLocation BRANCO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/armas/branco.png");

    /**
     * One model pixel in blocks, so a box coordinate of 0.7 ends up 0.04375 blocks from the pivot.
     */
    private static final float PX = 1f / 16f;

    private final Matrix4f rel = new Matrix4f();
    private final float[] relArr = new float[16];

    public FxCamada(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                              MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        final String nome = bone.getName();
        // Only these three bone names continue (1 hand, 2 waist, 3 left arm); every other bone
        // returns before the pose stack is touched.
        final int qual = "left_hand_item".equals(nome) ? 1
                : "waist".equals(nome) ? 2
                : "left_arm".equals(nome) ? 3 : 0;
        if (qual == 0 || !FxPonte.ligado()) return;
        // Every change below is undone in the finally block, so an exception during capture or
        // drawing never leaves the stack unbalanced for later bones.
        poseStack.m_85836_();
        try {
            FxOssos.Ossos o = FxOssos.de(animatable.m_19879_());
            // No pivô do osso, escalado de pixels do modelo para blocos.
            RenderUtils.translateToPivotPoint(poseStack, bone);
            poseStack.m_85841_(PX, PX, PX);
            Matrix4f m = poseStack.m_85850_().m_252922_();
            // Matrix4f.set copies the values, so the stored matrix survives later changes to the
            // pose stack, and the frame number records which frame it came from.
            if (qual == 1) { o.esquerda.set(m); o.qEsquerda = FxGl.quadroN; }
            else if (qual == 2) { o.cintura.set(m); o.qCintura = FxGl.quadroN; }
            else { o.bracoE.set(m); o.qBracoE = FxGl.quadroN; }
            // Entidade invisível: os ossos são capturados, mas a bainha não se desenha.
            if (qual != 3 && !animatable.m_20145_()) {
                // The left-arm bone is capture only. A scabbard draws only when bainha is 1 on the
                // hand bone or 2 on the waist bone, so any other value draws nothing.
                int b = FxIai.bainha(animatable.m_19879_());
                // Bainha na mão (1) ou na cintura (2), conforme FxIai.bainha.
                if ((b == 1 && qual == 1) || (b == 2 && qual == 2)) {
                    if (qual == 2) { // cintura: aplica a transformação relativa
                        // The reused array is filled in place and multiplied onto the pose, so the
                        // waist boxes are offset from the waist pivot; the hand draws with no
                        // extra transform.
                        FxDados.relCintura(relArr);
                        rel.set(relArr);
                        poseStack.m_252931_(rel);
                    }
                    caixas(poseStack, bufferSource.m_6299_(RenderType.m_110446_(BRANCO)), packedLight);
                    // Devolve o buffer ao tipo da camada.
                    bufferSource.m_6299_(renderType);
                }
            }
        } catch (RuntimeException e) {
            FxPonte.falhou("FxCamada", e);
        } finally {
            poseStack.m_85849_();
        }
    }

    /** Caixas da bainha no espaço local do osso. */
    private static void caixas(PoseStack ps, VertexConsumer vc, int luz) {
        // S: boca, fundo, ponteira, meia-largura, meia-espessura.
        float[] S = FxDados.saya();
        final int corpo = FxDados.corIai(0);
        final int anel = FxDados.corIai(1);
        final int ponteira = FxDados.corIai(2);
        final float boca = S[0];
        final float fundo = S[1];
        final float pont = S[2];
        final float ml = S[3];
        final float me = S[4];
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        // Corpo da bainha, anel mais largo na boca, ponteira e uma aba lateral.
        caixa(vc, m, n, luz, -me, me, -ml, ml, boca + 0.7f, fundo, corpo);
        // The ring spans boca to boca + 0.7, exactly where the body begins, and is 0.25 wider per
        // side. With ml = 1, the body spans y from −1 to 1 and the ring from −1.25 to 1.25.
        caixa(vc, m, n, luz, -me - 0.25f, me + 0.25f, -ml - 0.25f, ml + 0.25f, boca, boca + 0.7f, anel);
        // The tip runs from fundo to pont and is 0.2 wider per side than the body.
        caixa(vc, m, n, luz, -me - 0.2f, me + 0.2f, -ml - 0.2f, ml + 0.2f, fundo, pont, ponteira);
        // The side tab has a fixed size and a fixed z range of 3.2 to 4.4, independent of S. It
        // sits against the body's −y side, from −ml − 0.9 to −ml.
        caixa(vc, m, n, luz, -0.45f, 0.45f, -ml - 0.9f, -ml, 3.2f, 4.4f, anel);
    }

    private static void caixa(VertexConsumer vc, Matrix4f m, Matrix3f n, int luz,
                              float x0, float x1, float y0, float y1, float z0, float z1, int cor) {
        final int r = (cor >> 16) & 0xFF, g = (cor >> 8) & 0xFF, b = cor & 0xFF;
        // Each call passes one outward axis normal and the four corners of that face of the box; z
        // runs along the scabbard's length.
        face(vc, m, n, luz, r, g, b, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        face(vc, m, n, luz, r, g, b, -1, 0, 0, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        face(vc, m, n, luz, r, g, b, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        face(vc, m, n, luz, r, g, b, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        face(vc, m, n, luz, r, g, b, 0, 0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        face(vc, m, n, luz, r, g, b, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    }

    private static void face(VertexConsumer vc, Matrix4f m, Matrix3f n, int luz,
                             int r, int g, int b, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz) {
        // UVs go (0,0), (1,0), (1,1), (0,1), so each quad maps the whole texture once.
        v(vc, m, n, luz, r, g, b, nx, ny, nz, ax, ay, az, 0, 0);
        v(vc, m, n, luz, r, g, b, nx, ny, nz, bx, by, bz, 1, 0);
        v(vc, m, n, luz, r, g, b, nx, ny, nz, cx, cy, cz, 1, 1);
        v(vc, m, n, luz, r, g, b, nx, ny, nz, dx, dy, dz, 0, 1);
    }

    private static void v(VertexConsumer vc, Matrix4f m, Matrix3f n, int luz,
                          int r, int g, int b, float nx, float ny, float nz,
                          float x, float y, float z, float u, float w) {
        vc.m_252986_(m, x, y, z).m_6122_(r, g, b, 255).m_7421_(u, w)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
