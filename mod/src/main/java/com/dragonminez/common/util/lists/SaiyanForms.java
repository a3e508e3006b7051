/*
 * String keys for Saiyan transformation groups and the individual forms within them, gathered as
 * constants so every caller uses the same spelling. GROUP_ constants name a group and the rest
 * name single forms, but only declaration order places a form near a group; nothing in the code
 * ties them together.
 */
package com.dragonminez.common.util.lists;

public class SaiyanForms {

	public static final String BASE = "";

	/**
	 * GROUP_OOZARU and OOZARU hold the same string, so a check on the string alone cannot tell
	 * this group from this form.
	 */
	public static final String GROUP_OOZARU = "oozaru";
	public static final String OOZARU = "oozaru";
	public static final String GOLDEN_OOZARU = "goldenoozaru";
	public static final String SUPER_SAIYAN_4 = "supersaiyan4";

	public static final String GROUP_SSGRADES = "ssgrades";
	public static final String SUPER_SAIYAN = "supersaiyan";
	public static final String SUPER_SAIYAN_GRADE_2 = "supersaiyangrade2";
	public static final String SUPER_SAIYAN_GRADE_3 = "supersaiyangrade3";
	/**
	 * Shares its string with SUPER_SAIYAN, the same group/form overlap as the oozaru pair.
	 */
	public static final String GROUP_SUPERSAIYAN = "supersaiyan";

	public static final String SUPER_SAIYAN_MASTERED = "supersaiyanmastered";
	public static final String SUPER_SAIYAN_2 = "supersaiyan2";
	public static final String SUPER_SAIYAN_3 = "supersaiyan3";

	public static final String GROUP_LEGENDARYFORMS = "legendaryforms";
	public static final String IKARI = "ikari";

	public static final String SSJ_HYBRID = "ssjhybrid";
	public static final String SSJ_FULL_POWER = "ssjfullpower";

	public static final String GROUP_GODFORMS = "godforms";

	public static final String SUPER_SAIYAN_GOD = "supersaiyangod";
	public static final String SUPER_SAIYAN_BLUE = "supersaiyanblue";

}
