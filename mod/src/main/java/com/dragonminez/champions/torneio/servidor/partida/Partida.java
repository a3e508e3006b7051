/*
 * Runs one tournament match as a tick-driven state machine over Etapa: roll call and arena
 * booking, then rounds made of an intro scene, the fight and an interval, with pauses for
 * disconnects and a final FIM stage before cleanup. Every world effect goes through the
 * PartidaMundo instance, such as online checks, entering the arena, freezing, restoring, scenes
 * and HUD views. The caller drives it by calling tick and forwarding events such as entrou, saiu,
 * golpeLetal, danoCausado and login. Two-sided matches (duel or teams) score rounds in
 * PlacarPartida and settle draws with sudden death and damage totals. FFA plays a single round
 * where the order of eliminations sets the placements and the floor can shrink in steps. Scene
 * callbacks carry a generation number, so a stale LUTEM! after a pause or end does nothing.
 */
package com.dragonminez.champions.torneio.servidor.partida;

import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RestauroOpcoes;
import com.dragonminez.champions.torneio.comum.CaixaVista;
import com.dragonminez.champions.torneio.comum.LadoVista;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Uma partida em andamento: chamada, reserva da arena, rounds, pausas por
 * queda, reconexão com graça, espectadores, WO e o modo FFA.
 *
 * <p>O acesso ao mundo passa por {@link PartidaMundo}. O resultado sai por
 * {@code aoFim} no máximo uma vez, na limpeza.
 */
final class Partida {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Booking starts this long before the roll-call time: comecar books at once if it is already
     * inside the window, and tickChamada waits until agora reaches chamadaMs minus 30 000 ms.
     */
    static final long ANTECEDENCIA_RESERVA_MS = 30_000L;
    /**
     * After a SEM_VAGA answer, tentarReservar pushes proximaReservaMs this far ahead, so booking
     * is retried at most every 2 seconds.
     */
    static final long REPETIR_RESERVA_MS = 2_000L;
    static final long LIMITE_ARENA_MS = 120_000L;
    /**
     * Once every remaining fighter is present, round 1 is scheduled this far ahead; if anyone
     * drops before then, inicioMarcadoMs is cleared and the wait starts over when all are back.
     */
    static final long ESPERA_CHEGADA_MS = 2_000L;
    /**
     * Entry attempts wait this long after a fighter's last login (loginMs), both in the roll call
     * and when re-entering during a grace period.
     */
    static final long ESPERA_LOGIN_MS = 1_500L;
    /**
     * Retry interval for a failed or unavailable arena entry, stored per fighter in
     * proximaTentativaMs.
     */
    static final long REPETIR_ENTRADA_MS = 1_000L;
    /**
     * CARIMBO_MS plus PAUSA_ENTRE_ROUNDS_MS make the 5 000 ms wait used by intervalo before the
     * next round and by decidirPartida before cleanup; the pause value alone is also the delay
     * before a paused match resumes.
     */
    static final long CARIMBO_MS = 3_000L;
    static final long PAUSA_ENTRE_ROUNDS_MS = 2_000L;
    static final long MORTE_SUBITA_MS = 60_000L;
    /** Prazo de segurança da introdução: se o LUTEM! não chegar, luta-se. */
    static final long PRAZO_INTRO_MS = 30_000L;
    /** Prazo de segurança da contagem. */
    static final long PRAZO_CONTAGEM_MS = 12_000L;
    /**
     * Delay between a fighter being reported out of bounds and verificarLimites moving them back;
     * at zero the move happens on the next tick.
     */
    static final long VOLTA_LIMITES_MS = 0L;
    static final long ULTIMO_GOLPE_MS = 10_000L;
    static final long FFA_TETO_MS = 15 * 60_000L;
    static final long FFA_DEPOIS_DOS_PILARES_MS = 60_000L;
    /**
     * Starting spectator cap; definirMaxEspectadores replaces it, and assistir refuses new viewers
     * once the set reaches it.
     */
    static final int MAX_ESPECTADORES_PADRAO = 16;

    /**
     * COR_A and COR_B colour the two sides in the duel and team views; CORES is indexed by side
     * through cor for the FFA groups.
     */
    static final int COR_A = -1473444;
    static final int COR_B = -7024670;
    static final int[] CORES = {
        -1473444, -7024670, -7614084, -4617248,
        -864149, -2069653, -9709095, -877628
    };
    static final String CHAVE_MORTE_SUBITA = "torneio.partida.morte_subita";
    /**
     * Restore applied in limpar to every fighter still inside the arena and online, before they
     * are taken out.
     */
    static final RestauroOpcoes RESTAURO_FIM =
        new RestauroOpcoes(100, 100, false, true, true, true);
    /**
     * Used when the request carries no config; read in normalizar's argument order it is best of
     * 3, 180-second rounds, ring-out on, 100% heal between rounds, base form, 90 seconds of
     * presence and a 60 000 ms reconnect grace.
     */
    static final PartidaServico.ConfigPartida CONFIG_PADRAO =
        new PartidaServico.ConfigPartida(3, 180, true, 100, true, 90, 60_000L);
    /**
     * Used whenever the request has no FFA settings.
     */
    static final PartidaServico.ConfigFfa FFA_PADRAO =
        new PartidaServico.ConfigFfa(null, 1, true, 0);

    /**
     * Two-sided flow is CHAMADA, then INTRO, LUTA and INTERVALO for each round; CONTAGEM only
     * follows a pause that did not start in an interval, PAUSA can interrupt INTRO, CONTAGEM, LUTA
     * or INTERVALO, FIM waits for the cleanup tick and ENCERRADA is set only by limpar. FFA never
     * pauses, since every drop there is handled as a shortfall.
     */
    enum Etapa { CHAMADA, INTRO, CONTAGEM, LUTA, INTERVALO, PAUSA, FIM, ENCERRADA }

    /** Estado por lutador, indexado por {@link #porId}. */
    static final class Lutador {
        final UUID id;
        /**
         * 1-based side: in FFA the position in the request's side list (1 to 8), otherwise 1 for
         * side a and 2 for side b; it indexes danoTotal and ultimaQueda directly.
         */
        final byte lado;
        /** Posição do lutador dentro do lado. */
        final int indice;
        /**
         * Marcador para onde o lutador vai. Começa no nome padrão e pode ser
         * trocado pelo que a arena informar em {@link PartidaMundo#entradaPara}.
         */
        String entrada;
        /**
         * True once an entry succeeds or the world reports entrou or reconectou; cleared on every
         * drop or exit. Most checks also ask mundo.online, because this flag stays set after a
         * logout until verificarQuedas notices it.
         */
        boolean naArena;
        /**
         * Permanently out of the match: set only by sairDaPartida and never cleared, so the
         * fighter is skipped by side, presence and alive checks from then on.
         */
        boolean fora;
        /**
         * Inside a reconnect grace: set by desconectou, cleared by reconectou or when
         * sairDaPartida removes the fighter; a side whose fighters are all down or waiting here
         * counts as down in ladoAbatido.
         */
        boolean desconectado;
        /**
         * Only one grace per match: a second drop in play goes straight to elimination with reason
         * 4.
         */
        boolean graceUsada;
        long graceFimMs;
        /**
         * Starts far in the past, so loginMs + ESPERA_LOGIN_MS cannot overflow and a fighter who
         * never logs in during the match is not held back; login overwrites it with the current
         * time.
         */
        long loginMs = Long.MIN_VALUE / 4;
        /**
         * Earliest time for the next entry attempt; zeroed when a grace starts so the first
         * re-entry try is not delayed by an older retry.
         */
        long proximaTentativaMs;
        /**
         * Makes the failed-entry warning go out once per fighter, while the retries themselves
         * continue every REPETIR_ENTRADA_MS.
         */
        boolean avisouFalha;
        /** Quando o lutador saiu dos limites (0 = dentro). */
        long foraLimitesMs;
        /**
         * Damage dealt by this fighter in the current round, summed by danoCausado; it decides
         * time-outs through danoLado and orders FFA falls and time-outs.
         */
        BigDecimal danoRound = BigDecimal.ZERO;
        /**
         * Down for the rest of the round; in FFA, where there is a single round, it marks a
         * permanent elimination that vivosFfa excludes.
         */
        boolean abatido;
        /**
         * Request for moverCaidos to send the fighter to the spectator spot; consumed once, and
         * reset by novoRound.
         */
        boolean moverParaFora;
        /**
         * Set by danoCausado on the victim; creditarKo uses it to credit a KO when no killer is
         * given, provided the hit falls within the credit window.
         */
        UUID ultimoAtacante;
        long ultimoAtaqueMs;
        /**
         * KO count, raised only by creditarKo; clamped to 127 when written into a placement.
         */
        int kos;
        /** Ordem em que caiu no FFA (0 = não eliminado). */
        int eliminadoEm;
        /** O lutador não estava presente na chamada: não recebe pontos de colocação. */
        boolean ausente;

        /**
         * The entry marker name follows from side and index: FFA side 3 gets entrada.ffa.3, side a
         * index 0 gets entrada.a.1, side b index 1 gets entrada.b.2.
         */
        Lutador(UUID id, byte lado, int indice, boolean livreParaTodos) {
            this.id = id;
            this.lado = lado;
            this.indice = indice;
            this.entrada = livreParaTodos ? "entrada.ffa." + lado
                : "entrada." + (lado == 1 ? "a" : "b") + "." + (indice + 1);
        }

        /**
         * In the match and connected; abatido is checked separately, so a downed fighter is still
         * active.
         */
        boolean ativo() {
            return !fora && !desconectado;
        }

        /** Zera o que é por round (dano, abatido). */
        void novoRound() {
            // Also drops any pending spectator move and out-of-bounds mark, so a fighter placed at
            // the entry for the new round is not moved again by moverCaidos or verificarLimites.
            danoRound = BigDecimal.ZERO;
            abatido = false;
            moverParaFora = false;
            foraLimitesMs = 0;
        }
    }

    private final UUID id;
    private final PartidaServico.PartidaPedido pedido;
    /**
     * Clamped copy of the request config, see normalizar.
     */
    private final PartidaServico.ConfigPartida cfg;
    private final PartidaServico.ConfigFfa ffaCfg;
    /** 0 = duelo, 1 = equipes, 2 = FFA. */
    private final byte modo;
    /**
     * 2 in duel and team modes; in FFA the number of request sides kept, at most 8.
     */
    private final int nLados;
    private final PartidaMundo mundo;
    /**
     * Both handlers become no-ops when passed null, so later calls need no null checks.
     */
    private final Consumer<PartidaServico.PartidaResultado> aoFim;
    private final Runnable aoDesregistrar;

    /**
     * Fighters in request order: side a before side b, or the FFA sides in order; this order fixes
     * the order of warnings, views and entry attempts.
     */
    private final List<Lutador> lutadores = new ArrayList<>();
    /**
     * Also dedupes: adicionar skips a player already registered, so a player listed on both sides
     * fights only for the first one.
     */
    private final Map<UUID, Lutador> porId = new HashMap<>();
    /** Os jogadores de cada lado, na ordem dos lados. */
    private final List<List<UUID>> idsPorLado = new ArrayList<>();
    /**
     * Insertion-ordered set of non-fighters watching; only assistir adds to it, while
     * sairAssistir, verificarEspectadores and limpar remove.
     */
    private final Set<UUID> espectadores = new LinkedHashSet<>();
    private final PlacarPartida placar;
    /**
     * Round clock: prepared in iniciarRound, started by aoLutar, stopped on pause, round end and
     * match end.
     */
    private final RelogioRound relogio = new RelogioRound();
    /**
     * Rule chips shown in the view; the sudden-death list replaces them during a sudden-death
     * round.
     */
    private final List<RegraChip> chips;
    private final List<RegraChip> chipsMorteSubita;
    /**
     * Damage summed over all rounds, indexed by side with slot 0 unused; only desempateFinal reads
     * it, and only slots 1 and 2.
     */
    private final BigDecimal[] danoTotal; // por lado (desempate)
    /** Última queda do round por lado, para o carimbo e o placar (0 = sem queda). */
    private final byte[] ultimaQueda;

    /**
     * Current stage; event handlers re-check it after world calls, because a call made in between
     * may have ended or redirected the match.
     */
    private Etapa etapa = Etapa.CHAMADA;
    /**
     * Stage that was active when pausar ran; retomar uses it to skip the countdown when the pause
     * began in an interval.
     */
    private Etapa antesDaPausa = Etapa.LUTA;
    /**
     * Raised on every stage change that should invalidate a pending scene callback; intro and
     * countdown callbacks capture the value and aoLutar ignores them once it has moved on.
     */
    private int geracao;

    /**
     * reservada means the booking succeeded; pronta means the arena reported ready and every entry
     * marker was found, which is also when the floor is read.
     */
    private boolean reservada;
    private boolean pronta;
    private long proximaReservaMs;
    /**
     * Deadline for booking and readiness, set in comecar; until then it never triggers.
     */
    private long limiteArenaMs = Long.MAX_VALUE;
    /**
     * Full floor boxes copied when the arena becomes ready; an empty floor disables ring-out and
     * the FFA pillar.
     */
    private List<CaixaVista> piso = List.of();
    private double pisoMinY;
    /**
     * Whether leaving the floor downs or eliminates a fighter, fixed in aoFicarPronta.
     */
    private boolean ringOutAtivo;
    /** A arena aceitou separar as equipes (só no modo equipes). */
    private boolean arenaFiltraEquipes;

    /**
     * Set once by chamar; before it the roll call only waits for the call time.
     */
    private boolean chamou;
    /** Instante até onde os ausentes ainda são aguardados (chamada). */
    private long presencaFimMs;
    /** Instante marcado para o início do round 1 (0 = aguardando todos). */
    private long inicioMarcadoMs;
    /**
     * Participants are bound to the arena once, at the first iniciarRound; fimFfa records a round
     * on the scoreboard only if this is set, so a WO before any round leaves it empty.
     */
    private boolean vinculado;

    /**
     * Counts regular rounds only; a sudden-death round reuses the previous number.
     */
    private int roundAtual;
    private boolean morteSubita;
    /**
     * Set by a drawn round so the next iniciarRound runs as sudden death; consumed there.
     */
    private boolean proximaMorteSubita;
    /**
     * Safety deadline for the current intro or countdown scene, checked in tick.
     */
    private long prazoCenaMs;
    /**
     * Time for the next step in INTERVALO (start the next round) or FIM (clean up).
     */
    private long proximoPassoMs;
    /** Retomada agendada depois que todos os lados voltaram (0 = nenhuma). */
    private long retomarEmMs;
    /** Ordem das eliminações do FFA (quem cai primeiro tem o menor número). */
    private int ordemEliminacao;
    /** Causa da última eliminação do FFA. */
    private byte ultimoMotivoFfa = 1;
    /** Resultado final do FFA, escrito quando a partida acaba. */
    private List<PartidaServico.Colocacao> colocacoesFinais = List.of();

    /** O piso do FFA encolhe com o tempo de luta. */
    private boolean pilarAtivo;
    /**
     * Start of pillar time, taken at the first LUTA; zero until then, so intro time does not
     * shrink the floor.
     */
    private long pilarInicioMs;
    /**
     * Last shrink step applied; only a higher step from Pilar.passo triggers a new shrink.
     */
    private int pilarPasso;
    /** Quando o piso mostrado passa a valer (0 = nada pendente). */
    private long pisoValeEmMs;
    private List<CaixaVista> pisoMostrado = List.of();
    /** O piso que de fato demarca a queda. */
    private List<CaixaVista> pisoValido = List.of();

    private int maxEspectadores = MAX_ESPECTADORES_PADRAO;
    /**
     * Winner side (0 = none) and reason set by decidirPartida, or zeroed by anular, invalidar and
     * falhou; resultado reports them.
     */
    private byte vencedorFinal;
    private byte motivoFinal = 0;
    private boolean invalida;
    private boolean encerrada;
    private boolean resultadoEntregue;

    /**
     * Count of internal failures reported through falhou.
     */
    private int falhas;

    /**
     * Builds every fighter up front and fixes mode and side count from the request; nothing
     * touches the world until comecar.
     */
    Partida(UUID id, PartidaServico.PartidaPedido pedido, PartidaMundo mundo,
            Consumer<PartidaServico.PartidaResultado> aoFim, Runnable aoDesregistrar) {
        this.id = Objects.requireNonNull(id, "id");
        this.pedido = Objects.requireNonNull(pedido, "pedido");
        this.mundo = Objects.requireNonNull(mundo, "mundo");
        this.aoFim = aoFim == null ? resultado -> { } : aoFim;
        this.aoDesregistrar = aoDesregistrar == null ? () -> { } : aoDesregistrar;
        this.cfg = normalizar(pedido.config());
        this.ffaCfg = pedido.ffa() == null ? FFA_PADRAO : pedido.ffa();

        // FFA only when the format is 2 and the request lists sides; a format-2 request with no
        // sides falls back to the a and b pair.
        boolean livre = pedido.formato() == 2 && !pedido.lados().isEmpty();
        int porLado = 0;
        if (livre) {
            // No FFA cada entrada do pedido é um lado, até 8.
            int total = Math.min(pedido.lados().size(), 8);
            for (int i = 0; i < total; i++) {
                adicionar((byte) (i + 1), pedido.lados().get(i), true);
            }
            this.nLados = total;
        } else {
            // porLado is the size of the larger side, and decides between duel and team mode
            // below.
            porLado = Math.max(adicionar((byte) 1, pedido.a(), false),
                adicionar((byte) 2, pedido.b(), false));
            this.nLados = 2;
        }

        // Mode from format and size: 1v1 with format 0 is a duel (0), 2v2 with format 0 is teams
        // (1), and format 1 is teams even for 1v1.
        this.modo = livre ? (byte) 2
            : (porLado <= 1 && pedido.formato() != 1 ? (byte) 0 : (byte) 1);
        // FFA is a single-round match, so its scoreboard is best of 1.
        this.placar = new PlacarPartida(livre ? 1 : this.cfg.melhorDe());
        // Both arrays are sized nLados + 1 so a side number indexes them directly; slot 0 stays
        // unused.
        this.danoTotal = new BigDecimal[nLados + 1];
        Arrays.fill(danoTotal, BigDecimal.ZERO);
        this.ultimaQueda = new byte[nLados + 1];

        // A request without rules uses RegrasDeCombate.LIVRE for both chip lists.
        RegrasDeCombate regras = pedido.regras() == null ? RegrasDeCombate.LIVRE : pedido.regras();
        this.chips = PartidaChips.de(regras, false);
        this.chipsMorteSubita = PartidaChips.de(regras, true);
    }

    /**
     * Adds one side's fighters and returns how many were kept. The side's id list is added even
     * when the request side is null, so idsPorLado.get(lado - 1) stays aligned; null ids and
     * players already on an earlier side are skipped without using up an index, so indices run 0,
     * 1, 2 without gaps.
     */
    private int adicionar(byte lado, PartidaServico.LadoPedido pedido, boolean todos) {
        List<UUID> presentes = new ArrayList<>();
        idsPorLado.add(presentes);
        if (pedido == null || pedido.jogadores() == null) {
            return 0;
        }
        int indice = 0;
        for (UUID jogador : pedido.jogadores()) {
            if (jogador == null || porId.containsKey(jogador)) {
                continue;
            }
            Lutador lutador = new Lutador(jogador, lado, indice++, todos);
            lutadores.add(lutador);
            porId.put(jogador, lutador);
            presentes.add(jogador);
            if (todos) {
                break; // um só jogador por lado no FFA
            }
        }
        return presentes.size();
    }

    /**
     * Clamps each number into its range and keeps the booleans: melhorDe 12 becomes 9,
     * presencaSegundos 2 becomes 5, and a 900 000 ms reconnect grace becomes 600 000; negative
     * values go to each minimum.
     */
    static PartidaServico.ConfigPartida normalizar(PartidaServico.ConfigPartida cfg) {
        if (cfg == null) {
            return CONFIG_PADRAO;
        }
        return new PartidaServico.ConfigPartida(
            lim(cfg.melhorDe(), 1, 9),
            lim(cfg.segundosRound(), 0, 3_600),
            cfg.ringOut(),
            lim(cfg.curaEntreRoundsPercent(), 0, 100),
            cfg.formaBase(),
            lim(cfg.presencaSegundos(), 5, 900),
            Math.max(0L, Math.min(10 * 60_000L, cfg.reconexaoMs())));
    }

    private static int lim(int valor, int min, int max) {
        return Math.max(min, Math.min(max, valor));
    }

    UUID id() {
        return id;
    }

    int torneioId() {
        return pedido.torneioId();
    }

    PartidaServico.PartidaPedido pedidoOriginal() {
        return pedido;
    }

    /**
     * Read-only view of the fighter ids, backed by porId.
     */
    Set<UUID> jogadores() {
        return Collections.unmodifiableSet(porId.keySet());
    }

    boolean encerrada() {
        return encerrada;
    }

    boolean invalida() {
        return invalida;
    }

    /**
     * True while the match has neither ended nor been marked invalid.
     */
    boolean ativa() {
        return !encerrada && !invalida;
    }

    Etapa etapa() {
        return etapa;
    }

    int roundAtual() {
        return roundAtual;
    }

    boolean emMorteSubita() {
        return morteSubita;
    }

    PlacarPartida placar() {
        return placar;
    }

    RelogioRound relogio() {
        return relogio;
    }

    PartidaServico.ConfigPartida config() {
        return cfg;
    }

    byte modo() {
        return modo;
    }

    boolean ffa() {
        return modo == 2;
    }

    Set<UUID> espectadores() {
        return Collections.unmodifiableSet(espectadores);
    }

    boolean temEspectador(UUID jogador) {
        return jogador != null && espectadores.contains(jogador);
    }

    /** O piso mostrado no HUD (no FFA, já com o próximo encolhimento). */
    List<CaixaVista> pisoMostrado() {
        // Same as pisoValido except during the 3-second warning after a shrink.
        return pisoMostrado;
    }

    /** O piso que demarca a queda no round atual. */
    List<CaixaVista> pisoValido() {
        return pisoValido;
    }

    boolean arenaFiltraEquipes() {
        return arenaFiltraEquipes;
    }

    /**
     * A negative cap becomes 0, which refuses every new spectator; those already watching stay.
     */
    void definirMaxEspectadores(int max) {
        this.maxEspectadores = Math.max(0, max);
    }

    // -- Ciclo de vida --------------------------------------------------------

    /** Avisa os lutadores da chamada e tenta reservar a arena se já estiver perto. */
    void comecar() {
        if (encerrada || invalida) {
            return;
        }
        // Example: called 40 s before the call time, the limit is the call time plus
        // tempos().esperaArenaMs(); called 5 s after it, the limit counts from now instead.
        long agora = mundo.agora();
        // O limite conta a partir do mais tarde entre agora e a chamada.
        limiteArenaMs = Math.max(agora, pedido.chamadaMs()) + PartidaServico.tempos().esperaArenaMs();
        // The countdown in the warning is rounded up by segundosAte: with the call 10 400 ms away
        // the fighters read 11 seconds, and a call already past shows 0.
        int aEntrar = segundosAte(pedido.chamadaMs(), agora);
        for (Lutador l : lutadores) {
            if (mundo.online(l.id)) {
                mundo.aviso(l.id, "torneio.partida.chamada", pedido.confrontoId(), aEntrar);
            }
        }
        // Views go out even before booking, so fighters see the call time.
        enviarVistas();
        // Inside the 30-second window booking starts right away; otherwise tickChamada starts it
        // once the window opens.
        if (agora >= pedido.chamadaMs() - ANTECEDENCIA_RESERVA_MS) {
            tentarReservar(agora);
        }
    }

    /**
     * Marca o pedido como inválido, sem vencedor. O {@code tick} faz a
     * limpeza logo depois.
     */
    void invalidar(String motivo) {
        if (encerrada) {
            return;
        }
        LOG.error("[Torneio/Partida] pedido inválido (torneio {} confronto {}): {}",
            pedido.torneioId(), pedido.confrontoId(), motivo);
        // Setting invalida makes enviarVistas silent and makes limpar skip every world step, so an
        // invalid request is reported and deregistered without touching the arena.
        invalida = true;
        etapa = Etapa.FIM;
        vencedorFinal = 0;
        motivoFinal = 0;
        proximoPassoMs = Long.MIN_VALUE; // a limpeza roda no próximo tick
    }

    /**
     * Drives the match once per call: reads the clock once, lets the current stage advance, then
     * runs the out-of-bounds, downed-fighter and spectator upkeep unless the match ended during
     * this tick.
     */
    void tick() {
        if (encerrada) {
            return;
        }
        long agora = mundo.agora();
        // An invalid request is cleaned up and reported on the first tick after invalidar.
        if (invalida) {
            limpar(true);
            return;
        }
        // A arena reservada foi liberada sem passar pela partida.
        if (reservada && etapa != Etapa.FIM && mundo.arenaLiberada()) {
            anular(agora, "a arena foi liberada por fora");
        }
        // After anular above, etapa is FIM with proximoPassoMs set to now, so the FIM branch
        // cleans up in this same tick.
        switch (etapa) {
            case CHAMADA -> tickChamada(agora);
            case INTRO, CONTAGEM -> {
                emJogo(agora);
                // Sem o LUTEM! da cena, a luta começa quando o prazo de segurança expira.
                if ((etapa == Etapa.INTRO || etapa == Etapa.CONTAGEM) && agora >= prazoCenaMs) {
                    LOG.warn("[Torneio/Partida] {}: a cena não deu o LUTEM! a tempo; a luta começa sem ela", id);
                    mundo.cancelarCenas();
                    aoLutar(geracao);
                }
            }
            case LUTA -> {
                emJogo(agora);
                // Fight logic runs only when the drop checks left the match in LUTA.
                if (etapa == Etapa.LUTA) {
                    tickLuta(agora);
                }
            }
            case INTERVALO -> {
                emJogo(agora);
                // The next round starts 5 seconds after the interval began, unless a drop moved
                // the match into PAUSA first.
                if (etapa == Etapa.INTERVALO && agora >= proximoPassoMs) {
                    iniciarRound(agora);
                }
            }
            case PAUSA -> tickPausa(agora);
            case FIM -> {
                if (agora >= proximoPassoMs) {
                    limpar(true);
                }
            }
            default -> { }
        }
        // Upkeep stops once limpar has run, since the fighters have already left the arena.
        if (!encerrada) {
            verificarLimites(agora);
            moverCaidos();
            verificarEspectadores();
        }
    }

    /** Rede de queda e graça de reconexão; comum às etapas em jogo. */
    private void emJogo(long agora) {
        // Drops are checked before graces, so a fighter who just went offline starts a grace and
        // the grace pass then sees them as waiting.
        verificarQuedas(agora);
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        gracas(agora);
    }

    // -- Chamada --------------------------------------------------------------

    private void tickChamada(long agora) {
        // Roll call as a chain of gates, each returning early until it passes: booking, arena
        // ready, call time reached, fighters entered, then everyone present or the presence
        // deadline over. After world calls the stage is checked again, because any of them may
        // have cancelled the match.
        if (!reservada) {
            // Without a booking the arena deadline anuls the match; the same deadline also covers
            // the wait for readiness below.
            if (agora >= limiteArenaMs) {
                anular(agora, "nenhuma vaga de arena a tempo");
                return;
            }
            // No booking before the 30-second window, nor before the retry delay after a SEM_VAGA.
            if (agora < pedido.chamadaMs() - ANTECEDENCIA_RESERVA_MS || agora < proximaReservaMs) {
                return;
            }
            tentarReservar(agora);
            if (!reservada || etapa != Etapa.CHAMADA) {
                return;
            }
        }
        // Readiness is polled here as well as pushed through aoFicarPronta; both paths end in the
        // same guarded method.
        if (!pronta) {
            if (mundo.arenaPronta()) {
                aoFicarPronta();
            }
            if (etapa != Etapa.CHAMADA) {
                return;
            }
            if (!pronta) {
                if (agora >= limiteArenaMs) {
                    anular(agora, "a arena não terminou de colar a tempo");
                }
                return;
            }
        }

        if (!chamou) {
            // Until the call time nobody is moved, even if the arena is ready early.
            if (agora < pedido.chamadaMs()) {
                return;
            }
            chamar(agora);
            if (encerrada || etapa != Etapa.CHAMADA) {
                return;
            }
        }

        // A fighter placed earlier who went offline loses the arena flag, so the loop below
        // retries them, and any scheduled start is cancelled.
        verificarQuedas(agora);

        // Late arrivals: each online fighter not yet in the arena is tried again, subject to the
        // login wait and the per-fighter retry time.
        for (Lutador l : lutadores) {
            if (l.fora || l.naArena || !mundo.online(l.id)) {
                continue;
            }
            if (agora < l.loginMs + ESPERA_LOGIN_MS || agora < l.proximaTentativaMs) {
                continue;
            }
            if (!mundo.disponivel(l.id)) {
                l.proximaTentativaMs = agora + REPETIR_ENTRADA_MS;
                continue;
            }
            if (mundo.entrar(l.id, l.entrada)) {
                l.naArena = true;
            } else {
                l.proximaTentativaMs = agora + REPETIR_ENTRADA_MS;
                if (!l.avisouFalha) {
                    l.avisouFalha = true;
                    mundo.aviso(l.id, "torneio.partida.chamada.falhou");
                }
            }
            if (encerrada || etapa != Etapa.CHAMADA) {
                return;
            }
        }

        // Everyone present schedules round 1 two seconds ahead: all in at t = 1 000 means the
        // round starts on the first tick at or after t = 3 000; anyone missing in between cancels
        // that mark.
        if (todosPresentes()) {
            if (inicioMarcadoMs == 0) {
                inicioMarcadoMs = agora + ESPERA_CHEGADA_MS;
                enviarVistas();
            } else if (agora >= inicioMarcadoMs) {
                iniciarRound(agora);
            }
        } else {
            if (inicioMarcadoMs != 0) {
                inicioMarcadoMs = 0;
                enviarVistas();
            }
            // With someone still missing, the presence deadline set by chamar hands over to
            // resolverAusencia.
            if (agora >= presencaFimMs) {
                resolverAusencia(agora);
            }
        }
    }

    /** Tenta reservar a arena; SEM_VAGA tenta de novo depois de REPETIR_RESERVA_MS. */
    private void tentarReservar(long agora) {
        // The match state is checked again after the call, in case it ended meanwhile; a null
        // answer counts as no vacancy. On OK a ready arena is handled at once, so the roll call
        // need not wait for the next tick.
        PartidaMundo.Reserva resultado = mundo.reservarArena();
        if (encerrada || etapa != Etapa.CHAMADA) {
            return;
        }
        if (resultado == null) {
            resultado = PartidaMundo.Reserva.SEM_VAGA;
        }
        switch (resultado) {
            case OK -> {
                reservada = true;
                if (!pronta && mundo.arenaPronta()) {
                    aoFicarPronta();
                }
            }
            case SEM_VAGA -> proximaReservaMs = agora + REPETIR_RESERVA_MS;
            case INVALIDA -> anular(agora, "o modelo de arena '" + pedido.modeloArena() + "' não existe");
        }
    }

    /**
     * A arena ficou pronta: resolve as entradas dos lutadores (marcador
     * desconhecido anula a partida) e lê o piso.
     */
    void aoFicarPronta() {
        // Guarded so it runs at most once and only in the roll call; it also marks the booking, so
        // a ready notice that arrives before the OK still counts.
        if (encerrada || pronta || etapa != Etapa.CHAMADA) {
            return;
        }
        reservada = true;
        for (Lutador l : lutadores) {
            // The arena can name a marker per mode, side and index; a null or blank answer keeps
            // the default name from the Lutador constructor.
            String direto = mundo.entradaPara(modo, l.lado, l.indice);
            if (direto != null && !direto.isBlank()) {
                l.entrada = direto;
            }
            // One missing marker anuls the whole match before any floor is read.
            if (!mundo.temMarcador(l.entrada)) {
                anular(mundo.agora(), "a arena não tem o marcador " + l.entrada);
                return;
            }
        }
        pronta = true;
        List<CaixaVista> piso = mundo.piso();
        this.piso = piso == null ? List.of() : List.copyOf(piso);
        this.pisoMostrado = this.piso;
        this.pisoValido = this.piso;
        this.pisoMinY = mundo.pisoMinY();
        // The pillar needs FFA, a positive pillar time and a floor. Ring-out needs a floor and
        // then follows cfg.ringOut in two-sided modes, while FFA turns it on for ringOutElimina or
        // for an active pillar, so in FFA a pillar alone enables falls.
        this.pilarAtivo = ffa() && ffaCfg.pilarSegundos() > 0 && !this.piso.isEmpty();
        this.ringOutAtivo = !this.piso.isEmpty()
            && (ffa() ? ffaCfg.ringOutElimina() || pilarAtivo : cfg.ringOut());
        enviarVistas();
    }

    /** Hora da chamada: tenta pôr os lutadores online na arena e abre o prazo de presença. */
    private void chamar(long agora) {
        // Presence deadline: with presencaSegundos 90 and the call at t = 0, absentees are waited
        // for until t = 90 000.
        chamou = true;
        presencaFimMs = agora + cfg.presencaSegundos() * 1000L;
        for (Lutador l : lutadores) {
            if (l.fora || l.naArena || !mundo.online(l.id)) {
                continue;
            }
            // A fighter who cannot be entered now only gets a warning with the presence seconds;
            // the late-arrival loop in tickChamada keeps trying.
            if (mundo.disponivel(l.id) && mundo.entrar(l.id, l.entrada)) {
                l.naArena = true;
            } else {
                mundo.aviso(l.id, "torneio.partida.chamada.agora", pedido.confrontoId(), cfg.presencaSegundos());
            }
            if (encerrada || etapa != Etapa.CHAMADA) {
                return;
            }
        }
        // ladosComGente counts sides with anyone not yet out, present or not, so this only hands
        // over to resolverAusencia when fewer than two sides have a fighter at all.
        if (ladosComGente() < 2) {
            resolverAusencia(agora);
        } else {
            enviarVistas();
        }
    }

    private boolean todosPresentes() {
        // Every fighter not out must be in the arena and online, and together they must cover at
        // least two sides; with nobody left the answer is false.
        Set<Byte> ladosComGente = new HashSet<>();
        for (Lutador l : lutadores) {
            if (l.fora) {
                continue;
            }
            if (!l.naArena || !mundo.online(l.id)) {
                return false;
            }
            ladosComGente.add(l.lado);
        }
        return ladosComGente.size() >= 2;
    }

    /** O prazo de presença acabou: tira os ausentes e joga, ou decide por WO. */
    private void resolverAusencia(long agora) {
        // Sides are counted as present before anyone is removed, so the outcome depends only on
        // who was in the arena and online at the deadline. Absentees leave with reason 4.
        List<Integer> comGente = new ArrayList<>();
        for (int lado = 1; lado <= nLados; lado++) {
            if (ladoPresente(lado)) {
                comGente.add(lado);
            }
        }
        for (Lutador l : lutadores) {
            if (!l.fora && (!l.naArena || !mundo.online(l.id))) {
                // No FFA o ausente não pega pontos de colocação.
                if (ffa()) {
                    l.ausente = true;
                }
                sairDaPartida(l, (byte) 4);
            }
        }
        // Two or more present sides play on without the absentees: in FFA, 3 of 8 present start a
        // three-way match.
        if (comGente.size() >= 2) {
            iniciarRound(agora);
            return;
        }
        // Nobody present: no winner, decided with reason 4 in both modes.
        if (comGente.isEmpty()) {
            avisarTodos("torneio.partida.wo.ambos", pedido.confrontoId());
            if (ffa()) {
                fimFfa(agora, List.of(), (byte) 4);
            } else {
                decidirPartida(agora, (byte) 0, (byte) 4);
            }
            return;
        }
        // Exactly one side is present here and wins by WO; its number is the only entry in the
        // list.
        byte vencedor = (byte) comGente.get(0).intValue();
        for (Lutador l : lutadores) {
            if (!mundo.online(l.id)) {
                continue;
            }
            if (l.lado != vencedor) {
                mundo.aviso(l.id, "torneio.partida.wo.voce", pedido.confrontoId());
            } else if (ffa()) {
                mundo.aviso(l.id, "torneio.partida.wo.sozinho");
            } else {
                // The winner's message carries the name of the absent side.
                mundo.aviso(l.id, "torneio.partida.wo", nomeLado(vencedor == 1 ? 2 : 1));
            }
        }
        // No FFA quem apareceu vence por WO.
        if (ffa()) {
            List<Lutador> ganhadores = new ArrayList<>();
            for (Lutador l : lutadores) {
                if (l.lado == vencedor && !l.fora) {
                    ganhadores.add(l);
                }
            }
            fimFfa(agora, ganhadores, (byte) 4);
        } else {
            decidirPartida(agora, vencedor, (byte) 4);
        }
    }

    // -- Rounds ---------------------------------------------------------------

    private void iniciarRound(long agora) {
        // Starts a round: the first call binds the participants and, in team mode, offers each
        // fighter's side to the arena. Every call then resets per-round state, prepares the clock,
        // freezes, restores and places each active fighter, and plays the intro; the fight itself
        // begins only in aoLutar.
        if (encerrada) {
            return;
        }
        if (!vinculado) {
            // The binding covers fighters not out at this moment, so absentees removed by
            // resolverAusencia are left out.
            vinculado = true;
            List<UUID> participantes = new ArrayList<>();
            for (Lutador l : lutadores) {
                if (!l.fora) {
                    participantes.add(l.id);
                }
            }
            mundo.vincular(participantes);
            // No modo equipes a arena recebe o lado de cada lutador.
            if (modo == 1) {
                Map<UUID, Integer> equipes = new LinkedHashMap<>();
                for (Lutador l : lutadores) {
                    equipes.put(l.id, (int) l.lado);
                }
                // When the arena accepts the teams, aliados stops answering true and leaves
                // friendly fire to the arena.
                arenaFiltraEquipes = mundo.definirEquipes(equipes);
            }
        }
        mundo.novoRound();
        // The flag set by a draw is consumed here, so only the round right after a draw runs as
        // sudden death.
        morteSubita = proximaMorteSubita;
        proximaMorteSubita = false;
        // A morte súbita não conta como round novo.
        if (!morteSubita) {
            roundAtual++;
        }
        inicioMarcadoMs = 0;
        Arrays.fill(ultimaQueda, (byte) 0);

        // FFA uses duracaoFfaMs; two-sided matches use the sudden-death time or the configured
        // round length, e.g. 180 seconds gives 180 000 ms.
        long duracaoMs = ffa()
            ? duracaoFfaMs()
            : (morteSubita ? PartidaServico.tempos().morteSubitaMs() : cfg.segundosRound() * 1000L);
        relogio.preparar(duracaoMs);

        // Only the very first round gets a full restore; later rounds, sudden death included, pass
        // the heal percent twice together with the configured base-form option.
        boolean primeiro = placar.jogados() == 0;
        RestauroOpcoes restauro = primeiro ? RestauroOpcoes.COMPLETO : new RestauroOpcoes(
            cfg.curaEntreRoundsPercent(), cfg.curaEntreRoundsPercent(),
            cfg.formaBase(), true, true, true);
        for (Lutador l : lutadores) {
            // Fighters out or waiting for reconnection are skipped; a waiting fighter who comes
            // back mid-round is handled by reconectou.
            if (!l.ativo()) {
                continue;
            }
            l.novoRound();
            mundo.congelar(l.id, true);
            mundo.restaurar(l.id, restauro);
            mundo.posicionar(l.id, l.entrada);
        }

        etapa = Etapa.INTRO;
        // The captured generation ties the intro callback to this round; any later stage change
        // makes it stale.
        int geracaoEntrada = ++geracao;
        prazoCenaMs = agora + PRAZO_INTRO_MS;
        enviarVistas();

        // One list of posts per side, in side order, holding only active fighters.
        List<List<PartidaMundo.Posto>> postos = new ArrayList<>();
        for (int lado = 1; lado <= nLados; lado++) {
            postos.add(postos(lado));
        }
        mundo.intro(roundAtual, primeiro, morteSubita, postos, publico(),
            () -> aoLutar(geracaoEntrada));
    }

    /** Duração do FFA: a do pedido se houver, o pilar mais a folga depois dele, ou o teto. */
    private long duracaoFfaMs() {
        // Order: configured round length, else pillar time plus the after-pillar margin (a
        // 120-second pillar gives 120 000 ms plus tempos().ffaDepoisDosPilaresMs()), else the FFA
        // ceiling.
        if (cfg.segundosRound() > 0) {
            return cfg.segundosRound() * 1000L;
        }
        if (ffaCfg.pilarSegundos() > 0) {
            return ffaCfg.pilarSegundos() * 1000L + PartidaServico.tempos().ffaDepoisDosPilaresMs();
        }
        return PartidaServico.tempos().ffaTetoMs();
    }

    /** O LUTEM! da cena (ou o prazo): a luta começa e o relógio corre. */
    void aoLutar(int geracaoEsperada) {
        // Accepts only the callback of the current generation while in INTRO or CONTAGEM; raising
        // the generation right away makes a second LUTEM!, such as the scene's own after the
        // safety deadline already started the fight, do nothing.
        if (encerrada || geracaoEsperada != geracao
            || (etapa != Etapa.INTRO && etapa != Etapa.CONTAGEM)) {
            return;
        }
        long agora = mundo.agora();
        geracao++;
        etapa = Etapa.LUTA;
        for (Lutador l : lutadores) {
            // Downed fighters stay frozen, such as one who returned mid-round and is downed until
            // the next round.
            if (l.ativo() && !l.abatido) {
                mundo.congelar(l.id, false);
            }
        }
        relogio.correr(agora);
        // O tempo do pilar conta a partir da primeira luta.
        if (pilarAtivo && pilarInicioMs == 0) {
            pilarInicioMs = agora;
        }
        enviarVistas();
    }

    /**
     * Per-tick fight logic: advances the pillar, then the floor check, then the clock. Falls are
     * gathered first and applied afterwards, so everyone off the floor in the same tick is judged
     * together.
     */
    private void tickLuta(long agora) {
        if (pilarAtivo) {
            atualizarPilar(agora);
        }
        if (ringOutAtivo) {
            List<Lutador> caindo = new ArrayList<>();
            // Depois do primeiro encolhimento a queda é medida pelo piso válido.
            boolean viuPilar = pilarAtivo && pisoValido != piso;
            for (Lutador l : lutadores) {
                if (l.ativo() && !l.abatido && l.naArena) {
                    boolean fora = viuPilar ? mundo.foraDoPisoValido(l.id, pisoValido)
                        : mundo.foraDoPiso(l.id);
                    if (fora) {
                        caindo.add(l);
                    }
                }
            }
            if (!caindo.isEmpty()) {
                if (ffa()) {
                    // Quem tem menos vida (depois menos dano) cai primeiro.
                    caindo.sort(Comparator.comparingLong((Lutador l) -> mundo.vidaBp(l.id))
                        .thenComparing(l -> l.danoRound));
                    for (Lutador l : caindo) {
                        // With exactly three alive and all three off the floor, the two sorted
                        // first are eliminated and the one with the most life is left as winner,
                        // instead of the whole field falling.
                        if (etapa != Etapa.LUTA || vivosFfa().size() <= 1) {
                            break; // sobrou um só: a partida já acabou
                        }
                        eliminarFfa(l, (byte) 2, null, agora);
                    }
                } else {
                    // In two-sided modes every fall is applied before one round check, so both
                    // sides falling in the same tick goes to the both-down decision.
                    for (Lutador l : caindo) {
                        abater(l, (byte) 2);
                    }
                    verificarFimDoRound(agora);
                }
                if (etapa != Etapa.LUTA) {
                    return;
                }
            }
        }
        // The clock only runs out if no fall ended the round in this tick.
        if (relogio.esgotado(agora)) {
            if (ffa()) {
                fimFfaPorTempo(agora);
            } else {
                fimPorTempo(agora);
            }
        }
    }

    /**
     * O piso do FFA encolhe em passos no tempo de luta: o menor é mostrado e
     * avisado primeiro, e só passa a valer 3 segundos depois.
     */
    private void atualizarPilar(long agora) {
        // Several steps passed in one tick jump straight to the latest scale; each new step resets
        // the 3-second timer, so a step announced while an earlier one is pending replaces it and
        // pushes its validity out.
        int passo = Pilar.passo(agora - pilarInicioMs, ffaCfg.pilarSegundos() * 1000L);
        if (passo > pilarPasso) {
            pilarPasso = passo;
            pisoMostrado = Pilar.encolher(piso, Pilar.escala(passo));
            pisoValeEmMs = agora + 3000L;
            avisarPublico("torneio.partida.pilar", 3);
            enviarVistas();
        }
        // When the timer expires the shown floor becomes the judged floor, and the world receives
        // it through desmoronar.
        if (pisoValeEmMs != 0 && agora >= pisoValeEmMs) {
            pisoValeEmMs = 0;
            pisoValido = pisoMostrado;
            mundo.desmoronar(pisoValido);
        }
    }

    /**
     * Downs a fighter for the round in two-sided modes: records the fall reason for the side (a
     * later fall on that side overwrites it), freezes them and asks moverCaidos to move them
     * aside.
     */
    private void abater(Lutador l, byte motivo) {
        l.abatido = true;
        l.moverParaFora = true;
        ultimaQueda[l.lado] = motivo;
        mundo.congelar(l.id, true);
    }

    /**
     * Ends the round once a side counts as down: one side down gives the round to the other with
     * that side's fall reason; both down goes to DecisaoTempo as on a time-out, with the loser's
     * fall reason, and a 0 from it is a draw. FFA delegates to verificarFimFfa.
     */
    private void verificarFimDoRound(long agora) {
        if (ffa()) {
            verificarFimFfa(agora);
            return;
        }
        boolean aUm = ladoAbatido(1);
        boolean aDois = ladoAbatido(2);
        if (!aUm && !aDois) {
            enviarVistas();
            return;
        }
        if (aUm && aDois) {
            // Os dois lados caíram: decide como no tempo, com o motivo da queda do perdedor.
            byte vencedor = DecisaoTempo.decidir(vidaLado(1), vidaLado(2),
                danoLado(1), danoLado(2), morteSubita);
            if (vencedor == 0) {
                empate(agora);
            } else {
                fimDoRound(agora, vencedor, motivoQueda(vencedor == 1 ? 2 : 1));
            }
            return;
        }
        byte vencedor = aUm ? (byte) 2 : (byte) 1;
        fimDoRound(agora, vencedor, motivoQueda(aUm ? 1 : 2));
    }

    /**
     * A side is down when every fighter not out is either downed or waiting to reconnect: in 2v2,
     * one downed and one disconnected counts as down. A side with no fighter left returns false,
     * leaving that case to resolverLados.
     */
    private boolean ladoAbatido(int lado) {
        boolean encontrou = false;
        for (Lutador l : lutadores) {
            if (l.lado != lado || l.fora) {
                continue;
            }
            if (!l.abatido && !l.desconectado) {
                return false;
            }
            encontrou = true;
        }
        return encontrou;
    }

    /**
     * A side can count as down with no recorded fall when its fighters are only disconnected; the
     * reason then falls back to 1, the one golpeLetal uses.
     */
    private byte motivoQueda(int lado) {
        byte motivo = ultimaQueda[lado];
        return motivo == 0 ? (byte) 1 : motivo;
    }

    /**
     * Time-out: DecisaoTempo weighs average remaining life and round damage per side; a decided
     * round carries reason 3.
     */
    private void fimPorTempo(long agora) {
        byte vencedor = DecisaoTempo.decidir(vidaLado(1), vidaLado(2),
            danoLado(1), danoLado(2), morteSubita);
        if (vencedor == 0) {
            empate(agora);
        } else {
            fimDoRound(agora, vencedor, (byte) 3);
        }
    }

    /**
     * A drawn round is recorded with winner 0 and reason 6. Below the round cap the next round
     * becomes sudden death; at the cap the match is settled by desempateFinal with reason 3.
     */
    private void empate(long agora) {
        long duracaoMs = relogio.lutadosMs(agora);
        relogio.parar(agora);
        placar.registrar(new PartidaServico.RoundResultado(
            (byte) 0, (byte) 6, duracaoMs));
        if (placar.jogados() >= maxRounds()) {
            decidirPartida(agora, desempateFinal(), (byte) 3);
        } else {
            proximaMorteSubita = true;
            intervalo(agora, (byte) 6, (byte) 0);
        }
    }

    /**
     * Records the round and asks the scoreboard for a winner; with none and the cap reached,
     * desempateFinal picks one. A named winner ends the match with this round's reason, otherwise
     * an interval follows showing the round's reason and winner.
     */
    private void fimDoRound(long agora, byte ladoRound, byte motivo) {
        long duracaoMs = relogio.lutadosMs(agora);
        relogio.parar(agora);
        placar.registrar(new PartidaServico.RoundResultado(ladoRound, motivo, duracaoMs));
        byte lider = placar.vencedor();
        if (lider == 0 && placar.jogados() >= maxRounds()) {
            lider = desempateFinal();
        }
        if (lider != 0) {
            decidirPartida(agora, lider, motivo);
        } else {
            intervalo(agora, motivo, ladoRound);
        }
    }

    /**
     * Freezes the active fighters, raises the generation so any scene callback from the finished
     * round is ignored, and shows the stamp; tick starts the next round 5 000 ms later. The stamp
     * shows round 1 at minimum.
     */
    private void intervalo(long agora, byte motivo, byte lado) {
        etapa = Etapa.INTERVALO;
        geracao++;
        proximoPassoMs = agora + CARIMBO_MS + PAUSA_ENTRE_ROUNDS_MS;
        for (Lutador l : lutadores) {
            if (l.ativo()) {
                mundo.congelar(l.id, true);
            }
        }
        enviarVistas();
        mundo.carimbo(motivo, lado, Math.max(1, roundAtual), publico());
    }

    /** Líder do placar; sem líder, o lado com mais dano total (empate de dano vai para o lado 1). */
    private byte desempateFinal() {
        // Equal damage, both zero included, goes to side 1, because only a strictly smaller side 1
        // total picks side 2; compareTo ignores the BigDecimal scale.
        byte ladoMaisRounds = placar.lider();
        if (ladoMaisRounds != 0) {
            return ladoMaisRounds;
        }
        return danoTotal[1].compareTo(danoTotal[2]) < 0
            ? (byte) 2 : (byte) 1;
    }

    /**
     * Cap on rounds played, draws included: best of 3 allows 2 × 3 + 5 = 11 rounds before
     * desempateFinal must decide.
     */
    private int maxRounds() {
        return 2 * placar.melhorDe() + 5;
    }

    /**
     * Ends the match once; calls after FIM are ignored. It stops the clock, cancels scenes,
     * freezes fighters still present and stamps the result; cleanup follows 5 000 ms later, or on
     * the next tick when nobody is left in the arena to see the stamp.
     */
    private void decidirPartida(long agora, byte vencedor, byte motivo) {
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        relogio.parar(agora);
        etapa = Etapa.FIM;
        geracao++;
        vencedorFinal = vencedor;
        motivoFinal = motivo;
        mundo.cancelarCenas();
        for (Lutador l : lutadores) {
            if (l.naArena && mundo.online(l.id)) {
                mundo.congelar(l.id, true);
            }
        }
        List<UUID> plateia = publico();
        boolean alguemNaArena = false;
        for (Lutador l : lutadores) {
            if (l.naArena && mundo.online(l.id)) {
                alguemNaArena = true;
            }
        }
        // Sem ninguém na arena não há carimbo: a limpeza vem no próximo tick.
        proximoPassoMs = alguemNaArena ? agora + CARIMBO_MS + PAUSA_ENTRE_ROUNDS_MS : agora;
        enviarVistas();
        if (alguemNaArena) {
            mundo.carimbo(motivo, vencedor, Math.max(1, roundAtual), plateia);
        }
    }

    // -- FFA ------------------------------------------------------------------

    private List<Lutador> vivosFfa() {
        // Fighters neither out nor eliminated; a fighter inside a reconnect grace still counts, so
        // a disconnect within its grace does not end an FFA.
        List<Lutador> vivos = new ArrayList<>();
        for (Lutador l : lutadores) {
            if (!l.fora && !l.abatido) {
                vivos.add(l);
            }
        }
        return vivos;
    }

    /**
     * Eliminates once: an already downed or out fighter is ignored. The elimination number also
     * gives the announced place: with 8 fighters the first eliminated is told 8 - 1 + 1 = 8th, the
     * third is 6th.
     */
    private void eliminarFfa(Lutador l, byte motivo, UUID matadorId, long agora) {
        if (l.abatido || l.fora) {
            return;
        }
        l.abatido = true;
        l.eliminadoEm = ++ordemEliminacao;
        ultimoMotivoFfa = motivo;
        creditarKo(l, matadorId, agora);
        mundo.congelar(l.id, true);
        l.moverParaFora = true;
        avisarPublico("torneio.partida.ffa.eliminado", mundo.nome(l.id), lutadores.size() - l.eliminadoEm + 1);
        verificarFimFfa(agora);
    }

    /**
     * Crédito do KO no FFA: o matador informado, se for outro lutador; senão o
     * último atacante, se o golpe saiu dentro da janela do crédito.
     */
    private void creditarKo(Lutador alvo, UUID matadorId, long agora) {
        // The given killer counts only when it is a registered fighter other than the victim;
        // otherwise the last attacker counts if the hit came within tempos().creditoKoMs(). A
        // victim nobody hit yields no KO.
        UUID matador = matadorId != null && !matadorId.equals(alvo.id)
            && porId.containsKey(matadorId) ? matadorId : null;
        if (matador == null && alvo.ultimoAtacante != null
            && agora - alvo.ultimoAtaqueMs <= PartidaServico.tempos().creditoKoMs()) {
            matador = alvo.ultimoAtacante;
        }
        if (matador != null && !matador.equals(alvo.id)) {
            Lutador l = porId.get(matador);
            if (l != null) {
                l.kos++;
            }
        }
    }

    /**
     * One fighter left ends the match with that winner and the reason of the last elimination;
     * zero left ends it with an empty winner list.
     */
    private void verificarFimFfa(long agora) {
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        List<Lutador> vivos = vivosFfa();
        if (vivos.size() <= 1) {
            fimFfa(agora, vivos, ultimoMotivoFfa);
        } else {
            enviarVistas();
        }
    }

    /** O relógio do FFA acabou: à frente quem tem mais vida, depois mais dano, depois menor lado. */
    private void fimFfaPorTempo(long agora) {
        // Sort keys: more life first (through the negated value), then more round damage, then the
        // lower side number; two fighters with equal life are ordered by who dealt more damage.
        List<Lutador> vivos = vivosFfa();
        vivos.sort(Comparator.comparingLong((Lutador l) -> -mundo.vidaBp(l.id))
            .thenComparing((Lutador l) -> l.danoRound, Comparator.reverseOrder())
            .thenComparingInt(l -> l.lado));
        fimFfa(agora, vivos, (byte) 3);
    }

    /**
     * Encerra o FFA distribuindo a colocação: os vencedores na ordem dada,
     * depois os eliminados do último ao primeiro, os ausentes por último.
     */
    private void fimFfa(long agora, List<Lutador> vencedores, byte motivo) {
        // ordem.contains compares Lutador references, since the class does not override equals, so
        // each fighter appears exactly once.
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        // An FFA ending before any fight, such as a WO, has no started clock and reports 0 ms.
        long duracaoMs = relogio.iniciado() ? relogio.lutadosMs(agora) : 0L;
        relogio.parar(agora);

        List<Lutador> ordem = new ArrayList<>(vencedores);
        List<Lutador> demais = new ArrayList<>();
        for (Lutador l : lutadores) {
            if (!ordem.contains(l)) {
                demais.add(l);
            }
        }
        // Ausentes por último, eliminados mais tarde à frente; desempate pelo lado.
        demais.sort(Comparator.comparing((Lutador l) -> l.ausente)
            .thenComparingInt(l -> l.ausente ? 0 : -l.eliminadoEm)
            .thenComparingInt(l -> l.lado));
        ordem.addAll(demais);

        // Example: winner A, then B eliminated second, C eliminated first and absent D give places
        // 1 to 4 in that order; KO counts above 127 are clamped when stored as a byte.
        List<PartidaServico.Colocacao> colocacoes = new ArrayList<>(ordem.size());
        for (int i = 0; i < ordem.size(); i++) {
            Lutador l = ordem.get(i);
            colocacoes.add(new PartidaServico.Colocacao(
                l.id, (byte) (i + 1), (byte) Math.min(Byte.MAX_VALUE, l.kos), pontos(l, i + 1)));
        }
        colocacoesFinais = List.copyOf(colocacoes);

        // A winner who was absent, or no fighter at all, reports side 0.
        Lutador vencedor = ordem.isEmpty() ? null : ordem.get(0);
        byte ladoVencedor = vencedor == null || vencedor.ausente
            ? (byte) 0 : vencedor.lado;
        if (vinculado) {
            placar.registrar(new PartidaServico.RoundResultado(ladoVencedor, motivo, duracaoMs));
        }
        decidirPartida(agora, ladoVencedor, motivo);
    }

    /** Pontos de colocação (tabela por posição) mais KOs × pontoPorKo; ausente não pontua colocação. */
    private int pontos(Lutador l, int posicao) {
        // Example with table [10, 6, 3] and 2 points per KO: place 2 with one KO scores 6 + 2 = 8,
        // place 5 scores only its KOs, and so does an absent fighter. Negative table entries, KOs
        // or KO points count as 0.
        List<Integer> tabela = ffaCfg.pontosColocacao();
        int porColocacao = (!l.ausente && posicao >= 1 && posicao <= tabela.size())
            ? Math.max(0, tabela.get(posicao - 1)) : 0;
        return porColocacao + Math.max(0, l.kos) * Math.max(0, ffaCfg.pontoPorKo());
    }

    /** Os pontos do lutador até agora: a colocação final, se já houver, senão a parcial. */
    private int pontosAoVivo(Lutador l) {
        // Final placements take precedence once written; before that an eliminated fighter already
        // knows their place, e.g. with 8 fighters elimination number 3 means place 6, and a
        // fighter still standing shows KO points only.
        if (l == null) {
            return 0;
        }
        for (PartidaServico.Colocacao c : colocacoesFinais) {
            if (c.jogador().equals(l.id)) {
                return c.pontos();
            }
        }
        // Quem já caiu tem a colocação garantida pela ordem de eliminação.
        if (l.eliminadoEm > 0) {
            return pontos(l, lutadores.size() - l.eliminadoEm + 1);
        }
        return Math.max(0, l.kos) * Math.max(0, ffaCfg.pontoPorKo());
    }

    // -- Quedas, graças e idas-e-vindas ---------------------------------------

    private void verificarQuedas(long agora) {
        // Only fighters flagged as in the arena and not yet waiting are checked, so each drop is
        // handled once; the loop stops if handling a drop ended the match.
        for (Lutador l : lutadores) {
            if (l.fora || l.desconectado || !l.naArena) {
                continue;
            }
            if (!mundo.online(l.id)) {
                desconectou(l, agora);
                if (encerrada || etapa == Etapa.FIM) {
                    return;
                }
            }
        }
    }

    /**
     * Handles a fighter going offline; the arena flag is cleared first in every case. In the roll
     * call there is no grace. In play, a second drop or a zero grace config eliminates with reason
     * 4; otherwise a grace of reconexaoMs starts, and 60 000 ms is announced as 60 seconds.
     */
    private void desconectou(Lutador l, long agora) {
        l.naArena = false;
        if (l.fora) {
            return;
        }
        switch (etapa) {
            case CHAMADA -> {
                // Na chamada não há graça: só desmarca o início.
                if (inicioMarcadoMs != 0) {
                    inicioMarcadoMs = 0;
                    enviarVistas();
                }
            }
            case LUTA, INTRO, CONTAGEM, INTERVALO, PAUSA -> {
                // No FFA o eliminado que cai não pausa nem ganha graça.
                if (ffa() && l.abatido) {
                    return;
                }
                if (l.desconectado) {
                    return; // já esperando o retorno
                }
                if (l.graceUsada || cfg.reconexaoMs() <= 0) {
                    eliminar(l, agora, (byte) 4, "torneio.partida.wo.queda");
                    return;
                }
                l.desconectado = true;
                l.graceUsada = true;
                l.graceFimMs = agora + cfg.reconexaoMs();
                l.proximaTentativaMs = 0;
                String nome = mundo.nome(l.id);
                int segundos = segundosAte(l.graceFimMs, agora);
                // No FFA e com companheiro conectado a partida segue desfalcada; senão pausa.
                boolean desfalque = ffa() || companheiroConectado(l);
                for (Lutador outro : lutadores) {
                    if (outro != l && mundo.online(outro.id)) {
                        mundo.aviso(outro.id,
                            desfalque ? "torneio.partida.desfalque" : "torneio.partida.pausa",
                            nome, segundos);
                    }
                }
                // Playing short-handed in LUTA rechecks the round, because a disconnected fighter
                // counts as down in ladoAbatido; in FFA the grace keeps the fighter alive, so
                // nothing ends there.
                if (desfalque) {
                    if (etapa == Etapa.LUTA) {
                        verificarFimDoRound(agora);
                    } else {
                        enviarVistas();
                    }
                } else if (etapa != Etapa.PAUSA) {
                    // Without a connected teammate the match pauses; a drop during an existing
                    // pause only refreshes the views.
                    pausar(agora);
                } else {
                    enviarVistas(); // outro caiu enquanto já pausado
                }
            }
            default -> { }
        }
    }

    /** Há alguém do mesmo lado, ainda na partida e conectado, além do lutador. */
    private boolean companheiroConectado(Lutador l) {
        // Checks only the flags, not mundo.online, so a teammate who is offline but not yet
        // noticed by verificarQuedas still counts.
        for (Lutador outro : lutadores) {
            if (outro != l && outro.lado == l.lado && !outro.fora && !outro.desconectado) {
                return true;
            }
        }
        return false;
    }

    /**
     * Freezes everyone not out, downed fighters included, stops the clock and raises the
     * generation so a pending intro or countdown callback is ignored after the scene is cancelled.
     */
    private void pausar(long agora) {
        antesDaPausa = etapa;
        // Pausa no meio de uma cena cancela a cena.
        boolean cenaEmCurso = etapa == Etapa.INTRO || etapa == Etapa.CONTAGEM;
        relogio.parar(agora);
        etapa = Etapa.PAUSA;
        geracao++;
        if (cenaEmCurso) {
            mundo.cancelarCenas();
        }
        for (Lutador l : lutadores) {
            if (!l.fora) {
                mundo.congelar(l.id, true);
            }
        }
        enviarVistas();
    }

    /**
     * Resumes once the scheduled time has passed and every remaining side still has someone
     * connected; if that check fails the resume time stays set and is retried every tick, while
     * graces run and new drops are detected.
     */
    private void tickPausa(long agora) {
        if (retomarEmMs != 0 && agora >= retomarEmMs && pausaPodeTerminar()) {
            retomarEmMs = 0;
            retomar(agora);
            return;
        }
        gracas(agora);
        if (!encerrada && etapa == Etapa.PAUSA) {
            verificarQuedas(agora);
        }
    }

    /** Expira as graças vencidas e tenta pôr de volta na arena quem voltou a ficar online. */
    private void gracas(long agora) {
        // Expired graces are only collected during the loop and handled afterwards, with one
        // resolverLados for all of them; fighters back online are re-entered after the login wait
        // and at most once per REPETIR_ENTRADA_MS.
        List<Lutador> venceram = null;
        for (Lutador l : lutadores) {
            if (l.fora || !l.desconectado) {
                continue;
            }
            if (agora >= l.graceFimMs) {
                if (venceram == null) {
                    venceram = new ArrayList<>();
                }
                venceram.add(l);
                continue;
            }
            if (l.naArena || !mundo.online(l.id)
                || agora < l.loginMs + ESPERA_LOGIN_MS || agora < l.proximaTentativaMs) {
                continue;
            }
            if (mundo.disponivel(l.id) && mundo.entrar(l.id, l.entrada)) {
                // A successful entry goes through reconectou, which may schedule the end of a
                // pause or keep the fighter down until the next round.
                reconectou(l.id);
            } else {
                l.proximaTentativaMs = agora + REPETIR_ENTRADA_MS;
            }
            if (encerrada || etapa == Etapa.FIM) {
                return;
            }
        }
        if (venceram != null) {
            for (Lutador l : venceram) {
                if (!l.fora) {
                    avisarTodos("torneio.partida.wo.caiu", mundo.nome(l.id));
                    sairDaPartida(l, (byte) 4);
                }
            }
            resolverLados(agora, (byte) 4);
        }
    }

    /** Todo lado ainda na partida tem ao menos um lutador conectado. */
    private boolean pausaPodeTerminar() {
        // Sides with nobody left are ignored, so a side that lost everyone does not block
        // resuming; resolverLados decides that case.
        for (int lado = 1; lado <= nLados; lado++) {
            boolean vivo = false;
            boolean conectado = false;
            for (Lutador l : lutadores) {
                if (l.lado != lado || l.fora) {
                    continue;
                }
                vivo = true;
                if (!l.desconectado) {
                    conectado = true;
                }
            }
            if (vivo && !conectado) {
                return false;
            }
        }
        return true;
    }

    /**
     * A pause that began in an interval starts the next round with a fresh intro. Any other pause,
     * including one during an intro, resumes through a countdown with a 12-second safety deadline
     * instead of replaying the intro, and downed fighters stay where they are.
     */
    private void retomar(long agora) {
        retomarEmMs = 0;
        // Pausa vinda do intervalo segue direto para o próximo round.
        if (antesDaPausa == Etapa.INTERVALO) {
            iniciarRound(agora);
            return;
        }
        // Senão os lutadores de pé voltam aos postos e há uma contagem antes da luta.
        for (Lutador l : lutadores) {
            if (!l.ativo()) {
                continue;
            }
            mundo.congelar(l.id, true);
            if (!l.abatido) {
                mundo.posicionar(l.id, l.entrada);
            }
        }
        etapa = Etapa.CONTAGEM;
        int geracaoEntrada = ++geracao;
        prazoCenaMs = agora + PRAZO_CONTAGEM_MS;
        enviarVistas();
        mundo.contagem(publico(), () -> aoLutar(geracaoEntrada));
    }

    /**
     * Marks the fighter as out for good and ends any grace. In FFA a fighter still standing gets
     * the next elimination number, so a disconnect or surrender is ranked like a fall.
     */
    private void sairDaPartida(Lutador l, byte motivo) {
        if (l.fora) {
            return;
        }
        l.fora = true;
        l.desconectado = false;
        // No FFA sair conta como eliminação, na ordem em que aconteceu.
        if (ffa() && !l.abatido && l.eliminadoEm == 0) {
            l.eliminadoEm = ++ordemEliminacao;
            ultimoMotivoFfa = motivo;
        }
    }

    /**
     * Removes the fighter, tells every online fighter, and then lets resolverLados decide whether
     * the match continues.
     */
    private void eliminar(Lutador l, long agora, byte motivo, String aviso) {
        if (l.fora) {
            return;
        }
        sairDaPartida(l, motivo);
        if (aviso != null) {
            avisarTodos(aviso, mundo.nome(l.id));
        }
        resolverLados(agora, motivo);
    }

    /**
     * A side is alive here while anyone on it is not out, connected or not. Both alive: a pause
     * with every side connected is set to resume 2 000 ms later, and LUTA rechecks the round. One
     * side left wins with the given reason; none left ends without a winner.
     */
    private void resolverLados(long agora, byte motivo) {
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        if (ffa()) {
            verificarFimFfa(agora);
            return;
        }
        boolean umVivo = ladoVivo(1);
        boolean doisVivos = ladoVivo(2);
        if (umVivo && doisVivos) {
            if (etapa == Etapa.PAUSA && pausaPodeTerminar()) {
                retomarEmMs = agora + PAUSA_ENTRE_ROUNDS_MS;
            }
            if (etapa == Etapa.LUTA) {
                verificarFimDoRound(agora);
            } else {
                enviarVistas();
            }
            return;
        }
        byte vencedor;
        if (!umVivo && !doisVivos) {
            vencedor = 0;
        } else {
            vencedor = !umVivo ? (byte) 2 : (byte) 1;
        }
        decidirPartida(agora, vencedor, motivo);
    }

    // -- Comandos da fase de jogo ---------------------------------------------

    boolean desistir(UUID jogador) {
        // Returns false when the surrender is refused: unknown player, already out, match over or
        // invalid, or an FFA fighter already eliminated. Otherwise the fighter leaves with reason
        // 5 and the match is resolved.
        Lutador l = porId.get(jogador);
        if (encerrada || invalida || l == null || l.fora || etapa == Etapa.FIM) {
            return false;
        }
        // No FFA um eliminado não tem do que desistir.
        if (ffa() && l.abatido) {
            return false;
        }
        eliminar(l, mundo.agora(), (byte) 5, "torneio.partida.desistiu");
        return true;
    }

    /** Pedido de um lutador ativo para pular a introdução; o mundo decide. */
    void pularIntro(UUID jogador) {
        // Only during INTRO and only for an active fighter; the request is passed on without
        // changing any state here.
        Lutador l = porId.get(jogador);
        if (encerrada || l == null || !l.ativo() || etapa != Etapa.INTRO) {
            return;
        }
        mundo.pedirPular(jogador);
    }

    /**
     * Arena entry reported by the world: a fighter in grace takes the full reconnection path,
     * anyone else is just marked present and gets a fresh view.
     */
    void entrou(UUID jogador) {
        Lutador l = porId.get(jogador);
        if (encerrada || l == null || l.fora) {
            return;
        }
        if (l.desconectado) {
            reconectou(jogador);
            return;
        }
        if (!l.naArena) {
            l.naArena = true;
            enviarVista(l);
        }
    }

    /**
     * A null reason is treated as PEDIDO, which, like other unlisted reasons, only clears the
     * arena flag. Teleports and death count as surrender for a fighter still in the fight, and the
     * arena being freed anuls the match.
     */
    void saiu(UUID jogador, SaidaMotivo motivo) {
        Lutador l = porId.get(jogador);
        if (encerrada || l == null) {
            return;
        }
        long agora = mundo.agora();
        switch (motivo == null ? SaidaMotivo.PEDIDO : motivo) {
            case DESCONECTOU -> desconectou(l, agora);
            case TELEPORTE_EXTERNO, MORTE -> {
                l.naArena = false;
                // Sair assim conta como desistência para quem ainda estava na luta.
                if (!l.fora && etapa != Etapa.FIM && !(ffa() && l.abatido)) {
                    eliminar(l, agora, (byte) 5, "torneio.partida.desistiu");
                }
            }
            case LIBERADA -> {
                l.naArena = false;
                anular(agora, "a arena foi liberada com a luta em andamento");
            }
            default -> l.naArena = false;
        }
    }

    /**
     * Outside LUTA and the roll call the returning fighter is frozen to match the stage. A fighter
     * who was not waiting only gets a fresh view.
     */
    void reconectou(UUID jogador) {
        Lutador l = porId.get(jogador);
        if (encerrada || l == null || l.fora) {
            return;
        }
        l.naArena = true;
        if (etapa != Etapa.LUTA && etapa != Etapa.CHAMADA) {
            mundo.congelar(l.id, true);
        }
        if (!l.desconectado) {
            enviarVista(l);
            return;
        }
        l.desconectado = false;
        String nome = mundo.nome(l.id);
        // Fora do FFA, quem volta no meio do round fica abatido até o próximo.
        boolean abaterVolta = !ffa() && etapa != Etapa.PAUSA
            && (etapa == Etapa.LUTA || etapa == Etapa.INTRO || etapa == Etapa.CONTAGEM);
        // During an interval or a pause the returning fighter rejoins normally instead.
        if (abaterVolta) {
            l.abatido = true;
            l.moverParaFora = true;
            mundo.congelar(l.id, true);
            for (Lutador outro : lutadores) {
                if (mundo.online(outro.id)) {
                    mundo.aviso(outro.id, "torneio.partida.volta_proximo", nome);
                }
            }
        } else {
            for (Lutador outro : lutadores) {
                if (outro != l && mundo.online(outro.id)) {
                    mundo.aviso(outro.id, "torneio.partida.voltou", nome);
                }
            }
        }
        // If every side now has someone connected, the pause ends 2 000 ms from now.
        if (etapa == Etapa.PAUSA && pausaPodeTerminar()) {
            retomarEmMs = mundo.agora() + PAUSA_ENTRE_ROUNDS_MS;
        }
        enviarVistas();
    }

    /**
     * During a fight with ring-out this is a fall, or an elimination in FFA. In any other case
     * only the first report time is kept, and verificarLimites moves the fighter back later.
     */
    void foraDosLimites(UUID jogador) {
        Lutador l = porId.get(jogador);
        if (encerrada || l == null || l.fora) {
            return;
        }
        long agora = mundo.agora();
        if (etapa == Etapa.LUTA && ringOutAtivo && l.ativo() && !l.abatido) {
            if (ffa()) {
                eliminarFfa(l, (byte) 2, null, agora);
            } else {
                abater(l, (byte) 2);
                verificarFimDoRound(agora);
            }
            return;
        }
        if (l.foraLimitesMs == 0) {
            l.foraLimitesMs = agora;
        }
    }

    /** Recoloca quem ficou fora dos limites por VOLTA_LIMITES_MS. */
    private void verificarLimites(long agora) {
        // The mark is cleared before acting, and the fighter is only moved when still in the
        // arena, online and, per the world, still outside.
        for (Lutador l : lutadores) {
            if (l.foraLimitesMs == 0 || agora - l.foraLimitesMs < VOLTA_LIMITES_MS) {
                continue;
            }
            l.foraLimitesMs = 0;
            if (!l.fora && l.naArena && mundo.online(l.id) && !mundo.dentroDosLimites(l.id)) {
                // O abatido vai para a posição de espectador; se não der, volta à entrada.
                if (!(l.abatido && mundo.posicionarEspectador(l.id))) {
                    mundo.posicionar(l.id, l.entrada);
                }
            }
        }
    }

    /** Durante a luta, leva os abatidos para a posição de espectador. */
    private void moverCaidos() {
        // The flag is consumed even when the move is skipped. Since this only runs in LUTA, a
        // fighter whose fall ended the round is not moved here, and novoRound clears the flag at
        // the next round.
        if (etapa != Etapa.LUTA) {
            return;
        }
        for (Lutador l : lutadores) {
            if (!l.moverParaFora) {
                continue;
            }
            l.moverParaFora = false;
            if (!l.abatido || !l.naArena || !mundo.online(l.id)) {
                continue;
            }
            mundo.posicionarEspectador(l.id);
        }
    }

    /**
     * Lethal hit with no known killer; in FFA the KO goes to the last attacker inside the credit
     * window, if any.
     */
    void golpeLetal(UUID jogador) {
        golpeLetal(jogador, null);
    }

    /**
     * Golpe letal: abate o alvo. No FFA elimina e credita o KO ao matador
     * (ou ao último atacante dentro da janela).
     */
    void golpeLetal(UUID alvo, UUID matador) {
        // Ignored outside LUTA and for fighters already down, out or waiting to reconnect.
        Lutador l = porId.get(alvo);
        if (encerrada || l == null || etapa != Etapa.LUTA || !l.ativo() || l.abatido) {
            return;
        }
        long agora = mundo.agora();
        if (ffa()) {
            eliminarFfa(l, (byte) 1, matador, agora);
        } else {
            abater(l, (byte) 1);
            verificarFimDoRound(agora);
        }
    }

    /**
     * At FIM the match is already ending, so a release then changes nothing.
     */
    void aoLiberarArena() {
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        anular(mundo.agora(), "a arena foi liberada com a luta em andamento");
    }

    /** Encerra a partida sem vencedor e sem colocações; a limpeza vem no próximo tick. */
    private void anular(long agora, String motivo) {
        // Also clears any FFA placements, so the report carries no winner and no placings; with
        // proximoPassoMs set to now, the FIM branch of tick cleans up on its next run.
        if (encerrada || etapa == Etapa.FIM) {
            return;
        }
        LOG.warn("[Torneio/Partida] {} (torneio {} confronto {}) anulada: {}",
            id, pedido.torneioId(), pedido.confrontoId(), motivo);
        relogio.parar(agora);
        etapa = Etapa.FIM;
        geracao++;
        vencedorFinal = 0;
        motivoFinal = 0;
        colocacoesFinais = List.of();
        proximoPassoMs = agora;
        mundo.cancelarCenas();
        avisarTodos("torneio.partida.anulada", pedido.confrontoId());
        enviarVistas();
    }

    // -- Espectadores ---------------------------------------------------------

    /**
     * Põe um não-lutador para assistir. Devolve a chave do motivo quando não
     * dá; {@code null} é entrada feita (ou já assistia).
     */
    String assistir(UUID jogador) {
        // Fighters of this match cannot watch, and watching needs a ready arena. A current
        // spectator asking again gets null without a second world call, and the cap is checked
        // before the world is asked.
        if (jogador == null || encerrada || invalida || etapa == Etapa.FIM
            || !pronta || porId.containsKey(jogador)) {
            return "torneio.partida.assistir.indisponivel";
        }
        if (espectadores.contains(jogador)) {
            return null;
        }
        if (espectadores.size() >= maxEspectadores) {
            return "torneio.partida.assistir.cheia";
        }
        if (!mundo.observar(jogador)) {
            return "torneio.partida.assistir.indisponivel";
        }
        espectadores.add(jogador);
        mundo.enviarVista(jogador, vista((byte) 0, mundo.agora()));
        return null;
    }

    /**
     * Tira o espectador. Devolve se ele assistia. Se estiver online, sai da
     * arena e o painel é fechado.
     */
    boolean sairAssistir(UUID jogador) {
        // Offline spectators are only dropped from the set.
        if (jogador == null || !espectadores.remove(jogador)) {
            return false;
        }
        if (mundo.online(jogador)) {
            mundo.sair(jogador);
            mundo.enviarVista(jogador, null);
        }
        return true;
    }

    /** Esquece os espectadores que saíram do servidor ou do nível da arena. */
    private void verificarEspectadores() {
        // Iterates over a copy because spectators are removed inside the loop; a spectator who
        // left the arena's level but stayed online also loses the panel.
        if (espectadores.isEmpty()) {
            return;
        }
        for (UUID jogador : new ArrayList<>(espectadores)) {
            if (mundo.online(jogador) && mundo.noNivelDaArena(jogador)) {
                continue;
            }
            espectadores.remove(jogador);
            if (mundo.online(jogador)) {
                mundo.enviarVista(jogador, null); // ainda online: o painel cai junto
            }
        }
    }

    /**
     * The login time postpones the next entry attempt by 1 500 ms. In the roll call the reminder
     * counts to the presence deadline after the call (42 300 ms left shows 43) or to the call time
     * before it.
     */
    void login(UUID jogador) {
        Lutador l = porId.get(jogador);
        if (encerrada || invalida || l == null) {
            return;
        }
        long agora = mundo.agora();
        l.loginMs = agora;
        enviarVista(l);
        if (etapa == Etapa.CHAMADA && !l.fora) {
            if (chamou) {
                mundo.aviso(l.id, "torneio.partida.chamada.agora", pedido.confrontoId(),
                    segundosAte(presencaFimMs, agora));
            } else {
                mundo.aviso(l.id, "torneio.partida.chamada", pedido.confrontoId(),
                    segundosAte(pedido.chamadaMs(), agora));
            }
        }
    }

    // -- Telemetria -----------------------------------------------------------

    /**
     * @param valorFinalBp dano causado pelo atacante na vítima
     */
    void danoCausado(UUID atacanteId, UUID vitimaId, BigDecimal valorFinalBp) {
        // Only positive damage during LUTA counts, between fighters on different sides who are
        // both still in the match, so self-damage is ignored. It adds to the attacker's round
        // damage and to the side's running total.
        if (encerrada || etapa != Etapa.LUTA
            || valorFinalBp == null || valorFinalBp.signum() <= 0) {
            return;
        }
        Lutador atacante = porId.get(atacanteId);
        Lutador vitima = porId.get(vitimaId);
        if (atacante == null || vitima == null || atacante.lado == vitima.lado
            || atacante.fora || vitima.fora) {
            return;
        }
        atacante.danoRound = atacante.danoRound.add(valorFinalBp);
        danoTotal[atacante.lado] = danoTotal[atacante.lado].add(valorFinalBp);
        // Guarda o último atacante para o crédito do KO no FFA.
        vitima.ultimoAtacante = atacante.id;
        vitima.ultimoAtaqueMs = mundo.agora();
    }

    /** Um lutador na arena está protegido fora da luta, abatido ou fora da partida. */
    boolean protegido(UUID jogador) {
        // Non-fighters and fighters outside the arena get false, so this protection only applies
        // inside the arena.
        if (encerrada || invalida) {
            return false;
        }
        Lutador l = porId.get(jogador);
        if (l == null || !l.naArena) {
            return false;
        }
        return etapa != Etapa.LUTA || l.abatido || l.fora;
    }

    /**
     * Only team mode answers true, for two different fighters on the same side, and only while the
     * arena has not taken over team filtering.
     */
    boolean aliados(UUID atacanteId, UUID alvoId) {
        if (encerrada || invalida || arenaFiltraEquipes) {
            return false; // com as equipes na arena, ela mesma cuida disso
        }
        if (modo != 1 || atacanteId == null || atacanteId.equals(alvoId)) {
            return false;
        }
        Lutador a = porId.get(atacanteId);
        Lutador b = porId.get(alvoId);
        return a != null && b != null && a.lado == b.lado;
    }

    // -- Comandos administrativos ---------------------------------------------

    void cancelar(String motivo) {
        // Cleans up without reporting, so aoFim is never called for a cancelled match; an invalid
        // match is cancelled without warnings.
        if (encerrada) {
            return;
        }
        if (!invalida) {
            LOG.info("[Torneio/Partida] {} (torneio {} confronto {}) cancelada: {}",
                id, pedido.torneioId(), pedido.confrontoId(), motivo);
            avisarTodos("torneio.partida.cancelada", pedido.confrontoId());
        }
        limpar(false);
    }

    /**
     * Falha interna desta partida. As primeiras anulam a partida; a partir da
     * terceira (ou já no fim) ela é limpa e reportada sem vencedor se ainda
     * não havia um.
     */
    void falhou() {
        // The first two failures anul the match, and cleanup then happens on the next tick. A
        // third failure, or any failure once the match is at FIM, cleans up at once and reports,
        // keeping a winner decided before FIM.
        if (encerrada) {
            return;
        }
        falhas++;
        if (falhas < 3 && etapa != Etapa.FIM) {
            anular(mundo.agora(), "erro interno");
            return;
        }
        if (etapa != Etapa.FIM) {
            vencedorFinal = 0;
            motivoFinal = 0;
            colocacoesFinais = List.of();
        }
        limpar(true);
    }

    /**
     * Limpeza idempotente: restaura e tira quem está na arena, solta o
     * congelamento e o vínculo, libera a arena e, se pedido, entrega o
     * resultado uma só vez.
     */
    private void limpar(boolean reportar) {
        // Steps run in order, each inside seguro so one failure does not skip the rest: cancel
        // scenes, restore fighters in the arena, unbind, unfreeze everyone, take out online
        // fighters in the arena or forget offline ones, remove spectators, free the arena, close
        // fighter panels. An invalid match skips all of these and only deregisters and reports.
        if (encerrada) {
            return;
        }
        encerrada = true;
        etapa = Etapa.ENCERRADA;
        geracao++;
        if (!invalida) {
            seguro("cenas", mundo::cancelarCenas);
            for (Lutador l : lutadores) {
                if (l.naArena && mundo.online(l.id)) {
                    seguro("restauro", () -> mundo.restaurar(l.id, RESTAURO_FIM));
                }
            }
            seguro("regras", mundo::desvincular);
            for (Lutador l : lutadores) {
                seguro("congelar", () -> mundo.congelar(l.id, false));
            }
            for (Lutador l : lutadores) {
                if (mundo.online(l.id)) {
                    if (l.naArena) {
                        seguro("sair", () -> mundo.sair(l.id));
                    }
                } else {
                    seguro("esquecer", () -> mundo.esquecer(l.id));
                }
                l.naArena = false;
            }
            // Os espectadores saem e têm o painel fechado antes de a arena ser liberada.
            for (UUID espectador : espectadores) {
                if (!mundo.online(espectador)) {
                    continue;
                }
                seguro("espectador", () -> mundo.sair(espectador));
                seguro("hud", () -> mundo.enviarVista(espectador, null));
            }
            espectadores.clear();
            seguro("arena", mundo::liberarArena);
            for (Lutador l : lutadores) {
                if (mundo.online(l.id)) {
                    seguro("hud", () -> mundo.enviarVista(l.id, null));
                }
            }
        }
        seguro("registro", aoDesregistrar);
        // The result is built after the world steps, from the stored winner and scoreboard; an
        // exception thrown by aoFim is logged and does not escape.
        if (reportar && !resultadoEntregue) {
            resultadoEntregue = true;
            PartidaServico.PartidaResultado resultado = resultado();
            LOG.info("[Torneio/Partida] {} (torneio {} confronto {}) fim: lado {} motivo {} placar {}-{} colocações {}",
                id, pedido.torneioId(), pedido.confrontoId(), resultado.ladoVencedor(),
                resultado.motivo(), resultado.placarA(), resultado.placarB(), resultado.colocacoes().size());
            try {
                aoFim.accept(resultado);
            } catch (RuntimeException e) {
                LOG.error("[Torneio/Partida] {}: o aoFim do motor falhou", id, e);
            }
        }
    }

    /**
     * The label only names the step in the log line; runtime exceptions are logged and swallowed,
     * while errors still propagate.
     */
    private void seguro(String etapa, Runnable acao) {
        try {
            acao.run();
        } catch (RuntimeException e) {
            LOG.error("[Torneio/Partida] {}: limpeza '{}' falhou", id, etapa, e);
        }
    }

    /**
     * Two-sided matches report wins per side; both modes pass the round list from the scoreboard.
     */
    PartidaServico.PartidaResultado resultado() {
        // No FFA o resultado são as colocações; o placar de vitórias vai zerado.
        return new PartidaServico.PartidaResultado(id, pedido.torneioId(), pedido.confrontoId(),
            vencedorFinal, motivoFinal,
            (byte) (ffa() ? 0 : placar.vitorias(1)),
            (byte) (ffa() ? 0 : placar.vitorias(2)),
            placar.rounds(), ffa() ? colocacoesFinais : List.of());
    }

    // -- Projeção -------------------------------------------------------------

    byte fase() {
        // Numeric stage for the client view; FIM and ENCERRADA both map to 6.
        return switch (etapa) {
            case CHAMADA -> (byte) 0;
            case INTRO -> (byte) 1;
            case CONTAGEM -> (byte) 2;
            case LUTA -> (byte) 3;
            case INTERVALO -> (byte) 4;
            case PAUSA -> (byte) 5;
            case FIM, ENCERRADA -> (byte) 6;
        };
    }

    /**
     * escalaMs is the instant the client counts toward: the call time, the scheduled start or the
     * presence deadline in the roll call, the clock's end in LUTA, the next step in INTERVALO and
     * FIM, and in PAUSA the earliest grace end or else the resume time. elapsadoMs carries the
     * round time left while the clock is stopped in scenes and pauses.
     */
    PartidaVista vista(byte ladoVisto, long agora) {
        long escalaMs = 0;
        long elapsadoMs = 0;
        switch (etapa) {
            case CHAMADA -> escalaMs = !chamou ? pedido.chamadaMs()
                : (inicioMarcadoMs != 0 ? inicioMarcadoMs : presencaFimMs);
            case INTRO, CONTAGEM -> elapsadoMs = relogio.restanteMs(agora);
            case LUTA -> escalaMs = relogio.fimMs();
            case INTERVALO, FIM -> escalaMs = proximoPassoMs;
            case PAUSA -> {
                long prazoGraca = menorGraca();
                escalaMs = prazoGraca != 0 ? prazoGraca : retomarEmMs;
                elapsadoMs = relogio.restanteMs(agora);
            }
            default -> { }
        }
        // The roll call always shows round 1; later the round is at least 1, and the two-sided
        // view clamps it to 127.
        int roundVisto = etapa == Etapa.CHAMADA ? 1 : Math.max(1, roundAtual);
        List<RegraChip> chipsVistos = morteSubita && etapa != Etapa.CHAMADA
            ? chipsMorteSubita : chips;
        // FFA sends empty a and b sides, best of 1 and round 1, and the floor as shown with the
        // next shrink; two-sided views send the full floor and the score per side.
        if (ffa()) {
            // FFA: um grupo por lado, com os pontos ao vivo e sem placar de vitórias.
            List<LadoVista> grupos = new ArrayList<>(nLados);
            for (int l = 1; l <= nLados; l++) {
                List<UUID> gIds = idsPorLado.get(l - 1);
                Lutador b = gIds.isEmpty() ? null : porId.get(gIds.get(0));
                grupos.add(new LadoVista(gIds, nomeLado(l), titulo(gIds), cor(l),
                    (byte) 0, new byte[0], ativos(gIds), pontosAoVivo(b)));
            }
            return new PartidaVista(id, pedido.torneioId(), pedido.confrontoId(),
                pedido.rodada(), pedido.totalRodadas(),
                LadoVista.VAZIO, LadoVista.VAZIO,
                (byte) 1, (byte) 1, fase(), escalaMs, agora,
                elapsadoMs, chipsVistos, ringOutAtivo,
                pisoMostrado, pisoMinY, ladoVisto, grupos, modo);
        }
        List<UUID> idsA = idsPorLado.get(0);
        List<UUID> idsB = idsPorLado.get(1);
        LadoVista vistaA = new LadoVista(idsA, nomeLado(1), titulo(idsA), COR_A,
            (byte) placar.vitorias(1), placar.motivos(1), ativos(idsA), 0);
        LadoVista vistaB = new LadoVista(idsB, nomeLado(2), titulo(idsB), COR_B,
            (byte) placar.vitorias(2), placar.motivos(2), ativos(idsB), 0);
        return new PartidaVista(id, pedido.torneioId(), pedido.confrontoId(),
            pedido.rodada(), pedido.totalRodadas(),
            vistaA, vistaB,
            (byte) placar.melhorDe(),
            (byte) Math.min(Byte.MAX_VALUE, roundVisto),
            fase(), escalaMs, agora,
            elapsadoMs, chipsVistos, ringOutAtivo,
            piso, pisoMinY, ladoVisto, List.of(), modo);
    }

    /**
     * One flag per id, true only for a fighter standing, connected and in the match; unknown ids
     * give false.
     */
    private List<Boolean> ativos(List<UUID> ids) {
        List<Boolean> resultado = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            Lutador l = porId.get(id);
            resultado.add(l != null && !l.fora && !l.abatido && !l.desconectado);
        }
        return resultado;
    }

    /**
     * The side is clamped into the table: side 1 uses index 0, side 9 would use the last index,
     * and side 0 the first.
     */
    private static int cor(int lado) {
        return CORES[Math.max(0, Math.min(CORES.length - 1, lado - 1))];
    }

    /**
     * Silent once ended or invalid. Each online fighter gets a view marked with their side;
     * spectators share one view built with side 0.
     */
    private void enviarVistas() {
        if (encerrada || invalida) {
            return;
        }
        long agora = mundo.agora();
        for (Lutador l : lutadores) {
            if (mundo.online(l.id)) {
                mundo.enviarVista(l.id, vista(l.lado, agora));
            }
        }
        // Os espectadores recebem uma mesma vista, sem lado.
        if (!espectadores.isEmpty()) {
            PartidaVista vistaObservador = vista((byte) 0, agora);
            for (UUID espectador : espectadores) {
                if (mundo.online(espectador)) {
                    mundo.enviarVista(espectador, vistaObservador);
                }
            }
        }
    }

    /**
     * Single-fighter refresh with the same guards.
     */
    private void enviarVista(Lutador l) {
        if (encerrada || invalida || !mundo.online(l.id)) {
            return;
        }
        mundo.enviarVista(l.id, vista(l.lado, mundo.agora()));
    }

    /**
     * Earliest grace end among fighters still waiting, or 0 when nobody is waiting.
     */
    private long menorGraca() {
        long menor = 0;
        for (Lutador l : lutadores) {
            if (!l.fora && l.desconectado && (menor == 0 || l.graceFimMs < menor)) {
                menor = l.graceFimMs;
            }
        }
        return menor;
    }

    /**
     * A side missing from the request, or without a name, gives an empty string.
     */
    private String nomeLado(int lado) {
        // No FFA o lado é a posição na lista de lados do pedido.
        PartidaServico.LadoPedido ladoPedido;
        if (ffa()) {
            List<PartidaServico.LadoPedido> pedidos = pedido.lados();
            ladoPedido = (lado >= 1 && lado <= pedidos.size()) ? pedidos.get(lado - 1) : null;
        } else {
            ladoPedido = lado == 1 ? pedido.a() : pedido.b();
        }
        return ladoPedido == null || ladoPedido.nome() == null ? "" : ladoPedido.nome();
    }

    /** O título do primeiro jogador do lado; vazio se não houver. */
    private String titulo(List<UUID> ids) {
        // Only the first id of the side is asked.
        if (ids.isEmpty()) {
            return "";
        }
        String t = mundo.titulo(ids.get(0));
        return t == null ? "" : t;
    }

    /**
     * Counts anyone not out, whether connected, downed or present.
     */
    private boolean ladoVivo(int lado) {
        for (Lutador l : lutadores) {
            if (l.lado == lado && !l.fora) {
                return true;
            }
        }
        return false;
    }

    private int ladosComGente() {
        int n = 0;
        for (int lado = 1; lado <= nLados; lado++) {
            if (ladoVivo(lado)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Stricter than ladoVivo: the fighter must also be in the arena and online.
     */
    private boolean ladoPresente(int lado) {
        for (Lutador l : lutadores) {
            if (l.lado == lado && !l.fora && l.naArena && mundo.online(l.id)) {
                return true;
            }
        }
        return false;
    }

    /** Vida média dos lutadores do lado ainda na partida. */
    private long vidaLado(int lado) {
        // Integer mean over fighters not out, downed and disconnected ones included: life 800 and
        // 401 averages to 600 after truncation; a side with nobody gives 0.
        long soma = 0;
        int n = 0;
        for (Lutador l : lutadores) {
            if (l.lado == lado && !l.fora) {
                soma += mundo.vidaBp(l.id);
                n++;
            }
        }
        return n == 0 ? 0 : soma / n;
    }

    /**
     * Sums round damage over the whole side, including fighters already out, unlike vidaLado.
     */
    private BigDecimal danoLado(int lado) {
        BigDecimal total = BigDecimal.ZERO;
        for (Lutador l : lutadores) {
            if (l.lado == lado) {
                total = total.add(l.danoRound);
            }
        }
        return total;
    }

    /**
     * Only active fighters get a post, downed ones included.
     */
    private List<PartidaMundo.Posto> postos(int lado) {
        List<PartidaMundo.Posto> resultado = new ArrayList<>();
        for (Lutador l : lutadores) {
            if (l.lado == lado && l.ativo()) {
                resultado.add(new PartidaMundo.Posto(l.id, l.entrada));
            }
        }
        return resultado;
    }

    /**
     * Audience for scenes and stamps: fighters in the arena and online, downed ones included, then
     * online spectators.
     */
    private List<UUID> publico() {
        List<UUID> plateia = new ArrayList<>();
        for (Lutador l : lutadores) {
            if (l.naArena && mundo.online(l.id)) {
                plateia.add(l.id);
            }
        }
        for (UUID espectador : espectadores) {
            if (mundo.online(espectador)) {
                plateia.add(espectador);
            }
        }
        return plateia;
    }

    /**
     * Fighters only, online ones wherever they are; spectators are reached through avisarPublico.
     */
    private void avisarTodos(String chave, Object... argumentos) {
        for (Lutador l : lutadores) {
            if (mundo.online(l.id)) {
                mundo.aviso(l.id, chave, argumentos);
            }
        }
    }

    /** Avisa lutadores e espectadores. */
    private void avisarPublico(String chave, Object... argumentos) {
        avisarTodos(chave, argumentos);
        for (UUID espectador : espectadores) {
            if (mundo.online(espectador)) {
                mundo.aviso(espectador, chave, argumentos);
            }
        }
    }

    /** Segundos até o alvo, arredondados para cima e nunca negativos. */
    static int segundosAte(long alvoMs, long agoraMs) {
        // Example: 1 001 ms left gives 2, exactly 1 000 gives 1, and a target already past gives
        // 0; huge gaps are capped at Integer.MAX_VALUE before the cast.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, (alvoMs - agoraMs + 999) / 1000));
    }
}
