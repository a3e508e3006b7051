package com.dragonminez.champions.divino.racas.demonio.servidor;

import com.dragonminez.champions.divino.racas.demonio.ReiDemonioSupremo;

/**
 * Liga a mecânica {@link ReiDemonioSupremo} ao mundo do servidor ({@link MundoDemonioServidor}).
 */
public final class DemonioModulo {

    private DemonioModulo() {
    }

    /**
     * Each call builds a new mechanic that gets its world per context from
     * MundoDemonioServidor.de.
     */
    public static ReiDemonioSupremo mecanica() {
        return new ReiDemonioSupremo(MundoDemonioServidor::de);
    }
}
