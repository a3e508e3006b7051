/*
 * Draws the particle effects for a departure and an arrival, each driven by elapsed time t in
 * seconds from a frame q and a brush fx. partida and chegada lay out a beam, a light column, shock
 * rings and flashes on fixed time windows, while astrolabio draws the spinning ring emblem above
 * the target. tremor supplies the shared flicker that scales most brightness values. pontos is one
 * static scratch buffer that each beam or arc rewrites before passing it to glow and nucleo with a
 * row count, so its contents only hold for the draw call that follows.
 */
package com.dragonminez.champions.herdeiro.via;

import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.planetabills.viagem.ViagemFx;
import com.dragonminez.champions.planetabills.viagem.ViagemRoteiro;

public final class ViaAprendizFx {

    private ViaAprendizFx() {}

    public static final double[] PRATA = {0.80, 0.86, 1.0};
    public static final double[] AZUL = {0.30, 0.55, 1.0};
    public static final double[] LUZ  = {0.62, 0.92, 1.0};
    public static final double[] BRANCO = {1.0, 1.0, 1.0};

    private static final double[][] pontos = new double[16][3];

    private static double ruido(int a, int b) {
        long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + 1609587929392839161L;
        h = (h ^ (h >>> 29)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return ((h >>> 11) & 0xFFFFFL) / (double) (1 << 20);
    }

    private static double smoothstep(double e0, double e1, double x) {
        return ViagemRoteiro.ss(e0, e1, x);
    }

    /**
     * Flicker factor in [0.30, 1.0]: two sines give 0.60 to 1.0, and in the first 0.22 s of every
     * 2.3 s cycle a dip pulls it down to 0.45 at the midpoint. For example, t=0 and semente=0 give
     * base 0.80, phase 0, no dip, so the result is 0.80. semente staggers effects so they don't
     * flicker in step.
     */
    public static double tremor(double t, int semente) {
        double base = 0.80 + 0.12 * Math.sin(t * 7.3 + semente * 1.9) + 0.08 * Math.sin(t * 13.1 + semente * 0.7);
        double ph = (t + semente * 0.37) % 2.3;
        double piscada = ph < 0.22 ? 0.45 + 0.55 * Math.abs(ph - 0.11) / 0.11 : 1.0;
        return Math.max(0.30, Math.min(1.0, base * piscada));
    }

    /**
     * Null gives false; otherwise true only for ids ending in one of the three suffixes.
     */
    public static boolean pulaSom(String id) {
        return id != null && (id.endsWith(":staff_slam")
                || id.endsWith(":staff_spin")
                || id.endsWith(":invocacao_sfx_corpo_luz"));
    }

    public static void astrolabio(PincelFx fx, double cx, double cy, double cz,
                                  double raio, double t, double forca) {
        // A negligible force or radius draws nothing.
        if (forca <= 0.01 || raio <= 0.02) return;
        double amp = forca * tremor(t, 3);

        // Each ring axis is (sin i·cos a, cos i, sin i·sin a), a unit vector tilted i radians from
        // vertical whose azimuth a turns with t; the three rings spin at different rates, the
        // middle one backwards.
        double o1a = t * 0.90, o1i = 1.15;
        ViagemFx.anel(fx, cx, cy, cz, raio, raio * 0.10, amp * 0.85, PRATA,
                Math.sin(o1i) * Math.cos(o1a), Math.cos(o1i), Math.sin(o1i) * Math.sin(o1a));

        double o2a = -t * 1.40 + 1.2, o2i = 0.55;
        ViagemFx.anel(fx, cx, cy, cz, raio * 0.78, raio * 0.08, amp * 0.90, AZUL,
                Math.sin(o2i) * Math.cos(o2a), Math.cos(o2i), Math.sin(o2i) * Math.sin(o2a));

        double o3a = t * 2.10 + 2.3, o3i = 1.45;
        ViagemFx.anel(fx, cx, cy, cz, raio * 0.55, raio * 0.07, amp * 1.0, LUZ,
                Math.sin(o3i) * Math.cos(o3a), Math.cos(o3i), Math.sin(o3i) * Math.sin(o3a));

        // 12 marcadores em volta do anel externo, no plano perpendicular ao eixo 1.
        double nx = Math.sin(o1i) * Math.cos(o1a), ny = Math.cos(o1i), nz = Math.sin(o1i) * Math.sin(o1a);
        // u is a horizontal vector perpendicular to the axis n, and v = n × u completes the basis
        // of the ring's plane.
        double ux, uy, uz;
        if (Math.abs(ny) > 0.9) { ux = 1; uy = 0; uz = 0; }
        else { double pl = Math.hypot(nx, nz); ux = -nz / pl; uy = 0; uz = nx / pl; }
        double vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        // Markers sit every 30 degrees at 1.08 times the radius and drift with t; i = 0, 3, 6, 9
        // are brighter and larger.
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6 + t * 0.3;
            double ca = Math.cos(a) * raio * 1.08, sa = Math.sin(a) * raio * 1.08;
            fx.ponto(cx + ux * ca + vx * sa, cy + uy * ca + vy * sa, cz + uz * ca + vz * sa,
                    0.9, 0.95, 1.0, amp * (i % 3 == 0 ? 0.9 : 0.5), raio * (i % 3 == 0 ? 0.07 : 0.045));
        }

        fx.estrela(cx, cy, cz, raio * 0.9, raio * 0.9, t * 0.8, 1, 1, 1, amp * 0.9);
        fx.sprite(cx, cy, cz, raio * 3.2, raio * 3.2, 0, LUZ[0], LUZ[1], LUZ[2], amp * 0.35);
    }

    // partida: feixe subindo do ponto de partida, coluna de luz, astrolabio
    // sobre o alvo e o clarao final.
    public static void partida(PincelFx fx, ViagemRoteiro.Quadro q, double t, double[] alvo, boolean euExibo) {
        double[] e = q.p(0.5, 0.22, 0);

        // o feixe sobe do solo nos primeiros 0.9s; a coluna some a partir de 4.55s.
        double sobe = smoothstep(0.0, 0.7, t);
        double some = smoothstep(4.55, 5.1499999999999995, t);
        // The beam is 8 points straight up from e, grown to 42 units by 0.7 s and faded out
        // between 0.7 and 0.9 s; brightness rises from 0.3 at the base to 1.0 at the tip.
        if (t < 0.9) {
            double al = 42.0 * sobe;
            for (int i = 0; i < 8; i++) {
                double u = i / 7.0;
                pontos[i][0] = e[0];
                pontos[i][1] = e[1] + al * u;
                pontos[i][2] = e[2];
            }
            double fade = 1.0 - smoothstep(0.7, 0.9, t);
            fx.glow(pontos, 8, i -> 0.55, i -> fade * 0.55 * (0.3 + 0.7 * i / 7.0),
                    LUZ[0], LUZ[1], LUZ[2], false);
            fx.nucleo(pontos, 8, i -> 0.12, i -> fade * (0.3 + 0.7 * i / 7.0), 1, 1, 1, false, false);
            fx.estrela(e[0], e[1] + al, e[2], 1.4, 1.4, t * 3.0, 1, 1, 1, fade * 0.8);
        }

        // a coluna principal: cresce, se estreita perto do pico e oscila levemente.
        double col = smoothstep(0.45, 1.0, t) * (1.0 - some) * tremor(t, 0);
        double pico = smoothstep(3.8, 4.6, t);
        ViagemFx.coluna(fx, e, col * (0.6 + 0.25 * pico),
                0.78 - 0.22 * pico + 0.06 * Math.sin(t * 9.0), 0.0, 40.0, t);

        // enquanto a coluna some, um trecho dela dispara para o alto
        if (some > 0 && some < 1) {
            double ra = 80.0 * some * some;
            ViagemFx.coluna(fx, e, (1.0 - some) * 0.7, 0.45 * (1.0 - 0.5 * some), ra, ra + 50.0, t);
        }

        // astrolabio sobre a cabeca do alvo + elo ate a coluna
        double[] al = euExibo ? new double[]{q.ox, q.oy, q.oz} : alvo;
        double conv = smoothstep(0.3, 1.2, t) * (1.0 - smoothstep(4.6, 5.0, t));
        // soco peaks near 3.25 s and briefly enlarges and brightens the emblem.
        double soco = ViagemRoteiro.soco(t, 3.25, 0.08, 0.5);
        if (al != null && conv > 0.01) {
            double ax = al[0], ay = al[1] + 2.45, az = al[2];
            astrolabio(fx, ax, ay, az, 0.42 + 0.12 * soco, t, conv * (0.75 + 0.25 * soco));
            if (!euExibo) {
                double ddx = e[0] - ax, ddz = e[2] - az;
                double dist = Math.sqrt(ddx * ddx + ddz * ddz);
                // The link is drawn only for a horizontal distance between 0.5 and 64. Its 12
                // points run from the emblem to 1.6 above e with an arch of sin(πu)·min(3,
                // 0.15·dist), so 10 units apart arch 1.5 at the middle.
                if (dist > 0.5 && dist < 64) {
                    for (int i = 0; i < 12; i++) {
                        double u = i / 11.0;
                        pontos[i][0] = ax + ddx * u;
                        pontos[i][1] = ay + (e[1] + 1.6 - ay) * u + Math.sin(Math.PI * u) * Math.min(3.0, dist * 0.15);
                        pontos[i][2] = az + ddz * u;
                    }
                    double pu = conv * 0.5 * tremor(t, 7);
                    fx.glow(pontos, 12, u -> 0.22, u -> pu * (0.5 + 0.5 * Math.sin(u * 0.9 - t * 9.0)),
                            LUZ[0], LUZ[1], LUZ[2], false);
                }
            }
        }

        // anel de choque no solo + clarao final
        double pa = t - 3.8;
        // Over 0.8 s the ring eases out from 0.5 to 4.7 in radius; at u = 0.5 it is 0.5 + 4.2·0.75
        // = 3.65, and alpha falls linearly to 0.
        if (pa >= 0 && pa < 0.8) {
            double u = pa / 0.8;
            ViagemFx.anel(fx, e[0], e[1] + 0.08, e[2], 0.5 + 4.2 * (1 - (1 - u) * (1 - u)),
                    0.20, (1 - u) * 0.9, PRATA, 0, 1, 0);
        }
        double c2 = ViagemRoteiro.soco(t, 4.6, 0.05, 0.30);
        if (c2 > 0.01) fx.sprite(e[0], e[1] + 1.2, e[2], 7.0, 7.0, 0, LUZ[0], LUZ[1], LUZ[2], c2 * 0.8);
    }

    // chegada: feixe descendo ate o solo e, depois, coluna e anel de choque no ponto de pouso.
    public static void chegada(PincelFx fx, ViagemRoteiro.Quadro q, double t) {
        double[] e = q.p(0.5, 0.22, 0);
        double intro = 1.25;
        // The beam tip descends as al = 28·(1 − t/1.25)^1.6, from 28 to 0; at t = 0.625 al is
        // about 9.2. Points extend 50 units above the tip and dim toward the top.
        if (t < intro) {
            double al = 28.0 * Math.pow(1 - t / intro, 1.6);
            for (int i = 0; i < 8; i++) {
                double u = i / 7.0;
                pontos[i][0] = e[0];
                pontos[i][1] = e[1] + al + 50.0 * u;
                pontos[i][2] = e[2];
            }
            double fade = tremor(t, 2);
            fx.glow(pontos, 8, i -> 0.8, i -> fade * 0.6 * (1.0 - i / 7.0), LUZ[0], LUZ[1], LUZ[2], false);
            fx.nucleo(pontos, 8, i -> 0.18, i -> fade * (1.0 - i / 7.0), 1, 1, 1, false, false);
            fx.estrela(e[0], e[1] + al, e[2], 2.2, 2.2, t * 3.0, 1, 1, 1, 0.9 * fade);
        }
        double ta = t - intro;
        // Nothing after the beam is drawn until it lands.
        if (ta < 0) return;
        // After landing the column widens from 0.70 to 0.95 and fades out between 0.4 and 1.8 s.
        ViagemFx.coluna(fx, e, (1.0 - smoothstep(0.4, 1.8, ta)) * 0.7 * tremor(t, 1),
                0.70 + 0.25 * smoothstep(0.0, 1.2, ta), 0.0, 36.0, t);
        // The landing ring grows from 0.4 to 5.4 over 0.9 s with the same ease-out as the
        // departure ring.
        if (ta < 0.9) {
            double u = ta / 0.9;
            ViagemFx.anel(fx, e[0], e[1] + 0.08, e[2], 0.4 + 5.0 * (1 - (1 - u) * (1 - u)),
                    0.24, (1 - u) * 0.9, PRATA, 0, 1, 0);
            fx.sprite(e[0], e[1] + 0.8, e[2], 6.0, 6.0, 0, LUZ[0], LUZ[1], LUZ[2],
                    0.7 * ViagemRoteiro.soco(ta, 0.0, 0.04, 0.25));
        }
    }
}
