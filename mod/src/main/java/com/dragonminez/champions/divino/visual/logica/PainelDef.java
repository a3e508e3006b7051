/*
 * Builds a clan's panel look (accent colour, a 7×7 icon of '.' and '#', a price offset and a
 * centring flag) from a JSON object, and separately lists what is wrong with that object. `ler` is
 * lenient: a bad or missing field falls back to its default. `problemas` is strict: it stops at
 * the first fatal issue and reports breaches of the accent colour rules and low contrast against
 * the panel plate. The two paths share no state, and `ler` never calls `problemas`.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Visual por clã do painel in-game, lido do {@code painel.json} do pack.
 * O {@code icone} é um sprite de pixels: 7 linhas de 7 caracteres com {@code .}
 * (vazio) e {@code #} (marcado). Ícone ausente ou inválido cai no padrão.
 */
public record PainelDef(String raca, int acento, String[] icone, int precoRecuo, boolean precoCentro) {

	/** Diamante 7×7 — placeholder quando o clã não traz ícone. */
	public static final String[] ICONE_PADRAO = {
			"...#...",
			"..###..",
			".#####.",
			"#######",
			".#####.",
			"..###..",
			"...#...",
	};

	/** Acento padrão de clã. */
	public static final int ACENTO_PADRAO = 0xE0503C;

	/**
	 * The four-argument form leaves precoCentro false.
	 */
	public PainelDef(String raca, int acento, String[] icone, int precoRecuo) {
		this(raca, acento, icone, precoRecuo, false);
	}
	/**
	 * Every construction path runs through here, so a null icon becomes ICONE_PADRAO and
	 * precoRecuo is clamped, e.g. 0 → 1 and 55 → 40.
	 */
	public PainelDef {
		icone = icone == null ? ICONE_PADRAO : icone;
		precoRecuo = Math.max(1, Math.min(40, precoRecuo));
	}

	public static PainelDef padrao(String raca) {
		return new PainelDef(raca, ACENTO_PADRAO, ICONE_PADRAO, 1);
	}

	/** Lê os campos vindos do {@code painel.json} (já carregado pelo {@link VisualArquivos}). */
	public static PainelDef ler(String raca, JsonObject json) {
		if (json == null || json.size() == 0) return padrao(raca);
		int acento = VisualArquivos.cor(json, "acento", ACENTO_PADRAO);

		String[] icone = ICONE_PADRAO;
		if (json.has("icone") && json.get("icone").isJsonArray()) {
			JsonArray arts = json.getAsJsonArray("icone");
			String[] lido = new String[7];
			// A row count other than 7 skips the loop and keeps the default icon.
			boolean valido = arts.size() == 7;
			for (int i = 0; valido && i < 7; i++) {
				// getAsString throws for a row that is an object or an array, so such a row counts
				// as invalid instead of escaping the method.
				try {
					lido[i] = arts.get(i).getAsString();
				} catch (RuntimeException e) {
					valido = false;
					break;
				}
				valido = lido[i] != null && lido[i].length() == 7
						&& lido[i].chars().allMatch(c -> c == '.' || c == '#');
			}
			// The icon is taken only as a whole, so one bad row discards all seven.
			if (valido) icone = lido;
		}

		// The cast truncates a fractional value, e.g. 12.9 → 12, and the constructor then clamps
		// it.
		int recuo = (int) VisualArquivos.num(json, "precoRecuo", 1);
		return new PainelDef(raca, acento, icone, recuo, VisualArquivos.bool(json, "precoCentro", false));
	}

	/** Lista os problemas do {@code painel.json} do clã (vazia se estiver tudo certo). */
	public static List<String> problemas(String raca, JsonObject json) {
		List<String> out = new ArrayList<>();
		if (json == null || json.size() == 0) {
			out.add(raca + ": painel.json ausente ou vazio");
			return out;
		}
		int acento;
		try {
			// A failure to parse the accent ends the check, because the colour rules below need a
			// value.
			acento = Cor.hex(VisualArquivos.texto(json, "acento", null));
		} catch (IllegalArgumentException e) {
			out.add(raca + ": acento ausente ou inválido");
			return out;
		}
		if (Cor.azulCiano(acento)) {
			out.add(raca + ": acento " + Cor.hex(acento) + " é azul-ciano (reservado à 2ª forma divina)");
		}
		if ("frostdemon".equals(raca) && Cor.dourado(acento)) {
			out.add(raca + ": acento " + Cor.hex(acento) + " é dourado (reservado no Clã Freeza)");
		}
		double contraste = Cor.contraste(acento, PainelPaleta.PLACA);
		// Locale.ROOT keeps the decimal point fixed, e.g. a contrast of 2.43 prints as "2.4:1".
		if (contraste < 3.0) {
			out.add(raca + ": acento " + Cor.hex(acento) + " com contraste "
					+ String.format(Locale.ROOT, "%.1f", contraste) + ":1 sobre a placa (mínimo 3:1)");
		}
		if (json.has("icone") && json.get("icone").isJsonArray()
				&& json.getAsJsonArray("icone").size() == 7) {
			int pixels = 0;
			for (JsonElement el : json.getAsJsonArray("icone")) {
				String linha;
				try {
					linha = el.getAsString();
				} catch (RuntimeException e) {
					out.add(raca + ": icone com linha que não é texto");
					// Returning at the first bad row means the pixel count is not reported for
					// that icon.
					return out;
				}
				if (linha.length() != 7 || !linha.chars().allMatch(c -> c == '.' || c == '#')) {
					out.add(raca + ": icone com linha inválida \"" + linha + "\" (7 caracteres, só . e #)");
					return out;
				}
				pixels += (int) linha.chars().filter(c -> c == '#').count();
			}
			// Fewer than five '#' across the 49 cells is flagged.
			if (pixels < 5) out.add(raca + ": icone quase vazio (" + pixels + " pixels)");
		} else {
			// This also covers an absent or non-array icon, which `ler` replaces silently.
			out.add(raca + ": icone precisa de 7 linhas");
		}
		double recuo = VisualArquivos.num(json, "precoRecuo", 1);
		// Here an out-of-range value is reported rather than clamped, e.g. 0 gives "precoRecuo 0.0
		// fora de 1..40".
		if (recuo < 1 || recuo > 40) out.add(raca + ": precoRecuo " + recuo + " fora de 1..40");
		return out;
	}
}
