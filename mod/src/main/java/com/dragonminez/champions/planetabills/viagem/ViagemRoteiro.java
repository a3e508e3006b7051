/*
 * Holds the scripted timeline for a three-phase journey cutscene. It combines fixed second marks
 * with pure functions that turn the phase clock t (seconds) or a fraction u into camera placement,
 * overlay amounts and triggers, plus dialogue keys, timed sound cues and a music start offset.
 * Every member is static and stateless, so callers poll it each frame with the current phase and
 * time. Curves come from the smoothstep ss, the blend lerp and the rise-and-decay pulse soco.
 * Camera points are built in a yaw-aligned local frame (Quadro) so one script fits any origin and
 * facing, and the curta flag selects the shorter arrival timing throughout.
 */
package com.dragonminez.champions.planetabills.viagem;

import java.util.ArrayList;
import java.util.List;

public final class ViagemRoteiro {

    /**
     * Second marks of the PARTIDA phase in rising order; T_SEGURA and T_BATE bound the camera
     * shots, and T_BATE and T_PARTE anchor the exit shake and zoom pulses.
     */
    public static final double T_WHIS = 0.7;

    public static final double T_SEGURA = 2.7;

    public static final double T_GESTO = 3.25;

    public static final double T_BATE = 3.8;

    public static final double T_PARTE = 4.6;

    public static final double COBRE = 0.28;

    public static final double C_ABRE = 0.4;

    /**
     * Long CHEGADA marks in seconds; C_POUSA is when chegou turns true on the long route and where
     * the landing shake pulse starts.
     */
    public static final double C_POUSA = 1.25;

    public static final double C_CORTE = 3.2;

    public static final double C_ADEUS = 5.5;

    public static final double C_SOLTA = 5.7;

    public static final double C_FIM = 6.4;

    /**
     * Short-route counterparts of C_CORTE to C_FIM; the chegada* helpers below pick between the
     * two sets by the curta flag.
     */
    public static final double CC_CORTE = 0.3;

    public static final double CC_ADEUS = 2.1;

    public static final double CC_SOLTA = 2.3;

    public static final double CC_FIM = 3.0;

    public static final double DESISTE_ATE = 3.8;

    /**
     * Added by WhisNpcNaViagem.prazoS as an allowance in the hide deadline.
     */
    public static final double SEGURA_MAX = 8.0;

    public static double chegadaFim(boolean curta) {
        return curta ? CC_FIM : C_FIM;
    }

    public static double chegadaCorte(boolean curta) {
        return curta ? CC_CORTE : C_CORTE;
    }

    public static double chegadaAdeus(boolean curta) {
        return curta ? CC_ADEUS : C_ADEUS;
    }

    public static double chegadaSolta(boolean curta) {
        return curta ? CC_SOLTA : C_SOLTA;
    }

    /**
     * Three half-open [start, end) windows over u, ascending and non-overlapping; vento returns
     * the index of the window containing u.
     */
    public static final double[][] VENTOS = {
            {0.13, 0.34},
            {0.45, 0.60},
            {0.70, 0.87}
    };
    /**
     * u windows for the two interlude shots of the CORRENTE camera (11 and 12); FREIO is where
     * shot 13 begins.
     */
    public static final double[] RESPIRO_PERFIL = {0.345, 0.445};
    public static final double[] RESPIRO_ABERTO = {0.605, 0.695};
    public static final double FREIO = 0.88;

    public static final double WHIS_F = 0.92;
    public static final double WHIS_D = 0.46;

    public static final double LUZ_F = 0.50;
    public static final double LUZ_D = 0.22;

    private ViagemRoteiro() {
    }

    /**
     * Converts seconds to steps at 20 per second, rounding to nearest: ticks(0.7) = 14,
     * ticks(3.25) = 65.
     */
    public static long ticks(double s) {
        return Math.round(s * 20.0);
    }

    /**
     * Linear scan; values in the gaps or outside every window give -1, so u = 0.5 gives 1 but u =
     * 0.40 gives -1.
     */
    public static int vento(double u) {
        for (int i = 0; i < VENTOS.length; i++) {
            if (u >= VENTOS[i][0] && u < VENTOS[i][1]) return i;
        }
        return -1;
    }

    /**
     * Holds 200 until t = 2.15, then eases to 0 by t = 2.85; at t = 2.5 the ease is 0.5, giving
     * 100.
     */
    public static double whisGiro(double t) {
        return 200.0 * (1.0 - ss(2.1500000000000004, 2.85, t));
    }

    /**
     * Smoothstep: x is mapped to [0,1] between a and b, clamped, then shaped by f²(3 − 2f) so the
     * slope is zero at both ends; ss(0, 1, 0.25) = 0.0625 · 2.5 = 0.15625. When a equals b it
     * becomes a hard step instead of dividing by zero, and a > b yields a falling curve.
     */
    public static double ss(double a, double b, double x) {
        if (b == a) return x < a ? 0.0 : 1.0;
        double f = Math.max(0.0, Math.min(1.0, (x - a) / (b - a)));
        return f * f * (3.0 - 2.0 * f);
    }

    /**
     * Unclamped, so f outside [0,1] extrapolates past a or b.
     */
    public static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    /**
     * Pulse starting at t0: zero before it, linear rise to 1 over subida seconds, then exponential
     * decay with time constant queda. With t0 = 3.8, subida 0.04 and queda 0.30, at t = 4.14 the
     * exponent is −1, giving about 0.37.
     */
    public static double soco(double t, double t0, double subida, double queda) {
        double dt = t - t0;
        if (dt < 0.0) return 0.0;
        if (dt < subida) return dt / subida;
        return Math.exp(-(dt - subida) / queda);
    }

    /**
     * Local frame from an origin and a yaw in degrees: (fx, fz) is the horizontal forward unit
     * vector and (rx, rz) the perpendicular side vector, so scripts give offsets as forward, side
     * and up; yaw 0 gives forward (0, 1) and side (−1, 0).
     */
    public static final class Quadro {
        public final double ox;
        public final double oy;
        public final double oz;
        public final double fx;
        public final double fz;
        public final double rx;
        public final double rz;

        public Quadro(double ox, double oy, double oz, float yawBase) {
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            double y = Math.toRadians(yawBase);
            this.fx = -Math.sin(y);
            this.fz = Math.cos(y);
            this.rx = -fz;
            this.rz = fx;
        }

        /**
         * Allocates a new array on each call; the overload below writes into a caller-supplied
         * array of length at least 3 instead.
         */
        public double[] p(double frente, double lado, double acima) {
            return new double[]{
                    ox + fx * frente + rx * lado,
                    oy + acima,
                    oz + fz * frente + rz * lado
            };
        }

        public void p(double frente, double lado, double acima, double[] out) {
            out[0] = ox + fx * frente + rx * lado;
            out[1] = oy + acima;
            out[2] = oz + fz * frente + rz * lado;
        }
    }

    /**
     * FIM makes camera return null and drives barras and clarao to 0.
     */
    public enum Fase { PARTIDA, CORRENTE, CHEGADA, FIM }

    /**
     * Returns {offset x, y, z, target x, y, z, zoom, shot id, fade, shake}, or null for FIM.
     */
    public static double[] camera(Fase fase, double t, double u, boolean curta,
                                  boolean tesouraCruzada, Quadro q,
                                  double baseCorrenteAltura, double baseCorrenteRecuo,
                                  boolean acessibilidade) {

        // Each non-FIM branch assigns both arrays and plano; the default branch returns before
        // they are read.
        double[] outOffset;
        double[] outAlvo;
        // Defaults are zoom 1, fade 1 and no shake; branches override only what they animate.
        double pano = 1.0;
        double tremor = 0.0;
        double fade = 1.0;
        int plano;

        switch (fase) {
            case PARTIDA -> {
                // PARTIDA picks one of three shots by t: shot 1 before T_SEGURA, shot 2 until
                // T_BATE, shot 3 after that.
                if (t < T_SEGURA) {

                    double f = ss(0.0, T_SEGURA, t);
                    // The target height eases from 9 down to 1.45 between 0.2 s and 1.3 s, while
                    // the camera position eases over the whole shot.
                    double vista = ss(0.20, 1.3, t);
                    outOffset = q.p(lerp(2.9, 2.3, f),
                            lerp(-4.9, -4.2, f),
                            lerp(0.6, 1.0, f));
                    outAlvo = q.p(0.45, 0.2, lerp(9.0, 1.45, vista));
                    pano = lerp(1.10, 1.00, f);
                    plano = 1;
                    // Only this first shot fades in, over the first 0.35 s; later shots keep the
                    // default of 1.
                    fade = ss(0.0, 0.35, t);
                } else if (t < T_BATE) {

                    double f = ss(T_SEGURA, T_BATE, t);
                    outOffset = q.p(lerp(-2.6, -2.2, f),
                            lerp(2.9, 2.5, f),
                            lerp(2.1, 1.95, f));
                    outAlvo = q.p(0.55, 0.25, 1.35);
                    pano = lerp(0.98, 0.93, f);
                    plano = 2;
                } else {

                    // f starts at 4.1 s, so shot 3 holds still from T_BATE until then; squaring f
                    // makes the target climb from 1.2 to 11 slowly at first.
                    double f = ss(4.1, 4.8, t);
                    outOffset = q.p(0.9, 5.2, 0.4);
                    outAlvo = q.p(0.5, 0.22, lerp(1.2, 11.0, f * f));
                    // With accessibility the zoom kick at T_PARTE is dropped, leaving a flat 1.06.
                    pano = 1.06 + (acessibilidade ? 0.0 : 0.10 * soco(t, T_PARTE, 0.05, 0.25));
                    plano = 3;

                    // The ternary covers the whole sum, a 0.5 pulse at T_BATE plus a 0.9 pulse at
                    // T_PARTE, so accessibility zeroes both.
                    tremor = acessibilidade ? 0.0 : 0.5 * soco(t, T_BATE, 0.04, 0.30)
                            + 0.9 * soco(t, T_PARTE, 0.04, 0.40);
                }
            }
            case CORRENTE -> {

                // Shot choice here reads u, not t. The interlude windows apply only on the long
                // route without accessibility: u in RESPIRO_PERFIL gives 1, in RESPIRO_ABERTO
                // gives 2, anything else 0.
                int planoAbertura = (curta || acessibilidade) ? 0
                        : u >= RESPIRO_PERFIL[0] && u < RESPIRO_PERFIL[1] ? 1
                        : u >= RESPIRO_ABERTO[0] && u < RESPIRO_ABERTO[1] ? 2 : 0;
                if (planoAbertura == 1) {

                    double f = ss(RESPIRO_PERFIL[0], RESPIRO_PERFIL[1], u);
                    // Orbit angle eases from 78° to 28°; at u = 0.395, f = 0.5 and the angle is
                    // 53°.
                    double volta = Math.toRadians(lerp(78.0, 28.0, f));
                    // baseCorrenteAltura goes into the side argument and baseCorrenteRecuo into
                    // the up argument of q.p.
                    outOffset = q.p(Math.cos(volta) * 4.6 + 0.40,
                            baseCorrenteAltura - Math.sin(volta) * 4.6,
                            baseCorrenteRecuo + lerp(1.0, 1.35, f));
                    outAlvo = q.p(0.45, baseCorrenteAltura + 0.20,
                            baseCorrenteRecuo + 1.15);
                    pano = 0.98;
                    plano = 11;
                } else if (planoAbertura == 2) {

                    double f = ss(RESPIRO_ABERTO[0], RESPIRO_ABERTO[1], u);
                    outOffset = q.p(lerp(-34.0, -26.0, f),
                            lerp(21.0, 17.0, f),
                            lerp(15.0, 12.0, f));
                    outAlvo = q.p(22.0, baseCorrenteAltura * 0.6,
                            baseCorrenteRecuo * 0.6 + 0.5);
                    pano = 1.00;
                    plano = 12;
                } else if (u >= FREIO && !curta) {

                    double f = ss(FREIO, 1.0, u);
                    outOffset = q.p(lerp(-4.6, -3.3, f),
                            baseCorrenteAltura * 0.8 - 0.9,
                            baseCorrenteRecuo * 0.8 + lerp(1.9, 1.6, f));
                    outAlvo = q.p(40.0, baseCorrenteAltura * 0.2,
                            baseCorrenteRecuo * 0.2 + lerp(1.0, -0.5, f));
                    pano = lerp(1.16, 0.98, f);
                    plano = 13;
                    tremor = acessibilidade ? 0.0 : 0.10 + 0.25 * f;
                } else {

                    // Default shot 10: the camera pulls back over u 0 to 0.06 and the zoom settles
                    // over 0 to 0.10, while shake starts at 0.45 and eases to a 0.10 floor by u =
                    // 0.05.
                    double f = ss(0.0, 0.06, u);
                    outOffset = q.p(lerp(-4.2, -6.4, f),
                            baseCorrenteAltura * 0.5 - 1.7,
                            baseCorrenteRecuo * 0.5 + lerp(1.9, 2.4, f));
                    outAlvo = q.p(34.0, baseCorrenteAltura * 0.25 + 0.7,
                            baseCorrenteRecuo * 0.25 + 0.5);
                    pano = acessibilidade ? 1.06 : lerp(1.26, 1.14, ss(0.0, 0.10, u));
                    plano = 10;

                    tremor = acessibilidade ? 0.0 : 0.10 + 0.35 * (1.0 - ss(0.0, 0.05, u));
                }
            }
            case CHEGADA -> {
                // abre is the cut time, 3.2 s on the long route and 0.3 s on the short one.
                double abre = chegadaCorte(curta);
                double solta = chegadaSolta(curta);
                double fim = chegadaFim(curta);
                // The short route skips shot 21 entirely, even before abre.
                if (t < abre && !curta) {

                    // sobe lowers the target from 7.5 to 2.2 before C_POUSA; vista then eases the
                    // camera in from C_POUSA to the cut.
                    double sobe = ss(0.0, C_POUSA, t);
                    double vista = ss(C_POUSA, abre, t);
                    outOffset = q.p(lerp(-19.0, -15.5, vista),
                            lerp(9.5, 8.0, vista),
                            lerp(11.5, 9.5, vista));
                    outAlvo = q.p(0.5, 0.22, lerp(7.5, 2.2, sobe));
                    pano = 1.12;
                    plano = 21;
                    tremor = acessibilidade ? 0.0 : 0.60 * soco(t, C_POUSA, 0.04, 0.30);
                } else {

                    double f = ss(abre, solta, t);
                    outOffset = q.p(lerp(4.3, 3.7, f),
                            lerp(-2.3, -1.9, f),
                            lerp(1.05, 1.20, f));
                    outAlvo = q.p(0.45, 0.2, 1.3);
                    pano = lerp(0.98, 0.94, f);
                    plano = 22;
                    // fade falls from 1 to 0 between solta and 0.05 s before fim: 5.7 to 6.35 s
                    // long, 2.3 to 2.95 s short, so it reaches 0 before the phase ends.
                    fade = 1.0 - ss(solta, fim - 0.05, t);
                    // Only the short route shakes in this shot, with a pulse from t = 0.
                    tremor = curta && !acessibilidade ? 0.5 * soco(t, 0.0, 0.04, 0.30) : 0.0;
                }
            }
            default -> {
                return null;
            }
        }

        // The shot id travels as a double in slot 7.
        return new double[]{outOffset[0], outOffset[1], outOffset[2],
                outAlvo[0], outAlvo[1], outAlvo[2],
                pano, plano, fade, tremor};
    }

    /**
     * The short route counts as arrived from its first frame; the long one counts from C_POUSA.
     */
    public static boolean chegou(double t, boolean curta) {
        return curta || t >= C_POUSA;
    }

    /**
     * Product of two eases: rises over 1.4–1.75 s, falls over 2.85–3.15 s; always 0 on the short
     * route.
     */
    public static double letreiroChegada(double t, boolean curta) {
        if (curta) return 0.0;
        return ss(1.4, 1.75, t)
                * (1.0 - ss(2.85, 3.1500000000000004, t));
    }

    /**
     * Rises between 0.5 and 1.0 of u and falls between 3.2 and 3.9; 0 when curta.
     */
    public static double cartaoCorrente(double u, boolean curta) {
        if (curta) return 0.0;
        return ss(0.50, 1.0, u) * (1.0 - ss(3.2, 3.9, u));
    }

    /**
     * Returns 0..1: eases in over 0.1–0.6 s of PARTIDA, stays full through CORRENTE, and eases out
     * in CHEGADA from solta to 0.1 s before fim.
     */
    public static double barras(Fase fase, double t, boolean curta) {
        return switch (fase) {
            case PARTIDA -> ss(0.1, 0.6, t);
            case CORRENTE -> 1.0;
            case CHEGADA -> 1.0 - ss(chegadaSolta(curta), chegadaFim(curta) - 0.1, t);
            case FIM -> 0.0;
        };
    }

    /**
     * Peaks at 0.85. CORRENTE takes the larger of a fade-out over t 0.05–0.55 and a ramp over u
     * 0.972–1.0, so the flash covers both ends of that phase.
     */
    public static double clarao(Fase fase, double t, double u, boolean curta) {
        return switch (fase) {
            case PARTIDA -> 0.85 * ss(4.4799999999999995, T_PARTE, t);
            case CORRENTE -> 0.85 * Math.max(1.0 - ss(0.05, 0.55, t), ss(0.972, 1.0, u));
            case CHEGADA -> 0.85 * (1.0 - ss(0.0, curta ? 0.45 : 0.40, t));
            case FIM -> 0.0;
        };
    }

    /**
     * t0 and dur are seconds; the partida and chegada lines set s0 to −1, while the corrente lines
     * set t0 to 0 and a fraction as s0.
     */
    public record Fala(String chave, double t0, double dur, double s0) {
    }

    /**
     * Prefix shared by every Fala key.
     */
    public static final String K = "viagembills.";

    public static Fala falaPartida(boolean volta, boolean primeira, int ida) {
        if (volta) return new Fala(K + "fala.volta.partida", 1.0, 2.6, -1.0);
        if (primeira) return new Fala(K + "fala.ida.partida", 1.0, 2.6, -1.0);
        // floorMod keeps the variant in 1..3 for any ida, negatives included: ida 4 gives 2, ida
        // −1 gives 3.
        return new Fala(K + "fala.ida.de_novo." + (1 + Math.floorMod(ida, 3)), 1.0, 2.6, -1.0);
    }

    public static List<Fala> falasCorrente(boolean volta, boolean firstTourTime,
                                           boolean curta, int ida) {
        List<Fala> out = new ArrayList<>();
        // Return trips get a single line, with ida choosing among three variants.
        if (volta) {
            out.add(new Fala(K + "fala.volta.meio." + (1 + Math.floorMod(ida, 3)),
                    0.0, 4.0, 0.36));
            return out;
        }
        if (firstTourTime) {
            out.add(new Fala(K + "fala.ida.longe", 0.0, 4.2, 0.02));
            // Added only on the short route, so a first trip yields four lines when long and five
            // when short.
            if (curta) out.add(new Fala(K + "fala.ida.correntes", 0.0, 4.4, 0.105));
            out.add(new Fala(K + "fala.ida.soltar", 0.0, 4.2, 0.355));
            out.add(new Fala(K + "fala.ida.galaxias", 0.0, 4.2, 0.610));
            out.add(new Fala(K + "fala.ida.perto", 0.0, 3.8, 0.885));
        } else {
            // The variant advances once every three trips and cycles through four: ida 0–2 give 1,
            // 3–5 give 2, and 12 wraps back to 1.
            out.add(new Fala(K + "fala.ida.meio." + (1 + Math.floorMod(ida / 3, 4)),
                    0.0, 4.0, 0.36));
        }
        return out;
    }

    public static Fala falaChegada(boolean volta, boolean curta) {
        // Starts 0.2 s after the cut and ends 0.1 s after chegadaAdeus: on the long route it
        // starts at 3.4 s for 2.2 s, on the short route at 0.5 s for 1.7 s.
        double abre = chegadaCorte(curta) + 0.2;
        return new Fala(volta ? K + "fala.volta.chegada" : K + "fala.ida.chegada",
                abre, chegadaAdeus(curta) - abre + 0.1, -1.0);
    }

    /**
     * t is the cue time in seconds within its phase; the other fields are carried as given.
     */
    public record Som(String id, double t, double volume, double tom) {
    }

    public static final Som[] SONS_PARTIDA = {
            new Som("dragonminez:invocacao_sfx_pilar", 0.0, 0.80, 1.15),
            new Som("dragonminez:invocacao_sfx_corpo_luz", 0.7, 0.70, 1.20),
            new Som("dragonminez:aura_start", T_SEGURA, 0.45, 1.25),
            new Som("dragonminez:staff_spin", T_GESTO, 0.55, 0.90),
            new Som("dragonminez:staff_slam", T_BATE, 0.90, 0.85),
            new Som("dragonminez:invocacao_sfx_pulso", 3.82, 0.80, 1.10),
            new Som("dragonminez:invocacao_sfx_dispersao_subida", 4.25, 0.95, 1.00),
            new Som("dragonminez:champions_dash_comet", T_PARTE, 0.90, 0.80)
    };

    public static final Som[] SONS_CORRENTE = {
            new Som("dragonminez:champions_explosion_pop", 0.02, 0.75, 0.70),
            new Som("dragonminez:champions_fall_whoosh", 0.10, 0.80, 0.80)
    };

    public static final Som[] SONS_CHEGADA = {
            new Som("dragonminez:champions_dash_comet", 0.0, 0.80, 1.10),
            new Som("dragonminez:invocacao_sfx_pilar", 0.15, 0.75, 1.30),
            new Som("dragonminez:saga_motor.palco_chegada", C_POUSA, 0.90, 1.00),
            new Som("dragonminez:invocacao_sfx_pulso", 1.27, 0.70, 1.15),
            new Som("dragonminez:invocacao_sfx_corpo_luz", C_ADEUS, 0.60, 1.35)
    };

    public static final Som[] SONS_CHEGADA_CURTA = {
            new Som("dragonminez:saga_motor.palco_chegada", 0.0, 0.90, 1.00),
            new Som("dragonminez:invocacao_sfx_pulso", 0.04, 0.70, 1.15),
            new Som("dragonminez:invocacao_sfx_corpo_luz", CC_ADEUS, 0.60, 1.35)
    };

    /**
     * Standalone cues with t = 0, not tied to a phase timeline.
     */
    public static final Som SOM_PEGA = new Som("dragonminez:champions_zanzoken_tight", 0.0, 0.45, 1.50);
    public static final Som SOM_IMPULSO = new Som("dragonminez:turbo_loop", 0.0, 0.35, 1.30);
    public static final Som SOM_PASSA = new Som("dragonminez:champions_fall_whoosh", 0.0, 0.50, 1.35);
    public static final Som SOM_ENCURTA = new Som("dragonminez:champions_dash_comet", 0.0, 0.80, 1.20);

    public static final String FAIXA_PADRAO = "dragonminez:cutscene.saga15_s29";
    public static final double MUSICA_APICE = 71.0;
    public static final double MUSICA_FIM = 91.0;

    /**
     * Start offset into the default track, in seconds: the apex at 71 s minus the time already
     * spent, clamped to 0..60. For example, viagemT 20 gives 71 − 21.25 = 49.75, viagemT 5 gives
     * 64.75, clamped to 60, and any other track starts at 0.
     */
    public static double musicaDe(String key, double viagemT) {
        if (!FAIXA_PADRAO.equals(key)) return 0.0;
        return Math.max(0.0, Math.min(60.0, MUSICA_APICE - (viagemT + C_POUSA)));
    }

    /**
     * Collects each distinct id once, in first-seen order, across the four cue arrays and the four
     * single cues.
     */
    public static List<String> todosOsSons() {
        List<String> out = new ArrayList<>();
        for (Som[] grupo : new Som[][]{SONS_PARTIDA, SONS_CORRENTE, SONS_CHEGADA, SONS_CHEGADA_CURTA}) {
            for (Som s : grupo) if (!out.contains(s.id())) out.add(s.id());
        }
        for (Som s : new Som[]{SOM_PEGA, SOM_IMPULSO, SOM_PASSA, SOM_ENCURTA}) {
            if (!out.contains(s.id())) out.add(s.id());
        }
        return out;
    }

    /**
     * Seven ascending fractions between 0.08 and 0.93.
     */
    public static final double[] PASSAGENS = {
            0.080, 0.240, 0.410, 0.530, 0.660, 0.790, 0.930
    };
}
