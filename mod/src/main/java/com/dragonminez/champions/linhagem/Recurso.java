package com.dragonminez.champions.linhagem;

/** Recursos do personagem. */
public enum Recurso {
    /**
     * Names the pool in regen, drenoRecebido and drenou.
     */
    VIDA,
    KI,
    VIGOR   // stamina
}
