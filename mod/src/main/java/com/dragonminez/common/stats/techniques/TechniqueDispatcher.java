package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Works out ki technique damage and keeps the ki casts of NPCs: a charged cast is begun, holds an
 * id while it charges, and is released or cancelled.
 */
public final class TechniqueDispatcher {

    /** A charging NPC cast: the technique, its base damage, its target and the cast's id. */
    private record NpcCast(KiAttackData technique, BigDecimal base, UUID target, UUID castId) {
    }

    private static final Map<UUID, NpcCast> NPC_CASTS = new ConcurrentHashMap<>();

    private TechniqueDispatcher() {
    }

    /**
     * Ki damage of a technique: the base ki damage times the technique's damage multiplier and
     * the charge (0 to 1; a technique cast at once always counts as fully charged).
     */
    public static BigDecimal calculateKiDamageExact(KiAttackData attack, BigDecimal base, float charge) {
        if (attack == null || base == null || base.signum() <= 0) return BigDecimal.ZERO;
        float c = attack.isInstantCast() || !Float.isFinite(charge) ? 1.0F : Math.max(0.0F, Math.min(1.0F, charge));
        return base.multiply(BigDecimal.valueOf(attack.getDamageMultiplier())).multiply(BigDecimal.valueOf(c));
    }

    /** Damage as dealt: never negative, at most six decimals. */
    public static BigDecimal normalizeComputedDamage(BigDecimal damage) {
        if (damage == null || damage.signum() <= 0) return BigDecimal.ZERO;
        return damage.setScale(6, RoundingMode.HALF_EVEN).stripTrailingZeros();
    }

    /** A player charging a laser or wave technique stands still until it is fired. */
    public static boolean isMovementRestrictedKiAttack(Player player, StatsData data) {
        if (data == null || !data.getTechniques().isTechniqueCharging()) return false;
        TechniqueData technique = data.getTechniques().getUnlockedTechniques().get(data.getTechniques().getChargingTechniqueId());
        if (technique == null) technique = PredefinedTechniques.REGISTRY.get(data.getTechniques().getChargingTechniqueId());
        return technique instanceof KiAttackData ki
                && (ki.getKiType() == KiAttackData.KiType.LASER || ki.getKiType() == KiAttackData.KiType.WAVE);
    }

    /** Starts an NPC's cast; false when it is already casting or the cast is not possible. */
    public static boolean beginNpcKiAttack(LivingEntity npc, Level level, KiAttackData technique, BigDecimal base, LivingEntity target) {
        if (npc == null || technique == null || base == null || base.signum() <= 0) return false;
        UUID id = npc.m_20148_();
        if (NPC_CASTS.containsKey(id)) return false;
        NPC_CASTS.put(id, new NpcCast(technique, base, target == null ? null : target.m_20148_(), UUID.randomUUID()));
        return true;
    }

    /** The id of the NPC's charging cast, or null when it is not charging one. */
    public static UUID chargingNpcKiAttackId(LivingEntity npc, Level level) {
        NpcCast cast = npc == null ? null : NPC_CASTS.get(npc.m_20148_());
        return cast == null || cast.technique().isInstantCast() ? null : cast.castId();
    }

    /** Fires the NPC's charging cast; false when there was none for that technique. */
    public static boolean releaseNpcKiAttack(LivingEntity npc, Level level, KiAttackData technique, BigDecimal base, LivingEntity target) {
        if (npc == null) return false;
        NpcCast cast = NPC_CASTS.get(npc.m_20148_());
        if (cast == null || (technique != null && !cast.technique().getId().equals(technique.getId()))) return false;
        NPC_CASTS.remove(npc.m_20148_());
        return true;
    }

    public static void cancelNpcKiAttack(LivingEntity npc, Level level) {
        if (npc != null) NPC_CASTS.remove(npc.m_20148_());
    }
}
