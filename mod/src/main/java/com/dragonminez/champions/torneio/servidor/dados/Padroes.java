/*
 * Builds fresh factory defaults on each call: normalized general settings, a disabled agenda, six
 * categories and one prize table. The pieces refer to each other by string id: the agenda names
 * two category keys, and every category names the prize table through PREMIOS_PADRAO. Renaming a
 * key in one method means renaming it in the others too.
 */
package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasPresets;
import com.dragonminez.champions.torneio.servidor.dominio.Agenda;
import com.dragonminez.champions.torneio.servidor.dominio.Premio;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasFfa;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasPartida;
import com.dragonminez.champions.torneio.servidor.dominio.TabelaPremios;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Os valores PADRÃO dos torneios: ajustes gerais, agenda, categorias (presets)
 * e tabelas de prêmios.
 */
public final class Padroes {

	/** Arena padrão das categorias. */
	public static final String ARENA_PADRAO = "budokai";
	/** Arena das Duplas Z. */
	public static final String ARENA_DUPLAS = "budokai";
	/** Arena do Torneio do Poder. */
	public static final String ARENA_PODER = "torneio_do_poder";
	/** A tabela de prêmios usada pelas categorias padrão. */
	public static final String PREMIOS_PADRAO = "padrao_oficial";

	/**
	 * Only static factories are used, so no instances are created.
	 */
	private Padroes() {
	}

	/** Os ajustes gerais de fábrica, já normalizados. */
	public static ConfigGeral geral() {
		return new ConfigGeral().normalizar();
	}

	/** Agenda desligada com um horário oficial semanal (sábado, 20h) e duas categorias. */
	public static Agenda agenda() {
		// The first argument false keeps the agenda off. Its category list must match keys put in
		// presets(), here "tenkaichi_classico" and "budokai_igualado".
		return new Agenda(false, List.of(
				new Agenda.Horario("oficial_semanal", true, DayOfWeek.SATURDAY,
						LocalTime.of(20, 0), List.of("tenkaichi_classico", "budokai_igualado"),
						"", "", 0, 0, 48, "")));
	}

	/**
	 * Shared base rules for three categories. Only the power mode differs between them, so a
	 * change here affects all three at once.
	 */
	private static RegrasDeCombate classico(RegrasDeCombate.Poder poder) {
		return new RegrasDeCombate(poder, 120,
				RegrasDeCombate.Formas.LIVRES, 0, true,
				RegrasDeCombate.Ultimates.POR_ROUND, 1, List.of(),
				RegrasDeCombate.Tecnicas.LIVRES, List.of(),
				RegrasDeCombate.Voo.COMBATE, true,
				true, true, true, true, true,
				true, true, false, false);
	}

	/** As categorias de fábrica, na ordem em que aparecem. */
	public static Map<String, PresetDef> presets() {
		// LinkedHashMap keeps insertion order, which gives the order in which the categories
		// appear.
		Map<String, PresetDef> m = new LinkedHashMap<>();
		// One RegrasPartida instance, reused by four categories.
		RegrasPartida bo3 = new RegrasPartida(3, 3, 180, true,
				100, true, 90, 60);

		m.put("tenkaichi_classico", new PresetDef("tenkaichi_classico",
				"torneio.preset.tenkaichi_classico", "Tenkaichi Budokai",
				(byte) 0, (byte) 0,
				classico(RegrasDeCombate.Poder.LIVRE), bo3, 32, 4,
				List.of(ARENA_PADRAO), PREMIOS_PADRAO, false, ""));

		m.put("budokai_igualado", new PresetDef("budokai_igualado",
				"torneio.preset.budokai_igualado", "Budokai Igualado",
				(byte) 0, (byte) 0,
				classico(RegrasDeCombate.Poder.IGUALADO), bo3, 32, 4,
				List.of(ARENA_PADRAO), PREMIOS_PADRAO, false, ""));

		// Differs from bo3 only in the fourth and fifth arguments (false and 50 instead of true
		// and 100).
		m.put("jogos_de_cell", new PresetDef("jogos_de_cell",
				"torneio.preset.jogos_de_cell", "Jogos de Cell",
				(byte) 0, (byte) 0,
				classico(RegrasDeCombate.Poder.LIVRE),
				new RegrasPartida(3, 3, 180, false, 50, true, 90, 60), 32, 4,
				List.of(ARENA_PADRAO), PREMIOS_PADRAO, false, ""));

		// Regras sem restrição de ultimates nem de voo.
		RegrasDeCombate livre = new RegrasDeCombate(RegrasDeCombate.Poder.LIVRE, 120,
				RegrasDeCombate.Formas.LIVRES, 0, true,
				RegrasDeCombate.Ultimates.LIVRES, 1, List.of(),
				RegrasDeCombate.Tecnicas.LIVRES, List.of(),
				RegrasDeCombate.Voo.LIVRE, true,
				true, true, true, true, true,
				true, true, true, false);
		// Uses the local livre rules, which differ from classico in the ultimates mode, the flight
		// mode and one trailing flag.
		m.put("outro_mundo", new PresetDef("outro_mundo",
				"torneio.preset.outro_mundo", "Torneio do Outro Mundo",
				(byte) 0, (byte) 0, livre, bo3, 32, 4,
				List.of(ARENA_PADRAO), PREMIOS_PADRAO, false, ""));

		// ARENA_DUPLAS currently holds the same string as ARENA_PADRAO. The first byte argument
		// here is 1, where the earlier categories pass 0.
		m.put("duplas_z", new PresetDef("duplas_z",
				"torneio.preset.duplas_z", "Duplas Z",
				(byte) 1, (byte) 0,
				RegrasPresets.duplasZ(), bo3, 32, 8,
				List.of(ARENA_DUPLAS), PREMIOS_PADRAO, false, ""));

		// The only category that passes RegrasFfa and a trailing null. Its arena is a literal
		// equal to ARENA_PODER.
		m.put("torneio_do_poder", new PresetDef("torneio_do_poder",
				"torneio.preset.torneio_do_poder", "Torneio do Poder",
				(byte) 2, (byte) 4,
				RegrasPresets.torneioDoPoder(),
				new RegrasPartida(1, 1, 300, true, 100, true, 90, 60), 64, 8,
				List.of("torneio_do_poder"), PREMIOS_PADRAO, false, "",
				new RegrasFfa(List.of(10, 7, 5, 3, 2, 1), 1, true, 240, 4, 8, 8), null));

		return m;
	}

	/** A tabela de prêmios oficial: título, TP e cinturão ao campeão, TP às demais colocações. */
	public static Map<String, TabelaPremios> premios() {
		// Each com call adds a prize under a placement key, so place "1" ends up with three
		// prizes. TP amounts are stored as text.
		TabelaPremios t = TabelaPremios.VAZIA
				.com("1", new Premio(Premio.Tipo.TITULO, "campeao_tenkaichi", 1, ""))
				.com("1", new Premio(Premio.Tipo.TP, "50000", 1, ""))
				.com("1", new Premio(Premio.Tipo.ITEM, "cinturao_campeao", 1,
						"Cinturão de Campeão"))
				.com("2", new Premio(Premio.Tipo.TP, "25000", 1, ""))
				.com("semi", new Premio(Premio.Tipo.TP, "10000", 1, ""))
				.com("quartas", new Premio(Premio.Tipo.TP, "5000", 1, ""));

		Map<String, TabelaPremios> m = new LinkedHashMap<>();
		// This key must equal PREMIOS_PADRAO, or every category would point to a table that does
		// not exist.
		m.put("padrao_oficial", t);
		return m;
	}
}
