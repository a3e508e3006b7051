/*
 * Picks one flight pose per tick for a character and turns flight signals into smoothed values for
 * head and animation rigs, all with static methods over a per-character Estado. Static tables give
 * each pose its arm angles and side, each mood its weighted bag, hold range and swap speed, and
 * the maps that move poses between boost, super and hiper tiers. The caller runs tick once per
 * game tick with a Sinais snapshot. tickPose advances the springs, handles Ki events, chooses the
 * mood and decides whether to swap poses, and molaOlhar then moves the gaze. cabeca and molang
 * read the stored previous and current values at a partial tick, so they reflect the last tick
 * call.
 */
package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Diretor de voo — Java puro.
 *
 * Escolhe, a cada tick, UMA pose-piloto a partir dos sinais de voo (saco
 * ponderado, anti-repetição, atalhos de Ki) e alimenta olhar e feixe Molang.
 */
public final class VooDiretor {
    /**
     * Only static members are used, so no instance is ever made.
     */
    private VooDiretor() {}

    /* ============================================================================
     * utilitários numéricos
     * ========================================================================== */
    static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
    /**
     * The factor is not clamped, so k outside 0..1 extrapolates.
     */
    static double lerp(double a, double b, double k) { return a + (b - a) * k; }
    /**
     * Cubic ease with zero slope at both ends: 0 for x at or below a, 1 at or above b, and ss(0,
     * 1, 0.5) = 0.5.
     */
    static double ss(double a, double b, double x) { double t = clamp((x - a) / (b - a), 0, 1); return t * t * (3 - 2 * t); }
    /**
     * Quintic ease whose first and second derivatives are zero at both ends; for example s5(0.25)
     * = 0.25³ × (0.25 × (1.5 − 15) + 10) ≈ 0.104.
     */
    static double s5(double x) { double t = clamp(x, 0, 1); return t * t * t * (t * (t * 6 - 15) + 10); }
    /**
     * NaN and infinities map to 0. Going through long keeps the low 32 bits, so large values wrap
     * instead of saturating: 2^32 + 5 becomes 5.
     */
    static int i32(double x) { return Double.isNaN(x) || Double.isInfinite(x) ? 0 : (int) (long) x; }

    /* ============================================================================
     * GEOMETRIA — poses tipadas pelos ângulos dos braços R/L.
     * ========================================================================== */
    public record Pose(int lado, int ladoAlt, double[] R, double[] L, double olhar, Double queixo) {
        /**
         * Leaves queixo null, so alvoOlhar uses the mood's default chin for this pose.
         */
        public Pose(int lado, int ladoAlt, double[] R, double[] L, double olhar) {
            this(lado, ladoAlt, R, L, olhar, null);
        }
    }

    /**
     * Builds a pose with ladoAlt 0 and no gaze yaw. Each arm array is {x angle, z angle}, and
     * ticksDaTroca compares the two entries index by index.
     */
    private static Pose p(int lado, double rx, double rz, double lx, double lz) {
        return new Pose(lado, 0, new double[]{rx, rz}, new double[]{lx, lz}, 0.0);
    }

    /**
     * Every pose id used anywhere must be a key here, because calls such as POSES.get(id).lado()
     * dereference the result directly.
     */
    public static final Map<String, Pose> POSES;
    static {
        Map<String, Pose> m = new LinkedHashMap<>();
        // asas is also the starting pose that ticksDaTroca measures from when there is no previous
        // pose.
        m.put("asas", p(0, -11.2, 17.5, -11.9, -17.6));
        m.put("planar", p(0, -3.0, 50, -3.0, -48.0));
        m.put("punho_d", p(1, 10, 186, -11.9, -17.6));
        m.put("punho_e", p(-1, -11.9, 17.6, 10, -186));
        // The gaze poses have lado 0 but a ladoAlt, so ladoDe gives them a side for repeat and
        // alternation rules, while the turn bias in pesoContexto, which reads lado, ignores them.
        m.put("olhar_d", new Pose(0, 1, new double[]{-7, 13}, new double[]{-6, -30}, -24));
        m.put("olhar_e", new Pose(0, -1, new double[]{-6, 30}, new double[]{-7, -13}, 24));
        m.put("curva_d", p(0, -4.0, 9.0, 4.0, -30.0));
        m.put("curva_e", p(0, 4.0, 30.0, -4.0, -9.0));
        // lado 2 marks a both-arms pose. ladoDe gives it side 0 and cargaDe pairs it with carga_2.
        m.put("mergulho", p(2, 10, 184, 10, -184));
        m.put("subida_d", p(1, 10, 186, -5.0, -8.0));
        m.put("subida_e", p(-1, -5.0, 8.0, 10, -186));
        m.put("flecha", p(0, -4.0, 13.0, -4.0, -13.0));
        m.put("delta", p(0, -6.0, 33.0, -6.0, -33.0));
        m.put("flecha_punho_d", p(1, 10, 186, -4.0, -13.0));
        m.put("flecha_punho_e", p(-1, -4.0, 13.0, 10, -186));
        m.put("investida", p(2, 9.0, 183, 9.0, -183.0));
        m.put("torpedo", p(2, 9.0, 182, 9.0, -182.0));
        m.put("super_flecha", p(0, -3.0, 9.0, -3.0, -9.0));
        m.put("super_punho_d", p(1, 10, 185, -3.0, -9.0));
        m.put("super_punho_e", p(-1, -3.0, 9.0, 10, -185));
        m.put("super_delta", p(0, -5.0, 26.0, -5.0, -26.0));
        m.put("aviao", p(0, -3, 84, -3, -84));
        m.put("bala", p(0, -2.0, 8.0, -2.0, -8.0));
        m.put("cometa", p(2, 5, 184, 5, -184));
        m.put("lanca_d", p(1, 6.0, 184, -2.0, -12.0));
        m.put("lanca_e", p(-1, -2, 12, 6.0, -184));
        // The sixth argument is this pose's own chin, used instead of K.QUEIXO_HIPER while in
        // hiper.
        m.put("missil", new Pose(0, 0, new double[]{-6, 10}, new double[]{-6, -10}, 0, -18.0));
        m.put("agulha_d", new Pose(0, 1, new double[]{-6, 13}, new double[]{-6, -11.0}, -16, -14.0));
        m.put("agulha_e", new Pose(0, -1, new double[]{-6, 11.0}, new double[]{-6, -13.0}, 16, -14.0));
        POSES = Collections.unmodifiableMap(m);
    }

    /* ============================================================================
     * HUMORES + PESOS POR CONTEXTO
     * ========================================================================== */
    public record Humor(Map<String, Double> saco, String casa, int[] seg, double troca) {}

    /**
     * Takes alternating key and weight arguments. Keys must be Strings and weights Numbers, and an
     * odd count throws on the last pair.
     */
    private static Map<String, Double> saco(Object... kv) {
        Map<String, Double> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], ((Number) kv[i + 1]).doubleValue());
        return Collections.unmodifiableMap(m);
    }

    /**
     * Each mood holds its bag weights, an optional home pose (casa), a hold range seg = {min, max}
     * in ticks, and a multiplier on transition time (troca).
     */
    public static final Map<String, Humor> HUMOR;
    static {
        Map<String, Humor> H = new LinkedHashMap<>();
        // cruzeiro is the only mood with a home pose. sortear may jump straight to asas, and a
        // fresh cruise shows it first.
        H.put("cruzeiro", new Humor(saco("planar", 1.5, "aviao", 1.2, "olhar_d", 0.8, "olhar_e", 0.8, "punho_d", 1, "punho_e", 1), "asas", new int[]{70, 130}, 1.0));
        H.put("mergulho", new Humor(saco("bala", 2, "mergulho", 1.2, "delta", 1, "punho_d", 0.4, "punho_e", 0.4), null, new int[]{100, 160}, 0.8));
        H.put("subida", new Humor(saco("bala", 2, "delta", 1.2, "subida_d", 1, "subida_e", 1, "punho_d", 0.3, "punho_e", 0.3), null, new int[]{60, 100}, 0.8));
        H.put("boost", new Humor(saco("flecha", 2, "delta", 1.5, "flecha_punho_d", 1, "flecha_punho_e", 1, "investida", 1), null, new int[]{40, 80}, 0.75));
        H.put("super", new Humor(saco("super_flecha", 2, "super_delta", 1.5, "torpedo", 0.3, "super_punho_d", 0.35, "super_punho_e", 0.35), null, new int[]{100, 160}, 0.65));
        H.put("hiper", new Humor(saco("cometa", 1.2, "missil", 1.2, "agulha_d", 0.5, "agulha_e", 0.5, "lanca_d", 0.3, "lanca_e", 0.3), null, new int[]{130, 200}, 0.6));
        // curva has no bag because sortear and pertence pick curva_d or curva_e from the bank
        // sign. Its hold is fixed at 12 ticks.
        H.put("curva", new Humor(null, null, new int[]{12, 12}, 0.6));
        H.put("saida", new Humor(saco("planar", 1.5, "asas", 1.2, "aviao", 1), null, new int[]{30, 50}, 0.7));
        HUMOR = Collections.unmodifiableMap(H);
    }

    /**
     * Lifts a boost pose to its super counterpart. BOOST_DE below is the exact reverse.
     */
    public static final Map<String, String> SUPER_DE = mapa(
            "flecha", "super_flecha", "delta", "super_delta", "flecha_punho_d", "super_punho_d",
            "flecha_punho_e", "super_punho_e", "investida", "torpedo");
    public static final Map<String, String> BOOST_DE = mapa(
            "super_flecha", "flecha", "super_delta", "delta", "super_punho_d", "flecha_punho_d",
            "super_punho_e", "flecha_punho_e", "torpedo", "investida");
    /**
     * Super to hiper. super_delta and torpedo both lead to cometa, so this is not one-to-one.
     */
    public static final Map<String, String> HIPER_DE = mapa(
            "super_flecha", "missil", "super_delta", "cometa", "torpedo", "cometa",
            "super_punho_d", "lanca_d", "super_punho_e", "lanca_e");
    /**
     * Brings a hiper pose back down to super. For boost, tickPose then also applies BOOST_DE.
     */
    public static final Map<String, String> VOLTA_DE = mapa(
            "cometa", "super_flecha", "missil", "super_flecha",
            "agulha_d", "super_flecha", "agulha_e", "super_flecha",
            "lanca_d", "super_delta", "lanca_e", "super_delta");
    /** Poses de soco (grupo “soco” na recarga). */
    public static final Map<String, String> SOCO = mapa(
            "punho_d", "1", "punho_e", "1", "subida_d", "1", "subida_e", "1",
            "flecha_punho_d", "1", "flecha_punho_e", "1",
            "super_punho_d", "1", "super_punho_e", "1");
    /** Poses do grupo “dois” na recarga. */
    public static final Map<String, String> DOIS = mapa("mergulho", "1", "investida", "1", "torpedo", "1");
    /** Pose sem o soco, usada quando a corrente de socos do mesmo lado ficou velha. */
    public static final Map<String, String> SEM_SOCO = mapa(
            "punho_d", "asas", "punho_e", "asas",
            "flecha_punho_d", "flecha", "flecha_punho_e", "flecha",
            "super_punho_d", "super_flecha", "super_punho_e", "super_flecha",
            "lanca_d", "missil", "lanca_e", "missil");

    /** Teto do sigma. */
    public static final double SIGMA_TETO = 1.75;

    /**
     * Same pairwise builder as saco, but with String values. SOCO and DOIS use only the key set.
     */
    private static Map<String, String> mapa(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return Collections.unmodifiableMap(m);
    }

    /* ============================================================================
     * K — constantes do diretor.
     * ========================================================================== */
    public static final class K {
        /**
         * Constants only; never instantiated.
         */
        private K() {}
        /**
         * Gaze poses hold for this many ticks instead of drawing from the mood's seg range.
         */
        public static final int SEGURA_OLHAR = 90;
        /**
         * A shown pose must age at least this many ticks, or the transition time if longer, before
         * tickPose may swap it.
         */
        public static final int TROCA_MIN = 6;
        public static final double SEGURA_FRENTE = 0.4;
        public static final double BARR_TORPEDO = 0.1;
        public static final double TROCA_DIRETA = 0.4;

        /**
         * Hysteresis on the absolute bank: entering curve needs more than 22° for CURVA_TICKS
         * ticks in a row, and leaving needs 12° or less.
         */
        public static final double CURVA_ENTRA = 22, CURVA_SAI = 12;
        public static final int CURVA_TICKS = 3;
        /**
         * Pitch hysteresis: mergulho starts above 38 and lasts while above 28. subida mirrors this
         * at −42 and −32.
         */
        public static final double MERGULHO_ENTRA = 38, MERGULHO_SAI = 28;
        public static final double SUBIDA_ENTRA = -42, SUBIDA_SAI = -32;
        public static final int SAIDA_TICKS = 40;
        public static final int RETA_OLHAR = 120;
        /**
         * Cooldown in ticks per grupo. mostrar stores tick + value, and pesoContexto zeroes the
         * weight of that group until it passes.
         */
        public static final Map<String, Integer> RECARGA = Map.of(
                "olhar", 400, "planar", 200, "aviao", 300, "soco", 600,
                "lanca", 800, "dois", 600, "agulha", 400);
        /**
         * Longest run, in ticks, of same-side punch poses before correnteVelha marks the chain as
         * old.
         */
        public static final int SOCO_CORRENTE = 160;
        public static final int SOCO_FIM_MIN = 20;

        /**
         * Home pose chance is 0.25, scaled by 0.7 above VEL_RAPIDO. A home pose holds 1.3 times
         * longer.
         */
        public static final double CASA_P = 0.25, CASA_RAPIDO = 0.7, CASA_SEG = 1.3;

        /**
         * Transition ticks are round((5 + angle delta / 14) × mood troca), clamped to [4, 16], or
         * to [6, 16] in curve.
         */
        public static final double TROCA_BASE = 5, TROCA_GRAU = 14;
        public static final int TROCA_MAX = 16, TROCA_PISO = 4, TROCA_PISO_CURVA = 6;

        /**
         * Gaze fades out as |bank| / BANK_MAX goes from 0.15 to 0.40, which is 6° to 16° of bank.
         */
        public static final double[] OLHAR_FADE = {0.15, 0.40};

        /**
         * A sided pose is multiplied by 1.4 when it matches the turn direction and by 0.5 when it
         * opposes it, once |c| exceeds 0.35.
         */
        public static final double BANK_MAX = 40, DENTRO = 0.35, DENTRO_MAIS = 1.4, DENTRO_MENOS = 0.5;
        /**
         * Multipliers for repeating the remembered side, switching to the other side, and
         * redrawing the pose shown two picks ago.
         */
        public static final double LADO_MESMO = 0.5, LADO_OUTRO = 1.8, REPETE1 = 0.35;

        public static final double MESMO_HUMOR = 0.4, SAIDA_LEVA_SOCO = 0.35, AVIAO_RAPIDO = 0.6;
        public static final double VEL_LENTO = 0.15, VEL_RAPIDO = 0.38;

        /**
         * Barrier pulse scale on the hiper event, hiper's share of wing closing, spring rate for
         * the hiper level, and ticks a charge clip may wait.
         */
        public static final double HIPER_BARR = 1.2, HIPER_FECHA = 0.15;
        public static final double W_HIP = 0.3;
        public static final int HIPER_ESPERA = 8;
        /** Queixo no hiper quando a pose não define o seu. */
        public static final double QUEIXO_HIPER = -10;

        // aderência
        public static final double ACEL_ESCALA = 0.12;
        /**
         * Spring rates for speed, acceleration and leg lean. Lower values follow the target more
         * slowly.
         */
        public static final double W_VEL = 0.25, W_ACEL = 0.5, W_PERNA = 0.16;
        public static final double CURVA_REF = 30;
        /**
         * Wind goes from 0 to 1 as smoothed speed goes from 0.35 to 1.2.
         */
        public static final double VENTO_DE = 0.35, VENTO_ATE = 1.2;
        /**
         * The barrier pulse rises over 2 ticks and decays over 14.
         */
        public static final double BARR_SOBE = 2, BARR_DESCE = 14;
        public static final double VENTO_FECHA = 0.25, ACEL_FECHA = 0.3, BARR_FECHA = 0.3;
        /**
         * Ceiling for fecha. molang approaches it through tanh instead of clipping.
         */
        public static final double FECHA_MAX = 0.45;
        /**
         * Noise periods in ticks for abre and assim, and how far full wind damps abre.
         */
        public static final double HUMOR_ABRE_P = 110, HUMOR_ASSIM_P = 90, HUMOR_VENTO = 0.6;
        public static final double W_OLHAR = 0.35;
        /** Queixo no super. */
        public static final double QUEIXO_SUPER = -6;
    }

    /* ============================================================================
     * ALEATÓRIO + HUMOR CONTÍNUO — semente fixa, humor(semente,canal,t,P) em [-1,1].
     * ========================================================================== */
    public static double rng(Estado d) {
        // Advances the seed by a fixed odd step. The "| 0" has no effect on a Java int.
        d.s = (d.s + 0x6D2B79F5) | 0;
        int t = d.s;
        // The next three lines scramble the seed with shifts, xors and wrapping multiplies without
        // changing d.s.
        t = (t ^ (t >>> 15)) * (t | 1);
        t ^= t + (t ^ (t >>> 7)) * (t | 61);
        t ^= (t >>> 14);
        // Reads the int as unsigned and divides by 2^32, giving a value in [0, 1). Draws depend
        // only on the id-derived seed and the number of prior calls.
        return (t & 0xffffffffL) / 4294967296.0;
    }

    /**
     * Integer hash with wrapping multiplies through long, which keep the same low 32 bits as int
     * math. Returns the result as unsigned in [0, 2^32).
     */
    public static long hash32(int x) {
        x ^= x >>> 16; x = (int) ((long) x * 0x7feb352d);
        x ^= x >>> 15; x = (int) ((long) x * 0x846ca68b);
        x ^= x >>> 16; return x & 0xffffffffL;
    }

    /**
     * Mixes seed, channel and the integer part of n into one hash scaled to [0, 1). The same
     * inputs always give the same value, and n = 2.1 and n = 2.9 share lattice point 2.
     */
    public static double acaso(int semente, int canal, double n) {
        return hash32(semente ^ (canal * 0x9E3779B9) ^ (i32(n) * 0x85ebca6b)) / 4294967296.0;
    }

    /**
     * Value noise: random values at floor(u) and floor(u) + 1 are mapped to [−1, 1] and blended by
     * the quintic of the fraction. At u = 3.25 the result sits about 10% of the way from point 3
     * to point 4.
     */
    static double ruido1(int semente, int canal, double u) {
        double i = Math.floor(u), f = s5(u - i);
        return lerp(acaso(semente, canal, i) * 2 - 1, acaso(semente, canal, i + 1) * 2 - 1, f);
    }

    /**
     * Two octaves, period P on the given channel and 0.37·P on channel + 500, weighted 0.72 and
     * 0.28. Dividing by 0.86 widens the spread, and the clamp keeps the result in [−1, 1].
     */
    public static double humor(int semente, int canal, double t, double P) {
        return clamp((0.72 * ruido1(semente, canal, t / P) + 0.28 * ruido1(semente, canal + 500, t / (0.37 * P))) / 0.86, -1, 1);
    }

    /* ============================================================================
     * ESTADO DO DIRETOR
     * ========================================================================== */
    public static final class Estado {
        /**
         * Seeds both the rng stream and the per-character mood noise in molang.
         */
        public final int id;
        public int s;
        /**
         * The mood starts as "fora". pose is null whenever no pose is shown.
         */
        public String humor = "fora", pose;
        /**
         * desde is the tick the pose was shown, segura its hold in ticks, trans its transition
         * length, and tick a counter that tickPose increments.
         */
        public int desde, segura, trans = 4, tick;
        /**
         * Time base for the noise, taken from Sinais.n when given and otherwise from the tick
         * count.
         */
        public double n;
        /**
         * Remaining undrawn poses per mood. sortear removes each pick and refills the list when it
         * is empty or every weight is zero.
         */
        public final Map<String, List<String>> sacos = new HashMap<>();
        /**
         * Up to three recent poses, newest at index 0.
         */
        public final List<String> hist = new ArrayList<>();
        /**
         * Cooldown group mapped to the tick at which it becomes available again.
         */
        public final Map<String, Integer> recarga = new HashMap<>();
        /**
         * Last nonzero side shown outside curve mood. 0 until a sided pose appears.
         */
        public int ultimoLado;
        public final Map<String, String> ultimoDoHumor = new HashMap<>();
        /**
         * −999 makes every "ticks since" test start far in the past, so saida and the gaze block
         * after a curve are inactive at first.
         */
        public int curvaTicks, retaTicks, ultimaCurva = -999, saidaDesde = -999;
        public int superDesde = -999;
        /**
         * Pose and clip set by ignition. Both are cleared once the phase leaves boost.
         */
        public String ign, ignClip;
        public int trocas;
        /**
         * poseBoost is the last pose shown in a boost, super or hiper mood. hipClip and hipAlvo
         * are the pending hiper charge clip and its target.
         */
        public String poseBoost, hipClip, hipAlvo;
        public int hipDesde = -999, socoDesde = -999;
        /**
         * Set by BARREIRA so the next super upgrade can roll for torpedo. Cleared whenever the
         * mood is not super.
         */
        public boolean barrPendente;
        /**
         * Side, ±1, carried from the last boost pose into saida. It is used once and then reset.
         */
        public int saidaLeva;
        public final Vars v = new Vars();

        /**
         * Package-private, so other code creates it through novoDiretor.
         */
        Estado(int id) { this.id = id; this.s = id ^ 0x9e3779b9; }
    }

    public static Estado novoDiretor(int id) { return new Estado(id); }

    /**
     * Each smoothed value has a spring velocity (…V) and its previous-tick copy (…Ant), so readers
     * can interpolate between ticks.
     */
    public static final class Vars {
        public double vel, velV, velAnt, acel, acelV, acelAnt;
        public double cp, cpV, cpAnt;
        /**
         * null while not fast, so the first fast tick gets acceleration input 0 instead of a jump
         * from 0.
         */
        public Double ultVel;
        /**
         * Tick of the last barrier pulse. −999 keeps the pulse fully decayed at start.
         */
        public int barrN = -999;
        public double barrA = 1;
        public double hip, hipV, hipAnt;
        /**
         * oy is the gaze yaw and op the chin pitch, each with velocity and previous value.
         */
        public double oy, oyV, oyAnt, op, opV, opAnt;
    }

    /* ============================================================================
     * MOLA CONTÍNUA (semi-implícita)
     * ========================================================================== */
    static double[] mola(double x, double v, double alvo, double w) {
        // One semi-implicit step: velocity takes w²·(alvo − x) − 2w·v first, then position moves
        // by the new velocity. With x = 0, v = 0, alvo = 1 and w = 0.25 the result is x = v =
        // 0.0625.
        v += w * w * (alvo - x) - 2 * w * v;
        return new double[]{x + v, v};
    }

    /* ============================================================================
     * HUMOR — PESOS CONTEXTUAIS. peso = base × contextos.
     * ========================================================================== */
    /** Sinais por tick que o diretor consome. */
    public static final class Sinais {
        /**
         * rapido gates everything. When false, humorDe returns "fora" and every spring target is
         * zero.
         */
        public boolean rapido, sup, hiper;
        public String fase = "fora";
        public double bank, pitch, vel;
        public List<String> eventos = List.of();
        /**
         * Optional external time for the noise. When null, the tick count is used.
         */
        public Double n;
        /**
         * Any positive value blocks pose swaps for this tick.
         */
        public int trava;
    }

    static boolean emBoost(String fase) { return "preparo".equals(fase) || "boost".equals(fase); }

    /**
     * Checks run in priority order: not fast gives fora, boost phases give hiper, super or boost,
     * then dive, climb, curve, exit and cruise. Each directional mood uses its looser exit
     * threshold while it is the current mood.
     */
    static String humorDe(Estado d, Sinais S) {
        if (!S.rapido) return "fora";
        if (emBoost(S.fase)) return S.hiper ? "hiper" : (S.sup ? "super" : "boost");
        double pitch = S.pitch, b = Math.abs(S.bank);
        // Counts consecutive ticks above 22°. It is updated before the checks, so curve needs a
        // third such tick, and boost phases return before it changes.
        d.curvaTicks = b > K.CURVA_ENTRA ? d.curvaTicks + 1 : 0;
        // Hysteresis example: pitch 30 keeps an ongoing dive but does not start one from cruise.
        if ("mergulho".equals(d.humor) ? pitch > K.MERGULHO_SAI : pitch > K.MERGULHO_ENTRA) return "mergulho";
        if ("subida".equals(d.humor) ? pitch < K.SUBIDA_SAI : pitch < K.SUBIDA_ENTRA) return "subida";
        if ("curva".equals(d.humor) ? b > K.CURVA_SAI : d.curvaTicks >= K.CURVA_TICKS) return "curva";
        // saida lasts 40 ticks from saidaDesde, which tickPose stamps while a boost-like mood
        // outlives the boost phase.
        if (d.tick - d.saidaDesde < K.SAIDA_TICKS) return "saida";
        return "cruzeiro";
    }

    /**
     * Cooldown group. Both gaze poses share "olhar", so showing one blocks both for 400 ticks.
     * Poses outside every group use their own id, such as planar with 200.
     */
    static String grupo(String id) {
        if (id.startsWith("olhar")) return "olhar";
        if (id.startsWith("lanca")) return "lanca";
        if (id.startsWith("agulha")) return "agulha";
        if (SOCO.containsKey(id)) return "soco";
        if (DOIS.containsKey(id)) return "dois";
        return id;
    }

    /**
     * Side from lado when it is ±1, otherwise from ladoAlt. Both-arms poses give 0 and gaze poses
     * give their ladoAlt.
     */
    static int ladoDe(String id) { Pose P = POSES.get(id); return (P.lado() == 1 || P.lado() == -1) ? P.lado() : P.ladoAlt(); }

    static boolean ehSoco(String id) { return id != null && (SOCO.containsKey(id) || id.startsWith("lanca_")); }

    /**
     * True when the shown pose is a punch and its chain began at least 160 ticks ago.
     */
    static boolean correnteVelha(Estado d) { return ehSoco(d.pose) && d.tick - d.socoDesde >= K.SOCO_CORRENTE; }

    /**
     * Replaces a punch with its open-hand version only when the chain is old and the new pose is
     * on the same side as the current one. With punho_d shown since tick 100, asking for
     * flecha_punho_d at tick 260 returns flecha.
     */
    static String solta(Estado d, String id) {
        if (SEM_SOCO.containsKey(id) && correnteVelha(d) && ladoDe(id) == ladoDe(d.pose)) return SEM_SOCO.get(id);
        return id;
    }

    /**
     * null when the history is shorter than i + 1.
     */
    static String hist(Estado d, int i) { return d.hist.size() > i ? d.hist.get(i) : null; }

    /**
     * Multiplies factors from mood, speed, turn direction, side alternation, repetition and
     * cooldown. Any zero factor rules the pose out for this draw.
     */
    static double pesoContexto(Estado d, String id, Sinais S) {
        // c is the normalized turn, −bank / 30 clamped to [−1, 1]; bank −15 gives c = 0.5.
        double v = S.vel, pitch = S.pitch, b = Math.abs(S.bank), c = clamp(-S.bank / K.CURVA_REF, -1, 1);
        double w = 1;
        if ("cruzeiro".equals(d.humor)) {
            if (id.equals("planar")) w *= (v < K.VEL_LENTO ? 2 : (v > K.VEL_RAPIDO ? 0.5 : 1));
            if (id.equals("aviao")) w *= (v > K.VEL_RAPIDO ? K.AVIAO_RAPIDO : 1);
            if (id.startsWith("punho")) w *= (v < K.VEL_LENTO ? 0.6 : 1);
            // Gaze poses drop at high speed, double after 120 straight ticks and are excluded
            // within 40 ticks of the last curve.
            if (id.startsWith("olhar")) w *= (v > K.VEL_RAPIDO ? 0.3 : 1) * (d.retaTicks > K.RETA_OLHAR ? 2 : 1) * (d.tick - d.ultimaCurva < 40 ? 0 : 1);
        }
        if ("boost".equals(d.humor)) {
            // Above pitch 25, boost favours the fist and lunge poses and damps the plain arrow.
            if (pitch > 25) w *= (id.startsWith("flecha_punho") ? 1.6 : id.equals("investida") ? 2 : id.equals("flecha") ? 0.7 : 1);
            if (b > 15 && id.equals("delta")) w *= 1.5;
        }
        if ("super".equals(d.humor)) {
            if (pitch > 25 && id.equals("torpedo")) w *= 2;
            // torpedo gets ×2 more during the two ticks after a barrier event.
            if (d.tick - d.superDesde < 2 && id.equals("torpedo")) w *= 2;
        }
        if ("mergulho".equals(d.humor) && id.equals(d.ultimoDoHumor.get("mergulho"))) w *= K.MESMO_HUMOR;
        if ("saida".equals(d.humor) && id.equals(d.ultimoDoHumor.get("saida"))) w *= K.MESMO_HUMOR;

        Pose P = POSES.get(id);
        // Reads lado rather than ladoDe, so only true one-arm poses get the turn bias.
        if ((P.lado() == 1 || P.lado() == -1) && Math.abs(c) > K.DENTRO)
            w *= (P.lado() == Math.signum(c) ? K.DENTRO_MAIS : K.DENTRO_MENOS);
        // A direct flip to the opposite side of the last shown pose is damped most (×0.4).
        // Otherwise the remembered side is damped and the other side boosted.
        int lado = ladoDe(id), antes = hist(d, 0) != null ? ladoDe(hist(d, 0)) : 0;
        if (lado != 0 && antes != 0 && lado == -antes) w *= K.TROCA_DIRETA;
        else if (lado != 0 && d.ultimoLado != 0) w *= (lado == d.ultimoLado ? K.LADO_MESMO : K.LADO_OUTRO);

        // The pose just shown can never be redrawn, and the one before it is damped.
        if (id.equals(hist(d, 0))) w = 0;
        else if (id.equals(hist(d, 1))) w *= K.REPETE1;
        if (d.recarga.getOrDefault(grupo(id), 0) > d.tick) w = 0;
        return w;
    }

    /* ============================================================================
     * SORTEIO — saco sem repetição; a casa pode furar a fila.
     * ========================================================================== */
    static double[] pesos(Estado d, Humor H, List<String> saco, Sinais S) {
        double[] p = new double[saco.size()];
        // The bag weight comes from the mood table, and the list entries are always that mood's
        // keys.
        for (int i = 0; i < p.length; i++) p[i] = H.saco().get(saco.get(i)) * pesoContexto(d, saco.get(i), S);
        return p;
    }

    static double soma(double[] a) { double t = 0; for (double x : a) t += x; return t; }

    /**
     * Returns a pose id for the current mood and may consume rng draws and shrink that mood's bag.
     */
    public static String sortear(Estado d, Sinais S) {
        Humor H = HUMOR.get(d.humor);
        // bank < 0 gives curva_d.
        if ("curva".equals(d.humor)) return S.bank < 0 ? "curva_d" : "curva_e";

        // Home shortcut: the mood needs a home pose that is not the last shown, and a pose must
        // already exist. rng is drawn only when these hold, which shifts the rest of the random
        // sequence.
        if (H.casa() != null && !H.casa().equals(hist(d, 0)) && d.pose != null && rng(d) < K.CASA_P * (S.vel > K.VEL_RAPIDO ? K.CASA_RAPIDO : 1))
            return H.casa();

        List<String> saco = d.sacos.get(d.humor);
        // A missing or exhausted bag is refilled with all of the mood's poses.
        if (saco == null || saco.isEmpty()) { saco = new ArrayList<>(H.saco().keySet()); d.sacos.put(d.humor, saco); }
        double[] pesos = pesos(d, H, saco, S);
        double tot = soma(pesos);
        // When every remaining pose is blocked, the full bag is retried once.
        if (tot <= 0) {
            saco = new ArrayList<>(H.saco().keySet()); d.sacos.put(d.humor, saco);
            pesos = pesos(d, H, saco, S); tot = soma(pesos);
            // If all are still blocked, the fallback is home, then the current pose if it is in
            // this mood, then the first key.
            if (tot <= 0) {
                if (H.casa() != null && !H.casa().equals(hist(d, 0))) return H.casa();
                return (d.pose != null && H.saco().get(d.pose) != null) ? d.pose : saco.get(0);
            }
        }
        // Roulette selection: r is uniform in [0, tot). With weights {1, 0, 2} and r = 1.5, the
        // loop passes indices 0 and 1 and stops at the last index, picking index 2.
        double r = rng(d) * tot;
        int i = 0;
        while (i < saco.size() - 1 && (r -= pesos[i]) > 0) i++;
        while (pesos[i] <= 0) i = (i + 1) % saco.size();
        // The loop above skips forward, wrapping, past zero-weight entries, and tot > 0 guarantees
        // a positive one exists, so a blocked pose is not returned.
        String id = saco.get(i);
        // Removing the pick makes draws within a mood run without replacement until the bag
        // refills.
        saco.remove(i);
        return id;
    }

    /* ============================================================================
     * POSE / TEMPO / FREIO — a duração da troca varia com a distância angular
     * entre a pose atual e a nova.
     * ========================================================================== */
    public static boolean pertence(String h, String id, double bank) {
        // A curve pose fits only while its side matches the current bank sign. A sign flip makes
        // it unfit, and tickPose redraws it once the pose may swap.
        if ("curva".equals(h)) return id.equals(bank < 0 ? "curva_d" : "curva_e");
        // saida also keeps the fist poses that tickPose inserts from saidaLeva, although they are
        // not in its bag.
        if ("saida".equals(h) && (id.equals("punho_d") || id.equals("punho_e"))) return true;
        Humor H = HUMOR.get(h);
        return H != null && (H.saco() != null && H.saco().get(id) != null || id.equals(H.casa()));
    }

    /**
     * Uses the larger per-arm sum of angle changes. From asas to punho_d the right arm moves 168.5
     * + 21.2 = 189.7, and 5 + 189.7/14 ≈ 18.6 clamps to 16 in cruise. An unknown source pose
     * counts as asas, but the target must exist.
     */
    public static int ticksDaTroca(String de, String para, String humor) {
        Pose a = (de != null && POSES.containsKey(de)) ? POSES.get(de) : POSES.get("asas");
        Pose b = POSES.get(para);
        double delta = Math.max(Math.abs(a.R()[1] - b.R()[1]) + Math.abs(a.R()[0] - b.R()[0]),
                Math.abs(a.L()[1] - b.L()[1]) + Math.abs(a.L()[0] - b.L()[0]));
        return (int) clamp(Math.round((K.TROCA_BASE + delta / K.TROCA_GRAU) * HUMOR.get(humor).troca()),
                "curva".equals(humor) ? K.TROCA_PISO_CURVA : K.TROCA_PISO, K.TROCA_MAX);
    }

    /**
     * Order matters: trans and the punch-chain check read the outgoing d.pose before it is
     * overwritten.
     */
    static void mostrar(Estado d, String id) {
        d.trans = ticksDaTroca(d.pose, id, d.humor);
        d.hist.add(0, id);
        while (d.hist.size() > 3) d.hist.remove(d.hist.size() - 1);
        Integer rec = K.RECARGA.get(grupo(id));
        // Starts the group cooldown, for example gaze until tick + 400.
        if (rec != null && rec != 0) d.recarga.put(grupo(id), d.tick + rec);
        int l = ladoDe(id);
        // Side memory is not updated while in curve mood.
        if (l != 0 && !"curva".equals(d.humor)) d.ultimoLado = l;
        d.ultimoDoHumor.put(d.humor, id);
        Humor H = HUMOR.get(d.humor);
        // Gaze poses hold 90 ticks. Others hold a uniform whole number of ticks in [seg0, seg1],
        // 70 to 130 in cruise.
        d.segura = id.startsWith("olhar") ? K.SEGURA_OLHAR : H.seg()[0] + (int) Math.floor(rng(d) * (H.seg()[1] - H.seg()[0] + 1));
        if (id.equals(H.casa())) d.segura = (int) Math.round(d.segura * K.CASA_SEG);
        // In super, any pose with nonzero lado, including both-arms poses, holds only 40% as long.
        if ("super".equals(d.humor) && POSES.get(id).lado() != 0) d.segura = (int) Math.round(d.segura * K.SEGURA_FRENTE);
        if (ehSoco(id) && ehSoco(d.pose) && ladoDe(d.pose) == ladoDe(id)) {
            // Continuing a same-side punch ends the hold at the chain limit, but not before 20
            // ticks. socoDesde 100, tick 220 and segura 90 give min(90, 40) = 40.
            d.segura = Math.max(K.SOCO_FIM_MIN, Math.min(d.segura, d.socoDesde + K.SOCO_CORRENTE - d.tick));
        } else if (ehSoco(id)) d.socoDesde = d.tick;
        d.pose = id;
        d.desde = d.tick;
        d.trocas++;
        if ("boost".equals(d.humor) || "super".equals(d.humor) || "hiper".equals(d.humor)) d.poseBoost = id;
    }

    /** Pose ainda visível: na primeira metade da troca, a anterior. */
    static String poseNaTela(Estado d) {
        // During the first half of a transition the previous pose is still on screen: with trans
        // 10, it is hist(1) for ticks 0 to 4 after the swap.
        if (d.pose != null && hist(d, 1) != null && d.tick - d.desde < d.trans / 2.0) return hist(d, 1);
        return d.pose;
    }

    /**
     * Lifts a boost pose to super, then maps super to hiper through solta. A pose already in hiper
     * is kept. Anything else is drawn from the hiper bag by switching the mood temporarily, which
     * consumes rng and removes the pick from that bag.
     */
    static String alvoHiper(Estado d, Sinais S, String base) {
        String p = base;
        if (p != null && SUPER_DE.containsKey(p)) p = SUPER_DE.get(p);
        if (p != null && HIPER_DE.containsKey(p)) return solta(d, HIPER_DE.get(p));
        if (p != null && VOLTA_DE.containsKey(p)) return p;
        String h = d.humor;
        d.humor = "hiper";
        String id = sortear(d, S);
        d.humor = h;
        return id;
    }

    /** Clip de carga do hiper conforme o lado da pose base e o do alvo. */
    static String cargaDe(String base, String alvo) {
        String p = base;
        if (p != null && SUPER_DE.containsKey(p)) p = SUPER_DE.get(p);
        int l = p != null ? POSES.get(p).lado() : 0;
        // The target must be a known pose. A null base counts as side 0 and yields the plain
        // "carga".
        int la = POSES.get(alvo).lado();
        if ((l == 1 || l == -1) && l == la) return l == 1 ? "carga_d" : "carga_e";
        if (l == 2 && la == 2) return "carga_2";
        return "carga";
    }

    /**
     * Restarts the clock on the current pose, keeping its remaining hold but at least trans + 6.
     * segura 100 after 30 ticks with trans 8 leaves 70.
     */
    public static void reexibir(Estado d, int trans) {
        if (d.pose == null) return;
        d.segura = Math.max(d.segura - (d.tick - d.desde), trans + K.TROCA_MIN);
        d.desde = d.tick;
        d.trans = trans;
    }

    /* ============================================================================
     * TICK — a máquina: atalhos de Ki, tempo, freio e sorteio.
     * ========================================================================== */
    public static String tick(Estado d, Sinais S) {
        // The pose is updated before the gaze, so alvoOlhar reads the pose and hold chosen this
        // tick.
        String r = tickPose(d, S);
        molaOlhar(d, S.bank);
        return r;
    }

    /**
     * Returns the chosen pose id, or null when out of fast flight.
     */
    static String tickPose(Estado d, Sinais S) {
        d.tick++;
        d.n = S.n != null ? S.n : d.tick;
        Vars vars = d.v;
        // Speed counts only in fast flight, so the speed spring relaxes to 0 otherwise.
        double sv = S.rapido ? S.vel : 0;
        // Previous values are saved before the springs step so cabeca and molang can interpolate
        // across this tick.
        vars.velAnt = vars.vel; vars.acelAnt = vars.acel; vars.cpAnt = vars.cp; vars.hipAnt = vars.hip;
        double dv = vars.ultVel == null ? 0 : sv - vars.ultVel;
        vars.ultVel = S.rapido ? sv : null;
        double[] m;
        m = mola(vars.vel, vars.velV, sv, K.W_VEL); vars.vel = m[0]; vars.velV = m[1];
        // The acceleration target is tanh(dv / 0.12), so it stays in (−1, 1); dv = 0.06 gives
        // about 0.46.
        m = mola(vars.acel, vars.acelV, S.rapido ? StrictMath.tanh(dv / K.ACEL_ESCALA) : 0, K.W_ACEL); vars.acel = m[0]; vars.acelV = m[1];
        m = mola(vars.cp, vars.cpV, S.rapido ? clamp(-S.bank / K.CURVA_REF, -1, 1) : 0, K.W_PERNA); vars.cp = m[0]; vars.cpV = m[1];
        // The hiper level eases toward 1 only while fast and in hiper.
        m = mola(vars.hip, vars.hipV, (S.rapido && S.hiper) ? 1 : 0, K.W_HIP); vars.hip = m[0]; vars.hipV = m[1];

        // eventos de Ki
        for (String e : (S.eventos != null ? S.eventos : List.<String>of())) {
            // PREPARO always forces boost mood. IGNICAO does so only if no ignition pose is
            // already set.
            if ("PREPARO".equals(e) || ("IGNICAO".equals(e) && d.ign == null)) {
                int lado = d.pose != null ? POSES.get(d.pose).lado() : 0;
                d.humor = "boost";
                // Holding a one-arm pose with a fresh chain keeps that fist up as flecha_punho,
                // with a hold clip for the same side.
                if ((lado == 1 || lado == -1) && !correnteVelha(d)) {
                    String id = lado == 1 ? "flecha_punho_d" : "flecha_punho_e";
                    mostrar(d, id);
                    d.ignClip = lado == 1 ? "mantem_d" : "mantem_e";
                } else {
                    // Otherwise a boost pose is drawn and its id doubles as the ignition clip.
                    String id = sortear(d, S);
                    mostrar(d, id);
                    d.ignClip = id;
                }
                d.ign = d.pose;
            }
            // Starts a full-strength barrier pulse, stamps the super start for torpedo weighting
            // and arms the torpedo roll.
            if ("BARREIRA".equals(e)) { d.superDesde = d.tick; vars.barrN = d.tick; vars.barrA = 1; d.barrPendente = true; }
            if ("HIPER_PREPARO".equals(e)) {
                // Target and charge clip are chosen from what is visible now, not from a pose
                // still mid-transition.
                String base = poseNaTela(d);
                d.hipAlvo = alvoHiper(d, S, base);
                d.hipClip = cargaDe(base, d.hipAlvo);
                d.hipDesde = d.tick;
            }
            if ("SEM_KI".equals(e)) { d.hipClip = null; d.hipAlvo = null; }
            if ("HIPER".equals(e)) {
                // Uses the prepared target if one is still pending, otherwise computes it now,
                // then shows it and fires a 1.2× barrier pulse.
                String alvo = d.hipAlvo != null ? d.hipAlvo : alvoHiper(d, S, poseNaTela(d));
                d.humor = "hiper";
                mostrar(d, alvo);
                d.hipAlvo = null; d.hipClip = null;
                vars.barrN = d.tick; vars.barrA = K.HIPER_BARR;
            }
        }
        boolean noBoost = emBoost(S.fase);
        if (!noBoost) { d.ign = null; d.ignClip = null; }
        // A pending charge clip is dropped when hiper arrives, super or the boost phase ends, or 8
        // ticks pass.
        if (d.hipClip != null && (S.hiper || !S.sup || !noBoost || d.tick - d.hipDesde >= K.HIPER_ESPERA)) {
            d.hipClip = null; d.hipAlvo = null;
        }
        // While a boost-like mood outlasts the phase, saidaDesde is restamped every tick, so the
        // 40-tick exit window counts from the last such tick.
        if (!noBoost && ("boost".equals(d.humor) || "super".equals(d.humor) || "hiper".equals(d.humor))) d.saidaDesde = d.tick;

        double b = Math.abs(S.bank);
        d.retaTicks = b < 6.0 ? d.retaTicks + 1 : 0;
        // Stamped from the previous tick's mood, before humorDe replaces it.
        if ("curva".equals(d.humor)) d.ultimaCurva = d.tick;

        String h = humorDe(d, S);
        // Out of fast flight the pose is cleared unless an ignition pose is still held, and no
        // pose is returned.
        if ("fora".equals(h)) { d.humor = "fora"; if (d.ign == null) d.pose = null; return null; }
        boolean mudou = !h.equals(d.humor);
        d.humor = h;
        int idade = d.tick - d.desde;
        // A swap is allowed once the pose has aged at least max(6, trans) ticks and nothing blocks
        // it.
        boolean livre = idade >= Math.max(K.TROCA_MIN, d.trans) && S.trava <= 0;

        // While a hiper charge clip is pending in super, the pose is frozen.
        if (d.hipClip != null && "super".equals(h)) return d.pose;
        if (!"super".equals(h)) d.barrPendente = false;

        // Entering saida carries the side of the last boost-tier pose, except poses from the hiper
        // bag.
        if (mudou && "saida".equals(h))
            d.saidaLeva = (d.poseBoost != null && !HUMOR.get("hiper").saco().containsKey(d.poseBoost))
                    ? POSES.get(d.poseBoost).lado() : 0;
        if (!"saida".equals(h)) d.saidaLeva = 0;
        // The carry waits until a swap is allowed and is then used once: a 35% roll, when the
        // chain is fresh, shows that side's fist with at least 8 transition ticks.
        if (d.saidaLeva == 1 || d.saidaLeva == -1) {
            if (!livre) return d.pose;
            int l = d.saidaLeva; d.saidaLeva = 0;
            if (rng(d) < K.SAIDA_LEVA_SOCO && !correnteVelha(d)) {
                mostrar(d, l == 1 ? "punho_d" : "punho_e");
                d.trans = Math.max(d.trans, 8);
                return d.pose;
            }
        }

        // A boost pose in super mood is promoted. When a barrier is pending, a pose without side
        // or both-arms marking can become torpedo with 10% chance, if the dois cooldown has
        // passed.
        if ("super".equals(h) && d.pose != null && SUPER_DE.containsKey(d.pose)) {
            if (!livre) return d.pose;
            int l = POSES.get(d.pose).lado();
            boolean sem = (l != 1 && l != -1 && l != 2);
            boolean torpedo = d.barrPendente && sem
                    && rng(d) < K.BARR_TORPEDO && d.recarga.getOrDefault("dois", 0) <= d.tick;
            mostrar(d, torpedo ? "torpedo" : solta(d, SUPER_DE.get(d.pose)));
            d.barrPendente = false;
            return d.pose;
        }
        // A super pose in boost mood is demoted.
        if ("boost".equals(h) && d.pose != null && BOOST_DE.containsKey(d.pose)) {
            if (!livre) return d.pose;
            mostrar(d, solta(d, BOOST_DE.get(d.pose)));
            return d.pose;
        }
        String paraHiper = null;
        if (d.pose != null) {
            paraHiper = HIPER_DE.get(d.pose);
            // A boost pose reaches its hiper target through its super counterpart.
            if (paraHiper == null) paraHiper = HIPER_DE.get(SUPER_DE.get(d.pose));
        }
        if ("hiper".equals(h) && paraHiper != null) {
            if (!livre) return d.pose;
            mostrar(d, solta(d, paraHiper));
            return d.pose;
        }
        // A hiper pose falls back to super, and in boost one step further: lanca_d becomes
        // super_delta, then delta.
        if (("super".equals(h) || "boost".equals(h)) && d.pose != null && VOLTA_DE.containsKey(d.pose)) {
            if (!livre) return d.pose;
            mostrar(d, solta(d, "super".equals(h) ? VOLTA_DE.get(d.pose) : BOOST_DE.get(VOLTA_DE.get(d.pose))));
            return d.pose;
        }

        d.barrPendente = false;
        // Whether the current pose belongs to the new mood, which decides between keeping it and
        // drawing again.
        boolean serve = d.pose != null && pertence(h, d.pose, S.bank);
        // mudou de humor mas a pose ainda serve: encurta a segura para o tempo do novo humor.
        if (mudou && serve) d.segura = Math.min(d.segura, idade + HUMOR.get(h).seg()[0]);
        // With no pose, the home pose is shown when the mood has one, otherwise a draw.
        if (d.pose == null) mostrar(d, HUMOR.get(h).casa() != null ? HUMOR.get(h).casa() : sortear(d, S));
        else if (!serve && livre) mostrar(d, sortear(d, S));
        else if (serve && !"curva".equals(h) && idade >= d.segura && S.trava <= 0) mostrar(d, sortear(d, S));
        return d.pose;
    }

    /* ============================================================================
     * CONTROLE DE OLHAR — mola sobre (yaw, queixo); some no fim da segura.
     * ========================================================================== */
    static double[] alvoOlhar(Estado d, double bank) {
        // Yaw scales the pose's gaze by an envelope over the hold fraction t, rising from 10% to
        // 35% and falling from 70% to 92%, so at t = 0.5 it is at full strength. Bank fades it
        // from full at 6° to zero at 16°.
        if (d.pose == null) return new double[]{0, 0};
        Pose P = POSES.get(d.pose);
        double t = (double) (d.tick - d.desde) / Math.max(1, d.segura);
        double env = ss(0.10, 0.35, t) * (1 - ss(0.70, 0.92, t));
        double fade = 1 - ss(K.OLHAR_FADE[0], K.OLHAR_FADE[1], Math.abs(bank) / K.BANK_MAX);
        // Chin comes from the pose in hiper, with −10 when the pose has none, is −6 in super and 0
        // otherwise.
        double queixo = "hiper".equals(d.humor) ? (P.queixo() != null ? P.queixo() : K.QUEIXO_HIPER)
                : "super".equals(d.humor) ? K.QUEIXO_SUPER : 0;
        return new double[]{P.olhar() * env * fade, queixo};
    }

    static void molaOlhar(Estado d, double bank) {
        Vars vars = d.v;
        double[] a = alvoOlhar(d, bank);
        // Previous values are saved before stepping so cabeca can interpolate.
        vars.oyAnt = vars.oy; vars.opAnt = vars.op;
        double[] m;
        m = mola(vars.oy, vars.oyV, a[0], K.W_OLHAR); vars.oy = m[0]; vars.oyV = m[1];
        m = mola(vars.op, vars.opV, a[1], K.W_OLHAR); vars.op = m[0]; vars.opV = m[1];
    }

    public record Cabeca(double yaw, double pitch) {
        /**
         * Scales yaw and pitch by the same factor.
         */
        public Cabeca vezes(double k) { return new Cabeca(this.yaw * k, this.pitch * k); }
    }

    /**
     * parcial 0 gives last tick's gaze and 1 gives this tick's.
     */
    public static Cabeca cabeca(Estado d, double parcial) {
        Vars vars = d.v;
        return new Cabeca(lerp(vars.oyAnt, vars.oy, parcial), lerp(vars.opAnt, vars.op, parcial));
    }

    /* ============================================================================
     * FEIXE MOLANG — valores contínuos entregues às animações.
     * ========================================================================== */
    public record Molang(double cd, double ce, double cp, double vento, double ap, double an,
                         double barreira, double fecha, double abre, double assim) {
        /**
         * All channels zero.
         */
        public static final Molang ZERO = new Molang(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * Copy with only the closing amount replaced.
         */
        public Molang comFecha(double f) {
            return new Molang(cd, ce, cp, vento, ap, an, barreira, f, abre, assim);
        }
    }

    /**
     * cd and ce split the turn into its positive and negative parts, and ap and an do the same for
     * acceleration, so every channel is non-negative except cp.
     */
    public static Molang molang(Estado d, double parcial, double bank) {
        Vars vars = d.v;
        double c = clamp(-bank / K.CURVA_REF, -1, 1);
        double vel = lerp(vars.velAnt, vars.vel, parcial);
        double A = lerp(vars.acelAnt, vars.acel, parcial);
        double cp = lerp(vars.cpAnt, vars.cp, parcial);
        double vento = ss(K.VENTO_DE, K.VENTO_ATE, vel);
        double ap = Math.max(0, A), an = Math.max(0, -A);
        // Ticks since the barrier pulse, including the partial tick. barrA 0 is treated as 1.
        double tb = (d.tick - vars.barrN) + parcial;
        double hip = lerp(vars.hipAnt, vars.hip, parcial);

        // barreira sobe em BARR_SOBE ticks e desce em BARR_DESCE, escalada por barrA.
        double barreira = (vars.barrA != 0 ? vars.barrA : 1) * (tb < 0 ? 0
                : tb < K.BARR_SOBE ? ss(0, 1, tb / K.BARR_SOBE)
                : 1 - ss(0, 1, (tb - K.BARR_SOBE) / K.BARR_DESCE));
        double raw = K.VENTO_FECHA * vento + K.ACEL_FECHA * ap + K.BARR_FECHA * barreira + 0.15 * hip;
        // Soft ceiling: near-linear for small inputs and never above 0.45. raw 0.1 gives about
        // 0.098.
        double fecha = K.FECHA_MAX * StrictMath.tanh(raw / K.FECHA_MAX);
        double t = d.n + parcial;

        // abre is mood noise on channel 1 with period 110, damped by up to 60% at full wind. assim
        // uses channel 2 with period 90.
        return new Molang(Math.max(0, c), Math.max(0, -c), cp, vento, ap, an, barreira, fecha,
                humor(d.id, 1, t, K.HUMOR_ABRE_P) * (1 - K.HUMOR_VENTO * vento),
                humor(d.id, 2, t, K.HUMOR_ASSIM_P));
    }

    /* ============================================================================
     * SIGMA — intensidade pela velocidade real; 1.0 na velocidade de boost.
     * ========================================================================== */
    public static double sigma(double v, double vNormal, double vBoost) {
        // Speed ratio to normal speed, with a small floor against division by zero. The boost
        // ratio is at least 1.05.
        double u = v / Math.max(1e-6, vNormal);
        double uB = Math.max(1.05, vBoost / Math.max(1e-6, vNormal));
        // Linear from ratio 0.7 (σ = 0) to the boost ratio (σ = 1), capped at 1.75. With normal 1,
        // boost 2 and speed 1.35, σ = 0.65 / 1.3 = 0.5.
        return clamp((u - 0.7) / (uB - 0.7), 0, SIGMA_TETO);
    }

    /**
     * Fixed intensities without speed: 0 when not fast, then hiper, super, boost phase and plain
     * fast flight in that priority.
     */
    public static double sigmaFlags(boolean rapido, String fase, boolean sup, boolean hiper) {
        if (!rapido) return 0;
        if (hiper) return 1.6;
        if (sup) return 1.23;
        return (emBoost(fase)) ? 1.0 : 0.29;
    }

    /**
     * Same as the four-argument form with hiper false.
     */
    public static double sigmaFlags(boolean rapido, String fase, boolean sup) {
        return sigmaFlags(rapido, fase, sup, false);
    }

}
