/*
 * Computes the camera and screen-effect state of each frame of an entrance sequence from elapsed
 * time alone. It covers a long entry of 8 s and a short one of 2.4 s, and also gives the sound
 * cues for each. Callers pass a time t and a set of vectors: c is the point the camera frames,
 * f/u/r are the forward, up and right axes, p0 is the hero's start and o is the tunnel origin.
 * quadro picks a shot from the time window t falls in and fills a new Quadro with it. It then adds
 * the black, impact, vignette, flash and radial values that every shot shares. No mutable state is
 * kept, so any t can be sampled in any order.
 */
package com.dragonminez.champions.bosses.cliente.fx.abismo;

/**
 * A linha do tempo em si. Só tempo, posição e os timbres dos sons.
 */
public final class EntradaLinha {

    // marcos da entrada longa, em segundos
    public static final double S1 = 1.00;
    /**
     * Long-entry windows in quadro: the establishing shot runs before S1 (plano 0), the dive
     * behind the hero runs S1–S2 (1), the wobbling tunnel S2–S3 (2), the orbit in the tunnel S3–S4
     * (3), and the tunnel rush from S4 (4), with the cut at BATE; radial is zeroed from DUR on.
     */
    public static final double S2 = 2.45;
    public static final double S3 = 4.90;
    public static final double S4 = 6.75;
    public static final double BATE = 7.86;
    public static final double DUR = 8.00;

    // marcos da entrada curta
    public static final double C_S4 = 1.10;
    /**
     * The short entry plays only shots 2 and 4, switching at C_S4; like the long entry, it ends
     * 0.1 s after its hit.
     */
    public static final double C_BATE = 2.30;
    public static final double C_DUR = 2.40;

    /**
     * One frame at 15 fps: impact stays set for this long after a hit, and the black starts this
     * long after the hit.
     */
    public static final double QUADRO2 = 0.06666666666666667; // 1/15 s
    /**
     * Upper bound on how far the dive carries the hero from p0, in the same units as the position
     * vectors.
     */
    public static final double MERGULHO_MAX = 115.0;
    public static final double COBRE_ENTRADA = 0.13;

    private EntradaLinha() {
    }

    /**
     * One sampled frame. Each branch of quadro sets pos and alvo. tunel is false outside the
     * tunnel shots, heroiNoTunel is set only in shot 3, and corpo stays null in the short entry.
     */
    public static final class Quadro {
        public int plano;
        public double[] pos;
        public double[] alvo;
        public double fov;
        public double rolo;
        public double tremor;
        public double preto;
        public double radial;
        public double clarao;
        public double vinheta;
        public boolean tunel;
        public boolean heroiNoTunel;
        public boolean impacto;
        public double[] corpo;
    }

    /**
     * Clamps to [0,1], so every easing below accepts progress values outside that range.
     */
    public static double sat(double u) {
        return Math.max(0.0, Math.min(1.0, u));
    }

    /**
     * Smoothstep 3u²−2u³, flat at both ends; su(0.5) = 0.5.
     */
    public static double su(double u) {
        u = sat(u);
        return u * u * (3.0 - 2.0 * u);
    }

    /**
     * Maps x from [a,b] onto 0..1, then smooths it; for example ss(0.1, 1.25, 0.675) = su(0.5) =
     * 0.5.
     */
    public static double ss(double a, double b, double x) {
        return su((x - a) / (b - a));
    }

    /**
     * Cubic ease-out with a fast start: eout(0.5) = 0.875, while ein(0.5) below gives 0.125.
     */
    public static double eout(double u) {
        u = sat(u);
        return 1.0 - (1.0 - u) * (1.0 - u) * (1.0 - u);
    }

    public static double ein(double u) {
        u = sat(u);
        return u * u * u;
    }

    /**
     * Not clamped, so a k outside 0..1 extrapolates past a or b.
     */
    public static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    // pulso: sobe linear durante `sobe` a partir de t0, depois cai exponencialmente com constante `cai`
    public static double soco(double t, double t0, double sobe, double cai) {
        // The pulse peaks at 1 at t0+sobe. The max(1e-06, …) keeps a zero sobe or cai from
        // dividing by zero. Example: soco(0.52, 0, 0.02, 0.5) = exp(-1) ≈ 0.37.
        return t < t0 ? 0.0
                : t < t0 + sobe ? (t - t0) / Math.max(1e-06, sobe) : Math.exp(-(t - t0 - sobe) / Math.max(1e-06, cai));
    }

    /**
     * Returns a new array a + d·k; neither input is changed.
     */
    private static double[] mais(double[] a, double[] d, double k) {
        return new double[]{a[0] + d[0] * k, a[1] + d[1] * k, a[2] + d[2] * k};
    }

    // ponto na base (r, u, -f) centrada em p: x à direita, y pra cima, z pra trás
    private static double[] em(double[] p, double[] f, double[] u, double[] r, double x, double y, double z) {
        return new double[]{p[0] + r[0] * x + u[0] * y - f[0] * z, p[1] + r[1] * x + u[1] * y - f[1] * z,
                p[2] + r[2] * x + u[2] * y - f[2] * z};
    }

    /**
     * Holds p0 until S1, then moves toward c with k = 0.55·u³ + 0.45·u. That starts slowly but
     * never at zero speed; at u = 0.5, k ≈ 0.294. After S2, sat holds u at 1, so the result stays
     * at c. quadro passes the capped end m here, not the raw c.
     */
    public static double[] heroi(double t, double[] p0, double[] c) {
        if (t < S1) {
            return p0;
        }
        double u = sat((t - S1) / (S2 - S1));
        double k = ein(u) * 0.55 + u * 0.45;
        return new double[]{lerp(p0[0], c[0], k), lerp(p0[1], c[1], k), lerp(p0[2], c[2], k)};
    }

    // o mergulho vai até c, mas nunca mais longe que MERGULHO_MAX de p0
    public static double[] fimDoMergulho(double[] p0, double[] c) {
        double dx = c[0] - p0[0];
        double dy = c[1] - p0[1];
        double dz = c[2] - p0[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When c is within reach, the same c array is returned. Otherwise the point is scaled
        // along the line: a target 230 away gives k = 0.5, which stops halfway.
        if (d <= MERGULHO_MAX) {
            return c;
        }
        double k = MERGULHO_MAX / d;
        return new double[]{p0[0] + dx * k, p0[1] + dy * k, p0[2] + dz * k};
    }

    /**
     * Convenience overload that derives the dive end m from p0 and c.
     */
    public static Quadro quadro(double t, boolean curta, double[] c, double[] f, double[] u, double[] r, double[] p0,
                                double[] o) {
        return quadro(t, curta, c, f, u, r, p0, o, fimDoMergulho(p0, c));
    }

    /**
     * The shot branch runs first and sets camera fields; the shared effect fields are filled
     * afterwards, and some of them read q.plano and q.tunel.
     */
    public static Quadro quadro(double t, boolean curta, double[] c, double[] f, double[] u, double[] r, double[] p0,
                                double[] o, double[] m) {
        Quadro q = new Quadro();
        double dur = curta ? C_DUR : DUR;
        double bate = curta ? C_BATE : BATE;
        if (curta) {
            if (t < C_S4) {
                tunelPrimeira(q, t, o, f, u, r);
            } else {
                tunelFim(q, t - C_S4, C_BATE - C_S4, o, f, u);
            }
            q.plano = t < C_S4 ? 2 : 4;
        } else if (t < S1) {
            // The factor 1.15 makes k reach 1 at about 0.87 s, so the camera settles before S1. In
            // the frame around c it pulls in from (96, 70, 500) to (34, 18, 215), and the tremor
            // gets a 2.2 kick in the first 0.02 s.
            double k = eout(Math.min(1.0, t / S1 * 1.15));
            q.plano = 0;
            q.pos = em(c, f, u, r, lerp(96.0, 34.0, k), lerp(70.0, 18.0, k), lerp(500.0, 215.0, k));
            q.alvo = em(c, f, u, r, lerp(-14.0, -4.0, k), lerp(-40.0, -2.0, k), 0.0);
            q.fov = lerp(46.0, 58.0, k);
            q.rolo = lerp(-6.0, 4.0, k);
            q.tremor = soco(t, 0.0, 0.02, 0.5) * 2.2;
        } else if (t < S2) {
            // uu runs 0→1 across the dive. The camera rides 2.3 right, 1.1 up and 2.9→2.1 behind
            // the hero, while the fov widens from 58 to 98 with a cubic ease-in.
            double uu = (t - S1) / (S2 - S1);
            double[] h = heroi(t, p0, m);
            q.plano = 1;
            q.pos = em(h, f, u, r, 2.3, 1.1, 2.9 - 0.8 * uu);
            q.alvo = em(h, f, u, r, -1.4, 0.3, -30.0);
            q.fov = lerp(58.0, 98.0, ein(uu));
            q.rolo = lerp(-3.0, -11.0, uu);
            q.tremor = 0.2 + 0.25 * uu;
        } else if (t < S3) {
            q.plano = 2;
            tunelPrimeira(q, t - S2, o, f, u, r);
        } else if (t < S4) {
            double tl = t - S3;
            // Orbit angle at 0.8 rad/s starting from −0.5, so it reaches about 0.98 rad at S4. The
            // camera circles o on an ellipse of 1.8 by 1.1, and the roll follows the same sine.
            double a = tl * 0.8 - 0.5;
            q.plano = 3;
            q.tunel = true;
            q.heroiNoTunel = true;
            q.pos = em(o, f, u, r, 1.8 * Math.sin(a), 1.1 * Math.cos(a) + 0.3, 4.0);
            q.alvo = mais(o, f, 16.0);
            q.fov = 74.0;
            q.rolo = -14.0 * Math.sin(a);
            q.tremor = 0.08;
        } else {
            q.plano = 4;
            tunelFim(q, t - S4, BATE - S4, o, f, u);
        }
        if (!curta) {
            // The body follows the dive until S2 and then stays at m.
            q.corpo = t < S2 ? heroi(t, p0, m) : m;
        }
        // Black switches on one frame after the hit, at about 7.927 s in the long entry; the
        // 0.0001 margin absorbs floating-point rounding at the boundary.
        q.preto = t >= bate + QUADRO2 - 0.0001 ? 1.0 : 0.0;
        // && binds tighter than ||, so impact is set in the long entry's first frame, and in
        // either entry for the frame that starts at bate.
        q.impacto = !curta && t < QUADRO2 - 0.0001 || t >= bate && t < bate + QUADRO2 - 0.0001;
        q.vinheta = q.tunel ? 0.55 : 0.42;
        // The short entry gets one flash of 0.4 at the start. The long one gets 0.3 peaking at
        // 0.07 s and 0.4 peaking at 2.41 s, just before S2.
        q.clarao = curta ? 0.4 * soco(t, 0.0, 0.08, 0.14)
                : soco(t, 0.06, 0.01, 0.16) * 0.3 + soco(t, 2.33, 0.08, 0.14) * 0.4;
        if (curta) {
            q.radial = 0.035 + (t >= C_S4 ? 0.22 * ein((t - C_S4) / (C_BATE - C_S4)) : 0.0);
        } else if (t < 0.5) {
            q.radial = 0.3 * Math.exp(-t / 0.14);
        } else if (q.plano == 1) {
            // Shot 1 ramps from 0.05 to 0.21. Shots 2 and 3 hold 0.035, and shot 4 climbs to 0.255
            // at BATE.
            q.radial = 0.05 + 0.16 * ein((t - S1) / (S2 - S1));
        } else if (q.plano >= 2) {
            q.radial = 0.035 + (q.plano == 4 ? 0.22 * ein((t - S4) / (BATE - S4)) : 0.0);
        }
        // Zero radial past the end lets the screen pass in EntradaTela return early.
        if (t >= dur) {
            q.radial = 0.0;
        }
        return q;
    }

    /**
     * Camera 2 ahead of o and 0.45 up, wobbling ±0.3 on two sine rates. It looks 60 ahead and
     * sways ±3 sideways, with the fov drifting between 87 and 97.
     */
    private static void tunelPrimeira(Quadro q, double tl, double[] o, double[] f, double[] u, double[] r) {
        double wob = 0.3;
        q.tunel = true;
        double[] base = mais(o, f, 2.0);
        q.pos = em(base, f, u, r, Math.sin(tl * 2.1) * wob, 0.45 + Math.sin(tl * 3.3) * wob, 0.0);
        q.alvo = em(mais(q.pos, f, 60.0), f, u, r, Math.sin(tl * 1.3) * 3.0, 0.0, 0.0);
        q.fov = 92.0 + 5.0 * Math.sin(tl * 2.3);
        q.rolo = 10.0 * Math.sin(tl * 0.9);
        q.tremor = 0.12;
    }

    /**
     * Steady camera looking straight down f. Progress uu over dur drives the fov from 88 to 120
     * with a cubic ease-in and the tremor from 0.1 to 0.6.
     */
    private static void tunelFim(Quadro q, double tl, double dur, double[] o, double[] f, double[] u) {
        double uu = sat(tl / dur);
        q.tunel = true;
        double[] base = mais(o, f, 2.0);
        q.pos = mais(base, u, 0.4);
        q.alvo = mais(q.pos, f, 60.0);
        q.fov = lerp(88.0, 120.0, ein(uu));
        q.rolo = 3.0 * Math.sin(tl * 5.0);
        q.tremor = 0.1 + 0.5 * uu;
    }

    public static double chega(double t, boolean curta) {
        // Arrival factor 0→1: from 6.85 s to BATE in the long entry, and from 1.15 s to C_BATE in
        // the short one.
        return curta ? ss(C_S4 + 0.05, C_BATE, t) : t >= S4 ? ss(6.85, BATE, t) : 0.0;
    }

    public static double tempoDeTunel(double t, boolean curta) {
        // Tunnel-local clock. It matches the tl that quadro passes to tunelPrimeira, since the
        // short entry starts in the tunnel and the long one enters it at S2.
        return curta ? t : t - S2;
    }

    public static double pretoDaChegada(double desde) {
        // Black fades from 1 to 0 between 0.1 s and 1.25 s after arrival; it is 0.5 at 0.675 s.
        return 1.0 - ss(0.1, 1.25, desde);
    }

    /**
     * A sound cue with its start time in sequence seconds. ateS, fadeOut and fadeIn are only
     * carried here.
     */
    public record Som(String id, double t, float vol, float tom, double ateS, double fadeOut, double fadeIn) {
    }

    private static Som s(String id, double t, double vol) {
        // The short form uses tom 1 and zero for ateS, fadeOut and fadeIn.
        return new Som(id, t, (float) vol, 1.0F, 0.0, 0.0, 0.0);
    }

    private static Som s(String id, double t, double vol, double tom, double ateS, double fadeOut, double fadeIn) {
        return new Som(id, t, (float) vol, (float) tom, ateS, fadeOut, fadeIn);
    }

    /**
     * Start times are literals that mirror the marks (1.0 = S1, 2.45 = S2, 6.75 = S4, 7.86 =
     * BATE), so moving a mark means editing these too. The whoosh id appears twice, with different
     * volume and pitch.
     */
    public static final Som[] SONS = {s("halloween_fenda_estagio_5", 0.0, 1.3),
            s("champions_ultimate_explosion", 0.0, 0.8, 1.0, 1.1, 0.6, 0.0),
            s("halloween_fenda_quebra", 0.02, 0.9, 0.85, 0.0, 0.0, 0.0), s("halloween_fenda_succao_2", 0.15, 1.0),
            s("champions_dash_comet", 1.0, 1.0), s("travessia_entrada_rapida", 1.1, 0.85),
            s("halloween_portal_whoosh", 1.5, 1.0), s("halloween_portal_passagem", 2.0, 1.1),
            s("halloween_portal_viagem", 2.45, 0.62, 1.0, 5.43, 0.03, 0.1),
            s("travessia_saida", 2.5, 0.5, 1.0, 2.95, 0.4, 0.0),
            s("halloween_portal_whoosh", 5.4, 0.75, 1.1, 0.0, 0.0, 0.0),
            s("halloween_portal_chegada", 6.75, 0.6, 1.0, 1.1, 0.04, 0.0),
            s("ki_explosion_charge", 6.9, 0.75, 1.0, 0.96, 0.03, 0.0),
            s("ki_explosion_impact", 7.86, 0.95, 1.0, 0.75, 0.55, 0.0),
            s("champions_ground_impact", 7.86, 1.0, 1.0, 0.9, 0.5, 0.0)};
    /**
     * Short-entry cues that land on the short marks: 1.1 = C_S4 and 2.3 = C_BATE.
     */
    public static final Som[] SONS_CURTA = {s("halloween_portal_passagem", 0.0, 1.1),
            s("champions_dash_comet", 0.05, 0.8), s("halloween_portal_viagem", 0.05, 0.62, 1.0, 2.27, 0.03, 0.1),
            s("halloween_portal_chegada", 1.1, 0.6, 1.0, 1.1, 0.04, 0.0),
            s("ki_explosion_charge", 1.25, 0.75, 1.0, 0.96, 0.03, 0.0),
            s("ki_explosion_impact", 2.3, 0.95, 1.0, 0.75, 0.55, 0.0),
            s("champions_ground_impact", 2.3, 1.0, 1.0, 0.9, 0.5, 0.0)};
}
