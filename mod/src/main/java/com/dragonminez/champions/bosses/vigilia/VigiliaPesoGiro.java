/*
 * Maps an animation clip and elapsed milliseconds to a weight through piecewise-linear curves over
 * paired time and value tables. peso picks the table by clip name and curva interpolates. Unknown
 * clips, null names and negative times weigh 1.0, as does any time at or past a table's last key.
 */
package com.dragonminez.champions.bosses.vigilia;

public final class VigiliaPesoGiro {

    private VigiliaPesoGiro() {
    }

    /**
     * Each time table must be strictly ascending and match its value table in length, index by
     * index.
     */
    private static final long[] LAMINA_MS = { 0L, 50L, 100L, 150L, 200L, 250L, 300L, 350L, 400L, 450L, 650L, 750L, 800L, 850L, 900L, 950L, 1000L, 1050L, 1100L, 1900L, 1950L, 2000L, 2050L, 2100L, 2150L, 2200L, 2250L, 2350L, 2600L, 2700L, 2750L, 2800L, 2850L, 2900L, 2950L, 3000L, 3050L, 3100L, 3200L };
    private static final double[] LAMINA_P = { 1.0, 0.9964, 0.986, 0.9696, 0.9477, 0.9211, 0.8904, 0.8564, 0.8197, 0.7809, 0.6191, 0.5436, 0.5096, 0.4789, 0.4523, 0.4304, 0.414, 0.4036, 0.4, 0.4, 0.4031, 0.4118, 0.4258, 0.4444, 0.4673, 0.4938, 0.5234, 0.5899, 0.7743, 0.8444, 0.8766, 0.9063, 0.9328, 0.9556, 0.9742, 0.9882, 0.9969, 1.0, 1.0 };

    private static final long[] CLARAO_MS = { 0L, 50L, 100L, 150L, 200L, 250L, 300L, 350L, 400L, 500L, 600L, 850L, 950L, 1050L, 1150L, 1200L, 1250L, 1300L, 1350L, 1400L, 1450L, 1500L, 2550L, 2600L, 2650L, 2700L, 2750L, 2800L, 2850L, 2900L, 3000L, 3100L, 3250L, 3550L, 3650L, 3750L, 3800L, 3900L, 4000L, 4050L, 4100L, 4150L, 4200L, 4250L, 4300L, 4400L };
    private static final double[] CLARAO_P = { 1.0, 0.9974, 0.9898, 0.9776, 0.9611, 0.9408, 0.9168, 0.8897, 0.8597, 0.7926, 0.7184, 0.5205, 0.4438, 0.3728, 0.3103, 0.2832, 0.2593, 0.2389, 0.2224, 0.2102, 0.2026, 0.2, 0.2, 0.2019, 0.2076, 0.2166, 0.2289, 0.2443, 0.2625, 0.2832, 0.3315, 0.3874, 0.4816, 0.6851, 0.7509, 0.8126, 0.8414, 0.8938, 0.9375, 0.9557, 0.9711, 0.9834, 0.9924, 0.9981, 1.0, 1.0 };

    public static double peso(String clipe, long ms) {
        if (clipe == null || ms < 0L) {
            return 1.0;
        }
        return switch (clipe) {
            // "lamina_d" and "lamina_e" share one curve.
            case "lamina_d", "lamina_e" -> curva(LAMINA_MS, LAMINA_P, ms);
            case "clarao" -> curva(CLARAO_MS, CLARAO_P, ms);
            default -> 1.0;
        };
    }

    /**
     * "clarao" becomes "animation.vigilia.clarao".
     */
    public static String clipe(String anim) {
        return "animation.vigilia." + anim;
    }

    static double curva(long[] ms, double[] p, long agora) {
        // Before the first key, returns p[0]; at or after the last, returns 1.0 rather than p's
        // last entry.
        if (agora <= ms[0]) {
            return p[0];
        }
        if (agora >= ms[ms.length - 1]) {
            return 1.0;
        }
        // Scans for the first key not below agora; the guards above keep it inside the table. For
        // example, LAMINA at 500 ms lies between 450 (0.7809) and 650 (0.6191), so a = 0.25 and
        // the result is 0.74045.
        int i = 1;
        while (ms[i] < agora) {
            i++;
        }
        double a = (double) (agora - ms[i - 1]) / (double) (ms[i] - ms[i - 1]);
        return p[i - 1] + (p[i] - p[i - 1]) * a;
    }
}
