// Replacement for the core mod's API: badges drawn beside names in the player list (plain stand-in: kept, not drawn).
package com.dbchampions.core.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public final class ChampionsTabBadgesApi {
	/** A texture with a text and colour, or (null texture) a font glyph. */
	public record Badge(ResourceLocation texture, String text, int color) {
		public static Badge glifo(String glyph) {
			return new Badge(null, glyph, 0xFFFFFFFF);
		}
	}

	private static final List<Function<UUID, List<Badge>>> PROVIDERS = new CopyOnWriteArrayList<>();

	private ChampionsTabBadgesApi() {
	}

	public static void register(Function<UUID, List<Badge>> provider) {
		if (provider != null) PROVIDERS.add(provider);
	}
}
