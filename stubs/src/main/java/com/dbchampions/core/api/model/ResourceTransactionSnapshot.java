// Replacement for the core mod's API: one resource transaction as the bridge reports it.
package com.dbchampions.core.api.model;

import java.util.UUID;

public record ResourceTransactionSnapshot(UUID id, UUID actor, String resource, long amount, String reason,
		String operation, ResourceDecision decision, long balanceBefore, long balanceAfter, boolean refunded) {
}
