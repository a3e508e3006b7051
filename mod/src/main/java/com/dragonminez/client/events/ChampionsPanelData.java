/*
 * Builds a snapshot of a living entity's health, ki, posture and battle power for the target HUD.
 * capture() chooses between an exact numeric snapshot and live client values. It requests a resync
 * when exact display is wanted but no usable snapshot exists. A player without a created character
 * yields null. Posture is stored as accumulated damage, that is maximum minus remaining, not as
 * remaining poise.
 */
package com.dragonminez.client.events;

import com.dragonminez.champions.client.ChampionsNpcClientState;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Immutable data required to draw one target HUD. */
public record ChampionsPanelData(
		Identity identity,
		int entityId,
		String name,
		Resource health,
		Resource ki,
		Resource posture,
		BigDecimal battlePower,
		boolean bpVisible,
		boolean postureBroken
) {

	public record Identity(String dimension, UUID uuid) {}

	/**
	 * present decides whether a bar is drawn. In exact mode, current and maximum are null until a
	 * snapshot arrives.
	 */
	public record Resource(boolean present, BigDecimal current, BigDecimal maximum) {
		public float fraction() {
			return ChampionsExactDisplay.ratio(current, maximum);
		}
	}

	public static Identity identity(LivingEntity target) {
		return new Identity(target.m_9236_().m_46472_().m_135782_().toString(), target.m_20148_());
	}

	public static ChampionsPanelData capture(LivingEntity target) {
		ChampionsNpcClientState.View npc = ChampionsNpcClientState.get(target.m_19879_());
		ChampionsNumericDisplayClientState.View numeric = ChampionsNumericDisplayClientState.get(target);
		// Exact display applies when the entity qualifies or the snapshot itself is marked exact.
		boolean exact = ChampionsExactDisplay.exact(target)
				|| (numeric != null && numeric.exact());
		// If exact display is wanted but the snapshot is missing, not exact or flagged
		// unavailable, a resync is requested and the snapshot is dropped. The bars then carry null
		// values instead of stale ones.
		if (exact && (numeric == null || !numeric.exact()
				|| ChampionsNumericDisplayClientState
				.isSnapshotUnavailable(target))) {
			ChampionsNumericDisplayClientState.requestResync(target);
			numeric = null;
		}
		StatsData player = target instanceof Player p
				? StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null) : null;
		// Callers must handle null here: a player with no stats or no created character gets no
		// panel.
		if (target instanceof Player && (player == null
				|| !player.getStatus().isHasCreatedCharacter())) {
			return null;
		}
		// For players, exact mode forces the bar on, and otherwise a positive maximum is needed. A
		// non-player needs an NPC view with a positive maximum.
		boolean hasKi = player != null ? exact
				|| player.getMaxEnergy() > 0 : npc != null && npc.maxKi() > 0;
		boolean hasPosture = player != null ? exact
				|| player.getMaxPoise() > 0 : npc != null && npc.maxPoise() > 0;
		Resource health;
		Resource ki;
		Resource posture;
		boolean broken;
		if (exact) {
			health = new Resource(true,
					numeric == null ? null : numeric.currentHealth(),
					numeric == null ? null : numeric.maxHealth());
			BigDecimal maxKi = numeric == null ? null : numeric.maxKi();
			BigDecimal maxPoise = numeric == null ? null : numeric.maxPoise();
			// A snapshot maximum decides presence by its sign; without one, the earlier estimate
			// is used.
			ki = new Resource(maxKi == null ? hasKi : maxKi.signum() > 0,
					numeric == null ? null : numeric.currentKi(), maxKi);
			BigDecimal accumulated = numeric == null ? null : numeric.postureAccumulated();
			if (accumulated == null && numeric != null && maxPoise != null
					&& numeric.currentPoise() != null) {
				// When only current poise is sent, accumulated posture is derived from it: max 100
				// and current 30 give 70, floored at 0.
				accumulated = maxPoise.subtract(numeric.currentPoise()).max(BigDecimal.ZERO);
			}
			posture = new Resource(maxPoise == null ? hasPosture : maxPoise.signum() > 0,
					accumulated, maxPoise);
			broken = numeric != null && numeric.postureBroken();
		} else {
			// Values from the NPC view take precedence over the entity's own health.
			health = new Resource(true,
					finite(npc == null ? (double) target.m_21223_() : npc.currentHealth()),
					finite(npc == null ? (double) target.m_21233_() : npc.maxHealth()));
			ki = new Resource(hasKi,
					finite(player != null ? player.getResources().getCurrentEnergy()
							: npc == null ? 0.0D : npc.currentKi()),
					finite(player != null ? player.getMaxEnergy()
							: npc == null ? 0.0D : npc.maxKi()));
			BigDecimal remainingPoise = finite(player != null
					? player.getResources().getCurrentPoise()
					: npc == null ? 0.0D : npc.currentPoise());
			BigDecimal maximumPoise = finite(player != null
					? player.getMaxPoise() : npc == null ? 0.0D : npc.maxPoise());
			posture = new Resource(hasPosture, accumulatedPosture(remainingPoise, maximumPoise),
					maximumPoise);
			// A target counts as broken only when poise is exactly zero and the target has the
			// STUN effect.
			broken = hasPosture && remainingPoise != null && remainingPoise.signum() == 0
					&& target.m_21023_(MainEffects.STUN.get());
		}
		// Battle power is hidden only when an NPC view explicitly hides it.
		boolean bpVisible = npc == null || npc.bpVisible();
		// Battle power is looked up only when some source exists; otherwise it stays null.
		boolean source = exact || player != null || npc != null
				|| target instanceof IBattlePower;
		return new ChampionsPanelData(identity(target), target.m_19879_(),
				target.m_5446_().getString(), health, ki, posture,
				bpVisible && source
						? KiSenseScan.getDisplayBP(target) : null, bpVisible, broken);
	}

	/**
	 * Non-finite values become null, and negative values become 0.
	 */
	private static BigDecimal finite(double value) {
		return Double.isFinite(value)
				? BigDecimal.valueOf(Math.max(0D, value)) : null;
	}

	static BigDecimal accumulatedPosture(BigDecimal remaining,
	                                     BigDecimal maximum) {
		// For example, remaining 30 of 100 gives 70, remaining 150 gives 0 and remaining -5 gives
		// 100.
		if (remaining == null || maximum == null) return null;
		BigDecimal max = maximum.max(BigDecimal.ZERO);
		return max.subtract(remaining.max(BigDecimal.ZERO))
				.max(BigDecimal.ZERO).min(max);
	}
}
