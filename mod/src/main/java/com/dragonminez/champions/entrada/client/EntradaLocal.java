/*
 * Keeps a client-side record for each server of the last character seen there: name, race, race
 * label, level and a date. The records are stored as JSON in a file under config. The file is read
 * only on first use into a static cache, and each gravar rewrites the whole map. Server addresses
 * are normalized by chave before every lookup or store. The records feed the play button's label
 * and subtitle, which fall back to the given text on errors.
 */
package com.dragonminez.champions.entrada.client;

import com.dragonminez.champions.entrada.client.cena.TextosCena;
import com.dragonminez.common.stats.NivelJogador;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

public final class EntradaLocal {

	private EntradaLocal() {}

	public record Registro(String nome, String raca, String racaRotulo, long nivel, long data) {}

	private static final Path ARQ = Path.of("config", "dragonminez", "entrada_local.json");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private static Map<String, Registro> cache;

	/**
	 * Trims and lowercases the address, drops a trailing ":25565", then removes trailing dots. For
	 * example, " Abc.Example.:25565" becomes "abc.example". Null gives an empty key.
	 */
	public static String chave(String ip) {
		if (ip == null) return "";
		String s = ip.trim().toLowerCase(Locale.ROOT);
		if (s.endsWith(":25565")) s = s.substring(0, s.length() - 6);
		while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		return s;
	}

	public static Map<String, Registro> ler(String json) {
		Map<String, Registro> m = new LinkedHashMap<>();
		if (json == null || json.isBlank()) return m;
		// The catch wraps the whole loop, so malformed input returns only the entries read before
		// the error.
		try {
			JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
			JsonObject sv = raiz.has("servidores") ? raiz.getAsJsonObject("servidores") : new JsonObject();
			for (var e : sv.entrySet()) {
				JsonObject o = e.getValue().getAsJsonObject();
				// Keys are normalized again here, so two stored keys that normalize to the same
				// value collapse, and the later one wins. Missing text fields become empty and
				// missing numbers become 0.
				m.put(chave(e.getKey()), new Registro(str(o, "nome"), str(o, "raca"), str(o, "racaRotulo"),
						o.has("nivel") ? o.get("nivel").getAsLong() : 0L,
						o.has("data") ? o.get("data").getAsLong() : 0L));
			}
		} catch (RuntimeException ignored) {

		}
		return m;
	}

	public static String escrever(Map<String, Registro> m) {
		JsonObject sv = new JsonObject();
		m.forEach((k, r) -> {
			JsonObject o = new JsonObject();
			o.addProperty("nome", r.nome());
			o.addProperty("raca", r.raca());
			o.addProperty("racaRotulo", r.racaRotulo());
			o.addProperty("nivel", r.nivel());
			o.addProperty("data", r.data());
			sv.add(k, o);
		});
		JsonObject raiz = new JsonObject();
		// The "versao" field is written but ler never reads it.
		raiz.addProperty("versao", 1);
		raiz.add("servidores", sv);
		return GSON.toJson(raiz);
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsString() : "";
	}

	/**
	 * Any read failure is treated as an empty file. Once loaded, the cache is never reloaded, so
	 * changes made to the file later are not seen.
	 */
	private static Map<String, Registro> tudo() {
		if (cache == null) {
			String s = "";
			try {
				if (Files.exists(ARQ)) s = Files.readString(ARQ, StandardCharsets.UTF_8);
			} catch (Exception ignored) {

			}
			cache = ler(s);
		}
		return cache;
	}

	public static Registro registro(String ip) {
		return tudo().get(chave(ip));
	}

	/**
	 * The cache is updated before writing, so the record stays in memory even if the write fails.
	 */
	public static void gravar(String ip, Registro r) {
		if (ip == null || ip.isBlank() || r == null) return;
		tudo().put(chave(ip), r);
		try {
			Files.createDirectories(ARQ.getParent());
			Files.writeString(ARQ, escrever(cache), StandardCharsets.UTF_8);
		} catch (Exception ignored) {

		}
	}

	private static String oficial() {
		return "servidor-oficial.example";
	}

	/**
	 * The label key depends only on whether a record exists for that server address; a translation
	 * error returns the caller's text.
	 */
	public static String rotuloJogar(String original) {
		try {
			return TextosCena.tr(registro(oficial()) != null ? "entrar.volta" : "entrar.novo");
		} catch (RuntimeException e) {
			return original;
		}
	}

	public static String subJogar(String original) {
		Registro r;
		try {
			r = registro(oficial());
		} catch (RuntimeException e) {
			return original;
		}
		// A missing record or blank name leaves the original subtitle.
		if (r == null || r.nome().isBlank()) return original;
		String raca = r.racaRotulo();
		String k = "race.dragonminez." + r.raca();
		try {
			// When the check on the race key passes, its translated text replaces the stored
			// label, with each "§" and the character after it removed.
			if (!r.raca().isBlank() && I18n.m_118936_(k)) {
				raca = I18n.m_118938_(k).replaceAll("§.", "");
			}
		} catch (RuntimeException ignored) {}
		return TextosCena.tr("jogar.volta.sub", r.nome(), raca, NivelJogador.compacto(r.nivel()));
	}

	/**
	 * Picks the largest scale that fits. With a width of 100, a space of 200 gives 2, 160 gives
	 * 1.5 and 140 gives 1.
	 */
	public static float escala(int largura1x, int espaco) {
		if (largura1x * 2 <= espaco) return 2f;
		if (largura1x * 1.5f <= espaco) return 1.5f;
		return 1f;
	}
}
