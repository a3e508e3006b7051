// Replacement for the core mod's API: the character slot calls other mods make.
package com.dbchampions.core.api.character;

import com.dbchampions.core.server.character.CharacterRosterService;

import java.util.UUID;

public final class ChampionsCharacterApi {
	private ChampionsCharacterApi() {
	}

	/** Adds a provider, or replaces the one with the same id. */
	public static void registerProvider(CharacterDataProvider provider) {
		CharacterRosterService.registerProvider(provider);
	}

	public static int activeSlot(UUID player) {
		CharacterRosterService roster = CharacterRosterService.getIfRunning();
		return roster == null ? 0 : roster.activeSlot(player);
	}

	/** True while the player's data is being swapped between slots. */
	public static boolean isSwitching(UUID player) {
		CharacterRosterService roster = CharacterRosterService.getIfRunning();
		return roster != null && roster.isSwitching(player);
	}
}
