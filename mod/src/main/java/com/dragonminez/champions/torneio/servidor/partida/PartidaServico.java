package com.dragonminez.champions.torneio.servidor.partida;

import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Lado servidor das partidas. Mantém o índice das partidas em curso (por id e por
 * jogador), avança cada uma no tique e expõe a API usada pelo resto do torneio.
 *
 * <p><b>Invariante: um jogador participa de no máximo UMA partida por vez.</b>
 * {@link #registrar} invalida uma partida cujos combatentes já estão noutra ou
 * aparecem repetidos no pedido.</p>
 *
 * <p>Concorrência: o estado é guardado em coleções concorrentes. O tique percorre uma
 * cópia defensiva, e cada partida é isolada por um try/catch.</p>
 */
@SuppressWarnings({"java:S6204", "java:S107"})
public final class PartidaServico {

	private PartidaServico() {}

	/** Lado de um confronto: quem dele entra na partida e a legenda mostrada no placar. */
	public record LadoPedido(List<UUID> jogadores, String nome) {}

	/** Parâmetros da disputa. */
	public record ConfigPartida(
			int melhorDe,
			int segundosRound,
			boolean ringOut,
			int curaEntreRoundsPercent,
			boolean formaBase,
			int presencaSegundos,
			long reconexaoMs) {}

	/** Tudo que é preciso pra montar uma partida do confronto {@link #confrontoId}. */
	public record PartidaPedido(
			int torneioId,
			String torneioNome,
			int confrontoId,
			int rodada,
			int totalRodadas,
			String tituloRodadaChave,
			String modeloArena,
			RegrasDeCombate regras,
			ConfigPartida config,
			LadoPedido a,
			LadoPedido b,
			long chamadaMs,
			byte formato,
			List<LadoPedido> lados,
			ConfigFfa ffa,
			boolean prioridadeBaixa) {

		public PartidaPedido {
			// Null becomes an empty list, and the copy keeps later changes to the caller's list
			// out of this request. conflito() reads these sides when the match is registered.
			lados = lados == null ? List.of() : List.copyOf(lados);
		}

		/** Sem prioridade baixa. */
		public PartidaPedido(
				int torneioId, String torneioNome, int confrontoId, int rodada, int totalRodadas,
				String tituloRodadaChave, String modeloArena, RegrasDeCombate regras, ConfigPartida config,
				LadoPedido a, LadoPedido b, long chamadaMs, byte formato, List<LadoPedido> lados,
				ConfigFfa ffa) {
			this(torneioId, torneioNome, confrontoId, rodada, totalRodadas, tituloRodadaChave,
					modeloArena, regras, config, a, b, chamadaMs, formato, lados, ffa, false);
		}

		/** Disputa sem lados extras: formato 0, sem lados e sem config FFA. */
		public PartidaPedido(
				int torneioId,
				String torneioNome,
				int confrontoId,
				int rodada,
				int totalRodadas,
				String tituloRodadaChave,
				String modeloArena,
				RegrasDeCombate regras,
				ConfigPartida config,
				LadoPedido a,
				LadoPedido b,
				long chamadaMs) {
			this(torneioId, torneioNome, confrontoId, rodada, totalRodadas, tituloRodadaChave,
					modeloArena, regras, config, a, b, chamadaMs,
					(byte) 0, List.of(), null);
		}
	}

	/**
	 * Configuração da disputa multi-time (FFA): pontuação por colocação, pontos por KO, modo de
	 * eliminação e a duração do pilar em segundos.
	 */
	public record ConfigFfa(
			List<Integer> pontosColocacao,
			int pontoPorKo,
			boolean ringOutElimina,
			int pilarSegundos) {

		/** Compacto: cópia defensiva de {@link #pontosColocacao} ({@code null} vira a tabela padrão). */
		public ConfigFfa {
			// Null gets the six-place table: 1st 10, 2nd 7, 3rd 5, 4th 3, 5th 2, 6th 1. A given
			// list is copied, so the caller cannot change it afterwards.
			pontosColocacao = pontosColocacao == null
					? List.of(10, 7, 5, 3, 2, 1) : List.copyOf(pontosColocacao);
		}
	}

	/** Colocação final de um jogador, com os KOs e pontos feitos nesta disputa. */
	public record Colocacao(UUID jogador, byte colocacao, byte kos, int pontos) {}

	/** Resultado de um único round jogado. */
	public record RoundResultado(byte vencedor, byte motivo, long duracaoMs) {}

	/** Resultado final da partida, entregue a quem a iniciou. */
	@SuppressWarnings("java:S107")
	public record PartidaResultado(
			UUID partidaId,
			int torneioId,
			int confrontoId,
			byte ladoVencedor,
			byte motivo,
			byte placarA,
			byte placarB,
			List<RoundResultado> rounds,
			List<Colocacao> colocacoes) {

		public PartidaResultado {
			// Null rounds or placements become empty lists, so consumers of the result never
			// null-check them.
			rounds = rounds == null ? List.of() : List.copyOf(rounds);
			colocacoes = colocacoes == null ? List.of() : List.copyOf(colocacoes);
		}

		/** Resultado sem colocações. */
		public PartidaResultado(
				UUID partidaId,
				int torneioId,
				int confrontoId,
				byte ladoVencedor,
				byte motivo,
				byte placarA,
				byte placarB,
				List<RoundResultado> rounds) {
			this(partidaId, torneioId, confrontoId, ladoVencedor, motivo, placarA, placarB, rounds, List.of());
		}
	}

	private static final Logger LOG = LogUtils.getLogger();

	private static final Map<UUID, Partida> PARTIDAS = new ConcurrentHashMap<>();
	private static final Map<UUID, UUID> POR_JOGADOR = new ConcurrentHashMap<>();
	// Espectadores: jogador → partida assistida. Combatentes ficam só em POR_JOGADOR.
	private static final Map<UUID, UUID> ESPECTADORES = new ConcurrentHashMap<>();
	// Teto global de espectadores por partida, em [0, 64]; aplicado à partida na hora de cada entrada.
	private static volatile int maxEspectadores = 16;
	/** Teto de espectadores POR partida, sobrepondo o global. Ausente = usa o global. */
	private static final Map<UUID, Integer> MAX_POR_PARTIDA = new ConcurrentHashMap<>();
	/** Porteiro opcional dos espectadores; sem porteiro, ninguém é recusado por ele. */
	private static volatile Porteiro porteiro;

	/** Decide se alguém ({@code jogador}) pode entrar como espectador do torneio {@code torneioId}. */
	public interface Porteiro {
		/** {@code null} = liberado; senão a chave de tradução do motivo da recusa. */
		String recusa(UUID jogador, int torneioId);
	}

	/**
	 * Cria a {@link Partida}, registra no índice e a começa. {@code aoFim} recebe o resultado.
	 */
	public static UUID iniciar(MinecraftServer server, PartidaPedido pedido, Consumer<PartidaResultado> aoFim) {
		Objects.requireNonNull(server, "servidor");
		Objects.requireNonNull(pedido, "pedido");
		Objects.requireNonNull(aoFim, "aoFim");
		UUID id = UUID.randomUUID();
		MundoServidor mundo = new MundoServidor(server, id, pedido);
		// The unregister callback is bound to this id, so the match can remove itself from every
		// index when it ends.
		Partida partida = new Partida(id, pedido, mundo, aoFim, () -> desregistrar(id));
		// O mundo passa a conhecer a partida antes do registro.
		mundo.ligar(partida);
		// The id is returned even when registrar invalidates the match for a conflict. The match
		// stays in PARTIDAS either way.
		registrar(partida);
		return id;
	}

	/**
	 * Cancela a partida {@code partidaId}. Sem essa partida, não faz nada; se o cancelamento
	 * falha, a partida sai do índice.
	 */
	public static void cancelar(UUID partidaId, String motivo) {
		Partida partida = partidaId == null ? null : PARTIDAS.get(partidaId);
		if (partida == null) {
			return;
		}
		try {
			// A null reason becomes an empty string.
			partida.cancelar(motivo == null ? "" : motivo);
		} catch (RuntimeException ex) {
			LOG.error("[Torneio/Partida] cancelar {} falhou", partidaId, ex);
			// A match whose cancel threw is dropped from the index anyway, so its players are not
			// held in POR_JOGADOR.
			desregistrar(partidaId);
		}
	}

	/**
	 * Despacha uma ação do cliente pra partida do jogador: ação 6 desiste, ação 5 pula a intro.
	 * Ignora partida de outro torneio e ações desconhecidas.
	 */
	public static void receberAcao(ServerPlayer jogador, TorneioAcaoC2S acao) {
		if (jogador == null || acao == null) {
			return;
		}
		Partida partida = partidaDoJogador(jogador.m_20148_());
		// A negative torneioId in the action skips the tournament check. && binds tighter than ||,
		// so only a non-negative id that differs is ignored.
		if (partida == null || acao.torneioId() >= 0 && acao.torneioId() != partida.torneioId()) {
			return;
		}
		if (acao.acao() == 6) {
			partida.desistir(jogador.m_20148_());
		} else if (acao.acao() == 5) {
			partida.pularIntro(jogador.m_20148_());
		}
	}

	/**
	 * O combatente {@code jogador} desiste da partida dele. Devolve {@code false} se ele não tem
	 * partida ou se a partida recusa a desistência.
	 */
	public static boolean desistir(UUID jogador) {
		Partida partida = partidaDoJogador(jogador);
		return partida != null && partida.desistir(jogador);
	}

	/**
	 * Anula a partida {@code partidaId} a pedido, liberando a arena. Devolve {@code false} se não
	 * há essa partida.
	 */
	public static boolean anular(UUID partidaId, String motivo) {
		Partida partida = partida(partidaId);
		if (partida == null) {
			return false;
		}
		LOG.info("[Torneio/Partida] {} anulada a pedido: {}", partidaId, motivo == null ? "" : motivo);
		// This releases the arena directly and does not go through cancelar(). Once the match
		// exists, it always returns true.
		partida.aoLiberarArena();
		return true;
	}

	// ------------------------------------------------------------------ //
	// Assistir — espectadores das lutas. Quem só olha não entra em POR_JOGADOR,
	// então o índice de combatentes e a invariante "1 partida por jogador" ficam intocados.
	// ------------------------------------------------------------------ //

	/**
	 * {@code jogador} entra como espectador da partida {@code partidaId}. Só entra se a partida
	 * está ativa e ele não é combatente. Avisa no chat o resultado da tentativa.
	 */
	public static boolean assistir(ServerPlayer jogador, UUID partidaId) {
		if (jogador == null) {
			return false;
		}
		// Recusa quem não pode sair agora.
		if (DragonCarrierGuard.recusarSaida(jogador)) {
			return false;
		}
		return assistir(jogador.m_20148_(), partidaId,
				(chave, args) -> avisar(jogador, chave, args));
	}

	/**
	 * Núcleo do assistir, sem ServerPlayer: valida a entrada e informa via {@code aviso} a chave
	 * da recusa ou a de entrada.
	 */
	static boolean assistir(UUID jogador, UUID partidaId, BiConsumer<String, Object[]> aviso) {
		Partida partida = partida(partidaId);
		// Combatants are refused, so a player never appears in both POR_JOGADOR and ESPECTADORES.
		if (jogador == null || partida == null || !partida.ativa()
				|| POR_JOGADOR.containsKey(jogador)) {
			aviso.accept("torneio.partida.assistir.indisponivel", new Object[0]);
			return false;
		}
		// O porteiro, se houver, pode recusar a entrada.
		Porteiro guardiao = porteiro;
		String recusa = guardiao == null ? null : guardiao.recusa(jogador, partida.torneioId());
		if (recusa != null) {
			aviso.accept(recusa, new Object[0]);
			return false;
		}
		// Já assiste outra luta? Sai dela antes.
		UUID atual = ESPECTADORES.get(jogador);
		// Watching a different match means leaving it first. Re-entering the same match skips this
		// and asks the match again.
		if (atual != null && !atual.equals(partidaId)) {
			sairAssistir(jogador);
		}
		// Aplica o teto vigente a esta partida, resolvido na hora de entrar.
		partida.definirMaxEspectadores(MAX_POR_PARTIDA.getOrDefault(partidaId, maxEspectadores));
		String motivoRecusa = partida.assistir(jogador);
		if (motivoRecusa != null) {
			aviso.accept(motivoRecusa, new Object[0]);
			return false;
		}
		// The index is written only after the match accepted the spectator.
		ESPECTADORES.put(jogador, partidaId);
		aviso.accept("torneio.partida.assistir.entrou",
				new Object[] { partida.pedidoOriginal().confrontoId() });
		return true;
	}

	/** {@code jogador} sai do modo assistir. No-op se não assiste. */
	public static void sairAssistir(ServerPlayer jogador) {
		if (jogador != null) {
			sairAssistir(jogador.m_20148_());
		}
	}

	/** Núcleo do sair do assistir, sem ServerPlayer. */
	static void sairAssistir(UUID jogador) {
		// The entry is removed first. If there was none, partida(null) yields null and nothing
		// else happens.
		UUID partidaId = jogador == null ? null : ESPECTADORES.remove(jogador);
		Partida partida = partida(partidaId);
		if (partida != null) {
			partida.sairAssistir(jogador);
		}
	}

	/**
	 * Qual partida {@code jogador} está assistindo, se alguma. Confere com a própria partida;
	 * se ela não o tem como espectador, a entrada do índice é descartada.
	 */
	public static Optional<UUID> assistindo(UUID jogador) {
		UUID partidaId = jogador == null ? null : ESPECTADORES.get(jogador);
		if (partidaId == null) {
			return Optional.empty();
		}
		Partida partida = partida(partidaId);
		if (partida != null && partida.temEspectador(jogador)) {
			return Optional.of(partidaId);
		}
		// The two-argument remove drops the entry only if it still points at this match, so a
		// concurrent move to another match is kept.
		ESPECTADORES.remove(jogador, partidaId); // entrada obsoleta: limpa e segue
		return Optional.empty();
	}

	/**
	 * Define o teto global de espectadores por partida. Clampa em {@code [0, 64]}; 0 fecha a
	 * entrada. Vale a partir da próxima entrada, também em partidas já abertas.
	 */
	public static void definirMaxEspectadores(int max) {
		// Examples: 100 becomes 64 and -5 becomes 0.
		maxEspectadores = Math.max(0, Math.min(64, max));
	}

	/** Instala (ou remove, com {@code null}) o porteiro dos espectadores. */
	public static void definirPorteiro(Porteiro novo) {
		porteiro = novo;
	}

	/**
	 * Entrada de espectador SEM mensagens: devolve a chave do motivo da recusa ou {@code null}
	 * se conseguiu entrar. Passa pelas mesmas verificações de {@link #assistir(ServerPlayer, UUID)}.
	 */
	public static String assistirSilencioso(ServerPlayer jogador, UUID partidaId) {
		if (jogador == null) {
			return "torneio.partida.assistir.indisponivel";
		}
		if (DragonCarrierGuard.recusarSaida(jogador)) {
			return "torneio.partida.assistir.indisponivel";
		}
		// This is a one-slot holder, because the lambda can only capture effectively final locals.
		String[] motivo = { null };
		boolean entrou = assistir(jogador.m_20148_(), partidaId,
				(chave, args) -> {
					// The success key is not a refusal, so only refusal keys are kept.
					if (!"torneio.partida.assistir.entrou".equals(chave)) {
						motivo[0] = chave;
					}
				});
		// A refusal that reported no key falls back to the generic "unavailable" key.
		return entrou ? null : motivo[0] == null ? "torneio.partida.assistir.indisponivel" : motivo[0];
	}

	/**
	 * Define o teto de espectadores <b>só desta partida</b>, sobrepondo o global.
	 * {@code max < 0} = sem teto; 0 = ninguém mais entra.
	 */
	public static void definirMaxEspectadores(UUID partidaId, int max) {
		if (partidaId == null) {
			return;
		}
		// A negative cap is stored as Integer.MAX_VALUE, and maxEspectadores(UUID) reports it as
		// -1. Per-match caps are not clamped to 64.
		MAX_POR_PARTIDA.put(partidaId, max < 0 ? Integer.MAX_VALUE : max);
	}

	/** Remove o teto por-partida (volta a herdar o global). */
	public static void limparMaxEspectadores(UUID partidaId) {
		if (partidaId != null) {
			MAX_POR_PARTIDA.remove(partidaId);
		}
	}

	/**
	 * O teto efetivo desta partida: o da partida se houver, senão o global.
	 * {@code -1} = sem teto.
	 */
	public static int maxEspectadores(UUID partidaId) {
		Integer override = partidaId == null ? null : MAX_POR_PARTIDA.get(partidaId);
		if (override != null) {
			return override == Integer.MAX_VALUE ? -1 : override;
		}
		return maxEspectadores;
	}

	/** Quantos estão assistindo {@code partidaId} agora (0 se não há essa partida). */
	public static int espectadores(UUID partidaId) {
		Partida partida = partida(partidaId);
		return partida == null ? 0 : partida.espectadores().size();
	}

	/**
	 * Instantâneo da partida em curso: a fase, o round corrente, o placar dos lados, o fim do
	 * round (só na fase 3, senão 0), o restante da pausa e o número de espectadores.
	 */
	@SuppressWarnings("java:S107")
	public record Resumo(byte fase, int round, int melhorDe, byte placarA, byte placarB, long fimMs,
			long pausaRestanteMs, int espectadores) {}

	/**
	 * Resume a partida {@code partidaId}. {@code Optional.empty()} se não há essa partida ou ela
	 * não está ativa.
	 */
	public static Optional<Resumo> resumo(UUID partidaId) {
		Partida partida = partida(partidaId);
		if (partida == null || !partida.ativa()) {
			return Optional.empty();
		}
		byte fase = partida.fase();
		long agora = System.currentTimeMillis();
		// A round end time is reported only in phase 3.
		long fim = fase == 3 ? partida.relogio().fimMs() : 0L;
		// Nas fases 5, 1 e 2 o relógio conta uma pausa; fora delas o restante fica 0.
		long pausaRestante = fase == 5 || fase == 1
				|| fase == 2 ? partida.relogio().restanteMs(agora) : 0L;
		// Rounds below 1 are shown as 1. The byte casts hold because the scoreboard caps best-of
		// at 9.
		return Optional.of(new Resumo(fase, Math.max(1, partida.roundAtual()),
				partida.placar().melhorDe(),
				(byte) partida.placar().vitorias(1), (byte) partida.placar().vitorias(2),
				fim, pausaRestante, partida.espectadores().size()));
	}

	// ------------------------------------------------------------------ //
	// Tempos — as esperas da partida, em milissegundos.
	// ------------------------------------------------------------------ //

	/**
	 * Os tempos da partida, todos em {@code ms}. Os de espera ficam em no mínimo 1000;
	 * {@code creditoKoMs} e {@code ffaDepoisDosPilaresMs} em no mínimo 0.
	 */
	public record Tempos(
			long esperaArenaMs,
			long morteSubitaMs,
			long creditoKoMs,
			long ffaTetoMs,
			long ffaDepoisDosPilaresMs) {

		/**
		 * Defaults: arena wait 2 min, sudden death 1 min, KO credit 10 s, FFA cap 15 min, 1 min
		 * after the pillars.
		 */
		public static final Tempos PADRAO = new Tempos(
				120_000L, 60_000L, 10_000L, 900_000L, 60_000L);

		/** Compacto: aplica os mínimos em qualquer construção. */
		public Tempos {
			// Example: 0 or a negative wait becomes 1000 ms, and a zero KO credit stays 0.
			esperaArenaMs = Math.max(1000L, esperaArenaMs);
			morteSubitaMs = Math.max(1000L, morteSubitaMs);
			creditoKoMs = Math.max(0L, creditoKoMs);
			ffaTetoMs = Math.max(1000L, ffaTetoMs);
			ffaDepoisDosPilaresMs = Math.max(0L, ffaDepoisDosPilaresMs);
		}
	}

	private static volatile Tempos tempos = Tempos.PADRAO;

	/** Instala os tempos ({@code null} cai nos defaults). */
	public static void definirTempos(Tempos novo) {
		tempos = novo == null ? Tempos.PADRAO : novo;
	}

	/** Os tempos vigentes. */
	public static Tempos tempos() {
		return tempos;
	}

	private static void avisar(ServerPlayer jogador, String chave, Object[] args) {
		try {
			MutableComponent prefixo = Component.m_237113_("[")
					.m_7220_(Component.m_237115_("torneio.partida.prefixo"))
					.m_130946_("] ")
					.m_130940_(ChatFormatting.GOLD);
			jogador.m_213846_(Component.m_237119_()
					.m_7220_(prefixo)
					.m_7220_(Component.m_237110_(chave, args)
							.m_130940_(ChatFormatting.YELLOW)));
		} catch (RuntimeException ex) {
			// A chat failure is logged and not rethrown, so the calling join or refusal still
			// completes.
			LOG.warn("[Torneio/Partida] aviso para {} falhou", jogador.m_36316_().getName(), ex);
		}
	}

	/** A partida em que {@code jogador} combate, se alguma. */
	public static Optional<UUID> partidaDe(UUID jogador) {
		return jogador == null ? Optional.empty() : Optional.ofNullable(POR_JOGADOR.get(jogador));
	}

	/** Quantas partidas registradas estão ativas. */
	public static int ativas() {
		int total = 0;
		for (Partida partida : PARTIDAS.values()) {
			if (partida.ativa()) {
				total++;
			}
		}
		return total;
	}

	// ------------------------------------------------------------------ //
	// Registro
	// ------------------------------------------------------------------ //

	// INVARIANTE "1 partida por jogador": se algum combatente do pedido já está numa partida
	// em curso ou aparece repetido, a partida é indexada mas invalidada — nunca sobrescreve o
	// dono existente nem põe o jogador em duas arenas.
	static void registrar(Partida partida) {
		String conflito = conflito(partida);
		// The match is indexed before invalidation, so an invalid match can still be found by id
		// and unregisters like any other.
		PARTIDAS.put(partida.id(), partida);
		if (conflito != null) {
			// On conflict POR_JOGADOR is left untouched, so the player's existing match keeps
			// ownership.
			partida.invalidar(conflito);
			return;
		}
		for (UUID jogador : partida.jogadores()) {
			// Quem estava assistindo e vira combatente deixa de assistir.
			if (ESPECTADORES.containsKey(jogador)) {
				// This runs before the POR_JOGADOR put, so the player is never indexed as both
				// spectator and combatant.
				sairAssistir(jogador);
			}
			POR_JOGADOR.put(jogador, partida.id());
		}
		// The match starts only after every combatant is indexed.
		partida.comecar();
	}

	/**
	 * Detecta jogadores repetidos no pedido ou já em partidas em curso. Devolve o motivo da
	 * invalidação, ou {@code null} se o pedido está limpo. Olha os lados extras e os lados a e b.
	 */
	private static String conflito(Partida partida) {
		PartidaPedido pedido = partida.pedidoOriginal();
		// Um jogador pode aparecer no máximo uma vez no pedido.
		Set<UUID> visto = new HashSet<>();
		// pedido.lados() is an immutable copy, so a mutable list is needed to append a and b. A
		// player in both an extra side and a/b counts as repeated.
		List<LadoPedido> lados = new ArrayList<>(pedido.lados());
		lados.add(pedido.a());
		lados.add(pedido.b());
		for (LadoPedido lado : lados) {
			if (lado == null || lado.jogadores() == null) {
				continue;
			}
			for (UUID jogador : lado.jogadores()) {
				if (jogador == null) {
					continue;
				}
				if (!visto.add(jogador)) {
					return "o jogador " + jogador + " está repetido no confronto";
				}
				// Repeats inside the request are reported before conflicts with other matches.
				if (POR_JOGADOR.containsKey(jogador)) {
					return "o jogador " + jogador + " já está em outra partida (" + POR_JOGADOR.get(jogador) + ")";
				}
			}
		}
		return null;
	}

	/** Remove uma partida, seus combatentes, espectadores e teto do índice. No-op se já foi removida. */
	static void desregistrar(UUID partidaId) {
		if (partidaId == null) {
			return;
		}
		PARTIDAS.remove(partidaId);
		// removeIf on the values view deletes the matching entries from the map itself.
		POR_JOGADOR.values().removeIf(partidaId::equals);
		// Only the index entries are dropped here. The match's own spectator list is not touched.
		ESPECTADORES.values().removeIf(partidaId::equals);
		MAX_POR_PARTIDA.remove(partidaId);
	}

	static Partida partidaDoJogador(UUID jogador) {
		UUID partidaId = jogador == null ? null : POR_JOGADOR.get(jogador);
		return partidaId == null ? null : PARTIDAS.get(partidaId);
	}

	static Partida partida(UUID partidaId) {
		return partidaId == null ? null : PARTIDAS.get(partidaId);
	}

	// ------------------------------------------------------------------ //
	// Tique e consultas
	// ------------------------------------------------------------------ //

	/**
	 * Avança todas as partidas um tique. Cada partida é isolada: se uma quebra, as outras seguem
	 * e ela é encerrada com {@code falhou()}; se nem isso der, sai do índice.
	 */
	static void tique() {
		// This skips the copy when there are no matches.
		if (PARTIDAS.isEmpty()) {
			return;
		}
		// Snapshot: a match that unregisters itself during tick() does not disturb the loop.
		// Matches registered during this tick start ticking on the next one.
		for (Partida partida : List.copyOf(PARTIDAS.values())) {
			try {
				partida.tick();
			} catch (RuntimeException ex) {
				LOG.error("[Torneio/Partida] {} falhou no tique", partida.id(), ex);
				try {
					// falhou() lets a broken match end through its normal path. Only if that also
					// throws is it forcibly removed.
					partida.falhou();
				} catch (RuntimeException fatal) {
					LOG.error("[Torneio/Partida] {} não conseguiu se encerrar; saindo do registro",
							partida.id(), fatal);
					desregistrar(partida.id());
				}
			}
		}
	}

	/** {@code true} se {@code jogador} está numa partida que o considera protegido. */
	static boolean protegido(UUID jogador) {
		Partida partida = partidaDoJogador(jogador);
		return partida != null && partida.protegido(jogador);
	}

	/** {@code true} se a partida de {@code a} considera {@code a} e {@code b} aliados. */
	static boolean aliados(UUID a, UUID b) {
		// Only a's match is consulted. If a is in no match, the answer is false even when b is.
		Partida partida = partidaDoJogador(a);
		return partida != null && partida.aliados(a, b);
	}

	/** Registra dano causado em {@code alvo} por {@code atacante} na partida do atacante. */
	static void dano(UUID atacante, UUID alvo, BigDecimal valor) {
		// Damage goes to the attacker's match. If the attacker is in none, it is dropped.
		Partida partida = partidaDoJogador(atacante);
		if (partida != null) {
			partida.danoCausado(atacante, alvo, valor);
		}
	}

	/** Roteia um login à partida de {@code jogador} (reconexão). */
	static void login(UUID jogador) {
		Partida partida = partidaDoJogador(jogador);
		if (partida != null) {
			partida.login(jogador);
		}
	}

	/** Cancela todas as partidas registradas; as que falham ao cancelar saem do índice. */
	static void cancelarTodas(String motivo) {
		for (Partida partida : List.copyOf(PARTIDAS.values())) {
			try {
				partida.cancelar(motivo);
			} catch (RuntimeException ex) {
				LOG.error("[Torneio/Partida] cancelar {} falhou", partida.id(), ex);
				desregistrar(partida.id());
			}
		}
	}

	/** Esvazia todos os índices sem encerrar as partidas. */
	static void esquecerTudo() {
		// Dropped matches are no longer ticked or reachable by id, player or spectator.
		PARTIDAS.clear();
		POR_JOGADOR.clear();
		ESPECTADORES.clear();
		MAX_POR_PARTIDA.clear();
	}
}
