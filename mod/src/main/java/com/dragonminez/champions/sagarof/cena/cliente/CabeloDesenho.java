package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.cabelov2.desenho.HairColorRamp;
import com.dragonminez.champions.cabelov2.desenho.HairEntityState;
import com.dragonminez.champions.cabelov2.desenho.HairMeshBuilder;
import com.dragonminez.champions.cabelov2.modelo.CustomHair;
import com.dragonminez.champions.cabelov2.modelo.HairPresets;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.CabeloVivo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenha o cabelo de um ator da cena: a calota de couro que segue a cabeca e os fios do preset do Hair V2, com a cor
 * misturada entre a cor de origem e a de destino do estagio e os fios deformados por {@link CabeloVivo}.
 */
final class CabeloDesenho {

    private CabeloDesenho() {}

    /** A textura dos fios. */
    private static final ResourceLocation FIOS =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/hair_v2.png");

    /** A textura de couro da calota. */
    private static final ResourceLocation COURO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/hair_base_v2.png");

    /** Os porta-estados do cabelo, um por nome de ator e preset. */
    private static final Map<String, HairEntityState> ESTADOS = new HashMap<>();

    private static final HairMeshBuilder MALHA = new HairMeshBuilder();
    private static final HairColorRamp RAMPA = new HairColorRamp();

    private static final Matrix4f EU = new Matrix4f();
    private static final Matrix3f EU3 = new Matrix3f();

    private static final int CINZA = 0x808080;
    /** Os quatro degraus da rampa amostrados a partir do cinza, para reconhecer o degrau de cada vertice. */
    private static final float[][] DEGRAUS = new float[4][3];

    /** Se o cabelo falhou uma vez (loga uma vez so, e os corpos seguem sem ele). */
    private static boolean falhou;

    /** Limpa os porta-estados. */
    static void limpar() {
        ESTADOS.clear();
        falhou = false;
    }

    /**
     * Desenha o cabelo do ator: a calota de couro e os fios.
     *
     * @param matrizAtor   a matriz do ator
     * @param matrizModelo a matriz do modelo, escalada por 16 junto com a do ator
     * @param pixelAltura  o fator que multiplica a altura local de cada vertice
     * @param fontes       as fontes de vertice
     */
    static void emitir(Ator.Estado estado, Matrix4f matrizAtor, Matrix4f matrizModelo,
                       float pixelAltura, MultiBufferSource fontes) {
        // After the first failure the hair is skipped on every call until limpar resets the flag.
        if (falhou) return;
        try {
            Ator.Cabelo cabelo = estado.cabelo();
            // Any alpha from 0.995 upward is drawn with the opaque type.
            boolean transparente = estado.alfa() < 0.995;
            // matrizCompleta includes the actor matrix. matrizBase holds only the model one and is
            // used for vertex heights.
            Matrix4f matrizCompleta = new Matrix4f(matrizAtor).mul(matrizModelo).scale(16.0F);
            Matrix4f matrizBase = new Matrix4f(matrizModelo).scale(16.0F);
            float fator = (float) cabelo.fator();
            float[] de = rgb(cabelo.corDe());
            float[] para = rgb(cabelo.corPara());
            // A non-negative frente overrides the progress. A negative one falls back to the
            // smoothed fator.
            float progresso = cabelo.frente() >= 0 ? (float) cabelo.frente() : (float) CabeloVivo.suave(cabelo.fator());
            // This is a linear mix. With de = 1.0, para = 0.0 and progresso = 0.25, the channel is
            // 0.75.
            float r = de[0] + (para[0] - de[0]) * progresso;
            float g = de[1] + (para[1] - de[1]) * progresso;
            float b = de[2] + (para[2] - de[2]) * progresso;
            couro(fontes, matrizCompleta, matrizBase, pixelAltura, transparente,
                    (float) estado.alfa(), (float) estado.luz(), r, g, b);

            CustomHair cabelos = HairPresets.get(cabelo.preset(), HairStyleSlot.BASE);
            CustomHair cabelossjc = HairPresets.get(cabelo.preset(), HairStyleSlot.SSJ);
            // The key is the actor name followed by the preset. The state survives between frames
            // until limpar.
            HairEntityState estadoCabelo = ESTADOS.computeIfAbsent(estado.nome() + cabelo.preset(), nomeEstado -> new HairEntityState());
            estadoCabelo.updatePoses(cabelos, cabelossjc, fator, HairStyleSlot.BASE, HairStyleSlot.SSJ);

            // The mesh is emitted in CINZA, so its vertex colours are ramp steps of grey. Sampling
            // the same four offsets here lets Vivo recover each vertex's step. The offsets are
            // -0.5, 0, 0.5 and 1.0. DEGRAUS is shared and refilled on every call, so it must be
            // filled before MALHA.emit.
            int semBase = RAMPA.resolve(CINZA);
            for (int degrau = 0; degrau < 4; degrau++) {
                RAMPA.sample(semBase, (degrau - 1) * 0.5F, DEGRAUS[degrau], 0);
            }

            Vivo vivo = new Vivo(fontes.m_6299_(TiposRof.ator(FIOS, transparente)), matrizCompleta, matrizBase,
                    pixelAltura, estado, cabelo);
            // EU and EU3 are identity matrices, so the mesh sends local positions and Vivo applies
            // the actor matrices itself. The 0xF000F0 light has no effect because Vivo ignores
            // m_7122_ and uses the actor's own light.
            MALHA.emit(vivo, EU, EU3, estadoCabelo, false, CINZA, CINZA,
                    true, true, 0xF000F0, 0, 1.0F, true, null, null, null);
        } catch (RuntimeException | LinkageError e) {
            falhou = true;
            LogUtils.getLogger().warn("[sf9 cenas] o cabelo nao desenhou (os corpos seguem sem ele): {}", e.toString());
        }
    }

    /**
     * O {@code VertexConsumer} dos fios do ator: desloca a posicao local do vertice com {@link CabeloVivo}, reconhece o
     * degrau da rampa pela cor que a malha manda e mistura a cor de origem e a de destino desse degrau.
     */
    private static final class Vivo implements VertexConsumer {
        private final VertexConsumer fora;
        private final Matrix4f m, raiz;
        private final float alturaPx, alfa;
        private final int luz;
        private final Ator.Cabelo h;
        /**
         * Each of the four ramp steps has its own origin colour and destination colour.
         */
        private final float[][] de = new float[4][3], para = new float[4][3];
        private final Vector3f p = new Vector3f(), n = new Vector3f(), w = new Vector3f();
        private final double[] d = new double[4];
        private float u, v;
        private int degrau;

        Vivo(VertexConsumer fora, Matrix4f m, Matrix4f raiz, float alturaPx, Ator.Estado estado, Ator.Cabelo h) {
            this.fora = fora;
            this.m = m;
            this.raiz = raiz;
            this.alturaPx = alturaPx;
            this.alfa = (float) estado.alfa();
            // Light is expected in 0..1 and scaled by 240. For example, 0.5 gives 120.
            this.luz = Math.round((float) estado.luz() * 240.0F);
            this.h = h;
            int baseDe = RAMPA.resolve(h.corDe());
            for (int degrau = 0; degrau < 4; degrau++) {
                RAMPA.sample(baseDe, (degrau - 1) * 0.5F, de[degrau], 0);
            }
            int baseParaCor = RAMPA.resolve(h.corPara());
            for (int degrau = 0; degrau < 4; degrau++) {
                RAMPA.sample(baseParaCor, (degrau - 1) * 0.5F, para[degrau], 0);
            }
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            p.set((float) x, (float) y, (float) z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int vr, int vg, int vb, int va) {
            // Escolhe o degrau da rampa mais proximo da cor do vertice (distancia somada de r, g e b).
            float melhor = 1.0e9F;
            // Ties keep the earlier step, because only a strictly smaller distance replaces it.
            for (int degrau = 0; degrau < 4; degrau++) {
                float esperado = DEGRAUS[degrau][0] * 255F, esperadoMedio = DEGRAUS[degrau][1] * 255F,
                        esperadoAlto = DEGRAUS[degrau][2] * 255F;
                float distancia = Math.abs(esperado - vr) + Math.abs(esperadoMedio - vg) + Math.abs(esperadoAlto - vb);
                if (distancia < melhor) {
                    melhor = distancia;
                    this.degrau = degrau;
                }
            }
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int overlay, int light) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int x, int y) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            n.set(nx, ny, nz);
            return this;
        }

        @Override
        public void m_5752_() {
            // Desloca o vertice, mistura a cor do degrau pela deformacao, soma a borda e emite no espaco final.
            CabeloVivo.mover(p.x, p.y, p.z, h, d);
            double deformacao = CabeloVivo.cor(p.x, p.y, p.z, h);
            float[] baseDe = de[degrau], baseParaCor = para[degrau];
            float interna = (float) CabeloVivo.borda(p.x, p.y, p.z, h);
            float rr = baseDe[0] + (baseParaCor[0] - baseDe[0]) * (float) deformacao + interna;
            float gg = baseDe[1] + (baseParaCor[1] - baseDe[1]) * (float) deformacao + interna;
            float bb = baseDe[2] + (baseParaCor[2] - baseDe[2]) * (float) deformacao + interna;
            // This height is taken from raiz, the model matrix without the actor, before w is
            // overwritten by the full transform below. Swapping the two lines would feed world
            // coordinates into the height.
            float alturaLocal = raiz.transformPosition((float) d[0], (float) d[1], (float) d[2], w).y * alturaPx;
            m.transformPosition((float) d[0], (float) d[1], (float) d[2], w);
            // This transforms n in place. After this call the stored normal is the world one, not
            // the local one.
            m.transformDirection(n).normalize();
            // Only the upper end is clamped, since the edge term can push a channel above 1.
            fora.m_5954_(w.x, w.y, w.z, Math.min(1, rr), Math.min(1, gg), Math.min(1, bb), alfa,
                    u, v, AtorDesenho.altura(alturaLocal), luz, n.x, n.y, n.z);
        }

        /**
         * Left empty, since this consumer emits each vertex in full from m_5752_.
         */
        @Override
        public void m_7404_(int a, int b, int c, int d) {
        }

        @Override
        public void m_141991_() {
        }
    }

    /**
     * A calota de couro: o topo, a nuca, os dois lados e, na frente, tres faixas com alfa decrescente.
     */
    private static void couro(MultiBufferSource fontes, Matrix4f matriz, Matrix4f raiz, float altura,
                              boolean transparente, float alfa, float luz, float r, float g, float b) {
        VertexConsumer consumer = fontes.m_6299_(TiposRof.ator(COURO, transparente));
        float meiaLargura = 0.25125F;
        float pe = 0.50125F, encimaBase = 0.43875F;
        int chapa = Math.round(luz * 240.0F);
        quad(consumer, matriz, raiz, altura, chapa, alfa, r, g, b,
                new float[]{-meiaLargura, pe, meiaLargura, meiaLargura, pe, meiaLargura, meiaLargura, pe, -meiaLargura, -meiaLargura, pe, -meiaLargura},
                0, 1, 0, 8, 0, 16, 8);
        quad(consumer, matriz, raiz, altura, chapa, alfa, r, g, b,
                new float[]{meiaLargura, pe, -meiaLargura, meiaLargura, encimaBase, -meiaLargura, -meiaLargura, encimaBase, -meiaLargura, -meiaLargura, pe, -meiaLargura},
                0, 0, -1, 8, 8, 16, 10);
        quad(consumer, matriz, raiz, altura, chapa, alfa, r, g, b,
                new float[]{-meiaLargura, pe, -meiaLargura, -meiaLargura, encimaBase, -meiaLargura, -meiaLargura, encimaBase, meiaLargura, -meiaLargura, pe, meiaLargura},
                -1, 0, 0, 0, 8, 8, 9);
        quad(consumer, matriz, raiz, altura, chapa, alfa, r, g, b,
                new float[]{meiaLargura, pe, meiaLargura, meiaLargura, encimaBase, meiaLargura, meiaLargura, encimaBase, -meiaLargura, meiaLargura, pe, -meiaLargura},
                1, 0, 0, 16, 8, 24, 9);
        // As faixas da frente, com alfa 1.00/0.68/0.30; da segunda em diante vao sempre para o tipo transparente.
        float[] degraus = {8.02F, 7.02F, 6.02F, 5.02F};
        float[] forte = {1.00F, 0.68F, 0.30F};
        for (int camada = 0; camada < 3; camada++) {
            // For example, layer 0 runs from 8.02/16 = 0.50125, the same as pe, down to 7.02/16 =
            // 0.43875, the same as encimaBase. So the first band matches the side height, and each
            // later band is one sixteenth lower.
            float ci = degraus[camada] / 16F, bi = degraus[camada + 1] / 16F;
            // Layer 0 shares the consumer of the other faces, which may be opaque. Layers 1 and 2
            // have alpha below 1, so they always go to the transparent type.
            VertexConsumer destino = camada == 0 ? consumer : fontes.m_6299_(TiposRof.ator(COURO, true));
            quad(destino, matriz, raiz, altura, chapa, alfa * forte[camada], r, g, b,
                    new float[]{-meiaLargura, ci, meiaLargura, -meiaLargura, bi, meiaLargura, meiaLargura, bi, meiaLargura, meiaLargura, ci, meiaLargura},
                    0, 0, 1, 24, 8 + camada, 32, 9 + camada);
        }
    }

    /**
     * vertices holds four points as x, y, z triples. UVs are given in texels, divided by 64, and
     * assigned in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1).
     */
    private static void quad(VertexConsumer consumer, Matrix4f matriz, Matrix4f raiz, float altura, int luz, float alfa,
                             float r, float g, float b, float[] vertices, float nx, float ny, float nz,
                             float u0, float v0, float u1, float v1) {
        Vector3f saida = new Vector3f();
        Vector3f normal = matriz.transformDirection(nx, ny, nz, new Vector3f()).normalize();
        float[] us = {u0, u1, u1, u0}, vs = {v0, v0, v1, v1};
        for (int verticeIndex = 0; verticeIndex < 4; verticeIndex++) {
            float alturaLocal = raiz.transformPosition(vertices[verticeIndex * 3], vertices[verticeIndex * 3 + 1],
                    vertices[verticeIndex * 3 + 2], saida).y * altura;
            matriz.transformPosition(vertices[verticeIndex * 3], vertices[verticeIndex * 3 + 1], vertices[verticeIndex * 3 + 2], saida);
            consumer.m_5954_(saida.x, saida.y, saida.z, r, g, b, alfa, us[verticeIndex] / 64F, vs[verticeIndex] / 64F,
                    AtorDesenho.altura(alturaLocal), luz, normal.x, normal.y, normal.z);
        }
    }

    /**
     * This reads 0xRRGGBB and ignores any alpha byte. For example, 0x808080 gives about 0.502 per
     * channel.
     */
    private static float[] rgb(int cor) {
        return new float[]{((cor >> 16) & 0xFF) / 255F, ((cor >> 8) & 0xFF) / 255F, (cor & 0xFF) / 255F};
    }
}
