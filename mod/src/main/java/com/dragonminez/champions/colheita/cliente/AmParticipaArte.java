package com.dragonminez.champions.colheita.cliente;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * A CHAMA em pixel art: atlas 8×1 de frames 16×24 (vezes a resolução), pintado em
 * código e registrado como textura dinâmica.
 *
 * <p>Os pixels nascem numéricos ({@link #pixels}) e só depois vão para um {@code NativeImage}.
 * Se a textura falhar, {@link #atlas} devolve null.</p>
 */
public final class AmParticipaArte {

    private AmParticipaArte() {
    }

    public static final int QF = 8;            // frames do atlas
    public static final int FW = 16, FH = 24;  // tamanho de CADA frame na resolução 1

    // rampa de cores (índices, 0 = mais escuro): do vermelho escuro ao branco quente
    static final int[] RAMPA = {0x6E1205, 0xB52A06, 0xE85A0C, 0xF7971A, 0xFFC93F, 0xFFECA6};

    public static final ResourceLocation ATLAS =
            new ResourceLocation("dragonminez", "amanhecer/participa/chama_atlas_1");
    /** A MESMA chama em 3×. */
    public static final ResourceLocation ATLAS3 =
            new ResourceLocation("dragonminez", "amanhecer/participa/chama_atlas_3");
    private static boolean feito1, feito3, falhou;

    /** O ATLAS DA CHAMA na resolução pedida (3 ou mais = 3×; o resto = 1×),
     * criado UMA VEZ por resolução; {@code null} se falhar. */
    public static ResourceLocation atlas(int escala) {
        if (falhou) return null;
        try {
            // Each resolution is built at most once. After any failure falhou stays set, and both
            // resolutions return null from then on.
            if (escala >= 3 ? !feito3 : !feito1) {
                NativeImage img = pintar(escala >= 3 ? 3 : 1);
                DynamicTexture t = new DynamicTexture(img);
                t.m_117960_(false, false);   // sem suavização nem mipmap
                Minecraft.m_91087_().m_91097_().m_118495_(escala >= 3 ? ATLAS3 : ATLAS, t);
                if (escala >= 3) feito3 = true; else feito1 = true;
            }
            return escala >= 3 ? ATLAS3 : ATLAS;
        } catch (RuntimeException | LinkageError fora) {
            falhou = true;
            AmCliente.LOG.warn("[Amanhecer/participa] o atlas da chama falhou: {}", fora.toString());
            return null;
        }
    }

    /** O frame para o tempo e a fase: 11 frames por segundo, deslocado pela fase. */
    public static int quadro(double tempo, double fase) {
        // Java % keeps the sign, so negative results are corrected below. Example: tempo 1, fase 0
        // gives floor(11) % 8 = 3.
        int q = (int) Math.floor(tempo * 11.0 + fase * 7.0) % QF;
        return q < 0 ? q + QF : q;
    }

    // ---- pintura ----

    /** O atlas 8×1 na escala dada, a partir de {@link #pixels(int)}. */
    static NativeImage pintar(int escala) {
        int fw = FW * escala, fh = FH * escala;
        NativeImage img = new NativeImage(fw * QF, fh, true);
        img.m_84997_(0, 0, fw * QF, fh, 0);   // fundo transparente
        int[][] px = pixels(escala);
        for (int y = 0; y < fh; y++) {
            for (int x = 0; x < fw * QF; x++) {
                int idx = px[y][x];
                if (idx < 0) continue;     // -1 = TRANSPARENTE
                int c = RAMPA[idx];
                // RGB → ABGR do NativeImage, opaco
                img.m_84988_(x, y, 0xFF000000 | (c & 0xFF) << 16 | (c & 0xFF00) | (c >> 16 & 0xFF));
            }
        }
        return img;
    }

    /**
     * O atlas 8×1 (FW·escala × FH·escala por frame) de ÍNDICES DE RAMPA (−1 = transparente):
     * cada frame é a chama numa fase do balanço, mais duas faíscas.
     */
    public static int[][] pixels(int escala) {
        int fw = FW * escala, fh = FH * escala;
        int[][] saida = new int[fh][fw * QF];
        for (int[] l : saida) Arrays.fill(l, -1);
        for (int f = 0; f < QF; f++) {
            // fi covers one full cycle in QF steps, and every sine uses whole multiples of fi, so
            // the shape after frame 7 flows back into frame 0.
            double fi = f / (double) QF * Math.PI * 2.0;
            // contorno: a ponta balança com a fase, a altura oscila e a largura afina pro topo
            for (int y = 0; y < fh; y++) {
                for (int x = 0; x < fw; x++) {
                    double v = 1.0 - (y + 0.5) / fh;                           // 0 = base, 1 = topo
                    double u = (x + 0.5) / fw * 2.0 - 1.0;
                    double sway = 0.17 * v * Math.sin(fi + v * 3.2) + 0.07 * v * Math.sin(2 * fi + v * 7.5);
                    double vv = v / (0.84 + 0.13 * Math.sin(fi + 1.0) + 0.03 * Math.sin(3 * fi));
                    if (vv >= 1) continue;                                     // acima da ponta
                    double extra = 0.92 * Math.pow(1 - vv, 0.62)               // meia-largura
                            * (0.6 + 0.4 * Math.sin(Math.min(1, vv * 2.4) * Math.PI * 0.5));
                    // The 0.02 floor keeps the half-width from reaching 0 near the tip, where the
                    // division would blow up.
                    double d = Math.abs(u - sway) / Math.max(0.02, extra);
                    if (d >= 1) continue;
                    double m = (1.0 - d) * (0.52 + 0.48 * (1 - vv))
                            * (1.0 - 0.5 * Math.abs(vv - 0.30));               // brilho
                    // Brightness thresholds give RAMPA indices 0..5; any new index must stay below
                    // RAMPA's length.
                    int idx = m > 0.56 ? 5 : m > 0.42 ? 4 : m > 0.30 ? 3 : m > 0.19 ? 2 : m > 0.085 ? 1 : 0;
                    saida[y][f * fw + x] = idx;
                }
            }
            // duas faíscas perto do topo
            int gx = (int) Math.round(fw / 2.0 + 3.4 * escala * Math.sin(fi * 2.0 + 1.3));
            // (f·3) % 8 and (f·5+2) % 8 each visit all 8 heights once across the 8 frames.
            int gy = (int) Math.round(escala * (1.0 + (f * 3) % 8 * 0.45));
            // Sparks are written after the flame and overwrite its pixels.
            preencher(saida, f * fw + gx, gy, escala, 2 * escala, 2, f * fw, fw);
            int wx = (int) Math.round(fw / 2.0 - 3 * escala * Math.sin(fi + 0.4));
            int wy = (int) Math.round(escala * (2.0 + ((f * 5 + 2) % 8) * 0.40));
            preencher(saida, f * fw + wx, wy, escala, escala, 1, f * fw, fw);
        }
        return saida;
    }

    /** Retângulo de pixels (clipado ao atlas) no índice de rampa {@code idx}. */
    static void preencher(int[][] o, int x0, int y0, int w, int h, int idx, int quadroX, int fw) {
        for (int y = Math.max(0, y0); y < Math.min(o.length, y0 + h); y++) {
            for (int x = Math.max(0, x0); x < Math.min(o[0].length, x0 + w); x++) {
                o[y][x] = idx;
            }
        }
    }
}
// fim do AmParticipaArte
