/*
 * Holds the mod-wide constants: the mod id, a version string, a display name and a namespaced
 * empty id.
 */
package com.dragonminez;

public final class Reference {

	public static final String MOD_ID = "dragonminez";
	public static final String VERSION = "2.1.3-champions.202-dev";

	/**
	 * Built from MOD_ID, so it evaluates to "dragonminez:empty".
	 */
	public static final String EMPTY = "%s:empty".formatted(MOD_ID);
	public static final String UPD_NAME = "DragonMine Z Champions";

	private Reference() {}
}
