/*
 * Holds the client-side timing tables and curves for aerial acrobatics, roll flourishes and
 * dashes, and turns a tick counter plus a partial-tick fraction into rotations, limb poses and
 * displacements. Each move type is looked up in a static table of definitions built once at class
 * load. Acrobatics evaluate closed-form curves of their progress u in [0,1] and can add the fading
 * remainder of an earlier move. Flourishes run a free roll curve until an event cuts them, which
 * swaps in a Hermite segment that eases the roll to a whole-turn angle. Dashes give per-tick
 * displacement deltas and a tilt envelope, and Rot values become quaternions for rendering.
 */
package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VooAcro {

    private VooAcro() {}

    static final double RAD = Math.PI / 180;

    static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    /**
     * Cubic smoothstep 3t²−2t³ of the input clamped to [0,1]: 0 below 0, 1 above 1, with zero
     * slope at both ends, so curves built from it start and stop without a jump in speed.
     */
    static double ss(double x) {
        double t = clamp(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * One limb-pose switch: from progress de onward the pose becomes membros; membros() keeps the
     * last phase whose threshold has been reached.
     */
    public record Fase(double de, String membros) {}

    /**
     * Immutable definition of one move; a field a move does not set keeps its default, and meia
     * and mergulho are NaN unless set.
     */
    public record Def(
            int dur,
            String membros,
            List<Fase> fases,

            String base,
            boolean caminho,
            boolean trava,
            boolean truque,

            double meia,
            double vista,
            double mergulho,

            int coil, double inclina, double giro,

            int gira,

            boolean floreio, String forma,
            int n, double amp, double volta, double[] asa,
            double rampa, double raio,
            int espera
    ) {}

    public static final Map<String, Def> TABELA;

    /**
     * Mutable builder for one Def; the chained setters return this, and fim() snapshots the
     * current fields, so fields must be set before fim() is called.
     */
    private static final class Linha {
        final int dur;
        final String membros;
        List<Fase> fases;
        String base;
        boolean caminho, trava, truque, floreio;
        /**
         * NaN marks meia and mergulho as unset; caminho() divides by them only for the two types
         * that set them.
         */
        double meia = Double.NaN, vista, mergulho = Double.NaN;
        double inclina, giro;
        int coil, gira;

        String forma; int n, espera; double amp, volta, rampa, raio; double[] asa;

        Linha(int dur, String membros) {
            this.dur = dur;
            this.membros = membros;
        }

        /**
         * Flourish rows always use the "normal" limb pose and keep the roll angle in giro and the
         * curve family in forma.
         */
        static Linha floreio(int dur, double giro, String forma) {
            Linha l = new Linha(dur, "normal");
            l.floreio = true; l.giro = giro; l.forma = forma;
            return l;
        }

        /**
         * Takes alternating (threshold, pose) pairs; an odd-length argument array would fail with
         * an index error on the last pair.
         */
        Linha fases(Object... p) {
            List<Fase> l = new ArrayList<>();
            for (int i = 0; i < p.length; i += 2) {
                l.add(new Fase(((Number) p[i]).doubleValue(), (String) p[i + 1]));
            }
            fases = Collections.unmodifiableList(l);
            return this;
        }
        Linha congelada() { base = "congelada"; return this; }
        Linha caminho() { caminho = true; return this; }
        Linha trava() { trava = true; return this; }
        Linha truque() { truque = true; return this; }

        Def fim() {
            return new Def(dur, membros, fases, base, caminho, trava, truque,
                    meia, vista, mergulho, coil, inclina, giro, gira,
                    floreio, forma, n, amp, volta, asa, rampa, raio, espera);
        }
    }

    static {
        Map<String, Def> t = new LinkedHashMap<>();

        // Virada holds its facing (congelada), follows a path and locks; its path and the switch
        // to the "normal" pose both finish at u = 0.62, and its look-around yaw reaches 180
        // degrees.
        Linha virada = new Linha(14, "encolhe").fases(0, "encolhe", 0.62, "normal").congelada().caminho().trava();
        virada.meia = 0.62; virada.vista = 180;
        t.put("virada", virada.fim());

        t.put("pirueta", new Linha(12, "encolhe").fases(0, "encolhe", 0.80, "normal").fim());

        Linha parafuso = new Linha(14, "punhos").caminho();
        parafuso.mergulho = 0.60;
        t.put("parafuso", parafuso.fim());

        // Ascensao crouches only for the first 3 of 16 ticks (0.1875 = 3/16), which matches the
        // coil span used for its pitch curve.
        Linha ascensao = new Linha(16, "punhos").fases(0, "encolhe", 0.1875, "punhos").caminho();
        ascensao.coil = 3; ascensao.inclina = 16; ascensao.giro = 360;
        t.put("ascensao", ascensao.fim());

        t.put("parafuso_duplo", new Linha(18, "punhos").truque().fim());
        t.put("mortal_tras", new Linha(12, "encolhe").fases(0, "encolhe", 0.85, "normal").truque().fim());
        t.put("mortal_duplo", new Linha(18, "encolhe").fases(0, "encolhe", 0.88, "normal").truque().fim());
        t.put("mortal_frente", new Linha(12, "encolhe").fases(0, "encolhe", 0.85, "normal").truque().fim());

        t.put("estrela", new Linha(14, "estrela").truque().fim());

        // The spin's 720 degrees finish in the first 16 of 24 ticks, and the pose changes at that
        // same moment (16/24).
        Linha piao = new Linha(24, "abre").fases(0, "abre", 16 / 24.0, "punhos").truque();
        piao.gira = 16;
        t.put("piao", piao.fim());

        t.put("giro_triplo", new Linha(20, "normal").truque().fim());

        Linha looping = new Linha(24, "punhos").congelada().caminho().trava().truque();
        t.put("looping", looping.fim());

        Linha rolamento = Linha.floreio(18, 360, "ataque"); rolamento.n = 3;
        t.put("rolamento", rolamento.fim());

        Linha asa = Linha.floreio(22, 0, "asa");
        asa.amp = 56; asa.volta = 0.42; asa.asa = new double[]{0.32, 0.26, 0.40, 0.56};
        t.put("asa", asa.fim());

        Linha espiral = Linha.floreio(26, 360, "rampa");
        espiral.rampa = 0.35; espiral.raio = 0.28;
        t.put("espiral", espiral.fim());

        Linha duplo = Linha.floreio(28, 720, "ataque"); duplo.n = 3;
        t.put("rolamento_duplo", duplo.fim());

        // Broca waits 6 of its 36 ticks before the attack curve starts; broca_curta keeps the same
        // wait over 26 ticks.
        Linha broca = Linha.floreio(36, 720, "ataque"); broca.n = 5; broca.espera = 6;
        t.put("broca", broca.fim());

        Linha curta = Linha.floreio(26, 360, "ataque"); curta.n = 5; curta.espera = 6;
        t.put("broca_curta", curta.fim());

        TABELA = Collections.unmodifiableMap(t);
    }

    public static Def def(String tipo) { return TABELA.get(tipo); }

    /**
     * Order matters: sortear and embaralhar draw from this list by index, and every name here has
     * truque set in TABELA.
     */
    public static final List<String> TRUQUES = List.of(
            "parafuso_duplo", "mortal_tras", "mortal_duplo", "mortal_frente",
            "estrela", "piao", "giro_triplo", "looping");

    public static boolean ehTruque(String tipo) {
        Def d = TABELA.get(tipo);
        return d != null && d.truque();
    }

    /**
     * Names an earlier move whose rotation is still unwinding: t0 is how far that move had run
     * when it was replaced and dur is its length, both in ticks.
     */
    public record Herda(String tipo, int lado, int dur, int t0) {}

    /**
     * Mutable per-player acrobatics state; t counts ticks from 1, so t−1+parcial is the elapsed
     * time inside the current frame.
     */
    public static final class Acro {
        public String tipo; public int t, dur, lado;
        public double[] rumo0; public String base = "rumo";
        public Herda herda;
        public boolean cortado; public double yawDelta, vista;
        public boolean rapido0; public double[] rumo;
        public double alfa0, v0, vSaida, vl, alfaD;
        public boolean chao, parado;
        public Acro() {}
        public Acro(String tipo, int t, int dur, int lado) {
            this.tipo = tipo; this.t = t; this.dur = dur; this.lado = lado;
        }

        /**
         * Clones both direction arrays so the copy can be changed on its own; herda is a record
         * and is shared.
         */
        public Acro copia() {
            Acro a = new Acro(tipo, t, dur, lado);
            a.rumo0 = rumo0 != null ? rumo0.clone() : null;
            a.base = base; a.herda = herda; a.cortado = cortado;
            a.yawDelta = yawDelta; a.vista = vista;
            a.rapido0 = rapido0; a.rumo = rumo != null ? rumo.clone() : null;
            a.alfa0 = alfa0; a.v0 = v0; a.vSaida = vSaida; a.vl = vl; a.alfaD = alfaD;
            a.chao = chao; a.parado = parado;
            return a;
        }
    }

    public record Rot(double pitch, double roll, double yaw) {
        public static final Rot ZERO = new Rot(0, 0, 0);
    }

    /**
     * Treats side 0 as 1 so that every signed curve has a direction.
     */
    private static int lado1(int lado) { return lado != 0 ? lado : 1; }

    public static double progresso(Acro acro, double parcial) {
        // Example: t = 3, dur = 12, parcial = 0.5 gives 2.5/12 ≈ 0.208; a null acro reads as 0.
        return acro != null ? clamp((acro.t - 1 + parcial) / acro.dur, 0, 1) : 0;
    }
    public static double progresso(Acro acro) { return progresso(acro, 1); }

    /**
     * Share of the move's travel path done at progress u: looping eases over the whole move,
     * virada finishes at u = meia (0.62) and parafuso at u = mergulho (0.60); other types return
     * 0.
     */
    public static double caminho(String tipo, double u) {
        Def d = TABELA.get(tipo);
        if ("looping".equals(tipo)) return ss(u);
        if ("virada".equals(tipo)) return ss(u / d.meia());
        if ("parafuso".equals(tipo)) return ss(u / d.mergulho());
        return 0;
    }
    public static double caminho(Acro acro, double u) { return caminho(acro.tipo, u); }

    public static Rot rotacao(String tipo, double u) {
        return rotacao(tipo, 1, null, 0, u, Double.NaN);
    }
    public static Rot rotacao(Acro acro, double u) {
        return rotacao(acro.tipo, acro.lado, acro.herda, acro.dur, u, Double.NaN);
    }

    public static Rot rotacao(Acro acro, double u, double tau) {
        return rotacao(acro.tipo, acro.lado, acro.herda, acro.dur, u, tau);
    }

    /**
     * Builds pitch, roll and yaw in degrees from the move's own curve, then adds the remaining
     * offset of any inherited move; ladoAcro sets the sign of roll and yaw.
     */
    private static Rot rotacao(String tipo, int ladoAcro, Herda herda, int dur, double u, double tau) {
        Def dfn = TABELA.get(tipo);
        int lado = lado1(ladoAcro);
        u = clamp(u, 0, 1);
        double pitch = 0, roll = 0, yaw = 0;

        switch (tipo) {
            case "virada" -> {
                pitch = -180 * caminho(tipo, u);
                // The half-roll starts only at u = 0.5, after half the flip is done, and is signed
                // by side.
                roll = -lado * 180 * ss((u - 0.5) / 0.5);
                yaw = -vistaYaw(tipo, lado, u);
            }
            case "pirueta", "mortal_frente" -> pitch = 360 * ss(u);
            case "mortal_tras" -> pitch = -360 * ss(u);
            case "mortal_duplo" -> pitch = -720 * ss(u);
            case "looping" -> pitch = -360 * caminho(tipo, u);
            case "parafuso", "estrela" -> roll = -lado * 360 * ss(u);
            case "parafuso_duplo" -> roll = -lado * 720 * ss(u);
            case "giro_triplo" -> roll = -lado * 1080 * ss(u);
            case "piao" -> {
                // u·dur/gira maps the spin onto its first 16 ticks, so the 720 degrees are done at
                // u = 16/24 and then hold.
                yaw = lado * 720 * ss(u * dfn.dur() / dfn.gira());
            }
            case "ascensao" -> {
                // With coil 3 and dur 16, uc = 0.1875: pitch rises to 16 degrees by uc, then falls
                // back over 4 ticks (0.25 of u) to 0 at u = 0.4375, while the 360-degree yaw eases
                // from uc to u = 0.80.
                double uc = (double) dfn.coil() / dfn.dur();
                pitch = dfn.inclina() * (ss(u / uc) - ss((u - uc) / (4.0 / dfn.dur())));
                yaw = lado * dfn.giro() * ss((u - uc) / (0.80 - uc));
            }
            case "rolamento", "asa", "espiral", "rolamento_duplo", "broca", "broca_curta" ->
                    roll = -lado * escalaFloreio(tipo) * curvaFloreio(tipo, u)[0];
        }

        if (herda != null) {
            // Maps the current time into the inherited move's timeline: with t0 = 10, herda.dur =
            // 14 and 2 ticks elapsed, uo = 12/14 ≈ 0.857; its pose at uo minus its final pose is
            // added, and that gap shrinks to 0 once uo reaches 1.
            double uo = (herda.t0() + (!Double.isNaN(tau) ? tau : u * dur)) / herda.dur();
            if (uo < 1) {
                Rot a = rotacao(herda.tipo(), herda.lado(), null, herda.dur(), clamp(uo, 0, 1), Double.NaN);
                Rot b = rotacao(herda.tipo(), herda.lado(), null, herda.dur(), 1, Double.NaN);
                pitch += a.pitch() - b.pitch(); roll += a.roll() - b.roll(); yaw += a.yaw() - b.yaw();
            }
        }
        return new Rot(pitch, roll, yaw);
    }

    public static Rot rotacaoQuadro(Acro acro, double parcial) {
        if (acro == null) return Rot.ZERO;
        // Passing tau as well as u lets the inherited offset use the exact sub-tick time instead
        // of u·dur.
        double tau = acro.t - 1 + parcial;
        return rotacao(acro, clamp(tau / acro.dur, 0, 1), tau);
    }

    /**
     * Rotation at u, including any inherited offset, measured from the move's own final pose, so
     * it reaches zero at u = 1 when nothing is inherited.
     */
    public static Rot residuo(Acro acro, double u) {
        Rot a = rotacao(acro, u);
        Rot b = rotacao(acro.tipo, acro.lado, null, acro.dur, 1, Double.NaN);
        return new Rot(a.pitch() - b.pitch(), a.roll() - b.roll(), a.yaw() - b.yaw());
    }

    public static double vistaYaw(String tipo, int lado, double u) {
        if (!"virada".equals(tipo)) return 0;
        // Look-around yaw of virada only: starts at u = 0.10 and completes at u = 0.85 (0.10 +
        // 0.75), scaled by the table's 180 degrees.
        return lado1(lado) * TABELA.get("virada").vista() * ss((u - 0.10) / 0.75);
    }
    public static double vistaYaw(Acro acro, double u) { return vistaYaw(acro.tipo, acro.lado, u); }

    /**
     * Difference between the look-around yaw at the interpolated time and at the end of the
     * current tick, used as an offset inside a rendered frame.
     */
    public static double vistaQuadro(Acro acro, double parcial) {
        if (acro == null || !"virada".equals(acro.tipo)) return 0;
        return vistaYaw(acro, progresso(acro, parcial))
                - vistaYaw(acro, clamp((double) acro.t / acro.dur, 0, 1));
    }

    /**
     * Only for moves with a frozen base and a stored facing: rotates rumo0 about the vertical axis
     * by the negative look-around yaw and returns a new array, so the caller's rumo0 is never
     * changed here.
     */
    public static double[] base(Acro acro, double u) {
        if (acro == null) return null;
        if (!"congelada".equals(TABELA.get(acro.tipo).base()) || acro.rumo0 == null) return null;

        double d = vistaYaw(acro, u);
        if (d == 0 || Double.isNaN(d)) return acro.rumo0.clone();
        double c = StrictMath.cos(-d * RAD), s = StrictMath.sin(-d * RAD);
        double[] r = acro.rumo0;
        // Standard rotation about Y: x and z mix through cos and sin while the height component
        // r[1] is kept.
        return new double[]{r[0] * c + r[2] * s, r[1], -r[0] * s + r[2] * c};
    }

    public static String membros(String tipo, double u) {
        Def D = TABELA.get(tipo);
        String m = D.membros();
        // Phases are stored in ascending threshold order, so the last match wins: for pirueta u =
        // 0.5 gives "encolhe" and u = 0.8 gives "normal".
        if (D.fases() != null) for (Fase f : D.fases()) if (u >= f.de()) m = f.membros();
        return m;
    }
    public static String membros(Acro acro, double u) { return membros(acro.tipo, u); }

    // hash inteiro da semente convertido para [0, 1)
    public static double aleatorio(int semente) {
        int t = semente + 0x6D2B79F5;
        t = (t ^ (t >>> 15)) * (t | 1);
        t ^= t + ((t ^ (t >>> 7)) * (t | 61));
        // Masking with 0xFFFFFFFFL reads the mixed int as unsigned before dividing by 2^32, so the
        // result is never negative and stays below 1.
        return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
    }

    /**
     * Picks one trick by seed, leaving out the previous trick so the same one is never drawn twice
     * in a row.
     */
    public static String sortear(int semente, String ultimo) {
        List<String> lista = new ArrayList<>();
        for (String x : TRUQUES) if (!x.equals(ultimo)) lista.add(x);
        // The Math.min guards the index against rounding up to size, which would be out of range.
        return lista.get((int) Math.min(lista.size() - 1, Math.floor(aleatorio(semente) * lista.size())));
    }

    /**
     * Seeded Fisher–Yates shuffle of all tricks, with a different hash seed for each position, so
     * the same seed always yields the same order.
     */
    public static List<String> embaralhar(int semente, String ultimo) {
        List<String> l = new ArrayList<>(TRUQUES);
        for (int i = l.size() - 1; i > 0; i--) {
            int j = (int) Math.min(i, Math.floor(aleatorio(semente + i * -1640531527) * (i + 1)));
            String x = l.get(i); l.set(i, l.get(j)); l.set(j, x);
        }
        // If the shuffled round would open with the previous trick, the first two entries swap so
        // it does not repeat across the round boundary.
        if (l.get(0).equals(ultimo)) { String x = l.get(0); l.set(0, l.get(1)); l.set(1, x); }
        return l;
    }

    /**
     * Weighted flourish choices for each power level, consumed by sortearFloreio.
     */
    public static final Map<String, List<Peso>> FLOREIO_SACO;
    static {
        Map<String, List<Peso>> s = new LinkedHashMap<>();
        s.put("boost", List.of(new Peso("rolamento", 2.0), new Peso("asa", 1.3)));
        s.put("super", List.of(new Peso("rolamento", 1.2), new Peso("espiral", 1.0),
                new Peso("rolamento_duplo", 0.9)));
        s.put("hiper", List.of(new Peso("rolamento_duplo", 1.4), new Peso("rolamento", 1.0),
                new Peso("espiral", 0.6)));
        FLOREIO_SACO = Collections.unmodifiableMap(s);
    }

    /**
     * Event types that end a running flourish; cortaFloreio checks event types against this set.
     */
    public static final Set<String> CORTA = Set.of(
            "GIRO_E", "GIRO_D", "FREIO", "ACRO", "ASCENSAO_PREPARO", "ASCENSAO", "PAREDE",
            "QUICA", "HIPER_PREPARO", "PREPARO", "IGNICAO", "POUSO", "SEM_KI", "DASH");

    /**
     * Limits for cutting a flourish: accelerations in degrees per tick², lengths in ticks.
     */
    public static final class FL_CORTE {
        public static final double A = 16;

        /**
         * Larger acceleration allowed when the cut must reverse the current roll direction to
         * follow a hint.
         */
        public static final double A_CONTRA = 40;
        public static final double A_GIRO = 24;

        /**
         * Least net turn, in degrees, that a turn-matched cut must add in the turn's direction.
         */
        public static final double GIRO_LIQ = 180;
        /**
         * Weight of backward rotation, against the turn direction, relative to peak speed when
         * scoring turn-matched cuts.
         */
        public static final double CONTRA_PESO = 3;
        public static final double GIRO_TICKS = 10;
        public static final int MIN = 4, MAX = 12, MAX_GIRO = 14;
        private FL_CORTE() {}
    }

    public interface EventoCorte { String tipo(); String acro(); int lado(); }

    /**
     * Cubic segment that starts at angle a with speed w (degrees per tick) at tick t0 and reaches
     * alvo with zero speed after n ticks; psi holds companion segments whose angles drive the
     * circular barrel offset of radius raio.
     */
    public static final class Hermite {
        public final double t0, a, w, alvo, raio;
        public final int n;
        public final List<Hermite> psi;
        public Hermite(double t0, double a, double w, double alvo, int n, double raio,
                       List<Hermite> psi) {
            this.t0 = t0; this.a = a; this.w = w; this.alvo = alvo; this.n = n; this.raio = raio;
            this.psi = psi != null ? Collections.unmodifiableList(new ArrayList<>(psi)) : List.of();
        }
        /**
         * Moves the start d ticks earlier so the segment can be read in a timeline that begins d
         * ticks later; the companion list is replaced by the one given.
         */
        Hermite mover(double d, List<Hermite> outrosPsi) {
            return new Hermite(t0 - d, a, w, alvo, n, raio, outrosPsi);
        }
    }

    public record Peso(String tipo, double peso) {}

    /**
     * A running roll flourish: t is the tick counter, corte when set replaces the free curve
     * entirely, and resto is the unfinished cut of the previous flourish added on top of the free
     * curve.
     */
    public static final class Floreio {
        public final String tipo; public int t; public final int dur, lado;
        public Hermite corte;
        public Hermite resto;
        public Floreio(String tipo, int t, int dur, int lado) {
            this.tipo = tipo; this.t = t; this.dur = dur; this.lado = lado;
        }

        public Floreio copia() {
            Floreio f = new Floreio(tipo, t, dur, lado);
            f.corte = corte; f.resto = resto;
            return f;
        }
    }

    public static boolean ehFloreio(String tipo) {
        Def d = TABELA.get(tipo);
        return d != null && d.floreio();
    }

    /**
     * Trapezoidal speed profile: speed eases up over [0,a], holds V over the middle and eases down
     * over the last a; V = 1/(1−a) makes the total travel exactly 1. Returns position and speed in
     * units of u.
     */
    static double[] rampa(double u, double a) {
        double V = 1 / (1 - a);
        if (u <= 0) return new double[]{0, 0};
        if (u >= 1) return new double[]{1, 0};
        // rampaS is the integral of smoothstep and equals 0.5 at x = 1, so the ramp-up covers
        // V·a/2 and the middle segment continues from there.
        if (u < a) { double s = rampaS(u / a); return new double[]{V * a * s, V * ss(u / a)}; }
        if (u > 1 - a) {
            double s = rampaS((1 - u) / a);
            return new double[]{1 - V * a * s, V * ss((1 - u) / a)};
        }
        // For espiral, a = 0.35 gives V ≈ 1.538; at u = 0.5 the position is 1.538·(0.175 + 0.15) =
        // 0.5.
        return new double[]{V * (a / 2 + u - a), V};
    }
    private static double rampaS(double x) { return x * x * x - x * x * x * x / 2; }

    /**
     * Derivative of ss, zero outside (0,1) so speed drops to 0 where the smoothstep is flat.
     */
    static double dss(double x) { return x <= 0 || x >= 1 ? 0 : 6 * x * (1 - x); }

    static double potencia(double x, int k) {
        double r = 1;
        for (int i = 0; i < k; i++) r *= x;
        return r;
    }

    /**
     * Flourish curve as [position, speed per unit u]; with a wait, the first espera/dur of u stays
     * still and the curve is squeezed into the rest, so speed is multiplied by k.
     */
    public static double[] curvaFloreio(String tipo, double u) {
        Def dfn = TABELA.get(tipo);
        if (dfn.espera() != 0) {
            // For broca, e = 6/36 ≈ 0.167 and k = 1.2, so u = 0.5 reads the inner curve at 0.4.
            double e = (double) dfn.espera() / dfn.dur();
            if (u <= e) return new double[]{0, 0};
            if (u >= 1) return curvaPropria(dfn, 1);
            double k = 1 / (1 - e);
            double[] c = curvaPropria(dfn, (u - e) * k);
            return new double[]{c[0], c[1] * k};
        }
        return curvaPropria(dfn, u);
    }

    private static double[] curvaPropria(Def dfn, double u) {
        if (u <= 0) return new double[]{0, 0};
        // The wing curve ends back at 0 and the others end at 1.
        if (u >= 1) return new double[]{"asa".equals(dfn.forma()) ? 0 : 1, 0};

        // Three smoothsteps: rise to 1 by u = 0.32, fall by 1.42 from u = 0.26 over 0.40, then
        // rise by 0.42 from u = 0.56 to the end; the sum returns to 0, overshooting in between.
        if ("asa".equals(dfn.forma())) {
            double[] q = dfn.asa();
            double s1 = q[0], b0 = q[1], b1 = q[2], c0 = q[3], o = dfn.volta();
            double a = u / s1, b = (u - b0) / b1, c = (u - c0) / (1 - c0);
            return new double[]{
                    ss(a) - (1 + o) * ss(b) + o * ss(c),
                    dss(a) / s1 - (1 + o) * dss(b) / b1 + o * dss(c) / (1 - c0)
            };
        }
        // Position 1−(1−u)^n(1+nu) with speed n(n+1)u(1−u)^(n−1), zero at both ends; for n = 3 at
        // u = 0.5 that is 0.6875 and 1.5.
        if ("ataque".equals(dfn.forma())) {
            int n = dfn.n();
            double m = potencia(1 - u, n - 1);
            return new double[]{1 - m * (1 - u) * (1 + n * u), n * (n + 1) * u * m};
        }
        return rampa(u, dfn.rampa());
    }

    /**
     * A flourish counts as turning once it is cut or carrying a tail, or once its tick passes the
     * initial wait.
     */
    public static boolean floreioGirando(Floreio F) {
        if (F == null) return false;
        if (F.corte != null || F.resto != null) return true;
        Def d = TABELA.get(F.tipo);
        int e = d != null ? d.espera() : 0;
        return F.t > e;
    }

    /**
     * Degrees per unit of curve: the wing uses amp (56) because its giro is 0; the rolls use giro
     * (360 or 720).
     */
    public static double escalaFloreio(String tipo) {
        Def D = TABELA.get(tipo);
        return D.amp() != 0 ? D.amp() : D.giro() != 0 ? D.giro() : 0;
    }

    /**
     * Evaluates the segment at time tau: s is clamped, so before t0 it reads the start and after
     * t0+n it holds alvo; the tangent is w·n because w is per tick and s spans n ticks.
     */
    public static double[] hermite(Hermite H, double tau) {
        double s = clamp((tau - H.t0) / H.n, 0, 1), s2 = s * s, s3 = s2 * s;
        double p = (2 * s3 - 3 * s2 + 1) * H.a + (s3 - 2 * s2 + s) * H.n * H.w
                + (3 * s2 - 2 * s3) * H.alvo;
        // Speed is divided by n to return degrees per tick, and is forced to 0 once the segment
        // has ended.
        double v = s >= 1 ? 0
                : ((6 * s2 - 6 * s) * H.a + (3 * s2 - 4 * s + 1) * H.n * H.w
                + (6 * s - 6 * s2) * H.alvo) / H.n;
        return new double[]{p, v};
    }

    /**
     * Peak angular acceleration of a zero-end-speed Hermite over distance D from speed w in n
     * ticks; the second derivative is linear, so the larger end value is the maximum. Example: D =
     * 360, w = 0, n = 10 gives 2160/100 = 21.6.
     */
    static double acelH(double D, double w, int n) {
        return Math.max(Math.abs(6 * D - 4 * n * w), Math.abs(2 * n * w - 6 * D)) / (n * n);
    }

    /**
     * Free roll angle and per-tick speed at tau, signed by side; speed is reported as 0 outside
     * the flourish.
     */
    static double[] livreEm(Floreio F, double tau) {
        double k = -lado1(F.lado) * escalaFloreio(F.tipo), u = tau / F.dur;
        double[] c = curvaFloreio(F.tipo, u);
        return new double[]{k * c[0], (u <= 0 || u >= 1) ? 0 : k * c[1] / F.dur};
    }

    /**
     * Angle and speed at tau: a cut replaces everything, otherwise the free curve plus any
     * inherited tail.
     */
    public static double[] floreioEm(Floreio F, double tau) {
        if (F == null) return new double[]{0, 0};

        if (F.corte != null) return hermite(F.corte, tau);
        double[] r = livreEm(F, tau);
        if (F.resto != null) {
            double[] h = hermite(F.resto, tau);
            r[0] += h[0]; r[1] += h[1];
        }
        return r;
    }

    /**
     * Angle at which the flourish will settle, so callers can express the current roll relative to
     * it.
     */
    public static double floreioFim(Floreio F) {
        if (F == null) return 0;
        if (F.corte != null) return F.corte.alvo;
        return -lado1(F.lado) * escalaFloreio(F.tipo) * curvaFloreio(F.tipo, 1)[0]
                + (F.resto != null ? F.resto.alvo : 0);
    }

    /**
     * Roll as an offset from the final angle, so the rendered roll settles at 0.
     */
    public static double[] floreioRoll(Floreio F, double parcial) {
        if (F == null) return new double[]{0, 0};
        double[] r = floreioEm(F, F.t - 1 + parcial);
        return new double[]{r[0] - floreioFim(F), r[1]};
    }
    public static double[] floreioRoll(Floreio F) { return floreioRoll(F, 1); }

    /**
     * Sideways offset of a barrel-style roll: the free curve contributes only when uncut and the
     * type has a radius, and each companion segment adds its own circle.
     */
    public static double[] floreioDesloc(Floreio F, double parcial) {
        if (F == null) return new double[]{0, 0};
        double tau = F.t - 1 + parcial;
        Def dfn = TABELA.get(F.tipo);
        double[] xy = {0, 0};
        if (F.corte == null && dfn.raio() != 0) somaTonel(xy, dfn.raio(), livreEm(F, tau)[0]);
        Hermite H = F.corte != null ? F.corte : F.resto;
        if (H != null) for (Hermite P : H.psi) somaTonel(xy, P.raio, hermite(P, tau)[0]);
        return xy;
    }
    public static double[] floreioDesloc(Floreio F) { return floreioDesloc(F, 1); }
    /**
     * Point on a circle of radius raio that starts at the origin: 90 degrees gives (raio, raio)
     * and a full turn returns to (0, 0).
     */
    private static void somaTonel(double[] xy, double raio, double ang) {
        double r = ang * RAD;
        xy[0] += raio * StrictMath.sin(r);
        xy[1] += raio * (1 - StrictMath.cos(r));
    }

    /**
     * Tick at which the segment and every companion segment have all finished.
     */
    static double fimH(Hermite H) {
        double f = H.t0 + H.n;
        for (Hermite P : H.psi) f = Math.max(f, P.t0 + P.n);
        return f;
    }

    /**
     * Barrel companion for a cut: eases the free angle to whichever neighbouring whole turn needs
     * less acceleration, so the circular offset ends at zero; a = 400 chooses between 360 and 720.
     */
    static Hermite psiCortado(double t0, double a, double w, int n, double raio) {
        double c1 = 360 * Math.floor(a / 360);
        double alvo = acelH(c1 - a, w, n) <= acelH(c1 + 360 - a, w, n) ? c1 : c1 + 360;
        return new Hermite(t0, a, w, alvo, n, raio, null);
    }

    public record Casar(double alvo, int n, double nota) {}

    /**
     * Chooses the end angle and length for a cut that must blend with a 360-degree turn in
     * direction s lasting GIRO_TICKS; the lowest score wins, and null comes back if no candidate
     * meets the limits.
     */
    public static Casar casarGiro(double a, double w, int s) {
        double G = FL_CORTE.GIRO_TICKS;
        double c1 = 360 * Math.floor(a / 360);
        Casar melhor = null;
        for (double alvo : new double[]{c1 - 360, c1, c1 + 360, c1 + 720}) {
            double dist = alvo - a;
            // Since s is ±1 this keeps targets with s·dist ≥ −180; for s = 1 and dist = −200 the
            // net turn is only 160, so it is skipped.
            if (s * (dist + s * 360) < FL_CORTE.GIRO_LIQ) continue;
            for (int n = FL_CORTE.MIN; n <= FL_CORTE.MAX_GIRO; n++) {
                if (acelH(dist, w, n) > FL_CORTE.A_GIRO) continue;
                Hermite H = new Hermite(0, a, w, alvo, n, 0, null);

                // Simulates the combined speed at quarter-tick steps until both the cut and the
                // turn are over.
                double fim = Math.max(n, G), pico = 0, contra = 0;
                for (int j = 1; j <= 4 * fim; j++) {
                    double x = j / 4.0;
                    // The turn's contribution is a smoothstep of 360 degrees over G ticks,
                    // differentiated.
                    double v = hermite(H, x)[1] + s * 360 * dss(x / G) / G;
                    if (Math.abs(v) > pico) pico = Math.abs(v);
                    // Accumulates backward rotation (speed against s) as degrees, integrated with
                    // step 1/4.
                    if (s * v < 0) contra += -s * v / 4;
                }
                double nota = pico + FL_CORTE.CONTRA_PESO * contra;
                if (melhor == null || nota < melhor.nota() - 1e-9) melhor = new Casar(alvo, n, nota);
            }
        }
        return melhor;
    }

    /**
     * Replaces the free curve with a Hermite from the angle and speed at the start of the current
     * tick; dica restricts the direction and giro asks for a turn-matched cut. Changes F in place
     * and returns it; an already cut flourish is returned unchanged.
     */
    public static Floreio floreioCortar(Floreio F, int dica, int giro) {
        if (F == null || F.corte != null) return F;
        double tau = F.t - 1;
        double[] aw = floreioEm(F, tau);
        double a = aw[0], w = aw[1];
        double c1 = 360 * Math.floor(a / 360);

        Casar melhor = giro != 0 ? casarGiro(a, w, giro) : null;
        if (melhor == null) {

            // Reversing against the hint is allowed a larger acceleration.
            double A = (dica != 0 && dica * w < 0) ? FL_CORTE.A_CONTRA : FL_CORTE.A;
            for (double alvo : new double[]{c1, c1 + 360}) {

                // Since c1 ≤ a < c1+360, one of the two targets always survives this filter, so a
                // candidate is always found.
                if (dica != 0 && (alvo - a) * dica < 0) continue;
                double dist = alvo - a;
                int menor = -1;
                for (int k = FL_CORTE.MIN; k <= FL_CORTE.MAX; k++) {
                    if (acelH(dist, w, k) <= A) { menor = k; break; }
                }
                // Score is the shortest length meeting the limit; targets with no such length
                // score above 100 so any feasible target ranks first.
                double nota = menor > 0 ? menor : 100 + acelH(dist, w, FL_CORTE.MAX);
                // On a tie the target ahead of the current motion wins, so the roll continues
                // instead of reversing.
                if (melhor == null || nota < melhor.nota() - 1e-9 ||
                        (Math.abs(nota - melhor.nota()) <= 1e-9 && dist * w > 0))
                    melhor = new Casar(alvo, menor > 0 ? menor : FL_CORTE.MAX, nota);
            }
        }

        List<Hermite> psi = new ArrayList<>();
        Def dfn = TABELA.get(F.tipo);
        if (dfn.raio() != 0) {
            double[] l = livreEm(F, tau);
            psi.add(psiCortado(tau, l[0], l[1], melhor.n(), dfn.raio()));
        }
        // Barrel offsets still unwinding from an inherited tail carry on under the new cut.
        if (F.resto != null) psi.addAll(F.resto.psi);

        F.corte = new Hermite(tau, a, w, melhor.alvo(), melhor.n(), 0, psi);
        F.resto = null;
        return F;
    }

    public static Floreio floreioCortar(Floreio F) { return floreioCortar(F, 0, 0); }

    /**
     * Starts a flourish at tick 0; a previous flourish is cut (changing it) and its unfinished cut
     * becomes this one's tail.
     */
    public static Floreio floreioNovo(String tipo, int lado, Floreio anterior) {
        Floreio F = new Floreio(tipo, 0, TABELA.get(tipo).dur(), lado1(lado));
        if (anterior != null) {
            Hermite H = floreioCortar(anterior).corte;
            int d = anterior.t;

            // Shifting by the previous tick count re-bases the tail to the new clock, so its tau
            // continues where the old one left off.
            if (anterior.t - 1 < fimH(H)) {
                List<Hermite> psi = new ArrayList<>();
                for (Hermite P : H.psi) psi.add(P.mover(d, null));
                F.resto = H.mover(d, psi);
            }
        }
        return F;
    }

    /**
     * Advances one tick and returns null once finished: a cut ends with its last segment, a free
     * flourish after dur ticks and after its tail ends.
     */
    public static Floreio floreioAvancar(Floreio F) {
        if (F == null) return null;
        F.t++;
        double tau0 = F.t - 1;
        if (F.corte != null) return tau0 >= fimH(F.corte) ? null : F;
        if (F.t > F.dur && (F.resto == null || tau0 >= fimH(F.resto))) return null;
        return F;
    }

    /**
     * Tricks whose rotation is a roll, used to hint the cut direction.
     */
    private static final Set<String> ROLL_TRUQUE =
            Set.of("parafuso", "estrela", "parafuso_duplo", "giro_triplo");

    /**
     * The first event that matches decides the direction hint; other events are skipped and the
     * result is 0 if none match.
     */
    public static int dicaCorte(List<? extends EventoCorte> eventos) {
        if (eventos == null) return 0;
        for (EventoCorte e : eventos) {
            if ("GIRO_E".equals(e.tipo())) return 1;
            if ("GIRO_D".equals(e.tipo())) return -1;
            if ("ACRO".equals(e.tipo()) && e.acro() != null && ROLL_TRUQUE.contains(e.acro())) {
                // Matches the roll sign −lado used by these tricks: side −1 gives 1, any other
                // side gives −1.
                return -lado1(e.lado()) > 0 ? 1 : -1;
            }

            // Sideways dashes hint like turns: side 2 gives 1 and side 3 gives −1.
            if ("DASH".equals(e.tipo()) && (e.lado() == 2 || e.lado() == 3)) {
                return e.lado() == 3 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Only explicit turn events ask for a turn-matched cut.
     */
    public static int giroDoCorte(List<? extends EventoCorte> eventos) {
        if (eventos == null) return 0;
        for (EventoCorte e : eventos) {
            if ("GIRO_E".equals(e.tipo())) return 1;
            if ("GIRO_D".equals(e.tipo())) return -1;
        }
        return 0;
    }

    public static boolean cortaFloreio(List<? extends EventoCorte> eventos) {
        if (eventos == null) return false;
        for (EventoCorte e : eventos) if (e.tipo() != null && CORTA.contains(e.tipo())) return true;
        return false;
    }
    /**
     * Cuts using the hint and turn derived from the same events.
     */
    public static Floreio cortarPor(Floreio F, List<? extends EventoCorte> eventos) {
        return floreioCortar(F, dicaCorte(eventos), giroDoCorte(eventos));
    }

    /**
     * Weighted draw where r is expected in [0,1); the previous type is excluded, and null comes
     * back for an unknown level or an empty bag.
     */
    public static String sortearFloreio(String nivel, String ultimo, double r) {
        List<Peso> saco = new ArrayList<>();
        List<Peso> todos = nivel != null ? FLOREIO_SACO.get(nivel) : null;
        if (todos != null) for (Peso p : todos) if (!p.tipo().equals(ultimo)) saco.add(p);
        if (saco.isEmpty()) return null;
        double tot = 0;
        for (Peso p : saco) tot += p.peso();
        double x = r * tot;
        // Subtracts weights until x drops to 0 or below, with the last entry as fallback: for
        // "boost" with no previous type, r = 0.7 gives x = 2.31, and 2.31−2.0 > 0 selects "asa".
        int i = 0;
        while (i < saco.size() - 1 && (x -= saco.get(i).peso()) > 0) i++;
        return saco.get(i).tipo();
    }

    /**
     * Dash shape: length in ticks, travel curve, whether it arcs vertically, peak tilt angles and
     * the fraction of the dash spent ramping the tilt in.
     */
    public record DashSpec(int dur, String forma, boolean arco, double pitch, double roll,
                           double yaw, double ataque) {}

    public static final class DASH_K {
        private DASH_K() {}
        /**
         * Indexed by dash side: 0 forward, 1 back, 2 and 3 sideways, 4 up, 5 down.
         */
        public static final List<String> NOMES =
                List.of("frente", "tras", "lado_e", "lado_d", "cima", "baixo");

        public static final DashSpec FRENTE = new DashSpec(10, "burst", false, 8, 0, 0, 0.20);
        public static final DashSpec TRAS = new DashSpec(9, "burst", true, -50, 0, 0, 0.30);
        public static final DashSpec LADO = new DashSpec(8, "volta", false, 0, 46, 10, 0.22);
        public static final DashSpec CIMA = new DashSpec(8, "burst", false, -24, 0, 0, 0.25);
        public static final DashSpec BAIXO = new DashSpec(8, "burst", false, 24, 0, 0, 0.25);
        /**
         * Ticks over which a cut dash fades out.
         */
        public static final int CORTE = 3;
        public static final double VOLTA_C = 1.70158;
    }

    /**
     * Running dash: t counts ticks from 0, corte is −1 until the dash is cut, and esc scales both
     * distance and height.
     */
    public static final class Dash {
        public final int lado, dur, nivel;
        public int t, corte = -1;
        public double[] dir;
        public double dist, sobe, esc = 1;
        public Dash(int lado, int t, int dur, double[] dir, double dist, double sobe, int nivel) {
            this.lado = lado; this.t = t; this.dur = dur; this.dir = dir;
            this.dist = dist; this.sobe = sobe; this.nivel = nivel;
        }

        /**
         * A dash used only for its tilt: without a direction dashPasso returns zero movement.
         */
        public static Dash daPose(int lado, int t, int dur, int corte) {
            Dash d = new Dash(lado, t, dur, null, 0, 0, 0);
            d.corte = corte;
            return d;
        }

        public Dash copia() {
            Dash d = new Dash(lado, t, dur, dir != null ? dir.clone() : null, dist, sobe, nivel);
            d.corte = corte; d.esc = esc;
            return d;
        }
    }

    /**
     * Any side outside 1..5, including 0, uses the forward shape.
     */
    public static DashSpec dashSpec(int lado) {
        return switch (lado) {
            case 1 -> DASH_K.TRAS;
            case 2, 3 -> DASH_K.LADO;
            case 4 -> DASH_K.CIMA;
            case 5 -> DASH_K.BAIXO;
            default -> DASH_K.FRENTE;
        };
    }
    public static String dashNome(int lado) {
        return lado >= 0 && lado < DASH_K.NOMES.size() ? DASH_K.NOMES.get(lado) : "frente";
    }

    public static double dashForma(String forma, double u) {
        u = clamp(u, 0, 1);
        if ("volta".equals(forma)) {
            // Back-style easing: 0 at u = 0 and 1 at u = 1, overshooting between; u = 0.8 gives
            // about 1.046.
            double c1 = DASH_K.VOLTA_C, c3 = c1 + 1, x = u - 1;
            return 1 + c3 * x * x * x + c1 * x * x;
        }
        // Ease-out cubic 1−(1−u)³: fast start and gentle stop.
        double m = 1 - u;
        return 1 - m * m * m;
    }
    /**
     * Parabola that is 0 at both ends and 1 at u = 0.5.
     */
    public static double dashArco(double u) {
        u = clamp(u, 0, 1);
        return 4 * u * (1 - u);
    }

    /**
     * Movement for the current tick as the change of the travel curve between t and t+1, so the
     * deltas over a whole dash add up to dist·esc along dir and the arc adds up to zero height.
     */
    public static double[] dashPasso(Dash dash) {
        if (dash == null || dash.corte >= 0 || dash.t >= dash.dur || dash.dir == null) {
            return new double[]{0, 0, 0};
        }
        DashSpec S = dashSpec(dash.lado);
        double u0 = (double) dash.t / dash.dur, u1 = (double) (dash.t + 1) / dash.dur;
        double k = (dashForma(S.forma(), u1) - dashForma(S.forma(), u0)) * dash.dist * dash.esc;
        double y = S.arco() && dash.sobe != 0
                ? (dashArco(u1) - dashArco(u0)) * dash.sobe * dash.esc : 0;
        return new double[]{dash.dir[0] * k, dash.dir[1] * k + y, dash.dir[2] * k};
    }

    public static Dash dashAvancar(Dash D) {
        if (D == null) return null;
        D.t++;
        // A cut dash stops CORTE ticks after the cut or at its normal end, whichever comes first.
        int fim = D.corte >= 0 ? Math.min(D.dur, D.corte + DASH_K.CORTE) : D.dur;
        return D.t >= fim ? null : D;
    }

    /**
     * Unlike the acrobatics and flourishes, dash time uses t itself with no −1 offset.
     */
    public static double dashTau(Dash D, double parcial) { return D != null ? D.t + parcial : 0; }

    /**
     * Tilt weight: smoothstep in until the attack fraction, then smoothstep out to 0 at the end;
     * for the forward dash tau = 2 of 10 gives 1. After a cut it is further faded to 0 over CORTE
     * ticks.
     */
    public static double dashEnvelope(Dash D, double tau) {
        if (D == null) return 0;
        DashSpec S = dashSpec(D.lado);
        double u = clamp(tau / D.dur, 0, 1), a = S.ataque();
        double b = u < a ? ss(u / a) : 1 - ss((u - a) / (1 - a));
        if (D.corte >= 0 && tau > D.corte) b *= 1 - ss((tau - D.corte) / DASH_K.CORTE);
        return b;
    }

    public static Rot dashRot(Dash D, double parcial) {
        if (D == null) return null;
        DashSpec S = dashSpec(D.lado);
        double b = dashEnvelope(D, dashTau(D, parcial));
        // Side 3 gives s = 1 and side 2 gives s = −1; only sideways dashes roll and yaw, so a
        // full-weight side-3 dash tilts roll −46 and yaw 10.
        int s = D.lado == 3 ? 1 : (D.lado == 2 ? -1 : 0);
        return new Rot(S.pitch() * b, s != 0 ? -s * S.roll() * b : 0, s != 0 ? s * S.yaw() * b : 0);
    }

    /**
     * Quaternion [x, y, z, w] for a turn of graus about the axis (x, y, z); the result is a unit
     * quaternion only for a unit axis.
     */
    public static double[] qEixo(double x, double y, double z, double graus) {
        double h = graus * RAD / 2, s = StrictMath.sin(h);
        return new double[]{x * s, y * s, z * s, StrictMath.cos(h)};
    }

    /**
     * Hamilton product a·b with the scalar stored last.
     */
    public static double[] qMul(double[] a, double[] b) {
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
        };
    }

    /**
     * Combines yaw about Y, then pitch about X, then roll about Z; yaw and pitch are negated to
     * fit the renderer's sign convention.
     */
    public static double[] quat(Rot r) {
        return qMul(qMul(qEixo(0, 1, 0, -r.yaw()), qEixo(1, 0, 0, -r.pitch())),
                qEixo(0, 0, 1, r.roll()));
    }
}
