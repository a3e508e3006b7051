/*
 * Gives outside callers a static way to read and change a custom NPC's Champions setup, addressed
 * by a UUID string. Most setters build a profile change through set or update, which rewrite one
 * named field with ChampionsHybridNpcService.replace and hand the result to updateByUuid. The
 * other setters call a dedicated service method. The exact-number methods first resolve the entity
 * through exactNpc, and the posture methods go further through postureNpc. Text amounts are parsed
 * with ExactNumericPolicy.parseDecimal, and an IllegalArgumentException becomes a false result. A
 * missing or unsuitable NPC never throws: getters return -1, 0.0, 0L, an empty string or false
 * instead.
 */
package com.dragonminez.champions.api.customnpc;

import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Keeps no state of its own: every call looks the entity up again from its UUID string, so each
 * result reflects the profile as stored at that moment.
 */
public final class ChampionsCustomNpcApi {
    private ChampionsCustomNpcApi() {}

    public static boolean isIntegrationAvailable() {
        return ChampionsHybridNpcService.isIntegrationAvailable();
    }

    public static boolean isChampionsNpc(String uuid) {
        return ChampionsHybridNpcService.isChampionsNpc(find(uuid));
    }

    public static ChampionsHybridNpcService.Diagnostic getDiagnostic(String uuid) {
        return ChampionsHybridNpcService.diagnostic(find(uuid));
    }

    /**
     * The enabled flag is stored as the text "true" or "false", because set turns every value into
     * a string.
     */
    public static boolean enableByUuid(String uuid) { return set(uuid, "enabled", "true"); }
    public static boolean disableByUuid(String uuid) { return set(uuid, "enabled", "false"); }
    public static boolean setBattlePower(String uuid, int value) { return set(uuid, "battlePower", value); }

    /**
     * Max health goes through the native setter, not a profile field, and no exact override is
     * synced for it.
     */
    public static boolean setMaxHealth(String uuid, double value) {
        return ChampionsHybridNpcService.setNativeMaxHealth(uuid, value);
    }

    public static boolean setMeleeDamage(String uuid, double value) {
        // The native setter's result decides whether syncLegacyOverride also writes the exact
        // melee override; when it does, that write's result is returned instead.
        boolean changed = ChampionsHybridNpcService.setNativeMeleeDamage(uuid, value);
        return syncLegacyOverride(uuid, "melee", value, changed);
    }

    public static boolean setKiDamage(String uuid, double value) {
        // Unlike melee, ki damage is written as a profile field and then mirrored into the exact
        // ki override.
        boolean changed = set(uuid, "kiDamage", value);
        return syncLegacyOverride(uuid, "ki", value, changed);
    }

    public static boolean setDefense(String uuid, double value) {
        boolean changed = set(uuid, "defense", value);
        return syncLegacyOverride(uuid, "defense", value, changed);
    }

    public static boolean setMaxKi(String uuid, double value) { return set(uuid, "maxKi", value); }
    public static boolean setMaxPoise(String uuid, double value) { return set(uuid, "maxPoise", value); }

    public static boolean setMovementSpeed(String uuid, double value) {
        return ChampionsHybridNpcService.setNativeMovementSpeed(uuid, value);
    }

    public static boolean setAggroRange(String uuid, double value) { return set(uuid, "aggroRange", value); }
    public static boolean setChaseRange(String uuid, double value) { return set(uuid, "chaseRange", value); }
    public static boolean setAiTier(String uuid, int value) { return set(uuid, "aiTier", value); }

    /**
     * Maps a difficulty name onto an AI tier: " boss " is trimmed and upper-cased to "BOSS",
     * giving tier 5 and setAiTier(uuid, 5).
     */
    public static boolean setDifficulty(String uuid, String value) {
        if (value == null) return false;
        int tier = switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "BASIC" -> 1;
            case "TACTICAL" -> 2;
            case "ADVANCED" -> 3;
            case "EXPERT" -> 4;
            case "BOSS" -> 5;
            default -> 0;
        };
        // Unknown names map to 0, and the short-circuit then returns false without touching the
        // profile.
        return tier != 0 && setAiTier(uuid, tier);
    }

    public static boolean setTargetMode(String uuid, String value) { return set(uuid, "targetMode", value); }
    public static boolean setCanFly(String uuid, boolean value) { return set(uuid, "canFly", value); }
    public static boolean setFlowEnabled(String uuid, boolean value) { return set(uuid, "flow", value); }
    public static boolean setSuperDashEnabled(String uuid, boolean value) { return set(uuid, "superDash", value); }
    public static boolean setClashEnabled(String uuid, boolean value) { return set(uuid, "clash", value); }
    public static boolean setZanzokenEnabled(String uuid, boolean value) { return set(uuid, "zanzoken", value); }
    public static boolean setGrabEnabled(String uuid, boolean value) { return set(uuid, "grab", value); }
    public static boolean setKiSenseVisible(String uuid, boolean value) { return set(uuid, "kiSenseVisible", value); }
    public static boolean setBarVisibility(String uuid, String mode) { return ChampionsHybridNpcService.setBarVisibility(uuid, mode); }
    public static String getBarVisibility(String uuid) { return ChampionsHybridNpcService.getBarVisibility(uuid); }
    public static boolean setLockable(String uuid, boolean value) { return set(uuid, "lockable", value); }

    public static boolean setNameOffset(String uuid, double x, double y, double z) {
        // The nested replace calls apply X first, then Y, then Z to one profile, so all three
        // offsets go through a single updateByUuid call.
        return update(uuid, p -> ChampionsHybridNpcService.replace(
                ChampionsHybridNpcService.replace(
                        ChampionsHybridNpcService.replace(p, "nameOffsetX", Double.toString(x)),
                        "nameOffsetY", Double.toString(y)),
                "nameOffsetZ", Double.toString(z)));
    }

    public static boolean setNameScale(String uuid, double value) { return set(uuid, "nameScale", value); }

    public static boolean setHitbox(String uuid, double width, double height) {
        // Width and height are replaced together in one update, the same way as the name offsets.
        return update(uuid, p -> ChampionsHybridNpcService.replace(
                ChampionsHybridNpcService.replace(p, "hitboxWidth", Double.toString(width)),
                "hitboxHeight", Double.toString(height)));
    }

    public static boolean setHitboxScalesWithSize(String uuid, boolean enabled) {
        return ChampionsHybridNpcService.setHitboxScalesWithSize(uuid, enabled);
    }

    public static boolean setKiSenseHeightAdjustment(String uuid, double value) {
        return ChampionsHybridNpcService.setKiSenseHeightAdjustment(uuid, value);
    }

    public static boolean setCombatPreset(String uuid, String value) {
        return ChampionsHybridNpcService.setCombatPreset(uuid, value);
    }

    public static boolean setCombatBrain(String uuid, String value) {
        return ChampionsHybridNpcService.setCombatBrain(uuid, value);
    }

    public static String getCombatBrain(String uuid) {
        // A missing entity skips the profile lookup, and the method returns an empty string rather
        // than a brain name.
        Entity entity = ChampionsHybridNpcService.find(uuid);
        ChampionsHybridNpcProfile profile = entity == null ? null : ChampionsHybridNpcService.profile(entity);
        return profile == null ? "" : profile.tuning().brain().name();
    }

    public static boolean importSagaTechniques(String uuid) {
        return ChampionsHybridNpcService.importSagaTechniques(uuid);
    }

    public static boolean setActionOverride(String uuid, String action, boolean enabled) {
        return ChampionsHybridNpcService.setActionOverride(uuid, action, enabled);
    }

    public static boolean setActionChance(String uuid, String action, double percent) {
        return ChampionsHybridNpcService.setActionChance(uuid, action, percent);
    }

    public static boolean setActionCooldown(String uuid, String action, int minimumTicks, int maximumTicks) {
        return ChampionsHybridNpcService.setActionCooldown(uuid, action, minimumTicks, maximumTicks);
    }

    public static boolean setActionRange(String uuid, String action, double minimum, double maximum) {
        return ChampionsHybridNpcService.setActionRange(uuid, action, minimum, maximum);
    }

    /** Resolved Battle Power saturated to int, or -1 when unavailable. */
    public static int getBattlePower(String uuid) {
        // Only a LivingEntity can yield a resolved value; any other entity, or none, gives -1.
        Entity entity = find(uuid);
        BigDecimal value = entity instanceof LivingEntity living
                ? ChampionsHybridNpcService.resolvedBattlePower(living) : null;
        // toBigInteger drops the fraction before saturating, so a resolved 1234.9 reads as 1234.
        return value == null ? -1 : ExactNumericPolicy.toIntSaturated(value.toBigInteger());
    }

    public static boolean setBPVisible(String uuid, boolean value) { return set(uuid, "bpVisible", value); }

    public static boolean isBPVisible(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p != null && p.bpVisible();
    }

    public static boolean setBattlePowerMode(String uuid, String value) { return set(uuid, "battlePowerMode", value); }

    public static String getBattlePowerMode(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? "" : p.battlePowerMode().name();
    }

    public static boolean setAutoBPMultiplier(String uuid, String value) { return set(uuid, "autoBPMultiplier", value); }

    public static String getAutoBPMultiplier(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? "" : p.autoBPMultiplier().toPlainString();
    }

    public static String getBattlePowerExact(String uuid) {
        LivingEntity entity = exactNpc(uuid);
        if (entity == null) return "";
        // Runs ensure before reading so the entity's exact data exists. toPlainString never uses
        // exponent notation, so 1E+3 comes back as "1000".
        ChampionsExactHealthService.ensure(entity);
        BigDecimal value = ChampionsHybridNpcService.resolvedBattlePower(entity);
        return value == null ? "" : value.toPlainString();
    }

    public static boolean setBattlePowerExact(String uuid, String raw) {
        LivingEntity entity = exactNpc(uuid);
        // Accepts only entities the exact health service manages; a null raw value is rejected
        // before parsing.
        if (entity == null || !ChampionsExactHealthService.isManaged(entity) || raw == null) return false;
        try {
            // The override key here is the lower-case "battlepower", which is separate from the
            // profile field "battlePower" written by setBattlePower.
            return ChampionsExactHealthService.setExactOverride(entity, "battlepower",
                    ExactNumericPolicy.parseDecimal(raw));
        } catch (IllegalArgumentException ignored) {
            // Text that parseDecimal rejects ends up here as false instead of an exception.
            return false;
        }
    }

    public static boolean clearBattlePowerExact(String uuid) {
        LivingEntity entity = exactNpc(uuid);
        return entity != null && ChampionsExactHealthService.clearExactOverride(entity, "battlepower");
    }

    /**
     * Numeric getters return -1.0 when no profile is found. The name offset and ki sense height
     * getters return 0.0 instead, so for them a missing NPC reads the same as a zero value.
     */
    public static double getMaxHealth(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.maxHealth();
    }

    public static double getMeleeDamage(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.meleeDamage();
    }

    public static double getKiDamage(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.kiDamage();
    }

    public static double getDefense(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.defense();
    }

    public static double getMaxKi(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.maxKi();
    }

    public static double getMaxPoise(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.maxPoise();
    }

    public static int getAiTier(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1 : p.aiTier();
    }

    public static String getTargetMode(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? "" : p.targetMode().name();
    }

    public static boolean isKiSenseVisible(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p != null && p.kiSenseVisible();
    }

    public static boolean isLockable(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p != null && p.lockable();
    }

    public static double getNameOffsetX(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? 0.0 : p.nameOffsetX();
    }

    public static double getNameOffsetY(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? 0.0 : p.nameOffsetY();
    }

    public static double getNameOffsetZ(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? 0.0 : p.nameOffsetZ();
    }

    public static double getNameScale(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.nameScale();
    }

    public static double getHitboxWidth(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.hitboxWidth();
    }

    public static double getHitboxHeight(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? -1.0 : p.hitboxHeight();
    }

    public static boolean isHitboxScalesWithSize(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p != null && p.hitboxScalesWithSize();
    }

    public static boolean registerTechnique(String uuid, String techniqueId) {
        // The id is normalised first, so " Mod:Beam " and "mod:beam" count as the same technique.
        String id = cleanTechnique(techniqueId);
        ChampionsHybridNpcProfile p = profile(uuid);
        if (p == null || id == null) return false;
        // The membership check and the limit of 16 are both worked out from the profile's
        // comma-separated kiMoves text.
        List<String> values = techniques(p);
        // An id already present is a success, and nothing is written.
        if (values.contains(id)) return true;
        if (values.size() >= 16) return false;
        values.add(id);
        // New techniques are configured with default settings: weight 1, range 4.5 to 44.0, damage
        // and cost multipliers of 1.0 and a 40-tick cooldown. This call's result is what the
        // method returns.
        return ChampionsHybridNpcService.configureTechnique(uuid, id, 1, 4.5, 44.0, 1.0, 1.0, 40);
    }

    public static boolean removeTechnique(String uuid, String techniqueId) {
        String id = cleanTechnique(techniqueId);
        ChampionsHybridNpcProfile p = profile(uuid);
        if (p == null || id == null) return false;
        var values = techniques(p);
        // An id that is not in the parsed kiMoves list fails here, before the service is called.
        if (!values.remove(id)) return false;
        return ChampionsHybridNpcService.removeConfiguredTechnique(uuid, id);
    }

    public static boolean configureTechnique(String uuid, String techniqueId, int weight, double minimumRange,
                                             double maximumRange, double damageMultiplier, double costMultiplier,
                                             int cooldownTicks) {
        String id = cleanTechnique(techniqueId);
        // The only check made here is cleanTechnique; the service applies any limits on weight,
        // ranges, multipliers or cooldown.
        return id != null && ChampionsHybridNpcService.configureTechnique(uuid, id, weight, minimumRange,
                maximumRange, damageMultiplier, costMultiplier, cooldownTicks);
    }

    public static boolean removeConfiguredTechnique(String uuid, String techniqueId) {
        String id = cleanTechnique(techniqueId);
        return id != null && ChampionsHybridNpcService.removeConfiguredTechnique(uuid, id);
    }

    public static double getKiSenseHeightAdjustment(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? 0.0 : p.tuning().kiSenseOffsetY();
    }

    public static String getCombatPreset(String uuid) {
        ChampionsHybridNpcProfile p = profile(uuid);
        return p == null ? "" : p.tuning().preset().name();
    }

    public static boolean applyProfile(String uuid, int battlePower, double health, double meleeDamage,
                                       double kiDamage, double defense, double maxKi, double maxPoise,
                                       double speed, int aiTier, String targetMode, boolean canFly) {
        Entity entity = find(uuid);
        // The profile is read once only to confirm that one exists; its fields are not used.
        ChampionsHybridNpcProfile p = ChampionsHybridNpcService.profile(entity);
        if (p == null) {
            return false;
        }
        // The three native setters run in order and stop at the first failure. Any setter that has
        // already succeeded stays applied even though the method returns false.
        if (!ChampionsHybridNpcService.setNativeMaxHealth(uuid, health)
                || !ChampionsHybridNpcService.setNativeMeleeDamage(uuid, meleeDamage)
                || !ChampionsHybridNpcService.setNativeMovementSpeed(uuid, speed)) {
            return false;
        }
        // Re-reads the profile after the native setters, so the replacements below start from the
        // stored state instead of the copy read before them.
        p = ChampionsHybridNpcService.profile(entity);
        // Each pair is a field name and its string value, applied in order, with enabled forced to
        // "true". Only the final save writes anything.
        String[][] fields = {
                {"battlePower", Integer.toString(battlePower)}, {"kiDamage", Double.toString(kiDamage)},
                {"defense", Double.toString(defense)}, {"maxKi", Double.toString(maxKi)},
                {"maxPoise", Double.toString(maxPoise)}, {"aiTier", Integer.toString(aiTier)},
                {"targetMode", targetMode}, {"canFly", Boolean.toString(canFly)}, {"enabled", "true"}
        };
        for (String[] field : fields) p = ChampionsHybridNpcService.replace(p, field[0], field[1]);
        return ChampionsHybridNpcService.save(entity, p);
    }

    public static boolean clearProfile(String uuid) {
        Entity entity = find(uuid);
        // Clearing is allowed only for entities the service already treats as Champions NPCs;
        // anything else returns false without calling clearProfile.
        return entity != null && ChampionsHybridNpcService.isChampionsNpc(entity)
                && ChampionsHybridNpcService.clearProfile(entity);
    }

    public static String getCurrentHealthExact(String uuid) {
        // Returns an empty string when the UUID does not resolve to a living custom NPC, and
        // otherwise the current exact health as plain digits.
        LivingEntity entity = exactNpc(uuid); return entity == null ? "" : ChampionsExactHealthService.current(entity).toPlainString();
    }

    public static String getMaxHealthExact(String uuid) {
        LivingEntity entity = exactNpc(uuid); return entity == null ? "" : ChampionsExactHealthService.maximum(entity).toPlainString();
    }

    public static boolean setCurrentHealthExact(String uuid, String value) {
        LivingEntity entity = exactNpc(uuid); if (entity == null) return false;
        // Bad number text ends up as false; the service's own boolean is returned otherwise.
        try { return ChampionsExactHealthService.setCurrent(entity, ExactNumericPolicy.parseDecimal(value)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean setMaxHealthExact(String uuid, String value) {
        LivingEntity entity = exactNpc(uuid); if (entity == null) return false;
        try { return ChampionsExactHealthService.setMaximum(entity, ExactNumericPolicy.parseDecimal(value)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean healExact(String uuid, String value) {
        LivingEntity entity = exactNpc(uuid); if (entity == null) return false;
        // The heal amount goes through the same parsing as the setters, and a parse failure
        // returns false.
        try { return ChampionsExactHealthService.heal(entity, ExactNumericPolicy.parseDecimal(value)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean damageExact(String uuid, String value) {
        LivingEntity entity = exactNpc(uuid); if (entity == null) return false;
        // Passes null as the first argument; the fourth argument is obtained through the target
        // entity itself.
        try { return ChampionsExactHealthService.damage(null, entity, ExactNumericPolicy.parseDecimal(value),
                entity.m_269291_().m_269264_()); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * The kind strings used here must match the cases in getOverride's switch and the keys that
     * setExactOverride accepts.
     */
    public static String getMeleeDamageExact(String uuid) { return getOverride(uuid, "melee"); }
    public static String getRangedDamageExact(String uuid) { return getOverride(uuid, "ranged"); }
    public static String getKiDamageExact(String uuid) { return getOverride(uuid, "ki"); }
    public static String getDefenseExact(String uuid) { return getOverride(uuid, "defense"); }
    public static String getRegenerationExact(String uuid) { return getOverride(uuid, "regeneration"); }
    /**
     * Each exact setter parses its text and stores it as an override only on entities the exact
     * health service manages.
     */
    public static boolean setMeleeDamageExact(String uuid, String value) { return setOverride(uuid, "melee", value); }
    public static boolean setRangedDamageExact(String uuid, String value) { return setOverride(uuid, "ranged", value); }
    public static boolean setKiDamageExact(String uuid, String value) { return setOverride(uuid, "ki", value); }
    public static boolean setDefenseExact(String uuid, String value) { return setOverride(uuid, "defense", value); }
    public static boolean setRegenerationExact(String uuid, String value) { return setOverride(uuid, "regeneration", value); }

    public static boolean clearExactOverrides(String uuid) {
        // Removes every exact override at once, as opposed to the single-kind setters above.
        LivingEntity entity = exactNpc(uuid);
        return entity != null && ChampionsExactHealthService.clearExactOverrides(entity);
    }

    public static String getMaxPostureExact(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        // Every posture getter returns its empty value when postureNpc finds no supported NPC.
        return entity == null ? "" : ChampionsPostureService.maximum(entity).toPlainString();
    }

    public static String getPostureRemainingExact(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? "" : ChampionsPostureService.remaining(entity).toPlainString();
    }

    public static String getPostureAccumulatedExact(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? "" : ChampionsPostureService.accumulated(entity).toPlainString();
    }

    public static String getPosturePercentExact(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? "" : ChampionsPostureService.percent(entity).toPlainString();
    }

    public static boolean isPostureBroken(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity != null && ChampionsPostureService.isBroken(entity);
    }

    public static boolean isPostureStunned(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity != null && ChampionsPostureService.isStunned(entity);
    }

    public static long getPostureBreakTicks(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        // Tick counts fall back to 0L, so a missing NPC reads the same as one with no break time
        // left.
        return entity == null ? 0L : ChampionsPostureService.brokenTicksRemaining(entity);
    }

    public static long getPostureProtectionTicks(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? 0L : ChampionsPostureService.protectionTicksRemaining(entity);
    }

    public static String getLastPostureDamageExact(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? "" : ChampionsPostureService.lastDamage(entity).toPlainString();
    }

    public static String getLastPostureHitUuid(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        // Without an entity the service is never called, and a null id becomes an empty string.
        UUID hit = entity == null ? null : ChampionsPostureService.lastHitId(entity);
        return hit == null ? "" : hit.toString();
    }

    public static String getLastPostureAttackerUuid(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        UUID attacker = entity == null ? null : ChampionsPostureService.lastAttackerUuid(entity);
        return attacker == null ? "" : attacker.toString();
    }

    public static long getLastPostureDamagedTick(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? 0L : ChampionsPostureService.lastDamagedTick(entity);
    }

    public static String getLastPostureAbility(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? "" : ChampionsPostureService.lastAbility(entity);
    }

    public static String getLastPostureType(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        return entity == null ? "" : ChampionsPostureService.lastType(entity);
    }

    public static boolean setMaxPostureExact(String uuid, String value) {
        LivingEntity entity = postureNpc(uuid);
        // The entity check sits inside the try, so when the entity is missing the call returns
        // false before the text is parsed.
        try { return entity != null && ChampionsPostureService.setMaximum(entity, ExactNumericPolicy.parseDecimal(value)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean setMaxPostureExact(String uuid, BigDecimal value) {
        LivingEntity entity = postureNpc(uuid);
        // A null amount is rejected here, and that includes a null passed on from the BigInteger
        // overload.
        return entity != null && value != null && ChampionsPostureService.setMaximum(entity, value);
    }

    public static boolean setMaxPostureExact(String uuid, BigInteger value) {
        // new BigDecimal(BigInteger) keeps the whole number with scale 0, so 500 becomes exactly
        // 500.
        return setMaxPostureExact(uuid, value == null ? null : new BigDecimal(value));
    }

    public static boolean damagePostureExact(String uuid, String value) {
        LivingEntity entity = postureNpc(uuid);
        try {
            if (entity == null) return false;
            // A fresh random hit id is used on each call, so each call counts as a separate hit,
            // with source type UNKNOWN.
            ChampionsPostureService.Result result = ChampionsPostureService.applyPostureDamage(null, entity,
                    ExactNumericPolicy.parseDecimal(value), UUID.randomUUID(), ChampionsPostureService.SourceType.UNKNOWN);
            // Success needs both acceptance and a positive applied amount, so an accepted hit that
            // applied zero returns false.
            return result.accepted() && result.applied().signum() > 0;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /** Uses the given hit id, or a random one when it is blank. */
    public static boolean damagePostureExact(String uuid, String value, String hitUuid, String sourceType) {
        LivingEntity entity = postureNpc(uuid);
        if (entity == null) return false;
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, and that is
            // caught below as false. parseType is also called inside the try.
            UUID hit = hitUuid == null || hitUuid.isBlank() ? UUID.randomUUID() : UUID.fromString(hitUuid);
            ChampionsPostureService.Result result = ChampionsPostureService.applyPostureDamage(null, entity,
                    ExactNumericPolicy.parseDecimal(value), hit, ChampionsPostureService.parseType(sourceType));
            return result.accepted() && result.applied().signum() > 0;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean damagePostureExact(String uuid, BigDecimal value, String hitUuid, String sourceType) {
        LivingEntity entity = postureNpc(uuid);
        // Unlike the String overload, a null amount is rejected before any parsing or service
        // call.
        if (entity == null || value == null) return false;
        try {
            UUID hit = hitUuid == null || hitUuid.isBlank() ? UUID.randomUUID() : UUID.fromString(hitUuid);
            ChampionsPostureService.Result result = ChampionsPostureService.applyPostureDamage(null, entity, value,
                    hit, ChampionsPostureService.parseType(sourceType));
            return result.accepted() && result.applied().signum() > 0;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean damagePostureExact(String uuid, BigInteger value, String hitUuid, String sourceType) {
        // A null BigInteger stays null, so the BigDecimal overload rejects it.
        return damagePostureExact(uuid, value == null ? null : new BigDecimal(value), hitUuid, sourceType);
    }

    public static boolean setPostureAccumulatedExact(String uuid, String value) {
        LivingEntity entity = postureNpc(uuid);
        // Replaces the accumulated posture value with the parsed amount; text that fails to parse
        // gives false.
        try { return entity != null && ChampionsPostureService.setAccumulated(entity, ExactNumericPolicy.parseDecimal(value)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    public static boolean setPostureAccumulatedExact(String uuid, BigDecimal value) {
        LivingEntity entity = postureNpc(uuid);
        return entity != null && value != null && ChampionsPostureService.setAccumulated(entity, value);
    }

    public static boolean setPostureAccumulatedExact(String uuid, BigInteger value) {
        return setPostureAccumulatedExact(uuid, value == null ? null : new BigDecimal(value));
    }

    public static boolean resetPosture(String uuid) {
        LivingEntity entity = postureNpc(uuid); if (entity == null) return false;
        // Returns true whenever the NPC resolves; the reset call gives back no result that could
        // be checked.
        ChampionsPostureService.reset(entity); return true;
    }

    public static boolean recoverPosture(String uuid) {
        LivingEntity entity = postureNpc(uuid);
        // Unlike resetPosture, this returns the service's own result.
        return entity != null && ChampionsPostureService.recover(entity);
    }

    public static boolean reloadByUuid(String uuid) {
        Entity entity = find(uuid); ChampionsHybridNpcProfile p = ChampionsHybridNpcService.profile(entity);
        // Reapplies the stored profile only to living entities that have one, passing false as the
        // final flag.
        if (entity instanceof LivingEntity living && p != null) {
            ChampionsHybridNpcService.apply(living, p, false); return true;
        }
        return false;
    }

    private static boolean set(String uuid, String field, Object value) {
        // A null value fails without a lookup. String.valueOf writes true as "true", 2.5 as "2.5"
        // and 40 as "40".
        return value != null && ChampionsHybridNpcService.updateByUuid(uuid,
                p -> ChampionsHybridNpcService.replace(p, field, String.valueOf(value)));
    }

    private static boolean update(String uuid, UnaryOperator<ChampionsHybridNpcProfile> operation) {
        // A null operation is refused here rather than being passed on to updateByUuid.
        return operation != null && ChampionsHybridNpcService.updateByUuid(uuid, operation);
    }

    private static Entity find(String uuid) { return ChampionsHybridNpcService.find(uuid); }

    private static ChampionsHybridNpcProfile profile(String uuid) {
        return ChampionsHybridNpcService.profile(find(uuid));
    }

    private static LivingEntity exactNpc(String uuid) {
        Entity entity = find(uuid);
        // Resolves only entities that are both LivingEntity instances and custom NPC entities
        // according to the service; anything else returns null.
        return entity instanceof LivingEntity living && ChampionsHybridNpcService.isCustomNpcEntity(entity)
                ? living : null;
    }

    private static LivingEntity postureNpc(String uuid) {
        LivingEntity entity = exactNpc(uuid);
        // Adds the posture service's support check on top of exactNpc.
        return entity != null && ChampionsPostureService.isSupported(entity) ? entity : null;
    }

    private static String getOverride(String uuid, String kind) {
        LivingEntity entity = exactNpc(uuid);
        ChampionsExactHealthData data = entity == null ? null : ChampionsExactHealthService.data(entity);
        if (entity == null) return "";
        // Runs ensure on the resolved entity before any value is read from the data.
        ChampionsExactHealthService.ensure(entity);
        // Kinds are matched exactly and case-sensitively; an unrecognised kind gives null here and
        // an empty string below.
        BigDecimal value = switch (kind) {
            case "melee" -> data == null ? null : data.meleeDamageOverride();
            case "ranged" -> data == null ? null : data.rangedDamageOverride();
            case "ki" -> data == null ? null : data.kiDamageOverride();
            case "defense" -> data == null ? null : data.defenseOverride();
            case "regeneration" -> data == null ? null : data.regenerationOverride();
            default -> null;
        };
        // A stored exact override always wins over the profile's double.
        if (value != null) return value.toPlainString();

        ChampionsHybridNpcProfile profile = profile(uuid);
        if (profile == null) return "";
        // Only melee, ki and defense have profile fallbacks, so ranged and regeneration without an
        // override give an empty string. A ki damage of 12.5 returns "12.5" through
        // BigDecimal.valueOf, which works from the double's shortest decimal text.
        return switch (kind) {
            case "melee" -> BigDecimal.valueOf(profile.meleeDamage()).toPlainString();
            case "ki" -> BigDecimal.valueOf(profile.kiDamage()).toPlainString();
            case "defense" -> BigDecimal.valueOf(profile.defense()).toPlainString();
            default -> "";
        };
    }

    private static boolean setOverride(String uuid, String kind, String raw) {
        LivingEntity entity = exactNpc(uuid);
        // Refuses entities the exact health service does not manage, before any parsing.
        if (entity == null || !ChampionsExactHealthService.isManaged(entity)) return false;
        try { return ChampionsExactHealthService.setExactOverride(entity, kind, ExactNumericPolicy.parseDecimal(raw)); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    private static boolean syncLegacyOverride(String uuid, String kind, double value, boolean changed) {
        // Mirrors the value only after a successful change and only when it is finite and
        // non-negative. For example, setDefense(uuid, 7.0) stores a "7.0" override and returns
        // that write's result, while -1 or NaN leaves overrides alone and returns true.
        return changed && Double.isFinite(value) && value >= 0
                ? setOverride(uuid, kind, Double.toString(value)) : changed;
    }

    private static List<String> techniques(ChampionsHybridNpcProfile p) {
        // A blank kiMoves gives an empty mutable list rather than a list holding one empty entry.
        if (p.kiMoves().isBlank()) return new ArrayList<>();
        // Splits on commas, trims, drops empty pieces, keeps the first of any duplicates and caps
        // the result at 16. For example, "a:x, a:x,,b:y" gives [a:x, b:y]. Entries are not
        // lower-cased.
        return new ArrayList<>(Arrays.stream(p.kiMoves().split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).distinct().limit(16).toList());
    }

    private static String cleanTechnique(String raw) {
        if (raw == null) return null;
        // Uses Locale.ROOT so the lower-casing does not depend on the server's locale.
        String id = raw.trim().toLowerCase(Locale.ROOT);
        // Requires 1 to 96 characters in the form namespace:path, where only the path may contain
        // '/'. " Mod:Beam/Big " becomes "mod:beam/big", while "beam" or "a:b:c" returns null.
        return !id.isEmpty() && id.length() <= 96 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? id : null;
    }
}
