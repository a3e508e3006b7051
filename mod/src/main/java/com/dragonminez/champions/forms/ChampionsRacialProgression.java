/*
 * Rewrites the racial form configs so each race listed in PATHS has a seven-tier story path, each
 * tier gated by a story quest and by a level of the "superforms" skill, and it also sets the
 * gating of the human-only Android tree. apply fills gaps in the config maps, creating missing
 * groups and forms, then hands off to enforceStoryPolicy, which can also run on its own to
 * re-stamp tiers and quests. The tier-indexed tables QUESTS, PATHS and ANDROID_FORMS are shared by
 * every method, so an entry's position is its tier. The remaining public methods answer runtime
 * questions: whether a skill level may be bought, which quest gates it, what it costs, whether a
 * form is unlocked and what the legendary multiplier is.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.forms.looks.ChampionsFormLooks;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.FormConfig.FormData;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Champions story progression rules applied on top of the racial form configs.
 */
public final class ChampionsRacialProgression {

	/**
	 * Indexed by tier minus one; in this class only the Android forms read it, as the STR, SKP,
	 * DEF and PWR multipliers of a newly created Android form.
	 */
	public static final double[] MULTIPLIERS = {1.6D, 8.0D, 14.0D, 16.0D, 28.0D, 48.0D, 64.0D};
	/**
	 * Entry i gates story tier i + 1 and Android form i; every race path holds exactly seven
	 * entries, so path positions always index within this array.
	 */
	public static final String[] QUESTS = {
			"saiyan_saga:6", "frieza_saga:14", "android_saga:6", "android_saga:9",
			"android_saga:12", "android_saga:14", "buu_saga:18"
	};

	/** Android forms of the human-only tree. */
	public static final List<String> ANDROID_FORMS = List.of(
			"androidbase", "superandroid", "fusedandroid", "reactoroverdrive",
			"perfectreactor", "limitlessreactor", "androidpeak"
	);

	/**
	 * Each value lists "group/form" ids in tier order, so position 0 is tier 1; the first segment
	 * names the config group and the second the form inside it.
	 */
	public static final Map<String, List<String>> PATHS = Map.of(
			"saiyan", List.of("oozaru/oozaru", "ssgrades/supersaiyan", "ssgrades/supersaiyangrade2",
					"ssgrades/supersaiyangrade3", "supersaiyan/supersaiyanmastered",
					"supersaiyan/supersaiyan2", "supersaiyan/supersaiyan3"),
			"human", path("superforms", "buffed", "fullpower", "overdrive", "solaris", "focused", "limitbreak", "martialpeak"),
			"namekian", path("superforms", "giant", "fullpower", "supernamekian", "warriorwill", "harmony", "awakening", "namekianpeak"),
			"frostdemon", path("evolutionforms", "second", "third", "final", "fullpower", "fifth", "controlledpower", "evolutionpeak"),
			"majin", path("pureforms", "kid", "evil", "super", "ultra", "purified", "unbound", "majinpeak"),
			"bioandroid", path("bioevolution", "semiperfect", "perfect", "superperfect", "ultraperfect", "adapted", "synchronized", "biopeak"),
			"sphinxian", path("sphinxianforms", "alert", "huntinginstinct", "feral", "apex", "focusedapex", "primordial", "primalpeak"),
			"demon", path("demonforms", "embers", "awakened", "darkmight", "archdemon", "controlledmight", "sovereign", "demonpeak"),
			"grays", path("graysforms", "composure", "resolve", "powerburst", "fullforce", "perfectfocus", "limitbreak", "unyielding")
	);

	private static final Gson GSON = new Gson();

	private ChampionsRacialProgression() {}

	/**
	 * Prefixes every form with its group, so path("a", "b", "c") gives ["a/b", "a/c"].
	 */
	private static List<String> path(String group, String... forms) {
		return Arrays.stream(forms).map(form -> group + "/" + form).toList();
	}

	/**
	 * Mutates the given map in place; races without a PATHS entry are skipped entirely.
	 */
	public static void apply(Map<String, Map<String, FormConfig>> racial) {
		for (var raceEntry : racial.entrySet()) {
			String race = raceEntry.getKey();
			List<String> ids = PATHS.get(race);
			if (ids == null) continue;
			Map<String, FormConfig> groups = raceEntry.getValue();
			// Holds the form handled in the previous loop pass, whether it was found or created,
			// so a missing tier copies its nearest lower tier.
			FormData clonePrototype = null;
			for (int i = 0; i < ids.size(); i++) {
				String[] parts = ids.get(i).split("/");
				FormConfig group = groups.computeIfAbsent(parts[0], key -> {
					FormConfig created = new FormConfig();
					created.setGroupName(key);
					return created;
				});
				FormData form = group.getForm(parts[1]);
				if (form == null) {
					// A missing form is created as a copy of the previous tier so the path stays complete.
					form = clonePrototype == null ? new FormData()
							: GSON.fromJson(GSON.toJson(clonePrototype), FormData.class);
					form.setName(parts[1]);
					form.setDisplayName("");
					form.setAuraColor(color(race));
					form.setAuraType("kakarot");
					// Tiers 6 and 7 (i of 5 and 6) get lightning and X and Z scaling of 0.9775
					// instead of 0.9375.
					form.setHasLightnings(i >= 5);
					form.setLightningColor(color(race));
					form.setModelScaling(new Float[]{0.9375F + (i >= 5 ? 0.04F : 0.0F), 0.9375F, 0.9375F + (i >= 5 ? 0.04F : 0.0F)});
					form.setMaxStatsMultiplier(1.0D);
					// A new map holding the existing forms in their order, with the new form
					// appended last, is set back on the group.
					var cloned = new LinkedHashMap<>(group.getForms());
					cloned.put(parts[1], form);
					group.setForms(cloned);
				}
				form.setChampionsTier(i + 1);
				form.setUnlockQuest(QUESTS[i]);
				// New races get palette colours and scaling first, then ChampionsFormAppearance
				// runs for every race on the path.
				if (ChampionsRaces.isNewRace(race)) applyAppearance(form, race, i);
				ChampionsFormAppearance.apply(form, race, i);
				form.setUnlockOnSkillLevel(i + 1);
				form.setFormRequisite("");
				form.setUnlockOnMastery(0D);
				form.setAllowFreeTransformOnMastery(0D);
				// Drain grows by 0.01 per tier: 0.015 at tier 1, 0.075 at tier 7.
				form.setEnergyDrain(0.015D + i * 0.01D);
				clonePrototype = form;
			}

			FormConfig legendary = groups.computeIfAbsent("legendaryforms", key -> {
				FormConfig created = new FormConfig();
				created.setGroupName(key);
				created.setFormType(key);
				return created;
			});
			// The three default legendary stacks are added only when the group holds no forms, so
			// configured legendary forms are never replaced.
			if (legendary.getForms().isEmpty()) {
				var created = new LinkedHashMap<String, FormData>();
				for (int stack = 1; stack <= 3; stack++) {
					FormData form = new FormData();
					form.setName("legendary" + stack);
					form.setUnlockOnSkillLevel(stack);
					form.setAuraColor(color(race));
					form.setHasLightnings(true);
					form.setChampionsLegendaryStack(stack);
					form.setMaxStatsMultiplier(1.0D);
					created.put(form.getName(), form);
				}
				legendary.setForms(created);
			}
		}

		Map<String, FormConfig> human = racial.get("human");
		if (human != null && human.containsKey("androidforms")) {
			applyAndroidForms(human.get("androidforms"));
		}

		// Runs after the race loop so forms created above are included when tiers, quests and
		// group ordering are applied.
		enforceStoryPolicy(racial);
	}

	/**
	 * Creates missing Android forms with full defaults; existing forms keep their stats, apart
	 * from the three lowest tiers below.
	 */
	private static void applyAndroidForms(FormConfig group) {
		var forms = new LinkedHashMap<>(group.getForms());
		double[] oldStr = {2.0D, 2.9D, 3.7D};
		double[] oldPwr = {2.3D, 3.3D, 4.2D};
		double[] oldDef = {1.75D, 2.375D, 3.0D};
		String[] aura = {"#8EE4CF", "#6EDBCF", "#E63232", "#71CDE8", "#8BE9DD", "#C1A4F0", "#EDF5DF"};

		for (int i = 0; i < ANDROID_FORMS.size(); i++) {
			String id = ANDROID_FORMS.get(i);
			FormData form = forms.get(id);
			if (form == null) {
				form = new FormData();
				form.setName(id);
				form.setStrMultiplier(MULTIPLIERS[i]);
				form.setSkpMultiplier(MULTIPLIERS[i]);
				form.setDefMultiplier(MULTIPLIERS[i]);
				form.setPwrMultiplier(MULTIPLIERS[i]);
				form.setMaxStatsMultiplier(1.0D);
				form.setAuraType("kakarot");
				form.setAuraColor(aura[i]);
				form.setHasLightnings(i >= 4);
				form.setLightningColor(aura[i]);
				form.setExtraAuraLayer(i == 6 ? 1 : -1);
				form.setExtraAuraType("kakarot");
				form.setExtraAuraColor("#6EDBCF");
				form.setHairType("base");
				// Width and depth grow by 0.018 per Android tier: 1.0 at androidbase, 1.108 at
				// androidpeak.
				float known = 1.0F + i * 0.018F;
				form.setModelScaling(new Float[]{known, 1.0F, known});
				form.setMaxMastery(100.0D);
				form.setMasteryPerHitDealt(0.04D);
				form.setMasteryPerHitReceived(0.04D);
				form.setPassiveMasteryEveryFiveSeconds(0.006D);
				form.setMaxCostMultiplier(0.75D);
				form.setStackDrainMultiplier(2.0D);
				forms.put(id, form);
			} else if (i < 3) {
				// Older default multipliers are replaced; customised values are left alone.
				if (form.getStrMultiplier() == oldStr[i]) form.setStrMultiplier(MULTIPLIERS[i]);
				if (form.getSkpMultiplier() == oldStr[i]) form.setSkpMultiplier(MULTIPLIERS[i]);
				if (form.getDefMultiplier() == oldDef[i]) form.setDefMultiplier(MULTIPLIERS[i]);
				if (form.getPwrMultiplier() == oldPwr[i]) form.setPwrMultiplier(MULTIPLIERS[i]);
				// A max-stats multiplier of exactly 1.5 on these three tiers is reset to 1.0.
				if (form.getMaxStatsMultiplier() == 1.5D) form.setMaxStatsMultiplier(1.0D);
			}
			form.setFormRequisite("");
			form.setUnlockOnMastery(0D);
			form.setAllowFreeTransformOnMastery(0D);
			ChampionsFormLooks.applyAndroid(form, i + 1);
		}
		group.setForms(forms);
		enforceAndroidPolicy(group);
	}

	/** Sets tier, quest and skill level of every known Android form in the group. */
	private static void enforceAndroidPolicy(FormConfig group) {
		group.setFormType("androidforms");
		for (int i = 0; i < ANDROID_FORMS.size(); i++) {
			FormData form = group.getForm(ANDROID_FORMS.get(i));
			if (form != null) {
				form.setChampionsTier(i + 1);
				form.setChampionsComingSoon(false);
				// The Android base form has no quest and skill level 0; form i needs QUESTS[i] and
				// skill level i, one below its tier, unlike the racial path.
				form.setUnlockQuest(i == 0 ? "" : QUESTS[i]);
				form.setUnlockOnSkillLevel(i);
			}
		}
	}

	/**
	 * Enforce the Champions story gate: forms on a race's path get their tier, quest and skill
	 * level; other forms in story groups are marked as coming soon.
	 */
	public static void enforceStoryPolicy(Map<String, Map<String, FormConfig>> racial) {
		racial.forEach((race, groups) -> {
			List<String> paths = PATHS.get(race);
			if (paths == null) return;
			groups.forEach((groupName, group) -> {
				// Any group that holds a path form becomes a story group, whatever its type was.
				// Once a group is a story group, forms off the path get tier 0 and are marked
				// coming soon, wherever they stand in the group.
				if (group.getForms().keySet().stream().anyMatch(name -> paths.contains(groupName + "/" + name))) {
					group.setFormType("superforms");
				}
				for (var formEntry : group.getForms().entrySet()) {
					int index = paths.indexOf(groupName + "/" + formEntry.getKey());
					FormData form = formEntry.getValue();
					if (index >= 0) {
						form.setChampionsTier(index + 1);
						form.setChampionsComingSoon(false);
						// Path membership overrides any quest or skill level the config had for
						// these forms.
						form.setUnlockQuest(QUESTS[index]);
						form.setUnlockOnSkillLevel(index + 1);
					} else if (group.getFormType().equalsIgnoreCase("superforms")) {
						// Forms outside the story path stay locked.
						form.setChampionsTier(0);
						form.setChampionsComingSoon(true);
					}
				}
				// Story groups list their forms by tier, untiered forms last.
				if (group.getFormType().equalsIgnoreCase("superforms")) {
					var ordered = new LinkedHashMap<String, FormData>();
					// The sort is stable, so forms with equal tiers keep their order; tiers {3, 0,
					// 1} end up ordered tier 1, tier 3, untiered.
					group.getForms().entrySet().stream()
							.sorted(Comparator.comparingInt(entry -> entry.getValue().getChampionsTier() > 0
									? entry.getValue().getChampionsTier() : Integer.MAX_VALUE))
							.forEach(entry -> ordered.put(entry.getKey(), entry.getValue()));
					group.setForms(ordered);
				}
			});
			// Running last leaves the Android group's type, tiers and quests as the Android rules
			// set them, whatever the story pass changed.
			if (race.equals("human") && groups.containsKey("androidforms")) {
				enforceAndroidPolicy(groups.get("androidforms"));
			}
		});
	}

	/**
	 * Non-human players are never blocked from buying Android levels, and skills other than these
	 * two are never blocked here.
	 */
	public static boolean canPurchaseStoryLevel(StatsData data, String skill, int level) {
		if ("androidforms".equalsIgnoreCase(skill)) {
			if (!"human".equalsIgnoreCase(data.getCharacter().getRaceName())) return true;
			// Android level n needs QUESTS[n], matching the quest set on form n; levels outside 1
			// to 6 are refused.
			return level >= 1 && level < ANDROID_FORMS.size()
					&& data.getPlayerQuestData().isQuestCompleted(QUESTS[level]);
		}
		if ("superforms".equalsIgnoreCase(skill) && PATHS.containsKey(data.getCharacter().getRaceName())) {
			// Story level n needs QUESTS[n - 1]; levels outside 1 to 7 are refused.
			return level >= 1 && level <= 7
					&& data.getPlayerQuestData().isQuestCompleted(QUESTS[level - 1]);
		}
		return true;
	}

	/**
	 * Mirrors canPurchaseStoryLevel and returns null wherever that method does not require a
	 * quest.
	 */
	public static String storyQuestFor(StatsData data, String skill, int level) {
		String race = data.getCharacter().getRaceName();
		if ("androidforms".equalsIgnoreCase(skill)) {
			return "human".equalsIgnoreCase(race) && level >= 1 && level < ANDROID_FORMS.size()
					? QUESTS[level] : null;
		}
		return "superforms".equalsIgnoreCase(skill) && PATHS.containsKey(race)
				&& level >= 1 && level <= 7 ? QUESTS[level - 1] : null;
	}

	/**
	 * Story skill prices: positive configured values are kept, missing ones fall back to the
	 * defaults and never drop below the previous level.
	 */
	public static Integer[] storyCosts(Integer[] configured) {
		Integer[] fallback = {13000, 21000, 31000, 42000, 52000, 65000, 78000};
		Integer[] costs = Arrays.copyOf(fallback, 7);
		for (int i = 0; i < costs.length; i++) {
			// Example: configured {50000} gives 50000 for level 1, raises levels 2 to 4 from their
			// defaults to 50000, then 52000, 65000 and 78000.
			if (configured != null && i < configured.length && configured[i] != null && configured[i] > 0) {
				costs[i] = configured[i];
			} else if (i > 0) {
				// Only fallback entries are raised; a positive configured value is kept even when
				// lower than the one before it.
				costs[i] = Math.max(costs[i], costs[i - 1]);
			}
		}
		return costs;
	}

	/** Android skill prices, resolved the same way as the story prices. */
	public static Integer[] androidCosts(Integer[] configured) {
		// Same rules as storyCosts, over six levels.
		Integer[] fallback = {42000, 104000, 104000, 104000, 104000, 104000};
		Integer[] costs = Arrays.copyOf(fallback, fallback.length);
		for (int i = 0; i < costs.length; i++) {
			if (configured != null && i < configured.length && configured[i] != null && configured[i] > 0) {
				costs[i] = configured[i];
			} else if (i > 0) {
				costs[i] = Math.max(costs[i], costs[i - 1]);
			}
		}
		return costs;
	}

	/**
	 * Races without a case, such as saiyan or human, share the default colour.
	 */
	public static String color(String race) {
		return switch (race) {
			case "namekian" -> "#78CF96";
			case "sphinxian" -> "#B58CE8";
			case "demon" -> "#DE657D";
			case "grays" -> "#D98462";
			default -> "#E8C975";
		};
	}

	public static double legendaryMultiplier(StatsData data, int stack) {
		return legendaryMultiplier(data, stack, "STR");
	}

	/** The strongest unlocked story multiplier for the stat, plus the legendary stack (1 to 3). */
	public static double legendaryMultiplier(StatsData data, int stack, String stat) {
		double story = 1.0D;
		// Android groups are skipped, so only racial story forms set the base multiplier.
		for (var group : ConfigManager.getAllFormsForRace(data.getCharacter().getRaceName()).values()) {
			for (var form : group.getForms().values()) {
				if (!"androidforms".equalsIgnoreCase(group.getFormType()) && form.getChampionsTier() > 0
						&& storyUnlocked(data, form)
						&& data.getSkills().getSkillLevel("superforms") >= form.getChampionsTier()) {
					// The best qualifying form wins, and 1.0 is the floor when none qualifies.
					story = Math.max(story, attributeMultiplier(form, stat));
				}
			}
		}
		// The stack is clamped to 1 to 3 and added, not multiplied: a best STR of 8.0 with stack 5
		// gives 8.0 + 3 = 11.0.
		return story + Math.max(1, Math.min(3, stack));
	}

	static double attributeMultiplier(FormData form, String stat) {
		return switch (stat.toUpperCase(Locale.ROOT)) {
			case "STR" -> form.getStrMultiplier();
			case "SKP" -> form.getSkpMultiplier();
			case "DEF" -> form.getDefMultiplier();
			case "STM" -> form.getStmMultiplier();
			// RES has no multiplier of its own and uses the mean of DEF and STM; 2.0 and 3.0 give
			// 2.5.
			case "RES" -> (form.getDefMultiplier() + form.getStmMultiplier()) / 2.0D;
			case "VIT" -> form.getVitMultiplier();
			case "PWR" -> form.getPwrMultiplier();
			case "ENE" -> form.getEneMultiplier();
			default -> 1.0D;
		};
	}

	/** Applies body colours, aura, lightning and scaling for a new race's story tier. */
	private static void applyAppearance(FormData form, String race, int tier) {
		form.setKeepBaseFormHeadBones(true);
		String[] palette = switch (race) {
			case "sphinxian" -> new String[]{"#AB88C7", "#9871BF", "#8960AF", "#785199", "#B29ACC", "#654481", "#C4AEDB"};
			case "demon" -> new String[]{"#D69A9E", "#CA7A82", "#B96274", "#995066", "#C28B99", "#793C58", "#AE718F"};
			default -> new String[]{"#E8E5EF", "#E3DFED", "#D8D2E5", "#CDC5DD", "#EFEBF4", "#DDD0E0", "#F4EFF8"};
		};
		form.setBodyColor1(palette[tier]);
		form.setBodyColor2(palette[tier]);
		form.setBodyColor3(palette[tier]);
		form.setAuraColor(color(race));
		form.setHasLightnings(tier >= 5);
		form.setLightningColor(tier >= 6 ? "#F5E5FF" : color(race));
		// Tier offsets are not monotonic: tier index 4 is slimmer than tier indices 2 and 3, while
		// height rises by 0.004 per tier.
		float bodyScale = 0.9375F + new float[]{0, 0.015F, 0.055F, 0.08F, 0.03F, 0.07F, 0.09F}[tier];
		form.setModelScaling(new Float[]{bodyScale, 0.9375F + tier * 0.004F, bodyScale});
	}

	/**
	 * Racial story forms are available only after their learning quest or skill level.
	 * Coming-soon forms are never available.
	 */
	public static boolean storyUnlocked(StatsData data, FormData form) {
		// This check comes first, so no later rule can open a form marked coming soon.
		if (form.isChampionsComingSoon()) return false;
		if (data.getPlayer() != null && data.getPlayer().m_7500_()) return true;
		// Legendary stacks are only available with the mutant effect.
		if (form.getChampionsLegendaryStack() > 0) return data.getEffects().hasEffect("mutant");
		// The Android base form needs neither a quest nor a skill level.
		return form.getChampionsTier() <= 0
				|| ("androidbase".equals(form.getName()) && form.getUnlockOnSkillLevel() == 0
				&& form.getUnlockQuest().isBlank())
				|| data.getPlayerQuestData().isQuestCompleted(form.getUnlockQuest())
				|| hasLearnedStoryForm(data, form);
	}

	/** The owning skill's level counts as the learning record for a race's story tiers. */
	private static boolean hasLearnedStoryForm(StatsData data, FormData form) {
		int tier = form.getChampionsTier() - 1;
		// The form's quest must still be the default for its tier, so a form with a changed quest
		// cannot be unlocked through skill level.
		if (tier < 0 || tier >= QUESTS.length || !QUESTS[tier].equals(form.getUnlockQuest())) return false;
		String race = data.getCharacter().getRaceName();
		List<String> path = PATHS.get(race);
		// A racial path form counts only when stored at its tier's path slot with skill level tier
		// + 1, the values enforceStoryPolicy stamps.
		if (path != null && tier < path.size() && path.get(tier).endsWith("/" + form.getName())
				&& Objects.equals(form.getUnlockOnSkillLevel(), tier + 1)) {
			return data.getSkills().isUnlockedAtLevel("superforms", tier + 1);
		}
		// Otherwise a human Android form qualifies only after the Android upgrade, with skill
		// level equal to its zero-based index.
		return "human".equals(race) && data.getStatus().isAndroidUpgraded()
				&& ANDROID_FORMS.get(tier).equals(form.getName())
				&& Objects.equals(form.getUnlockOnSkillLevel(), tier)
				&& data.getSkills().isUnlockedAtLevel("androidforms", tier);
	}

}
