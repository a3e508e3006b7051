// Replacement for the core mod's API: the client's view of its pause menu chips (the chips of this client's own player).
package com.dbchampions.core.api;

import java.util.List;

public final class ChampionsCantoClient {
	private static volatile List<ChampionsCantoChip> chips = List.of();

	private ChampionsCantoClient() {
	}

	static void receive(String player, List<ChampionsCantoChip> list) {
		chips = List.copyOf(list);
	}

	public static List<ChampionsCantoChip> chips() {
		return chips;
	}

	/** What the menu's back action runs. */
	public static void setVoltar(Runnable action) {
	}

	/** Whether the current screen was opened from the V menu. */
	public static void origemDoV(boolean fromV) {
	}

}
