// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.entity;

import java.util.function.Consumer;

import net.minecraft.world.phys.AABB;

/** Finds a level's entities. */
public interface LevelEntityGetter<T> {
	/** Hands each entity whose box meets the area to the consumer. */
	void m_142232_(AABB area, Consumer<T> consumer);
}
