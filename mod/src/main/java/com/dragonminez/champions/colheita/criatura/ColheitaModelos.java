package com.dragonminez.champions.colheita.criatura;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Bestiário da Colheita: tamanho, voo, clipes e parâmetros de luta de cada modelo.
 */
public final class ColheitaModelos {
	private ColheitaModelos() {
	}

	/** Definição de um modelo. */
	public record Def(
		String id,
		float largura,      // caixa EM BLOCOS (base; a escala multiplica)
		float altura,
		float escala,
		boolean voa,
		float sombra,
		List<String> clipes,
		String canal,       // clipe tocado no estado de canal
		int morteTicks,     // ticks da animação de morte antes de sumir
		double vida,
		double dano,
		double alcance,     // < 0: NPC; > 0: lacaio; 0: chefe
		int golpeTicks
	) {
	}

	/** Lacaio: clipes fixos de luta e canal "idle". */
	static Def lacaio(String id, float largura, float altura, float escala, float sombra,
		double vida, double dano, double alcance, int golpeTicks) {
		// Minions never fly, take 32 death ticks and use "idle" as canal. Their alcance must stay
		// above 0 for lacaio(model) to recognise them.
		return new Def(id, largura, altura, escala, false, sombra,
			List.of("ataque", "morte", "atordoado", "surge"), "idle", 32, vida, dano, alcance, golpeTicks);
	}

	/** Chefe: vida e dano base 1.0, alcance 0. */
	static Def chefe(String id, float largura, float altura, float escala, boolean voa,
		float sombra, List<String> clipes, String canal, int morteTicks) {
		// An alcance of 0 makes both lacaio(model) and npc(model) false.
		return new Def(id, largura, altura, escala, voa, sombra, clipes, canal, morteTicks,
			1.0, 1.0, 0.0, 0);
	}

	public static final Def CEIFADOR = chefe("ceifador",
		2.4F, 6.4F, 2.0F, true, 1.6F,
		List.of("ceifa", "arremesso", "marca", "eclipse", "surge", "morte", "atordoado"),
		"chuva", 56);

	public static final Def LORDE = chefe("lorde",
		2.8F, 6.8F, 1.9F, false, 1.9F,
		List.of("chicote", "giro", "lanternas", "lua", "surge", "morte", "atordoado"),
		"lua_canal", 60);

	/**
	 * Columns: width, height, scale, shadow, life, damage, reach, strike delay. For example,
	 * abobora reaches 2.6 and strikes 10 ticks after the attack clip starts.
	 */
	public static final Def ABOBORA = lacaio("abobora", 0.9F, 1.95F, 1.15F, 0.55F, 0.9, 1.0, 2.6, 10);
	public static final Def ESPANTALHO = lacaio("espantalho", 0.9F, 2.7F, 1.05F, 0.6F, 1.0, 1.15, 3.4, 10);
	public static final Def DOCE = lacaio("doce", 1.3F, 2.5F, 1.25F, 0.9F, 1.5, 1.2, 3.0, 12);
	public static final Def TUMULO = lacaio("tumulo", 0.9F, 2.25F, 1.2F, 0.6F, 1.1, 1.25, 2.8, 9);
	public static final Def OCO = lacaio("oco", 0.9F, 2.5F, 1.1F, 0.6F, 1.25, 1.3, 2.7, 7);

	// --- NPCs: alcance -1, não lutam. ---
	static Def npc(String id, float largura, float altura, float escala, String canal) {
		// An alcance of -1 makes npc(model) true; life and damage are 0.
		return new Def(id, largura, altura, escala, false, 0.5F,
			List.of("fala", "aceno", "mexe"), canal, 20, 0.0, 0.0, -1.0, 0);
	}

	/** Se o modelo é de NPC (alcance negativo). */
	public static boolean npc(String modelo) {
		// Null or unknown models give false.
		Def d = TODOS.get(modelo);
		return d != null && d.alcance() < 0.0;
	}

	public static final Def BRUXA = npc("bruxa", 0.8F, 2.4F, 1.0F, "mexe");
	public static final Def COVEIRO = npc("coveiro", 0.8F, 1.95F, 1.05F, "idle");
	public static final Def EREMITA = npc("eremita", 0.8F, 2.1F, 1.05F, "idle");
	public static final Def ARAUTO = npc("arauto", 0.8F, 2.3F, 1.0F, "idle");
	public static final Def FAZENDEIRO = npc("fazendeiro", 0.8F, 2.0F, 1.0F, "idle");

	/**
	 * Granizo adds avalanche and salto to Lorde's clips, and lorde is its reserve.
	 */
	public static final Def GRANIZO = chefe("granizo", 2.8F, 6.8F, 1.9F, false, 1.9F,
		List.of("chicote", "giro", "lanternas", "lua", "surge", "morte", "atordoado", "avalanche", "salto"), "lua_canal", 60);
	public static final Def NEVASCA = chefe("nevasca", 2.4F, 6.4F, 2.0F, true, 1.6F,
		List.of("ceifa", "arremesso", "marca", "eclipse", "surge", "morte", "atordoado", "rajada"), "chuva", 56);

	/**
	 * The Rei's clips go through clipe(), which prefixes and renames them.
	 */
	public static final Def REI_BOREAL = chefe("rei_boreal", 4.2F, 9.6F, 2.4F, true, 2.2F,
		List.of("golpe", "gelo", "invoca", "feixe", "estala", "desce", "comando", "surge", "morte", "atordoado"), "feixe", 84);
	public static final Def LOBO_GELO = lacaio("lobo_gelo", 1.1F, 1.3F, 1.0F, 0.8F, 0.85, 1.0, 2.4, 8);
	public static final Def GOLEM_NEVE = lacaio("golem_neve", 1.4F, 2.8F, 1.2F, 1.0F, 1.3, 1.2, 3.0, 11);
	public static final Def ESPIRITO_AURORA = lacaio("espirito_aurora", 0.9F, 2.4F, 1.0F, 0.5F, 0.8, 1.1, 2.8, 8);
	public static final Def MORCEGO_CRISTAL = lacaio("morcego_cristal", 1.0F, 2.2F, 0.9F, 0.6F, 0.75, 1.0, 2.6, 8);
	public static final Def URSO_GELEIRA = lacaio("urso_geleira", 2.1F, 2.5F, 1.25F, 1.5F, 1.4, 1.25, 3.0, 10);
	public static final Def LANCEIRO_COROA = lacaio("lanceiro_coroa", 1.0F, 2.7F, 1.08F, 0.9F, 1.2, 1.2, 3.4, 9);

	// Pasta dos recursos por modelo. Padrão: entity/colheita.
	private static final Map<String, String> PASTA = Map.of("rei_boreal", "evento");
	/**
	 * Null is looked up as "", so it gets the default folder.
	 */
	public static String pasta(String modelo) { return PASTA.getOrDefault(modelo == null ? "" : modelo, "entity/colheita"); }

	// Modelo reserva de cada chefe. Padrão: ceifador.
	private static final Map<String, String> RESERVA = Map.of("granizo", "lorde",
		"nevasca", "ceifador", "rei_boreal", "ceifador");
	public static String reserva(String modelo) { return RESERVA.getOrDefault(modelo == null ? "" : modelo, "ceifador"); }

	// Resolve o modelo cujos clipes são usados. Padrão = identidade; `volatile` porque pode ser trocado
	// de outra thread.
	public static volatile UnaryOperator<String> efetivo = modelo -> modelo;

	// Clipes do Rei com nomes próprios no lugar dos nomes canônicos.
	private static final Map<String, String> CLIPES_REI = Map.ofEntries(
		Map.entry("surge",    "desperta"),
		Map.entry("morte",    "derrota"),
		Map.entry("atordoado", "dano"),
		Map.entry("atordoado_loop", "ajoelhado")
	);

	/** Nome do clipe conforme o modelo: o Rei prefixa `rei_boreal.` e troca alguns nomes; o resto usa o canônico. */
	public static String clipe(String modelo, String canonico) {
		// Example: ("rei_boreal", "surge") gives "rei_boreal.desperta", and ("rei_boreal",
		// "golpe") gives "rei_boreal.golpe". Any other model returns the canonical name unchanged.
		if (!"rei_boreal".equals(modelo)) return canonico;
		return "rei_boreal." + CLIPES_REI.getOrDefault(canonico, canonico);
	}

	/**
	 * Declared after every Def it lists, since static fields initialise in order. A new Def must
	 * be added here or de() falls back to Ceifador.
	 */
	private static final Map<String, Def> TODOS = todos(CEIFADOR, LORDE, ABOBORA, ESPANTALHO, DOCE, TUMULO, OCO,
		BRUXA, COVEIRO, EREMITA, ARAUTO, FAZENDEIRO, GRANIZO, NEVASCA, REI_BOREAL, LOBO_GELO, GOLEM_NEVE,
		ESPIRITO_AURORA, MORCEGO_CRISTAL, URSO_GELEIRA, LANCEIRO_COROA);

	private static Map<String, Def> todos(Def... defs) {
		Map<String, Def> mapa = new LinkedHashMap<>();
		// A duplicate id keeps its first position but holds the later Def.
		for (Def d : defs) mapa.put(d.id(), d);
		return Collections.unmodifiableMap(mapa);
	}

	/** Se o modelo é de lacaio (alcance positivo). */
	public static boolean lacaio(String modelo) {
		Def d = TODOS.get(modelo);
		return d != null && d.alcance() > 0;
	}

	/** Definição do modelo; desconhecido ou null cai no Ceifador. */
	public static Def de(String modelo) {
		// Null or unknown models fall back to CEIFADOR and never return null.
		return TODOS.getOrDefault(modelo == null ? "" : modelo, CEIFADOR);
	}

	public static boolean existe(String modelo) {
		return modelo != null && TODOS.containsKey(modelo);
	}
}
