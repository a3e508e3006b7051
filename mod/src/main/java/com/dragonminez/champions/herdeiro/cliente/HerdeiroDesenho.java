package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pintura suave pro HUD do Herdeiro: paleta, matematica de cores e
 * curvas, paineis, botoes, texto que cabe na largura e icones em
 * grade. Cores em ARGB; as funcoes de cor e curva sao puras. O texto
 * que nao couber vira {@code ...}.
 */
public final class HerdeiroDesenho {

    /* ---------- Paleta ---------- */

    public static final int TEXT = 0xFFE4EDF3;   // texto
    public static final int MUTED = 0xFF8C9DAC;
    public static final int GOLD = 0xFFEBC568;
    public static final int CYAN = 0xFF94CFE2;
    public static final int APAGADO = 0xFF3E4A5A;
    public static final int LINHA_APAGADA = 0xFF26323F;
    public static final int CINZA = 0xFF7D8794;
    public static final int FUNDO = 0xFF101B27;  // fundo profundo do painel
    public static final int ERRO = 0xFFE07A6A;
    public static final String RETIC = "...";    // o marcador de corte

    private HerdeiroDesenho() {}

    /** Cor de acento por tipo de no. */
    public static int acento(String tipo) {
        // Null falls to the default, which has the same value as CYAN.
        switch (tipo == null ? "" : tipo) {
            case "criacao": return 0xFFFFD66B;
            case "destruicao": return 0xFFC07CFF;
            case "anjo": return 0xFF9FD8FF;
            default: return 0xFF94CFE2;
        }
    }

    /** Cor de corpo (escura) por tipo. */
    public static int profundo(String tipo) {
        switch (tipo == null ? "" : tipo) {
            case "criacao": return 0xFF0E0F08;
            case "destruicao": return 0xFF12081C;
            case "anjo": return 0xFF07111F;
            default: return 0xFF0A111C;
        }
    }

    /* ---------- Cores (puro) ---------- */

    /** Multiplica o alfa de um ARGB por {@code a} (0..1); sem alfa
     *  conta como opaco. */
    public static int a(int argb, float a) {
        float f = Math.max(0f, Math.min(1f, a));
        int base = argb >>> 24;
        // Zero alpha is read as opaque, so a plain 0xRRGGBB colour scales from 255: a(0x94CFE2,
        // 0.5f) gets alpha 128. An input alpha of 0 therefore never stays 0.
        if (base == 0) base = 255;
        int u = Math.round(base * f);
        return u << 24 | argb & 0x00FFFFFF;
    }

    /** Mistura dois ARGB (t=0 -> a, t=1 -> b), canal a canal. */
    public static int mix(int a, int b, float t) {
        float k = Math.max(0f, Math.min(1f, t));
        // Alpha uses >>> so it stays 0..255; the other channels mask with 255, so the sign carried
        // by >> does not matter.
        int aa = Math.round((a >>> 24) * (1 - k) + (b >>> 24) * k);
        int rr = Math.round((a >> 16 & 255) * (1 - k) + (b >> 16 & 255) * k);
        int gg = Math.round((a >> 8 & 255) * (1 - k) + (b >> 8 & 255) * k);
        int bb = Math.round((a & 255) * (1 - k) + (b & 255) * k);
        return aa << 24 | rr << 16 | gg << 8 | bb;
    }

    /** Tom de cinza num ARGB (luz percebida, levemente iluminado e
     *  puxado pro azul), mantendo o alfa. */
    public static int cinza(int argb) {
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        // The weights sum to 1, so luz runs 0..255.
        int luz = Math.round(0.30f * r + 0.59f * g + 0.11f * b);
        // Squeezes luz into about 23..232, so the grey is never pure black or white; black gives
        // (23, 23, 31), blue being 8 higher and capped at 255.
        int v = Math.round(luz * 0.82f + 22.5f);
        return argb & 0xFF000000 | v << 16 | v << 8 | Math.min(255, v + 8);
    }

    /** Smoothstep (3t^2 - 2t^3) de {@code v} entre {@code e0} e
     *  {@code e1}; fora do intervalo encosta em 0 ou 1. */
    public static float ss(float e0, float e1, float v) {
        // e0 and e1 must differ; equal edges divide by zero.
        float t = Math.max(0f, Math.min(1f, (v - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }

    /** Desaceleracao cubica (0..1). */
    public static float eout(float t) {
        float k = Math.max(0f, Math.min(1f, t));
        // Fast start, slow end: eout(0.5) is already 0.875.
        return 1f - (1f - k) * (1f - k) * (1f - k);
    }

    /** Hash pseudo-aleatorio estavel em [0,1) a partir de dois
     *  valores. */
    static double hash(double x, double y) {
        // Same inputs always give the same value; subtracting the floor keeps the result in [0,1)
        // for negative s too.
        double s = Math.sin(x * 127.1 + y * 311.7) * 43758.5453;
        return s - Math.floor(s);
    }

    /* ---------- Composicao: cards e fundos ---------- */

    /** Papel translucido com faixas de acento na borda. */
    public static void painel(Pincel p, int x, int y, int w, int h,
                              int tom, float i) {
        // Zero intensity or an empty box draws nothing.
        if (i <= 0f || w <= 0 || h <= 0) return;
        p.plate(x, y, w, h, 4, a(FUNDO, 0.94f * i));
        // faixa de acento na borda de cima
        p.fill(x + 8, y, x + w - 4, y + 1, a(tom, 0.24f * i));
        // o aceno vertical
        p.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), a(tom, 0.6f * i));
        // The short top accent ends at most 31 px in, and 5 px before the right edge on panels
        // narrower than 36 px.
        p.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, a(tom, 0.72f * i));
    }

    /** Botao: barra inferior que "enche" conforme o progresso e
     *  acento no pressionado. */
    public static void botao(Pincel p, int x, int y, int w, int h,
                             float progresso, boolean pressionado,
                             boolean comprado, int acento) {
        // Bought buttons shift from one fill to the other as progress goes 0..1; unbought ones
        // keep a fixed fill.
        int fundo = comprado ? mix(0xD5192937, 0xF02B4253, progresso)
                                : 0x90131F2A;
        p.plate(x, y, w, h, Math.min(4, h / 3),
                pressionado ? 0xED253A49 : fundo);
        int borda = pressionado ? acento : mix(0xFF425562, acento, progresso);
        // Below 1% progress an unpressed button shows neither bar nor side mark.
        if (pressionado || progresso > 0.01f) {
            // The bar spans up to w - 8 px from x + 3: w 40 at progress 0.5 ends at x + 19.
            // Pressed always draws it full.
            int fim = x + 3 + Math.round(Math.max(0, w - 8)
                    * (pressionado ? 1f : progresso));
            p.fill(x + 3, y + h - 2, fim, y + h - 1,
                    a(borda, pressionado ? 0.95f : progresso * 0.75f));
            p.fill(x + 2, y + 4, x + 3, y + h - 4,
                    a(borda, pressionado ? 0.9f : progresso * 0.5f));
        }
    }

    /* ---------- Texto que nao estoura o fundo ---------- */

    /** Corta {@code s} com {@code ...} para caber em {@code maxPx},
     *  medido pela fonte. Vazio se nem o marcador cabe ou se
     *  {@code maxPx <= 0}. */
    public static String caber(Pincel p, String s, int maxPx) {
        if (s == null || s.isEmpty() || maxPx <= 0) return "";
        // Text that fits is returned untouched, without the marker.
        if (p.largura(s) <= maxPx) return s;
        String r = s;
        while (!r.isEmpty() && p.largura(r + RETIC) > maxPx) {
            // Drops one whole code point per step, so a surrogate pair is never split.
            r = r.substring(0, r.offsetByCodePoints(r.length(), -1));
        }
        // Trailing spaces are removed so the marker sits right after the last visible character.
        r = r.stripTrailing();
        // If every character was dropped, the result is the marker alone when it fits, else empty.
        return p.largura(RETIC) > maxPx ? "" : r + RETIC;
    }

    /** Quebra {@code texto} em linhas de no maximo {@code maxPx}; uma
     *  palavra maior que a largura vira uma linha cortada por
     *  {@link #caber}. Texto vazio da lista vazia. */
    public static List<String> quebrar(Pincel p, String texto, int maxPx) {
        List<String> out = new ArrayList<>();
        if (texto == null || texto.isEmpty() || maxPx <= 0) return out;
        StringBuilder atual = new StringBuilder();
        // Splits on single spaces; runs of spaces give empty pieces that are skipped, so spacing
        // collapses. Other whitespace stays inside words.
        for (String palavra : texto.split(" ")) {
            if (palavra.isEmpty()) continue;
            String tent = atual.length() == 0 ? palavra : atual + " " + palavra;
            if (p.largura(tent) <= maxPx) {
                atual.setLength(0);
                atual.append(tent);
                continue;
            }
            // The current line is flushed before the word is tried on its own.
            if (atual.length() > 0) {
                out.add(atual.toString());
                atual.setLength(0);
            }
            // A word that fits alone starts the next line; a wider one becomes its own cut line
            // and the following word starts fresh.
            if (p.largura(palavra) <= maxPx) atual.append(palavra);
            else out.add(caber(p, palavra, maxPx));
        }
        if (atual.length() > 0) out.add(atual.toString());
        return out;
    }

    /** Desenha ate {@code maxLinhas} linhas do paragrafo em (x,y); a
     *  ultima linha recebe {@code ...} se o texto transbordar.
     *  @return linhas desenhadas. */
    public static int paragrafo(Pincel p, String texto, int x, int y,
                                int maxPx, int cor, int altLinha, int maxLinhas) {
        if (maxLinhas <= 0) return 0;
        List<String> linhas = quebrar(p, texto, maxPx);
        int n = Math.min(maxLinhas, linhas.size());
        for (int i = 0; i < n; i++) {
            String l = linhas.get(i);
            // On the last allowed line, appending the next line and re-cutting makes it end in the
            // marker, showing that the text goes on.
            if (i == n - 1 && n < linhas.size()) {
                l = caber(p, l + " " + linhas.get(i + 1), maxPx);
            }
            p.texto(l, x, y + i * altLinha, cor, false, 0);
        }
        return n;
    }

    /* ---------- Geometria sobre o Pincel ---------- */

    /** Triangulo (quad degenerado: dois vertices iguais). */
    public static void tri(Pincel p, float x1, float y1, float x2, float y2,
                           float x3, float y3, int argb) {
        p.quad(x1, y1, x2, y2, x3, y3, x3, y3, argb);
    }

    /** Disco cheio por leque de triangulos. */
    public static void circulo(Pincel p, float cx, float cy, float r,
                               int argb, int segs) {
        // A radius of 0.2 or less, or a fully transparent colour, draws nothing; so does segs of 0
        // or less.
        if (r <= 0.2f || argb >>> 24 == 0) return;
        float px = cx + r, py = cy;
        for (int i = 1; i <= segs; i++) {
            // The last step lands on 2π, back at the start point, closing the disc.
            double ang = i * Math.PI * 2 / segs;
            float nx = cx + (float) Math.cos(ang) * r;
            float ny = cy + (float) Math.sin(ang) * r;
            tri(p, cx, cy, px, py, nx, ny, argb);
            px = nx;
            py = ny;
        }
    }

    /** Arco de elipse entre os angulos {@code ini} e {@code fim},
     *  desenhado como polilinha por segmentos. */
    public static void elipse(Pincel p, float cx, float cy, float rx,
                              float ry, float esp, int argb, int segs,
                              double ini, double fim) {
        if (argb >>> 24 == 0) return;
        float ox = 0, oy = 0;
        // segs + 1 points give segs segments; segs of 0 draws nothing, since lines start at i = 1.
        for (int i = 0; i <= segs; i++) {
            double ang = ini + (fim - ini) * i / segs;
            float nx = cx + (float) Math.cos(ang) * rx;
            float ny = cy + (float) Math.sin(ang) * ry;
            if (i > 0) p.linha(ox, oy, nx, ny, esp, argb);
            ox = nx;
            oy = ny;
        }
    }

    /** Curva quadratica de Bezier com um ponto de controle (q).
     *  {@code progresso} (0..1) corta a parte desenhada. */
    public static void curva(Pincel p, float x0, float y0, float qx,
                             float qy, float x1, float y1, float esp,
                             int argb, int segs, float progresso) {
        float px = x0, py = y0;
        // At least one segment is drawn even at progress 0; segs 20 at progress 0.5 draws 10
        // segments.
        int n = Math.max(1, Math.round(segs * Math.max(0f, Math.min(1f, progresso))));
        for (int i = 1; i <= n; i++) {
            // t divides by segs, not n, so a partial curve follows the full curve's path and stops
            // at t = progress: 10 of 20 segments end at t = 0.5.
            float t = i / (float) segs;
            // quadratica: (1-t)^2*p0 + 2t(1-t)*q + t^2*p1
            float a = (1 - t) * (1 - t);
            float b = 2 * (1 - t) * t;
            float c = t * t;
            float nx = a * x0 + b * qx + c * x1;
            float ny = a * y0 + b * qy + c * y1;
            p.linha(px, py, nx, ny, esp, argb);
            px = nx;
            py = ny;
        }
    }

    /** Ponto da curva quadratica em {@code t}. */
    public static float[] naCurva(float x0, float y0, float qx, float qy,
                                  float x1, float y1, float t) {
        float a = (1 - t) * (1 - t), b = 2 * (1 - t) * t, c = t * t;
        return new float[]{a * x0 + b * qx + c * x1,
                a * y0 + b * qy + c * y1};
    }

    /** Losango centrado em (cx,cy). */
    public static void losango(Pincel p, float cx, float cy, float rx,
                               float ry, int argb) {
        p.quad(cx, cy - ry, cx + rx, cy, cx, cy + ry, cx - rx, cy, argb);
    }

    /** Petala (quad estreito rotacionado) a partir de (cx,cy) no
     *  angulo {@code ang}; rotacao feita a mao. */
    public static void petala(Pincel p, float cx, float cy, double ang,
                              float comp, float larg, int argb) {
        float cos = (float) Math.cos(ang), sen = (float) Math.sin(ang);
        float ax = -sen, ay = cos; // perpendicular
        // Side points sit at 45% of the length, half the width to each side; the tip is at full
        // length.
        float bx = cos * comp * 0.45f, by = sen * comp * 0.45f;
        p.quad(cx, cy, cx + bx + ax * larg / 2, cy + by + ay * larg / 2,
                cx + cos * comp, cy + sen * comp,
                cx + bx - ax * larg / 2, cy + by - ay * larg / 2, argb);
    }

    /** Estrela de 4 raios (8 com {@code duas}) com nucleo em losango.
     *  {@code brilho} (0..1) clareia a estrela e acrescenta um halo
     *  por tras; {@code rot} gira os raios. */
    public static void estrela(Pincel p, float cx, float cy, float r,
                               int argb, float brilho, boolean duas,
                               float rot) {
        if (brilho > 0.01f) {
            // halo grande e fraco
            p.halo(cx, cy, r * 3.4f, r * 3.4f, argb & 0xFFFFFF, 0.42f * brilho);
        }
        float cos = (float) Math.cos(rot), sen = (float) Math.sin(rot);
        // raios clareiam com o brilho
        int nucleo = brilho > 0.01f
                ? mix(a(argb, 0.55f + 0.45f * brilho),
                                a(0xFFFFFFFF, 0.9f), 0.25f * brilho)
                : argb;
        // Main cross arms reach 1.65 r; the optional second cross is turned 45 degrees, shorter at
        // 1.05 r, thinner, and at 80% alpha.
        raio4(p, cx, cy, r * 1.65f, r * 0.30f, cos, sen, nucleo);
        if (duas) {
            float cos2 = (float) Math.cos(rot + Math.PI / 4);
            float sen2 = (float) Math.sin(rot + Math.PI / 4);
            raio4(p, cx, cy, r * 1.05f, r * 0.22f, cos2, sen2, a(nucleo, 0.8f));
        }
        // nucleo: com brilho puxa para o branco, sem brilho escurece
        int miolo = brilho > 0.01f
                ? mix(argb, 0xFFFFFFFF, 0.35f + 0.45f * brilho)
                : mix(argb, 0xFF000000, 0.2f);
        losango(p, cx, cy, r * 0.55f, r * 0.55f, miolo);
        // The white centre point appears only above brilho 0.3, its alpha capped at 1.
        if (brilho > 0.3f) {
            // ponto de luz no centro
            losango(p, cx, cy, r * 0.25f, r * 0.25f, a(0xFFFFFFFF, Math.min(1f, brilho)));
        }
    }

    private static void raio4(Pincel p, float cx, float cy, float comp,
                              float larg, float cos, float sen, int argb) {
        float px = -sen * comp, py = cos * comp; // perpendicular do raio
        float ex = cos * larg, ey = sen * larg;
        // At rot 0 this quad is the vertical arm and the one below is the horizontal arm.
        p.quad(cx + px, cy + py, cx + ex, cy + ey, cx - px, cy - py,
                cx - ex, cy - ey, argb);
        // e o perpendicular (cruz = 4 raios)
        float qx = cos * comp, qy = sen * comp;
        float rx = -sen * larg, ry = cos * larg;
        p.quad(cx + qx, cy + qy, cx + rx, cy + ry, cx - qx, cy - qy,
                cx - rx, cy - ry, argb);
    }

    /** Mira: quatro cantoneiras em L nos cantos do quadro
     *  {@code (cx +- r, cy +- r)}, cada uma com um pixel de espessura.
     *  {@code r} = meia-abertura da mira. */
    public static void mira(Pincel p, float cx, float cy, float r, int argb) {
        int x0 = Math.round(cx - r), y0 = Math.round(cy - r);
        int x1 = Math.round(cx + r), y1 = Math.round(cy + r);
        // Arms are at least 3 px; r 10 gives round(4.5) = 5.
        int c = Math.max(3, Math.round(r * 0.45f)); // braco do L
        // quatro cantoneiras: um traco horizontal e um vertical por canto
        // sup-esq
        p.fill(x0, y0, x0 + c, y0 + 1, argb);
        p.fill(x0, y0, x0 + 1, y0 + c, argb);
        // sup-dir
        p.fill(x1 - c, y0, x1, y0 + 1, argb);
        // Right and bottom strokes end at x1 and y1, mirroring the left and top ones.
        p.fill(x1 - 1, y0, x1, y0 + c, argb);
        // inf-esq
        p.fill(x0, y1 - 1, x0 + c, y1, argb);
        p.fill(x0, y1 - c, x0 + 1, y1, argb);
        // inf-dir
        p.fill(x1 - c, y1 - 1, x1, y1, argb);
        p.fill(x1 - 1, y1 - c, x1, y1, argb);
    }

    /* ---------- Icones (grades pixel 9x9) ----------
     * '#' cheio (na cor), '+' fraco, '.' vazio. So forma: a cor
     * vem de quem desenha. */

    public static final Map<String, String[]> ICONES = Map.ofEntries(
            // destruicao
            Map.entry("d_desintegracao", new String[]{
                    ".#.....#.", "....#....", "..#...#..", "....#....",
                    "...###...", "..#####..", ".#######.", "..#####..",
                    "...###..."}),
            Map.entry("d_proibido", new String[]{
                    "..#.#.#..", "..#.#.#..", "#.#.#.#..", "#.#####..",
                    "#######.#", ".#######.", ".#######.", "..#####..",
                    "...###..."}),
            Map.entry("d_cadeia", new String[]{
                    "###......", "#.#......", "###......", "..+#.....",
                    "...###...", "...#.#...", "...###...", ".....#+..",
                    "......###"}),
            Map.entry("d_fratura", new String[]{
                    "..#####..", ".#..#..#.", "#...#...#", "#..#....#",
                    "#...##..#", "#.....#.#", "#....#..#", ".#..#..#.",
                    "..#####.."}),
            // anjo
            Map.entry("a_instante", new String[]{
                    "#########", ".#.....#.", "..#+++#..", "...#+#...",
                    "....#....", "...#.#...", "..#.+.#..", ".#.+++.#.",
                    "#########"}),
            Map.entry("a_segundo", new String[]{
                    "..#####..", ".#.....#.", "#...#...#", "#...#...#",
                    "#...###.#", "#.......#", "##......#", "###....#.",
                    "#.#####.."}),
            Map.entry("a_contraponto", new String[]{
                    "...######", "...#....#", "...#....#", "...#....#",
                    "...#....#", ".###..###", "####.####", ".##...##.",
                    "........."}),
            Map.entry("a_retribuicao", new String[]{
                    "....###..", "...#...#.", "..#.....#", ".###....#",
                    "#####...#", "..#.....#", "..#....#.", "...####..",
                    "........."}),
            // criacao
            Map.entry("c_vida", new String[]{
                    "#########", "#.......#", "#..#.#..#", "#.#####.#",
                    "#..###..#", ".#..#..#.", "..#...#..", "...#.#...",
                    "....#...."}),
            Map.entry("c_terraviva", new String[]{
                    "....#....", "....#....", ".#..#..#.", ".#.###.#.",
                    "###.#.###", ".#..#..#.", "#########", "#.#.#.#.#",
                    "........."}),
            Map.entry("c_polinizacao", new String[]{
                    "...###...", "..#...#..", ".#.....#.", "##.....##",
                    "##.....##", ".........", "#.#...#.#", ".#.....#.",
                    "#.#...#.#"}),
            Map.entry("c_transmutacao", new String[]{
                    "..####...", ".#....#..", "#..##..#.", "#.#..#.#.",
                    "#.#.##.#.", "#..#...#.", ".#....#..", "..####...",
                    "........."}),
            // icone padrao
            Map.entry("trindade", new String[]{
                    "....#....", "...#.#...", "...#.#...", "..#...#..",
                    "..#.#.#..", ".#.....#.", ".#.....#.", "#########",
                    "........."}),
            // epifania
            Map.entry("epifania", new String[]{
                    "...###...", "..#+#+#..", ".#+###+#.", "#########",
                    ".#+++++#.", "..#+++#..", "...#+#...", "....#....",
                    "........."})
    );

    /** Desenha o icone (grade pixelada; cada celula {@code cel} px):
     *  o cheio na cor, o fraco num tom mais transparente. Icone
     *  desconhecido nao desenha. */
    public static void icone(Pincel p, String id, float x, float y,
                             float cel, int argb) {
        String[] g = ICONES.get(id);
        if (g == null) return;
        // Cells marked '+' get 45% of the given alpha.
        int oco = a(argb, 0.45f);
        for (int r = 0; r < g.length; r++) {
            for (int c = 0; c < g[r].length(); c++) {
                char ch = g[r].charAt(c);
                if (ch == '.') continue;
                // Both cell edges are rounded from absolute positions, so neighbours share edges
                // even at fractional cel: cel 1.5 from x 0 gives columns 0 to 2, 2 to 3 and 3 to
                // 5.
                int x0 = Math.round(x + c * cel);
                int y0 = Math.round(y + r * cel);
                // bordas arredondadas da celula seguinte: vizinhas se encostam, minimo 1 px
                int x1 = Math.round(x + (c + 1) * cel);
                int y1 = Math.round(y + (r + 1) * cel);
                p.fill(x0, y0, Math.max(x0 + 1, x1), Math.max(y0 + 1, y1),
                        ch == '#' ? argb : oco);
            }
        }
    }

    /** Icone seguro: {@code trindade} quando o id falta. */
    public static String iconeDe(String id) {
        // Unknown ids fall back to trindade, which is in ICONES, so icone then always draws
        // something.
        return id != null && ICONES.containsKey(id) ? id : "trindade";
    }
}
