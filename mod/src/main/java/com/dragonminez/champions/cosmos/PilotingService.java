package com.dragonminez.champions.cosmos;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who may pilot a space pod between bodies: a living player with loaded stats. The pod itself
 * (ownership, rider) is checked by the caller.
 */
public final class PilotingService {

    private PilotingService() {}

    public static boolean eligible(ServerPlayer player, StatsData stats) {
        return player != null && stats != null && player.m_6084_() && stats.getResources() != null;
    }
}
