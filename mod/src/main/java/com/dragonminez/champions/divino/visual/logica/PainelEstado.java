package com.dragonminez.champions.divino.visual.logica;

/** Estado do painel. */
public enum PainelEstado {
	VAZIO,
	MEIO,
	CHEIO,
	/**
	 * PERIGO is the only state that pesoPerigo blends toward full red.
	 */
	PERIGO,
}
