package com.dragonminez.champions.bosses.cliente;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Interruptores dos dois efeitos de som do evento: a transição de planeta no evento e o som
 * único na espera do universal.
 *
 * <p>Prioridade, mais alta primeiro:
 * <ol>
 *   <li>propriedade de sistema {@code dragonminez.champions.sons.transicaoNoEvento} /
 *       {@code dragonminez.champions.sons.esperaUnica} ({@code true}/{@code false}, sem
 *       distinção de maiúsculas);</li>
 *   <li>o campo booleano do arquivo {@code <config>/dragonminez/sons_evento.json};</li>
 *   <li>padrão {@code false}.</li>
 * </ol>
 *
 * <p>Os valores são relidos no máximo a cada {@link #RELE_MS} ms, então uma alteração vale sem
 * reiniciar.
 */
public final class SonsEventoConfig {

	/** JSON opcional em {@code <config>/dragonminez} que, se presente com um dos campos, sobrepõe o padrão. */
	public static final String ARQUIVO = "sons_evento.json";
	/** Campo do arquivo: transição de planeta no evento. */
	public static final String CHAVE_TRANSICAO = "transicaoPlanetaNoEvento";
	/** Campo do arquivo: som único na espera do universal. */
	public static final String CHAVE_ESPERA = "somUnicoNaEsperaDoUniversal";
	/**
	 * Propriedades de sistema de override, de maior precedência que o JSON. Ex.:
	 * {@code -Ddragonminez.champions.sons.transicaoNoEvento=false}.
	 */
	public static final String PROP_TRANSICAO = "dragonminez.champions.sons.transicaoNoEvento";
	public static final String PROP_ESPERA = "dragonminez.champions.sons.esperaUnica";

	/** Padrão: desligado. */
	public static final boolean PADRAO = false;

	/** Releitura (ms) do JSON/property para não tocar o disco/property a cada frame. */
	static final long RELE_MS = 3000L;

	private SonsEventoConfig() {}

	private static volatile boolean transicao = PADRAO;
	private static volatile boolean espera = PADRAO;
	/**
	 * Long.MIN_VALUE means "never read", so the first call always reads, whatever nanoTime
	 * returns.
	 */
	private static volatile long lidoEm = Long.MIN_VALUE;

	/** Efeito da transição de planeta no evento. */
	public static boolean transicaoNoEvento() { atualizar(); return transicao; }

	/** Efeito do som único na espera do universal. */
	public static boolean somUnicoNaEspera() { atualizar(); return espera; }

	private static void atualizar() {
		// nanoTime is monotonic, so changing the wall clock neither skips nor forces a reload.
		long agoraMs = System.nanoTime() / 1_000_000L;
		if (lidoEm != Long.MIN_VALUE && agoraMs - lidoEm < RELE_MS) return;
		// The time is stored before reading, so a slow or failing read still waits RELE_MS before
		// the next try. There is no lock, so concurrent callers may both read once.
		lidoEm = agoraMs;
		String conteudo = null;
		try {
			Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
			if (Files.isRegularFile(path)) {
				conteudo = Files.readString(path, StandardCharsets.UTF_8);
			}
		} catch (Exception | LinkageError ignored) {
			conteudo = null; // falha de leitura: valor = padrão
		}
		// padrão -> JSON -> property (maior precedência)
		transicao = resolver(System.getProperty(PROP_TRANSICAO), conteudo, CHAVE_TRANSICAO);
		espera = resolver(System.getProperty(PROP_ESPERA), conteudo, CHAVE_ESPERA);
	}

	/**
	 * Resolução da precedência (property > JSON > PADRAO): property "true"/"false"
	 * (case-insensitive) vence; qualquer outro valor (ausente, nulo, lixo) cai para o JSON; sem
	 * campo no JSON o resultado é o PADRAO.
	 */
	static boolean resolver(String propriedade, String conteudo, String chave) {
		if (propriedade != null) {
			// Trimmed and case-insensitive, so " TRUE " counts. "1" or "yes" falls through to the
			// JSON.
			String p = propriedade.trim();
			if (p.equalsIgnoreCase("true")) return true;
			if (p.equalsIgnoreCase("false")) return false;
		}
		return lerCampo(conteudo, chave);
	}

	/** Lê um campo booleano, devolvendo o padrão em qualquer falha (ausente, nulo, lixo, tipo errado). */
	static boolean lerCampo(String conteudo, String chave) {
		if (conteudo == null || conteudo.isBlank()) return PADRAO;
		try {
			JsonElement raiz = JsonParser.parseString(conteudo);
			if (raiz == null || !raiz.isJsonObject()) return PADRAO;
			JsonElement campo = raiz.getAsJsonObject().get(chave);
			// Only a JSON boolean counts. The string "true" or the number 1 gives PADRAO.
			return (campo != null && campo.isJsonPrimitive() && campo.getAsJsonPrimitive().isBoolean())
					? campo.getAsBoolean() : PADRAO;
		} catch (RuntimeException ignored) {
			return PADRAO;
		}
	}
}
