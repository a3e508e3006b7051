package com.dragonminez.champions.divino;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Config do patamar divino, lida de JSON.
 *
 *   - "ler(...)" é pura (não toca disco): "null"/em branco devolve "DESLIGADO"; JSON sem
 *     chave nenhuma devolve os padrões do código. JSON inválido ou raiz que não é objeto é o
 *     único erro: lança IllegalArgumentException com o motivo.
 *   - "doArquivo(...)" é o carregador: arquivo ausente ou em branco = "PADRAO" (ativo).
 *   - Todo valor numérico é saneado: não-número ou não finito volta ao padrão; fora da faixa é
 *     limitado à faixa.
 */
public final class DivinoConfig {

	/**
	 * Versão do esquema.
	 */
	public static final int VERSAO = 1;

	// Tetos de dano

	/**
	 * Limites de dano de um modo (PvE ou PvP).
	 */
	public record Tetos(
					double bonusCausado,
					double malusCausado,
					double reducaoRecebida,
					double penalidadeRecebida,
					double adiarMax,
					double golpeMecanicaMult,
					boolean anular) {
	}

	/**
	 * Chaves por raça: geral e por item do kit.
	 */
	public record Chaves(boolean ativo, boolean painel, boolean graca, boolean dom, boolean preco) {
		/**
		 * Padrão quando a raça não tem override: tudo ligado.
		 */
		public static final Chaves TUDO = new Chaves(true, true, true, true, true);

		/**
		 * Se o item está ligado (sempre "false" com a raça desligada).
		 */
		public boolean item(ItemKit item) {
			// With the race disabled, every item is off whatever its own flag says. The switch has
			// no default, so a new ItemKit constant will not compile until it is added here.
			return ativo && switch (item) {
				case PAINEL -> painel;
				case GRACA -> graca;
				case DOM -> dom;
				case PRECO -> preco;
			};
		}
	}

	/**
	 * Par de valores PvE/PvP.
	 */
	public record Par(double pve, double pvp) {
		public double de(boolean pvp) {
			return pvp ? this.pvp : pve;
		}

		public static Par igual(double v) {
			return new Par(v, v);
		}
	}

	/**
	 * Tetos PvE padrão.
	 */
	public static final Tetos TETOS_PVE = new Tetos(0.25, 0.20, 0.20, 0.25, 0.40, 3.0, true);
	/**
	 * Tetos PvP padrão.
	 */
	public static final Tetos TETOS_PVP = new Tetos(0.12, 0.10, 0.10, 0.12, 0.25, 1.5, true);

	// Tetos de efeitos

	/**
	 * Tetos dos efeitos das skills.
	 */
	public record TetosEfeitos(
					double curaMult,
					double posturaFatorMax,
					double kiFracaoMax,
					double posturaDevolverMax,
					double impulsoMax,
					double reducaoCuraMax,
					double pagarVidaMax) {
	}

	/**
	 * Tetos de efeitos PvE padrão.
	 */
	public static final TetosEfeitos EFEITOS_PVE = new TetosEfeitos(12.0, 1.25, 0.05, 0.10, 3.0, 0.50, 0.25);
	/**
	 * Tetos de efeitos PvP padrão, mais baixos que os de PvE.
	 */
	public static final TetosEfeitos EFEITOS_PVP = new TetosEfeitos(5.0, 1.12, 0.03, 0.05, 1.00, 0.25, 0.25);

	// Instâncias prontas

	/**
	 * Patamar desligado.
	 */
	public static final DivinoConfig DESLIGADO =
					new DivinoConfig(false, false, new JsonObject(), "");

	/**
	 * Config padrão (arquivo ausente): patamar ligado, com todos os padrões do código e os mapas
	 * de override vazios.
	 */
	public static final DivinoConfig PADRAO =
					new DivinoConfig(false, true, new JsonObject(), "{}");

	// Campos

	/**
	 * "true" quando a config veio de um JSON.
	 */
	public final boolean presente;
	/**
	 * Interruptor geral do patamar.
	 */
	public final boolean ativo;
	public final boolean formasAtivo;
	public final boolean legadoSsjDeusPorSkill;
	public final double multiplicador;
	public final double drenoFixo;
	public final double drenoPercentual;
	public final double maestriaPorGolpeMinimo;
	public final boolean relogioParaNaCena;
	public final long relogioParaNaCenaMaxMs;
	public final boolean kiParaNaCena;
	public final Tetos pve;
	public final Tetos pvp;
	public final double maestriaDom;
	public final double maestriaSegundoEfeito;
	public final double maestriaDesperto;
	public final int degrausMax;
	/**
	 * Se a dica de maestria é mostrada.
	 */
	public final boolean dicaMaestria;
	public final long redeIntervaloMs;
	public final long domSegurarMs;
	public final long golpeIntervaloMs;
	/**
	 * Duração da janela PvP (padrão 12 s).
	 */
	public final long janelaPvpMs;
	/**
	 * Teto de apertos aceitos por segundo, só do dom (anti-macro).
	 */
	public final int domApertosPorSegundo;
	/**
	 * Alcance padrão (blocos) do golpe.
	 */
	public final double golpeAlcance;
	/**
	 * Tetos de efeitos em PvE.
	 */
	public final TetosEfeitos efeitosPve;
	/**
	 * Tetos de efeitos em PvP.
	 */
	public final TetosEfeitos efeitosPvp;
	/**
	 * Alcance máximo (blocos) do golpe; nunca menor que "golpeAlcance".
	 */
	public final double golpeAlcanceMax;
	public final int golpeLoteMax;
	public final long visivelIntervaloMs;
	public final double visivelRaio;
	public final boolean visivelAtivo;
	public final double formaMin;
	public final double regenMax;
	public final double velocidadeMin;
	public final double velocidadeMax;
	public final long exaustoMaxMs;
	public final boolean danoAdiadoAtivo;
	public final boolean danoAdiadoCenaNaoMata;
	public final boolean danoAdiadoSairNaoMata;
	public final boolean treinoAtivo;
	public final boolean treinoRestauraRecurso;
	// Flags da aba "Como funciona" (ambas "true" no padrão)
	public final boolean comoFuncionaMostrarRecorde;
	public final boolean comoFuncionaMostrarDrenoAntigo;
	/**
	 * O JSON bruto: vazio em "DESLIGADO", "{}" em "PADRAO".
	 */
	public final String json;
	private final Map<String, Chaves> chaves;
	private final Map<String, JsonObject> numeros;

	/**
	 * Every field is read from "r" through num, bool and obj, so an empty object yields exactly
	 * the code defaults. "DESLIGADO" and "PADRAO" differ only in "ativo" and "json".
	 */
	private DivinoConfig(boolean presente, boolean ativo, JsonObject r, String json) {
		this.presente = presente;
		this.ativo = ativo;
		this.json = json;

		JsonObject formas = obj(r, "formas");
		this.formasAtivo = bool(formas, "ativo", true);
		this.legadoSsjDeusPorSkill = bool(formas, "legadoSsjDeusPorSkill", true);
		this.multiplicador = num(formas, "multiplicador", 100.0, 1.0, 10_000.0);
		this.maestriaPorGolpeMinimo = num(formas, "maestriaPorGolpeMinimo", 0.04, 0.0, 10.0);
		this.relogioParaNaCena = bool(formas, "relogioParaNaCena", true);
		// The cast truncates after clamping, so 45000.9 becomes 45000.
		this.relogioParaNaCenaMaxMs = (long) num(formas, "relogioParaNaCenaMaxMs", 45_000, 0, 120_000);
		this.kiParaNaCena = bool(formas, "kiParaNaCena", true);

		JsonObject dreno = obj(formas, "dreno");
		this.drenoFixo = num(dreno, "fixoKiPorSegundo", 70_000_000.0, 0.0, 1.0e300);
		this.drenoPercentual = num(dreno, "percentualKiMaxPorSegundo", 0.8, 0.0, 100.0);

		JsonObject tetos = obj(r, "tetos");
		this.pve = tetos(obj(tetos, "pve"), TETOS_PVE);
		this.pvp = tetos(obj(tetos, "pvp"), TETOS_PVP);

		JsonObject kit = obj(r, "kit");
		this.maestriaDom = num(kit, "maestriaDom", 30, 0, 1.0e9);
		// Tetos em cascata: nunca um degrau abaixo do anterior
		this.maestriaSegundoEfeito = Math.max(maestriaDom, num(kit, "maestriaSegundoEfeito", 60, 0, 1.0e9));
		// The steps cascade. With "maestriaDom" at 80 and the rest at their defaults, the second
		// effect rises to 80 and "desperto" stays at 100.
		this.maestriaDesperto = Math.max(maestriaSegundoEfeito, num(kit, "maestriaDesperto", 100, 0, 1.0e9));
		// The int cast truncates, so 2.9 gives 2 steps. The range is 0 to 3.
		this.degrausMax = (int) num(kit, "degrausDaHistoriaMax", 1, 0, 3);
		this.dicaMaestria = bool(kit, "dicaMaestria", true);

		JsonObject rede = obj(r, "rede");
		this.redeIntervaloMs = (long) num(rede, "intervaloMinMs", 100, 0, 5000);

		JsonObject dom = obj(r, "dom");
		this.domSegurarMs = (long) num(dom, "segurarMs", 350, 100, 3000);
		this.domApertosPorSegundo = (int) num(dom, "apertosPorSegundoMax", 6, 1, 30);

		JsonObject golpe = obj(r, "golpeMecanica");
		this.golpeAlcance = num(golpe, "alcanceBlocos", 8.0, 1.0, 64.0);
		this.golpeIntervaloMs = (long) num(golpe, "intervaloMinMs", 150, 0, 10_000);
		// This "pvp" is a top-level block, separate from "tetos.pvp".
		this.janelaPvpMs = (long) num(obj(r, "pvp"), "janelaMs", 12_000, 0, 600_000);

		// Tetos de efeitos por modo, lidos dos mesmos blocos "tetos.pve"/"tetos.pvp".
		this.efeitosPve = efeitos(obj(tetos, "pve"), EFEITOS_PVE);
		// The same "tetos.pve" and "tetos.pvp" objects feed both the damage caps and the effect
		// caps, so their key names must stay distinct.
		this.efeitosPvp = efeitos(obj(tetos, "pvp"), EFEITOS_PVP);
		// Setting only "alcanceBlocos" to 64 lifts the maximum to 64, even though the default
		// maximum is 48.
		this.golpeAlcanceMax = Math.max(golpeAlcance, num(golpe, "alcanceMaxBlocos", 48.0, 1.0, 96.0));
		this.golpeLoteMax = (int) num(golpe, "loteMax", 8, 1, 16);

		this.visivelAtivo = bool(rede, "visivel", true);
		this.visivelIntervaloMs = (long) num(rede, "visivelIntervaloMs", 250, 50, 5000);
		this.visivelRaio = num(rede, "visivelRaio", 64.0, 8.0, 160.0);

		JsonObject efeitos = obj(r, "efeitos");
		this.formaMin = num(efeitos, "formaMin", 0.30, 0.0, 1.0);
		this.regenMax = num(efeitos, "regenMax", 3.0, 1.0, 5.0);
		this.velocidadeMin = num(efeitos, "velocidadeMin", 0.80, 0.50, 1.0);
		this.velocidadeMax = num(efeitos, "velocidadeMax", 1.15, 1.0, 1.5);
		this.exaustoMaxMs = (long) num(efeitos, "exaustoMaxMs", 15_000, 0, 120_000);

		JsonObject adiado = obj(r, "danoAdiado");
		this.danoAdiadoAtivo = bool(adiado, "ativo", true);
		this.danoAdiadoCenaNaoMata = bool(adiado, "cenaNaoMata", true);
		this.danoAdiadoSairNaoMata = bool(adiado, "sairNaoMata", false);

		this.treinoAtivo = bool(obj(r, "treino"), "ativo", true);
		this.treinoRestauraRecurso = bool(obj(r, "treino"), "restauraRecurso", true);

		JsonObject comoFunciona = obj(r, "comoFunciona");
		this.comoFuncionaMostrarRecorde = bool(comoFunciona, "mostrarRecorde", true);
		this.comoFuncionaMostrarDrenoAntigo = bool(comoFunciona, "mostrarDrenoAntigo", true);

		// Mapas por raça (id em minúsculas). Entradas que não são objetos são ignoradas.
		Map<String, Chaves> portiere = new LinkedHashMap<>();
		Map<String, JsonObject> saga = new LinkedHashMap<>();
		JsonObject racas = obj(r, "racas");
		for (Map.Entry<String, JsonElement> e : racas.entrySet()) {
			if (!e.getValue().isJsonObject()) continue;
			// Keys are trimmed and lowercased. If two keys collapse to the same id, the later one
			// in the JSON wins.
			String id = e.getKey().trim().toLowerCase(Locale.ROOT);
			JsonObject o = e.getValue().getAsJsonObject();
			// Cada chave ausente da raça vale "true".
			Chaves c = new Chaves(
							bool(o, "ativo", true),
							bool(o, "painel", true),
							bool(o, "graca", true),
							bool(o, "dom", true),
							bool(o, "preco", true));
			portiere.put(id, c);
			// A race without a "numeros" object gets an empty one, so numero() falls back to the
			// defaults for it.
			saga.put(id, obj(o, "numeros"));
		}
		this.chaves = Collections.unmodifiableMap(portiere);
		this.numeros = Collections.unmodifiableMap(saga);
	}

	// Carregamento

	/**
	 * Lê a config de um JSON. "null" ou em branco devolve "DESLIGADO".
	 *
	 * @throws IllegalArgumentException se o JSON é inválido ou a raiz não é um objeto.
	 */
	public static DivinoConfig ler(String json) {
		// Blank means disabled here, whereas doArquivo treats blank as "PADRAO".
		if (json == null || json.isBlank()) return DESLIGADO;
		JsonElement el;
		try {
			// Gson reports syntax errors as runtime exceptions. They are rewrapped so callers only
			// ever see IllegalArgumentException.
			el = JsonParser.parseString(json);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("divino.json: JSON inválido: " + e.getMessage(), e);
		}
		if (el == null || !el.isJsonObject())
			throw new IllegalArgumentException("divino.json: a raiz precisa ser um objeto");
		JsonObject r = el.getAsJsonObject();
		// "ativo" defaults to true when the root omits it. The stored text is Gson's
		// re-serialization of the tree, not the original file text.
		return new DivinoConfig(true, bool(r, "ativo", true), r, r.toString());
	}

	/**
	 * Carrega do texto do arquivo.
	 *
	 * <ul>
	 *   <li>Arquivo ausente ou em branco ("null"/vazio): config padrão "PADRAO" (ativo).</li>
	 *   <li>Arquivo presente: mesmas regras de {@link #ler(String)}.</li>
	 * </ul>
	 */
	public static DivinoConfig doArquivo(String textoDoArquivo) {
		if (textoDoArquivo == null || textoDoArquivo.isBlank()) return PADRAO;
		return ler(textoDoArquivo);
	}

	/**
	 * Tetos de dano do modo (PvE ou PvP).
	 */
	public Tetos tetos(boolean pvp) {
		return pvp ? this.pvp : this.pve;
	}

	/**
	 * Tetos de efeitos do modo (PvE ou PvP).
	 */
	public TetosEfeitos efeitos(boolean pvp) {
		return pvp ? this.efeitosPvp : this.efeitosPve;
	}

	/**
	 * Chaves de uma raça (ou "TUDO" sem override); tudo desligado se o patamar está desligado
	 * ou a raça é nula.
	 */
	public Chaves chaves(RacaDivina raca) {
		// This returns a fresh all-false instance, so item() is false for every item.
		if (!ativo || raca == null) return new Chaves(false, false, false, false, false);
		// The lookup uses "raca.id" unchanged, against keys that were stored trimmed and
		// lowercased.
		return chaves.getOrDefault(raca.id, Chaves.TUDO);
	}

	/**
	 * @return "true" se a raça está ligada no patamar.
	 */
	public boolean racaAtiva(RacaDivina raca) {
		return chaves(raca).ativo();
	}

	/**
	 * @return "true" se o item do kit está ligado para a raça.
	 */
	public boolean item(RacaDivina raca, ItemKit item) {
		return chaves(raca).item(item);
	}

	/**
	 * @return "true" se o patamar e as formas estão ligados.
	 */
	public boolean formasLigadas() {
		return ativo && formasAtivo;
	}

	/**
	 * Override numérico por raça; sem override válido, devolve o valor do "fallback" para o
	 * modo (ou 0.0 sem fallback).
	 */
	public double numero(RacaDivina raca, String chave, boolean pvp, Par fallback) {
		// Overrides are not clamped to any range. Only non-finite values are rejected.
		double base = fallback == null ? 0.0 : fallback.de(pvp);
		if (raca == null || chave == null) return base;
		JsonObject o = numeros.get(raca.id);
		if (o == null || !o.has(chave)) return base;
		try {
			JsonElement v = o.get(chave);
			// A bare number applies to both modes. A string at this level is ignored.
			if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber())
				return finito(v.getAsDouble(), base);
			if (v.isJsonObject()) {
				// A fallback of Par(0.20, 0.10) with the override {"pvp": 0.15} gives 0.20 in PvE
				// and 0.15 in PvP. Inside the pair, a numeric string primitive is also accepted.
				JsonObject par = v.getAsJsonObject();
				String k = pvp ? "pvp" : "pve";
				return par.has(k) && par.get(k).isJsonPrimitive()
								? finito(par.get(k).getAsDouble(), base)
								: base;
			}
		} catch (RuntimeException ignorado) {
			// Valor numérico quebrado = padrão silencioso.
		}
		return base;
	}

	// Saneamento

	private static Tetos tetos(JsonObject o, Tetos padrao) {
		// Each key is clamped to its own range. A missing block keeps the mode's default caps.
		return new Tetos(
						num(o, "bonusCausado", padrao.bonusCausado(), 0, 1),
						num(o, "malusCausado", padrao.malusCausado(), 0, 0.9),
						num(o, "reducaoRecebida", padrao.reducaoRecebida(), 0, 0.9),
						num(o, "penalidadeRecebida", padrao.penalidadeRecebida(), 0, 1),
						num(o, "adiarMax", padrao.adiarMax(), 0, 0.9),
						num(o, "golpeMecanicaMult", padrao.golpeMecanicaMult(), 0, 20),
						bool(o, "anular", padrao.anular()));
	}

	private static TetosEfeitos efeitos(JsonObject o, TetosEfeitos padrao) {
		// The 0.75 bound on "reducaoCuraMax" equals CuraReduzida.REDUCAO_MAX_DURA.
		// "posturaFatorMax" is never below 1.
		return new TetosEfeitos(
						num(o, "curaMult", padrao.curaMult(), 0, 20),
						num(o, "posturaFatorMax", padrao.posturaFatorMax(), 1, 1.5),
						num(o, "kiFracaoMax", padrao.kiFracaoMax(), 0, 0.15),
						num(o, "posturaDevolverMax", padrao.posturaDevolverMax(), 0, 0.25),
						num(o, "impulsoMax", padrao.impulsoMax(), 0, 3),
						num(o, "reducaoCuraMax", padrao.reducaoCuraMax(), 0, 0.75),
						num(o, "pagarVidaMax", padrao.pagarVidaMax(), 0, 0.5));
	}

	private static JsonObject obj(JsonObject o, String chave) {
		// Anything other than an object, including JSON null or an array, yields a fresh empty
		// object, so lookups can chain without null checks.
		return o != null && o.has(chave) && o.get(chave).isJsonObject()
						? o.getAsJsonObject(chave)
						: new JsonObject();
	}

	private static boolean bool(JsonObject o, String chave, boolean padrao) {
		try {
			// JSON null and arrays fall back to the default, and so does a primitive that fails to
			// convert.
			return o != null && o.has(chave) && o.get(chave).isJsonPrimitive()
							? o.get(chave).getAsBoolean()
							: padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * Lê um número saneado: ausente, não-número ou não finito → "padrao"; depois limitado a
	 * [min..max].
	 */
	private static double num(JsonObject o, String chave, double padrao, double min, double max) {
		double v = padrao;
		try {
			// Gson converts a numeric string such as "2.5". A boolean, or text that is not a
			// number, throws and falls back to the default.
			if (o != null && o.has(chave) && o.get(chave).isJsonPrimitive())
				v = o.get(chave).getAsDouble();
		} catch (RuntimeException e) {
			v = padrao;
		}
		// This check must come before the clamp, because Math.max and Math.min pass NaN through.
		// After it, "multiplicador" 0.5 becomes 1.0 and 20000 becomes 10000.
		if (!Double.isFinite(v)) v = padrao;
		return Math.max(min, Math.min(max, v));
	}

	// Auxiliares

	private static double finito(double v, double fallback) {
		return Double.isFinite(v) ? v : fallback;
	}
}
