/*
 * Runs prestige actions for a player named by a string reference. Each public method reports
 * failure as an empty string or false and does not throw. Every method first resolves the player
 * through player(). The loss methods parse a percentage with percent(), and after() computes each
 * stat's new value. preview() only reads stats, while applyLoss() writes the same values back. The
 * cinematic methods delegate to PrestigeCinematicService, and the bonus setters and getters store
 * per-player values in PrestigeBonuses, keyed by the player's m_20148_() value.
 */
package com.dragonminez.champions.api.prestige;

import com.dragonminez.champions.prestige.PrestigeBonuses;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Prestige-specific operations for Champions integrations.
 */
public final class ChampionsPrestigeApi {

	/**
	 * The order here fixes the index of each stat in the float arrays used by the attribute bonus
	 * methods, and the order of the packed text.
	 */
	public static final String[] STATS = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};
	private static final Logger LOGGER = LogUtils.getLogger();

	private ChampionsPrestigeApi() {
	}

	/**
	 * Returns JSON with one object per stat holding base, now and after, plus a "total" object and
	 * the "loss" value. The result is empty when the player is not found, the percentage is
	 * invalid, or no stats capability is present.
	 */
	public static String preview(String playerRef, String lossPercent) {
		ServerPlayer player = player(playerRef);
		BigDecimal loss = percent(lossPercent);
		if (player == null || loss == null) return "";
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
			JsonObject json = new JsonObject();
			BigInteger totalNow = BigInteger.ZERO;
			BigInteger totalAfter = BigInteger.ZERO;
			for (String id : STATS) {
				BigInteger now = stats.getCurrentStatValueExact(id);
				BigInteger base = stats.getInitialStatValueExact(id);
				BigInteger after = after(now, base, loss);
				JsonObject row = new JsonObject();
				row.addProperty("base", base.toString());
				row.addProperty("now", now.toString());
				row.addProperty("after", after.toString());
				json.add(id, row);
				totalNow = totalNow.add(now);
				totalAfter = totalAfter.add(after);
			}
			JsonObject total = new JsonObject();
			total.addProperty("now", totalNow.toString());
			total.addProperty("after", totalAfter.toString());
			json.add("total", total);
			json.addProperty("loss", loss.stripTrailingZeros().toPlainString());
			return json.toString();
		}).orElse("");
	}

	public static boolean applyLoss(String playerRef, String lossPercent) {
		ServerPlayer player = player(playerRef);
		BigDecimal loss = percent(lossPercent);
		if (player == null || loss == null) return false;
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> {
			// Players without a created character are refused, and nothing is changed.
			if (!stats.getStatus().isHasCreatedCharacter()) return false;
			// The snapshot is taken before any stat is written, so publishStatMutation can compare
			// it against the mutated stats.
			StatsEvents.DerivedStatsSnapshot egoBefore = StatsEvents.captureDerivedStats(stats);
			StringBuilder log = new StringBuilder();
			for (String id : STATS) {
				BigInteger now = stats.getCurrentStatValueExact(id);
				BigInteger after = after(now, stats.getInitialStatValueExact(id), loss);
				stats.getStats().setStatExact(id, after);
				log.append(id).append(' ').append(now).append("->").append(after).append(' ');
			}
			StatsEvents.publishStatMutation(player, stats, egoBefore);
			LOGGER.info("[Prestige] {} lost {}% of the evolved attributes: {}",
				player.m_36316_().getName(), loss.toPlainString(), log.toString().trim());
			return true;
		}).orElse(false);
	}

	public static boolean canPlayCinematic(String playerRef) {
		ServerPlayer player = player(playerRef);
		return player != null && PrestigeCinematicService.canStart(player);
	}

	public static boolean isPlayingCinematic(String playerRef) {
		ServerPlayer player = player(playerRef);
		return player != null && PrestigeCinematicService.busy(player);
	}

	public static boolean playCinematic(String playerRef, int level, String lossPercent, String endCommand) {
		ServerPlayer player = player(playerRef);
		if (player == null) return false;
		BigDecimal loss = percent(lossPercent);
		// An unparseable or out-of-range loss does not block the cinematic; it becomes 0.
		// Otherwise the percentage is turned into a fraction, for example 25 becomes 0.25.
		float fraction = loss == null ? 0.0F : loss.movePointLeft(2).floatValue();
		String name = player.m_36316_().getName();
		Runnable end = () -> runConsole(player.m_20194_(), endCommand, name);
		boolean started = PrestigeCinematicService.start(player,
			new PrestigeCinematicService.Params(Math.max(1, level), fraction, null),
			new PrestigeCinematicService.Callbacks() {
				@Override
				public void onEnd(ServerPlayer ignored, boolean ignoredCompleted) {
					end.run();
				}
			});
		// When start reports false, the end command runs at once, so the caller's follow-up still
		// happens.
		if (!started) end.run();
		return started;
	}

	public static boolean finishCinematic(String playerRef) {
		ServerPlayer player = player(playerRef);
		if (player == null || !PrestigeCinematicService.busy(player)) return false;
		PrestigeCinematicService.finishNow(player);
		return true;
	}

	/**
	 * The text is parsed as a decimal and must lie between 0 and 10 inclusive. Parse errors are
	 * caught and return false.
	 */
	public static boolean setTrainingBonus(String playerRef, String fraction) {
		ServerPlayer player = player(playerRef);
		if (player == null || fraction == null) return false;
		try {
			double value = new BigDecimal(fraction.trim()).doubleValue();
			if (!Double.isFinite(value) || value < 0.0 || value > 10.0) return false;
			PrestigeBonuses.setTraining(player.m_20148_(), value);
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}

	public static String getTrainingBonus(String playerRef) {
		ServerPlayer player = player(playerRef);
		return player == null ? "" : BigDecimal.valueOf(PrestigeBonuses.training(player.m_20148_()))
			.stripTrailingZeros().toPlainString();
	}

	/**
	 * Expects text like "str=0.5;ENE=1", which yields [0.5,0,0,0,0,1]. Stats not mentioned stay 0,
	 * a repeated key keeps its last value, and any bad part rejects the whole input before
	 * anything is stored.
	 */
	public static boolean setAttributeBonuses(String playerRef, String packed) {
		ServerPlayer player = player(playerRef);
		if (player == null || packed == null) return false;
		float[] values = new float[STATS.length];
		for (String part : packed.split(";")) {
			if (part.isBlank()) continue;
			int equal = part.indexOf('=');
			if (equal <= 0) return false;
			int index = Arrays.asList(STATS).indexOf(part.substring(0, equal).trim().toUpperCase(Locale.ROOT));
			if (index < 0) return false;
			try {
				double value = new BigDecimal(part.substring(equal + 1).trim()).doubleValue();
				if (!Double.isFinite(value) || value < 0.0 || value > 10.0) return false;
				values[index] = (float) value;
			} catch (RuntimeException ex) {
				return false;
			}
		}
		return PrestigeBonuses.setAttributes(player.m_20148_(), values);
	}

	public static String getAttributeBonuses(String playerRef) {
		ServerPlayer player = player(playerRef);
		if (player == null) return "";
		float[] values = PrestigeBonuses.attributes(player.m_20148_());
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < STATS.length; i++) {
			if (i > 0) out.append(';');
			// The float is rounded to four places so float noise does not show. For example, 0.1f
			// comes out as "0.1". The output uses the same format that setAttributeBonuses
			// accepts.
			out.append(STATS[i]).append('=').append(BigDecimal.valueOf(values[i])
				.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
		}
		return out.toString();
	}

	// Keeps the base value and removes the given percentage of what was gained above it.
	static BigInteger after(BigInteger now, BigInteger base, BigDecimal lossPercent) {
		// A missing base counts as zero. A value at or below its base is returned unchanged, so a
		// stat is never raised.
		if (now == null) return BigInteger.ZERO;
		if (base == null || base.signum() < 0) base = BigInteger.ZERO;
		if (now.compareTo(base) <= 0) return now;
		BigDecimal keep = BigDecimal.ONE.subtract(lossPercent.movePointLeft(2));
		BigInteger evolved = now.subtract(base);
		// Example: now=150, base=100 and loss=30 give keep=0.70 and evolved=50, which is 35, so
		// the result is 135. Flooring rounds partial points down: an evolved value of 7 at 25%
		// loss gives 5.25, which becomes 5.
		return base.add(new BigDecimal(evolved).multiply(keep).setScale(0, RoundingMode.FLOOR).toBigInteger());
	}

	/**
	 * Accepts 0 to 100 inclusive. Returns null for negative values, values over 100, null input or
	 * unparseable text.
	 */
	private static BigDecimal percent(String value) {
		if (value == null) return null;
		try {
			BigDecimal percent = new BigDecimal(value.trim());
			return percent.signum() >= 0 && percent.compareTo(BigDecimal.valueOf(100)) <= 0 ? percent : null;
		} catch (RuntimeException ex) {
			return null;
		}
	}

	private static void runConsole(MinecraftServer server, String command, String name) {
		if (server == null || command == null || command.isBlank()) return;
		// "{player}" is replaced by the profile name, and one leading slash is removed so that
		// "/say hi" and "say hi" run the same way.
		String line = command.replace("{player}", name).trim();
		if (line.startsWith("/")) line = line.substring(1);
		try {
			server.m_129892_().m_230957_(server.m_129893_(), line);
		} catch (RuntimeException ex) {
			LOGGER.error("[Prestige] end command failed: {}", line, ex);
		}
	}

	private static ServerPlayer player(String ref) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null || !server.m_18695_() || ref == null || ref.isBlank()) return null;
		String value = ref.trim();
		try {
			// The reference is tried as a UUID first. If parsing fails or that lookup returns
			// null, the raw trimmed string goes to the second lookup.
			ServerPlayer byUuid = server.m_6846_().m_11259_(UUID.fromString(value));
			if (byUuid != null) return byUuid;
		} catch (IllegalArgumentException ignored) {
		}
		return server.m_6846_().m_11255_(value);
	}
}
