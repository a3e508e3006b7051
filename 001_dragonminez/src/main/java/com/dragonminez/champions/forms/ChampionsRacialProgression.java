/*
 * Builds and enforces a seven-tier, story-gated form ladder for each race in a race → group → form
 * config map. apply creates or reuses the forms named in PATHS, stamps each with its tier, quest,
 * skill level and drain, adds three legendary stack forms, rebuilds the human android tree, and
 * ends with enforceStoryPolicy. That policy re-stamps tiers and quests, marks off-path superforms
 * as coming soon, and orders groups by tier. At runtime, canPurchaseStoryLevel, storyQuestFor and
 * storyUnlocked gate forms by completed quests and learned skill levels, and legendaryMultiplier
 * adds a clamped stack count to the best unlocked story multiplier.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.forms.looks.ChampionsFormLooks;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ChampionsRacialProgression {
    /**
     * Used only to deep-copy a FormData by turning it into JSON and back, so a new tier can start
     * from the tier below without sharing its objects.
     */
    private static final Gson GSON = new Gson();

    /**
     * Per-tier stat multipliers, applied only to newly created android forms and to migrated ones;
     * index i is android tier i + 1.
     */
    public static final double[] MULTIPLIERS = {1.6D, 8.0D, 14.0D, 16.0D, 28.0D, 48.0D, 64.0D};
    /**
     * Unlock quest per tier. A superform at tier t uses QUESTS[t - 1], and android form index i
     * uses QUESTS[i], except index 0, which needs no quest.
     */
    public static final String[] QUESTS = {"saiyan_saga:6", "frieza_saga:14",
            "android_saga:6", "android_saga:9", "android_saga:12", "android_saga:14", "buu_saga:18"};
    /**
     * List position fixes each android form's tier (index + 1) and its androidforms skill level
     * (the index itself).
     */
    public static final List<String> ANDROID_FORMS = List.of("androidbase", "superandroid", "fusedandroid", "reactoroverdrive", "perfectreactor", "limitlessreactor", "androidpeak");

    /**
     * Ordered "group/form" keys for each race, where position + 1 is the story tier. Keys are
     * matched exactly against config race ids and player race names.
     */
    public static final Map<String, List<String>> PATHS = Map.of(
            "saiyan", List.of("oozaru/oozaru", "ssgrades/supersaiyan", "ssgrades/supersaiyangrade2", "ssgrades/supersaiyangrade3",
                    "supersaiyan/supersaiyanmastered", "supersaiyan/supersaiyan2", "supersaiyan/supersaiyan3"),
            "human", path("superforms", "buffed", "fullpower", "overdrive", "solaris", "focused", "limitbreak", "martialpeak"),
            "namekian", path("superforms", "giant", "fullpower", "supernamekian", "warriorwill", "harmony", "awakening", "namekianpeak"),
            "frostdemon", path("evolutionforms", "second", "third", "final", "fullpower", "fifth", "controlledpower", "evolutionpeak"),
            "majin", path("pureforms", "kid", "evil", "super", "ultra", "purified", "unbound", "majinpeak"),
            "bioandroid", path("bioevolution", "semiperfect", "perfect", "superperfect", "ultraperfect", "adapted", "synchronized", "biopeak"),
            "sphinxian", path("sphinxianforms", "alert", "huntinginstinct", "feral", "apex", "focusedapex", "primordial", "primalpeak"),
            "demon", path("demonforms", "embers", "awakened", "darkmight", "archdemon", "controlledmight", "sovereign", "demonpeak"),
            "grays", path("graysforms", "composure", "resolve", "powerburst", "fullforce", "perfectfocus", "limitbreak", "unyielding"));

    private ChampionsRacialProgression() {
    }

    /**
     * Prefixes every form with the same group, e.g. ("majin", "kid") gives "majin/kid".
     */
    private static List<String> path(String group, String... forms) {
        return Arrays.stream(forms).map(form -> group + "/" + form).toList();
    }

    /**
     * Mutates the given map in place and creates groups and forms as needed. Races missing from
     * PATHS are skipped here and still go through the android step and enforceStoryPolicy.
     */
    public static void apply(Map<String, Map<String, FormConfig>> regular) {
        for (var race : regular.entrySet()) {
            String id = race.getKey();
            List<String> path = PATHS.get(id);
            if (path == null) continue;
            var groups = race.getValue();
            FormConfig.FormData previous = null;
            for (int i = 0; i < path.size(); i++) {
                String[] parts = path.get(i).split("/");
                // A group missing from config is created with only its name set; its form type is
                // assigned later by enforceStoryPolicy.
                FormConfig group = groups.computeIfAbsent(parts[0], name -> { FormConfig value = new FormConfig(); value.setGroupName(name); return value; });
                FormConfig.FormData data = group.getForm(parts[1]);
                if (data == null) {
                    // New forms inherit the settings of the previous tier
                    data = previous == null ? new FormConfig.FormData() : GSON.fromJson(GSON.toJson(previous), FormConfig.FormData.class);
                    // The fields below override anything copied from the tier below. For example,
                    // i = 5 gets lightning and a width and depth of 0.9775, while its height stays
                    // 0.9375.
                    data.setName(parts[1]);
                    data.setDisplayName("");
                    data.setAuraColor(color(id));
                    data.setAuraType("kakarot");
                    data.setHasLightnings(i >= 5);
                    data.setLightningColor(color(id));
                    data.setModelScaling(new Float[]{0.9375F + (i >= 5 ? 0.04F : 0F), 0.9375F, 0.9375F + (i >= 5 ? 0.04F : 0F)});
                    data.setMaxStatsMultiplier(1.0D);
                    // The forms map is rebuilt rather than changed in place, which keeps insertion
                    // order and appends the new form after the existing ones.
                    var forms = new LinkedHashMap<>(group.getForms());
                    forms.put(parts[1], data);
                    group.setForms(forms);
                }
                // These fields are rewritten on every run, even for forms loaded from config, so
                // edits to tier, quest, skill level, requisite, mastery unlock or drain do not
                // survive. Drain runs from 0.015 at index 0 up to 0.075 at index 6.
                data.setChampionsTier(i + 1);
                data.setUnlockQuest(QUESTS[i]);
                // Appearance for new races is applied before ChampionsFormAppearance, so the
                // general appearance step can override it.
                if (ChampionsRaces.isNewRace(id)) applyAppearance(data, id, i);
                ChampionsFormAppearance.apply(data, id, i);
                data.setUnlockOnSkillLevel(i + 1);
                data.setFormRequisite("");
                data.setUnlockOnMastery(0.0D);
                data.setAllowFreeTransformOnMastery(0.0D);
                data.setEnergyDrain(0.015D + i * 0.01D);
                // Set for existing forms too, so a new form copies the configured tier just below
                // it, including its multipliers.
                previous = data;
            }
            // The legendary group is created when missing and filled only when it is empty, so any
            // configured legendary forms are kept as they are.
            FormConfig legendary = groups.computeIfAbsent("legendaryforms", name -> { FormConfig value = new FormConfig(); value.setGroupName(name); value.setFormType(name); return value; });
            if (legendary.getForms().isEmpty()) {
                var forms = new LinkedHashMap<String, FormConfig.FormData>();
                // Stacks 1 to 3 become legendary1 to legendary3, each unlocked at the skill level
                // equal to its stack.
                for (int stack = 1; stack <= 3; stack++) {
                    FormConfig.FormData value = new FormConfig.FormData();
                    value.setName("legendary" + stack);
                    value.setUnlockOnSkillLevel(stack);
                    value.setAuraColor(color(id));
                    value.setHasLightnings(true);
                    value.setChampionsLegendaryStack(stack);
                    value.setMaxStatsMultiplier(1.0D);
                    forms.put(value.getName(), value);
                }
                legendary.setForms(forms);
            }
        }
        // The android tree is handled only for the human race, and enforceStoryPolicy runs last so
        // its tiers and ordering are the final ones.
        Map<String, FormConfig> human = regular.get("human");
        if (human != null && human.containsKey("androidforms")) applyAndroidForms(human.get("androidforms"));
        enforceStoryPolicy(regular);
    }

    /**
     * Fills in missing android tiers from fixed defaults, moves the first three existing tiers off
     * their exact old default values, and then re-applies looks and policy to every tier.
     */
    private static void applyAndroidForms(FormConfig android) {
        var forms = new LinkedHashMap<String, FormConfig.FormData>(android.getForms());
        // Old defaults, compared by exact equality. For example, a tier 2 form still holding STR
        // 2.9 and DEF 2.375 becomes 8.0 for both, while a hand-tuned 3.0 is left alone.
        double[] depreciatedPhysical = {2.0D, 2.9D, 3.7D};
        double[] depreciatedPower = {2.3D, 3.3D, 4.2D};
        double[] depreciatedResist = {1.75D, 2.375D, 3.0D};
        String[] colors = {"#8EE4CF", "#6EDBCF", "#E63232", "#71CDE8", "#8BE9DD", "#C1A4F0", "#EDF5DF"};
        for (int i = 0; i < ANDROID_FORMS.size(); i++) {
            String name = ANDROID_FORMS.get(i);
            FormConfig.FormData data = forms.get(name);
            if (data == null) {
                data = new FormConfig.FormData();
                data.setName(name);
                data.setStrMultiplier(MULTIPLIERS[i]);
                data.setSkpMultiplier(MULTIPLIERS[i]);
                data.setDefMultiplier(MULTIPLIERS[i]);
                data.setPwrMultiplier(MULTIPLIERS[i]);
                data.setMaxStatsMultiplier(1.0D);
                data.setAuraType("kakarot");
                data.setAuraColor(colors[i]);
                data.setHasLightnings(i >= 4);
                data.setLightningColor(colors[i]);
                // Only the last tier (i = 6) gets the extra aura layer; -1 turns it off for the
                // rest.
                data.setExtraAuraLayer(i == 6 ? 1 : -1);
                data.setExtraAuraType("kakarot");
                data.setExtraAuraColor("#6EDBCF");
                data.setHairType("base");
                // Width and depth grow by 0.018 per tier, up to 1.108 at i = 6, and height stays
                // at 1.
                float scale = 1F + i * 0.018F;
                data.setModelScaling(new Float[]{scale, 1F, scale});
                data.setMaxMastery(100.0D);
                data.setMasteryPerHitDealt(0.04D);
                data.setMasteryPerHitReceived(0.04D);
                data.setPassiveMasteryEveryFiveSeconds(0.006D);
                data.setMaxCostMultiplier(0.75D);
                data.setStackDrainMultiplier(2.0D);
                forms.put(name, data);
            } else if (i < 3) {
                // Migrate old default multipliers of the first three tiers
                if (Double.compare(data.getStrMultiplier(), depreciatedPhysical[i]) == 0) data.setStrMultiplier(MULTIPLIERS[i]);
                if (Double.compare(data.getSkpMultiplier(), depreciatedPhysical[i]) == 0) data.setSkpMultiplier(MULTIPLIERS[i]);
                if (Double.compare(data.getDefMultiplier(), depreciatedResist[i]) == 0) data.setDefMultiplier(MULTIPLIERS[i]);
                if (Double.compare(data.getPwrMultiplier(), depreciatedPower[i]) == 0) data.setPwrMultiplier(MULTIPLIERS[i]);
                if (Double.compare(data.getMaxStatsMultiplier(), 1.5D) == 0) data.setMaxStatsMultiplier(1.0D);
            }
            data.setFormRequisite("");
            data.setUnlockOnMastery(0.0D);
            data.setAllowFreeTransformOnMastery(0.0D);
            // Called with the 1-based tier for every android form, whether new or loaded.
            ChampionsFormLooks.applyAndroid(data, i + 1);
        }
        android.setForms(forms);
        enforceAndroidPolicy(android);
    }

    /**
     * Android skill level is the index, not index + 1, so androidbase sits at level 0 with no
     * quest. For example, reactoroverdrive at index 3 is tier 4, level 3, with quest
     * android_saga:9.
     */
    private static void enforceAndroidPolicy(FormConfig android) {
        android.setFormType("androidforms");
        for (int i = 0; i < ANDROID_FORMS.size(); i++) {
            FormConfig.FormData data = android.getForm(ANDROID_FORMS.get(i));
            if (data == null) continue;
            data.setChampionsTier(i + 1);
            data.setChampionsComingSoon(false);
            data.setUnlockQuest(i == 0 ? "" : QUESTS[i]);
            data.setUnlockOnSkillLevel(i);
        }
    }

    /**
     * Also public, so it can be run again on its own. A form matches a tier only by its full
     * "group/form" key.
     */
    public static void enforceStoryPolicy(Map<String, Map<String, FormConfig>> regular) {
        regular.forEach((id, groups) -> {
            List<String> path = PATHS.get(id);
            if (path == null) return;
            groups.forEach((groupName, group) -> {
                group.getForms().forEach((formName, data) -> {
                    int tier = path.indexOf(groupName + "/" + formName);
                    if (tier >= 0) {
                        // Any group holding a path form becomes a superforms group, including
                        // groups such as saiyan's oozaru group.
                        group.setFormType("superforms");
                        data.setChampionsTier(tier + 1);
                        data.setChampionsComingSoon(false);
                        data.setUnlockQuest(QUESTS[tier]);
                        data.setUnlockOnSkillLevel(tier + 1);
                    } else if (group.getFormType().equalsIgnoreCase("superforms")) {
                        data.setChampionsTier(0);
                        data.setChampionsComingSoon(true);
                    }
                });
                if (group.getFormType().equalsIgnoreCase("superforms")) {
                    // Story tiers first, untiered forms last
                    var ordered = new LinkedHashMap<String, FormConfig.FormData>();
                    // The sort is stable, so tiered forms come in tier order and untiered ones,
                    // keyed at Integer.MAX_VALUE, keep their existing relative order at the end.
                    group.getForms().entrySet().stream()
                            .sorted(Comparator.comparingInt(entry -> entry.getValue().getChampionsTier() > 0 ? entry.getValue().getChampionsTier() : Integer.MAX_VALUE))
                            .forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
                    group.setForms(ordered);
                }
            });
            // Re-applies the android stamps that apply had already set, so this method alone also
            // restores them.
            if (id.equals("human") && groups.containsKey("androidforms")) enforceAndroidPolicy(groups.get("androidforms"));
        });
    }

    /**
     * Android levels 1 to 6 need QUESTS[level], and superform levels 1 to 7 need QUESTS[level -
     * 1]. Other trees and races are not gated. Android level 0 and out-of-range levels return
     * false.
     */
    public static boolean canPurchaseStoryLevel(StatsData data, String tree, int level) {
        if ("androidforms".equalsIgnoreCase(tree) && "human".equalsIgnoreCase(data.getCharacter().getRaceName()))
            return level >= 1 && level < ANDROID_FORMS.size() && data.getPlayerQuestData().isQuestCompleted(QUESTS[level]);
        if ("superforms".equalsIgnoreCase(tree) && PATHS.containsKey(data.getCharacter().getRaceName()))
            return level >= 1 && level <= 7 && data.getPlayerQuestData().isQuestCompleted(QUESTS[level - 1]);
        return true;
    }

    /**
     * Mirrors the index rules of canPurchaseStoryLevel and returns null when no story quest
     * applies.
     */
    public static String storyQuestFor(StatsData data, String tree, int level) {
        String race = data.getCharacter().getRaceName();
        if ("androidforms".equalsIgnoreCase(tree) && "human".equalsIgnoreCase(race))
            return level >= 1 && level < ANDROID_FORMS.size() ? QUESTS[level] : null;
        if ("superforms".equalsIgnoreCase(tree) && PATHS.containsKey(race))
            return level >= 1 && level <= 7 ? QUESTS[level - 1] : null;
        return null;
    }

    /**
     * Starts from the default ladder. A positive configured entry replaces its default; any other
     * entry keeps the default raised to at least the previous cost. For example, configured
     * {50000} gives 50000 for the first four tiers, then 52000, 65000 and 78000. Configured
     * entries themselves are not forced to rise.
     */
    public static Integer[] storyCosts(Integer[] configured) {
        Integer[] costs = Arrays.copyOf(new Integer[]{13000, 21000, 31000, 42000, 52000, 65000, 78000}, 7);
        for (int i = 0; i < 7; i++) {
            if (configured != null && i < configured.length && configured[i] != null && configured[i] > 0) costs[i] = configured[i];
            else if (i > 0) costs[i] = Math.max(costs[i], costs[i - 1]);
        }
        return costs;
    }

    /**
     * Same rules as storyCosts, but with six android levels.
     */
    public static Integer[] androidCosts(Integer[] configured) {
        Integer[] costs = {42000, 104000, 104000, 104000, 104000, 104000};
        for (int i = 0; i < costs.length; i++) {
            if (configured != null && i < configured.length && configured[i] != null && configured[i] > 0) costs[i] = configured[i];
            else if (i > 0) costs[i] = Math.max(costs[i], costs[i - 1]);
        }
        return costs;
    }

    /**
     * Races not listed, including saiyan and human, fall back to the gold default.
     */
    public static String color(String id) {
        return switch (id) {
            case "namekian" -> "#78CF96";
            case "sphinxian" -> "#B58CE8";
            case "demon" -> "#DE657D";
            case "grays" -> "#D98462";
            default -> "#E8C975";
        };
    }

    /**
     * The tier must be from 0 to 6 to index the colour and physique arrays. For example, tier 2
     * gets a width and depth of 0.9925 and a height of 0.9455.
     */
    private static void applyAppearance(FormConfig.FormData data, String id, int tier) {
        data.setKeepBaseFormHeadBones(true);
        String[] sphinx = {"#AB88C7", "#9871BF", "#8960AF", "#785199", "#B29ACC", "#654481", "#C4AEDB"};
        String[] demon = {"#D69A9E", "#CA7A82", "#B96274", "#995066", "#C28B99", "#793C58", "#AE718F"};
        String[] humanLike = {"#E8E5EF", "#E3DFED", "#D8D2E5", "#CDC5DD", "#EFEBF4", "#DDD0E0", "#F4EFF8"};
        String[] bodyLevels = switch (id) {
            case "sphinxian" -> sphinx;
            case "demon" -> demon;
            default -> humanLike;
        };
        data.setBodyColor1(bodyLevels[tier]);
        data.setBodyColor2(bodyLevels[tier]);
        data.setBodyColor3(bodyLevels[tier]);
        data.setAuraColor(color(id));
        data.setHasLightnings(tier >= 5);
        // Only the top tier switches to the separate pale lightning colour.
        data.setLightningColor(tier >= 6 ? "#F5E5FF" : color(id));
        float[] physique = {0F, 0.015F, 0.055F, 0.080F, 0.030F, 0.070F, 0.090F};
        float scale = 0.9375F + physique[tier];
        data.setModelScaling(new Float[]{scale, 0.9375F + tier * 0.004F, scale});
    }

    /**
     * Checks run in order and the first match decides the result. Coming-soon forms are always
     * locked, and saga reward forms use their own rule before the m_7500_ check.
     */
    public static boolean storyUnlocked(StatsData data, FormConfig.FormData form) {
        if (form.isChampionsComingSoon()) return false;
        if (ChampionsSagaRewardForms.isRewardForm(form)) return ChampionsSagaRewardForms.unlocked(data, form);
        if (data.getPlayer() != null && data.getPlayer().m_7500_()) return true;
        if (form.getChampionsTier() == 9) return DivinoFormas.desbloqueada(data, form);
        if (form.getChampionsTier() == 10) return DivinoFormas.desbloqueadaII(data, form);
        if (form.getChampionsLegendaryStack() > 0) return data.getEffects().hasEffect("mutant");
        // Untiered forms are open, and so is the quest-free level-0 android base form. Any other
        // form needs its quest completed or its level learned.
        return form.getChampionsTier() <= 0 || (("androidbase".equals(form.getName()) && form.getUnlockOnSkillLevel() == 0 && form.getUnlockQuest().isBlank())
                || data.getPlayerQuestData().isQuestCompleted(form.getUnlockQuest()))
                || hasLearnedStoryForm(data, form);
    }

    /**
     * Only counts when the form still carries the standard quest for its tier. It then requires
     * either the race's path form at skill level tier + 1 in superforms, or, for an
     * android-upgraded human, the matching android form at level tier in androidforms.
     */
    private static boolean hasLearnedStoryForm(StatsData data, FormConfig.FormData form) {
        int tier = form.getChampionsTier() - 1;
        if (tier < 0 || tier >= QUESTS.length || !QUESTS[tier].equals(form.getUnlockQuest())) return false;
        String race = data.getCharacter().getRaceName();
        List<String> racePath = PATHS.get(race);
        if (racePath != null && tier < racePath.size() && racePath.get(tier).endsWith("/" + form.getName())
                && Objects.equals(form.getUnlockOnSkillLevel(), tier + 1)) {
            return data.getSkills().isUnlockedAtLevel("superforms", tier + 1);
        }
        return "human".equals(race) && data.getStatus().isAndroidUpgraded()
                && ANDROID_FORMS.get(tier).equals(form.getName())
                && Objects.equals(form.getUnlockOnSkillLevel(), tier)
                && data.getSkills().isUnlockedAtLevel("androidforms", tier);
    }

    public static double legendaryMultiplier(StatsData data, int stack) {
        return legendaryMultiplier(data, stack, "STR");
    }

    /**
     * The base is the highest multiplier for the attribute among unlocked non-android tiered forms
     * the player has the superforms level for, or reward forms, and never below 1.0. The stack is
     * clamped to 1..3, so a best STR of 14.0 with stack 5 gives 17.0.
     */
    public static double legendaryMultiplier(StatsData data, int stack, String attribute) {
        double base = 1.0D;
        for (FormConfig tree : ConfigManager.getAllFormsForRace(data.getCharacter().getRaceName()).values())
            for (FormConfig.FormData form : tree.getForms().values())
                if (!"androidforms".equalsIgnoreCase(tree.getFormType()) && form.getChampionsTier() > 0 && storyUnlocked(data, form)
                        && (data.getSkills().getSkillLevel("superforms") >= form.getChampionsTier() || ChampionsSagaRewardForms.isRewardForm(form)))
                    base = Math.max(base, attributeMultiplier(form, attribute));
        return base + Math.max(1, Math.min(3, stack));
    }

    /**
     * RES has no field of its own, so it averages DEF and STM. Unknown attribute names give a
     * neutral 1.0.
     */
    static double attributeMultiplier(FormConfig.FormData form, String attribute) {
        return switch (attribute.toUpperCase(Locale.ROOT)) {
            case "STR" -> form.getStrMultiplier();
            case "SKP" -> form.getSkpMultiplier();
            case "DEF" -> form.getDefMultiplier();
            case "STM" -> form.getStmMultiplier();
            case "RES" -> (form.getDefMultiplier() + form.getStmMultiplier()) / 2.0D;
            case "VIT" -> form.getVitMultiplier();
            case "PWR" -> form.getPwrMultiplier();
            case "ENE" -> form.getEneMultiplier();
            default -> 1.0D;
        };
    }
}
