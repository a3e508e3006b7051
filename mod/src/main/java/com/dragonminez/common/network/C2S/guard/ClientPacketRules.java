package com.dragonminez.common.network.C2S.guard;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/**
 * Pure validation predicates for guarded C2S packets, kept apart from the handlers so the
 * allow and reject boundaries are testable without a server.
 */
public final class ClientPacketRules {

	private ClientPacketRules() {
	}

	// --- Character creation ---
	public static final int RACE_CAP = 32;
	public static final int GENDER_CAP = 16;
	public static final int CLASS_CAP = 32;

	// --- Appearance sync ---
	public static final int BONE_CAP = 64;
	public static final int COLOR_CAP = 8;
	/** Generous bound on body/eyes/nose/mouth/tattoo preset indices. */
	public static final int MAX_FEATURE_INDEX = 100;
	public static final int MAX_FACE_STYLE = 511;
	public static final float MIN_BOOB_SCALE = 0.0f;
	public static final float MAX_BOOB_SCALE = 2.0f;
	/** Cap on '+'-joined head bone tokens. */
	public static final int MAX_HEAD_BONE_TOKENS = 8;
	public static final int MAX_WISH_SELECTION = 16;

	/** The only skill ids that may be toggled. */
	public static final Set<String> TOGGLEABLE_SKILLS =
			Set.of("kiprotection", "ki_infusion", "jump", "sprint", "kisense");

	private static final Pattern HEX_COLOR = Pattern.compile("#[0-9a-fA-F]{6}");

	public static boolean isHexColor(String color) {
		// matches() needs the whole string, so "#a1B2c3" passes and "#a1B2c3x" fails. The length
		// check rejects other lengths before the regex runs.
		return color != null && color.length() == 7 && HEX_COLOR.matcher(color).matches();
	}

	public static boolean isGender(String gender) {
		// Case-sensitive, so "Male" is rejected. Null returns false.
		return "male".equals(gender) || "female".equals(gender);
	}

	/** NaN passes plain comparisons, so finite-ness is mandatory. */
	public static boolean validBoobScale(float scale) {
		return Float.isFinite(scale) && scale >= MIN_BOOB_SCALE && scale <= MAX_BOOB_SCALE;
	}

	public static boolean validFeature(int index) {
		return index >= 0 && index <= MAX_FEATURE_INDEX;
	}

	public static boolean validFaceStyle(int faceStyle) {
		return faceStyle >= 0 && faceStyle <= MAX_FACE_STYLE;
	}

	/**
	 * hairId 0 is legal for every race; anything else must equal the race's default hair or
	 * be a registered preset.
	 */
	public static boolean validHairId(int hairId, RaceRules race) {
		if (hairId == 0) {
			return true;
		}
		// Negative ids are rejected before the preset predicate runs, even if it would accept
		// them.
		if (hairId < 0) {
			return false;
		}
		// With a null preset predicate, only 0 or the race default passes.
		return race.defaultHairId() == hairId
				|| (race.isPreset() != null && race.isPreset().test(hairId));
	}

	public static boolean validHeadBone(String bone, Collection<String> allowedTokens) {
		if (bone == null) {
			return false;
		}
		// An empty bone means no head bone and is always valid, even when allowedTokens is null.
		if (bone.isEmpty()) {
			return true;
		}
		if (bone.length() > BONE_CAP) {
			return false;
		}
		// The limit of -1 keeps empty tokens, so "hair+" or "+hair" gives an empty token that is
		// rejected below.
		String[] tokens = bone.split("\\+", -1);
		// For example, nine tokens fail even when each is allowed and the string fits within
		// BONE_CAP.
		if (tokens.length > MAX_HEAD_BONE_TOKENS) {
			return false;
		}
		for (String token : tokens) {
			if (token.isEmpty() || allowedTokens == null || !allowedTokens.contains(token)) {
				return false;
			}
		}
		return true;
	}

	/** Appearance values sent by the client. */
	public record Appearance(
			int hairId, int bodyType, int eyesType, int faceStyle, int noseType, int mouthType,
			int tattooType, float boobScale, String activeHeadBone, String hairColor, String bodyColor,
			String bodyColor2, String bodyColor3, String eye1Color, String eye2Color, String auraColor) {
	}

	/** Race-specific data the wire-level checks need (server config in production). */
	public record RaceRules(
			IntPredicate isPreset, int defaultHairId, Set<String> headBoneTokens) {
	}

	/** Returns a short description of the first invalid value, or {@code null} if all are valid. */
	public static String appearanceProblem(Appearance appearance, RaceRules race) {
		// Checks run in a fixed order, and only the first failure is reported.
		if (appearance == null || race == null) {
			return "missing";
		}
		if (!validFeature(appearance.bodyType()) || !validFeature(appearance.eyesType())
				|| !validFeature(appearance.noseType()) || !validFeature(appearance.mouthType())
				|| !validFeature(appearance.tattooType())) {
			return "feature index";
		}
		if (!validFaceStyle(appearance.faceStyle())) {
			return "face style";
		}
		if (!validBoobScale(appearance.boobScale())) {
			return "body scale";
		}
		if (!validHairId(appearance.hairId(), race)) {
			return "hair id " + appearance.hairId();
		}
		if (!validHeadBone(appearance.activeHeadBone(), race.headBoneTokens())) {
			return "head bone";
		}
		if (!isHexColor(appearance.hairColor()) || !isHexColor(appearance.bodyColor())
				|| !isHexColor(appearance.bodyColor2()) || !isHexColor(appearance.bodyColor3())
				|| !isHexColor(appearance.eye1Color()) || !isHexColor(appearance.eye2Color())
				|| !isHexColor(appearance.auraColor())) {
			return "colour";
		}
		return null;
	}

	/** Toggleable-skill allowlist (fixed set; arbitrary skill ids are rejected). */
	public static boolean toggleAllowed(String skillId) {
		// Lowercasing with Locale.ROOT makes "KiSense" match "kisense" whatever the server locale.
		return skillId != null && TOGGLEABLE_SKILLS.contains(skillId.toLowerCase(Locale.ROOT));
	}

	/**
	 * Whether a purchase must go through a master: always for non-form skills, stack skills and
	 * master-only forms.
	 */
	public static boolean purchaseNeedsMaster(boolean formSkill, boolean stackSkill, boolean masterOnlyForm) {
		// A form skill that is neither a stack skill nor master-only (true, false, false) is the
		// only case that needs no master.
		return !formSkill || stackSkill || masterOnlyForm;
	}

	/** Server-configured sale price, or the sentinel {@code -1} when absent or negative. */
	public static int salePrice(Integer configuredPrice) {
		// For example, null gives -1, -5 gives -1, 0 gives 0 and 25 gives 25.
		return configuredPrice == null || configuredPrice < 0 ? -1 : configuredPrice;
	}

	/** NaN passes plain comparisons, so finite-ness is mandatory (same rule as boobScale). */
	public static boolean allFinite(float... values) {
		// A null array fails. An empty array passes.
		if (values == null) {
			return false;
		}
		for (float value : values) {
			if (!Float.isFinite(value)) {
				return false;
			}
		}
		return true;
	}

	/** Trims and truncates a user-defined name, falling back when it is empty. */
	public static String capName(String name, int max, String fallback) {
		String trimmed = name == null ? "" : name.trim();
		if (trimmed.isEmpty()) {
			return fallback;
		}
		// For example, "  abcdef " with max 3 gives "abc". The fallback itself is returned
		// untrimmed and untruncated.
		return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
	}
}
