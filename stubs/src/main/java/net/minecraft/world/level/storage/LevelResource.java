// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.storage;

public class LevelResource {
	/** The folder of the players' saved data, one "<uuid>.dat" each. */
	public static final LevelResource f_78176_ = new LevelResource("playerdata");
	public static final LevelResource f_78182_ = new LevelResource(".");

	private final String id;

	public LevelResource(String id) {
		this.id = id;
	}

	public String m_78187_() {
		return id;
	}

	public String getId() {
		return m_78187_();
	}

	@Override
	public String toString() {
		return "/" + id;
	}
}
