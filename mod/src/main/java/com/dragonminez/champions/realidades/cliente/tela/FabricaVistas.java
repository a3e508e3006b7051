/*
 * Builds a fresh panel for each VistaRl.Id, each wired to the same AcoesRl so it can request
 * actions and navigate.
 */
package com.dragonminez.champions.realidades.cliente.tela;

import com.dragonminez.champions.realidades.cliente.tela.arquivo.PainelArquivo;
import com.dragonminez.champions.realidades.cliente.tela.lab.PainelLab;
import com.dragonminez.champions.realidades.cliente.tela.mapa.PainelMapa;
import com.dragonminez.champions.realidades.cliente.tela.oficina.PainelOficina;
import com.dragonminez.champions.realidades.cliente.tela.ranking.PainelRanking;
import com.dragonminez.champions.realidades.cliente.tela.resultado.PainelResultado;

public final class FabricaVistas {

	private FabricaVistas() {
	}

	public static VistaRl criar(VistaRl.Id id, AcoesRl acoes) {
		// The switch expression has no default, so a new Id constant without a case here will not
		// compile.
		return switch (id) {
			case MAPA -> new PainelMapa(acoes);
			case OFICINA -> new PainelOficina(acoes);
			case LABORATORIO -> new PainelLab(acoes);
			case RANKING -> new PainelRanking(acoes);
			case ARQUIVO -> new PainelArquivo(acoes);
			case RESULTADO -> new PainelResultado(acoes);
		};
	}
}
