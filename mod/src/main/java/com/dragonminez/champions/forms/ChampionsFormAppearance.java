/*
 * Applies the appearance for a zero-based Champions form tier to a FormConfig.FormData. For the
 * three races reported by ChampionsRaces.isNewRace, the work is delegated to
 * ChampionsRaceAppearance at tier + 1. Other races get aura, lightning, scaling and, except human,
 * body colours from per-race seven-entry palettes, followed by ChampionsFormLooks.applyStory at
 * tier + 1. Only tiers that isPolishedTier accepts are touched.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.forms.looks.ChampionsFormLooks;
import com.dragonminez.common.config.FormConfig;

import java.util.Map;

public final class ChampionsFormAppearance {
    private ChampionsFormAppearance() {}

    /**
     * First tier at which a race's form is polished; races missing from the map default to 7,
     * which isPolishedTier never accepts.
     */
    private static final Map<String, Integer> FIRST_NEW = Map.of(
            "human", 2, "namekian", 3, "frostdemon", 5, "majin", 4,
            "bioandroid", 4, "sphinxian", 0, "demon", 0, "grays", 0);

    /**
     * Tiers run 0..6 here; for example namekian tiers 3 to 6 qualify and human tiers 2 to 6
     * qualify.
     */
    public static boolean isPolishedTier(String race, int tier) {
        return tier >= FIRST_NEW.getOrDefault(race, 7) && tier < 7;
    }

    public static void apply(FormConfig.FormData form, String race, int tier) {
        applyLegacy(form, race, tier);
        // New races return here because ChampionsRaceAppearance.apply already ran applyStory for
        // them.
        if (!isPolishedTier(race, tier) || ChampionsRaces.isNewRace(race)) return;
        ChampionsFormLooks.applyStory(form, race, tier + 1);
    }

    private static void applyLegacy(FormConfig.FormData form, String race, int tier) {
        if (!isPolishedTier(race, tier)) return;
        if (ChampionsRaces.isNewRace(race)) {
            ChampionsRaceAppearance.apply(form, race, tier + 1);
            return;
        }
        // Seven colours per race, indexed directly by the zero-based tier; races not listed use
        // the default row.
        String[] aura = switch (race) {
            case "sphinxian" -> new String[]{"#C8B5ED", "#E0B875", "#BF99EA", "#EFBD72", "#D7BBF4", "#BD77D3", "#F4D5B0"};
            case "demon" -> new String[]{"#E99A57", "#DC7255", "#BC5067", "#934378", "#E9A687", "#D55A8B", "#F0AF83"};
            case "grays" -> new String[]{"#CDD7E7", "#B9CADD", "#E6AD91", "#DD816D", "#E0DFEB", "#EB8171", "#F6BC9D"};
            case "namekian" -> new String[]{"#A5CD6D", "#8ED9A5", "#6CCC9E", "#B2E184", "#8DE1CF", "#E4D291", "#B9F0C5"};
            case "frostdemon" -> new String[]{"#CDB9EE", "#B49BCF", "#CCD3F5", "#A18AC9", "#E5CDEA", "#93C8ED", "#E3DDF5"};
            case "majin" -> new String[]{"#ECA8CE", "#DB8DAD", "#D77DB7", "#E994C8", "#F3C1DF", "#DE84A5", "#F6ACCB"};
            case "bioandroid" -> new String[]{"#ADC77B", "#96CE8C", "#D3CE82", "#B4D785", "#A2DABD", "#D3E8AC", "#E2F0A5"};
            default -> new String[]{"#E5D2A1", "#EDC97B", "#F2B877", "#E4BA71", "#D8DFBF", "#EFA576", "#F4D7A0"};
        };
        form.setAuraType("kakarot");
        form.setAuraLayer(0);
        form.setAuraColor(aura[tier]);
        form.setHasLightnings(tier >= 5);
        // Lightning takes the next tier's colour, capped at index 6, and the extra aura takes the
        // colour two tiers back, floored at 0, so tier 1 uses aura[2] and aura[0].
        form.setLightningColor(aura[Math.min(6, tier + 1)]);
        form.setExtraAuraLayer(tier == 6 ? 1 : -1);
        form.setExtraAuraType("kakarot");
        form.setExtraAuraColor(aura[Math.max(0, tier - 2)]);
        form.setExtraFormLayer("");
        form.setExtraFormColor("");
        float[] bulk = {0.95F, 1.0F, 1.07F, 1.12F, 1.01F, 1.1F, 1.14F};
        // Height is 0.9375 for tiers 0 and 1, 0.9555 for tiers 2 to 4 and 0.9725 for tiers 5 and
        // 6, while width and depth both use bulk[tier].
        float height = 0.9375F + (tier >= 5 ? 0.035F : tier >= 2 ? 0.018F : 0.0F);
        form.setModelScaling(new Float[]{bulk[tier], height, bulk[tier]});
        // Human forms stop here and keep their existing body colours.
        if (ChampionsRaces.isNewRace(race) || race.equals("human")) return;
        // Only namekian, frostdemon, majin and bioandroid reach this switch, so the default row
        // serves bioandroid.
        String[] skin = switch (race) {
            case "namekian" -> new String[]{"#71984E", "#82AB51", "#73B16A", "#59925B", "#8FC67D", "#549B76", "#A4D29B"};
            case "frostdemon" -> new String[]{"#DAD5E4", "#CDC2DE", "#EBE8EF", "#D8D1E6", "#E2D8ED", "#B9C9E2", "#EDE9F2"};
            case "majin" -> new String[]{"#EC9EC7", "#C579AE", "#D591B8", "#EA8BBA", "#F3BBDA", "#CE7C9F", "#F6AACC"};
            default -> new String[]{"#8CAA65", "#86B574", "#97BE67", "#B6C984", "#78B19F", "#B1CE99", "#C6DDA8"};
        };
        form.setBodyColor1(skin[tier]);
        // The second body colour comes from the aura palette, not the skin palette.
        form.setBodyColor2(aura[tier]);
        form.setBodyColor3(skin[Math.max(0, tier - 2)]);
        if (race.equals("namekian")) form.setHairColor(skin[tier]);
    }
}
