/*
 * Holds the server's rule values as a tree of nested holder classes, with every field given a
 * starting value in its declaration. Most getters on the nested holders return that same literal
 * when their field is null, so a section that leaves an entry out or sets it to null still yields
 * the usual number or flag. The top-level section getters and the two waypoint-map getters work
 * differently: they build an empty holder on first access and store it in the field. After that,
 * later calls and any edits made through the returned object see the same instance. A few getters
 * return their field with no fallback and can hand back null: the zenkai boost array, a waypoint's
 * dimension and label, and the storage type. There are no setters, so the only writes this code
 * performs are those lazy replacements.
 */
package com.dragonminez.common.config;

import com.dragonminez.champions.combat.it.CombatITConfig;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Server rules (general-server.json). Sent to each joining client, which then uses these values. */
public class GeneralServerConfig {
    /**
     * Each section is created here, yet its getter further down still checks for null and
     * re-creates it. A section set to null is therefore replaced on first access, so callers
     * chaining calls such as getGameplay().getMaxValue() do not hit a NullPointerException.
     */
    private GameplayConfig gameplay = new GameplayConfig();
    private RacialSkillsConfig racialSkills = new RacialSkillsConfig();
    private QuestGuidanceConfig questGuidance = new QuestGuidanceConfig();
    private GravityConfig gravity = new GravityConfig();
    private DynamicGrowthConfig dynamicGrowth = new DynamicGrowthConfig();
    private CombateConfig combate = new CombateConfig();
    private StorageConfig storage = new StorageConfig();
    private CombatITConfig championsCombatIT = new CombatITConfig();

    /**
     * Each getter repeats its field's starting value as the null fallback. Changing a default
     * means editing both the field and its getter, or a null entry and an absent-field default
     * will disagree.
     */
    public static class GameplayConfig {
        private Boolean storyModeEnabled = true;
        private Boolean createDefaultSagas = true;
        /** Highest value of a stat. */
        private Integer maxValue = 1000;
        /** Stats are capped by the level value instead of per stat. */
        private Boolean maxLevelValueInsteadOfStats = false;
        /** Party members share progression within this many blocks. */
        private Double partyProgressionRange = 64.0;
        /** -1 turns the cap off; otherwise a party member may be at most this many times the leader's level. */
        private Double partyMaxLevelRatio = -1.0;
        /**
         * At the standard 20 ticks per second, 200 ticks is ten seconds.
         */
        private Integer senzuCooldownTicks = 200;
        private Boolean dendeProgressResetEnabled = false;
        private Boolean transformationCutscenes = true;
        private Double transformationCutsceneSpaceRadius = 1.0;
        private Double transformationCutsceneSpaceHeight = 1.0;

        /**
         * Fields are the Boolean and Double wrapper types rather than primitives so that null can
         * stand for "not given". The ternary swaps null for the default before the value is
         * returned.
         */
        public Boolean getStoryModeEnabled() { return this.storyModeEnabled == null ? true : this.storyModeEnabled; }

        public Boolean getCreateDefaultSagas() { return this.createDefaultSagas == null ? true : this.createDefaultSagas; }

        public Integer getMaxValue() { return this.maxValue == null ? 1000 : this.maxValue; }

        public Boolean getMaxLevelValueInsteadOfStats() { return this.maxLevelValueInsteadOfStats == null ? false : this.maxLevelValueInsteadOfStats; }

        public Double getPartyProgressionRange() { return this.partyProgressionRange == null ? 64.0 : this.partyProgressionRange; }

        /**
         * A null entry falls back to -1.0, which keeps the cap off. With the cap on, a ratio of
         * 1.5 and a leader at level 20 allows party members up to level 30.
         */
        public Double getPartyMaxLevelRatio() { return this.partyMaxLevelRatio == null ? -1.0 : this.partyMaxLevelRatio; }

        public Integer getSenzuCooldownTicks() { return this.senzuCooldownTicks == null ? 200 : this.senzuCooldownTicks; }

        /**
         * Unlike the Boolean getters above, this returns a primitive. The null check runs before
         * unboxing, so a null field yields false instead of throwing.
         */
        public boolean isDendeProgressResetEnabled() { return this.dendeProgressResetEnabled == null ? false : this.dendeProgressResetEnabled; }

        public boolean isTransformationCutscenes() { return this.transformationCutscenes == null ? true : this.transformationCutscenes; }

        public Double getTransformationCutsceneSpaceRadius() { return this.transformationCutsceneSpaceRadius == null ? 1.0 : this.transformationCutsceneSpaceRadius; }

        public Double getTransformationCutsceneSpaceHeight() { return this.transformationCutsceneSpaceHeight == null ? 1.0 : this.transformationCutsceneSpaceHeight; }
    }

    /** Racial skills and their passive boosts. A null per-race flag counts as enabled. */
    public static class RacialSkillsConfig {
        /**
         * The master switch and the per-race switches are separate fields, and no getter here
         * combines them. Whether a disabled master switch overrides a per-race flag is up to the
         * callers.
         */
        private Boolean enableRacialSkills = true;
        private Boolean championsAdvancedPassives = true;
        private Boolean humanRacialSkill = true;
        /**
         * No getter in this class clamps or checks its value. A zero, negative or very large entry
         * reaches callers exactly as stored.
         */
        private Double humanKiRegenBoost = 1.25;
        private Double frostDemonTPBoost = 1.25;
        private Double bioAndroidDrainRatio = 0.2;
        private Integer bioAndroidCooldownSeconds = 60;
        private Double majinAbsorptionStatCopy = 0.1;
        private Double majinAbsorptionHealthRegen = 0.25;
        private Integer majinAbsorptionAmount = 5;
        private Double namekianAssimilationStatBoost = 0.1;
        private Double namekianAssimilationHealthRegen = 0.25;
        private Integer namekianAssimilationAmount = 3;
        private Integer saiyanZenkaiAmount = 5;
        private Integer saiyanZenkaiMinLevel = 10;
        private Integer saiyanZenkaiCooldownSeconds = 300;
        private Double saiyanZenkaiHealthRegen = 0.5;
        private Double saiyanZenkaiStatBoost = 0.05;
        /**
         * Entries are plain strings and are not matched against any list here. A misspelt entry is
         * kept as written.
         */
        private String[] saiyanZenkaiBoosts = new String[]{"STR", "SKP", "PWR"};
        private Boolean sphinxianRacialSkill = true;
        private Double sphinxianStaminaBoost = 1.25;
        private Double sphinxianInstinctHealthThreshold = 0.3;
        private Integer sphinxianInstinctDurationSeconds = 10;
        private Integer sphinxianInstinctCooldownSeconds = 120;
        private Double sphinxianInstinctRegenBonus = 0.5;
        private Double sphinxianInstinctStaminaRestore = 0.25;
        private Boolean demonRacialSkill = true;
        private Double demonKiPowerBoost = 1.25;
        private Integer demonFervorHits = 5;
        private Integer demonFervorWindowSeconds = 4;
        private Integer demonFervorDurationSeconds = 8;
        private Integer demonFervorCooldownSeconds = 60;
        private Double demonFervorDamageBonus = 0.2;
        private Boolean graysRacialSkill = true;
        private Double graysDefenseBoost = 1.25;
        private Double graysResolveHealthThreshold = 0.3;
        private Integer graysResolveDurationSeconds = 8;
        private Integer graysResolveCooldownSeconds = 120;
        private Double graysResolveDamageReduction = 0.3;

        public Boolean getEnableRacialSkills() { return this.enableRacialSkills == null ? true : this.enableRacialSkills; }

        public Boolean getChampionsAdvancedPassives() { return this.championsAdvancedPassives == null ? true : this.championsAdvancedPassives; }

        public Boolean getHumanRacialSkill() { return this.humanRacialSkill == null ? true : this.humanRacialSkill; }

        public Double getHumanKiRegenBoost() { return this.humanKiRegenBoost == null ? 1.25 : this.humanKiRegenBoost; }

        public Double getFrostDemonTPBoost() { return this.frostDemonTPBoost == null ? 1.25 : this.frostDemonTPBoost; }

        public Double getBioAndroidDrainRatio() { return this.bioAndroidDrainRatio == null ? 0.2 : this.bioAndroidDrainRatio; }

        public Integer getBioAndroidCooldownSeconds() { return this.bioAndroidCooldownSeconds == null ? 60 : this.bioAndroidCooldownSeconds; }

        public Double getMajinAbsorptionStatCopy() { return this.majinAbsorptionStatCopy == null ? 0.1 : this.majinAbsorptionStatCopy; }

        public Double getMajinAbsorptionHealthRegen() { return this.majinAbsorptionHealthRegen == null ? 0.25 : this.majinAbsorptionHealthRegen; }

        public Integer getMajinAbsorptionAmount() { return this.majinAbsorptionAmount == null ? 5 : this.majinAbsorptionAmount; }

        public Double getNamekianAssimilationStatBoost() { return this.namekianAssimilationStatBoost == null ? 0.1 : this.namekianAssimilationStatBoost; }

        public Double getNamekianAssimilationHealthRegen() { return this.namekianAssimilationHealthRegen == null ? 0.25 : this.namekianAssimilationHealthRegen; }

        public Integer getNamekianAssimilationAmount() { return this.namekianAssimilationAmount == null ? 3 : this.namekianAssimilationAmount; }

        public Integer getSaiyanZenkaiAmount() { return this.saiyanZenkaiAmount == null ? 5 : this.saiyanZenkaiAmount; }

        public Integer getSaiyanZenkaiMinLevel() { return this.saiyanZenkaiMinLevel == null ? 10 : this.saiyanZenkaiMinLevel; }

        public Integer getSaiyanZenkaiCooldownSeconds() { return this.saiyanZenkaiCooldownSeconds == null ? 300 : this.saiyanZenkaiCooldownSeconds; }

        public Double getSaiyanZenkaiHealthRegen() { return this.saiyanZenkaiHealthRegen == null ? 0.5 : this.saiyanZenkaiHealthRegen; }

        public Double getSaiyanZenkaiStatBoost() { return this.saiyanZenkaiStatBoost == null ? 0.05 : this.saiyanZenkaiStatBoost; }

        /**
         * This returns the array field itself, with no null fallback. A null entry comes back as
         * null, and a caller that changes an element changes the array held by this config.
         */
        public String[] getSaiyanZenkaiBoosts() { return this.saiyanZenkaiBoosts; }

        public Boolean getSphinxianRacialSkill() { return this.sphinxianRacialSkill == null ? true : this.sphinxianRacialSkill; }

        public Double getSphinxianStaminaBoost() { return this.sphinxianStaminaBoost == null ? 1.25 : this.sphinxianStaminaBoost; }

        public Double getSphinxianInstinctHealthThreshold() { return this.sphinxianInstinctHealthThreshold == null ? 0.3 : this.sphinxianInstinctHealthThreshold; }

        public Integer getSphinxianInstinctDurationSeconds() { return this.sphinxianInstinctDurationSeconds == null ? 10 : this.sphinxianInstinctDurationSeconds; }

        public Integer getSphinxianInstinctCooldownSeconds() { return this.sphinxianInstinctCooldownSeconds == null ? 120 : this.sphinxianInstinctCooldownSeconds; }

        public Double getSphinxianInstinctRegenBonus() { return this.sphinxianInstinctRegenBonus == null ? 0.5 : this.sphinxianInstinctRegenBonus; }

        public Double getSphinxianInstinctStaminaRestore() { return this.sphinxianInstinctStaminaRestore == null ? 0.25 : this.sphinxianInstinctStaminaRestore; }

        public Boolean getDemonRacialSkill() { return this.demonRacialSkill == null ? true : this.demonRacialSkill; }

        public Double getDemonKiPowerBoost() { return this.demonKiPowerBoost == null ? 1.25 : this.demonKiPowerBoost; }

        public Integer getDemonFervorHits() { return this.demonFervorHits == null ? 5 : this.demonFervorHits; }

        public Integer getDemonFervorWindowSeconds() { return this.demonFervorWindowSeconds == null ? 4 : this.demonFervorWindowSeconds; }

        public Integer getDemonFervorDurationSeconds() { return this.demonFervorDurationSeconds == null ? 8 : this.demonFervorDurationSeconds; }

        public Integer getDemonFervorCooldownSeconds() { return this.demonFervorCooldownSeconds == null ? 60 : this.demonFervorCooldownSeconds; }

        public Double getDemonFervorDamageBonus() { return this.demonFervorDamageBonus == null ? 0.2 : this.demonFervorDamageBonus; }

        public Boolean getGraysRacialSkill() { return this.graysRacialSkill == null ? true : this.graysRacialSkill; }

        public Double getGraysDefenseBoost() { return this.graysDefenseBoost == null ? 1.25 : this.graysDefenseBoost; }

        public Double getGraysResolveHealthThreshold() { return this.graysResolveHealthThreshold == null ? 0.3 : this.graysResolveHealthThreshold; }

        public Integer getGraysResolveDurationSeconds() { return this.graysResolveDurationSeconds == null ? 8 : this.graysResolveDurationSeconds; }

        public Integer getGraysResolveCooldownSeconds() { return this.graysResolveCooldownSeconds == null ? 120 : this.graysResolveCooldownSeconds; }

        public Double getGraysResolveDamageReduction() { return this.graysResolveDamageReduction == null ? 0.3 : this.graysResolveDamageReduction; }
    }

    /** Quest guidance waypoints. */
    public static class QuestGuidanceConfig {
        /**
         * Radii are integers and timings are in ticks. With the defaults, the search radius of 48
         * is three times the arrival radius of 16.
         */
        private Boolean enabled = true;
        private Integer searchRadius = 48;
        private Integer arrivalRadius = 16;
        /**
         * At 20 ticks per second, the default refresh of 20 ticks is one second and the retry of
         * 200 ticks is ten seconds.
         */
        private Integer refreshTicks = 20;
        private Integer retryTicks = 200;
        /** Quest id to the place where the quest starts. */
        private Map<String, QuestWaypoint> startWaypoints = new LinkedHashMap<>();
        /** Biome id to known places of that biome. */
        private Map<String, List<QuestWaypoint>> biomeWaypoints = new LinkedHashMap<>();
        
            /**
             * A null map is replaced by a new empty LinkedHashMap, which is stored before it is
             * returned. Entries a caller adds therefore stay in this config, and iteration keeps
             * insertion order.
             */
            public Map<String, QuestWaypoint> getStartWaypoints() {
                if (this.startWaypoints == null) this.startWaypoints = new LinkedHashMap<>();
                return this.startWaypoints;
            }
        
            /**
             * Only the outer map is guarded here. A biome key may still map to a null or empty
             * list, so callers must check the list they get back.
             */
            public Map<String, List<QuestWaypoint>> getBiomeWaypoints() {
                if (this.biomeWaypoints == null) this.biomeWaypoints = new LinkedHashMap<>();
                return this.biomeWaypoints;
            }

        public boolean isEnabled() { return this.enabled == null ? true : this.enabled; }

        public Integer getSearchRadius() { return this.searchRadius == null ? 48 : this.searchRadius; }

        public Integer getArrivalRadius() { return this.arrivalRadius == null ? 16 : this.arrivalRadius; }

        public Integer getRefreshTicks() { return this.refreshTicks == null ? 20 : this.refreshTicks; }

        public Integer getRetryTicks() { return this.retryTicks == null ? 200 : this.retryTicks; }
    }

    /**
     * One fixed place in a dimension. The coordinates fall back to 0, 64 and 0 when null, but the
     * dimension and label getters return their fields as stored. A null dimension is passed on
     * unchanged rather than replaced by the overworld default.
     */
    public static class QuestWaypoint {
        private String dimension = "minecraft:overworld";
        private Integer x = 0;
        private Integer y = 64;
        private Integer z = 0;
        private String label = "";

        /**
         * No fallback here: a null dimension entry returns null even though the field starts as
         * the overworld id.
         */
        public String getDimension() { return this.dimension; }

        public Integer getX() { return this.x == null ? 0 : this.x; }

        public Integer getY() { return this.y == null ? 64 : this.y; }

        public Integer getZ() { return this.z == null ? 0 : this.z; }

        /**
         * The label starts as an empty string but has no null fallback, so it can return null.
         */
        public String getLabel() { return this.label; }
    }

    /** Gravity resistance: resistance = mean stat / (maxValue x divisor ratio) x scale. */
    public static class GravityConfig {
        /**
         * As an example of the formula above, a maxValue of 1000, a divisor ratio of 0.5 and a
         * scale of 1.0 turn a mean stat of 250 into 250 / (1000 × 0.5) × 1.0 = 0.5.
         */
        private Boolean enabled = true;
        private Double resistanceStatDivisorRatio = 0.5;
        private Double resistanceScale = 1.0;

        public boolean isEnabled() { return this.enabled == null ? true : this.enabled; }

        /**
         * A ratio of zero would make the divisor in the formula zero. This getter does not guard
         * against that case.
         */
        public Double getResistanceStatDivisorRatio() { return this.resistanceStatDivisorRatio == null ? 0.5 : this.resistanceStatDivisorRatio; }

        public Double getResistanceScale() { return this.resistanceScale == null ? 1.0 : this.resistanceScale; }
    }

    /**
     * A single flag, where a null entry counts as enabled.
     */
    public static class DynamicGrowthConfig {
        private Boolean manualTpPurchasesEnabled = true;

        public boolean isManualTpPurchasesEnabled() { return this.manualTpPurchasesEnabled == null ? true : this.manualTpPurchasesEnabled; }
    }

    public static class CombateConfig {
        /** Warn the player when an occupied hand blocks an action. */
        private Boolean avisoMaoOcupada = true;

        /**
         * A null entry reads as true, so the warning stays on unless it is set to false
         * explicitly.
         */
        public boolean isAvisoMaoOcupada() { return this.avisoMaoOcupada == null ? true : this.avisoMaoOcupada; }
    }

    public static class StorageConfig {
        /**
         * This is an enum field, so the only values it can hold are the three constants below, or
         * null.
         */
        private StorageType storageType = StorageType.NBT;
        
            public enum StorageType {
                NBT,
                JSON,
                DATABASE
            }

        /**
         * Unlike the other getters, this one has no fallback. A null storage type is returned as
         * null rather than NBT, so callers that switch on it must handle null.
         */
        public StorageType getStorageType() { return this.storageType; }
    }

    /**
     * Lazy repair: a null section is replaced by a fresh default holder and stored. Every later
     * call returns that same instance, so changes made through it persist.
     */
    public GameplayConfig getGameplay() {
        if (this.gameplay == null) this.gameplay = new GameplayConfig();
        return this.gameplay;
    }

    public RacialSkillsConfig getRacialSkills() {
        if (this.racialSkills == null) this.racialSkills = new RacialSkillsConfig();
        return this.racialSkills;
    }

    public QuestGuidanceConfig getQuestGuidance() {
        if (this.questGuidance == null) this.questGuidance = new QuestGuidanceConfig();
        return this.questGuidance;
    }

    public GravityConfig getGravity() {
        if (this.gravity == null) this.gravity = new GravityConfig();
        return this.gravity;
    }

    public DynamicGrowthConfig getDynamicGrowth() {
        if (this.dynamicGrowth == null) this.dynamicGrowth = new DynamicGrowthConfig();
        return this.dynamicGrowth;
    }

    public CombateConfig getCombate() {
        if (this.combate == null) this.combate = new CombateConfig();
        return this.combate;
    }

    public StorageConfig getStorage() {
        if (this.storage == null) this.storage = new StorageConfig();
        return this.storage;
    }

    /**
     * The combat section comes from another package. The only thing this getter relies on is its
     * no-argument constructor when the field is null.
     */
    public CombatITConfig getChampionsCombatIT() {
        if (this.championsCombatIT == null) this.championsCombatIT = new CombatITConfig();
        return this.championsCombatIT;
    }
}
