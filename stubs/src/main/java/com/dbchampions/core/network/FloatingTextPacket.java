// Replacement for the core mod's API: the message that brings a floating text to a client.
package com.dbchampions.core.network;

import com.dbchampions.core.api.model.FloatingText;

import java.util.UUID;

/** Which text, for which viewer, and the tick window it lives in. */
public record FloatingTextPacket(String id, UUID viewer, FloatingText text, int startTick, int endTick) {
}
