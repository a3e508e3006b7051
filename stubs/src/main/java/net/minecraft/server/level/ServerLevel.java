// Stand-in for the game (Minecraft): a level on the server: its server, its players, its clock and spawn point, its
// chunk cache, forced chunks and saved data. Entities and blocks are kept by Level; each tick advances the clock and
// ticks every entity.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.ticks.LevelTicks;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class ServerLevel extends Level implements WorldGenLevel {
	private static final Logger LOGGER = LogUtils.getLogger();

	private final MinecraftServer server;
	private final Set<Class<?>> failedTicks = new HashSet<>();
	private final BlockPos spawnPos = new BlockPos(0, 64, 0);
	private final float spawnAngle = 0.0F;
	private final ServerChunkCache chunkCache;
	private final LongSet forcedChunks = new LongOpenHashSet();
	private final LevelTicks<Block> blockTicks = new LevelTicks<>();
	private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>();
	private DimensionDataStorage dataStorage;
	/** The level's entities by chunk section, as saved. */
	private final net.minecraft.world.level.entity.PersistentEntitySectionManager<Entity> entityManager =
			new net.minecraft.world.level.entity.PersistentEntitySectionManager<>(new net.minecraft.world.level.entity.EntityPersistentStorage<>() {
			});
	private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplates =
			new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
		this.chunkCache = new ServerChunkCache(this);
	}

	@Override
	public ServerChunkCache m_7726_() {
		return chunkCache;
	}

	/** The server's scoreboard, shared by all its levels. */
	@Override
	public ServerScoreboard m_6188_() {
		return server.m_129896_();
	}

	/**
	 * The level's saved data, in the "data" folder of the world (of its dimension's folder under "dimensions" for a
	 * level other than the overworld).
	 */
	public DimensionDataStorage m_8895_() {
		if (dataStorage == null) {
			java.nio.file.Path folder = server.m_129843_(LevelResource.f_78182_);
			if (m_46472_() != Level.f_46428_) {
				folder = folder.resolve("dimensions").resolve(m_46472_().m_135782_().m_135827_()).resolve(m_46472_().m_135782_().m_135815_());
			}
			dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
		}
		return dataStorage;
	}

	/** A block changed: the players that see its chunk are told. */
	@Override
	public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
		chunkCache.blockChanged(pos);
	}

	/** Makes a chunk no region file holds: the dimension's generator fills it. */
	@Override
	protected void generate(net.minecraft.world.level.chunk.LevelChunk chunk) {
		chunkCache.m_8481_().fillFromNoise(Runnable::run, net.minecraft.world.level.levelgen.blending.Blender.m_190153_(), chunkCache.m_214994_(),
				new net.minecraft.world.level.StructureManager(this), chunk).join();
	}

	/** Reads structure templates. */
	public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() {
		return structureTemplates;
	}

	/** Saves the level: its saved data is written, unless {@code skipSave}. Chunks live in memory only. */
	public void m_8643_(@Nullable net.minecraft.util.ProgressListener progress, boolean flush, boolean skipSave) {
		if (!skipSave) m_8895_().m_78151_();
	}

	/** The ticks scheduled for blocks. */
	public LevelTicks<Block> m_183326_() {
		return blockTicks;
	}

	/** The ticks scheduled for fluids. */
	public LevelTicks<Fluid> m_183324_() {
		return fluidTicks;
	}

	/** Forces the chunk to stay loaded, or lets it go; true if that changed anything. */
	public boolean m_8602_(int x, int z, boolean forced) {
		long key = ChunkPos.m_45589_(x, z);
		synchronized (forcedChunks) {
			return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
		}
	}

	/** The forced chunks, as packed chunk positions. */
	public LongSet m_8902_() {
		synchronized (forcedChunks) {
			return LongSets.unmodifiable(new LongOpenHashSet(forcedChunks));
		}
	}

	/** Whether entities tick at the position: every chunk is loaded here, so wherever the level's bounds allow. */
	public boolean m_143340_(BlockPos pos) {
		return m_46739_(pos);
	}

	/** Whether the entities of the chunk (a packed chunk position) are loaded: every chunk is. */
	public boolean m_143319_(long chunk) {
		return true;
	}

	/** Whether mobs may spawn naturally at the position: wherever entities tick. */
	public boolean m_220393_(BlockPos pos) {
		return m_143340_(pos);
	}

	/**
	 * The nearest position within {@code radius} blocks of {@code origin} (horizontally, then vertically over the
	 * level's height, in the given steps) whose biome passes the test, with that biome; null if there is none.
	 */
	@Nullable
	public Pair<BlockPos, Holder<Biome>> m_215069_(Predicate<Holder<Biome>> test, BlockPos origin, int radius, int horizontalStep, int verticalStep) {
		int step = Math.max(1, horizontalStep);
		int yStep = Math.max(1, verticalStep);
		for (int r = 0; r <= radius; r += step) {
			for (int dx = -r; dx <= r; dx += step) {
				for (int dz = -r; dz <= r; dz += step) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
					for (int y = m_141937_(); y < m_151558_(); y += yStep) {
						BlockPos pos = new BlockPos(origin.m_123341_() + dx, y, origin.m_123343_() + dz);
						Holder<Biome> biome = m_204166_(pos);
						if (test.test(biome)) return Pair.of(pos, biome);
					}
				}
			}
		}
		return null;
	}

	public MinecraftServer m_7654_() {
		return server;
	}

	public MinecraftServer getServer() {
		return m_7654_();
	}

	@Override
	public ServerLevel m_6018_() {
		return this;
	}

	@Override
	public List<ServerPlayer> m_6907_() {
		List<ServerPlayer> out = new ArrayList<>();
		for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
		return out;
	}

	@Override
	public List<ServerPlayer> players() {
		return m_6907_();
	}

	public void m_8834_(ServerPlayer player) {
		m_7967_(player);
	}

	public void m_143261_(ServerPlayer player) {
		chunkCache.f_8325_.removePlayer(player);
		removeEntity(player);
	}

	/** The level's entities, to be found by area. */
	public net.minecraft.world.level.entity.LevelEntityGetter<Entity> m_142646_() {
		return (area, consumer) -> {
			for (Entity e : allEntities()) if (e.m_20191_().m_82381_(area)) consumer.accept(e);
		};
	}

	public Iterable<Entity> m_8583_() {
		return allEntities();
	}

	/** The world's seed. */
	public long m_7328_() {
		return server.m_129910_().m_246337_().m_245499_();
	}

	public BlockPos m_220360_() {
		return spawnPos;
	}

	public BlockPos getSharedSpawnPos() {
		return m_220360_();
	}

	public float m_220361_() {
		return spawnAngle;
	}

	/** Particles are not shown here; returns how many players would have seen them. */
	public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		return m_6907_().size();
	}

	public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
			int count, double dx, double dy, double dz, double speed) {
		return player.m_9236_() == this;
	}

	/**
	 * One tick: the clock advances; every entity may despawn, then each not riding ticks, its riders after it; the
	 * block entities with a ticker tick; the players in range of each entity start or stop tracking it, and the motion
	 * given to entities is sent (their impulse cleared).
	 */
	public void tickLevel() {
		setGameTime(m_46467_() + 1);
		setDayTime(m_46468_() + 1);
		for (Entity entity : allEntities()) {
			if (entity.m_213877_()) continue;
			entity.m_6043_();
			if (entity.m_213877_() || entity.m_20159_()) continue;
			try {
				entity.m_8119_();
				tickRiders(entity);
			} catch (RuntimeException e) {
				if (failedTicks.add(entity.getClass())) LOGGER.error("Ticking entity {} failed", entity, e);
			}
		}
		for (BlockEntity blockEntity : blockEntities()) tickBlockEntity(blockEntity);
		chunkCache.f_8325_.updateTracking();
		for (Entity entity : allEntities()) entity.f_19812_ = false;
	}

	private void tickRiders(Entity vehicle) {
		for (Entity rider : new ArrayList<>(vehicle.m_20197_())) {
			if (rider.m_213877_() || rider.m_20202_() != vehicle) {
				rider.m_8127_();
				continue;
			}
			rider.m_6083_();
			tickRiders(rider);
		}
	}

	private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
		if (blockEntity.m_58901_()) return;
		BlockPos pos = blockEntity.m_58899_();
		BlockState state = m_8055_(pos);
		if (!(state.m_60734_() instanceof EntityBlock block)) return;
		@SuppressWarnings("unchecked")
		BlockEntityTicker<T> ticker = block.m_142354_(this, state, (BlockEntityType<T>) blockEntity.m_58903_());
		if (ticker != null) ticker.m_155252_(this, pos, state, blockEntity);
	}

	@Nullable
	@Override
	public String toString() {
		return "ServerLevel[" + m_46472_().m_135782_() + "]";
	}
}
