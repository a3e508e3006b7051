/*
 * Opens two private members of PersistentEntitySectionManager to code that casts a manager to this
 * interface. One is storeChunkSections, which is called with a long chunk position and a
 * per-entity consumer and returns a boolean. The other is the permanentStorage field.
 */
package com.dragonminez.mixin.common;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PersistentEntitySectionManager.class)
public interface SoulEntityStorageAccessor {
	@Invoker("storeChunkSections")
	boolean champions$storeChunk(long chunkPos, Consumer<Entity> tracker);

	@Accessor("permanentStorage")
	EntityPersistentStorage<Entity> champions$getStorage();
}
