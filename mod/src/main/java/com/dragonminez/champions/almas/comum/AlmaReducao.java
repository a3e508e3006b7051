package com.dragonminez.champions.almas.comum;

/**
 * Redução de imagens ARGB por média de caixa, feita em espaço linear (gama 2.2).
 */
public final class AlmaReducao {

    /** Gama da conversão entre os canais de 8 bits e o espaço linear. */
    private static final double GAMA = 2.2;

    private AlmaReducao() { }

    /** Reduz {@code lw×la} para {@code nw×na} por média de caixa ponderada pela cobertura, com as
     *  cores em espaço linear e ponderadas pelo alfa. Alfa é média ponderada por área. */
    public static int[] reduzir(int[] px, int lw, int la, int nw, int na) {
        // The array may be longer than lw*la; anything past lw*la is ignored.
        if (px == null || lw <= 0 || la <= 0 || nw <= 0 || na <= 0 || px.length < lw * la) {
            throw new IllegalArgumentException("tamanho");
        }
        // Table of the linear value of each 8-bit channel, so no power is computed per sample.
        double[] linear = new double[256];
        for (int i = 0; i < 256; i++) {
            linear[i] = Math.pow(i / 255.0, GAMA);
        }
        int[] saida = new int[nw * na];
        double ex = (double) lw / nw;
        double ey = (double) la / na;
        for (int y = 0; y < na; y++) {
            double y0 = y * ey, y1 = (y + 1) * ey;
            for (int x = 0; x < nw; x++) {
                double x0 = x * ex, x1 = (x + 1) * ex;
                double a = 0, r = 0, g = 0, b = 0, area = 0;
                // Box edges can be fractional: 5 pixels to 2 gives ex = 2.5, so output x = 0
                // covers [0, 2.5), which is sources 0 and 1 in full and half of 2. Indices are
                // clipped to the image.
                for (int sy = (int) Math.floor(y0); sy < Math.ceil(y1) && sy < la; sy++) {
                    double py = Math.min(y1, sy + 1.0) - Math.max(y0, sy);
                    for (int sx = (int) Math.floor(x0); sx < Math.ceil(x1) && sx < lw; sx++) {
                        double peso = (Math.min(x1, sx + 1.0) - Math.max(x0, sx)) * py;
                        // Samples touching the box only at an edge carry no weight.
                        if (peso <= 0) continue;
                        int c = px[sy * lw + sx];
                        double al = (c >>> 24) / 255.0;
                        a += al * peso;
                        // Colour is weighted by alpha so transparent pixels do not tint the
                        // result. Dividing by a below undoes this.
                        r += linear[(c >> 16) & 0xFF] * al * peso;
                        g += linear[(c >> 8) & 0xFF] * al * peso;
                        b += linear[c & 0xFF] * al * peso;
                        area += peso;
                    }
                }
                // The output pixel stays 0 (fully transparent).
                if (area <= 0 || a <= 0) continue; // sem cobertura relevante = transparente
                saida[y * nw + x] = ((int) Math.round(a / area * 255) << 24)
                        | (canal(r / a) << 16) | (canal(g / a) << 8) | canal(b / a);
            }
        }
        return saida;
    }

    private static int canal(double linear) {
        // Clamped before the inverse gamma, since sums can drift slightly past 0 or 1.
        double v = Math.pow(Math.max(0, Math.min(1, linear)), 1.0 / GAMA);
        return (int) Math.round(v * 255);
    }

    /** Nome do item de alma para uma definição; algumas definições têm nomes próprios. */
    public static String item(String definicao) {
        // Null becomes "" because a switch on a null string throws.
        return switch (definicao == null ? "" : definicao) {
            case "goku_ssj", "goku_ssj1" -> "soul_goku";
            case "piccolo" -> "soul_piccolo_jr";
            case "vegeta" -> "soul_vegeta_c";
            case "freeza" -> "soul_freeza_f";
            case "cell_perfeito" -> "soul_cell_perfect";
            case "kid_buu" -> "soul_kid_boo";
            case "broly_ssjl" -> "soul_broly";
            default -> "soul_" + definicao;
        };
    }
}
