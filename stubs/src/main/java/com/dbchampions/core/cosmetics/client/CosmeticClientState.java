// Replacement for the core mod's API: the cosmetics state the client holds.
package com.dbchampions.core.cosmetics.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;

public final class CosmeticClientState {
	private CosmeticClientState() {
	}

	/** The catalogue, or null while none is known. */
	public static Cosmetics.Catalog catalog() {
		return CosmeticsClientApi.catalog();
	}
}
