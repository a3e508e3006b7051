/*
 * Static drawing helpers for a rift HUD strip: color math, pixel shapes built from rectangle
 * fills, label fitting, three right-aligned widgets (flame bar, size stages with an eye-phrase
 * status, sphere stars) and a full-screen flash. All output goes through the Pincel interface,
 * which supplies fills, per-vertex-colored quads, text, width measurement, translation and a
 * nanosecond clock. Animation pulses are computed from that clock on every call, so the helpers
 * keep no state. Each widget takes a span sx..ex, such as one returned by area, draws a divisor
 * just past ex, lays its parts out right to left, and drops any part that does not fit.
 */
package com.dragonminez.champions.desafios.tematicas.rift.desenho;

public final class RiftHudDesenho {

    /**
     * The first four colors already carry a full alpha byte; the rest are bare RGB. comAlfa
     * overwrites the top byte either way.
     */
    public static final int GOLD = 0xFFEBC568;
    public static final int CYAN = 0xFF94CFE2;
    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    public static final int TRILHO = 0x22323F;
    public static final int ABERTO = 0xFFF4D6;
    public static final int ALVO = 0xFF5FA2;
    public static final int PROTEGER = 0x5FE3F0;
    public static final int CHAMA_1 = 0xFFD27A;
    public static final int CHAMA_2 = 0xE2483A;
    public static final int DESPERTO = 0xE0524A;

    private RiftHudDesenho() {}

    /**
     * Clamps alfa to [0, 1], scales it to 0..255 and replaces the alpha byte; for example alfa 0.5
     * gives round(127.5) = 128, so comAlfa(ALVO, 0.5f) is 0x80FF5FA2.
     */
    public static int comAlfa(int rgb, float alfa) {
        int a = Math.round(Math.max(0f, Math.min(1f, alfa)) * 255f);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Interpolates each RGB channel linearly with t clamped to [0, 1]. Alpha is dropped, so
     * callers wrap the result in comAlfa. Example: mix(CHAMA_1, 0xFFFFFF, 0.5f) gives red 255,
     * green round(232.5) = 233 and blue round(188.5) = 189, which is 0xFFE9BD.
     */
    public static int mix(int a, int b, float t) {
        float f = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((a >> 16) & 0xFF) * (1f - f) + ((b >> 16) & 0xFF) * f);
        int g = Math.round(((a >> 8) & 0xFF) * (1f - f) + ((b >> 8) & 0xFF) * f);
        int bl = Math.round((a & 0xFF) * (1f - f) + (b & 0xFF) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * The radius is clamped to half the shorter side. A full-width middle band is drawn, then each
     * corner row is indented on the left at the top and on the right at the bottom. Only the
     * top-left and bottom-right corners are stepped. Example: w=5, h=7, r=1 fills the middle rows
     * fully, the top row from x+1 and the bottom row up to x+4.
     */
    public static void placa(Pincel p, int x, int y, int w, int h, int r, int cor) {
        if (w <= 0 || h <= 0) return;
        int raio = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        p.fill(x, y + raio, x + w, y + h - raio, cor);
        for (int i = 0; i < raio; i++) {
            p.fill(x + raio - i, y + i, x + w, y + i + 1, cor);
            p.fill(x, y + h - i - 1, x + w - raio + i, y + h - i, cor);
        }
    }

    /**
     * Draws 2r+1 rows, each with half-width r-|dy|. The outline mode fills only the two end pixels
     * of each row; at the tips, where hx is 0, both fills hit the same pixel.
     */
    public static void losango(Pincel p, int cx, int cy, int r, int cor, boolean cheio) {
        for (int dy = -r; dy <= r; dy++) {
            int hx = r - Math.abs(dy);
            if (cheio) {
                p.fill(cx - hx, cy + dy, cx + hx + 1, cy + dy + 1, cor);
            } else {
                p.fill(cx - hx, cy + dy, cx - hx + 1, cy + dy + 1, cor);
                p.fill(cx + hx, cy + dy, cx + hx + 1, cy + dy + 1, cor);
            }
        }
    }

    /**
     * Removes one code point at a time, so surrogate pairs are never split, until the text plus an
     * ellipsis fits. If nothing is left, it returns an empty string rather than a lone ellipsis.
     */
    public static String caber(Pincel p, String t, int max) {
        if (t == null || max <= 0) return "";
        if (p.largura(t) <= max) return t;
        String corte = t;
        while (!corte.isEmpty() && p.largura(corte + "\u2026") > max) {
            corte = corte.substring(0, corte.offsetByCodePoints(corte.length(), -1));
        }
        return corte.isEmpty() ? "" : corte + "\u2026";
    }

    /**
     * Never truncates mid-word. It returns the whole text, or the part before the first " · " if
     * that fits, or an empty string, which callers treat as "draw no label". The check sep > 0
     * rules out an empty prefix.
     */
    public static String curto(Pincel p, String t, int max) {
        if (t == null || t.isEmpty() || max <= 0) return "";
        if (p.largura(t) <= max) return t;
        int sep = t.indexOf(" \u00b7 ");
        if (sep > 0 && p.largura(t.substring(0, sep)) <= max) return t.substring(0, sep);
        return "";
    }

    /**
     * A sine wave driven by the clock with period segundos, mapped to [0, 1]; a period of 0.5
     * gives two full pulses per second.
     */
    private static float pulso(Pincel p, double segundos) {
        double t = (p.nanos() / 1_000_000_000.0) * Math.PI * 2.0 / segundos;
        return 0.5f + 0.5f * (float) Math.sin(t);
    }

    // Returns {start x, end x, y} of the free area between the left limit and the right-side icons.
    public static int[] area(int x, int y, int w, int icones, int limiteEsquerdo) {
        // Example: x=0, w=200, icones=3, limiteEsquerdo=40 gives ex = 200-10-20-12 = 158 and sx =
        // max(50, 94) = 94. The span never starts left of the horizontal center minus 6.
        int ex = x + w - 10 - Math.max(0, icones - 1) * 10 - 12;
        int sx = Math.max(limiteEsquerdo + 10, x + w / 2 - 6);
        return new int[] { sx, ex, y + 5 };
    }

    public static void divisor(Pincel p, int x, int cy, float alfa) {
        // A 1-px line, 10 px tall, 5 px right of x at 45% of the given alpha; the widgets pass ex,
        // so it sits just outside their span.
        p.fill(x + 5, cy - 1, x + 6, cy + 9, comAlfa(MUTED, 0.45f * alfa));
    }

    /**
     * A 5x7 mask: X is the border color, O is the core color and '.' is left unpainted.
     */
    private static final String[] CHAMA_GLIFO = {
        "..X..", "..XX.", ".XXX.", ".XOXX", "XXOOX", "XOOOX", ".XXX."
    };

    public static void chamaGlifo(Pincel p, int x, int y, boolean deusInterior, float alfa) {
        int borda = comAlfa(deusInterior ? ABERTO : CHAMA_2, alfa);
        int miolo = comAlfa(deusInterior ? 0xFFFFFF : CHAMA_1, alfa);
        for (int row = 0; row < CHAMA_GLIFO.length; row++) {
            for (int col = 0; col < 5; col++) {
                char c = CHAMA_GLIFO[row].charAt(col);
                if (c == '.') continue;
                p.fill(x + col, y + row, x + col + 1, y + row + 1, c == 'O' ? miolo : borda);
            }
        }
    }

    /**
     * Needs at least 34 px. The glyph sits at sx, the bar starts at sx+8, and the label is
     * right-aligned at ex with the bar ending 6 px before it. The label budget reserves room so
     * the bar can still reach its 16-px minimum.
     */
    public static void chama(Pincel p, int sx, int ex, int y, float chama01, boolean deusInterior, float chamaModulo, float alfa) {
        int w = ex - sx;
        if (w < 34) return;

        divisor(p, ex, y, alfa);

        float chama = Math.max(0f, Math.min(1f, chama01));
        // At most one wave differs from 1: the bar pulses only below 25% outside deusInterior, and
        // the glyph pulses only inside it. So their product on the glyph never compounds.
        boolean baixo = !deusInterior && chama < 0.25f;
        float ondaBarra = baixo ? 0.65f + 0.35f * pulso(p, 0.5) : 1f;
        float ondaGlifo = deusInterior ? 0.7f + 0.3f * pulso(p, 0.6) : 1f;

        chamaGlifo(p, sx, y, deusInterior, alfa * ondaGlifo * ondaBarra);

        String marca = curto(p, p.tr(deusInterior ? "dsc.hud.deus_interior" : "dsc.hud.chama"), w - 8 - 24 - 6);
        int bartX = sx + 8;
        int bartX2 = ex;
        int by = y + 2;
        int bh = 4;

        if (!marca.isEmpty()) {
            int mw = p.largura(marca);
            p.texto(marca, ex - mw, y, comAlfa(deusInterior ? ABERTO : CHAMA_1, alfa * ondaGlifo));
            bartX2 = ex - mw - 6;
        }

        int bw = bartX2 - bartX;
        // When the bar is too narrow, only the bar is skipped; the glyph and label have already
        // been drawn.
        if (bw < 16) return;

        placa(p, bartX, by, bw, bh, 1, comAlfa(TRILHO, alfa));

        if (deusInterior) {
            int fill = Math.round(bw * Math.max(0f, Math.min(1f, chamaModulo)));
            if (fill > 0) {
                placa(p, bartX, by, fill, bh, 1, comAlfa(ABERTO, alfa * (0.55f + 0.45f * ondaGlifo)));
            }
        } else {
            // Each column's gradient position uses the full track width, not the filled width, so
            // a column keeps its color as the level changes; with bw=41, column 20 always gets
            // t=0.5. The first and last filled columns lose a pixel at the top and bottom to round
            // the ends.
            int fill = Math.round(bw * chama);
            for (int i = 0; i < fill; i++) {
                float t = bw <= 1 ? 0f : (float) i / (bw - 1);
                int cor = mix(CHAMA_1, CHAMA_2, t);
                boolean topo = i == 0 || i == fill - 1;
                p.fill(bartX + i, topo ? by + 1 : by, bartX + i + 1, topo ? by + bh - 1 : by + bh,
                    comAlfa(cor, alfa * ondaBarra));
            }
            if (fill > 2) {
                p.fill(bartX + 1, by, bartX + fill - 1, by + 1, comAlfa(0xFFFFFF, 0.25f * alfa));
            }
            if (fill > 0) {
                // A bright tip column marks the fill edge and extends one pixel above and below
                // the track.
                p.fill(bartX + fill - 1, by - 1, bartX + fill, by + bh + 1,
                    comAlfa(mix(CHAMA_1, 0xFFFFFF, 0.5f), alfa * 0.9f * ondaBarra));
            }
        }
    }

    public static int larguraTamanho(int tamMax) {
        // Each stage is 5 px wide plus a 2-px gap, a 7-px pitch, minus the trailing gap: tamMax=4
        // gives 26. It never goes below 0.
        return Math.max(0, tamMax * 7 - 2);
    }

    public static void tamanho(Pincel p, int sx, int ex, int y, int tamAtual, int tamMax,
                               int fraseOlhoStage, int fraseAcertos, int fraseTentativas, float alfa) {
        int w = ex - sx;
        if (w < 50 || tamMax <= 0) return;
        divisor(p, ex, y, alfa);

        int endEtapas = ex - larguraTamanho(tamMax);
        for (int i = 0; i < tamMax; i++) {
            int cx = endEtapas + i * 7;
            // tamAtual works as a zero-based index, so stages 0..tamAtual light up; a negative
            // value lights none. The last stage always uses DESPERTO and pulses only when lit.
            boolean ativo = i <= tamAtual;
            boolean ultimo = i == tamMax - 1;
            if (ativo) {
                float ond = ultimo ? 0.75f + 0.25f * pulso(p, 0.45) : 1f;
                placa(p, cx, y + 1, 5, 7, 1, comAlfa(ultimo ? DESPERTO : GOLD, alfa * ond));
            } else {
                placa(p, cx, y + 1, 5, 7, 1, ultimo ? comAlfa(DESPERTO, 0.35f * alfa) : comAlfa(0x34475A, alfa));
            }
        }

        int labelEnd = endEtapas - 6;
        int restante = labelEnd - sx;
        // Eye stages 1 to 3 replace the size label entirely. Any other value falls through to the
        // plain "dsc.hud.tamanho" label.
        if (fraseOlhoStage > 0 && fraseOlhoStage <= 3) {
            int cor = fraseOlhoStage == 3 ? ABERTO : ALVO;
            float ond = fraseOlhoStage == 1 ? 0.55f + 0.45f * pulso(p, 0.35)
                : fraseOlhoStage == 2 ? 0.8f + 0.2f * pulso(p, 0.25) : 1f;
            // The outline diamond of radius 4 centered at labelEnd-5 spans labelEnd-9 to
            // labelEnd-1. The text then ends 8 px left of the glyph center.
            int glifoX = labelEnd - 5;
            olhoGlifo(p, glifoX, y + 4, fraseOlhoStage, comAlfa(cor, alfa * ond));
            int textoEnd = glifoX - 4;
            int textoRestante = textoEnd - 4 - sx;
            String rotuloOlho;
            switch (fraseOlhoStage) {
                case 1 -> rotuloOlho = curto(p, p.tr("dsc.hud.olho_abrindo"), textoRestante);
                case 2 -> {
                    String detalhe = p.tr("dsc.hud.olho", fraseAcertos, fraseTentativas);
                    // Uses the full translated phrase if it fits, otherwise a bare "hits/tries"
                    // count.
                    rotuloOlho = p.largura(detalhe) <= textoRestante ? detalhe
                        : curto(p, fraseAcertos + "/" + fraseTentativas, textoRestante);
                }
                default -> rotuloOlho = curto(p, p.tr("dsc.hud.olho_tonto"), textoRestante);
            }
            // Returning here also skips the size label; the eye glyph stays drawn with no text.
            if (rotuloOlho.isEmpty()) return;
            int olhoW = p.largura(rotuloOlho);
            int olhoX = textoEnd - 4 - olhoW;
            p.texto(rotuloOlho, olhoX, y, comAlfa(cor, alfa * ond));
            if (fraseOlhoStage == 2 && fraseTentativas > 0) {
                // An underline under the text shows the hit ratio, capped at 1; for example 3 of 4
                // over a 40-px label fills 30 px.
                float meta = Math.min(1f, (float) fraseAcertos / fraseTentativas);
                int preenchido = Math.round(olhoW * meta);
                p.fill(olhoX, y + 9, olhoX + olhoW, y + 10, comAlfa(TRILHO, alfa));
                if (preenchido > 0) {
                    p.fill(olhoX, y + 9, olhoX + preenchido, y + 10, comAlfa(ALVO, alfa));
                }
            }
            return;
        }

        String rotulo = curto(p, p.tr("dsc.hud.tamanho"), restante);
        if (!rotulo.isEmpty()) {
            int rw = p.largura(rotulo);
            p.texto(rotulo, labelEnd - rw, y, comAlfa(MUTED, alfa));
        }
    }

    public static void olhoGlifo(Pincel p, int cx, int cy, int stage, int cor) {
        // Stage 3 draws a flat 9-px bar over a 5-px bar instead of a diamond. Every other stage
        // gets the outline diamond, and stage 2 adds a filled center.
        if (stage == 3) {
            p.fill(cx - 4, cy, cx + 5, cy + 1, cor);
            p.fill(cx - 2, cy + 1, cx + 3, cy + 2, cor);
            return;
        }
        losango(p, cx, cy, 4, cor, false);
        if (stage == 2) {
            losango(p, cx, cy, 1, cor, true);
        }
    }

    public static String estrelas(int rank, boolean destravada) {
        String getCor = destravada ? "\u2606" : "\u2605";
        // The rank is clamped to 1..7. Up to 3 stars are repeated; above that it shows the number
        // plus one star, so rank 5 gives "5★" and rank 9 gives "7★". The outline star is used when
        // destravada.
        int n = Math.max(1, Math.min(7, rank));
        return n <= 3 ? getCor.repeat(n) : n + getCor;
    }

    public static void esfera(Pincel p, int sx, int ex, int y, int rank, boolean destravada,
                              boolean certaDesperta, boolean proximaAlta, float alfa) {
        int w = ex - sx;
        if (w < 30) return;
        divisor(p, ex, y, alfa);
        int cor;
        float ond = 1f;
        // certaDesperta overrides destravada. Only the destravada state pulses, faster and orange
        // when proximaAlta.
        if (certaDesperta) {
            cor = DESPERTO;
        } else if (destravada) {
            cor = proximaAlta ? 0xFFB547 : PROTEGER;
            ond = 0.6f + 0.4f * pulso(p, proximaAlta ? 0.3 : 0.9);
        } else {
            cor = 0xE0508F;
        }

        String est = estrelas(rank, destravada && !certaDesperta);
        int ew = p.largura(est);
        p.texto(est, ex - ew, y, comAlfa(cor, alfa * ond));

        String getRotulo = certaDesperta ? "dsc.hud.esfera_desperto"
            : destravada ? (proximaAlta ? "dsc.hud.esfera_alto" : "dsc.hud.esfera_sem")
            : "dsc.hud.esfera_pedestal";
        int rx = ex - ew - 5;
        String rotulo = curto(p, p.tr(getRotulo), rx - sx);
        if (!rotulo.isEmpty()) {
            // The locked pedestal state draws its stars pink but its label in MUTED.
            p.texto(rotulo, rx - p.largura(rotulo), y,
                comAlfa(certaDesperta || destravada ? cor : MUTED, alfa * ond));
        }
    }

    // Screen flash: two elliptical rings, fading in quickly and out slowly over t in [0, 1).
    public static void clarao(Pincel p, int w, int h, float t, int cor, float escala) {
        if (t < 0f || t >= 1f || escala <= 0f) return;
        // The level rises linearly to 1 at t=0.15, then falls linearly to 0 at t=1; for example
        // t=0.575 gives 1 - 0.425/0.85 = 0.5.
        float nivel = t < 0.15f ? (t / 0.15f) : (1f - (t - 0.15f) / 0.85f);
        float a = escala * nivel;
        float cx = w / 2f;
        float cy = h / 2f;
        final int segs = 48;
        // The ring radii are fractions of the full width and height, not half, so the outer ring
        // at 0.72 reaches past the screen edges. Alpha goes from 0 at the inner ring to 0.5a
        // outside, which leaves the center clear.
        float[] anel = {0.22f, 0.46f, 0.72f};
        float[] alf = {0f, 0.14f * a, 0.5f * a};
        for (int k = 0; k < anel.length - 1; k++) {
            int c0 = comAlfa(cor, alf[k]);
            int c1 = comAlfa(cor, alf[k + 1]);
            for (int s = 0; s < segs; s++) {
                double a0 = Math.PI * 2.0 * s / segs;
                double a1 = Math.PI * 2.0 * (s + 1) / segs;
                float x0 = (float) Math.cos(a0) * w;
                float y0 = (float) Math.sin(a0) * h;
                float x1 = (float) Math.cos(a1) * w;
                float y1 = (float) Math.sin(a1) * h;
                // Each of the 48 segments is a quad whose inner corners take the inner ring's
                // color and outer corners take the outer ring's color, so the renderer blends
                // across the band.
                p.quad(
                    cx + x0 * anel[k], cy + y0 * anel[k], c0,
                    cx + x0 * anel[k + 1], cy + y0 * anel[k + 1], c1,
                    cx + x1 * anel[k + 1], cy + y1 * anel[k + 1], c1,
                    cx + x1 * anel[k], cy + y1 * anel[k], c0
                );
            }
        }
    }

    /**
     * The drawing surface the helpers rely on. Fill end coordinates are exclusive, as the 1-px
     * fills at (x, y, x+1, y+1) show. Colors are ARGB ints, largura measures text width in the
     * same pixel units, and nanos drives every pulse.
     */
    public interface Pincel {
        void fill(int x0, int y0, int x1, int y1, int cor);

        void quad(float ax, float ay, int acor, float bx, float by, int bcor,
                  float cx, float cy, int ccor, float dx, float dy, int dcor);

        void texto(String s, int x, int y, int cor);

        int largura(String s);

        String tr(String chave, Object... args);

        long nanos();
    }
}
