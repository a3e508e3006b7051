/*
 * Loads the invocation scene settings from a JSON file in the config folder using Gson and keeps
 * them in a static cache that get() fills on first use. When the file is missing or cannot be
 * read, defaults are used and written back to disk. recarregar() clears the cache so the next
 * get() reads the file again.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Config da cena v2 (JSON próprio em {@code config/dragonminez/invocacao_v3.json}). {@link #recarregar()}
 * força a releitura no próximo {@link #get()}.
 */
public final class InvocacaoConfig {

	private InvocacaoConfig() {
	}

	public static final class Musica {
		/** Evento de som do tema. */
		public String evento = "dragonminez:invocacao_shenlong_tema";
		public double inicio = 0.0;
		public double edicaoDe = 23.388;
		public double edicaoPara = 53.704;
		public double lacoInicio = 81.494;
		public double lacoFim = 101.704;
		public double lacoCruza = 0.060;
		public double acordeFinal = 137.076;
		public double fimCruza = 0.1;
		public double fimFade = 2.8;
		public double fimEsperaMax = 2.6;
		/** Andamento e grade da trilha. */
		public double bpm = 95.0;
		public double grade = 0.652;
		/** Volumes do tema. */
		public float volume = 0.8f;
		public float volumeFora = 0.7f;
		public float volumeMenu = 0.50f;
		public float rampaMenu = 1.0f;
		/** Ducking do tema sob as vozes da invocação. */
		public float ducking = 0.62f;
		public float duckingEntra = 0.12f;
		public float duckingSai = 0.7f;
		/** Marcas na trilha (segundos). */
		public double marcaPilar = 8.231;
		public double marcaSaida = 23.388;
		public double marcaRacha = 32.60;
		public double marcaRevelacao = 38.546;
	}

	public static final class Efeitos {
		public boolean reduzido = false;
		public int tetoParticulas = 2300;
		public boolean escurecerMundo = true;        // escurece o mundo ao redor do altar (sem shaderpack)
		public boolean somOficialInicio = true;
	}

	public Musica musica = new Musica();
	public Efeitos efeitos = new Efeitos();

	/**
	 * Cached config; null means the file has not been read yet or was just invalidated.
	 */
	private static InvocacaoConfig atual;

	public static InvocacaoConfig get() {
		if (atual != null) return atual;
		Path p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("invocacao_v3.json");
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			// Parses only when the file exists; an empty file makes Gson return null, which falls
			// through to the defaults below.
			if (Files.exists(p)) atual = gson.fromJson(Files.readString(p, StandardCharsets.UTF_8), InvocacaoConfig.class);
		} catch (Exception falha) {
			LogUtil.warn(Env.CLIENT, "Invocação v2: config ileg\u00edvel ({}), usando os padr\u00f5es", falha.toString());
		}
		// Reached when the file is missing, unreadable or parsed to null; the defaults are saved
		// so the file exists next time, and a failed write is ignored, so the defaults still apply
		// for this session.
		if (atual == null) {
			atual = new InvocacaoConfig();
			try {
				Files.createDirectories(p.getParent());
				Files.writeString(p, gson.toJson(atual), StandardCharsets.UTF_8);
			} catch (Exception ignored) {
			}
		}
		// A section written as null in the JSON would leave the field null, so it is replaced with
		// defaults before callers dereference it.
		if (atual.musica == null) atual.musica = new Musica();
		if (atual.efeitos == null) atual.efeitos = new Efeitos();
		return atual;
	}

	/**
	 * Rereads nothing by itself; it only clears the cache.
	 */
	public static void recarregar() {
		atual = null;
	}
}
