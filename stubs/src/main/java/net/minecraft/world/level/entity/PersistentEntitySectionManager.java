// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.entity;

/** Keeps a level's entities by chunk section and saves them; the stand-in's levels keep their entities themselves. */
public class PersistentEntitySectionManager<T> implements AutoCloseable {
	private final EntityPersistentStorage<T> permanentStorage;

	public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) {
		this.permanentStorage = permanentStorage;
	}

	@Override
	public void close() {
		permanentStorage.close();
	}
}
