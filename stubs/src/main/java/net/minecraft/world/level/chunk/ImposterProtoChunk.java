// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.chunk;

/** A complete chunk seen as a proto chunk; it wraps the level chunk. */
public class ImposterProtoChunk extends ProtoChunk {
	private final LevelChunk wrapped;

	public ImposterProtoChunk(LevelChunk wrapped) {
		super(wrapped.m_7697_(), wrapped.m_62953_());
		this.wrapped = wrapped;
	}

	public LevelChunk m_62768_() {
		return wrapped;
	}
}
