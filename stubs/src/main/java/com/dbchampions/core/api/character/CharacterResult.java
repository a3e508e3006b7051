// Replacement for the core mod's API: the answer of a character roster action.
package com.dbchampions.core.api.character;

public enum CharacterResult {
	SUCCESS,
	NOT_RUNNING,
	INVALID_SLOT,
	EMPTY_SLOT,
	OCCUPIED_SLOT,
	BLOCKED,
	INVALID_STATE
}
