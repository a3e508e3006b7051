/*
 * Draws, frame by frame, the rings, beams and particles of a NomeacaoRoteiro scene, picking one of
 * three styles from the scene's path through idx. desenhar is the per-frame entry: it turns the
 * scene time t into clocks measured from the scene's own marks (tChegada, tc, tNasce, tAssenta,
 * dur) and calls the stage helpers in a fixed order. Most helpers return at once outside their
 * time window, and shapes whose strength is 0.003 or less are skipped. Each helper writes its
 * geometry into the shared pts buffer and passes it straight to a PincelFx call, so the next
 * builder overwrites it. presenca is a second entry that draws only the idle ring, an optional
 * shockwave and the arrival around hakaDeus, and nascer needs disco to set the dS and dW axes
 * before noDisco or aroDisco read them.
 */
package com.dragonminez.champions.mundo.herdeiro.cena.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.caminho.visual.anjo.AnjoFx;
import com.dragonminez.champions.caminho.visual.cliente.KaiFxDesenho;
import com.dragonminez.champions.caminho.visual.destruicao.DestruicaoFx;
import com.dragonminez.champions.mundo.herdeiro.cena.NomeacaoRoteiro;

/**
 * Every draw call rewrites the instance's pts, q, dS and dW arrays, so calls on one instance must
 * not overlap.
 */
public final class NomeacaoFx {

    /**
     * Drawers for the per-path shapes: dest serves path 0, anjo path 1 and kai path 2.
     */
    private final DestruicaoFx dest = new DestruicaoFx();
    private final AnjoFx anjo = new AnjoFx();
    private final KaiFxDesenho kai = new KaiFxDesenho();

    /**
     * Cap on the point count of every ring builder, which clamp their n to it; the largest request
     * here is 56, in nascer.
     */
    private static final int N = 64;
    /**
     * Shared point buffer: a builder fills the first n rows and returns n, and the following veu,
     * glow or nucleo call reads exactly those rows.
     */
    private final double[][] pts = new double[N][3];
    /**
     * Scratch point for single positions: the screen ring centre in chegada and each orbiting
     * particle in nascer.
     */
    private final double[] q = new double[3];
    private final double[] r = new double[3];

    private static final double[] PRETO = DestruicaoFx.PRETO;
    private static final double[] MAGENTA = DestruicaoFx.MAGENTA;
    /**
     * Core colour of the destruicao strands and rings, passed as given rather than scaled by
     * K_NUC.
     */
    private static final double[] NUC_D = {0.4, 0.11, 0.42};

    /**
     * Disc axes set by disco: dS runs along the stage side direction with no height, and dW tilts
     * from straight up toward (ux, uz) as the piece angle grows.
     */
    private final double[] dS = new double[3];
    private final double[] dW = new double[3];

    /**
     * COR, CLARA and VEU are indexed by the result of idx: row 0 for hakaishin, row 1 for anjo,
     * row 2 for any other path.
     */
    private static final double[][] COR = {
            FxMat.hexL(0x9B4DFF), FxMat.hexL(0x8FE3FF), FxMat.hexL(0xF2C14E)
    };
    private static final double[][] CLARA = {
            FxMat.hexL(0xD9BCFF), FxMat.hexL(0xEAF8FF), FxMat.hexL(0xFFF0C4)
    };
    private static final double[][] VEU = {
            {0.05, 0.0, 0.09}, {0.08, 0.20, 0.36}, {0.30, 0.17, 0.02}
    };
    /**
     * Factor applied to a colour before it reaches nucleo or ponto, so cores are drawn at 0.42 of
     * the palette colour.
     */
    private static final double K_NUC = 0.42;
    /**
     * Per-path strengths of the veil and glow rings drawn by presenca and circulo.
     */
    private static final double[] VEU_K = {0.55, 0.22, 0.30};
    private static final double[] GLOW_K = {0.38, 0.55, 0.50};

    /**
     * Exit lead: the replayed arrival clock reaches 0 at dur - 0.05, and since chegada draws from
     * tb = -0.5 the exit shows from dur - 0.55.
     */
    public static final double PARTE_ANTES = 0.05;

    /**
     * Maps the path, after passing it through NomeacaoRoteiro.caminho, to a palette row:
     * "hakaishin" gives 0, "anjo" gives 1 and anything else 2, so unknown paths fall back to the
     * third style.
     */
    static int idx(String caminho) {
        return switch (NomeacaoRoteiro.caminho(caminho)) {
            case "hakaishin" -> 0;
            case "anjo" -> 1;
            default -> 2;
        };
    }

    /**
     * Returns without drawing for a null scene, a negative t, or t more than 0.2 past c.dur. alvo
     * is the stage point (p.px, p.py, p.pz) where the ground rings and the strike sit, and pa is
     * the scene's light point at t turned into world space by p.mundo. The temPeca branch chooses
     * between the strike with a piece plus nascer and the plain strike plus assentar.
     */
    public void desenhar(PincelFx fx, NomeacaoRoteiro.Cena c, double t,
                         NomeacaoRoteiro.Palco p, double[] hakaDeus, double[] jogador, boolean incluiSaida) {
        if (c == null || t < 0 || t > c.dur + 0.2) return;
        int i = idx(c.caminho);
        double[] alvo = {p.px, p.py, p.pz};
        double[] pa = p.mundo(NomeacaoRoteiro.pontoLuz(c, p.hJ, t));

        circulo(fx, c, i, t, alvo);

        // Short scenes skip the deity's arrival; its clock is t - tChegada, so it starts drawing
        // at tChegada - 0.5.
        if (!c.curta) chegada(fx, i, t - c.tChegada, hakaDeus, p.hD);
        reunir(fx, c, i, t, jogador);
        // The beam runs from the player position to the light point pa.
        raio(fx, c, i, t, jogador, pa);
        if (c.temPeca) {
            golpeComPeca(fx, c, i, t - c.tc, alvo, p.hJ, pa);
            nascer(fx, c, i, t, p, pa);
        } else {
            golpe(fx, c, i, t - c.tc, alvo, p.hJ);
            assentar(fx, c, i, t, pa);
        }

        // Exit replay: with dur 10 the arrival clock hits 0 at 9.95, and the guard at the top
        // stops drawing at 10.2, so only the 0.5 s lead-in and the first 0.25 s after zero are
        // drawn.
        if (incluiSaida) chegada(fx, i, t - (c.dur - PARTE_ANTES), hakaDeus, p.hD);
    }

    /**
     * Idle presence around hakaDeus: a slowly turning ring of radius 0.95 whose strength is 0.6
     * times an ss term over the first 0.8 s, a shockwave while tOnda is non-negative and forcaOnda
     * positive, and the arrival effect during the first 1.6 s.
     */
    public void presenca(PincelFx fx, String caminho, double[] hakaDeus, double t, double tOnda, double forcaOnda) {
        int i = idx(caminho);
        double fi = 0.6 * FxMat.ss(0.0, 0.8, t);
        if (fi > 0.003) {
            int na = anelMundo(hakaDeus[0], hakaDeus[1] + 0.04, hakaDeus[2], 0.95, t * 0.20, 36);
            final double fi2 = fi;
            fx.veu(pts, na, u -> 0.3, u -> VEU_K[i] * fi2, VEU[i][0], VEU[i][1], VEU[i][2]);
            fx.glow(pts, na, u -> 0.06, u -> GLOW_K[i] * fi2, COR[i][0], COR[i][1], COR[i][2], true);
        }
        if (tOnda >= 0 && forcaOnda > 0) {
            // Stronger waves reach further: forcaOnda 1 grows the ring to radius 4.2 at strength
            // 0.55.
            onda(fx, hakaDeus, tOnda, 0.4, 2.2 + 2.0 * forcaOnda, COR[i], 0.55 * forcaOnda);
        }
        // The arrival clock lags t by 0.35 s, so the t < 1.6 gate cuts it at tb 1.25, before
        // chegada's own limit of 1.6.
        if (t < 1.6) chegada(fx, i, t - 0.35, hakaDeus, NomeacaoRoteiro.alturaDeus(caminho));
    }

    /**
     * Ground circle under alvo for the whole scene: veil, glow and core rings, six short bright
     * arcs and rising embers, all scaled by c.luz(t).
     */
    private void circulo(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double t, double[] al) {
        double fi = c.luz(t) * FxMat.ss(0.1, 0.9, t);
        if (fi <= 0.003) return;
        double y = al[1] + 0.04;
        // The radius is 1.55 plus 0.35 times an ss term over tc - 0.2 to tc + 0.8, so the circle
        // widens around the strike time tc.
        double rCH = 1.55 + 0.35 * FxMat.ss(c.tc - 0.2, c.tc + 0.8, t);
        int na = anelMundo(al[0], y, al[2], rCH, t * 0.25, 44);
        fx.veu(pts, na, u -> 0.46, u -> VEU_K[i] * fi, VEU[i][0], VEU[i][1], VEU[i][2]);
        fx.glow(pts, na, u -> 0.11, u -> GLOW_K[i] * fi, COR[i][0], COR[i][1], COR[i][2], true);
        fx.nucleo(pts, na, u -> 0.022, u -> 0.75 * fi, COR[i][0] * K_NUC, COR[i][1] * K_NUC, COR[i][2] * K_NUC, true, false);
        // Six arcs 60 degrees apart (b * PI / 3), each of seven points spaced 0.07 rad on a circle
        // at 0.72 of the radius, turning at -0.4 rad/s, with glow weighted along the arc by sin(PI
        // * u / 6).
        for (int b = 0; b < 6; b++) {
            final int n7 = 7;
            for (int k = 0; k < n7; k++) {
                double a = -t * 0.4 + b * Math.PI / 3 + k * 0.07;
                pts[k][0] = al[0] + Math.cos(a) * rCH * 0.72;
                pts[k][1] = y + 0.005;
                pts[k][2] = al[2] + Math.sin(a) * rCH * 0.72;
            }
            fx.glow(pts, n7, u -> 0.06, u -> 0.6 * fi * Math.sin(Math.PI * u / (n7 - 1.0)),
                    CLARA[i][0], CLARA[i][1], CLARA[i][2], false);
        }
        // fx.passo() sets a stride for particle loops, and clamping it to at least 1 keeps the
        // loop finite; with a stride of 2 only the 7 even-indexed of the 14 embers are drawn.
        int st = Math.max(1, fx.passo());
        for (int k = 0; k < 14; k += st) {
            // Each ember gets a fixed phase from hash1 and cycles every 2 s (t * 0.5): it climbs
            // 2.2 units as ph goes from 0 to 1, and sin(PI * ph) makes it vanish at both ends of
            // the climb.
            double ph = fr(t * 0.5 + FxMat.hash1(k, 3));
            double a = FxMat.hash1(k, 4) * 6.283 + t * 0.2;
            double rr = rCH * (0.85 + 0.25 * FxMat.hash1(k, 5));
            ponto(fx, al[0] + Math.cos(a) * rr, y + 2.2 * ph, al[2] + Math.sin(a) * rr,
                    FxMat.hash1(k, 6) > 0.6 ? CLARA[i] : COR[i], 0.7 * fi * Math.sin(Math.PI * ph), 0.045);
        }
    }

    /**
     * Arrival of the deity at hakaDeus on its own clock tb, drawn for tb from -0.5 to 1.6; hD is
     * the deity height and each path has its own shape.
     */
    private void chegada(PincelFx fx, int i, double tb, double[] hakaDeus, double hD) {
        if (tb < -0.5 || tb > 1.6) return;
        switch (i) {
            case 0 -> {
                // Path 0: a ring in the screen plane at 0.55 of the height, its radius
                // interpolated from 2.0 toward 0.15 over tb -0.5 to -0.05, ended by the fio factor
                // around tb 0.1, when the aura window begins.
                double fio = FxMat.ss(-0.5, -0.05, tb) * (1 - FxMat.ss(-0.05, 0.1, tb));
                if (fio > 0.003) {
                    q[0] = hakaDeus[0]; q[1] = hakaDeus[1] + hD * 0.55; q[2] = hakaDeus[2];
                    int ni = anelTela(fx, q, FxMat.lerp(2.0, 0.15, FxMat.ss(-0.5, -0.05, tb)), 40);
                    final double f2 = fio;
                    fx.glow(pts, ni, u -> 0.22, u -> 0.85 * f2, COR[0][0], COR[0][1], COR[0][2], true);
                    fx.nucleo(pts, ni, u -> 0.04, u -> 0.95 * f2, MAGENTA[0] * K_NUC, MAGENTA[1] * K_NUC, MAGENTA[2] * K_NUC, true, false);
                }
                double deg = FxMat.ss(-0.05, 0.1, tb) * (1 - FxMat.ss(0.5, 1.5, tb));
                if (deg > 0.003) dest.aura(fx, hakaDeus, hD, tb + 2.0, deg, 1.8);
                onda(fx, hakaDeus, tb, 0.5, 3.6, COR[0], 0.7);
            }
            case 1 -> {
                // Path 1: a column first, then from tb 0.2 a ground ring whose radius goes from
                // 0.6 to 3.0, with eight marks at 0.7 of that radius turning the other way.
                double col = FxMat.ss(-0.4, 0.0, tb) * (1 - FxMat.ss(0.5, 1.2, tb));
                if (col > 0.003) anjo.coluna(fx, hakaDeus[0], hakaDeus[1] - 0.2, hakaDeus[2], 7.0, 0.9, col);
                double anel = FxMat.ss(0.2, 0.5, tb) * (1 - FxMat.ss(0.9, 1.6, tb));
                if (anel > 0.003) {
                    double ra = 0.6 + 2.4 * FxMat.eout(FxMat.ss(0.2, 1.2, tb));
                    anjo.anel(fx, hakaDeus[0], hakaDeus[1] + 0.05, hakaDeus[2], ra, 0.08, anel, AnjoFx.CEU, tb * 0.8);
                    anjo.marcas(fx, hakaDeus[0], hakaDeus[1] + 0.05, hakaDeus[2], ra * 0.7, 8, 0.35, anel * 0.8, AnjoFx.PEROLA, -tb * 0.6);
                }
            }
            default -> {
                // Other paths: four spiral strands 90 degrees apart (ra * 1.571) that rise 6
                // units, widen from 0.45 to 0.6 and turn at 3 rad/s; strength falls along each
                // strand to 0.2 of its base for the glow and to zero for the core.
                double cir = FxMat.ss(-0.3, 0.0, tb) * (1 - FxMat.ss(0.4, 1.1, tb));
                if (cir > 0.003) {
                    final int n12 = 12;
                    for (int ra = 0; ra < 4; ra++) {
                        for (int k = 0; k < n12; k++) {
                            double uu = k / (n12 - 1.0);
                            double a = ra * 1.571 + tb * 3.0 + uu * 1.4;
                            double rr = 0.45 + 0.15 * uu;
                            pts[k][0] = hakaDeus[0] + Math.cos(a) * rr;
                            pts[k][1] = hakaDeus[1] + 6.0 * uu;
                            pts[k][2] = hakaDeus[2] + Math.sin(a) * rr;
                        }
                        fx.glow(pts, n12, u -> 0.16, u -> 0.6 * cir * (1.0 - u / (n12 - 1.0) * 0.8), COR[2][0], COR[2][1], COR[2][2], false);
                        fx.nucleo(pts, n12, u -> 0.03, u -> 0.7 * cir * (1.0 - u / (n12 - 1.0)), COR[2][0] * K_NUC, COR[2][1] * K_NUC, COR[2][2] * K_NUC, false, false);
                    }
                }
                // The blessing is drawn only for tb strictly between 0 and 1.6.
                if (tb > 0 && tb < 1.6) kai.bencao(fx, hakaDeus[0], hakaDeus[1], hakaDeus[2], hD, tb, 7);
                onda(fx, hakaDeus, tb, 0.4, 3.0, COR[2], 0.6);
            }
        }
    }

    /**
     * Gathering at the player position al before the strike: 26 particles spiral in from radius
     * 1.6 to 0.08, plus a path-specific orb that grows with s.
     */
    private void reunir(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double t, double[] al) {
        // s is progress from t0 to tc: with tc 5 in a full-length scene t0 is 3.4, so t 4.2 gives
        // s 0.5. Drawing goes on to tc + 0.05, where s slightly exceeds 1.
        double t0 = c.tc - (c.curta ? 1.4 : 1.6);
        double s = (t - t0) / (c.tc - t0);
        if (s < 0 || t > c.tc + 0.05) return;
        double fi = FxMat.ss(0.0, 0.25, s);

        int st = Math.max(1, fx.passo());
        for (int k = 0; k < 26; k += st) {
            double p = fr(s * 1.6 + FxMat.hash1(k, 11));
            double a = FxMat.hash1(k, 12) * 6.283 + p * 4.0;
            double e = (FxMat.hash1(k, 13) - 0.5) * 2.0;
            // Each particle's progress p repeats 1.6 times over s; e is an elevation angle from
            // hash1, and the vertical offset is scaled by 0.7 so the cloud is flatter than a
            // sphere.
            double r = FxMat.lerp(1.6, 0.08, FxMat.ein(p));
            ponto(fx, al[0] + Math.cos(a) * Math.cos(e) * r, al[1] + Math.sin(e) * r * 0.7,
                    al[2] + Math.sin(a) * Math.cos(e) * r,
                    FxMat.hash1(k, 14) > 0.5 ? CLARA[i] : COR[i], 0.85 * fi * Math.sin(Math.PI * p), 0.05);
        }

        // Orb size is 0.04 + 0.07 * eout(s) for path 0 and 0.06 + 0.16 * eout(s) otherwise; the
        // sprites are drawn at 5 or 5.5 times this.
        double sz = i == 0 ? 0.04 + 0.07 * FxMat.eout(s) : 0.06 + 0.16 * FxMat.eout(s);
        switch (i) {
            case 0 -> dest.esfera(fx, al, sz, t, fi);
            case 1 -> {
                anjo.halo(fx, al[0], al[1] - 0.05, al[2], 0.16 + 0.1 * s, fi, t);
                fx.sprite(al[0], al[1], al[2], sz * 5.0, sz * 5.0, 0, COR[1][0], COR[1][1], COR[1][2], 0.35 * fi);
            }
            default -> {
                fx.sprite(al[0], al[1], al[2], sz * 5.5, sz * 5.5, 0, COR[2][0], COR[2][1], COR[2][2], 0.4 * fi);
                fx.estrela(al[0], al[1], al[2], sz * 3.2, sz * 3.2, t * 0.6, CLARA[2][0], CLARA[2][1], CLARA[2][2], 0.55 * fi);
            }
        }
    }

    /**
     * Beam from hi to hf, starting 0.05 s before tc and lasting 0.95 s. titu is the head's
     * fraction of the path and tcauda the tail's, the tail leaving 0.12 s later; the 18 points lie
     * between them, lifted by sin(PI * s) * pico, which is zero at both ends and peaks mid-way at
     * 0.5 with a piece or 0.35 without.
     */
    private void raio(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double t, double[] hi, double[] hf) {
        double dt = t - (c.tc - 0.05);
        if (dt < 0 || dt > 0.95) return;
        double titu = FxMat.eout(dt / 0.20);
        double tcauda = FxMat.eout(Math.max(0, dt - 0.12) / 0.30);
        double fade = 1.0 - FxMat.ss(0.25, 0.95, dt);
        final int n = 18;
        double pico = c.temPeca ? 0.5 : 0.35;
        for (int k = 0; k < n; k++) {
            double s = FxMat.lerp(tcauda, titu, k / (n - 1.0));
            double arco = Math.sin(Math.PI * s) * pico;
            pts[k][0] = FxMat.lerp(hi[0], hf[0], s);
            pts[k][1] = FxMat.lerp(hi[1], hf[1], s) + arco;
            pts[k][2] = FxMat.lerp(hi[2], hf[2], s);
        }

        double fd = fade;
        // Only path 0 gets a dark veil under the beam, its strength rising toward the head.
        if (i == 0) fx.veu(pts, n, u -> 0.16, u -> 0.45 * fd * (u / (n - 1.0)), PRETO[0], PRETO[1], PRETO[2]);
        fx.glow(pts, n, u -> 0.26 * (0.4 + 0.6 * u / (n - 1.0)), u -> 0.8 * fd, COR[i][0], COR[i][1], COR[i][2], false);
        fx.nucleo(pts, n, u -> 0.05, u -> fd * (0.3 + 0.7 * u / (n - 1.0)),
                CLARA[i][0] * K_NUC, CLARA[i][1] * K_NUC, CLARA[i][2] * K_NUC, false, true);

        // ponta aliases the head row of pts; the tip flash reads it during the first 0.22 s,
        // before the piece strand below rebuilds pts.
        double[] ponta = pts[n - 1];
        if (dt < 0.22) {
            switch (i) {
                case 0 -> dest.esfera(fx, ponta, 0.11, t, 1.0);
                case 1 -> anjo.anel(fx, ponta[0], ponta[1], ponta[2], 0.22, 0.05, 1.0, AnjoFx.PEROLA, t * 6.0);
                default -> fx.estrela(ponta[0], ponta[1], ponta[2], 0.6, 0.6, t * 2.0, CLARA[2][0], CLARA[2][1], CLARA[2][2], 0.9);
            }
        }

        // Path 2 adds a second strand for 0.8 s: kai.fio without a piece, otherwise a gold and
        // green strand whose ripple is added to x and subtracted from z, is zero at both ends, and
        // arcs 0.12 lower than the main beam.
        if (i == 2 && dt < 0.8) {
            if (!c.temPeca) {
                kai.fio(fx, hi[0], hi[1], hi[2], hf[0], hf[1], hf[2], t);
            } else {
                double fk = 1.0 - FxMat.ss(0.35, 0.8, dt);
                final int nk = 16;
                for (int kk = 0; kk < nk; kk++) {
                    double s = kk / (nk - 1.0);
                    double ondul = Math.sin(s * 12.0 - t * 8.0) * 0.05 * Math.sin(s * Math.PI);
                    pts[kk][0] = FxMat.lerp(hi[0], hf[0], s) + ondul;
                    pts[kk][1] = FxMat.lerp(hi[1], hf[1], s) + Math.sin(Math.PI * s) * (pico - 0.12);
                    pts[kk][2] = FxMat.lerp(hi[2], hf[2], s) - ondul;
                }
                fx.glow(pts, nk, u -> 0.14, u -> 0.35 * fk * (0.2 + 0.8 * u / (nk - 1.0)), KaiFxDesenho.OURO[0], KaiFxDesenho.OURO[1], KaiFxDesenho.OURO[2], false);
                fx.nucleo(pts, nk, u -> 0.04, u -> 0.8 * fk * (0.15 + 0.85 * u / (nk - 1.0)), KaiFxDesenho.VERDE[0] * K_NUC, KaiFxDesenho.VERDE[1] * K_NUC, KaiFxDesenho.VERDE[2] * K_NUC, false, false);
            }
        }
    }

    /**
     * Plain strike on clock tb = t - tc, drawn up to 3.3 s: each path delegates its shape, then
     * two shockwaves, a coloured one to radius 6 and a lighter one 0.12 s later to radius 4.2.
     */
    private void golpe(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double tb, double[] al, double hD) {
        if (tb < 0 || tb > 3.3) return;
        switch (i) {
            case 0 -> dest.promocao(fx, al, tb);
            case 1 -> anjo.promocao(fx, al, hD, tb);
            default -> criacao(fx, al, hD, tb, false);
        }
        onda(fx, al, tb, 0, 6.0, COR[i], 0.85);
        onda(fx, al, tb - 0.12, 0, 4.2, CLARA[i], 0.5);
    }

    /**
     * Same timing and shockwaves as golpe, but paths 0 and 1 use the local destruicao and
     * angelical shapes and path 2 calls criacao with comPeca true.
     */
    private void golpeComPeca(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double tb, double[] al, double hD, double[] pa) {
        if (tb < 0 || tb > 3.3) return;
        switch (i) {
            case 0 -> destruicao(fx, al, tb);
            case 1 -> angelical(fx, al, hD, tb, pa);
            default -> criacao(fx, al, hD, tb, true);
        }
        onda(fx, al, tb, 0, 6.0, COR[i], 0.85);
        onda(fx, al, tb - 0.12, 0, 4.2, CLARA[i], 0.5);
    }

    /**
     * Destruction strike at al, drawn to 3.2 s with a shared fade over 2.6 to 3.2: six rising
     * spiral strands, a wide dark ground ring with a counter-turning inner ring, and 30 rising
     * particles.
     */
    private void destruicao(PincelFx fx, double[] al, double t) {
        if (t < 0 || t > 3.2) return;
        int st = Math.max(1, fx.passo());
        double fade = 1.0 - FxMat.ss(2.6, 3.2, t);

        double ch = FxMat.ss(0.0, 0.6, t) * (1 - FxMat.ss(0.8, 1.4, t));
        if (ch > 0.003) {
            double hh = 6.0 * FxMat.eout(t / 0.6);
            // Strands lie 60 degrees apart (b * 1.047) and reach height hh, which grows to 6 by
            // 0.6 s; the stride thins the strands themselves, so a stride of 2 keeps three.
            for (int b = 0; b < 6; b += st) {
                final int nr = 10;
                for (int k = 0; k < nr; k++) {
                    double uu = k / (nr - 1.0);
                    double a = b * 1.047 + t * 2.4 + uu * 1.2;
                    double rr = 0.55 + 0.25 * uu;
                    pts[k][0] = al[0] + Math.cos(a) * rr;
                    pts[k][1] = al[1] + hh * uu;
                    pts[k][2] = al[2] + Math.sin(a) * rr;
                }
                fx.glow(pts, nr, u -> 0.12, u -> 0.6 * ch * (1.0 - u / (nr - 1.0) * 0.7), DestruicaoFx.ROXO[0], DestruicaoFx.ROXO[1], DestruicaoFx.ROXO[2], false);
                fx.nucleo(pts, nr, u -> 0.025, u -> 0.7 * ch * (1.0 - u / (nr - 1.0)), NUC_D[0], NUC_D[1], NUC_D[2], false, false);
            }
        }

        double os = FxMat.ss(0.5, 1.0, t) * fade;
        if (os > 0.003) {
            // The outer ring grows to radius 2.5; the inner ring sits at 0.62 of it, 0.01 higher,
            // and turns the other way (-t * 0.7).
            double rr = 2.5 * FxMat.eout(FxMat.ss(0.5, 1.0, t));
            int na = anelMundo(al[0], al[1] + 0.04, al[2], rr, t * 0.4, 44);
            fx.veu(pts, na, u -> 0.7, u -> 0.4 * os, PRETO[0], PRETO[1], PRETO[2]);
            fx.glow(pts, na, u -> 0.18, u -> 0.75 * os, DestruicaoFx.ROXO[0], DestruicaoFx.ROXO[1], DestruicaoFx.ROXO[2], true);
            fx.nucleo(pts, na, u -> 0.035, u -> 0.85 * os, NUC_D[0], NUC_D[1], NUC_D[2], true, false);
            int na2 = anelMundo(al[0], al[1] + 0.05, al[2], rr * 0.62, -t * 0.7, 36);
            fx.glow(pts, na2, u -> 0.06, u -> 0.5 * os * (0.5 + 0.5 * Math.sin(u * 1.4)), DestruicaoFx.ROXO_CLARO[0], DestruicaoFx.ROXO_CLARO[1], DestruicaoFx.ROXO_CLARO[2], true);
        }

        for (int k = 0; k < 30; k += st) {
            double ph = fr(t * 0.6 + FxMat.hash1(k, 41));
            double a = FxMat.hash1(k, 42) * 6.283;
            double rr = 0.4 + 2.0 * FxMat.hash1(k, 43);
            ponto(fx, al[0] + Math.cos(a) * rr, al[1] + 3.0 * ph, al[2] + Math.sin(a) * rr,
                    DestruicaoFx.ROXO_CLARO, 0.7 * fade * FxMat.ss(0.4, 0.8, t) * Math.sin(Math.PI * ph), 0.05);
        }
    }

    /**
     * Angel strike: for the first 0.6 s a small ring rises from the ground to 0.8 of hD while
     * narrowing from 0.9 to 0.5; a vertical beam shines above pa; from 0.6 s a ground ring with
     * twelve marks widens from 0.4 to 2.5, with a flash sprite and feathers.
     */
    private void angelical(PincelFx fx, double[] al, double hD, double t, double[] pa) {
        if (t < 0 || t > 3.2) return;
        double fade = 1.0 - FxMat.ss(2.6, 3.2, t);

        double tl = FxMat.eout(FxMat.ss(0.0, 0.6, t));
        if (t < 0.6) {
            anjo.anel(fx, al[0], FxMat.lerp(al[1] + 0.05, al[1] + hD * 0.8, tl), al[2],
                    FxMat.lerp(0.9, 0.5, tl), 0.05,
                    FxMat.ss(0.0, 0.1, t) * (1 - FxMat.ss(0.3, 0.6, t)), AnjoFx.CEU, t * 2.0);
        }

        // The beam starts 19.5 * pxJogador(hD) above pa and extends 12 units up; u * u packs its
        // points toward the bottom, so the middle point k 6 sits at 12 * (6/13)^2, about 2.56.
        double aPa = pa[1] + 19.5 * NomeacaoRoteiro.pxJogador(hD);
        double feixe = 0.5 * FxMat.ss(0.0, 0.3, t) * (1 - FxMat.ss(0.8, 1.5, t));
        if (feixe > 0.003) {
            final int n = 14;
            for (int k = 0; k < n; k++) {
                double u = k / (n - 1.0);
                pts[k][0] = pa[0];
                pts[k][1] = aPa + 12.0 * u * u;
                pts[k][2] = pa[2];
            }
            double fb = feixe;
            double pan = 0.2 + 0.25 * FxMat.soco(t, 0.6, 0.08, 0.4);
            fx.glow(pts, n, u -> pan * 1.3 * (0.25 + 0.75 * FxMat.ss(0, 0.6, u / (n - 1.0))),
                    u -> 0.5 * fb * FxMat.ss(0, 0.45, u / (n - 1.0)) * (1 - FxMat.ss(0.75, 1.0, u / (n - 1.0))),
                    AnjoFx.CEU[0], AnjoFx.CEU[1], AnjoFx.CEU[2], false);
            fx.nucleo(pts, n, u -> pan * 0.24 * (0.25 + 0.75 * FxMat.ss(0, 0.6, u / (n - 1.0))),
                    u -> fb * FxMat.ss(0.05, 0.5, u / (n - 1.0)) * (1 - FxMat.ss(0.75, 1.0, u / (n - 1.0))),
                    AnjoFx.PEROLA[0] * K_NUC, AnjoFx.PEROLA[1] * K_NUC, AnjoFx.PEROLA[2] * K_NUC, false, false);
        }

        double esq = FxMat.ss(0.6, 1.0, t);
        anjo.anel(fx, al[0], al[1] + 0.05, al[2], 0.4 + 2.1 * FxMat.eout(esq), 0.06,
                FxMat.ss(0.58, 0.65, t) * fade, AnjoFx.CEU, t * 0.4);
        anjo.marcas(fx, al[0], al[1] + 0.05, al[2], 0.4 + 2.1 * FxMat.eout(esq), 12, 0.3,
                FxMat.ss(0.58, 0.65, t) * fade, AnjoFx.PEROLA, t * 0.4);

        double sk = FxMat.soco(t, 0.6, 0.06, 0.3);
        fx.sprite(al[0], al[1] + 1.0, al[2], 2.4, 3.2, 0, AnjoFx.CEU[0], AnjoFx.CEU[1], AnjoFx.CEU[2], 0.4 * sk);
        anjo.penas(fx, al, 1.8, t, fade * FxMat.ss(0.5, 0.9, t), 89);
    }

    /**
     * Creation strike used by both strike kinds: a gold column growing to height H, three rings
     * climbing the deity height in turn, a crown above hD only without a piece, and 24 rising
     * particles. comPeca ends the column earlier (1.2 instead of 1.7) and fades the climbing rings
     * over 0.9 to 1.35 s.
     */
    private void criacao(PincelFx fx, double[] al, double hD, double t, boolean comPeca) {
        if (t < 0 || t > 3.2) return;
        double fade = 1.0 - FxMat.ss(2.4, 3.2, t);
        double H = 1.0 + 7.0 * FxMat.eout(t / 0.6);

        double col = (1 - FxMat.ss(0.5, comPeca ? 1.2 : 1.7, t)) * fade;
        if (col > 0.003) {
            final int n = 12;
            for (int k = 0; k < n; k++) {
                double u = k / (n - 1.0);
                pts[k][0] = al[0]; pts[k][1] = al[1] + u * H; pts[k][2] = al[2];
            }
            final double cf = col;
            // Column width follows the square root of sin(PI * x), with x clamped to 0.04 to 0.98
            // so the ends thin but never reach zero: at the base x is 0.04, giving 0.5 *
            // sqrt(0.125), about 0.18.
            fx.glow(pts, n, u -> 0.5 * Math.pow(Math.sin(Math.PI * Math.min(0.98, 0.04 + u / (n - 1.0))), 0.5),
                    u -> 0.5 * cf * (1 - 0.6 * u / (n - 1.0)), KaiFxDesenho.OURO[0], KaiFxDesenho.OURO[1] * 0.95, KaiFxDesenho.OURO[2] * 0.6, false);
            fx.nucleo(pts, n, u -> 0.08 * Math.pow(Math.sin(Math.PI * Math.min(0.98, 0.04 + u / (n - 1.0))), 0.5),
                    u -> 0.8 * cf * (1 - u / (n - 1.0)), KaiFxDesenho.LUZ[0] * K_NUC, KaiFxDesenho.LUZ[1] * K_NUC, KaiFxDesenho.LUZ[2] * K_NUC, false, false);
        }

        // Three rings a third of a cycle apart climb to 1.3 * hD while narrowing from 0.85 to
        // 0.55, each repeating about every 1.11 s (t * 0.9); the middle one is gold, the others
        // green.
        for (int k = 0; k < 3; k++) {
            double p = fr(t * 0.9 + k / 3.0);
            double fi = Math.sin(p * Math.PI) * fade * (comPeca ? (1 - FxMat.ss(0.9, 1.35, t)) : 1.0);
            if (fi <= 0.003) continue;
            double[] c = k == 1 ? KaiFxDesenho.OURO : KaiFxDesenho.VERDE;
            int na = anelMundo(al[0], al[1] + p * hD * 1.3, al[2], 0.85 - p * 0.3, t, 36);
            final double f2 = fi;
            fx.glow(pts, na, u -> 0.09, u -> 0.6 * f2, c[0], c[1], c[2], true);
            fx.nucleo(pts, na, u -> 0.018, u -> 0.8 * f2, c[0] * K_NUC, c[1] * K_NUC, c[2] * K_NUC, true, false);
        }

        // Crown of 50 points: the angle step 2 * PI / (n - 1) puts the last point on 2 * PI, over
        // the first. The radius bumps by 0.06 five times a turn where |cos(2.5a)| is 1, and the
        // height ripples by sin(5a) around hD + 0.42.
        double rot = comPeca ? 0.0 : FxMat.ss(0.8, 1.6, t) * fade;
        if (rot > 0.003) {
            final int n = 50;
            for (int k = 0; k < n; k++) {
                double a = Math.PI * 2 * k / (n - 1);
                double rr = 0.42 + 0.06 * Math.pow(Math.abs(Math.cos(a * 2.5)), 8.0);
                pts[k][0] = al[0] + Math.cos(a) * rr;
                pts[k][1] = al[1] + hD + 0.42 + 0.04 * Math.sin(a * 5.0);
                pts[k][2] = al[2] + Math.sin(a) * rr;
            }
            final double rf = rot;
            fx.nucleo(pts, n, u -> 0.05, u -> rf, KaiFxDesenho.OURO[0] * 0.42, KaiFxDesenho.OURO[1] * 0.42, KaiFxDesenho.OURO[2] * 0.42, true, false);
            fx.glow(pts, n, u -> 0.16, u -> 0.45 * rf, KaiFxDesenho.OURO[0], KaiFxDesenho.OURO[1], KaiFxDesenho.OURO[2], true);
        }

        // Particles alternate green and gold by index parity and rise 4 units per cycle.
        int st = Math.max(1, fx.passo());
        for (int k = 0; k < 24; k += st) {
            double p = fr(FxMat.hash1(k, 31) + t * 0.45);
            double a = FxMat.hash1(k, 32) * 6.283 + p * 4.0;
            double rr = 0.5 + 1.2 * FxMat.hash1(k, 33);
            ponto(fx, al[0] + Math.cos(a) * rr, al[1] + p * 4.0, al[2] + Math.sin(a) * rr,
                    (k & 1) == 0 ? KaiFxDesenho.VERDE : KaiFxDesenho.OURO, Math.sin(p * Math.PI) * fade, 0.07);
        }
    }

    /**
     * Sets the disc axes from NomeacaoRoteiro.inclinacaoPeca, read in degrees: at 0 degrees dW
     * points straight up and the disc stands upright across the side axis, while at 90 degrees dW
     * becomes (ux, 0, uz) and the disc lies flat.
     */
    private void disco(NomeacaoRoteiro.Cena c, double t, NomeacaoRoteiro.Palco p) {
        double a = Math.toRadians(NomeacaoRoteiro.inclinacaoPeca(c, t));
        double ca = Math.cos(a), sa = Math.sin(a);
        dS[0] = p.sx; dS[1] = 0; dS[2] = p.sz;
        dW[0] = p.ux * sa; dW[1] = ca; dW[2] = p.uz * sa;
    }

    /**
     * Maps disc coordinates around centre ce into out: ea is taken along dS and eb along dW.
     */
    private void noDisco(double[] ce, double ea, double eb, double[] out) {
        out[0] = ce[0] + dS[0] * ea + dW[0] * eb;
        out[1] = ce[1] + dS[1] * ea + dW[1] * eb;
        out[2] = ce[2] + dS[2] * ea + dW[2] * eb;
    }

    /**
     * Fills pts with n disc points, capped at N, spaced 2 * PI / n from angle off, so the first
     * point is not repeated.
     */
    private int aroDisco(double[] ce, double rr, double off, int n) {
        n = Math.min(n, N);
        for (int k = 0; k < n; k++) {
            double a = off + k * Math.PI * 2 / n;
            noDisco(ce, Math.cos(a) * rr, Math.sin(a) * rr, pts[k]);
        }
        return n;
    }

    /**
     * Birth of the piece at pa on clock tr = t - tNasce, with everything fading over the last 0.6
     * s of dur: a flash, an opening ring on the disc, particles spiralling in until the piece
     * settles, and a burst of ring and spokes at settling. rp, 14.3 * pxJogador(p.hJ), scales
     * every disc radius.
     */
    private void nascer(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double t, NomeacaoRoteiro.Palco p, double[] pa) {
        double tr = t - c.tNasce;
        if (tr < 0) return;
        double env = 1.0 - FxMat.ss(c.dur - 0.6, c.dur, t);
        if (env <= 0.003) return;

        disco(c, t, p);
        double rp = 14.3 * NomeacaoRoteiro.pxJogador(p.hJ);
        double tEntry = c.tAssenta - c.tNasce;
        int st = Math.max(1, fx.passo());

        double pP = FxMat.soco(tr, 0.0, 0.05, 0.16) * env;
        if (pP > 0.01) {
            fx.sprite(pa[0], pa[1], pa[2], 1.5 * rp, 1.5 * rp, 0, COR[i][0], COR[i][1], COR[i][2], 0.55 * pP);
            fx.estrela(pa[0], pa[1], pa[2], 1.1 * rp, 1.1 * rp, t * 1.3, CLARA[i][0], CLARA[i][1], CLARA[i][2], 0.7 * pP);
        }

        double fIn = FxMat.ss(0.02, 0.18, tr) * (1 - FxMat.ss(0.7, 1.2, tr)) * env;
        if (fIn > 0.003) {
            // The opening ring goes from 0.3 rp toward 1.08 rp and turns slowly (t * 0.6).
            double R = rp * (0.3 + 0.78 * FxMat.eout(tr));
            int na = aroDisco(pa, R, t * 0.6, 48);
            final double f2 = fIn;
            if (i == 0) fx.veu(pts, na, u -> 0.16, u -> 0.4 * f2, PRETO[0], PRETO[1], PRETO[2]);
            fx.glow(pts, na, u -> 0.13, u -> 0.5 * f2, COR[i][0], COR[i][1], COR[i][2], true);
            fx.nucleo(pts, na, u -> 0.022, u -> 0.6 * f2, CLARA[i][0] * K_NUC, CLARA[i][1] * K_NUC, CLARA[i][2] * K_NUC, true, false);
        }

        // Orbiting particles end by tEntry, the settle time measured on tr; each moves inward from
        // 1.9 rp to 0.98 rp as p2 rises, swinging through 2.2 rad over a cycle.
        double fOrb = (1 - FxMat.ss(tEntry - 0.35, tEntry, tr)) * FxMat.ss(0.0, 0.15, tr) * env;
        if (fOrb > 0.003) {
            for (int k = 0; k < 16; k += st) {
                double p2 = fr(tr * 0.9 + FxMat.hash1(k, 21));
                double a = FxMat.hash1(k, 22) * 6.283 + (1 - p2) * 2.2 + tr * 0.5;
                double dd = rp * FxMat.lerp(1.9, 0.98, FxMat.eout(p2));
                noDisco(pa, Math.cos(a) * dd, Math.sin(a) * dd, q);
                ponto(fx, q[0], q[1], q[2], FxMat.hash1(k, 25) > 0.5 ? CLARA[i] : COR[i],
                        0.85 * fOrb * Math.sin(Math.PI * p2), 0.045);
            }
        }

        // The settle burst starts 0.05 s before tAssenta and lasts 0.8 s; mm reaches 1 at 0.6 s.
        double tp = t - c.tAssenta + 0.05;
        if (tp >= 0 && tp < 0.8) {
            double mm = tp / 0.6;
            double fe = FxMat.ss(0, 0.12, mm) * (1 - FxMat.ss(0.25, 1.0, mm)) * env;
            if (fe > 0.003) {
                int na = aroDisco(pa, rp * (1.02 + 0.2 * FxMat.eout(mm)), 0, 56);
                final double fe2 = fe;
                if (i == 0) fx.veu(pts, na, u -> 0.20, u -> 0.35 * fe2, PRETO[0], PRETO[1], PRETO[2]);
                fx.glow(pts, na, u -> 0.20, u -> 0.65 * fe2, COR[i][0], COR[i][1], COR[i][2], true);
                fx.nucleo(pts, na, u -> 0.03, u -> 0.85 * fe2, CLARA[i][0] * K_NUC, CLARA[i][1] * K_NUC, CLARA[i][2] * K_NUC, true, false);
                // Paths 0 and 1 spread 8 and 12 spokes over the full circle, while path 2 uses 7
                // spokes 30 degrees apart that span half a circle; each spoke is a two-point core
                // strand written into pts[0] and pts[1].
                int ns = i == 0 ? 8 : i == 1 ? 12 : 7;
                for (int k = 0; k < ns; k++) {
                    double a = (i == 2 ? k * Math.PI / 6.0 : k * Math.PI * 2 / ns);
                    // r1 goes from 1.10 rp to 1.20 rp; spokes are 0.14 rp long for path 1 and 0.26
                    // rp otherwise.
                    double r1 = rp * (1.10 + 0.10 * FxMat.eout(mm));
                    double r2 = r1 + rp * (i == 1 ? 0.14 : 0.26);
                    noDisco(pa, Math.cos(a) * r1, Math.sin(a) * r1, pts[0]);
                    noDisco(pa, Math.cos(a) * r2, Math.sin(a) * r2, pts[1]);
                    fx.nucleo(pts, 2, u -> 0.05 - 0.03 * u, u -> 0.85 * fe2 * (1 - 0.6 * u),
                            CLARA[i][0] * K_NUC, CLARA[i][1] * K_NUC, CLARA[i][2] * K_NUC, false, false);
                }
            }
        }
    }

    /**
     * Settling without a piece, from tc + 0.3 until dur: twelve particles orbit pa and contract
     * from about 0.9 to 0.16 over 2.2 s, while a pulsing sprite and star grow with the same
     * progress e.
     */
    private void assentar(PincelFx fx, NomeacaoRoteiro.Cena c, int i, double t, double[] pa) {
        double t0 = c.tc + 0.3;
        if (t < t0) return;
        double env = FxMat.ss(t0, t0 + 0.4, t) * (1.0 - FxMat.ss(c.dur - 0.6, c.dur, t));
        if (env <= 0.003) return;
        int st = Math.max(1, fx.passo());

        double e = FxMat.ss(t0, t0 + 2.2, t);
        for (int k = 0; k < 12; k += st) {
            double a = FxMat.hash1(k, 21) * 6.283 + t * (1.6 + 0.6 * FxMat.hash1(k, 22));
            double el = (FxMat.hash1(k, 23) - 0.5) * 1.4;
            double rr = FxMat.lerp(0.9, 0.16, e) * (0.8 + 0.4 * FxMat.hash1(k, 24));
            ponto(fx, pa[0] + Math.cos(a) * Math.cos(el) * rr, pa[1] + Math.sin(el) * rr * 0.6,
                    pa[2] + Math.sin(a) * Math.cos(el) * rr,
                    FxMat.hash1(k, 25) > 0.5 ? CLARA[i] : COR[i], 0.8 * env, 0.04);
        }
        // nu swings between 0.6 and 1.0, about once every 2 s (3.1 rad/s).
        double nu = 0.8 + 0.2 * Math.sin(t * 3.1);
        fx.sprite(pa[0], pa[1], pa[2], 0.55 * nu, 0.55 * nu, 0, COR[i][0], COR[i][1], COR[i][2], 0.45 * env * e);
        fx.estrela(pa[0], pa[1], pa[2], 0.32 * nu, 0.32 * nu, t * 0.4, CLARA[i][0], CLARA[i][1], CLARA[i][2], 0.5 * env * e);
    }

    /**
     * Ground shockwave on its own clock, drawn for tb from 0 to 1.2; the last parameter is its
     * strength, not a palette index. The radius goes from r0, raised to at least 0.3, toward r1,
     * and the width from 0.53 at tb 0 to 0.08 at u 1.
     */
    private void onda(PincelFx fx, double[] al, double tb, double r0, double r1, double[] c, double i) {
        if (tb < 0 || tb > 1.2) return;
        double u = tb / 1.1;
        double fade = i * (1.0 - FxMat.ss(0.35, 1.0, u)) * FxMat.ss(0.0, 0.05, tb);
        if (fade <= 0.003) return;
        int na = anelMundo(al[0], al[1] + 0.06, al[2], FxMat.lerp(Math.max(0.3, r0), r1, FxMat.eout(u)), 0, 48);
        fx.glow(pts, na, uu -> 0.45 * (1 - u) + 0.08, uu -> fade, c[0], c[1], c[2], true);
    }

    /**
     * Horizontal ring at height cy with n points, capped at N, spaced 2 * PI / n from angle off;
     * returns the count used.
     */
    private int anelMundo(double cx, double cy, double cz, double rr, double off, int n) {
        n = Math.min(n, N);
        for (int k = 0; k < n; k++) {
            double a = off + k * Math.PI * 2 / n;
            pts[k][0] = cx + Math.cos(a) * rr; pts[k][1] = cy; pts[k][2] = cz + Math.sin(a) * rr;
        }
        return n;
    }

    /**
     * Ring in the plane spanned by fx.dirX() and fx.dirY() around centre, so it follows those two
     * directions instead of lying on the ground.
     */
    private int anelTela(PincelFx fx, double[] centro, double rr, int n) {
        double[] rx = fx.dirX(), uy = fx.dirY();
        n = Math.min(n, N);
        for (int k = 0; k < n; k++) {
            double a = k * Math.PI * 2 / n;
            double du = Math.cos(a) * rr, dv = Math.sin(a) * rr;
            pts[k][0] = centro[0] + rx[0] * du + uy[0] * dv;
            pts[k][1] = centro[1] + rx[1] * du + uy[1] * dv;
            pts[k][2] = centro[2] + rx[2] * du + uy[2] * dv;
        }
        return n;
    }

    /**
     * Draws one particle only when its strength exceeds 0.003, with the colour scaled by K_NUC.
     */
    private static void ponto(PincelFx fx, double x, double y, double z, double[] c, double fi, double sz) {
        if (fi > 0.003) fx.ponto(x, y, z, c[0] * K_NUC, c[1] * K_NUC, c[2] * K_NUC, fi, sz);
    }

    /**
     * Fractional part via floor, so negative inputs still land in [0, 1): fr(-0.25) is 0.75.
     */
    private static double fr(double x) { return x - Math.floor(x); }
}
