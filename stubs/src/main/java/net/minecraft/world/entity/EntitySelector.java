// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import java.util.function.Predicate;

public final class EntitySelector {
	public static final Predicate<Entity> f_20402_ = Entity::m_6084_;
	public static final Predicate<Entity> f_20406_ = e -> !e.m_5833_();
	public static final Predicate<Entity> f_20408_ = e -> !(e instanceof net.minecraft.world.entity.player.Player p) || !p.m_5833_() && !p.m_7500_();

	private EntitySelector() {
	}
}
