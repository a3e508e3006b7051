// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.entity;

/** Keeps a level's entities by chunk section and saves them; the stand-in's levels keep their entities themselves. */
public class PersistentEntitySectionManager<T> implements AutoCloseable {
	private final EntityPersistentStorage<T> permanentStorage;

	public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) {
		this.permanentStorage = permanentStorage;
	}

	/**
	 * Hands the chunk's entities to storage, each to the action first; false when the chunk's entities are not loaded
	 * as sections, which they never are here (the levels keep them), so nothing is stored.
	 */
	private boolean storeChunkSections(long chunk, java.util.function.Consumer<T> action) {
		return false;
	}

	@Override
	public void close() {
		permanentStorage.close();
	}
}
