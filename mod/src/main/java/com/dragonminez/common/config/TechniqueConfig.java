package com.dragonminez.common.config;

import com.google.gson.annotations.SerializedName;
import java.util.LinkedHashMap;
import java.util.Map;

/** Technique tuning (techniques.json): per ultimate attack id, damage multipliers. */
public class TechniqueConfig {
    @SerializedName("UltimateAttacks")
    private Map<String, UltimateAttack> ultimateAttacks = new LinkedHashMap<>();

    /** The damage multiplier of an ultimate; 1.0 for one the file does not list. */
    public double getUltimateDamageMultiplier(String id) {
        UltimateAttack attack = attack(id);
        return attack == null || attack.damageMultiplier == null || !Double.isFinite(attack.damageMultiplier)
                ? 1.0D : Math.max(0.0D, attack.damageMultiplier);
    }

    /** The extra multiplier of an ultimate against players; 1.0 for one the file does not list. */
    public double getUltimatePvpDamageMultiplier(String id) {
        UltimateAttack attack = attack(id);
        return attack == null || attack.pvpDamageMultiplier == null || !Double.isFinite(attack.pvpDamageMultiplier)
                ? 1.0D : Math.max(0.0D, attack.pvpDamageMultiplier);
    }

    private UltimateAttack attack(String id) {
        return this.ultimateAttacks == null || id == null ? null : this.ultimateAttacks.get(id);
    }

    public static class UltimateAttack {
        private Double damageMultiplier = 1.0;
        private Double pvpDamageMultiplier = 1.0;
    }
}
