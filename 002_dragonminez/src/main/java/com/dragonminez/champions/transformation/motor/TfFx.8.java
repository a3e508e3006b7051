package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Static effect builders. Each reads its parameters from the JSON object `e`, appends primitives
 * to `out`, and returns without adding anything once its overall strength is at or below 0.005.
 */
public final class TfFx {

    /** Ângulo áureo, em radianos. */
    static final double OURO = 3.141592653589793 * (3.0 - Math.sqrt(5.0));
    static final double[] CIMA = {0.0, 1.0, 0.0};
    static final double[] BRANCO = {1.0, 1.0, 1.0};

    /** Contexto de renderização fornecido pela cena. Campos; sem lógica. */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                      double luzCorpo, double[] olho) {
        /** Construtor curto: luzCorpo indefinido (NaN) e sem olho. */
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            // NaN marks luzCorpo as unset.
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }

        /** Construtor com luzCorpo, sem olho. */
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                   double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    /* ═══════════════════════ efeitos ═══════════════════════ */
    private static final JsonPrimitive ALVO_AURA = new JsonPrimitive("alvo.aura");

    /** Ouro-claro. */
    static final double[] OURO_CLARO = {1.0, 0.93, 0.74};

    /** Quanto os olhos estão acima da altura esperada para o corpo em pé; 0 sem âncoras. */
    static double elevacaoCorpo(Ctx ctx) {
        TransformacaoCenas.Ancoras an = ctx.cena.ancoras();
        // 0.92778 × body height is where the eyes sit standing; only the excess beyond a 0.06 ×
        // scale margin counts, floored at 0. Example: height 2, scale 1, eyes at 2.5 gives 2.5 −
        // 1.856 − 0.06 ≈ 0.584.
        return (an == null || an.olhos() == null) ? 0.0
                : Math.max(0.0, an.olhos()[1] - 0.92778 * alturaCorpo(ctx) - 0.06 * escala(ctx));
    }

    /** Raios de Deus: feixes que descem do alto até o chão, com poeira brilhante e clarão na abertura. */
    static void raiosDeus(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), u = fracao(tl, dur);
        double fz = clamp(parU(e, "forca", n(1.0), u), 0, 2) * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 1.5), par(e, "sai", 1.0));
        if (fz <= 0.005) return;
        double n = nElementos(par(e, "n", 5), ctx);
        double H = Math.max(8, par(e, "altura", 45)), R0 = Math.max(0, par(e, "raio0", 7)), R1 = Math.max(0, par(e, "raio", 1.2)) * s;
        // Degrees to radians.
        double inc = clamp(par(e, "inclinacao", 10), 0, 45) * 0.017453292519943295, rumo = par(e, "rumo", 30) * 0.017453292519943295;
        JsonElement lg = parE(e, "largura", l(0.9, 2.6));
        // A single number w means widths from 0.4·w at the top to w at the bottom; an array gives
        // [top, bottom].
        double l0 = lg.isJsonArray() ? at(TfJson.vetor(lg), 0) : 0.4 * TfJson.numero(lg), l1 = lg.isJsonArray() ? at(TfJson.vetor(lg), 1) : TfJson.numero(lg);
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(OURO_CLARO, aura != null ? aura : OURO_CLARO, 0.25));
        double[] clara = TfBase.V.lerp(cor, BRANCO, 0.5);
        double resp = clamp(par(e, "respira", 0.3), 0, 1), giro = par(e, "giro", 2.0) * 0.017453292519943295 * tl;
        // Inclination is clamped to 0–45°, so dx ≤ H. Example: H=45 at 10° gives dx ≈ 7.93,
        // applied along rumo.
        double dx = StrictMath.tan(inc) * H, cx = Math.sin(rumo) * dx, cz = Math.cos(rumo) * dx;
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 7146005, e));
        int N = 8;
        List<double[]> Ts = new ArrayList<>(), Bs = new ArrayList<>();
        List<Double> Ws = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // sqrt gives an even spread over the disc's area. The top turns with giro, the base at
            // half that rate.
            double a0 = r.next() * 6.283185307179586 + giro, d0 = R0 * Math.sqrt(r.next());
            double a1 = r.next() * 6.283185307179586 + 0.5 * giro, d1 = R1 * Math.sqrt(r.next());
            double ph = r.next() * 6.283185307179586, w = r.entre(0.35, 0.7), lw = r.entre(0.7, 1.3);
            double[] T = {cx + Math.sin(a0) * d0, H, cz + Math.cos(a0) * d0};
            double[] Bp = {Math.sin(a1) * d1, 0.0, Math.cos(a1) * d1};
            // The breathing factor ranges from 1 − resp to 1; resp 0.3 gives 0.7–1.
            double k = 0.2 * fz * (1 - resp * 0.5 * (1 + Math.sin(w * tl + ph)));
            double[][] pts = new double[N + 1][];
            double[] la = new double[N + 1], ln = new double[N + 1], aa = new double[N + 1], an = new double[N + 1];
            for (int q = 0; q <= N; q++) {
                double v = (double) q / N, wv = (l0 + (l1 - l0) * v) * lw;
                // v=0 is the top. The first factor ramps over the top quarter; the second lowers
                // alpha by up to 70% over the last 15% near the ground.
                double a = k * ease(v / 0.25) * (1 - 0.7 * ease((v - 0.85) / 0.15));
                pts[q] = TfBase.V.lerp(T, Bp, v);
                la[q] = wv;
                ln[q] = 0.35 * wv;
                aa[q] = a;
                an[q] = 0.9 * a;
            }
            fita(out, TravessiaFx.Lote.GLOW, pts, la, aa, cor);
            fita(out, TravessiaFx.Lote.GLOW, pts, ln, an, clara);
            Ts.add(T);
            Bs.add(Bp);
            Ws.add(lw);
        }
        // Dust picks a beam by index, so with no beams it must stay at zero.
        double np = Ts.isEmpty() ? 0 : nParticulas(par(e, "poeira", 40), ctx);
        // A separate seed constant gives the dust its own sequence, independent of how many draws
        // the beam loop used.
        TfBase.Sorteio rp = TfBase.sorteio(semente(ctx, 7146006, e));
        for (int i = 0; i < np; i++) {
            // The min keeps j in range even if next() returns 1.0.
            int j = (int) Math.min(Ts.size() - 1, Math.floor(rp.next() * Ts.size()));
            double v = rp.entre(0.45, 1), la = rp.next() * 6.283185307179586, d = rp.entre(-0.4, 0.4) * (l0 + (l1 - l0) * v) * Ws.get(j);
            double ph = rp.next() * 6.283185307179586, w = rp.entre(1.5, 3), tam = rp.entre(0.03, 0.07) * s;
            double[] p = TfBase.V.lerp(Ts.get(j), Bs.get(j), v);
            double al = 0.6 * fz * (0.4 + 0.6 * StrictMath.pow(0.5 + 0.5 * Math.sin(w * tl + ph), 2));
            ponto(out, TravessiaFx.Lote.PONTOS, new double[]{p[0] + Math.cos(la) * d, p[1] + 0.25 * Math.sin(0.4 * tl + ph),
                    p[2] - Math.sin(la) * d}, clara, Math.min(1, al), tam);
        }
        double ab = clamp(par(e, "abertura", 1), 0, 2) * fz;
        if (ab > 0.005) {
            // Flare at the top centre of the beams, with four smaller ones around it.
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{cx, H, cz}, 0.55 * H, clara, Math.min(1, 0.32 * ab));
            for (int i = 0; i < 4; i++) {
                double a = i * 6.283185307179586 / 4 + 0.3 * giro;
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{cx + Math.sin(a) * 0.7 * R0, H + 2, cz + Math.cos(a) * 0.7 * R0}, 0.28 * H,
                        cor, Math.min(1, 0.2 * ab));
            }
        }
    }

    /** Ponto na cúpula de raio R centrada na altura yC, na direção d. */
    static double[] naCupula(double[] d, double R, double yC) {
        // Directions below the horizon are clamped to 0.05 below the centre height, which flattens
        // the lower part of the dome.
        return new double[]{d[0] * R, yC + Math.max(-0.05, d[1]) * R, d[2] * R};
    }

    /** Direção na esfera da cúpula, inclinada rho do eixo central c0 no azimute phi (base ortonormal A,B). */
    static double[] dirEm(double[] c0, double[] A, double[] B, double rho, double phi) {
        return TfBase.V.norm(TfBase.V.add(TfBase.V.mul(c0, Math.cos(rho)), TfBase.V.mul(TfBase.V.add(TfBase.V.mul(A, Math.cos(phi)), TfBase.V.mul(B, Math.sin(phi))), Math.sin(rho))));
    }

    /** Céu claro: anéis concêntricos na cúpula, miolo brilhante e véus claros. */
    static void ceuClaro(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double u = fracao(tl, dur);
        double k = clamp(parU(e, "clareia", n(1.0), u), 0, 1.5) * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 2.0), par(e, "sai", 1.2));
        if (k <= 0.005) return;
        double R = Math.max(10, par(e, "raio", 80)),
                el0 = clamp(par(e, "alto", 60), 5, 90) * 0.017453292519943295, az0 = par(e, "rumo", 30) * 0.017453292519943295,
                ab = clamp(par(e, "abre", 55), 5, 120) * 0.017453292519943295;
        double[] cor = corDe(e.get("cor"), ctx, OURO_CLARO), clara = TfBase.V.lerp(cor, BRANCO, 0.55);
        double yC = 0.5 * alturaCorpo(ctx); // centro da cúpula na metade do corpo
        int N = 24;
        double[] c0 = {Math.sin(az0) * Math.cos(el0), Math.sin(el0), Math.cos(az0) * Math.cos(el0)};
        // If c0 is nearly vertical, crossing with CIMA would give an almost zero vector, so the X
        // axis is used instead. c0 and A are unit and orthogonal, so B is unit too.
        double[] A = TfBase.V.norm(TfBase.V.cross(c0, Math.abs(c0[1]) < 0.95 ? CIMA : new double[]{1, 0, 0})), B = TfBase.V.cross(c0, A);
        double wMax = Math.max(0.05, par(e, "largura", 0.5)) * R, resp = 1.0 + 0.08 * Math.sin(0.4 * tl);
        double maxA = nElementos(24, ctx);
        int nA = 0;
        double wr;
        // The ring width wr is set in the body before the update reads it. The step wr/(7R) makes
        // spacing proportional to width. The loop stops near the axis (rho ≤ 0.03) or after maxA
        // rings.
        for (double rhoA = ab; rhoA > 0.03 && nA < maxA; rhoA -= wr / (7 * R), nA++) {
            // Caps the width at 1.8 × the ring's own radius R·sin(rho), so rings near the axis
            // stay thin.
            wr = Math.min(wMax, 1.8 * R * Math.sin(rhoA));
            double q = rhoA / ab;
            double[][] pts = new double[N][];
            for (int i = 0; i < N; i++) {
                pts[i] = naCupula(dirEm(c0, A, B, rhoA, (double) i / N * 6.283185307179586 + 0.05 * tl), R, yC);
            }
            // Smoothstep in q: alpha is 0 at the outer edge (q=1) and largest toward the centre.
            double a = 0.072 * k * resp * (1 - q * q * (3 - 2 * q));
            out.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pts, cheio(N, wr), cheio(N, Math.min(1, a)),
                    TfBase.V.lerp(clara, cor, 0.3 + 0.7 * q), true));
        }
        for (double[] m : new double[][]{{0.25, 0.4}, {0.5, 0.26}, {0.9, 0.14}}) {
            sprite(out, TravessiaFx.Lote.BRILHO, naCupula(c0, R, yC), m[0] * R, clara, Math.min(1, m[1] * k * resp));
        }
        double nv = nElementos(par(e, "veus", 10), ctx);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 13503514, e));
        for (int i = 0; i < nv; i++) {
            // sqrt spreads veils evenly over the cap's area, and 0.9 keeps them inside the
            // opening.
            double rho = ab * Math.sqrt(r.next()) * 0.9, phi = r.next() * 6.283185307179586,
                    len = r.entre(0.15, 0.35), lw = r.entre(0.12, 0.25) * R, ph = r.next() * 6.283185307179586;
            double[][] pts = new double[5][];
            double[] la = new double[5], aa = new double[5];
            for (int q = 0; q <= 4; q++) {
                double v = q / 4.0;
                pts[q] = naCupula(dirEm(c0, A, B, rho, phi + (v - 0.5) * len * 2), R, yC);
                // Width and alpha follow sin(πv), zero at both ends of the veil.
                la[q] = lw * Math.sin(Math.PI * v);
                aa[q] = Math.min(1, 0.22 * k * Math.sin(Math.PI * v) * (1 + 0.1 * Math.sin(0.5 * tl + ph)));
            }
            fita(out, TravessiaFx.Lote.GLOW, pts, la, aa, clara);
        }
    }

    /* ═══════════════════════ Brilho radiante ═══════════════════════
       Halo difuso aditivo + riscos-estrela direcionais. */

    static final double[] RADIANTE_TAMS = {0.3, 0.55, 1.0}, RADIANTE_ALFAS = {0.32, 0.2, 0.12};

    /** Brilho radiante: halo difuso + riscos-estrela; entra gradual. */
    static void brilhoRadiante(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double u = fracao(tl, dur);
        double k = clamp(parU(e, "forca", n(1.0), u), 0, 2) * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 1.0), par(e, "sai", 0.8));
        if (k <= 0.005) return;
        // The centre is raised with the body's elevation so the halo follows a lifted body.
        double[] c = {0, par(e, "centro", 0.55) * h + elevacaoCorpo(ctx), 0};
        double T = Math.max(0.2, par(e, "tam", 5)) * s, b = 1 + clamp(par(e, "respira", 0.12), 0, 0.5) * Math.sin(1.1 * tl);
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, aura != null ? aura : BRANCO);
        double[] miolo = corDe(e.get("corNucleo"), ctx, TfBase.V.lerp(cor, BRANCO, 0.8));
        // Three layers: the smallest is brightest and closest to the core colour.
        for (int i = 0; i < 3; i++) sprite(out, TravessiaFx.Lote.BRILHO, c, RADIANTE_TAMS[i] * T * b,
                TfBase.V.lerp(miolo, cor, i / 2.0), Math.min(1, RADIANTE_ALFAS[i] * k));
        double nr = nElementos(par(e, "riscos", 14), ctx);
        JsonElement cp = parE(e, "comprimento", l(1.5, 5));
        double c0 = (cp.isJsonArray() ? at(TfJson.vetor(cp), 0) : 0.4 * TfJson.numero(cp)) * s,
               c1 = (cp.isJsonArray() ? at(TfJson.vetor(cp), 1) : TfJson.numero(cp)) * s;
        double giro = par(e, "giro", 5) * 0.017453292519943295 * tl;
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 731674, e));
        double[] cr = TfBase.V.lerp(miolo, cor, 0.35);
        for (int i = 0; i < nr; i++) { // riscos distribuídos na esfera (Fibonacci), irradiando do centro
            // Fibonacci sphere: y runs from 1 − 1/nr to −1 + 1/nr (nr=14 gives 0.929 first), and
            // the max(0) absorbs rounding. With nr ≤ 0 no streaks are drawn.
            double y = 1 - 2 * (i + 0.5) / nr, rr = Math.sqrt(Math.max(0, 1 - y * y));
            // The golden angle, about 2.4 rad, between consecutive streaks.
            double th = OURO * i + giro + r.entre(-0.2, 0.2), L = c0 + (c1 - c0) * r.next(),
                   lw = r.entre(0.6, 1.2) * 0.14 * s, ph = r.next() * 6.283185307179586;
            double[] d = {Math.cos(th) * rr, y, Math.sin(th) * rr};
            double Lt = L * (0.85 + 0.15 * Math.sin(0.7 * tl + ph));
            double a = (0.32 + 0.1 * Math.sin(0.9 * tl + ph)) * k;
            double[] p0 = TfBase.V.add(c, TfBase.V.mul(d, 0.18 * T)), p1 = TfBase.V.add(c, TfBase.V.mul(d, 0.18 * T + Lt));
            // Width and alpha taper to 0 at the tip.
            fita(out, TravessiaFx.Lote.GLOW, new double[][]{p0, p1}, new double[]{lw, 0}, new double[]{a, 0}, cr);
            // Only every fourth streak gets a bright core line.
            if (i % 4 == 0) fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{p0, p1}, new double[]{0.25 * lw, 0},
                    new double[]{Math.min(1, 1.4 * a), 0}, miolo);
        }
    }

    /* ═══════════════════════ Faíscas em estrela ═══════════════════════
       Centelhas que brilham e apagam ao subir.
       Cada partícula tem vida + fase de piscada próprias; cresce, pisca e some. */

    /** Faíscas em estrela: centelhas que sobem, piscam e somem ao redor do corpo. */
    static void faiscasEstrela(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx),
               env = alfaDe(e, 1) * envelope(tl, dur, par(e, "ent", 0.6), par(e, "sai", 0.6));
        if (env <= 0.005) return;
        double n = nParticulas(par(e, "n", 36), ctx);
        double R = Math.max(0.2, par(e, "raio", 1.5)) * s;
        JsonElement al = parE(e, "altura", l(0.05, 1.3));
        double a0 = (al.isJsonArray() ? at(TfJson.vetor(al), 0) : 0) * h, a1 = (al.isJsonArray() ? at(TfJson.vetor(al), 1) : TfJson.numero(al)) * h;
        double sobe = par(e, "sobe", 1.4) * s, tam = Math.max(0.02, par(e, "tam", 0.3)) * s;
        double pisca = clamp(par(e, "pisca", 2.0), 0, 3);
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(BRANCO, aura != null ? aura : BRANCO, 0.3));
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 16389578, e));
        for (int i = 0; i < n; i++) {
            double g = r.next() * 6.283185307179586, d = R * (0.35 + 0.65 * Math.sqrt(r.next()));
            double yb = a0 + (a1 - a0) * r.next(), ciclo = r.entre(1.4, 2.8), ph = r.next(),
                   tw = r.entre(0.7, 1.3) * pisca * 6.283185307179586, ph2 = r.next() * 6.283185307179586, ti = r.entre(0.6, 1.4);
            // f is the phase within this spark's own life cycle, and vida peaks mid-cycle. For
            // negative tl, f and vida can go negative, and the spark is then skipped.
            double f = (tl / ciclo + ph) % 1.0, vida = Math.sin(Math.PI * f),
                   bri = StrictMath.pow(Math.max(0, Math.sin(tw * tl + ph2)), 3); // picos curtos = piscada
            double a = env * vida * (0.35 + 0.65 * bri);
            // Every random draw for this spark has already happened, so skipping it does not shift
            // the sequence of the sparks after it.
            if (a <= 0.01) continue;
            double[] p = {Math.sin(g) * d, yb + sobe * f, Math.cos(g) * d};
            double t = tam * ti * (0.3 + 0.7 * bri) * (0.6 + 0.4 * vida);
            sprite(out, TravessiaFx.Lote.ESTRELA, p, t, cor, Math.min(1, a));
            ponto(out, TravessiaFx.Lote.PONTOS, p, BRANCO, Math.min(1, a), 0.12 * t);
        }
    }

    /* ═══════════════════════ Ondas de luz ═══════════════════════
       Anéis que se expandem em alturas fixas do corpo, repetidos a cada período. */

    /** Ondas de luz: anéis que nascem a cada período em cada altura e se expandem até sumir. */
    static void ondasLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx),
               env = alfaDe(e, 1) * envelope(tl, dur, par(e, "ent", 0.3), par(e, "sai", 0.6));
        if (env <= 0.005) return;
        double per = Math.max(0.3, par(e, "periodo", 1.2)), vida = Math.max(0.3, par(e, "vida", 1.8));
        double R0 = Math.max(0, par(e, "raio0", 0.6)) * s, R1 = Math.max(0.5, par(e, "raio", 7)) * s;
        JsonElement alts = parE(e, "alturas", l(0.18, 0.45, 0.68));
        // A single number becomes a single height.
        double[] lista = alts.isJsonArray() ? TfJson.vetor(alts) : new double[]{TfJson.numero(alts)};
        double lw = Math.max(0.01, par(e, "largura", 0.1)) * s, ond = par(e, "ondula", 0.06) * s;
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(aura != null ? aura : BRANCO, BRANCO, 0.45));
        double[] clara = TfBase.V.lerp(cor, BRANCO, 0.6);
        int N = 40, nA = lista.length;
        for (int j = 0; j < nA; j++) {
            // Heights are staggered by j/nA of a period; three heights with per 1.2 start at
            // offsets 0, 0.4 and 0.8.
            double y = lista[j] * h, desloc = (double) j / nA * per;
            // anéis cuja idade (tl − m·per − desloc)/vida cai em [0,1)
            for (double m = Math.max(0, Math.floor((tl - vida - desloc) / per) + 1); m * per + desloc <= tl; m++) {
                double k = (tl - m * per - desloc) / vida;
                // Guards the boundary cases of the start formula and the loop test, so only ages
                // in [0,1) are drawn.
                if (k < 0 || k >= 1) continue;
                // Fades in over the first 6% of life, then fades out as the ring expands with
                // eout.
                double rr = R0 + (R1 - R0) * eout(k), a = env * StrictMath.pow(1 - ease(k), 1.2) * ease(k / 0.06);
                if (a <= 0.01) continue;
                double[][] pts = new double[N][];
                for (int q = 0; q < N; q++) {
                    double th = (double) q / N * 6.283185307179586;
                    pts[q] = new double[]{Math.sin(th) * rr, y + ond * k * Math.sin(5 * th + 7 * k + j), Math.cos(th) * rr};
                }
                // Wide faint glow under a narrow brighter core; both widen with age.
                out.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pts, cheio(N, 5 * lw * (1 + 1.5 * k)), cheio(N, 0.3 * a), cor, true));
                out.add(new TravessiaFx.Fita(TravessiaFx.Lote.NUCLEO, pts, cheio(N, lw * (1 + 0.5 * k)), cheio(N, 0.45 * a), clara, true));
            }
        }
    }

    /** Tons da nebulosa: roxo, rosa e azul. */
    static final double[][] NEBULOSA = {{0.55, 0.22, 0.78}, {0.96, 0.45, 0.74}, {0.3, 0.5, 1.0}};

}
