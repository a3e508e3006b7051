/*
 * Acts as the static server-side hub for boss events. It owns the single BossDiretor and the hooks
 * other modules install: the encounter driver, per-boss mechanics, room and zone lenses, reward
 * handling, view extras and victory scenes. Public calls are routed to the director behind the
 * BossesChave switch, and most of them answer "desligado" when the switch is off or no director
 * exists. Forge lifecycle events drive it: config loads before the server starts, and a new
 * director is built on start and parked in aSubir. On the next END tick that director is booted
 * and published, and from then on it is ticked every tick. PortasJogo is the director's view of
 * the game world, and this class also handles minimap pins, removal of orphan bodies and the
 * agenda's reservation probes.
 */
package com.dragonminez.champions.bosses.servidor;

import com.dbchampions.core.api.ChampionsWaypointScriptApi;
import com.dragonminez.champions.api.bosses.ChampionsBossesApi;
import com.dragonminez.champions.api.cosmos.ChampionsCosmosApi;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossVisao;
import com.dragonminez.champions.bosses.comum.BossesRegras;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.bosses.fenda.FendaServico;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static, so there is one hub per JVM; this is why aoPararServidor clears the maps
 * and references before a later server in the same process starts.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class BossesServico {
    private BossesServico() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /**
     * Ticket kind that limparOrfaos places on the chunk of each saved body. That chunk then loads,
     * which gives aoEntrarEntidade the chance to inspect, and cancel, the body stored there.
     */
    private static final TicketType<ChunkPos> TICKET_ORFAO = TicketType.m_9465_(
            "dmz_bosses_orfao", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    // ---- registradores -------------------------------------------------------

    private static final java.util.List<BossFaseOuvinte> OUVINTES =
            new java.util.ArrayList<>();
    /** Completa a {@link BossVisao} de um evento com o que só um módulo sabe. */
    public interface VisaoExtra {
        void completar(EventoBoss boss, BossVisao visao);
    }

    /**
     * View extras registered through aoMontarVisao, which drops nulls and duplicates; extrasVisao
     * hands out this live list rather than a copy.
     */
    private static final java.util.List<VisaoExtra> EXTRAS_VISAO =
            new java.util.ArrayList<>();

    /** Uma cena declara até quando mostra a vitória. */
    public interface CenaVitoria {
        long fimMs(EventoBoss boss);
    }

    /**
     * Copy-on-write, so callers can iterate cenasVitoria() while another scene registers without
     * hitting a ConcurrentModificationException.
     */
    private static final java.util.List<CenaVitoria> CENAS_VITORIA =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Registration is idempotent by equals. subir calls ouvir(OUVINTE_PINOS) on every server start
     * and on every re-enable, and the contains check keeps that listener from being added more
     * than once.
     */
    public static void ouvir(BossFaseOuvinte o) {
        if (!OUVINTES.contains(o)) OUVINTES.add(o);
    }

    /**
     * Returns the live registration list, so callers iterate the same list that ouvir appends to.
     */
    public static List<BossFaseOuvinte> ouvintes() { return OUVINTES; }
    /**
     * The encounter driver that PortasJogo uses to spawn, step, stage scenes for and remove
     * bodies. Each port method reads it into a local once, and temEncontro reports whether one is
     * installed.
     */
    private static EncontroDriver driver;

    public static void driver(EncontroDriver d) { driver = d; }

    public static EncontroDriver driver() { return driver; }

    /**
     * Per-boss mechanics keyed by bossId. Registering the same id again replaces the earlier
     * entry, and looking up an unknown id yields null.
     */
    private static final Map<String, BossMecanica> MECANICAS = new ConcurrentHashMap<>();

    public static void mecanica(String bossId, BossMecanica m) { MECANICAS.put(bossId, m); }

    public static BossMecanica mecanica(String bossId) { return MECANICAS.get(bossId); }

    /**
     * Reads diretor into a local once, so a concurrent desligar that nulls the field cannot change
     * it between the null check and the call. With no director the result is an empty immutable
     * list.
     */
    public static Collection<EventoBoss> eventos() {
        BossDiretor d = diretor;
        return d == null ? java.util.List.of() : d.eventos();
    }

    /** O evento cujo corpo materializado é {@code mob}, ou nulo. */
    public static EventoBoss doCorpo(net.minecraft.world.entity.LivingEntity mob) {
        // Matches by reference identity against the body of every front of every event. A
        // different entity object for the same mob therefore does not match. Returns null when the
        // switch is off, when there is no director, or when mob is null.
        BossDiretor d = diretor;
        if (d == null || mob == null || !BossesChave.ligada()) return null;
        for (EventoBoss ev : d.eventos()) {
            for (EventoBoss.Frente f : ev.frentes.values()) if (f.corpo == mob) return ev;
        }
        return null;
    }

    /**
     * A batalha de que o jogador participa, ou nulo. A sala responde primeiro; depois,
     * o diretor.
     */
    public static EventoBoss doJogador(net.minecraft.server.level.ServerPlayer jogador) {
        // Same single read of diretor as in eventos; every early exit returns null rather than
        // throwing.
        BossDiretor d = diretor;
        if (d == null || jogador == null || !BossesChave.ligada()) return null;
        // The room is consulted first, so a player it places in a battle gets that battle even if
        // the director would name another.
        SalaInfo s = sala;
        if (s != null) {
            EventoBoss de = s.evento(jogador);
            if (de != null) return de;
        }
        // Fallback to the director's own participant lookup, keyed by the player's UUID.
        return d.doJogador(jogador.m_20148_());
    }

    /** A lente do universal: drivers não sabem o que é uma sala. */
    public interface SalaInfo {
        /**
         * Players waiting at the portal for this event; PortasJogo.noPortal forwards here only for
         * UNIVERSAL events and reports 0 otherwise.
         */
        int noPortal(EventoBoss boss);
        /**
         * Fighter count that replaces the director's default count for UNIVERSAL events whenever a
         * room lens is installed.
         */
        int lutadores(EventoBoss boss);
        /**
         * Front count that replaces the director's default for UNIVERSAL events when a room lens
         * is installed.
         */
        int frentes(EventoBoss boss);
        /**
         * Seats per front rather than per event, which is why it takes no event;
         * PortasJogo.vagasPorFrente reports 0 for other categories.
         */
        int vagasPorFrente();

        /** A batalha do jogador na sala, ou nulo. */
        EventoBoss evento(net.minecraft.server.level.ServerPlayer jogador);

        /** Roda as ações do driver no contexto do lutador desta frente. */
        void noContexto(EventoBoss.Frente frente, Runnable acoes);

        /** As vidas do lutador na arena, ou negativo quando não há vidas a medir. */
        default int vidas(net.minecraft.server.level.ServerPlayer jogador) { return -1; }

        /** Até quando a vitória ocupa a sala para este evento, ou zero. */
        default long fimDaVitoriaMs(EventoBoss evento) { return 0; }
    }

    /**
     * Volatile so a lens installed from another thread is seen by the server thread. Null means no
     * room, and the ports then fall back to the director defaults.
     */
    private static volatile SalaInfo sala;

    public static void sala(SalaInfo s) { sala = s; }

    public static SalaInfo sala() { return sala; }

    /** A lente de autoridade sobre a arena pública. */
    public interface ZonaInfo {
        /**
         * When a zone lens is installed, this decides truce in place of BossDiretor.tregua, both
         * in the static tregua and in PortasJogo.tregua.
         */
        boolean tregua(EventoBoss evento);
        /**
         * Answers in the same two-element form as the fallback in PortasJogo.acao: an action id
         * followed by a second text that may be empty.
         */
        String[] acao(net.minecraft.server.level.ServerPlayer jogador, EventoBoss evento);
    }

    /**
     * Volatile for the same reason as sala; null means truce and actions follow the built-in
     * rules.
     */
    private static volatile ZonaInfo zona;

    public static void zona(ZonaInfo z) { zona = z; }

    public static ZonaInfo zona() { return zona; }

    /** Um módulo acrescenta à visão do evento o que só ele sabe. */
    public static void aoMontarVisao(VisaoExtra o) {
        // Null and duplicate extras are ignored, so repeated registration by a module on each
        // start does not run its completer twice.
        if (o != null && !EXTRAS_VISAO.contains(o)) EXTRAS_VISAO.add(o);
    }

    public static List<VisaoExtra> extrasVisao() { return EXTRAS_VISAO; }

    /** Uma cena declara por quanto tempo mostra a vitória. */
    public static void aoMedirVitoria(CenaVitoria m) {
        // Null and duplicate scenes are ignored, just as in aoMontarVisao.
        if (m != null && !CENAS_VITORIA.contains(m)) CENAS_VITORIA.add(m);
    }

    public static List<CenaVitoria> cenasVitoria() { return CENAS_VITORIA; }

    /**
     * Reward handler installed by another module; volatile, so a handler set from another thread
     * is seen by readers without further locking.
     */
    private static volatile BossPremiacao premiacao;

    public static void premiacao(BossPremiacao p) { premiacao = p; }

    public static BossPremiacao premiacao() { return premiacao; }

    /**
     * Reports NORMAL whenever no director is running, so callers never have to test for null.
     */
    public static BossesRegras.ModoLag modoLag() {
        BossDiretor d = diretor;
        return d == null ? BossesRegras.ModoLag.NORMAL : d.modoLag();
    }

    /** Há trégua neste evento, agora (chave desligada não há trégua). */
    public static boolean tregua(EventoBoss evento) {
        // A null event or an off switch means no truce. Otherwise the zone lens decides when
        // installed, and the director's rule is applied at agoraMs() when it is not.
        if (evento == null || !BossesChave.ligada()) return false;
        ZonaInfo z = zona;
        return z != null ? z.tregua(evento) : BossDiretor.tregua(evento, agoraMs());
    }

    /**
     * Set on ServerAboutToStart and on ServerStarted, cleared on ServerStopped; most methods treat
     * null as "no server" and return an empty or negative answer.
     */
    private static MinecraftServer servidor;
    /**
     * True until subir picks the BOSSES cutscene clock family; when false, agoraMs follows server
     * ticks instead of the wall clock.
     */
    private static boolean tempoReal = true;
    /**
     * Wall-clock milliseconds at subir minus the ticks already elapsed times 50, so that adding
     * ticks × 50 later reproduces a millisecond time.
     */
    private static long paredeBase;

    /**
     * Returns the clock that the director and its events run on. Example: subir at wall time
     * 1,000,000 with 200 ticks elapsed sets paredeBase to 990,000. Twenty ticks later, agoraMs
     * returns 990,000 + 220 × 50 = 1,001,000 whether or not the wall clock kept pace.
     */
    public static long agoraMs() {
        MinecraftServer s = servidor;
        return !tempoReal && s != null ? paredeBase + CutsceneClock.ticks(s, false) * 50L
                : System.currentTimeMillis();
    }

    /**
     * Returns "desligado" without touching the director when the switch is off, there is no
     * director, or the player is null. Otherwise the director receives the event, the player's
     * UUID, the player's name, another value taken from the player, and the current time.
     */
    public static String coletaRastro(net.minecraft.server.level.ServerPlayer jogador,
                                      EventoBoss b) {
        BossDiretor d = diretor;
        if (d == null || jogador == null || !BossesChave.ligada()) return "desligado";
        return d.coletaRastro(b, jogador.m_20148_(), jogador.m_36316_().getName(),
                jogador.m_9239_(), agoraMs());
    }

    /**
     * Empty string when the switch is off or no director exists.
     */
    public static String rastroPlaneta() {
        BossDiretor d = diretor;
        return d == null || !BossesChave.ligada() ? "" : d.rastroPlaneta();
    }

    /**
     * False when off or without a director; otherwise the director decides, using the same clock
     * as every other call.
     */
    public static boolean rastroPlaneta(String planeta, long fimMs) {
        BossDiretor d = diretor;
        return d != null && BossesChave.ligada() && d.rastroPlaneta(planeta, fimMs, agoraMs());
    }

    /**
     * Package-private access to the director without the switch check that the public methods
     * apply.
     */
    static BossDiretor diretor() { return diretor; }

    /**
     * Publishes the director directly, bypassing aSubir and the boot that aoTique runs before
     * making a new director visible.
     */
    static void instalar(BossDiretor novo) { diretor = novo; }

    // ---- roteamento dos comandos ---------------------------------------------

    private static volatile ChampionsBossesApi.Callback callback;

    /**
     * Null when the switch is off, between server start and the first END tick, and after the
     * server stops; every reader copies it into a local first.
     */
    private static volatile BossDiretor diretor;

    // A chave religa com o servidor no ar: o diretor não pode subir numa thread de comando.
    private static volatile BossDiretor aSubir;

    /**
     * The callback is kept in a field so a director built later gets it in aoTique before boot;
     * the current director, if any, is updated at once.
     */
    public static void configurar(ChampionsBossesApi.Callback cb) {
        callback = cb;
        BossDiretor d = diretor;
        if (d != null) d.callback(cb);
    }

    /**
     * Status strings: "desligado" when off, "categoria" for an unknown id, and otherwise the
     * director's answer. A null ativador or origem is passed on as an empty string.
     */
    public static String iniciar(String categoriaId, String ativador, String origem,
                                 boolean ignorarCooldown) {
        BossDiretor d = diretor;
        if (d == null || !BossesChave.ligada()) return "desligado";
        BossCategoria cat = categoria(categoriaId);
        if (cat == null) return "categoria";
        return d.iniciar(cat, ativador == null ? "" : ativador,
                origem == null ? "" : origem, ignorarCooldown, agoraMs());
    }

    /**
     * Uses the same "desligado" and "categoria" codes as iniciar, but only asks whether a start
     * would be allowed now.
     */
    public static String podeIniciar(String categoriaId) {
        BossDiretor d = diretor;
        if (d == null || !BossesChave.ligada()) return "desligado";
        BossCategoria cat = categoria(categoriaId);
        return cat == null ? "categoria" : d.podeIniciar(cat, agoraMs());
    }

    /**
     * A null id is passed as an empty string, so the director always receives a non-null id.
     */
    public static String parar(String id) {
        BossDiretor d = diretor;
        return d == null || !BossesChave.ligada()
                ? "desligado" : d.parar(id == null ? "" : id, agoraMs());
    }

    public static String forcarFase(String id, String nomeFase) {
        BossDiretor d = diretor;
        if (d == null || !BossesChave.ligada()) return "desligado";
        BossFase fase;
        try {
            // Upper-cases with Locale.ROOT, so for example "queda" maps to QUEDA whatever the
            // default locale is; an unknown name becomes "fase_invalida".
            fase = BossFase.valueOf(nomeFase.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return "fase_invalida";
        }
        return d.forcarFase(id, fase, agoraMs());
    }

    /**
     * The last config error is appended in both branches. For example, with the switch off and an
     * error "x", the text is "desligado | config recusada: x".
     */
    public static String estadoTexto() {
        BossDiretor d = diretor;
        if (!BossesChave.ligada() || d == null) {
            return "desligado" + (BossesConfig.ultimoErro().isEmpty() ? ""
                    : " | config recusada: " + BossesConfig.ultimoErro());
        }
        String erro = BossesConfig.ultimoErro();
        return d.estadoTexto(agoraMs())
                + (erro.isEmpty() ? "" : " | config recusada: " + erro);
    }

    /** Abre uma tela pelo callback, sob a chave. */
    public static boolean abrirMenu(String aba) {
        // Returns false when there is no callback or the switch is off. A RuntimeException or
        // LinkageError from the callback is logged and turned into false, so it does not reach the
        // caller.
        ChampionsBossesApi.Callback cb = callback;
        if (cb == null || !BossesChave.ligada()) return false;
        try {
            cb.abrirMenu(aba);
            return true;
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Bosses] abrir o menu falhou", e);
            return false;
        }
    }

    /**
     * The off answer holds only an empty events list; the broadcast in desligar also carries
     * agoraMs.
     */
    public static String agoraJson() {
        BossDiretor d = diretor;
        return d == null || !BossesChave.ligada()
                ? "{\"eventos\":[]}" : d.estadoJson(agoraMs());
    }

    /**
     * The player is looked up from the given string on the server's player list. If no player is
     * found, the director receives a null UUID instead of being skipped.
     */
    public static String blocoPortal(String jogador) {
        BossDiretor d = diretor;
        MinecraftServer s = servidor;
        if (d == null || s == null || !BossesChave.ligada()) return "";
        net.minecraft.server.level.ServerPlayer j = jogador == null
                ? null : s.m_6846_().m_11255_(jogador);
        return d.blocoPortal(j == null ? null : j.m_20148_(), agoraMs());
    }

    /** A entrega do prêmio confirmou um resultado no registro. */
    public static void informarPremio(String bossId, String nick, String premioId) {
        // Silently does nothing when off or when no director is running.
        BossDiretor d = diretor;
        if (d != null && BossesChave.ligada()) d.informarPremio(bossId, nick, premioId);
    }

    /** Se o diretor marca este evento como enfurecido. */
    public static boolean enfurecido(String bossId) {
        // False when off or with no director, so callers need no separate switch check.
        BossDiretor d = diretor;
        return d != null && BossesChave.ligada() && d.enfurecido(bossId);
    }

    /** Se o resultado pendente deste evento marca sobrevivente. */
    public static boolean sobrevivente(String bossId) {
        // Reads the pending result that the director keeps for this bossId; it is false if nothing
        // is pending or the pending entry has no result yet.
        BossDiretor d = diretor;
        if (d == null || bossId == null || !BossesChave.ligada()) return false;
        BossPersistencia.Pendente p = d.estado().pendentes.get(bossId);
        return p != null && p.resultado != null && p.resultado.sobrevivente;
    }

    /** Se o resultado pendente deste evento marca eco. */
    public static boolean eco(String bossId) {
        // Same lookup as sobrevivente, reading the eco flag instead.
        BossDiretor d = diretor;
        if (d == null || bossId == null || !BossesChave.ligada()) return false;
        BossPersistencia.Pendente p = d.estado().pendentes.get(bossId);
        return p != null && p.resultado != null && p.resultado.eco;
    }

    /**
     * Os ritmos guardados no estado do diretor; sem diretor, um mapa solto que não é
     * salvo.
     */
    private static final Map<String, Double> RITMOS_SOLTOS = new java.util.LinkedHashMap<>();

    /**
     * Returns the live map in both cases, so callers write through it. With a director, the ritmo
     * map in its state is created on first use; without one, RITMOS_SOLTOS is used.
     */
    public static Map<String, Double> ritmos() {
        BossDiretor d = diretor;
        if (d == null) return RITMOS_SOLTOS;
        var e = d.estado();
        if (e.ritmo == null) e.ritmo = new java.util.LinkedHashMap<>();
        return e.ritmo;
    }

    /**
     * Case-insensitive match on the category id. A null id matches nothing, because
     * equalsIgnoreCase(null) is false, so callers answer "categoria".
     */
    private static BossCategoria categoria(String id) {
        for (BossCategoria c : BossCategoria.values()) {
            if (c.id().equalsIgnoreCase(id)) return c;
        }
        return null;
    }

    /** Liga a chave agora. Com o servidor no ar, o diretor assume no próximo tique. */
    public static String ligar() {
        // Exits early only when the switch is on and a director is live; with the switch on but
        // the director still in aSubir, it goes on and re-sends commands.
        if (BossesChave.ligada() && diretor != null) return "já ligada";
        BossesChave.definir(true);
        // definir may leave the switch off; the message returned names the JVM property as the
        // reason.
        if (!BossesChave.ligada()) {
            return "a JVM manda desligar (-Ddragonminez.champions.bosses=false)";
        }
        // Builds a director only when a server is up and none is live or pending; it goes live on
        // the next END tick. With no server yet, aoSubirServidor builds it at start.
        if (servidor != null && diretor == null && aSubir == null) subir(servidor);
        // Online players have their commands sent again after the switch changes.
        reenviarComandos();
        return "ok";
    }

    /**
     * Desliga tudo agora, sem reiniciar: os eventos abertos fecham como num reinício e os
     * pagamentos de quem estava fora ficam guardados até a chave voltar.
     */
    public static String desligar() {
        // Order matters. Open events are closed first, pending payouts are counted, and clients
        // receive an empty list; only then is the switch turned off and the director dropped.
        // Example: 2 closed and 1 pending give "ok; 2 evento(s) fechado(s)…; 1 pagamento(s)…".
        BossDiretor d = diretor;
        String msg = "ok";
        if (d != null) {
            long agora = agoraMs();
            int fechados = d.pararTudo(agora);
            if (fechados > 0) {
                msg += "; " + fechados + " evento(s) fechado(s) como num reinício,"
                        + " pagos pelos golpes até aqui";
            }
            // Counted after pararTudo, so the number reflects the state that closing the events
            // left behind.
            int pendentes = d.estado().pendentes.size();
            if (pendentes > 0) {
                msg += "; " + pendentes + " pagamento(s) de quem estava fora"
                        + " guardado(s) até a chave voltar";
            }
            // Os clientes recebem a lista de eventos vazia.
            BossesRede.paraTodos(0,
                    "{\"eventos\":[],\"agoraMs\":" + agora + "}");
        }
        // With the switch off first, a tick that runs now returns at once and does not use the
        // director being dropped.
        BossesChave.definir(false);
        diretor = null;
        // Clearing aSubir keeps a director that was built but not yet booted from going live on
        // the next tick.
        aSubir = null;
        // Frees the agenda entries held under the "bosses" system name.
        AgendaEventos.liberarSistema("bosses");
        reenviarComandos();
        return msg;
    }

    /**
     * Does nothing without a server; otherwise it goes through every online player.
     */
    private static void reenviarComandos() {
        MinecraftServer s = servidor;
        if (s == null) return;
        for (var p : s.m_6846_().m_11314_()) {
            s.m_129892_().m_82095_(p);
        }
    }

    // ---- ciclo de vida do servidor -------------------------------------------

    /** Relê a config; devolve o erro, ou vazio quando aceita. */
    public static String recarregar() {
        // A rejected config returns its error and changes nothing. On success, the switch should
        // be on only if the file enables it and the JVM property is not the literal "false" in any
        // case; a missing property counts as "".
        String pendencia = BossesConfig.recarregar();
        if (!pendencia.isEmpty()) return pendencia;
        // O arquivo e a propriedade da JVM decidem juntos se a chave fica ligada.
        boolean ligarAgora = BossesConfig.ativoNoArquivo()
                && !"false".equalsIgnoreCase(
                        System.getProperty("dragonminez.champions.bosses", ""));
        BossDiretor d = diretor;
        // Three cases: on but now disallowed turns everything off; off but now allowed turns it
        // on; otherwise a live director just reloads. With no live director in the last case,
        // nothing further happens.
        if (BossesChave.ligada() && !ligarAgora) {
            desligar();
        } else if (!BossesChave.ligada() && ligarAgora) {
            ligar();
        } else if (d != null) {
            d.aoRecarregar(agoraMs());
        }
        return "";
    }

    @SubscribeEvent
    public static void aoPrepararServidor(net.minecraftforge.event.server.ServerAboutToStartEvent e) {
        // The server is stored before the config loads, so calls made during startup can already
        // resolve it. Any RuntimeException or LinkageError while reading the file turns the switch
        // off.
        servidor = e.getServer();
        try {
            BossesConfig.carregar(BossesConfig.arquivoPadrao());
        } catch (RuntimeException | LinkageError ex) {
            // Config ilegível: a chave desliga.
            LOG.error("[Bosses] lendo bosses.json", ex);
            BossesChave.definir(false);
        }
    }

    @SubscribeEvent
    public static void aoSubirServidor(net.minecraftforge.event.server.ServerStartedEvent e) {
        // The agenda probes are registered before the switch check, so tournament, show and dawn
        // reservations exist even with bosses off. A failure there is logged as a warning and does
        // not stop startup.
        servidor = e.getServer();
        // As sondas da agenda ligam mesmo com a chave desligada.
        try {
            ligarSondas();
        } catch (RuntimeException | LinkageError ex) {
            LOG.warn("[Bosses] sondas da agenda: {}", ex.toString());
        }
        // With the switch off, no director is built; ligar builds one later if the switch is
        // turned on while the server runs.
        if (!BossesChave.ligada()) return;
        subir(e.getServer());
    }

    private static void subir(MinecraftServer server) {
        // Fixes for this server run which clock agoraMs uses.
        tempoReal = CutsceneClock.Family.BOSSES.realTime();
        // Anchors paredeBase so that tick-based time starts at the current wall time.
        paredeBase = System.currentTimeMillis()
                - CutsceneClock.ticks(server, false) * 50L;
        ligarSondas();
        // The state file lives under the storage path that m_129843_ returns for the shown
        // LevelResource constant, at dragonminez/bosses/estado.json.
        var store = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_);
        BossPersistencia persist = new BossPersistencia(store.resolve("dragonminez")
                .resolve("bosses").resolve("estado.json"));
        // Parked in aSubir rather than diretor, so no caller sees it before aoTique boots it on
        // the server thread.
        aSubir = new BossDiretor(new PortasJogo(), persist, new Random());
        // Safe to repeat on every start or re-enable because ouvir ignores a listener that is
        // already registered.
        ouvir(OUVINTE_PINOS);
        // Client requests named "rastrear" go to rastrear. A "sair" request makes a player inside
        // the room leave and does nothing for anyone outside.
        BossesRede.aoPedir("rastrear", BossesServico::rastrear);
        BossesRede.aoPedir("sair", (jogador, arg) -> {
            if (SalaServico.dentro(jogador)) SalaServico.sair(jogador);
        });
        LOG.info("[Bosses] ligado: agenda {}, relógio {}",
                BossesConfig.logico("agenda", "automatica", true) ? "automática" : "manual",
                tempoReal ? "real" : "de ticks");
    }

    @SubscribeEvent
    public static void aoDescerServidor(net.minecraftforge.event.server.ServerStoppingEvent e) {
        // On stopping, the director gets parada while the world is still loaded; with the switch
        // off this is skipped.
        if (!BossesChave.ligada()) return;
        BossDiretor d = diretor;
        if (d != null) d.parada(agoraMs());
    }

    @SubscribeEvent
    public static void aoPararServidor(net.minecraftforge.event.server.ServerStoppedEvent e) {
        // Runs whatever the switch state is, clearing pins, director references and the server so
        // the next server starts from nothing.
        ULTIMO_PINO.clear();
        PINOS.clear();
        diretor = null;
        aSubir = null;
        servidor = null;
        // Limpa as sondas: o próximo servidor (singleplayer guarda estado entre mundos)
        // monta a agenda de novo.
        AgendaEventos.limpar();
    }

    @SubscribeEvent
    public static void aoTique(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
        // Only the END phase counts, so the director advances once per server tick.
        if (!BossesChave.ligada()) return;
        if (e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        // The pending director is booted on the server thread. aSubir is cleared first so it boots
        // once, and it receives the current callback before boot.
        BossDiretor novo = aSubir;
        if (novo != null) {
            aSubir = null;
            novo.callback(callback);
            novo.boot(agoraMs());
            // Só vira diretor depois do boot, para ninguém ler um estado cru.
            diretor = novo;
        }
        // With the real-time clock, the step count comes from ChampionsCombatClock.steps(); with
        // the tick clock, it is always 1.
        BossDiretor d = diretor;
        if (d != null) d.tique(agoraMs(), tempoReal ? ChampionsCombatClock.steps() : 1);
    }

    @SubscribeEvent
    public static void aoEntrarJogador(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // Forwards the login with the player's UUID at the current time; non-server-player
        // entities are ignored.
        if (!BossesChave.ligada()) return;
        BossDiretor d = diretor;
        if (d != null && e.getEntity() instanceof net.minecraft.server.level.ServerPlayer j) {
            d.aoEntrar(j.m_20148_(), agoraMs());
        }
    }

    @SubscribeEvent
    public static void aoTrocarDimensaoJogador(net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e) {
        // Forwarded the same way as a login, so the director can re-check a player who switched
        // dimension.
        if (!BossesChave.ligada()) return;
        BossDiretor d = diretor;
        if (d != null && e.getEntity() instanceof net.minecraft.server.level.ServerPlayer j) {
            d.aoTrocarDimensao(j.m_20148_(), agoraMs());
        }
    }

    /**
     * Corpo órfão: uma entidade com a marca de corpo de boss que vem do disco e não é o
     * corpo de nenhum evento ativo não entra no mundo.
     */
    @SubscribeEvent
    public static void aoEntrarEntidade(EntityJoinLevelEvent e) {
        // Only entities loaded from disk are checked, and only when the level's m_5776_ is false.
        // They must also be living and carry the "dmz_boss_corpo" tag in their persistent data.
        if (!BossesChave.ligada()) return;
        if (!e.loadedFromDisk() || e.getLevel().m_5776_()) return;
        if (!(e.getEntity() instanceof net.minecraft.world.entity.LivingEntity mob)) return;
        if (!mob.getPersistentData().m_128441_("dmz_boss_corpo")) return;
        // Compares by entity UUID rather than by reference, as doCorpo does, because a body
        // reloaded from disk is a new object. Without a director, every tagged body is cancelled.
        BossDiretor d = diretor;
        if (d != null) {
            for (EventoBoss ev : d.eventos()) {
                for (EventoBoss.Frente f : ev.frentes.values()) {
                    if (f.corpo != null && f.corpo.m_20148_().equals(mob.m_20148_())) return;
                }
            }
        }
        // Reached only when no active front claims this UUID; cancelling the join keeps the entity
        // out of the world.
        LOG.info("[Bosses] corpo órfão removido ao carregar: {}", mob.m_20148_());
        e.setCanceled(true);
    }

    @SubscribeEvent
    public static void aoRegistrarComandos(RegisterCommandsEvent e) {
        // Commands are registered whatever the switch state is.
        BossesComandos.registrar(e.getDispatcher());
    }

    // ---- fontes da agenda -------------------------------------------------

    /** As sondas que reservam a agenda para o torneio oficial, o show ao vivo e o amanhecer. */
    private static void ligarSondas() {
        // Reserves the official tournament. With torneio_horas at its default of 3, dur is
        // 10,800,000 ms. While running, the window starts at min(inicioMs, hoje) and ends 30
        // minutes after hoje, so it moves forward with each probe. Example: inicioMs 1,000,000 and
        // hoje 1,500,000 give 1,000,000 to 3,300,000.
        AgendaEventos.sonda("torneio", hoje -> {
            com.dragonminez.champions.torneio.servidor.dominio.Torneio t =
                    com.dragonminez.champions.torneio.servidor.TorneioServico.oficialAtual();
            if (t == null) return java.util.List.of();
            long dur = (long) (BossesConfig.numero("agenda", "torneio_horas", 3) * 3_600_000L);
            long ini = t.estado.emCurso() ? Math.min(t.inicioMs, hoje) : t.inicioMs;
            long fim = t.estado.emCurso() ? hoje + 30 * 60_000L : ini + dur;
            // A non-positive start or an empty window yields no reservation.
            if (ini <= 0 || fim <= ini) return java.util.List.of();
            return java.util.List.of(new AgendaEventos.Reserva("torneio", "torneio",
                    AgendaEventos.Prioridade.SHOW, ini, fim, "torneio oficial"));
        });
        // Reserves only for the states AGENDADO, CONTAGEM and AO_VIVO with t0 above 0. With the
        // defaults of 30 min and 2 h, t0 = 10,000,000 gives 8,200,000 to 17,200,000. While
        // AO_VIVO, the end is also kept at least ten minutes past hoje.
        AgendaEventos.sonda("show", hoje -> {
            String estado = com.dragonminez.champions.eventoaovivo.api
                    .ChampionsEventoAoVivoApi.estado();
            long t0 = com.dragonminez.champions.eventoaovivo.api
                    .ChampionsEventoAoVivoApi.t0();
            if (t0 <= 0 || !("AGENDADO".equals(estado) || "CONTAGEM".equals(estado)
                    || "AO_VIVO".equals(estado))) return java.util.List.of();
            long antes = (long) (BossesConfig.numero("agenda", "show_antes_min", 30) * 60_000L);
            long dur = (long) (BossesConfig.numero("agenda", "show_horas", 2) * 3_600_000L);
            long fim = "AO_VIVO".equals(estado)
                    ? Math.max(t0 + dur, hoje + 10 * 60_000L) : t0 + dur;
            return java.util.List.of(new AgendaEventos.Reserva("show", "show",
                    AgendaEventos.Prioridade.SHOW, t0 - antes, fim, "show ao vivo"));
        });
        // The dawn probe returns nothing unless the dawn service has a server and its config is
        // enabled.
        AgendaEventos.sonda("amanhecer", hoje ->
                amanhecerLigado()
                        ? janelasAmanhecer(com.dragonminez.champions.colheita.servidor
                                .AmanhecerServico.etapa(),
                                com.dragonminez.champions.colheita.api
                                        .ChampionsAmanhecerApi.t0Ms(), hoje)
                        : java.util.List.of());
    }

    /**
     * Both the service's server reference and the config flag must be set.
     */
    private static boolean amanhecerLigado() {
        return com.dragonminez.champions.colheita.servidor.AmanhecerServico
                .servidor() != null
                && com.dragonminez.champions.colheita.servidor.AmanhecerConfig
                .get().ligado();
    }

    /**
     * As janelas do amanhecer. Na convocação ou no show a reserva cobre desde agora até
     * pelo menos dez minutos adiante; agendado, cobre a janela em volta do início.
     */
    static java.util.List<AgendaEventos.Reserva> janelasAmanhecer(
            com.dragonminez.champions.colheita.servidor.AmanhecerServico.Etapa etapa,
            long t0, long hoje) {
        // Reservation is forced during CONVOCACAO or any stage whose show() is true; AGENDADO
        // opens a window only when t0 is set.
        boolean reservar = etapa == com.dragonminez.champions.colheita.servidor
                .AmanhecerServico.Etapa.CONVOCACAO || etapa.show();
        boolean abrir = reservar || (etapa == com.dragonminez.champions.colheita.servidor
                .AmanhecerServico.Etapa.AGENDADO && t0 > 0);
        if (!abrir) return java.util.List.of();
        long antes = (long) (BossesConfig.numero("agenda", "show_antes_min", 30) * 60_000L);
        long dur = (long) (BossesConfig.numero("agenda", "show_horas", 2) * 3_600_000L);
        // With t0 unset, ini and fim both collapse to hoje, leaving only the forced ten-minute
        // extension. Example: CONVOCACAO with t0 0 and hoje 5,000,000 gives 5,000,000 to
        // 5,600,000.
        long ini = t0 > 0 ? t0 - antes : hoje;
        long fim = t0 > 0 ? t0 + dur : hoje;
        // In a forced stage the window is stretched to cover now. AGENDADO with t0 10,000,000 is
        // not stretched, giving 8,200,000 to 17,200,000.
        if (reservar) {
            ini = Math.min(ini, hoje);
            fim = Math.max(fim, hoje + 10 * 60_000L);
        }
        // Empty windows and windows that already ended before hoje are dropped.
        if (fim <= ini || fim <= hoje) return java.util.List.of();
        return java.util.List.of(new AgendaEventos.Reserva("amanhecer", "amanhecer",
                AgendaEventos.Prioridade.SHOW, ini, fim, "O AMANHECER"));
    }

    // ---- fachada da porta de minimapa -------------------------------------

    /** Hora do último pedido de pino de cada jogador, para segurar pedidos repetidos. */
    private static final Map<UUID, Long> ULTIMO_PINO = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * A throttle keyed by the player's UUID. put always stores the new time, so even dropped
     * requests restart the 500 ms wait. Example: requests at 0, 300 and 900 ms: 0 passes, 300 is
     * dropped, and 900 passes because it comes 600 ms after 300.
     */
    private static void rastrear(net.minecraft.server.level.ServerPlayer jogador, String bossId) {
        long agora = ChampionsCombatClock.nowMs();
        Long ultimo = ULTIMO_PINO.put(jogador.m_20148_(), agora);
        if (ultimo != null && agora - ultimo < 500) return;
        EventoBoss boss = null;
        // A null or empty bossId takes the first event in the director's collection; otherwise the
        // first event with a matching id.
        for (EventoBoss ev : eventos()) {
            if (bossId == null || bossId.isEmpty() || ev.id.equals(bossId)) {
                boss = ev;
                break;
            }
        }
        if (boss == null) return;
        // No pin is sent unless the player's dimension id, as a string, equals the event's dim.
        if (!jogador.m_9236_().m_46472_().m_135782_().toString().equals(boss.dim)) return;

        JsonObject payload = new JsonObject();
        // The "championsbosses:" prefix must match the id that OUVINTE_PINOS removes, or pins
        // would outlive their event.
        payload.addProperty("id", "championsbosses:" + boss.id);
        // Math.floor before the cast rounds negative coordinates down, so -0.5 becomes -1 where a
        // plain cast would give 0.
        payload.addProperty("x", (int) Math.floor(boss.centro.f_82479_));
        payload.addProperty("y", (int) Math.floor(boss.centro.f_82480_));
        payload.addProperty("z", (int) Math.floor(boss.centro.f_82481_));
        payload.addProperty("title", BossCatalogo.nomeKey(boss.bossId));
        payload.addProperty("subtitle", boss.pontoNomeKey);
        payload.addProperty("icon", "minecraft:nether_star");
        // One color for MUNDIAL events and another for every other category.
        payload.addProperty("color",
                boss.categoria == BossCategoria.MUNDIAL ? 0xFFFF685E : 0xFF8C43FF);
        payload.addProperty("opacity", 0.9);
        payload.addProperty("beamHeight", 48);
        payload.addProperty("arrivalRadius", 8);
        payload.addProperty("maxDistance", 100000);
        payload.addProperty("pulse", true);
        payload.addProperty("throughWalls", true);
        payload.addProperty("priority", 900);
        payload.addProperty("focused", true);
        // Vida do pino pela config, nunca abaixo de 200 ticks.
        payload.addProperty("lifetimeTicks", (int) Math.max(200,
                BossesConfig.numero("diretor", "pino_seg", 300) * 20));
        // The lifetime set above is pino_seg × 20, with a floor of 200 ticks. The default of 300
        // gives 6000, while a config of 5 gives 100 and is raised to 200. The nick is recorded
        // only after show returns, and a failure is logged and leaves it unrecorded.
        try {
            ChampionsWaypointScriptApi.show(jogador.m_36316_().getName(), payload.toString());
            PINOS.computeIfAbsent(boss.id, k -> ConcurrentHashMap.newKeySet())
                    .add(jogador.m_36316_().getName());
        } catch (RuntimeException | LinkageError fala) {
            LOG.warn("[Bosses] pino: {}", fala.toString());
        }
    }

    /** Quem recebeu pino de cada evento, até ele encerrar. */
    private static final Map<String, java.util.Set<String>> PINOS = new ConcurrentHashMap<>();

    /**
     * Acts only on a change to ENCERRADO. Removing the set before the loop means each event's pins
     * are cleared once, and a failure for one nick is logged at debug while the rest continue.
     */
    private static final BossFaseOuvinte OUVINTE_PINOS = (boss, de, para) -> {
        if (para != BossFase.ENCERRADO) return;
        java.util.Set<String> quem = PINOS.remove(boss.id);
        if (quem == null) return;
        for (String nick : quem) {
            try {
                ChampionsWaypointScriptApi.remove(nick, "championsbosses:" + boss.id);
            } catch (RuntimeException | LinkageError ignorado) {
                LOG.debug("[Bosses] pino de quem saiu: {}", ignorado.toString());
            }
        }
    };

    /**
     * Returns null for a null or empty dim or when no server is up; otherwise the server's level
     * for that dimension key, which callers treat as absent when null.
     */
    private static net.minecraft.server.level.ServerLevel nivel(String dim) {
        MinecraftServer s = servidor;
        net.minecraft.resources.ResourceLocation rl = dim == null || dim.isEmpty()
                ? null : net.minecraft.resources.ResourceLocation.m_135820_(dim);
        return s == null || rl == null ? null
                : s.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_256858_, rl));
    }

    /** Dimensão do corpo de um planeta pelo cosmos, ou vazio quando não há. */
    private static String dimDoCorpo(String planeta) {
        // A null answer and any RuntimeException or LinkageError from the cosmos API both become
        // an empty string.
        try {
            String dim = ChampionsCosmosApi.dimension(planeta);
            return dim == null ? "" : dim;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** As dimensões onde procurar pontos de um planeta, na ordem de preferência. */
    private static List<String> dimsDoPlaneta(String planeta) {
        // Order of preference: the cosmos body dimension, then the planet id itself, then two
        // fixed fallbacks for Earth only. Example: "dragonminez:earth" with a body dimension X
        // gives [X, dragonminez:earth, minecraft:survival_smp, minecraft:overworld].
        List<String> dims = new ArrayList<>();
        String doCorpo = dimDoCorpo(planeta);
        if (!doCorpo.isEmpty()) dims.add(doCorpo);
        dims.add(planeta);
        if ("dragonminez:earth".equals(planeta)) {
            dims.add("minecraft:survival_smp");
            dims.add("minecraft:overworld");
        }
        return dims;
    }

    // ---- portas do diretor para o jogo ------------------------------------------

    private static final class PortasJogo implements BossDiretor.Portas {
        /**
         * Reports whether a driver is installed.
         */
        @Override public boolean temEncontro() { return driver != null; }

        /**
         * Without a server, or when the room check throws, the room counts as not ready.
         */
        @Override public boolean salaPronta() {
            MinecraftServer s = servidor;
            try { return s != null && SalaServico.pronta(s); }
            catch (RuntimeException | LinkageError e) { return false; }
        }

        /**
         * The front gets its body only when the driver returns a non-null entity. Exceptions are
         * logged with the bossId and reported as a failed spawn.
         */
        @Override public boolean nascer(EventoBoss boss, EventoBoss.Frente frente) {
            EncontroDriver d = driver;
            if (d == null) return false;
            try {
                net.minecraft.world.entity.LivingEntity corpo = d.nascer(boss, frente);
                if (corpo == null) return false;
                frente.corpo = corpo;
                return true;
            } catch (RuntimeException | LinkageError ex) {
                LOG.error("[Bosses] nascer {} falhou", boss.bossId, ex);
                return false;
            }
        }

        /**
         * Without a driver the step is skipped.
         */
        @Override public void passo(EventoBoss boss, EventoBoss.Frente frente, long agora) {
            EncontroDriver d = driver;
            if (d == null) return;
            SalaInfo s = sala;
            // No universal o passo roda no contexto do lutador da frente.
            if (boss.categoria == BossCategoria.UNIVERSAL && s != null) {
                // Only UNIVERSAL events with a room lens run inside the fighter's context; every
                // other step calls the driver directly.
                s.noContexto(frente, () -> d.passo(boss, frente, agora));
            } else {
                d.passo(boss, frente, agora);
            }
        }

        @Override
        public void cena(EventoBoss boss, EventoBoss.Frente frente, String cenaId,
                         List<UUID> pessoas) {
            // Players are resolved by UUID at call time. Those who went offline are dropped, and
            // if none remain the scene is not played at all.
            EncontroDriver d = driver;
            MinecraftServer s = servidor;
            if (d == null || s == null) return;
            List<net.minecraft.server.level.ServerPlayer> js = new java.util.ArrayList<>();
            for (UUID id : pessoas) {
                // Saiu no meio da fala? A fala segue sem ele.
                net.minecraft.server.level.ServerPlayer p =
                        s.m_6846_().m_11259_(id);
                if (p != null) js.add(p);
            }
            if (!js.isEmpty()) d.cena(boss, frente, cenaId, js);
        }

        /**
         * The cair flag is passed to the driver unchanged.
         */
        @Override public void remover(EventoBoss boss, EventoBoss.Frente frente, boolean cair) {
            EncontroDriver d = driver;
            if (d != null) d.remover(boss, frente, cair);
        }

        /**
         * A front counts as having a body only while corpo is set and m_6084_ returns true.
         */
        @Override public boolean temCorpo(EventoBoss.Frente frente) {
            return frente.corpo != null && frente.corpo.m_6084_();
        }

        /**
         * Compares squared distances so no square root is needed. raioZona is widened to double
         * before multiplying, so a large int radius cannot overflow; for example, 64 gives r2 =
         * 4096. Without a level the list is empty.
         */
        @Override public List<UUID> naZona(EventoBoss boss) {
            List<UUID> ids = new java.util.ArrayList<>();
            if (boss.nivel == null) return ids;
            double r2 = (double) boss.raioZona * boss.raioZona;
            for (net.minecraft.server.level.ServerPlayer p : boss.nivel.m_6907_()) {
                // Players for whom either check on these lines holds are skipped.
                if (!p.m_6084_() || p.m_5833_()) continue;
                if (p.m_20182_().m_82557_(boss.centro) <= r2) ids.add(p.m_20148_());
            }
            return ids;
        }

        /**
         * Zero when no server is up.
         */
        @Override public int online() {
            MinecraftServer s = servidor;
            return s == null ? 0 : s.m_7416_();
        }

        /**
         * Looks the UUID up on the server's player list.
         */
        @Override public boolean online(UUID id) {
            MinecraftServer s = servidor;
            return s != null && s.m_6846_().m_11259_(id) != null;
        }

        /**
         * Empty string when the player is offline or no server is up.
         */
        @Override public String nomeDe(UUID id) {
            MinecraftServer s = servidor;
            net.minecraft.server.level.ServerPlayer p = s == null
                    ? null : s.m_6846_().m_11259_(id);
            return p == null ? "" : p.m_36316_().getName();
        }

        /**
         * Returns 0 when dawn is off or the dawn API throws.
         */
        @Override public long t0AmanhecerMs() {
            try {
                if (!amanhecerLigado()) return 0L;
                return com.dragonminez.champions.colheita.api
                        .ChampionsAmanhecerApi.t0Ms();
            } catch (RuntimeException | LinkageError e) {
                return 0L;
            }
        }

        /**
         * A message for an offline player is dropped silently.
         */
        @Override public void enviar(UUID id, int tipo, String payload) {
            MinecraftServer s = servidor;
            net.minecraft.server.level.ServerPlayer p = s == null
                    ? null : s.m_6846_().m_11259_(id);
            if (p != null) BossesRede.enviar(p, tipo, payload);
        }

        /**
         * Hands the broadcast straight to BossesRede.
         */
        @Override public void paraTodos(int tipo, String payload) {
            BossesRede.paraTodos(tipo, payload);
        }

        /**
         * Returns NaN when the player is offline or in another dimension; otherwise the
         * straight-line distance divided by 1000. Example: a squared distance of 2,250,000 is 1500
         * blocks, reported as 1.5.
         */
        @Override public double distanciaKm(UUID jogador, EventoBoss boss) {
            MinecraftServer s = servidor;
            net.minecraft.server.level.ServerPlayer p = s == null
                    ? null : s.m_6846_().m_11259_(jogador);
            if (p == null
                    || !boss.dim.equals(p.m_9236_().m_46472_().m_135782_().toString())) {
                return Double.NaN;
            }
            return Math.sqrt(p.m_20182_().m_82557_(boss.centro)) / 1000.0;
        }

        /**
         * "espaco" has no named places. For any other planet, the first dimension in dimsDoPlaneta
         * that has any "boss" points supplies all the names.
         */
        @Override public List<String> lugares(String planeta) {
            List<String> nomes = new java.util.ArrayList<>();
            if ("espaco".equals(planeta)) return nomes;
            for (String dim : dimsDoPlaneta(planeta)) {
                for (PontosPublicos.Ponto p : PontosPublicos.comUso("boss", dim))
                    nomes.add(p.nomeKey());
                if (!nomes.isEmpty()) break;
            }
            return nomes;
        }

        /**
         * Returns an action id and a second text. An unknown player or null event gets "nenhuma"
         * with "bosses.acao.aguarde".
         */
        @Override public String[] acao(UUID jogador, EventoBoss boss) {
            MinecraftServer s = servidor;
            net.minecraft.server.level.ServerPlayer p = s == null
                    ? null : s.m_6846_().m_11259_(jogador);
            if (boss == null || p == null) {
                return new String[]{"nenhuma", "bosses.acao.aguarde"};
            }
            // The player can fly when the "fly" skill exists with a level above 0; if the stats
            // capability is missing, the result is false.
            boolean voa = com.dragonminez.common.stats.StatsProvider
                    .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, p)
                    .map(st -> {
                        com.dragonminez.common.stats.skills.Skill v =
                                st.getSkills().getSkill("fly");
                        return v != null && v.getLevel() > 0;
                    }).orElse(false);
            // No universal: dentro da sala não há ação; fora, a rota pede voo.
            if (boss.categoria == BossCategoria.UNIVERSAL) {
                // Inside the room there is nothing to do. Outside, "rota" is offered when the
                // player can fly and "aprender_voar" when not.
                if (SalaServico.dentro(p)) return new String[]{"nenhuma", ""};
                return voa ? new String[]{"rota", ""} : new String[]{"aprender_voar", ""};
            }
            // An installed zone lens decides for non-universal events. Without one, players who
            // cannot fly get "carona" during PRESSAGIO, QUEDA or any combat phase, and everyone
            // else gets "rastrear".
            ZonaInfo z = zona;
            return z != null ? z.acao(p, boss)
                    : (boss.fase == BossFase.PRESSAGIO || boss.fase == BossFase.QUEDA
                            || boss.fase.combate()) && !voa
                    ? new String[]{"carona", ""} : new String[]{"rastrear", ""};
        }

        /**
         * Returns -1 when the player is offline or no room lens is installed, matching the room's
         * own "nothing to measure" value.
         */
        @Override public int vidas(UUID jogador) {
            MinecraftServer s = servidor;
            net.minecraft.server.level.ServerPlayer p = s == null
                    ? null : s.m_6846_().m_11259_(jogador);
            SalaInfo s2 = sala;
            return p != null && s2 != null ? s2.vidas(p) : -1;
        }

        /**
         * Dimensions are tried in dimsDoPlaneta order, and the first one with any usable point is
         * chosen uniformly at random; null if none. The copy lets removeIf filter without touching
         * the list that PontosPublicos returned.
         */
        @Override public PontosPublicos.Ponto sortearPonto(String planeta, Random r) {
            for (String dim : dimsDoPlaneta(planeta)) {
                List<PontosPublicos.Ponto> pontos =
                        new ArrayList<>(PontosPublicos.comUso("boss", dim));
                ServerLevel nivel = nivel(dim);
                // Só valem pontos dentro da borda do mundo.
                if (nivel != null) {
                    // If the level cannot be resolved, the points are kept unfiltered.
                    pontos.removeIf(p -> !nivel.m_6857_().m_156093_(p.x(), p.z()));
                }
                if (!pontos.isEmpty()) return pontos.get(r.nextInt(pontos.size()));
            }
            return null;
        }

        /**
         * Direct lookup in PontosPublicos by id.
         */
        @Override public PontosPublicos.Ponto pontoPorId(String id) {
            return PontosPublicos.porId(id);
        }

        @Override
        public boolean prepararMundial(EventoBoss boss,
                                       com.dragonminez.champions.bosses.config.PontosPublicos.Ponto ponto) {
            // A dimensão do ponto manda; depois, a do corpo do planeta.
            net.minecraft.server.level.ServerLevel nivel = nivel(ponto.dim());
            // The level comes from the point's dimension, then the planet body's dimension, then
            // the overworld for Earth. boss.dim is then set from the level actually found, so it
            // can differ from ponto.dim.
            if (nivel == null) nivel = nivel(dimDoCorpo(boss.planeta));
            // Na Terra, o último recurso é o overworld.
            if (nivel == null && "dragonminez:earth".equals(boss.planeta) && servidor != null) {
                nivel = servidor.m_129880_(net.minecraft.world.level.Level.f_46428_);
            }
            // The event's center is not set here, only its level and dim; false leaves both
            // untouched.
            if (nivel == null) return false;
            boss.nivel = nivel;
            boss.dim = nivel.m_46472_().m_135782_().toString();
            return true;
        }

        /**
         * The room module picks the center in its space dimension. If it returns no point or the
         * level is missing, the event is left unchanged and false is returned.
         */
        @Override public boolean prepararUniversal(EventoBoss boss, Random r) {
            MinecraftServer s = servidor;
            if (s == null) return false;
            // O lugar é escolhido pela fenda, na dimensão do espaço.
            Vec3 ponto = FendaServico.escolherLugar(s, r);
            String dim = FendaServico.dimEspaco();
            net.minecraft.server.level.ServerLevel nivel = nivel(dim);
            if (ponto == null || nivel == null) return false;
            boss.centro = ponto;
            boss.nivel = nivel;
            boss.dim = dim;
            return true;
        }

        /**
         * Same choice as the static tregua, but the director supplies the time.
         */
        @Override public boolean tregua(EventoBoss boss, long agora) {
            ZonaInfo z = zona;
            return z != null ? z.tregua(boss) : BossDiretor.tregua(boss, agora);
        }

        @Override
        public void corpos(EventoBoss boss,
                           List<BossPersistencia.CorpoSalvo> salvos) {
            // Guarda a posição de cada corpo ainda no mundo.
            for (EventoBoss.Frente f : boss.frentes.values()) {
                // Bodies that are null or for which m_213877_ is true are skipped; only the
                // dimension and coordinates of the rest are saved.
                if (f.corpo == null || f.corpo.m_213877_()) continue;
                var s = new BossPersistencia.CorpoSalvo();
                s.dim = f.corpo.m_9236_().m_46472_().m_135782_().toString();
                s.x = f.corpo.m_20185_();
                s.y = f.corpo.m_20186_();
                s.z = f.corpo.m_20189_();
                salvos.add(s);
            }
        }

        @Override public void limparOrfaos(
                List<BossPersistencia.CorpoSalvo> salvos) {
            // Saved bodies in a dimension that no longer resolves are skipped.
            for (var c : salvos) {
                net.minecraft.server.level.ServerLevel sv = nivel(c.dim);
                if (sv == null) continue;

                // Carrega o chunk do corpo salvo por um tempo, para o corpo órfão ser
                // removido ao entrar no mundo.
                var chunk = new net.minecraft.world.level.ChunkPos(
                        net.minecraft.core.BlockPos.m_274561_(c.x, c.y, c.z));
                // The ChunkPos is both the ticket's position and its value, which matches the
                // ChunkPos type of TICKET_ORFAO.
                sv.m_7726_().m_8387_(TICKET_ORFAO, chunk, 2, chunk);
            }
        }

        /**
         * Resolves the level again from the saved dim, which leaves nivel null if that dimension
         * is not available.
         */
        @Override public void religar(EventoBoss boss) {
            boss.nivel = nivel(boss.dim);
        }

        /**
         * Only a body that is set and not yet removed is discarded; frente.corpo itself stays set.
         */
        @Override public void descartar(EventoBoss.Frente frente) {
            if (frente.corpo != null && !frente.corpo.m_213877_()) {
                frente.corpo.m_146870_();
            }
        }

        /**
         * With a room lens, UNIVERSAL events use the room's count; all others use the default from
         * BossDiretor.Portas.
         */
        @Override public int lutadores(EventoBoss boss) {
            SalaInfo s = sala;
            return boss.categoria == BossCategoria.UNIVERSAL && s != null ? s.lutadores(boss)
                    : BossDiretor.Portas.super.lutadores(boss);
        }

        /**
         * Reports 0 for non-universal events or when no room lens is installed.
         */
        @Override public int noPortal(EventoBoss boss) {
            SalaInfo s = sala;
            return boss.categoria == BossCategoria.UNIVERSAL && s != null ? s.noPortal(boss) : 0;
        }

        /**
         * Uses the same room-or-default choice as lutadores.
         */
        @Override public int frentes(EventoBoss boss) {
            SalaInfo s = sala;
            return boss.categoria == BossCategoria.UNIVERSAL && s != null ? s.frentes(boss)
                    : BossDiretor.Portas.super.frentes(boss);
        }

        /**
         * Reports 0 outside UNIVERSAL events or without a room lens.
         */
        @Override public int vagasPorFrente(EventoBoss boss) {
            SalaInfo s = sala;
            return boss.categoria == BossCategoria.UNIVERSAL && s != null ? s.vagasPorFrente() : 0;
        }
    }
}
