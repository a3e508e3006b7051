/*
 * Gives callers a static, text-based way to read and change player stats, training points, health,
 * energy, stamina and poise without handling BigInteger or BigDecimal themselves. Each call first
 * finds a target. player finds an online player by UUID or name, while resolveLiving and living
 * can also reach any loaded living entity by UUID. The call then reads or changes the StatsData
 * capability, or hands off to ChampionsExactHealthService, and most writes then push the new state
 * through StatsEvents. Two pieces of static state are shared: a training-limit callback consulted
 * by limitTrainingCredit, and a gain multiplier with an expiry consulted by applyTrainingGain.
 */
package com.dragonminez.champions.api.numeric;

import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.numeric.TrainingPointBalanceLimit;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsNumericApi {
    /**
     * Shared by every player; null means credits pass through unlimited. Only
     * configureTrainingLimit, clearTrainingLimit and clearIntegrationState change it.
     */
    private static TrainingLimitCallback trainingLimit;
    /**
     * Applies only while the current time is before trainingGainExpires. Outside that window the
     * neutral value ONE is reported and gains are left unchanged.
     */
    private static BigDecimal trainingGainMultiplier = BigDecimal.ONE;
    /**
     * Epoch milliseconds compared against System.currentTimeMillis(). The default 0 means the
     * multiplier is already expired.
     */
    private static long trainingGainExpires;

    /**
     * Called with the player's name and UUID text on every positive credit and on every display
     * request. Any RuntimeException it throws is caught by those callers and treated as a denial.
     */
    @FunctionalInterface
    public interface TrainingLimitCallback {
        /** Returns an integer limit, {@code ""} for unlimited or {@code null} to deny the credit. */
        String limit(String playerName, String playerUuid);
    }

    /**
     * Installs the callback only when a server exists and its m_18695_ check passes; otherwise the
     * callback is left untouched and false is returned. Passing null removes the limit.
     */
    public static boolean configureTrainingLimit(TrainingLimitCallback callback) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) {
            return false;
        }

        trainingLimit = callback;
        return true;
    }

    public static boolean clearTrainingLimit() {
        return configureTrainingLimit(null);
    }

    /**
     * Returns how much of requestedGain may be credited. Zero or negative gains, a missing
     * callback, or a non-ServerPlayer pass through unchanged, so deductions are never limited.
     * Once a callback is installed, every failure gives zero credit: no server, a failed server
     * check, a null callback result, a negative limit, a parse error, or an exception.
     */
    public static BigInteger limitTrainingCredit(Player player, BigInteger currentBalance, BigInteger requestedGain) {
        if (requestedGain.signum() <= 0 || trainingLimit == null || !(player instanceof ServerPlayer serverPlayer)) {
            return requestedGain;
        }

        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) {
            return BigInteger.ZERO;
        }

        try {
            var rawLimit = trainingLimit.limit(serverPlayer.m_36316_().getName(), serverPlayer.m_20148_().toString());
            if (rawLimit == null) {
                return BigInteger.ZERO;
            }

            // An empty string becomes a null limit, which is the callback contract's unlimited
            // case. A limit of "0" passes the negative check below and reaches
            // TrainingPointBalanceLimit.accepted.
            var limit = rawLimit.isEmpty() ? null : ExactNumericPolicy.parseInteger(rawLimit);
            if (limit != null && limit.signum() < 0) {
                return BigInteger.ZERO;
            }
            // accepted decides how much of the gain fits the limit, given the current balance.
            return TrainingPointBalanceLimit.accepted(currentBalance, requestedGain, limit);
        } catch (RuntimeException failure) {
            return BigInteger.ZERO;
        }
    }

    /**
     * Builds the text form of the player's limit. No callback gives "" (unlimited); a null player,
     * no server, a null callback result, a failure, or a zero or negative limit gives null. A
     * positive limit comes back as BigInteger.toString of the parsed value, so its formatting is
     * normalised.
     */
    public static String trainingLimitDisplay(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        if (trainingLimit == null) {
            return "";
        }

        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) {
            return null;
        }

        try {
            var rawLimit = trainingLimit.limit(player.m_36316_().getName(), player.m_20148_().toString());
            if (rawLimit == null) {
                return null;
            }
            if (rawLimit.isEmpty()) {
                return "";
            }

            var limit = ExactNumericPolicy.parseInteger(rawLimit);
            return limit.signum() > 0 ? limit.toString() : null;
        } catch (RuntimeException failure) {
            return null;
        }
    }

    /** Returns the part of the requested gain the training limit accepts for the player's current balance. */
    public static String allowedTrainingCredit(String playerName, String requestedGain) {
        var player = player(playerName);
        if (player == null) {
            return "";
        }

        try {
            // A negative gain returns "" here, even though limitTrainingCredit would pass it
            // through. A gain of "0" reaches limitTrainingCredit and comes back as "0".
            var gain = ExactNumericPolicy.parseInteger(requestedGain);
            if (gain.signum() < 0) {
                return "";
            }
            // The limit is checked against the player's exact current training points. A missing
            // capability gives "".
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> limitTrainingCredit(player, data.getResources().getTrainingPointsExact(), gain).toString())
                    .orElse("");
        } catch (RuntimeException failure) {
            return "";
        }
    }

    /** Sets the training gain multiplier (0 to 100) until the given expiry time. */
    public static boolean configureTrainingGain(String totalMultiplier, long expiresAtMillis) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) {
            return false;
        }

        try {
            // A NumberFormatException from bad text, or a NullPointerException from null, is a
            // RuntimeException and ends in false. The range check is inclusive, so 0 (which wipes
            // out gains while active) and 100 are both accepted.
            var multiplier = new BigDecimal(totalMultiplier);
            if (multiplier.signum() < 0 || multiplier.compareTo(BigDecimal.valueOf(100)) > 0) {
                return false;
            }

            trainingGainMultiplier = multiplier;
            // The expiry is not checked against the current time. A past expiry stores the
            // multiplier but it never takes effect.
            trainingGainExpires = expiresAtMillis;
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /** Applies the active multiplier to positive training gains. */
    public static BigInteger applyTrainingGain(BigInteger gain) {
        // Expired state and gains of zero or less return the input unchanged.
        if (System.currentTimeMillis() >= trainingGainExpires || gain.signum() <= 0) {
            return gain;
        }

        // The fractional part is truncated toward zero. Example: gain 7 with multiplier 1.5 gives
        // 10.5, which becomes 10.
        return new BigDecimal(gain).multiply(trainingGainMultiplier).toBigInteger();
    }

    /** Returns the active multiplier, collapsing expired state to the neutral value. */
    public static double getTrainingGainMultiplier() {
        // Converting to double can lose precision for multipliers with many digits.
        return System.currentTimeMillis() >= trainingGainExpires ? 1D : trainingGainMultiplier.doubleValue();
    }

    /** Resets the training limit and gain multiplier. */
    public static void clearIntegrationState() {
        // Unlike the configure methods, this reset runs without any server check. Setting the
        // expiry to 0 alone would already make the multiplier inactive.
        trainingLimit = null;
        trainingGainMultiplier = BigDecimal.ONE;
        trainingGainExpires = 0;
    }

    private ChampionsNumericApi() {}

    // ---- Stats ----

    public static String getStat(String playerName, String stat) {
        var player = player(playerName);
        // The stat name is passed to getCurrentStatValueExact as given, without trimming or case
        // changes.
        if (player == null || stat == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getCurrentStatValueExact(stat).toString())
                .orElse("");
    }

    public static int getLevel(String playerName) {
        var player = player(playerName);
        // -1 stands for both an unresolved player and a missing capability, so it cannot be told
        // apart from a real level of -1.
        return player == null ? -1 : StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::getLevel).orElse(-1);
    }

    public static boolean hasCreatedCharacter(String playerName) {
        var player = player(playerName);
        return player != null
                && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    public static boolean setAttributeCap(String playerName, String rawMaximum) {
        var player = player(playerName);
        if (player == null || rawMaximum == null) return false;
        try {
            var maximum = ExactNumericPolicy.parseInteger(rawMaximum);
            // Zero or a negative cap is rejected before the capability is touched. Parse errors
            // surface as IllegalArgumentException and return false.
            if (maximum.signum() <= 0) return false;
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.setExternalAttributeCap(maximum);
                        // The state is published only after the cap is stored, so listeners see
                        // the new cap.
                        publishPlayerState(player);
                        return true;
                    }).orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static String getCommittedDamage(String playerName, boolean dealt) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> (dealt ? data.getCommittedDamageDealt() : data.getCommittedDamageTaken()).toPlainString())
                .orElse("");
    }

    public static boolean watchDamage(String observerName, String defenderName) {
        var observer = player(observerName);
        var defender = player(defenderName);
        // Both players must be online; the trace then decides whether the watch starts.
        return observer != null && defender != null && ChampionsDamageTrace.watch(observer, defender);
    }

    public static void stopDamageWatch(String observerName) {
        // An unresolved observer reaches watch as null. The null defender asks it to stop
        // watching.
        ChampionsDamageTrace.watch(player(observerName), null);
    }

    public static String[] pollDamageTrace(String observerName) {
        // An unresolved observer is passed on as null; poll decides what to return then.
        return ChampionsDamageTrace.poll(player(observerName));
    }

    public static String pollDamageTraceLine(String observerName) {
        return ChampionsDamageTrace.pollLine(player(observerName));
    }

    public static boolean setStat(String playerName, String stat, String value) {
        var player = player(playerName);
        if (player == null || stat == null || value == null) return false;
        try {
            var amount = ExactNumericPolicy.parseInteger(value);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        // Derived stats are captured before the change so publishStatMutation can
                        // compare before and after. Moving this line after setStatExact would hide
                        // the change.
                        var before = StatsEvents.captureDerivedStats(data);
                        // This runs inside the try, so an IllegalArgumentException from
                        // setStatExact, such as for a stat name it rejects, also ends in false.
                        data.getStats().setStatExact(stat, amount);
                        StatsEvents.publishStatMutation(player, data, before);
                        return true;
                    }).orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean addStat(String playerName, String stat, String delta) {
        var player = player(playerName);
        if (player == null || stat == null || delta == null) return false;
        try {
            // The delta may be negative. Unlike training-point credits, stat changes do not pass
            // through the training limit.
            var amount = ExactNumericPolicy.parseInteger(delta);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        var before = StatsEvents.captureDerivedStats(data);
                        data.getStats().addStatExact(stat, amount);
                        StatsEvents.publishStatMutation(player, data, before);
                        return true;
                    }).orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    // ---- Resources ----

    public static String getTrainingPoints(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getTrainingPointsExact().toString())
                .orElse("");
    }

    public static boolean setTrainingPoints(String playerName, String rawAmount) {
        var player = player(playerName);
        if (player == null || rawAmount == null) return false;
        try {
            var amount = ExactNumericPolicy.parseInteger(rawAmount);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        var before = data.getResources().getTrainingPointsExact();
                        // Example: balance 100 and target 150 give a requested increase of 50. A
                        // target below the balance gives a negative increase, which
                        // limitTrainingCredit passes through, so lowering the balance is never
                        // limited.
                        var requestedIncrease = amount.subtract(before);
                        // All or nothing: if the limit accepts only 30 of the 50, the result
                        // differs from the request, false is returned, and the balance stays at
                        // 100.
                        if (!limitTrainingCredit(player, before, requestedIncrease).equals(requestedIncrease)) {
                            return false;
                        }
                        data.getResources().setTrainingPointsExact(amount);
                        publishPlayerState(player);
                        return true;
                    }).orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean addTrainingPoints(String playerName, String rawAmount) {
        var player = player(playerName);
        if (player == null || rawAmount == null) return false;
        try {
            var amount = ExactNumericPolicy.parseInteger(rawAmount);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        var before = data.getResources().getTrainingPointsExact();
                        // Partial credit, unlike setTrainingPoints. Example: balance 100, amount
                        // 50, and 30 accepted gives a balance of 130. The method still returns
                        // true when nothing is accepted. A negative amount is subtracted in full.
                        data.getResources().setTrainingPointsExact(before.add(limitTrainingCredit(player, before, amount)));
                        publishPlayerState(player);
                        return true;
                    }).orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    // ---- Combat Numeric Surface ----

    public static String getBattlePower(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    // A battle-power override from the health service takes priority over both
                    // checks below.
                    var override = ChampionsExactHealthService.override(player, "battlepower");
                    if (override != null) return override.stripTrailingZeros().toPlainString();
                    // Android-upgraded players without an override report "" rather than a
                    // computed value.
                    if (data.getStatus().isAndroidUpgraded()) return "";
                    // stripTrailingZeros plus toPlainString turns 1200.00 into "1200" rather than
                    // "1.2E+3".
                    return data.getBattlePowerExactValue().stripTrailingZeros().toPlainString();
                })
                .orElse("");
    }

    public static String getHealthBonus(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getHealthBonusExact().stripTrailingZeros().toPlainString())
                .orElse("");
    }

    public static String getDamage(String playerName, String kind) {
        var player = player(playerName);
        if (player == null || kind == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    // The kind is trimmed and lower-cased with ROOT, so " Melee " matches. Unknown
                    // kinds give null, which becomes "".
                    var damage = switch (kind.trim().toLowerCase(Locale.ROOT)) {
                        case "melee" -> data.getMeleeDamageExact();
                        case "strike" -> data.getStrikeDamageExact();
                        case "ki" -> data.getKiDamageExact();
                        default -> null;
                    };
                    return damage == null ? "" : damage.stripTrailingZeros().toPlainString();
                })
                .orElse("");
    }

    // ---- Health (requested by player name or UUID) ----

    public static String getCurrentHealth(String playerName) {
        // resolveLiving lets a UUID reach any loaded living entity, while a name reaches only an
        // online player. The Exact and ByUuid variants below are aliases of these methods.
        var entity = resolveLiving(playerName);
        return entity == null ? "" : ChampionsExactHealthService.current(entity).toPlainString();
    }

    public static String getCurrentHealthExact(String playerName) {
        return getCurrentHealth(playerName);
    }

    public static String getMaxHealth(String playerName) {
        var entity = resolveLiving(playerName);
        return entity == null ? "" : ChampionsExactHealthService.maximum(entity).toPlainString();
    }

    public static String getMaxHealthExact(String playerName) {
        return getMaxHealth(playerName);
    }

    public static boolean setHealth(String playerName, String rawAmount) {
        return setHealth(resolveLiving(playerName), rawAmount);
    }

    public static boolean setHealthExact(String playerName, String rawAmount) {
        return setHealth(playerName, rawAmount);
    }

    public static boolean setMaxHealth(String playerName, String rawAmount) {
        return setMaxHealth(resolveLiving(playerName), rawAmount);
    }

    public static boolean setMaxHealthExact(String playerName, String rawAmount) {
        return setMaxHealth(playerName, rawAmount);
    }

    public static boolean hasMaxHealthOverride(String playerName) {
        var entity = resolveLiving(playerName);
        // Accepts a name or UUID like the other health reads. An unresolved target gives false.
        return entity != null && ChampionsExactHealthService.hasManualMaximum(entity);
    }

    public static boolean clearMaxHealthOverride(String playerName) {
        var player = player(playerName);
        // This uses player rather than resolveLiving, so a non-player UUID always returns false.
        // The state is published only when clearing succeeds.
        if (player == null || !ChampionsExactHealthService.clearPlayerManualMaximum(player)) return false;
        publishPlayerState(player);
        return true;
    }

    public static boolean heal(String playerName, String rawAmount) {
        return heal(resolveLiving(playerName), rawAmount);
    }

    public static boolean healExact(String playerName, String rawAmount) {
        return heal(playerName, rawAmount);
    }

    public static boolean damage(String playerName, String rawAmount) {
        return damage(resolveLiving(playerName), rawAmount);
    }

    public static boolean damageExact(String playerName, String rawAmount) {
        return damage(playerName, rawAmount);
    }

    public static boolean fullHeal(String playerName) {
        var entity = resolveLiving(playerName);
        // An unresolved target gives false without calling the service.
        return entity != null && ChampionsExactHealthService.fullHeal(entity);
    }

    public static boolean fullHealExact(String playerName) {
        return fullHeal(playerName);
    }

    // ---- Combat resources (exact current values) ----

    public static String getEnergy(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getResources().getCurrentEnergyExact().toPlainString()).orElse("");
    }

    public static String getStamina(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getResources().getCurrentStaminaExact().toPlainString()).orElse("");
    }

    public static String getPoise(String playerName) {
        var player = player(playerName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getResources().getCurrentPoiseExact().toPlainString()).orElse("");
    }

    public static boolean setEnergy(String playerName, String rawAmount) {
        var player = player(playerName);
        try {
            return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        // The amount is parsed inside the lambda, so it is parsed only after the
                        // player and capability are found. A parse IllegalArgumentException still
                        // reaches the catch.
                        data.getResources().setCurrentEnergyExact(ExactNumericPolicy.parseDecimal(rawAmount));
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean setStamina(String playerName, String rawAmount) {
        var player = player(playerName);
        try {
            return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.getResources().setCurrentStaminaExact(ExactNumericPolicy.parseDecimal(rawAmount));
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean setPoise(String playerName, String rawAmount) {
        var player = player(playerName);
        try {
            return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.getResources().setCurrentPoiseExact(ExactNumericPolicy.parseDecimal(rawAmount));
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static String mode() {
        // The name of the global policy mode, not of any single entity.
        return ExactNumericPolicy.mode().name();
    }

    public static String getMode() {
        return mode();
    }

    // ---- UUID numeric operations ----

    public static boolean isManaged(String rawUuid) {
        // Takes UUID text only; a player name never resolves here.
        var entity = living(rawUuid);
        return entity != null && ChampionsExactHealthService.isManaged(entity);
    }

    public static String mode(String rawUuid) {
        var entity = living(rawUuid);
        if (entity != null) {
            var state = ChampionsExactHealthService.data(entity);
            // The entity's own stored mode is reported only when the global mode is not LEGACY.
            // Otherwise, or when no entity or state exists, the global mode name is returned.
            if (state != null && ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.LEGACY) {
                return state.mode();
            }
        }
        return mode();
    }

    public static String getCurrentHealthByUuid(String rawUuid) {
        // These ByUuid methods go through resolveLiving, so they also accept player names.
        return getCurrentHealth(rawUuid);
    }

    public static String getMaxHealthByUuid(String rawUuid) {
        return getMaxHealth(rawUuid);
    }

    public static boolean setHealthByUuid(String rawUuid, String rawAmount) {
        return setHealth(rawUuid, rawAmount);
    }

    public static boolean setMaxHealthByUuid(String rawUuid, String rawAmount) {
        return setMaxHealth(rawUuid, rawAmount);
    }

    public static boolean healByUuid(String rawUuid, String rawAmount) {
        return heal(rawUuid, rawAmount);
    }

    public static boolean damageByUuid(String rawUuid, String rawAmount) {
        return damage(rawUuid, rawAmount);
    }

    public static boolean fullHealByUuid(String rawUuid) {
        return fullHeal(rawUuid);
    }

    /**
     * These ByUuid methods go through player, so they reach only online players, by UUID or name.
     */
    public static String getEnergyByUuid(String rawUuid) { return getEnergy(rawUuid); }
    public static String getStaminaByUuid(String rawUuid) { return getStamina(rawUuid); }
    public static String getPoiseByUuid(String rawUuid) { return getPoise(rawUuid); }
    public static boolean setEnergyByUuid(String rawUuid, String rawAmount) { return setEnergy(rawUuid, rawAmount); }
    public static boolean setStaminaByUuid(String rawUuid, String rawAmount) { return setStamina(rawUuid, rawAmount); }
    public static boolean setPoiseByUuid(String rawUuid, String rawAmount) { return setPoise(rawUuid, rawAmount); }

    private static boolean setHealth(LivingEntity entity, String rawAmount) {
        try {
            // The && checks the entity before parsing, so a null entity gives false without
            // parsing. A failed parse gives false through the catch.
            return entity != null && ChampionsExactHealthService.setCurrent(entity, ExactNumericPolicy.parseDecimal(rawAmount));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean setMaxHealth(LivingEntity entity, String rawAmount) {
        try {
            return entity != null && ChampionsExactHealthService.setMaximum(entity, ExactNumericPolicy.parseDecimal(rawAmount));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean heal(LivingEntity entity, String rawAmount) {
        try {
            return entity != null && ChampionsExactHealthService.heal(entity, ExactNumericPolicy.parseDecimal(rawAmount));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static boolean damage(LivingEntity entity, String rawAmount) {
        try {
            // Damage is applied with a null first argument and the damage source returned by the
            // entity's m_269291_().m_269264_() chain.
            return entity != null && ChampionsExactHealthService.damage(
                    null, entity, ExactNumericPolicy.parseDecimal(rawAmount), entity.m_269291_().m_269264_());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static LivingEntity resolveLiving(String playerNameOrUuid) {
        if (playerNameOrUuid == null) return null;
        try {
            // Parsing here only chooses the branch. Valid UUID text goes to living with no name
            // fallback; anything else, such as "Steve", is looked up as a player name.
            UUID.fromString(playerNameOrUuid.trim());
            return living(playerNameOrUuid);
        } catch (IllegalArgumentException ignored) {
            return livingByPlayerName(playerNameOrUuid);
        }
    }

    private static LivingEntity livingByPlayerName(String playerName) {
        var player = player(playerName);
        // Widens the ServerPlayer to LivingEntity; null when the player is not found.
        return player;
    }

    private static LivingEntity living(String rawUuid) {
        if (rawUuid == null) return null;
        final UUID id;
        try {
            id = UUID.fromString(rawUuid.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return null;
        // Levels are searched in the order m_129785_ returns them, and the first living match
        // wins. An entity with that id that is not living is skipped and the search continues.
        for (var level : server.m_129785_()) {
            var entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    public static String format(String rawValue) {
        // Formatting is left wholly to ChampionsNumberFormatApi.numFormat.
        return ChampionsNumberFormatApi.numFormat(rawValue);
    }

    /** Publishes the player's current stats state. */
    private static void publishPlayerState(ServerPlayer player) {
        if (player == null) return;
        // Nothing is published when the capability is missing.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> StatsEvents.publishCurrentState(player, data));
    }

    /** Resolves an online player by UUID or exact name; returns null when none is found. */
    private static ServerPlayer player(String playerNameOrUuid) {
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || playerNameOrUuid == null || playerNameOrUuid.isBlank()) return null;
        var value = playerNameOrUuid.trim();
        try {
            // A UUID lookup runs first. If the text is not a UUID, or no player has that UUID, the
            // same trimmed text is then looked up as a name.
            var player = server.m_6846_().m_11259_(UUID.fromString(value));
            if (player != null) return player;
        } catch (IllegalArgumentException ignored) {
        }
        return server.m_6846_().m_11255_(value);
    }
}
