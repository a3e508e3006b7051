package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static. CIMA and BRANCO go straight into output primitives, so writing into them
 * would change every later use.
 */
public final class TfFx {

    /**
     * Golden angle in radians, π(3−√5) ≈ 2.39996. The streaks use it as the azimuth step so their
     * directions spread evenly over a sphere.
     */
    static final double OURO = Math.PI * (3 - Math.sqrt(5));
    static final double[] CIMA = { 0, 1, 0 };
    static final double[] BRANCO = { 1, 1, 1 };

    /**
     * The shorter constructors default luzCorpo to NaN and olho to null.
     */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
            boolean ocultarClaroes, double luzCorpo, double[] olho) {
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
                boolean ocultarClaroes) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }

        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas,
                boolean ocultarClaroes, double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    record PaletaGalaxia(double[] miolo, double[] meio, double[] borda, double[] poeira, double[][] tons) {
    }

    /**
     * Disk frame. em maps polar (rho, th) and height dz along N to world: C + A·ρcosθ + Bv·ρsinθ +
     * N·dz. Example: rho=2, th=0, dz=0 gives C+2A.
     */
    private record DiscoGalaxia(double[] C, double[] A, double[] Bv, double[] N) {
        double[] em(double rho, double th, double dz) {
            double cr = Math.cos(th) * rho, sr = Math.sin(th) * rho;
            return new double[] { C[0] + (A[0] * cr + Bv[0] * sr + N[0] * dz),
                    C[1] + (A[1] * cr + Bv[1] * sr + N[1] * dz), C[2] + (A[2] * cr + Bv[2] * sr + N[2] * dz) };
        }
    }

    /**
     * The loops read these tables at indices 0 through N inclusive (120, 24, 40, 32, 18). Each
     * table must cover N+1 entries, and N must match its loop bound.
     */
    static final double[] GX_REDEMOINHO = tabelaQ(120, q -> StrictMath.pow(Math.sin(Math.PI * (q / 120.0)), 0.8));
    static final double[] GX_BANDA = tabelaQ(24, q -> Math.sin(Math.PI * q / 24.0));
    static final double[] GX_POEIRA = tabelaQ(40, q -> StrictMath.pow(Math.sin(Math.PI * (q / 40.0)), 0.8));
    static final double[] GX_FIO = tabelaQ(32, q -> StrictMath.pow(Math.sin(Math.PI * (q / 32.0)), 0.7));
    static final double[] GX_ARCO = tabelaQ(18, q -> StrictMath.pow(q / 18.0, 1.3));

    /**
     * Growable double buffer starting at 8 and doubling when full. array() returns a copy trimmed
     * to n.
     */
    static final class Lista {
        private double[] a = new double[8];
        private int n;

        void add(double v) {
            if (n == a.length)
                a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        double[] array() {
            return Arrays.copyOf(a, n);
        }
    }

    // ---- AURA GALAXIA -----------------------------------------------------
    //
    // Galáxia espiral em volta do corpo: nuvens, tufos, redemoinhos, bandas,
    // faixas de poeira, fios, arcos, motas e estrelas sobre um disco inclinado;
    // depois contrai ao centro e explode numa onda com riscos.
    static void galaxiaAura(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double u = fracao(tl, dur);
        double fz = clamp(parU(e, "forca", n(1.0), u), 0, 1.5) * alfaDe(e, 1.0);
        double k0 = fz * envelope(tl, dur, par(e, "ent", 1.2), par(e, "sai", 1.0));
        // Nothing is emitted while the effect is faded in below 0.5%.
        if (k0 <= 0.005)
            return;

        // ==== Paleta: base do preset; cada cor pode ser trocada no efeito ====
        PaletaGalaxia P0 = GALAXIA.getOrDefault(TfJson.texto(e, "paleta", "dominado"), GALAXIA_DOMINADO);
        PaletaGalaxia P = new PaletaGalaxia(corDe(e.get("cor"), ctx, P0.miolo()),
                corDe(e.get("corMeio"), ctx, P0.meio()), corDe(e.get("corBorda"), ctx, P0.borda()),
                corDe(e.get("corPoeira"), ctx, P0.poeira()), P0.tons());
        double[][] TONS = tonsGalaxia(e, ctx, P0);
        int nT = TONS.length;

        // ==== Geometria: disco plano inclinado ====
        double Rb = clamp(parU(e, "raio", n(4.0), u), 0.5, 80) * s; // raio da nebulosa
        double[] C = { 0, par(e, "centro", 0.50) * h + elevacaoCorpo(ctx), 0 }; // centro do disco (% da altura)
        // Degrees to radians (π/180). Inclination is clamped to ±80° so the disk never stands
        // fully edge-on.
        double inc = clamp(par(e, "inclinacao", 18), -80, 80) * 0.017453292519943295D;
        double ru = par(e, "rumo", 0) * 0.017453292519943295D;
        // Tilt inc about the heading ru. inc=0 gives N=(0,1,0). A is horizontal and A·N=0, so A,
        // Bv=N×A and N form the disk frame used by DiscoGalaxia.
        double[] N = { Math.sin(ru) * Math.sin(inc), Math.cos(inc), Math.cos(ru) * Math.sin(inc) }; // normal
        double[] A = { Math.cos(ru), 0, -Math.sin(ru) }, Bv = TfBase.V.cross(N, A); // U/V
        DiscoGalaxia D1 = new DiscoGalaxia(C, A, Bv, N); // U/V projetados sobre o disco
        // nb stays a double, so b/nb and w/nw below are floating divisions.
        double nb = clamp(roundJs(par(e, "bracos", 3)), 1, 6);
        // giro is in turns per tl unit, converted to radians. A negative sentido flips every
        // spiral and spin.
        double voltas = par(e, "voltas", 1.1), om = par(e, "giro", 0.06) * 6.283185307179586,
                sentido = par(e, "sentido", 1) < 0 ? -1 : 1;
        double esp = Math.max(0, par(e, "espessura", 0.12)); // espessura relativa ao raio
        double dens = clamp(par(e, "densidade", 1), 0.25, 2);
        double kl = clamp(par(e, "luz", 1), 0, 2);
        double nuv = clamp(par(e, "nuvem", 1), 0, 1.5); // névoa/halo volumétrico
        double poe = clamp(par(e, "poeira", 1), 0, 1.5); // faixas escuras de poeira

        // Estados: contração (encolhe e acelera o giro) → explosão (onda + riscos)
        double dC = Math.max(0.2, par(e, "contraiDur", 1.2)), tC = par(e, "contrai", 2.0) * dur;
        // Contraction progress, 0 until tC and 1 after tC+dC. The 0.2 floor on dC keeps the
        // division finite.
        double pC = clamp((tl - tC) / dC, 0, 1);
        // Cubic ease-in, so the extra spin starts slowly and tops out at voltasContrai turns.
        double giroC = sentido * par(e, "voltasContrai", 0.9) * 6.283185307179586 * pC * pC * pC, dE = Math.max(0.3,
                par(e, "explodeDur", 1.6)), te = tl - par(e, "explode", 2.0) * dur;
        // −1 before the explosion starts, then 0..1 over dE. Every later test uses qE ≥ 0 to mean
        // "exploding".
        double qE = te >= 0 ? clamp(te / dE, 0, 1) : -1;
        // Escala do disco: encolhe ao ponto na contração e expande na explosão
        double sc = (1 - pC * pC) * (qE >= 0 ? 1 + 0.9 * eout(qE) : 1);
        double Rv = Rb * sc;
        // saída: a opacidade cai junto com a onda
        double apaga = qE >= 0 ? StrictMath.pow(1 - qE, 1.4) : 1;
        // Contração: a opacidade sobe conforme o disco encolhe e some no fim dela
        double kD = k0 * (pC > 0 ? (1 + 0.7 * pC) * (1 - ease((pC - 0.8) / 0.2)) : 1) * apaga;
        // Every layer adds rig, so they all turn together.
        double rig = sentido * om * tl + giroC; // fase de giro compartilhada
        int sem = semente(ctx, 27162, e);
        // Galáxias grandes ganham mais partículas e maiores
        double gG = Math.min(3, Math.sqrt(Math.max(1, Rb / (8 * s))));
        // Disk layers are skipped when faint or shrunk below 0.03. The core and explosion below
        // still run.
        if (kD > 0.005 && Rv > 0.03) {

            // ===== CAMADA -1 — ESPAÇO: discos de fundo sob a galáxia =====
            double kE = clamp(parU(e, "espaco", n(0.0), u), 0, 1) * Math.min(1, kD);
            if (kE > 0.004) {
                // no chão, os discos ficam deitados logo acima do piso
                boolean chaoE = ctx.cena.noChao();
                // On the ground the discs lie flat at height yE instead of following the tilted
                // disk.
                double[] nE = chaoE ? CIMA : N;
                double yE = 0.035 + 0.25 * s;
                double[] p = D1.em(0, 0, 0);
                if (chaoE) {
                    p = new double[] { p[0], yE, p[2] };
                }
                disco(out, TravessiaFx.Lote.DISCO, p, nE, 0.36 * Rv, P.poeira(), 0.92 * kE);
                for (int i = 0; i < 7; i++) {
                    double[] p1 = D1.em(0.4 * Rv, i / 7.0 * 6.283185307179586 + 0.5 * rig, 0);
                    if (chaoE) {
                        p1 = new double[] { p1[0], yE, p1[2] };
                    }
                    disco(out, TravessiaFx.Lote.DISCO, p1, nE, 0.32 * Rv, TfBase.V.lerp(P.poeira(), TONS[i % nT], 0.06),
                            0.92 * kE);
                }
                for (int i = 0; i < 11; i++) {
                    double[] p1 = D1.em(0.82 * Rv, (i + 0.5) / 11.0 * 6.283185307179586 + 0.5 * rig, 0);
                    if (chaoE) {
                        p1 = new double[] { p1[0], yE, p1[2] };
                    }
                    disco(out, TravessiaFx.Lote.DISCO, p1, nE, 0.42 * Rv,
                            TfBase.V.lerp(P.poeira(), TONS[(i + 1) % nT], 0.08), 0.92 * kE);
                }
            }

            // ===== CAMADA 0 — NEBULOSIDADE: nuvens ao longo dos braços =====
            double nm0 = nElementos(roundJs(9 * nuv * dens), ctx);
            // Each layer draws from its own seed, so changing one layer's counts does not
            // reshuffle the others.
            TfBase.Sorteio rn = TfBase.sorteio(TfBase.semear(sem, 211));
            if (nuv > 0.001)
                for (int b = 0; b < nb; b++)
                    for (int j = 0; j < roundJs(nm0 * 1.5); j++) { // corpo denso + véu entre os braços
                        boolean véu = j >= nm0;
                        double jj = véu ? j - nm0 : j, nj = véu ? Math.max(1, roundJs(nm0 * 0.5)) : nm0;
                        double f = 0.28 + 0.9 * (jj + rn.entre(0.15, 0.85)) / nj;
                        double dth = rn.entre(-0.14, 0.14) + (véu ? Math.PI / nb : 0);
                        double dz0 = (rn.entre(-1, 1) + rn.entre(-1, 1)) * 1.1 * esp * Rv
                                * (1.3 - 0.5 * Math.min(1, f));
                        double[] tom = TONS[(j * 7 + b * 3) % nT], tom2 = TONS[(j * 3 + b * 5 + 1) % nT];
                        double M = rn.entre(0.8, 1.2) * (0.16 + 0.2 * f) * Rv * (véu ? 1.25 : 1); // tamanho da nuvem
                        double ph = rn.next() * 6.283185307179586;
                        double resp = 0.88 + 0.12 * Math.sin(0.45 * tl + ph); // respiração lenta da cobertura
                        double cob = nuv * kD * perfilNuvem(f) * resp * (véu ? 0.4 : 1);
                        double th = noBraco(b, f, dth, nb, rig, sentido, om, tl, voltas);
                        double[] ct = D1.em(Rv * f, th, dz0);
                        double[] tg = TfBase.V.norm(TfBase.V.sub(
                                D1.em(Rv * (f + 0.02), noBraco(b, f + 0.02, dth, nb, rig, sentido, om, tl, voltas), dz0),
                                ct)); // tangente do braço
                        double[] rd = TfBase.V.norm(TfBase.V.sub(ct, TfBase.V.add(C, TfBase.V.mul(N, dz0))));
                        if (cob <= 0.004) {
                            // consome os sorteios da nuvem para manter a sequência estável
                            for (int q = 0; q < 47; q++) {
                                rn.next();
                            }
                            continue;
                        }
                        double[] corpo = TfBase.V.lerp(corGalaxia(P, Math.min(1, f)),
                                TfBase.V.lerp(tom, tom2, 0.35), ease((f - 0.22) / 0.3));
                        for (int q = 0; q < 7; q++) {
                            double ox = rn.entre(-1, 1) * M, orr = rn.entre(-0.4, 0.4) * M,
                                    oy = rn.entre(-0.45, 0.45) * M;
                            double sz = rn.entre(0.55, 1) * 3.0 * M, esc = rn.entre(0.55, 0.90) * (véu ? 0.72 : 1);
                            double[] p = TfBase.V.add(ct,
                                    TfBase.V.add(TfBase.V.mul(tg, ox), TfBase.V.add(TfBase.V.mul(rd, orr),
                                            TfBase.V.mul(N, oy))));
                            sprite(out, TravessiaFx.Lote.HALO, p, sz, TfBase.V.mul(corpo, esc),
                                    Math.min(1, cob * 0.45));
                        }
                        for (int q = 0; q < 3; q++) { // núcleo mais claro na nuvem
                            double osz = rn.entre(-0.8, 0.8) * M, orr = -rn.entre(0.15, 0.5) * M,
                                    oy = rn.entre(-0.2, 0.4) * M;
                            double[] p = TfBase.V.add(ct,
                                    TfBase.V.add(TfBase.V.mul(tg, osz), TfBase.V.add(TfBase.V.mul(rd, orr),
                                            TfBase.V.mul(N, oy))));
                            sprite(out, TravessiaFx.Lote.BRILHO, p, rn.entre(0.7, 1.2) * 1.6 * M,
                                    TfBase.V.lerp(corpo, P.miolo(), 0.3), Math.min(1, cob * 0.27));
                        }
                    }

            // ===== CAMADA B — ESTRUTURA: esqueleto =====
            // Aglomerados quentes perto do centro — dão o brilho do miolo.
            double nt = nElementos(roundJs(par(e, "tufos", 10.0) * dens), ctx);
            TfBase.Sorteio rt = TfBase.sorteio(TfBase.semear(sem, 0x83));
            for (int b = 0; b < nb; b++)
                for (int j = 0; j < nt; j++) {
                    double f = 0.08 + 0.5 * StrictMath.pow(rt.next(), 0.9), dth = rt.entre(-0.3, 0.3),
                            dz = rt.entre(-1, 1) * esp * Rv * 1.4;
                    double tm = rt.entre(0.7, 1.3) * (0.22 + 0.3 * f) * Rv, ph = rt.next() * 6.283185307179586;
                    double a = 0.26 * (0.5 + 0.5 * nuv) * kD * perfilGalaxia(f)
                            * (0.8 + 0.2 * Math.sin(0.6 * tl + ph));
                    if (a <= 0.004)
                        continue;
                    sprite(out, TravessiaFx.Lote.BRILHO,
                            D1.em(Rv * f, noBraco(b, f, dth, nb, rig, sentido, om, tl, voltas), dz), tm,
                            corGalaxia(P, f), Math.min(1, a));
                }

            // Redemoinhos que saem do centro
            double nw = nElementos(roundJs(5 * dens), ctx);
            // Half-length of a band segment in f. Centres sit 0.18 apart (0 to 1.08), so
            // consecutive segments overlap by half.
            double S = 0.18;
            for (int w = 0; w < nw; w++) {
                double base = w / nw * 6.283185307179586 + rig * 1.6;
                double[][] pts = new double[121][];
                double[] la = new double[121], aa = new double[121];
                for (int q = 0; q <= 120; q++) {
                    double v = q / 120.0, f = 0.05 + 0.5 * v;
                    pts[q] = D1.em(Rv * f, base - sentido * 2.4 * 6.283185307179586 * f, 0);
                    la[q] = Rv * (0.07 + 0.18 * f);
                    aa[q] = Math.min(1, 0.19 * kD * GX_REDEMOINHO[q] * (0.7 + 0.3 * Math.sin(5 * v + w + 0.4 * tl)));
                }
                fita(out, TravessiaFx.Lote.GLOW, pts, la, aa, TfBase.V.lerp(P.miolo(), P.meio(), 0.35));
            }

            // Bandas de luz ao longo de cada braço, em trechos sobrepostos
            for (int b = 0; b < nb; b++) {
                double base0 = b / nb * 6.283185307179586 + rig;
                // Each entry is {arm offset in turns, alpha, width}: a main band and a fainter,
                // wider one half an arm away.
                for (double[] dw : new double[][] { { 0, 0.09, 1.2 }, { 0.5, 0.03, 1.7 } }) {
                    for (int j = 0; j <= 6; j++) {
                        double desl = dw[0], aw = dw[1], ww = dw[2];
                        double fc = S * j;
                        List<double[]> pts = new ArrayList<>();
                        Lista la = new Lista(), aa = new Lista();
                        for (int q = 0; q <= 24; q++) {
                            // Each segment spans fc±S in q steps. Points outside [0.03, 1] are
                            // dropped, but hw is still indexed by q, so the taper stays anchored
                            // to the segment ends. Example j=3: f runs 0.36→0.72.
                            double f = fc - S + 2 * S * q / 24.0;
                            if (f < 0.03 || f > 1)
                                continue;
                            double hw = GX_BANDA[q];
                            double g = 0.5 + 0.5 * Math.sin(8.5 * f + 2.1 * b + 3.3 * desl + 0.3 * tl)
                                    * Math.cos(4.7 * f - 1.3 * b);
                            pts.add(D1.em(Rv * f,
                                    base0 + desl * 6.283185307179586 / nb - sentido * voltas * 6.283185307179586 * f,
                                    0));
                            la.add(Rv * (0.08 + 0.26 * f) * ww * (0.8 + 0.4 * g));
                            aa.add(Math.min(1, aw * kD * hw * hw * perfilGalaxia(f) * (0.55 + 0.7 * g)));
                        }
                        // Lista is used because the number of kept points varies per segment.
                        fita(out, TravessiaFx.Lote.GLOW, pts.toArray(new double[0][]), la.array(), aa.array(),
                                TfBase.V.lerp(corGalaxia(P, Math.min(1, fc)), TONS[(b + j) % nT],
                                        0.35 * ease((fc - 0.3) / 0.4)));
                    }
                }
            }

            // ===== CAMADA A — ESTRUTURA: faixas de poeira =====
            TfBase.Sorteio rp = TfBase.sorteio(TfBase.semear(sem, 233));
            if (poe > 0.001)
                for (int b = 0; b < nb; b++) {
                    double f0 = rp.entre(0.22, 0.32), f1 = rp.entre(0.85, 1), lw = rp.entre(0.8, 1.2),
                            dth = 0.28 + rp.entre(-0.06, 0.06);
                    double[][] pts = new double[41][];
                    double[] la = new double[41], aa = new double[41];
                    for (int q = 0; q <= 40; q++) {
                        double v = q / 40.0, f = f0 + (f1 - f0) * v;
                        double hw = GX_POEIRA[q];
                        // sentido·dth puts the lane on the same side of every arm whichever way
                        // the galaxy spins. It is lifted 0.15·esp·Rv above the plane.
                        pts[q] = D1.em(Rv * f, noBraco(b, f, sentido * dth, nb, rig, sentido, om, tl, voltas),
                                0.15 * esp * Rv);
                        la[q] = lw * Rv * (0.12 + 0.2 * f) * hw;
                        aa[q] = Math.min(1, 0.36 * poe * kD * hw * perfilNuvem(f));
                    }
                    fita(out, TravessiaFx.Lote.SOMBRA, pts, la, aa, P.poeira());
                }

            // Fios brilhantes ao longo dos braços
            double nf = nElementos(roundJs(par(e, "fios", 3.0) * dens), ctx);
            TfBase.Sorteio r = TfBase.sorteio(sem);
            for (int b = 0; b < nb; b++)
                for (int j = 0; j < nf; j++) {
                    double dth = r.entre(-0.24, 0.24), dr = r.entre(-0.07, 0.07), // desvio radial do fio
                            fa = r.entre(0.04, 0.32), fb = r.entre(0.55, 0.85), dz = r.entre(-1, 1) * 0.6 * esp * Rv,
                            ph = r.next() * 6.283185307179586;
                    // Drawn before the point loop so the sequence of draws does not depend on the
                    // halo.
                    boolean halo = r.next() < 0.5; // metade dos fios ganha halo difuso
                    double fm = 0.5 * (fa + fb), lw = 0.012 * Rv + 0.02 * s;
                    double[][] pts = new double[33][];
                    double[] aa = new double[33];
                    for (int q = 0; q <= 32; q++) {
                        double v = q / 32.0, f = fa + (fb - fa) * v;
                        pts[q] = D1.em(Rv * (f + dr * (0.4 + f)),
                                b / nb * 6.283185307179586 + rig + dth - sentido * voltas * 6.283185307179586 * f, dz);
                        aa[q] = Math.min(1, (0.16 * kD * GX_FIO[q]
                                * (0.7 + 0.3 * Math.sin(6.283185307179586 * (2 * f + 0.4 * tl) + ph))) * perfilGalaxia(f));
                    }
                    fita(out, TravessiaFx.Lote.NUCLEO, pts, lw, aa, TfBase.V.lerp(corGalaxia(P, fm), P.miolo(), 0.25));
                    if (halo) {
                        double[] ah = new double[33];
                        for (int q = 0; q <= 32; q++)
                            ah[q] = 0.3 * aa[q];
                        fita(out, TravessiaFx.Lote.GLOW, pts, 5 * lw, ah, corGalaxia(P, fm));
                    }
                }
            // Arcos de luz que nascem e somem em ciclos
            double na = nElementos(roundJs(par(e, "arcos", 18.0) * dens), ctx);
            TfBase.Sorteio ra = TfBase.sorteio(TfBase.semear(sem, 77));
            for (int i = 0; i < na; i++) {
                // Each arc lives in cycles of length per. c counts finished cycles and x is the
                // phase in [0,1). Example: per=4, ph=0.25, tl=5 gives 1.5, so c=1, x=0.5 and
                // vida=1 at mid-life.
                double per = ra.entre(2.8, 5.5), ph = ra.next(), c = Math.floor(tl / per + ph),
                        x = tl / per + ph - c;
                double vida = StrictMath.pow(Math.sin(Math.PI * x), 0.8);
                if (vida <= 0.01)
                    continue;
                // Seeded by the cycle count c, so each rebirth of an arc lands somewhere new, yet
                // a given cycle gives the same arc on every frame.
                TfBase.Sorteio rq = sorteioItem(sem, 3000 + i, int32(c));
                // The square root spreads arcs evenly by area rather than bunching them at the
                // centre.
                double f = 0.10 + 0.88 * Math.sqrt(rq.next()), th0 = rq.next() * 6.283185307179586,
                        len = rq.entre(0.35, 1.0) * (1 + 2.2 * pC), // alonga ao contrair
                        dz = rq.entre(-1, 1) * esp * Rv * (1 - 0.5 * f);
                double thc = th0 + sentido * om * giroNoRaio(f) * tl + giroC * (1 + 0.5 * (1 - f)); // cabeça do arco
                double lw = 0.010 * Rv + 0.016 * s;
                // mA, the 18.0 divisor below and the 18 of GX_ARCO must stay equal. Changing only
                // one desynchronises the taper from the point count.
                int mA = 18;
                double[][] pts = new double[mA + 1][];
                double[] aa = new double[mA + 1], ag = new double[mA + 1], an = new double[mA + 1];
                for (int q = 0; q <= mA; q++) {
                    double v = q / 18.0;
                    // The tail trails the head by len radians against the spin and sits up to 7%
                    // further out.
                    pts[q] = D1.em(Rv * f * (1 + 0.07 * (1 - v)), thc - sentido * len * (1 - v), dz);
                    aa[q] = Math.min(1, 0.30 * kD * vida * GX_ARCO[q] * perfilGalaxia(f));
                    ag[q] = 0.35 * aa[q];
                    an[q] = 0.6 * aa[q];
                }
                fita(out, TravessiaFx.Lote.GLOW, pts, 4 * lw, ag,
                        TfBase.V.lerp(corGalaxia(P, f), TONS[i % nT], 0.4));
                if (i % 3 == 0)
                    fita(out, TravessiaFx.Lote.NUCLEO, pts, lw, an,
                            TfBase.V.lerp(corGalaxia(P, f), P.miolo(), 0.3));
            }

            // ===== CAMADA C — ESTRELAS =====
            // Motas: mais densas no centro; as extras de galáxias grandes somem aos poucos.
            double nm = nParticulas(roundJs(par(e, "motas", 180.0) * dens), ctx);
            double nmT = Math.ceil(nm * gG);
            TfBase.Sorteio rm = TfBase.sorteio(TfBase.semear(sem, 91));
            for (int i = 0; i < nmT; i++) {
                double f = 0.05 + 1.15 * Math.sqrt(rm.next()), th0 = rm.next() * 6.283185307179586;
                double dz = rm.entre(-1, 1) * esp * Rv * (2.2 - 0.9 * Math.min(1, f)), ph = rm.next() * 6.283185307179586;
                double tm = rm.entre(0.025, 0.06) * s * Math.sqrt(gG),
                        vis = i < nm ? 1 : clamp((nm * gG - i) / Math.max(1, 0.15 * nm), 0, 1); // só as extras somem
                // Motes inside f=0.42 take the profile value at 0.42, keeping the centre from
                // going dark.
                double a = vis * kD * perfilNuvem(Math.max(0.42, f)) * (0.6 + 0.25 * Math.sin(1.3 * tl + ph));
                if (a <= 0.01)
                    continue;
                double[] p = D1.em(Rv * f,
                        th0 + sentido * om * giroNoRaio(f) * tl
                                + giroC * (1 + 0.5 * (1 - Math.min(1, f))),
                        dz);
                ponto(out, TravessiaFx.Lote.PONTOS, p, TfBase.V.lerp(TONS[i % nT], BRANCO, 0.6), Math.min(1, a), tm);
            }
            // Estrelas cintilantes nos braços
            double ns = nParticulas(roundJs(par(e, "estrelas", 24.0) * dens), ctx);
            double nsT = Math.ceil(ns * gG);
            TfBase.Sorteio rs = TfBase.sorteio(TfBase.semear(sem, 113));
            for (int i = 0; i < nsT; i++) {
                double f = rs.entre(0.12, 1.15), dth = rs.entre(-0.5, 0.5), dz = rs.entre(-1, 1) * esp * Rv * 1.5,
                        tw = rs.entre(0.35, 1.2) * 6.283185307179586, ph = rs.next() * 6.283185307179586;
                double tm = rs.entre(0.3, 0.6) * s * gG,
                        vis = i < ns ? 1 : clamp((ns * gG - i) / Math.max(1, 0.15 * ns), 0, 1);
                // The fourth power of the clipped sine leaves a star dark half the period, with a
                // short peak.
                double bri = StrictMath.pow(Math.max(0, Math.sin(tw * tl + ph)), 4); // pico curto = cintilar
                double a = vis * 1.4 * kD * bri * perfilNuvem(Math.max(0.42, f));
                if (a <= 0.01)
                    continue;
                double[] p = D1.em(Rv * f, noBraco(i % nb, f, dth, nb, rig, sentido, om, tl, voltas), dz);
                sprite(out, TravessiaFx.Lote.ESTRELA, p, tm * (0.7 + 0.5 * bri), TfBase.V.lerp(P.miolo(), BRANCO, 0.5),
                        Math.min(1, a));
                ponto(out, TravessiaFx.Lote.PONTOS, p, BRANCO, Math.min(1, a), 0.10 * tm);
            }
        }

        // ===== CAMADA 2 — NÚCLEO: brilho central =====
        // Sobe durante a contração e some logo depois que ela termina.
        double kAbs = pC >= 1 ? 1 - ease((tl - tC - dC) / 0.35) : 1;
        double kM = k0 * kl * (pC > 0 ? 1 + 1.1 * ease(pC) : 1) * kAbs * apaga;
        if (kM > 0.005) {
            // Dividing by gG² keeps the core from growing with large galaxies. The 0.3 floor keeps
            // it visible after the disk has shrunk to nothing.
            double T = Rb * Math.max(0.3, sc) / (gG * gG);
            sprite(out, TravessiaFx.Lote.BRILHO, C, 0.30 * T, P.miolo(), Math.min(1, 0.85 * kM));
            sprite(out, TravessiaFx.Lote.BRILHO, C, 0.62 * T, corGalaxia(P, 0.12), Math.min(1, 0.45 * kM));
            sprite(out, TravessiaFx.Lote.BRILHO, C, 1.10 * T, corGalaxia(P, 0.35), Math.min(1, 0.15 * kM));
            sprite(out, TravessiaFx.Lote.BRILHO, C, 1.80 * T, TfBase.V.lerp(corGalaxia(P, 0.7), TONS[0], 0.5),
                    Math.min(1, 0.055 * kM));
        }

        // ===== CAMADA 3 — EXPLOSÃO: clarão + onda + remanescentes + riscos =====
        if (qE >= 0 && qE < 1) {
            // Hidden flashes still draw at 30% rather than vanishing.
            double oc = ctx.ocultarClaroes() ? 0.3 : 1;
            // clarão inicial
            if (te < 0.22) {
                // Rises over te 0→0.05, then falls to zero at 0.22. Example te=0.1:
                // 1−0.05/0.17≈0.71.
                double cl = (te < 0.05 ? te / 0.05 : 1 - (te - 0.05) / 0.17) * fz * oc;
                sprite(out, TravessiaFx.Lote.BRILHO, C, 2.4 * Rb, TfBase.V.lerp(P.miolo(), BRANCO, 0.5),
                        Math.min(1, 0.85 * cl));
                sprite(out, TravessiaFx.Lote.BRILHO, C, 1.1 * Rb, BRANCO, Math.min(1, 0.9 * cl));
            }
            // The ring grows from 0.15·Rb to 2.25·Rb as qE goes 0→1.
            double rE = Rb * (0.15 + 2.1 * eout(qE));
            double fd = StrictMath.pow(1 - qE, 1.3);
            int mR = 64;
            double[][] pr = new double[mR][];
            for (int i = 0; i < mR; i++) {
                // Angles stop one step short of 2π, so the first and last of the 64 points do not
                // coincide.
                pr[i] = D1.em(rE, i / (double) mR * 6.283185307179586, 0);
            }
            out.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pr, cheio(mR, 0.35 * Rb * (0.6 + qE)),
                    cheio(mR, Math.min(1, 0.4 * fd * fz)), TfBase.V.lerp(P.meio(), P.borda(), qE), true));
            out.add(new TravessiaFx.Fita(TravessiaFx.Lote.NUCLEO, pr, cheio(mR, 0.04 * Rb * (1 + qE)),
                    cheio(mR, Math.min(1, 0.7 * fd * fd * fz)), TfBase.V.lerp(P.miolo(), P.meio(), qE), true));
            // nuvens remanescentes lançadas para fora
            double nE = nElementos(roundJs(22 * nuv * dens), ctx);
            double fdN = StrictMath.pow(1 - qE, 0.9), gE = sentido * 0.6 * eout(qE);
            TfBase.Sorteio rn2 = TfBase.sorteio(TfBase.semear(sem, 0x133));
            for (int i = 0; i < nE; i++) {
                // The max guard only matters for the division. With nE=0 the loop does not run.
                double th = i / Math.max(1.0, nE) * 6.283185307179586 + rn2.entre(-0.12, 0.12) + gE,
                        vel = rn2.entre(0.82, 1.12), dz = rn2.entre(-1, 1) * 0.8 * Rb * esp;
                double rr0 = Rb * (0.25 + 1.5 * eout(qE) * vel), M = Rb * (0.15 + 0.22 * qE) * rn2.entre(0.85, 1.15);
                double[] ct = D1.em(rr0, th, dz);
                double[] tom = TONS[i % nT];
                for (int q = 0; q < 4; q++) { // halo da matéria ejetada
                    double[] p = D1.em(rr0 + rn2.entre(-0.5, 0.5) * M, th + rn2.entre(-0.15, 0.15),
                            dz + rn2.entre(-0.4, 0.4) * M);
                    double tm = rn2.entre(0.7, 1.0) * 3.8 * M;
                    sprite(out, TravessiaFx.Lote.HALO, p, tm, TfBase.V.mul(tom, rn2.entre(0.6, 0.9)),
                            Math.min(1, 0.42 * nuv * fdN * fz));
                }
                for (int q = 0; q < 2; q++) { // núcleo claro da nuvem
                    double[] p = TfBase.V.add(ct, TfBase.V.mul(N, rn2.entre(-0.3, 0.3) * M));
                    sprite(out, TravessiaFx.Lote.BRILHO, p, rn2.entre(0.7, 1.2) * 2.2 * M,
                            TfBase.V.lerp(tom, P.miolo(), 0.35), Math.min(1, 0.3 * nuv * fdN * fz));
                }
            }
            // Riscos em todas as direções (espiral áurea na esfera)
            double nr = nElementos(roundJs(par(e, "riscos", 36.0) * dens), ctx);
            double a = StrictMath.pow(1 - qE, 1.5) * fz;
            TfBase.Sorteio rr = TfBase.sorteio(TfBase.semear(sem, 0x97));
            for (int i = 0; i < nr; i++) {
                // Fibonacci sphere: y is evenly spaced in (−1,1), and the azimuth steps by the
                // golden angle. It is built in the disk frame, so the sphere's pole is the disk
                // normal. Example nr=36, i=0: y≈0.972.
                double y = 1 - 2 * (i + 0.5) / nr, ry = Math.sqrt(Math.max(0, 1 - y * y)),
                        ph = OURO * i + rr.entre(-0.3, 0.3), vel = rr.entre(0.7, 1.15);
                double L = Rb * (0.25 + 0.55 * (1 - qE)) * rr.entre(0.6, 1.2);
                double[] d = TfBase.V.add(
                        TfBase.V.add(TfBase.V.mul(A, Math.cos(ph) * ry), TfBase.V.mul(N, y)),
                        TfBase.V.mul(Bv, Math.sin(ph) * ry));
                double r0 = Rb * (0.10 + 1.7 * eout(qE) * vel);
                double[] p0 = TfBase.V.add(C, TfBase.V.mul(d, r0)), p1 = TfBase.V.add(C, TfBase.V.mul(d, r0 + L));
                // Alpha is 0 at the inner end, so each streak fades in from p0 toward p1.
                fita(out, TravessiaFx.Lote.GLOW, new double[][] { p0, p1 },
                        new double[] { 0.05 * Rb, 0.16 * Rb }, new double[] { 0, Math.min(1, 0.30 * a) },
                        TfBase.V.lerp(P.meio(), P.borda(), 0.5 * qE));
                fita(out, TravessiaFx.Lote.NUCLEO, new double[][] { p0, p1 },
                        new double[] { 0.006 * Rb, 0.025 * Rb }, new double[] { 0, Math.min(1, 0.75 * a) },
                        TfBase.V.lerp(P.miolo(), BRANCO, 0.3));
                if (i % 3 == 0)
                    sprite(out, TravessiaFx.Lote.ESTRELA, p1, 0.45 * s, P.miolo(), Math.min(1, 0.8 * a));
            }
        }
    }
}
