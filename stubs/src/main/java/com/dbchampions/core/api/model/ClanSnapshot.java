// Replacement for the core mod's API: a clan as read at one moment.
package com.dbchampions.core.api.model;

import java.util.Map;
import java.util.UUID;

/** {@code members} maps each member to its role ("leader" or "member"). */
public record ClanSnapshot(UUID id, String name, String tag, UUID leader, Map<UUID, String> members, long createdMillis) {
	public ClanSnapshot {
		members = Map.copyOf(members);
	}
}
