/*
 * Loads built-in point tables for a room id from classpath JSON unless the system property
 * disables it. de cleans the id, reads the resource and passes the text to ler. ler keeps only
 * all-numeric arrays under a "pontos" object, then runs them through SalaDef.normalizar so they
 * follow the same rules as configured rooms. Missing resources and parse errors yield an empty
 * map.
 */
package com.dragonminez.champions.salas.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PontosDeFabrica {

	public static final String PROPRIEDADE = "dragonminez.champions.salas.pontosDeFabrica";

	private PontosDeFabrica() {}

	public static boolean ligado() {
		// Only the word false, in any case and after trimming, turns loading off; an absent
		// property means on.
		return !"false".equalsIgnoreCase(
				System.getProperty(PROPRIEDADE, "true").trim());
	}

	public static String caminho(String id) {
		return "/assets/dragonminez/salas/pontos/" + id + ".json";
	}

	public static Map<String, double[]> de(String id) {
		if (!ligado() || id == null) return Map.of();
		String idAjustado = id.trim().toLowerCase(Locale.ROOT);
		// Only lowercase letters, digits and underscore pass, so no slash or dot can reach the
		// resource path.
		if (!idAjustado.matches("[a-z0-9_]{1,40}")) return Map.of();
		try (InputStream entrada = PontosDeFabrica.class.getResourceAsStream(
				caminho(idAjustado))) {
			if (entrada == null) return Map.of();
			return ler(new String(entrada.readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception ignorada) {
			return Map.of();
		}
	}

	public static Map<String, double[]> ler(String texto) {
		JsonElement raiz = JsonParser.parseString(texto);
		Map<String, double[]> pontos = new LinkedHashMap<>();
		if (raiz == null || !raiz.isJsonObject()
				|| !raiz.getAsJsonObject().has("pontos")
				|| !raiz.getAsJsonObject().get("pontos").isJsonObject()) {
			return pontos;
		}
		for (Map.Entry<String, JsonElement> entrada
				: raiz.getAsJsonObject().getAsJsonObject("pontos").entrySet()) {
			if (!entrada.getValue().isJsonArray()) continue;
			JsonArray valores = entrada.getValue().getAsJsonArray();
			double[] lidos = new double[valores.size()];
			boolean tudoNumero = true;
			for (int i = 0; i < valores.size(); i++) {
				try {
					lidos[i] = valores.get(i).getAsDouble();
				} catch (RuntimeException ignorada) {
					tudoNumero = false;
					break;
				}
			}
			// One non-numeric element drops the whole array rather than keeping a partial one.
			if (tudoNumero) pontos.put(entrada.getKey(), lidos);
		}
		SalaDef forma = new SalaDef();
		forma.pontos = pontos;
		return forma.normalizar("pontos_de_fabrica").pontos;
	}
}
