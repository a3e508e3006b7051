// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A level: its entities (by id, by UUID, and found by area), its block states by position (read from its region files when a chunk is first asked for; air where none was set),
 * its clock, and its dimension key. Nothing is drawn or sent.
 */
public class Level extends net.minecraftforge.common.capabilities.CapabilityProvider<Level> implements LevelAccessor, AutoCloseable {
	public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
	public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
	public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

	public final boolean f_46443_;
	public final boolean isClientSide;
	public final RandomSource f_46441_ = RandomSource.m_216327_();
	private final ResourceKey<Level> dimension;
	private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
	private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
	private final Map<Long, BlockState> blocks = new HashMap<>();
	private final Map<Long, java.util.TreeSet<Integer>> columns = new HashMap<>();
	private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
	private final Map<Long, net.minecraft.world.level.chunk.LevelChunk> chunks = new HashMap<>();
	/** Whether a chunk is being generated: its blocks are set without telling anyone. */
	private volatile boolean generating;
	private final DamageSources damageSources;
	private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();
	private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();
	private net.minecraft.world.level.chunk.ChunkSource chunkSource;
	private final GameRules gameRules = new GameRules();
	private long gameTime;
	private long dayTime;
	private net.minecraft.world.Difficulty difficulty = net.minecraft.world.Difficulty.NORMAL;
	private float rainLevel;
	private float thunderLevel;
	private Holder<DimensionType> dimensionTypeHolder;

	public Level(ResourceKey<Level> dimension, boolean isClientSide) {
		super(Level.class);
		this.dimension = dimension;
		this.f_46443_ = isClientSide;
		this.isClientSide = isClientSide;
		this.damageSources = new DamageSources(m_9598_());
	}

	// ----- identity and clock -----

	public ResourceKey<Level> m_46472_() {
		return dimension;
	}

	public ResourceKey<Level> dimension() {
		return m_46472_();
	}

	@Override
	public boolean m_5776_() {
		return f_46443_;
	}

	public boolean isClientSide() {
		return m_5776_();
	}

	public long m_46467_() {
		return gameTime;
	}

	public long getGameTime() {
		return m_46467_();
	}

	public long m_46468_() {
		return dayTime;
	}

	public long getDayTime() {
		return m_46468_();
	}

	/** Sets the game clock (the server advances it each tick). */
	public void setGameTime(long time) {
		this.gameTime = time;
	}

	public void setDayTime(long time) {
		this.dayTime = time;
	}

	public float m_46722_(float partialTick) {
		// partialTick is ignored; the game blends the previous tick's rain level with this one.
		return rainLevel;
	}

	public float m_46661_(float partialTick) {
		// The game blends both levels by partialTick too.
		return thunderLevel * rainLevel;
	}

	public void m_46734_(float level) {
		this.rainLevel = Mth.m_14036_(level, 0.0F, 1.0F);
	}

	public void m_46707_(float level) {
		this.thunderLevel = Mth.m_14036_(level, 0.0F, 1.0F);
	}

	/** Fraction of the day cycle (0.0 at noon, 0.5 at midnight) at the level's day time. */
	public float m_46942_(float partialTick) {
		return m_6042_().m_63904_(dayTime);
	}

	/** The sun's angle in radians. */
	public float m_46490_(float partialTick) {
		return m_46942_(partialTick) * ((float) Math.PI * 2.0F);
	}

	public net.minecraft.world.Difficulty m_46791_() {
		return difficulty;
	}

	public void setDifficulty(net.minecraft.world.Difficulty difficulty) {
		this.difficulty = difficulty;
	}

	public net.minecraft.world.DifficultyInstance m_6436_(BlockPos pos) {
		// Inhabited time and moon brightness are fixed at zero here; the game reads the chunk's
		// inhabited time and the moon phase.
		return new net.minecraft.world.DifficultyInstance(difficulty, dayTime, 0L, 0.0F);
	}

	public RandomSource m_213780_() {
		return f_46441_;
	}

	public RandomSource getRandom() {
		return m_213780_();
	}

	/** The server this level runs on; a level with no server (a client's) has none. */
	@Nullable
	public net.minecraft.server.MinecraftServer m_7654_() {
		return null;
	}

	@Nullable
	public net.minecraft.server.MinecraftServer getServer() {
		return m_7654_();
	}

	public RegistryAccess m_9598_() {
		return RegistryAccess.builtin();
	}

	public DamageSources m_269111_() {
		return damageSources;
	}

	public GameRules m_46469_() {
		return gameRules;
	}

	public net.minecraft.world.level.border.WorldBorder m_6857_() {
		return worldBorder;
	}

	public net.minecraft.world.scores.Scoreboard m_6188_() {
		return scoreboard;
	}

	public net.minecraft.world.level.chunk.ChunkSource m_7726_() {
		if (chunkSource == null) chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this);
		return chunkSource;
	}

	/**
	 * The chunk at those chunk coordinates: made when first asked for (with the blocks the level's region file holds
	 * for it, else generated), then kept.
	 */
	public net.minecraft.world.level.chunk.LevelChunk m_6325_(int x, int z) {
		synchronized (chunks) {
			net.minecraft.world.level.chunk.LevelChunk chunk = chunks.get(ChunkPos.m_45589_(x, z));
			if (chunk == null) {
				chunk = new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(x, z));
				chunks.put(ChunkPos.m_45589_(x, z), chunk);
				if (!loadFromRegion(chunk.m_7697_())) {
					generating = true;
					try {
						generate(chunk);
					} finally {
						generating = false;
					}
				}
			}
			return chunk;
		}
	}

	/** Makes a chunk no region file holds; a plain level leaves it empty. */
	protected void generate(net.minecraft.world.level.chunk.LevelChunk chunk) {
	}

	/**
	 * Reads the chunk's blocks from region/r.&lt;x&gt;.&lt;z&gt;.mca in the level's folder; false if no region file
	 * holds the chunk. A chunk that cannot be read stays empty.
	 */
	private boolean loadFromRegion(ChunkPos pos) {
		net.minecraft.server.MinecraftServer server = m_7654_();
		if (server == null) return false;
		java.nio.file.Path folder = DimensionType.m_196975_(dimension, server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_)).resolve("region");
		java.nio.file.Path file = folder.resolve("r." + pos.m_45610_() + "." + pos.m_45612_() + ".mca");
		if (!java.nio.file.Files.isRegularFile(file)) return false;
		try (net.minecraft.world.level.chunk.storage.RegionFile region = new net.minecraft.world.level.chunk.storage.RegionFile(file, folder, false);
				java.io.DataInputStream in = region.m_63645_(pos)) {
			if (in == null) return false;
			net.minecraft.world.level.chunk.storage.ChunkSerializer.readBlocks(net.minecraft.nbt.NbtIo.m_128928_(in), pos, (at, state) -> {
				synchronized (blocks) {
					blocks.put(at.m_121878_(), state);
					columns.computeIfAbsent(columnKey(at.m_123341_(), at.m_123343_()), k -> new java.util.TreeSet<>()).add(at.m_123342_());
				}
			});
		} catch (java.io.IOException | RuntimeException e) {
			com.mojang.logging.LogUtils.getLogger().error("Couldn't load chunk {} of {}", pos, this, e);
		}
		return true;
	}

	public net.minecraft.world.level.chunk.LevelChunk m_46745_(BlockPos pos) {
		return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
	}

	public net.minecraft.world.level.chunk.ChunkAccess m_46865_(BlockPos pos) {
		return m_46745_(pos);
	}

	public net.minecraft.world.level.chunk.ChunkAccess m_46819_(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status, boolean load) {
		return m_6325_(x, z);
	}

	public int getMinBuildHeight() {
		return m_141937_();
	}

	public int getMaxBuildHeight() {
		return m_151558_();
	}

	/** The key of this level's dimension type. */
	public ResourceKey<DimensionType> m_220362_() {
		return RegistryAccess.Holder.typeOf(dimension);
	}

	/**
	 * An explosion at the point: the solid blocks within the radius and the entities within twice the radius are
	 * what it affects; Forge's detonate event may change both lists. Then, unless the interaction is NONE, those blocks
	 * are destroyed, and each entity is hurt more the nearer it stands. Nothing happens on a client level.
	 */
	public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
		Explosion explosion = new Explosion(this, source, x, y, z, radius);
		if (m_5776_()) return explosion;
		int reach = Mth.m_14167_(radius);
		BlockPos centre = BlockPos.m_274561_(x, y, z);
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dy = -reach; dy <= reach; dy++) {
				for (int dz = -reach; dz <= reach; dz++) {
					// Every non-air block in the sphere is taken, whatever its blast resistance;
					// the game casts rays from the centre whose strength each block's resistance
					// wears down, with some randomness.
					if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
					BlockPos pos = centre.m_7918_(dx, dy, dz);
					if (!m_8055_(pos).m_60795_()) explosion.m_46081_().add(pos);
				}
			}
		}
		double range = radius * 2.0;
		List<Entity> hit = m_6249_(source, new AABB(x - range, y - range, z - range, x + range, y + range, z + range),
				e -> e.m_20275_(x, y, z) <= range * range);
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ExplosionEvent.Detonate(this, explosion, explosion.m_46081_(), hit));
		if (interaction != ExplosionInteraction.NONE) {
			// Blocks become air with no drops or fire; the game, for a destroying interaction,
			// drops their loot and may light fires.
			for (BlockPos pos : new ArrayList<>(explosion.m_46081_())) m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
		}
		for (Entity e : hit) {
			double impact = 1.0 - Math.sqrt(e.m_20275_(x, y, z)) / range;
			if (impact <= 0.0) continue;
			// The game also scales impact by how much of the entity the blast can see, rounds the
			// damage down to a whole number and knocks the entity back; with radius 4 an entity 2
			// away here takes (0.5625 + 0.75) / 2 * 7 * 8 + 1 = 37.75.
			e.m_6469_(damageSources.m_269093_(source, source), (float) ((impact * impact + impact) / 2.0 * 7.0 * range + 1.0));
		}
		return explosion;
	}

	/** What an explosion may do to blocks. */
	public enum ExplosionInteraction {
		NONE,
		BLOCK,
		MOB,
		TNT
	}

	public boolean m_151577_(int x, int z) {
		// Always true here; the game reports whether that chunk is loaded.
		return true;
	}

	public boolean m_46832_(BlockPos from, BlockPos to) {
		return true;
	}

	public boolean m_46739_(BlockPos pos) {
		return !m_151570_(pos) && pos.m_123341_() >= -30000000 && pos.m_123343_() >= -30000000 && pos.m_123341_() < 30000000 && pos.m_123343_() < 30000000;
	}

	/** The type of this level's dimension: the one its data file names (see RegistryAccess), else the overworld's. */
	public Holder<DimensionType> m_204156_() {
		if (dimensionTypeHolder == null) {
			dimensionTypeHolder = m_9598_().m_175515_(Registries.f_256787_).m_246971_(RegistryAccess.Holder.typeOf(dimension));
		}
		return dimensionTypeHolder;
	}

	public DimensionType m_6042_() {
		return m_204156_().m_203334_();
	}

	@Override
	public int m_141937_() {
		return m_6042_().f_156647_();
	}

	@Override
	public int m_141928_() {
		return m_6042_().f_156648_();
	}

	/** Whether the chunks over the block area are loaded: every chunk is. */
	public boolean m_151572_(int minX, int minZ, int maxX, int maxZ) {
		return true;
	}

	public net.minecraft.world.level.chunk.ChunkAccess m_6522_(int x, int z, net.minecraft.world.level.chunk.ChunkStatus status, boolean load) {
		return m_46819_(x, z, status, load);
	}

	/** The biome at the position: as its chunk's biomes were set there, else the level's first biome. */
	public Holder<Biome> m_204166_(BlockPos pos) {
		Holder<Biome> set = m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4).biomeAt(pos);
		return set != null ? set : m_9598_().m_175515_(Registries.f_256952_).m_246971_(Biomes.ALL.get(0));
	}

	// ----- entities -----

	/**
	 * Adds an entity to this level; false if one with the same UUID is already here, or if a listener of Forge's
	 * join event cancels it.
	 */
	@Override
	public boolean m_7967_(Entity entity) {
		if (entity == null || entity.m_213877_()) return false;
		synchronized (entitiesById) {
			Entity same = entitiesByUuid.get(entity.m_20148_());
			if (same != null && same != entity) return false;
		}
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
		synchronized (entitiesById) {
			Entity same = entitiesByUuid.get(entity.m_20148_());
			if (same != null && same != entity) return false;
			entity.m_284535_(this);
			entitiesById.put(entity.m_19879_(), entity);
			entitiesByUuid.put(entity.m_20148_(), entity);
		}
		entity.onAddedToWorld();
		return true;
	}

	@Override
	public boolean addFreshEntity(Entity entity) {
		return m_7967_(entity);
	}

	/** Takes an entity out of this level (it was removed, or moved to another level); Forge's leave event follows. */
	public void removeEntity(Entity entity) {
		boolean removed;
		synchronized (entitiesById) {
			removed = entitiesById.remove(entity.m_19879_(), entity);
			entitiesByUuid.remove(entity.m_20148_(), entity);
		}
		if (!removed) return;
		entity.onRemovedFromWorld();
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(entity, this));
	}

	/** Called when an entity's position changes; the stand-in scans for area queries, so nothing is indexed. */
	public void entityMoved(Entity entity) {
	}

	public List<Entity> allEntities() {
		synchronized (entitiesById) {
			return new ArrayList<>(entitiesById.values());
		}
	}

	/** The parts of every multi-part entity in this level. */
	public Collection<net.minecraftforge.entity.PartEntity<?>> getPartEntities() {
		List<net.minecraftforge.entity.PartEntity<?>> out = new ArrayList<>();
		for (Entity e : allEntities()) {
			if (e.isMultipartEntity() && e.getParts() != null) out.addAll(java.util.Arrays.asList(e.getParts()));
		}
		return out;
	}

	@Nullable
	public Entity m_6815_(int id) {
		synchronized (entitiesById) {
			return entitiesById.get(id);
		}
	}

	@Nullable
	public Entity getEntity(int id) {
		return m_6815_(id);
	}

	@Nullable
	public Entity m_8791_(UUID uuid) {
		synchronized (entitiesById) {
			return entitiesByUuid.get(uuid);
		}
	}

	@Nullable
	public Entity getEntity(UUID uuid) {
		return m_8791_(uuid);
	}

	public List<Entity> m_6249_(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
		List<Entity> out = new ArrayList<>();
		// Parts of multi-part entities are not added; the game's query adds the matching parts
		// too.
		for (Entity e : allEntities()) {
			if (e != except && e.m_20191_().m_82381_(area) && filter.test(e)) out.add(e);
		}
		return out;
	}

	public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
		return m_6249_(except, area, filter);
	}

	public List<Entity> m_45933_(@Nullable Entity except, AABB area) {
		return m_6249_(except, area, e -> !e.m_5833_());
	}

	public List<Entity> getEntities(@Nullable Entity except, AABB area) {
		return m_45933_(except, area);
	}

	public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : allEntities()) {
			T t = test.m_141992_(e);
			if (t != null && e.m_20191_().m_82381_(area) && filter.test(t)) out.add(t);
		}
		return out;
	}

	public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB area, Predicate<? super T> filter) {
		return m_142425_(test, area, filter);
	}

	public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
		return m_142425_(EntityTypeTest.m_156916_(type), area, filter);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
		return m_6443_(type, area, filter);
	}

	public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
		return m_6443_(type, area, e -> !e.m_5833_());
	}

	public List<? extends Player> m_6907_() {
		List<Player> out = new ArrayList<>();
		for (Entity e : allEntities()) if (e instanceof Player p) out.add(p);
		return out;
	}

	public List<? extends Player> players() {
		return m_6907_();
	}

	@Nullable
	public Player m_46003_(UUID uuid) {
		for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p;
		return null;
	}

	@Nullable
	public Player getPlayerByUUID(UUID uuid) {
		return m_46003_(uuid);
	}

	@Nullable
	public Player m_5788_(double x, double y, double z, double maxDist, @Nullable Predicate<Entity> filter) {
		Player best = null;
		double bestDist = -1.0;
		for (Player p : m_6907_()) {
			if (filter != null && !filter.test(p)) continue;
			double d = p.m_20275_(x, y, z);
			if ((maxDist < 0.0 || d < maxDist * maxDist) && (bestDist == -1.0 || d < bestDist)) {
				bestDist = d;
				best = p;
			}
		}
		return best;
	}

	@Nullable
	public Player m_45924_(double x, double y, double z, double maxDist, boolean survivalOnly) {
		return m_5788_(x, y, z, maxDist, survivalOnly ? e -> !e.m_5833_() && !((Player) e).m_7500_() : e -> !e.m_5833_());
	}

	@Nullable
	public Player m_45930_(Entity entity, double maxDist) {
		return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), maxDist, false);
	}

	// ----- blocks -----

	@Override
	public BlockState m_8055_(BlockPos pos) {
		m_46745_(pos);
		BlockState s;
		synchronized (blocks) {
			s = blocks.get(pos.m_121878_());
		}
		// Positions outside the build height read as air here; the game gives void air.
		return s != null ? s : Blocks.f_50016_.m_49966_();
	}

	@Override
	public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
		if (m_151570_(pos)) return false;
		m_46745_(pos);
		BlockState old;
		synchronized (blocks) {
			old = state.m_60795_() ? blocks.remove(pos.m_121878_()) : blocks.put(pos.m_121878_(), state);
			long column = columnKey(pos.m_123341_(), pos.m_123343_());
			if (state.m_60795_()) {
				java.util.TreeSet<Integer> ys = columns.get(column);
				if (ys != null) {
					ys.remove(pos.m_123342_());
					if (ys.isEmpty()) columns.remove(column);
				}
			} else {
				columns.computeIfAbsent(column, k -> new java.util.TreeSet<>()).add(pos.m_123342_());
			}
		}
		if (old == null) old = Blocks.f_50016_.m_49966_();
		if (old == state) return false;
		if (old.m_60734_() != state.m_60734_()) {
			// Hooks run only when the block changes, with isMoving false, on client levels too;
			// the game calls onRemove on any state change, passes flag 64 as isMoving and skips
			// both on a client.
			old.m_60753_(this, pos, state, false);
			BlockEntity be;
			synchronized (blockEntities) {
				be = blockEntities.remove(pos.m_121878_());
			}
			if (be != null) be.m_7651_();
			if (state.m_60734_() instanceof EntityBlock eb) {
				BlockEntity created = eb.m_142194_(pos.m_7949_(), state);
				if (created != null) m_151523_(created);
			}
			state.m_60696_(this, pos, old, false);
		} else {
			BlockEntity be = m_7702_(pos);
			if (be != null) be.m_155250_(state);
		}
		// Only flag 2 is read, and its send is a no-op; the game also updates neighbours on flag
		// 1, neighbour shapes unless flag 16, and light.
		if ((flags & 2) != 0 && !generating) m_7260_(pos, old, state, flags);
		return true;
	}

	public boolean m_46597_(BlockPos pos, BlockState state) {
		return m_7731_(pos, state, 3);
	}

	/** Every position holding a block other than air. */
	/** Stand-in use: the level's block entities. */
	public List<BlockEntity> blockEntities() {
		synchronized (blockEntities) {
			return new ArrayList<>(blockEntities.values());
		}
	}

	public Collection<BlockPos> blockPositions() {
		List<BlockPos> out = new ArrayList<>();
		synchronized (blocks) {
			for (Long packed : blocks.keySet()) out.add(BlockPos.m_122022_(packed));
		}
		return out;
	}

	private static long columnKey(int x, int z) {
		return (long) x << 32 | (z & 0xFFFFFFFFL);
	}

	@Nullable
	@Override
	public BlockEntity m_7702_(BlockPos pos) {
		synchronized (blockEntities) {
			return blockEntities.get(pos.m_121878_());
		}
	}

	public void m_151523_(BlockEntity blockEntity) {
		blockEntity.m_142339_(this);
		blockEntity.m_6339_();
		synchronized (blockEntities) {
			blockEntities.put(blockEntity.m_58899_().m_121878_(), blockEntity);
		}
		blockEntity.onLoad();
	}

	/**
	 * Empty here; the game's server level sends the change to players tracking the chunk.
	 */
	public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	/** Height of the highest block of the kind the heightmap counts, plus one; the bottom of the world if none. */
	public int m_6924_(Heightmap.Types type, int x, int z) {
		synchronized (blocks) {
			java.util.TreeSet<Integer> ys = columns.get(columnKey(x, z));
			if (ys != null) {
				for (int y : ys.descendingSet()) {
					if (type.m_64299_().test(blocks.get(BlockPos.m_121882_(x, y, z)))) return y + 1;
				}
			}
		}
		return m_141937_();
	}

	public int getHeight(Heightmap.Types type, int x, int z) {
		return m_6924_(type, x, z);
	}

	public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
		return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
	}

	public boolean m_45527_(BlockPos pos) {
		// Compared with the motion-blocking heightmap; the game compares sky light with the
		// maximum light level.
		return pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
	}

	public int m_45517_(LightLayer layer, BlockPos pos) {
		// Sky light is only 15 or 0 and block light only the block's own emission; the game
		// spreads both through the blocks around.
		return layer == LightLayer.SKY ? (m_45527_(pos) ? 15 : 0) : m_8055_(pos).m_60791_();
	}

	public int m_46803_(BlockPos pos) {
		return Math.max(m_45517_(LightLayer.SKY, pos), m_45517_(LightLayer.BLOCK, pos));
	}

	public boolean m_46855_(AABB box) {
		int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14165_(box.f_82291_);
		int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14165_(box.f_82292_);
		int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14165_(box.f_82293_);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				for (int z = z0; z < z1; z++) {
					if (!m_8055_(cursor.m_122178_(x, y, z)).m_60819_().m_76178_()) return true;
				}
			}
		}
		return false;
	}

	// ----- collision and rays -----

	/** True if no solid block and (when an entity is given) no other solid entity fills the box. */
	public boolean m_45756_(@Nullable Entity entity, AABB box) {
		// The entity is unused: other entities and the world border are not checked, and shapes
		// take no entity context, unlike the game.
		int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14107_(box.f_82291_ - 1.0E-7);
		int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14107_(box.f_82292_ - 1.0E-7);
		int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14107_(box.f_82293_ - 1.0E-7);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					cursor.m_122178_(x, y, z);
					BlockState s = m_8055_(cursor);
					if (s.m_60795_() || !s.hasCollision()) continue;
					for (AABB part : s.m_60812_(this, cursor).m_83299_()) {
						if (part.m_82338_(cursor).m_82381_(box)) return false;
					}
				}
			}
		}
		return true;
	}

	public boolean noCollision(@Nullable Entity entity, AABB box) {
		return m_45756_(entity, box);
	}

	public boolean m_45772_(AABB box) {
		return m_45756_(null, box);
	}

	/** True if no entity that blocks building stands in the block's shape at the position. */
	public boolean m_45752_(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
		net.minecraft.world.phys.shapes.VoxelShape shape = state.m_60742_(this, pos, context);
		if (shape.m_83281_()) return true;
		for (AABB part : shape.m_83299_()) {
			for (Entity e : m_6249_(null, part.m_82338_(pos), e -> !e.m_213877_() && e.f_19811_)) {
				return false;
			}
		}
		return true;
	}

	/** The shapes of the solid blocks that the box touches. */
	public Iterable<net.minecraft.world.phys.shapes.VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
		// The entity is unused; the game takes each block's collision shape in that entity's
		// context.
		List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
		int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14107_(box.f_82291_ - 1.0E-7);
		int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14107_(box.f_82292_ - 1.0E-7);
		int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14107_(box.f_82293_ - 1.0E-7);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				for (int z = z0; z <= z1; z++) {
					cursor.m_122178_(x, y, z);
					BlockState s = m_8055_(cursor);
					if (s.m_60795_() || !s.hasCollision()) continue;
					net.minecraft.world.phys.shapes.VoxelShape shape = s.m_60812_(this, cursor).m_83216_(x, y, z);
					for (AABB part : shape.m_83299_()) {
						if (part.m_82381_(box)) {
							out.add(shape);
							break;
						}
					}
				}
			}
		}
		return out;
	}

	@Nullable
	public <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(Class<? extends T> type, net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
			@Nullable net.minecraft.world.entity.LivingEntity looker, double x, double y, double z, AABB area) {
		T best = null;
		double bestDist = -1.0;
		for (T e : m_6443_(type, area, e -> true)) {
			if (!conditions.m_26885_(looker, e)) continue;
			double d = e.m_20275_(x, y, z);
			if (bestDist == -1.0 || d < bestDist) {
				bestDist = d;
				best = e;
			}
		}
		return best;
	}

	// ----- sounds, particles, events (nothing is played or drawn) -----

	public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
	}

	public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		m_6263_(player, x, y, z, sound, source, volume, pitch);
	}

	public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
		m_6263_(player, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
	}

	public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
	}

	public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
	}

	public void m_6485_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
	}

	public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
	}

	/**
	 * Empty; the game's level closes its chunk source.
	 */
	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "Level[" + dimension.m_135782_() + "]";
	}
}
