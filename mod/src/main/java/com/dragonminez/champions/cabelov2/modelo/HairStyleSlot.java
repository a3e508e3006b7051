package com.dragonminez.champions.cabelov2.modelo;

import java.util.Locale;

/** The hair styles a character keeps: the base one and one for each transformation. */
public enum HairStyleSlot {
	BASE("b", "base"),
	SSJ("s1", "ssj"),
	SSJ2("s2", "ssj2"),
	SSJ3("s3", "ssj3"),
	SSJ4("s4", "ssj4");

	private final String codeKey;
	private final String legacyCodeKey;

	HairStyleSlot(String codeKey, String legacyCodeKey) {
		this.codeKey = codeKey;
		this.legacyCodeKey = legacyCodeKey;
	}

	/** Key of this style inside a hair code. */
	public String getCodeKey() {
		return codeKey;
	}

	/** Key of this style in the older codes and projects. */
	public String getLegacyCodeKey() {
		return legacyCodeKey;
	}

	public int index() {
		return ordinal();
	}

	/** The style for a character's hair type ("base", "ssj", "ssj2", ...), or null if none fits. */
	public static HairStyleSlot byHairType(String hairType) {
		if (hairType == null) return null;
		String t = hairType.trim().toLowerCase(Locale.ROOT);
		for (HairStyleSlot s : values())
			if (s.legacyCodeKey.equals(t) || s.codeKey.equals(t) || s.name().toLowerCase(Locale.ROOT).equals(t))
				return s;
		return null;
	}
}
