/*
 * Supplies server-side text by loading, once per language code, the bundled lang JSON and keeping
 * only string entries under the listed key prefixes. t tries the given language, then pt_br, and
 * otherwise returns the key itself. Arguments go through String.format, falling back to the raw
 * text if formatting throws. Loaded maps stay in a concurrent cache, including empty maps for
 * missing or unreadable files, so a failed language is not read again.
 */
package com.dragonminez.champions.mundo.dia;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Textos do dia no servidor, lidos do arquivo de língua do jogador, com pt_br como reserva.
 * Sem texto, devolve a própria chave.
 */
final class DiaTextos {

	private static final String[] PREFIXOS = {
			"mundo.dia.", "mundo.hoje.", "mundo.patrulha.patente.",
			"mundo.faccao.patente.", "mundo.faccoes.setor."
	};
	private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

	private DiaTextos() {}

	static String lingua(ServerPlayer p) {
		try {
			return ChampionsLanguagePreference.get(p);
		} catch (RuntimeException | LinkageError ignored) {
			return "pt_br";
		}
	}

	static String t(ServerPlayer p, String chave, Object... args) {
		return t(lingua(p), chave, args);
	}

	static String t(String lingua, String chave, Object... args) {
		// A null language is looked up as pt_br.
		String v = CACHE.computeIfAbsent(lingua == null ? "pt_br" : lingua, DiaTextos::ler).get(chave);
		if (v == null) v = CACHE.computeIfAbsent("pt_br", DiaTextos::ler).get(chave);
		if (v == null) return chave;
		try {
			// Without arguments, "%%" is turned into "%" by hand so texts written for format read
			// the same either way.
			return args.length == 0 ? v.replace("%%", "%") : String.format(v, args);
		} catch (RuntimeException ignored) {
			return v;
		}
	}

	private static Map<String, String> ler(String lingua) {
		// Only lowercase xx_yy codes build a resource path, so "en_us" loads while "EN_US" gets an
		// empty map.
		if (!lingua.matches("[a-z]{2}_[a-z]{2}")) return Map.of();
		try (InputStream in = DiaTextos.class.getResourceAsStream(
				"/assets/dragonminez/lang/" + lingua + ".json")) {
			if (in == null) return Map.of();
			Map<String, String> m = new HashMap<>();
			try (JsonReader r = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				r.beginObject();
				while (r.hasNext()) {
					String k = r.nextName();
					boolean quer = false;
					for (String px : PREFIXOS) {
						if (k.startsWith(px)) {
							quer = true;
							break;
						}
					}
					// Matching keys whose value is not a string are skipped like unwanted ones.
					if (quer && r.peek() == JsonToken.STRING) m.put(k, r.nextString());
					else r.skipValue();
				}
			}
			return m;
		} catch (IOException | RuntimeException ignored) {
			return Map.of();
		}
	}
}
