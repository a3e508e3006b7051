/*
 * Drives a flight camera that computes lens zoom (as a log of the half-angle tangent ratio),
 * camera distance, roll and shake. Once per game tick, tick() turns the flight signals into spring
 * targets and queues short effects: FOV punches, tremors, knocks, a spin, a dash roll and recoil
 * impulses. Each rendered frame, amostra() advances exact critically damped springs from the last
 * sampled instant to tick-1+partial. It sums the live effects into an Amostra. All state sits in a
 * caller-owned Estado, and amostra() reads the targets left by the latest tick(). comImpulso() and
 * recuo() then fit the recoil distance to the free space behind the camera.
 */
package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Camera do voo: lente (FOV), recuo da distancia, roll e tremores.
 *
 * O estado avanca em ticks (tick()) e e integrado ate o instante renderizado
 * em amostra().
 */
public final class VooCamera {

    /**
     * Static-only holder; no instance is created.
     */
    private VooCamera() {
    }

    // --- aritmetica numerica pura ---

    static final double RAD = Math.PI / 180.0;

    /**
     * Applies min before max, so when a > b the result is a; clamp(5, 0, 1) gives 1.
     */
    static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    /** smoothstep: 0 abaixo de a, 1 acima de b, S-curve entre. */
    static double ss(double a, double b, double x) {
        double t = clamp((x - a) / (b - a), 0, 1);
        // Cubic 3t²-2t³ with zero slope at both ends; t=0.5 gives 0.5 and t=0.25 gives 0.15625.
        return t * t * (3 - 2 * t);
    }

    // ==================================================================
    //  CONSTANTES
    // ==================================================================

    public static final class K {
        /**
         * Scales the log-speed curve in lnVel.
         */
        public static final double BETA = 0.30;
        /**
         * Speed ratio at which the log inside lnVel is zero; lnVel(0.40) is only 0.3*0.1*ln2 ≈
         * 0.021 from the softplus knee.
         */
        public static final double U0 = 0.40;
        public static final double JOELHO = 0.10;
        /**
         * Speed ratios above this are capped; lnVel(1.35) ≈ 0.3*ln(3.375) ≈ 0.365, the largest
         * speed-driven lens value.
         */
        public static final double U_MAX = 1.35;
        /**
         * Per-tick decay of acc; a steady excess d keeps acc near d/(1-0.78), about 4.5 d.
         */
        public static final double DECAY = 0.78;
        public static final double ESTICA = 0.30;
        public static final double ESTICA_FORA = 0.50;    // ganho fora do boost/preparo
        public static final double D_MIN = 0.004;
        public static final double D_MAX = 0.60;
        /**
         * Caps est; one tick adding the full D_MAX gives 0.30*0.6 = 0.18, which is cut to 0.16.
         */
        public static final double ESTICA_MAX = 0.16;
        public static final double V_PISO = 0.30;    // piso do log do estiramento, em sprints
        public static final double W_EST = 0.9;     // mola do estiramento
        public static final double SUPER_LN = 0.045;

        // --- molas da lente ---
        public static final double W_ABRE = 0.35;    // afastar
        public static final double W_FECHA = 0.22;    // aproximar
        public static final double W_FREIO = 0.45;    // aproximar freando

        private K() {
        }

        /**
         * Each entry is {amplitude, attack ticks, release ticks} for a Soco stamped at tick-1; the
         * negative HIPER_PREPARO amplitude narrows the lens.
         */
        public static final Map<String, double[]> SOCOS = Map.of(
                "BARREIRA", new double[]{0.045, 1.6, 3.0},
                "ASCENSAO", new double[]{0.050, 3.0, 6.0},
                "HIPER", new double[]{0.085, 1.8, 3.2},
                "HIPER_PREPARO", new double[]{-0.020, 3.0, 2.2});
        /**
         * A hold of 5 keeps cong true for five ticks, because tick() tests segura before
         * decrementing it.
         */
        public static final double SEGURA = 5;     // ticks segurando a lente
        public static final double HIPER_LN = 0.075;
        public static final double HIPER_SEGURA = 5;

        // --- marcha (hiper) ---
        public static final double LN_JOELHO_H = 0.48;
        public static final double LN_MAX_H = 0.56;
        public static final double W_H_ABRE = 0.90;   // mola h ao abrir
        public static final double W_H_FECHA = 0.15;   // ao fechar
        public static final double COMP_H = 0.78;
        /**
         * {base FOV where the taper starts, where it is full, largest fractional cut}, weighted by
         * the gear h.
         */
        public static final double[] TAPER_H = {80, 95, 0.15};
        public static final double ROLL_LEAD_H = 5.4;

        public static final double W_SEGURA = 1.2;
        public static final double PAREDE_FREIO = 8;       // ticks de freio apos rebote em parede
        public static final double LN_MAX = 0.42;
        public static final double LN_JOELHO = 0.38;
        /**
         * Exponent in dolly = exp(-ln*COMP); blended toward COMP_H by the gear.
         */
        public static final double COMP = 0.85;    // expoente do dolly
        public static final double TAPER_F0 = 85;
        public static final double TAPER_F1 = 110;
        public static final double TAPER = 0.40;

        // --- teto de FOV ---
        public static final double FOV_TETO = 110;
        /**
         * Keeps the FOV ceiling at least 3 degrees above fov0 for very wide base FOVs.
         */
        public static final double FOV_TETO_MIN = 3;
        public static final double FOV_JOELHO = 0.040;

        // --- roll ---
        public static final double ROLL_W = 0.75;    // omega da mola
        public static final double ROLL_LEAD = 4.5;
        public static final double ROLL_SAT = 11;
        public static final double ROLL_BANK = 0.030;
        public static final double ROLL_STRAFE = 2;
        public static final double ROLL_R0 = 2.5;
        public static final double CAM_MAX = 8;
        public static final double CAM_GIRO = 4;       // amplitude do giro
        /**
         * {amplitude, duration in ticks} per event type.
         */
        public static final Map<String, double[]> TREMOR = Map.of(
                "BARREIRA", new double[]{0.45, 8},
                "HIPER", new double[]{0.60, 6});
        public static final double TREMOR_W = 1.9;
        public static final double POUSO = 1.4;
        /**
         * {amplitude, attack, release}, the same layout as SOCOS, fed to envelope().
         */
        public static final double[] PANCADA_ASCENSAO = {0.40, 1.0, 1.6};
        public static final double[] PANCADA_PAREDE = {0.50, 0.7, 1.8};
        public static final double PAREDE_LADO = 0.60;
        public static final double RECUO_TAU = 3;
        /**
         * {peak A, attack a, plateau s, release r}, mapped in that order by Imp.comeco.
         */
        public static final Map<String, double[]> IMPULSO = Map.of(
                "IGNICAO", new double[]{0.280, 3, 1.0, 4.5},
                "HIPER", new double[]{0.160, 3, 1.5, 5.0},
                "VOLTA", new double[]{0.120, 3, 0.5, 4.0});
        public static final double AFASTA_L0 = 0.11;   // abaixo disto a camera nao recua
        /**
         * Indexed 0 normal, 1 super, 2 hyper when computing the recoil target sAlvo.
         */
        public static final double[] AFASTA_K = {0.85, 1.6, 1.52};
        public static final double IMP_CORTE = 0.45;
        public static final double IMP_RECARGA = 14;     // minimo entre ignicoes
        public static final double IMP_FIM = 14;
        /**
         * {FOV start, FOV end, largest cut} for the impulse strength as the base FOV widens.
         */
        public static final double[] IMP_TAPER = {80, 110, 0.50};
        /**
         * {margin kept in front of the obstacle, fraction of the remaining room passed through
         * linearly} for comImpulso.
         */
        public static final double[] IMP_FOLGA = {0.50, 0.60};

        // --- acoes ---
        public record Dash(double[] soco, double[] imp, double[] roll, double[] pancada) {
        }

        /**
         * soco uses the SOCOS layout, imp the IMPULSO layout, roll is {amplitude, duration} and
         * pancada the PANCADA layout; null means the dash has no such effect.
         */
        public static final Map<String, Dash> DASH = Map.of(
                "frente", new Dash(new double[]{0.075, 1.4, 3.2}, new double[]{0.150, 2, 0.5, 3.0}, null, null),
                "tras", new Dash(new double[]{-0.035, 1.6, 3.0}, new double[]{-0.120, 2, 0.5, 3.0}, null, null),
                "lado", new Dash(new double[]{0.035, 1.2, 2.6}, null, new double[]{3.5, 9.0}, null),
                "cima", new Dash(new double[]{0.035, 1.2, 2.6}, null, null, new double[]{0.450, 1.0, 1.8}),
                "baixo", new Dash(new double[]{0.035, 1.2, 2.6}, null, null, new double[]{-0.450, 1.0, 1.8}));
    }

    /** Lado do evento DASH -> direcao do dash. */
    static final List<String> NOMES_DASH = List.of("frente", "tras", "lado", "lado", "cima", "baixo");

    // ==================================================================
    //  O estado da camera.
    // ==================================================================

    /** Roll de um dash lateral: um arco sin^2 com sinal, amplitude e duracao. */
    record DashRoll(double t0, double s, double a, double dur) {
    }

    /** Soco visual no FOV: amplitude, attack, release e tick de inicio. */
    record Soco(double a, double at, double rel, double t0) {
    }

    /**
     * Shake that rises over its first tick and fades as (1-u)² across dur ticks.
     */
    record Tremor(double a, double dur, double t0) {
    }

    /** Pancada de camera; n e a normal da parede (ou null). */
    record Pancada(String tipo, double a, double at, double rel, double t0, double[] n) {
    }

    /** Impulso de recuo. O corte relaxa de onde estava ate zero. */
    public record Imp(String tipo, boolean corte, double t0, double x0, double v0,
                      double A, double a, double s, double r, double w) {
        /**
         * Starts at rest at x0, so a new impulse continues from the old one's current height
         * without a jump.
         */
        static Imp comeco(String tipo, double t0, double x0, double[] k) {
            return new Imp(tipo, false, t0, x0, 0, k[0], k[1], k[2], k[3], 0);
        }

        /**
         * A cut keeps only x0, v0 and the rate w; impValor relaxes it to zero like a critically
         * damped spring.
         */
        static Imp deCorte(double t0, double x0, double v0, double w) {
            return new Imp("corte", true, t0, x0, v0, 0, 0, 0, 0, w);
        }
    }

    /**
     * The ...Ant fields hold the previous tick's targets, so amostra can integrate the part of a
     * frame step before the tick boundary with the older targets.
     */
    public static final class Estado {
        public int tick;
        /**
         * alvo is the lens target ln, acc the decaying log-acceleration sum, est the stretch
         * target and vAnt the speed on the last tick.
         */
        double alvoAnt, alvo, acc, estAnt, est, vAnt;
        boolean freio;
        final List<Soco> socos = new ArrayList<>();
        final List<Tremor> tremores = new ArrayList<>();
        final List<Pancada> pancadas = new ArrayList<>();
        double strafe;
        double giro = -1;          // t0 do giro (dura 10 ticks)
        double giroLado;           // +1 GIRO_E, −1 GIRO_D
        double segura, piso;       // ticks segurando a lente + piso do alvo
        boolean cong, congAnt;
        double paredeAte = -1;     // freio endurecido ate este tick (rebote em parede)
        VooAcro.Acro acro;         // virada viva no ultimo tick
        double vistaBase;          // yaw acumulado das viradas encerradas
        double carga;              // ticks restantes da carga do HIPER
        double hAlvo, hAlvoAnt;   // alvo da marcha (0/1) + alvo no tick anterior
        Imp imp;                   // impulso ativo
        double impUlt = -1e9;      // tick da ultima ignicao
        double sAlvo, sAlvoAnt;    // alvo do recuo + no tick anterior
        boolean sFreio, sFreioAnt;
        String faseAnt = "fora";
        boolean voava, noBoost;
        Imp dashImp;               // impulso do dash
        DashRoll dashRoll;
        /**
         * NaN means never sampled; the first amostra then integrates a zero step.
         */
        double T = Double.NaN, T0 = Double.NaN;       // instante amostrado, e o anterior
        /**
         * Spring positions and velocities for lens ln, stretch e, roll and gear h.
         */
        double ln, lnVel, e, eVel, roll, rollVel, h, hVel;
        /**
         * sx/sv is the recoil spring; yawAnt is the hand yaw at the last advancing sample.
         */
        double yawAnt = Double.NaN, sx, sv;
        Amostra ult;               // ultima amostra
    }

    /**
     * Returns a fresh state: all springs are at zero, no effects are queued and nothing has been
     * sampled.
     */
    public static Estado novaCamera() {
        return new Estado();
    }

    // ==================================================================
    //  SINAIS
    // ==================================================================

    public static final class Sinais {
        /**
         * Absolute speed; tick() divides it by sprint, floored at 0.01.
         */
        public double vel;
        public double sprint;      // velocidade de sprint do nivel
        public double strafe;
        /**
         * Phases tested in this code are "fora", "boost", "preparo" and "saida"; null or empty is
         * stored as "fora".
         */
        public String fase = "fora";
        public boolean sup;
        public boolean hiper;
        public boolean freio;
        public boolean voando = true;
        public VooAcro.Acro acro;
        /**
         * A null list is read as empty by tick().
         */
        public List<VooFisica.Evento> eventos = List.of();
    }

    // ==================================================================
    //  Primitivas
    // ==================================================================

    /** Mola criticamente amortecida com velocidade de largada. Retorna {x,v}. */
    public static double[] mola(double x, double v, double g, double w, double h) {
        // Exact closed-form step of x'' = -2w x' - w²(x-g), so two sub-steps with the same target
        // give the same result as one. For x=1, v=0, g=0, w=0.5, h=2 the result is x ≈ 0.736 and v
        // ≈ -0.184.
        double y = x - g;
        double e = StrictMath.exp(-w * h);
        double c = v + w * y;
        return new double[]{g + (y + c * h) * e, (v - w * c * h) * e};
    }

    /** Envelope attack/release compartilhado por socos e pancadas. */
    public static double envelope(double tau, double a, double r) {
        // Before the start nothing shows. A zero attack goes straight to release.
        if (tau <= 0) return 0;
        if (tau < a) return ss(0, a, tau);
        double u = (tau - a) / r;
        // (1+u)e^-u starts at 1 with zero slope, so it joins the attack smoothly; it is 0.736 at
        // u=1 and about 0.003 at u=8, which is where tick() drops the effect.
        return (1 + u) * StrictMath.exp(-u);
    }

    /** Valor e derivada do impulso no instante T: subida, plato e decaimento. */
    public static double[] impValor(Imp I, double T) {
        // No impulse contributes zero value and zero slope.
        if (I == null) return new double[]{0, 0};
        double tau = T - I.t0();
        if (I.corte()) {
            if (tau <= 0) return new double[]{I.x0(), I.v0()};
            // Same critically damped relaxation as mola, with zero as the target.
            double b = I.v0() + I.w() * I.x0(), e = StrictMath.exp(-I.w() * tau);
            return new double[]{(I.x0() + b * tau) * e, (I.v0() - I.w() * b * tau) * e};
        }
        if (tau <= 0) return new double[]{I.x0(), 0};
        if (tau < I.a()) {
            double u = tau / I.a(), m = 1 - u;
            double d = I.A() - I.x0();
            // Quartic rise with zero slope at both ends; at u=0.5 the value is x0 + 0.6875(A-x0).
            // The derivative of (1-u)³(1+3u) is -12u(1-u)², which gives the second entry.
            return new double[]{I.x0() + d * (1 - m * m * m * (1 + 3 * u)),
                    d * 12 * u * m * m / I.a()};
        }
        if (tau < I.a() + I.s()) return new double[]{I.A(), 0};
        double u = (tau - I.a() - I.s()) / I.r();
        double e = StrictMath.exp(-u);
        // Release curve A(1+u)e^-u, whose derivative in ticks is -A·u·e^-u / r.
        return new double[]{I.A() * (1 + u) * e, -I.A() * u * e / I.r()};
    }

    static boolean impAcabou(Imp I, double T) {
        if (I == null) return false;
        double tau = T - I.t0();
        // Both branches stop after 14 time constants, where e^-14 is below 1e-6.
        return I.corte() ? I.w() * tau >= 14
                : tau >= I.a() + I.s() + 14 * I.r();
    }

    /** Comeca um impulso neste tick, partindo do valor atual do anterior,
     *  se ele ainda nao chegou ao pico e a recarga ja passou. */
    static void comecarImpulso(Estado C, String tipo, double T0) {
        // k must be an IMPULSO entry.
        double[] k = K.IMPULSO.get(tipo);
        double x0 = impValor(C.imp, T0)[0];
        // Refuses when the running impulse is already at or above the new peak, or when fewer than
        // 14 ticks have passed since the last ignition. For example, an ignition at 100 blocks one
        // at 110.
        if (x0 >= k[0] - 1e-9 || T0 - C.impUlt < K.IMP_RECARGA) return;
        C.imp = Imp.comeco(tipo, T0, x0, k);
        C.impUlt = T0;
    }

    /** Corta o impulso ativo: relaxa de onde estiver ate zero. */
    static void cortarImpulso(Estado C, double T0) {
        // Does nothing when there is no impulse or it is already relaxing.
        if (C.imp == null || C.imp.corte()) return;
        double[] xv = impValor(C.imp, T0);
        double x0 = xv[0], v0 = xv[1];
        if (x0 < 1e-6 && Math.abs(v0) < 1e-6) {
            C.imp = null;                          // ja sem relevo -> nada a cortar
            return;
        }
        // Raising v0 to at least -w·x0 makes b = v0 + w·x0 non-negative, so (x0 + b·tau)e^(-w·tau)
        // falls to zero without dipping below it.
        C.imp = Imp.deCorte(T0, x0, Math.max(v0, -K.IMP_CORTE * x0), K.IMP_CORTE);
    }

    static boolean noBoost(String f) {
        return "boost".equals(f) || "preparo".equals(f);
    }

    /**
     * True when any event matches any of the given types; an empty list gives false.
     */
    static boolean temTipo(List<VooFisica.Evento> evs, String... tipos) {
        for (VooFisica.Evento e : evs)
            for (String t : tipos)
                if (t.equals(e.tipo())) return true;
        return false;
    }

    static boolean rebote(VooFisica.Evento e) {
        return "PAREDE".equals(e.tipo()) && "rebote".equals(e.modo());
    }

    /** Impulsos e alvo do recuo por tick: corta em desligamentos, liga nas
     *  ignicoes (a mais forte do tick) ou na entrada no boost. */
    static void impulsoTick(Estado C, Sinais S, List<VooFisica.Evento> evs,
                            boolean hiper) {
        // The previous recoil target and brake are saved first, because amostra integrates the
        // early part of a step with them.
        C.sAlvoAnt = C.sAlvo;
        C.sFreioAnt = C.sFreio;
        boolean voando = S.voando;
        // Start of the interval this tick opens; events and effects are stamped here too.
        double T0 = C.tick - 1;
        // During an ascension, no impulse starts and sAlvo below keeps its last value.
        boolean asc = S.acro != null && "ascensao".equals(S.acro.tipo)
                || temTipo(evs, "ASCENSAO", "ASCENSAO_PREPARO");
        boolean acabou = voando && noBoost(C.faseAnt) && !noBoost(S.fase);
        // A cut happens on landing, on leaving boost/preparo while flying, on a wall rebound, or
        // on the listed events; it overrides any ignition in the same tick.
        boolean corte = !voando && C.voava || acabou
                || temTipo(evs, "SEM_KI", "FREIO", "POUSO",
                "ASCENSAO_PREPARO", "ASCENSAO");
        for (VooFisica.Evento e : evs)
            if (rebote(e)) corte = true;
        if (corte) cortarImpulso(C, T0);
        else if (voando && !asc) {
            String tipo = null;
            // Picks the event with the highest IMPULSO peak; with both IGNICAO (0.28) and HIPER
            // (0.16) present, IGNICAO wins. VOLTA events are skipped here.
            for (VooFisica.Evento e : evs) {
                double[] k = K.IMPULSO.get(e.tipo());
                if (k != null && !"VOLTA".equals(e.tipo()) && (tipo == null
                        || k[0] > K.IMPULSO.get(tipo)[0]))tipo = e.tipo();
            }
            // VOLTA fires only when entering boost from a phase other than boost or preparo, and
            // only when no event chose a type.
            if (tipo == null && "boost".equals(S.fase) && !"boost".equals(C.faseAnt)
                    && !"preparo".equals(C.faseAnt))tipo = "VOLTA";
            if (tipo != null) comecarImpulso(C, tipo, T0);
        }
        if (impAcabou(C.imp, T0)) C.imp = null;
        // When not flying the stored phase becomes "fora", so boosting again after a landing
        // counts as a fresh entry.
        C.faseAnt = voando ? (S.fase == null || S.fase.isEmpty() ? "fora" : S.fase) : "fora";
        C.voava = voando;
        boolean faseB = "boost".equals(S.fase) || "preparo".equals(S.fase) || "saida".equals(S.fase);
        // Example: alvo 0.36 while super and not hyper gives 1.6*(0.36-0.11) = 0.40. The lens
        // target must already be final, which is why tick() calls this late.
        if (!asc) C.sAlvo = voando && faseB
                ? K.AFASTA_K[hiper ? 2 : S.sup ? 1 : 0] * Math.max(0, C.alvo - K.AFASTA_L0)
                : 0;
        // Unlike noBoost(), this flag also counts the "saida" phase.
        C.noBoost = voando && faseB;
        C.sFreio = S.freio || C.tick <= C.paredeAte;
    }

    // ==================================================================
    //  Tetos
    // ==================================================================

    /** Limita ln ao FOV teto com um joelho exponencial suave. */
    public static double tetoFov(double ln, double fov0) {
        // lnMax is the lens ln at which the FOV reaches the ceiling; for fov0 = 70 it is ln(tan
        // 55° / tan 35°) ≈ 0.713.
        double lnMax = StrictMath.log(StrictMath.tan(Math.max(K.FOV_TETO, K.FOV_TETO_MIN + fov0) * RAD / 2)
                / StrictMath.tan(fov0 * RAD / 2));
        double g = lnMax - K.FOV_JOELHO;
        // Above g the curve has value g and slope 1 at the joint, then approaches lnMax without
        // reaching it.
        return ln <= g ? ln : lnMax - K.FOV_JOELHO * StrictMath.exp(-(ln - g) / K.FOV_JOELHO);
    }

    /** Teto da lente em tanh, com joelho e maximo interpolados pela marcha h. */
    static double teto(double x, double h) {
        // With h=0 the knee is 0.38 and the maximum 0.42; with h=1 they are 0.48 and 0.56.
        double J = K.LN_JOELHO + (K.LN_JOELHO_H - K.LN_JOELHO) * h;
        double M = K.LN_MAX + (K.LN_MAX_H - K.LN_MAX) * h;
        if (x <= J) return Math.max(0, x);
        double L = M - J;
        // Slope 1 at J, saturating at M; for h=0 and x=0.5, L=0.04 and the result is
        // 0.38+0.04·tanh 3 ≈ 0.4198.
        return J + L * StrictMath.tanh((x - J) / L);
    }

    // ==================================================================
    //  Velocidade → ln da lente
    // ==================================================================

    static double softplus(double x, double k) {
        // Beyond x/k = 30 the softplus differs from x by about k·e^-30, so x is returned.
        return x / k > 30 ? x : k * StrictMath.log(1 + StrictMath.exp(x / k));
    }

    /** Velocidade relativa ao sprint → ln crus da lente. */
    public static double lnVel(double u) {
        // Near this cutoff the softplus is already about 0.1·e^-83, so returning 0 causes no
        // visible jump.
        if (u <= 1e-4) return 0;
        // u=1 gives 0.3·ln(2.5) ≈ 0.275.
        return K.BETA * softplus(StrictMath.log(Math.min(u, K.U_MAX) / K.U0), K.JOELHO);
    }

    /** Yaw da virada viva no instante parcial. */
    static double voltaVirada(VooAcro.Acro acro, double parcial) {
        // Only a live "virada" turns the view; any other acro gives 0.
        if (acro == null || !"virada".equals(acro.tipo)) return 0;
        return VooAcro.vistaYaw(acro, VooAcro.progresso(acro, parcial));
    }

    // ==================================================================
    //  O tick
    // ==================================================================

    public static Estado tick(Estado C, Sinais S) {
        // The tick count advances first, so everything stamped tick-1 starts at the beginning of
        // the interval now opened.
        C.tick++;
        C.alvoAnt = C.alvo;
        C.estAnt = C.est;
        C.congAnt = C.cong;
        C.hAlvoAnt = C.hAlvo;
        List<VooFisica.Evento> eventos = S.eventos != null ? S.eventos : List.of();
        // Floors sprint so u stays finite.
        double sprint = Math.max(0.01, S.sprint);
        double v = S.voando ? S.vel : 0;
        double u = v / sprint;               // 1.0 = velocidade de sprint
        boolean rebote = C.tick <= C.paredeAte;
        for (VooFisica.Evento e : eventos) if (rebote(e)) rebote = true;
        // Speeds below 30% of sprint count as that floor, so starting from rest with sprint 1 and
        // v=1 gives d = ln(1/0.3) ≈ 1.20 rather than infinity.
        double piso = K.V_PISO * sprint;
        double d = v > 1e-4 && !rebote
                ? StrictMath.log(Math.max(v, piso) / Math.max(C.vAnt, piso)) : 0;
        // Subtracts the dead zone and clamps to [0, 0.6], so the example above adds 0.6 to acc.
        C.acc = C.acc * K.DECAY + clamp(d - K.D_MIN, 0, K.D_MAX);
        boolean noBoost = "preparo".equals(S.fase) || "boost".equals(S.fase);
        // Outside boost/preparo the gain halves, so one 0.6 step yields 0.09 instead of the capped
        // 0.16.
        C.est = Math.min(K.ESTICA_MAX, K.ESTICA * C.acc * (noBoost ? 1 : K.ESTICA_FORA));
        C.vAnt = v;
        C.alvo = lnVel(u) + (S.sup && S.voando ? K.SUPER_LN : 0);
        // NaN strafe counts as none.
        C.strafe = Double.isNaN(S.strafe) ? 0 : S.strafe;

        for (VooFisica.Evento e : eventos) {
            String tipo = e.tipo();
            double[] s = K.SOCOS.get(tipo);
            if (s != null) C.socos.add(new Soco(s[0], s[1], s[2], C.tick - 1));
            double[] t = K.TREMOR.get(tipo);
            if (t != null) C.tremores.add(new Tremor(t[0], t[1], C.tick - 1));
            // Landings only shake when the strength is above 0.05; the tremor lasts 10 ticks with
            // amplitude 1.4 times the strength.
            if ("POUSO".equals(tipo) && e.forca() > 0.05)
                C.tremores.add(new Tremor(K.POUSO * e.forca(), 10, C.tick - 1));
            if ("GIRO_E".equals(tipo) || "GIRO_D".equals(tipo)) {
                C.giro = C.tick - 1;
                C.giroLado = "GIRO_E".equals(tipo) ? 1 : -1;
            }
            // Holds the lens at least at the previous tick's target while the ascension charges.
            if ("ASCENSAO_PREPARO".equals(tipo)) {
                C.segura = K.SEGURA;
                C.piso = C.alvoAnt;
            }
            if ("ASCENSAO".equals(tipo)) {
                C.segura = 0;
                double[] b = K.PANCADA_ASCENSAO;
                C.pancadas.add(new Pancada("ASCENSAO", b[0], b[1], b[2], C.tick - 1, null));
            }
            // Starts a 5-tick hold and a 5-tick charge; the hyper gear waits for the charge.
            if ("HIPER_PREPARO".equals(tipo)) {
                C.segura = K.HIPER_SEGURA;
                C.piso = C.alvoAnt;
                C.carga = K.HIPER_SEGURA;
            }
            if ("HIPER".equals(tipo)) {
                C.segura = 0;
                C.carga = 0;
            }
            // Interrupts the charge only while one is running.
            if (("SEM_KI".equals(tipo) || "FREIO".equals(tipo) || rebote(e))
                    && C.carga > 0) {
                C.segura = 0;
                C.carga = 0;
            }
            if ("DASH".equals(tipo)) {
                // lado indexes NOMES_DASH; any value outside 0..5 falls back to "frente".
                int l = e.lado();
                K.Dash D1 = K.DASH.get(l >= 0 && l < NOMES_DASH.size()
                        ? NOMES_DASH.get(l) : "frente");
                // forca escala o dash, com piso de 75%
                double f = 0.75 + 0.25 * (Double.isNaN(e.forca()) ? 1 : clamp(e.forca(), 0, 1));
                double T0 = C.tick - 1;
                C.socos.add(new Soco(D1.soco()[0] * f, D1.soco()[1], D1.soco()[2], T0));
                // A dash impulse restarts from the current dash value with no recharge wait,
                // unlike comecarImpulso.
                if (D1.imp() != null) C.dashImp = Imp.comeco("DASH", T0,
                        impValor(C.dashImp, T0)[0],
                        new double[]{D1.imp()[0] * f, D1.imp()[1], D1.imp()[2], D1.imp()[3]});
                if (D1.roll() != null) C.dashRoll =
                        new DashRoll(T0, l == 3 ? -1 : 1, D1.roll()[0] * f, D1.roll()[1]);
                if (D1.pancada() != null) C.pancadas.add(new Pancada("DASH",
                        D1.pancada()[0], D1.pancada()[1], D1.pancada()[2], T0, null));
            }
            if (rebote(e)) {
                double[] b = K.PANCADA_PAREDE;
                // The wall knock scales from 50% to 100% with strength and keeps the wall normal
                // for the yaw push in amostra.
                double f = Double.isNaN(e.forca()) ? 1 : clamp(e.forca(), 0, 1);
                C.pancadas.add(new Pancada("PAREDE",
                        b[0] * (0.5 + 0.5 * f), b[1], b[2], C.tick - 1, e.normal()));
                // Keeps the brake and the rebound flag on through tick+8.
                C.paredeAte = C.tick + K.PAREDE_FREIO;
            }
        }
        // The charge only survives while super and in boost or preparo.
        if (C.carga > 0 && (!S.sup || !"boost".equals(S.fase) && !"preparo".equals(S.fase))) {
            C.segura = 0;
            C.carga = 0;
        }
        if (C.carga > 0) C.carga--;

        // marcha do hiper
        boolean hiper = S.hiper && S.voando && C.carga <= 0;
        if (hiper) C.alvo += K.HIPER_LN;
        C.hAlvo = hiper ? 1 : 0;

        // cong records whether a hold applies on this tick before segura is decremented; the floor
        // also applies after the hyper bonus.
        C.cong = C.segura > 0;
        if (C.segura > 0) {
            C.segura -= 1;
            C.alvo = Math.max(C.alvo, C.piso);
        }
        C.freio = S.freio || C.tick <= C.paredeAte;

        // Runs after alvo is final, since the recoil target is derived from it.
        impulsoTick(C, S, eventos, hiper);

        // virada: ao acabar ou reiniciar, o yaw final da anterior vai para vistaBase
        VooAcro.Acro ant = C.acro;
        // The live virada is copied into a new Acro, so later changes to the caller's object do
        // not alter the stored one.
        VooAcro.Acro nova = S.acro != null && "virada".equals(S.acro.tipo)
                ? new VooAcro.Acro("virada", S.acro.t, S.acro.dur, S.acro.lado) : null;
        // When the previous virada ends or restarts (its t drops), its yaw at the final progress
        // is banked into vistaBase.
        if (ant != null && (nova == null || nova.t < ant.t))
            C.vistaBase += VooAcro.vistaYaw(ant, clamp(ant.t / (double) ant.dur, 0, 1));
        C.acro = nova;

        // descarta efeitos ja decaidos
        int agora = C.tick;
        // A punch or knock is dropped once at+8·rel ticks have passed, where the release is about
        // 0.003.
        C.socos.removeIf(s1 -> !(agora - s1.t0() < s1.at() + 8 * s1.rel()));
        C.tremores.removeIf(t1 -> !(agora - t1.t0() < t1.dur() + 1));
        C.pancadas.removeIf(b1 -> !(agora - b1.t0() < b1.at() + 8 * b1.rel()));
        // The spin lasts 10 ticks.
        if (C.giro >= 0 && C.tick - C.giro > 10) C.giro = -1;
        if (C.dashImp != null && impAcabou(C.dashImp, C.tick - 1)) C.dashImp = null;
        if (C.dashRoll != null && (C.tick - 1 - C.dashRoll.t0()) > C.dashRoll.dur())
            C.dashRoll = null;
        return C;
    }

    // ==================================================================
    //  Passos de integracao
    // ==================================================================

    static void passoLente(Estado C, double g, double h, boolean cong) {
        // A zero or negative step leaves the lens untouched.
        if (h <= 0) return;
        // While held and the target is not above ln, the lens only coasts: velocity decays by
        // e^(-1.2h) and ln moves by the integral v(1-e)/1.2.
        if (cong && g <= C.ln) {
            // segurando: so escoa a velocidade atual, sem puxar para o alvo
            double e = StrictMath.exp(-K.W_SEGURA * h);
            C.ln += C.lnVel * (1 - e) / K.W_SEGURA;
            C.lnVel *= e;
            return;
        }
        // Opening uses 0.35; closing uses 0.45 when braking and 0.22 otherwise.
        double w = g > C.ln ? K.W_ABRE : C.freio ? K.W_FREIO : K.W_FECHA;
        double[] r = mola(C.ln, C.lnVel, g, w, h);
        C.ln = r[0];
        C.lnVel = r[1];
    }

    static void passoMarcha(Estado C, double g, double h) {
        if (h <= 0) return;
        // The gear engages quickly (0.90) and releases slowly (0.15).
        double[] r = mola(C.h, C.hVel, g, g > C.h ? K.W_H_ABRE : K.W_H_FECHA, h);
        C.h = r[0];
        C.hVel = r[1];
    }

    static double wSust(Estado C, double g, boolean freio) {
        return g > C.sx ? K.W_ABRE : freio ? K.W_FREIO : K.W_FECHA;
    }

    static void passoSust(Estado C, double g, boolean freio, double h) {
        if (h <= 0) return;
        double w = wSust(C, g, freio);
        double y = C.sx - g;
        // limita a velocidade para a mola nao passar do alvo
        if (y > 0 && C.sv < -w * y || y < 0 && C.sv > -w * y) C.sv = -w * y;
        double[] r = mola(C.sx, C.sv, g, w, h);
        C.sx = r[0];
        C.sv = r[1];
    }

    // ==================================================================
    //  Amostra: integra o estado ate o instante renderizado.
    // ==================================================================

    public static final class Quadro {
        /**
         * yaw and bank are in degrees.
         */
        public double yaw;
        public double bank;
        /**
         * amostra treats 0 or NaN as 70.
         */
        public double fov0 = 70;
        public double efeitos = 1;    // multiplicador global de efeitos
        /**
         * Zero, negative or NaN disables the recoil impulse.
         */
        public double impulso = 1;    // 0 = desligado
        public boolean ativo = true;
    }

    public record Amostra(double lnG, double g, double fov, double tanMeia,
                          double distK, double dist, double[] tremor,
                          double roll, double virada, double dolly, double impulso) {
    }

    public static Amostra amostra(Estado C, double parcial, Quadro V) {
        if (V == null) V = new Quadro();
        // Render time in ticks: the start of the current interval plus the partial tick.
        double T = (C.tick - 1) + parcial;
        // tempo voltou atras: nao integra nem move as ancoras
        boolean atras = !Double.isNaN(C.T) && T < C.T - 1e-9;
        // Steps are capped at 4 ticks, so a long pause integrates at most 4 ticks.
        double h = !Double.isNaN(C.T) && !atras
                ? clamp(T - C.T, 0, 4) : 0;
        if (!atras) {
            C.T0 = C.T;
            C.T = T;
        }

        // h1: parte do passo ainda no tick anterior (alvos antigos)
        double Tb = (C.tick - 1);
        // Example: previous sample 9.7, tick 11, partial 0.2 gives T=10.2 and h=0.5. Then h1=0.3
        // uses the old targets and 0.2 the new ones.
        double h1 = !Double.isNaN(C.T0) && C.T0 < Tb ? Math.min(h, Tb - C.T0) : 0;
        passoLente(C, C.alvoAnt, h1, C.congAnt);
        passoLente(C, C.alvo, h - h1, C.cong);
        if (h1 > 0) {
            double[] r = mola(C.e, C.eVel, C.estAnt, K.W_EST, h1);
            C.e = r[0];
            C.eVel = r[1];
        }
        if (h - h1 > 0) {
            double[] r = mola(C.e, C.eVel, C.est, K.W_EST, h - h1);
            C.e = r[0];
            C.eVel = r[1];
        }
        passoMarcha(C, C.hAlvoAnt, h1);
        passoMarcha(C, C.hAlvo, h - h1);
        double hh = clamp(C.h, 0, 1);

        double soco = 0;
        // Punches add in ln space before the ceiling, so teto() clips any negative total at zero.
        for (Soco s : C.socos) soco += s.a() * envelope(T - s.t0(), s.at(), s.rel());

        double fov0 = V.fov0 != 0 && !Double.isNaN(V.fov0) ? V.fov0 : 70;
        double efeitos = Double.isNaN(V.efeitos) ? 1 : V.efeitos;
        // No cut at a base FOV of 85 or below; a 40% cut at 110 or above.
        double taper = 1 - K.TAPER * ss(K.TAPER_F0, K.TAPER_F1, fov0);
        double taperH = 1 - hh * K.TAPER_H[2] * ss(K.TAPER_H[0], K.TAPER_H[1], fov0);
        // Order matters: lens, stretch and punches go through the gear ceiling, then the scaling,
        // then the FOV ceiling.
        double ln = tetoFov(
                teto(C.ln + C.e + soco, hh) * efeitos * taper * taperH, fov0);
        double g = StrictMath.exp(ln);
        double t0 = StrictMath.tan(fov0 * RAD / 2);
        // Example: fov0 = 70 and ln = 0.275 give tan(fov/2) = 0.700·1.316, so fov ≈ 85.3 degrees.
        double fov = 2 * StrictMath.atan(t0 * g) / RAD;

        double comp = K.COMP + (K.COMP_H - K.COMP) * hh;
        // Distance factor that shrinks as the lens opens; ln = 0.275 with comp 0.85 gives about
        // 0.79.
        double dolly = Math.min(1, StrictMath.exp(-ln * comp));
        // The recoil spring advances even when the impulse is disabled, so sx stays current.
        passoSust(C, C.sAlvoAnt, C.sFreioAnt, h1);
        passoSust(C, C.sAlvo, C.sFreio, h - h1);
        double kImp = Math.max(0, Double.isNaN(V.impulso) ? 0 : V.impulso);
        double distK = dolly, impulso = 1;
        if (kImp > 0) {
            // no boost a base do recuo ignora o estiramento e os socos
            double dollyB = C.noBoost ? Math.min(1, StrictMath.exp(-tetoFov(
                    teto(C.ln, hh) * efeitos * taper * taperH, fov0) * comp)) : dolly;
            double tapImp = kImp * efeitos
                    * (1 - K.IMP_TAPER[2] * ss(K.IMP_TAPER[0], K.IMP_TAPER[1], fov0));
            // Ignition impulse plus sustained recoil, clipped at zero, scaled by strength and the
            // FOV taper.
            double lnImp = Math.max(0, impValor(C.imp, T)[0] + C.sx) * tapImp;
            double lnDash = C.dashImp != null ? impValor(C.dashImp, T)[0] * tapImp : 0;
            distK = dollyB * StrictMath.exp(lnImp + lnDash);
            // Ratio of the final distance factor to the plain dolly, which comImpulso applies to a
            // distance.
            impulso = distK / dolly;
        }
        // sem virada viva, o yaw acumulado entra no yaw anterior de uma vez
        if (C.acro == null && C.vistaBase != 0 && !atras) {
            if (!Double.isNaN(C.yawAnt)) C.yawAnt += C.vistaBase;
            C.vistaBase = 0;
        }
        double yaw = Double.isNaN(V.yaw) ? 0 : V.yaw;
        double virada = C.vistaBase + voltaVirada(C.acro, parcial);
        double mao = yaw - virada;        // yaw da mao, sem a virada
        double taxa = 0;                 // °/tick
        if (!Double.isNaN(C.yawAnt) && h > 1e-6) {
            double d = mao - C.yawAnt;
            // Wraps the difference into [-180, 180): 350 becomes -10 and -350 becomes 10.
            d = ((d % 360) + 540) % 360 - 180;   // desembrulha ±180
            taxa = d / h;
        }
        // yawAnt only advances when time moved, or to seed it on the first sample.
        if (h > 1e-6 || Double.isNaN(C.yawAnt)) C.yawAnt = mao;
        // Soft dead zone on the turn rate: zm is 0.5 at 2.5 degrees per tick and tends to 1 above
        // that.
        double zm = taxa * taxa / (taxa * taxa + 6.25);
        double lead = K.ROLL_LEAD + (K.ROLL_LEAD_H - K.ROLL_LEAD) * hh;
        double bank = Double.isNaN(V.bank) ? 0 : V.bank;
        // Banks against the turn, saturating through tanh at 11 degrees per tick. Bank and strafe
        // are added; an inactive frame relaxes roll to zero.
        double alvoRoll = V.ativo ? -lead * StrictMath.tanh(taxa / K.ROLL_SAT) * zm
                + K.ROLL_BANK * bank - K.ROLL_STRAFE * C.strafe : 0;
        if (h > 1e-6) {
            double[] r = mola(C.roll, C.rollVel, alvoRoll, K.ROLL_W, h);
            C.roll = r[0];
            C.rollVel = r[1];
        }
        // Only the spring roll is clamped to ±8; the spin and dash arcs added below can go beyond
        // it.
        double roll = clamp(C.roll, -K.CAM_MAX, K.CAM_MAX);
        if (C.giro >= 0) {
            double u = clamp((T - C.giro) / 10, 0, 1);
            // sin² arc that peaks at 4 degrees at tick 5 and returns to zero at tick 10.
            roll += C.giroLado * K.CAM_GIRO * StrictMath.pow(StrictMath.sin(Math.PI * u), 2);
        }
        if (C.dashRoll != null) {
            double u = clamp((T - C.dashRoll.t0()) / C.dashRoll.dur(), 0, 1);
            roll += C.dashRoll.s() * C.dashRoll.a() * StrictMath.pow(StrictMath.sin(Math.PI * u), 2);
        }

        double p = 0, y = 0, r = 0;
        // Effects stamped later than T are skipped. Each tremor eases in over one tick and drives
        // pitch, yaw and roll at three different frequencies and phases.
        for (Tremor q : C.tremores) {
            double tau = T - q.t0();
            if (tau <= 0) continue;
            double u = clamp(tau / q.dur(), 0, 1);
            double a = q.a() * StrictMath.sin(Math.PI / 2 * Math.min(1, tau)) * (1 - u) * (1 - u);
            p += a * StrictMath.sin(tau * K.TREMOR_W);
            y += a * 0.6 * StrictMath.sin(tau * K.TREMOR_W * 0.83 + 1.3);
            r += a * 0.5 * StrictMath.sin(tau * K.TREMOR_W * 0.71 + 0.5);
        }
        for (Pancada b : C.pancadas) {
            double e = b.a() * envelope(T - b.t0(), b.at(), b.rel());
            // Ascension and dash knocks add to pitch only.
            if ("ASCENSAO".equals(b.tipo()) || "DASH".equals(b.tipo())) p += e;
            else {
                // parede: lado da batida em relacao ao yaw
                double f = b.n() != null
                        ? clamp(-(b.n()[0] * StrictMath.cos(yaw * RAD) + b.n()[2] * StrictMath.sin(yaw * RAD)), -1, 1)
                        : 0;
                // f projects the negated wall normal onto (cos yaw, sin yaw). A fully sideways hit
                // cuts the pitch knock to 40% and turns it into a 0.6·e·f yaw push.
                p -= e * (1 - K.PAREDE_LADO * Math.abs(f));
                y += e * 0.6 * f;
            }
        }

        // tanMeia equals tan(fov/2).
        C.ult = new Amostra(ln, g, fov, t0 * g, distK, 0, new double[]{p, y, r},
                roll, virada, dolly, impulso);
        return C.ult;
    }

    // ==================================================================
    //  Distancia com impulso, limitada pela folga livre.
    // ==================================================================

    public static double comImpulso(double d0, double impulso, double livre) {
        // Growth is soft-limited by the free space; shrinking is applied in full.
        double extra = d0 * (impulso - 1);
        if (extra > 0) {
            double folga = Math.max(0, livre - d0 - K.IMP_FOLGA[0]);
            // Room beyond a 0.5 margin: the first 60% passes linearly, then an exponential knee
            // approaches the full room. Example: d0=4, impulso 1.5, livre 6 give extra 2 and folga
            // 1.5, so extra ≈ 1.404.
            double j = K.IMP_FOLGA[1] * folga, L = folga - j;
            if (extra > j)
                extra = L > 1e-9 ? j + L * (1 - StrictMath.exp(-(extra - j) / L)) : j;
            d0 += extra;
        } else if (extra < 0) d0 += extra;
        return d0;
    }

    // ==================================================================
    //  Livre recuado: cai na hora, volta a crescer devagar (tau 3).
    // ==================================================================

    public static final class Recuo {
        /**
         * livre starts at 99 and T at NaN, so the first call adopts its input.
         */
        double T = Double.NaN, livre = 99;
        Object modo;
    }

    public static Recuo novoRecuo() {
        return new Recuo();
    }

    public static double recuo(Recuo R, double livre, double T, Object modo) {
        // Jumps straight to the new value on the first call, on a mode change, when time goes
        // back, after a gap over 20 ticks, or when the space shrinks.
        if (Double.isNaN(R.T) || !Objects.equals(R.modo, modo)
                || T < R.T - 1e-9 || T - R.T > 20 || livre < R.livre)
            R.livre = livre;
        else R.livre += (livre - R.livre) * (1 - StrictMath.exp(-(T - R.T) / K.RECUO_TAU));
        R.T = T;
        R.modo = modo;
        return R.livre;
    }

    /** Ultima amostra computada (sem recomputar). */
    public static Amostra ultimo(Estado C) {
        // Before any sample, returns a neutral frame: 70 degree FOV, unit zoom and unit distance
        // factors.
        return C.ult != null ? C.ult : new Amostra(0, 1, 70,
                StrictMath.tan(70 * RAD / 2), 1, 0, new double[]{0, 0, 0}, 0, 0, 1, 1);
    }

    /** Ha algum efeito em curso? */
    public static boolean viva(Estado C) {
        // The impulse is tested at the last sampled time, or tick-1 if none; any dash impulse or
        // roll counts while present.
        return C.ln > 1e-4 || C.e > 1e-4 || !C.socos.isEmpty() || !C.tremores.isEmpty()
                || !C.pancadas.isEmpty() || Math.abs(C.roll) > 0.01 || C.giro >= 0
                || C.h > 1e-3 || C.sx > 1e-4
                || C.imp != null && impValor(C.imp, Double.isNaN(C.T) ? (C.tick - 1) : C.T)[0] > 1e-4
                || C.dashImp != null || C.dashRoll != null;
    }
}
