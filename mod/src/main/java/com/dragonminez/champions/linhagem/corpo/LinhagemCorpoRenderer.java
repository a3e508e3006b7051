/*
 * Draws the Linhagem body on the client: a per-type Arte from the static map gets the first
 * chance, and if none is registered or it returns false, a tinted, breathing sphere is built from
 * quads instead. The sphere's height follows forma, its size follows escala, and its color is cor
 * darkened by vidaFracao. The inherited render runs after either path.
 */
package com.dragonminez.champions.linhagem.corpo;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class LinhagemCorpoRenderer extends EntityRenderer<LinhagemCorpoEntity> {

    /** Textura compartilhada (branco puro pra tintar via vertexColor). */
    private static final ResourceLocation TEXTURA =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");
    /**
     * 8 latitude bands by 14 slices gives 112 quads, or 448 vertices per frame.
     */
    private static final int PILHAS = 8;
    private static final int FATIAS = 14;

    /** Renderers de arte por tipo (registrados por quem quer um corpo mais rico). */
    private static final Map<String, Arte> ARTES = new HashMap<>();

    /**
     * Registra uma arte (textura/modelo) pra um {@code tipo} de corpo. Sem registro, o
     * renderer usa a bolha procedural compartilhada.
     */
    public static void registrarArte(String tipo, Arte arte) {
        // A null type or art is ignored; registering a type again replaces its earlier art.
        if (tipo == null || arte == null) return;
        ARTES.put(tipo, arte);
    }

    public LinhagemCorpoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.25F;
    }

    @Override
    public void m_7392_(LinhagemCorpoEntity e, float yaw, float parcial, PoseStack pose,
                        MultiBufferSource buffers, int luz) {
        Arte arte = ARTES.get(e.tipo());
        // Without an art the bubble is drawn directly, and an art that returns false also falls
        // back to it.
        boolean desenhou = arte != null && arte.desenhar(e, parcial, pose, buffers, luz);
        if (!desenhou) desenharBolha(e, parcial, pose, buffers, luz);
        super.m_7392_(e, yaw, parcial, pose, buffers, luz);  // leash/nameplate/sombra, normal
    }

    private static void desenharBolha(LinhagemCorpoEntity e, float parcial, PoseStack pose,
                                      MultiBufferSource buffers, int luz) {
        float s = e.escala();
        float t = (e.f_19797_) + parcial;
        // leve respiro/balanço pra parecer "vivo"; mais alto na forma 1.
        float tremor = 1f + 0.06f * Mth.m_14031_(t * 0.35f);
        float alto = (e.forma() == 1) ? 1.35f : 0.85f;

        pose.m_85836_();
        // With tremor at 1 the sphere's half height is s*alto*0.5, so its bottom sits on the
        // origin; for example, s=1 in forma 1 lifts it 0.675.
        pose.m_85837_(0, s * alto * 0.5, 0);           // centra a bolha sobre a origem
        pose.m_85841_(s * tremor, s * alto / tremor, s * tremor);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_110446_(TEXTURA));
        int cor = e.cor();
        // The factor goes from 0.55 at no health to 1.0 at full health; for example, cor 0xFF8040
        // at half health (0.775) gives r=197, g=99, b=49.
        float luzCor = 0.55f + 0.45f * Math.max(0f, Math.min(1f, e.vidaFracao())); // escurece perdendo vida
        int r = (int) (((cor >> 16) & 0xFF) * luzCor);
        int g = (int) (((cor >> 8) & 0xFF) * luzCor);
        int b = (int) ((cor & 0xFF) * luzCor);

        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        for (int i = 0; i < PILHAS; i++) {
            // Latitude runs from -π/2 (bottom pole) to π/2, and each cell's four corners are
            // emitted in order around the cell.
            double a0 = Math.PI * i / PILHAS - Math.PI / 2;
            double a1 = Math.PI * (i + 1) / PILHAS - Math.PI / 2;
            for (int j = 0; j < FATIAS; j++) {
                double b0 = 2 * Math.PI * j / FATIAS;
                double b1 = 2 * Math.PI * (j + 1) / FATIAS;
                ponto(vc, m, n, a0, b0, r, g, b, luz);
                ponto(vc, m, n, a1, b0, r, g, b, luz);
                ponto(vc, m, n, a1, b1, r, g, b, luz);
                ponto(vc, m, n, a0, b1, r, g, b, luz);
            }
        }
        pose.m_85849_();
    }

    private static void ponto(VertexConsumer vc, Matrix4f m, Matrix3f n, double lat, double lon,
                              int r, int g, int b, int luz) {
        // This is a unit-sphere point: the position is halved to radius 0.5, while the full vector
        // serves as the normal through the normal matrix.
        float x = (float) (Math.cos(lat) * Math.cos(lon));
        float y = (float) Math.sin(lat);
        float z = (float) (Math.cos(lat) * Math.sin(lon));
        // UV is pinned to the texture center, so the visible color comes from r, g, b at full
        // alpha.
        vc.m_252986_(m, x * 0.5f, y * 0.5f, z * 0.5f).m_6122_(r, g, b, 255)
                .m_7421_(0.5f, 0.5f).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(luz).m_252939_(n, x, y, z).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(LinhagemCorpoEntity e) { return TEXTURA; }

    /** Desenha a arte de um tipo de corpo. Retorna {@code true} se desenhou (cancela a bolha). */
    @FunctionalInterface
    public interface Arte {
        boolean desenhar(LinhagemCorpoEntity e, float parcial, PoseStack pose, MultiBufferSource buffers, int luz);
    }
}
