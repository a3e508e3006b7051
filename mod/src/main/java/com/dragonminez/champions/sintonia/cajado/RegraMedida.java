/*
 * Names the rules that can judge an exercise. Each rule has a text id and the comma-separated
 * field names of its objective. catalogoJson renders that list as JSON.
 */
package com.dragonminez.champions.sintonia.cajado;

import java.util.Locale;

/** Regra que julga um exercício. */
public enum RegraMedida {
	MANTER("manter", "valor,min,max,segundos"),
	CONTAR("contar", "evento,n,segundos"),
	NAO_FAZER("nao_fazer", "evento,segundos"),
	JUNTAS("juntas", "a,b");

	public final String id;
	/** Campos do objetivo, separados por vírgula. */
	public final String campos;

	RegraMedida(String id, String campos) {
		this.id = id;
		this.campos = campos;
	}

	public static RegraMedida porId(String id) {
		if (id == null) return null;
		// Matching trims and lowercases first. Null or an unknown id returns null.
		String procurado = id.trim().toLowerCase(Locale.ROOT);
		for (RegraMedida r : values()) if (r.id.equals(procurado)) return r;
		return null;
	}

	/** A lista de regras e seus campos, em JSON. */
	public static String catalogoJson() {
		StringBuilder s = new StringBuilder("[");
		for (RegraMedida r : values()) {
			// A length above 1 means an entry already follows "[", so commas go only between
			// entries.
			if (s.length() > 1) s.append(',');
			s.append("{\"id\":\"").append(r.id).append("\",\"campos\":[");
			String[] cs = r.campos.split(",");
			// Fields are quoted without escaping. For example, CONTAR yields
			// {"id":"contar","campos":["evento","n","segundos"]}.
			for (int i = 0; i < cs.length; i++) s.append(i == 0 ? "" : ",").append('"').append(cs[i]).append('"');
			s.append("]}");
		}
		return s.append(']').toString();
	}
}
