/*
 * Describes how one race looks and which racial traits it has: model and skin flags, default
 * appearance indices and hex colours, aura type and per-skill TP cost tables. Getters for the
 * boolean and integer fields turn a null back into the initializer value, while the String and
 * array getters return the field unchanged. Form skill costs are kept in a map keyed by skill
 * name. That map is created on demand whenever a setter finds it null, and lookups on a null map
 * yield an empty array.
 */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/** Look and racial data of one race (races/<race>/character.json). */
public class RaceCharacterConfig {
    /**
     * An empty string is the default here; getCustomModel returns whatever the field holds, null
     * included.
     */
    private String customModel = "";
    /**
     * Its setter takes a primitive boolean, so a null can only come from the file, not from code.
     */
    private Boolean isLayered = false;
    private Boolean useVanillaSkin = false;
    private Boolean hasGender = true;
    /**
     * An empty racial skill name is the default; the getter passes the value through unchanged.
     */
    private String racialSkill = "";
    private Boolean hasSaiyanTail = false;
    /**
     * Starts as an empty array, so code can loop over it without a null check; the getter returns
     * the array itself, not a copy.
     */
    private String[] headBones = new String[0];
    /**
     * Default appearance indices; each getter reads a null as 0.
     */
    private Integer defaultBodyType = 0;
    private Integer defaultHairType = 0;
    private Integer defaultEyesType = 0;
    private Integer defaultNoseType = 0;
    private Integer defaultMouthType = 0;
    private Integer defaultTattooType = 0;
    /**
     * Colours are stored as "#RRGGBB" strings; all three body colour slots share the same default.
     */
    private String defaultBodyColor = "#E8BEAC";
    private String defaultBodyColor2 = "#E8BEAC";
    private String defaultBodyColor3 = "#E8BEAC";
    private String defaultHairColor = "#20232D";
    private String defaultEye1Color = "#16171C";
    private String defaultEye2Color = "#16171C";
    private String defaultAuraColor = "#FFFFFF";
    private String auraType = "kakarot";
    /** TP cost of each level of a form skill, by skill name (-1: the level cannot be bought). */
    private Map<String, Integer[]> formSkillTpCosts = new LinkedHashMap<>();

    /**
     * Taking primitive booleans means these setters can never store null.
     */
    public void setIsLayered(boolean isLayered) { this.isLayered = isLayered; }

    public void setUseVanillaSkin(boolean useVanillaSkin) { this.useVanillaSkin = useVanillaSkin; }

    /**
     * A null reads as true, so a race whose file omits the flag still has genders.
     */
    public Boolean getHasGender() { return this.hasGender == null ? true : this.hasGender; }

    public void setHasGender(boolean hasGender) { this.hasGender = hasGender; }

    public void setAuraType(String auraType) { this.auraType = auraType; }

    /** The level costs of a form skill; empty when the race has none for it. */
    public Integer[] getFormSkillTpCosts(String skill) {
        // A null map and a null skill name both lead to no costs. For example, asking for a skill
        // absent from the map also gives an empty array, so callers can treat length 0 as nothing
        // to buy.
        Integer[] costs = this.formSkillTpCosts == null || skill == null ? null : this.formSkillTpCosts.get(skill);
        // The stored array itself is returned, so writing into it changes this config.
        return costs == null ? new Integer[0] : costs;
    }

    public void setFormSkillTpCosts(String skill, Integer[] costs) {
        // The map is created on demand, so a config whose file nulled the map can still be filled.
        if (this.formSkillTpCosts == null) this.formSkillTpCosts = new LinkedHashMap<>();
        // put replaces any earlier array stored under the same skill name.
        this.formSkillTpCosts.put(skill, costs);
    }

    public String getCustomModel() { return this.customModel; }

    public void setCustomModel(String customModel) { this.customModel = customModel; }

    public String getRacialSkill() { return this.racialSkill; }

    public void setRacialSkill(String racialSkill) { this.racialSkill = racialSkill; }

    /**
     * A null reads as false, so only races that set the flag have a tail.
     */
    public Boolean getHasSaiyanTail() { return this.hasSaiyanTail == null ? false : this.hasSaiyanTail; }

    public void setHasSaiyanTail(Boolean hasSaiyanTail) { this.hasSaiyanTail = hasSaiyanTail; }

    /**
     * Returned as stored; a null in the file comes back as null, even though the initializer gives
     * an empty array.
     */
    public String[] getHeadBones() { return this.headBones; }

    public void setHeadBones(String[] headBones) { this.headBones = headBones; }

    public Integer getDefaultBodyType() { return this.defaultBodyType == null ? 0 : this.defaultBodyType; }

    public void setDefaultBodyType(Integer defaultBodyType) { this.defaultBodyType = defaultBodyType; }

    public Integer getDefaultHairType() { return this.defaultHairType == null ? 0 : this.defaultHairType; }

    public void setDefaultHairType(Integer defaultHairType) { this.defaultHairType = defaultHairType; }

    public Integer getDefaultEyesType() { return this.defaultEyesType == null ? 0 : this.defaultEyesType; }

    public void setDefaultEyesType(Integer defaultEyesType) { this.defaultEyesType = defaultEyesType; }

    public Integer getDefaultNoseType() { return this.defaultNoseType == null ? 0 : this.defaultNoseType; }

    public void setDefaultNoseType(Integer defaultNoseType) { this.defaultNoseType = defaultNoseType; }

    public Integer getDefaultMouthType() { return this.defaultMouthType == null ? 0 : this.defaultMouthType; }

    public void setDefaultMouthType(Integer defaultMouthType) { this.defaultMouthType = defaultMouthType; }

    /**
     * A null reads as 0, like the other appearance indices.
     */
    public Integer getDefaultTattooType() { return this.defaultTattooType == null ? 0 : this.defaultTattooType; }

    public String getDefaultBodyColor() { return this.defaultBodyColor; }

    public void setDefaultBodyColor(String defaultBodyColor) { this.defaultBodyColor = defaultBodyColor; }

    public String getDefaultBodyColor2() { return this.defaultBodyColor2; }

    public void setDefaultBodyColor2(String defaultBodyColor2) { this.defaultBodyColor2 = defaultBodyColor2; }

    public String getDefaultBodyColor3() { return this.defaultBodyColor3; }

    public void setDefaultBodyColor3(String defaultBodyColor3) { this.defaultBodyColor3 = defaultBodyColor3; }

    public String getDefaultHairColor() { return this.defaultHairColor; }

    public void setDefaultHairColor(String defaultHairColor) { this.defaultHairColor = defaultHairColor; }

    public String getDefaultEye1Color() { return this.defaultEye1Color; }

    public void setDefaultEye1Color(String defaultEye1Color) { this.defaultEye1Color = defaultEye1Color; }

    public String getDefaultEye2Color() { return this.defaultEye2Color; }

    public void setDefaultEye2Color(String defaultEye2Color) { this.defaultEye2Color = defaultEye2Color; }

    public String getDefaultAuraColor() { return this.defaultAuraColor; }

    public void setDefaultAuraColor(String defaultAuraColor) { this.defaultAuraColor = defaultAuraColor; }
}
