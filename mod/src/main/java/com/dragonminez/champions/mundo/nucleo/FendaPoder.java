package com.dragonminez.champions.mundo.nucleo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class FendaPoder {

    /**
     * 34 digits with HALF_EVEN, the IEEE decimal128 precision.
     */
    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);

    private FendaPoder() {}

    // golpes: quantos golpes do grupo cada rank aguenta; aguenta: quantos golpes do rank o menor personagem do grupo aguenta
    public static final class Faixa {
        public double golpesCapanga = 5, golpesElite = 20, golpesChefe = 80;

        public double aguentaCapanga = 80, aguentaElite = 40, aguentaChefe = 20;
    }

    // resultado: a VIDA que o inimigo recebe e o DANO que ele devolve. numeros grandes de proposito
    public record Numeros(BigDecimal vida, BigDecimal dano) {}

    // a entrada sao os numeros do grupo que entrou na fenda. a menor vida define o dano
    public static Numeros calcular(Faixa f, String rank, BigDecimal somaGolpes, BigDecimal menorVida,
                                   double fatorVida, double fatorDano, BigDecimal pisoVida) {
        // Any rank other than "boss" or "elite", null included, uses the capanga values.
        boolean chefe = "boss".equals(rank), elite = "elite".equals(rank);
        // A floor of 1 keeps the division below from hitting zero.
        double golpes = Math.max(1, chefe ? f.golpesChefe : elite ? f.golpesElite : f.golpesCapanga);
        double aguenta = Math.max(1, chefe ? f.aguentaChefe : elite ? f.aguentaElite : f.aguentaCapanga);

        BigDecimal soma = positivo(somaGolpes);
        // For example, a sum of 1000 for an elite with factor 1 gives 20000 life.
        BigDecimal vida = soma.multiply(BigDecimal.valueOf(golpes * Math.max(0.01, fatorVida)), MC);
        if (pisoVida != null) vida = vida.max(pisoVida);

        // For example, a lowest life of 4000 against a boss that takes 20 hits gives 200 damage.
        BigDecimal dano = positivo(menorVida).multiply(BigDecimal.valueOf(Math.max(0.01, fatorDano)), MC)
                .divide(BigDecimal.valueOf(aguenta), MC);

        // Both values round up to integers, and damage is at least 1.
        return new Numeros(vida.setScale(0, RoundingMode.CEILING), dano.max(BigDecimal.ONE).setScale(0, RoundingMode.CEILING));
    }

    /**
     * Null or values below 1 become 1.
     */
    private static BigDecimal positivo(BigDecimal v) { return v == null ? BigDecimal.ONE : v.max(BigDecimal.ONE); }
}
