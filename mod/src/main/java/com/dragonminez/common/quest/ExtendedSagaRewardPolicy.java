/*
 * Builds default TPS quest rewards. GT and Daima saga quests with ids in table range get fixed
 * amounts, and every other quest gets an amount scaled from the combat work in its objectives.
 * That work is measured against an anchor that initialize calibrates from the Buu saga files. The
 * anchor is static and replaced whole by initialize; until it runs, defaultRewards(JsonObject)
 * uses the built-in defaults, which are also the values initialize falls back to.
 */
package com.dragonminez.common.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

final class ExtendedSagaRewardPolicy {

	/**
	 * health is the combat work of the reference quest and tp its reward. utility is paid for
	 * quests with no combat work and is the floor for all others.
	 */
	record Anchor(BigDecimal health, BigInteger tp, BigInteger utility) {
	}

	/**
	 * Default anchor, used until initialize replaces it.
	 */
	private static Anchor anchor = new Anchor(new BigDecimal("770000"), new BigInteger("324000"),
			new BigInteger("79200"));

	private ExtendedSagaRewardPolicy() {
	}

	/**
	 * Seventeen amounts indexed by Daima saga id minus one; the values never decrease along the
	 * table.
	 */
	private static final String[] DAIMA_TP = {
			"9800000000000", "9800000000000", "9900000000000", "10000000000000", "10000000000000",
			"10000000000000", "10100000000000", "10200000000000", "10200000000000", "10300000000000",
			"10300000000000", "10400000000000", "10500000000000", "10500000000000", "10600000000000",
			"10700000000000", "10800000000000"
	};

	/**
	 * Forty-six GT amounts indexed by saga id minus one; they start above the last Daima value and
	 * never decrease.
	 */
	private static final String[] GT_TP = {
			"10900000000000", "10900000000000", "11000000000000", "11000000000000", "11000000000000",
			"11200000000000", "11200000000000", "11300000000000", "11300000000000", "11400000000000",
			"11400000000000", "11600000000000", "11600000000000", "11700000000000", "11700000000000",
			"11800000000000", "11800000000000", "12000000000000", "12000000000000", "12100000000000",
			"12100000000000", "12200000000000", "12200000000000", "12400000000000", "12400000000000",
			"12500000000000", "12500000000000", "12600000000000", "12600000000000", "12800000000000",
			"12800000000000", "12900000000000", "12900000000000", "13000000000000", "13000000000000",
			"13200000000000", "13200000000000", "13300000000000", "13400000000000", "13500000000000",
			"13500000000000", "13700000000000", "13700000000000", "13800000000000", "13900000000000",
			"14000000000000"
	};

	/**
	 * Scans saga_buu JSON files. The file with the highest id among those with both positive TP
	 * and positive work becomes the health and tp anchor. Files with positive TP but zero work
	 * feed the utility median. An unreadable file is logged and skipped; a missing or unlistable
	 * folder leaves every default in place.
	 */
	static void initialize(Path questsDir) {
		BigDecimal lastHealth = new BigDecimal("770000");
		BigInteger lastTp = new BigInteger("324000");
		int lastId = -1;
		ArrayList<BigInteger> utilities = new ArrayList<>();
		Path buu = questsDir.resolve("saga_buu");
		if (Files.isDirectory(buu)) {
			try (Stream<Path> files = Files.list(buu)) {
				for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
					try (BufferedReader reader = Files.newBufferedReader(file)) {
						JsonObject quest = JsonParser.parseReader(reader).getAsJsonObject();
						BigInteger tp = tp(quest);
						BigDecimal health = work(quest);
						int id = quest.has("id") ? quest.get("id").getAsInt() : -1;
						// The comparison is strict, so the highest id wins whatever order
						// Files.list returns, and on a tied id the first file read is kept.
						if (tp.signum() > 0 && health.signum() > 0 && id > lastId) {
							lastId = id;
							lastHealth = health;
							lastTp = tp;
						}
						if (tp.signum() > 0 && health.signum() == 0) {
							utilities.add(tp);
						}
					} catch (Exception malformed) {
						LogUtils.getLogger().warn("[GT/Daima TP] Cannot use Buu calibration file {}", file.getFileName());
					}
				}
			} catch (IOException unreadable) {
				LogUtils.getLogger().warn("[GT/Daima TP] Using Champions Buu default calibration", unreadable);
			}
		}
		utilities.sort(BigInteger::compareTo);
		// Lower median: index (size-1)/2, so four values pick the second smallest and five pick
		// the third.
		BigInteger utility = utilities.isEmpty() ? new BigInteger("79200")
				: utilities.get((utilities.size() - 1) / 2);
		anchor = new Anchor(lastHealth, lastTp, utility);
	}

	static JsonArray defaultRewards(String category, int id, JsonObject quest) {
		String[] table = "saga_daima".equals(category) ? DAIMA_TP
				: "saga_gt".equals(category) ? GT_TP : null;
		// Other categories and out-of-range ids, e.g. GT id 47 or id 0, fall back to the
		// anchor-scaled amount.
		if (table == null || id < 1 || id > table.length) {
			return defaultRewards(quest);
		}
		JsonObject reward = new JsonObject();
		reward.addProperty("type", "TPS");
		reward.addProperty("amount", new BigInteger(table[id - 1]));
		JsonArray rewards = new JsonArray();
		rewards.add(reward);
		return rewards;
	}

	static JsonArray defaultRewards(JsonObject quest) {
		JsonObject reward = new JsonObject();
		reward.addProperty("type", "TPS");
		reward.addProperty("amount", amount(quest, anchor));
		JsonArray rewards = new JsonArray();
		rewards.add(reward);
		return rewards;
	}

	/**
	 * Returns tp × sqrt(work / anchor health), rounded half-up and never below utility. With the
	 * defaults, work 3,080,000 gives ratio 4, root 2 and 648,000; work 7,700 gives root 0.1 and
	 * 32,400, raised to 79,200. Zero or negative work returns utility directly.
	 */
	static BigInteger amount(JsonObject quest, Anchor basis) {
		BigDecimal health = work(quest);
		if (health.signum() <= 0) {
			return basis.utility();
		}
		// The square root dampens scaling: four times the work earns twice the TP.
		return new BigDecimal(basis.tp())
				.multiply(health.divide(basis.health(), MathContext.DECIMAL128)
						.sqrt(MathContext.DECIMAL128))
				.setScale(0, RoundingMode.HALF_UP)
				.toBigInteger()
				.max(basis.utility());
	}

	/**
	 * Sums the amounts of TPS rewards, matching the type without regard to case; negative amounts
	 * count as zero and non-object entries are skipped.
	 */
	private static BigInteger tp(JsonObject quest) {
		BigInteger total = BigInteger.ZERO;
		if (!quest.has("rewards") || !quest.get("rewards").isJsonArray()) {
			return total;
		}
		for (JsonElement value : quest.getAsJsonArray("rewards")) {
			if (!value.isJsonObject()) {
				continue;
			}
			JsonObject reward = value.getAsJsonObject();
			if (reward.has("type") && "TPS".equalsIgnoreCase(reward.get("type").getAsString())
					&& reward.has("amount")) {
				total = total.add(reward.get("amount").getAsBigInteger().max(BigInteger.ZERO));
			}
		}
		return total;
	}

	/**
	 * Sums health × count over KILL, SPAR and SURVIVE_WAVES objectives. Health defaults to 20 and
	 * negatives clamp to zero; count defaults to 1 with a minimum of 1. Other types and non-object
	 * entries add nothing.
	 */
	private static BigDecimal work(JsonObject quest) {
		BigDecimal total = BigDecimal.ZERO;
		if (!quest.has("objectives") || !quest.get("objectives").isJsonArray()) {
			return total;
		}
		for (JsonElement value : quest.getAsJsonArray("objectives")) {
			if (!value.isJsonObject()) {
				continue;
			}
			JsonObject objective = value.getAsJsonObject();
			String type = objective.has("type") ? objective.get("type").getAsString() : "";
			if (!type.equals("KILL") && !type.equals("SPAR") && !type.equals("SURVIVE_WAVES")) {
				continue;
			}
			BigDecimal hp = objective.has("health") ? objective.get("health").getAsBigDecimal().max(BigDecimal.ZERO)
					: BigDecimal.valueOf(20);
			BigDecimal count = objective.has("count")
					? objective.get("count").getAsBigDecimal().max(BigDecimal.ONE)
					: BigDecimal.ONE;
			// For waves, count becomes waves × mobs_per_wave, replacing any count; both fields are
			// read without a presence check.
			if (type.equals("SURVIVE_WAVES")) {
				count = objective.get("waves").getAsBigDecimal()
						.multiply(objective.get("mobs_per_wave").getAsBigDecimal());
			}
			boolean canTransform = !objective.has("canTransform") || objective.get("canTransform").isJsonNull()
					|| objective.get("canTransform").getAsBoolean();
			// TransformHealth takes precedence over the multiplier when both are present. For
			// example, health 100 with multiplier 0.5 becomes 150, and a count of 2 then adds 300.
			if (canTransform && objective.has("TransformHealth") && !objective.get("TransformHealth").isJsonNull()) {
				hp = hp.add(objective.get("TransformHealth").getAsBigDecimal().max(BigDecimal.ZERO));
			} else if (canTransform && objective.has("TransformHealthMultiplier")
					&& !objective.get("TransformHealthMultiplier").isJsonNull()) {
				hp = hp.add(hp.multiply(objective.get("TransformHealthMultiplier").getAsBigDecimal().max(BigDecimal.ZERO)));
			}
			total = total.add(hp.multiply(count));
		}
		return total;
	}
}
