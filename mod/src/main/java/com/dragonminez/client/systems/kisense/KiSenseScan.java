package com.dragonminez.client.systems.kisense;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Ki sense: while active, the local player senses the battle power of living entities within a
 * range that grows with the skill's level. A worn scouter reads power levels instead.
 */
public final class KiSenseScan {
	/** Range of the ki sense at level 1, in blocks, and what each further level adds. */
	public static final double BASE_RANGE = 16.0;
	public static final double RANGE_PER_LEVEL = 8.0;
	/** Ticks between two scans. */
	public static final int SCAN_INTERVAL = 10;

	private static final Map<Integer, BigDecimal> SENSED = new HashMap<>();
	private static int cooldown;

	private KiSenseScan() {
	}

	/** Range of combat bars and ki sense for a skill level; 0 or less gives the base range. */
	public static double combatRange(StatsData observer, int kiSenseLevel) {
		return BASE_RANGE + RANGE_PER_LEVEL * Math.max(0, kiSenseLevel - 1);
	}

	/** Whether the player wears a scouter on the head. */
	public static boolean hasScouter(Player player) {
		if (player == null) {
			return false;
		}
		ItemStack head = player.m_6844_(EquipmentSlot.HEAD);
		return head != null && !head.m_41619_() && head.m_41720_() != null
				&& head.m_41720_().m_5524_().contains("scouter");
	}

	/** Whether the observer may read the target at all: a living entity other than a spectator. */
	public static boolean canTarget(LivingEntity target, StatsData observer) {
		return target != null && observer != null && target.m_6084_()
				&& !(target instanceof Player p && p.m_5833_());
	}

	/** Whether the target's combat bar shows for the local player: targetable and within range. */
	public static boolean canDisplayCombatBar(LivingEntity target, LocalPlayer player, StatsData observer) {
		if (player == null || target == null || target == player || !canTarget(target, observer)) {
			return false;
		}
		int level = observer.getSkills().getSkillLevel("kisense");
		return player.m_20270_(target) <= combatRange(observer, level);
	}

	/** The battle power shown for an entity: its stats' value, or the last sensed one; null when unknown. */
	public static BigDecimal getDisplayBP(Entity entity) {
		if (entity == null) {
			return null;
		}
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
		if (data != null) {
			return data.getBattlePowerExactValue();
		}
		return SENSED.get(entity.m_19879_());
	}

	/** Every {@link #SCAN_INTERVAL} ticks, with ki sense on, records the power of entities in range. */
	public static void tick(Player player, StatsData stats, KiSenseState.Mode mode) {
		if (mode == null || mode == KiSenseState.Mode.NONE) {
			SENSED.clear();
			return;
		}
		if (cooldown-- > 0) {
			return;
		}
		cooldown = SCAN_INTERVAL;
		SENSED.clear();
		double range = combatRange(stats, stats.getSkills().getSkillLevel("kisense"));
		for (LivingEntity e : player.m_9236_().m_45976_(LivingEntity.class, player.m_20191_().m_82400_(range))) {
			if (e == player || !canTarget(e, stats)) {
				continue;
			}
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, e).orElse(null);
			if (data != null) {
				SENSED.put(e.m_19879_(), data.getBattlePowerExactValue());
			}
		}
	}

	/** Forgets the last scan, so the next tick scans again. */
	public static void forceRescan() {
		cooldown = 0;
	}

	public static void clear() {
		SENSED.clear();
		cooldown = 0;
	}
}
