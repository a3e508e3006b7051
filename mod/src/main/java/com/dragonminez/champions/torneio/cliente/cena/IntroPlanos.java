/*
 * Computes the intro camera for one moment without keeping state. plano asks the CenaLinha which
 * stretch t falls in, then builds a Plano (eye, focus, FOV factor, shot number, roll and shake)
 * from the IntroGeo layout. Framing distances come from Lente, which works out how far back the
 * eye must sit for a width or a set of points to fit the horizontal view. Layouts that are not
 * duels use the wide shot for every stretch except CLOSE and LUTA. When reduzido is set, mov is
 * zero, which removes sways, rolls, push-ins and shake.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.torneio.cena.CenaLinha;

/**
 * Planejador puro da câmera da introdução: para cada instante calcula olho, foco, FOV e rolo.
 */
public final class IntroPlanos {
    /**
     * Shot numbers returned in Plano.plano. Close-up i is reported as P_CLOSE + i, so close-ups
     * count up from 4.
     */
    public static final int P_ENTRADA = 1;
    public static final int P_AVANCO = 2;
    public static final int P_ENCONTRO = 3;
    public static final int P_CLOSE = 4;
    public static final int P_CARTAO = 20;
    public static final int P_ABERTO = 21;

    private IntroPlanos() {
    }

    /** Lente da câmera: FOV vertical em graus, escala aplicada ao fator de FOV e aspecto da tela. */
    public record Lente(double fovVertical, double escalaFov, double aspecto) {
        /**
         * The scaled vertical FOV is clamped to 20..150 degrees, then turned into the tangent of
         * the horizontal half-angle through the aspect, which is floored at 0.5. Example: 70
         * degrees, fator 1 and aspect 16/9 give tan 35° * 1.778 ≈ 1.245.
         */
        public double tanMeioHorizontal(double fator) {
            double v = Math.toRadians(Math.max(20.0, Math.min(150.0, fovVertical * (1.0 + (fator - 1.0) * escalaFov))));
            return Math.tan(v / 2.0) * Math.max(0.5, aspecto);
        }

        /**
         * Distance at which a width plus a margin on each side fills the view. Width 3, margin
         * 1.25 and tan 1.245 give 2.75 / 1.245 ≈ 2.21.
         */
        public double distancia(double largura, double fator, double margem) {
            return (largura / 2.0 + margem) / Math.max(0.05, tanMeioHorizontal(fator));
        }

        /**
         * Smallest distance from centro along paraCamera, a unit horizontal vector, at which every
         * point fits. A point prof closer to the camera and lat off the axis needs prof + (lat +
         * margem) / tan. Null points are skipped, and with no points only margem / tan is
         * required.
         */
        public double cabe(double[][] pts, double[] centro, double[] paraCamera, double fator, double margem) {
            double tan = Math.max(0.05, tanMeioHorizontal(fator));
            double d = margem / tan;
            double[] lado = {-paraCamera[2], 0.0, paraCamera[0]};
            if (pts == null) return d;
            for (double[] p : pts) {
                if (p == null) continue;
                double dx = p[0] - centro[0];
                double dz = p[2] - centro[2];
                double prof = dx * paraCamera[0] + dz * paraCamera[2];
                double lat = Math.abs(dx * lado[0] + dz * lado[2]);
                d = Math.max(d, prof + (lat + margem) / tan);
            }
            return d;
        }
    }

    /**
     * fov is a factor near 1, on the same scale as the fator Lente takes. rolo and tremor are both
     * zero when mov is zero.
     */
    public record Plano(double[] olho, double[] foco, double fov, int plano, double rolo, double tremor) {
    }

    public static Plano plano(IntroGeo g, CenaLinha l, double t, boolean pulada, Lente lente,
                              double[] olhos, double[] camera, boolean reduzido) {
        CenaLinha.Trecho tr = l.trecho(t, pulada);
        // c points from the layout toward the camera's side of the duel axis. Most shots place the
        // eye along it.
        double[] c = {g.s[0] * g.sigma, 0.0, g.s[2] * g.sigma};
        double mov = reduzido ? 0.0 : 1.0;
        if (!g.duelo && tr != CenaLinha.Trecho.CLOSE && tr != CenaLinha.Trecho.LUTA) {
            return aberto(g, l, t, lente, camera, c, mov, tr == CenaLinha.Trecho.ABERTO ? P_ABERTO : P_ENTRADA);
        }
        switch (tr) {
            case ENTRADA -> {
                // ENTRADA runs from t = 0 to 400 and frames the starts. The margin shrinks from
                // 1.65 to 1.25 and the eye drops from 1.45 to 1.15 above e's height. The eye
                // begins 0.35 along -u and slides back to centre.
                double tau = clamp(t / 400.0, 0.0, 1.0);
                double k = suave(tau);
                double[] m = IntroGeo.meio(g.inicio);
                m = new double[]{m[0], g.e[1], m[2]};
                double d = clamp(lente.cabe(g.inicio, m, c, 1.0, 1.25 + 0.4 * (1.0 - k)), 3.2, 80.0);
                double[] olho = mais(m, c, d, lerp(1.45, 1.15, k));
                olho = soma(olho, g.u, -0.35 * (1.0 - k) * mov);
                return new Plano(olho, cima(m, lerp(1.0, 0.95, k)), 1.0, P_ENTRADA, 0.0, 0.0);
            }
            case AVANCO -> {
                // AVANCO follows the live positions from posicao over the 1000-long walk. Eye
                // height falls from 1.15 to 0.5 while the focus rises, and the roll peaks at 3 *
                // sigma mid-walk.
                double tau = (t - 400.0) / 1000.0;
                double[][] ps = new double[g.atores()][];
                for (int i = 0; i < ps.length; i++) ps[i] = g.posicao(i, l, t, false);
                double[] m = IntroGeo.meio(ps);
                double d = clamp(lente.cabe(ps, new double[]{m[0], g.e[1], m[2]}, c, 1.0, 1.25), 3.2, 80.0);
                double k = suave(tau);
                double[] olho = mais(new double[]{m[0], g.e[1], m[2]}, c, d, lerp(1.15, 0.5, k));
                double[] foco = cima(new double[]{m[0], g.e[1], m[2]}, lerp(0.95, 1.12, k));
                return new Plano(olho, foco, 1.0, P_AVANCO,
                        3.0 * g.sigma * Math.sin(Math.PI * tau) * mov, 0.0);
            }
            case ENCONTRO -> {
                // u is measured from 1400 over 300. Shake starts at 2.4 and falls quadratically,
                // to 0.6 at u = 0.5. Meanwhile the eye creeps in by up to 4% and the FOV factor
                // opens from 0.92 to 1.0.
                double u = (t - 1400.0) / 300.0;
                double d = clamp(Math.max(lente.distancia(3.0, 0.92, 1.25),
                        lente.cabe(g.parada, g.e, c, 0.92, 1.25)), 3.0, 14.0);
                double[] olho = mais(g.e, c, d * (1.0 - 0.04 * suave(u) * mov), 0.85);
                double tremor = 2.4 * (1.0 - u) * (1.0 - u) * mov;
                return new Plano(olho, cima(g.e, 1.2), 0.92 + 0.08 * suave(u), P_ENCONTRO, 0.0, tremor);
            }
            case CLOSE -> {
                // Close i shows the first actor of side i + 1. In a duel with two actors on that
                // side, the pair is framed together instead.
                int i = l.close(t);
                int ator = atorDoClose(g, i);
                double u = (t - l.inicioClose(i)) / l.duracaoClose();
                int[] dupla = g.atoresDoLado(g.lado[ator]);
                if (g.duelo && dupla.length == 2) {
                    return closeDupla(g, dupla, i, u, olhos, c, mov, lente);
                }
                double[] p = g.parada[ator];
                double[] f = g.frente(ator);
                if (!g.duelo) {
                    double sinal = i % 2 == 0 ? 1.0 : -1.0;
                    // Without a duel there is no axis to respect, so the camera goes to one side
                    // of the actor's facing, switching sides on alternate closes.
                    c = new double[]{-f[2] * sinal, 0.0, f[0] * sinal};
                }
                // Eye height comes from olhos only when it exceeds 0.3, otherwise 1.62 is used.
                // The eye sits 1.3 ahead of the actor and 0.95 toward c, 0.12 below the focus. It
                // pushes 22% of the way to the focus over the close.
                double h = olhos != null && ator < olhos.length && olhos[ator] > 0.3 ? olhos[ator] : 1.62;
                double[] foco = soma(cima(p, h - 0.04), f, 0.1);
                double[] olho = soma(soma(cima(p, h - 0.16), f, 1.3), c, 0.95);
                olho = IntroGeo.lerp(olho, foco, 0.22 * suave(u) * mov);
                double lado = (i % 2 == 0 ? -1 : 1) * g.sigma;
                return new Plano(olho, foco, 0.84, P_CLOSE + i, 2.5 * lado * mov, 0.0);
            }
            case CARTAO -> {
                // CARTAO lasts 800 from l.cartao(). c is turned about the vertical from -7 to +7
                // degrees, passing 0 at u = 0.5, and the distance is clamped to 3.2..14.
                double u = (t - l.cartao()) / 800.0;
                double ang = Math.toRadians(-7.0 + 14.0 * u) * mov;
                double[] cr = {
                        c[0] * Math.cos(ang) - c[2] * Math.sin(ang), 0.0,
                        c[0] * Math.sin(ang) + c[2] * Math.cos(ang)
                };
                double d = clamp(Math.max(lente.distancia(3.0, 0.95, 1.5),
                        lente.cabe(g.parada, g.e, cr, 0.95, 1.5)), 3.2, 14.0);
                return new Plano(mais(g.e, cr, d, 1.3), cima(g.e, 1.22), 0.95, P_CARTAO, 0.0, 0.0);
            }
            case ABERTO -> {
                return aberto(g, l, t, lente, camera, c, mov, P_ABERTO);
            }
            // Other stretches, such as LUTA, yield no shot.
            default -> {
                return null;
            }
        }
    }

    private static Plano closeDupla(IntroGeo g, int[] dupla, int i, double u, double[] olhos,
                                    double[] c, double mov, Lente lente) {
        // In a duel, both actors of a side share one facing, so the first actor's forward is used
        // for the pair. Height is the taller valid eye height, never under 1.62. The eye sits
        // 0.92·d ahead and 0.38·d toward c.
        double[] m = IntroGeo.meio(new double[][]{g.parada[dupla[0]], g.parada[dupla[1]]});
        double[] f = g.frente(dupla[0]);
        double h = 1.62;
        for (int k : dupla) if (olhos != null && k < olhos.length && olhos[k] > 0.3) h = Math.max(h, olhos[k]);
        double[] foco = soma(cima(m, h - 0.2), f, 0.1);
        double d = clamp(lente.distancia(2.2, 0.9, 0.75), 2.4, 7.0);
        double[] olho = soma(soma(cima(m, h - 0.3), f, d * 0.92), c, d * 0.38);
        olho = IntroGeo.lerp(olho, foco, 0.15 * suave(u) * mov);
        return new Plano(olho, foco, 0.9, P_CLOSE + i, 2.0 * (i % 2 == 0 ? -1 : 1) * g.sigma * mov, 0.0);
    }

    private static Plano aberto(IntroGeo g, CenaLinha l, double t, Lente lente, double[] camera,
                                double[] c, double mov, int numero) {
        // Progress runs from l.aberto() to l.lutem(). The divisor is at least 1, so equal times do
        // not divide by zero.
        double u = clamp((t - l.aberto()) / Math.max(1, l.lutem() - l.aberto()), 0.0, 1.0);
        double[] m = g.centroMarcas();
        double[] foco = cima(m, 0.9);
        double[] olho;
        // A given camera position is used as the eye unchanged. Otherwise the eye orbits from -10
        // to +10 degrees over the first 1700 of the entry and backs off to fit the marks, staying
        // at least 6 away.
        if (camera != null) {
            olho = camera.clone();
        } else {
            if (numero == P_ENTRADA) {
                double ang = Math.toRadians(-10.0 + 20.0 * clamp(t / 1700.0, 0.0, 1.0)) * mov;
                c = new double[]{
                        c[0] * Math.cos(ang) - c[2] * Math.sin(ang), 0.0,
                        c[0] * Math.sin(ang) + c[2] * Math.cos(ang)
                };
            }
            double d = clamp(Math.max(lente.distancia(3.0, 1.0, 2.4), lente.cabe(g.marca, m, c, 1.0, 2.4)), 6.0, 80.0);
            olho = mais(m, c, d, 2.1);
        }
        // Adds a slow push of up to 6% toward the focus.
        olho = IntroGeo.lerp(olho, foco, 0.06 * suave(u) * mov);
        return new Plano(olho, foco, 1.0, numero, 0.0, 0.0);
    }

    /**
     * Close 0 maps to side 1 and close 1 to side 2. With no actor on that side, i itself is
     * clamped to a valid index, which gives 0 when there are no actors.
     */
    static int atorDoClose(IntroGeo g, int i) {
        int a = g.doLado(i + 1);
        return a >= 0 ? a : Math.max(0, Math.min(g.atores() - 1, i));
    }

    /**
     * Moves only in the horizontal plane along dir, then raises by alto. soma, by contrast, moves
     * along all three axes.
     */
    private static double[] mais(double[] p, double[] dir, double d, double alto) {
        return new double[]{p[0] + dir[0] * d, p[1] + alto, p[2] + dir[2] * d};
    }

    private static double[] soma(double[] p, double[] dir, double d) {
        return new double[]{p[0] + dir[0] * d, p[1] + dir[1] * d, p[2] + dir[2] * d};
    }

    private static double[] cima(double[] p, double alto) {
        return new double[]{p[0], p[1] + alto, p[2]};
    }

    /**
     * Smoothstep: 0 at 0, 0.15625 at 0.25, 0.5 at 0.5 and 1 at 1, with flat ends.
     */
    static double suave(double x) {
        x = clamp(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }
}
