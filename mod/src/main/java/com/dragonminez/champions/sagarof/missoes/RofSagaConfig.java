package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Holds the saga config in force. The fields are volatile so a swap made by carregar or definir is
 * seen by other threads.
 */
public final class RofSagaConfig {

	public static final String RECURSO = "/data/dragonminez/missoes/rof_saga.json";
	public static final int VERSAO = 3;

	private static volatile JsonObject atual;
	/** De onde a configuração vigente veio. */
	private static volatile String origem = "jar";
	private static volatile Path arquivo;

	private RofSagaConfig() {
	}

	/**
	 * A configuração VIGENTE. Usa o padrão do jar até {@link #carregar()} trocá-la pelo arquivo.
	 */
	public static JsonObject get() {
		JsonObject c = atual;
		// Lazy fallback to the jar default. Two threads may both build it, and the last write
		// wins.
		if (c == null) {
			c = padrao();
			atual = c;
		}
		return c;
	}

	/** O que o ARQUIVO diz de {@code ativa}. */
	public static boolean ativaNoArquivo() {
		// Reads the config in force, which is the jar default or a test config until carregar
		// succeeds.
		return ativa(get());
	}

	/**
	 * Se a saga roda: o arquivo diz {@code ativa} e a propriedade da JVM não a desligou.
	 */
	public static boolean ativa() {
		return ativaNoArquivo() && !Patamar2.desligadaNaJvm("dragonminez.champions.rof");
	}

	public static boolean ativa(JsonObject c) {
		try {
			// A missing key, a null config or any read failure yields false.
			return c != null && c.has("ativa") && c.get("ativa").getAsBoolean();
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static int versao(JsonObject c) {
		try {
			// A missing or unreadable versao yields 0, which conferir rejects.
			return c != null && c.has("versao") ? c.get("versao").getAsInt() : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** De onde a configuração VIGENTE veio: um caminho, ou {@code jar}/{@code teste}. */
	public static String origem() {
		return origem;
	}

	/** A configuração empacotada no jar; sem ela, uma desligada de versão 1. */
	public static JsonObject padrao() {
		try (InputStream in = RofSagaConfig.class.getResourceAsStream(RECURSO)) {
			if (in != null) {
				try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					JsonElement el = JsonParser.parseReader(r);
					if (el != null && el.isJsonObject()) return el.getAsJsonObject();
				}
			}
		} catch (Exception ignored) {
			// Padrão ausente é tratado abaixo.
		}
		JsonObject c = new JsonObject();
		c.addProperty("ativa", false);
		c.addProperty("versao", 1);
		return c;
	}

	/**
	 * Overrides the file path; null restores the default path under the config directory.
	 */
	public static void usarArquivo(Path temporario) {
		arquivo = temporario;
	}

	public static void definir(JsonObject c) {
		// A null argument resets to the jar default, and origem becomes "teste" in both cases.
		atual = (c == null) ? padrao() : c;
		origem = "teste";
	}

	static Path arquivo() {
		Path a = arquivo;
		if (a == null) a = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("missoes").resolve("rof_saga.json");
		return a;
	}

	/**
	 * Lê {@code config/dragonminez/missoes/rof_saga.json}, criando-o do padrão embutido se não existir.
	 * <p>
	 * Devolve o motivo da recusa (&quot;&quot; se carregou).
	 */
	public static String carregar() {
		// Every failure, including IO and parse errors, comes back as its message text. A null
		// message becomes "null".
		try {
			Path p = arquivo();
			// First run copies the jar default. If the resource is missing, only the directories
			// are created.
			if (!Files.exists(p)) {
				Files.createDirectories(p.getParent());
				try (InputStream in = RofSagaConfig.class.getResourceAsStream(RECURSO)) {
					if (in == null) return "padrao_ausente_no_jar";
					Files.copy(in, p);
				}
			}
			JsonObject c;
			try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
				JsonElement el = JsonParser.parseReader(r);
				if (el == null || !el.isJsonObject()) return "nao_e_objeto";
				c = el.getAsJsonObject();
			}
			String recusa = conferir(c);
			// Arquivo de versão antiga: o velho fica guardado ao lado e o padrão do jar entra no lugar.
			if (recusa.isEmpty() && versao(c) < VERSAO) c = trocarVersaoVelha(p, c);
			// A refusal leaves atual and origem unchanged.
			if (!recusa.isEmpty()) return recusa;
			atual = c;
			origem = p.toString();
			return "";
		} catch (Throwable t) {
			// Throwable, não Exception: a falha volta como motivo da recusa.
			return String.valueOf(t.getMessage());
		}
	}

	private static JsonObject trocarVersaoVelha(Path p, JsonObject velha) throws IOException {
		JsonObject novo = padrao();
		if (versao(novo) < VERSAO) return velha; // o próprio jar é velho feito ele: não há padrão a pôr no lugar
		// O `ativa` do arquivo velho é mantido; o resto vem do jar.
		novo.addProperty("ativa", ativa(velha));
		// The old file is kept beside the new one, for example rof_saga.json.v2, replacing any
		// earlier backup of the same version.
		Files.move(p, p.resolveSibling(p.getFileName() + ".v" + versao(velha)), StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(p, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(novo) + '\n', StandardCharsets.UTF_8);
		LogUtils.getLogger().warn("[sf6b rof_saga] {} era da versão {} (velha): guardado como .v{} e trocado pelo padrão do jar ({} missões)", p, versao(velha), versao(velha), 40);
		return novo;
	}

	/** Conferência de forma. Devolve o motivo da recusa, ou {@code ""} se a configuração serve. */
	public static String conferir(JsonObject c) {
		// ativa must be a real JSON boolean here. Optional sections are type-checked only when
		// present.
		if (c == null) return "vazio";
		if (!c.has("ativa") || !c.get("ativa").isJsonPrimitive() || !c.get("ativa").getAsJsonPrimitive().isBoolean()) return "sem_ativa";
		if (versao(c) < 1) return "versao_invalida";
		if (c.has("missoes") && !c.get("missoes").isJsonArray()) return "missoes_nao_e_lista";
		if (c.has("ritos") && !c.get("ritos").isJsonObject()) return "ritos_nao_e_objeto";
		if (c.has("secundarias") && !c.get("secundarias").isJsonArray()) return "secundarias_nao_e_lista";
		return "";
	}
}
