package com.dragonminez.champions.natal.chefes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Configuração dos chefes natalinos: agenda dos generais, eventos extras, parâmetros da luta,
 * medalhas e os próprios chefes. Lida e gravada como JSON.
 */
public final class ChefesConfig {

	/* ---------- Temporada ---------- */
	public boolean ativo = true;

	/* ---------- Agenda fixa dos generais ----------
	 * {@code horarios} lista horas do dia ("20:30"); {@code rotacao} dá a ordem dos generais. */
	public Generais generais = new Generais();

	public static final class Generais {
		public boolean ativo = true;
		public List<String> horarios = new ArrayList<>();
		public List<String> rotacao = new ArrayList<>(List.of("granizo", "nevasca"));
		/** Passos de aviso em segundos (decrescentes). Padrão: 5min, 1min e 10s. */
		public List<Integer> avisos = new ArrayList<>(List.of(300, 60, 10));
	}

	/** Eventos extras natalinos. */
	public List<Extra> extras = extrasPadrao();

	public static final class Extra {
		public String id = "";
		public boolean ativo = false;
		public String chefe = "rei";
		public String arena = "";
		/** Início da janela ({@code yyyy-MM-dd HH:mm}). */
		public String desde = "";
		/** Fim da janela (mesmo formato). */
		public String ate = "";
		/** Horas do dia em que o evento abre ("21:00", "19:30"). */
		public List<String> horarios = new ArrayList<>();
		/** Dias da semana (nomes java.time.DayOfWeek, ex.: "SATURDAY"). */
		public List<String> dias = new ArrayList<>();
		public boolean permitirVermelha = false;
		public double vidaMult = 1.0;
		/** "general" ou "lascas". */
		public String pagamento = "general";
		/** Lascas por medalha (bronze/prata/ouro). */
		public Map<String, Integer> lascasPorMedalha = new LinkedHashMap<>();
		public boolean contarVitorias = false;
		public String rotulo = "";
		/**
		 * Gson uses this constructor, so keys missing from the JSON keep the field defaults.
		 */
		public Extra() {}
		Extra(String id, String chefe, String arena, String desde, List<String> horarios) {
			this.id = id; this.chefe = chefe; this.arena = arena; this.desde = desde;
			// The list is copied so the field stays mutable even when List.of is passed in.
			this.horarios = new ArrayList<>(horarios);
		}
	}

	static List<Extra> extrasPadrao() {
		List<Extra> lista = new ArrayList<>();
		// Rei natalino: 19h e 21h30, arena do Rei.
		lista.add(new Extra("rei_s2", "rei", "arena_rei_boreal", "2026-12-05 06:00", List.of("19:00", "21:30")));
		// Mar Congelado: sábados às 21h00, paga com lascas, vida x2.5.
		Extra mar = new Extra("mar_congelado", "granizo", "arena_mar", "2026-12-12 06:00", List.of("21:00"));
		mar.dias = new ArrayList<>(List.of("SATURDAY"));
		mar.permitirVermelha = true;
		mar.vidaMult = 2.5;
		mar.pagamento = "lascas";
		// Map.of has no fixed order, so bronze/prata/ouro may not keep this order in the
		// LinkedHashMap or the JSON.
		mar.lascasPorMedalha = new LinkedHashMap<>(Map.of("bronze", 60, "prata", 110, "ouro", 160));
		mar.rotulo = "natal.chefe.semanal";
		lista.add(mar);
		// Raide do Palácio: 18h, 20h30 e 23h, vitórias contadas.
		Extra raide = new Extra("raide_palacio", "rei", "arena_palacio", "2026-12-19 06:00", List.of("18:00", "20:30", "23:00"));
		raide.vidaMult = 1.6; raide.contarVitorias = true; raide.rotulo = "natal.chefe.raide";
		lista.add(raide);
		return lista;
	}

	/* ---------- A luta (limite de tempo, presença e equilíbrio adaptativo) ---------- */
	public static final class Luta {
		/* --- Raio --- */
		public double raioLuta = 36.0;
		/* --- Limite de tempo / adaptação --- */
		public int duracaoMaxSegundos = 360;
		public int alvoMinSegundos = 180;
		public int alvoMaxSegundos = 300;
		public boolean vidaAdaptativa = true;
		public List<Integer> checagens = new ArrayList<>(List.of(45, 90, 150));
		public double ajustePassoMin = 0.67;
		public double ajustePassoMax = 1.5;
		public double ajusteTotalMin = 0.5;
		public double ajusteTotalMax = 2.0;
		public double escalaLog = 0.12;
		/* --- Contas / atividade / queda / reviver --- */
		public int contasPorIp = 2;
		public int ociosoSegundos = 20;
		public int vazioSegundos = 90;
		public double caidoSegundos = 12.0;
		public double reviverSegundos = 2.5;
		public double reviverRaio = 3.2;
		public double reviverVida = 0.4;
		public double levantarVida = 0.3;
		public boolean corpoSeguro = true;
		/* --- Escala de dano --- */
		/** "fracao" (padrão): fração do HP máximo do jogador por golpe. */
		public String danoModo = "fracao";
		public boolean protecao = true;
		/** Golpe máximo como fração do HP máximo. */
		public double tetoGolpe = 0.04;
		/** Dano por tick como fração do HP máximo. */
		public double tetoTick = 0.2;
		/* --- Telinha de status --- */
		/** Intervalo de atualização perto do centro (ms). */
		public int hudPertoMs = 500;
		/** Intervalo de atualização longe do centro (ms). */
		public int hudLongeMs = 2000;
		public int pausaMs = 2200;
		/** Pausa na fase 2 (ms). */
		public int pausaFase2Ms = 1500;
		/** Fração aplicada à recarga na fase 2. */
		public double recargaFase2 = 0.75;
		public int atordoadoMs = 4500;
		public double pausaEscalaLog = 0.3;
		public double ecoPorJogadores = 8.0;
		public int ecoMax = 10;
		public double ecoRaio = 3.0;
		public double ecoDano = 0.2;
		public int ecoAvisoMs = 1100;
	}

	public Luta luta = new Luta();

	/* ---------- Medalhas da luta ---------- */
	public static final class Medalhas {
		public double pDano = 70.0;
		public double tetoDano = 1.5;
		public double pSobreviver = 15.0;
		public double pEsquiva = 1.5;
		public double tetoEsquiva = 15.0;
		public double pReviver = 8.0;
		public double tetoReviver = 24.0;
		/** Cair desconta (negativo). */
		public double pQueda = -5.0;
		public double tetoQueda = -15.0;
		/** Degraus de medalha. */
		public double bronze = 35.0;
		public double prata = 75.0;
		public double ouro = 100.0;
		/** Presença mínima em luta (segundos). */
		public int presencaMinimaSegundos = 45;
		public double golpesMinimos = 3.0;
		public boolean recuoRebaixa = true;
	}

	public Medalhas medalhas = new Medalhas();

	/* ---------- Os chefes em si ---------- */
	public static final class Chefe {
		public String modelo = "";
		public String corpoReserva = "";
		public double escala = 1.0;
		public String arena = "";
		/** Golpes-base que o chefe aguenta por jogador (mínimo 5). */
		public double golpesPorJogador = 130.0;
		public double danoMult = 1.0;
		public double fase2 = 0.5;
		public List<Double> ultimates = new ArrayList<>(List.of(0.6, 0.25));
		/** Golpes do chefe: chave → parâmetros. */
		public Map<String, Map<String, Double>> golpes = new LinkedHashMap<>();
		public List<String> desligados = new ArrayList<>();
		/**
		 * Gson uses this constructor, so missing keys keep the defaults above.
		 */
		public Chefe() {}
		Chefe(String modelo, String corpoReserva, double escala, String arena, double golpesPorJogador) {
			this.modelo = modelo; this.corpoReserva = corpoReserva;
			this.escala = escala; this.arena = arena; this.golpesPorJogador = golpesPorJogador;
		}
	}

	public Map<String, Chefe> chefes = chefesPadrao();

	static Map<String, Chefe> chefesPadrao() {
		Map<String, Chefe> padrao = new LinkedHashMap<>();
		// These keys match the default rotation and the chefe values of the default extras.
		padrao.put("granizo", new Chefe("granizo", "lorde", 1.0, "arena_general_1", 130));
		padrao.put("nevasca", new Chefe("nevasca", "ceifador", 1.0, "arena_general_2", 130));
		Chefe rei = new Chefe("rei_boreal", "ceifador", 1.0, "arena_rei_boreal", 140);
		rei.ultimates = new ArrayList<>(List.of(0.66, 0.30));
		padrao.put("rei", rei);
		return padrao;
	}

	/* ---------- Acesso ---------- */

	/** Config do chefe pela chave; desconhecido ganha um genérico. */
	public Chefe chefe(String chave) {
		// chefes is a public field and may be null before normalizar() runs.
		Chefe c = chefes == null ? null : chefes.get(chave);
		if (c != null) return c;
		// chefesPadrao() builds a new map on every call, so changes to a returned fallback are not
		// stored in chefes. An unknown key gets itself as model, "ceifador", no arena and 150
		// hits.
		Chefe padrao = chefesPadrao().get(chave);
		return padrao != null ? padrao
				: new Chefe(chave, "ceifador", 1.0, "", 150);
	}

	/* ---------- JSON ---------- */

	public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/**
	 * Blank or null text gives the defaults without normalizing. Text that isn't JSON, or whose
	 * root isn't an object, makes Gson throw instead of falling back.
	 */
	public static ChefesConfig ler(String json) {
		if (json == null || json.isBlank()) return new ChefesConfig();
		JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
		ChefesConfig c = GSON.fromJson(obj, ChefesConfig.class);
		return c == null ? new ChefesConfig() : c.normalizar();
	}

	public String json() {
		return GSON.toJson(this);
	}

	/** Valor não finito (NaN/Infinity) vira o default; o resto é limitado a [min, max]. */
	static double fin(double v, double dfl, double min, double max) {
		return !Double.isFinite(v) ? dfl : Math.max(min, Math.min(max, v));
	}

	public ChefesConfig normalizar() {
		// A new default instance is built on each call, so any objects taken from it are not
		// shared with other configs.
		ChefesConfig padrao = new ChefesConfig();
		if (generais == null) generais = padrao.generais;
		if (generais.horarios == null) generais.horarios = new ArrayList<>();
		// An empty rotation falls back to the defaults, but empty horarios are allowed and kept as
		// they are.
		if (generais.rotacao == null || generais.rotacao.isEmpty()) generais.rotacao = padrao.generais.rotacao;
		if (generais.avisos == null) generais.avisos = padrao.generais.avisos;
		if (extras == null) extras = new ArrayList<>();
		// Nulls are dropped first, or the loop below would fail on the first null entry.
		extras.removeIf(Objects::isNull);
		for (Extra x : extras) {
			if (x.horarios == null) x.horarios = new ArrayList<>();
			if (x.dias == null) x.dias = new ArrayList<>();
			if (x.lascasPorMedalha == null) x.lascasPorMedalha = new LinkedHashMap<>();
			if (x.id == null) x.id = "";
			if (x.chefe == null) x.chefe = "rei";
			if (x.arena == null) x.arena = "";
			if (x.pagamento == null) x.pagamento = "general";
			if (x.rotulo == null) x.rotulo = "";
			// For example, NaN becomes 1.0 and 50 becomes 20.0.
			x.vidaMult = fin(x.vidaMult, 1.0, 0.1, 20.0);
		}
		if (luta == null) luta = padrao.luta;
		if (luta.checagens == null) luta.checagens = padrao.luta.checagens;
		luta.raioLuta = fin(luta.raioLuta, 36.0, 12.0, 120.0);
		// Int fields can't be NaN, so a plain clamp is used instead of fin().
		luta.duracaoMaxSegundos = Math.max(60, Math.min(3600, luta.duracaoMaxSegundos));
		luta.alvoMinSegundos = Math.max(30, luta.alvoMinSegundos);
		// This runs after alvoMinSegundos is raised, so the window stays at least 10 s wide. For
		// example, min 10 and max 20 become 30 and 40.
		luta.alvoMaxSegundos = Math.max(luta.alvoMinSegundos + 10, luta.alvoMaxSegundos);
		luta.contasPorIp = Math.max(1, luta.contasPorIp);
		luta.ociosoSegundos = Math.max(5, luta.ociosoSegundos);
		luta.tetoGolpe = fin(luta.tetoGolpe, 0.04, 0.001, 1.0);
		// Unlike tetoGolpe, zero is allowed here.
		luta.tetoTick = fin(luta.tetoTick, 0.2, 0.0, 1.0);
		// Each adjustment bound is kept on its own side of 1.0 (min ≤ 1 ≤ max), so a min can never
		// end up above its max.
		luta.ajusteTotalMin = fin(luta.ajusteTotalMin, 0.5, 0.1, 1.0);
		luta.ajusteTotalMax = fin(luta.ajusteTotalMax, 2.0, 1.0, 10.0);
		luta.ajustePassoMin = fin(luta.ajustePassoMin, 0.67, 0.1, 1.0);
		luta.ajustePassoMax = fin(luta.ajustePassoMax, 1.5, 1.0, 10.0);
		luta.hudPertoMs = Math.max(200, luta.hudPertoMs);
		luta.hudLongeMs = Math.max(500, luta.hudLongeMs);
		luta.pausaMs = Math.max(600, luta.pausaMs);
		luta.pausaFase2Ms = Math.max(500, luta.pausaFase2Ms);
		luta.atordoadoMs = Math.max(1000, Math.min(20000, luta.atordoadoMs));
		if (luta.danoModo == null) luta.danoModo = "fracao";
		if (medalhas == null) medalhas = padrao.medalhas;
		// An empty map is treated like a missing one and replaced by the default bosses.
		if (chefes == null || chefes.isEmpty()) chefes = padrao.chefes;
		// Entrada nula no mapa vira o default; o resto é completado e limitado.
		for (var en : chefes.entrySet()) {
			Chefe c = en.getValue();
			// setValue changes the entry in place without altering the map's structure, so the
			// loop can go on. An unknown key with a null value gets the generic boss.
			if (c == null) { en.setValue(padrao.chefe(en.getKey())); continue; }
			Chefe fallback = padrao.chefe(en.getKey());
			if (c.modelo == null || c.modelo.isBlank()) c.modelo = fallback.modelo;
			if (c.corpoReserva == null || c.corpoReserva.isBlank()) c.corpoReserva = fallback.corpoReserva;
			if (c.arena == null) c.arena = fallback.arena;
			if (c.golpes == null) c.golpes = new LinkedHashMap<>();
			if (c.desligados == null) c.desligados = new ArrayList<>();
			// The list is copied so this boss does not share the list held by the fallback.
			if (c.ultimates == null) c.ultimates = new ArrayList<>(fallback.ultimates);
			// A non-finite value takes the fallback's own count, such as 140 for "rei" or 150 for
			// an unknown key. Any other value is clamped to 5–5000.
			c.golpesPorJogador = fin(c.golpesPorJogador, fallback.golpesPorJogador, 5.0, 5000.0);
			c.danoMult = fin(c.danoMult, 1.0, 0.0, 5.0);
			c.escala = fin(c.escala, 1.0, 0.3, 4.0);
			c.fase2 = fin(c.fase2, 0.5, 0.0, 1.0);
		}
		return this;
	}
}
