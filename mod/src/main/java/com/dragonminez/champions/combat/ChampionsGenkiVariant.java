/*
 * Decides whether a character qualifies for the variant. The character must be of race "saiyan" in
 * any letter case, have no active form or stack form, and have unlocked, in some form group
 * configured for its race, at least one form whose hair type is "ssj".
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Map;

public final class ChampionsGenkiVariant {
    private ChampionsGenkiVariant() {}

    public static boolean eligible(StatsData stats) {
        if (stats == null) return false;
        var character = stats.getCharacter();
        if (!"saiyan".equalsIgnoreCase(character.getRaceName()) || character.hasActiveForm()
                || character.hasActiveStackForm()) return false;
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(character.getRaceName());
        // With no config for the race, or no stats, the answer is false.
        if (groups == null) return false;
        return groups.keySet().stream().anyMatch(group -> TransformationsHelper
                .getUnlockedForms(stats, character.getRaceName(), group).stream()
                .anyMatch(form -> "ssj".equalsIgnoreCase(form.getHairType())));
    }
}
