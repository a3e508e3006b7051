/*
 * Works out where each online player's tracked saga quest should lead them, then sends that to the
 * client as a guidance packet and a ChampionsCore waypoint. Each server tick first applies
 * finished background biome searches, then runs at most one queued search, and every refreshTicks
 * ticks it calls refresh for every player. The login, dimension-change, logout and server-stop
 * handlers keep the per-player maps in step. refresh selects the tracked quest and turns its
 * objectives or start requirements into a LocationNeed. It answers from an explicit position, a
 * stable target or the region cache, or else queues a search whose result comes back through CACHE
 * and triggers another refresh.
 */
package com.dragonminez.champions.quest;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.SagaGuidanceS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.CoordsObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Publica marcadores de misión (ChampionsCore) del destino REAL de la misión trackeada,
 * incluso cuando vive en otra dimensión o necesita una búsqueda asíncrona.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SagaGuidanceService {
    /**
     * Player block X and Z are shifted right by this amount to form cache regions 1024 blocks
     * wide. For example, x = 1500 gives region 1, and x = -1 gives region -1 because the shift
     * keeps the sign.
     */
    private static final int REGION_SHIFT = 10;
    /**
     * Upper bound on CACHE entries. When a new key would exceed it, finishSearch first evicts the
     * earliest inserted key.
     */
    private static final int MAX_CACHE = 2048;
    /**
     * Upper bound on PENDING. Once it is reached, refresh stops queuing new searches but still
     * publishes SEARCHING.
     */
    private static final int MAX_PENDING = 256;

    /**
     * Search results keyed by dimension, target and player region. The LinkedHashMap insertion
     * order decides eviction. An entry with a null position is a miss that refresh reuses until
     * retryTicks have passed.
     */
    private static final Map<SearchKey, CachedTarget> CACHE = new LinkedHashMap<>();
    /**
     * Keys that have a request queued or running, so refresh never queues the same key twice. A
     * key is removed when its request is dropped or finished, or when caches are invalidated.
     */
    private static final Set<SearchKey> PENDING = new HashSet<>();
    /**
     * FIFO of search requests. serverTick takes at most one per tick through nextRequest.
     */
    private static final ArrayDeque<SearchRequest> QUEUE = new ArrayDeque<>();
    /**
     * Last projection sent to each player. publish skips sending when the new one is equal, so
     * removing an entry forces the next publish to go out.
     */
    private static final Map<UUID, Projection> LAST = new HashMap<>();
    /**
     * Position already found for a player's quest and need. While it is present, refresh answers
     * TRAVEL from it without consulting the region cache, so the marker stays put as the player
     * crosses regions.
     */
    private static final Map<UUID, StableTarget> STABLE = new HashMap<>();
    /**
     * Last auto-start attempt per player, used to throttle tryStartTrackedCombatQuest.
     */
    private static final Map<UUID, AutoStartAttempt> AUTO_START_ATTEMPTS = new HashMap<>();
    /**
     * Minimum gap in server ticks between two auto-start attempts for the same quest by the same
     * player.
     */
    private static final long AUTO_START_RETRY_TICKS = 600L;
    /**
     * Incremented for every guidance packet actually sent, and carried in that packet.
     */
    private static long generation;
    /**
     * A single daemon worker at minimum priority. Biome searches run here one after another, and
     * the thread does not keep the JVM alive.
     */
    private static final ExecutorService BIOME_SEARCH = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "DMZ saga guidance biome search");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * Hand-off from the biome worker back to the server: the worker adds a Runnable, and
     * serverTick runs it on the next tick.
     */
    private static final ConcurrentLinkedQueue<Runnable> COMPLETED_SEARCHES =
            new ConcurrentLinkedQueue<>();
    /**
     * The biome request currently on the worker. While it is set, nextRequest skips biome
     * requests, and completeBiomeSearch drops any result whose request is not this one.
     */
    private static SearchRequest biomeInFlight;

    private SagaGuidanceService() {
    }

    /**
     * A quest is trackable when it is registered and not completed, and it is either already
     * accepted or a saga quest whose saga is unlocked and which the checker accepts at its index.
     * A quest that is not yet accepted and belongs to no saga returns false, because findSagaQuest
     * gives null.
     */
    public static boolean canTrack(ServerPlayer player, StatsData data, String questId) {
        if (player == null || data == null || questId == null) return false;
        Quest quest = QuestRegistry.getQuest(questId);
        if (quest == null || data.getPlayerQuestData().isQuestCompleted(questId)) return false;
        if (data.getPlayerQuestData().isQuestAccepted(questId)) return true;
        SagaQuest found = findSagaQuest(questId);
        return found != null
                && QuestAvailabilityChecker.isSagaUnlocked(found.saga(), data.getPlayerQuestData())
                && QuestAvailabilityChecker.isSagaQuestTrackable(quest, found.saga(), found.index(), data);
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Work runs only in the END phase, so it happens once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Primero se aplican las búsquedas de bioma terminadas. Cada paso va aislado:
        // un fallo se registra y nunca corta el resto del tick.
        Runnable completed;
        // Every completed search is drained on this tick, not just one.
        while ((completed = COMPLETED_SEARCHES.poll()) != null) {
            try {
                completed.run();
            } catch (RuntimeException failure) {
                tickFailure(failure);
            }
        }
        try {
            // Only one search runs per tick, so synchronous structure lookups do not pile up
            // inside a single tick.
            SearchRequest request = nextRequest();
            if (request != null) execute(request, server);
        } catch (RuntimeException failure) {
            tickFailure(failure);
        }
        // Players are refreshed only when the tick count is a multiple of refreshTicks. With a
        // setting of 20, ticks 0, 20 and 40 refresh and the ticks between do not.
        if (server.m_129921_() % ConfigManager.getServerConfig().getQuestGuidance().getRefreshTicks() != 0) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                // A failure while recording sightings is ignored, so refresh still runs for this
                // player.
                BiomeSightings.observe(player);
            } catch (RuntimeException ignored) {
            }
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Gives the player their guidance as soon as they join.
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Forgetting the last projection makes publish resend the guidance and waypoint in the
            // new dimension even if the content is unchanged.
            LAST.remove(player.m_20148_());
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All per-player state is dropped and the waypoint removed. CACHE and PENDING are keyed by
        // region, not player, so they remain.
        if (event.getEntity() instanceof ServerPlayer player) {
            LAST.remove(player.m_20148_());
            STABLE.remove(player.m_20148_());
            AUTO_START_ATTEMPTS.remove(player.m_20148_());
            ChampionsCoreWaypointBridge.remove(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears every shared map so nothing from the stopped server carries over.
        invalidateCaches();
    }

    public static void refresh(ServerPlayer player) {
        // Nothing happens when the player has no stats capability.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> refresh(player, data));
    }

    private static void refresh(ServerPlayer player, StatsData data) {
        // With guidance disabled, the NONE projection is published, and because it has no target
        // the waypoint is removed.
        if (!ConfigManager.getServerConfig().getQuestGuidance().isEnabled()) {
            publish(player, Projection.none());
            return;
        }
        PlayerQuestData pqd = data.getPlayerQuestData();
        String questId = pqd.getTrackedQuestId();
        // When the tracked quest is no longer trackable (null, completed or unregistered),
        // automatic tracking picks a replacement that prefers the previous quest's saga. With
        // automatic tracking off, the tracked id becomes null. The sync packet goes out only when
        // the id actually changes.
        if (!canTrack(player, data, questId)) {
            SagaQuest previous = findSagaQuest(questId);
            String selected = pqd.isAutomaticSagaTracking()
                    ? autoSelect(player, data, previous == null ? null : previous.saga()) : null;
            if (!Objects.equals(questId, selected)) {
                pqd.setTrackedQuestId(selected);
                questId = selected;
                NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
            }
        }
        // No quest to track means no stable target and an empty projection.
        if (questId == null) {
            STABLE.remove(player.m_20148_());
            publish(player, Projection.none());
            return;
        }
        Quest quest = QuestRegistry.getQuest(questId);
        SagaQuest sagaQuest = findSagaQuest(questId);
        // A null need means there is no place to go. Either the start requirements already hold,
        // or the accepted quest has no open location objective and no positional start
        // requirement.
        LocationNeed need = locationNeed(player, pqd, questId, quest);
        StableTarget stable = STABLE.get(player.m_20148_());
        // A stable target is kept only while both the quest id and the whole LocationNeed record
        // are unchanged. Record equality also compares the objective reference.
        if (stable != null && (!Objects.equals(stable.questId(), questId) || !Objects.equals(stable.need(), need))) {
            STABLE.remove(player.m_20148_());
            stable = null;
        }
        String sagaName = sagaQuest == null ? "" : sagaQuest.saga().getName();
        // With nothing to travel to, a qualifying combat quest may be started now. On success,
        // refresh runs again so guidance follows the accepted quest.
        if (need == null) {
            if (tryStartTrackedCombatQuest(player, data, questId, quest)) {
                refresh(player, data);
                return;
            }
            publish(player, new Projection(questId, sagaName, "", null, "", SagaGuidanceS2C.State.READY));
            return;
        }
        // An unparseable dimension string falls back to the player's current dimension.
        ResourceKey<Level> dimension = parseDimension(need.dimension(), player.m_9236_().m_46472_());
        ServerLevel targetLevel = player.f_8924_.m_129880_(dimension);
        // A dimension the server does not have is reported as NOT_FOUND with no target.
        if (targetLevel == null) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.NOT_FOUND));
            return;
        }
        // In the wrong dimension, the projection still carries any explicit position, so the
        // client can show where to go once there.
        if (dimension != player.m_9236_().m_46472_()) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), need.explicit(), need.label(), SagaGuidanceS2C.State.WRONG_DIMENSION));
            return;
        }
        // The player already satisfies the location, so the result is READY, with the same
        // auto-start chance as the no-location case.
        if (stateAt(player, data, questId, quest, need) == SagaGuidanceS2C.State.READY) {
            if (tryStartTrackedCombatQuest(player, data, questId, quest)) {
                refresh(player, data);
                return;
            }
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.READY));
            return;
        }
        // A dimension need is fully met by being here, so there is nothing to search. An
        // unsupported need has conflicting constraints, so it cannot be searched.
        if ("dimension".equals(need.kind()) || "unsupported".equals(need.kind())) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.NOT_FOUND));
            return;
        }
        // Explicit coordinates need no search. If a required biome is set and the point is not in
        // it, the point is withheld and the state is NOT_FOUND.
        if (need.explicit() != null) {
            boolean compatible = need.requiredBiome() == null
                    || QuestLocationHelper.matchesBiome(targetLevel, need.explicit(), need.requiredBiome());
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(),
                    compatible ? need.explicit() : null, need.label(),
                    compatible ? stateAt(player, data, questId, quest, need) : SagaGuidanceS2C.State.NOT_FOUND));
            return;
        }
        if (stable != null) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), stable.position(), need.label(), SagaGuidanceS2C.State.TRAVEL));
            return;
        }
        // The cache key includes the player's region, so players far apart search separately. For
        // example, players at x = 100 and x = 900 share region 0, while x = 1100 is region 1.
        SearchKey key = new SearchKey(dimension.m_135782_(), need.kind(), need.identifier(), need.requiredBiome(),
                player.m_20183_().m_123341_() >> REGION_SHIFT, player.m_20183_().m_123343_() >> REGION_SHIFT);
        CachedTarget cached = CACHE.get(key);
        long tick = player.f_8924_.m_129921_();
        // A cached hit is always reused, and a cached miss only while it is younger than
        // retryTicks. With 1200, a miss stored at tick 5000 is reused through tick 6199 and
        // searched again at 6200.
        if (cached != null && (cached.position() != null
                || tick - cached.tick() < ConfigManager.getServerConfig().getQuestGuidance().getRetryTicks())) {
            // A found position becomes the player's stable target, so later refreshes skip the
            // cache.
            if (cached.position() != null) STABLE.put(player.m_20148_(), new StableTarget(questId, need, cached.position()));
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(),
                    cached.position(), need.label(), cached.position() == null
                    ? SagaGuidanceS2C.State.NOT_FOUND : stateAt(player, data, questId, quest, need)));
            return;
        }
        // PENDING.add returns false for a key already pending, so only one request per key is
        // queued. Other players in that region pick up the result from the cache on their next
        // periodic refresh.
        if (PENDING.size() < MAX_PENDING && PENDING.add(key)) {
            QUEUE.addLast(new SearchRequest(key, player.m_20148_(), questId, player.m_20183_(), need));
        }
        // SEARCHING is published even when the request was not queued because of a duplicate key
        // or a full PENDING set.
        publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.SEARCHING));
    }

    /**
     * READY has three routes. A configured coordinate waypoint counts when within arrivalRadius. A
     * location objective counts when its condition is met. A derived need with no objective counts
     * when the start requirements are met. Anything else is TRAVEL.
     */
    private static SagaGuidanceS2C.State stateAt(ServerPlayer player, StatsData data, String questId, Quest quest, LocationNeed need) {
        if (need.objective() == null && "coords".equals(need.kind()) && need.explicit() != null) {
            int radius = ConfigManager.getServerConfig().getQuestGuidance().getArrivalRadius();
            // The squared distance is compared with the radius squared. With radius 8 the limit is
            // 64, so a point 8 blocks straight away counts and 9 blocks does not.
            return player.m_20183_().m_123331_(need.explicit()) <= radius * radius
                    ? SagaGuidanceS2C.State.READY : SagaGuidanceS2C.State.TRAVEL;
        }
        if (need.objective() != null && QuestLocationHelper.isLocationConditionMet(player, need.objective())) {
            return SagaGuidanceS2C.State.READY;
        }
        // Requisitos derivados sin objetivo: listo en cuanto se cumplen los requisitos de inicio.
        if (need.objective() == null
                && QuestAvailabilityChecker.areStartRequirementsMet(quest, questId, player, data)) {
            return SagaGuidanceS2C.State.READY;
        }
        return SagaGuidanceS2C.State.TRAVEL;
    }

    /**
     * Las misiones de saga trackeadas con enemigos de spawn QUEST se inician solas en cuanto
     * se cumplen sus requisitos de inicio; cada intento se repite como mucho cada
     * AUTO_START_RETRY_TICKS ticks.
     */
    private static boolean tryStartTrackedCombatQuest(ServerPlayer player, StatsData data, String questId, Quest quest) {
        // The quest must pass the candidate test, its start requirements must hold, it must still
        // be trackable, and this player must be its own party quest controller.
        PlayerQuestData pqd = data.getPlayerQuestData();
        if (!isAutoStartCandidate(pqd, questId, quest)
                || !QuestAvailabilityChecker.areStartRequirementsMet(quest, questId, player, data)
                || !canTrack(player, data, questId)
                || PartyManager.resolveQuestController(player) != player) {
            return false;
        }
        long tick = player.f_8924_.m_129921_();
        AutoStartAttempt previous = AUTO_START_ATTEMPTS.get(player.m_20148_());
        // The throttle applies only to the same quest id. If the last attempt was at tick 1000,
        // the next one for that quest is allowed from tick 1600, while a different quest can be
        // tried at once.
        if (previous != null && previous.questId().equals(questId)
                && tick - previous.tick() < AUTO_START_RETRY_TICKS) {
            return false;
        }
        // The attempt is recorded before starting, so a failed start is throttled too.
        AUTO_START_ATTEMPTS.put(player.m_20148_(), new AutoStartAttempt(questId, tick));
        Component failure = QuestService.startQuest(player, questId);
        // A refusal message from QuestService goes to the player.
        if (failure != null) player.m_213846_(failure);
        // True only when the start reported no failure and the quest is now accepted. That true
        // value is what makes refresh run again.
        return failure == null && pqd.isQuestAccepted(questId);
    }

    /**
     * Only manually tracked saga quests that are currently tracked and still NOT_STARTED qualify.
     * Automatic tracking returns false. The quest also needs at least one kill objective whose
     * spawn mode is QUEST.
     */
    static boolean isAutoStartCandidate(PlayerQuestData pqd, String questId, Quest quest) {
        if (pqd == null || quest == null || !quest.isSagaQuest()
                || pqd.isAutomaticSagaTracking() || !Objects.equals(questId, pqd.getTrackedQuestId())
                || pqd.getQuestStatus(questId) != PlayerQuestData.QuestStatus.NOT_STARTED) {
            return false;
        }
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill && kill.getSpawnMode() == KillObjective.SpawnMode.QUEST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks in priority order: the first accepted, uncompleted and registered quest in
     * getAcceptedQuestIds order; then the first trackable quest of the preferred saga; then the
     * first trackable quest of any other saga for which isSagaLocked returns true, in getAllSagas
     * order.
     */
    private static String autoSelect(ServerPlayer player, StatsData data, Saga preferredSaga) {
        PlayerQuestData pqd = data.getPlayerQuestData();
        for (String active : pqd.getAcceptedQuestIds()) {
            if (!pqd.isQuestCompleted(active) && QuestRegistry.getQuest(active) != null) return active;
        }
        String preferred = firstTrackable(player, data, preferredSaga);
        if (preferred != null) return preferred;
        for (Saga saga : QuestRegistry.getAllSagas().values()) {
            if (saga == preferredSaga || !pqd.isSagaLocked(saga.getId())) continue;
            String selected = firstTrackable(player, data, saga);
            if (selected != null) return selected;
        }
        return null;
    }

    /**
     * Returns null unless isSagaLocked is true for this saga. Otherwise it walks the saga's quests
     * in order, building each saga quest key, and returns the first one canTrack accepts.
     */
    private static String firstTrackable(ServerPlayer player, StatsData data, Saga saga) {
        if (saga == null || !data.getPlayerQuestData().isSagaLocked(saga.getId())) return null;
        List<Quest> quests = saga.getQuests();
        for (int i = 0; i < quests.size(); i++) {
            String id = PlayerQuestData.sagaQuestKey(saga.getId(), quests.get(i).getId());
            if (canTrack(player, data, id)) return id;
        }
        return null;
    }

    /**
     * A linear scan over every saga and quest, comparing built keys with questId. It returns the
     * saga and the quest's position in that saga, or null.
     */
    private static SagaQuest findSagaQuest(String questId) {
        if (questId == null) return null;
        for (Saga saga : QuestRegistry.getAllSagas().values()) {
            for (int i = 0; i < saga.getQuests().size(); i++) {
                if (PlayerQuestData.sagaQuestKey(saga.getId(), saga.getQuests().get(i).getId()).equals(questId)) {
                    return new SagaQuest(saga, i);
                }
            }
        }
        return null;
    }

    /**
     * Resolution order: a configured start waypoint for a quest not yet accepted; for an accepted
     * quest, its first unfinished location objective or Baba talk, else its start requirements;
     * null when the start requirements already hold; otherwise one eligible branch of the start
     * requirements.
     */
    private static LocationNeed locationNeed(ServerPlayer player, PlayerQuestData pqd, String questId, Quest quest) {
        if (quest == null) return null;
        GeneralServerConfig.QuestWaypoint configured = ConfigManager.getServerConfig()
                .getQuestGuidance().getStartWaypoints().get(questId);
        // The configured waypoint is used only when its dimension string parses as a resource
        // location.
        if (!pqd.isQuestAccepted(questId) && configured != null && configured.getDimension() != null
                && ResourceLocation.m_135820_(configured.getDimension()) != null) {
            // A configured waypoint becomes a coords need without an objective, so stateAt judges
            // arrival with arrivalRadius. A missing or blank label falls back to the quest id.
            return new LocationNeed(configured.getDimension(), "coords", "", new BlockPos(configured.getX(),
                    configured.getY(), configured.getZ()), configured.getLabel() == null || configured.getLabel().isBlank()
                    ? questId : configured.getLabel(), null, null);
        }
        if (pqd.isQuestAccepted(questId)) {
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                QuestObjective objective = quest.getObjectives().get(i);
                int required = quest.getObjectiveRequired(pqd, questId, i);
                // An objective counts as open while its progress is below the required amount.
                if (pqd.getObjectiveProgress(questId, i) < required
                        && (QuestLocationHelper.isLocationObjective(objective)
                        || objective instanceof TalkToObjective talk && "baba_earth".equals(talk.getNpcId()))) {
                    return fromObjective(player, objective);
                }
            }
            // An accepted quest with no open location objective still points at whatever location
            // its start requirements describe, using the player's current dimension as fallback.
            return fromRequirements(quest.getStartRequirements(), player.m_9236_().m_46472_().m_135782_().toString());
        }
        if (StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> QuestAvailabilityChecker.areStartRequirementsMet(quest, questId, player, data)).orElse(false)) {
            // Todos los requisitos de inicio ya se cumplen: sin destino, refresh() pasa a READY
            // y puede iniciar automáticamente los encuentros de spawn QUEST.
            return null;
        }
        // For a quest not yet startable, OR groups keep only a branch whose non-positional
        // conditions already hold for this player, so guidance points at a branch travel can
        // complete.
        QuestPrerequisites selected = selectEligibleBranch(quest.getStartRequirements(), condition ->
                StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(data -> QuestAvailabilityChecker.isNonPositionalConditionMet(condition, questId, player, data))
                        .orElse(false));
        return fromRequirements(selected, player.m_9236_().m_46472_().m_135782_().toString());
    }

    /**
     * Flattens a requirement tree into one AND group of chosen conditions. AND groups keep every
     * non-null condition and splice in the results of nested groups. OR groups keep only the first
     * eligible condition and then stop. For example, OR(biome A ineligible, structure B eligible,
     * biome C) becomes AND(structure B). An OR group with no eligible condition contributes
     * nothing.
     */
    static QuestPrerequisites selectEligibleBranch(QuestPrerequisites requirements,
                                                   Predicate<QuestPrerequisites.Condition> eligible) {
        if (requirements == null) return null;
        List<QuestPrerequisites.Condition> selected = new ArrayList<>();
        for (QuestPrerequisites.Condition condition : requirements.conditions()) {
            if (condition == null) {
                continue;
            }
            // En un grupo OR solo se toma la primera rama elegible.
            if (requirements.operator() == QuestPrerequisites.Operator.OR && !eligible.test(condition)) continue;
            if (condition.isNestedGroup()) {
                QuestPrerequisites nested = selectEligibleBranch(condition.getNested(), eligible);
                if (nested != null) selected.addAll(nested.conditions());
            } else {
                selected.add(condition);
            }
            // Leaving after the first kept condition is what makes an OR group yield a single
            // branch.
            if (requirements.operator() == QuestPrerequisites.Operator.OR) break;
        }
        // The result is always AND, even when the input was OR.
        return new QuestPrerequisites(QuestPrerequisites.Operator.AND, selected);
    }

    /**
     * Coords, biome and structure objectives are searched in the player's current dimension.
     * Dimension objectives use their own id. Other objective types give null.
     */
    private static LocationNeed fromObjective(ServerPlayer player, QuestObjective objective) {
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        // Hablar con Baba y su palacio se guían siempre hacia el palacio en el Overworld.
        if (objective instanceof TalkToObjective talk && "baba_earth".equals(talk.getNpcId())) {
            // The Baba talk maps to a structure need in the Overworld. The objective is kept so
            // stateAt can check it directly.
            return new LocationNeed(Level.f_46428_.m_135782_().toString(), "structure",
                    "dragonminez:baba_palace", null, "dragonminez:baba_palace", objective, null);
        }
        if (objective instanceof StructureObjective s
                && "dragonminez:baba_palace".equals(s.getStructureId())) {
            return new LocationNeed(Level.f_46428_.m_135782_().toString(), "structure",
                    s.getStructureId(), null, s.getStructureId(), objective, null);
        }
        if (objective instanceof CoordsObjective c) return new LocationNeed(dim, "coords", "", c.getTargetPos(), "", objective, null);
        if (objective instanceof BiomeObjective b) return new LocationNeed(dim, "biome", b.getBiomeId(), null, b.getBiomeId(), objective, null);
        if (objective instanceof StructureObjective s) return new LocationNeed(dim, "structure", s.getStructureId(), null, s.getStructureId(), objective, null);
        if (objective instanceof DimensionObjective d) return new LocationNeed(d.getDimensionId(), "dimension", d.getDimensionId(), null, d.getDimensionId(), objective, null);
        return null;
    }

    /**
     * Entry point with no inherited dimension. The fallback is the dimension to use when no
     * condition names one.
     */
    static LocationNeed fromRequirements(QuestPrerequisites requirements, String fallbackDimension) {
        return fromRequirements(requirements, fallbackDimension, null);
    }

    /**
     * An OR group returns the first condition that yields any need. An AND group first collects
     * its DIMENSION conditions, and two different ones make the need unsupported. It then reads
     * biome and structure conditions in that dimension. For example, AND(dimension nether,
     * structure fortress, biome wastes) gives a fortress structure need in the nether with
     * required biome wastes.
     */
    private static LocationNeed fromRequirements(QuestPrerequisites requirements, String fallbackDimension,
                                                 String inheritedDimension) {
        if (requirements == null) return null;
        if (requirements.operator() == QuestPrerequisites.Operator.OR) {
            for (QuestPrerequisites.Condition condition : requirements.conditions()) {
                LocationNeed candidate = fromCondition(condition, fallbackDimension, inheritedDimension);
                if (candidate != null) return candidate;
            }
            return null;
        }
        // A dimension inherited from an outer AND group must agree with any dimension found at
        // this level.
        String dimension = inheritedDimension;
        for (QuestPrerequisites.Condition condition : requirements.conditions()) {
            if (condition != null && !condition.isNestedGroup()
                    && condition.getType() == QuestPrerequisites.ConditionType.DIMENSION) {
                if (dimension != null && !dimension.equals(condition.getDimensionId())) {
                    return new LocationNeed(fallbackDimension, "unsupported", "", null, "", null, null);
                }
                dimension = condition.getDimensionId();
            }
        }
        LocationNeed biome = null;
        LocationNeed structure = null;
        for (QuestPrerequisites.Condition condition : requirements.conditions()) {
            LocationNeed candidate = fromCondition(condition, fallbackDimension, dimension);
            // Dimension candidates were handled above, so they do not count as a constraint here.
            if (candidate == null || "dimension".equals(candidate.kind())) continue;
            if ("structure".equals(candidate.kind())) structure = mergeConstraint(structure, candidate);
            else if ("biome".equals(candidate.kind())) biome = mergeConstraint(biome, candidate);
            else return candidate;
        }
        if (structure != null && "unsupported".equals(structure.kind())) return structure;
        if (biome != null && "unsupported".equals(biome.kind())) return biome;
        // Estructura y bioma en dimensiones distintas no se pueden combinar en un destino.
        if (structure != null && biome != null && !structure.dimension().equals(biome.dimension())) {
            return new LocationNeed(fallbackDimension, "unsupported", "", null,
                    structure.label() + " / " + biome.label(), null, null);
        }
        if (structure != null) {
            return new LocationNeed(
                    structure.dimension(), structure.kind(), structure.identifier(),
                    structure.explicit(), structure.label(), structure.objective(),
                    biome == null ? structure.requiredBiome() : biome.identifier());
        }
        if (biome != null) return biome;
        // An AND group with only a dimension condition still guides the player to that dimension.
        return dimension == null ? null
                : new LocationNeed(dimension, "dimension", dimension, null, dimension, null, null);
    }

    /**
     * Two constraints of the same kind must agree on identifier and dimension. Otherwise they
     * become unsupported, with both labels joined by " / ". When they agree, the one with explicit
     * coordinates is kept.
     */
    private static LocationNeed mergeConstraint(LocationNeed previous, LocationNeed next) {
        if (previous == null) return next;
        if (!previous.kind().equals(next.kind()) || !previous.identifier().equals(next.identifier())
                || !Objects.equals(previous.dimension(), next.dimension())) {
            return new LocationNeed(previous.dimension(), "unsupported", "", null,
                    previous.label() + " / " + next.label(), null, null);
        }
        return previous.explicit() == null && next.explicit() != null ? next : previous;
    }

    /**
     * Nested groups recurse with the inherited dimension. Leaf conditions use the inherited
     * dimension, or the fallback when there is none. Condition types other than biome, structure
     * and dimension give no location.
     */
    private static LocationNeed fromCondition(QuestPrerequisites.Condition c, String fallbackDimension,
                                              String inheritedDimension) {
        if (c == null) return null;
        if (c.isNestedGroup()) return fromRequirements(c.getNested(), fallbackDimension, inheritedDimension);
        String dimension = inheritedDimension == null ? fallbackDimension : inheritedDimension;
        return switch (c.getType()) {
            case BIOME -> new LocationNeed(dimension, "biome", c.getBiomeId(), null, c.getBiomeId(), null, null);
            case STRUCTURE -> {
                var h = c.getStructureHint();
                // A structure hint's dimension is used unless it contradicts an inherited one. For
                // example, inherited nether with a hint for the overworld is incompatible, so the
                // result stays in the nether and the hint's coordinates are dropped.
                boolean compatible = h == null || h.dimensionId() == null
                        || inheritedDimension == null || inheritedDimension.equals(h.dimensionId());
                String d = compatible && h != null && h.dimensionId() != null ? h.dimensionId() : dimension;
                yield new LocationNeed(d, "structure", c.getStructureId(),
                        compatible && h != null && h.hasCoordinates()
                                ? new BlockPos(h.x(), h.y(), h.z()) : null, c.getStructureId(), null, null);
            }
            case DIMENSION -> new LocationNeed(c.getDimensionId(), "dimension", c.getDimensionId(), null, c.getDimensionId(), null, null);
            default -> null;
        };
    }

    /**
     * A value that does not parse as a resource location yields the fallback key.
     */
    private static ResourceKey<Level> parseDimension(String value, ResourceKey<Level> fallback) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id == null ? fallback : ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    /**
     * With no biome search on the worker, the head of the queue is taken. Otherwise the first
     * non-biome request is removed and returned, and biome requests stay queued. If only biome
     * requests remain, the result is null.
     */
    private static SearchRequest nextRequest() {
        if (biomeInFlight == null) return QUEUE.pollFirst();
        Iterator<SearchRequest> it = QUEUE.iterator();
        while (it.hasNext()) {
            SearchRequest candidate = it.next();
            if (!"biome".equals(candidate.need().kind())) {
                it.remove();
                return candidate;
            }
        }
        return null;
    }

    private static void execute(SearchRequest request, MinecraftServer server) {
        ServerPlayer requester = server.m_6846_().m_11259_(request.player());
        // Requests whose player left or changed dimension are dropped. Clearing PENDING lets a
        // later refresh queue the key again.
        if (requester == null || !requester.m_9236_().m_46472_().m_135782_().equals(request.key().dimension())) {
            PENDING.remove(request.key());
            return;
        }
        // The request runs only if the player still tracks the same quest, can still track it, and
        // still derives an equal LocationNeed. Otherwise it is stale and dropped.
        boolean current = StatsProvider.get(StatsCapability.INSTANCE, requester).map(data ->
                Objects.equals(request.questId(), data.getPlayerQuestData().getTrackedQuestId())
                && canTrack(requester, data, request.questId())
                && Objects.equals(request.need(), locationNeed(requester, data.getPlayerQuestData(),
                request.questId(), QuestRegistry.getQuest(request.questId())))).orElse(false);
        if (!current) {
            PENDING.remove(request.key());
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, request.key().dimension()));
        BlockPos found = null;
        // The start time is passed on, so the cache entry records how long the search took.
        long start = System.nanoTime();
        // A biome search handed to the worker returns here with its key still pending. If the
        // worker rejects it, execution falls through to the same search on this thread.
        if (level != null && "biome".equals(request.need().kind())
                && startBiomeSearch(request, server, level, start)) return;
        PENDING.remove(request.key());
        if (level != null) {
            // Cualquier fallo al localizar el destino se trata como "no encontrado"
            // y SIGUE al fallback normal de abajo para que la ruta no quede colgada.
            try {
                if ("biome".equals(request.need().kind())) {
                    Predicate<Holder<Biome>> predicate = biomePredicate(request.need().identifier());
                    // The level's biome locator runs with the configured search radius and the
                    // fixed arguments 32 and 64. A null result means no match.
                    Pair<BlockPos, Holder<Biome>> result = level.m_215069_(predicate, request.origin(),
                            ConfigManager.getServerConfig().getQuestGuidance().getSearchRadius(), 32, 64);
                    if (result != null) found = result.getFirst();
                } else if ("structure".equals(request.need().kind())) {
                    ResourceLocation id = ResourceLocation.m_135820_(request.need().identifier());
                    // An identifier that does not parse skips the structure lookup, leaving found
                    // null.
                    if (id != null) found = StructureLocator.locateStructure(level,
                            ResourceKey.m_135785_(Registries.f_256944_, id), request.origin());
                    // Se descarta la estructura hallada si no está en el bioma requerido.
                    if (found != null && request.need().requiredBiome() != null
                            && !QuestLocationHelper.matchesBiome(level, found, request.need().requiredBiome())) {
                        found = null;
                    }
                }
            } catch (RuntimeException failure) {
                found = null;
                warnSearchFailure(request, failure);
            }
        }
        // Every path that reaches here caches a result, including failures and misses.
        finishSearch(request, server, level, found, start);
    }

    /**
     * Predicate, radius and origin are read on the tick thread before submission. The worker
     * catches its own RuntimeExceptions and always posts a completion, even after a failure. The
     * method returns false only when the executor rejects the task.
     */
    private static boolean startBiomeSearch(SearchRequest request, MinecraftServer server, ServerLevel level, long start) {
        Predicate<Holder<Biome>> predicate = biomePredicate(request.need().identifier());
        int radius = ConfigManager.getServerConfig().getQuestGuidance().getSearchRadius();
        BlockPos origin = request.origin();
        try {
            BIOME_SEARCH.execute(() -> {
                BlockPos result = null;
                RuntimeException error = null;
                try {
                    Pair<BlockPos, Holder<Biome>> hit = level.m_215069_(predicate, origin, radius, 32, 64);
                    if (hit != null) result = hit.getFirst();
                } catch (RuntimeException failure) {
                    error = failure;
                }
                BlockPos found = result;
                RuntimeException failure = error;
                // Locals are copied into effectively final variables so the completion lambda can
                // capture them.
                COMPLETED_SEARCHES.add(() -> completeBiomeSearch(request, server, level, found, failure, start));
            });
        } catch (RejectedExecutionException rejected) {
            return false;
        }
        // Marked in flight only after submission succeeds.
        biomeInFlight = request;
        return true;
    }

    private static void completeBiomeSearch(SearchRequest request, MinecraftServer server, ServerLevel level,
                                            BlockPos found, RuntimeException failure, long start) {
        // The identity check drops results for a request that is no longer in flight, such as one
        // submitted before invalidateCaches reset biomeInFlight.
        if (biomeInFlight != request) return;
        biomeInFlight = null;
        PENDING.remove(request.key());
        if (failure != null) {
            found = null;
            warnSearchFailure(request, failure);
        }
        finishSearch(request, server, level, found, start);
    }

    /**
     * Wall-clock time of the last logged tick failure, used for throttling.
     */
    private static long lastTickFailureLog;

    /** Los fallos de un tick se registran como mucho una vez por minuto. */
    private static void tickFailure(RuntimeException failure) {
        long now = System.currentTimeMillis();
        if (now - lastTickFailureLog < 60_000L) return;
        lastTickFailureLog = now;
        LogUtil.warn(Env.SERVER, "Quest guidance tick failed (ignored): {}", failure.toString());
    }

    private static void warnSearchFailure(SearchRequest request, RuntimeException failure) {
        LogUtil.warn(Env.SERVER, "Quest guidance search failed for {} '{}' in {}: {}",
                request.need().kind(), request.need().identifier(),
                request.key().dimension(), failure.toString());
    }

    /**
     * A biome miss tries the configured anchors and sightings before caching. The result is cached
     * together with the tick and search duration. The requester is refreshed only if they still
     * track the same quest, and that refresh reads the new cache entry and may set their stable
     * target.
     */
    private static void finishSearch(SearchRequest request, MinecraftServer server, ServerLevel level, BlockPos found, long start) {
        // Si la búsqueda de bioma no dio resultado, se recurre a anclas configuradas o avistamientos.
        if (found == null && level != null && "biome".equals(request.need().kind())) {
            found = fallbackBiomeTarget(level, request.need().identifier(), request.origin());
        }
        // Eviction happens only when adding a new key to a full cache. Overwriting an existing key
        // does not evict and does not change its insertion position.
        if (!CACHE.containsKey(request.key()) && CACHE.size() >= MAX_CACHE) CACHE.remove(CACHE.keySet().iterator().next());
        CACHE.put(request.key(), new CachedTarget(found, server.m_129921_(), System.nanoTime() - start));
        ServerPlayer player = server.m_6846_().m_11259_(request.player());
        if (player != null && Objects.equals(request.questId(),
                StatsProvider.get(StatsCapability.INSTANCE, player).resolve().map(d -> d.getPlayerQuestData().getTrackedQuestId()).orElse(null))) {
            refresh(player);
        }
    }

    /**
     * Última posición útil para un bioma: une las anclas configuradas ({@code biome_waypoints})
     * con los avistamientos registrados ({@link BiomeSightings}) y se queda con la más cercana.
     * Sin ninguna de las dos devuelve null.
     */
    private static BlockPos fallbackBiomeTarget(ServerLevel level, String identifier, BlockPos origin) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        String dimension = level.m_46472_().m_135782_().toString();
        var anchors = ConfigManager.getServerConfig().getQuestGuidance().getBiomeWaypoints().get(identifier);
        if (anchors != null) {
            for (var anchor : anchors) {
                if (anchor != null && dimension.equals(anchor.getDimension())) {
                    BlockPos pos = new BlockPos(anchor.getX(), anchor.getY(), anchor.getZ());
                    double distance = pos.m_123331_(origin);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = pos;
                    }
                }
            }
        }
        try {
            BlockPos seen = BiomeSightings.get(level.m_7654_()).nearest(level, identifier, origin);
            if (seen != null && seen.m_123331_(origin) < bestDistance) best = seen;
        } catch (RuntimeException ignored) {
            // Best-effort: un fallo del registro no puede tumbar el tick del guiado.
        }
        return best;
    }

    private static Predicate<Holder<Biome>> biomePredicate(String value) {
        // A null or unparseable identifier gives a predicate that matches nothing, so the search
        // misses and finishSearch falls back to anchors and sightings.
        if (value == null) return ignored -> false;
        // A leading '#' names a biome tag. Otherwise the value must equal the biome's id.
        if (value.startsWith("#")) {
            ResourceLocation id = ResourceLocation.m_135820_(value.substring(1));
            if (id == null) return ignored -> false;
            TagKey<Biome> tag = TagKey.m_203882_(Registries.f_256952_, id);
            return h -> h.m_203656_(tag);
        }
        ResourceLocation id = ResourceLocation.m_135820_(value);
        return id == null ? ignored -> false : h -> h.m_203373_(id);
    }

    /**
     * Sends only when the projection differs from the last one for this player. Each send
     * increments generation. A projection with a target shows or replaces the waypoint, titled by
     * the quest's translation key. Without a target, the waypoint is removed.
     */
    private static void publish(ServerPlayer player, Projection projection) {
        Projection previous = LAST.put(player.m_20148_(), projection);
        if (projection.equals(previous)) return;
        long next = ++generation;
        NetworkHandler.sendToPlayer(new SagaGuidanceS2C(projection.questId(), projection.sagaName(),
                projection.dimension(), projection.target(), projection.label(), projection.state(), next), player);
        if (projection.target() != null) {
            Quest quest = QuestRegistry.getQuest(projection.questId());
            Component title = quest == null ? Component.m_237115_("gui.dragonminez.champions.tracker.saga")
                    : Component.m_237115_(quest.getTitle());
            // Los destinos de bioma se marcan como zona de búsqueda.
            boolean area = quest != null && StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
                LocationNeed need = locationNeed(player, data.getPlayerQuestData(), projection.questId(), quest);
                return need != null && "biome".equals(need.kind());
            }).orElse(false);
            ChampionsCoreWaypointBridge.show(player, parseDimension(projection.dimension(), player.m_9236_().m_46472_()),
                    projection.target(), title, area,
                    area ? Component.m_237115_("gui.dragonminez.champions.marker.search_area") : Component.m_237119_());
        } else {
            ChampionsCoreWaypointBridge.remove(player);
        }
    }

    /**
     * Used on server stop and callable elsewhere. It does not reset generation or the log
     * throttle, and it sends nothing, so clients keep their waypoints until the next publish.
     */
    public static void invalidateCaches() {
        CACHE.clear();
        PENDING.clear();
        QUEUE.clear();
        LAST.clear();
        STABLE.clear();
        AUTO_START_ATTEMPTS.clear();
        biomeInFlight = null;
        COMPLETED_SEARCHES.clear();
    }

    private record AutoStartAttempt(String questId, long tick) {}

    private record StableTarget(String questId, LocationNeed need, BlockPos position) {}
    private record SagaQuest(Saga saga, int index) {}
    /**
     * kind is one of "coords", "biome", "structure", "dimension" or "unsupported" as built in this
     * class. identifier holds the biome or structure id. explicit is a known position.
     * requiredBiome filters structure results. Record equality is how refresh and execute detect a
     * changed need.
     */
    record LocationNeed(String dimension, String kind, String identifier, BlockPos explicit,
                        String label, QuestObjective objective, String requiredBiome) {}
    /**
     * Holds no player or quest, so every player needing the same target in the same 1024-block
     * region shares one search and one cache entry.
     */
    record SearchKey(ResourceLocation dimension, String kind, String identifier,
                     String requiredBiome, int regionX, int regionZ) {}
    private record SearchRequest(SearchKey key, UUID player, String questId, BlockPos origin, LocationNeed need) {}
    /**
     * A null position records a miss. tick is when it was cached and drives the retry window.
     */
    private record CachedTarget(BlockPos position, long tick, long durationNanos) {}
    /**
     * Record equality lets publish skip resending identical guidance.
     */
    private record Projection(String questId, String sagaName, String dimension, BlockPos target,
                              String label, SagaGuidanceS2C.State state) {
        /**
         * Empty strings, no target and state NONE, so publishing it also removes the waypoint.
         */
        static Projection none() { return new Projection("", "", "", null, "", SagaGuidanceS2C.State.NONE); }
    }
}
