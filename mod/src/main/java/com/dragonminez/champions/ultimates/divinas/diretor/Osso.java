/*
 * Names the body points whose positions are looked up for the attacker or victim.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

/**
 * Pontos do corpo.
 */
public enum Osso {
    OLHOS, CABECA, PEITO, CENTRO, MAO_DIREITA, MAO_ESQUERDA, MAOS, PES,
    COTOVELO_DIREITO, COTOVELO_ESQUERDO, JOELHO_DIREITO, JOELHO_ESQUERDO,
    PE_DIREITO, PE_ESQUERDO, COSTAS, QUEIXO, BARRIGA
}
