package com.dragonminez.champions.divino.arvore;

import net.minecraft.server.level.ServerPlayer;

/**
 * Comportamento de um nó. Os métodos têm implementação vazia por padrão.
 */
public interface MecanicaNo {

	/**
	 * Executa a ativação.
	 *
	 * @return id do resultado; por padrão "sem_mecanica".
	 */
	default String usar(ServerPlayer especialista, int slot, int xp) {
		return "sem_mecanica";
	}

	/** Recarga em ms. */
	default long recargaMs(ServerPlayer especialista) {
		return 0L;
	}

	/**
	 * ligar and desligar do nothing by default, so a mechanic overrides only the hooks it needs.
	 */
	default void ligar(ServerPlayer especialista) {
	}

	default void desligar(ServerPlayer especialista) {
	}
}
