/*
 * Builds a two-row atlas of square tiles, five columns wide, from tinted image layers. compor
 * sizes the atlas and lays each layer into the top row of its column with camada. It writes glow
 * into the bottom row with acende, recolours the top row through tingir, and finally premultiplies
 * alpha with pesar. That order matters because pesar darkens colour by alpha, while tingir reads
 * luma from straight colour. vazio and centro later query the finished pixels using tile-local
 * fractions, u and v convert a column and fraction into atlas coordinates, and reduzir is a
 * standalone downscaler for oversized source images.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.visual.logica.Cor;

import java.util.Arrays;
import java.util.List;

public final class TinturaDuplo {

    /**
     * Column indices into the atlas; each column is one tile of side lado, and the top row holds
     * colour while the bottom row (offset by lado) holds glow written by acende and read by
     * centro.
     */
    public static final int CORPO = 0, PECAS = 1, PLANO = 2, MATERIAL = 3;
    public static final int MATERIAIS = 2;
    public static final int COLUNAS = 5;
    public static final int LINHAS = 2;

    /**
     * Alpha threshold out of 255 for a texel to count as solid: cutout layers, glow masks,
     * tingir's luma average, vazio and centro all ignore texels below it.
     */
    public static final int CORTE = 26;

    /**
     * Gradient stops and mix strength that compor passes to tingir.
     */
    public static final int ESCURO = 0x7A2204, MEIO = 0xFF7A1A, CLARO = 0xFFB860;
    public static final float FORCA = 0.84f;

    public static final int OLHO = 0xFFF6D8;
    public static final int OLHO_FORA = 0xFFA83A;
    public static final float OLHO_FORA_FORCA = 0.55f;
    /**
     * Fraction of RGB kept in a top-row texel when acende paints glow beneath it, so a channel of
     * 200 becomes 60.
     */
    public static final float OLHO_FUNDO = 0.30f;

    public final int lado;
    public final int largura;
    public final int altura;
    /**
     * ARGB pixels, row-major across the full atlas width; a texel sits at y * largura + coluna *
     * lado + x, with y below lado for the colour row.
     */
    public final int[] px;

    public TinturaDuplo(int tamanhoPedido) {
        // Only two sizes exist: a request up to 64 gives 64-pixel tiles and anything larger gives
        // 128, so the atlas is 320x128 or 640x256.
        this.lado = tamanhoPedido <= 64 ? 64 : 128;
        this.largura = this.lado * COLUNAS;
        this.altura = this.lado * LINHAS;
        this.px = new int[this.largura * this.altura];
    }

    public TinturaDuplo limpar() {
        Arrays.fill(this.px, 0);
        return this;
    }

    /**
     * Maps a fraction across one tile to an atlas-wide horizontal coordinate after clamping it to
     * 0..1; u(2, 0.5) gives 2.5 / 5 = 0.5.
     */
    public static float u(int coluna, float fracao) {
        float clampada = Math.max(0f, Math.min(1f, fracao));
        return (coluna + clampada) / (float) COLUNAS;
    }

    /**
     * Vertical counterpart that always lands in the top colour row: a fraction of 1 maps to 0.5.
     */
    public static float v(float fracao) {
        float clampada = Math.max(0f, Math.min(1f, fracao));
        return clampada / (float) LINHAS;
    }

    /**
     * One input layer for compor; luz and acende are the glow colour and strength, and a layer
     * whose acende is zero only contributes colour.
     */
    public record Camada(int coluna, int[] img, int w, int h,
                         int rgb, float alfa, boolean recorte, int luz, float acende) {}

    public static TinturaDuplo compor(List<Camada> camadas) {
        boolean texturaGrande = false;
        boolean temEmbaixo = false;
        for (Camada c : camadas) {
            if (c.img() == null) continue;
            // The large atlas is chosen only for a non-PECAS layer wider than 64; a wide PECAS
            // image is instead downsampled by amostra into 64-pixel tiles.
            texturaGrande |= c.w() > 64 && c.coluna() != PECAS;
            temEmbaixo |= c.coluna() == CORPO && c.recorte();
        }
        TinturaDuplo out = new TinturaDuplo(texturaGrande ? 128 : 64);
        // sem camada recortada no corpo, preenche o corpo com um cinza base
        if (!temEmbaixo) {
            // A single pixel is stretched by amostra over the whole tile as an opaque cutout.
            out.camada(CORPO, new int[]{0xFF8F8F8F}, 1, 1, 0xFFFFFF, 1f, true);
        }
        for (Camada c : camadas) {
            if (c.img() == null) continue;
            out.camada(c.coluna(), c.img(), c.w(), c.h(), c.rgb(), c.alfa(), c.recorte());
            // Glow reuses the layer's own image as its mask, coloured with luz.
            if (c.acende() > 0f)
                out.acende(c.coluna(), c.img(), c.w(), c.h(), c.luz(), c.acende());
        }
        out.tingir(ESCURO, MEIO, CLARO, FORCA);
        out.pesar();
        return out;
    }

    /**
     * Shrinks an image by one integer factor k, the smallest that brings both sides within tetoPx,
     * averaging each block with alpha weighting so clear pixels do not pull colour toward black.
     * With w = 300, h = 100 and tetoPx = 128, k = max(ceil(300/128), ceil(100/128)) = 3, giving
     * 100x33. The new size is written back into wh; when k is 1 the same array is returned and wh
     * is untouched.
     */
    public static int[] reduzir(int[] px, int[] wh, int tetoPx) {
        int w = wh[0], h = wh[1];
        int k = Math.max(1, Math.max((w + tetoPx - 1) / tetoPx,
                                     (h + tetoPx - 1) / tetoPx));
        if (k == 1) return px;
        int nw = Math.max(1, w / k);
        int nh = Math.max(1, h / k);
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                long r = 0, g = 0, b = 0, a = 0;
                int n = 0;
                int y0 = y * h / nh;
                int y1 = Math.max(y0 + 1, (y + 1) * h / nh);
                int x0 = x * w / nw;
                int x1 = Math.max(x0 + 1, (x + 1) * w / nw);
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        int c = px[sy * w + sx];
                        int pa = c >>> 24;
                        r += ((c >> 16) & 255) * (long) pa;
                        g += ((c >> 8) & 255) * (long) pa;
                        b += (c & 255) * (long) pa;
                        a += pa;
                        n++;
                    }
                }
                int cor;
                // A fully transparent block yields 0 rather than dividing by zero alpha.
                if (a == 0) {
                    cor = 0;
                } else {
                    // Alpha is the plain block mean, while colour is the alpha-weighted mean.
                    cor = (int) (a / n) << 24
                        | (int) (r / a) << 16
                        | (int) (g / a) << 8
                        | (int) (b / a);
                }
                out[y * nw + x] = cor;
            }
        }
        wh[0] = nw;
        wh[1] = nh;
        return out;
    }

    /**
     * Draws an image, stretched to one tile, over the top row of a column: each channel is scaled
     * by the tint tich, then the result goes over the existing pixel with source-over blending.
     * Invalid input or a non-positive layer alpha draws nothing, and alpha above 1 is capped at 1.
     */
    public void camada(int coluna, int[] img, int w, int h,
                       int tich, float alfaCamada, boolean recorte) {
        if (!vale(coluna, img, w, h) || alfaCamada <= 0f) return;
        int tr = Cor.r(tich), tg = Cor.g(tich), tb = Cor.b(tich);
        for (int y = 0; y < this.lado; y++) {
            for (int x = 0; x < this.lado; x++) {
                int cor = amostra(img, w, h, x, y);
                float a = (cor >>> 24) / 255f * Math.min(1f, alfaCamada);
                // Cutout layers are binary: anything below CORTE is skipped, anything else becomes
                // fully opaque.
                if (recorte) {
                    if (a * 255f < CORTE) continue;
                    a = 1f;
                } else {
                    // Straight layers skip near-invisible texels, about one step of 255.
                    if (a <= 0.004f) continue;
                }
                float rr = ((cor >> 16) & 255) * tr / 255f;
                float rg = ((cor >> 8) & 255) * tg / 255f;
                float rb = (cor & 255) * tb / 255f;
                int indice = y * this.largura + coluna * this.lado + x;
                int debaixo = this.px[indice];
                float ba = (debaixo >>> 24) / 255f;
                // Source-over: with a = 0.5 over an opaque pixel, novoA is 1 and k is 0.5, so the
                // colour lands halfway between the two.
                float novoA = a + ba * (1f - a);
                if (novoA <= 0f) continue;
                float k = a / novoA;
                int cimaR = (debaixo >> 16) & 255;
                int cimaG = (debaixo >> 8) & 255;
                int cimaB = debaixo & 255;
                this.px[indice] = cor(novoA,
                        mistura(cimaR, rr, k), mistura(cimaG, rg, k), mistura(cimaB, rb, k));
            }
        }
    }

    /**
     * Uses the image's solid texels as a mask to paint the glow colour into the bottom row of a
     * column, at 55% to 100% of intensidade depending on mask brightness. A texel is written only
     * when that strength reaches the alpha already there, so overlapping glows keep the strongest.
     * Each write also dims the matching top-row texel to OLHO_FUNDO of its colour, and repeated
     * writes to one texel dim it again.
     */
    public void acende(int coluna, int[] imgBranca, int w, int h,
                       int emissiva, float intensidade) {
        if (!vale(coluna, imgBranca, w, h) || intensidade <= 0f) return;
        for (int y = 0; y < this.lado; y++) {
            for (int x = 0; x < this.lado; x++) {
                int cor = amostra(imgBranca, w, h, x, y);
                if (cor >>> 24 < CORTE) continue;
                float nivel = 0.55f + 0.45f * luma(cor);

                int iPeca = ((y + this.lado) * this.largura) + coluna * this.lado + x;
                int peca = this.px[iPeca];
                float alfaPeca = Math.min(1f, intensidade) * nivel;
                if (alfaPeca < (peca >>> 24) / 255f) continue;
                this.px[iPeca] = cor(alfaPeca, Cor.r(emissiva), Cor.g(emissiva), Cor.b(emissiva));

                int iCorpo = (y * this.largura) + coluna * this.lado + x;
                int corpo = this.px[iCorpo];
                this.px[iCorpo] = cor(
                        (corpo >>> 24) / 255f,
                        ((corpo >> 16) & 255) * OLHO_FUNDO,
                        ((corpo >> 8) & 255) * OLHO_FUNDO,
                        (corpo & 255) * OLHO_FUNDO);
            }
        }
    }

    /**
     * Recolours every visible top-row texel of all columns through a dark-mid-light gradient,
     * keeping alpha. A gamma is picked so the average luma of solid CORPO texels maps to 0.5,
     * centring the gradient on the body's typical brightness.
     */
    public void tingir(int escuro, int meio, int claro, float forca) {
        double altas = 0;
        int n = 0;
        for (int y = 0; y < this.lado; y++)
            for (int x = 0; x < this.lado; x++) {
                int idx = y * this.largura + CORPO * this.lado + x;
                int c = this.px[idx];
                if (c >>> 24 < CORTE) continue;
                altas += luma(c);
                n++;
            }
        // With no solid body texel the mean defaults to 0.5, giving gamma 1; clamping to
        // 0.04..0.96 keeps the logarithm finite.
        double lumaPadrao = n == 0 ? 0.5 : Math.max(0.04, Math.min(0.96, altas / n));
        // Since mean^gamma = 0.5, a mean of 0.25 gives gamma 0.5 and lifts 0.25 to 0.5; the
        // 0.45..2.2 clamp limits the stretch on very dark or very light bodies.
        double gamma = Math.max(0.45, Math.min(2.2, Math.log(0.5) / Math.log(lumaPadrao)));
        float f = Math.max(0f, Math.min(1f, forca));
        for (int y = 0; y < this.lado; y++)
            for (int x = 0; x < this.largura; x++) {
                int idx = y * this.largura + x;
                int c = this.px[idx];
                if (c >>> 24 == 0) continue;
                float lu = (float) Math.pow(luma(c), gamma);
                // Below 0.5 the position between escuro and meio is lu * 2; above it, the position
                // between meio and claro is lu * 2 - 1.
                int cor = lu < 0.5f
                        ? Cor.mix(escuro, meio, lu * 2f)
                        : Cor.mix(meio, claro, lu * 2f - 1f);
                // forca sets how far the original colour moves toward the gradient colour.
                this.px[idx] = (c & 0xFF000000) | Cor.mix(c & 0xFFFFFF, cor, f);
            }
    }

    /**
     * Premultiplies colour by alpha in place, so alpha 128 turns a red of 200 into 100. Opaque and
     * fully clear texels need no change and are skipped, while running this twice would darken
     * partial texels again.
     */
    public void pesar() {
        for (int i = 0; i < this.px.length; i++) {
            int c = this.px[i];
            int a = c >>> 24;
            if (a == 255 || a == 0) continue;
            this.px[i] = (a << 24)
                    | (((c >> 16) & 255) * a / 255) << 16
                    | (((c >> 8) & 255) * a / 255) << 8
                    | ((c & 255) * a / 255);
        }
    }

    /**
     * Reports whether a rectangle of a column's top row, given as tile-local fractions in either
     * order, has no texel at or above CORTE.
     */
    public boolean vazio(int coluna, float u0, float v0, float u1, float v1) {
        int x0 = texel(Math.min(u0, u1), false);
        int x1 = texel(Math.max(u0, u1), true);
        int y0 = texel(Math.min(v0, v1), false);
        int y1 = texel(Math.max(v0, v1), true);
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                if (this.px[y * this.largura + coluna * this.lado + x] >>> 24 >= CORTE)
                    return false;
        return true;
    }

    /**
     * Finds the alpha-weighted centroid of solid glow texels in the bottom row, within the left
     * half of the rectangle when metade is negative and the right half otherwise, and writes it to
     * saida as tile-local fractions. Returns false and leaves saida unchanged when that half has
     * no solid texel.
     */
    public boolean centro(int coluna, float u0, float v0, float u1, float v1,
                          int metade, float[] saida) {
        float minU = Math.min(u0, u1), maxU = Math.max(u0, u1);
        float meioU = (minU + maxU) / 2f;
        int x0, x1;
        if (metade < 0) {
            x0 = texel(minU, false);
            x1 = texel(meioU, true);
        } else {
            x0 = texel(meioU, false);
            x1 = texel(maxU, true);
        }
        int y0 = texel(Math.min(v0, v1), false);
        int y1 = texel(Math.max(v0, v1), true);
        double peso = 0, sx = 0, sy = 0;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                int a = this.px[(y + this.lado) * this.largura + coluna * this.lado + x] >>> 24;
                if (a < CORTE) continue;
                peso += a;
                // The +0.5 places each texel at its centre, so one solid texel at x = 10 with
                // 64-pixel tiles gives 10.5 / 64.
                sx += (x + 0.5) * a;
                sy += (y + 0.5) * a;
            }
        if (peso <= 0) return false;
        saida[0] = (float) (sx / peso / this.lado);
        saida[1] = (float) (sy / peso / this.lado);
        return true;
    }

    /**
     * Converts a fraction to a texel index: a start edge floors, an end edge takes the last texel
     * before it, and the 0.001 nudge absorbs float error. With lado 64, 0.5 starts at texel 32 and
     * ends at texel 31, so adjacent ranges share no texel; results are clamped into the tile.
     */
    private int texel(float p, boolean teto) {
        int t = teto ? (int) Math.ceil(p * this.lado - 0.001f) - 1
                     : (int) Math.floor(p * this.lado + 0.001f);
        return Math.max(0, Math.min(this.lado - 1, t));
    }

    private static boolean vale(int coluna, int[] img, int w, int h) {
        // Requiring at least w*h pixels keeps amostra's indexing in bounds.
        return coluna >= 0 && coluna < COLUNAS && img != null && w > 0 && h > 0 && img.length >= w * h;
    }

    /**
     * Samples the source for texel (x, y) of one tile. A source under twice the tile size on both
     * axes gives the nearest pixel at the texel centre; otherwise up to 4x4 evenly spaced points
     * are averaged with alpha weighting, so a 256-wide source into 64-pixel tiles uses sw = 4.
     */
    private int amostra(int[] img, int w, int h, int x, int y) {
        int sw = Math.max(1, Math.min(4, w / this.lado));
        int sh = Math.max(1, Math.min(4, h / this.lado));
        if (sw == 1 && sh == 1) {
            int sx = Math.min(w - 1, (int) ((x + 0.5f) / this.lado * w));
            int sy = Math.min(h - 1, (int) ((y + 0.5f) / this.lado * h));
            return img[sy * w + sx];
        }
        float r = 0, g = 0, b = 0, a = 0;
        for (int j = 0; j < sh; j++)
            for (int i = 0; i < sw; i++) {
                float fx = (x + (i + 0.5f) / sw) / this.lado;
                float fy = (y + (j + 0.5f) / sh) / this.lado;
                int sx = Math.min(w - 1, (int) (fx * w));
                int sy = Math.min(h - 1, (int) (fy * h));
                int c = img[sy * w + sx];
                int pa = c >>> 24;
                r += ((c >> 16) & 255) * pa;
                g += ((c >> 8) & 255) * pa;
                b += (c & 255) * pa;
                a += pa;
            }
        // All-transparent samples return 0 instead of dividing by zero.
        if (a <= 0f) return 0;
        return cor(a / (sw * sh) / 255f, r / a, g / a, b / a);
    }

    private static float mistura(int atual, float alvo, float k) {
        return atual + (alvo - atual) * k;
    }

    private static int cor(float a, float r, float g, float b) {
        // Channels are rounded and clamped to 0..255 before packing, so blending overshoot cannot
        // spill into neighbouring bytes.
        return (c255(a * 255f) << 24) | (c255(r) << 16) | (c255(g) << 8) | c255(b);
    }

    private static int c255(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /**
     * Rec. 709 luma weights, giving a result in 0..1.
     */
    private static float luma(int cor) {
        return (0.2126f * ((cor >> 16) & 255)
                + 0.7152f * ((cor >> 8) & 255)
                + 0.0722f * (cor & 255)) / 255f;
    }
}
