/*
 * Describes the fields of a forms editor. Each spec pairs a JSON key with a translation key, a
 * fallback label, a tab from 0 to 7, an input kind and an optional flag. common() builds the
 * fixed, ordered field set through s(), which derives every translation key from the label text,
 * so changing a label also changes its key. displayName picks the name shown for a form JSON
 * object, falling back through its name and the form key.
 */
package com.dragonminez.champions.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

public record ChampionsFormsFieldSpec(String key, String labelKey, String fallbackLabel, int tab, Kind kind, boolean optional) {
    /**
     * A null kind is replaced by TEXT in the compact constructor.
     */
    public enum Kind { TEXT, NUMBER, COLOR, TOGGLE, LIST, JSON }
    /**
     * Normalizes nulls before the record fields are assigned: labelKey becomes empty,
     * fallbackLabel becomes the key and kind becomes TEXT, so readers need no null checks.
     */
    public ChampionsFormsFieldSpec {
        // The key is checked first because it doubles as the fallback label; a null, empty or
        // whitespace-only key throws IllegalArgumentException.
        if (key == null || key.isBlank()) throw new IllegalArgumentException("field key is required");
        labelKey = labelKey == null ? "" : labelKey; fallbackLabel = fallbackLabel == null ? key : fallbackLabel; kind = kind == null ? Kind.TEXT : kind;
        // Tabs below 0 or above 7 throw; common() uses every tab from 0 to 7.
        if (tab < 0 || tab > 7) throw new IllegalArgumentException("invalid forms editor tab");
    }

    /**
     * Builds a new unmodifiable list in display order on each call; a bad key or tab in any entry
     * would throw while the list is built.
     */
    public static List<ChampionsFormsFieldSpec> common() {
        return List.of(
                s("displayName", "Display name (optional)", 0, Kind.TEXT, true), s("unlockOnSkillLevel", "Unlock at skill level", 0, Kind.NUMBER, false), s("formStackable", "Form is stackable", 0, Kind.TOGGLE, false),
                s("strMultiplier", "Strength multiplier", 1, Kind.NUMBER, false), s("skpMultiplier", "Strike Power multiplier", 1, Kind.NUMBER, false), s("stmMultiplier", "Stamina multiplier", 1, Kind.NUMBER, false),
                s("defMultiplier", "Defense multiplier", 1, Kind.NUMBER, false), s("vitMultiplier", "Vitality multiplier", 1, Kind.NUMBER, false), s("pwrMultiplier", "Ki Power multiplier", 1, Kind.NUMBER, false),
                s("eneMultiplier", "Core energy capacity multiplier", 1, Kind.NUMBER, false), s("speedMultiplier", "Movement multiplier", 1, Kind.NUMBER, false), s("attackSpeed", "Attack speed multiplier", 1, Kind.NUMBER, false),
                s("staminaDrainMultiplier", "Stamina drain factor", 2, Kind.NUMBER, false), s("energyDrain", "Core energy drain", 2, Kind.NUMBER, false), s("healthDrain", "Health drain", 2, Kind.NUMBER, false),
                s("staminaDrain", "Stamina drain", 2, Kind.NUMBER, false), s("stackDrainMultiplier", "Stack drain factor", 2, Kind.NUMBER, false),
                s("triggerItemCosts", "Cost on activation", 2, Kind.JSON, true), s("durationItemCosts", "Cost while active", 2, Kind.JSON, true),
                s("maxMastery", "Maximum mastery", 3, Kind.NUMBER, false), s("masteryPerHitDealt", "Mastery per hit dealt", 3, Kind.NUMBER, false),
                s("masteryPerHitReceived", "Mastery per hit received", 3, Kind.NUMBER, false), s("passiveMasteryEveryFiveSeconds", "Passive mastery / 5s", 3, Kind.NUMBER, false),
                s("maxCostMultiplier", "Maximum cost multiplier", 3, Kind.NUMBER, false), s("maxStatsMultiplier", "Maximum stats multiplier", 3, Kind.NUMBER, false),
                s("unlockOnMastery", "Unlock at mastery", 3, Kind.NUMBER, false), s("stackOnMastery", "Stack at mastery", 3, Kind.NUMBER, false),
                s("shareMasteryMultiplier", "Shared mastery multiplier", 3, Kind.NUMBER, false),
                s("formRequisite", "Required form(s)", 4, Kind.TEXT, true), s("formRequisiteType", "Requirement mode", 4, Kind.TEXT, false),
                s("incompatibleWith", "Incompatible forms (comma-separated)", 4, Kind.LIST, true), s("shareMasteryWith", "Share mastery with (comma-separated)", 4, Kind.LIST, true),
                s("instantTransformOnMastery", "Instant transform", 4, Kind.NUMBER, false), s("allowFreeTransformOnMastery", "Free transform", 4, Kind.NUMBER, false),
                s("customModel", "Custom model", 5, Kind.TEXT, true), s("modelScaling", "Model scale X/Y/Z", 5, Kind.TEXT, false),
                s("transformationAnimation", "Transformation animation", 5, Kind.TEXT, true), s("hairType", "Hair type", 5, Kind.TEXT, true),
                s("forcedHairCode", "Forced hair code", 5, Kind.TEXT, true), s("formCombo", "Form combo", 5, Kind.TEXT, true),
                s("extraFormLayer", "Extra form layer", 5, Kind.TEXT, true), s("keepBaseFormHeadBones", "Keep base head bones", 5, Kind.TOGGLE, false),
                s("bodyColor1", "Body color 1", 5, Kind.COLOR, true), s("bodyColor2", "Body color 2", 5, Kind.COLOR, true), s("bodyColor3", "Body color 3", 5, Kind.COLOR, true),
                s("hairColor", "Hair color", 5, Kind.COLOR, true), s("eye1Color", "Eye color 1", 5, Kind.COLOR, true), s("eye2Color", "Eye color 2", 5, Kind.COLOR, true),
                s("extraFormColor", "Extra layer color", 5, Kind.COLOR, true), s("tintColor", "Tint color", 5, Kind.COLOR, true),
                s("auraType", "Aura type", 6, Kind.TEXT, true), s("auraLayer", "Aura layer", 6, Kind.NUMBER, true), s("auraColor", "Aura color", 6, Kind.COLOR, true),
                s("extraAuraLayer", "Extra aura layer", 6, Kind.NUMBER, true), s("extraAuraType", "Extra aura type", 6, Kind.TEXT, true), s("extraAuraColor", "Extra aura color", 6, Kind.COLOR, true),
                s("hasLightnings", "Enable lightnings", 6, Kind.TOGGLE, false), s("lightningColor", "Lightning color", 6, Kind.COLOR, true),
                s("mobEffects", "Mob effects", 6, Kind.JSON, true), s("tintIntensity", "Tint intensity", 6, Kind.NUMBER, true),
                s("outlineShader.enabled", "Enable outline shader", 6, Kind.TOGGLE, false), s("outlineShader.primaryColor", "Outline primary", 6, Kind.COLOR, true),
                s("outlineShader.secondaryColor", "Outline secondary", 6, Kind.COLOR, true), s("outlineShader.outlineThickness", "Outline thickness", 6, Kind.NUMBER, false),
                s("advancedJson", "Validated JSON document", 7, Kind.JSON, false));
    }

    /**
     * Priority is a non-blank displayName, then a non-blank name, then formKey, then unnamed.
     * Example: {"name":"Fire","displayName":"  "} with key f1 yields Fire; an empty object with a
     * blank key yields unnamed.
     */
    public static String displayName(JsonObject form, String formKey) {
        String fallback = formKey == null || formKey.isBlank() ? "unnamed" : formKey;
        // A present but blank name is treated like a missing one.
        String name = string(form, "name", fallback); if (name.isBlank()) name = fallback;
        String display = string(form, "displayName", name); return display.isBlank() ? name : display;
    }
    private static String string(JsonObject form, String key, String fallback) {
        // A null form, a missing key or a JSON null gives the fallback, and so does a value whose
        // getAsString throws a RuntimeException, such as a nested object.
        try { JsonElement value = form == null ? null : form.get(key); return value == null || value.isJsonNull() ? fallback : value.getAsString(); } catch (RuntimeException ignored) { return fallback; }
    }
    /**
     * The label serves both as the source of labelKey and, unchanged, as the fallbackLabel.
     */
    private static ChampionsFormsFieldSpec s(String key, String label, int tab, Kind kind, boolean optional) {
        // Lowercases the label, turns each run of characters other than a–z and 0–9 into one
        // underscore, then drops an underscore at either end. Example: Display name (optional)
        // becomes display_name_optional_ and then display_name_optional, giving
        // gui.dragonminez.forms.editor.field.display_name_optional.
        return new ChampionsFormsFieldSpec(key, "gui.dragonminez.forms.editor.field."+label.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", ""), label, tab, kind, optional);
    }
}
