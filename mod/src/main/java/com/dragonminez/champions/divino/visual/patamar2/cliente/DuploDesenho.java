/*
 * Batches up to MAX figures per frame and draws them in one pass. Callers run comecar, then juntar
 * once per figure, then soltar. juntar stores the mesh, skin slot and light flag in parallel
 * arrays indexed by arrival order and returns a reusable Lugar for the caller to adjust. soltar
 * draws a depth layer, a colour layer and an eye layer for each slot through its own buffer
 * source, then draws contour and halo through DsDesenho buffers, and finally empties the batch.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.divino.visual.patamar2.logica.CorpoMalha;
import com.dragonminez.champions.divino.visual.patamar2.malha.DesenhoDuplo;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Junta os duplos de um quadro e os desenha de uma vez: o fundo, a cor e os olhos num balde proprio,
 * o contorno e o halo nos buffers do mod.
 */
final class DuploDesenho {

    private DuploDesenho() {}

    /**
     * Caps figures per frame and sizes every parallel array below.
     */
    static final int MAX = 30;

    /**
     * Subclasses RenderType to reach its protected state shards and factory method from the static
     * helpers.
     */
    private static final class Tipos extends RenderType {
        private Tipos() {
            super("sf4_duplo", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 256, false, true,
                    () -> {}, () -> {});
        }

        private static final RenderStateShard.ShaderStateShard SHADER =
                new RenderStateShard.ShaderStateShard(GameRenderer::m_172820_);
        /**
         * Adds the source colour unscaled and keeps the destination by one minus source alpha. The
         * teardown turns blending off and restores the default function, so later draws are
         * unaffected.
         */
        private static final RenderStateShard.TransparencyStateShard PESADA =
                new RenderStateShard.TransparencyStateShard("sf4_pesada", () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Holds the shader, texture and shared shard for all three layer types. Each factory then
         * adds its own shards.
         */
        private static RenderType.CompositeState.CompositeStateBuilder base(ResourceLocation textura) {
            return RenderType.CompositeState.m_110628_()
                    .m_173292_(SHADER)
                    .m_173290_(new RenderStateShard.TextureStateShard(textura, false, false))
                    .m_110661_(f_110110_);
        }

        /**
         * Depth layer, with no PESADA blending. Each call builds a new RenderType, which is why
         * juntar caches them per slot.
         */
        static RenderType fundo(ResourceLocation textura) {
            return m_173215_("sf4_duplo_fundo", DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS, 16384, false, false,
                    base(textura).m_110687_(f_110116_).m_110691_(false));
        }

        /**
         * Colour layer. It uses the PESADA blend.
         */
        static RenderType cor(ResourceLocation textura) {
            return m_173215_("sf4_duplo_cor", DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS, 16384, false, true,
                    base(textura).m_110685_(PESADA).m_110687_(f_110115_).m_110691_(false));
        }

        /**
         * Eye layer, with a different transparency shard and a smaller buffer than the other two.
         */
        static RenderType olhos(ResourceLocation textura) {
            return m_173215_("sf4_duplo_olhos", DefaultVertexFormat.f_85819_,
                    VertexFormat.Mode.QUADS, 1024, false, true,
                    base(textura).m_110685_(f_110136_)
                            .m_110687_(f_110115_).m_110691_(false));
        }
    }

    /** Tres pacotes por vaga: 0 o fundo, 1 a cor, 2 os olhos. */
    private static final RenderType[][] TIPOS = new RenderType[16][];

    /**
     * Indexed 0..total-1 by arrival order, alongside VAGAS, LUZ and LUGARES.
     */
    private static final CorpoMalha[] MALHAS = new CorpoMalha[MAX];
    private static final int[] VAGAS = new int[MAX];
    private static final boolean[] LUZ = new boolean[MAX];
    private static final DesenhoDuplo.Lugar[] LUGARES = new DesenhoDuplo.Lugar[MAX];
    /**
     * Created on the first soltar that has work, then reused every later frame.
     */
    private static MultiBufferSource.BufferSource baldes;
    private static int total;

    /**
     * Escreve os vertices no consumidor atual, com ou sem coordenada de textura.
     */
    private static final class Escreve implements DesenhoDuplo.Escritor {
        /**
         * soltar sets these before each group of calls, and the DesenhoDuplo methods write through
         * them.
         */
        Matrix4f m;
        VertexConsumer vc;
        boolean textura;

        @Override
        public void v(float x, float y, float z, float s, float t, int r, int g, int b, int a) {
            // textura is false for the contour and halo, which write position and colour only.
            if (textura) {
                vc.m_252986_(m, x, y, z).m_7421_(s, t).m_6122_(r, g, b, a).m_5752_();
            } else {
                vc.m_252986_(m, x, y, z).m_6122_(r, g, b, a).m_5752_();
            }
        }
    }

    /**
     * One shared writer, so only one soltar may run at a time.
     */
    private static final Escreve ESCREVE = new Escreve();

    static {
        // Each Lugar is allocated once and reused frame after frame, which is why juntar resets
        // its fields.
        for (int i = 0; i < MAX; i++) LUGARES[i] = new DesenhoDuplo.Lugar();
    }

    /** Comeca uma moldura, zera a conta de todos os duplos. */
    static void comecar() { total = 0; }

    /** Acrescenta uma figura a moldura e cria os pacotes da textura se ainda faltarem. Passou do
     *  maximo, devolve null. */
    @Nullable
    static DesenhoDuplo.Lugar juntar(CorpoMalha malha, DuploPele.Pele pele, boolean comLuz) {
        // Once MAX figures are queued, the figure is dropped and the caller gets null.
        if (total >= MAX) return null;
        MALHAS[total] = malha;
        VAGAS[total] = pele.vaga;
        LUZ[total] = comLuz;
        // pele.vaga must lie in 0..15 to fit TIPOS. A slot's types are fixed by the texture of the
        // first skin seen with that slot and are never rebuilt afterwards.
        if (TIPOS[pele.vaga] == null) {
            TIPOS[pele.vaga] = new RenderType[]{
                    Tipos.fundo(pele.textura), Tipos.cor(pele.textura), Tipos.olhos(pele.textura)};
        }
        // Post-increment: with total 2, this returns LUGARES[2] and leaves total at 3.
        DesenhoDuplo.Lugar lugar = LUGARES[total++];
        // Resets values left over from the figure that used this Lugar in an earlier frame.
        lugar.escala = 1f;
        lugar.alfa = 1f;
        lugar.cobre = 0.7f;
        lugar.distancia = -1f;
        return lugar;
    }

    /** Desenha tudo de uma vez com a matriz dada, em tres rodadas por vaga: o fundo, a cor e os
     *  olhos de quem tem luz; depois o contorno e o halo. Esvazia a moldura no fim. Devolve se teve
     *  algo pra desenhar. */
    static boolean soltar(Matrix4f m) {
        // An empty batch touches no buffers and reports false.
        if (total == 0) return false;
        try {
            if (baldes == null) {
                baldes = MultiBufferSource.m_109898_(new BufferBuilder(64 * 1024));
            }
            ESCREVE.m = m;
            ESCREVE.textura = true;
            // Layers form the outer loop, so every slot's depth pass runs before any colour pass.
            // With slots 0 and 3 the order is depth 0, depth 3, colour 0, colour 3, then eyes.
            for (int camada = 0; camada < 3; camada++) {
                for (int tipo = 0; tipo < TIPOS.length; tipo++) {
                    boolean aberto = false;
                    for (int item = 0; item < total; item++) {
                        if (VAGAS[item] != tipo) continue;
                        if (camada == 2 && !LUZ[item]) continue;
                        // A buffer is requested only on a slot's first matching item, so slots
                        // with no figures, or with no lit figures in layer 2, open nothing.
                        if (!aberto) {
                            ESCREVE.vc = baldes.m_6299_(TIPOS[tipo][camada]);
                            aberto = true;
                        }
                        if (camada == 0) {
                            DesenhoDuplo.profundidade(MALHAS[item], LUGARES[item], ESCREVE);
                        } else if (camada == 1) {
                            DesenhoDuplo.cor(MALHAS[item], LUGARES[item], ESCREVE);
                        } else {
                            DesenhoDuplo.olhos(MALHAS[item], LUGARES[item], ESCREVE, 1.0f);
                        }
                    }
                }
                // Runs once per layer, after every slot of that layer.
                baldes.m_109911_();
            }
            ESCREVE.textura = false;
            ESCREVE.vc = DsDesenho.buffers().m_6299_(DsDesenho.veu());
            for (int i = 0; i < total; i++) DesenhoDuplo.contorno(MALHAS[i], LUGARES[i], ESCREVE);
            ESCREVE.vc = DsDesenho.buffers().m_6299_(DsDesenho.luz());
            for (int i = 0; i < total; i++) if (LUZ[i]) DesenhoDuplo.halo(MALHAS[i], LUGARES[i], ESCREVE);
            return true;
        } finally {
            ESCREVE.vc = null;
            Arrays.fill(MALHAS, null);
            total = 0;
        }
    }
}
