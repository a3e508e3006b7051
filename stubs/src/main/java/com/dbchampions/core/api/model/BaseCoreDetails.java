// Replacement for the core mod's API: a clan base core's stored energy as read at one moment.
package com.dbchampions.core.api.model;

import java.util.UUID;

public record BaseCoreDetails(UUID id, long energy, long maxEnergy) {
}
