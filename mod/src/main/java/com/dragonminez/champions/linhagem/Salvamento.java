package com.dragonminez.champions.linhagem;

import java.math.BigDecimal;
import java.util.function.Consumer;

/**
 * Salvamento contra um golpe letal: prioridade, vida que sobra e ação
 * executada depois.
 */
public record Salvamento(
        int prioridade,
        double vidaFracao,
        int vidaMinima,
        Consumer<LinhagemCtx> depois
) {

    /**
     * Only NEGAR and REVIVE have factories here; ESCUDO and INVULNERAVEL are built through the
     * constructor.
     */
    public static final int ESCUDO = 1;
    public static final int INVULNERAVEL = 2;
    public static final int NEGAR = 3;
    public static final int REVIVE = 4;

    /**
     * Nega o golpe deixando ao menos {@code vidaMinima} de vida (nunca menos que 1).
     */
    public static Salvamento negar(int vidaMinima, Consumer<LinhagemCtx> depois) {
        // vidaFracao 0.0, so the remaining life is the vidaMinima floor, capped by the life before
        // the blow.
        return new Salvamento(NEGAR, 0.0, Math.max(1, vidaMinima), depois);
    }

    /** Revive com a fração {@code vidaFracao} da vida máxima. */
    public static Salvamento revive(double vidaFracao, Consumer<LinhagemCtx> depois) {
        return new Salvamento(REVIVE, vidaFracao, 1, depois);
    }

    /** Vida após o salvamento: nunca acima da vida antes do golpe. */
    public BigDecimal vidaFinal(BigDecimal vidaAntes, BigDecimal vidaMax) {
        // Example: vidaMax 200, fracao 0.25 gives 50; with vidaAntes 30 the result is 30.
        BigDecimal v = vidaMax.multiply(BigDecimal.valueOf(Math.max(0.0, this.vidaFracao)))
                .max(BigDecimal.valueOf(Math.max(1, this.vidaMinima)));
        return v.min(vidaAntes);
    }

    /**
     * Quanto do dano pedido pode ser aplicado sem passar de {@link #vidaFinal};
     * nunca negativo.
     */
    public BigDecimal teto(BigDecimal vidaAntes, BigDecimal vidaMax, BigDecimal pedido) {
        // Example: vidaAntes 80, vidaFinal 50, pedido 100 gives 30; a pedido of 10 stays 10.
        return pedido.min(vidaAntes.subtract(this.vidaFinal(vidaAntes, vidaMax))).max(BigDecimal.ZERO);
    }
}
