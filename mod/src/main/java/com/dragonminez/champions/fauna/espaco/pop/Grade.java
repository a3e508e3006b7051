package com.dragonminez.champions.fauna.espaco.pop;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;

/**
 * A grade de células do sorteio. Cada célula é um {@code long} só (cx nos 32 bits altos, cz nos 32
 * baixos). A semente de uma célula numa semana sai da {@code mistura}, de modo que a semente de uma
 * célula não diz nada da vizinha.
 */
public final class Grade {

    /** Lado da célula, em blocos. */
    public static final int TAM = 1024;

    private Grade() {}

    public static long celula(double x, double z) {
        // Floor first, then floorDiv, so negative values round down. x = -1 is cell -1, x = 1023.9
        // is cell 0, and x = 1024 is cell 1.
        return chave(Math.floorDiv((long) Math.floor(x), TAM), Math.floorDiv((long) Math.floor(z), TAM));
    }

    public static long chave(long cx, long cz) {
        // cz is masked so its sign bits do not overwrite cx. chave(-1, -1) is all ones and still
        // decodes to (-1, -1).
        return (cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public static int cx(long celula) {
        // The arithmetic shift keeps the sign of cx.
        return (int) (celula >> 32);
    }

    public static int cz(long celula) {
        return (int) celula;
    }

    public static double minX(long celula) {
        return cx(celula) * (double) TAM;
    }

    public static double minZ(long celula) {
        return cz(celula) * (double) TAM;
    }

    public static double centroX(long celula) {
        return minX(celula) + TAM / 2.0;
    }

    public static double centroZ(long celula) {
        return minZ(celula) + TAM / 2.0;
    }

    /** As células que um raio {@code r} em (x,z) toca, mais perto primeiro. */
    public static List<Long> vizinhas(double x, double z, double r) {
        // These are the cells covering the square of side 2r. For example, r = 1500 at the origin
        // gives cx and cz from -2 to 1, which is 16 cells.
        long cx0 = Math.floorDiv((long) Math.floor(x - r), TAM), cx1 = Math.floorDiv((long) Math.floor(x + r), TAM);
        long cz0 = Math.floorDiv((long) Math.floor(z - r), TAM), cz1 = Math.floorDiv((long) Math.floor(z + r), TAM);
        List<Long> saida = new ArrayList<>((int) ((cx1 - cx0 + 1) * (cz1 - cz0 + 1)));
        for (long cx = cx0; cx <= cx1; cx++) {
            for (long cz = cz0; cz <= cz1; cz++) {
                saida.add(chave(cx, cz));
            }
        }
        // Cells are sorted by the distance from each cell centre to the query point.
        saida.sort((a, b) -> Double.compare(dist2(a, x, z), dist2(b, x, z)));
        return saida;
    }

    private static double dist2(long celula, double x, double z) {
        double dx = centroX(celula) - x, dz = centroZ(celula) - z;
        return dx * dx + dz * dz;
    }

    /** A semente da célula para esta semente base e esta semana: mesma semana, mesmas vagas. */
    public static long semente(long base, long celula, int semana) {
        // Each part is mixed separately before the xor, so changing the base, the cell or the week
        // gives a different seed.
        return mistura(base ^ mistura(celula * 0x9E3779B97F4A7C15L)
                ^ mistura(semana * -3335678366873096957L + 7146057691288625177L));
    }

    /**
     * Each xor-shift and odd multiply is invertible, so distinct inputs always give distinct
     * outputs.
     */
    public static long mistura(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A semana ISO da data no fuso dado, como ano*100+semana. */
    public static int semanaIso(long epochMs, ZoneId fuso) {
        ZonedDateTime d = Instant.ofEpochMilli(epochMs).atZone(fuso);
        // This uses the week-based year, not the calendar year. Days at the turn of the year can
        // belong to the neighbouring year's week, so the value keeps rising across the boundary.
        return d.get(IsoFields.WEEK_BASED_YEAR) * 100 + d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    /** O sorteador da célula: determinístico (avança a constante áurea e mistura), zero alocação. */
    public static final class Sorteio {
        private long s;

        public Sorteio(long semente) {
            this.s = semente;
        }

        public long proximo() {
            s += 0x9E3779B97F4A7C15L;
            return mistura(s);
        }

        /** Unidade em [0,1) com 53 bits do sorteio. */
        public double unidade() {
            // 53 bits fit a double exactly, so the result is in [0, 1) and never rounds up to 1.
            return (proximo() >>> 11) * (1.0 / (1L << 53));
        }

        public int entre(int min, int max) {
            // Both ends are included. entre(1, 3) gives 1, 2 or 3 with equal chance. When max <=
            // min, the result is min.
            return max <= min ? min : min + (int) Math.floor(unidade() * (max - min + 1));
        }

        public double entre(double min, double max) {
            // max is excluded because unidade is always below 1.
            return min + unidade() * (max - min);
        }
    }
}
