/*
 * Draws a card's frost decorations and its shattering: a rotating six-armed snowflake built from
 * crystal pieces, a fringe of ice crystals along the card's chamfered border that grows in as a
 * reveal value rises, and gold lines on each side of a title. montarCristais fills the Malha's
 * crystal array, sorted longest first. Each call to gelo copies the revealed crystals into the
 * Malha's vista array, and estilhaco flings the same crystals outward and down. Shapes go to
 * CtPlaca in four-vertex groups, and crystals are drawn in passes: every outline, then every
 * facet, then the tinted glows. PECAS and AURA are shared static scratch arrays that each call
 * overwrites.
 */
package com.dragonminez.champions.natal.contador.cliente;

import com.dragonminez.champions.natal.contador.comum.CtCalc;

/**
 * Cobertura decorativa da carta (gelo, flocos, aura) e o estilhaço dos cristais de gelo.
 */
final class CtOrnamento {

    /**
     * Ornament type codes: FLOCO_GELO passes both temFloco and temGelo, so it draws the snowflake
     * and the ice fringe, while NENHUM passes neither.
     */
    public static final int NENHUM = 0, FLOCO_GELO = 1, FLOCO = 2, GELO = 3;
    /**
     * Crystal colours: facets blend from BASE at the root to PONTA at the tip, FUNDO is a
     * per-channel multiplier that darkens the shaded half, and CASCA is the dark outline.
     */
    static final float[] BASE = {0.62f, 0.86f, 1.00f}, PONTA = {0.95f, 0.99f, 1.00f}, FUNDO = {0.50f, 0.68f, 0.95f}, CASCA = {0.03f, 0.08f, 0.19f};

    private CtOrnamento() {}

    static boolean temGelo(int tipo) { return tipo == FLOCO_GELO || tipo == GELO; }

    static boolean temFloco(int tipo) { return tipo == FLOCO_GELO || tipo == FLOCO; }

    /**
     * The snowflake's radius is 0.75 of lado, and its centre sits 0.92 radii above yTransicao.
     * tons holds three RGB rows: rows 0 and 2 are the ends of the glow gradient and row 1 is the
     * halo colour. CtPlaca.fim runs even when tipo draws nothing.
     */
    static void desenhar(int tipo, CtPlaca.Malha malha, float lado, float metadeAltura, float yTransicao, float frente, double agora,
                         float[][] tons, float revelacao, float brilho, float alfa) {
        if (temFloco(tipo)) floco(0f, yTransicao + lado * 0.75f * 0.92f, lado * 0.75f, frente + 0.04f, agora, tons, alfa);
        if (temGelo(tipo)) gelo(malha, lado, metadeAltura, yTransicao, frente, agora, tons, revelacao, brilho, alfa);
        CtPlaca.fim();
    }

    /**
     * First builds 42 pieces into PECAS: each of the 6 arms adds one arm piece plus a left and a
     * right branch at each of the 3 RAMOS entries, 7 pieces per arm, exactly filling the 252
     * floats.
     */
    static void floco(float cx, float cy, float r, float frente, double agora, float[][] tons, float alfa) {
        float ang = (float) (agora * 0.060 % (Math.PI * 2));
        int n = 0;
        for (int a = 0; a < 6; a++) {
            float esq = ang + a * (float) Math.PI / 3f;
            float sx = (float) Math.sin(esq), sy = (float) Math.cos(esq);
            // Arm pieces start 0.16 r from the centre and are 0.84 r long, so each tip reaches
            // radius r.
            n = peca(n, cx + sx * (r * 0.16f), cy + sy * (r * 0.16f), esq, r * 0.84f, r * 0.075f, 0);
            for (float[] ramo : RAMOS) {
                float rx = cx + sx * r * ramo[0], ry = cy + sy * r * ramo[0];
                // Branches leave the arm at ±60°, which keeps them parallel to the neighbouring
                // arms.
                n = peca(peca(n, rx, ry, esq - (float) Math.PI / 3f, r * ramo[1], r * 0.052f, 1),
                        rx, ry, esq + (float) Math.PI / 3f, r * ramo[1], r * 0.052f, 1);
            }
        }
        CtPlaca.tex(CtArte.BRILHO, true);
        CtPlaca.quad(cx, cy, frente - 0.02f, r * 1.50f, r * 1.50f, 0, 0, 1, 1, tons[1][0], tons[1][1], tons[1][2], 0.28f * alfa);
        CtPlaca.quad(cx, cy, frente - 0.02f, r * 0.70f, r * 0.70f, 0, 0, 1, 1, 0.80f, 0.95f, 1.00f, 0.35f * alfa);
        CtPlaca.cor(false);
        // All outlines are drawn before any facet, with the dark hexagon shell in between, so the
        // facets and the hub cover neighbouring pieces' outlines.
        for (int k = 0; k < n; k++) cristal(PECAS, k * 6, frente, 0, alfa, null);
        hexagono(cx, cy, frente, r * 0.22f, ang, alfa, true);
        for (int k = 0; k < n; k++) cristal(PECAS, k * 6, frente, 1, alfa, null);
        hexagono(cx, cy, frente + 0.002f, r * 0.20f, ang, alfa, false);
        CtPlaca.cor(true);
        for (int k = 0; k < n; k++) {
            // The phase offset k·0.7 makes the glows twinkle out of step; the factor runs from 0.2
            // to 1.
            float brilho = 0.6f + 0.4f * (float) Math.sin(agora * 0.8 + k * 0.7);
            // k % 7 is the piece's place within its arm (0 for the arm, 1–6 for the branches), so
            // the tint runs from tons[0] on the arm to tons[2] on the last branch.
            float mis = (k % 7) / 6f;
            AURA[0] = CtPlaca.mix(tons[0][0], tons[2][0], mis);
            AURA[1] = CtPlaca.mix(tons[0][1], tons[2][1], mis);
            AURA[2] = CtPlaca.mix(tons[0][2], tons[2][2], mis);
            // AURA serves as the tint buffer and is rewritten before every crystal call; branch
            // pieces (type 1) glow at 70%.
            cristal(PECAS, k * 6, frente, 2, alfa * brilho * (PECAS[k * 6 + 5] > 0 ? 0.7f : 1f), AURA);
        }
        CtPlaca.tex(CtArte.BRILHO, true);
        for (int a = 0; a < 6; a++) {
            float esq = ang + a * (float) Math.PI / 3f;
            // The phases a·2.1 stagger the six tip sparkles. Negative sine halves clamp to zero
            // and anything below 0.05 is skipped, so each tip is dark for more than half of every
            // cycle.
            float b = Math.max(0f, (float) Math.sin(agora * 1.1 + a * 2.1));
            if (b < 0.05f) continue;
            float tb = r * 0.12f * (0.6f + 0.7f * b);
            CtPlaca.quad(cx + (float) Math.sin(esq) * r, cy + (float) Math.cos(esq) * r, frente + 0.03f,
                    tb, tb, 0, 0, 1, 1, 0.75f, 0.95f, 1.0f, 0.7f * b * alfa);
        }
    }

    // Peças do floco, 6 valores cada: x, y, ângulo, comprimento, largura, tipo (0 = braço, 1 = ramo)
    private static final float[] PECAS = new float[252];
    private static final float[] AURA = new float[3];
    /**
     * Each row gives the distance along the arm and the branch length, both as fractions of the
     * flake radius. One extra row adds 12 pieces (72 floats), more than PECAS holds.
     */
    static final float[][] RAMOS = {{0.38f, 0.34f}, {0.60f, 0.27f}, {0.80f, 0.16f}};

    /**
     * Writes one piece into slot n and returns n + 1, so calls can nest as in floco. Java's bounds
     * check throws once n passes 41.
     */
    private static int peca(int n, float x, float y, float ang, float comp, float largura, int tipo) {
        int k = n * 6;
        PECAS[k] = x;
        PECAS[k + 1] = y;
        PECAS[k + 2] = ang;
        PECAS[k + 3] = comp;
        PECAS[k + 4] = largura;
        PECAS[k + 5] = tipo;
        return n + 1;
    }

    /**
     * Emits six triangles as four-vertex groups, with the centre vertex repeated. Corners are
     * offset 30° from the flake's arms, so each arm meets the middle of a flat side. With casca
     * the hexagon is a single dark CASCA shell set back by 0.01; otherwise odd sectors are
     * darkened by FUNDO.
     */
    static void hexagono(float cx, float cy, float frente, float r, float ang, float alfa, boolean casca) {
        for (int k = 0; k < 6; k++) {
            float a = ang + k * (float) Math.PI / 3f + (float) Math.PI / 6f;
            float b = a + (float) Math.PI / 3f;
            float ax = cx + (float) Math.sin(a) * r, ay = cy + (float) Math.cos(a) * r;
            float bx = cx + (float) Math.sin(b) * r, by = cy + (float) Math.cos(b) * r;
            if (casca) {
                CtPlaca.vc(cx, cy, frente - 0.01f, CASCA[0], CASCA[1], CASCA[2], 0.6f * alfa);
                CtPlaca.vc(ax, ay, frente - 0.01f, CASCA[0], CASCA[1], CASCA[2], 0.6f * alfa);
                CtPlaca.vc(bx, by, frente - 0.01f, CASCA[0], CASCA[1], CASCA[2], 0.6f * alfa);
                CtPlaca.vc(cx, cy, frente - 0.01f, CASCA[0], CASCA[1], CASCA[2], 0.6f * alfa);
                continue;
            }
            boolean escuro = k % 2 == 1;
            float ptr = PONTA[0] * (escuro ? FUNDO[0] : 1f), ptg = PONTA[1] * (escuro ? FUNDO[1] : 1f), ptb = PONTA[2] * (escuro ? FUNDO[2] : 1f);
            float bsr = BASE[0] * (escuro ? FUNDO[0] : 1f), bsg = BASE[1] * (escuro ? FUNDO[1] : 1f), bsb = BASE[2] * (escuro ? FUNDO[2] : 1f);
            CtPlaca.vc(cx, cy, frente, ptr, ptg, ptb, alfa);
            CtPlaca.vc(ax, ay, frente, bsr, bsg, bsb, 0.95f * alfa);
            CtPlaca.vc(bx, by, frente, bsr, bsg, bsb, 0.95f * alfa);
            CtPlaca.vc(cx, cy, frente, ptr, ptg, ptb, alfa);
        }
    }

    /**
     * m.vista must hold 7 floats for each crystal in m.cristais, because any crystal can be copied
     * there. Returns after the halos when no crystal is revealed yet.
     */
    static void gelo(CtPlaca.Malha m, float lado, float metade, float yTransicao, float frente, double agora, float[][] tons,
                     float revelacao, float brilho, float alfa) {
        float zv = frente + 0.018f;
        // zoom grows from 0.80 to 1.10 with revelacao and by up to 6% more with brilho; for
        // example, revelacao 1 and brilho 1 give 1.10 × 1.06 = 1.166.
        float zoom = (0.80f + 0.30f * revelacao) * (1f + 0.06f * brilho);
        CtPlaca.tex(CtArte.BRILHO, true);
        // Seven soft halos run from -metade + corte/2 to metade. A halo's threshold is 0.04 at the
        // edges and 0.45 at the centre (a = 0 gives 0.04 + 0.41), so halos light up from the sides
        // inward.
        for (int s = 0; s < 7; s++) {
            float a = CtPlaca.mix(-metade + m.corte * 0.50f, metade, s / 6f);
            float pulso = 0.60f + 0.40f * (float) Math.sin(agora * 0.7 + s * 1.9);
            float f = revela(revelacao, 0.04f + 0.41f * (1f - Math.abs(a / metade)));
            CtPlaca.quad(a, yTransicao + lado * 0.15f, frente + 0.012f,
                    lado * 0.9f, lado * 0.55f, 0, 0, 1, 1, tons[1][0], tons[1][1], tons[1][2], (0.16f + 0.12f * brilho) * pulso * f * alfa);
        }
        // Copia para a vista só os cristais já revelados, escalados pela revelação
        float[] cr = m.cristais, vis = m.vista;
        int n = 0;
        for (int k = 0; k < m.nCristais; k++) {
            int i = k * 7;
            // cr[i + 6] is the crystal's reveal threshold from montarCristais, so each crystal
            // fades in over its own 0.08 band of revelacao.
            float f = revela(revelacao, cr[i + 6]);
            if (f <= 0.01f) continue;
            int j = n * 7;
            vis[j] = cr[i];
            vis[j + 1] = cr[i + 1];
            vis[j + 2] = cr[i + 2];
            // Length grows with the reveal fraction f, while width starts at 45%. Opacity in slot
            // 6 is full once f reaches one third; for example, f = 0.2 gives length 0.2·zoom and
            // opacity 0.6.
            vis[j + 3] = cr[i + 3] * f * zoom;
            vis[j + 4] = cr[i + 4] * (0.45f + 0.55f * f) * zoom;
            vis[j + 5] = cr[i + 5];
            vis[j + 6] = Math.min(1f, f * 3f);
            n++;
        }
        if (n == 0) return;
        CtPlaca.cor(false);
        // Uses the same outline-then-facet order as floco at zv, just in front of frente; each
        // crystal is scaled by its slot-6 opacity.
        for (int k = 0; k < n; k++) cristal(vis, k * 7, zv, 0, alfa * vis[k * 7 + 6], null);
        for (int k = 0; k < n; k++) cristal(vis, k * 7, zv, 1, alfa * vis[k * 7 + 6], null);
        CtPlaca.cor(true);
        for (int k = 0; k < n; k++) {
            int i = k * 7;
            // Slot 5 is both the shimmer phase and the mix between tons[0] and tons[2]; brilho
            // adds up to 0.5 to the glow strength.
            float cint = 0.5f + 0.5f * (float) Math.sin(agora * 0.9 + vis[i + 5] * 6.28f);
            float mis = vis[i + 5];
            AURA[0] = CtPlaca.mix(tons[0][0], tons[2][0], mis);
            AURA[1] = CtPlaca.mix(tons[0][1], tons[2][1], mis);
            AURA[2] = CtPlaca.mix(tons[0][2], tons[2][2], mis);
            cristal(vis, i, zv, 2, alfa * vis[i + 6] * (0.55f + 0.45f * cint + 0.5f * brilho), AURA);
        }
        CtPlaca.tex(CtArte.BRILHO, true);
        // Only the first eight visible crystals sparkle, and since montarCristais sorts longest
        // first, these are the longest revealed ones; each sparkle sits at its crystal's tip.
        for (int k = 0; k < Math.min(8, n); k++) {
            int i = k * 7;
            float pulso = Math.max(0f, (float) Math.sin(agora * 1.3 + k * 2.4));
            if (pulso < 0.05f) continue;
            float sa = (float) Math.sin(vis[i + 2]), ca = (float) Math.cos(vis[i + 2]);
            float r = lado * 0.10f * (0.7f + 0.6f * pulso);
            CtPlaca.quad(vis[i] + sa * vis[i + 3], vis[i + 1] + ca * vis[i + 3], zv + 0.03f,
                    r, r, 0, 0, 1, 1, 0.70f, 0.95f, 1.0f, 0.60f * pulso * alfa);
        }
    }

    // Smoothstep sobre uma janela de 0.08 a partir do limiar
    static float revela(float revelacao, float limiar) {
        // For example, revelacao 0.50 with limiar 0.46 gives t = 0.5 and 0.25·(3 − 1) = 0.5. At or
        // below the threshold the result is 0, and from threshold + 0.08 on it is 1.
        float t = Math.max(0f, Math.min(1f, (revelacao - limiar) / 0.08f));
        return t * t * (3f - 2f * t);
    }

    /**
     * Active for t in [0, 1.3]. Motion eases out as e = 1 − (1 − t/1.2)², and opacity falls
     * linearly to zero at t = 1.2; for example, t = 0.6 gives e = 0.75 and half opacity.
     */
    static void estilhaco(CtPlaca.Malha m, float lado, float yOrigem, float t, float alfa) {
        if (t < 0 || t > 1.3f || m.nCristais == 0) return;
        float e = 1f - (float) Math.pow(1f - Math.min(1f, t / 1.2f), 2.0);
        float f = alfa * (1f - Math.min(1f, t / 1.2f));
        float zv = yOrigem + 0.05f;
        CtPlaca.cor(false);
        float[] cr = m.cristais;
        for (int k = 0; k < m.nCristais; k++) {
            int i = k * 7;
            float ang = cr[i + 2];
            float sx = (float) Math.sin(ang), sy = (float) Math.cos(ang);
            // Each crystal flies along its own direction by 0.6 to about 2.24 lado times e, picked
            // by (k·37) mod 11. It also drops by 1.2·lado·e², spins by up to about 3 rad times e,
            // and shrinks to half length.
            float lvl = lado * (0.6f + 1.8f * ((k * 37) % 11) / 11f) * e;
            float gira = ((k * 53) % 13 / 13f - 0.5f) * 6f * e;
            float x = cr[i] + sx * lvl;
            float y = cr[i + 1] + sy * lvl;
            y -= 1.2f * lado * e * e;
            float coef = cr[i + 3] * (1f - 0.5f * e), dh = cr[i + 4];
            float a = ang + gira;
            float s2 = (float) Math.sin(a), c2 = (float) Math.cos(a);
            // A shard is a triangle from the two base corners to the tip, with the tip sent twice
            // to fill a four-vertex group.
            CtPlaca.vc(x - c2 * dh, y + s2 * dh, zv, 0.75f, 0.92f, 1f, f);
            CtPlaca.vc(x + c2 * dh, y - s2 * dh, zv, 0.45f, 0.62f, 0.95f, f);
            CtPlaca.vc(x + s2 * coef, y + c2 * coef, zv, 1f, 1f, 1f, f * 0.8f);
            CtPlaca.vc(x + s2 * coef, y + c2 * coef, zv, 1f, 1f, 1f, f * 0.8f);
        }
        CtPlaca.fim();
    }

    /**
     * px and py map a local point (a across, b along the crystal) to world coordinates for (s, c)
     * = (sin, cos) of its angle. Angle 0 points along +y, and b runs toward the tip.
     */
    static float px(float x, float s, float c, float a, float b) { return x + a * c + b * s; }

    static float py(float y, float s, float c, float a, float b) { return y - a * s + b * c; }

    // camada 0: contorno escuro, 2: brilho tingido, outras: facetas
    static void cristal(float[] dados, int i, float z, int camada, float alfa, float[] tint) {
        float x = dados[i], y = dados[i + 1], ang = dados[i + 2], c = dados[i + 3], meio = dados[i + 4];
        float s = (float) Math.sin(ang), co = (float) Math.cos(ang);
        if (camada == 0) {
            float inch = 1.18f, fold = 0.025f;
            float b = 0.55f * alfa, f = z - 0.01f;
            float lo = meio * inch + fold, hi = meio * 1.02f * inch + fold;
            vertice(x, y, s, co, -lo, -0.02f, f, CASCA, b);
            vertice(x, y, s, co, lo, -0.02f, f, CASCA, b);
            vertice(x, y, s, co, hi, c * 0.72f, f, CASCA, b);
            vertice(x, y, s, co, -hi, c * 0.72f, f, CASCA, b);
            vertice(x, y, s, co, -hi, c * 0.72f, f, CASCA, b);
            vertice(x, y, s, co, hi, c * 0.72f, f, CASCA, b);
            vertice(x, y, s, co, 0, c + 0.07f, f, CASCA, b);
            vertice(x, y, s, co, 0, c + 0.07f, f, CASCA, b);
            return;
        }
        if (camada == 2) {
            float f = z + 0.005f;
            CtPlaca.vc(px(x, s, co, -meio * 0.40f, c * 0.05f), py(y, s, co, -meio * 0.40f, c * 0.05f), f, tint[0], tint[1], tint[2], 0.75f * alfa);
            CtPlaca.vc(px(x, s, co, meio * 0.40f, c * 0.05f), py(y, s, co, meio * 0.40f, c * 0.05f), f, tint[0], tint[1], tint[2], 0.75f * alfa);
            CtPlaca.vc(px(x, s, co, meio * 0.35f, c * 0.70f), py(y, s, co, meio * 0.35f, c * 0.70f), f, tint[0], tint[1], tint[2], 0.30f * alfa);
            CtPlaca.vc(px(x, s, co, -meio * 0.35f, c * 0.70f), py(y, s, co, -meio * 0.35f, c * 0.70f), f, tint[0], tint[1], tint[2], 0.30f * alfa);
            CtPlaca.vc(px(x, s, co, -meio * 0.35f, c * 0.70f), py(y, s, co, -meio * 0.35f, c * 0.70f), f, 1f, 1f, 1f, 0.30f * alfa);
            CtPlaca.vc(px(x, s, co, meio * 0.35f, c * 0.70f), py(y, s, co, meio * 0.35f, c * 0.70f), f, 1f, 1f, 1f, 0.30f * alfa);
            CtPlaca.vc(px(x, s, co, 0, c * 0.96f), py(y, s, co, 0, c * 0.96f), f, 1f, 1f, 1f, 0.80f * alfa);
            CtPlaca.vc(px(x, s, co, 0, c * 0.96f), py(y, s, co, 0, c * 0.96f), f, 1f, 1f, 1f, 0.80f * alfa);
            return;
        }
        // The facets are two halves of a kite split along the axis, shaded from BASE at the root
        // to PONTA at the tip; the right half is multiplied by FUNDO.
        faceta(x, y, s, co, -meio, 0f, z, 0f, false, 0.95f * alfa);
        faceta(x, y, s, co, 0f, -meio * 0.30f, z, 0f, false, 0.95f * alfa);
        faceta(x, y, s, co, 0f, c, z, 1f, false, 0.90f * alfa);
        faceta(x, y, s, co, -meio * 1.02f, c * 0.72f, z, 0.72f, false, 0.92f * alfa);
        faceta(x, y, s, co, 0f, -meio * 0.30f, z, 0f, true, 0.95f * alfa);
        faceta(x, y, s, co, meio, 0f, z, 0f, true, 0.95f * alfa);
        faceta(x, y, s, co, meio * 1.02f, c * 0.72f, z, 0.72f, true, 0.92f * alfa);
        faceta(x, y, s, co, 0f, c, z, 1f, true, 0.90f * alfa);
    }

    private static void vertice(float x, float y, float s, float c, float a, float b, float f, float[] core, float alfa) {
        CtPlaca.vc(px(x, s, c, a, b), py(y, s, c, a, b), f, core[0], core[1], core[2], alfa);
    }

    private static void faceta(float x, float y, float s, float c, float a, float b, float f, float t, boolean lado, float alfa) {
        float r = CtPlaca.mix(BASE[0], PONTA[0], t), g = CtPlaca.mix(BASE[1], PONTA[1], t), h = CtPlaca.mix(BASE[2], PONTA[2], t);
        if (lado) { r *= FUNDO[0]; g *= FUNDO[1]; h *= FUNDO[2]; }
        CtPlaca.vc(px(x, s, c, a, b), py(y, s, c, a, b), f, r, g, h, alfa);
    }

    /**
     * A sum of two sines at unrelated rates that stays within [0, 1], since 0.5 ± 0.30 ± 0.20; it
     * varies crystal size smoothly along the border.
     */
    static float ruido(float t, float fase) {
        return 0.5f + 0.30f * (float) Math.sin(t * 1.9f + fase) + 0.20f * (float) Math.sin(t * 4.7f + fase * 2.3f);
    }

    // Espalha cristais ao longo das bordas chanfradas e ordena-os por comprimento, do maior ao menor
    static void montarCristais(CtPlaca.Malha m, float metade, float altura, float razao, float escala) {
        float bat = razao, s = 0.34f;
        // The border corners are the four card corners, with top-left and bottom-right cut by
        // razao. Each segment holds its two ends plus {outward angle, threshold at start,
        // threshold at end, size factor}. The last segment is a 0.9·escala stub running along the
        // bottom from the bottom-left corner.
        float[][] pa = {{-metade + bat, altura}, {metade, altura}, {metade, -altura + bat}, {metade - bat, -altura}, {-metade, -altura}, {-metade, altura - bat}};
        float pi = (float) Math.PI;
        float[][][] trechos = {
                {pa[5], pa[0], {-pi / 4, 0.02f, 0.16f, 1.35f}},
                {pa[1], pa[0], {0, 0.04f, 0.45f, 1.0f}},
                {pa[1], pa[2], {pi / 2, 0.45f, 0.72f, 0.85f}},
                {pa[5], pa[4], {-pi / 2, 0.45f, 0.72f, 0.85f}},
                {pa[2], pa[3], {pi * 0.75f, 0.72f, 0.90f, 0.80f}},
                {pa[4], {pa[4][0] + escala * 0.9f, pa[4][1]}, {pi * 0.85f, 0.74f, 0.92f, 0.70f}}};
        int n = 0;
        int seedBase = 0;
        float[] cr = m.cristais;
        for (float[][] tr : trechos) {
            float[] p0 = tr[0], p1 = tr[1];
            float ang = tr[2][0], cInt = tr[2][1], cAlt = tr[2][2], tamBase = tr[2][3];
            float comp = (float) Math.hypot(p1[0] - p0[0], p1[1] - p0[1]);
            // Spots per segment are the length divided by 0.34·escala, at least 2; a segment
            // 1.7·escala long gets 5. Each spot is jittered by up to ±0.35 of its slot.
            int n1 = Math.max(2, Math.round(comp / (escala * s)));
            for (int i = 0; i < n1; i++) {
                float t = (i + 0.5f + (CtPlaca.h01(seedBase, 51) - 0.5f) * 0.7f) / n1;
                float cx = CtPlaca.mix(p0[0], p1[0], t), cy = CtPlaca.mix(p0[1], p1[1], t);
                float caida = escala * 0.05f;
                // Pulls the root 0.05·escala inward, against the outward angle, so crystals start
                // inside the edge.
                float ox = cx - (float) Math.sin(ang) * caida, oy = cy - (float) Math.cos(ang) * caida;
                // The threshold runs from cInt to cAlt along the segment. The top edge (angle 0)
                // uses distance from the centre instead, so it fills from the corners inward,
                // matching the halos in gelo.
                float cor = CtPlaca.mix(cInt, cAlt, Math.max(0f, Math.min(1f, ang == 0 ? 1f - Math.abs(cx / metade) : t)));
                cor += (CtPlaca.h01(seedBase, 56) - 0.5f) * 0.04f;
                float base = escala * tamBase * (0.16f + 0.44f * ruido(cx / escala * 0.8f + cy / escala, 1.3f) * (0.5f + 0.5f * CtPlaca.h01(seedBase, 53)));
                float dir = ang + (CtPlaca.h01(seedBase, 52) - 0.5f) * 0.6f;
                // Each spot gets one to three crystals, capped at 260 in total, so m.cristais
                // needs 1820 floats. Extra crystals lean at least 0.32 rad to a hashed side, start
                // shifted sideways and have their half-width capped at 0.32 of their length.
                int k = 1 + (int) Math.floor(CtPlaca.h01(seedBase, 57) * 2.99f);
                for (int c = 0; c < k && n < 260; c++, n++) {
                    float lat = (c == 0 ? 0f : (c == 1 ? -1 : 1) * (CtPlaca.h01(seedBase, 58 + c) > 0.5f ? 1f : -1f));
                    float aC = dir + lat * (0.32f + 0.22f * CtPlaca.h01(seedBase, 60 + c));
                    float coef = base * (c == 0 ? 1f : 0.5f + 0.25f * CtPlaca.h01(seedBase, 62 + c));
                    float meio = Math.min(coef * 0.32f, escala * (0.055f + 0.060f * CtPlaca.h01(seedBase, 54 + c)) * (c == 0 ? 1f : 0.80f));
                    float ox2 = ox + lat * meio * 0.60f, oy2 = oy;
                    int i6 = n * 7;
                    cr[i6] = ox2;
                    cr[i6 + 1] = oy2;
                    cr[i6 + 2] = aC;
                    cr[i6 + 3] = coef;
                    cr[i6 + 4] = meio;
                    cr[i6 + 5] = CtPlaca.h01(seedBase, 55 + c);
                    // Record layout is x, y, angle, length, half-width, shimmer/tint value and
                    // reveal threshold; each extra crystal at a spot reveals 0.015 later.
                    cr[i6 + 6] = cor + c * 0.015f;
                }
                seedBase++;
            }
        }
        // A stable insertion sort by length, longest first. gelo's eight sparkles rely on this
        // order, and estilhaco's per-index scatter follows it.
        float[] tmp = new float[7];
        for (int i = 1; i < n; i++) {
            System.arraycopy(cr, i * 7, tmp, 0, 7);
            int j = i - 1;
            while (j >= 0 && cr[j * 7 + 3] < tmp[3]) {
                System.arraycopy(cr, j * 7, cr, (j + 1) * 7, 7);
                j--;
            }
            System.arraycopy(tmp, 0, cr, (j + 1) * 7, 7);
        }
        m.nCristais = n;
    }

    /**
     * Places the name label below yTransicao and an optional image label under it, then mirrors a
     * gold line on each side from just past the name's half-width nw to 0.62·metade. For metade 1
     * and nw 0.2, x0 = 0.31 and x1 = 0.62, so a 0.31 line is drawn. Each line fades from warm and
     * nearly opaque at the inner end to transparent at the outer end, over a soft halo.
     */
    static void titulo(CtArte.Texto nome, CtArte.Texto rotuloImg, float metade, float altura, float yTransicao, float frente, float alfa) {
        float th = CtCalc.tituloAlt(metade, altura, nome != null ? nome.aspecto() : 0f);
        float y = yTransicao - metade * 0.42f;
        // Without a name the width falls back to metade, which puts x0 past x1, so the lines are
        // skipped.
        float nw = nome != null ? nome.aspecto() * th * 0.5f : metade;
        CtPlaca.rotulo(nome, 0, y, th, alfa);
        if (rotuloImg != null) CtPlaca.rotulo(rotuloImg, 0, y - metade * 0.54f * 0.5f - metade * 0.13f, metade * 0.17f, 0.92f * alfa);
        float x0 = nw + metade * 0.16f - metade * 0.05f, x1 = metade - metade * 0.38f, ye = metade * 0.014f;
        float yl = y - th * 0.04f;
        if (x1 - x0 < metade * 0.2f) return;
        CtPlaca.tex(CtArte.BRILHO, true);
        for (int s = -1; s <= 1; s += 2)
            CtPlaca.quad(s * (x0 + x1) / 2f, yl, frente + 0.05f, (x1 - x0) * 0.55f, metade * 0.07f, 0, 0, 1, 1, 1f, 0.80f, 0.45f, 0.22f * alfa);
        CtPlaca.cor(false);
        for (int s = -1; s <= 1; s += 2) {
            float ax = s * x0, bx = s * x1, f = frente + 0.06f;
            CtPlaca.vc(ax, yl - ye, f, 1f, 0.86f, 0.50f, 0.95f * alfa);
            CtPlaca.vc(bx, yl - ye * 0.3f, f, 0.7f, 0.9f, 1f, 0f);
            CtPlaca.vc(bx, yl + ye * 0.3f, f, 0.7f, 0.9f, 1f, 0f);
            CtPlaca.vc(ax, yl + ye, f, 1f, 0.92f, 0.62f, 0.95f * alfa);
        }
        CtPlaca.fim();
    }
}
