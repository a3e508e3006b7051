package com.dragonminez.champions.divino.racas2.sphinxian;

import com.dragonminez.champions.divino.ContextoDivino;

/**
 * Acessos ao Destruidor e à velocidade da raça Sphinxian.
 */
public final class PortaLuas {

    private PortaLuas() {
    }

    public static int max(SombraDestruidor destruidor, ContextoDivino divino) {
        return destruidor.max(divino);
    }

    /** Volta o fator de velocidade a 1.0, se ainda não estiver nele. */
    public static void leve(ContextoDivino divino, EstadoLuas lua) {
        // NaN never equals 1.0, so the first call always applies the factor.
        if (lua.velocidadeAplicada == 1.0) {
            return;
        }
        divino.fatorVelocidade(1.0);
        lua.velocidadeAplicada = 1.0;
    }

    public static void peso(SombraDestruidor destruidor, ContextoDivino divino, EstadoLuas lua) {
        destruidor.aplicarPeso(divino, lua);
    }
}
