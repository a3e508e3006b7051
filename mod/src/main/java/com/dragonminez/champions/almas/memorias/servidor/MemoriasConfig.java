/*
 * Holds the memory system's settings: an on/off flag, a per-hour cap for each objective type, and
 * the fragment and bond rewards per memory. ler re-reads the file through AlmasConfigArquivo, with
 * the serialized defaults passed in, and checks every range. Only if every check passes does it
 * copy both rewards into MemoriasMotor's static fields and return the new config; any failure
 * returns the previous one. carregar creates the file from defaults when absent, or parses it
 * without range checks.
 */
package com.dragonminez.champions.almas.memorias.servidor;

import com.dragonminez.champions.almas.memorias.comum.MemoriaDef;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * almas_memorias.json: liga o sistema, o teto por hora de cada tipo de objetivo e
 * o prêmio de cada memória.
 */
public final class MemoriasConfig {

	public boolean ligado = true;
	public Map<String, Integer> tetoPorHora = padroes();

	static Map<String, Integer> padroes() {
		Map<String, Integer> m = new LinkedHashMap<>();
		m.put("abates", 150);
		m.put("chamados", 60);
		m.put("chamado_chefes", 30);
		m.put("contras", 30);
		m.put("suspiros", 12);
		m.put("esquivas", 120);
		m.put("bloqueios", 120);
		m.put("treinos", 6);
		return m;
	}

	/** Teto por hora do tipo; sem valor no arquivo, o padrão. Nunca negativo. */
	public int teto(MemoriaDef.Tipo t) {
		Integer v = tetoPorHora == null ? null : tetoPorHora.get(t.id());
		// A null map or a missing key falls back to padroes(), e.g. no "treinos" gives 6; PROVA
		// has no default and gets 0, so it never passes the cap.
		if (v == null) v = padroes().getOrDefault(t.id(), 0);
		// Clamps values that reach here unchecked, e.g. via carregar.
		return Math.max(0, v);
	}

	private static final Gson GSON = new GsonBuilder()
			.setPrettyPrinting().disableHtmlEscaping().create();

	/** Fragmentos pagos por memória coletada. */
	public int fragmentosPorMemoria = 40;

	/** Vínculo que vai à alma principal por memória paga. */
	public long vinculoPorMemoria = 120;

	/** Relê o arquivo, valida as faixas e aplica os prêmios ao motor; em erro mantém
	 * a config anterior. */
	public static MemoriasConfig ler(Path arquivo, List<String> relatorio,
									 MemoriasConfig anterior) {
		try {
			com.dragonminez.champions.almas.comum.AlmasConfigArquivo.Leitura leitura =
					com.dragonminez.champions.almas.comum.AlmasConfigArquivo.ler(
							arquivo, GSON.toJsonTree(new MemoriasConfig()).getAsJsonObject());
			if (!leitura.acrescentadas().isEmpty()) relatorio.add(
					"almas_memorias.json: acrescentei " + leitura.acrescentadas());
			MemoriasConfig c = GSON.fromJson(leitura.json(), MemoriasConfig.class);
			if (c.fragmentosPorMemoria < 0 || c.fragmentosPorMemoria > 10_000)
				throw new IllegalArgumentException("fragmentosPorMemoria = "
						+ c.fragmentosPorMemoria + ", faixa 0 a 10000");
			if (c.vinculoPorMemoria < 0 || c.vinculoPorMemoria > 1_000_000)
				throw new IllegalArgumentException("vinculoPorMemoria = "
						+ c.vinculoPorMemoria + ", faixa 0 a 1000000");
			// A null map is accepted, since teto() then uses the defaults; a null entry value is
			// rejected.
			if (c.tetoPorHora != null) for (var e : c.tetoPorHora.entrySet()) {
				if (e.getValue() == null || e.getValue() < 0 || e.getValue() > 100_000)
					throw new IllegalArgumentException("tetoPorHora." + e.getKey()
							+ " = " + e.getValue() + ", faixa 0 a 100000");
			}
			// Done last, so a rejected file leaves the motor's rewards untouched; values of 0 or
			// more override each definition's own reward.
			MemoriasMotor.premioFragmentos = c.fragmentosPorMemoria;
			MemoriasMotor.premioVinculo = c.vinculoPorMemoria;
			relatorio.add("almas_memorias.json: ok");
			return c;
		} catch (IOException | RuntimeException falha) {
			relatorio.add("ERRO almas_memorias.json: recusado, valores anteriores"
					+ " mantidos: " + com.dragonminez.champions.almas.comum.AlmasConfigArquivo
					.motivo(falha));
			return anterior;
		}
	}

	public static MemoriasConfig carregar(Path arquivo) {
		try {
			// A missing file is written with defaults. This path neither validates nor updates
			// MemoriasMotor.
			if (!Files.isRegularFile(arquivo)) {
				Files.createDirectories(arquivo.getParent());
				Files.writeString(arquivo, GSON.toJson(new MemoriasConfig()),
						java.nio.charset.StandardCharsets.UTF_8);
			} else {
				MemoriasConfig c = GSON.fromJson(Files.readString(arquivo,
						java.nio.charset.StandardCharsets.UTF_8), MemoriasConfig.class);
				// Gson yields null for empty content, which falls through to a fresh default
				// config.
				if (c != null) return c;
			}
		} catch (IOException | RuntimeException falha) {
			LogUtils.getLogger().warn("[Almas] almas_memorias.json: {}", falha.toString());
		}
		return new MemoriasConfig();
	}
}
