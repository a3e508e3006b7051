/*
 * Rewards training points: a non-negative base amount is scaled by the difficulty multiplier, and
 * the same scaled value is shown in the description and added to the player's exact training
 * points.
 */
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Set;

import net.minecraft.network.chat.Component;

/** Training points (TP), scaled by the difficulty the quest was played at. */
public class TPSReward extends QuestReward {
	private final BigInteger amount;

	public TPSReward(BigInteger amount, Set<Difficulty> difficulties) {
		super(RewardType.TPS, difficulties);
		// A null or negative amount is stored as zero.
		this.amount = amount == null || amount.signum() < 0 ? BigInteger.ZERO : amount;
	}

	public BigInteger getAmount() {
		return amount;
	}

	/** The amount times {@code multiplier}, rounded half up; never below zero. */
	public BigInteger scaledAmount(double multiplier) {
		// NaN, either infinity, zero or a negative multiplier yields zero points.
		if (!Double.isFinite(multiplier) || multiplier <= 0) return BigInteger.ZERO;
		// Scales exactly and rounds half up: 15 with a multiplier of 1.5 gives 22.5, which becomes
		// 23.
		return new BigDecimal(amount).multiply(BigDecimal.valueOf(multiplier))
				.setScale(0, RoundingMode.HALF_UP).toBigInteger();
	}

	@Override
	public Component getDescription(double multiplier) {
		return Component.m_237110_("quest.dragonminez.reward.tps", scaledAmount(multiplier).toString());
	}

	@Override
	public void grant(StatsData stats, double multiplier) {
		BigInteger tp = scaledAmount(multiplier);
		// A scaled amount of zero, such as from a zero base, leaves the player's points untouched.
		if (tp.signum() > 0) {
			stats.getResources().setTrainingPointsExact(stats.getResources().getTrainingPointsExact().add(tp));
		}
	}
}
