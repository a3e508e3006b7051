package com.dragonminez.champions.divino.visual.logica;

/** O que o painel precisa ler, por índice de canal. */
public interface PainelLeitura {
	/** Quantidade de canais disponíveis. */
	int tamanho();

	/** Valor cru do canal. */
	long falta(int canal);

	/** {@code falta(canal)} saturado no intervalo de {@code int}. */
	default int valor(int canal) {
		// Values outside int range saturate at its limits instead of wrapping.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, falta(canal)));
	}

	/** Lê um bit específico dentro do valor de um canal. */
	default boolean bit(int canal, int bit) {
		// Reads from the saturated value. Java uses only the low 5 bits of the shift, so bit 32
		// reads the same as bit 0.
		return (valor(canal) & (1 << bit)) != 0;
	}

	int kit();

	long domFaltaMs();

	default boolean domSegurando() {
		return false;
	}

	/** Código do evento mais recente (0 = nenhum); {@code eventoA}/{@code eventoB}
	 * são auxiliares e {@code eventoIdadeMs} é a idade do evento. */
	default int eventoCodigo() {
		return 0;
	}

	default int eventoA() {
		return 0;
	}

	default int eventoB() {
		return 0;
	}

	default long eventoIdadeMs() {
		// A default age of Long.MAX_VALUE means there is never a recent event.
		return Long.MAX_VALUE;
	}
}
