package com.dragonminez.champions.ultimates.divinas.diretor;

/**
 * Os dois papéis da cena: quem ataca e quem sofre o golpe.
 */
public enum Quem {
    ATACANTE,
    VITIMA;

    /**
     * Fixed lowercase ids; `VITIMA` maps to "vitima", written without an accent.
     */
    public String id() {
        return this == ATACANTE ? "atacante" : "vitima";
    }
}
