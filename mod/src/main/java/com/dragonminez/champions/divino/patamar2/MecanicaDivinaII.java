package com.dragonminez.champions.divino.patamar2;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.MecanicaDivina;

import java.util.List;

/// Contrato da mecânica da Forma II: mecânica divina de patamar 2 com lado divino.
public interface MecanicaDivinaII<S> extends MecanicaDivina<S>, LadoDivino<S> {

    /**
     * Every Forma II mechanic reports tier 2 unless it overrides this. The LadoDivino defaults are
     * inherited unchanged.
     */
    @Override
    default int patamar() {
        return 2;
    }

    /// Recurso da Forma II no estado `s`.
    int recursoII(S s);

    /// Há estado alto aberto agora?
    boolean estadoAlto(ContextoDivino ctx, S s);

    /// Lista de proezas da mecânica.
    List<String> proezas();

    /// Bônus ao deixar a forma; por padrão não faz nada.
    default void aplicarBonusDeixa(ContextoDivino ctx, S s, boolean primeiro,
                                   boolean primeiroEscudoOk) {
    }
}
