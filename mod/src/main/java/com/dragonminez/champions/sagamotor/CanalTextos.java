/*
 * Looks up message templates by language and key from JSON resources under RECURSO. It falls back
 * to pt_br and then to a caller-supplied default. Each language file is parsed once on first use
 * and kept in CACHE for the life of the process; missing or malformed files are cached as an empty
 * map. The player overload resolves the language through ChampionsLanguagePreference first.
 */
package com.dragonminez.champions.sagamotor;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class CanalTextos {

	private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

	public static final String RECURSO = "/data/dragonminez/canal/textos/";

	private CanalTextos() {
	}

	/**
	 * Any runtime or linkage error from the preference lookup falls back to pt_br, so this step
	 * never throws.
	 */
	static String lingua(ServerPlayer jogador) {
		try {
			return ChampionsLanguagePreference.get(jogador);
		} catch (RuntimeException | LinkageError erro) {
			return "pt_br";
		}
	}

	/**
	 * Resolution order is the requested language, then pt_br, then padrao. Formatting uses
	 * Locale.ROOT, so numbers get no locale separators. A template whose placeholders don't fit
	 * the args comes back unformatted: "%d kills" with the argument "x" throws inside format and
	 * returns "%d kills".
	 */
	public static String t(String lingua, String chave, String padrao, Object... args) {
		Map<String, String> textos = CACHE.computeIfAbsent(lingua == null ? "pt_br" : lingua,
				CanalTextos::ler);
		String formato = textos.get(chave);
		if (formato == null) {
			formato = CACHE.computeIfAbsent("pt_br", CanalTextos::ler).get(chave);
		}
		if (formato == null) formato = padrao;
		if (args.length == 0) return formato;
		try {
			return String.format(Locale.ROOT, formato, args);
		} catch (RuntimeException e) {
			return formato;
		}
	}

	static String t(ServerPlayer jogador, String chave, String padrao, Object... args) {
		return t(lingua(jogador), chave, padrao, args);
	}

	private static Map<String, String> ler(String lingua) {
		// Only names of two lowercase letters, underscore, two lowercase letters reach the
		// resource path. So "pt_br" loads, while "PT_BR" or "../x" get an empty map.
		if (!lingua.matches("[a-z]{2}_[a-z]{2}")) return Map.of();
		try (InputStream entrada = CanalTextos.class.getResourceAsStream(RECURSO + lingua + ".json")) {
			if (entrada == null) return Map.of();
			Map<String, String> saida = new HashMap<>();
			try (JsonReader leitor = new JsonReader(
					new InputStreamReader(entrada, StandardCharsets.UTF_8))) {
				leitor.beginObject();
				while (leitor.hasNext()) {
					String nome = leitor.nextName();
					// Only string values are kept; numbers, objects and arrays are skipped. Any
					// I/O or parse error discards the partial map and returns an empty one.
					if (leitor.peek() == JsonToken.STRING) {
						saida.put(nome, leitor.nextString());
					} else {
						leitor.skipValue();
					}
				}
			}
			return saida;
		} catch (IOException | RuntimeException erro) {
			return Map.of();
		}
	}
}
