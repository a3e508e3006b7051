/*
 * Exposes ServerLevel's private entityManager field, a PersistentEntitySectionManager of entities,
 * to code that casts a ServerLevel to this interface.
 */
package com.dragonminez.mixin.common;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface SoulEntityManagerAccessor {
	@Accessor("entityManager")
	PersistentEntitySectionManager<Entity> champions$getEntityManager();
}
