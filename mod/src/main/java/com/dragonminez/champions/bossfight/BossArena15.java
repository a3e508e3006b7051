/*
 * Moves a boss encounter whose definition carries an `arena` extras block from the open world into
 * a reserved arena, and tracks it through a per-(quest key, owner) session state machine. The
 * spawn hooks `prender` and `prenderHorda` create a session and discard the open-world entity.
 * `tick` then advances each session through reserving, waiting for readiness, bringing the group
 * in, fighting, and releasing. The end-of-fight hooks `hordaSemInimigo` and `fimDoEncontro` close
 * the fight or open a between-waves window. If the arena cannot be had, the session drops to the
 * MUNDO state and the fight is spawned in the open world instead. `acolher` lets late party
 * members join a running arena, and `limpar` releases every reservation.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.arenas.api.ArenaOpcoes;
import com.dragonminez.champions.arenas.api.ArenaOuvinte;
import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.servidor.ArenasRetorno;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConvidados;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.sagamotor.SagaMotorConfig;
import com.dragonminez.champions.sagamotor.logica.ArenaGrupoRegras;
import com.dragonminez.champions.sagamotor.logica.ArenaMissaoPlano;
import com.dragonminez.champions.sagamotor.logica.ArenaOndasRegras;
import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestFieldSessions;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/// Embrulha o encontro numa arena reservada quando a luta traz o bloco opcional `arena`
/// nos extras. Sem o bloco, o encontro segue no mundo aberto.
final class BossArena15 {

    private static final Logger LOG = LogUtils.getLogger();

    /// chave `questKey|dono` -> sessão.
    private static final Map<String, Sessao> SESSOES = new LinkedHashMap<>();
    /// Anti-spam dos avisos de `acolher`: último aviso por player.
    private static final Map<UUID, Long> AVISADO = new HashMap<>();

    private BossArena15() {
    }

    /**
     * Wall-clock milliseconds. Every timer in this class compares against this value: the 2 s
     * retry gap, the 10 s notice throttle, and the 10 min MUNDO grace.
     */
    private static long agora() {
        return System.currentTimeMillis();
    }

    /// Bloco opcional `arena` do extra - ausente, devolve null.
    private static ArenaMissaoPlano.Regras regras(final BossFightDef def) {
        // Returns null when the definition is null, has no extras, or has an `arena` entry that is
        // missing or is not a JSON object. Any non-null result means the fight is arena-eligible.
        return def != null && def.extras != null && def.extras.has("arena") && def.extras.get("arena").isJsonObject()
                ? ArenaMissaoPlano.Regras.ler(def.extras.getAsJsonObject("arena")) : null;
    }

    /// Devolve true se a entidade foi tirada do mundo aberto porque a luta vai para a arena.
    static boolean prender(final DBSagasEntity chefe,
                              final BossFightDef def,
                              final String chefeKey,
                              final UUID player) {
        // Any runtime failure below is logged, and false is returned, so the fight stays in the
        // open world rather than being lost.
        try {
            if (!SagaMotorConfig.arena()) {
                return false;
            }
            ArenaMissaoPlano.Regras regras = regras(def);
            if (regras == null) {
                return false;
            }
            // Composite session key. Other entry points such as `hordaSemInimigo`,
            // `fimDoEncontro`, `naArena` and `reservaDe` look sessions up with whatever key they
            // are given, so callers must pass this same `questKey|owner` form.
            String chave = chefeKey + "|" + player;
            Sessao s = SESSOES.get(chave);
            // A second spawn that happens inside the reserved level is the arena's own boss. It is
            // kept, returning false, instead of being discarded like the open-world copy.
            if (s != null && s.plano.naArena() && s.reserva != null
                    && chefe.m_9236_() == s.reserva.nivel()) {
                /// Chefe nascido dentro da arena: prende à instância e põe no marcador `chefe`.
                ChampionsInstanceService.bind(chefe, s.reserva.instanciaVisibilidade(), true);
                s.reserva.marcador(regras.chefe()).ifPresent(marc -> {
                    chefe.m_7678_(marc.posicao().f_82479_, marc.posicao().f_82480_,
                            marc.posicao().f_82481_, marc.yaw(), 0F);
                    chefe.m_5616_(marc.yaw());
                });
                // Tells the plan the boss arrived and closes any between-waves window, so a fresh
                // wave is not taken for the end of the fight.
                s.plano.chefeChegou(agora());
                s.entreOndasDesde = -1L;
                return false;
            }
            // The arena was abandoned earlier. Dropping the session lets the next spawn for this
            // key start a fresh attempt.
            if (s != null && s.plano.estado() == ArenaMissaoPlano.Estado.MUNDO) {
                /// Já caiu pro mundo: a luta segue no mundo aberto.
                SESSOES.remove(chave);
                return false;
            }
            // A session exists but is not yet in the arena, or this spawn is in another level. The
            // entity is discarded and true is returned, so the caller does not proceed with it.
            if (s != null) {
                /// Sessão viva: a entidade do mundo aberto some.
                QuestFieldSessions.levadoPelaArena(chefe);
                chefe.m_146870_();
                return true;
            }
            MinecraftServer server = chefe.m_20194_();
            // A session is only created when the owner is online. An offline owner leaves the
            // fight in the open world.
            ServerPlayer jogador = server == null ? null : server.m_6846_().m_11259_(player);
            if (jogador == null) {
                return false;
            }
            // A new plan starts from the current time, and `lerOndas` runs before the session is
            // stored. This means `ondas` is already set when `tick` first sees the session.
            s = new Sessao(chave, chefeKey, player, new ArenaMissaoPlano(regras, agora()));
            lerOndas(s, def);
            SESSOES.put(chave, s);
            jogador.m_5661_(Component.m_237115_("gui.dragonminez.saga_motor.arena.preparando"), true);
            QuestFieldSessions.levadoPelaArena(chefe);
            chefe.m_146870_();
            LOG.info("[DMZ saga_motor] arena {} para {} ({})", regras.modelo(), chefeKey,
                    jogador.m_36316_().getName());
            return true;
        } catch (RuntimeException err) {
            LOG.warn("[DMZ saga_motor] arena: {} (segue no mundo aberto)", err.toString());
            return false;
        }
    }

    /// Variante das hordas: só leva pra arena quando a quest tem ondas ou a luta é prova.
    static boolean prenderHorda(final DBSagasEntity chefe,
                                   final BossFightDef def,
                                   final String chefeKey,
                                   final UUID player) {
        // The arena flag and the rules are checked first. `regras(def)` is evaluated again in the
        // probe below, so both reads parse the same extras.
        try {
            if (!SagaMotorConfig.arena() || regras(def) == null) {
                return false;
            }
            String chave = chefeKey + "|" + player;
            Sessao s = SESSOES.get(chave);
            // A proof fight (`prova`) goes to the arena even when the quest has no waves
            // objective.
            boolean prova = RofLutas.prova(def.extras);
            // A proof fight with a live arena session takes the normal boss path, including marker
            // placement, instead of the wave handling below.
            if (prova && s != null && s.plano.naArena()) {
                return prender(chefe, def, chefeKey, player);
            }
            // A wave spawned inside the arena level stays. Only the first one moves LEVANDO to the
            // arrived state, and every one closes the between-waves window.
            if (s != null && s.plano.naArena() && s.reserva != null
                    && chefe.m_9236_() == s.reserva.nivel()) {
                /// Onda nascida dentro da arena.
                if (s.plano.estado() == ArenaMissaoPlano.Estado.LEVANDO) {
                    s.plano.chefeChegou(agora());
                }
                s.entreOndasDesde = -1L;
                return false;
            }
            if (s == null) {
                // A throwaway probe session with an empty key. It is never stored and exists only
                // so `lerOndas` can report whether the quest has waves. `prender` then builds the
                // real session.
                s = new Sessao("", chefeKey, player, new ArenaMissaoPlano(regras(def), agora()));
                lerOndas(s, def);
                // A horde with no waves objective that is not a proof fight stays in the open
                // world.
                if (!s.ondas && !prova) {
                    return false;
                }
            } else if (s.plano.estado() == ArenaMissaoPlano.Estado.MUNDO) {
                return false;
            }
            // From here the horde follows the same path as a single boss: a new session, a
            // discard, or marker placement.
            return prender(chefe, def, chefeKey, player);
        } catch (RuntimeException err) {
            LOG.warn("[DMZ saga_motor] arena de horda: {} (segue no mundo aberto)", err.toString());
            return false;
        }
    }

    /// A horda ficou sem inimigo: sem ondas encerra a luta; com ondas abre a janela entre ondas.
    static void hordaSemInimigo(final String chefeKey) {
        // The key must be the composite `questKey|owner` form.
        Sessao s = SESSOES.get(chefeKey);
        // A plain horde that is cleared while fighting ends the fight at once.
        if (s != null && !s.ondas && s.plano.estado() == ArenaMissaoPlano.Estado.LUTANDO) {
            s.plano.fimDaLuta(agora());
            return;
        }
        // With waves, the window opens only if it is not already open. Repeated empty signals keep
        // the earliest start time, so the between-waves timeout is not pushed back.
        if (s != null && s.ondas && s.plano.estado() == ArenaMissaoPlano.Estado.LUTANDO
                && s.entreOndasDesde < 0L) {
            s.entreOndasDesde = agora();
        }
    }

    static void fimDoEncontro(final BossEncounter encounter, final String falaMundial) {
        Sessao s = SESSOES.get(encounter.chave);
        if (s == null) {
            return;
        }
        // `seguraEntreOndas` decides whether this encounter end is just a wave ending. In that
        // case the window is restarted at now, and the fight is not finished.
        if (ArenaOndasRegras.seguraEntreOndas(s.ondas, s.plano.estado() == ArenaMissaoPlano.Estado.LUTANDO, falaMundial)) {
            s.entreOndasDesde = agora();
            return;
        }
        // Otherwise the plan moves to its end-of-fight state, and `passo` handles the release.
        s.plano.fimDaLuta(agora());
    }

    /// Marca a sessão como de ondas se o objetivo da luta for `SurviveWavesObjective`.
    private static void lerOndas(final Sessao s, final BossFightDef def) {
        try {
            // The boss key doubles as the quest key here.
            QuestService.ResolvedQuest rq = QuestService.resolveQuest(s.questKey);
            int objetivo = def.missao.objetivo();
            // Out-of-range or negative objective indexes leave `ondas` false, so the session is
            // handled as a single fight.
            if (rq == null || objetivo < 0 || objetivo >= rq.quest().getObjectives().size()) {
                return;
            }
            // Only a `SurviveWavesObjective` enables waves. Its delay in seconds later feeds
            // `esperaChegadaMs` for the arrival timeout.
            if (rq.quest().getObjectives().get(objetivo) instanceof SurviveWavesObjective so) {
                s.ondas = true;
                s.objetivo = objetivo;
                s.atrasoOndaS = so.getWaveDelaySeconds();
            }
        } catch (RuntimeException err) {
            // Failures are only logged at debug level, and the session keeps `ondas` false.
            LOG.debug("[DMZ saga_motor] arena: ondas? {}", err.toString());
        }
    }

    /// True se o objetivo de ondas já foi cumprido (ou a quest não está mais aberta).
    private static boolean ondasFeitas(final ServerPlayer jogador, final Sessao s) {
        // Missing stats count as done, so a player without data cannot hold the between-waves
        // window open.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador).map(data -> {
            PlayerQuestData sq = data.getPlayerQuestData();
            // A quest that was never accepted, or is already completed, also counts as done.
            if (!sq.isQuestAccepted(s.questKey) || sq.isQuestCompleted(s.questKey)) {
                return true;
            }
            QuestService.ResolvedQuest rq = QuestService.resolveQuest(s.questKey);
            // Otherwise the fight is done when progress on the stored objective reaches the
            // required amount. For example, 5 of 5 waves gives true, while 4 of 5 gives false.
            return rq == null || sq.getObjectiveProgress(s.questKey, s.objetivo)
                    >= rq.quest().getObjectiveRequired(sq, s.questKey, s.objetivo);
        }).orElse(true);
    }

    /**
     * True only when the owner's session is in the arena, its reservation is not yet released, and
     * the given player is in the reservation's level. The key must be the composite form.
     */
    static boolean naArena(final String chefeKey, final ServerPlayer jogador) {
        Sessao s = SESSOES.get(chefeKey);
        return s != null && jogador != null && s.plano.naArena()
                && s.reserva != null && !s.reserva.liberada()
                && jogador.m_9236_() == s.reserva.nivel();
    }

    /// Prende a entidade da missão na instância da sala, se ela estiver na arena.
    static void vincular(final DBSagasEntity entidade, final String chefeKey, final UUID player) {
        // Binds only entities that are in the same level as an unreleased arena reservation.
        // Open-world spawns are left untouched.
        Sessao s = SESSOES.get(chefeKey + "|" + player);
        if (s == null || !s.plano.naArena() || s.reserva == null || s.reserva.liberada()
                || entidade.m_9236_() != s.reserva.nivel()) {
            return;
        }
        ChampionsInstanceService.bind(entidade, s.reserva.instanciaVisibilidade(), true);
    }

    static void tick(final MinecraftServer server) {
        // The early return avoids iterator and clock work on every server tick when no arena is
        // active.
        if (SESSOES.isEmpty()) {
            return;
        }
        long agora = agora();
        Iterator<Sessao> it = SESSOES.values().iterator();
        while (it.hasNext()) {
            Sessao s = it.next();
            // An exception in one session does not stop the others. The failed session's
            // reservation is released on a best-effort basis, and the session is removed.
            try {
                if (passo(server, s, agora)) {
                    it.remove();
                }
            } catch (RuntimeException err) {
                LOG.warn("[DMZ saga_motor] arena {}: {}", s.questKey, err.toString());
                if (s.reserva != null) {
                    try {
                        s.reserva.liberar();
                    } catch (RuntimeException ignorado) {
                    }
                }
                it.remove();
            }
        }
    }

    /// Avança uma sessão um tick - true = tirar da lista.
    private static boolean passo(final MinecraftServer server, final Sessao s, final long agora) {
        ArenaMissaoPlano p = s.plano;
        // The owner may be offline. Later checks treat a null player as absent rather than
        // failing.
        ServerPlayer jogador = server.m_6846_().m_11259_(s.dono);

        // Before the group is in the arena, an owner who logs off ends the session. Once `naArena`
        // holds, the session survives, so a reconnect can resume it.
        if (jogador == null && !p.naArena()) {
            if (s.reserva != null) {
                s.reserva.liberar();
            }
            return true;
        }
        switch (p.estado()) {
            case PEDINDO, ESPERANDO -> {
                // `deveTentar` throttles reservation attempts. The reservation is tried only when
                // the plan allows it.
                if (!p.deveTentar(agora)) {
                    return false;
                }
                // The reconnect window is converted from seconds to milliseconds. For example, a
                // `reconexaoS` of 30 becomes 30000. The session itself is passed as the listener,
                // so its callbacks drive `pronta` and `falhou`.
                ArenaOpcoes opcoes = new ArenaOpcoes("missao:" + s.questKey, false, 0, false, true,
                        (long) (p.regras().reconexaoS() * 1000D), true);
                Optional<ArenaReserva> res = SalasApi.reservarArena(
                        server, p.regras().modelo(), opcoes, s);
                if (res.isPresent()) {
                    s.reserva = res.get();
                    p.reservou(agora);
                    // A reservation that is already ready skips the COLANDO wait.
                    if (s.reserva.pronta()) {
                        p.pronta(agora);
                    }
                } else if (p.semVaga(agora) == ArenaMissaoPlano.Estado.MUNDO) {
                    aoMundo(server, s, "arena.sem_vaga");
                }
            }
            case COLANDO -> {
                // Readiness is also polled here, not only through the `aoFicarPronta` callback.
                if (s.reserva != null && s.reserva.pronta()) {
                    p.pronta(agora);
                } else if (p.colagemVenceu(agora)) {
                    if (s.reserva != null) {
                        s.reserva.liberar();
                    }
                    aoMundo(server, s, "arena.falhou");
                }
            }
            case LEVANDO -> {
                // Teleport retries run only after the first `chamar`.
                if (s.chamadas > 0) {
                    repetir(server, s, agora);
                }
                // On the first LEVANDO tick, the group is brought in and the quest targets are
                // spawned. `chamar` sets `chamadas` to 1, so later ticks go to the arrival timeout
                // instead.
                if (s.chamadas == 0) {
                    levar(server, s);
                    chamar(server, s);
                } else if (agora - s.chamouEm > ArenaOndasRegras.esperaChegadaMs(s.ondas, s.atrasoOndaS)) {
                    /// O chefe não chegou a tempo: desiste da arena e volta pro mundo.
                    p.falhou(agora);
                    // The arrival timeout assumes `reserva` is set. It is assigned in PEDINDO or
                    // ESPERANDO before the plan can reach LEVANDO.
                    s.reserva.liberar();
                    aoMundo(server, s, "arena.falhou");
                }
            }
            case LUTANDO -> {
                // Players who failed to teleport keep being retried during the fight.
                repetir(server, s, agora);
                if (s.entreOndasDesde >= 0) {
                    // `vivo` holds whether the waves objective is done, not whether the player is
                    // alive.
                    boolean vivo = jogador != null && ondasFeitas(jogador, s);
                    boolean naCena = jogador != null && s.reserva != null
                            && jogador.m_9236_() == s.reserva.nivel();
                    // `entreOndas` weighs wave completion, owner presence, whether the owner is in
                    // the arena level, and the elapsed window time. Only SAI ends the fight.
                    if (ArenaOndasRegras.entreOndas(vivo, jogador != null, naCena, s.entreOndasDesde, agora)
                            == ArenaOndasRegras.Passo.SAI) {
                        s.entreOndasDesde = -1L;
                        p.fimDaLuta(agora);
                    }
                }
            }
            case SAINDO -> {
                // `deveLiberar` sets the linger time before the arena is released and the session
                // dropped.
                if (p.deveLiberar(agora)) {
                    if (s.reserva != null) {
                        s.reserva.liberar();
                    }
                    return true;
                }
            }
            case LIVRE -> {
                return true;
            }
            // `aoMundo` calls `chamar`, which updates `chamouEm`, so this grace is measured from
            // the fallback spawn. For example, falling back at t gives removal after t + 600000
            // ms.
            case MUNDO -> {
                /// Mantém a sessão por 10 min depois de cair pro mundo.
                return agora - s.chamouEm > 600_000L;
            }
            default -> {
            }
        }
        return false;
    }

    /// Leva o líder e os membros do grupo que podem ir para dentro da arena; avisa quem fica de fora.
    private static void levar(final MinecraftServer server, final Sessao s) {
        // If the leader is offline, nobody is brought in, but the caller still spawns targets.
        ServerPlayer lider = server.m_6846_().m_11259_(s.dono);
        if (lider == null) {
            return;
        }
        // The progression members are the core group. Other party members are only considered when
        // this list is not empty.
        List<ServerPlayer> progressao = PartyManager.getProgressionMembers(lider);
        List<ServerPlayer> grupo = new ArrayList<>(progressao);
        grupo.remove(lider);
        grupo.add(0, lider); /// o líder sempre primeiro.
        List<String> fora = new ArrayList<>();
        if (!progressao.isEmpty()) {
            // Each other party member is judged by world, by being alive and not a spectator, by
            // instance, and by having the quest open. Anyone not marked VAI is told why and listed
            // for the leader.
            for (ServerPlayer vizinho : PartyManager.getAllPartyMembers(lider)) {
                if (vizinho == lider || grupo.contains(vizinho)) {
                    continue;
                }
                ArenaGrupoRegras.Vai vai = ArenaGrupoRegras.quemVai(
                        false,
                        ArenaGrupoRegras.LEVAR_MESMO_MUNDO,
                        vizinho.m_9236_() == lider.m_9236_(),
                        vizinho.m_6084_() && !vizinho.m_5833_(),
                        mesmaInstancia(lider, vizinho),
                        missaoAberta(vizinho, s.questKey));
                if (vai == ArenaGrupoRegras.Vai.VAI) {
                    grupo.add(vizinho);
                } else {
                    ficouDeFora(vizinho, vai);
                    fora.add(vizinho.m_36316_().getName());
                }
            }
        }
        // The slot count comes from the entry markers and is floored at 1. With no markers, one
        // slot is still used.
        int vagas = Math.max(1, s.reserva.marcadores(s.plano.regras().entradas()).size());
        // The plan caps how many of the ordered group enter. Those past the cap get the no-room
        // message below.
        int saoEntrar = s.plano.quantosEntram(grupo.size(), vagas);
        for (int i = 0; i < saoEntrar; i++) {
            ServerPlayer quem = grupo.get(i);
            // A failed teleport for a group member is queued by entry index with 0 attempts. The
            // leader, at index 0, is never queued.
            boolean level = s.reserva.entrar(quem, s.plano.entradaDe(i, vagas));
            if (!level && i != 0) {
                /// Teleporte falhou: tenta de novo em `repetir`.
                s.repetir.put(quem.m_20148_(), new int[]{i, 0});
            }
        }
        // Members beyond the cap are told there is no room and named in the leader's summary.
        for (int i = saoEntrar; i < grupo.size(); i++) {
            grupo.get(i).m_5661_(Component.m_237115_("gui.dragonminez.saga_motor.arena.sem_lugar"), true);
            fora.add(grupo.get(i).m_36316_().getName());
        }
        // The leader gets one yellow chat line that lists every excluded name, comma-separated.
        if (!fora.isEmpty()) {
            lider.m_213846_(Component.m_237110_("dmz.arena_grupo.ficaram", String.join(", ", fora))
                    .m_130940_(ChatFormatting.YELLOW));
            LOG.info("[DMZ saga_motor] arena {} de {}: ficaram de fora {}", s.questKey,
                    lider.m_36316_().getName(), fora);
        }
    }

    /**
     * Players who are guests in `ViaAprendizConvidados` never count as sharing the leader's
     * instance, even when they can interact.
     */
    private static boolean mesmaInstancia(final ServerPlayer lider, final ServerPlayer outro) {
        return ChampionsInstanceService.canInteract(lider, outro)
                && !ViaAprendizConvidados.convidado(outro.m_20148_());
    }

    /// A missão está aceita e ainda não concluída.
    private static boolean missaoAberta(final ServerPlayer jogador, final String chave) {
        // Missing stats mean the quest is not open, so the player stays out.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(data -> data.getPlayerQuestData().isQuestAccepted(chave)
                        && !data.getPlayerQuestData().isQuestCompleted(chave))
                .orElse(false);
    }

    /// A missão está aceita ou já concluída.
    private static boolean missaoOuAjuda(final ServerPlayer jogador, final String chave) {
        // Unlike `missaoAberta`, a player who already completed the quest still qualifies, so
        // helpers can join late.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(d -> d.getPlayerQuestData().isQuestAccepted(chave)
                        || d.getPlayerQuestData().isQuestCompleted(chave))
                .orElse(false);
    }

    /// Avisa quem ficou fora do grupo levado para a arena.
    private static void ficouDeFora(final ServerPlayer jogador,
                                   final ArenaGrupoRegras.Vai porque) {
        // Every exclusion reason except missing quest gets the enter-later hint. For players
        // without the quest, the hint would not help.
        MutableComponent aviso = switch (porque) {
            case FICA_CAIDO -> comDica(Component.m_237115_("dmz.arena_grupo.fora.caido"));
            case FICA_OUTRO_MUNDO -> comDica(Component.m_237115_("dmz.arena_grupo.fora.mundo"));
            case FICA_SEM_MISSAO -> Component.m_237115_("dmz.arena_grupo.fora.missao");
            default -> comDica(Component.m_237115_("dmz.arena_grupo.fora.longe"));
        };
        jogador.m_213846_(aviso.m_130940_(ChatFormatting.YELLOW));
    }

    /// Acrescenta a dica de entrar depois quando isso está ligado.
    private static MutableComponent comDica(final MutableComponent aviso) {
        // When `ENTRAR_DEPOIS` is off, the message is returned unchanged.
        return ArenaGrupoRegras.ENTRAR_DEPOIS
                ? aviso.m_130946_(" ").m_7220_(Component.m_237115_("dmz.arena_grupo.dica_entrar"))
                : aviso;
    }

    /// Tenta de novo, a cada 2s e até 5 vezes, levar quem não conseguiu entrar.
    private static void repetir(final MinecraftServer server, final Sessao s, final long agora) {
        // Retries run at most every 2 s, and only while the reservation is ready and not released.
        if (s.repetir.isEmpty() || agora - s.repetirEm < 2000L || s.reserva == null
                || !s.reserva.pronta() || s.reserva.liberada()) {
            return;
        }
        s.repetirEm = agora;
        // This is the same slot count as `levar`, so a stored entry index maps to the same marker.
        int vagas = Math.max(1, s.reserva.marcadores(s.plano.regras().entradas()).size());
        Iterator<Map.Entry<UUID, int[]>> it = s.repetir.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, int[]> entrada = it.next();
            ServerPlayer quem = server.m_6846_().m_11259_(entrada.getKey());
            // Entries for players who went offline or are already arena members are dropped
            // without another attempt.
            if (quem == null || s.reserva.membros().contains(entrada.getKey())) {
                it.remove();
                continue;
            }
            if (s.reserva.entrar(quem, s.plano.entradaDe(entrada.getValue()[0], vagas))) {
                it.remove();
            } else if (++entrada.getValue()[1] >= 5) {
                it.remove();
                quem.m_213846_(comDica(Component.m_237115_("dmz.arena_grupo.fora.teleporte"))
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    /// Quem chega depois na arena de uma sessão do seu grupo.
    /// Devolve 1 = entrou, 2 = foi avisado, 0 = nenhuma sessão a ver.
    static int acolher(final ServerPlayer jogador) {
        // The result code tells the caller whether the player entered (1), was only notified (2),
        // or had no relevant session (0).
        if (jogador == null || SESSOES.isEmpty()) {
            return 0;
        }
        // Sessions are considered in insertion order. Every branch past the filter returns, so
        // only the first matching session is judged.
        for (Sessao s : SESSOES.values()) {
            if (s.reserva == null || s.reserva.liberada() || jogador.m_9236_() != s.reserva.nivel()
                    || !PartyManager.hasSharedQuestOwner(jogador, s.dono)) {
                continue;
            }
            ArenaMissaoPlano.Estado estado = s.plano.estado();
            // Late entry counts as in play only while the group is arriving or fighting in a ready
            // reservation.
            boolean emJogo = s.reserva.pronta()
                    && (estado == ArenaMissaoPlano.Estado.LUTANDO || estado == ArenaMissaoPlano.Estado.LEVANDO);
            ArenaGrupoRegras.Depois depois = ArenaGrupoRegras.acolherDepois(ArenaGrupoRegras.ENTRAR_DEPOIS,
                    true, missaoOuAjuda(jogador, s.questKey), emJogo, s.reserva.membros().size(),
                    s.plano.regras().vagas());
            if (depois == ArenaGrupoRegras.Depois.ACOLHE) {
                ServerPlayer lider = jogador.m_20194_().m_6846_().m_11259_(s.dono);
                ArenasRetorno.Retorno retorno = lider == null ? null : ArenasRetorno.ler(lider);
                // A late joiner with no return point inherits the leader's, as long as that point
                // lies outside the arena dimension. It is tagged with this reservation's id.
                if (retorno != null && retorno.dimensao() != ChampionsArenasApi.DIMENSAO
                        && !ArenasRetorno.tem(jogador)) {
                    /// Sem ponto de retorno próprio: usa o do líder.
                    ArenasRetorno.escrever(jogador,
                            new ArenasRetorno.Retorno(retorno.dimensao(), retorno.pos(), retorno.yaw(),
                                    retorno.pitch(), s.reserva.id(), retorno.ko()));
                }
                // The next entry index is the current member count. For example, with 2 members
                // already inside, the newcomer uses slot 2 modulo nothing here, since `entradaDe`
                // maps it.
                int vagas = Math.max(1, s.reserva.marcadores(s.plano.regras().entradas()).size());
                // On success, any pending retry and notice throttle for the player are cleared.
                if (s.reserva.entrar(jogador, s.plano.entradaDe(s.reserva.membros().size(), vagas))) {
                    s.repetir.remove(jogador.m_20148_());
                    AVISADO.remove(jogador.m_20148_());
                    jogador.m_213846_(Component.m_237115_("dmz.arena_grupo.entrou")
                            .m_130940_(ChatFormatting.GREEN));
                    if (lider != null && lider != jogador) {
                        lider.m_5661_(Component.m_237110_("dmz.arena_grupo.chegou",
                                jogador.m_36316_().getName()), true);
                    }
                    LOG.info("[DMZ saga_motor] arena {}: {} entrou depois", s.questKey,
                            jogador.m_36316_().getName());
                    return 1;
                }
                // A failed late teleport still counts as handled, returning 2, and the notice is
                // throttled.
                avisarDepois(jogador, "dmz.arena_grupo.depois.falhou");
                return 2;
            }
            // Each refusal reason maps to its own throttled notice. An unrecognized result returns
            // 0, as if no session applied.
            switch (depois) {
                case SEM_MISSAO -> avisarDepois(jogador, "dmz.arena_grupo.depois.missao");
                case CHEIA -> avisarDepois(jogador, "dmz.arena_grupo.depois.cheia");
                case ACABANDO -> avisarDepois(jogador, "dmz.arena_grupo.depois.acabando");
                case DESLIGADO -> avisarDepois(jogador, "dmz.arena_grupo.depois.desligado");
                default -> {
                    return 0;
                }
            }
            return 2;
        }
        return 0;
    }

    /// No máximo um aviso a cada 10s por player.
    private static void avisarDepois(final ServerPlayer jogador, final String chave) {
        // The throttle is per player and shared by every late-entry notice key.
        long agora = agora();
        Long antes = AVISADO.get(jogador.m_20148_());
        // Within 10 s of the last notice, the message is dropped silently.
        if (antes != null && agora - antes < 10000L) {
            return;
        }
        AVISADO.put(jogador.m_20148_(), agora);
        jogador.m_213846_(Component.m_237115_(chave).m_130940_(ChatFormatting.YELLOW));
    }

    /// Faz a quest nascer os alvos de abate para o dono.
    private static void chamar(final MinecraftServer server, final Sessao s) {
        // An offline owner leaves `chamadas` and `chamouEm` unchanged, so the LEVANDO timeout
        // keeps counting from the previous call.
        ServerPlayer jogador = server.m_6846_().m_11259_(s.dono);
        if (jogador == null) {
            return;
        }
        // `chamadas` counts target spawns. LEVANDO uses it to know `levar` already ran, and
        // `chouEm` starts both the arrival timeout and the MUNDO grace.
        s.chamadas++;
        s.chamouEm = agora();
        // Target scaling uses at least one member, even when the progression list is empty.
        int membros = Math.max(1, PartyManager.getProgressionMembers(jogador).size());
        // Difficulty is null when the player has no stats.
        Difficulty dificuldade = StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(data -> data.getPlayerQuestData().getQuestDifficulty(s.questKey)).orElse(null);
        QuestService.spawnKillObjectivesForQuest(jogador, s.questKey, membros, dificuldade);
    }

    /// Desiste da arena: avisa o dono e deixa a luta nascer no mundo aberto.
    private static void aoMundo(final MinecraftServer server, final Sessao s, final String motivo) {
        // The reason is appended to the message key prefix. For example, `arena.falhou` selects
        // the failure text.
        ServerPlayer jogador = server.m_6846_().m_11259_(s.dono);
        if (jogador != null) {
            jogador.m_5661_(Component.m_237115_("gui.dragonminez.saga_motor." + motivo), true);
        }
        // Spawning the targets here is what lets the fight happen in the open world after the
        // arena is abandoned.
        chamar(server, s);
    }

    /**
     * Releases every reservation on a best-effort basis, ignoring failures, then forgets all
     * sessions and notice times.
     */
    static void limpar() {
        for (Sessao s : SESSOES.values()) {
            if (s.reserva != null) {
                try {
                    s.reserva.liberar();
                } catch (RuntimeException ignorado) {
                }
            }
        }
        SESSOES.clear();
        AVISADO.clear();
    }

    /**
     * Returns null unless the session is in the arena with a ready, unreleased reservation. The
     * key must be the composite form.
     */
    static ArenaReserva reservaDe(final String chave) {
        Sessao s = SESSOES.get(chave);
        return s != null && s.plano.naArena() && s.reserva != null && s.reserva.pronta()
                && !s.reserva.liberada() ? s.reserva : null;
    }

    /**
     * Produces one line per session: the quest key, the plan state, and the reservation id when
     * one exists.
     */
    static List<String> descricoes() {
        List<String> lista = new ArrayList<>();
        for (Sessao s : SESSOES.values()) {
            lista.add(s.questKey + " " + s.plano.estado()
                    + (s.reserva == null ? "" : " reserva=" + s.reserva.id()));
        }
        return lista;
    }

    /**
     * Per-encounter state, registered as the arena's listener so reservation events move the plan.
     */
    private static final class Sessao implements ArenaOuvinte {

        final String chave;
        final String questKey;
        final UUID dono;
        final ArenaMissaoPlano plano;
        ArenaReserva reserva;
        /**
         * The number of times `chamar` has run. A value of 0 means the group has not been brought
         * in yet.
         */
        int chamadas;
        /**
         * The time of the last `chamar`. It drives the arrival timeout and the 10 min MUNDO grace.
         */
        long chamouEm;
        /// A quest da luta tem objetivo de ondas (`SurviveWavesObjective`).
        boolean ondas;
        /**
         * The index of the waves objective in the quest. It is only meaningful when `ondas` is
         * true.
         */
        int objetivo;
        /**
         * The wave delay in seconds taken from the objective. It lengthens the arrival wait for
         * wave fights.
         */
        int atrasoOndaS;
        /// -1 = fora da janela entre ondas; senão, quando ela abriu.
        long entreOndasDesde = -1L;
        /// UUID -> {índice de entrada, tentativas}.
        final Map<UUID, int[]> repetir = new LinkedHashMap<>();
        /**
         * The time of the last retry pass, used for the 2 s gap.
         */
        long repetirEm;

        Sessao(final String chave, final String questKey, final UUID dono, final ArenaMissaoPlano plano) {
            this.chave = chave;
            this.questKey = questKey;
            this.dono = dono;
            this.plano = plano;
        }

        /**
         * Readiness reported by the arena, which parallels the polling in COLANDO.
         */
        @Override
        public void aoFicarPronta(final ArenaReserva r) {
            plano.pronta(BossArena15.agora());
        }

        /// O dono reconectou no meio da luta: chama os alvos de novo.
        @Override
        public void aoReconectar(final ArenaReserva r, final ServerPlayer jogador) {
            // Only the owner's reconnect during LUTANDO respawns the targets. Other members
            // reconnecting change nothing.
            if (jogador.m_20148_().equals(dono) && plano.estado() == ArenaMissaoPlano.Estado.LUTANDO) {
                BossArena15.chamar(jogador.m_20194_(), this);
            }
        }

        @Override
        public void aoLiberar(final ArenaReserva r) {
            // An arena released from outside marks an unfinished plan as failed, while a plan that
            // already ended is left as is.
            if (!plano.acabou()) {
                plano.falhou(BossArena15.agora());
            }
        }
    }
}
