/*
 * Decides whether flight may start for a player and how much ki that start costs.
 */
package com.dragonminez.common.util;

import com.dragonminez.champions.transformation.TransformationFlightRules;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;

public final class FlightActionRules {
    private FlightActionRules() {
    }

    /**
     * Only progress uses the clamped level; percent uses the raw level, floored at 0.01. With a
     * drain of 100, level 1 gives 100 × 0.037 × 4 = 14.8, rounded up to 15; level 5 gives about
     * 6.7, so 7; level 10 gives 1.
     */
    public static int activationCost(int level) {
        int clamped = Math.max(1, Math.min(10, level));
        double progress = (clamped - 1) / 9.0;
        double percent = Math.max(0.01, 0.04 - (level * 0.003));
        double discount = 4.0 - (3.0 * progress);
        return (int) Math.ceil(ConfigManager.getCombatConfig().getBaselineFormDrain().intValue() * percent * discount);
    }

    /**
     * Returns null when flight is allowed, else the first failing reason; an already active fly
     * skill returns null before the ki control, power release and ki checks.
     */
    public static Component blockedReason(StatsData data) {
        if (!data.getStatus().isHasCreatedCharacter() || data.getStatus().isStunned() || TransformationFlightRules.charging(data)) {
            return Component.m_237115_("gui.dragonminez.utility.blocked_state");
        }
        if (data.getSkills().getSkillLevel("fly") <= 0) {
            return Component.m_237115_("message.dragonminez.flight.no_fly");
        }
        if (data.getSkills().isSkillActive("fly")) {
            return null;
        }
        if (data.getSkills().getSkillLevel("kicontrol") <= 0) {
            return Component.m_237115_("message.dragonminez.flight.no_kicontrol");
        }
        if (data.getResources().getPowerRelease() < 5) {
            return Component.m_237115_("message.dragonminez.flight.low_power_release");
        }
        // If either of these two player flags is set, the ki cost is skipped.
        if (data.getPlayer() != null && (data.getPlayer().m_7500_() || data.getPlayer().m_5833_())) {
            return null;
        }
        int cost = activationCost(data.getSkills().getSkillLevel("fly"));
        return data.getResources().getCurrentEnergy() < cost
                ? Component.m_237110_("gui.dragonminez.utility.flight_ki", cost)
                : null;
    }
}
