package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    private static final double[] QUENTE      = {1.00, 0.93, 0.74};
    private static final double[] VEU_VERDE   = {0.04, 0.20, 0.06};
    private static final double[] VEU_TERRA   = {0.12, 0.07, 0.015};
    private static final double[] SECO        = {0.42, 0.27, 0.09};
    private static final double[] NUC_SECO    = {0.20, 0.13, 0.05};
    private static final double[] ESPINHO     = {1.00, 0.40, 0.12};
    private static final double[] NUC_ESPINHO = {0.42, 0.15, 0.05};

    // larguras e alfas por ponto do traço
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    /**
     * Scratch point reused for every burst position. Each burst overwrites all three coordinates
     * before its calls read it.
     */
    private final double[] u4 = new double[3];

    // Broto da flor que cura, com fios de cura convergindo para cada alvo.
    public void brotoFlorCura(PincelFx fx, double[] centro, double[][] alvos, double[] pesos, int n, double tempo, double ciclo, boolean top, boolean blue, int seed, double escala) {
        double dur = blue ? 2.90 : 2.10;
        if (ciclo < 0.0 || ciclo > dur) return;
        double su = 0.18;
        // Every later timing reads cura, except the blue second burst, which reads raw ciclo.
        double cura = HerdeiroCena.pausa(ciclo, su, 80.0);
        double rotacao = FxMat.hash1(seed, 3.0) * 6.283;
        double aumento = blue ? 1.70 : 1.0;
        double[] colA = blue ? HerdeiroCores.AZUL_CLARO : HerdeiroCores.OURO;
        double[] nucColA = blue ? HerdeiroCores.NUC_AZUL : HerdeiroCores.NUC_OURO;
        // Fades out over the last 0.75 of the cycle, e.g. 1.35 to 2.10 when not blue.
        double sumindo = 1.0 - FxMat.ss(dur - 0.75, dur, ciclo);
        double raio = top ? 1.45 : 1.18;
        // Rises over 0..su, then falls as cura moves from su to su+0.30.
        double cast = FxMat.ss(0.0, su, ciclo) * (1.0 - FxMat.ss(su, su + 0.30, cura));

        // The bud's own fade reaches zero at cura su+0.20, so stopping at ciclo su+0.25 cuts off
        // nothing visible.
        if (ciclo < su + 0.25) {
            broto(fx, centro, tempo, 1.0, rotacao, 0.0, 1.0 + 0.45 * FxMat.ss(0.0, su, ciclo), 1.0 - FxMat.ss(su, su + 0.20, cura), top, false, seed, escala);
        }

        // The floor of 0.12*cast keeps the flower faintly lit during the cast. Full light comes at
        // cura su+0.36*aumento, e.g. 0.18+0.612=0.792 when blue.
        double ilum = Math.max(0.12 * cast, FxMat.sat((cura - su) / (0.36 * aumento)));
        selo(fx, centro, (top ? 0.66 : 0.48) * FxMat.lerp(1.0, 0.80, cast) * (1.0 + 0.70 * FxMat.eout(FxMat.sat((cura - su) / 0.45))), tempo * 0.45 + seed, 1.0, sumindo * Math.min(1.0, 0.85 + 0.60 * cast), top, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        // clarão na base pra dar peso à cura
        if (cast > 0.01) {
            u4[0] = centro[0];
            u4[1] = centro[1] + 0.15;
            u4[2] = centro[2];
            halo(fx, u4, 1.20, HerdeiroCores.OURO, 0.32 * cast);
        }
        // momento de impacto: estourão dourado quando começa a pausar
        double impacto = FxMat.soco(cura, su - 0.03, 0.03, 0.28);
        if (impacto > 0.01) {
            u4[0] = centro[0];
            u4[1] = centro[1] + 0.50;
            u4[2] = centro[2];
            paraOlho(fx, u4, 0.50);
            halo(fx, u4, top ? 1.90 : 1.50, HerdeiroCores.OURO, 0.40 * impacto);
            fx.estrela(u4[0], u4[1], u4[2], 2.6, 2.6, seed, HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.50 * impacto);
        }
        florGrande(fx, centro, raio * (1.0 + 0.04 * Math.sin(tempo * 2.0)), 8, ilum, rotacao, sumindo, colA, nucColA, blue ? HerdeiroCores.OURO_CLARO : HerdeiroCores.VERDE_CLARO, blue ? HerdeiroCores.NUC_OURO : HerdeiroCores.NUC_VERDE, tempo);
        onda(fx, centro, 0.30, top ? 2.70 : 2.20, FxMat.sat((cura - su) / 0.55), 0.17, 1.0, HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);

        // cada alvo recebe fios de cura convergindo
        for (int i = 0; i < n; i++) {
            // Strand count truncates to int and never drops below 9, e.g. escala 0.3 gives 9 and
            // escala 2 gives 36.
            curaConverge(fx, alvos[i], pesos[i], raio, cura, su + 0.08, 1.25, (int) (18 * Math.max(0.5, escala)), seed + 31 * i, blue ? HerdeiroCores.AZUL_CLARO : HerdeiroCores.OURO_CLARO, blue ? HerdeiroCores.OURO : HerdeiroCores.VERDE_CLARO, aumento);
        }
        // pétalas soltas subindo em volta do centro
        for (int i = 0; i < 6; i += Math.max(1, fx.passo())) {
            // Each petal starts 0.07 later than the previous one. Petals at 0 or 1 are skipped, so
            // finished ones vanish.
            double de = FxMat.sat((cura - su - 0.15 - i * 0.07) / (1.3 * aumento));
            if (de <= 0.0 || de >= 1.0) continue;
            double ang = rotacao + i * 1.05 + de * 1.2;
            double r = raio * 0.80 + 0.4 * de;
            petalaSolta(fx, centro[0] + Math.cos(ang) * r, centro[1] + 0.15 + 1.3 * FxMat.eout(de), centro[2] + Math.sin(ang) * r, de * 6.0 + i, 0.12, 0.7 * Math.sin(Math.PI * de), (i & 1) == 0 ? colA : HerdeiroCores.OURO_CLARO, nucColA);
        }
        // sopro azul: segundo impacto, onda e fios de cura
        if (blue) {
            // Second burst at ciclo 1.13. The different seed stride below (77 vs 31) keeps its
            // strands off the first wave's.
            double su2 = su + 0.95;
            double impacto2 = FxMat.soco(ciclo, su2 - 0.03, 0.03, 0.30);
            if (impacto2 > 0.01) {
                u4[0] = centro[0];
                u4[1] = centro[1] + 0.45;
                u4[2] = centro[2];
                paraOlho(fx, u4, 0.50);
                halo(fx, u4, 1.50, HerdeiroCores.AZUL_CLARO, 0.45 * impacto2);
            }
            onda(fx, centro, 0.30, 2.30, FxMat.sat((ciclo - su2) / 0.6), 0.140, 0.9, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_AZUL);
            for (int i = 0; i < n; i++) {
                curaConverge(fx, alvos[i], pesos[i], raio, ciclo, su2 + 0.05, 1.10, (int) (14 * Math.max(0.5, escala)), seed + 77 * i, HerdeiroCores.AZUL_CLARO, HerdeiroCores.OURO_CLARO, aumento);
            }
        }
    }

    // Raiz torcida subindo em espiral a partir da base.
    private void raizSobe(PincelFx fx, double bx, double by, double bz, double raio0, double largStem, double voltas, double a, double cresc, double engrossa, double alfaAll, double[] trunkCol, double[] trunkNuc, double[] dispMed, boolean coloridas, double[] corG, double[] nucG, int seed) {
        if (alfaAll <= 0.003 || cresc <= 0.003) return;
        int n = 18;
        double tip = Math.min(1.0, cresc);
        for (int i = 0; i < n; i++) {
            // t spans only 0..tip, so a growing root is a shortened spiral, not a scaled-down one.
            double t = tip * i / (n - 1.0);
            double theta = a + t * voltas * Math.PI * 2.0 + 0.3 * Math.sin(t * 7.0 + seed);
            // Wide at the base (1.95*raio0), narrowing to 1.05 by t=0.28, then about 0.83*raio0 at
            // the tip, plus a ±0.1 wobble.
            double rad = raio0 * (FxMat.lerp(1.95, 1.05, FxMat.ss(0.0, 0.28, t)) - 0.22 * t + 0.1 * Math.sin(t * 11.0 + seed * 1.7));
            pts[i][0] = bx + Math.cos(theta) * rad;
            pts[i][1] = by + 0.02 + largStem * Math.pow(t, 1.12);
            pts[i][2] = bz + Math.sin(theta) * rad;
            wb[i] = engrossa * (1.0 - 0.65 * t) + 0.014;
            ab[i] = alfaAll * (0.8 + 0.2 * (1.0 - t));
        }
        tracar(fx, pts, n, dispMed, 1.45, 0.62, trunkCol, 0.85, trunkNuc, 0.24, 0.95, false);
        pt(fx, pts[n - 1][0], pts[n - 1][1], pts[n - 1][2], QUENTE, 0.75 * alfaAll, engrossa * 0.9 + 0.035);
        // pares de folhas curtas pra parecer broto vivo
        for (int k = 1; k <= 2; k++) {
            // Leaves sit at t 0.36 and 0.72 and appear only once the tip passes them. theta and
            // rad must match the loop formula or leaves drift off the spiral.
            double t = k * 0.36;
            if (t > tip) break;
            double theta = a + t * voltas * Math.PI * 2.0 + 0.3 * Math.sin(t * 7.0 + seed);
            double rad = raio0 * (FxMat.lerp(1.95, 1.05, FxMat.ss(0.0, 0.28, t)) - 0.22 * t + 0.1 * Math.sin(t * 11.0 + seed * 1.7));
            folha(fx, bx + Math.cos(theta) * rad, by + 0.02 + largStem * Math.pow(t, 1.12), bz + Math.sin(theta) * rad, theta + 0.5, 0.55, 0.22, 0.13, 0.25, 0, alfaAll, HerdeiroCores.VERDE, HerdeiroCores.NUC_OURO, VEU_VERDE);
        }
        if (!coloridas) return;
        // espinhos curtos saindo da espiral
        for (int k = 1; k <= 3; k++) {
            // Spikes at t 0.25, 0.5 and 0.75, using the same spiral formula as the trunk.
            double t = k / 4.0;
            if (t > tip) break;
            double theta = a + t * voltas * Math.PI * 2.0 + 0.3 * Math.sin(t * 7.0 + seed);
            double rad = raio0 * (FxMat.lerp(1.95, 1.05, FxMat.ss(0.0, 0.28, t)) - 0.22 * t + 0.1 * Math.sin(t * 11.0 + seed * 1.7));
            double cs = Math.cos(theta);
            double sn = Math.sin(theta);
            double trail = 0.15 + 0.06 * FxMat.hash1(k, seed);
            pts2[0][0] = bx + cs * rad;
            pts2[0][1] = by + 0.02 + largStem * Math.pow(t, 1.12);
            pts2[0][2] = bz + sn * rad;
            pts2[1][0] = bx + cs * (rad + trail);
            pts2[1][1] = pts2[0][1] + trail * 0.5;
            pts2[1][2] = bz + sn * (rad + trail);
            wb[0] = 0.06;
            wb[1] = 0.004;
            ab[1] = ab[0] = alfaAll;
            tracar(fx, pts2, 2, dispMed, 1.3, 0.50, corG, 0.85, nucG, 0.30, 0.90, false);
        }
    }

    // Raiz rasteira que corre pelo chão de um ponto até outro.
    private void raizChao(PincelFx fx, double[] de, double[] ate, double cresc, double engrossa, double alfaAll, double[] trunkCol, double[] trunkNuc, double[] dispMed, int seed) {
        if (alfaAll <= 0.003 || cresc <= 0.003) return;
        int n = 14;
        double dx = ate[0] - de[0];
        double dz = ate[2] - de[2];
        // Floor of 0.01 avoids dividing by zero when both ends coincide. (px, pz) is the unit
        // perpendicular on the ground.
        double edf = Math.max(0.01, Math.hypot(dx, dz));
        double px = -dz / edf;
        double pz = dx / edf;
        for (int i = 0; i < n; i++) {
            double t = Math.min(1.0, cresc) * i / (n - 1.0);
            // 1.5 wiggles under a sin(πt) envelope, so the sideways offset is zero at both ends.
            double pu = Math.sin(t * Math.PI * 3.0 + seed) * 0.18 * Math.sin(Math.PI * t);
            pts[i][0] = de[0] + dx * t + px * pu;
            pts[i][1] = FxMat.lerp(de[1], ate[1], t) + 0.035;
            pts[i][2] = de[2] + dz * t + pz * pu;
            wb[i] = engrossa * (1.0 - 0.45 * t) + 0.010;
            ab[i] = alfaAll;
        }
        tracar(fx, pts, n, dispMed, 1.45, 0.62, trunkCol, 0.85, trunkNuc, 0.25, 0.95, false);
        // Tip glow only while the root is still growing.
        if (cresc < 1.0) pt(fx, pts[n - 1][0], pts[n - 1][1] + 0.02, pts[n - 1][2], QUENTE, 0.80 * alfaAll, engrossa + 0.03);
    }

    // Coroa de espinhos cravada em volta de um ponto.
    private void coroaEspinhos(PincelFx fx, double[] c, double raio, double cresc, double alfaAll, int spk, double[] trunkCol, double[] trunkNuc, int seed) {
        if (alfaAll <= 0.003 || cresc <= 0.003) return;
        double grow = FxMat.eout(cresc);
        for (int k = 0; k < spk; k++) {
            // Evenly spaced spikes with up to 0.2 rad of jitter per spike.
            double ang = seed + k * Math.PI * 2.0 / spk + 0.2 * FxMat.hash1(k, seed);
            double cs = Math.cos(ang);
            double sn = Math.sin(ang);
            // Spike length runs 0.32..0.46, scaled by eased growth.
            double expo = (0.32 + 0.14 * FxMat.hash1(k, seed + 1)) * grow;
            pts2[0][0] = c[0] + cs * raio;
            pts2[0][1] = c[1] + 0.02;
            pts2[0][2] = c[2] + sn * raio;
            pts2[1][0] = c[0] + cs * (raio + expo * 0.35);
            pts2[1][1] = c[1] + expo * 0.75;
            pts2[1][2] = c[2] + sn * (raio + expo * 0.35);
            pts2[2][0] = c[0] + cs * (raio + expo * 0.50);
            pts2[2][1] = c[1] + expo * 1.15;
            pts2[2][2] = c[2] + sn * (raio + expo * 0.50);
            wb[0] = 0.10;
            wb[1] = 0.055;
            wb[2] = 0.004;
            ab[2] = ab[1] = ab[0] = alfaAll;
            tracar(fx, pts2, 3, VEU_TERRA, 1.30, 0.60, trunkCol, 0.85, trunkNuc, 0.30, 0.95, false);
        }
    }

    // Broto dos espinhos: raízes correm até cada alvo, cravam uma coroa de espinhos e sobem em espiral.
    public void brotoEspinhos(PincelFx fx, double[] c, double[][] alvos, double[] pesos, int n, double tempo, double ciclo, double dur, boolean top, boolean blue, int seed, double escala) {
        double su = 0.12;
        double laco = su + dur;
        // Runs 0.65 past the loop so the 0.50 fade below can finish.
        if (ciclo < 0.0 || ciclo > laco + 0.65) return;
        double cura = HerdeiroCena.pausa(ciclo, su, 90.0);
        double a = FxMat.hash1(seed, 3.0) * 6.283;
        if (ciclo < su + 0.20) {
            broto(fx, c, tempo, 1.0, a, 0.0, 1.0 - 0.35 * FxMat.ss(0.0, su, ciclo), 1.0 - FxMat.ss(su, su + 0.20, cura), top, blue, seed, escala);
        }
        double impacto = FxMat.soco(cura, su - 0.03, 0.03, 0.22);
        if (impacto > 0.01) {
            u4[0] = c[0];
            u4[1] = c[1] + 0.35;
            u4[2] = c[2];
            paraOlho(fx, u4, 0.40);
            halo(fx, u4, 1.40, blue ? ESPINHO : HerdeiroCores.OURO, 0.5 * impacto);
        }
        double morre = FxMat.ss(laco, laco + 0.50, ciclo);
        // Flicker keeps alpha between 0.86 and 1.0 before the fade.
        double alfaAll = (1.0 - morre) * (0.86 + 0.14 * Math.sin(tempo * 6.0));
        double[] corA = blue ? ESPINHO : HerdeiroCores.OURO;
        double[] nucCorA = blue ? NUC_ESPINHO : HerdeiroCores.NUC_OURO;

        selo(fx, c, (top ? 0.66 : 0.48) * 1.2, tempo * 0.45 + seed, 1.0, 0.8 * (1.0 - morre), top, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        for (int i = 0; i < n; i++) {
            double[] at = alvos[i];
            double dist = Math.hypot(at[0] - c[0], at[2] - c[2]);
            // Targets within 0.6 get no ground root and count as fully grown at once.
            boolean distante = dist > 0.6;
            // A close first target starts at su. Others wait 0.05 plus up to 0.10 by distance,
            // capped at 3, e.g. dist 1.5 gives su+0.10.
            double pe = su + ((i == 0 && !distante) ? 0.0 : 0.05 + 0.10 * Math.min(1.0, dist / 3.0));
            // a raiz vem rasteira do chão até o alvo
            double cresc = distante ? FxMat.sat((cura - pe) / 0.20) : 1.0;
            if (distante) {
                // Alpha stays zero until cura reaches pe.
                raizChao(fx, c, at, cresc, top ? 0.14 : 0.12, alfaAll * (cura >= pe ? 1.0 : 0.0), HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, VEU_TERRA, seed + i);
            }
            // Distant targets bind 0.18 after their root starts, just before it completes at
            // pe+0.20.
            double prende = pe + (distante ? 0.18 : 0.0);
            double bind = FxMat.sat((cura - prende) / 0.24);
            if (bind <= 0.0) continue;
            // prisão: coroa de espinhos no pé e raízes subindo em espiral em volta do alvo
            coroaEspinhos(fx, at, 0.44, FxMat.sat((cura - prende) / 0.12), alfaAll * (1.0 - 0.4 * FxMat.ss(prende + 0.60, prende + 1.20, cura)), top ? 8 : 6, corA, nucCorA, seed + 13 * i);
            // Past three targets, only two spirals each.
            int arcos = (n > 3) ? 2 : (top ? 4 : 3);
            // A null pesos means weight 1.9, e.g. 1.9*0.64=1.216 when top. Capped at 1.35.
            double altura = Math.min(1.35, (pesos == null ? 1.9 : pesos[i]) * (top ? 0.64 : 0.56));
            for (int r2 = 0; r2 < arcos; r2++) {
                double ang = seed + i + r2 * Math.PI * 2.0 / arcos;
                double prog = FxMat.eout(bind) * (1.0 - 0.85 * morre);
                raizSobe(fx, at[0], at[1], at[2], 0.36 + 0.05 * FxMat.hash1(r2, seed), altura * (0.85 + 0.15 * FxMat.hash1(r2, seed + 1)), 0.85 + 0.55 * FxMat.hash1(r2, seed + 2), ang, prog, top ? 0.16 : 0.13, alfaAll, HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, VEU_TERRA, true, corA, nucCorA, seed + r2);
            }
            // pulsos de energia em volta do alvo enquanto o laço dura
            if (blue && cura > prende + 0.20 && ciclo < laco) {
                double ddr = fr((cura - prende) / 0.50);           // 0→1 repetindo
                // Sharp decay per period, e.g. about 0.03 at ddr 0.5.
                double cv = Math.exp(-ddr * 7.0);
                for (int k = 0; k < 6; k += Math.max(1, fx.passo())) {
                    // The floor term shifts the angles each period, so repeats don't land on the
                    // same spots.
                    double ang = FxMat.hash1(k, seed + i) * 6.283 + Math.floor((cura - prende) / 0.50);
                    double pu = (0.25 + 0.35 * ddr);
                    double yy = at[1] + 0.45 + 0.50 * FxMat.hash1(k, seed + 3) + 0.20 * ddr;
                    pts2[0][0] = at[0] + Math.cos(ang) * pu * 0.6;
                    pts2[0][1] = yy - 0.08;
                    pts2[0][2] = at[2] + Math.sin(ang) * pu * 0.6;
                    pts2[1][0] = at[0] + Math.cos(ang) * pu;
                    pts2[1][1] = yy;
                    pts2[1][2] = at[2] + Math.sin(ang) * pu;
                    wb[0] = 0.012;
                    wb[1] = 0.060;
                    ab[1] = ab[0] = 0.95 * cv;
                    tracar(fx, pts2, 2, null, 0.0, 0.0, ESPINHO, 0.9, NUC_ESPINHO, 0.35, 0.90, false);
                    pt(fx, pts2[1][0], pts2[1][1], pts2[1][2], ESPINHO, 0.9 * cv, 0.11);
                }
            }
            if (morre > 0.01) {
                for (int k2 = 0; k2 < 6; k2++) {
                    // Dry petals staggered 0.04 apart, each falling over 0.55.
                    double drop = FxMat.sat((ciclo - laco - k2 * 0.04) / 0.55);
                    if (drop <= 0.0 || drop >= 1.0) continue;
                    double ang = seed + k2 * 1.05 + i;
                    petalaSolta(fx, at[0] + Math.cos(ang) * (0.4 + 0.3 * drop), at[1] + altura * (0.9 - 0.8 * drop), at[2] + Math.sin(ang) * (0.4 + 0.3 * drop), drop * 6.0 + k2, 0.07, 0.8 * (1.0 - drop), SECO, NUC_SECO);
                }
            }
        }
    }

}
