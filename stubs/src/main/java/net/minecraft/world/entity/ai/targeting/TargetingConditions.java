// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
	private final boolean isCombat;
	private double range = -1.0;
	@Nullable
	private Predicate<LivingEntity> selector;

	private TargetingConditions(boolean isCombat) {
		this.isCombat = isCombat;
	}

	public static TargetingConditions m_148352_() {
		return new TargetingConditions(true);
	}

	public static TargetingConditions m_148353_() {
		return new TargetingConditions(false);
	}

	public TargetingConditions m_26883_(double range) {
		this.range = range;
		return this;
	}

	public TargetingConditions range(double range) {
		return m_26883_(range);
	}

	/**
	 * Does nothing here, as this stub never checks line of sight; Minecraft turns that check off.
	 */
	public TargetingConditions m_148355_() {
		return this;
	}

	public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> selector) {
		this.selector = selector;
		return this;
	}

	public TargetingConditions selector(@Nullable Predicate<LivingEntity> selector) {
		return m_26888_(selector);
	}

	public boolean m_26885_(@Nullable LivingEntity looker, LivingEntity target) {
		if (looker == target) return false;
		if (!target.m_5789_()) return false;
		if (selector != null && !selector.test(target)) return false;
		if (looker != null) {
			if (isCombat && (!looker.m_6779_(target) || looker.m_7307_(target))) return false;
			// Uses the raw range; Minecraft scales it by the target's visibility, keeping at least
			// 2.
			if (range > 0.0 && looker.m_20280_(target) > range * range) return false;
		}
		return true;
	}

	public boolean test(@Nullable LivingEntity looker, LivingEntity target) {
		return m_26885_(looker, target);
	}
}
