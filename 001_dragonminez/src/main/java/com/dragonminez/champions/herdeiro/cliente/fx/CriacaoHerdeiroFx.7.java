package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/** FX da sequência de criação do herdeiro. */
public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    private static final double[] QUENTE = {1.0, 0.93, 0.74};
    private static final double[] VEU_VERDE = {0.04, 0.20, 0.06};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] TAPETE = {0.85, 0.62, 0.22};
    private static final double[] CORPO_OURO = {0.66, 0.44, 0.10};
    /**
     * Shared per-point width buffer, filled up to the point count just before each draw; since
     * these buffers and kw/ka are fields, one instance must not draw two sequences at once.
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    private double kw = 1.0;
    private double ka = 1.0;
    /**
     * LW and LA read wb, ab, kw and ka when the brush calls them, so changing kw or ka between two
     * draw calls redraws the same buffers at a different scale.
     */
    private final PincelFx.F LW = i -> wb[i] * kw;
    private final PincelFx.F LA = i -> ab[i] * ka;
    private final double[] u0 = new double[3];
    private final double[] u4 = new double[3];

    public void genese(PincelFx fx, double[] base, double scale, double time,
                       double t, double start, double span, int seed, double energia) {
        double fim = start + span;
        // Nothing draws before time zero or after the 0.7 fade tail that follows fim.
        if (t < 0 || t > fim + 0.7) {
            return;
        }
        // A step of at least 1 keeps the loops stepping by s from stalling when passo() is zero or
        // negative.
        int s = Math.max(1, fx.passo());
        // t2 is the paused clock. Effects keyed on t2 hold during the pause, while fades keyed on
        // t keep running.
        double t2 = HerdeiroCena.pausa(t, start, 110.0);
        double desenho = FxMat.ss(start, start + 0.25, t2) * (1.0 - FxMat.ss(fim, fim + 0.7, t));
        double aparece = FxMat.ss(0.05, 0.30, t) * (1.0 - FxMat.ss(fim, fim + 0.7, t));
        double y = base[1] + 0.03;
        double ang = time * 0.035 + seed;
        double anel = FxMat.ss(0.08, start - 0.05, t);
        double a = aparece * (0.45 * anel + 0.55 * FxMat.ss(start, start + 0.5, t2));
        if (a > 0.003) {
            double r = scale * (0.2 + 0.8 * FxMat.eout(anel));
            // Seven concentric rings with radii from 0.07r to 0.97r, and alpha falling from 0.12a
            // to 0.084a outward.
            for (int ai = 0; ai < 7; ai++) {
                int sg = anelMundo(base[0], y - 0.012, base[2], r * (0.07 + ai * 0.15),
                        0, 0, 0, 56, pts);
                // Copies the first ring point into slot sg to close the loop, so veu gets sg + 1
                // points while glow gets sg.
                System.arraycopy(pts[0], 0, pts[sg], 0, 3);
                for (int k = 0; k <= sg; k++) {
                    wb[k] = r * 0.16;
                    ab[k] = a * (0.12 - ai * 0.006);
                }
                kw = 1;
                ka = 1;
                fx.veu(pts, sg + 1, LW, LA, TAPETE[0], TAPETE[1], TAPETE[2]);
                // The glow reuses the veil's widths and alphas at 0.8 width and 0.23 alpha; kw and
                // ka are reset to 1 before every veil.
                kw = 0.8;
                ka = 0.23;
                fx.glow(pts, sg, LW, LA, HerdeiroCores.OURO[0], HerdeiroCores.OURO[1],
                        HerdeiroCores.OURO[2], true);
            }
        }
        // círculo Kaioshin, reforçado pelo golpe da pausa
        double golpe = FxMat.soco(t2, start - 0.04, 0.04, 0.5);
        circuloKaioshin(fx, base, scale, ang, anel,
                aparece * (0.82 + 0.18 * Math.sin(time * 1.3)) + golpe * 0.25, energia);
        if (t < start + 0.60) {
            for (int i = 0; i < 24; i += s) {
                // Starts are staggered by up to 0.3; st at 0 or 1 is skipped because the sine fade
                // is zero there.
                double st = FxMat.sat((t - 0.02 - 0.3 * FxMat.hash1(i, seed + 70)) / 0.55);
                if (st <= 0 || st >= 1) {
                    continue;
                }
                double ia = FxMat.hash1(i, seed + 71) * 6.283 + st * 2.5;
                double irr = FxMat.lerp(scale * (0.6 + 0.4 * FxMat.hash1(i, seed + 72)), 0.3,
                        FxMat.eout(st));
                pt(fx, base[0] + Math.cos(ia) * irr,
                        y + 0.15 + 0.5 * Math.sin(Math.PI * st),
                        base[2] + Math.sin(ia) * irr,
                        (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        0.8 * Math.sin(Math.PI * st), 0.08);
            }
            double fitaAp = FxMat.ss(0.12, 0.35, t) * (1.0 - FxMat.ss(start + 0.02, start + 0.45, t2));
            double fitaT = FxMat.ss(0.15, start - 0.08, t);
            double enrola = FxMat.ss(start - 0.05, start + 0.35, t2);
            if (fitaAp > 0.003) {
                for (int f = 0; f < 3; f++) {
                    // 22 points must fit in pts, wb and ab.
                    int n = 22;
                    double fa = seed + f * Math.PI * 2.0 / 3.0 + 0.4;
                    for (int i = 0; i < n; i++) {
                        // u runs only up to fitaT, so the ribbon grows upward as fitaT rises,
                        // while q below always spans 0..1 along the points.
                        double u = fitaT * i / (n - 1.0);
                        // 1.3 turns over the full rise of 1.75.
                        double an = fa + u * 1.3 * Math.PI * 2.0;
                        double abre = FxMat.ss(0.66, 1.0, u) * (0.55 + 1.6 * enrola);
                        double r = FxMat.lerp(1.3, 1.05, u) + abre;
                        pts[i][0] = base[0] + Math.cos(an) * r;
                        // abre widens the top of the ribbon and pulls it down by 0.25 * abre
                        // squared.
                        pts[i][1] = y + 1.75 * u - 0.25 * abre * abre;
                        pts[i][2] = base[2] + Math.sin(an) * r;
                        double q = i / (n - 1.0);
                        wb[i] = 0.15 * (1.0 - 0.6 * q) + 0.025;
                        ab[i] = fitaAp * (0.55 + 0.45 * q)
                                * (1.0 - 0.7 * FxMat.ss(0.8, 1.0, q) * (1.0 - enrola));
                    }
                    double[] cor = (f == 1) ? HerdeiroCores.VERDE : HerdeiroCores.OURO;
                    tracar(fx, pts, n, (f == 1) ? VEU_VERDE : VEU_OURO, 1.45, 0.45, cor,
                            0.85, (f == 1) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO,
                            0.22, 0.95, false);
                    pt(fx, pts[n - 1][0], pts[n - 1][1], pts[n - 1][2], QUENTE,
                            0.85 * fitaAp, 0.14);
                    // Leaves reuse the ribbon's angle and radius formula at u = fitaT * i / 5, but
                    // their height leaves out the abre drop.
                    for (int i = 1; i <= 4; i++) {
                        double u = fitaT * i / 5.0;
                        double an = fa + u * 1.3 * Math.PI * 2.0;
                        double r = FxMat.lerp(1.3, 1.05, u)
                                + FxMat.ss(0.66, 1.0, u) * (0.55 + 1.6 * enrola);
                        // Each leaf grows over 0.2 of fitaT once the ribbon tip reaches it,
                        // starting 0.1 early.
                        folha(fx, base[0] + Math.cos(an) * r, y + 1.75 * u,
                                base[2] + Math.sin(an) * r, an + ((i % 2 == 0) ? 0.5 : -0.5),
                                0.45, 0.42 * FxMat.ss(0, 0.2, fitaT - u + 0.1), 0.26, 0.2,
                                0, fitaAp,
                                (i % 2 == 0) ? HerdeiroCores.VERDE : HerdeiroCores.OURO,
                                HerdeiroCores.NUC_OURO, (i % 2 == 0) ? VEU_VERDE : VEU_OURO);
                    }
                    for (int i = 0; i < 4; i++) {
                        double u = fr(time * 0.9 + i / 4.0 + f * 0.13) * fitaT;
                        double an = fa + u * 1.3 * Math.PI * 2.0;
                        double r = FxMat.lerp(1.3, 1.05, u);
                        pt(fx, base[0] + Math.cos(an) * r, y + 1.75 * u + 0.05,
                                base[2] + Math.sin(an) * r, QUENTE,
                                0.7 * fitaAp * Math.sin(Math.PI * Math.min(1, u
                                        / Math.max(0.05, fitaT))), 0.09);
                    }
                }
            }
        }
        // halo, ondas, colunas e pétalas que sobem logo após a pausa
        if (t2 >= start - 0.04 && t < start + 1.75) {
            u4[0] = base[0];
            u4[1] = base[1] + 0.8;
            u4[2] = base[2];
            halo(fx, u4, scale * 0.5, HerdeiroCores.OURO, 0.26 * golpe);
            fx.spriteVeu(u4[0], u4[1], u4[2], scale * 0.9, scale * 0.7, 0.55, 0.38, 0.08,
                    0.12 * golpe);
            onda(fx, base, 0.6, scale * 1.02, FxMat.sat((t2 - start) / 0.75), 0.55, 1.0,
                    HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
            onda(fx, base, 0.4, scale * 0.8, FxMat.sat((t2 - start - 0.10) / 0.80), 0.30, 0.8,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
            double sopro = FxMat.soco(t2, start - 0.02, 0.06, 0.45);
            if (sopro > 0.06) {
                int nc = 6;
                for (int i = 0; i < nc; i++) {
                    // Six columns 60 degrees apart at 0.73 * scale sit on the same spots as the
                    // edge crystals placed further down.
                    double ia = ang + i * Math.PI / 3.0;
                    u0[0] = base[0] + Math.cos(ia) * scale * 0.73;
                    u0[1] = base[1];
                    u0[2] = base[2] + Math.sin(ia) * scale * 0.73;
                    coluna(fx, u0,
                            7.5 * FxMat.eout(FxMat.sat((t2 - start + 0.02) / 0.16)), 1.25, 3.0 * sopro);
                }
            }
            for (int i = 0; i < 18; i += s) {
                // Cut at 0.97 because the petal has nearly faded by then.
                double st = FxMat.sat((t2 - start - 0.03 * FxMat.hash1(i, seed + 80)) / 1.20);
                if (st <= 0 || st >= 0.97) {
                    continue;
                }
                double ia = FxMat.hash1(i, seed + 81) * 6.283;
                double r0 = scale * Math.sqrt(FxMat.hash1(i, seed + 82)) * 0.9;
                // Rises on an ease-out to 2.4..4.8 above y, minus a 0.7 * st² sag; at st = 1 with
                // hash 0 that is 2.4 - 0.7 = 1.7.
                double y0 = y + (2.4 + 2.4 * FxMat.hash1(i, seed + 83)) * (1.0 - Math.pow(1.0 - st, 2.2))
                        - 0.7 * st * st;
                petalaSolta(fx, base[0] + Math.cos(ia) * (r0 + 0.6 * st), y0,
                        base[2] + Math.sin(ia) * (r0 + 0.6 * st), st * 6.0 + i, 0.17,
                        0.9 * Math.sin(Math.PI * st) * FxMat.ss(0, 0.05, st),
                        (i % 3 == 0) ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
                        (i % 3 == 0) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
            }
        }
        // Full strength after the pause, easing down to 70% between start + 0.9 and start + 2.4,
        // then fading with the rest.
        double aj = FxMat.ss(start, start + 0.5, t2) * (1.0 - 0.3 * FxMat.ss(start + 0.9, start + 2.4, t2))
                * (1.0 - FxMat.ss(fim, fim + 0.7, t));
        if (aj > 0.003) {
            double abre = FxMat.eout(FxMat.sat((t2 - start) / 0.55));
            for (int i = 0; i < 8; i++) {
                // Turns opposite to ang and twice as fast.
                double ia = -ang * 2.0 + i * Math.PI / 4.0;
                double L = scale * 0.36 * abre;
                petalaChao(fx, base[0] + Math.cos(ia) * 0.9, y + 0.02, base[2] + Math.sin(ia) * 0.9,
                        ia, 0.07 + 0.04 * Math.sin(time + i), L, L * 0.48, 0.06,
                        0.75 * aj * (0.8 + 0.2 * Math.sin(time * 1.1 + i)),
                        (i % 2 == 0) ? HerdeiroCores.OURO : HerdeiroCores.OURO_CLARO,
                        HerdeiroCores.NUC_OURO, CORPO_OURO, 0.3, false);
            }
        }
        if (desenho > 0.003) {
            // The cast truncates: energia below 0.5 gives 3 flowers, 1.0 gives 6, 2.0 gives 12.
            int nFlor = (int) (6 * Math.max(0.5, energia));
            for (int i = 0; i < nFlor; i += s) {
                // A fixed angle step per index keeps successive flowers apart on top of the hashed
                // angle.
                double ia = FxMat.hash1(i, seed + 20) * 6.283 + i * 2.39996;
                // The square root spreads flowers evenly by area; radius stays between about 0.35
                // and 0.96 of scale.
                double ir = scale * Math.sqrt(0.12 + 0.8 * FxMat.hash1(i, seed + 21));
                // Outer flowers open later, with a delay of 0.7 * (ir / scale) after start + 0.08.
                double st = FxMat.sat((t2 - (start + 0.08 + 0.7 * (ir / scale))) / 0.50);
                if (st <= 0) {
                    continue;
                }
                u0[0] = base[0] + Math.cos(ia) * ir;
                u0[1] = base[1];
                u0[2] = base[2] + Math.sin(ia) * ir;
                int tipo = i % 3;
                double sc = 0.85 + 0.55 * FxMat.hash1(i, seed + 22);
                boolean cinco = tipo == 2;
                florGrande(fx, u0, sc, cinco ? 5 : 6, st,
                        i * 0.7 + 0.10 * Math.sin(time * 1.5 + i), desenho,
                        (tipo == 1) ? HerdeiroCores.VERDE : HerdeiroCores.OURO,
                        (tipo == 1) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO,
                        (tipo == 1) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        (tipo == 1) ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE, time, false);
            }
            // cristais na borda do círculo, cada um com sua coluna de luz
            int nCr = 6;
            for (int i = 0; i < nCr; i += s) {
                boolean borda = true;
                double ia = borda ? ang + i * Math.PI / 3 : FxMat.hash1(i, seed + 40) * 6.283;
                double ir = borda ? scale * 0.73 : scale * (0.82 + 0.12 * FxMat.hash1(i, seed + 41));
                double st = FxMat.sat((t2 - (start + 0.15 + 0.75 * (ir / scale))) / 0.45);
                if (st <= 0) {
                    continue;
                }
                u0[0] = base[0] + Math.cos(ia) * ir;
                u0[1] = base[1];
                u0[2] = base[2] + Math.sin(ia) * ir;
                cristais(fx, u0, (borda ? 2.1 : 1.15) * FxMat.eout(st), desenho, time, seed + i,
                        energia);
                if (borda) {
                    coluna(fx, u0, 3.4 * FxMat.eout(st), 0.55,
                            desenho * (0.75 + 0.25 * Math.sin(time * 1.3 + i)));
                }
            }
            if (energia > 0.45) {
                for (int i = 0; i < 5; i += s) {
                    double ia = FxMat.hash1(i, seed + 90) * 6.283;
                    double ir = scale * Math.sqrt(0.05 + 0.9 * FxMat.hash1(i, seed + 91));
                    double st = FxMat.sat((t2 - start - 0.15 - 0.7 * ir / scale) / 0.40);
                    if (st <= 0) {
                        continue;
                    }
                    double cx = base[0] + Math.cos(ia) * ir, cz = base[2] + Math.sin(ia) * ir;
                    double Lf = 0.38 * FxMat.eout(st);
                    for (int f = 0; f < 2; f++) {
                        folha(fx, cx, base[1] + 0.02, cz, ia + f * Math.PI + 0.3 * Math.sin(time + i),
                                0.8, Lf, Lf * 0.6, 0.30, 0, 0.9 * desenho, HerdeiroCores.VERDE,
                                HerdeiroCores.NUC_OURO, null);
                    }
                }
            }
            // A floor of 0.4 keeps at least 4 particles when s is 1.
            int nPart = (int) (12 * Math.max(0.4, energia));
            for (int i = 0; i < nPart; i += s) {
                double u = fr(time * 0.2 + FxMat.hash1(i, seed + 60));
                double ia = FxMat.hash1(i, seed + 61) * 6.283;
                double ir = scale * Math.sqrt(FxMat.hash1(i, seed + 62));
                double ox = base[0] + Math.cos(ia) * ir + 0.3 * Math.sin(time * 0.8 + i);
                double oz = base[2] + Math.sin(ia) * ir + 0.3 * Math.cos(time * 0.7 + i);
                pt(fx, ox, base[1] + 0.2 + 2.8 * u, oz,
                        (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO,
                        0.55 * desenho * Math.sin(Math.PI * u), 0.05);
            }
            // pétalas soltas que caem do alto sobre o círculo
            double soltas = desenho * FxMat.ss(start + 1.3, start + 2.1, t2);
            if (soltas > 0.05) {
                // A floor of 0.4 keeps at least 4 falling petals when s is 1.
                int ns = (int) (10 * Math.max(0.4, energia));
                for (int i = 0; i < ns; i += s) {
                    double lt = 4.2 + 1.5 * FxMat.hash1(i, seed + 100);
                    // Each petal has its own period of 4.2..5.7 and its own phase, and falls from
                    // 4.2 above the base back to the base.
                    double u = fr((time + FxMat.hash1(i, seed + 101) * lt) / lt);
                    double ia = FxMat.hash1(i, seed + 102) * 6.283;
                    double ir = scale * 0.95 * Math.sqrt(FxMat.hash1(i, seed + 103));
                    double ox = base[0] + Math.cos(ia) * ir + 0.5 * Math.sin(time * 0.9 + i);
                    double oz = base[2] + Math.sin(ia) * ir + 0.5 * Math.cos(time * 0.8 + i * 1.3);
                    petalaSolta(fx, ox, base[1] + 0.1 + 4.2 * (1.0 - u), oz, time * 1.6 + i, 0.17,
                            0.8 * soltas * Math.sin(Math.PI * u),
                            (i % 3 == 0) ? HerdeiroCores.VERDE : HerdeiroCores.OURO,
                            (i % 3 == 0) ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
                }
            }
            anel(fx, base[0], y + 0.02, base[2], scale, -ang, 1.0, 60, 0.20,
                    0.45 * desenho * (0.75 + 0.25 * Math.sin(time * 1.4)), null, 0, HerdeiroCores.OURO,
                    null, 0);
            for (int i = 0; i < 8; i += s) {
                double ia = ang + i * Math.PI / 4;
                folha(fx, base[0] + Math.cos(ia) * scale, y + 0.02, base[2] + Math.sin(ia) * scale,
                        ia + 0.4, 0.30, 0.6 * desenho, 0.32, 0.15, 0, 0.8 * desenho,
                        (i % 2 == 0) ? HerdeiroCores.VERDE : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                        null);
            }
        }
    }

    /** Coluna de luz dourada que se afina e some para cima. */
    private void coluna(PincelFx fx, double[] p, double h, double rT, double alfa) {
        // Skip faint or very short columns.
        if (alfa <= 0.003 || h <= 0.05) {
            return;
        }
        int nn = 8;
        for (int k = 0; k < nn; k++) {
            double u = k / (nn - 1.0);
            pts2[k][0] = p[0];
            pts2[k][1] = p[1] + 0.05 + h * u;
            pts2[k][2] = p[2];
            // Width tapers to 65% of rT at the top.
            wb[k] = rT * (1.0 - 0.35 * u);
            // Alpha falls quadratically to zero at the top, with a short ramp at the base.
            ab[k] = alfa * (1.0 - u) * (1.0 - u) * FxMat.ss(0, 0.08, u + 0.02);
        }
        tracar(fx, pts2, nn, null, 0, 0, HerdeiroCores.OURO, 0.32, HerdeiroCores.NUC_OURO, 0.10,
                0.4, false);
    }
}
