package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.visual.patamar2.logica.CorpoMalha;
import com.dragonminez.champions.divino.visual.patamar2.logica.TrocaTempo;
import com.dragonminez.champions.divino.visual.patamar2.malha.AntebracoII;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Desenha o antebraço do patamar II: metal, pele por baixo e friso brilhante,
 * tanto em voo ({@link #voando}) quanto preso ao corpo ({@link #noCorpo}).
 */
final class BracoDesenho {
    private BracoDesenho() {}

    private static final ResourceLocation METAL =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/forms/materiais/metal_hd.png");
    private static final ResourceLocation BRILHO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/forms/materiais/brilho_hd.png");

    /** Escala da luva quando totalmente recolhida. */
    private static final float RECOLHIDA = 0.74F;
    private static final float[] PADRAO = {0.375F, 0.0F, 2.0F, 2.0F};
    /** Caixa do braço usada quando nenhuma é fornecida. */
    private static final float[] CAIXA = {0.25F, 0.75F, -0.125F, 0.5F, 1.5F, 0.125F};
    /**
     * Scratch axes shared by every call, like the other static meshes, lists and writer. Calls
     * must not overlap.
     */
    private static final float[] EIXOS = new float[9];

    private static final CorpoMalha LUVA = new CorpoMalha();
    private static final CorpoMalha FRISO = new CorpoMalha();
    private static final CorpoMalha TAMPA = new CorpoMalha();
    private static float luvaX = -1F, luvaZ = -1F;

    /** Uma camada de pele: textura, cor e alfa. */
    private record Camada(ResourceLocation textura, float[] cor, float alfa) {}

    private static final List<Camada> AGORA = new ArrayList<>(8);
    private static final List<Camada> DEPOIS = new ArrayList<>(4);

    private static final SkinGathererProvider.BodyLayerSink PELE = new SkinGathererProvider.BodyLayerSink() {
        @Override
        public void base(ResourceLocation t, float[] c) {
            if (t != null) AGORA.add(new Camada(t, c, 1F));
        }

        @Override
        public void fading(String membro, ResourceLocation t, float[] c, float a) {
            // Fading layers at or below 0.01 alpha are dropped; higher values are capped at 1.
            if (t != null && a > 0.01F) DEPOIS.add(new Camada(t, c, Math.min(1F, a)));
        }
    };

    /**
     * Escritor de vértices reaproveitado: transforma posição e normal pelas
     * matrizes dadas e aplica a cor e a luz atuais.
     */
    private static final class Escreve implements AntebracoII.Escritor {
        VertexConsumer vc;
        Matrix4f m4;
        Matrix3f m3;
        float r, g, b, a;
        int luz;

        Escreve em(VertexConsumer vc, Matrix4f m4, Matrix3f m3, int luz) {
            this.vc = vc;
            this.m4 = m4;
            this.m3 = m3;
            this.luz = luz;
            // Resets the tint to opaque white, so any tinted draw must call cor after em.
            return cor(0xFFFFFF, 1F);
        }

        Escreve cor(int rgb, float alfa) {
            // Unpacks 0xRRGGBB to 0..1, e.g. 0xEA gives 234/255 ≈ 0.918.
            this.r = ((rgb >> 16) & 0xFF) / 255F;
            this.g = ((rgb >> 8) & 0xFF) / 255F;
            this.b = (rgb & 0xFF) / 255F;
            this.a = alfa;
            return this;
        }

        @Override
        public void v(float x, float y, float z, float u, float w, float nx, float ny, float nz) {
            vc.m_5954_(
                    m4.m00() * x + m4.m10() * y + m4.m20() * z + m4.m30(),
                    m4.m01() * x + m4.m11() * y + m4.m21() * z + m4.m31(),
                    m4.m02() * x + m4.m12() * y + m4.m22() * z + m4.m32(),
                    r, g, b, a, u, w, OverlayTexture.f_118083_, luz,
                    m3.m00() * nx + m3.m10() * ny + m3.m20() * nz,
                    m3.m01() * nx + m3.m11() * ny + m3.m21() * nz,
                    m3.m02() * nx + m3.m12() * ny + m3.m22() * nz);
        }
    }

    private static final Escreve ESCREVE = new Escreve();
    private static MultiBufferSource.BufferSource baldes;

    /** Reconstrói as malhas da luva e do friso só quando as medidas mudam. */
    private static void luva(float x, float z) {
        // Float equality against the last built size. The -1 start values force a build on the
        // first call. LUVA and FRISO are shared by both drawing paths, so alternating sizes
        // rebuilds them each time.
        if (x == luvaX && z == luvaZ) return;
        luvaX = x;
        luvaZ = z;
        AntebracoII.metal(x, z, LUVA);
        AntebracoII.friso(x, z, FRISO);
    }

    /** Atualiza o esqueleto do jogador e devolve o seu lado. */
    static float lado(AbstractClientPlayer player, long instante) {
        DuploCorpo.esqueleto(player, instante);
        return DuploCorpo.lado(player);
    }

    /**
     * Desenha o braço em voo na posição dada, orientado pela direção dada:
     * pele (se houver malha), metal e friso.
     */
    static void voando(PoseStack pose,
                       AbstractClientPlayer player, double cx, double cy, double cz,
                       float x, float y, float z, float dirX, float dirY, float dirZ,
                       float espessura, int friso, long instante) {
        // Nothing is drawn and no state changes when no frame can be built from the direction.
        if (!AntebracoII.quadro(dirX, dirY, dirZ, EIXOS)) return;
        DuploCorpo.Esqueleto esqueleto = DuploCorpo.esqueleto(player, instante);
        CorpoMalha malha = esqueleto == null ? null : esqueleto.antebraco();
        // Without a forearm mesh the default sizes are used and the skin step is skipped.
        float[] eixo = malha == null ? PADRAO : esqueleto.eixo();
        luva(eixo[2], eixo[3]);
        float s = 1.15F * espessura;
        int luz = LevelRenderer.m_109541_(player.m_9236_(), BlockPos.m_274561_(cx, cy, cz));

        Matrix4f m4 = pose.m_85850_().m_252922_();
        Matrix3f m3 = pose.m_85850_().m_252943_();
        if (baldes == null) baldes = MultiBufferSource.m_109898_(new BufferBuilder(4096));
        try {
            if (malha != null) pele(player, malha, x, y, z, s, m4, m3, luz);

            // This is a colour, not light: 15397112 equals 0xEAF0F8, the same tint the body path
            // uses for the metal.
            int plateLight = 15_397_112;

            AntebracoII.escrever(LUVA, x, y, z, EIXOS, s,
                    ESCREVE.em(baldes.m_6299_(RenderType.m_110458_(METAL)), m4, m3, luz).cor(plateLight, 1F));

            AntebracoII.escrever(FRISO, x, y, z, EIXOS, s,
                    ESCREVE.em(baldes.m_6299_(RenderType.m_110458_(BRILHO)), m4, m3, 0xF000F0).cor(friso, 1F));
        } finally {
            baldes.m_109911_();
            ESCREVE.vc = null;
        }
    }

    /**
     * Desenha as camadas de pele do jogador na malha do antebraço: corpo e
     * androide, depois tatuagens e efeitos, cada grupo seguido das suas
     * camadas esmaecidas.
     */
    private static void pele(AbstractClientPlayer player, CorpoMalha malha,
                             float x, float y, float z,
                             float s, Matrix4f m4, Matrix3f m3, int luz) {
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Without stats only the skin is skipped; metal and friso still draw.
        if (dados == null) return;
        AGORA.clear();
        DEPOIS.clear();
        SkinGathererProvider provider = SkinGathererProvider.INSTANCE;
        provider.gatherBodyLayers(player, dados, 1F, PELE);
        provider.gatherAndroidLayers(player, dados, 1F, PELE);
        // Fading layers of the body and android groups go after that group's base layers and
        // before the tattoo group.
        AGORA.addAll(DEPOIS);
        DEPOIS.clear();
        provider.gatherTattooLayers(player, dados, 1F, PELE);
        provider.gatherEffectLayers(player, dados, 1F, PELE);
        AGORA.addAll(DEPOIS);
        for (Camada camada : AGORA) {
            // Layers not fully opaque get a different render type from opaque ones.
            VertexConsumer vc = baldes.m_6299_(camada.alfa() < 0.999F
                    ? RenderType.m_110473_(camada.textura()) : RenderType.m_110458_(camada.textura()));
            AntebracoII.escrever(malha, x, y, z, EIXOS, s,
                    ESCREVE.em(vc, m4, m3, luz).cor(DuploPele.rgb(camada.cor()), camada.alfa()));
        }
        AGORA.clear();
        DEPOIS.clear();
    }

    /**
     * Quanto a luva está para fora (0 a 1): com a primeira amplitude não
     * negativa ela sai suavemente; senão recolhe conforme a segunda.
     */
    static float luvaFora(float amplitude0, float amplitude1) {
        // The second amplitude is consulted only when the first is negative. A first amplitude at
        // or above 0.1 hides the glove.
        if (amplitude0 >= 0F) {
            return amplitude0 >= 0.10000001F ? 0F : TrocaTempo.suave(0F, 0.060000002F, amplitude0);
        }
        return amplitude1 < 0F ? 0F : 1F - TrocaTempo.suave(0.5F, 1F, amplitude1);
    }

    /** Se há algo a desenhar no corpo: a tampa em execução ou a luva visível. */
    static boolean noCorpo(float amplitude0, float amplitude1, boolean executando) {
        return executando || luvaFora(amplitude0, amplitude1) > 0.01F;
    }

    /**
     * Desenha o braço preso ao corpo dentro da caixa dada: a tampa quando em
     * execução, senão a luva e o friso escalados pela saída da luva.
     */
    static void noCorpo(MultiBufferSource buffer, Matrix4f m4, Matrix3f m3,
                        float[] caixa, float amplitude0, float amplitude1, boolean executando,
                        int friso, int luz) {
        if (caixa == null) caixa = CAIXA;
        float centroX = (caixa[3] + caixa[0]) / 2F;
        float centroZ = (caixa[5] + caixa[2]) / 2F;
        // Box sizes become glove sizes at 8 per unit, floored at 1. The default box gives 0.25 × 8
        // = 2 for both, matching PADRAO.
        float largura = Math.max(1F, (caixa[3] - caixa[0]) * 8F);
        float fundo = Math.max(1F, (caixa[5] - caixa[2]) * 8F);
        AntebracoII.eixosRetos(EIXOS);

        if (executando) {
            // Proporção entre as escalas dos eixos X e Y da matriz.
            float escalaX = m4.m00() * m4.m00() + m4.m01() * m4.m01() + m4.m02() * m4.m02();
            float escalaY = m4.m10() * m4.m10() + m4.m11() * m4.m11() + m4.m12() * m4.m12();
            // Length ratio of the first two matrix columns. A near-zero Y scale falls back to 1 to
            // avoid dividing by zero.
            float proporcao = escalaY < 1e-8F ? 1F : (float) Math.sqrt(escalaX / escalaY);
            AntebracoII.tampa(largura, fundo, proporcao, TAMPA);
            AntebracoII.escrever(TAMPA, centroX, caixa[1], centroZ, EIXOS, 1F,
                    ESCREVE.em(buffer.m_6299_(RenderType.m_110458_(METAL)), m4, m3, luz)
                            .cor(0xEAF0F8, 1F));
            ESCREVE.vc = null;
            return;
        }
        float lado = luvaFora(amplitude0, amplitude1);
        // Same 0.01 cutoff as the check in noCorpo(float, float, boolean).
        if (lado <= 0.01F) return;
        luva(largura, fundo);
        // Scales from 0.74 when retracted to 1 when fully out, e.g. lado 0.5 gives 0.87.
        float s = RECOLHIDA + (1F - RECOLHIDA) * lado;
        // Lifts the box bottom by 0.1875; the default box gives 0.9375.
        float altura = caixa[1] + 15F / 16F - 0.75F;
        AntebracoII.escrever(LUVA, centroX, altura, centroZ, EIXOS, s,
                ESCREVE.em(buffer.m_6299_(RenderType.m_110458_(METAL)), m4, m3, luz).cor(0xEAF0F8, 1F));
        AntebracoII.escrever(FRISO, centroX, altura, centroZ, EIXOS, s,
                ESCREVE.em(buffer.m_6299_(RenderType.m_110458_(BRILHO)), m4, m3, 0xF000F0).cor(friso, 1F));
        ESCREVE.vc = null;
    }
}
