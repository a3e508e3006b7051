/*
 * Decides whether the reprise should be flagged new, behind a JVM property. It also reads and
 * writes a JSON object whose "vista" array holds keys already seen. Passing the set from ler into
 * marcar yields updated JSON in recency order.
 */
package com.dragonminez.champions.sagarof.cliente.codice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Set;

public final class RepriseNova {

	public static final String JVM = "dragonminez.champions.repriseNova";
	public static final String ARQUIVO = "reprise_cliente.json";

	private RepriseNova() {
	}

	public static boolean ligada() {
		// Only "false", in any case and ignoring surrounding spaces, turns it off; a missing
		// property or any other value leaves it on.
		return !"false".equalsIgnoreCase(System.getProperty(JVM, "true").trim());
	}

	/**
	 * Needs a non-null view with all three flags true, at least one boss, and the arc not marked
	 * as lacking a reprise.
	 */
	public static boolean nova(RepriseVista vista, boolean semRepriseNoArco) {
		return vista != null
			&& vista.chegou()
			&& vista.ativo()
			&& vista.aberta()
			&& !vista.chefes().isEmpty()
			&& !semRepriseNoArco;
	}

	public static Set<String> ler(String conteudo) {
		Set<String> vistas = new LinkedHashSet<>();
		if (conteudo == null || conteudo.isBlank()) {
			return vistas;
		}
		try {
			JsonElement raiz = JsonParser.parseString(conteudo);
			if (!raiz.isJsonObject() || !raiz.getAsJsonObject().has("vista") || !raiz.getAsJsonObject().get("vista").isJsonArray()) {
				return vistas;
			}
			for (JsonElement item : raiz.getAsJsonObject().getAsJsonArray("vista")) {
				if (item.isJsonPrimitive()) {
					vistas.add(item.getAsString());
				}
			}
		} catch (RuntimeException ignorado) {
			// Any parse failure returns an empty set, dropping entries already read.
			vistas.clear();
		}
		return vistas;
	}

	/**
	 * Removing then adding moves an existing key to the end. Eviction takes from the front, so
	 * marking a new key on a full set of 64 drops the oldest one.
	 */
	public static String marcar(Set<String> atuais, String chave) {
		Set<String> vistas = new LinkedHashSet<>(atuais);
		vistas.remove(chave);
		vistas.add(chave);
		// mantém só as 64 mais recentes
		while (vistas.size() > 64) {
			vistas.remove(vistas.iterator().next());
		}
		JsonObject raiz = new JsonObject();
		JsonArray itens = new JsonArray();
		vistas.forEach(itens::add);
		raiz.add("vista", itens);
		return raiz.toString();
	}
}
