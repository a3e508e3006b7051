// Replacement for the core mod's API: the server side the game's boss engine calls out to (paying rewards, ends, the menu).
package com.dbchampions.core.server;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * When a server has started, the core hands the game's boss engine its callback (the game's
 * {@code BossesServico.configurar}, found by name, since the core is built without the game). The
 * callback pays a reward into the ledger by medal, as ./config/championscore/bosses.json says
 * (written with one TP per medal step when missing), once per reward key and only to an online
 * player; it logs each end; and it opens the core's boss menu for the named player.
 */
public final class BossesPonte {
	private static final Logger LOG = LogUtils.getLogger();
	private static final String SERVICO = "com.dragonminez.champions.bosses.servidor.BossesServico";
	private static final String CALLBACK = "com.dragonminez.champions.api.bosses.ChampionsBossesApi$Callback";
	private static final Set<String> PAGOS = new HashSet<>();

	private BossesPonte() {
	}

	public static Path arquivo() {
		return Paths.get("config", "championscore", "bosses.json");
	}

	private static JsonObject premios() {
		Path f = arquivo();
		try {
			if (!Files.isRegularFile(f)) {
				Files.createDirectories(f.getParent());
				Files.writeString(f, "{\n  \"premios\": {\"nenhuma\": {}, \"bronze\": {\"tp\": 1}, \"prata\": {\"tp\": 2}, \"ouro\": {\"tp\": 3}}\n}\n");
			}
			return JsonParser.parseString(Files.readString(f)).getAsJsonObject().getAsJsonObject("premios");
		} catch (java.io.IOException | RuntimeException falha) {
			LOG.error("[ChampionsCore] {}: {}", f, falha.toString());
			return null;
		}
	}

	static synchronized String pagar(String nome, String uuid, String chave, String medalha) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		UUID id;
		try {
			id = UUID.fromString(uuid);
		} catch (IllegalArgumentException | NullPointerException ruim) {
			return "uuid";
		}
		if (core == null || core.server().m_6846_().m_11259_(id) == null) return "offline";
		if (PAGOS.contains(chave)) return "ok";
		JsonObject premios = premios();
		if (premios == null) return "config";
		JsonObject premio = premios.getAsJsonObject(medalha);
		if (premio == null) return "medalha";
		for (Map.Entry<String, com.google.gson.JsonElement> e : premio.entrySet()) {
			ChampionsResourceBridgeApi.credit(id, e.getKey(), e.getValue().getAsLong());
		}
		PAGOS.add(chave);
		return "ok";
	}

	static void abrirMenu(String nome) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		ServerPlayer p = core == null ? null : core.server().m_6846_().m_11255_(nome);
		if (p == null) throw new IllegalStateException("offline");
		p.m_213846_(Component.m_237115_("championscore.menu.bosses"));
	}

	/** Hands the callback to the game's boss engine; false when the game has none. */
	public static boolean configurar() {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			Class<?> callback = Class.forName(CALLBACK, true, loader);
			Object proxy = Proxy.newProxyInstance(loader, new Class<?>[]{callback}, (self, m, a) -> switch (m.getName()) {
				case "pagar" -> pagar((String) a[0], (String) a[1], (String) a[2], (String) a[5]);
				case "fim" -> {
					LOG.info("[ChampionsCore] boss event {} ({} {} on {}) ended: {}", a[0], a[1], a[2], a[3],
							Boolean.TRUE.equals(a[4]) ? "victory" : "defeat");
					yield null;
				}
				case "abrirMenu" -> {
					abrirMenu((String) a[0]);
					yield null;
				}
				case "toString" -> "championscore bosses callback";
				case "hashCode" -> System.identityHashCode(self);
				case "equals" -> self == a[0];
				default -> null;
			});
			Class.forName(SERVICO, true, loader).getMethod("configurar", callback).invoke(null, proxy);
			return true;
		} catch (ReflectiveOperationException | LinkageError ausente) {
			return false;
		}
	}
}
