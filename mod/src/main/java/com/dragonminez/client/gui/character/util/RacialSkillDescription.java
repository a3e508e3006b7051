/*
 * Builds a skill's description component from configured numbers and maps a race to its racial
 * skill entry id. create strips an optional racial_ prefix, forms the key
 * skill.dragonminez.racial_<skill>.desc and fills its arguments from the racial skills config.
 * Sphinxian, demon and grays go through championsPassiveDescription, which can append an advanced
 * section. percent yields whole-number percentages, while decimalPercent yields text with up to
 * two decimals.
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

public final class RacialSkillDescription {
    private RacialSkillDescription() {
    }

    public static Component create(String rawSkill) {
        // A null skill is treated as empty, so it reaches the default case instead of throwing.
        String skill = rawSkill == null ? "" : rawSkill;
        if (skill.startsWith("racial_")) {
            skill = skill.substring("racial_".length());
        }

        // The config is read on every call, so the text reflects the values currently in it.
        GeneralServerConfig.RacialSkillsConfig config = ConfigManager.getServerConfig().getRacialSkills();
        String key = "skill.dragonminez.racial_" + skill + ".desc";
        return switch (skill) {
            case "saiyan" -> Component.m_237110_(key, new Object[]{
                    percent(config.getSaiyanZenkaiHealthRegen()),
                    percent(config.getSaiyanZenkaiStatBoost()),
                    config.getSaiyanZenkaiCooldownSeconds(),
                    config.getSaiyanZenkaiAmount(),
                    config.getSaiyanZenkaiMinLevel()
            });
            case "namekian" -> Component.m_237110_(key, new Object[]{
                    percent(config.getNamekianAssimilationHealthRegen()),
                    percent(config.getNamekianAssimilationStatBoost()),
                    config.getNamekianAssimilationAmount()
            });
            // These settings are multipliers, so 1.0 is subtracted first: a boost of 1.25 shows as
            // 25.
            case "human" -> Component.m_237110_(key, new Object[]{percent(config.getHumanKiRegenBoost() - 1.0D)});
            case "frostdemon" -> Component.m_237110_(key, new Object[]{percent(config.getFrostDemonTPBoost() - 1.0D)});
            case "bioandroid" -> Component.m_237110_(key, new Object[]{
                    percent(config.getBioAndroidDrainRatio()),
                    config.getBioAndroidCooldownSeconds()
            });
            case "majin" -> Component.m_237110_(key, new Object[]{
                    percent(config.getMajinAbsorptionHealthRegen()),
                    percent(config.getMajinAbsorptionStatCopy()),
                    config.getMajinAbsorptionAmount()
            });
            // Each of these three skills has its own advanced key, and championsPassiveDescription
            // builds both its base line and its optional details.
            case "sphinxian", "demon", "grays" -> {
                String advancedKey = switch (skill) {
                    case "sphinxian" -> "skill.dragonminez.racial_sphinxian.advanced";
                    case "demon" -> "skill.dragonminez.racial_demon.advanced";
                    default -> "skill.dragonminez.racial_grays.advanced";
                };
                yield championsPassiveDescription(skill, key, advancedKey, config);
            }
            // Any other skill gets its description key with no arguments.
            default -> Component.m_237115_(key);
        };
    }

    public static String entryId(StatsData data, String race) {
        RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
        String skill = character != null && character.getRacialSkill() != null ? character.getRacialSkill() : "";
        if (skill.isEmpty()) {
            return null;
        }
        // A human whose status reports isAndroidUpgraded maps to racial_android instead of
        // racial_human; a missing race config or racial skill gives null.
        return "human".equals(skill) && data != null && data.getStatus().isAndroidUpgraded() ? "racial_android" : "racial_" + skill;
    }

    private static Component championsPassiveDescription(String skill, String baseKey, String advancedKey,
                                                         GeneralServerConfig.RacialSkillsConfig config) {
        // Each skill reads one stat code for its passive multiplier (sphinxian STM, demon PWR,
        // grays DEF), and the multiplier minus 1.0 is the bonus shown.
        double passiveBonus = ChampionsRaces.passive(skill, switch (skill) {
            case "sphinxian" -> "STM";
            case "demon" -> "PWR";
            default -> "DEF";
        }, config) - 1.0D;
        MutableComponent base = Component.m_237110_(baseKey, new Object[]{decimalPercent(passiveBonus)});
        // When the passive is not enabled, only the base line is returned, without the advanced
        // details.
        if (!ChampionsRacialPassives.enabled(skill, config)) {
            return base;
        }
        Component details = switch (skill) {
            case "sphinxian" -> Component.m_237110_(advancedKey, new Object[]{
                    decimalPercent(config.getSphinxianInstinctHealthThreshold()),
                    decimalPercent(config.getSphinxianInstinctStaminaRestore()),
                    decimalPercent(config.getSphinxianInstinctRegenBonus()),
                    config.getSphinxianInstinctDurationSeconds(),
                    config.getSphinxianInstinctCooldownSeconds()
            });
            case "demon" -> Component.m_237110_(advancedKey, new Object[]{
                    config.getDemonFervorHits(),
                    config.getDemonFervorWindowSeconds(),
                    decimalPercent(config.getDemonFervorDamageBonus()),
                    config.getDemonFervorDurationSeconds(),
                    config.getDemonFervorCooldownSeconds()
            });
            default -> Component.m_237110_(advancedKey, new Object[]{
                    decimalPercent(config.getGraysResolveHealthThreshold()),
                    decimalPercent(config.getGraysResolveDamageReduction()),
                    config.getGraysResolveDurationSeconds(),
                    config.getGraysResolveCooldownSeconds()
            });
        };
        // The advanced details follow the base text after a blank line.
        return base.m_130946_("\n\n").m_7220_(details);
    }

    private static int percent(double value) {
        // Rounds to the nearest whole percent: 0.125 gives 12.5, which rounds to 13.
        return (int) Math.round(value * 100.0D);
    }

    private static String decimalPercent(double value) {
        // With two decimals, HALF_UP and trailing zeros stripped, 0.1 gives 10 and 0.125 gives
        // 12.5; toPlainString keeps 10 from printing as 1E+1.
        return BigDecimal.valueOf(value * 100.0D)
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }
}
