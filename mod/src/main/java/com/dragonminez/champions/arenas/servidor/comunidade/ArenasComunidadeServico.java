/*
 * Runs the server side of player-made community arenas. It routes each client action either to the
 * author handlers or to the staff review handlers, builds the two panel snapshots (the author's
 * own arenas and the staff queue) and delivers decision notices to authors, at once when they are
 * online or on their next login. The per-session maps and limiters are static, keyed by player
 * UUID, and wiped by iniciar and parar, while lasting data lives in EnviosArquivo and the model
 * repository. Panels are pushed again only to players who touched them within INTERESSE_MS. Panel
 * approvals and rejections are refused when the queue entry changed since the reviewer last saw
 * it. Submission runs a fixed chain of checks before the costly capture, with a per-player action
 * limiter, a per-player retry cooldown and a server-wide capture window.
 */
package com.dragonminez.champions.arenas.servidor.comunidade;

import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.rede.ArenaMinhaLinha;
import com.dragonminez.champions.arenas.rede.ArenasComunidadeC2S;
import com.dragonminez.champions.arenas.rede.ArenasMinhasS2C;
import com.dragonminez.champions.arenas.rede.ArenasRevisaoS2C;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.rede.MinhasArenasVista;
import com.dragonminez.champions.arenas.rede.RascunhoVista;
import com.dragonminez.champions.arenas.rede.RevisaoLinha;
import com.dragonminez.champions.arenas.rede.RevisaoVista;
import com.dragonminez.champions.arenas.servidor.ArenasArquivos;
import com.dragonminez.champions.arenas.servidor.ArenasComunidadeConfig;
import com.dragonminez.champions.arenas.servidor.ArenasConfig;
import com.dragonminez.champions.arenas.servidor.ArenasServico;
import com.dragonminez.champions.arenas.servidor.ModelosRepositorio;
import com.dragonminez.champions.arenas.servidor.ReservaImpl;
import com.dragonminez.champions.arenas.servidor.edicao.CapturaModelo;
import com.dragonminez.champions.arenas.servidor.edicao.EdicaoAcoes;
import com.dragonminez.champions.arenas.servidor.edicao.Rascunho;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Serviço do lado do servidor para as arenas da comunidade: recebe as ações do autor e da
 * staff, manda os painéis e entrega os avisos das decisões.
 */
public final class ArenasComunidadeServico {

    /**
     * Static-only holder with no instances.
     */
    private ArenasComunidadeServico() {
    }

    /**
     * Interest window of one minute. A player whose last panel interaction is older than this gets
     * no background refreshes, and atualizarRevisores drops reviewers past it from
     * INTERESSE_REVISAO.
     */
    static final long INTERESSE_MS = 60_000L;
    /** Quantas ações por segundo um jogador pode fazer; acima disso a ação é recusada. */
    static final int ACOES_POR_SEGUNDO = 6;

    /** Última vez que cada jogador mexeu no painel das suas arenas. */
    private static final Map<UUID, Long> INTERESSE_MINHAS = new HashMap<>();
    /** Mesma ideia para o painel da revisão, só para a staff. */
    private static final Map<UUID, Long> INTERESSE_REVISAO = new HashMap<>();
    /** O que cada staff já viu na fila: do id ao instante do envio visto. */
    private static final Map<UUID, Map<String, Long>> VISTO = new HashMap<>();

    /**
     * Time of each player's last real capture attempt in enviar, fed to ComunidadeRegras.tentativa
     * for the retry cooldown. aoSair does not clear it, so leaving and rejoining keeps the
     * cooldown running until the memory is wiped.
     */
    private static final Map<UUID, Long> TENTATIVA = new HashMap<>();
    /** Quando mostrar os avisos do login a cada jogador. */
    private static final Map<UUID, Long> AVISAR_LOGIN = new HashMap<>();
    /**
     * Shared by all players: it limits how many captures the whole server starts per minute,
     * following the configured capturasPorMinuto.
     */
    private static final ComunidadeRegras.Janela CAPTURAS = new ComunidadeRegras.Janela();
    /**
     * Per-player action limiter used by executar and cantoPeloMarcador, with ACOES_POR_SEGUNDO as
     * the cap.
     */
    private static final ComunidadeRegras.Freio FREIO = new ComunidadeRegras.Freio();

    /** Os avisos do login saem um pouco depois da chegada. */
    static final long ATRASO_LOGIN_MS = 3000L;

    /** Chamado quando uma arena é despublicada; pode ficar nulo. */
    public static volatile BiConsumer<String, String> ouvinteDespublicada;

    /**
     * Drops leftover session state before loading the submission history; when the arenas root
     * folder is unset, a null path is handed to EnviosArquivo.carregar.
     */
    public static void iniciar(MinecraftServer servidor) {
        limparMemoria();
        EnviosArquivo.carregar(ArenasArquivos.raiz() == null
                ? null
                : ArenasArquivos.raiz().resolve("envios.json"));
    }

    /**
     * Only clears memory; nothing is saved here.
     */
    public static void parar() {
        limparMemoria();
    }

    /**
     * Resets every per-session map and limiter, running arena tests included, so a restarted
     * server starts with no stale interest, seen marks or pending login notices.
     */
    private static void limparMemoria() {
        INTERESSE_MINHAS.clear();
        INTERESSE_REVISAO.clear();
        VISTO.clear();
        TENTATIVA.clear();
        AVISAR_LOGIN.clear();
        CAPTURAS.limpar();
        FREIO.limpar();
        TestesArenas.limpar();
    }

    /**
     * Forgets the leaving player's panel interest, seen marks, scheduled login notice and rate
     * limiter state; the capture attempt time and any test state stay.
     */
    public static void aoSair(UUID jogador) {
        if (jogador == null) return;
        INTERESSE_MINHAS.remove(jogador);
        INTERESSE_REVISAO.remove(jogador);
        VISTO.remove(jogador);
        AVISAR_LOGIN.remove(jogador);
        FREIO.esquecer(jogador);
    }

    /**
     * Called with the current time in milliseconds; it advances tests first, then fires the login
     * notices whose delay has run out.
     */
    public static void tique(MinecraftServer servidor, long agora) {
        TestesArenas.tique(servidor, agora);
        if (AVISAR_LOGIN.isEmpty()) return;
        // Iterates a copy because entries are removed inside the loop. A due entry is removed even
        // when the player is no longer online, so it is not retried, and the stored notices are
        // then not taken.
        for (Map.Entry<UUID, Long> entrada : new ArrayList<>(AVISAR_LOGIN.entrySet())) {
            if (agora < entrada.getValue()) continue;
            AVISAR_LOGIN.remove(entrada.getKey());
            ServerPlayer p = servidor.m_6846_().m_11259_(entrada.getKey());
            if (p != null) avisosDoLogin(p);
        }
    }

    /** Recebe uma ação do cliente; a permissão é conferida de novo no servidor. */
    public static void receber(ServerPlayer p, ArenasComunidadeC2S acao) {
        if (p == null || acao == null) return;
        long agora = System.currentTimeMillis();
        byte tipo = acao.acao();

        // The gate checks the action type against reviewer rights before anything runs; a refusal
        // is answered through the author panel carrying the error, even for staff action types.
        ComunidadeRegras.Recusa portao = ComunidadeRegras.portao(tipo, revisor(p));
        if (!portao.ok()) {
            // Sem permissão: a ação não é executada.
            responder(p, List.of(ComunidadeAcoes.erro(portao)), false);
            return;
        }

        // Staff actions count as interest in the review panel, send their results to chat rather
        // than to the panel, and run with exigirVisto true so decisions need a matching seen mark;
        // the panel resent afterwards records fresh seen marks for the whole shown queue.
        if (ComunidadeRegras.acaoDeStaff(tipo)) {
            INTERESSE_REVISAO.put(p.m_20148_(), agora);
            for (MensagemVista m : acaoStaff(p, tipo, acao.modeloId(), acao.arg(), agora, true)) p.m_213846_(texto(m));
            enviarRevisao(p, false);
            return;
        }

        // Author actions renew interest in the author panel and are answered with a full panel
        // snapshot carrying the result messages, so the client redraws from server state.
        INTERESSE_MINHAS.put(p.m_20148_(), agora);
        responder(p, executar(p, tipo, acao.modeloId(), acao.arg(), agora), false);
    }

    public static void aoEntrar(ServerPlayer p) {
        if (p == null) return;
        // Notices are scheduled rather than shown now: a login at t ms is picked up by the first
        // tique whose agora is at least t + 3000.
        AVISAR_LOGIN.put(p.m_20148_(), System.currentTimeMillis() + ATRASO_LOGIN_MS);
        atualizarNomeDoAutor(p);
    }

    /** Executa uma ação do autor e devolve as mensagens da resposta. */
    public static List<MensagemVista> executar(ServerPlayer p, byte tipo, String id, String arg, long agora) {
        // Type 0 is a plain refresh and bypasses the limiter; any other type is refused before
        // dispatch when FREIO reports the player over the cap of 6.
        if (tipo != 0 && !FREIO.livre(p.m_20148_(), agora, ACOES_POR_SEGUNDO)) {
            return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.devagar"));
        }
        // Action codes 0 to 17 map to the author handlers, and unknown codes yield no messages. A
        // runtime failure inside a handler is logged with the player's name and turned into a
        // generic error message instead of reaching the network layer.
        try {
            return switch (tipo) {
                case 0 -> List.of();
                case 1 -> ComunidadeAcoes.novo(p, arg);
                case 2 -> ComunidadeAcoes.kit(p);
                case 3 -> ComunidadeAcoes.canto(p, arg);
                case 4 -> ComunidadeAcoes.pisoAdicionar(p);
                case 5 -> ComunidadeAcoes.pisoRemover(p, arg);
                case 6 -> ComunidadeAcoes.limitesPadrao(p);
                case 7 -> ComunidadeAcoes.marcar(p, arg);
                case 8 -> ComunidadeAcoes.desmarcar(p, arg);
                case 9 -> ComunidadeAcoes.formatos(p, arg);
                case 10 -> ComunidadeAcoes.nome(p, arg);
                case 11 -> enviar(p, agora);
                case 12 -> ComunidadeAcoes.descartar(p);
                case 13 -> retirar(p, id);
                case 14 -> ComunidadeAcoes.editar(p, id);
                case 15 -> apagar(p, id);
                case 16 -> TestesArenas.autor(p, id, agora);
                case 17 -> TestesArenas.sair(p);
                default -> List.of();
            };
        } catch (RuntimeException falha) {
            ArenasArquivos.LOG.error("[Arenas] comunidade: a ação {} de {} falhou", tipo, p.m_36316_().getName(), falha);
            return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.erro"));
        }
    }

    /** Executa uma ação da fila da staff. */
    public static List<MensagemVista> acaoStaff(ServerPlayer p, byte tipo, String id, String arg, long agora, boolean exigirVisto) {
        // Staff codes 20 to 26; the reviewer's profile name is recorded as the decider in
        // approvals, rejections and unpublishing.
        String quem = p.m_36316_().getName();
        try {
            return switch (tipo) {
                case 20 -> List.of();
                // Approve and reject first compare the queue entry with the reviewer's seen mark;
                // a mismatch, or a missing mark while exigirVisto is true, answers with the
                // "changed" refusal and nothing is decided.
                case 21 -> !visto(p.m_20148_(), id, exigirVisto)
                        ? List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.mudou"))
                        : decisao(p.f_8924_, ComunidadeModelos.aprovar(id, arg, quem, agora));
                case 22 -> !visto(p.m_20148_(), id, exigirVisto)
                        ? List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.mudou"))
                        : decisao(p.f_8924_, ComunidadeModelos.rejeitar(id, arg, quem, agora));
                // Opening a test counts as looking at the entry, so it records a seen mark for
                // this id alone before the staff test starts.
                case 23 -> {
                    marcarVisto(p.m_20148_(), id);
                    yield TestesArenas.staff(p, id);
                }
                case 24 -> irOrigem(p, id);
                // Codes 25 and 26 differ only in the force flag passed to despublicar; neither
                // checks the seen mark, and both pass the optional unpublish listener along.
                case 25 -> decisao(p.f_8924_,
                        ComunidadeModelos.despublicar(id, arg, false, quem, agora, ouvinteDespublicada));
                case 26 -> decisao(p.f_8924_,
                        ComunidadeModelos.despublicar(id, arg, true, quem, agora, ouvinteDespublicada));
                default -> List.of();
            };
        } catch (RuntimeException falha) {
            ArenasArquivos.LOG.error("[Arenas] comunidade: a ação {} da staff {} falhou", tipo, quem, falha);
            return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.erro"));
        }
    }

    /**
     * Wraps the result messages in a full author-panel snapshot; abrir tells the client whether to
     * open the screen or only update it.
     */
    static void responder(ServerPlayer p, List<MensagemVista> resultado, boolean abrir) {
        NetworkHandler.sendToPlayer(new ArenasMinhasS2C(minhas(p, resultado), abrir), p);
    }

    public static MinhasArenasVista minhas(ServerPlayer p) {
        return minhas(p, List.of());
    }

    /**
     * Builds the author panel from live data at this instant: the current submit refusal, pending
     * and total counts against their configured limits, when the submit cooldown ends, the
     * player's own draft if any, and the size caps from ArenasConfig.
     */
    static MinhasArenasVista minhas(ServerPlayer p, List<MensagemVista> resultado) {
        long agora = System.currentTimeMillis();
        ArenasComunidadeConfig cc = ArenasComunidadeConfig.get();
        UUID u = p.m_20148_();
        ComunidadeRegras.Recusa bloqueio = recusaEnvio(p, agora);
        ComunidadeRegras.Contagem c = ComunidadeModelos.contagem(u);
        // liberaEm combines the last recorded submission time with the cooldown in minutes to give
        // the instant the next submission opens.
        long proximo = ComunidadeRegras.liberaEm(EnviosArquivo.ultimoEnvio(u), cc.enviar().cooldownMinutos(), agora);
        int[] cap = ArenasConfig.get().tamanhoMaxComunidade;

        // Only a draft flagged as the player's own is shown; any other draft leaves the draft view
        // null.
        Rascunho r = RascunhosServico.de(u);
        RascunhoVista rv = r != null && r.jogador ? Conferencia.vista(r, cc, cap) : null;

        List<ArenaMinhaLinha> linhas = new ArrayList<>();
        for (ModeloDados d : ComunidadeModelos.doAutor(u)) {
            // The list is capped at 32 rows, and arenas past that are left out of the snapshot.
            if (linhas.size() >= 32) break;
            linhas.add(new ArenaMinhaLinha(d.id, d.nome, d.status, d.versao, d.formatos, d.tamX(), d.tamY(), d.tamZ(),
                    d.observacao, d.atualizadoEm, ModelosRepositorio.temRevisao(d.id), ChampionsArenasApi.usosDe(d.id)));
        }

        // Reviewers also get the queue size in the author panel; everyone else gets 0.
        boolean rev = revisor(p);
        return new MinhasArenasVista(agora, bloqueio.ok(), bloqueio.chave(), bloqueio.args(),
                c.pendentes(), cc.enviar().maxPendentes(), c.total(), cc.enviar().maxTotal(), proximo, rv, linhas,
                resultado == null ? List.of() : resultado,
                ComunidadeRegras.marcadoresPermitidos(cc.validacao().espectadoresMaximos()),
                cap[0], cap[1], cap[2], rev, rev ? c.fila() : 0);
    }

    public static RevisaoVista revisao(ServerPlayer staff) {
        return revisao(staff, true);
    }

    /** O visto só é registrado quando pedido: a atualização em segundo plano não o registra. */
    static RevisaoVista revisao(ServerPlayer staff, boolean registrarVisto) {
        // Null players and non-reviewers get the empty view, so the queue is not built for them.
        if (staff == null || !revisor(staff)) return RevisaoVista.VAZIA;
        long agora = System.currentTimeMillis();
        List<RevisaoLinha> fila = new ArrayList<>();
        // Collects id to submission time for each queued row sent, under the same 128 cap as the
        // rows, so only entries actually shown can be marked seen.
        Map<String, Long> visto = new HashMap<>();
        for (ComunidadeModelos.ItemFila i : ComunidadeModelos.filaOrdenada()) {
            if (fila.size() >= 128) break;
            RevisaoLinha l = linhaDaFila(i);
            fila.add(l);
            visto.put(i.modelo().id, l.enviadoMs());
        }
        List<RevisaoLinha> publicadas = new ArrayList<>();
        for (ModeloDados d : ComunidadeModelos.publicadas()) {
            if (publicadas.size() >= 128) break;
            // Published arenas show their decision time, or the last update time when no positive
            // decision time was stored.
            publicadas.add(linha(d, false, d.decididoEm > 0 ? d.decididoEm : d.atualizadoEm, d.observacao));
        }
        // Replaces the reviewer's previous marks instead of merging them, so an entry no longer
        // shown loses its mark.
        if (registrarVisto) VISTO.put(staff.m_20148_(), visto);
        return new RevisaoVista(agora, fila, publicadas, ArenasComunidadeConfig.get().revisao().motivosRapidos());
    }

    public static RevisaoLinha linhaDaFila(ComunidadeModelos.ItemFila i) {
        ModeloDados d = i.modelo();
        // Queue rows take ComunidadeModelos.quando as their time, the same value the seen check
        // compares against.
        return linha(d, i.revisao(), ComunidadeModelos.quando(d), d.observacao);
    }

    static RevisaoLinha linha(ModeloDados d, boolean revisao, long quando, String observacao) {
        // A blank or malformed stored author UUID leaves the fallback in place instead of failing
        // the whole row.
        UUID autor = new UUID(0, 0);
        try {
            if (!d.autorUuid.isBlank()) autor = UUID.fromString(d.autorUuid);
        } catch (IllegalArgumentException ignorado) {
        }
        List<MensagemVista> avisos = new ArrayList<>();
        // Warnings saved at submission are replayed as non-error messages for the reviewer.
        for (ModeloDados.AvisoSalvo aviso : d.avisosEnvio) avisos.add(new MensagemVista(aviso.chave, aviso.args, false));
        ModeloDados.Origem origem = d.origemMundo;
        // A missing capture origin becomes an empty dimension and zero coordinates.
        return new RevisaoLinha(d.id, d.nome, d.autor, autor, d.versao, revisao, d.status, d.formatos,
                d.tamX(), d.tamY(), d.tamZ(), d.blocos, quando, avisos,
                origem == null ? "" : origem.dim, origem == null ? 0 : origem.x, origem == null ? 0 : origem.y, origem == null ? 0 : origem.z,
                observacao);
    }

    /** Manda o painel das arenas do jogador. */
    public static void enviarMinhas(ServerPlayer p, boolean abrir) {
        if (p == null) return;
        // Only an explicit open counts as interest; passive sends do not extend the refresh
        // window.
        if (abrir) INTERESSE_MINHAS.put(p.m_20148_(), System.currentTimeMillis());
        NetworkHandler.sendToPlayer(new ArenasMinhasS2C(minhas(p), abrir), p);
    }

    public static void enviarRevisao(ServerPlayer p, boolean abrir) {
        enviarRevisao(p, abrir, true);
    }

    static void enviarRevisao(ServerPlayer p, boolean abrir, boolean registrarVisto) {
        // The reviewer check is repeated here, so a player who lost staff rights stops receiving
        // the queue.
        if (p == null || !revisor(p)) return;
        if (abrir) INTERESSE_REVISAO.put(p.m_20148_(), System.currentTimeMillis());
        NetworkHandler.sendToPlayer(new ArenasRevisaoS2C(revisao(p, registrarVisto), abrir), p);
    }

    /** Reenvia a fila a quem mexeu no painel da revisão há pouco; quem passou do prazo sai da lista. */
    static void atualizarRevisores(MinecraftServer servidor) {
        // Called after queue changes. With agora 200000 and a last touch at 130000, the gap of
        // 70000 exceeds 60000 and the reviewer is dropped instead of refreshed.
        if (servidor == null || INTERESSE_REVISAO.isEmpty()) return;
        long agora = System.currentTimeMillis();
        for (Map.Entry<UUID, Long> entrada : new ArrayList<>(INTERESSE_REVISAO.entrySet())) {
            if (agora - entrada.getValue() > INTERESSE_MS) {
                INTERESSE_REVISAO.remove(entrada.getKey());
                continue;
            }
            ServerPlayer p = servidor.m_6846_().m_11259_(entrada.getKey());
            // Background refreshes pass registrarVisto false, so a queue change cannot silently
            // renew a reviewer's seen marks; only a panel sent after their own action or request
            // does.
            if (p != null) enviarRevisao(p, false, false);
        }
    }

    /** Reenvia o painel ao autor se ele mexeu nele há pouco. */
    static void atualizarAutor(ServerPlayer p) {
        // Nothing is sent when the player never touched the panel or the last touch is over a
        // minute old.
        Long t = p == null ? null : INTERESSE_MINHAS.get(p.m_20148_());
        if (t == null || System.currentTimeMillis() - t > INTERESSE_MS) return;
        NetworkHandler.sendToPlayer(new ArenasMinhasS2C(minhas(p), false), p);
    }

    public static boolean revisor(ServerPlayer p) {
        // Reviewer status is read from the configured permission and operator level on each call,
        // so config changes apply without relogging.
        ArenasComunidadeConfig.Revisao r = ArenasComunidadeConfig.get().revisao();
        return ChampionsPermissoes.staff(p, r.permissao(), r.nivelOp());
    }

    /** A chave da recusa de envio para o jogador. */
    public static String podeEnviar(ServerPlayer p) {
        // A null player gets the community-disabled key; otherwise the result is the key of the
        // first failing check.
        return p == null ? "arenas.comunidade.recusa.desligado" : recusaEnvio(p, System.currentTimeMillis()).chave();
    }

    /** O jogador pode enviar mais uma arena agora? (requisitos, dimensão e vaga) */
    static ComunidadeRegras.Recusa recusaEnvio(ServerPlayer p, long agora) {
        // The same checks as the start of enviar, without needing a draft: with no own draft, the
        // player's current dimension is checked and an empty id is passed as the arena being
        // edited.
        ComunidadeRegras.Recusa req = requisitos(p);
        if (!req.ok()) return req;
        ArenasComunidadeConfig cc = ArenasComunidadeConfig.get();
        Rascunho r = RascunhosServico.de(p.m_20148_());
        boolean doJogador = r != null && r.jogador;
        String dim = doJogador ? r.dim : p.m_9236_().m_46472_().m_135782_().toString();
        if (!cc.enviar().dimensoes().contains(dim)) return ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.dimensao");
        // previa weighs quotas and cooldown for a new arena or for a new version of the one being
        // edited, using the last recorded submission time.
        ComunidadeModelos.Previa pv = ComunidadeModelos.previa(p.m_20148_(), doJogador ? r.editando : "", agora,
                cc.enviar(), EnviosArquivo.ultimoEnvio(p.m_20148_()));
        return pv.recusa();
    }

    /** Requisitos para enviar: comunidade ativa, sagas, missões, tempo de jogo e permissão. */
    static ComunidadeRegras.Recusa requisitos(ServerPlayer p) {
        // Checks run in a fixed order and the first failure is returned: community switched on,
        // each configured saga, each configured mission, minimum play time, then the permission.
        ArenasComunidadeConfig cc = ArenasComunidadeConfig.get();
        if (!cc.ativo()) return ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.desligado");
        ArenasComunidadeConfig.Enviar e = cc.enviar();
        String nome = p.m_36316_().getName();
        for (String saga : e.sagas()) {
            if (!sagaCompleta(nome, saga)) {
                return ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.saga", ArenasTextos.saga(p, saga));
            }
        }
        for (String m : e.missoes()) {
            if (!missaoCompleta(nome, m)) {
                return ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.missao", ArenasTextos.missao(p, m));
            }
        }
        long min = minutosDeJogo(p);
        // With a 120-minute minimum and 45 minutes played, the refusal carries 75 as the minutes
        // still missing.
        if (min < e.tempoMinimoDeJogoMinutos()) {
            return ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.tempo_de_jogo", e.tempoMinimoDeJogoMinutos() - min);
        }
        if (!ChampionsPermissoes.exigido(p, e.permissao())) {
            return ComunidadeRegras.Recusa.de("arenas.comunidade.recusa.permissao");
        }
        return ComunidadeRegras.Recusa.OK;
    }

    /**
     * If the mission API throws or fails to link, the saga counts as not complete and blocks
     * submission.
     */
    private static boolean sagaCompleta(String nome, String saga) {
        try {
            return ChampionsMissionApi.isSagaCompleteByName(nome, saga);
        } catch (RuntimeException | LinkageError tiro) {
            return false;
        }
    }

    /**
     * Same fallback as sagaCompleta: any failure of the API counts the mission as not complete.
     */
    private static boolean missaoCompleta(String nome, String missao) {
        try {
            return ChampionsMissionApi.isCompleteByName(nome, missao);
        } catch (RuntimeException | LinkageError tiro) {
            return false;
        }
    }

    /** Minutos de jogo pela estatística de tempo jogado. */
    static long minutosDeJogo(ServerPlayer p) {
        try {
            // The played-time stat counts ticks; dividing by 1200 (20 ticks a second times 60)
            // gives whole minutes, so 90000 ticks give 75.
            return p.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)) / 1200L;
        } catch (RuntimeException tiro) {
            return Long.MAX_VALUE; // Sem como contar, o requisito não bloqueia.
        }
    }

    /** Captura, confere, enfileira. Tudo certo ou a arena não entra na fila. */
    static List<MensagemVista> enviar(ServerPlayer p, long agora) {
        // Checks go from cheapest to costliest: draft, requirements, dimensions, quotas, quick
        // validation, the two rate limits, and only then the capture. Each returns early with no
        // side effect until the attempt is recorded.
        UUID u = p.m_20148_();
        Rascunho r = RascunhosServico.de(u);
        if (r == null || !r.jogador) return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.sem_rascunho"));
        ArenasComunidadeConfig cc = ArenasComunidadeConfig.get();
        ComunidadeRegras.Recusa req = requisitos(p);
        if (!req.ok()) return List.of(ComunidadeAcoes.erro(req));
        if (!cc.enviar().dimensoes().contains(r.dim)) {
            return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.dimensao"));
        }
        // The player must stand in the draft's dimension, because the capture reads the blocks
        // from the world the player is in.
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(r.dim)) {
            return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.outro_mundo"));
        }
        ComunidadeModelos.Previa pv = ComunidadeModelos.previa(u, r.editando, agora, cc.enviar(),
                EnviosArquivo.ultimoEnvio(u));
        if (!pv.ok()) return List.of(ComunidadeAcoes.erro(pv.recusa()));

        // Quick validation looks at the draft alone; only messages marked as errors stop the send,
        // and warnings do not.
        List<MensagemVista> rapida = Conferencia.rapida(r, cc, ArenasConfig.get().tamanhoMaxComunidade);
        if (Conferencia.temErro(rapida)) return naoEnviada(rapida);

        // The per-player retry cooldown is measured from the last attempt (0 when none), then the
        // server-wide window is tried; a full window answers "busy" without recording an attempt.
        ComunidadeRegras.Recusa t = ComunidadeRegras.tentativa(TENTATIVA.getOrDefault(u, 0L),
                cc.enviar().tentativaSegundos(), agora);
        if (!t.ok()) return List.of(ComunidadeAcoes.erro(t));
        if (!CAPTURAS.tentar(agora, cc.enviar().capturasPorMinuto())) {
            return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.ocupado"));
        }
        // The attempt is recorded before capturing, so a capture that fails validation still
        // starts the retry cooldown.
        TENTATIVA.put(u, agora);

        // Captures with the id and main flag chosen by previa; on failure the capture errors and
        // warnings become messages headed by the error count.
        CapturaModelo.Captura c = CapturaModelo.capturar(p, r, pv.id(), pv.principal(), true);
        if (!c.ok()) {
            List<MensagemVista> l = new ArrayList<>();
            for (ArenasValidacao.Mensagem m : c.erros()) l.add(new MensagemVista(m.chave(), m.args(), true));
            for (ArenasValidacao.Mensagem m : c.avisos()) l.add(new MensagemVista(m.chave(), m.args(), false));
            return naoEnviada(l);
        }

        String nome = p.m_36316_().getName();
        // registrarEnvio can still refuse; then nothing below runs, so the draft survives and no
        // send time is stored.
        ComunidadeModelos.Resultado res = ComunidadeModelos.registrarEnvio(pv, c.meta(), c.nbt(),
                u, nome, agora, c.avisos());
        if (!res.ok()) return List.of(ComunidadeAcoes.erro(res.recusa()));

        // Only after a successful registration: the send time starts the cooldown, the draft is
        // deleted, online reviewers are told and open review panels are refreshed.
        EnviosArquivo.registrarEnvio(u, nome, agora);
        RascunhosServico.apagar(p);
        avisarStaff(p.f_8924_, res.modelo(), res.revisao());
        atualizarRevisores(p.f_8924_);
        ArenasArquivos.LOG.info("[Arenas] {} enviou a arena {} ({}, versão {}{}) para a revisão",
                nome, res.modelo().id, res.modelo().nome, res.modelo().versao, res.revisao() ? ", versão nova" : "");
        List<MensagemVista> l = new ArrayList<>();
        // A new version of a known arena gets the version wording, and the capture warnings follow
        // the success line.
        l.add(ComunidadeAcoes.ok(res.revisao() ? "arenas.minha.versao_enviada" : "arenas.minha.enviada", res.modelo().nome));
        for (ArenasValidacao.Mensagem m : c.avisos()) l.add(new MensagemVista(m.chave(), m.args(), false));
        return l;
    }

    /** Resposta do envio recusado: a contagem de erros seguida dos problemas. */
    private static List<MensagemVista> naoEnviada(List<MensagemVista> problemas) {
        // Problems [error, warning, error] give a header counting 2, followed by all three
        // problems in their order.
        List<MensagemVista> l = new ArrayList<>();
        int erros = 0;
        for (MensagemVista m : problemas) if (m.erro()) erros++;
        l.add(ComunidadeAcoes.erro("arenas.minha.nao_enviada", erros));
        l.addAll(problemas);
        return l;
    }

    /** Tira a arena da fila sem apagá-la. */
    static List<MensagemVista> retirar(ServerPlayer p, String id) {
        // Ownership and status rules are left to ComunidadeModelos.retirar, which gets the
        // caller's UUID; on success open review panels are refreshed.
        ComunidadeModelos.Resultado r = ComunidadeModelos.retirar(id, p.m_20148_());
        if (!r.ok()) return List.of(ComunidadeAcoes.erro(r.recusa()));
        atualizarRevisores(p.f_8924_);
        return List.of(ComunidadeAcoes.ok(r.revisao() ? "arenas.minha.versao_retirada" : "arenas.minha.retirada",
                r.modelo().nome));
    }

    /** Apaga a arena do autor; ela vai para a lixeira do mundo. */
    static List<MensagemVista> apagar(ServerPlayer p, String id) {
        // Hands ComunidadeModelos the models tests are using right now together with the caller's
        // UUID; a refusal key comes back unchanged as an error.
        ComunidadeModelos.Resultado r = ComunidadeModelos.apagar(id, p.m_20148_(),
                TestesArenas.modelosEmUsoAgora());
        if (!r.ok()) return List.of(ComunidadeAcoes.erro(r.recusa()));
        atualizarRevisores(p.f_8924_);
        ArenasArquivos.LOG.info("[Arenas] {} apagou a arena {} ({}): foi para a lixeira do mundo",
                p.m_36316_().getName(), r.modelo().id, r.modelo().nome);
        return List.of(ComunidadeAcoes.ok("arenas.minha.apagada", r.modelo().nome));
    }

    // ::: Montagem no mundo

    /**
     * Marca um canto pelo marcador: do modelo, ou do piso quando agachado. Com os dois cantos
     * do piso marcados, o segundo canto já adiciona o piso. Passa pelo mesmo freio das ações,
     * e as mensagens voltam numa linha para a barra.
     */
    public static Component cantoPeloMarcador(ServerPlayer p, boolean primeiro, BlockPos pos, boolean agachado) {
        // The marker shares FREIO with panel actions, so marker clicks and panel use count against
        // the same cap.
        if (!FREIO.livre(p.m_20148_(), System.currentTimeMillis(), ACOES_POR_SEGUNDO)) {
            return texto(ComunidadeAcoes.erro("arenas.comunidade.recusa.devagar"));
        }
        // Crouching targets the floor instead of the model, and the first flag picks corner 1 or
        // corner 2.
        List<MensagemVista> l = new ArrayList<>(ComunidadeAcoes.canto(p, agachado ? EdicaoAcoes.Alvo.PISO : EdicaoAcoes.Alvo.MODELO, primeiro ? 1 : 2, pos));
        Rascunho r = RascunhosServico.de(p.m_20148_());
        // Auto-add happens only when crouched on the second corner, the own draft holds both floor
        // corners and the corner step reported no error first; the floor result then replaces the
        // corner messages.
        if (agachado && !primeiro && r != null && r.jogador && r.pisoCanto1 != null && r.pisoCanto2 != null
                && !l.isEmpty() && !l.get(0).erro()) {
            l = new ArrayList<>(ComunidadeAcoes.pisoAdicionar(p));
        }
        // Keeps an open author panel in step after a marker use.
        atualizarAutor(p);
        return linhaDaBarra(l);
    }

    /** A linha de resumo do rascunho, para a barra. */
    public static Component resumoDoMarcador(ServerPlayer p) {
        // Null when there is no summary, so callers must accept a null component.
        MensagemVista m = ComunidadeAcoes.resumo(RascunhosServico.de(p.m_20148_()));
        return m == null ? null : texto(m).m_130940_(ChatFormatting.AQUA);
    }

    /** Junta até três mensagens numa linha para a barra. */
    private static Component linhaDaBarra(List<MensagemVista> l) {
        // An empty list gives an empty component; five messages show only the first three,
        // separated by spaces.
        if (l.isEmpty()) return Component.m_237119_();
        MutableComponent c = texto(l.get(0));
        for (int i = 1; i < l.size() && i < 3; i++) c.m_7220_(Component.m_237113_(" ")).m_7220_(texto(l.get(i)));
        return c;
    }

    // ::: Revisão e vida pública da obra

    /** As arenas aprovadas da comunidade, por nome. */
    public static List<ModeloResumo> publicas() {
        // Filters the full model list to approved arenas of the "comunidade" type and sorts them
        // by name, ignoring case.
        List<ModeloResumo> r = new ArrayList<>();
        for (ModeloResumo m : ChampionsArenasApi.modelos()) {
            if ("comunidade".equals(m.tipo()) && m.aprovado()) r.add(m);
        }
        r.sort((a, b) -> a.nome().compareToIgnoreCase(b.nome()));
        return r;
    }

    /**
     * For callers outside the panel: no seen mark is checked, and the result is a key instead of
     * messages.
     */
    public static String aprovar(String modeloId, String recado, String quem) {
        return decisaoChave(ComunidadeModelos.aprovar(modeloId, recado, quem, System.currentTimeMillis()));
    }

    public static String rejeitar(String modeloId, String motivo, String quem) {
        return decisaoChave(ComunidadeModelos.rejeitar(modeloId, motivo, quem, System.currentTimeMillis()));
    }

    /**
     * The force flag and the unpublish listener are passed through unchanged.
     */
    public static String despublicar(String modeloId, String motivo, boolean forcar, String quem) {
        return decisaoChave(ComunidadeModelos.despublicar(modeloId, motivo, forcar, quem, System.currentTimeMillis(), ouvinteDespublicada));
    }

    /** Resultado por chave: a chave da recusa, ou "" quando deu certo. */
    private static String decisaoChave(ComunidadeModelos.Resultado r) {
        // On success the author is notified and reviewers refreshed through the current server,
        // which may be null; notificar then stores the notice, and the refresh is skipped.
        if (!r.ok()) return r.recusa().chave();
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        notificar(servidor, r);
        atualizarRevisores(servidor);
        return "";
    }

    /** Avisa o autor, atualiza a fila e devolve o resultado a quem decidiu. */
    static List<MensagemVista> decisao(MinecraftServer servidor, ComunidadeModelos.Resultado r) {
        // Refusals come back as one error. On success the author is notified before the reviewer
        // panels are refreshed, and the confirmation key is built from the decision name in the
        // notice, with the arena name and version as arguments.
        if (!r.ok()) return List.of(ComunidadeAcoes.erro(r.recusa()));
        notificar(servidor, r);
        atualizarRevisores(servidor);
        ModeloDados d = r.modelo();
        String decisao = r.aviso() == null ? "" : r.aviso().decisao;
        ArenasArquivos.LOG.info("[Arenas] revisão: {} {} a arena {} ({}) de {}",
                r.aviso() == null ? "?" : r.aviso().quem, decisao, d.id, d.nome, d.autor);
        return List.of(ComunidadeAcoes.ok("arenas.revisao." + decisao, d.nome, d.versao));
    }

    /** Leva a decisão ao autor: online ouve no ato, e quem saiu ouve no login. */
    static void notificar(MinecraftServer servidor, ComunidadeModelos.Resultado r) {
        // Nothing happens without a notice or a known author. An author not found online, or with
        // no server, gets the notice stored for the next login.
        if (r.aviso() == null || r.autor() == null) return;
        ServerPlayer autor = servidor == null ? null : servidor.m_6846_().m_11259_(r.autor());
        if (autor == null) {
            EnviosArquivo.avisar(r.autor(), r.aviso());
            return;
        }
        mostrar(autor, r.aviso());
        atualizarAutor(autor);
    }

    static void mostrar(ServerPlayer p, EnviosArquivo.Aviso aviso) {
        // Rejections and unpublishing are shown in gold, other decisions in green. The name and
        // note go to the main message in both cases, and for the green kinds a non-blank note also
        // gets its own gray line.
        boolean comMotivo = "rejeitada".equals(aviso.decisao) || "versao_rejeitada".equals(aviso.decisao)
                || "despublicada".equals(aviso.decisao);
        p.m_213846_(Component.m_237110_("arenas.comunidade.aviso." + aviso.decisao, aviso.nome, aviso.recado)
                .m_130940_(comMotivo ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        if (!comMotivo && !aviso.recado.isBlank()) {
            p.m_213846_(Component.m_237110_("arenas.comunidade.aviso.recado", aviso.recado)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** No login: os avisos guardados e, para a staff, o tamanho da fila. */
    private static void avisosDoLogin(ServerPlayer p) {
        // Stored notices are taken, so each is shown once; the queue reminder goes only to
        // reviewers and only when the queue is not empty.
        for (EnviosArquivo.Aviso aviso : EnviosArquivo.tirarAvisos(p.m_20148_())) mostrar(p, aviso);
        if (ArenasComunidadeConfig.get().revisao().avisarStaffOnline() && revisor(p)) {
            int n = ComunidadeModelos.fila();
            if (n > 0) p.m_213846_(clicavel(Component.m_237110_("arenas.comunidade.staff.fila", n)));
        }
    }

    /** Para a staff que está online agora; a que entrar depois vê pela fila. */
    static void avisarStaff(MinecraftServer servidor, ModeloDados d, boolean revisao) {
        // Reviewers who join later see the queue count at login through avisosDoLogin.
        if (servidor == null || !ArenasComunidadeConfig.get().revisao().avisarStaffOnline()) return;
        Component m = clicavel(Component.m_237110_(revisao ? "arenas.comunidade.staff.versao" : "arenas.comunidade.staff.nova",
                d.nome, d.autor));
        for (ServerPlayer p : servidor.m_6846_().m_11314_()) {
            if (revisor(p)) p.m_213846_(m);
        }
    }

    private static MutableComponent clicavel(MutableComponent c) {
        // Aqua text that runs the review command when clicked, so a reviewer can open the queue
        // from chat.
        return c.m_130940_(ChatFormatting.AQUA).m_130938_(st -> st
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/arenas revisao")));
    }

    /** Acompanha a troca de nome do autor nas arenas da comunidade. */
    private static void atualizarNomeDoAutor(ServerPlayer p) {
        // Scans every stored model on each login and rewrites the author name only on community
        // arenas whose stored UUID matches and whose name differs.
        String u = p.m_20148_().toString();
        String nome = p.m_36316_().getName();
        for (ModeloDados d : ModelosRepositorio.todos()) {
            if ("comunidade".equals(d.tipo) && u.equals(d.autorUuid) && !nome.equals(d.autor)) {
                ModelosRepositorio.alterar(d.id, x -> x.autor = nome);
            }
        }
    }

    // ::: "Visto": a versão que a staff já olhou

    private static void marcarVisto(UUID staff, String id) {
        // Stores the entry's current queue time, taken from the pending revision when one exists;
        // ids not in the queue are ignored.
        ModeloDados d = itemDaFila(id);
        if (d != null) VISTO.computeIfAbsent(staff, k -> new HashMap<>()).put(id, ComunidadeModelos.quando(d));
    }

    /**
     * A decisão é recusada se a entrada da fila mudou desde que a staff a viu. Sem registro
     * de visto, só passa quando {@code exigir} é falso.
     */
    private static boolean visto(UUID staff, String id, boolean exigir) {
        // An id not in the queue passes here, and the decision is left to ComunidadeModelos. If a
        // reviewer saw an entry at 1000 and the author's resubmission moves quando to 5000, the
        // comparison fails and the decision is refused.
        ModeloDados d = itemDaFila(id);
        if (d == null) return true;
        Map<String, Long> m = VISTO.get(staff);
        Long v = m == null ? null : m.get(id);
        if (v == null) return !exigir;
        return v == ComunidadeModelos.quando(d);
    }

    /** A revisão pendente do id, ou o próprio modelo se ele ainda está pendente. */
    private static ModeloDados itemDaFila(String id) {
        if (id == null) return null;
        // A pending new version comes first; otherwise the model itself counts only while its
        // status is "pendente".
        ModeloDados r = ModelosRepositorio.revisao(id);
        if (r != null) return r;
        ModeloDados d = ModelosRepositorio.dados(id);
        return d != null && "pendente".equals(d.status) ? d : null;
    }

    /** Leva quem clicou ao lugar de onde a arena foi capturada, no centro e acima da obra. */
    static List<MensagemVista> irOrigem(ServerPlayer p, String id) {
        // Prefers the pending revision and falls back to the stored model.
        ModeloDados d = id == null ? null : ModelosRepositorio.revisao(id);
        if (d == null) d = id == null ? null : ModelosRepositorio.dados(id);
        if (d == null) return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.nao_encontrada"));
        ModeloDados.Origem origem = d.origemMundo;
        ResourceLocation dim = origem == null ? null : ResourceLocation.m_135820_(origem.dim);
        ServerLevel nivel = dim == null ? null : p.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dim));
        // Refused when there is no saved origin or its dimension is not loaded on this server.
        if (nivel == null) return List.of(ComunidadeAcoes.erro("arenas.comunidade.recusa.sem_origem"));
        // Quem está numa reserva sai dela antes.
        ReservaImpl r = ArenasServico.ondeEsta(p.m_20148_());
        if (r != null) r.sair(p);
        // Centres on the footprint, with sizes below 1 counted as 1. An origin (100, 64, 200) with
        // size 21 x 15 x 9 gives x 110 and z 204, and y becomes the higher of 79 (the top of the
        // build) and the terrain surface there.
        int cx = origem.x + Math.max(1, d.tamX()) / 2;
        int cz = origem.z + Math.max(1, d.tamZ()) / 2;
        int y = Math.max(origem.y + d.tamY(), nivel.m_6924_(Heightmap.Types.MOTION_BLOCKING, cx, cz));
        // Lands on the block centre just above y, keeping the yaw and setting the pitch to 30
        // degrees to look down at the build.
        p.m_8999_(nivel, cx + 0.5, y + 0.1, cz + 0.5, p.m_146908_(), 30f);
        return List.of(ComunidadeAcoes.ok("arenas.revisao.origem", d.nome, cx, y, cz));
    }

    // ::: Apresentação

    public static MutableComponent texto(MensagemVista m) {
        // Errors are red, validation keys and author warning keys are gold, and everything else is
        // green; the arguments become translation arguments in order.
        ChatFormatting cor = m.erro() ? ChatFormatting.RED
                : m.chave().startsWith("arenas.valida.") || m.chave().startsWith("arenas.minha.aviso")
                ? ChatFormatting.GOLD : ChatFormatting.GREEN;
        return Component.m_237110_(m.chave(), m.args().toArray()).m_130940_(cor);
    }

    public static List<MensagemVista> sairDoTeste(ServerPlayer p) {
        // Ends the player's arena test and returns its messages.
        return TestesArenas.sair(p);
    }

    public static boolean emTeste(UUID jogador) {
        // Asks TestesArenas whether the player is in a test right now.
        return TestesArenas.emTeste(jogador);
    }
}
