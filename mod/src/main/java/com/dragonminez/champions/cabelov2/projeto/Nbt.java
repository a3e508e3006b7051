package com.dragonminez.champions.cabelov2.projeto;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

/**
 * Utilitários de NBT comuns aos formatos de arquivo. LEITURA TOLERANTE: campo errado
 * volta ao padrão e segue, não recusa o arquivo.
 */
final class Nbt {

    private Nbt() {}

    /**
     * Copia as chaves que o leitor NÃO conhece, para voltarem intactas ao regravar.
     */
    static CompoundTag resto(CompoundTag tag, Set<String> conhecidas) {
        // Only keys outside conhecidas are kept; an empty set keeps every key.
        CompoundTag r = new CompoundTag();
        for (String k : tag.m_128431_()) if (!conhecidas.contains(k)) r.m_128365_(k, tag.m_128423_(k).m_6426_());
        return r;
    }

    /** Copia o resto antigo como base do que vai ser gravado. */
    static CompoundTag base(CompoundTag resto) {
        // A null resto saves as an empty tag.
        return resto == null ? new CompoundTag() : resto.m_6426_();
    }

    // 99 = qualquer tipo numérico
    static float f(CompoundTag t, String k, float padrao, float min, float max) {
        // Non-finite values return padrao instead of being clamped.
        if (!t.m_128425_(k, 99)) return padrao;
        float v = t.m_128457_(k);
        return Float.isFinite(v) ? Math.max(min, Math.min(max, v)) : padrao;
    }

    static int i(CompoundTag t, String k, int padrao, int min, int max) {
        if (!t.m_128425_(k, 99)) return padrao;
        // Ints are clamped straight to min..max with no other check.
        return Math.max(min, Math.min(max, t.m_128451_(k)));
    }

    // 8 = string
    static String s(CompoundTag t, String k, String padrao, int max) {
        if (!t.m_128425_(k, 8)) return padrao;
        return limpa(t.m_128461_(k), max);
    }

    /** Corta no tamanho e remove caracteres de controle, DEL e §. */
    static String limpa(String s, int max) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // max counts kept characters, and trim runs after the cut, so the result can be shorter
        // than max. For example, limpa("§aAB", 64) gives "aAB".
        for (int i = 0; i < s.length() && b.length() < max; i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c != 0x7f && c != 0x00A7) b.append(c);
        }
        return b.toString().trim();
    }

    static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float x : v) l.add(FloatTag.m_128566_(x));
        return l;
    }

    /** Lê n floats limitados a ±lim; posições ausentes ou não finitas ficam 0. */
    static float[] floats(CompoundTag t, String k, int n, float lim) {
        float[] out = new float[n];
        // A missing key gives all zeros, and a list shorter than n leaves the tail at zero.
        ListTag l = t.m_128437_(k, 5);   // 5 = float
        for (int i = 0; i < n && i < l.size(); i++) {
            float v = l.m_128775_(i);
            out[i] = Float.isFinite(v) ? Math.max(-lim, Math.min(lim, v)) : 0f;
        }
        return out;
    }

    /** Cor RGB: IntTag (mascarado para RGB) ou texto hex {@code #RRGGBB}. -1 se ausente ou inválida. */
    static int cor(CompoundTag t, String k) {
        // Masked to 24 bits, so an IntTag of -1 reads as 0xFFFFFF, not as absent.
        if (t.m_128425_(k, 3)) return t.m_128451_(k) & 0xFFFFFF;   // 3 = int
        if (t.m_128425_(k, 8)) {
            String s = t.m_128461_(k).trim();
            if (s.startsWith("#")) s = s.substring(1);
            // "#ff8800" gives 0xFF8800, while "ff88" or "#gg0000" gives -1.
            if (s.length() == 6) try { return Integer.parseInt(s, 16); } catch (NumberFormatException ignored) {}
        }
        return -1;
    }
}
