// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
	public static final ChunkStatus f_62326_ = new ChunkStatus("full", 2);

	private final String name;
	private final int index;

	private ChunkStatus(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public enum ChunkType {
		PROTOCHUNK,
		LEVELCHUNK
	}

	@Override
	public String toString() {
		return name;
	}
}
