package com.dragonminez.champions.realidades.cliente.cena;

/**
 * Traços e halos desenhados como geometria no {@link PincelCena}, sem textura.
 *
 * - Cada segmento vira dois quads, opacos no eixo e transparentes nas bordas, com as pontas estendidas
 *   ao longo do próprio eixo para cobrir as junções da polilinha.
 * - {@link #halo} desenha um disco e dois anéis concêntricos em volta de um centro, com o alfa
 *   caindo até zero na borda.
 */
public final class Traco {

    private Traco() {}

    /**
     * Uma linha através dos pontos dados. {@code desvanece} afina a linha em direção ao fim (0 =
     * constante), {@code progresso} revela a polilinha do início ao fim (1 = tudo),
     * e {@code alfa} escala a intensidade; espessuras abaixo de 1px sobem a 1px com o alfa
     * reduzido na mesma proporção.
     */
    public static void linha(PincelCena cena, float[] xs, float[] ys, int n, float espessura, int cor, float alfa, float desvanece, float progresso) {
        // Nearly invisible alpha, fewer than two points or nothing revealed yet draws nothing.
        if (n < 2 || alfa <= 0.003F || progresso <= 0F) {
            return;
        }
        float px = cena.px();
        // Thickness below one pixel trades width for alpha. For example, 0.5 at px 1 is drawn 1px
        // wide at half alpha.
        alfa *= Math.min(1F, espessura / px);
        espessura = Math.max(espessura, px);

        // Comprimento de arco total para revelar a polilinha por progresso.
        float total = 0F;
        for (int i = 1; i < n; i++) {
            total += dist(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
        // A polyline whose points all coincide has no length to reveal, and dividing by total
        // would fail.
        if (total <= 1e-4F) {
            return;
        }
        // Progress above 1 is clamped, so the target never passes the full length.
        float alvo = total * Math.min(1F, progresso);
        float rodado = 0F;

        for (int i = 1; i < n; i++) {
            float x0 = xs[i - 1];
            float y0 = ys[i - 1];
            float x1 = xs[i];
            float y1 = ys[i];
            float seg = dist(x0, y0, x1, y1);
            // Zero-length segments have no direction for a normal and are skipped without
            // advancing the arc length.
            if (seg < 1e-5F) {
                continue;
            }
            // f0 and f1 are fractions of the full length; afina divides by progresso to make them
            // fractions of the revealed part.
            float f0 = rodado / total;
            // Segmento parcial quando sua cauda cruza o alvo da revelação.
            if (rodado + seg > alvo) {
                // h lies in (0,1] here, so the end point slides back along the segment and never
                // past it.
                float h = (alvo - rodado) / seg;
                x1 = x0 + (x1 - x0) * h;
                y1 = y0 + (y1 - y0) * h;
                seg = alvo - rodado;
            }
            float f1 = (rodado + seg) / total;
            segmento(cena, x0, y0, x1, y1,
                    espessura * afina(f0, desvanece, progresso),
                    espessura * afina(f1, desvanece, progresso),
                    cor, alfa);
            rodado += seg;
            // The tolerance absorbs float drift, so no extra sliver is drawn after the target.
            if (rodado >= alvo - 1e-5F) {
                break;
            }
        }
    }

    /**
     * Traço em duas camadas no modo 1 do {@link PincelCena}: uma faixa larga e fraca na cor
     * {@code cor} embaixo e um miolo fino na cor {@code cernelCor} por cima.
     * Larguras e alfas seguem a mesma afinação/revelação de {@link #linha}.
     */
    public static void trinca(PincelCena cena, float[] xs, float[] ys, int n, float espessura, int cor, int cernelCor, float alfa, float desvanece, float progresso) {
        // The mode is set once before both layers, so they share it.
        cena.modo(1);
        // Wide, faint layer: 5.5 times the thickness at 26% of the alpha, drawn first so the core
        // lands on top.
        linha(cena, xs, ys, n, espessura * 5.5F, cor, alfa * 0.26F, desvanece, progresso);
        linha(cena, xs, ys, n, espessura, cernelCor, Math.min(1F, alfa), desvanece, progresso);
    }

    /**
     * Fator de espessura na posição {@code fracao}: 1 no início, caindo até
     * {@code 1 - desvanece} no fim da parte revelada. {@code desvanece=0} dá uma largura
     * constante.
     */
    private static float afina(float fracao, float desvanece, float progresso) {
        // With desvanece 0.6 and half the revealed part done, the factor is 0.4 + 0.6·0.5^0.45 ≈
        // 0.84.
        if (desvanece <= 0F) {
            return 1F;
        }
        // The floor keeps the division finite even for zero or negative progress.
        float cauda = Math.max(0.001F, Math.min(1F, progresso));
        float borda = Math.min(fracao / cauda, 1F);
        // Thickness drops to zero at the tip only when desvanece is 1. Values above 1 give a
        // negative factor near the end.
        return 1F - desvanece + desvanece * (float) Math.pow(
                Math.max(0F, 1F - borda), 0.45D);
    }

    // ===== um segmento =====

    // Dois quads lado a lado, opacos no eixo e transparentes nas bordas. As pontas se estendem
    // um quarto da espessura menor além dos extremos para cobrir as junções da polilinha.
    static void segmento(PincelCena cena, float x0, float y0, float x1, float y1, float espessura0, float espessura1, int cor, float alfa) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float comprimento = (float) Math.sqrt(dx * dx + dy * dy);
        if (comprimento < 1e-5F) {
            return;
        }
        // Unit normal to the left of the direction x0→x1. The two quads are spread along it.
        float normalX = -dy / comprimento;
        float normalY = dx / comprimento;

        int argb = PincelCena.argb(alfa, cor);
        // Clearing the top byte gives zero alpha in ARGB, so the edges blend out from the axis
        // colour.
        int prgb = cor & 0xFFFFFF;
        float r0 = espessura0 * 0.5F;
        float r1 = espessura1 * 0.5F;

        // Extensão ao longo do eixo: metade do raio menor.
        float raio = Math.min(r0, r1);
        // For thicknesses 4 and 2 the radii are 2 and 1, and each end grows by 0.5.
        float setaX = (dx / comprimento) * raio * 0.5F;
        float setaY = (dy / comprimento) * raio * 0.5F;
        float ax = x0 - setaX;
        float ay = y0 - setaY;
        float bx = x1 + setaX;
        float by = y1 + setaY;

        // Um quad de cada lado do eixo; os vértices do eixo são compartilhados.
        cena.quad(ax + normalX * r0, ay + normalY * r0, prgb,   // borda esquerda, início
                bx + normalX * r1, by + normalY * r1, prgb,   // borda esquerda, fim
                bx, by, argb,                              // eixo, fim
                ax, ay, argb);                             // eixo, início
        cena.quad(ax, ay, argb,                             // eixo, início
                bx, by, argb,                             // eixo, fim
                bx - normalX * r1, by - normalY * r1, prgb,   // borda direita, fim
                ax - normalX * r0, ay - normalY * r0, prgb);  // borda direita, início
    }

    // ===== halo =====

    /* Raios relativos das fronteiras entre as faixas do halo e o alfa em cada fronteira; o último
     * alfa zera na borda externa. */
    private static final float[] HALO_R = {0F, 0.32F, 0.66F, 1F};
    /**
     * HALO_A pairs with HALO_R index by index. Each array has one entry more than the three bands
     * the loop draws.
     */
    private static final float[] HALO_A = {1F, 0.55F, 0.18F, 0F};
    private static final int HALO_FATIAS = 32;

    /**
     * Halo radial em volta de ({@code cx}, {@code cy}): um disco central e dois anéis, com o alfa
     * caindo de dentro para fora. {@code raio} é o alcance externo e {@code intensidade} escala o
     * alfa de todos os vértices.
     */
    public static void halo(PincelCena cena, float cx, float cy, float raio, int cor, float intensidade) {
        if (intensidade <= 0.003F || raio <= 0F) {
            return;
        }
        // With raio 10 the bands are 0–3.2, 3.2–6.6 and 6.6–10, with alpha 1→0.55, 0.55→0.18 and
        // 0.18→0.
        for (int anel = 0; anel < 3; anel++) {
            float rInterno = raio * HALO_R[anel];
            float rExterno = raio * HALO_R[anel + 1];
            int c0 = PincelCena.argb(intensidade * HALO_A[anel], cor);
            int c1 = PincelCena.argb(intensidade * HALO_A[anel + 1], cor);
            for (int i = 0; i < HALO_FATIAS; i++) {
                // 32 slices of 11.25° each; the last slice closes exactly at 2π.
                double a0 = (Math.PI * 2D) * i / HALO_FATIAS;
                double a1 = (Math.PI * 2D) * (i + 1) / HALO_FATIAS;
                float cos0 = (float) Math.cos(a0), sin0 = (float) Math.sin(a0);
                float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
                // The first band has inner radius zero, so a triangle replaces a quad whose inner
                // edge would collapse to a point.
                if (anel == 0) {
                    // O disco central é um leque de triângulos a partir do centro.
                    cena.tri(cx, cy, c0, cx + cos0 * rExterno, cy + sin0 * rExterno, c1,
                            cx + cos1 * rExterno, cy + sin1 * rExterno, c1);
                } else {
                    cena.quad(cx + cos0 * rInterno, cy + sin0 * rInterno, c0, cx + cos1 * rInterno, cy + sin1 * rInterno, c0, cx + cos1 * rExterno,
                            cy + sin1 * rExterno, c1, cx + cos0 * rExterno, cy + sin0 * rExterno, c1);
                }
            }
        }
    }

    // Distância euclidiana 2D entre dois pontos.
    static float dist(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

}
