// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

/** Structures of a level during generation; the stand-in places none on its own. */
public class StructureManager {
	private final LevelAccessor level;

	public StructureManager(LevelAccessor level) {
		this.level = level;
	}

	public LevelAccessor level() {
		return level;
	}
}
