package com.dragonminez.champions.realidades.cliente.tela.base;

import java.util.Random;

/**
 * Desenhos procedurais feitos só de quadriláteros coloridos por vértice ({@code PincelRl.quadCor}),
 * com uma borda de meio pixel para cada lado que esmaece até o transparente.
 */
public final class Formas {

    private Formas() {
    }

    // -------- bases --------

    static int zero(int cor) {
        // Fading to the same RGB at alpha 0 keeps the edge colour, instead of darkening it toward
        // transparent black.
        return cor & 0xFFFFFF; // mesmo RGB com alfa 0
    }

    /**
     * Polígono preenchido com borda suavizada. O preenchimento é um leque a partir do vértice 0 sobre o
     * contorno recuado meio pixel para dentro; em cada aresta, uma faixa de um pixel vai da cor do
     * vértice (dentro) ao transparente (fora).
     *
     * @param zs cores por vértice (1 cor = uma para tudo; se faltarem cores, repete a última)
     */
    public static void poligono(PincelRl g, float[] xs, float[] ys, int... zs) {
        int n = xs.length;
        // Fewer than 3 vertices draw nothing. ys must have at least as many entries as xs.
        if (n < 3) return;
        float px = g.px();
        float hp = px * 0.5F;
        // área com sinal (fórmula do cadarço) define o sentido das normais das arestas
        float area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += xs[i] * ys[j] - xs[j] * ys[i];
        }
        // The sign of the area makes the normals point outward for either winding. An area of
        // exactly 0 counts as positive.
        float s = area >= 0 ? 1F : -1F;
        float[] nx = new float[n], ny = new float[n];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float dx = xs[j] - xs[i], dy = ys[j] - ys[i];
            float c = (float) Math.sqrt(dx * dx + dy * dy);
            // aresta degenerada: sem normal definida, zera em vez de dividir por ~0
            if (c < 1.0E-6F) { nx[i] = 0; ny[i] = 0; } else {
                nx[i] = s * dy / c;
                ny[i] = -s * dx / c;
            }
        }
        // deslocamento de cada vértice pela soma das normais das arestas vizinhas; o fator é limitado
        // (1 / 0.15) para que cantos muito agudos não estiquem demais
        float[] ix = new float[n], iy = new float[n], ex = new float[n], ey = new float[n];
        for (int i = 0; i < n; i++) {
            int p = (i - 1 + n) % n;
            float mx = nx[p] + nx[i], my = ny[p] + ny[i];
            // c is 1 + the cosine between adjacent normals. Scaling the normal sum by 1/c gives
            // the miter offset hp / cos(half angle). At a square corner c = 1, and the vertex
            // moves √2·hp diagonally. Near-reversing edges push c toward 0, so k is capped at
            // 1/0.15.
            float c = 1 + nx[p] * nx[i] + ny[p] * ny[i];
            float k = c < 0.15F ? 1F / 0.15F : 1F / c;
            float deslX = mx * k * hp, deslY = my * k * hp;
            ix[i] = xs[i] - deslX; iy[i] = ys[i] - deslY;
            ex[i] = xs[i] + deslX; ey[i] = ys[i] + deslY;
        }
        int[] cs = new int[n];
        // Needs at least one colour. With an empty zs the index becomes -1 and the access throws.
        for (int i = 0; i < n; i++) cs[i] = (zs.length == 1) ? zs[0] : zs[Math.min(i, zs.length - 1)];

        // preenchimento em leque a partir do vértice 0; cada triângulo interpola as cores dos seus vértices
        for (int i = 1; i + 1 < n; i++)
            g.quadCor(ix[0], iy[0], ix[i], iy[i], ix[i + 1], iy[i + 1], ix[i + 1], iy[i + 1], cs[0], cs[i], cs[i + 1], cs[i + 1]);
        // faixa de borda: cor do vértice por dentro, mesmo RGB transparente por fora
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            g.quadCor(ix[i], iy[i], ix[j], iy[j], ex[j], ey[j], ex[i], ey[i],
                    cs[i], cs[j], zero(cs[j]), zero(cs[i]));
        }
    }

    /**
     * Losango preenchido centrado em (x, y), com meias-diagonais (rx, ry) e cor única.
     */
    public static void losango(PincelRl g, float x, float y, float rx, float ry, int cor) {
        poligono(g, new float[]{x, x + rx, x, x - rx}, new float[]{y - ry, y, y + ry, y}, cor);
    }

    /**
     * Losango com degradê vertical: a cor vai do topo à base, passando pela média nos vértices laterais.
     */
    public static void losangoGrad(PincelRl g, float x, float y, float rx, float ry, int corTopo, int corBase) {
        int meio = TemaRl.mix(corTopo, corBase, 0.5F);
        poligono(g, new float[]{x, x + rx, x, x - rx}, new float[]{y - ry, y, y + ry, y}, corTopo, meio, corBase, meio);
    }

    /** Losango vazado com aro de espessura {@code grossura}. */
    public static void losangoAro(PincelRl g, float x, float y, float rx, float ry, float grossura, int cor) {
        if (grossura <= 0 || rx <= 0 || ry <= 0) return;
        float passo = (float) Math.sqrt(rx * rx + ry * ry);
        // recua os vértices internos para que a espessura medida na perpendicular das arestas seja `grossura`
        float fx = Math.max(0F, rx - grossura * passo / ry), fy = Math.max(0F, ry - grossura * passo / rx);
        aro(g, new float[]{x, x + rx, x, x - rx}, new float[]{y - ry, y, y + ry, y},
                new float[]{x, x + fx, x, x - fx}, new float[]{y - fy, y, y + fy, y}, cor);
    }

    /**
     * Anel entre um polígono externo e um interno com o mesmo número de vértices: faixa opaca entre os
     * dois, com borda suavizada de um pixel em cada contorno.
     */
    public static void aro(PincelRl g, float[] xsExt, float[] ysExt, float[] xsInt, float[] ysInt, int cor) {
        // All four arrays must have n entries, taken from xsExt.
        int n = xsExt.length;
        float hp = g.px() * 0.5F;
        // Both contours get outward normals from their own area sign. The inner contour's advanced
        // copy therefore lies inside the ring and bounds the opaque band, and its retracted copy
        // is the faded inner edge.
        float[][] ext = desloca(xsExt, ysExt, hp);
        float[][] in = desloca(xsInt, ysInt, hp);
        int tr = zero(cor);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // faixa opaca entre os dois contornos
            g.quadCor(ext[0][i], ext[1][i], ext[0][j], ext[1][j], in[2][j], in[3][j], in[2][i], in[3][i],
                    cor, cor, cor, cor);
            // borda suavizada do contorno externo
            g.quadCor(ext[0][i], ext[1][i], ext[0][j], ext[1][j], ext[2][j], ext[3][j], ext[2][i], ext[3][i],
                    cor, cor, tr, tr);
            // borda suavizada do contorno interno
            g.quadCor(in[2][i], in[3][i], in[2][j], in[3][j], in[0][j], in[1][j], in[0][i], in[1][i],
                    cor, cor, tr, tr);
        }
    }

    /**
     * Desloca cada vértice de um polígono pela soma das normais das arestas vizinhas, nos dois
     * sentidos, com o mesmo limitador de cantos de {@link #poligono}.
     * @return {xs recuados, ys recuados, xs avançados, ys avançados}
     */
    static float[][] desloca(float[] xs, float[] ys, float hp) {
        // Same offset math as poligono, including the 0.15 corner cap. Both must change together,
        // or rings and filled shapes will not line up.
        int n = xs.length;
        float area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += xs[i] * ys[j] - xs[j] * ys[i];
        }
        float s = area >= 0 ? 1F : -1F;
        float[] nx = new float[n], ny = new float[n];
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float dx = xs[j] - xs[i], dy = ys[j] - ys[i];
            float c = (float) Math.sqrt(dx * dx + dy * dy);
            if (c < 1.0E-6F) continue; // aresta degenerada: normal fica zerada
            nx[i] = s * dy / c;
            ny[i] = -s * dx / c;
        }
        float[][] r = new float[4][n];
        for (int i = 0; i < n; i++) {
            int prev = (i - 1 + n) % n;
            float mx = nx[prev] + nx[i], my = ny[prev] + ny[i];
            float cos = 1 + nx[prev] * nx[i] + ny[prev] * ny[i];
            float k = cos < 0.15F ? 1F / 0.15F : 1F / cos;
            float dx = mx * k * hp, dy = my * k * hp;
            r[0][i] = xs[i] - dx; r[1][i] = ys[i] - dy;
            r[2][i] = xs[i] + dx; r[3][i] = ys[i] + dy;
        }
        return r;
    }

    // -------- primitivas --------

    /** Segmento reto de largura constante com cor única. */
    public static void linha(PincelRl g, float x1, float y1, float x2, float y2, float largura, int cor) {
        linha(g, x1, y1, x2, y2, largura, cor, cor);
    }

    /**
     * Segmento reto de largura constante com cor por ponta (degradê ao longo da faixa).
     * Abaixo de um pixel, a faixa é desenhada com um pixel de largura e a cor perde alfa na proporção
     * da largura pedida.
     */
    public static void linha(PincelRl g, float x1, float y1, float x2, float y2, float largura, int corA, int corB) {
        float dx = x2 - x1, dy = y2 - y1;
        float comp = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction to build the perpendicular from.
        if (comp < 1.0E-4F) return;
        float px = g.px();
        float lw = Math.max(largura, px);
        float nx = -dy / comp * lw / 2F, ny = dx / comp * lw / 2F;
        // For example, largura = 0.5 px is drawn 1 px wide at half alpha, which keeps thin lines
        // from vanishing between pixels.
        if (largura < px) { // faixa mais fina do que o pixel: cobertura proporcional
            float cob = largura / px;
            corA = TemaRl.alfa(corA, cob);
            corB = TemaRl.alfa(corB, cob);
        }
        poligono(g, new float[]{x1 + nx, x2 + nx, x2 - nx, x1 - nx}, new float[]{y1 + ny, y2 + ny, y2 - ny, y1 - ny},
                corA, corB, corB, corA);
    }

    /**
     * Traço pontilhado ao longo do segmento, feito de losangos pequenos. `tamanho` = meia-diagonal do
     * losango; `espac` = distância entre os centros; `fase` = deslocamento do primeiro losango em
     * frações do período.
     */
    public static void pontilhado(PincelRl g, float x1, float y1, float x2, float y2,
                                  float tamanho, float espac, float fase, int cor) {
        float dx = x2 - x1, dy = y2 - y1;
        float comp = (float) Math.sqrt(dx * dx + dy * dy);
        if (comp < 1.0E-3F || espac <= 0) return;
        // Brings fase into [0, 1) even when it is negative. For example, fase = -0.25 gives 0.75,
        // so the first dot sits at 0.75·espac.
        float ini = ((fase % 1F) + 1F) % 1F * espac; // primeiro losango dentro do primeiro período, positivo
        // A dot lands on the end point only if t reaches comp exactly. Float accumulation can drop
        // it.
        for (float t = ini; t <= comp; t += espac) {
            float f = t / comp;
            losango(g, x1 + dx * f, y1 + dy * f, tamanho, tamanho, cor);
        }
    }

    /** Disco de cor única. */
    public static void disco(PincelRl g, float cx, float cy, float raio, int cor) {
        disco(g, cx, cy, raio, cor, cor);
    }

    /**
     * Disco com degradê radial do centro à borda; com cores iguais vira um polígono liso.
     */
    public static void disco(PincelRl g, float cx, float cy, float raio, int corCentro, int corBorda) {
        if (raio <= 0) return;
        int n = segmentos(g, raio);
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            double a = 6.283185307179586 * i / n;
            xs[i] = cx + (float) Math.cos(a) * raio;
            ys[i] = cy + (float) Math.sin(a) * raio;
        }
        // Equal colours go through poligono, which already gives the soft edge. The gradient path
        // below builds its own edge.
        if (corCentro == corBorda) {
            poligono(g, xs, ys, corBorda);
            return;
        }
        float hp = g.px() * 0.5F;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // fatia do centro até meio pixel dentro da borda
            float ix0 = cx + (xs[i] - cx) * (raio - hp) / raio;
            float iy0 = cy + (ys[i] - cy) * (raio - hp) / raio;
            float ix1 = cx + (xs[j] - cx) * (raio - hp) / raio;
            float iy1 = cy + (ys[j] - cy) * (raio - hp) / raio;
            // The repeated vertex makes a triangle from the centre to the inner edge, shaded
            // corCentro to corBorda.
            g.quadCor(cx, cy, ix0, iy0, ix1, iy1, ix1, iy1, corCentro, corBorda, corBorda, corBorda);
            // borda suavizada até meio pixel fora
            float ex0 = cx + (xs[i] - cx) * (raio + hp) / raio;
            float ey0 = cy + (ys[i] - cy) * (raio + hp) / raio;
            g.quadCor(ix0, iy0, ix1, iy1, cx + (xs[j] - cx) * (raio + hp) / raio, cy + (ys[j] - cy) * (raio + hp) / raio, ex0, ey0,
                    corBorda, corBorda, zero(corBorda), zero(corBorda));
        }
    }

    /**
     * Arco de espessura `largura` centrado no raio `raio`, do ângulo `ini` ao `fim` (radianos), com
     * bordas suavizadas dos dois lados.
     */
    public static void arco(PincelRl g, float cx, float cy, float raio, float largura, float ini, float fim, int cor) {
        if (largura <= 0 || raio <= 0 || fim == ini) return;
        // Segments scale with the swept fraction of a full turn, with at least 2. If segmentos
        // gives 48, a half turn uses 24. fim < ini sweeps backward.
        int n = Math.max(2, (int) Math.ceil(segmentos(g, raio) * Math.abs(fim - ini) / 6.283185307179586));
        float rIn = raio - largura / 2F;
        float rOut = raio + largura / 2F;
        float hp = g.px() * 0.5F;
        for (int i = 0; i < n; i++) {
            float a0 = ini + (fim - ini) * i / n;
            float a1 = ini + (fim - ini) * (i + 1) / n;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // faixa opaca
            g.quadCor(cx + c0 * (rOut - hp), cy + s0 * (rOut - hp), cx + c1 * (rOut - hp), cy + s1 * (rOut - hp),
                    cx + c1 * (rIn + hp), cy + s1 * (rIn + hp), cx + c0 * (rIn + hp), cy + s0 * (rIn + hp),
                    cor, cor, cor, cor);
            // borda externa suavizada
            g.quadCor(cx + c0 * (rOut - hp), cy + s0 * (rOut - hp), cx + c1 * (rOut - hp), cy + s1 * (rOut - hp),
                    cx + c1 * (rOut + hp), cy + s1 * (rOut + hp), cx + c0 * (rOut + hp), cy + s0 * (rOut + hp),
                    cor, cor, zero(cor), zero(cor));
            // borda interna suavizada
            g.quadCor(cx + c0 * (rIn + hp), cy + s0 * (rIn + hp), cx + c1 * (rIn + hp), cy + s1 * (rIn + hp),
                    cx + c1 * (rIn - hp), cy + s1 * (rIn - hp), cx + c0 * (rIn - hp), cy + s0 * (rIn - hp),
                    cor, cor, zero(cor), zero(cor));
        }
    }

    /** Anel completo: arco de uma volta inteira. */
    public static void anel(PincelRl g, float cx, float cy, float raio, float largura, int cor) {
        arco(g, cx, cy, raio, largura, 0F, 6.2831855F, cor);
    }

    /**
     * Número de segmentos para um círculo de raio `r`, proporcional ao raio em pixels, entre 16 e 96.
     */
    static int segmentos(PincelRl g, float r) {
        // For example, raio 20 at px 0.5 gives 20/0.5·0.9 = 36 segments. px is floored at 0.05 so
        // a tiny pixel size cannot blow up the count before the 96 cap.
        return Math.max(16, Math.min(96, Math.round(r / Math.max(0.05F, g.px()) * 0.9F)));
    }

    /** Brilho em cruz: dois losangos finos cruzados, um vertical e um horizontal. */
    public static void lampejo(PincelRl g, float cx, float cy, float raio, int cor) {
        // Each arm is 22% of the radius wide at the centre.
        float ew = raio * 0.22F;
        poligono(g, new float[]{cx, cx + ew, cx, cx - ew}, new float[]{cy - raio, cy, cy + raio, cy}, cor);
        poligono(g, new float[]{cx - raio, cx, cx + raio, cx}, new float[]{cy, cy - ew, cy, cy + ew}, cor);
    }

    /**
     * Rachaduras: `ramos` linhas quebradas de 3 a 5 segmentos a partir do centro até ~`raio`.
     * `escala` em [0..1] revela parte do comprimento; `semente` fixa a geometria. A cor perde alfa
     * à medida que o ramo se afasta do centro.
     */
    public static void rachaduras(PincelRl g, long semente, float cx, float cy, float raio, int ramos, float escala, int cor) {
        if (escala <= 0) return;
        // A fixed seed draws the same random sequence on every call, so the cracks do not flicker
        // between frames.
        Random base = new Random(semente);
        for (int r = 0; r < ramos; r++) {
            // Branches are spread evenly around the circle, each jittered forward by up to 0.6 of
            // its slot.
            double ang = 6.283185307179586 * (r + base.nextDouble() * 0.6) / ramos;
            // Single-element arrays hold the moving tip of the branch.
            float[] px = {cx}, py = {cy};     // ponta atual do ramo
            float comp = raio * (0.55F + base.nextFloat() * 0.45F); // comprimento total do ramo
            float acum = 0;
            int segs = 3 + base.nextInt(3);   // 3-5 segmentos por ramo
            for (int s = 0; s < segs; s++) {
                float passo = (comp / segs) * (0.7F + base.nextFloat() * 0.6F);
                double a2 = ang + (base.nextDouble() - 0.5) * 0.9;
                // Every segment draws its random values, so later branches keep the same geometry.
                if (acum >= comp * escala) continue;
                // The last drawn segment is trimmed so the branch stops exactly at comp·escala.
                float d = Math.min(passo, comp * escala - acum); // corta no comprimento revelado
                float nx = px[0] + (float) Math.cos(a2) * d;
                float ny = py[0] + (float) Math.sin(a2) * d;
                // Alpha falls from full at the centre to 45% at the branch's full length.
                // Math.max(1, comp) keeps a zero radius from dividing by zero.
                int a = TemaRl.alfa(cor, 1F - 0.55F * (acum / Math.max(1F, comp)));
                linha(g, px[0], py[0], nx, ny, g.px() * (s == 0 ? 1.4F : 1.0F), a); // primeiro segmento mais grosso
                acum += d;
                px[0] = nx; py[0] = ny;
            }
        }
    }

}
