// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys.shapes;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
	@Nullable
	private final Entity entity;

	public EntityCollisionContext(@Nullable Entity entity) {
		this.entity = entity;
	}

	public Optional<Entity> getEntity() {
		return Optional.ofNullable(entity);
	}
}
