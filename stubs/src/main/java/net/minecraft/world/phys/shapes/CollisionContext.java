// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/**
 * Lacks the game's collision queries; only factories exist.
 */
public interface CollisionContext {
	CollisionContext EMPTY = new EntityCollisionContext(null);

	static CollisionContext m_82749_() {
		return EMPTY;
	}

	static CollisionContext empty() {
		return m_82749_();
	}

	static CollisionContext m_82750_(Entity entity) {
		return new EntityCollisionContext(entity);
	}

	static CollisionContext of(Entity entity) {
		return m_82750_(entity);
	}
}
