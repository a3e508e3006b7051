package com.dragonminez.champions.realidades.regras;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Carrega o {@code regras.json} e o {@code divergencias.json}, a fonte dos números das regras.
 * A regra lê daqui via {@link #regra(String)} / {@link #divergencia(String)}; se uma chave vier em
 * falta ou mal-escrita, cai no padrão passado pelo chamador — nunca rebenta.
 * <p>
 * O ficheiro do JAR é a base; se existir um ficheiro legível na pasta da config do servidor, ele
 * substitui por inteiro o do JAR.
 */
public final class RegrasDados {

	public static final String RECURSO_REGRAS = "/data/dragonminez/realidades/regras.json";
	public static final String RECURSO_DIVERGENCIAS = "/data/dragonminez/realidades/divergencias.json";

	/**
	 * These fields are volatile because readers outside the lock must see each newly assigned
	 * object. The objects are replaced on reload, never edited in place.
	 */
	private static volatile JsonObject regras = new JsonObject();
	private static volatile JsonObject divergencias = new JsonObject();
	private static volatile Path pasta;
	/**
	 * This start value never equals a result of mtime, which is -1 or a real timestamp.
	 */
	private static volatile long mtimeR = Long.MIN_VALUE;
	private static volatile long mtimeD = Long.MIN_VALUE;
	private static volatile boolean carregado;

	private RegrasDados() {}

	/**
	 * Guarda a pasta da config, carrega os dois ficheiros e guarda o mtime observado.
	 * @return avisos legíveis (recurso em falta/ilegível no JAR ou ficheiro da config ilegível); vazio se nada
	 */
	public static synchronized String carregar(Path pasta) {
		RegrasDados.pasta = pasta;
		StringBuilder avisos = new StringBuilder();
		regras = ler(RECURSO_REGRAS, arquivo("regras.json"), avisos);
		divergencias = ler(RECURSO_DIVERGENCIAS, arquivo("divergencias.json"), avisos);
		mtimeR = mtime(arquivo("regras.json"));
		mtimeD = mtime(arquivo("divergencias.json"));
		carregado = true;
		return avisos.toString();
	}

	/**
	 * Relê só se o mtime de algum ficheiro da config mudou; carrega tudo se ainda não houve carga.
	 */
	public static void talvezRecarregar() {
		// This runs without the lock. If pasta is still null, only the JAR files are loaded.
		if (!carregado) { carregar(pasta); return; }
		// A missing file reads as -1, so creating or deleting a config file also triggers a
		// reload, falling back to the JAR.
		if (mtime(arquivo("regras.json")) != mtimeR || mtime(arquivo("divergencias.json")) != mtimeD) {
			String avisos = carregar(pasta);
			if (!avisos.isEmpty()) RegrasLog.aviso("regras: {}", avisos);
			else RegrasLog.info("regras: números relidos da config");
		}
	}

	/** Teste/arrancada sem disco: injeta o JSON já em memória (e descarta o da config). */
	public static synchronized void definirParaTeste(String jsonRegras, String jsonDivergencias) {
		pasta = null;
		// With a null pasta every mtime stays -1, so talvezRecarregar will not overwrite the
		// injected JSON afterwards.
		carregar(null); // começa nos padrões do JAR, sem depender do disco
		// Unlike ler, malformed JSON here throws to the caller.
		if (jsonRegras != null) regras = JsonParser.parseString(jsonRegras).getAsJsonObject();
		if (jsonDivergencias != null) divergencias = JsonParser.parseString(jsonDivergencias).getAsJsonObject();
	}

	private static Path arquivo(String nome) {
		Path p = pasta;
		return p == null ? null : p.resolve(nome);
	}

	private static long mtime(Path p) {
		try {
			// Returns -1 for a null path, a missing or non-regular file, or any error.
			return p != null && Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : -1L;
		} catch (Exception e) { return -1L; }
	}

	/**
	 * Lê UM ficheiro: o recurso do JAR como base; se o ficheiro da config existir e for legível,
	 * é ele que vale, senão fica o do JAR.
	 */
	private static JsonObject ler(String recursoJar, Path unicoDisco, StringBuilder erros) {
		JsonObject deJar = new JsonObject();
		try (InputStream in = RegrasDados.class.getResourceAsStream(recursoJar)) {
			if (in != null) deJar = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			else erros.append("sem ").append(recursoJar).append(" no jar; ");
		} catch (Exception e) {
			erros.append(recursoJar).append(" ilegível: ").append(e).append("; ");
		}
		// The config file replaces the JAR object as a whole, with no merge. A key missing there
		// falls to the caller's default, not to the JAR value.
		if (unicoDisco != null && Files.isRegularFile(unicoDisco)) {
			try {
				String disco = Files.readString(unicoDisco, StandardCharsets.UTF_8);
				// Valid JSON that is not an object, such as an array, throws here and is caught,
				// so the JAR version is kept and a warning is added.
				return JsonParser.parseString(disco).getAsJsonObject();
			} catch (Exception e) {
				erros.append(unicoDisco.getFileName()).append(" da config ilegível (vale o do jar): ").append(e).append("; ");
			}
		}
		return deJar;
	}

	// ===== Acessores com fallback (nunca rebentam) =====

	/** Bloco {@code geral}; {@code {}} se ausente. */
	public static JsonObject geral() { return obj(regras, "geral"); }

	/** Bloco {@code regras.<id>}; {@code {}} se ausente. */
	public static JsonObject regra(String id) { return obj(obj(regras, "regras"), id); }

	/** Bloco {@code divergencias.<id>}; {@code {}} se ausente. */
	public static JsonObject divergencia(String id) { return obj(obj(divergencias, "divergencias"), id); }

	/** Valor de {@code vestigiosFator} no {@code divergencias.json} (padrão 1.2). */
	public static double vestigiosDivergencia() { return d(divergencias, "vestigiosFator", 1.2); }

	static JsonObject obj(JsonObject pai, String chave) {
		// This returns a fresh empty object, so anything written to it is lost.
		if (pai == null || chave == null) return new JsonObject();
		JsonElement e = pai.get(chave);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	/** Lê um número; devolve {@code padrao} se a chave faltar ou não for numérica. */
	public static double d(JsonObject o, String chave, double padrao) {
		try {
			JsonElement e = o == null ? null : o.get(chave);
			// A numeric string such as "2.5" is accepted. A non-numeric string or a boolean throws
			// NumberFormatException and yields padrao.
			return e != null && e.isJsonPrimitive() ? e.getAsDouble() : padrao;
		} catch (RuntimeException ex) {
			return padrao;
		}
	}

	public static long l(JsonObject o, String chave, long padrao) {
		// Halves round up, so 2.5 becomes 3 and -2.5 becomes -2.
		return Math.round(d(o, chave, padrao));
	}

	public static int i(JsonObject o, String chave, int padrao) {
		// Narrowing the long wraps values outside int range, so 3000000000 becomes -1294967296.
		return (int) Math.round(d(o, chave, padrao));
	}

	/** Lê um booleano do JSON; {@code padrao} se faltar ou não for primitivo. */
	public static boolean b(JsonObject o, String chave, boolean padrao) {
		try {
			JsonElement e = o == null ? null : o.get(chave);
			// A non-boolean primitive is read as Boolean.parseBoolean of its text, so 1 gives
			// false and "TRUE" gives true.
			return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : padrao;
		} catch (RuntimeException ex) {
			return padrao;
		}
	}

	/** Lê uma string do JSON; {@code padrao} se faltar ou não for primitivo. */
	public static String s(JsonObject o, String chave, String padrao) {
		try {
			JsonElement e = o == null ? null : o.get(chave);
			return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
		} catch (RuntimeException ex) {
			return padrao;
		}
	}

	/** Lê um array numérico; devolve {@code padrao} se faltar, estiver vazio ou não for array numérico. */
	public static double[] ds(JsonObject o, String chave, double... padrao) {
		try {
			JsonElement e = o == null ? null : o.get(chave);
			if (e == null || !e.isJsonArray()) return padrao;
			JsonArray a = e.getAsJsonArray();
			double[] out = new double[a.size()];
			// A single non-numeric or null element makes the whole array fall back to padrao.
			for (int k = 0; k < out.length; k++) out[k] = a.get(k).getAsDouble();
			// An empty array returns the padrao array itself, not a copy.
			return out.length == 0 ? padrao : out;
		} catch (RuntimeException ex) {
			return padrao;
		}
	}

	/** Lê um array de strings; devolve {@code padrao} se faltar, estiver vazio ou não for array de texto. */
	public static String[] ss(JsonObject o, String chave, String... padrao) {
		try {
			JsonElement e = o == null ? null : o.get(chave);
			if (e == null || !e.isJsonArray()) return padrao;
			JsonArray a = e.getAsJsonArray();
			String[] out = new String[a.size()];
			for (int k = 0; k < out.length; k++) out[k] = a.get(k).getAsString();
			return out.length == 0 ? padrao : out;
		} catch (RuntimeException ex) {
			return padrao;
		}
	}
}
