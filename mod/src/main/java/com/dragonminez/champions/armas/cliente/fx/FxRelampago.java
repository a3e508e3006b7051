package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.google.gson.JsonObject;

import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Relâmpago de Ki alta: arcos girando no impacto (rajada), esferinha de carga
 * na mão, feixe amarelo da mão até o alvo e explosão no impacto.
 * Desenhado por quadro a partir de FxPonte.
 */
public final class FxRelampago {

    static final int AMARELO = 0xFFD23A;
    static final int OURO = 0xFFB020;

    private FxRelampago() {}

    private static final Random RND = new Random();

    private static double rnd(double a, double b) { return a + RND.nextDouble() * (b - a); }

    // === Arcos girando no ponto da rajada ===================================
    // Pool fixo, sem GC.
    static final int N_RAJ = 14, SEG = 24;
    // por arco: x y z | rotX rotY rotZ | r | t0 | dur | vivo
    static final double[][] RAJ = new double[N_RAJ][10];
    static int ri;

    static void rajada(double x, double y, double z, int n, double passo, double agoraMs) {
        for (int k = 0; k < n; k++) {
            // ri wraps modulo N_RAJ, so more than 14 arcs overwrite the oldest slot whether it is
            // alive or not.
            double[] p = RAJ[ri++ % N_RAJ];
            double r = rnd(1.2, 2.0);
            p[0] = x + rnd(-0.25, 0.25); p[1] = y + rnd(-0.3, 0.3); p[2] = z + rnd(-0.25, 0.25);
            p[3] = rnd(0, Math.PI); p[4] = rnd(0, 2 * Math.PI); p[5] = rnd(0, Math.PI);
            p[6] = r;
            p[7] = agoraMs + k * passo;
            // Each arc lives 220 to 300 ms from its own start, not from the burst.
            p[8] = rnd(220, 300);
            p[9] = 1;                             // vivo
        }
    }

    // === esferinha de carga (início) ========================================
    static double cargaT = -1;

    // === feixe mão → ALVO (onda amarela) ====================================
    static double ondaT = -1;
    static double boomT = -1;       // explosão no impacto
    static int dono = -1;
    static final double[] DE = new double[3];     // mão
    static final double[] PARA = new double[3];   // alvo
    static final double[] BOOM = new double[3];   // centro da explosão

    private static final Matrix4f M = new Matrix4f();
    private static final Vector3f V = new Vector3f();
    private static final double[] MAO = new double[3];

    /** Posição no mundo da mão esquerda (ponto local (-1,-10,0) do braço),
     *  se o osso foi gravado nos últimos 20 quadros. */
    static boolean mao(int entidade, double[] out) {
        FxOssos.Ossos o = FxOssos.ver(entidade);
        // Accepts a bone up to 20 frames old, unlike temBracoE, which requires the current frame.
        if (o == null || FxGl.quadroN - o.qBracoE > 20) return false;
        // VISTA_INV takes the view-space bone matrix back to camera-relative world space; adding
        // the camera position gives absolute world coordinates.
        M.set(FxGl.VISTA_INV).mul(o.bracoE).transformPosition(V.set(-1f, -10f, 0f));
        out[0] = V.x + FxGl.camX; out[1] = V.y + FxGl.camY; out[2] = V.z + FxGl.camZ;
        return true;
    }

    static void fxCena(ArmasCtx ctx, String id, JsonObject j, int atk, double[] p, double ax,
                       double ay, double az, double agoraMs) {
        switch (id) {
            case "rajada" -> {
                if (p == null) return;
                // Defaults to 9 arcs; n of 0 or less spawns none.
                int n = (j != null && j.has("n")) ? j.get("n").getAsInt() : 9;
                // Starts are staggered 55 ms apart, so with 9 arcs the last one starts 440 ms
                // after the first.
                rajada(p[0], p[1], p[2], n, 55, agoraMs);
                FxAfx.faiscas(p[0], p[1], p[2], 14, 3.0, 0, 1, 0, 2.4, 1);
            }
            // Only one charge at a time: a new carga_palma restarts the timer and replaces dono.
            case "carga_palma" -> { cargaT = agoraMs; dono = atk;
                if (mao(atk, MAO)) FxAfx.anel(MAO[0], MAO[1], MAO[2], AMARELO, 260, 0.45);
            }
            case "onda_amarela" -> {
                if (p == null) return;
                // sem a mão, sai de 1.2 acima da posição do atacante
                if (!mao(atk, DE)) { DE[0] = ax; DE[1] = ay + 1.2; DE[2] = az; }
                PARA[0] = p[0]; PARA[1] = p[1]; PARA[2] = p[2];
                ondaT = agoraMs;
                FxAfx.anel(DE[0], DE[1], DE[2], AMARELO, 300, 0.7);
                FxAfx.clarao(DE[0], DE[1], DE[2], 220, 0.1, 0.9, 0xFFF0A0, 1.0);
            }
            case "explosao_amarela" -> {
                if (p == null) return;
                BOOM[0] = p[0]; BOOM[1] = p[1]; BOOM[2] = p[2];
                boomT = agoraMs;
                FxAfx.clarao(p[0], p[1], p[2], 260, 0.2, 1.2, 0xFFE080, 1.0);
                FxAfx.faiscas(p[0], p[1], p[2], 40, 6.0, 0, 1, 0, 3.1, 2);
                FxAfx.anel(p[0], p[1], p[2], OURO, 480, 1.8);
                ctx.trauma(0.60f, ctx.participa(atk));
            }
            default -> { /* id desconhecida → silêncio */ }
        }
    }

    static void desenhar(double agoraMs, double dtMs) {
        // --- arcos da rajada ---------------
        boolean alguma = false;
        // When no arc is alive, the sprite batch is skipped entirely.
        for (double[] p : RAJ) alguma |= p[9] > 0;
        if (alguma && FxSprite.comecar(7, false)) {
            for (double[] p : RAJ) {
                if (p[9] <= 0) continue;
                double u = (agoraMs - p[7]) / p[8];
                // Staggered arcs that have not started yet stay alive but are not drawn.
                if (u < 0) continue;
                if (u >= 1) { p[9] = 0; continue; }
                // Alpha rises over the first 12% of the lifetime, then falls linearly to 0 at u =
                // 1; u = 0.56 gives a = 0.5.
                double a = u < 0.12 ? u / 0.12 : 1.0 - (u - 0.12) / 0.88;   // fade-in + fade-out
                // Spin is 0.04 rad per 16.67 ms, so the rate stays the same at any frame rate;
                // FxPonte caps dtMs at 100.
                p[5] += 0.04 * dtMs / 16.67;                                // giro
                // Translating relative to the camera keeps float values small far from the origin;
                // p adds the camera back.
                M.identity().translate((float) (p[0] - FxGl.camX), (float) (p[1] - FxGl.camY),
                        (float) (p[2] - FxGl.camZ)).rotateXYZ((float) p[3], (float) p[4], (float) p[5])
                        .scale((float) p[6]);
                arco(0.86, 1.00, 1f, 1f, 1f, (float) (0.95 * a));             // borda branca
                arco(0.80, 0.86, FxSprite.r(OURO), FxSprite.g(OURO), FxSprite.bl(OURO), (float) (0.8 * a));
            }
            FxSprite.terminar();
        }

        // --- feixe da mão ao alvo (a onda amarela) ------
        // cresce até o alvo em 100 ms, fica largo até 260 ms e afina até 520 ms
        if (ondaT >= 0) {
            double ms = agoraMs - ondaT;
            if (ms > 520) ondaT = -1;
            else {
                // At ms = 50, k = 0.5 and the beam reaches halfway; at ms = 390, larg = 0.5 and r
                // = 0.25.
                double k = Math.min(1.0, ms / 100.0);
                double larg = ms < 260 ? 1.0 : 1.0 - (ms - 260) / 260.0;
                double ex = PARA[0] - DE[0], ey = PARA[1] - DE[1], ez = PARA[2] - DE[2];
                double L = Math.sqrt(ex * ex + ey * ey + ez * ez) * k;
                // The 0.04 keeps a thin minimum width as larg reaches 0.
                double r = 0.42 * larg + 0.04;
                // faixa externa amarela + núcleo claro mais fino
                if (FxSprite.comecar(7, true)) {
                    feixe(L, r, 0xFFB81C, (float) (0.88 * larg));
                    FxSprite.terminar();
                }
                if (FxSprite.comecar(7, false)) {
                    feixe(L, r * 0.30, 0xFFFBE0, (float) (0.8 * larg));
                    FxSprite.terminar();
                }
            }
        }

        // --- explosão no impacto: anel expandindo + núcleo quente, 650 ms --------
        if (boomT >= 0) {
            double u = (agoraMs - boomT) / 650.0;
            if (u >= 1) boomT = -1;
            else {
                // Cubic ease-out, so the radius grows fast and then slows; at u = 0.5, e = 0.875
                // and r is about 2.01.
                double e = 1 - Math.pow(1 - u, 3);
                double r = 0.35 + 1.90 * e;
                if (FxSprite.comecar(6, true)) {   // anel de choque
                    double ra = r * 1.10, f = 1.0 - u;
                    FxSprite.frente(BOOM[0], BOOM[1], BOOM[2], ra, 0,
                            1f, 1f, 1f, (float) (0.70 * f));
                    FxSprite.terminar();
                }
                if (FxSprite.comecar(8, true)) {   // bola de fogo amarelo→laranja apagando
                    FxSprite.frente(BOOM[0], BOOM[1], BOOM[2], r, 0,
                            1f, (float) (0.78 - 0.42 * u), (float) (0.18 - 0.16 * u),
                            (float) (0.85 * (1.0 - Math.pow(u, 1.5))));
                    FxSprite.terminar();
                }
            }
        }

        // --- esferinha de carga na mão (apaga em 120 ms após a onda sair;
        // no máximo 1600 ms) ----
        if (cargaT >= 0) {
            double u = (agoraMs - cargaT) / 300.0;   // ~0.3 s até plena
            // The fade starts only if the wave fired at or after this charge; an older or cleared
            // ondaT leaves fim at 0.
            double fim = ondaT >= cargaT ? (agoraMs - ondaT) / 120.0 : 0.0;
            // The charge clears 120 ms after the wave or 1600 ms after it started, whichever comes
            // first.
            if (fim >= 1 || agoraMs - cargaT > 1600) cargaT = -1;
            else if (mao(dono, MAO)) {
                if (FxSprite.comecar(6, true)) {
                    // s ramps in over 300 ms, pulses by 0.12 and shrinks as fim grows.
                    double s = Math.min(1, u) * (0.75 + 0.12 * Math.sin(agoraMs / 40.0))
                            * (1.0 - Math.max(0, fim));
                    double r = 0.35 + 0.8 * s;
                    FxSprite.frente(MAO[0], MAO[1], MAO[2], r * 0.5, 0,
                            1f, 1f, 1f, (float) (Math.min(1, u * 1.5) * (1.0 - Math.max(0, fim))));
                    FxSprite.terminar();
                }
            }
        }
    }

    /** Arco plano entre os raios r0 e r1, de 0 a 0.95π, em SEG segmentos,
     *  transformado pela matriz M. */
    private static void arco(double r0, double r1, float r, float g, float b, float a) {
        double fim = 2.9845130209103035;
        for (int i = 0; i < SEG; i++) {
            double t0 = fim * i / SEG, t1 = fim * (i + 1) / SEG;
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
            p(c0 * r0, s0 * r0, Q0); p(c0 * r1, s0 * r1, Q1);
            p(c1 * r1, s1 * r1, Q2); p(c1 * r0, s1 * r0, Q3);
            FxSprite.quad(Q0[0], Q0[1], Q0[2], Q1[0], Q1[1], Q1[2],
                    Q2[0], Q2[1], Q2[2],
                    Q3[0], Q3[1], Q3[2], r, g, b, a);
        }
    }

    private static final double[] Q0 = new double[3], Q1 = new double[3],
            Q2 = new double[3], Q3 = new double[3];

    /**
     * Writes absolute world coordinates through M; V and Q0 to Q3 are shared scratch, so arco must
     * not be reentered.
     */
    private static void p(double x, double y, double[] o) {
        M.transformPosition(V.set((float) x, (float) y, 0f));
        o[0] = V.x + FxGl.camX; o[1] = V.y + FxGl.camY; o[2] = V.z + FxGl.camZ;
    }

    /** Faixa no mundo de DE até DE + dir·L, espessura r, com a face voltada
     *  para a câmera. */
    private static void feixe(double L, double r, int cor, float a) {
        double ex = PARA[0] - DE[0], ey = PARA[1] - DE[1], ez = PARA[2] - DE[2];
        double l = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // A beam whose hand is on the target, or that has not grown yet, draws nothing; this also
        // avoids a division by zero.
        if (l < 1e-4 || L < 1e-3) return;
        ex /= l; ey /= l; ez /= l;
        double bx = DE[0] + ex * L, by = DE[1] + ey * L, bz = DE[2] + ez * L;
        double mx = (DE[0] + bx) / 2 - FxGl.camX, my = (DE[1] + by) / 2 - FxGl.camY, mz = (DE[2] + bz) / 2 - FxGl.camZ;
        // The cross product of the beam direction with the vector from the midpoint to the camera
        // gives the side axis, so the strip faces the camera; it vanishes when the camera looks
        // along the beam, hence the check below.
        double sx = ey * (-mz) - ez * (-my), sy = ez * (-mx) - ex * (-mz), sz = ex * (-my) - ey * (-mx);
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        FxSprite.faixa(DE[0], DE[1], DE[2], bx, by, bz, sx / sl, sy / sl, sz / sl, r,
                FxSprite.r(cor), FxSprite.g(cor), FxSprite.bl(cor), a);
    }

    static void reiniciar() {
        // Clears only the alive flags and timers; ri, dono and the positions stay and are
        // overwritten on next use.
        for (double[] p : RAJ) p[9] = 0;
        boomT = -1; ondaT = -1; cargaT = -1;
    }
}
