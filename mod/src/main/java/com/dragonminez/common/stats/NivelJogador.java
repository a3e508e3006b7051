/*
 * Stores player levels as non-negative longs in NBT tags and formats them for display. Writing
 * puts a saturated int under the plain key and the full value under the key plus "Long". Reading
 * prefers the suffixed key and falls back to the plain one. Absent data or a null tag or key reads
 * as 0, and negative input is clamped to zero throughout.
 */
package com.dragonminez.common.stats;

import com.dragonminez.common.numeric.ExactNumberFormatter;

import java.math.BigInteger;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

public final class NivelJogador {
    public static final String SUFIXO_LONG = "Long";

    private NivelJogador() {
    }

    public static int saturado(long nivel) {
        // For example, -5 gives 0, 3_000_000_000 gives 2147483647, and 500 stays 500.
        if (nivel <= 0L) return 0;
        if (nivel >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) nivel;
    }

    // Stores a clamped int under the key and the full value under the key plus suffix.
    public static void escrever(CompoundTag tag, String chave, long nivel) {
        if (tag == null || chave == null) return;
        long valor = Math.max(0L, nivel);
        tag.m_128405_(chave, saturado(valor));
        tag.m_128356_(chave + SUFIXO_LONG, valor);
    }

    public static long ler(CompoundTag tag, String chave) {
        if (tag == null || chave == null) return 0L;
        // The suffixed key is checked first, so a level above the int range written by escrever
        // reads back whole. The plain key only serves tags that lack the suffixed one.
        if (tag.m_128425_(chave + SUFIXO_LONG, 99)) return Math.max(0L, tag.m_128454_(chave + SUFIXO_LONG));
        if (tag.m_128425_(chave, 99)) return Math.max(0L, tag.m_128454_(chave));
        return 0L;
    }

    public static boolean tem(CompoundTag tag, String chave) {
        return tag != null && chave != null && (tag.m_128425_(chave + SUFIXO_LONG, 99) || tag.m_128425_(chave, 99));
    }

    public static String compacto(long nivel) {
        try {
            return ExactNumberFormatter.compact(BigInteger.valueOf(Math.max(0L, nivel)));
        } catch (IllegalArgumentException | ArithmeticException ignored) {
            return Long.toString(Math.max(0L, nivel));
        }
    }

    public static String exato(long nivel) {
        // Locale.US fixes the comma grouping separator whatever the default locale is, so 1234567
        // gives "1,234,567".
        return String.format(Locale.US, "%,d", Math.max(0L, nivel));
    }

    /**
     * 999 gives false and 1000 gives true; negative levels always give false.
     */
    public static boolean abreviado(long nivel) {
        return nivel >= 1_000L;
    }
}
