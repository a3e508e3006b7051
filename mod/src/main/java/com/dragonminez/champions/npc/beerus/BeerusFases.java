/*
 * Loads the Beerus phase settings from a JSON file in the config folder, writing a default file
 * first when none exists, and caches the result in a static field until recarregar clears it.
 * devePassarParaFase2 compares the cached health threshold with the entity's current phase and
 * health fraction, and avaliar applies the move to phase 2. Any read or parse failure yields a
 * fallback with no threshold, manual true and the built-in move lists, so phase 2 is then never
 * triggered automatically.
 */
package com.dragonminez.champions.npc.beerus;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public final class BeerusFases {

	/**
	 * Null until the first config() call or after recarregar; the next config() call then rereads
	 * the file.
	 */
	private static Config config;

	private BeerusFases() {}

	/**
	 * Boxed types so a missing threshold can be null, which turns off the automatic switch.
	 */
	public record Config(Float vidaParaFase2, Boolean manual, List<String> golpesFase1, List<String> golpesFase2) {}

	public static Config config() {
		if (config == null) config = ler();
		return config;
	}

	/**
	 * A fase 2 só dispara se o Beerus ainda não estiver nela, houver um limiar de vida configurado e a
	 * fração de vida estiver no limiar ou abaixo.
	 */
	public static boolean devePassarParaFase2(BeerusEntity e, float fracaoVida) {
		Config c = config();
		if (e.getFase() >= 2 || c.vidaParaFase2() == null) return false;
		// Inclusive check: with a threshold of 0.5, a fraction of 0.5 switches and 0.51 does not.
		return fracaoVida <= c.vidaParaFase2();
	}

	/** Passa o Beerus para a fase 2 quando a fração de vida atinge o limiar configurado. */
	public static void avaliar(BeerusEntity e, float fracaoVida) {
		if (devePassarParaFase2(e, fracaoVida)) e.setFase(2);
	}

	private static Config ler() {
		Path arq = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("npc").resolve("beerus.json");
		try {
			if (!Files.exists(arq)) {
				JsonObject json = new JsonObject();
				json.addProperty("_comentario", "Beerus: o gancho da fase 2 (decisão do dono). vidaParaFase2 = a fração de vida (0..1) que dispara a transição; null = nunca automático. golpesFase1/golpesFase2 = os clipes que a IA de combate pode usar em cada fase (só nomes de animação: o dano e a recarga ficam no sistema de combate).");
				json.add("vidaParaFase2", null);
				json.addProperty("manual", true);
				// serializeNulls keeps the null threshold in the written file, so the key is
				// visible for editing.
				Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
				json.add("golpesFase1", gson.toJsonTree(BeerusAnims.GOLPES_FASE1));
				// The default phase-2 list written here drops the first entry of FASE2.
				json.add("golpesFase2", gson.toJsonTree(BeerusAnims.FASE2.subList(1, BeerusAnims.FASE2.size())));
				Files.createDirectories(arq.getParent());
				Files.writeString(arq, gson.toJson(json), StandardCharsets.UTF_8);
			}
			JsonObject json = JsonParser.parseString(Files.readString(arq, StandardCharsets.UTF_8)).getAsJsonObject();
			// A missing key or a JSON null both give a null threshold.
			Float vida = json.has("vidaParaFase2") && !json.get("vidaParaFase2").isJsonNull()
					? json.get("vidaParaFase2").getAsFloat() : null;
			Boolean manual = json.has("manual") && !json.get("manual").isJsonNull() ? json.get("manual").getAsBoolean() : true;
			List<String> golpes1 = json.has("golpesFase1") ? new Gson().fromJson(json.get("golpesFase1"), List.class) : BeerusAnims.GOLPES_FASE1;
			List<String> golpes2 = json.has("golpesFase2") ? new Gson().fromJson(json.get("golpesFase2"), List.class) : BeerusAnims.FASE2;
			return new Config(vida, manual, golpes1, golpes2);
		} catch (Exception erro) {
			LogUtil.warn(Env.COMMON, "Beerus: config/dragonminez/npc/beerus.json ilegível, a fase 2 fica manual: {}", erro.toString());
			return new Config(null, true, BeerusAnims.GOLPES_FASE1, BeerusAnims.FASE2);
		}
	}

	/** Descarta a config em memória; o JSON é relido no próximo acesso. */
	public static void recarregar() { config = null; }
}
