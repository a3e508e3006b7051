package com.dragonminez.client.systems.impactframes;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Queue of the impact frames abilities raise. Each rendered frame shows the head of the queue
 * and spends one of its frames; a fight frame drawn on its own in this render frame makes the
 * queue step aside for it. {@link ImpactFramesOverlay} shows them.
 */
public final class ImpactFramesHandler {
	private static final Deque<ImpactFrame> QUEUE = new ArrayDeque<>();
	private static int shownOfHead;
	private static boolean yielded;

	private ImpactFramesHandler() {
	}

	public static void addAbilityImpactFrame(ImpactFrame frame) {
		if (frame != null && frame.frames() > 0) {
			QUEUE.addLast(frame);
		}
	}

	/** Another screen effect drew the impact frame of this render frame: the queue shows nothing. */
	public static void yieldToFightFrame() {
		yielded = true;
	}

	/** The frame to show in this render frame, spending it; null when none or when yielded. */
	public static ImpactFrame next() {
		if (yielded) {
			yielded = false;
			return null;
		}
		ImpactFrame head = QUEUE.peekFirst();
		if (head == null) {
			return null;
		}
		if (++shownOfHead >= head.frames()) {
			QUEUE.pollFirst();
			shownOfHead = 0;
		}
		return head;
	}

	public static boolean pending() {
		return !QUEUE.isEmpty();
	}

	public static void clear() {
		QUEUE.clear();
		shownOfHead = 0;
		yielded = false;
	}
}
