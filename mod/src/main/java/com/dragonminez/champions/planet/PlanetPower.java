/*
 * Turns a celestial body into a level, and a level into exact creature stats, reward points and
 * display text. level() resolves a body's level from a runtime override first, then a fixed config
 * entry, then a one-minute cache of a value computed from distance to the origin, a seeded jitter
 * and a climate bonus. power(), tp() and creature() grow base values exponentially in that level
 * with BigDecimal arithmetic bounded by cap(). tag(), mark() and applyLive() write the results
 * into an entity's persistent data, exact-health service and attributes, and the combat-profile
 * methods re-derive Battle Power and Posture from those stored values. All of them read the shared
 * volatile config, which reload(), use() and set() replace or edit before clearing or trimming the
 * computed-level cache.
 */
package com.dragonminez.champions.planet;

import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosSavedData;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Deterministic level, BigDecimal scaling, rewards, entity tags, and display numbers. */
public final class PlanetPower {
    public static final String TAG_BODY = "dmz_planet_body";
    public static final String TAG_LEVEL = "dmz_planet_level";
    public static final String TAG_KIND = "dmz_planet_kind";
    public static final String TAG_REWARD = "dmz_planet_reward_mult";
    public static final String TAG_RANK = "dmz_planet_rank";
    public static final String TAG_BP = "dmz_quest_bp_exact";
    public static final String TAG_POSTURE = "dmz_planet_posture";
    /**
     * Forty significant digits with half-even rounding bound the pow and multiply steps, so large
     * exponents stay exact enough without an unbounded scale.
     */
    private static final MathContext MC = new MathContext(40, RoundingMode.HALF_EVEN);
    private static volatile PlanetPowerConfig config = new PlanetPowerConfig().normalized();
    private static volatile String loadError;
    /**
     * Per-body levels set through setLevel or the "level." key. They win over config and the
     * cache, and reload() and use() leave them in place.
     */
    private static final Map<String, Integer> RUNTIME_LEVELS = new ConcurrentHashMap<>();
    private record CachedLevel(int level, long at) {}
    /**
     * Computed levels stored with the time they were computed. level() reuses an entry for 60
     * seconds, and reload(), use() and set() empty the map so new tuning applies at once.
     */
    private static final Map<String, CachedLevel> LEVELS = new ConcurrentHashMap<>();
    private PlanetPower() {}

    public static PlanetPowerConfig config() { return config; }
    public static String loadError() { return loadError; }

    /**
     * Replaces config with the file's normalized values, records any load error for loadError(),
     * and drops cached computed levels while keeping runtime levels.
     */
    public static void reload() {
        PlanetJson.Loaded<PlanetPowerConfig> loaded = PlanetJson.load(
                PlanetPowerConfig.FILE, PlanetPowerConfig.class, PlanetPowerConfig::new);
        config = loaded.value().normalized();
        loadError = loaded.error();
        LEVELS.clear();
    }

    public static void use(PlanetPowerConfig value) {
        config = value.normalized();
        LEVELS.clear();
    }

    /**
     * Returns "OK" or "INVALID" for the two special prefixes, and otherwise whatever
     * PlanetFields.set reports. For example, "climate.volcanic" with "3" stores a bonus of 3 under
     * VOLCANIC, and "level.<body>" with "default" removes that body's runtime override. A parse
     * failure in these two branches gives "INVALID" before anything is stored.
     */
    public static String set(String key, String value) {
        if (key == null || value == null) return "INVALID";
        try {
            if (key.startsWith("climate.")) {
                config.climateBonus.put(key.substring(8).toUpperCase(Locale.ROOT), Integer.parseInt(value.trim()));
                LEVELS.clear();
                return "OK";
            }
            if (key.startsWith("level.")) {
                setLevel(key.substring(6), value.equalsIgnoreCase("default") ? null : Integer.parseInt(value.trim()));
                return "OK";
            }
        } catch (RuntimeException invalid) {
            return "INVALID";
        }
        // Other keys go to the generic field setter. Normalizing afterwards pulls the edited value
        // back into its allowed range before the cache is cleared.
        String result = PlanetFields.set(config, key, value);
        config.normalized();
        LEVELS.clear();
        return result;
    }

    public static void save() { PlanetJson.save(PlanetPowerConfig.FILE, config); }

    /**
     * A null level clears the override, and other levels are raised to at least 1. Only this
     * body's cached value is dropped.
     */
    public static void setLevel(String bodyId, Integer level) {
        if (bodyId == null) return;
        if (level == null) RUNTIME_LEVELS.remove(bodyId);
        else RUNTIME_LEVELS.put(bodyId, Math.max(1, level));
        LEVELS.remove(bodyId);
    }

    /** Computed levels are cached for one minute. */
    public static int level(String bodyId) {
        // Null or blank ids get the configured minimum level rather than a computed one.
        if (bodyId == null || bodyId.isBlank()) return config.minLevel;
        Integer runtime = RUNTIME_LEVELS.get(bodyId);
        if (runtime != null) return runtime;
        Integer fixed = config.bodyLevels.get(bodyId);
        // Fixed config levels below 1 are raised to 1 but are not clamped by minLevel or maxLevel.
        if (fixed != null) return Math.max(1, fixed);
        long now = System.currentTimeMillis();
        CachedLevel cached = LEVELS.get(bodyId);
        // An entry younger than 60 000 ms is reused; an older one is recomputed and replaced.
        if (cached != null && now - cached.at() < 60_000L) return cached.level();
        int level = computeLevel(bodyId);
        LEVELS.put(bodyId, new CachedLevel(level, now));
        return level;
    }

    /**
     * Unknown bodies fall back to minLevel. A failing visual lookup is ignored, and the seed then
     * comes from the id's hash, so the result stays fixed per body id. Distance is measured in the
     * x-z plane from the origin.
     */
    private static int computeLevel(String bodyId) {
        CosmosBodyDefinition body = ChampionsCosmosService.definition(bodyId);
        if (body == null) return config.minLevel;
        PlanetVisualDefinition visual = null;
        try { visual = ChampionsCosmosService.visualDefinition(body.id(), null); }
        catch (RuntimeException ignored) {}
        long seed = visual == null ? body.id().hashCode() : visual.visualSeed();
        CosmosPlanetClimate climate = climate(body, visual, seed);
        return levelFor(config, Math.hypot(body.x(), body.z()), seed,
                climate == null ? null : climate.name());
    }

    /**
     * Example with defaults: distance 10 000 gives 1 + floor(10 000 / 3 072) = 4, a unit value of
     * 0.5 adds floor(0.5 × 3) = 1, and a VOLCANIC climate adds 2, for 7. The sum is kept in a
     * long, raised to minLevel, lowered to maxLevel when that is positive, and saturated to
     * Integer.MAX_VALUE. Negative distances count as 0.
     */
    public static int levelFor(PlanetPowerConfig c, double distance, long seed, String climate) {
        long level = c.minLevel + (long) Math.floor(Math.max(0.0, distance) / c.blocksPerLevel);
        level += (long) Math.floor(CosmosPlanetClimate.unit(seed, 0x9071L) * (c.levelJitter + 1));
        if (climate != null) level += c.climateBonus.getOrDefault(climate, 0);
        level = Math.max(c.minLevel, level);
        if (c.maxLevel > 0) level = Math.min(c.maxLevel, level);
        return (int) Math.min(Integer.MAX_VALUE, level);
    }

    public static CosmosPlanetClimate climate(String bodyId) {
        CosmosBodyDefinition body = ChampionsCosmosService.definition(bodyId);
        if (body == null) return null;
        PlanetVisualDefinition visual = null;
        try { visual = ChampionsCosmosService.visualDefinition(body.id(), null); }
        catch (RuntimeException ignored) {}
        return climate(body, visual, visual == null ? body.id().hashCode() : visual.visualSeed());
    }

    /**
     * Saved cell data with terrain version 7 or higher decides the climate from its stored profile
     * and seed. Without a server or such a record, the climate is chosen from the body's surface
     * profile, visual and seed.
     */
    private static CosmosPlanetClimate climate(CosmosBodyDefinition body,
                                               PlanetVisualDefinition visual, long seed) {
        MinecraftServer server = ChampionsCosmosService.server();
        if (server != null) {
            ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(
                    server.m_129783_()).cell(body.id());
            if (cell != null && cell.terrainVersion() >= 7) return CosmosPlanetClimate.parse(cell.profile(), cell.seed());
        }
        return CosmosPlanetClimate.choose(body.surfaceProfile(), visual, seed);
    }

    /**
     * Blank ids are reported as null, the same as a missing player.
     */
    public static String bodyOf(ServerPlayer player) {
        String id = player == null ? null : ChampionsCosmosService.currentBody(player);
        return id == null || id.isBlank() ? null : id;
    }

    public static String bodyAt(String dimension, BlockPos pos) {
        CosmosBodyDefinition body = ChampionsCosmosDominion.bodyAt(dimension, pos);
        return body == null ? null : body.id();
    }

    // Power and reward are plain exponentials in the level.
    public static BigDecimal power(int level) { return power(config, level); }

    /**
     * Computes base × growth^(level − 1), capped and then rounded half-up to an integer. With base
     * 1000 and growth 2.2, level 3 gives 1000 × 4.84 = 4840, and level 1 or below gives the base.
     * An unparsable basePower falls back to 1000, and a negative one becomes 0.
     */
    public static BigDecimal power(PlanetPowerConfig c, int level) {
        BigDecimal base = decimal(c.basePower, BigDecimal.valueOf(1000L));
        BigDecimal value = base.multiply(BigDecimal.valueOf(c.growth).pow(Math.max(0, level - 1), MC), MC);
        return cap(value).setScale(0, RoundingMode.HALF_UP);
    }

    public static BigInteger tp(int level, double factor) { return tp(config, level, factor); }

    public static BigInteger tp(PlanetPowerConfig c, int level, double factor) {
        // Non-positive or non-finite factors yield zero. Otherwise the result is rewardBaseTp ×
        // rewardGrowth^(level − 1) × factor; with defaults, level 2 and factor 1.5 give 40 × 2.05
        // × 1.5 = 123.
        if (factor <= 0.0 || !Double.isFinite(factor)) return BigInteger.ZERO;
        BigDecimal base = decimal(c.rewardBaseTp, BigDecimal.valueOf(40L));
        BigDecimal value = base.multiply(BigDecimal.valueOf(c.rewardGrowth)
                .pow(Math.max(0, level - 1), MC), MC).multiply(BigDecimal.valueOf(factor), MC);
        return cap(value).setScale(0, RoundingMode.HALF_UP).toBigInteger();
    }

    public record Stats(BigDecimal health, BigDecimal melee, BigDecimal ki,
                        double rewardFactor) {
        /**
         * Health is scaled by the first factor, and melee and ki both by the second. scale() turns
         * a non-positive factor into zero, and the reward factor is carried over unchanged.
         */
        public Stats times(double health, double damage) {
            return new Stats(scale(this.health, health), scale(melee, damage),
                    scale(ki, damage), rewardFactor);
        }
    }

    public static Stats creature(int level, double healthFactor, double damageFactor, String rank) {
        return creature(config, level, healthFactor, damageFactor, rank);
    }

    /**
     * Example at level 3 (power 4840), normal rank, both factors 1: health is 4840, and melee and
     * ki are 4840 × 0.06 = 290.4, rounded to 290. The reward factor is the square root of
     * healthFactor floored at 0.01, so 4 gives 2, and a boss rank multiplies that by 40 to 80.
     * Rank strings other than exactly "boss" or "elite" are treated as normal.
     */
    public static Stats creature(PlanetPowerConfig c, int level, double healthFactor,
                                 double damageFactor, String rank) {
        BigDecimal p = power(c, level);
        double hp = c.healthFactor * healthFactor;
        double dmg = damageFactor;
        double reward = Math.sqrt(Math.max(0.01, healthFactor));
        switch (rank == null ? "normal" : rank) {
            case "boss" -> { hp *= c.bossHealthMultiplier; dmg *= c.bossDamageMultiplier; reward *= c.bossRewardMultiplier; }
            case "elite" -> { hp *= c.eliteHealthMultiplier; dmg *= c.eliteDamageMultiplier; reward *= c.eliteRewardMultiplier; }
            default -> {}
        }
        // Health never drops below 1, while damage and ki may round to zero.
        BigDecimal health = scale(p, hp).max(BigDecimal.ONE);
        return new Stats(health, scale(p, c.damageFactor * dmg),
                scale(p, c.kiFactor * dmg), reward);
    }

    /**
     * Computes (health + 5 × (melee + ki)) × battlePowerFactor, with a minimum of 1. The
     * 4840/290/290 creature gives 4840 + 2900 = 7740.
     */
    public static BigDecimal battlePower(PlanetPowerConfig c, Stats s) {
        BigDecimal attack = s.melee().add(s.ki()).multiply(BigDecimal.valueOf(5L));
        return scale(s.health().add(attack), c.battlePowerFactor).max(BigDecimal.ONE);
    }

    public static BigDecimal posture(PlanetPowerConfig c, BigDecimal health) {
        // With the default factor 0.1, 4840 health gives 484 posture; a zero factor disables
        // posture.
        return c.postureFactor <= 0.0 ? BigDecimal.ZERO : scale(health, c.postureFactor);
    }

    /**
     * Grants one extra roll per levelsPerExtraLootRoll levels past level 1, capped at
     * maxExtraLootRolls. With a step of 6, level 13 gives 12 / 6 = 2. A zero step disables extra
     * rolls.
     */
    public static int extraLootRolls(int level) {
        PlanetPowerConfig c = config;
        if (c.levelsPerExtraLootRoll <= 0) return 0;
        return Math.min(c.maxExtraLootRolls, Math.max(0, (level - 1) / c.levelsPerExtraLootRoll));
    }

    /**
     * Stats are stored as plain decimal strings so they keep values beyond double range. Battle
     * Power and Posture are derived here from the live config before the marker tags are written.
     */
    public static void tag(LivingEntity entity, String bodyId, int level, Stats stats,
                           String kind, String rank) {
        CompoundTag pd = entity.getPersistentData();
        pd.m_128359_("dmz_quest_hp_exact", plain(stats.health()));
        pd.m_128359_("dmz_quest_melee_exact", plain(stats.melee()));
        pd.m_128359_("dmz_quest_ki_exact", plain(stats.ki()));
        pd.m_128359_(TAG_BP, plain(battlePower(config, stats)));
        pd.m_128359_(TAG_POSTURE, plain(posture(config, stats.health())));
        mark(entity, bodyId, level, kind, rank, stats.rewardFactor());
    }

    /** Writes the planet marker tags; the stat tags are written by {@link #tag}. */
    public static void mark(LivingEntity entity, String bodyId, int level, String kind,
                            String rank, double rewardFactor) {
        // A null body id leaves any earlier body tag in place. A null kind is stored as an empty
        // string and a null rank as "normal". The level tag written here is what scaled() checks.
        CompoundTag pd = entity.getPersistentData();
        if (bodyId != null) pd.m_128359_(TAG_BODY, bodyId);
        pd.m_128405_(TAG_LEVEL, level);
        pd.m_128359_(TAG_KIND, kind == null ? "" : kind);
        pd.m_128359_(TAG_RANK, rank == null ? "normal" : rank);
        pd.m_128347_(TAG_REWARD, rewardFactor);
    }

    /**
     * In LEGACY mode, the vanilla max-health and attack base values are set, saturated to double,
     * and the entity is healed to its new maximum. Entities under exact health also get an exact
     * maximum, current health, and melee and ki overrides. Returns true when either path set a
     * maximum health; the combat profile is applied in every case.
     */
    public static boolean applyLive(LivingEntity entity, Stats stats) {
        if (entity == null || stats == null) return false;
        boolean done = false;
        if (ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
            if (health != null) {
                health.m_22100_(ExactNumericPolicy.toDoubleSaturated(stats.health()));
                entity.m_21153_(entity.m_21233_());
                done = true;
            }
            AttributeInstance melee = entity.m_21051_(Attributes.f_22281_);
            if (melee != null) melee.m_22100_(ExactNumericPolicy.toDoubleSaturated(stats.melee()));
        }
        if (ChampionsExactHealthService.isManaged(entity)) {
            done |= ChampionsExactHealthService.setMaximum(entity, stats.health());
            ChampionsExactHealthService.setCurrent(entity, stats.health());
            ChampionsExactHealthService.setExactOverride(entity, "melee", stats.melee());
            ChampionsExactHealthService.setExactOverride(entity, "ki", stats.ki());
        }
        applyCombatProfile(entity, battlePower(config, stats),
                posture(config, stats.health()));
        return done;
    }

    /** True for creatures that went through the planet scaler. */
    public static boolean scaled(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128441_(TAG_LEVEL);
    }

    /**
     * Writes Battle Power and Posture to the entity's tags, its exact overrides and its
     * Battle Power and Posture maximum.
     */
    public static void applyCombatProfile(LivingEntity entity, BigDecimal battlePower,
                                          BigDecimal posture) {
        if (entity == null) return;
        // Battle Power is written only when positive, so a missing or unparsable value leaves the
        // earlier values alone. The integer field saturates at Integer.MAX_VALUE.
        if (battlePower != null && battlePower.signum() > 0) {
            entity.getPersistentData().m_128359_(TAG_BP, plain(battlePower));
            if (ChampionsExactHealthService.isManaged(entity)) {
                ChampionsExactHealthService.setExactOverride(entity,
                        "battlepower", battlePower);
            }
            if (entity instanceof IBattlePower bp) {
                bp.setBattlePower(battlePower.min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValue());
            }
        }
        // The posture tag is always rewritten, as 0 when no posture is given, but the posture
        // maximum changes only for a positive value.
        entity.getPersistentData().m_128359_(TAG_POSTURE,
                plain(posture == null ? BigDecimal.ZERO : posture));
        if (posture != null && posture.signum() > 0) {
            ChampionsPostureService.setMaximum(entity, posture);
        }
    }

    /** Reapplies the Battle Power and Posture stored in the entity's tags. */
    public static void applyTaggedCombatProfile(LivingEntity entity) {
        if (!scaled(entity)) return;
        CompoundTag pd = entity.getPersistentData();
        // Unparsable tag values become null, and applyCombatProfile then skips them or stores them
        // as 0.
        BigDecimal bp = pd.m_128441_(TAG_BP) ? decimal(pd.m_128461_(TAG_BP), null) : null;
        BigDecimal posture = pd.m_128441_(TAG_POSTURE) ? decimal(pd.m_128461_(TAG_POSTURE), null) : null;
        applyCombatProfile(entity, bp, posture);
    }

    /** Derives Battle Power and Posture from the entity's exact maximum health and
     *  its melee and ki overrides. */
    public static void backfillCombatProfile(LivingEntity entity) {
        if (!scaled(entity)) return;
        // Stops when no positive exact maximum exists. Missing melee or ki overrides count as
        // zero, and the reward factor of 1.0 plays no part in battlePower.
        BigDecimal health = ChampionsExactHealthService.maximum(entity);
        if (health == null || health.signum() <= 0) return;
        BigDecimal melee = ChampionsExactHealthService.override(entity, "melee");
        BigDecimal ki = ChampionsExactHealthService.override(entity, "ki");
        Stats s = new Stats(health, melee == null ? BigDecimal.ZERO : melee,
                ki == null ? BigDecimal.ZERO : ki, 1.0);
        applyCombatProfile(entity, battlePower(config, s), posture(config, health));
    }

    public static BigDecimal scale(BigDecimal value, double factor) {
        // Null values and non-finite or non-positive factors give zero. Otherwise the product is
        // capped and rounded half-up to a whole number; for example, 4840 × 0.06 = 290.4 gives
        // 290.
        if (value == null || !Double.isFinite(factor) || factor <= 0.0) return BigDecimal.ZERO;
        return cap(value.multiply(BigDecimal.valueOf(factor), MC)).setScale(0, RoundingMode.HALF_UP);
    }

    public static BigDecimal cap(BigDecimal value) {
        // The ceiling is 10^(maxIntegerDigits − 8), but never below 10^4. If the policy cannot be
        // read, 256 digits are assumed, giving 10^248. Negative values become zero.
        int digits = 256;
        try { digits = ExactNumericPolicy.maxIntegerDigits(); } catch (RuntimeException | LinkageError ignored) {}
        BigDecimal ceiling = BigDecimal.TEN.pow(Math.max(4, digits - 8));
        return value.min(ceiling).max(BigDecimal.ZERO);
    }

    public static BigDecimal decimal(String raw, BigDecimal fallback) {
        // Negative inputs are clamped to zero, and a null or unparsable string returns the
        // fallback.
        try { return new BigDecimal(raw.trim()).max(BigDecimal.ZERO); }
        catch (RuntimeException invalid) { return fallback; }
    }

    public static String plain(BigDecimal value) {
        // Stripping trailing zeros with plain output avoids exponent notation, so 290.00 becomes
        // "290".
        return value.stripTrailingZeros().toPlainString();
    }

    /** Display numbers use the suffixes K/M/B/T/Qa/Qi/Sx/Sp/Oc/No/Dc, and scientific
     *  notation beyond them. */
    public static String shortNumber(BigDecimal value) {
        // Magnitudes below 1000 are rounded to an integer. Above that, exp is the power of ten of
        // the leading digit, and group picks the suffix: 1500 has exp 3, group 1 and one decimal,
        // giving "1.5K", while 123 456 has exp 5 and no decimal, giving "123K". From exp 36 on, a
        // two-decimal mantissa is used, so 1.234×10^36 prints as "1.23e36".
        if (value == null) return "0";
        BigDecimal v = value.abs();
        String sign = value.signum() < 0 ? "-" : "";
        if (v.compareTo(BigDecimal.valueOf(1000L)) < 0)
            return sign + v.setScale(0, RoundingMode.HALF_UP).toPlainString();
        String[] units = {"K","M","B","T","Qa","Qi","Sx","Sp","Oc","No","Dc"};
        int exp = v.precision() - v.scale() - 1;
        int group = exp / 3;
        if (group <= units.length) {
            BigDecimal scaled = v.movePointLeft(group * 3).setScale(exp % 3 == 2 ? 0 : 1, RoundingMode.HALF_UP);
            return sign + scaled.stripTrailingZeros().toPlainString() + units[group - 1];
        }
        BigDecimal mantissa = v.movePointLeft(exp).setScale(2, RoundingMode.HALF_UP);
        return sign + mantissa.stripTrailingZeros().toPlainString() + "e" + exp;
    }

    public static String shortNumber(BigInteger value) { return shortNumber(new BigDecimal(value)); }
}
