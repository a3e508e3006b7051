/*
 * Audits one attack's JSON and returns readable problem strings, with an empty list when it
 * passes. It reports damage above 2.0 and field names that look like health fractions. For
 * blockable attacks it also reports too short a read time (aviso + viagem), perfect window or
 * recovery.
 */
package com.dragonminez.champions.corposdivinos.logica;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Auditoria estrutural das janelas de parry/esquiva.
 */
public final class JanelaJusta {
	private JanelaJusta() {}

	public static final int LEITURA_MIN = 16;
	public static final int LEITURA_FORTE = 24;
	public static final int PERFEITA_MIN = 6;
	public static final int RECUPERA_MIN = 14;
	public static final double DANO_MAX = 2.0d;

	public static List<String> problemas(String rotulo, JsonObject ataque) {
		List<String> saida = new ArrayList<>();
		double dano = num(ataque, "dano", 1.0d);
		String tipo = ataque.has("tipo") ? ataque.get("tipo").getAsString() : "impacto";
		// Attacks with no damage or of type "rugido" skip the timing checks; the damage cap and
		// the field-name scan still apply.
		boolean bloqueavel = dano > 0.0d && !"rugido".equals(tipo);

		// Absent fields take defaults, so an attack giving only dano reads 40 ticks and passes
		// every timing check. Fractional values are truncated.
		int aviso = (int) num(ataque, "aviso", 40.0d);
		int viagem = (int) num(ataque, "viagem", 0.0d);
		int perfeita = (int) num(ataque, "perfeita", 6.0d);
		int recupera = (int) num(ataque, "recupera", 20.0d);

		if (dano > DANO_MAX) {
			saida.add(rotulo + ": dano " + dano + " acima do teto " + DANO_MAX);
		}

		for (Map.Entry<String, ?> campo : ataque.entrySet()) {
			String nome = campo.getKey().toLowerCase(Locale.ROOT);
			if (nome.contains("fracao") || nome.contains("percent")
					|| nome.contains("%") || nome.contains("vidaalvo")
					|| nome.contains("maxhp")) {
				saida.add(rotulo + ": campo de fracao de vida '" + campo.getKey()
						+ "'");
			}
		}

		if (bloqueavel) {
			int leitura = aviso + viagem;
			if (leitura < LEITURA_MIN) {
				saida.add(rotulo + ": leitura " + leitura + " < " + LEITURA_MIN);
			}
			// Example: aviso 20, viagem 0, dano 1.5 gives leitura 20, which passes the 16 floor
			// but fails the 24 needed for strong hits.
			if (dano >= 1.0d && leitura < LEITURA_FORTE) {
				saida.add(rotulo + ": golpe forte com leitura " + leitura
						+ " < " + LEITURA_FORTE);
			}
			if (perfeita < PERFEITA_MIN) {
				saida.add(rotulo + ": perfeita " + perfeita + " < " + PERFEITA_MIN);
			}
			if (recupera < RECUPERA_MIN) {
				saida.add(rotulo + ": recupera " + recupera + " < " + RECUPERA_MIN);
			}
			if (perfeita > aviso + viagem) {
				saida.add(rotulo + ": perfeita maior que a leitura");
			}
		}
		return saida;
	}

	private static double num(JsonObject obj, String chave, double padrao) {
		try {
			// Non-numeric values make getAsDouble throw, which falls back to the default instead
			// of failing the whole audit.
			return obj.has(chave) ? obj.get(chave).getAsDouble() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}
}
