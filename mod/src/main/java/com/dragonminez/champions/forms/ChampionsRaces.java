/*
 * Holds the race rules for the sphinxian, demon and grays races: the membership test, rounded body
 * type, creation skin replacement, default race configuration and racial stat multipliers.
 * configure writes a fixed set of defaults into a RaceCharacterConfig, taking aura colour and
 * story costs from ChampionsRacialProgression. passive returns the multiplier each race gets on
 * its one boosted stat, read from the racial skills config.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.RaceCharacterConfig;

import java.util.stream.Stream;

public final class ChampionsRaces {
    public static final String DEMON_DEFAULT_SKIN = "#687D90";

    private ChampionsRaces() {}

    public static boolean isNewRace(String race) {
        return "sphinxian".equals(race) || "demon".equals(race) || "grays".equals(race);
    }

    /**
     * Demon uses body type 2 and every other race 3; isRoundedBody is true only for sphinxian with
     * type 3.
     */
    public static int roundedBodyType(String race) {
        return "demon".equals(race) ? 2 : 3;
    }
    public static boolean isRoundedBody(String race, int type) {
        return "sphinxian".equals(race) && type == roundedBodyType(race);
    }

    /**
     * Replaces a few configured colours with race defaults, compared case-insensitively; every
     * other value, and every other race, passes through unchanged.
     */
    public static String creationSkin(String race, String configured) {
        if ("demon".equals(race) && ("#A64E58".equalsIgnoreCase(configured)
                || "#94A6B7".equalsIgnoreCase(configured)))
            return DEMON_DEFAULT_SKIN;
        return "grays".equals(race) && ("#AAAAAD".equalsIgnoreCase(configured)
                || "#94A6B7".equalsIgnoreCase(configured)) ? "#E8E5EF" : configured;
    }

    public static void configure(RaceCharacterConfig raceConfig, String race) {
        raceConfig.setCustomModel(race);
        raceConfig.setIsLayered(true);
        raceConfig.setUseVanillaSkin(false);
        // Grays are the only race here set up without gender.
        raceConfig.setHasGender(!race.equals("grays"));
        raceConfig.setRacialSkill(race);
        raceConfig.setHasSaiyanTail(false);
        // Demon head bones are the DemonHeadStyle.HORNS names followed by "hair"; the other races
        // get an empty array.
        raceConfig.setHeadBones(race.equals("demon")
                ? Stream.concat(DemonHeadStyle.HORNS.stream(), Stream.of("hair")).toArray(String[]::new)
                : new String[0]);
        raceConfig.setDefaultBodyType(1);
        raceConfig.setDefaultHairType(5);
        // Eye type 0 for grays, 1 for sphinxian and 7 for demon or any other race.
        raceConfig.setDefaultEyesType(race.equals("grays") ? 0 : race.equals("sphinxian") ? 1 : 7);
        raceConfig.setDefaultNoseType(0);
        raceConfig.setDefaultMouthType(0);
        String skin = switch (race) {
            case "sphinxian" -> "#9A78BB";
            case "demon" -> DEMON_DEFAULT_SKIN;
            default -> "#E8E5EF";
        };
        raceConfig.setDefaultBodyColor(skin);
        raceConfig.setDefaultBodyColor2(skin);
        raceConfig.setDefaultBodyColor3(skin);
        raceConfig.setDefaultHairColor("#20232D");
        raceConfig.setDefaultEye1Color(race.equals("sphinxian") ? "#E8D575"
                : race.equals("demon") ? "#ECA74B" : "#16171C");
        // Copies eye 1, so it must come after setDefaultEye1Color.
        raceConfig.setDefaultEye2Color(raceConfig.getDefaultEye1Color());
        raceConfig.setDefaultAuraColor(ChampionsRacialProgression.color(race));
        raceConfig.setAuraType("kakarot");
        raceConfig.setFormSkillTpCosts("superforms", ChampionsRacialProgression.storyCosts(null));
        raceConfig.setFormSkillTpCosts("legendaryforms", new Integer[]{-1, -1, -1});
    }

    public static double passive(String race, String stat) {
        // Uses a freshly constructed RacialSkillsConfig, so the result reflects that class's
        // default values.
        return passive(race, stat, new GeneralServerConfig.RacialSkillsConfig());
    }

    public static double passive(String race, String stat, GeneralServerConfig.RacialSkillsConfig config) {
        // Returns 1.0, meaning no boost, when the config is null or racial skills are explicitly
        // disabled; a null switch counts as enabled.
        if (config == null || Boolean.FALSE.equals(config.getEnableRacialSkills())) return 1.0;
        // Each race boosts exactly one stat: sphinxian STM, demon PWR and grays DEF, matched
        // case-insensitively, unless that race's own switch is explicitly FALSE.
        if ("sphinxian".equals(race) && "STM".equalsIgnoreCase(stat)
                && !Boolean.FALSE.equals(config.getSphinxianRacialSkill()))
            return config.getSphinxianStaminaBoost();
        if ("demon".equals(race) && "PWR".equalsIgnoreCase(stat)
                && !Boolean.FALSE.equals(config.getDemonRacialSkill()))
            return config.getDemonKiPowerBoost();
        if ("grays".equals(race) && "DEF".equalsIgnoreCase(stat)
                && !Boolean.FALSE.equals(config.getGraysRacialSkill()))
            return config.getGraysDefenseBoost();
        return 1.0;
    }
}
