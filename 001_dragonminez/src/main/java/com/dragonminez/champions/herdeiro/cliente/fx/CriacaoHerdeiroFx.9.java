package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    private static final double[] QUENTE = {1.0, 0.93, 0.74};
    private static final double[] VEU_VERDE = {0.04, 0.20, 0.06};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] CORPO_OURO = {0.66, 0.44, 0.10};

    /**
     * wb and ab hold per-point width and alpha for the next tracar call and are refilled before
     * each one. Their 64 slots bound every point count used here (at most 24 requested for rings).
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];

    /**
     * Scratch vectors shared by both methods. A call overwrites them, so one instance must not
     * serve two calls at once.
     */
    private final double[] u0 = new double[3];
    private final double[] u1 = new double[3];
    private final double[] u2 = new double[3];
    private final double[] u3 = new double[3];
    private final double[] u4 = new double[3];

    public void transmuta(PincelFx fx, double[] forca, double[] centro, double[][] raios, double[] raioEsc,
                          int nRaios, double p, int seed, double dt) {
        // Nothing is drawn for p outside [0, 1.7].
        if (p < 0 || p > 1.7) return;
        int passo = Math.max(1, fx.passo());
        final double TMO = 0.18;
        double p2 = HerdeiroCena.pausa(p, TMO, 80);

        // The charge sprite fades out while p2 goes from 0.16 to 0.21.
        double fadeTm = 1.0 - FxMat.ss(TMO - 0.02, TMO + 0.03, p2);
        if (fadeTm > 0.003) {
            double prog = FxMat.sat(p / TMO);
            // Scale shrinks from 0.55 to 0.3025 as prog reaches 1.
            double escala = 0.55 * (1.0 - 0.45 * prog);
            fx.sprite(forca[0], forca[1], forca[2], escala * 2.6, escala * 2.6,
                    p * 6.0, 1.0, FxMat.lerp(0.5, 0.72, prog), FxMat.lerp(0.20, 0.22, prog),
                    0.75 * fadeTm);
            fx.spriteVeu(forca[0], forca[1], forca[2], escala * 2.0, escala * 2.0,
                    0.35, 0.16, 0.04, 0.25 * fadeTm);
            pt(fx, forca[0], forca[1], forca[2], HerdeiroCores.OURO, 0.85 * fadeTm, escala * 0.6);
        }

        double fadeD = 1.0 - FxMat.ss(TMO + 0.15, TMO + 0.5, p2);
        if (centro != null && fadeD > 0.003) {
            double s = FxMat.eout(FxMat.sat(p / (TMO * 0.55)));
            u1[0] = centro[0];
            u1[1] = centro[1] + 0.55;
            u1[2] = centro[2];
            final int NP = 16;
            for (int i = 0; i < NP; i++) {
                // The trail grows from 0.55 above centro toward forca as s rises. The sin(π·u)
                // bulge is zero at both ends, so it only bends the middle.
                double u = s * i / (NP - 1.0);
                pts[i][0] = FxMat.lerp(u1[0], forca[0], u)
                        + 0.30 * Math.sin(u * Math.PI * 2.0 + seed) * Math.sin(Math.PI * u);
                pts[i][1] = FxMat.lerp(u1[1], forca[1], u)
                        + 0.45 * Math.sin(Math.PI * u);
                pts[i][2] = FxMat.lerp(u1[2], forca[2], u)
                        + 0.30 * Math.cos(u * Math.PI * 2.0 + seed) * Math.sin(Math.PI * u);
                // Width tapers from 0.14 at the start to 0.068 at u = 1.
                wb[i] = 0.12 * (1.0 - 0.6 * u) + 0.02;
                ab[i] = fadeD;
            }
            tracar(fx, pts, NP, VEU_VERDE, 1.4, 0.5, HerdeiroCores.VERDE, 0.85,
                    HerdeiroCores.NUC_OURO, 0.24, 0.95, false);
            pt(fx, pts[NP - 1][0], pts[NP - 1][1], pts[NP - 1][2], QUENTE, 0.8 * fadeD, 0.10);
            for (int k = 1; k <= 2; k++) {
                double u = s * k / 3.0;
                // Leaves are skipped until the trail is long enough to place them, at s·k/3 above
                // 0.05.
                if (u <= 0.05) continue;
                // Because u = s·k/3, this index does not depend on s: it is round(15·k/3), so
                // leaves sit at points 5 and 10. The 0.01 floor only guards the division when s is
                // zero.
                int idx = Math.max(0, Math.min(NP - 1, (int) Math.round(u * (NP - 1) / Math.max(0.01, s))));
                folha(fx, pts[idx][0], pts[idx][1], pts[idx][2], seed + k * 2.1, 0.50, 0.28, 0.17, 0.20, 0,
                        fadeD, HerdeiroCores.VERDE, HerdeiroCores.NUC_OURO, VEU_VERDE);
            }
            // The spiral starts at p = 0.072 and is complete (re = 1) at p = TMO. It makes two
            // turns, and its radius shrinks from 0.38 to 0.247 while it climbs from 0.2 below
            // forca to 0.2 above.
            if (p > TMO * 0.4) {
                double re = FxMat.sat((p - TMO * 0.4) / (TMO * 0.6));
                for (int i = 0; i < 14; i++) {
                    double u = re * i / 13.0;
                    double ang = seed + u * Math.PI * 4.0;
                    pts2[i][0] = forca[0] + Math.cos(ang) * 0.38 * (1.0 - 0.35 * u);
                    pts2[i][1] = forca[1] - 0.2 + 0.4 * u;
                    pts2[i][2] = forca[2] + Math.sin(ang) * 0.38 * (1.0 - 0.35 * u);
                    wb[i] = 0.07;
                    ab[i] = fadeD;
                }
                tracar(fx, pts2, 14, VEU_VERDE, 1.3, 0.4, HerdeiroCores.VERDE_CLARO, 0.8,
                        HerdeiroCores.NUC_OURO, 0.30, 0.9, false);
            }
        }

        double flash = FxMat.soco(p2, TMO - 0.03, 0.03, 0.3);
        if (flash > 0.01) {
            halo(fx, forca, 1.5, HerdeiroCores.OURO, 0.45 * flash);
            fx.estrela(forca[0], forca[1], forca[2], 2.4, 2.4, seed, HerdeiroCores.NUC_OURO[0],
                    HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.5 * flash);
        }

        if (p2 >= TMO) {
            double pe = FxMat.sat((p2 - TMO) / 0.45);
            // Petals are thinned by passo. Color alternates on index parity, so an even passo
            // leaves only OURO_CLARO petals.
            for (int i = 0; i < 14; i += passo) {
                double ang = seed + i * 0.449 + pe * 4.0;
                double rr = 0.15 + 0.7 * FxMat.eout(pe);
                petalaSolta(fx, forca[0] + Math.cos(ang) * rr, forca[1] + 0.25 * Math.sin(pe * 3.0 + i),
                        forca[2] + Math.sin(ang) * rr, pe * 8.0 + i, 0.14, 0.92 * (1.0 - FxMat.ss(0.6, 1.0, pe)),
                        (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
            }
            for (int r = 0; r < nRaios; r++) {
                double[] alvo = raios[r];
                // With raioEsc null every target uses 1.9. Otherwise raioEsc, like raios, needs at
                // least nRaios entries.
                double escR = raioEsc == null ? 1.9 : raioEsc[r];
                u2[0] = alvo[0];
                u2[1] = alvo[1] + escR * 0.56;
                u2[2] = alvo[2];
                for (int i = 0; i < 7; i += passo) {
                    // Each petal waits 0.045 more than the previous one and each ray 0.04 more,
                    // then flies over 0.6 of p2. Petals are skipped before launch and after
                    // landing.
                    double u = FxMat.sat((p2 - TMO - 0.10 - i * 0.045 - r * 0.04) / 0.6);
                    if (u <= 0.0 || u >= 1.0) continue;
                    arco(forca, u2, 0.9, FxMat.eout(u), u3);
                    petalaSolta(fx, u3[0], u3[1], u3[2], u * 7.0 + i,
                            0.13 * (1.0 - 0.3 * u), 0.92 * Math.sin(Math.PI * Math.min(1.0, u * 1.15)),
                            (i % 2 == 0) ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_OURO);
                }
                // This is 1.15 + 0.04·r, the moment the petal with i = 6 finishes its flight (TMO
                // + 0.10 + 6·0.045 + r·0.04, plus 0.6), so the burst at the target comes with the
                // last petal's landing.
                double arr = TMO + 0.10 + 0.6 + 0.27 + r * 0.04;
                double olho = FxMat.soco(p2, arr, 0.03, 0.3);
                if (olho > 0.01) {
                    u4[0] = u2[0];
                    u4[1] = u2[1];
                    u4[2] = u2[2];
                    paraOlho(fx, u4, 0.45);
                    halo(fx, u4, 1.0, HerdeiroCores.OURO_CLARO, 0.45 * olho);
                    pt(fx, u4[0], u4[1], u4[2], QUENTE, 0.5 * olho, 0.16);
                }
            }
        }
    }

    public void dualidade(PincelFx fx, double[] centro, double[][] ouro, double[] eo, int no,
                          double[][] roxo, double[] er, int nr, double dt, double p, int seed, double pScale) {
        // Nothing is drawn for p outside [0, 2.7]. fadeD and fPoder below both end at that bound.
        if (p < 0 || p > 2.7) return;
        int passo = Math.max(1, fx.passo());
        final double DR = 0.32;
        double p2 = HerdeiroCena.pausa(p, DR, 90);

        // The ribbons fade in over p from 0 to 0.08 and out over p2 from 0.52 to 1.02.
        double fTorPre = FxMat.ss(0.0, 0.08, p);
        double fTorPost = 1.0 - FxMat.ss(DR + 0.20, DR + 0.7, p2);
        double fTor = fTorPre * fTorPost;
        double lead = FxMat.eout(FxMat.sat(p / (DR + 0.1)));
        if (fTor > 0.003) {
            for (int fita = 0; fita < 2; fita++) {
                final int NP = 18;
                for (int i = 0; i < NP; i++) {
                    double u = lead * i / (NP - 1.0);
                    // Ribbon 1 is offset by π from ribbon 0. dt enters as an angle, so both turn
                    // as dt grows.
                    double aa = seed + fita * Math.PI + u * Math.PI * 2.2 + dt * 2.0;
                    // Radius narrows from 0.63 at the base to 0.30 at the top.
                    double raio = 0.55 * (1.0 - 0.6 * u) + 0.08;
                    pts[i][0] = centro[0] + Math.cos(aa) * raio;
                    pts[i][1] = centro[1] + 0.05 + 1.9 * u;
                    pts[i][2] = centro[2] + Math.sin(aa) * raio;
                    wb[i] = 0.12 * (1.0 - 0.5 * u) + 0.02;
                    ab[i] = fTor;
                }
                if (fita == 0) {
                    tracar(fx, pts, NP, HerdeiroCores.PRETO, 1.5, 0.55 * fTor, HerdeiroCores.MAGENTA, 0.80,
                            HerdeiroCores.NUC_ROXO, 0.25, 0.95, false);
                } else {
                    tracar(fx, pts, NP, VEU_OURO, 1.4, 0.45 * fTor, HerdeiroCores.OURO, 0.85,
                            HerdeiroCores.NUC_OURO, 0.22, 0.95, false);
                }
            }
        }

        // Before p = 0.42, 14 motes spiral inward (radius 0.95 to 0.05) and fall from 1.65 to 0.05
        // above centro, each starting 0.01 later.
        if (p < DR + 0.1) {
            for (int i = 0; i < 14; i += passo) {
                double u = FxMat.sat((p - 0.01 * i) / (DR + 0.05));
                double ang = seed + i * 0.45 + u * 3.0;
                double rr = 0.9 * (1.0 - u) + 0.05;
                pt(fx, centro[0] + Math.cos(ang) * rr, centro[1] + 1.6 * (1.0 - FxMat.eout(u)) + 0.05,
                        centro[2] + Math.sin(ang) * rr, (i % 3 == 0) ? HerdeiroCores.ROXO_CLARO : HerdeiroCores.ROXO,
                        0.85 * (1.0 - FxMat.ss(0.9, 1.0, u)), 0.07);
            }
        }

        double flash = FxMat.soco(p2, DR - 0.03, 0.03, 0.3);
        if (flash > 0.01) {
            u4[0] = centro[0];
            u4[1] = centro[1] + 0.5;
            u4[2] = centro[2];
            halo(fx, u4, 1.5, HerdeiroCores.OURO, 0.4 * flash);
            halo(fx, u4, 1.9, HerdeiroCores.ROXO, 0.35 * flash);
        }

        if (p2 >= DR) {
            double lu = FxMat.eout(FxMat.sat((p2 - DR) / 0.4));
            double fadeD = 1.0 - FxMat.ss(2.7 - 0.8, 2.7, p);
            double rot = seed + dt * 0.3;
            double escalaPetala = 1.3 * (1.0 + 0.05 * Math.sin(dt * 2.0));

            // Eight petals 45° apart alternate dark magenta and gold.
            for (int i = 0; i < 8; i++) {
                double ang = rot + i * Math.PI / 4.0;
                boolean nd = (i % 2 == 0);
                double cs = FxMat.lerp(1.3, 0.44, lu);
                petalaChao(fx, centro[0] + Math.cos(ang) * 0.14, centro[1] + 0.04, centro[2] + Math.sin(ang) * 0.14,
                        ang, cs, escalaPetala * lu, escalaPetala * lu * 0.62, 0.30, fadeD,
                        nd ? HerdeiroCores.MAGENTA : HerdeiroCores.OURO,
                        nd ? HerdeiroCores.NUC_ROXO : HerdeiroCores.NUC_OURO,
                        nd ? HerdeiroCores.PRETO : CORPO_OURO, nd ? 0.62 : 0.36, true);
            }
            for (int i = 0; i < 5; i++) {
                // 1.2566 is 2π/5, spreading five inner petals evenly.
                petalaChao(fx, centro[0], centro[1] + 0.06, centro[2],
                        rot + 0.6 + i * 1.2566, FxMat.lerp(1.45, 0.98, lu), escalaPetala * 0.5 * lu,
                        escalaPetala * 0.5 * lu * 0.7, 0.18, 0.7 * fadeD,
                        (i % 2 == 0) ? HerdeiroCores.ROXO_CLARO : HerdeiroCores.OURO_CLARO,
                        (i % 2 == 0) ? HerdeiroCores.NUC_ROXO : HerdeiroCores.NUC_OURO,
                        (i % 2 == 0) ? HerdeiroCores.PRETO : CORPO_OURO, 0.45, false);
            }

            u0[0] = centro[0];
            u0[1] = centro[1] + 0.20 * lu + 0.06;
            u0[2] = centro[2];
            discoVeu(fx, u0, 0.20 * lu, 0.85 * fadeD, HerdeiroCores.PRETO);
            // The returned count is used as the number of ring points in pts.
            int aneluTela = anelTela(fx, u0, 0.20 * lu, 24);
            for (int i = 0; i < aneluTela; i++) {
                wb[i] = 0.05;
                ab[i] = fadeD;
            }
            tracar(fx, pts, aneluTela, null, 0.0, 0.0, HerdeiroCores.OURO, 0.85, HerdeiroCores.NUC_OURO,
                    0.40, 0.95, true);

            double uAnel = FxMat.sat((p2 - DR) / 0.6);
            if (uAnel < 1.0) {
                // The shockwave grows from 0.3 to 2.6 over p2 from DR to DR + 0.6. Two rings half
                // a turn apart carry gold and purple.
                double er2 = FxMat.lerp(0.3, 2.6, FxMat.eout(uAnel));
                double fa = 1.0 - FxMat.ss(0.35, 1.0, uAnel);
                anel(fx, centro[0], centro[1] + 0.03, centro[2], er2, rot, 0.5, 40,
                        0.20 * (1.0 - 0.5 * uAnel) + 0.03, fa, VEU_OURO, 0.3 * fa, HerdeiroCores.OURO,
                        HerdeiroCores.NUC_OURO, 0.035);
                anel(fx, centro[0], centro[1] + 0.03, centro[2], er2,
                        rot + Math.PI, 0.5, 40, 0.20 * (1.0 - 0.5 * uAnel) + 0.03, fa, HerdeiroCores.PRETO,
                        0.4 * fa, HerdeiroCores.MAGENTA, HerdeiroCores.NUC_ROXO, 0.035);
            }

            for (int r = 0; r < no; r++) {
                double[] alvo = ouro[r];
                // eo may be null (1.9 for all). Otherwise it needs no entries, as does er for nr
                // below.
                double escR = eo == null ? 1.9 : eo[r];
                u2[0] = alvo[0];
                u2[1] = alvo[1] + escR * 0.55;
                u2[2] = alvo[2];
                u1[0] = centro[0];
                u1[1] = centro[1] + 0.6;
                u1[2] = centro[2];
                for (int i = 0; i < 5; i += passo) {
                    double u = FxMat.sat((p2 - DR - 0.10 - i * 0.05 - r * 0.05) / 0.55);
                    if (u <= 0.0 || u >= 1.0) continue;
                    arco(u1, u2, 0.9, FxMat.eout(u), u3);
                    pt(fx, u3[0], u3[1], u3[2], HerdeiroCores.OURO_CLARO,
                            0.9 * Math.sin(Math.PI * u), 0.09);
                    petalaSolta(fx, u3[0], u3[1] - 0.05, u3[2], u * 6.0 + i,
                            0.08, 0.7 * Math.sin(Math.PI * u), HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
                }
                // Rise starts at 0.97 + 0.05·r.
                double cba = DR + 0.65 + r * 0.05;
                if (p2 >= cba) {
                    curaSobe(fx, alvo, escR, p2, cba, 0.7, 8, seed + 60 + r,
                            HerdeiroCores.OURO_CLARO, HerdeiroCores.VERDE_CLARO, 1.0);
                }
            }

            for (int r = 0; r < nr; r++) {
                double[] alvo = roxo[r];
                double escR = er == null ? 1.9 : er[r];
                u2[0] = alvo[0];
                u2[1] = alvo[1] + escR * 0.6;
                u2[2] = alvo[2];
                double u = FxMat.sat((p2 - DR - 0.08 - r * 0.05) / 0.35);
                if (u > 0.0 && u < 1.0) {
                    final int NP = 7;
                    double dx = u2[0] - centro[0];
                    double dz = u2[2] - centro[2];
                    // The 0.1 floor keeps the division finite when the target stands straight
                    // above centro. (nx, nz) is the horizontal normal, and zig flips sides on
                    // alternate points.
                    double len = Math.max(0.1, Math.hypot(dx, dz));
                    double nx = -dz / len;
                    double nz = dx / len;
                    for (int i = 0; i < NP; i++) {
                        double s = FxMat.eout(u) * i / (NP - 1.0);
                        double zig = (i % 2 == 0 ? 1 : -1) * 0.18 * Math.sin(Math.PI * s);
                        pts2[i][0] = FxMat.lerp(centro[0], u2[0], s) + nx * zig;
                        pts2[i][1] = FxMat.lerp(centro[1] + 0.5, u2[1], s) + 0.40 * Math.sin(Math.PI * s);
                        pts2[i][2] = FxMat.lerp(centro[2], u2[2], s) + nz * zig;
                        wb[i] = 0.07;
                        ab[i] = 0.9 * (1.0 - FxMat.ss(0.7, 1.0, u));
                    }
                    tracar(fx, pts2, NP, HerdeiroCores.PRETO, 1.6, 0.50, HerdeiroCores.MAGENTA, 0.85,
                            HerdeiroCores.NUC_ROXO, 0.30, 0.95, false);
                }
                // This is 0.75 + 0.05·r, the same moment the bolt's u above reaches 1, so the
                // burst at the target fires as the bolt lands.
                double arr = DR + 0.08 + 0.35 + r * 0.05;
                double olho = FxMat.soco(p2, arr, 0.02, 0.3);
                if (olho > 0.01) {
                    halo(fx, u2, 1.0, HerdeiroCores.MAGENTA, 0.5 * olho);
                    // The ring tightens from 0.7 to 0.3 as olho rises to 1.
                    int aneluTela1 = anelTela(fx, u2, 0.3 + 0.4 * (1.0 - olho), 24);
                    for (int i = 0; i < aneluTela1; i++) {
                        wb[i] = 0.06;
                        ab[i] = 0.85 * olho;
                    }
                    tracar(fx, pts, aneluTela1, HerdeiroCores.PRETO, 1.5, 0.50 * olho, HerdeiroCores.MAGENTA,
                            0.85, HerdeiroCores.NUC_ROXO, 0.30, 0.9, true);
                }
            }

            double fPoder = FxMat.ss(2.7 - 1.0, 2.7, p);
            if (fPoder > 0.003) {
                for (int i = 0; i < 14; i += passo) {
                    // From p = 1.7, motes start 0.04 apart and rise over 0.8 of p. 0.785 is about
                    // π/4.
                    double s = FxMat.sat((p - (2.7 - 1.0) - 0.04 * i) / 0.8);
                    if (s <= 0.0 || s >= 1.0) continue;
                    double ang = rot + i * 0.785;
                    double rr = 0.4 + 0.5 * s;
                    double xx = centro[0] + Math.cos(ang) * rr;
                    double yy = centro[1] + 0.15 + 1.4 * FxMat.eout(s);
                    double zz = centro[2] + Math.sin(ang) * rr;
                    if (i % 2 == 0) {
                        pt(fx, xx, yy, zz, HerdeiroCores.ROXO_CLARO, 0.8 * (1.0 - s), 0.07);
                    } else {
                        petalaSolta(fx, xx, yy, zz, s * 6.0 + i, 0.09, 0.8 * (1.0 - s),
                                HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
                    }
                }
            }
        }
    }

}
