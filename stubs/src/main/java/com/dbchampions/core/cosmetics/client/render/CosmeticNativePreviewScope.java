// Replacement for the core mod's API: the options of a cosmetics screen preview (plain stand-in: opened by the core's screen).
package com.dbchampions.core.cosmetics.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Previews are opened by the core's cosmetics screen, which no caller opens, so none is open in this replacement. */
public final class CosmeticNativePreviewScope {
	/** How wings are shown: folded, spread, hovering or flying forward. */
	public enum WingMode {
		REST,
		OPEN,
		HOVER,
		FORWARD
	}

	/** The preview clock in seconds, whether motion is reduced, and the wing mode. */
	public record Options(double seconds, boolean reducedMotion, WingMode wings) {
	}

	private static final Map<UUID, Options> OPEN = new HashMap<>();

	private CosmeticNativePreviewScope() {
	}

	public static synchronized Optional<Options> current(UUID entity) {
		return Optional.ofNullable(OPEN.get(entity));
	}
}
