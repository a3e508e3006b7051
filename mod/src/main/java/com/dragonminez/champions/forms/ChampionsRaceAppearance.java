/*
 * Supplies per-race, per-tier looks for Champions forms and writes them into a
 * FormConfig.FormData. A table of seven looks per race passes through
 * ChampionsFormLooks.raceLooks. Tier 8 resolves to a reward look built from the race's saga reward
 * form, with gaps filled from tier 7. apply copies a look's colours, aura, lightning, tint and
 * scaling into the form and picks a model name. stageDetails and DETAIL_BONES list the decorative
 * bone names of the stages.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.forms.looks.ChampionsFormLooks;
import com.dragonminez.common.config.FormConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public final class ChampionsRaceAppearance {

    private ChampionsRaceAppearance() {
    }

    /**
     * Colours are hex strings, and width, height and depth become the form's model scaling.
     */
    public record Look(String skin, String accent, String aura, String eyes,
                       float width, float height, float depth, float hornHeight) {
    }

    private static Look look(String skin, String accent, String aura, String eyes,
                             float width, float height, float depth, float horn) {
        return new Look(skin, accent, aura, eyes, width, height, depth, horn);
    }

    /**
     * Each race has seven looks, indexed by tier minus one, and every grays entry leaves the eye
     * colour empty.
     */
    private static final Map<String, List<Look>> LOOKS = Map.of(
            "sphinxian", List.of(
                    look("#A38ABC", "#D5AD65", "#B6A1DC", "#E9CB79", 0.94F, 0.95F, 0.94F, 1.00F),
                    look("#9475B0", "#E3BB72", "#D9B879", "#FFE1A0", 0.97F, 0.97F, 0.95F, 1.00F),
                    look("#79559B", "#E5B15F", "#B47ADE", "#FFD683", 1.01F, 0.98F, 0.99F, 1.00F),
                    look("#654080", "#F2C374", "#D5A6F0", "#FFEBC0", 1.04F, 1.00F, 1.01F, 1.00F),
                    look("#B09ACD", "#EEE0AE", "#DAD0EF", "#FFF1C8", 0.97F, 1.01F, 0.95F, 1.00F),
                    look("#49305F", "#E6B863", "#9B5CC8", "#FFE9A3", 1.06F, 1.02F, 1.03F, 1.00F),
                    look("#DDD0E7", "#BB9153", "#EAD6AA", "#FFF4D9", 1.01F, 1.03F, 0.98F, 1.00F)),
            "demon", List.of(
                    look("#748196", "#D18A57", "#D79567", "#F5BA72", 0.96F, 0.95F, 0.96F, 1.04F),
                    look("#67728B", "#DB824D", "#D77555", "#FFC07A", 0.99F, 0.97F, 0.98F, 1.10F),
                    look("#54566E", "#E58E58", "#BA5272", "#FFD197", 1.05F, 0.98F, 1.02F, 1.18F),
                    look("#3E3F58", "#ECAF6F", "#934DAB", "#FFDEA5", 1.10F, 1.01F, 1.06F, 1.26F),
                    look("#8B91AA", "#E5CCA0", "#C5A8DC", "#FFF0CC", 1.02F, 1.01F, 0.99F, 1.21F),
                    look("#352E49", "#ED9766", "#C56690", "#FFE9BA", 1.12F, 1.04F, 1.08F, 1.34F),
                    look("#5A456D", "#F2D397", "#DF9A78", "#FFF3D8", 1.08F, 1.06F, 1.04F, 1.38F)),
            "grays", List.of(
                    look("#DDDDE5", "#969DB3", "#BAC9E0", "", 0.97F, 0.95F, 0.97F, 1.00F),
                    look("#CACBD6", "#858EA6", "#95ADCE", "", 1.02F, 0.96F, 1.00F, 1.00F),
                    look("#D3C4C9", "#AC7679", "#E19D8C", "", 1.12F, 0.98F, 1.08F, 1.00F),
                    look("#B7AAB7", "#BD7674", "#D36E63", "", 1.18F, 1.01F, 1.12F, 1.00F),
                    look("#ECEAF0", "#ACB8D2", "#CBD6E9", "", 1.05F, 1.01F, 1.02F, 1.00F),
                    look("#C9B2BD", "#CF817A", "#E67568", "", 1.22F, 1.03F, 1.15F, 1.00F),
                    look("#EFE2E7", "#DDA599", "#FFD0B3", "", 1.16F, 1.05F, 1.10F, 1.00F)));

    /** Tabela compacta acima, passada por ChampionsFormLooks. */
    private static final Map<String, List<Look>> TABLE_LOOKS =
            com.dragonminez.champions.forms.looks.ChampionsFormLooks.raceLooks(LOOKS);

    /** Retorna o look da etapa indicada; a etapa 8 usa o look de recompensa da raça. */
    public static Look get(String race, int tier) {
        // Tier 8 is answered only for races in the table and is null when no reward look was
        // built. Tiers 1 to the list size map to index tier-1, so tier 3 gives the third entry,
        // while tier 0 or an unknown race gives null.
        List<Look> looks = TABLE_LOOKS.get(race);
        if (looks != null && tier == 8) {
            return REWARD_LOOKS.get(race);
        }
        return looks != null && tier >= 1 && tier <= looks.size() ? looks.get(tier - 1) : null;
    }

    /**
     * Looks de recompensa por raça; pele, olhos e chifre não definidos na entrada
     * vêm da sétima etapa.
     */
    private static final Map<String, Look> REWARD_LOOKS = rewardLooks();

    private static Map<String, Look> rewardLooks() {
        HashMap<String, Look> out = new HashMap<>();
        TABLE_LOOKS.forEach((race, looks) -> {
            // Only the first matching reward form is used, and races without one, or with fewer
            // than seven looks, get no reward look.
            ChampionsSagaRewardForms.Form definition = ChampionsSagaRewardForms.FORMS.stream()
                    .filter(f -> f.race().equals(race)).findFirst().orElse(null);
            if (definition == null || looks.size() < 7) return;
            var e = com.dragonminez.champions.forms.looks.ChampionsFormLooks
                    .reward(race, definition.group(), definition.name());
            if (e == null) return;
            // Index 6 is the tier 7 look. An empty skin or eye colour, or a horn height of zero or
            // less, falls back to it, while accent, aura and scaling come from the entry.
            Look old = looks.get(6);
            out.put(race, new Look(e.skin().isEmpty() ? old.skin() : e.skin(), e.accent(),
                    e.aura(), e.eyes().isEmpty() ? old.eyes() : e.eyes(), e.width(),
                    e.height(), e.depth(), e.hornHeight() > 0f ? e.hornHeight() : old.hornHeight()));
        });
        return Map.copyOf(out);
    }

    /** Aplica a identidade visual da etapa ao FormData. */
    public static void apply(FormConfig.FormData form, String race, int tier) {
        Look p = get(race, tier);
        if (p == null) {
            return;
        }

        String previousModel = form.getCustomModel();
        // Only an empty model or one this class produces, the race or its tier 4 model, is
        // replaced, so a form with another custom model keeps it.
        if (previousModel.isEmpty() || previousModel.equals(race)
                || previousModel.equals(model(race, 4))) {
            form.setCustomModel(model(race, tier));
        }
        form.setKeepBaseFormHeadBones(true);
        form.setBodyColor1(p.skin());
        form.setBodyColor2(p.skin());
        form.setBodyColor3(p.skin());
        form.setEye1Color(p.eyes());
        form.setEye2Color(p.eyes());

        form.setAuraColor(p.aura());
        form.setAuraType("kakarot");
        form.setAuraLayer(0);
        form.setExtraAuraLayer(tier >= 6 ? 1 : -1);
        form.setExtraAuraType("kakarot");
        form.setExtraAuraColor(p.accent());
        // Lightning shows from tier 6 up, and at tier 4 for every race but sphinxian.
        form.setHasLightnings(tier >= 6 || tier == 4 && !"sphinxian".equals(race));
        form.setLightningColor(p.accent());
        form.setTintColor(p.aura());
        // Tint rises 0.005 per tier, from 0.040 at tier 1 to 0.070 at tier 7 and 0.075 at tier 8,
        // except tier 5, which drops to 0.025.
        form.setTintIntensity(tier == 5 ? 0.025 : 0.035 + tier * 0.005);
        form.setExtraFormLayer("");
        form.setExtraFormColor("");
        form.setModelScaling(new Float[]{p.width(), p.height(), p.depth()});
        // It is called after every field above is set, so those assignments cannot overwrite what
        // it changes.
        ChampionsFormLooks.applyStory(form, race, tier);
    }

    public static boolean hasDetails(String race, FormConfig.FormData form) {
        // Mirrors the model condition in apply: the stored tier must resolve to a look, and the
        // model must be unset or one apply would overwrite.
        return form != null && get(race, form.getChampionsTier()) != null
                && (!form.hasCustomModel() || race.equals(form.getCustomModel())
                || model(race, 4).equals(form.getCustomModel()));
    }

    public static String model(String race, int tier) {
        // Níveis base 3, 4, 6 e 7 têm identidade visual distinta; 1, 2 e 5 usam a forma-base da raça.
        boolean power = tier >= 3 && tier <= 7 && tier != 5;
        // For example, grays at tier 6 gives grays_power, demon at tier 5 gives demon, and
        // sphinxian always gives its own name.
        return power && "grays".equals(race) ? "grays_power"
                : power && "demon".equals(race) ? "demon_power" : race;
    }

    /** Nomes dos ossos decorativos da etapa: partes shell e mark da cabeça, do corpo e dos membros. */
    public static List<String> stageDetails(int tier) {
        // Out-of-range tiers, including 8, get an empty list.
        return tier >= 1 && tier <= 7 ? STAGE_DETAILS.get(tier - 1) : List.of();
    }

    private static List<String> buildStageDetails(int tier) {
        ArrayList<String> names = new ArrayList<>();
        for (String material : List.of("shell", "mark")) {
            for (String part : List.of("head", "body", "left_arm", "right_arm", "left_leg", "right_leg")) {
                // Each tier gets 12 names, shell parts first, from champions_stage_3_shell_head to
                // champions_stage_3_mark_right_leg.
                names.add("champions_stage_" + tier + "_" + material + "_" + part);
            }
        }
        return List.copyOf(names);
    }

    private static final List<List<String>> STAGE_DETAILS = IntStream.rangeClosed(1, 7)
            .mapToObj(ChampionsRaceAppearance::buildStageDetails).toList();

    public static final List<String> DETAIL_BONES;

    static {
        // Three shared form bones come first, then the 12 stage names of each tier 1 to 7, 87
        // names in all.
        ArrayList<String> names = new ArrayList<>(List.of(
                "champions_form_brow", "champions_form_left_arm", "champions_form_right_arm"));
        for (int tier = 1; tier <= 7; tier++) names.addAll(stageDetails(tier));
        DETAIL_BONES = List.copyOf(names);
    }

}
