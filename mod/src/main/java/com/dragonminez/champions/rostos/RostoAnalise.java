package com.dragonminez.champions.rostos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Analisa as camadas de um rosto e extrai, por lado, a abertura do olho, a íris
 * e a cor da esclera. O conjunto vem já normalizado para um tamanho comum.
 */
public final class RostoAnalise {
    public static final int MASCARA = 0;
    public static final int IRIS = 1;
    public static final int LINHA = 2;

    public static final class Lado {
        public boolean tem;
        public int ex0, ey0, ex1, ey1;             // caixa do olho em px (fim exclusivo)
        // Amostras em x com duas colunas extras em cada ponta, planas na altura média.
        public int n;
        public float[] xs, top, bot, cilio, cilioBaixo, dentro;
        public boolean temIris, irisEhOlho;        // irisEhOlho: a íris cobre quase toda a abertura
        public float irisX, irisY, irisR;          // centro e raio da íris em px
        public int esclera = 0xFFF4F4F4;         // cor média da esclera
        // Limites de deslocamento da íris dentro do olho.
        public float gxMin, gxMax, gyMin, gyMax;
    }

    public static final class Resultado {
        public int w, h;
        // Caixa do rosto em px.
        public float fx0, fy0, fx1, fy1;
        public float centro;                       // x do centro do rosto (px)
        public boolean pixel;                      // rosto pequeno (<= 32 px): pixel art
        public boolean ok;
        public boolean linhaSintetica;             // sem traço real: a linha deve ser sintetizada
        public float linhaEsp;                   // largura-alvo do cílio (px) p/ síntese
        public int corLinha = 0xFF181010;        // cor dos cílios
        // 0 = metade esquerda da imagem, 1 = metade direita.
        public final Lado[] lados = {new Lado(), new Lado()};
        // Recortes das camadas de máscara, colados num atlas.
        public int atlasW, atlasH;
        public int[] atlas;                    // ARGB
        public int[][][] recorte;               // recorte[índiceDaCamada][lado] = {atlasX, atlasY, x, y, w, h}
        public int[][][] sprite;                // disco da íris, mesmo formato de recorte
        public int[] papeis;                    // cópia dos papéis das camadas
        public int[] spriteApos;                // por camada: bits dos lados cujo sprite vem depois dela
        public int brancoX, brancoY;            // pixel branco no atlas
    }

    private RostoAnalise() {}

    /**
     * Luma with the usual 0.299/0.587/0.114 weights, scaled to 0..1.
     */
    static float lum(int p) { return (0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF)) / 255f; }
    /**
     * The unsigned shift gives alpha as 0..255.
     */
    static int alfa(int p) { return p >>> 24; }

    /**
     * Analisa o rosto de um conjunto JÁ normalizado para {@code w x h}.
     */
    public static Resultado analisar(int[][] camadas, int[] papeis, int w, int h,
                                     float[] rosto) {
        final Resultado r = analisar(camadas, papeis, w, h, rosto, false);
        if (r.ok) {
            return r;
        }
        // Sem olho encontrado: tenta de novo contando todo pixel opaco da máscara
        // como abertura.
        return analisar(camadas, papeis, w, h, rosto, true);
    }

    private static Resultado analisar(int[][] camadas, int[] papeis, int w, int h,
                                      float[] rosto, boolean tintaEhOlho) {
        final Resultado r = new Resultado();
        r.w = w; r.h = h;
        r.fx0 = rosto[0]; r.fy0 = rosto[1]; r.fx1 = rosto[2]; r.fy1 = rosto[3];
        r.centro = (rosto[0] + rosto[2]) / 2f;
        // Rostos de até 32 px de largura são tratados como pixel art.
        r.pixel = (rosto[2] - rosto[0]) <= 32f;
        final int n = camadas.length;
        r.papeis = papeis.clone();

        // Mapa da abertura do olho: íris e máscara clara.
        final boolean[] dentro = new boolean[w * h];
        // The face box is clamped to the image, floor at the start and ceil at the exclusive end.
        final int fx0 = Math.max(0, (int) rosto[0]), fy0 = Math.max(0, (int) rosto[1]);
        final int fx1 = Math.min(w, (int) Math.ceil(rosto[2])), fy1 = Math.min(h, (int) Math.ceil(rosto[3]));
        for (int y = fy0; y < fy1; y++) for (int x = fx0; x < fx1; x++) {
            final int i = y * w + x;
            boolean d = false;
            for (int k = 0; k < n && !d; k++) {
                final int a = camadas[k][i];
                // Throughout, a pixel counts as opaque only above alpha 100.
                if (alfa(a) <= 100) continue;
                if (papeis[k] == IRIS) d = true;
                else if (papeis[k] == MASCARA)
                    // Segunda tentativa: todo pixel opaco da máscara conta; senão só a esclera clara.
                    d = tintaEhOlho || lum(a) > 0.20f;
            }
            dentro[i] = d;
        }

        // The rounded centre splits the sides: left is [fx0, metade), right is [metade, fx1).
        final int metade = Math.round(r.centro);
        // Fora da pixel art, une à abertura a região fechada em volta da íris.
        for (int s = 0; s < 2 && !r.pixel; s++) {
            final int x0 = s == 0 ? fx0 : Math.round(r.centro), x1 = s == 0 ? Math.round(r.centro) : fx1;
            int area = 0, clara = 0; long sx = 0, sy = 0;
            for (int y = fy0; y < fy1; y++) for (int x = x0; x < x1; x++) {
                final int i = y * w + x;
                boolean iris = false, mascara = false;
                for (int k = 0; k < n; k++) {
                    final int p = camadas[k][i];
                    if (alfa(p) <= 100) continue;
                    if (papeis[k] == IRIS) iris = true;
                    else if (papeis[k] == MASCARA && lum(p) > 0.20f) mascara = true;
                }
                if (iris) { area++; sx += x; sy += y; }
                else if (mascara) clara++;
            }
            if (area == 0) continue;
            final int cx = (int) (sx / area), cy = (int) (sy / area);
            // Componente conexa da máscara aberta que contém o centro da íris.
            final int k = Math.max(2, Math.round((fx1 - fx0) * 0.012f));
            final boolean[] cheio = abrir(camadas, papeis, w, x0, x1, fy0, fy1, k);
            final int W = x1 - x0, H = fy1 - fy0;
            // The iris centroid can fall outside the opened mask, for example with a ring-shaped
            // iris; then this half is left unchanged.
            if (cx < x0 || cx >= x1 || !cheio[(cy - fy0) * W + (cx - x0)]) continue;
            // Each pixel enters the queue at most once because vis is set on enqueue, so W*H slots
            // are enough.
            final int[] fila = new int[W * H]; final boolean[] vis = new boolean[W * H];
            int cab = 0, cau = 0; fila[cau++] = (cy - fy0) * W + (cx - x0); vis[fila[0]] = true;
            double somaLum = 0;
            while (cab < cau) {
                final int i = fila[cab++];
                final int ix = i % W, iy = i / W; float lm = 0;
                // Soma da luminância da máscara para rejeitar regiões claras.
                for (int c = 0; c < n; c++) {
                    final int p = camadas[c][(iy + fy0) * w + ix + x0];
                    if (papeis[c] == MASCARA && alfa(p) > 100) lm = Math.max(lm, lum(p));
                }
                somaLum += lm;
                for (int v = 0; v < 4; v++) {
                    final int nx = ix + (v == 0 ? 1 : v == 1 ? -1 : 0), ny = iy + (v == 2 ? 1 : v == 3 ? -1 : 0);
                    if (nx < 0 || ny < 0 || nx >= W || ny >= H) continue;
                    final int j = ny * W + nx;
                    if (!vis[j] && cheio[j]) { vis[j] = true; fila[cau++] = j; }
                }
            }
            // Rejeita componentes pequenas, grandes ou claras demais.
            if (cau < area * 1.2f || cau > area * 16f || somaLum / cau > 0.30) continue;
            for (int q = 0; q < cau; q++) {
                final int i = fila[q], ix = i % W, iy = i / W;
                dentro[(iy + fy0) * w + ix + x0] = true;
            }
        }

        // Preenche por coluna o vão entre o primeiro e o último pixel de abertura
        // em volta da íris.
        for (int s = 0; s < 2; s++) {
            if (r.pixel) break;
            final int x0 = s == 0 ? fx0 : metade, x1 = s == 0 ? metade : fx1;
            int ix0 = Integer.MAX_VALUE, ix1 = -1, iy0 = Integer.MAX_VALUE, iy1 = -1;
            for (int k = 0; k < n; k++) if (papeis[k] == IRIS)
                for (int y = fy0; y < fy1; y++) for (int x = x0; x < x1; x++) if (alfa(camadas[k][y * w + x]) > 100) {
                    ix0 = Math.min(ix0, x); ix1 = Math.max(ix1, x); iy0 = Math.min(iy0, y); iy1 = Math.max(iy1, y);
                }
            if (ix1 < 0) continue;
            // The margin is a quarter of the iris height, minimum 2; a 20 px tall iris gives 5.
            final int folga = Math.max(2, (iy1 - iy0) / 4);
            final int ya = Math.max(fy0, iy0 - folga), yb = Math.min(fy1 - 1, iy1 + folga);
            for (int x = Math.max(x0, ix0 - folga); x <= Math.min(x1 - 1, ix1 + folga); x++) {
                int primeiro = -1, ultimo = -1;
                for (int y = ya; y <= yb; y++) if (dentro[y * w + x]) { if (primeiro < 0) primeiro = y; ultimo = y; }
                // Fills the column from its first to its last opening pixel, closing gaps such as
                // a pupil.
                for (int y = primeiro; primeiro >= 0 && y <= ultimo; y++) dentro[y * w + x] = true;
            }
        }

        for (int s = 0; s < 2; s++)
            lado(r, r.lados[s], camadas, papeis, dentro, w,
                 s == 0 ? fx0 : metade, s == 0 ? metade : fx1, fy0, fy1, s);
        r.ok = r.lados[0].tem || r.lados[1].tem;
        // On failure recorte, sprite, atlas and spriteApos stay null.
        if (!r.ok) return r;
        // This order matters: cilios reads the top and bot curves from lado, and derivar uses the
        // sclera colour.
        cilios(r, camadas, papeis);
        derivar(r, camadas, papeis);
        // Camada depois da qual o sprite da íris de cada lado é desenhado.
        r.spriteApos = new int[n];
        for (int s = 0; s < 2; s++) {
            final int x0 = s == 0 ? fx0 : metade, x1 = s == 0 ? metade : fx1;
            int depois = -1;
            for (int k = 0; k < n; k++) {
                if (r.sprite[k] != null && r.sprite[k][s] != null) {
                    depois = k;
                    break;
                }
            }
            if (depois < 0) continue;
            // Move the sprite below no iris layer: take the last IRIS layer with any opaque pixel
            // in this half if it comes later than the first sprite layer.
            for (int k = 0; k < n; k++) {
                if (papeis[k] != IRIS) continue;
                boolean cobre = false;
                for (int y = fy0; y < fy1 && !cobre; y++)
                    for (int x = x0; x < x1 && !cobre; x++)
                        cobre = alfa(camadas[k][y * w + x]) > 100;
                if (cobre) depois = Math.max(depois, k);
            }
            // One bit per side (1 = left half, 2 = right half), set on the layer after which that
            // side's sprite is drawn.
            r.spriteApos[depois] |= 1 << s;
        }
        return r;
    }

    private static void lado(Resultado r, Lado L, int[][] camadas, int[] papeis, boolean[] dentro,
                             int w, int x0, int x1, int y0, int y1, int s) {
        final int W = x1 - x0, H = y1 - y0;
        if (W <= 0 || H <= 0) return;
        // Zero means unvisited; component ids start at 1.
        final int[] marca = new int[W * H];
        final int[] fila = new int[W * H];
        int melhor = 0, melhorId = 0, id = 0;
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            if (!dentro[(y + y0) * w + x + x0] || marca[y * W + x] != 0) continue;
            id++;
            int cab = 0, cau = 0, area = 0;
            fila[cau++] = y * W + x; marca[y * W + x] = id;
            while (cab < cau) {
                final int i = fila[cab++]; area++;
                final int ix = i % W, iy = i / W;
                for (int v = 0; v < 4; v++) {
                    final int nx = ix + (v == 0 ? 1 : v == 1 ? -1 : 0), ny = iy + (v == 2 ? 1 : v == 3 ? -1 : 0);
                    if (nx < 0 || ny < 0 || nx >= W || ny >= H) continue;
                    final int j = ny * W + nx;
                    if (marca[j] != 0 || !dentro[(ny + y0) * w + nx + x0]) continue;
                    marca[j] = id; fila[cau++] = j;
                }
            }
            // Keep the largest component; on a tie the first one found stays.
            if (area > melhor) { melhor = area; melhorId = id; }
        }
        // Minimum eye area: 2 px in pixel art, 40 px otherwise.
        if (melhor < (r.pixel ? 2 : 40)) return;

        int ex0 = Integer.MAX_VALUE, ex1 = -1, ey0 = Integer.MAX_VALUE, ey1 = -1;
        final int[] top = new int[W], bot = new int[W];
        java.util.Arrays.fill(top, Integer.MAX_VALUE); java.util.Arrays.fill(bot, -1);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) if (marca[y * W + x] == melhorId) {
            ex0 = Math.min(ex0, x); ex1 = Math.max(ex1, x);
            ey0 = Math.min(ey0, y); ey1 = Math.max(ey1, y);
            top[x] = Math.min(top[x], y); bot[x] = Math.max(bot[x], y);
        }
        L.tem = true;
        // Converted to image coordinates with exclusive ends.
        L.ex0 = ex0 + x0; L.ex1 = ex1 + x0 + 1; L.ey0 = ey0 + y0; L.ey1 = ey1 + y0 + 1;
        // Pixel art takes one sample per eye column, otherwise 10 intervals; nb adds two padding
        // samples at each end, so 10 intervals give 15 samples with the real ones at indices 2 to
        // 12.
        final int dentroN = r.pixel ? L.ex1 - L.ex0 : 10, nb = dentroN + 1 + 4;
        L.n = nb; L.xs = new float[nb]; L.top = new float[nb]; L.bot = new float[nb];
        L.cilio = new float[nb]; L.cilioBaixo = new float[nb]; L.dentro = new float[nb];
        final float ew = L.ex1 - L.ex0, eh = L.ey1 - L.ey0;
        final float cunha = r.pixel ? 1f : Math.max(2f, ew * 0.30f);
        final boolean interiorDaDireita = s == 0;

        for (int k = 0; k <= dentroN; k++) {
            final float xb = L.ex0 + ew * k / dentroN;
            float t = Float.MAX_VALUE, b = -1f;
            if (r.pixel) {
                // In pixel art k runs up to the eye width, one column past the last, so it is
                // clamped to the last column.
                final int q = Math.min(ex1, ex0 + k);
                if (bot[q] >= 0) { t = top[q] + y0; b = bot[q] + y0 + 1; }
            } else {
                // Extremos das colunas numa janela em volta da amostra.
                final int janela = Math.max(1, Math.round(ew / dentroN / 2f));
                final int c = Math.round(xb) - x0;
                for (int q = c - janela; q <= c + janela; q++)
                    if (q >= ex0 && q <= ex1 && bot[q] >= 0) {
                        t = Math.min(t, top[q] + y0); b = Math.max(b, bot[q] + y0 + 1);
                    }
            }
            // No opening column near the sample: collapse to a zero-height point at the eye's mid
            // height.
            if (b < 0) { t = (L.ey0 + L.ey1) / 2f; b = t; }
            L.xs[k + 2] = xb; L.top[k + 2] = t; L.bot[k + 2] = b;
        }

        // Pontas planas na altura média das colunas extremas.
        final float meioE = (L.top[2] + L.bot[2]) / 2f, meioD = (L.top[nb - 3] + L.bot[nb - 3]) / 2f;
        // Padding runs flat from the half's edge to a wedge beside the eye, clamped so it never
        // leaves the half.
        L.xs[1] = Math.max(x0, L.ex0 - cunha);
        L.bot[1] = meioE; L.top[1] = meioE; L.xs[0] = x0; L.bot[0] = meioE; L.top[0] = meioE;
        L.xs[nb - 2] = Math.min(x1, L.ex1 + cunha);
        L.bot[nb - 2] = meioD; L.top[nb - 2] = meioD; L.xs[nb - 1] = x1;
        L.bot[nb - 1] = meioD; L.top[nb - 1] = meioD;
        // Keep xs strictly increasing at the ends when the wedge is clamped onto the half's edge.
        if (L.xs[1] <= L.xs[0]) L.xs[1] = L.xs[0] + 0.001f;
        if (L.xs[nb - 1] <= L.xs[nb - 2]) L.xs[nb - 1] = L.xs[nb - 2] + 0.001f;

        final float cx = (L.ex0 + L.ex1) / 2f;
        for (int k = 0; k < nb; k++) {
            // Offset from the eye centre as a fraction of eye width, clamped to ±0.5 and signed so
            // positive points toward the face centre.
            final float d = Math.max(-0.5f, Math.min(0.5f, (L.xs[k] - cx) / Math.max(1f, ew)));
            L.dentro[k] = interiorDaDireita ? d : -d;
        }
        double sx = 0, sy = 0; int cnt = 0;
        int ix0 = Integer.MAX_VALUE, ix1 = -1, iy0 = Integer.MAX_VALUE, iy1 = -1;
        for (int k = 0; k < camadas.length; k++) {
            if (papeis[k] != IRIS) continue;
            for (int y = y0; y < y0 + H; y++) for (int x = x0; x < x1; x++)
                if (alfa(camadas[k][y * w + x]) > 100) {
                    sx += x + 0.5; sy += y + 0.5; cnt++;
                    ix0 = Math.min(ix0, x); ix1 = Math.max(ix1, x);
                    iy0 = Math.min(iy0, y); iy1 = Math.max(iy1, y);
                }
        }
        if (cnt > 0) {
            L.temIris = true;
            // Centro e raio pela caixa da íris.
            L.irisX = (ix0 + ix1 + 1) / 2f; L.irisY = (iy0 + iy1 + 1) / 2f;
            // The radius is half the larger side of the iris box: a 12x16 box gives 8.
            L.irisR = Math.max(ix1 - ix0 + 1, iy1 - iy0 + 1) / 2f;
        }

        if (L.temIris) {
            int irisArea = 0, eArea = 0;
            for (int y = L.ey0; y < L.ey1; y++) for (int x = L.ex0; x < L.ex1; x++) {
                if (!dentro[y * w + x]) continue;
                eArea++;
                for (int k = 0; k < camadas.length; k++)
                    if (papeis[k] == IRIS && alfa(camadas[k][y * w + x]) > 100) { irisArea++; break; }
            }
            // Marked when iris pixels make up at least 70% of the opening, e.g. 70 of 100.
            L.irisEhOlho = eArea > 0 && irisArea >= eArea * 0.7f;
        }
        if (L.temIris && !L.irisEhOlho) {
            if (r.pixel) {
                // Pixel art: whole-pixel range that keeps the iris box inside the eye box;
                // vertical limits stay 0.
                L.gxMin = Math.min(0, L.ex0 - ix0); L.gxMax = Math.max(0, L.ex1 - (ix1 + 1));
            } else {
                final float rr = L.irisR;
                // The centre may move until it is 0.8r from the sides, 0.55r from the top and
                // 0.75r from the bottom, with vertical travel scaled by 0.7; min and max with 0
                // keep the rest position inside the range.
                L.gxMin = Math.min(0, L.ex0 + 0.8f * rr - L.irisX);
                L.gxMax = Math.max(0, L.ex1 - 0.8f * rr - L.irisX);
                L.gyMin = Math.min(0, L.ey0 + 0.55f * rr - L.irisY) * 0.7f;
                L.gyMax = Math.max(0, L.ey1 - 0.75f * rr - L.irisY) * 0.7f;
            }
        }

        // Cor da esclera: média da máscara opaca na abertura, fora da íris.
        long rr = 0, gg = 0, bb = 0; int m = 0;
        for (int k = 0; k < camadas.length; k++) {
            if (papeis[k] != MASCARA) continue;
            for (int y = L.ey0; y < L.ey1; y++) for (int x = L.ex0; x < L.ex1; x++)
                if (dentro[y * w + x] &&
                        (!L.temIris || !(Math.hypot(x + 0.5 - L.irisX, y + 0.5 - L.irisY) < L.irisR * 1.3 + 1))) {
                    final int p = camadas[k][y * w + x];
                    if (alfa(p) < 200) continue;
                    rr += (p >> 16) & 0xFF; gg += (p >> 8) & 0xFF; bb += p & 0xFF; m++;
                }
        }
        // If no pixel qualifies, the default sclera colour stays.
        if (m > 0) L.esclera = 0xFF000000 | ((int)(rr / m) << 16) | ((int)(gg / m) << 8) | (int)(bb / m);
    }

    /**
     * Mede os cílios acima e abaixo de cada amostra, a cor média da linha e decide
     * se a linha deve ser sintetizada.
     */
    private static void cilios(Resultado r, int[][] camadas, int[] papeis) {
        if (r.pixel) { r.linhaSintetica = true; r.linhaEsp = 1f; return; }
        float soma = 0; int cont = 0; float somaB = 0; int contB = 0;
        long cr = 0, cg = 0, cb = 0; int cc = 0;
        for (Lado L : r.lados) {
            if (!L.tem) continue;
            for (int k = 2; k < L.n - 2; k++) {
                // The last real sample sits on the exclusive right edge of the eye, so it moves
                // one column left to stay inside.
                final int x = Math.min(r.w - 1, Math.max(0, Math.round(L.xs[k]) - (k == L.n - 3 ? 1 : 0)));
                // The upper scan starts one row above the top; the lower one starts at bot, which
                // is already the first row below the opening.
                L.cilio[k] = corrida(r, camadas, papeis, x, Math.round(L.top[k]) - 1, -1);
                L.cilioBaixo[k] = corrida(r, camadas, papeis, x, Math.round(L.bot[k]), 1);
                // The mean leaves out the two outermost real samples at each end, where the
                // corners curve.
                if (k > 3 && k < L.n - 4) {
                    soma += L.cilio[k]; cont++;
                    somaB += L.cilioBaixo[k]; contB++;
                }
                // Cor da linha: pixels escuros da máscara logo acima do topo.
                final int y = Math.round(L.top[k]) - 2;
                if (y >= 0) {
                    for (int c = 0; c < camadas.length; c++) {
                        final int p = camadas[c][y * r.w + x];
                        if (papeis[c] != MASCARA || alfa(p) <= 200 || lum(p) >= 0.35f) continue;
                        cr += (p >> 16) & 0xFF; cg += (p >> 8) & 0xFF; cb += p & 0xFF; cc++;
                    }
                }
            }
        }
        final float med = cont == 0 ? 0 : soma / cont;
        float medB = contB == 0 ? 0 : somaB / contB;
        if (cc > 0) r.corLinha = 0xFF000000 | ((int) (cr / cc) << 16) | ((int) (cg / cc) << 8) | (int) (cb / cc);
        // Limita os comprimentos pela média e pela altura do olho.
        for (Lado L : r.lados) {
            if (!L.tem) continue;
            for (int k = 2; k < L.n - 2; k++) {
                // With a mean of 5 and an eye 30 px tall, the cap is min(7, 6) = 6.
                L.cilio[k] = Math.min(L.cilio[k], Math.min(Math.max(2f, med * 1.4f), Math.max(2f, (L.ey1 - L.ey0) * 0.2f)));
                L.cilioBaixo[k] = Math.min(L.cilioBaixo[k], Math.max(1f, medB * 1.6f));
            }
            // Pontas: cílio superior um pouco mais longo que a amostra vizinha.
            L.cilio[1] = L.cilio[0] = L.cilio[2] * 1.15f;
            L.cilio[L.n - 2] = L.cilio[L.n - 1] = L.cilio[L.n - 3] * 1.15f;
            L.cilioBaixo[1] = L.cilioBaixo[0] = L.cilioBaixo[2];
            L.cilioBaixo[L.n - 2] = L.cilioBaixo[L.n - 1] = L.cilioBaixo[L.n - 3];
        }
        // Sintética quando a média é curta para a altura média dos olhos.
        {
            float eh = 0; int ne = 0;
            for (Lado L : r.lados) if (L.tem) { eh += L.ey1 - L.ey0; ne++; }
            eh = ne == 0 ? 8f : eh / ne;
            r.linhaSintetica = med < Math.max(2f, eh * 0.05f);
            // For eyes 40 px tall and a mean of 6 this gives max(4, min(5.4, 8.8)) = 5.4.
            r.linhaEsp = Math.max(Math.max(2f, eh * 0.10f), Math.min(med * 0.9f, eh * 0.22f));
        }
    }

    private static float corrida(Resultado r, int[][] camadas, int[] papeis, int x, int y, int passo) {
        int run = 0, buraco = 0;
        // The scan stops at the image edge or after h/6 rows; a start outside the image returns 0.
        for (int yy = y; yy >= 0 && yy < r.h && run + buraco < r.h / 6; yy += passo) {
            boolean escuro = false;
            for (int c = 0; c < camadas.length && !escuro; c++) {
                final int p = camadas[c][yy * r.w + x];
                escuro = papeis[c] != IRIS && alfa(p) > 100 && lum(p) < 0.35f;
            }
            // One light row between dark ones is counted into the run; a light row at the end is
            // not.
            if (escuro) { run += 1 + buraco; buraco = 0; }
            else if (++buraco > 1) break; // dois vãos seguidos: fim
        }
        return run;
    }

    /**
     * Recorta cada camada de máscara por lado, separando o disco da íris, e monta
     * o atlas.
     */
    private static void derivar(Resultado r, int[][] camadas, int[] papeis) {
        final int n = camadas.length;
        r.recorte = new int[n][][]; r.sprite = new int[n][][];
        final int[][][] imgRec = new int[n][2][], imgSpr = new int[n][2][], caixa = new int[n][2][];
        // The atlas starts with a 2x2 white block; each cut-out and sprite then takes its width
        // plus a one-column gap.
        int largura = 2, altura = 2;
        for (int k = 0; k < n; k++) {
            if (papeis[k] != MASCARA) continue;
            r.recorte[k] = new int[2][]; r.sprite[k] = new int[2][];
            for (int s = 0; s < 2; s++) {
                final Lado L = r.lados[s];
                if (!L.tem) continue;
                // The cut-out box is the eye box with a 1 px margin, clamped to the image.
                final int cx0 = Math.max(0, L.ex0 - 1), cx1 = Math.min(r.w, L.ex1 + 1);
                final int cy0 = Math.max(0, L.ey0 - 1), cy1 = Math.min(r.h, L.ey1 + 1);
                final int cw = cx1 - cx0, ch = cy1 - cy0;
                final int[] rec = new int[cw * ch], spr = new int[cw * ch];
                int cobre = 0, area = 0; boolean temSprite = false;
                // Raio do disco da íris, um pouco maior que a íris.
                final float rd = L.temIris ? L.irisR * 1.16f + Math.max(1f, L.irisR * 0.1f) : -1f;
                for (int y = cy0; y < cy1; y++) for (int x = cx0; x < cx1; x++) {
                    final int p = camadas[k][y * r.w + x];
                    final boolean dentroAbertura = abertura(r, L, x + 0.5f, y + 0.5f);
                    if (dentroAbertura) {
                        area++;
                        if (alfa(p) > 100) cobre++;
                    }
                    final boolean disco = dentroAbertura && rd > 0
                            && Math.hypot(x + 0.5 - L.irisX, y + 0.5 - L.irisY) <= rd;
                    final int i = (y - cy0) * cw + (x - cx0);
                    // Each pixel goes to exactly one image: inside the disc it goes only to the
                    // sprite, so the cut-out keeps a transparent hole there.
                    if (disco) {
                        if (alfa(p) > 0) {
                            spr[i] = p;
                            temSprite = true;
                        }
                    } else {
                        rec[i] = p;
                    }
                }
                // Máscara que cobre ao menos metade da abertura: completa os pixels
                // translúcidos da abertura com a esclera.
                if (area > 0 && cobre * 2 >= area) {
                    final int esclera = L.esclera;
                    for (int y = cy0; y < cy1; y++) for (int x = cx0; x < cx1; x++) {
                        final int i = (y - cy0) * cw + (x - cx0);
                        // Disc pixels were left at zero in rec, so this also fills the hole behind
                        // the iris with the sclera colour, not only the translucent edge pixels.
                        if (abertura(r, L, x + 0.5f, y + 0.5f) && alfa(rec[i]) < 250)
                            rec[i] = sobre(rec[i], esclera);
                    }
                }
                imgRec[k][s] = rec;
                caixa[k][s] = new int[]{cx0, cy0, cw, ch};
                if (temSprite) imgSpr[k][s] = spr;
                largura += cw + 1 + (temSprite ? cw + 1 : 0);
                altura = Math.max(altura, ch);
            }
        }
        r.atlasW = largura; r.atlasH = altura; r.atlas = new int[largura * altura];
        // The white block in the top-left corner needs the atlas to be at least 2x2, hence the
        // starting sizes of 2.
        r.atlas[0] = r.atlas[1] = r.atlas[largura] = r.atlas[largura + 1] = 0xFFFFFFFF;
        r.brancoX = 0; r.brancoY = 0;
        // Column 2 is the gap after the white block.
        int ax = 3;
        for (int k = 0; k < n; k++) {
            if (r.recorte[k] == null) continue;
            for (int s = 0; s < 2; s++) {
                final int[] cx = caixa[k][s];
                if (cx == null) continue;
                colar(r, imgRec[k][s], cx[2], cx[3], ax);
                // Format {atlasX, atlasY, x, y, w, h}, matching the sprite entries.
                r.recorte[k][s] = new int[]{ax, 0, cx[0], cx[1], cx[2], cx[3]};
                ax += cx[2] + 1;
                if (imgSpr[k][s] != null) {
                    colar(r, imgSpr[k][s], cx[2], cx[3], ax);
                    r.sprite[k][s] = new int[]{ax, 0, cx[0], cx[1], cx[2], cx[3]};
                    ax += cx[2] + 1;
                }
            }
        }
    }

    // Abertura morfológica das camadas opacas que não são linha: erosão seguida de
    // dilatação, com caixa separável e contagem em janela deslizante.
    static boolean[] abrir(int[][] camadas, int[] papeis, int w, int x0, int x1, int y0, int y1, int k) {
        final int W = x1 - x0, H = y1 - y0;
        final boolean[] op = new boolean[W * H];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++)
            for (int c = 0; c < camadas.length && !op[y * W + x]; c++)
                op[y * W + x] = papeis[c] != LINHA
                        && alfa(camadas[c][(y + y0) * w + x + x0]) > 100;
        // Erosion then dilation drops any opaque shape narrower than 2k+1 px, such as thin
        // strokes.
        final boolean[] er = caixa(op, W, H, k, true);
        return caixa(er, W, H, k, false);
    }

    private static boolean[] caixa(boolean[] in, int W, int H, int k, boolean erosao) {
        final boolean[] tmp = new boolean[W * H], out = new boolean[W * H];
        for (int y = 0; y < H; y++) {
            int cont = 0;
            // Starting at -k primes the running count with the first k pixels before the first
            // output position.
            for (int x = -k; x < W; x++) {
                if (x + k < W && in[y * W + x + k]) cont++;
                if (x - k - 1 >= 0 && in[y * W + x - k - 1]) cont--;
                if (x >= 0) {
                    final int tam = Math.min(W - 1, x + k) - Math.max(0, x - k) + 1;
                    // Na erosão, a janela cortada pela borda conta como vazia.
                    tmp[y * W + x] = erosao ? cont == tam && tam == 2 * k + 1 : cont > 0;
                }
            }
        }
        for (int x = 0; x < W; x++) {
            int cont = 0;
            for (int y = -k; y < H; y++) {
                if (y + k < H && tmp[(y + k) * W + x]) cont++;
                if (y - k - 1 >= 0 && tmp[(y - k - 1) * W + x]) cont--;
                if (y >= 0) {
                    final int tam = Math.min(H - 1, y + k) - Math.max(0, y - k) + 1;
                    out[y * W + x] = erosao ? cont == tam && tam == 2 * k + 1 : cont > 0;
                }
            }
        }
        return out;
    }

    /** Testa se o ponto está dentro da abertura do olho. */
    static boolean abertura(Resultado r, Lado L, float x, float y) {
        if (x < L.ex0 || x > L.ex1) return false;
        // Only segments between real samples (indices 2 to n-3) are tested, so the padding never
        // counts as opening.
        for (int k = 2; k < L.n - 3; k++) {
            if (x < L.xs[k] || x > L.xs[k + 1]) continue;
            float t = (x - L.xs[k]) / Math.max(1e-4f, L.xs[k + 1] - L.xs[k]);
            // Pixel art uses the left sample's value for the whole segment instead of
            // interpolating.
            if (r.pixel) t = 0f;
            final float top = L.top[k] + (L.top[k + 1] - L.top[k]) * t;
            final float bot = L.bot[k] + (L.bot[k + 1] - L.bot[k]) * t;
            return y >= top && y <= bot;
        }
        return false;
    }

    private static void colar(Resultado r, int[] img, int w, int h, int ax) {
        for (int y = 0; y < h; y++) System.arraycopy(img, y * w, r.atlas, y * r.atlasW + ax, w);
    }

    /** Compõe um pixel translúcido sobre um fundo opaco. */
    static int sobre(int p, int fundo) {
        final float al = alfa(p) / 255f;
        final int r = Math.round(((p >> 16) & 0xFF) * al + ((fundo >> 16) & 0xFF) * (1f - al));
        final int g = Math.round(((p >> 8) & 0xFF) * al + ((fundo >> 8) & 0xFF) * (1f - al));
        final int b = Math.round((p & 0xFF) * al + (fundo & 0xFF) * (1f - al));
        // The result is always opaque; the background's alpha is ignored. At alpha 128 the weight
        // is about 0.502.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // ----- normalização das camadas para um tamanho comum -----

    /**
     * Normaliza as camadas para um tamanho-base único. A camada mais larga vira a base;
     * as menores são esticadas por vizinho mais próximo. Camadas de aspecto diferente
     * e camadas quase transparentes são descartadas.
     *
     * @return {@code Object[]{int[][] px, int[] papeis, int w, int h}} ou null.
     */
    public static Object[] normalizar(List<int[]> px, List<int[]> dims, List<Integer> papeis) {
        int w = 0, h = 0;
        // The widest layer sets the base size; on a tie the first one wins.
        for (final int[] d : dims) if (d[0] > w) { w = d[0]; h = d[1]; }

        final List<int[]> cs = new ArrayList<>();
        final List<Integer> ps = new ArrayList<>();
        for (int i = 0; i < px.size(); i++) {
            int[] p = px.get(i);
            final int[] d = dims.get(i);
            // The aspect check cross-multiplies: 64x32 fits a 128x64 base, 64x40 does not.
            if (d[0] * h != d[1] * w) continue;
            // Camada quase transparente: tratada como ausente.
            boolean vazio = true;
            // Only layers with some pixel above alpha 16 are kept.
            for (final int v : p) if ((v >>> 24) > 16) { vazio = false; break; }
            if (vazio) continue;
            if (d[0] != w) {
                final int[] q = new int[w * h];
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
                    q[y * w + x] = p[(y * d[1] / h) * d[0] + x * d[0] / w];
                p = q;
            }
            cs.add(p); ps.add(papeis.get(i));
        }
        // null when every layer was dropped.
        if (cs.isEmpty()) return null;
        // Sem nenhuma MASCARA, as camadas IRIS passam a MASCARA.
        if (!ps.contains(MASCARA))
            for (int i = 0; i < ps.size(); i++)
                if (ps.get(i) == IRIS) ps.set(i, MASCARA);
        return new Object[]{cs.toArray(new int[0][]),
                ps.stream().mapToInt(Integer::intValue).toArray(), w, h};
    }

    /**
     * Caixa dos pixels opacos das camadas dentro do rosto, ou null se não houver.
     */
    public static float[] boca(int[][] camadas, int w, int h, float[] rosto) {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
        final int fx0 = Math.max(0, (int) rosto[0]), fy0 = Math.max(0, (int) rosto[1]);
        final int fx1 = Math.min(w, (int) Math.ceil(rosto[2])), fy1 = Math.min(h, (int) Math.ceil(rosto[3]));
        for (final int[] c : camadas) {
            if (c == null) continue;
            for (int y = fy0; y < fy1; y++) for (int x = fx0; x < fx1; x++)
                if (alfa(c[y * w + x]) > 100) {
                    x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                }
        }
        // Exclusive end, in the same form as the face box.
        return x1 < 0 ? null : new float[]{x0, y0, x1 + 1, y1 + 1};
    }
}
