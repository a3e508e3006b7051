package com.dragonminez.champions.mundo.legado;

import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.AtributosIniciais;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/**
 * Único ponto que responde "quanto nasce cada atributo do renascimento legado": os overrides da
 * config e, se configurado, o Skript de atributos iniciais. Sem leitura ou Skript sem os seis
 * {@code setStat}, usa o padrão.
 *
 * <p>O resultado fica em cache e é recalculado quando o arquivo, sua data de modificação ou os
 * overrides mudam, sem reiniciar o servidor.
 */
public final class LegadoIniciais {

	private static Path ultimoArquivo;
	private static long ultimaData = Long.MIN_VALUE;
	private static Map<String, String> ultimoOverride;
	private static AtributosIniciais.Resolvido cache;

	private LegadoIniciais() {}

	public static synchronized AtributosIniciais.Resolvido resolver(MinecraftServer server, MundoConfig.Legado cfg) {
		Path arquivo = arquivo(server, cfg);
		// Long.MIN_VALUE marks "no readable file" and is part of the cache key.
		long data = Long.MIN_VALUE;
		try {
			if (arquivo != null && Files.isRegularFile(arquivo))
				data = Files.getLastModifiedTime(arquivo).toMillis();
		} catch (Exception ignored) {}
		// The snapshot lets later edits to the config map change the key. Map.copyOf throws on a
		// null key or value.
		Map<String, String> override = cfg.atributosIniciais == null ? Map.of() : Map.copyOf(cfg.atributosIniciais);
		// The cached result is reused only if path, modification time and overrides all match.
		if (cache != null && Objects.equals(arquivo, ultimoArquivo) && data == ultimaData
				&& override.equals(ultimoOverride))
			return cache;

		// texto stays null when there is no file or the read fails. AtributosIniciais.resolver
		// then works from overrides alone.
		String texto = null;
		if (data != Long.MIN_VALUE) {
			try {
				texto = Files.readString(arquivo, StandardCharsets.UTF_8);
			} catch (Exception e) {
				MundoServico.LOG.warn("[Legado] não li {}: {}", arquivo, e.toString());
			}
		}
		AtributosIniciais.Resolvido r = AtributosIniciais.resolver(override, texto);
		if (r.fonte().equals("padrao")) {
			MundoServico.LOG.warn("[Legado] atributos iniciais: Skript {} ausente ou sem os 6 setStat; usando {} em cada",
					arquivo, "990");
		} else {
			MundoServico.LOG.info("[Legado] atributos iniciais ({}): {}", r.fonte(), r.valores());
		}
		// The default result is cached too, so a missing or unreadable file is not retried until
		// the path, date or overrides change.
		ultimoArquivo = arquivo;
		ultimaData = data;
		ultimoOverride = override;
		cache = r;
		return r;
	}

	/** Valor inicial do atributo (sigla curta). */
	public static BigInteger valor(MinecraftServer server, MundoConfig.Legado cfg, String atributoCurto) {
		// Throws if the sigla has no value or the value is not a whole number.
		return new BigInteger(resolver(server, cfg).valores().get(atributoCurto));
	}

	private static Path arquivo(MinecraftServer server, MundoConfig.Legado cfg) {
		if (cfg.atributosIniciaisSkript == null || cfg.atributosIniciaisSkript.isBlank()) return null;
		Path configurado = Path.of(cfg.atributosIniciaisSkript);
		// Caminho relativo é resolvido a partir do diretório do servidor.
		if (configurado.isAbsolute() || server == null) return configurado;
		return server.m_6237_().toPath().resolve(configurado).normalize();
	}
}
