/*
 * Holds seven-tier appearance tables for the sphinxian, demon and grays races and writes the
 * chosen tier onto a FormConfig.FormData. apply looks the tier up through get, which reads
 * TABLE_LOOKS (the LOOKS table passed through ChampionsFormLooks.raceLooks), then sets model,
 * colours, aura, lightning, tint and scaling before handing off to ChampionsFormLooks.applyStory.
 * model and hasDetails share one rule for which custom models this class may replace. The same
 * class also builds the per-tier stage bone names gathered into DETAIL_BONES.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.forms.looks.ChampionsFormLooks;
import com.dragonminez.common.config.FormConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public final class ChampionsRaceAppearance {
    private ChampionsRaceAppearance() {}

    /**
     * One tier's look: four colour strings (hex form in the tables) plus width, height and depth
     * scale factors and a horn height.
     */
    public record Look(String skin, String accent, String aura, String eyes,
                       float width, float height, float depth, float hornHeight) {}

    private static Look look(String skin, String accent, String aura, String eyes,
                             float width, float height, float depth, float horn) {
        return new Look(skin, accent, aura, eyes, width, height, depth, horn);
    }

    /**
     * Each race maps to exactly seven rows, and row index is tier minus one, so row 0 is tier 1
     * and row 6 is tier 7.
     */
    private static final Map<String, List<Look>> LOOKS = Map.of(
            "sphinxian", List.of(
                    look("#A38ABC", "#D5AD65", "#B6A1DC", "#E9CB79", 0.940F, 0.950F, 0.940F, 1.0F),
                    look("#9475B0", "#E3BB72", "#D9B879", "#FFE1A0", 0.970F, 0.970F, 0.950F, 1.0F),
                    look("#79559B", "#E5B15F", "#B47ADE", "#FFD683", 1.010F, 0.980F, 0.990F, 1.0F),
                    look("#654080", "#F2C374", "#D5A6F0", "#FFEBC0", 1.040F, 1.000F, 1.010F, 1.0F),
                    look("#B09ACD", "#EEE0AE", "#DAD0EF", "#FFF1C8", 0.970F, 1.010F, 0.950F, 1.0F),
                    look("#49305F", "#E6B863", "#9B5CC8", "#FFE9A3", 1.060F, 1.020F, 1.030F, 1.0F),
                    look("#DDD0E7", "#BB9153", "#EAD6AA", "#FFF4D9", 1.010F, 1.030F, 0.980F, 1.0F)),
            "demon", List.of(
                    look("#748196", "#D18A57", "#D79567", "#F5BA72", 0.960F, 0.950F, 0.960F, 1.040F),
                    look("#67728B", "#DB824D", "#D77555", "#FFC07A", 0.990F, 0.970F, 0.980F, 1.100F),
                    look("#54566E", "#E58E58", "#BA5272", "#FFD197", 1.050F, 0.980F, 1.020F, 1.180F),
                    look("#3E3F58", "#ECAF6F", "#934DAB", "#FFDEA5", 1.100F, 1.010F, 1.060F, 1.260F),
                    look("#8B91AA", "#E5CCA0", "#C5A8DC", "#FFF0CC", 1.020F, 1.010F, 0.990F, 1.210F),
                    look("#352E49", "#ED9766", "#C56690", "#FFE9BA", 1.120F, 1.040F, 1.080F, 1.340F),
                    look("#5A456D", "#F2D397", "#DF9A78", "#FFF3D8", 1.080F, 1.060F, 1.040F, 1.380F)),
            "grays", List.of(
                    look("#DDDDE5", "#969DB3", "#BAC9E0", "", 0.970F, 0.950F, 0.970F, 1.0F),
                    look("#CACBD6", "#858EA6", "#95ADCE", "", 1.020F, 0.960F, 1.000F, 1.0F),
                    look("#D3C4C9", "#AC7679", "#E19D8C", "", 1.120F, 0.980F, 1.080F, 1.0F),
                    look("#B7AAB7", "#BD7674", "#D36E63", "", 1.180F, 1.010F, 1.120F, 1.0F),
                    look("#ECEAF0", "#ACB8D2", "#CBD6E9", "", 1.050F, 1.010F, 1.020F, 1.0F),
                    look("#C9B2BD", "#CF817A", "#E67568", "", 1.220F, 1.030F, 1.150F, 1.0F),
                    look("#EFE2E7", "#DDA599", "#FFD0B3", "", 1.160F, 1.050F, 1.100F, 1.0F)));
    private static final Map<String, List<Look>> TABLE_LOOKS = ChampionsFormLooks.raceLooks(LOOKS);

    /**
     * Returns null for an unknown race or a tier outside 1..size; for example get("demon", 3)
     * returns row index 2 of the demon list.
     */
    public static Look get(String race, int tier) {
        List<Look> looks = TABLE_LOOKS.get(race);
        return looks == null || tier < 1 || tier > looks.size() ? null : looks.get(tier - 1);
    }

    /**
     * Does nothing when get finds no look for this race and tier.
     */
    public static void apply(FormConfig.FormData form, String race, int tier) {
        Look chosen = get(race, tier);
        if (chosen == null) return;
        // A custom model is replaced only when it is empty, the bare race name or the race's
        // tier-4 model, so a model set by other code stays; getCustomModel must not return null
        // here.
        String previousModel = form.getCustomModel();
        if (previousModel.isEmpty() || previousModel.equals(race)
                || previousModel.equals(model(race, 4))) {
            form.setCustomModel(model(race, tier));
        }
        form.setKeepBaseFormHeadBones(true);
        form.setBodyColor1(chosen.skin());
        form.setBodyColor2(chosen.skin());
        form.setBodyColor3(chosen.skin());
        form.setEye1Color(chosen.eyes());
        form.setEye2Color(chosen.eyes());
        form.setAuraColor(chosen.aura());
        form.setAuraType("kakarot");
        form.setAuraLayer(0);
        // The extra aura layer is 1 from tier 6 upward and -1 below that.
        form.setExtraAuraLayer(tier >= 6 ? 1 : -1);
        form.setExtraAuraType("kakarot");
        form.setExtraAuraColor(chosen.accent());
        // Lightning is on from tier 6 for every race, and also at tier 4 for every race except
        // sphinxian.
        form.setHasLightnings(tier >= 6 || (tier == 4 && !"sphinxian".equals(race)));
        form.setLightningColor(chosen.accent());
        form.setTintColor(chosen.aura());
        // Tier 5 is fixed at 0.025; otherwise 0.035 + 0.005 × tier, so tier 1 gives 0.04, tier 4
        // gives 0.055 and tier 7 gives 0.07.
        form.setTintIntensity(tier == 5 ? 0.025 : 0.035 + tier * 0.005);
        form.setExtraFormLayer("");
        form.setExtraFormColor("");
        form.setModelScaling(new Float[]{chosen.width(), chosen.height(), chosen.depth()});
        // Runs last, after every field above is written, so nothing this method sets can overwrite
        // what applyStory sets.
        ChampionsFormLooks.applyStory(form, race, tier);
    }

    /**
     * True when the form's tier has a look and its model is one apply would accept (unset, the
     * race name or the tier-4 model); race must be non-null.
     */
    public static boolean hasDetails(String race, FormConfig.FormData form) {
        return form != null && get(race, form.getChampionsTier()) != null
                && (!form.hasCustomModel() || race.equals(form.getCustomModel())
                || model(race, 4).equals(form.getCustomModel()));
    }

    /**
     * Tiers 3, 4, 6 and 7 select a power model for grays and demon, so ("grays", 4) gives
     * "grays_power" and ("demon", 5) gives "demon"; sphinxian and any other race always get their
     * own name back.
     */
    public static String model(String race, int tier) {
        boolean power = tier >= 3 && tier <= 7 && tier != 5;
        return power && "grays".equals(race) ? "grays_power"
                : power && "demon".equals(race) ? "demon_power" : race;
    }

    /**
     * Returns an empty list for tiers outside 1..7.
     */
    public static List<String> stageDetails(int tier) {
        return tier >= 1 && tier <= 7 ? STAGE_DETAILS.get(tier - 1) : List.of();
    }

    /**
     * Builds twelve names per tier, two materials times six body parts, such as
     * "champions_stage_2_mark_left_leg".
     */
    private static List<String> buildStageDetails(int tier) {
        ArrayList<String> names = new ArrayList<>();
        for (String material : List.of("shell", "mark"))
            for (String part : List.of("head", "body", "left_arm", "right_arm", "left_leg", "right_leg"))
                names.add("champions_stage_" + tier + "_" + material + "_" + part);
        return List.copyOf(names);
    }

    /**
     * Must be initialised before the static block below, which reads it through stageDetails;
     * static initialisers run in textual order.
     */
    private static final List<List<String>> STAGE_DETAILS = IntStream.rangeClosed(1, 7)
            .mapToObj(ChampionsRaceAppearance::buildStageDetails).toList();
    public static final List<String> DETAIL_BONES;

    static {
        // Three shared bones plus 7 × 12 stage bones, 87 names in all.
        ArrayList<String> names = new ArrayList<>(List.of(
                "champions_form_brow", "champions_form_left_arm", "champions_form_right_arm"));
        for (int tier = 1; tier <= 7; tier++) names.addAll(stageDetails(tier));
        DETAIL_BONES = List.copyOf(names);
    }
}
