// Replacement for the core mod's API: the decision on a resource charge.
package com.dbchampions.core.api.model;

public enum ResourceDecision {
	APPROVED,
	INSUFFICIENT,
	DENIED,
	UNAVAILABLE
}
