/*
 * Turns JSON effect descriptions into lists of render primitives (ribbons, points, sprites, discs,
 * cubes and curved plates from TravessiaFx) for one instant of a transformation scene. A caller
 * passes an effect object, a local time tl and its duration dur to emitir, which builds a Ctx from
 * the scene, seed, cycle and the quality flags last set by ajustar, then dispatches on the "tipo"
 * string to one effect routine. Each routine reads its parameters with defaults through
 * par/parV/parE/parU, scales sizes by the scene scale and body height, draws its randomness from
 * seeded Sorteio streams so the same seed and time always give the same picture, and appends to
 * one shared output list. Curve and inverse-curve parses are cached per thread by JSON element
 * identity, and the body-box layout used by the shell effects is memoised in one volatile field.
 */
package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.dragonminez.champions.cosmos.travessia.TravessiaFx.Lote;
import com.dragonminez.champions.transformation.motor.TfBase.Sorteio;
import com.dragonminez.champions.transformation.motor.TfBase.V;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

/**
 * Holds only static state and static methods; the private constructor below keeps it from being
 * instantiated, and emitir is the public entry point.
 */
public final class TfFx {

    /** Growable list of doubles. */
    static final class Lista {
        private double[] a = new double[8];
        private int n;
        void add(double v) {
            // Doubles the backing array when it is full, so a run of appends costs amortised
            // constant time; with the initial capacity of 8, the ninth add grows it to 16 and the
            // seventeenth to 32.
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

		double[] array() {
			// Returns a trimmed copy of exactly n values, so the caller gets a right-sized array
			// and later add calls on this list cannot change it.
			return Arrays.copyOf(a, n);
		}
    }

    /**
     * A full turn in radians; ring and spiral loops multiply a 0..1 fraction by it.
     */
    static final double TAU = Math.PI * 2.0;
    /**
     * Multiplier from degrees to radians, used where JSON angles are given in degrees
     * (normalInclinada).
     */
    static final double GRAU = Math.PI / 180.0;

    private TfFx() {}

    /**
     * The golden angle, π·(3−√5) ≈ 2.39996 rad; stepping by it spreads samples evenly around a
     * circle without repeating, as in the smoke core and the Fibonacci sphere of streaks.
     */
    static final double OURO = Math.PI * (3.0 - Math.sqrt(5.0));
	/**
	 * Up vector +Y; used as the ring normal for ground effects and as the default emission
	 * direction for vapour points.
	 */
	static final double[] CIMA = {0, 1, 0};
    /**
     * Colours here and below are RGB triples in 0..1, blended with TfBase.V.lerp to make lighter,
     * darker or tinted variants.
     */
    static final double[] BRANCO = {1, 1, 1}, PRETO = {0, 0, 0};
    static final double[] VAPOR = {0.93, 0.96, 1};
    static final double[] AURA_PADRAO = {1.0, 0.84, 0.25};
    static final double[] TERRA_CLARA = {0.78, 0.70, 0.56};
    static final double[] TERRA_ESCURA = {0.12, 0.10, 0.08}, TERRA_PEDRA = {0.42, 0.37, 0.31};
    /**
     * Height just above the floor at which ground primitives are placed; several routines also
     * write the same 0.035 as a literal.
     */
    static final double Y_CHAO = 0.035;
    /**
     * Quality flags shared by all threads: ajustar writes them and the emitir overloads copy them
     * into each new Ctx; volatile makes a write from one thread visible to the next emitir call on
     * another.
     */
    private static volatile boolean ajLow, ajReduzidas, ajOcultar;

    /**
     * Per-call context. luzCorpo is NaN when not supplied, which corpoLuz treats as full strength;
     * olho is null when no eye position is known, which disables the near-eye fade of shell shards
     * and the silhouette rim in cascaCorpo.
     */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo, double[] olho) {
		/** Construtor curto: sem luz do corpo nem posição do olho. */
		public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
			this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
		}

        /** Construtor com luzCorpo, sem olho. */
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes,
                   double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    /**
     * Sets the flags the convenience emitir overloads read; a Ctx built directly by a caller
     * carries its own flags and ignores these.
     */
    public static void ajustar(boolean low, boolean reduzidas, boolean ocultarClaroes) {
        ajLow = low; ajReduzidas = reduzidas; ajOcultar = ocultarClaroes;
    }

    static double escala(Ctx ctx) {
        // Scene scale s, with 1.0 used when the scene gives zero or a negative value, so sizes
        // never collapse to nothing.
        return ctx.cena.s() > 0 ? ctx.cena.s() : 1.0;
    }

    static double alturaCorpo(Ctx ctx) {
        // Body height h from the scene, or 1.8 scene units times the scale when none is given;
        // with s = 2 and no height, h = 3.6.
        return ctx.cena.h() > 0 ? ctx.cena.h() : 1.8 * escala(ctx);
    }

    static double fracao(double tl, double dur) {
        // Normalised progress u in [0,1]; for tl = 1.5 and dur = 3 it is 0.5, and a non-positive
        // duration counts as already finished (1.0).
        return dur > 0 ? clamp(tl / dur, 0.0, 1.0) : 1.0;
    }

    static double par(JsonObject e, String nome, double padrao) {
        return TfJson.num(e, nome, padrao);
    }
    static boolean parV(JsonObject e, String nome, boolean padrao) {
        // Returns the default only when the key is absent; a present value is passed to
        // TfJson.verdade for its truth test.
        JsonElement v = TfJson.get(e, nome); return v == null ? padrao : TfJson.verdade(v);
    }
    static JsonElement parE(JsonObject e, String nome, JsonElement padrao) {
        // Raw element lookup that keeps arrays intact, so callers can decide between number, pair
        // and keyframe forms.
        JsonElement v = TfJson.get(e, nome); return v == null ? padrao : v;
    }

    /**
     * Wraps a number as a JSON primitive so defaults can go through the same valorU/raioOnda paths
     * as values read from JSON.
     */
    static JsonElement n(double v) {
        return new JsonPrimitive(v);
    }
    static JsonArray l(double... v) {
        // Builds a JSON array literal from numbers, used for default pairs and keyframe curves.
        return TfJson.json(v);
    }

    /**
     * Evaluates a parameter that may vary over normalised time u: a plain number is constant, a
     * two-element array [a,b] eases from a to b, and a longer array is parsed as keyframes by
     * TfBase.curva and sampled at u. For example [0,2] at u = 0.5 gives 2·ease(0.5). Parsed arrays
     * are kept in a small per-thread table so a curve is not re-parsed on every frame.
     */
    static double valorU(JsonElement v, double u) {
        if (!v.isJsonArray()) return TfJson.numero(v);
        // Per-thread cache of parsed curves, indexed by the element's identity hash
        CurvaU[] curvas = CURVAS_U.get();
        // The slot is the identity hash masked by length−1, which equals a modulo only because the
        // table length (16) is a power of two.
        int indice = System.identityHashCode(v) & (curvas.length - 1);
        CurvaU entrada = curvas[indice];
        // Entries are matched by reference, not by content: two equal arrays in different effects
        // take separate parses, and a slot shared by two elements is re-parsed whenever the other
        // one is asked for.
        if (entrada == null || entrada.v() != v) {
            double[] vals = TfJson.vetor(v);
            curvas[indice] = entrada = new CurvaU(v, vals, vals.length == 2 ? null : TfBase.curva(vals));
        }
        double[] valores = entrada.a();
        if (valores.length == 2) return valores[0] + (valores[1] - valores[0]) * ease(u);
        return TfBase.amostra(entrada.k(), u);
    }

    /**
     * Cache entry: the source element, its parsed numbers, and the keyframe table (null for a
     * plain pair).
     */
    private record CurvaU(JsonElement v, double[] a, double[][] k) {
    }

    // Per-thread cache of parsed curves, indexed by the identity hash of the JSON element.
    private static final ThreadLocal<CurvaU[]> CURVAS_U = ThreadLocal.withInitial(() -> new CurvaU[16]);

    /**
     * Lookup with a default element, then evaluation at u through valorU.
     */
    static double parU(JsonObject e, String nome, JsonElement padrao, double u) {
        return valorU(parE(e, nome, padrao), u);
    }

    /**
     * Radius of an expanding wave at life fraction k. A number is the final radius reached from r0
     * with ease-out; a pair [a,b] goes from a to b the same way; longer arrays are sampled as
     * keyframes and r0 is not used. With anelChao's defaults (7, r0 0.4) at k = 0.5 the radius is
     * 0.4 + 6.6·eout(0.5).
     */
    static double raioOnda(JsonElement v, double r0, double k) {
        if (!v.isJsonArray()) return r0 + (TfJson.numero(v) - r0) * eout(k);
        double[] vals = TfJson.vetor(v);
        if (vals.length == 2) return vals[0] + (vals[1] - vals[0]) * eout(k);
        return TfBase.amostra(TfBase.curva(vals), k);
    }

    /**
     * Largest target value of a parameter: the number itself, the larger end of a pair, or the
     * largest of the odd-indexed entries (the values of time/value pairs) in a keyframe array; an
     * empty or one-element array gives NaN.
     */
    static double maximo(JsonElement v) {
        if (!v.isJsonArray()) return TfJson.numero(v);
        double[] vals = TfJson.vetor(v);
        if (vals.length == 2) return Math.max(vals[0], vals[1]);
        // Seeds the maximum from the first value entry, then the loop scans every second entry
        // after it.
        double m = vals.length > 1 ? vals[1] : Double.NaN;
        for (int i = 3; i < vals.length; i += 2) m = Math.max(m, vals[i]);
        return m;
    }
    /**
     * Growth state: max is the largest size the parameter reaches and f is the current size as a
     * 0..1 fraction of it.
     */
    record Cresce(double max, double f) {
    }

    /**
     * Works out how far a growing effect has spread. A numeric "crescer" is a duration in seconds
     * and the factor is eout(tl/cr); any other "crescer" is a 0..1 curve over u. The current size
     * is then number×factor, a pair interpolated by factor, or a keyframe curve sampled at u
     * (which ignores the factor). Example: length 3.2 with crescer 0.6 at tl = 0.3 gives factor
     * eout(0.5) and f = eout(0.5).
     */
    static Cresce crescimento(JsonElement v, JsonElement cr, double tl, double u) {
        double crN = TfJson.ehNumero(cr) ? cr.getAsDouble() : Double.NaN;
        // A non-positive duration makes the factor eout(1), so the effect appears at full size at
        // once.
        double fator = TfJson.ehNumero(cr) ? eout(crN > 0 ? tl / crN : 1.0) : clamp(valorU(cr, u), 0.0, 1.0);
        double max = maximo(v), atual;
        if (!v.isJsonArray()) atual = TfJson.numero(v) * fator;
        else if (v.getAsJsonArray().size() == 2) {
            double[] vals = TfJson.vetor(v);
            atual = vals[0] + (vals[1] - vals[0]) * fator;
        } else atual = valorU(v, u);
        // Dividing by max gives the fraction used to reveal polylines; a non-positive max yields
        // 0, which callers treat as nothing to draw.
        return new Cresce(max, max > 0 ? clamp(atual / max, 0.0, 1.0) : 0.0);
    }

    static double alfaDe(JsonObject e, double padrao) {
        // Opacity parameter "alfa" clamped to [0,1] so later products stay in range.
        return clamp(par(e, "alfa", padrao), 0.0, 1.0);
    }

    static double fatorQualidade(Ctx ctx) {
        // Low quality halves element counts.
        return ctx.low ? 0.5 : 1.0;
    }

    static double fatorParticulas(Ctx ctx) {
        // Particle counts are halved by low quality and again by reduced particles, so both flags
        // together leave a quarter.
        return fatorQualidade(ctx) * (ctx.reduzidas ? 0.5 : 1.0);
    }

    static double nElementos(double n, Ctx ctx) {
        // Scales a count by quality, rounds half up and keeps at least one while n is positive; n
        // ≤ 0 gives 0. For n = 9 in low quality: floor(4.5 + 0.5) = 5.
        return n > 0 ? Math.max(1, Math.floor(n * fatorQualidade(ctx) + 0.5)) : 0;
    }

    static double nParticulas(double n, Ctx ctx) {
        // Same as nElementos with the particle factor; 70 dust grains with both flags set give
        // floor(17.5 + 0.5) = 18.
        return n > 0 ? Math.max(1, Math.floor(n * fatorParticulas(ctx) + 0.5)) : 0;
    }
    static int semente(Ctx ctx, int sal, JsonObject e) {
        // Mixes the context seed with a per-effect constant (XOR) and the JSON "sem" value
        // truncated to int, so two effects of the same type in one scene can be given different
        // random layouts by setting "sem".
        return TfBase.semear(ctx.sem ^ sal, int32(par(e, "sem", 0)));
    }

    static TfBase.Sorteio sorteioItem(int sem, int a, int b) {
        // Derives a stream keyed by two indices, so an item's numbers stay the same whatever else
        // is drawn before it; effects use it per pulse, per puff or per plate.
        return TfBase.sorteio(TfBase.semear(TfBase.semear(sem, a), b));
    }
    /**
     * Fade-in and fade-out multiplier. Each ramp is capped at half the duration so they cannot
     * overlap, and a ramp shorter than 1e-4 is skipped (factor 1). With dur = 2, ent = 0 and sai =
     * 0.15, at tl = 1.95 the result is ease(0.05/0.15).
     */
    static double envelope(double tl, double dur, double ent, double sai) {
        double e1 = Math.min(ent, dur * 0.5), s1 = Math.min(sai, dur * 0.5);
        return (e1 > 1e-4 ? ease(tl / e1) : 1.0) * (s1 > 1e-4 ? ease((dur - tl) / s1) : 1.0);
    }

    /* ═══════════════════════ efeitos ═══════════════════════ */
    private static final JsonPrimitive ALVO_AURA = new JsonPrimitive("alvo.aura");
    /**
     * Named colour specs resolved by TfBase.cor against the scene; these shared instances are
     * passed instead of building a new primitive per call.
     */
    private static final JsonPrimitive ALVO_RAIO = new JsonPrimitive("alvo.raio");
    private static final JsonPrimitive ALVO_PELE = new JsonPrimitive("alvo.pele");
    private static final JsonPrimitive CHAO = new JsonPrimitive("chao");

    static double[] auraAlvo(Ctx ctx) {
        // Aura colour of the transformation target, or a warm gold default when the scene has
        // none.
        return TfBase.cor(ALVO_AURA, ctx.cena, AURA_PADRAO);
    }

    static double[] corDe(JsonElement spec, Ctx ctx, double[] padrao) {
        // Resolves a colour spec from the effect JSON (which may name a scene colour) with a
        // fallback.
        return TfBase.cor(spec, ctx.cena, padrao);
    }

    static double[] chaoDe(Ctx ctx) {
        return TfBase.cor(CHAO, ctx.cena);
    }

    static double[] poDoChao(Ctx ctx) {
        // Dust colour: the ground colour blended 55% toward a light earth tone.
        return TfBase.V.lerp(chaoDe(ctx), TERRA_CLARA, 0.55);
    }

    static double[] chaoEscuro(Ctx ctx) {
        // Dark soil colour: the ground colour blended 75% toward a near-black earth tone.
        return TfBase.V.lerp(chaoDe(ctx), TERRA_ESCURA, 0.75);
    }

    static double[] corRaio(Ctx ctx) {
        double[] c = TfBase.cor(ALVO_RAIO, ctx.cena, null);
        // Lightning colour: the scene's own "alvo.raio" when defined, otherwise the aura pushed
        // 55% toward white.
        return c != null ? c : TfBase.V.lerp(auraAlvo(ctx), BRANCO, 0.55);
    }
    static double[][] baseDe(double[] n) {
        // Builds two axes perpendicular to n for drawing rings in its plane; when n is nearly
        // vertical (|y| > 0.9) it crosses with X instead of Y so the cross product does not shrink
        // toward zero. The second axis n×eixoU has unit length only if n does.
        double[] eixoU = TfBase.V.norm(Math.abs(n[1]) > 0.9 ? TfBase.V.cross(n, new double[]{1, 0, 0}) : TfBase.V.cross(n, new double[]{0, 1, 0}));
        return new double[][]{eixoU, TfBase.V.cross(n, eixoU)};
    }

    static void anel(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] c, double[] n, double raio, double larg, double alfa, double[] cor, int pontos) {
        // Rings with almost no opacity or radius are not emitted at all, which keeps faded-out
        // effects from adding primitives.
        if (alfa <= 0.01 || raio <= 0.01) return;
        double[][] base = baseDe(n);
        double[] eixoA = base[0], eixoB = base[1];
        double[][] pts = new double[pontos][];
        for (int i = 0; i < pontos; i++) {
            // Points are spaced evenly by angle; the last point does not repeat the first because
            // the ribbon is flagged closed.
            double ang = i / (double) pontos * TAU;
            pts[i] = TfBase.V.add(c, TfBase.V.add(TfBase.V.mul(eixoA, Math.cos(ang) * raio), TfBase.V.mul(eixoB, Math.sin(ang) * raio)));
        }
        // Width and alpha are constant along the ring; alpha is capped at 1 since several callers
        // pass products that can exceed it.
        out.add(new TravessiaFx.Fita(lote, pts, cheio(pontos, larg), cheio(pontos, Math.min(1.0, alfa)), cor, true));
    }

    static void fita(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[][] pts, double larg, double alfa, double[] cor) {
        // A ribbon needs at least two points; shorter lists (for example an empty tail or a
        // one-point prefix) are dropped silently.
        if (pts.length < 2) return;
        out.add(new TravessiaFx.Fita(lote, pts, cheio(pts.length, larg), cheio(pts.length, alfa), cor, false));
    }

    /**
     * Overloads differ only in whether width and alpha are per-point arrays; arrays are passed
     * through as given, so their length must match pts.
     */
    static void fita(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[][] pts, double[] larg, double alfa, double[] cor) {
        if (pts.length < 2) return;
        out.add(new TravessiaFx.Fita(lote, pts, larg, cheio(pts.length, alfa), cor, false));
    }

    static void fita(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[][] pts, double larg, double[] alfa, double[] cor) {
        if (pts.length < 2) return;
        out.add(new TravessiaFx.Fita(lote, pts, cheio(pts.length, larg), alfa, cor, false));
    }

    static void fita(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[][] pts, double[] larg, double[] alfa, double[] cor) {
        if (pts.length < 2) return;
        out.add(new TravessiaFx.Fita(lote, pts, larg, alfa, cor, false));
    }

    static void ponto(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] p, double[] cor, double alfa, double tam) {
        // Single point sprite of size tam in the given batch.
        out.add(new TravessiaFx.Ponto(lote, p, cor, alfa, tam));
    }

    static void sprite(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] p, double tam, double[] cor, double alfa) {
        // Camera-facing sprite of size tam.
        out.add(new TravessiaFx.Sprite(lote, p, tam, cor, alfa));
    }
    static void disco(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] c, double[] n, double raio, double[] cor, double alfa) {
        // Flat disc centred at c with normal n, used for craters, stains and the nebula veil.
        out.add(new TravessiaFx.Disco(lote, c, n, raio, cor, alfa));
    }

    /**
     * Turns three rotation angles (radians, in rot[0], rot[1], rot[2]) into three axis vectors,
     * one per row, built from their sines and cosines.
     */
    public static double[][] eixosCubo(double[] rot) {
        double cosX = Math.cos(rot[0]), senX = Math.sin(rot[0]);
        double cosY = Math.cos(rot[1]), senY = Math.sin(rot[1]);
        double cosZ = Math.cos(rot[2]), senZ = Math.sin(rot[2]);
        return new double[][]{
                {cosY * cosZ, cosX * senZ + senX * senY * cosZ, senX * senZ - cosX * senY * cosZ},
                {-cosY * senZ, cosX * cosZ - senX * senY * senZ, senX * cosZ + cosX * senY * senZ},
                {senY, -senX * cosY, cosX * cosY}
        };
    }

    static void cubo(List<TravessiaFx.Prim> out, double[] c, double tam, double[] rot, double[] cor, double alfa) {
        // Uniform cube shortcut: the same edge length on all three axes.
        cubo(out, c, new double[]{tam, tam, tam}, rot, cor, alfa);
    }
    static void cubo(List<TravessiaFx.Prim> out, double[] c, double[] tam, double[] rot, double[] cor, double alfa) {
        // Cubes always go to the CUBO batch, with alpha clamped to [0,1].
        out.add(new TravessiaFx.Cubo(TravessiaFx.Lote.CUBO, c, tam, rot, cor, clamp(alfa, 0.0, 1.0)));
    }

    /**
     * Unit normal tilted inc degrees away from vertical toward compass heading rumo: inc = 0 gives
     * (0,1,0), and inc = 90 with rumo = 0 gives (0,0,1).
     */
    static double[] normalInclinada(double inc, double rumo) {
        double incRad = inc * GRAU, rumoRad = rumo * GRAU;
        return new double[]{Math.sin(rumoRad) * Math.sin(incRad), Math.cos(incRad), Math.cos(rumoRad) * Math.sin(incRad)};
    }
    /**
     * Partial polyline: the kept points and, for each, its position as a fraction of the full
     * line's index range.
     */
    record Prefixo(double[][] pts, double[] pos) {
    }

    /**
     * Returns the first fraction f of a polyline measured by point index, not arc length: x =
     * f·(n−1), all points up to floor(x), plus an interpolated tip when the remainder exceeds
     * 1e-4. With 7 points and f = 0.55, x = 3.3, so points 0..3 are kept plus lerp(pts[3], pts[4],
     * 0.3) at position 0.55. f = 0 leaves a single point, which callers reject.
     */
    static Prefixo prefixo(double[][] pts, double f) {
        int ultimo = pts.length - 1;
        double x = clamp(f, 0.0, 1.0) * ultimo;
        double m = Math.floor(x);
        List<double[]> res = new ArrayList<>();
        Lista pos = new Lista();
        // The i ≤ ultimo test keeps the loop inside the array when f rounds to exactly 1.
        for (int i = 0; i <= m && i <= ultimo; i++) {
            res.add(pts[i]);
            pos.add(i / (double) ultimo);
        }
        if (m < ultimo && x - m > 1e-4) {
            res.add(TfBase.V.lerp(pts[(int) m], pts[(int) m + 1], x - m));
            pos.add(x / ultimo);
        }
        return new Prefixo(res.toArray(new double[0][]), pos.array());
    }

    /**
     * Point on an ellipsoid around centro with horizontal radius Rh and vertical radius Rv; fase
     * is the azimuth measured from +Z toward +X and elev the latitude, so elev = ±π/2 are the
     * poles.
     */
    static double[] pontoCasca(double[] centro, double Rh, double Rv, double fase, double elev) {
        double cosE = Math.cos(elev);
        return new double[]{centro[0] + Math.sin(fase) * cosE * Rh, centro[1] + Math.sin(elev) * Rv, centro[2] + Math.cos(fase) * cosE * Rh};
    }

    /**
     * Body-enclosing ellipsoid: centre C and its horizontal and vertical radii.
     */
    record Casca(double[] C, double Rh, double Rv) {
    }

    /**
     * Sizes a shell around the body: centred at 52% of body height, horizontal radius raio·s, and
     * vertical radius the larger of 1.05·Rh and 0.62·h + 0.1·s so it covers head and feet. With s
     * = 1, h = 1.8 and raio 1.15: Rh = 1.15, Rv = max(1.2075, 1.216) = 1.216.
     */
    static Casca cascaDe(double raio, Ctx ctx) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double Rh = raio * s;
        return new Casca(new double[]{0, 0.52 * h, 0}, Rh, Math.max(Rh * 1.05, 0.62 * h + 0.1 * s));
    }

    /**
     * Resolves a target point: an array is read as up to three coordinates times the scale
     * (missing ones become NaN); a name picks a body spot, using scene anchors for eyes and hands
     * when present and fixed fractions of h otherwise; any other name or non-text spec falls to
     * the default branch at (0, 0.7·h, 0).
     */
    public static double[] pontoAlvo(JsonElement spec, Ctx ctx) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        TransformacaoCenas.Ancoras an = ctx.cena.ancoras();
        double[] olhos = an != null ? an.olhos() : null;
        double[] maoD = an != null ? an.maoD() : null;
        double[] maoE = an != null ? an.maoE() : null;
        if (TfJson.ehLista(spec)) return TfBase.V.mul(vec3(spec), s);
        String nome = TfJson.ehTexto(spec) ? spec.getAsString() : "";
        return switch (nome) {
            case "pes" -> new double[]{0, 0, 0};
            case "centro" -> new double[]{0, 0.55 * h, 0};
            case "olhos" -> olhos != null ? olhos : new double[]{0, 0.88 * h, 0.13 * h};
            case "cabeca" -> new double[]{0, h, 0};
            case "mao_d" -> maoD != null ? maoD : new double[]{0.19 * h, 0.34 * h, 0};
            case "mao_e" -> maoE != null ? maoE : new double[]{-0.19 * h, 0.34 * h, 0};
            // The midpoint of both hands needs both anchors; with either missing it uses a point
            // in front of the chest.
            case "maos" -> maoD != null && maoE != null ? TfBase.V.lerp(maoD, maoE, 0.5) : new double[]{0, 0.62 * h, 0.30 * s};
            default -> new double[]{0, 0.70 * h, 0};
        };
    }

    /**
     * Expanding ring on the ground with dust. With "repete" > 0, time is split into pulses: pulse
     * = floor(tl/rep) and tau is the time inside it; nothing is drawn once tau exceeds the ring's
     * life. With rep = 1, vida = 0.9 and tl = 2.95, the pulse is 2, tau = 0.95, and the ring is
     * skipped until the next pulse.
     */
    static void anelChao(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double vida = Math.max(0.05, par(e, "vida", 0.9)), rep = par(e, "repete", 0);
        double pulso = rep > 0 ? Math.floor(tl / rep) : 0, tau = rep > 0 ? tl - pulso * rep : tl;
        if (tau > vida) return;
        double k = tau / vida;
        // Radius grows over the ring's own life fraction k, not over the effect's duration.
        double raioAnel = raioOnda(parE(e, "raio", n(7)), 0.4, k) * s;
        double alfaFinal = alfaDe(e, 1.0) * envelope(tl, dur, 0, par(e, "sai", 0.15));
        double larg = par(e, "largura", 1.0) * s;
        double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx)), corPo = poDoChao(ctx);
        double y = Y_CHAO;
        // Three stacked rings: a wide glow that thins as k grows, a thin whitened core slightly
        // larger, and a dust-coloured shadow just inside; each fades with (1 − ease) of k.
        anel(out, TravessiaFx.Lote.GLOW, new double[]{0, y, 0}, CIMA, raioAnel, larg * (1.4 * (1 - k) + 0.3), 0.8 * alfaFinal * (1 - ease(k)), cor, 64);
        anel(out, TravessiaFx.Lote.NUCLEO, new double[]{0, y + 0.02 * s, 0}, CIMA, raioAnel * 1.02, 0.13 * s, 0.85 * alfaFinal * (1 - ease(k * 1.25)), TfBase.V.lerp(cor, BRANCO, 0.75), 64);
        anel(out, TravessiaFx.Lote.SOMBRA, new double[]{0, 0.16 * s, 0}, CIMA, raioAnel * 0.86, larg * 1.1, 0.4 * alfaFinal * (1 - ease(k)), corPo, 64);
        double nP = nParticulas(par(e, "poeira", 70), ctx);
        // The dust stream is keyed by the pulse index, so one pulse keeps the same grains over its
        // frames while each new pulse gets a new layout.
        TfBase.Sorteio sorteio = sorteioItem(semente(ctx, 0xA1C0, e), int32(pulso), 0);
        for (int i = 0; i < nP; i++) {
            double ang = sorteio.next() * TAU, atras = sorteio.entre(0, 0.30);
            double sobe = sorteio.entre(0.25, 0.9) * s, tam = sorteio.entre(0.2, 0.5) * s;
            // Grains trail behind the front by up to 30% of the radius; their height follows
            // sin(π·t) of a shifted clock, so each grain rises and falls back during the ring's
            // life.
            double dist = raioAnel * (1 - atras), yp = sobe * Math.sin(Math.PI * clamp(k * 1.3 - atras, 0.0, 1.0));
            ponto(out, TravessiaFx.Lote.POEIRA, new double[]{Math.cos(ang) * dist, y + yp, Math.sin(ang) * dist}, corPo, 0.4 * alfaFinal * (1 - ease(k)), tam);
        }
    }


  // ───────────────────────── Anéis de energia ─────────────────────────

  /** Onda de anel no ar: anel que se expande com glow, núcleo e vapor, mais riscos radiais enquanto é jovem; pode repetir em pulsos ({@code repete}). */
  static void anelAr(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    // With "soNoAr" set, the ring is only drawn when the scene is not on the ground.
    if (parV(e, "soNoAr", false) && ctx.cena().noChao()) return;
    double s = escala(ctx), h = alturaCorpo(ctx);
    double vida = Math.max(0.05, par(e, "vida", 0.7)), rep = par(e, "repete", 0.0);
    // Pulse split as in anelChao: pulse index and time inside the pulse.
    double pulso = rep > 0 ? Math.floor(tl / rep) : 0, tau = rep > 0 ? tl - pulso * rep : tl;
    if (tau > vida) return;
    double k = tau / vida;
    // Ring radius from raioOnda with a 0.5 starting radius; with the default 6 and s = 1 it grows
    // from 0.5 to 6.
    double R = raioOnda(parE(e, "raio", n(6.0)), 0.5, k) * s;
    double A = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.15));
    double larg = par(e, "largura", 0.9) * s;
    double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
    // Ring plane can be tilted by "inclinacao" (degrees from vertical) toward "rumo".
    double[] nrm = normalInclinada(par(e, "inclinacao", 0.0), par(e, "rumo", 0.0));
    double[] c = new double[]{0, par(e, "altura", 0.55) * h, 0};
    anel(out, TravessiaFx.Lote.GLOW, c, nrm, R, larg * (1.3 * (1 - k) + 0.25), 0.75 * A * (1 - ease(k)), cor, 64);
    double lNuc = par(e, "larguraNucleo", 0.12) * s;
    // The whitened core ring is optional and also skipped when its width is not positive.
    if (parV(e, "nucleo", true) && lNuc > 0) {
      anel(out, TravessiaFx.Lote.NUCLEO, c, nrm, R * 1.02, lNuc, 0.8 * A * (1 - ease(k * 1.3)), TfBase.V.lerp(cor, BRANCO, 0.75), 64);
    }
    // A pale vapour ring just inside the glow, at 80% of the radius.
    anel(out, TravessiaFx.Lote.SOMBRA, c, nrm, R * 0.8, larg * 0.9, 0.3 * A * (1 - ease(k)), VAPOR, 64);
    double nr = nElementos(par(e, "riscos", 12.0), ctx);
    // Radial streaks are drawn only while the ring is young (k below 0.66); the negated test also
    // skips them if k is NaN.
    if (nr != 0 && !(k >= 0.66)) {
      double[][] ab = baseDe(nrm);
      // Streak jitter is keyed by pulse so each pulse gets a new pattern.
      TfBase.Sorteio r = sorteioItem(semente(ctx, 41378, e), int32(pulso), 0);
      double al = 0.6 * A * (1 - ease(k * 1.5));
      double[] cr = TfBase.V.lerp(cor, BRANCO, 0.6);
      for (int i = 0; i < nr; i++) {
        // Streaks are spaced evenly around the ring with ±0.2 rad jitter.
        double g = (double) i / nr * Math.PI * 2 + r.entre(-0.2, 0.2);
        double d0 = R * r.entre(0.45, 0.6), d1 = R * r.entre(0.85, 0.98);
        double[] dir = TfBase.V.add(TfBase.V.mul(ab[0], Math.cos(g)), TfBase.V.mul(ab[1], Math.sin(g)));
        // Each streak runs from 45–60% to 85–98% of the radius and fades from 0 at its inner end
        // to al at its outer end.
        fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{TfBase.V.add(c, TfBase.V.mul(dir, d0)), TfBase.V.add(c, TfBase.V.mul(dir, d1))}, 0.05 * s, new double[]{0, al}, cr);
      }
    }
  }

  // ───────────────────────── Trincas no chão ─────────────────────────

  /** Trincas no chão que crescem a partir do corpo, mudando de rumo a cada trecho, com até dois galhos; o brilho cintila. */
  static void trincas(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    double s = escala(ctx), u = fracao(tl, dur);
    // Growth fraction f of the cracks from their length and growth settings.
    Cresce cresce = crescimento(parE(e, "comprimento", n(3.2)), parE(e, "crescer", n(0.6)), tl, u);
    // The number of branches per crack is clamped to 0..2.
    double f = cresce.f(), nT = nElementos(par(e, "n", 9.0), ctx), nG = clamp(par(e, "galhos", 1.0), 0, 2);
    // Nothing is drawn before the cracks have grown at all.
    if (f <= 0.001) return;
    double Lm = cresce.max() * s, w = par(e, "largura", 0.12) * s, brilho = clamp(parU(e, "brilho", n(0.6), u), 0, 1);
    double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx)), quente = TfBase.V.lerp(cor, BRANCO, 0.55),
        escuro = TfBase.V.lerp(chaoEscuro(ctx), PRETO, 0.4);
    double env = envelope(tl, dur, 0.0, par(e, "sai", 0.5));
    // One stream for all cracks, so the draw order below fixes every crack's shape.
    TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 7414218, e));
    for (int i = 0; i < nT; i++) {
      // Crack i starts at an even angle with ±0.3 rad jitter, 0.25–0.45 units out from the centre.
      double g0 = (double) i / nT * Math.PI * 2 + r.entre(-0.3, 0.3), r0 = r.entre(0.25, 0.45) * s;
      double Li = Lm * r.entre(0.6, 1.0), ph = r.next() * Math.PI * 2;
      double[][] pts = new double[7][];
      pts[0] = new double[]{Math.cos(g0) * r0, 0.035, Math.sin(g0) * r0};
      double[] rumos = new double[6];
      double dir = g0;
      // Six segments of length Li/6, each turning by up to ±0.45 rad from the previous heading;
      // the heading of each segment is kept for branch directions.
      for (int k = 0; k < 6; k++) {
        dir += r.entre(-0.45, 0.45);
        rumos[k] = dir;
        double[] p = pts[k];
        pts[k + 1] = new double[]{p[0] + Math.cos(dir) * Li / 6, 0.035, p[2] + Math.sin(dir) * Li / 6};
      }
      // Glow flicker between 0.6 and 1.0, with each crack's own phase.
      double fl = 0.8 + 0.2 * Math.sin(tl * 7 + ph);
      desenharTrinca(out, pts, f, w, brilho * fl, env, cor, quente, escuro);
      for (int gI = 0; gI < 2; gI++) {
        // o sorteio do galho é sempre consumido, para manter a sequência estável
        int j = 2 + (int) Math.floor(r.next() * 3);
        double lado = r.next() < 0.5 ? -1 : 1, desvio = r.entre(0.5, 0.9), Lg = Li * r.entre(0.25, 0.4),
            q1 = r.entre(-0.3, 0.3), q2 = r.entre(-0.3, 0.3), q3 = r.entre(-0.3, 0.3);
        // Branches beyond the configured count are skipped after their draws; with nG = 1 only the
        // first branch is drawn.
        if (gI >= nG) continue;
        double[][] gp = new double[4][];
        gp[0] = pts[j];
        // A branch leaves the trunk's heading at that point, turned 0.5–0.9 rad to a random side.
        double gd = rumos[j] + lado * desvio;
        double[] quebras = {q1, q2, q3};
        for (int k = 0; k < 3; k++) {
          gd += quebras[k];
          double[] p = gp[k];
          gp[k + 1] = new double[]{p[0] + Math.cos(gd) * Lg / 3.0, 0.035, p[2] + Math.sin(gd) * Lg / 3.0};
        }
        // A branch starts growing once the trunk reveal passes its root (f·6 > j) and finishes
        // when the trunk does; with j = 3 and f = 0.75, fg = (4.5 − 3)/3 = 0.5.
        double fg = clamp((f * 6 - j) / (6 - j), 0, 1);
        if (fg > 0.001) desenharTrinca(out, gp, fg, w * 0.7, brilho * fl, env, cor, quente, escuro);
      }
    }
  }

  /** Desenha um galho/tronco da trinca: brilho (glow), sombra e miolo quente — afinando nas pontas. */
  static void desenharTrinca(List<TravessiaFx.Prim> out, double[][] pts, double f, double w, double brilho, double env, double[] cor, double[] quente, double[] escuro) {
    // Cuts the crack to its revealed fraction; fewer than two points means nothing is visible yet.
    Prefixo q = prefixo(pts, f);
    if (q.pts().length < 2) return;
    int m = q.pts().length;
    double[] lb = new double[m], le = new double[m], lq = new double[m];
    for (int i = 0; i < m; i++) {
      // Width tapers linearly to 25% at the tip using each point's position along the whole crack,
      // so a partly grown crack is already thin at its front.
      double afina = 1 - 0.75 * q.pos()[i];
      lb[i] = 4.5 * w * afina;
      le[i] = w * afina;
      lq[i] = 0.4 * w * afina;
    }
    // Glow and hot core are skipped when the glow is nearly off, but the dark shadow line is
    // always drawn.
    if (brilho > 0.02) fita(out, TravessiaFx.Lote.GLOW, q.pts(), lb, 0.50 * brilho * env, cor);
    fita(out, TravessiaFx.Lote.SOMBRA, q.pts(), le, 0.9 * env, escuro);
    if (brilho > 0.02) fita(out, TravessiaFx.Lote.NUCLEO, q.pts(), lq, 0.8 * brilho * env, quente);
  }

  // ───────────────────────── Cratera ─────────────────────────

  /** Cratera centrada na origem: fundo escuro, borda de poeira (sombra, não brilho) e riscos radiais. */
  static void cratera(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    double s = escala(ctx);
    // The radius starts at 55% and eases out to full over "afundar" seconds; with afundar 0.15,
    // the crater has its full 2.2·s radius from tl = 0.15.
    double R = par(e, "raio", 2.2) * s * (0.55 + 0.45 * eout(tl / Math.max(0.01, par(e, "afundar", 0.15))));
    double A = alfaDe(e, 0.78) * envelope(tl, dur, 0.0, par(e, "sai", 1.2));
    double[] escuro = corDe(e.get("cor"), ctx, chaoEscuro(ctx)), po = poDoChao(ctx);
    // Colours are resolved before this early return, so even a hidden crater resolves them.
    if (A <= 0.01) return;
    // Two discs: the full dark floor and a darker inner half-size disc just above it.
    disco(out, TravessiaFx.Lote.DISCO, new double[]{0, 0.02, 0}, CIMA, R, escuro, A);
    disco(out, TravessiaFx.Lote.DISCO, new double[]{0, 0.025, 0}, CIMA, R * 0.55, TfBase.V.lerp(escuro, PRETO, 0.35), A * 0.6);
    // With "borda" false only the two discs are drawn, without rim or streaks.
    if (!parV(e, "borda", true)) return;
    anel(out, TravessiaFx.Lote.SOMBRA, new double[]{0, 0.08 * s, 0}, CIMA, R * 0.97, 0.45 * s, 0.55 * A, TfBase.V.lerp(po, chaoDe(ctx), 0.35), 48);
    double nR = nElementos(par(e, "riscos", 10.0), ctx);
    TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 12888036, e));
    double[] ce = TfBase.V.lerp(escuro, po, 0.25);
    for (int i = 0; i < nR; i++) {
      double g = (double) i / nR * Math.PI * 2 + r.entre(-0.25, 0.25);
      double d1 = R * r.entre(1.3, 1.8), cg = Math.cos(g), sg = Math.sin(g);
      // Streaks run from just inside the rim to 1.3–1.8 radii out, tapering from 0.14·s to 0.03·s
      // wide and fading to 0 at the far end.
      fita(out, TravessiaFx.Lote.SOMBRA, new double[][]{{cg * R * 0.95, 0.035, sg * R * 0.95}, {cg * d1, 0.035, sg * d1}}, new double[]{0.14 * s, 0.03 * s}, new double[]{0.5 * A, 0}, ce);
    }
  }

  // ───────────────────────── Pedras (sobe → flutua → lançada → cai e pousa) ─────────────────────────
  /** Pedras de terra que nascem espalhadas pelo chão, sobem e flutuam; a partir de {@code soltar} são lançadas para fora e a partir de {@code cair} caem, pousam e tombam para um lado. {@code jaNoAr} pula a subida (já nasce na altura). */
  static void pedras(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
    // Rocks rise from the ground, float, are thrown outward and fall back; count is scaled by
    // particle quality.
    double s = escala(ctx), nP = nParticulas(par(e, "n", 24.0), ctx);
    // anel de nascimento entre raio0 e raio
    double r0 = Math.max(0.0, par(e, "raio0", 1.2)), raio = Math.max(r0 + 0.2, par(e, "raio", 4.0));
    double sobe = par(e, "subida", 0.6) * s, tetoMax = par(e, "alturaMax", 2.6) * s,
        espalhar = par(e, "espalhar", 1.2), tamK = par(e, "tamanho", 1.0),
        trem = par(e, "tremor", 0.03) * s, giroK = par(e, "giro", 1.0);
    boolean jaNoAr = parV(e, "jaNoAr", false);
    double forca = par(e, "forca", 1.0);
    // "soltar" and "cair" are fractions of the duration; values above 1 (the default 2) disable
    // that phase, marked by −1. The fall time is never earlier than the launch, and with only
    // "soltar" given the fall starts at launch. With dur = 4, soltar 0.5 and cair 0.25: tS = 2,
    // tC0 = 1, tC = 2.
    double G = 16.0 * s, bal = 0.05 * s, A = alfaDe(e, 1.0), uS = par(e, "soltar", 2.0), uC = par(e, "cair", 2.0),
        tS = uS <= 1 ? Math.max(0.0, uS) * dur : -1, tC0 = uC <= 1 ? Math.max(0.0, uC) * dur : -1,
        tC = tC0 >= 0 ? (tS >= 0 ? Math.max(tC0, tS) : tC0) : tS,
        env = envelope(tl, dur, jaNoAr ? 0.0 : 0.30, par(e, "sai", 0.30));
    double[] terra = chaoDe(ctx), clara = TfBase.V.lerp(terra, TERRA_CLARA, 0.25),
        base = corDe(e.get("cor"), ctx, TfBase.V.lerp(terra, TERRA_PEDRA, 0.6));
    // Spin comes from a second stream, so its draws do not shift the position, size and velocity
    // draws taken from r.
    TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 10409125, e)),
        rg = TfBase.sorteio(semente(ctx, 10409126, e));
    for (int i = 0; i < nP; i++) {
      double g = r.next() * Math.PI * 2;
      // The square root makes the spawn points spread evenly over the ring's area rather than
      // bunching at the inner edge.
      double d = (r0 + (raio - r0) * Math.sqrt(r.next())) * s;
      double fTeto = r.entre(0.35, 1.0), t0 = r.next() * (jaNoAr ? 0 : espalhar), tq = r.next(),
          tam = (0.08 + 0.27 * tq * tq) * tamK * s, ph = r.next() * Math.PI * 2,
          vr = r.entre(5.0, 10.0) * forca * s, vy = r.entre(1.0, 3.2) * forca * s,
          tom = r.next();
      double rumo0 = rg.next() * Math.PI * 2, vRumo = rg.entre(-0.5, 0.5) * giroK,
          vRola = rg.entre(0.3, 1.1) * (rg.next() < 0.5 ? -1 : 1) * giroK, vBal = rg.entre(0.6, 1.4),
          fb = rg.next() * Math.PI * 2;
      // yMax keeps room above the rock for its size under the ceiling; teto then leaves the sway
      // amplitude below yMax.
      double yMax = Math.max(0.0, tetoMax - 0.035 - 1.37 * tam),
          teto = Math.max(0.0, Math.min(fTeto * tetoMax, yMax - bal));
      // tR is when outward motion begins: the launch time, or the fall time when there is no
      // launch.
      double cg = Math.cos(g), sg = Math.sin(g), tR = tS >= 0 ? tS : tC,
          x = cg * d, z = sg * d, y = 0, kTam = env, tAr = noArAte(tl, jaNoAr, sobe, teto, t0), wL = 1.0, kL = 0.0;
      if (tR >= 0 && tl >= tR) { // lançada: arrasto radial; depois de cair, pousa e assenta num múltiplo de 90°
        double[] solto = flutuando(tR, t0, teto, sobe, jaNoAr, ph, trem, s);
        // After launch the rock rises a further L, limited by its vertical speed / 3 and by the
        // headroom left.
        double y0 = solto[1], L = Math.min(vy / 3.0, Math.max(0.0, yMax - y0)), dd = d;
        if (tC >= 0 && tl >= tC) {
          // Fall phase: yC and vC are the height and upward speed when the fall starts (vC is the
          // derivative 3L·e^(−3a) of the post-launch rise); tPouso is the positive root of yC +
          // vC·t − G·t²/2 = 0, the landing time.
          double aC = tS >= 0 ? tC - tS : 0, yC = y0 + (tS >= 0 ? L * (1 - Math.exp(-3 * aC)) : 0),
              vC = tS >= 0 ? 3 * L * Math.exp(-3 * aC) : 0, tau = tl - tC,
              tPouso = (vC + Math.sqrt(vC * vC + 2 * G * yC)) / G, tt = Math.min(tau, tPouso);
          // tt stops at landing, so the height stays at 0 after touching down.
          y = Math.max(0.0, yC + vC * tt - 0.5 * G * tt * tt);
          // Outward drift keeps the launch's exponential slow-down through the fall.
          if (tS >= 0) dd = d + vr * (1 - Math.exp(-2.2 * (aC + tt))) / 2.2;
          // After landing the rock shrinks away over 0.6 s.
          if (tau > tPouso) kTam *= 1 - ease((tau - tPouso) / 0.6);
          // tAr is the rotation clock: time floated before release plus triple-speed time after
          // it, so thrown rocks spin faster.
          tAr = noArAte(tR, jaNoAr, sobe, teto, t0) + 3 * (tC - tR + tt);
          // On landing the roll snaps to the nearest multiple of π/2 so the cube rests on a face;
          // wL blends from the live roll to that value over the last min(0.15, tPouso) seconds
          // before touchdown.
          double jan = Math.min(0.15, tPouso),
              rolaPouso = vRola * (noArAte(tR, jaNoAr, sobe, teto, t0)
                  + 3 * (tC - tR + tPouso));
          wL = jan > 1e-6 ? clamp((tPouso - tt) / jan, 0, 1) : 0.0;
          kL = Math.PI / 2 * roundJs(rolaPouso / (Math.PI / 2));
        } else {
          // Launched but not yet falling: rise and outward drift both ease toward their limits
          // exponentially.
          double a = tl - tS;
          y = y0 + L * (1 - Math.exp(-3 * a));
          dd = d + vr * (1 - Math.exp(-2.2 * a)) / 2.2;
          tAr = noArAte(tR, jaNoAr, sobe, teto, t0) + 3 * a;
        }
        x = cg * dd + solto[0];
        z = sg * dd + solto[2];
      } else { // ainda flutuando; solta poeira logo que sai do chão
        // Still floating: offsets come from flutuando on top of the spawn point.
        double[] fl = flutuando(tl, t0, teto, sobe, jaNoAr, ph, trem, s);
        x += fl[0];
        y = fl[1];
        z += fl[2];
        double a = tl - t0;
        // For the first 0.4 s after a rock leaves the ground, three dust puffs spread out and rise
        // under it.
        if (!jaNoAr && sobe > 0 && teto > 0 && a > 0 && a < 0.4)
          for (int j = 0; j < 3; j++) {
            double gj = ph + j * 2.1, dj = (0.12 + 0.10 * j) * s * (1 + 2 * a);
            ponto(out, TravessiaFx.Lote.POEIRA, new double[]{cg * d + Math.cos(gj) * dj,
                0.035 + 0.4 * s * a, sg * d + Math.sin(gj) * dj},
                clara, 0.4 * (1 - a / 0.4) * env, 0.25 * s);
          }
      }
      // Rocks shrunk below 2% of their size are not emitted.
      if (kTam <= 0.02) continue;
      double tamD = tam * kTam, rola = vRola * tAr;
      // The pitch wobble is offset by sin(fb) so it starts at zero, and is scaled by wL so it
      // settles flat on landing.
      double[] rot = new double[]{
          wL * 0.25 * (Math.sin(vBal * tAr + fb) - Math.sin(fb)), rumo0 + vRumo * tAr,
          kL + (rola - kL) * wL};
      // The cube centre is raised by half its size so it sits on the ground rather than through
      // it.
      cubo(out, new double[]{x, 0.035 + tamD * 0.5 + y, z}, tamD, rot,
          TfBase.V.lerp(base, PRETO, 0.2 + 0.35 * tom), A);
    }
  }

  /**
   * Tempo acumulado no ar até {@code t}: o próprio {@code t} se já nasce no ar;
   * o tempo desde {@code t0} se sobe; senão 0.
   */
  static double noArAte(double t, boolean jaNoAr, double sobe, double teto, double t0) {
    // A rock that never rises (no rise speed or zero ceiling) has no air time, so its rotation
    // stays still.
    return jaNoAr ? t : (sobe > 0 && teto > 0 ? Math.max(0.0, t - t0) : 0.0);
  }

  /** Posição da pedra enquanto flutua: subida saturada até o teto, balanço leve (atenuado perto do chão) e tremor pela fase {@code ph}. Retorna {dx,y,dz}. */
  static double[] flutuando(double t, double t0, double teto, double sobe, boolean jaNoAr,
      double ph, double trem, double s) {
    // Height approaches the ceiling as teto·(1 − e^(−a·sobe/teto)), whose starting slope is sobe;
    // before its start time, or without rise speed, the rock stays on the ground. Starting already
    // airborne puts it at the ceiling.
    double a = t - t0, y = jaNoAr ? teto
        : (a <= 0 || sobe <= 0 ? 0 : teto * (1 - Math.exp(-a * sobe / teto)));
    // Sway of 0.05·s is scaled by clamp(y/0.25·s) so it fades near the ground; the small tremor
    // uses two fast frequencies on x and z.
    return new double[]{trem * Math.sin(t * 23 + ph),
        y + 0.05 * s * Math.sin(t * 1.7 + ph) * clamp(y / (0.25 * s), 0, 1),
        trem * Math.sin(t * 29 + 2 * ph)};
  }

    // ---- poeira espiral ------------------------------------------------------------------

    /**
     * Redemoinho de poeira que sobe em espiral a partir do ch&atilde;o: part&iacute;culas,
     * riscos com cauda e, no ch&atilde;o, puffs lentos.
     */
    static void poeiraEspiral(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double raio = par(e, "raio", 2.6) * s;          // abertura da espiral
        double voltas = par(e, "voltas", 1.25);
        double alt = par(e, "altura", 2.2) * s;
        double ciclo = Math.max(0.2, par(e, "ciclo", 2.0));
        // On the ground the effect has drifting grains, streaks and slow puffs; in the air only
        // streaks are drawn and the spiral starts below the body.
        boolean chao = ctx.cena.noChao();
        double sent = par(e, "sentido", 1.0) < 0 ? -1 : 1;
        double env = envelope(tl, dur, par(e, "ent", 0.6), par(e, "sai", 0.5));
        double y0 = chao ? 0.035 : -0.4 * s;
        double[] cor = corDe(e.get("cor"), ctx, chao ? poDoChao(ctx) : VAPOR);
        double[] terra = chaoDe(ctx);
        // The number of arms is floored and kept at least 1.
        double bracos = Math.max(1, Math.floor(par(e, "bracos", 3)));

        // Parameters are read before this fade check; the check skips all drawing once the
        // envelope is near zero.
        if (env <= 0.005) return;
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 5968545, e));
        double nG = chao ? nParticulas(par(e, "n", 90), ctx) : 0;
        for (int i = 0; i < nG; i++) {
            // Each grain snaps to one of the evenly spaced arms, then is jittered ±0.4 rad off it.
            double ph = r.next(), a0 = Math.floor(r.next() * bracos) / bracos * (2 * Math.PI) + r.entre(-0.4, 0.4);
            double rr = r.entre(0.80, 1.08), tam = r.entre(0.18, 0.50) * s, tom = r.next();
            // f loops 0→1 every ciclo seconds, offset by each grain's own phase, so grains keep
            // climbing and restarting.
            double f = (tl / ciclo + ph) % 1.0;
            ponto(out, TravessiaFx.Lote.POEIRA, espiral(f, a0, rr, raio, voltas, alt, y0, sent),
                    TfBase.V.lerp(cor, terra, tom * 0.5), 0.50 * Math.sin(Math.PI * f) * env, tam * (1 + 0.5 * f));
        }
        // riscos com cauda ao longo dos mesmos bra&ccedil;os
        TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 5968546, e));
        double nr = nElementos(par(e, "riscos", chao ? 10 : 18), ctx);
        double[] cr = chao ? TfBase.V.lerp(cor, BRANCO, 0.45) : cor;
        for (int i = 0; i < nr; i++) {
            double ph = r2.next(), a0 = Math.floor(r2.next() * bracos) / bracos * (2 * Math.PI) + r2.entre(-0.3, 0.3);
            // Streaks cycle 25% faster than the grains (period ciclo·0.8).
            double rr = r2.entre(0.85, 1.05), f = (tl / (ciclo * 0.8) + ph) % 1.0;
            List<double[]> pts = new ArrayList<>();
            Lista al = new Lista();
            for (int k = 0; k < 8; k++) {             // cauda: pontos atrasados na espiral, alfa decrescente
                // Tail points step back 0.03 in phase; the loop stops at negative phase, so a
                // streak just restarting has a short tail and a one-point tail is dropped by fita.
                double fk = f - k * 0.030;
                if (fk < 0) break;
                pts.add(espiral(fk, a0, rr, raio, voltas, alt, y0 + 0.15 * s, sent));
                al.add(0.55 * Math.sin(Math.PI * f) * env * (1 - k / 8.0));
            }
            fita(out, TravessiaFx.Lote.SOMBRA, pts.toArray(new double[0][]), 0.10 * s, al.array(), cr);
        }
        // puffs de p&oacute; rasteiro, s&oacute; no ch&atilde;o
        TfBase.Sorteio r3 = TfBase.sorteio(semente(ctx, 5968547, e));
        double np = chao ? nParticulas(par(e, "puffs", 8), ctx) : 0;
        for (int i = 0; i < np; i++) {
            double ph = r3.next(), a0 = r3.next() * (2 * Math.PI), tam = r3.entre(1.0, 1.8) * s;
            double f = (tl / (ciclo * 1.6) + ph) % 1.0; // lentos
            // Puffs use only the first 35% of the spiral and half its height, staying low and
            // wide.
            sprite(out, TravessiaFx.Lote.PUFF, espiral(f * 0.35, a0, 0.95, raio, voltas, alt * 0.5, 0.035 + 0.25 * s, sent),
                    tam, cor, 0.28 * Math.sin(Math.PI * f) * env);
        }
    }

    /** Ponto sobre a espiral na fase f: o raio encolhe ao subir (funil). */
    static double[] espiral(double f, double a0, double rr, double raio, double voltas, double alt,
                            double y0, double sent) {
        // Angle advances voltas turns across f; radius narrows to 45% at the top; height follows
        // f^1.7 so it climbs slowly at first. At f = 1 the point is at radius 0.45·raio·rr and
        // height y0 + alt.
        double ang = a0 + sent * voltas * (2 * Math.PI) * f;
        double rad = raio * rr * (1 - 0.55 * f); // funil: estreita ao subir
        return new double[] {Math.cos(ang) * rad, y0 + alt * Math.pow(f, 1.7), Math.sin(ang) * rad};
    }

    // ---- parede de poeira ----------------------------------------------------------------

    /**
     * Onda de p&oacute; que se expande num anel raso a partir do ch&atilde;o, com puffs e
     * p&oacute; fina, durante uma vida limitada ({@code vida}).
     */
    static void paredePoeira(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double vida = Math.max(0.1, par(e, "vida", 1.6));
        // The wall lives for "vida" seconds and does not repeat.
        if (tl > vida) return;
        double k = tl / vida;                                   // 0 no in&iacute;cio, 1 no fim da vida
        double alt = par(e, "altura", 1.8) * s;
        double A = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.2));
        // raio da frente da onda
        double Rk = raioOnda(parE(e, "raio", n(6.0)), 0.8, k) * s;
        double[] po = corDe(e.get("cor"), ctx, poDoChao(ctx));
        double[] sombraPo = TfBase.V.lerp(po, chaoDe(ctx), 0.45);
        // anel de sombra rente ao ch&atilde;o que se expande
        anel(out, TravessiaFx.Lote.SOMBRA, new double[] {0, 0.14 * s, 0}, CIMA, Rk * 0.9, 0.90 * s, 0.35 * A * (1 - ease(k)), sombraPo, 0x40);
        // puffs em dois planos: baixos mais escuros, altos mais claros
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 10108433, e));
        double nP = nParticulas(par(e, "n", 26), ctx);
        // Puff opacity rises over the first 6% of the life and falls from k = 0.3 onward.
        double alfa = 0.6 * A * ease(k / 0.06) * (1 - ease((k - 0.3) / 0.7));
        for (int i = 0; i < nP; i++) {
            double g = (double) i / nP * (2 * Math.PI) + r.entre(-0.12, 0.12), dd = r.entre(-0.7, 0.7) * s;
            double y0 = r.entre(0.0, 0.4) * s, t0 = r.entre(0.85, 1.25), tom = r.next();
            // Odd-indexed puffs form the low, darker layer and even-indexed ones the high, lighter
            // layer.
            boolean baixo = (i & 1) == 1;
            // Puffs sit around the front with ±0.7·s spread that opens as it advances, never
            // closer than 0.3·s to the centre; low puffs rise to 45% of the wall height, high ones
            // to all of it.
            double d = Math.max(0.3 * s, Rk + dd * eout(k)), y = 0.3 * s + (baixo ? 0.45 : 1.0) * alt * ease(k / 0.55) + y0;
            sprite(out, TravessiaFx.Lote.PUFF, new double[] {Math.cos(g) * d, y, Math.sin(g) * d},
                    (1.1 + 1.6 * ease(k / 0.8)) * t0 * s * (baixo ? 1.15 : 1.0),
                    TfBase.V.lerp(sombraPo, po, baixo ? tom * 0.5 : 0.5 + 0.5 * tom), alfa);
        }
        // p&oacute; fina espalhada por dentro da onda
        TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 10108434, e));
        double nf = nParticulas(par(e, "finos", 110), ctx);
        for (int i = 0; i < nf; i++) {
            double g = r2.next() * (2 * Math.PI), v = r2.entre(0.55, 1.1), yy = r2.entre(0.05, 1.0), tam = r2.entre(0.30, 0.80) * s;
            // Fine dust fills the space between 0.6·s and the front; v can reach 1.1, so some
            // grains sit slightly beyond it.
            double d = 0.6 * s + (Rk - 0.6 * s) * v, y = yy * alt * 0.8 * ease(k / 0.4) * (1 - 0.4 * ease((k - 0.4) / 0.6));
            ponto(out, TravessiaFx.Lote.POEIRA, new double[] {Math.cos(g) * d, 0.035 + y, Math.sin(g) * d}, po, 0.38 * A * (1 - ease(k)), tam);
        }
    }

    // ---- coluna de luz -------------------------------------------------------------------

    /**
     * Coluna de luz vertical que sobe do ch&atilde;o ({@code subir}), com espiral helicoidal,
     * fa&iacute;scas a subir, po&ccedil;a de luz na base e estrias opcionais.
     */
    static void colunaLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double W = par(e, "largura", 1.6) * s;
        double subir = par(e, "subir", 0.25);             // tempo de subida da coluna
        double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
        double[] claro = TfBase.V.lerp(cor, BRANCO, 0.8);
        double y0 = ctx.cena.noChao() ? 0.0 : -2.0 * s;
        // The top rises from the base to "altura"·s with ease-out over "subir" seconds; a
        // non-positive subir shows the full column at once.
        double topo = y0 + par(e, "altura", 40.0) * s * eout(subir > 0 ? tl / subir : 1.0);
        double env = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.6));
        double pulso = 1 + par(e, "pulso", 0.08) * Math.sin(tl * 14.0);
        // When flashes are hidden, the base pool of light is dimmed to 30%.
        double clarao = ctx.ocultarClaroes ? 0.3 : 1.0;  // clar&otilde;es atenuados quando ocultos
        // Skips drawing while faded out or while the column is still shorter than 0.05·s.
        if (env <= 0.005 || topo - y0 < 0.05 * s) return;
        // fita vertical em tr&ecirc;s camadas (halo, luva, n&uacute;cleo) que afina para cima
        double[][] pts = new double[14][];
        double[] wH = new double[14], wG = new double[14], wN = new double[14];
        double[] aH = new double[14], aG = new double[14], aN = new double[14];
        // Fourteen points up the column; width narrows from 1.15 to 0.8 of W times the pulse,
        // alpha falls as 1 − 0.7·q², and the top point has zero alpha so the column fades out at
        // its tip.
        for (int k = 0; k <= 13; k++) {
            double q = k / 13.0, lw = (1.15 - 0.35 * q) * pulso, a = k == 13 ? 0 : 1 - 0.7 * q * q;
            pts[k] = new double[] {0, y0 + (topo - y0) * q, 0};
            wH[k] = W * 3.2 * lw; wG[k] = W * lw; wN[k] = W * 0.25 * lw;
            aH[k] = 0.16 * env * a; aG[k] = 0.70 * env * a; aN[k] = 0.85 * env * a;
        }
        fita(out, TravessiaFx.Lote.GLOW, pts, wH, aH, cor);     // halo
        fita(out, TravessiaFx.Lote.GLOW, pts, wG, aG, cor);     // luva
        fita(out, TravessiaFx.Lote.NUCLEO, pts, wN, aN, claro); // n&uacute;cleo claro
        // po&ccedil;a de luz na base
        double poca = clamp(par(e, "poca", 1.0), 0, 1);
        sprite(out, TravessiaFx.Lote.BRILHO, new double[] {0, y0 + 0.6 * s, 0}, 3.5 * W, TfBase.V.lerp(cor, BRANCO, 0.4), 0.50 * env * clarao * poca);
        // anel de luz rente ao ch&atilde;o
        if (ctx.cena.noChao()) anel(out, TravessiaFx.Lote.GLOW, new double[] {0, 0.035, 0}, CIMA, W * 0.9, W * 1.2, 0.30 * env * poca, cor, 0x30);
        // espiral helicoidal de dois fios opostos, limitada &agrave;s alturas baixas
        double yMax = Math.min(topo, y0 + 9 * s);
        if (parV(e, "espiral", true) && yMax - y0 > 0.3 * s) for (int hI = 0; hI < 2; hI++) {
            double[][] hp = new double[25][];
            double[] ha = new double[25];
            for (int k = 0; k <= 24; k++) {
                // The helix angle rises 0.9 rad per scale unit of height and turns at −6 rad/s;
                // the two strands are half a turn apart.
                double q = k / 24.0, y = y0 + (yMax - y0) * q, ang = hI * Math.PI + y / s * 0.9 - tl * 6.0;
                hp[k] = new double[] {Math.cos(ang) * W * 0.75, y, Math.sin(ang) * W * 0.75};
                ha[k] = 0.5 * env * (1 - q) * ease(q / 0.08);
            }
            fita(out, TravessiaFx.Lote.GLOW, hp, 0.12 * s, ha, TfBase.V.lerp(cor, BRANCO, 0.40));
        }
        // fa&iacute;scas a subir e se apagar
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 12587290, e));
        double nf = nParticulas(par(e, "faiscas", 60), ctx);
        // Sparks rise at most 14·s above the base even when the column is taller.
        double ySub = Math.min(topo, y0 + 14 * s) - y0;   // altura m&aacute;xima das fa&iacute;scas
        double[] cf = TfBase.V.lerp(cor, BRANCO, 0.5);
        for (int i = 0; i < nf; i++) {
            double g = r.next() * (2 * Math.PI), rad = W * r.entre(0.3, 1.1), ph = r.next(), vel = r.entre(0.6, 1.4),
                    tam = r.entre(0.06, 0.14) * s;
            double f = (tl * vel / 1.2 + ph) % 1.0;
            ponto(out, TravessiaFx.Lote.PONTOS, new double[] {Math.cos(g) * rad, y0 + ySub * f, Math.sin(g) * rad}, cf,
                    0.80 * Math.sin(Math.PI * f) * env, tam);
        }
        // estrias: tra&ccedil;os compridos que sobem pela coluna
        double nE = nElementos(roundJs(par(e, "estrias", 0.0)), ctx);
        if (!(nE > 0)) return;
        TfBase.Sorteio rE = TfBase.sorteio(semente(ctx, 12587291, e));
        double LE = Math.max(0.5, par(e, "comprimentoEstrias", 6.0)) * s;
        double vE = Math.max(1.0, par(e, "velEstrias", 14.0)) * s;
        double yE = Math.min(topo, y0 + Math.max(2.0, par(e, "alturaEstrias", 30.0)) * s);
        double H = yE - y0, kw = Math.max(0.1, par(e, "larguraEstrias", 1.0));
        double[] cE = TfBase.V.lerp(cor, BRANCO, 0.65);
        // With less than half a scale unit of column height there is no room for streaks.
        if (!(H > 0.5 * s)) return;
        for (int i = 0; i < nE; i++) {
            double g = rE.next() * (2 * Math.PI), rad = W * rE.entre(0.36, 0.56), vel = vE * rE.entre(0.75, 1.3),
                    L = LE * rE.entre(0.5, 1.1), ph = rE.next(), w = W * rE.entre(0.035, 0.08) * kw,
                    tor = rE.entre(-0.12, 0.12); // leve tor&ccedil;&atilde;o ao longo da altura
            // The head cycles through H + L, so a streak enters from below the base and leaves
            // above the top; with H = 30, L = 6 and speed 14 one pass takes 36/14 ≈ 2.6 s.
            double cab = y0 + ((tl * vel / (H + L) + ph) % 1.0) * (H + L); // cabe&ccedil;a a subir; o corpo vem de baixo
            double[][] ep = new double[7][];
            double[] ea = new double[7];
            for (int q = 0; q <= 6; q++) {
                double v = q / 6.0, y = cab - L * (1 - v), gq = g + tor * (y - y0) / s;
                ep[q] = new double[] {Math.cos(gq) * rad, y, Math.sin(gq) * rad};
                // Alpha grows toward the head (v^1.5) and is eased to zero within 2·s of the base
                // and in the top quarter of H, so streaks fade at both ends of the column.
                ea[q] = Math.min(1.0, 0.55 * env * StrictMath.pow(v, 1.5) * ease((y - y0) / (2 * s)) * ease((yE - y) / (0.25 * H)));
            }
            fita(out, TravessiaFx.Lote.GLOW, ep, w, ea, cE);
        }
    }

    // ---- relâmpago -----------------------------------------------------------------------

    /**
     * Dispara um rel&acirc;mpago em cada instante de {@code quando} (segundos) e de
     * {@code quandoU} (fra&ccedil;&otilde;es da dura&ccedil;&atilde;o), enquanto durar a sua vida.
     */
    static void raioCeu(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double vida = Math.max(0.1, par(e, "vida", 0.38));
        // Without "quandoU", "quando" defaults to [0], a single strike at tl = 0; with "quandoU"
        // present it defaults to empty so only the fractional times are used.
        double[] q1 = vetorOu(parE(e, "quando", TfJson.verdade(e, "quandoU") ? l() : l(0.0)));
        double[] q2 = vetorOu(parE(e, "quandoU", l()));
        int nq = q1.length + q2.length;
        int ciclo = ctx.ciclo;
        for (int j = 0; j < nq; j++) {
            // j runs over both lists in turn; "quandoU" entries are fractions of the duration.
            double tq = j < q1.length ? q1[j] : q2[j - q1.length] * dur;
            double tau = tl - tq;
            // A strike is drawn only during its life after its trigger time. jOnde = j + ciclo·nq
            // steps through the "onde" list across cycles; with nq = 2, ciclo = 3 and j = 1 it is
            // 7.
            if (tau >= 0.0 && tau <= vida) relampago(e, j, j + ciclo * nq, ciclo, tau, vida, ctx, out);
        }
    }

    /**
     * Um rel&acirc;mpago do c&eacute;u ao ch&atilde;o: corpo em zigue-zague, galhos laterais e
     * clar&otilde;es no impacto e no topo. A posi&ccedil;&atilde;o &eacute; sorteada por
     * &iacute;ndice e ciclo, ou tirada de {@code onde} ([&acirc;ngulo, dist&acirc;ncia]); a
     * altura do topo vem de {@code topo} ([yMin, yMax]).
     */
    static void relampago(JsonObject e, int j, int jOnde, int ciclo, double tau, double vida,
                          Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        // Ribbon widths use at least 1.0 so strikes stay visible at small scales.
        double sw = Math.max(1.0, s); // largura m&iacute;nima das fitas
        // o mesmo &iacute;ndice e ciclo d&atilde;o o mesmo raio
        TfBase.Sorteio r = sorteioItem(semente(ctx, 6045210, e), j, ciclo);
        JsonElement onde = parE(e, "onde", null);
        double[] topo = vetorOu(parE(e, "topo", l(60.0, 90.0)));
        // Random azimuth within ±75° and distance 14–30 units; a quarter of strikes are flipped
        // 180° to the other side.
        double ang = r.entre(-75, 75), dist = r.entre(14.0, 30.0);
        if (r.next() < 0.25) ang += 180.0; // &agrave;s vezes do lado oposto
        // An "onde" list replaces the random placement with [angle in degrees, distance] entries,
        // picked by jOnde modulo the list length (kept non-negative); missing values become NaN.
        if (TfJson.verdade(onde) && TfJson.tamanho(onde) > 0) {
            JsonArray lista = onde.getAsJsonArray();
            int L = lista.size();
            double[] w = TfJson.vetor(lista.get((jOnde % L + L) % L));
            ang = w != null && w.length > 0 ? w[0] : Double.NaN;
            dist = w != null && w.length > 1 ? w[1] : Double.NaN;
        }
        // The distance is scaled and kept at least 8 widths away from the body.
        dist = Math.max(8.0 * sw, dist * s);
        double a = ang * (Math.PI / 180.0);
        // fr points from the body toward the strike in the ground plane; lat is perpendicular to
        // it.
        double[] fr = {Math.sin(a), 0, Math.cos(a)}, lat = {Math.cos(a), 0, -Math.sin(a)};
        // The top height is drawn between the two "topo" values and is not multiplied by the
        // scale.
        double yTopo = r.entre(at(topo, 0), at(topo, 1));
        double yBase = ctx.cena.noChao() ? 0.0 : -14.0 * s;
        double[] pe = {fr[0] * dist, yBase, fr[2] * dist};
        double[] cima = TfBase.V.add(new double[] {pe[0], yTopo, pe[2]}, TfBase.V.mul(lat, r.entre(-6.0, 6.0)));
        // corpo em zigue-zague do topo ao p&eacute;
        double[][] pts = new double[17][];
        pts[0] = cima;
        // Fifteen interior points are jittered sideways with an amplitude that shrinks from 3 to
        // 1.5 toward the ground, plus smaller forward and vertical jitter; the ends stay fixed.
        for (int i = 1; i < 16; i++) {
            double q = i / 16.0, amp = 3.0 * (1 - 0.5 * q);
            double[] p = TfBase.V.lerp(cima, pe, q), lado = TfBase.V.add(p, TfBase.V.mul(lat, r.entre(-amp, amp)));
            double ax = fr[0] * r.entre(-amp, amp) * 0.6, ay = r.entre(-0.6, 0.6), az = fr[2] * r.entre(-amp, amp) * 0.6;
            pts[i] = TfBase.V.add(lado, new double[] {ax, ay, az});
        }
        pts[16] = pe;
        // brilho: pleno, cai, repica e se apaga
        double fl = tau < 0.07 ? 1
                : tau < 0.12 ? 1 - 0.75 * (tau - 0.07) / 0.05
                        : tau < 0.16 ? 0.25 + 0.60 * (tau - 0.12) / 0.04
                                : 0.85 * (1 - ease((tau - 0.16) / Math.max(0.01, vida - 0.16)));
        double A = alfaDe(e, 1.0) * fl;
        double clarao = ctx.ocultarClaroes ? 0.3 : 1.0;
        double[] cor = corDe(e.get("cor"), ctx, corRaio(ctx));
        double[] miolo = TfBase.V.lerp(cor, BRANCO, 0.75);
        fita(out, TravessiaFx.Lote.GLOW, pts, 1.7 * sw, 0.60 * A, cor);
        fita(out, TravessiaFx.Lote.NUCLEO, pts, 0.32 * sw, 0.95 * A, miolo);
        // galhos laterais que partem do corpo e descem para fora
        double ng = nElementos(par(e, "galhos", 3), ctx);
        // Branches dim to 55% after the first flash.
        double aGalho = tau < 0.12 ? 1.0 : 0.55; // mais fracos depois do primeiro clar&atilde;o
        double passoY = (yTopo - yBase) / 16.0;
        // With cos and sin mapped to x and z, the angle π/2 − a points along fr, so branches head
        // away from the body.
        double fora = Math.PI / 2 - a; // dire&ccedil;&atilde;o base dos galhos
        for (int b = 0; b < ng; b++) {
            // Branches start from body points 3 to 11, away from both ends.
            int i0 = 3 + (int) Math.floor(r.next() * 9.0);
            double[][] gp = new double[7][];
            double[] aG = new double[7], aN = new double[7];
            gp[0] = pts[i0]; aG[0] = 0.35 * A * aGalho; aN[0] = 0.75 * A * aGalho;
            double desvio = r.entre(-1.1, 1.1);
            for (int k = 0; k < 6; k++) {
                double st = r.entre(1.4, 2.6), dy = passoY * r.entre(0.5, 1.0), some = 1.0 - (k + 1) / 7.0;
                // o rumo deriva a cada passo, limitado em torno da dire&ccedil;&atilde;o base
                desvio = clamp(desvio + r.entre(-0.5, 0.5), -1.3, 1.3);
                double rumo = fora + desvio;
                double[] p = gp[k];
                gp[k + 1] = new double[] {p[0] + Math.cos(rumo) * st,
                        Math.max(yBase + 1.0, p[1] - dy), p[2] + Math.sin(rumo) * st};
                aG[k + 1] = 0.35 * A * aGalho * some; aN[k + 1] = 0.75 * A * aGalho * some;
            }
            fita(out, TravessiaFx.Lote.GLOW, gp, 0.8 * sw, aG, cor);
            fita(out, TravessiaFx.Lote.NUCLEO, gp, 0.15 * sw, aN, miolo);
        }
        // clar&otilde;es no ponto de impacto e no topo
        double[] pb = {pe[0], pe[1] + 1.2 * s, pe[2]};
        sprite(out, TravessiaFx.Lote.BRILHO, pb, 9.0 * sw, TfBase.V.lerp(cor, BRANCO, 0.4), 0.55 * A * clarao);
        if (tau < 0.12) sprite(out, TravessiaFx.Lote.ESTRELA, pb, 6.0 * sw, miolo, 0.50 * A * clarao);
        // The glow at the top has a fixed size of 34 units, not scaled.
        sprite(out, TravessiaFx.Lote.BRILHO, cima, 34.0, TfBase.V.lerp(cor, BRANCO, 0.5), 0.25 * A * clarao);
    }

	/** Pontos padrão do vapor. */
	private static final JsonArray PONTOS_VAPOR = umTexto("furos");

	/**
	 * One band boundary of the cocoon: its latitude th, wave amplitude and wave phase.
	 */
	record LinhaCasca(double th, double amp, double fase) {}

	/**
	 * One crack: its full polyline, its reveal fraction and the revealed prefix.
	 */
	record Fenda(double[][] pts, double f, Prefixo q) {}

	/**
	 * Brick seam angles for a fully closed band i, at its lower and upper boundaries.
	 */
	record Cortes(int i, double[] baixo, double[] cima) {}
	/**
	 * Ki convergindo: grãos que nascem ao redor do alvo e espiralam até ele,
	 * com rastro opcional e um brilho pulsando no centro.
	 */
	static void kiConvergindo(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double raio = par(e, "raio", 3.2) * s;
		double ciclo = Math.max(0.2, par(e, "ciclo", 1.3));
		// The default "peito" has no case in pontoAlvo, so it resolves through the default branch
		// to (0, 0.7·h, 0).
		double[] alvo = pontoAlvo(parE(e, "alvo", new JsonPrimitive("peito")), ctx);
		double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
		double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.5), par(e, "sai", 0.4));
		boolean rastro = parV(e, "rastro", true);
		if (env <= 0.005) return;

		// One stream for all grains; the draw order below must stay fixed for layouts to stay
		// stable.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 4922378, e));
		double nK = nParticulas(par(e, "n", 70), ctx);
		for (int i = 0; i < nK; i++) {
			// Each grain has its own azimuth, elevation (biased upward), phase, radius factor and
			// sideways bend.
			double g = r.next() * Math.PI * 2, el = r.entre(-0.55, 0.75), ph = r.next(), rr = r.entre(0.7, 1.15);
			double tam = r.entre(0.05, 0.11) * s, tom = r.next(), curva = r.entre(-1, 1);
			double f = ((tl / ciclo) + ph) % 1.0; // progresso radial 0 (borda) → 1 (centro)
			// surge na borda, some perto do centro
			double alfa = 0.85 * ease(f / 0.25) * (1 - ease((f - 0.85) / 0.15)) * env;
			// Faded grains are skipped, and the trail is skipped for them too.
			if (alfa <= 0.01) continue;
			// Grain position at the current progress; the trail below uses the same path 0.06
			// earlier.
			double[] p = graoKi(alvo, g, el, curva, raio * rr, f);
			// cor clareada rumo ao branco
			double[] c = TfBase.V.lerp(cor, BRANCO, 0.3 + 0.4 * tom);
			// Grain tint moves 30–70% toward white.
			ponto(out, TravessiaFx.Lote.PONTOS, p, c, alfa, tam);
			// rastro curto atrás do grão
			if (rastro && f > 0.06)
				fita(out, TravessiaFx.Lote.NUCLEO,
					new double[][] { graoKi(alvo, g, el, curva, raio * rr, f - 0.06), p },
					0.035 * s, new double[] { 0, 0.6 * alfa }, c);
		}
		// brilho pulsando no centro enquanto converge
		sprite(out, TravessiaFx.Lote.BRILHO, alvo, 1.1 * s * (0.85 + 0.15 * Math.sin(tl * 6)),
				TfBase.V.lerp(cor, BRANCO, 0.4), 0.35 * env);
	}

	static double[] graoKi(double[] alvo, double g, double el, double curva, double d0, double f) {
		// Distance to the target shrinks as d0·(1 − f²), reaching it at f = 1, while the azimuth
		// bends by curva·0.9·f²; at f = 0.5 the grain is at 75% of its start distance.
		double d = d0 * (1 - f * f), gg = g + curva * 0.9 * f * f, ce = Math.cos(el);
		return new double[] { alvo[0] + Math.cos(gg) * ce * d, alvo[1] + Math.sin(el) * d,
			alvo[2] + Math.sin(gg) * ce * d };
	}

	/**
	 * Vapor: pufes que nascem em vários pontos, sobem e vão se abrindo. Pontos
	 * nomeados: furos/cabeca/boca/ombros/maos/costas/corpo.
	 */
	static void vapor(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		// Puffs per second at each point, scaled by particle quality; zero or negative disables
		// the effect.
		double taxa = par(e, "taxa", 7) * fatorParticulas(ctx);
		if (taxa <= 0) return;
		double s = escala(ctx);
		double vida = Math.max(0.2, par(e, "vida", 1.4));
		double vel = par(e, "velocidade", 2.2) * s, sobe = par(e, "subida", 0.9) * s;
		// Each entry is a [position, direction] pair; the default is the named set "furos".
		List<double[][]> lista = pontosDoVapor(parE(e, "pontos", PONTOS_VAPOR), ctx);
		double[] tams = vetorOu(parE(e, "tam", l(0.25, 1.1)));
		double[] base = corDe(e.get("cor"), ctx, TfBase.V.lerp(
				TfBase.cor(ALVO_PELE, ctx.cena, new double[] { 0.95, 0.6, 0.75 }), BRANCO, 0.55));
		double A = alfaDe(e, 0.62) * envelope(tl, dur, par(e, "ent", 0.2), par(e, "sai", 0.35));
		int sem = semente(ctx, 8032481, e);
		if (A <= 0.005) return;
		for (int q = 0; q < lista.size(); q++) {
			double[] p0 = lista.get(q)[0], d = lista.get(q)[1];
			// Only puffs born in the last vida seconds can still be alive, so j runs from one
			// before floor((tl − vida)·taxa) to floor(tl·taxa). With taxa 7, vida 1.4 and tl = 3:
			// j0 = 10, j1 = 21.
			long j0 = (long) Math.max(0, Math.floor((tl - vida) * taxa) - 1), j1 = (long) Math.floor(tl * taxa);
			for (long j = j0; j <= j1; j++) {
				// Each puff has its own stream keyed by emission point and puff number, so it
				// keeps its path across frames.
				TfBase.Sorteio r = sorteioItem(sem, q, (int) j);
				// Puff j is born somewhere within its 1/taxa slot.
				double nasce = (j + r.next()) / taxa;
				double dx = r.entre(-1, 1), dz = r.entre(-1, 1), tv = r.entre(0.8, 1.2), tom = r.next();
				double a = tl - nasce;
				// Puffs born after the duration are not shown, so emission stops at the end while
				// puffs already out keep flying.
				if (a < 0 || a > vida || nasce > dur) continue;
				double k = a / vida;
				// jato inicial que perde força no ar, depois só vai subindo e abrindo
				double jato = vel * (1 - Math.exp(-4 * a)) / 4;
				double deriva = 0.35 * s * a;
				double[] p = TfBase.V.add(TfBase.V.add(p0, TfBase.V.mul(d, jato)),
						new double[] { dx * deriva, sobe * a, dz * deriva });
				// Size grows from the first to the second "tam" value with ease-out over the
				// puff's life.
				sprite(out, TravessiaFx.Lote.PUFF, p, (at(tams, 0) + (at(tams, 1) - at(tams, 0)) * eout(k)) * s * tv,
						TfBase.V.lerp(base, BRANCO, tom * 0.3),
						A * ease(a / 0.12) * (1 - ease((k - 0.45) / 0.55)));
			}
		}
	}

	/** Expande os pontos do vapor em [pos, direção]. */
	static List<double[][]> pontosDoVapor(JsonElement lista, Ctx ctx) {
		double s = escala(ctx), h = alturaCorpo(ctx);
		TransformacaoCenas.Ancoras an = ctx.cena.ancoras();
		double[] olhos = an != null ? an.olhos() : null;
		double[] maoD = an != null ? an.maoD() : null, maoE = an != null ? an.maoE() : null;
		List<double[][]> res = new ArrayList<>();
		// A non-array spec gives no points, so vapor emits nothing.
		if (lista == null || !lista.isJsonArray()) {
			return res;
		}
		for (JsonElement q : lista.getAsJsonArray()) {
			// forma inline [x,y(,z)]: escala aplicada, direção para cima
			if (q.isJsonArray()) {
				// Inline coordinates are scaled by s and puff straight up; missing coordinates
				// become NaN through vec3.
				res.add(new double[][] { TfBase.V.mul(vec3(q), s), CIMA });
				continue;
			}
			// Non-text items become the empty name, which matches no case and adds nothing.
			String nome = TfJson.ehTexto(q) ? q.getAsString() : "";
			switch (nome) {
				case "furos" -> {
					// "furos" adds three points: top of the head going up and two head-side points
					// angled outward and upward.
					res.add(new double[][] { new double[] { 0, h, -0.02 * h }, CIMA });
					res.add(new double[][] { new double[] { 0.135 * h, 0.9 * h, -0.01 * h },
							TfBase.V.norm(new double[] { 1, 0.7, 0 }) });
					res.add(new double[][] { new double[] { -0.135 * h, 0.9 * h, -0.01 * h },
							TfBase.V.norm(new double[] { -1, 0.7, 0 }) });
				}
				case "cabeca" -> res.add(new double[][] { new double[] { 0, h, 0 }, CIMA });
				// The mouth sits below and in front of the eye anchor when it exists, otherwise at
				// a fixed point on the face.
				case "boca" -> res.add(new double[][] { olhos != null
						? TfBase.V.add(olhos, new double[] { 0, -0.08 * h, 0.03 * h })
						: new double[] { 0, 0.8 * h, 0.14 * h }, TfBase.V.norm(new double[] { 0, 0.25, 1 }) });
				case "ombros" -> {
					res.add(new double[][] { new double[] { 0.19 * h, 0.76 * h, 0 }, TfBase.V.norm(new double[] { 0.5, 1, 0 }) });
					res.add(new double[][] { new double[] { -0.19 * h, 0.76 * h, 0 }, TfBase.V.norm(new double[] { -0.5, 1, 0 }) });
				}
				case "maos" -> {
					// usa as âncoras das mãos quando existem
					res.add(new double[][] { maoD != null ? maoD : new double[] { 0.19 * h, 0.34 * h, 0 },
							TfBase.V.norm(new double[] { 0.3, 1, 0 }) });
					res.add(new double[][] { maoE != null ? maoE : new double[] { -0.19 * h, 0.34 * h, 0 },
							TfBase.V.norm(new double[] { -0.3, 1, 0 }) });
				}
				case "costas" -> res.add(new double[][] { new double[] { 0, 0.6 * h, -0.1 * h },
						TfBase.V.norm(new double[] { 0, 0.5, -1 }) });
				// "corpo" adds six points: two front, two back and two on the flanks of the torso.
				case "corpo" -> {
					// pontos na frente, atrás e nos flancos do tronco
					res.add(new double[][] { new double[] { 0.07 * h, 0.62 * h, 0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, 1 }) });
					res.add(new double[][] { new double[] { -0.07 * h, 0.62 * h, 0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, 1 }) });
					res.add(new double[][] { new double[] { 0.07 * h, 0.6 * h, -0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, -1 }) });
					res.add(new double[][] { new double[] { -0.07 * h, 0.6 * h, -0.08 * h }, TfBase.V.norm(new double[] { 0, 0.3, -1 }) });
					res.add(new double[][] { new double[] { 0.14 * h, 0.5 * h, 0 }, TfBase.V.norm(new double[] { 1, 0.3, 0 }) });
					res.add(new double[][] { new double[] { -0.14 * h, 0.5 * h, 0 }, TfBase.V.norm(new double[] { -1, 0.3, 0 }) });
				}
			}
		}
		return res;
	}

	/**
	 * Fumaça: puffs girando ao redor do corpo, metade num miolo espalhado em
	 * altura pelo ângulo de ouro e metade numa camada externa. O volume (curva
	 * 0..1) faz ela crescer a partir do corpo até envolvê-lo.
	 */
	static void fumaca(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double u = fracao(tl, dur);
		// The default volume curve is read as u/value pairs: up to 1 by u = 0.2, held until 0.75,
		// back to 0 at the end.
		double vol = clamp(parU(e, "volume", l(0, 0, 0.2, 1, 0.75, 1, 1, 0), u), 0, 1);
		if (vol <= 0.005) return;
		double s = escala(ctx), h = alturaCorpo(ctx);
		double raio = par(e, "raio", 1.3) * s, alt = par(e, "altura", 1.15) * h;
		double giro = par(e, "giro", 0.5);
		double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(auraAlvo(ctx), new double[] { 0.86, 0.86, 0.89 }, 0.7));
		double[] embaixo = TfBase.V.lerp(cor, PRETO, 0.3), emcima = TfBase.V.lerp(cor, BRANCO, 0.25);
		double n0 = par(e, "n", 38);
		// quantidade adaptativa; com menos puffs, cada um cresce (até 1.5×)
		double nF = nParticulas(n0, ctx);
		// Half the puffs (rounded up) form the core.
		double nm = Math.ceil(nF / 2.0);
		// With fewer puffs each grows by √(n0/nF), capped at 1.5; 38 puffs reduced to 10 would
		// give √3.8 ≈ 1.95, so 1.5 is used.
		double cresce = Math.min(1.5, Math.sqrt(n0 / Math.max(1, nF)));
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 15790282, e));
		// índices pares formam o miolo, ímpares a camada externa
		for (int i = 0; i < nF; i++) {
			// Even indices are core puffs, odd ones the outer layer.
			boolean miolo = (i % 2) == 0;
			int k = i >> 1; // 0..nm-1 → (k+r)/nm é a altura do miolo, sem buraco
			// Core heights are stratified as (k + random)/nm, one per slice, so no height band is
			// left empty; outer puffs take any height.
			double y0 = miolo ? (k + r.next()) / nm : r.next();
			// o miolo afina perto do topo
			double rad0 = miolo
					? r.entre(0.44, 0.58) * (1 - 0.6 * ease((y0 - 0.8) / 0.2))
					: r.entre(0.7, 1.05);
			// Core puffs lie at 44–58% of the radius and narrow above 80% of the height; outer
			// puffs lie at 70–105%.
			rad0 *= raio;
			// Core puffs step around by the golden angle so neighbouring heights do not line up.
			double a0 = miolo ? k * OURO + r.entre(-0.25, 0.25) : r.next() * Math.PI * 2;
			double tam0 = (miolo ? r.entre(1.8, 2.6) : r.entre(1.1, 1.8)) * s;
			double ph = r.next() * Math.PI * 2, tom = r.next();
			// Inner puffs turn faster: the spin rate is scaled by 1 − 0.4·(radius/raio).
			double ang = a0 + giro * tl * (1 - 0.4 * rad0 / raio);
			// Radius, height and size all shrink toward the body at low volume, and each wobbles
			// slowly with its own phase.
			double rad = rad0 * (0.55 + 0.45 * vol) + 0.15 * s * Math.sin(tl * 1.3 + ph);
			double y = (0.04 + 0.96 * y0) * alt * (0.85 + 0.15 * vol) + 0.1 * s * Math.sin(tl * 0.9 + ph);
			double tam = tam0 * (0.35 + 0.65 * vol) * (1 + 0.06 * Math.sin(tl * 2 + ph))
					* cresce;
			// Colour goes from darker at the bottom to lighter at the top, shifted by each puff's
			// own tone.
			sprite(out, TravessiaFx.Lote.PUFF, new double[] { Math.cos(ang) * rad, y, Math.sin(ang) * rad }, tam,
					TfBase.V.lerp(embaixo, emcima, clamp(y0 + (tom - 0.5) * 0.3, 0, 1)),
					(miolo ? 0.95 : 0.85) * ease(vol * 1.5));
		}
	}

	static final double CASULO_JUNTA = 0.020;

	static final double CASULO_BOJO = 0.010;
	static final double CASULO_MEMBRANA = -0.012;

	static final double CASULO_BROTA = 0.035, CASULO_TOM = 0.12;

	static final double CASULO_GIRO = 0.2, CASULO_TORTO = 0.42, CASULO_LARGURA = 0.34, CASULO_DESNIVEL = 0.22,
			CASULO_ONDA = 0.2;

	static final double CASULO_DESENCONTRO = 0.5;

	static final double CASULO_ERGUE = 0.05;

	static final double CASULO_FORA = 1.03;

	static final double CASULO_VIDRO = 0.72, CASULO_ENERGIA = 0.70, CASULO_MATERIA = 0.10;

	static final double CASULO_BRILHO_ENERGIA = 0.05;

	static final double CASULO_FACETA = 0.65, CASULO_LUZ_JUNTA = 0.28, CASULO_LARG_JUNTA = 0.06;

	/** Onda da casca: soma de dois senos, normalizada para ficar em [-1, 1]. */
	static double ondaCasca(double ph, double f) {
		return (Math.sin(2 * ph + f) + 0.45 * Math.sin(5 * ph + 1.7 * f)) / 1.45;
	}

	/**
	 * Seep radius around cracks as [base, growth]: rE = (0.16 + 0.30·cracking)·s, used by the
	 * cocoon's plate glow.
	 */
	static final double[] CASULO_ESCORRE = {0.16, 0.30};

    
    /**
     * Closes a shell around the body band by band from the back, optionally covering it with
     * brick-like plates, then cracks it open with glowing fractures, light seeping into nearby
     * plates and beams leaving the cracks. Bands, plates, cracks and seams all share the same
     * boundary lines so the pieces line up.
     */
    static void casulo(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double u = fracao(tl, dur);
        // Default fade-out of 0, so the shell stays fully visible to the end unless "sai" is set.
        double A = alfaDe(e, 1.0) * envelope(tl, dur, 0, par(e, "sai", 0.0));
        if (A <= 0.005) return;
        
        double resp = par(e, "respira", 0.02);
        double pulso = 0.5 + 0.5 * Math.sin(tl * 4.5);
        // The radius breathes at the same 4.5 rad/s as the pulse, with amplitude "respira".
        Casca K = cascaDe(parU(e, "raio", n(1.15), u) * (1 + resp * Math.sin(tl * 4.5)), ctx);
        double[] C = K.C();
        double Rh = K.Rh(), Rv = K.Rv();
        double[] raios = {Rh, Rv};
        double fechar = par(e, "fechar", 0.35);
        // Closing progress reaches 1 at u = fechar; fechar ≤ 0 means closed from the start.
        double pf = fechar > 0 ? clamp(u / fechar, 0, 1) : 1;
        
        double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
        double[] luz = corDe(e.get("corLuz"), ctx, V.lerp(cor, BRANCO, 0.6));
        double[] escuro = V.lerp(cor, PRETO, 0.45);

        // At least six latitude bands; passo is each band's angular height from pole to pole.
        double nf = Math.max(6, nElementos(par(e, "faixas", 12), ctx));
        double passo = Math.PI / nf;
        // Approximate arc length of one band, used as the target plate size.
        double lado = passo * Math.max(Rh, Rv);   
        boolean solido = parV(e, "solido", false);
        double merP = par(e, "meridianos", 10), aneisP = par(e, "aneis", 2);
        // Plates default off for a breathing shell with no meridians and no rings, and on
        // otherwise; the value is clamped to 0..1.
        double placas = clamp(par(e, "placas",
                (resp >= 0.03 && !(merP > 0) && !(aneisP >= 1)) ? 0.0 : 1), 0, 1);
        double juntas = Math.max(0, par(e, "juntas", 1.0));
        // Energy styling (brighter seams, plate glow) is on unless the shell is solid and has
        // neither meridians nor rings.
        boolean energia = !solido || merP > 0 || aneisP >= 1;

        // Rachaduras 0..1 ao longo do tempo do efeito.
        double ra = clamp(parU(e, "rachaduras", l(0, 0, 0.55, 0, 1, 1), u), 0, 1);

        double tc = Math.PI / 2;   
        int nfi = (int) nf;
        int fechadas = 0;
        double[] fa = new double[nfi];
        // Band i closes as pf·(nf+3) passes from i to i+3, so bands close in a staggered wave.
        // fechadas counts the bands already closed: with nf = 12 and pf = 0.5, pf·15 = 7.5 closes
        // bands 0..4 (fechadas = 5) and band 5 is at ease(0.83).
        for (int i = 0; i < nfi; i++) {
            double f = ease(clamp((pf * (nf + 3) - i) / 3, 0, 1));
            fa[i] = f;
            if (f >= 0.999) fechadas = i + 1;
        }

        
        int semP = semente(ctx, 828865, e);
        LinhaCasca[] linhas = new LinhaCasca[nfi + 1];
        // Boundary lines from the south to the north pole. Poles stay at exactly ±π/2 with no
        // wave; inner lines are jittered ±0.22 of a band and get a wave of 0.1–0.2 of a band.
        for (int i = 0; i <= nfi; i++) {   
            // Boundary streams use indices from nfi+1 upward, apart from the 0..nfi−1 indices used
            // for the plate rows.
            Sorteio r = sorteioItem(semP, nfi + 1 + i, 0);
            boolean polo = i == 0 || i == nfi;
            linhas[i] = new LinhaCasca(
                    -tc + i * passo + (polo ? 0 : r.entre(-1, 1) * 0.22 * passo),
                    polo ? 0 : 0.2 * passo * r.entre(0.5, 1),
                    r.next() * Math.PI * 2);
        }
        // Ramos da rachadura: polilinhas sobre a casca seguindo a direção sorteada, com jitter.
        // O termo "- i/nr*0.5" escalona o surgimento dos ramos conforme as rachaduras avançam.
        List<Fenda> fendas = new ArrayList<>();
        // Cracks appear only once every band is closed.
        if (ra > 0.001 && fechadas >= nf) {
            double nr = nElementos(par(e, "nRachas", 7), ctx);
            Sorteio r = TfBase.sorteio(semente(ctx, 828864, e));
            int PF = 7;
            for (int i = 0; i < nr; i++) {
                // beta sets the crack's overall direction on the shell surface.
                double beta = r.next() * Math.PI * 2;   
                double[][] pts = new double[PF + 1][];
                double ph = r.next() * Math.PI * 2;
                double th = r.entre(-0.5, 0.7);
                for (int k = 0; k <= PF; k++) {
                    // Cracks sit on a shell 3% larger so they draw over the plates.
                    pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph, th);
                    ph += Math.cos(beta) * 0.16 + r.entre(-0.12, 0.12);
                    // Latitude is clamped so cracks stay clear of the poles.
                    th = clamp(th + Math.sin(beta) * 0.14 + r.entre(-0.1, 0.1), -1.2, 1.25);
                }
                // With 7 cracks and cracking 0.75, crack 3 gets clamp((0.75 − 0.214)/0.5) = 1,
                // fully shown.
                double f = clamp((ra - i / nr * 0.5) / 0.5, 0, 1);
                if (f > 0.001) fendas.add(new Fenda(pts, f, prefixo(pts, f)));
            }
        }
        // Raio da escorrida em volta das fendas: cresce com as rachaduras.
        double rE = (CASULO_ESCORRE[0] + CASULO_ESCORRE[1] * ra) * s;

        // A solid shell uses the opaque plate batch; otherwise plates are glass.
        Lote lote = solido ? Lote.PLACA : Lote.PLACA_VIDRO;
        // Solid plates fade in as A rises from 0.5 to 0.95; glass ones are at full reveal and use
        // alpha instead.
        double kA = solido ? clamp((A - 0.5) / 0.45, 0, 1) : 1;
        // Glass plates are 72% of the effect alpha; solid ones are opaque.
        double alfa = solido ? 1.0 : 0.72 * A;   // vidro: semitransparente
        List<Cortes> cortes = new ArrayList<>();

        
        double baseJunta = energia ? 0.7 : 0.1;
        // Seam brightness starts at 70% with energy styling (10% without), rises to full as
        // cracking grows, and pulses between 80% and 100%.
        double brilhoJunta = clamp(juntas * (baseJunta + (1 - baseJunta) * ra) * (0.8 + 0.2 * pulso), 0, 1);
        // Without plates, a breathing shell still gets a faint pulse, full at respira ≥ 0.03.
        double brilhoLiso = 0.1 * pulso * clamp(resp / 0.03, 0, 1);
        double brilhoPlaca = energia ? 0.05 : 0.0;

        for (int i = 0; i < nfi; i++) {
            double f = fa[i];
            // Bands close in order, so the first band not yet started ends the loop.
            if (f <= 0.01) break;
            LinhaCasca L0 = linhas[i], L1 = linhas[i + 1];   
            // Coverage grows from azimuth π outward to both sides: the band spans π ± f·π, a full
            // circle at f = 1.
            double cobre = f * Math.PI; 
            double[] onda = {L0.amp(), L0.fase(), L1.amp(), L1.fase()};

            // A continuous band is drawn when plates are off, or as a dark backing inset slightly
            // inward under fully faded-in plates.
            if (kA >= 1 || placas <= 0) {   
                double a0 = Math.PI - cobre, a1 = Math.PI + cobre;
                out.add(new TravessiaFx.Placa(lote, C, raios,
                        new double[]{L0.th(), L1.th()}, onda,
                        new double[]{a0, a1, a0, a1}, placas > 0 ? 1 : kA,
                        new double[]{placas > 0 ? -0.012 : 0, 0}, 0,
                        new double[]{0, 0}, placas > 0 ? escuro : cor, luz,
                        placas > 0 ? brilhoJunta : brilhoLiso, alfa));
            }
            if (placas > 0 && kA > 0.01) {
                // Plate count around a ring: the circumference at the wider boundary divided by
                // the plate size, rounded, at least 3.
                double thm = (L0.th() + L1.th()) / 2, rr = Rh * Math.max(Math.cos(L0.th()), Math.cos(L1.th()));
                double m = Math.max(3, roundJs(Math.PI * 2 * rr / lado));   // malha casa com os anéis
                double larg = Math.PI * 2 / m;
                int mi = (int) m;

                // Plate rows use their band index as the stream key, so plate layout stays fixed
                // while the band animates.
                Sorteio r = sorteioItem(semP, i, 0);
                // Odd rows shift half a plate, like brickwork, with a little jitter.
                double desloca = (i % 2) * 0.5 + r.entre(-0.15, 0.15);   // alterna a tijolada (parede)
                double inclina = r.entre(-1, 1) * 0.42 * larg;
                double[] baixo = new double[mi + 1], cima = new double[mi + 1];
                double[] tons = new double[mi];
                double[][] giros = new double[mi][];
                for (int k = 0; k < mi; k++) {
                    // Plate edges are jittered ±0.34 of a plate width; the top of each edge leans
                    // by a row-wide slant plus a little jitter.
                    double b = (k + desloca + r.entre(-1, 1) * 0.34) * larg;
                    baixo[k] = b;
                    cima[k] = b + inclina + r.entre(-0.1, 0.1) * larg;
                    tons[k] = r.next();
                    double g1 = r.entre(-1, 1) * 0.2 * placas, g2 = r.entre(-1, 1) * 0.2 * placas;
                    giros[k] = new double[]{g1, g2};
                }

                // The last edge wraps to the first plus a full turn, closing the ring.
                baixo[mi] = baixo[0] + Math.PI * 2;
                cima[mi] = cima[0] + Math.PI * 2;
                // Seams are kept only for fully closed bands, where they will glow later.
                if (f >= 0.999) cortes.add(new Cortes(i, baixo, cima));

                
                // A gap of 2% of the plate size is left between plates; in azimuth it is divided
                // by the cosine of latitude (at least 0.25), keeping gaps similar in width toward
                // the poles. The first and last bands are not inset at the poles.
                double w = 0.02 * lado;   
                double dth = w / Rv, dph = w / (Rh * Math.max(0.25, Math.cos(thm)));
                double th0 = L0.th() + (i == 0 ? 0 : dth), th1 = L1.th() - (i == nfi - 1 ? 0 : dth);
                for (int k = 0; k < mi; k++) {
                    double b0 = baixo[k] + dph, b1 = baixo[k + 1] - dph;
                    double t0 = cima[k] + dph, t1 = cima[k + 1] - dph;
                    // Plates narrower than the gap are skipped.
                    if (b1 <= b0 || t1 <= t0) continue;
                    
                    double meio = (b0 + b1 + t0 + t1) / 4;
                    // Plates grow in as the closing front reaches them: phc is the plate's centre
                    // azimuth wrapped to [0, 2π), dn its angular distance past the covered span,
                    // and cresce rises from 0 to 1 as the front advances one more plate width.
                    double phc = ((meio % (Math.PI * 2)) + Math.PI * 2) % (Math.PI * 2);
                    double hw = (b1 - b0 + t1 - t0) / 4;
                    double dn = Math.max(0, Math.abs(phc - Math.PI) - hw);
                    double cresce = clamp((f * (Math.PI + Math.PI * 2 / m) - dn) / (Math.PI * 2 / m), 0, 1);
                    if (cresce <= 0.01) continue;
                    // brota is 1 while a plate is just sprouting and 0 when fully in.
                    double brota = 1 - ease(cresce);
                    // Escorrida: a placa herda o brilho das fendas próximas e, com rachaduras
                    // avançadas, é erguida ali.
                    double sp = escorre(fendas, rE, pontoCasca(C, Rh, Rv, meio,
                            (thLinha(linhas, i, meio) + thLinha(linhas, i + 1, meio)) / 2));
                    double tom = tons[k];
                    // Plates sink slightly while sprouting and while the solid shell fades in;
                    // once cracking passes 0.5, plates near cracks are lifted by up to 0.05.
                    double ergue = -0.035 * brota - 0.035 * (1 - kA) + (ra > 0.5 ? 0.05 * (ra - 0.5) * 2 * sp : 0);
                    // Each plate's colour varies ±6% by its tone and picks up a little of the
                    // light colour.
                    double[] corP = V.lerp(V.mul(cor, 1 + 0.12 * (tom - 0.5)), luz, 0.08 * tom);
                    // Clamped so the brightened tone stays a valid colour.
                    for (int c = 0; c < 3; c++) corP[c] = clamp(corP[c], 0, 1);
                    out.add(new TravessiaFx.Placa(lote, C, raios, new double[]{th0, th1}, onda,
                            new double[]{b0, b1, t0, t1}, (0.55 + 0.45 * ease(cresce)) * kA,
                            new double[]{ergue, 0.01 * placas}, 0.65 * placas, giros[k],
                            corP, luz, clamp(brilhoPlaca + 0.9 * sp * (0.4 + 0.6 * ra) + 0.08 * pulso * ra, 0, 1),
                            alfa));
                }
            }

            
            // Fully closed bands have no moving edge, so the glowing front is skipped for them.
            if (f >= 0.999) continue;
            // Front arc resolution grows with coverage: up to 40 segments, at least 2.
            double na = Math.max(2, roundJs(40 * f));
            double[][] pts = new double[(int) na + 1][];
            for (int k = 0; k <= na; k++) {
                // Arc points span the covered azimuths π ± f·π, lying midway between the band's
                // two boundary lines.
                double ph = Math.PI + Math.PI * f * (2.0 * k / na - 1);
                pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph,
                        (thLinha(linhas, i, ph) + thLinha(linhas, i + 1, ph)) / 2);
            }
            // A glowing line along the covered span with bright points at both moving ends.
            fita(out, Lote.GLOW, pts, 0.16 * s, 0.5 * A, luz);
            ponto(out, Lote.PONTOS, pts[0], luz, 0.9 * A, 0.18 * s);
            ponto(out, Lote.PONTOS, pts[(int) na], luz, 0.9 * A, 0.18 * s);
        }
        // Meridians, rings, seams and cracks need at least one closed band.
        if (fechadas == 0) return;

        
        if (!solido)
            sprite(out, Lote.BRILHO, C, 1.7 * Rh, V.lerp(luz, BRANCO, 0.3), 0.2 * A * (0.7 + 0.3 * pulso));
        double nm = nElementos(merP, ctx), pAnel = Math.floor(aneisP);
        // Meridians run from the south pole up to the top of the last closed band.
        double thMax = linhas[fechadas].th();   
        double[] cm = V.lerp(cor, BRANCO, 0.35);
        for (int m = 0; m < nm; m++) {
            // Meridians are spaced evenly and drift slowly around at 0.15 rad/s.
            double ph = (m / nm) * Math.PI * 2 + tl * 0.15;
            double[][] pts = new double[15][];
            double[] al = new double[15];
            for (int k = 0; k <= 14; k++) {
                double th = -tc + (thMax + tc) * (k / 14.0);
                pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph, th);
                // Alpha follows the cosine of latitude, so meridians fade to nothing at the poles.
                al[k] = 0.45 * A * Math.cos(th);   // esmaece nos polos
            }
            fita(out, Lote.GLOW, pts, 0.07 * s, al, cm);
        }
        // A lit ring every pAnel bands below the closed limit; for example aneis 2 lights
        // boundaries 2, 4, 6….
        if (pAnel > 0)
            for (double i = pAnel; i < fechadas; i += pAnel) juntaAcesa(out, C, Rh, Rv, linhas, (int) i, 0.05 * s, 0.3 * A, cm);

        
        // Seam glow needs plates; without energy styling it grows with cracking.
        double aJ = placas > 0 ? 0.28 * brilhoJunta * A * (energia ? 1 : ra) : 0.0;
        double lJ = 0.06 * s;
        if (aJ > 0.01) {
            // Interior boundaries 1..min(fechadas, nf−1) light up; the poles are excluded.
            for (int i = 1; i <= fechadas && i < nf; i++)
                juntaAcesa(out, C, Rh, Rv, linhas, i, lJ, aJ, luz);
            // The slanted brick seams of each closed band connect the jittered lower and upper
            // edge angles.
            for (Cortes Q : cortes)
                for (int k = 0; k < Q.baixo().length - 1; k++)
                    fita(out, Lote.GLOW, new double[][]{
                            pontoCasca(C, Rh * 1.03, Rv * 1.03, Q.baixo()[k], thLinha(linhas, Q.i(), Q.baixo()[k])),
                            pontoCasca(C, Rh * 1.03, Rv * 1.03, Q.cima()[k], thLinha(linhas, Q.i() + 1, Q.cima()[k]))}, lJ, aJ, luz);
        }

        // Rachaduras: cada ramo em três camadas (halo largo, brilho e miolo claro), afinando
        // nas pontas.
        double[] lq = V.lerp(luz, BRANCO, 0.6);   // miolo: a luz "vazando"
        for (Fenda F : fendas) {
            Prefixo q = F.q();
            int mq = q.pts().length;
            double[] le = new double[mq], lg = new double[mq], ln = new double[mq];
            for (int k = 0; k < mq; k++) {
                // Crack width peaks mid-way (1.0) and is 0.4 at both ends.
                double meio = 0.4 + 0.6 * Math.sin(Math.PI * q.pos()[k]);
                le[k] = (0.22 + 0.5 * ra) * s * meio;    
                lg[k] = (0.08 + 0.24 * ra) * s * meio;  
                ln[k] = (0.04 + 0.075 * ra) * s * meio;  
            }
            fita(out, Lote.GLOW, q.pts(), le, 0.3 * A, luz);
            fita(out, Lote.GLOW, q.pts(), lg, 0.8 * A, luz);
            fita(out, Lote.NUCLEO, q.pts(), ln, A, lq);
            // Once cracking passes 0.5 and a crack is at least 60% open, a light beam leaves it
            // from its fourth point along the outward normal, growing with cracking.
            if (ra > 0.5 && F.f() >= 0.6) {   // raio de luz saindo da fenda
                double kk = (ra - 0.5) * 2;
                double[] meio = F.pts()[3];
                double[] nrm = V.norm(V.sub(meio, C));   
                fita(out, Lote.GLOW, new double[][]{meio, V.add(meio, V.mul(nrm, 2.5 * s * kk))},
                        new double[]{0.3 * s, 0.6 * s}, new double[]{0.6 * A * kk, 0}, luz);
                fita(out, Lote.NUCLEO, new double[][]{meio, V.add(meio, V.mul(nrm, 1.4 * s * kk))},
                        new double[]{0.07 * s, 0.02 * s}, new double[]{0.7 * A * kk, 0}, lq);
            }
        }
    }

    
    /**
     * Latitude of boundary i at azimuth ph, including its wave.
     */
    static double thLinha(LinhaCasca[] linhas, int i, double ph) {
        return linhas[i].th() + linhas[i].amp() * ondaCasca(ph, linhas[i].fase());
    }

    
    /**
     * Closed 48-point glowing loop following boundary i at 1.03 of the shell radius.
     */
    static void juntaAcesa(List<TravessiaFx.Prim> out, double[] C, double Rh, double Rv,
                           LinhaCasca[] linhas, int i, double larg, double alfa, double[] cor) {
        double[][] pts = new double[48][];
        for (int k = 0; k < 48; k++) {
            double ph = (k / 48.0) * Math.PI * 2;
            pts[k] = pontoCasca(C, Rh * 1.03, Rv * 1.03, ph, thLinha(linhas, i, ph));
        }
        out.add(new TravessiaFx.Fita(Lote.GLOW, pts, cheio(48, larg), cheio(48, alfa), cor, true));
    }

    // Fator de escorrida num ponto: o maior (1-d/rE)² · f entre as fendas cujo prefixo passa
    // a menos de rE do ponto.
    static double escorre(List<Fenda> fendas, double rE, double[] p) {
        // Example: with rE = 0.31, a plate 0.1 from a fully open crack gets (1 − 0.323)² ≈ 0.46;
        // beyond rE it gets nothing.
        double m = 0;
        for (Fenda F : fendas) {
            double d = distPolilinha(p, F.q().pts());
            if (d < rE) {
                double k = 1 - d / rE;
                m = Math.max(m, k * k * F.f());
            }
        }
        return m;
    }

    
    static double distPolilinha(double[] p, double[][] pts) {
        // A one-point polyline measures plain distance to it; an empty list returns positive
        // infinity.
        if (pts.length == 1) return V.len(V.sub(p, pts[0]));
        double m = Double.POSITIVE_INFINITY;
        for (int i = 0; i + 1 < pts.length; i++) {
            double[] a = pts[i], ab = V.sub(pts[i + 1], a), ap = V.sub(p, a);
            // Projection onto each segment is clamped to its ends; zero-length segments use their
            // start point.
            double l2 = V.dot(ab, ab), t = l2 > 1e-12 ? clamp(V.dot(ap, ab) / l2, 0, 1) : 0;
            m = Math.min(m, V.len(V.sub(ap, V.mul(ab, t))));
        }
        return m;
    }

	static void cacos(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double vida = Math.max(0.2, par(e, "vida", 1.8));
		// Shards only exist during their life; later nothing is drawn.
		if (tl > vida) return;
		double s = escala(ctx);
		Casca K = cascaDe(par(e, "raio", 1.15), ctx);
		double[] C = K.C();
		boolean chao = ctx.cena.noChao();
		// Drag rate for the outward motion; larger values make shards stop sooner.
		double arrasto = 1.2;
		double vel = par(e, "velocidade", 7.0) * s;
		double G = par(e, "gravidade", 15.0) * s;
		// Hot sparks on each shard fade over the first 0.35 s.
		double brilho = par(e, "brilho", 0.7) * (1.0 - ease(tl / 0.35));
		// Tons escuro, claro e quente derivados da cor base.
		double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
		double[] escuro = TfBase.V.lerp(cor, PRETO, 0.45);
		double[] claro = TfBase.V.lerp(cor, BRANCO, 0.4);
		double[] quente = TfBase.V.lerp(cor, BRANCO, 0.7);
		// Pedaços no ar: já nascem cheios e somem no fim da vida.
		double kVida = envelope(tl, dur, 0.0, par(e, "sai", 0.15)) * (1.0 - ease((tl - (vida - 0.5)) / 0.5));
		double Ac = alfaDe(e, 1.0);
		double A = Ac * kVida;
		if (A <= 0.005) return;
		// Deslocamento com arrasto exponencial: (1 - e^(-arrasto·tl)) / arrasto, que satura com o tempo.
		double anda = (1.0 - Math.exp(-arrasto * tl)) / arrasto;
		// All shards share one stream, so the draw order below must stay fixed.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xCAC05, e));
		double nC = nParticulas(par(e, "n", 48), ctx);
		for (int i = 0; i < nC; i++) {
			double ph = r.next() * Math.PI * 2;
			double sth = r.entre(-0.85, 0.95);
			double v = r.entre(0.55, 1.2) * vel;
			double vy = r.entre(0.5, 2.5) * s;
			boolean longo = r.next() < 0.5;
			double tam = r.entre(0.08, 0.22) * s;
			double comp = r.entre(0.7, 1.3);
			double giro = r.entre(8.0, 16.0);
			double fase = r.next() * Math.PI * 2;
			double tom = r.next();
			// sth is the sine of the shard's latitude on the shell; cth its cosine. The outward
			// direction's vertical part is reduced to 80%.
			double cth = Math.sqrt(1.0 - sth * sth);
			double[] d = {Math.sin(ph) * cth, sth * 0.8, Math.cos(ph) * cth};
			// Parte da casca, anda radialmente (com impulso pra cima) e cai pela gravidade.
			double[] p = {C[0] + Math.sin(ph) * cth * K.Rh() + d[0] * v * anda,
				C[1] + sth * K.Rv() + (d[1] * v + vy) * anda - 0.5 * G * tl * tl,
				C[2] + Math.cos(ph) * cth * K.Rh() + d[2] * v * anda};
			// Lasca fina: alongada ou larga conforme "longo"; encolhe com a vida.
			double esp = Math.max(0.025 * s, 0.22 * tam);
			// Half the shards are long slivers, the rest wide flakes; all shrink with the life
			// fade.
			double[] med = TfBase.V.mul(longo ? new double[]{0.4 * tam, esp, 1.9 * comp * tam}
				: new double[]{1.15 * tam, esp, 0.85 * comp * tam}, kVida);
			// No chão a lasca não atravessa o piso e perde o giro ao se aproximar dele.
			double alt = p[1] - 0.035;
			// On the ground, spin fades out within 0.35·s of the floor.
			double w = chao ? clamp(alt / (0.35 * s), 0.0, 1.0) : 1.0;
			double gA = giro * anda;
			// Shards are pushed back up so they rest on the floor instead of going through it.
			if (chao && alt < med[1] * 0.5) p[1] = 0.035 + med[1] * 0.5;
			double[] rot = {w * 0.5 * Math.sin(0.6 * gA + fase), ph + 0.35 * gA, w * 1.3 * Math.sin(gA + 0.7 * fase)};
			cubo(out, p, med, rot, TfBase.V.lerp(escuro, claro, tom), Ac);
			if (brilho > 0.01) {
				ponto(out, TravessiaFx.Lote.PONTOS, p, quente, Math.min(1.0, brilho * A), tam * 1.8);
			}
		}
		// The crackle of sparks lasts only the first 0.45 s.
		if (tl > 0.45) return;
		// Estala: centelhas rápidas na hora.
		TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 0xCAC06, e));
		double nf = nParticulas(par(e, "faiscas", 40), ctx);
		double af = 0.9 * A * (1.0 - ease(tl / 0.45));
		for (int i = 0; i < nf; i++) {
			double g = r2.next() * Math.PI * 2;
			double sy = r2.entre(-0.8, 0.95);
			double sp = r2.entre(6.0, 14.0) * s;
			double tam = r2.entre(0.05, 0.1) * s;
			double cy = Math.sqrt(1.0 - sy * sy);
			// Sparks fly out 0.35·speed beyond the shell over 0.5 s; the vertical part is scaled
			// by Rv/Rh to follow the shell's shape.
			double d = K.Rh() + sp * 0.35 * eout(tl / 0.5);
			ponto(out, TravessiaFx.Lote.PONTOS,
				new double[]{C[0] + Math.sin(g) * cy * d, C[1] + sy * d * (K.Rv() / K.Rh()), C[2] + Math.cos(g) * cy * d},
				quente, af, tam);
		}
	}

	static void brasas(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double raio = par(e, "raio", 1.4) * s;
		double alt = par(e, "altura", 3.2) * s;
		double ciclo = Math.max(0.3, par(e, "ciclo", 2.4));
		// As brasas sobem das fontes de "origem" ("pes" ou pontos do corpo), uma fonte por brasa em rodízio.
		double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx));
		double[] quente = TfBase.V.lerp(cor, BRANCO, 0.6);
		double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.6), par(e, "sai", 0.6));
		if (env <= 0.005) return;
		// Cada brasa tem fase própria sorteada, então nascem defasadas.
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xB4A5A5, e));
		// 90 embers per unit "taxa", rounded, then scaled by particle quality.
		double nB = nParticulas(Math.floor(90 * par(e, "taxa", 1.0) + 0.5), ctx);
		// Fontes do corpo onde as brasas saem: round-robin entre os pontos do "origem".
		List<double[]> fontes = origensDasBrasas(parE(e, "origem", new JsonPrimitive("pes")), ctx);
		double balK = par(e, "balanco", 1.0);   // dança lateral (0 = trilha reta)
		double tk = Math.max(0.0, par(e, "tamanho", 1.0)); // tamanho geral (ponto e rastro seguem)
		for (int i = 0; i < nB; i++) {
			double g = r.next() * Math.PI * 2;
			// The square root spreads embers evenly over the source's disc.
			double rr = Math.sqrt(r.next()) * raio;
			double ph = r.next();
			double vel = r.entre(0.7, 1.3);
			double tam = r.entre(0.06, 0.13) * s;
			double pisca = r.entre(8.0, 18.0);
			double bal = r.entre(0.1, 0.35) * s * balK;   // largura da dança na subida
			double fb = r.next() * Math.PI * 2;           // fase da dança
			double calor = r.next();                       // temperatura: manda no calor da cor
			// Fração do ciclo de subida, 0→1.
			double f = (tl * vel / ciclo + ph) % 1.0;
			double fl = 0.55 + 0.45 * Math.sin(pisca * tl + ph * Math.PI * 2);
			// The ember cloud widens by 30% as it rises.
			double abre = 1.0 + 0.3 * f; // a nuvem de brasas alarga na subida
			// Fonte da brasa em rodízio.
			double[] o = fontes.get(i % fontes.size());
			// Each ember comes from source i modulo the source count; origensDasBrasas returns at
			// least one source.
			double x = o[0] + Math.cos(g) * rr * abre + bal * Math.sin(tl * 1.7 + fb);
			double z = o[2] + Math.sin(g) * rr * abre + bal * Math.cos(tl * 1.3 + fb);
			double y = o[1] + 0.05 * s + alt * f;
			// Alpha is zero at both ends of the rise (sin(π·f)) and flickers with the ember's own
			// rate.
			double alfa = Math.min(1.0, 0.95 * Math.sin(Math.PI * f) * fl * env);
			// Brasa quase transparente não é desenhada.
			if (alfa <= 0.01) continue;
			// Hotter embers blend further toward the whitened colour, and the flicker also drives
			// it.
			double[] c = TfBase.V.lerp(cor, quente, calor * fl);
			double[] p = {x, y, z};
			ponto(out, TravessiaFx.Lote.PONTOS, p, c, alfa, tam * tk * (1.0 - 0.45 * f));
			// Rastro curto só nas brasas mais quentes; aponta pro lado de onde a brasa veio.
			if (calor > 0.75) {
				// The trail's tail lies below the ember; with a negative "altura" (embers going
				// down) it lies above.
				fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{{x, y - (alt < 0 ? -0.14 : 0.14) * s * vel * tk, z}, p}, 0.03 * s * tk, new double[]{0.0, 0.5 * alfa}, c);
			}
		}
	}

	/** Pontos de origem das brasas: "pes" é a origem do corpo; outro item (ou lista de itens) é
	 * resolvido por {@code pontosDoVapor}, usando o primeiro ponto de cada. Sem nada válido cai na origem. */
	static List<double[]> origensDasBrasas(JsonElement spec, Ctx ctx) {
		List<JsonElement> lista = new ArrayList<>();
		// An array whose first element is not a number is a list of sources; a numeric array is
		// one inline point.
		if (spec.isJsonArray() && !TfJson.ehNumero(spec.getAsJsonArray().size() > 0 ? spec.getAsJsonArray().get(0) : null)) {
			for (JsonElement x : spec.getAsJsonArray()) lista.add(x); // lista de origens
		} else lista.add(spec); // um "origem" só
		List<double[]> res = new ArrayList<>();
		for (JsonElement item : lista) {
			// "pes" is the body origin.
			if (TfJson.ehTexto(item) && item.getAsString().equals("pes")) {
				res.add(new double[]{0, 0, 0});
				continue;
			}
			// Any other item is wrapped in a one-element array so pontosDoVapor can resolve it;
			// every point it returns (for example three for "furos") becomes a source.
			JsonArray uma = new JsonArray();
			uma.add(item);
			List<double[][]> pv = pontosDoVapor(uma, ctx);
			for (double[][] q : pv) res.add(q[0]);
		}
		// With nothing valid, the body origin is used so the caller always has a source.
		if (res.isEmpty()) res.add(new double[]{0, 0, 0});
		return res;
	}


	static void corrupcao(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double h = alturaCorpo(ctx);
		double u = fracao(tl, dur);
		// Radius growth and fraction f from the same rules as cracks.
		Cresce cresce = crescimento(parE(e, "raio", n(3.2)), parE(e, "crescer", n(1.4)), tl, u);
		double Rm = cresce.max() * s;
		double f = cresce.f();
		double[] aura = auraAlvo(ctx);
		// Cor escura puxada levemente para a aura; o acento é a aura escurecida.
		double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(new double[]{0.05, 0.03, 0.05}, aura, 0.12));
		double[] acento = TfBase.V.lerp(aura, PRETO, 0.35); // aura escurecida
		double kAc = clamp(par(e, "brilho", 0.3), 0.0, 1.0); // intensidade do brilho dos veios
		double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.3), par(e, "sai", 0.6));
		// Thread and puff reach: half the current radius, at least 0.5·s.
		double alcance = Math.max(0.5 * s, Rm * 0.5 * f);
		boolean chao = ctx.cena.noChao();
		if (env <= 0.005) return;
		// Mancha escura no chão.
		if (chao) {
			// The ground stain covers 80% of the current radius, at least 0.05·s.
			disco(out, TravessiaFx.Lote.DISCO, new double[]{0, 0.022, 0}, CIMA, Math.max(0.05 * s, Rm * 0.8 * f), cor, 0.72 * env);
			// Veias: cada uma parte do centro e desvia aos poucos, revelada conforme o crescimento.
			TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xC0AA01, e));
			// Veins are structural, so they use the element factor, not the particle factor.
			double nv = nElementos(par(e, "veias", 9), ctx); // estrutural
			for (int i = 0; i < nv; i++) {
				double g0 = (i / nv) * Math.PI * 2 + r.entre(-0.3, 0.3);
				double Li = Rm * r.entre(0.7, 1.05);
				double ph = r.next() * Math.PI * 2;
				// Espinha dorsal: nasce do núcleo e desvia devagar (curvatura que decai).
				double[][] pts = new double[8][];
				pts[0] = new double[]{Math.cos(g0) * 0.3 * s, 0.035, Math.sin(g0) * 0.3 * s};
				// Curvature keeps 60% of its value each step plus a new random turn, so veins
				// wander smoothly instead of zig-zagging.
				double dir = g0, curva = 0;
				for (int k = 0; k < 7; k++) {
					curva = curva * 0.6 + r.entre(-0.35, 0.35);
					dir += curva;
					double[] p = pts[k];
					pts[k + 1] = new double[]{p[0] + Math.cos(dir) * Li / 7, 0.035, p[2] + Math.sin(dir) * Li / 7};
				}
				// Veins are revealed by the same growth fraction as the stain.
				Prefixo q = prefixo(pts, f);
				if (q.pts().length < 2) continue;
				// Veia escura que afina até a ponta, com halo GLOW mais largo por baixo.
				int m = q.pts().length;
				double[] lv = new double[m], la = new double[m];
				for (int k = 0; k < m; k++) {
					double afina = 1.0 - 0.8 * q.pos()[k];
					lv[k] = 0.18 * s * afina; // raiz mais grossa que a ponta
					la[k] = 0.3 * s * afina + 0.04 * s; // GLOW mais grosso: o halo em volta do veio
				}
				if (kAc > 0.01) // brilho pulsante do veio
					fita(out, TravessiaFx.Lote.GLOW, q.pts(), la, kAc * 0.5 * (0.7 + 0.3 * Math.sin(tl * 3 + ph)) * env, acento);
				fita(out, TravessiaFx.Lote.SOMBRA, q.pts(), lv, 0.85 * env, cor);
			}
		}
		// Fios: sobem em espiral da base até o topo, fechando o raio conforme sobem.
		TfBase.Sorteio r2 = TfBase.sorteio(semente(ctx, 0xC0AA02, e));
		// Threads spiral up around the body whether on the ground or not.
		double nfi = nParticulas(par(e, "fios", 26), ctx);
		double y0 = chao ? 0.035 : -0.6 * s;
		// Threads climb to 1.1 body heights.
		double topo = 1.1 * h;
		for (int i = 0; i < nfi; i++) {
			double g = r2.next() * Math.PI * 2;
			double ph = r2.next();
			double vel = r2.entre(0.7, 1.2);
			double radIni = r2.entre(0.35, 1.0) * alcance + 0.42 * s;
			double sent = r2.next() < 0.5 ? -1 : 1;
			// Each thread's climb repeats every 1.8 s at its own speed and phase.
			double fw = (tl * vel / 1.8 + ph) % 1.0; // progresso da subida do fio
			double yh = y0 + fw * (topo - y0);
			// Cada fio é uma fita que afina e some da ponta para trás.
			Lista lw = new Lista(), al = new Lista();
			List<double[]> pts = new ArrayList<>();
			for (int k = 0; k < 6; k++) {
				// Six segments hang 0.2·s apart below the tip; those below the base are cut off.
				double y = yh - k * 0.2 * s; // segmentos descem a partir da ponta
				if (y < y0) break;
				double q = (y - y0) / (topo - y0); // 0 = base, 1 = topo
				double rad = radIni + (0.42 * s - radIni) * Math.min(1.0, q * 1.6); // converge pra 0.42·s até 62,5% da altura
				// The angle twists 1.2 rad per scale unit of height and turns with time, each
				// thread in its own direction.
				double ang = g + sent * (1.2 * (y - y0) / s + tl * 0.8);
				pts.add(new double[]{Math.cos(ang) * rad, y, Math.sin(ang) * rad});
				lw.add(0.11 * s * (1.0 - k / 6.0));
				al.add(0.75 * Math.sin(Math.PI * fw) * (1.0 - k / 6.0) * env);
			}
			fita(out, TravessiaFx.Lote.SOMBRA, pts.toArray(new double[0][]), lw.array(), al.array(), cor);
		}
		// Sopros escuros girando devagar em volta.
		TfBase.Sorteio r3 = TfBase.sorteio(semente(ctx, 0xC0AA03, e));
		double np = nParticulas(par(e, "puffs", 10), ctx);
		double[] cp = TfBase.V.lerp(cor, acento, 0.15);
		for (int i = 0; i < np; i++) {
			double g = r3.next() * Math.PI * 2;
			// Puffs sit 0.4–1.2 times the reach out, at least 0.6·s.
			double d = r3.entre(0.4, 1.2) * Math.max(0.6 * s, alcance);
			double y = r3.entre(0.15, 0.6) * s + (chao ? 0 : -0.4 * s);
			double tam = r3.entre(0.8, 1.4) * s;
			double ph = r3.next() * Math.PI * 2;
			// Puffs circle slowly at 0.25 rad/s.
			double ang = g + 0.25 * tl;
			sprite(out, TravessiaFx.Lote.PUFF, new double[]{Math.cos(ang) * d, y + 0.08 * s * Math.sin(tl * 1.1 + ph), Math.sin(ang) * d}, tam, cp, 0.45 * env);
		}
	}


	static void cubos(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double s = escala(ctx);
		double h = alturaCorpo(ctx);
		double u = fracao(tl, dur);
		// Os cubos saem de pontos no volume do corpo, orbitam em anel e voltam a ele (tempos em
		// fração da janela, escalonados por cubo). A cor padrão vem da pele; o acento, da aura.
		double raio = par(e, "raio", 1.7) * s;
		double giro = par(e, "giro", 2.2);
		double[] tams = vetorOu(parE(e, "tam", l(0.14, 0.3))); // [min, max] da aresta em escala
		double des = Math.max(0.01, par(e, "desmontar", 0.18));  // fim do desmonte (fração)
		double con = clamp(par(e, "convergir", 0.62), 0.0, 0.99); // início da convergência (fração)
		double A = alfaDe(e, 1.0);
		// Default cube colour is the target's skin colour; three tones are made darker, same and
		// lighter.
		double[] base = corDe(e.get("cor"), ctx, TfBase.cor(ALVO_PELE, ctx.cena, new double[]{0.85, 0.75, 0.6}));
		double[][] tons = {TfBase.V.lerp(base, PRETO, 0.25), base, TfBase.V.lerp(base, BRANCO, 0.25)};
		double[] acento = corDe(e.get("corAcento"), ctx, auraAlvo(ctx));
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0xC0B05, e));
		double nQ = nParticulas(par(e, "n", 48), ctx);
		for (int i = 0; i < nQ; i++) {
			// Ponto no volume do corpo.
			double bx = r.entre(-0.22, 0.22) * h;            // largura
			double by = r.entre(0.08, 0.95) * h;             // altura sobre os pés
			double bz = r.entre(-0.07, 0.07) * h;            // profundidade
			double[] bp = {bx, by, bz};                      // ponto no corpo (= destino quando monta)
			// Orbit radius varies per cube from 70% to 125% of "raio".
			double rad = raio * r.entre(0.7, 1.25);          // raio de explosão / órbita
			double yo = r.entre(0.15, 1.05) * h;             // altura da órbita
			double a0 = r.next() * Math.PI * 2;
			double sent = r.next() < 0.5 ? -1 : 1;
			double vg = r.entre(0.8, 1.2);
			double ph = r.next() * Math.PI * 2;
			double tam = r.entre(at(tams, 0), at(tams, 1)) * s;
			// Each cube takes one of the three tones.
			int tom = (int) Math.floor(r.next() * 3);        // sombra/base/luz
			double atraso = r.next();                        // cada cubo se desmonta e volta numa hora
			// Leaving the body: cube i starts at atraso·des·0.6 and is out after a further
			// des·0.4. With des = 0.18 and atraso 0.5: it starts at u = 0.054 and is out by u =
			// 0.126.
			double ws = eout(clamp((u - atraso * des * 0.6) / (des * 0.4), 0, 1));
			// Returning: starts at con + atraso·(1−con)·0.35 and takes (1−con)·0.65; with con =
			// 0.62 and atraso 1 it runs from u ≈ 0.753 to 1.0.
			double wv = ein(clamp((u - con - atraso * (1.0 - con) * 0.35) / ((1.0 - con) * 0.65), 0, 1));
			// Cubes not yet out, or already back, are not drawn, since they sit inside the body.
			if (ws <= 0 || wv >= 1) continue; // ainda no corpo, ou já voltou a ele
			// w is 0 at the body and 1 in full orbit.
			double w = ws * (1 - wv);        // 0 = no corpo, 1 = em órbita no ar
			double ang = a0 + sent * giro * vg * tl;
			double yb = yo + 0.12 * s * Math.sin(1.3 * tl + ph);
			// The cube moves along a straight blend from its body point to its orbit point.
			double[] p = TfBase.V.lerp(bp, new double[]{Math.sin(ang) * rad, yb, Math.cos(ang) * rad}, w);
			// Cubes shrink to 60% near the body.
			double tt = tam * (0.6 + 0.4 * w);               // encolhe perto do corpo
			double gp = sent * vg * tl;
			// Rotation is scaled by w, so cubes leave and return unrotated.
			cubo(out, p, tt, new double[]{w * 0.5 * Math.sin(1.1 * tl + ph), w * (1.3 * gp + ph), w * (2.1 * gp + 0.5 * ph)}, tons[tom], A);
			// Rastro de acento enquanto o cubo está longe do corpo.
			if (w > 0.6) {
				double[][] pts = new double[5][];
				double[] al = new double[5];
				// The trail appears as w passes 0.6 and is full at 1.
				double kw = (w - 0.6) / 0.4;
				for (int k = 0; k < 5; k++) {
					// Trail points step back along the orbit by 0.12 rad each.
					double ak = ang - sent * k * 0.12;
					pts[k] = TfBase.V.lerp(bp, new double[]{Math.sin(ak) * rad, yb, Math.cos(ak) * rad}, w);
					al[k] = 0.3 * A * kw * (1.0 - k / 5.0);
				}
				fita(out, TravessiaFx.Lote.GLOW, pts, 0.06 * s, al, acento);
			}
			// Faísca pontual conforme cada cubo encaixa de volta no corpo.
			if (wv > 0.85) {
				// A spark flashes over the last 15% of each cube's return.
				ponto(out, TravessiaFx.Lote.PONTOS, p, TfBase.V.lerp(acento, BRANCO, 0.5), A * (wv - 0.85) / 0.15, tt * 1.5);
			}
		}
	}

    /** estilhaco-ar: anillo de aire + niebla + riscos + particulas. */
    static void estilhacoAr(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double h = alturaCorpo(ctx);
        double vida = Math.max(0.05, par(e, "vida", 0.6));
        double rep = par(e, "repete", 0.0);
        // Pulses repeat like anelAr: pulse index and time within the pulse.
        double pulso = rep > 0 ? Math.floor(tl / rep) : 0;
        double tau = rep > 0 ? tl - pulso * rep : tl;
        if (tau > vida) {
            return;
        }
        double k = tau / vida;
        double R = raioOnda(parE(e, "raio", n(5.0)), 0.5, k) * s;
        double A = alfaDe(e, 1.0) * envelope(tl, dur, 0.0, par(e, "sai", 0.15));
        double[] nrm = normalInclinada(par(e, "inclinacao", 0.0), par(e, "rumo", 0.0));
        double[] c = {0, par(e, "altura", 0.55) * h, 0};
        double[][] ab = baseDe(nrm);
        // The vapour ring thins from 0.9·s to 0.4·s as it grows.
        anel(out, TravessiaFx.Lote.SOMBRA, c, nrm, R, (0.9 - 0.5 * k) * s, 0.55 * A * (1 - ease(k)), VAPOR, 64);
        anel(out, TravessiaFx.Lote.NUCLEO, c, nrm, R * 1.03, 0.07 * s, 0.45 * A * (1 - ease(k * 1.4)), BRANCO, 64);
        // Puff jitter is keyed by pulse, so each pulse gets a new layout.
        TfBase.Sorteio r = sorteioItem(semente(ctx, 15036698, e), int32(pulso), 0);
        double nP = nParticulas(par(e, "n", 18.0), ctx);
        for (int i = 0; i < nP; i++) {
            double g = i / nP * Math.PI * 2 + r.entre(-0.15, 0.15);
            double dd = R * r.entre(0.85, 1.0);
            double tv = r.entre(0.8, 1.2);
            double[] p = TfBase.V.add(c, TfBase.V.add(TfBase.V.mul(ab[0], Math.cos(g) * dd), TfBase.V.mul(ab[1], Math.sin(g) * dd)));
            // Vapour puffs sit around the ring and swell with ease-out.
            sprite(out, TravessiaFx.Lote.PUFF, p, (0.5 + 1.0 * eout(k)) * s * tv, VAPOR, 0.4 * A * (1 - ease(k)));
        }
        TfBase.Sorteio r2 = sorteioItem(semente(ctx, 15036699, e), int32(pulso), 0);
        double nr = nElementos(par(e, "riscos", 14.0), ctx);
        double al = 0.35 * A * (1 - ease(k * 1.5));
        // This early return drops only the streaks; the rings and puffs are already out.
        if (al <= 0.01) {
            return;
        }
        for (int i = 0; i < nr; i++) {
            double g = i / nr * Math.PI * 2 + r2.entre(-0.2, 0.2);
            double d0 = R * r2.entre(0.5, 0.6);
            double d1 = R * r2.entre(0.82, 0.92);
            double[] dir = TfBase.V.add(TfBase.V.mul(ab[0], Math.cos(g)), TfBase.V.mul(ab[1], Math.sin(g)));
            fita(out, TravessiaFx.Lote.SOMBRA, new double[][]{TfBase.V.add(c, TfBase.V.mul(dir, d0)), TfBase.V.add(c, TfBase.V.mul(dir, d1))}, 0.05 * s, new double[]{0, al}, BRANCO);
        }
    }

    /** Ouro-claro. */
    static final double[] OURO_CLARO = {1, 0.93, 0.74};

    /**
     * Colour set for the divine flame: edge, accent and core colours, a dark flag, a default style
     * and a tint amount.
     */
    record PaletaDivina(double[] borda, double[] acento, double[] miolo, boolean escuro, String estilo, double tinta) {
    }

    static final PaletaDivina DIVINA_DOMINADO = new PaletaDivina(new double[]{0.80, 0.74, 1.0}, new double[]{0.64, 0.82, 1.0}, new double[]{1.0, 1.0, 1.0}, false, "calmo", 0.25);

    /**
     * "dominado" and "instinto" share one palette; "ego" is the dark palette, whose core colour is
     * almost black.
     */
    static final Map<String, PaletaDivina> DIVINA = Map.of(
        "deus", new PaletaDivina(new double[]{1.0, 0.34, 0.20}, new double[]{1.0, 0.66, 0.26}, new double[]{1.0, 0.95, 0.84}, false, "calmo", 0.5),
        "blue", new PaletaDivina(new double[]{0.16, 0.66, 1.0}, new double[]{0.42, 0.90, 1.0}, new double[]{0.90, 0.98, 1.0}, false, "calmo", 0.55),
        "dominado", DIVINA_DOMINADO,
        "instinto", DIVINA_DOMINADO,
        "sinal", new PaletaDivina(new double[]{0.30, 0.34, 1.0}, new double[]{0.56, 0.30, 0.96}, new double[]{0.84, 0.90, 1.0}, false, "instavel", 1.0),
        "ego", new PaletaDivina(new double[]{0.78, 0.20, 1.0}, new double[]{0.98, 0.34, 0.78}, new double[]{0.07, 0.0, 0.11}, true, "calmo", 0.0)
    );

    /** Silueta de la llama: base ancha, vientre y cierre en punta.
     *  perfilChama(q), q en [0,1] → radio relativo (0.62 en la base, 1 a media altura, 0.1 en la punta). */
    static double perfilChama(double q) {
        if (q < 0.5) {
            return 0.62 + 0.38 * ease(q / 0.5);
        }
        return 1.0 - 0.90 * ease((q - 0.5) / 0.5);
    }

    /** Fraccion de altura del centro de los ojos respecto de la altura de pie. */
    static final double OLHOS_EM_PE = 0.92778;

    /** chama-divina: llama del aura divina. Lenguas animadas en capas (subida, torbellino,
     *  respiracion, parpadeo) con silueta de vela, mas estrias, rastros, burbujas, motas y brillo. */
    static void chamaDivina(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double h = alturaCorpo(ctx);
        double u = fracao(tl, dur);
        double env = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.8), par(e, "sai", 0.8));
        double fogo = clamp(parU(e, "fogo", n(1.0), u), 0, 1);
        if (env <= 0.005 || fogo <= 0.005) {
            return;
        }
        String paleta = TfJson.texto(e, "paleta", "deus");
        // An unknown palette name falls back to "deus".
        PaletaDivina P = DIVINA.getOrDefault(paleta, DIVINA.get("deus"));
        boolean escura = P.escuro();
        // "estilo" in the effect overrides the palette's default style.
        boolean inst = "instavel".equals(TfJson.texto(e, "estilo", P.estilo()));
        double I = clamp(parU(e, "intensidade", n(0.6), u), 0, 1.5);

        // Sin paleta explicita, el color del aura manda.
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        // Colour priority: explicit "cor", then the named palette's edge colour when "paleta" is
        // given, else the scene aura, else the default palette's edge.
        double[] cor = corDe(e.get("cor"), ctx,
            TfJson.get(e, "paleta") != null ? P.borda() : aura != null ? aura : P.borda());
        double[] acento = corDe(e.get("corAcento"), ctx, P.acento());
        // A dark palette keeps its dark core, tinted a little toward the flame colour; others push
        // the flame colour 85% toward the core colour.
        double[] miolo = corDe(e.get("corNucleo"), ctx,
            escura ? TfBase.V.lerp(P.miolo(), cor, 0.12) : TfBase.V.lerp(cor, P.miolo(), 0.85));
        double[] clara = TfBase.V.lerp(cor, BRANCO, escura ? 0.35 : 0.6);

        // On the ground the flame starts at the feet; in the air it starts below them.
        double y0 = ctx.cena.noChao() ? 0.02 * s : -0.15 * h;
        double HmaxSeg = par(e, "altura", 1.3 + 1.1 * I) * h;   // imponencia: crece con la energia
        double Rx = par(e, "raio", 0.5 + 0.45 * I) * s;
        double Rz = 0.8 * Rx;
        double bal = par(e, "balanco", 1.0);
        double vel = Math.max(0.05, par(e, "subida", 1.0));
        // Flame height from its base to its tip, at least 0.1·s.
        double alto = Math.max(0.1 * s, HmaxSeg - y0);          // alto real de la llama (de los pies a su punta)
        double kI = 0.6 + 0.5 * I;
        double resp = 1.0 + 0.06 * Math.sin(1.9 * tl);          // respiracion global del fuego
        // Dark palettes get no tinted underlay.
        double tinta = escura ? 0.0 : clamp(par(e, "tinta", P.tinta()), 0, 1);

        // Borde de llama: muchas lenguas animadas; una de cada tres nace por dentro, con el color del nucleo.
        int N = 14;
        // Default tongue count is 16 + 44·I, rounded.
        double nL = nElementos(par(e, "linguas", roundJs(16 + 44 * I)), ctx);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 858666, e));
        for (int j = 0; j < nL; j++) {
            // Every third tongue, starting with the first, is an inner one.
            boolean dentro = j % 3 == 0;
            double g0 = (j + r.entre(-0.4, 0.4)) / nL * Math.PI * 2;
            double alt = r.entre(0.55, 1.0);
            double lw = r.entre(0.7, 1.35);
            // The unstable style flickers 1.7 times faster.
            double fr = r.entre(0.3, 0.55) * Math.PI * 2 * (inst ? 1.7 : 1.0);
            double ph = r.next() * Math.PI * 2;
            double ph2 = r.next() * Math.PI * 2;      // fase de capa (respiracion/torbellino)
            double onda = r.entre(0.9, 1.5);
            double pe = r.next() * 0.10 * h;
            double rf = dentro ? r.entre(0.42, 0.68) : r.entre(0.85, 1.22); // radio interior vs exterior
            double tom = r.next();
            double f1 = r.entre(5, 9);                // capas de pulso SOLO instavel
            double f2 = r.entre(2, 4);
            // Only the unstable style flickers; otherwise the factor is 1.
            double pisca = inst
                ? (0.55 + 0.45 * (0.5 + 0.5 * Math.sin(f1 * tl + ph)) * (0.6 + 0.4 * Math.sin(f2 * tl + ph2)))
                : 1.0;
            // Tongue height is the flame height less its own base offset, times its own length,
            // the fire level and a slow sway.
            double Hj = (alto - pe) * alt * fogo * (0.88 + 0.12 * Math.sin(tl * fr * 0.5 + ph2))
                * (inst ? (0.85 + 0.15 * Math.sin(0.8 * f2 * tl + ph)) : 1.0);
            // Tongues shorter than 0.05·s are skipped.
            if (Hj < 0.05 * s) {
                continue;
            }
            double[] c = dentro ? miolo : TfBase.V.lerp(cor, acento, tom < 0.5 ? 0.0 : (tom - 0.5) * 2);
            double[][] pts = new double[N + 1][];
            double[] lg = new double[N + 1], ag = new double[N + 1], ln = new double[N + 1], an = new double[N + 1];
            for (int k = 0; k <= N; k++) {
                double q = k / (double) N;
                double y = y0 + pe + Hj * q;
                // qa is the height as a fraction of the whole flame, so every tongue follows the
                // same candle silhouette from perfilChama.
                double qa = (y - y0) / alto;                 // fraccion global de altura
                double rho = perfilChama(qa) * rf * (1 + 0.12 * bal * q * Math.sin(tl * fr * 0.7 - onda * 4 * q + ph2));
                // Sideways sway grows with height as q^1.5 and travels up the tongue; the unstable
                // style sways less.
                double ang = g0 + bal * (inst ? 0.10 : 0.26) * StrictMath.pow(q, 1.5) * Math.sin(tl * fr - onda * 6 * q + ph);
                pts[k] = new double[]{Math.sin(ang) * Rx * rho, y, Math.cos(ang) * Rz * rho};
                double w = (q < 0.15 ? ease(q / 0.15) : 1) * StrictMath.pow(1 - q, 0.85); // ancha abajo, se cierra en punta
                // Alpha fades in over the bottom 8% and out over the top 28%, with a ripple
                // running up.
                double a = ease(q / 0.08) * (1 - ease((q - 0.72) / 0.28))
                    * (0.78 + 0.22 * Math.sin(5 * q - tl * fr * 1.6 * vel + ph)) * pisca;
                lg[k] = (dentro ? 0.5 : 0.62) * s * lw * w * kI;
                ag[k] = (dentro ? 0.05 : 0.16 * Math.sqrt(kI)) * env * a * resp;
                ln[k] = 0.035 * s * lw * w;
                // The thin core fades out from 40% of the tongue's height.
                an[k] = 0.35 * env * a * (1 - ease((q - 0.4) / 0.35));
            }
            // Tinta: sombra teñida antes del glow.
            if (tinta > 0.005 && !dentro) {
                double[] lt = new double[N + 1], at = new double[N + 1];
                for (int k = 0; k <= N; k++) {
                    lt[k] = 1.15 * lg[k];
                    at[k] = Math.min(1, 0.75 * tinta * ag[k]);
                }
                fita(out, TravessiaFx.Lote.SOMBRA, pts, lt, at, TfBase.V.mul(c, 0.8));
            }
            // Paleta oscura: lenguas interiores en SOMBRA (opaco). Resto: GLOW aditivo.
            fita(out, escura && dentro ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.GLOW, pts, lg, ag, c);
            // Tongues 1, 4, 7… get a thin bright core, unless the palette is dark.
            if (!escura && j % 3 == 1) {                // fibra fina incandescente
                fita(out, TravessiaFx.Lote.NUCLEO, pts, ln, an, inst ? BRANCO : clara);
            }
        }
        // Estrias verticales que suben (crecen y se funden)
        double nE = nElementos(par(e, "estrias", inst ? roundJs(24 + 60 * I) : 0), ctx);
        r = TfBase.sorteio(semente(ctx, 858667, e));
        for (int i = 0; i < nE; i++) {
            double g = r.next() * Math.PI * 2, rf = r.entre(0.5, 1.15), ciclo = r.entre(0.7, 1.3) / vel;
            double ph = r.next(), L = r.entre(0.25, 0.65) * h, lw = r.entre(0.05, 0.13) * s;
            double tom = r.next(), f1 = r.entre(4, 8), ph2 = r.next() * Math.PI * 2;
            double f = (tl / ciclo + ph) % 1;
            // Streaks start 15% below the flame's base and end 90% up, scaled by the fire level.
            double yb = y0 + alto * (-0.15 + 1.05 * f) * fogo;
            double qa = clamp((yb - y0) / alto, 0, 1);
            double rho = perfilChama(qa) * rf;
            double k = StrictMath.pow(Math.sin(Math.PI * f), 1.2) * env * fogo * (0.55 + 0.45 * Math.sin(f1 * tl + ph2)) * (0.3 + 0.35 * I);
            if (k <= 0.01) {
                continue;
            }
            double x = Math.sin(g) * Rx * rho, z = Math.cos(g) * Rz * rho;
            double[] c = tom < 0.3 ? BRANCO : TfBase.V.lerp(cor, acento, tom);
            double[][] pts = {{x, yb, z}, {1.02 * x, yb + 0.5 * L, 1.02 * z}, {1.04 * x, yb + L, 1.04 * z}};
            // Only the middle point has alpha, so each streak fades in and out along its length.
            fita(out, escura ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.GLOW, pts, new double[]{0.6 * lw, lw, 0.3 * lw}, new double[]{0, k, 0}, c);
            if (!escura && tom < 0.45) {
                fita(out, TravessiaFx.Lote.NUCLEO, pts, new double[]{0.012 * s, 0.022 * s, 0.008 * s}, new double[]{0, 0.9 * k, 0}, BRANCO);
            }
        }
        // Rastros que SUBEN recorriendo la llama
        double nR = nElementos(par(e, "rastros", inst ? roundJs(4 + 6 * I) : roundJs(6 + 18 * I)), ctx);
        r = TfBase.sorteio(semente(ctx, 858668, e));
        for (int i = 0; i < nR; i++) {
            double g = r.next() * Math.PI * 2, d = r.entre(0.85, 1.45);
            double ciclo = r.entre(1.1, 2.0) / vel, ph = r.next();
            double L = r.entre(0.6, 1.3) * h, lw = r.entre(0.02, 0.04) * s;
            double f = (tl / ciclo + ph) % 1;
            // Trails start 30% below the base so they enter from underneath.
            double yb = y0 + alto * (-0.3 + 1.1 * f);
            double qa = clamp((yb - y0) / alto, 0, 1);
            double rho = perfilChama(qa) * d;
            double k = Math.sin(Math.PI * f) * env * fogo * (0.18 + 0.2 * I);
            if (k <= 0.01) {
                continue;
            }
            double x = Math.sin(g) * Rx * rho, z = Math.cos(g) * Rz * rho;
            double[][] pts = {{x, yb, z}, {x, yb + 0.5 * L, z}, {x, yb + L, z}};
            fita(out, escura ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.NUCLEO, pts, new double[]{0, lw, 0.5 * lw}, new double[]{0, k, 0}, clara);
            fita(out, escura ? TravessiaFx.Lote.SOMBRA : TravessiaFx.Lote.GLOW, pts, new double[]{0, 5 * lw, 2 * lw}, new double[]{0, 0.35 * k, 0}, cor);
        }
        // Bolhas luminosas que burbujean
        double nB = nParticulas(par(e, "bolhas", roundJs(14 + 36 * I)), ctx);
        r = TfBase.sorteio(semente(ctx, 858669, e));
        for (int i = 0; i < nB; i++) {
            double g = r.next() * Math.PI * 2, rf = r.entre(0.15, 0.85), ciclo = r.entre(1.3, 2.5) / vel;
            double ph = r.next(), tam = r.entre(0.05, 0.13) * s * (0.7 + 0.5 * I), fb = r.next() * Math.PI * 2;
            double tom = r.next();
            double f = (tl / ciclo + ph) % 1;
            // Bubbles rise from 2% to 97% of the flame's height.
            double y = y0 + alto * (0.02 + 0.95 * f) * fogo;
            double qa = clamp((y - y0) / alto, 0, 1);
            double rho = perfilChama(qa) * rf;
            double ang = g + 0.35 * Math.sin(1.3 * tl + fb);
            double al = StrictMath.pow(Math.sin(Math.PI * f), 1.2) * env * fogo * 0.85;
            if (al <= 0.01) {
                continue;
            }
            double[] p = {Math.sin(ang) * Rx * rho, y, Math.cos(ang) * Rz * rho};
            // Dark palettes draw bubbles as dark halos; others as glows with a white point.
            if (escura) {
                sprite(out, TravessiaFx.Lote.HALO, p, 1.6 * tam, miolo, Math.min(1, 0.6 * al));
            } else {
                sprite(out, TravessiaFx.Lote.BRILHO, p, 2.2 * tam, TfBase.V.lerp(miolo, cor, 0.3 * tom), Math.min(1, al));
                ponto(out, TravessiaFx.Lote.PONTOS, p, BRANCO, Math.min(1, al), 0.45 * tam);
            }
        }
        // Motas que ascienden
        double nm = nParticulas(par(e, "motas", roundJs(10 + 20 * I)), ctx);
        // Motes drift out to "raioMotas", at least 0.8·s.
        double Rm = Math.max(0.8, par(e, "raioMotas", 2.4)) * s;
        r = TfBase.sorteio(semente(ctx, 858652, e));
        for (int i = 0; i < nm; i++) {
            double g = r.next() * Math.PI * 2, d = 0.7 * s + (Rm - 0.7 * s) * Math.sqrt(r.next());
            double ciclo = r.entre(3.0, 5.5) / vel, ph = r.next(), yb = r.entre(-0.1, 0.5) * h;
            double sobe = r.entre(1.2, 2.2) * h, tam = r.entre(0.05, 0.11) * s;
            double pisca = r.entre(2, 4), gira = r.entre(-0.25, 0.25), tom = r.next();
            double f = (tl / ciclo + ph) % 1;
            double ang = g + gira * tl;
            // Motes fade in over the first 20% of their rise and out over the last 30%.
            double alfa = ease(f / 0.2) * (1 - ease((f - 0.7) / 0.3))
                * (0.6 + 0.4 * Math.sin(pisca * tl + ph * Math.PI * 2)) * env * fogo;
            if (alfa <= 0.01) {
                continue;
            }
            ponto(out, TravessiaFx.Lote.PONTOS,
                new double[]{Math.sin(ang) * d, y0 + yb + sobe * f, Math.cos(ang) * d},
                TfBase.V.lerp(cor, BRANCO, 0.45 + 0.4 * tom), Math.min(1, alfa), tam);
        }
        // Brillo de conjunto (nucleo tintado, extremos altos en color)
        double bk = par(e, "brilho", 1.0) * env * fogo;
        // Overall glow: one dark halo for a dark palette; four glows at body, head, feet and flame
        // height otherwise.
        if (bk > 0.005) {
            if (escura) {
                sprite(out, TravessiaFx.Lote.HALO, new double[]{0, 0.55 * h, 0}, (1.4 + 2.2 * I) * s, miolo, Math.min(1, 0.25 * I * bk));
            } else {
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.55 * h, 0}, (1.4 + 2.2 * I) * s, TfBase.V.lerp(miolo, cor, 0.3), Math.min(1, (0.08 + 0.16 * I) * bk * resp));
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.86 * h, 0}, (0.9 + 1.1 * I) * s, miolo, Math.min(1, (0.08 + 0.16 * I) * bk));
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.22 * h, 0}, (1.1 + 1.3 * I) * s, TfBase.V.lerp(miolo, cor, 0.5), Math.min(1, (0.06 + 0.12 * I) * bk));
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, y0 + 0.8 * alto, 0}, (1.0 + 1.6 * I) * s, TfBase.V.lerp(cor, acento, 0.5), Math.min(1, (0.05 + 0.1 * I) * bk));
            }
        }
        // Halo bajo los pies
        if (ctx.cena.noChao()) {
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.12 * s, 0}, (2.0 + 1.6 * I) * s,
                TfBase.V.lerp(cor, BRANCO, 0.3), (0.2 + 0.15 * I) * env * fogo);
        }
    }

    /** Quanto os olhos estão acima da altura esperada para o corpo em pé; 0 sem âncoras. */
    static double elevacaoCorpo(Ctx ctx) {
        // Height of the eye anchor above where it would sit standing (0.92778·h) plus a 0.06·s
        // margin, never negative; 0 without anchors. With h = 1.8 and s = 1, eyes at 2.0 give
        // 0.27.
        TransformacaoCenas.Ancoras an = ctx.cena.ancoras();
        return (an == null || an.olhos() == null) ? 0.0
                : Math.max(0.0, an.olhos()[1] - 0.92778 * alturaCorpo(ctx) - 0.06 * escala(ctx));
    }

    /** Raios de Deus: feixes que descem do alto até o chão, com poeira brilhante e clarão na abertura. */
    static void raiosDeus(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), u = fracao(tl, dur);
        // Overall strength: the "forca" curve (0..2) times opacity times fade-in/out.
        double fz = clamp(parU(e, "forca", n(1.0), u), 0, 2) * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 1.5), par(e, "sai", 1.0));
        if (fz <= 0.005) return;
        // Beam count uses the element factor.
        double n = nElementos(par(e, "n", 5), ctx);
        // Height and the top radius R0 are not scaled; the ground radius R1 is.
        double H = Math.max(8, par(e, "altura", 45)), R0 = Math.max(0, par(e, "raio0", 7)), R1 = Math.max(0, par(e, "raio", 1.2)) * s;
        // The constant is π/180 (degrees to radians); the tilt is clamped to 0..45°.
        double inc = clamp(par(e, "inclinacao", 10), 0, 45) * 0.017453292519943295, rumo = par(e, "rumo", 30) * 0.017453292519943295;
        JsonElement lg = parE(e, "largura", l(0.9, 2.6));
        // A pair gives widths at top and bottom; a single number w gives 0.4·w at the top and w at
        // the bottom.
        double l0 = lg.isJsonArray() ? at(TfJson.vetor(lg), 0) : 0.4 * TfJson.numero(lg), l1 = lg.isJsonArray() ? at(TfJson.vetor(lg), 1) : TfJson.numero(lg);
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(OURO_CLARO, aura != null ? aura : OURO_CLARO, 0.25));
        double[] clara = TfBase.V.lerp(cor, BRANCO, 0.5);
        double resp = clamp(par(e, "respira", 0.3), 0, 1), giro = par(e, "giro", 2.0) * 0.017453292519943295 * tl;
        // The top circle is offset by tan(inc)·H along "rumo" so the beams slant.
        double dx = StrictMath.tan(inc) * H, cx = Math.sin(rumo) * dx, cz = Math.cos(rumo) * dx;
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 7146005, e));
        int N = 8;
        List<double[]> Ts = new ArrayList<>(), Bs = new ArrayList<>();
        List<Double> Ws = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Tops spread evenly over a disc of radius R0 that rotates with giro; feet over a disc
            // of radius R1 turning at half that rate.
            double a0 = r.next() * 6.283185307179586 + giro, d0 = R0 * Math.sqrt(r.next());
            double a1 = r.next() * 6.283185307179586 + 0.5 * giro, d1 = R1 * Math.sqrt(r.next());
            double ph = r.next() * 6.283185307179586, w = r.entre(0.35, 0.7), lw = r.entre(0.7, 1.3);
            double[] T = {cx + Math.sin(a0) * d0, H, cz + Math.cos(a0) * d0};
            double[] Bp = {Math.sin(a1) * d1, 0.0, Math.cos(a1) * d1};
            // Breathing dims each beam by up to "respira" on its own slow sine.
            double k = 0.2 * fz * (1 - resp * 0.5 * (1 + Math.sin(w * tl + ph)));
            double[][] pts = new double[N + 1][];
            double[] la = new double[N + 1], ln = new double[N + 1], aa = new double[N + 1], an = new double[N + 1];
            for (int q = 0; q <= N; q++) {
                double v = (double) q / N, wv = (l0 + (l1 - l0) * v) * lw;
                // Alpha ramps up over the first quarter of the beam and drops to 30% over the last
                // 15%.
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
        // Dust is placed only when at least one beam exists; the lists keep each beam's ends and
        // width factor.
        double np = Ts.isEmpty() ? 0 : nParticulas(par(e, "poeira", 40), ctx);
        TfBase.Sorteio rp = TfBase.sorteio(semente(ctx, 7146006, e));
        for (int i = 0; i < np; i++) {
            // Picks a random beam; the min keeps the index in range.
            int j = (int) Math.min(Ts.size() - 1, Math.floor(rp.next() * Ts.size()));
            // Dust lies in the lower 55% of the beam, spread across its width at that height.
            double v = rp.entre(0.45, 1), la = rp.next() * 6.283185307179586, d = rp.entre(-0.4, 0.4) * (l0 + (l1 - l0) * v) * Ws.get(j);
            double ph = rp.next() * 6.283185307179586, w = rp.entre(1.5, 3), tam = rp.entre(0.03, 0.07) * s;
            double[] p = TfBase.V.lerp(Ts.get(j), Bs.get(j), v);
            // Dust twinkles between 40% and 100% of its alpha.
            double al = 0.6 * fz * (0.4 + 0.6 * StrictMath.pow(0.5 + 0.5 * Math.sin(w * tl + ph), 2));
            ponto(out, TravessiaFx.Lote.PONTOS, new double[]{p[0] + Math.cos(la) * d, p[1] + 0.25 * Math.sin(0.4 * tl + ph),
                    p[2] - Math.sin(la) * d}, clara, Math.min(1, al), tam);
        }
        // A bright opening at the top, and four glows around it, turning slowly.
        double ab = clamp(par(e, "abertura", 1), 0, 2) * fz;
        if (ab > 0.005) {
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
        // The vertical component is floored at −0.05 so points do not sink far below the dome's
        // centre.
        return new double[]{d[0] * R, yC + Math.max(-0.05, d[1]) * R, d[2] * R};
    }

    /** Direção na esfera da cúpula, inclinada rho do eixo central c0 no azimute phi (base ortonormal A,B). */
    static double[] dirEm(double[] c0, double[] A, double[] B, double rho, double phi) {
        return TfBase.V.norm(TfBase.V.add(TfBase.V.mul(c0, Math.cos(rho)), TfBase.V.mul(TfBase.V.add(TfBase.V.mul(A, Math.cos(phi)), TfBase.V.mul(B, Math.sin(phi))), Math.sin(rho))));
    }

    /** Céu claro: anéis concêntricos na cúpula, miolo brilhante e véus claros. */
    static void ceuClaro(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double u = fracao(tl, dur);
        // Strength: "clareia" curve (0..1.5) times opacity times fade.
        double k = clamp(parU(e, "clareia", n(1.0), u), 0, 1.5) * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 2.0), par(e, "sai", 1.2));
        if (k <= 0.005) return;
        // Dome radius is at least 10; the centre direction's elevation is clamped to 5..90° and
        // the opening to 5..120°.
        double R = Math.max(10, par(e, "raio", 80)),
                el0 = clamp(par(e, "alto", 60), 5, 90) * 0.017453292519943295, az0 = par(e, "rumo", 30) * 0.017453292519943295,
                ab = clamp(par(e, "abre", 55), 5, 120) * 0.017453292519943295;
        double[] cor = corDe(e.get("cor"), ctx, OURO_CLARO), clara = TfBase.V.lerp(cor, BRANCO, 0.55);
        double yC = 0.5 * alturaCorpo(ctx); // centro da cúpula na metade do corpo
        int N = 24;
        double[] c0 = {Math.sin(az0) * Math.cos(el0), Math.sin(el0), Math.cos(az0) * Math.cos(el0)};
        // A is perpendicular to the centre direction; it uses X instead of up when that direction
        // is near vertical.
        double[] A = TfBase.V.norm(TfBase.V.cross(c0, Math.abs(c0[1]) < 0.95 ? CIMA : new double[]{1, 0, 0})), B = TfBase.V.cross(c0, A);
        double wMax = Math.max(0.05, par(e, "largura", 0.5)) * R, resp = 1.0 + 0.08 * Math.sin(0.4 * tl);
        // At most 24 rings, scaled by quality.
        double maxA = nElementos(24, ctx);
        int nA = 0;
        double wr;
        // Rings step inward from the opening's edge toward the centre; the step is the ring width
        // over 7R radians, so rings overlap into a smooth glow. With R = 80 and a 55° opening,
        // width = min(40, 1.8·80·sin 55°) = 40 and the step is about 0.071 rad.
        for (double rhoA = ab; rhoA > 0.03 && nA < maxA; rhoA -= wr / (7 * R), nA++) {
            wr = Math.min(wMax, 1.8 * R * Math.sin(rhoA));
            double q = rhoA / ab;
            double[][] pts = new double[N][];
            for (int i = 0; i < N; i++) {
                pts[i] = naCupula(dirEm(c0, A, B, rhoA, (double) i / N * 6.283185307179586 + 0.05 * tl), R, yC);
            }
            // Alpha follows 1 − (3q² − 2q³): full at the centre, zero at the edge.
            double a = 0.072 * k * resp * (1 - q * q * (3 - 2 * q));
            out.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pts, cheio(N, wr), cheio(N, Math.min(1, a)),
                    TfBase.V.lerp(clara, cor, 0.3 + 0.7 * q), true));
        }
        // Three nested sprites at the dome's centre, wider ones dimmer.
        for (double[] m : new double[][]{{0.25, 0.4}, {0.5, 0.26}, {0.9, 0.14}}) {
            sprite(out, TravessiaFx.Lote.BRILHO, naCupula(c0, R, yC), m[0] * R, clara, Math.min(1, m[1] * k * resp));
        }
        double nv = nElementos(par(e, "veus", 10), ctx);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 13503514, e));
        for (int i = 0; i < nv; i++) {
            // Veils are spread over 90% of the opening; the square root spreads them evenly by
            // area.
            double rho = ab * Math.sqrt(r.next()) * 0.9, phi = r.next() * 6.283185307179586,
                    len = r.entre(0.15, 0.35), lw = r.entre(0.12, 0.25) * R, ph = r.next() * 6.283185307179586;
            double[][] pts = new double[5][];
            double[] la = new double[5], aa = new double[5];
            for (int q = 0; q <= 4; q++) {
                double v = q / 4.0;
                pts[q] = naCupula(dirEm(c0, A, B, rho, phi + (v - 0.5) * len * 2), R, yC);
                // Veil width and alpha are zero at both ends and fullest mid-way.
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
        // The centre is raised with the body's elevation.
        double[] c = {0, par(e, "centro", 0.55) * h + elevacaoCorpo(ctx), 0};
        // Size with a slow breathing factor of up to ±"respira".
        double T = Math.max(0.2, par(e, "tam", 5)) * s, b = 1 + clamp(par(e, "respira", 0.12), 0, 0.5) * Math.sin(1.1 * tl);
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, aura != null ? aura : BRANCO);
        double[] miolo = corDe(e.get("corNucleo"), ctx, TfBase.V.lerp(cor, BRANCO, 0.8));
        // Three halos from a small core-coloured one to a large aura-coloured one, dimmer as they
        // grow.
        for (int i = 0; i < 3; i++) sprite(out, TravessiaFx.Lote.BRILHO, c, RADIANTE_TAMS[i] * T * b,
                TfBase.V.lerp(miolo, cor, i / 2.0), Math.min(1, RADIANTE_ALFAS[i] * k));
        double nr = nElementos(par(e, "riscos", 14), ctx);
        JsonElement cp = parE(e, "comprimento", l(1.5, 5));
        // A pair gives minimum and maximum streak length; a number x gives [0.4·x, x].
        double c0 = (cp.isJsonArray() ? at(TfJson.vetor(cp), 0) : 0.4 * TfJson.numero(cp)) * s,
               c1 = (cp.isJsonArray() ? at(TfJson.vetor(cp), 1) : TfJson.numero(cp)) * s;
        double giro = par(e, "giro", 5) * 0.017453292519943295 * tl;
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 731674, e));
        double[] cr = TfBase.V.lerp(miolo, cor, 0.35);
        for (int i = 0; i < nr; i++) { // riscos distribuídos na esfera (Fibonacci), irradiando do centro
            // Streak directions follow a Fibonacci sphere: heights evenly spaced from top to
            // bottom and azimuths stepped by the golden angle; with 14 streaks the first has y = 1
            // − 1/14 ≈ 0.93.
            double y = 1 - 2 * (i + 0.5) / nr, rr = Math.sqrt(Math.max(0, 1 - y * y));
            double th = OURO * i + giro + r.entre(-0.2, 0.2), L = c0 + (c1 - c0) * r.next(),
                   lw = r.entre(0.6, 1.2) * 0.14 * s, ph = r.next() * 6.283185307179586;
            double[] d = {Math.cos(th) * rr, y, Math.sin(th) * rr};
            double Lt = L * (0.85 + 0.15 * Math.sin(0.7 * tl + ph));
            double a = (0.32 + 0.1 * Math.sin(0.9 * tl + ph)) * k;
            // Streaks start at 18% of the halo size from the centre and taper to a point outward.
            double[] p0 = TfBase.V.add(c, TfBase.V.mul(d, 0.18 * T)), p1 = TfBase.V.add(c, TfBase.V.mul(d, 0.18 * T + Lt));
            fita(out, TravessiaFx.Lote.GLOW, new double[][]{p0, p1}, new double[]{lw, 0}, new double[]{a, 0}, cr);
            // Every fourth streak gets a thin bright core.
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
        // A pair gives the lowest and highest height in body heights; a number x gives [0, x].
        double a0 = (al.isJsonArray() ? at(TfJson.vetor(al), 0) : 0) * h, a1 = (al.isJsonArray() ? at(TfJson.vetor(al), 1) : TfJson.numero(al)) * h;
        double sobe = par(e, "sobe", 1.4) * s, tam = Math.max(0.02, par(e, "tam", 0.3)) * s;
        double pisca = clamp(par(e, "pisca", 2.0), 0, 3);
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(BRANCO, aura != null ? aura : BRANCO, 0.3));
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 16389578, e));
        for (int i = 0; i < n; i++) {
            // Sparks sit 35–100% of the radius out, spread evenly by area.
            double g = r.next() * 6.283185307179586, d = R * (0.35 + 0.65 * Math.sqrt(r.next()));
            double yb = a0 + (a1 - a0) * r.next(), ciclo = r.entre(1.4, 2.8), ph = r.next(),
                   tw = r.entre(0.7, 1.3) * pisca * 6.283185307179586, ph2 = r.next() * 6.283185307179586, ti = r.entre(0.6, 1.4);
            // f loops each spark's life; it fades in and out over it.
            double f = (tl / ciclo + ph) % 1.0, vida = Math.sin(Math.PI * f),
                   bri = StrictMath.pow(Math.max(0, Math.sin(tw * tl + ph2)), 3); // picos curtos = piscada
            double a = env * vida * (0.35 + 0.65 * bri);
            if (a <= 0.01) continue;
            double[] p = {Math.sin(g) * d, yb + sobe * f, Math.cos(g) * d};
            // Size follows both the twinkle and the life.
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
        // Period and life are at least 0.3 s.
        double per = Math.max(0.3, par(e, "periodo", 1.2)), vida = Math.max(0.3, par(e, "vida", 1.8));
        double R0 = Math.max(0, par(e, "raio0", 0.6)) * s, R1 = Math.max(0.5, par(e, "raio", 7)) * s;
        JsonElement alts = parE(e, "alturas", l(0.18, 0.45, 0.68));
        // Heights are fractions of body height; a number gives a single height.
        double[] lista = alts.isJsonArray() ? TfJson.vetor(alts) : new double[]{TfJson.numero(alts)};
        double lw = Math.max(0.01, par(e, "largura", 0.1)) * s, ond = par(e, "ondula", 0.06) * s;
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(aura != null ? aura : BRANCO, BRANCO, 0.45));
        double[] clara = TfBase.V.lerp(cor, BRANCO, 0.6);
        int N = 40, nA = lista.length;
        for (int j = 0; j < nA; j++) {
            // Each height's rings are offset by j/nA of the period, so heights fire in turn.
            double y = lista[j] * h, desloc = (double) j / nA * per;
            // anéis cuja idade (tl − m·per − desloc)/vida cai em [0,1)
            for (double m = Math.max(0, Math.floor((tl - vida - desloc) / per) + 1); m * per + desloc <= tl; m++) {
                // Age fraction k of ring m at this height; rings outside their life are skipped.
                // With tl = 5, period 1.2, life 1.8 and no offset, m runs from 3 to 4: ages 0.78
                // and 0.11.
                double k = (tl - m * per - desloc) / vida;
                if (k < 0 || k >= 1) continue;
                // Radius grows with ease-out; alpha rises over the first 6% and fades out with
                // age.
                double rr = R0 + (R1 - R0) * eout(k), a = env * StrictMath.pow(1 - ease(k), 1.2) * ease(k / 0.06);
                if (a <= 0.01) continue;
                double[][] pts = new double[N][];
                for (int q = 0; q < N; q++) {
                    double th = (double) q / N * 6.283185307179586;
                    // Edge ripple grows with age and differs per height.
                    pts[q] = new double[]{Math.sin(th) * rr, y + ond * k * Math.sin(5 * th + 7 * k + j), Math.cos(th) * rr};
                }
                // A wide glow ring that widens with age, and a narrow bright core ring.
                out.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pts, cheio(N, 5 * lw * (1 + 1.5 * k)), cheio(N, 0.3 * a), cor, true));
                out.add(new TravessiaFx.Fita(TravessiaFx.Lote.NUCLEO, pts, cheio(N, lw * (1 + 0.5 * k)), cheio(N, 0.45 * a), clara, true));
            }
        }
    }

	// =========================================================================================
	// NEBULOSA CÓSMICA
	// =========================================================================================

	/** cores da nebulosa rodam de roxo/rosa a azul (paleta padrão; JSON pode sobrescrever). */
	static final double[][] NEBULOSA = {{0.55, 0.22, 0.78}, {0.96, 0.45, 0.74}, {0.3, 0.5, 1.0}};

	/** véu de escurecimento: {elevação em graus, contagem, raio relativo} por anel. */
	static final double[][] VEU_NEBULOSA = {{90, 1.0, 0.62}, {56, 6.0, 0.60}, {24, 9.0, 0.62}, {-8, 11.0, 0.60}};

	/** direção unitária → ponto na esfera da nebulosa (raio R, centro em yC), girada em torno de Y. */
	static double[] naNebulosa(double[] d, double R, double yC, double cg, double sg) {
		// Maps a unit direction onto the sphere after turning it about the vertical by the angle
		// whose cosine and sine are given.
		return new double[]{(d[0] * cg + d[2] * sg) * R, yC + d[1] * R, (-d[0] * sg + d[2] * cg) * R};
	}

	/** seno meio-onda em 16 fases. */
	static final double[] NB_SEN = tabelaQ(16, q -> Math.sin(Math.PI * (q / 16.0)));

	/**
	 * Nebulosa cósmica: um véu de discos escuros à volta do corpo, faixas de nuvens coloridas
	 * em arco na esfera e estrelas a cintilar.
	 */
	static void nebulosa(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double u = fracao(tl, dur);
		// Strength: "forca" curve (0..1.5) times opacity times a slow fade-in.
		double k = clamp(parU(e, "forca", n(1), u), 0, 1.5) * alfaDe(e, 1)
				* envelope(tl, dur, par(e, "ent", 2.5), par(e, "sai", 1.2));
		if (k <= 0.005) return;
		// Sphere radius is at least 20 and is not scaled.
		double R = Math.max(20, par(e, "raio", 85));
		double yC = 0.5 * alturaCorpo(ctx);
		// The whole sphere turns slowly: "giro" degrees per second.
		double giro = par(e, "giro", 0.5) * 0.017453292519943295 * tl;
		double cg = Math.cos(giro), sg = Math.sin(giro);
		double[] c0 = corDe(e.get("cor"), ctx, NEBULOSA[0]), c1 = corDe(e.get("corAcento"), ctx, NEBULOSA[1]),
				c2 = corDe(e.get("corFria"), ctx, NEBULOSA[2]);
		double[] escuro = corDe(e.get("corEscuro"), ctx, new double[]{0.08, 0.03, 0.14});

		double dv = Math.max(0, par(e, "veu", 1));
		// Darkening reaches its full "escurece" once strength reaches 0.4 (2.5·k).
		double esc = clamp(par(e, "escurece", 0.85), 0, 1),
				kv = Math.min(1, esc * Math.min(1, 2.5 * k));
		// véu: anéis de discos escuros virados para o centro; a área de cada anel reparte-se pelos discos
		if (esc > 0 && dv > 0)
			for (int f = 0; f < VEU_NEBULOSA.length; f++) {
				double elG = VEU_NEBULOSA[f][0], nF = VEU_NEBULOSA[f][1], rF = VEU_NEBULOSA[f][2];
				// Disc count per ring is the table count times "veu", at least 1, scaled by
				// quality.
				double nn = nElementos(Math.max(1, roundJs(nF * dv)), ctx),
						el = elG * 0.017453292519943295,
						ce = Math.cos(el), se = Math.sin(el);
				for (int i = 0; i < nn; i++) {
					// Among rings below 50° elevation, odd-indexed ones are shifted half a step;
					// in this table that is the −8° ring.
					double th = (i + (elG < 50 ? 0.5 * (f % 2) : 0)) / nn * Math.PI * 2;
					double[] p = naNebulosa(new double[]{Math.sin(th) * ce, se, Math.cos(th) * ce}, R, yC, cg, sg);
					// Each disc faces the sphere's centre.
					double[] n = TfBase.V.norm(new double[]{-p[0], -(p[1] - yC), -p[2]});
					// Radius is divided by √(nn/nF), keeping the ring's total disc area as in the
					// table; veu 2 on a 6-disc ring gives 12 discs at 1/√2 the radius.
					disco(out, TravessiaFx.Lote.DISCO, p, n, rF * R / Math.sqrt(Math.max(1, nn / Math.max(1, nF))), escuro, kv);
				}
			}

		// nuvens: arcos em faixas à volta de polos sorteados, erguidos acima do horizonte
		double nb = Math.max(1, roundJs(par(e, "bandas", 3)));
		double nn = nElementos(par(e, "nuvens", 70), ctx);
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0x4EB01A, e));
		double[][] polos = new double[(int) nb][];
		for (int b = 0; b < nb; b++) {
			double a = r.next() * Math.PI * 2, inc = r.entre(0.35, 1.2);
			// Band poles are tilted 0.35–1.2 rad from vertical at random azimuths.
			polos[b] = new double[]{Math.sin(inc) * Math.cos(a), Math.cos(inc), Math.sin(inc) * Math.sin(a)};
		}
		for (int i = 0; i < nn; i++) {
			// Clouds are dealt to bands in turn.
			double[] P = polos[(int) (i % nb)];
			double[] A0 = TfBase.V.norm(Math.abs(P[1]) < 0.95 ? TfBase.V.cross(P, CIMA) : TfBase.V.cross(P, new double[]{1, 0, 0}));
			double[] A1 = TfBase.V.cross(P, A0);
			double al = r.next() * Math.PI * 2, q1 = r.next(), q2 = r.next(),
					tm = r.entre(0.14, 0.32),
					aa = r.entre(0.25, 0.5),
					ph = r.next() * Math.PI * 2,
					len = r.entre(0.08, 0.2);
			// des shifts each arc off its great circle toward the band pole; 60% of clouds get a
			// smaller shift.
			double des = (q1 - 0.5) * 0.5 * (q2 < 0.6 ? 0.4 : 1);
			// Hue from the arc's angle plus the band index, mapped around the three colours c0 →
			// c1 → c2 → c0.
			double hue = ((al / (Math.PI * 2)) + ((i % nb) / nb)) % 1;
			double[] cor = hue < 1 / 3.0 ? TfBase.V.lerp(c0, c1, 3 * hue) : hue < 2 / 3.0 ? TfBase.V.lerp(c1, c2, 3 * hue - 1) : TfBase.V.lerp(c2, c0, 3 * hue - 2);
			double[][] pts = new double[17][];
			double[][] ds = new double[17][];
			double[] la = new double[17], av = new double[17];
			double yMin = 1;
			for (int q = 0; q <= 16; q++) {
				double b = al + (q / 16.0 - 0.5) * 2 * len, cb = Math.cos(b), sb = Math.sin(b);
				ds[q] = TfBase.V.norm(new double[]{
						A0[0] * cb + A1[0] * sb + P[0] * des,
						A0[1] * cb + A1[1] * sb + P[1] * des,
						A0[2] * cb + A1[2] * sb + P[2] * des});
				if (ds[q][1] < yMin) yMin = ds[q][1];
			}
			// Arcs dipping below y = 0.04 are lifted by the shortfall and renormalised so they
			// stay above the horizon.
			double ergue = Math.max(0, 0.04 - yMin);
			for (int q = 0; q <= 16; q++) {
				double v = q / 16.0;
				double[] d = ergue > 0 ? TfBase.V.norm(new double[]{ds[q][0], ds[q][1] + ergue, ds[q][2]}) : ds[q];
				pts[q] = naNebulosa(d, R, yC, cg, sg);
				la[q] = tm * R * NB_SEN[q];
				av[q] = Math.min(1, aa * k * NB_SEN[q] * (1 + 0.08 * Math.sin(0.3 * tl + ph)));
			}
			fita(out, TravessiaFx.Lote.GLOW, pts, la, av, cor);
			// Every ninth cloud (index 4, 13, 22…) gets a bright streak through its middle points.
			if (i % 9 == 4) {
				double an = Math.min(1, 0.5 * k);
				fita(out, TravessiaFx.Lote.GLOW, new double[][]{pts[4], pts[6], pts[8], pts[10], pts[12]},
						new double[]{0.05 * R, 0.05 * R, 0.05 * R, 0.05 * R, 0.05 * R}, new double[]{0, 0.7 * an, an, 0.7 * an, 0},
						TfBase.V.lerp(cor, BRANCO, 0.55));
			}
		}
		// estrelas: as primeiras "fortes" são sprites, as restantes pontos
		double ns = nParticulas(par(e, "estrelas", 200), ctx),
				nf = clamp(roundJs(par(e, "fortes", 8)), 0, 16);
		TfBase.Sorteio rs = TfBase.sorteio(semente(ctx, 0x4EB01B, e));
		for (int i = 0; i < ns; i++) {
			// Star heights from just below the horizon (−0.15) up to the top.
			double az = rs.next() * Math.PI * 2, se = rs.entre(-0.15, 1), tq = rs.next(),
					ph = rs.next() * Math.PI * 2,
					w = rs.entre(1.5, 3.5);
			double ce = Math.sqrt(Math.max(0, 1 - se * se));
			double[] p = naNebulosa(new double[]{Math.sin(az) * ce, se, Math.cos(az) * ce}, R, yC, cg, sg);
			// Twinkle dims a star by up to 45%.
			double a = k * (0.45 + 0.55 * tq) * (1 - 0.45 * (0.5 + 0.5 * Math.sin(w * tl + ph)));
			if (a <= 0.004) continue;
			if (i < nf) sprite(out, TravessiaFx.Lote.ESTRELA, p, 1.6 * (0.6 + 0.8 * tq), BRANCO, Math.min(1, a));
			else ponto(out, TravessiaFx.Lote.PONTOS, p, TfBase.V.lerp(BRANCO, c2, 0.25 * tq), Math.min(1, a), 0.3 * (0.5 + 1.1 * tq));
		}
	}

	// =========================================================================================
	// VÓRTICE
	// =========================================================================================

	/** plano do vórtice ao redor do eixo (centro, base U/W, eixo, raios, voltas, giro e sentido). */
	record PlanoVortice(double[] C, double[] U, double[] W, double[] ax, double R, double R0,
						double voltas, double giro, double sentido) {
		/**
		 * Point at radius rad and angle th in the vortex plane, pushed dz along the axis.
		 */
		double[] ponto(double rad, double th, double dz) {
			double cr = Math.cos(th) * rad, sr = Math.sin(th) * rad;
			return new double[]{
					C[0] + (U[0] * cr + W[0] * sr + ax[0] * dz),
					C[1] + (U[1] * cr + W[1] * sr + ax[1] * dz),
					C[2] + (U[2] * cr + W[2] * sr + ax[2] * dz)};
		}

		/** ângulo em espiral: voltas ao longo do raio mais o giro no tempo, mais rápido perto do centro. */
		double angulo(double f, double base, double rad, double tl) {
			// Spin speeds up toward the centre as (R/rad)^0.6, capped at 4×; with R = 30 and rad =
			// R0 = 2.5 the ratio gives ≈ 4.4, so the cap applies.
			return base + voltas * Math.PI * 2 * f + sentido * giro * Math.min(4, StrictMath.pow(R / Math.max(R0, rad), 0.6)) * tl;
		}
	}

	/**
	 * Width and alpha profiles along 9 points (q = 0..8), zero at both ends.
	 */
	static final double[] VX_LARG = tabelaQ(8, q -> StrictMath.pow(Math.sin(Math.PI * (q / 8.0)), 0.6));
	static final double[] VX_ALFA = tabelaQ(8, q -> StrictMath.pow(Math.sin(Math.PI * (q / 8.0)), 0.5));
	static final double[] VX_SEN = tabelaQ(8, q -> Math.sin(Math.PI * (q / 8.0)));

	/**
	 * Vórtice ao redor de um eixo: halos de nuvem em espiral, faixas escuras, rastros de luz
	 * e uma luz central com raios.
	 */
	static void vortice(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		double u = fracao(tl, dur);
		// Strength: "forca" curve (0..1.5) times opacity times fade.
		double k = clamp(parU(e, "forca", n(1), u), 0, 1.5) * alfaDe(e, 1)
				* envelope(tl, dur, par(e, "ent", 1.5), par(e, "sai", 1.0));
		if (k <= 0.005) return;
		// Centre and axis are not scaled; the default centre is 34 units up with the axis pointing
		// down.
		double[] C = TfJson.vetor(parE(e, "centro", l(0, 34, 0)));
		double[] ax = TfBase.V.norm(TfJson.vetor(parE(e, "eixo", l(0, -1, 0))));
		// Outer radius at least 4; inner radius clamped between 0.2 and half the outer.
		double R = Math.max(4, par(e, "raio", 30)), R0 = clamp(par(e, "raio0", 2.5), 0.2, 0.5 * R);
		double nb = Math.max(1, roundJs(par(e, "bracos", 4))), voltas = par(e, "voltas", 1.4);
		JsonElement ta = parE(e, "tam", l(5, 16));
		// A pair gives cloud sizes from inside to outside; a number x gives [0.3·x, x].
		double t0 = ta.isJsonArray() ? at(TfJson.vetor(ta), 0) : 0.3 * TfJson.numero(ta),
				t1 = ta.isJsonArray() ? at(TfJson.vetor(ta), 1) : TfJson.numero(ta);
		double giro = par(e, "giro", 0.06) * Math.PI * 2,
				sentido = par(e, "sentido", 1) < 0 ? -1 : 1;
		double esp = Math.max(0, par(e, "espessura", 3));
		double[] cor = corDe(e.get("cor"), ctx, new double[]{0.16, 0.07, 0.24});
		double[] borda = corDe(e.get("corBorda"), ctx, new double[]{0.46, 0.30, 0.68});
		double[] luz = corDe(e.get("corLuz"), ctx, BRANCO);
		double kl = clamp(par(e, "luz", 1), 0, 2) * k;
		// U is perpendicular to the axis; it crosses with up unless the axis is near vertical,
		// then with X.
		double[] U = TfBase.V.norm(TfBase.V.cross(Math.abs(ax[1]) < 0.9 ? CIMA : new double[]{1, 0, 0}, ax));
		double[] W = TfBase.V.cross(ax, U);
		PlanoVortice pv = new PlanoVortice(C, U, W, ax, R, R0, voltas, giro, sentido);

		// nuvens: halos em espiral, da cor da borda por fora à cor escura por dentro
		double n = nElementos(par(e, "nuvens", 60), ctx);
		TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 0x707EC5, e));
		for (int i = 0; i < n; i++) {
			// The square root biases clouds toward the outside; thickness grows outward.
			double f = Math.sqrt(r.next()), rad = R0 + (R - R0) * f, base = r.next() * Math.PI * 2,
					dz = r.entre(-1, 1) * esp * (0.3 + 0.7 * f),
					tm = (t0 + (t1 - t0) * f) * r.entre(0.8, 1.4),
					sombra = r.entre(0.7, 1.05), aa = r.entre(0.6, 0.9);
			// Colour goes from the edge colour outside to the dark colour inside; the shade factor
			// can exceed 1, so each channel is capped in the next line.
			double[] c = TfBase.V.mul(TfBase.V.lerp(borda, cor, ease(clamp((f - 0.05) / 0.5, 0, 1))), sombra);
			sprite(out, TravessiaFx.Lote.HALO, pv.ponto(rad, pv.angulo(f, base, rad, tl), dz), tm,
					new double[]{Math.min(1, c[0]), Math.min(1, c[1]), Math.min(1, c[2])}, Math.min(1, aa * k));
		}

		// faixas: arcos de sombra repartidos pelos braços, com tonalidade própria
		double nf = nElementos(par(e, "faixas", 44), ctx);
		TfBase.Sorteio rf = TfBase.sorteio(semente(ctx, 0x707EC6, e));
		JsonElement lg = parE(e, "largura", l(3, 9));
		double w0 = lg.isJsonArray() ? at(TfJson.vetor(lg), 0) : 0.35 * TfJson.numero(lg),
				w1 = lg.isJsonArray() ? at(TfJson.vetor(lg), 1) : TfJson.numero(lg);
		for (int i = 0; i < nf; i++) {
			// Bands are dealt to arms in turn and cover 30–60% of the radius.
			double f0 = rf.entre(0.1, 0.8), len = rf.entre(0.3, 0.6),
					base = ((i % nb) / nb) * Math.PI * 2 + rf.entre(-0.5, 0.5),
					lw = rf.entre(0.7, 1.3);
			boolean escura = rf.next() < 0.65;
			double dz = rf.entre(-0.5, 0.5) * esp + 0.4;
			double[] c = escura ? TfBase.V.mul(cor, rf.entre(0.5, 0.95)) : TfBase.V.lerp(cor, borda, rf.entre(0.35, 0.75));
			double[][] pts = new double[9][];
			double[] la = new double[9], aa = new double[9];
			for (int q = 0; q <= 8; q++) {
				// Points follow the arm's spiral from f0 outward, stopping at the rim.
				double v = q / 8.0, f = Math.min(1, f0 + len * v), rad = R0 + (R - R0) * f;
				pts[q] = pv.ponto(rad, pv.angulo(f, base, rad, tl), dz);
				la[q] = lw * (w0 + (w1 - w0) * f) * VX_LARG[q] * (0.75 + 0.25 * Math.sin(9 * v + i));
				aa[q] = 0.80 * k * VX_ALFA[q];
			}
			fita(out, TravessiaFx.Lote.SOMBRA, pts, la, aa, c);
		}

		// rastros: fitas de luz finas que esmaecem para fora
		double nr = nElementos(par(e, "rastros", 16), ctx);
		TfBase.Sorteio rr = TfBase.sorteio(semente(ctx, 0x707EC7, e));
		double[] cl = TfBase.V.lerp(borda, luz, 0.45);
		for (int i = 0; i < nr; i++) {
			double f0 = rr.entre(0.06, 0.7), len = rr.entre(0.15, 0.32),
					base = ((i % nb) / nb) * Math.PI * 2 + rr.entre(-0.25, 0.25),
					lw = rr.entre(0.5, 1.4), dz = rr.entre(-0.5, 0.5) * esp + 0.8;
			double[][] pts = new double[9][];
			double[] la = new double[9], aa = new double[9];
			for (int q = 0; q <= 8; q++) {
				double v = q / 8.0, f = Math.min(1, f0 + len * v), rad = R0 + (R - R0) * f;
				pts[q] = pv.ponto(rad, pv.angulo(f, base, rad, tl), dz);
				la[q] = lw * VX_SEN[q] * (0.5 + f);
				aa[q] = 0.35 * k * VX_SEN[q] * (1 - 0.6 * f);
			}
			fita(out, TravessiaFx.Lote.GLOW, pts, la, aa, cl);
		}

		// luz central: três brilhos, uma estrela e oito raios, um pouco acima do centro ao longo do eixo
		if (kl > 0.005) {
			// The central light sits 2 units along the axis from the centre.
			double[] cL = TfBase.V.add(C, TfBase.V.mul(ax, 2));
			sprite(out, TravessiaFx.Lote.BRILHO, cL, 0.14 * R, luz, Math.min(1, kl));
			sprite(out, TravessiaFx.Lote.BRILHO, cL, 0.34 * R, TfBase.V.lerp(luz, borda, 0.25), Math.min(1, 0.55 * kl));
			sprite(out, TravessiaFx.Lote.BRILHO, cL, 0.75 * R, TfBase.V.lerp(luz, borda, 0.6), Math.min(1, 0.22 * kl));
			sprite(out, TravessiaFx.Lote.ESTRELA, cL, 0.32 * R, luz, Math.min(1, 0.9 * kl));
			for (int i = 0; i < 8; i++) {
				double th = (i / 8.0) * Math.PI * 2 + 0.5 * sentido * giro * tl;
				// Eight rays alternate between half and 0.275 of the radius.
				double[] p1 = pv.ponto(0.5 * R * (i % 2 == 1 ? 0.55 : 1), th, 2.1);
				fita(out, TravessiaFx.Lote.NUCLEO, new double[][]{cL, p1}, new double[]{0.5, 0},
						new double[]{Math.min(1, 0.45 * kl), 0}, luz);
			}
		}
	}

	// =========================================================================================
	// FORMA NO CORPO
	// =========================================================================================

	/** semi-eixos (x, z) da secção do corpo, relativos à altura, por faixa da altura relativa q. */
	static double[] caixaDoCorpo(double q) {
		// Half-widths (x) and half-depths (z) of the body's cross-section as fractions of h: a
		// narrow band for the legs below 37.5%, a wide band for torso and arms up to 75%, and the
		// head above.
		return q < 0.375 ? new double[]{0.139, 0.069}
				: q < 0.75 ? new double[]{0.278, 0.069} : new double[]{0.139, 0.139};
	}

	/** ponto na secção elíptica do corpo à altura relativa q e ângulo a, para a altura h. */
	static double[] pontoNoCorpo(double q, double a, double h) {
		double[] c = caixaDoCorpo(q);
		// Point on the ellipse at height fraction q and angle a.
		return new double[]{Math.sin(a) * c[0] * h, q * h, Math.cos(a) * c[1] * h};
	}

    static void corpoLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double u = fracao(tl, dur);
        // Follows the caller's body-light level; NaN means no control, so full.
        double segue = Double.isNaN(ctx.luzCorpo()) ? 1 : clamp(ctx.luzCorpo(), 0, 1);
        double f = clamp(parU(e, "forca", n(1), u), 0, 1.5) * segue * alfaDe(e, 1)
                * envelope(tl, dur, par(e, "ent", 0.5), par(e, "sai", 0.5));
        if (f <= 0.005) return;
        double[] aura = TfBase.cor(ALVO_AURA, ctx.cena, null);
        double[] cor = corDe(e.get("cor"), ctx, TfBase.V.lerp(BRANCO, aura != null ? aura : BRANCO, 0.25));
        double[] clara = TfBase.V.lerp(cor, BRANCO, 0.6);
        // Everything rises with the body when the eyes sit above standing height.
        double dy = elevacaoCorpo(ctx);
        double bk = par(e, "brilho", 1) * f;
        if (bk > 0.005) {
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.56 * h + dy, 0}, (1.3 + 0.9 * f) * s, clara, Math.min(1, 0.22 * bk));
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.87 * h + dy, 0}, 0.95 * s * (1 + 0.4 * f), clara, Math.min(1, 0.20 * bk));
            sprite(out, TravessiaFx.Lote.BRILHO, new double[]{0, 0.22 * h + dy, 0}, 1.15 * s, clara, Math.min(1, 0.15 * bk));
            // Two side glows at arm height.
            for (int i = 0; i < 2; i++) {
                sprite(out, TravessiaFx.Lote.BRILHO, new double[]{(i == 0 ? 0.21 : -0.21) * h, 0.58 * h + dy, 0}, 0.7 * s, clara, Math.min(1, 0.12 * bk));
            }
        }
        double n = nParticulas(par(e, "rastros", 40), ctx);
        double sobe = par(e, "sobe", 1.4) * s;
        double cp = par(e, "comprimento", 0.45) * s;
        double vel = Math.max(0.05, par(e, "subida", 1));
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 12626202, e));
        for (int i = 0; i < n; i++) {
            double q0 = r.entre(0.05, 0.98), a = r.next() * 2 * Math.PI;
            double ciclo = r.entre(0.7, 1.5) / vel, ph = r.next(), lw = r.entre(0.02, 0.045) * s, cw = r.next();
            // Each trail loops its own rise.
            double ff = (tl / ciclo + ph) % 1.0;
            double[] p0 = pontoNoCorpo(q0, a, h);
            // Trails spread out 25% and rise by "sobe" over their cycle.
            double x = p0[0] * (1 + 0.25 * ff), z = p0[2] * (1 + 0.25 * ff), y = p0[1] + dy + sobe * ff;
            double cauda = cp * (0.5 + 0.5 * ff);
            double al = StrictMath.pow(Math.sin(Math.PI * ff), 1.3) * f * 0.75;
            if (al <= 0.01) continue;
            double[][] pts = {{x, y - cauda, z}, {x, y - 0.4 * cauda, z}, {x, y, z}};
            fita(out, TravessiaFx.Lote.NUCLEO, pts, new double[]{0, lw, 0.4 * lw},
                    new double[]{0, al, 0.3 * al}, TfBase.V.lerp(cor, clara, cw));
            fita(out, TravessiaFx.Lote.GLOW, pts, new double[]{0, 4 * lw, 1.6 * lw},
                    new double[]{0, 0.35 * al, 0.10 * al}, cor);
        }
        double ng = nParticulas(par(e, "faiscas", 10), ctx);
        TfBase.Sorteio rg = TfBase.sorteio(semente(ctx, 12626203, e));
        for (int i = 0; i < ng; i++) {
            double q = rg.entre(0.08, 0.98), a = rg.next() * 2 * Math.PI;
            double w = rg.entre(1.2, 2.6) * Math.PI, ph = rg.next() * 2 * Math.PI, t = rg.entre(0.15, 0.30) * s;
            // The fourth power of a clamped sine makes short twinkles.
            double tw = StrictMath.pow(Math.max(0, Math.sin(w * tl + ph)), 4);
            double al = tw * f;
            if (al <= 0.01) continue;
            double[] p = pontoNoCorpo(q, a, h);
            sprite(out, TravessiaFx.Lote.ESTRELA, new double[]{1.08 * p[0], p[1] + dy, 1.08 * p[2]},
                    t * (0.4 + 0.6 * tw), clara, Math.min(1, al));
        }
    }

    /**
     * Blue and amber tints for stars, mixed by each star's tint draw.
     */
    static final double[] AZUL_ESTRELA = {0.72, 0.84, 1.0};
    static final double[] AMBAR_ESTRELA = {1.0, 0.84, 0.62};

    static void estrelas(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        // Star count is scaled by particle quality.
        double n = nParticulas(par(e, "n", 260), ctx);
        double R = Math.max(5, par(e, "raio", 70));
        JsonElement al = parE(e, "alto", l(6, 85));
        boolean cheio = parV(e, "cheio", false);
        // "cheio" covers the whole sphere; a number is the lowest elevation up to 90°; a pair
        // gives both limits.
        double aDe = cheio ? -90 : al.isJsonArray() ? TfFx.at(TfJson.vetor(al), 0) : TfJson.numero(al);
        double aAte = cheio ? 90 : al.isJsonArray() ? TfFx.at(TfJson.vetor(al), 1) : 90;
        // Sampling the sine of elevation evenly between these bounds spreads stars evenly by area
        // over the band.
        double s0 = Math.sin(Math.toRadians(clamp(Math.min(aDe, aAte), -90, 90)));
        double s1 = Math.sin(Math.toRadians(clamp(Math.max(aDe, aAte), -90, 90)));
        double tam = Math.max(0, par(e, "tam", 0.45));
        double fortes = clamp(Math.floor(par(e, "fortes", 4)), 0, 12);
        double tinta = clamp(par(e, "tinta", 0.35), 0, 1);
        double cint = clamp(par(e, "cintila", 0.45), 0, 1);
        double vel = par(e, "vel", 2.4);
        double giro = Math.toRadians(par(e, "giro", 0)) * tl;
        double ent = Math.max(0, par(e, "ent", 1.2));
        double A = alfaDe(e, 1);
        double env = envelope(tl, dur, 0, par(e, "sai", 0.6));
        double yC = 0.5 * alturaCorpo(ctx);
        double[] base = corDe(e.get("cor"), ctx, BRANCO);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 5742885, e));
        for (int i = 0; i < n; i++) {
            double az = r.next() * 2 * Math.PI + giro;
            double se = s0 + (s1 - s0) * r.next();
            double tq = r.next();
            // The first "fortes" stars (0..12) are star sprites.
            boolean forte = i < fortes;
            double ti = 2 * r.next() - 1, ph = r.next() * 2 * Math.PI, w = r.entre(0.6, 1.4) * vel, nasce = r.next() * ent;
            // Each star fades in over 0.5 s from its own birth time within "ent".
            double kN = ease((tl - nasce) / 0.5);
            if (kN <= 0) continue;
            double ce = Math.sqrt(Math.max(0, 1 - se * se));
            double[] p = {Math.sin(az) * ce * R, yC + se * R, Math.cos(az) * ce * R};
            // Twinkle dims a star by up to "cintila".
            double k = 1 - cint * (0.5 + 0.5 * Math.sin(w * tl + ph)) * (0.6 + 0.4 * Math.sin(0.37 * w * tl + 2 * ph));
            double alfa = A * env * kN * k * (0.55 + 0.45 * tq);
            if (alfa < 0.004) continue;
            // ti > 0 tints toward blue, below zero toward amber.
            double[] cor = ti >= 0 ? TfBase.V.lerp(base, AZUL_ESTRELA, ti * tinta) : TfBase.V.lerp(base, AMBAR_ESTRELA, -ti * tinta);
            double t = tam * (0.5 + 1.1 * tq);
            if (forte) sprite(out, TravessiaFx.Lote.ESTRELA, p, 3 * t, cor, Math.min(1, alfa));
            else ponto(out, TravessiaFx.Lote.PONTOS, p, cor, Math.min(1, alfa), t);
        }
    }

    /**
     * One orbiting piece: start time, rise time, radius, phase, start angle, angular speed, target
     * height, slope of the orbit and the sine and cosine of its heading.
     */
    record Pedaco(double t0, double sobe, double rad, double ph, double th0, double w,
                  double yAlvo, double tg, double sr, double cr) {
    }

    // Position of a debris piece on its orbit at time x; the fourth entry is the orbit angle.
    static double[] pedacoNaOrbita(Pedaco P, double x, double s, boolean chao) {
        // Angle uses rampa, the integral of a speed that ramps linearly to w over sobe:
        // tau²/(2·sobe) while rising, then tau − sobe/2, so the angle has no jump. Height rises
        // with ease from the ground (or 0.9·s below target in the air) to a target tilted by tg
        // along the heading.
        double tau = x - P.t0;
        double g = TfFx.ease(tau / P.sobe);
        double rampa = tau <= 0 ? 0 : (tau < P.sobe ? tau * tau / (2 * P.sobe) : tau - P.sobe / 2);
        double th = P.th0 + P.w * rampa;
        double px = Math.sin(th) * P.rad, pz = Math.cos(th) * P.rad;
        double yAlvo = P.yAlvo + P.tg * (px * P.sr + pz * P.cr);
        double y0 = chao ? 0 : yAlvo - 0.9 * s;
        return new double[]{px, y0 + (yAlvo - y0) * g + 0.05 * s * Math.sin(1.3 * tau + P.ph) * g, pz, th};
    }

    static void orbitaDetritos(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double n = nParticulas(par(e, "n", 48), ctx);
        double R1 = Math.max(0.3, par(e, "raio", 3.2)) * s;
        // Inner radius clamped between 0.1·s and the outer radius.
        double R0 = clamp(par(e, "raio0", 1) * s, 0.1 * s, R1);
        double yM = par(e, "altura", 0.55) * h;
        double esp = Math.max(0, par(e, "espessura", 0.4)) * s;
        // Orbit tilt clamped to ±60°.
        double tg = StrictMath.tan(Math.toRadians(clamp(par(e, "inclinacao", 12), -60, 60)));
        double rumo = Math.toRadians(par(e, "rumo", 0)), nb = Math.max(1, roundJs(par(e, "bracos", 2)));
        double voltas = par(e, "voltas", 0.7), spread = clamp(par(e, "spread", 0.25), 0, 1);
        double vel = par(e, "velocidade", 0.7), sent = par(e, "sentido", 1) < 0 ? -1 : 1, sobe = Math.max(0.05, par(e, "subida", 1.8));
        double espalhar = Math.max(0, par(e, "espalhar", 1.4));
        double tam = Math.max(0, par(e, "tamanho", 0.24)) * s, giroK = par(e, "giro", 1), A = alfaDe(e, 1);
        double G = 16 * s;
        boolean chao = ctx.cena.noChao();
        double uC = par(e, "cair", 2);
        // "cair" is a fraction of the duration; above 1 (the default 2) there is no fall.
        double tC = uC <= 1 ? Math.max(0, uC) * dur : -1;
        double sai = Math.max(0, par(e, "sai", 0.5));
        // Pieces fade over the last "sai" seconds.
        double kSai = sai > 0.0001 ? TfFx.ease((dur - tl) / sai) : 1;
        double[] terra = chaoDe(ctx);
        double[] base = corDe(e.get("cor"), ctx, TfBase.V.lerp(terra, TfFx.TERRA_PEDRA, 0.6));
        double[] clara = TfBase.V.lerp(terra, TfFx.TERRA_CLARA, 0.25);
        double dR = Math.max(1e-6, R1 - R0), sr = Math.sin(rumo), cr = Math.cos(rumo);
        TfBase.Sorteio r = TfBase.sorteio(semente(ctx, 726949, e));
        for (int i = 0; i < n; i++) {
            // Each piece picks an arm and a radial position q.
            double braco = Math.floor(r.next() * nb), q = r.next();
            double ja = (r.next() - 0.5) * 2 * spread * Math.PI / nb, rj = 1 + (r.next() - 0.5) * 0.6 * spread;
            double yj = (r.next() - 0.5) * esp, t0 = r.next() * espalhar, tq = r.next();
            double tx = r.entre(0.7, 1.3), ty = r.entre(0.45, 0.9), tz = r.entre(0.7, 1.3), tom = r.next();
            double yaw0 = r.next() * 2 * Math.PI, wx = r.entre(-1.2, 1.2) * giroK, wy = r.entre(-0.8, 0.8) * giroK;
            double wz = r.entre(-1.5, 1.5) * giroK, ph = r.next() * 2 * Math.PI;
            // The square root spreads pieces evenly by area.
            double raio = R0 + dR * Math.sqrt(q), rad = raio * rj;
            // Angular speed grows inward as (R1/raio)^0.75, capped at 3×.
            double w = sent * vel * Math.min(3, StrictMath.pow(R1 / raio, 0.75));
            Pedaco P = new Pedaco(t0, sobe, rad, ph,
                    braco * 2 * Math.PI / nb + voltas * 2 * Math.PI * (raio - R0) / dR + ja, w, yM + yj, tg, sr, cr);
            double tau = tl - t0;
            // Pieces not yet spawned are skipped.
            if (tau < 0) continue;
            double aresta = tam * (0.45 + 0.85 * tq), kTam = eout(tau / 0.25) * kSai;
            double x, y, z, tGiro = tau;
            if (tC >= 0 && tl >= tC) {
                double tauC = tC - t0;
                // Pieces that would spawn after the fall starts are skipped.
                if (tauC < 0) continue;
                double[] pC = pedacoNaOrbita(P, tC, s, chao);
                // Angular speed at fall time, still ramping if the piece had not finished rising.
                double wC = w * (tauC < sobe ? tauC / sobe : 1);
                // After the fall starts the angle coasts with decaying speed and the radius grows
                // up to 0.35·s.
                double f = tl - tC, th = pC[3] + wC * (1 - Math.exp(-1.5 * f)) / 1.5, rr = rad + 0.35 * s * (1 - Math.exp(-2 * f));
                // Time to fall from the orbit height to the ground from rest.
                double tP = chao && pC[1] > 0 ? Math.sqrt(2 * pC[1] / G) : 0, ff = chao ? Math.min(f, tP) : f;
                x = Math.sin(th) * rr; z = Math.cos(th) * rr; y = pC[1] - 0.5 * G * ff * ff;
                if (chao) {
                    // On the ground pieces stop at the floor and shrink over 0.6 s after landing;
                    // in the air they fade over 0.8 s.
                    y = Math.max(0, y);
                    if (f > tP) kTam *= 1 - TfFx.ease((f - tP) / 0.6);
                } else kTam *= 1 - TfFx.ease(f / 0.8);
                // The rotation clock stops once the piece lands.
                tGiro = tauC + ff;
            } else {
                double[] pO = pedacoNaOrbita(P, tl, s, chao);
                x = pO[0]; y = pO[1]; z = pO[2];
                // A little dust rises at each piece's spawn point for its first 0.4 s on the
                // ground.
                if (chao && tau < 0.4) {
                    for (int j = 0; j < 2; j++) {
                        double gj = ph + j * 2.4;
                        double dj = (0.15 + 0.1 * j) * s * (1 + 2 * tau);
                        ponto(out, TravessiaFx.Lote.POEIRA, new double[]{Math.sin(P.th0) * rad + Math.cos(gj) * dj,
                                0.035 + 0.4 * s * tau, Math.cos(P.th0) * rad + Math.sin(gj) * dj}, clara, 0.4 * (1 - tau / 0.4) * kSai, 0.25 * s);
                    }
                }
            }
            if (kTam <= 0.02) continue;
            double[] tt = {aresta * tx * kTam, aresta * ty * kTam, aresta * tz * kTam};
            // On the ground the cube centre is raised by half its height.
            cubo(out, new double[]{x, (chao ? 0.035 + 0.5 * tt[1] : 0) + y, z}, tt,
                    new double[]{wx * tGiro, yaw0 + wy * tGiro, wz * tGiro}, TfBase.V.lerp(base, PRETO, 0.12 + 0.30 * tom), A);
        }
        double po = Math.max(0, par(e, "poeira", 1));
        double M = nParticulas(40 * po, ctx);
        if (!(M > 0)) return;
        // Dust orbit appears around half "espalhar" and fades over 0.5 s once the fall starts.
        double kP = TfFx.ease((tl - 0.5 * espalhar) / sobe) * kSai * (tC >= 0 && tl >= tC ? 1 - TfFx.ease((tl - tC) / 0.5) : 1);
        double aP = 0.32 * A * Math.min(1, po) * kP;
        if (!(aP >= 0.004)) return;
        int semP = semente(ctx, 726950, e);
        // Dust uses the same rampa form as pieces, started at half "espalhar" and frozen at the
        // fall time.
        double tau = Math.max(0, (tC >= 0 ? Math.min(tl, tC) : tl) - 0.5 * espalhar);
        double rampa = tau < sobe ? tau * tau / (2 * sobe) : tau - sobe / 2;
        for (int b = 0; b < nb; b++) for (int m = 0; m < M; m++) {
            // Each dust grain has its own stream per arm and index, so grains keep their places.
            TfBase.Sorteio rq = sorteioItem(semP, b, m);
            double q = (m + rq.next()) / M, raio = R0 + dR * StrictMath.pow(q, 0.8);
            double ja = (rq.next() - 0.5) * 0.5 * (0.3 + spread);
            double rr = raio * (1 + (rq.next() - 0.5) * 0.25);
            double w = sent * vel * Math.min(3, StrictMath.pow(R1 / raio, 0.75));
            double th = b * 2 * Math.PI / nb + voltas * 2 * Math.PI * (raio - R0) / dR + ja + w * rampa;
            double px = Math.sin(th) * rr, pz = Math.cos(th) * rr;
            double y = yM + (rq.next() - 0.5) * esp * 0.6 + tg * (px * sr + pz * cr);
            ponto(out, TravessiaFx.Lote.POEIRA, new double[]{px, y, pz}, clara, aP, (0.10 + 0.08 * rq.next()) * s);
        }
    }

    static void ondaTerreno(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        double R1 = Math.max(0.5, par(e, "raio", 9.0)) * s;
        double R0 = clamp(par(e, "raio0", 0.9) * s, 0.0, R1);
        double vel = Math.max(0.1, par(e, "vel", 7.0)) * s;
        double meia = Math.max(0.05, par(e, "largura", 1.6)) * s / 2.0;
        double alt = Math.max(0.0, par(e, "altura", 0.55)) * s;
        double passo = Math.max(0.2, par(e, "passo", 0.62)) * s;
        double rep = Math.max(0.0, par(e, "repete", 0.0));
        double po = Math.max(0.0, par(e, "poeira", 1.0));
        double A = alfaDe(e, 1.0);
        double esp = 0.24 * s;
        // Low quality halves the tiles per ring.
        boolean low = fatorQualidade(ctx) < 1.0;
        double[] terra = corDe(e.get("cor"), ctx, chaoDe(ctx));
        double[] clara = TfBase.V.lerp(chaoDe(ctx), TERRA_CLARA, 0.55);
        int sem = semente(ctx, 894949, e);
        // Time for the front to move from R0 to R1 plus its full width.
        double vida = (R1 - R0 + 2.0 * meia) / vel;
        // Rings of tiles are passo apart.
        double nAneis = Math.floor((R1 - R0) / passo);
        double dR = Math.max(1e-6, R1 - R0);

        double env = envelope(tl, dur, 0.0, par(e, "sai", 0.30));
        // Only pulses started in the last vida seconds can still be moving; with rep 2, vida 1.5
        // and tl 5 those are pulses 1 and 2.
        double p0 = rep > 0.0 ? Math.max(0.0, Math.floor((tl - vida) / rep)) : 0.0;
        double p1 = rep > 0.0 ? Math.floor(tl / rep) : 0.0;
        for (double pu = p0; pu <= p1; pu += 1.0) {
            double tau = tl - pu * rep;
            if (tau < 0.0 || tau > vida) continue;
            // F is the front radius of this pulse.
            double F = R0 + vel * tau;
            double kIni = ease(tau / 0.08);

            for (int j = 0; j < nAneis; j++) {
                double rj = R0 + (j + 0.5) * passo;
                // x is how far this ring is from the front in half-widths; only rings within one
                // half-width are lifted.
                double x = (rj - F) / meia;
                if (!(Math.abs(x) < 1.0)) continue;
                // Lift falls to 40% at the outer radius.
                double amp = alt * (1.0 - 0.6 * (rj - R0) / dR) * kIni * env;
                double c = Math.cos(x * Math.PI / 2.0);
                // Lift is a cos² bump; at x = 0.5 it is cos²(π/4) = 0.5 of the amplitude.
                double lift = amp * c * c;
                // Rings lifted less than 0.015·s are not drawn.
                if (lift < 0.015 * s) continue;
                // encosta is the slope of the bump with respect to radius, used to tilt each tile
                // along it.
                double encosta = -amp * (Math.PI / 2.0) * Math.sin(Math.PI * x) / meia;
                // Tiles per ring: circumference over passo, at least 6; each tile is 90% of its
                // arc wide.
                double nT = Math.max(6.0, Math.ceil(2.0 * Math.PI * rj / passo));
                double nL = low ? Math.ceil(nT / 2.0) : nT;
                double larg = 2.0 * Math.PI * rj / nL * 0.90;
                // A per-ring rotation offset from index −1, separate from the tile streams
                // 0..nL−1.
                double off = sorteioItem(sem, j, -1).next() * 2.0 * Math.PI;
                for (int k = 0; k < nL; k++) {
                    TfBase.Sorteio rq = sorteioItem(sem, j, k);
                    double hv = rq.entre(0.75, 1.2);
                    double jy = rq.entre(-0.10, 0.10);
                    double jt = rq.entre(-0.12, 0.12);
                    double tom = rq.next();
                    double dz = rq.entre(0.85, 1.0);
                    double fi = off + (k + 0.5 + jt) * 2.0 * Math.PI / nL;
                    // Tiles rotate so their length lies along the tangent and tilt by the slope.
                    cubo(out, new double[]{Math.sin(fi) * rj, 0.035 + lift * hv - esp * 0.5,
                            Math.cos(fi) * rj}, new double[]{passo * 0.92 * dz, esp, larg},
                            new double[]{0.0, fi - Math.PI / 2.0 + jy, StrictMath.atan(encosta * hv) * 0.9},
                            TfBase.V.lerp(terra, PRETO, 0.06 + 0.16 * tom), A);
                }
            }

            // Amplitude at the front, for dust.
            double ampF = alt * (1.0 - 0.6 * clamp((F - R0) / dR, 0.0, 1.0)) * kIni * env;
            double alfaP = alt > 0.0 ? 0.45 * A * Math.min(1.0, po) * ampF / alt : 0.0;
            // Dust only while the front is inside R1 and bright enough.
            if (!(alfaP >= 0.004 && F - meia < R1)) continue;
            double nP = nParticulas(28.0 * po, ctx);
            for (int m = 0; m < nP; m++) {
                // Dust grains are keyed by 1000 + pulse, so each pulse scatters new dust.
                TfBase.Sorteio rq = sorteioItem(sem, int32(1000.0 + pu), m);
                double ang = (m + rq.next()) * 2.0 * Math.PI / nP;
                double rr = F + rq.entre(-0.3, 0.6) * meia;
                double yy = 0.035 + rq.entre(0.05, 0.6) * ampF;
                ponto(out, TravessiaFx.Lote.POEIRA, new double[]{Math.sin(ang) * rr, yy,
                        Math.cos(ang) * rr}, clara, alfaP, 0.30 * s);
            }
        }
    }

    /**
     * Galaxy palette: core, middle and edge colours, dust-lane colour and a list of accent tones.
     */
    record PaletaGalaxia(double[] miolo, double[] meio, double[] borda, double[] poeira, double[][] tons) {}

    static final PaletaGalaxia GALAXIA_DOMINADO = new PaletaGalaxia(new double[]{1.0, 1.0, 1.0}, new double[]{0.74, 0.86, 1.0}, new double[]{0.72, 0.56, 1.0}, new double[]{0.08, 0.03, 0.16}, new double[][]{{0.56, 0.30, 1.0}, {1.00, 0.40, 0.84}, {0.24, 0.32, 0.98}, {0.40, 0.84, 1.0}});

    /**
     * "dominado" and "instinto" share one palette.
     */
    static final Map<String, PaletaGalaxia> GALAXIA = Map.of("dominado", GALAXIA_DOMINADO, "instinto", GALAXIA_DOMINADO, "sinal", new PaletaGalaxia(new double[]{0.90, 0.92, 1.0}, new double[]{0.50, 0.58, 1.0}, new double[]{0.46, 0.28, 0.92}, new double[]{0.04, 0.02, 0.10}, new double[][]{{0.38, 0.18, 0.90}, {0.62, 0.20, 0.84}, {0.14, 0.14, 0.62}, {0.30, 0.42, 1.0}}));

    static double[] corGalaxia(PaletaGalaxia P, double f) {
        // Colour by radial fraction: core to middle over f < 0.3, then middle to edge from 0.3 to
        // 0.85.
        return f < 0.30 ? TfBase.V.lerp(P.miolo(), P.meio(), ease(f / 0.30)) : TfBase.V.lerp(P.meio(), P.borda(), ease((f - 0.30) / 0.55));
    }

    static double perfilGalaxia(double f) {
        // Brightness by radius: fades out toward f = 1 and dims to 55% near the centre.
        return ease((1.0 - f) / 0.40) * (0.55 + 0.45 * ease((f - 0.04) / 0.22));
    }

    static double perfilNuvem(double f) {
        // Cloud coverage by radius: zero near the centre and beyond 1.25.
        return ease((f - 0.12) / 0.30) * ease((1.25 - f) / 0.45);
    }

    static double giroNoRaio(double f) {
        // Angular speed factor 1/√f, capped at 3 (reached at f ≤ 0.111), so inner parts turn
        // faster.
        return Math.min(3.0, 1.0 / Math.sqrt(Math.max(0.111, f)));
    }

    static double[][] tonsGalaxia(JsonObject e, Ctx ctx, PaletaGalaxia P0) {
        JsonElement c = e.get("cores");
        // Without a non-empty "cores" array the palette's tones are used.
        if (c == null || !c.isJsonArray() || c.getAsJsonArray().isEmpty()) return P0.tons();
        var lista = c.getAsJsonArray();
        // A single colour given as a bare number array is wrapped into a list of one
        if (TfJson.ehNumero(lista.get(0))) {
            var uma = new JsonArray();
            uma.add(lista);
            lista = uma;
        }
        double[][] out = new double[lista.size()][];
        for (int i = 0; i < out.length; i++) {
            // Each entry goes through corDe with the palette tone at the same index (wrapping) as
            // fallback.
            out[i] = corDe(lista.get(i), ctx, P0.tons()[i % P0.tons().length]);
        }
        return out;
    }

    private record DiscoGalaxia(double[] C, double[] A, double[] Bv, double[] N) {
        // Point at polar (rho, th) on the disc plane spanned by A and Bv, offset dz along N
        double[] em(double rho, double th, double dz) {
            // Point at polar (rho, th) in the disc plane, pushed dz along the normal.
            double cr = Math.cos(th) * rho;
            double sr = Math.sin(th) * rho;
            return new double[]{C[0] + (A[0] * cr + Bv[0] * sr + N[0] * dz), C[1] + (A[1] * cr + Bv[1] * sr + N[1] * dz), C[2] + (A[2] * cr + Bv[2] * sr + N[2] * dz)};
        }
    }

    // Samples f at q = 0..n
    private static double[] tabelaQ(int n, IntToDoubleFunction f) {
        // Samples f at q = 0..n, giving n+1 values.
        double[] t = new double[n + 1];
        for (int q = 0; q <= n; q++) t[q] = f.applyAsDouble(q);
        return t;
    }

    /**
     * Precomputed profiles for galaxy ribbons, each zero at both ends except the arc ramp, which
     * grows from 0 to 1.
     */
    static final double[] GX_REDEMOINHO = tabelaQ(120, q -> {
        double v = q / 120.0;
        return StrictMath.pow(Math.sin(Math.PI * v), 0.8);
    });
    static final double[] GX_BANDA = tabelaQ(24, q -> Math.sin(Math.PI * q / 24.0));
    static final double[] GX_POEIRA = tabelaQ(40, q -> {
        double v = q / 40.0;
        return StrictMath.pow(Math.sin(Math.PI * v), 0.8);
    });
    static final double[] GX_FIO = tabelaQ(32, q -> {
        double v = q / 32.0;
        return StrictMath.pow(Math.sin(Math.PI * v), 0.7);
    });
    static final double[] GX_ARCO = tabelaQ(18, q -> {
        double v = q / 18.0;
        return StrictMath.pow(v, 1.3);
    });

    /**
     * Shell constants; cascaCorpo writes several of the same values as literals (radius 24, caps
     * 600/80/48).
     */
    static final double CASCA_RAIO = 24.0;

    static final double CASCA_MINIMO = 2e-5;
    static final double CASCA_TORTO = 0.36;
    static final double CASCA_ERGUE = 0.005;
    static final double CASCA_ACENDE = 0.30;
    static final double CASCA_FINA = 0.45;
    static final double CASCA_GROSSA = 0.55;
    static final double CASCA_FACETA = 0.07;
    static final double CASCA_ESFRIA = 0.18;
    static final double CASCA_BRILHO_ESTOURO = 0.16;
    static final double LASCA_LENTE_0 = 2.0;
    static final double LASCA_LENTE_1 = 4.5;
    static final double CASCA_BALANCO = 1.0;
    static final double CASCA_ENCOLHE = 0.65;
    static final double CASCA_POLO = 0.9;
    static final double CASCA_ACHATA = 8.0;
    static final double CASCA_INCLINA_MIN = 0.0105;
    static final double CASCA_ARO_DENTRO = 0.15;
    static final double CASCA_ARO_CAMADA_DENTRO = 0.30;

    static final double CASCA_FOLGA_CAMADA = 0.15;

    static final double CASCA_LABIO = 0.004;

    static final double CASCA_SOME_TAMPA = 0.12;

    static final double CASCA_FORA_CABELO = 1.2;

    static final double CASCA_CONTIDA_TOL = 1e-4;
    static final int CASCA_MAX_LASCAS = 600;
    static final int CASCA_MAX_ESTRELAS = 80;
    static final int CASCA_MAX_BRILHOS = 48;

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
        if (k0 <= 0.005)
            return;

        // ==== Paleta: base do preset; cada cor pode ser trocada no efeito ====
        PaletaGalaxia P0 = GALAXIA.getOrDefault(TfJson.texto(e, "paleta", "dominado"), GALAXIA_DOMINADO);
        // Each colour of the palette can be replaced from the effect.
        PaletaGalaxia P = new PaletaGalaxia(corDe(e.get("cor"), ctx, P0.miolo()),
                corDe(e.get("corMeio"), ctx, P0.meio()), corDe(e.get("corBorda"), ctx, P0.borda()),
                corDe(e.get("corPoeira"), ctx, P0.poeira()), P0.tons());
        double[][] TONS = tonsGalaxia(e, ctx, P0);
        int nT = TONS.length;

        // ==== Geometria: disco plano inclinado ====
        double Rb = clamp(parU(e, "raio", n(4.0), u), 0.5, 80) * s; // raio da nebulosa
        // Disc centre height as a fraction of h, raised with the body.
        double[] C = { 0, par(e, "centro", 0.50) * h + elevacaoCorpo(ctx), 0 }; // centro do disco (% da altura)
        double inc = clamp(par(e, "inclinacao", 18), -80, 80) * 0.017453292519943295D;
        double ru = par(e, "rumo", 0) * 0.017453292519943295D;
        // The normal tilts by "inclinacao" toward "rumo"; A is horizontal and perpendicular to it,
        // and Bv completes the frame.
        double[] N = { Math.sin(ru) * Math.sin(inc), Math.cos(inc), Math.cos(ru) * Math.sin(inc) }; // normal
        double[] A = { Math.cos(ru), 0, -Math.sin(ru) }, Bv = TfBase.V.cross(N, A); // U/V
        DiscoGalaxia D1 = new DiscoGalaxia(C, A, Bv, N); // U/V projetados sobre o disco
        // Arm count rounded and clamped to 1..6.
        double nb = clamp(roundJs(par(e, "bracos", 3)), 1, 6);
        double voltas = par(e, "voltas", 1.1), om = par(e, "giro", 0.06) * 6.283185307179586,
                sentido = par(e, "sentido", 1) < 0 ? -1 : 1;
        double esp = Math.max(0, par(e, "espessura", 0.12)); // espessura relativa ao raio
        double dens = clamp(par(e, "densidade", 1), 0.25, 2);
        double kl = clamp(par(e, "luz", 1), 0, 2);
        double nuv = clamp(par(e, "nuvem", 1), 0, 1.5); // névoa/halo volumétrico
        double poe = clamp(par(e, "poeira", 1), 0, 1.5); // faixas escuras de poeira

        // Estados: contração (encolhe e acelera o giro) → explosão (onda + riscos)
        double dC = Math.max(0.2, par(e, "contraiDur", 1.2)), tC = par(e, "contrai", 2.0) * dur;
        double pC = clamp((tl - tC) / dC, 0, 1);
        // The extra rotation during contraction grows as pC³.
        double giroC = sentido * par(e, "voltasContrai", 0.9) * 6.283185307179586 * pC * pC * pC, dE = Math.max(0.3,
                par(e, "explodeDur", 1.6)), te = tl - par(e, "explode", 2.0) * dur;
        // qE is −1 before the explosion and its 0..1 progress after.
        double qE = te >= 0 ? clamp(te / dE, 0, 1) : -1;
        // Escala do disco: encolhe ao ponto na contração e expande na explosão
        double sc = (1 - pC * pC) * (qE >= 0 ? 1 + 0.9 * eout(qE) : 1);
        double Rv = Rb * sc;
        // saída: a opacidade cai junto com a onda
        double apaga = qE >= 0 ? StrictMath.pow(1 - qE, 1.4) : 1;
        // Contração: a opacidade sobe conforme o disco encolhe e some no fim dela
        double kD = k0 * (pC > 0 ? (1 + 0.7 * pC) * (1 - ease((pC - 0.8) / 0.2)) : 1) * apaga;
        // Shared rotation phase, so all layers turn together.
        double rig = sentido * om * tl + giroC; // fase de giro compartilhada
        int sem = semente(ctx, 27162, e);
        // Galáxias grandes ganham mais partículas e maiores
        double gG = Math.min(3, Math.sqrt(Math.max(1, Rb / (8 * s))));
        // Disc layers are skipped when faded or collapsed; the core and explosion below still run.
        if (kD > 0.005 && Rv > 0.03) {

            // ===== CAMADA -1 — ESPAÇO: discos de fundo sob a galáxia =====
            double kE = clamp(parU(e, "espaco", n(0.0), u), 0, 1) * Math.min(1, kD);
            if (kE > 0.004) {
                // no chão, os discos ficam deitados logo acima do piso
                boolean chaoE = ctx.cena.noChao();
                // On the ground the background discs lie flat just above the floor.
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
                        // 47 is the draws of one cloud: 7 halo sprites with 5 draws each and 3
                        // core sprites with 4 each.
                        if (cob <= 0.004) {
                            // consome os sorteios da nuvem para manter a sequência estável
                            for (int q = 0; q < 47; q++) {
                                rn.next();
                            }
                            continue;
                        }
                        // Outer clouds blend toward two palette tones.
                        double[] corpo = TfBase.V.lerp(corGalaxia(P, Math.min(1, f)),
                                TfBase.V.lerp(tom, tom2, 0.35), ease((f - 0.22) / 0.3));
                        // Seven overlapping halos spread along the arm tangent, across it and
                        // along the normal.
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
            // Warm clusters near the centre, at f between 0.08 and 0.58.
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
            // Band segments span ±0.18 in f.
            double S = 0.18;
            for (int w = 0; w < nw; w++) {
                double base = w / nw * 6.283185307179586 + rig * 1.6;
                double[][] pts = new double[121][];
                double[] la = new double[121], aa = new double[121];
                for (int q = 0; q <= 120; q++) {
                    // Whirls wind 2.4 turns opposite to the spin over f 0.05..0.55.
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
                // Two passes per arm: a main band on the arm and a faint wider one half an arm
                // over.
                for (double[] dw : new double[][] { { 0, 0.09, 1.2 }, { 0.5, 0.03, 1.7 } }) {
                    // Seven overlapping segments per band centred at 0, 0.18, …, 1.08; points
                    // outside 0.03..1 are dropped.
                    for (int j = 0; j <= 6; j++) {
                        double desl = dw[0], aw = dw[1], ww = dw[2];
                        double fc = S * j;
                        List<double[]> pts = new ArrayList<>();
                        Lista la = new Lista(), aa = new Lista();
                        for (int q = 0; q <= 24; q++) {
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
                    // Dust lanes run 0.28 rad ahead of each arm in the spin direction.
                    double f0 = rp.entre(0.22, 0.32), f1 = rp.entre(0.85, 1), lw = rp.entre(0.8, 1.2),
                            dth = 0.28 + rp.entre(-0.06, 0.06);
                    double[][] pts = new double[41][];
                    double[] la = new double[41], aa = new double[41];
                    for (int q = 0; q <= 40; q++) {
                        double v = q / 40.0, f = f0 + (f1 - f0) * v;
                        double hw = GX_POEIRA[q];
                        pts[q] = D1.em(Rv * f, noBraco(b, f, sentido * dth, nb, rig, sentido, om, tl, voltas),
                                0.15 * esp * Rv);
                        la[q] = lw * Rv * (0.12 + 0.2 * f) * hw;
                        aa[q] = Math.min(1, 0.36 * poe * kD * hw * perfilNuvem(f));
                    }
                    fita(out, TravessiaFx.Lote.SOMBRA, pts, la, aa, P.poeira());
                }

            // Fios brilhantes ao longo dos braços
            double nf = nElementos(roundJs(par(e, "fios", 3.0) * dens), ctx);
            // Threads use the unsalted effect seed.
            TfBase.Sorteio r = TfBase.sorteio(sem);
            for (int b = 0; b < nb; b++)
                for (int j = 0; j < nf; j++) {
                    double dth = r.entre(-0.24, 0.24), dr = r.entre(-0.07, 0.07), // desvio radial do fio
                            fa = r.entre(0.04, 0.32), fb = r.entre(0.55, 0.85), dz = r.entre(-1, 1) * 0.6 * esp * Rv,
                            ph = r.next() * 6.283185307179586;
                    // Half the threads also get a diffuse halo.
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
                // Each arc has its own period; c counts its cycles and x is the phase inside the
                // current one.
                double per = ra.entre(2.8, 5.5), ph = ra.next(), c = Math.floor(tl / per + ph),
                        x = tl / per + ph - c;
                double vida = StrictMath.pow(Math.sin(Math.PI * x), 0.8);
                if (vida <= 0.01)
                    continue;
                // A new geometry per cycle, so each arc reappears elsewhere.
                TfBase.Sorteio rq = sorteioItem(sem, 3000 + i, int32(c));
                double f = 0.10 + 0.88 * Math.sqrt(rq.next()), th0 = rq.next() * 6.283185307179586,
                        len = rq.entre(0.35, 1.0) * (1 + 2.2 * pC), // alonga ao contrair
                        dz = rq.entre(-1, 1) * esp * Rv * (1 - 0.5 * f);
                double thc = th0 + sentido * om * giroNoRaio(f) * tl + giroC * (1 + 0.5 * (1 - f)); // cabeça do arco
                double lw = 0.010 * Rv + 0.016 * s;
                int mA = 18;
                double[][] pts = new double[mA + 1][];
                double[] aa = new double[mA + 1], ag = new double[mA + 1], an = new double[mA + 1];
                for (int q = 0; q <= mA; q++) {
                    double v = q / 18.0;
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
            // Large galaxies draw extra motes beyond nm; the extras fade with vis. With nm 100 and
            // gG 2, mote 190 has vis = (200 − 190)/15 ≈ 0.67.
            double nmT = Math.ceil(nm * gG);
            TfBase.Sorteio rm = TfBase.sorteio(TfBase.semear(sem, 91));
            for (int i = 0; i < nmT; i++) {
                double f = 0.05 + 1.15 * Math.sqrt(rm.next()), th0 = rm.next() * 6.283185307179586;
                double dz = rm.entre(-1, 1) * esp * Rv * (2.2 - 0.9 * Math.min(1, f)), ph = rm.next() * 6.283185307179586;
                double tm = rm.entre(0.025, 0.06) * s * Math.sqrt(gG),
                        vis = i < nm ? 1 : clamp((nm * gG - i) / Math.max(1, 0.15 * nm), 0, 1); // só as extras somem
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
                // Extra stars fade the same way as motes.
                double tm = rs.entre(0.3, 0.6) * s * gG,
                        vis = i < ns ? 1 : clamp((ns * gG - i) / Math.max(1, 0.15 * ns), 0, 1);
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
        // The core brightens up to 2.1× as contraction advances.
        double kM = k0 * kl * (pC > 0 ? 1 + 1.1 * ease(pC) : 1) * kAbs * apaga;
        if (kM > 0.005) {
            // Core size shrinks with the disc and is divided by gG² so big galaxies are not
            // dominated by it.
            double T = Rb * Math.max(0.3, sc) / (gG * gG);
            sprite(out, TravessiaFx.Lote.BRILHO, C, 0.30 * T, P.miolo(), Math.min(1, 0.85 * kM));
            sprite(out, TravessiaFx.Lote.BRILHO, C, 0.62 * T, corGalaxia(P, 0.12), Math.min(1, 0.45 * kM));
            sprite(out, TravessiaFx.Lote.BRILHO, C, 1.10 * T, corGalaxia(P, 0.35), Math.min(1, 0.15 * kM));
            sprite(out, TravessiaFx.Lote.BRILHO, C, 1.80 * T, TfBase.V.lerp(corGalaxia(P, 0.7), TONS[0], 0.5),
                    Math.min(1, 0.055 * kM));
        }

        // ===== CAMADA 3 — EXPLOSÃO: clarão + onda + remanescentes + riscos =====
        if (qE >= 0 && qE < 1) {
            double oc = ctx.ocultarClaroes() ? 0.3 : 1;
            // clarão inicial
            if (te < 0.22) {
                // The flash rises over 0.05 s and falls to zero by 0.22 s.
                double cl = (te < 0.05 ? te / 0.05 : 1 - (te - 0.05) / 0.17) * fz * oc;
                sprite(out, TravessiaFx.Lote.BRILHO, C, 2.4 * Rb, TfBase.V.lerp(P.miolo(), BRANCO, 0.5),
                        Math.min(1, 0.85 * cl));
                sprite(out, TravessiaFx.Lote.BRILHO, C, 1.1 * Rb, BRANCO, Math.min(1, 0.9 * cl));
            }
            // The shock ring grows from 0.15 to 2.25 times the base radius.
            double rE = Rb * (0.15 + 2.1 * eout(qE));
            double fd = StrictMath.pow(1 - qE, 1.3);
            int mR = 64;
            double[][] pr = new double[mR][];
            for (int i = 0; i < mR; i++) {
                pr[i] = D1.em(rE, i / (double) mR * 6.283185307179586, 0);
            }
            out.add(new TravessiaFx.Fita(TravessiaFx.Lote.GLOW, pr, cheio(mR, 0.35 * Rb * (0.6 + qE)),
                    cheio(mR, Math.min(1, 0.4 * fd * fz)), TfBase.V.lerp(P.meio(), P.borda(), qE), true));
            out.add(new TravessiaFx.Fita(TravessiaFx.Lote.NUCLEO, pr, cheio(mR, 0.04 * Rb * (1 + qE)),
                    cheio(mR, Math.min(1, 0.7 * fd * fd * fz)), TfBase.V.lerp(P.miolo(), P.meio(), qE), true));
            // nuvens remanescentes lançadas para fora
            double nE = nElementos(roundJs(22 * nuv * dens), ctx);
            // Remnant clouds fade as (1 − qE)^0.9 and turn slightly.
            double fdN = StrictMath.pow(1 - qE, 0.9), gE = sentido * 0.6 * eout(qE);
            TfBase.Sorteio rn2 = TfBase.sorteio(TfBase.semear(sem, 0x133));
            for (int i = 0; i < nE; i++) {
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
                // Streak directions follow a Fibonacci sphere in the disc's own frame.
                double y = 1 - 2 * (i + 0.5) / nr, ry = Math.sqrt(Math.max(0, 1 - y * y)),
                        ph = OURO * i + rr.entre(-0.3, 0.3), vel = rr.entre(0.7, 1.15);
                double L = Rb * (0.25 + 0.55 * (1 - qE)) * rr.entre(0.6, 1.2);
                double[] d = TfBase.V.add(
                        TfBase.V.add(TfBase.V.mul(A, Math.cos(ph) * ry), TfBase.V.mul(N, y)),
                        TfBase.V.mul(Bv, Math.sin(ph) * ry));
                double r0 = Rb * (0.10 + 1.7 * eout(qE) * vel);
                double[] p0 = TfBase.V.add(C, TfBase.V.mul(d, r0)), p1 = TfBase.V.add(C, TfBase.V.mul(d, r0 + L));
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

    /**
     * Angle on arm b at radius f: the arm's base, the shared spin, extra spin for inner parts, the
     * spiral wind −voltas·2π·f and an offset.
     */
    static double noBraco(double b, double f, double dth, double nb, double rig, double sentido, double om, double tl, double voltas) {
        return b / nb * 6.283185307179586 + rig + sentido * om * (giroNoRaio(f) - 1) * tl * 0.5
                - sentido * voltas * 6.283185307179586 * f + dth;
    }

    /**
     * Rim ribbon layers as {width factor, alpha}.
     */
    static final double[][] ARO_CAMADAS = {{1.6, 0.5}};

    /**
     * Four side normals in a box's (x, z) frame: +z, −z, +x, −x.
     */
    static final double[][] LADOS_CASCA = {{0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}};
    /**
     * Default crack colour for the shell.
     */
    static final double[] RACHA_PADRAO = {1.0, 0.56, 0.82};

    /**
     * Oriented body box: axis ends b and t, unit side axes ex and ez, half sizes hx and hz, part
     * type, head flag, and margin fora (NaN means use the effect's default).
     */
    record CaixaCasca(double[] b, double[] t, double[] ex, double[] ez, double hx, double hz,
                      String tipo, boolean cabeca, double fora) {
        CaixaCasca(double[] b, double[] t, double[] ex, double[] ez, double hx, double hz, String tipo, boolean cabeca) {
            this(b, t, ex, ez, hx, hz, tipo, cabeca, Double.NaN);
        }
    }

    static CaixaCasca caixaOrientada(double[] b, double[] t, double hx, double hz, String tipo) {
        // The box axis runs from b to t.
        double[] w = TfBase.V.norm(TfBase.V.sub(t, b));
        // ex is world X with its component along the axis removed, then normalised; ez completes
        // the frame.
        double[] ex = TfBase.V.norm(TfBase.V.sub(new double[]{1, 0, 0}, TfBase.V.mul(w, w[0])));
        return new CaixaCasca(b, t, ex, TfBase.V.norm(TfBase.V.cross(ex, w)), hx, hz, tipo, "cabeca".equals(tipo));
    }

    static boolean semCabeca(JsonObject e) {
        JsonElement c = TfJson.get(e, "cabeca");
        // The head is omitted only for an explicit boolean false.
        return c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isBoolean() && !c.getAsBoolean();
    }

    static boolean cabecaEstoura(JsonObject e) {
        JsonElement c = TfJson.get(e, "cabeca");
        // The head bursts only for the exact string "estoura".
        return c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isString()
                && "estoura".equals(c.getAsString());
    }

    /**
     * True when all eight corners of B lie inside A, with a small tolerance.
     */
    static boolean caixaContida(TransformacaoCenas.CuboCorpo B, TransformacaoCenas.CuboCorpo A) {
        double[][] ea = {A.x(), A.y(), A.z()};
        double[] la = {TfBase.V.len(ea[0]), TfBase.V.len(ea[1]), TfBase.V.len(ea[2])};
        double[] bc = B.c(), bx = B.x(), by = B.y(), bz = B.z(), ac = A.c();
        for (int a = -1; a <= 1; a += 2) for (int b = -1; b <= 1; b += 2) for (int c = -1; c <= 1; c += 2) {
            double d0 = bc[0] + bx[0] * a + by[0] * b + bz[0] * c - ac[0];
            double d1 = bc[1] + bx[1] * a + by[1] * b + bz[1] * c - ac[1];
            double d2 = bc[2] + bx[2] * a + by[2] * b + bz[2] * c - ac[2];
            for (int x = 0; x < 3; x++) {
                double[] e = ea[x];
                double l = la[x];
                // A's axis vectors are half extents, not unit; since d·e = (projection)·l,
                // comparing with l·(l + 1e-4) tests the projection against l + 1e-4.
                if (!(Math.abs(d0 * e[0] + d1 * e[1] + d2 * e[2]) <= l * (l + 1E-4))) return false;
            }
        }
        return true;
    }

    static boolean temVolume(TransformacaoCenas.CuboCorpo F) {
        // A box with any near-zero axis is flat and is not used.
        return TfBase.V.len(F.y()) > 1E-4 && TfBase.V.len(F.x()) > 1E-4 && TfBase.V.len(F.z()) > 1E-4;
    }

    private record MemoFoto(java.util.List<TransformacaoCenas.CuboCorpo> foto, boolean low,
                            double fora, java.util.List<CaixaCasca> caixas) {}
    /**
     * One memo shared by all threads; volatile so a reader sees a fully built entry.
     */
    private static volatile MemoFoto memoFoto;

    /** Caixas da foto, guardadas para o último pedido igual; em low o cabelo fica de fora. */
    static java.util.List<CaixaCasca> caixasDaFotoMemo(java.util.List<TransformacaoCenas.CuboCorpo> foto, boolean low, double fora) {
        MemoFoto m = memoFoto;
        // A cache hit needs the same list object, the same quality flag and a bit-identical
        // margin.
        if (m == null || m.foto() != foto || m.low() != low || Double.doubleToRawLongBits(m.fora()) != Double.doubleToRawLongBits(fora)) {
            java.util.List<TransformacaoCenas.CuboCorpo> f = foto;
            if (low) {
                f = new java.util.ArrayList<>();
                // In low quality hair parts are left out.
                for (var F : foto) if (!"cabelo".equals(F.p())) f.add(F);
            }
            memoFoto = m = new MemoFoto(foto, low, fora, java.util.Collections.unmodifiableList(caixasDaFoto(f, fora)));
        }
        // A mutable copy is returned because callers remove boxes from it.
        return new java.util.ArrayList<>(m.caixas());
    }

    /**
     * Caixas orientadas a partir das partes da foto. Uma parte inteira dentro de outra da mesma parte
     * (ou cabelo dentro da cabeça) fica de fora; uma parte que contém outra recebe folga menor.
     */
    static java.util.List<CaixaCasca> caixasDaFoto(java.util.List<TransformacaoCenas.CuboCorpo> foto, double fora) {
        java.util.List<CaixaCasca> out = new java.util.ArrayList<>();
        int N = foto.size();
        boolean[] vol = new boolean[N];
        java.util.HashMap<String, java.util.List<Integer>> grupos = new java.util.HashMap<>();
        for (int j = 0; j < N; j++) {
            vol[j] = temVolume(foto.get(j));
            // Box indices grouped by part name.
            grupos.computeIfAbsent(foto.get(j).p(), x -> new java.util.ArrayList<>()).add(j);
        }
        java.util.List<Integer> cabecas = grupos.getOrDefault("cabeca", java.util.List.of());
        for (int i = 0; i < foto.size(); i++) {
            var F = foto.get(i);
            double L = TfBase.V.len(F.y()), hx = TfBase.V.len(F.x()), hz = TfBase.V.len(F.z());
            // Flat boxes are skipped.
            if (!(L > 1E-4 && hx > 1E-4 && hz > 1E-4)) continue;
            boolean fio = "cabelo".equals(F.p());
            boolean contida = false;
            java.util.List<Integer> mesma = grupos.get(F.p());
            // Hair is tested against heads; other parts against boxes of the same part.
            java.util.List<Integer> cand = fio ? cabecas : mesma;
            for (int c = 0; c < cand.size() && !contida; c++) {
                int j = cand.get(c);
                if (j == i || !vol[j]) continue;
                var G = foto.get(j);
                // caixas iguais: fica só a primeira
                contida = caixaContida(F, G) && (fio || j <= i || !caixaContida(G, F));
            }
            if (contida) continue;
            double infl = 0;
            // infl is the smallest gap to a box F contains; the margin shrinks by it, to no less
            // than 15%. With margin 0.035 and a 0.01 gap, 0.025.
            if (!fio) for (int c = 0; c < mesma.size(); c++) {
                int j = mesma.get(c);
                if (j == i || !vol[j]) continue;
                var G = foto.get(j);
                if (!caixaContida(G, F)) continue;
                infl = Math.max(infl, Math.min(hx - TfBase.V.len(G.x()),
                        Math.min(L - TfBase.V.len(G.y()), hz - TfBase.V.len(G.z()))));
            }
            // Hair gets 1.2× the margin.
            double fK = fio ? fora * 1.2
                    : infl > 0 ? Math.max(fora - infl, fora * 0.15)
                    : fora;
            double[] w = TfBase.V.mul(F.y(), 1 / L);
            double[] ex = TfBase.V.norm(TfBase.V.sub(F.x(), TfBase.V.mul(w, TfBase.V.dot(F.x(), w))));
            // F.y is the half-length axis, so the ends lie L + margin from the centre on both
            // sides.
            double[] ext = TfBase.V.mul(w, L + fK);
            out.add(new CaixaCasca(TfBase.V.sub(F.c(), ext), TfBase.V.add(F.c(), ext),
                    ex, TfBase.V.norm(TfBase.V.cross(ex, w)), hx, hz, F.p(), "cabeca".equals(F.p()) || fio, fK));
        }
        return out;
    }

    static java.util.List<CaixaCasca> caixasCasca(JsonObject e, Ctx ctx) {
        TransformacaoCenas.Ancoras an0 = ctx.cena.ancoras();
        // Uses the scene's body boxes when allowed and available; otherwise builds a simple body
        // in units of h/32.
        if (parV(e, "foto", true) && an0 != null && an0.corpo() != null && !an0.corpo().isEmpty()) {
            java.util.List<CaixaCasca> cx = caixasDaFotoMemo(an0.corpo(), ctx.low(), par(e, "fora", 0.035) * escala(ctx));
            if (semCabeca(e)) cx.removeIf(CaixaCasca::cabeca);
            return cx;
        }
        double h = alturaCorpo(ctx);
        double px = h / 32.0;
        double dy = elevacaoCorpo(ctx);
        // "pernas" spreads the legs by that angle in degrees.
        double pa = par(e, "pernas", 0.0) * 0.017453292519943295;
        TransformacaoCenas.Ancoras an = parV(e, "maos", true) ? an0 : null;
        double[] maoD = an != null ? an.maoD() : null, maoE = an != null ? an.maoE() : null;
        java.util.List<CaixaCasca> out = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) { // pernas: do pé até o quadril
            double sx = i == 0 ? 1 : -1;
            out.add(caixaOrientada(new double[]{sx * (2 + 12 * Math.sin(pa)) * px, (12 - 12 * Math.cos(pa)) * px + dy, 0},
                    new double[]{sx * 2 * px, 12 * px + dy, 0}, 2 * px, 2 * px, "perna"));
        }
        out.add(caixaOrientada(new double[]{0, 12 * px + dy, 0}, new double[]{0, 24 * px + dy, 0}, 4 * px, 2 * px, "tronco"));
        for (int i = 0; i < 2; i++) { // braços: do ombro até a mão, se ela estiver baixa
            double sx = i == 0 ? 1 : -1;
            double[] m = i == 0 ? maoD : maoE;
            double[] t = {sx * 6 * px, 24 * px + dy, 0};
            // An arm ends just past the hand when the hand is below 20 units; otherwise it hangs
            // straight down.
            double[] b = m != null && m[1] < 20 * px + dy
                    ? TfBase.V.add(m, TfBase.V.mul(TfBase.V.norm(TfBase.V.sub(m, t)), 2 * px))
                    : new double[]{sx * 6 * px, 12 * px + dy, 0};
            out.add(caixaOrientada(b, t, 2 * px, 2 * px, "braco"));
        }
        if (!semCabeca(e)) {
            // Head size in units, at least 4 tall and 2 wide.
            double ca = Math.max(4, par(e, "cabecaAlto", 8));
            double cl = Math.max(2, par(e, "cabecaLargo", 4));
            out.add(caixaOrientada(new double[]{0, 24 * px + dy, 0}, new double[]{0, (24 + ca) * px + dy, 0},
                    cl * px, cl * px, "cabeca"));
        }
        return out;
    }

    /**
     * Flattened ellipsoid used near the poles: radii, arc-length scale Lth along latitude and
     * horizontal radius rp.
     */
    record Elipsoide(double Rh, double Rv, double Lth, double rp) {}
    /**
     * Local frame: azimuth and latitude angles, east and north tangent vectors, and the ellipsoid
     * (null means a sphere).
     */
    record QuadroCasca(double phv, double thv, double[] leste, double[] norte, Elipsoide E) {}

    /**
     * Without a radius the frame is always spherical.
     */
    static QuadroCasca quadroCasca(double[] n) { return quadroCasca(n, Double.NaN); }

    /** Perto dos polos, com RB dado, o quadro vem de um elipsoide achatado (Rh = 8·Rv). */
    static QuadroCasca quadroCasca(double[] n, double RB) {
        // Near the poles a sphere frame would pinch, so a flattened ellipsoid (Rh = 8·Rv) is used
        // whose surface normal matches n: the angle from the pole (at least 0.0105) gives the
        // latitude as atan(1/(8·tan al)).
        if (!Double.isNaN(RB) && Math.abs(n[1]) > 0.9) {
            double hz = TfBase.hypot(n[0], n[2]);
            double al = Math.max(0.0105, Math.atan2(hz, Math.abs(n[1]))); // ângulo fora do polo
            double K = 8.0, Rv = RB, Rh = K * Rv, phv = hz > 1e-12 ? Math.atan2(n[0], n[2]) : 0;
            double thv = (n[1] >= 0 ? 1 : -1) * Math.atan(1 / (K * Math.tan(al)));
            double sp = Math.sin(phv), cp = Math.cos(phv), st = Math.sin(thv), ct = Math.cos(thv);
            // Lth converts a north distance to a latitude step; rp converts an east distance to an
            // azimuth step.
            double Lth = TfBase.hypot(Rh * st, Rv * ct);
            return new QuadroCasca(phv, thv,
                    new double[]{cp, 0, -sp},
                    new double[]{-Rh * st * sp / Lth, Rv * ct / Lth, -Rh * st * cp / Lth},
                    new Elipsoide(Rh, Rv, Lth, Rh * ct));
        }
        // Away from the poles: azimuth and latitude of n on a sphere.
        double phv = Math.atan2(n[0], n[2]), thv = Math.asin(clamp(n[1], -1, 1));
        double sp = Math.sin(phv), cp = Math.cos(phv), st = Math.sin(thv), ct = Math.cos(thv);
        return new QuadroCasca(phv, thv, new double[]{cp, 0, -sp}, new double[]{-st * sp, ct, -st * cp}, null);
    }

    /** Uma placa de quatro cantos (x, y no plano tangente) sobre a esfera de raio RB ou sobre o elipsoide E. */
    static void placaChapada(java.util.List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] P, double phv, double thv,
                             double[] cantos, double RB, double[] cor, double[] luz, double brilho, double alfa,
                             Elipsoide E) {
        // The ellipsoid is placed so its surface at (phv, thv) passes through P.
        if (E != null) {
            double ct = Math.cos(thv), st = Math.sin(thv), sp = Math.sin(phv), cp = Math.cos(phv);
            out.add(new TravessiaFx.Placa(lote,
                    new double[]{P[0] - sp * ct * E.Rh(), P[1] - st * E.Rv(), P[2] - cp * ct * E.Rh()},
                    new double[]{E.Rh(), E.Rv()},
                    new double[]{thv + cantos[1] / E.Lth(), thv + cantos[5] / E.Lth()},
                    new double[]{0, 0, 0, 0},
                    new double[]{phv + cantos[0] / E.rp(), phv + cantos[2] / E.rp(),
                            phv + cantos[4] / E.rp(), phv + cantos[6] / E.rp()},
                    1.0, new double[]{0, 0}, 0.0, new double[]{0, 0},
                    cor, luz, clamp(brilho, 0, 1), alfa));
            return;
        }
        // On the sphere the centre lies RB behind P along the normal; with a large RB the plate is
        // nearly flat.
        double[] nv = {Math.sin(phv) * Math.cos(thv), Math.sin(thv), Math.cos(phv) * Math.cos(thv)};
        // The cosine is floored at 0.2 so azimuth steps stay bounded near the poles.
        double cth = Math.max(0.2, Math.cos(thv));
        out.add(new TravessiaFx.Placa(lote, TfBase.V.sub(P, TfBase.V.mul(nv, RB)),
                new double[]{RB, RB},
                new double[]{thv + Math.asin(cantos[1] / RB), thv + Math.asin(cantos[5] / RB)},
                new double[]{0, 0, 0, 0},
                new double[]{phv + cantos[0] / (RB * cth), phv + cantos[2] / (RB * cth),
                        phv + cantos[4] / (RB * cth), phv + cantos[6] / (RB * cth)},
                1.0, new double[]{0, 0}, 0.0, new double[]{0, 0},
                cor, luz, clamp(brilho, 0, 1), alfa));
    }

    /** Corta as arestas do polígono pela linha y e devolve o intervalo {min, max} em x. */
    static double[] secaoCasca(double[][] pts, double y) {
        // Intersects the horizontal line y with every edge; vertices within 1e-9 count. No hit
        // leaves [+∞, −∞].
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < pts.length; i++) {
            double[] p = pts[i], q = pts[(i + 1) % pts.length];
            double y0 = Math.min(p[1], q[1]), y1 = Math.max(p[1], q[1]);
            if (y < y0 - 1e-9 || y > y1 + 1e-9) continue;
            if (y1 - y0 < 1e-9) {                       // aresta horizontal
                lo = Math.min(lo, Math.min(p[0], q[0]));
                hi = Math.max(hi, Math.max(p[0], q[0]));
            } else {
                double a = p[0] + (q[0] - p[0]) * (y - p[1]) / (q[1] - p[1]);
                lo = Math.min(lo, a); hi = Math.max(hi, a);
            }
        }
        return new double[]{lo, hi};
    }

    /** Fatia estreita demais ganha uma largura mínima em torno do meio. */
    static double[] abreFatia(double[] x) {
        // Slices narrower than 2e-5 are widened to 2e-5 around their middle.
        return x[1] - x[0] < 2e-5 ? new double[]{(x[0] + x[1]) / 2 - 1e-5, (x[0] + x[1]) / 2 + 1e-5} : x;
    }

    /** Fatia o polígono em faixas entre os y distintos dos vértices e emite uma placa por faixa. */
    static void poligonoCasca(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] P, double phv, double thv,
                              double[][] pts, double RB, double[] cor, double[] luz, double brilho, double alfa,
                              Elipsoide E) {
        // Cuts the polygon at every distinct vertex height (merged within 1e-7); between two cuts
        // the section of a convex polygon is a trapezoid, emitted as one plate.
        double[] ys = new double[pts.length];
        for (int i = 0; i < pts.length; i++) ys[i] = pts[i][1];
        Arrays.sort(ys);
        Lista cortes = new Lista();
        double ult = Double.NaN;
        int nc = 0;
        for (double y : ys) {
            if (nc == 0 || y - ult > 1e-7) {
                cortes.add(y);
                ult = y;
                nc++;
            }
        }
        double[] c = cortes.array();
        if (c.length < 2) return;
        double[] s0 = abreFatia(secaoCasca(pts, c[0]));
        for (int k = 0; k + 1 < c.length; k++) {
            double[] s1 = abreFatia(secaoCasca(pts, c[k + 1]));
            placaChapada(out, lote, P, phv, thv,
                    new double[]{s0[0], c[k], s0[1], c[k], s1[0], c[k + 1], s1[1], c[k + 1]},
                    RB, cor, luz, brilho, alfa, E);
            s0 = s1;
        }
    }

    /** Recorta o polígono ao semiplano (p − m)·d ≤ 0; o ponto onde a aresta sai recebe rot como terceiro valor. */
    static List<double[]> cortaCasca(List<double[]> pol, double mx, double my, double dx, double dy, int rot) {
        // One-plane clip: kept vertices stay, and points where edges cross the plane are added.
        List<double[]> out = new ArrayList<>();
        for (int k = 0; k < pol.size(); k++) {
            double[] A = pol.get(k);
            double[] Bv = pol.get((k + 1) % pol.size());
            double fa = (A[0] - mx) * dx + (A[1] - my) * dy;
            double fb = (Bv[0] - mx) * dx + (Bv[1] - my) * dy;
            if (fa <= 0) {
                out.add(A);
                if (fb > 0) {
                    double t = fa / (fa - fb);
                    // The exit point starts an edge along the cut, so it is tagged with the
                    // neighbour rot.
                    out.add(new double[]{A[0] + (Bv[0] - A[0]) * t, A[1] + (Bv[1] - A[1]) * t, rot});
                }
            } else if (fb <= 0) {
                double t = fa / (fa - fb);
                // The entry point continues along the original edge, so it keeps that edge's tag.
                out.add(new double[]{A[0] + (Bv[0] - A[0]) * t, A[1] + (Bv[1] - A[1]) * t, A[2]});
            }
        }
        return out;
    }

    /** Polígono em vetores paralelos (x, y, rot) com espaço de trabalho f. */
    static final class CelulaCasca {
        double[] x = new double[32];
        double[] y = new double[32];
        double[] r = new double[32];
        double[] f = new double[32];

        void cabe(int n) {
            if (x.length < n) {
                int c = Math.max(n, 2 * x.length);
                x = Arrays.copyOf(x, c);
                y = Arrays.copyOf(y, c);
                r = Arrays.copyOf(r, c);
                // f is scratch space, so it is reallocated without copying.
                f = new double[c];
            }
        }
    }

    /** Como cortaCasca, de A para B; devolve o número de vértices em B, ou -1 se nada foi cortado. */
    static int cortaCascaV(CelulaCasca A, int n, CelulaCasca B, double mx, double my, double dx, double dy, int rot) {
        // Returns −1 when no vertex is on the cut side, so the caller keeps A without copying;
        // r[v] tags the edge from vertex v (−1..−4 are the rectangle sides).
        double[] ax = A.x, ay = A.y, ar = A.r, af = A.f;
        double[] bx = B.x, by = B.y, br = B.r;
        boolean corta = false;
        for (int k = 0; k < n; k++) {
            double f = (ax[k] - mx) * dx + (ay[k] - my) * dy;
            af[k] = f;
            if (!(f <= 0)) corta = true;
        }
        if (!corta) return -1;
        int m = 0;
        for (int k = 0; k < n; k++) {
            int k1 = k + 1 == n ? 0 : k + 1;
            double fa = af[k], fb = af[k1];
            if (fa <= 0) {
                bx[m] = ax[k];
                by[m] = ay[k];
                br[m] = ar[k];
                m++;
                if (fb > 0) {
                    double t = fa / (fa - fb);
                    bx[m] = ax[k] + (ax[k1] - ax[k]) * t;
                    by[m] = ay[k] + (ay[k1] - ay[k]) * t;
                    br[m] = rot;
                    m++;
                }
            } else if (fb <= 0) {
                double t = fa / (fa - fb);
                bx[m] = ax[k] + (ax[k1] - ax[k]) * t;
                by[m] = ay[k] + (ay[k1] - ay[k]) * t;
                br[m] = ar[k];
                m++;
            }
        }
        return m;
    }

    // Clips cell k against its grid neighbours and checks whether its whole height range
    // falls outside the burst's time window.
    static boolean foraDoEstouro(CelulaCasca C, CelulaCasca D1, double[] sx, double[] sy, int k, int ik, int jk, int nu,
            int nw, double W, double L, double[] bF, double[] Ew, double[] nrm, double hn, double[] ev, double hw,
            double dy, double h, JsonElement dK, double espalha, double r, double dur, double tl, double voo) {
        if (h > 0.0 && dur > 0.0 && L > 0.0) {
            C.x[0] = 0.0;
            C.y[0] = 0.0;
            C.r[0] = -1.0;
            C.x[1] = W;
            C.y[1] = 0.0;
            C.r[1] = -2.0;
            C.x[2] = W;
            C.y[2] = L;
            C.r[2] = -3.0;
            C.x[3] = 0.0;
            C.y[3] = L;
            C.r[3] = -4.0;
            int n = 4;
            // Neighbour indices below, above, left and right; −1 where outside the grid.
            int[] viz = {jk > 0 ? k - nu : -1, jk < nw - 1 ? k + nu : -1, ik > 0 ? k - 1 : -1, ik < nu - 1 ? k + 1 : -1};
            for (int o : viz) {
                if (o >= 0) {
                    D1.cabe(2 * n);
                    int nn = cortaCascaV(C, n, D1, (sx[k] + sx[o]) / 2.0, (sy[k] + sy[o]) / 2.0, sx[o] - sx[k],
                            sy[o] - sy[k], o);
                    if (nn >= 0) {
                        n = nn;
                        CelulaCasca t = C;
                        C = D1;
                        D1 = t;
                    }
                    // A collapsed polygon returns false, so the cell is not skipped.
                    if (n < 3) {
                        return false;
                    }
                }
            }
            double x0 = Double.POSITIVE_INFINITY;
            double x1 = Double.NEGATIVE_INFINITY;
            double y0 = x0;
            double y1 = x1;
            for (int v = 0; v < n; v++) {
                x0 = Math.min(x0, C.x[v]);
                x1 = Math.max(x1, C.x[v]);
                y0 = Math.min(y0, C.y[v]);
                y1 = Math.max(y1, C.y[v]);
            }
            double eps = 1e-09 * (W + L + 1.0);
            x0 -= eps;
            x1 += eps;
            y0 -= eps;
            y1 += eps;
            double mLo = Double.POSITIVE_INFINITY;
            double mHi = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < 4; c++) {
                double x = (c & 1) == 0 ? x0 : x1;
                double y = (c & 2) == 0 ? y0 : y1;
                // Only the 3D height of each corner is needed.
                double py = bF[1] + Ew[1] * (y / L) + nrm[1] * hn + ev[1] * (x - hw);
                mLo = Math.min(mLo, py);
                mHi = Math.max(mHi, py);
            }
            double em = 1e-09 * (1.0 + Math.abs(mLo) + Math.abs(mHi));
            double q0 = clamp((mLo - em - dy) / h, 0.0, 1.0);
            double q1 = clamp((mHi + em - dy) / h, 0.0, 1.0);
            // Range of launch fractions over that height range.
            double[] V = faixaU(dK, q0, q1);
            if (V == null) {
                return false;
            }
            double trLo = (V[0] + espalha * r) * dur;
            double trHi = (V[1] + espalha * r) * dur;
            double d = 1e-07 * (1.0 + Math.abs(trLo) + Math.abs(trHi) + Math.abs(tl));
            double tauLo = tl - trHi;
            double tauHi = tl - trLo;
            // Skip when every launch is in the future or every flight is over.
            return tauHi < -d || tauLo >= voo + d;
        }
        return false;
    }

    // Range of values the curve takes over [q0, q1], slightly widened; null if the curve is invalid.
    static double[] faixaU(JsonElement v, double q0, double q1) {
        double hi;
        double lo;
        if (!v.isJsonArray()) {
            lo = hi = TfJson.numero(v);
        } else {
            CurvaU[] cs = CURVAS_U.get();
            int hh = System.identityHashCode(v) & cs.length - 1;
            CurvaU c = cs[hh];
            if (c == null || c.v() != v) {
                double[] a = TfJson.vetor(v);
                cs[hh] = c = new CurvaU(v, a, a.length == 2 ? null : TfBase.curva(a));
            }
            double[] a = c.a();
            if (a.length == 2) {
                double e0 = a[0] + (a[1] - a[0]) * ease(q0);
                double e1 = a[0] + (a[1] - a[0]) * ease(q1);
                lo = Math.min(e0, e1);
                hi = Math.max(e0, e1);
            } else {
                double[][] kk = c.k();
                // Keyframes must be finite and strictly increasing by at least 1e-6; otherwise
                // null.
                if (kk.length < 1) {
                    return null;
                }
                for (int i = 0; i < kk.length; i++) {
                    if (!Double.isFinite(kk[i][0]) || !Double.isFinite(kk[i][1])) {
                        return null;
                    }
                    if (i > 0 && !(kk[i][0] - kk[i - 1][0] >= 1e-06)) {
                        return null;
                    }
                }
                double e0 = TfBase.amostra(kk, q0);
                double e1 = TfBase.amostra(kk, q1);
                lo = Math.min(e0, e1);
                hi = Math.max(e0, e1);
                for (double[] p : kk) {
                    if (p[0] > q0 && p[0] < q1) {
                        lo = Math.min(lo, p[1]);
                        hi = Math.max(hi, p[1]);
                    }
                }
            }
        }
        if (Double.isFinite(lo) && Double.isFinite(hi)) {
            double f = 1e-09 * (1.0 + Math.abs(lo) + Math.abs(hi));
            return new double[]{lo - f, hi + f};
        }
        return null;
    }

    // Rotates v by angle g around the unit axis k (Rodrigues' formula).
    static double[] giraCasca(double[] v, double[] k, double g) {
        double c = Math.cos(g);
        double s = Math.sin(g);
        double kv = TfBase.V.dot(k, v);
        double[] kx = TfBase.V.cross(k, v);
        return new double[]{v[0] * c + kx[0] * s + k[0] * kv * (1.0 - c), v[1] * c + kx[1] * s + k[1] * kv * (1.0 - c),
                v[2] * c + kx[2] * s + k[2] * kv * (1.0 - c)};
    }

    /**
     * Polygon area by the shoelace formula.
     */
    static double areaCasca(double[][] p) {
        double a = 0.0;
        for (int i = 0; i < p.length; i++) {
            double[] q = p[i];
            double[] r = p[(i + 1) % p.length];
            a += q[0] * r[1] - r[0] * q[1];
        }
        return Math.abs(a) / 2.0;
    }

    // Splits the polygon into n shards, always cutting the largest one.
    static List<double[][]> lascasCasca(double[][] pts, int n, TfBase.Sorteio rl) {
        List<double[][]> lista = new ArrayList<>();
        lista.add(pts);
        divide: while (lista.size() < n) {
            int im = 0;
            for (int i = 1; i < lista.size(); i++) {
                // The largest piece is found with a tiny tolerance, so ties keep the earlier one.
                if (areaCasca(lista.get(i)) > areaCasca(lista.get(im)) * 1.000000001) {
                    im = i;
                }
            }
            double[][] p = lista.get(im);
            int L = p.length;
            if (L >= 4) {
                // A polygon of four or more vertices splits along the diagonal from a random
                // vertex v to the opposite one; a square with v = 1 splits into p1-p2-p3 and
                // p3-p0-p1.
                int v = (int) Math.min(L - 1, Math.floor(rl.next() * L));
                int w = (v + L / 2) % L;
                List<double[]> A = new ArrayList<>();
                List<double[]> Bp = new ArrayList<>();
                int k = v;
                while (true) {
                    A.add(p[k]);
                    if (k == w) {
                        int k1 = w;
                        while (true) {
                            Bp.add(p[k1]);
                            if (k1 == v) {
                                lista.remove(im);
                                lista.add(im, A.toArray(new double[0][]));
                                lista.add(im + 1, Bp.toArray(new double[0][]));
                                continue divide;
                            }
                            k1 = (k1 + 1) % L;
                        }
                    }
                    k = (k + 1) % L;
                }
            }
            // Pieces with fewer than four vertices are treated as triangles and split from a
            // vertex to a point 35–65% along the opposite side.
            int v = (int) Math.min(2.0, Math.floor(rl.next() * 3.0));
            double[] a = p[v];
            double[] b = p[(v + 1) % 3];
            double[] c = p[(v + 2) % 3];
            double f = rl.entre(0.35, 0.65);
            double[] m = {b[0] + (c[0] - b[0]) * f, b[1] + (c[1] - b[1]) * f};
            lista.remove(im);
            lista.add(im, new double[][]{a, b, m});
            lista.add(im + 1, new double[][]{a, m, c});
        }
        return lista;
    }

    static void tampaCasca(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] c, double[] a, double[] b,
            double[] n, double la, double lb, double tr, double tl, double RB, double[] cor, double[] luz, double br,
            double alfa, double cresce) {
        // End cap of a box: full size until its launch time tr, shrinking to nothing over 0.12 s
        // after it.
        double tau = tl - tr;
        if (!(tau >= 0.12) && cresce > 0.01) {
            double g = (tau > 0.0 ? 1.0 - ease(tau / 0.12) : 1.0) * cresce;
            double u = la * g / 2.0;
            double v = lb * g / 2.0;
            QuadroCasca Q = quadroCasca(n, RB);
            // Cap corners in 3D, projected onto the local frame's east and north axes.
            double[][] q4 = {TfBase.V.add(TfBase.V.mul(a, -u), TfBase.V.mul(b, -v)),
                    TfBase.V.add(TfBase.V.mul(a, u), TfBase.V.mul(b, -v)),
                    TfBase.V.add(TfBase.V.mul(a, u), TfBase.V.mul(b, v)),
                    TfBase.V.add(TfBase.V.mul(a, -u), TfBase.V.mul(b, v))};
            double[][] pts = new double[4][];
            for (int i = 0; i < 4; i++) {
                pts[i] = new double[]{TfBase.V.dot(q4[i], Q.leste()), TfBase.V.dot(q4[i], Q.norte())};
            }
            poligonoCasca(out, lote, c, Q.phv(), Q.thv(), pts, RB, cor, luz, br, alfa, Q.E());
            return;
        }
    }

    static boolean pontaLivre(String p, int sg) {
        // Whether end sg (+1 top, −1 bottom) of a part is a free end: none for the torso, the
        // bottom for limbs, the top for head and hair, both for others.
        if ("tronco".equals(p)) {
            return false;
        }
        if (!"perna".equals(p) && !"braco".equals(p)) {
            if (!"cabeca".equals(p) && !"cabelo".equals(p)) {
                return true;
            }
            return sg > 0;
        }
        return sg < 0;
    }

    /**
     * One plate: its clipped polygon with edge tags, its 3D corners, centroid, height fraction,
     * launch time, id and tone.
     */
    record PecaCasca(List<double[]> pol, double[][] p3, double[] m, double q, double tr, int id, double tom) {}

    /**
     * One crack: its endpoints, start time, the two launch times, face normal and thickness.
     */
    record FioCasca(double[] lo, double[] hi, double tc, double t0, double t1, double[] nF, boolean grossa) {}

    /**
     * A plate in flight, with its face frame and time since launch.
     */
    record EstouroCasca(PecaCasca pc, double[] nF, QuadroCasca Q, double tau) {}

    /**
     * Wraps each body box in a shell of Voronoi-like plates on its four sides, launching each
     * plate at a time set by the "descasca" curve over height. Cracks glow along edges shared by
     * plates before launch, launched plates break into shards that fly out, and an optional rim
     * and halo follow the boxes with enough plates left.
     */
    static void cascaCorpo(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        final double s = escala(ctx);
        final double h = alturaCorpo(ctx);
        final double A = alfaDe(e, 1.0) * envelope(tl, dur, par(e, "ent", 0.15), par(e, "sai", 0.2));
        if (A <= 0.005) return;

        // A large sphere radius keeps plates almost flat.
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
        // The shell is solid when "vidro" reaches 0.999.
        final boolean solida = vidro >= 0.999;
        final TravessiaFx.Lote lote = solida ? TravessiaFx.Lote.PLACA : TravessiaFx.Lote.PLACA_VIDRO;
        final double alfaP = solida ? 1.0 : vidro * A;

        final double forma = Math.max(0.0, par(e, "forma", 0.5));

        // Default launch curve as height/time pairs: the bottom at 45% of the duration, the top at
        // 95%.
        final JsonElement desc = parE(e, "descasca", l(0.0, 0.45, 1.0, 0.95));
        final JsonElement descBracos = parE(e, "descascaBracos", null);
        final JsonElement curvaRacha = parE(e, "rachaCurva", null);
        final double espalha = par(e, "espalha", 0.03);
        final double tRacha = Math.max(0.01, par(e, "racha", 0.7));
        final double voo = Math.max(0.05, par(e, "voo", 1.0));
        final double afasta = par(e, "afasta", 0.6) * s;
        final double sobe = par(e, "sobe", 0.5) * s;
        final double giro = par(e, "giro", 400.0) * 0.017453292519943295;
        // Plate size scales with max(s, h/1.8).
        final double tam = Math.max(0.03, par(e, "placa", 0.16)) * Math.max(s, h / 1.8);

        final double fora = par(e, "fora", 0.035) * s;

        final double faceta = par(e, "faceta", 0.07);
        final double halo = par(e, "halo", 0.16);

        final double gradiente = par(e, "gradiente", 0.0);

        // Shards per plate, 1..6, scaled by quality.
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
        // Fraction of each box's plates still intact, used for rim and halo.
        final double[] inteiras = new double[caixas.size()];

        CelulaCasca celA = new CelulaCasca(), celB = new CelulaCasca(), celC = new CelulaCasca(), celD = new CelulaCasca();
        for (int ci = 0; ci < caixas.size(); ci++) {
            CaixaCasca K = caixas.get(ci);
            final boolean fioK = "cabelo".equals(K.tipo());
            // Non-hair boxes are extended slightly at both ends.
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
                // For each side: nrm is the outward normal, ev the lateral direction on the face,
                // hw half the face width, hn the distance from the axis.
                final double phn = Math.atan2(ln[0], ln[2]);
                final double cv = Math.cos(phn), sv = -Math.sin(phn);
                final double[] nrm = TfBase.V.add(TfBase.V.mul(K.ex(), ln[0]), TfBase.V.mul(K.ez(), ln[2]));
                final double[] ev = TfBase.V.add(TfBase.V.mul(K.ex(), cv), TfBase.V.mul(K.ez(), sv));
                final double hw = Math.abs(cv) * K.hx() + Math.abs(sv) * K.hz() + foraK;
                final double hn = Math.abs(ln[0]) * K.hx() + Math.abs(ln[2]) * K.hz() + foraK;
                final double W = 2.0 * hw;
                final double[] nF = TfBase.V.norm(TfBase.V.cross(ev, Ew));
                final QuadroCasca Q = quadroCasca(nF, RB);
                // A grid of seeds per face; hair gets one seed.
                final int nu = fioK ? 1 : (int) Math.max(1, roundJs(W / tam));
                final int nw = fioK ? 1 : (int) Math.max(1, roundJs(L / tam));
                final TfBase.Sorteio rf = sorteioItem(sem, ci * 8 + li, 0);
                double[] sx = new double[nu * nw], sy = new double[nu * nw];
                for (int j = 0; j < nw; j++) {
                    for (int i = 0; i < nu; i++) {
                        final int k = j * nu + i;
                        // Seeds are jittered ±0.36 of a cell.
                        sx[k] = (i + 0.5 + rf.entre(-1, 1) * 0.36) * W / nu;
                        sy[k] = (j + 0.5 + rf.entre(-1, 1) * 0.36) * L / nw;
                    }
                }

                final List<PecaCasca> pecas = new ArrayList<>(sx.length);
                for (int k = 0; k < sx.length; k++) {
                    final int ik = k % nu, jk = (k - ik) / nu;

                    // When everything is invisible, cells that cannot be flying now are skipped
                    // early; the jitter uses the same stream and first draw as r below, so the
                    // bound uses the plate's real launch time.
                    if (tudoInvisivel && sx.length > 1
                            && foraDoEstouro(celC, celD, sx, sy, k, ik, jk, nu, nw, W, L, bF, Ew, nrm, hn, ev, hw,
                            dy, h, dK, espalha,
                            sorteioItem(sem, ci * 100000 + li * 10000 + k, 1).entre(-1, 1), dur, tl, voo))
                        continue;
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
                            if (o == k || nv < 3) continue;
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
                    final List<double[]> pol = new ArrayList<>(nv);
                    final double[][] p3 = new double[nv][];
                    double m0 = 0, m1 = 0, m2 = 0;
                    for (int v = 0; v < nv; v++) {
                        pol.add(new double[]{A0.x[v], A0.y[v], A0.r[v]});
                        // Maps face coordinates (across, along) to 3D.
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
                    final int idc = ci * 100000 + li * 10000 + k;

                    final TfBase.Sorteio rc = sorteioItem(sem, idc, 1);
                    final double q = clamp((m[1] - dy) / h, 0.0, 1.0);
                    final double r = rc.entre(-1, 1);
                    final double tom = (1.0 + faceta * rc.entre(-1, 1)) * (1.0 + gradiente * (q - 0.5));
                    pecas.add(new PecaCasca(pol, p3, m, q, (valorU(dK, q) + espalha * r) * dur, idc, tom));
                }

                if (!invisivel) {
                    for (int k = 0; k < pecas.size(); k++) {
                        final PecaCasca pk = pecas.get(k);
                        final List<double[]> pol = pk.pol();
                        for (int v = 0; v < pol.size(); v++) {
                            // Each shared edge is recorded once, from the lower index; negative
                            // tags are rectangle sides.
                            final double o = pol.get(v)[2];
                            if (o <= k || o >= pecas.size())
                                continue;
                            final PecaCasca po = pecas.get((int) o);
                            final double[] a = pk.p3()[v];
                            final double[] b = pk.p3()[(v + 1) % pol.size()];
                            final double t0 = Math.min(pk.tr(), po.tr());
                            final double t1 = Math.max(pk.tr(), po.tr());
                            final TfBase.Sorteio rr = sorteioItem(sem, ci * 100000 + li * 10000 + k * 16 + v, 3);
                            final boolean grossa = rr.next() < 0.55;
                            final double[] lo = a[1] <= b[1] ? a : b, hi = a[1] <= b[1] ? b : a;
                            final double qm = clamp(((a[1] + b[1]) / 2 - dy) / h, 0.0, 1.0);
                            final double rv = rr.entre(-1, 1);
                            // Cracks appear "racha" seconds before the earlier launch, or by
                            // "rachaCurva", and at least 0.05 s before it; thin cracks start 0.45
                            // s later. With launch 2 and racha 0.7: 1.3 s thick, 1.75 s thin.
                            final double tc = Math.min(curvaRacha != null
                                    ? (valorU(curvaRacha, qm) + 0.5 * espalha * rv) * dur
                                    : t0 - tRacha, t0 - 0.05) + (grossa ? 0.0 : 0.45);
                            fios.add(new FioCasca(lo, hi, tc, t0, t1, nF, grossa));
                        }
                    }
                }

                if (quinas && !invisivel) {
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

                // Plates past their flight are gone, plates in flight become bursts, the rest stay
                // intact.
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
                    if (invisivel) continue;

                    // Intact plates grow in by height over "forma".
                    final double gF = forma > 0 ? ease((tl - pc.q() * forma * 0.6) / (forma * 0.4)) : 1.0;
                    if (gF <= 0.01) continue;
                    final double[][] pts = new double[pc.p3().length][];
                    final double[] pm = pc.m();
                    final double[] le = Q.leste(), no = Q.norte();
                    for (int v = 0; v < pts.length; v++) {
                        final double[] pv = pc.p3()[v];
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
                // The cap is oriented by whichever side axis is more vertical.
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
            inteiras[ci] = tudoInvisivel ? 0.0 : (nTodas > 0 ? (double) nInteiras / nTodas : 0.0);
        }

        for (FioCasca f : fios) {
            if (tl < f.tc() || tl >= f.t1()) continue;
            // Cracks grow from one end to the other over 0.30 s.
            final double ic = ease((tl - f.tc()) / 0.30);
            // Cracks brighten once the first plate has launched.
            final double forte = tl >= f.t0() ? 1.35 : 1.0;
            final double fina = f.grossa() ? 1.0 : 0.7;
            final double[][] pts = {TfBase.V.add(f.lo(), TfBase.V.mul(f.nF(), ergue)),
                    TfBase.V.add(TfBase.V.lerp(f.lo(), f.hi(), ic), TfBase.V.mul(f.nF(), ergue))};
            if (f.grossa())
                fita(out, TravessiaFx.Lote.GLOW, pts, 0.034 * s, Math.min(1.0, 0.50 * forte * A), racha);
            fita(out, TravessiaFx.Lote.NUCLEO, pts, 0.0065 * s * fina, Math.min(1.0, forte * A), cr);
        }

        // Shards are capped at 600 total; 250 bursts of 3 would become 2 each.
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

            // Launch flashes last 0.16 s, at most 48.
            if (tau < 0.16 && nBrilhos < 48) {
                nBrilhos++;
                sprite(out, TravessiaFx.Lote.BRILHO, TfBase.V.add(pc.m(), TfBase.V.mul(nF, 0.03 * s)), 1.6 * tam,
                        luzL, Math.min(1.0, 0.6 * (1.0 - tau / 0.16) * A));
            }
            // Shards fade from 45% of the flight.
            final double g = 1.0 - ease((k1 - 0.45) / 0.55);
            if (g <= 0.01) continue;

            final double[][] base = new double[pc.p3().length][];
            for (int v = 0; v < base.length; v++) {
                final double[] d = TfBase.V.sub(pc.p3()[v], pc.m());
                base[v] = new double[]{TfBase.V.dot(d, Q.leste()), TfBase.V.dot(d, Q.norte())};
            }
            final List<double[][]> lascas = lascasCasca(base, nLe, rl);
            // Shard colour moves from light to shard colour over 0.18 s.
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
                final double ra = rl.entre(0.5, 1.5), rs = rl.entre(0.4, 1.6);
                final double rlat = rl.entre(-1, 1), ry = rl.entre(-1, 1), rp = rl.entre(-1, 1), rr = rl.entre(-1, 1);
                final double[] o0 = TfBase.V.add(TfBase.V.mul(Q.leste(), c0), TfBase.V.mul(Q.norte(), c1));
                // Shards move out from the plate centre with a little outward push.
                final double[] dir = TfBase.V.norm(TfBase.V.add(o0, TfBase.V.mul(nF, 0.02 * s)));
                final double[] P = TfBase.V.add(TfBase.V.add(TfBase.V.add(TfBase.V.add(pc.m(), o0),
                                TfBase.V.mul(nF, afasta * ra * eout(k1))), TfBase.V.mul(CIMA, sobe * rs * k1)),
                        TfBase.V.mul(dir, 0.5 * afasta * Math.abs(rlat) * eout(k1)));
                final double gy = ry * giro * tau;
                final double gp = clamp(rp * 1.0 * Math.sin(giro * tau * 0.5), -1.1, 1.1);
                final double gr = rr * giro * tau * 0.6;
                // Shards spin about north, tilt up to ±1.1 rad and roll in their plane.
                final double[] leste1 = giraCasca(Q.leste(), Q.norte(), gy);
                final double[] n1 = giraCasca(giraCasca(nF, Q.norte(), gy), leste1, gp);
                final QuadroCasca Q1 = quadroCasca(n1, RB);
                // Shards within two plate sizes of the eye are hidden and fade in over the next
                // 2.5.
                final double kLente = olhoL == null ? 1.0
                        : ease((TfBase.hypot(P[0] - olhoL[0], P[1] - olhoL[1], P[2] - olhoL[2]) / tam - 2.0) / 2.5);
                if (kLente <= 0.02) continue;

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

                // The first shard of each plate gets a star late in its flight, at most 80.
                if (k1 > 0.55 && j == 0 && nEstrelas < 80) {
                    nEstrelas++;
                    sprite(out, TravessiaFx.Lote.ESTRELA, P, 0.9 * tam * (1.0 - k1), luzL,
                            Math.min(1.0, 2.0 * (1.0 - k1) * A));
                }
            }
        }

        final double aro = clamp(parU(e, "aro", n(0.0), u), 0.0, 2.0);
        final double[] olho = ctx.olho();
        // The rim needs the eye position.
        if (aro > 0.0 && olho != null) {
            final double larg = par(e, "aroLarg", 0.07) * s;
            final double[] ca = corDe(e.get("corAro"), ctx, luz);
            for (int ci = 0; ci < caixas.size(); ci++) {
                final CaixaCasca K = caixas.get(ci);
                // Rims only on boxes with more than half their plates intact.
                if (inteiras[ci] <= 0.5 || "outro".equals(K.tipo())) continue;
                final boolean fio = "cabelo".equals(K.tipo());
                final double foraK = !Double.isNaN(K.fora()) ? K.fora() : fio ? 1.2 * fora : fora;
                final double[] w = TfBase.V.norm(TfBase.V.sub(K.t(), K.b()));
                final double[] c = TfBase.V.lerp(K.b(), K.t(), 0.5);
                final double[][] eixos = {TfBase.V.mul(K.ex(), K.hx() + foraK),
                        TfBase.V.mul(w, 0.5 * TfBase.V.len(TfBase.V.sub(K.t(), K.b()))),
                        TfBase.V.mul(K.ez(), K.hz() + foraK)};
                final double lg = Math.min(larg, 0.75 * Math.min(K.hx(), K.hz()) + foraK);
                for (int i = 0; i < 3; i++)
                    for (int j = i + 1; j < 3; j++)
                        for (int si = -1; si <= 1; si += 2)
                            for (int sj = -1; sj <= 1; sj += 2) {
                                // An edge is a silhouette when one of its two faces looks at the
                                // eye and the other does not.
                                final boolean fi = TfBase.V.dot(TfBase.V.mul(eixos[i], si),
                                        TfBase.V.sub(olho, TfBase.V.add(c, TfBase.V.mul(eixos[i], si)))) > 0.0;
                                final boolean fj = TfBase.V.dot(TfBase.V.mul(eixos[j], sj),
                                        TfBase.V.sub(olho, TfBase.V.add(c, TfBase.V.mul(eixos[j], sj)))) > 0.0;
                                if (fi == fj
                                        || (i == 1 && !pontaLivre(K.tipo(), si))
                                        || (j == 1 && !pontaLivre(K.tipo(), sj))
                                        || (fio && (i == 1 || j == 1)))
                                    continue;
                                final int kf = fi ? i : j, sf = fi ? si : sj, ko = fi ? j : i, so = fi ? sj : si;
                                final int k = 3 - i - j;
                                final double[] aresta = TfBase.V.add(TfBase.V.add(c, TfBase.V.mul(eixos[i], si)),
                                        TfBase.V.mul(eixos[j], sj));
                                final double[] dKo = TfBase.V.norm(eixos[ko]);
                                final double[] nKf = TfBase.V.mul(TfBase.V.norm(eixos[kf]), sf * ergue);
                                for (int m = 0; m < ARO_CAMADAS.length; m++) {
                                    final double lm = ARO_CAMADAS[m][0] * lg;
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
            // No halo for hair or fully launched boxes.
            if (f <= 0.01 || halo <= 0.0 || "cabelo".equals(K.tipo())) continue;
            sprite(out, TravessiaFx.Lote.BRILHO, TfBase.V.lerp(K.b(), K.t(), 0.5),
                    (TfBase.V.len(TfBase.V.sub(K.t(), K.b())) + 2.0 * Math.max(K.hx(), K.hz())) * 1.5, luz,
                    Math.min(1.0, halo * f * A));
        }
    }

	static final double[][] LADOS_LASCA = LADOS_CASCA;

	static final int LASCAS_MAX_SEMENTES_CABELO = 2;

	/** Desfaz o corpo em lascas que voam a partir das faces das caixas, seguindo a curva
	 *  {@code frente} pela altura (ou todas de uma vez, com {@code estouro}). */
	static void lascasLuz(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
		// The result is unused.
		escala(ctx);
		double A=alfaDe(e,1)*envelope(tl,dur,par(e,"ent",0),par(e,"sai",0.1));
		if(A<=0.005) return;
		boolean estouro=parV(e,"estouro",false);
		JsonElement frente=TfJson.get(e,"frente");
		// The inverse is only built for an array "frente"; with neither it draws nothing.
		InversaFrente inv=(estouro||frente==null||!frente.isJsonArray())?null:inversaFrente(frente);
		if(!estouro&&inv==null) return;										// frente invalida = nada
		double voo=Math.max(0.1,par(e,"voo",1)),espalha=Math.max(0,par(e,"espalha",0.08));
		// fora da janela de tempo em que alguma lasca pode estar voando
		if(inv!=null&&(tl<inv.t0()-espalha||tl>inv.t1()+voo+espalha)) return;
		if(estouro&&tl>voo+espalha) return;
		// Maximum shards drawn, scaled by quality.
		int cheio=(int)Math.max(1,Math.floor(par(e,"max",320)*fatorParticulas(ctx)+0.5));
		int sem=semente(ctx,1727653,e);
		List<CaixaCasca> caixas=caixasCasca(e,ctx);
		// 1ª passada só conta as lascas em voo; a 2ª emite, com o corte que respeita o max
		int voando=percorrerLascas(e,tl,ctx,caixas,inv,estouro,voo,espalha,sem,2.0,A,null);
		if(voando<=0) return;
		// Each shard is kept when its own random number is below guarda; 640 flying with a cap of
		// 320 gives 0.5.
		double guarda=voando>cheio?cheio/(double)voando:2.0;				// 2 passa tudo (rk∈[0,1))
		percorrerLascas(e,tl,ctx,caixas,inv,estouro,voo,espalha,sem,guarda,A,out);
	}

	/** Percorre as lascas de todas as caixas e devolve quantas estão em voo.
	 *  Com {@code out==null} só conta; senão emite as que passam no corte {@code rk<guarda}. */
	static int percorrerLascas(JsonObject e,double tl,Ctx ctx,List<CaixaCasca> caixas,
			InversaFrente inv,boolean estouro,double voo,double espalha,int sem,
			double guarda,double A,List<TravessiaFx.Prim> out){
		double s=escala(ctx),h=alturaCorpo(ctx),dy=elevacaoCorpo(ctx);
		double passo=Math.max(0.04,par(e,"passo",0.13))*s,fora=par(e,"fora",0.02)*s;
		// Appearance is only needed when emitting.
		double afasta=0,sobe=0,giro=0,tam=0;double[] cor=null,corB=null,corF=null;
		if(out!=null){afasta=par(e,"afasta",0.35)*s;sobe=par(e,"sobe",0.55)*s;
			giro=par(e,"giro",520)*0.017453292519943295;tam=Math.max(0.01,par(e,"tam",0.07))*s;
			cor=corDe(e.get("cor"),ctx,BRANCO);corB=corDe(e.get("corBrilho"),ctx,TfBase.V.lerp(auraAlvo(ctx),BRANCO,0.45));
			corF=corDe(e.get("corFaisca"),ctx,TfBase.V.lerp(corB,BRANCO,0.5));}
		int voando=0;
		for(int ci=0;ci<caixas.size();ci++){
			CaixaCasca K=caixas.get(ci);
			boolean fio="cabelo".equals(K.tipo());
			double bx=K.b()[0],by=K.b()[1],bz=K.b()[2];
			double ewx=K.t()[0]-bx,ewy=K.t()[1]-by,ewz=K.t()[2]-bz,L=Math.sqrt(ewx*ewx+ewy*ewy+ewz*ewz);
			if(L<=1.0E-5) continue;
			double wx=ewx/L,wy=ewy/L,wz=ewz/L;
			double foraK=!Double.isNaN(K.fora())?K.fora():(fio?1.2*fora:fora);	// cabelo um pouco mais para fora
			double[] ex=K.ex(),ez=K.ez();
			for(int li=0;li<LADOS_LASCA.length;li++){
				double[] ln=LADOS_LASCA[li];
				// direção lateral da face: a normal girada de 90° no plano ex/ez
				double phn=Math.atan2(ln[0],ln[2]);
				double cv=Math.cos(phn),sv=-Math.sin(phn);
				double nx=ex[0]*ln[0]+ez[0]*ln[2],ny=ex[1]*ln[0]+ez[1]*ln[2],nz=ex[2]*ln[0]+ez[2]*ln[2];
				double vx=ex[0]*cv+ez[0]*sv,vy=ex[1]*cv+ez[1]*sv,vz=ex[2]*cv+ez[2]*sv;
				double hw=Math.abs(cv)*K.hx()+Math.abs(sv)*K.hz()+foraK;		// meia largura DESTA face, ao longo da lateral
				double hn=Math.abs(ln[0])*K.hx()+Math.abs(ln[2])*K.hz()+foraK;	// distância da face ao eixo, ao longo da normal
				double W=2*hw;
				int nu=fio?1:(int)Math.max(1,roundJs(W/passo));
				// no cabelo só uma lasca por lado, e só nos dois primeiros lados
				int nw=fio?(li<2?1:0):(int)Math.max(1,roundJs(L/passo));
				TfBase.Sorteio rf=sorteioItem(sem,ci*8+li,0);
				for(int j=0;j<nw;j++)for(int i=0;i<nu;i++){
					double x=(i+0.5+rf.entre(-0.4,0.4))*W/nu,y=(j+0.5+rf.entre(-0.4,0.4))*L/nw;
					double fy=y/L,fx=x-hw;
					double px=bx+ewx*fy+nx*hn+vx*fx,py=by+ewy*fy+ny*hn+vy*fx,pz=bz+ewz*fy+nz*hn+vz*fx;
					int idc=ci*100000+li*10000+j*nu+i;
					// Per-shard random numbers from xorshift on a chained seed, stable regardless
					// of other shards.
					double rt=sorteio01(TfBase.semear(TfBase.semear(sem,idc),1));
					double rk=sorteio01(TfBase.semear(TfBase.semear(sem,idc),7));
					double q=clamp((py-dy)/h,0,1);
					double tr=estouro?espalha*rt:inv.tempo(q)+espalha*(rt-0.5);	// partida: no estouro logo no início, senão quando a frente chega à altura q
					double tau=tl-tr;
					// Skips shards not yet launched (including an infinite time) or already done.
					if(!(tau>=0)||tau>=voo) continue;
					voando++;
					if(out==null||rk>=guarda) continue;								// rk abaixo do corte = entra (guarda=2 aceita sempre)
					// Half the shards (even ids) get a launch flash.
					lascaLuz(out,px,py,pz,nx,ny,nz,vx,vy,vz,wx,wy,wz,tau,voo,afasta,sobe,giro,tam,cor,corB,corF,A,sorteioItem(sem,idc,2),s,(idc&1)==0);
				}
			}
		}
		return voando;
	}

	/** Uma lasca no instante {@code tau} do seu voo: afasta pela normal, sobe, gira e encolhe;
	 *  estalo na partida e faísca no fim. */
	static void lascaLuz(List<TravessiaFx.Prim> out,double px,double py,double pz,
			double nx,double ny,double nz,double vx,double vy,double vz,double wx,double wy,double wz,
			double tau,double voo,double afasta,double sobe,double giro,double tam,double[] cor,
			double[] corB,double[] corF,double A,TfBase.Sorteio rl,double s,boolean estalo){
		// Shards move out, rise faster and faster, turn and shrink over their flight.
		double k=tau/voo,ek=eout(k);
		double ra=rl.entre(0.6,1.4),rs=rl.entre(0.5,1.5),lat=rl.entre(-1,1);
		double g0=rl.entre(0,6.283185307179586),gv=rl.entre(0.6,1.4)*(rl.next()<0.5?-1:1),tw=rl.entre(0,6.283185307179586);
		double af=afasta*ra*ek+0.01*s;									// afastamento ao longo da normal
		double up=sobe*rs*(0.4*k+0.6*k*k);
		double la=lat*afasta*0.5*ek;
		double cx=px+nx*af+vx*la,cy=py+ny*af+up+vy*la,cz=pz+nz*af+vz*la;
		double tamK=tam*(1-0.65*ease(k))*(0.8+0.4*ra);					// encolhe ao longo do voo
		double ang=g0+gv*giro*tau;
		// A shard is a short segment rotating in the face's lateral/axis plane.
		double dc=Math.cos(ang)*tamK*0.5,ds=Math.sin(ang)*tamK*0.5;
		double dx=vx*dc+wx*ds,dyy=vy*dc+wy*ds,dz=vz*dc+wz*ds;
		// Alpha fades from 55% of the flight.
		double alfa=A*(1-ease((k-0.55)/0.45));
		if(alfa>0.01){
			double[][] pts={{cx-dx,cy-dyy,cz-dz},{cx+dx,cy+dyy,cz+dz}};
			double m=ease(clamp(k/0.7,0,1))*0.8;
			// o núcleo vai da cor base para a do brilho ao longo do voo
			double[] cc={cor[0]+(corB[0]-cor[0])*m,cor[1]+(corB[1]-cor[1])*m,cor[2]+(corB[2]-cor[2])*m};
			fita(out,TravessiaFx.Lote.GLOW,pts,tamK*1.9,Math.min(1,0.55*alfa),corB);
			fita(out,TravessiaFx.Lote.NUCLEO,pts,tamK*0.42,Math.min(1,alfa),cc);
		}
		// Flash lasts the first 0.1 s.
		if(estalo&&tau<0.1) sprite(out,TravessiaFx.Lote.BRILHO,new double[]{px+nx*0.01*s,py+ny*0.01*s,pz+nz*0.01*s},tam*4.5,corB,Math.min(1,A*0.75*(1-tau/0.1)));
		// A twinkling star fades over the second half.
		if(k>0.5){
			double pisca=0.5+0.5*Math.sin(tw+tau*24);
			sprite(out,TravessiaFx.Lote.ESTRELA,new double[]{cx,cy,cz},tam*1.8*(1-k)*(0.6+0.8*pisca)+0.01*s,corF,Math.min(1,A*2.2*(1-k)*pisca));
		}
	}

	/** xorshift32 → [0,1). */
	static double sorteio01(int x){
		// Zero would stay zero under xorshift, so it is replaced.
		if(x==0)x=1;
		x^=x<<13;x^=x>>>17;x^=x<<5;
		return Integer.toUnsignedLong(x)/4294967296.0;
	}

	/** Inversa tabelada da curva {@code frente}: para cada altura q, o tempo em que a frente a alcança.
	 *  {@code qs} guarda o máximo acumulado da curva em 256 amostras entre t0 e t1. */
	record InversaFrente(JsonElement v,double t0,double t1,double[] qs){
		/** menor t em que a frente chega a q (qs monotônico; acima do máximo → nunca chega). */
		double tempo(double q){
			// Binary search on the running maximum, then linear interpolation between samples.
			int n=qs.length;
			if(q<=qs[0]) return t0;
			if(q>qs[n-1]) return Double.POSITIVE_INFINITY;
			int lo=0,hi=n-1;
			while(hi-lo>1){ int mid=(lo+hi)>>>1; if(qs[mid]<q)lo=mid;else hi=mid; }
			double a=qs[lo],b=qs[hi],f=(b-a)>1.0E-9?(q-a)/(b-a):0.0;
			return t0+(t1-t0)*(lo+f)/(n-1);
		}
	}

	// cache por thread, indexado pela identidade do JsonElement
	private static final ThreadLocal<InversaFrente[]> INVERSAS=ThreadLocal.withInitial(()->new InversaFrente[8]);

	/**
	 * Needs an even-length array of at least two keyframes with increasing times; 256 samples of
	 * the running maximum make the inverse well defined.
	 */
	static InversaFrente inversaFrente(JsonElement v){
		InversaFrente[] cs=INVERSAS.get();
		int h=System.identityHashCode(v)&(cs.length-1);
		InversaFrente c=cs[h];
		if(c!=null&&c.v()==v) return c;
		double[] a=TfJson.vetor(v);
		if(a==null||a.length<4||a.length%2!=0) return null;
		double[][] k=TfBase.curva(a);
		double t0=k[0][0],t1=k[k.length-1][0];
		if(!(t1>t0)) return null;
		double[] qs=new double[256];double ult=Double.NEGATIVE_INFINITY;
		for(int i=0;i<qs.length;i++){double q=TfBase.amostra(k,t0+(t1-t0)*i/(qs.length-1.0));ult=Math.max(ult,q);qs[i]=ult;}
		cs[h]=c=new InversaFrente(v,t0,t1,qs);
		return c;
	}

	// ═════════════════════════════════════════════════════════════════════════
	//  CATÁLOGO
	// ═════════════════════════════════════════════════════════════════════════

	public static final List<String> TIPOS = List.of(
			"anel_chao", "anel_ar", "trincas", "cratera", "pedras", "poeira_espiral", "parede_poeira",
			"coluna_luz", "raio_ceu", "ki_convergindo", "vapor", "fumaca", "casulo", "cacos", "brasas",
			"corrupcao", "cubos", "estilhaco_ar", "chama_divina", "estrelas", "orbita_detritos",
			"onda_terreno", "raios_deus", "ceu_claro", "brilho_radiante", "faiscas_estrela",
			"ondas_luz", "nebulosa", "vortice", "corpo_luz", "galaxia_aura",
			"casca_corpo", "lascas_luz");

	/** Tipos que só fazem sentido no chão. */
	public static final List<String> SO_NO_CHAO = List.of(
			"anel_chao", "trincas", "cratera", "pedras", "parede_poeira", "onda_terreno");

	/** Emite o efeito {@code e} no instante {@code tl} da sua duração {@code dur}. */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,
			TransformacaoCenas.Ctx cena,int sem,int ciclo){
		// These overloads copy the global flags at call time.
		return emitir(e,tl,dur,new Ctx(cena,sem,ciclo,ajLow,ajReduzidas,ajOcultar));
	}

	/** Idem, com a luz do corpo. */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,
			TransformacaoCenas.Ctx cena,int sem,int ciclo,double luzCorpo){
		return emitir(e,tl,dur,new Ctx(cena,sem,ciclo,ajLow,ajReduzidas,ajOcultar,luzCorpo));
	}

	/** Idem, com a luz do corpo e a posição do olho. */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,
			TransformacaoCenas.Ctx cena,int sem,int ciclo,double luzCorpo,double[] olho){
		return emitir(e,tl,dur,new Ctx(cena,sem,ciclo,ajLow,ajReduzidas,ajOcultar,luzCorpo,olho));
	}

	/**
	 * Returns an empty list for a null effect, a negative or NaN time, a time past the duration, a
	 * ground-only type in the air, or an unknown type.
	 */
	public static List<TravessiaFx.Prim> emitir(JsonObject e,double tl,double dur,Ctx ctx){
		List<TravessiaFx.Prim> out=new ArrayList<>();
		if(e==null||!(tl>=0)||!(tl<=dur+1.0E-6)) return out;
		String tipo=TfJson.texto(e,"tipo","");
		if(!ctx.cena().noChao()&&SO_NO_CHAO.contains(tipo)) return out;
		switch(tipo){
			case "anel_chao"->anelChao(e,tl,dur,ctx,out);
			case "anel_ar"->anelAr(e,tl,dur,ctx,out);
			case "trincas"->trincas(e,tl,dur,ctx,out);
			case "cratera"->cratera(e,tl,dur,ctx,out);
			case "pedras"->pedras(e,tl,dur,ctx,out);
			case "poeira_espiral"->poeiraEspiral(e,tl,dur,ctx,out);
			case "parede_poeira"->paredePoeira(e,tl,dur,ctx,out);
			case "coluna_luz"->colunaLuz(e,tl,dur,ctx,out);
			case "raio_ceu"->raioCeu(e,tl,dur,ctx,out);
			case "ki_convergindo"->kiConvergindo(e,tl,dur,ctx,out);
			case "vapor"->vapor(e,tl,dur,ctx,out);
			case "fumaca"->fumaca(e,tl,dur,ctx,out);
			case "casulo"->casulo(e,tl,dur,ctx,out);
			case "cacos"->cacos(e,tl,dur,ctx,out);
			case "brasas"->brasas(e,tl,dur,ctx,out);
			case "corrupcao"->corrupcao(e,tl,dur,ctx,out);
			case "cubos"->cubos(e,tl,dur,ctx,out);
			case "estilhaco_ar"->estilhacoAr(e,tl,dur,ctx,out);
			case "chama_divina"->chamaDivina(e,tl,dur,ctx,out);
			case "estrelas"->estrelas(e,tl,dur,ctx,out);
			case "orbita_detritos"->orbitaDetritos(e,tl,dur,ctx,out);
			case "onda_terreno"->ondaTerreno(e,tl,dur,ctx,out);
			case "raios_deus"->raiosDeus(e,tl,dur,ctx,out);
			case "ceu_claro"->ceuClaro(e,tl,dur,ctx,out);
			case "brilho_radiante"->brilhoRadiante(e,tl,dur,ctx,out);
			case "faiscas_estrela"->faiscasEstrela(e,tl,dur,ctx,out);
			case "ondas_luz"->ondasLuz(e,tl,dur,ctx,out);
			case "nebulosa"->nebulosa(e,tl,dur,ctx,out);
			case "vortice"->vortice(e,tl,dur,ctx,out);
			case "corpo_luz"->corpoLuz(e,tl,dur,ctx,out);
			case "galaxia_aura"->galaxiaAura(e,tl,dur,ctx,out);
			case "casca_corpo"->cascaCorpo(e,tl,dur,ctx,out);
			case "lascas_luz"->lascasLuz(e,tl,dur,ctx,out);
			default->{}
		}
		return out;
	}

	// ═════════════════════════════════════════════════════════════════════════
	//  APARADORES
	// ═════════════════════════════════════════════════════════════════════════

	static double clamp(double v,double a,double b){ return TfBase.clamp(v,a,b); }
	static double ease(double t){ return TfBase.ease(t); }
	static double eout(double t){ return TfBase.eout(t); }
	static double ein(double t){ return TfBase.ein(t); }

	/** ToInt32 do JS: NaN/±inf → 0, senão truncado módulo 2³². */
	static int int32(double v){
		// Example: 4294967297.0 becomes 1 and −1.5 becomes −1.
		if(Double.isNaN(v)||Double.isInfinite(v)) return 0;
		double t=v<0?Math.ceil(v):Math.floor(v);
		return (int)((long)(t%4294967296.0));
	}

	/** Math.round do JS: floor(v+0.5). */
	static double roundJs(double v){ return Math.floor(v+0.5); }
	static double[] cheio(int n,double v){
		// Filled array of n copies.
		double[] a=new double[n];
		Arrays.fill(a,v);
		return a;
	}

	/** Os 3 primeiros números do vetor; o que faltar fica NaN. */
	static double[] vec3(JsonElement v){
		// Missing coordinates become NaN.
		double[] a=TfJson.vetor(v);
		double[] o={Double.NaN,Double.NaN,Double.NaN};
		if(a!=null) System.arraycopy(a,0,o,0,Math.min(3,a.length));
		return o;
	}
	/**
	 * NaN past the end of the array.
	 */
	static double at(double[] a,int i){ return i<a.length?a[i]:Double.NaN; }
	static double[] vetorOu(JsonElement v){
		// A missing array becomes empty.
		double[] a=TfJson.vetor(v);
		return a!=null?a:new double[0];
	}
	static JsonArray umTexto(String s){
		// One-element JSON array holding a string.
		JsonArray a=new JsonArray();
		a.add(s);
		return a;
	}
}
