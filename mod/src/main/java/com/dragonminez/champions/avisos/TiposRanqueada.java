/*
 * Holds the notice type names for ranked play. All of them start with "ranqueada." and use the
 * same dotted form as the type strings AvisosAp1Eventos passes to Avisos.ouvindo and
 * Avisos.emitir.
 */
package com.dragonminez.champions.avisos;

public final class TiposRanqueada {

	public static final String FILA_ENTROU = "ranqueada.fila.entrou";

	public static final String FILA_SAIU = "ranqueada.fila.saiu";

	public static final String PARTIDA_COMECOU = "ranqueada.partida.comecou";

	public static final String PARTIDA_RESULTADO = "ranqueada.partida.resultado";

	public static final String PARTIDA_TERMINOU = "ranqueada.partida.terminou";

	public static final String PARTIDA_ANULADA = "ranqueada.partida.anulada";

	public static final String PLATEIA_ENTROU = "ranqueada.plateia.entrou";

	public static final String PLATEIA_SAIU = "ranqueada.plateia.saiu";

	public static final String TEMPORADA_ENCERROU = "ranqueada.temporada.encerrou";

	public static final String CORTE = "ranqueada.corte";

	/**
	 * Only constants are held here, so the private constructor blocks any instances.
	 */
	private TiposRanqueada() {
	}
}
