package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;

/**
 * O CEU do palco: uma esfera unitaria pintada pelo shader do ceu, com os canais
 * em {@link Params}, e o veu de tela cheia das transicoes.
 */
public final class AmPalcoCeu {

    private AmPalcoCeu() {}

    /** Esfera unitaria do ceu, montada na primeira vez que e pedida. */
    private static AmPalcoGl.Malha esfera;

    /** Os canais do ceu, com os mesmos nomes dos uniforms do shader. */
    public static final class Params {
        /**
         * aplicar indexes these arrays directly. grad and cirro need at least 4 entries, and every
         * other colour or direction array needs 3.
         */
        public double[] horizonte = {0.50, 0.50, 0.60};
        public double[] meio = {0.30, 0.35, 0.50};
        public double[] zenite = {0.10, 0.12, 0.25};
        public double[] chao = {0.20, 0.20, 0.25};
        public double[] grad = {0.30, 0.70, 1.20, 0.08};
        public double[] lado = {0.00, 0.0, 1.0};        // direcao da luz lateral
        public double[] ladoCor = {1.00, 0.80, 0.60};
        public double ladoForca = 0.0;
        /** Ate tres sois, cada um com direcao, cor, raio e forca. */
        public final double[][] solDir = {{0,0.3,1},{0,0.3,1},{0,0.3,1}};
        public final double[][] solCor = {{1.0,0.9,0.7},{1.0,0.9,0.7},{1.0,0.9,0.7}};
        public final double[] solRaio = new double[3];
        public final double[] solForca = {1.0, 1.0, 1.0};
        public double[] halo = {14.0, 0.25, 3.0};
        public double[] cirro = {0.0, 4.0, 0.02, 0.50};
        public double[] cirroCor = {1.0,1.0,1.0};
        public double[] faixa = {0.42, 0.80, -0.43};
        public double faixaForca = 0.0;
        public double[] nebA = {0.3,0.1,0.5}, nebB = {0.1,0.2,0.5}, nebC = {0.6,0.1,0.4};
        public double[] mult = {1,1,1};
        public double tempo = 0.0;

        /** Enfia os params no shader do ceu. */
        public void aplicar(ShaderInstance s) {
            AmPalcoGl.u(s, "CorHorizonte", horizonte);
            AmPalcoGl.u(s, "CorMeio", meio);
            AmPalcoGl.u(s, "CorZenite", zenite);
            AmPalcoGl.u(s, "CorChao", chao);
            AmPalcoGl.u(s, "Grad", (float)grad[0], (float)grad[1], (float)grad[2], (float)grad[3]);
            // The side light packs its direction with ladoForca in w.
            AmPalcoGl.u(s, "Lado", (float)lado[0], (float)lado[1], (float)lado[2], (float)ladoForca);
            AmPalcoGl.u(s, "LadoCor", ladoCor);
            for (int i = 0; i < 3; i++) {
                // Each sun packs its direction in xyz and its radius in w. solRaio starts at zero
                // for all three.
                AmPalcoGl.u(s, "Sol" + i, (float)solDir[i][0], (float)solDir[i][1],
                        (float)solDir[i][2], (float)solRaio[i]);
                // The sun colour carries the strength in w.
                AmPalcoGl.u(s, "SolCor" + i, (float)solCor[i][0], (float)solCor[i][1],
                        (float)solCor[i][2], (float)solForca[i]);
            }
            AmPalcoGl.u(s, "Halo", (float)halo[0], (float)halo[1], (float)halo[2], 0.0F);
            AmPalcoGl.u(s, "Cirro", (float)cirro[0], (float)cirro[1],
                    (float)cirro[2], (float)cirro[3]);
            AmPalcoGl.u(s, "CirroCor", cirroCor);
            AmPalcoGl.u(s, "Faixa", (float)faixa[0], (float)faixa[1],
                    (float)faixa[2], (float)faixaForca);
            AmPalcoGl.u(s, "NebA", nebA);
            AmPalcoGl.u(s, "NebB", nebB);
            AmPalcoGl.u(s, "NebC", nebC);
            AmPalcoGl.u(s, "Mult", (float)mult[0], (float)mult[1], (float)mult[2], 0.0F);
            // The time is sent as a one-element float array.
            AmPalcoGl.u(s, "Tempo", new float[] { (float)tempo });
        }
    }

    static AmPalcoGl.Malha esfera() {
        // The sphere is built and uploaded on first use. After soltar(), the next call builds and
        // uploads it again.
        if (esfera == null)
            esfera = new AmPalcoGl.MalhaB()
                    .esfera(0, 0, 0, 1, 64, 32)
                    .enviar("ceu_esfera");
        return esfera;
    }

    /** Solta a esfera do ceu e deixa a proxima chamada reconstruir. */
    static void soltar() { esfera = null; }

    /**
     * Pinta o ceu como FUNDO do quadro: shader do ceu na esfera, sem teste nem
     * escrita de profundidade, com a matriz de giro do quadro.
     */
    public static void desenhar(AmPalcoQuadro q, ShaderInstance sh) {
        if (sh == null) return;
        AmPalcoGl.opaco(sh);
        AmPalcoGl.u(sh, "Exposicao", new float[] { (float)q.exposicao });
        // Depth is off, so the sky neither hides nor clips anything drawn after it. Culling is off
        // because the sphere is seen from inside.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        AmPalcoGl.desenhar(esfera(), sh, q.mvGiro, q.proj);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        // Depth test and depth writes are turned back on for the geometry drawn after the sky.
        RenderSystem.depthMask(true);
    }

    /** Aplica os params no shader do ceu e pinta. */
    public static void desenhar(AmPalcoQuadro q, Params p) {
        ShaderInstance sh = AmPalcoGl.CEU;
        if (sh == null) return;
        // Params go in first. desenhar(q, sh) then adds Exposicao and draws.
        p.aplicar(sh);
        desenhar(q, sh);
    }

    /**
     * O veu de tela cheia das transicoes: um quad em coordenadas de tela com o
     * shader do veu, em alfa pre-multiplicado. Com alfa quase zero nada e pintado;
     * sem {@code cor2}, as duas cores sao {@code cor}.
     */
    public static void veu(AmPalcoQuadro q, double alfa, double abre, double borda, double ruido,
                           double t, double inv, double[] cor, double[] cor2) {
        ShaderInstance sh = AmPalcoGl.VEU;
        // Below 0.002 alpha the whole pass is skipped. Above 1, alpha is clamped when it is sent.
        if (sh == null || alfa <= 0.002) return;
        AmPalcoGl.premult(sh);
        RenderSystem.setShader(() -> sh);
        AmPalcoGl.u(sh, "Cor", cor);
        AmPalcoGl.u(sh, "Cor2", cor2 == null ? cor : cor2);
        AmPalcoGl.u(sh, "Veu", (float) Math.min(1.0, alfa), (float) abre,
                (float) borda, (float) ruido);
        // Veu2.x = aspecto da tela, y = t, z = inv, w livre.
        AmPalcoGl.u(sh, "Veu2", (float) q.largura / Math.max(1, q.altura), (float) t,
                (float) inv, 0.0F);
        AmPalcoGl.u(sh, "Exposicao", new float[] { (float) q.exposicao });
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners are given straight in clip space, -1 to 1, so they cover the screen with no
        // matrix. UV runs 0 to 1 from corner to corner.
        bb.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
        bb.m_5483_( 1, -1, 0).m_7421_(1, 0).m_5752_();
        bb.m_5483_( 1,  1, 0).m_7421_(1, 1).m_5752_();
        bb.m_5483_(-1,  1, 0).m_7421_(0, 1).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }
}
