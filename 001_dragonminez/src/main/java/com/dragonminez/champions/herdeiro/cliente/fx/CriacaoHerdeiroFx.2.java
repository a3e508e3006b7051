package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * FX de criação do Herdeiro: selos no chão, círculo do Kaioshin e brotos que crescem do chão.
 */
public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    private static final double[] QUENTE = {1.0, 0.93, 0.74};

    // Paleta do broto.
    private static final double[] VEU_VERDE = {0.04, 0.20, 0.06};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] VEU_TERRA = {0.12, 0.07, 0.015};
    private static final double[] SECO = {0.42, 0.27, 0.09};
    private static final double[] NUC_SECO = {0.20, 0.13, 0.05};
    private static final double[] ESPINHO = {1.0, 0.40, 0.12};
    private static final double[] NUC_ESPINHO = {0.42, 0.15, 0.05};

    /**
     * Shared scratch widths and alphas for every veil and stroke in this class. Each stroke must
     * fit in 64 entries: 9 stem points, 7 per petal, 12 per band and 3 per spine.
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    private double kw = 1.0;
    private double ka = 1.0;
    /**
     * The lambdas read wb and ab when the brush calls them, so both arrays must be filled before
     * each veu or tracar call and not touched until it returns.
     */
    private final PincelFx.F LW = i -> wb[i] * kw;
    private final PincelFx.F LA = i -> ab[i] * ka;
    private final double[] u4 = new double[3];

    private void faiscasChao(PincelFx fx, double[] pe, double p, int n, double raio, double gain, double alfa, int seed, double[] c1, double[] c2) {
        if (p <= 0.0 || p >= 1.0 || alfa <= 0.003) return;
        // Clamped to at least 1 so the loop always moves forward even if the brush reports a step
        // of zero or less.
        int passo = Math.max(1, fx.passo());
        for (int i = 0; i < n; i += passo) {
            double ang = FxMat.hash1(i, seed) * 6.283;
            double rr = 0.5 + 0.5 * FxMat.hash1(i, seed + 1);
            double dist = raio * rr * FxMat.eout(p);
            double wob = 0.6 + 0.4 * FxMat.hash1(i, seed + 2);
            // 4p(1-p) is 0 at both ends and 1 at p = 0.5, so each spark rises and falls back once
            // while it spreads outward.
            double y = pe[1] + 0.05 + gain * rr * (4.0 * p * (1.0 - p)) * wob;
            pt(fx, pe[0] + Math.cos(ang) * dist, y, pe[2] + Math.sin(ang) * dist,
                    FxMat.hash1(i, seed + 3) > 0.45 ? c1 : c2, alfa * (1.0 - p), 0.07);
        }
    }

    private void onda(PincelFx fx, double[] pe, double r0, double r1, double p, double raio, double alfa, double[] corA, double[] corB) {
        if (p <= 0.0 || p >= 1.0 || alfa <= 0.003) return;
        double r = FxMat.lerp(r0, r1, FxMat.eout(p));
        // Full strength until p = 0.35, then fades to zero at p = 1.
        double u = alfa * (1.0 - FxMat.ss(0.35, 1.0, p));
        anel(fx, pe[0], pe[1] + 0.03, pe[2], r, 0, 1, 56, raio * (1.0 - 0.5 * p) + 0.03,
                u, VEU_OURO, 0.30 * u, corA, corB, 0.035);
    }

    private void selo(PincelFx fx, double[] pe, double raio, double ang, double p, double alfa, boolean tri, double[] corA, double[] corB) {
        if (alfa <= 0.003 || p <= 0.003) return;
        double y = pe[1] + 0.03;
        // Véus concêntricos sob o selo.
        for (int a = 0; a < 2; a++) {
            int m = anelMundo(pe[0], y - 0.01, pe[2], raio * (0.35 + 0.45 * a), 0, 0, 0, 28, pts);
            // Copies the first point to index m to close the loop, which is why m + 1 points are
            // filled and drawn.
            System.arraycopy(pts[0], 0, pts[m], 0, 3);
            for (int k = 0; k <= m; k++) { wb[k] = raio * 0.50; ab[k] = 0.16 * alfa * FxMat.ss(0.0, 0.6, p); }
            // Reset so LW and LA return the raw buffer values.
            kw = 1.0; ka = 1.0;
            fx.veu(pts, m + 1, LW, LA, 0.40, 0.27, 0.06);
        }
        anel(fx, pe[0], y, pe[2], raio, ang, p, 36, 0.09 + 0.05 * raio, alfa, VEU_OURO, 0.40 * alfa, corA, corB, 0.03);
        int lados = 6;
        double acende = FxMat.ss(0.4, 1.0, p);
        for (int n = 0; n < lados; n++) {
            double a = ang + n * Math.PI * 2.0 / lados;
            pt(fx, pe[0] + Math.cos(a) * raio, y + 0.03, pe[2] + Math.sin(a) * raio, QUENTE, 0.8 * alfa * acende, 0.07 + 0.03 * raio);
        }
        if (tri) {
            // Anel externo contra-girando com um triângulo inscrito.
            anel(fx, pe[0], y, pe[2], raio * 1.42, -ang * 0.7, p, 40, 0.06, 0.7 * alfa, null, 0.0, corA, corB, 0.02);
            double traco = FxMat.ss(0.3, 1.0, p);
            for (int t = 0; t < 3; t++) {
                double a0 = -ang * 0.7 + t * Math.PI * 2.0 / 3.0;
                double a1 = a0 + 2.0 * Math.PI / 3.0;
                linhaChao(fx, pe[0] + Math.cos(a0) * raio * 1.42, pe[2] + Math.sin(a0) * raio * 1.42,
                        pe[0] + Math.cos(a1) * raio * 1.42, pe[2] + Math.sin(a1) * raio * 1.42, y + 0.005, traco, 0.06,
                        0.65 * alfa, null, corA, corB);
            }
        }
    }

    private void sementeDaVida(PincelFx fx, double[] pe, double raio, double ang, double p, double alfa, double largura, double[] corA, double[] corB) {
        if (alfa <= 0.003 || p <= 0.003) return;
        // Um círculo central e seis em volta, surgindo um após o outro.
        for (int k = 0; k < 7; k++) {
            // Starts are staggered by 1/8.5 of progress. The last circle starts at about 0.71 and
            // its ramp would end near 1.06.
            double surge = FxMat.ss(k / 8.5, k / 8.5 + 0.35, p);
            if (surge <= 0.003) continue;
            double cx = pe[0];
            double cz = pe[2];
            double a = ang;
            if (k > 0) {
                // Each outer circle sits one radius from the center at 60° steps, so every one
                // passes through the central circle's center.
                double dir = ang + (k - 1) * Math.PI / 3.0;
                cx += Math.cos(dir) * raio;
                cz += Math.sin(dir) * raio;
                // Start angle points back toward the center.
                a = dir + Math.PI;
            }
            anel(fx, cx, pe[1] + 0.02, cz, raio, a, surge, 44, largura, alfa, null, 0.0, corA, corB, 0.022);
        }
    }

    private void circuloKaioshin(PincelFx fx, double[] pe, double raio, double ang, double p, double alfa, double estrelas) {
        if (alfa <= 0.003 || p <= 0.003) return;
        double y = pe[1] + 0.03;
        double abre = FxMat.ss(0.0, 0.45, p);
        anel(fx, pe[0], y, pe[2], raio, ang - Math.PI * abre, abre, 60, 0.34, alfa, VEU_OURO, 0.42 * alfa,
                HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, 0.05);
        anel(fx, pe[0], y, pe[2], raio * 0.94, -ang - Math.PI * abre, abre, 60, 0.16, 0.85 * alfa, VEU_OURO,
                0.3 * alfa, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.03);

        // Doze marcas na borda.
        double marcas = FxMat.ss(0.3, 0.6, p);
        if (marcas > 0.003) {
            for (int k = 0; k < 12; k++) {
                double a = ang + k * Math.PI / 6.0;
                double mx = pe[0] + Math.cos(a) * raio * 0.97;
                double mz = pe[2] + Math.sin(a) * raio * 0.97;
                pt(fx, mx, y + 0.04, mz, QUENTE, 0.85 * alfa * marcas, 0.16);
                // Only on even marks, giving six stars out of twelve.
                if (estrelas > 0.5 && k % 2 == 0) {
                    fx.estrela(mx, y + 0.08, mz, 0.7, 0.7, ang * 3.0 + k, HerdeiroCores.NUC_OURO[0],
                            HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.45 * alfa * marcas);
                }
            }
        }

        // Dois triângulos entrelaçados (hexagrama).
        double linhas = FxMat.ss(0.25, 0.75, p);
        double rIn = raio * 0.94;
        for (int h = 0; h < 2; h++) {
            for (int k = 0; k < 3; k++) {
                // h = 1 turns the second triangle by 60°, making a hexagram. Each side joins
                // vertices 120° apart.
                double a0 = ang + (h * 60 + k * 120) * Math.PI / 180.0;
                double a1 = a0 + 2.0 * Math.PI / 3.0;
                linhaChao(fx, pe[0] + Math.cos(a0) * rIn, pe[2] + Math.sin(a0) * rIn, pe[0] + Math.cos(a1) * rIn,
                        pe[2] + Math.sin(a1) * rIn, y + 0.004, linhas, 0.17, 0.75 * alfa, null, HerdeiroCores.OURO_CLARO,
                        HerdeiroCores.NUC_OURO);
            }
        }

        // Seis orbes verdes.
        double orbes = FxMat.ss(0.5, 0.9, p);
        for (int k = 0; k < 6; k++) {
            double a = ang + k * Math.PI / 3.0;
            anel(fx, pe[0] + Math.cos(a) * raio * 0.73, y + 0.01, pe[2] + Math.sin(a) * raio * 0.73, raio * 0.11, a, orbes,
                    28, 0.1, 0.7 * alfa, null, 0.0, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, 0.025);
        }
        // A smaller pattern at 0.225 of the radius that turns the other way, 1.6 times as fast.
        sementeDaVida(fx, pe, raio * 0.225, -ang * 1.6, FxMat.ss(0.55, 1.0, p), 0.8 * alfa, 0.13,
                HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
    }

    /**
     * Broto que cresce do chão sobre um selo: caule, pares de folhas, broto terminal
     * e, opcionalmente, espinhos em volta.
     */
    public void broto(PincelFx fx, double[] pe, double t, double f, double rot, double seco, double grau, double eNuvem, boolean grande, boolean chuva, int seed, double tFisico) {
        if (eNuvem <= 0.003 || f <= 0.003) return;
        double esc = grande ? 1.20 : 0.84;
        double eOut = FxMat.eout(f);
        double vida = 0.86 + 0.14 * Math.sin(t * 2.3 + seed);
        // Palette flips at seco = 0.5, while sizes and alphas scale smoothly with seco.
        double[] corA = seco > 0.5 ? SECO : HerdeiroCores.VERDE;
        double[] corB = seco > 0.5 ? NUC_SECO : HerdeiroCores.NUC_OURO;
        double gainBase = eNuvem * (1.0 - 0.55 * seco);
        // Lean direction comes only from seed, so each sprout keeps the same lean every frame.
        double yaw = FxMat.hash1(seed, 7.0) * 6.283;
        double sway = 0.040 * Math.sin(t * 1.35 + seed) * (1.0 - seco);
        double curve = seco * 0.42 * esc;
        double axX = Math.cos(yaw), axZ = Math.sin(yaw);
        double raioSelo = grande ? 0.66 : 0.48;

        // Seal shrinks up to 35% when dry and is fully drawn by 55% of growth.
        selo(fx, pe, raioSelo * (1.0 - 0.35 * seco), t * 0.45 + seed,
                FxMat.ss(0.0, 0.55, f), eNuvem * (1.0 - 0.70 * seco), grande,
                seco > 0.5 ? SECO : HerdeiroCores.OURO, seco > 0.5 ? NUC_SECO : HerdeiroCores.NUC_OURO);

        // Aura quente na base.
        u4[0] = pe[0]; u4[1] = pe[1] + esc * 0.45 * eOut; u4[2] = pe[2];
        halo(fx, u4, esc * 0.95, HerdeiroCores.OURO, 0.12 * gainBase * eOut * (1.0 - seco));

        // Caule.
        int segs = 9;
        double altura = esc * 0.60 * eOut;
        for (int i = 0; i < segs; i++) {
            // u runs 0 to 1 inclusive. segs - 1 keeps the last point at the tip.
            double u = (double) i / (segs - 1);
            double lateral = (sway + curve * u * u) * u + 0.03 * esc * Math.sin(2.0 * Math.PI * u + seed);
            pts[i][0] = pe[0] + axX * lateral;
            // Dry stems sag at the top. With seco = 1 the tip sits at 0.65 of altura.
            pts[i][1] = pe[1] + altura * u * (1.0 - 0.35 * seco * u * u);
            pts[i][2] = pe[2] + axZ * lateral;
            // Width tapers from 0.10 at the base to 0.058 at the tip, and is 20% wider when
            // grande.
            wb[i] = (0.10 - 0.042 * u) * (grande ? 1.2 : 1.0);
            ab[i] = gainBase;
        }
        tracar(fx, pts, segs, VEU_VERDE, 1.35, 0.50, corA, 0.85, HerdeiroCores.NUC_VERDE, 0.26, 0.90, false);

        // Pares de folhas ao longo do caule.
        double px = pts[segs - 1][0], py = pts[segs - 1][1], pz = pts[segs - 1][2];
        int pares = grande ? 2 : 1;
        for (int c = 0; c < pares; c++) {
            double alturaFolha = (0.28 + 0.22 * c) * altura;
            double abre = FxMat.ss(0.25 + 0.10 * c, 0.80, f);
            if (abre <= 0.003) continue;
            double lx = pe[0] + axX * (sway + curve * 0.1) * 0.3;
            double lz = pe[2] + axZ * (sway + curve * 0.1) * 0.3;
            for (int s = 0; s < 2; s++) {
                // s·π puts the two leaves opposite each other. c·π/2 turns the second pair 90°
                // from the first.
                double dir = rot + s * Math.PI + c * Math.PI / 2.0;
                // Leaves tilt up at 0.5 when fresh and droop to -0.55 when fully dry.
                double incl = FxMat.lerp(0.5, -0.55, seco) + 0.07 * Math.sin(t * 1.7 + s + c);
                double comp = esc * (0.50 - 0.10 * c) * abre;
                folha(fx, lx, pe[1] + alturaFolha, lz, dir, incl, comp, comp * 0.62, 0.32 * (1.0 - seco), 0, gainBase,
                        corA, corB, VEU_VERDE);
            }
        }

        // Broto terminal: abre entre 45% e 100% do crescimento.
        double termula = FxMat.ss(0.45, 1.00, f);
        if (termula > 0.003) {
            int hastes = grande ? 5 : 4;
            double compAn = esc * 0.40 * termula * grau;
            double halo0 = esc * 0.13 * grau;
            double[] feixe = seco > 0.5 ? SECO : HerdeiroCores.OURO;
            double[] nucl = seco > 0.5 ? NUC_SECO : HerdeiroCores.NUC_OURO;
            for (int r = 0; r < hastes; r++) {
                double a0 = rot + r * Math.PI * 2.0 / hastes;
                double ha = Math.cos(a0), hb = Math.sin(a0);
                int n = 7;
                for (int i = 0; i < n; i++) {
                    double u = (double) i / (n - 1);
                    // Angle goes from 0.08π to π, so the petal is already about 0.25 wide at its
                    // base and narrows to zero at the tip. The min keeps u = 1 at exactly π.
                    double ang = Math.PI * Math.min(1.0, 0.08 + 0.92 * Math.pow(u, 0.85));
                    double streak = Math.sin(ang);
                    double taper = Math.pow(streak, 0.7);
                    // sin(π·u^0.8) is zero at both ends, so each petal leaves from and returns to
                    // the axis and bulges in between.
                    double cone = halo0 * Math.sin(Math.PI * Math.pow(u, 0.8)) * (1.0 + 0.60 * seco);
                    pts2[i][0] = px + ha * cone + axX * curve * 0.25 * u;
                    pts2[i][1] = py + compAn * u * (1.0 - 0.45 * seco);
                    pts2[i][2] = pz + hb * cone + axZ * curve * 0.25 * u;
                    // The 0.004 floor keeps the width positive at the tip, where the sine reaches
                    // zero.
                    wb[i] = esc * 0.22 * taper * grau + 0.004;
                    ab[i] = gainBase;
                }
                // Alternate petals use the lighter color.
                tracar(fx, pts2, n, VEU_OURO, 1.20, 0.45, r % 2 == 0 ? feixe : (seco > 0.5 ? SECO : HerdeiroCores.OURO_CLARO), 0.80, nucl, 0.12, 0.60, false);
            }
            double glow = 0.42 * compAn;
            double ncx = px, ncy = py + glow, ncz = pz;
            double cintila = gainBase * termula * vida * (1.0 - 0.80 * seco);
            u4[0] = ncx; u4[1] = ncy; u4[2] = ncz;
            halo(fx, u4, esc * 0.60 * grau, HerdeiroCores.OURO, 0.35 * cintila);
            pt(fx, ncx, ncy, ncz, QUENTE, 0.90 * cintila, esc * 0.13 * grau);
            if (tFisico > 0.5) fx.estrela(ncx, ncy + compAn * 0.25, ncz, esc * (grande ? 1.10 : 0.80), esc * (grande ? 1.10 : 0.80), t * 0.8 + seed,
                    HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.42 * cintila);
        }

        // Faixas em espiral subindo durante o início do crescimento.
        double faixa = (1.0 - FxMat.ss(0.5, 1.0, f)) * FxMat.ss(0.0, 0.06, f) * eNuvem;
        if (faixa > 0.003) {
            for (int k = 0; k < 2; k++) {
                int bs = 12;
                for (int i = 0; i < bs; i++) {
                    double u = (double) i / (bs - 1);
                    // Two bands half a turn apart, each sweeping 1.7π while narrowing upward.
                    double a = rot * 1.2 + k * Math.PI + u * Math.PI * 1.7;
                    double rr = esc * (0.50 - 0.25 * u);
                    pts2[i][0] = pe[0] + Math.cos(a) * rr;
                    pts2[i][1] = pe[1] + 0.05 + esc * 1.10 * u * eOut;
                    pts2[i][2] = pe[2] + Math.sin(a) * rr;
                    wb[i] = 0.07 * (1.0 - 0.7 * u) + 0.012;
                    // Alpha starts at sin(0.1π) ≈ 0.31. It is zero for u ≥ 0.9, so the top of the
                    // band vanishes.
                    ab[i] = faixa * Math.sin(Math.PI * Math.min(1.0, 0.10 + u));
                }
                tracar(fx, pts2, bs, null, 0, 0, k == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, 0.8, k == 0 ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE, 0.30, 0.90, false);
            }
        }

        // Espinhos em volta do selo.
        if (chuva) {
            int n = (grande ? 9 : 7);
            double bruma = FxMat.ss(0.30, 0.9, f) * (1.0 - 0.60 * seco);
            for (int i = 0; i < n; i++) {
                // Turns opposite to the seal, whose angle is +t·0.45 + seed.
                double a = -t * 0.45 + seed + i * Math.PI * 2.0 / n;
                double ha = Math.cos(a), hb = Math.sin(a);
                double r0 = raioSelo * 0.92;
                double side = (0.26 + 0.10 * FxMat.hash1(i, seed)) * bruma * (grande ? 1.2 : 1.0);
                // Root just inside the seal edge. The spine then leans outward and up to a tip at
                // 0.75·side out and 1.25·side high.
                pts2[0][0] = pe[0] + ha * r0; pts2[0][1] = pe[1] + 0.02; pts2[0][2] = pe[2] + hb * r0;
                pts2[1][0] = pe[0] + ha * (r0 + side * 0.55); pts2[1][1] = pe[1] + side * 0.70; pts2[1][2] = pe[2] + hb * (r0 + side * 0.55);
                pts2[2][0] = pe[0] + ha * (r0 + side * 0.75); pts2[2][1] = pe[1] + side * 1.25; pts2[2][2] = pe[2] + hb * (r0 + side * 0.75);
                wb[0] = 0.090; wb[1] = 0.050; wb[2] = 0.004;
                ab[0] = eNuvem * bruma; ab[1] = eNuvem * bruma; ab[2] = eNuvem * bruma;
                tracar(fx, pts2, 3, VEU_TERRA, 1.30, 0.55, ESPINHO, 0.85, NUC_ESPINHO, 0.30, 0.90, false);
            }
        }
    }
}
