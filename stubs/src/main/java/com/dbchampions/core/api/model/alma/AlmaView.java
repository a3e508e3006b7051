// Replacement for the core mod's API: the read-only views of the soul (alma) vault.
package com.dbchampions.core.api.model.alma;

import java.util.List;

public final class AlmaView {
	private AlmaView() {
	}

	/** Where a soul stands: in the pantheon (free), away on an expedition, or guarding a base. */
	public enum Posto {
		PANTEAO,
		EXPEDICAO,
		GUARDIAO
	}

	/** The three slots of the link (elo). */
	public enum SlotElo {
		CHAMADO,
		ECO1,
		ECO2
	}

	public record Alma(String id, String definicao, String nome, int raridade, String icone, int estrelas,
			int vinculo, long vinculoXp, long xpProximo, int vinculoTeto, Posto posto, int feridaSegundos,
			boolean noElo, boolean nova) {
	}

	public record Definicao(String id, String nome, int raridade, String icone, int copias) {
	}

	public record Elo(String chamado, String eco1, String eco2, int ecosAbertos) {
	}

	public record Cotacao(String alma, int estrelaNova, int copiasPrecisa, int copiasTem, long fragmentosPrecisa,
			long fragmentosTem, boolean provaPrecisa, boolean provaFeita, boolean vinculoNoTeto, boolean pode,
			String cotacao) {
	}

	public record Perfil(long versao, List<Alma> almas, List<Definicao> catalogo, Elo elo, long fragmentos,
			int marcos, boolean presenteDado) {
	}
}
