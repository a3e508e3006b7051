/*
 * Loads, checks and holds a JSON document that tunes the nodes of a divine tree, shared by callers
 * through one lazily loaded instance. The constructor walks the root once and reads top-level
 * settings through the clamping helpers bool and num. It turns each problem it finds into a
 * warning string instead of failing; only ler rejects input outright. servidor() loads from the
 * config file, falling back to the jar default or to the empty CODIGO instance. recarregar,
 * definir and definirNo replace the shared instance under the class lock, optionally writing the
 * file first.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.dragonminez.champions.ultimates.divinas.UltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.EmBreve;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;

public final class ArvoreConfig {

	/**
	 * Classpath resource read by textoDoJar, used when no config file exists or the file fails to
	 * load at boot.
	 */
	public static final String PADRAO_NO_JAR = "/data/dragonminez/divino/arvore_divina.json";
	/**
	 * Order matters: each entry's index is its slot in the fontes array, and each value is clamped
	 * to 0..1, so it works as a per-source switch that defaults to 1.
	 */
	public static final List<String> FONTES = List.of("missao", "rito", "maestria", "exercicio", "exame");
	/**
	 * Must match the whole string; a non-matching "ultimate" is ignored by ultimateDe and warned
	 * about by conferirNo.
	 */
	public static final Pattern ID_ULTIMATE = Pattern.compile("[a-z0-9_]{1,64}");
	public static final double RECARGA_ESBOCO_S = 12;

	/**
	 * Any other root key gets a warning but stays in raiz, so texto() writes it back out.
	 */
	private static final Set<String> TOPO = Set.of("_doc", "ativa", "versao", "habilidades", "pd",
			"trocaDoutrina", "conjuntos", "comum", "racas");
	/**
	 * Accepted values of demonstracao.regra; demonstracao() returns null for anything else.
	 */
	private static final Set<String> REGRAS = Set.of("manter", "contar", "nao_fazer", "juntas");

	/**
	 * Pretty printing is for file writes; valor() collapses the newlines and indentation back onto
	 * one line.
	 */
	static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/**
	 * Never null; handed out only as a deep copy by raiz(), while noVivo reads it in place.
	 */
	private final JsonObject raiz;
	/**
	 * True for a loaded file or for an edit made with gravar, false for the jar default and
	 * CODIGO.
	 */
	public final boolean presente;

	public final boolean ativa;
	public final boolean habilidadesAtivo;
	public final boolean primeiraGratis;
	public final int versao;
	public final int conjuntos;
	public final long zeniTroca;
	private final int[] fontes = new int[FONTES.size()];

	/**
	 * Unmodifiable; empty means no check raised a warning.
	 */
	public final List<String> problemas;

	/**
	 * Used both as the fallback demonstration window and as conferirNo's default for segundos,
	 * whose range is 1..600.
	 */
	public static final int DEMO_PADRAO_S = 60;

	/**
	 * servidor is the lazily loaded shared instance; a non-null teste takes precedence over it in
	 * servidor().
	 */
	private static volatile ArvoreConfig servidor;
	private static volatile ArvoreConfig teste;

	/**
	 * Bad values never throw here: each read falls back to a default and appends a warning.
	 * Example: "conjuntos": 7 is clamped to 3 with the warning "conjuntos: 7 fora de 1..3
	 * (preso)". A null object becomes an empty root, so every field takes its default.
	 */
	ArvoreConfig(JsonObject objeto, boolean presente) {
		this.raiz = objeto == null ? new JsonObject() : objeto;
		this.presente = presente;
		List<String> avisos = new ArrayList<>();

		for (String chave : this.raiz.keySet()) if (!TOPO.contains(chave)) avisos.add("chave desconhecida no topo: " + chave);

		this.ativa = bool(this.raiz, "ativa", true, avisos);
		this.versao = (int) num(this.raiz, "versao", 1, 1, 1_000_000, avisos);
		this.habilidadesAtivo = bool(obj(this.raiz, "habilidades"), "ativo", true, avisos);

		JsonObject fontesJson = obj(obj(this.raiz, "pd"), "fontes");
		// A missing source defaults to 1; a value such as 0.5 passes the range check but the int
		// cast truncates it to 0.
		for (int i = 0; i < FONTES.size(); i++) this.fontes[i] = (int) num(fontesJson, FONTES.get(i), 1, 0, 1, avisos);
		if (fontesJson != null) for (String chave : fontesJson.keySet())
			if (!FONTES.contains(chave)) avisos.add("pd.fontes: fonte desconhecida: " + chave);

		JsonObject trocaJson = obj(this.raiz, "trocaDoutrina");
		this.primeiraGratis = bool(trocaJson, "primeiraGratis", true, avisos);
		// Defaults to one million and is clamped to 0..10^12, which fits comfortably in a long.
		this.zeniTroca = (long) num(trocaJson, "zeni", 1_000_000, 0, 1_000_000_000_000D, avisos);

		this.conjuntos = (int) num(this.raiz, "conjuntos", 3, 1, 3, avisos);

		// Node checks run last and only append warnings; they set no field.
		conferirNos(avisos);
		this.problemas = Collections.unmodifiableList(avisos);
	}

	/**
	 * Lookup trims and lowercases, so " Rito " finds rito; unknown or null names count as enabled
	 * (1).
	 */
	public int fonte(String nome) {
		int indice = FONTES.indexOf(nome == null ? "" : nome.trim().toLowerCase(Locale.ROOT));
		return indice < 0 ? 1 : this.fontes[indice];
	}

	/**
	 * Comum nodes live under comum.<id>, others under racas.<race id>.<id>; a deep copy keeps
	 * callers from mutating the shared tree.
	 */
	public JsonObject no(NoDivino divino) {
		if (divino == null) return null;
		JsonObject json = divino.comum()
				? obj(obj(this.raiz, "comum"), divino.id())
				: obj(obj(obj(this.raiz, "racas"), divino.raca().id), divino.id());
		return json == null ? null : json.deepCopy();
	}

	public JsonObject no(String raca, String id) {
		JsonObject json = "comum".equals(raca)
				? obj(obj(this.raiz, "comum"), id)
				: obj(obj(obj(this.raiz, "racas"), raca), id);
		return json == null ? null : json.deepCopy();
	}

	/**
	 * A JSON custo is clamped to 0..20, with the node's own cost as the fallback; without one the
	 * code cost is floored at 0. Example: "custo": 35 gives 20.
	 */
	public int custo(NoDivino divino) {
		if (divino == null) return 0;
		JsonObject json = noVivo(divino);
		if (json != null && json.has("custo"))
			return (int) num(json, "custo", divino.custo(), 0, 20, null);
		return Math.max(0, divino.custo());
	}

	/**
	 * A non-boolean ativo counts as true; passing null avisos keeps query-time reads from logging.
	 */
	public boolean noAtivo(NoDivino divino) {
		return divino != null && bool(noVivo(divino), "ativo", true, null) && !emBreve(divino);
	}

	/**
	 * Only ULTIMATE nodes are checked; if EmBreve throws or fails to link, the node is treated as
	 * available.
	 */
	public static boolean emBreve(NoDivino divino) {
		if (divino == null || divino.tipo() != TipoNo.ULTIMATE) return false;
		try { return EmBreve.e(divino.id()); }
		catch (RuntimeException | LinkageError ignorado) { return false; }
	}

	public boolean noPvpAtivo(NoDivino divino) {
		return divino != null && bool(noVivo(divino), "pvpAtivo", true, null);
	}

	/**
	 * A valid string override in the JSON wins; otherwise the technique comes from
	 * UltimatesDivinas by node id, and any error there yields null.
	 */
	public String ultimateDe(NoDivino divino) {
		if (divino == null || divino.tipo() != TipoNo.ULTIMATE) return null;
		JsonObject json = noVivo(divino);
		JsonElement elemento = json == null ? null : json.get("ultimate");
		if (elemento != null && elemento.isJsonPrimitive() && elemento.getAsJsonPrimitive().isString()
				&& ID_ULTIMATE.matcher(elemento.getAsString()).matches())
			return elemento.getAsString();
		try {
			UltimatesDivinas.Ultimate ultimate = UltimatesDivinas.porId(divino.id());
			return ultimate == null ? null : ultimate.tecnica();
		} catch (RuntimeException | LinkageError ignorado) {
			return null;
		}
	}

	/**
	 * True only when ultimateDe would use the JSON override, letting callers tell an override from
	 * the code fallback.
	 */
	public boolean ultimateNoJson(NoDivino divino) {
		JsonObject json = noVivo(divino);
		JsonElement elemento = json == null ? null : json.get("ultimate");
		return elemento != null && elemento.isJsonPrimitive() && elemento.getAsJsonPrimitive().isString()
				&& ID_ULTIMATE.matcher(elemento.getAsString()).matches();
	}

	/**
	 * Only regra is checked here; other fields such as segundos are returned as stored, since
	 * conferirNo's warnings do not alter the tree.
	 */
	public JsonObject demonstracao(NoDivino divino) {
		JsonObject json = obj(noVivo(divino), "demonstracao");
		if (json == null) return null;
		JsonElement elemento = json.get("regra");
		if (elemento != null && elemento.isJsonPrimitive() && REGRAS.contains(elemento.getAsString()))
			return json.deepCopy();
		return null;
	}

	/**
	 * The fallback counts one occurrence of an event named after the node id within DEMO_PADRAO_S
	 * seconds; a null node uses event "no".
	 */
	public JsonObject demonstracaoOuPadrao(NoDivino divino) {
		JsonObject json = demonstracao(divino);
		if (json != null) return json;
		JsonObject padrao = new JsonObject();
		padrao.addProperty("regra", "contar");
		padrao.addProperty("evento", divino == null ? "no" : divino.id());
		padrao.addProperty("n", 1);
		padrao.addProperty("segundos", DEMO_PADRAO_S);
		return padrao;
	}

	/**
	 * With pvp true the pvp block is tried first and pve fills gaps; with pvp false only pve is
	 * read. Example: pvp {dano:2}, pve {dano:1, raio:3} gives raio 3 and dano 2 for pvp.
	 * Non-numeric or infinite values return padrao.
	 */
	public double numero(NoDivino divino, String campo, boolean pvp, double padrao) {
		JsonObject json = noVivo(divino);
		if (json == null || campo == null || campo.isBlank()) return padrao;
		JsonElement valor = pvp ? no(json.get("pvp"), campo) : null;
		if (valor == null) valor = no(json.get("pve"), campo);
		try {
			if (valor == null || !valor.isJsonPrimitive() || !valor.getAsJsonPrimitive().isNumber()) return padrao;
			double valorNum = valor.getAsDouble();
			return Double.isFinite(valorNum) ? valorNum : padrao;
		} catch (RuntimeException ignorado) {
			return padrao;
		}
	}

	/**
	 * Takes a dotted path from the root; a missing path gives "" rather than null.
	 */
	public String valor(String caminho) {
		JsonElement elemento = no(this.raiz, caminho);
		return elemento == null ? "" : GSON.toJson(elemento).replace("\n", "").replaceAll(" {2,}", " ");
	}

	/**
	 * The exact text trocar writes to disk.
	 */
	public String texto() {
		return GSON.toJson(this.raiz) + "\n";
	}

	JsonObject raiz() {
		return this.raiz.deepCopy();
	}

	private JsonObject noVivo(NoDivino divino) {
		if (divino == null) return null;
		return divino.comum()
				? obj(obj(this.raiz, "comum"), divino.id())
				: obj(obj(obj(this.raiz, "racas"), divino.raca().id), divino.id());
	}

	/**
	 * Comum keys other than the two named ones are warned about but still checked; unknown races
	 * and non-object race entries are skipped entirely.
	 */
	private void conferirNos(List<String> avisos) {
		JsonObject comumJson = obj(this.raiz, "comum");
		if (comumJson != null) for (String chave : comumJson.keySet()) {
			if (!chave.equals("calmaria") && !chave.equals("graca_partilhada"))
				avisos.add("comum: só calmaria e graca_partilhada (achado: " + chave + ")");
			conferirNo("comum." + chave, comumJson.get(chave), avisos);
		}
		JsonObject racasJson = obj(this.raiz, "racas");
		if (racasJson != null) for (String raca : racasJson.keySet()) {
			if (RacaDivina.porId(raca) == null) {
				avisos.add("racas: raça desconhecida: " + raca);
				continue;
			}
			JsonElement racaJson = racasJson.get(raca);
			if (racaJson == null || !racaJson.isJsonObject()) {
				avisos.add("racas." + raca + ": tem de ser objeto");
				continue;
			}
			for (String idNo : racaJson.getAsJsonObject().keySet()) {
				if (!NoDivino.ID.matcher(idNo).matches())
					avisos.add("racas." + raca + ": id de nó inválido: " + idNo);
				conferirNo("racas." + raca + "." + idNo, racaJson.getAsJsonObject().get(idNo), avisos);
			}
		}
	}

	/**
	 * num and bool are called only for their warnings, and their results are discarded. A "nome"
	 * field is flagged because the warning sends names to the lang key instead.
	 */
	private static void conferirNo(String caminho, JsonElement elemento, List<String> avisos) {
		if (elemento == null || !elemento.isJsonObject()) {
			avisos.add(caminho + ": tem de ser objeto");
			return;
		}
		JsonObject no = elemento.getAsJsonObject();
		if (no.has("nome")) avisos.add(caminho + ": texto nunca mora no JSON (\"nome\" vai no lang arvore.no.<id>.nome)");
		num(no, "custo", 0, 0, 20, avisos);
		bool(no, "ativo", true, avisos);
		bool(no, "pvpAtivo", true, avisos);
		JsonElement ult = no.get("ultimate");
		if (ult != null && (!ult.isJsonPrimitive() || !ult.getAsJsonPrimitive().isString()
				|| !ID_ULTIMATE.matcher(ult.getAsString()).matches()))
			avisos.add(caminho + ".ultimate: id de ultimate [a-z0-9_]{1,64}");
		JsonElement demo = no.get("demonstracao");
		if (demo != null) {
			if (!demo.isJsonObject()) avisos.add(caminho + ".demonstracao: tem de ser objeto");
			else {
				JsonElement regra = demo.getAsJsonObject().get("regra");
				if (regra == null || !regra.isJsonPrimitive() || !REGRAS.contains(regra.getAsString()))
					avisos.add(caminho + ".demonstracao.regra: manter|contar|nao_fazer|juntas");
				num(demo.getAsJsonObject(), "segundos", DEMO_PADRAO_S, 1, 600, avisos);
			}
		}
		for (String lado : new String[] { "pve", "pvp" }) {
			JsonElement bloco = no.get(lado);
			if (bloco != null && !bloco.isJsonObject()) avisos.add(caminho + "." + lado + ": tem de ser objeto");
		}
	}

	/**
	 * Returns null when a step is missing or lands on a non-object before the last part; the last
	 * element may be any JSON type. Example: "pd.fontes.rito" reads raiz.pd.fontes.rito.
	 */
	static JsonElement no(JsonElement base, String caminho) {
		if (base == null || caminho == null || caminho.isBlank()) return null;
		JsonElement atual = base;
		for (String parte : caminho.trim().split("\\.")) {
			if (atual == null || !atual.isJsonObject()) return null;
			atual = atual.getAsJsonObject().get(parte);
		}
		return atual;
	}

	/**
	 * Copy-on-write: the base is deep copied, intermediate steps that are missing or are not
	 * objects are replaced by new objects, and the last part is set. Example: com({pd:5},
	 * "pd.fontes.rito", 0) gives {pd:{fontes:{rito:0}}}.
	 */
	static JsonObject com(JsonObject base, String caminho, JsonElement valor) {
		JsonObject resultado = base == null ? new JsonObject() : base.deepCopy();
		String[] partes = caminho.trim().split("\\.");
		JsonObject atual = resultado;
		for (int i = 0; i < partes.length - 1; i++) {
			JsonElement filho = atual.get(partes[i]);
			if (filho == null || !filho.isJsonObject()) {
				filho = new JsonObject();
				atual.add(partes[i], filho);
			}
			atual = filho.getAsJsonObject();
		}
		atual.add(partes[partes.length - 1], valor);
		return resultado;
	}

	/**
	 * Null for a missing or non-object value, so lookups chain without separate checks.
	 */
	static JsonObject obj(JsonObject base, String chave) {
		if (base == null) return null;
		JsonElement valor = base.get(chave);
		return valor != null && valor.isJsonObject() ? valor.getAsJsonObject() : null;
	}

	/**
	 * A missing key returns the default silently; a wrong type returns it with a warning when
	 * avisos is given.
	 */
	private static boolean bool(JsonObject base, String chave, boolean padrao, List<String> avisos) {
		if (base == null) return padrao;
		JsonElement valor = base.get(chave);
		if (valor == null) return padrao;
		if (valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isBoolean()) return valor.getAsBoolean();
		if (avisos != null) avisos.add(chave + ": tem de ser true/false (ficou " + padrao + ")");
		return padrao;
	}

	/**
	 * The result is always clamped, the default included. Non-numeric or non-finite values fall
	 * back to padrao with a warning, and out-of-range ones are clamped with a warning. Example:
	 * "custo": "3" is a string, so it warns and yields 0.
	 */
	private static double num(JsonObject base, String chave, double padrao, double min, double max,
							   List<String> avisos) {
		double valor = padrao;
		if (base != null) {
			JsonElement elemento = base.get(chave);
			if (elemento != null) {
				boolean ok = false;
				try {
					if (elemento.isJsonPrimitive() && elemento.getAsJsonPrimitive().isNumber()) {
						valor = elemento.getAsDouble();
						ok = Double.isFinite(valor);
					}
				} catch (RuntimeException ignorado) { }
				if (!ok) {
					valor = padrao;
					if (avisos != null) avisos.add(chave + ": tem de ser número (ficou " + fmt(padrao) + ")");
				} else if (valor < min || valor > max) {
					if (avisos != null) avisos.add(chave + ": " + fmt(valor) + " fora de " + fmt(min) + ".." + fmt(max) + " (preso)");
				}
			}
		}
		return Math.max(min, Math.min(max, valor));
	}

	/**
	 * Whole numbers print without ".0", e.g. 1000000.0 becomes "1000000".
	 */
	private static String fmt(double x) {
		return x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x);
	}

	/**
	 * Message of the last failed load or reload; cleared on success.
	 */
	private static volatile String ultimoErro = "";
	/**
	 * Declared after TOPO, REGRAS and FONTES because static initializers run in textual order and
	 * the constructor reads them. Its empty root gives every code default and no warnings.
	 */
	public static final ArvoreConfig CODIGO = new ArvoreConfig(new JsonObject(), false);

	/**
	 * Blank text, more than one million characters, malformed JSON and a non-object root raise
	 * IllegalArgumentException; problems inside a valid object become warnings instead.
	 */
	public static ArvoreConfig ler(String texto, boolean presente) {
		if (texto == null || texto.isBlank()) throw new IllegalArgumentException("arquivo vazio");
		if (texto.length() > 1_000_000) throw new IllegalArgumentException("arvore_divina.json maior que 1 MB");
		JsonElement elemento;
		try { elemento = JsonParser.parseString(texto); }
		catch (RuntimeException erro) { throw new IllegalArgumentException("JSON inválido: " + erro.getMessage()); }
		if (elemento == null || !elemento.isJsonObject())
			throw new IllegalArgumentException("o topo tem de ser um objeto");
		return new ArvoreConfig(elemento.getAsJsonObject(), presente);
	}

	/**
	 * Falls back to CODIGO whenever the bundled default is missing or fails to parse.
	 */
	public static ArvoreConfig padraoDoJar() {
		String texto = textoDoJar();
		if (texto == null) return CODIGO;
		try { return ler(texto, false); }
		catch (RuntimeException ignorado) { return CODIGO; }
	}

	static String textoDoJar() {
		try (InputStream entrada = ArvoreConfig.class.getResourceAsStream(PADRAO_NO_JAR)) {
			return entrada == null ? null : new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException ignorado) {
			return null;
		}
	}

	/**
	 * The unsynchronized read of the volatile field is the fast path, and the second check under
	 * the lock stops concurrent first calls from loading twice.
	 */
	public static ArvoreConfig servidor() {
		ArvoreConfig forcada = teste;
		if (forcada != null) return forcada;
		ArvoreConfig atual = servidor;
		if (atual == null) synchronized (ArvoreConfig.class) {
			if (servidor == null) servidor = carregar();
			atual = servidor;
		}
		return atual;
	}

	/**
	 * A bad file at startup falls back to the jar default and records the message in ultimoErro;
	 * only the first warning is logged.
	 */
	private static ArvoreConfig carregar() {
		try {
			String texto = lerArquivo();
			ArvoreConfig config = texto == null ? padraoDoJar() : ler(texto, true);
			ultimoErro = "";
			log(texto == null
					? "sem arvore_divina.json: o padrão do jar (ativa=" + config.ativa + ")"
					: "arvore_divina.json carregado: ativa=" + config.ativa
					+ (config.problemas.isEmpty() ? "" : " (" + config.problemas.size()
					+ " aviso(s): " + config.problemas.get(0) + ")"));
			return config;
		} catch (RuntimeException | IOException erro) {
			ultimoErro = erro.getMessage() == null ? erro.toString() : erro.getMessage();
			log("arvore_divina.json inválido no boot: fica o padrão do jar (" + ultimoErro + ")");
			return padraoDoJar();
		}
	}

	/**
	 * On success it swaps in the new config and returns ""; a missing file reverts to the jar
	 * default. On failure it keeps the previous instance, or installs the jar default if there is
	 * none, and returns the message.
	 */
	public static synchronized String recarregar() {
		try {
			String texto = lerArquivo();
			ArvoreConfig config = texto == null ? padraoDoJar() : ler(texto, true);
			servidor = config;
			ultimoErro = "";
			if (!config.problemas.isEmpty())
				log(config.problemas.size() + " aviso(s) no arvore_divina.json: " + String.join("; ", config.problemas));
			return "";
		} catch (RuntimeException | IOException erro) {
			ultimoErro = erro.getMessage() == null ? erro.toString() : erro.getMessage();
			if (servidor == null) servidor = padraoDoJar();
			log("arvore_divina.json rejeitado; mantida a config anterior: " + ultimoErro);
			return ultimoErro;
		}
	}

	public static String ultimoErro() {
		return ultimoErro;
	}

	/**
	 * Passing null removes the override.
	 */
	public static void definirParaTeste(ArvoreConfig config) {
		teste = config;
	}

	/**
	 * The next servidor() call reloads from disk.
	 */
	public static synchronized void esquecer() {
		servidor = null;
	}

	/**
	 * Uses a relative config path when the Forge config directory can't be reached.
	 */
	public static Path arquivo() {
		try {
			Path dir = FMLPaths.CONFIGDIR.get();
			if (dir != null) return dir.resolve("dragonminez").resolve("divino").resolve("arvore_divina.json");
		} catch (RuntimeException | LinkageError ignorado) { }
		return Paths.get("config", "dragonminez", "divino", "arvore_divina.json");
	}

	/**
	 * Null for an absent file, which callers treat as "use the jar default".
	 */
	private static String lerArquivo() throws IOException {
		Path file = arquivo();
		if (!Files.isRegularFile(file)) return null;
		return Files.readString(file, StandardCharsets.UTF_8);
	}

	/**
	 * Returns "" or an error code. The value is grafted onto a copy of the current root and
	 * rechecked by the constructor, so warnings do not block the change.
	 */
	public static synchronized String definir(String caminho, String json, boolean gravar) {
		if (caminho == null || caminho.isBlank()) return "caminho_invalido";
		JsonElement elemento;
		try { elemento = JsonParser.parseString(json == null ? "" : json); }
		catch (RuntimeException erro) { return "json_invalido"; }
		if (elemento == null || elemento.isJsonNull()) return "json_invalido";

		ArvoreConfig config = servidor();
		ArvoreConfig nova;
		try { nova = new ArvoreConfig(com(config.raiz, caminho, elemento), config.presente || gravar); }
		catch (RuntimeException erro) { return "json_invalido"; }
		return trocar(nova, gravar);
	}

	/**
	 * Replaces a whole node; non-objects and a "nome" field are rejected before anything is built.
	 */
	public static synchronized String definirNo(String raca, String id, String json, boolean gravar) {
		JsonElement elemento;
		try { elemento = JsonParser.parseString(json == null ? "" : json); }
		catch (RuntimeException erro) { return "json_invalido"; }
		if (elemento == null || !elemento.isJsonObject()) return "json_invalido";
		if (elemento.getAsJsonObject().has("nome")) return "texto_no_json";

		ArvoreConfig config = servidor();
		String caminho = "comum".equals(raca) ? "comum." + id : "racas." + raca + "." + id;
		ArvoreConfig nova;
		try { nova = new ArvoreConfig(com(config.raiz, caminho, elemento), config.presente || gravar); }
		catch (RuntimeException erro) { return "json_invalido"; }
		return trocar(nova, gravar);
	}

	/**
	 * The full text goes to a sibling .tmp file that is then moved over the target. If writing
	 * fails, the in-memory config stays unchanged and "falha_ao_gravar" is returned.
	 */
	private static String trocar(ArvoreConfig nova, boolean gravar) {
		if (gravar) try {
			Path arquivo = arquivo();
			Files.createDirectories(arquivo.getParent());
			Path tmp = arquivo.resolveSibling("arvore_divina.json.tmp");
			Files.writeString(tmp, nova.texto(), StandardCharsets.UTF_8);
			Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException erro) {
			return "falha_ao_gravar";
		}
		servidor = nova;
		return "";
	}

	/**
	 * Logger failures are swallowed, so logging can never make loading fail.
	 */
	private static void log(String mensagem) {
		try { LogManager.getLogger("dragonminez").info("[sf11 arvore] {}", mensagem); }
		catch (RuntimeException | LinkageError ignorado) { }
	}
}
