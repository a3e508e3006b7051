package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers that turn one effect entry into render primitives appended to a caller-owned
 * list.
 */
public final class TfFx {

    static final double[] CIMA = {0.0, 1.0, 0.0};
    static final double[] BRANCO = {1.0, 1.0, 1.0};

    /**
     * The shorter constructors leave luzCorpo as NaN and olho null. A null olho disables both the
     * near-eye shard fade and the rim pass.
     */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
                      boolean ocultarClaroes, double luzCorpo, double[] olho) {
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    /**
     * Each row is {width multiplier on lg, alpha multiplier}. Adding a row draws one more rim
     * layer per silhouette edge.
     */
    static final double[][] ARO_CAMADAS = {{1.6, 0.5}};

    /**
     * Side normals in the box frame (ex, ez): +ez, -ez, +ex, -ex. The middle component is never
     * read. The row index also feeds the seeds, so reordering rows changes every pattern.
     */
    static final double[][] LADOS_CASCA = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}};
    static final double[] RACHA_PADRAO = {1.0, 0.56, 0.82};

    /**
     * A NaN fora means "use the effect default", with hair boxes getting 1.2 times that default.
     */
    record CaixaCasca(double[] b, double[] t, double[] ex, double[] ez, double hx, double hz, String tipo, boolean cabeca, double fora) {
        CaixaCasca(double[] b, double[] t, double[] ex, double[] ez, double hx, double hz, String tipo, boolean cabeca) {
            this(b, t, ex, ez, hx, hz, tipo, cabeca, Double.NaN);
        }
    }

    record QuadroCasca(double phv, double thv, double[] leste, double[] norte, Elipsoide E) {}

    /**
     * pol holds in-plane vertices {x, y, marker}. The marker is -1..-4 for the rectangle's own
     * edges, or the seed index of the neighbour across that edge.
     */
    record PecaCasca(List<double[]> pol, double[][] p3, double[] m, double q, double tr, int id, double tom) {}

    record FioCasca(double[] lo, double[] hi, double tc, double t0, double t1, double[] nF, boolean grossa) {}

    record EstouroCasca(PecaCasca pc, double[] nF, QuadroCasca Q, double tau) {}

    /**
     * Each box side is tiled into jittered cells. Each cell stays intact until its release time
     * tr, then flies as shards for voo, then is gone. Cracks along shared edges lead up to the
     * release.
     */
    static void cascaCorpo(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        final double s = escala(ctx);
        final double h = alturaCorpo(ctx);
        final double A = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.15), par(e, "sai", 0.2));
        // Below this envelope nothing is emitted at all, including cracks, rim and halo.
        if (A <= 0.005) return;

        final double RB = 24.0 * s;
        final double dy = elevacaoCorpo(ctx);
        final double u = fracao(tl, dur);
        final double[] aura = auraAlvo(ctx);
        final double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(aura, BRANCO, 0.4));
        final double[] luz = corDe(e.get("corLuz"), ctx, TfBase.V.lerp(BRANCO, aura, 0.25));
        final double[] racha = corDe(e.get("corRacha"), ctx, RACHA_PADRAO);
        final double[] cL = corDe(e.get("corLasca"), ctx, TfBase.V.lerp(aura, BRANCO, 0.45));
        final double[] luzL = TfBase.V.lerp(cL, BRANCO, 0.35);
        final JsonElement eCab = e.get("corCabelo");
        final double[] corFio = eCab != null && !eCab.isJsonNull() ? corDe(eCab, ctx, cor) : cor;
        final double br = clamp(parU(e, "brilho", n(0.6), u), 0.0, 1.0);
        final double vidro = clamp(parU(e, "vidro", n(0.82), u), 0.0, 1.0);
        // A shell with vidro at or above 0.999 is drawn at alpha 1 whatever the envelope A is.
        final boolean solida = vidro >= 0.999;
        final TravessiaFx.Lote lote = solida ? TravessiaFx.Lote.PLACA : TravessiaFx.Lote.PLACA_VIDRO;
        final double alfaP = solida ? 1.0 : vidro * A;

        final double forma = Math.max(0.0, par(e, "forma", 0.5));

        final JsonElement desc = parE(e, "descasca", l(0.0, 0.45, 1.0, 0.95));
        final JsonElement descBracos = parE(e, "descascaBracos", null);
        final JsonElement curvaRacha = parE(e, "rachaCurva", null);
        final double espalha = par(e, "espalha", 0.03);
        final double tRacha = Math.max(0.01, par(e, "racha", 0.7));
        final double voo = Math.max(0.05, par(e, "voo", 1.0));
        final double afasta = par(e, "afasta", 0.6) * s;
        final double sobe = par(e, "sobe", 0.5) * s;
        // Converts degrees to radians.
        final double giro = par(e, "giro", 400.0) * 0.017453292519943295;
        final double tam = Math.max(0.03, par(e, "placa", 0.16)) * Math.max(s, h / 1.8);

        final double fora = par(e, "fora", 0.035) * s;

        final double faceta = par(e, "faceta", 0.07);
        final double halo = par(e, "halo", 0.16);

        final double gradiente = par(e, "gradiente", 0.0);

        // The shard count per burst is scaled by particle density, then clamped to 1..6.
        int nL = (int) clamp(roundJs(par(e, "lascas", 3.0) * fatorParticulas(ctx)), 1.0, 6.0);
        final boolean estouraCabeca = cabecaEstoura(e);
        final boolean quinas = parV(e, "quinas", false);
        final boolean tudoInvisivel = parV(e, "invisivel", false);

        final int sem = semente(ctx, 13261984, e);
        final List<CaixaCasca> caixas = caixasCasca(e, ctx);
        final double ergue = 0.005 * s;
        final double[] cr = TfBase.V.lerp(racha, BRANCO, 0.6);
        final double[] cq = TfBase.V.lerp(luz, BRANCO, 0.5);
        final List<EstouroCasca> estouros = new ArrayList<>();
        final List<FioCasca> fios = new ArrayList<>();
        final double[] inteiras = new double[caixas.size()];

        CelulaCasca celA = new CelulaCasca(), celB = new CelulaCasca(), celC = new CelulaCasca(), celD = new CelulaCasca();
        for (int ci = 0; ci < caixas.size(); ci++) {
            CaixaCasca K = caixas.get(ci);
            final boolean fioK = "cabelo".equals(K.tipo());
            // Non-hair sides extend 0.004*s past both ends of the box axis.
            final double lab = fioK ? 0.0 : 0.004 * s;
            final double[] w0 = TfBase.V.norm(TfBase.V.sub(K.t(), K.b()));
            final double[] bF = TfBase.V.sub(K.b(), TfBase.V.mul(w0, lab));
            final double[] Ew = TfBase.V.add(TfBase.V.sub(K.t(), K.b()), TfBase.V.mul(w0, 2.0 * lab));
            final double L = TfBase.V.len(Ew);
            final double foraK = !Double.isNaN(K.fora()) ? K.fora() : fioK ? 1.2 * fora : fora;
            final double[] corK = fioK ? corFio : cor;
            final boolean invisivel = tudoInvisivel || (K.cabeca() && estouraCabeca);
            final JsonElement dK = "braco".equals(K.tipo()) && descBracos != null ? descBracos : desc;
            int nInteiras = 0, nTodas = 0;

            for (int li = 0; li < 4; li++) {
                final double[] ln = LADOS_CASCA[li];
                // For ln=(0,0,1) this gives ev=ex and nrm=ez. For ln=(1,0,0) it gives ev=-ez and
                // nrm=ex. hw is the half-width across the side and hn the distance out to it, both
                // including foraK.
                final double phn = Math.atan2(ln[0], ln[2]);
                final double cv = Math.cos(phn), sv = -Math.sin(phn);
                final double[] nrm = TfBase.V.add(TfBase.V.mul(K.ex(), ln[0]), TfBase.V.mul(K.ez(), ln[2]));
                final double[] ev = TfBase.V.add(TfBase.V.mul(K.ex(), cv), TfBase.V.mul(K.ez(), sv));
                final double hw = Math.abs(cv) * K.hx() + Math.abs(sv) * K.hz() + foraK;
                final double hn = Math.abs(ln[0]) * K.hx() + Math.abs(ln[2]) * K.hz() + foraK;
                final double W = 2.0 * hw;
                final double[] nF = TfBase.V.norm(TfBase.V.cross(ev, Ew));
                final QuadroCasca Q = quadroCasca(nF, RB);
                // For example, W=0.5 and tam=0.16 give 3 columns. There is always at least one
                // cell, and hair uses a single cell per side.
                final int nu = fioK ? 1 : (int) Math.max(1, roundJs(W / tam));
                final int nw = fioK ? 1 : (int) Math.max(1, roundJs(L / tam));
                final TfBase.Sorteio rf = sorteioItem(sem, ci * 8 + li, 0);
                double[] sx = new double[nu * nw], sy = new double[nu * nw];
                for (int j = 0; j < nw; j++) {
                    for (int i = 0; i < nu; i++) {
                        final int k = j * nu + i;
                        // A jitter of ±0.36 keeps each seed between 0.14 and 0.86 of its own grid
                        // cell. That is why clipping only looks at seeds within two cells.
                        sx[k] = (i + 0.5 + rf.entre(-1, 1) * 0.36) * W / nu;
                        sy[k] = (j + 0.5 + rf.entre(-1, 1) * 0.36) * L / nw;
                    }
                }

                final List<PecaCasca> pecas = new ArrayList<>(sx.length);
                for (int k = 0; k < sx.length; k++) {
                    final int ik = k % nu, jk = (k - ik) / nu;

                    // Cells are skipped only when the whole shell is invisible, and never on a
                    // single-cell side.
                    if (tudoInvisivel && sx.length > 1
                            && foraDoEstouro(celC, celD, sx, sy, k, ik, jk, nu, nw, W, L, bF, Ew, nrm, hn, ev, hw,
                            dy, h, dK, espalha,
                            sorteioItem(sem, ci * 100000 + li * 10000 + k, 1).entre(-1, 1), dur, tl, voo))
                        continue;
                    // Each cell starts as the full W×L rectangle. The r slots mark its four edges
                    // before clipping replaces them with neighbour indices.
                    CelulaCasca A0 = celA, B0 = celB;
                    A0.x[0] = 0; A0.y[0] = 0; A0.r[0] = -1;
                    A0.x[1] = W; A0.y[1] = 0; A0.r[1] = -2;
                    A0.x[2] = W; A0.y[2] = L; A0.r[2] = -3;
                    A0.x[3] = 0; A0.y[3] = L; A0.r[3] = -4;
                    int nv = 4;
                    // Clip the cell against the bisector with each nearby seed.
                    for (int jj = Math.max(0, jk - 2); jj <= Math.min(nw - 1, jk + 2); jj++) {
                        for (int ii = Math.max(0, ik - 2); ii <= Math.min(nu - 1, ik + 2); ii++) {
                            final int o = jj * nu + ii;
                            // A cell with fewer than 3 vertices is left as is. A negative clip
                            // result keeps the previous polygon.
                            if (o == k || nv < 3) continue;
                            // The output buffer needs room for up to twice the input vertices. A0
                            // and B0 swap after every successful clip.
                            B0.cabe(2 * nv);
                            final int nn = cortaCascaV(A0, nv, B0, (sx[k] + sx[o]) / 2, (sy[k] + sy[o]) / 2, sx[o] - sx[k],
                                    sy[o] - sy[k], o);
                            if (nn >= 0) {
                                nv = nn;
                                CelulaCasca t = A0;
                                A0 = B0;
                                B0 = t;
                            }
                        }
                    }
                    // Vertices are copied out because celA and celB are reused for every cell.
                    final List<double[]> pol = new ArrayList<>(nv);
                    final double[][] p3 = new double[nv][];
                    double m0 = 0, m1 = 0, m2 = 0;
                    for (int v = 0; v < nv; v++) {
                        pol.add(new double[]{A0.x[v], A0.y[v], A0.r[v]});
                        // fx maps [0, W] to [-hw, hw], so the cell is centred on the side's width.
                        final double fy = A0.y[v] / L, fx = A0.x[v] - hw;
                        final double[] p = {bF[0] + Ew[0] * fy + nrm[0] * hn + ev[0] * fx,
                                bF[1] + Ew[1] * fy + nrm[1] * hn + ev[1] * fx,
                                bF[2] + Ew[2] * fy + nrm[2] * hn + ev[2] * fx};
                        p3[v] = p;
                        m0 += p[0];
                        m1 += p[1];
                        m2 += p[2];
                    }
                    final double km = 1.0 / Math.max(1, p3.length);
                    final double[] m = {m0 * km, m1 * km, m2 * km};
                    // This id stays unique only while k < 10000, that is nu*nw below 10000.
                    final int idc = ci * 100000 + li * 10000 + k;

                    final TfBase.Sorteio rc = sorteioItem(sem, idc, 1);
                    // q is the centroid height above dy as a fraction of h, clamped to 0..1. It
                    // drives release timing, shading gradient and growth.
                    final double q = clamp((m[1] - dy) / h, 0.0, 1.0);
                    final double r = rc.entre(-1, 1);
                    // With faceta 0.07 the shade varies 0.93..1.07. With gradiente 0.2 the top
                    // gets ×1.1 and the bottom ×0.9.
                    final double tom = (1.0 + faceta * rc.entre(-1, 1)) * (1.0 + gradiente * (q - 0.5));
                    pecas.add(new PecaCasca(pol, p3, m, q, (valorU(dK, q) + espalha * r) * dur, idc, tom));
                }

                // Indexes in pecas equal seed indexes here. Cells are only ever skipped when
                // tudoInvisivel is set, which also makes invisivel true.
                if (!invisivel) {
                    for (int k = 0; k < pecas.size(); k++) {
                        final PecaCasca pk = pecas.get(k);
                        final List<double[]> pol = pk.pol();
                        for (int v = 0; v < pol.size(); v++) {
                            final double o = pol.get(v)[2];
                            // Each shared edge is emitted once, from the lower-indexed piece.
                            // Outer rectangle edges, with negative markers, are skipped.
                            if (o <= k || o >= pecas.size())
                                continue;
                            final PecaCasca po = pecas.get((int) o);
                            final double[] a = pk.p3()[v];
                            // The marker stored on vertex v is treated as belonging to the edge
                            // from v to v+1.
                            final double[] b = pk.p3()[(v + 1) % pol.size()];
                            final double t0 = Math.min(pk.tr(), po.tr());
                            final double t1 = Math.max(pk.tr(), po.tr());
                            // Crack seeds collide if a cell has 16 or more vertices.
                            final TfBase.Sorteio rr = sorteioItem(sem, ci * 100000 + li * 10000 + k * 16 + v, 3);
                            final boolean grossa = rr.next() < 0.55;
                            final double[] lo = a[1] <= b[1] ? a : b, hi = a[1] <= b[1] ? b : a;
                            final double qm = clamp(((a[1] + b[1]) / 2 - dy) / h, 0.0, 1.0);
                            final double rv = rr.entre(-1, 1);
                            // Without rachaCurva, t0=1.0 and tRacha=0.7 give tc=0.3 for a thick
                            // crack and 0.75 for a thin one. tc is first capped at 0.05 before t0,
                            // then thin cracks start 0.45 later.
                            final double tc = Math.min(curvaRacha != null
                                    ? (valorU(curvaRacha, qm) + 0.5 * espalha * rv) * dur
                                    : t0 - tRacha, t0 - 0.05) + (grossa ? 0.0 : 0.45);
                            fios.add(new FioCasca(lo, hi, tc, t0, t1, nF, grossa));
                        }
                    }
                }

                if (quinas && !invisivel) {
                    // The growth ramp argument goes from 0 to 1 between tl = q*forma*0.6 and
                    // q*forma, so lower parts form first. A forma of 0 disables growth.
                    final double g0 = forma > 0
                            ? ease((tl - clamp((K.b()[1] - dy) / h, 0.0, 1.0) * forma * 0.6) / (forma * 0.4)) : 1.0;
                    final double[] pInicio = TfBase.V.add(TfBase.V.add(bF, TfBase.V.mul(nrm, hn)),
                            TfBase.V.mul(ev, -hw));
                    final double[] pFim = TfBase.V.add(TfBase.V.add(TfBase.V.add(bF, Ew), TfBase.V.mul(nrm, hn)),
                            TfBase.V.mul(ev, -hw));
                    final double[][] pts = {TfBase.V.add(pInicio, TfBase.V.mul(nF, ergue)),
                            TfBase.V.add(pFim, TfBase.V.mul(nF, ergue))};
                    if (g0 > 0.01) {
                        fita(out, TravessiaFx.Lote.GLOW, pts, 0.060 * s, Math.min(1.0, 0.55 * g0 * A), luz);
                        fita(out, TravessiaFx.Lote.NUCLEO, pts, 0.014 * s, Math.min(1.0, 0.80 * g0 * A), cq);
                    }
                }

                // tau < 0 means intact, 0 <= tau < voo means flying, and tau >= voo means gone.
                // Every piece counts toward nTodas.
                for (PecaCasca pc : pecas) {
                    final double tau = tl - pc.tr();
                    nTodas++;
                    if (tau >= voo)
                        continue;
                    if (tau >= 0) {
                        estouros.add(new EstouroCasca(pc, nF, Q, tau));
                        continue;
                    }
                    nInteiras++;
                    // Invisible pieces still count as intact and still burst; only their intact
                    // plate is hidden.
                    if (invisivel) continue;

                    final double gF = forma > 0 ? ease((tl - pc.q() * forma * 0.6) / (forma * 0.4)) : 1.0;
                    if (gF <= 0.01) continue;
                    final double[][] pts = new double[pc.p3().length][];
                    final double[] pm = pc.m();
                    final double[] le = Q.leste(), no = Q.norte();
                    for (int v = 0; v < pts.length; v++) {
                        final double[] pv = pc.p3()[v];
                        // The intact plate is shrunk toward its centroid by gF, then projected
                        // onto the side frame's leste/norte.
                        final double d0 = (pv[0] - pm[0]) * gF, d1 = (pv[1] - pm[1]) * gF, d2 = (pv[2] - pm[2]) * gF;
                        pts[v] = new double[]{d0 * le[0] + d1 * le[1] + d2 * le[2],
                                d0 * no[0] + d1 * no[1] + d2 * no[2]};
                    }
                    poligonoCasca(out, lote, pc.m(), Q.phv(), Q.thv(), pts, RB,
                            new double[]{Math.min(1, corK[0] * pc.tom()), Math.min(1, corK[1] * pc.tom()),
                                    Math.min(1, corK[2] * pc.tom())},
                            luz, br, alfaP, Q.E());
                }
            }

            if (!invisivel) {
                final double[] w = TfBase.V.mul(Ew, 1.0 / L);
                final double wx = 2.0 * (K.hx() + foraK), wz = 2.0 * (K.hz() + foraK);
                // The caps' axes are ordered by which of ex and ez is more vertical.
                final boolean deita = Math.abs(K.ex()[1]) < Math.abs(K.ez()[1]);
                final double qT = clamp((K.t()[1] - dy) / h, 0.0, 1.0);
                final double qB = clamp((K.b()[1] - dy) / h, 0.0, 1.0);
                final double gT = forma > 0 ? ease((tl - qT * forma * 0.6) / (forma * 0.4)) : 1.0;
                final double gB = forma > 0 ? ease((tl - qB * forma * 0.6) / (forma * 0.4)) : 1.0;
                tampaCasca(out, lote, K.t(), deita ? K.ex() : K.ez(), deita ? K.ez() : K.ex(), w,
                        deita ? wx : wz, deita ? wz : wx, (valorU(dK, qT) + espalha * 0.0) * dur, tl, RB, corK, luz, br,
                        alfaP, gT);
                tampaCasca(out, lote, K.b(), deita ? K.ex() : K.ez(), deita ? K.ez() : K.ex(),
                        TfBase.V.mul(w, -1.0), deita ? wx : wz, deita ? wz : wx, (valorU(dK, qB) + espalha * 0.0) * dur,
                        tl, RB, corK, luz, br, alfaP, gB);
            }
            // This is the fraction of pieces still intact, in 0..1, and it fades the rim and halo.
            // It is 0 when the shell is fully invisible or the box has no pieces.
            inteiras[ci] = tudoInvisivel ? 0.0 : (nTodas > 0 ? (double) nInteiras / nTodas : 0.0);
        }

        // A crack shows from tc until its later piece leaves at t1. It grows from lo toward hi
        // over 0.30 time units and is 1.35× brighter once the first piece is off.
        for (FioCasca f : fios) {
            if (tl < f.tc() || tl >= f.t1()) continue;
            final double ic = ease((tl - f.tc()) / 0.30);
            final double forte = tl >= f.t0() ? 1.35 : 1.0;
            final double fina = f.grossa() ? 1.0 : 0.7;
            final double[][] pts = {TfBase.V.add(f.lo(), TfBase.V.mul(f.nF(), ergue)),
                    TfBase.V.add(TfBase.V.lerp(f.lo(), f.hi(), ic), TfBase.V.mul(f.nF(), ergue))};
            if (f.grossa())
                fita(out, TravessiaFx.Lote.GLOW, pts, 0.034 * s, Math.min(1.0, 0.50 * forte * A), racha);
            fita(out, TravessiaFx.Lote.NUCLEO, pts, 0.0065 * s * fina, Math.min(1.0, forte * A), cr);
        }

        // This caps total shards near 600. For example, 250 bursts × 3 = 750, so each burst gets
        // floor(600/250) = 2.
        final int nLe = estouros.size() * nL > 600
                ? (int) Math.max(1.0, Math.floor(600.0 / Math.max(1, estouros.size()))) : nL;
        int nEstrelas = 0, nBrilhos = 0;
        final double[] olhoL = ctx.olho();
        for (EstouroCasca es : estouros) {
            final PecaCasca pc = es.pc();
            final double[] nF = es.nF();
            final QuadroCasca Q = es.Q();
            final double tau = es.tau(), k1 = tau / voo;
            final TfBase.Sorteio rl = sorteioItem(sem, pc.id(), 2);

            // A flash lasts the first 0.16 of flight, with at most 48 per call.
            if (tau < 0.16 && nBrilhos < 48) {
                nBrilhos++;
                sprite(out, TravessiaFx.Lote.BRILHO, TfBase.V.add(pc.m(), TfBase.V.mul(nF, 0.03 * s)), 1.6 * tam,
                        luzL, Math.min(1.0, 0.6 * (1.0 - tau / 0.16) * A));
            }
            // Shards fade over the last 55% of their flight.
            final double g = 1.0 - ease((k1 - 0.45) / 0.55);
            if (g <= 0.01) continue;

            final double[][] base = new double[pc.p3().length][];
            for (int v = 0; v < base.length; v++) {
                final double[] d = TfBase.V.sub(pc.p3()[v], pc.m());
                base[v] = new double[]{TfBase.V.dot(d, Q.leste()), TfBase.V.dot(d, Q.norte())};
            }
            final List<double[][]> lascas = lascasCasca(base, nLe, rl);
            // Shard colour moves from luzL to cL over the first 0.18 of flight.
            final double[] cLas = TfBase.V.lerp(luzL, cL, ease(clamp(tau / 0.18, 0, 1)));

            for (int j = 0; j < lascas.size(); j++) {
                final double[][] p2 = lascas.get(j);
                double c0 = 0, c1 = 0;
                for (double[] p : p2) {
                    c0 += p[0];
                    c1 += p[1];
                }
                c0 /= p2.length;
                c1 /= p2.length;
                // These six draws per shard come in a fixed order from one stream. Reordering them
                // changes every shard's motion.
                final double ra = rl.entre(0.5, 1.5), rs = rl.entre(0.4, 1.6);
                final double rlat = rl.entre(-1, 1), ry = rl.entre(-1, 1), rp = rl.entre(-1, 1), rr = rl.entre(-1, 1);
                final double[] o0 = TfBase.V.add(TfBase.V.mul(Q.leste(), c0), TfBase.V.mul(Q.norte(), c1));
                final double[] dir = TfBase.V.norm(TfBase.V.add(o0, TfBase.V.mul(nF, 0.02 * s)));
                final double[] P = TfBase.V.add(TfBase.V.add(TfBase.V.add(TfBase.V.add(pc.m(), o0),
                                TfBase.V.mul(nF, afasta * ra * eout(k1))), TfBase.V.mul(CIMA, sobe * rs * k1)),
                        TfBase.V.mul(dir, 0.5 * afasta * Math.abs(rlat) * eout(k1)));
                // The shard spins with yaw about norte, pitch bounded to ±1.1 rad, and roll in its
                // own plane.
                final double gy = ry * giro * tau;
                final double gp = clamp(rp * 1.0 * Math.sin(giro * tau * 0.5), -1.1, 1.1);
                final double gr = rr * giro * tau * 0.6;
                final double[] leste1 = giraCasca(Q.leste(), Q.norte(), gy);
                final double[] n1 = giraCasca(giraCasca(nF, Q.norte(), gy), leste1, gp);
                final QuadroCasca Q1 = quadroCasca(n1, RB);
                // The ramp argument is 0 at 2*tam from the eye and 1 at 4.5*tam, so shards close
                // to the eye fade out. Without an eye it is always 1.
                final double kLente = olhoL == null ? 1.0
                        : ease((TfBase.hypot(P[0] - olhoL[0], P[1] - olhoL[1], P[2] - olhoL[2]) / tam - 2.0) / 2.5);
                if (kLente <= 0.02) continue;

                // A shard shrinks by up to 65% over its flight.
                final double esc = (1.0 - 0.65 * ease(k1)) * kLente;
                final double cg = Math.cos(gr), sg = Math.sin(gr);
                final double[][] pts = new double[p2.length][];
                for (int v = 0; v < p2.length; v++) {
                    final double d0 = (p2[v][0] - c0) * esc, d1 = (p2[v][1] - c1) * esc;
                    final double[] w = giraCasca(
                            giraCasca(TfBase.V.add(TfBase.V.mul(Q.leste(), d0 * cg - d1 * sg),
                                    TfBase.V.mul(Q.norte(), d0 * sg + d1 * cg)), Q.norte(), gy), leste1, gp);
                    pts[v] = new double[]{TfBase.V.dot(w, Q1.leste()), TfBase.V.dot(w, Q1.norte())};
                }
                poligonoCasca(out, solida ? TravessiaFx.Lote.PLACA : TravessiaFx.Lote.PLACA_VIDRO, P, Q1.phv(),
                        Q1.thv(), pts, RB, cLas, luzL, 0.85,
                        solida ? 1.0 : Math.min(1.0, (0.55 + 0.45 * vidro) * g * A), Q1.E());

                // Only the first shard of a burst leaves a star, after 55% of its flight, with at
                // most 80 per call.
                if (k1 > 0.55 && j == 0 && nEstrelas < 80) {
                    nEstrelas++;
                    sprite(out, TravessiaFx.Lote.ESTRELA, P, 0.9 * tam * (1.0 - k1), luzL,
                            Math.min(1.0, 2.0 * (1.0 - k1) * A));
                }
            }
        }

        final double aro = clamp(parU(e, "aro", n(0.0), u), 0.0, 2.0);
        final double[] olho = ctx.olho();
        if (aro > 0.0 && olho != null) {
            final double larg = par(e, "aroLarg", 0.07) * s;
            final double[] ca = corDe(e.get("corAro"), ctx, luz);
            for (int ci = 0; ci < caixas.size(); ci++) {
                final CaixaCasca K = caixas.get(ci);
                // The rim needs the box more than half intact and is never drawn on "outro" boxes.
                if (inteiras[ci] <= 0.5 || "outro".equals(K.tipo())) continue;
                final boolean fio = "cabelo".equals(K.tipo());
                final double foraK = !Double.isNaN(K.fora()) ? K.fora() : fio ? 1.2 * fora : fora;
                final double[] w = TfBase.V.norm(TfBase.V.sub(K.t(), K.b()));
                final double[] c = TfBase.V.lerp(K.b(), K.t(), 0.5);
                final double[][] eixos = {TfBase.V.mul(K.ex(), K.hx() + foraK),
                        TfBase.V.mul(w, 0.5 * TfBase.V.len(TfBase.V.sub(K.t(), K.b()))),
                        TfBase.V.mul(K.ez(), K.hz() + foraK)};
                // The width is capped by the box's smaller half-extent so thin boxes keep a thin
                // rim.
                final double lg = Math.min(larg, 0.75 * Math.min(K.hx(), K.hz()) + foraK);
                for (int i = 0; i < 3; i++)
                    for (int j = i + 1; j < 3; j++)
                        for (int si = -1; si <= 1; si += 2)
                            for (int sj = -1; sj <= 1; sj += 2) {
                                // fi is true when the eye lies outside face i on side si. An edge
                                // is a silhouette edge only when exactly one of its two faces is
                                // visible.
                                final boolean fi = TfBase.V.dot(TfBase.V.mul(eixos[i], si),
                                        TfBase.V.sub(olho, TfBase.V.add(c, TfBase.V.mul(eixos[i], si)))) > 0.0;
                                final boolean fj = TfBase.V.dot(TfBase.V.mul(eixos[j], sj),
                                        TfBase.V.sub(olho, TfBase.V.add(c, TfBase.V.mul(eixos[j], sj)))) > 0.0;
                                // End faces on axis 1 count only where pontaLivre allows them.
                                // Hair boxes never use end faces.
                                if (fi == fj
                                        || (i == 1 && !pontaLivre(K.tipo(), si))
                                        || (j == 1 && !pontaLivre(K.tipo(), sj))
                                        || (fio && (i == 1 || j == 1)))
                                    continue;
                                // kf is the visible face, ko the hidden one, and k the axis the
                                // edge runs along. The strip spans the whole edge, ±eixos[k].
                                final int kf = fi ? i : j, sf = fi ? si : sj, ko = fi ? j : i, so = fi ? sj : si;
                                final int k = 3 - i - j;
                                final double[] aresta = TfBase.V.add(TfBase.V.add(c, TfBase.V.mul(eixos[i], si)),
                                        TfBase.V.mul(eixos[j], sj));
                                final double[] dKo = TfBase.V.norm(eixos[ko]);
                                final double[] nKf = TfBase.V.mul(TfBase.V.norm(eixos[kf]), sf * ergue);
                                for (int m = 0; m < ARO_CAMADAS.length; m++) {
                                    final double lm = ARO_CAMADAS[m][0] * lg;
                                    // The strip is shifted onto the visible face by max(0.15lg,
                                    // 0.30lm), which is 0.48lg for the 1.6 layer, and raised by
                                    // ergue.
                                    final double[] meio = TfBase.V.add(aresta, TfBase.V.add(
                                            TfBase.V.mul(dKo, -so * Math.max(0.15 * lg, 0.30 * lm)), nKf));
                                    fita(out, TravessiaFx.Lote.GLOW,
                                            new double[][]{TfBase.V.sub(meio, eixos[k]), TfBase.V.add(meio, eixos[k])},
                                            lm, Math.min(1, ARO_CAMADAS[m][1] * (fio ? 0.6 : 1.0) * aro * inteiras[ci] * A), ca);
                                }
                            }
            }
        }

        for (int ci = 0; ci < caixas.size(); ci++) {
            final CaixaCasca K = caixas.get(ci);
            final double f = inteiras[ci];
            // Hair boxes get no halo. The halo size is (length + 2*max half-extent) × 1.5.
            if (f <= 0.01 || halo <= 0.0 || "cabelo".equals(K.tipo())) continue;
            sprite(out, TravessiaFx.Lote.BRILHO, TfBase.V.lerp(K.b(), K.t(), 0.5),
                    (TfBase.V.len(TfBase.V.sub(K.t(), K.b())) + 2.0 * Math.max(K.hx(), K.hz())) * 1.5, luz,
                    Math.min(1.0, halo * f * A));
        }
    }

    /**
     * Scratch polygon buffers for cell clipping, reused across cells. They start at 32 slots.
     */
    static final class CelulaCasca {
        double[] x = new double[32], y = new double[32], r = new double[32], f = new double[32];

        void cabe(int n) {
            if (x.length < n) {
                // Capacity at least doubles. x, y and r keep their contents, but f is replaced
                // with a zeroed array and must not be relied on across a call.
                int c = Math.max(n, 2 * x.length);
                x = Arrays.copyOf(x, c);
                y = Arrays.copyOf(y, c);
                r = Arrays.copyOf(r, c);
                f = new double[c];
            }
        }
    }
}
