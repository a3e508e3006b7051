// Replacement for the core mod's API: the client's copy of the character roster.
package com.dbchampions.core.client.character;

import com.dbchampions.core.api.character.CharacterSummary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the slot cards the server last sent; a slot without a card reads as null. */
public final class ChampionsCharacterClientApi {
	private static final Map<Integer, CharacterSummary> ROSTER = new ConcurrentHashMap<>();
	private static volatile int ativo;

	private ChampionsCharacterClientApi() {
	}

	public static CharacterSummary resumo(int slot) {
		return ROSTER.get(slot);
	}

	/** Replaces the whole roster with the one the server sent, and the slot in play. */
	public static void receberRoster(Map<Integer, CharacterSummary> cards, int slotAtivo) {
		ROSTER.clear();
		if (cards != null) ROSTER.putAll(cards);
		ativo = slotAtivo;
	}

	/** The slot in play when the roster was last sent. */
	public static int ativo() {
		return ativo;
	}

	/** The renderer the roster menu draws its previews with. */
	public static void registerPreview(CharacterPreviewRenderer renderer) {
	}
}
