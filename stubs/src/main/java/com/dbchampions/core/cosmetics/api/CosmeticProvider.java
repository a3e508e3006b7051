// Replacement for the core mod's API: a provider that shows the items naming it and takes part in loadout changes.
package com.dbchampions.core.cosmetics.api;

import java.util.UUID;

/**
 * A loadout change asks every provider to prepare it; all prepared changes are committed, then
 * saved. A failed commit rolls back those already committed, and the change is refused.
 */
public interface CosmeticProvider {
	String id();

	Cosmetics.ProviderStatus status(UUID playerId);

	/** Null when the selection of the item is fine, else the reason it is refused. */
	String validate(UUID playerId, Cosmetics.Item item, Cosmetics.Selection selection);

	Prepared prepare(UUID playerId, Cosmetics.Catalog catalog, Cosmetics.Loadout before, Cosmetics.Loadout after);

	interface Prepared {
		Prepared NONE = new Prepared() {
			@Override
			public void commit() {
			}

			@Override
			public void rollback() {
			}

			@Override
			public void afterSave() {
			}
		};

		void commit();

		void rollback();

		void afterSave();
	}
}
