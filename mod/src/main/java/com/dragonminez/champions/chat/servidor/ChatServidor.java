/*
 * Keeps the server-wide chat flags and per-player chat modes, saves them in one JSON file and
 * pushes them to clients as ChatConfigS2C packets. flags() reads the file lazily into a volatile
 * cache, and ler() also replaces the MODOS and NOMES maps from the file, while gravar() writes the
 * given flags plus both maps back out. The change paths definir, recarregar and modo update the
 * cache or maps, save where they need to, and then resend the affected players' effective flags.
 * Each player also gets their flags on login. A player's effective flags are the global ones with
 * only novo overridden by their stored mode.
 */
package com.dragonminez.champions.chat.servidor;

import com.dragonminez.champions.chat.comum.ChatFlags;
import com.dragonminez.champions.chat.rede.ChatConfigS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChatServidor {

	private static final Logger LOG = LoggerFactory.getLogger("DMZ-Chat");
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * Null until the first flags() call or after definirArquivoParaTeste, and read without
	 * locking, so two first callers may both run ler().
	 */
	private static volatile ChatFlags atual;

	/**
	 * When loaded from the file this holds only "classico" or "novo"; modo() removes the entry for
	 * "padrao" instead of storing it.
	 */
	static final Map<UUID, String> MODOS = new ConcurrentHashMap<>();
	/**
	 * Last known display name per player, used in the saved file and in decisoes(), where a
	 * missing name falls back to the UUID text.
	 */
	static final Map<UUID, String> NOMES = new ConcurrentHashMap<>();

	static Path arquivoTeste;

	private ChatServidor() {
	}

	public static ChatFlags flagsPara(ServerPlayer jogador) {
		return flagsPara(jogador == null ? null : jogador.m_20148_());
	}

	static ChatFlags flagsPara(UUID id) {
		ChatFlags base = flags();
		String modoId = id == null ? null : MODOS.get(id);
		// Only novo is overridden: a stored "novo" gives true and any other stored mode, such as
		// "classico", gives false, while extras always come from the global flags. A null id or a
		// player with no entry gets the global flags unchanged.
		return modoId == null ? base : base.comNovo("novo".equals(modoId));
	}

	public static void modo(UUID id, String nome, String modo, String quem) {
		// Loads the file first because ler() clears and refills MODOS, so loading after the change
		// below would wipe it, and gravar(atual) needs a non-null atual.
		if (atual == null) {
			flags();
		}
		if ("padrao".equals(modo)) {
			MODOS.remove(id);
			NOMES.remove(id);
		} else {
			MODOS.put(id, modo);
			// A null name keeps whatever name was stored before.
			if (nome != null) {
				NOMES.put(id, nome);
			}
		}
		gravar(atual);
		registro(quem + " definiu o chat de " + nome + " (" + id + ") = " + modo);

		MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
		// Only the affected player is resent, and only if online; an offline player gets the new
		// flags at login.
		ServerPlayer p = srv == null ? null : srv.m_6846_().m_11259_(id);
		if (p != null) {
			NetworkHandler.sendToPlayer(ChatConfigS2C.de(flagsPara(p)), p);
		}
	}

	public static String modo(UUID id) {
		String m = MODOS.get(id);
		return m == null ? "padrao" : m;
	}

	public static String decisoes() {
		if (MODOS.isEmpty()) {
			return "nenhum";
		}
		StringBuilder texto = new StringBuilder();
		MODOS.forEach((id, m) -> texto.append(texto.length() == 0 ? "" : ", ")
				.append(NOMES.getOrDefault(id, id.toString())).append('=').append(m));
		return texto.toString();
	}

	public static void registro(String s) {
		LOG.info("[Chat] {}", s);
	}

	/**
	 * Resets the cache and both maps so the next flags() reads from p; passing null goes back to
	 * the config directory path.
	 */
	static void definirArquivoParaTeste(Path p) {
		arquivoTeste = p;
		atual = null;
		MODOS.clear();
		NOMES.clear();
	}

	static Path arquivo() {
		return arquivoTeste != null ? arquivoTeste
				: FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("chat.json");
	}

	public static ChatFlags flags() {
		ChatFlags f = atual;
		if (f == null) {
			f = ler();
			atual = f;
		}
		return f;
	}

	public static ChatFlags recarregar() {
		// Re-reading replaces every per-player mode with the file's contents; nothing is written
		// back.
		atual = ler();
		enviarTodos();
		return atual;
	}

	public static ChatFlags definir(ChatFlags novo) {
		atual = novo;
		gravar(novo);
		enviarTodos();
		return novo;
	}

	static ChatFlags ler() {
		Path p = arquivo();
		try {
			// A missing file is created with the default flags and the modes currently in memory,
			// and those maps are left untouched.
			if (!Files.isRegularFile(p)) {
				gravar(ChatFlags.PADRAO);
				return ChatFlags.PADRAO;
			}
			JsonObject raiz = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
			// Gson returns null for an empty file; the defaults are used and the maps keep their
			// contents.
			if (raiz == null) {
				return ChatFlags.PADRAO;
			}
			// A missing novo key means true; a non-boolean value throws and lands in the catch
			// below.
			boolean novo = !raiz.has("novo") || raiz.get("novo").getAsBoolean();
			// Each CHAVES key present in extras sets or clears its own bit in this default, and
			// absent keys keep the default bit, so an empty extras object yields exactly this
			// value.
			int extras = 489;
			if (raiz.has("extras") && raiz.get("extras").isJsonObject()) {
				JsonObject extrasJson = raiz.getAsJsonObject("extras");
				for (Map.Entry<String, Integer> chave : ChatFlags.CHAVES.entrySet()) {
					if (!extrasJson.has(chave.getKey())) {
						continue;
					}
					extras = extrasJson.get(chave.getKey()).getAsBoolean()
							? (extras | chave.getValue())
							: (extras & ~chave.getValue());
				}
			}
			MODOS.clear();
			NOMES.clear();
			if (raiz.has("jogadores") && raiz.get("jogadores").isJsonObject()) {
				for (Map.Entry<String, JsonElement> entrada : raiz.getAsJsonObject("jogadores").entrySet()) {
					try {
						JsonObject dados = entrada.getValue().getAsJsonObject();
						String m = dados.get("modo").getAsString();
						// Only these two modes are kept; "padrao" or unknown modes are dropped,
						// which leaves that player on the global flags.
						if (!"classico".equals(m) && !"novo".equals(m)) {
							continue;
						}
						UUID id = UUID.fromString(entrada.getKey());
						MODOS.put(id, m);
						if (dados.has("nome")) {
							NOMES.put(id, dados.get("nome").getAsString());
						}
					} catch (RuntimeException err) {
						// uma entrada ruim não derruba as outras
					}
				}
			}
			return new ChatFlags(novo, extras);
		} catch (Exception ex) {
			LOG.warn("[Chat] chat.json inválido ({}): usando o padrão", ex.toString());
			return ChatFlags.PADRAO;
		}
	}

	static void gravar(ChatFlags f) {
		try {
			JsonObject raiz = new JsonObject();
			raiz.addProperty("_leia",
					"Chat novo do DMZ Champions (1.4). novo=false: todos usam o chat do Minecraft."
							+ " Mude aqui e use /chatadm recarregar, ou /chatadm extra <nome> on|off.");
			raiz.addProperty("novo", f.novo());

			JsonObject extrasJson = new JsonObject();
			for (Map.Entry<String, Integer> chave : ChatFlags.CHAVES.entrySet()) {
				// Every CHAVES key is written as a boolean taken from its bit, so bits outside
				// CHAVES are not saved and come back from the default value on the next read.
				extrasJson.addProperty(chave.getKey(), (f.extras() & chave.getValue()) != 0);
			}
			raiz.add("extras", extrasJson);

			JsonObject jogadores = new JsonObject();
			for (Map.Entry<UUID, String> m : MODOS.entrySet()) {
				JsonObject dados = new JsonObject();
				dados.addProperty("modo", m.getValue());
				String nomeJogador = NOMES.get(m.getKey());
				if (nomeJogador != null) {
					dados.addProperty("nome", nomeJogador);
				}
				jogadores.add(m.getKey().toString(), dados);
			}
			raiz.add("jogadores", jogadores);

			Path p = arquivo();
			// Creates the config subdirectory on the first save; any I/O failure is only logged,
			// so callers carry on with the in-memory state.
			Files.createDirectories(p.getParent());
			Files.writeString(p, GSON.toJson(raiz), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			LOG.warn("[Chat] não consegui gravar chat.json: {}", ex.toString());
		}
	}

	static void enviarTodos() {
		try {
			MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
			if (srv != null) {
				for (ServerPlayer p : srv.m_6846_().m_11314_()) {
					NetworkHandler.sendToPlayer(ChatConfigS2C.de(flagsPara(p)), p);
				}
			}
		} catch (RuntimeException ex) {
			LOG.debug("[Chat] envio adiado: {}", ex.toString());
		}
	}

	@SubscribeEvent
	public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
		if (evento.getEntity() instanceof ServerPlayer jogador) {
			NetworkHandler.sendToPlayer(ChatConfigS2C.de(flagsPara(jogador)), jogador);
		}
	}
}
