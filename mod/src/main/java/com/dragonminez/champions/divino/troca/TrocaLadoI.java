/*
 * Optional hooks around a swap; both default to doing nothing, so an implementation overrides only
 * what it needs.
 */
package com.dragonminez.champions.divino.troca;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.patamar2.LadoDivino;

public interface TrocaLadoI<S> extends LadoDivino<S> {

    default void antesDeTrocar(ContextoDivino ctx, S lado) {
    }

    default void devolverPerda(ContextoDivino ctx, S lado, double perda) {
    }
}
