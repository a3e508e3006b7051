/*
 * Maps each character class name of a race to its ClassStats. A ClassStats bundles starting stats,
 * per-stat scaling, passive values, TP multipliers and the regeneration base and scaling numbers.
 * Every class lookup goes through getClasses, which recreates the map if it is null, so no lookup
 * meets a null map. The nested numeric getters return their defaults on null. The getters for the
 * base stats, scaling and passive objects return them as stored.
 */
package com.dragonminez.common.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Stats of one race by character class (races/<race>/stats.json). */
public class RaceStatsConfig {
    /**
     * LinkedHashMap keeps insertion order, and getAllClasses exposes that order.
     */
    private Map<String, ClassStats> classes = new LinkedHashMap<>();

    /**
     * Replaces a null map with an empty one and stores it, so later calls return that same map.
     */
    public Map<String, ClassStats> getClasses() {
        if (this.classes == null) this.classes = new LinkedHashMap<>();
        return this.classes;
    }

    /** The class names this race offers. */
    public Set<String> getAllClasses() {
        // keySet is a live view backed by the map, so removing a name from it also removes that
        // class.
        return getClasses().keySet();
    }

    /** The stats of a class, or null for a class the race does not offer. */
    public ClassStats getClassStats(String characterClass) {
        // A null class name returns null without touching the map, and an unknown name also gives
        // null; callers must check for null before reading the stats.
        return characterClass == null ? null : getClasses().get(characterClass);
    }

    public static class ClassStats {
        private BaseStats baseStats = new BaseStats();
        private StatScaling statScaling = new StatScaling();
        private PassiveConfig passive = new PassiveConfig();
        /**
         * Both TP multipliers read as 1.0 when null, which means no change.
         */
        private Double tpGainMultiplier = 1.0;
        private Double tpCostMultiplier = 1.0;
        /** Health, energy and stamina regenerated every 5 seconds: a base plus a share of a stat. */
        private Double baseHp5 = 1.0;
        /**
         * Each regeneration scaling factor defaults to 0.05, both in its initializer and in its
         * getter.
         */
        private Double hp5VitScaling = 0.05;
        private Double baseEp5 = 2.0;
        private Double ep5EneScaling = 0.05;
        private Double baseSp5 = 2.0;
        private Double sp5StmScaling = 0.05;

        /**
         * The base stats, scaling and passive objects are returned as stored, with no null
         * replacement.
         */
        public BaseStats getBaseStats() { return this.baseStats; }

        public StatScaling getStatScaling() { return this.statScaling; }

        public void setStatScaling(StatScaling statScaling) { this.statScaling = statScaling; }

        public PassiveConfig getPassive() { return this.passive; }

        public Double getTpGainMultiplier() { return this.tpGainMultiplier == null ? 1.0 : this.tpGainMultiplier; }

        public Double getTpCostMultiplier() { return this.tpCostMultiplier == null ? 1.0 : this.tpCostMultiplier; }

        /**
         * Returns a primitive double; the null test stands in for the initializer's 1.0 and
         * prevents an unboxing exception.
         */
        public double getBaseHp5() { return this.baseHp5 == null ? 1.0 : this.baseHp5; }

        public double getHp5VitScaling() { return this.hp5VitScaling == null ? 0.05 : this.hp5VitScaling; }

        /**
         * A null reads as 2.0, the same value as the initializer.
         */
        public double getBaseSp5() { return this.baseSp5 == null ? 2.0 : this.baseSp5; }

        public double getSp5StmScaling() { return this.sp5StmScaling == null ? 0.05 : this.sp5StmScaling; }

        public void setBaseHp5(Double baseHp5) { this.baseHp5 = baseHp5; }

        public void setHp5VitScaling(Double hp5VitScaling) { this.hp5VitScaling = hp5VitScaling; }

        public void setBaseEp5(Double baseEp5) { this.baseEp5 = baseEp5; }

        public void setEp5EneScaling(Double ep5EneScaling) { this.ep5EneScaling = ep5EneScaling; }

        public void setBaseSp5(Double baseSp5) { this.baseSp5 = baseSp5; }

        public void setSp5StmScaling(Double sp5StmScaling) { this.sp5StmScaling = sp5StmScaling; }
    }

    /** Starting stats of a new character. */
    public static class BaseStats {
        /**
         * All six starting stats default to 5, and each getter reads a null as 5.
         */
        private Integer strength = 5;
        private Integer strikePower = 5;
        private Integer resistance = 5;
        private Integer vitality = 5;
        private Integer kiPower = 5;
        private Integer energy = 5;

        public Integer getStrength() { return this.strength == null ? 5 : this.strength; }

        public Integer getStrikePower() { return this.strikePower == null ? 5 : this.strikePower; }

        public Integer getResistance() { return this.resistance == null ? 5 : this.resistance; }

        public Integer getVitality() { return this.vitality == null ? 5 : this.vitality; }

        public Integer getKiPower() { return this.kiPower == null ? 5 : this.kiPower; }

        public Integer getEnergy() { return this.energy == null ? 5 : this.energy; }
    }

    /** What one point of each stat is worth. */
    public static class StatScaling {
        /**
         * Each scaling factor starts at 1.0; the setters accept null.
         */
        private Double strengthScaling = 1.0;
        private Double strikePowerScaling = 1.0;
        private Double staminaScaling = 1.0;
        private Double defenseScaling = 1.0;
        private Double vitalityScaling = 1.0;
        private Double kiPowerScaling = 1.0;
        private Double energyScaling = 1.0;

        public void setStrengthScaling(Double strengthScaling) { this.strengthScaling = strengthScaling; }

        public void setStrikePowerScaling(Double strikePowerScaling) { this.strikePowerScaling = strikePowerScaling; }

        public void setStaminaScaling(Double staminaScaling) { this.staminaScaling = staminaScaling; }

        public void setDefenseScaling(Double defenseScaling) { this.defenseScaling = defenseScaling; }

        public void setVitalityScaling(Double vitalityScaling) { this.vitalityScaling = vitalityScaling; }

        public void setKiPowerScaling(Double kiPowerScaling) { this.kiPowerScaling = kiPowerScaling; }

        public void setEnergyScaling(Double energyScaling) { this.energyScaling = energyScaling; }
    }

    /** Passive values of the class, by name. */
    public static class PassiveConfig {
        /**
         * Unlike the class map, this map is not recreated when null; getValues returns whatever
         * the field holds.
         */
        private Map<String, Double> values = new LinkedHashMap<>();

        public Map<String, Double> getValues() { return this.values; }

        /**
         * Replaces the whole map instead of merging into it.
         */
        public void setValues(Map<String, Double> values) { this.values = values; }
    }
}
