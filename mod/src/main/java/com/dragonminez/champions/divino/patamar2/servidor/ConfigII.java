/*
 * Loads the tier-II server settings from a JSON document, clamps each field into a fixed range
 * with a default, and keeps one shared instance that other code reads through servidor(). That
 * instance is built lazily from the file in the config directory; a missing file falls back to the
 * jar resource, and an invalid file falls back to DESLIGADO. recarregar and definir replace the
 * instance under the class lock, and a test instance takes precedence over everything. Race values
 * are not fields but are read on demand from the stored JSON tree by numeroRaca, which picks the
 * pve/pvp side and the level step.
 */
package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.ConfigIICliente;
import com.dragonminez.champions.divino.patamar2.GanchoII;
import com.dragonminez.champions.divino.patamar2.Lapidacao;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;

/**
 * Instances are not modified after construction; every change builds a new ConfigII from an edited
 * copy of the JSON tree and swaps it into the shared slot.
 */
public final class ConfigII {
	/**
	 * Used only by definir to write the file in a readable layout; HTML escaping is off so
	 * characters such as < stay literal on disk.
	 */
	private static final Gson GSON =
			new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/**
	 * True when the settings came from the config file or were written by definir with gravar;
	 * false for the jar default and DESLIGADO.
	 */
	public final boolean presente;
	/** Válvula mestra; false (ou a propriedade da JVM) desliga o patamar II. */
	public final boolean ativo;
	public final int versao;
	public final int multiplicador;
	/** Percentual drenado por segundo, sem e com lapidação. */
	public final double drenoCrua;
	public final double drenoLapidada;
	public final int janelaMinMs;
	public final boolean folgaAtivo;
	public final int folgaTetoMs;
	public final double tetoBonusPve;
	public final double tetoBonusPvp;
	public final double tetoPenalidadePve;
	public final double tetoPenalidadePvp;
	public final double tetoGolpePve;
	public final double tetoGolpePvp;
	public final int tetoEmpurraoPve;
	public final int tetoEmpurraoPvp;
	/** Pontos de maestria por golpe. */
	public final double maestriaPorGolpe;
	/** Fator de repetição em [0.01, 1], com piso próprio. */
	public final double repeticao;
	public final double pisoRepeticao;
	public final double tetoPorLuta;
	public final double fracaoGrupo;
	public final double raioGrupo;
	public final int[] marcos;
	public final int pdPorMarco;
	public final int domSegurarEm;
	public final int despertoIIEm;
	public final int deixaSemKiEm;
	public final boolean deusVerdadeiroAtivo;
	public final int guardadoS;

	private final Map<GanchoII, Boolean> ganchos = new EnumMap<>(GanchoII.class);
	/** Limite PvE/PvP de duplos de “muitos_corpos”, no máximo 3. */
	public final int tetoDuplosPve;
	public final int tetoDuplosPvp;
	/** Duração PvE/PvP dos duplos, em milissegundos; no máximo 30 s. */
	public final int tetoDuplosMsPve;
	public final int tetoDuplosMsPvp;
	public final int tetoMoverDonoPve;
	private final boolean muitosCorpos;
	private final boolean muitosCorposPvp;
	/**
	 * Private tree that is handed out only as deep copies through raiz(), so outside edits cannot
	 * change a live config.
	 */
	private final JsonObject raiz;
	/**
	 * Compact serialization of raiz, taken after all fields are read.
	 */
	public final String json;
	public final String recorte;

	private ConfigII(JsonObject origem, boolean presente) {
		// Deep copy so the caller's tree, such as the one built by com or the parser, stays
		// independent of this instance.
		this.raiz = origem == null ? new JsonObject() : origem.deepCopy();
		this.presente = presente;
		// Both the JSON switch and the JVM property must allow the tier; either one alone turns it
		// off.
		this.ativo = bool(raiz, "ativo", true)
				&& !Patamar2.desligadaNaJvm("dragonminez.champions.patamar2");
		// num accepts only JSON numbers, so a string such as "2" yields the default 1, and 0 is
		// raised to the minimum 1.
		this.versao = (int) num(raiz, "versao", 1.0, 1.0, 1_000_000.0);

		JsonObject escada = obj(raiz, "escada");
		this.multiplicador = (int) num(escada, "multiplicador", 120.0, 100.0, 1000.0);

		JsonObject dreno = obj(raiz, "dreno");
		this.drenoCrua = num(dreno, "cruaPctPorS", 1.10, 0.0, 100.0);
		this.drenoLapidada = num(dreno, "lapidadaPctPorS", 0.55, 0.0, 100.0);

		// The floor is 60 ms: a configured 30 becomes 60 and 5000 becomes 2000.
		this.janelaMinMs = (int) Math.max(60.0, num(raiz, "janelaMinMs", 60.0, 60.0, 2000.0));
		JsonObject folga = obj(raiz, "folgaPing");
		this.folgaAtivo = bool(folga, "ativo", true);
		this.folgaTetoMs = (int) num(folga, "tetoMs", 60.0, 0.0, 60.0);

		JsonObject tetos = obj(raiz, "tetos");
		JsonObject tPve = obj(tetos, "pve");
		JsonObject tPvp = obj(tetos, "pvp");
		// Each cap's maximum equals its default, so JSON can only lower these caps; a pve bonus of
		// 0.5 becomes 0.25.
		this.tetoBonusPve = num(tPve, "bonus", 0.25, 0.0, 0.25);
		this.tetoBonusPvp = num(tPvp, "bonus", 0.12, 0.0, 0.12);
		this.tetoPenalidadePve = num(tPve, "penalidade", 0.20, 0.0, 0.20);
		this.tetoPenalidadePvp = num(tPvp, "penalidade", 0.10, 0.0, 0.10);
		this.tetoGolpePve = num(tPve, "golpeMecanica", 3.0, 0.0, 3.0);
		this.tetoGolpePvp = num(tPvp, "golpeMecanica", 1.5, 0.0, 1.5);
		// The int cast truncates, so 2.7 blocks becomes 2.
		this.tetoEmpurraoPve = (int) num(tPve, "empurraoBlocos", 3.0, 0.0, 3.0);
		this.tetoEmpurraoPvp = (int) num(tPvp, "empurraoBlocos", 1.0, 0.0, 1.0);

		JsonObject maestria = obj(raiz, "maestria");
		this.maestriaPorGolpe = num(maestria, "porGolpe", 0.0, 0.0, 1.0);
		this.repeticao = num(maestria, "repeticao", 0.85, 0.01, 1.0);
		this.pisoRepeticao = num(maestria, "pisoRepeticao", 0.40, 0.0, 1.0);
		this.tetoPorLuta = num(maestria, "tetoPorLuta", 8.0, 0.0, 100.0);
		this.fracaoGrupo = num(maestria, "fracaoGrupo", 0.20, 0.0, 1.0);
		this.raioGrupo = num(maestria, "raioGrupo", 32.0, 0.0, 128.0);
		// Falls back to the Patamar2 milestones unless the array passes the checks in marcos().
		this.marcos = marcos(maestria);
		this.pdPorMarco = (int) num(maestria, "pdPorMarco", 2.0, 0.0, 10.0);
		this.domSegurarEm = (int) num(maestria, "domSegurarEm", 30.0, 0.0, 100.0);
		this.despertoIIEm = (int) num(maestria, "despertoIIEm", 100.0, 0.0, 100.0);
		this.deixaSemKiEm = (int) num(maestria, "deixaSemKiEm", 100.0, 0.0, 100.0);
		JsonObject mapaGanchos = obj(raiz, "ganchos");
		// Every GanchoII gets an entry, true when absent or not a JSON boolean, so gancho() never
		// meets a missing key.
		for (GanchoII gancho : GanchoII.values()) this.ganchos.put(gancho, bool(mapaGanchos, gancho.id(), true));

		JsonObject tetosGanchos = obj(raiz, "tetosGanchos");
		JsonObject duplos = obj(tetosGanchos, "muitos_corpos");
		this.muitosCorpos = bool(duplos, "ativo", true);
		this.muitosCorposPvp = bool(duplos, "pvpAtivo", true);
		this.tetoDuplosPve = (int) num(duplos, "duplos", 3.0, 0.0, 3.0);
		this.tetoDuplosPvp = (int) num(duplos, "duplosPvp", 3.0, 0.0, 3.0);
		// Segundos no JSON; o motor recebe milissegundos.
		this.tetoDuplosMsPve = (int) Math.round(num(duplos, "duracaoS", 30.0, 1.0, 30.0) * 1000.0);
		this.tetoDuplosMsPvp = (int) Math.round(num(duplos, "duracaoSPvp", 30.0, 1.0, 30.0) * 1000.0);
		// The default comes from GanchoII.MOVER_DONO.tetoPve, then it is clamped to [0, 20] and
		// truncated.
		this.tetoMoverDonoPve = (int) num(obj(tetosGanchos, "mover_dono"), "blocos",
				GanchoII.MOVER_DONO.tetoPve, 0.0, 20.0);

		JsonObject racas = obj(raiz, "racas");
		JsonObject saiyan = obj(racas, "saiyan");
		this.deusVerdadeiroAtivo = bool(obj(saiyan, "deusVerdadeiro"), "ativo", true);
		this.guardadoS = (int) num(obj(raiz, "troca"), "guardadoS", 30.0, 0.0, 300.0);
		this.json = raiz.toString();
		String recortado = ConfigIICliente.recortar(json);
		// When the tier is off, clients get only the fixed off marker, not the trimmed settings.
		this.recorte = ativo ? recortado : RECORTE_DESLIGADO;
	}

	/** Recorte enviado ao cliente quando o patamar II está desligado. */
	public static final String RECORTE_DESLIGADO = "{\"ativo\":false}";

	/**
	 * With the master switch off, every hook reads as disabled whatever the map holds.
	 */
	public boolean gancho(GanchoII gancho) {
		return ativo && gancho != null && Boolean.TRUE.equals(ganchos.get(gancho));
	}

	/**
	 * Only MOVER_DONO is overridden, and only while active; it returns the PvE block cap, and any
	 * other hook gets the inherited value back unchanged.
	 */
	public int teto(GanchoII gancho, int herdado) {
		if (!ativo || gancho != GanchoII.MOVER_DONO) return herdado;
		return tetoMoverDonoPve;
	}

	/**
	 * PvE needs the master switch and the muitos_corpos switch; PvP also needs pvpAtivo.
	 */
	public boolean muitosCorpos(boolean pvp) { return ativo && muitosCorpos && (!pvp || muitosCorposPvp); }

	/** Dreno por segundo conforme o nível de lapidação. */
	public double drenoPct(int nivelLapidacao) {
		// Any level at or above the LAPIDADA level uses the lapidated rate.
		return nivelLapidacao >= Lapidacao.LAPIDADA.nivel() ? drenoLapidada : drenoCrua;
	}

	/** Razão lapidada/crua limitada a [0, 1]; 1 abaixo da lapidação ou sem dreno cru. */
	public double fatorDrenoLapidacao(int nivelLapidacao) {
		if (nivelLapidacao < Lapidacao.LAPIDADA.nivel() || drenoCrua <= 0.0) return 1.0;
		// Example: crua 1.10 and lapidada 0.55 give 0.5; a lapidated rate above the raw one is
		// held at 1.
		return Math.max(0.0, Math.min(1.0, drenoLapidada / drenoCrua));
	}

	/** Janela com o piso configurado e folga de ping opcional. */
	public int janela(int basePlanificada, int pingMedioMs) {
		// The base is raised to the configured floor, a negative ping counts as 0, and a disabled
		// slack passes a cap of 0; Patamar2.janela combines the three.
		return Patamar2.janela(Math.max(janelaMinMs, basePlanificada),
				Math.max(0, pingMedioMs), folgaAtivo ? folgaTetoMs : 0);
	}

	/** Valor JSON no caminho pontuado, ou vazio se ausente. */
	public String valor(String caminhoRelativo) {
		// Objects and arrays come back serialized whole, strings keep their quotes, and an absent
		// path gives "".
		JsonElement valor = no(raiz, caminhoRelativo);
		return valor == null ? "" : valor.toString();
	}

	public double numero(String caminhoRelativo, double padrao) {
		JsonElement valor = no(raiz, caminhoRelativo);
		// A JSON boolean reads as 1 or 0; strings, objects, arrays and non-finite numbers give
		// padrao.
		return folha(valor, padrao);
	}

	/** Lê campo de raça, escolhendo o lado pve/pvp e o degrau do nível. */
	public double numeroRaca(RacaDivina raca, String campo, boolean pvp, int nivel, double padrao) {
		// Example: with racas.saiyan.golpe = {"pve":[1,2,3,4],"pvp":2}, campo "golpe", pvp false
		// and nivel 2, the walk lands on that object, the pve side gives the array, and index 2
		// gives 3.0.
		if (raca == null || campo == null || campo.isBlank()) return padrao;
		JsonElement atual = obj(obj(raiz, "racas"), raca.id);
		for (String parte : campo.trim().split("\\.")) {
			if (atual == null || !atual.isJsonObject()) return padrao;
			JsonObject objeto = atual.getAsJsonObject();
			// When a segment is missing at this level, the lookup steps into the pve/pvp side
			// first, so fields may sit under a side; a field missing there too ends in padrao.
			if (!objeto.has(parte)) {
				JsonElement lado = lado(objeto, pvp);
				if (lado == null || !lado.isJsonObject()) return padrao;
				objeto = lado.getAsJsonObject();
			}
			atual = objeto.get(parte);
		}
		// A final object with a side is narrowed to it; without pve or pvp keys it is left for
		// degrau.
		if (atual != null && atual.isJsonObject()) {
			JsonElement lado = lado(atual.getAsJsonObject(), pvp);
			if (lado != null) atual = lado;
		}
		return folha(degrau(atual, nivel), padrao);
	}

	private static JsonElement lado(JsonObject objeto, boolean pvp) {
		// Returns null unless a side key exists; PvP falls back to pve when pvp is missing, but
		// PvE never falls back to pvp.
		if (objeto == null || (!objeto.has("pve") && !objeto.has("pvp"))) return null;
		JsonElement valor = objeto.get(pvp ? "pvp" : "pve");
		return valor == null ? objeto.get("pve") : valor;
	}

	private static JsonElement degrau(JsonElement valor, int nivel) {
		if (valor == null) return null;
		// Levels are held to 0..3; an array shorter than that repeats its last entry, so [5,7] at
		// level 3 gives 7, and an empty array gives null.
		int indice = Math.max(0, Math.min(3, nivel));
		if (valor.isJsonArray()) {
			JsonArray array = valor.getAsJsonArray();
			return array.size() == 0 ? null : array.get(Math.min(indice, array.size() - 1));
		}
		if (valor.isJsonObject()) {
			JsonObject objeto = valor.getAsJsonObject();
			if (objeto.has("crua") || objeto.has("lapidada") || objeto.has("nivel")) {
				// Level 0 maps to crua, 1 and 2 to nivel, 3 to lapidada; missing keys fall back
				// lapidada to nivel to crua, so {"crua":1,"lapidada":4} gives 1 at level 2 and 4
				// at level 3.
				String chave = indice >= 3 ? "lapidada" : (indice >= 1 ? "nivel" : "crua");
				JsonElement escolhido = objeto.get(chave);
				if (escolhido == null && indice >= 1) escolhido = indice >= 3 ? objeto.get("nivel") : objeto.get("crua");
				return escolhido == null ? objeto.get("crua") : escolhido;
			}
		}
		// Primitives and objects without step keys pass through; folha then rejects any
		// non-primitive.
		return valor;
	}

	private static double folha(JsonElement valor, double padrao) {
		if (valor == null || !valor.isJsonPrimitive()) return padrao;
		JsonPrimitive primitivo = valor.getAsJsonPrimitive();
		try {
			if (primitivo.isBoolean()) return primitivo.getAsBoolean() ? 1.0 : 0.0;
			if (!primitivo.isNumber()) return padrao;
			double numero = primitivo.getAsDouble();
			return Double.isFinite(numero) ? numero : padrao;
		} catch (RuntimeException e) { return padrao; }
	}

	/** Segmentos ausentes resultam em null sem estourar. */
	static JsonElement no(JsonObject raiz, String caminho) {
		// Paths are dot-separated, as in "dreno.cruaPctPorS"; passing through a non-object yields
		// null.
		if (raiz == null || caminho == null || caminho.isBlank()) return null;
		JsonElement atual = raiz;
		for (String parte : caminho.trim().split("\\.")) {
			if (atual == null || !atual.isJsonObject()) return null;
			atual = atual.getAsJsonObject().get(parte);
		}
		return atual;
	}

	/** Devolve uma cópia com o valor no caminho, criando objetos intermediários. */
	static JsonObject com(JsonObject raiz, String caminho, JsonElement valor) {
		// Works on a deep copy so the live config stays intact if construction fails; any
		// intermediate that is not an object is replaced by an empty one, discarding its old
		// value.
		JsonObject copia = raiz == null ? new JsonObject() : raiz.deepCopy();
		String[] partes = caminho.trim().split("\\.");
		JsonObject atual = copia;
		for (int i = 0; i < partes.length - 1; i++) {
			JsonElement filho = atual.get(partes[i]);
			if (filho == null || !filho.isJsonObject()) {
				filho = new JsonObject();
				atual.add(partes[i], filho);
			}
			atual = filho.getAsJsonObject();
		}
		atual.add(partes[partes.length - 1], valor);
		return copia;
	}

	/**
	 * Deep copy, so callers cannot mutate the tree behind json and the fields.
	 */
	JsonObject raiz() { return raiz.deepCopy(); }

	/**
	 * A missing or non-object section gives null, and bool and num treat a null parent as "use the
	 * default", so absent sections never throw.
	 */
	private static JsonObject obj(JsonObject pai, String chave) {
		if (pai == null) return null;
		JsonElement valor = pai.get(chave);
		return valor != null && valor.isJsonObject() ? valor.getAsJsonObject() : null;
	}

	private static boolean bool(JsonObject pai, String chave, boolean padrao) {
		if (pai == null) return padrao;
		JsonElement valor = pai.get(chave);
		try {
			// Only real JSON booleans count; the string "true" yields the default.
			return valor != null && valor.isJsonPrimitive() && valor.getAsJsonPrimitive().isBoolean()
					? valor.getAsBoolean() : padrao;
		} catch (RuntimeException e) { return padrao; }
	}

	/**
	 * Example: multiplicador -5 is clamped up to 100; a missing, non-numeric or non-finite value
	 * uses the default before clamping.
	 */
	private static double num(JsonObject pai, String chave, double padrao, double min, double max) {
		double valor = padrao;
		if (pai != null) {
			JsonElement e = pai.get(chave);
			try {
				if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())
					valor = e.getAsDouble();
			} catch (RuntimeException ignorado) {}
		}
		if (!Double.isFinite(valor)) valor = padrao;
		return Math.max(min, Math.min(max, valor));
	}

	/** Os marcos precisam ter o tamanho padrão e ser estritamente crescentes; senão vale o padrão. */
	private static int[] marcos(JsonObject maestria) {
		// Cloned so the returned array is never the Patamar2 constant itself.
		int[] padrao = Patamar2.MARCOS_MAESTRIA.clone();
		if (maestria == null || !maestria.has("marcos") || !maestria.get("marcos").isJsonArray()) return padrao;
		JsonArray array = maestria.getAsJsonArray("marcos");
		if (array.size() != padrao.length) return padrao;
		int[] lidos = new int[array.size()];
		// Starting at 0 means the first milestone only has to reach 1, which the clamp already
		// ensures.
		int anterior = 0;
		try {
			for (int i = 0; i < lidos.length; i++) {
				// Values are clamped before the order check, so 120 becomes 100 and a later 100
				// then fails the strictly-increasing rule.
				int marco = Math.max(1, Math.min(100, array.get(i).getAsInt()));
				if (marco <= anterior) return padrao;
				lidos[i] = marco;
				anterior = marco;
			}
		} catch (RuntimeException e) { return padrao; }
		return lidos;
	}

	/**
	 * Loaded lazily by servidor(); reset to null by esquecer to force a new load.
	 */
	private static volatile ConfigII servidor;
	/**
	 * When set, servidor() returns it instead of the loaded config.
	 */
	private static volatile ConfigII teste;
	/**
	 * Message of the last failed load or reload; cleared to "" after a success.
	 */
	private static volatile String ultimoErro = "";
	public static final ConfigII DESLIGADO;
	public static final Patamar2Portas.Config PORTA;

	static {
		// The lambda calls servidor() on each use, so caps follow whichever config is current at
		// that moment.
		GanchoII.instalarTetos((gancho, herdado) -> servidor().teto(gancho, herdado));
		// Assigned before any load runs, since carregar, recarregar and padraoDoJar return it as
		// their fallback.
		DESLIGADO = desligado();
		PORTA = new Patamar2Portas.Config() {
			@Override
			public String valor(String caminho) {
				return ConfigII.servidor().valor(caminho);
			}

			@Override
			public String definirValor(String caminho, String json, boolean gravar) {
				String erro = ConfigII.definir(caminho, json, gravar);
				// Only a successful change notifies the service; error codes return without
				// notification.
				if (erro.isEmpty()) Patamar2Servico.aposMudarConfig();
				return erro;
			}

			@Override
			public String recarregar() {
				String erro = ConfigII.recarregar();
				// Notifies even when the reload failed, since the previous config may still have
				// been kept.
				Patamar2Servico.aposMudarConfig();
				return erro;
			}

			@Override
			public String jsonCliente() {
				String recorte = ConfigII.servidor().recorte;
				return recorte == null ? "" : recorte;
			}
		};
	}

	private static ConfigII desligado() {
		JsonObject raiz = new JsonObject();
		raiz.addProperty("ativo", false);
		raiz.addProperty("versao", 1);
		return new ConfigII(raiz, false);
	}

	public static ConfigII ler(String conteudo, boolean presente) {
		// The size limit counts characters, not bytes; every rejection is an
		// IllegalArgumentException whose message is the reason.
		if (conteudo == null || conteudo.isBlank())
			throw new IllegalArgumentException("arquivo vazio");
		if (conteudo.length() > 1_000_000)
			throw new IllegalArgumentException("divino_patamar2.json maior que 1 MB");
		JsonElement raiz;
		try { raiz = JsonParser.parseString(conteudo); }
		catch (RuntimeException e) { throw new IllegalArgumentException("JSON inválido: " + e.getMessage()); }
		if (raiz == null || !raiz.isJsonObject())
			throw new IllegalArgumentException("o topo tem de ser um objeto");
		return new ConfigII(raiz.getAsJsonObject(), presente);
	}

	/** Config padrão embutida no jar; DESLIGADO se faltar ou for inválida. */
	public static ConfigII padraoDoJar() {
		// A missing resource and a resource that fails parsing both give DESLIGADO.
		String conteudo = textoDoJar();
		if (conteudo == null) return DESLIGADO;
		try { return ler(conteudo, false); }
		catch (RuntimeException e) { return DESLIGADO; }
	}

	static String textoDoJar() {
		try (InputStream entrada = ConfigII.class.getResourceAsStream(
				"/data/dragonminez/divino/divino_patamar2.json")) {
			// Reads the whole resource as UTF-8; absence or an I/O error gives null.
			return entrada == null ? null : new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) { return null; }
	}

	public static ConfigII servidor() {
		// The test override is read once into a local, so a concurrent clear cannot make this
		// return null.
		ConfigII t = teste;
		if (t != null) return t;
		ConfigII c = servidor;
		if (c == null) {
			synchronized (ConfigII.class) {
				// Double-checked under the class lock, so concurrent first calls load the file
				// only once.
				if (servidor == null) servidor = carregar();
				c = servidor;
			}
		}
		return c;
	}

	public static boolean ligado() { return servidor().ativo; }

	private static ConfigII carregar() {
		try {
			String conteudo = lerArquivo();
			// A missing file falls back to the jar default, while a present but invalid file goes
			// to the catch and yields DESLIGADO.
			ConfigII config = conteudo == null ? padraoDoJar() : ler(conteudo, true);
			log(conteudo == null
					? "sem divino_patamar2.json: o padrão do jar (ativo=" + config.ativo + ")"
					: "divino_patamar2.json carregado: ativo=" + config.ativo);
			ultimoErro = "";
			return config;
		} catch (RuntimeException | IOException e) {
			ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
			log("divino_patamar2.json inválido no boot: patamar II DESLIGADO (" + ultimoErro + ")");
			return DESLIGADO;
		}
	}

	/**
	 * Synchronized with definir and esquecer, so a reload never interleaves with a write.
	 */
	public static synchronized String recarregar() {
		try {
			String conteudo = lerArquivo();
			servidor = conteudo == null ? padraoDoJar() : ler(conteudo, true);
			ultimoErro = "";
			return "";
		} catch (RuntimeException | IOException e) {
			// Sem instância anterior, fica DESLIGADO.
			ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
			// On failure the previous config stays in force; only an empty slot becomes DESLIGADO.
			if (servidor == null) servidor = DESLIGADO;
			log("divino_patamar2.json rejeitado; mantida a config anterior: " + ultimoErro);
			return ultimoErro;
		}
	}

	public static String ultimoErro() { return ultimoErro; }

	public static void definirParaTeste(ConfigII nova) { teste = nova; }

	/**
	 * The next servidor() call reloads from disk.
	 */
	public static synchronized void esquecer() { servidor = null; }

	public static Path arquivo() {
		try {
			Path dir = FMLPaths.CONFIGDIR.get();
			// Inside Forge the file lives under the game's config directory.
			if (dir != null) return dir.resolve("dragonminez").resolve("divino_patamar2.json");
		} catch (RuntimeException | LinkageError e) { /* fora do Forge: caminho relativo */ }
		// Outside Forge the path is relative to the working directory.
		return Paths.get("config", "dragonminez", "divino_patamar2.json");
	}

	private static String lerArquivo() throws IOException {
		Path path = arquivo();
		// A missing or non-regular path gives null, which callers treat as "use the jar default".
		if (!Files.isRegularFile(path)) return null;
		return Files.readString(path, StandardCharsets.UTF_8);
	}

	/** Com gravação, persiste a raiz inteira e só troca o singleton após a escrita atômica ter sucesso. */
	public static synchronized String definir(String caminho, String json, boolean ligado) {
		// Returns "" on success, otherwise one of the short error codes below.
		if (caminho == null || caminho.isBlank()) return "caminho_invalido";
		JsonElement valor;
		try { valor = JsonParser.parseString(json == null ? "" : json); }
		catch (RuntimeException e) { return "json_invalido"; }
		// An empty string parses to JSON null, so null cannot be stored at a path.
		if (valor == null || valor.isJsonNull()) return "json_invalido";
		ConfigII atual = servidor();
		ConfigII candidata;
		// Building through the constructor applies every clamp to the fields, while the stored
		// tree keeps the value as given; a written config counts as present from then on.
		try { candidata = new ConfigII(com(atual.raiz, caminho, valor), atual.presente || ligado); }
		catch (RuntimeException e) { return "json_invalido"; }
		if (ligado) {
			try {
				Path destino = arquivo();
				Files.createDirectories(destino.getParent());
				// Written to a sibling temp file and then moved over the target; if any step
				// fails, the shared config is left as it was.
				Path temporario = destino.resolveSibling("divino_patamar2.json.tmp");
				Files.writeString(temporario, GSON.toJson(candidata.raiz) + "\n",
						StandardCharsets.UTF_8);
				Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException | RuntimeException e) { return "falha_ao_gravar"; }
		}
		// Without gravar the change lives only in memory and is lost on the next reload.
		servidor = candidata;
		return "";
	}

	private static void log(String mensagem) {
		// Logger failures are swallowed so logging never changes the load result.
		try { LogManager.getLogger("dragonminez").info("[sf2 patamar2] {}", mensagem); }
		catch (RuntimeException | LinkageError ignorado) { /* Estado já decidido sem logger. */ }
	}

	/**
	 * Locale.ROOT keeps lowercasing independent of the system locale; null gives "".
	 */
	static String chaveMinuscula(String chave) { return chave == null ? "" : chave.trim().toLowerCase(Locale.ROOT); }
}
