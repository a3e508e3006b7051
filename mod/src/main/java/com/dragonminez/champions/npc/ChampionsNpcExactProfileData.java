/*
 * Moves a Champions NPC's exact decimal health, damage, defense, regeneration and battle power
 * between the entity and the editor's NBT profile. snapshot and attach build the outgoing Exact
 * compound from ChampionsExactHealthService data, encoding decimals as strings with
 * ExactDecimalWireCodec. Incoming profiles are checked by validate or validateExact and written
 * back by apply or applyExact, with parse as the shared decoder that turns blank, malformed or
 * disallowed negative text into null.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactDecimalWireCodec;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Wire/NBT adapter for the exact Champions NPC editor. */
public final class ChampionsNpcExactProfileData {
    public static final String ROOT = "Exact";
    public static final String CURRENT_HEALTH = "CurrentHealth";
    public static final String MAX_HEALTH = "MaxHealth";
    public static final String MELEE_DAMAGE = "MeleeDamage";
    public static final String RANGED_DAMAGE = "RangedDamage";
    public static final String KI_DAMAGE = "KiDamage";
    public static final String DEFENSE = "Defense";
    public static final String REGENERATION = "Regeneration";
    public static final String BATTLE_POWER = "BattlePower";
    public static final String CLEAR_OVERRIDES = "ClearOverrides";
    public static final String IMPORT_NATIVE = "ImportNative";
    public static final String FULL_HEAL = "FullHeal";
    public static final int MAX_PACKET_BYTES = 65_536;
    /**
     * Each key is also the name passed to the service's override calls and, prefixed with Clear,
     * the flag that clears it in apply.
     */
    private static final List<String> OVERRIDES = List.of(MELEE_DAMAGE, RANGED_DAMAGE, KI_DAMAGE,
            DEFENSE, REGENERATION, BATTLE_POWER);

    private ChampionsNpcExactProfileData() {}

    public static CompoundTag attach(CompoundTag profile, LivingEntity entity) {
        // A null profile starts from an empty tag; ResolvedBattlePower is added only when it
        // resolves.
        CompoundTag result = profile == null ? new CompoundTag() : profile.m_6426_();
        result.m_128365_(ROOT, snapshot(entity));
        BigDecimal bp = ChampionsHybridNpcService.resolvedBattlePower(entity);
        if (bp != null) result.m_128359_("ResolvedBattlePower", ExactDecimalWireCodec.encode(bp));
        return result;
    }

    public static CompoundTag snapshot(LivingEntity entity) {
        CompoundTag exact = new CompoundTag();
        boolean available = entity != null && ChampionsExactHealthService.isManaged(entity);
        // Available is always written, so a null or unmanaged entity yields only Available=false.
        exact.m_128379_("Available", available);
        if (!available) return exact;
        // ensure runs before data is read; if data is still null the tag carries Available=true
        // and nothing else.
        ChampionsExactHealthService.ensure(entity);
        ChampionsExactHealthData data = ChampionsExactHealthService.data(entity);
        if (data == null) return exact;
        put(exact, CURRENT_HEALTH, data.current());
        put(exact, MAX_HEALTH, data.maximum());
        putNullable(exact, MELEE_DAMAGE, data.meleeDamageOverride());
        putNullable(exact, RANGED_DAMAGE, data.rangedDamageOverride());
        putNullable(exact, KI_DAMAGE, data.kiDamageOverride());
        putNullable(exact, DEFENSE, data.defenseOverride());
        putNullable(exact, REGENERATION, data.regenerationOverride());
        putNullable(exact, BATTLE_POWER, data.battlePowerOverride());
        exact.m_128359_("Mode", data.mode());
        exact.m_128356_("Revision", data.revision());
        return exact;
    }

    public static boolean validate(CompoundTag profile) {
        // A null profile or one without ROOT passes; a ROOT that is not a compound fails.
        if (profile != null && profile.m_128441_(ROOT)) {
            // 10 = compound tag, 8 = string tag
            if (!profile.m_128425_(ROOT, 10)) return false;
            CompoundTag exact = profile.m_128469_(ROOT);
            // Only string-typed keys are checked, and since parse returns null for blank text, an
            // empty string here also fails.
            for (String key : List.of(CURRENT_HEALTH, MAX_HEALTH))
                if (exact.m_128425_(key, 8) && !valid(exact.m_128461_(key), true)) return false;
            // MaxHealth must also be above zero: "0" passes the check above but fails here.
            if (exact.m_128425_(MAX_HEALTH, 8) && !exact.m_128461_(MAX_HEALTH).trim().isEmpty()) {
                BigDecimal maximum = parse(exact.m_128461_(MAX_HEALTH), true);
                if (maximum == null || maximum.signum() <= 0) return false;
            }
            for (String key : OVERRIDES)
                if (exact.m_128425_(key, 8) && !valid(exact.m_128461_(key), true)) return false;
            return true;
        }
        return true;
    }

    public static boolean validateLegacyProfile(CompoundTag profile) {
        // Null or oversize profiles fail; a bad Mode name or multiplier surfaces as
        // IllegalArgumentException, which becomes false.
        if (profile == null || profile.m_263179_() > MAX_PACKET_BYTES) return false;
        try {
            if (profile.m_128441_("BattlePowerMode"))
                ChampionsNpcBattlePower.Mode.valueOf(profile.m_128461_("BattlePowerMode"));
            if (profile.m_128441_("AutoBPMultiplier"))
                ChampionsNpcBattlePower.multiplier(profile.m_128425_("AutoBPMultiplier", 8)
                        ? profile.m_128461_("AutoBPMultiplier") : Double.toString(profile.m_128459_("AutoBPMultiplier")));
            return true;
        } catch (IllegalArgumentException ignored) { return false; }
    }

    public static String editorString(String raw) {
        // Negatives are allowed; unparseable text is shown unchanged and null as empty. Zero
        // prints as "0", other values drop trailing zeros in plain notation, so 12.500 shows as
        // 12.5.
        BigDecimal value = parse(raw, false);
        if (value == null) return raw == null ? "" : raw;
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    public static boolean isValidEditorValue(String raw, boolean optional) {
        // Blank passes only for optional fields; a comma reads as a decimal point, so "1,5" is
        // checked as 1.5.
        if (raw == null || raw.trim().isEmpty()) return optional;
        return parse(raw.trim().replace(',', '.'), true) != null;
    }

    public static boolean validateExact(CompoundTag exact) {
        if (exact == null) return false;
        String currentRaw = exact.m_128461_(CURRENT_HEALTH).trim();
        String maximumRaw = exact.m_128461_(MAX_HEALTH).trim();
        BigDecimal current = parse(currentRaw, true);
        BigDecimal maximum = parse(maximumRaw, true);
        // Current 150 with maximum 100 fails here, as does a zero maximum.
        if (current == null || maximum == null || maximum.signum() <= 0 || current.compareTo(maximum) > 0) return false;
        for (String key : OVERRIDES) {
            String raw = exact.m_128461_(key).trim();
            // Blank overrides are allowed, malformed or negative ones are not.
            if (!raw.isEmpty() && parse(raw, true) == null) return false;
        }
        return true;
    }

    public static boolean applyExact(LivingEntity entity, CompoundTag exact) {
        if (entity == null || !ChampionsExactHealthService.isManaged(entity) || !validateExact(exact)) return false;
        // Blank override fields reach the service as null through optional.
        return ChampionsExactHealthService.applyNpcEditorState(entity,
                parse(exact.m_128461_(CURRENT_HEALTH), true),
                parse(exact.m_128461_(MAX_HEALTH), true),
                optional(exact, MELEE_DAMAGE), optional(exact, RANGED_DAMAGE), optional(exact, KI_DAMAGE),
                optional(exact, DEFENSE), optional(exact, REGENERATION), optional(exact, BATTLE_POWER));
    }

    public static boolean clearOverrides(LivingEntity entity) {
        return entity != null && ChampionsExactHealthService.clearExactOverrides(entity);
    }

    public static boolean fullHeal(LivingEntity entity) {
        return entity != null && ChampionsExactHealthService.fullHeal(entity);
    }

    public static boolean apply(LivingEntity entity, CompoundTag profile) {
        if (entity == null || !ChampionsExactHealthService.isManaged(entity) || !validate(profile)) return false;
        // Re-checked because validate also accepts profiles without an Exact compound.
        if (profile == null || !profile.m_128425_(ROOT, 10)) return false;
        CompoundTag exact = profile.m_128469_(ROOT);
        // IMPORT_NATIVE short-circuits every other field.
        if (exact.m_128471_(IMPORT_NATIVE)) return ChampionsHybridNpcService.importNativeExactValues(entity);
        ChampionsExactHealthData data = ChampionsExactHealthService.data(entity);
        if (data == null) return false;
        // The bulk clear runs before the loop, and each Clear flag before that key's set, so a set
        // in the same profile comes after the clear.
        if (exact.m_128471_(CLEAR_OVERRIDES)) ChampionsExactHealthService.clearExactOverrides(entity);
        for (String key : OVERRIDES) {
            String clearKey = "Clear" + key;
            if (exact.m_128471_(clearKey)) ChampionsExactHealthService.clearExactOverride(entity, key);
            if (exact.m_128425_(key, 8) && !exact.m_128461_(key).trim().isEmpty()) {
                BigDecimal value = parse(exact.m_128461_(key), true);
                // A bad value or refused set returns false at once, while changes made for earlier
                // keys remain.
                if (value == null || !ChampionsExactHealthService.setExactOverride(entity, key, value)) return false;
            }
        }
        // Maximum is set before current, so current is applied once the new maximum is in place.
        if (exact.m_128425_(MAX_HEALTH, 8) && !exact.m_128461_(MAX_HEALTH).trim().isEmpty()) {
            BigDecimal value = parse(exact.m_128461_(MAX_HEALTH), false);
            if (value == null || !ChampionsExactHealthService.setMaximum(entity, value)) return false;
        }
        if (exact.m_128425_(CURRENT_HEALTH, 8) && !exact.m_128461_(CURRENT_HEALTH).trim().isEmpty()) {
            BigDecimal value = parse(exact.m_128461_(CURRENT_HEALTH), false);
            if (value == null || !ChampionsExactHealthService.setCurrent(entity, value)) return false;
        }
        // FULL_HEAL runs last; without the flag apply succeeds here.
        return !exact.m_128471_(FULL_HEAL) || ChampionsExactHealthService.fullHeal(entity);
    }

    private static boolean valid(String raw, boolean nonNegative) {
        BigDecimal value = parse(raw, nonNegative);
        return value != null;
    }

    /**
     * Text is trimmed first; any IllegalArgumentException from decoding or requireDecimal also
     * yields null.
     */
    private static BigDecimal parse(String raw, boolean nonNegative) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            BigDecimal value = ExactDecimalWireCodec.decode(raw.trim());
            if (nonNegative && value.signum() < 0) return null;
            return ExactNumericPolicy.requireDecimal(value);
        } catch (IllegalArgumentException ignored) { return null; }
    }

    private static BigDecimal optional(CompoundTag exact, String key) {
        String raw = exact.m_128461_(key).trim();
        // Blank or unparseable text yields null, meaning no override.
        return raw.isEmpty() ? null : parse(raw, true);
    }
    private static void put(CompoundTag tag, String key, BigDecimal value) {
        if (value != null) tag.m_128359_(key, ExactDecimalWireCodec.encode(value));
    }
    private static void putNullable(CompoundTag tag, String key, BigDecimal value) { if (value != null) put(tag, key, value); }
}
