package com.dragonminez.champions.armas.logica;

/**
 * Pontos de extensao da logica de armas. {@link #PADRAO} usa as implementacoes
 * previas de {@link ArmasLogica}.
 */
public interface Ganchos {

    /**
     * By default, every target can be hit and cleaved.
     */
    default boolean podeAlvejar(Mundo M, Lutador A, Lutador D) { return true; }
    default boolean podeClivar(Mundo M, Lutador A, Lutador D) { return true; }

    default void mover(Mundo M, Lutador L) { ArmasLogica.moverPrevia(M, L); }
    default void separar(Mundo M) { ArmasLogica.separarPrevia(M); }

    /** Soma postura; retorna o resultado de {@link ArmasLogica#somarPosturaPrevia}. */
    default boolean somarPostura(Mundo M, Lutador L, double v, Lutador A) {
        return ArmasLogica.somarPosturaPrevia(M, L, v);
    }
    default void regenerarPostura(Mundo M, Lutador L, double ms) {
        ArmasLogica.regenerarPosturaPrevia(M, L, ms);
    }

    default boolean regeneraKi(Lutador L) { return true; }
    /**
     * Adds no compensation by default.
     */
    default double compensacaoMs(Lutador D) { return 0; }

    default boolean podeFinalizar(Mundo M, Lutador A, Lutador D) { return true; }
    default double chaoDaCena(Mundo M, Lutador D) { return 0; }
    /**
     * null means no views are supplied.
     */
    default double[] vistas(Mundo M, Lutador A, Lutador D) { return null; }

    /** Alcance extra do golpe final; 0 ou menos deixa o final sem alvo. */
    default double alcanceFinal(Mundo M, Lutador A, Passo p, Lutador D) { return 0; }
    /** Nível de reação do acerto; por padrão o do passo. */
    default int reacao(Mundo M, Lutador A, Lutador D, Passo p, int reacao, boolean emenda) { return reacao; }
    /** Piso para o micro-dash fora do chão; por padrão nenhum. */
    default boolean pisoMicroDash(Lutador L) { return false; }

    /**
     * Overrides nothing, so every method keeps its default behavior.
     */
    Ganchos PADRAO = new Ganchos() { };
}
