/*
 * Runs boss events from opening to payout. Each call to tique does three things once a second: it
 * expires the cosmic trail, works the schedule and retries the payment queue. On every tick it
 * samples tick timing to pick a lag mode and walks each open event through its phase machine. All
 * world work goes through Portas: spawning, fight steps, scenes, zone scans and packets. Events
 * live in ativos and share the persisted Estado, the in-memory Ritmo records and the schedule
 * reservations. The dirty flags estadoSujo and sujo batch the state broadcast and the file write,
 * and fechamento flushes both at the end of a tick or an admin call. boot must run first, because
 * it loads Estado and closes events the previous run left open.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dragonminez.champions.api.bosses.ChampionsBossesApi;
import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossParteVisao;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.bosses.comum.BossVisao;
import com.dragonminez.champions.bosses.comum.BossesRegras;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.comum.Medalha;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conduz os eventos de boss: abre pela agenda ou pelo admin, roda a máquina de
 * fases, mede o lag, reserva e solta os horários, fecha a conta e entrega os
 * pagamentos pendentes. O mundo fica atrás de {@link Portas}.
 */
public final class BossDiretor {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /* ----- nomes de cena e motivos de fim ----- */
    public static final String CENA_QUEDA = "queda";
    /**
     * These end reasons are stored in motivoFim. fecharConta pays only when the fight clock had
     * started and the event ended in victory, reinicio or parado. It also pays on fuga when
     * diretor.paga_na_fuga is set.
     */
    public static final String FIM_VITORIA = "vitoria";
    public static final String FIM_FUGA = "fuga";
    public static final String FIM_SINAL = "sinal_perdido";
    public static final String FIM_REINICIO = "reinicio";
    public static final String FIM_PARADO = "parado";
    //o corpo não nasceu
    public static final String FIM_FALHOU = "falhou";
    public static final String SISTEMA = "bosses";
    /** Medalha de quem coletou o rastro. */
    public static final String MEDALHA_RASTRO = "rastro";

    /* ----- as portas ----- */

    public interface Portas {
        /** Há um encontro registrado? */
        boolean temEncontro();

        /** A sala universal está pronta? */
        boolean salaPronta();

        /**
         * Faz o corpo do boss nascer na frente.
         *
         * @return {@code false} se o corpo não nasceu
         */
        boolean nascer(EventoBoss evento, EventoBoss.Frente frente);

        /** Um passo da luta naquela frente, no instante dado. */
        void passo(EventoBoss evento, EventoBoss.Frente frente, long agora);

        /** Toca a cena para os jogadores. */
        void cena(EventoBoss evento, EventoBoss.Frente frente, String cena, List<UUID> jogadores);

        /** Some com o corpo. {@code vitoria} diz se o boss foi vencido. */
        void remover(EventoBoss evento, EventoBoss.Frente frente, boolean vitoria);

        /** O corpo daquela frente está de verdade no mundo? */
        boolean temCorpo(EventoBoss.Frente frente);

        /** Quem está dentro da zona do evento agora. */
        List<UUID> naZona(EventoBoss evento);

        /** Quantas pessoas estão no servidor agora. */
        int online();

        /** O instante do AMANHECER, para segurar os slots mundiais que cruzam com ele; 0 quando não há. */
        default long t0AmanhecerMs() {
            // Zero turns the dawn check off. Every world slot is tested against this instant
            // through BossAgenda.reservadoParaAmanhecer, both when opening and when reserving.
            return 0L;
        }

        /**
         * Payment retries after the first attempt, and the delivery of the result packet, both go
         * ahead only when this returns true for the player.
         */
        boolean online(UUID jogador);

        /**
         * Asked only when a participant has no recorded name and the account parses as a UUID. A
         * null answer becomes an empty name.
         */
        String nomeDe(UUID jogador);

        /** Sorteia um ponto público do planeta. */
        PontosPublicos.Ponto sortearPonto(String planeta, Random sorteio);

        /** Acha um ponto público pelo id; {@code null} quando não existe. */
        PontosPublicos.Ponto pontoPorId(String pontoId);

        /** Prepara o mundial no ponto; {@code false} cancela a abertura. */
        boolean prepararMundial(EventoBoss evento, PontosPublicos.Ponto ponto);

        /** Prepara o universal; {@code false} cancela a abertura. */
        boolean prepararUniversal(EventoBoss evento, Random sorteio);

        /** Quantos lutam no evento; por padrão, quem está nas frentes. */
        default int lutadores(EventoBoss ev) {
            // Sums the player lists of all fronts, so it reads zero until a zone scan or the
            // Portas implementation fills them.
            int n = 0;
            for (EventoBoss.Frente f : ev.frentes.values()) n += f.jogadores.size();
            return n;
        }

        /** Quantos estão no portal do evento. */
        default int noPortal(EventoBoss ev) {
            // The zero defaults here are copied straight into the view packet by visao.
            return 0;
        }

        /** Quantas frentes existem de fato. */
        default int frentes(EventoBoss ev) {
            return ev.frentes.size();
        }

        /** Vagas por frente. */
        default int vagasPorFrente(EventoBoss ev) {
            return 0;
        }

        /** O tipo de ação e a chave do motivo para o botão do portal. */
        default String[] acao(UUID jogador, EventoBoss ev) {
            // With no event the button shows a wait message key; with an event it offers tracking
            // with an empty key. acaoJson reads index 0 as the type and index 1 as the reason key.
            return ev == null
                ? new String[]{"nenhuma", "bosses.acao.aguarde"}
                : new String[]{"rastrear", ""};
        }

        /** Se a trégua vale agora; por padrão, a regra do diretor. */
        default boolean tregua(EventoBoss ev, long agora) {
            // The default defers to the static phase rule below, so an override only changes what
            // the view packet reports.
            return BossDiretor.tregua(ev, agora);
        }

        /** A distância do jogador ao evento, em km. NaN quando não houver. */
        default double distanciaKm(UUID jogador, EventoBoss ev) {
            // A NaN distance makes destaqueDe leave out both distKm and the ETA block.
            return Double.NaN;
        }

        /** As chaves dos lugares do planeta, para o catálogo. */
        default List<String> lugares(String planeta) {
            // Each key returned here is listed under lugares for the boss's first planet in the
            // catalogue JSON.
            return List.of();
        }

        /** Quantas vidas esta pessoa ainda tem; -1 quando não se aplica. */
        default int vidas(UUID jogador) {
            // parteDe copies this straight into the player's part, so -1 reaches the client as is.
            return -1;
        }

        /** Anota os corpos do evento para o arquivo. */
        default void corpos(EventoBoss ev, List<BossPersistencia.CorpoSalvo> saida) {
        }

        /** Some com corpos que sobraram no mundo de um boot anterior. */
        default void limparOrfaos(List<BossPersistencia.CorpoSalvo> perdidos) {
        }

        /** Religa um evento restaurado do arquivo. */
        default void religar(EventoBoss ev) {
        }

        /** Descarta o corpo da frente. */
        default void descartar(EventoBoss.Frente frente) {
        }

        /** Manda um pacote a todos os jogadores. */
        void paraTodos(int tipo, String json);

        /**
         * Packet types used in this class: 0 carries the full state JSON and 5 carries a paid
         * result.
         */
        void enviar(UUID jogador, int tipo, String json);
    }

    /** O pacote do estado do diretor. */
    public static final class EstadoPacote {
        /**
         * Serialised by estadoJson. rastroPlaneta and rastroAteMs stay null unless a cosmic trail
         * is lit when the packet is built.
         */
        public List<BossVisao> eventos = new ArrayList<>();
        public long agoraMs;
        public String rastroPlaneta;
        public Long rastroAteMs;
    }

    /** O que o diretor acompanha em cada evento aberto. */
    private static final class Ritmo {
        /**
         * Earliest time atualizarZona may rescan the world zone. It starts at zero, so the first
         * check scans at once.
         */
        long proximaZona;
        /**
         * Respawns used so far by conferirCorpo, compared against diretor.renascer_max. Ritmo is
         * not part of Estado, so salvar never writes it.
         */
        int renascidos;
        /** conta para a medalha dela, para a agenda do portal. */
        final Map<String, String> medalhas = new LinkedHashMap<>();
        /** IPs que já pegaram o rastro deste evento. */
        final Set<String> ipsRastro = new HashSet<>();
    }

    /** O prêmio informado para uma chave de pagamento. */
    private record Premio(String tp, List<BossResultadoVisao.Item> itens) {
    }

    /** O id da reserva na agenda geral e quando ela termina. */
    private record ReservaSlot(String id, long fimMs) {
    }

    private final Portas portas;
    /**
     * May be null. boot then starts from an empty Estado, and salvar skips the disk write.
     */
    private final BossPersistencia arquivo;
    /**
     * Shared by boss selection, point selection and universal preparation, so a seeded Random
     * makes openings repeatable.
     */
    private final Random sorteio;

    /**
     * Replaced whole by boot. Everything that must survive a restart lives here: pending and paid
     * payments, past summaries, fury flags, last slots and the sequence.
     */
    private BossPersistencia.Estado estado = new BossPersistencia.Estado();
    /**
     * Insertion order matters: forcarFase without an id takes the first event opened, and the
     * state packet lists events in opening order.
     */
    private final Map<String, EventoBoss> ativos = new LinkedHashMap<>();
    private final Map<String, Ritmo> ritmos = new HashMap<>();
    /**
     * Keyed by payment key. informarPremio fills it and entregarResultado removes the entry on
     * delivery. encerrar empties the whole map whenever any event closes.
     */
    private final Map<String, Premio> premios = new HashMap<>();
    /** chave do slot (ou do evento avulso) para a reserva na agenda geral. */
    private final Map<String, ReservaSlot> reservas = new HashMap<>();

    /**
     * Null leaves processarPagamentos idle, so pending payments and end records stay queued until
     * a callback is set.
     */
    private ChampionsBossesApi.Callback callback;
    /**
     * Requests a file write, done by fechamento through salvar and cleared there.
     */
    private boolean sujo;
    /**
     * Requests a state broadcast to all players, also done by fechamento.
     */
    private boolean estadoSujo;
    /**
     * Gate for the once-a-second work in tique; it starts at zero, so the first tick runs that
     * work.
     */
    private long proximoSegundo;
    /**
     * Next time reservarProximas runs. aoRecarregar sets it to zero to force an early refresh.
     */
    private long proximasReservas;
    private long proximoEstado;
    private long proximoCheckpoint;
    /**
     * Throttles the schedule's "held" and "dawn" log lines to one a minute, shared by both
     * categories.
     */
    private long proximoRegistro;
    /**
     * One throttle shared by per-event tick failures and fight-step failures: at most one error
     * log every 5 seconds.
     */
    private long ultimoErroLog;

    /**
     * Timestamps of recent ticks, used by amostrarLag to measure TPS over a sliding window.
     */
    private final ArrayDeque<Long> ticks = new ArrayDeque<>();
    private BossesRegras.ModoLag modoLag = BossesRegras.ModoLag.NORMAL;
    /**
     * The mode the latest sample points to. It becomes modoLag only after holding for the
     * hysteresis time.
     */
    private BossesRegras.ModoLag modoCandidato = BossesRegras.ModoLag.NORMAL;
    private long candidatoDesde;

    public BossDiretor(Portas portas, BossPersistencia arquivo, Random sorteio) {
        this.portas = portas;
        this.arquivo = arquivo;
        // A null Random is replaced, so sorteio is never null after construction.
        this.sorteio = sorteio == null ? new Random() : sorteio;
    }

    /* ============================================================
       leituras
       ============================================================ */

    public Collection<EventoBoss> eventos() {
        // A read-only view over the live map, so it reflects events opened or closed later.
        return Collections.unmodifiableCollection(ativos.values());
    }

    public EventoBoss evento(String id) {
        return ativos.get(id);
    }

    public BossPersistencia.Estado estado() {
        return estado;
    }

    public BossesRegras.ModoLag modoLag() {
        return modoLag;
    }

    public void callback(ChampionsBossesApi.Callback c) {
        this.callback = c;
    }

    /** A fração de vida do boss, entre 0 e 1. */
    public static double barra(EventoBoss ev) {
        // Example: vida 250 of vidaMax 1000 gives 0.25, and a negative vida clamps to 0. A vidaMax
        // of zero or less reports a full bar of 1.
        return ev.vidaMax > 0 ? Math.max(0, Math.min(1, ev.vida / ev.vidaMax)) : 1;
    }

    /** Se a trégua vale agora na fase do evento. */
    public static boolean tregua(EventoBoss ev, long agora) {
        // PRESSAGIO truces only in its last tregua_antes_ms; with the 120000 default and a
        // deadline at 1,000,000 that is from 880,000. RASTRO truces for the first
        // tregua_depois_ms, 180000 by default, after the trail starts. The fight phases listed are
        // always truce, and every other phase never is.
        return switch (ev.fase) {
            case PRESSAGIO ->
                agora >= ev.faseFimMs - (long) BossesConfig.numero("zona", "tregua_antes_ms", 120000);
            case RASTRO -> agora < ev.faseInicioMs + (long) BossesConfig.numero("zona", "tregua_depois_ms", 180000);
            case QUEDA, LUTA, SELANDO, GOLPE_CONJUNTO, ABERTURA, PREPARO, COLAPSO -> true;
            default -> false;
        };
    }

    /* ============================================================
       o tique
       ============================================================ */

    /**
     * Um passo do diretor.
     *
     * @param passos quantos passos da luta cabem neste tique
     */
    public void tique(long agora, int passos) {
        // With the key off nothing advances, including the schedule, payment retries and phase
        // deadlines.
        if (!BossesChave.ligada()) return;
        // proximoSegundo is moved 1000 ms past this tick rather than past the old mark, so a long
        // stall yields one catch-up pass, not a burst.
        boolean segundo = agora >= proximoSegundo;
        if (segundo) {
            proximoSegundo = agora + 1000L;
            vencerRastroPlaneta(agora);
            agenda(agora);
            processarPagamentos(agora);
        }
        // Tick timing is only sampled while an event is open. Once none remain, the history and
        // both modes are reset, so the next event starts at NORMAL without stale samples.
        if (!ativos.isEmpty()) amostrarLag(agora);
        else if (!ticks.isEmpty()) {
            ticks.clear();
            modoLag = modoCandidato = BossesRegras.ModoLag.NORMAL;
        }
        // Iterates a copy because avancar can reach encerrar, which removes the event from ativos.
        for (EventoBoss ev : new ArrayList<>(ativos.values())) {
            try {
                atualizarZona(ev, agora);
                avancar(ev, agora);
                if (ev.fase != BossFase.ENCERRADO) darPassos(ev, agora, passos);
                if (segundo && ev.fase.combate()) conferirCorpo(ev);
            } catch (RuntimeException | LinkageError e) {
                if (agora - ultimoErroLog >= 5000L) {
                    ultimoErroLog = agora;
                    LOG.error("[Bosses] evento {} falhou no tique", ev.id, e);
                }
            }
        }
        // Every checkpoint_seg, 15 s by default, the file is marked dirty if any event is in a
        // combat phase. Fight progress thus reaches disk even without phase changes.
        if (!ativos.isEmpty() && agora >= proximoCheckpoint) {
            proximoCheckpoint = agora + seg("diretor", "checkpoint_seg", 15);
            for (EventoBoss ev : ativos.values()) {
                if (ev.fase.combate()) {
                    sujo = true;
                    break;
                }
            }
        }
        // While events are open, the state packet is rebroadcast at least every estado_seg;
        // fechamento pushes proximoEstado forward.
        if (!ativos.isEmpty() && agora >= proximoEstado) estadoSujo = true;
        fechamento(agora);
    }

    private void fechamento(long agora) {
        // The broadcast runs before the save, and each flag is cleared before its work, so a flag
        // set during that work is flushed on the next call.
        if (estadoSujo) {
            estadoSujo = false;
            proximoEstado = agora + seg("diretor", "estado_seg", 5);
            portas.paraTodos(0, estadoJson(agora));
        }
        if (sujo) {
            sujo = false;
            salvar(false);
        }
    }

    /** Roda a máquina enquanto a fase mudar, até 12 vezes no mesmo tique. */
    private void avancar(EventoBoss ev, long agora) {
        // Repeats while phases keep changing, because some entries resolve at once. For example, a
        // universal LUTA can enter SELANDO with an inherited deadline already past, which then
        // leads to FUGA. Twelve rounds cap the work for one tick, and an ended event stops the
        // loop.
        for (int i = 0; i < 12; i++) {
            BossFase antes = ev.fase;
            passoDaMaquina(ev, agora);
            if (ev.fase == antes || ev.fase == BossFase.ENCERRADO) return;
        }
    }

    /**
     * Each case moves on only when its condition holds. Otherwise it leaves the phase alone, and
     * avancar stops.
     */
    private void passoDaMaquina(EventoBoss ev, long agora) {
        switch (ev.fase) {
            case PRESSAGIO -> {
                if (agora >= ev.faseFimMs) entrar(ev, BossFase.QUEDA, agora);
            }
            case QUEDA -> {
                if (agora >= ev.faseFimMs) entrar(ev, BossFase.LUTA, agora);
            }
            case LUTA -> luta(ev, agora);
            case SELANDO -> {
                // The bar reaching golpe_em, 5% by default, wins the race against the deadline
                // SELANDO inherited from the fight.
                if (barra(ev) <= golpeEm(ev)) entrar(ev, BossFase.GOLPE_CONJUNTO, agora);
                else if (agora >= ev.faseFimMs) fugir(ev, agora, FIM_FUGA);
            }
            case GOLPE_CONJUNTO -> {
                // Vencido, espera a cena de vitória acabar antes de seguir.
                if (ev.vitoria) {
                    if (agora >= fimEsperaVitoria(ev)) concluirVitoria(ev, agora);
                } else if (agora >= ev.faseFimMs) vencer(ev, agora, true);
            }
            case ABERTURA -> {
                if (agora >= ev.faseFimMs) entrar(ev, BossFase.LUTA, agora);
            }
            case PREPARO -> {
                if (agora >= ev.faseFimMs) entrar(ev, BossFase.ABERTURA, agora);
            }
            case COLAPSO -> {
                if (agora >= ev.faseFimMs) entrar(ev, BossFase.RASTRO, agora);
            }
            // Both end phases close through encerrar, because their accounts were already settled
            // when they were entered.
            case RASTRO, FUGA -> {
                if (agora >= ev.faseFimMs) encerrar(ev, agora);
            }
            case RACHADURA -> {
                if (agora >= ev.faseFimMs) entrar(ev, BossFase.PREPARO, agora);
            }
            default -> {
            }
        }
    }

    private void luta(EventoBoss ev, long agora) {
        // A zero lutaInicioMs means the fight clock has not started, because no body exists yet.
        // Until then the deadline is the espera_seg wait set on entering LUTA.
        if (ev.lutaInicioMs == 0L) {
            if (ev.categoria == BossCategoria.MUNDIAL) {
                EventoBoss.Frente f = frenteZero(ev);
                // A world boss spawns on front zero only once players are in the zone and no body
                // exists. A failed spawn cancels the event without pay.
                if (!f.jogadores.isEmpty() && !portas.temCorpo(f)) {
                    if (!portas.nascer(ev, f)) {
                        falhar(ev, agora);
                        return;
                    }
                    portas.cena(ev, f, CENA_QUEDA, new ArrayList<>(f.jogadores));
                }
            }
            if (algumCorpo(ev)) comecarLuta(ev, agora);
            else if (agora >= ev.faseFimMs) fugir(ev, agora, FIM_SINAL);
            return;
        }
        double b = barra(ev);
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            String s = ev.categoria.id();
            // A universal boss seals when its bar drops to selando_vida, 10% by default, or when
            // selando_seg remains. With a fight deadline T and the 60 s default, sealing starts at
            // T minus 60000.
            if (b <= BossesConfig.numero(s, "selando_vida", 0.1)
                || agora >= ev.faseFimMs - seg(s, "selando_seg", 60)) {
                entrar(ev, BossFase.SELANDO, agora);
            }
            return;
        }
        // A world boss goes to the joint strike at the golpe_em fraction, or flees when the fight
        // deadline passes.
        if (b <= golpeEm(ev)) entrar(ev, BossFase.GOLPE_CONJUNTO, agora);
        else if (agora >= ev.faseFimMs) fugir(ev, agora, FIM_FUGA);
    }

    private void comecarLuta(EventoBoss ev, long agora) {
        // The fight deadline starts again from now for the full fight length, replacing the espera
        // deadline set on entry.
        ev.lutaInicioMs = agora;
        ev.faseFimMs = agora + lutaMs(ev);
        estadoSujo = true;
        sujo = true;
    }

    /** Quanto dura a luta deste boss, pela agenda. */
    private long lutaMs(EventoBoss ev) {
        return BossAgenda.lutaBossMs(ev.categoria, ev.bossId);
    }

    private static double golpeEm(EventoBoss ev) {
        return BossesConfig.numero(ev.categoria.id(), "golpe_em", 0.05);
    }

    /** Entra na fase, marca o prazo dela e avisa quem está ouvindo. */
    private void entrar(EventoBoss ev, BossFase para, long agora) {
        // The new phase and its deadline are set before the side effects, so code run below, such
        // as spawning, already sees the new phase.
        BossFase de = ev.fase;
        ev.fase = para;
        ev.faseInicioMs = agora;
        ev.faseFimMs = fimDaFase(ev, para, agora);
        switch (para) {
            case QUEDA -> {
                // QUEDA rescans the zone first, so the spawn decision uses the current players. A
                // spawn failure ends the event inside falhar and returns early. Listeners then see
                // the move to ENCERRADO but not this QUEDA entry.
                atualizarZonaAgora(ev, agora);
                EventoBoss.Frente f = frenteZero(ev);
                if (!f.jogadores.isEmpty() && !portas.nascer(ev, f)) {
                    falhar(ev, agora);
                    return;
                }
            }
            case LUTA -> {
                // Entering LUTA starts the fight clock only if a body already exists; otherwise
                // luta keeps polling until one appears or the wait runs out.
                if (algumCorpo(ev)) comecarLuta(ev, agora);
            }
            default -> {
            }
        }
        notificar(ev, de, para);
        estadoSujo = true;
        sujo = true;
    }

    private long fimDaFase(EventoBoss ev, BossFase para, long agora) {
        // Durations come from the category's config section in seconds. The prelude minimum is
        // read from the agenda section.
        String s = ev.categoria.id();
        long minPreludio = seg("agenda", "preludio_min_seg", 120);
        return switch (para) {
            case GOLPE_CONJUNTO -> agora + seg(s, "golpe_seg", 10);
            // Com horário marcado, a fase vai até o zero, durando ao menos o mínimo do prelúdio.
            case PREPARO -> ev.zeroMs > 0
                ? Math.max(agora + Math.min(minPreludio, seg(s, "preparo_seg", 480)), ev.zeroMs)
                : agora + seg(s, "preparo_seg", 480);
            case ABERTURA -> agora + seg(s, "abertura_seg", 8);
            case QUEDA -> agora + seg(s, "queda_seg", 10);
            // This is only the wait for a body; comecarLuta replaces it with the real fight
            // length.
            case LUTA -> agora + seg(s, "espera_seg", 600);
            // o selamento herda o prazo que a luta já tinha
            case SELANDO -> ev.faseFimMs;
            case COLAPSO -> agora + seg(s, "colapso_seg", 6);
            case RASTRO -> agora + seg(s, "rastro_seg", 600);
            case FUGA -> agora + seg(s, "fuga_seg", ev.categoria == BossCategoria.MUNDIAL ? 12 : 6);
            case RACHADURA -> agora + seg(s, "rachadura_seg", 20);
            // The same rule as PREPARO. With zeroMs 0 the phase simply lasts pressagio_seg, 600 s
            // by default.
            case PRESSAGIO -> ev.zeroMs > 0L
                ? Math.max(agora + Math.min(minPreludio, seg(s, "pressagio_seg", 600)), ev.zeroMs)
                : agora + seg(s, "pressagio_seg", 600);
            // Any other phase, ENCERRADO included, gets a deadline of now.
            default -> agora;
        };
    }

    private void vencer(EventoBoss ev, long agora, boolean esperarCena) {
        // Marks the win and removes the bodies as defeated before any wait, so the boss cannot act
        // during the victory scene.
        ev.vitoria = true;
        ev.motivoFim = FIM_VITORIA;
        ev.vitoriaMs = agora;
        removerCorpos(ev, true);
        ev.vida = 0;
        estadoSujo = true;
        sujo = true;
        // When the scene still runs, this returns and the GOLPE_CONJUNTO case calls
        // concluirVitoria once the wait ends. forcarFase passes false to skip the wait.
        if (esperarCena) {
            long fim = fimEsperaVitoria(ev);
            if (agora < fim) {
                LOG.info("[Bosses] {} vencido; cena de vitória até +{} ms", ev.id, fim - agora);
                return;
            }
        }
        concluirVitoria(ev, agora);
    }

    private void concluirVitoria(EventoBoss ev, long agora) {
        // The account closes before the phase change, so listeners hearing of COLAPSO or RASTRO
        // find payments already queued.
        fecharConta(ev, agora);
        entrar(ev, ev.categoria == BossCategoria.UNIVERSAL ? BossFase.COLAPSO : BossFase.RASTRO, agora);
    }

    /**
     * Quando acaba a espera pela cena de vitória: o maior fim informado pelas
     * cenas e pela sala, limitado por {@code vitoria_max_seg}.
     */
    private long fimEsperaVitoria(EventoBoss ev) {
        // Example: vitoriaMs 10000 with the 60 s cap. Scenes reporting 25000 give 25000, a report
        // of 90000 is cut to 70000, and no reports give 10000, meaning no wait. A hook that throws
        // is logged and skipped.
        long fim = 0L;
        for (BossesServico.CenaVitoria c : BossesServico.cenasVitoria()) {
            try {
                fim = Math.max(fim, c.fimMs(ev));
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Bosses] fim da cena de vitória: {}", e.toString());
            }
        }
        BossesServico.SalaInfo sala = ev.categoria == BossCategoria.UNIVERSAL
            ? BossesServico.sala() : null;
        if (sala != null) {
            try {
                fim = Math.max(fim, sala.fimDaVitoriaMs(ev));
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Bosses] fim da vitória na sala: {}", e.toString());
            }
        }
        long teto = ev.vitoriaMs + seg(ev.categoria.id(), "vitoria_max_seg", 60);
        return Math.min(Math.max(fim, ev.vitoriaMs), teto);
    }

    private void fugir(EventoBoss ev, long agora, String motivo) {
        ev.vitoria = false;
        ev.motivoFim = motivo;
        // Only a plain escape can enrage the next boss, not a lost signal. Example: a bar of 0.6
        // means 0.4 was lost, which meets the 0.3 default. The next opening of this category then
        // consumes the flag in abrir.
        if (FIM_FUGA.equals(motivo)
            && 1.0 - barra(ev) >= BossesConfig.numero("diretor", "enfurecido_perda", 0.3)) {
            estado.enfurecido.put(ev.categoria.id(), true);
            LOG.info("[Bosses] {} fugiu com {}% da vida: o próximo vem enfurecido",
                ev.bossId, Math.round(barra(ev) * 100));
        }
        // Bodies go first, then the account, then the FUGA phase. Listeners therefore see FUGA
        // with the result already settled.
        removerCorpos(ev, false);
        fecharConta(ev, agora);
        entrar(ev, BossFase.FUGA, agora);
    }

    private void falhar(EventoBoss ev, long agora) {
        // Its callers run before the fight clock starts, so fecharConta queues entries with no
        // medal and records no end.
        LOG.error("[Bosses] {}: o corpo de {} não nasceu; evento cancelado sem pagar", ev.id, ev.bossId);
        ev.motivoFim = FIM_FALHOU;
        removerCorpos(ev, false);
        fecharConta(ev, agora);
        encerrar(ev, agora);
    }

    private void encerrar(EventoBoss ev, long agora) {
        // Leaves the event's account as it is, so callers must settle it first; the RASTRO, FUGA
        // and pararUm paths already have.
        BossFase de = ev.fase;
        ev.fase = BossFase.ENCERRADO;
        ev.faseFimMs = agora;
        ev.faseInicioMs = agora;
        notificar(ev, de, BossFase.ENCERRADO);
        for (EventoBoss.Frente f : ev.frentes.values()) {
            try {
                // Each front is discarded in its own try, so one failure does not keep the rest or
                // the cleanup below from running.
                portas.descartar(f);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Bosses] descartar corpo: {}", e.toString());
            }
            f.jogadores.clear();
        }
        ativos.remove(ev.id);
        // Must run before ritmos.remove, because the past summary copies the medals kept in the
        // event's Ritmo.
        guardarPassado(ev, agora);
        ritmos.remove(ev.id);
        premios.clear();
        // Frees the schedule window held for this event, so other systems can book it.
        liberarReserva(chaveReserva(ev));
        estadoSujo = true;
        sujo = true;
    }

    /** Guarda o resumo de quem fechou, para a agenda do portal. */
    private void guardarPassado(EventoBoss ev, long agora) {
        // Read by agendaDoDia, which matches a past record to a slot by category and zeroMs to
        // show the player's medal.
        BossPersistencia.Passado p = new BossPersistencia.Passado();
        p.eventoId = ev.id;
        p.bossId = ev.bossId;
        p.categoria = ev.categoria.id();
        p.planeta = ev.planeta;
        p.pontoNomeKey = ev.pontoNomeKey;
        p.motivo = ev.motivoFim;
        p.zeroMs = ev.zeroMs;
        p.fimMs = agora;
        p.vitoria = ev.vitoria;
        Ritmo r = ritmos.get(ev.id);
        if (r != null) p.medalhas.putAll(r.medalhas);
        estado.passados.add(p);
        while (estado.passados.size() > 8) estado.passados.remove(0);
    }

    private void removerCorpos(EventoBoss ev, boolean corpoVencido) {
        // Only fronts that really hold a body are removed, and a failure on one front is logged
        // while the others are still removed.
        for (EventoBoss.Frente f : new ArrayList<>(ev.frentes.values())) {
            if (!portas.temCorpo(f)) continue;
            try {
                portas.remover(ev, f, corpoVencido);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] remover corpo da frente {} falhou", f.numero, e);
            }
        }
    }

    private void notificar(EventoBoss ev, BossFase de, BossFase para) {
        // Iterates a copy of the listener list; a listener that throws is logged, and the rest are
        // still told.
        for (BossFaseOuvinte o : new ArrayList<>(BossesServico.ouvintes())) {
            try {
                o.aoMudar(ev, de, para);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] ouvinte {} falhou em {} -> {}", o.getClass().getName(), de, para, e);
            }
        }
    }

    private boolean algumCorpo(EventoBoss ev) {
        for (EventoBoss.Frente f : ev.frentes.values()) if (portas.temCorpo(f)) return true;
        return false;
    }

    private static boolean faseComCorpo(BossFase f) {
        // Bodies exist in QUEDA as well as in every phase BossFase.combate marks, so zone scans
        // and fight steps run in all of them.
        return f == BossFase.QUEDA || f.combate();
    }

    /** Dá os passos da luta em cada frente com corpo, um para cada tique de 50 ms. */
    private void darPassos(EventoBoss ev, long agora, int passos) {
        // One step per 50 ms tick is owed. Example: passos 3 at agora 1000 sends steps timed 900,
        // 950 and 1000, oldest first. Every front with a body gets all of them.
        if (passos <= 0 || !faseComCorpo(ev.fase)) return;
        for (EventoBoss.Frente f : new ArrayList<>(ev.frentes.values())) {
            if (!portas.temCorpo(f)) continue;
            for (int i = 0; i < passos; i++) {
                try {
                    portas.passo(ev, f, agora - (long) (passos - 1 - i) * 50L);
                } catch (RuntimeException | LinkageError e) {
                    if (agora - ultimoErroLog >= 5000L) {
                        ultimoErroLog = agora;
                        LOG.error("[Bosses] passo do encontro {} falhou", ev.id, e);
                    }
                }
            }
        }
    }

    /** Faz renascer o corpo mundial que sumiu na luta, até {@code renascer_max} vezes. */
    private void conferirCorpo(EventoBoss ev) {
        // Runs once a second from tique, only for a world event whose fight clock has started. It
        // is skipped in the joint strike, because vencer removes the body on purpose there.
        if (ev.categoria != BossCategoria.MUNDIAL || ev.lutaInicioMs == 0L
            || ev.fase == BossFase.GOLPE_CONJUNTO) {
            return;
        }
        EventoBoss.Frente f = frenteZero(ev);
        if (portas.temCorpo(f) || f.jogadores.isEmpty()) return;
        Ritmo r = ritmo(ev);
        // Each attempt counts against renascer_max, 5 by default, even if the spawn fails, because
        // the result of nascer is not checked.
        if (r.renascidos >= BossesConfig.inteiro("diretor", "renascer_max", 5)) return;
        r.renascidos++;
        LOG.warn("[Bosses] {}: corpo sumiu na luta, nascendo de novo ({})", ev.id, r.renascidos);
        portas.nascer(ev, f);
    }

    private EventoBoss.Frente frenteZero(EventoBoss ev) {
        // Creates front zero on first use. World events only ever use this front in this class.
        return ev.frentes.computeIfAbsent(0, n -> {
            EventoBoss.Frente f = new EventoBoss.Frente();
            f.numero = 0;
            f.instancia = 0;
            return f;
        });
    }

    private Ritmo ritmo(EventoBoss ev) {
        return ritmos.computeIfAbsent(ev.id, k -> new Ritmo());
    }

    /** Atualiza quem está na zona do mundial, no máximo a cada {@code zona_ms}. */
    private void atualizarZona(EventoBoss ev, long agora) {
        // Only world events in a phase with a body are scanned, at most every zona_ms, 500 ms by
        // default.
        if (ev.categoria != BossCategoria.MUNDIAL || !faseComCorpo(ev.fase)) return;
        Ritmo r = ritmo(ev);
        if (agora < r.proximaZona) return;
        atualizarZonaAgora(ev, agora);
    }

    private void atualizarZonaAgora(EventoBoss ev, long agora) {
        ritmo(ev).proximaZona = agora + (long) BossesConfig.numero("diretor", "zona_ms", 500);
        EventoBoss.Frente f = frenteZero(ev);
        List<UUID> z = portas.naZona(ev);
        // The front's players are replaced by the current zone, so anyone who left stops counting;
        // a null answer leaves the front empty.
        f.jogadores.clear();
        if (z != null) f.jogadores.addAll(z);
    }

    /* ============================================================
       a abertura
       ============================================================ */

    /**
     * Por que o evento da categoria não pode abrir agora.
     *
     * @return o motivo, ou {@code ""} quando nada atrapalha
     */
    public String motivoNaoAbre(BossCategoria cat, boolean forcar, long agora) {
        // Checks run in order and the first failure wins. forcar only skips the general schedule
        // check. The window checked runs from now through the prelude and up to the end of the
        // trail.
        if (!BossesChave.ligada()) return "desligado";
        if (!portas.temEncontro()) return "sem_encontro";
        if (cat == BossCategoria.UNIVERSAL && !portas.salaPronta()) return "sem_mapa";
        for (EventoBoss ev : ativos.values()) if (ev.categoria == cat) return "ja_ativo";
        if (!forcar) {
            String m = AgendaEventos.livre("bosses", AgendaEventos.Prioridade.BOSS, agora,
                agora + BossAgenda.preludioMs(cat) + BossAgenda.ateFimDoRastroMs(cat));
            if (!m.isEmpty()) return "agenda";
        }
        return "";
    }

    /** Se um evento da categoria pode ser aberto agora. */
    public String podeIniciar(BossCategoria cat, long agora) {
        String motivo = motivoNaoAbre(cat, false, agora);
        if (!motivo.isEmpty()) return motivo;
        // Unlike motivoNaoAbre, success here is "ok", and an empty catalogue for the category
        // gives sem_boss.
        return BossCatalogo.habilitados(cat, "").isEmpty() ? "sem_boss" : "ok";
    }

    /** O administrador abre na hora, sem esperar a hora certa. */
    public String iniciar(BossCategoria cat, String bossId, String pontoId, boolean forcar, long agora) {
        // Admin openings carry no planet and no zero, and fechamento flushes right away because
        // this runs outside the tick.
        String r = abrir(cat, bossId, pontoId, "", 0L, forcar, agora);
        fechamento(agora);
        return r;
    }

    private String abrir(BossCategoria cat, String bossId, String pontoId, String planeta,
                         long zeroMs, boolean forcar, long agora) {
        // A scheduled opening, one with a zero, also skips the schedule check, since
        // agendaCategoria already checked that window.
        String motivo = motivoNaoAbre(cat, forcar || zeroMs > 0L, agora);
        if (!motivo.isEmpty()) return motivo;
        BossCatalogo.Entrada e;
        if (bossId != null && !bossId.isEmpty()) {
            e = BossCatalogo.porId(bossId);
            if (e == null) return "boss_desconhecido";
            if (e.categoria() != cat) return "categoria";
            if (!BossCatalogo.registrado(bossId)) return "sem_luta";
            // forçado, abre mesmo um boss desligado na configuração
            if (!forcar && !BossesConfig.habilitado(bossId)) return "boss_desligado";
        } else {
            e = sortearBoss(cat, planeta);
            if (e == null) return "sem_boss";
        }
        EventoBoss ev = new EventoBoss();
        ev.categoria = cat;
        ev.bossId = e.bossId();
        ev.defId = e.defId();
        ev.zeroMs = zeroMs;
        if (cat == BossCategoria.MUNDIAL) {
            // The target is the requested planet if the boss lists it, otherwise the boss's first
            // planet, otherwise the earth id.
            String alvo = planeta != null && e.planetas().contains(planeta) ? planeta
                : e.planetas().isEmpty() ? "dragonminez:earth" : e.planetas().get(0);
            PontosPublicos.Ponto p;
            if (pontoId != null && !pontoId.isEmpty()) {
                p = portas.pontoPorId(pontoId);
                if (p == null) return "ponto_desconhecido";
                // An explicit point overrides the planet: its dimension name containing "namek"
                // picks namek, and anything else picks earth.
                alvo = p.dim().contains("namek") ? "dragonminez:namek" : "dragonminez:earth";
            } else {
                p = portas.sortearPonto(alvo, sorteio);
                if (p == null) return "sem_ponto";
            }
            ev.pontoId = p.id();
            ev.pontoYaw = p.yaw();
            ev.pontoNomeKey = p.nomeKey();
            ev.planeta = alvo;
            ev.centro = new Vec3(p.x(), p.y(), p.z());
            // A failed preparation returns before the event gets an id or enters ativos, so no
            // reservation or phase is left behind.
            if (!portas.prepararMundial(ev, p)) return "sem_nivel";
            frenteZero(ev);
        } else {
            // Universal events are tagged with the planet espaco and the rift place key; curto
            // maps espaco to espaco.
            ev.planeta = "espaco";
            ev.pontoNomeKey = "bosses.lugar.fenda";
            if (!portas.prepararUniversal(ev, sorteio)) return "sem_lugar";
        }
        // o identificador usa o horário marcado quando houver
        ev.id = novoId(cat, zeroMs > 0L ? zeroMs : agora);
        // a fúria guardada da última fuga é consumida nesta abertura
        ev.enfurecido = Boolean.TRUE.equals(estado.enfurecido.remove(cat.id()));
        // lembra o último boss da categoria para o próximo sorteio não repetir
        estado.ultimoBoss.put(cat.id(), ev.bossId);
        // The event is stored before the reservation and the first phase, so encerrar can find and
        // remove it if that first entry fails.
        ativos.put(ev.id, ev);
        reservarEvento(ev, agora);
        LOG.info("[Bosses] abrindo {}: {} em {} ({}){}", ev.id, ev.bossId,
            ev.pontoId.isEmpty() ? ev.planeta : ev.pontoId, zeroMs > 0 ? "agenda" : (forcar ? "admin" : "pedido"),
            ev.enfurecido ? ", enfurecido" : "");
        // World events start with the omen and universal events with the rift, matching the start
        // of each trilha.
        entrar(ev, cat == BossCategoria.MUNDIAL ? BossFase.PRESSAGIO : BossFase.RACHADURA, agora);
        return "ok";
    }

    private BossCatalogo.Entrada sortearBoss(BossCategoria cat, String planeta) {
        List<BossCatalogo.Entrada> c = BossCatalogo.habilitados(cat, planeta);
        // If no enabled boss fits the planet, the choice widens to every enabled boss of the
        // category.
        if (c.isEmpty() && planeta != null && !planeta.isEmpty()) c = BossCatalogo.habilitados(cat, "");
        if (c.isEmpty()) return null;
        if (c.size() > 1) {
            // evita repetir o último boss da categoria quando há outro
            List<BossCatalogo.Entrada> sem = new ArrayList<>(c);
            String ultimo = estado.ultimoBoss.get(cat.id());
            sem.removeIf(x -> x.bossId().equals(ultimo));
            // Example: candidates A and B with A last gives B; a lone A is kept even if it was
            // last.
            if (!sem.isEmpty()) c = sem;
        }
        return c.get(sorteio.nextInt(c.size()));
    }

    private String novoId(BossCategoria cat, long ms) {
        // The id is m- or u-, then a yyyyMMddHHmm stamp in the schedule's zone, then the next seq
        // value. seq lives in Estado and is saved, so two events in the same minute still get
        // different ids.
        String quando = DateTimeFormatter.ofPattern("yyyyMMddHHmm")
            .withZone(BossAgenda.fuso()).format(Instant.ofEpochMilli(ms));
        return (cat == BossCategoria.MUNDIAL ? "m-" : "u-") + quando + "-" + (++estado.seq);
    }

    /** Para um evento, ou todos quando {@code id} vem vazio. */
    public String parar(String id, long agora) {
        if (!BossesChave.ligada()) return "desligado";
        List<EventoBoss> alvo = new ArrayList<>();
        if (id != null && !id.isEmpty()) {
            // An unknown id leaves the list empty and yields sem_evento. An empty id stops every
            // open event.
            if (ativos.containsKey(id)) alvo.add(ativos.get(id));
        } else alvo.addAll(ativos.values());
        if (alvo.isEmpty()) return "sem_evento";
        for (EventoBoss ev : alvo) pararUm(ev, agora);
        fechamento(agora);
        return "ok";
    }

    private void pararUm(EventoBoss ev, long agora) {
        // An event already paid only closes. An unpaid event in the joint strike counts as won.
        // Any other unwon event ends as parado, which pays if its fight had started.
        if (!ev.pago) {
            if (ev.fase == BossFase.GOLPE_CONJUNTO && !ev.vitoria) {
                ev.vitoria = true;
                ev.motivoFim = FIM_VITORIA;
                ev.vitoriaMs = agora;
                removerCorpos(ev, true);
                ev.vida = 0;
            } else if (!ev.vitoria) {
                ev.motivoFim = FIM_PARADO;
                removerCorpos(ev, false);
            }
            fecharConta(ev, agora);
        }
        encerrar(ev, agora);
    }

    /** Pula a máquina até a fase pedida, seguindo a trilha da categoria. */
    public String forcarFase(String id, BossFase alvo, long agora) {
        if (!BossesChave.ligada()) return "desligado";
        // Without an id, the first event in ativos is chosen.
        EventoBoss ev = id != null && !id.isEmpty() ? ativos.get(id)
            : ativos.values().stream().findFirst().orElse(null);
        if (ev == null) return "sem_evento";
        if (alvo == ev.fase) return "ja_nessa_fase";
        if (alvo == BossFase.ENCERRADO) {
            pararUm(ev, agora);
            fechamento(agora);
            return "ok";
        }
        if (alvo == BossFase.FUGA) {
            // Escape is refused once the result is fixed: paid, won or in the joint strike.
            if (ev.pago || ev.vitoria || ev.fase == BossFase.GOLPE_CONJUNTO) return "fase_passou";
            fugir(ev, agora, FIM_FUGA);
            fechamento(agora);
            return "ok";
        }
        // Jumps only forward along the category's trail, phase by phase. Listeners therefore hear
        // every step in between, and the deadline of each step is set from now.
        List<BossFase> trilha = trilha(ev.categoria);
        int ate = trilha.indexOf(alvo);
        int de = trilha.indexOf(ev.fase);
        if (ate < 0 || de < 0) return "fase_invalida";
        if (ate <= de) return "fase_passou";
        while (ev.fase != alvo && ev.fase != BossFase.ENCERRADO) {
            // The joint strike is resolved at once, with no wait for the scene. After
            // concluirVitoria the phase is COLAPSO or RASTRO, and the loop continues toward the
            // target.
            if (ev.fase == BossFase.GOLPE_CONJUNTO) {
                if (ev.vitoria) concluirVitoria(ev, agora);
                else vencer(ev, agora, false);
                continue;
            }
            BossFase prox = trilha.get(trilha.indexOf(ev.fase) + 1);
            // The bar is lowered to the strike threshold so it matches the phase. Example: vidaMax
            // 1000 and golpe_em 0.05 leave vida at most 50.
            if (prox == BossFase.GOLPE_CONJUNTO) ev.vida = Math.min(ev.vida, ev.vidaMax * golpeEm(ev));
            entrar(ev, prox, agora);
        }
        fechamento(agora);
        return "ok";
    }

    public static List<BossFase> trilha(BossCategoria c) {
        // The list order is the phase order; forcarFase compares indexOf positions to refuse
        // backward jumps.
        return c == BossCategoria.MUNDIAL
            ? List.of(BossFase.PRESSAGIO, BossFase.QUEDA, BossFase.LUTA, BossFase.GOLPE_CONJUNTO, BossFase.RASTRO)
            : List.of(BossFase.RACHADURA, BossFase.PREPARO, BossFase.ABERTURA, BossFase.LUTA,
            BossFase.SELANDO, BossFase.GOLPE_CONJUNTO, BossFase.COLAPSO, BossFase.RASTRO);
    }

    /* ============================================================
       a agenda
       ============================================================ */

    /** Renova as reservas a cada minuto e abre o que a agenda pede. */
    private void agenda(long agora) {
        // With agenda.automatica off, nothing opens on schedule and no reservations are renewed.
        // Admin openings still work.
        if (!BossesConfig.logico("agenda", "automatica", true)) return;
        // Reservations are renewed once a minute. Each category's opening check runs in its own
        // try, so one category's failure does not stop the other.
        if (agora >= proximasReservas) {
            proximasReservas = agora + 60_000L;
            reservarProximas(agora);
        }
        for (BossCategoria cat : BossCategoria.values()) {
            try {
                agendaCategoria(cat, agora);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] agenda de {} falhou", cat.id(), e);
            }
        }
    }

    private void agendaCategoria(BossCategoria cat, long agora) {
        // Looks at slots from atraso_max_min (90 min by default) ago up to one prelude ahead.
        // Slots at or before the last one used are skipped, so each slot opens at most once.
        long preludio = BossAgenda.preludioMs(cat);
        long ultimo = estado.ultimoSlot.getOrDefault(cat.id(), 0L);
        long atraso = minutos("agenda", "atraso_max_min", 90);
        for (BossAgenda.Slot s : BossAgenda.slots(cat, agora - atraso, agora + preludio)) {
            if (s.zeroMs() <= ultimo) continue;
            // An open event of the category ends the pass; a second one is never scheduled
            // alongside it.
            for (EventoBoss ev : ativos.values()) if (ev.categoria == cat) return;
            if (cat == BossCategoria.MUNDIAL
                && BossAgenda.reservadoParaAmanhecer(s, portas.t0AmanhecerMs())) {
                // slot mundial que cruza com O AMANHECER: solta a reserva e pula
                liberarReserva(s.chave());
                if (agora >= proximoRegistro) {
                    proximoRegistro = agora + 60_000L;
                    LOG.info("[Bosses] {} das {} reservado para O AMANHECER", cat.id(), s.hora());
                }
                continue;
            }
            // These preconditions return without marking the slot, so the same slot is tried again
            // next second while still inside the late window.
            if (cat == BossCategoria.UNIVERSAL && !portas.salaPronta()) return;
            if (!portas.temEncontro()) return;
            if (portas.online() < BossesConfig.inteiro("agenda", "min_online", 1)) return;
            if (BossCatalogo.habilitados(cat, "").isEmpty()) return;
            // a janela do slot precisa estar livre na agenda geral
            long ini = Math.max(agora, s.zeroMs() - preludio);
            String livre = AgendaEventos.livre("bosses", AgendaEventos.Prioridade.BOSS, ini,
                ini + preludio + BossAgenda.ateFimDoRastroMs(cat));
            if (!livre.isEmpty()) {
                if (agora >= proximoRegistro) {
                    proximoRegistro = agora + 60_000L;
                    LOG.info("[Bosses] {} das {} segurado por {}", cat.id(), s.hora(), livre);
                }
                return;
            }
            // The slot is marked used before abrir, so a failed opening is logged and not retried
            // for that slot.
            estado.ultimoSlot.put(cat.id(), s.zeroMs());
            sujo = true;
            String r = abrir(cat, "", "", s.planeta(), s.zeroMs(), false, agora);
            if (!"ok".equals(r)) LOG.warn("[Bosses] {} das {} não abriu: {}", cat.id(), s.hora(), r);
            return;
        }
    }

    /** Reserva na agenda geral os slots das próximas {@code reservas_horas} horas. */
    private void reservarProximas(long agora) {
        // esquece as reservas que já terminaram
        reservas.values().removeIf(r -> r.fimMs() <= agora);
        // The horizon is reservas_horas, 24 by default, possibly fractional, converted to
        // milliseconds.
        long horizonte = agora + (long) (BossesConfig.numero("agenda", "reservas_horas", 24.0) * 3_600_000.0);
        for (BossCategoria cat : BossCategoria.values()) {
            if (BossCatalogo.habilitados(cat, "").isEmpty()
                || (cat == BossCategoria.UNIVERSAL && !portas.salaPronta())) continue;
            long preludio = BossAgenda.preludioMs(cat);
            long luta = BossAgenda.ateFimDoRastroMs(cat);
            for (BossAgenda.Slot s : BossAgenda.slots(cat, agora, horizonte)) {
                if (cat == BossCategoria.MUNDIAL
                    && BossAgenda.reservadoParaAmanhecer(s, portas.t0AmanhecerMs())) {
                    liberarReserva(s.chave());
                    continue;
                }
                if (reservas.containsKey(s.chave())) continue;
                // Each slot is booked from the prelude start to the end of the trail. An empty id
                // means the booking failed; nothing is stored, so it is tried again next minute.
                String id = AgendaEventos.reservar("bosses", AgendaEventos.Prioridade.BOSS,
                    s.zeroMs() - preludio, s.zeroMs() + luta, "boss " + cat.id());
                if (!id.isEmpty()) reservas.put(s.chave(), new ReservaSlot(id, s.zeroMs() + luta));
            }
        }
    }

    /** Evento com horário usa a chave do slot; sem horário, o id do evento. */
    private String chaveReserva(EventoBoss ev) {
        // Scheduled events are keyed by category and zero, so a reopened slot maps to the same
        // key. Unscheduled ones use their own id.
        return ev.zeroMs > 0L ? ev.categoria.id() + "@" + ev.zeroMs : ev.id;
    }

    /** Reserva a janela do evento na agenda geral, se ainda não houver reserva. */
    private void reservarEvento(EventoBoss ev, long agora) {
        // Skipped when a reservation already exists under the key. Otherwise the window runs from
        // now through the prelude and the trail.
        String k = chaveReserva(ev);
        if (reservas.containsKey(k)) return;
        long fim = agora + BossAgenda.preludioMs(ev.categoria) + BossAgenda.ateFimDoRastroMs(ev.categoria);
        String id = AgendaEventos.reservar("bosses", AgendaEventos.Prioridade.BOSS, agora, fim,
            "boss " + ev.categoria.id());
        if (!id.isEmpty()) reservas.put(k, new ReservaSlot(id, fim));
    }

    private void liberarReserva(String chave) {
        // Does nothing for an unknown key.
        ReservaSlot r = reservas.remove(chave);
        if (r != null) AgendaEventos.liberar(r.id());
    }

    /** Depois do reload, reaplica a margem e solta as reservas que não são de eventos ativos. */
    public void aoRecarregar(long agora) {
        // The margin is applied again, and reservations not held by open events are dropped.
        // Zeroing proximasReservas rebooks the slots on the next once-a-second pass.
        AgendaEventos.definirMargemMs(minutos("agenda", "margem_min", 40));
        Set<String> dosAtivos = new HashSet<>();
        for (EventoBoss ev : ativos.values()) dosAtivos.add(chaveReserva(ev));
        for (String k : new ArrayList<>(reservas.keySet())) {
            if (!dosAtivos.contains(k)) liberarReserva(k);
        }
        proximasReservas = 0L;
    }

    /* ============================================================
       a conta
       ============================================================ */

    /**
     * Fecha a conta uma vez: calcula a medalha de cada parte, põe o pagamento
     * na fila e registra o fim quando houve luta ou o sinal se perdeu.
     */
    private void fecharConta(EventoBoss ev, long agora) {
        // ev.pago makes this run once per event. Payment keys already pending or paid are skipped
        // too, which guards against a restored event being settled twice.
        if (ev.pago) return;
        ev.pago = true;
        boolean lutou = ev.lutaInicioMs > 0L;
        // Example: the fight started and the boss fled with paga_na_fuga false. Each participant
        // is still queued, but with no medal. A stopped event whose fight had started pays
        // normally.
        boolean paga = lutou && (ev.vitoria
            || FIM_REINICIO.equals(ev.motivoFim)
            || FIM_PARADO.equals(ev.motivoFim)
            || (FIM_FUGA.equals(ev.motivoFim) && BossesConfig.logico("diretor", "paga_na_fuga", false)));
        // The whole ranking; its order gives each participant's position, starting at 1.
        List<ContaGolpes.Parte> ordem = new ArrayList<>(ev.conta.top(Integer.MAX_VALUE));
        List<BossParteVisao.Linha> top = linhasTop(ordem,
            (int) BossesConfig.inteiro("diretor", "top_resultado", 5));
        Ritmo r = ritmo(ev);
        int pos = 0;
        for (ContaGolpes.Parte p : ordem) {
            pos++;
            String chave = ev.id + "|" + p.conta;
            if (estado.pagos.containsKey(chave) || estado.pendentes.containsKey(chave)) continue;
            Medalha m = paga ? medalhaFinal(ev, p) : Medalha.NENHUMA;
            // The medal is also kept in the Ritmo, so guardarPassado can show it on the day's
            // schedule.
            r.medalhas.put(p.conta, m.id());
            BossPersistencia.Pendente pd = new BossPersistencia.Pendente();
            pd.chave = chave;
            pd.uuid = p.conta;
            pd.nome = p.nome != null && !p.nome.isEmpty() ? p.nome : nomeSeguro(p.conta);
            pd.eventoId = ev.id;
            pd.categoria = ev.categoria.id();
            pd.bossId = ev.bossId;
            pd.medalha = m.id();
            pd.posicao = pos;
            pd.enfurecido = ev.enfurecido;
            pd.criadoMs = agora;
            pd.resultado = resultado(ev, p, m, paga, pos, ordem.size(), top, agora);
            pd.golpes = pd.resultado.golpes;
            estado.pendentes.put(chave, pd);
        }
        // An end record goes to the callback only when a fight happened or the signal was lost.
        // Openings that failed before the fight send none.
        if (lutou || FIM_SINAL.equals(ev.motivoFim)) {
            BossPersistencia.Fim f = new BossPersistencia.Fim();
            f.eventoId = ev.id;
            f.categoria = ev.categoria.id();
            f.bossId = ev.bossId;
            f.planeta = ev.planeta;
            f.vitoria = ev.vitoria;
            estado.fins.add(f);
        }
        sujo = true;
        // Tries to pay at once rather than waiting for the next second.
        processarPagamentos(agora);
    }

    /** O nome da conta pelas portas, ou {@code ""} quando a conta não é um UUID. */
    private String nomeSeguro(String conta) {
        // Account strings that are not UUIDs are caught by UUID.fromString and yield an empty
        // name.
        try {
            String n = portas.nomeDe(UUID.fromString(conta));
            return n == null ? "" : n;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** A medalha só pela régua, sem perguntar à premiação. */
    private static Medalha medalhaCalculada(EventoBoss ev, String conta) {
        // The thresholds default to 15, 60 and 144 and are passed to ContaGolpes.medalha, which
        // turns the account's hits into a medal.
        return ev.conta.medalha(conta,
            BossesConfig.numero("conta", "regua_bronze", 15),
            BossesConfig.numero("conta", "regua_prata", 60),
            BossesConfig.numero("conta", "regua_ouro", 144));
    }

    /** A medalha da régua, trocada pela premiação registrada quando ela responde outra. */
    private Medalha medalhaFinal(EventoBoss ev, ContaGolpes.Parte p) {
        // A registered premiacao may replace the computed medal. A null answer or a failure keeps
        // the computed one.
        Medalha m = medalhaCalculada(ev, p.conta);
        BossPremiacao pr = BossesServico.premiacao();
        if (pr == null) return m;
        try {
            Medalha outra = pr.medalha(ev, p, m);
            return outra == null ? m : outra;
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Bosses] premiação falhou para uma conta; fica a medalha calculada", e);
            return m;
        }
    }

    private BossResultadoVisao resultado(EventoBoss ev, ContaGolpes.Parte p, Medalha m,
                                         boolean paga, int pos, int total,
                                         List<BossParteVisao.Linha> top, long agora) {
        // The fields set before preencher can still be changed by the premiacao hook. Those set
        // after it are forced by the director.
        BossResultadoVisao v = new BossResultadoVisao();
        v.papel = papelDe(p);
        v.golpes = (int) Math.round(p.total());
        v.posicao = pos;
        v.total = total;
        v.quedas = p.quedas;
        v.levantou = p.levantou;
        v.top = new ArrayList<>(top);
        // The premiacao hook only fills results that pay; unpaid results keep only the director's
        // own fields.
        BossPremiacao pr = paga ? BossesServico.premiacao() : null;
        if (pr != null) {
            try {
                pr.preencher(v, ev, p.conta);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Bosses] preencher resultado: {}", e.toString());
            }
        }
        v.eventoId = ev.id;
        v.categoria = ev.categoria.id();
        v.bossId = ev.bossId;
        v.nomeKey = BossCatalogo.nomeKey(ev.bossId);
        v.vitoria = ev.vitoria;
        v.motivo = ev.motivoFim;
        // The duration is measured from the fight start to the close, and is zero when no fight
        // happened.
        v.duracaoMs = ev.lutaInicioMs > 0 ? agora - ev.lutaInicioMs : 0;
        v.medalha = m.id();
        return v;
    }

    private static String papelDe(ContaGolpes.Parte p) {
        // The role with the largest positive weight; with none above zero, the role is empty.
        return p.papeis.entrySet().stream()
            .filter(e -> e.getValue() > 0)
            .max(Comparator.comparingDouble(Map.Entry::getValue))
            .map(Map.Entry::getKey).orElse("");
    }

    private static List<BossParteVisao.Linha> linhasTop(List<ContaGolpes.Parte> ordem, int n) {
        List<BossParteVisao.Linha> saida = new ArrayList<>();
        // At most n rows, in ranking order; a null name becomes an empty one.
        for (int i = 0; i < ordem.size() && i < n; i++) {
            BossParteVisao.Linha l = new BossParteVisao.Linha();
            l.nome = ordem.get(i).nome == null ? "" : ordem.get(i).nome;
            l.golpes = (int) Math.round(ordem.get(i).total());
            saida.add(l);
        }
        return saida;
    }

    /**
     * Cobra o que está na fila e avisa o callback dos fins. Depois de 10
     * tentativas recusadas, o pagamento é registrado como não pago.
     */
    private void processarPagamentos(long agora) {
        ChampionsBossesApi.Callback cb = callback;
        // With no callback set, nothing is paid and end records stay queued.
        if (cb == null) return;
        long reenvio = seg("diretor", "reenvio_seg", 60);
        for (BossPersistencia.Pendente pd : new ArrayList<>(estado.pendentes.values())) {
            if (pd.proximaMs > agora) continue;
            UUID u = uuid(pd.uuid);
            // depois da primeira tentativa, só tenta de novo com o jogador online
            if (pd.tentativas > 0 && (u == null || !portas.online(u))) continue;
            String r;
            try {
                r = cb.pagar(pd.nome, pd.uuid, pd.chave, pd.categoria, pd.bossId,
                    pd.medalha, pd.golpes, pd.posicao);
            } catch (RuntimeException | LinkageError e) {
                // a chave segue na fila e volta no reenvio
                LOG.error("[Bosses] pagar {} falhou", pd.chave, e);
                // An exception becomes the result "falhou". It is handled like any other refusal:
                // retried later, and counted toward the unpaid log.
                r = "falhou";
            }
            pd.tentativas++;
            sujo = true;
            // Only "ok" moves the key from pending to paid, with the time paid, and sends the
            // result to the player.
            if ("ok".equals(r)) {
                estado.pendentes.remove(pd.chave);
                estado.pagos.put(pd.chave, agora);
                entregarResultado(pd, u);
                continue;
            }
            // A refusal retries after reenvio_seg, 60 s by default. At exactly the tenth attempt a
            // non-offline refusal is logged as unpaid, but the entry stays queued.
            pd.proximaMs = agora + reenvio;
            if (!"offline".equals(r) && pd.tentativas == 10) {
                ArquivoSeguro.registrarNaoPago("bosses",
                    pd.chave + " depois de 10 tentativas: " + r);
            }
        }
        if (!estado.fins.isEmpty()) {
            // The queue is copied and cleared before calling, so each end is sent once, even if
            // the callback throws.
            List<BossPersistencia.Fim> fila = new ArrayList<>(estado.fins);
            estado.fins.clear();
            sujo = true;
            for (BossPersistencia.Fim f : fila) {
                try {
                    cb.fim(f.eventoId, f.categoria, f.bossId, f.planeta, f.vitoria);
                } catch (RuntimeException | LinkageError e) {
                    LOG.error("[Bosses] fim de {} falhou", f.eventoId, e);
                }
            }
        }
    }

    /** Manda o resultado pago ao jogador online, com o prêmio informado quando houver. */
    private void entregarResultado(BossPersistencia.Pendente pd, UUID jogador) {
        // The prize is removed even when nothing is sent, so it is used at most once.
        Premio p = premios.remove(pd.chave);
        if (pd.resultado == null || jogador == null || !portas.online(jogador)) return;
        if (p != null) {
            pd.resultado.tp = p.tp();
            pd.resultado.itens = p.itens();
        }
        // Sent only to an online player as packet type 5, with the prize's tp and items written
        // over the stored result.
        portas.enviar(jogador, 5, BossesRede.json(pd.resultado));
    }

    private static UUID uuid(String s) {
        // Null and malformed strings both give null instead of an exception.
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** Guarda o prêmio de uma chave de pagamento para ir junto no resultado. */
    public void informarPremio(String chave, String tp, String itensJson) {
        if (chave == null) return;
        List<BossResultadoVisao.Item> itens = new ArrayList<>();
        try {
            // Unreadable JSON is logged, and the prize is still stored with no items. Null entries
            // in the array are dropped.
            BossResultadoVisao.Item[] a = itensJson == null || itensJson.isBlank() ? null
                : BossesRede.ler(itensJson, BossResultadoVisao.Item[].class);
            if (a != null) for (BossResultadoVisao.Item i : a) if (i != null) itens.add(i);
        } catch (RuntimeException e) {
            LOG.warn("[Bosses] itens de {} ilegíveis: {}", chave, e.toString());
        }
        premios.put(chave, new Premio(tp == null ? "" : tp, itens));
    }

    /** Se o evento da chave de pagamento estava enfurecido. */
    public boolean enfurecido(String chave) {
        if (chave == null) return false;
        BossPersistencia.Pendente pd = estado.pendentes.get(chave);
        // A pending entry answers from its own copy of the flag, so this stays correct after the
        // event closes.
        if (pd != null) return pd.enfurecido;
        // sem pendente, o id do evento vem antes do primeiro '|'
        int corte = chave.indexOf('|');
        // Example: for a key of the form eventId|account, the event id is the text before the
        // first bar. A key with no bar is used whole.
        EventoBoss ev = ativos.get(corte < 0 ? chave : chave.substring(0, corte));
        return ev != null && ev.enfurecido;
    }

    /**
     * Põe na fila o pagamento do rastro, uma vez por jogador e por evento, e
     * uma vez por IP dentro do mesmo evento.
     */
    public String coletaRastro(EventoBoss ev, UUID jogador, String nome, String ip, long agora) {
        if (!BossesChave.ligada()) return "desligado";
        // Only an open event in its trail phase can be collected from.
        if (ev == null || !ativos.containsKey(ev.id) || ev.fase != BossFase.RASTRO) return "fora_de_fase";
        // The trail key adds a third part, so it never clashes with the fight payment key for the
        // same player.
        String chave = ev.id + "|" + jogador + "|" + MEDALHA_RASTRO;
        if (estado.pagos.containsKey(chave) || estado.pendentes.containsKey(chave)) return "ja_coletou";
        Ritmo r = ritmo(ev);
        // Set.add returns false for an IP already seen in this event. The IP is recorded before
        // the entry is queued, and a null or empty IP skips this check.
        if (ip != null && !ip.isEmpty() && !r.ipsRastro.add(ip)) return "ip";
        BossPersistencia.Pendente pd = new BossPersistencia.Pendente();
        pd.chave = chave;
        pd.uuid = jogador.toString();
        pd.nome = nome == null ? "" : nome;
        pd.eventoId = ev.id;
        pd.categoria = ev.categoria.id();
        pd.bossId = ev.bossId;
        pd.medalha = MEDALHA_RASTRO;
        pd.enfurecido = ev.enfurecido;
        pd.criadoMs = agora;
        estado.pendentes.put(chave, pd);
        sujo = true;
        // Tries to pay at once, then flushes, because this runs outside the tick.
        processarPagamentos(agora);
        fechamento(agora);
        return "ok";
    }

    /* ============================================================
       entregas e telas
       ============================================================ */

    /** Quem loga tem os pagamentos dele liberados para agora e recebe o estado. */
    public void aoEntrar(UUID jogador, long agora) {
        if (!BossesChave.ligada()) return;
        String u = jogador.toString();
        for (BossPersistencia.Pendente pd : estado.pendentes.values())
            if (u.equals(pd.uuid)) pd.proximaMs = 0L;
        enviarEstadoPara(jogador, agora);
    }

    /** Quem troca de dimensão recebe o estado de novo. */
    public void aoTrocarDimensao(UUID jogador, long agora) {
        if (!BossesChave.ligada()) return;
        enviarEstadoPara(jogador, agora);
    }

    /* -------------------- o rastro cósmico num planeta -------------------- */

    /**
     * Acende o rastro cósmico num planeta permitido em
     * {@code universal.rastro_planetas}, com prazo até
     * {@code universal.rastro_planeta_max_min}.
     *
     * @return {@code false} se o pedido foi recusado
     */
    public boolean rastroPlaneta(String planeta, long ateMs, long agora) {
        // Only planets listed in universal.rastro_planetas are accepted.
        if (!BossesChave.ligada() || planeta == null) return false;
        List<String> permitidos = BossesConfig.lista("universal", "rastro_planetas", List.of());
        if (!permitidos.contains(planeta)) {
            LOG.warn("[Bosses] rastro cósmico recusado: {} fora de universal.rastro_planetas", planeta);
            return false;
        }
        // The deadline must lie after now and at most rastro_planeta_max_min ahead. With the 180
        // min default, a deadline 200 min out is refused.
        if (ateMs <= agora || ateMs > agora + minutos("universal", "rastro_planeta_max_min", 180)) {
            LOG.warn("[Bosses] rastro cósmico recusado: prazo fora de universal.rastro_planeta_max_min");
            return false;
        }
        estado.rastroPlaneta = planeta;
        estado.rastroAteMs = ateMs;
        estadoSujo = true;
        sujo = true;
        fechamento(agora);
        return true;
    }

    public String rastroPlaneta() {
        return estado.rastroPlaneta;
    }

    public long rastroAteMs() {
        return estado.rastroAteMs;
    }

    /** Apaga o rastro cósmico quando o prazo dele vence. */
    private void vencerRastroPlaneta(long agora) {
        // Runs once a second and clears the trail as soon as its deadline is reached.
        if (estado.rastroPlaneta.isEmpty() || agora < estado.rastroAteMs) return;
        estado.rastroPlaneta = "";
        estado.rastroAteMs = 0L;
        estadoSujo = true;
        sujo = true;
    }

    private void enviarEstadoPara(UUID jogador, long agora) {
        // A joining player gets a state packet only when there is something to show.
        if (!ativos.isEmpty() || !estado.rastroPlaneta.isEmpty()) {
            portas.enviar(jogador, 0, estadoJson(agora));
        }
    }

    /** O evento em que o jogador está agora, ou {@code null}. */
    public EventoBoss doJogador(UUID jogador) {
        for (EventoBoss ev : ativos.values()) {
            // Only phases with a body count. The first event whose front lists the player is
            // returned.
            if (!faseComCorpo(ev.fase)) continue;
            for (EventoBoss.Frente f : ev.frentes.values()) {
                if (f.jogadores.contains(jogador)) return ev;
            }
        }
        return null;
    }

    /* ============================================================
       a visão e a foto
       ============================================================ */

    /** O pacote de um evento na fase atual. */
    public BossVisao visao(EventoBoss ev, long agora) {
        BossVisao v = new BossVisao();
        v.id = ev.id;
        v.categoria = ev.categoria.id();
        v.bossId = ev.bossId;
        v.nomeKey = BossCatalogo.nomeKey(ev.bossId);
        v.tituloKey = BossCatalogo.tituloKey(ev.bossId);
        v.fase = ev.fase.id();
        v.faseInicioMs = ev.faseInicioMs;
        v.faseFimMs = ev.faseFimMs;
        v.planeta = ev.planeta;
        v.pontoId = ev.pontoId;
        v.pontoNomeKey = ev.pontoNomeKey;
        v.dim = ev.dim;
        v.x = ev.centro.f_82479_;
        v.y = ev.centro.f_82480_;
        v.z = ev.centro.f_82481_;
        v.raioZona = ev.raioZona;
        v.barra = (float) barra(ev);
        // The posture fraction is clamped like the bar. Example: 30 of 120 gives 0.25, and a max
        // of zero reports 1.
        v.postura = ev.posturaMax > 0 ? (float) Math.max(0, Math.min(1, ev.postura / ev.posturaMax)) : 1f;
        v.lutadores = portas.lutadores(ev);
        v.noPortal = portas.noPortal(ev);
        v.frentes = portas.frentes(ev);
        v.vagasPorFrente = portas.vagasPorFrente(ev);
        v.aberto = ev.aberto;
        v.tregua = portas.tregua(ev, agora);
        v.enfurecido = ev.enfurecido;
        // Counts the full anchors against the total.
        for (EventoBoss.Ancora a : ev.ancoras) if (a.cheia) v.ancorasCheias++;
        v.ancorasTotal = ev.ancoras.size();
        BossCatalogo.Entrada e = BossCatalogo.porId(ev.bossId);
        if (e != null) v.fasesBarra = new ArrayList<>(e.fasesBarra());
        v.faseBarra = ev.faseBarra;
        v.motivoFim = ev.motivoFim;
        v.zeroMs = ev.zeroMs;
        // os extras registrados completam a visão
        for (BossesServico.VisaoExtra x : BossesServico.extrasVisao()) {
            try {
                x.completar(ev, v);
            } catch (RuntimeException | LinkageError falha) {
                LOG.warn("[Bosses] completar a visão: {}", falha.toString());
            }
        }
        return v;
    }

    /** O pacote do estado inteiro. */
    public String estadoJson(long agora) {
        EstadoPacote p = new EstadoPacote();
        p.agoraMs = agora;
        if (!estado.rastroPlaneta.isEmpty()) {
            p.rastroPlaneta = estado.rastroPlaneta;
            p.rastroAteMs = estado.rastroAteMs;
        }
        // Every open event is rendered through visao, so the state packet carries the same view
        // and extras.
        for (EventoBoss ev : ativos.values()) p.eventos.add(visao(ev, agora));
        return BossesRede.json(p);
    }

    /**
     * O bloco do portal: a aba, a agenda do dia, os destaques, a ação, o
     * catálogo e a parte do jogador.
     */
    public String blocoPortal(UUID jogador, long agora) {
        JsonObject o = new JsonObject();
        EventoBoss mundial = null, universal = null;
        // abrir refuses a second event of a category, so each variable holds at most that
        // category's single event.
        for (EventoBoss ev : ativos.values()) {
            if (ev.categoria == BossCategoria.MUNDIAL) mundial = ev;
            else universal = ev;
        }
        // The tab favours the world event. With nothing open it still defaults to the world tab.
        String aba = mundial != null ? "mundial" : universal != null ? "universal" : "mundial";
        o.addProperty("aba", aba);
        o.addProperty("agoraMs", agora);
        o.add("agenda", agendaDoDia(jogador, agora));
        JsonObject destaque = new JsonObject();
        if (mundial != null) destaque.add("mundial", destaqueDe(mundial, jogador, agora));
        if (universal != null) destaque.add("universal", destaqueDe(universal, jogador, agora));
        o.add("destaque", destaque);
        o.add("acao", acaoJson(jogador, mundial != null ? mundial : universal));
        o.add("catalogo", catalogoJson());
        JsonObject paraVoce = new JsonObject();
        JsonArray metas = new JsonArray();
        // The medal goals shown are the same thresholds, with the same defaults, that
        // medalhaCalculada uses.
        metas.add((int) BossesConfig.numero("conta", "regua_bronze", 15));
        metas.add((int) BossesConfig.numero("conta", "regua_prata", 60));
        metas.add((int) BossesConfig.numero("conta", "regua_ouro", 144));
        paraVoce.add("metas", metas);
        // a parte sai do evento do jogador, ou do evento em destaque
        EventoBoss dele = jogador == null ? null : doJogador(jogador);
        if (dele == null) dele = mundial != null ? mundial : universal;
        // The player's part is shown only if the chosen event's ranking already lists their
        // account.
        if (dele != null && jogador != null && dele.conta.existente(jogador.toString()) != null) {
            paraVoce.add("parte", JsonParser.parseString(BossesRede.json(parteDe(dele, jogador))));
        }
        o.add("paraVoce", paraVoce);
        return o.toString();
    }

    private JsonObject destaqueDe(EventoBoss ev, UUID jogador, long agora) {
        // The view is serialised and parsed back, so extra fields can be added on top of the same
        // JSON the state packet uses.
        JsonObject d = JsonParser.parseString(BossesRede.json(visao(ev, agora))).getAsJsonObject();
        d.add("acao", acaoJson(jogador, ev));
        if (ev.categoria == BossCategoria.UNIVERSAL) {
            d.addProperty("vidasBase", BossesConfig.inteiro("sala", "vidas", 3));
            JsonArray porFrente = new JsonArray();
            for (EventoBoss.Frente f : ev.frentes.values()) porFrente.add(f.jogadores.size());
            d.add("porFrente", porFrente);
        }
        double km = jogador == null ? Double.NaN : portas.distanciaKm(jogador, ev);
        if (!Double.isNaN(km)) {
            // Rounded to one decimal: 12.345 km becomes 12.3.
            d.addProperty("distKm", Math.round(km * 10) / 10.0);
            if (ev.categoria == BossCategoria.UNIVERSAL) {
                // tempo estimado de chegada em cada modo de viagem
                JsonObject eta = new JsonObject();
                eta.addProperty("voo", etaSeg(km, "eta_voo_bps", 14.4));
                eta.addProperty("hiper", etaSeg(km, "eta_hiper_bps", 35));
                eta.addProperty("piloto", etaSeg(km, "eta_piloto_bps", 57));
                d.add("etaSeg", eta);
            }
        }
        return d;
    }

    private static long etaSeg(double km, String campo, double padrao) {
        // Kilometres times 1000, divided by the configured speed per second. Example: 2 km at 14.4
        // gives 139 s. The 0.1 floor keeps a zero or negative speed from dividing by zero.
        return Math.round(km * 1000.0 / Math.max(0.1, BossesConfig.numero("diretor", campo, padrao)));
    }

    /** O catálogo dos bosses habilitados, com lugares e golpes. */
    private JsonArray catalogoJson() {
        JsonArray a = new JsonArray();
        for (BossCategoria cat : BossCategoria.values()) {
            for (BossCatalogo.Entrada e : BossCatalogo.habilitados(cat, "")) {
                JsonObject c = new JsonObject();
                c.addProperty("bossId", e.bossId());
                c.addProperty("cat", cat.id());
                c.addProperty("nomeKey", BossCatalogo.nomeKey(e.bossId()));
                c.addProperty("tituloKey", BossCatalogo.tituloKey(e.bossId()));
                // The first listed planet stands for the boss, and a boss with none is shown as
                // espaco.
                String planeta = e.planetas().isEmpty() ? "espaco" : e.planetas().get(0);
                c.addProperty("planeta", curto(planeta));
                JsonArray lugares = new JsonArray();
                for (String k : portas.lugares(planeta)) lugares.add(k);
                c.add("lugares", lugares);
                JsonArray golpes = new JsonArray();
                for (BossCatalogo.Golpe g : BossCatalogo.golpes(e.bossId())) {
                    JsonObject j = new JsonObject();
                    j.addProperty("nomeKey", g.nomeKey());
                    j.addProperty("dicaKey", g.dicaKey());
                    j.addProperty("aviso", g.aviso());
                    j.addProperty("apice", g.apice());
                    golpes.add(j);
                }
                c.add("golpes", golpes);
                a.add(c);
            }
        }
        return a;
    }

    /** O botão de ação do jogador no portal. */
    private JsonObject acaoJson(UUID jogador, EventoBoss ev) {
        // A null player gets no action. Otherwise the Portas answer is used, and a missing second
        // entry gives an empty key.
        String[] a = jogador == null ? new String[]{"nenhuma", ""} : portas.acao(jogador, ev);
        JsonObject j = new JsonObject();
        j.addProperty("tipo", a[0]);
        j.addProperty("motivoKey", a.length > 1 ? a[1] : "");
        return j;
    }

    /** A parte do jogador no evento: posição, golpes, medalha e vidas. */
    private BossParteVisao parteDe(EventoBoss ev, UUID jogador) {
        BossParteVisao v = new BossParteVisao();
        v.eventoId = ev.id;
        String conta = jogador.toString();
        List<ContaGolpes.Parte> ordem = ev.conta.top(Integer.MAX_VALUE);
        v.total = ordem.size();
        for (int i = 0; i < ordem.size(); i++) {
            if (ordem.get(i).conta.equals(conta)) {
                v.posicao = i + 1;
                v.golpes = (int) Math.round(ordem.get(i).total());
                break;
            }
        }
        // The medal comes from the rule alone, without the premiacao hook, so it can differ from
        // the one finally paid.
        v.medalha = medalhaCalculada(ev, conta).id();
        // True only when the player is in one of this event's fronts during a phase with a body.
        v.ativoNoEvento = doJogador(jogador) == ev;
        v.vidas = portas.vidas(jogador);
        v.top = linhasTop(ordem, (int) BossesConfig.inteiro("diretor", "top_resultado", 5));
        return v;
    }

    /**
     * Os slots de hoje, em ordem de horário. Cada um mostra o boss, o lugar,
     * o planeta, o estado e a medalha do jogador quando já houve luta.
     */
    private JsonArray agendaDoDia(UUID jogador, long agora) {
        ZoneId z = BossAgenda.fuso();
        // The day runs from midnight to the last millisecond before the next midnight, in the
        // schedule's zone.
        LocalDate hoje = Instant.ofEpochMilli(agora).atZone(z).toLocalDate();
        long ini = hoje.atStartOfDay(z).toInstant().toEpochMilli();
        long fim = hoje.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli() - 1;
        List<JsonObject> linhas = new ArrayList<>();
        for (BossCategoria cat : BossCategoria.values()) {
            // A slot is hidden only when nothing is live or past for it and the category could not
            // open now.
            boolean podeAbrir = !BossCatalogo.habilitados(cat, "").isEmpty()
                && (cat != BossCategoria.UNIVERSAL || portas.salaPronta());
            for (BossAgenda.Slot s : BossAgenda.slots(cat, ini, fim)) {
                EventoBoss vivo = null;
                for (EventoBoss ev : ativos.values())
                    if (ev.categoria == cat && ev.zeroMs == s.zeroMs()) vivo = ev;
                BossPersistencia.Passado p = null;
                for (BossPersistencia.Passado x : estado.passados)
                    if (x.categoria.equals(cat.id()) && x.zeroMs == s.zeroMs()) p = x;
                if (vivo == null && p == null && !podeAbrir) continue;
                JsonObject l = new JsonObject();
                l.addProperty("hora", s.hora());
                l.addProperty("cat", cat.id());
                l.addProperty("quandoMs", s.zeroMs());
                String boss = vivo != null ? vivo.bossId : p != null ? p.bossId : "";
                l.addProperty("nomeKey", boss.isEmpty() ? "" : BossCatalogo.nomeKey(boss));
                l.addProperty("lugarKey", vivo != null ? vivo.pontoNomeKey : p != null ? p.pontoNomeKey : "");
                l.addProperty("planeta", curto(vivo != null ? vivo.planeta : p != null ? p.planeta : s.planeta()));
                // Live when an open event has that zero. It is future when the zero has not passed
                // and no past record exists; everything else is past.
                l.addProperty("estado", vivo != null ? "ao_vivo"
                    : s.zeroMs() >= agora && p == null ? "futuro" : "passado");
                String medalha = p != null && jogador != null
                    ? p.medalhas.getOrDefault(jogador.toString(), "") : "";
                l.addProperty("medalha", medalha);
                linhas.add(l);
            }
        }
        // Rows of both categories are merged and sorted by slot time.
        linhas.sort(Comparator.comparingLong(l -> l.get("quandoMs").getAsLong()));
        JsonArray a = new JsonArray();
        for (JsonObject l : linhas) a.add(l);
        return a;
    }

    private static String curto(String planeta) {
        // Any planet other than the two named is shown as espaco.
        if ("dragonminez:earth".equals(planeta)) return "terra";
        if ("dragonminez:namek".equals(planeta)) return "namek";
        return "espaco";
    }

    /* ============================================================
       o comando
       ============================================================ */

    /** O resumo em texto do estado, para o comando. */
    public String estadoTexto(long agora) {
        StringBuilder b = new StringBuilder();
        for (EventoBoss ev : ativos.values()) {
            // Per event: the remaining seconds, never negative, then the bar as a percentage and
            // the fighter count. Extra flags mark fury, a fight with no body and a victory scene.
            b.append(ev.id).append(' ').append(ev.bossId).append(' ').append(ev.fase.id())
                .append(" resta ").append(Math.max(0, (ev.faseFimMs - agora) / 1000)).append("s")
                .append(" barra ").append(Math.round(barra(ev) * 100)).append("%")
                .append(" lutadores ").append(portas.lutadores(ev));
            if (ev.enfurecido) b.append(" enfurecido");
            if (ev.fase == BossFase.LUTA && ev.lutaInicioMs == 0L) b.append(" sem corpo");
            if (ev.fase == BossFase.GOLPE_CONJUNTO && ev.vitoria) b.append(" vencido, cena de vitória");
            b.append(" | ");
        }
        if (ativos.isEmpty()) b.append("nenhum evento | ");
        if (!portas.salaPronta()) b.append("mapa do Abismo não colado | ");
        if (!portas.temEncontro()) b.append("sem encontro registrado | ");
        for (BossCategoria c : BossCategoria.values()) {
            if (Boolean.TRUE.equals(estado.enfurecido.get(c.id())))
                b.append("próximo ").append(c.id()).append(" enfurecido | ");
            List<String> prontos = new ArrayList<>();
            for (BossCatalogo.Entrada e : BossCatalogo.habilitados(c, "")) prontos.add(e.bossId());
            List<String> semLuta = BossCatalogo.semLuta(c);
            b.append(c.id()).append(": ").append(prontos.isEmpty() ? "nenhum boss pronto" : String.join(", ", prontos));
            if (!semLuta.isEmpty())
                b.append("; ligados sem luta neste jar: ").append(String.join(", ", semLuta));
            b.append(" | ");
        }
        // Ends with the lag mode and the number of pending payments.
        b.append("modo de lag ").append(modoLag).append(" | pendentes ").append(estado.pendentes.size());
        return b.toString();
    }

    /* ============================================================
       o lag: o TPS medido do servidor
       ============================================================ */

    private void amostrarLag(long agora) {
        // Keeps timestamps within lag_janela_seg, 10 s by default, but always at least the newest
        // one.
        long janela = seg("diretor", "lag_janela_seg", 10);
        ticks.addLast(agora);
        while (ticks.size() > 1 && ticks.peekFirst() < agora - janela) ticks.pollFirst();
        long decorrido = agora - ticks.peekFirst();
        // Waits for half a window of history before judging. Example: 200 ticks over 10000 ms give
        // 199*1000/10000, which is 19.9 TPS.
        if (decorrido < janela / 2 || ticks.size() < 2) return;
        double tps = (ticks.size() - 1) * 1000.0 / decorrido;
        BossesRegras.ModoLag agoraModo = BossesRegras.modoLag(tps);
        // A new candidate restarts the clock. The mode switches only after the candidate has held
        // for lag_histerese_seg, 10 s by default.
        if (agoraModo != modoCandidato) {
            modoCandidato = agoraModo;
            candidatoDesde = agora;
        }
        if (modoCandidato != modoLag
            && agora - candidatoDesde >= seg("diretor", "lag_histerese_seg", 10)) {
            LOG.info("[Bosses] modo de lag {} -> {} ({} TPS)", modoLag, modoCandidato,
                String.format(Locale.ROOT, "%.1f", tps));
            modoLag = modoCandidato;
        }
    }

    /* ============================================================
       o ciclo de vida dos dados
       ============================================================ */

    /**
     * Lê o estado do disco, descarta pagos e pendentes velhos, fecha os
     * eventos que estavam abertos e limpa os corpos órfãos.
     */
    public void boot(long agora) {
        // Must run before the first tick, because it replaces estado and closes what the last run
        // left open.
        estado = arquivo == null ? new BossPersistencia.Estado() : arquivo.ler();
        AgendaEventos.definirMargemMs(minutos("agenda", "margem_min", 40));
        // Paid keys older than 30 days are forgotten, so the duplicate check no longer covers
        // them.
        long limitePagos = agora - 30L * 86_400_000L;
        estado.pagos.values().removeIf(t -> t < limitePagos);
        // Pending entries older than pendente_dias (60 by default) are dropped. Those with a medal
        // are logged as unpaid first.
        long limitePendente = agora - BossesConfig.inteiro("diretor", "pendente_dias", 60) * 86_400_000L;
        for (BossPersistencia.Pendente pd : new ArrayList<>(estado.pendentes.values())) {
            if (pd.criadoMs >= limitePendente) continue;
            if (!"nenhuma".equals(pd.medalha))
                ArquivoSeguro.registrarNaoPago("bosses",
                    pd.chave + " venceu sem o jogador voltar: " + pd.medalha);
            estado.pendentes.remove(pd.chave);
        }
        // Saved events are taken out of estado and closed one by one, so one unreadable entry is
        // logged without blocking the rest. They never enter ativos.
        List<JsonObject> salvos = new ArrayList<>(estado.eventos);
        estado.eventos.clear();
        for (JsonObject j : salvos) {
            try {
                fecharDoArquivo(BossPersistencia.restaurar(j), agora);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] evento salvo ilegível", e);
            }
        }
        // Bodies noted at the last save are handed to limparOrfaos once, and the list is then
        // cleared.
        if (!estado.corpos.isEmpty()) {
            try {
                portas.limparOrfaos(new ArrayList<>(estado.corpos));
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Bosses] limpar órfãos: {}", e.toString());
            }
            estado.corpos.clear();
        }
        // The cleaned state is written at once; estadoSujo is cleared since no event is open to
        // broadcast.
        salvar(true);
        estadoSujo = false;
    }

    private void fecharDoArquivo(EventoBoss ev, long agora) {
        // Portas reattaches the restored event before the account closes, so later hooks can reach
        // it.
        portas.religar(ev);
        BossFase de = ev.fase;
        boolean lutou = ev.lutaInicioMs > 0L;
        if (!ev.pago) {
            // An unpaid restore caught in the joint strike counts as won. Any other unwon one ends
            // as reinicio, which pays if its fight had started.
            if (de == BossFase.GOLPE_CONJUNTO && !ev.vitoria) {
                ev.vitoria = true;
                ev.motivoFim = FIM_VITORIA;
                if (ev.vitoriaMs == 0L) ev.vitoriaMs = agora;
            }
            if (!ev.vitoria) ev.motivoFim = FIM_REINICIO;
            ritmo(ev);
            fecharConta(ev, agora);
            // sem luta, o slot do evento pode ser aberto de novo pela agenda
            if (!lutou && ev.zeroMs > 0L)
                estado.ultimoSlot.put(ev.categoria.id(), ev.zeroMs - 1);
            LOG.info("[Bosses] {} fechado no boot (fase {}): {} partes, luta {}",
                ev.id, de, ev.conta.tamanho(), lutou ? "começada" : "não começada");
        }
        ev.fase = BossFase.ENCERRADO;
        ev.faseFimMs = agora;
        ev.faseInicioMs = agora;
        // The event is marked ended and listeners are told, just as encerrar would, but it was
        // never in ativos.
        notificar(ev, de, BossFase.ENCERRADO);
        guardarPassado(ev, agora);
        ritmos.remove(ev.id);
    }

    /** Descarta os corpos e grava os eventos abertos, sem anotar corpos. */
    public void parada(long agora) {
        // Bodies are discarded and the open events saved without body notes. The next boot then
        // closes these events and finds no orphans to clear.
        for (EventoBoss ev : ativos.values()) {
            for (EventoBoss.Frente f : ev.frentes.values()) {
                try {
                    portas.descartar(f);
                } catch (RuntimeException | LinkageError e) {
                    LOG.warn("[Bosses] descartar corpo: {}", e.toString());
                }
            }
        }
        salvar(true, false);
    }

    /**
     * Para todos os eventos, solta todas as reservas e grava; os pagamentos
     * pendentes ficam guardados.
     */
    public int pararTudo(long agora) {
        // Every open event is settled and closed, and every reservation is released. Clearing the
        // flags lets the final save below stand alone.
        List<EventoBoss> abertos = new ArrayList<>(ativos.values());
        for (EventoBoss ev : abertos) pararUm(ev, agora);
        for (String k : new ArrayList<>(reservas.keySet())) liberarReserva(k);
        estadoSujo = false;
        sujo = false;
        salvar(true);
        if (!estado.pendentes.isEmpty()) {
            List<String> quem = new ArrayList<>();
            for (BossPersistencia.Pendente pd : estado.pendentes.values())
                quem.add(pd.nome + " (" + pd.medalha + ")");
            LOG.warn("[Bosses] desligado com {} pagamento(s) pendente(s), guardados em estado.json até a chave voltar: {}",
                quem.size(), String.join(", ", quem));
        }
        // Returns how many events were stopped.
        return abertos.size();
    }

    private void salvar(boolean agora) {
        salvar(agora, true);
    }

    private void salvar(boolean agora, boolean comCorpos) {
        // Both lists are rebuilt from ativos on each save, so closed events and their bodies drop
        // out of the file.
        estado.eventos.clear();
        estado.corpos.clear();
        for (EventoBoss ev : ativos.values()) {
            estado.eventos.add(BossPersistencia.fotografar(ev));
            if (comCorpos) {
                try {
                    portas.corpos(ev, estado.corpos);
                } catch (RuntimeException | LinkageError e) {
                    LOG.warn("[Bosses] corpos: {}", e.toString());
                }
            }
        }
        if (arquivo != null) arquivo.gravar(estado, agora);
    }

    private static long seg(String secao, String campo, double padrao) {
        // Seconds in config become milliseconds, and fractions are kept: 1.5 gives 1500.
        return (long) (BossesConfig.numero(secao, campo, padrao) * 1000.0);
    }

    private static long minutos(String secao, String campo, long padrao) {
        // Whole minutes in config become milliseconds: 40 gives 2400000.
        return BossesConfig.inteiro(secao, campo, padrao) * 60_000L;
    }
}
