package com.dragonminez.champions.divino.arvore;

import com.dragonminez.champions.divino.RacaDivina;

import java.util.regex.Pattern;

/**
 * Um nó da árvore divina.
 *
 * @param id          minúsculo, no formato de {@link #ID}.
 * @param raca        null nos nós comuns.
 * @param posicao     id da posição no ramo, ou {@code extra}.
 * @param mecanica    pode ser null.
 */
public record NoDivino(String id, RacaDivina raca, TipoNo tipo, Anel anel,
					   String posicao, int custo, MecanicaNo mecanica) {

	public static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

	/** O campo {@code posicao} de um nó fora dos ramos nativos. */
	public static final String POSICAO_EXTRA = "extra";

	public boolean comum() {
		return raca == null;
	}

	/**
	 * Any posicao other than "extra" counts as native, even one that matches no Posicao.
	 */
	public boolean nativo() {
		return !POSICAO_EXTRA.equals(posicao);
	}

	/** Chave de tradução do nome do nó. */
	public String chaveNome() {
		// e.g. id "calmaria" gives "arvore.no.calmaria.nome".
		return "arvore.no." + id + ".nome";
	}

	/**
	 * Valida o nó. Devolve "" se estiver certo, senão a chave do erro.
	 */
	public String validar() {
		// Checks run in this order and only the first failure is reported.
		if (id == null || !ID.matcher(id).matches()) return "id_invalido";
		if (tipo == null || anel == null) return "tipo_ou_anel_invalido";
		// Valid costs are 0 to 99 inclusive.
		if (custo < 0 || custo > 99) return "custo_invalido";
		if (posicao == null || posicao.isBlank()) return "posicao_invalida";
		// Nó extra que não seja Ultimate precisa de mecânica.
		if (!nativo() && tipo != TipoNo.ULTIMATE && mecanica == null) return "sem_mecanica";
		return "";
	}
}
