/*
 * Builds camera poses for transformation scenes from JSON shot specs. Body anchor points (feet,
 * centre, chest, eyes, hands, above the head) come from the scene context, scaled by its size.
 * Each named shot in PLANOS turns a spec and an eased progress k into a position and target. plano
 * picks the shot, applies offsets, pushes the position out of the body and caps its distance, then
 * adds an up vector, fov and roll. misturar blends two poses around the vertical axis, and
 * terceiraPessoa gives the gameplay camera pose.
 */
package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TfCamera {

    private TfCamera() {}

    /**
     * Mutable camera pose. The constructor sets only pos, alvo, cima, fov and rolo; tremor starts
     * at 1.0 and the other fields at zero or null.
     */
    public static final class Cam {
        public double[] pos;
        public double[] alvo;
        public double[] cima;
        public double fov;
        public double rolo;
        
        public double tremor = 1.0;
        
        public double corte;
        
        public String plano;
        
        public double jogo;

        public Cam(double[] pos, double[] alvo, double[] cima, double fov, double rolo) {
            this.pos = pos; this.alvo = alvo; this.cima = cima; this.fov = fov; this.rolo = rolo;
        }
    }

    /**
     * Position and target pair returned by every shot function.
     */
    public record PosAlvo(double[] pos, double[] alvo) { }

    public static final double RAIO_CORPO = 0.45;
    /**
     * Radius, in scale units, of the body column that seguro keeps the camera out of.
     */
    public static final double FOLGA = 0.5;
    /**
     * Largest distance from the origin that seguro allows.
     */
    public static final double DIST_MAX = 48.0;

    /**
     * A null context or a non-positive scale gives 1.0, so later multiplications never collapse to
     * zero.
     */
    static double escala(TransformacaoCenas.Ctx ctx) {
        return ctx != null && ctx.s() > 0 ? ctx.s() : 1.0;
    }

    /**
     * Falls back to 1.8 times the scale; for example s = 2 with no height gives 3.6.
     */
    static double altura(TransformacaoCenas.Ctx ctx) {
        return ctx != null && ctx.h() > 0 ? ctx.h() : 1.8 * escala(ctx);
    }

    /**
     * Default right-hand offset, multiplied by the scale; the left hand mirrors the x value.
     */
    static final double[] MAO_REPOUSO = {0.293, 0.703, 0.02};

    static final double OLHOS_FRENTE = 0.234;

    public record Ancoras(
            double[] pes, double[] centro, double[] peito, double[] olhos,
            double[] maoD, double[] maoE, double[] alto) {

        /**
         * Returns null for an unknown name so that ancora can reject it.
         */
        public double[] get(String nome) {
            return switch (nome) {
                case "pes" -> pes;
                case "centro" -> centro;
                case "peito" -> peito;
                case "olhos" -> olhos;
                case "maoD" -> maoD;
                case "maoE" -> maoE;
                case "alto" -> alto;
                default -> null;
            };
        }
    }

    /**
     * Eye and hand points come from the context when present and are cloned so later edits stay
     * local; the rest derive from h and s. With h = 1.8 and s = 1: centre y 0.99, chest y 1.26,
     * default eyes (0, 1.62, 0.234), top y 3.8.
     */
    public static Ancoras ancoras(TransformacaoCenas.Ctx ctx) {
        double s = escala(ctx);
        double h = altura(ctx);
        TransformacaoCenas.Ancoras A = ctx != null ? ctx.ancoras() : null;
        double[] olhos = A != null && A.olhos() != null ? A.olhos().clone()
                : new double[]{0.0, 0.90 * h, OLHOS_FRENTE * s};
        double[] maoD = A != null && A.maoD() != null ? A.maoD().clone()
                : new double[]{MAO_REPOUSO[0] * s, MAO_REPOUSO[1] * s, MAO_REPOUSO[2] * s};
        double[] maoE = A != null && A.maoE() != null ? A.maoE().clone()
                : new double[]{-MAO_REPOUSO[0] * s, MAO_REPOUSO[1] * s, MAO_REPOUSO[2] * s};
        return new Ancoras(
                new double[]{0.0, 0.0, 0.0},
                new double[]{0.0, 0.55 * h, 0.0},
                new double[]{0.0, 0.70 * h, 0.0},
                olhos, maoD, maoE,
                new double[]{0.0, h + 2.0 * s, 0.0});
    }

    /**
     * Alternate spellings for the hand anchors, mapped to the names that Ancoras.get accepts.
     */
    private static final Map<String, String> NOMES = Map.of(
            "mao_d", "maoD", "mao_e", "maoE", "maod", "maoD", "maoe", "maoE");

    /**
     * Resolves a spec in order: null gives the chest, text gives a named anchor, an array gives a
     * vector scaled by s, and an object gives its "ancora" (chest by default) plus a scaled
     * "mais". Example: {"ancora":"olhos","mais":[0,0.5,0]} with s = 2 gives the eyes plus (0, 1,
     * 0).
     */
    public static double[] ancora(JsonElement spec, TransformacaoCenas.Ctx ctx, Ancoras A) {
        if (A == null) A = ancoras(ctx);
        double s = escala(ctx);
        if (spec == null || spec.isJsonNull()) return A.peito().clone();
        if (TfJson.ehTexto(spec)) {
            String nome = spec.getAsString();
            // Aliases are translated first; any other name is looked up as written.
            double[] p = A.get(NOMES.getOrDefault(nome, nome));
            if (p == null) throw new IllegalArgumentException("âncora desconhecida: " + nome);
            return p.clone();
        }
        if (spec.isJsonArray()) return TfBase.V.mul(vec3(spec), s);
        double[] base = ancora(ou(TfJson.get(spec, "ancora"), "peito"), ctx, A);
        return TfJson.verdade(spec, "mais")
                ? TfBase.V.add(base, TfBase.V.mul(vec3(TfJson.get(spec, "mais")), s))
                : base;
    }

    /**
     * A number is a constant, a two-element array is interpolated by k, and an even array of four
     * or more is sampled as a curve at k. For example, [2,4] at k = 0.25 gives 2.5. Results are
     * not scaled here; callers multiply by s where needed.
     */
    static double par(JsonObject spec, String nome, double padrao, double k) {
        JsonElement v = TfJson.get(spec, nome);
        if (v == null) return padrao;
        if (TfJson.ehNumero(v)) return v.getAsDouble();
        if (v.isJsonArray() && v.getAsJsonArray().size() == 2) {
            double[] a = TfJson.vetor(v);
            return a[0] + (a[1] - a[0]) * k;
        }
        if (v.isJsonArray() && v.getAsJsonArray().size() >= 4
                && v.getAsJsonArray().size() % 2 == 0) {
            return TfBase.amostra(TfBase.curva(TfJson.vetor(v)), k);
        }
        throw new IllegalArgumentException("parâmetro inválido " + nome + ": " + v);
    }

    /**
     * Text or an object is read as an anchor, and that anchor's y, already in world units, is
     * used. Other values go through par and are scaled. A missing key returns padrao exactly as
     * given.
     */
    static double alturaDe(JsonObject spec, double padrao, double k,
                           TransformacaoCenas.Ctx ctx, Ancoras A) {
        JsonElement v = TfJson.get(spec, "altura");
        if (v == null) return padrao;
        if (TfJson.ehTexto(v) || v.isJsonObject()) return ancora(v, ctx, A)[1];
        return par(spec, "altura", 0.0, k) * escala(ctx);
    }

    /**
     * Places a point at d from the vertical axis, with the angle in degrees: 0 lies on +z and 90
     * on +x, so ang = 90 and d = 2 give (2, y, 0).
     */
    static double[] emVolta(double ang, double d, double y) {
        return new double[]{Math.sin(TfBase.rad(ang)) * d, y, Math.cos(TfBase.rad(ang)) * d};
    }

    /**
     * A shot's default easing name, default field of view and shape function.
     */
    public record Plano(String ease, double fov, Forma f) { }

    @FunctionalInterface
    public interface Forma {
        PosAlvo f(JsonObject sp, double k, TransformacaoCenas.Ctx ctx, Ancoras A,
                  double s, double h);
    }

    /**
     * Default start for "livre"; being an array, ancora scales it by s.
     */
    private static final JsonArray POS_LIVRE = lista(0.0, 1.2, 3.0);

    public static final Map<String, Plano> PLANOS;

    static {
        Map<String, Plano> P = new LinkedHashMap<>();
        // Camera sits in front of the eyes, shifted sideways by "lado"; it aims 0.1 s ahead of
        // them.
        P.put("close_olhos", new Plano("inout", 34, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 0.55, k) * s;
            double lado = par(sp, "lado", 0.15, k) * s;
            double[] olhos = A.olhos();
            return new PosAlvo(
                    TfBase.V.add(olhos, new double[]{lado, 0.02 * s, d}),
                    TfBase.V.add(olhos, new double[]{0.0, 0.0, 0.10 * s}));
        }));
        P.put("close_mao", new Plano("inout", 40, (sp, k, ctx, A, s, h) -> {
            // Only "e" selects the left hand, so any other value, or none, gives the right hand.
            String qual = "e".equals(TfJson.texto(sp, "mao")) ? "maoE" : "maoD";
            double[] M = A.get(qual);
            double lado = qual.equals("maoE") ? -1.0 : 1.0;
            double d = par(sp, "d", 0.9, k) * s;
            // The default angle follows the side: 25 degrees for the right hand and -25 for the
            // left.
            double ang = par(sp, "ang", 25.0 * lado, k);
            double y = par(sp, "altura", 0.12, k) * s;
            return new PosAlvo(TfBase.V.add(M, emVolta(ang, d, y)), M);
        }));
        P.put("close_pes", new Plano("inout", 45, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 1.1, k) * s;
            double ang = par(sp, "ang", 20.0, k);
            double y = par(sp, "altura", 0.25, k) * s;
            // Position and target ignore the anchors and stay near the ground at the origin.
            return new PosAlvo(emVolta(ang, d, y), new double[]{0.0, 0.12 * s, 0.0});
        }));
        P.put("medio", new Plano("inout", 50, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 2.6, k) * s;
            double ang = par(sp, "ang", 0.0, k);
            // With h = 1.8 the default camera height is 1.116.
            double y = alturaDe(sp, 0.62 * h, k, ctx, A);
            return new PosAlvo(emVolta(ang, d, y),
                    ancora(ou(TfJson.get(sp, "alvo"), "peito"), ctx, A));
        }));
        P.put("heroi", new Plano("inout", 60, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 3.0, k) * s;
            double ang = par(sp, "ang", 25.0, k);
            double y = alturaDe(sp, 0.35 * s, k, ctx, A);
            double olhar = par(sp, "olhar", 15.0, k);
            double[] pos = emVolta(ang, d, y);
            // Without "alvo", the target is on the axis, raised above the camera by tan(olhar)·d;
            // with d = 3 and olhar = 15 it sits about 0.80 higher.
            return new PosAlvo(pos, TfJson.verdade(sp, "alvo")
                    ? ancora(TfJson.get(sp, "alvo"), ctx, A)
                    : new double[]{0.0, y + Math.tan(TfBase.rad(olhar)) * d, 0.0});
        }));
        P.put("orbita", new Plano("linear", 50, (sp, k, ctx, A, s, h) -> {
            // a0 and a1 are plain numbers, so the angle sweeps linearly with k: from -45 to 45, k
            // = 0.5 gives 0.
            double a0 = TfJson.num(sp, "a0", -45.0);
            double a1 = TfJson.num(sp, "a1", 45.0);
            double d = par(sp, "d", 2.8, k) * s;
            double y = alturaDe(sp, 0.62 * h, k, ctx, A);
            return new PosAlvo(emVolta(a0 + (a1 - a0) * k, d, y),
                    ancora(ou(TfJson.get(sp, "alvo"), "peito"), ctx, A));
        }));
        P.put("push_in", new Plano("in", 50, (sp, k, ctx, A, s, h) -> {
            double d0 = TfJson.num(sp, "d0", 4.5);
            double d1 = TfJson.num(sp, "d1", 2.2);
            double ang = par(sp, "ang", 0.0, k);
            double y = alturaDe(sp, 0.62 * h, k, ctx, A);
            // The distance is interpolated from d0 to d1 before scaling: 4.5 to 2.2 gives 3.35 at
            // k = 0.5.
            return new PosAlvo(emVolta(ang, (d0 + (d1 - d0) * k) * s, y),
                    ancora(ou(TfJson.get(sp, "alvo"), "peito"), ctx, A));
        }));
        P.put("aereo", new Plano("inout", 60, (sp, k, ctx, A, s, h) -> {
            double y = par(sp, "altura", 12.0, k) * s;
            // olhar is the downward viewing angle, kept between 10 and 90 degrees.
            double olhar = TfBase.clamp(par(sp, "olhar", 80.0, k), 10.0, 90.0);
            double ang = par(sp, "ang", 0.0, k);
            double[] alvo = ancora(ou(TfJson.get(sp, "alvo"), "pes"), ctx, A);
            // The horizontal distance makes the line to the target drop at olhar. For y = 12,
            // target y 0 and olhar 80, hd ≈ 12 / 5.67 ≈ 2.12. Near 90 degrees the camera sits
            // straight overhead.
            double hd = olhar >= 89.9 ? 0.0
                    : (y - alvo[1]) / Math.tan(TfBase.rad(olhar));
            return new PosAlvo(TfBase.V.add(new double[]{alvo[0], 0.0, alvo[2]}, emVolta(ang, hd, y)), alvo);
        }));
        P.put("largo", new Plano("inout", 50, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 11.0, k) * s;
            double ang = par(sp, "ang", 0.0, k);
            double y = alturaDe(sp, 2.0 * s, k, ctx, A);
            return new PosAlvo(emVolta(ang, d, y),
                    ancora(ou(TfJson.get(sp, "alvo"), "centro"), ctx, A));
        }));
        P.put("escala_mundo", new Plano("inout", 60, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 36.0, k) * s;
            double ang = par(sp, "ang", 0.0, k);
            // Unlike alturaDe, this height accepts only numbers or curves, not anchors.
            double y = par(sp, "altura", 25.0, k) * s;
            return new PosAlvo(emVolta(ang, d, y),
                    ancora(ou(TfJson.get(sp, "alvo"), "centro"), ctx, A));
        }));
        P.put("tilt", new Plano("out", 50, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 2.4, k) * s;
            double ang = par(sp, "ang", 15.0, k);
            double y = alturaDe(sp, 0.35 * s, k, ctx, A);
            // The target slides from "desde" (feet) to "para" (eyes) as k advances.
            return new PosAlvo(emVolta(ang, d, y),
                    TfBase.V.lerp(ancora(ou(TfJson.get(sp, "desde"), "pes"), ctx, A),
                            ancora(ou(TfJson.get(sp, "para"), "olhos"), ctx, A), k));
        }));
        P.put("costas", new Plano("inout", 55, (sp, k, ctx, A, s, h) -> {
            double d = par(sp, "d", 2.2, k) * s;
            double lado = par(sp, "lado", 0.6, k) * s;
            double oy = A.olhos()[1];
            double y = alturaDe(sp, oy + 0.15 * s, k, ctx, A);
            // Camera behind the body on negative z; its default target lies 12 s ahead on +z,
            // slightly to the opposite side.
            return new PosAlvo(new double[]{lado, y, -d},
                    TfJson.verdade(sp, "alvo") ? ancora(TfJson.get(sp, "alvo"), ctx, A)
                            : new double[]{-lado * 0.15, oy - 0.10 * s, 12.0 * s});
        }));
        P.put("livre", new Plano("inout", 50, (sp, k, ctx, A, s, h) -> {
            // Position and target may each interpolate to "pos1" and "alvo1" by k; without them
            // they stay fixed.
            double[] posIni = ancora(TfJson.verdade(sp, "pos") ? TfJson.get(sp, "pos") : POS_LIVRE, ctx, A);
            double[] alvoIni = ancora(ou(TfJson.get(sp, "alvo"), "peito"), ctx, A);
            return new PosAlvo(
                    TfJson.verdade(sp, "pos1")
                            ? TfBase.V.lerp(posIni, ancora(TfJson.get(sp, "pos1"), ctx, A), k) : posIni,
                    TfJson.verdade(sp, "alvo1")
                            ? TfBase.V.lerp(alvoIni, ancora(TfJson.get(sp, "alvo1"), ctx, A), k) : alvoIni);
        }));
        PLANOS = Collections.unmodifiableMap(P);
    }

    // Pushes a position inside the body column out to its edge and caps the distance from the origin.
    public static double[] seguro(double[] pos, TransformacaoCenas.Ctx ctx) {
        // The column spans heights from -0.2 s to h + 0.2 s with radius FOLGA·s; for s = 1, (0.1,
        // 1, 0) becomes (0.5, 1, 0).
        double s = escala(ctx);
        double h = altura(ctx);
        double r = TfBase.hypot(pos[0], pos[2]);
        double[] p = pos;
        if (pos[1] > -0.2 * s && pos[1] < h + 0.2 * s && r < FOLGA * s) {
            // A point on the axis itself has no direction, so it is pushed along +z.
            double dx = r > 1e-6 ? pos[0] / r : 0.0;
            double dz = r > 1e-6 ? pos[2] / r : 1.0;
            p = new double[]{dx * FOLGA * s, pos[1], dz * FOLGA * s};
        }
        double l = TfBase.V.len(p);
        // Scales down along the same ray; a length of 60 becomes 48.
        return l > DIST_MAX ? TfBase.V.mul(p, DIST_MAX / l) : p;
    }

    private static final double[] CIMA = {0.0, 1.0, 0.0};

    /**
     * An explicit "cima" wins after normalising. Otherwise world up is used unless the view is
     * within about 10 degrees of vertical (|dy| ≥ 0.985). In that case the horizontal view
     * direction is used, or +z when there is none.
     */
    static double[] cimaDe(double[] pos, double[] alvo, JsonElement cima) {
        double[] d = TfBase.V.norm(TfBase.V.sub(alvo, pos));
        if (TfJson.verdade(cima)) return TfBase.V.norm(vec3(cima));
        if (Math.abs(d[1]) < 0.985) return CIMA.clone();
        double[] hz = {d[0], 0.0, d[2]};
        double l = TfBase.hypot(hz[0], hz[2]);
        return l > 1e-6 ? new double[]{hz[0] / l, 0.0, hz[2] / l} : new double[]{0.0, 0.0, 1.0};
    }

    /**
     * Null gives zero, three numbers give a vector scaled by s, and two arrays are interpolated by
     * k and then scaled; any other form throws.
     */
    public static double[] deslocamento(JsonElement v, String nome, double k, double s) {
        if (v == null || v.isJsonNull()) return new double[]{0.0, 0.0, 0.0};
        if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            if (a.size() == 3 && TfJson.ehNumero(a.get(0)) && TfJson.ehNumero(a.get(1))
                    && TfJson.ehNumero(a.get(2)))
                return TfBase.V.mul(vec3(v), s);
            if (a.size() == 2 && a.get(0).isJsonArray() && a.get(1).isJsonArray())
                return TfBase.V.mul(TfBase.V.lerp(vec3(a.get(0)), vec3(a.get(1)), k), s);
        }
        throw new IllegalArgumentException("deslocamento inválido " + nome + ": " + v);
    }

    public static Cam plano(JsonObject spec, double tl, double dur, TransformacaoCenas.Ctx ctx) {
        String nome = TfJson.texto(spec, "plano");
        // A missing or unknown shot name falls back to "medio".
        Plano P = nome != null && PLANOS.containsKey(nome) ? PLANOS.get(nome) : PLANOS.get("medio");
        double k = TfBase.easing(TfJson.textoOu(spec, "ease", P.ease()))
                .applyAsDouble(dur > 0 ? tl / dur : 1.0);
        double s = escala(ctx);
        double h = altura(ctx);
        Ancoras A = ancoras(ctx);
        PosAlvo r = P.f().f(spec, k, ctx, A, s, h);
        // The "mais" offset is added before seguro, so the final position still respects the body
        // column and distance cap; the target offset is not limited.
        double[] pos = seguro(TfBase.V.add(r.pos(), deslocamento(TfJson.get(spec, "mais"), "mais", k, s)), ctx);
        double[] alvo = TfBase.V.add(r.alvo(), deslocamento(TfJson.get(spec, "alvoMais"), "alvoMais", k, s));
        return new Cam(pos, alvo, cimaDe(pos, alvo, TfJson.get(spec, "cima")),
                par(spec, "fov", P.fov(), k), par(spec, "rolo", 0.0, k));
    }

    /**
     * The eye sits at 0.9 h. The forward vector tilts down by pitch, the camera sits d behind the
     * eye and the target is one unit ahead. With pitch 0 and h = 1.8 the camera is at (0, 1.62,
     * -4). A distance or fov that TfJson.ou0 reduces to zero falls back to 4 or 70.
     */
    public static Cam terceiraPessoa(TransformacaoCenas.Ctx ctx,
                                     double pitchGraus, double distanciaTerceira, double fovJogo) {
        double[] olho = {0.0, 0.90 * altura(ctx), 0.0};
        double pitch = TfBase.rad(TfJson.ou0(pitchGraus));
        double d = TfJson.ou0(distanciaTerceira) != 0 ? distanciaTerceira : 4.0;
        double[] f = {0.0, -Math.sin(pitch), Math.cos(pitch)};
        return new Cam(TfBase.V.sub(olho, TfBase.V.mul(f, d)), TfBase.V.add(olho, f), CIMA.clone(),
                TfJson.ou0(fovJogo) != 0 ? fovJogo : 70.0, 0.0);
    }

    public static Cam terceiraPessoa(TransformacaoCenas.Ctx ctx) {
        return terceiraPessoa(ctx, 0.0, 4.0, 70.0);
    }

    /**
     * Position is blended in cylinder coordinates around the vertical axis, so a blend swings
     * around the body instead of passing through it. k is clamped to [0, 1], and seguro runs only
     * when ctx is non-null.
     */
    public static Cam misturar(Cam a, Cam b, double k, TransformacaoCenas.Ctx ctx) {
        k = TfBase.clamp(k, 0.0, 1.0);
        double ra = TfBase.hypot(a.pos[0], a.pos[2]), rb = TfBase.hypot(b.pos[0], b.pos[2]);
        double ga = Math.atan2(a.pos[0], a.pos[2]), gb = Math.atan2(b.pos[0], b.pos[2]);
        // A pose on the axis has no meaningful angle, so it borrows the other pose's angle.
        if (ra < 1e-6) ga = gb;
        else if (rb < 1e-6) gb = ga;
        // The angle difference is wrapped to [-π, π] to take the short way: 170° to -170° turns
        // +20°, not -340°.
        double dg = gb - ga;
        while (dg > Math.PI) dg -= 2 * Math.PI;
        while (dg < -Math.PI) dg += 2 * Math.PI;
        double g = ga + dg * k, r = ra + (rb - ra) * k;
        double[] cil = {Math.sin(g) * r, a.pos[1] + (b.pos[1] - a.pos[1]) * k, Math.cos(g) * r};
        double[] pos = ctx != null ? seguro(cil, ctx) : cil;
        double[] alvo = TfBase.V.lerp(a.alvo, b.alvo, k);
        double[] cl = TfBase.V.lerp(a.cima, b.cima, k);
        // Opposite up vectors can cancel out midway; then b's up is used.
        double[] cima = TfBase.V.len(cl) > 1e-6 ? TfBase.V.norm(cl) : b.cima.clone();
        return new Cam(pos, alvo, cima, a.fov + (b.fov - a.fov) * k, a.rolo + (b.rolo - a.rolo) * k);
    }

    /**
     * A default name is wrapped as a JSON string so that ancora reads it as an anchor name.
     */
    static JsonElement ou(JsonElement v, String padrao) {
        return TfJson.verdade(v) ? v : new JsonPrimitive(padrao);
    }

    /**
     * Missing components become NaN and extra ones are dropped; a null vector gives all NaN.
     */
    static double[] vec3(JsonElement v) {
        double[] a = TfJson.vetor(v);
        double[] o = {Double.NaN, Double.NaN, Double.NaN};
        if (a != null) System.arraycopy(a, 0, o, 0, Math.min(3, a.length));
        return o;
    }

    static JsonArray lista(double... v) {
        return TfJson.json(v);
    }
}
