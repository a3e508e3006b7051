package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

public final class CriacaoHerdeiroFx extends HerdeiroFxBase {
    /**
     * Scratch buffers shared by every method here. Each call overwrites them, so no caller may
     * keep a reference across calls. u4 is rewritten by florGrande, brotoVida and curaConverge
     * alike.
     */
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    private final double[] u3 = new double[3];
    private final double[] u4 = new double[3];

    private static final double[] QUENTE = {1.0, 0.93, 0.74};
    private static final double[] VEU_VERDE = {0.04, 0.20, 0.06};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] VEU_TERRA = {0.12, 0.07, 0.015};
    private static final double[] SECO = {0.42, 0.27, 0.09};
    private static final double[] NUC_SECO = {0.2, 0.13, 0.05};
    private static final double[] ESPINHO = {1.0, 0.4, 0.12};

    private void florGrande(PincelFx fx, double[] c, double esc, int vis, double prog, double giro, double bal, double[] pa, double[] pb, double[] pct, double[] pca, double tempo) {
        florGrande(fx, c, esc, vis, prog, giro, bal, pa, pb, pct, pca, tempo, true);
    }

    public void brotoVida(PincelFx fx, double[] ro, double[] alvo, double ig, double t, double ti, double sus, boolean chefe, boolean bab, boolean som, int seed, double k) {
        double broto = chefe ? ti + 0.12 : 0.32;
        if (t < 0 || t > sus + 0.4) return;
        if (chefe && t < ti && alvo != null) {
            // Ease-out over the flight. Halfway (x=0.5) gives 1-0.5^1.6 ≈ 0.67. The 0.05 floor
            // avoids dividing by zero when ti is 0.
            double prog = 1 - Math.pow(1 - FxMat.sat(t / Math.max(0.05, ti)), 1.6);
            u3[0] = ro[0]; u3[1] = ro[1] + 0.05; u3[2] = ro[2];
            sementeVoo(fx, alvo, u3, prog, 0.11, FxMat.ss(0, 0.04, t), seed);
        }
        if (chefe && t >= ti && t < broto + 0.45) {
            double p = FxMat.sat((t - ti) / 0.12);
            semente(fx, ro[0], ro[1] + 0.06 - p * 0.14, ro[2], 0.11 * (1 - p * 0.6), 1 - p, t * 9.0);
            onda(fx, ro, 0.15, 1.4, FxMat.sat((t - ti) / 0.5), 0.16, 1.0, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
            faiscasChao(fx, ro, FxMat.sat((t - ti) / 0.55), 16, 0.9, 0.70, 0.95, seed + 5, HerdeiroCores.OURO, HerdeiroCores.VERDE);
        }
        if (!chefe && !som && t < broto + 0.12 && alvo != null) {
            // seis fios que descem em espiral do alvo ate o tufo
            for (int raio = 0; raio < 6; raio++) {
                double au = FxMat.ss(0, 0.05, t);
                for (int f = 0; f < 4; f++) {
                    // Each segment lags 0.03 and each strand 0.025, and each takes 0.22. The last
                    // one (raio 5, f 3) runs 0.215..0.435, just inside broto+0.12 = 0.44.
                    double q = FxMat.sat((t - f * 0.03 - raio * 0.025) / 0.22);
                    double ang = seed + raio * Math.PI / 3.0 + q * 3.2;
                    // The radius shrinks to 0 at q=1, so all strands converge on the tuft.
                    double r2 = 0.60 * (1 - q);
                    pts2[f][0] = FxMat.lerp(alvo[0], ro[0], q) + Math.cos(ang) * r2;
                    pts2[f][1] = FxMat.lerp(alvo[1], ro[1] + 0.05, FxMat.eout(q));
                    pts2[f][2] = FxMat.lerp(alvo[2], ro[2], q) + Math.sin(ang) * r2;
                    // Tapers from 0.10 at the head (f 0) to 0.0325 at the tail (f 3).
                    wb[f] = 0.09 * (1 - f / 4.0) + 0.01;
                    ab[f] = au * (1 - f / 4.0) * (1 - FxMat.ss(0.92, 1.0, q));
                }
                tracar(fx, pts2, 4, VEU_OURO, 1.3, 0.35, raio % 2 == 0 ? HerdeiroCores.OURO : HerdeiroCores.VERDE, 0.85, HerdeiroCores.NUC_OURO, 0.35, 0.9, false);
                pt(fx, pts2[0][0], pts2[0][1], pts2[0][2], HerdeiroCores.OURO, 0.9 * ab[0], 0.15);
                pt(fx, pts2[0][0], pts2[0][1], pts2[0][2], QUENTE, 0.6 * ab[0], 0.06);
            }
        }
        if (som && t < broto + 0.2) {
            // redemoinho que desce sobre o proprio tufo
            for (int i = 0; i < 12; i += Math.max(1, fx.passo())) {
                // A 0.015 lag per particle puts the last one (i 11) at 0.165..0.485, inside
                // broto+0.2 = 0.52. The 0.524 spacing is about π/6, so 12 particles span a full
                // turn.
                double w = FxMat.sat((t - i * 0.015) / 0.32);
                double an = seed + i * 0.524 + w * 4.0;
                double r2 = 0.65 * (1 - w) + 0.05;
                pt(fx, ro[0] + Math.cos(an) * r2, ro[1] + 1.3 * (1 - FxMat.eout(w)) + 0.05, ro[2] + Math.sin(an) * r2, i % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, 0.85 * (1 - FxMat.ss(0.9, 1.0, w)), 0.10);
            }
        }
        double wBloom = FxMat.sat((t - broto) / 0.55);
        if (t >= broto) {
            // Unwinds from -7.5 (-9.375 for the boss) to 0 as the bloom opens. The seed term gives
            // each tuft its own resting angle.
            double twist = -7.5 * (1 - FxMat.eout(wBloom)) * (chefe ? 1.25 : 1.0);
            twist = FxMat.hash1(seed, 3.0) * 6.283 + twist;
            double alfa = 1 - FxMat.ss(sus, sus + 0.35, t);
            double swell = 1.0 + 0.25 * FxMat.soco(t, broto + 0.385, 0.08, 0.30);
            broto(fx, ro, ig, wBloom, twist, 0.0, swell, alfa, chefe, bab, seed, k);
            double pop = FxMat.soco(t, broto - 0.02, 0.04, 0.30);
            if (pop > 0.01) { u4[0] = ro[0]; u4[1] = ro[1] + 0.4; u4[2] = ro[2]; halo(fx, u4, chefe ? 1.5 : 1.0, HerdeiroCores.OURO_CLARO, 0.45 * pop); }
            onda(fx, ro, 0.2, chefe ? 1.8 : 1.2, FxMat.sat((t - broto) / 0.5), 0.12, 0.85, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
            if (!chefe) faiscasChao(fx, ro, FxMat.sat((t - broto) / 0.45), 10, 0.6, 0.45, 0.85, seed + 9, HerdeiroCores.OURO, HerdeiroCores.VERDE);
            // centelhas que sobem do tufo pelo tronco
            if (k > 0.4) for (int i = 0; i < 5; i++) {
                // sin(π·ph) is zero at ph 0 and 1, so sparks fade out at both ends of their climb.
                double ph = fr(t * 0.32 + FxMat.hash1(i, seed + 20)), an = FxMat.hash1(i, seed + 21) * 6.283 + ph * 2.0;
                pt(fx, ro[0] + Math.cos(an) * 0.25 * (1 + ph), ro[1] + 0.55 + ph * 1.1, ro[2] + Math.sin(an) * 0.25 * (1 + ph),
                    i % 2 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, 0.5 * alfa * FxMat.ss(0, 1.0, wBloom) * Math.sin(Math.PI * ph), 0.055);
            }
        }
    }
    public void brotoMurcha(PincelFx fx, double[] ro, double ig, double t, boolean chefe, boolean bab, int seed, double k) {
        if (t < 0 || t > 1.0) return;
        double broto = 1;
        // Fully open (broto 1), withers over the first 0.75 s while shrinking to 70%, and fades
        // from 0.55 to 1.0.
        double mirrev = FxMat.ss(0, 0.75, t), alfa = 1 - FxMat.ss(0.55, 1.0, t);
        broto(fx, ro, ig, broto, FxMat.hash1(seed, 3.0) * 6.283, mirrev, 1 - 0.30 * mirrev, alfa, chefe, bab, seed, k);
        double stemH = chefe ? 1.2 : 0.84;
        // petalas secas que caem dos galhos
        for (int i = 0; i < 4; i++) {
            double p = FxMat.sat((t - 0.12 - i * 0.10) / 0.75);
            if (p <= 0) continue;
            double ang = seed + i * 1.7;
            petalaSolta(fx, ro[0] + Math.cos(ang) * 0.35 * p, ro[1] + stemH * 0.85 * (1 - p) + 0.05, ro[2] + Math.sin(ang) * 0.35 * p, p * 5 + i, 0.09, 0.75 * (1 - p), SECO, NUC_SECO);
        }
    }

    // veu escuro que acompanha cada cor de petala
    private static double[] veuDe(double[] c) {
        // Matches by array identity, not by contents. A copied color array falls through to
        // VEU_OURO.
        if (c == HerdeiroCores.VERDE || c == HerdeiroCores.VERDE_CLARO) return VEU_VERDE;
        if (c == HerdeiroCores.AZUL || c == HerdeiroCores.AZUL_CLARO) return HerdeiroCores.AZUL_SOMBRA;
        if (c == HerdeiroCores.ROXO || c == HerdeiroCores.ROXO_CLARO || c == HerdeiroCores.MAGENTA) return HerdeiroCores.PRETO;
        if (c == SECO || c == ESPINHO) return VEU_TERRA;
        return VEU_OURO;
    }

    // desloca `ro` na direcao do olho da camera
    private static void paraOlho(PincelFx fx, double[] ro, double d) {
        double[] o = fx.olho();
        double dx = o[0] - ro[0], dy = o[1] - ro[1], dz = o[2] - ro[2];
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // If the camera sits on ro there is no direction, so ro is left unchanged.
        if (l < 1e-6) return;
        ro[0] += dx / l * d; ro[1] += dy / l * d; ro[2] += dz / l * d;
    }

    private static final double[] CORPO_OURO = {0.66, 0.44, 0.10};
    private static final double[] CORPO_VERDE = {0.16, 0.50, 0.18};
    private static final double[] CORPO_AZUL = {0.30, 0.50, 0.80};

    // tom do interior da petala para cada cor
    private static double[] corpoDe(double[] c) {
        // Identity match again, so a copied array gets CORPO_OURO.
        if (c == HerdeiroCores.VERDE || c == HerdeiroCores.VERDE_CLARO) return CORPO_VERDE;
        if (c == HerdeiroCores.AZUL || c == HerdeiroCores.AZUL_CLARO) return CORPO_AZUL;
        if (c == HerdeiroCores.ROXO || c == HerdeiroCores.ROXO_CLARO || c == HerdeiroCores.MAGENTA) return HerdeiroCores.PRETO;
        return CORPO_OURO;
    }

    private void florGrande(PincelFx fx, double[] coluna, double esc, int pvis, double prog, double giro, double bal, double[] pa, double[] pb, double[] pct, double[] pca, double tempo, boolean carnudo) {
        // Skips drawing once the flower is practically invisible or unopened.
        if (bal <= 0.003 || prog <= 0.003) return;
        double p = FxMat.eout(prog);
        // so a flor carnuda tem interior pintado
        double[] tonsCorpoA = carnudo ? corpoDe(pa) : null, tonsCorpoC = carnudo ? corpoDe(pct) : null;
        for (int i = 0; i < pvis; i++) {
            double ang = giro + i * Math.PI * 2 / pvis + 0.04 * Math.sin(tempo * 1.3 + i), rOut = esc * p;
            petalaChao(fx, coluna[0] + Math.cos(ang) * 0.05, coluna[1] + 0.04, coluna[2] + Math.sin(ang) * 0.05, ang, FxMat.lerp(1.3, 0.44, p), rOut, rOut * 0.64, 0.32, bal,
                i % 2 == 0 ? pa : (pa == HerdeiroCores.OURO ? HerdeiroCores.OURO_CLARO : pa), pb, tonsCorpoA, 0.36, carnudo);
        }
        // petalas internas, defasadas de meia volta
        int irm = carnudo ? Math.max(3, pvis - 4) : 2;
        for (int i = 0; i < irm; i++) {
            double ang = giro + Math.PI / irm + i * Math.PI * 2 / irm, rOut = esc * 0.55 * p;
            petalaChao(fx, coluna[0], coluna[1] + 0.06, coluna[2], ang, FxMat.lerp(1.45, 0.98, p), rOut, rOut * 0.72, 0.18, 0.78 * bal, pct, pca, tonsCorpoC, 0.30, false);
        }
        // nucleo brilhante com estames
        u4[0] = coluna[0]; u4[1] = coluna[1] + 0.14 + 0.14 * esc * p; u4[2] = coluna[2];
        halo(fx, u4, esc * 0.8 * p, HerdeiroCores.OURO, 0.28 * bal);
        pt(fx, u4[0], u4[1], u4[2], QUENTE, 0.95 * bal * p, 0.10 * esc + 0.05);
        for (int i = 0; i < (carnudo ? 5 : 2); i++) {
            // 1.2566 ≈ 2π/5, so five stamens close the circle. With two they sit 72° apart.
            double a = giro * 1.7 + i * 1.2566;
            pt(fx, u4[0] + Math.cos(a) * 0.10 * esc, u4[1] + 0.06 + 0.03 * Math.sin(tempo * 3 + i), u4[2] + Math.sin(a) * 0.10 * esc, HerdeiroCores.OURO_CLARO, 0.75 * bal * p, 0.05);
        }
    }

    private void curaSobe(PincelFx fx, double[] ro, double alt, double t, double t0, double dur, int qtd, int sem, double[] pga, double[] pgb, double k) {
        curaConverge(fx, ro, alt, 0.85, t, t0, dur, qtd, sem, pga, pgb, k);
    }

    // petalas que sobem em espiral do chao e convergem no topo, terminando num clarao
    private void curaConverge(PincelFx fx, double[] ro, double alt, double raio, double t, double t0, double dur, int qtd, int sem, double[] pga, double[] pgb, double k) {
        int passo = Math.max(1, fx.passo());
        double topo = ro[1] + alt * 0.56;
        // Launches are spread over the first 35% of dur, and flight time scales with k.
        double voo = dur * 0.62 * k;
        for (int s = 0; s < qtd; s += passo) {
            double q = FxMat.sat((t - (t0 + dur * 0.35 * FxMat.hash1(s, sem))) / voo);
            // Skips petals not yet launched or already landed.
            if (q <= 0 || q >= 1) continue;
            double su = FxMat.su(q);
            double ang = FxMat.hash1(s, sem + 1) * 6.283 + su * 2.6;
            double r2 = FxMat.lerp(raio * (0.75 + 0.3 * FxMat.hash1(s, sem + 2)), 0.14, su);
            double cx = ro[0] + Math.cos(ang) * r2;
            double cy = FxMat.lerp(ro[1] + 0.08, topo, su) + 0.15 * Math.sin(Math.PI * q);
            double cz = ro[2] + Math.sin(ang) * r2;
            double dim = FxMat.ss(0, 0.12, q) * (1 - FxMat.ss(0.85, 1.0, q));
            // Every fourth index is a spark. With passo 2, only even s are visited and no sparks
            // appear.
            if (s % 4 == 3) {
                pt(fx, cx, cy, cz, QUENTE, 0.75 * dim, 0.08);
            } else {
                petalaSolta(fx, cx, cy, cz, q * 7.0 + s, 0.15 * (1 - 0.45 * su), 0.92 * dim,
                    s % 2 == 0 ? pga : pgb, s % 2 == 0 ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE);
            }
        }
        // The flash is timed to the latest launch plus 85% of the flight.
        double rem = FxMat.soco(t, t0 + dur * 0.35 + voo * 0.85, 0.06, 0.35);
        if (rem > 0.01) {
            // Pulled 0.45 toward the camera so the flash sits in front of the converging petals.
            u4[0] = ro[0]; u4[1] = topo; u4[2] = ro[2]; paraOlho(fx, u4, 0.45);
            halo(fx, u4, 0.95, HerdeiroCores.OURO_CLARO, 0.42 * rem);
            pt(fx, u4[0], u4[1], u4[2], QUENTE, 0.55 * rem, 0.18);
        }
    }
}
