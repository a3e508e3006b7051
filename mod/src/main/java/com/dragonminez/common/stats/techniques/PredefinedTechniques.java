/*
 * Fills two public, mutable maps once, when the class is first loaded: REGISTRY with six built-in
 * ki techniques plus one per champions ultimate definition, and STRIKE_REGISTRY with three
 * strikes. The ki helper builds each ki entry by setting every field, working out the derived
 * values last and storing the object under its id. Both maps keep insertion order, and a later put
 * under an existing id replaces the earlier technique.
 */
package com.dragonminez.common.stats.techniques;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The techniques every server knows, by id: ki techniques in {@link #REGISTRY} and strikes in
 * {@link #STRIKE_REGISTRY}. Other parts of the mod add their own techniques to these maps as
 * they load.
 */
public final class PredefinedTechniques {
    public static final Map<String, KiAttackData> REGISTRY = new LinkedHashMap<>();
    public static final Map<String, StrikeAttackData> STRIKE_REGISTRY = new LinkedHashMap<>();
    /**
     * An unmodifiable list of the same three ids that the static block puts in STRIKE_REGISTRY.
     */
    public static final List<String> STRIKE_IDS = List.of("heavy_punch", "rush_combo", "sweep_kick");

    static {
        ki("ki_blast", KiAttackData.KiType.SMALL_BALL, 1.0F, 0, 20, 0.6F, 1.2F, 0xFFFFFF, 0x66CCFF, "ki.small_ball");
        ki("ki_barrage", KiAttackData.KiType.BARRAGE, 0.4F, 0, 60, 0.4F, 1.4F, 0xFFFFAA, 0xFFCC33, "ki.barrage");
        ki("energy_sphere", KiAttackData.KiType.MEDIUM_BALL, 1.8F, 20, 100, 1.0F, 1.0F, 0xFFFFFF, 0xFF9933, "ki.medium_ball");
        ki("energy_beam", KiAttackData.KiType.LASER, 1.6F, 10, 100, 0.5F, 2.0F, 0xFFFFFF, 0xFFEE55, "ki.laser");
        // WAVE has a type factor of 2.0, so the cast time is ceil(40 * 2.0 * 1.5) = 120 ticks and
        // the cost is 2.5 * 2.0 * 10 * 1.5 = 75.
        ki("energy_wave", KiAttackData.KiType.WAVE, 2.5F, 40, 200, 1.5F, 1.0F, 0xFFFFFF, 0x3399FF, "ki.wave");
        // Size 3.0 is clamped to 2.0 for the cast time (80 * 3.0 * 2.0 = 480 ticks) but not for
        // the cost (4.0 * 3.0 * 10 * 3.0 = 360).
        ki("giant_sphere", KiAttackData.KiType.GIANT_BALL, 4.0F, 80, 400, 3.0F, 0.6F, 0xFFFFFF, 0xFF3300, "ki.large_ball");
        STRIKE_REGISTRY.put("heavy_punch", new StrikeAttackData("heavy_punch", "technique.dragonminez.heavy_punch", 60));
        STRIKE_REGISTRY.put("rush_combo", new StrikeAttackData("rush_combo", "technique.dragonminez.rush_combo", 120));
        STRIKE_REGISTRY.put("sweep_kick", new StrikeAttackData("sweep_kick", "technique.dragonminez.sweep_kick", 80));
        // The champions ultimates: their cinematic and damage come from their definitions and from
        // techniques.json's UltimateAttacks, so the technique itself carries neutral values.
        for (ChampionsUltimateDefinition ultimate : ChampionsUltimateAttacks.definitions()) {
            // With a cast time of 0, each ultimate is an instant cast with no cooldown, and its
            // cost works out to 1.0 * 2.0 * 10 * 1.0 = 20.
            ki(ultimate.id(), KiAttackData.KiType.WAVE, 1.0F, 0, 0, 1.0F, 1.0F, 0xFFFFFF, 0x66CCFF, "ki.wave");
        }
    }

    private PredefinedTechniques() {
    }

    private static void ki(String id, KiAttackData.KiType type, float damage, int castTime, int cooldown,
            float size, float speed, int interior, int exterior, String animation) {
        KiAttackData data = new KiAttackData();
        data.setId(id);
        data.setName("technique.dragonminez." + id);
        data.setAuthor("DragonMineZ");
        data.setKiType(type);
        data.setUtility(KiAttackData.Utility.DAMAGE);
        data.setDamageMultiplier(damage);
        data.setCastTime(castTime);
        data.setCooldown(cooldown);
        data.setSize(size);
        data.setSpeed(speed);
        data.setColorInterior(interior);
        data.setColorExterior(exterior);
        data.setAnimation(animation);
        data.getAllowedRaces().add("ALL");
        // This has to come after the setters, since it reads the type, size, cast time, cooldown
        // and damage multiplier.
        data.calculateDerivedValues();
        REGISTRY.put(id, data);
    }
}
