// Replacement for the core mod's API: the client's view of cosmetics (catalogue, appearances, previews).
package com.dbchampions.core.cosmetics.client;

import com.dbchampions.core.client.ui.UiMotionStyle;
import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.animation.CosmeticsPortraitPose;
import com.dbchampions.core.cosmetics.server.CosmeticService;
import com.dbchampions.core.cosmetics.server.CosmeticsForge;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * This replacement runs the server in the same process, so the client reads the cosmetics
 * service itself: the catalogue while a server runs (null otherwise) and each player's effective
 * appearance, or the loadout of an open preview scope on that entity. Listeners hear the player
 * whose appearance changed, or null when everything should be read again.
 */
public final class CosmeticsClientApi {
	private static final List<Consumer<UUID>> LISTENERS = new CopyOnWriteArrayList<>();

	static {
		CosmeticService.INSTANCE.onChange(player -> {
			for (Consumer<UUID> l : LISTENERS) l.accept(player);
		});
	}

	private CosmeticsClientApi() {
	}

	public static Cosmetics.Catalog catalog() {
		return CosmeticsForge.available() ? CosmeticService.INSTANCE.catalog() : null;
	}

	public static Cosmetics.State appearance(UUID player) {
		Cosmetics.State state = CosmeticService.INSTANCE.effectiveState(player);
		Cosmetics.Loadout preview = CosmeticPreviewScope.loadout(player);
		return preview == null ? state : new Cosmetics.State(state.owned(), preview);
	}

	public static List<CosmeticRenderHooks.RenderEntry> visible(UUID player) {
		Cosmetics.Catalog catalog = catalog();
		return catalog == null ? List.of() : CosmeticRenderHooks.visible(null, catalog, appearance(player));
	}

	/** The first shown cosmetic of the kind ("companion", "aura", ...). */
	public static Optional<CosmeticRenderHooks.RenderEntry> visibleKind(UUID player, String kind) {
		Cosmetics.Catalog catalog = catalog();
		if (catalog == null) return Optional.empty();
		return CosmeticRenderHooks.visible(kind, catalog, appearance(player)).stream().findFirst();
	}

	/** The core interface's reduced-motion setting. */
	public static boolean reducedMotion() {
		return UiMotionStyle.reducedMotion();
	}

	public static boolean previewActive(UUID player) {
		return CosmeticPreviewScope.active(player);
	}

	public static void addListener(Consumer<UUID> listener) {
		if (listener != null) LISTENERS.add(listener);
	}

	/** What portrait drawing runs inside (another mod's portrait context). */
	public static void portraitRunner(Consumer<Runnable> runner) {
	}

	/** The pose of the portrait being drawn for the player, if one is open. */
	public static Optional<CosmeticsPortraitPose> portraitPose(UUID player) {
		return CosmeticsPortraitPose.open(player);
	}
}
