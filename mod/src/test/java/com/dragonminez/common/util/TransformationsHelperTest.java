/*
 * Checks the transformation rules against small form groups built in memory. Each FormData is
 * parsed by Gson from a JSON fragment, and groups are put into insertion-ordered maps. saiyan()
 * feeds those groups through progression, and next then queries the result with a predicate that
 * stands for the unlocked forms. next turns the answer into "group/name" or null, so each test
 * compares one string. The remaining tests call the skill-level, group, compatibility, stacking,
 * requisite and naming rules directly with hand-made forms.
 */
package com.dragonminez.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.FormConfig.FormData;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** The next-form and stacking rules of a transformation. */
class TransformationsHelperTest {
	/**
	 * Shared by every form() call, which builds FormData straight from JSON, so each test sets
	 * only the fields it names.
	 */
	private static final Gson GSON = new Gson();

	private static FormData form(String json) {
		return GSON.fromJson(json, FormData.class);
	}

	private static FormData form(String name, int tier) {
		// The JSON is built by plain concatenation with no escaping, so a name must not hold a
		// quote; form("oozaru", 1) parses {"name":"oozaru","championsTier":1}.
		return form("{\"name\":\"" + name + "\",\"championsTier\":" + tier + "}");
	}

	private static FormConfig group(String name, String type, FormData... forms) {
		FormConfig group = new FormConfig();
		group.setGroupName(name);
		group.setFormType(type);
		// A LinkedHashMap keeps the forms in the order passed, keyed by their own names, so a
		// repeated name replaces the earlier entry in that entry's first slot.
		Map<String, FormData> map = new LinkedHashMap<>();
		for (FormData f : forms) map.put(f.getName(), f);
		group.setForms(map);
		return group;
	}

	/** A Saiyan-like race: Oozaru on tier 1, the grades on 2 and 3, the mastered line from 4. */
	private static List<TransformationsHelper.FormRef> saiyan() {
		// Groups are passed in the order oozaru, ssgrades, supersaiyan, with tiers oozaru 1,
		// goldenoozaru 0, supersaiyan 2, supersaiyangrade2 3, supersaiyanmastered 4 and
		// supersaiyan2 5.
		Map<String, FormConfig> groups = new LinkedHashMap<>();
		groups.put("oozaru", group("oozaru", "superforms", form("oozaru", 1), form("goldenoozaru", 0)));
		groups.put("ssgrades", group("ssgrades", "superforms", form("supersaiyan", 2), form("supersaiyangrade2", 3)));
		groups.put("supersaiyan", group("supersaiyan", "superforms", form("supersaiyanmastered", 4), form("supersaiyan2", 5)));
		return TransformationsHelper.progression(groups, false);
	}

	private static Predicate<TransformationsHelper.FormRef> only(String... names) {
		Set<String> set = Set.of(names);
		// Matches on the form name alone, so a listed name counts as unlocked in whichever group
		// it sits.
		return ref -> set.contains(ref.name());
	}

	private static Predicate<TransformationsHelper.FormRef> all() {
		return ref -> true;
	}

	private static String next(String group, String form, Predicate<TransformationsHelper.FormRef> unlocked) {
		TransformationsHelper.FormRef ref = TransformationsHelper.next(saiyan(), group, form, unlocked);
		// Flattens the result to "group/name", or to null when next finds no form, so assertEquals
		// can compare a single string.
		return ref == null ? null : ref.group() + "/" + ref.name();
	}

	@Test
	void fromBaseTheFirstUnlockedFormThatNeedsNoMoon() {
		// With every form unlocked, the expected start is supersaiyan at tier 2, not oozaru at the
		// lower tier 1.
		assertEquals("ssgrades/supersaiyan", next("", "", all()));
	}

	@Test
	void fromBaseOozaruOnlyWhenNothingElseIsUnlocked() {
		// Only when oozaru is the one unlocked form does the base state lead to it.
		assertEquals("oozaru/oozaru", next("", "", only("oozaru")));
	}

	@Test
	void aTieredFormGoesToTheLowestHigherUnlockedTierInAnyGroup() {
		// From supersaiyan (tier 2) with only tiers 4 and 5 unlocked and supersaiyangrade2 (tier
		// 3) locked, the expected step leaves ssgrades for the supersaiyan group at tier 4.
		assertEquals("supersaiyan/supersaiyanmastered", next("ssgrades", "supersaiyan", only("supersaiyanmastered", "supersaiyan2")));
	}

	@Test
	void theHighestTierHasNoNextForm() {
		// supersaiyan2 has tier 5, the highest in the list, so nothing lies above it even with
		// everything unlocked.
		assertNull(next("supersaiyan", "supersaiyan2", all()));
	}

	@Test
	void anOozaruFormStaysInItsGroup() {
		// oozaru moves on to goldenoozaru (tier 0) in its own group rather than to supersaiyan,
		// and goldenoozaru leads nowhere.
		assertEquals("oozaru/goldenoozaru", next("oozaru", "oozaru", all()));
		assertNull(next("oozaru", "goldenoozaru", all()));
	}

	@Test
	void aFormUnlocksAtItsSkillLevel() {
		FormData grade2 = form("{\"name\":\"supersaiyangrade2\",\"unlockOnSkillLevel\":3}");
		// The level must reach unlockOnSkillLevel: level 2 against 3 fails, and level 3 against 3
		// passes.
		assertFalse(TransformationsHelper.levelUnlocks(2, grade2));
		assertTrue(TransformationsHelper.levelUnlocks(3, grade2));
	}

	@Test
	void theAndroidGroupBelongsToUpgradedAndroidsWhoLeaveTheStoryGroups() {
		FormConfig android = group("androidforms", "androidforms");
		FormConfig story = group("superforms", "superforms");
		FormConfig legendary = group("legendaryforms", "legendaryforms");
		// The androidforms group is allowed only with the flag true, and with the flag true the
		// superforms group is refused while legendaryforms stays allowed.
		assertTrue(TransformationsHelper.groupAllowed("androidforms", android, true));
		assertFalse(TransformationsHelper.groupAllowed("androidforms", android, false));
		assertFalse(TransformationsHelper.groupAllowed("superforms", story, true));
		assertTrue(TransformationsHelper.groupAllowed("legendaryforms", legendary, true));
	}

	@Test
	void formsNamingEachOtherAsIncompatibleDoNotStack() {
		FormData ssj = form("supersaiyan", 2);
		FormData kaioken = form("{\"name\":\"x10\",\"incompatibleWith\":[\"ssgrades.supersaiyan\"]}");
		FormData other = form("{\"name\":\"x2\",\"incompatibleWith\":[\"godforms\"]}");
		// x10 names "ssgrades.supersaiyan" in group.form style, which matches ssj in ssgrades; x2
		// names only "godforms", which fits neither form, so that pair stays compatible.
		assertFalse(TransformationsHelper.areFormsCompatible(ssj, "ssgrades", kaioken, "kaioken"));
		assertTrue(TransformationsHelper.areFormsCompatible(ssj, "ssgrades", other, "kaioken"));
	}

	@Test
	void aNonStackableStackFormNeedsAnUltimateGroupAndNoRaceForm() {
		FormData ultra = form("{\"name\":\"ui\",\"formStackable\":false}");
		// ui has formStackable false: with a null race form, the ultimate group and true it may
		// stack; with kaioken and false it may not; and beside supersaiyan it may not even at
		// masteries of 100.
		assertTrue(TransformationsHelper.canStack(null, "", 0, ultra, "ultimate", 0, true));
		assertFalse(TransformationsHelper.canStack(null, "", 0, ultra, "kaioken", 0, false));
		assertFalse(TransformationsHelper.canStack(form("supersaiyan", 2), "ssgrades", 100, ultra, "ultimate", 100, true));
	}

	@Test
	void stackingOntoARaceFormNeedsBothStackMasteries() {
		FormData ssj = form("{\"name\":\"supersaiyan\",\"stackOnMastery\":50}");
		FormData x2 = form("{\"name\":\"x2\",\"stackOnMastery\":10}");
		// supersaiyan needs mastery 50 and x2 needs 10, so 49/10 and 50/9 each miss one bound
		// while 50/10 meets both, which shows each bound is inclusive.
		assertFalse(TransformationsHelper.canStack(ssj, "ssgrades", 49, x2, "kaioken", 10, false));
		assertFalse(TransformationsHelper.canStack(ssj, "ssgrades", 50, x2, "kaioken", 9, false));
		assertTrue(TransformationsHelper.canStack(ssj, "ssgrades", 50, x2, "kaioken", 10, false));
	}

	@Test
	void aRequisiteNamesAFormOfTheSameGroupOrGroupDotForm() {
		Map<String, FormConfig> groups = new LinkedHashMap<>();
		groups.put("ssgrades", group("ssgrades", "superforms", form("supersaiyan", 2), form("supersaiyangrade2", 3)));
		// A bare name is looked up in the given group; "ssgrades.supersaiyangrade2" names its
		// group itself, so it resolves although the given group is "other"; an empty name gives
		// null.
		assertEquals("supersaiyan", TransformationsHelper.requisite(groups, "ssgrades", "supersaiyan").name());
		assertEquals("ssgrades", TransformationsHelper.requisite(groups, "other", "ssgrades.supersaiyangrade2").group());
		assertNull(TransformationsHelper.requisite(groups, "ssgrades", ""));
	}

	@Test
	void theFormSkillIsTheGroupTypeAndNamesAreTranslationKeys() {
		// The type is trimmed and lower-cased and null yields the empty string, while the display
		// key joins race, group and form after a fixed prefix.
		assertEquals("superforms", TransformationsHelper.getSkillNameForType(" SuperForms "));
		assertEquals("", TransformationsHelper.getSkillNameForType(null));
		assertEquals("race.dragonminez.saiyan.form.ssgrades.supersaiyan",
				TransformationsHelper.formDisplayKey("saiyan", "ssgrades", "supersaiyan"));
	}
}
