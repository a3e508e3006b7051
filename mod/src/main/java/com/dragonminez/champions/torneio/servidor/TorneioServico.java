/*
 * Runs the server side of the tournament system as a static service. At server start it loads
 * tournaments from disk. On every tick it moves each active tournament through its states, and it
 * writes changed tournaments back to disk. Network actions (acao) and admin methods change the
 * in-memory Torneio objects and mark them dirty through sujo, which also pushes sync updates;
 * salvarSujos at the end of tique then saves them through the asynchronous writer. Match results
 * come back from PartidaServico callbacks into the RESULTADOS queue and are applied at the start
 * of the next tique rather than inside the callback. iniciarServidor must run first (pronto gates
 * tique, acao and the hub), and pararServidor pauses running tournaments, flushes to disk and
 * clears all state.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.arenas.api.ArenaSuporte;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras;
import com.dragonminez.champions.herdeiro.via.ViaAprendizVetos;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.regras.RegrasCatalogo;
import com.dragonminez.champions.torneio.blocos.TorneioPodios;
import com.dragonminez.champions.torneio.cena.TorneioCenas;
import com.dragonminez.champions.torneio.rede.TorneioAbrirS2C;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadeServico;
import com.dragonminez.champions.torneio.servidor.dados.ConfigComunidade;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dados.GravadorAssincrono;
import com.dragonminez.champions.torneio.servidor.dados.PresetDef;
import com.dragonminez.champions.torneio.servidor.dados.TorneioArquivos;
import com.dragonminez.champions.torneio.servidor.dados.TorneioDados;
import com.dragonminez.champions.torneio.servidor.dominio.Agenda;
import com.dragonminez.champions.torneio.servidor.dominio.Chave;
import com.dragonminez.champions.torneio.servidor.dominio.Colocacao;
import com.dragonminez.champions.torneio.servidor.dominio.Confronto;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.dominio.HallEntrada;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Lado;
import com.dragonminez.champions.torneio.servidor.dominio.Pote;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasPartida;
import com.dragonminez.champions.torneio.servidor.dominio.Sorteio;
import com.dragonminez.champions.torneio.servidor.dominio.TabelaPremios;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.dragonminez.champions.torneio.servidor.dominio.Unidade;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class TorneioServico {
    private TorneioServico() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Writer shared with TorneioArquivos for every save. pararServidor waits on it for up to 10
     * seconds after queueing the last saves.
     */
    static final GravadorAssincrono GRAVADOR = new GravadorAssincrono("torneios");

    /**
     * Null whenever no server is running; pronto requires both this and arquivos, and online
     * returns null while it is unset.
     */
    private static MinecraftServer servidor;
    private static TorneioArquivos arquivos;
    /**
     * Persisted index holding the next id, the IP salt, the last agenda run per slot and pending
     * crownings. Any change must set indiceSujo so salvarSujos writes it.
     */
    private static TorneioArquivos.Indice indice = new TorneioArquivos.Indice();

    /**
     * Keyed and iterated in ascending id order, so lookups that return the first match (torneioDe,
     * oficialAtual, outroOficialAtivo) favour the lowest id.
     */
    private static final TreeMap<Integer, Torneio> TORNEIOS = new TreeMap<>();

    /**
     * Hall of Fame, newest first because finalizar inserts at index 0; apararHall relies on that
     * order to drop the oldest entries.
     */
    private static final List<HallEntrada> HALL = new ArrayList<>();

    /**
     * Ids of tournaments to write at the next salvarSujos; aparar writes and removes any that it
     * evicts from memory.
     */
    private static final Set<Integer> SUJOS = new HashSet<>();

    /**
     * Results delivered by match callbacks; processarResultados drains the queue at the start of
     * each tique.
     */
    private static final ArrayDeque<Chegada> RESULTADOS = new ArrayDeque<>();

    /**
     * Rebuilt from scratch by recalcularTravas after any change to registrations, states or
     * brackets; travado only reads it.
     */
    private static final Set<UUID> TRAVADOS = new HashSet<>();

    private static final Random RND = new Random();

    /**
     * Set whenever indice changes; cleared only after salvarSujos hands the index to the writer.
     */
    private static boolean indiceSujo;

    /**
     * Throttles the agenda check to once every 5 seconds; setting it to 0 (start, recarregar)
     * forces a check on the next tick.
     */
    private static long proximaAgendaMs;

    /**
     * Throttles the community tick to once per second, the same way as the agenda.
     */
    private static long proximaComunidadeMs;

    /**
     * A result tagged with the confronto token that was current when the match was started, so
     * results from an annulled or replaced emission can be told apart and ignored.
     */
    private record Chegada(int torneioId, int confrontoId, int token, PartidaServico.PartidaResultado resultado) {}

    public static boolean pronto() {
        return servidor != null && arquivos != null;
    }

    public static MinecraftServer servidor() {
        return servidor;
    }

    public static ConfigGeral geral() {
        return TorneioDados.retrato().geral();
    }

    public static long agora() {
        return System.currentTimeMillis();
    }

    public static Collection<Torneio> torneios() {
        return Collections.unmodifiableCollection(TORNEIOS.values());
    }

    public static Torneio torneio(int id) {
        return TORNEIOS.get(id);
    }

    public static List<HallEntrada> hall() {
        return Collections.unmodifiableList(HALL);
    }

    static String sal() {
        return indice.sal;
    }

    public static boolean travado(UUID jogador) {
        return jogador != null && TRAVADOS.contains(jogador);
    }

    /**
     * Builds the public list. Drafts are hidden. Active tournaments come first, ordered by start
     * time and then id. Finished or cancelled ones are kept only if they ended within
     * finalizadosDiasNaLista days, newest first, and at most finalizadosNaLista of them. The whole
     * list is capped at 128.
     */
    public static List<Torneio> visiveis(long agora) {
        ConfigGeral g = geral();
        List<Torneio> ativos = new ArrayList<>();
        List<Torneio> fim = new ArrayList<>();
        // One day is 86,400,000 ms, so a 3-day setting puts the cut at agora minus 259,200,000.
        // The cast to long comes before the multiplication so a large day count cannot overflow
        // int.
        long corte = agora - (long) g.finalizadosDiasNaLista * 86_400_000L;
        for (Torneio t : TORNEIOS.values()) {
            if (t.estado == EstadoTorneio.RASCUNHO) {
                continue;
            }
            if (t.estado.ativo()) {
                ativos.add(t);
            } else if (t.fimMs >= corte) {
                fim.add(t);
            }
        }
        ativos.sort(Comparator.comparingLong((Torneio t) -> t.inicioMs)
                .thenComparingInt(t -> t.id));
        // Newest finished first, so the subList below keeps the most recent ones.
        fim.sort(Comparator.comparingLong((Torneio t) -> t.fimMs).reversed());
        List<Torneio> r = new ArrayList<>(ativos);
        r.addAll(fim.subList(0, Math.min(fim.size(), g.finalizadosNaLista)));
        return r.size() > 128 ? r.subList(0, 128) : r;
    }

    /**
     * Looks only at tipo 0 (the official series). The first one found running, in id order, wins
     * at once. Otherwise the one in preparation with the earliest start is returned. The result is
     * null if there is neither.
     */
    public static Torneio oficialAtual() {
        Torneio prep = null;
        for (Torneio t : TORNEIOS.values()) {
            if (t.tipo != 0) {
                continue;
            }
            if (t.estado.emCurso()) {
                return t;
            }
            if (t.estado.preparacao() && (prep == null || t.inicioMs < prep.inicioMs)) {
                prep = t;
            }
        }
        return prep;
    }

    /**
     * The board falls back to the most recently finished official tournament when none is running
     * or preparing.
     */
    public static Torneio torneioDoQuadro() {
        Torneio atual = oficialAtual();
        if (atual != null) return atual;
        Torneio ultimo = null;
        for (Torneio t : TORNEIOS.values()) {
            if (t.tipo != 0 || t.estado != EstadoTorneio.FINALIZADO) continue;
            if (ultimo == null || t.fimMs > ultimo.fimMs) ultimo = t;
        }
        return ultimo;
    }

    /**
     * First non-draft tournament, in id order, in which the player takes part; null if none.
     */
    public static Torneio torneioDe(UUID jogador) {
        for (Torneio t : TORNEIOS.values()) {
            if (t.estado != EstadoTorneio.RASCUNHO && t.participando(jogador)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Resets every static structure because the class outlives a single server. It then reloads
     * config, index, tournaments, Hall, prizes and fees, and recovers tournaments that were
     * interrupted by the shutdown.
     */
    static void iniciarServidor(MinecraftServer s) {
        servidor = s;
        // A config load error only gets logged; the service carries on with the defaults that
        // TorneioDados falls back to.
        String erro = TorneioDados.carregar();
        if (!erro.isEmpty()) {
            LOG.error("[Torneios] config: {} (usando os padrões)", erro);
        } else if (!TorneioDados.ultimoErro().isEmpty()) {
            LOG.warn("[Torneios] config: {}", TorneioDados.ultimoErro());
        }
        // Passes spectator limits and match timings to PartidaServico before anything can start a
        // match.
        aplicarConfigNaPartida();
        // Data lives under the server's storage path, in dragonminez/torneios.
        Path base = s.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("torneios");
        arquivos = new TorneioArquivos(base, GRAVADOR);
        indice = arquivos.lerIndice();
        // Forces the index to be written on the first salvarSujos, which also saves a proximoId
        // raised below.
        indiceSujo = true;
        // Clears leftovers from a previous server run in the same process before loading.
        TORNEIOS.clear();
        HALL.clear();
        SUJOS.clear();
        RESULTADOS.clear();
        ANULACOES.clear();
        COROAR_EM.clear();
        TorneioDano.limpar();
        long agora = agora();
        ConfigGeral g = geral();

        List<Torneio> lidos = arquivos.lerTorneios();
        int maior = 0;
        List<Torneio> terminados = new ArrayList<>();
        // Active tournaments are always loaded. Finished ones are only collected here so that just
        // the newest can be kept.
        for (Torneio t : lidos) {
            maior = Math.max(maior, t.id);
            if (t.estado.ativo()) {
                TORNEIOS.put(t.id, t);
            } else {
                terminados.add(t);
            }
        }
        // Newest first, so with 10 finished on disk and terminadosNaMemoria 3, only the 3 with the
        // largest fimMs stay in memory.
        terminados.sort(Comparator.comparingLong((Torneio t) -> t.fimMs).reversed());
        for (Torneio t : terminados.subList(0, Math.min(terminados.size(), g.terminadosNaMemoria))) {
            TORNEIOS.put(t.id, t);
        }
        // Keeps new ids above every id on disk. For example, a highest id of 41 with an index
        // saying 40 moves proximoId to 42.
        if (indice.proximoId <= maior) indice.proximoId = maior + 1;

        for (Torneio t : TORNEIOS.values()) {
            // Matches that were in flight died with the old server, so they are annulled and the
            // tournament waits in PAUSADO until an admin resumes it.
            if (t.estado == EstadoTorneio.SORTEIO || t.estado == EstadoTorneio.EM_ANDAMENTO) {
                t.anularEmVoo();
                t.estado = EstadoTorneio.PAUSADO;
                t.registrar(agora, "servidor reiniciou no meio: pausado (use /torneio retomar " + t.id + ")");
                SUJOS.add(t.id);
                LOG.warn("[Torneios] #{} estava em andamento: PAUSADO (use /torneio retomar {})", t.id, t.id);
            } else if (t.estado.preparacao() && agora >= t.inicioMs) {
                t.inicioMs = agora + checkinMs(t);
                t.checkinMs = agora;
                t.estado = EstadoTorneio.CHECKIN;
                t.avisos.remove("checkin");
                t.registrar(agora, "servidor estava fora no início: check-in reaberto até "
                        + TorneioTextos.hora(t.inicioMs, geral().zona()));
                SUJOS.add(t.id);
            }
        }

        HALL.addAll(arquivos.lerHistorico());
        TorneioPremios.carregar(arquivos);
        TorneioTaxas.carregar(arquivos);
        // Locks are rebuilt only after all tournaments are loaded and adjusted.
        recalcularTravas();
        TorneioSync.reiniciar();
        proximaAgendaMs = 0L;
        proximaComunidadeMs = 0L;
        // A community failure, including a missing class, must not abort the tournament start-up,
        // so it is only logged.
        try {
            ComunidadeServico.iniciarServidor(s);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] a comunidade não iniciou", falha);
        }

        LOG.info("[Torneios] {} torneio(s) carregado(s), próximo id #{}, {} no Hall da Fama, {} prêmio(s) pendente(s)",
                TORNEIOS.size(), indice.proximoId, HALL.size(), TorneioPremios.pendentes());
    }

    /**
     * Shuts down in this order: pause what is running, end ceremonies, stop the community, queue
     * saves, wait for the writer, then clear memory.
     */
    static void pararServidor() {
        if (servidor == null) return;

        long agora = agora();
        for (Torneio t : TORNEIOS.values()) {
            if (t.estado == EstadoTorneio.SORTEIO || t.estado == EstadoTorneio.EM_ANDAMENTO) {
                // Unlike the start-up path, the matches are still alive here, so each annulled
                // confronto also has its match cancelled.
                for (Confronto c : t.anularEmVoo()) cancelarPartida(c.partidaId, "servidor parando");
                t.estado = EstadoTorneio.PAUSADO;
                t.registrar(agora, "servidor parando: pausado");
                SUJOS.add(t.id);
            }
        }
        // Each ceremony's fim returns podium players to their saved spots. This has to run before
        // servidor is nulled, because devolver does nothing without a server.
        for (CerimoniaAtiva c : new ArrayList<>(CERIMONIAS)) c.fim().run();
        CERIMONIAS.clear();

        ComunidadeServico.parar();

        salvarSujos();
        // Waits for up to 10 seconds so queued writes finish before the data is dropped.
        GRAVADOR.esperar(10_000L);
        TorneioPremios.parar();
        TorneioTaxas.parar();
        servidor = null;
        arquivos = null;
        TORNEIOS.clear();
        HALL.clear();
        RESULTADOS.clear();
        TRAVADOS.clear();
        COROAR_EM.clear();
        TorneioDano.limpar();
    }

    /**
     * Order matters. Results are applied first so each passo sees the updated bracket, throttled
     * jobs run next, and salvarSujos runs last so everything changed in this tick is saved. Each
     * failing stage is caught and logged, so it cannot stop the others.
     */
    static void tique() {
        if (!pronto()) return;
        long agora = agora();

        processarResultados(agora);

        if (agora >= proximaAgendaMs) {
            proximaAgendaMs = agora + 5_000L;
            try {
                verificarAgenda(agora);
            } catch (RuntimeException falha) {
                LOG.error("[Torneios] agenda falhou", falha);
            }
        }

        // Iterates over a copy because finalizar and cancelar call aparar, which can remove
        // entries from TORNEIOS during the loop. A failure in one tournament is logged and the
        // rest still step.
        for (Torneio t : new ArrayList<>(TORNEIOS.values())) {
            if (!t.estado.ativo()) continue;
            try {
                passo(t, agora);
            } catch (RuntimeException falha) {
                LOG.error("[Torneios] #{} falhou no passo ({})", t.id, t.estado, falha);
            }
        }

        vigiarCerimonias(agora);
        coroarQuemVoltou(agora);

        if (agora >= proximaComunidadeMs) {
            proximaComunidadeMs = agora + 1_000L;
            try {
                ComunidadeServico.tique(agora);
            } catch (RuntimeException falha) {
                LOG.error("[Torneios] tique da comunidade falhou", falha);
            }
        }

        TorneioPremios.tique(servidor, agora);
        try {
            TorneioTaxas.tique(servidor, agora);
        } catch (RuntimeException falha) {
            LOG.error("[Torneios] as devoluções de taxa falharam no tique", falha);
        }
        TorneioSync.tique(servidor, agora);
        salvarSujos();
    }

    /**
     * One step of the state machine: INSCRICOES moves to check-in at checkinMs, CHECKIN starts the
     * draw at inicioMs, SORTEIO moves to fights when the reveal ends, and EM_ANDAMENTO runs
     * rounds. Other states wait for commands.
     */
    private static void passo(Torneio t, long agora) {
        ConfigGeral g = geral();
        switch (t.estado) {
            case INSCRICOES -> {
                lembretes(t, agora, g);
                if (agora >= t.checkinMs) abrirCheckin(t, agora, g);
            }
            case CHECKIN -> {
                if (agora >= t.inicioMs) comecar(t, agora, g);
            }
            case SORTEIO -> {
                if (agora >= t.sorteioFimMs) {
                    t.estado = EstadoTorneio.EM_ANDAMENTO;
                    // Never pulls the release time earlier than a value already set.
                    t.rodadaLiberadaMs = Math.max(t.rodadaLiberadaMs, t.sorteioFimMs);
                    t.registrar(agora, "as lutas começam");
                    sujo(t, true);
                }
            }
            case EM_ANDAMENTO -> andamento(t, agora, g);
            default -> {}
        }
    }

    /**
     * Each configured minutes-before value fires once, recorded as "lembrete:m" in avisos. A
     * reminder is broadcast only if the tick catches it within 2 minutes and its time falls after
     * registration opened; otherwise it is marked silently. For example, with m 30 and a start of
     * 20:00 the reminder is due at 19:30, and a tick at 19:33 is 180,000 ms late, so it is marked
     * but not announced.
     */
    private static void lembretes(Torneio t, long agora, ConfigGeral g) {
        if (t.comunidade()) return;
        for (int m : g.lembretesMinutosAntes) {
            long quando = t.inicioMs - (long) m * 60_000L;
            String k = "lembrete:" + m;
            if (agora < quando || t.avisos.contains(k)) continue;
            t.avisos.add(k);
            // Adds to SUJOS directly instead of calling sujo, so the new marker is saved without
            // pushing a sync update.
            SUJOS.add(t.id);
            if (agora - quando <= 120_000L && quando > t.inscricaoAbreMs) {
                TorneioTextos.global(servidor, Component.m_237110_("torneio.anuncio.lembrete", t.nome, m)
                        .m_7220_(TorneioTextos.botao("torneio.chat.inscrever", "/torneio inscrever " + t.id)));
            }
        }
    }

    /**
     * Opens check-in. Pending pair invites are dropped and the invited players get their list
     * refreshed. The announcement and personal nudges go out once, guarded by the "checkin"
     * marker.
     */
    private static void abrirCheckin(Torneio t, long agora, ConfigGeral g) {
        if (!t.estado.podeIrPara(EstadoTorneio.CHECKIN)) return;
        t.estado = EstadoTorneio.CHECKIN;
        t.registrar(agora, "check-in aberto");
        if (!t.convites.isEmpty()) {
            for (UUID u : t.convites.keySet()) TorneioSync.listaPara(u);
            t.convites.clear();
        }
        if (t.avisos.add("checkin")) {
            // Minutes left, rounded up and at least 1. With 90,001 ms left, (90,001 + 59,999) /
            // 60,000 gives 2.
            long minutos = Math.max(1L, (t.inicioMs - agora + 59_999L) / 60_000L);
            if (!t.comunidade() || comunidade().anuncios().checkinGlobal()) {
                TorneioTextos.global(servidor, Component.m_237110_("torneio.anuncio.checkin", t.nome, minutos));
            }
            for (Inscricao i : t.inscritos) {
                ServerPlayer p = online(i.uuid);
                // Offline or already confirmed players get nothing. In pairs mode, a player whose
                // partner is missing or not registered gets the no-pair message instead of a
                // confirm button.
                if (p == null || i.confirmado) continue;
                if (t.duplas() && (i.parceiro == null || t.inscrito(i.parceiro) == null)) {
                    TorneioTextos.para(p, Component.m_237110_("torneio.aviso.checkin_sem_dupla", t.nome));
                    continue;
                }
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.checkin", t.nome, minutos)
                        .m_7220_(TorneioTextos.botao("torneio.chat.confirmar", "/torneio confirmar " + t.id)));
            }
        }
        recalcularTravas();
        sujo(t, false);
    }

    /**
     * Closes check-in and draws the bracket, or cancels if too few remain. Removed players have
     * their fee outcome recorded with a reason before the draw.
     */
    private static void comecar(Torneio t, long agora, ConfigGeral g) {
        // Captured before cortarNaoConfirmados. A player who lacked a pair beforehand is booked as
        // SEM_DUPLA even though they were also cut for not confirming.
        Set<UUID> semParAntes = new HashSet<>();
        if (t.duplas()) {
            for (Inscricao i : t.inscritos) {
                if (i.parceiro == null || t.inscrito(i.parceiro) == null) semParAntes.add(i.uuid);
            }
        }
        List<Inscricao> fora = t.cortarNaoConfirmados();
        for (Inscricao i : fora) {
            ServerPlayer p = online(i.uuid);
            if (p != null) TorneioTextos.para(p, Component.m_237110_("torneio.aviso.fora_checkin", t.nome));
            TorneioTaxas.sair(t, i.uuid,
                    semParAntes.contains(i.uuid) ? Pote.Saida.SEM_DUPLA : Pote.Saida.SEM_CHECKIN, agora);
        }
        if (!fora.isEmpty()) t.registrar(agora, fora.size() + " inscrito(s) sem check-in saíram");

        // A second cut after the check-in cut, since removing unconfirmed players can leave their
        // partners without a complete pair.
        List<Inscricao> semDupla = t.cortarSemDupla();
        for (Inscricao i : semDupla) {
            ServerPlayer p = online(i.uuid);
            if (p != null) TorneioTextos.para(p, Component.m_237110_("torneio.aviso.sem_dupla", t.nome));
            TorneioTaxas.sair(t, i.uuid, Pote.Saida.SEM_DUPLA, agora);
        }
        if (!semDupla.isEmpty()) t.registrar(agora, semDupla.size() + " inscrito(s) sem dupla completa saíram");

        int unidades = t.unidades().size();
        // In pairs mode the player minimum becomes half, rounded up, in pairs; minimo 5 gives (5 +
        // 1) / 2 = 3 pairs. Singles use minimo itself. Both are at least 2.
        int minimoUnidades = t.duplas() ? Math.max(2, (t.minimo + 1) / 2) : Math.max(2, t.minimo);
        if (unidades < minimoUnidades) {
            cancelar(t, "minimo", agora);
            return;
        }
        // Tournaments with a fee also need enough real confirmed players for the pot, or they are
        // cancelled with the pot_minimo reason.
        if (Pote.abaixoDoMinimo(t)) {
            t.registrar(agora, "menos de " + t.taxaMinimoReais + " jogadores reais confirmados para o pote");
            cancelar(t, "pote_minimo", agora);
            return;
        }

        // Fee handling for the draw runs before the bracket is built.
        TorneioTaxas.noSorteio(t, agora);

        // FFA capacity is fixed from the arenas just before the draw, which uses it to size the
        // heats.
        t.capacidadeArena = capacidadeFfa(t);
        Sorteio.Resultado r = t.sortear(RND, agora);
        t.estado = EstadoTorneio.SORTEIO;
        // The reveal lasts revelacaoSegundos, and the first round is released when it ends. passo
        // then flips SORTEIO to EM_ANDAMENTO at the same moment.
        t.sorteioFimMs = agora + (long) g.revelacaoSegundos * 1000L;
        t.rodadaLiberadaMs = t.sorteioFimMs;
        t.planejar(t.sorteioFimMs, maxPartidas(t, g), intervaloMs(t, g), g.avisoMs());
        t.registrar(agora, "sorteio: " + t.inscritos.size() + " lutadores ("
                + unidades + (t.duplas() ? " duplas" : " na chave") + "), "
                + descreverChave(t)
                + (t.sementePorPoder ? " (por poder)" : "")
                + ", conflitos de clã/IP: " + r.conflitos() + ", desequilíbrio entre metades: " + r.desequilibrio());
        // Community tournaments tell only their registrants and host; official ones announce to
        // everyone.
        Component comecou = Component.m_237110_("torneio.anuncio.comecou", t.nome, t.inscritos.size());
        if (t.comunidade()) paraInscritosEAnfitriao(t, comecou);
        else TorneioTextos.global(servidor, comecou);

        // passes livres da primeira rodada já saem decididos no sorteio
        for (Confronto c : t.chave.daRodada(0)) {
            if (c.concluido() && c.motivo == 7) notificarResultado(t, c);
        }
        // A previous round of -1 marks this as the first transition.
        TorneioSync.transicao(servidor, t, -1, agora);
        recalcularTravas();
        sujo(t, true);
    }

    /**
     * One step of a running tournament. Nothing happens before the round release time. It then
     * marks matches as live, resolves matches decided without a fight, and either closes the round
     * (finishing or advancing) or emits at most one new match.
     */
    private static void andamento(Torneio t, long agora, ConfigGeral g) {
        if (agora < t.rodadaLiberadaMs) return;

        // mudou tracks whether anything changed, so the sync and save are only triggered when
        // needed.
        boolean mudou = !t.marcarAoVivo(agora).isEmpty();

        for (Confronto c : t.resolverAutomaticos(agora)) {
            mudou = true;
            t.registrar(agora, "#" + c.id + " decidido sem luta (" + motivoTexto(c.motivo) + ")");
            notificarResultado(t, c);
        }

        if (t.rodadaCompleta()) {
            // A completed final round ends the tournament, and this step stops.
            if (t.naFinal()) {
                finalizar(t, agora);
                return;
            }
            int de = t.rodadaAtual;
            // True when the round just completed is the one before the knockout wave. With
            // ondaMataMata 3 and rodadaAtual 2, groups or heats have just ended, so players are
            // told whether they qualified. It must be computed before avancarRodada changes
            // rodadaAtual.
            boolean semeava = t.chave.ondaMataMata() > 0 && t.rodadaAtual + 1 == t.chave.ondaMataMata();
            t.avancarRodada(agora + (long) g.transicaoSegundos * 1000L);
            if (semeava) avisarClassificacao(t, agora);
            // The new round can contain matches decided at once, such as byes, so they are
            // resolved and announced straight away.
            for (Confronto c : t.resolverAutomaticos(agora)) {
                t.registrar(agora, "#" + c.id + " decidido sem luta (" + motivoTexto(c.motivo) + ")");
                notificarResultado(t, c);
            }
            // The new round's schedule starts at the release time set by avancarRodada, after the
            // transition delay.
            t.planejar(t.rodadaLiberadaMs, maxPartidas(t, g), intervaloMs(t, g), g.avisoMs());
            t.registrar(agora, "rodada " + (de + 1) + " concluída; agora: rodada "
                    + (t.rodadaAtual + 1) + "/" + t.totalRodadas());
            TorneioSync.transicao(servidor, t, de, agora);
            recalcularTravas();
            sujo(t, true);
            return;
        }

        // A host pause stops new calls but still saves any change made above.
        if (t.pausadoPeloAnfitriao(agora)) {
            if (mudou) sujo(t, true);
            return;
        }

        // Free slots are the match limit minus matches in flight. A community tournament counts
        // only its own; official ones share one limit across all official tournaments. A limit of
        // 4 with 3 in flight leaves 1.
        int livres = maxPartidas(t, g) - (t.comunidade() ? t.emVoo() : emVooOficial());
        long intervalo = intervaloMs(t, g);
        // Arena vacancies are queried only when a call could be due: slots are free and either
        // nothing was emitted yet or the interval has passed.
        if (livres > 0 && (t.ultimaEmissaoMs == 0 || agora - t.ultimaEmissaoMs >= intervalo)) {
            livres = Math.min(livres, vagasDeArena(t.comunidade()));
        }
        // emitir returns at most one confronto, so matches are started one per tick.
        Confronto c = t.emitir(agora, livres, intervalo, g.avisoMs());
        if (c != null) {
            chamar(t, c, agora, g);
            mudou = true;
        }
        if (mudou) sujo(t, true);
    }

    /**
     * Tells each online real player whether they reached the next stage. Chave type 4 is the
     * battle-royale heat format, with its own messages. Passing means not eliminated and not
     * withdrawn.
     */
    private static void avisarClassificacao(Torneio t, long agora) {
        boolean ffa = t.chave.tipo() == 4;
        t.registrar(agora, ffa
                ? "bateria decisiva montada com os melhores totais"
                : "mata-mata montado com os classificados dos grupos");
        for (Inscricao i : t.inscritos) {
            if (i.falso) continue;
            ServerPlayer p = online(i.uuid);
            if (p == null) continue;
            boolean passou = !i.eliminado() && !i.desistiu;
            String k = ffa
                    ? (passou ? "torneio.aviso.decisiva_sim" : "torneio.aviso.decisiva_nao")
                    : (passou ? "torneio.aviso.classificado" : "torneio.aviso.nao_classificado");
            TorneioTextos.para(p, Component.m_237115_(k));
        }
    }

    /**
     * Matches in flight across all running official tournaments, so they share one global limit.
     */
    private static int emVooOficial() {
        int n = 0;
        for (Torneio t : TORNEIOS.values()) {
            if (t.estado == EstadoTorneio.EM_ANDAMENTO && !t.comunidade()) n += t.emVoo();
        }
        return n;
    }

    /**
     * Community tournaments take their pacing from the community config, and official ones from
     * the general config. intervaloMs and checkinMs below make the same split.
     */
    static int maxPartidas(Torneio t, ConfigGeral g) {
        return t.comunidade() ? comunidade().ritmo().maxPartidasSimultaneas() : g.maxPartidasSimultaneas;
    }

    static long intervaloMs(Torneio t, ConfigGeral g) {
        return t.comunidade() ? (long) comunidade().ritmo().intervaloEntreChamadasSegundos() * 1000L
                : g.intervaloMs();
    }

    static long checkinMs(Torneio t) {
        return t.comunidade() ? (long) comunidade().inicio().checkinMinutos() * 60_000L : geral().checkinMs();
    }

    /**
     * Truncates to whole minutes; 90,000 ms gives 1.
     */
    static int checkinMinutos(Torneio t) {
        return (int) (checkinMs(t) / 60_000L);
    }

    static ConfigComunidade comunidade() {
        return TorneioDados.retrato().comunidade();
    }

    /**
     * Free arena places, optionally from the low-priority pool that community tournaments use.
     * Confrontos in state 1 in the current round of running tournaments are subtracted and the
     * result is floored at 0, so 3 free with 5 in state 1 gives 0. If the arena API is unavailable
     * there is no cap.
     */
    private static int vagasDeArena(boolean prioridadeBaixa) {
        int livres;
        try {
            livres = prioridadeBaixa ? ChampionsArenasApi.vagasLivresPrioridadeBaixa()
                                     : ChampionsArenasApi.vagasLivres();
        } catch (RuntimeException | LinkageError semArenas) {
            return Integer.MAX_VALUE;
        }
        int agendados = 0;
        for (Torneio t : TORNEIOS.values()) {
            if (t.estado != EstadoTorneio.EM_ANDAMENTO || t.chave == null) continue;
            for (Confronto c : t.chave.daRodada(t.rodadaAtual)) if (c.estado == 1) agendados++;
        }
        return Math.max(0, livres - agendados);
    }

    /**
     * Battle royale heats hold as many players as the smallest of the chosen arenas, counting only
     * arenas with at least 2 FFA entries and starting from 8. Arenas with 6 and 4 give 4; an arena
     * with 1 is ignored. The result is clamped to 2..8, and a failed lookup for an arena is only
     * logged.
     */
    static int capacidadeFfa(Torneio t) {
        if (!t.batalhaReal()) return t.capacidadeArena;
        int cap = 8;
        for (String id : t.arenas) {
            try {
                Optional<ArenaSuporte> s = ChampionsArenasApi.suporte(id);
                if (s.isPresent() && s.get().lutadoresFfa() >= 2) {
                    cap = Math.min(cap, s.get().lutadoresFfa());
                }
            } catch (RuntimeException | LinkageError semArenas) {
                LOG.warn("[Torneios] #{}: não consegui ver quantos cabem na arena {}", t.id, id);
            }
        }
        return Math.max(2, Math.min(8, cap));
    }

    /**
     * Human-readable bracket shape for the tournament log, chosen by chave type: 1 double
     * elimination, 2 groups plus knockout, 4 heats, anything else single elimination.
     */
    static String descreverChave(Torneio t) {
        Chave ch = t.chave;
        if (ch == null) {
            return "sem chave (" + Torneio.nomeTipoChave(t.tipoChave) + ")";
        }
        return switch (ch.tipo()) {
            case 1 -> "dupla eliminação de " + ch.tamanho()
                    + (ch.temReinicio() ? " (com final decisiva)" : "");
            case 2 -> ch.grupos().size() + " grupo(s) + mata-mata de " + ch.tamanho();
            // When the knockout wave is 0, the single heat is already the deciding one.
            case 4 -> ch.ondaMataMata() == 0
                    ? "uma bateria (já é a decisiva)"
                    : ch.daRodada(0).size() + " bateria(s) de até " + t.tamanhoBateria()
                      + " + a decisiva de " + t.tamanhoDecisiva();
            default -> "eliminação simples de " + ch.tamanho();
        };
    }

    /**
     * Starts a match for the confronto. The callback only queues a Chegada tagged with the current
     * token. If the start fails, the confronto is annulled so emitir can offer it again later, and
     * its damage tracking is dropped.
     */
    private static void chamar(Torneio t, Confronto c, long agora, ConfigGeral g) {
        PartidaServico.PartidaPedido pedido = pedido(t, c);
        // Copied into locals so the callback carries the ids and token as they were at emission,
        // not whatever the confronto holds later.
        int tid = t.id, cid = c.id, token = c.token;
        UUID pid;
        try {
            pid = PartidaServico.iniciar(servidor, pedido,
                    r -> RESULTADOS.add(new Chegada(tid, cid, token, r)));
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] #{}: a partida do confronto {} não começou; tento de novo no próximo intervalo",
                    t.id, c.id, falha);
            c.anular();
            TorneioDano.esquecer(t.id, c.id);
            t.registrar(agora, "falha ao chamar #" + c.id + ": " + falha);
            return;
        }

        // The match id is attached only while the confronto still carries this emission's token
        // and is in flight.
        if (c.token == token && c.emVoo()) c.partidaId = pid;
        // Group-section matches (secao 4) track damage per side. processarResultados stores it on
        // the confronto when the result arrives.
        if (c.secao == 4) {
            TorneioDano.vigiar(t.id, c.id, token, t.membros(c.a.uuid()), t.membros(c.b.uuid()));
        }
        t.registrar(agora, "chamada #" + c.id + ": " + descrever(c) + " (arena " + t.arenaDe(c) + ")");
    }

    static String descrever(Confronto c) {
        if (!c.ehBateria()) {
            return c.a.nome() + " x " + c.b.nome();
        }
        List<String> n = new ArrayList<>();
        for (Lado l : c.lados) if (l.ehJogador()) n.add(l.nome());
        return (c.decisiva ? "bateria decisiva: " : "bateria: ") + String.join(", ", n);
    }

    /**
     * Builds the match request. The final can use a different best-of through melhorDePara.
     * Reconnect seconds are converted to ms.
     */
    static PartidaServico.PartidaPedido pedido(Torneio t, Confronto c) {
        boolean ehFinal = t.chave.ehFinal(c);
        RegrasPartida p = t.partida;
        PartidaServico.ConfigPartida cfg = new PartidaServico.ConfigPartida(
                p.melhorDePara(ehFinal), p.segundosRound(), p.ringOut(), p.curaEntreRoundsPercent(),
                p.formaBase(), p.presencaSegundos(), (long) p.reconexaoSegundos() * 1000L);

        String titulo = TorneioTextos.chaveRodada(t.chave, c);
        // Heats send only the player sides, each as a one-player side, with mode byte 2 and the
        // FFA scoring, and no a or b sides.
        if (c.ehBateria()) {
            List<PartidaServico.LadoPedido> lados = new ArrayList<>();
            for (Lado l : c.lados) {
                if (l.ehJogador()) {
                    lados.add(new PartidaServico.LadoPedido(List.of(l.uuid()), l.nome()));
                }
            }
            PartidaServico.ConfigFfa ffa = new PartidaServico.ConfigFfa(
                    t.ffa.pontosColocacao(), t.ffa.pontoPorKo(), t.ffa.ringOutElimina(), t.ffa.pilarSegundos());
            return new PartidaServico.PartidaPedido(t.id, t.nome, c.id, c.rodada, t.totalRodadas(),
                    titulo, t.arenaDe(c), t.regras, cfg, null, null, c.chamadaMs, (byte) 2,
                    lados, ffa, t.comunidade());
        }
        // Duels send every member of each unit; the mode byte is 1 for pairs and 0 for singles.
        PartidaServico.LadoPedido a = new PartidaServico.LadoPedido(t.membros(c.a.uuid()), c.a.nome());
        PartidaServico.LadoPedido b = new PartidaServico.LadoPedido(t.membros(c.b.uuid()), c.b.nome());
        return new PartidaServico.PartidaPedido(t.id, t.nome, c.id, c.rodada, t.totalRodadas(),
                titulo, t.arenaDe(c), t.regras, cfg, a, b, c.chamadaMs,
                t.duplas() ? (byte) 1 : (byte) 0, List.of(), null, t.comunidade());
    }

    /**
     * Drains the whole queue. A result is dropped if its tournament is no longer in memory.
     * Annulments go to remarcar, heats and duels each go through their own apply path, and only
     * accepted results reset the annulment count and notify players.
     */
    private static void processarResultados(long agora) {
        Chegada ch;
        while ((ch = RESULTADOS.poll()) != null) {
            Torneio t = TORNEIOS.get(ch.torneioId());
            PartidaServico.PartidaResultado r = ch.resultado();
            if (t == null || r == null) continue;

            // sem vencedor e sem motivo: a partida foi anulada e volta para a fila
            if (r.ladoVencedor() == 0 && r.motivo() == 0) {
                remarcar(t, ch, agora);
                continue;
            }

            // The bracket lookup comes first so heats can be recognised before building duel
            // rounds.
            Confronto alvo = t.chave == null ? null : t.chave.confronto(ch.confrontoId());
            if (alvo != null && alvo.ehBateria()) {
                List<Confronto.ResultadoFfa> col = new ArrayList<>();
                if (r.colocacoes() != null) {
                    for (PartidaServico.Colocacao x : r.colocacoes()) {
                        if (x.jogador() == null) continue;
                        col.add(new Confronto.ResultadoFfa(x.jogador(), x.colocacao(), x.kos(), x.pontos()));
                    }
                }
                // Rejected when the token no longer matches or the heat is already decided, so
                // late results from an annulled match are discarded.
                if (!t.aplicarResultadoBateria(ch.confrontoId(), ch.token(), col, r.motivo(), agora)) {
                    LOG.info("[Torneios] #{}: resultado da bateria {} ignorado (anulada ou já decidida)",
                            t.id, ch.confrontoId());
                    continue;
                }
                // A real result ends the run of consecutive annulments for this confronto.
                ANULACOES.remove(t.id + ":" + alvo.id);
                t.registrar(agora, "resultado da " + descrever(alvo) + " → " + resumoBateria(alvo));
                notificarResultado(t, alvo);
                recalcularTravas();
                sujo(t, true);
                continue;
            }

            List<Confronto.RoundJogado> rounds = new ArrayList<>();
            if (r.rounds() != null) {
                for (PartidaServico.RoundResultado x : r.rounds()) {
                    rounds.add(new Confronto.RoundJogado(x.vencedor(), x.motivo(), x.duracaoMs()));
                }
            }
            // Same rejection rule as for heats: stale token or already decided.
            if (!t.aplicarResultado(ch.confrontoId(), ch.token(), r.ladoVencedor(), r.motivo(),
                    r.placarA(), r.placarB(), rounds, agora)) {
                LOG.info("[Torneios] #{}: resultado do confronto {} ignorado (partida anulada ou já decidida)",
                        t.id, ch.confrontoId());
                continue;
            }
            // Looked up again after aplicarResultado so the fields it set (winner, score, motive)
            // are the ones logged and notified.
            Confronto c = t.chave.confronto(ch.confrontoId());
            ANULACOES.remove(t.id + ":" + c.id);
            if (c.secao == 4) {
                // Damage collected under the same token is taken for group matches;
                // TorneioDano.tomar returns side a first, then side b.
                long[] dano = TorneioDano.tomar(t.id, c.id, ch.token());
                c.danoA = dano[0];
                c.danoB = dano[1];
            }
            t.registrar(agora, "resultado #" + c.id + ": "
                    + (c.vencedorLado() == null ? "ninguém" : c.vencedorLado().nome())
                    + " (" + motivoTexto(c.motivo) + ", " + c.placarA + "-" + c.placarB + ")");
            notificarResultado(t, c);
            recalcularTravas();
            sujo(t, true);
        }
    }

    /**
     * Consecutive annulments per confronto, keyed "torneioId:confrontoId" such as "12:7". Cleared
     * on a real result, and when the count triggers a pause.
     */
    private static final Map<String, Integer> ANULACOES = new HashMap<>();

    /**
     * Puts an annulled match back in the queue. A late annulment for an emission that was replaced
     * or is no longer in flight is ignored. Reaching anulacoesAtePausar in a row pauses the
     * tournament and alerts operators. With a limit of 3, the third consecutive annulment pauses.
     */
    private static void remarcar(Torneio t, Chegada ch, long agora) {
        Confronto c = t.chave == null ? null : t.chave.confronto(ch.confrontoId());
        if (c == null || !c.emVoo() || c.token != ch.token()) return;
        c.anular();
        TorneioDano.esquecer(t.id, c.id);
        int n = ANULACOES.merge(t.id + ":" + c.id, 1, Integer::sum);
        t.registrar(agora, "partida do #" + c.id + " anulada (" + n + "ª vez); volta para a fila");
        if (n >= geral().anulacoesAtePausar && t.estado == EstadoTorneio.EM_ANDAMENTO) {
            ANULACOES.remove(t.id + ":" + c.id);
            pausar(t);
            t.registrar(agora, "pausado: " + n + " anulações seguidas do #" + c.id + " (confira a arena)");
            // Only online players passing the permission check at level 2 get the alert.
            for (ServerPlayer op : servidor.m_6846_().m_11314_()) {
                if (op.m_20310_(2)) {
                    op.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                            "[Torneio] #" + t.id + " PAUSADO: a partida do confronto #" + c.id
                            + " foi anulada " + n + " vezes seguidas (arena " + t.arenaDe(c)
                            + "). Confira com /torneio info " + t.id + " e /arenas, depois /torneio retomar " + t.id + "."));
                }
            }
            LOG.error("[Torneios] #{} pausado: {} anulações seguidas do confronto {} (arena {})",
                    t.id, n, c.id, t.arenaDe(c));
        }
        sujo(t, true);
    }

    /**
     * Heat placements, sorted by position, as "1º Name (points)". Each name comes from the
     * matching side, or falls back to the first 8 characters of the UUID string when no side
     * matches.
     */
    static String resumoBateria(Confronto c) {
        List<String> l = new ArrayList<>();
        List<Confronto.ResultadoFfa> rs = new ArrayList<>(c.colocacoes);
        rs.sort(Comparator.comparingInt(Confronto.ResultadoFfa::colocacao));
        for (Confronto.ResultadoFfa r : rs) {
            String nome = r.uuid().toString().substring(0, 8);
            for (Lado x : c.lados) {
                if (x.de(r.uuid())) nome = x.nome();
            }
            l.add(r.colocacao() + "º " + nome + " (" + r.pontos() + ")");
        }
        return String.join(", ", l);
    }

    /**
     * Tells the players involved about a decided match. Heats report placement and points; group
     * matches report win or loss with the group name; a reset in the double-elimination final gets
     * its own message; other matches tell the winner the next phase and the losers whether they
     * dropped or were eliminated.
     */
    private static void notificarResultado(Torneio t, Confronto c) {
        if (c.ehBateria()) {
            for (Confronto.ResultadoFfa r : c.colocacoes) {
                for (ServerPlayer p : online(t.membros(r.uuid()))) {
                    TorneioTextos.para(p, Component.m_237110_("torneio.aviso.bateria",
                            r.colocacao(), r.pontos()));
                }
            }
            return;
        }
        Lado v = c.vencedorLado();

        // Placement on elimination is shown only for main-section (secao 0) matches outside double
        // elimination (chave type 1).
        boolean eliminatoria = c.secao == 0 && t.chave.tipo() != 1;
        if (c.secao == 4) {
            String g = Chave.nomeGrupo(Math.max(0, c.grupo));
            for (Lado l : new Lado[]{c.a, c.b}) {
                if (!l.ehJogador()) continue;
                String k = l == v ? "torneio.aviso.grupo_vitoria" : "torneio.aviso.grupo_derrota";
                for (ServerPlayer p : online(t.membros(l.uuid()))) {
                    TorneioTextos.para(p, Component.m_237110_(k, g));
                }
            }
            return;
        }
        // When a reset-capable bracket's section-2 match is won by side 2, both sides get the
        // reset notice instead of win or loss messages.
        if (c.secao == 2 && t.chave.temReinicio() && c.vencedor == 2) {
            for (Lado l : new Lado[]{c.a, c.b}) {
                if (!l.ehJogador()) continue;
                for (ServerPlayer p : online(t.membros(l.uuid()))) {
                    TorneioTextos.para(p, Component.m_237115_("torneio.aviso.reinicio"));
                }
            }
            return;
        }
        Confronto prox = t.chave.seguinte(c);
        // The winner hears about the next phase only if there is a next match and this was not the
        // final. Motive 7 (bye) uses the pass wording.
        if (v != null && v.ehJogador() && prox != null && !t.chave.ehFinal(c)) {
            Component fase = TorneioTextos.rodada(t.chave, prox);
            for (ServerPlayer p : online(t.membros(v.uuid()))) {
                TorneioTextos.para(p, c.motivo == 7
                        ? Component.m_237110_("torneio.aviso.passe", fase)
                        : Component.m_237110_("torneio.aviso.venceu", fase));
            }
        }
        // Losers absent from eliminadosPor were only moved down, as in double elimination, and get
        // the lower-bracket message.
        List<UUID> fora = t.chave.eliminadosPor(c);
        for (Lado l : new Lado[]{c.a, c.b}) {
            if (!l.ehJogador() || l == v) continue;
            for (ServerPlayer p : online(t.membros(l.uuid()))) {
                if (!fora.contains(l.uuid())) {
                    TorneioTextos.para(p, Component.m_237115_("torneio.aviso.caiu_inferior"));
                } else if (eliminatoria) {
                    TorneioTextos.para(p, Component.m_237110_("torneio.aviso.eliminado",
                            TorneioTextos.posicao(Colocacao.deQuemPerdeuNa(
                                    c.rodadaSecao, t.chave.rodadasDaSecao((byte) 0)))));
                } else {
                    TorneioTextos.para(p, Component.m_237115_("torneio.aviso.eliminado_simples"));
                }
            }
        }
    }

    /**
     * Keeps only online players, dropping offline ones.
     */
    private static List<ServerPlayer> online(List<UUID> us) {
        List<ServerPlayer> l = new ArrayList<>();
        for (UUID u : us) {
            ServerPlayer p = online(u);
            if (p != null) l.add(p);
        }
        return l;
    }

    /**
     * Closes the tournament. Prizes and the fee payout are handled first, then each registrant is
     * told their final placement. Next come community hooks, and finally the Hall entry,
     * announcements, statue and ceremony when there is a real champion.
     */
    private static void finalizar(Torneio t, long agora) {
        t.finalizar(agora);

        UUID campeao = t.chave.campeao();
        UUID vice = t.chave.vice();
        // A champion counts only if the bracket names one and that unit is registered.
        boolean temCampeao = campeao != null && t.inscrito(campeao) != null;
        String nomeCampeao = nomeUnidade(t, campeao);
        String nomeVice = nomeUnidade(t, vice);

        t.registrar(agora, "finalizado; campeão: " + (temCampeao ? nomeCampeao : "nenhum"));

        TorneioPremios.entregar(t, servidor, agora);
        // A failing payout is logged so that announcements, Hall and saving still happen.
        try {
            TorneioTaxas.pagar(t, servidor, agora);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] #{}: o pagamento do pote falhou", t.id, falha);
        }

        for (Inscricao i : t.inscritos) {
            if (i.falso || i.colocacao.isEmpty()) continue;
            ServerPlayer p = online(i.uuid);
            if (p != null) {
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.colocacao_final",
                        TorneioTextos.posicao(i.colocacao)));
            }
        }

        boolean daComunidade = t.comunidade();
        ConfigComunidade cc = comunidade();
        if (daComunidade) {
            try {
                ComunidadeServico.finalizado(t, agora);
            } catch (RuntimeException | LinkageError falha) {
                LOG.error("[Torneios] #{}: o fim para o Skript falhou", t.id, falha);
            }
        }

        // Test units never enter the Hall or get the champion celebration. Community tournaments
        // add a Hall entry only when their end config allows it.
        if (temCampeao && !t.unidadeDeTeste(campeao)) {
            if (!daComunidade || cc.fim().hall()) {
                HALL.add(0, new HallEntrada(t.id, t.nome, campeao, nomeCampeao, vice, nomeVice,
                        agora, t.presetChave, t.inscritos.size(), t.tipo, daComunidade ? t.anfitriao : "",
                        t.poteCampeao));
                // The Hall file is rewritten at once rather than through SUJOS, after trimming.
                apararHall();
                arquivos.salvarHistorico(new ArrayList<>(HALL));
                TorneioSync.hallMudou();
            }
            Component anuncio = Component.m_237110_("torneio.anuncio.campeao", nomeCampeao, t.nome);
            if (daComunidade) paraInscritosEAnfitriao(t, anuncio);
            else TorneioTextos.global(servidor, anuncio);
            for (ServerPlayer p : online(t.membros(campeao))) {
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.campeao", t.nome));
            }
            // Community titles come from ComunidadeServico, and official ones from the prize
            // table.
            String titulo = daComunidade ? ComunidadeServico.concederTitulo(t, campeao) : t.premios.tituloDoCampeao();
            if (!daComunidade || cc.fim().estatua()) coroar(t, campeao);
            // cena is true only if the podium ceremony actually started. Otherwise everyone in the
            // end audience gets the champion card instead.
            boolean cena = (!daComunidade || cc.fim().cerimoniaPodio()) && cerimonia(t, agora, campeao, nomeCampeao, titulo);
            if (!cena) cenaCampeao(t, campeao, nomeCampeao, publicoDoFim(t), titulo);
        } else {
            Component sem = Component.m_237110_("torneio.anuncio.sem_campeao", t.nome);
            if (daComunidade) paraInscritosEAnfitriao(t, sem);
            else TorneioTextos.global(servidor, sem);
        }

        recalcularTravas();
        sujo(t, true);
        aparar();
    }

    /**
     * Keeps the first historicoMaximo entries of each kind, official and community, counted
     * separately. Because HALL is newest first, the oldest are removed. With a maximum of 50, the
     * 51st official entry goes, no matter how many community entries there are.
     */
    private static void apararHall() {
        int max = geral().historicoMaximo;
        int oficiais = 0, comunidade = 0;
        Iterator<HallEntrada> it = HALL.iterator();
        while (it.hasNext()) {
            HallEntrada h = it.next();
            int n = h.comunidade() ? ++comunidade : ++oficiais;
            if (n > max) it.remove();
        }
    }

    /**
     * Online real registrants, plus the community host when the host is online but not registered.
     */
    private static Collection<ServerPlayer> publicoDoFim(Torneio t) {
        List<ServerPlayer> l = inscritosOnline(t);
        if (t.comunidade() && t.anfitriaoUuid != null && t.inscrito(t.anfitriaoUuid) == null) {
            ServerPlayer h = online(t.anfitriaoUuid);
            if (h != null) l.add(h);
        }
        return l;
    }

    static void paraInscritosEAnfitriao(Torneio t, Component c) {
        for (ServerPlayer p : publicoDoFim(t)) TorneioTextos.para(p, c);
    }

    /**
     * Shows the champion card to the given players; does nothing with an empty audience, and a
     * failure is only logged.
     */
    private static void cenaCampeao(Torneio t, UUID campeao, String nomeCampeao, Collection<ServerPlayer> publico,
            String titulo) {
        if (publico.isEmpty()) return;
        try {
            TorneioCenas.campeao(servidor, t.id, t.nome, campeao, nomeCampeao,
                    titulo == null ? "" : titulo, publico);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] #{}: a cena do campeão falhou", t.id, falha);
        }
    }

    /**
     * Player to the time after which their login crowning may run; filled by coroarNoLogin.
     */
    private static final Map<UUID, Long> COROAR_EM = new HashMap<>();

    /**
     * Updates the champion statue through TorneioPodios. Only one crowning is pending at a time,
     * so any older pending one is dropped. The first online real member is crowned at once. If
     * none is online, every real member is stored so whoever logs in first is crowned.
     */
    private static void coroar(Torneio t, UUID campeao) {
        List<UUID> reais = new ArrayList<>();
        for (UUID m : t.membros(campeao)) {
            Inscricao i = t.inscrito(m);
            if (i != null && !i.falso) reais.add(m);
        }
        if (reais.isEmpty()) return;

        if (!indice.coroar.isEmpty()) {
            indice.coroar.clear();
            indiceSujo = true;
        }
        COROAR_EM.clear();

        for (UUID m : reais) {
            ServerPlayer p = online(m);
            if (p != null) {
                chamarCoroar(p, t.id, t.nome);
                return;
            }
        }
        // Stored as "id<TAB>name", for example "12\tCopa", which coroarQuemVoltou splits back
        // apart.
        for (UUID m : reais) indice.coroar.put(m.toString(), t.id + "\t" + t.nome);
        indiceSujo = true;
        t.registrar(agora(), "campeão offline: a estátua é atualizada quando ele entrar");
    }

    /**
     * When the index has a pending crowning for this player, schedules it entregaAposLoginSegundos
     * after login instead of running it immediately.
     */
    private static void coroarNoLogin(ServerPlayer p, long agora) {
        if (indice.coroar.containsKey(p.m_20149_())) {
            COROAR_EM.put(p.m_20148_(), agora + geral().entregaAposLoginSegundos * 1000L);
        }
    }

    /**
     * Runs due login crownings. At most one per tick is carried out, and it clears the whole
     * pending map, so other members of the same champion pair lose theirs. "12\tCopa" gives id 12
     * and name "Copa"; an unreadable id becomes 0.
     */
    private static void coroarQuemVoltou(long agora) {
        if (COROAR_EM.isEmpty()) return;
        Iterator<Map.Entry<UUID, Long>> it = COROAR_EM.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            if (agora < e.getValue()) continue;
            // The schedule entry is removed even if the player is gone or nothing is pending, so
            // it is tried only once per login.
            it.remove();
            ServerPlayer p = online(e.getKey());
            String pendente = indice.coroar.get(e.getKey().toString());
            if (p == null || pendente == null) continue;

            String[] partes = pendente.split("\t", 2);
            int id;
            try {
                id = Integer.parseInt(partes[0]);
            } catch (NumberFormatException ruim) {
                id = 0;
            }
            indice.coroar.clear();
            indiceSujo = true;
            chamarCoroar(p, id, partes.length > 1 ? partes[1] : "");
            LOG.info("[Torneios] {} coroado no login (torneio #{})", p.m_36316_().getName(), id);
            return;
        }
    }

    /**
     * Statue failures are logged and do not interrupt the caller.
     */
    private static void chamarCoroar(ServerPlayer p, int torneioId, String nome) {
        try {
            TorneioPodios.coroar(p, torneioId, nome);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] coroar {} falhou", p.m_36316_().getName(), falha);
        }
    }

    /**
     * Where a podium player stood before the ceremony, so devolver can put them back.
     */
    private record Retorno(ResourceKey<Level> dim,
            double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * A ceremony in progress. feita makes sure fim returns the players only once, whether the
     * scene ends on its own, the deadline in vigiarCerimonias passes, or the server stops.
     */
    private record CerimoniaAtiva(int torneioId, long prazoMs, AtomicBoolean feita, Runnable fim) {
    }

    private static final List<CerimoniaAtiva> CERIMONIAS = new ArrayList<>();

    /**
     * Tries to hold the podium ceremony. It returns false, so the caller shows the card instead,
     * when ceremonies are off, there is no stage or stage level, or the first-place player is not
     * online.
     */
    private static boolean cerimonia(Torneio t, long agora, UUID campeao, String nomeCampeao, String titulo) {
        ConfigGeral g = geral();
        if (!g.cerimonia) return false;
        final double alcance = g.cerimoniaAlcanceBlocos;
        final double raioPublico = g.cerimoniaPublicoBlocos;

        Optional<TorneioPodios.Palco> palco;
        try {
            palco = TorneioPodios.palco(servidor);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] palco do pódio falhou", falha);
            return false;
        }
        if (palco.isEmpty() || palco.get().lugares().isEmpty()) return false;
        ServerLevel nivel = servidor.m_129880_(palco.get().dimensao());
        if (nivel == null) return false;

        List<UUID> top3 = new ArrayList<>();
        // Each podium unit is turned into one member who can step up. Trailing empty places are
        // removed, so a podium with only first and second runs with two places.
        for (UUID u : Colocacao.podio(t.chave, t.semente)) top3.add(u == null ? null : quemSobe(t, u));
        while (!top3.isEmpty() && top3.get(top3.size() - 1) == null) top3.remove(top3.size() - 1);
        if (top3.isEmpty() || top3.get(0) == null || online(top3.get(0)) == null) return false;

        // Saves the current spot of each online podium player before the scene moves them; offline
        // ones get no return entry.
        Map<UUID, Retorno> retornos = new LinkedHashMap<>();
        for (UUID u : top3) {
            ServerPlayer p = online(u);
            if (p == null) continue;
            retornos.put(u, new Retorno(p.m_9236_().m_46472_(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    p.m_146908_(), p.m_146909_()));
        }

        Vec3 centro = centro(palco.get().lugares());
        Set<ServerPlayer> publico = new LinkedHashSet<>(inscritosOnline(t));
        // Besides the registrants, anyone in the stage level within raioPublico blocks of the
        // stage centre watches. Distances are compared squared, so 32 blocks becomes 1024.
        for (ServerPlayer p : nivel.m_6907_()) {
            if (p.m_20182_().m_82557_(centro) <= raioPublico * raioPublico) publico.add(p);
        }

        // Registrants who are not on the podium and are in another level or beyond alcance blocks
        // get the champion card instead.
        List<ServerPlayer> longe = new ArrayList<>();
        for (ServerPlayer p : inscritosOnline(t)) {
            if (top3.contains(p.m_20148_())) continue;
            if (p.m_9236_() != nivel || p.m_20182_().m_82557_(centro) > alcance * alcance) longe.add(p);
        }

        AtomicBoolean feita = new AtomicBoolean();
        Runnable fim = () -> {
            if (feita.compareAndSet(false, true)) devolver(retornos);
        };

        // Registered before the scene starts so vigiarCerimonias can still return everyone if the
        // scene never calls fim.
        CERIMONIAS.add(new CerimoniaAtiva(t.id, agora + g.cerimoniaPrazoSegundos * 1000L, feita, fim));
        try {
            TorneioCenas.cerimonia(servidor, t.id, t.nome, nivel, palco.get().lugares(), top3,
                    titulo == null ? "" : titulo, publico, fim);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] #{}: a cerimônia falhou; devolvendo todos", t.id, falha);
            // A failing scene returns the players at once, and the false result lets finalizar
            // fall back to the card.
            fim.run();
            return false;
        }
        cenaCampeao(t, campeao, nomeCampeao, longe, titulo);
        int subiram = 0;
        for (UUID u : top3) if (u != null) subiram++;
        t.registrar(agora, "cerimônia no pódio (" + subiram + " no pódio, " + longe.size() + " de longe com o cartão)");
        return true;
    }

    /**
     * Picks the member of a unit who stands on the podium. Missing and test registrants are
     * skipped, and so are online members who are busy. An offline member can be chosen, but an
     * online free one replaces them. The result is null if nobody qualifies.
     */
    private static UUID quemSobe(Torneio t, UUID unidade) {
        UUID escolhido = null;
        for (UUID m : t.membros(unidade)) {
            Inscricao i = t.inscrito(m);
            if (i == null || i.falso) continue;
            ServerPlayer p = online(m);
            if (p != null && ocupado(p)) continue;

            if (escolhido == null || (p != null && online(escolhido) == null)) escolhido = m;
        }
        return escolhido;
    }

    /**
     * Busy means in the arena dimension, in an instance, or in or watching a match. If a lookup
     * fails, the player counts as free.
     */
    private static boolean ocupado(ServerPlayer p) {
        try {
            if (ChampionsArenasApi.naDimensao(p)) return true;
            if (ChampionsInstanceService.isInstanced(p)) return true;
            return PartidaServico.partidaDe(p.m_20148_()).isPresent()
                    || PartidaServico.assistindo(p.m_20148_()).isPresent();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Average of the podium positions that are set; the zero vector if none are.
     */
    private static Vec3 centro(List<TorneioCenas.PodioLugar> lugares) {
        double x = 0, y = 0, z = 0;
        int n = 0;
        for (TorneioCenas.PodioLugar l : lugares) {
            if (l == null || l.posicao() == null) continue;
            x += l.posicao().f_82479_;
            y += l.posicao().f_82480_;
            z += l.posicao().f_82481_;
            n++;
        }
        return n == 0 ? Vec3.f_82478_ : new Vec3(x / n, y / n, z / n);
    }

    /**
     * Sends saved players back. Players who are offline, fail the check on p, whose saved level is
     * gone, or whose distance measure to the saved spot is below 1.0 are left alone. One failed
     * teleport is logged and the rest continue.
     */
    private static void devolver(Map<UUID, Retorno> retornos) {
        if (servidor == null) return;
        for (Map.Entry<UUID, Retorno> e : retornos.entrySet()) {
            ServerPlayer p = online(e.getKey());
            Retorno r = e.getValue();
            if (p == null || !p.m_6084_()) continue;
            ServerLevel lv = servidor.m_129880_(r.dim());
            if (lv == null) continue;
            if (p.m_9236_() == lv && p.m_20275_(r.x(), r.y(), r.z()) < 1.0) continue;
            try {
                p.m_8999_(lv, r.x(), r.y(), r.z(), r.yaw(), r.pitch());
            } catch (RuntimeException falha) {
                LOG.error("[Torneios] não consegui devolver {} depois da cerimônia",
                        p.m_36316_().getName(), falha);
            }
        }
    }

    /**
     * Removes finished ceremonies and forces the end of any past its deadline, returning its
     * players.
     */
    private static void vigiarCerimonias(long agora) {
        if (CERIMONIAS.isEmpty()) return;
        CERIMONIAS.removeIf(c -> {
            if (c.feita().get()) return true;
            if (agora < c.prazoMs()) return false;
            LOG.warn("[Torneios] #{}: a cerimônia não terminou no prazo; devolvendo todos", c.torneioId());
            c.fim().run();
            return true;
        });
    }

    /**
     * Pair name when the unit has two registered members, otherwise the registrant's own name; ""
     * for a null or unknown unit.
     */
    static String nomeUnidade(Torneio t, UUID unidade) {
        if (unidade == null) return "";
        List<UUID> ms = t.membros(unidade);
        if (ms.size() == 2) {
            Inscricao a = t.inscrito(ms.get(0)), b = t.inscrito(ms.get(1));
            if (a != null && b != null) return Unidade.nomeDupla(a.nome, b.nome);
        }
        Inscricao i = t.inscrito(unidade);
        return i == null ? "" : i.nome;
    }

    /**
     * Creates official tournaments from the schedule when both the system and the agenda are on.
     * Each due slot is recorded in indice.agenda before any check, so a slot skipped because
     * another official is active, or because of a missing preset or an arena problem, is not
     * retried.
     */
    private static void verificarAgenda(long agora) {
        TorneioDados.Retrato r = TorneioDados.retrato();
        ConfigGeral g = r.geral();
        if (!g.ativo || !r.agenda().ativa) return;
        for (Agenda.Devida d : Agenda.devidas(r.agenda(), agora, g.zona(), indice.agenda, g.checkinMinutos)) {
            indice.agenda.put(d.horario().id(), d.inicioMs());
            indiceSujo = true;
            Torneio outro = outroOficialAtivo(null);
            if (outro != null) {
                LOG.warn("[Torneios] agenda {}: já existe um oficial ativo (#{}); "
                        + "esta semana fica sem o automático", d.horario().id(), outro.id);
                continue;
            }
            PresetDef p = r.preset(d.preset());
            if (p == null) {
                LOG.error("[Torneios] agenda {}: o preset '{}' não existe", d.horario().id(), d.preset());
                continue;
            }
            Agenda.Horario h = d.horario();
            // novo consumes an id even when validation below later throws the tournament away.
            Torneio t = novo(p, d.inicioMs(), h.nome(), "", agora);
            t.horario = h.id();
            // The slot's arena list replaces the preset's when present; " a, b ,," becomes [a, b]
            // after trimming and dropping blanks.
            if (!h.arena().isBlank()) t.arenas = new ArrayList<>(List.of(h.arena().split(",")));
            t.arenas.replaceAll(String::trim);
            t.arenas.removeIf(String::isBlank);
            if (h.vagas() > 0) t.vagas = Math.min(h.vagas(), g.vagasMaximas);
            // The minimum is clamped into [2, vagas], using the already capped vagas.
            if (h.minimo() > 0) t.minimo = Math.max(2, Math.min(h.minimo(), t.vagas));
            if (!h.premios().isBlank()) {
                TabelaPremios tab = r.tabela(h.premios());
                if (tab != null) t.premios = tab;
                else LOG.error("[Torneios] agenda {}: a tabela de prêmios '{}' não existe; usando a do preset",
                        h.id(), h.premios());
            }

            String arena = validarArenas(t);
            if (!arena.isEmpty()) {
                LOG.error("[Torneios] agenda {}: {}; a edição não foi criada (marque a arena e use /torneio criar)",
                        h.id(), arena);
                continue;
            }
            TORNEIOS.put(t.id, t);
            t.registrar(agora, "criado pela agenda (" + h.id() + ", preset " + p.id() + ")");
            abrirInscricoes(t, agora);
        }
    }

    /**
     * Builds a tournament from a preset, without registering it in TORNEIOS. Without a given name
     * it becomes "<preset name> #id", or "Torneio #id" if the preset has none, and is cut to 64
     * characters. Saga and final reset fall back to the general config when the preset leaves them
     * unset.
     */
    private static Torneio novo(PresetDef p, long inicioMs, String nome, String anfitriao, long agora) {
        ConfigGeral g = geral();
        TorneioDados.Retrato r = TorneioDados.retrato();
        Torneio t = new Torneio();
        t.id = indice.proximoId++;
        indiceSujo = true;
        t.nome = nome != null && !nome.isBlank() ? nome.trim()
                : (p.nome().isBlank() ? "Torneio" : p.nome()) + " #" + t.id;
        if (t.nome.length() > 64) t.nome = t.nome.substring(0, 64);
        t.tipo = 0;
        t.formato = p.formato();
        t.tipoChave = p.tipoChave();
        t.vagas = Math.min(p.vagas(), g.vagasMaximas);
        t.minimo = Math.max(2, Math.min(p.minimo(), t.vagas));
        t.preset = p.id();
        t.presetChave = p.chaveLang();
        t.regras = p.regras();
        t.partida = p.partida();
        t.arenas = new ArrayList<>(p.arenas());
        t.sementePorPoder = p.sementePorPoder();
        t.protecao = g.protecaoSorteio;
        t.sagaExigida = !p.sagaExigida().isEmpty() ? p.sagaExigida() : g.sagaExigida;
        t.ffa = p.ffa();
        t.resetFinal = p.resetFinal() != null ? p.resetFinal() : g.resetFinal;
        t.minimoGrupos = g.minimoGrupos;
        // Setting the lowest bit makes the seed odd, so it is never 0.
        t.semente = RND.nextLong() | 1L;
        TabelaPremios tab = p.premios().isEmpty() ? null : r.tabela(p.premios());
        t.premios = tab == null ? TabelaPremios.VAZIA : tab;
        t.anfitriao = anfitriao == null ? "" : anfitriao;
        t.criadoMs = agora;
        t.inicioMs = inicioMs;
        // Check-in opens the general check-in length before the start; community tournaments use
        // their own length through checkinMs(t) elsewhere.
        t.checkinMs = inicioMs - g.checkinMs();

        // A preset fee that cannot be locked is logged, and the tournament goes ahead without a
        // fee.
        if (p.taxa() > 0) {
            String e = TorneioTaxas.travar(t, p.taxa(), p.divisao(), null, g.taxa, false);
            if (!e.isEmpty()) {
                LOG.warn("[Torneios] preset {}: a taxa {} não foi usada ({}); a edição sai sem taxa",
                        p.id(), p.taxa(), e);
            }
        }
        return t;
    }

    /**
     * Creates an official tournament from a preset for a future start and stores it, without
     * opening registration. It returns null with the reason in erro[0] when the system is off, the
     * preset is unknown or the start is not in the future.
     */
    public static Torneio criar(String presetId, long inicioMs, String nome, String anfitriao, String[] erro) {
        ConfigGeral g = geral();
        if (!g.ativo) return falha(erro, "o sistema de torneios está desligado (geral.json \"ativo\": false)");
        PresetDef p = TorneioDados.retrato().preset(presetId);
        if (p == null) {
            return falha(erro, "o preset '" + presetId + "' não existe; presets: "
                    + TorneioDados.retrato().presets().keySet());
        }
        long agora = agora();
        if (inicioMs <= agora) return falha(erro, "o início precisa estar no futuro");
        Torneio t = novo(p, inicioMs, nome, "", agora);
        TORNEIOS.put(t.id, t);
        t.registrar(agora, "criado por " + (anfitriao == null || anfitriao.isEmpty() ? "admin" : anfitriao)
                + " (preset " + p.id() + ")");
        sujo(t, false);
        return t;
    }

    /**
     * Generic so it can serve as a null return of any type; the message is written only when an
     * array is given.
     */
    private static <T> T falha(String[] erro, String msg) {
        if (erro != null && erro.length > 0) erro[0] = msg;
        return null;
    }

    /**
     * Sets or removes the entry fee on an official draft. A division written as percentages is
     * parsed and stored as "livre"; otherwise the value is taken as a table name. It returns "" on
     * success or a message listing the tables.
     */
    public static String definirTaxa(Torneio t, long valor, String divisao) {
        if (t.comunidade()) return "a taxa de um torneio da comunidade fica travada na publicação";
        if (t.estado != EstadoTorneio.RASCUNHO) {
            return "só antes de abrir as inscrições (estado: " + t.estado + ")";
        }
        String d = divisao == null ? "" : divisao.trim().toLowerCase(Locale.ROOT);
        List<Integer> livre = Pote.lerPercentuais(d);
        String r = TorneioTaxas.travar(t, valor, livre != null ? "livre" : d, livre, geral().taxa, false);
        if (!r.isEmpty()) return r + " (tabelas: " + TorneioTaxas.tabelas(geral().taxa) + ")";
        t.registrar(agora(), valor > 0
                ? "taxa definida: " + valor + " Lúmens, divisão " + Pote.descreverDivisao(t)
                : "taxa retirada");
        sujo(t, false);
        return "";
    }

    /**
     * Opens registration for a draft. The start must be at least check-in plus one minute away:
     * with a 10-minute check-in, a start 660,000 ms away passes and one 659,999 ms away fails.
     * forcar skips only the one-official rule and the arena check.
     */
    public static String abrir(Torneio t, boolean forcar) {
        if (t.estado != EstadoTorneio.RASCUNHO) {
            return "só um rascunho pode ser aberto (estado: " + t.estado + ")";
        }
        ConfigGeral g = geral();
        if (!g.ativo) return "o sistema de torneios está desligado (geral.json \"ativo\": false)";

        long agora = agora();
        if (t.inicioMs - agora < g.checkinMs() + 60_000L) {
            return "o início está perto demais (precisa de mais de "
                    + (g.checkinMinutos + 1) + " min): use /torneio horario " + t.id + " <hora>";
        }
        if (!forcar) {
            Torneio outro = outroOficialAtivo(t);
            if (outro != null) {
                return "já existe um oficial ativo (#" + outro.id
                        + "); o dono quer um por semana. Use 'forcar' para abrir mesmo assim.";
            }
            String arena = validarArenas(t);
            if (!arena.isEmpty()) return arena + ". Use 'forcar' para abrir mesmo assim.";
        }
        abrirInscricoes(t, agora);
        return "";
    }

    /**
     * Registration opens with a single global announcement, guarded by the "abertas" marker that
     * cancelar later uses to decide whether a global cancel notice is due.
     */
    private static void abrirInscricoes(Torneio t, long agora) {
        ConfigGeral g = geral();
        t.estado = EstadoTorneio.INSCRICOES;
        t.inscricaoAbreMs = agora;
        t.registrar(agora, "inscrições abertas");
        if (t.avisos.add("abertas")) {
            TorneioTextos.global(servidor, Component.m_237110_("torneio.anuncio.abertas",
                    t.nome, TorneioTextos.dia(t.inicioMs, g.zona()),
                    TorneioTextos.hora(t.inicioMs, g.zona()))
                    .m_7220_(TorneioTextos.botao("torneio.chat.inscrever", "/torneio inscrever " + t.id)));
        }
        sujo(t, false);
    }

    /**
     * Any running or preparing official tournament other than menos, the lowest id first; null if
     * none.
     */
    private static Torneio outroOficialAtivo(Torneio menos) {
        for (Torneio o : TORNEIOS.values()) {
            if (o != menos && o.tipo == 0 && o.estado.ativo()
                    && o.estado != EstadoTorneio.RASCUNHO) return o;
        }
        return null;
    }

    /**
     * Returns the first arena problem as text, or "" if all are fine. An arena that declares no
     * formats is accepted when its markers cover the format; otherwise its declaration decides.
     * Battle royale also needs at least bateriaMinima FFA entries. A lookup failure is reported as
     * text.
     */
    static String validarArenas(Torneio t) {
        if (t.arenas.isEmpty()) return "sem arena: use /torneio arena " + t.id + " <modelo>";
        String formato = Torneio.nomeFormato(t.formato);
        for (String id : t.arenas) {
            try {
                Optional<ArenaSuporte> s = ChampionsArenasApi.suporte(id);
                if (s.isEmpty()) return "o modelo de arena '" + id + "' não existe (veja /arenas modelo lista)";
                ArenaSuporte a = s.get();
                boolean ok = a.declarados().isEmpty() ? a.validos().contains(formato) : a.aceita(formato);
                if (!ok) {
                    return "o modelo de arena '" + id + "' não aguenta " + formato
                            + " (declarados: " + a.declarados() + "; os marcadores cumprem: " + a.validos() + ")";
                }
                if (t.batalhaReal() && a.lutadoresFfa() < t.ffa.bateriaMinima()) {
                    return "o modelo de arena '" + id + "' só tem " + a.lutadoresFfa()
                            + " entradas da Batalha Real (entrada.ffa.N); a bateria mínima é "
                            + t.ffa.bateriaMinima();
                }
            } catch (RuntimeException | LinkageError falha) {
                return "não consegui consultar as arenas (" + falha.getMessage() + ")";
            }
        }
        return "";
    }

    /**
     * Admin early start. Online unconfirmed registrants are confirmed with a fresh snapshot, and
     * test entries are confirmed. Offline real players stay unconfirmed, so comecar cuts them.
     */
    public static String iniciarAgora(Torneio t) {
        if (!t.estado.preparacao()) {
            return "só durante as inscrições ou o check-in (estado: " + t.estado + ")";
        }
        long agora = agora();
        for (Inscricao i : t.inscritos) {
            if (i.confirmado) continue;
            ServerPlayer p = online(i.uuid);
            if (p != null) {
                TorneioTravas.retratar(i, p, indice.sal);
                i.confirmado = true;
                i.confirmadoMs = agora;
            } else if (i.falso) {
                i.confirmado = true;
                i.confirmadoMs = agora;
            }
        }
        t.inicioMs = agora;
        // Check-in time is only moved earlier, never later.
        t.checkinMs = Math.min(t.checkinMs, agora);
        t.registrar(agora, "início forçado pelo admin");
        comecar(t, agora, geral());
        return "";
    }

    /**
     * The reason text uses the translation key "torneio.motivo." plus motivo.
     */
    public static boolean cancelar(Torneio t, String motivo, long agora) {
        return cancelar(t, motivo, Component.m_237115_("torneio.motivo." + motivo), agora);
    }

    /**
     * Returns false when the tournament has already ended. Otherwise it stops any matches, marks
     * the tournament CANCELADO, tells registrants, the host (unless the host cancelled) or the
     * whole server (for an announced official one), and refunds the fees.
     */
    public static boolean cancelar(Torneio t, String motivo, Component porque, long agora) {
        if (!t.estado.ativo()) return false;

        for (Confronto c : t.anularEmVoo()) {
            cancelarPartida(c.partidaId, "torneio cancelado");
            TorneioDano.esquecer(t.id, c.id);
        }
        // Read before the state changes. Only an official tournament whose opening was announced
        // gets a global cancel announcement.
        boolean anunciado = t.avisos.contains("abertas");
        t.estado = EstadoTorneio.CANCELADO;
        t.fimMs = agora;
        t.motivoFim = motivo;
        t.pausaAteMs = 0;
        t.registrar(agora, "cancelado (" + motivo + ")");
        Component aviso = Component.m_237110_("torneio.aviso.cancelado", t.nome, porque);
        for (ServerPlayer p : inscritosOnline(t)) TorneioTextos.para(p, aviso);
        if (t.comunidade()) {
            ServerPlayer h = t.anfitriaoUuid != null && t.inscrito(t.anfitriaoUuid) == null
                    ? online(t.anfitriaoUuid) : null;
            if (h != null && !"anfitriao".equals(motivo)) TorneioTextos.para(h, aviso);
            try {
                ComunidadeServico.cancelado(t, motivo);
            } catch (RuntimeException | LinkageError falha) {
                LOG.error("[Torneios] #{}: o cancelamento para o Skript falhou", t.id, falha);
            }
        } else if (anunciado) {
            TorneioTextos.global(servidor, Component.m_237110_("torneio.anuncio.cancelado", t.nome, porque));
        }
        try {
            // A failing refund is logged so the state change is still synced and saved.
            TorneioTaxas.devolverTodos(t, motivo, agora);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] #{}: a devolução das taxas falhou", t.id, falha);
        }
        recalcularTravas();
        sujo(t, true);
        aparar();
        return true;
    }

    /**
     * Only SORTEIO or EM_ANDAMENTO can be paused. Matches in flight are annulled and cancelled, so
     * they restart from zero after retomar.
     */
    public static String pausar(Torneio t) {
        if (t.estado != EstadoTorneio.SORTEIO && t.estado != EstadoTorneio.EM_ANDAMENTO) {
            return "só um torneio em andamento pode ser pausado (estado: " + t.estado + ")";
        }
        long agora = agora();
        for (Confronto c : t.anularEmVoo()) {
            cancelarPartida(c.partidaId, "torneio pausado");
            TorneioDano.esquecer(t.id, c.id);
        }
        t.estado = EstadoTorneio.PAUSADO;
        t.registrar(agora, "pausado pelo admin");
        for (ServerPlayer p : inscritosOnline(t)) {
            TorneioTextos.para(p, Component.m_237110_("torneio.aviso.pausado", t.nome));
        }
        sujo(t, true);
        return "";
    }

    /**
     * Always resumes into EM_ANDAMENTO, even when paused during the reveal. The round is released
     * after the transition delay, and ultimaEmissaoMs is reset so the first call is not held back
     * by the interval.
     */
    public static String retomar(Torneio t) {
        if (t.estado != EstadoTorneio.PAUSADO) {
            return "só um torneio pausado pode ser retomado (estado: " + t.estado + ")";
        }
        if (t.chave == null) return "o torneio não tem chave";
        long agora = agora();
        ConfigGeral g = geral();
        t.estado = EstadoTorneio.EM_ANDAMENTO;
        t.rodadaLiberadaMs = agora + (long) g.transicaoSegundos * 1000L;
        t.ultimaEmissaoMs = 0;
        t.planejar(t.rodadaLiberadaMs, maxPartidas(t, g), intervaloMs(t, g), g.avisoMs());
        t.registrar(agora, "retomado (as partidas que estavam no ar recomeçam do zero)");
        for (ServerPlayer p : inscritosOnline(t)) {
            TorneioTextos.para(p, Component.m_237110_("torneio.aviso.retomado", t.nome));
        }
        recalcularTravas();
        sujo(t, true);
        return "";
    }

    /**
     * Sets a result by admin order. Torneio.forcar validates it; a running match is cancelled and
     * its damage tracking dropped before players are notified.
     */
    public static String forcar(Torneio t, int confrontoId, byte lado) {
        long agora = agora();
        Torneio.Forcado f = t.forcar(confrontoId, lado, agora);
        if (!f.erro().isEmpty()) return f.erro();

        if (f.cancelar() != null) cancelarPartida(f.cancelar(), "resultado definido pelo admin");
        TorneioDano.esquecer(t.id, confrontoId);
        Confronto c = f.confronto();
        t.registrar(agora, "#" + c.id + " forçado pelo admin para " + c.vencedorLado().nome());
        notificarResultado(t, c);
        recalcularTravas();
        sujo(t, true);
        return "";
    }

    /**
     * Blank names are dropped, and an empty list is refused, keeping the old arenas.
     */
    public static String definirArenas(Torneio t, List<String> modelos) {
        if (!t.estado.ativo()) return "o torneio já terminou";
        List<String> l = new ArrayList<>();
        for (String m : modelos) {
            if (m != null && !m.isBlank()) l.add(m.trim());
        }
        if (l.isEmpty()) return "nenhum modelo";
        t.arenas = l;
        t.registrar(agora(), "arena(s): " + l);
        sujo(t, false);
        return "";
    }

    /**
     * Accepts values from max(2, registrant count) up to vagasMaximas. With 6 registrants and a
     * maximum of 64 that is 6..64. The minimum is lowered if it would exceed the new size.
     */
    public static String definirVagas(Torneio t, int n) {
        if (t.estado != EstadoTorneio.RASCUNHO && !t.estado.preparacao()) return "só antes do sorteio";
        int max = geral().vagasMaximas;
        if (n < Math.max(2, t.inscritos.size()) || n > max) {
            return "vagas entre " + Math.max(2, t.inscritos.size()) + " e " + max;
        }
        t.vagas = n;
        t.minimo = Math.min(t.minimo, n);
        t.registrar(agora(), "vagas: " + n);
        sujo(t, false);
        return "";
    }

    /**
     * The minimum must lie between 2 and the current number of places.
     */
    public static String definirMinimo(Torneio t, int n) {
        if (t.estado != EstadoTorneio.RASCUNHO && !t.estado.preparacao()) return "só antes do sorteio";
        if (n < 2 || n > t.vagas) return "mínimo entre 2 e " + t.vagas;
        t.minimo = n;
        t.registrar(agora(), "mínimo: " + n);
        sujo(t, false);
        return "";
    }

    /**
     * Changes the start before the draw. Once registration is open, the new start must leave at
     * least the full check-in length. If check-in is open but the new start moves its opening into
     * the future, the tournament returns to INSCRICOES.
     */
    public static String definirHorario(Torneio t, long inicioMs) {
        if (t.estado != EstadoTorneio.RASCUNHO && !t.estado.preparacao()) return "só antes do sorteio";
        ConfigGeral g = geral();
        long agora = agora();
        if (inicioMs <= agora) return "o início precisa estar no futuro";
        if (t.estado != EstadoTorneio.RASCUNHO && inicioMs - agora < checkinMs(t)) {
            return "com inscrições abertas, o início precisa ser daqui a pelo menos "
                    + checkinMinutos(t) + " min (ou use /torneio iniciar)";
        }
        t.inicioMs = inicioMs;
        t.checkinMs = inicioMs - checkinMs(t);
        if (t.estado == EstadoTorneio.CHECKIN && agora < t.checkinMs) {
            t.estado = EstadoTorneio.INSCRICOES;
            t.avisos.remove("checkin");
        }
        // lembretes que ainda não venceram no novo horário voltam a valer
        t.avisos.removeIf(a -> {
            if (!a.startsWith("lembrete:")) {
                return false;
            }
            try {
                return agora < inicioMs - Integer.parseInt(a.substring(9)) * 60_000L;
            } catch (NumberFormatException e) {
                return false;
            }
        });
        t.registrar(agora, "novo início: " + TorneioTextos.data(inicioMs, g.zona())
                + " " + TorneioTextos.hora(inicioMs, g.zona()));
        recalcularTravas();
        sujo(t, false);
        return "";
    }

    /**
     * A null table clears the prizes to the empty table.
     */
    public static String definirPremios(Torneio t, TabelaPremios tab) {
        if (!t.estado.ativo()) return "o torneio já terminou";
        t.premios = tab == null ? TabelaPremios.VAZIA : tab;
        t.registrar(agora(), "prêmios alterados");
        sujo(t, false);
        return "";
    }

    /**
     * Admin registration skips the lock and fee checks of inscrever. The player is confirmed at
     * once if check-in is already open.
     */
    public static String adicionar(Torneio t, ServerPlayer p) {
        if (t.estado != EstadoTorneio.RASCUNHO && !t.estado.preparacao()) return "só antes do sorteio";
        if (t.inscrito(p.m_20148_()) != null) return p.m_36316_().getName() + " já está inscrito";
        if (t.lotado()) return "lotado";
        long agora = agora();
        Inscricao i = new Inscricao(p.m_20148_(), p.m_36316_().getName(), agora);
        TorneioTravas.retratar(i, p, indice.sal);
        if (t.estado == EstadoTorneio.CHECKIN) {
            i.confirmado = true;
            i.confirmadoMs = agora;
        }
        t.inscrever(i);
        t.registrar(agora, "admin inscreveu " + i.nome);
        recalcularTravas();
        sujo(t, false);
        return "";
    }

    /**
     * Adds test registrants. Each UUID is derived from the tournament id and a counter, so
     * repeated calls skip existing ones. It stops when n are added, the tournament is full, or 999
     * counters are tried. Power falls between 1000 and 100,999. The result is "" only if all n
     * fit.
     */
    public static String adicionarFalsos(Torneio t, int n) {
        if (t.estado != EstadoTorneio.RASCUNHO && !t.estado.preparacao()) return "só antes do sorteio";
        long agora = agora();
        int feitos = 0;
        for (int k = 1; feitos < n && !t.lotado() && k < 1000; k++) {
            UUID u = UUID.nameUUIDFromBytes(
                    ("dmz-torneio-teste-" + t.id + "-" + k).getBytes(StandardCharsets.UTF_8));
            if (t.inscrito(u) != null) continue;
            Inscricao i = new Inscricao(u, "Teste" + k, agora);
            i.falso = true;
            i.confirmado = true;
            i.confirmadoMs = agora;
            i.poder = BigInteger.valueOf(1000L + RND.nextInt(100_000));
            t.inscrever(i);
            feitos++;
        }
        // In pairs mode the test entries are paired among themselves.
        int duplas = t.parearTestes();
        t.registrar(agora, "admin pôs " + feitos + " inscrito(s) de teste"
                + (t.duplas() ? " (" + duplas + " dupla(s) de teste)" : ""));
        sujo(t, false);
        return feitos == n ? "" : "só coube(ram) " + feitos;
    }

    /**
     * Admin pairing by name; Torneio.parear error keys are turned into admin text.
     */
    public static String parear(Torneio t, String nomeA, String nomeB) {
        Inscricao a = inscritoPorNome(t, nomeA);
        Inscricao b = inscritoPorNome(t, nomeB);
        if (a == null || b == null) {
            return "os dois precisam estar inscritos (" + (a == null ? nomeA : nomeB) + " não está)";
        }
        String r = t.parear(a.uuid, b.uuid);
        if (!r.isEmpty()) {
            return r.equals("torneio.dupla.nao_e_duplas") ? "este torneio não é de duplas"
                    : r.equals("torneio.dupla.travada") ? "só antes do sorteio" : "dupla inválida";
        }
        t.registrar(agora(), "admin formou a dupla " + a.nome + " & " + b.nome);
        for (Inscricao i : List.of(a, b)) {
            ServerPlayer p = online(i.uuid);
            Inscricao outro = i == a ? b : a;
            if (p != null) TorneioTextos.para(p, Component.m_237110_("torneio.ok.dupla_formada", outro.nome));
        }
        recalcularTravas();
        sujo(t, false);
        return "";
    }

    /**
     * Case-insensitive match on the trimmed name; the first registrant found wins.
     */
    static Inscricao inscritoPorNome(Torneio t, String nome) {
        if (nome == null) return null;
        for (Inscricao i : t.inscritos) {
            if (i.nome.equalsIgnoreCase(nome.trim())) return i;
        }
        return null;
    }

    /**
     * Dispatches client actions by code: 0 list, 1 register, 2 leave, 3 confirm, 6 withdraw, 4
     * bracket, 5 forwarded to the match, 7 watch, 9 to 11 and 14 pair handling, 12 stop watching,
     * 15 to 23 community. Drafts are treated as not found.
     */
    static void acao(ServerPlayer p, TorneioAcaoC2S a) {
        if (!pronto() || p == null || a == null) return;
        long agora = agora();
        switch (a.acao()) {
            case 0 -> TorneioSync.pedirLista(p, agora);
            case 1, 2, 3, 6 -> {
                Torneio t = visivel(a.torneioId());
                String r = t == null ? "torneio.bloqueio.nao_encontrado" : switch (a.acao()) {
                    case 1 -> inscrever(p, t);
                    case 2 -> sair(p, t);
                    case 3 -> confirmar(p, t);
                    default -> desistir(p, t);
                };
                responder(p, t, a.acao(), r);
                TorneioSync.pedirLista(p, agora);
            }
            case 4 -> {
                Torneio t = visivel(a.torneioId());
                if (t == null) {
                    responder(p, null, a.acao(), "torneio.bloqueio.nao_encontrado");
                    return;
                }
                TorneioSync.pedirChave(p, t, agora);
            }
            case 5 -> {
                Torneio t = visivel(a.torneioId());
                // Only a player actually fighting in this tournament can send action 5 to the
                // match.
                if (t != null && emPartida(t, p.m_20148_())) {
                    try {
                        PartidaServico.receberAcao(p, a);
                    } catch (RuntimeException | LinkageError falha) {
                        LOG.error("[Torneios] pular intro", falha);
                    }
                }
            }
            case 7 -> {
                Torneio t = visivel(a.torneioId());
                responder(p, t, a.acao(), t == null
                        ? "torneio.bloqueio.nao_encontrado" : assistir(p, t, a.arg()));
            }
            case 9, 10, 11, 14 -> {
                Torneio t = visivel(a.torneioId());
                String r = t == null ? "torneio.bloqueio.nao_encontrado" : switch (a.acao()) {
                    case 9 -> convidar(p, t, a.arg());
                    case 10 -> aceitarConvite(p, t);
                    case 11 -> recusarConvite(p, t);
                    default -> desfazerDupla(p, t);
                };
                responder(p, t, a.acao(), r);
                TorneioSync.pedirLista(p, agora);
            }
            case 12 -> responder(p, null, a.acao(), sairAssistir(p));
            // Community codes go straight to ComunidadeServico, without the visibility check.
            case 15, 16, 17, 18, 19, 20, 21, 22, 23 -> ComunidadeServico.acao(p, a, agora);
            default -> {}
        }
    }

    private static Torneio visivel(int id) {
        Torneio t = TORNEIOS.get(id);
        return t == null || t.estado == EstadoTorneio.RASCUNHO ? null : t;
    }

    /**
     * In a match if the bracket has their confronto in flight, or the match service reports one
     * for them; a lookup failure counts as not in a match.
     */
    private static boolean emPartida(Torneio t, UUID u) {
        Confronto c = t.confrontoDe(u);
        if (c != null && c.emVoo()) return true;
        try {
            return PartidaServico.partidaDe(u).isPresent();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * A non-empty r is a translation key for a refusal. "partida" and "pronto" are silent. The
     * play-time lock adds the minutes still missing. An empty r means success, and each action
     * code gets its success message.
     */
    static void responder(ServerPlayer p, Torneio t, byte acao, String r) {
        if (r != null && !r.isEmpty()) {
            // "partida" e "pronto" já avisaram o jogador por conta própria
            if ("partida".equals(r) || "pronto".equals(r)) return;
            if ("torneio.bloqueio.tempo_de_jogo".equals(r)) {
                TorneioTextos.para(p, Component.m_237115_(r).m_7220_(Component.m_237113_(" "))
                        .m_7220_(Component.m_237110_("torneio.bloqueio.tempo_de_jogo.falta",
                                TorneioTravas.minutosFaltando(p, t, geral()))));
            } else {
                TorneioTextos.para(p, Component.m_237115_(r));
            }
            return;
        }
        String nome = t == null ? "" : t.nome;
        switch (acao) {
            case 1 -> TorneioTextos.para(p,
                    t != null && t.estado == EstadoTorneio.CHECKIN
                            ? Component.m_237110_("torneio.ok.inscrito_checkin", nome)
                            : Component.m_237110_("torneio.ok.inscrito", nome,
                                    t == null ? geral().checkinMinutos : checkinMinutos(t)));
            case 2 -> TorneioTextos.para(p, Component.m_237110_("torneio.ok.saiu", nome));
            case 3 -> TorneioTextos.para(p, Component.m_237110_("torneio.ok.confirmado", nome));
            case 6 -> TorneioTextos.para(p, Component.m_237110_("torneio.ok.desistiu", nome));
            default -> {}
        }
    }

    /**
     * Player registration. Locks are checked, then the fee is charged, then the registration is
     * made. If the registration fails, for example because the last place was taken, the fee is
     * reversed as DESFEITO. A refusal from the fee step still marks the tournament dirty.
     */
    public static String inscrever(ServerPlayer p, Torneio t) {
        String bloqueio = TorneioTravas.podeInscrever(p, t, TORNEIOS.values(), geral(), indice.sal);
        if (!bloqueio.isEmpty()) return bloqueio;
        long agora = agora();

        String taxa = TorneioTaxas.cobrar(p, t, agora);
        if (!taxa.isEmpty()) {
            sujo(t, false);
            return taxa;
        }

        Inscricao i = new Inscricao(p.m_20148_(), p.m_36316_().getName(), agora);
        TorneioTravas.retratar(i, p, indice.sal);
        if (t.estado == EstadoTorneio.CHECKIN) {
            i.confirmado = true;
            i.confirmadoMs = agora;
        }
        if (!t.inscrever(i)) {
            TorneioTaxas.sair(t, p.m_20148_(), Pote.Saida.DESFEITO, agora);
            sujo(t, false);
            return "torneio.bloqueio.lotado";
        }
        t.registrar(agora, i.nome + " se inscreveu" + (i.confirmado ? " (já confirmado)" : ""));
        recalcularTravas();
        sujo(t, false);
        return "";
    }

    /**
     * Leaving is only possible before the draw. The partner and the players this one invited are
     * read before removal, so they can be told or refreshed afterwards. The fee is settled as
     * SAIU.
     */
    public static String sair(ServerPlayer p, Torneio t) {
        if (!t.estado.preparacao()) {
            return t.estado.emCurso() ? "torneio.bloqueio.ja_comecou" : "torneio.bloqueio.fechado";
        }
        Inscricao i = t.inscrito(p.m_20148_());
        UUID parceiro = i == null ? null : i.parceiro;
        List<UUID> convidados = convidadosPor(t, p.m_20148_());
        if (!t.remover(p.m_20148_())) return "torneio.bloqueio.nao_inscrito";
        t.registrar(agora(), p.m_36316_().getName() + " saiu");
        TorneioTaxas.sair(t, p.m_20148_(), Pote.Saida.SAIU, agora());
        if (parceiro != null) {
            ServerPlayer o = online(parceiro);
            if (o != null) {
                TorneioTextos.para(o, Component.m_237110_("torneio.aviso.parceiro_saiu", p.m_36316_().getName(), t.nome));
            }
        }
        for (UUID u : convidados) TorneioSync.listaPara(u);
        recalcularTravas();
        sujo(t, false);
        return "";
    }

    /**
     * Confirms check-in. Checks run in order: registered, check-in open, not yet confirmed, and in
     * pairs mode a registered partner. In pairs, an unconfirmed partner is nudged and the player
     * is told who is still missing.
     */
    public static String confirmar(ServerPlayer p, Torneio t) {
        Inscricao i = t.inscrito(p.m_20148_());
        if (i == null) return "torneio.bloqueio.nao_inscrito";
        if (t.estado != EstadoTorneio.CHECKIN) return "torneio.bloqueio.checkin_fechado";
        if (i.confirmado) return "torneio.bloqueio.ja_confirmado";
        if (t.duplas() && (i.parceiro == null || t.inscrito(i.parceiro) == null)) {
            return "torneio.dupla.sem_dupla_checkin";
        }
        long agora = agora();
        TorneioTravas.retratar(i, p, indice.sal);
        i.confirmado = true;
        i.confirmadoMs = agora;
        t.registrar(agora, i.nome + " confirmou presença");
        if (t.duplas()) {
            Inscricao par = t.inscrito(i.parceiro);
            if (par != null && !par.confirmado) {
                ServerPlayer o = online(par.uuid);
                if (o != null) {
                    TorneioTextos.para(o, Component.m_237110_("torneio.aviso.parceiro_confirmou", i.nome)
                            .m_7220_(TorneioTextos.botao("torneio.chat.confirmar", "/torneio confirmar " + t.id)));
                }
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.falta_parceiro", par.nome));
            }
        }
        recalcularTravas();
        sujo(t, false);
        return "";
    }

    /**
     * Before the draw, withdrawing is the same as leaving. During a match it is forwarded to the
     * match as action 6 and returns "partida", so responder stays silent. Otherwise the player is
     * marked withdrawn, and in pairs so is the partner.
     */
    public static String desistir(ServerPlayer p, Torneio t) {
        if (t.estado.preparacao()) return sair(p, t);
        if (!t.estado.emCurso()) return "torneio.bloqueio.nao_inscrito";
        Inscricao i = t.inscrito(p.m_20148_());
        if (i == null) return "torneio.bloqueio.nao_inscrito";
        if (i.eliminado() || i.desistiu) return "torneio.bloqueio.eliminado";

        if (emPartida(t, p.m_20148_())) {
            try {
                PartidaServico.receberAcao(p, new TorneioAcaoC2S((byte) 6, t.id, ""));
            } catch (RuntimeException | LinkageError falha) {
                LOG.error("[Torneios] desistência na partida", falha);
            }
            return "partida";
        }

        long agora = agora();
        i.desistiu = true;
        t.registrar(agora, i.nome + " desistiu");
        if (t.duplas() && i.parceiro != null) {
            Inscricao par = t.inscrito(i.parceiro);
            if (par != null && !par.desistiu && !par.eliminado()) {
                par.desistiu = true;
                ServerPlayer o = online(par.uuid);
                if (o != null) {
                    TorneioTextos.para(o, Component.m_237110_("torneio.aviso.parceiro_desistiu", i.nome, t.nome));
                }
            }
        }
        recalcularTravas();
        sujo(t, true);
        return "";
    }

    /**
     * convites maps an invited player to the inviter, so this collects everyone de has invited.
     */
    private static List<UUID> convidadosPor(Torneio t, UUID de) {
        List<UUID> r = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : t.convites.entrySet()) {
            if (e.getValue().equals(de)) r.add(e.getKey());
        }
        return r;
    }

    /**
     * Invites another online player to form a pair during registration. If the target has already
     * invited this player, it is treated as accepting. An unregistered inviter is registered
     * first, and that registration is undone if the invite fails. It returns "pronto" because the
     * messages are sent here.
     */
    public static String convidar(ServerPlayer p, Torneio t, String nome) {
        if (!t.duplas()) return "torneio.dupla.nao_e_duplas";
        if (t.estado != EstadoTorneio.INSCRICOES) return "torneio.dupla.travada";
        ServerPlayer alvo = nome == null || nome.isBlank() ? null
                : servidor.m_6846_().m_11255_(nome.trim());
        if (alvo == null) return "torneio.dupla.offline";
        if (alvo == p || alvo.m_20148_().equals(p.m_20148_())) return "torneio.dupla.invalido";

        Inscricao eu = t.inscrito(p.m_20148_());
        Inscricao ele = t.inscrito(alvo.m_20148_());
        if (eu != null && eu.parceiro != null) return "torneio.dupla.ja_tem";
        if (ele != null && ele.parceiro != null) return "torneio.dupla.outro_tem";
        if (eu != null && alvo.m_20148_().equals(t.conviteDe(p.m_20148_()))) return aceitarConvite(p, t);

        // Places still needed for the pair: with neither player registered that is 2, so 2 free
        // places are required.
        int precisa = (eu == null ? 1 : 0) + (ele == null ? 1 : 0);
        if (t.vagas - t.inscritos.size() < precisa) return "torneio.bloqueio.lotado";
        if (ele == null) {
            // An unregistered target must pass the same lock checks they would face when
            // registering.
            String bloqueio = TorneioTravas.podeInscrever(alvo, t, TORNEIOS.values(), geral(), indice.sal);
            if (!bloqueio.isEmpty()) return "torneio.dupla.convidado_bloqueado";
        }

        // The target cannot hold invites from two people; only a repeat invite from this player
        // passes.
        UUID pendente = t.conviteDe(alvo.m_20148_());
        if (pendente != null && !pendente.equals(p.m_20148_())) return "torneio.dupla.convite_pendente";

        boolean entrouAgora = false;
        if (eu == null) {
            String r = inscrever(p, t);
            if (!r.isEmpty()) return r;
            entrouAgora = true;
        }
        // Captured before the new invite so the players this one had invited before get their list
        // refreshed.
        List<UUID> antes = convidadosPor(t, p.m_20148_());
        String r = t.convidar(p.m_20148_(), alvo.m_20148_());
        if (!r.isEmpty()) {
            if (entrouAgora) {
                t.remover(p.m_20148_());
                TorneioTaxas.sair(t, p.m_20148_(), Pote.Saida.DESFEITO, agora());
            }
            return r;
        }
        for (UUID u : antes) TorneioSync.listaPara(u);
        String quem = p.m_36316_().getName(), convidado = alvo.m_36316_().getName();
        t.registrar(agora(), quem + " convidou " + convidado + " para a dupla");

        TorneioTextos.para(p, entrouAgora
                ? Component.m_237110_("torneio.ok.inscrito_e_convidou", t.nome, convidado)
                : Component.m_237110_("torneio.ok.convite_enviado", convidado));
        TorneioTextos.para(alvo, Component.m_237110_("torneio.aviso.convite", quem, t.nome)
                .m_7220_(TorneioTextos.botao("torneio.chat.aceitar", "/torneio dupla aceitar " + t.id))
                .m_7220_(TorneioTextos.botao("torneio.chat.recusar", "/torneio dupla recusar " + t.id)));
        TorneioSync.listaPara(alvo.m_20148_());
        sujo(t, false);
        return "pronto";
    }

    /**
     * Accepts a pending invite. If the inviter has left or already paired, the stale invite is
     * removed. An unregistered invitee is registered first, and that is undone if pairing fails.
     */
    public static String aceitarConvite(ServerPlayer p, Torneio t) {
        if (!t.duplas()) return "torneio.dupla.nao_e_duplas";
        if (t.estado != EstadoTorneio.INSCRICOES) return "torneio.dupla.travada";
        UUID de = t.conviteDe(p.m_20148_());
        if (de == null) return "torneio.dupla.sem_convite";

        Inscricao quem = t.inscrito(de);
        Inscricao eu = t.inscrito(p.m_20148_());
        if (quem == null || quem.parceiro != null) {
            t.recusar(p.m_20148_());
            return "torneio.dupla.sem_convite";
        }
        if (eu != null && eu.parceiro != null) return "torneio.dupla.ja_tem";

        boolean entrouAgora = false;
        if (eu == null) {
            String r = inscrever(p, t);
            if (!r.isEmpty()) return r;
            entrouAgora = true;
        }
        List<UUID> convidadosMeus = convidadosPor(t, p.m_20148_());
        String r = t.aceitar(p.m_20148_());
        if (!r.isEmpty()) {
            if (entrouAgora) {
                t.remover(p.m_20148_());
                TorneioTaxas.sair(t, p.m_20148_(), Pote.Saida.DESFEITO, agora());
            }
            return r;
        }
        quem.convidou = true;
        for (UUID u : convidadosMeus) TorneioSync.listaPara(u);
        t.registrar(agora(), quem.nome + " & " + p.m_36316_().getName() + " formaram dupla");

        TorneioTextos.para(p, Component.m_237110_("torneio.ok.dupla_formada", quem.nome));
        ServerPlayer o = online(de);
        if (o != null) {
            TorneioTextos.para(o, Component.m_237110_("torneio.aviso.dupla_aceitou", p.m_36316_().getName()));
        }
        recalcularTravas();
        sujo(t, false);
        return "pronto";
    }

    /**
     * Rejects a pending invite, tells both sides, and refreshes the player's list.
     */
    public static String recusarConvite(ServerPlayer p, Torneio t) {
        if (!t.duplas()) return "torneio.dupla.nao_e_duplas";
        UUID de = t.recusar(p.m_20148_());
        if (de == null) return "torneio.dupla.sem_convite";
        t.registrar(agora(), p.m_36316_().getName() + " recusou o convite de dupla");

        TorneioTextos.para(p, Component.m_237115_("torneio.ok.recusou"));
        ServerPlayer o = online(de);
        if (o != null) {
            TorneioTextos.para(o, Component.m_237110_("torneio.aviso.dupla_recusou", p.m_36316_().getName()));
        }
        sujo(t, false);
        TorneioSync.listaPara(p.m_20148_());
        return "pronto";
    }

    /**
     * Breaks an existing pair during registration and tells the former partner.
     */
    public static String desfazerDupla(ServerPlayer p, Torneio t) {
        if (!t.duplas()) return "torneio.dupla.nao_e_duplas";
        if (t.estado != EstadoTorneio.INSCRICOES) return "torneio.dupla.travada";
        UUID ex = t.desfazer(p.m_20148_());
        if (ex == null) return "torneio.dupla.sem_dupla";
        t.registrar(agora(), p.m_36316_().getName() + " desfez a dupla");

        TorneioTextos.para(p, Component.m_237115_("torneio.ok.dupla_desfeita"));
        ServerPlayer o = online(ex);
        if (o != null) {
            TorneioTextos.para(o, Component.m_237110_("torneio.aviso.dupla_desfeita", p.m_36316_().getName()));
        }
        recalcularTravas();
        sujo(t, false);
        return "pronto";
    }

    /**
     * Watches a match by confronto id, taking "12" or "b12". Only matches in flight that have a
     * match id qualify, and a player cannot watch a match their own unit is in.
     */
    static String assistir(ServerPlayer p, Torneio t, String arg) {
        if (t.chave == null || !t.estado.emCurso()) return "torneio.assistir.sem_luta";
        String s = arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("b")) s = s.substring(1);
        int id;
        try {
            id = Integer.parseInt(s);
        } catch (NumberFormatException ruim) {
            return "torneio.assistir.sem_luta";
        }
        Confronto c = t.chave.confronto(id);
        if (c == null || !c.emVoo() || c.partidaId == null) return "torneio.assistir.sem_luta";

        if (c.tem(t.unidadeDe(p.m_20148_()))) return "torneio.assistir.e_sua";
        return assistirPartida(p, c.partidaId);
    }

    /**
     * Watches whatever match the target player is in, unless it is the watcher's own match.
     */
    public static String assistirJogador(ServerPlayer p, ServerPlayer alvo) {
        if (alvo == null) return "torneio.dupla.offline";
        Optional<UUID> pid;
        try {
            pid = PartidaServico.partidaDe(alvo.m_20148_());
        } catch (RuntimeException | LinkageError e) {
            pid = Optional.empty();
        }
        if (pid.isEmpty()) return "torneio.assistir.nao_luta";
        if (pid.get().equals(minhaPartida(p))) return "torneio.assistir.e_sua";
        return assistirPartida(p, pid.get());
    }

    /**
     * Picks a match to watch. The player's own tournament comes first, then the official one, then
     * any other running tournament. Within a tournament, a confronto in state 2 is preferred;
     * otherwise the first one found is used. Matches involving the player are skipped.
     */
    public static String assistirDestaque(ServerPlayer p) {
        List<Torneio> ordem = new ArrayList<>();
        Torneio dele = torneioDe(p.m_20148_());
        Torneio oficial = oficialAtual();
        if (dele != null) ordem.add(dele);
        if (oficial != null && oficial != dele) ordem.add(oficial);
        for (Torneio t : TORNEIOS.values()) {
            if (!ordem.contains(t) && t.estado == EstadoTorneio.EM_ANDAMENTO) ordem.add(t);
        }
        UUID minha = minhaPartida(p);
        for (Torneio t : ordem) {
            if (t.chave == null || t.estado != EstadoTorneio.EM_ANDAMENTO) continue;
            Confronto melhor = null;
            for (Confronto c : t.chave.daRodada(t.rodadaAtual)) {
                if (c.partidaId == null || !c.emVoo()) continue;
                if (c.tem(t.unidadeDe(p.m_20148_()))) continue;
                if (c.partidaId.equals(minha)) continue;
                if (melhor == null || (c.estado == 2 && melhor.estado != 2)) melhor = c;
            }
            if (melhor != null) return assistirPartida(p, melhor.partidaId);
        }
        return "torneio.assistir.nenhuma";
    }

    private static UUID minhaPartida(ServerPlayer p) {
        try {
            return PartidaServico.partidaDe(p.m_20148_()).orElse(null);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Returns "partida" both after a refusal (podeIrParaPlateia has already told the player) and
     * after a join. The cooldown is recorded only when joining succeeded.
     */
    private static String assistirPartida(ServerPlayer p, UUID partidaId) {
        if (!podeIrParaPlateia(p)) return "partida";
        try {
            if (PartidaServico.assistir(p, partidaId)) {
                ULTIMA_PLATEIA.put(p.m_20148_(), System.currentTimeMillis());
            }
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] assistir {} falhou", partidaId, falha);
            return "torneio.assistir.sem_luta";
        }
        return "partida";
    }

    /**
     * Last time each player joined an audience, used for the cooldown; pruned when it grows past
     * 512 entries.
     */
    private static final Map<UUID, Long> ULTIMA_PLATEIA = new HashMap<>();

    static final long RECARGA_PLATEIA_MS = 3_000L;

    /**
     * Players passing the level-2 check always may go. Others wait 3 seconds between joins: 1,200
     * ms after the last join, (3000 - 1200 + 999) / 1000 shows 2 seconds. Someone already watching
     * may switch. Otherwise the Via Aprendiz veto decides: no veto, an ok reason or the TORNEIO
     * reason allow it, and a failed lookup allows it.
     */
    static boolean podeIrParaPlateia(ServerPlayer p) {
        if (p == null) return false;

        if (p.m_20310_(2)) return true;
        UUID u = p.m_20148_();
        long agora = System.currentTimeMillis();
        Long ultima = ULTIMA_PLATEIA.get(u);
        if (ultima != null && agora - ultima < RECARGA_PLATEIA_MS) {
            TorneioTextos.para(p, Component.m_237110_("ranqueada.assistir.recusa.recarga",
                    (RECARGA_PLATEIA_MS - (agora - ultima) + 999L) / 1000L));
            return false;
        }
        if (ULTIMA_PLATEIA.size() > 512) ULTIMA_PLATEIA.values().removeIf(t -> agora - t >= RECARGA_PLATEIA_MS);
        boolean jaAssiste;
        try {
            jaAssiste = PartidaServico.assistindo(u).isPresent();
        } catch (RuntimeException | LinkageError e) {
            jaAssiste = false;
        }
        if (jaAssiste) return true;
        ViaAprendizRegras.Motivo m;
        try {
            m = ViaAprendizVetos.veto(p);
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
        if (m == null || m.ok() || m == ViaAprendizRegras.Motivo.TORNEIO) return true;
        TorneioTextos.para(p, Component.m_237110_("ranqueada.assistir.recusa.veto",
                Component.m_237115_("ranqueada.pausa." + m.chave())));
        return false;
    }

    /**
     * Leaves the audience; returns the not-watching key if the player was not watching or the call
     * failed.
     */
    public static String sairAssistir(ServerPlayer p) {
        try {
            if (PartidaServico.assistindo(p.m_20148_()).isEmpty()) return "torneio.assistir.nao_assiste";
            PartidaServico.sairAssistir(p);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] sair da plateia falhou", falha);
            return "torneio.assistir.nao_assiste";
        }
        TorneioTextos.para(p, Component.m_237115_("torneio.assistir.saiu"));
        return "pronto";
    }

    /**
     * The list is synced before the open packet so the screen has data when it opens.
     */
    static void abrirHub(ServerPlayer p, int destacar) {
        if (!pronto()) return;
        TorneioSync.pedirLista(p, agora());
        TorneioRede.paraJogador(new TorneioAbrirS2C((byte) 0, destacar), p);
    }

    /**
     * Same order as abrirHub: bracket data first, then the packet that opens the bracket screen.
     */
    static void abrirChave(ServerPlayer p, Torneio t) {
        if (!pronto() || t == null) return;
        TorneioSync.pedirChave(p, t, agora());
        TorneioRede.paraJogador(new TorneioAbrirS2C((byte) 1, t.id), p);
    }

    /**
     * On login, pending prizes, fee refunds and crownings are handled first. A participant then
     * gets list and bracket sync, plus a check-in reminder if check-in is open and they have not
     * confirmed.
     */
    static void aoEntrar(ServerPlayer p) {
        if (!pronto()) return;
        long agora = agora();
        TorneioPremios.aoEntrar(p, agora);
        TorneioTaxas.aoEntrar(p, agora);
        coroarNoLogin(p, agora);
        Torneio t = torneioDe(p.m_20148_());
        if (t == null) return;
        TorneioSync.listaPara(p.m_20148_());
        if (t.chave != null && t.estado.emCurso()) TorneioSync.pedirChave(p, t, agora);

        Inscricao i = t.inscrito(p.m_20148_());
        if (t.estado == EstadoTorneio.CHECKIN && i != null && !i.confirmado) {
            long minutos = Math.max(1L, (t.inicioMs - agora + 59_999L) / 60_000L);
            if (t.duplas() && (i.parceiro == null || t.inscrito(i.parceiro) == null)) {
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.checkin_sem_dupla", t.nome));
            } else {
                TorneioTextos.para(p, Component.m_237110_("torneio.aviso.checkin", t.nome, minutos)
                        .m_7220_(TorneioTextos.botao("torneio.chat.confirmar", "/torneio confirmar " + t.id)));
            }
        }
    }

    /**
     * Reloads config. It returns the error without applying anything further, or "" on success.
     * The rules catalogue is invalidated, ignoring failures, and the agenda is checked on the next
     * tick.
     */
    public static String recarregar() {
        String erro = TorneioDados.carregar();
        if (!erro.isEmpty()) return erro;
        aplicarConfigNaPartida();

        try {
            RegrasCatalogo.invalidar();
        } catch (RuntimeException | LinkageError ignored) {
        }

        proximaAgendaMs = 0L;
        return "";
    }

    private static void aplicarConfigNaPartida() {
        ConfigGeral g = geral();
        try {
            PartidaServico.definirMaxEspectadores(g.maxEspectadores);
            PartidaServico.definirTempos(new PartidaServico.Tempos(
                    g.partidaEsperaArenaSegundos * 1000L,
                    g.morteSubitaSegundos * 1000L,
                    g.ffaCreditoKoSegundos * 1000L,
                    g.ffaTempoMaximoMinutos * 60_000L,
                    g.ffaDepoisDosPilaresSegundos * 1000L));
        } catch (RuntimeException | LinkageError falha) {
            LOG.warn("[Torneios] não consegui passar a config à partida", falha);
        }
    }

    public static int novoId() {
        indiceSujo = true;
        return indice.proximoId++;
    }

    /**
     * Adds a community tournament already built elsewhere and opens its registration directly.
     * Unlike abrirInscricoes, there is no global announcement and no "abertas" marker.
     */
    public static void registrarComunidade(Torneio t, long agora) {
        if (t == null) return;
        TORNEIOS.put(t.id, t);
        t.estado = EstadoTorneio.INSCRICOES;
        t.inscricaoAbreMs = agora;
        t.registrar(agora, "inscrições abertas");
        sujo(t, false);
    }

    public static void marcarSujo(Torneio t, boolean chave) {
        if (t != null) sujo(t, chave);
    }

    public static ServerPlayer jogadorOnline(UUID u) {
        return online(u);
    }

    /**
     * IP hash salted with the index salt; "" for a null player.
     */
    public static String hashIp(ServerPlayer p) {
        return p == null ? "" : TorneioTravas.hashIp(TorneioTravas.ip(p), indice.sal);
    }

    public static TorneioArquivos arquivos() {
        return arquivos;
    }

    public static void recalcularTravasAgora() {
        recalcularTravas();
    }

    /**
     * A null id means no match to cancel, and failures are only logged.
     */
    private static void cancelarPartida(UUID partidaId, String motivo) {
        if (partidaId == null) return;
        try {
            PartidaServico.cancelar(partidaId, motivo);
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] cancelar partida {} falhou", partidaId, falha);
        }
    }

    /**
     * Reads servidor once so a concurrent shutdown cannot null it between the check and the use.
     */
    static ServerPlayer online(UUID u) {
        MinecraftServer s = servidor;
        return s == null || u == null ? null : s.m_6846_().m_11259_(u);
    }

    /**
     * Online real registrants only; test entries are skipped.
     */
    static List<ServerPlayer> inscritosOnline(Torneio t) {
        List<ServerPlayer> l = new ArrayList<>();
        for (Inscricao i : t.inscritos) {
            if (i.falso) continue;
            ServerPlayer p = online(i.uuid);
            if (p != null) l.add(p);
        }
        return l;
    }

    /**
     * Only tournaments in check-in or running contribute. Torneio.travado decides per registrant.
     */
    static void recalcularTravas() {
        TRAVADOS.clear();
        for (Torneio t : TORNEIOS.values()) {
            if (t.estado != EstadoTorneio.CHECKIN && !t.estado.emCurso()) continue;
            for (Inscricao i : t.inscritos) {
                if (t.travado(i.uuid)) TRAVADOS.add(i.uuid);
            }
        }
    }

    /**
     * Marks the tournament for saving and pushes a list update; chave also pushes a bracket
     * update. Community tournaments notify ComunidadeServico too.
     */
    static void sujo(Torneio t, boolean chave) {
        SUJOS.add(t.id);
        TorneioSync.listaMudou(servidor, t, agora());
        if (chave) TorneioSync.chaveMudou(t);
        if (t.comunidade()) ComunidadeServico.mudou(t);
    }

    /**
     * The index is written first, then every dirty tournament still in memory. Evicted ones were
     * already written by aparar.
     */
    private static void salvarSujos() {
        if (arquivos == null) return;
        if (indiceSujo) {
            arquivos.salvarIndice(indice);
            indiceSujo = false;
        }
        if (SUJOS.isEmpty()) return;
        for (Integer id : SUJOS) {
            Torneio t = TORNEIOS.get(id);
            if (t != null) arquivos.salvarTorneio(t);
        }
        SUJOS.clear();
    }

    /**
     * Evicts the oldest finished tournaments beyond terminadosNaMemoria, writing any unsaved
     * changes first. With 12 finished and a limit of 10, the 2 with the smallest fimMs go.
     */
    private static void aparar() {
        List<Torneio> fim = new ArrayList<>();
        for (Torneio t : TORNEIOS.values()) {
            if (!t.estado.ativo()) fim.add(t);
        }
        int naMemoria = geral().terminadosNaMemoria;
        if (fim.size() <= naMemoria) return;
        fim.sort(Comparator.comparingLong(t -> t.fimMs));
        for (Torneio t : fim.subList(0, fim.size() - naMemoria)) {
            if (SUJOS.contains(t.id)) arquivos.salvarTorneio(t);
            SUJOS.remove(t.id);
            TORNEIOS.remove(t.id);
        }
    }

    /**
     * Log text for a match's end reason; unknown codes give "-".
     */
    static String motivoTexto(byte m) {
        return switch (m) {
            case 1 -> "K.O.";
            case 2 -> "ring-out";
            case 3 -> "tempo";
            case 4 -> "W.O.";
            case 5 -> "desistência";
            case 6 -> "empate";
            case 7 -> "passe livre";
            default -> "-";
        };
    }
}
