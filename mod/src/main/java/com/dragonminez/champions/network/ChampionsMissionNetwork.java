/*
 * Builds and sends a player's mission snapshot from the server. It loads the player's mission
 * state, runs the legacy migration, and drops tracked ids that no longer count. It then turns
 * every published mission the player has a status for into a wire mission with per-objective
 * progress and sends that list with the tracker settings. The time of each send is kept per player
 * in a concurrent map, and clearVisualState removes a player's entry.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.api.mission.ChampionsMissionRegistry;
import com.dragonminez.champions.api.mission.ChampionsMissionState;
import com.dragonminez.champions.api.mission.LocalizedText;
import com.dragonminez.champions.api.mission.MissionDefinition;
import com.dragonminez.champions.api.mission.MissionObjectiveDefinition;
import com.dragonminez.champions.mission.ChampionsMissionService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsMissionNetwork {

    /**
     * Maps a player UUID to the System.currentTimeMillis() of that player's latest snapshot send;
     * entries are added in sendSnapshot and removed in clearVisualState.
     */
    private static final Map<UUID, Long> LAST_VISUAL_STATE = new ConcurrentHashMap<>();

    private ChampionsMissionNetwork() {
    }

    public static void sendSnapshot(ServerPlayer player) {
        // Does nothing when the network channel has not been set up or no player is given.
        if (NetworkHandler.INSTANCE == null || player == null) return;
        ChampionsMissionState state = ChampionsMissionService.getState(player);
        // Migration runs before the tracked list is pruned and read, so any ids it adds or changes
        // are checked below.
        ChampionsMissionService.migrateLegacy(player, state);
        for (String id : state.tracked()) {
            // Ids with the "native:" prefix point to the player's native quest data; they are
            // untracked once that quest reports SUCCESS or FAILED. If the stats capability is
            // missing, the status is null and the id stays tracked.
            if (id.startsWith("native:")) {
                String nativeId = id.substring("native:".length());
                PlayerQuestData.QuestStatus status = StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map((StatsData stats) -> stats.getPlayerQuestData().getQuestStatus(nativeId)).orElse(null);
                if (status == PlayerQuestData.QuestStatus.SUCCESS
                        || status == PlayerQuestData.QuestStatus.FAILED) state.untrack(id);
            } else if (state.status(id) != ChampionsMissionState.Status.ACTIVE) state.untrack(id);
        }
        List<MissionSnapshotS2C.WireMission> missions = new ArrayList<>();
        for (MissionDefinition definition : ChampionsMissionRegistry.publishedMissions()) {
            ChampionsMissionState.Status status = state.status(definition.id());
            // Missions with no status for this player are left out, so the snapshot holds only
            // published missions the player has a status for.
            if (status == null) continue;
            // Progress is gathered by objective index, so each progress value sits at the same
            // position as its objective in the wire list.
            List<Integer> progress = new ArrayList<>();
            for (int i = 0; i < definition.objectives().size(); i++)
                progress.add(state.objectiveProgress(definition.id(), i));
            missions.add(new MissionSnapshotS2C.WireMission(
                    definition.id(), definition.category(), text(definition.title()), text(definition.description()),
                    definition.resetAt(), definition.abandonable(), status.name(), progress,
                    objectives(definition.objectives())));
        }
        NetworkHandler.sendToPlayer(new MissionSnapshotS2C(
                missions, state.tracked(), state.isTrackerVisible(), state.focused()), player);
        // Recorded after the send call, keyed by the player's UUID.
        LAST_VISUAL_STATE.put(player.m_20148_(), System.currentTimeMillis());
    }

    public static void clearVisualState(UUID player) {
        if (player != null) LAST_VISUAL_STATE.remove(player);
    }

    /**
     * A missing localized text is sent as an empty map rather than null.
     */
    private static Map<String, String> text(LocalizedText value) {
        return value == null ? Map.of() : value.values();
    }

    /**
     * Turns each objective definition into a wire objective, keeping list order so it lines up
     * with the progress list built in sendSnapshot.
     */
    private static List<MissionSnapshotS2C.WireObjective> objectives(List<MissionObjectiveDefinition> values) {
        return values.stream().map(value -> new MissionSnapshotS2C.WireObjective(
                value.id(), value.required(), text(value.text()), value.marker())).toList();
    }
}
