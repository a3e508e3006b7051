// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.entity;

/** Where a level's entities are saved. */
public interface EntityPersistentStorage<T> extends AutoCloseable {
	/** Writes out what is pending; the stand-in keeps nothing pending. */
	default void m_182219_(boolean sync) {
	}

	@Override
	default void close() {
	}
}
