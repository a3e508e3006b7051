// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** What a mob can see: a line of sight check against the level's blocks. */
public class Sensing {
	private final Mob mob;

	public Sensing(Mob mob) {
		this.mob = mob;
	}

	public boolean m_148306_(Entity other) {
		return mob.m_142582_(other);
	}

	public boolean hasLineOfSight(Entity other) {
		return m_148306_(other);
	}
}
