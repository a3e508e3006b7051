package com.dragonminez.champions.divino.patamar2;

import com.dragonminez.champions.divino.ContextoDivino;

/// Contrato do preço de um lado ativo e do ciclo do que fica guardado.
public interface LadoDivino<S> {

    /// O efeito já está ativo em `s`?
    boolean precoAtivo(ContextoDivino ctx, S s);

    /// Tempo restante do efeito ativo. 0 = inativo ou sem noção de tempo.
    default long precoRestanteMs(ContextoDivino ctx, S s) {
        // 0 means inactive or untimed. Implementations with a timer must override this to report
        // the remaining time.
        return 0;
    }

    /// Chamado quando um dano é guardado.
    default void aoGuardar(ContextoDivino ctx, S s, double danoGuardado) {
    }

    /// Tenta restaurar o guardado. `true` = restaurou.
    default boolean aoRestaurar(ContextoDivino ctx, S s, long ms) {
        // By default nothing is restored, so the stored value stays lost unless an implementation
        // overrides this.
        return false;
    }

    /// Chamado quando o guardado se perde.
    default void aoPerderGuardado(ContextoDivino ctx, S s) {
    }
}
