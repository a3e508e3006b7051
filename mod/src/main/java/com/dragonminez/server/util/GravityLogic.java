package com.dragonminez.server.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.server.world.dimension.HTCDimension;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.entity.player.Player;

/**
 * Heavy gravity and what it does to flight. The time chamber pulls ten times as hard as the
 * world; other parts may add extra gravity through {@link #extraModo}. A fighter resists it with
 * trained stats (server config: resistance = mean stat / (maxValue x divisor ratio) x scale, at
 * most 1): the load is the gravity above normal that the resistance does not cancel. Flight slows
 * with the load and stops altogether once the load reaches {@link #HARD_STOP_LOAD}.
 */
public final class GravityLogic {
	/** Gravity in the time chamber, as a multiple of the world's. */
	public static final double HTC_GRAVITY = 10.0D;
	/** A load at or above this stops flight. */
	public static final double HARD_STOP_LOAD = 3.0D;

	/** Extra gravity a game mode adds for a player (0 for none); installed by that mode. */
	public static volatile ToDoubleFunction<Player> extraModo;

	private GravityLogic() {}

	/** The gravity on the player, as a multiple of normal. */
	public static double getGravity(Player player) {
		if (player == null || player.m_9236_() == null) return 1.0D;
		double gravity = HTCDimension.HTC_KEY.equals(player.m_9236_().m_46472_()) ? HTC_GRAVITY : 1.0D;
		ToDoubleFunction<Player> extra = extraModo;
		if (extra != null) {
			double added = extra.applyAsDouble(player);
			if (Double.isFinite(added) && added > 0.0D) gravity += added;
		}
		return gravity;
	}

	/** The player's resistance to gravity from 0 to 1; 1 when gravity rules are off. */
	public static double getResistance(Player player) {
		GeneralServerConfig config = ConfigManager.getServerConfig();
		if (!config.getGravity().isEnabled()) return 1.0D;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) return 0.0D;
		BigInteger total = BigInteger.ZERO;
		for (String id : Stats.IDS) total = total.add(data.getCurrentStatValueExact(id));
		double mean = new BigDecimal(total).divide(BigDecimal.valueOf(Stats.IDS.length), MathContext.DECIMAL64).doubleValue();
		return resistance(mean, config.getGameplay().getMaxValue(), config.getGravity().getResistanceStatDivisorRatio(),
			config.getGravity().getResistanceScale());
	}

	/** mean / (maxValue x ratio) x scale, kept within 0 and 1. */
	static double resistance(double meanStat, double maxValue, double ratio, double scale) {
		double divisor = maxValue * ratio;
		if (!(divisor > 0.0D)) return 1.0D;
		double value = meanStat / divisor * scale;
		return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 1.0D;
	}

	/** The gravity above normal left after resistance. */
	static double load(double gravity, double resistance) {
		return Math.max(0.0D, gravity - 1.0D) * (1.0D - Math.max(0.0D, Math.min(1.0D, resistance)));
	}

	/** How much of its speed flight keeps under the load: 1 / (1 + load), so 1 under normal gravity. */
	public static double getFlyFactor(Player player) {
		double gravity = getGravity(player);
		if (gravity <= 1.0D) return 1.0D;
		return 1.0D / (1.0D + load(gravity, getResistance(player)));
	}

	/** Whether the load is too heavy to fly at all. */
	public static boolean isFlightHardStopped(Player player) {
		double gravity = getGravity(player);
		if (gravity <= 1.0D) return false;
		return load(gravity, getResistance(player)) >= HARD_STOP_LOAD;
	}
}
