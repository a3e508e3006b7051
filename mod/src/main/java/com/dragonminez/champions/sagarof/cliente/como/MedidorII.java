/*
 * Draws a resource meter under a form's icon, picking a different drawing for each known form. The
 * public entry point maps the raw charge to a fill level, counts how many whole points that level
 * reaches, and lightens the tone if it is too dark. It then hands these values to one of the
 * private painters. When the form id is not found, it draws only a plain bar with no label.
 * Otherwise it writes a "points / max" label below the drawing, shown in gold once the meter is
 * full.
 */
package com.dragonminez.champions.sagarof.cliente.como;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Cada forma tem um medidor próprio; sem forma conhecida, desenha-se uma barra simples. */
public final class MedidorII {

    /**
     * Colour shared by every painter for pieces that are not lit.
     */
    private static final int APAGADO = 0xFF1C2A36;
    /**
     * Background of the plain bar, drawn before the fill so the fill sits on top.
     */
    private static final int TRILHO = 0xC0101820;

    /**
     * Only static methods, so no instances are created.
     */
    private MedidorII() {
    }

    /** {@code carga} sobe, segura no topo e cai; o rótulo mostra os pontos atuais. */
    public static void desenhar(Pincel pincel, String formaId, int x, int y, int largura, int altura,
                                float carga, int tom) {
        // An unknown id gives null; that case falls back to three points and the plain bar.
        FormaII forma = FormaII.porId(formaId);
        int max = forma == null ? 3 : forma.recursoMax;
        int cx = x + largura / 2;
        int my = y + 17;
        // Maps charge to a fill level: it rises over [0, 0.72), holds at 1 until 0.90, then falls
        // to 0 by 1.0. For example, charge 0.36 gives 0.5, and charge 0.95 also gives 0.5.
        float t = carga < 0.72f ? carga / 0.72f
                : carga < 0.90f ? 1f : 1f - (carga - 0.90f) / 0.10f;
        // The small epsilon lets a full level reach max despite float rounding. With max 5, t =
        // 0.5 gives floor(2.501) = 2 lit points; min keeps n from passing max.
        int n = Math.min(max, (int) Math.floor(t * max + 1e-3f));
        int cor = claro(tom);

        // Returns before the label, so an unknown form shows no text.
        if (forma == null) {
            barra(pincel, x, my - 4, largura, t, cor);
            return;
        }
        switch (forma) {
            case BLUE -> gotas(pincel, x, my, largura, max, n, cor);
            case GOLDEN -> medalhao(pincel, x, my, largura, t, cor);
            case LARANJA -> duplos(pincel, cx, my, t, cor);
            case ARTE_VIVA -> fichas(pincel, cx, my, n, max, t, cor);
            case ARSENAL -> cartuchos(pincel, cx, my, n, max, cor);
            case MAXIMA -> retratos(pincel, x, my, largura, n, cor);
            case SUPREMO -> fio(pincel, x, my, largura, t, carga, cor);
            case SOMBRA -> luas(pincel, cx, my, n, max, carga, cor);
            case DEUS_DEMONIO -> lacres(pincel, cx, my, n, max, carga, cor);
            case ABSOLUTA -> rachaduras(pincel, x, my, largura, n, max, cor);
            // Forms without a painter draw nothing here but still get the label below.
            default -> {
            }
        }

        // For large maxima the label shows the rounded level, not the floored count. For example,
        // max 150 at t 0.333 reads 50, while n would be 49.
        String rot = max >= 100
                ? Math.round(t * max) + " / " + max
                : n + " / " + max;
        pincel.texto(rot, cx, y + altura - 8, t >= 0.999f ? 0xFFEBC568 : 0xFFE4EDF3, false, 1);
    }

    private static int claro(int cor) {
        // Weighted brightness 3R + 5G + B; dividing by 9 keeps it within 0–255. A tone of 0x202020
        // scores 32, so it is lightened by 45%. Pure white scores 255 and is kept.
        int brilho = ((cor >> 16) & 0xFF) * 3 + ((cor >> 8) & 0xFF) * 5 + (cor & 0xFF);
        return brilho / 9 > 90 ? cor : SintoniaCores.clarear(cor, 0.45f);
    }

    private static void barra(Pincel pincel, int x, int y, int largura, float t, int cor) {
        pincel.plate(x, y, largura, 9, 2, TRILHO);
        // The fill is inset one pixel on each side of the track. pr is 0 or less when t is 0 or
        // negative, so nothing is filled.
        int pr = Math.round((largura - 2) * t);
        if (pr > 0) {
            pincel.gradH(x + 1, y + 1, x + 1 + pr, y + 8,
                    SintoniaCores.escurecer(cor, 0.25f), SintoniaCores.clarear(cor, 0.25f));
        }
    }

    /** BLUE — fileira de gotas em arco; a última acesa fica dourada. */
    private static void gotas(Pincel pincel, int x, int y, int largura, int total, int n, int cor) {
        // The gap is at most 17 pixels and shrinks to fit all drops within the width; x0 centres
        // the row.
        float passo = Math.min(17f, (float) largura / total);
        float x0 = x + (largura - passo * (total - 1)) / 2f;
        for (int k = 0; k < total; k++) {
            // Spreads k from -1 to 1 across the row; a single drop uses 0, which avoids dividing
            // by zero.
            float t = total < 2 ? 0f : (float) k / (total - 1) * 2f - 1f;
            float gx = x0 + k * passo;
            // The squared position bends the row: the centre drop sits 4 above the baseline, and
            // both ends are 9 pixels lower than the centre.
            float gy = y - 4 + t * t * 9f;
            // Gold only for the last drop, which is lit only when n equals total, so gold means a
            // full meter.
            int gota = k < n ? k >= total - 1 ? 0xFFEBC568 : cor : APAGADO;
            if (k < n) {
                pincel.halo(gx, gy + 1, 7f, 7f, cor, 0.28f);
            }
            pincel.quad(gx, gy - 7f, gx + 4.4f, gy + 1.4f, gx, gy + 6f, gx - 4.4f, gy + 1.4f, gota);
            if (k < n) {
                pincel.fill(Math.round(gx - 1.6f), Math.round(gy), Math.round(gx - 0.6f), Math.round(gy + 2),
                        SintoniaCores.clarear(gota, 0.65f));
            }
        }
    }

    /** GOLDEN — medalhão de 4 peças com um ponteiro que acompanha a carga. */
    private static void medalhao(Pincel pincel, int x, int y, int largura, float t, int cor) {
        int[] banda = {0xFF6E5A32, 0xFFB08A2E, cor, SintoniaCores.clarear(cor, 0.5f)};
        int peca = largura / 4;
        for (int k = 0; k < 4; k++) {
            // Piece 0 is lit at any non-negative level. For example, t = 0.5 lights pieces 0, 1
            // and 2.
            boolean aceso = t * 4f >= k;
            int px = x + k * peca;
            pincel.plate(px, y - 5, peca - 2, 11, 3, aceso ? banda[k] : APAGADO);
            // Only the two brighter pieces get a glow.
            if (aceso && k >= 2) {
                pincel.halo(px + peca / 2f, y, peca * 0.45f, 9f, cor, 0.22f);
            }
        }
        // The pointer slides from x+2 at empty to x+largura-4 at full, over the pieces.
        float px = x + 2 + (largura - 6) * t;
        pincel.quad(px, y - 9, px + 3.4f, y - 13.5f, px, y - 15, px - 3.4f, y - 13.5f, 0xFFFFFFFF);
        pincel.fill(Math.round(px), y - 9, Math.round(px) + 1, y + 8, 0xFFFFFFFF);
    }

    /** Silhueta desenhada na cor e opacidade dadas. */
    private static void corpo(Pincel pincel, float cx, float cy, int cor, float alpha) {
        int c = SintoniaCores.alfa(cor, alpha);
        // Four quads, top to bottom: a head, a tapered torso, and two legs, all at the same
        // opacity.
        pincel.quad(cx - 3.4f, cy - 12f, cx + 3.4f, cy - 12f, cx + 3.4f, cy - 5.4f, cx - 3.4f, cy - 5.4f, c);
        pincel.quad(cx - 6.5f, cy - 4.4f, cx + 6.5f, cy - 4.4f, cx + 4.6f, cy + 6f, cx - 4.6f, cy + 6f, c);
        pincel.quad(cx - 4.2f, cy + 6.8f, cx - 0.5f, cy + 6.8f, cx - 1.1f, cy + 14f, cx - 4.2f, cy + 14f, c);
        pincel.quad(cx + 0.5f, cy + 6.8f, cx + 4.2f, cy + 6.8f, cx + 4.2f, cy + 14f, cx + 1.1f, cy + 14f, c);
    }

    /** LARANJA — duas cópias saem do centro, uma para cada lado. */
    private static void duplos(Pincel pincel, int cx, int y, float t, int cor) {
        for (int lado = 0; lado < 2; lado++) {
            // The left copy moves during the first half of the level and the right copy during the
            // second. At t = 0.75, left is at 1 and right at 0.5.
            float local = Math.max(0f, Math.min(1f, t * 2f - lado));
            if (local <= 0f) {
                continue;
            }
            // Each copy travels up to 34 pixels from the centre, trailing a line and fading in as
            // it goes.
            float dx = (lado == 0 ? -1 : 1) * 34 * local;
            pincel.linha(cx, y, cx + dx, y, 1.2f, SintoniaCores.alfa(cor, 0.35f * local));
            pincel.halo(cx + dx, y, 13f, 17f, cor, 0.22f * local);
            corpo(pincel, cx + dx, y, cor, 0.25f + 0.6f * local);
        }
        // The centre figure is drawn last in a fixed light colour, so it covers the copies where
        // they overlap.
        corpo(pincel, cx, y, 0xFFF2F6FA, 1f);
    }

    /** ARTE_VIVA — fichas que giram para mostrar a face ao entrar. */
    private static void fichas(Pincel pincel, int cx, int y, int n, int total, float t, int cor) {
        int espaco = 34;
        for (int k = 0; k < total; k++) {
            float fx = cx + (k - (total - 1) / 2f) * espaco;
            // Each chip's share of the level: chip k turns during the slice from k/total to
            // (k+1)/total.
            float local = Math.max(0f, Math.min(1f, t * total - k));
            // Unlit chips narrow to 0.8 at the middle of their slice and widen again, which reads
            // as a flip. Lit chips stay at full width.
            float w = k < n ? 12f : 12f * Math.abs(1f - 2f * local) + 0.8f;
            // The face shows once the flip passes halfway. At exactly 0.5 the chip still shows its
            // back.
            boolean face = k < n || local > 0.5f;
            if (k < n) {
                pincel.halo(fx, y, 17f, 17f, 0xFFEBC568, 0.24f);
            }
            pincel.quad(fx - w, y, fx, y - 12, fx + w, y, fx, y + 12,
                    face ? 0xFFF4F1EA : APAGADO);
            pincel.quad(fx - w * 0.72f, y, fx, y - 8.6f, fx + w * 0.72f, y, fx, y + 8.6f,
                    face ? 0xFF2B3138 : 0xFF131D26);
            if (face) {
                pincel.linha(fx - w * 0.36f, y + 3.4f, fx + w * 0.36f, y - 3.4f, 2f, 0xFFEBC568);
            }
        }
    }

    /** ARSENAL — fileira de cartuchos; os acesos ganham a cor do tom. */
    private static void cartuchos(Pincel pincel, int cx, int y, int n, int total, int cor) {
        int espaco = 40;
        for (int k = 0; k < total; k++) {
            // Cartridges are 40 pixels apart and centred on cx, so a large total can extend past
            // the meter's width.
            int ax = Math.round(cx + (k - (total - 1) / 2f) * espaco);
            boolean aceso = k < n;
            if (aceso) {
                pincel.halo(ax, y, 19f, 11f, cor, 0.30f);
            }
            // corpo, ponta e três marcas
            pincel.plate(ax - 15, y - 6, 24, 12, 3, aceso ? SintoniaCores.mix(0xFF22384A, cor, 0.35f) : APAGADO);
            pincel.quad(ax + 9, y - 5, ax + 16, y - 2, ax + 16, y + 2, ax + 9, y + 5,
                    aceso ? SintoniaCores.clarear(cor, 0.35f) : 0xFF22303C);
            for (int j = 0; j < 3; j++) {
                pincel.fill(ax - 12 + j * 6, y - 3, ax - 9 + j * 6, y + 3, aceso ? cor : 0xFF141F29);
            }
        }
    }

    /** MAXIMA — cinco retratos; cada um se acende com 3 pontos, marcados embaixo. */
    private static void retratos(Pincel pincel, int x, int y, int largura, int pontos, int cor) {
        // The count is fixed at five columns, whatever the form's maximum is.
        int coluna = largura / 5;
        int[] pelo = {0xFFFF9A3C, 0xFF5C8CFF, 0xFF6CCB6A, 0xFFC27BFF, 0xFFFFD34D};
        for (int k = 0; k < 5; k++) {
            float cx = x + coluna * (k + 0.5f);
            // Each portrait takes the next three points. For example, 7 points give 3, 3, 1, 0, 0
            // marks, so only the first two portraits are full.
            int estrelas = Math.max(0, Math.min(3, pontos - k * 3));
            boolean cheio = estrelas == 3;
            if (cheio) {
                pincel.halo(cx, y - 3, 14f, 14f, pelo[k], 0.35f);
            }
            pincel.quad(cx - 10, y - 3, cx, y - 13, cx + 10, y - 3, cx, y + 7,
                    cheio ? pelo[k] : 0xFF2A3A48);
            pincel.quad(cx - 8, y - 3, cx, y - 11, cx + 8, y - 3, cx, y + 5,
                    cheio ? SintoniaCores.escurecer(pelo[k], 0.55f) : 0xFF131D26);
            int tom = cheio ? SintoniaCores.clarear(pelo[k], 0.35f) : 0xFF42586A;
            pincel.quad(cx - 2.6f, y - 8f, cx + 2.6f, y - 8f, cx + 2.6f, y - 3.4f, cx - 2.6f, y - 3.4f, tom);
            pincel.quad(cx - 4f, y - 2.4f, cx + 4f, y - 2.4f, cx + 2f, y + 2f, cx - 2f, y + 2f, tom);
            for (int j = 0; j < 3; j++) {
                pincel.fill(Math.round(cx) - 7 + j * 5, y + 9, Math.round(cx) - 3 + j * 5, y + 12,
                        j < estrelas ? pelo[k] : APAGADO);
            }
        }
    }

    /** SUPREMO — fio que se estica, afina e treme conforme a carga sobe. */
    private static void fio(Pincel pincel, int x, int y, int largura, float t, float tempo, int cor) {
        // Here tempo receives the raw charge, so the tremor keeps moving even while the level
        // holds at 1.
        float x0 = x + 12;
        // The far end stretches from x+34 at empty to x+largura-14 at full.
        float x1 = x + 34 + (largura - 48) * t;
        float arco = 10f * (1f - t);
        // The bow flattens as t grows, while the tremor grows with t. Both are zero at the two
        // ends because of sin(f·π).
        float tremor = (float) Math.sin(tempo * 40f) * 1.4f * t;
        int nucleo = SintoniaCores.mix(cor, 0xFFFFFFFF, t * 0.55f);
        float lx = x0;
        float ly = y;
        // Fourteen straight segments make the curve, and the line thins from 4.6 at empty to 2.2
        // at full.
        for (int k = 1; k <= 14; k++) {
            float f = k / 14f;
            float fx = x0 + (x1 - x0) * f;
            float fy = y + (float) Math.sin(f * Math.PI) * (arco + tremor);
            pincel.linha(lx, ly, fx, fy, 4.6f - 2.4f * t, nucleo);
            lx = fx;
            ly = fy;
        }
        // The end markers are drawn after the line so they cover its tips.
        pincel.halo(x0, y, 12f, 12f, cor, 0.4f);
        pincel.quad(x0 - 7, y, x0, y - 8, x0 + 7, y, x0, y + 8, cor);
        pincel.halo(x1, y, 10f + 5f * t, 10f + 5f * t, 0xFFFFFFFF, 0.25f + 0.3f * t);
        pincel.quad(x1 - 5, y, x1, y - 6, x1 + 5, y, x1, y + 6, 0xFFE9EEF3);
    }

    /** SOMBRA — luas em órbita ao redor de um núcleo. */
    private static void luas(Pincel pincel, int cx, int y, int n, int total, float tempo, int cor) {
        // Runs twice: the first pass draws the moons with negative sine, then the core; the second
        // draws the rest and stops.
        for (boolean atras = true; ; atras = false) {
            for (int k = 0; k < total; k++) {
                // Moons are evenly spaced, and the whole ring turns twice as the charge goes from
                // 0 to 1. The 46 by 9 radii flatten the orbit into an ellipse.
                double ang = k * Math.PI * 2 / total + tempo * Math.PI * 4.0;
                boolean fundo = Math.sin(ang) < 0;
                if (fundo != atras) {
                    continue;
                }
                float mx = cx + (float) Math.cos(ang) * 46f;
                float my = y + (float) Math.sin(ang) * 9f;
                // Back moons are drawn smaller to suggest depth.
                float r = fundo ? 3.6f : 5f;
                boolean aceso = k < n;
                if (aceso) {
                    pincel.halo(mx, my, r * 2.2f, r * 2.2f, cor, 0.4f);
                }
                pincel.quad(mx - r, my, mx, my - r, mx + r, my, mx, my + r,
                        aceso ? (fundo ? SintoniaCores.escurecer(cor, 0.3f) : SintoniaCores.clarear(cor, 0.25f))
                                : APAGADO);
            }
            if (atras) { // o núcleo fica por cima das luas de trás e por baixo das da frente
                pincel.halo(cx, y, 20f, 17f, cor, 0.3f);
                pincel.plate(cx - 11, y - 11, 22, 22, 7, 0xFF2B0A3D);
                pincel.plate(cx - 9, y - 9, 18, 18, 6, SintoniaCores.mix(0xFF2B0A3D, cor, 0.35f));
                pincel.fill(cx - 5, y - 6, cx - 1, y - 4, SintoniaCores.alfa(0x00FFFFFF, 0.5f));
            } else {
                break;
            }
        }
    }

    /** DEUS_DEMONIO — fila de lacres; nos acesos, um anel se preenche em ciclo. */
    private static void lacres(Pincel pincel, int cx, int y, int n, int total, float tempo, int cor) {
        for (int k = 0; k < total; k++) {
            // Seals are 44 pixels apart, centred on cx.
            float px = cx + (k - (total - 1) / 2f) * 44f;
            boolean aceso = k < n;
            if (aceso) {
                pincel.halo(px, y, 18f, 18f, cor, 0.28f);
            }
            // anel de 20 segmentos; a parte preenchida varia com o tempo
            float quebra = aceso ? 1f - ((tempo * 2f + k * 0.27f) % 1f) : 0f;
            for (int seg = 0; seg < 20; seg++) {
                // Segments start at the top and step by π/10, completing one full circle in 20
                // steps.
                double ang = -Math.PI / 2 + seg * Math.PI / 10;
                float ax = px + (float) Math.cos(ang) * 13f;
                float ay = y + (float) Math.sin(ang) * 13f;
                pincel.fill(Math.round(ax) - 1, Math.round(ay) - 1, Math.round(ax) + 1, Math.round(ay) + 1,
                        aceso && seg < quebra * 20 ? cor : 0xFF2A3A48);
            }
            pincel.quad(px - 8, y, px, y - 8, px + 8, y, px, y + 8, aceso ? 0xFF8E1F33 : APAGADO);
            pincel.quad(px - 4, y, px, y - 4, px + 4, y, px, y + 4, aceso ? cor : 0xFF131D26);
        }
    }

    /** ABSOLUTA — uma rachadura por ponto sobre o solo; as acesas brilham. */
    private static void rachaduras(Pincel pincel, int x, int y, int largura, int n, int total, int cor) {
        // One column per point; total comes from the form's maximum.
        int coluna = largura / total;
        pincel.fill(x, y + 13, x + largura, y + 14, 0xFF3A2A22); // o solo
        // The zig-zag spans 0 to 9 horizontally and -14 to 13 vertically. The -5 on the column
        // centre and the +4 on the glow roughly centre it.
        float[] qx = {0, 6, 2, 9, 4};
        float[] qy = {-14f, -7f, -1f, 6f, 13f};
        for (int k = 0; k < total; k++) {
            float cx = x + coluna * (k + 0.5f) - 5;
            boolean preso = k < n;
            if (preso) {
                pincel.halo(cx + 4, y, 12f, 17f, cor, 0.32f);
            }
            for (int j = 0; j < 4; j++) { // a rachadura em zigue-zague
                pincel.linha(cx + qx[j], y + qy[j], cx + qx[j + 1], y + qy[j + 1],
                        preso ? 4.4f : 2.4f, preso ? SintoniaCores.escurecer(cor, 0.2f) : 0xFF26323C);
                // Lit cracks are drawn twice, a thick dark stroke under a thin bright one, which
                // gives a glowing core.
                if (preso) {
                    pincel.linha(cx + qx[j], y + qy[j], cx + qx[j + 1], y + qy[j + 1], 1.6f, 0xFFFFE0A8);
                }
            }
        }
    }
}
