/*
 * Draws two badges with a Pincel. One is a diamond seal split into four shaded triangles around a
 * numeral. The other is a round swap badge with two coloured halves, the numerals 1 and 2, and a
 * progress ring. algarismo draws a numeral as vertical bars with top and bottom serifs, and both
 * badges use it. Every shade is derived from the caller's colours through SintoniaCores, so a
 * single base colour drives a whole badge.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class SeloPintor {

    private static final float TAU = (float) (Math.PI * 2.0);

    private SeloPintor() {}

    /**
     * The dark backing diamond is 1.4 larger and drawn first so it shows as an outline. With
     * ladoTrocado the upper-right triangle takes the full colour and the upper-left a lighter
     * tint. Without it, the upper-right is darkened by 0.3 and the upper-left uses the full
     * colour. The numeral is white when swapped and grey otherwise.
     */
    public static void emblema(Pincel p, float cx, float cy, float r, int n, int cor, int magia, boolean ladoTrocado) {
        Kit.losango(p, cx, cy, r + 1.4f, r + 1.4f, SintoniaCores.alfa(0xFF070C12, 0.90f));

        int socoBase = SintoniaCores.escurecer(cor, 0.55f);
        int cima = SintoniaCores.clarear(cor, 0.35f);
        int baixo = ladoTrocado ? cor : SintoniaCores.escurecer(cor, 0.3f);
        int esquerda = ladoTrocado ? cima : cor;
        int a = ladoTrocado ? SintoniaCores.mix(cor, socoBase, 0.45f) : SintoniaCores.escurecer(cor, 0.45f);
        int d = socoBase;
        Traco.tri(p, cx, cy - r, cx + r, cy, cx, cy, baixo);
        Traco.tri(p, cx, cy - r, cx - r, cy, cx, cy, esquerda);
        Traco.tri(p, cx - r, cy, cx, cy + r, cx, cy, a);
        Traco.tri(p, cx + r, cy, cx, cy + r, cx, cy, d);
        // The inner diamond at 62% of r covers where the four triangles meet, so the numeral sits
        // on a dark ground, with a rim at least 0.6 thick.
        float miolo = r * 0.62f;
        Kit.losango(p, cx, cy, miolo, miolo, 0xF00C1620);
        Kit.losangoFio(p, cx, cy, miolo, miolo, Math.max(0.6f, r * 0.06f), SintoniaCores.alfa(cima, 0.80f));
        algarismo(p, cx, cy, r * 0.46f, n, ladoTrocado ? 0xFFFFFFFF : 0xFFB7C3CE);
    }

    /**
     * Bars reach 0.72h above and below cy, and the stroke width is w = max(0.9, 0.26h). n == 1
     * draws a single bar with serifs 2.5w wide. Any other n draws two bars 0.34h either side of
     * centre, joined by wider serifs.
     */
    public static void algarismo(Pincel p, float cx, float cy, float h, int n, int cor) {
        float w = Math.max(0.9f, h * 0.26f);
        float fio = Math.max(0.7f, h * 0.18f);
        if (n == 1) {
            barra(p, cx, cy, h, w, cor);
            p.quad(cx - w * 1.25f, cy - h * 0.72f, cx + w * 1.25f, cy - h * 0.72f,
                    cx + w * 1.25f, cy - h * 0.72f + fio, cx - w * 1.25f, cy - h * 0.72f + fio, cor);
            p.quad(cx - w * 1.25f, cy + h * 0.72f - fio, cx + w * 1.25f, cy + h * 0.72f - fio,
                    cx + w * 1.25f, cy + h * 0.72f, cx - w * 1.25f, cy + h * 0.72f, cor);
            return;
        }
        float dt = h * 0.34f;
        barra(p, cx - dt, cy, h, w * 0.92f, cor);
        barra(p, cx + dt, cy, h, w * 0.92f, cor);
        float meio = dt + w * 1.15f;
        p.quad(cx - meio, cy - h * 0.72f, cx + meio, cy - h * 0.72f,
                cx + meio, cy - h * 0.72f + fio, cx - meio, cy - h * 0.72f + fio, cor);
        p.quad(cx - meio, cy + h * 0.72f - fio, cx + meio, cy + h * 0.72f - fio,
                cx + meio, cy + h * 0.72f, cx - meio, cy + h * 0.72f, cor);
    }

    private static void barra(Pincel p, float cx, float cy, float h, float w, int cor) {
        p.quad(cx - w / 2.0f, cy - h * 0.72f, cx + w / 2.0f, cy - h * 0.72f,
                cx + w / 2.0f, cy + h * 0.72f, cx - w / 2.0f, cy + h * 0.72f, cor);
    }

    /**
     * lance picks which half is dimmed: 1 dims the second colour, 2 dims the first, and any other
     * value keeps both bright. forca is the ring's fill fraction. coroa above 0.01 adds a halo and
     * turns the ring white.
     */
    public static void troca(Quadro q, float cx, float cy, float r,
                             int eu, int ela, int lance, float forca, float coroa) {
        Pincel p = q.p;
        if (coroa > 0.01f) p.halo(cx, cy, r * 2.1f, r * 2.1f, 0xFF7FD4FF, 0.75f * coroa);
        Kit.disco(p, cx, cy, r, 0xFF0B141D);
        float br = r * 0.70f;
        boolean du = lance != 2;
        boolean dk = lance != 1;
        int ce = du ? eu : SintoniaCores.mix(SintoniaCores.escurecer(eu, 0.62f), 0xFF2A3641, 0.35f);
        int cl = dk ? ela : SintoniaCores.mix(SintoniaCores.escurecer(ela, 0.62f), 0xFF2A3641, 0.35f);
        // Each half sweeps π from its start angle with y pointing down. From 3π/4 the first colour
        // fills the upper-left half, and from 7π/4 the second fills the lower-right. The dividing
        // segment drawn next runs along that lower-left to upper-right diagonal.
        metade(p, cx, cy, br, 2.3561945f, ce);
        metade(p, cx, cy, br, 5.4977875f, cl);
        float fio = Math.max(1.0f, r * 0.09f * 1.6f);
        float dd = br * 0.7071f;
        Kit.seg(p, cx - dd, cy + dd, cx + dd, cy - dd, fio, 0xFF0B141D);
        algarismo(p, cx - br * 0.36f, cy - br * 0.34f, br * 0.40f, 1, du ? 0xFFFFFFFF : 0xFF9AA8B4);
        algarismo(p, cx + br * 0.36f, cy + br * 0.36f, br * 0.40f, 2, dk ? tinta(cl) : 0xFF9AA8B4);
        Kit.anel(p, cx, cy, r * 0.9f, Math.max(1.0f, r * 0.13f), 0xFF22313D);
        // Ring colour precedence is white while coroa is active, bright blue when full, and muted
        // blue otherwise; at forca 0.999 or more the whole ring is drawn instead of a progress
        // arc.
        int aneis = coroa > 0.01f ? 0xFFFFFFFF : forca >= 0.999f ? 0xFF7FD4FF : 0xFF6FA8C6;
        if (forca >= 0.999f) Kit.anel(p, cx, cy, r * 0.9f, Math.max(1.0f, r * 0.13f), aneis);
        else Kit.progresso(p, cx, cy, r * 0.9f, Math.max(1.0f, r * 0.13f), forca, aneis);
        // Arrowheads sit at the upper-right and lower-left of the ring, each turned a quarter turn
        // from its position angle so both point along the ring in the same rotational direction.
        // They are drawn only when the ring is full and the badge is large enough to show them.
        if (forca >= 0.999f && r >= 7.0f) {
            float rs = r * 0.9f;
            float tam = r * 0.24f;
            seta(p, cx + rs * (float) Math.cos(-0.7853982f), cy + rs * (float) Math.sin(-0.7853982f), 0.7853982f, tam, aneis);
            seta(p, cx + rs * (float) Math.cos(2.3561945f), cy + rs * (float) Math.sin(2.3561945f), 3.926991f, tam, aneis);
        }
    }

    /**
     * Rec. 601 luma weights decide the numeral ink: white fill has luma 255 and gets dark ink
     * 0xFF10202B, while pure red has about 76 and gets white.
     */
    private static int tinta(int preenchimento) {
        float luz = 0.299f * ((preenchimento >> 16) & 0xFF)
                + 0.587f * ((preenchimento >> 8) & 0xFF)
                + 0.114f * (preenchimento & 0xFF);
        return luz > 190.0f ? 0xFF10202B : 0xFFFFFFFF;
    }

    /**
     * Approximates a half disc with twelve wedge triangles from a0 through a0 + π.
     */
    private static void metade(Pincel p, float cx, float cy, float r, float a0, int cor) {
        int fatias = 12;
        for (int k = 0; k < fatias; k++) {
            float a = a0 + (float) Math.PI * k / fatias;
            float b = a0 + (float) Math.PI * (k + 1) / fatias;
            Traco.tri(p, cx, cy, cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                    cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r, cor);
        }
    }

    /**
     * The tip lies tam ahead along direction da, and the two back corners lie 0.5 tam behind and
     * 0.8 tam to either side.
     */
    private static void seta(Pincel p, float x, float y, float da, float tam, int cor) {
        float ca = (float) Math.cos(da);
        float sa = (float) Math.sin(da);
        Kit.tri(p, x + ca * tam, y + sa * tam,
                x - ca * tam * 0.5f - sa * tam * 0.8f, y - sa * tam * 0.5f + ca * tam * 0.8f,
                x - ca * tam * 0.5f + sa * tam * 0.8f, y - sa * tam * 0.5f - ca * tam * 0.8f, cor);
    }
}
