// Stand-in for Armourer's Workshop (not installed here): the kinds of skins; none is known here.
package moe.plushie.armourers_workshop.core.skin;

import moe.plushie.armourers_workshop.api.skin.ISkinType;

public final class SkinTypes {
	public static final ISkinType UNKNOWN = () -> "unknown";

	private SkinTypes() {
	}

	/** The kind of that name; always UNKNOWN here. */
	public static ISkinType byName(String name) {
		return UNKNOWN;
	}
}
