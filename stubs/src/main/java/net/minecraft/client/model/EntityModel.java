// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

/** A model of an entity. */
public abstract class EntityModel<T extends Entity> extends Model {
	public boolean young;
}
