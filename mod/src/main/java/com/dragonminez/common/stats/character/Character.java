/*
 * Holds a character's identity and look, its current form and stack form with their item
 * durations, form masteries and known minigames, and turns all of it into one CompoundTag and
 * back. Most setters normalize what they get: null strings become empty, a blank race becomes
 * "human", colors are kept as upper-case "#RRGGBB" or left unchanged, and tick counts and face
 * styles are clamped at zero. Form data, models and gender rules are looked up through
 * ConfigManager using the stored race and group and form names, so their results depend on both
 * this state and the loaded configs. save writes every field; load reads back only the keys
 * present, and copyFrom chains the two.
 */
package com.dragonminez.common.stats.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.CustomHair;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.player.Player;

/**
 * Who a character is and how it looks: race, gender, class, body, face and colors, its custom hair
 * (base and the three SSJ versions), the form and stacked form it is in (each a group and a form
 * name) with the mastery of each form and stack form, and the minigames it knows.
 */
public class Character {

	/** Mastery points per form, keyed by form group and form name. */
	public static class FormMasteries {
		/**
		 * Insertion order is kept, so save writes masteries in the order they were first set;
		 * setMastery never stores a negative or non-finite value, but load puts saved values back
		 * without that check.
		 */
		private final Map<String, Double> masteries = new LinkedHashMap<>();

		private static String key(String group, String form) {
			// Both parts are lower-cased and null becomes empty, so lookups ignore case: ("SSJ",
			// "Base") and ("ssj", "BASE") both give "ssj/base", and (null, "x") gives "/x".
			return (group == null ? "" : group.toLowerCase(Locale.ROOT)) + "/" + (form == null ? "" : form.toLowerCase(Locale.ROOT));
		}

		public double getMastery(String group, String form) {
			// A form never set reads as 0.
			return masteries.getOrDefault(key(group, form), 0.0D);
		}

		public void setMastery(String group, String form, double value) {
			// Negative values become 0, as do NaN and infinities; for example -5 is stored as 0
			// and 12.5 as 12.5.
			masteries.put(key(group, form), Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D);
		}

		/** Sets the mastery, at most {@code max}. */
		public void setMastery(String group, String form, double value, double max) {
			// The cap comes first and the floor at 0 second: value 120 with max 100 stores 100,
			// and a negative max stores 0.
			setMastery(group, form, Math.min(value, max));
		}

		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			// Each mastery is written under its combined key, so load reads keys that are already
			// in "group/form" form and needs no rebuilding.
			masteries.forEach(tag::m_128347_);
			return tag;
		}

		void load(CompoundTag tag) {
			masteries.clear();
			// The map is cleared first, so a mastery missing from the tag is dropped rather than
			// kept.
			for (String key : tag.m_128431_()) masteries.put(key, tag.m_128459_(key));
		}
	}

	/**
	 * These defaults are what a new character has and what load leaves in place for any key the
	 * tag lacks.
	 */
	private String race = "human";
	private String gender = "male";
	private String characterClass = "warrior";
	private int hairId = 0;
	private boolean renderHairBase = true;
	private String activeHeadBone = "hair";
	private int bodyType = 0;
	private int eyesType = 0;
	private int faceStyle = 0;
	private int noseType = 0;
	private int mouthType = 0;
	private int tattooType = 0;
	private float boobScale = 0.0F;
	/**
	 * Colors are stored as "#RRGGBB" in upper case; every color setter goes through color(), so
	 * bad input leaves these values unchanged.
	 */
	private String bodyColor = "#F5D5A6";
	private String bodyColor2 = "#F5D5A6";
	private String bodyColor3 = "#F5D5A6";
	private String hairColor = "#000000";
	private String eye1Color = "#000000";
	private String eye2Color = "#000000";
	private String auraColor = "#FFFFFF";
	private boolean hasSaiyanTail = false;
	private boolean armored = false;
	/**
	 * Empty strings mean no form; hasActiveForm tests only the form name, so a group set on its
	 * own does not count as being in a form.
	 */
	private String activeFormGroup = "";
	private String activeForm = "";
	/**
	 * The setter keeps this at zero or above, and clearActiveForm resets it to 0.
	 */
	private int activeFormItemDurationTicks;
	private String activeStackFormGroup = "";
	private String activeStackForm = "";
	private int activeStackFormItemDurationTicks;
	/**
	 * Set by setActiveStackForm whenever it gets a non-empty group, and not reset by
	 * clearActiveStackForm, so it keeps the last group used.
	 */
	private String selectedStackFormGroup = "";
	/**
	 * Three slots read and written through the face feature methods, which ignore out-of-range
	 * indices.
	 */
	private final int[] faceFeatureStyles = new int[3];
	private final FormMasteries formMasteries = new FormMasteries();
	private final FormMasteries stackFormMasteries = new FormMasteries();
	/**
	 * The setters replace null with a new CustomHair.
	 */
	private CustomHair hairBase = new CustomHair();
	private CustomHair hairSSJ = new CustomHair();
	private CustomHair hairSSJ2 = new CustomHair();
	private CustomHair hairSSJ3 = new CustomHair();
	/**
	 * A LinkedHashSet keeps minigames in the order learned and drops duplicates.
	 */
	private final Set<String> knownMinigames = new LinkedHashSet<>();

	public String getRace() { return race; }
	/**
	 * A null or blank race becomes "human"; anything else is trimmed and lower-cased, so " Saiyan
	 * " is stored as "saiyan", the form the ConfigManager lookups get.
	 */
	public void setRace(String race) { this.race = race == null || race.isBlank() ? "human" : race.trim().toLowerCase(Locale.ROOT); }
	public String getGender() { return gender; }
	/**
	 * Unlike race, a null gender becomes an empty string, not the "male" default.
	 */
	public void setGender(String gender) { this.gender = gender == null ? "" : gender; }
	public String getCharacterClass() { return characterClass; }
	public void setCharacterClass(String characterClass) { this.characterClass = characterClass == null ? "" : characterClass; }
	public int getHairId() { return hairId; }
	public void setHairId(int hairId) { this.hairId = hairId; }
	public boolean isRenderHairBase() { return renderHairBase; }
	public void setRenderHairBase(boolean renderHairBase) { this.renderHairBase = renderHairBase; }
	public String getActiveHeadBone() { return activeHeadBone; }
	public void setActiveHeadBone(String activeHeadBone) { this.activeHeadBone = activeHeadBone == null ? "" : activeHeadBone; }
	public int getBodyType() { return bodyType; }
	public void setBodyType(int bodyType) { this.bodyType = bodyType; }
	public int getEyesType() { return eyesType; }
	public void setEyesType(int eyesType) { this.eyesType = eyesType; }
	public int getFaceStyle() { return faceStyle; }
	public void setFaceStyle(int faceStyle) { this.faceStyle = faceStyle; }
	public int getNoseType() { return noseType; }
	public void setNoseType(int noseType) { this.noseType = noseType; }
	public int getMouthType() { return mouthType; }
	public void setMouthType(int mouthType) { this.mouthType = mouthType; }
	public int getTattooType() { return tattooType; }
	public void setTattooType(int tattooType) { this.tattooType = tattooType; }
	public float getBoobScale() { return boobScale; }
	public void setBoobScale(float boobScale) { this.boobScale = boobScale; }
	public String getBodyColor() { return bodyColor; }
	public void setBodyColor(String bodyColor) { this.bodyColor = color(bodyColor, this.bodyColor); }
	public String getBodyColor2() { return bodyColor2; }
	public void setBodyColor2(String bodyColor2) { this.bodyColor2 = color(bodyColor2, this.bodyColor2); }
	public String getBodyColor3() { return bodyColor3; }
	public void setBodyColor3(String bodyColor3) { this.bodyColor3 = color(bodyColor3, this.bodyColor3); }
	public String getHairColor() { return hairColor; }
	public void setHairColor(String hairColor) { this.hairColor = color(hairColor, this.hairColor); }
	public String getEye1Color() { return eye1Color; }
	public void setEye1Color(String eye1Color) { this.eye1Color = color(eye1Color, this.eye1Color); }
	public String getEye2Color() { return eye2Color; }
	public void setEye2Color(String eye2Color) { this.eye2Color = color(eye2Color, this.eye2Color); }
	public String getAuraColor() { return auraColor; }
	public void setAuraColor(String auraColor) { this.auraColor = color(auraColor, this.auraColor); }
	// Custom hair (used while HairId is 0); setting null puts an empty hair

	public CustomHair getHairBase() { return hairBase; }
	public void setHairBase(CustomHair hair) { hairBase = hair == null ? new CustomHair() : hair; }
	public CustomHair getHairSSJ() { return hairSSJ; }
	public void setHairSSJ(CustomHair hair) { hairSSJ = hair == null ? new CustomHair() : hair; }
	public CustomHair getHairSSJ2() { return hairSSJ2; }
	public void setHairSSJ2(CustomHair hair) { hairSSJ2 = hair == null ? new CustomHair() : hair; }
	public CustomHair getHairSSJ3() { return hairSSJ3; }
	public void setHairSSJ3(CustomHair hair) { hairSSJ3 = hair == null ? new CustomHair() : hair; }

	public boolean isHasSaiyanTail() { return hasSaiyanTail; }
	public void setHasSaiyanTail(boolean hasSaiyanTail) { this.hasSaiyanTail = hasSaiyanTail; }
	/**
	 * There is no setter here; in this class only load changes this flag.
	 */
	public boolean getArmored() { return armored; }

	/** Whether the race of the character has a gender to choose (its character config says; true without one). */
	public boolean canHaveGender() {
		RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
		// Without a character config for the race, gender is allowed.
		return config == null || config.getHasGender();
	}

	/** The race id, in lower case. */
	public String getRaceName() { return race; }

	/** A color kept as "#RRGGBB"; anything that is not a hex color keeps the old value. */
	static String color(String value, String fallback) {
		// Null keeps the old value without any parsing.
		if (value == null) return fallback;
		String hex = value.trim();
		// The leading "#" is optional, so "ff0000" is accepted as well as "#ff0000".
		if (hex.startsWith("#")) hex = hex.substring(1);
		// Exactly six hex digits are needed: "abc" or "#12345G" keep the old value.
		if (!hex.matches("[0-9a-fA-F]{6}")) return fallback;
		// Example: " #a1b2c3 " is stored as "#A1B2C3".
		return "#" + hex.toUpperCase(Locale.ROOT);
	}

	/** A "#RRGGBB" color as red, green and blue between 0 and 1. */
	public static float[] rgb(String color) {
		// Anything that is not a valid color is read as "#FFFFFF" first, so parsing cannot fail
		// and bad input gives white.
		int value = Integer.parseInt(color(color, "#FFFFFF").substring(1), 16);
		// Example: "#FF8000" gives 255/255 = 1.0, 128/255 ≈ 0.502 and 0/255 = 0.0.
		return new float[]{((value >> 16) & 0xFF) / 255.0F, ((value >> 8) & 0xFF) / 255.0F, (value & 0xFF) / 255.0F};
	}

	public float[] getRgbBodyColor() { return rgb(bodyColor); }
	public float[] getRgbBodyColor2() { return rgb(bodyColor2); }
	public float[] getRgbBodyColor3() { return rgb(bodyColor3); }
	public float[] getRgbHairColor() { return rgb(hairColor); }
	public float[] getRgbEye1Color() { return rgb(eye1Color); }
	public float[] getRgbEye2Color() { return rgb(eye2Color); }
	public float[] getRgbAuraColor() { return rgb(auraColor); }

	/** Face feature style by index (0 eyes, 1 nose, 2 mouth); other indices give 0. */
	public int getFaceFeatureStyle(int index) {
		// Negative or too-large indices read as 0 instead of throwing.
		return index >= 0 && index < faceFeatureStyles.length ? faceFeatureStyles[index] : 0;
	}

	public void setFaceFeatureStyle(int index, int style) {
		// Out-of-range indices are ignored and negative styles are stored as 0.
		if (index >= 0 && index < faceFeatureStyles.length) faceFeatureStyles[index] = Math.max(0, style);
	}

	// Forms

	public String getActiveFormGroup() { return activeFormGroup; }
	public String getActiveForm() { return activeForm; }
	public boolean hasActiveForm() { return !activeForm.isEmpty(); }
	public int getActiveFormItemDurationTicks() { return activeFormItemDurationTicks; }
	/**
	 * Negative tick counts are stored as 0.
	 */
	public void setActiveFormItemDurationTicks(int ticks) { activeFormItemDurationTicks = Math.max(0, ticks); }

	public void setActiveFormGroup(String group) { activeFormGroup = group == null ? "" : group; }

	/** Enters a form of the current group. */
	public void setActiveForm(String form) { activeForm = form == null ? "" : form; }

	/**
	 * Sets group and form together; the item duration ticks are left as they are.
	 */
	public void setActiveForm(String group, String form) {
		setActiveFormGroup(group);
		setActiveForm(form);
	}

	public void clearActiveForm() {
		// Clears group, form and duration together, so a later form does not inherit an old item
		// duration.
		activeFormGroup = "";
		activeForm = "";
		activeFormItemDurationTicks = 0;
	}

	/** Leaves the form; the player and flag of the callers do not change how it is cleared. */
	public void clearActiveForm(Player player, boolean notify) {
		clearActiveForm();
	}

	public void clearActiveForm(Player player) {
		clearActiveForm();
	}

	public String getActiveStackFormGroup() { return activeStackFormGroup; }
	public String getActiveStackForm() { return activeStackForm; }
	public boolean hasActiveStackForm() { return !activeStackForm.isEmpty(); }
	public int getActiveStackFormItemDurationTicks() { return activeStackFormItemDurationTicks; }
	public void setActiveStackFormItemDurationTicks(int ticks) { activeStackFormItemDurationTicks = Math.max(0, ticks); }

	public void setActiveStackForm(String group, String form) {
		// Null parts become empty strings, as for the main form; the item duration is not touched
		// here.
		activeStackFormGroup = group == null ? "" : group;
		activeStackForm = form == null ? "" : form;
		// An empty group leaves the selected stack group unchanged, so clearing through this
		// method still keeps the last choice.
		if (!activeStackFormGroup.isEmpty()) selectedStackFormGroup = activeStackFormGroup;
	}

	public void clearActiveStackForm() {
		// The selected stack group is deliberately kept, so the next stacked transformation uses
		// the same group.
		activeStackFormGroup = "";
		activeStackForm = "";
		activeStackFormItemDurationTicks = 0;
	}

	public void clearActiveStackForm(Player player) {
		clearActiveStackForm();
	}

	public void clearActiveStackForm(Player player, boolean notify) {
		clearActiveStackForm();
	}

	/** The stack form group chosen for the next stacked transformation. */
	public String getSelectedStackFormGroup() { return selectedStackFormGroup; }
	public void setSelectedStackFormGroup(String group) { selectedStackFormGroup = group == null ? "" : group; }

	/** Whether the character is in the great ape (oozaru) form. */
	public boolean isOozaruCached() {
		// Worked out on each call from the form name alone, ignoring case and the group: a form
		// named "GoldenOozaru" also counts.
		return activeForm.toLowerCase(Locale.ROOT).contains("oozaru");
	}

	/** The active form's data from the race's form configs; null in the base form or when the form no longer exists. */
	public FormConfig.FormData getActiveFormData() {
		// The lookup uses the race as stored by setRace, plus the group and form names as stored.
		return hasActiveForm() ? ConfigManager.getForm(race, activeFormGroup, activeForm) : null;
	}

	/** The active stack form's data from the stack form configs; null without one or when it no longer exists. */
	public FormConfig.FormData getActiveStackFormData() {
		// Stack forms are looked up by group and name only, without the race.
		return hasActiveStackForm() ? ConfigManager.getStackForm(activeStackFormGroup, activeStackForm) : null;
	}

	public FormMasteries getFormMasteries() { return formMasteries; }

	/** Mastery points per stack form, keyed by stack group and form name. */
	public FormMasteries getStackFormMasteries() { return stackFormMasteries; }

	/**
	 * The model the character is drawn with: the active form's own model, else the stack form's,
	 * else the race's; empty for the default model.
	 */
	public String getResolvedCustomModel() {
		// The active form's model wins; a form without its own model falls through to the stack
		// form.
		FormConfig.FormData form = getActiveFormData();
		if (form != null && form.hasCustomModel()) return form.getCustomModel().trim();
		FormConfig.FormData stack = getActiveStackFormData();
		if (stack != null && stack.hasCustomModel()) return stack.getCustomModel().trim();
		// With neither form giving a model, the race config decides; a missing config or model
		// gives "", and the result is always trimmed.
		RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
		String model = config == null ? null : config.getCustomModel();
		return model == null ? "" : model.trim();
	}

	/** What decides how the character is drawn: the resolved model, or the race when it has none. */
	public String getRenderLogicKey() {
		String model = getResolvedCustomModel();
		// Example: a "saiyan" with no custom model in any config gives "saiyan"; with a form model
		// "ape " it gives "ape".
		return model.isEmpty() ? race : model;
	}

	/** Model scaling (width, height, depth) of the character; forms keep the base scale of 1. */
	public Float[] getResolvedModelScaling() {
		// A new array is returned on each call, so callers can change it without affecting other
		// callers.
		return new Float[]{1.0F, 1.0F, 1.0F};
	}

	/**
	 * Null is never known; ids are compared exactly, with no case folding.
	 */
	public boolean isMinigameKnown(String gameId) { return gameId != null && knownMinigames.contains(gameId); }
	/**
	 * Null and blank ids are ignored; the set ignores an id learned twice.
	 */
	public void learnMinigame(String gameId) { if (gameId != null && !gameId.isBlank()) knownMinigames.add(gameId); }

	public void copyFrom(Character other) {
		// Copying goes through a saved tag, so this character ends up with its own masteries and
		// minigame set rather than sharing other's; because save writes every key, every field is
		// replaced.
		load(other.save());
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Race", race);
		tag.m_128359_("Gender", gender);
		tag.m_128359_("Class", characterClass);
		tag.m_128405_("HairId", hairId);
		tag.m_128379_("RenderHairBase", renderHairBase);
		tag.m_128359_("ActiveHeadBone", activeHeadBone);
		tag.m_128405_("BodyType", bodyType);
		tag.m_128405_("EyesType", eyesType);
		tag.m_128405_("FaceStyle", faceStyle);
		tag.m_128405_("NoseType", noseType);
		tag.m_128405_("MouthType", mouthType);
		tag.m_128405_("TattooType", tattooType);
		tag.m_128350_("BoobScale", boobScale);
		tag.m_128359_("BodyColor", bodyColor);
		tag.m_128359_("BodyColor2", bodyColor2);
		tag.m_128359_("BodyColor3", bodyColor3);
		tag.m_128359_("HairColor", hairColor);
		tag.m_128359_("Eye1Color", eye1Color);
		tag.m_128359_("Eye2Color", eye2Color);
		tag.m_128359_("AuraColor", auraColor);
		tag.m_128379_("HasSaiyanTail", hasSaiyanTail);
		tag.m_128379_("isArmored", armored);
		tag.m_128359_("CurrentFormGroup", activeFormGroup);
		tag.m_128359_("CurrentForm", activeForm);
		tag.m_128405_("ActiveFormItemDurationTicks", activeFormItemDurationTicks);
		tag.m_128359_("CurrentStackFormGroup", activeStackFormGroup);
		tag.m_128359_("CurrentStackForm", activeStackForm);
		tag.m_128405_("ActiveStackFormItemDurationTicks", activeStackFormItemDurationTicks);
		tag.m_128359_("SelectedStackFormGroup", selectedStackFormGroup);
		// A clone is passed so the saved value does not share the live array.
		tag.m_128385_("FaceFeatureStyles", faceFeatureStyles.clone());
		tag.m_128365_("FormMasteries", formMasteries.save());
		tag.m_128365_("StackFormMasteries", stackFormMasteries.save());
		tag.m_128365_("HairBase", hairBase.save());
		tag.m_128365_("HairSSJ", hairSSJ.save());
		tag.m_128365_("HairSSJ2", hairSSJ2.save());
		tag.m_128365_("HairSSJ3", hairSSJ3.save());
		ListTag games = new ListTag();
		// Minigames are written in learn order.
		for (String game : knownMinigames) games.add(StringTag.m_129297_(game));
		tag.m_128365_("KnownMinigames", games);
		return tag;
	}

	/** Reads a saved character; keys that are absent keep their current values. */
	public void load(CompoundTag tag) {
		if (tag == null) return;
		// Race, gender, class, head bone and colors go through their setters, so loaded values get
		// the same normalization as live ones; an invalid saved color keeps the current color.
		if (tag.m_128441_("Race")) setRace(tag.m_128461_("Race"));
		if (tag.m_128441_("Gender")) setGender(tag.m_128461_("Gender"));
		if (tag.m_128441_("Class")) setCharacterClass(tag.m_128461_("Class"));
		if (tag.m_128441_("HairId")) hairId = tag.m_128451_("HairId");
		if (tag.m_128441_("RenderHairBase")) renderHairBase = tag.m_128471_("RenderHairBase");
		if (tag.m_128441_("ActiveHeadBone")) setActiveHeadBone(tag.m_128461_("ActiveHeadBone"));
		if (tag.m_128441_("BodyType")) bodyType = tag.m_128451_("BodyType");
		if (tag.m_128441_("EyesType")) eyesType = tag.m_128451_("EyesType");
		if (tag.m_128441_("FaceStyle")) faceStyle = tag.m_128451_("FaceStyle");
		if (tag.m_128441_("NoseType")) noseType = tag.m_128451_("NoseType");
		if (tag.m_128441_("MouthType")) mouthType = tag.m_128451_("MouthType");
		if (tag.m_128441_("TattooType")) tattooType = tag.m_128451_("TattooType");
		if (tag.m_128441_("BoobScale")) boobScale = tag.m_128457_("BoobScale");
		if (tag.m_128441_("BodyColor")) setBodyColor(tag.m_128461_("BodyColor"));
		if (tag.m_128441_("BodyColor2")) setBodyColor2(tag.m_128461_("BodyColor2"));
		if (tag.m_128441_("BodyColor3")) setBodyColor3(tag.m_128461_("BodyColor3"));
		if (tag.m_128441_("HairColor")) setHairColor(tag.m_128461_("HairColor"));
		if (tag.m_128441_("Eye1Color")) setEye1Color(tag.m_128461_("Eye1Color"));
		if (tag.m_128441_("Eye2Color")) setEye2Color(tag.m_128461_("Eye2Color"));
		if (tag.m_128441_("AuraColor")) setAuraColor(tag.m_128461_("AuraColor"));
		if (tag.m_128441_("HasSaiyanTail")) hasSaiyanTail = tag.m_128471_("HasSaiyanTail");
		if (tag.m_128441_("isArmored")) armored = tag.m_128471_("isArmored");
		// Form state, durations and the selected stack group are assigned as stored, without the
		// setters' null handling and clamping.
		if (tag.m_128441_("CurrentFormGroup")) activeFormGroup = tag.m_128461_("CurrentFormGroup");
		if (tag.m_128441_("CurrentForm")) activeForm = tag.m_128461_("CurrentForm");
		if (tag.m_128441_("ActiveFormItemDurationTicks")) activeFormItemDurationTicks = tag.m_128451_("ActiveFormItemDurationTicks");
		if (tag.m_128441_("CurrentStackFormGroup")) activeStackFormGroup = tag.m_128461_("CurrentStackFormGroup");
		if (tag.m_128441_("CurrentStackForm")) activeStackForm = tag.m_128461_("CurrentStackForm");
		if (tag.m_128441_("ActiveStackFormItemDurationTicks")) activeStackFormItemDurationTicks = tag.m_128451_("ActiveStackFormItemDurationTicks");
		if (tag.m_128441_("SelectedStackFormGroup")) selectedStackFormGroup = tag.m_128461_("SelectedStackFormGroup");
		if (tag.m_128441_("FaceFeatureStyles")) {
			int[] styles = tag.m_128465_("FaceFeatureStyles");
			// A shorter saved array pads with 0 and a longer one has its extra entries ignored:
			// [2] loads as [2, 0, 0].
			for (int i = 0; i < faceFeatureStyles.length; i++) faceFeatureStyles[i] = i < styles.length ? styles[i] : 0;
		}
		// Masteries are replaced only when their key is present; when present, load clears the old
		// masteries first.
		if (tag.m_128441_("FormMasteries")) formMasteries.load(tag.m_128469_("FormMasteries"));
		if (tag.m_128441_("StackFormMasteries")) stackFormMasteries.load(tag.m_128469_("StackFormMasteries"));
		// A hair is replaced with CustomHair.fromTag of its saved entry; otherwise the current
		// hair stays.
		if (tag.m_128425_("HairBase", 10)) hairBase = CustomHair.fromTag(tag.m_128469_("HairBase"));
		if (tag.m_128425_("HairSSJ", 10)) hairSSJ = CustomHair.fromTag(tag.m_128469_("HairSSJ"));
		if (tag.m_128425_("HairSSJ2", 10)) hairSSJ2 = CustomHair.fromTag(tag.m_128469_("HairSSJ2"));
		if (tag.m_128425_("HairSSJ3", 10)) hairSSJ3 = CustomHair.fromTag(tag.m_128469_("HairSSJ3"));
		if (tag.m_128441_("KnownMinigames")) {
			// When the key exists the list replaces the known minigames instead of merging with
			// them; its entries are added as read, without the blank check learnMinigame makes.
			knownMinigames.clear();
			ListTag games = tag.m_128437_("KnownMinigames", 8);
			for (int i = 0; i < games.size(); i++) knownMinigames.add(games.m_128778_(i));
		}
	}
}
