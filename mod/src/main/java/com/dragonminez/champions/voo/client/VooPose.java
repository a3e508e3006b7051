/*
 * Keeps the client-side flight pose of one entity in a mutable Estado that tick advances once per
 * game tick from a Sinais snapshot. Each tick first copies the previous k, bank, spin angle, aura
 * width and flash into the *Ant fields, then runs the timers for acrobatics, wall rebound, dash,
 * flourish, spin, brake, ignition and hyper charge or burst. It also moves the second-order
 * springs and calls the director's own tick. Last, it picks one arm clip by priority. amostra, ar
 * and acroNoQuadro only read that state and blend the previous and current values with the
 * partial-frame q, so they assume tick has already run for the tick being drawn; cometa derives
 * the trail from an Ar.
 */
package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pose de voo no cliente: a partir dos sinais de cada tick e do diretor, entrega o clipe de braços,
 * o visual (k/bank/giro/cam), a aura (s/w/pb/fl) e os parâmetros do rastro Cometa.
 */
public final class VooPose {
    private VooPose() {}
    /**
     * One full turn in radians; rajada uses it to turn its frequencies (cycles per 20 ticks) into
     * phase.
     */
    static final double TAU = Math.PI * 2;
    /**
     * Returns a for v below a and b for v above b; if a exceeds b the result is always a.
     */
    static double clamp(double v, double a, double b) { return Math.max(a, Math.min(b, v)); }
    /**
     * Not clamped: k = 0 gives a, k = 1 gives b, and k outside [0, 1] extrapolates.
     */
    static double lerp(double a, double b, double k) { return a + (b - a) * k; }
    /** smoothstep em [0, 1]. */
    static double ss(double x) { double t = clamp(x, 0, 1); return t * t * (3 - 2 * t); }
    /** smoothstep de x entre a e b. */
    static double ss2(double a, double b, double x) { return ss((x - a) / (b - a)); }

    /** Constantes de tempo e de forma da pose. */
    public static final class K {
        private K() {}
        public static final double RAPIDO_TICKS = 5;
        /**
         * curvaF is multiplied by BANK_CURVA and strafe by BANK_STRAFE, and the sum is capped at
         * ±BANK_MAX degrees; CURVA_FILTRO is the share of the gap to the new turn that curvaF
         * closes each tick, so a jump from 0 to 10 gives 3 on the first tick.
         */
        public static final double BANK_CURVA = 3.5, BANK_STRAFE = 14, BANK_MAX = 40, CURVA_FILTRO = 0.30;
        public static final double BANK_W = 0.22; // mola de 2ª ordem do bank, amortecimento crítico
        /**
         * GIRO_TICKS is the length of the 360° spin; the ignition clip may show for up to
         * IGNICAO_CLIPE + 2 ticks of boost and its counter ends after IGNICAO_CLIPE + 3.
         */
        public static final int GIRO_TICKS = 10, IGNICAO_CLIPE = 8, VOLTA_TRANS = 6, PORTAO = 6;
        /**
         * The camera tilt is bank × CAM_BANK capped at ±CAM_MAX, plus a sine sway of amplitude
         * CAM_GIRO during a spin.
         */
        public static final double CAM_BANK = 0.18, CAM_MAX = 8, CAM_GIRO = 4;

        /** acrobacias: membros e duração por tipo. */
        public static final class ACRO {
            private ACRO() {}
            /**
             * Maps a limb set to its clip; "normal" has no entry, so an acro with those limbs
             * shows no acro clip and falls through to the next clip in priority.
             */
            public static final Map<String, String> CLIPE = Map.of(
                    "encolhe", "voo.acro.encolhe", "abre", "voo.acro.abre",
                    "estrela", "voo.acro.estrela", "punhos", "voo.acro.punhos");
            public static final Map<String, Padrao> PADRAO;
            static {
                // Fallback limbs and duration per acro type, used by defAcro for any field the
                // VooAcro table leaves null or zero.
                Map<String, Padrao> m = new LinkedHashMap<>();
                m.put("virada", new Padrao("encolhe", 14));
                m.put("pirueta", new Padrao("encolhe", 12));
                m.put("parafuso", new Padrao("punhos", 14));
                m.put("parafuso_duplo", new Padrao("punhos", 18));
                m.put("mortal_tras", new Padrao("encolhe", 12));
                m.put("mortal_duplo", new Padrao("encolhe", 18));
                m.put("mortal_frente", new Padrao("encolhe", 12));
                m.put("estrela", new Padrao("estrela", 14));
                m.put("piao", new Padrao("abre", 24));                // abre; poder a partir de PIAO_PODER
                // "normal" limbs have no clip in CLIPE, so this acro leaves the arms to the flight
                // pose.
                m.put("giro_triplo", new Padrao("normal", 20));
                m.put("looping", new Padrao("punhos", 24));
                PADRAO = Collections.unmodifiableMap(m);
            }
            public record Padrao(String membros, int dur) {}
            public static final double SAI_U = .85;        // a partir deste u o clipe de acro é solto
            /**
             * A pião switches from "abre" to the power clip at u ≥ 2/3; with the 24-tick default
             * that is tick 16.
             */
            public static final double PIAO_PODER = 2 / 3.0;
            public static final int PODER_SEGURA = 4;      // ticks que o poder se mantém após o pião
            /**
             * transEntra clamps the entry transition into an acro clip to this range of ticks.
             */
            public static final int ENTRA_MIN = 3, ENTRA_MAX = 6;
            /**
             * ENTRA_GRAU is the degrees of arm sweep that add one tick of entry transition;
             * K_TICKS makes k change by 1/3 per tick during an acro.
             */
            public static final double ENTRA_GRAU = 45, K_TICKS = 3;
        }
        /** dash: duração por direção. */
        public static final class DASH {
            private DASH() {}
            public static final Map<String, Integer> DUR = Map.of(
                    "frente", 10, "tras", 9, "lado", 8, "cima", 8, "baixo", 8);
            /**
             * Transition ticks into a dash clip.
             */
            public static final int TRANS = 2;
            public static final double SAI_U = .80; // a partir deste u o clipe de dash é solto
            /**
             * A dash that is not forward raises k by 1/2 per tick.
             */
            public static final double K_TICKS = 2;
        }
        /** parede (rebote). */
        public static final class PAREDE {
            private PAREDE() {}
            /**
             * TICKS is the rebound length when no duration arrives from the signal, and TRANS the
             * transition into the wall clip.
             */
            public static final int TICKS = 6, TRANS = 2; public static final double K_MIN = .5;
        }
        /** ascensão. */
        public static final class ASC {
            private ASC() {}
            /**
             * DUR and COIL are the fallback length and the preparation ticks before the launch.
             * TRANS_PREP is the transition into the preparation clip and VOLTA the transition out
             * of an ascension clip. After an ascension, k climbs back at 1/K_VOLTA per tick for
             * K_VOLTA ticks.
             */
            public static final int DUR = 16, COIL = 3, TRANS_PREP = 3, TRANS_LANCA = 2, VOLTA = 8, K_VOLTA = 6;
            /**
             * During an ascension k falls toward 0 by 1/3 per tick.
             */
            public static final double K_TICKS = 3;
        }
        public static final class HIPER {
            private HIPER() {}
            /**
             * The burst pose transition runs from TRANS_CARGA up to TRANS_ESTALO_MAX ticks. For
             * remote entities, CLIPE is how many ticks the burst holds hiper on and the charge
             * holds it off.
             */
            public static final int TRANS_CARGA = 2, TRANS_ESTALO = 2, TRANS_ESTALO_MAX = 4, CLIPE = 6;
            public static final double ESTALO_GRAU = 60;
        }
        /** floreio: fecho dos olhos e cabeça durante o roll. */
        public static final class FLOREIO {
            private FLOREIO() {}
            /**
             * The eye close weight is at most FECHA. It is full once the roll speed reaches
             * FECHA_V, and W_FECHA is the angular frequency of its spring.
             */
            public static final double FECHA = .55, FECHA_V = 25, W_FECHA = .50;
            public static final Set<String> SEM_FECHA = Set.of("asa"); // floreios sem fecho
            /**
             * The director lock lasts SEGURA ticks past a live flourish; the head is fully reduced
             * once the roll speed reaches CABECA_V.
             */
            public static final int SEGURA = 6;
            public static final double CABECA_V = 12;
        }
        /** aura. */
        public static final class AR {
            private AR() {}
            public static final double[] W = {.55, 1.15};       // w = ss2 de s
            /**
             * Added to the w target while in hiper, so w can pass 1; tick clamps it at 1.2.
             */
            public static final double W_HIPER = .15;
            public static final double W_MOLA = .32;            // mola de w, amortecimento crítico
            /**
             * For example vel/boostMax = .875 gives .5 and ticksBoost = 9 gives .5, so pb = .25.
             */
            public static final double[] PB = {.8, .95, 4, 14}; // pb = ss2(vel/boostMax) × ss2(ticksBoost)
            /**
             * During the hyper charge, pb rises from 0 to full over this many ticks of hipCarga.
             */
            public static final double PB_HIPER = 3;
            public static final double[] RAJADA = {.19, .071, 1.3, 3};  // f1, f2, modulação, expoente
            public static final double RAJADA_MEDIA = .31;
            // clarão por evento: {amplitude, tau}
            public static final Map<String, double[]> CLARAO = Map.of(
                "IGNICAO", new double[] {1.0, 2.9},
                "BARREIRA", new double[] {.8, 2.2},
                "HIPER", new double[] {1.25, 3.4},
                "GIRO_E", new double[] {.35, 3.0}, "GIRO_D", new double[] {.35, 3.0},
                "FREIO", new double[] {.5, 2.5},
                "ASCENSAO", new double[] {1.0, 2.9},
                "ACRO", new double[] {.35, 3.0},
                "DASH", new double[] {.6, 2.4});
            /**
             * Floor for s on a remote entity in fast flight, chosen by level: outside boost,
             * boost, super, hiper.
             */
            public static final double[] S_REMOTO = {.50, .85, 1.05, 1.36};   // fora/boost/super/hiper
            /**
             * Divisor for s when the signal carries no sprint or a zero sprint.
             */
            public static final double V_REF_REMOTO = 1.47;                   // sprint padrão sem sinal
        }
        /** rastro Cometa. */
        public static final class COMETA {
            private COMETA() {}
            public static final double[] V = {.45, 1.15};      // sf = ss2 de s
            /**
             * Stretch terms summed into L and capped at MAX (plus MAX_HIPER in hiper).
             */
            public static final double ESTICA_V = .30, ESTICA_BOOST = .20, ESTICA_SUPER = .20,
                ESTICA_RAJADA = .10, MAX = 1.6, PROPRIO_TRAS = .75;
            /**
             * Per-level terms for rise, advance and flow, and speed gains for frames and embers,
             * combined linearly in cometa.
             */
            public static final double SUBIDA = .22, SUBIDA_CORTE = .75,
                AVANCO_BOOST = .35, AVANCO_SUPER = .25, FLUXO_V = .55, FLUXO_SUPER = .30,
                QUADROS_V = .40, BRASA_RISCO = 2, BRASA_VEL = .8,
                ESTICA_HIPER = .15, MAX_HIPER = .2, AVANCO_HIPER = .1, FLUXO_HIPER = .2;
        }
    }

    /** Braços dos clipes próprios: rx/rz do braço direito, lx/lz do esquerdo. */
    public static final Map<String, VooDiretor.Pose> BRACOS;
    /** Clipes cuja saída para uma pose de voo reexibe a pose no diretor. */
    private static final Pattern INTERRUPCAO = Pattern.compile("^voo.(acro|asc|parede|giro|freio|dash)");
    static {
        // Angles in degrees; the left arm's z mirrors the right arm's, except in the one-sided
        // launch, charge and side-dash clips.
        Map<String, VooDiretor.Pose> m = new LinkedHashMap<>();
        m.put("voo.acro.encolhe", b(-6, 52, -6, -52));
        m.put("voo.acro.abre", b(-4, 92, -4, -92));
        m.put("voo.acro.estrela", b(-2, 128, -2, -128));
        m.put("voo.acro.punhos", b(9, 182, 9, -182));
        m.put("voo.acro.poder", b(14, 30, 14, -30));
        m.put("voo.asc.prep", b(18, 34, 18, -34));
        m.put("voo.asc.lanca_d", b(6, 180, -3, -10));
        m.put("voo.asc.lanca_e", b(-3, 10, 6, -180));
        m.put("voo.parede", b(-3, 50, -3, -48));
        m.put("voo.hip.carga", b(-4, 16, -4, -16));
        m.put("voo.hip.carga_d", b(10, 170, -4, -16));
        m.put("voo.hip.carga_e", b(-4, 16, 10, -170));
        m.put("voo.hip.carga_2", b(9, 172, 9, -172));
        m.put("voo.dash.frente", b(-6, 10, -6, -10));
        m.put("voo.dash.lado_d", b(-2, 26, 0, -18));
        m.put("voo.dash.lado_e", b(0, 18, -2, -26));
        m.put("voo.dash.tras", b(18, 60, 18, -60));
        m.put("voo.dash.cima", b(-2, 14, -2, -14));
        m.put("voo.dash.baixo", b(10, 184, 10, -184));
        BRACOS = Collections.unmodifiableMap(m);
    }
    /**
     * Builds a pose that holds only the two arm rotations, with its other fields zero.
     */
    private static VooDiretor.Pose b(double rx, double rz, double lx, double lz) {
        return new VooDiretor.Pose(0, 0, new double[] {rx, rz}, new double[] {lx, lz}, 0);
    }
    /** Nome do clipe → pose de braços. */
    public static VooDiretor.Pose bracosDe(String clip) {
        // Lookup order: empty clip → "asas"; a "voo.p." clip → director pose by its name; an own
        // clip in BRACOS; a "voo.hip." clip whose suffix is a director pose, so "voo.hip.asas"
        // resolves to "asas"; anything else → "flecha".
        if (clip == null || clip.isEmpty()) return VooDiretor.POSES.get("asas");
        if (clip.startsWith("voo.p.")) {
            VooDiretor.Pose p = VooDiretor.POSES.get(clip.substring(6));
            return p != null ? p : VooDiretor.POSES.get("asas");
        }
        if (BRACOS.containsKey(clip)) return BRACOS.get(clip);
        if (clip.startsWith("voo.hip.") && VooDiretor.POSES.containsKey(clip.substring(8)))
            return VooDiretor.POSES.get(clip.substring(8));
        return VooDiretor.POSES.get("flecha");
    }
    /** Varredura entre duas poses: maior soma das diferenças de rotação de um braço, em graus. */
    static double varrida(VooDiretor.Pose a, VooDiretor.Pose b) {
        // Sums the x and z differences per arm; encolhe to punhos gives |52−182| + |−6−9| = 145 on
        // each arm, so the sweep is 145.
        double dr = Math.abs(a.R()[1] - b.R()[1]) + Math.abs(a.R()[0] - b.R()[0]);
        double dl = Math.abs(a.L()[1] - b.L()[1]) + Math.abs(a.L()[0] - b.L()[0]);
        return Math.max(dr, dl);
    }
    /** Transição de volta a uma pose de voo, pela varredura e pelo humor; nunca abaixo de 6 ticks. */
    public static int transVolta(String de, String pose, String humor) {
        // An unknown or null humor falls back to "cruzeiro".
        VooDiretor.Humor H = VooDiretor.HUMOR.containsKey(humor) ? VooDiretor.HUMOR.get(humor) : VooDiretor.HUMOR.get("cruzeiro");
        // Grows by one tick per 14° of sweep; a 145° sweep gives 5 + 10.36 = 15.36 before the mood
        // factor.
        double base = 5 + varrida(bracosDe(de), VooDiretor.POSES.get(pose)) / 14.0;
        double t = Math.round(base * H.troca());
        // The clamp floor is 6 for "curva" and 4 otherwise, and the outer max then raises any
        // result below 6, so the range is 6..16.
        return Math.max(6, (int) clamp(t, "curva".equals(humor) ? 6 : 4, 16));
    }
    public static int transEntra(String de, String para) {
        // A 145° sweep gives 2 + 3.22 → 5; no sweep gives 2, clamped up to 3.
        return (int) clamp(Math.round(2
                + varrida(bracosDe(de), bracosDe(para)) / K.ACRO.ENTRA_GRAU), K.ACRO.ENTRA_MIN, K.ACRO.ENTRA_MAX);
    }

    /**
     * Null-safe lookup into the VooAcro table; null means the type has no table entry.
     */
    static VooAcro.Def tabela(String tipo) { return tipo == null ? null : VooAcro.def(tipo); }
    public record DefAcro(String membros, int dur, int coil) {}
    public static DefAcro defAcro(String tipo) {
        VooAcro.Def T = tabela(tipo);
        // An ascension always uses "punhos" and takes duration and coil from the table only when
        // they are non-zero.
        if ("ascensao".equals(tipo)) return new DefAcro("punhos",
            T != null && T.dur() != 0 ? T.dur() : K.ASC.DUR, T != null && T.coil() != 0 ? T.coil() : K.ASC.COIL);
        // An unknown type gets "normal" limbs for 16 ticks.
        K.ACRO.Padrao P = K.ACRO.PADRAO.containsKey(tipo) ? K.ACRO.PADRAO.get(tipo) : new K.ACRO.Padrao("normal", 16);
        // Each field is taken from the table when it is present there, otherwise from the fallback
        // pattern; ordinary acros never coil.
        return new DefAcro(T != null && T.membros() != null ? T.membros() : P.membros(), T != null && T.dur() != 0 ? T.dur() : P.dur(), 0);
    }
    public static String membrosDe(Ac A, double u) {
        // Table acros can change limbs along u; a pião switches from "abre" to "punhos" at
        // PIAO_PODER; any other acro keeps the limbs fixed at creation.
        if (tabela(A.tipo) != null) return VooAcro.membros(A.tipo, u);
        if ("piao".equals(A.tipo)) return u >= K.ACRO.PIAO_PODER ? "punhos" : "abre";
        return A.membros;
    }
    static String nomeDash(int lado) { return VooAcro.dashNome(lado); }
    static int durDash(int lado) { return VooAcro.dashSpec(lado).dur(); }
    /**
     * One event of a tick: tipo selects the handling in tick, and the other fields are read only
     * by the event types that use them.
     */
    public record Evento(String tipo, String acro, int lado, String modo, VooAcro.Herda herda,
                  String floreio, int dur) implements VooAcro.EventoCorte {
        public Evento(String tipo) { this(tipo, null, 0, null, null, null, 0); }
        public Evento(String tipo, String acro, int lado, String modo, VooAcro.Herda herda) { this(tipo, acro, lado, modo, herda, null, 0); }
        public Evento(String tipo, String acro, int lado, String modo, VooAcro.Herda herda, String floreio) { this(tipo, acro, lado, modo, herda, floreio, 0); }
    }
    /** Acrobacia em curso. */
    public static final class Ac {
        public final String tipo;
        /**
         * t counts up by one per tick from 0; dur may be replaced by the local signal.
         */
        public int t, dur;
        public final int coil;
        public final String membros;
        public int lado;
        public VooAcro.Herda herda;
        public int punho; // ascensão: -1 lança com a esquerda, +1 com a direita
        Ac(String t, int d, int c, String m, int l) { this.tipo = t; dur = d; coil = c; membros = m; lado = l; }
    }
    static Ac novoAc(Estado P, String tipo, int lado) {
        DefAcro d = defAcro(tipo);
        // A zero side defaults to +1.
        Ac A = new Ac(tipo, d.dur(), d.coil(), d.membros(), lado != 0 ? lado : 1);
        if ("ascensao".equals(tipo)) {
            int l = ladoDoPunho(P); // punho já erguido pelo clipe atual
            if (l != 0) { A.punho = l; }
            else {
                // sem punho erguido: alterna o lado a cada ascensão
                P.ascLado = -P.ascLado;
                // Because ascLado starts at −1, the first ascension with no raised fist launches
                // with the right.
                A.punho = P.ascLado;
            }
        }
        return A;
    }
    /** Rebote de parede em curso. */
    public static final class Par { public int t; public final int dur; Par(int t, int d) { this.t = t; dur = d; } }
    /** Clarão de um evento: amplitude, decaimento e tick de início. */
    record Clarao(double a, double tau, int t0) {}
    /**
     * Wall state for the local entity; only the "rebote" mode creates a rebound.
     */
    public record ParedeLocal(String modo, int t, int dur) {}
    /** Estado da pose de uma entidade. */
    public static final class Estado {
        /**
         * Director state for this entity, created from the same id as semente.
         */
        public final VooDiretor.Estado dir;
        /**
         * trans is the current clip's transition in ticks and k the body lean in [0, 1]. curvaF is
         * the filtered turn and bankVel the velocity of the bank spring.
         */
        public int trans = 4; public boolean interrompida; public double k, kAnt, curvaF, bank, bankAnt, bankVel;
        /**
         * giro is −1 when idle, otherwise the tick within the spin; giroLado is +1 for GIRO_E and
         * −1 for GIRO_D.
         */
        public int giro = -1; public int giroLado; public double giroAng, giroAngAnt;
        /**
         * freio and ign are −1 when idle, otherwise they count ticks since their event.
         */
        public int freio = -1, ign = -1; public String fase = "fora"; public boolean sup, rapido;
        public double s; public double fl, flAnt;
        /**
         * clipDesde is the tick the clip last changed and vooAte the last tick a "voo." clip was
         * active; −999 keeps acabamento false at start.
         */
        public String clip; public int clipDesde, tick, vooAte = -999; public boolean hiper;
        /**
         * poder is −1 when idle, otherwise the ticks the power clip has been held after the pião;
         * kVolta counts the ticks of slow k recovery left after an ascension.
         */
        public Ac ac; public int ascLado = -1; public Par par; public int poder = -1; public int kVolta;
        public VooAcro.Floreio floreio; public int flTrava;
        public double flFecha, flFechaAnt, flFechaV; // mola do fecho dos olhos durante o floreio
        /**
         * −1 when idle, otherwise the ticks since the charge or burst began.
         */
        public VooAcro.Dash dash; public int hipCarga = -1, hipEstouro = -1;
        /**
         * semente sets the gust phase per entity; clarao holds the live flashes, pruned in tick.
         */
        public final int semente; final List<Clarao> clarao = new ArrayList<>(); public double wAnt, w, wVel, pb;
        /**
         * The id seeds both the director and the gust phase.
         */
        Estado(int id) { dir = VooDiretor.novoDiretor(id); this.semente = id; }
    }
    public static Estado novaPose(int id) { return new Estado(id); }
    /** Rajada g: senóide modulada por outra, elevada ao expoente. */
    public static double rajada(double t, int semente) {
        double f1 = K.AR.RAJADA[0], f2 = K.AR.RAJADA[1], fm = K.AR.RAJADA[2], ex = K.AR.RAJADA[3];
        // Expresses t in units of 20 ticks, so f1 and f2 are cycles per 20 ticks.
        double s = t / 20.0;
        // lfo lies in [0, 1]; semente shifts the modulator's phase so entities do not gust in
        // step.
        double lfo = 0.5 + 0.5 * StrictMath.sin(TAU * f1 * s + fm * StrictMath.sin(TAU * f2 * s + semente * 1.7));
        // With exponent 3 the peaks get narrow: lfo = .5 gives .125.
        return StrictMath.pow(lfo, ex);
    }
    /** Lado do punho erguido no clipe atual (+1 direito / -1 esquerdo / 0 nenhum). */
    static int ladoDoPunho(Estado P) {
        // A null clip reads as empty and gives 0.
        String c = P.clip != null ? P.clip : "";
        if (c.startsWith("voo.p.")) {
            VooDiretor.Pose p = VooDiretor.POSES.get(c.substring(6));
            // Only a director pose whose side is exactly ±1 counts as a raised fist.
            int l = p != null ? p.lado() : 0;
            return (l == 1 || l == -1) ? l : 0;
        }
        if (c.equals("voo.ign.mantem_d") || c.equals("voo.ign.flecha_punho_d") || c.equals("voo.hip.carga_d") || c.equals("voo.hip.lanca_d")) return 1;
        if (c.equals("voo.ign.mantem_e") || c.equals("voo.ign.flecha_punho_e") || c.equals("voo.hip.carga_e") || c.equals("voo.hip.lanca_e")) return -1;
        return 0;
    }
    /** Sinais de um tick. */
    public static final class Sinais {
        public boolean rapido, sup, hiper, freio;
        /**
         * bankRemoto, when set, replaces the bank target computed from turn and strafe.
         */
        public double curva, strafe; public String fase = "fora"; public Double bankRemoto; public List<Evento> eventos = List.of();
        /**
         * sigma, when null, is derived from the flags; n is passed to the director unchanged.
         */
        public double pitch; public Double sigma, n; public double vel;
        /**
         * A null sprint marks a remote entity: the burst and charge locks apply and s gets a floor
         * by level.
         */
        public Double sprint; public double boostMax; public int ticksBoost;
        // entidade local: acro/parede/floreio/dash chegam prontos no sinal em vez de vir dos eventos
        public boolean acroLocal, paredeLocal, floreioLocal, dashLocal;
        public VooAcro.Acro acro; public ParedeLocal parede; public VooAcro.Floreio floreio; public VooAcro.Dash dash;
        /**
         * When false, fast flight cannot start a flourish and any running one is cut.
         */
        public boolean verFloreios = true;
    }
    public static Estado tick(Estado P, Sinais S) {
        // The snapshots must come first so that interpolation in amostra and ar spans from the
        // last tick to this one.
        P.tick++; P.kAnt = P.k; P.bankAnt = P.bank; P.giroAngAnt = P.giroAng; P.wAnt = P.w; P.flAnt = P.fl;
        P.rapido = S.rapido;
        // algum evento deste tick corta a pose em curso (encerra o poder)
        boolean corta = false;
        boolean local = S.acroLocal;
        // A null event list is treated as empty.
        List<Evento> eventos = S.eventos != null ? S.eventos : List.of();
        // avança acro/parede/dash que não vêm do sinal
        if (!local && P.ac != null) { P.ac.t++; if (P.ac.t > P.ac.dur) P.ac = null; }
        // A rebound ends when t reaches dur.
        if (!S.paredeLocal && P.par != null) { P.par.t++; if (P.par.t >= P.par.dur) P.par = null; }
        if (!S.dashLocal && P.dash != null)
            P.dash = VooAcro.dashAvancar(P.dash);
        // Each event arms its own counters; corta records whether any of them interrupts the power
        // hold.
        for (Evento e : eventos) {
            String t = e.tipo();
            // GIRO_E spins with side +1 and GIRO_D with −1; a new spin restarts from tick 0.
            if ("GIRO_E".equals(t) || "GIRO_D".equals(t)) { P.giro = 0; P.giroLado = "GIRO_E".equals(t) ? 1 : -1; corta = true; }
            if ("IGNICAO".equals(t) || "PREPARO".equals(t)) { P.ign = 0; corta = true; }
            if ("HIPER_PREPARO".equals(t)) { P.hipCarga = 0; corta = true; }
            if ("HIPER".equals(t)) { P.hipEstouro = 0; P.hipCarga = -1; corta = true; } // estouro substitui a carga
            // Out of ki only drops the charge and does not count as a cut.
            if ("SEM_KI".equals(t)) P.hipCarga = -1;
            if ("FREIO".equals(t)) { P.freio = 0; corta = true; }
            if ("ACRO".equals(t) || "ASCENSAO_PREPARO".equals(t) || "ASCENSAO".equals(t) || ("PAREDE".equals(t) && "rebote".equals(e.modo())))
                corta = true;
            // A new acro replaces any acro already running.
            if (!local && "ACRO".equals(t)) P.ac = novoAc(P, e.acro(), e.lado());
            if (!local && "ASCENSAO_PREPARO".equals(t)) {
                P.ac = novoAc(P, "ascensao", e.lado());
                P.ac.herda = e.herda();
            }
            if (!local && "ASCENSAO".equals(t)) {
                if (P.ac == null || !"ascensao".equals(P.ac.tipo)) {
                    P.ac = novoAc(P, "ascensao", e.lado());
                    P.ac.herda = e.herda(); // ascensão sem preparo
                }
                // With coil 3, a launch at t = 0 jumps to t = 3, which selects the launch clip
                // right away.
                P.ac.t = Math.max(P.ac.t, P.ac.coil); // a lançada pula o preparo
            }
            // A remote rebound always starts at t = 0 with the default length.
            if ("PAREDE".equals(t) && "rebote".equals(e.modo()) && !S.paredeLocal) P.par = new Par(0, K.PAREDE.TICKS);
            // When there is no duration in the event, the length comes from the VooAcro dash table
            // for that side.
            if ("DASH".equals(t)) { // o dash cancela freio, ignição e estouro
                corta = true; P.freio = -1; P.ign = -1; P.hipEstouro = -1;
                if (!S.dashLocal) P.dash = VooAcro.Dash.daPose(e.lado(), 0, e.dur() != 0 ? e.dur() : durDash(e.lado()), -1);
            }
            // carga da hiper, ascensão e rebote marcam o corte do dash em curso
            else if (!S.dashLocal && P.dash != null && P.dash.corte < 0
                    && ("HIPER_PREPARO".equals(t) || "ASCENSAO_PREPARO".equals(t) || "ASCENSAO".equals(t)
                        || ("PAREDE".equals(t) && "rebote".equals(e.modo())))) P.dash.corte = P.dash.t;
            // Every event type listed in CLARAO adds its own flash starting now, so several
            // flashes can overlap.
            double[] c = t != null ? K.AR.CLARAO.get(t) : null;
            if (c != null) P.clarao.add(new Clarao(c[0], c[1], P.tick));
        }
        // The local entity's acro mirrors the signal instead of the events handled above.
        if (local) { // entidade local: acro copiada do sinal
            VooAcro.Acro A = S.acro;
            if (A == null) P.ac = null;
            else {
                // Creates a new Ac when the type changes or time runs backward (a restart);
                // otherwise the same Ac keeps its fist side.
                if (P.ac == null || !P.ac.tipo.equals(A.tipo) || A.t < P.ac.t)
                    P.ac = novoAc(P, A.tipo, A.lado);
                P.ac.t = A.t;
                // Zero duration or side in the signal keeps the current values.
                P.ac.dur = A.dur != 0 ? A.dur : P.ac.dur;
                P.ac.lado = A.lado != 0 ? A.lado : P.ac.lado;
                P.ac.herda = A.herda;
            }
        }
        // The local dash is rebuilt from the signal every tick, or cleared when absent.
        if (S.dashLocal) { VooAcro.Dash D = S.dash; P.dash = D != null ? VooAcro.Dash.daPose(D.lado, D.t, D.dur, D.corte) : null; }
        // Only a "rebote" wall state becomes a rebound; a zero duration falls back to
        // PAREDE.TICKS.
        if (S.paredeLocal) { ParedeLocal W = S.parede != null && "rebote".equals(S.parede.modo()) ? S.parede : null;
            P.par = W != null ? new Par(W.t(), W.dur() != 0 ? W.dur() : K.PAREDE.TICKS) : null; }
        // The local flourish is copied from the signal.
        if (S.floreioLocal) P.floreio = S.floreio != null ? S.floreio.copia() : null;
        else {
            boolean ver = S.verFloreios;
            // Outside fast boost flight, or with flourishes hidden, no flourish may start and the
            // running one is cut after the events.
            boolean fora = !P.rapido || !"boost".equals(S.fase) || !ver;
            // Advances the running flourish once per tick before this tick's events are applied.
            P.floreio = VooAcro.floreioAvancar(P.floreio);
            // os eventos entre floreios formam trechos; cada trecho pode cortar o floreio em curso
            List<Evento> trecho = new ArrayList<>();
            for (Evento e : eventos) {
                if (!"FLOREIO".equals(e.tipo())) { trecho.add(e); continue; }
                // Events before this flourish may cut the running one before the new one starts.
                cortar(P, trecho, false); trecho = new ArrayList<>();
                // novo floreio só com k cheio
                if (!fora && VooAcro.ehFloreio(e.floreio()) && P.k >= 1 - 1e-9)
                    P.floreio = VooAcro.floreioNovo(e.floreio(), e.lado(), P.floreio);
            }
            // The last stretch of events is forced to cut whenever fora holds.
            cortar(P, trecho, fora);
        }
        // trava do diretor: dura o floreio vivo mais SEGURA ticks, depois decai até 0
        P.flTrava = P.floreio != null && P.floreio.corte == null ? (P.floreio.dur - P.floreio.t) + K.FLOREIO.SEGURA
            : Math.max(0, Math.min(P.flTrava, K.FLOREIO.SEGURA) - 1);
        // fecho dos olhos: mola de 2ª ordem sobre a velocidade de roll do floreio
        double v = P.floreio != null && !K.FLOREIO.SEM_FECHA.contains(P.floreio.tipo)
            ? Math.abs(VooAcro.floreioRoll(P.floreio, 1)[1]) : 0;
        // The eye close target is ss(roll speed / FECHA_V); a roll speed of 12.5 gives ss(.5) =
        // .5.
        double w = K.FLOREIO.W_FECHA;
        P.flFechaAnt = P.flFecha;
        // Critically damped spring: the velocity gains w²·(target − value) and loses 2w·velocity
        // each tick.
        P.flFechaV += w * w * (ss(v / K.FLOREIO.FECHA_V) - P.flFecha) - 2 * w * P.flFechaV;
        P.flFecha = clamp(P.flFecha + P.flFechaV, 0, 1);
        // Snaps to exact zero once the flourish is gone and the spring has settled, so no tiny
        // residue stays.
        if (P.floreio == null && P.flFecha < 1e-4 && Math.abs(P.flFechaV) < 1e-4) P.flFecha = P.flFechaV = 0;
        // acro em curso cancela giro, freio, ignição e hiper
        if (P.ac != null) { P.giro = -1; P.giroAng = 0; P.giroAngAnt = 0; P.freio = -1; P.ign = -1;
            // Closing the acro cancel: the hyper charge and burst end too, so none of their clips
            // compete with the acro.
            P.hipCarga = -1; P.hipEstouro = -1; }
        boolean asc = P.ac != null && "ascensao".equals(P.ac.tipo);
        // Acro progress; t = 6 with dur = 12 gives .5, and max(1, dur) keeps a zero duration from
        // dividing by zero.
        double uT = P.ac != null ? clamp((double) P.ac.t / Math.max(1, P.ac.dur), 0, 1) : 0;
        // An ascension has no limb set; its clips come from coil and fist.
        String membros = P.ac != null && !asc ? membrosDe(P.ac, uT) : null;
        // During a pião, poder is −1 while the arms open and is reset to 0 every tick once the
        // power phase starts, so the hold counts only after the pião ends.
        if (P.ac != null && "piao".equals(P.ac.tipo)) P.poder = "abre".equals(membros) ? -1 : 0;
        else if (P.poder >= 0) { P.poder++; if (corta || P.poder > K.ACRO.PODER_SEGURA || P.par != null) P.poder = -1; }
        // Each ascension tick recharges the slow k return for K_VOLTA ticks after it ends.
        if (asc) P.kVolta = K.ASC.K_VOLTA;
        // dash que não é para frente deita o corpo
        boolean dashK = P.dash != null && P.dash.lado != 1;
        // An ascension stands the body up (0); an acro, fast flight or a non-forward dash lays it
        // down (1).
        double kAlvo = asc ? 0 : (P.ac != null || P.rapido || dashK ? 1 : 0);
        // The step size is chosen in priority order: ascension, acro, a rising non-forward dash, a
        // rise during the post-ascension window, and otherwise .2.
        double kPasso = asc ? 1 / K.ASC.K_TICKS
            : (P.ac != null ? 1 / K.ACRO.K_TICKS
                : (dashK && kAlvo > P.k ? 1 / K.DASH.K_TICKS
                    : (P.kVolta > 0 && kAlvo > P.k ? 1.0 / K.ASC.K_VOLTA : .2)));
        // The post-ascension window only counts down once the ascension is over.
        if (!asc && P.kVolta > 0) P.kVolta--;
        // Moves at most kPasso toward the target: with an acro, 0 → .333 → .667 → 1.
        P.k = kAlvo > P.k ? Math.min(kAlvo, P.k + kPasso) : Math.max(kAlvo, P.k - kPasso);
        // Snaps to the target within 1e-9 so that checks like k ≥ 1 − 1e-9 for flourishes hold.
        if (Math.abs(P.k - kAlvo) < 1e-9) P.k = kAlvo;
        // Low-pass of the turn signal at CURVA_FILTRO per tick.
        P.curvaF += (S.curva - P.curvaF) * K.CURVA_FILTRO;
        // bank: mola de 2ª ordem rumo ao bank remoto ou ao da curva/strafe
        double alvo = S.bankRemoto != null ? S.bankRemoto
            : -clamp(P.curvaF * K.BANK_CURVA + S.strafe * K.BANK_STRAFE, -K.BANK_MAX, K.BANK_MAX) * ss(P.k);
        // Same critical spring as the eye close; the target is capped at ±40° and faded by ss(k),
        // so curvaF 4 and strafe 1 give −28 × ss(k).
        double w0 = K.BANK_W;
        P.bankVel += w0 * w0 * (alvo - P.bank) - 2 * w0 * P.bankVel;
        P.bank += P.bankVel;
        // The spin eases from 0 to ±360° over GIRO_TICKS, so at tick 5 it is 180°; at the end the
        // angles reset to 0.
        if (P.giro >= 0) { P.giro++; P.giroAng = P.giroLado * 360 * ss(P.giro / (double) K.GIRO_TICKS);
            if (P.giro >= K.GIRO_TICKS) { P.giro = -1; P.giroAng = 0; P.giroAngAnt = 0; } }
        // The brake lasts at least four ticks and then only while the signal keeps braking.
        if (P.freio >= 0) { P.freio++; if (!S.freio && P.freio > 3) P.freio = -1; }
        // The ignition counter stays alive through IGNICAO_CLIPE + 3 ticks.
        if (P.ign >= 0) { P.ign++; if (P.ign > K.IGNICAO_CLIPE + 3) P.ign = -1; }
        // remoto: o estouro força a hiper por um tempo e a carga a segura
        boolean remoto = S.sprint == null; // sprint setado = entidade local
        // For a remote entity the burst holds hiper on for CLIPE ticks, whatever the signal says.
        boolean trava = remoto && P.hipEstouro >= 0 && P.hipEstouro <= K.HIPER.CLIPE;
        // For a remote entity the charge holds hiper off for up to CLIPE + 1 ticks of charge.
        boolean carga = remoto && P.hipCarga >= 0 && P.hipCarga < K.HIPER.CLIPE + 2;
        // A null or empty phase counts as "fora".
        P.fase = S.fase != null && !S.fase.isEmpty() ? S.fase : "fora";
        P.sup = S.sup; P.hiper = (S.hiper && !carga) || trava;
        boolean noBoost = "preparo".equals(P.fase) || "boost".equals(P.fase);
        // The charge ends when hiper begins, when boost ends, or after CLIPE + 2 ticks.
        if (P.hipCarga >= 0) { P.hipCarga++; if (P.hiper || !noBoost || P.hipCarga > K.HIPER.CLIPE + 2) P.hipCarga = -1; }
        // The burst ends when hiper ends, when boost ends, or after CLIPE + 3 ticks.
        if (P.hipEstouro >= 0) { P.hipEstouro++; if (!P.hiper || !noBoost || P.hipEstouro > K.HIPER.CLIPE + 3) P.hipEstouro = -1; }
        int B = noBoost ? 1 : 0, SUP = P.sup ? 1 : 0, HIP = P.hiper ? 1 : 0;
        // A null or zero sprint uses V_REF_REMOTO.
        double sprint = S.sprint != null && S.sprint != 0 ? S.sprint : K.AR.V_REF_REMOTO;
        // Speed relative to sprint: vel 1.47 with no sprint gives s = 1; the .01 floor keeps a
        // zero or negative sprint from dividing by zero.
        double s = S.vel / Math.max(.01, sprint);
        // remoto rápido: s mínimo pelo nível do voo
        if (S.sprint == null && P.rapido)
            s = Math.max(s, HIP != 0 ? K.AR.S_REMOTO[3] : SUP != 0 ? K.AR.S_REMOTO[2] : (B != 0 ? K.AR.S_REMOTO[1] : K.AR.S_REMOTO[0]));
        P.s = s;
        // Only fast flight has a target; s = .85 gives .5, and hiper adds .15 on top.
        double alvoW = P.rapido ? ss2(K.AR.W[0], K.AR.W[1], s) + K.AR.W_HIPER * HIP : 0;
        double wn = K.AR.W_MOLA;
        // Critically damped spring for w, with the same update as bank and eye close.
        P.wVel += wn * wn * (alvoW - P.w) - 2 * wn * P.wVel;
        P.w = clamp(P.w + P.wVel, 0, 1.2);
        // pb lights only in boost without super and with a non-zero boostMax; it is the product of
        // a speed ramp and a boost-time ramp.
        P.pb = B != 0 && SUP == 0 && S.boostMax != 0
            ? ss2(K.AR.PB[0], K.AR.PB[1], S.vel / S.boostMax) * ss2(K.AR.PB[2], K.AR.PB[3], S.ticksBoost) : 0;
        if (P.hipCarga >= 0 && HIP == 0) P.pb = Math.max(P.pb, ss2(0, K.AR.PB_HIPER, P.hipCarga)); // carga da hiper acende pb
        int agora = P.tick;
        // A flash is dropped after 6 tau ticks: with tau 2.9 that is tick 18 of its life.
        P.clarao.removeIf(c -> agora - c.t0() >= 6 * c.tau());
        double fl = 0;
        // The strongest live flash wins and flashes are not summed; IGNICAO at age 2.9 gives 1/e ≈
        // .37.
        for (Clarao c : P.clarao) fl = Math.max(fl, c.a() * StrictMath.exp(-(P.tick - c.t0()) / c.tau()));
        P.fl = fl;
        // sigma do sinal, ou derivado das flags
        double sigma = S.sigma != null ? S.sigma : VooDiretor.sigmaFlags(P.rapido, P.fase, P.sup, P.hiper);
        // The director receives sigma in its vel field and the flourish lock in trava.
        VooDiretor.Sinais sd = new VooDiretor.Sinais();
        sd.rapido = P.rapido;
        sd.fase = P.fase; sd.sup = P.sup; sd.hiper = P.hiper;
        sd.bank = P.bank; sd.pitch = S.pitch; sd.vel = sigma;
        sd.n = S.n; sd.trava = P.flTrava;
        // The event names are set only when there are events.
        if (!eventos.isEmpty()) {
            List<String> nomes = new ArrayList<>(eventos.size());
            for (Evento e : eventos) nomes.add(e.tipo());
            sd.eventos = nomes;
        }
        // The director returns the name of the flight pose, or null.
        String pose = VooDiretor.tick(P.dir, sd);
        String clip = null; int trans = 4;
        // The clip is then chosen in this priority: wall rebound (only with the body laid down),
        // acro, power hold, dash, spin, brake, ignition, hyper charge, hyper burst, and last the
        // director's flight pose.
        boolean deitado = P.k > .5 || P.rapido; // o clipe de parede só vale com o corpo deitado
        // Ascension shows the preparation clip until coil, then launches with the fist side. A
        // pião shows "abre" or the power clip. Other acros show their limb clip until u reaches
        // SAI_U, then fall through.
        String acClip = P.ac == null ? null : (asc ? (P.ac.t < P.ac.coil ? "voo.asc.prep" : (P.ac.punho == -1 ? "voo.asc.lanca_e" : "voo.asc.lanca_d"))
            : ("piao".equals(P.ac.tipo) ? ("abre".equals(membros) ? "voo.acro.abre" : "voo.acro.poder")
                : (uT < K.ACRO.SAI_U ? K.ACRO.CLIPE.get(membros) : null)));
        // escolha do clipe, por prioridade
        if (P.par != null && deitado) { clip = "voo.parede"; trans = K.PAREDE.TRANS; }
        else if (acClip != null) { clip = acClip; trans = asc ? (acClip.equals("voo.asc.prep") ? K.ASC.TRANS_PREP : ("voo.asc.prep".equals(P.clip) ? 2 : 3))
            : (P.clip != null && P.clip.startsWith("voo.acro.") ? 4 : transEntra(P.clip, acClip)); }
        else if (P.poder >= 0) { clip = "voo.acro.poder"; trans = 4; }
        else if (P.dash != null && P.dash.t < P.dash.dur * K.DASH.SAI_U && (P.dash.corte < 0 || P.dash.t <= P.dash.corte)) { clip = "voo.dash." + nomeDash(P.dash.lado); trans = K.DASH.TRANS; }
        else if (P.giro >= 0) { clip = "voo.giro"; trans = 2; }
        else if (P.freio >= 0) { clip = "voo.freio"; trans = 2; }
        else if (P.dir.ignClip != null && !P.dir.ignClip.isEmpty() && ("preparo".equals(P.fase)
                || ("boost".equals(P.fase) && P.ign >= 0 && P.ign <= K.IGNICAO_CLIPE + 2))) { clip = "voo.ign." + P.dir.ignClip; trans = 2; } // ignição
        else if (P.dir.hipClip != null && !P.dir.hipClip.isEmpty() && P.hipCarga >= 0 && !P.hiper
                && "boost".equals(P.fase)) { clip = "voo.hip." + P.dir.hipClip; trans = 2; } // carga da hiper
        else if (pose != null && P.hiper && P.hipEstouro >= 0 && P.hipEstouro <= K.HIPER.CLIPE && VooDiretor.VOLTA_DE.containsKey(pose))
            { clip = "voo.hip." + pose; trans = (int) clamp(Math.round(K.HIPER.TRANS_CARGA + varrida(bracosDe(P.clip), VooDiretor.POSES.get(pose)) / 60.0), K.HIPER.TRANS_CARGA, K.HIPER.TRANS_ESTALO_MAX); } // estouro da hiper
        else if (pose != null) { clip = "voo.p." + pose;
            // The outgoing clip decides how long the blend back to the flight pose takes.
            String de = P.clip != null ? P.clip : "";
            // saída de ignição ou de pose da hiper (fora a carga) é curta; a de ascensão é longa;
            // a dos demais clipes próprios depende da varredura
            boolean acro = de.startsWith("voo.ign.") || (de.startsWith("voo.hip.") && !de.startsWith("voo.hip.carga"));
            // Ignition and burst poses leave in 2 ticks. Ascension leaves in VOLTA ticks. Wall,
            // spin, brake, acro, charge and dash clips use transVolta, and a pose-to-pose change
            // uses the director's own transition.
            trans = acro ? 2
                : de.startsWith("voo.asc.") ? K.ASC.VOLTA
                : de.equals("voo.giro") || de.equals("voo.freio") || de.equals("voo.parede") || de.startsWith("voo.acro.") || de.startsWith("voo.hip.carga") || de.startsWith("voo.dash.") ? transVolta(de, pose, P.dir.humor) : P.dir.trans; }
        // State changes only when the clip name changes; keeping the same clip leaves clipDesde
        // and trans untouched.
        if (!Objects.equals(clip, P.clip)) {
            // voltando de um clipe próprio para a pose de voo: o diretor reexibe a pose
            if (pose != null && Objects.equals(clip, "voo.p." + pose)
                    && INTERRUPCAO.matcher(P.clip != null ? P.clip : "").find()) VooDiretor.reexibir(P.dir, trans);
            // o clipe anterior foi trocado antes de terminar a própria transição
            P.interrompida = P.clip != null && clip != null && (P.tick - P.clipDesde) < P.trans;
            // interrompida is computed before this line so it still uses the old clip's start and
            // transition.
            P.clip = clip; P.clipDesde = P.tick; P.trans = trans; }
        // Records the last tick with a "voo." clip, used by acabamento for six more ticks.
        if (P.clip != null && P.clip.startsWith("voo.")) P.vooAte = P.tick;
        return P;
    }
    /** Corta o floreio em curso se forçado ou se o trecho de eventos o corta. */
    private static void cortar(Estado P, List<Evento> trecho, boolean forca) {
        // Only a live, uncut flourish is affected; the events of the stretch decide the cut when
        // it is not forced.
        if (P.floreio != null && P.floreio.corte == null && (forca || VooAcro.cortaFloreio(trecho)))
            VooAcro.cortarPor(P.floreio, trecho);
    }
    /** Parâmetros da aura. */
    public record Ar(double s, double w, double pb, double g, double fl, int B, int SUP, int HIP, boolean rapido, double bank) {
        /**
         * Without HIP the aura is built with hiper off.
         */
        public Ar(double s, double w, double pb, double g, double fl, int B, int SUP, boolean rapido, double bank) {
            this(s, w, pb, g, fl, B, SUP, 0, rapido, bank);
        }
    }
    public static Ar ar(Estado P) {
        // q = 1 gives the values at the end of the last tick.
        return ar(P, 1.0);
    }
    /** Aura interpolada no quadro parcial. */
    public static Ar ar(Estado P, double parcial) {
        double q = parcial;
        // The gust is sampled at tick − 1 + q, so q = 1 matches the current tick; s and pb are not
        // interpolated.
        return new Ar(P.s, lerp(P.wAnt, P.w, q), P.pb, rajada(P.tick - 1 + q, P.semente), lerp(P.flAnt, P.fl, q),
            ("preparo".equals(P.fase) || "boost".equals(P.fase) ? 1 : 0),
            (P.sup ? 1 : 0), (P.hiper ? 1 : 0), P.rapido, lerp(P.bankAnt, P.bank, q));
    }
    /** Acrobacia no quadro; null sem acro. */
    public record AcroQuadro(String tipo, double u, int t, int dur, int lado, VooAcro.Rot rot) {}
    static AcroQuadro acroNoQuadro(Estado P, double parcial) {
        Ac A = P.ac;
        if (A == null) return null;
        // Progress at the partial frame, from (t − 1)/dur at q = 0 to t/dur at q = 1, clamped to
        // [0, 1].
        double u = clamp((A.t - 1 + parcial) / Math.max(1, A.dur), 0, 1);
        VooAcro.Rot rot = VooAcro.Rot.ZERO; // só as acros de tabela giram o corpo
        if (tabela(A.tipo) != null) {
            // A temporary Acro carries the table state and inheritance into the body rotation.
            VooAcro.Acro x = new VooAcro.Acro(A.tipo, A.t, A.dur, A.lado);
            x.herda = A.herda;
            rot = VooAcro.rotacao(x, u, A.t - 1 + parcial);
        }
        return new AcroQuadro(A.tipo, u, A.t, A.dur, A.lado, rot);
    }
    /** Tudo que a entidade precisa num quadro. */
    public record Amostra(double k, double pitch, double roll, double bank, double giro,
        double cam, String clip, double clipT, int trans, boolean interrompida, VooDiretor.Molang molang,
        VooDiretor.Cabeca cabeca, boolean acabamento, double vel, double acel, double barreira,
        AcroQuadro acro, int asc, double floreio, double floreioVel, double[] floreioDesloc,
        double floreioCabeca, VooAcro.Rot dash) {
        /**
         * The form without the dash rotation leaves it null.
         */
        public Amostra(double k, double pitch, double roll, double bank, double giro,
                double cam, String clip, double clipT, int trans, boolean interrompida, VooDiretor.Molang molang,
                VooDiretor.Cabeca cabeca, boolean acabamento, double vel, double acel, double barreira,
                AcroQuadro acro, int asc, double floreio, double floreioVel, double[] floreioDesloc, double floreioCabeca) {
            this(k, pitch, roll, bank, giro, cam, clip, clipT, trans, interrompida, molang, cabeca, acabamento,
                 vel, acel, barreira, acro, asc, floreio, floreioVel, floreioDesloc, floreioCabeca, null);
        }
    }
    public static Amostra amostra(Estado P, double q, double pitchVista) {
        // Without a visible bank override, the director gets the interpolated bank.
        return amostra(P, q, pitchVista, null);
    }
    /** Amostra interpolada no quadro parcial q; cam = inclinação pelo bank mais o balanço do giro. */
    public static Amostra amostra(Estado P, double q, double pitchVista, Double bankVisivel) {
        // k is eased with ss after interpolation, so the lean starts and ends softly.
        double k = ss(lerp(P.kAnt, P.k, q));
        double bank = lerp(P.bankAnt, P.bank, q);
        double giro = 0;
        // Recomputes the spin angle at the partial frame; at q = 1 it equals the angle stored by
        // tick.
        if (P.giro >= 0) giro = P.giroLado * 360 * ss((P.giro - 1 + q) / K.GIRO_TICKS);
        // Bank 20 gives a camera tilt of 3.6 and the tilt stops at ±8; the spin sway peaks at ±4
        // halfway through the spin.
        double cam = clamp(bank * K.CAM_BANK, -K.CAM_MAX, K.CAM_MAX)
            + (P.giro >= 0 ? P.giroLado * K.CAM_GIRO * StrictMath.sin(Math.PI * (P.giro - 1 + q) / K.GIRO_TICKS) : 0);
        VooDiretor.Molang mol = VooDiretor.molang(P.dir, q, bankVisivel != null ? bankVisivel : bank);
        double[] fr = P.floreio != null ? VooAcro.floreioRoll(P.floreio, q) : new double[] {0, 0};
        double[] fd = P.floreio != null ? VooAcro.floreioDesloc(P.floreio, q) : new double[] {0, 0};
        // The eye close blends across the frame like the other springs.
        double ff = lerp(P.flFechaAnt, P.flFecha, q);
        // peso da cabeça do floreio pela velocidade de roll
        double hf = P.floreio != null ? ss(Math.abs(fr[1]) / K.FLOREIO.CABECA_V) : 0;
        // The flourish can only add eye closing, never open eyes the director closed; full closing
        // gives at most FECHA.
        if (ff > 0) mol = mol.comFecha(Math.max(mol.fecha(), K.FLOREIO.FECHA * ff));
        VooDiretor.Cabeca cab = VooDiretor.cabeca(P.dir, q);
        // Full head weight at a roll speed of CABECA_V removes the director's head motion
        // entirely.
        if (hf > 0) cab = cab.vezes(1 - hf); // o roll do floreio reduz a cabeça do diretor
        // Director speed and acceleration are blended across the frame like the pose's own values.
        double vel = P.dir.v.velAnt + (P.dir.v.vel - P.dir.v.velAnt) * q;
        double acel = P.dir.v.acelAnt + (P.dir.v.acel - P.dir.v.acelAnt) * q;
        // Roll is bank plus spin and pitch fades with k. clipT counts the time since the clip
        // change in units of 20 ticks. acabamento stays true for six ticks after the last "voo."
        // clip.
        return new Amostra(k, pitchVista * k, bank + giro, bank, giro, cam, P.clip, (P.tick - P.clipDesde + q) / 20.0,
            P.trans, P.interrompida, mol, cab,
            (P.clip != null && P.clip.startsWith("voo.")) || (P.tick - P.vooAte <= 6),
            vel, acel, mol.barreira(), acroNoQuadro(P, q), (P.ac != null && "ascensao".equals(P.ac.tipo)) ? 1 : 0,
            fr[0], fr[1], fd, hf, P.dash != null ? VooAcro.dashRot(P.dash, q) : null);
    }
    /** Parâmetros do rastro Cometa. */
    public record Cometa(double L, double largura, double subida, double avanco, double fluxo,
                         double quadros, double brasaRisco, double brasaVel, double clarao, double tam) {}
    public static Cometa cometa(Ar a, String vista) {
        // sf runs from 0 at s = .45 to 1 at s = 1.15.
        double sf = ss2(K.COMETA.V[0], K.COMETA.V[1], a.s());
        boolean tras = "tras".equals(vista);       // vista de trás encurta o rastro
        // At full speed in boost, L = 1 + .3 + .2 = 1.5 plus up to .1·g·w; it is capped at 1.6, or
        // 1.8 in hiper.
        double L = Math.min(K.COMETA.MAX + K.COMETA.MAX_HIPER * a.HIP(),
            1 + K.COMETA.ESTICA_V * sf + K.COMETA.ESTICA_BOOST * a.B() + K.COMETA.ESTICA_SUPER * a.SUP()
            + K.COMETA.ESTICA_HIPER * a.HIP() + K.COMETA.ESTICA_RAJADA * a.g() * a.w());
        // Keeps a quarter of the stretch, so L = 1.5 becomes 1.125.
        if (tras) L = 1 + (L - 1) * 0.25;
        // Width shrinks as 1/√L, so L = 1.5 gives about .816 before the flash boost; flash and
        // size take the larger of the flash and the boost gust.
        return new Cometa(
            L,
            StrictMath.pow(L, -0.5) * (1 + 0.06 * a.fl()),
            K.COMETA.SUBIDA * (1 - K.COMETA.SUBIDA_CORTE * sf),
            K.COMETA.AVANCO_BOOST * a.B() + K.COMETA.AVANCO_SUPER * a.SUP() + K.COMETA.AVANCO_HIPER * a.HIP(),
            1 + K.COMETA.FLUXO_V * sf + K.COMETA.FLUXO_SUPER * a.SUP() + K.COMETA.FLUXO_HIPER * a.HIP(),
            1 + K.COMETA.QUADROS_V * sf,
            1 + K.COMETA.BRASA_RISCO * sf, 1 + K.COMETA.BRASA_VEL * sf,
            Math.max(0.6 * a.fl(), 0.12 * a.g() * a.w() * a.B()),
            0.08 * a.fl() + 0.025 * a.g() * a.w() * a.B()
        );
    }
}
