package com.dragonminez.champions.natal.cliente.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

/**
 * Configuracao cliente do menu do Natal.
 *
 * Todo campo do JSON e opcional. Campo ausente/invalido cai no padrao
 * sem derrubar o menu.
 */
public final class NatalMenuConfig {
	public boolean ativo = true;
	public boolean hud = true;
	public boolean sons = true;
	public boolean entradaCinematica = true;

	/** Modo da cena: "3d", "camadas", "simples" ou "auto". */
	public String cena = "auto";

	/** Resolucao do estagio, 0.5..1. */
	public double resolucao = 1.0;

	/** Folga de frame, em ms, antes de a cena ser considerada pesada. */
	public double limiteMs = 12.0;

	/** FPS abaixo do qual a cena pode ser considerada pesada. */
	public double fpsMinimo = 30.0;

	/** Paralaxe da cena, 0..1. */
	public double paralaxe = 0.42;

	/** Multiplicador da INTENSIDADE da neve (0 = sem neve, 1 padrao).*/
	public double neve = 1.0;

	/** Tempo de segurar, em ms. */
	public long segurarMs = 600;

	/** Tempo de espera de uma abertura antes de perguntar ao servidor o que sobrou. */
	public long esperaMs = 4000;

	/** Duracao da entrada do quadro. */
	public long entradaMs = 900;

	/** Marcos da revelacao, em ms. */
	public long tLaco = 400;
	public long tAntecipa = 900;
	public long tClarao = 1700;
	public long tCarta = 2300;
	public long tResumo = 3500;

	/** Se o controle de mixagem aparece no menu. */
	public boolean showMixagem = true;

	/** Volume local dos efeitos Show, 0..2. */
	public double showSfx = 1.0;

	public static final int MODO_3D = 0;
	public static final int MODO_CAMADAS = 1;
	public static final int MODO_SIMPLES = 2;

	private static double num(JsonObject o, String k, double padrao, double min, double max) {
		JsonElement e = o.get(k);
		try {
			double v = e == null || e.isJsonNull() ? padrao : e.getAsDouble();
			// NaN and infinities fall back to the default. Finite values are clamped, so resolucao
			// 2 becomes 1.
			return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : padrao;
		} catch (RuntimeException ignorado) {
			return padrao;
		}
	}

	private static boolean bool(JsonObject o, String k, boolean padrao) {
		JsonElement e = o.get(k);
		try {
			return e == null || e.isJsonNull() ? padrao : e.getAsBoolean();
		} catch (RuntimeException ignorado) {
			return padrao;
		}
	}

	public static NatalMenuConfig ler(String json) {
		NatalMenuConfig c = new NatalMenuConfig();
		if (json == null || json.isBlank()) return c;
		JsonObject o;
		try {
			// Malformed text, or a top-level value that is not an object, leaves every field at
			// its default.
			o = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException rejeitado) {
			return c;
		}
		c.ativo = bool(o, "ativo", true);
		c.hud = bool(o, "hud", true);
		c.sons = bool(o, "sons", true);
		c.entradaCinematica = bool(o, "entradaCinematica", true);
		JsonElement ce = o.get("cena");
		String modo = ce != null && ce.isJsonPrimitive() ? ce.getAsString().trim().toLowerCase(Locale.ROOT) : "auto";
		c.cena = modo.equals("3d") || modo.equals("camadas") || modo.equals("simples") ? modo : "auto";
		c.resolucao = num(o, "resolucao", 1, 0.5, 1);
		c.limiteMs = num(o, "limiteMs", 12, 2, 100);
		c.fpsMinimo = num(o, "fpsMinimo", 30, 5, 240);
		c.paralaxe = num(o, "paralaxe", 0.42, 0, 1);
		c.neve = num(o, "neve", 1, 0, 1);
		// The cast drops the fraction, so 600.9 becomes 600.
		c.segurarMs = (long) num(o, "segurarMs", 600, 0, 3000);
		c.esperaMs = (long) num(o, "esperaMs", 4000, 1000, 20000);
		c.entradaMs = (long) num(o, "entradaMs", 900, 0, 5000);
		JsonObject abertura = o.has("abertura") && o.get("abertura").isJsonObject()
				? o.getAsJsonObject("abertura") : new JsonObject();
		c.tLaco = (long) num(abertura, "laco", 400, 0, 5000);
		c.tAntecipa = (long) num(abertura, "antecipa", 900, 0, 8000);
		c.tClarao = (long) num(abertura, "clarao", 1700, 0, 10000);
		c.tCarta = (long) num(abertura, "carta", 2300, 0, 12000);
		c.tResumo = (long) num(abertura, "resumo", 3500, 0, 15000);
		c.showMixagem = bool(o, "showMixagem", true);
		c.showSfx = num(o, "showSfx", 1.0, 0, 2);
		// Forces laco <= antecipa <= clarao <= carta <= resumo. Example: carta 1000 with clarao
		// 1700 becomes 1700, and resumo is raised to at least that. Each clamp bound is no lower
		// than the previous one, so the results stay in range.
		c.tAntecipa = Math.max(c.tAntecipa, c.tLaco);
		c.tClarao = Math.max(c.tClarao, c.tAntecipa);
		c.tCarta = Math.max(c.tCarta, c.tClarao);
		c.tResumo = Math.max(c.tResumo, c.tCarta);
		return c;
	}

	/**
	 * Modo que a cena roda, dados a config, a maquina e o estado do estagio.
	 * Sem estagio, camadas degrada pro simples. O modo 3D nao depende do estagio.
	 */
	public int modo(boolean headless, boolean renderAtivo, int altura, boolean estagioOk) {
		int m = switch (cena) {
			case "simples" -> MODO_SIMPLES;
			case "camadas" -> MODO_CAMADAS;
			case "3d" -> MODO_3D;
			default -> headless || altura >= 2 ? MODO_CAMADAS : MODO_3D;
		};
		// Active render downgrades even an explicit "3d", and the next check can then drop it to
		// simples when there is no stage.
		if (m == MODO_3D && renderAtivo) m = MODO_CAMADAS;
		if (m == MODO_CAMADAS && !estagioOk) m = MODO_SIMPLES;
		return m;
	}

	/** O frame com o menu passou a base pela folga, ou o FPS despencou abaixo do minimo. */
	public boolean pesado(double msBase, double msMenu) {
		// && binds tighter than ||. The frame is heavy when the menu adds more than limiteMs, or
		// when FPS is under fpsMinimo and the menu is over 25% slower. Base 30 ms and menu 36 ms:
		// 6 ms extra and 27.8 FPS, but 36 < 37.5, so not heavy.
		return msMenu - msBase > limiteMs || msMenu > 0 && 1000.0 / msMenu < fpsMinimo && msMenu > msBase * 1.25;
	}
}
