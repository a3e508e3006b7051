// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
	public static final Predicate<Entity> f_20406_ = e -> !e.m_5833_();

	private EntitySelector() {
	}
}
