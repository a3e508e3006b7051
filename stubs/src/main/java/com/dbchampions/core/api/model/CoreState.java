// Replacement for the core mod's API: the state of a base core.
package com.dbchampions.core.api.model;

public enum CoreState {
	ACTIVE,
	DAMAGED,
	RECOVERY,
	DESTROYED
}
