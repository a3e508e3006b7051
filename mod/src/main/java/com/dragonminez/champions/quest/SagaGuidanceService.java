/*
 * Works out, for each player, the next place their tracked saga or quest needs them to go, and
 * pushes that to the client as a SagaGuidanceS2C packet plus a world waypoint. refresh first
 * confirms or replaces the tracked quest. It then derives a LocationNeed through locationNeed,
 * which checks the dragon scene, managed dragon, ship, saga NPC, configured start waypoint,
 * unfinished objectives and start requirements in that order. The result is either answered at
 * once or turned into a SearchKey that is queued for a structure or biome search. serverTick runs
 * finished background biome searches, executes at most one queued request, and every refresh
 * interval refreshes each online player. Results flow through CACHE and STABLE into publish, which
 * sends only when the Projection changes. The background thread touches none of the static maps
 * and hands its result back through COMPLETED_SEARCHES.
 */
package com.dragonminez.champions.quest;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.dragon.ManagedDragonBridge;
import com.dragonminez.champions.dragon.ManagedDragonGuia;
import com.dragonminez.champions.dragon.cena.CenaDragaoGuia;
import com.dragonminez.champions.sagasuper.navio.NavioGuia;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaGuia;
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
import com.dragonminez.common.quest.QuestLugares;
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
import net.minecraft.network.chat.MutableComponent;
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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SagaGuidanceService {

    /**
     * Player block coordinates shifted right by this amount group searches into 1024-block
     * regions. For example x = 2500 gives region 2, and x = -1 gives region -1 because the
     * arithmetic shift rounds toward negative infinity.
     */
    private static final int REGION_SHIFT = 10;
    /**
     * Bound on CACHE entries. finishSearch evicts the first key in iteration order once the bound
     * is reached, and since this LinkedHashMap keeps insertion order, that is the oldest
     * insertion.
     */
    private static final int MAX_CACHE = 2048;
    /**
     * Cap on distinct outstanding search keys. Beyond it refresh still publishes SEARCHING but
     * queues nothing, so the player is simply retried on a later refresh.
     */
    private static final int MAX_PENDING = 256;

    /**
     * Search results shared by all players, keyed by dimension, kind, identifier, required biome
     * and region. A null position records a failed search and is reused only until the configured
     * retry ticks pass.
     */
    private static final Map<SearchKey, CachedTarget> CACHE = new LinkedHashMap<>();
    /**
     * Keys already queued or running, so one region is searched once even when several players ask
     * for it. execute, completeBiomeSearch and invalidateCaches remove keys from it.
     */
    private static final Set<SearchKey> PENDING = new HashSet<>();
    /**
     * FIFO of search requests; nextRequest takes at most one per server tick.
     */
    private static final ArrayDeque<SearchRequest> QUEUE = new ArrayDeque<>();
    /**
     * Last Projection sent per player, so publish can skip unchanged ones. Removing an entry
     * forces the next publish to send.
     */
    private static final Map<UUID, Projection> LAST = new HashMap<>();
    /**
     * Per-player resolved position held while the quest id and the LocationNeed stay equal, so
     * walking into another region neither triggers a new search nor moves the marker.
     */
    private static final Map<UUID, StableTarget> STABLE = new HashMap<>();
    /**
     * Last automatic start try per player, used to throttle tryStartTrackedCombatQuest.
     */
    private static final Map<UUID, AutoStartAttempt> AUTO_START_ATTEMPTS = new HashMap<>();
    /**
     * A repeat start of the same quest waits 600 server ticks, which is 30 seconds at the normal
     * 20 ticks per second.
     */
    private static final long AUTO_START_RETRY_TICKS = 600L;
    /**
     * Increased before every SagaGuidanceS2C packet and sent with it. invalidateCaches does not
     * reset it, so values keep rising for the life of the JVM.
     */
    private static long generation;
    /**
     * A single low-priority daemon thread, so biome searches run one at a time off the server
     * thread and never keep the JVM from exiting.
     */
    private static final ExecutorService BIOME_SEARCH =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "DMZ saga guidance biome search");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
    /**
     * Callbacks posted by the biome thread. serverTick runs them on the server thread, which is
     * where biomeInFlight, PENDING and CACHE are updated.
     */
    private static final ConcurrentLinkedQueue<Runnable> COMPLETED_SEARCHES =
            new ConcurrentLinkedQueue<>();
    /**
     * The request currently searched in the background, or null. While it is set, nextRequest
     * holds back other biome requests, and completeBiomeSearch drops any result whose request is
     * not this exact instance.
     */
    private static SearchRequest biomeInFlight;
    /**
     * Wall-clock milliseconds of the last tick-failure warning, used to limit those logs to one
     * per minute.
     */
    private static long lastTickFailureLog;

    private SagaGuidanceService() {
    }

    /**
     * A quest is trackable when it exists and is not completed, and is either accepted or is a
     * saga quest whose saga is unlocked and whose position in that saga passes
     * isSagaQuestTrackable. Any null argument yields false.
     */
    public static boolean canTrack(ServerPlayer player, StatsData data, String questId) {
        if (player == null || data == null || questId == null) {
            return false;
        }
        Quest quest = QuestRegistry.getQuest(questId);
        if (quest == null || data.getPlayerQuestData().isQuestCompleted(questId)) {
            return false;
        }
        if (data.getPlayerQuestData().isQuestAccepted(questId)) {
            return true;
        }
        SagaQuest saga = findSagaQuest(questId);
        return saga != null && QuestAvailabilityChecker.isSagaUnlocked(saga.saga(), data.getPlayerQuestData())
                && QuestAvailabilityChecker.isSagaQuestTrackable(quest, saga.saga(), saga.index(), data);
    }

    /**
     * Does its work only in the END phase. The order matters: finished background searches run
     * first, so a completed biome search clears biomeInFlight before nextRequest picks. Then one
     * request runs, then the periodic refresh. Each step catches its own runtime exceptions.
     */
    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        Runnable completedSearch;
        while ((completedSearch = COMPLETED_SEARCHES.poll()) != null) {
            try {
                completedSearch.run();
            } catch (RuntimeException exception) {
                tickFailure(exception);
            }
        }
        try {
            SearchRequest request = nextRequest();
            if (request != null) {
                execute(request, server);
            }
        } catch (RuntimeException exception) {
            // A failing search must not break the server tick.
            tickFailure(exception);
        }

        // Players are refreshed only on ticks divisible by the configured interval; with 20, that
        // is ticks 0, 20, 40 and so on.
        int refresh = ConfigManager.getServerConfig().getQuestGuidance().getRefreshTicks();
        if (server.m_129921_() % refresh != 0) {
            return;
        }
        // Each online player is first passed to BiomeSightings.observe, whose stored data
        // fallbackBiomeTarget reads back later, and is then refreshed.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                BiomeSightings.observe(player);
            } catch (RuntimeException ignored) {
                // Biome observation is only an optional cache fallback.
            }
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends guidance right after login instead of waiting for the next periodic refresh.
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Forgetting the last Projection makes publish send a packet even if the recomputed
            // Projection equals the one sent before the dimension change.
            LAST.remove(player.m_20148_());
            refresh(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops all per-player state and removes the waypoint, so nothing leaks across
            // sessions.
            LAST.remove(player.m_20148_());
            STABLE.remove(player.m_20148_());
            AUTO_START_ATTEMPTS.remove(player.m_20148_());
            ChampionsCoreWaypointBridge.remove(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // The state is static, so it is cleared here to keep nothing across a server restart
        // within the same JVM.
        invalidateCaches();
    }

    public static void refresh(ServerPlayer player) {
        // Does nothing for a player without the stats capability.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> refresh(player, data));
    }

    /**
     * Every path ends in exactly one publish call, or in a recursive refresh that publishes. The
     * steps run in this order: fix the tracked quest, derive the need, resolve the dimension,
     * check arrival, use an explicit point, use the held stable target, use the cache, and only
     * then queue a search.
     */
    private static void refresh(ServerPlayer player, StatsData stats) {
        var guidance = ConfigManager.getServerConfig().getQuestGuidance();
        if (!guidance.isEnabled()) {
            publish(player, Projection.none());
            return;
        }
        PlayerQuestData quests = stats.getPlayerQuestData();
        String questId = quests.getTrackedQuestId();
        // When the tracked id is no longer trackable, automatic tracking picks a replacement that
        // prefers the current saga. With automatic tracking off, the id is cleared to null.
        // ProgressionSyncS2C is sent only when the id actually changes.
        if (!canTrack(player, stats, questId)) {
            SagaQuest current = findSagaQuest(questId);
            String replacement = quests.isAutomaticSagaTracking()
                    ? autoSelect(player, stats, current == null ? null : current.saga())
                    : null;
            if (!Objects.equals(questId, replacement)) {
                quests.setTrackedQuestId(replacement);
                questId = replacement;
                NetworkHandler.sendToPlayer(new ProgressionSyncS2C(player), player);
            }
        }
        if (questId == null) {
            STABLE.remove(player.m_20148_());
            publish(player, Projection.none());
            return;
        }
        Quest quest = QuestRegistry.getQuest(questId);
        SagaQuest saga = findSagaQuest(questId);
        LocationNeed need = locationNeed(player, quests, questId, quest);

        // QuestLugares.destinoDoRastreador may redirect the tracker to another dimension. When it
        // returns an id, the need is replaced by a plain "dimension" need for that id.
        String bridgeDimension = QuestLugares.destinoDoRastreador(questId,
                need == null ? null : need.dimension(),
                need == null ? null : need.kind(),
                quests.isQuestAccepted(questId),
                player.m_9236_().m_46472_().m_135782_().toString(),
                QuestLugares.planetaLigado(false));
        if (bridgeDimension != null) {
            need = new LocationNeed(bridgeDimension, "dimension", bridgeDimension, null, bridgeDimension, null, null);
        }

        StableTarget previous = STABLE.get(player.m_20148_());
        // Held targets are compared by record equality of the LocationNeed, so any change in kind,
        // identifier, dimension, position, objective or required biome discards them.
        if (previous != null && (!Objects.equals(previous.questId(), questId) || !Objects.equals(previous.need(), need))) {
            STABLE.remove(player.m_20148_());
            previous = null;
        }
        Saga displaySaga = saga == null ? null : saga.saga();
        String sagaName = displaySaga == null ? "" : displaySaga.getName();
        // Nothing to travel to: a qualifying combat quest is started automatically and refresh
        // runs again to show the accepted quest; otherwise READY is shown with no dimension.
        if (need == null) {
            if (tryStartTrackedCombatQuest(player, stats, questId, quest)) {
                refresh(player, stats);
                return;
            }
            publish(player, new Projection(questId, sagaName, "", null, "", SagaGuidanceS2C.State.READY));
            return;
        }

        // Ids that cannot be parsed fall back to the player's current dimension.
        ResourceKey<Level> dimension = parseDimension(need.dimension(), player.m_9236_().m_46472_());
        ServerLevel level = player.f_8924_.m_129880_(dimension);
        // When TerraDosJogadores.eh accepts the target id, the key is replaced by
        // TerraDosJogadores.chave for this server.
        if (TerraDosJogadores.eh(dimension.m_135782_().toString())) {
            dimension = TerraDosJogadores.chave(player.f_8924_);
            level = player.f_8924_.m_129880_(dimension);
        }
        // Use the player's current dimension when it matches the target dimension.
        if (dimension != player.m_9236_().m_46472_()
                && QuestLocationHelper.dimensionMatches(player.m_9236_().m_46472_().m_135782_().toString(),
                dimension.m_135782_().toString())) {
            dimension = player.m_9236_().m_46472_();
            level = player.f_8924_.m_129880_(dimension);
        }
        // The target dimension is not loaded on this server, so there is nothing to point at.
        if (level == null) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.NOT_FOUND));
            return;
        }
        // In another dimension the client gets the target dimension and any explicit point, but no
        // search runs, because searches need the player's level.
        if (dimension != player.m_9236_().m_46472_()) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), need.explicit(), need.label(), SagaGuidanceS2C.State.WRONG_DIMENSION));
            return;
        }
        // Arrival is checked before any search, so a player already standing at the goal never
        // waits for one.
        if (stateAt(player, stats, questId, quest, need) == SagaGuidanceS2C.State.READY) {
            if (tryStartTrackedCombatQuest(player, stats, questId, quest)) {
                refresh(player, stats);
                return;
            }
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.READY));
            return;
        }
        // A dimension or unsupported need has no point to search for, so reaching this line
        // without READY means NOT_FOUND.
        if ("dimension".equals(need.kind()) || "unsupported".equals(need.kind())) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.NOT_FOUND));
            return;
        }
        // Explicit coordinates skip searching. If a required biome is set and the point is not in
        // that biome, the result is NOT_FOUND and no point is shown.
        if (need.explicit() != null) {
            boolean valid = need.requiredBiome() == null
                    || QuestLocationHelper.matchesBiome(level, need.explicit(), need.requiredBiome());
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(),
                    valid ? need.explicit() : null, need.label(),
                    valid ? stateAt(player, stats, questId, quest, need) : SagaGuidanceS2C.State.NOT_FOUND));
            return;
        }
        // Hold a successful resolution while the player moves so the marker does not flicker or
        // jump to another structure. Retry frequently only when no target exists.
        if (previous != null) {
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(),
                    previous.position(), need.label(), SagaGuidanceS2C.State.TRAVEL));
            return;
        }
        // The key leaves out the player and the quest, so players in the same region with the same
        // need share one search. A player at x 3000, z -500 gets region (2, -1).
        SearchKey key = new SearchKey(dimension.m_135782_(), need.kind(), need.identifier(),
                need.requiredBiome(),
                player.m_20183_().m_123341_() >> REGION_SHIFT, player.m_20183_().m_123343_() >> REGION_SHIFT);
        CachedTarget cached = CACHE.get(key);
        long now = player.f_8924_.m_129921_();
        // A found position is always reused and becomes the stable target. A miss is reused only
        // within retry ticks. With retry 200 and a miss stored at tick 1000, NOT_FOUND shows until
        // tick 1199, and a new search is queued from tick 1200.
        if (cached != null && (cached.position() != null
                || now - cached.tick() < guidance.getRetryTicks())) {
            if (cached.position() != null) {
                STABLE.put(player.m_20148_(), new StableTarget(questId, need, cached.position()));
            }
            publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(),
                    cached.position(), need.label(),
                    cached.position() == null ? SagaGuidanceS2C.State.NOT_FOUND
                            : stateAt(player, stats, questId, quest, need)));
            return;
        }
        // The size check comes first so the set stays bounded; add returning false means the key
        // is already queued or running, so no duplicate is added.
        if (PENDING.size() < MAX_PENDING && PENDING.add(key)) {
            QUEUE.addLast(new SearchRequest(key, player.m_20148_(), questId, player.m_20183_(), need));
        }
        publish(player, new Projection(questId, sagaName, dimension.m_135782_().toString(), null, need.label(), SagaGuidanceS2C.State.SEARCHING));
    }

    /**
     * Returns READY or TRAVEL. A coordinate need without an objective compares squared distance
     * with the squared arrival radius: with radius 8, 64 or less is READY, and a point 6 blocks
     * east and 6 south (72) is TRAVEL. A need with an objective is READY when its location
     * condition is met. A need without one is READY when the quest's start requirements are met.
     */
    private static SagaGuidanceS2C.State stateAt(ServerPlayer player,
                                                 StatsData stats,
                                                 String questId,
                                                 Quest quest,
                                                 LocationNeed need) {
        // Coordinate targets without an objective are reached within the arrival radius.
        if (need.objective() == null && "coords".equals(need.kind()) && need.explicit() != null) {
            int arrival = ConfigManager.getServerConfig().getQuestGuidance().getArrivalRadius();
            return player.m_20183_().m_123331_(need.explicit()) <= arrival * arrival
                    ? SagaGuidanceS2C.State.READY : SagaGuidanceS2C.State.TRAVEL;
        }
        if (need.objective() != null && QuestLocationHelper.isLocationConditionMet(player, need.objective())) {
            return SagaGuidanceS2C.State.READY;
        }
        if (need.objective() == null
                && QuestAvailabilityChecker.areStartRequirementsMet(quest, questId, player, stats)) {
            return SagaGuidanceS2C.State.READY;
        }
        return SagaGuidanceS2C.State.TRAVEL;
    }

    /**
     * Starts the tracked quest for the player only when it is an auto-start candidate, its start
     * requirements are met, it is still trackable, and this player is their party's quest
     * controller. The attempt is recorded before QuestService.startQuest runs, so failing starts
     * are throttled too, and any error is shown to the player. It returns true only when the start
     * produced no error and the quest now reads as accepted.
     */
    private static boolean tryStartTrackedCombatQuest(ServerPlayer player,
                                                      StatsData stats,
                                                      String questId,
                                                      Quest quest) {
        PlayerQuestData quests = stats.getPlayerQuestData();
        if (!isAutoStartCandidate(quests, questId, quest)
                || !QuestAvailabilityChecker.areStartRequirementsMet(quest, questId, player, stats)
                || !canTrack(player, stats, questId)
                || PartyManager.resolveQuestController(player) != player) {
            return false;
        }
        long tick = player.f_8924_.m_129921_();
        AutoStartAttempt previous = AUTO_START_ATTEMPTS.get(player.m_20148_());
        // Only a repeat of the same quest is throttled; switching to another quest id may try at
        // once.
        if (previous != null && previous.questId().equals(questId) && tick - previous.tick() < AUTO_START_RETRY_TICKS) {
            return false;
        }
        AUTO_START_ATTEMPTS.put(player.m_20148_(), new AutoStartAttempt(questId, tick));
        Component error = QuestService.startQuest(player, questId);
        if (error != null) {
            player.m_213846_(error);
        }
        return error == null && quests.isQuestAccepted(questId);
    }

    /**
     * Only for manual tracking: automatic tracking must be off, the quest must be the tracked one,
     * it must be a saga quest in NOT_STARTED status, and it must have at least one KillObjective
     * whose spawn mode is QUEST.
     */
    static boolean isAutoStartCandidate(PlayerQuestData quests, String questId, Quest quest) {
        if (quests == null || quest == null || !quest.isSagaQuest()
                || quests.isAutomaticSagaTracking()
                || !Objects.equals(questId, quests.getTrackedQuestId())
                || quests.getQuestStatus(questId) != PlayerQuestData.QuestStatus.NOT_STARTED) {
            return false;
        }
        for (var objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill
                    && kill.getSpawnMode() == KillObjective.SpawnMode.QUEST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks a replacement quest in this order: the first accepted, incomplete, registered quest in
     * getAcceptedQuestIds order; then the first trackable quest of the saga passed as locked; then
     * the first trackable quest of each other saga for which isSagaLocked is true, in getAllSagas
     * order. Returns null when none qualifies.
     */
    private static String autoSelect(ServerPlayer player, StatsData stats, Saga locked) {
        PlayerQuestData quests = stats.getPlayerQuestData();
        for (String id : quests.getAcceptedQuestIds()) {
            if (!quests.isQuestCompleted(id) && QuestRegistry.getQuest(id) != null) return id;
        }
        String inside = firstTrackable(player, stats, locked);
        if (inside != null) return inside;
        for (Saga saga : QuestRegistry.getAllSagas().values()) {
            if (saga == locked || !quests.isSagaLocked(saga.getId())) continue;
            String candidate = firstTrackable(player, stats, saga);
            if (candidate != null) return candidate;
        }
        return null;
    }

    private static String firstTrackable(ServerPlayer player, StatsData stats, Saga saga) {
        // A null saga, or one for which isSagaLocked is false, yields no candidate.
        if (saga == null || !stats.getPlayerQuestData().isSagaLocked(saga.getId())) return null;
        for (int i = 0; i < saga.getQuests().size(); i++) {
            String id = PlayerQuestData.sagaQuestKey(saga.getId(), saga.getQuests().get(i).getId());
            if (canTrack(player, stats, id)) return id;
        }
        return null;
    }

    /**
     * Scans every saga and builds each key with sagaQuestKey until one equals the id. The cost
     * grows with the total number of saga quests, and it runs several times per refresh.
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
     * The first guidance source that returns an Alvo decides the result. A dragon or
     * managed-dragon Alvo with semAlvo set returns null, meaning no location, rather than falling
     * through to later sources. The configured start waypoint applies only before acceptance and
     * only with a parsable dimension; its label falls back to the quest id when blank.
     */
    private static LocationNeed locationNeed(ServerPlayer player, PlayerQuestData quests, String questId, Quest quest) {
        if (quest == null) return null;
        // Dragon scene target
        CenaDragaoGuia.Alvo dragon = CenaDragaoGuia.alvo(player, quests, questId, quest);
        if (dragon != null) {
            return dragon.semAlvo() ? null
                    : new LocationNeed(dragon.dimensao(), "coords", "", new BlockPos(dragon.x(), dragon.y(), dragon.z()), dragon.rotulo(), null, null);
        }
        // Managed dragon target
        if (ManagedDragonBridge.active()) {
            ManagedDragonGuia.Alvo ball = ManagedDragonGuia.alvo(player, quests, questId, quest);
            if (ball != null) {
                return ball.semAlvo() ? null
                        : new LocationNeed(ball.dimensao(), "coords", "",
                        new BlockPos(ball.x(), ball.y(), ball.z()), ball.rotulo(), null, null);
            }
        }
        // Ship target
        NavioGuia.Alvo navio = NavioGuia.alvo(player, quests, questId, quest);
        if (navio != null) {
            return new LocationNeed(navio.dimensao(), "coords", "", new BlockPos(navio.x(), navio.y(), navio.z()), navio.rotulo(), null, null);
        }
        // Saga NPC target
        NpcsSagaGuia.Alvo sagaNpc = NpcsSagaGuia.alvo(player, quests, questId, quest);
        if (sagaNpc != null) {
            return new LocationNeed(sagaNpc.dimensao(), "coords", "", new BlockPos(sagaNpc.x(), sagaNpc.y(), sagaNpc.z()), sagaNpc.rotulo(), null, null);
        }
        GeneralServerConfig.QuestWaypoint start = ConfigManager.getServerConfig().getQuestGuidance().getStartWaypoints().get(questId);
        if (!quests.isQuestAccepted(questId) && start != null
                && start.getDimension() != null
                && ResourceLocation.m_135820_(start.getDimension()) != null) {
            return new LocationNeed(start.getDimension(), "coords", "",
                    new BlockPos(start.getX(), start.getY(), start.getZ()),
                    start.getLabel() == null || start.getLabel().isBlank() ? questId : start.getLabel(), null, null);
        }
        // For an accepted quest, the first unfinished location objective, or the baba_earth talk
        // objective, drives guidance. With none left, the start requirements are read in the
        // player's current dimension.
        if (quests.isQuestAccepted(questId)) {
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                QuestObjective objective = quest.getObjectives().get(i);
                int required = quest.getObjectiveRequired(quests, questId, i);
                if (quests.getObjectiveProgress(questId, i) < required
                        && (QuestLocationHelper.isLocationObjective(objective)
                        || objective instanceof TalkToObjective talk && "baba_earth".equals(talk.getNpcId()))) {
                    return fromObjective(player, objective);
                }
            }
            return fromRequirements(quest.getStartRequirements(), player.m_9236_().m_46472_().m_135782_().toString());
        }
        // A quest not yet accepted whose start requirements are already met needs no travel.
        if (StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> QuestAvailabilityChecker.areStartRequirementsMet(quest, questId, player, stats))
                .orElse(false)) {
            return null;
        }
        // Guide toward the branch whose non-positional conditions are already met.
        QuestPrerequisites eligibleBranch = selectEligibleBranch(quest.getStartRequirements(),
                condition -> StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(stats -> QuestAvailabilityChecker.isNonPositionalConditionMet(condition, questId, player, stats))
                        .orElse(false));
        return fromRequirements(eligibleBranch, player.m_9236_().m_46472_().m_135782_().toString());
    }

    /** Flattens the requirements into one AND group, keeping only the first eligible condition of each OR group. */
    static QuestPrerequisites selectEligibleBranch(QuestPrerequisites requirements,
                                                   java.util.function.Predicate<QuestPrerequisites.Condition> eligible) {
        if (requirements == null) {
            return null;
        }
        List<QuestPrerequisites.Condition> conditions = new ArrayList<>();
        for (QuestPrerequisites.Condition condition : requirements.conditions()) {
            if (condition == null) continue;
            if (requirements.operator() == QuestPrerequisites.Operator.OR && !eligible.test(condition)) {
                continue;
            }
            if (condition.isNestedGroup()) {
                QuestPrerequisites nested = selectEligibleBranch(condition.getNested(), eligible);
                if (nested != null) conditions.addAll(nested.conditions());
            } else {
                conditions.add(condition);
            }
            if (requirements.operator() == QuestPrerequisites.Operator.OR) {
                break;
            }
        }
        return new QuestPrerequisites(QuestPrerequisites.Operator.AND, conditions);
    }

    /**
     * Coordinate, biome and structure objectives point into the player's current dimension.
     * Dimension objectives point into their own dimension. Any other objective type gives null.
     */
    private static LocationNeed fromObjective(ServerPlayer player, QuestObjective objective) {
        String sameDimension = player.m_9236_().m_46472_().m_135782_().toString();
        // The baba talk objective and the baba_palace structure objective both become a structure
        // search in the dimension returned by TerraDosJogadores.idNoServidor.
        if (objective instanceof TalkToObjective talk && "baba_earth".equals(talk.getNpcId())) {
            // Guide toward the Baba palace for the Baba talk objective.
            return new LocationNeed(TerraDosJogadores.idNoServidor(player.f_8924_), "structure", "dragonminez:baba_palace", null,
                    "dragonminez:baba_palace", objective, null);
        }
        if (objective instanceof StructureObjective structure && "dragonminez:baba_palace".equals(structure.getStructureId())) {
            return new LocationNeed(TerraDosJogadores.idNoServidor(player.f_8924_), "structure", structure.getStructureId(), null,
                    structure.getStructureId(), objective, null);
        }
        if (objective instanceof CoordsObjective coords) {
            return new LocationNeed(sameDimension, "coords", "", coords.getTargetPos(), "", objective, null);
        }
        if (objective instanceof BiomeObjective biome) {
            return new LocationNeed(sameDimension, "biome", biome.getBiomeId(), null, biome.getBiomeId(), objective, null);
        }
        if (objective instanceof StructureObjective structure) {
            return new LocationNeed(sameDimension, "structure", structure.getStructureId(), null, structure.getStructureId(), objective, null);
        }
        if (objective instanceof DimensionObjective dimension) {
            return new LocationNeed(dimension.getDimensionId(), "dimension", dimension.getDimensionId(), null, dimension.getDimensionId(), objective, null);
        }
        return null;
    }

    /**
     * Entry point with no required dimension yet; nested groups pass one down through the
     * three-argument form.
     */
    static LocationNeed fromRequirements(QuestPrerequisites requirements, String eventDimension) {
        return fromRequirements(requirements, eventDimension, null);
    }

    /**
     * An OR group returns the first branch that yields a need, without merging. An AND group first
     * gathers its DIMENSION conditions, and two different ids make the need unsupported.
     * Conditions are then combined: one structure with one biome becomes a structure need whose
     * requiredBiome is that biome. For example, AND[DIMENSION X, STRUCTURE S, BIOME B] gives
     * structure S in X that must lie in biome B. A group holding only a dimension yields a
     * dimension need.
     */
    private static LocationNeed fromRequirements(QuestPrerequisites requirements, String eventDimension, String requiredDimension) {
        if (requirements == null) return null;
        if (requirements.operator() == QuestPrerequisites.Operator.OR) {
            // Do not combine conditions from different branches; use the first one that yields a location.
            for (QuestPrerequisites.Condition condition : requirements.conditions()) {
                LocationNeed candidate = fromCondition(condition, eventDimension, requiredDimension);
                if (candidate != null) return candidate;
            }
            return null;
        }
        String dimension = requiredDimension;
        for (QuestPrerequisites.Condition condition : requirements.conditions()) {
            if (condition == null || condition.isNestedGroup()) continue;
            if (condition.getType() == QuestPrerequisites.ConditionType.DIMENSION) {
                if (dimension != null && !dimension.equals(condition.getDimensionId())) {
                    return new LocationNeed(eventDimension, "unsupported", "", null, "", null, null);
                }
                dimension = condition.getDimensionId();
            }
        }
        LocationNeed structure = null;
        LocationNeed biome = null;
        for (QuestPrerequisites.Condition condition : requirements.conditions()) {
            LocationNeed need = fromCondition(condition, eventDimension, dimension);
            // Dimension needs are already folded into the dimension variable. Any kind other than
            // structure or biome, such as an unsupported result from a nested group, is returned
            // at once.
            if (need == null || "dimension".equals(need.kind())) continue;
            if ("structure".equals(need.kind())) {
                structure = mergeConstraint(structure, need);
            } else if ("biome".equals(need.kind())) {
                biome = mergeConstraint(biome, need);
            } else {
                return need;
            }
        }
        if (structure != null && "unsupported".equals(structure.kind())) return structure;
        if (biome != null && "unsupported".equals(biome.kind())) return biome;
        // A structure and a biome in different dimensions cannot be searched together, so the
        // labels are joined into one unsupported need.
        if (structure != null && biome != null && !structure.dimension().equals(biome.dimension())) {
            return new LocationNeed(eventDimension, "unsupported", "", null, structure.label() + " / " + biome.label(), null, null);
        }
        if (structure != null) {
            return new LocationNeed(structure.dimension(), structure.kind(), structure.identifier(), structure.explicit(),
                    structure.label(), structure.objective(), biome == null ? structure.requiredBiome() : biome.identifier());
        }
        if (biome != null) return biome;
        return dimension == null ? null
                : new LocationNeed(dimension, "dimension", dimension, null, dimension, null, null);
    }

    /**
     * Two constraints of the same kind merge only when kind, identifier and dimension all match;
     * the merged need keeps whichever side has an explicit point. Otherwise the result is
     * unsupported with labels joined, as in "S1 / S2".
     */
    private static LocationNeed mergeConstraint(LocationNeed current, LocationNeed candidate) {
        if (current == null) return candidate;
        if (!current.kind().equals(candidate.kind())
                || !current.identifier().equals(candidate.identifier())
                || !Objects.equals(current.dimension(), candidate.dimension())) {
            return new LocationNeed(current.dimension(), "unsupported", "", null,
                    current.label() + " / " + candidate.label(), null, null);
        }
        return current.explicit() == null && candidate.explicit() != null ? candidate : current;
    }

    /**
     * Uses the required dimension when one is set, and otherwise the dimension the event happens
     * in. A structure hint's dimension and coordinates are used only when they do not conflict
     * with the required dimension. For example, with required X and a hint in Y that has
     * coordinates, the need lies in X with no explicit point, so a search runs instead. Condition
     * types other than biome, structure and dimension give null.
     */
    private static LocationNeed fromCondition(QuestPrerequisites.Condition condition,
                                              String eventDimension,
                                              String requiredDimension) {
        if (condition == null) return null;
        if (condition.isNestedGroup()) return fromRequirements(condition.getNested(), eventDimension, requiredDimension);
        String dimension = requiredDimension == null ? eventDimension : requiredDimension;
        return switch (condition.getType()) {
            case BIOME -> new LocationNeed(dimension, "biome", condition.getBiomeId(), null, condition.getBiomeId(), null, null);
            case STRUCTURE -> {
                var hint = condition.getStructureHint();
                boolean sameDimension = hint == null || hint.dimensionId() == null
                        || requiredDimension == null
                        || requiredDimension.equals(hint.dimensionId());
                String structureDimension = sameDimension && hint != null && hint.dimensionId() != null
                        ? hint.dimensionId() : dimension;
                yield new LocationNeed(
                    structureDimension,
                    "structure",
                    condition.getStructureId(),
                    sameDimension && hint != null && hint.hasCoordinates()
                        ? new BlockPos(hint.x().intValue(), hint.y().intValue(), hint.z().intValue()) : null,
                    condition.getStructureId(), null, null);
            }
            case DIMENSION -> new LocationNeed(condition.getDimensionId(), "dimension",
                    condition.getDimensionId(), null, condition.getDimensionId(), null, null);
            default -> null;
        };
    }

    /**
     * Unparsable ids fall back to the given dimension.
     */
    private static ResourceKey<Level> parseDimension(String id, ResourceKey<Level> fallback) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? fallback : ResourceKey.m_135785_(Registries.f_256858_, location);
    }

    /**
     * At most one biome search runs at a time. While one is in flight, the first non-biome request
     * is taken and biome requests stay queued in their order; null means nothing can run this
     * tick.
     */
    private static SearchRequest nextRequest() {
        if (biomeInFlight == null) {
            return QUEUE.pollFirst();
        }
        Iterator<SearchRequest> iterator = QUEUE.iterator();
        while (iterator.hasNext()) {
            SearchRequest request = iterator.next();
            if (!"biome".equals(request.need().kind())) {
                iterator.remove();
                return request;
            }
        }
        return null;
    }

    /**
     * Drops the request, and frees its key, when the player is offline or no longer in the
     * searched dimension.
     */
    private static void execute(SearchRequest request, MinecraftServer server) {
        ServerPlayer player = server.m_6846_().m_11259_(request.player());
        if (player == null || !player.m_9236_().m_46472_().m_135782_().equals(request.key().dimension())) {
            PENDING.remove(request.key());
            return;
        }
        // A slow search may finish after the player changes objectives. Do not let a stale result
        // replace the waypoint for the current tracked quest.
        boolean current = StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
            PlayerQuestData quests = stats.getPlayerQuestData();
            return Objects.equals(request.questId(), quests.getTrackedQuestId())
                    && canTrack(player, stats, request.questId())
                    && Objects.equals(request.need(), locationNeed(player, quests, request.questId(),
                    QuestRegistry.getQuest(request.questId())));
        }).orElse(false);
        if (!current) {
            PENDING.remove(request.key());
            return;
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, request.key().dimension()));
        BlockPos target = null;
        long started = System.nanoTime();
        // Biome searches go to the background thread when possible; if the executor rejects the
        // task, the search falls through and runs synchronously below.
        if (level != null && "biome".equals(request.need().kind())
                && startBiomeSearch(request, server, level, started)) {
            return;
        }
        // From here the key is freed before searching, and structure searches always run
        // synchronously on the server thread.
        PENDING.remove(request.key());
        if (level != null) {
            try {
                if ("biome".equals(request.need().kind())) {
                    var found = level.m_215069_(biomePredicate(request.need().identifier()),
                            request.origin(), ConfigManager.getServerConfig().getQuestGuidance().getSearchRadius(), 32, 64);
                    if (found != null) target = found.getFirst();
                } else if ("structure".equals(request.need().kind())) {
                    ResourceLocation id = ResourceLocation.m_135820_(request.need().identifier());
                    if (id != null) {
                        target = StructureLocator.locateStructure(level,
                                ResourceKey.m_135785_(Registries.f_256944_, id), request.origin());
                    }
                    // A located structure outside the required biome counts as not found.
                    if (target != null && request.need().requiredBiome() != null
                            && !QuestLocationHelper.matchesBiome(level, target, request.need().requiredBiome())) {
                        target = null;
                    }
                }
            } catch (RuntimeException exception) {
                target = null;
                warnSearchFailure(request, exception);
            }
        }
        finishSearch(request, server, level, target, started);
    }

    /**
     * Predicate, radius and origin are read on the server thread before submission. The background
     * task only searches, catches any runtime error, and posts a callback carrying the result or
     * the error. Setting biomeInFlight after submission is sound, because the callback can only
     * run from serverTick, on this same thread, after this method returns.
     */
    private static boolean startBiomeSearch(SearchRequest request,
                                            MinecraftServer server,
                                            ServerLevel level,
                                            long started) {
        Predicate<Holder<Biome>> predicate = biomePredicate(request.need().identifier());
        int radius = ConfigManager.getServerConfig().getQuestGuidance().getSearchRadius();
        BlockPos origin = request.origin();
        try {
            BIOME_SEARCH.execute(() -> {
                BlockPos target = null;
                RuntimeException error = null;
                try {
                    var found = level.m_215069_(predicate, origin, radius, 32, 64);
                    if (found != null) target = found.getFirst();
                } catch (RuntimeException exception) {
                    error = exception;
                }
                BlockPos resolved = target;
                RuntimeException failure = error;
                COMPLETED_SEARCHES.add(() -> completeBiomeSearch(request, server, level, resolved, failure, started));
            });
        } catch (RejectedExecutionException exception) {
            return false;
        }
        biomeInFlight = request;
        return true;
    }

    private static void completeBiomeSearch(SearchRequest request,
                                            MinecraftServer server,
                                            ServerLevel level,
                                            BlockPos target,
                                            RuntimeException error,
                                            long started) {
        // Comparing by identity means a result posted before invalidateCaches, which resets
        // biomeInFlight, is discarded.
        if (biomeInFlight != request) {
            // An asynchronous result completed after server shutdown/reload. Do not publish it into
            // a new runtime generation.
            return;
        }
        biomeInFlight = null;
        // The key is freed only here for background searches, so duplicate requests stay blocked
        // until the result is handled.
        PENDING.remove(request.key());
        if (error != null) {
            target = null;
            warnSearchFailure(request, error);
        }
        finishSearch(request, server, level, target, started);
    }

    /**
     * Logs at most one warning per 60 seconds; failures inside that window are dropped silently.
     */
    private static void tickFailure(RuntimeException exception) {
        long now = System.currentTimeMillis();
        if (now - lastTickFailureLog < 60_000L) {
            return;
        }
        lastTickFailureLog = now;
        LogUtil.warn(Env.SERVER, "Quest guidance tick failed (ignored): {}", exception.toString());
    }

    private static void warnSearchFailure(SearchRequest request, RuntimeException exception) {
        LogUtil.warn(Env.SERVER, "Quest guidance search failed for {} '{}' in {}: {}",
                request.need().kind(), request.need().identifier(), request.key().dimension(),
                exception.toString());
    }

    /**
     * Stores the result, even a null one, then refreshes the requesting player only if they still
     * track the same quest; that refresh then finds the entry in CACHE and publishes it.
     */
    private static void finishSearch(SearchRequest request,
                                     MinecraftServer server,
                                     ServerLevel level,
                                     BlockPos target,
                                     long started) {
        // A biome miss, whether from the search or from a failure, is replaced by the nearest
        // configured or observed position when one exists.
        if (target == null && level != null && "biome".equals(request.need().kind())) {
            target = fallbackBiomeTarget(level, request.need().identifier(), request.origin());
        }
        // Overwriting an existing key never evicts; only a new key at the cap removes the oldest
        // insertion.
        if (!CACHE.containsKey(request.key()) && CACHE.size() >= MAX_CACHE) {
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        CACHE.put(request.key(), new CachedTarget(target, server.m_129921_(), System.nanoTime() - started));
        ServerPlayer current = server.m_6846_().m_11259_(request.player());
        if (current != null && Objects.equals(request.questId(),
                StatsProvider.get(StatsCapability.INSTANCE, current).resolve()
                        .map(stats -> stats.getPlayerQuestData().getTrackedQuestId()).orElse(null))) {
            refresh(current);
        }
    }

    /**
     * Picks the configured waypoint in this dimension closest to the origin, then replaces it with
     * the BiomeSightings result only when that is strictly closer. Returns null when neither
     * source has anything.
     */
    private static BlockPos fallbackBiomeTarget(ServerLevel level, String biomeId, BlockPos origin) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        String dimension = level.m_46472_().m_135782_().toString();
        var configured = ConfigManager.getServerConfig().getQuestGuidance().getBiomeWaypoints().get(biomeId);
        if (configured != null) {
            for (GeneralServerConfig.QuestWaypoint waypoint : configured) {
                if (waypoint == null || !dimension.equals(waypoint.getDimension())) continue;
                BlockPos candidate = new BlockPos(waypoint.getX(), waypoint.getY(), waypoint.getZ());
                double distance = candidate.m_123331_(origin);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        try {
            BlockPos observed = BiomeSightings.get(level.m_7654_()).nearest(level, biomeId, origin);
            if (observed != null && observed.m_123331_(origin) < bestDistance) {
                best = observed;
            }
        } catch (RuntimeException ignored) {
            // Observation data is optional.
        }
        return best;
    }

    /**
     * An id starting with "#" is read as a biome tag, and any other id as a single biome. Null or
     * unparsable ids give a predicate that never matches, so the search finds nothing and only the
     * fallback can supply a point.
     */
    private static Predicate<Holder<Biome>> biomePredicate(String id) {
        if (id == null) return holder -> false;
        if (id.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.m_135820_(id.substring(1));
            if (tagId == null) return holder -> false;
            TagKey<Biome> tag = TagKey.m_203882_(Registries.f_256952_, tagId);
            return holder -> holder.m_203656_(tag);
        }
        ResourceLocation biomeId = ResourceLocation.m_135820_(id);
        return biomeId == null ? holder -> false : holder -> holder.m_203373_(biomeId);
    }

    /**
     * LAST is updated before the equality check, so an unchanged Projection sends nothing. A
     * Projection with a target also shows a waypoint titled with the quest title; a biome need
     * marks it as a search area, because the point stands for a region rather than an exact spot.
     * A null target removes the waypoint.
     */
    private static void publish(ServerPlayer player, Projection next) {
        Projection previous = LAST.put(player.m_20148_(), next);
        if (next.equals(previous)) return;
        long currentGeneration = ++generation;
        NetworkHandler.sendToPlayer(new SagaGuidanceS2C(next.questId(), next.sagaName(), next.dimension(),
                next.target(), next.label(), next.state(), currentGeneration), player);
        if (next.target() != null) {
            Quest quest = QuestRegistry.getQuest(next.questId());
            MutableComponent description = quest == null
                    ? Component.m_237115_("gui.dragonminez.champions.tracker.saga")
                    : Component.m_237115_(quest.getTitle());
            // The need is derived again here, because Projection does not keep its kind.
            boolean searchArea = quest != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> {
                        LocationNeed need = locationNeed(player, stats.getPlayerQuestData(), next.questId(), quest);
                        return need != null && "biome".equals(need.kind());
                    }).orElse(false);
            ChampionsCoreWaypointBridge.show(player,
                    parseDimension(next.dimension(), player.m_9236_().m_46472_()),
                    next.target(), description, searchArea,
                    searchArea ? Component.m_237115_("gui.dragonminez.champions.marker.search_area") : Component.m_237119_());
        } else {
            ChampionsCoreWaypointBridge.remove(player);
        }
    }

    /**
     * Clears every cache and queue. Resetting biomeInFlight makes late background callbacks be
     * ignored, and clearing COMPLETED_SEARCHES drops the callbacks already posted.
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

    /**
     * A saga and the index of the quest within it, as found by findSagaQuest.
     */
    private record SagaQuest(Saga saga, int index) {}
    private record AutoStartAttempt(String questId, long tick) {}
    private record StableTarget(String questId, LocationNeed need, BlockPos position) {}
    /**
     * kind is one of "coords", "structure", "biome", "dimension" or "unsupported". explicit is an
     * exact point that skips searching, and requiredBiome narrows structure results. Record
     * equality is what the stale-result and stable-target checks compare.
     */
    record LocationNeed(String dimension, String kind, String identifier, BlockPos explicit, String label, QuestObjective objective, String requiredBiome) {}
    /**
     * Holds no player or quest, so equal needs in the same region share one cache entry and one
     * pending slot.
     */
    record SearchKey(ResourceLocation dimension, String kind, String identifier, String requiredBiome, int regionX, int regionZ) {}
    /**
     * Carries the player, quest and need as they were when queued, so execute can detect a stale
     * request.
     */
    private record SearchRequest(SearchKey key, UUID player, String questId, BlockPos origin, LocationNeed need) {}
    /**
     * A null position marks a failed search; tick is the server tick at which it was stored and
     * drives the retry window.
     */
    private record CachedTarget(BlockPos position, long tick, long durationNanos) {}
    /**
     * Record equality drives publish's duplicate suppression; none() is the empty value sent when
     * guidance is disabled or nothing is tracked.
     */
    private record Projection(String questId, String sagaName, String dimension, BlockPos target, String label, SagaGuidanceS2C.State state) {
        static Projection none() { return new Projection("", "", "", null, "", SagaGuidanceS2C.State.NONE); }
    }
}
