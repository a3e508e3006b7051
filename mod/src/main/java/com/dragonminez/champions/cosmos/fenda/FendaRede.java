/*
 * Turns a FendaVidro crack layout and a FendaEstado snapshot into ribbons, quads and sprites in
 * the Lotes batches, placing everything in world space through the local frame c, x, y, z. quadro
 * is the per-frame entry: it cuts each crack line into runs by how many neighbouring cells have
 * broken and draws each run through trinca. Runs on the hole's edge are collected so arcs can
 * later jump between them; quadro then adds shock rings, inspiration streaks, sparks, lightning
 * and the central glow, streak and star. Every helper shares the scratch arrays pts, larg and
 * alfa, so each one fills them right before its own fita call.
 */
package com.dragonminez.champions.cosmos.fenda;

import com.dragonminez.champions.galactic.cinematic.client.GalacticRift;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * O tecido vivo da fenda: projeta a REDE de trincas no cristal (linhas com brilho
 * flutuante, quebras acendendo a borda do buraco), o clarão do centro, anéis de
 * energia, inspiração da rachadura, faíscas e relâmpagos. Tudo em coordenadas de mundo.
 */
public final class FendaRede {

    /**
     * Holds the six output batches, each with a fixed float factor, plus the camera state that
     * quadro reads: eye position, screen axes, porPx and viewport height in pixels.
     */
    public static final class Lotes {
        public final FendaLotes.Fitas glow = new FendaLotes.Fitas(1.25F);
        public final FendaLotes.Fitas nucleo = new FendaLotes.Fitas(2.4F);
        public final FendaLotes.Quads pontos = new FendaLotes.Quads(2.4F);
        public final FendaLotes.Quads sprites = new FendaLotes.Quads(1.8F);
        public final FendaLotes.Quads riscos = new FendaLotes.Quads(2.2F);
        public final FendaLotes.Quads estrela = new FendaLotes.Quads(3.0F);
        public double[] olho = {0, 0, 0};
        public double[] dirX = {1, 0, 0};
        public double[] dirY = {0, 1, 0};
        public double porPx = 0.001;
        public int alturaPx = 1080;

        /**
         * Keeps the passed arrays by reference and hands the eye to every batch: the ribbon
         * batches also get porPx, and the quad batches get the screen axes.
         */
        public void comecar(double[] olho, double[] dirX, double[] dirY, double porPx, int alturaPx) {
            this.olho = olho;
            this.dirX = dirX;
            this.dirY = dirY;
            this.porPx = porPx;
            this.alturaPx = alturaPx;
            glow.comecar(olho, porPx);
            nucleo.comecar(olho, porPx);
            pontos.comecar(olho, dirX, dirY);
            sprites.comecar(olho, dirX, dirY);
            riscos.comecar(olho, dirX, dirY);
            estrela.comecar(olho, dirX, dirY);
        }
    }

    private final FendaVidro vd;
    /**
     * c is the origin and x, y, z are the axes of the local frame used by mundo; br, or and rr are
     * colour triples passed as RGB to the batches.
     */
    private final double[] c;
    private final double[] x;

    private final double[] y;

    private final double[] z;
    private final float[] br;
    private final float[] or;

    private final float[] rr;
    /**
     * Scratch buffers: pts holds three coordinates per point, while larg and alfa hold one width
     * and one alpha per point. 768 = 3 × 256 keeps pts in step with the other two.
     */
    private double[] pts = new double[768];
    private double[] larg = new double[256];
    private double[] alfa = new double[256];
    /**
     * Copy of est.tq so trinca can read it without another parameter.
     */
    private double tqAtual;
    /**
     * Written by quadro each frame as outputs: aberto is the fraction of breakable cells already
     * open, and forca is a combined intensity built from it.
     */
    public double aberto;
    public double forca;

    public FendaRede(FendaVidro vd, double[] c, double[] x, double[] y, double[] z,
                     float[] brilho, float[] claro, float[] raio) {
        this.vd = vd;
        this.c = c;
        this.x = x;
        this.y = y;
        this.z = z;
        this.br = brilho;
        this.or = claro;
        this.rr = raio;
    }

    /**
     * Maps local (px, py, pz) to world as c + x·px + y·py + z·pz and returns a new array on each
     * call.
     */
    private double[] mundo(double px, double py, double pz) {
        return new double[]{
                c[0] + x[0] * px + y[0] * py + z[0] * pz,
                c[1] + x[1] * px + y[1] * py + z[1] * pz,
                c[2] + x[2] * px + y[2] * py + z[2] * pz};
    }

    /**
     * A NaN break time means the cell never breaks. Otherwise it counts as open once dtR reaches
     * that time, so quebra 0.3 with dtR 0.5 gives true.
     */
    private boolean quebrada(GalacticRift.Celula cel, double dtR) {
        return !Double.isNaN(cel.quebra) && dtR >= cel.quebra;
    }

    /**
     * Grows only when larg is shorter than n, to 2n entries for larg and alfa and 6n for pts. Old
     * contents are discarded, so callers must call this before filling the buffers.
     */
    private void garantir(int n) {
        if (larg.length < n) {
            larg = new double[n * 2];
            alfa = new double[n * 2];
            pts = new double[n * 6];
        }
    }

    /**
     * Flattens the run's points into pts at three doubles each, with no widths or alphas.
     */
    private void copiar(List<double[]> run) {
        int n = run.size();
        garantir(n);
        for (int i = 0; i < n; i++) {
            double[] p = run.get(i);
            pts[i * 3] = p[0];
            pts[i * 3 + 1] = p[1];
            pts[i * 3 + 2] = p[2];
        }
    }

    public void quadro(FendaEstado est, Lotes F1, int lod) {
        double t = est.t;
        double g = est.g;
        double tq = tqAtual = est.tq;
        double ins = est.ins;
        double dtR = est.dtR;
        double onda = est.onda;
        double clar = est.clar;
        double colapso = est.colapso;
        // colapso shrinks the whole pattern, so colapso 0.25 gives a scale of 0.75.
        double escala = (1 - colapso);
        double resp = est.respira;
        double k = vd.k;

        // dtR is time since the tear began; negative values mean the tear has not started yet.
        boolean tear = dtR >= 0;
        // Before the tear the cracks glow 0.55 + 0.6·ins, so ins 0.5 gives 0.85. After it they
        // start at 1.2 and decay, with dtR 1 giving about 0.36, down to a floor of 0.3. tq raises
        // either case.
        double brilhoTrinca = (tear ? Math.max(0.3, 1.2 * Math.exp(-dtR * 1.2)) : 0.55 + 0.6 * ins) * (1 + 1.3 * tq);
        // Edge heat is 3.2 until the tear and then falls toward 1 (dtR 1 gives about 1.18).
        double hot = 1 + 2.2 * Math.exp(-Math.max(0, dtR) * 2.5);
        List<double[]> bordaBuraco = new ArrayList<>();

        double ef = 1 + resp * 0.012;
        double esc = escala * ef;

        double sumirFora = est.sumirTrincas;
        List<double[]> run = new ArrayList<>();
        // Width and alpha for each point of the current run, regrown so they always fit the line's
        // point count plus the extra tip point.
        double[] wA = new double[512], aA = new double[512];
        for (FendaVidro.Linha l : vd.linhas) {
            // Hidden lines show only once tearing starts. lod 1 drops branches, and lod 2 keeps
            // only rasgo lines until the tear.
            if (!l.visivel && !tear) continue;
            if (lod >= 1 && "ramo".equals(l.tipo)) continue;
            if (lod >= 2 && !"rasgo".equals(l.tipo) && !tear) continue;
            run.clear();
            // nr counts points in the current run, and estadoRun is that run's state, with -1
            // meaning none yet.
            int nr = 0, estadoRun = -1, NP = l.pts.length;
            if (wA.length < NP + 2) {
                wA = new double[(NP + 2) * 2];
                aA = new double[(NP + 2) * 2];
            }
            // The loop runs one step past the last point (i == NP) so the final run is flushed.
            for (int i = 0; i <= NP; i++) {
                boolean fecha = (i == NP);
                int estado = 0;
                double u = 0;
                if (!fecha) {
                    u = l.u[i];
                    // Points whose growth parameter u exceeds g are not reached yet. If the
                    // previous point was reached, a tip is placed at g: u 0.4 → 0.6 with g 0.5
                    // gives f 0.5, the midpoint, with width 0.15 and alpha 1.
                    if (u > g) {
                        if (i > 0 && nr > 0 && l.u[i - 1] <= g) {
                            double f = (g - l.u[i - 1]) / Math.max(1e-6, u - l.u[i - 1]);
                            double[] a = l.pts[i - 1], b = l.pts[i];
                            run.add(mundo((a[0] + (b[0] - a[0]) * f) * esc, (a[1] + (b[1] - a[1]) * f) * esc, 0));
                            wA[nr] = 0.15;
                            aA[nr] = 1;
                            nr++;
                        }
                        fecha = true;
                    } else {
                        // State counts the neighbour cells already broken: 0 is intact, 1 is on
                        // the hole's edge, and 2 means both sides are open, so the point lies
                        // inside the hole.
                        int c0 = l.viz[i][0], c1 = l.viz[i][1];
                        int n = (c0 >= 0 && quebrada(vd.celulas.get(c0), dtR) ? 1 : 0)
                                + (c1 >= 0 && quebrada(vd.celulas.get(c1), dtR) ? 1 : 0);
                        estado = (n == 2 ? 2 : n);
                    }
                }
                // A run is drawn when the line ends, when it enters the hole, or when the state
                // changes; runs in state 1 are drawn as hole edge.
                if (fecha || estado == 2 || (estadoRun != -1 && estado != estadoRun)) {
                    if (nr >= 2) trinca(l, run, nr, wA, aA, estadoRun == 1,
                            brilhoTrinca * sumirFora,
                            hot, t, bordaBuraco, k, resp, colapso, F1, lod);
                    // The last point is carried into the next run so adjacent segments join
                    // without a gap, except at the end or on entering the hole.
                    double[] ult = (nr > 0 && !fecha && estado != 2) ? run.get(nr - 1) : null;
                    double uw = ult != null ? wA[nr - 1] : 0, ua = ult != null ? aA[nr - 1] : 0;
                    run.clear();
                    nr = 0;
                    estadoRun = -1;
                    // The first point beyond g ends the whole line, so later points are never
                    // visited.
                    if (fecha && i < NP && u > g) break;
                    // Points inside the hole are never added, which leaves a gap where the glass
                    // is gone.
                    if (fecha || estado == 2) continue;
                    if (ult != null) {
                        run.add(ult);
                        wA[0] = uw;
                        aA[0] = ua;
                        nr = 1;
                    }
                }
                estadoRun = estado;
                // Width ramps up as growth passes a point: a point just reached gets 0.25 and
                // reaches full width once g − u ≥ 0.125. Rasgo lines also taper from 1 at the
                // start to 0.45 at the end.
                double largura = Math.min(1, (g - u) * 6 + 0.25) *
                        ("rasgo".equals(l.tipo) ? (1 - 0.55 * Math.abs((double) i / (NP - 1))) :
                                (l.afina != null ? l.afina[i] : 1));
                // During the tear, intact points drop to 0.55 alpha on visible lines and to 0 on
                // hidden ones.
                double alf = (tear && estado == 0 ? (l.visivel ? 0.55 : 0) : 1) *
                        (l.afina != null ? (0.35 + 0.65 * l.afina[i]) : 1);
                // Edge points take their positions from ptsB instead of pts.
                double[][] fonte = estado == 1 ? l.ptsB : l.pts;
                run.add(mundo(fonte[i][0] * esc, fonte[i][1] * esc, 0));
                wA[nr] = largura * (estado == 1 ? (0.7 + 0.3 * Math.min(1.4, l.perfil[i])) : l.perfil[i]);
                aA[nr] = alf * (estado == 1 ? 1 : l.luz[i]);
                nr++;
            }
        }
        // ab is the open fraction of the cells that have a break time; 3 of 12 gives 0.25.
        // Math.max keeps the divisor at least 1 when no cell can break.
        int abertos = 0, qb = 0;
        for (GalacticRift.Celula ce : vd.celulas) if (!Double.isNaN(ce.quebra)) {
            qb++;
            if (quebrada(ce, dtR)) abertos++;
        }
        double ab = abertos / (double) Math.max(1, qb);
        aberto = ab;
        forca = ab * (0.9 + 0.25 * Math.sin(t * 7.3)) + clar * 2.5 + ins * 0.25 + tq * 0.3;

        // A negative arcosN selects 3 to 6 arcs from ab, for example ab 0.5 rounds to 5.
        int nArcos = est.arcosN < 0 ? (3 + (int) Math.round(ab * 3)) : est.arcosN;
        // Arcs need more than six edge points. They are seeded by t / 0.06, so each arc set holds
        // its shape for 0.06 s and then jumps, and no arc may be longer than 0.38·L.
        if (bordaBuraco.size() > 6 && nArcos > 0) {
            for (double[][] arco : arcos(vd.semente, bordaBuraco, (int) Math.floor(t / 0.06), nArcos, vd.L * 0.38)) {
                int M = arco.length - 1;
                garantir(arco.length);
                double[] lN = new double[arco.length];
                for (int i = 0; i <= M; i++) {
                    // fi is 0 at both ends and 1 midway; the 0.6 power widens the full-strength
                    // middle.
                    double fi = Math.pow(Math.sin(Math.PI * i / M), 0.6);
                    double[] p = arco[i];
                    pts[i * 3] = p[0];
                    pts[i * 3 + 1] = p[1];
                    pts[i * 3 + 2] = p[2];
                    larg[i] = 2.2 * k * fi;
                    alfa[i] = 0.35 * fi;
                    lN[i] = 0.3 * k * fi;
                }
                F1.glow.fita(pts, arco.length, larg, alfa, rr[0], rr[1], rr[2], false, false);
                // The alpha buffer is refilled with a flat 0.9 for the core pass over the same
                // points.
                Arrays.fill(alfa, 0, arco.length, 0.9);
                F1.nucleo.fita(pts, arco.length, lN, alfa, or[0], or[1], or[2], false, true);
            }
        }

        if (est.relampago > 0.02 && lod < 2) relampagos(t, g, est.relampago, k, F1);

        // Two shock rings, the second 1.7× faster and 0.45× as wide. The radius eases out from
        // 0.3·L toward 3.9·L, and a ring is skipped once its own u reaches 1.
        if (tear && onda < 0.999) {
            double[][] vels = {{1, 1}, {1.7, 0.45}};
            for (double[] v : vels) {
                double u = Math.min(1, onda * v[0]);
                if (u >= 1) continue;
                double raio = vd.L * (0.3 + 3.6 * (1 - Math.pow(1 - u, 2.2)));
                anel(raio, 0.62, 0.0, 72,
                        (8 + 30 * u) * v[1] * k, 0.5 * Math.pow(1 - u, 1.6),
                        (1 + 3 * u) * v[1] * k, 0.75 * Math.pow(1 - u, 2.0), F1);
            }
        }

        if (ins > 0.01 && lod < 2) {
            // Five samples trail behind the head: index 4 sits at s with the most width and alpha,
            // and index 0 is 0.042 behind with zero width, giving a tapered streak.
            double[] Q = {0.042, 0.03, 0.02, 0.01, 0}, aN;
            garantir(5);
            aN = new double[5];
            double[] lN = new double[5];
            for (double[] pt : vd.inspira) {
                // Phase in [0, 1) with pt[4] as speed and pt[3] as offset; the second modulo folds
                // negative results back into the range.
                double s = (((t * pt[4] * 0.5 + pt[3]) % 1) + 1) % 1;
                // Fades in as √s and cuts out near s = 1 through the s⁸ term.
                double a = ins * Math.sqrt(s) * (1 - Math.pow(s, 8));
                for (int i = 0; i < 5; i++) {
                    double[] p = em(pt, Math.max(0, s - Q[i]));
                    pts[i * 3] = p[0];
                    pts[i * 3 + 1] = p[1];
                    pts[i * 3 + 2] = p[2];
                    larg[i] = pt[5] * 2.2 * k * i / 4.0;
                    alfa[i] = a * 0.16 * i / 4.0;
                    lN[i] = pt[5] * 0.32 * k * i / 4.0;
                    aN[i] = a * 0.5 * i / 4.0;
                }
                F1.glow.fita(pts, 5, larg, alfa, br[0], br[1], br[2], false, false);
                F1.nucleo.fita(pts, 5, lN, aN, or[0], or[1], or[2], false, true);
            }
        }

        // Sparks live only during the first 2.2 s of the tear, and each one expires after its own
        // f[5] seconds.
        if (tear && dtR < 2.2 && lod < 2) {
            for (double[] f : vd.faiscas) {
                if (dtR > f[5]) continue;
                // tau is eased travel time that approaches 1/1.8, so sparks decelerate; dtR 1
                // gives tau ≈ 0.46. The f[0..2] direction is scaled by speed f[3] and offset in x
                // by f[4].
                double kk = 1.8, tau = (1 - Math.exp(-kk * dtR)) / kk;
                double[] p = mundo(f[4] + f[0] * f[3] * tau, f[1] * f[3] * tau, f[2] * f[3] * tau);
                double a = 1 - dtR / f[5];
                // Sparks are white for the first 0.2 s and then switch to the rr colour.
                if (dtR < 0.2) F1.pontos.ponto(p[0], p[1], p[2], 1f, 1f, 1f, a, f[6] * 1.6 * k * 2.2);
                else F1.pontos.ponto(p[0], p[1], p[2], rr[0], rr[1], rr[2], a, f[6] * 1.6 * k * 2.2);
            }
        }

        // The central sprites sit 2 units along the local z axis.
        double[] centro = mundo(0, 0, 2);

        double dist = Math.sqrt(Math.pow(centro[0] - F1.olho[0], 2)
                + Math.pow(centro[1] - F1.olho[1], 2) + Math.pow(centro[2] - F1.olho[2], 2));
        // Central glow brightness is capped at 1. Once tearing starts it collapses toward 7% with
        // a 0.05 s time constant.
        double bc = Math.min(1, ins * 0.4 + clar * 2.4 + ab * 0.35 + g * 0.06 + tq * 0.3);
        if (tear) bc *= 0.07 + 0.93 * Math.exp(-dtR / 0.05);
        bc *= est.brilhoCentro;
        // Glow size is capped at 0.9 of the eye distance.
        double tamC = Math.min(vd.L * (0.4 + 0.8 * ins + 2.6 * clar + 0.6 * ab + 0.3 * tq), dist * 0.9);
        F1.sprites.sprite(centro[0], centro[1], centro[2], tamC, tamC, 0, br[0], br[1], br[2], bc);
        // The horizontal streak is 3.2·dist·(0.4 + rk) long and 0.018·dist tall, so its look does
        // not depend on distance.
        double rk = Math.min(1, ins * 0.5 + clar * 1.8 + tq * 0.35);
        F1.riscos.sprite(centro[0], centro[1], centro[2],
                dist * 3.2 * (0.4 + rk), dist * 0.018, 0, rr[0], rr[1], rr[2], rk * 0.4);

        // The star shows while g > 0 and fades over the first 0.4 s of the tear; est.estrela can
        // keep it visible regardless.
        double ve = Math.max((g > 0 ? 0.35 + 0.5 * tq : 0) * (1 - FendaVidro.ss(0, 0.4, dtR < 0 ? 0 : dtR)), est.estrela);
        if (ve > 0.01) {
            // Size scales with eye distance, so its apparent size stays fixed. A positive
            // estrelaTam replaces the default 0.16 + 0.1·tq.
            double tam = dist * F1.porPx * F1.alturaPx * (est.estrelaTam > 0 ? est.estrelaTam : (0.16 + 0.1 * tq));
            F1.estrela.sprite(centro[0], centro[1], centro[2], tam, tam,
                    0.2 + 0.05 * Math.sin(t * 3.0), 0.5f + 0.5f * rr[0], 0.5f + 0.5f * rr[1], 0.5f + 0.5f * rr[2], Math.min(1, ve));
        }
    }

    /**
     * Places n points on an ellipse of radius raio with y squashed by achata at local depth zz. It
     * draws closed ribbons with a single width and alpha for the whole loop.
     */
    public void anel(double raio, double achata, double zz, int n, double wG, double aG,
                     double wN, double aN, Lotes F1) {
        garantir(n + 2);
        for (int i = 0; i < n; i++) {
            double a = (double) i / n * Math.PI * 2;
            double[] p = mundo(Math.cos(a) * raio, Math.sin(a) * raio * achata, zz);
            pts[i * 3] = p[0];
            pts[i * 3 + 1] = p[1];
            pts[i * 3 + 2] = p[2];
        }
        F1.glow.fita(pts, n, wG, aG, br[0], br[1], br[2], true, false);
        F1.nucleo.fita(pts, n, wN, aN, or[0], or[1], or[2], true, true);
    }

    /**
     * k = L / 118 scales widths to the rift size. Each wave runs only inside its window of the
     * state timer.
     */
    public void ondasDaCena(FendaEstado e, Lotes F1) {
        double k = vd.L / 118.0;
        if (e.ondaZero >= 0 && e.ondaZero < 0.95) {
            double[][] vels = {{1, 1}, {1.5, 0.5}};
            for (double[] v : vels) {
                // Normalised by 0.95, so the base ring finishes exactly as ondaZero leaves its
                // window, and the second ring finishes 1.5× sooner.
                double u = Math.max(0, Math.min(1, e.ondaZero * v[0] / 0.95));
                if (u >= 1) continue;
                double raio = vd.L * (0.3 + 4.6 * (1 - Math.pow(1 - u, 2.2)));
                anelTela(raio, 0.72, 1.0, 80, INCLINACAO,
                        (5 + 20 * u) * v[1] * k, 0.5 * Math.pow(1 - u, 1.6),
                        (0.6 + 2 * u) * v[1] * k, 0.75 * Math.pow(1 - u, 2.0), F1);
            }
        }
        // The bound is 1.5 / 0.62 ≈ 2.419, the moment the slowest ring (speed 0.62) reaches u = 1.
        if (e.ondaImplosao >= 0 && e.ondaImplosao < 2.4193548387096775) {
            double[][] vels = {{1, 1}, {1.6, 0.45}, {0.62, 0.7}};
            for (double[] v : vels) {
                double u = Math.max(0, Math.min(1, e.ondaImplosao * v[0] / 1.5));
                if (u >= 1) continue;
                double raio = vd.L * (0.05 + 4.6 * (1 - Math.pow(1 - u, 2.6)));
                anelTela(raio, 0.74, 0.0, 96, INCLINACAO,
                        (5 + 26 * u) * v[1] * k, 0.55 * Math.pow(1 - u, 1.5),
                        (0.6 + 2.4 * u) * v[1] * k, 0.85 * Math.pow(1 - u, 1.8), F1);
            }
        }
        if (e.flashImplosao > 0.002) {
            // The flash sprite grows with the implosion timer, so ondaImplosao 1 doubles its size.
            double q = 1 + Math.max(0, e.ondaImplosao);
            F1.sprites.sprite(c[0], c[1], c[2], 200 * q * k, 200 * q * k, 0, br[0], br[1], br[2], 0.7 * e.flashImplosao);
            F1.riscos.sprite(c[0], c[1], c[2], 1400 * k, 22 * k, 0, or[0], or[1], or[2], 0.36 * e.flashImplosao);
        }
    }

    /**
     * Tilt angle, 57° in radians, used as giro by the scene waves.
     */
    public static final double INCLINACAO = Math.toRadians(57);

    /**
     * Like anel, but each ellipse point is rotated by −giro in the local xy plane before it is
     * mapped to world.
     */
    public void anelTela(double raio, double achata, double zz, int n, double giro,
                         double wG, double aG, double wN, double aN, Lotes F1) {
        garantir(n + 2);
        double co = Math.cos(giro), si = Math.sin(giro);
        for (int i = 0; i < n; i++) {
            double a = (double) i / n * Math.PI * 2;
            double px = Math.cos(a) * raio, py = Math.sin(a) * raio * achata;
            double[] p = mundo(px * co + py * si, -px * si + py * co, zz);
            pts[i * 3] = p[0];
            pts[i * 3 + 1] = p[1];
            pts[i * 3 + 2] = p[2];
        }
        F1.glow.fita(pts, n, wG, aG, br[0], br[1], br[2], true, false);
        F1.nucleo.fita(pts, n, wN, aN, or[0], or[1], or[2], true, true);
    }

    /**
     * Pulls a point stored as radius pt[0], angle pt[1] and depth pt[2] into the centre: e = q^1.8
     * shrinks radius and depth to zero and twists the angle by up to 1.9 rad. At q = 1 the result
     * is c.
     */
    private double[] em(double[] pt, double q) {
        double e = Math.pow(q, 1.8), rho = pt[0] * (1 - e), th = pt[1] + 1.9 * e;
        return mundo(Math.cos(th) * rho, Math.sin(th) * rho * 0.7, pt[2] * (1 - e));
    }

    /**
     * Draws one run as a glow pass followed by a core pass. Hole-edge runs pulse and burn hot and
     * are recorded for arcs; other runs flicker and carry a travelling pulse.
     */
    private void trinca(FendaVidro.Linha l, List<double[]> run, int nr, double[] wA, double[] aA,
                        boolean borda, double brilhoTrinca, double hot, double t, List<double[]> bordaBuraco,
                        double k, double resp, double colapso, Lotes F1, int lod) {
        String tp = l.tipo;
        boolean rasgo = "rasgo".equals(tp), estria = "estria".equals(tp), anel = "anel".equals(tp);
        // Core widths in k units are rasgo 0.62, estria 0.3, anel 0.15 and anything else 0.1.
        // largG multiplies that width for the glow, and forte scales alpha.
        double base = (rasgo ? 0.62 : estria ? 0.3 : (anel ? 0.15 : 0.1)) * k;
        double largG = rasgo ? 5.5 : estria ? 6.5 : 9.0, forte = rasgo ? 1.4 : estria ? 0.95 : (anel ? 0.55 : 0.5);
        copiar(run);

        if (borda) {
            // Edge width breathes with resp and grows strongly as colapso rises (colapso 1 adds
            // 2.5).
            double pul = 1 + 0.22 * resp * Math.sin(t * 2.4) + colapso * 2.5;
            double aG = 0.4 * hot, mq = Math.min(2, hot);
            for (int i = 0; i < nr; i++) {
                // sin(t·11 + i) flickers each point by ±15% independently.
                larg[i] = (1.7 + 3.4 * wA[i]) * k * (0.85 + 0.15 * Math.sin(t * 11 + i)) * pul;
                alfa[i] = aG;
            }
            F1.glow.fita(pts, nr, larg, alfa, br[0], br[1], br[2], false, false);
            for (int i = 0; i < nr; i++) {
                larg[i] = (0.26 + 0.55 * wA[i]) * k * mq * pul;
                alfa[i] = Math.min(1, 0.95 * aA[i]);
            }
            F1.nucleo.fita(pts, nr, larg, alfa, or[0], or[1], or[2], false, true);
            // These edge points feed arcos after every line is drawn.
            for (int i = 0; i < nr; i++) bordaBuraco.add(run.get(i));
        } else {
            if (lod >= 2 && !rasgo) return;
            double nv = 0.5 + 0.5 * FendaVidro.ruido1(t * 4.7 + l.sem * 310);
            // rasgo lines stay 0.72–1 lit. Others sit near 0.14 until the noise plus tq·0.5 passes
            // 0.54, reaching full light by 0.76.
            double lit = rasgo ? 0.72 + 0.28 * nv : 0.14 + 0.86 * FendaVidro.ss(0.54, 0.76, nv + tqAtual * 0.5);
            double M = Math.max(1, nr - 1);
            // Pulse centre sweeps from −0.25 to 1.25 along the run, so it enters and leaves off
            // the ends. It has a Gaussian width of 0.14 run lengths and boosts alpha from 0.6 up
            // to 1.6.
            double onda = ((t * (0.8 + l.sem) + l.sem * 7) % 1.5) - 0.25;
            for (int i = 0; i < nr; i++) {
                double d = (i / M - onda) / 0.14;
                double puls = 0.6 + 1.0 * Math.exp(-d * d);
                larg[i] = base * largG * wA[i];
                alfa[i] = 0.26 * aA[i] * brilhoTrinca * forte * lit * puls;
            }
            F1.glow.fita(pts, nr, larg, alfa, br[0], br[1], br[2], false, false);
            for (int i = 0; i < nr; i++) {
                double d = (i / M - onda) / 0.14;
                double puls = 0.6 + 1.0 * Math.exp(-d * d);
                larg[i] = base * wA[i];
                alfa[i] = Math.min(1, 0.95 * aA[i] * brilhoTrinca * forte * (0.3 + 0.7 * lit) * puls);
            }
            F1.nucleo.fita(pts, nr, larg, alfa, or[0], or[1], or[2], false, true);
        }
    }

    /**
     * Reseeded every 0.05 s, so bolts hold still and then jump. It draws seven bolts, each with
     * two side branches, from the first two rasgo lines.
     */
    private void relampagos(double t, double g, double forca, double k, Lotes F) {
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(vd.semente ^ ((int) Math.floor(t / 0.05) * 40503));
        double L = vd.L;
        for (int n = 0; n < 7; n++) {
            FendaVidro.Linha l = vd.rasgos.get(r.next() < 0.5 ? 0 : 1);
            // The start index is limited to the grown part of the line: g 0.4 allows the first 60%
            // of points.
            int i = (int) Math.floor(r.next() * l.pts.length * Math.min(1, g * 1.5));
            double[] a = l.pts[Math.min(l.pts.length - 1, i)];
            double ang = r.next() * Math.PI * 2, comp = L * r.entre(0.08, 0.32);
            // The end point lies 0.08–0.32·L away, with y squashed by 0.75.
            double bx = a[0] + Math.cos(ang) * comp, by = a[1] + Math.sin(ang) * comp * 0.75;
            int m = 64;
            double[] des = FendaVidro.recortada(r, m, comp * 0.13, 0.7);
            double nx = -Math.sin(ang), ny = Math.cos(ang);
            double[][] loc = new double[m + 1][];
            for (int q = 0; q <= m; q++) {
                double f = (double) q / m;
                loc[q] = new double[]{a[0] + (bx - a[0]) * f + nx * des[q], a[1] + (by - a[1]) * f + ny * des[q]};
            }
            fio(loc, 0.4 * k, 1.0, forca, F);

            for (int q = 0; q < 2; q++) {
                // Branches start between points 10 and 47 of the 65-point bolt.
                int i0 = 10 + (int) Math.floor(r.next() * 38);
                double[] o = loc[i0];
                double an2 = ang + (r.next() < 0.5 ? -1 : 1) * (0.4 + r.next() * 0.7), c2 = comp * (0.18 + r.next() * 0.3);
                int m2 = 16;
                double[] d2 = FendaVidro.recortada(r, m2, c2 * 0.14, 0.72);
                double nx2 = -Math.sin(an2), ny2 = Math.cos(an2);
                double[][] Q = new double[m2 + 1][];
                for (int z = 0; z <= m2; z++) {
                    double f = (double) z / m2;
                    Q[z] = new double[]{o[0] + Math.cos(an2) * c2 * f + nx2 * d2[z], o[1] + Math.sin(an2) * c2 * f + ny2 * d2[z]};
                }
                fio(Q, 0.22 * k, 0.75, forca, F);
            }
        }
    }

    /**
     * Maps a local xy polyline at depth 0.2 and tapers it. Glow width falls from 5.2·w0 to 0 and
     * its alpha fades linearly; the core alpha falls to 30% at the tip.
     */
    private void fio(double[][] Q, double w0, double kf, double forca, Lotes F1) {
        int M = Q.length - 1;
        garantir(Q.length);
        for (int i = 0; i <= M; i++) {
            double[] w = mundo(Q[i][0], Q[i][1], 0.2);
            pts[i * 3] = w[0];
            pts[i * 3 + 1] = w[1];
            pts[i * 3 + 2] = w[2];
            larg[i] = w0 * 5.2 * Math.pow(1 - (double) i / M, 0.6);
            alfa[i] = 0.5 * forca * kf * (1 - (double) i / M);
        }
        F1.glow.fita(pts, Q.length, larg, alfa, rr[0], rr[1], rr[2], false, false);
        for (int i = 0; i <= M; i++) {
            larg[i] = w0 * Math.pow(1 - (double) i / M, 0.7);
            alfa[i] = Math.min(1, 1.1 * forca * kf) * (1 - 0.7 * i / M);
        }
        F1.nucleo.fita(pts, Q.length, larg, alfa, or[0], or[1], or[2], false, true);
    }

    /**
     * Builds up to n jagged arcs between random edge points, seeded by semente and fatia. If a
     * pair is farther apart than maxD, b is moved 3–8 entries after a in the list, and pairs still
     * shorter than 3 or beyond maxD are dropped, so fewer than n arcs can return.
     */
    static List<double[][]> arcos(int semente, List<double[]> borda, int fatia, int n, double maxD) {
        GalacticRift.Sorteio r = new GalacticRift.Sorteio(semente ^ (fatia * -1640531535));
        List<double[][]> out = new ArrayList<>();
        int N = borda.size();
        if (N < 4) return out;
        for (int k = 0; k < n; k++) {
            double[] a = borda.get((int) Math.floor(r.next() * N));
            int i2 = (int) Math.floor(r.next() * N);
            double[] b = borda.get(i2);
            double d = dist(a, b);
            if (d > maxD) {
                b = borda.get(Math.min(N - 1, (int) Math.floor((borda.indexOf(a) + 3 + r.next() * 6) % N)));
                d = dist(a, b);
            }
            if (d < 3 || d > maxD) continue;
            int m = 32;
            double[] des = FendaVidro.recortada(r, m, 0.1 * d + 0.3, 0.68);
            double dx = (b[0] - a[0]) / d, dy = (b[1] - a[1]) / d, dz = (b[2] - a[2]) / d;
            // The offset direction is perpendicular to the chord within the xy plane. ll == 0
            // covers chords along z, leaving a zero offset.
            double lx = dy, ly = -dx, lz = 0;
            double ll = Math.sqrt(lx * lx + ly * ly);
            if (ll == 0) ll = 1;
            lx /= ll;
            ly /= ll;
            double[][] pts = new double[m + 1][];
            for (int q = 0; q <= m; q++) {
                double f = (double) q / m;
                pts[q] = new double[]{
                        a[0] + (b[0] - a[0]) * f + lx * des[q],
                        a[1] + (b[1] - a[1]) * f + ly * des[q],
                        a[2] + (b[2] - a[2]) * f + lz * des[q]};
            }
            out.add(pts);
        }
        return out;
    }

    /**
     * Euclidean distance between two 3D points.
     */
    private static double dist(double[] a, double[] b) {
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }
}
