package com.dragonminez.client.render.layer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Fades body layers in and out: each layer, by key, moves its opacity towards the target it is
 * given each frame instead of jumping, so a form's markings appear and leave smoothly.
 */
public class BodyLayerFadeTracker {
	/** One layer to draw: its key, texture, colour and the opacity it should reach. */
	public record FadingLayer(String key, ResourceLocation texture, float[] color, float target) {
	}

	/** Opacity change per second. */
	public static final float SPEED = 4.0F;

	private final Map<String, Float> alphas = new HashMap<>();
	private long lastNanos;
	private float frameSeconds;

	/** Moves a layer's opacity towards its target by the time passed, and returns it. */
	public float update(String key, float target, long nowNanos) {
		if (nowNanos > lastNanos) {
			frameSeconds = lastNanos == 0L ? 0.0F : Math.min(0.25F, (nowNanos - lastNanos) / 1.0E9F);
			lastNanos = nowNanos;
		}
		float seconds = nowNanos == lastNanos ? frameSeconds : 0.0F;
		float current = alphas.getOrDefault(key, 0.0F);
		float step = SPEED * seconds;
		float next = target > current ? Math.min(target, current + step) : Math.max(target, current - step);
		if (next <= 0.0F && target <= 0.0F) {
			alphas.remove(key);
		} else {
			alphas.put(key, next);
		}
		return next;
	}

	public float alpha(String key) {
		return alphas.getOrDefault(key, 0.0F);
	}

	public void clear() {
		alphas.clear();
		lastNanos = 0L;
		frameSeconds = 0.0F;
	}
}
