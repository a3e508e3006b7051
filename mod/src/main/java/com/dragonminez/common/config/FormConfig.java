/*
 * Holds the settings of one group of forms as a name-keyed map of FormData. Each form carries
 * unlock rules, stat multipliers, mastery rates, item costs and look settings, with nested types
 * for item costs, silhouette and divine aura tweaks, and an outline. Nearly every field starts
 * with a default, and most getters return that same default when the field is null, so a null
 * value reads as if it had been left out. The form map, the lists and the silhouette aura are
 * created on first read when null, and those getters return the live object, so edits made through
 * them stay in the config. Colour strings become RGB fractions through one shared parser, rgb, and
 * form lookup by name tries an exact key before a trimmed, case-insensitive match.
 */
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One group of forms: races/<race>/forms/<group>.json for a race, forms/<group>.json for stack forms. */
public class FormConfig {
    /**
     * Empty by default; nothing in this class derives it from the map or the forms.
     */
    private String groupName = "";
    /** The kind of group (e.g. superforms, legendaryforms); empty for a plain group. */
    private String formType = "";
    /**
     * Keyed by form name, and a LinkedHashMap so iteration follows insertion order, which getForm
     * relies on when several keys match loosely.
     */
    private Map<String, FormData> forms = new LinkedHashMap<>();

    /**
     * Lazily repairs a null map, which setForms(null) can leave behind, so getForm and other
     * callers never see null here.
     */
    public Map<String, FormData> getForms() {
        if (this.forms == null) this.forms = new LinkedHashMap<>();
        // The stored map itself is returned, not a copy, so puts and removes by callers change
        // this group directly.
        return this.forms;
    }

    /** The form of this group by name (any case), or null. */
    public FormData getForm(String name) {
        // A null name cannot match any key and would fail on trim below, so it returns null at
        // once.
        if (name == null) return null;
        Map<String, FormData> all = getForms();
        // Fast path: an exact key match, including case and surrounding spaces, wins before any
        // scan.
        FormData found = all.get(name);
        if (found != null) return found;
        // Both sides are trimmed and lowercased with Locale.ROOT so the result does not change
        // with the default locale; for example " SSJ " misses the exact lookup, becomes "ssj", and
        // then matches a key "Ssj".
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        // The scan follows insertion order, so when two keys differ only in case or spaces the one
        // inserted first is returned; null keys are skipped rather than compared.
        for (Map.Entry<String, FormData> entry : all.entrySet()) {
            if (entry.getKey() != null && entry.getKey().trim().toLowerCase(Locale.ROOT).equals(wanted)) return entry.getValue();
        }
        // Reached when neither comparison matched, which includes every lookup in an empty map.
        return null;
    }

    /** One form: its unlock rules, stat multipliers, costs and looks. */
    public static class FormData {
        private String name = "";
        private String displayName = "";
        private String customModel = "";
        private String formCombo = "";
        private String unlockQuest = "";
        /**
         * The getter reads a null here as 1, so a null level behaves like the default.
         */
        private Integer unlockOnSkillLevel = 1;
        /**
         * Mastery thresholds, each 0.0 by default; the getters for instantTransformOnMastery and
         * stackOnMastery read null as 0.0.
         */
        private Double unlockOnMastery = 0.0;
        private Double allowFreeTransformOnMastery = 0.0;
        private Double instantTransformOnMastery = 0.0;
        private Double stackOnMastery = 0.0;
        private String formRequisite = "";
        /**
         * String lists whose getters below replace null with an empty list, so callers can iterate
         * them without null checks.
         */
        private List<String> incompatibleWith = new ArrayList<>();
        private List<String> shareMasteryWith = new ArrayList<>();
        /**
         * The getter reads null as true, matching this default.
         */
        private Boolean formStackable = true;
        /**
         * Champions settings default to 0, false or an empty string, and their getters turn a null
         * tier, stack or flag back into those values.
         */
        private Integer championsTier = 0;
        private Integer championsLegendaryStack = 0;
        private Boolean championsComingSoon = false;
        private String championsRewardChoice = "";
        private String championsRewardOption = "";
        /**
         * Stat multipliers all start at 1.0, and each getter shown returns 1.0 when the field is
         * null.
         */
        private Double strMultiplier = 1.0;
        private Double skpMultiplier = 1.0;
        private Double defMultiplier = 1.0;
        private Double pwrMultiplier = 1.0;
        private Double stmMultiplier = 1.0;
        private Double vitMultiplier = 1.0;
        private Double eneMultiplier = 1.0;
        private Double maxStatsMultiplier = 1.0;
        private Double speedMultiplier = 1.0;
        private Double attackSpeed = 1.0;
        /**
         * Drains start at 0.0; their getters are typed Double but return 0.0 in place of null, so
         * unboxing them is safe.
         */
        private Double energyDrain = 0.0;
        private Double staminaDrain = 0.0;
        private Double healthDrain = 0.0;
        private Double staminaDrainMultiplier = 1.0;
        private Double stackDrainMultiplier = 1.0;
        private Double maxCostMultiplier = 1.0;
        /**
         * Mastery cap 100.0 and gain rates 0.01 per hit and 0.001 passive; the getters for the cap
         * and the per-hit-dealt rate fall back to these same numbers on null.
         */
        private Double maxMastery = 100.0;
        private Double masteryPerHitDealt = 0.01;
        private Double masteryPerHitReceived = 0.01;
        private Double passiveMasteryEveryFiveSeconds = 0.001;
        /**
         * Item costs, repaired to empty lists by their getters when null.
         */
        private List<TriggerItemCost> triggerItemCosts = new ArrayList<>();
        private List<DurationItemCost> durationItemCosts = new ArrayList<>();
        /**
         * The one string field here with a non-empty default; the others start as "".
         */
        private String auraType = "kakarot";
        private String auraColor = "";
        /**
         * auraLayer reads null as 0 through its getter, while extraAuraLayer starts at -1 and has
         * only a setter here.
         */
        private Integer auraLayer = 0;
        private Integer extraAuraLayer = -1;
        private String extraAuraType = "";
        private String extraAuraColor = "";
        /**
         * The getter reads null as false.
         */
        private Boolean hasLightnings = false;
        private String lightningColor = "";
        private String hairType = "";
        private String hairColor = "";
        private String forcedHairCode = "";
        private String bodyColor1 = "";
        private String bodyColor2 = "";
        private String bodyColor3 = "";
        private String eye1Color = "";
        private String eye2Color = "";
        private String tintColor = "";
        private Double tintIntensity = 0.0;
        private String extraFormLayer = "";
        private String extraFormColor = "";
        private Boolean keepBaseFormHeadBones = false;
        /**
         * Starts as a fresh outline with the outline's own defaults; setOutlineShader can replace
         * it, including with null.
         */
        private OutlineShaderConfig outlineShader = new OutlineShaderConfig();
        /**
         * Three entries, each 1.0F by default.
         */
        private Float[] modelScaling = new Float[]{1.0F, 1.0F, 1.0F};
        /**
         * Never null when read, because getSilhouetteAura rebuilds it if a setter or loader left
         * it null.
         */
        private SilhouetteAuraConfig silhouetteAura = new SilhouetteAuraConfig();
        
            /**
             * Same lazy repair as getForms: a null list becomes an empty one that is stored, and
             * the live list is returned.
             */
            public List<String> getIncompatibleWith() {
                if (this.incompatibleWith == null) this.incompatibleWith = new ArrayList<>();
                return this.incompatibleWith;
            }
        
            public List<String> getShareMasteryWith() {
                if (this.shareMasteryWith == null) this.shareMasteryWith = new ArrayList<>();
                return this.shareMasteryWith;
            }
        
            /**
             * Callers may add costs to the returned list and they stay on this form.
             */
            public List<TriggerItemCost> getTriggerItemCosts() {
                if (this.triggerItemCosts == null) this.triggerItemCosts = new ArrayList<>();
                return this.triggerItemCosts;
            }
        
            public List<DurationItemCost> getDurationItemCosts() {
                if (this.durationItemCosts == null) this.durationItemCosts = new ArrayList<>();
                return this.durationItemCosts;
            }
        
            /** True when the form names a model of its own. */
            public boolean hasCustomModel() { return this.customModel != null && !this.customModel.isBlank(); }
        
            /**
             * Each colour getter passes its raw string to rgb and returns a new array per call, or
             * null when the string is empty, blank or not six hex digits.
             */
            public float[] getRgbAuraColor() { return rgb(this.auraColor); }
        
            public float[] getRgbHairColor() { return rgb(this.hairColor); }
        
            public float[] getRgbBodyColor1() { return rgb(this.bodyColor1); }
        
            public float[] getRgbBodyColor2() { return rgb(this.bodyColor2); }
        
            public float[] getRgbBodyColor3() { return rgb(this.bodyColor3); }
        
            public float[] getRgbEye1Color() { return rgb(this.eye1Color); }
        
            public float[] getRgbEye2Color() { return rgb(this.eye2Color); }
        
            public float[] getRgbTintColor() { return rgb(this.tintColor); }
        
            /** "#RRGGBB" (or "RRGGBB") as red, green and blue from 0 to 1; null for an empty or bad colour. */
            static float[] rgb(String hex) {
                // Null colour fields give null instead of failing on trim.
                if (hex == null) return null;
                String value = hex.trim();
                // Only one leading '#' is removed, so "##FF0000" is left with seven characters and
                // rejected below.
                if (value.startsWith("#")) value = value.substring(1);
                // Rejects "", the short form "#FFF" and eight-digit codes such as "FF000000".
                if (value.length() != 6) return null;
                try {
                    // Parsed as one base-16 integer holding red in the top byte, then green, then
                    // blue.
                    int color = Integer.parseInt(value, 16);
                    // Each byte is masked and divided by 255; for "#FF8000" that gives 0xFF8000,
                    // so red 255/255 = 1.0, green 128/255 ≈ 0.502, blue 0/255 = 0.0.
                    return new float[]{((color >> 16) & 0xFF) / 255.0F, ((color >> 8) & 0xFF) / 255.0F, (color & 0xFF) / 255.0F};
                } catch (NumberFormatException bad) {
                    // Six characters that are not valid hex, such as "GG0000", return null here
                    // rather than throwing out of the getter.
                    return null;
                }
            }

        /** An item taken from the inventory to transform. */
        public static class TriggerItemCost {
            private String item = "";
            /**
             * The getter reads null as 1; zero or negative counts are returned unchanged.
             */
            private Integer count = 1;

            public String getItem() { return this.item; }

            public int getCount() { return this.count == null ? 1 : this.count; }
        }

        /** An item that keeps the form up for some seconds. */
        public static class DurationItemCost {
            private String item = "";
            /**
             * The getter reads null as 60 seconds; other values, zero included, pass through.
             */
            private Integer durationSeconds = 60;

            public String getItem() { return this.item; }

            public int getDurationSeconds() { return this.durationSeconds == null ? 60 : this.durationSeconds; }
        }

        /** Silhouette aura of the form. */
        public static class SilhouetteAuraConfig {
            /**
             * Left null by default so getEnabled can report three states: true, false, or not set.
             */
            private Boolean enabled = null;
            private String shape = "";
            private String palette = "";
            private String color = "";
            /**
             * Defaults of 1.0, 0.5 and 0.0; the getters below return these same numbers when a
             * field is null.
             */
            private Double intensity = 1.0;
            private Double idleIntensity = 0.5;
            private Double bodyGlow = 0.0;
            /**
             * Each flag starts false, and its getter reads null as false.
             */
            private Boolean rim = false;
            private Boolean heat = false;
            private Boolean outline = false;
            private Boolean sparkles = false;
            private Boolean alwaysOn = false;
            private Boolean replaceClassicAura = false;
            /**
             * Null unless set, so a silhouette aura has no divine settings by default.
             */
            private DivineAuraConfig divine = null;
            
                /**
                 * True only when the colour passes rgb's rules; "#FFF" or "" give false.
                 */
                public boolean hasColor() { return FormData.rgb(this.color) != null; }
            
                /**
                 * Null in the same cases where hasColor is false, so callers must check one or the
                 * other before using the array.
                 */
                public float[] getRgbColor() { return FormData.rgb(this.color); }
            
                /** The divine aura settings, or null when the form has none. */
                public DivineAuraConfig getDivine() { return this.divine; }

            /**
             * Returns null when enabled was never set, letting callers tell an unset value apart
             * from an explicit false.
             */
            public Boolean getEnabled() { return this.enabled == null ? null : this.enabled; }

            public String getShape() { return this.shape; }

            public String getPalette() { return this.palette; }

            /**
             * Null intensity reads as 1.0 and null idle intensity as 0.5, the field defaults.
             */
            public double getIntensity() { return this.intensity == null ? 1.0 : this.intensity; }

            public double getIdleIntensity() { return this.idleIntensity == null ? 0.5 : this.idleIntensity; }

            public double getBodyGlow() { return this.bodyGlow == null ? 0.0 : this.bodyGlow; }

            public boolean isRim() { return this.rim == null ? false : this.rim; }

            public boolean isHeat() { return this.heat == null ? false : this.heat; }

            public boolean isOutline() { return this.outline == null ? false : this.outline; }

            public boolean isSparkles() { return this.sparkles == null ? false : this.sparkles; }

            public boolean isAlwaysOn() { return this.alwaysOn == null ? false : this.alwaysOn; }

            public boolean isReplaceClassicAura() { return this.replaceClassicAura == null ? false : this.replaceClassicAura; }
        }

        /** Divine aura adjustments; all neutral leaves the aura as it is. */
        public static class DivineAuraConfig {
            /**
             * A blank base and nine factors of 1.0 are the defaults, which isNeutral treats as no
             * change.
             */
            private String base = "";
            private Double height = 1.0;
            private Double width = 1.0;
            private Double turbulence = 1.0;
            private Double speed = 1.0;
            private Double core = 1.0;
            private Double glitter = 1.0;
            private Double embers = 1.0;
            private Double edgeLine = 1.0;
            private Double heat = 1.0;
            
                public boolean isNeutral() {
                    // Goes through the getters, so a null factor counts as 1.0; a base of only
                    // spaces counts as empty; comparisons are exact, so a height of 1.0001 already
                    // makes the aura non-neutral.
                    return (this.base == null || this.base.isBlank()) && getHeight() == 1.0D && getWidth() == 1.0D
                            && getTurbulence() == 1.0D && getSpeed() == 1.0D && getCore() == 1.0D && getGlitter() == 1.0D
                            && getEmbers() == 1.0D && getEdgeLine() == 1.0D && getHeat() == 1.0D;
                }

            /**
             * May be null or blank; isNeutral treats both as no base.
             */
            public String getBase() { return this.base; }

            /**
             * Every factor getter returns 1.0 for null, matching the defaults.
             */
            public double getHeight() { return this.height == null ? 1.0 : this.height; }

            public double getWidth() { return this.width == null ? 1.0 : this.width; }

            public double getTurbulence() { return this.turbulence == null ? 1.0 : this.turbulence; }

            public double getSpeed() { return this.speed == null ? 1.0 : this.speed; }

            public double getCore() { return this.core == null ? 1.0 : this.core; }

            public double getGlitter() { return this.glitter == null ? 1.0 : this.glitter; }

            public double getEmbers() { return this.embers == null ? 1.0 : this.embers; }

            public double getEdgeLine() { return this.edgeLine == null ? 1.0 : this.edgeLine; }

            public double getHeat() { return this.heat == null ? 1.0 : this.heat; }
        }

        /** An outline drawn around the character in the form: its two colours and thickness. */
        public static class OutlineShaderConfig {
            /**
             * Off by default, no colours, thickness 1.5.
             */
            private Boolean enabled = false;
            private String primaryColor = "";
            private String secondaryColor = "";
            private Double outlineThickness = 1.5;

            /**
             * These setters take primitives, so they cannot store null for enabled or thickness.
             */
            public void setEnabled(boolean enabled) { this.enabled = enabled; }

            public void setPrimaryColor(String primaryColor) { this.primaryColor = primaryColor; }

            public void setSecondaryColor(String secondaryColor) { this.secondaryColor = secondaryColor; }

            public void setOutlineThickness(double outlineThickness) { this.outlineThickness = outlineThickness; }
        }

        public String getName() { return this.name; }

        public void setName(String name) { this.name = name; }

        public String getDisplayName() { return this.displayName; }

        public void setDisplayName(String displayName) { this.displayName = displayName; }

        public String getCustomModel() { return this.customModel; }

        public void setCustomModel(String customModel) { this.customModel = customModel; }

        public String getFormCombo() { return this.formCombo; }

        public String getUnlockQuest() { return this.unlockQuest; }

        public void setUnlockQuest(String unlockQuest) { this.unlockQuest = unlockQuest; }

        /**
         * Typed Integer but never returns null, since null reads as 1.
         */
        public Integer getUnlockOnSkillLevel() { return this.unlockOnSkillLevel == null ? 1 : this.unlockOnSkillLevel; }

        /**
         * Accepts null; the getter then reports 1.
         */
        public void setUnlockOnSkillLevel(Integer unlockOnSkillLevel) { this.unlockOnSkillLevel = unlockOnSkillLevel; }

        public void setUnlockOnMastery(Double unlockOnMastery) { this.unlockOnMastery = unlockOnMastery; }

        public void setAllowFreeTransformOnMastery(Double allowFreeTransformOnMastery) { this.allowFreeTransformOnMastery = allowFreeTransformOnMastery; }

        /**
         * Null thresholds read as 0.0.
         */
        public double getInstantTransformOnMastery() { return this.instantTransformOnMastery == null ? 0.0 : this.instantTransformOnMastery; }

        public double getStackOnMastery() { return this.stackOnMastery == null ? 0.0 : this.stackOnMastery; }

        public String getFormRequisite() { return this.formRequisite; }

        public void setFormRequisite(String formRequisite) { this.formRequisite = formRequisite; }

        public void setShareMasteryWith(List<String> shareMasteryWith) { this.shareMasteryWith = shareMasteryWith; }

        /**
         * Typed Boolean but never null: a null field reads as true.
         */
        public Boolean getFormStackable() { return this.formStackable == null ? true : this.formStackable; }

        public void setFormStackable(Boolean formStackable) { this.formStackable = formStackable; }

        /**
         * Null reads as 0 for the tier and the legendary stack, and as false for the coming-soon
         * flag.
         */
        public int getChampionsTier() { return this.championsTier == null ? 0 : this.championsTier; }

        public void setChampionsTier(Integer championsTier) { this.championsTier = championsTier; }

        public int getChampionsLegendaryStack() { return this.championsLegendaryStack == null ? 0 : this.championsLegendaryStack; }

        public void setChampionsLegendaryStack(Integer championsLegendaryStack) { this.championsLegendaryStack = championsLegendaryStack; }

        public boolean isChampionsComingSoon() { return this.championsComingSoon == null ? false : this.championsComingSoon; }

        public void setChampionsComingSoon(Boolean championsComingSoon) { this.championsComingSoon = championsComingSoon; }

        public String getChampionsRewardChoice() { return this.championsRewardChoice; }

        public void setChampionsRewardChoice(String championsRewardChoice) { this.championsRewardChoice = championsRewardChoice; }

        public String getChampionsRewardOption() { return this.championsRewardOption; }

        public void setChampionsRewardOption(String championsRewardOption) { this.championsRewardOption = championsRewardOption; }

        /**
         * Each multiplier getter returns 1.0 for null, so a setter given null leaves the form at
         * the default.
         */
        public double getStrMultiplier() { return this.strMultiplier == null ? 1.0 : this.strMultiplier; }

        public void setStrMultiplier(Double strMultiplier) { this.strMultiplier = strMultiplier; }

        public double getSkpMultiplier() { return this.skpMultiplier == null ? 1.0 : this.skpMultiplier; }

        public void setSkpMultiplier(Double skpMultiplier) { this.skpMultiplier = skpMultiplier; }

        public double getDefMultiplier() { return this.defMultiplier == null ? 1.0 : this.defMultiplier; }

        public void setDefMultiplier(Double defMultiplier) { this.defMultiplier = defMultiplier; }

        public double getPwrMultiplier() { return this.pwrMultiplier == null ? 1.0 : this.pwrMultiplier; }

        public void setPwrMultiplier(Double pwrMultiplier) { this.pwrMultiplier = pwrMultiplier; }

        public double getStmMultiplier() { return this.stmMultiplier == null ? 1.0 : this.stmMultiplier; }

        public double getVitMultiplier() { return this.vitMultiplier == null ? 1.0 : this.vitMultiplier; }

        public double getEneMultiplier() { return this.eneMultiplier == null ? 1.0 : this.eneMultiplier; }

        public double getMaxStatsMultiplier() { return this.maxStatsMultiplier == null ? 1.0 : this.maxStatsMultiplier; }

        public void setMaxStatsMultiplier(Double maxStatsMultiplier) { this.maxStatsMultiplier = maxStatsMultiplier; }

        public double getSpeedMultiplier() { return this.speedMultiplier == null ? 1.0 : this.speedMultiplier; }

        public double getAttackSpeed() { return this.attackSpeed == null ? 1.0 : this.attackSpeed; }

        /**
         * Typed Double yet never null, since null reads as 0.0.
         */
        public Double getEnergyDrain() { return this.energyDrain == null ? 0.0 : this.energyDrain; }

        public void setEnergyDrain(Double energyDrain) { this.energyDrain = energyDrain; }

        public Double getStaminaDrain() { return this.staminaDrain == null ? 0.0 : this.staminaDrain; }

        public Double getHealthDrain() { return this.healthDrain == null ? 0.0 : this.healthDrain; }

        public double getStaminaDrainMultiplier() { return this.staminaDrainMultiplier == null ? 1.0 : this.staminaDrainMultiplier; }

        public void setStackDrainMultiplier(Double stackDrainMultiplier) { this.stackDrainMultiplier = stackDrainMultiplier; }

        public void setMaxCostMultiplier(Double maxCostMultiplier) { this.maxCostMultiplier = maxCostMultiplier; }

        /**
         * Null reads as 100.0 here and 0.01 for the hit-dealt rate, the field defaults.
         */
        public Double getMaxMastery() { return this.maxMastery == null ? 100.0 : this.maxMastery; }

        public void setMaxMastery(Double maxMastery) { this.maxMastery = maxMastery; }

        public Double getMasteryPerHitDealt() { return this.masteryPerHitDealt == null ? 0.01 : this.masteryPerHitDealt; }

        public void setMasteryPerHitDealt(Double masteryPerHitDealt) { this.masteryPerHitDealt = masteryPerHitDealt; }

        public void setMasteryPerHitReceived(Double masteryPerHitReceived) { this.masteryPerHitReceived = masteryPerHitReceived; }

        public void setPassiveMasteryEveryFiveSeconds(Double passiveMasteryEveryFiveSeconds) { this.passiveMasteryEveryFiveSeconds = passiveMasteryEveryFiveSeconds; }

        public String getAuraType() { return this.auraType; }

        public void setAuraType(String auraType) { this.auraType = auraType; }

        public String getAuraColor() { return this.auraColor; }

        public void setAuraColor(String auraColor) { this.auraColor = auraColor; }

        /**
         * Never null: a null layer reads as 0.
         */
        public Integer getAuraLayer() { return this.auraLayer == null ? 0 : this.auraLayer; }

        public void setAuraLayer(Integer auraLayer) { this.auraLayer = auraLayer; }

        public void setExtraAuraLayer(Integer extraAuraLayer) { this.extraAuraLayer = extraAuraLayer; }

        public void setExtraAuraType(String extraAuraType) { this.extraAuraType = extraAuraType; }

        public void setExtraAuraColor(String extraAuraColor) { this.extraAuraColor = extraAuraColor; }

        /**
         * Typed Boolean but reads null as false.
         */
        public Boolean getHasLightnings() { return this.hasLightnings == null ? false : this.hasLightnings; }

        public void setHasLightnings(Boolean hasLightnings) { this.hasLightnings = hasLightnings; }

        public String getLightningColor() { return this.lightningColor; }

        public void setLightningColor(String lightningColor) { this.lightningColor = lightningColor; }

        public String getHairType() { return this.hairType; }

        public void setHairType(String hairType) { this.hairType = hairType; }

        public String getHairColor() { return this.hairColor; }

        public void setHairColor(String hairColor) { this.hairColor = hairColor; }

        public String getForcedHairCode() { return this.forcedHairCode; }

        public void setForcedHairCode(String forcedHairCode) { this.forcedHairCode = forcedHairCode; }

        public String getBodyColor1() { return this.bodyColor1; }

        public void setBodyColor1(String bodyColor1) { this.bodyColor1 = bodyColor1; }

        public String getBodyColor2() { return this.bodyColor2; }

        public void setBodyColor2(String bodyColor2) { this.bodyColor2 = bodyColor2; }

        public String getBodyColor3() { return this.bodyColor3; }

        public void setBodyColor3(String bodyColor3) { this.bodyColor3 = bodyColor3; }

        public String getEye1Color() { return this.eye1Color; }

        public void setEye1Color(String eye1Color) { this.eye1Color = eye1Color; }

        public String getEye2Color() { return this.eye2Color; }

        public void setEye2Color(String eye2Color) { this.eye2Color = eye2Color; }

        public String getTintColor() { return this.tintColor; }

        public void setTintColor(String tintColor) { this.tintColor = tintColor; }

        /**
         * A null intensity reads as 0.0.
         */
        public double getTintIntensity() { return this.tintIntensity == null ? 0.0 : this.tintIntensity; }

        public void setTintIntensity(Double tintIntensity) { this.tintIntensity = tintIntensity; }

        public String getExtraFormLayer() { return this.extraFormLayer; }

        public void setExtraFormLayer(String extraFormLayer) { this.extraFormLayer = extraFormLayer; }

        public String getExtraFormColor() { return this.extraFormColor; }

        public void setExtraFormColor(String extraFormColor) { this.extraFormColor = extraFormColor; }

        /**
         * Null reads as false.
         */
        public boolean isKeepBaseFormHeadBones() { return this.keepBaseFormHeadBones == null ? false : this.keepBaseFormHeadBones; }

        public void setKeepBaseFormHeadBones(Boolean keepBaseFormHeadBones) { this.keepBaseFormHeadBones = keepBaseFormHeadBones; }

        public void setOutlineShader(OutlineShaderConfig outlineShader) { this.outlineShader = outlineShader; }

        /**
         * Returns the stored array itself, not a copy, so writes to it change this form; it is
         * null if setModelScaling was given null, because no repair is done here.
         */
        public Float[] getModelScaling() { return this.modelScaling; }

        public void setModelScaling(Float[] modelScaling) { this.modelScaling = modelScaling; }

        /**
         * Rebuilds a default silhouette aura when the field is null and stores it, so later calls
         * see the same object.
         */
        public SilhouetteAuraConfig getSilhouetteAura() {
            if (this.silhouetteAura == null) this.silhouetteAura = new SilhouetteAuraConfig();
            return this.silhouetteAura;
        }
    }

    public String getGroupName() { return this.groupName; }

    public void setGroupName(String groupName) { this.groupName = groupName; }

    public String getFormType() { return this.formType; }

    public void setFormType(String formType) { this.formType = formType; }

    /**
     * Null is allowed here; the next getForms call puts an empty map back.
     */
    public void setForms(Map<String, FormData> forms) { this.forms = forms; }
}
