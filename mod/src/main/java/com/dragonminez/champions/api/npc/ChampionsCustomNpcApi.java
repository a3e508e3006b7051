/*
 * Static entry point that third-party code calls to work with custom NPC fighters; it holds no
 * state and cannot be instantiated. Conversion, spawning, fighter checks and removal go to
 * ChampionsCustomNpcService. The long conversion and spawn overloads first pack their stat
 * arguments into a ChampionsNpcProfile, while the short ones pass a null profile. Every other
 * method forwards its arguments unchanged to the ChampionsCustomNpcApi in the customnpc package.
 * Large values such as health, battle power and posture are passed as decimal strings, and the
 * posture setters also accept BigDecimal or BigInteger.
 */
package com.dragonminez.champions.api.npc;

import com.dragonminez.champions.npc.ChampionsCustomNpcService;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.champions.npc.ChampionsNpcProfile;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class ChampionsCustomNpcApi {

    /**
     * The private constructor blocks instantiation because every member is static.
     */
    private ChampionsCustomNpcApi() {
    }

    public static boolean isAvailable() {
        // Asks the service on every call; nothing is cached here.
        return ChampionsCustomNpcService.available();
    }

    public static String convertByEntityId(String dimension, int entityId, boolean removeSource) {
        // Passes null for the profile, unlike the fifteen-argument overload, which always builds
        // one.
        return ChampionsCustomNpcService.convertByEntityId(dimension, entityId, removeSource, null);
    }

    public static String convertByEntityId(String dimension,
                                           int entityId,
                                           boolean removeSource,
                                           String name,
                                           String model,
                                           String texture,
                                           int battlePower,
                                           double health,
                                           double kiDamage,
                                           double movementSpeed,
                                           double meleeDamage,
                                           double defense,
                                           int aiTier,
                                           String kiMoves,
                                           boolean noRanged) {
        // Several stat parameters are doubles in a row, so swapping health and kiDamage at a call
        // site still compiles; the order here must keep matching profile's parameters.
        return ChampionsCustomNpcService.convertByEntityId(dimension, entityId, removeSource,
                profile(name, model, texture, battlePower, health, kiDamage,
                        movementSpeed, meleeDamage, defense, aiTier, kiMoves, noRanged));
    }

    public static String convertByUuid(String dimension, String sourceUuid, boolean removeSource) {
        // Looks up the source entity by its UUID string instead of its numeric entity id; the
        // profile is null.
        return ChampionsCustomNpcService.convertByUuid(dimension, sourceUuid, removeSource, null);
    }

    public static String convertByUuid(String dimension,
                                       String sourceUuid,
                                       boolean removeSource,
                                       String name,
                                       String model,
                                       String texture,
                                       int battlePower,
                                       double health,
                                       double kiDamage,
                                       double movementSpeed,
                                       double meleeDamage,
                                       double defense,
                                       int aiTier,
                                       String kiMoves,
                                       boolean noRanged) {
        // Same profile packing as the entity-id overload, so the same argument-order rule applies.
        return ChampionsCustomNpcService.convertByUuid(dimension, sourceUuid, removeSource,
                profile(name, model, texture, battlePower, health, kiDamage,
                        movementSpeed, meleeDamage, defense, aiTier, kiMoves, noRanged));
    }

    public static String spawnFromClone(String dimension, int tab, String cloneName,
                                        double x, double y, double z) {
        // The clone is chosen by tab number and clone name and placed at x, y, z; the profile is
        // null.
        return ChampionsCustomNpcService.spawnFromClone(dimension, tab, cloneName, x, y, z, null);
    }

    public static String spawnFromClone(String dimension, int tab, String cloneName,
                                        double x, double y, double z,
                                        String name,
                                        String model,
                                        String texture,
                                        int battlePower,
                                        double health,
                                        double kiDamage,
                                        double movementSpeed,
                                        double meleeDamage,
                                        double defense,
                                        int aiTier,
                                        String kiMoves,
                                        boolean noRanged) {
        // Builds a profile from the given stats and passes it along with the clone location.
        return ChampionsCustomNpcService.spawnFromClone(dimension, tab, cloneName, x, y, z,
                profile(name, model, texture, battlePower, health, kiDamage,
                        movementSpeed, meleeDamage, defense, aiTier, kiMoves, noRanged));
    }

    public static boolean isFighter(String dimension, String entityUuid) {
        // Both dimension and entity UUID are passed, so a UUID alone is not enough to identify the
        // fighter here.
        return ChampionsCustomNpcService.isFighter(dimension, entityUuid);
    }

    public static boolean remove(String dimension, String entityUuid) {
        // The result comes straight from the service.
        return ChampionsCustomNpcService.remove(dimension, entityUuid);
    }

    public static String getCurrentHealthExact(String entityUuid) {
        // The delegate has the same simple name as this class, so it must be written fully
        // qualified; importing it would clash.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getCurrentHealthExact(entityUuid);
    }

    public static String getMaxHealthExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getMaxHealthExact(entityUuid);
    }

    public static boolean setCurrentHealthExact(String entityUuid, String value) {
        // The new health travels as a string, so values beyond double range can be passed; parsing
        // and rejection happen in the delegate.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setCurrentHealthExact(entityUuid, value);
    }

    public static boolean setMaxHealthExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMaxHealthExact(entityUuid, value);
    }

    public static boolean healExact(String entityUuid, String value) {
        // Heal and damage take amounts in the same string form as the health setters.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.healExact(entityUuid, value);
    }

    public static boolean damageExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.damageExact(entityUuid, value);
    }

    public static String getBattlePowerExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getBattlePowerExact(entityUuid);
    }

    /**
     * Exposes the hybrid service's nested Diagnostic type directly to callers.
     */
    public static ChampionsHybridNpcService.Diagnostic getDiagnostic(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getDiagnostic(entityUuid);
    }

    public static boolean setBPVisible(String entityUuid, boolean visible) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setBPVisible(entityUuid, visible);
    }

    public static boolean isBPVisible(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.isBPVisible(entityUuid);
    }

    public static boolean setBattlePowerMode(String entityUuid, String mode) {
        // The mode is a free-form string; which modes are accepted is decided by the delegate and
        // reported in the boolean.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setBattlePowerMode(entityUuid, mode);
    }

    public static String getBattlePowerMode(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getBattlePowerMode(entityUuid);
    }

    public static boolean setAutoBPMultiplier(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setAutoBPMultiplier(entityUuid, value);
    }

    public static String getAutoBPMultiplier(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getAutoBPMultiplier(entityUuid);
    }

    public static boolean setBattlePowerExact(String entityUuid, String value) {
        // Paired with clearBattlePowerExact below, which takes only the UUID.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setBattlePowerExact(entityUuid, value);
    }

    public static boolean clearBattlePowerExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.clearBattlePowerExact(entityUuid);
    }

    public static String getMeleeDamageExact(String entityUuid) {
        // The melee, ranged, ki and defense getters and setters mirror each other and share the
        // same string value form.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getMeleeDamageExact(entityUuid);
    }

    public static String getRangedDamageExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getRangedDamageExact(entityUuid);
    }

    public static String getKiDamageExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getKiDamageExact(entityUuid);
    }

    public static String getDefenseExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getDefenseExact(entityUuid);
    }

    public static boolean setMeleeDamageExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMeleeDamageExact(entityUuid, value);
    }

    public static boolean setRangedDamageExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setRangedDamageExact(entityUuid, value);
    }

    public static boolean setKiDamageExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setKiDamageExact(entityUuid, value);
    }

    public static boolean setDefenseExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setDefenseExact(entityUuid, value);
    }

    public static String getRegenerationExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getRegenerationExact(entityUuid);
    }

    public static boolean setRegenerationExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setRegenerationExact(entityUuid, value);
    }

    public static boolean clearExactOverrides(String entityUuid) {
        // Takes only the UUID and forwards it unchanged.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.clearExactOverrides(entityUuid);
    }

    public static String getMaxPostureExact(String entityUuid) {
        // The posture getters below return strings for amounts, longs for tick counts, and
        // booleans for state checks.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getMaxPostureExact(entityUuid);
    }

    public static String getPostureRemainingExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getPostureRemainingExact(entityUuid);
    }

    public static String getPostureAccumulatedExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getPostureAccumulatedExact(entityUuid);
    }

    public static String getPosturePercentExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getPosturePercentExact(entityUuid);
    }

    public static boolean isPostureBroken(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.isPostureBroken(entityUuid);
    }

    public static boolean isPostureStunned(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.isPostureStunned(entityUuid);
    }

    public static long getPostureBreakTicks(String entityUuid) {
        // Tick counts come back as long instead of string.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getPostureBreakTicks(entityUuid);
    }

    public static long getPostureProtectionTicks(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getPostureProtectionTicks(entityUuid);
    }

    public static String getLastPostureDamageExact(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getLastPostureDamageExact(entityUuid);
    }

    public static String getLastPostureHitUuid(String entityUuid) {
        // The last-hit and last-attacker ids are returned as UUID strings.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getLastPostureHitUuid(entityUuid);
    }

    public static String getLastPostureAttackerUuid(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getLastPostureAttackerUuid(entityUuid);
    }

    public static long getLastPostureDamagedTick(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getLastPostureDamagedTick(entityUuid);
    }

    public static String getLastPostureAbility(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getLastPostureAbility(entityUuid);
    }

    public static String getLastPostureType(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.getLastPostureType(entityUuid);
    }

    public static boolean setMaxPostureExact(String entityUuid, String value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMaxPostureExact(entityUuid, value);
    }

    public static boolean setMaxPostureExact(String entityUuid, BigDecimal value) {
        // A call with a literal null value does not compile without a cast, because the String,
        // BigDecimal and BigInteger overloads are equally specific; Java picks the overload from
        // the argument's static type.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMaxPostureExact(entityUuid, value);
    }

    public static boolean setMaxPostureExact(String entityUuid, BigInteger value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setMaxPostureExact(entityUuid, value);
    }

    public static boolean damagePostureExact(String entityUuid, String value) {
        // This two-argument form sends no hit UUID or source type; use the four-argument overloads
        // to supply them.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.damagePostureExact(entityUuid, value);
    }

    public static boolean damagePostureExact(String entityUuid, String value, String hitUuid, String sourceType) {
        // hitUuid and sourceType are forwarded with the damage.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.damagePostureExact(entityUuid, value,
                hitUuid, sourceType);
    }

    /**
     * Same as the string form, but for an amount already held as BigDecimal.
     */
    public static boolean damagePostureExact(String entityUuid,
                                             BigDecimal value,
                                             String hitUuid,
                                             String sourceType) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.damagePostureExact(entityUuid, value,
                hitUuid, sourceType);
    }

    /**
     * Integer form of the same call, routed to the delegate's BigInteger overload.
     */
    public static boolean damagePostureExact(String entityUuid,
                                             BigInteger value,
                                             String hitUuid,
                                             String sourceType) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.damagePostureExact(entityUuid, value,
                hitUuid, sourceType);
    }

    public static boolean setPostureAccumulatedExact(String entityUuid, String value) {
        // Each of the three accumulated-posture setters goes to the delegate overload for its
        // value type.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setPostureAccumulatedExact(entityUuid,
                value);
    }

    public static boolean setPostureAccumulatedExact(String entityUuid, BigDecimal value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setPostureAccumulatedExact(entityUuid,
                value);
    }

    public static boolean setPostureAccumulatedExact(String entityUuid, BigInteger value) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.setPostureAccumulatedExact(entityUuid,
                value);
    }

    public static boolean resetPosture(String entityUuid) {
        // Both posture reset methods below take only the UUID; how they differ is decided by the
        // delegate.
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.resetPosture(entityUuid);
    }

    public static boolean recoverPosture(String entityUuid) {
        return com.dragonminez.champions.api.customnpc.ChampionsCustomNpcApi.recoverPosture(entityUuid);
    }

    /**
     * Performs no validation or clamping here; arguments go into the ChampionsNpcProfile
     * constructor in the same order they arrive.
     */
    private static ChampionsNpcProfile profile(String name, String model, String texture,
                                               int battlePower, double health, double kiDamage,
                                               double movementSpeed, double meleeDamage, double defense,
                                               int aiTier, String kiMoves, boolean noRanged) {
        return new ChampionsNpcProfile(name, model, texture, battlePower, health, kiDamage,
                movementSpeed, meleeDamage, defense, aiTier, kiMoves, noRanged);
    }
}
