// Replacement for the core mod's API: the client's floating texts; drawing is the game's part and does nothing here.
package com.dbchampions.core.client.visual;

import com.dbchampions.core.network.FloatingTextPacket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps each received text by id for its life span in ticks. */
public final class FloatingTextRenderer {
	private static final Map<String, FloatingTextPacket> ACTIVE = new ConcurrentHashMap<>();

	private FloatingTextRenderer() {
	}

	public static void accept(FloatingTextPacket packet) {
		if (packet == null || packet.id() == null || packet.text() == null) return;
		if (packet.endTick() <= packet.startTick()) ACTIVE.remove(packet.id());
		else ACTIVE.put(packet.id(), packet);
	}
}
