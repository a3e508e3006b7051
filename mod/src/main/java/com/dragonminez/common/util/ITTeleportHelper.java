package com.dragonminez.common.util;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Instant transmission: the ki a jump costs by distance, where it lands and its cooldown. */
public final class ITTeleportHelper {

    /** Blocks a jump covers with no surcharge. */
    public static final double FREE_DISTANCE = 100.0D;
    /** Ki added for each started stretch of {@link #SURCHARGE_STEP} blocks past the free distance. */
    public static final int SURCHARGE_PER_STEP = 5;
    public static final double SURCHARGE_STEP = 50.0D;
    /** Cooldown key and length of a jump, in ticks. */
    public static final String COOLDOWN_KEY = "TeleportCooldown";
    public static final int COOLDOWN_TICKS = 200;
    /** How far around the target the landing search looks, horizontally and vertically. */
    private static final int SEARCH_RADIUS = 3;
    private static final int SEARCH_HEIGHT = 8;

    private ITTeleportHelper() {
    }

    /**
     * Ki surcharge of a jump over {@code distance} blocks: none up to {@link #FREE_DISTANCE}, then
     * {@link #SURCHARGE_PER_STEP} per started {@link #SURCHARGE_STEP} blocks (e.g. 151 blocks: 10).
     */
    public static int extraKiCostForDistance(double distance) {
        if (!(distance > FREE_DISTANCE)) return 0;
        if (Double.isInfinite(distance)) return Integer.MAX_VALUE;
        double steps = Math.ceil((distance - FREE_DISTANCE) / SURCHARGE_STEP);
        return (int) Math.min(Integer.MAX_VALUE, steps * SURCHARGE_PER_STEP);
    }

    /**
     * A spot near {@code center} to land on: solid ground below and room for a body (two free
     * blocks). The nearest such spot is taken, searching outward; {@code center} when none is found.
     */
    public static BlockPos findSafeTeleportPos(ServerLevel level, BlockPos center) {
        if (level == null || center == null) return center;
        // Rings of growing radius; within a ring, heights nearest the centre first (0, +1, -1, +2, ...).
        for (int radius = 0; radius <= SEARCH_RADIUS; radius++) {
            for (int step = 0; step <= 2 * SEARCH_HEIGHT; step++) {
                int dy = step % 2 == 0 ? -step / 2 : (step + 1) / 2;
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        BlockPos pos = center.m_7918_(dx, dy, dz);
                        if (safe(level, pos)) return pos;
                    }
                }
            }
        }
        return center;
    }

    /** Starts the jump cooldown. */
    public static void applyTeleportCooldown(ServerPlayer player, StatsData data) {
        if (data != null) data.getCooldowns().setCooldown(COOLDOWN_KEY, COOLDOWN_TICKS);
    }

    private static boolean safe(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos.m_7495_()).m_60795_()
                && level.m_8055_(pos).m_60795_()
                && level.m_8055_(pos.m_7494_()).m_60795_();
    }
}
