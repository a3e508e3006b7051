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

public final class TfFx {

    /** Growable list of doubles. */
    static final class Lista {
        private double[] a = new double[8];
        private int n;

        void add(double v) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }

        double[] array() {
            return Arrays.copyOf(a, n);
        }
    }

    static final double TAU = Math.PI * 2.0;
    static final double GRAU = Math.PI / 180.0;

    private TfFx() {}

    /**
     * Golden angle in radians, about 2.39996 (about 137.5 degrees).
     */
    static final double OURO = Math.PI * (3.0 - Math.sqrt(5.0));
    static final double[] CIMA = {0, 1, 0};
    static final double[] BRANCO = {1, 1, 1}, PRETO = {0, 0, 0};
    static final double[] VAPOR = {0.93, 0.96, 1};
    static final double[] AURA_PADRAO = {1.0, 0.84, 0.25};
    static final double[] TERRA_CLARA = {0.78, 0.70, 0.56};
    static final double[] TERRA_ESCURA = {0.12, 0.10, 0.08}, TERRA_PEDRA = {0.42, 0.37, 0.31};
    static final double Y_CHAO = 0.035;
    private static volatile boolean ajLow, ajReduzidas, ajOcultar;

    /**
     * luzCorpo defaults to NaN and olho to null in the shorter constructors.
     */
    public record Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo, double[] olho) {
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, Double.NaN, null);
        }
        public Ctx(TransformacaoCenas.Ctx cena, int sem, int ciclo, boolean low, boolean reduzidas, boolean ocultarClaroes, double luzCorpo) {
            this(cena, sem, ciclo, low, reduzidas, ocultarClaroes, luzCorpo, null);
        }
    }

    public static void ajustar(boolean low, boolean reduzidas, boolean ocultarClaroes) {
        ajLow = low; ajReduzidas = reduzidas; ajOcultar = ocultarClaroes;
    }

    static double escala(Ctx ctx) {
        // A scene scale of zero or less falls back to 1.
        return ctx.cena.s() > 0 ? ctx.cena.s() : 1.0;
    }

    static double alturaCorpo(Ctx ctx) {
        // The fallback height is 1.8 times the scale.
        return ctx.cena.h() > 0 ? ctx.cena.h() : 1.8 * escala(ctx);
    }

    static double fracao(double tl, double dur) {
        // A duration of zero or less counts as already finished.
        return dur > 0 ? clamp(tl / dur, 0.0, 1.0) : 1.0;
    }

    static double par(JsonObject e, String nome, double padrao) {
        return TfJson.num(e, nome, padrao);
    }
    static boolean parV(JsonObject e, String nome, boolean padrao) {
        JsonElement v = TfJson.get(e, nome); return v == null ? padrao : TfJson.verdade(v);
    }
    static JsonElement parE(JsonObject e, String nome, JsonElement padrao) {
        JsonElement v = TfJson.get(e, nome); return v == null ? padrao : v;
    }

    static JsonElement n(double v) {
        return new JsonPrimitive(v);
    }
    static JsonArray l(double... v) {
        return TfJson.json(v);
    }

    static double valorU(JsonElement v, double u) {
        if (!v.isJsonArray()) return TfJson.numero(v);
        // Per-thread cache of parsed curves, indexed by the element's identity hash
        CurvaU[] curvas = CURVAS_U.get();
        // The mask only spreads over every slot because the cache length is a power of two; with
        // 16 slots the index is 0..15.
        int indice = System.identityHashCode(v) & (curvas.length - 1);
        CurvaU entrada = curvas[indice];
        // Slots are checked by identity, not content, so a collision or an equal but distinct
        // element just re-parses and overwrites the slot.
        if (entrada == null || entrada.v() != v) {
            double[] vals = TfJson.vetor(v);
            curvas[indice] = entrada = new CurvaU(v, vals, vals.length == 2 ? null : TfBase.curva(vals));
        }
        double[] valores = entrada.a();
        // Two values mean a start and an end eased by u; longer arrays are sampled as a curve.
        if (valores.length == 2) return valores[0] + (valores[1] - valores[0]) * ease(u);
        return TfBase.amostra(entrada.k(), u);
    }

    private record CurvaU(JsonElement v, double[] a, double[][] k) {
    }

    private static final ThreadLocal<CurvaU[]> CURVAS_U = ThreadLocal.withInitial(() -> new CurvaU[16]);

    static double parU(JsonObject e, String nome, JsonElement padrao, double u) {
        return valorU(parE(e, nome, padrao), u);
    }

    static double raioOnda(JsonElement v, double r0, double k) {
        if (!v.isJsonArray()) return r0 + (TfJson.numero(v) - r0) * eout(k);
        double[] vals = TfJson.vetor(v);
        if (vals.length == 2) return vals[0] + (vals[1] - vals[0]) * eout(k);
        return TfBase.amostra(TfBase.curva(vals), k);
    }

    /**
     * For arrays longer than two, only odd indices (the second member of each pair) are compared.
     * Fewer than two values give NaN.
     */
    static double maximo(JsonElement v) {
        if (!v.isJsonArray()) return TfJson.numero(v);
        double[] vals = TfJson.vetor(v);
        if (vals.length == 2) return Math.max(vals[0], vals[1]);
        double m = vals.length > 1 ? vals[1] : Double.NaN;
        for (int i = 3; i < vals.length; i += 2) m = Math.max(m, vals[i]);
        return m;
    }
    record Cresce(double max, double f) {
    }

    /**
     * A numeric cr is a grow time in seconds, so tl / cr is eased, and cr <= 0 counts as fully
     * grown. Otherwise cr is sampled at u and clamped to 0..1.
     */
    static Cresce crescimento(JsonElement v, JsonElement cr, double tl, double u) {
        double crN = TfJson.ehNumero(cr) ? cr.getAsDouble() : Double.NaN;
        double fator = TfJson.ehNumero(cr) ? eout(crN > 0 ? tl / crN : 1.0) : clamp(valorU(cr, u), 0.0, 1.0);
        double max = maximo(v), atual;
        if (!v.isJsonArray()) atual = TfJson.numero(v) * fator;
        else if (v.getAsJsonArray().size() == 2) {
            double[] vals = TfJson.vetor(v);
            atual = vals[0] + (vals[1] - vals[0]) * fator;
        } else atual = valorU(v, u);
        // Example: v = [2, 6] halfway grown gives atual 4, max 6, f ≈ 0.67. A max of zero,
        // negative or NaN gives f = 0.
        return new Cresce(max, max > 0 ? clamp(atual / max, 0.0, 1.0) : 0.0);
    }

    static double alfaDe(JsonObject e, double padrao) {
        return clamp(par(e, "alfa", padrao), 0.0, 1.0);
    }

    static double fatorQualidade(Ctx ctx) {
        return ctx.low ? 0.5 : 1.0;
    }

    static double fatorParticulas(Ctx ctx) {
        return fatorQualidade(ctx) * (ctx.reduzidas ? 0.5 : 1.0);
    }

    static double nElementos(double n, Ctx ctx) {
        // Rounds half up, and any positive request yields at least one. Example: 3 at low quality
        // gives floor(1.5 + 0.5) = 2.
        return n > 0 ? Math.max(1, Math.floor(n * fatorQualidade(ctx) + 0.5)) : 0;
    }

    static double nParticulas(double n, Ctx ctx) {
        // Low quality and reduced particles together give 0.25, so 70 becomes 18.
        return n > 0 ? Math.max(1, Math.floor(n * fatorParticulas(ctx) + 0.5)) : 0;
    }
    static int semente(Ctx ctx, int sal, JsonObject e) {
        return TfBase.semear(ctx.sem ^ sal, int32(par(e, "sem", 0)));
    }

    static TfBase.Sorteio sorteioItem(int sem, int a, int b) {
        return TfBase.sorteio(TfBase.semear(TfBase.semear(sem, a), b));
    }
    /**
     * Each fade is capped at half the duration, so fade-in and fade-out never overlap. Example:
     * dur 1 and ent 0.8 gives e1 = 0.5. Fades under 1e-4 count as none, which avoids dividing by
     * about zero.
     */
    static double envelope(double tl, double dur, double ent, double sai) {
        double e1 = Math.min(ent, dur * 0.5), s1 = Math.min(sai, dur * 0.5);
        return (e1 > 1e-4 ? ease(tl / e1) : 1.0) * (s1 > 1e-4 ? ease((dur - tl) / s1) : 1.0);
    }
    private static final JsonPrimitive ALVO_AURA = new JsonPrimitive("alvo.aura");
    private static final JsonPrimitive ALVO_RAIO = new JsonPrimitive("alvo.raio");
    private static final JsonPrimitive ALVO_PELE = new JsonPrimitive("alvo.pele");
    private static final JsonPrimitive CHAO = new JsonPrimitive("chao");

    static double[] auraAlvo(Ctx ctx) {
        return TfBase.cor(ALVO_AURA, ctx.cena, AURA_PADRAO);
    }

    static double[] corDe(JsonElement spec, Ctx ctx, double[] padrao) {
        return TfBase.cor(spec, ctx.cena, padrao);
    }

    static double[] chaoDe(Ctx ctx) {
        return TfBase.cor(CHAO, ctx.cena);
    }

    static double[] poDoChao(Ctx ctx) {
        return TfBase.V.lerp(chaoDe(ctx), TERRA_CLARA, 0.55);
    }

    static double[] chaoEscuro(Ctx ctx) {
        return TfBase.V.lerp(chaoDe(ctx), TERRA_ESCURA, 0.75);
    }

    static double[] corRaio(Ctx ctx) {
        double[] c = TfBase.cor(ALVO_RAIO, ctx.cena, null);
        return c != null ? c : TfBase.V.lerp(auraAlvo(ctx), BRANCO, 0.55);
    }
    static double[][] baseDe(double[] n) {
        // Near-vertical normals cross with X instead of Y, because crossing with a nearly parallel
        // axis would give a near-zero vector.
        double[] eixoU = TfBase.V.norm(Math.abs(n[1]) > 0.9 ? TfBase.V.cross(n, new double[]{1, 0, 0}) : TfBase.V.cross(n, new double[]{0, 1, 0}));
        // The second axis is perpendicular to both, with the length of n, so n should be unit
        // length.
        return new double[][]{eixoU, TfBase.V.cross(n, eixoU)};
    }

    static void anel(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] c, double[] n, double raio, double larg, double alfa, double[] cor, int pontos) {
        // Rings that are nearly invisible or have a tiny radius are skipped.
        if (alfa <= 0.01 || raio <= 0.01) return;
        double[][] base = baseDe(n);
        double[] eixoA = base[0], eixoB = base[1];
        double[][] pts = new double[pontos][];
        for (int i = 0; i < pontos; i++) {
            // Points are spaced evenly without repeating the first, and the closed flag joins the
            // ends.
            double ang = i / (double) pontos * TAU;
            pts[i] = TfBase.V.add(c, TfBase.V.add(TfBase.V.mul(eixoA, Math.cos(ang) * raio), TfBase.V.mul(eixoB, Math.sin(ang) * raio)));
        }
        out.add(new TravessiaFx.Fita(lote, pts, cheio(pontos, larg), cheio(pontos, Math.min(1.0, alfa)), cor, true));
    }

    static void fita(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[][] pts, double larg, double alfa, double[] cor) {
        // Fewer than two points cannot form a ribbon, so nothing is added.
        if (pts.length < 2) return;
        out.add(new TravessiaFx.Fita(lote, pts, cheio(pts.length, larg), cheio(pts.length, alfa), cor, false));
    }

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
        out.add(new TravessiaFx.Ponto(lote, p, cor, alfa, tam));
    }

    static void sprite(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] p, double tam, double[] cor, double alfa) {
        out.add(new TravessiaFx.Sprite(lote, p, tam, cor, alfa));
    }
    static void disco(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] c, double[] n, double raio, double[] cor, double alfa) {
        out.add(new TravessiaFx.Disco(lote, c, n, raio, cor, alfa));
    }

    /**
     * Angles are in radians, and all zeros give the identity.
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
        cubo(out, c, new double[]{tam, tam, tam}, rot, cor, alfa);
    }
    static void cubo(List<TravessiaFx.Prim> out, double[] c, double[] tam, double[] rot, double[] cor, double alfa) {
        out.add(new TravessiaFx.Cubo(TravessiaFx.Lote.CUBO, c, tam, rot, cor, clamp(alfa, 0.0, 1.0)));
    }

    static double[] normalInclinada(double inc, double rumo) {
        double incRad = inc * GRAU, rumoRad = rumo * GRAU;
        // Inputs are in degrees. inc 0 points straight up, and a heading of 0 tilts toward +Z and
        // 90 toward +X. The result is unit length.
        return new double[]{Math.sin(rumoRad) * Math.sin(incRad), Math.cos(incRad), Math.cos(rumoRad) * Math.sin(incRad)};
    }
    record Prefixo(double[][] pts, double[] pos) {
    }

    static Prefixo prefixo(double[][] pts, double f) {
        int ultimo = pts.length - 1;
        double x = clamp(f, 0.0, 1.0) * ultimo;
        double m = Math.floor(x);
        List<double[]> res = new ArrayList<>();
        Lista pos = new Lista();
        // Example: 5 points and f = 0.6 give x = 2.4. Points 0..2 are kept, then the lerp of
        // points 2 and 3 at 0.4, with pos 0, 0.25, 0.5, 0.6.
        for (int i = 0; i <= m && i <= ultimo; i++) {
            res.add(pts[i]);
            pos.add(i / (double) ultimo);
        }
        // Fractions under 1e-4 add no extra point, so no near-duplicate of the last whole point is
        // added.
        if (m < ultimo && x - m > 1e-4) {
            res.add(TfBase.V.lerp(pts[(int) m], pts[(int) m + 1], x - m));
            pos.add(x / ultimo);
        }
        return new Prefixo(res.toArray(new double[0][]), pos.array());
    }

    static double[] pontoCasca(double[] centro, double Rh, double Rv, double fase, double elev) {
        double cosE = Math.cos(elev);
        // fase turns about the vertical axis from +Z toward +X, and elev is measured up from the
        // horizontal.
        return new double[]{centro[0] + Math.sin(fase) * cosE * Rh, centro[1] + Math.sin(elev) * Rv, centro[2] + Math.cos(fase) * cosE * Rh};
    }

    record Casca(double[] C, double Rh, double Rv) {
    }

    static Casca cascaDe(double raio, Ctx ctx) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        double Rh = raio * s;
        // Rv is at least 5% above Rh. Example: raio 1, s 1, h 1.8 give Rh 1 and Rv = max(1.05,
        // 1.216) = 1.216.
        return new Casca(new double[]{0, 0.52 * h, 0}, Rh, Math.max(Rh * 1.05, 0.62 * h + 0.1 * s));
    }

    public static double[] pontoAlvo(JsonElement spec, Ctx ctx) {
        double s = escala(ctx), h = alturaCorpo(ctx);
        TransformacaoCenas.Ancoras an = ctx.cena.ancoras();
        double[] olhos = an != null ? an.olhos() : null;
        double[] maoD = an != null ? an.maoD() : null;
        double[] maoE = an != null ? an.maoE() : null;
        // List specs are scaled; anchors and named fallbacks are not.
        if (TfJson.ehLista(spec)) return TfBase.V.mul(vec3(spec), s);
        String nome = TfJson.ehTexto(spec) ? spec.getAsString() : "";
        return switch (nome) {
            case "pes" -> new double[]{0, 0, 0};
            case "centro" -> new double[]{0, 0.55 * h, 0};
            case "olhos" -> olhos != null ? olhos : new double[]{0, 0.88 * h, 0.13 * h};
            case "cabeca" -> new double[]{0, h, 0};
            case "mao_d" -> maoD != null ? maoD : new double[]{0.19 * h, 0.34 * h, 0};
            case "mao_e" -> maoE != null ? maoE : new double[]{-0.19 * h, 0.34 * h, 0};
            // Both hand anchors are required; otherwise a fixed point in front of the chest is
            // used.
            case "maos" -> maoD != null && maoE != null ? TfBase.V.lerp(maoD, maoE, 0.5) : new double[]{0, 0.62 * h, 0.30 * s};
            // Unknown names and non-text specs land at 0.7 of the body height.
            default -> new double[]{0, 0.70 * h, 0};
        };
    }

    static void anelChao(JsonObject e, double tl, double dur, Ctx ctx, List<TravessiaFx.Prim> out) {
        double s = escala(ctx);
        // Life has a floor of 0.05 so tau / vida never divides by zero.
        double vida = Math.max(0.05, par(e, "vida", 0.9)), rep = par(e, "repete", 0);
        // With repete > 0 the ring restarts every rep seconds and tau is the time within the
        // current pulse. Example: rep 2 and tl 5.3 give pulso 2 and tau 1.3.
        double pulso = rep > 0 ? Math.floor(tl / rep) : 0, tau = rep > 0 ? tl - pulso * rep : tl;
        // Past its life a pulse draws nothing, leaving a gap until the next pulse when rep > vida.
        if (tau > vida) return;
        double k = tau / vida;
        double raioAnel = raioOnda(parE(e, "raio", n(7)), 0.4, k) * s;
        double alfaFinal = alfaDe(e, 1.0) * envelope(tl, dur, 0, par(e, "sai", 0.15));
        double larg = par(e, "largura", 1.0) * s;
        double[] cor = corDe(e.get("cor"), ctx, auraAlvo(ctx)), corPo = poDoChao(ctx);
        double y = Y_CHAO;
        anel(out, TravessiaFx.Lote.GLOW, new double[]{0, y, 0}, CIMA, raioAnel, larg * (1.4 * (1 - k) + 0.3), 0.8 * alfaFinal * (1 - ease(k)), cor, 64);
        anel(out, TravessiaFx.Lote.NUCLEO, new double[]{0, y + 0.02 * s, 0}, CIMA, raioAnel * 1.02, 0.13 * s, 0.85 * alfaFinal * (1 - ease(k * 1.25)), TfBase.V.lerp(cor, BRANCO, 0.75), 64);
        anel(out, TravessiaFx.Lote.SOMBRA, new double[]{0, 0.16 * s, 0}, CIMA, raioAnel * 0.86, larg * 1.1, 0.4 * alfaFinal * (1 - ease(k)), corPo, 64);
        double nP = nParticulas(par(e, "poeira", 70), ctx);
        // Seeding with the pulse index keeps the dust of one pulse stable across frames while each
        // new pulse gets a new pattern.
        TfBase.Sorteio sorteio = sorteioItem(semente(ctx, 0xA1C0, e), int32(pulso), 0);
        for (int i = 0; i < nP; i++) {
            double ang = sorteio.next() * TAU, atras = sorteio.entre(0, 0.30);
            double sobe = sorteio.entre(0.25, 0.9) * s, tam = sorteio.entre(0.2, 0.5) * s;
            // atras pulls a grain inside the ring and delays its sine arc, so grains rise and fall
            // behind the front.
            double dist = raioAnel * (1 - atras), yp = sobe * Math.sin(Math.PI * clamp(k * 1.3 - atras, 0.0, 1.0));
            ponto(out, TravessiaFx.Lote.POEIRA, new double[]{Math.cos(ang) * dist, y + yp, Math.sin(ang) * dist}, corPo, 0.4 * alfaFinal * (1 - ease(k)), tam);
        }
    }

}
