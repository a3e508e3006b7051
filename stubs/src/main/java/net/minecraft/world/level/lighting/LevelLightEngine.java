// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/** The light of a level. Light is not computed: the engine keeps the section data it is given and hands it back. */
public class LevelLightEngine {
	public static final LevelLightEngine f_75802_ = new LevelLightEngine(null, false, false);

	@Nullable
	private final LightChunkGetter chunkSource;

	public LevelLightEngine(@Nullable LightChunkGetter chunkSource, boolean blockLight, boolean skyLight) {
		this.chunkSource = chunkSource;
	}

	public int m_9323_() {
		return 0;
	}

	private final Map<Long, DataLayer> sky = new ConcurrentHashMap<>();
	private final Map<Long, DataLayer> block = new ConcurrentHashMap<>();

	/** The lowest section that holds light: one below the level's lowest section. */
	public int m_164447_() {
		return (chunkSource == null ? -64 : chunkSource.m_7653_().m_141937_()) / 16 - 1;
	}

	/** How many sections hold light: the level's sections and one more above and below. */
	public int m_164446_() {
		return (chunkSource == null ? 384 : chunkSource.m_7653_().m_141928_()) / 16 + 2;
	}

	public LayerLightEventListener m_75814_(LightLayer layer) {
		Map<Long, DataLayer> stored = layer == LightLayer.SKY ? sky : block;
		return new LayerLightEventListener() {
			@Nullable
			@Override
			public DataLayer m_8079_(SectionPos pos) {
				return stored.get(pos.m_123252_());
			}

			@Override
			public void m_7174_(BlockPos pos) {
			}
		};
	}

	/** Stores the light data of a section (none if null). */
	public void m_284126_(LightLayer layer, SectionPos pos, @Nullable DataLayer data) {
		Map<Long, DataLayer> stored = layer == LightLayer.SKY ? sky : block;
		if (data == null) stored.remove(pos.m_123252_());
		else stored.put(pos.m_123252_(), data);
	}

	/** A section became empty or not. */
	public void m_6191_(SectionPos pos, boolean empty) {
	}

	/** The light at a block must be checked again. */
	public void m_7174_(BlockPos pos) {
	}

	/** Whether the light data of the chunk is kept while it is not loaded. */
	public void m_9335_(ChunkPos pos, boolean retain) {
	}
}
