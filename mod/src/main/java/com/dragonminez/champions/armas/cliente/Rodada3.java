package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.rede.ArmasEstadoS2C;

import java.lang.reflect.Field;

/**
 * Acesso tolerante aos campos `base`/`alcance`: no Lutador com padrão seguro, e no
 * retrato (ArmasEstadoS2C) por reflexão de nome — campos que não existem viram
 * "indisponível" (padrão), nunca erro. Também os ids dos tipos de evento novos.
 */
final class Rodada3 {

    private Rodada3() {}

    /** mp5.final_punho. */
    static final int EV_FINAL_PUNHO = 52;
    /** mp5.puxao. */
    static final int EV_PUXAO = 53;
    /** atk.projetil_volta. */
    static final int EV_PROJETIL_VOLTA = 54;

    /** Ids fixos do Polo e da Garra. */
    static final int ARMA_POLO = 5;
    static final int ARMA_GARRA = 6;

    // Campos do retrato (ArmasEstadoS2C) por reflexão; null se ausentes.
    private static final Field R_BASE = campo(ArmasEstadoS2C.class, "base");
    private static final Field R_ALCANCE = campo(ArmasEstadoS2C.class, "alcance");

    private static Field campo(Class<?> c, String nome) {
        try {
            Field f = c.getField(nome);
            Class<?> t = f.getType();
            return (t == int.class || t == double.class || t == float.class
                    || t == boolean.class) ? f : null;
        } catch (NoSuchFieldException | SecurityException e) {
            return null;
        }
    }

    /**
     * A boolean field passes campo but falls through here to padrao.
     */
    private static double num(Field f, Object o, double padrao) {
        if (f == null || o == null) return padrao;
        try {
            Class<?> t = f.getType();
            if (t == int.class) return f.getInt(o);
            if (t == float.class) return f.getFloat(o);
            if (t == double.class) return f.getDouble(o);
        } catch (IllegalAccessException ignore) {
            // sem acesso ao campo → cai no padrão
        }
        return padrao;
    }

    /**
     * For an int field the value is truncated, e.g. 2.7 becomes 2. Boolean fields are left
     * untouched.
     */
    private static void por(Field f, Object o, double v) {
        if (f == null || o == null) return;
        try {
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(o, (int) v);
            else if (t == float.class) f.setFloat(o, (float) v);
            else if (t == double.class) f.setDouble(o, v);
        } catch (IllegalAccessException ignore) {
        }
    }

    // ===== Lado LOCAL — o Lutador (com padrão seguro) =====

    static int base(Lutador L) {
        // -1 means no weapon, the same as the remote side.
        return L == null ? -1 : L.base;
    }

    static void base(Lutador L, int v) {
        if (L != null) L.base = v;
    }

    static double alcance(Lutador L) {
        // A missing Lutador or a reach of 0 or less both read as 1.0, so callers never get a
        // non-positive reach.
        return (L == null || L.alcance <= 0) ? 1.0 : L.alcance;
    }

    static void alcance(Lutador L, double v) {
        if (L != null) L.alcance = v;
    }

    static boolean pressa(Lutador L) {
        return L != null && L.pressa;
    }

    // ===== Lado REMOTO — o retrato pela rede (tolerante) =====

    static boolean retratoTemBase() {
        return R_BASE != null;
    }

    /** id da arma na mão. Indisponível → -1. */
    static int base(ArmasEstadoS2C m) {
        // -1 if the field is absent, the retrato is null or access fails. A float or double value
        // is truncated.
        return (int) num(R_BASE, m, -1);
    }

    /** Alcance do retrato; indisponível ou não positivo → 1.0. */
    static double alcance(ArmasEstadoS2C m) {
        double a = num(R_ALCANCE, m, 1.0);
        // A field that exists but holds 0 or a negative number also gives 1.0.
        return a > 0 ? a : 1.0;
    }

    /** Rótulo do tipo novo de evento; outros ids dão null. */
    static String nomeEv(int tipo) {
        return switch (tipo) {
            case EV_FINAL_PUNHO -> "FINAL_PUNHO";
            case EV_PUXAO -> "PUXAO";
            case EV_PROJETIL_VOLTA -> "PROJETIL_VOLTA";
            default -> null;
        };
    }
}
