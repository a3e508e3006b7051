/*
 * Gathers facts about a player from other game modules for the ranked mode, and forwards ranked
 * rewards back to them. It answers whether the player may queue (veto, tipoVeto) and whether they
 * pass the entry gates (portao). It also reads their clan, universe, power, party and IP, and
 * picks arenas. Calls into the other modules go through seguro or nao, so a failing or absent
 * module gives a fixed default and a debug log line instead of an exception. The class keeps no
 * state: each method reads the live server or modules at call time.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dbchampions.core.api.ChampionsCampaignTravelApi;
import com.dbchampions.core.api.ChampionsClanApi;
import com.dbchampions.core.api.ChampionsClanRankApi;
import com.dragonminez.champions.api.HerdeiroApi;
import com.dragonminez.champions.api.training.ChampionsTrainingApi;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.diarias.DiariasServico;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras;
import com.dragonminez.champions.herdeiro.via.ViaAprendizVetos;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.planetabills.viagem.ViagemServico;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Guarda;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.regras.RegrasPoder;
import com.dragonminez.champions.salas.SalasApi;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

import org.slf4j.Logger;

final class RanqMundo {

    private RanqMundo() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Returns null instead of throwing when either argument is null or the lookup through
     * m_6846_() raises a runtime exception, so callers need only a null check.
     */
    static ServerPlayer jogador(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) {
            return null;
        }
        try {
            return server.m_6846_().m_11259_(uuid);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Runs one query against another module and returns padrao if it throws. LinkageError is
     * caught too, so a class that is missing or changed at run time gives the default instead of
     * stopping the caller. fachada only labels the debug line.
     */
    private static <T> T seguro(String fachada, Supplier<T> consulta, T padrao) {
        try {
            return consulta.get();
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[Ranqueada] {} falhou: {}", fachada, e.toString());
            return padrao;
        }
    }

    /**
     * Returns the first blocking reason as a short key, or an empty string when none applies. The
     * checks run in this order: a null or m_9232_() player gives "offline", then the apprentice
     * rule key, then "partida" for both playing and watching a match, then "instancia" for an
     * arena reservation. The order decides which key is reported when several hold.
     */
    static String veto(ServerPlayer player) {
        if (player == null || player.m_9232_()) return "offline";

        // A failing apprentice check is treated as the ESTADO motive rather than as no motive.
        ViaAprendizRegras.Motivo viaAp =
                seguro("veto", () -> ViaAprendizVetos.veto(player),
                        ViaAprendizRegras.Motivo.ESTADO);
        if (viaAp != null && !viaAp.ok()) return viaAp.chave();
        if (seguro("partida", () -> PartidaServico.partidaDe(player.m_20148_()).isPresent(), false)) return "partida";
        if (seguro("assistindo", () -> PartidaServico.assistindo(player.m_20148_()).isPresent(), false)) return "partida";
        if (seguro("arena", () -> ChampionsArenasApi.reservaDe(player.m_20148_()).isPresent(), false))
            return "instancia";
        return "";
    }

    /**
     * Classifies the block into a Guarda.Veto. No reason from veto means LIVRE and "offline" means
     * PROPRIO, both without further queries, which also keeps a null player from being
     * dereferenced. For any other reason it collects the travel block reason, a dead-or-executing
     * flag and three grouped flags, and lets Guarda.tipoVeto choose.
     */
    static Guarda.Veto tipoVeto(ServerPlayer player) {
        String motivo = veto(player);
        if (motivo.isEmpty()) return Guarda.Veto.LIVRE;
        if (motivo.equals("offline")) return Guarda.Veto.PROPRIO;
        UUID uuid = player.m_20148_();

        String viagem = seguro("core", () -> ChampionsCampaignTravelApi.blockReason(uuid), "");
        // A failing life or execution check counts as false here.
        boolean mortoOuExecucao = seguro("morto", () -> !player.m_6084_() || player.m_21224_(), false)
                || nao("executando", () -> EstadoCaido.executando(player));
        // The challenge run's instance is fetched so that being instanced inside that same run is
        // not counted in the busy group below.
        DsCorrida corrida = seguro("desafio", () -> DsService.corridaDe(player), null);
        String corridaInstancia = corrida == null ? null : seguro("desafio_instancia", corrida::instancia, null);
        boolean naCorrida = corrida != null;
        // The three boolean groups, in order, are: occupied by an event, show, scene, hunt, match,
        // room, instance, arena, duel or invasion; in combat or a combat cinematic; and in an
        // active challenge run, travel, dash, prestige, fusion or watching. Each group stops at
        // its first true check.
        return Guarda.tipoVeto(true, viagem, mortoOuExecucao,
                player.m_213877_() || nao("evento", () -> ViaAprendizVetos.emEvento(player))
                        || nao("show", () -> NatalShowApi.emShow(player))
                        || nao("bossfight", () -> BossFightService.emCena(player))
                        || nao("caca", () -> HerdeiroApi.emCaca(uuid))
                        || nao("embate", () -> HerdeiroApi.emEmbate(uuid))
                        || nao("torneio", () -> TorneioServico.travado(uuid))
                        || nao("sala", () -> SalasApi.emSala(uuid))
                        || nao("instancia", () -> ChampionsInstanceService.isInstanced(player)
                        && !Guarda.instanciaDaCorrida(corridaInstancia, ChampionsInstanceService.instanceId(player)))
                        || nao("partida", () -> PartidaServico.partidaDe(uuid).isPresent())
                        || nao("arena", () -> ChampionsArenasApi.reservaDe(uuid).isPresent())
                        || nao("duelo", () -> DuelCinematicService.locked(uuid))
                        || nao("invasao", () -> GalacticCinematicService.busy(player)),
                nao("combate", () -> ViaAprendizVetos.emCombate(player))
                        || nao("golpe", () -> ChampionsCinematicService.isActive(player))
                        || nao("finalizacao", () -> FinisherService.active(player)),
                naCorrida || nao("viagem_bills", () -> ViagemServico.viajando(player))
                        || nao("viagem_rapida", () -> FastTravelService.busy(player))
                        || nao("travessia", () -> TravessiaService.busy(player))
                        || nao("super_dash", () -> SuperDashService.isActive(player))
                        || nao("prestigio", () -> PrestigeCinematicService.busy(player))
                        || nao("fusao", () -> FusionCinematicService.busy(player))
                        || nao("fusao_fantasma", () -> FusionGhostCompat.isGhost(player))
                        || nao("assistindo", () -> PartidaServico.assistindo(uuid).isPresent()));
    }

    /**
     * Works like seguro for boolean checks but always defaults to false, so a check that throws
     * never blocks the player on its own.
     */
    private static boolean nao(String fachada, BooleanSupplier consulta) {
        try {
            return consulta.getAsBoolean();
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[Ranqueada] tipo do veto {} falhou: {}", fachada, e.toString());
            return false;
        }
    }

    /**
     * Returns "" when the account is already released or passes both gates; otherwise it returns
     * the key of the first failed gate, checking saga before account. regras is read only after
     * the release shortcut.
     */
    static String portao(ServerPlayer player, RanqRegras regras, ContaRanq ranq) {
        if (ranq != null && ranq.liberada) return "";
        if (!sagaOk(player, regras.portao.saga)) return "saga";
        if (!contaOk(player, regras)) return "conta";
        return "";
    }

    /**
     * A blank saga means no gate. A legacy stage of 1 or more passes without looking at quests.
     * Otherwise the named saga must be completed in the player's quest data, and missing stats or
     * any failure count as not completed.
     */
    static boolean sagaOk(ServerPlayer player, String saga) {
        if (saga == null || saga.isBlank()) return true;
        if (seguro("legado", () -> LegadoServico.estagio(player) >= 1, false)) return true;
        return seguro("saga", () -> StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(d -> QuestAvailabilityChecker.isSagaCompleted(
                        QuestRegistry.getSaga(saga),
                        d.getPlayerQuestData()))
                .orElse(false), false);
    }

    /**
     * Skipped when both limits are zero or less. With the universes feature on, the universe
     * service's answer decides alone. Otherwise only horasAtivas is checked, against a stat
     * counter read at 20 per second: horasAtivas 2 needs at least 144000 (7200 seconds times 20).
     */
    static boolean contaOk(ServerPlayer player, RanqRegras regras) {
        if (regras.portao.contaDias <= 0 && regras.portao.horasAtivas <= 0) return true;
        Boolean porUniverso = seguro("universo", () -> {
            // Returning null here, or failing, falls through to the stat counter.
            if (!MundoConfig.ligado("universos")) return null;
            return UniversoServico.contaValida(player.m_20148_());
        }, null);
        if (porUniverso != null) return porUniverso;
        long ticks = seguro("tempo", () -> (long) player.m_8951_().m_13015_(
                Stats.f_12988_.m_12902_(Stats.f_144255_)), 0L);
        return ticks / 20L >= regras.portao.horasAtivas * 3600L;
    }

    /**
     * Empty string when the address can't be read.
     */
    static String ipBruto(ServerPlayer player) {
        return seguro("ip", player::m_9239_, "");
    }

    /**
     * Counts online players whose raw IP equals this player's, the player included, and lets
     * Guarda.ip judge that count against ipLotacao. An unreadable IP skips the count and returns
     * "".
     */
    static String ip(MinecraftServer server, ServerPlayer player, RanqRegras regras) {
        String ip = ipBruto(player);
        if (ip.isEmpty()) return "";
        int conta = 0;
        for (ServerPlayer outro : server.m_6846_().m_11314_()) {
            if (ip.equals(ipBruto(outro))) conta++;
        }
        return Guarda.ip(ip, conta, regras.antiAbuso.ipLotacao);
    }

    /**
     * Clan id as text, or "" when the player has no clan or the lookup fails.
     */
    static String cla(UUID uuid) {
        return seguro("cla", () -> {
            UUID id = ChampionsClanApi.clanIdOfPlayer(uuid);
            return id == null ? "" : id.toString();
        }, "");
    }

    static String claTag(UUID uuid) {
        return seguro("claTag", () -> {
            String tag = ChampionsClanApi.clanTagOfPlayer(uuid);
            return tag == null ? "" : tag;
        }, "");
    }

    /**
     * Zero or negative hours returns an empty set without asking. The window is passed as horas
     * times 3600 in long arithmetic, so 24 gives 86400. Any failure, including a null entry
     * rejected by List.of, yields an empty set.
     */
    static Set<String> clasRecentes(UUID uuid, int horas) {
        if (horas <= 0) return Set.of();
        return seguro("clasRecentes",
                () -> new HashSet<>(List.of(ChampionsClanApi.recentClansOf(uuid.toString(), horas * 3600L))), Set.of());
    }

    static int universo(UUID uuid) {
        return seguro("universo", () -> UniversoServico.universoDe(uuid), 0);
    }

    /**
     * Log-scaled power from melee damage, ki damage and max health; 0 when stats are missing or
     * the call fails.
     */
    static double logPoder(ServerPlayer player) {
        return seguro("poder", () -> StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(d -> RegrasPoder.logPoder(
                        d.getMeleeDamageExact(), d.getKiDamageExact(), d.getMaxHealthExact()))
                .orElse(0D), 0D);
    }

    /**
     * The hourly budget comes as text keyed by profile name and is parsed as a BigInteger. A
     * malformed number throws NumberFormatException, which seguro turns into zero.
     */
    static BigInteger orcamentoHora(ServerPlayer player) {
        return seguro("orcamento", () -> new BigInteger(
                ChampionsTrainingApi
                        .hourlyBudgetByName(player.m_36316_().getName())), BigInteger.ZERO);
    }

    /**
     * Returns the party with the leader first, matched by identity: the comparator orders a before
     * b when a is the leader. The result is never empty and always holds the player; when the
     * party list lacks the player, it is put at index 0, ahead of the leader.
     */
    static List<ServerPlayer> grupo(ServerPlayer player) {
        List<ServerPlayer> membros = seguro("grupo", () -> {
            List<ServerPlayer> lista = new ArrayList<>(PartyManager.getAllPartyMembers(player));
            ServerPlayer lider = PartyManager.getPartyLeader(player);
            lista.sort((a, b) -> Boolean.compare(b == lider, a == lider));
            return lista;
        }, new ArrayList<>());
        if (membros.isEmpty()) membros = new ArrayList<>(List.of(player));
        if (!membros.contains(player)) membros.add(0, player);
        return membros;
    }

    static boolean lider(ServerPlayer player) {
        // A player outside a party counts as leader, and a failing check also returns true.
        return seguro("lider", () -> !PartyManager.isInParty(player) || PartyManager.isPartyLeader(player), true);
    }

    /**
     * Picks one arena from the mode's pool among those whose model has at least minEntradas
     * entries on both sides and status "aprovado" or "privado". floorMod keeps the index in range
     * for any sorteio, including negatives: with 3 valid arenas, sorteio 7 gives index 1 and -1
     * gives index 2. Returns null when the pool or the valid list is empty.
     */
    static String arena(RanqRegras regras, String modo, int minEntradas, int sorteio) {
        List<String> pool = regras.arenas(modo);
        if (pool.isEmpty()) return null;
        List<String> validas = new ArrayList<>();
        for (String nome : pool) {
            boolean prontas = seguro("modelo", () -> ChampionsArenasApi.modelo(nome)
                    .map(m -> m.entradasA() >= minEntradas && m.entradasB() >= minEntradas
                            && ("aprovado".equals(m.status()) || "privado".equals(m.status())))
                    .orElse(false), false);
            if (prontas) validas.add(nome);
        }
        if (validas.isEmpty()) return null;
        return validas.get(Math.floorMod(sorteio, validas.size()));
    }

    /**
     * True only when the arena module reports at least one free low-priority slot.
     */
    static boolean vagaArena() {
        return seguro("vagas", () -> ChampionsArenasApi.vagasLivresPrioridadeBaixa() > 0, false);
    }

    /**
     * Makes no call for a null player or a non-positive amount; returns the module's result, or 0
     * on failure.
     */
    static int gloria(ServerPlayer player, int quantia) {
        if (player == null || quantia <= 0) return 0;
        return seguro("gloria", () -> UniversoServico.gloria(player, "ranqueada", quantia), 0);
    }

    /**
     * Clan-rank counterpart of cla(UUID). An empty id or zero delta returns 0 without calling the
     * rank module; the source is always "ranqueada".
     */
    static long cla(String claId, int delta, String contrapartida) {
        if (claId == null || claId.isEmpty() || delta == 0) return 0L;
        return seguro("rankCla", () -> ChampionsClanRankApi.add(claId, delta, "ranqueada", contrapartida), 0L);
    }

    /**
     * Adds one unit of "duelo" daily progress for the given UUID text; false on failure.
     */
    static boolean diaria(String uuid) {
        return seguro("diaria", () -> DiariasServico.progressoExterno(uuid, "duelo", 1), false);
    }

    /**
     * Grants a title with "ranqueada" as source; false on failure, as with temTitulo.
     */
    static boolean titulo(UUID uuid, String titulo, String motivo) {
        return seguro("titulo", () -> ChampionsTitulosApi.conceder(uuid, titulo, motivo, "ranqueada"), false);
    }

    static boolean temTitulo(UUID uuid, String titulo) {
        return seguro("temTitulo", () -> ChampionsTitulosApi.tem(uuid, titulo), false);
    }
}
