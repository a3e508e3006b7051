/*
 * Gives a string-based layer over the training service and its config for callers that name
 * players. player resolves a name to an online player only when a server exists and m_18695_
 * holds, and returns null otherwise. activeByName and pendingRewardByName pass that possibly-null
 * player straight to TrainingService. Numeric results come back as decimal strings so that
 * BigInteger values survive intact.
 */
package com.dragonminez.champions.api.training;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.training.TrainingGame;
import com.dragonminez.common.training.TrainingService;
import com.google.gson.Gson;

import java.io.IOException;
import java.math.BigInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsTrainingApi {

    private ChampionsTrainingApi() {}

    private static ServerPlayer player(String name) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || !server.m_18695_() || name == null ? null : server.m_6846_().m_11255_(name);
    }

    public static boolean activeByName(String name) {
        return TrainingService.active(player(name));
    }

    public static String pendingRewardByName(String name) {
        return TrainingService.pendingReward(player(name)).toString();
    }

    /**
     * Takes the configured target stats per hour and runs calculateRecursiveCostExact(target, 0)
     * on the player's data, giving "0" when the player or capability is missing.
     */
    public static String hourlyBudgetByName(String name) {
        ServerPlayer player = player(name);
        if (player == null) return "0";
        int target = ConfigManager.getTrainingConfig().getTrainingReward().getTargetStatsPerHour();
        return StatsProvider.get(StatsCapability.INSTANCE, player)
            .map(capability -> capability.calculateRecursiveCostExact(BigInteger.valueOf(target), BigInteger.ZERO).toString())
            .orElse("0");
    }

    public static String configurationJson() {
        // Serializes the whole training config object with a new Gson on each call.
        return new Gson().toJson(ConfigManager.getTrainingConfig());
    }

    public static String gameIds() {
        // Ids are sorted and comma-joined, so {"b","a"} gives "a,b".
        return TrainingGame.IDS.stream().sorted().collect(java.util.stream.Collectors.joining(","));
    }

    /**
     * Reloads only under the same server and m_18695_ check; an IO or runtime failure returns
     * false and leaves no message.
     */
    public static boolean reload() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return false;
        try {
            ConfigManager.reloadSpecificConfig("training");
            return true;
        } catch (IOException | RuntimeException error) {
            return false;
        }
    }
}
