package com.dragonminez.champions.desafios.comum;

/**
 * Resultado terminal de uma corrida. {@link #NENHUM} é o valor para id nulo ou desconhecido.
 */
public enum DsResultado {
	NENHUM(""),
	VITORIA("vitoria"),
	DERROTA("derrota"),
	TEMPO("tempo"),
	SAIU("saiu"),
	CANCELADA("cancelada");

	private final String id;

	DsResultado(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public boolean venceu() {
		return this == VITORIA;
	}

	/**
	 * SAIU and CANCELADA count neither as a win nor as a failure.
	 */
	public boolean falha() {
		return this == DERROTA || this == TEMPO;
	}

	public static DsResultado porId(String id) {
		if (id != null) {
			for (DsResultado resultado : values()) {
				// A blank or whitespace-only id matches NENHUM through its empty id after trim.
				if (resultado.id.equalsIgnoreCase(id.trim())) return resultado;
			}
		}
		return NENHUM;
	}
}
