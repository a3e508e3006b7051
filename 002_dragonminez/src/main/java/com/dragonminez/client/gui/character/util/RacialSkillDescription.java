/*
 * Builds the description component for a racial skill id and maps a race to that id. create strips
 * an optional racial_ prefix, picks the key base + .desc and fills its arguments from the
 * racial-skills section of the server config, read at call time. Three races go through passive,
 * which adds a .advanced block when their passive is enabled. entryId produces the id create
 * expects, so its result strips back to the same skill name.
 */
package com.dragonminez.client.gui.character.util;

import com.dragonminez.champions.forms.ChampionsRaces;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsData;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Player-facing description of a race's racial skill, filled in from the server config. */
public final class RacialSkillDescription {
    private RacialSkillDescription() {
    }

    public static Component create(String rawSkill) {
        // Null becomes empty, and both "saiyan" and "racial_saiyan" resolve to the same key.
        String skill = rawSkill == null ? "" : rawSkill;
        if (skill.startsWith("racial_")) {
            skill = skill.substring("racial_".length());
        }

        GeneralServerConfig.RacialSkillsConfig config = ConfigManager.getServerConfig().getRacialSkills();
        String base = "skill.dragonminez.racial_" + skill;
        // Human and frost demon values are multipliers, so 1.0 is subtracted before showing them
        // as a gain, and 1.25 becomes 25. The other percentages are already fractions. Unlisted
        // skills, including racial_android from entryId, get a key with no arguments.
        Component passive = switch (skill) {
            case "human" -> Component.m_237110_(base + ".desc",
                    new Object[]{percent(config.getHumanKiRegenBoost() - 1.0D)});
            case "saiyan" -> Component.m_237110_(base + ".desc",
                    new Object[]{percent(config.getSaiyanZenkaiHealthRegen()),
                    percent(config.getSaiyanZenkaiStatBoost()), config.getSaiyanZenkaiCooldownSeconds(),
                    config.getSaiyanZenkaiAmount(), config.getSaiyanZenkaiMinLevel()});
            case "namekian" -> Component.m_237110_(base + ".desc",
                    new Object[]{percent(config.getNamekianAssimilationHealthRegen()),
                    percent(config.getNamekianAssimilationStatBoost()), config.getNamekianAssimilationAmount()});
            case "frostdemon" -> Component.m_237110_(base + ".desc",
                    new Object[]{percent(config.getFrostDemonTPBoost() - 1.0D)});
            case "bioandroid" -> Component.m_237110_(base + ".desc",
                    new Object[]{percent(config.getBioAndroidDrainRatio()), config.getBioAndroidCooldownSeconds()});
            case "majin" -> Component.m_237110_(base + ".desc",
                    new Object[]{percent(config.getMajinAbsorptionHealthRegen()),
                    percent(config.getMajinAbsorptionStatCopy()), config.getMajinAbsorptionAmount()});
            // ChampionsRaces.passive supplies the multiplier for the named race and stat code,
            // which passive then shows as a gain over 1.
            case "sphinxian" -> passive(base, ChampionsRaces.passive("sphinxian", "STM", config), config);
            case "demon" -> passive(base, ChampionsRaces.passive("demon", "PWR", config), config);
            case "grays" -> passive(base, ChampionsRaces.passive("grays", "DEF", config), config);
            default -> Component.m_237115_(base + ".desc");
        };
        return passive;
    }

    /**
     * Returns null when the race has no config or no racial skill. A human whose stats report the
     * android upgrade gets racial_android instead; with null stats the upgrade is not checked.
     */
    public static String entryId(StatsData stats, String raceName) {
        RaceCharacterConfig race = ConfigManager.getRaceCharacter(raceName);
        String id = race == null || race.getRacialSkill() == null ? "" : race.getRacialSkill();
        if (id.isEmpty()) {
            return null;
        }
        if ("human".equals(id) && stats != null && stats.getStatus().isAndroidUpgraded()) {
            return "racial_android";
        }
        return "racial_" + id;
    }

    /** Stat passive line, followed by the advanced passive details when that passive is enabled. */
    private static Component passive(String base, double bonus, GeneralServerConfig.RacialSkillsConfig config) {
        MutableComponent passive = Component.m_237110_(base + ".desc", new Object[]{decimalPercent(bonus - 1.0D)});
        // The skill name is recovered by cutting the fixed prefix that create put on base, so base
        // must come from create.
        String skill = base.substring("skill.dragonminez.racial_".length());
        if (!ChampionsRacialPassives.enabled(skill, config)) {
            return passive;
        }
        // Only the sphinxian, demon and grays cases call this method, so the default branch serves
        // grays.
        Component advanced = switch (skill) {
            case "sphinxian" -> Component.m_237110_(base + ".advanced",
                    new Object[]{decimalPercent(config.getSphinxianInstinctHealthThreshold()),
                    decimalPercent(config.getSphinxianInstinctStaminaRestore()),
                    decimalPercent(config.getSphinxianInstinctRegenBonus()),
                    config.getSphinxianInstinctDurationSeconds(), config.getSphinxianInstinctCooldownSeconds()});
            case "demon" -> Component.m_237110_(base + ".advanced",
                    new Object[]{config.getDemonFervorHits(), config.getDemonFervorWindowSeconds(),
                    decimalPercent(config.getDemonFervorDamageBonus()), config.getDemonFervorDurationSeconds(),
                    config.getDemonFervorCooldownSeconds()});
            default -> Component.m_237110_(base + ".advanced",
                    new Object[]{decimalPercent(config.getGraysResolveHealthThreshold()),
                    decimalPercent(config.getGraysResolveDamageReduction()),
                    config.getGraysResolveDurationSeconds(), config.getGraysResolveCooldownSeconds()});
        };
        return passive.m_130946_("\n\n").m_7220_(advanced);
    }

    /**
     * Rounds to the nearest whole percent: 0.333 gives 33, and 0.125 gives 13 because Math.round
     * rounds halves up.
     */
    private static int percent(double fraction) {
        return (int) Math.round(fraction * 100.0D);
    }

    /** Percentage with up to two decimals and trailing zeros stripped. */
    private static String decimalPercent(double fraction) {
        // Rounds half up at two decimals, and toPlainString keeps stripped whole tens out of
        // exponent form. For example, 0.5 gives 50.00, stripped to 5E+1 and shown as "50", while
        // 0.125 gives "12.5".
        return BigDecimal.valueOf(fraction * 100.0D).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
    }
}
