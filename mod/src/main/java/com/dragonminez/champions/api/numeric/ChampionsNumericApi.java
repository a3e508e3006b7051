/*
 * Gives outside integrations static access to player stats, training points (TP), exact health,
 * energy-type resources and damage traces, taking players or entities as UUID or name text.
 * Results come back as decimal text or booleans, and failures generally show up as an empty
 * string, null, -1 or false. Most player methods resolve an online ServerPlayer through player(),
 * read or change its StatsData capability through StatsProvider, and after a change publish the
 * current state through StatsEvents. Health methods resolve any loaded LivingEntity and hand the
 * work to ChampionsExactHealthService. Two pieces of static state are shared: the installed TP
 * limit callback used by limitTrainingCredit, and the timed gain multiplier used by
 * applyTrainingGain. clearIntegrationState resets both.
 */
package com.dragonminez.champions.api.numeric;

import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.champions.diarias.DiariasServico;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.numeric.TrainingPointBalanceLimit;
import com.dragonminez.common.stats.NivelJogador;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Numeric facade for integrations. Players and entities are referenced by UUID or name, and
 * numeric values cross the boundary as decimal text.
 */
public final class ChampionsNumericApi {

    /** Function type implemented by integrations. */
    @FunctionalInterface
    public interface TrainingLimitCallback {
        /**
         * Returns a cumulative TP balance cap as decimal text. An empty string means no cap;
         * null, negative text or an exception rejects new gains.
         */
        String limit(String playerName, String playerUuid);
    }

    /** Active non-persistent limiter. */
    private static TrainingLimitCallback trainingLimit;

    /**
     * Installs the callback only when a current server exists and its m_18695_ check passes.
     * Otherwise it returns false and keeps whatever callback was there before. Passing null
     * removes the limit, which is all clearTrainingLimit does.
     */
    public static boolean configureTrainingLimit(TrainingLimitCallback callback) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return false;
        trainingLimit = callback;
        return true;
    }

    public static boolean clearTrainingLimit() {
        return configureTrainingLimit(null);
    }

    /**
     * Applies the external refusal/cap policy to a granted TP delta.
     */
    public static BigInteger limitTrainingCredit(Player player, BigInteger before, BigInteger granted) {
        // Only positive grants are checked against the cap. Zero, losses, players that are not
        // ServerPlayers and the case with no callback installed all return the grant unchanged.
        if (granted.signum() <= 0 || trainingLimit == null || !(player instanceof ServerPlayer serverPlayer)) {
            return granted;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Once a callback is installed, a missing server or a failed m_18695_ check refuses the
        // whole gain instead of skipping the limit.
        if (server == null || !server.m_18695_()) return BigInteger.ZERO;
        try {
            String text = trainingLimit.limit(serverPlayer.m_36316_().getName(), serverPlayer.m_20148_().toString());
            // Null text refuses the gain. Empty text becomes a null limit, meaning uncapped.
            // Negative text also refuses, and parse or callback exceptions fall to the catch
            // below, which returns zero.
            if (text == null) return BigInteger.ZERO;
            BigInteger limit = text.isEmpty() ? null : ExactNumericPolicy.parseInteger(text);
            if (limit != null && limit.signum() < 0) return BigInteger.ZERO;
            // TrainingPointBalanceLimit.accepted works out how much of the grant to keep from the
            // prior balance, the grant and the cap, where null means no cap.
            return TrainingPointBalanceLimit.accepted(before, granted, limit);
        } catch (RuntimeException ex) {
            return BigInteger.ZERO;
        }
    }

    /** Decimal cap for command/GUI display; null means invalid opinion, empty means no cap. */
    public static String trainingLimitDisplay(ServerPlayer player) {
        // Follows the same callback rules as limitTrainingCredit, except that a parsed cap of
        // exactly 0 is reported here as null rather than as a cap.
        if (player == null) return null;
        if (trainingLimit == null) return "";
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return null;
        try {
            String text = trainingLimit.limit(player.m_36316_().getName(), player.m_20148_().toString());
            if (text == null) return null;
            if (text.isEmpty()) return "";
            BigInteger limit = ExactNumericPolicy.parseInteger(text);
            return limit.signum() > 0 ? limit.toString() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /** Part of the requested TP credit that the installed limit will accept. */
    public static String allowedTrainingCredit(String idOrName, String requestedText) {
        // Only reports what limitTrainingCredit would accept from the player's current balance;
        // the balance itself is not changed. It returns empty for an unknown player, missing
        // stats, or a negative or unparsable request. A request of 0 returns "0" because
        // non-positive grants pass through unchanged.
        ServerPlayer player = player(idOrName);
        if (player == null) return "";
        try {
            BigInteger requested = ExactNumericPolicy.parseInteger(requestedText);
            if (requested.signum() < 0) return "";
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> limitTrainingCredit(
                            player,
                            data.getResources().getTrainingPointsExact(),
                            requested).toString())
                    .orElse("");
        } catch (RuntimeException ex) {
            return "";
        }
    }

    /** Global in-memory training factor; it stops applying once it expires. */
    private static BigDecimal trainingGainMultiplier = BigDecimal.ONE;
    /**
     * Holds epoch milliseconds compared against System.currentTimeMillis. The default of 0 means
     * the multiplier counts as expired from the start, so gains stay unscaled until
     * configureTrainingGain sets a later time.
     */
    private static long trainingGainExpires;

    /**
     * Accepts multipliers from 0 to 100 inclusive, and 0 wipes out every gain until expiry. Bad or
     * null text throws inside new BigDecimal and ends in the RuntimeException catch, leaving the
     * old factor and expiry in place. The same server and m_18695_ check as configureTrainingLimit
     * applies.
     */
    public static boolean configureTrainingGain(String multiplierText, long expiresAtMillis) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return false;
        try {
            BigDecimal multiplier = new BigDecimal(multiplierText);
            if (multiplier.signum() < 0 || multiplier.compareTo(BigDecimal.valueOf(100)) > 0) {
                return false;
            }
            trainingGainMultiplier = multiplier;
            trainingGainExpires = expiresAtMillis;
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public static BigInteger applyTrainingGain(BigInteger amount) {
        // After expiry, and for zero or negative amounts, the amount is returned unchanged, so
        // losses are never scaled.
        if (System.currentTimeMillis() >= trainingGainExpires || amount.signum() <= 0) {
            return amount;
        }
        // toBigInteger drops the fraction toward zero. For example, 7 TP with multiplier 1.5 gives
        // 10.5, which becomes 10.
        return new BigDecimal(amount).multiply(trainingGainMultiplier).toBigInteger();
    }

    public static double getTrainingGainMultiplier() {
        // Applies the same expiry rule as applyTrainingGain, but returns a double meant for
        // display, not for exact arithmetic.
        return System.currentTimeMillis() >= trainingGainExpires ? 1.0D : trainingGainMultiplier.doubleValue();
    }

    /**
     * Resets all integration state with no server or thread check, unlike the configure methods.
     */
    public static void clearIntegrationState() {
        trainingLimit = null;
        trainingGainMultiplier = BigDecimal.ONE;
        trainingGainExpires = 0L;
    }

    private ChampionsNumericApi() {
    }

    /** Reads the current exact stat value. */
    public static String getStat(String idOrName, String stat) {
        // Returns empty when the player is unknown, the stat name is null or stats are missing.
        // How an unrecognised stat name is handled is up to getCurrentStatValueExact.
        ServerPlayer player = player(idOrName);
        if (player == null || stat == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getCurrentStatValueExact(stat).toString())
                .orElse("");
    }

    /** Player level, or -1 when the player or state is unavailable. */
    public static long getLevel(String idOrName) {
        // Uses -1 as the signal for "unavailable", since the level is otherwise a long value read
        // from StatsData.
        ServerPlayer player = player(idOrName);
        return player == null ? -1L
                : StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(StatsData::getLevelLong)
                        .orElse(-1L);
    }

    public static String getLevelText(String idOrName) {
        ServerPlayer player = player(idOrName);
        return player == null ? "" : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> Long.toString(data.getLevelLong())).orElse("");
    }

    /**
     * Same lookup as getLevelText, but the level is shaped by NivelJogador.compacto instead of
     * plain Long text.
     */
    public static String getLevelCompact(String idOrName) {
        ServerPlayer player = player(idOrName);
        return player == null ? "" : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> NivelJogador.compacto(data.getLevelLong())).orElse("");
    }

    /**
     * Returns StatsData's configured maximum, or -1 when the player or stats are unavailable.
     */
    public static int getMaxLevel(String idOrName) {
        ServerPlayer player = player(idOrName);
        return player == null ? -1 : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(StatsData::getConfiguredMaxValue).orElse(-1);
    }

    public static String getTotalStats(String idOrName) {
        ServerPlayer player = player(idOrName);
        return player == null ? "" : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> Long.toString(data.getStats().getTotalStatsLong())).orElse("");
    }

    public static boolean hasCreatedCharacter(String idOrName) {
        ServerPlayer player = player(idOrName);
        return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getStatus().isHasCreatedCharacter())
                .orElse(false);
    }

    /** Sets an external attribute cap; the value must be positive. */
    public static boolean setAttributeCap(String idOrName, String valueText) {
        // Zero and negative caps are rejected before the stats are touched. Parse failures are
        // caught as IllegalArgumentException, and a successful set is published so the change
        // propagates.
        ServerPlayer player = player(idOrName);
        if (player == null || valueText == null) return false;
        try {
            BigInteger value = ExactNumericPolicy.parseInteger(valueText);
            if (value.signum() <= 0) return false;
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.setExternalAttributeCap(value);
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** Committed damage dealt or taken by the player. */
    public static String getCommittedDamage(String idOrName, boolean dealt) {
        // toPlainString keeps the result free of exponent notation, so large committed totals read
        // as full digits.
        ServerPlayer player = player(idOrName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> (dealt ? data.getCommittedDamageDealt()
                        : data.getCommittedDamageTaken()).toPlainString())
                .orElse("");
    }

    /**
     * Starts a damage trace between two online players and returns whether it was accepted.
     */
    public static boolean watchDamage(String sourceRef, String targetRef) {
        // Both references must resolve to online players. Whether the trace is then accepted is
        // decided by ChampionsDamageTrace.watch.
        ServerPlayer source = player(sourceRef);
        ServerPlayer target = player(targetRef);
        return source != null
                && target != null
                && ChampionsDamageTrace.watch(source, target);
    }

    public static void stopDamageWatch(String sourceRef) {
        // Calls watch with a null target. If the source does not resolve, the source passed is
        // null as well.
        ChampionsDamageTrace.watch(player(sourceRef), null);
    }

    /** Returns the trace entries collected for the watcher. */
    public static String[] pollDamageTrace(String watcherRef) {
        // An unresolved watcher reaches ChampionsDamageTrace.poll as null; that method decides the
        // result.
        return ChampionsDamageTrace.poll(player(watcherRef));
    }

    /** Returns the next trace line for the watcher. */
    public static String pollDamageTraceLine(String watcherRef) {
        return ChampionsDamageTrace.pollLine(player(watcherRef));
    }

    /** Sets a stat from decimal text. */
    public static boolean setStat(String idOrName, String stat, String valueText) {
        ServerPlayer player = player(idOrName);
        if (player == null || stat == null || valueText == null) return false;
        try {
            BigInteger value = ExactNumericPolicy.parseInteger(valueText);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        // The derived-stat snapshot must be taken before the write so that
                        // publishStatMutation can compare before and after. Capturing it after
                        // setStatExact would hide the change.
                        StatsEvents.DerivedStatsSnapshot before = StatsEvents.captureDerivedStats(data);
                        data.getStats().setStatExact(stat, value);
                        StatsEvents.publishStatMutation(player, data, before);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** Adds decimal text to a stat. */
    public static boolean addStat(String idOrName, String stat, String valueText) {
        // There is no sign check, so negative text lowers the stat through addStatExact. Snapshot
        // order matters here just as in setStat.
        ServerPlayer player = player(idOrName);
        if (player == null || stat == null || valueText == null) return false;
        try {
            BigInteger value = ExactNumericPolicy.parseInteger(valueText);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        StatsEvents.DerivedStatsSnapshot before = StatsEvents.captureDerivedStats(data);
                        data.getStats().addStatExact(stat, value);
                        StatsEvents.publishStatMutation(player, data, before);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static String getTrainingPoints(String idOrName) {
        ServerPlayer player = player(idOrName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getTrainingPointsExact().toString())
                .orElse("");
    }

    /** Sets TP; refused when the training limit would cut the increase. */
    public static boolean setTrainingPoints(String idOrName, String valueText) {
        // Works as all-or-nothing against the TP limit. The player's balance is read, and the
        // difference from the requested value is treated as a grant.
        ServerPlayer player = player(idOrName);
        if (player == null || valueText == null) return false;
        try {
            BigInteger value = ExactNumericPolicy.parseInteger(valueText);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        BigInteger before = data.getResources().getTrainingPointsExact();
                        BigInteger delta = value.subtract(before);
                        // If the limit would trim the increase, nothing is written. For example,
                        // with a balance of 100 and a request of 150, the delta is 50; if only 30
                        // would be accepted, the call returns false. Decreases always pass,
                        // because non-positive deltas come back unchanged.
                        if (!limitTrainingCredit(player, before, delta).equals(delta)) return false;
                        data.getResources().setTrainingPointsExact(value);
                        publishPlayerState(player);
                        // Daily-mission progress uses the balance read back after the write, not
                        // the requested value.
                        diariasTp(player, before, data.getResources().getTrainingPointsExact());
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /** Adds an exact delta; positive deltas pass through the training limit. */
    public static boolean addTrainingPoints(String idOrName, String deltaText) {
        // Unlike setTrainingPoints, a trimmed gain is still applied. With a balance of 100, a
        // delta of 50 and 30 accepted, the balance becomes 130 and the call returns true. Negative
        // deltas are applied in full, and the timed multiplier from applyTrainingGain is not used
        // here.
        ServerPlayer player = player(idOrName);
        if (player == null || deltaText == null) return false;
        try {
            BigInteger delta = ExactNumericPolicy.parseInteger(deltaText);
            return StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        BigInteger before = data.getResources().getTrainingPointsExact();
                        data.getResources().setTrainingPointsExact(before.add(limitTrainingCredit(player, before, delta)));
                        publishPlayerState(player);
                        diariasTp(player, before, data.getResources().getTrainingPointsExact());
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Conta para a missão diária os TP efetivamente recebidos (after - before).
     */
    private static void diariasTp(ServerPlayer player, BigInteger before, BigInteger after) {
        // Only a positive difference between the stored balances counts toward the daily mission.
        if (before == null || after == null) return;
        BigInteger delta = after.subtract(before);
        if (delta.signum() <= 0) return;
        // Failures from the daily-mission service, including LinkageError, are logged and
        // swallowed. The TP change already stored stays in place and the caller still returns
        // true.
        try {
            DiariasServico.progredirTp(player, delta);
        } catch (RuntimeException | LinkageError ex) {
            LogUtils.getLogger().warn("[Diárias] TP de {} não contou na missão: {}",
                    player.m_36316_().getName(), ex.toString());
        }
    }

    /**
     * Battle Power, preferring a manual override; empty for upgraded androids without one.
     */
    public static String getBattlePower(String idOrName) {
        // A "battlepower" override from ChampionsExactHealthService takes priority over everything
        // else.
        ServerPlayer player = player(idOrName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    BigDecimal manual = ChampionsExactHealthService.override(player, "battlepower");
                    if (manual != null) return manual.stripTrailingZeros().toPlainString();
                    // Upgraded androids with no override get an empty string. Otherwise
                    // stripTrailingZeros followed by toPlainString turns 1200.00 into "1200"
                    // instead of "1.2E+3".
                    return data.getStatus().isAndroidUpgraded()
                            ? ""
                            : data.getBattlePowerExactValue().stripTrailingZeros().toPlainString();
                })
                .orElse("");
    }

    public static String getHealthBonus(String idOrName) {
        ServerPlayer player = player(idOrName);
        if (player == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getHealthBonusExact().stripTrailingZeros().toPlainString())
                .orElse("");
    }

    /** Accepted keys are melee, strike and ki. */
    public static String getDamage(String idOrName, String key) {
        ServerPlayer player = player(idOrName);
        if (player == null || key == null) return "";
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> {
                    // The key is trimmed and lowercased with Locale.ROOT, so " Melee " matches.
                    // Unknown keys give null and then an empty string.
                    BigDecimal value = switch (key.trim().toLowerCase(Locale.ROOT)) {
                        case "melee" -> data.getMeleeDamageExact();
                        case "ki" -> data.getKiDamageExact();
                        case "strike" -> data.getStrikeDamageExact();
                        default -> null;
                    };
                    return value == null ? "" : value.stripTrailingZeros().toPlainString();
                })
                .orElse("");
    }

    /** Accepts a loaded entity's UUID or an online player's name. */
    public static String getCurrentHealth(String entityRef) {
        // resolveLiving picks the lookup: UUID text finds any loaded living entity, and other text
        // finds an online player by name.
        LivingEntity entity = resolveLiving(entityRef);
        return entity == null ? "" : ChampionsExactHealthService.current(entity).toPlainString();
    }

    public static String getCurrentHealthExact(String entityRef) {
        return getCurrentHealth(entityRef);
    }

    public static String getMaxHealth(String entityRef) {
        LivingEntity entity = resolveLiving(entityRef);
        return entity == null ? "" : ChampionsExactHealthService.maximum(entity).toPlainString();
    }

    public static String getMaxHealthExact(String entityRef) {
        return getMaxHealth(entityRef);
    }

    /** Decimal text is parsed exactly. */
    public static boolean setHealth(String entityRef, String valueText) {
        // An unresolved reference reaches the private overload as null, which returns false.
        return setHealth(resolveLiving(entityRef), valueText);
    }

    public static boolean setHealthExact(String entityRef, String valueText) {
        return setHealth(entityRef, valueText);
    }

    public static boolean setMaxHealth(String entityRef, String valueText) {
        return setMaxHealth(resolveLiving(entityRef), valueText);
    }

    public static boolean setMaxHealthExact(String entityRef, String valueText) {
        return setMaxHealth(entityRef, valueText);
    }

    public static boolean hasMaxHealthOverride(String entityRef) {
        LivingEntity entity = resolveLiving(entityRef);
        return entity != null && ChampionsExactHealthService.hasManualMaximum(entity);
    }

    /**
     * Only online players can be cleared. State is published only when the service reports that an
     * override was actually removed.
     */
    public static boolean clearMaxHealthOverride(String playerRef) {
        ServerPlayer player = player(playerRef);
        if (player == null || !ChampionsExactHealthService.clearPlayerManualMaximum(player)) {
            return false;
        }
        publishPlayerState(player);
        return true;
    }

    public static boolean heal(String entityRef, String valueText) {
        return heal(resolveLiving(entityRef), valueText);
    }

    public static boolean healExact(String entityRef, String valueText) {
        return heal(entityRef, valueText);
    }

    public static boolean damage(String entityRef, String valueText) {
        return damage(resolveLiving(entityRef), valueText);
    }

    public static boolean damageExact(String entityRef, String valueText) {
        return damage(entityRef, valueText);
    }

    public static boolean fullHeal(String entityRef) {
        LivingEntity entity = resolveLiving(entityRef);
        return entity != null && ChampionsExactHealthService.fullHeal(entity);
    }

    public static boolean fullHealExact(String entityRef) {
        return fullHeal(entityRef);
    }

    public static String getEnergy(String playerRef) {
        ServerPlayer player = player(playerRef);
        return player == null ? "" : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getCurrentEnergyExact().toPlainString()).orElse("");
    }

    public static String getStamina(String playerRef) {
        ServerPlayer player = player(playerRef);
        return player == null ? "" : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getCurrentStaminaExact().toPlainString()).orElse("");
    }

    public static String getPoise(String playerRef) {
        ServerPlayer player = player(playerRef);
        return player == null ? "" : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getCurrentPoiseExact().toPlainString()).orElse("");
    }

    /**
     * parseDecimal runs inside the lambda, and its IllegalArgumentException passes through
     * Optional.map to the outer catch. No range check is done here; any clamping is left to
     * setCurrentEnergyExact.
     */
    public static boolean setEnergy(String playerRef, String valueText) {
        ServerPlayer player = player(playerRef);
        try {
            return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.getResources().setCurrentEnergyExact(ExactNumericPolicy.parseDecimal(valueText));
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static boolean setStamina(String playerRef, String valueText) {
        ServerPlayer player = player(playerRef);
        try {
            return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.getResources().setCurrentStaminaExact(ExactNumericPolicy.parseDecimal(valueText));
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static boolean setPoise(String playerRef, String valueText) {
        ServerPlayer player = player(playerRef);
        try {
            return player != null && StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> {
                        data.getResources().setCurrentPoiseExact(ExactNumericPolicy.parseDecimal(valueText));
                        publishPlayerState(player);
                        return true;
                    })
                    .orElse(false);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Returns the name of the global ExactNumericPolicy mode constant.
     */
    public static String mode() {
        return ExactNumericPolicy.mode().name();
    }

    public static String getMode() {
        return mode();
    }

    /**
     * Uses living() rather than resolveLiving, so only UUID text works and a player name always
     * gives false.
     */
    public static boolean isManaged(String entityRef) {
        LivingEntity entity = living(entityRef);
        return entity != null && ChampionsExactHealthService.isManaged(entity);
    }

    /**
     * Falls back to the global mode when the entity is not found or has no exact-health data. In
     * LEGACY global mode the entity's own mode is ignored.
     */
    public static String mode(String entityRef) {
        LivingEntity entity = living(entityRef);
        if (entity == null) return mode();
        ChampionsExactHealthData data = ChampionsExactHealthService.data(entity);
        if (data == null) return mode();
        return ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY
                ? mode()
                : data.mode();
    }

    /**
     * Despite the ByUuid names, these delegate to the general methods, so player names resolve
     * here too.
     */
    public static String getCurrentHealthByUuid(String entityRef) {
        return getCurrentHealth(entityRef);
    }

    public static String getMaxHealthByUuid(String entityRef) {
        return getMaxHealth(entityRef);
    }

    public static boolean setHealthByUuid(String entityRef, String valueText) {
        return setHealth(entityRef, valueText);
    }

    public static boolean setMaxHealthByUuid(String entityRef, String valueText) {
        return setMaxHealth(entityRef, valueText);
    }

    public static boolean healByUuid(String entityRef, String valueText) {
        return heal(entityRef, valueText);
    }

    public static boolean damageByUuid(String entityRef, String valueText) {
        return damage(entityRef, valueText);
    }

    public static boolean fullHealByUuid(String entityRef) {
        return fullHeal(entityRef);
    }

    public static String getEnergyByUuid(String playerRef) {
        return getEnergy(playerRef);
    }

    public static String getStaminaByUuid(String playerRef) {
        return getStamina(playerRef);
    }

    public static String getPoiseByUuid(String playerRef) {
        return getPoise(playerRef);
    }

    public static boolean setEnergyByUuid(String playerRef, String valueText) {
        return setEnergy(playerRef, valueText);
    }

    public static boolean setStaminaByUuid(String playerRef, String valueText) {
        return setStamina(playerRef, valueText);
    }

    public static boolean setPoiseByUuid(String playerRef, String valueText) {
        return setPoise(playerRef, valueText);
    }

    /**
     * Returns false for a null entity or unparsable text; otherwise it returns whatever result
     * ChampionsExactHealthService.setCurrent gives.
     */
    private static boolean setHealth(LivingEntity entity, String valueText) {
        try {
            return entity != null && ChampionsExactHealthService.setCurrent(
                    entity, ExactNumericPolicy.parseDecimal(valueText));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean setMaxHealth(LivingEntity entity, String valueText) {
        try {
            return entity != null && ChampionsExactHealthService.setMaximum(
                    entity, ExactNumericPolicy.parseDecimal(valueText));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static boolean heal(LivingEntity entity, String valueText) {
        try {
            return entity != null && ChampionsExactHealthService.heal(
                    entity, ExactNumericPolicy.parseDecimal(valueText));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Passes null as the first argument and builds the damage source from the entity's own
     * m_269291_().m_269264_().
     */
    private static boolean damage(LivingEntity entity, String valueText) {
        try {
            return entity != null && ChampionsExactHealthService.damage(
                    null,
                    entity,
                    ExactNumericPolicy.parseDecimal(valueText),
                    entity.m_269291_().m_269264_());
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Player names resolve through the online-player lookup.
     */
    private static LivingEntity livingByPlayerName(String name) {
        return player(name);
    }

    /**
     * UUID parsing here only chooses the lookup, and the parsed value is thrown away. A valid UUID
     * that matches no loaded entity returns null without falling back to a name lookup.
     */
    private static LivingEntity resolveLiving(String reference) {
        if (reference == null) return null;
        try {
            UUID.fromString(reference.trim());
            return living(reference);
        } catch (IllegalArgumentException notUuid) {
            return livingByPlayerName(reference);
        }
    }

    /**
     * Finds a loaded living entity by UUID in any level.
     */
    private static LivingEntity living(String uuidText) {
        // Searches every level from m_129785_ and returns the first living match. A non-living
        // entity with that UUID is skipped and the search moves to the next level.
        if (uuidText == null) return null;
        UUID uuid;
        try {
            uuid = UUID.fromString(uuidText.trim());
        } catch (IllegalArgumentException ex) {
            return null;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return null;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(uuid) instanceof LivingEntity living) return living;
        }
        return null;
    }

    public static String format(String value) {
        return ChampionsNumberFormatApi.numFormat(value);
    }

    /**
     * Does nothing for a null player or one without stats, so callers can publish without checking
     * first.
     */
    private static void publishPlayerState(ServerPlayer player) {
        if (player == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> StatsEvents.publishCurrentState(player, data));
    }

    /**
     * Returns null when there is no server, the m_18695_ check fails, or the reference is null or
     * blank. Otherwise it tries the trimmed text as a UUID among online players, then as a player
     * name. UUID-shaped text that matches no online player is also tried as a name.
     */
    private static ServerPlayer player(String playerRef) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || playerRef == null || playerRef.isBlank()) return null;
        String reference = playerRef.trim();
        try {
            ServerPlayer found = server.m_6846_().m_11259_(UUID.fromString(reference));
            if (found != null) return found;
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; treat the string as a player name.
        }
        return server.m_6846_().m_11255_(reference);
    }
}
