/*
 * Server-side arena coordination: it books arena slots for models, tracks which players fight in
 * or watch each booking, and tears bookings down again. Bookings live in the static maps below;
 * reservarDados fills them, and liberar is the single full release path that empties them and
 * hands the slot back to VagasServico. Forge events drive everything else: server start and stop
 * reset all state, each server tick polices ready bookings and delayed recoveries, and login,
 * logout, dimension change, travel and death keep the membership maps consistent. A player who
 * logs in is queued in RECUPERAR and only handled two ticks later by recuperar.
 */
package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.api.linhagem.ChampionsLinhagemApi;
import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ArenaSuporte;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.arenas.api.SaidaMotivo;
import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.comum.ArenasNomes;
import com.dragonminez.champions.arenas.comum.ArenasValidacao;
import com.dragonminez.champions.arenas.comum.ComunidadeRegras;
import com.dragonminez.champions.arenas.comum.EscolhaVaga;
import com.dragonminez.champions.arenas.comum.MembrosReserva;
import com.dragonminez.champions.arenas.comum.ModeloDados;
import com.dragonminez.champions.arenas.comum.ReservaFase;
import com.dragonminez.champions.arenas.servidor.comunidade.ArenasComunidadeServico;
import com.dragonminez.champions.arenas.servidor.edicao.ArenasCenarioComandos;
import com.dragonminez.champions.arenas.servidor.edicao.ArenasComandos;
import com.dragonminez.champions.arenas.servidor.edicao.RascunhosServico;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsNonlethalDamage;
import com.dragonminez.champions.instance.ChampionsInstanceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Fachada servidora das arenas: reservas, ciclo de vida, guarda da dimensão e vida do jogador. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ArenasServico {

    /**
     * Static-only facade; never instantiated.
     */
    private ArenasServico() {}

    /**
     * Every live booking by its 8-hex-digit id; insertion order is kept, so tick and shutdown walk
     * bookings in the order they were made.
     */
    static final Map<String, ReservaImpl> RESERVAS = new LinkedHashMap<>();
    /**
     * Fighter to booking. Removals use remove(id, r) so a player already mapped to another booking
     * is left alone.
     */
    static final Map<UUID, ReservaImpl> MEMBRO_DE = new HashMap<>();
    /**
     * Observer to booking, kept apart from fighters so observers get containment but no fighter
     * callbacks.
     */
    static final Map<UUID, ReservaImpl> OBSERVA = new HashMap<>();
    /**
     * Ids of bookings marked as tests; guarda releases them once ready and empty, and drops ids
     * whose booking is gone.
     */
    static final Set<String> TESTES = new HashSet<>();
    /** Jogadores que entraram e aguardam alguns tiques antes da recuperação. */
    private static final Map<UUID, Integer> RECUPERAR = new HashMap<>();

    /** Snapshot leve de todos os modelos cadastrados. */
    public static List<ModeloResumo> modelos() {
        // Builds a fresh list on each call, one summary per repository entry.
        List<ModeloResumo> saida = new ArrayList<>();
        for (ModeloDados dados : ModelosRepositorio.todos()) {
            saida.add(ModelosRepositorio.resumo(dados));
        }
        return saida;
    }

    /** Resumo de um modelo pelo id; vazio se não existe. */
    public static Optional<ModeloResumo> modelo(String id) {
        // Ids are trimmed and lowercased before lookup, so " Torre " finds "torre"; a null id
        // gives empty without touching the repository.
        ModeloDados dados = id == null ? null : ModelosRepositorio.dados(id.trim().toLowerCase(Locale.ROOT));
        return dados == null ? Optional.empty() : Optional.of(ModelosRepositorio.resumo(dados));
    }

    /** Reserva o modelo pelo id; vazio se não existe, não é usável ou não há vaga. */
    public static Optional<ArenaReserva> reservar(MinecraftServer servidor, String modeloId, ArenaOpcoes opcoes, ArenaOuvinte ouvinte) {
        // The public entry refuses models whose status is not usable.
        return reservar(servidor, modeloId, opcoes, ouvinte, false);
    }

    /**
     * Reserva o modelo pelo id. Com {@code aceitarEmTeste}, aceita também um modelo cujo status
     * ainda não é usável.
     */
    public static Optional<ArenaReserva> reservar(MinecraftServer servidor, String modeloId, ArenaOpcoes opcoes,
                                                   ArenaOuvinte ouvinte, boolean aceitarEmTeste) {
        // Same normalisation as modelo(); the status check is skipped only when aceitarEmTeste is
        // true.
        if (modeloId == null) return Optional.empty();
        ModeloDados dados = ModelosRepositorio.dados(modeloId.trim().toLowerCase(Locale.ROOT));
        if (dados == null || (!aceitarEmTeste && !ArenasIds.usavel(dados.status))) return Optional.empty();
        return reservarDados(servidor, dados, false, opcoes, ouvinte);
    }

    /** Reserva a revisão do modelo -- a edição em curso, ainda não publicada. */
    public static Optional<ArenaReserva> reservarRevisao(MinecraftServer servidor, String modeloId, ArenaOpcoes opcoes, ArenaOuvinte ouvinte) {
        // Looks up the unpublished revision instead of the published data, and passes revisao=true
        // so the revision structure is loaded.
        ModeloDados dados = modeloId == null ? null : ModelosRepositorio.revisao(modeloId.trim().toLowerCase(Locale.ROOT));
        return dados == null ? Optional.empty() : reservarDados(servidor, dados, true, opcoes, ouvinte);
    }

    /** Validações e montagem da reserva, compartilhadas entre reservar e reservarRevisao. */
    private static Optional<ArenaReserva> reservarDados(MinecraftServer servidor, ModeloDados dados, boolean revisao,
                                                         ArenaOpcoes opcoes, ArenaOuvinte ouvinte) {
        // Every failure below returns empty instead of throwing, so callers only need to check the
        // Optional.
        if (servidor == null || !servidor.m_18695_() || dados == null) return Optional.empty();
        ArenasConfig.Geral geral = ArenasConfig.get();
        if (!geral.ativo || ArenasArquivos.raiz() == null) return Optional.empty();
        ServerLevel nivel = servidor.m_129880_(ChampionsArenasApi.DIMENSAO);
        if (nivel == null) return Optional.empty();
        // A low-priority request is refused when ComunidadeRegras judges the free slots too few
        // against the configured number held back for priority bookings.
        if (opcoes != null && opcoes.prioridadeBaixa()
                && !ComunidadeRegras.aceitaBaixa(VagasServico.livres(), geral.vagasReservadasPrioridade)) {
            return Optional.empty();
        }
        // The slot is picked by the model hash; the choice also records whether a stored copy can
        // be reused or the slot needs clearing, which only feeds the debug log.
        EscolhaVaga.Escolha esc = VagasServico.escolher(dados.hash);
        if (!esc.achou()) return Optional.empty();
        // Options are normalised only after a slot is found, so a refused request never builds
        // them.
        ArenaOpcoes opt = normalizar(opcoes, geral);
        VagasServico.Vaga vaga = VagasServico.vaga(esc.indice());
        /* modelos em uso, incluindo o desta reserva */
        Set<String> reservado = emUso();
        // The set also includes this model, so the structure load sees it as in use alongside
        // every live booking.
        reservado.add(dados.id);
        // The structure load is asynchronous; the booking keeps the future and is not ready until
        // it completes.
        CompletableFuture pronta = revisao
                ? ModelosRepositorio.estruturaRevisao(dados.id, reservado)
                : ModelosRepositorio.estrutura(dados.id, reservado);
        // The booking is stored in RESERVAS before the slot is locked, so the id is already taken
        // when VagasServico receives the booking.
        ReservaImpl reserva = new ReservaImpl(novoId(), dados.copia(), vaga, nivel, opt, ouvinte, pronta);
        RESERVAS.put(reserva.id, reserva);
        // The footprint is computed from the slot index and the model size so only the area this
        // model occupies is locked.
        VagasServico.prender(nivel, vaga, reserva,
                ArenasGrade.pegada(vaga.indice, dados.tamX(), dados.tamY(), dados.tamZ()));
        if (geral.depurar) {
            ArenasArquivos.LOG.info("[Arenas] reserva {} ({}) do modelo {} na vaga {} ({})",
                    reserva.id, opt.dono(), dados.id, vaga.indice,
                    esc.reaproveitar() ? "cópia guardada" : esc.limpar() ? "limpar e colar" : "colar");
        }
        return Optional.of(reserva);
    }

    /** Garante um dono e limita a reconexão e a proteção pós-KO. */
    private static ArenaOpcoes normalizar(ArenaOpcoes opcoes, ArenasConfig.Geral geral) {
        // A null options object falls back to fight defaults with owner "desconhecido", skipping
        // the clamps.
        if (opcoes == null) return ArenaOpcoes.luta("desconhecido");
        // Reconnection is clamped to 0..reconexaoMaximaMs: with a maximum of 30000, a request of
        // 90000 becomes 30000 and -5 becomes 0.
        long reconexao = Math.max(0L, Math.min(geral.reconexaoMaximaMs, opcoes.reconexaoMs()));
        // Post-KO protection is held to 0..60000 ms the same way.
        int protecao = Math.max(0, Math.min(60000, opcoes.protecaoPosKoMs()));
        String dono = opcoes.dono() == null ? "desconhecido" : opcoes.dono();
        return new ArenaOpcoes(dono, opcoes.koSemMorte(), protecao, opcoes.pvp(), opcoes.conter(), reconexao,
                opcoes.passivasRaciais(), opcoes.prioridadeBaixa());
    }

    /** Id curto e único de reserva. */
    private static String novoId() {
        String id;
        do {
            // %08x prints the int as unsigned hex, so even negative values give exactly 8
            // characters; the loop draws again on a collision with a live id.
            id = String.format("%08x", ThreadLocalRandom.current().nextInt());
        } while (RESERVAS.containsKey(id));
        return id;
    }

    /** Ids dos modelos com reserva viva agora. */
    static Set<String> emUso() {
        // Built fresh on each call, so callers may add to it; reservarDados adds its own model id.
        Set<String> saida = new HashSet<>();
        for (ReservaImpl reserva : RESERVAS.values()) saida.add(reserva.modeloId());
        return saida;
    }

    public static Optional<ArenaReserva> reserva(String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(RESERVAS.get(id));
    }

    public static Optional<ArenaReserva> reservaDe(UUID jogador) {
        return jogador == null ? Optional.empty() : Optional.ofNullable(MEMBRO_DE.get(jogador));
    }

    /** Se o jogador assiste a uma reserva. */
    public static boolean observando(UUID jogador) {
        // The isEmpty check is a shortcut for the common case of no observers at all.
        return jogador != null && !OBSERVA.isEmpty() && OBSERVA.containsKey(jogador);
    }

    /** Cópia das reservas ativas. */
    public static List<ReservaImpl> reservas() {
        return new ArrayList<>(RESERVAS.values());
    }

    /** Marca a reserva como teste: a guarda a libera assim que fica vazia. */
    public static void marcarTeste(String id) {
        // Unknown or null ids are ignored, so only live bookings can be marked.
        if (id != null && RESERVAS.containsKey(id)) TESTES.add(id);
    }

    /** Reserva onde o jogador está (lutador ou observador), ou null. */
    public static ReservaImpl ondeEsta(UUID jogador) {
        // Fighter membership is checked first, so a player present in both maps resolves to the
        // booking they fight in.
        ReservaImpl r = MEMBRO_DE.get(jogador);
        return r != null ? r : OBSERVA.get(jogador);
    }

    public static int vagasLivres() {
        return VagasServico.livres();
    }

    /** Capacidades do modelo; vazio se o modelo não existe. */
    public static Optional<ArenaSuporte> suporte(String modeloId) {
        // Same id normalisation as modelo(); the spectator count is how many marker names
        // ArenasNomes recognises as spectator spots.
        ModeloDados dados = modeloId == null ? null : ModelosRepositorio.dados(modeloId.trim().toLowerCase(Locale.ROOT));
        if (dados == null) return Optional.empty();
        // Set.copyOf gives an unmodifiable set, so callers cannot change the model's format list
        // through the result.
        return Optional.of(new ArenaSuporte(dados.id, Set.copyOf(dados.formatos),
                ArenasValidacao.formatosSuportados(dados), dados.vagasFfa(),
                !dados.piso.isEmpty(), ArenasNomes.espectadores(dados.marcadores.keySet()).size()));
    }

    // ==================== Ciclo de vida ====================

    /**
     * Libera a reserva de ponta a ponta: devolve membros e observadores, restaura a vaga,
     * destrói a instância e solta a vaga. Roda uma só vez por reserva.
     */
    static void liberar(ReservaImpl r) {
        // The liberando flag is set before any work, so a listener or nested call that asks to
        // release the same booking mid-release returns at once.
        if (r == null || r.fase == ReservaFase.LIBERADA || r.liberando) return;
        r.liberando = true;
        MinecraftServer servidor = r.nivel.m_7654_();
        try {
            // esvaziar hands back every member id, fighters and observers alike; each one is then
            // unmapped only if still mapped to this booking.
            for (UUID id : r.membros.esvaziar()) {
                // remove(id, r) returns true only when the player was a fighter of this booking,
                // and only those get an aoSair callback.
                boolean lutador = MEMBRO_DE.remove(id, r);
                OBSERVA.remove(id, r);
                ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
                // Offline players are only unmapped here; their stored return point is handled by
                // recuperar when they log back in.
                if (jogador == null) continue;
                // Players inside the arena level are sent back; players elsewhere only have their
                // pending return cleared.
                if (jogador.m_9236_() == r.nivel) {
                    ArenasRetorno.devolver(jogador);
                } else {
                    ArenasRetorno.limpar(jogador);
                }
                if (lutador) {
                    r.ouvir(o -> o.aoSair(r, jogador, SaidaMotivo.LIBERADA));
                }
            }
        } finally {
            // Runs in finally so slot, instance and maps are cleaned up even if returning a player
            // throws.
            r.fase = ReservaFase.LIBERADA;
            r.limparEquipes();
            /* restaura os blocos desmoronados ou, se a vaga estava intacta, volta a marcá-la assim */
            if (!r.desmoronados.isEmpty()) {
                VagasServico.restaurar(r.vaga, r.desmoronados, r.vagaEraIntacta);
            } else if (r.sujouVaga && r.vagaEraIntacta) {
                r.vaga.intacta = true;
            }
            // Each external cleanup is guarded on its own, so one failing call does not skip the
            // slot release and map removal after it.
            try {
                ChampionsInstanceService.destroy(servidor, r.instancia);
            } catch (RuntimeException ignorado) {
                /* falha ao destruir a instância não impede o resto da liberação */
            }
            // Racial passives were switched off for this instance when the booking disabled them,
            // so they are switched back on before the instance goes away.
            if (!r.opcoes.passivasRaciais()) {
                try {
                    ChampionsLinhagemApi.setEnabledForInstance(r.instancia, true);
                } catch (RuntimeException | LinkageError ignorado) {
                    /* no-op quando a linhagem não está instalada ou a API ainda não existe */
                }
            }
            ArenasCenario.aoLiberar(r);
            // The slot is freed and the booking dropped from RESERVAS and TESTES before aoLiberar
            // fires, so listeners already see it as gone.
            VagasServico.soltar(r.nivel, r.vaga);
            RESERVAS.remove(r.id);
            TESTES.remove(r.id);
            r.ouvir(o -> o.aoLiberar(r));
            if (ArenasConfig.get().depurar) {
                ArenasArquivos.LOG.info("[Arenas] reserva {} liberada", r.id);
            }
        }
    }

    // ==================== Ciclo do mundo ====================

    /** Ao subir o servidor: zera o estado e carrega configurações, modelos, vagas, rascunhos e a comunidade. */
    @SubscribeEvent
    public static void iniciou(ServerStartedEvent evento) {
        MinecraftServer servidor = evento.getServer();
        // All static maps and KO and team state are cleared first, so nothing from a previous
        // server run in the same process survives.
        RESERVAS.clear();
        MEMBRO_DE.clear();
        OBSERVA.clear();
        TESTES.clear();
        RECUPERAR.clear();
        ArenasKo.limpar();
        ArenasEquipes.zerar();
        ArenasArquivos.iniciar(servidor);
        // Errors and warnings from both config files are logged but do not stop the start; loading
        // goes on with whatever the config classes hold.
        String err = ArenasConfig.carregar();
        if (!err.isEmpty()) ArenasArquivos.LOG.warn("[Arenas] config/dragonminez/arenas/geral.json: {}", err);
        for (String aviso : ArenasConfig.avisos()) ArenasArquivos.LOG.info("[Arenas] {}", aviso);
        String errCom = ArenasComunidadeConfig.carregar();
        if (!errCom.isEmpty()) ArenasArquivos.LOG.warn("[Arenas] config/dragonminez/arenas/comunidade.json: {}", errCom);
        for (String aviso : ArenasComunidadeConfig.avisos()) ArenasArquivos.LOG.warn("[Arenas] comunidade.json: {}", aviso);
        ArenasLixeira.agendar();
        // The model repository is cleared before loading, and each model that fails to load is
        // logged and skipped.
        ModelosRepositorio.limpar();
        for (String aviso : ModelosRepositorio.carregarTudo()) ArenasArquivos.LOG.warn("[Arenas] modelo ignorado: {}", aviso);
        VagasServico.limpar();
        VagasServico.carregar();
        RascunhosServico.carregar();
        ArenasComunidadeServico.iniciar(servidor);
        // A missing arena dimension is only logged; reservarDados and tique then find no level and
        // do nothing.
        if (servidor.m_129880_(ChampionsArenasApi.DIMENSAO) == null) {
            ArenasArquivos.LOG.error("[Arenas] a dimensão {} não existe neste servidor (datapack do mod?)",
                    ChampionsArenasApi.DIMENSAO_ID);
        }
    }

    /** Derruba todas as reservas e fecha os arquivos. */
    @SubscribeEvent
    public static void parando(ServerStoppingEvent evento) {
        ServerLevel nivel = evento.getServer().m_129880_(ChampionsArenasApi.DIMENSAO);
        // Shutdown does not go through liberar: players are not returned and slots are not
        // restored one by one; each booking is only marked released and its instance destroyed.
        for (ReservaImpl r : new ArrayList<>(RESERVAS.values())) {
            r.fase = ReservaFase.LIBERADA;
            try {
                ChampionsInstanceService.destroy(evento.getServer(), r.instancia);
            } catch (RuntimeException ignorado) {
                /* falha ao destruir a instância não impede o resto da parada */
            }
            if (!r.opcoes.passivasRaciais()) {
                try {
                    ChampionsLinhagemApi.setEnabledForInstance(r.instancia, true);
                } catch (RuntimeException | LinkageError ignorado) {
                    /* no-op quando a linhagem não está instalada ou a API ainda não existe */
                }
            }
        }
        // The maps are cleared only after the loop, which walks a copy of the values.
        RESERVAS.clear();
        MEMBRO_DE.clear();
        OBSERVA.clear();
        TESTES.clear();
        RECUPERAR.clear();
        ArenasKo.limpar();
        ArenasEquipes.zerar();
        // The slot service gets the level even when it is null, after every booking has been
        // dropped.
        VagasServico.parar(nivel);
        RascunhosServico.parar();
        ArenasComunidadeServico.parar();
        ArenasArquivos.esvaziar(5000L);
    }

    // ==================== Tique e guarda ====================

    /** Registra os comandos das arenas e do cenário. */
    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent evento) {
        ArenasComandos.registrar(evento.getDispatcher(), evento.getBuildContext());
        ArenasCenarioComandos.registrar(evento.getDispatcher());
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        // Work runs once per server tick, at the END phase only.
        if (evento.phase != TickEvent.Phase.END) return;
        MinecraftServer servidor = evento.getServer();
        ServerLevel nivel = servidor.m_129880_(ChampionsArenasApi.DIMENSAO);
        if (nivel == null) return;

        VagasServico.tick(nivel);
        ArenasKo.tick(servidor);
        ArenasPlateiaInvisivel.tick(servidor);
        long agora = System.currentTimeMillis();

        if (!RESERVAS.isEmpty()) {
            // Iterates a copy, because liberar, which the checks below may trigger, removes from
            // RESERVAS.
            for (ReservaImpl r : new ArrayList<>(RESERVAS.values())) {
                // Bookings still loading or already released are skipped.
                if (r.fase != ReservaFase.PRONTA) continue;
                /* membros cuja janela de reconexão expirou */
                for (UUID orfao : r.membros.expirar(agora)) {
                    MEMBRO_DE.remove(orfao, r);
                    r.desligar(orfao);
                }
                // Only ACTIVE members who are online and inside the arena level are watched.
                for (MembrosReserva.Membro m : r.membros.todos()) {
                    if (m.estado() != MembrosReserva.Estado.ATIVO) continue;
                    ServerPlayer jogador = servidor.m_6846_().m_11259_(m.id);
                    if (jogador == null || jogador.m_9236_() != nivel) continue;
                    ArenasKo.vigiar(r, m, jogador, agora);
                    // KO handling or containment can end the booking; the loop stops as soon as
                    // the phase leaves PRONTA so no more members are handled for a finished
                    // booking.
                    if (r.fase != ReservaFase.PRONTA) break;
                    // Containment is re-checked against ativo because vigiar may have changed the
                    // member's state.
                    if (r.opcoes.conter() && r.membros.ativo(m.id)) {
                        r.conter(jogador, m, agora, false);
                    }
                    if (r.fase != ReservaFase.PRONTA) break;
                }
                if (r.fase != ReservaFase.PRONTA) continue;
                if (r.temObra()) {
                    try {
                        // The deadline is half the configured budget per tick: a budget of 4 ms
                        // puts the deadline 2,000,000 ns, which is 2 ms, ahead.
                        long prazo = System.nanoTime() + (long) (ArenasConfig.get().orcamentoMsPorTick * 500_000.0);
                        // A failure is logged and the booking stays up; the next tick tries again.
                        r.andarObra(prazo);
                    } catch (RuntimeException ex) {
                        ArenasArquivos.LOG.error("[Arenas] pilar da reserva {} falhou", r.id, ex);
                    }
                }
                // Observers in the arena level are contained too, with no member record and the
                // observer flag set.
                for (UUID id : r.membros.observadores()) {
                    ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
                    if (jogador != null && jogador.m_9236_() == nivel) {
                        r.conter(jogador, null, agora, true);
                    }
                }
                // The network check runs on ticks whose count is a multiple of 5, once every 5
                // ticks per ready booking.
                if ((servidor.m_129921_() % 5) == 0) {
                    try {
                        ArenasRede.vigiar(r, nivel);
                    } catch (RuntimeException ex) {
                        ArenasArquivos.LOG.warn("[Arenas] rede da reserva {}: {}", r.id, ex.toString());
                    }
                }
            }
        }

        /* quem entrou espera alguns tiques antes de ser recuperado */
        if (!RECUPERAR.isEmpty()) {
            // merge counts down per tick: a login stores 2, the first tick leaves 1 and skips, the
            // second reaches 0, removes the entry and recovers the player.
            for (UUID id : new ArrayList<>(RECUPERAR.keySet())) {
                if (RECUPERAR.merge(id, -1, Integer::sum) > 0) continue;
                RECUPERAR.remove(id);
                ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
                // A player who went offline before the countdown ended is simply dropped from the
                // queue.
                if (jogador == null) continue;
                try {
                    recuperar(jogador);
                } catch (RuntimeException ex) {
                    ArenasArquivos.LOG.error("[Arenas] volta de {} falhou", jogador.m_36316_().getName(), ex);
                }
            }
        }

        // The guard sweep runs every guardaACadaTicks ticks.
        if ((servidor.m_129921_() % ArenasConfig.get().guardaACadaTicks) == 0) {
            guarda(nivel);
        }

        // Community work runs once every 20 ticks, on ticks whose count leaves remainder 7.
        if ((servidor.m_129921_() % 20) == 7) {
            try {
                ArenasComunidadeServico.tique(servidor, agora);
            } catch (RuntimeException ex) {
                ArenasArquivos.LOG.error("[Arenas] comunidade: tique falhou", ex);
            }
        }
    }

    /** Libera playtests vazios e devolve quem está na dimensão sem reserva. */
    private static void guarda(ServerLevel nivel) {
        if (!TESTES.isEmpty()) {
            for (String id : new ArrayList<>(TESTES)) {
                ReservaImpl r = RESERVAS.get(id);
                // Stale test ids are pruned; a live test booking is released only once ready and
                // with no members and no observers left.
                if (r == null) {
                    TESTES.remove(id);
                } else if (r.pronta() && r.membros.vazia() && r.membros.observadores().isEmpty()) {
                    liberar(r);
                }
            }
        }
        // The player sweep copies the level's player list because returning a player takes them
        // out of it.
        if (nivel.m_6907_().isEmpty()) return;
        for (ServerPlayer jogador : new ArrayList<>(nivel.m_6907_())) {
            UUID id = jogador.m_20148_();
            // Fighters, observers, players waiting for recovery and players free of the protection
            // are never expelled here.
            if (MEMBRO_DE.containsKey(id) || OBSERVA.containsKey(id) || RECUPERAR.containsKey(id)) continue;
            if (ArenasProtecao.livre(jogador)) continue;
            /* a luta de chefe pode acolher o jogador na arena antes da expulsão */
            int boss = 0;
            try {
                // The boss-fight result decides the outcome: 1 keeps the player in the arena, and
                // any other value goes on to the return below.
                boss = BossFightService.acolherNaArena(jogador);
            } catch (RuntimeException | LinkageError ignorado) {
                /* a guarda segue viva mesmo que a API mude */
            }
            if (boss == 1) continue;
            // If the return fails, no message is sent.
            if (!ArenasRetorno.devolver(jogador)) continue;
            // The expulsion notice is sent only when the boss-fight call gave 0; other values
            // return the player silently.
            if (boss == 0) {
                jogador.m_5661_(Component.m_237115_("arenas.aviso.expulso"), false);
            }
        }
    }

    // ==================== Vida do jogador ====================

    /** PONTO DE ENTRADA: agenda a recuperação de quem entrou com reserva, na dimensão ou com volta pendente. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) return;
        UUID id = jogador.m_20148_();
        // Recovery is queued for fighters, anyone who logs in inside the arena dimension, and
        // anyone with a stored return point; everyone else is not queued.
        if (MEMBRO_DE.containsKey(id) || jogador.m_9236_().m_46472_() == ChampionsArenasApi.DIMENSAO
                || ArenasRetorno.tem(jogador)) {
            // The two-tick delay is counted down in tique before recuperar runs.
            RECUPERAR.put(id, 2);
        }
        RascunhosServico.aoEntrar(jogador);
        ArenasComunidadeServico.aoEntrar(jogador);
    }

    /** PONTO DE ENTRADA: em reserva pronta, guarda a queda e abre a janela de reconexão. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // Runs at HIGHEST priority, ahead of default-priority logout handlers.
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) return;
        UUID id = jogador.m_20148_();
        // A player leaving before the countdown ends is removed from the queue so recuperar never
        // runs for an offline player.
        RECUPERAR.remove(id);
        ArenasComunidadeServico.aoSair(id);
        ReservaImpl de = OBSERVA.get(id);
        // Observers are unlinked at once; a disconnect gives them no reconnection window.
        if (de != null) de.desligar(id);
        ReservaImpl r = MEMBRO_DE.get(id);
        if (r == null) return;
        // Fighters of a booking that is not ready get no reconnection window and are unlinked at
        // once.
        if (r.fase != ReservaFase.PRONTA) {
            r.desligar(id);
            return;
        }
        // The position is stored before desconectar so reconnection can put the player back there.
        r.guardarQueda(id, jogador.m_20182_());
        // When desconectar reports a change, the mapping is dropped only if the member record is
        // gone; a member kept for reconnection stays in MEMBRO_DE so login queues recovery.
        if (r.membros.desconectar(id, System.currentTimeMillis(), r.opcoes.reconexaoMs())) {
            if (r.membros.membro(id) == null) MEMBRO_DE.remove(id, r);
            r.ouvir(o -> o.aoSair(r, jogador, SaidaMotivo.DESCONECTOU));
        }
    }

    // ==================== Recuperação ====================

    /** Recoloca o membro na reserva, ou devolve quem ficou na dimensão sem ela. */
    private static void recuperar(ServerPlayer jogador) {
        UUID id = jogador.m_20148_();
        ReservaImpl r = MEMBRO_DE.get(id);
        if (r != null) {
            // Only a ready booking can put the player back; otherwise the answer is treated as
            // PONTO_DE_RETORNO and the player is unlinked.
            MembrosReserva.Volta volta = r.fase == ReservaFase.PRONTA
                    ? r.membros.reconectar(id, System.currentTimeMillis())
                    : MembrosReserva.Volta.PONTO_DE_RETORNO;
            if (volta == MembrosReserva.Volta.RECOLOCAR) {
                // The player is moved only when in another level or more than 4 away by the
                // compare below, and only if the spot is loaded, so a nearby reconnect keeps its
                // position.
                Vec3 onde = r.ondeRecolocar(id);
                /* só teleporta quem está longe do ponto e se a área está carregada */
                if ((jogador.m_9236_() != r.nivel || jogador.m_20182_().m_82557_(onde) > 4)
                        && r.carregado(onde)) {
                    // In the same level the player keeps their own facing; coming from elsewhere
                    // they get the yaw recorded when they entered.
                    ArenasRetorno.teleportar(jogador, r.nivel, onde,
                            jogador.m_9236_() == r.nivel ? jogador.m_146908_() : r.yawEntrada(id), 0f);
                }
                if (jogador.m_9236_() == r.nivel) {
                    // A return point is written only if none exists, so an earlier one is not
                    // overwritten.
                    if (!ArenasRetorno.tem(jogador)) {
                        ArenasRetorno.escrever(jogador, ArenasRetorno.daqui(jogador, r.id, r.opcoes.koSemMorte()));
                    }
                    r.entrarNaInstancia(jogador, false);
                    /* já caído: o KO conta como reportado */
                    MembrosReserva.Membro copia = r.membros.membro(id);
                    // A player already knocked down on return is marked as reported so the KO
                    // watch does not report it a second time.
                    if (copia != null && ChampionsNonlethalDamage.knockedDown(jogador)) copia.koReportado = true;
                    r.ouvir(o -> o.aoReconectar(r, jogador));
                    return;
                }
                // Reached when the player did not end up in the arena level, for example because
                // the spot was unloaded; this counts as leaving by an outside teleport.
                r.desligar(id);
                r.ouvir(o -> o.aoSair(r, jogador, SaidaMotivo.TELEPORTE_EXTERNO));
            } else {
                r.desligar(id);
            }
        }
        // Runs for everyone who did not return from the RECOLOCAR branch: anyone still in the
        // dimension without observer status or a free pass is sent back.
        if (jogador.m_9236_().m_46472_() == ChampionsArenasApi.DIMENSAO) {
            if (OBSERVA.containsKey(id) || ArenasProtecao.livre(jogador)) return;
            if (ArenasRetorno.devolver(jogador)) {
                jogador.m_5661_(Component.m_237115_("arenas.aviso.devolvido"), false);
            }
        } else if (ArenasRetorno.tem(jogador)) {
            /* fora da dimensão: a volta pendente não é mais necessária */
            ArenasRetorno.limpar(jogador);
        }
    }

    /** PONTO DE ENTRADA: quem sai da dimensão por um teleporte de fora deixa a reserva. */
    @SubscribeEvent
    public static void trocouDimensao(PlayerEvent.PlayerChangedDimensionEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) return;
        // Only leaving the arena dimension for a different one counts; teleports the arenas make
        // themselves are ignored.
        if (evento.getFrom() != ChampionsArenasApi.DIMENSAO || evento.getTo() == ChampionsArenasApi.DIMENSAO) return;
        if (ArenasRetorno.nosso()) return;
        UUID id = jogador.m_20148_();
        ReservaImpl r = MEMBRO_DE.get(id);
        ReservaImpl de = OBSERVA.get(id);
        // The return point is cleared before unlinking, since the player has already left by other
        // means.
        ArenasRetorno.limpar(jogador);
        if (r != null) {
            // Fighters get an aoSair callback; observers are only unlinked.
            r.desligar(id);
            r.ouvir(o -> o.aoSair(r, jogador, SaidaMotivo.TELEPORTE_EXTERNO));
        } else if (de != null) {
            de.desligar(id);
        }
    }

    /** PONTO DE ENTRADA: ninguém entra na dimensão por fora das arenas, exceto quem está livre da proteção. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void viajar(EntityTravelToDimensionEvent evento) {
        if (evento.getDimension() != ChampionsArenasApi.DIMENSAO) return;
        // Players free of the protection may enter; every other entity or player traveling in is
        // cancelled.
        if (ArenasRetorno.nosso()) return; /* teleporte feito pelas próprias arenas */
        if (evento.getEntity() instanceof ServerPlayer jogador && ArenasProtecao.livre(jogador)) return;
        evento.setCanceled(true);
    }

    /** Quem morre sai da reserva ou deixa de observar, e perde a volta pendente. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morreu(LivingDeathEvent evento) {
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) return;
        // With no fighters or observers at all there is nothing to look up.
        if (MEMBRO_DE.isEmpty() && OBSERVA.isEmpty()) return;
        UUID id = jogador.m_20148_();
        ReservaImpl r = MEMBRO_DE.get(id);
        ReservaImpl de = OBSERVA.get(id);
        if (r != null) {
            // Whether the player was an active fighter is read before desligar removes the member;
            // only active fighters get a MORTE callback.
            boolean lutador = r.membros.ativo(id);
            r.desligar(id);
            ArenasRetorno.limpar(jogador);
            if (lutador) r.ouvir(o -> o.aoSair(r, jogador, SaidaMotivo.MORTE));
        } else if (de != null) {
            de.desligar(id);
            ArenasRetorno.limpar(jogador);
        }
    }
}
