/*
 * Static rules for a transformation scene, with no mutable state beyond constants and the light
 * direction LUZ_PLACA computed at class load. Small decision helpers pick a music action, a card's
 * duration and position from JSON, a decibel gain, a step index for a form jump, and an impact
 * threshold from luminance quantiles. For stripes, geometriaFaixa clips a line to the screen,
 * uFaixa/vFaixa map points into its frame, texelFaixa shades them with hashed value noise, and
 * pintarFundo composites the result into an RGBA byte buffer. malhaAbertura and malhaPlaca write
 * vertex data into caller-supplied arrays, sized by ABRE_VERTICES·ABRE_CAMPOS and by
 * tamanhoMalhaPlaca. The rest blend backlight colors, plate rim and alpha terms, and growth,
 * thickness and glow values for segmented strands driven by a grown length.
 */
package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

public final class TfRegras {

    private TfRegras() {}

    /**
     * Clamps v into [a, b]; min is applied last, so a > b yields b, and a NaN v stays NaN because
     * Math.max and Math.min propagate it.
     */
    static double clamp(double v, double a, double b) {
        return Math.min(b, Math.max(a, v));
    }

    /**
     * Smoothstep: x is mapped linearly so that a gives t=0 and b gives t=1, clamped, then eased as
     * 3t²−2t³. Reversed edges (a > b) give a falling curve, which texelFaixa relies on. Example:
     * a=1.5, b=2.2, x=1.85 gives t=0.5 and result 0.5.
     */
    static double ss(double a, double b, double x) {
        double t = clamp((x - a) / (b - a), 0, 1);

        return t * t * (3 - 2 * t);
    }

    /**
     * Oriented box built by caixaCubo: a world-space centre plus three axis vectors already scaled
     * by size and k, kept right-handed.
     */
    public record Caixa(double[] centro, double[] x, double[] y, double[] z) {}

    static double[] cruz(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double ponto(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Playback state: the stream was at position pos0 at time t0, so at time agora it is expected
     * at pos0 + (agora − t0).
     */
    public record Stream(double pos0, double t0) {}

    public record Pedido(double pos, double vol) {}

    /**
     * acao is "tocar", "parar" or null for no action; vol is the volume to apply.
     */
    public record Passo(String acao, double vol) {}

    /**
     * With no request, a running stream gets "parar" and an idle one gets no action, both at
     * volume 0. Otherwise the stream is restarted only when there is none or it has drifted; in
     * every other case only the volume is updated.
     */
    public static Passo passoMusica(Stream estado, Pedido q, double agora) {
        if (q == null)
            return new Passo(estado != null ? "parar" : null, 0);

        // Drift test: pos0=10, t0=5, agora=7 projects to 12, so a request at 12.05 is within 0.1
        // and keeps playing, while 12.2 triggers "tocar" at the requested position.
        if (estado == null || Math.abs(estado.pos0() + (agora - estado.t0()) - q.pos()) > 0.1)
            return new Passo("tocar", q.vol());

        return new Passo(null, q.vol());
    }

    /**
     * Returns 0 at distances up to PERTO_SOME, 1 from PERTO_INTEIRO on, and eases in between;
     * d=1.85 gives 0.5.
     */
    public static double fatorPerto(double d) {
        return ss(PERTO_SOME, PERTO_INTEIRO, d);
    }

    public static double distancia(double[] p, double[] olho) {
        return TfBase.hypot(p[0] - olho[0], p[1] - olho[1], p[2] - olho[2]);
    }

    /**
     * Shading from a normal: squared components are weighted 0.6 for x, 0.8 for z, and (3+y)/4 for
     * y, so an upward unit normal gives 1, a downward one 0.5 and one along x gives 0.6. The sum
     * is capped at 1.
     */
    public static double luzFace(double[] n) {
        double x = n[0], y = n[1], z = n[2];
        return Math.min(x * x * 0.6D + y * y * ((3 + y) / 4) + z * z * 0.8D, 1);
    }

    /**
     * Distance band used by fatorPerto.
     */
    public static final double PERTO_SOME = 1.5D;
    public static final double PERTO_INTEIRO = 2.2D;
    public static final List<String> PERTO_LOTES = List.of("bloco", "puff", "cubo");
    /**
     * Card defaults: CARTAO_DUR replaces a missing, zero or NaN duration, CARTAO_DUR_MIN is the
     * duration floor, and a numeric position is clamped into [CARTAO_POS_MIN, CARTAO_POS_MAX].
     */
    public static final double CARTAO_DUR = 2.5D;
    public static final double CARTAO_DUR_MIN = 0.8D;
    public static final double CARTAO_POS_MIN = 0.62D;
    public static final double CARTAO_POS_MAX = 0.94D;
    public static final double MUSICA_SEEK = 0.1D;
    /**
     * Impact threshold: IMPACTO_LIMIAR is the fallback and the lower bound applied to the 25%
     * quantile (IMPACTO_TINTA_MIN), while the 75% quantile (IMPACTO_TINTA_MAX) caps the result.
     * The edge width is IMPACTO_BORDA_REL of the threshold, capped at IMPACTO_BORDA.
     */
    public static final double IMPACTO_LIMIAR = 0.3D;
    public static final double IMPACTO_TINTA_MIN = 0.25D;
    public static final double IMPACTO_TINTA_MAX = 0.75D;
    public static final double IMPACTO_BORDA = 0.025D;
    public static final double IMPACTO_BORDA_REL = 0.25D;

    /**
     * baixo is true exactly when no finite numeric position was found, in which case pos is NaN.
     */
    public record Cartao(double dur, double pos, boolean baixo) {}

    /**
     * Event choice: mode "CURTA" looks for phase finalCurto, "INSTANTANEA" for revelacao, and any
     * other mode, null included, for final. If that phase is absent the "final" event is tried,
     * then the first list element if TfJson.verdade accepts it, else an empty object. Keys
     * cartaoDur and cartaoPos on tela take precedence over the event's dur and pos.
     */
    public static Cartao cartao(JsonObject cena, String modo, JsonObject tela) {
        List<JsonElement> lista = TfJson.concat(TfJson.get(TfJson.obj(cena, "tela"), "cartao"));
        String fase = "CURTA".equals(modo) ? "finalCurto" : "INSTANTANEA".equals(modo) ? "revelacao" : "final";
        JsonElement ev = achar(lista, fase);
        if (ev == null)
            ev = achar(lista, "final");

        if (ev == null)
            ev = !lista.isEmpty() && TfJson.verdade(lista.get(0)) ? lista.get(0) : new JsonObject();

        // a tela sobrepõe os valores do evento
        JsonElement dur = TfJson.tem(tela, "cartaoDur") ? TfJson.get(tela, "cartaoDur")
                : TfJson.tem(ev, "dur") ? TfJson.get(ev, "dur") : null;
        JsonElement pos = TfJson.tem(tela, "cartaoPos") ? TfJson.get(tela, "cartaoPos")
                : TfJson.tem(ev, "pos") ? TfJson.get(ev, "pos") : null;
        // Duration rules: missing gives 2.5; zero or NaN also falls back to 2.5; the result is
        // floored at 0.8, so dur=0.5 or dur=−3 gives 0.8.
        double d = dur == null ? CARTAO_DUR : TfJson.numero(dur);
        d = Math.max(CARTAO_DUR_MIN, d != 0 && !Double.isNaN(d) ? d : CARTAO_DUR);
        // A finite numeric position is clamped, so 0.5 becomes 0.62 and 1.2 becomes 0.94; anything
        // else yields NaN with baixo set.
        boolean numero = TfJson.ehNumero(pos) && Double.isFinite(pos.getAsDouble());

        return numero ? new Cartao(d, clamp(pos.getAsDouble(), CARTAO_POS_MIN, CARTAO_POS_MAX), false)
                : new Cartao(d, Double.NaN, true);
    }

    /**
     * Returns the first element that TfJson.verdade accepts and whose "fase" text equals fase, or
     * null if none matches.
     */
    private static JsonElement achar(List<JsonElement> lista, String fase) {
        for (JsonElement e : lista) {
            if (TfJson.verdade(e) && fase.equals(TfJson.texto(e, "fase")))
                return e;
        }

        return null;
    }

    /**
     * Converts a decibel gain to a linear factor as 10^(dB/20); a null Mc gives 0. In faixa mode
     * ganhoFaixa wins over ganho, and the factor is limited to [0, 2]: +6 dB gives about 1.995 and
     * +10 dB gives 2. Otherwise positive gains are cut to 0 dB, so −6 dB gives about 0.501 and +3
     * dB gives 1.
     */
    public static double ganhoMusica(JsonObject Mc, boolean usaFaixaNoLugarDoRecorte) {
        if (Mc == null)
            return 0;

        double ganho = TfJson.numOu(Mc, "ganho", 0);
        if (usaFaixaNoLugarDoRecorte) {
            double dB = TfJson.tem(Mc, "ganhoFaixa") ? TfJson.num(Mc, "ganhoFaixa") : ganho;

            return clamp(Math.pow(10, dB / 20), 0, 2);
        }

        return Math.pow(10, Math.min(0, ganho) / 20);
    }

    /**
     * Returns null for a null index, a null list or an index outside [0, size); otherwise the
     * element at that index.
     */
    public static <T> T origemDoSalto(Integer origemDegrau, List<T> degraus) {
        if (origemDegrau == null || degraus == null || origemDegrau < 0 || origemDegrau >= degraus.size())
            return null;

        return degraus.get(origemDegrau);
    }

    /**
     * Collects the non-empty text entries of the "passa" array in order. A null D, a missing key
     * or a non-array value gives an empty list, and other entries are skipped.
     */
    public static List<String> passa(JsonObject D) {
        List<String> out = new ArrayList<>();
        JsonElement p = D == null ? null : D.get("passa");
        if (p == null || !p.isJsonArray())
            return out;

        for (JsonElement x : p.getAsJsonArray()) {
            if (TfJson.ehTexto(x) && !x.getAsString().isEmpty())
                out.add(x.getAsString());
        }

        return out;
    }

    /**
     * Result codes: −1 means no match, 0 means the origin is the starting form "de", and i+1 means
     * it matches passa entry i. All comparisons are lower-cased and go through idDaForma with the
     * race. Example: passa ["forma/a","forma/b"] and origem "Forma/B" both normalise to r/forma/b,
     * giving 2.
     */
    public static int passaDoSalto(JsonObject D, String origem, String raca) {
        List<String> P = passa(D);
        if (P.isEmpty())
            return -1;

        String r = raca == null ? "" : raca.toLowerCase(Locale.ROOT);
        String o = origem == null ? "" : origem.toLowerCase(Locale.ROOT);
        // The part after the first '/', or the whole string when there is no slash: "x/ssj" gives
        // "ssj", "a/b/c" gives "b/c", and a null origin gives "".
        String forma = o.substring(o.indexOf('/') + 1);
        JsonElement deJ = D.get("de");
        // A missing, empty or non-text "de" counts as "base".
        String de = TfJson.ehTexto(deJ) && !deJ.getAsString().isEmpty() ? deJ.getAsString().toLowerCase(Locale.ROOT) : "base";

        // A non-base origin is looked up among the passa entries first, and only then compared
        // with a non-base "de".
        if (!forma.isEmpty() && !forma.equals("base")) {
            String oId = idDaForma(o, r);

            for (int i = 0; i < P.size(); i++) {
                if (idDaForma(P.get(i).toLowerCase(Locale.ROOT), r).equals(oId))
                    return i + 1;
            }

            return !de.equals("base") && idDaForma(de, r).equals(oId) ? 0 : -1;
        }

        // An empty or base origin matches only when the starting form is base.
        return de.equals("base") ? 0 : -1;
    }

    /**
     * Normalises a form to exactly three '/'-separated parts. Three or more parts keep the first
     * three ("a/b/c/d" gives "a/b/c"), two parts get the race in front ("a/b" with r "x" gives
     * "x/a/b"), and one part gets the race and an empty middle ("a" gives "x//a"). The −1 limit
     * keeps trailing empty parts, so "a/" counts as two.
     */
    static String idDaForma(String s, String r) {
        String[] p = s.split("/", -1);

        return p.length >= 3 ? p[0] + "/" + p[1] + "/" + p[2] : p.length == 2 ? r + "/" + p[0] + "/" + p[1] : r + "//" + p[0];
    }

    /**
     * Luma from the ITU-R BT.601 weights; corContraluz uses the same weights.
     */
    public static double lumImpacto(double r, double g, double b) {
        return 0.299D * r + 0.587D * g + 0.114D * b;
    }

    /**
     * Uses the finite values among the first min(n, length) entries, sorts them, and returns the
     * 25% quantile raised to at least 0.3, then capped by the 75% quantile. Example: 0.1, 0.2,
     * 0.5, 0.9 give q25=0.2, raised to 0.3, and q75=0.5, so 0.3.
     */
    public static double limiarImpacto(double[] lums, int n) {
        if (lums == null)
            return IMPACTO_LIMIAR;

        // A negative n gives an empty array; non-finite values are skipped and m counts the kept
        // ones at the front of ord.
        double[] ord = new double[Math.max(0, Math.min(n, lums.length))];
        int m = 0;
        for (int i = 0; i < ord.length; i++) {
            if (Double.isFinite(lums[i]))
                ord[m++] = lums[i];
        }

        // No usable value, including n ≤ 0, falls back to IMPACTO_LIMIAR.
        if (m == 0)
            return IMPACTO_LIMIAR;

        Arrays.sort(ord, 0, m);
        return Math.min(quantil(ord, m, IMPACTO_TINTA_MAX), Math.max(quantil(ord, m, IMPACTO_TINTA_MIN), IMPACTO_LIMIAR));
    }

    /**
     * Nearest-rank quantile: index round(f·(m−1)) clamped into [0, m−1]. It needs m ≥ 1 and the
     * first m entries sorted; with m=4 and f=0.75 the index is round(2.25)=2.
     */
    private static double quantil(double[] ord, int m, double f) {
        return ord[(int) Math.min(m - 1, Math.max(0, Math.round(f * (m - 1))))];
    }

    /**
     * A quarter of the threshold, capped at 0.025; a non-finite threshold uses 0.3 and a negative
     * one gives 0. 0.3 gives 0.025 and 0.08 gives 0.02.
     */
    public static double bordaImpacto(double limiar) {
        return Math.min(IMPACTO_BORDA, Math.max(0, Double.isFinite(limiar) ? limiar : IMPACTO_LIMIAR) * IMPACTO_BORDA_REL);
    }

    /**
     * Stripe defaults: FAIXA_COR and FAIXA_NUCLEO are the fallback colours in texelFaixa and
     * malhaAbertura, and the scalar defaults match the literals used by geometriaFaixa and
     * texelFaixa.
     */
    public static final double[] FAIXA_COR = {1, 0.16D, 0.06D};
    public static final double[] FAIXA_NUCLEO = {1, 0.68D, 0.66D};
    public static final double FAIXA_ANGULO = -24;
    public static final double FAIXA_LARGURA = 0.075D;
    public static final double FAIXA_AFINA = 0.85D;
    public static final double FAIXA_RUIDO = 0.7D;
    public static final double FAIXA_BRILHO = 1;
    /**
     * Per-channel factors applied to the stripe colour to form its deep shade in texelFaixa.
     */
    private static final double[] FUNDA = {0.95D, 0.12D, 0};

    /**
     * Replaces NaN and both infinities with the default d.
     */
    static double valor(double v, double d) {
        return Double.isFinite(v) ? v : d;
    }

    /**
     * A null backdrop gives 0.
     */
    public static double acendeCorpo(TransformacaoCenas.Fundo F) {
        return F == null ? 0 : acendeCorpo(F.alfa(), F.luz());
    }

    /**
     * Alpha clamped to [0, 1] times light clamped to [0, 1], where a non-finite light counts as 1.
     * An alpha that is not above 0, NaN included, gives 0. alfa 1.4 with luz 0.5 gives 0.5.
     */
    public static double acendeCorpo(double alfa, double luz) {
        return alfa > 0 ? clamp(alfa, 0, 1) * clamp(valor(luz, 1), 0, 1) : 0;
    }

    /**
     * Distance of the head in front of the eye along frente, divided by |frente| (a zero or NaN
     * length divides by 1). atras is added (non-finite uses 0.7) and the result is floored at 0.3.
     * A head 2 units ahead along a unit frente with default atras gives 2.7.
     */
    public static double profundidadeFundo(double[] olho, double[] frente, double[] cabeca, double atras) {
        double l = TfBase.hypot(frente[0], frente[1], frente[2]);
        if (l == 0 || Double.isNaN(l))
            l = 1;

        double d = ((cabeca[0] - olho[0]) * frente[0] + (cabeca[1] - olho[1]) * frente[1]
                + (cabeca[2] - olho[2]) * frente[2]) / l;

        return Math.max(0.3D, d + valor(atras, 0.7D));
    }

    /**
     * Builds three axis rows from cos/sin of three angles in radians. A null or all-zero rot gives
     * the identity rows (1,0,0), (0,1,0) and (0,0,1). caixaCubo uses the rows as the local box
     * axes.
     */
    public static double[][] eixos(double[] rot) {
        double[] r = rot != null ? rot : new double[]{0, 0, 0};
        double a = Math.cos(r[0]), b = Math.sin(r[0]);
        double c = Math.cos(r[1]), d = Math.sin(r[1]);
        double e = Math.cos(r[2]), f = Math.sin(r[2]);

        return new double[][]{
                {c * e, a * f + b * d * e, b * f - a * d * e},
                {-c * f, a * e - b * d * f, b * e + a * d * f},
                {d, -b * c, a * c}
        };
    }

    /**
     * Each local axis row is mapped by dirMundo and scaled by its size times k, and the centre is
     * mapped by paraMundo. A tam with fewer than three entries uses tam[0] on every axis, so it
     * needs at least one entry.
     */
    public static Caixa caixaCubo(double[] c, double[] tam, double[] rot, UnaryOperator<double[]> paraMundo, UnaryOperator<double[]> dirMundo, double k) {
        double[] t = tam.length >= 3 ? tam : new double[]{tam[0], tam[0], tam[0]};
        double[][] E = eixos(rot);
        double[][] ax = new double[3][];
        for (int i = 0; i < 3; i++) {
            double[] w = dirMundo.apply(E[i]);
            ax[i] = new double[]{w[0] * t[i] * k, w[1] * t[i] * k, w[2] * t[i] * k};
        }

        // mantém a base destra
        if (ponto(cruz(ax[0], ax[1]), ax[2]) < 0)
            ax[2] = new double[]{-ax[2][0], -ax[2][1], -ax[2][2]};

        return new Caixa(paraMundo.apply(c), ax[0], ax[1], ax[2]);
    }

    public static Caixa caixaCubo(TravessiaFx.Cubo q, UnaryOperator<double[]> paraMundo, UnaryOperator<double[]> dirMundo, double k) {
        return caixaCubo(q.c(), q.tam(), q.rot(), paraMundo, dirMundo, k);
    }

    /**
     * Half extents of the backdrop plane.
     */
    public record Plano(double meiaAltura, double meiaLargura) {}

    /**
     * Half height is D·tan(fov/2) with fov in degrees (fov·π/360 is the half angle in radians),
     * times margem; half width is that times aspecto. D=2, fov=90 and margem 1 give 2, and aspect
     * 1.5 gives 3.
     */
    public static Plano planoFundo(double D, double fov, double aspecto, double margem) {
        double meiaAltura = D * StrictMath.tan(fov * Math.PI / 360) * margem;

        return new Plano(meiaAltura, meiaAltura * aspecto);
    }

    /**
     * Default margin 1.02, the value of FUNDO_MARGEM.
     */
    public static Plano planoFundo(double D, double fov, double aspecto) {
        return planoFundo(D, fov, aspecto, 1.02D);
    }

    /**
     * Backdrop parameters; profundidadeFundo and planoFundo use literals of the same values for
     * the minimum depth, the offset behind the head and the margin.
     */
    public static final double FUNDO_PROF_MIN = 0.3D;
    public static final double FUNDO_MARGEM = 1.02D;
    public static final double FUNDO_BORDA = 0.08D;
    public static final double FUNDO_PONTA = 0.03D;
    public static final double FUNDO_ATRAS = 0.7D;
    public static final double FUNDO_LUZ = 1;

    /**
     * a and b are the ends of the clipped and extended stripe axis, dir its unit direction and nrm
     * the perpendicular to the left. comp is the distance from a to b, larg the full width and
     * afina the taper.
     */
    public record Geometria(double[] a, double[] b, double[] dir, double[] nrm, double comp, double larg, double afina) {}

    /**
     * Screen space spans [−aspecto/2, aspecto/2] horizontally and [−0.5, 0.5] vertically. The
     * infinite line through pos at the given angle is clipped to that rectangle, slab by slab. The
     * start is then pushed back by the width and the end forward by width·(1−afina). Returns null
     * when the line misses the screen or the width is not positive.
     */
    public static Geometria geometriaFaixa(double angulo, double[] pos, double largura, double afina,
                                           double aspecto) {
        // Angle in degrees, default −24, converted to radians for StrictMath.
        double ang = valor(angulo, -24.0D) * Math.PI / 180.0D;
        double[] dir = {StrictMath.cos(ang), StrictMath.sin(ang)};
        double[] nrm = {-dir[1], dir[0]};
        double[] p = {
                valor(pos != null && pos.length > 0 ? pos[0] : Double.NaN, 0.0D),
                valor(pos != null && pos.length > 1 ? pos[1] : Double.NaN, 0.0D)
        };
        double larg = Math.max(0.0D, valor(largura, 0.075D));
        double af = clamp(valor(afina, 0.85D), 0.0D, 1.0D);
        double[] H = {aspecto / 2.0D, 0.5D};
        double s0 = Double.NEGATIVE_INFINITY;
        double s1 = Double.POSITIVE_INFINITY;

        // recorta a reta pelo retângulo da tela
        for (int k = 0; k < 2; k++) {
            // A line parallel to this axis either lies inside the slab, leaving the interval
            // unchanged, or misses the screen entirely.
            if (Math.abs(dir[k]) < 1.0e-9D) {
                if (Math.abs(p[k]) > H[k])
                    return null;

                continue;
            }

            // Parameters where the line crosses the two slab edges, ordered, then intersected into
            // [s0, s1]. With angle 0, pos (0,0) and aspect 16/9 this gives [−0.889, 0.889].
            double a = (-H[k] - p[k]) / dir[k];
            double b = (H[k] - p[k]) / dir[k];
            if (a > b) {
                double x = a;
                a = b;
                b = x;
            }

            s0 = Math.max(s0, a);
            s1 = Math.min(s1, b);
        }

        // The negated tests also reject NaN values.
        if (!(s1 > s0) || !(larg > 0.0D))
            return null;

        // Continuing the example with width 0.075 and taper 0.85: s0=−0.964, s1=0.900 and
        // comp≈1.864.
        s0 -= larg;
        s1 += larg * (1.0D - af);
        return new Geometria(
                new double[]{p[0] + dir[0] * s0, p[1] + dir[1] * s0},
                new double[]{p[0] + dir[0] * s1, p[1] + dir[1] * s1},
                dir,
                nrm,
                s1 - s0,
                larg,
                af
        );
    }

    public static Geometria geometriaFaixa(TransformacaoCenas.Faixa f, double aspecto) {
        return geometriaFaixa(f.angulo(), f.pos(), f.largura(), f.afina(), aspecto);
    }

    /**
     * u runs from 0 at a to 1 at b; v is the signed offset along nrm in half-widths, so ±1 at the
     * nominal edges.
     */
    public static double[] uvFaixa(Geometria g, double x, double y) {
        return new double[]{uFaixa(g, x, y), vFaixa(g, x, y)};
    }

    static double uFaixa(Geometria g, double x, double y) {
        double dx = x - g.a[0], dy = y - g.a[1];
        return (dx * g.dir[0] + dy * g.dir[1]) / g.comp;
    }

    static double vFaixa(Geometria g, double x, double y) {
        double dx = x - g.a[0], dy = y - g.a[1];
        return (dx * g.nrm[0] + dy * g.nrm[1]) / (g.larg / 2.0D);
    }

    /**
     * Taper profile 1 − afina·u², clamped to [0, 1]; afina 0.85 gives 0.7875 at u=0.5 and 0.15 at
     * u=1.
     */
    public static double larguraFaixa(double afina, double u) {
        return clamp(1.0D - afina * u * u, 0.0D, 1.0D);
    }

    /**
     * Values inside the int range are truncated toward zero by the cast; anything else, NaN
     * included, goes to TfFx.int32.
     */
    static int i32(double v) {
        return v >= -2147483648.0D && v <= 2147483647.0D ? (int) v : TfFx.int32(v);
    }

    /**
     * Hashes an integer lattice cell and seed with wrapping 32-bit multiplies and xor-shifts;
     * dividing the unsigned result by 2^32 gives a value in [0, 1).
     */
    static double hashFundo(double x, double y, double s) {
        int h = i32(x) * 374761393 + i32(y) * 668265263 + i32(s) * 1442695041;
        h = (h ^ h >>> 13) * 1274126177;
        return Integer.toUnsignedLong(h ^ h >>> 16) / 4.294967296E9D;
    }

    /**
     * Value noise: the four hashed cell corners are blended bilinearly with smoothstep weights, so
     * the result stays in [0, 1) and equals the corner hash at integer points.
     */
    public static double ruidoFundo(double x, double y, double s) {
        double x0 = Math.floor(x), y0 = Math.floor(y);
        double fx = x - x0, fy = y - y0;
        double u = fx * fx * (3.0D - 2.0D * fx);
        double v = fy * fy * (3.0D - 2.0D * fy);
        double a = hashFundo(x0, y0, s), b = hashFundo(x0 + 1.0D, y0, s);
        double c = hashFundo(x0, y0 + 1.0D, s), d = hashFundo(x0 + 1.0D, y0 + 1.0D, s);
        return a + (b - a) * u + (c - a) * v + (a - b - c + d) * u * v;
    }

    /**
     * Three octaves whose weights sum to 1, at frequency factors 1, 2.07 and 4.31 with offset
     * seeds, so the sum stays in [0, 1).
     */
    static double fbmFundo(double x, double y, double s) {
        return 0.55D * ruidoFundo(x, y, s)
                + 0.3D * ruidoFundo(x * 2.07D, y * 2.07D, s + 17.0D)
                + 0.15D * ruidoFundo(x * 4.31D, y * 4.31D, s + 31.0D);
    }

    /**
     * Returns {r, g, b, coverage} for a stripe point, or null outside it. Points outside u ∈ [0,
     * 1] (NaN included) or with |v| at or beyond the taper are rejected. Colour goes from cor
     * toward nucleo by claro, then toward the deep shade cor·FUNDA by funda, is scaled by
     * brightness and clamped.
     */
    public static double[] texelFaixa(double[] cor, double[] nucleo, double afina, double ruido, double brilho, int sem, double u, double v, double compr) {
        if (!(u >= 0.0D && u <= 1.0D))
            return null;

        double af = clamp(valor(afina, 0.85D), 0.0D, 1.0D);
        double hw = larguraFaixa(af, u);
        double av = Math.abs(v);
        if (!(hw > 0.0D) || av >= hw)
            return null;

        // Coverage fades over the outer 8% of the local half width and the last 3% of the length.
        // At u=0.5, afina 0.85 (hw 0.7875) and |v|=0.75 it is about 0.64.
        double cobre = (1.0D - ss(hw * 0.92D, hw, av)) * (1.0D - ss(0.97D, 1.0D, u));
        if (cobre <= 0.002D)
            return null;

        double R = clamp(valor(ruido, 0.7D), 0.0D, 1.0D);
        double[] c = cor != null ? cor : FAIXA_COR;
        double[] nuc = nucleo != null ? nucleo : FAIXA_NUCLEO;
        // u is stretched by compr, the length in widths, so the noise scale along the stripe
        // matches the scale across it.
        double x = u * compr * 1.7D, y = v * 1.25D;
        double n1 = fbmFundo(x, y, sem);
        double n2 = fbmFundo(x * 0.8D + 40.0D, y * 0.9D + 9.0D, sem + 101.0D);
        // 1 on the axis, falling to 0 at the local edge.
        double miolo = StrictMath.pow(clamp(1.0D - av / hw, 0.0D, 1.0D), 0.8D);
        // R weighs a fixed brightening toward the axis against noise-driven bright patches. With
        // R=0, claro is 0.4·miolo and funda is 0.
        double claro = (1.0D - R) * 0.4D * miolo + R * ss(0.47D, 0.76D, n1 + 0.16D * (miolo - 0.5D));
        // Reversed edges: funda is full where n2 is below 0.32 and zero above 0.58, and it shrinks
        // where claro is high.
        double funda = R * ss(0.58D, 0.32D, n2) * (1.0D - claro);
        double br = Math.max(0.0D, valor(brilho, 1.0D));
        double[] out = {0, 0, 0, cobre};
        for (int i = 0; i < 3; i++) {
            double base = c[i] + (nuc[i] - c[i]) * claro;
            double prof = c[i] * FUNDA[i];
            out[i] = clamp((base + (prof - base) * funda) * br, 0.0D, 1.0D);
        }

        return out;
    }

    public static double[] texelFaixa(TransformacaoCenas.Faixa f, double u, double v, double compr) {
        return texelFaixa(f.cor(), f.nucleo(), f.afina(), f.ruido(), f.brilho(), f.sem(), u, v, compr);
    }

    /**
     * Clamps to [0, 1] and rounds to 0..255; NaN survives the clamp and Math.round turns it into
     * 0.
     */
    static int q255(double v) {
        return (int) Math.round(clamp(v, 0, 1) * 255);
    }

    /**
     * pix holds w·h RGBA pixels, row-major with the top row first, and needs at least w·h·4 bytes;
     * it is overwritten and returned. escala is the screen height covered by the image, so x spans
     * ±aspecto·escala/2. The buffer is first filled with the opaque backdrop colour, then each
     * stripe is blended over it in list order.
     */
    public static byte[] pintarFundo(byte[] pix, int w, int h, double[] cor, List<TransformacaoCenas.Faixa> faixas, double escala) {
        double[] c = cor != null ? cor : new double[]{0, 0, 0};
        int r = q255(c[0]), g = q255(c[1]), b = q255(c[2]);
        double aspecto = (double) w / h;
        int n = w * h * 4;
        for (int i = 0; i < n; i += 4) {
            pix[i] = (byte) r;
            pix[i + 1] = (byte) g;
            pix[i + 2] = (byte) b;
            // Byte −1 is 255, fully opaque.
            pix[i + 3] = -1;
        }

        if (faixas == null)
            return pix;

        for (TransformacaoCenas.Faixa f : faixas) {
            Geometria G = geometriaFaixa(f, aspecto);
            if (G == null)
                continue;

            // Stripe length measured in widths, passed on as compr to texelFaixa.
            double compr = G.comp / G.larg;
            double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
            double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
            // The four corners a±nrm·larg/2 and b±nrm·larg/2 are mapped to pixels with y flipped.
            // The taper never widens the stripe, so their box covers every pixel it can touch.
            for (double[] P : new double[][]{G.a, G.b}) {
                for (int s = -1; s <= 1; s += 2) {
                    double mx = P[0] + G.nrm[0] * s * G.larg / 2.0D, my = P[1] + G.nrm[1] * s * G.larg / 2.0D;
                    double X = (mx / (aspecto * escala) + 0.5D) * w, Y = (0.5D - my / escala) * h;
                    xMin = Math.min(xMin, X);
                    xMax = Math.max(xMax, X);
                    yMin = Math.min(yMin, Y);
                    yMax = Math.max(yMax, Y);
                }
            }

            if (!(xMin <= xMax && yMin <= yMax))
                continue;

            // Box clipped to the image; an empty result skips the loops.
            int x0 = (int) Math.max(0, Math.floor(xMin)), x1 = (int) Math.min(w - 1, Math.ceil(xMax));
            int y0 = (int) Math.max(0, Math.floor(yMin)), y1 = (int) Math.min(h - 1, Math.ceil(yMax));
            for (int py = y0; py <= y1; py++) {
                for (int px = x0; px <= x1; px++) {
                    // Pixel centre mapped back to screen units, the inverse of the corner mapping
                    // above.
                    double sx = ((px + 0.5D) / w - 0.5D) * aspecto * escala, sy = (0.5D - (py + 0.5D) / h) * escala;
                    double u = uFaixa(G, sx, sy), v = vFaixa(G, sx, sy);
                    if (!(Math.abs(v) < 1) || u < 0 || u > 1)
                        continue;

                    double[] t = texelFaixa(f, u, v, compr);
                    if (t == null)
                        continue;

                    int o = (py * w + px) * 4;
                    double a = t[3];
                    // Blends over the existing byte, read unsigned through &255, with coverage as
                    // alpha, and leaves the alpha byte at 255; a=0.5 over 100 with source 200
                    // gives 150.
                    for (int k = 0; k < 3; k++)
                        pix[o + k] = (byte) (int) Math.round(q255(t[k]) * a + (pix[o + k] & 255) * (1 - a));
                }
            }
        }

        return pix;
    }

    /**
     * Across-positions of the opening mesh columns, from −1 to 1.
     */
    public static final double[] ABRE_COLUNAS = {-1, -0.7D, -0.35D, 0, 0.35D, 0.7D, 1};
    public static final double ABRE_MIOLO = 0.5D;
    public static final double ABRE_FRENTE = 0.01D;
    public static final double ABRE_DENTRO = 0.6D;
    public static final double ABRE_PONTA = 0.8D;
    /**
     * 24 segments give 25 rows, and 25·7 columns = 175 vertices of 8 doubles each, so out needs
     * 1400 entries.
     */
    public static final int ABRE_NU = 24;
    public static final int ABRE_CAMPOS = 8;
    public static final int ABRE_VERTICES = 175;

    /**
     * Builds the 25×7 vertex grid of a stripe's opening, or returns 0 when there is no abre, when
     * neither k nor mistura is positive, or when the line misses the screen or the width is zero.
     * Vertex positions follow the widened stripe (A.largura, A.afina). Texture coordinates sample
     * the original stripe, narrowed to 0.6 and limited to u ≤ ABRE_PONTA.
     */
    public static int malhaAbertura(TransformacaoCenas.Faixa f, double aspecto, double escala, double[] out) {
        TransformacaoCenas.Abre A = f == null ? null : f.abre();
        if (A == null || !(A.k() > 0 || A.mistura() > 0))
            return 0;

        // Same line clipping as geometriaFaixa.
        double ang = valor(f.angulo(), -24.0D) * Math.PI / 180.0D;
        double dx = StrictMath.cos(ang), dy = StrictMath.sin(ang), nx = -dy, ny = dx;
        double[] pos = f.pos();
        double px = valor(pos != null && pos.length > 0 ? pos[0] : Double.NaN, 0.0D);
        double py = valor(pos != null && pos.length > 1 ? pos[1] : Double.NaN, 0.0D);
        double l0 = Math.max(0.0D, valor(f.largura(), 0.075D));
        double a0 = clamp(valor(f.afina(), 0.85D), 0.0D, 1.0D);
        double lk = Math.max(0.0D, valor(A.largura(), l0));
        double ak = clamp(valor(A.afina(), a0), 0.0D, 1.0D);
        double s0 = Double.NEGATIVE_INFINITY, s1 = Double.POSITIVE_INFINITY;
        for (int k = 0; k < 2; k++) {
            double d = k == 0 ? dx : dy, p = k == 0 ? px : py;
            double H = k == 0 ? aspecto / 2.0D : 0.5D;
            if (Math.abs(d) < 1.0e-9D) {
                if (Math.abs(p) > H)
                    return 0;

                continue;
            }

            double a = (-H - p) / d, b = (H - p) / d;
            if (a > b) {
                double x = a;
                a = b;
                b = x;
            }

            s0 = Math.max(s0, a);
            s1 = Math.min(s1, b);
        }

        if (!(s1 > s0) || !(lk > 0))
            return 0;

        // i0/c0 and ik/ck are the start and length, along the line, of the original and widened
        // stripes, each extended by the same rule as geometriaFaixa.
        double i0 = s0 - l0, c0 = s1 + l0 * (1 - a0) - i0, ik = s0 - lk, ck = s1 + lk * (1 - ak) - ik;
        // Colours fall back from the opening to the stripe to the defaults.
        double[] cor = A.cor() != null ? A.cor() : (f.cor() != null ? f.cor() : FAIXA_COR);
        double[] nuc = A.nucleo() != null ? A.nucleo() : (f.nucleo() != null ? f.nucleo() : FAIXA_NUCLEO);
        double m = clamp(valor(A.mistura(), 0), 0, 1);
        int o = 0;
        for (int i = 0; i <= ABRE_NU; i++) {
            double u = i / (double) ABRE_NU;
            double s = ik + u * ck, hk = lk / 2 * larguraFaixa(ak, u);
            // Line position s of the widened row is converted to a u on the original stripe,
            // clamped to [0, 0.8] so sampling never reaches its thin tip.
            double u0 = clamp((s - i0) / c0, 0, ABRE_PONTA);
            double s0c = i0 + u0 * c0, h0 = l0 / 2 * larguraFaixa(a0, u0) * 0.6D;
            double ex = px + dx * s, ey = py + dy * s;
            double e0x = px + dx * s0c, e0y = py + dy * s0c;
            for (double c : ABRE_COLUNAS) {
                // Column weight √(1−|c|): 1 at the centre column, 0 at the edges, about 0.806 at
                // ±0.35. It drives the colour toward nucleo.
                double w = StrictMath.pow(1 - Math.abs(c), 0.5D);
                double x0 = e0x + nx * c * h0, y0 = e0y + ny * c * h0;
                // Per vertex: screen position, then image uv with y flipped as in pintarFundo,
                // then rgb and mix.
                out[o++] = ex + nx * c * hk;
                out[o++] = ey + ny * c * hk;
                out[o++] = x0 / (aspecto * escala) + 0.5D;
                out[o++] = 0.5D - y0 / escala;
                out[o++] = cor[0] + (nuc[0] - cor[0]) * w;
                out[o++] = cor[1] + (nuc[1] - cor[1]) * w;
                out[o++] = cor[2] + (nuc[2] - cor[2]) * w;
                out[o++] = m;
            }
        }

        return ABRE_VERTICES;
    }

    /**
     * The strongest clamped contraluz among the stripes' openings (non-finite counts as 0), times
     * clamped alpha; an alpha that is not above 0 gives 0.
     */
    public static double sombraCorpo(TransformacaoCenas.Fundo F) {
        if (F == null || !(F.alfa() > 0))
            return 0;

        double c = 0;
        if (F.faixas() != null) {
            for (TransformacaoCenas.Faixa f : F.faixas()) {
                if (f != null && f.abre() != null)
                    c = Math.max(c, clamp(valor(f.abre().contraluz(), 0), 0, 1));
            }
        }

        return clamp(F.alfa(), 0, 1) * c;
    }

    /**
     * Largest angular span of one plate grid cell in gradePlaca.
     */
    public static final double PLACA_PASSO = 0.1308996938995747D;
    public static final double PLACA_ESCURA = 0.42D;
    public static final double PLACA_CLARA = 0.12D;
    public static final double PLACA_REFLEXO = 0.5D;
    public static final double PLACA_EXPOENTE = 9.0D;
    public static final double PLACA_EXPOENTE_LISO = 3.0D;
    public static final double PLACA_BORDA = 2.2D;
    public static final double PLACA_BORDA_COR = 0.65D;
    public static final double PLACA_BORDA_MIX = 0.7D;
    public static final double PLACA_VIDRO_BORDA = 0.75D;
    public static final double PLACA_REFLEXO_SOLIDA = 0.16D;
    public static final double PLACA_BORDA_SOLIDA = 0.22D;
    /**
     * Doubles per plate vertex: position, normal, rgb and the brightness weight.
     */
    public static final int PLACA_CAMPOS = 10;
    public static final double[] PLACA_LUZ_DE = {0.3D, 0.8D, 0.52D};

    /**
     * Unit vector, or the zero vector when the length is zero or NaN.
     */
    static double[] norm3(double[] a) {
        double l = TfBase.hypot(a[0], a[1], a[2]);
        return l > 0 ? new double[]{a[0] / l, a[1] / l, a[2] / l} : new double[]{0, 0, 0};
    }

    /**
     * Light direction for plate highlights, normalised once when the class loads.
     */
    private static final double[] LUZ_PLACA = norm3(PLACA_LUZ_DE);

    /**
     * Two sine waves normalised by their summed amplitudes 1 + 0.45, so the result stays in [−1,
     * 1].
     */
    public static double ondaPlaca(double ph, double f) {
        return (Math.sin(2.0D * ph + f) + 0.45D * Math.sin(5.0D * ph + 1.7D * f)) / 1.45D;
    }

    public static double[] sombraPlaca(double[] cor, double[] n, double fc) {
        return sombraPlaca(cor, n, fc, PLACA_REFLEXO);
    }

    /**
     * The exponent rises from 3 to 9 with fc. t goes from 0 for a downward normal to 1 for an
     * upward one and blends a dark tone (0.42·cor) to a light one (cor lifted 12% toward white) by
     * t². The highlight reflexo·max(0, n·L)^ex then lifts the colour toward white. cor 0.5 with n
     * up and reflexo 0.5 gives about 0.673.
     */
    public static double[] sombraPlaca(double[] cor, double[] n, double fc, double reflexo) {
        double ex = 3.0D + 6.0D * fc, t = 0.5D + 0.5D * n[1];
        double bL = Math.max(0.0D, ponto(n, LUZ_PLACA));
        double ref = reflexo * (bL == 0.0D && ex > 0.0D ? 0.0D : StrictMath.pow(bL, ex));
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double esc = cor[i] * PLACA_ESCURA, cla = cor[i] + (1.0D - cor[i]) * PLACA_CLARA;
            double v = esc + (cla - esc) * t * t;
            out[i] = v + (1.0D - v) * ref;
        }

        return out;
    }

    /**
     * Point on an ellipsoid around c with horizontal radius Rh and vertical radius Rv, at azimuth
     * ph and elevation th, scaled radially by k. The normal is the normalised gradient (components
     * divided by the radii) and does not depend on k. Returns x, y, z, nx, ny, nz.
     */
    static double[] pontoPlaca(TravessiaFx.Placa q, double ph, double th, double k) {
        double Rh = q.raios()[0], Rv = q.raios()[1];
        double ct = Math.cos(th), st = Math.sin(th), sp = Math.sin(ph), cp = Math.cos(ph);
        double[] c = q.c();
        double[] n = norm3(new double[]{sp * ct / Rh, st / Rv, cp * ct / Rh});
        return new double[]{c[0] + sp * ct * Rh * k, c[1] + st * Rv * k, c[2] + cp * ct * Rh * k,
                n[0], n[1], n[2]};
    }

    /**
     * Point at k=1 for the mean of the four ph corners and the mean of the two th bounds.
     */
    public static double[] meioPlaca(TravessiaFx.Placa q) {
        double[] P = q.ph();
        double[] T = q.th();
        double[] m = pontoPlaca(q, (P[0] + P[1] + P[2] + P[3]) / 4, (T[0] + T[1]) / 2.0D, 1.0D);
        return new double[]{m[0], m[1], m[2]};
    }

    /**
     * Maps NaN to 0; infinities pass through.
     */
    static double ou0(double x) {
        return Double.isNaN(x) ? 0 : x;
    }

    /**
     * Cell counts are ceil(angular span·g / PLACA_PASSO) for the wider ph edge and for the th
     * span. The 1e-9 keeps exact multiples from rounding up: a span of 2·PLACA_PASSO with g=1
     * gives 2. A flat, unfaceted plate needs at least 1 cell per side, otherwise 2; g not above 0
     * gives {0, 0}.
     */
    public static int[] gradePlaca(TravessiaFx.Placa q) {
        double g = clamp(q.escala(), 0.0D, 1.0D);
        double fc = clamp(ou0(q.faceta()), 0.0D, 1.0D);
        double bojo = q.alto()[1];
        if (!(g > 0))
            return new int[]{0, 0};

        double[] T = q.th();
        double[] P = q.ph();
        int minimo = bojo == 0.0D && !(fc > 0.0D) ? 1 : 2;
        int nA = (int) Math.max(minimo, Math.ceil(Math.max(Math.abs(P[1] - P[0]), Math.abs(P[3] - P[2])) * g / PLACA_PASSO - 1.0e-9D));
        int nB = (int) Math.max(minimo, Math.ceil(Math.abs(T[1] - T[0]) * g / PLACA_PASSO - 1.0e-9D));
        return new int[]{nA, nB};
    }

    /**
     * Doubles malhaPlaca writes: cells·4 vertices·PLACA_CAMPOS, so a 3×2 grid needs 240.
     */
    public static int tamanhoMalhaPlaca(TravessiaFx.Placa q) {
        int[] g = gradePlaca(q);
        return g[0] * g[1] * 4 * PLACA_CAMPOS;
    }

    /**
     * out must hold tamanhoMalhaPlaca(q) doubles. A shared (nA+1)×(nB+1) vertex grid is built
     * first, then each cell copies its four corners, so shared vertices repeat in out. Returns the
     * number of doubles written, nA·nB·40.
     */
    public static int malhaPlaca(TravessiaFx.Placa q, double[] out) {
        int[] grade = gradePlaca(q);
        int nA = grade[0], nB = grade[1];
        if (nA == 0)
            return 0;

        double[] T = q.th(), W = q.onda(), P = q.ph(), L = q.luz();
        double[] G = q.giro() != null ? q.giro() : new double[]{0.0D, 0.0D};
        double g = clamp(q.escala(), 0.0D, 1.0D);
        double base = q.alto()[0];
        double bojo = q.alto()[1];
        double fc = clamp(ou0(q.faceta()), 0.0D, 1.0D);
        double br = clamp(ou0(q.brilho()), 0.0D, 1.0D);
        double phc = (P[0] + P[1] + P[2] + P[3]) / 4;
        // Centre th taken from both wavy bounds at the centre ph.
        double thc = (junta(T, W, 0, phc) + junta(T, W, 1, phc)) / 2;
        double sc = Math.sin(phc), cc = Math.cos(phc), st = Math.sin(thc);
        double[] n0 = pontoPlaca(q, phc, thc, 1.0D);
        // Centre normal offset by the two giro components along directions derived from phc and
        // thc, then renormalised; faceting pulls vertex normals toward it.
        double[] nc = norm3(new double[]{n0[3] + G[0] * cc - G[1] * sc * st, n0[4] + G[1] * Math.cos(thc),
                n0[5] - G[0] * sc - G[1] * cc * st});
        double[][] v = new double[(nA + 1) * (nB + 1)][];
        for (int j = 0; j <= nB; j++) {
            for (int i = 0; i <= nA; i++) {
                double a = i / (double) nA, b = j / (double) nB;
                // ph is interpolated along the bottom edge P[0]→P[1] and the top edge P[2]→P[3],
                // then between the two by b.
                double ph = (P[0] + (P[1] - P[0]) * a) * (1 - b) + (P[2] + (P[3] - P[2]) * a) * b;
                double th = junta(T, W, 0, ph) + (junta(T, W, 1, ph) - junta(T, W, 0, ph)) * b;
                // Angles are shrunk toward the centre by g. The radius grows by base plus a bulge
                // bojo·sin(πa)·sin(πb), which is largest at the cell-grid centre and zero on the
                // border.
                double[] p = pontoPlaca(q, phc + (ph - phc) * g, thc + (th - thc) * g,
                        1.0D + base + bojo * Math.sin(Math.PI * a) * Math.sin(Math.PI * b));
                double[] n = new double[]{p[3], p[4], p[5]};
                // fc=1 shades every vertex with the centre normal, while the stored normal n stays
                // the surface normal.
                double[] ns = fc > 0.0D ? norm3(new double[]{n[0] + (nc[0] - n[0]) * fc,
                        n[1] + (nc[1] - n[1]) * fc, n[2] + (nc[2] - n[2]) * fc}) : n;
                // The solid PLACA lot uses the weaker highlight 0.16.
                double[] s = sombraPlaca(q.cor(), ns, fc, q.lote() == TravessiaFx.Lote.PLACA ? PLACA_REFLEXO_SOLIDA : PLACA_REFLEXO);
                // Layout: position, surface normal, shaded colour blended toward luz by br, then
                // br.
                v[j * (nA + 1) + i] = new double[]{p[0], p[1], p[2], n[0], n[1], n[2],
                        s[0] + (L[0] - s[0]) * br, s[1] + (L[1] - s[1]) * br, s[2] + (L[2] - s[2]) * br, br};
            }
        }

        // quatro vértices por célula da grade
        int o = 0;
        for (int j = 0; j < nB; j++) {
            for (int i = 0; i < nA; i++) {
                // Corners in order (i,j), (i+1,j), (i+1,j+1), (i,j+1) around the cell.
                int[] id = {j * (nA + 1) + i, j * (nA + 1) + i + 1,
                        (j + 1) * (nA + 1) + i + 1, (j + 1) * (nA + 1) + i};
                for (int x : id) {
                    System.arraycopy(v[x], 0, out, o, PLACA_CAMPOS);
                    o += PLACA_CAMPOS;
                }
            }
        }

        return o;
    }

    /**
     * W holds an amplitude and phase per bound: W[0], W[1] for j=0 and W[2], W[3] for j=1. The
     * bound is T[j] plus amplitude·ondaPlaca(ph, phase); with zero amplitude and finite inputs
     * T[j] is returned directly.
     */
    static double junta(double[] T, double[] W, int j, double ph) {
        double w = W[2 * j], t = T[j];
        if (w == 0 && t != 0 && Double.isFinite(t) && Double.isFinite(ph) && Double.isFinite(W[2 * j + 1]))
            return t;

        return t + w * ondaPlaca(ph, W[2 * j + 1]);
    }

    /**
     * Rim factor (1−|n·v|)^2.2: 0 when facing the viewer and 1 at grazing; n·v=0.5 gives about
     * 0.218.
     */
    public static double bordaPlaca(double[] n, double[] v) {
        return StrictMath.pow(1 - Math.min(1, Math.abs(ponto(n, v))), PLACA_BORDA);
    }

    public static double bordaDoLote(TravessiaFx.Lote lote) {
        return lote == TravessiaFx.Lote.PLACA ? PLACA_BORDA_SOLIDA : 1;
    }

    /**
     * Blends toward the light colour lifted 65% toward white, by k = 0.7·borda·(1−0.5e); borda 1
     * gives k=0.7 at e=0 and 0.35 at e=1.
     */
    public static double[] corFinalPlaca(double[] cor, double[] luz, double e, double borda) {
        double k = PLACA_BORDA_MIX * borda * (1 - 0.5D * e);
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double lc = luz[i] + (1 - luz[i]) * PLACA_BORDA_COR;
            out[i] = cor[i] + (lc - cor[i]) * k;
        }

        return out;
    }

    /**
     * The glass lot raises alpha toward 1 at the rim (alfa 0.4 with borda 1 gives 0.85); every
     * other lot is opaque.
     */
    public static double alfaPlaca(TravessiaFx.Lote lote, double alfa, double borda) {
        return lote == TravessiaFx.Lote.PLACA_VIDRO ? alfa + (1.0D - alfa) * PLACA_VIDRO_BORDA * borda : 1;
    }

    /**
     * CONTRALUZ_PISO and CONTRALUZ_GANHO are the defaults for the single-colour mode;
     * CONTRALUZ_DUAS_DE and CONTRALUZ_DUAS_ATE bound the luminance ramp of the two-colour mode.
     */
    public static final double CONTRALUZ_PISO = 0.3D;
    public static final double CONTRALUZ_GANHO = 0.9D;
    public static final double CONTRALUZ_CABECA_PISO = 1;
    public static final double CONTRALUZ_CABECA_GANHO = 0;
    public static final double CONTRALUZ_CABECA_LUZ = 0.6D;
    public static final double CONTRALUZ_DUAS_DE = 0.06D;
    public static final double CONTRALUZ_DUAS_ATE = 0.7D;

    public static double[] corContraluz(double[] c, double k, double[] cor) {
        return corContraluz(c, k, cor, CONTRALUZ_PISO, CONTRALUZ_GANHO, null);
    }

    /**
     * k is clamped to [0, 1], non-finite counting as 0; with no effect or a null input the same c
     * array is returned. With corClara the target moves smoothly from cor to corClara as c's
     * luminance goes from 0.06 to 0.7. Otherwise the target is cor·(piso + ganho·luminance),
     * capped at 1 per channel. c is then blended toward the target by kk. Mid-grey 0.5 with
     * defaults gives factor 0.75.
     */
    public static double[] corContraluz(double[] c, double k, double[] cor, double piso, double ganho, double[] corClara) {
        double kk = clamp(valor(k, 0), 0, 1);
        if (kk <= 0 || c == null || cor == null)
            return c;

        double l = 0.299D * c[0] + 0.587D * c[1] + 0.114D * c[2];
        double[] out = new double[3];
        if (corClara != null) {
            double x = clamp((l - CONTRALUZ_DUAS_DE) / (CONTRALUZ_DUAS_ATE - CONTRALUZ_DUAS_DE), 0, 1);
            double g = x * x * (3 - 2 * x);
            for (int i = 0; i < 3; i++) {
                double a = cor[i] + (corClara[i] - cor[i]) * g;
                out[i] = c[i] + (a - c[i]) * kk;
            }

            return out;
        }

        double f = piso + ganho * l;
        for (int i = 0; i < 3; i++) {
            double a = Math.min(1, cor[i] * f);
            out[i] = c[i] + (a - c[i]) * kk;
        }

        return out;
    }

    public static final double[] CRESCE_COR = {1, 0.8D, 0.36D};
    public static final double CRESCE_DECAI = 0.85D;
    public static final double CRESCE_PONTA = 0.45D;
    public static final double CRESCE_BASE = 0.5D;
    public static final double CRESCE_AFINA = 0.35D;
    public static final double CRESCE_APAGA = 0.8D;
    public static final double CRESCE_AQUECE = 0.3D;
    public static final double CRESCE_CLAREIA = 0.04D;
    public static final double CRESCE_LUZ = 0;
    public static final double CRESCE_BRILHO_MIN = 0.004D;
    public static final double CRESCE_BRILHO_MAX = 0.03D;
    public static final double CRESCE_JANELA = 0.4D;
    /**
     * Per-face start delays and their random spread, indexed by id/100 and clamped to faces 0..4.
     */
    public static final double[] CRESCE_ATRASO = {0, 0.05D, 0.04D, 0.04D, 0};
    public static final double[] CRESCE_ATRASO_VAR = {0.12D, 0.4D, 0.25D, 0.25D, 0.12D};
    /**
     * Multiplier for the per-id fractional hash in frenteFio.
     */
    public static final double CRESCE_PLASTICO = 0.7548776662D;
    /**
     * Per-face starting thickness, grown to 1 by finoFio.
     */
    public static final double[] CRESCE_FINO = {0.8D, 0.42D, 0.5D, 0.5D, 0.8D};
    public static final double CRESCE_RECOLHE0 = 0.45D;
    public static final double CRESCE_BROTA1 = 0.9D;

    /**
     * Geometric series of n segments, each 0.85 of the previous: sy·h·estica·(1−0.85^n)/0.15. n=1
     * gives sy·h·estica and n=2 gives 1.85 times that; n ≤ 0 gives 0.
     */
    public static double comprimentoFio(double sy, double h, double estica, int n) {
        return n > 0 ? sy * h * estica * (1.0D - StrictMath.pow(CRESCE_DECAI, n)) / (1.0D - CRESCE_DECAI) : 0;
    }

    /**
     * l holds segment lengths and V the grown length. Output: [0] the count up to the last started
     * segment, [1] the squared overall fraction (1 when the total is 0), then N fill fractions, N
     * thickness factors and N glow values times brilho. Example l=[1,1], V=1.5: the fills are 1
     * and 0.5, glow 0.375 and 1, thickness 1 and 0.725, count 2, and [1]=0.5625.
     */
    public static double[] crescimentoFio(double[] l, double V, double brilho) {
        int N = l.length;
        int n = 0;
        double[] out = new double[2 + 3 * N];
        double L = 0;
        double c = 0;
        for (double x : l)
            L += x;

        double Vv = Math.max(0, Math.min(V, L));
        for (int j = 0; j < N; j++) {
            double lj = l[j];
            // A zero-length segment is full as soon as V reaches its start.
            double f = lj > 0 ? Math.max(0, Math.min(1, (V - c) / lj)) : (V >= c ? 1 : 0);
            out[2 + j] = f;
            if (f > 0)
                n = j + 1;

            // Thickness starts at 0.45 and eases to 1, jumping to 1 once the segment is full.
            out[2 + N + j] = f >= 1 ? 1 : 0.45D + 0.55D * f * f * (3 - 2 * f);
            double lz = 0;
            if (f > 0 && f < 1)
                lz = 1;
            else if (f >= 1) {
                // Glow stays at 1 while the segment grows, then fades linearly over CRESCE_APAGA
                // of further growth past its end.
                double d = V - (c + lj);
                lz = d < CRESCE_APAGA ? 1 - Math.max(0, d) / CRESCE_APAGA : 0;
            }
            out[2 + 2 * N + j] = lz * brilho;
            c += lj;
        }

        out[0] = n;
        out[1] = L > 0 ? (Vv / L) * (Vv / L) : 1;
        return out;
    }

    /**
     * h is the fractional part of id·CRESCE_PLASTICO + 0.33, kept in [0, 1) even for negative ids.
     * The face is the integer division id/100 clamped to 0..4. The delay a grows with h and the
     * front is L·clamp((g−a)/(1−a)). id 250 gives h≈0.049, a≈0.052, and at g=0.5 about 0.472·L.
     */
    public static double frenteFio(double g, double L, int id) {
        double h = (((id * CRESCE_PLASTICO + 0.33D) % 1) + 1) % 1;
        int face = (int) Math.max(0, Math.min(4, Math.floor(id / 100)));
        double a = CRESCE_ATRASO[face] + CRESCE_ATRASO_VAR[face] * h;
        return L * Math.max(0, Math.min(1, (g - a) / (1.0D - a)));
    }

    /**
     * Thickness rises from the face minimum to 1 as fracao goes from 0 to 1; an id in 100..199 at
     * fracao 0.5 gives 0.71.
     */
    public static double finoFio(double fracao, int id) {
        int face = (int) Math.max(0, Math.min(4, Math.floor(id / 100)));
        double f = CRESCE_FINO[face];
        return f + (1.0D - f) * Math.max(0, Math.min(1, fracao));
    }

    /**
     * Warms toward CRESCE_COR by 0.3·lz, then lifts toward white by 0.04·lz; a channel at 0 with
     * lz 1 becomes 0.328.
     */
    public static double[] corCrescendo(double r, double g, double b, double lz) {
        double k = Math.max(0, Math.min(1, lz));
        double q = CRESCE_AQUECE * k, w = CRESCE_CLAREIA * k;
        double[] c = {r, g, b};
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = c[i] + (CRESCE_COR[i] - c[i]) * q;
            out[i] = v + (1.0D - v) * w;
        }

        return out;
    }

    /**
     * CRESCE_LUZ·lz clamped to [0, 1], which with CRESCE_LUZ at 0 is 0 for finite lz.
     */
    public static double luzCrescendo(double lz) {
        return Math.max(0, Math.min(1, CRESCE_LUZ * lz));
    }

    /**
     * [0] stays 1 up to k=0.45 and eases to 0 at k=1; [1] eases from 0 at k=0 to 1 at k=0.9.
     * k=0.725 gives 0.5 and about 0.901.
     */
    public static double[] trocaCrescendo(double k) {
        return new double[]{1.0D - suaveCresce((k - CRESCE_RECOLHE0) / 0.55D), suaveCresce(k / CRESCE_BROTA1)};
    }

    static double suaveCresce(double x) {
        double y = Math.max(0, Math.min(1, x));
        return y * y * (3 - 2 * y);
    }

    /**
     * When revealed, g is returned unchanged. Otherwise cabelo is clamped, eased except within
     * 0.0001 of either end, and passed through the rising curve of trocaCrescendo, which scales g.
     * cabelo 0.5 gives about 0.583·g.
     */
    public static double crescimentoEfetivo(double g, double cabelo, boolean revelado) {
        if (revelado)
            return g;

        double c = Math.max(0, Math.min(1, cabelo));
        double k = c <= 0.0001D || c >= 0.9999D ? c : c * c * (3 - 2 * c);
        return g * trocaCrescendo(k)[1];
    }

    /**
     * Growth per CRESCE_JANELA is eased from 0 at a speed of 0.004 to 1 at 0.03; a step of 0.0068
     * gives speed 0.017 and 0.5.
     */
    public static double brilhoCrescimento(double agora, double antes) {
        double v = (agora - antes) / CRESCE_JANELA;
        double x = Math.max(0, Math.min(1, (v - CRESCE_BRILHO_MIN) / 0.026D));
        return x * x * (3 - 2 * x);
    }
}
