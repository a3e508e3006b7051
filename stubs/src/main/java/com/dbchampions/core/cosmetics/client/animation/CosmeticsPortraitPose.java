// Replacement for the core mod's API: the pose a cosmetics portrait is drawn in (plain stand-in: opened by the core's screen).
package com.dbchampions.core.cosmetics.client.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * While open it carries the pose and whatever its users attach to it; closing runs their close
 * actions. Portraits are opened by the core's cosmetics screen, which no caller opens, so none is
 * open in this replacement.
 */
public final class CosmeticsPortraitPose {
	private static final Map<UUID, CosmeticsPortraitPose> OPEN = new HashMap<>();

	private final NumericPoseSampler.Pose pose;
	private final Map<Object, Object> attachments = new HashMap<>();
	private final List<Runnable> onClose = new ArrayList<>();

	private CosmeticsPortraitPose(NumericPoseSampler.Pose pose) {
		this.pose = pose;
	}

	public static synchronized Optional<CosmeticsPortraitPose> open(UUID player) {
		return Optional.ofNullable(OPEN.get(player));
	}

	public NumericPoseSampler.Pose pose() {
		return pose;
	}

	/** The value attached under the key, made by the supplier the first time. */
	public Object attachment(Object key, Supplier<?> make) {
		return attachments.computeIfAbsent(key, k -> make.get());
	}

	public void onClose(Runnable action) {
		if (action != null) onClose.add(action);
	}
}
