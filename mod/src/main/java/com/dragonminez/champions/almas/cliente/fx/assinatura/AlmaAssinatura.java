package com.dragonminez.champions.almas.cliente.fx.assinatura;

/**
 * <h2>{@link AlmaAssinatura} — o que uma alma tem de próprio na cena.</h2>
 *
 * <p>Todos os métodos têm padrão neutro: uma assinatura sobrescreve só o que
 * muda. O resolvedor passa {@link AlmaCenaInfo} a cada chamada.</p>
 */
public interface AlmaAssinatura {

    /** Instante em que a cena cruza um marco. */
    enum Marco { CHEGADA, DISPARO, IMPACTO, SAIDA }

    /**
     * Tratamento do feixe.
     *
     * @param fino   espessura em repouso
     * @param cheio  espessura do disparo
     */
    record Feixe(int render, float fino, float cheio,
                 int cor, int cor2, int cor3) {}

    /** Clipe deste instante; {@code null} segue o padrão. */
    default String clipe(AlmaCenaInfo c) { return null; }

    /** Tratamento do feixe; {@code null} segue o padrão. */
    default Feixe feixe(AlmaCenaInfo c) { return null; }

    /** Tonalidade, ARGB; {@code 0} é sem tonalidade própria. */
    default int cor(AlmaCenaInfo c) { return 0; }

    /** Efeitos pontuais ao cruzar um marco. */
    default void aoMarco(Marco marco, AlmaCenaInfo c, AlmaAssinaturaFx fx) {}

    /**
     * Luz da assinatura num instante da cena.
     *
     * @param instante tempo da cena
     * @param parcial  fração do tique
     */
    default void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx,
                     float instante, float parcial) {}
}
