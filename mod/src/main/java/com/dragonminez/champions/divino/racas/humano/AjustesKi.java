package com.dragonminez.champions.divino.racas.humano;

import com.dragonminez.champions.divino.ContextoDivino;

/**
 * Ajustes de Ki de um divino: desconto no custo de Ki e fator de regeneração de Ki.
 *
 * <p>Um contexto sem {@link ContextoDivino.Gancho#EFEITOS} não oferece estes ajustes.
 */
public interface AjustesKi {

    /** Aplica um desconto ao custo de Ki. */
    void descontoCustoKi(double ajuste);

    /** Aplica um fator à regeneração de Ki. */
    void fatorRegenKi(double multiplicador);

    /**
     * Os ajustes de Ki de um contexto: o próprio contexto se já os implementa, um adaptador se ele tem
     * o gancho {@link ContextoDivino.Gancho#EFEITOS}, ou {@code null} caso contrário.
     */
    static AjustesKi de(ContextoDivino c) {
        // Checked before the null test; a null context is not an instance, so it falls through to
        // the next line and yields null.
        if (c instanceof AjustesKi a) return a;
        if (c == null || !c.tem(ContextoDivino.Gancho.EFEITOS)) return null;
        return new AjustesKi() {
            @Override public void descontoCustoKi(double ajuste) { c.descontoCustoKi(ajuste); }
            // The Ki factor goes through the general regeneration entry point, selected by
            // Regen.KI.
            @Override public void fatorRegenKi(double multiplicador) { c.fatorRegen(ContextoDivino.Regen.KI, multiplicador); }
        };
    }
}
