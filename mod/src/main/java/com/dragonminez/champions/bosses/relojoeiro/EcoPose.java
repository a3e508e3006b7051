/*
 * Picks an animation clip and tick for an echo and interpolates its position and yaw along a
 * recorded path. escolher asks acao whether a recorded action started less than ACAO_MS ago and
 * plays that clip from its start; otherwise it shows a flying or idle pose. noCaminho interpolates
 * position with cubic Hermite curves whose tangents tangente limits against overshoot. It runs yaw
 * through menor so turns take the short way round.
 */
package com.dragonminez.champions.bosses.relojoeiro;

public final class EcoPose {

    public static final String PARADO = "invasao.postura_luta";
    public static final String VOO = "base.fly_front";
    public static final String SOCO = "combat.golpe_direto";
    public static final String KI = "ki.barrage_fire";
    public static final String DASH = "base.dash_front";
    public static final String FORMA = "invasao.postura_bracos";

    public static final long ACAO_MS = 600;

    /**
     * The two thresholds give hysteresis: flying starts above 6.0 and stops only at 4.2 or below,
     * so speeds near one threshold do not flicker.
     */
    public static final double VOO_BPS = 6.0;
    public static final double VOO_SAI_BPS = 4.2;
    public static final double TIQUE_PARADO = 10.0;

    private EcoPose() {}

    public record Pose(String clipe, double tique) {}

    public static boolean voa(double velocidade, boolean voando) {
        return velocidade > (voando ? VOO_SAI_BPS : VOO_BPS);
    }

    /**
     * This overload always passes voando false, so it needs a speed above VOO_BPS to pick the
     * flying pose.
     */
    public static Pose escolher(long[] tempos, int[] tipos, long agora, double velocidade) {
        return escolher(tempos, tipos, agora, voa(velocidade, false));
    }

    public static Pose escolher(long[] tempos, int[] tipos, long agora, boolean voando) {
        int acao = acao(tempos, agora);
        if (acao >= 0) {
            // The tick is elapsed ms over 50, so 300 ms after the action gives tick 6.0.
            return new Pose(clipeDaAcao(tipos[acao]), (agora - tempos[acao]) / 50.0);
        }
        return new Pose(voando ? VOO : PARADO, TIQUE_PARADO);
    }

    /**
     * tempos must be ascending, because the scan stops at the first time after agora. Take times
     * 0, 500 and 2000: at 900 the last started is index 1, and 400 < 600, so it returns 1; at 1200
     * it returns -1.
     */
    public static int acao(long[] tempos, long agora) {
        int ultimo = -1;
        for (int k = 0; k < tempos.length && tempos[k] <= agora; k++) {
            ultimo = k;
        }
        if (ultimo >= 0 && agora - tempos[ultimo] < ACAO_MS) {
            return ultimo;
        }
        return -1;
    }

    public static String clipeDaAcao(int tipo) {
        switch (tipo) {
            case EcoRegistro.SOCO:  return SOCO;
            case EcoRegistro.KI:    return KI;
            case EcoRegistro.DASH:  return DASH;
            case EcoRegistro.FORMA: return FORMA;
            default:                return PARADO;
        }
    }

    public static void noCaminho(long[] tempos, double[] xs, double[] ys, double[] zs,
                                 float[] giros, long t, double[] saida) {
        noCaminho(tempos, xs, ys, zs, giros, (double) t, saida);
    }

    /**
     * Writes x, y, z and yaw into saida, which needs at least four slots. Times outside the
     * samples clamp to the first or last sample, and empty input writes zeros.
     */
    public static void noCaminho(long[] tempos, double[] xs, double[] ys, double[] zs,
                                 float[] giros, double agora, double[] saida) {
        int n = tempos.length;
        if (n == 0) {
            saida[0] = saida[1] = saida[2] = saida[3] = 0;
            return;
        }
        if (n == 1 || agora <= tempos[0]) {
            saida[0] = xs[0];
            saida[1] = ys[0];
            saida[2] = zs[0];
            saida[3] = giros[0];
            return;
        }
        if (agora >= tempos[n - 1]) {
            saida[0] = xs[n - 1];
            saida[1] = ys[n - 1];
            saida[2] = zs[n - 1];
            saida[3] = giros[n - 1];
            return;
        }

        // The search keeps tempos[lo] <= agora < tempos[hi] until lo and hi are adjacent; the two
        // clamps above guarantee this holds at the start.
        int lo = 0;
        int hi = n - 1;
        while (hi - lo > 1) {
            int meio = (lo + hi) >>> 1;
            if (tempos[meio] <= agora) {
                lo = meio;
            } else {
                hi = meio;
            }
        }
        // The 1 ms floor avoids dividing by zero when two samples share a timestamp.
        double dt = Math.max(1L, tempos[hi] - tempos[lo]);
        double frac = (agora - tempos[lo]) / dt;

        saida[0] = hermite(xs[lo], vel(tempos, xs, lo), xs[hi], vel(tempos, xs, hi), dt, frac);
        saida[1] = hermite(ys[lo], vel(tempos, ys, lo), ys[hi], vel(tempos, ys, hi), dt, frac);
        saida[2] = hermite(zs[lo], vel(tempos, zs, lo), zs[hi], vel(tempos, zs, hi), dt, frac);

        // The yaw target is giros[lo] plus the shortest difference, so 350 to 10 moves +20 toward
        // 370 rather than -340, and the output may fall outside the input's range.
        double difAng = menor(giros[hi] - giros[lo]);
        double vEntrada = lo > 0 ? menor(giros[lo] - giros[lo - 1]) / Math.max(1L, tempos[lo] - tempos[lo - 1])
                                 : difAng / dt;
        double vSaida = hi < n - 1 ? menor(giros[hi + 1] - giros[hi]) / Math.max(1L, tempos[hi + 1] - tempos[hi])
                                   : difAng / dt;
        double vMedia = difAng / dt;
        saida[3] = hermite(giros[lo], tangente(vEntrada, vMedia),
                           giros[lo] + difAng, tangente(vMedia, vSaida), dt, frac);
    }

    /**
     * Wraps a difference into [-180, 180): 190 gives -170, -190 gives 170, and 180 gives -180.
     */
    static double menor(double graus) {
        return ((graus % 360.0 + 540.0) % 360.0) - 180.0;
    }

    /**
     * Gives the slope per ms at sample i: one-sided at either end, and tangente of the two
     * neighbouring slopes inside.
     */
    private static double vel(long[] t, double[] v, int i) {
        int n = t.length;
        if (n < 2) return 0;
        if (i == 0) {
            return (v[1] - v[0]) / Math.max(1L, t[1] - t[0]);
        }
        if (i == n - 1) {
            return (v[i] - v[i - 1]) / Math.max(1L, t[i] - t[i - 1]);
        }
        double esq = (v[i] - v[i - 1]) / Math.max(1L, t[i] - t[i - 1]);
        double dir = (v[i + 1] - v[i]) / Math.max(1L, t[i + 1] - t[i]);
        return tangente(esq, dir);
    }

    /**
     * Returns zero when the slopes differ in sign or either is zero, so peaks stay flat. Otherwise
     * it returns their mean, capped at three times the smaller magnitude: slopes 1 and 10 give a
     * mean of 5.5, capped to 3.
     */
    static double tangente(double antes, double depois) {
        if (antes * depois <= 0) {
            return 0;
        }
        double media = 0.5 * (antes + depois);
        double limite = 3.0 * Math.min(Math.abs(antes), Math.abs(depois));
        if (Math.abs(media) > limite) {
            return Math.signum(media) * limite;
        }
        return media;
    }

    /**
     * Cubic Hermite for s in 0..1 returns p0 at 0 and p1 at 1; the tangents are per ms, hence the
     * scaling by dt.
     */
    static double hermite(double p0, double m0, double p1, double m1, double dt, double s) {
        double s2 = s * s;
        double s3 = s2 * s;
        return (2 * s3 - 3 * s2 + 1) * p0
                + (s3 - 2 * s2 + s) * dt * m0
                + (-2 * s3 + 3 * s2) * p1
                + (s3 - s2) * dt * m1;
    }
}
