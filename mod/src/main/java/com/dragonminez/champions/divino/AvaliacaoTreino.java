package com.dragonminez.champions.divino;

/** Resultado da avaliação de um golpe durante o treino. */
public enum AvaliacaoTreino {
	SEM_REGRA,
	SUSTENTANDO,
	FORA,
	DESABOU
}
