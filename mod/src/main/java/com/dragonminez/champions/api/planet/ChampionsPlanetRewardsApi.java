package com.dragonminez.champions.api.planet;

import com.dragonminez.champions.planet.PlanetRewardRule;
import com.dragonminez.champions.planet.PlanetRewards;
import com.dragonminez.common.numeric.ChampionsExactHealthService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Declarative JSON rewards for Champions planet kills, keyed by selector and
 * config-backed, plus per-entity rules, tags and optional event hooks.
 */
public final class ChampionsPlanetRewardsApi {
    private ChampionsPlanetRewardsApi() {}

    /** Sets one selector's validated rule; returns {@code OK} or {@code INVALID: ...} */
    public static String setRule(String selector, String json) {
        // Both parse failures and rejections from setRule become an INVALID result carrying the
        // exception message.
        try { PlanetRewards.setRule(selector, PlanetRewards.parse(json)); return "OK"; }
        catch (RuntimeException invalid) { return "INVALID: " + invalid.getMessage(); }
    }

    /**
     * A null rule removes the selector's entry.
     */
    public static void removeRule(String selector) { PlanetRewards.setRule(selector, null); }

    /** One selector's own rule as JSON, or an empty string. */
    public static String rule(String selector) {
        PlanetRewardRule r = PlanetRewards.rule(selector);
        return r == null ? "" : r.toJson().toString();
    }

    /** The whole configuration as JSON. */
    public static String rules() { return PlanetRewards.describe(); }

    /** Sets the fixed TP reward of a selector. */
    public static void setTp(String selector, String tp) {
        // The change is applied on top of the existing rule, so its items and commands are kept.
        PlanetRewards.setRule(selector, base(selector).withTp(tp));
    }

    /** Adds one static dropped item. Repeated calls add entries; no per-level scaling. */
    public static void addItem(String selector, String item, int count, double chance) {
        // A count below 1 is raised to 1. The chance is passed through unchanged, and both
        // per-level growth values are zero.
        PlanetRewards.setRule(selector, base(selector)
                .withItem(new PlanetRewardRule.Item(item, Math.max(1, count), chance, 0, 0, "")));
    }

    /** Adds one drop whose chance/amount grow per level. */
    public static void addScaledItem(String selector, String item, int count, double chance,
                                     double chancePerLevel, double countPerLevel) {
        // The count is clamped to at least 1. The chance and the per-level values are passed
        // through as given.
        PlanetRewards.setRule(selector, base(selector).withItem(new PlanetRewardRule.Item(
                item, Math.max(1, count), chance, chancePerLevel, countPerLevel, "")));
    }

    public static void addCommand(String selector, String command) {
        PlanetRewards.setRule(selector, base(selector).withCommand(command));
    }

    /** Tags a living entity for reward selection; false if the UUID is absent. */
    public static boolean tagEntity(String uuid, String tag) {
        LivingEntity e = ChampionsPlanetPowerApi.living(uuid);
        if (e == null) return false;
        PlanetRewards.tagEntity(e, tag);
        return true;
    }

    /** Sets a live rule attached to one living entity. Blank JSON clears it. */
    public static String setEntityRule(String uuid, String json) {
        LivingEntity e = ChampionsPlanetPowerApi.living(uuid);
        if (e == null) return "NOT_FOUND";
        try {
            PlanetRewards.setEntityRule(e, json == null || json.isBlank() ? null : PlanetRewards.parse(json));
            return "OK";
        } catch (RuntimeException invalid) { return "INVALID: " + invalid.getMessage(); }
    }

    /** Sets the reward command template; null clears it like blank. */
    public static void setCommand(String template) {
        PlanetRewards.commandTemplate = template == null ? "" : template;
    }

    /** Sets the teleport command template; null clears it like blank. */
    public static void setTpCommand(String template) {
        PlanetRewards.tpCommandTemplate = template == null ? "" : template;
    }

    public static void registerHook(String id, Consumer<PlanetKillRewardEvent> hook) {
        if (hook == null) PlanetRewards.HOOKS.remove(id);
        else PlanetRewards.HOOKS.put(id, hook);
    }

    public static void unregisterHook(String id) { PlanetRewards.HOOKS.remove(id); }

    /** Clears runtime reward state; config-backed rules are kept. */
    public static void clearRuntime() { PlanetRewards.clearRuntime(); }

    public static void save() { PlanetRewards.save(); }

    public static void reload() { PlanetRewards.reload(); }

    /** Maximum HP used by boss reward guards; empty without entity/server. */
    public static String maxLife(String uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || uuid == null) return "";
        try {
            UUID id = UUID.fromString(uuid.trim());
            for (ServerLevel level : server.m_129785_()) {
                // Only the first level holding a living entity with this UUID is used.
                if (level.m_8791_(id) instanceof LivingEntity e) {
                    BigDecimal max = ChampionsExactHealthService.isExact(e)
                            ? ChampionsExactHealthService.maximum(e) : BigDecimal.valueOf(e.m_21233_());
                    // Null, zero or negative maxima yield an empty string. Other values round
                    // half-up to a whole number, so 20.5 gives "21" and 20.4 gives "20".
                    return max == null || max.signum() <= 0 ? "" : max.setScale(0, RoundingMode.HALF_UP).toPlainString();
                }
            }
            return "";
        } catch (RuntimeException invalid) { return ""; }
    }

    /** Applies the boss training-point guard to the player's share of the given life. */
    public static String guardedTp(String playerName, String life, double players, String tp) {
        BigInteger amount;
        // The TP is truncated toward zero, so "12.9" gives 12 and "-3.7" gives -3. An unparseable
        // value is returned unchanged, and a null one returns "0".
        try { amount = new BigDecimal(tp.trim()).setScale(0, RoundingMode.DOWN).toBigInteger(); }
        catch (RuntimeException invalid) { return tp == null ? "0" : tp; }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server == null || playerName == null ? null
                : server.m_6846_().m_11255_(playerName.trim());
        // An unparseable life returns the truncated amount without the guard.
        BigDecimal max; try { max = new BigDecimal(life.trim()); } catch (RuntimeException invalid) { return amount.toString(); }
        // An offline player or a non-positive life also skips the guard.
        if (player == null || max.signum() <= 0) return amount.toString();
        // Players are rounded and kept at least 1. NaN or infinity counts as 1, so 2.4 becomes 2
        // and 0 becomes 1.
        long n = Double.isFinite(players) ? Math.max(1, Math.round(players)) : 1;
        // Each player's share of the life uses 34 significant digits. For example, a life of 1000
        // split among 3 gives 333.333... rather than an integer.
        BigDecimal share = max.divide(BigDecimal.valueOf(n), MathContext.DECIMAL128);
        return PlanetRewards.guardedTrainingPoints(player, "boss", share, amount).toString();
    }

    private static PlanetRewardRule base(String selector) {
        PlanetRewardRule existing = PlanetRewards.rule(selector);
        // A missing rule starts from an empty one, so the builder helpers can create new
        // selectors.
        return existing == null ? PlanetRewardRule.empty() : existing;
    }
}
