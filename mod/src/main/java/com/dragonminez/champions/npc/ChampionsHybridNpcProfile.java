/*
 * Immutable settings for a hybrid NPC fighter: combat stats, AI tier and targeting, movement
 * toggles, Zanzoken tuning, name tag and hitbox geometry, a ChampionsNpcTuning and battle power
 * display options. The compact constructor clamps every numeric component and replaces nulls and
 * non-finite values with fallbacks, so each path that builds an instance, including the shorter
 * constructors, load and the with copies, ends with normalized values. defaults derives a starting
 * profile from a living entity's attributes, and load overlays an NBT compound onto those
 * defaults. save writes the key layout that load reads, stamped with SCHEMA.
 */
package com.dragonminez.champions.npc;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public record ChampionsHybridNpcProfile(
        boolean enabled, int battlePower, double maxHealth, double meleeDamage, double kiDamage,
        double defense, double maxKi, double maxPoise, double movementSpeed, int aiTier,
        boolean canFly, double aggroRange, double chaseRange, TargetMode targetMode,
        boolean flowEnabled, boolean superDashEnabled, boolean clashEnabled,
        boolean zanzokenEnabled, boolean grabEnabled, double zanzokenChance, int zanzokenCooldown, double zanzokenDistance,
        String kiMoves, boolean kiSenseVisible, boolean lockable,
        double nameOffsetX, double nameOffsetY, double nameOffsetZ, double nameScale,
        double hitboxWidth, double hitboxHeight, boolean hitboxScalesWithSize,
        ChampionsNpcTuning tuning, boolean bpVisible, ChampionsNpcBattlePower.Mode battlePowerMode,
        BigDecimal autoBPMultiplier) {
    /**
     * Runs on every construction. Doubles go through finite, so NaN or infinity becomes the listed
     * fallback and any other value is clamped to its range; for example maxHealth NaN becomes 300
     * and movementSpeed 9.0 becomes 4.0. Null mode, target mode and tuning become MANUAL,
     * RETALIATE and the default tuning, and the multiplier is always rebuilt through
     * ChampionsNpcBattlePower.multiplier from its string form, "1" when null.
     */
    public ChampionsHybridNpcProfile {
        battlePowerMode = battlePowerMode == null
                ? ChampionsNpcBattlePower.Mode.MANUAL : battlePowerMode;
        autoBPMultiplier = ChampionsNpcBattlePower.multiplier(
                autoBPMultiplier == null ? "1" : autoBPMultiplier.toString());
        battlePower = clamp(battlePower, 1, Integer.MAX_VALUE);
        maxHealth = finite(maxHealth, 1.0D, Float.MAX_VALUE, 300.0D);
        meleeDamage = finite(meleeDamage, 0.0D, Float.MAX_VALUE, 15.0D);
        kiDamage = finite(kiDamage, 0.0D, Float.MAX_VALUE, 20.0D);
        defense = finite(defense, 0.0D, Float.MAX_VALUE, 0.0D);
        maxKi = finite(maxKi, 0.0D, Float.MAX_VALUE, 100.0D);
        maxPoise = finite(maxPoise, 0.0D, Float.MAX_VALUE, 100.0D);
        movementSpeed = finite(movementSpeed, 0.01D, 4.0D, 0.25D);
        aiTier = clamp(aiTier, 1, 5);
        aggroRange = finite(aggroRange, 1.0D, 128.0D, 24.0D);
        // The lower bound is the already clamped aggroRange, so aggro 30 with chase 20 gives chase
        // 30; a non-finite chase skips clamping and becomes 48 even when aggro is larger.
        chaseRange = finite(chaseRange, aggroRange, 256.0D, 48.0D);
        targetMode = targetMode == null ? TargetMode.RETALIATE : targetMode;
        zanzokenChance = finite(zanzokenChance, 0.0D, 1.0D, 0.18D);
        zanzokenCooldown = clamp(zanzokenCooldown, 1, 72_000);
        zanzokenDistance = finite(zanzokenDistance, 0.5D, 12.0D, 1.6D);
        // Null becomes an empty string, and anything longer than 1024 characters after trimming is
        // cut to its first 1024.
        kiMoves = limit(kiMoves == null ? "" : kiMoves.trim(), 1024);
        nameOffsetX = finite(nameOffsetX, -16.0D, 16.0D, 0.0D);
        nameOffsetY = finite(nameOffsetY, -16.0D, 16.0D, 0.0D);
        nameOffsetZ = finite(nameOffsetZ, -16.0D, 16.0D, 0.0D);
        nameScale = finite(nameScale, 0.25D, 4.0D, 1.0D);
        hitboxWidth = finite(hitboxWidth, 0.1D, 16.0D, 0.6D);
        hitboxHeight = finite(hitboxHeight, 0.1D, 32.0D, 1.8D);
        tuning = tuning == null ? ChampionsNpcTuning.defaults() : tuning;
    }
    public static final String ROOT_KEY = "DragonMineZChampionsNpc";
    /**
     * Stamped into every saved tag; load reads HitboxScalesWithSize only when the stored schema is
     * 3 or higher.
     */
    public static final int SCHEMA = 5;

    public enum TargetMode {
        AGGRESSIVE, RETALIATE, CUSTOMNPC_FACTION;

        /**
         * Case-insensitive after trimming; null, empty or unknown names give RETALIATE, which is
         * also what a tag with no TargetMode key produces, since its string reads as empty.
         */
        static TargetMode parse(String raw) {
            if (raw == null) return RETALIATE;
            try {
                return TargetMode.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return RETALIATE;
            }
        }
    }

    /**
     * Shorter form that supplies ChampionsNpcTuning.defaults() and then the battle power defaults
     * of the next constructor.
     */
    public ChampionsHybridNpcProfile(boolean enabled, int battlePower, double maxHealth,
            double meleeDamage, double kiDamage, double defense, double maxKi, double maxPoise,
            double movementSpeed, int aiTier, boolean canFly, double aggroRange, double chaseRange,
            TargetMode targetMode, boolean flowEnabled, boolean superDashEnabled,
            boolean clashEnabled, boolean zanzokenEnabled, boolean grabEnabled,
            double zanzokenChance, int zanzokenCooldown, double zanzokenDistance,
            String kiMoves, boolean kiSenseVisible, boolean lockable,
            double nameOffsetX, double nameOffsetY, double nameOffsetZ, double nameScale,
            double hitboxWidth, double hitboxHeight, boolean hitboxScalesWithSize) {
        this(enabled, battlePower, maxHealth, meleeDamage, kiDamage, defense, maxKi, maxPoise,
                movementSpeed, aiTier, canFly, aggroRange, chaseRange, targetMode, flowEnabled,
                superDashEnabled, clashEnabled, zanzokenEnabled, grabEnabled, zanzokenChance,
                zanzokenCooldown, zanzokenDistance, kiMoves, kiSenseVisible, lockable,
                nameOffsetX, nameOffsetY, nameOffsetZ, nameScale,
                hitboxWidth, hitboxHeight, hitboxScalesWithSize,
                ChampionsNpcTuning.defaults());
    }

    /**
     * Fills the battle power fields with visible, MANUAL mode and a multiplier of 1.
     */
    public ChampionsHybridNpcProfile(boolean enabled, int battlePower, double maxHealth,
            double meleeDamage, double kiDamage, double defense, double maxKi, double maxPoise,
            double movementSpeed, int aiTier, boolean canFly, double aggroRange, double chaseRange,
            TargetMode targetMode, boolean flowEnabled, boolean superDashEnabled,
            boolean clashEnabled, boolean zanzokenEnabled, boolean grabEnabled,
            double zanzokenChance, int zanzokenCooldown, double zanzokenDistance,
            String kiMoves, boolean kiSenseVisible, boolean lockable,
            double nameOffsetX, double nameOffsetY, double nameOffsetZ, double nameScale,
            double hitboxWidth, double hitboxHeight, boolean hitboxScalesWithSize,
            ChampionsNpcTuning tuning) {
        this(enabled, battlePower, maxHealth, meleeDamage, kiDamage, defense, maxKi, maxPoise,
                movementSpeed, aiTier, canFly, aggroRange, chaseRange, targetMode, flowEnabled,
                superDashEnabled, clashEnabled, zanzokenEnabled, grabEnabled, zanzokenChance,
                zanzokenCooldown, zanzokenDistance, kiMoves, kiSenseVisible, lockable,
                nameOffsetX, nameOffsetY, nameOffsetZ, nameScale,
                hitboxWidth, hitboxHeight, hitboxScalesWithSize,
                tuning, true, ChampionsNpcBattlePower.Mode.MANUAL, BigDecimal.ONE);
    }

    /**
     * Builds a disabled profile. When the entity has an attribute map, it takes max health (at
     * least 1), attack damage and movement speed where those attributes exist, and the entity's
     * current bounding box size; otherwise it uses health 300, melee 15, speed 0.25 and a 0.6 by
     * 1.8 hitbox. Ki damage is the larger of 20 and melee, so melee 8 gives 20 and melee 35 gives
     * 35.
     */
    public static ChampionsHybridNpcProfile defaults(LivingEntity entity) {
        boolean attributesReady = hasAttributeMap(entity);
        double health = !attributesReady ? 300.0 :
                Math.max(1.0, entity.m_21233_());
        double melee = attributesReady && entity.m_21051_(Attributes.f_22281_) != null
                ? Math.max(0.0, entity.m_21133_(Attributes.f_22281_)) : 15.0;
        double speed = attributesReady && entity.m_21051_(Attributes.f_22279_) != null
                ? Math.max(0.01, entity.m_21133_(Attributes.f_22279_)) : 0.25;
        return new ChampionsHybridNpcProfile(false, 20, health, melee, Math.max(20.0, melee),
                0.0, 100.0, 100.0, speed, 2, false, 24.0, 48.0, TargetMode.RETALIATE,
                false, false, false, false, false, 0.18, 60, 1.6, "GENERIC_KI_WAVE:70:1.0",
                true, true, 0.0, 0.0, 0.0, 1.0, attributesReady ? entity.m_20205_() : 0.6,
                attributesReady ? entity.m_20206_() : 1.8, true);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", SCHEMA);
        tag.m_128379_("Enabled", enabled);
        tag.m_128405_("BattlePower", battlePower);
        tag.m_128379_("BPVisible", bpVisible);
        tag.m_128359_("BattlePowerMode", battlePowerMode.name());
        // toPlainString keeps the multiplier in decimal form without an exponent.
        tag.m_128359_("AutoBPMultiplier", autoBPMultiplier.toPlainString());
        tag.m_128347_("MaxHealth", maxHealth);
        tag.m_128347_("MeleeDamage", meleeDamage);
        tag.m_128347_("KiDamage", kiDamage);
        tag.m_128347_("Defense", defense);
        tag.m_128347_("MaxKi", maxKi);
        tag.m_128347_("MaxPoise", maxPoise);
        tag.m_128347_("MovementSpeed", movementSpeed);
        tag.m_128405_("AiTier", aiTier);
        tag.m_128379_("CanFly", canFly);
        tag.m_128347_("AggroRange", aggroRange);
        tag.m_128347_("ChaseRange", chaseRange);
        tag.m_128359_("TargetMode", targetMode.name());
        tag.m_128379_("Flow", flowEnabled);
        tag.m_128379_("SuperDash", superDashEnabled);
        tag.m_128379_("Clash", clashEnabled);
        tag.m_128379_("Zanzoken", zanzokenEnabled);
        tag.m_128379_("Grab", grabEnabled);
        tag.m_128347_("ZanzokenChance", zanzokenChance);
        tag.m_128405_("ZanzokenCooldown", zanzokenCooldown);
        tag.m_128347_("ZanzokenDistance", zanzokenDistance);
        tag.m_128359_("KiMoves", kiMoves);
        tag.m_128379_("KiSenseVisible", kiSenseVisible);
        tag.m_128379_("Lockable", lockable);
        tag.m_128347_("NameOffsetX", nameOffsetX);
        tag.m_128347_("NameOffsetY", nameOffsetY);
        tag.m_128347_("NameOffsetZ", nameOffsetZ);
        tag.m_128347_("NameScale", nameScale);
        tag.m_128347_("HitboxWidth", hitboxWidth);
        tag.m_128347_("HitboxHeight", hitboxHeight);
        tag.m_128379_("HitboxScalesWithSize", hitboxScalesWithSize);
        tag.m_128365_("Tuning", tuning.save());
        return tag;
    }

    /**
     * Starts from defaults(fallback), so absent numeric keys keep the fallback entity's values,
     * and a null or empty tag returns those defaults unchanged. Absent booleans differ: Enabled
     * and the five move toggles read as false, CanFly keeps the default, and KiSenseVisible,
     * Lockable and BPVisible read as true. Every loaded value still passes through the compact
     * constructor's clamping.
     */
    public static ChampionsHybridNpcProfile load(CompoundTag tag, LivingEntity fallback) {
        ChampionsHybridNpcProfile base = defaults(fallback);
        if (tag == null || tag.m_128456_()) return base;
        // Tags with no Schema key count as schema 0, so HitboxScalesWithSize loads as false for
        // them even though defaults would give true.
        int schema = tag.m_128441_("Schema") ? tag.m_128451_("Schema") : 0;
        // This one string becomes the kiMoves component and also feeds the tuning: it is passed to
        // ChampionsNpcTuning.load with the Tuning compound (tag type 10) when that exists, and
        // otherwise the tuning is built from it by fromLegacy.
        String legacyMoves = tag.m_128441_("KiMoves") ? tag.m_128461_("KiMoves") : base.kiMoves;
        ChampionsNpcTuning tuning = tag.m_128425_("Tuning", 10)
                ? ChampionsNpcTuning.load(tag.m_128469_("Tuning"), legacyMoves)
                : ChampionsNpcTuning.fromLegacy(legacyMoves);
        // Arguments follow the full canonical order; BattlePowerMode is AUTO only for that word in
        // any letter case, and anything else, including an absent key, gives MANUAL.
        return new ChampionsHybridNpcProfile(
                tag.m_128441_("Enabled") && tag.m_128471_("Enabled"),
                integer(tag, "BattlePower", base.battlePower),
                decimal(tag, "MaxHealth", base.maxHealth),
                decimal(tag, "MeleeDamage", base.meleeDamage),
                decimal(tag, "KiDamage", base.kiDamage),
                decimal(tag, "Defense", base.defense),
                decimal(tag, "MaxKi", base.maxKi),
                decimal(tag, "MaxPoise", base.maxPoise),
                decimal(tag, "MovementSpeed", base.movementSpeed),
                integer(tag, "AiTier", base.aiTier),
                tag.m_128441_("CanFly") ? tag.m_128471_("CanFly") : base.canFly,
                decimal(tag, "AggroRange", base.aggroRange),
                decimal(tag, "ChaseRange", base.chaseRange),
                TargetMode.parse(tag.m_128461_("TargetMode")),
                tag.m_128471_("Flow"),
                tag.m_128471_("SuperDash"),
                tag.m_128471_("Clash"),
                tag.m_128471_("Zanzoken"),
                tag.m_128471_("Grab"),
                decimal(tag, "ZanzokenChance", base.zanzokenChance),
                integer(tag, "ZanzokenCooldown", base.zanzokenCooldown),
                decimal(tag, "ZanzokenDistance", base.zanzokenDistance),
                legacyMoves,
                !tag.m_128441_("KiSenseVisible") || tag.m_128471_("KiSenseVisible"),
                !tag.m_128441_("Lockable") || tag.m_128471_("Lockable"),
                decimal(tag, "NameOffsetX", base.nameOffsetX),
                decimal(tag, "NameOffsetY", base.nameOffsetY),
                decimal(tag, "NameOffsetZ", base.nameOffsetZ),
                decimal(tag, "NameScale", base.nameScale),
                decimal(tag, "HitboxWidth", base.hitboxWidth),
                decimal(tag, "HitboxHeight", base.hitboxHeight),
                schema >= 3 ? tag.m_128471_("HitboxScalesWithSize") : false,
                tuning,
                !tag.m_128441_("BPVisible") || tag.m_128471_("BPVisible"),
                "AUTO".equalsIgnoreCase(tag.m_128461_("BattlePowerMode"))
                        ? ChampionsNpcBattlePower.Mode.AUTO
                        : ChampionsNpcBattlePower.Mode.MANUAL,
                readMultiplier(tag));
    }

    /**
     * Copies every component with only enabled changed; the compact constructor runs again on
     * values already in range.
     */
    public ChampionsHybridNpcProfile withEnabled(boolean value) {
        return new ChampionsHybridNpcProfile(value, battlePower, maxHealth, meleeDamage, kiDamage,
                defense, maxKi, maxPoise, movementSpeed, aiTier, canFly, aggroRange, chaseRange,
                targetMode, flowEnabled, superDashEnabled, clashEnabled, zanzokenEnabled,
                grabEnabled, zanzokenChance, zanzokenCooldown, zanzokenDistance, kiMoves,
                kiSenseVisible, lockable, nameOffsetX, nameOffsetY, nameOffsetZ, nameScale,
                hitboxWidth, hitboxHeight, hitboxScalesWithSize, tuning, bpVisible,
                battlePowerMode, autoBPMultiplier);
    }

    /**
     * Re-reads three stats from the entity: health and melee go through CustomNpcReflection's
     * native lookups, melee seeded with the attack damage attribute's base value rather than its
     * modified value, while speed is the full attribute value. With no attribute map, or when all
     * three match exactly under Double.compare, the same instance is returned and no copy is
     * built.
     */
    public ChampionsHybridNpcProfile withNativeAttributes(LivingEntity entity) {
        if (!hasAttributeMap(entity)) return this;
        double nativeHealth = Math.max(1.0D, CustomNpcReflection.nativeMaxHealth(entity, entity.m_21233_()));
        double nativeMelee = CustomNpcReflection.nativeMeleeDamage(
                entity, entity.m_21051_(Attributes.f_22281_) == null
                        ? meleeDamage : Math.max(0.0D, entity.m_21051_(Attributes.f_22281_).m_22115_()));
        double nativeSpeed = entity.m_21051_(Attributes.f_22279_) == null
                ? movementSpeed : Math.max(0.01D, entity.m_21133_(Attributes.f_22279_));
        if (Double.compare(nativeHealth, maxHealth) == 0
                && Double.compare(nativeMelee, meleeDamage) == 0
                && Double.compare(nativeSpeed, movementSpeed) == 0) {
            return this;
        }
        return new ChampionsHybridNpcProfile(enabled, battlePower, nativeHealth, nativeMelee,
                kiDamage, defense, maxKi, maxPoise, nativeSpeed, aiTier, canFly, aggroRange,
                chaseRange, targetMode, flowEnabled, superDashEnabled, clashEnabled,
                zanzokenEnabled, grabEnabled, zanzokenChance, zanzokenCooldown,
                zanzokenDistance, kiMoves, kiSenseVisible, lockable, nameOffsetX, nameOffsetY,
                nameOffsetZ, nameScale, hitboxWidth, hitboxHeight, hitboxScalesWithSize,
                tuning, bpVisible, battlePowerMode, autoBPMultiplier);
    }

    /**
     * A null tuning becomes the defaults, and kiMoves is replaced by next.legacyTechniqueIds(), so
     * the string component is always derived from the tuning it is stored with.
     */
    public ChampionsHybridNpcProfile withTuning(ChampionsNpcTuning value) {
        ChampionsNpcTuning next = value == null ? ChampionsNpcTuning.defaults() : value;
        return new ChampionsHybridNpcProfile(enabled, battlePower, maxHealth, meleeDamage, kiDamage,
                defense, maxKi, maxPoise, movementSpeed, aiTier, canFly, aggroRange, chaseRange,
                targetMode, flowEnabled, superDashEnabled, clashEnabled, zanzokenEnabled,
                grabEnabled, zanzokenChance, zanzokenCooldown, zanzokenDistance,
                next.legacyTechniqueIds(), kiSenseVisible, lockable, nameOffsetX, nameOffsetY,
                nameOffsetZ, nameScale, hitboxWidth, hitboxHeight, hitboxScalesWithSize,
                next, bpVisible, battlePowerMode, autoBPMultiplier);
    }

    /**
     * An absent key gives 1; a numeric tag such as 2.5 is turned into the string "2.5" before
     * parsing, and any value that multiplier rejects with IllegalArgumentException also gives 1.
     */
    private static BigDecimal readMultiplier(CompoundTag tag) {
        if (!tag.m_128441_("AutoBPMultiplier")) return BigDecimal.ONE;
        try {
            // Tag type 8 is a string; otherwise the value is read as a number
            return ChampionsNpcBattlePower.multiplier(tag.m_128425_("AutoBPMultiplier", 8)
                    ? tag.m_128461_("AutoBPMultiplier")
                    : Double.toString(tag.m_128459_("AutoBPMultiplier")));
        } catch (IllegalArgumentException ignored) {
            return BigDecimal.ONE;
        }
    }

    /**
     * Guards the attribute reads in defaults and withNativeAttributes, which are skipped for a
     * null entity or one with no attribute map yet.
     */
    private static boolean hasAttributeMap(LivingEntity entity) {
        return entity != null && entity.m_21204_() != null;
    }

    /**
     * The fallback applies only when the key is absent; a present value is returned unchecked and
     * left to the constructor to clamp.
     */
    private static int integer(CompoundTag tag, String key, int fallback) {
        return tag.m_128441_(key) ? tag.m_128451_(key) : fallback;
    }

    private static double decimal(CompoundTag tag, String key, double fallback) {
        return tag.m_128441_(key) ? tag.m_128459_(key) : fallback;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Unlike clamp, this also maps NaN and infinities to the fallback, which is returned without
     * clamping.
     */
    private static double finite(double value, double minimum, double maximum, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Counts Java chars, so a 1500-character string keeps its first 1024.
     */
    private static String limit(String value, int maximum) {
        return value.length() <= maximum ? value : value.substring(0, maximum);
    }
}
