package com.dragonminez.champions.sintonia.logica;

import com.dragonminez.champions.forms.FormaBaseRaca;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Regras puras da Conter. */
public final class ConterRegras {

    private ConterRegras() {
    }

    /** Indica se a transformação é a forma-base da raça. */
    public static boolean formaBaseDaRaca(boolean transformacao, String raca) {
        return FormaBaseRaca.base(transformacao, raca);
    }

    /** Está em forma quando transformado em algo que não é a forma-base da raça. */
    public static boolean emForma(boolean temTransformacao, boolean transformacao, String raca) {
        return temTransformacao && !formaBaseDaRaca(transformacao, raca);
    }

    /** Ki contido: sem carregar, bloquear ou atordoamento, e dentro do máximo. */
    public static boolean kiContido(boolean carregando, boolean bloqueando,
                                    boolean atordoado, int ki, int kiMax) {
        // A ki equal to kiMax still counts as contained.
        return !carregando && !bloqueando && !atordoado && ki <= kiMax;
    }

    /** As lições conter_1 e conter_2 usam postura; a prova, só no grau 1. */
    public static boolean posturaNaLicao(String licao, int grau) {
        // Because && binds tighter than ||, the degree test applies only to prova.
        return "conter_1".equals(licao)
                || "conter_2".equals(licao)
                || "prova".equals(licao) && grau == 1;
    }

    /** Vida do Whis: limitada a 20 nas lições da Conter e na prova; 1 nos demais casos. */
    public static double vidaWhis(String licao, double vidaAtual) {
        // A non-finite life, or one of 1 or less, always yields 1. Here prova counts at any
        // degree, so a life of 35 gives 20 there and 1 outside Conter.
        if (vidaAtual <= 1.0D || !Double.isFinite(vidaAtual)) return 1.0D;
        return "conter_1".equals(licao) || "conter_2".equals(licao) || "prova".equals(licao)
                ? Math.min(vidaAtual, 20.0D) : 1.0D;
    }

    /** Fração da postura máxima, arredondada e com mínimo de 1. */
    public static BigDecimal posturaWhis(BigDecimal posturaMax, double fracao) {
        // Zero is returned for a missing or nonpositive maximum and for a nonpositive or
        // non-finite fraction.
        if (posturaMax == null || posturaMax.signum() <= 0 || fracao <= 0.0D || !Double.isFinite(fracao)) {
            return BigDecimal.ZERO;
        }
        // For example, max 150 with fraction 0.333 gives 49.95, which rounds to 50. A product of
        // 0.3 rounds to 0 and is raised to 1.
        return posturaMax.multiply(BigDecimal.valueOf(fracao))
                .setScale(0, RoundingMode.HALF_UP)
                .max(BigDecimal.ONE);
    }

    /** Só ajusta quando a nova postura difere da anterior em mais de 2%. */
    public static boolean ajustarPostura(BigDecimal anterior, BigDecimal nova) {
        if (nova == null || nova.signum() <= 0) return false;
        if (anterior == null || anterior.signum() <= 0) return true;
        BigDecimal delta = nova.subtract(anterior).abs();
        // The change must be strictly greater than 2%: from 100, a new value of 102 does not
        // adjust, but 102.5 does.
        return delta.compareTo(anterior.multiply(new BigDecimal("0.02"))) > 0;
    }
}
