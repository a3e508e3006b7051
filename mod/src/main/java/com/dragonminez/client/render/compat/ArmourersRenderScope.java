/*
 * Holds a per-thread stack of render contexts. Each scope from enter becomes current and remembers
 * the one it replaced, and close restores that one or clears the slot. Scopes must close in
 * reverse order of entering, for example through try-with-resources.
 */
package com.dragonminez.client.render.compat;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public final class ArmourersRenderScope implements AutoCloseable {
	private static final ThreadLocal<ArmourersRenderScope> CURRENT = new ThreadLocal<>();
	public final Entity player;
	public final BakedGeoModel model;
	public final boolean slim;
	private final ArmourersRenderScope previous;

	private ArmourersRenderScope(Entity player, BakedGeoModel model, boolean slim) {
		this.player = player;
		this.model = model;
		this.slim = slim;
		previous = CURRENT.get();
		CURRENT.set(this);
	}

	public static ArmourersRenderScope enter(Entity player, BakedGeoModel model, String resource) {
		// slim is true when the resource string contains slim.
		return new ArmourersRenderScope(player, model, resource.contains("slim"));
	}

	public static ArmourersRenderScope current() {
		return CURRENT.get();
	}

	@Override
	public void close() {
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}
}
