// Plain stand-in for an outside mod, CustomNPCs: the numbers of the NPC animations, looked up by name.
package noppes.npcs.api.constants;

import java.util.Map;

public final class AnimationType {
	public static final int NONE = 0;
	public static final int FLY = 17;
	public static final int FLY_IDLE = 18;

	private static final Map<String, Integer> BY_NAME = Map.of("NONE", NONE, "FLY", FLY, "FLY_IDLE", FLY_IDLE);

	private AnimationType() {
	}

	/** The number of the named animation; an unknown name throws, as an enum's valueOf does. */
	public static Integer valueOf(String name) {
		Integer value = BY_NAME.get(name);
		if (value == null) throw new IllegalArgumentException("No animation " + name);
		return value;
	}
}
