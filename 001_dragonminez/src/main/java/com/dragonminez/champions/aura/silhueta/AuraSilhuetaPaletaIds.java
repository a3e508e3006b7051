/*
 * Turns free-form aura palette ids and shape names into canonical values. The set of known palette
 * ids is built on first use: it takes the keys of the bundled JSON object that do not start with
 * "_" and whose values are objects, falls back to RESERVA when that yields nothing, then adds
 * PaletasII.LAPIDADAS and "forma", and caches the result. paleta normalises an id, maps aliases
 * and checks it against that set, keeping an optional colour suffix that hex parses. motivo
 * explains in words why paleta rejected an id, and base strips the suffix again.
 */
package com.dragonminez.champions.aura.silhueta;

import com.dragonminez.champions.divino.visual.patamar2.logica.PaletasII;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class AuraSilhuetaPaletaIds {

	private AuraSilhuetaPaletaIds() {
	}

	/**
	 * Canonical shape names, matching the values formato can return.
	 */
	public static final String[] FORMATOS = {"envelope", "ponta", "coluna"};

	/**
	 * Used only when the bundled JSON is missing, fails to parse or gives no usable keys.
	 */
	private static final String[] RESERVA = {
			"instinto_sinal", "instinto_dominado", "anjo",
			"deus", "blue", "divina",
			"blue_evolucao", "rose", "ego", "destruicao", "deus_destruicao", "forma"
	};

	/**
	 * Keys are looked up after paleta's normalisation, so "SSJ Blue" becomes "ssj_blue" and then
	 * "blue". A target still counts only if it is in the known set.
	 */
	private static final Map<String, String> APELIDOS = Map.ofEntries(
			Map.entry("god", "deus"),
			Map.entry("ssj_god", "deus"),
			Map.entry("ssjgod", "deus"),
			Map.entry("super_saiyan_god", "deus"),
			Map.entry("ssj_blue", "blue"),
			Map.entry("ssjblue", "blue"),
			Map.entry("azul", "blue"),
			Map.entry("rosa", "rose"),
			Map.entry("rosé", "rose"),
			Map.entry("ssj_rose", "rose"),
			Map.entry("generic", "divina"),
			Map.entry("generica", "divina"),
			Map.entry("genérica", "divina"),
			Map.entry("divine", "divina"),
			Map.entry("blue_evolution", "blue_evolucao"),
			Map.entry("evolution", "blue_evolucao"),
			Map.entry("evolucao", "blue_evolucao"),
			Map.entry("ultra_ego", "ego"),
			Map.entry("ultraego", "ego"),
			Map.entry("destruction", "destruicao"),
			Map.entry("destruição", "destruicao"),
			Map.entry("hakai", "destruicao"),
			Map.entry("god_of_destruction", "deus_destruicao"),
			Map.entry("deus_da_destruicao", "deus_destruicao"),
			Map.entry("deus_da_destruição", "deus_destruicao"),
			Map.entry("hakaishin", "deus_destruicao"),
			Map.entry("ui", "instinto_sinal"),
			Map.entry("sign", "instinto_sinal"),
			Map.entry("sinal", "instinto_sinal"),
			Map.entry("ultra_instinct", "instinto_sinal"),
			Map.entry("instinto", "instinto_sinal"),
			Map.entry("mastered", "instinto_dominado"),
			Map.entry("dominado", "instinto_dominado"),
			Map.entry("mui", "instinto_dominado"),
			Map.entry("angel", "anjo"),
			Map.entry("whis", "anjo"),
			Map.entry("anjo", "anjo"),
			Map.entry("form", "forma")
	);

	/**
	 * Lazily filled cache with no lock: concurrent first calls may each build an array, and the
	 * last write wins.
	 */
	private static volatile String[] ids;

	public static String[] ids() {
		// Returns a copy so callers cannot change the cached array.
		return conhecidas().clone();
	}

	/** Normalises a palette id (with optional #rrggbb suffix); null if unknown or invalid. */
	@Nullable
	public static String paleta(@Nullable String id) {
		if (id == null || id.isBlank()) return null;
		// Case, spaces and hyphens are folded so "Ultra-Ego" and "ultra ego" both become
		// "ultra_ego".
		String s = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
		String sufixo = "";
		int corte = s.indexOf('#');
		if (corte >= 0) {
			// Everything from '#' on must be exactly six hex digits, so "Blue#FF8800" gives suffix
			// "#ff8800", while "blue#ff" or "blue#ff8800x" make the whole id invalid.
			int rgb = hex(s.substring(corte));
			if (rgb < 0) return null;
			sufixo = String.format(Locale.ROOT, "#%06x", rgb);
			s = s.substring(0, corte);
		}
		// a bare colour uses the generic palette
		if (s.isEmpty()) s = "divina";
		s = APELIDOS.getOrDefault(s, s);
		// The suffix is added back only after the base id is found among the known ids.
		for (String k : conhecidas()) if (k.equals(s)) return s + sufixo;
		return null;
	}

	public static String motivo(@Nullable String id) {
		// An empty string means the id is valid. The checks below repeat paleta's logic only to
		// pick a message.
		if (paleta(id) != null) return "";
		if (id == null || id.isBlank())
			return "empty palette (known: " + String.join(", ", conhecidas()) + ")";
		int corte = id.indexOf('#');
		if (corte >= 0 && hex(id.substring(corte)) < 0)
			return "invalid colour in '" + id + "' (use id#rrggbb)";
		return "unknown palette '" + id + "' (known: " + String.join(", ", conhecidas()) + ")";
	}

	/** Canonical shape name, "" for blank input, null if unknown. */
	@Nullable
	public static String formato(@Nullable String fmt) {
		// Blank input gives "" and an unknown shape gives null, so callers can tell "not given"
		// from "bad".
		if (fmt == null || fmt.isBlank()) return "";
		return switch (fmt.trim().toLowerCase(Locale.ROOT)) {
			case "envelope", "default", "padrao", "padrão" -> "envelope";
			case "ponta", "tip", "spike", "fan", "leque" -> "ponta";
			case "coluna", "column", "pillar" -> "coluna";
			default -> null;
		};
	}

	public static int hex(@Nullable String cor) {
		if (cor == null) return -1;
		String h = cor.trim();
		if (h.startsWith("#")) h = h.substring(1);
		else if (h.startsWith("0x") || h.startsWith("0X")) h = h.substring(2);
		// Exactly six digits are required, so short forms like "#fff" return -1. A valid result
		// lies in 0..0xFFFFFF, so -1 never collides with it.
		if (!h.matches("[0-9a-fA-F]{6}")) return -1;
		return Integer.parseInt(h, 16);
	}

	public static String base(String paleta) {
		// Null is passed through as null, and an id without '#' is returned unchanged.
		int corte = paleta == null ? -1 : paleta.indexOf('#');
		return corte < 0 ? paleta : paleta.substring(0, corte);
	}

	/** Known palette ids, loaded once from the bundled json with a built-in fallback. */
	private static String[] conhecidas() {
		String[] p = ids;
		if (p != null) return p;
		Set<String> out = new LinkedHashSet<>();
		try (InputStream in = AuraSilhuetaPaletaIds.class.getResourceAsStream(
				"/assets/dragonminez/aura_silhueta/paletas.json")) {
			if (in != null) {
				JsonObject o = JsonParser.parseReader(
						new InputStreamReader(in, StandardCharsets.UTF_8))
						.getAsJsonObject();
				for (Map.Entry<String, JsonElement> e : o.entrySet())
					if (!e.getKey().startsWith("_") && e.getValue().isJsonObject())
						out.add(e.getKey().toLowerCase(Locale.ROOT));
			}
		} catch (Exception ignored) {
		}
		if (out.isEmpty()) Collections.addAll(out, RESERVA);
		out.addAll(PaletasII.LAPIDADAS);
		out.add("forma");
		ids = p = out.toArray(new String[0]);
		return p;
	}

}
