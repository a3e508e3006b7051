package com.dragonminez.common.hair;

import com.dragonminez.champions.cabelov2.modelo.HairCodec;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.character.Character;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;

/**
 * The preset hairs and the hair codes.
 *
 * <p>Presets 1 to {@link #PRESET_COUNT} are the built-in styles, each in four versions (base, SSJ,
 * SSJ2, SSJ3) made from a few numbers of the preset: how many strands each face holds and how long
 * they are. More ids can be registered with a code of their own ({@link #registerPreset}).</p>
 *
 * <p>A hair code is "DMZ5:" followed by the saved hair (NBT, raw deflate, URL-safe base64 without
 * padding); a full set code is "DMZF5:" followed by a tag holding the base, SSJ, SSJ2 and SSJ3
 * hairs under "h0" to "h3". Codes of other versions are not read here.</p>
 */
public final class HairManager {
	/** Number of built-in presets. */
	public static final int PRESET_COUNT = 27;
	static final String CODE_PREFIX = "DMZ5:";
	static final String SET_PREFIX = "DMZF5:";
	/** Decompressed codes larger than this are refused. */

	private static final Map<Integer, String> REGISTERED = new ConcurrentHashMap<>();

	private HairManager() {
	}

	public static int getPresetCount() {
		return PRESET_COUNT;
	}

	/** A built-in preset id, or one registered with a code. */
	public static boolean isPresetId(int id) {
		return id >= 1 && id <= PRESET_COUNT || REGISTERED.containsKey(id);
	}

	/** Registers (or replaces) the preset {@code id} as a hair code. */
	public static void registerPreset(int id, String code) {
		if (id > 0 && code != null && !code.isBlank()) REGISTERED.put(id, code.trim());
	}

	/** Whether the race of the character wears hair: its race config gives it a default hair. */
	public static boolean canUseHair(Character character) {
		if (character == null) return false;
		RaceCharacterConfig race = ConfigManager.getRaceCharacter(character.getRaceName());
		return race != null && race.getDefaultHairType() != null && race.getDefaultHairType() > 0;
	}

	public static CustomHair getPresetHair(int id, String color) {
		return preset(id, 0, color);
	}

	public static CustomHair getPresetHairSSJ(int id, String color) {
		return preset(id, 1, color);
	}

	public static CustomHair getPresetHairSSJ2(int id, String color) {
		return preset(id, 2, color);
	}

	public static CustomHair getPresetHairSSJ3(int id, String color) {
		return preset(id, 3, color);
	}

	/**
	 * Version {@code form} (0 base, 1 SSJ, 2 SSJ2, 3 SSJ3) of a preset, a new hair on every call;
	 * null when the id has no hair this class can build or read. A non-null colour becomes the
	 * hair's global colour.
	 */
	static CustomHair preset(int id, int form, String color) {
		CustomHair hair;
		if (id >= 1 && id <= PRESET_COUNT) {
			hair = builtIn(id, form);
		} else {
			String code = REGISTERED.get(id);
			CustomHair[] set = code == null ? null : isFullSetCode(code) ? fromFullSetCode(code) : null;
			CustomHair single = code != null && set == null ? fromCode(code) : null;
			hair = set != null ? (form < set.length ? set[form] : null) : single;
		}
		if (hair != null && color != null) hair.setGlobalColor(color);
		return hair;
	}

	/**
	 * A built-in preset. The preset id picks how many slots of each face hold a strand and how
	 * long the strands are; each SSJ level adds a cube to every strand and turns them further up,
	 * and SSJ3 grows the back strands down to the waist.
	 */
	static CustomHair builtIn(int id, int form) {
		CustomHair hair = new CustomHair();
		int length = 2 + id % 3 + form;
		int[] counts = {4 + id % 5, 6 + id % 7, 2 + id % 4, 2 + id % 4, 8 + id % 9};
		for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
			int count = Math.min(face.maxStrands, counts[face.ordinal()]);
			for (int i = 0; i < count; i++) {
				HairStrand strand = hair.getStrand(face, i);
				boolean waist = form == 3 && face == CustomHair.HairFace.BACK;
				strand.setLength(waist ? 8 : length);
				strand.setLengthScale(waist ? 2.0F : 1.0F);
				strand.setCubeSize(1.5F, 2.0F, 1.5F);
				// Strands lean up more at each level and fan out a little across the face.
				strand.setRotation(-15.0F * form - (face == CustomHair.HairFace.TOP ? 20.0F : 0.0F),
						(i % 4 - 1.5F) * 10.0F, (i % 2 == 0 ? 1 : -1) * 5.0F * (1 + id % 3));
				strand.setCurve(waist ? 4.0F : 8.0F - 2.0F * form, 0.0F, 0.0F);
			}
		}
		return hair;
	}

	// Codes

	/** The code of one hair; empty when it cannot be written. */
	public static String toCode(CustomHair hair) {
		try {
			return CODE_PREFIX + encode((hair == null ? new CustomHair() : hair).save());
		} catch (IOException e) {
			return "";
		}
	}

	/** Whether the code is a full set code (of any version). */
	public static boolean isFullSetCode(String code) {
		return code != null && code.trim().startsWith("DMZF");
	}

	/** The hair of a "DMZ5:" code, or null when the code is not one or cannot be read. */
	public static CustomHair fromCode(String code) {
		CompoundTag tag = read(code, CODE_PREFIX);
		return tag == null ? null : CustomHair.fromTag(tag);
	}

	/** The base, SSJ, SSJ2 and SSJ3 hairs of a "DMZF5:" code, or null when it cannot be read. */
	public static CustomHair[] fromFullSetCode(String code) {
		CompoundTag tag = read(code, SET_PREFIX);
		if (tag == null) return null;
		CustomHair[] hairs = new CustomHair[4];
		for (int i = 0; i < hairs.length; i++) {
			hairs[i] = tag.m_128425_("h" + i, 10) ? CustomHair.fromTag(tag.m_128469_("h" + i)) : new CustomHair();
		}
		return hairs;
	}

	private static CompoundTag read(String code, String prefix) {
		if (code == null) return null;
		String trimmed = code.trim();
		if (!trimmed.startsWith(prefix)) return null;
		try {
			return decode(trimmed.substring(prefix.length()));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	static String encode(CompoundTag tag) throws IOException {
		return HairCodec.encode(tag);
	}

	static CompoundTag decode(String text) throws IOException {
		return HairCodec.decode(text);
	}
}
