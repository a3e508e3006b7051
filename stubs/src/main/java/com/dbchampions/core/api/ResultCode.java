// Replacement for the core mod's API: result codes its calls answer with.
package com.dbchampions.core.api;

public enum ResultCode {
	SUCCESS,
	INVALID,
	INVALID_STATE,
	NOT_FOUND,
	DENIED,
	CONFLICT,
	WRONG_THREAD,
	PROVIDER_UNAVAILABLE
}
