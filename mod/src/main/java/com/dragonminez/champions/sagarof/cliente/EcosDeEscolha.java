/*
 * Keeps a client-side map from a quest and line number to a chosen option, replaced as a whole
 * from a JSON body and cleared on logout. chave reads that map to swap a base key for a variant
 * key, but only when the caller's predicate accepts the variant.
 */
package com.dragonminez.champions.sagarof.cliente;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

public final class EcosDeEscolha {

	private static final int MAX = 256;
	private static final Map<String, String> ECOS = new ConcurrentHashMap<>();

	private EcosDeEscolha() {
	}

	/**
	 * Returns false and leaves ECOS untouched when the body lacks an "ecos" array. Otherwise it
	 * builds the full replacement before touching ECOS. It skips non-objects, entries past 256,
	 * missing or mistyped fields, and values failing the quest prefix, option pattern or 1..3
	 * range.
	 */
	public static boolean receber(JsonObject corpo) {
		if (corpo == null || !corpo.has("ecos") || !corpo.get("ecos").isJsonArray()) {
			return false;
		}
		Map<String, String> novo = new HashMap<>();
		for (JsonElement item : corpo.getAsJsonArray("ecos")) {
			if (!item.isJsonObject() || novo.size() >= MAX) {
				continue;
			}
			try {
				JsonObject e = item.getAsJsonObject();
				String quest = e.get("quest").getAsString();
				String op = e.get("op").getAsString();
				int fala = e.get("fala").getAsInt();
				if (quest.startsWith("rof_saga:") && op.matches("[a-z0-9_]{1,32}") && fala >= 1 && fala <= 3) {
					// Key is quest, a bar, then the line, so quest "rof_saga:a" with fala 2 is
					// stored under "rof_saga:a|2".
					novo.put(quest + "|" + fala, op);
				}
			} catch (RuntimeException ignored) {
			}
		}
		ECOS.clear();
		ECOS.putAll(novo);
		return true;
	}

	/**
	 * Example: base "k" with stored option "calma" yields "k.se.calma" only if existe accepts it.
	 * A null quest, empty map, missing entry or null predicate all return base.
	 */
	public static String chave(String quest, int fala, String base, Predicate<String> existe) {
		if (quest == null || ECOS.isEmpty()) {
			return base;
		}
		String op = ECOS.get(quest + "|" + fala);
		if (op == null) {
			return base;
		}
		String se = base + ".se." + op;
		return existe != null && existe.test(se) ? se : base;
	}

	public static void limpar() {
		ECOS.clear();
	}

	@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
	public static final class Saida {

		private Saida() {
		}

		@SubscribeEvent
		public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
			EcosDeEscolha.limpar();
		}
	}
}
