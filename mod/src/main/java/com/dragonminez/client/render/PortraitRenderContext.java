package com.dragonminez.client.render;

/**
 * Marks a model drawn as a portrait (a menu preview, a HUD bust) rather than in the world, so
 * world-only effects (auras, shadows, trails, hidden players) stay out of it. Portraits may nest.
 */
public final class PortraitRenderContext {
	private static int depth;
	private static int bustDepth;

	private PortraitRenderContext() {
	}

	/** Runs a portrait draw. */
	public static void run(Runnable draw) {
		if (draw == null) {
			return;
		}
		depth++;
		try {
			draw.run();
		} finally {
			depth--;
		}
	}

	/** Runs a bust portrait draw: the body alone, no wings, trails or companions. */
	public static void runBust(Runnable draw) {
		if (draw == null) {
			return;
		}
		bustDepth++;
		try {
			run(draw);
		} finally {
			bustDepth--;
		}
	}

	/** Whether a portrait is being drawn. */
	public static boolean active() {
		return depth > 0;
	}

	/** Whether a bust portrait is being drawn. */
	public static boolean bust() {
		return bustDepth > 0;
	}
}
