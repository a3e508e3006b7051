package com.dragonminez.common.quest;

import com.dragonminez.champions.quest.beerus.BeerusSagaConfig;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Formulas de calibracao da saga. Os valores (curva, fatores, TPs, tiers de
 * missao) vem de BeerusSagaConfig; aqui so mora a formula.
 */
final class BeerusNumeros {
    private BeerusNumeros() {}

    // Passo do quantizador de TP: toda recompensa e multiplo de 100bi.
    private static final BigInteger PASSO_TP = BigInteger.valueOf(100_000_000_000L);

    private static BeerusSagaConfig.Numeros n() { return BeerusSagaConfig.get().numeros; }

    /** Arredonda para 3 algarismos significativos; zero e nao finitos passam intactos. */
    static double sig3(double v) {
        // new BigDecimal(double) throws on NaN and infinities, hence the early return. For
        // example, 123456 becomes 123000.
        if (v == 0 || !Double.isFinite(v)) return v;
        return new BigDecimal(v).round(new MathContext(3, RoundingMode.HALF_UP)).doubleValue();
    }

    /** HP do spar no progresso 0..1 (curva geometrica entre vidaMin e vidaMax). */
    static double vida(double progresso) {
        BeerusSagaConfig.Numeros n = n();
        // Progress 0 gives vidaMin and 1 gives vidaMax. With 100 and 10000, progress 0.5 gives
        // 1000. vidaMin must not be zero.
        return sig3(n.vidaMin * Math.pow(n.vidaMax / n.vidaMin, progresso));
    }

    /** Dano melee correspondente a vida informada. */
    static double melee(double vida) {
        BeerusSagaConfig.Numeros n = n();
        // At vida == vidaRefGt this yields meleeRefGt; expoenteDano bends the curve around that
        // point.
        return sig3(n.meleeRefGt * Math.pow(vida / n.vidaRefGt, n.expoenteDano));
    }

    /** Dano de Ki correspondente - mesma proporcao ki/melee da referencia. */
    static double ki(double vida) {
        BeerusSagaConfig.Numeros n = n();
        return sig3(melee(vida) * (n.kiRefGt / n.meleeRefGt));
    }

    // Degrau "pos-divindade": a partir de missaoPosDivina os NPCs recebem os
    // multiplicadores de vida e dano da config.

    static boolean posDivina(int missao) {
        BeerusSagaConfig.Numeros n = n();
        // missaoPosDivina at 0 or below disables the step for every mission.
        return n.missaoPosDivina > 0 && missao >= n.missaoPosDivina;
    }

    /**
     * Mutates the npc in place, so calling it twice applies the factors twice.
     */
    static void degrau(JsonObject npc) {
        BeerusSagaConfig.Numeros n = n();
        double fatorVida = fator(n.fatorVidaPosDivina);
        double fatorDano = fator(n.fatorDanoPosDivina);
        multiplicar(npc, "health", fatorVida);
        multiplicar(npc, "meleeDamage", fatorDano);
        multiplicar(npc, "kiDamage", fatorDano);
    }

    /** Valor invalido = degrau desligado (1.0). */
    private static double fator(double f) { return (f > 0 && Double.isFinite(f)) ? f : 1.0; }

    private static void multiplicar(JsonObject npc, String campo, double fator) {
        // A factor of 1.0 skips the write, so the field is not re-rounded. Absent or non-numeric
        // fields are left untouched.
        if (fator == 1.0 || npc == null || !npc.has(campo)) return;
        if (!npc.get(campo).isJsonPrimitive() || !npc.get(campo).getAsJsonPrimitive().isNumber()) return;
        npc.addProperty(campo, sig3(npc.get(campo).getAsDouble() * fator));
    }

    /** TP de missao da luta #i: interpolacao linear de tpPrimeira a tpUltima, quantizada em PASSO_TP. */
    static BigInteger tp(int missao) {
        BeerusSagaConfig.Numeros n = n();
        BigDecimal a = BigDecimal.valueOf(n.tpPrimeira);
        BigDecimal b = BigDecimal.valueOf(n.tpUltima);
        // Mission 1 gives tpPrimeira and mission 52 gives tpUltima; other numbers extrapolate.
        // With 1e12 and 52e12, mission 2 gives 2e12.
        BigDecimal valor = a.add(b.subtract(a).multiply(BigDecimal.valueOf(missao - 1))
                .divide(BigDecimal.valueOf(51L), 6, RoundingMode.HALF_UP));
        // Rounds half up to a multiple of PASSO_TP: 250bi becomes 300bi. Here the result can be
        // zero.
        return valor.divide(new BigDecimal(PASSO_TP), 0, RoundingMode.HALF_UP)
                .toBigInteger().multiply(PASSO_TP);
    }

    /** TP de meta: metaFator vezes o TP da luta correspondente. */
    static BigInteger meta(int missao) {
        // metaFator is integral, so the result stays a multiple of PASSO_TP.
        return tp(missao).multiply(BigInteger.valueOf(n().metaFator));
    }

    private static BigInteger fracao(int missao, double fator) {
        BigDecimal t = new BigDecimal(tp(missao));
        BigInteger q = t.multiply(BigDecimal.valueOf(fator))
                .divide(new BigDecimal(PASSO_TP), 0, RoundingMode.HALF_UP).toBigInteger().multiply(PASSO_TP);
        // For example, a factor of 0.001 on 1e12 rounds to 0 and is raised to 100bi.
        return q.max(PASSO_TP); // nunca recompensa zerada
    }

    /** TP do rito - fatorRito do TP da luta 29. */
    static BigInteger tpRito() { return fracao(29, n().fatorRito); }

    /** TP de missao secundaria no patamar da missao #i - fatorSecundaria dela. */
    static BigInteger tpSecundaria(int missao) { return fracao(missao, n().fatorSecundaria); }

}
