/*
 * Decides whether a spark lies within viewing range of a player's eyes, using no stored state.
 * Space is split into 192-block cubes, and each cube is filled or left empty for the current day
 * by a hash of its coordinates and the day number. A filled cube's spark sits at a hashed point
 * inside it and drifts sinusoidally over time. The public overload reads its limits from config,
 * and the package overload does the geometry.
 */
package com.dragonminez.champions.fauna.espaco.bestiario;

import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;

import net.minecraft.world.phys.Vec3;

public final class FaunaCentelhasVistas {
    private static final double CELULA = 192.0, PROFUNDEZAS = -1500.0;
    private static final long DIA_MS = 86_400_000L;
    private FaunaCentelhasVistas() {}

    /**
     * Returns false when the spark budget is zero, or below 2 in reduced mode. The range is
     * clamped to 16–192 blocks and then capped by pop.ver_raio; with the defaults it is min(96,
     * 48) = 48.
     */
    public static boolean perto(Vec3 olhos, long agora, boolean reduzido) {
        long orcamento = FaunaEspacoConfig.inteiro("desenho", "centelhas", 300L);
        if (orcamento < (reduzido ? 2 : 1)) return false;
        double alcance = Math.max(16.0, Math.min(CELULA, FaunaEspacoConfig.numero("desenho", "centelhasAlcance", 96.0)));
        double raio = Math.min(alcance, FaunaEspacoConfig.numero("pop", "ver_raio", 48.0));
        return perto(olhos, agora, FaunaEspacoConfig.numero("desenho", "pisoVida", -9000.0), raio);
    }

    static boolean perto(Vec3 olhos, long agora, double piso, double raio) {
        if (olhos.f_82480_ < piso || raio <= 0.0) return false;
        // floorDiv keeps negative times on the previous day. For example, agora 90,000,000 gives
        // day 1, so the whole spark layout changes at each day boundary.
        long dia = Math.floorDiv(agora, DIA_MS);
        double t = agora / 1000.0;
        long ix = (long) Math.floor(olhos.f_82479_ / CELULA), iy = (long) Math.floor(olhos.f_82480_ / CELULA),
                iz = (long) Math.floor(olhos.f_82481_ / CELULA);
        // Checks the 27 cubes around the eye's cube.
        for (long x = ix - 1; x <= ix + 1; x++) for (long y = iy - 1; y <= iy + 1; y++)
            for (long z = iz - 1; z <= iz + 1; z++) {
                long s = semente(x, y, z, dia, piso);
                if (s != 0 && olhos.m_82557_(centro(x, y, z, s, t)) <= raio * raio) return true;
            }
        return false;
    }

    /**
     * Cubes whose centre height is below piso plus one cube are empty; for example, cube y = 0 has
     * its centre at 96. Other cubes are filled with chance 0.30, or 0.12 when the centre is below
     * -1500. Setting the low bit keeps a filled seed nonzero, because zero means empty.
     */
    static long semente(long x, long y, long z, long dia, double piso) {
        double meio = (y + 0.5) * CELULA;
        if (meio < piso + CELULA) return 0L;
        long s = x * 73_856_093L ^ y * 19_349_663L ^ z * 83_492_791L ^ dia * 2_654_435_761L;
        return hash(s, 11) < (meio < PROFUNDEZAS ? 0.12 : 0.30) ? (s | 1L) : 0L;
    }

    /**
     * The spark sits between 20% and 80% across the cube horizontally and between 25% and 75%
     * vertically. It drifts up to 46 blocks horizontally and 18 vertically.
     */
    static Vec3 centro(long x, long y, long z, long s, double t) {
        return new Vec3(
                (x + .2 + .6 * hash(s, 21)) * CELULA + deriva(s, t, 1, .035, 46),
                (y + .25 + .5 * hash(s, 22)) * CELULA + deriva(s, t, 2, .05, 18),
                (z + .2 + .6 * hash(s, 23)) * CELULA + deriva(s, t, 3, .03, 46));
    }

    private static double deriva(long s, double t, int eixo, double freq, double amplitude) {
        return amplitude * Math.sin((freq + .04 * hash(s, eixo + 3)) * t + hash(s, eixo) * 6.283);
    }

    /**
     * Mixes the seed and a salt into 64 bits and returns the top 53 as a double in [0, 1).
     */
    private static double hash(long i, int sem) {
        long h = i * -7_046_029_254_386_353_131L + sem * -4_417_276_706_812_531_889L;
        h ^= h >>> 31;
        h *= -4_658_895_280_553_007_687L;
        h ^= h >>> 29;
        h *= -7_723_592_293_110_705_685L;
        h ^= h >>> 32;
        return (h >>> 11) * (1.0 / (1L << 53));
    }
}
