package com.dragonminez.client.animation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import software.bernie.geckolib.core.animation.RawAnimation;

/** One shared RawAnimation per animation name and play mode, built on first use. */
public final class AnimationCache {
	private static final Map<String, RawAnimation> LOOPS = new ConcurrentHashMap<>();
	private static final Map<String, RawAnimation> HOLDS = new ConcurrentHashMap<>();

	private AnimationCache() {
	}

	/** The animation played in a loop. */
	public static RawAnimation getLoop(String name) {
		return LOOPS.computeIfAbsent(name, n -> RawAnimation.begin().thenLoop(n));
	}

	/** The animation played once, then held on its last frame. */
	public static RawAnimation getPlayAndHold(String name) {
		return HOLDS.computeIfAbsent(name, n -> RawAnimation.begin().thenPlayAndHold(n));
	}
}
