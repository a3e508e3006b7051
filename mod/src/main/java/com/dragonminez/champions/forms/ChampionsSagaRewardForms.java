/*
 * Defines the tier-8 reward forms a player may pick after completing quests gt_saga:1–46 and
 * daima_saga:1–17, and keeps their config entries and unlock checks consistent. registerChoice
 * registers a primary choice over the options in FORMS, plus a Saiyan-only variant choice offered
 * when the primary pick was not one of the two SSJ4 options. The racial map methods work on race →
 * group → FormConfig. apply creates missing entries from a prior-tier template and sets stats and
 * looks; captureDefaults snapshots entries by path; backfill restores deleted entries from that
 * snapshot; enforce rewrites the unlock fields. unlocked and hasGrantedGroup read the player's
 * reward ledger through grantedFor.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.forms.looks.ChampionsFormLooks;
import com.dragonminez.champions.rewards.RewardChoiceData;
import com.dragonminez.champions.rewards.RewardChoiceDefinition;
import com.dragonminez.champions.rewards.RewardChoiceService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class ChampionsSagaRewardForms {

    public static final String CHOICE_ID = "champions:gt_daima_final_form";
    public static final String VARIANT_CHOICE_ID = "champions:gt_daima_ssj4_variant";
    /**
     * Written by apply into the Str, Skp, Def and Pwr multipliers of every reward form, overriding
     * any configured value.
     */
    public static final double DEFAULT_MULTIPLIER = 80.0D;

    /**
     * Used only to deep-copy FormData by serializing it to JSON and parsing it back, so copies
     * share no nested objects with their source.
     */
    private static final Gson GSON = new Gson();
    /**
     * Built once at class load and immutable, so earned never rebuilds the 63 quest ids.
     */
    private static final Set<String> REQUIRED_QUESTS = requiredQuests();

    /**
     * Each entry holds race, group, form name, reward option id, aura color and eye color. List
     * order fixes the option order shown in the choice and the order of every lookup. Both Saiyan
     * entries name supersaiyan4 but sit in different groups, so each option maps to its own config
     * entry.
     */
    public static final List<Form> FORMS = List.of(
            new Form("saiyan", "oozaru", "supersaiyan4", "champions:ssj4_gt", "#FFCF6A", "#FFB84D"),
            new Form("saiyan", "supersaiyan", "supersaiyan4", "champions:ssj4_daima", "#FFD633", "#83073F"),
            new Form("human", "superforms", "ancestralspirit", "champions:human_ancestral_spirit", "#FFF0C8", "#FFF6DA"),
            new Form("human", "androidforms", "eternalreactor", "champions:android_eternal_reactor", "#A6F7EC", "#D4FFF5"),
            new Form("namekian", "superforms", "ancestralguardian", "champions:namekian_ancestral_guardian", "#FFA04D", "#FFE6A0"),
            new Form("frostdemon", "evolutionforms", "eclipse", "champions:frostdemon_eclipse", "#B8A2E8", "#E8323F"),
            new Form("majin", "pureforms", "primordialmajin", "champions:majin_primordial", "#F57BC0", "#F8E0B2"),
            new Form("bioandroid", "bioevolution", "originperfect", "champions:bioandroid_origin_perfect", "#F2D46B", "#D6337A"),
            new Form("sphinxian", "sphinxianforms", "solaravatar", "champions:sphinxian_solar_avatar", "#FFD670", "#FFF4C2"),
            new Form("demon", "demonforms", "primordialdemon", "champions:demon_primordial", "#C8436A", "#FFD27A"),
            new Form("grays", "graysforms", "transcendence", "champions:grays_transcendence", "#FF7A5A", "#FFF0CF"));

    private ChampionsSagaRewardForms() {
    }

    /**
     * The LinkedHashSet keeps gt_saga:1..46 ahead of daima_saga:1..17 while building, but
     * Set.copyOf returns an unordered immutable set, so only membership matters to completedAll.
     */
    private static Set<String> requiredQuests() {
        Set<String> required = IntStream.rangeClosed(1, 46)
                .mapToObj(index -> "gt_saga:" + index)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        IntStream.rangeClosed(1, 17).mapToObj(index -> "daima_saga:" + index).forEach(required::add);
        return Set.copyOf(required);
    }

    public static boolean earned(RewardChoiceData data) {
        return data.completedAll(REQUIRED_QUESTS);
    }

    /**
     * Each option is offered only when the player's race and android state match the entry and the
     * form exists in config; its grant callback just returns true and does nothing else.
     */
    public static void registerChoice() {
        List<RewardChoiceDefinition.Option> options = new ArrayList<>();
        for (Form form : FORMS) {
            options.add(new RewardChoiceDefinition.Option(form.option(), form.titleKey(),
                    "gui.dragonminez.rewards.final_form.option_description", "", form.race(), form.group(), form.name(),
                    data -> form.availableFor(data)
                            && ConfigManager.getForm(form.race(), form.group(), form.name()) != null,
                    (player, data, receipt) -> true));
        }
        RewardChoiceService.register(new RewardChoiceDefinition(CHOICE_ID,
                "gui.dragonminez.rewards.final_form.title", "gui.dragonminez.rewards.final_form.description",
                data -> earned(data.getPlayerQuestData().getRewardChoices()), options));
        // Offered to a Saiyan whose primary choice is GRANTED but holds a non-SSJ4 option. Its
        // options are the same two SSJ4 Option objects, taken from the primary list.
        RewardChoiceService.register(new RewardChoiceDefinition(VARIANT_CHOICE_ID,
                "gui.dragonminez.rewards.ssj4_variant.title", "gui.dragonminez.rewards.ssj4_variant.description", data -> {
            RewardChoiceData.Entry primary = data.getPlayerQuestData().getRewardChoices().entry(CHOICE_ID);
            return "saiyan".equals(data.getCharacter().getRaceName())
                    && primary != null
                    && primary.state() == RewardChoiceData.State.GRANTED
                    && !isSaiyanOption(primary.optionId());
        }, options.stream().filter(option -> isSaiyanOption(option.id())).toList()));
    }

    /**
     * Entries whose race or group is absent from the map are skipped silently, so a race without
     * that group gets no reward form.
     */
    public static void apply(Map<String, Map<String, FormConfig>> racial) {
        for (Form definition : FORMS) {
            Map<String, FormConfig> groups = racial.get(definition.race());
            if (groups == null) {
                continue;
            }
            FormConfig group = groups.get(definition.group());
            if (group == null) {
                continue;
            }
            FormConfig.FormData form = group.getForm(definition.name());
            // The template is "androidpeak" in the android group. Otherwise it is the race's seventh
            // progression form, in the group its path names.
            if (form == null) {
                // Missing reward form: clone the preceding tier's form as a template.
                String[] priorPath = definition.group().equals("androidforms")
                        ? new String[]{"androidforms", "androidpeak"}
                        : ChampionsRacialProgression.PATHS.get(definition.race()).get(6).split("/");
                // If the template's group or form is also absent, this definition is skipped and
                // no reward form is created.
                FormConfig priorGroup = groups.get(priorPath[0]);
                FormConfig.FormData prior = priorGroup == null ? null : priorGroup.getForm(priorPath[1]);
                if (prior == null) {
                    continue;
                }
                // The JSON round trip makes an independent copy, so the edits below never reach
                // the template form.
                form = GSON.fromJson(GSON.toJson(prior), FormConfig.FormData.class);
                form.setName(definition.name());
                form.setDisplayName("");
                // A fresh LinkedHashMap is built and set back instead of changing the map getForms
                // returned. The new form ends up after the existing ones.
                LinkedHashMap<String, FormConfig.FormData> values = new LinkedHashMap<>(group.getForms());
                values.put(definition.name(), form);
                group.setForms(values);
            }
            // These stat values are overwritten for cloned and already-configured forms alike, and
            // mastery sharing is cleared.
            form.setStrMultiplier(DEFAULT_MULTIPLIER);
            form.setSkpMultiplier(DEFAULT_MULTIPLIER);
            form.setDefMultiplier(DEFAULT_MULTIPLIER);
            form.setPwrMultiplier(DEFAULT_MULTIPLIER);
            form.setMaxStatsMultiplier(1.0D);
            form.setShareMasteryWith(List.of());
            // A configured look takes priority; without a mark it blanks the extra form layer and
            // color. With no look, aura goes to the aura and, for non-Saiyans, the extra form
            // color; eyes goes to lightning and both eyes.
            ChampionsFormLooks.Entry look = ChampionsFormLooks.reward(definition.race(), definition.group(), definition.name());
            if (look != null) {
                ChampionsFormLooks.apply(form, look);
                if (!look.hasMark()) {
                    form.setExtraFormLayer("");
                    form.setExtraFormColor("");
                }
            } else {
                form.setAuraColor(definition.aura());
                form.setHasLightnings(true);
                form.setLightningColor(definition.eyes());
                form.setEye1Color(definition.eyes());
                form.setEye2Color(definition.eyes());
                form.setExtraAuraColor("#F4E8C5");
                form.setExtraAuraLayer(1);
                if (!definition.race().equals("saiyan")) {
                    form.setExtraFormColor(definition.aura());
                }
            }
            // Saiyan forms keep whatever outline shader they already had.
            if (!definition.race().equals("saiyan")) {
                FormConfig.FormData.OutlineShaderConfig outline = new FormConfig.FormData.OutlineShaderConfig();
                outline.setEnabled(true);
                outline.setPrimaryColor(definition.aura());
                outline.setSecondaryColor(definition.eyes());
                outline.setOutlineThickness(2.2D);
                form.setOutlineShader(outline);
            }
            // Runs last, so the unlock fields hold whatever the earlier steps changed.
            enforce(definition, form);
        }
    }

    /**
     * Returns true after enforcing the first FORMS entry with an exact race/group/name match. For
     * example, ("saiyan","supersaiyan","supersaiyan4") matches the champions:ssj4_daima entry; a
     * path that matches nothing is left untouched and returns false.
     */
    public static boolean enforcePath(String race, String group, String name, FormConfig.FormData form) {
        for (Form definition : FORMS) {
            if (definition.race().equals(race) && definition.group().equals(group) && definition.name().equals(name)) {
                enforce(definition, form);
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are path() strings such as "saiyan/oozaru/supersaiyan4". Forms absent at capture time
     * are left out, so backfill can never restore them.
     */
    public static Map<String, FormConfig.FormData> captureDefaults(Map<String, Map<String, FormConfig>> racial) {
        LinkedHashMap<String, FormConfig.FormData> captured = new LinkedHashMap<>();
        for (Form definition : FORMS) {
            Map<String, FormConfig> groups = racial.get(definition.race());
            FormConfig group = groups == null ? null : groups.get(definition.group());
            FormConfig.FormData form = group == null ? null : group.getForm(definition.name());
            if (form != null) {
                captured.put(definition.path(), GSON.fromJson(GSON.toJson(form), FormConfig.FormData.class));
            }
        }
        return captured;
    }

    /**
     * Adds a copy only when the group exists, the form is missing and a template was captured;
     * existing entries are never overwritten. Each add copies the template again, so the defaults
     * map stays reusable.
     */
    public static void backfill(Map<String, Map<String, FormConfig>> racial,
                                Map<String, FormConfig.FormData> defaults) {
        for (Form definition : FORMS) {
            Map<String, FormConfig> groups = racial.get(definition.race());
            FormConfig group = groups == null ? null : groups.get(definition.group());
            FormConfig.FormData template = defaults.get(definition.path());
            if (group != null && group.getForm(definition.name()) == null && template != null) {
                LinkedHashMap<String, FormConfig.FormData> forms = new LinkedHashMap<>(group.getForms());
                forms.put(definition.name(), GSON.fromJson(GSON.toJson(template), FormConfig.FormData.class));
                group.setForms(forms);
            }
        }
    }

    public static void enforce(Map<String, Map<String, FormConfig>> racial) {
        for (Form definition : FORMS) {
            Map<String, FormConfig> groups = racial.get(definition.race());
            FormConfig group = groups == null ? null : groups.get(definition.group());
            FormConfig.FormData form = group == null ? null : group.getForm(definition.name());
            if (form != null) {
                enforce(definition, form);
            }
        }
    }

    /**
     * Ties the form to CHOICE_ID and its option and clears the quest, requisite and mastery unlock
     * paths, leaving the reward choice as the route to unlocking.
     */
    private static void enforce(Form definition, FormConfig.FormData form) {
        form.setChampionsTier(8);
        form.setChampionsComingSoon(false);
        form.setChampionsRewardChoice(CHOICE_ID);
        form.setChampionsRewardOption(definition.option());
        form.setUnlockQuest("");
        form.setUnlockOnSkillLevel(8);
        form.setFormRequisite("");
        form.setUnlockOnMastery(0.0D);
        form.setAllowFreeTransformOnMastery(0.0D);
    }

    /**
     * A null form returns false. Otherwise it needs tier 8, legendary stack 0, CHOICE_ID, and a
     * name/option pair matching a FORMS entry with the given race and group.
     */
    public static boolean isCanonicalReference(String race, String group, FormConfig.FormData form) {
        if (form == null || form.getChampionsTier() != 8 || form.getChampionsLegendaryStack() != 0
                || !CHOICE_ID.equals(form.getChampionsRewardChoice())) {
            return false;
        }
        return FORMS.stream().anyMatch(definition -> definition.race().equals(race)
                && definition.group().equals(group)
                && definition.name().equals(form.getName())
                && definition.option().equals(form.getChampionsRewardOption()));
    }

    /**
     * Any non-blank reward choice counts, not only CHOICE_ID. The form must not be null.
     */
    public static boolean isRewardForm(FormConfig.FormData form) {
        return form.getChampionsRewardChoice() != null && !form.getChampionsRewardChoice().isBlank();
    }

    /**
     * Example: a Saiyan whose primary grant is champions:ssj4_daima gets true for "supersaiyan"
     * and false for "oozaru".
     */
    public static boolean hasGrantedGroup(StatsData data, String group) {
        return FORMS.stream().anyMatch(definition -> definition.group().equals(group)
                && definition.availableFor(data) && grantedFor(data, definition));
    }

    /**
     * Forms tied to a different reward choice return false here even if that choice was granted.
     */
    public static boolean unlocked(StatsData data, FormConfig.FormData form) {
        if (!isRewardForm(form)) {
            return false;
        }
        if (!CHOICE_ID.equals(form.getChampionsRewardChoice())) {
            return false;
        }
        return FORMS.stream().anyMatch(definition -> definition.option().equals(form.getChampionsRewardOption())
                && definition.availableFor(data) && grantedFor(data, definition));
    }

    public record Form(String race, String group, String name, String option, String aura, String eyes) {
        public String path() {
            return race + "/" + group + "/" + name;
        }

        public String titleKey() {
            return "race.dragonminez." + race + ".form." + group + "." + name;
        }

        /**
         * Android groups match only android-upgraded players, and every other group matches only
         * players who are not upgraded. An upgraded human therefore qualifies for eternalreactor
         * but not ancestralspirit.
         */
        boolean availableFor(StatsData data) {
            return race.equals(data.getCharacter().getRaceName())
                    && group.equals("androidforms") == data.getStatus().isAndroidUpgraded();
        }
    }

    private static boolean isSaiyanOption(String option) {
        return option.equals("champions:ssj4_gt") || option.equals("champions:ssj4_daima");
    }

    /**
     * The primary entry must be GRANTED with an option from FORMS. For non-Saiyan entries that is
     * enough, and callers filter race through availableFor. A Saiyan entry needs the primary
     * option itself when it is an SSJ4 option; otherwise it needs a GRANTED variant entry naming
     * this option. Example: primary champions:ssj4_gt grants only the oozaru entry.
     */
    private static boolean grantedFor(StatsData data, Form definition) {
        RewardChoiceData ledger = data.getPlayerQuestData().getRewardChoices();
        RewardChoiceData.Entry primary = ledger.entry(CHOICE_ID);
        if (primary == null || primary.state() != RewardChoiceData.State.GRANTED) {
            return false;
        }
        if (FORMS.stream().noneMatch(candidate -> candidate.option().equals(primary.optionId()))) {
            return false;
        }
        if (!definition.race().equals("saiyan")) {
            return true;
        }
        if (isSaiyanOption(primary.optionId())) {
            return definition.option().equals(primary.optionId());
        }
        RewardChoiceData.Entry variant = ledger.entry(VARIANT_CHOICE_ID);
        return variant != null && variant.state() == RewardChoiceData.State.GRANTED
                && definition.option().equals(variant.optionId());
    }
}
