package com.dragonminez.champions.cosmos;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps the neighbouring periodic images of a planet in line with its real image.
 *
 * Changes in the real image are copied onto the loaded neighbouring images, and changes made in a
 * neighbouring image are forwarded to the real position behind it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosSeamMirror {
    // Set while we write copies ourselves so the resulting changes are not mirrored again.
    private static final ThreadLocal<Boolean> MIRRORING = ThreadLocal.withInitial(() -> false);

    // Periodic planet cells, keyed by their world.
    private static final Map<ResourceKey<Level>, List<Cell>> CELLS = new HashMap<>();
    private static long cellsAt = Long.MIN_VALUE;

    // Image chunks waiting to be brought into line with their real chunk.
    private static final ArrayDeque<Sync> QUEUE = new ArrayDeque<>();
    private static final Set<Long> QUEUED = new HashSet<>();

    private static final int SYNCS_PER_TICK = 4;
    private static final int UPDATE_FLAGS = 2 | 16 | 32;
    private static final long SYNC_BUDGET_NANOS = 4_000_000L;

    private CosmosSeamMirror() {}

    /** A periodic planet image centred at x/z, repeating every period blocks. */
    record Cell(int x, int z, int period, int buildRadius) {
        /** Half the period. */
        int half() {
            return period / 2;
        }

        boolean inside(int lx, int lz) {
            return lx >= -half() && lx < half() && lz >= -half() && lz < half();
        }

        boolean built(int lx, int lz) {
            return Math.abs(lx) <= buildRadius && Math.abs(lz) <= buildRadius;
        }

        /** The local position folded back into the real image. */
        int canonical(int local) {
            return Math.floorMod(local + half(), period) - half();
        }
    }

    private record Sync(ResourceKey<Level> level, ChunkPos image, ChunkPos real) {}

    private static Cell cellAt(ServerLevel level, int x, int z) {
        // The cell list is rebuilt at most every 100 ticks, since this runs for every changed block.
        long now = level.m_7654_().m_129921_();
        if (cellsAt == Long.MIN_VALUE || now - cellsAt > 100 || now < cellsAt) rebuildCells(level);

        List<Cell> cells = CELLS.get(level.m_46472_());
        if (cells == null) return null;
        for (Cell cell : cells) {
            if (cell.built(x - cell.x(), z - cell.z())) return cell;
        }
        return null;
    }

    private static void rebuildCells(ServerLevel any) {
        CELLS.clear();
        cellsAt = any.m_7654_().m_129921_();
        for (var entry : ChampionsCosmosSavedData.get(any).cellSnapshot().entrySet()) {
            var record = entry.getValue();
            // Only periodic cells from terrain version 5 on are mirrored.
            if (!record.periodic() || record.terrainVersion() < 5) continue;

            String key = entry.getKey();
            String id = key.contains("@") ? key.substring(0, key.indexOf('@')) : key;
            CosmosBodyDefinition definition = ChampionsCosmosService.definition(id);
            if (definition == null || definition.dimension() == null) continue;

            int period = CosmosPlanetTerrain.period(record.radius());
            if (period <= 0 || period % 16 != 0) continue;

            for (ServerLevel level : any.m_7654_().m_129785_()) {
                if (!level.m_46472_().m_135782_().toString().equals(definition.dimension())) continue;
                CELLS.computeIfAbsent(level.m_46472_(), __ -> new ArrayList<>())
                        .add(new Cell(record.x(), record.z(), period, record.buildRadius()));
            }
        }
    }

    // ---------------------------------------------------------------------------------- block ---

    /**
     * One block inside the planet changed. We only ever react to the real image and only ever write
     * onto the neighbouring images.
     */
    public static void blockChanged(ServerLevel level, BlockPos pos, BlockState state) {
        if (MIRRORING.get()) return;

        Cell cell = cellAt(level, pos.m_123341_(), pos.m_123343_());
        if (cell == null) return;
        int lx = pos.m_123341_() - cell.x();
        int lz = pos.m_123343_() - cell.z();
        if (!cell.inside(lx, lz)) return;

        // Remember that this real chunk has been edited.
        Data.of(level).edited(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));

        for (int kx = -1; kx <= 1; kx++) {
            for (int kz = -1; kz <= 1; kz++) {
                if (kx == 0 && kz == 0) continue;
                int ix = lx + kx * cell.period();
                int iz = lz + kz * cell.period();
                if (!cell.built(ix, iz)) continue;

                BlockPos image = new BlockPos(cell.x() + ix, pos.m_123342_(), cell.z() + iz);
                // Unloaded images are not loaded here; they catch up when they load.
                if (!level.m_7232_(image.m_123341_() >> 4, image.m_123343_() >> 4)) continue;

                copy(level, pos, image, state);
            }
        }
    }

    private static void copy(ServerLevel level, BlockPos real, BlockPos image, BlockState state) {
        MIRRORING.set(true);
        try {
            if (level.m_8055_(image) != state) {
                // No neighbour updates in the image.
                level.m_7731_(image, state, UPDATE_FLAGS);
            }

            // Only the data of purely decorative block entities is copied. Chests, spawners and
            // everything that actually holds something keep their own contents.
            BlockEntity source = level.m_7702_(real);
            BlockEntity target = level.m_7702_(image);
            if (decorative(source) && target != null && source.m_58903_() == target.m_58903_()) {
                CompoundTag tag = source.m_187482_();
                if (!tag.equals(target.m_187482_())) {
                    target.m_142466_(tag);
                    target.m_6596_();
                    level.m_7260_(image, state, state, 2);
                }
            }
        } finally {
            MIRRORING.set(false);
        }
    }

    private static boolean decorative(BlockEntity entity) {
        return entity instanceof SignBlockEntity
                || entity instanceof BannerBlockEntity
                || entity instanceof SkullBlockEntity;
    }

    // ---------------------------------------------------------------------------------- chunk ---

    /**
     * A chunk was loaded. Queues the image chunks that have to be brought into line with their real
     * chunk.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        ChunkPos pos = chunk.m_7697_();

        Cell cell = cellAt(level, pos.m_45604_(), pos.m_45605_());
        if (cell == null) return;
        int lx = pos.m_45604_() - cell.x();
        int lz = pos.m_45605_() - cell.z();
        Data data = Data.of(level);

        if (cell.inside(lx, lz)) {
            // A real chunk loaded. Its loaded images are synced if they never were, or if the real
            // chunk has been lived in and is seen here for the first time.
            boolean lived = chunk.m_6319_() > 200L && data.firstSeen(pos.m_45588_());
            for (int kx = -1; kx <= 1; kx++) {
                for (int kz = -1; kz <= 1; kz++) {
                    if (kx == 0 && kz == 0) continue;
                    int ix = lx + kx * cell.period();
                    int iz = lz + kz * cell.period();
                    if (!cell.built(ix, iz)) continue;

                    ChunkPos image = new ChunkPos((cell.x() + ix) >> 4, (cell.z() + iz) >> 4);
                    if (!level.m_7232_(image.f_45578_, image.f_45579_)) continue;
                    if (!lived && data.isSynced(image.m_45588_())) continue;
                    queue(level, image, pos);
                }
            }
            return;
        }

        // An image chunk loaded. It is synced if it never was, or if its real chunk has been edited.
        int rx = cell.canonical(lx);
        int rz = cell.canonical(lz);
        ChunkPos real = new ChunkPos((cell.x() + rx) >> 4, (cell.z() + rz) >> 4);
        if (!data.isEdited(real.m_45588_()) && data.isSynced(pos.m_45588_())) return;
        queue(level, pos, real);
    }

    private static void queue(ServerLevel level, ChunkPos image, ChunkPos real) {
        if (QUEUED.add(image.m_45588_() ^ level.m_46472_().m_135782_().hashCode())) {
            QUEUE.add(new Sync(level.m_46472_(), image, real));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        long start = System.nanoTime();
        for (int n = 0; n < SYNCS_PER_TICK && !QUEUE.isEmpty(); n++) {
            if (System.nanoTime() - start >= SYNC_BUDGET_NANOS) return;

            Sync sync = QUEUE.poll();
            QUEUED.remove(sync.image().m_45588_() ^ sync.level().m_135782_().hashCode());

            ServerLevel level = server.m_129880_(sync.level());
            if (level == null || !level.m_7232_(sync.image().f_45578_, sync.image().f_45579_)) continue;

            // The real chunk is only loaded for the sync if it has been edited.
            Data data = Data.of(level);
            if (!level.m_7232_(sync.real().f_45578_, sync.real().f_45579_)
                    && !data.isEdited(sync.real().m_45588_())) continue;

            LevelChunk image = level.m_6325_(sync.image().f_45578_, sync.image().f_45579_);
            LevelChunk real = level.m_6325_(sync.real().f_45578_, sync.real().f_45579_);
            catchUp(level, real, image);
            data.synced(sync.image().m_45588_());
        }
    }

    /** Brings every position of this image into line that no longer agrees with the real one. */
    private static void catchUp(ServerLevel level, LevelChunk real, LevelChunk image) {
        LevelChunkSection[] from = real.m_7103_();
        LevelChunkSection[] to = image.m_7103_();
        int dx = image.m_7697_().m_45604_() - real.m_7697_().m_45604_();
        int dz = image.m_7697_().m_45605_() - real.m_7697_().m_45605_();
        BlockPos.MutableBlockPos source = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos target = new BlockPos.MutableBlockPos();

        for (int s = 0; s < Math.min(from.length, to.length); s++) {
            LevelChunkSection fromSection = from[s];
            LevelChunkSection toSection = to[s];
            // Sections that are air in both copies agree anyway.
            if (fromSection.m_188008_() && toSection.m_188008_()) continue;

            int baseY = level.m_151568_(s) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState want = fromSection.m_62982_(x, y, z);
                        if (want == toSection.m_62982_(x, y, z) && !want.m_155947_()) continue;

                        source.m_122178_(real.m_7697_().m_45604_() + x, baseY + y, real.m_7697_().m_45605_() + z);
                        target.m_122178_(source.m_123341_() + dx, source.m_123342_(), source.m_123343_() + dz);
                        copy(level, source.m_7949_(), target.m_7949_(), want);
                    }
                }
            }
        }
    }

    /**
     * The real position behind a position in a neighbouring image, or null if the position is not
     * in a neighbouring image.
     */
    private static BlockPos realOf(Level world, BlockPos pos) {
        if (!(world instanceof ServerLevel level)) return null;
        Cell cell = cellAt(level, pos.m_123341_(), pos.m_123343_());
        if (cell == null) return null;
        int lx = pos.m_123341_() - cell.x();
        int lz = pos.m_123343_() - cell.z();
        if (cell.inside(lx, lz)) return null;
        int rx = cell.canonical(lx);
        int rz = cell.canonical(lz);
        return new BlockPos(cell.x() + rx, pos.m_123342_(), cell.z() + rz);
    }

    // ----------------------------------------------------------------------------- protection ---

    /**
     * Runs last. A placement into a neighbouring image is forwarded to the real position, unless the
     * core protection forbids it or the real position is occupied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;

        // A multi-place event covers several blocks at once.
        List<BlockPos> placed = new ArrayList<>();
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                placed.add(snapshot.getPos());
            }
        } else {
            placed.add(event.getPos());
        }

        // Every block is decided on. The first refusal refuses the whole placement.
        List<BlockPos> apron = new ArrayList<>();
        List<BlockPos> reals = new ArrayList<>();
        List<Boolean> free = new ArrayList<>();
        List<Boolean> allowed = new ArrayList<>();
        for (BlockPos pos : placed) {
            BlockPos real = realOf(level, pos);
            if (real == null) continue;
            BlockState there = level.m_8055_(real);
            apron.add(pos);
            reals.add(real);
            // Replaceable blocks and air count as free.
            free.add(there.m_247087_() || there.m_60795_());
            allowed.add(CoreProtection.canPlace(event.getEntity(), real));
        }
        if (apron.isEmpty()) return;

        switch (placeVerdict(free, allowed)) {
            case PROTECTED, OCCUPIED, STALE -> {
                event.setCanceled(true);
            }
            case FORWARD -> {
                for (int i = 0; i < apron.size(); i++) {
                    level.m_7731_(reals.get(i), level.m_8055_(apron.get(i)), 3);
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos real = realOf(level, event.getPos());
        if (real == null) return;

        Verdict verdict = breakVerdict(event.getState(), level.m_8055_(real),
                level.m_7702_(real) != null, CoreProtection.canBreak(event.getPlayer(), real));
        if (verdict == Verdict.STALE) {
            // The image no longer matches its real chunk; bring it back into line.
            queue(level, new ChunkPos(event.getPos()), new ChunkPos(real));
        }
        switch (verdict) {
            case PROTECTED, OCCUPIED, STALE -> {
                event.setCanceled(true);
            }
            case FORWARD -> {
                // Remove the real block, leaving only its fluid.
                level.m_7731_(real, level.m_6425_(real).m_76188_(), 3);
            }
        }
    }

    /** What becomes of a change a player makes at a position inside a neighbouring image. */
    enum Verdict {
        /** Forward the change to the real position. */
        FORWARD,
        /** The image differs from the real position; refuse and bring the image into line. */
        STALE,
        /** The real position is occupied. */
        OCCUPIED,
        /** Refused by the core protection. */
        PROTECTED
    }

    /** The first protected or occupied position decides for the whole placement. */
    static Verdict placeVerdict(java.util.List<Boolean> realFree, java.util.List<Boolean> allowed) {
        for (int i = 0; i < realFree.size(); i++) {
            if (!allowed.get(i)) return Verdict.PROTECTED;
            if (!realFree.get(i)) return Verdict.OCCUPIED;
        }
        return Verdict.FORWARD;
    }

    static <S> Verdict breakVerdict(S broken, S real, boolean realHoldsEntity, boolean allowed) {
        if (!allowed) return Verdict.PROTECTED;
        // The broken block differs from the real one: the image has diverged.
        if (broken != real) return Verdict.STALE;
        return realHoldsEntity ? Verdict.OCCUPIED : Verdict.FORWARD;
    }

    /**
     * The only access to the optional dominion core. If it is missing or fails, everything is
     * allowed.
     */
    private static final class CoreProtection {
        private static boolean canPlace(Entity entity, BlockPos real) {
            if (entity instanceof Player player && present()) {
                try {
                    return ChampionsCosmosDominionCore.canPlace(player, real);
                } catch (RuntimeException | LinkageError __) {
                    // Fall back to allowing the placement.
                }
            }
            return true;
        }

        private static boolean canBreak(Player player, BlockPos real) {
            if (player == null || !present()) return true;
            try {
                return ChampionsCosmosDominionCore.canBreak(player, real);
            } catch (RuntimeException | LinkageError __) {
                return true;
            }
        }

        private static boolean present() {
            try {
                return ModList.get() != null
                        && ModList.get().isLoaded("championscore")
                        && ChampionsCosmosDominionCore.running();
            } catch (LinkageError __) {
                return false;
            }
        }
    }

    /**
     * Blocks in a neighbouring image cannot be used. Only block items may still be used against
     * them; their placement is handled by {@link #place}.
     */
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        BlockPos real = realOf(event.getLevel(), event.getPos());
        if (real == null) return;

        event.setUseBlock(Event.Result.DENY);
        if (!(event.getItemStack().m_41720_() instanceof BlockItem)) {
            event.setUseItem(Event.Result.DENY);
        }
    }

    /**
     * Explosions leave neighbouring images alone; changes in the real image reach them through the
     * mirror.
     */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_5776_()) return;
        for (Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator(); iterator.hasNext(); ) {
            if (realOf(event.getLevel(), iterator.next()) != null) iterator.remove();
        }
    }

    // ------------------------------------------------------------------------------ saved data ---

    /** Which chunks have been edited, seen and synced. */
    static final class Data extends SavedData {
        private static final String NAME = "dragonminez_cosmos_seam_mirror";

        /** Real chunks that have been changed; their images are synced again when they load. */
        private final LongOpenHashSet edited = new LongOpenHashSet();

        /** Real chunks already counted as lived in. */
        private final LongOpenHashSet seen = new LongOpenHashSet();

        /** Image chunks that have been brought into line at least once. */
        private final LongOpenHashSet synced = new LongOpenHashSet();

        static Data of(ServerLevel level) {
            return level.m_8895_().m_164861_(Data::load, Data::new, NAME);
        }

        static Data load(CompoundTag tag) {
            Data data = new Data();
            if (tag.m_128425_("edited", 12)) for (long key : tag.m_128467_("edited")) data.edited.add(key);
            if (tag.m_128425_("seen", 12)) for (long key : tag.m_128467_("seen")) data.seen.add(key);
            if (tag.m_128425_("synced", 12)) for (long key : tag.m_128467_("synced")) data.synced.add(key);
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("edited", new LongArrayTag(edited.toLongArray()));
            tag.m_128365_("seen", new LongArrayTag(seen.toLongArray()));
            tag.m_128365_("synced", new LongArrayTag(synced.toLongArray()));
            return tag;
        }

        void edited(long chunk) {
            if (edited.add(chunk)) m_77762_();
        }

        boolean isEdited(long chunk) {
            return edited.contains(chunk);
        }

        boolean isSynced(long chunk) {
            return synced.contains(chunk);
        }

        void synced(long chunk) {
            if (synced.add(chunk)) m_77762_();
        }

        /** Marks the chunk as seen and edited; true only the first time. */
        boolean firstSeen(long chunk) {
            if (!seen.add(chunk)) return false;
            edited.add(chunk);
            m_77762_();
            return true;
        }
    }
}
