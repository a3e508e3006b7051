/*
 * Decides whether a player may start flying and what it costs, checking each blocking condition in
 * a fixed order and returning the first matching translatable message, or null when flight is
 * allowed. The last check compares current energy with activationCost for the fly skill level, so
 * the cost formula and the gate always agree.
 */
package com.dragonminez.common.util;

import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.champions.transformation.TransformationFlightRules;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;

public final class FlightActionRules {
    private FlightActionRules() {}

    public static int activationCost(int flightLevel) {
        // Clamps to 1..10 for the curve only; the reduction term below reads flightLevel as
        // passed.
        int level = Math.max(1, Math.min(10, flightLevel));
        double curve = (level - 1) / 9.0;
        double reduction = Math.max(0.01, 0.04 - flightLevel * 0.003);
        // With a baseline drain of 100, level 1 gives curve 0, reduction 0.037 and factor 4, so
        // ceil(14.8) = 15; level 10 gives curve 1, reduction 0.01 and factor 1, so 1.
        return (int) Math.ceil(ConfigManager.getCombatConfig().getBaselineFormDrain().intValue() * reduction * (4.0 - 3.0 * curve));
    }

    public static Component blockedReason(StatsData data) {
        if (!data.getStatus().isHasCreatedCharacter()
                || data.getStatus().isStunned()
                || TransformationFlightRules.charging(data))
            return Component.m_237115_("gui.dragonminez.utility.blocked_state");
        if (data.getSkills().getSkillLevel("fly") <= 0)
            return Component.m_237115_("message.dragonminez.flight.no_fly");
        // Once fly is active, every later check is skipped, so those rules apply only to starting
        // flight.
        if (data.getSkills().isSkillActive("fly")) return null;

        Component champions = RegrasGate.bloqueioDeVoo(data);
        if (champions != null) return champions;
        if (data.getSkills().getSkillLevel("kicontrol") <= 0)
            return Component.m_237115_("message.dragonminez.flight.no_kicontrol");
        if (data.getResources().getPowerRelease() < 5)
            return Component.m_237115_("message.dragonminez.flight.low_power_release");
        // If either player check holds, the energy cost is waived.
        if (data.getPlayer() != null && (data.getPlayer().m_7500_() || data.getPlayer().m_5833_()))
            return null;

        int cost = activationCost(data.getSkills().getSkillLevel("fly"));
        return data.getResources().getCurrentEnergy() < cost
                ? Component.m_237110_("gui.dragonminez.utility.flight_ki", cost)
                : null;
    }
}
