package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * Camada de {@code criacao}: cristais, purificação, vida, quebra de vida e
 * pólen do herdeiro.
 */
public final class CriacaoHerdeiroFx extends HerdeiroFxBase {

    private static final double[] QUENTE = {1.0, 0.93, 0.74};
    private static final double[] VEU_OURO = {0.22, 0.13, 0.02};
    private static final double[] CORPO_OURO = {0.66, 0.44, 0.10};

    // ---- scratch ----
    private final double[] wb = new double[64];
    private final double[] ab = new double[64];
    private final double[] u1 = new double[3];
    private final double[] u2 = new double[3];
    private final double[] u3 = new double[3];
    private final double[] u4 = new double[3];
    private final double[] ax3 = new double[3];
    private final double[] sx3 = new double[3];
    private final double[] db3 = new double[3];

    /**
     * Cristal que sobe do solo: 3 raios finos (o primeiro maior) saindo de uma
     * base apertada, crescendo com {@code escala}.
     */
    private void cristais(PincelFx fx, double[] centro, double escala,
                          double forca, double t, int seed, double intens) {
        if (forca <= 0.003 || escala <= 0.01) return;
        for (int k = 0; k < 3; k++) {
            double ang = FxMat.hash1(k, seed) * 6.283;
            double raio = 0.18 + 0.22 * FxMat.hash1(k, seed + 1);
            double comp = escala * (0.6 + 0.4 * FxMat.hash1(k, seed + 2))
                    * (k == 0 ? 1.25 : 1.0);
            // base (bx, bz) e ponta (px, py, pz) do raio
            double bx = centro[0] + Math.cos(ang) * 0.12 * k;
            double bz = centro[2] + Math.sin(ang) * 0.12 * k;
            double px = bx + Math.cos(ang) * raio * comp;
            double py = centro[1] + comp;
            double pz = bz + Math.sin(ang) * raio * comp;
            int n = 5;
            for (int j = 0; j < n; j++) {
                // Floating-point division makes f go from 0 to exactly 1 at the last point.
                double f = j / (n - 1.0);
                pts2[j][0] = FxMat.lerp(bx, px, f);
                pts2[j][1] = FxMat.lerp(centro[1], py, f);
                pts2[j][2] = FxMat.lerp(bz, pz, f);
                // This is the width profile along the ray. It falls linearly from 0.206 at the
                // base to 0.156 at f = 0.7, then drops to 0.006 at the tip, and it is 1.2 times
                // larger on the first ray.
                wb[j] = (0.2 * (f < 0.7 ? 1.0 - f * 0.25 / 0.7 : 0.75 * (1.0 - (f - 0.7) / 0.3)) + 0.006)
                        * (k == 0 ? 1.2 : 1.0);
                ab[j] = forca;
            }
            tracar(fx, pts2, n, k == 0 ? VEU_OURO : null, 1.3, 0.55,
                    k == 1 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO, 0.8,
                    HerdeiroCores.NUC_OURO, 0.2, 0.95, false);
            double f = 0.6 + 0.4 * Math.sin(t * 3.0 + k + seed);
            // The star appears only on the first ray, and only when intens is above 0.4.
            if (intens > 0.4 && k == 0) {
                fx.estrela(px, py, pz, 0.55 + 0.25 * escala, 0.55 + 0.25 * escala,
                        t * 0.5 + k, HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1],
                        HerdeiroCores.NUC_OURO[2], 0.7 * forca * f);
            }
            if (k == 0) pt(fx, px, py, pz, QUENTE, 0.6 * forca * f, 0.08);
        }
        u4[0] = centro[0]; u4[1] = centro[1] + 0.25; u4[2] = centro[2];
        halo(fx, u4, 0.7 + 0.35 * escala, HerdeiroCores.OURO, 0.22 * forca);
    }

    /**
     * This overload uses intens 1.0, which means 46 petals.
     */
    public void purificar(PincelFx fx, double[] centro, double escala, double forca,
                          double t, int seed) {
        purificar(fx, centro, escala, forca, t, seed, 1.0);
    }

    /**
     * Altura (acima do {@code centro}) onde o anel de saudação está no
     * instante {@code t}.
     */
    public static double frentePurifica(double t, double escala) {
        // The result is 0.05 for t ≤ 0.05 and 0.05 + escala + 0.25 at t ≥ 1. For example, escala 1
        // gives 1.3 at the top. The petals in purificar use the same 0.05 + (escala + 0.25) scale
        // for their starting height.
        return 0.05 + (escala + 0.25) * FxMat.eout(FxMat.sat((t - 0.05) / 0.95));
    }

    /**
     * Clímax da flor: onda dourada que sobe com dois anéis, pétalas de ouro e
     * verde que sobem ao céu e, por fim, a flor grande.
     *
     * @param intens densidade das pétalas (mínimo 0.4)
     */
    public void purificar(PincelFx fx, double[] centro, double escala, double forca,
                          double t, int seed, double intens) {
        // The flower fades out by t = 1.7, so nothing is drawn after that.
        if (t < 0.0 || t > 1.7) return;
        int passo = Math.max(1, fx.passo());
        // R never goes below 0.45, so a low forca still gives a visible ring.
        double R = Math.max(0.45, forca);
        // onda de saudação subindo + anel verde atrás dela
        double frente = frentePurifica(t, escala);
        // The pulse fades in over t 0 to 0.06 and fades out over 1.0 to 1.2.
        double pulso = FxMat.ss(0.0, 0.06, t) * (1.0 - FxMat.ss(1.0, 1.2, t));
        if (pulso > 0.003) {
            anel(fx, centro[0], centro[1] + frente, centro[2], R * 0.95, t * 2.0,
                    1.0, 36, 0.12, pulso, VEU_OURO, 0.35 * pulso,
                    HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO, 0.04);
            anel(fx, centro[0], centro[1] + frente - 0.12, centro[2], R * 0.8, -t * 2.5,
                    1.0, 36, 0.06, 0.6 * pulso, null, 0.0,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, 0.02);
            u4[0] = centro[0]; u4[1] = centro[1] + frente; u4[2] = centro[2];
            halo(fx, u4, R * 1.6, HerdeiroCores.OURO, 0.3 * pulso);
        }
        // pétalas de ouro/verde que sobem ao céu
        int nPetalas = (int) (46.0 * Math.max(0.4, intens));
        // passo thins the loop by index, and each petal's hash depends only on its index, so the
        // petals that remain stay the same.
        for (int p = 0; p < nPetalas; p += passo) {
            double h = FxMat.hash1(p, seed + 1);
            // Petal start time is 0.05 + 0.874·h, which falls in [0.05, 0.924], and its lifetime
            // lasts 0.55 to 0.9. The same h sets the starting height in py, so petals that start
            // later start higher, near where the rising ring already is.
            double u = (t - (0.05 + 0.95 * h * 0.92)) / (0.55 + 0.35 * FxMat.hash1(p, seed + 5));
            if (u <= 0.0 || u >= 1.0) continue;
            double ang = FxMat.hash1(p, seed + 2) * 6.283 + u * 2.5;
            double r = R * (0.45 + 0.7 * u) * (0.5 + 0.5 * FxMat.hash1(p, seed + 3));
            double px = centro[0] + Math.cos(ang) * r;
            double py = centro[1] + 0.05 + (escala + 0.25) * h + 1.5 * FxMat.eout(u)
                    * (0.6 + 0.6 * FxMat.hash1(p, seed + 6));
            double pz = centro[2] + Math.sin(ang) * r;
            double alfa = Math.pow(1.0 - u, 1.3) * FxMat.ss(0.0, 0.08, u);
            // One index in four becomes a hot point instead of a petal, and one in three is tinted
            // green.
            if (p % 4 == 3) pt(fx, px, py, pz, QUENTE, 0.8 * alfa, 0.05);
            else petalaSolta(fx, px, py, pz, u * 8.0 + p, 0.075 + 0.03 * FxMat.hash1(p, seed + 7),
                    0.95 * alfa, p % 3 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
                    p % 3 == 0 ? HerdeiroCores.NUC_VERDE : HerdeiroCores.NUC_OURO);
        }
        // o nascer da flor grande, que some no fim da fase
        double s = FxMat.sat((t - 0.7) / 0.45);
        if (s > 0.0) {
            florGrande(fx, centro, 0.5, 6, s, seed, 1.0 - FxMat.ss(1.2, 1.7, t),
                    HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, t);
        }
    }

    // ------------------ fase: vida ------------------

    /**
     * Dois anéis de pétalas douradas que se fecham sobre o centro e giram em
     * sentidos opostos, o selo no solo e, com {@code extra} alto, faíscas
     * quentes subindo.
     */
    public void vida(PincelFx fx, double[] centro, double escala,
                     double forca, double t, double fase, double larg, int seed, double extra) {
        // The window extends 0.6 past larg so the dissolution can finish.
        if (fase < 0.0 || fase > larg + 0.6 || forca <= 0.001) return;
        double eout = FxMat.eout(FxMat.sat(fase / 0.45));
        double ss = FxMat.ss(larg, larg + 0.6, fase);          // dissolução final
        double fim = (1.0 - ss) * FxMat.ss(0.0, 0.08, fase);
        // fim is also zero at fase 0, so the opening fades in.
        if (fim <= 0.003) return;
        double ganho = 0.6 + 0.4 * FxMat.sat(forca);
        // forca is saturated, so nA ranges from 6 to 9 and nB from 4 to 7. Any forca above 1 draws
        // the same number of petals as 1.
        int nA = 6 + (int) Math.round(3.0 * FxMat.sat(forca));
        int nB = 4 + (int) Math.round(3.0 * FxMat.sat(forca));
        for (int lado = 0; lado < 2; lado++) {
            int nAnel = lado == 0 ? nA : nB;
            double py = centro[1] + (lado == 0 ? 0.08 : escala * 0.4);
            // The petal size is capped: escala 1.9 gives 1.0, and anything above about 2.09 stays
            // at 1.1.
            double raioAnel = (lado == 0 ? 1.0 : 0.78) * ganho * Math.min(1.1, escala / 1.9);
            // The ring closes from radius 1.8 to 0.5 (or 0.46) over fase 0 to 0.45. During
            // dissolution it opens again by up to 0.3, while yAnel sinks by up to 0.6.
            double raio = FxMat.lerp(1.8, (lado == 0 ? 0.5 : 0.46), eout) + 0.3 * ss;
            double angBase = t * (lado == 0 ? 0.5 : -0.65) + seed + lado * 0.7;
            double inclin = lado == 0 ? 0.32 : 0.55;
            for (int k = 0; k < nAnel; k++) {
                // While the ring closes it gets up to 2.2 rad of extra spin, which fades to zero
                // when eout reaches 1.
                double ang = angBase + k * Math.PI * 2.0 / nAnel + (1.0 - eout) * 2.2;
                double cos = Math.cos(ang), sin = Math.sin(ang);
                double px = centro[0] + cos * raio;
                double pz = centro[2] + sin * raio;
                double yAnel = py + 0.05 * Math.sin(t * 2.0 + k) - 0.6 * ss;
                // ax3 leans outward from vertical by inclin, sx3 is the horizontal tangent and db3
                // is the horizontal radial direction.
                ax3[0] = cos * Math.sin(inclin); ax3[1] = Math.cos(inclin); ax3[2] = sin * Math.sin(inclin);
                sx3[0] = -sin;                   sx3[1] = 0;                sx3[2] = cos;
                db3[0] = cos;                    db3[1] = 0;                db3[2] = sin;
                petalaContorno(fx, px, yAnel, pz, ax3, sx3, db3,
                        raioAnel, raioAnel * 0.66, 0.22, fim * (0.82 + 0.12 * Math.sin(t * 1.5 + k)),
                        k % 2 == 1 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO,
                        CORPO_OURO, 0.34, true);
            }
        }
        // o selo no solo
        selo(fx, centro, 0.66, t * 0.5 + seed, eout, 0.8 * fim, false,
                HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);

        if (extra > 0.4) {
            for (int i = 0; i < 6; i++) {
                // The six sparks are spaced about 60° apart.
                double fr = fr(t * 0.45 + i / 6.0);
                double ang = t * 0.55 + i * 1.047;
                pt(fx, centro[0] + Math.cos(ang) * 0.55, centro[1] + 0.20 + fr * escala,
                        centro[2] + Math.sin(ang) * 0.55, QUENTE, 0.55 * fim * Math.sin(Math.PI * fr), 0.05);
            }
        }
    }

    // ------------------ fase: vida.quebra ------------------

    /**
     * Quebra de vida: clarão na partida, pétalas de ouro que se espalham e
     * descem até pouco acima do solo, e uma onda dourada. Com {@code nivel}≥2
     * vem ainda uma onda verde longa até {@code alcance} e pontos de luz que
     * sobem pelo campo.
     */
    public void vidaQuebra(PincelFx fx, double[] centro, double escala, double forca,
                           int nivel, double alcance, int seedB, double densidade) {
        // Outside 0 to 1.5 nothing is drawn.
        if (forca < 0.0 || forca > 1.5) return;
        int passo = Math.max(1, fx.passo());
        double pausa = HerdeiroCena.pausa(forca, 0.02, 80.0);
        // With nivel ≥ 2 the spread takes 1.2 instead of 0.8 in pausa, to go with the longer wave.
        double s = FxMat.sat((pausa - 0.02) / (nivel >= 2 ? 1.2 : 0.8));
        double soco = FxMat.soco(pausa, 0.0, 0.02, 0.2);
        u4[0] = centro[0]; u4[1] = centro[1] + escala * 0.5; u4[2] = centro[2];
        halo(fx, u4, 1.6, HerdeiroCores.OURO_CLARO, 0.5 * soco);
        fx.estrela(u4[0], u4[1], u4[2], 2.6, 2.6, seedB,
                HerdeiroCores.NUC_OURO[0], HerdeiroCores.NUC_OURO[1], HerdeiroCores.NUC_OURO[2], 0.7 * soco);
        // pétalas que se espalham a partir do centro e descem
        int n = (int) (16.0 * Math.max(0.5, densidade));
        for (int j = 0; j < n; j += passo) {
            double ang = FxMat.hash1(j, seedB) * 6.283;          // ângulo fixo por pétala
            // inc lies in [-0.24, 0.96), so most petals rise at first and a few dip.
            double inc = (FxMat.hash1(j, seedB + 1) - 0.2) * 1.2;
            // raio de espalhamento que cresce com s
            double raio = (nivel >= 2 ? alcance * 0.55 : 1.6)
                    * (0.7 + 0.6 * FxMat.hash1(j, seedB + 2)) * FxMat.eout(s);
            double py = centro[1] + 0.3 + escala * FxMat.hash1(j, seedB + 3) * 0.8
                    + Math.sin(inc) * 0.8 * FxMat.eout(s)
                    - 1.2 * s * s * (nivel >= 2 ? 1.2 : 0.6);
            // a pétala não desce abaixo do solo do centro
            double yMin = centro[1] + 0.05;
            petalaSolta(fx, centro[0] + Math.cos(ang) * raio, Math.max(yMin, py),
                    centro[2] + Math.sin(ang) * raio, s * 9.0 + j, 0.11, 0.95 * (1.0 - FxMat.ss(0.6, 1.0, s)),
                    j % 3 == 0 ? HerdeiroCores.OURO_CLARO : HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
        }
        // a onda dourada curta
        onda(fx, centro, 0.4, 1.8, FxMat.sat((pausa - 0.02) / 0.45), 0.2, 0.9,
                HerdeiroCores.OURO_CLARO, HerdeiroCores.NUC_OURO);
        if (nivel >= 2) {
            // onda verde longa até o alcance
            onda(fx, centro, 0.6, alcance, FxMat.sat((pausa - 0.25) / 0.8), 0.22, 0.9,
                    HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE);
            // pontos de luz verdes e dourados que sobem pelo campo
            for (int j = 0; j < 14; j += passo) {
                // Each light starts between pausa 0.35 and 0.65 and lasts 0.8. It is drawn only
                // while s1 is strictly between 0 and 1.
                double s1 = FxMat.sat((pausa - 0.35 - FxMat.hash1(j, seedB + 9) * 0.3) / 0.8);
                double ang = FxMat.hash1(j, seedB + 10) * 6.283;
                double raio = alcance * (0.3 + 0.65 * FxMat.hash1(j, seedB + 11));
                if (s1 <= 0.0 || s1 >= 1.0) continue;
                pt(fx, centro[0] + Math.cos(ang) * raio, centro[1] + 0.1 + 1.4 * FxMat.eout(s1),
                        centro[2] + Math.sin(ang) * raio,
                        j % 2 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO_CLARO,
                        0.75 * Math.sin(Math.PI * s1), 0.06);
            }
        }
    }

    // ------------------ fase: espinhos.polen ------------------

    /**
     * Polinização: trilha dourada em arco da origem até o alvo, com grãos e
     * pétalas ao longo dela; no alvo nasce a flor grande com a cura
     * convergindo e um olho que se abre.
     */
    public void polen(PincelFx fx, double[] origem, double[] alvo, double duracao,
                      double forca, int seed, double densidade) {
        if (forca < 0.0 || forca > 1.5) return;
        int passo = Math.max(1, fx.passo());
        // a trilha é um arco único da origem ao alvo
        double comprimento = 1.0 + 0.12 * Math.hypot(alvo[0] - origem[0], alvo[2] - origem[2]);
        // Both ends are lifted 0.9 above origin and target.
        u1[0] = origem[0];                u1[1] = origem[1] + 0.9; u1[2] = origem[2];
        u2[0] = alvo[0];                  u2[1] = alvo[1] + 0.9;    u2[2] = alvo[2];
        // The trail is drawn only while s < 1, and s reaches 1 at forca 0.55, which is the same
        // value as inicio. The flower starts at forca 0.5, so the trail and the flower overlap
        // between 0.5 and 0.55.
        double s = FxMat.sat(forca / 0.55);
        double sEnd = FxMat.su(s);                               // avanço da ponta no arco
        if (s < 1.0) {
            int nArco = 16;
            for (int k = 0; k < nArco; k++) {
                // cada ponto fica um pouco atrás da ponta
                double larguraArc = Math.max(0.0, sEnd - k * 0.028);
                arco(u1, u2, comprimento, larguraArc, pts[k]);

                // mais grossa e opaca perto da ponta
                wb[k] = 0.2 * (1.0 - (double) k / nArco) + 0.015;
                ab[k] = 0.8 * (1.0 - (double) k / nArco) * (larguraArc > 0.0 ? 1 : 0);
            }
            tracar(fx, pts, nArco, VEU_OURO, 1.3, 0.35,
                    HerdeiroCores.OURO, 0.75, HerdeiroCores.NUC_OURO, 0.16, 0.8, false);
            // grãos espalhados em volta da trilha
            int n = (int) (26.0 * Math.max(0.5, densidade));
            for (int j = 0; j < n; j += passo) {
                // Each grain lags the tip by up to 0.14 of the arc, fixed per index.
                double s1 = FxMat.sat(sEnd - 0.14 * FxMat.hash1(j, seed));
                arco(u1, u2, comprimento, s1, u3);
                double giro = giroGrao(j, forca);
                // The offset is zero at both ends of the arc, so the grains gather at the origin
                // and at the target.
                double off = 0.3 * Math.sin(Math.PI * s1) * (0.5 + FxMat.hash1(j, seed + 1));
                double px = u3[0] + Math.cos(giro) * off;
                double py = u3[1] + Math.sin(giro * 1.3) * off;
                double pz = u3[2] + Math.sin(giro) * off;
                if (j % 5 == 4) petalaSolta(fx, px, py, pz, forca * 9.0 + j, 0.10, 0.85 * FxMat.ss(0.0, 0.05, s1),
                        HerdeiroCores.OURO, HerdeiroCores.NUC_OURO);
                else pt(fx, px, py, pz, j % 4 == 0 ? HerdeiroCores.VERDE_CLARO : HerdeiroCores.OURO,
                        0.95 * FxMat.ss(0.0, 0.05, s1), 0.075);
            }
            // brilho na ponta da trilha
            arco(u1, u2, comprimento, sEnd, u3);
            halo(fx, u3, 0.75, HerdeiroCores.OURO, 0.42);
        }
        // chegada ao alvo: flor grande, cura convergindo e olho
        double inicio = 0.55;
        // The flower begins at forca 0.5, and the flash with the eye starts at 0.53.
        if (forca >= inicio - 0.05) {
            florGrande(fx, alvo, 0.95, 6, FxMat.sat((forca - inicio) / 0.35), seed,
                    1.0 - FxMat.ss(1.05, 1.5, forca),
                    HerdeiroCores.OURO, HerdeiroCores.NUC_OURO, HerdeiroCores.VERDE_CLARO, HerdeiroCores.NUC_VERDE, forca);
            curaConverge(fx, alvo, duracao, 0.95, forca, inicio + 0.02, 0.85, (int) (14.0 * Math.max(0.5, densidade)), seed + 3,
                    HerdeiroCores.OURO_CLARO, HerdeiroCores.VERDE_CLARO, 1.0);
            double soco = FxMat.soco(forca, inicio - 0.02, 0.03, 0.25);
            if (soco > 0.01) {
                u4[0] = alvo[0]; u4[1] = alvo[1] + 0.6; u4[2] = alvo[2];
                paraOlho(fx, u4, 0.45);
                halo(fx, u4, 1.2, HerdeiroCores.OURO_CLARO, 0.45 * soco);
            }
        }
        // faíscas subindo da origem no começo do disparo
        if (forca < 0.4) {
            for (int k = 0; k < 8; k += passo) {
                double s1 = FxMat.sat(forca / 0.4);
                // The 8 sparks are 0.785 rad apart, which covers about a full turn.
                double ang = seed + k * 0.785;
                pt(fx, origem[0] + Math.cos(ang) * 0.4 * s1, origem[1] + 0.4 + 0.8 * s1,
                        origem[2] + Math.sin(ang) * 0.4 * s1, HerdeiroCores.OURO_CLARO, 0.7 * (1.0 - s1), 0.05);
            }
        }
    }

    /** Ângulo de giro de cada grão em volta da trilha. */
    private static double giroGrao(int i, double forca) {
        // Consecutive grains are 2.399 rad apart, and all of them turn together as forca grows.
        return i * 2.399 + forca * 5.0;
    }

}
