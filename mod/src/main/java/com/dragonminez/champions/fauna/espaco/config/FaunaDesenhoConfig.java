/*
 * Supplies the defaults for the drawing section, merges a loaded section over them while checking
 * types, and sends the merged JSON text to clients as an event. registrar must run so the config
 * system knows these defaults and rejects a merged text longer than 1024 characters. texto serves
 * both that check and evento, so both see the same merged result.
 */
package com.dragonminez.champions.fauna.espaco.config;

import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/** Padrões e evento da seção `desenho`. */
public final class FaunaDesenhoConfig {

	private static final String SECAO = "desenho";

	private FaunaDesenhoConfig() {
	}

	/** Registra o padrão da seção e o validador do tamanho do pacote. */
	public static void registrar() {
		FaunaEspacoConfig.padraoDaSecao(SECAO, FaunaDesenhoConfig::padrao);
		FaunaEspacoConfig.validador(SECAO, (secao, erros) -> {
			// Measures the merged text, not the raw file, so dropped keys never count toward the
			// limit.
			if (texto(secao).length() > 1024)
				erros.add("desenho: configuração excede o limite do pacote (1024)");
		});
	}

	public static FaunaEventoS2C evento() {
		// Stamped with wall-clock time.
		return FaunaEventoS2C.simples(SECAO, texto(FaunaEspacoConfig.secao(SECAO)), System.currentTimeMillis());
	}

	/** Aplica campos válidos sobre o padrão, descartando valores de tipo incompatível. */
	static String texto(JsonObject secao) {
		// A default parsed fresh on each call, so a merge never changes the state of another call.
		JsonObject resultado = padrao();
		aplicarCampos(resultado, secao);
		return resultado.toString();
	}

	private static void aplicarCampos(JsonObject padrao, JsonObject arquivo) {
		// Walks only the default's keys, so keys found only in the file are dropped. Nested
		// objects merge in place key by key, and arrays replace the default whole without any
		// check on their elements. Example: lod set to {pequena:[1,2]} replaces only pequena, and
		// centelhas given as the string "300" keeps 300.
		for (Map.Entry<String, JsonElement> campo : padrao.entrySet()) {
			JsonElement modelo = campo.getValue();
			JsonElement lido = arquivo.get(campo.getKey());
			if (lido == null) continue;
			if (modelo.isJsonObject() && lido.isJsonObject()) {
				aplicarCampos(modelo.getAsJsonObject(), lido.getAsJsonObject());
			} else if ((modelo.isJsonArray() && lido.isJsonArray())
					|| (modelo.isJsonPrimitive() && primitivoCompativel(modelo, lido))) {
				campo.setValue(lido);
			}
			// Tipo incompatível mantém o padrão, sem afetar os demais campos.
		}
	}

	private static boolean primitivoCompativel(JsonElement modelo, JsonElement lido) {
		if (!lido.isJsonPrimitive()) return false;
		JsonPrimitive a = modelo.getAsJsonPrimitive(), b = lido.getAsJsonPrimitive();
		// Only boolean over boolean and number over number pass, so a string default would never
		// be replaced.
		return (a.isBoolean() && b.isBoolean()) || (a.isNumber() && b.isNumber());
	}

	private static JsonObject padrao() {
		return JsonParser.parseString("""
				{
				  "lod": {
				    "pequena": [48, 96, 160], "remador": [160, 320, 512],
				    "media": [80, 128, 512], "grande": [256, 512, 1024]
				  },
				  "centelhas": 300, "centelhasAlcance": 96, "pisoVida": -9000, "cartaoMs": 6500,
				  "luzSol": true, "histerese": 0.06, "fxNovos": false, "cartao": true,
				  "profundezas": [[-1500, 0.16], [-3000, 0.30], [-4500, 0.43], [-6000, 0.54], [-7500, 0.63], [-9000, 0.70]]
				}
				""").getAsJsonObject();
	}
}
