/*
 * Adjusts ki techniques for player-versus-player fights. chargeTicks picks a technique's charge
 * time, and incomingPostureMultiplier scales posture taken by a player who is charging a ki
 * attack. Both return their normal values when the kiPvpTuningEnabled flag in the combat config is
 * off.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class ChampionsKiPvpPolicy {

    private ChampionsKiPvpPolicy() {}

    /**
     * A null technique gives 1, and teleport kamehameha always gives 12, before the config is
     * checked. getPvpCastTicks is used only when tuning is on, the cast is not instant, and the
     * server exists and passes m_129799_. A tuned value of 0 or less falls back, so a base of 20
     * with a tuned value of 0 stays 20.
     */
    public static int chargeTicks(ServerPlayer source, KiAttackData technique) {
        if (technique == null) return 1;
        if (ChampionsCinematicService.isTeleportKamehameha(technique)) return 12;
        int normal = technique.getBaseChargeTicks();
        if (!ConfigManager.getCombatConfig().getChampionsCombat().kiPvpTuningEnabled()
            || source == null || technique.isInstantCast() || source.m_20194_() == null
            || !source.m_20194_().m_129799_()) return normal;
        int tuned = technique.getPvpCastTicks();
        return tuned > 0 ? tuned : normal;
    }

    /**
     * Returns 1.0 unless target and source are distinct players and tuning is on. It also returns
     * 1.0 when the target has no stats, is not charging, or is charging a technique that is not
     * KiAttackData.
     */
    public static double incomingPostureMultiplier(LivingEntity target, LivingEntity source) {
        if (!(target instanceof Player) || !(source instanceof Player) || target == source
            || !ConfigManager.getCombatConfig().getChampionsCombat().kiPvpTuningEnabled()) return 1.0D;
        return StatsProvider.get(StatsCapability.INSTANCE, target).map((StatsData stats) -> {
            if (!stats.getTechniques().isTechniqueCharging()) return 1.0D;
            TechniqueData technique = stats.getTechniques().getUnlockedTechniques()
                .get(stats.getTechniques().getChargingTechniqueId());
            return technique instanceof KiAttackData ki
                ? (double) ki.getPvpIncomingPostureMultiplier() : 1.0D;
        }).orElse(1.0D);
    }
}
