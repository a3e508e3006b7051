package com.dragonminez.client.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * One mod player renderer per player (their layers hold per-player state), made with the
 * renderer context of the last resource reload; a reload starts them all afresh.
 */
public final class DMZRendererCache {
	private static final Map<UUID, DMZPlayerRenderer<?>> RENDERERS = new ConcurrentHashMap<>();
	private static volatile EntityRendererProvider.Context context;

	private DMZRendererCache() {
	}

	/** A resource reload built a new renderer context: the old renderers are dropped. */
	public static void onResourceReload(EntityRendererProvider.Context newContext) {
		context = newContext;
		RENDERERS.clear();
	}

	/** The renderer context of the last reload, or null before the first. */
	public static EntityRendererProvider.Context getContext() {
		return context;
	}

	/**
	 * The player's renderer, made on first use; null before the first reload or for a player
	 * the mod's animation state was not added to (vanilla draws those).
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static DMZPlayerRenderer<?> getRenderer(AbstractClientPlayer player) {
		EntityRendererProvider.Context ctx = context;
		if (player == null || ctx == null || !(player instanceof GeoAnimatable)) {
			return null;
		}
		return RENDERERS.computeIfAbsent(player.m_20148_(), id -> new DMZPlayerRenderer(ctx));
	}

	/** Forgets a player's renderer (the player left, or a stand-in body was removed). */
	public static void remove(UUID player) {
		if (player != null) {
			RENDERERS.remove(player);
		}
	}

	public static int size() {
		return RENDERERS.size();
	}

	public static void clear() {
		RENDERERS.clear();
	}
}
