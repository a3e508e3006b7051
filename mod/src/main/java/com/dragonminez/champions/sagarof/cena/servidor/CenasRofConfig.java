/*
 * Holds the scene settings as an immutable Valores snapshot in a volatile field, so a reader on
 * any thread sees a whole snapshot that is swapped in one write. get builds the snapshot from the
 * jar default when nothing has been loaded yet. carregar reads the config-dir file, copying the
 * jar default there on first run, and replaces the snapshot only on success. ler turns raw JSON
 * into Valores with a fallback and a clamp for each key, so a missing or malformed entry never
 * fails the load.
 */
package com.dragonminez.champions.sagarof.cena.servidor;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * A config das cenas (cenas_rof.json). Na pasta de config ou, na falta dela, o padrao que vem no jar.
 * Cada numero e preso na sua faixa.
 */
public final class CenasRofConfig {

	public static final String ARQUIVO = "cenas_rof.json";
	public static final String RECURSO = "/data/dragonminez/missoes/cenas_rof.json";

	public record Valores(
		boolean ativa,            // mestre
		int pularAposMs,
		boolean segundaVezSozinho,
		double maioria,
		int esperaS,              // em segundos
		int protecaoDepois,       // em ticks
		boolean visao,
		double alcanceFora,
		boolean objetivo,
		JsonObject cenas          // por cena: id -> { "ativa": ... }
	) {
		/**
		 * The per-id flag counts only while the master switch is on. A scene with no entry, or no
		 * "ativa" key, is on. A malformed entry throws and is also read as on. For example,
		 * {"cenas":{"x":{"ativa":false}}} turns off only x.
		 */
		public boolean ativa(String id) {
			if (!ativa) return false;
			try {
				return !cenas.has(id) || !cenas.getAsJsonObject(id).has("ativa")
					|| cenas.getAsJsonObject(id).get("ativa").getAsBoolean();
			} catch (RuntimeException e) { return true; }
		}
	}

	private static volatile Valores atual;
	private static volatile Path arquivo;

	private CenasRofConfig() {}

	public static Valores get() {
		// Reading the volatile field once into a local makes the null check and the return use the
		// same snapshot.
		Valores v = atual;
		if (v == null) atual = v = ler(padrao());
		return v;
	}

	/** Falso se as cenas estiverem desligadas na JVM ou, na config, no geral ou para esse id. */
	public static boolean ativa(String id) {
		// The JVM switch is checked first, so it overrides anything in the file.
		return !Patamar2.desligadaNaJvm("dragonminez.champions.cenaHistoria")
			&& get().ativa(id);
	}

	/**
	 * Any read or parse failure, or a top level that is not an object, yields an empty object,
	 * which ler turns into all defaults.
	 */
	static JsonObject padrao() {
		try (InputStream i = CenasRofConfig.class.getResourceAsStream(RECURSO)) {
			if (i != null)
				try (Reader r = new InputStreamReader(i, StandardCharsets.UTF_8)) {
					JsonElement e = JsonParser.parseReader(r);
					if (e.isJsonObject()) return e.getAsJsonObject();
				}
		} catch (Exception ignorado) { /* cai no vazio: tudo vai para o padrao */ }
		return new JsonObject();
	}

	/**
	 * A null argument falls back to the jar default instead of leaving the old snapshot in place.
	 */
	public static void definir(JsonObject json) { atual = ler(json != null ? json : padrao()); }

	public static void usarArquivo(Path caminho) { arquivo = caminho; }

	private static Path arquivo() {
		Path p = arquivo;
		// A path set through usarArquivo wins. Otherwise the file lives at
		// config/dragonminez/missoes/cenas_rof.json.
		return p != null ? p : FMLPaths.CONFIGDIR.get()
			.resolve("dragonminez").resolve("missoes").resolve(ARQUIVO);
	}

	public static String carregar() {
		try {
			Path caminho = arquivo();
			// On first run the jar default is copied out so there is a file to edit. If the jar
			// lacks it, the call returns an error code and leaves the current snapshot alone.
			if (!Files.exists(caminho)) {
				Files.createDirectories(caminho.getParent());
				try (InputStream in = CenasRofConfig.class.getResourceAsStream(RECURSO)) {
					if (in == null) return "padrao_ausente_no_jar";
					Files.copy(in, caminho);
				}
			}
			JsonElement e;
			try (Reader r = Files.newBufferedReader(caminho, StandardCharsets.UTF_8)) {
				e = JsonParser.parseReader(r);
			}
			// Every failure path returns before this assignment, so the earlier snapshot survives
			// any bad file.
			if (e == null || !e.isJsonObject()) return "nao_e_objeto";
			atual = ler(e.getAsJsonObject());
			return "";
		} catch (Throwable t) { return String.valueOf(t.getMessage()); }
	}

	static Valores ler(JsonObject r) {
		// A missing or non-object section becomes an empty object, so every lookup in it falls
		// back to its default.
		JsonObject pular = obj(r, "pular"), ve = obj(r, "quem_ve_de_fora");
		return new Valores(
			bool(r, "ativa", true),
			(int) num(pular, "apos_ms", 1500, 0, 20_000),
			bool(pular, "segunda_vez_sozinho", true),
			num(pular, "maioria", 0.5, 0, 1),
			(int) num(r, "espera_outra_cena_s", 30, 0, 90),
			(int) num(r, "protecao_depois_ticks", 40, 0, 200),
			bool(ve, "visao", true),
			num(ve, "alcance", 64, 0, 128),
			bool(r, "proximo_objetivo", true),
			obj(r, "cenas"));
	}

	private static JsonObject obj(JsonObject r, String c) {
		return r.has(c) && r.get(c).isJsonObject() ? r.getAsJsonObject(c) : new JsonObject();
	}

	private static boolean bool(JsonObject r, String c, boolean fb) {
		try { return r.has(c) ? r.get(c).getAsBoolean() : fb; } catch (RuntimeException e) { return fb; }
	}

	/** Le um numero preso entre min e max; invalido ou nao finito volta para o padrao. */
	private static double num(JsonObject r, String c, double fb, double min, double max) {
		double v = fb;
		try { if (r.has(c)) v = r.get(c).getAsDouble(); } catch (RuntimeException e) { v = fb; }
		// A NaN or infinite value returns the fallback. Anything else is clamped, so an "alcance"
		// of 500 becomes 128 and a "maioria" of -0.2 becomes 0.
		if (!Double.isFinite(v)) return fb;
		return Math.max(min, Math.min(max, v));
	}
}
