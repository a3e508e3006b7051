/*
 * Callbacks a realidades view uses to ask the server for an action, switch view, play a sound or
 * close the screen.
 */
package com.dragonminez.champions.realidades.cliente.tela;

import com.dragonminez.champions.realidades.comum.Acao;

public interface AcoesRl {

	void pedir(Acao acao, String arg, int a, int b);

	void ir(VistaRl.Id destino);

	void som(String som);

	void fechar();

	default String meuNome() {
		return "";
	}

	/**
	 * Clamps nivel to 0–2 before sending it as PREF_CENA.
	 */
	default void preferirCena(int nivel) {
		pedir(Acao.PREF_CENA, "", Math.max(0, Math.min(2, nivel)), 0);
	}
}
