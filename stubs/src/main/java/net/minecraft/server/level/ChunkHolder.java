// Stand-in for the game (Minecraft): a chunk being loaded; here only why a load can fail is named.
package net.minecraft.server.level;

public class ChunkHolder {
	/** Why a chunk could not be loaded to the status asked for. */
	public interface ChunkLoadingFailure {
	}
}
