// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.entity;

import net.minecraft.util.StringRepresentable;

public enum MobCategory implements StringRepresentable {
	MONSTER("monster", 70, false, false, 128),
	CREATURE("creature", 10, true, true, 128),
	AMBIENT("ambient", 15, true, false, 128),
	AXOLOTLS("axolotls", 5, true, false, 128),
	UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false, 128),
	WATER_CREATURE("water_creature", 5, true, false, 128),
	WATER_AMBIENT("water_ambient", 20, true, false, 64),
	MISC("misc", -1, true, true, 128);

	private final int max;
	private final String name;

	/**
	 * Friendliness, persistence and despawn distance are dropped here; the game keeps them.
	 */
	MobCategory(String name, int max, boolean isFriendly, boolean isPersistent, int despawnDistance) {
		this.name = name;
		this.max = max;
	}

	@Override
	public String m_7912_() {
		return name;
	}

}
