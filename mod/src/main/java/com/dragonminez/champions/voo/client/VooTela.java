/*
 * Builds screen-space speed lines for flight as radial strokes running from the edge of a central
 * exclusion ellipse to the screen border. `novo` creates the per-flight state. `tick` advances it
 * once per game tick from the signals and velocity: it eases an intensity envelope toward a level
 * target, spawns timed waves for events, and cuts them on landing-type events. `amostra`
 * interpolates that state at a partial tick for a camera and returns strokes plus an optional
 * hyperspeed vignette, or null. `malha` turns a sample into flat x,y,r,g,b,a vertex buffers for
 * additive and normal blending.
 */
package com.dragonminez.champions.voo.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Telas de velocidade (speed lines) como esculturas ANALÍTICAS em espaço de tela:
 * um segmento radial por traço, recortado da elipse central (excluída) até a borda da
 * tela (reta ∩ retângulo do aspecto).
 */
public final class VooTela {
    static final double TAU = 6.283185307179586;

    private VooTela() {}

    /**
     * Tuning constants. Some pairs are {base, slope} combined as base + slope*k (RITMO, ALFA);
     * others are {min, max} ranges picked per stroke with h32 (VIDA, COMP, LARG).
     */
    public static final class K {
        private K() {}

        /** Alvo do envelope por nível: 0 (sem tela) → 3 (hiper). */
        public static final double[] NIVEL = {0.0, 0.42, 0.68, 1.00};
        /** Velocidade de subida/descida do controle. */
        public static final double W_SOBE = 0.45, W_DESCE = 0.16;
        /** Velocidade de descida no corte. */
        public static final double W_CORTE = 0.75;
        /** Velocidade da vinheta de hipervelocidade (sobe, desce). */
        public static final double[] W_HK = {0.30, 0.18};
        /** Riscos base. */
        public static final int N = 48;
        /**
         * A base stroke lights when DENS*k exceeds its hash, over a ramp GATE wide; at k=1 with
         * hash 0.65, on = (0.70-0.65)/0.10 = 0.5.
         */
        public static final double DENS = 0.70, GATE = 0.10;
        /**
         * VIDA is the range of a stroke's cycle length in tau units. The tau rate is r = RITMO[0]
         * + RITMO[1]*k, so at k=1 the strokes run 1.9 times faster.
         */
        public static final double[] VIDA = {5.0, 8.0}, RITMO = {1.0, 0.9};
        /**
         * The head position along the band is Q0 + (1+len+0.05-Q0)*u^ACEL, so strokes start slowly
         * and accelerate outward.
         */
        public static final double ACEL = 1.5, Q0 = 0.10;
        public static final double[] COMP = {0.30, 0.58}, LARG = {0.0034, 0.0070}, ALFA = {0.24, 0.30};
        /** Suavização do nascimento (vida) e da cauda (posição). */
        public static final double NASCE = 0.22, PENA = 0.14;
        /** Quanto da cor da câmera tinge os riscos. */
        public static final double TINTA = 0.22;
        /** Piso do envelope e alfa mínimo de um risco. */
        public static final double PISO = 0.010, ALFA_MIN = 0.003;
        /** Ciclos da carga HIPER_PREPARO (inspiração). */
        public static final int CARGA = 3;
        /**
         * During the HIPER_PREPARO charge, [0] scales the tau rate and [1] scales the envelope
         * target.
         */
        public static final double[] INSPIRA = {0.30, 0.55};

        /** Elipse central excluída: (centro y, semi-eixo x máx., semi-eixo y, semi-eixo x por aspecto). */
        public static final double[] ELIPSE = {-0.12, 0.98, 0.62, 0.60};
        /**
         * Limits of the vanishing point: tanh keeps |vx| below 0.30 and |vy| below 0.20.
         */
        public static final double[] VP = {0.30, 0.20};
        /** Fade pelo alinhamento entre a direção do voo e a câmera. */
        public static final double[] FRENTE = {0.25, 0.60};

        /** Ondas pontuais por tipo de evento. */
        public static final Map<String, OndaDef> ONDAS;

        /**
         * Setores de tela por lado do DASH: {ângulo médio, meia-abertura}.
         * NULL = esfera cheia.
         */
        static final double[][] DASH_SETOR = {
                null, null,
                {0.0, 1.3},
                {Math.PI, 1.3},
                {-Math.PI / 2, 1.3},
                {Math.PI / 2, 1.3},
        };
        /** Riscos por onda de setor. */
        public static final int DASH_N_SETOR = 9;

        /** Intervalo mínimo (ticks) para reacender a onda VOLTA. */
        public static final double ONDA_RECARGA = 14.0;
        /**
         * Per-tick exponential fade rates for waves after a cut and after their own end tick; one
         * tick after a cut a wave keeps e^-1.4, about 25%.
         */
        public static final double W_ONDA_CORTE = 1.4, W_ONDA_HIPER = 2.0;
        /** Alfa máximo da vinheta de hipervelocidade. */
        public static final double VINHETA_ALFA = 0.26;
        /** Anéis da vinheta: {raio, alfa relativo}. */
        public static final double[][] VINHETA_ANEIS = {
                {1.45, 0.00}, {1.85, 0.40}, {2.60, 1.00}, {3.40, 1.00},
        };
        /**
         * Dark base color of the vignette, moved 14% toward the camera color by VINHETA_TINTA.
         */
        public static final double[] VINHETA_ESCURO = {0.020, 0.025, 0.050};
        public static final double VINHETA_TINTA = 0.14;

        static {
            // Argument order is n, alfa, larg, dur, atraso, comp, ease, q0, entra. HIPER_PREPARO
            // and DASH_TRAS are the inward-moving waves that start beyond the border (q0 1.05);
            // the map is wrapped read-only after filling.
            Map<String, OndaDef> m = new LinkedHashMap<>();
            m.put("IGNICAO", new OndaDef(20, 0.62, 1.35, 6.0, 0.8, new double[]{0.45, 0.80}, 2.4, 0.00, false));
            m.put("BARREIRA", new OndaDef(22, 0.60, 1.45, 6.5, 0.8, new double[]{0.50, 0.85}, 2.4, 0.00, false));
            m.put("VOLTA", new OndaDef(12, 0.40, 1.20, 5.0, 0.6, new double[]{0.40, 0.70}, 2.4, 0.00, false));
            m.put("HIPER", new OndaDef(30, 0.85, 1.80, 7.0, 1.0, new double[]{0.55, 0.95}, 2.6, -0.05, false));
            m.put("HIPER_PREPARO", new OndaDef(16, 0.32, 0.90, 3.4, 0.6, new double[]{0.35, 0.55}, 1.6, 1.05, true));
            m.put("DASH", new OndaDef(14, 0.55, 1.20, 4.5, 0.5, new double[]{0.40, 0.72}, 2.6, 0.00, false));
            m.put("DASH_TRAS", new OndaDef(14, 0.40, 1.00, 4.0, 0.5, new double[]{0.35, 0.60}, 1.8, 1.05, true));
            ONDAS = Collections.unmodifiableMap(m);
        }
    }

    /** Vista da câmera; só TRAS e PRIMEIRA recebem linhas. */
    public enum Vista {
        TRAS, PRIMEIRA, FRENTE, LIVRE
    }

    /**
     * The camera basis f, r, u is used only through dot products with the flight direction.
     * tanMeia is the tangent of the half field of view used to project; efeitos scales every alpha
     * and is clamped to 0..1 in amostra.
     */
    public static final class Cam {
        public double[] f, r, u;
        public double tanMeia, aspecto;
        public Vista vista = Vista.TRAS;
        public double efeitos = 1.0;
        public boolean liga = true;
        /** Tintura dos riscos; null = branco. */
        public double[] cor;
    }

    // ------------------------------------------------------------------ hash
    static double h32(int a, int b, int c) {
        int h = a * 668265261 ^ b * 374761393 ^ c * -1640531535;
        h = h ^ (h >>> 15);
        h *= -2048144789;
        h = h ^ (h >>> 13);
        h *= -1028477387;
        h = h ^ (h >>> 16);
        return (h & 0xFFFFFFFFL) / 4294967296.0;
    }

    static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    /**
     * Smoothstep; for example ss(0, 0.22, 0.11) gives t=0.5 and returns 0.5. It requires a != b.
     */
    static double ss(double a, double b, double x) {
        double t = clamp((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    static int i32(double x) { // truncamento; NaN/infinito viram 0
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            return 0;
        }
        // Casting through long and then to int keeps the low 32 bits, so 2^32+5 becomes 5.
        return (int) (long) x;
    }

    // ------------------------------------------------------------------ estado
    public static final class Onda {
        public final String tipo;
        public final int t0, s;
        public Integer fim;
        public double[] setor; // {média, tolerância} em coords de tela; null=esfera

        Onda(String tipo, int t0, int s) {
            this.tipo = tipo;
            this.t0 = t0;
            this.s = s;
        }
    }

    /**
     * Fields ending in Ant hold the previous tick's values so amostra can interpolate. tauAnt is
     * the stroke clock at the start of the current tick. corte and ultInicio start far in the
     * past, so nothing counts as cut or recently started at first.
     */
    public static final class Estado {
        public int tick, semente;
        public double k, kAnt, tauAnt;
        public double r = K.RITMO[0], rAnt = K.RITMO[0];
        /** Vinheta de hipervelocidade: envelope e cópia do tick anterior. */
        public double hk, hkAnt;
        public double[] dir, dirAnt;
        public List<Onda> ondas = new ArrayList<>();
        public double corte = -1e9, ultInicio = -1e9;
        public int carga;
        public int nivel;
        public String faseAnt = "fora";
        public boolean voava;
    }

    public static Estado novo(int semente) {
        Estado E = new Estado();
        E.semente = semente;
        return E;
    }

    /**
     * Each type's index feeds the wave seed, so reordering this list changes every wave pattern.
     */
    static final List<String> TIPOS = List.of(
            "IGNICAO",
            "BARREIRA",
            "VOLTA",
            "HIPER",
            "HIPER_PREPARO",
            "DASH",
            "DASH_TRAS");
    static final Set<String> CORTES = Set.of(
            "FREIO",
            "POUSO",
            "SEM_KI",
            "ASCENSAO_PREPARO",
            "ASCENSAO");

    static void novaOnda(Estado E, String tipo, int T0) {
        novaOnda(E, tipo, T0, null);
    }

    static void novaOnda(Estado E, String tipo, int T0, double[] setor) {
        // Seeds differ by state seed, birth tick and type, so two waves born on the same tick
        // differ. An unknown type has index -1, which makes its term 0.
        int s = E.semente ^ ((T0 + 1) * -1640531535) ^ ((TIPOS.indexOf(tipo) + 1) * -2048144789);
        Onda o = new Onda(tipo, T0, s);
        if (setor != null) {
            o.setor = setor;
        }
        E.ondas.add(o);
    }

    public static Estado tick(Estado E, VooCamera.Sinais S, double[] vel) {
        E.tick++;
        // T0 is the index of the tick being processed; waves and cuts are stamped with it.
        int T0 = E.tick - 1;
        List<VooFisica.Evento> evs = S.eventos != null ? S.eventos : List.of();
        boolean voando = S.voando;

        // Trapezoidal step of the stroke clock. With the quadratic form in amostra, tau at p=1
        // equals this tick's new tauAnt, so the clock is continuous across ticks.
        E.tauAnt += (E.rAnt + E.r) / 2.0;
        // The snapshot must happen before k, r, hk and dir are updated, or interpolation would
        // have no previous value.
        E.kAnt = E.k;
        E.rAnt = E.r;
        E.hkAnt = E.hk;
        E.dirAnt = E.dir;

        boolean asc = S.acro != null && "ascensao".equals(S.acro.tipo);
        boolean corte = !voando && E.voava; // aterrissar/pousar freia
        for (VooFisica.Evento e : evs) {
            if (CORTES.contains(e.tipo())
                    || ("PAREDE".equals(e.tipo()) && "rebote".equals(e.modo()))) {
                corte = true;
            }
        }
        // A cut tick stamps the cut and spawns no new waves.
        if (corte) {
            E.corte = T0;
            E.carga = 0;
        } else if (voando) {
            // Ondas dos eventos (exceto DASH); IGNICAO e HIPER marcam o último início.
            for (VooFisica.Evento e : evs) {
                // Unknown event types have no definition and are skipped; DASH is skipped here
                // because it needs a sector.
                if (!K.ONDAS.containsKey(e.tipo()) || "DASH".equals(e.tipo())) {
                    continue;
                }
                novaOnda(E, e.tipo(), T0);
                if ("IGNICAO".equals(e.tipo()) || "HIPER".equals(e.tipo())) {
                    E.ultInicio = T0;
                }
            }
            // DASH: setor de tela conforme o lado (lado 1 = para trás).
            for (VooFisica.Evento e : evs) {
                if ("DASH".equals(e.tipo())) {
                    // lado 0 and 1 map to null sectors, and a lado outside 0..5 also gives a
                    // full-circle wave.
                    int l = e.lado();
                    novaOnda(E, l == 1 ? "DASH_TRAS" : "DASH", T0,
                            (l >= 0 && l < K.DASH_SETOR.length) ? K.DASH_SETOR[l] : null);
                }
            }
            // Entrar no boost sem IGNICAO reacende com VOLTA, respeitando a recarga.
            if ("boost".equals(S.fase) && !"boost".equals(E.faseAnt)
                    && !"preparo".equals(E.faseAnt) && !tem(evs, "IGNICAO")
                    && (T0 - E.ultInicio) >= K.ONDA_RECARGA) {
                // Entering boost directly from a phase other than preparo, with no IGNICAO this
                // tick, relights with VOLTA only if at least 14 ticks have passed since the last
                // start.
                novaOnda(E, "VOLTA", T0);
                E.ultInicio = T0;
            }
        }

        // A charge of 3 ticks starts here; it decrements below and is cleared by HIPER, by a cut,
        // or by leaving boost without sup.
        if (tem(evs, "HIPER_PREPARO") && !corte) {
            E.carga = K.CARGA;
        }
        if (tem(evs, "HIPER")) {
            E.carga = 0;
            for (Onda o : E.ondas) {
                if ("HIPER_PREPARO".equals(o.tipo) && o.fim == null) {
                    // The ended wave is pruned 4 ticks later and faded meanwhile by W_ONDA_HIPER
                    // in amostra.
                    o.fim = T0; // marca o fim; a onda se dissolve
                }
            }
        }
        boolean noBoost = voando && ("boost".equals(S.fase) || "preparo".equals(S.fase));
        if (!noBoost || !S.sup) {
            E.carga = 0;
        }

        // The level is 0 when not boosting, ascending or braking; otherwise hiper gives 3, sup
        // gives 2 and plain boost gives 1.
        E.nivel = (noBoost && !asc && !S.freio)
                ? (S.hiper ? 3 : (S.sup ? 2 : 1)) : 0;
        double alvo = K.NIVEL[E.nivel];
        boolean inspira = E.carga > 0;
        if (inspira) {
            alvo *= K.INSPIRA[1];
            E.carga--;
        }
        // Rising uses W_SOBE. Falling while flying normally uses the slow W_DESCE; falling after a
        // cut, a brake or leaving flight uses the fast W_CORTE.
        double w = alvo > E.k ? K.W_SOBE : (!corte && voando && !"fora".equals(S.fase) && !S.freio ? K.W_DESCE : K.W_CORTE);
        // Exponential approach: each tick covers 1-e^-w of the gap. With W_SOBE that is about 36%,
        // so from 0 toward 0.42 k reaches about 0.152 after one tick.
        E.k += (alvo - E.k) * (1.0 - StrictMath.exp(-w));
        // Snapping to exactly 0 lets amostra see k below 1e-4 and return null once everything has
        // faded.
        if (E.k < 0.01 && alvo == 0.0) {
            E.k = 0.0;
        }
        // For example k=1 gives r=1.9, or 0.57 while charging.
        E.r = (K.RITMO[0] + K.RITMO[1] * E.k) * (inspira ? K.INSPIRA[0] : 1.0);

        // Envelope da vinheta de hipervelocidade.
        double hAlvo = (E.nivel == 3) ? 1.0 : 0.0;
        E.hk += (hAlvo - E.hk) * (1.0 - StrictMath.exp(-(hAlvo > E.hk ? K.W_HK[0] : (corte ? K.W_CORTE : K.W_HK[1]))));
        if (E.hk < 0.01 && hAlvo == 0.0) {
            E.hk = 0.0;
        }

        // Below a speed of 1e-3 the last direction is kept, so hovering does not flip the
        // vanishing point.
        double lv = vel != null ? hypot3(vel[0], vel[1], vel[2]) : 0.0;
        if (lv > 1e-3) {
            E.dir = new double[]{vel[0] / lv, vel[1] / lv, vel[2] / lv};
        }
        // On the first valid direction the previous value is set equal to it, which avoids
        // interpolating from null.
        if (E.dirAnt == null) {
            E.dirAnt = E.dir;
        }

        // Poda ondas expiradas, cortadas ou encerradas.
        double corteE = E.corte;
        // A wave is dropped once its age reaches dur+atraso+1 (IGNICAO: 7.8, so at age 8), 5 ticks
        // after a cut that came at or after its birth, or 4 ticks after its end. Amostra has faded
        // it during those grace ticks.
        E.ondas.removeIf(o -> {
            OndaDef q = K.ONDAS.get(o.tipo);
            return !((T0 - o.t0) < q.dur() + q.atraso() + 1.0)
                    || (o.t0 <= corteE && (T0 - corteE) > 4)
                    || (o.fim != null && (T0 - o.fim) > 3);
        });

        // An empty or null phase while flying is stored as "fora".
        E.faseAnt = voando ? (S.fase != null && !S.fase.isEmpty() ? S.fase : "fora") : "fora";
        E.voava = voando;
        return E;
    }

    static boolean tem(List<VooFisica.Evento> evs, String tipo) {
        for (VooFisica.Evento e : evs) {
            if (tipo.equals(e.tipo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dividing by the largest component avoids overflow: (3,4,0) gives m=4, sqrt(0.5625+1)=1.25,
     * and 1.25*4=5. A NaN component passes both checks and gives NaN.
     */
    static double hypot3(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        double m = Math.max(ax, Math.max(ay, az));
        if (m == 0) {
            return 0.0;
        }
        if (Double.isInfinite(m)) {
            return Double.POSITIVE_INFINITY;
        }
        double a = ax / m, b = ay / m, c = az / m;
        return Math.sqrt(a * a + b * b + c * c) * m;
    }

    // ----------------------------------------------- geometria em espaço de tela
    static double ateBorda(double vx, double vy, double dx, double dy, double asp) {
        double t = 1e9;
        if (dx > 1e-9) { t = Math.min(t, (asp - vx) / dx); }
        else if (dx < -1e-9) { t = Math.min(t, (-asp - vx) / dx); }
        if (dy > 1e-9) { t = Math.min(t, (1.0 - vy) / dy); }
        else if (dy < -1e-9) { t = Math.min(t, (-1.0 - vy) / dy); }
        return t;
    }

    /**
     * Maps the ellipse to the unit circle and returns the larger root, the exit point for a point
     * inside it. From the ellipse center along +x with semi-axis 0.98 it returns 0.98. A line that
     * misses or only touches gives 0.
     */
    static double ateElipse(double vx, double vy, double dx, double dy, double[] el) {
        double px = vx / el[1], py = (vy - el[0]) / el[2];
        double qx = dx / el[1], qy = dy / el[2];
        double a = qx * qx + qy * qy;
        double b = 2 * (px * qx + py * qy);
        double c = px * px + py * py - 1;
        double d = b * b - 4 * a * c;
        if (d <= 0) {
            return 0.0;
        }
        return Math.max(0.0, (-b + Math.sqrt(d)) / (2 * a));
    }

    /** Risco = segmento radial do rebordo da VP (s0) até a borda da tela. */
    static void risco(List<Linha> out, double vx, double vy, double th, double qh,
                      double len, double w, double a, double[] cor,
                      double[] el, double asp) {
        if (a <= K.ALFA_MIN) {
            return;
        }
        double dx = StrictMath.cos(th), dy = StrictMath.sin(th);
        // q measures position as a fraction of the band from s0 (ellipse) to s1 (border), so
        // strokes scale with the visible gap in each direction.
        double s0 = ateElipse(vx, vy, dx, dy, el);
        double s1 = ateBorda(vx, vy, dx, dy, asp);
        double banda = s1 - s0;
        if (banda <= 0.02) {
            return;
        }

        // The head is qh and the tail is qt. The stroke is skipped until the head passes 0.02 and
        // once the tail reaches the border.
        double qt = qh - len;
        if (qh <= 0.02 || qt >= 1.0) {
            return;
        }
        // Three points: tail clamped to the ellipse, middle, and head, each kept at least 0.02
        // apart so their order holds. For qh=0.5 and len=0.3 they are 0.2, 0.35 and 0.5, with
        // widths 0, w/2, w.
        double qa = Math.max(qt, 0.0);
        double qb = Math.max(qt + 0.5 * len, qa + 0.02);
        double qc = Math.max(qh, qb + 0.02);
        double[][] pts = {ponto(s0, banda, qa, vx, vy, dx, dy, asp),
                ponto(s0, banda, qb, vx, vy, dx, dy, asp),
                ponto(s0, banda, qc, vx, vy, dx, dy, asp)};
        // Width tapers to 0 at the true tail, and the tail point has alpha 0. ss(0, PENA, q) fades
        // strokes in as they leave the ellipse.
        out.add(new Linha(pts,
                new double[]{w * clamp((qa - qt) / len, 0.0, 1.0),
                        w * clamp((qb - qt) / len, 0.0, 1.0), w},
                new double[]{0.0, a * ss(0.0, K.PENA, qb), a * ss(0.0, K.PENA, qc)},
                cor));
    }

    static double[] ponto(double s0, double banda, double q, double vx, double vy,
                          double dx, double dy, double asp) {
        double s = s0 + q * banda;
        // x is divided by the aspect to return to UV, where both axes span -1..1.
        return new double[]{(vx + dx * s) / asp, vy + dy * s}; // volta a UV
    }

    /** Polilinha de três pontos em UV, com largura e alfa por ponto. */
    public record Linha(double[][] pts, double[] larg, double[] alfa, double[] cor) {}

    /**
     * n is the stroke count, alfa the peak alpha, larg the width factor over LARG[1], dur the
     * ticks of travel, atraso the maximum random delay per stroke, comp the length range, ease the
     * exponent of ease-out, q0 the start position, and entra selects inward motion.
     */
    public record OndaDef(int n, double alfa, double larg, double dur, double atraso,
                          double[] comp, double ease, double q0, boolean entra) {}

    /** Vinheta de hipervelocidade: anéis elípticos em torno da VP. */
    public record Vinheta(double[] c, double[] eixos, double[][] aneis, double[] cor) {}

    /**
     * vp is the vanishing point in UV; k and hk are the interpolated envelopes.
     */
    public record Amostra(List<Linha> linhas, Vinheta vinheta, double[] vp, double k, double hk) {}

    /** Amostra interpolada do quadro; null quando não há nada a desenhar. */
    public static Amostra amostra(Estado E, double parcial, Cam cam) {
        if (cam == null || !cam.liga || !(cam.vista == Vista.TRAS || cam.vista == Vista.PRIMEIRA)) {
            return null;
        }
        // A NaN effects value counts as 0, which hides everything.
        double ef = clamp(Double.isNaN(cam.efeitos) ? 0.0 : cam.efeitos, 0.0, 1.0);
        double p = clamp(parcial, 0.0, 1.0);
        // T is fractional time on the same tick clock as t0, corte and fim.
        double T = E.tick - 1.0 + p;
        double k = lerp(E.kAnt, E.k, p);
        double hk = lerp(E.hkAnt, E.hk, p);
        boolean ondas = !E.ondas.isEmpty();
        if (ef <= 0.0 || (k < 1e-4 && hk < 1e-4 && !ondas)) {
            return null;
        }

        // Integral of a rate moving linearly from rAnt to r over the tick, matching the
        // accumulation in tick.
        double tau = E.tauAnt + E.rAnt * p + 0.5 * (E.r - E.rAnt) * p * p;
        double asp = (cam.aspecto != 0.0 && !Double.isNaN(cam.aspecto)) ? cam.aspecto : 16.0 / 9.0;
        double tm = (cam.tanMeia != 0.0 && !Double.isNaN(cam.tanMeia))
                ? cam.tanMeia : StrictMath.tan(0.6108652381980153); // meio campo de visão de 70°

        // Without a flight direction the camera forward is used, which centers the vanishing
        // point.
        double[] d0 = E.dirAnt != null ? E.dirAnt : cam.f, d1 = E.dir != null ? E.dir : cam.f;
        double[] d = {lerp(d0[0], d1[0], p), lerp(d0[1], d1[1], p), lerp(d0[2], d1[2], p)};
        double ld = hypot3(d[0], d[1], d[2]);
        if (ld == 0 || Double.isNaN(ld)) {
            ld = 1.0;
        }
        d = new double[]{d[0] / ld, d[1] / ld, d[2] / ld};

        // z is the cosine between flight and view. frente is 0 below 0.25 and 1 above 0.60, and
        // returning null when it is 0 also guarantees z > 0.25 for the divisions below.
        double z = dot(d, cam.f);
        double frente = ss(K.FRENTE[0], K.FRENTE[1], z);
        if (frente <= 0.0) {
            return null;
        }

        // Perspective projection of the direction, divided by the tangent of the half view, then
        // softly saturated by tanh. Flying straight ahead gives vx = vy = 0.
        double vx = K.VP[0] * StrictMath.tanh(dot(d, cam.r) / z / tm / K.VP[0]);
        double vy = K.VP[1] * StrictMath.tanh(dot(d, cam.u) / z / tm / K.VP[1]);
        // On narrow screens the x semi-axis shrinks with the aspect: at asp 1.0 it is 0.60 instead
        // of 0.98.
        double[] el = {K.ELIPSE[0], Math.min(K.ELIPSE[1], K.ELIPSE[3] * asp), K.ELIPSE[2]};

        double[] c0 = cam.cor != null ? cam.cor : new double[]{1, 1, 1};
        // Tint moves white 22% toward the camera color; red (1,0,0) gives (1, 0.78, 0.78).
        double[] cor = {lerp(1, c0[0], K.TINTA), lerp(1, c0[1], K.TINTA), lerp(1, c0[2], K.TINTA)};

        List<Linha> linhas = new ArrayList<>();
        double esc = ef * frente;

        // Riscos base: cada um renasce num ciclo próprio e acende conforme a densidade.
        if (k > 1e-4) {
            double dens = K.DENS * k;
            double aK = (K.ALFA[0] + K.ALFA[1] * k) * esc;
            double cK = 0.75 + 0.5 * k;
            double wK = 0.80 + 0.6 * k;
            int sem = E.semente;
            for (int i = 0; i < K.N; i++) {
                // Each stroke index has a fixed cycle length of 5 to 8 tau units and a fixed phase
                // offset. c counts completed cycles and u is progress within the current one.
                double D = K.VIDA[0] + (K.VIDA[1] - K.VIDA[0]) * h32(sem, i, 1);
                double x = tau / D + h32(sem, i, 2);
                double c = StrictMath.floor(x);
                double u = x - c;
                // The cycle index feeds the hashes below, so every rebirth gets a new angle,
                // length, width, brightness and gate.
                int ci = i32(c);
                double on = clamp((dens - h32(i, ci, sem ^ 4)) / K.GATE, 0.0, 1.0);
                if (on <= 0.0) {
                    continue;
                }
                // Stroke i stays inside its own 1/48 sector of the circle, jittered within it.
                double th = 2.0 * StrictMath.PI * (i + h32(i, ci, sem ^ 3)) / K.N;
                double len = (K.COMP[0] + (K.COMP[1] - K.COMP[0]) * h32(i, ci, sem ^ 5)) * cK;
                double w = (K.LARG[0] + (K.LARG[1] - K.LARG[0]) * h32(i, ci, sem ^ 6)) * wK;
                // At u=1 the head reaches 1+len+0.05, so the tail is at 1.05 and risco drops the
                // stroke before it respawns.
                double qh = K.Q0 + (1.0 + len + 0.05 - K.Q0) * StrictMath.pow(u, K.ACEL);
                risco(linhas, vx, vy, th, qh, len, w,
                        aK * (0.6 + 0.4 * h32(i, ci, sem ^ 7)) * ss(0.0, K.NASCE, u) * on,
                        cor, el, asp);
            }
        }

        // Ondas pontuais disparadas por eventos.
        for (Onda o : E.ondas) {
            OndaDef Q = K.ONDAS.get(o.tipo);
            double tau0 = T - o.t0;
            // A wave shows nothing until sample time has passed its birth tick.
            if (tau0 <= 0) {
                continue;
            }
            double f = esc;
            if (o.t0 <= E.corte && T > E.corte) {
                f *= StrictMath.exp(-(T - E.corte) * K.W_ONDA_CORTE);
            }
            if (o.fim != null && T > o.fim) {
                // After an end tick the wave loses a factor of e^-2, about 0.135, per tick.
                f *= StrictMath.exp(-(T - o.fim) * K.W_ONDA_HIPER);
            }
            if (f < 0.001) {
                continue;
            }
            // A random rotation per wave keeps full-circle waves from lining up with each other.
            double rot = 2.0 * StrictMath.PI * h32(o.s, 0, 9);
            // Sector waves use a fixed 9 strokes but keep their full count's definition for
            // timing.
            int nQ = o.setor != null ? K.DASH_N_SETOR : Q.n();
            for (int j = 0; j < nQ; j++) {
                // Each stroke starts after its own random delay of up to atraso ticks, then takes
                // dur ticks to travel.
                double u = (tau0 - Q.atraso() * h32(o.s, j, 1)) / Q.dur();
                if (u <= 0.0 || u >= 1.0) {
                    continue;
                }
                // A sector spreads strokes across mean ± half-width. For {0, 1.3} with j=0 and
                // hash 0.5 the angle is 1.3*(2*0.5/9-1), about -1.156.
                double th = o.setor != null
                        ? o.setor[0] + o.setor[1] * (2.0 * (j + h32(o.s, j, 2)) / nQ - 1.0)
                        : rot + 2.0 * StrictMath.PI * (j + h32(o.s, j, 2)) / Q.n();
                double len = Q.comp()[0] + (Q.comp()[1] - Q.comp()[0]) * h32(o.s, j, 3);
                double w = K.LARG[1] * Q.larg() * (0.75 + 0.5 * h32(o.s, j, 4));
                double e = 1.0 - StrictMath.pow(1.0 - u, Q.ease());
                // Inward waves start with the head at q0+len, so the tail begins beyond the
                // border, and they end with the head at 0.12. Outward waves end past the border
                // like base strokes.
                double qh = Q.entra()
                        ? Q.q0() + len - (Q.q0() + len - 0.12) * e
                        : Q.q0() + (1.0 + len + 0.05 - Q.q0()) * e;
                // Inward waves fade in slowly and out at the end; outward waves flash in over 6%
                // of their travel and fade over the second half.
                double env = Q.entra()
                        ? ss(0.0, 0.45, u) * (1.0 - ss(0.80, 1.0, u))
                        : ss(0.0, 0.06, u) * (1.0 - ss(0.50, 1.0, u));
                risco(linhas, vx, vy, th, qh, len, w,
                        Q.alfa() * (0.65 + 0.35 * h32(o.s, j, 5)) * env * f,
                        cor, el, asp);
            }
        }

        // Vinheta de hipervelocidade: anéis centrados na elipse da VP.
        Vinheta vinheta = null;
        if (hk > 0.001) {
            double a = K.VINHETA_ALFA * hk * esc;
            double[] c1 = cam.cor != null ? cam.cor : new double[]{1, 1, 1};
            double[][] aneis = new double[K.VINHETA_ANEIS.length][];
            for (int i = 0; i < aneis.length; i++) {
                // Ring radii are multiples of the ellipse semi-axes, so the vignette spans 1.45 to
                // 3.40 times the exclusion ellipse, with alpha rising from 0 at the inner ring.
                aneis[i] = new double[]{K.VINHETA_ANEIS[i][0], a * K.VINHETA_ANEIS[i][1]};
            }
            // The center has x 0 and y at the ellipse center rather than the vanishing point; the
            // x axis is divided by the aspect to land in UV.
            vinheta = new Vinheta(new double[]{0.0, el[0]},
                    new double[]{el[1] / asp, el[2]}, aneis,
                    new double[]{lerp(K.VINHETA_ESCURO[0], c1[0], K.VINHETA_TINTA),
                            lerp(K.VINHETA_ESCURO[1], c1[1], K.VINHETA_TINTA),
                            lerp(K.VINHETA_ESCURO[2], c1[2], K.VINHETA_TINTA)});
        }
        if (linhas.isEmpty() && vinheta == null) {
            return null;
        }
        return new Amostra(linhas, vinheta, new double[]{vx / asp, vy}, k, hk);
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    // --------------------------------------------------- montagem da malha
    public static final class Malha {
        /** Vértices (x,y,r,g,b,a) das faixas aditivas (riscos e ondas). */
        public double[] aditivo = new double[6 * 6 * 288];
        public int nAditivo;
        /** Vértices (x,y,r,g,b,a) da vinheta (blend normal). */
        public double[] normal = new double[6 * 6 * 144];
        public int nNormal;

        public int verticesAditivos() {
            return nAditivo / 6;
        }

        public int verticesNormais() {
            return nNormal / 6;
        }

        /**
         * Capacity doubles when the next vertex would not fit, so the buffer array can be
         * replaced; callers must read the field after building.
         */
        void ad(double x, double y, double[] c, double a) {
            if (nAditivo + 6 > aditivo.length) {
                aditivo = Arrays.copyOf(aditivo, aditivo.length * 2);
            }
            aditivo[nAditivo++] = x;
            aditivo[nAditivo++] = y;
            aditivo[nAditivo++] = c[0];
            aditivo[nAditivo++] = c[1];
            aditivo[nAditivo++] = c[2];
            aditivo[nAditivo++] = a;
        }

        void nm(double x, double y, double[] c, double a) {
            if (nNormal + 6 > normal.length) {
                normal = Arrays.copyOf(normal, normal.length * 2);
            }
            normal[nNormal++] = x;
            normal[nNormal++] = y;
            normal[nNormal++] = c[0];
            normal[nNormal++] = c[1];
            normal[nNormal++] = c[2];
            normal[nNormal++] = a;
        }
    }

    public static Malha malha(Amostra A, double aspecto, int seg) {
        return malha(A, aspecto, seg, new Malha());
    }

    /** Variante que REUTILIZA um {@link Malha} do chamador (limpa e
     *  reemite). */
    public static Malha malha(Amostra A, double aspecto, int seg, Malha M) {
        // Counts are reset but the arrays are kept, so a reused mesh avoids allocation; stale data
        // beyond the counts remains.
        M.nAditivo = 0;
        M.nNormal = 0;
        if (A == null) {
            return M;
        }
        double asp = (aspecto != 0.0 && !Double.isNaN(aspecto)) ? aspecto : 16.0 / 9.0;
        int sg = seg != 0 ? seg : 48;

        // Cada linha vira uma fita de dois trechos; o alfa fica só no eixo central.
        for (Linha q : A.linhas) {
            double[][] P = q.pts;
            // The tail-to-head direction is measured in aspect-scaled units so the normal is
            // perpendicular on screen, then converted back by dividing x by the aspect.
            double ex = (P[2][0] - P[0][0]) * asp, ey = P[2][1] - P[0][1];
            double l = StrictMath.hypot(ex, ey);
            if (l == 0 || Double.isNaN(l)) {
                l = 1.0;
            }
            double nx = -ey / l / asp, ny = ex / l; // normal unitária em coords de tela
            double[][][] B = new double[3][][];
            for (int i = 0; i < 3; i++) {
                // larg is a half-width: each point yields {left edge, center, right edge}.
                double[] p = P[i]; double h = q.larg[i];
                B[i] = new double[][]{{p[0] + nx * h, p[1] + ny * h}, p,
                        {p[0] - nx * h, p[1] - ny * h}};
            }
            double[] cor = q.cor;
            // Two segments, tail-middle and middle-head, each emit 4 triangles, so every line adds
            // 24 vertices. Alpha sits only on the center, so additive blending gives a soft edge.
            for (int i = 0; i < 2; i++) {
                double a0 = q.alfa[i], a1 = q.alfa[i + 1];
                double[][] L0 = B[i], L1 = B[i + 1];
                // Dois triângulos de cada lado do eixo; as bordas têm alfa 0.
                M.ad(L0[0][0], L0[0][1], cor, 0);
                M.ad(L0[1][0], L0[1][1], cor, a0);
                M.ad(L1[0][0], L1[0][1], cor, 0);
                M.ad(L0[1][0], L0[1][1], cor, a0);
                M.ad(L1[1][0], L1[1][1], cor, a1);
                M.ad(L1[0][0], L1[0][1], cor, 0);
                M.ad(L0[1][0], L0[1][1], cor, a0);
                M.ad(L0[2][0], L0[2][1], cor, 0);
                M.ad(L1[1][0], L1[1][1], cor, a1);
                M.ad(L0[2][0], L0[2][1], cor, 0);
                M.ad(L1[2][0], L1[2][1], cor, 0);
                M.ad(L1[1][0], L1[1][1], cor, a1);
            }
        }

        // Vinheta: para cada fatia angular, faixas entre anéis consecutivos.
        Vinheta W = A.vinheta;
        if (W != null) {
            double[][] R = W.aneis;
            // Each angular slice gets a quad between each pair of consecutive rings; with 4 rings
            // and 48 slices that is 864 vertices.
            for (int s = 0; s < sg; s++) {
                double f0 = 2.0 * StrictMath.PI * s / sg, f1 = 2.0 * StrictMath.PI * (s + 1) / sg;
                double c0 = StrictMath.cos(f0), s0 = StrictMath.sin(f0);
                double c1 = StrictMath.cos(f1), s1 = StrictMath.sin(f1);
                for (int j = 0; j < R.length - 1; j++) {
                    double r0 = R[j][0], a0 = R[j][1], r1 = R[j + 1][0], a1 = R[j + 1][1];
                    // Points on an ellipse scaled by the ring radius, with angles f0 and f1
                    // bounding the slice.
                    double x00 = W.c[0] + W.eixos[0] * r0 * c0, y00 = W.c[1] + W.eixos[1] * r0 * s0;
                    double x01 = W.c[0] + W.eixos[0] * r0 * c1, y01 = W.c[1] + W.eixos[1] * r0 * s1;
                    double x10 = W.c[0] + W.eixos[0] * r1 * c0, y10 = W.c[1] + W.eixos[1] * r1 * s0;
                    double x11 = W.c[0] + W.eixos[0] * r1 * c1, y11 = W.c[1] + W.eixos[1] * r1 * s1;
                    M.nm(x00, y00, W.cor, a0);
                    M.nm(x10, y10, W.cor, a1);
                    M.nm(x01, y01, W.cor, a0);
                    M.nm(x01, y01, W.cor, a0);
                    M.nm(x10, y10, W.cor, a1);
                    M.nm(x11, y11, W.cor, a1);
                }
            }
        }
        return M;
    }
}
