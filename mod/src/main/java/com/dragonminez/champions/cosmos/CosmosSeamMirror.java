/*
 * Keeps a periodic planet cell consistent: the central period-by-period square of each cell holds
 * the real blocks, and every other position within the cell's build radius is an image of one of
 * them. Changes to real blocks are copied to loaded images through blockChanged and copy, with a
 * thread-local MirrorWrite marking the write in progress so that it is not mirrored again.
 * Placements and breaks on images are sent on to the real block. Pistons, explosions, endermen,
 * falling blocks and block use are kept off image positions. Loading a chunk queues whole-chunk
 * catch-up syncs, which tick works through on a budget. Data records which chunks were edited,
 * seen or synced, and cellAt reads cells from ChampionsCosmosSavedData and caches them.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.util.ChunkPresence;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler is static and registered on the Forge event bus for the mod id. The queue,
 * deferral map, drop set and cell cache below are plain unsynchronized collections, and all the
 * handlers share them.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosSeamMirror {

    private CosmosSeamMirror() {
    }

    // A periodic planet cell: the central period x period square is real, everything around it mirrors it.
    record Cell(int x, int z, int period, int buildRadius) {
        int half() {
            return period / 2;
        }

        /**
         * The square is half-open. For period 64 (half 32), dx from -32 to 31 is real, which gives
         * exactly period values per axis, so copies of the square tile without overlap.
         */
        boolean inside(int dx, int dz) {
            return dx >= -half() && dx < half() && dz >= -half() && dz < half();
        }

        /**
         * This is a closed square of side 2*buildRadius+1 around the cell origin. Positions that
         * are built but not inside are images.
         */
        boolean built(int dx, int dz) {
            return Math.abs(dx) <= buildRadius && Math.abs(dz) <= buildRadius;
        }

        /**
         * Maps an offset to its counterpart inside the real square. For period 64, canonical(40) =
         * floorMod(72, 64) - 32 = -24, which equals 40 - 64, and canonical(-40) = 24. Offsets
         * already inside come back unchanged.
         */
        int canonical(int offset) {
            return Math.floorMod(offset + half(), period) - half();
        }
    }

    /**
     * Per-thread marker. copy sets level and image for the length of one image write, and
     * breakBlock sets skip for one real-side removal.
     */
    private static final class MirrorWrite {
        private ServerLevel level;
        private BlockPos image;
        private BlockPos skip;
    }

    /**
     * Being thread-local, a marker set on one thread never suppresses mirroring on another.
     */
    private static final ThreadLocal<MirrorWrite> MIRRORING = ThreadLocal.withInitial(MirrorWrite::new);
    private static final int UPDATE_FLAGS = 50;

    /**
     * Copies a changed real block to each of its image positions. While copy is writing on this
     * thread it returns at once, so a change reported during a mirror write does not fan out
     * again. Changes outside every cell or outside the real square are ignored.
     */
    public static void blockChanged(ServerLevel level, BlockPos real, BlockState state) {
        MirrorWrite write = MIRRORING.get();
        if (write.image != null) {
            return;
        }
        Cell cell = cellAt(level, real.m_123341_(), real.m_123343_());
        if (cell == null) {
            return;
        }
        int dx = real.m_123341_() - cell.x();
        int dz = real.m_123343_() - cell.z();
        if (!cell.inside(dx, dz)) {
            return;
        }
        // The real chunk is marked edited before mirroring, so image chunks that are not loaded
        // now get resynced when they load, because chunkLoaded checks isEdited.
        Data.of(level).edited(ChunkPos.m_45589_(real.m_123341_() >> 4, real.m_123343_() >> 4));
        // The eight neighbouring tiles of the 3x3 grid give the candidate images. With period 64
        // and buildRadius 80, dx = 10 gives mirrorDx -54 and 74, while dx = -30 gives only 34,
        // because -94 lies beyond the radius.
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                if (offsetX == 0 && offsetZ == 0) {
                    continue;
                }
                int mirrorDx = dx + offsetX * cell.period();
                int mirrorDz = dz + offsetZ * cell.period();
                if (!cell.built(mirrorDx, mirrorDz)) {
                    continue;
                }
                BlockPos mirror = new BlockPos(cell.x() + mirrorDx, real.m_123342_(), cell.z() + mirrorDz);
                // Skips the image that breakBlock is currently removing, and any image whose chunk
                // is not ready. chunkLoaded and tick catch up those chunks later.
                if (mirror.equals(write.skip) || !mirrored(level, mirror.m_123341_() >> 4, mirror.m_123343_() >> 4)) {
                    continue;
                }
                copy(level, real, mirror, state);
            }
        }
    }

    /**
     * Returns true only for the exact position copy is writing on this thread, in the same level.
     */
    public static boolean isMirrorWrite(Level level, BlockPos real) {
        MirrorWrite write = MIRRORING.get();
        return write.image != null && write.level == level && write.image.equals(real);
    }

    /**
     * Takes coordinates already shifted to chunk units. It uses ChunkPresence when that is enabled
     * and the level's own chunk check otherwise.
     */
    private static boolean mirrored(ServerLevel level, int x, int z) {
        return ChunkPresence.ENABLED
                ? ChunkPresence.ready(level, x, z)
                : level.m_7232_(x, z);
    }

    /**
     * Saves the previous marker and restores it in finally, so nested or throwing writes leave the
     * outer marker intact. The state is written only when it differs. Block-entity data is copied
     * only for decorative types whose block-entity type matches at both ends and whose tags
     * differ.
     */
    private static void copy(ServerLevel level, BlockPos real, BlockPos mirror, BlockState state) {
        MirrorWrite write = MIRRORING.get();
        ServerLevel onTickLevel = write.level;
        BlockPos onTickPos = write.image;
        write.level = level;
        write.image = mirror;
        try {
            if (level.m_8055_(mirror) != state) {
                // emptyPicture has to run before the overwrite, while the old block entity at the
                // image still exists.
                if (FaixaEspelhadaConfig.protegida()) {
                    emptyPicture(level, mirror, state);
                }
                level.m_7731_(mirror, state, UPDATE_FLAGS);
            }
            BlockEntity realEntity = level.m_7702_(real);
            BlockEntity mirrorEntity = level.m_7702_(mirror);
            if (decorative(realEntity) && mirrorEntity != null
                    && realEntity.m_58903_() == mirrorEntity.m_58903_()) {
                CompoundTag tag = realEntity.m_187482_();
                if (!tag.equals(mirrorEntity.m_187482_())) {
                    mirrorEntity.m_142466_(tag);
                    mirrorEntity.m_6596_();
                    level.m_7260_(mirror, state, state, 2);
                }
            }
        } finally {
            write.level = onTickLevel;
            write.image = onTickPos;
        }
    }

    /**
     * Covers signs, banners and skulls. Their data is copied to images, and emptyPicture never
     * clears them.
     */
    private static boolean decorative(BlockEntity entity) {
        return entity instanceof SignBlockEntity
                || entity instanceof BannerBlockEntity
                || entity instanceof SkullBlockEntity;
    }

    /**
     * Does nothing when the old image block has no block entity or is the same block as the
     * incoming state. Otherwise it clears the contents of a non-decorative block entity there.
     */
    private static void emptyPicture(ServerLevel level, BlockPos mirror, BlockState real) {
        BlockState old = level.m_8055_(mirror);
        if (!old.m_155947_() || old.m_60713_(real.m_60734_())) {
            return;
        }

        BlockEntity entity = level.m_7702_(mirror);
        if (entity != null && !decorative(entity)) {
            Clearable.m_18908_(entity);
        }
    }

    /**
     * Returns true for a position on a server level that lies in a cell's built area but outside
     * its real square (an image), provided the server checks in the chain also pass. A null
     * position gives false.
     */
    public static boolean foto(Level level, BlockPos pos) {
        return level instanceof ServerLevel server
                && pos != null
                && server.m_7654_() != null
                && server.m_7654_().m_18695_()
                && realOf(server, pos) != null;
    }

    /**
     * Same as foto, but only while FaixaEspelhadaConfig.protegida() is on.
     */
    public static boolean fotoProtegida(Level level, BlockPos pos) {
        return FaixaEspelhadaConfig.protegida() && foto(level, pos);
    }

    /**
     * Holds image positions whose break was forwarded this tick. tick empties the set at the end
     * of every server tick, so an entry lasts at most one tick.
     */
    private static final Set<GlobalPos> DROP_RELEASED = new HashSet<>();

    /**
     * The isEmpty check avoids building a GlobalPos in the common case.
     */
    static boolean dropLiberado(Level level, BlockPos pos) {
        return !DROP_RELEASED.isEmpty()
                && DROP_RELEASED.contains(GlobalPos.m_122643_(level.m_46472_(), pos));
    }

    @SubscribeEvent
    public static void serverAboutToStart(ServerAboutToStartEvent event) {
        // The config is loaded once per server start; tick then calls talvezRecarregar with the
        // current time on every tick.
        FaixaEspelhadaConfig.carregar();
    }

    /**
     * Runs at lowest priority so that cancellations by earlier handlers are already visible. The
     * rest of the method runs only under protegida and only when the piston lies in some cell's
     * built area.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void piston(PistonEvent.Pre event) {
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !FaixaEspelhadaConfig.protegida()) {
            return;
        }
        BlockPos origem = event.getPos();
        if (cellAt(level, origem.m_123341_(), origem.m_123343_()) == null) {
            return;
        }
        // Cancels the move if the piston block itself, or the position its face offsets to, is an
        // image.
        if (foto(level, origem) || foto(level, event.getFaceOffsetPos())) {
            event.setCanceled(true);
            return;
        }

        PistonStructureResolver resolver = event.getStructureHelper();
        // When there is no resolver, or the resolver's check fails, only the two positions above
        // are tested.
        if (resolver == null || !resolver.m_60422_()) {
            return;
        }
        Direction direcao = resolver.m_155942_();
        // Each moved block is tested both where it stands and one step along the push direction,
        // where it would land.
        for (BlockPos movido : resolver.m_60436_()) {
            if (foto(level, movido) || foto(level, movido.m_121945_(direcao))) {
                event.setCanceled(true);
                return;
            }
        }
        // Blocks that the push would destroy are tested too.
        for (BlockPos quebrado : resolver.m_60437_()) {
            if (foto(level, quebrado)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * Under protegida, denies griefing to any enderman standing on or near an image.
     */
    @SubscribeEvent
    public static void endermanNaFoto(EntityMobGriefingEvent event) {
        if (!(event.getEntity() instanceof EnderMan man) || !FaixaEspelhadaConfig.protegida()) {
            return;
        }
        if (pertoDaFoto(man.m_9236_(), man.m_20183_(), ALCANCE_ENDERMAN)) {
            event.setResult(Event.Result.DENY);
        }
    }

    static final int ALCANCE_ENDERMAN = 2;

    /**
     * Tests pos plus the four horizontal diagonal corners at distance raio. With raio 2 at (0,y,0)
     * these are (±2,y,±2). Edge positions between the corners are not tested.
     */
    static boolean pertoDaFoto(Level level, BlockPos pos, int raio) {
        return level instanceof ServerLevel && pos != null
                && (foto(level, pos)
                || foto(level, pos.m_7918_(-raio, 0, -raio)) || foto(level, pos.m_7918_(raio, 0, -raio))
                || foto(level, pos.m_7918_(-raio, 0, raio)) || foto(level, pos.m_7918_(raio, 0, raio)));
    }

    /**
     * Cancels falling blocks and primed TNT that newly join at an image position. Entities loaded
     * from disk pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void entityJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof FallingBlockEntity) && !(event.getEntity() instanceof PrimedTnt)) {
            return;
        }
        if (!event.loadedFromDisk()
                && event.getLevel() instanceof ServerLevel level
                && FaixaEspelhadaConfig.protegida()) {
            if (foto(level, event.getEntity().m_20183_())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Queues chunk-level syncs when a chunk inside a cell loads. cellAt receives the block
     * coordinates taken from the ChunkPos, and these are turned back into chunk units with >> 4.
     */
    @SubscribeEvent
    public static void chunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getChunk() instanceof LevelChunk loaded)) {
            return;
        }
        ChunkPos chunkPos = loaded.m_7697_();
        Cell cell = cellAt(level, chunkPos.m_45604_(), chunkPos.m_45605_());
        if (cell == null) {
            return;
        }
        int dxChunk = chunkPos.m_45604_() - cell.x();
        int dzChunk = chunkPos.m_45605_() - cell.z();
        Data data = Data.of(level);
        if (cell.inside(dxChunk, dzChunk)) {
            // firstSeen is reached only when the chunk's value exceeds 200, and it records the
            // chunk in both seen and edited. A fresh real chunk resyncs every loaded image
            // whatever their synced state.
            boolean fresh = loaded.m_6319_() > 200 && data.firstSeen(chunkPos.m_45588_());
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    if (offsetX == 0 && offsetZ == 0) {
                        continue;
                    }
                    int mirrorDx = dxChunk + offsetX * cell.period();
                    int mirrorDz = dzChunk + offsetZ * cell.period();
                    if (!cell.built(mirrorDx, mirrorDz)) {
                        continue;
                    }
                    ChunkPos image = new ChunkPos(
                            (cell.x() + mirrorDx) >> 4, (cell.z() + mirrorDz) >> 4);
                    // Only loaded images are queued. Unloaded ones are handled by the image branch
                    // below when they load.
                    if (!level.m_7232_(image.f_45578_, image.f_45579_)) {
                        continue;
                    }
                    if (fresh || !data.isSynced(image.m_45588_())) {
                        queue(level, image, chunkPos);
                    }
                }
            }
            return;
        }
        // An image chunk has loaded. Its real chunk is found by canonicalizing, so with period 64
        // a dxChunk of 40 gives px -24. The image is resynced when the real chunk was edited or
        // this image was never synced.
        int px = cell.canonical(dxChunk);
        int pz = cell.canonical(dzChunk);
        ChunkPos real = new ChunkPos((cell.x() + px) >> 4, (cell.z() + pz) >> 4);
        if (data.isEdited(real.m_45588_()) || !data.isSynced(chunkPos.m_45588_())) {
            queue(level, chunkPos, real);
        }
    }

    /**
     * FIFO of pending chunk syncs. QUEUED holds their keys so that each image sits in the queue
     * only once.
     */
    private static final ArrayDeque<Sync> QUEUE = new ArrayDeque<>();
    private static final Set<Long> QUEUED = new HashSet<>();
    /**
     * At most 4 syncs run per tick, within about 4 ms (4,000,000 ns). The time is checked before
     * each sync, so a single slow sync can still overrun the budget.
     */
    private static final int SYNCS_PER_TICK = 4;
    private static final long SYNC_BUDGET_NANOS = 4000000L;

    // Queue key combines the image chunk with its dimension so each image is queued only once.
    private static void queue(ServerLevel level, ChunkPos image, ChunkPos seed) {
        if (QUEUED.add(image.m_45588_() ^ level.m_46472_().m_135782_().hashCode())) {
            QUEUE.add(new Sync(level.m_46472_(), image, seed));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work happens once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!DROP_RELEASED.isEmpty()) {
            DROP_RELEASED.clear();
        }
        FaixaEspelhadaConfig.talvezRecarregar(System.nanoTime());
        if (QUEUE.isEmpty() || event.getServer() == null) {
            return;
        }
        // Despite its name, limit holds the start time of the batch, which is compared against the
        // budget.
        long limit = System.nanoTime();
        for (int done = 0; done < SYNCS_PER_TICK && !QUEUE.isEmpty()
                && System.nanoTime() - limit < SYNC_BUDGET_NANOS; done++) {
            Sync sync = QUEUE.poll();
            // The key is removed before processing so that readyOrDefer can add the same sync
            // again.
            QUEUED.remove(sync.image().m_45588_() ^ sync.level().m_135782_().hashCode());
            ServerLevel level = event.getServer().m_129880_(sync.level());
            if (level == null || !level.m_7232_(sync.image().f_45578_, sync.image().f_45579_)) {
                continue;
            }
            Data data = Data.of(level);
            // Skips the sync when the real chunk is not loaded and was never edited. An edited
            // real chunk is read even when it is unloaded.
            if (!level.m_7232_(sync.real().f_45578_, sync.real().f_45579_) && !data.isEdited(sync.real().m_45588_())) {
                continue;
            }
            // With ChunkPresence on, readyOrDefer either confirms that both chunks are ready or
            // requeues or drops the sync.
            if (ChunkPresence.ENABLED && !readyOrDefer(level, sync)) {
                continue;
            }
            LevelChunk imageNow = level.m_6325_(sync.image().f_45578_, sync.image().f_45579_);
            catchUp(level, level.m_6325_(sync.real().f_45578_, sync.real().f_45579_), imageNow);
            // Once marked synced, this image is requeued by chunkLoaded only if its real chunk is
            // edited or fresh.
            data.synced(sync.image().m_45588_());
            if (ChunkPresence.ENABLED) {
                // Calls the chunk source with the same REAL_TICKET arguments that readyOrDefer
                // used when it asked for the real chunk.
                level.m_7726_().m_8438_(REAL_TICKET, sync.real(), 0, sync.real());
            }
        }
    }

    /**
     * Ticket type for real chunks, ordering ChunkPos values by their packed long.
     */
    private static final TicketType<ChunkPos> REAL_TICKET = TicketType.m_9465_(
            "dragonminez_seam_mirror", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    /**
     * Records the tick at which each deferred sync was first put off, keyed the same way as
     * QUEUED.
     */
    private static final Map<Long, Long> DEFERRED_SINCE = new HashMap<>();
    private static final long DEFER_LIMIT_TICKS = 600L;

    // Re-queues the sync until both chunks are ready, giving up after DEFER_LIMIT_TICKS.
    private static boolean readyOrDefer(ServerLevel level, Sync sync) {
        long key = sync.image().m_45588_() ^ sync.level().m_135782_().hashCode();
        boolean image = ChunkPresence.ready(level, sync.image().f_45578_, sync.image().f_45579_);
        boolean real = ChunkPresence.ready(level, sync.real().f_45578_, sync.real().f_45579_);
        if (image && real) {
            DEFERRED_SINCE.remove(key);
            return true;
        }
        // Uses the server tick counter. The check now < since treats a counter that moved
        // backwards as expired.
        long now = level.m_7654_().m_129921_();
        // Once the map holds more than 4096 entries, expired and future-dated entries are pruned;
        // live ones stay.
        if (DEFERRED_SINCE.size() > 4096) {
            DEFERRED_SINCE.values().removeIf(t -> now - t > DEFER_LIMIT_TICKS || now < t);
        }
        long since = DEFERRED_SINCE.computeIfAbsent(key, t -> now);
        if (now - since > DEFER_LIMIT_TICKS || now < since) {
            DEFERRED_SINCE.remove(key);
            return false;
        }
        // REAL_TICKET is requested only when the real chunk is neither ready nor loaded.
        if (!real && !level.m_7232_(sync.real().f_45578_, sync.real().f_45579_)) {
            level.m_7726_().m_8387_(REAL_TICKET, sync.real(), 0, sync.real());
        }
        // The sync goes to the tail, so other queued syncs get their turn first. Returning false
        // makes tick skip it for now.
        if (QUEUED.add(key)) {
            QUEUE.add(sync);
        }
        return false;
    }

    /**
     * The third component carries the seed passed to queue, and every call shown passes the real
     * chunk there.
     */
    private record Sync(ResourceKey<Level> level, ChunkPos image, ChunkPos real) {
    }

    // Copies every block that differs between the real chunk and its image, and every block with a
    // block entity so its data can follow, skipping sections empty in both.
    private static void catchUp(ServerLevel level, LevelChunk real, LevelChunk image) {
        // Sections are paired by index, so both chunks are read with the same level section
        // layout. The offsets are the block distance between the two chunk origins.
        LevelChunkSection[] realSections = real.m_7103_();
        LevelChunkSection[] imageSections = image.m_7103_();
        int offsetX = (image.m_7697_().m_45604_() - real.m_7697_().m_45604_());
        int offsetZ = (image.m_7697_().m_45605_() - real.m_7697_().m_45605_());
        BlockPos.MutableBlockPos realPos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos imagePos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < Math.min(realSections.length, imageSections.length); i++) {
            LevelChunkSection realSection = realSections[i];
            LevelChunkSection imageSection = imageSections[i];
            if (realSection.m_188008_() && imageSection.m_188008_()) {
                continue;
            }
            // Turns the section index into a block y through the level.
            int sectionY = level.m_151568_(i) << 4;
            for (int yy = 0; yy < 16; yy++) {
                for (int zz = 0; zz < 16; zz++) {
                    for (int xx = 0; xx < 16; xx++) {
                        BlockState state = realSection.m_62982_(xx, yy, zz);
                        // Identical states without a block entity are skipped. Everything else
                        // goes through copy, which skips identical states itself but still syncs
                        // decorative data.
                        if (state == imageSection.m_62982_(xx, yy, zz) && !state.m_155947_()) {
                            continue;
                        }
                        realPos.m_122178_(real.m_7697_().m_45604_() + xx, sectionY + yy,
                                real.m_7697_().m_45605_() + zz);
                        imagePos.m_122178_(realPos.m_123341_() + offsetX, realPos.m_123342_(),
                                realPos.m_123343_() + offsetZ);
                        // Immutable copies are passed because copy stores the image position in
                        // the thread-local marker during the write, and the mutable positions are
                        // reused on the next iteration.
                        copy(level, realPos.m_7949_(), imagePos.m_7949_(), state);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the cache on first use, after more than 100 ticks, or when the tick counter went
     * back. It then returns the first cell in this dimension whose built square holds (x, z), or
     * null if none does.
     */
    private static Cell cellAt(ServerLevel level, int x, int z) {
        long tick = level.m_7654_().m_129921_();
        if (cellsAt == Long.MIN_VALUE || tick - cellsAt > 100L || tick < cellsAt) {
            rebuildCells(level);
        }
        List<Cell> inDimension = CELLS.get(level.m_46472_());
        if (inDimension == null) {
            return null;
        }
        for (Cell cell : inDimension) {
            if (cell.built(x - cell.x(), z - cell.z())) {
                return cell;
            }
        }
        return null;
    }

    private static final Map<ResourceKey<Level>, List<Cell>> CELLS = new HashMap<>();
    private static long cellsAt = Long.MIN_VALUE;

    /**
     * Rebuilds the cache from the saved cell snapshot. Only periodic records with terrainVersion
     * of at least 5 count.
     */
    private static void rebuildCells(ServerLevel leader) {
        CELLS.clear();
        cellsAt = leader.m_7654_().m_129921_();
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(leader);
        for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : data.cellSnapshot().entrySet()) {
            ChampionsCosmosSavedData.CellRecord record = entry.getValue();
            if (!record.periodic() || record.terrainVersion() < 5) {
                continue;
            }
            String key = entry.getKey();
            // The body id is the key up to the first '@', or the whole key when there is none.
            int at = key.contains("@") ? key.indexOf('@') : key.length();
            CosmosBodyDefinition body = ChampionsCosmosService.definition(key.substring(0, at));
            if (body == null || body.dimension() == null) {
                continue;
            }
            int period = CosmosPlanetTerrain.period(record.radius());
            // Periods that are not positive multiples of 16 are skipped.
            if (period <= 0 || period % 16 != 0) {
                continue;
            }
            // The cell is added to every loaded level whose id string equals the body's dimension.
            for (ServerLevel dimension : leader.m_7654_().m_129785_()) {
                if (!dimension.m_46472_().m_135782_().toString().equals(body.dimension())) {
                    continue;
                }
                CELLS.computeIfAbsent(dimension.m_46472_(), f -> new ArrayList<>())
                        .add(new Cell(record.x(), record.z(), period, record.buildRadius()));
            }
        }
    }

    /**
     * Maps an image position to its real counterpart and keeps y. It returns null for non-server
     * levels, for positions outside any built area, and for positions already in the real square.
     * For a cell at x 0 with period 64, image x 40 maps to -24.
     */
    private static BlockPos realOf(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) {
            return null;
        }
        Cell cell = cellAt(server, pos.m_123341_(), pos.m_123343_());
        if (cell == null) {
            return null;
        }
        int dx = pos.m_123341_() - cell.x();
        int dz = pos.m_123343_() - cell.z();
        if (cell.inside(dx, dz)) {
            return null;
        }
        int px = cell.canonical(dx);
        int pz = cell.canonical(dz);
        return new BlockPos(cell.x() + px, pos.m_123342_(), cell.z() + pz);
    }

    /**
     * Runs last and forwards placements on images to the real square, all-or-nothing across every
     * replaced position of a multi-place.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        List<BlockPos> positions = new ArrayList<>();
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                positions.add(snapshot.getPos());
            }
        } else {
            positions.add(event.getPos());
        }
        List<BlockPos> images = new ArrayList<>();
        List<BlockPos> reals = new ArrayList<>();
        List<Boolean> free = new ArrayList<>();
        List<Boolean> allowed = new ArrayList<>();
        for (BlockPos pos : positions) {
            BlockPos real = realOf(level, pos);
            if (real == null) {
                continue;
            }
            BlockState here = level.m_8055_(real);
            images.add(pos);
            reals.add(real);
            // A real spot counts as free when either of the two state checks on the current real
            // block passes.
            free.add(here.m_247087_() || here.m_60795_());
            allowed.add(CoreProtection.canPlace(event.getEntity(), real));
        }
        if (images.isEmpty()) {
            return;
        }
        switch (placeVerdict(free, allowed)) {
            // Any failing spot cancels the whole placement, so the images keep their old blocks.
            case PROTECTED, OCCUPIED, STALE -> event.setCanceled(true);
            case FORWARD -> {
                boolean protegida = FaixaEspelhadaConfig.protegida();
                for (int i = 0; i < images.size(); i++) {
                    BlockPos pos = images.get(i);
                    BlockPos real = reals.get(i);
                    // The state is read from the image position, so it is whatever the placement
                    // left there.
                    BlockState state = level.m_8055_(pos);
                    // Block-entity data is carried over only under protegida.
                    BlockEntity entity = protegida ? level.m_7702_(pos) : null;
                    CompoundTag tag = entity == null ? null : entity.m_187482_();
                    level.m_7731_(real, state, 3);
                    if (tag != null) {
                        moveToReal(level, pos, real, state, tag);
                    }
                }
            }
        }
    }

    /**
     * Moves the image's block-entity tag into the real one, but only when both exist with the same
     * type. Decorative data is then mirrored back out through blockChanged. Any other block entity
     * at the image is emptied and reset to the data of a freshly created entity, so its contents
     * end up at the real position alone.
     */
    private static void moveToReal(ServerLevel level, BlockPos pos, BlockPos pos1, BlockState state,
                                   CompoundTag tag) {
        BlockEntity realEntity = level.m_7702_(pos1);
        BlockEntity imageEntity = level.m_7702_(pos);
        if (realEntity == null || imageEntity == null
                || realEntity.m_58903_() != imageEntity.m_58903_()) {
            return;
        }
        realEntity.m_142466_(tag);
        realEntity.m_6596_();
        if (decorative(realEntity)) {
            blockChanged(level, pos1, state);
        } else if (state.m_60734_() instanceof EntityBlock owner) {
            Clearable.m_18908_(imageEntity);
            BlockEntity fresh = owner.m_142194_(pos, state);
            if (fresh != null) {
                imageEntity.m_142466_(fresh.m_187482_());
            }
            imageEntity.m_6596_();
        }
        // Sends the block update for the real position after its data changed.
        level.m_7260_(pos1, state, state, 2);
    }

    /**
     * Forwards a break on an image to its real block when the break is allowed and the verdict is
     * neither STALE nor OCCUPIED.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        BlockPos image = event.getPos();
        BlockPos real = realOf(level, image);
        if (real == null) {
            return;
        }
        BlockState state = level.m_8055_(real);
        // Compares the broken state from the event with the current real state to detect an image
        // that lags behind its real block.
        Verdict verdict = breakVerdict(event.getState(), state, level.m_7702_(real) != null,
                CoreProtection.canBreak(event.getPlayer(), real));
        if (verdict == Verdict.STALE) {
            // A stale image has its chunk queued for catch-up from the real chunk, and the break
            // itself is cancelled.
            queue(level, new ChunkPos(image), new ChunkPos(real));
        }
        if (verdict != Verdict.FORWARD) {
            event.setCanceled(true);
            return;
        }
        if (!FaixaEspelhadaConfig.protegida()) {
            level.m_7731_(real, level.m_6425_(real).m_76188_(), 3);
            return;
        }
        // skip stops blockChanged from copying the removal back onto the very image being broken,
        // so the normal break of that image goes ahead. It is restored in finally.
        MirrorWrite write = MIRRORING.get();
        BlockPos onTick = write.skip;
        write.skip = image.m_7949_();
        try {
            level.m_7731_(real, level.m_6425_(real).m_76188_(), 3);
        } finally {
            write.skip = onTick;
        }
        // Lets dropLiberado report this image position until the end of the tick.
        DROP_RELEASED.add(GlobalPos.m_122643_(level.m_46472_(), image.m_7949_()));
    }

    enum Verdict { FORWARD, STALE, OCCUPIED, PROTECTED }

    /**
     * Checks the spots in order, and the first failing spot decides. At a single spot, PROTECTED
     * wins over OCCUPIED. Empty lists give FORWARD. allowedPerSpot must be at least as long as
     * freePerSpot.
     */
    static Verdict placeVerdict(List<Boolean> freePerSpot, List<Boolean> allowedPerSpot) {
        for (int i = 0; i < freePerSpot.size(); i++) {
            if (!allowedPerSpot.get(i)) {
                return Verdict.PROTECTED;
            }
            if (!freePerSpot.get(i)) {
                return Verdict.OCCUPIED;
            }
        }
        return Verdict.FORWARD;
    }

    /**
     * States are compared by reference. A real block that has a block entity gives OCCUPIED, so
     * such blocks are never broken through an image.
     */
    static <S> Verdict breakVerdict(S broken, S actual, boolean hasEntity, boolean allowed) {
        if (!allowed) {
            return Verdict.PROTECTED;
        }
        if (broken != actual) {
            return Verdict.STALE;
        }
        return hasEntity ? Verdict.OCCUPIED : Verdict.FORWARD;
    }

    /**
     * Optional hook into ChampionsCosmosDominionCore. The action is allowed when the mod is
     * absent, when the entity is not a player, or when the call throws a RuntimeException or
     * LinkageError.
     */
    private static final class CoreProtection {
        private static boolean canPlace(Entity entity, BlockPos real) {
            if (!(entity instanceof Player player) || !present()) {
                return true;
            }
            try {
                return ChampionsCosmosDominionCore.canPlace(player, real);
            } catch (RuntimeException | LinkageError error) {
                return true;
            }
        }

        private static boolean canBreak(Player player, BlockPos real) {
            if (player == null || !present()) {
                return true;
            }
            try {
                return ChampionsCosmosDominionCore.canBreak(player, real);
            } catch (RuntimeException | LinkageError error) {
                return true;
            }
        }

        /**
         * LinkageError is caught so that a missing class reads as not present.
         */
        private static boolean present() {
            try {
                return ModList.get() != null
                        && ModList.get().isLoaded("championscore")
                        && ChampionsCosmosDominionCore.running();
            } catch (LinkageError error) {
                return false;
            }
        }
    }

    /**
     * On the server, denies use of a clicked image block. Item use is denied too unless the item
     * is a BlockItem, so placements still reach place.
     */
    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_() || realOf(event.getLevel(), event.getPos()) == null) {
            return;
        }
        event.setUseBlock(Event.Result.DENY);
        if (!(event.getItemStack().m_41720_() instanceof BlockItem)) {
            event.setUseItem(Event.Result.DENY);
        }
    }

    /**
     * For server-side explosions, every image position is removed from the affected blocks; all
     * other positions stay.
     */
    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        event.getAffectedBlocks().removeIf(pos -> realOf(event.getLevel(), pos) != null);
    }

    /**
     * Per-level saved state of packed chunk positions: real chunks that were edited, real chunks
     * recorded by firstSeen, and image chunks already synced.
     */
    static final class Data extends SavedData {
        private static final String NAME = "dragonminez_cosmos_seam_mirror";

        private final LongOpenHashSet edited;
        private final LongOpenHashSet seen;
        private final LongOpenHashSet synced;
        /**
         * LIMITE caps seen and synced, and LIMITE_EDITADOS caps edited; 0 means no cap.
         */
        static int LIMITE;
        static int LIMITE_EDITADOS;
        private boolean limpo;
        static {
            // Read from a system property with a default of 1,000,000; negative values become 0.
            definirLimite(Math.max(0, Integer.getInteger("dragonminez.cosmos.seamMirror.limite", 1_000_000)));
        }


        Data() {
            this(new long[0], new long[0], new long[0]);
        }

        private Data(long[] edited, long[] seen, long[] synced) {
            this.edited = new LongOpenHashSet(cap(edited, LIMITE_EDITADOS, "edited"), 0.75f);
            this.seen = new LongOpenHashSet(cap(seen, LIMITE, "seen"), 0.75f);
            this.synced = new LongOpenHashSet(cap(synced, LIMITE, "synced"), 0.75f);
        }

        /**
         * edited gets four times the limit: 1,000,000 gives 4,000,000, while 600,000,000 would
         * give 2,400,000,000, which the long multiplication lets the code clamp to
         * Integer.MAX_VALUE.
         */
        static void definirLimite(int limite) {
            LIMITE = Math.max(0, limite);
            LIMITE_EDITADOS = LIMITE == 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, (long) LIMITE * 4);
        }

        boolean limpo() {
            return limpo;
        }

        /**
         * 0 selects edited, 1 selects seen, and any other value selects synced.
         */
        int tamanhos(int qual) {
            return qual == 0 ? edited.size() : qual == 1 ? seen.size() : synced.size();
        }

        /**
         * A saved array larger than its cap is dropped entirely and limpo is set, so that set
         * starts over empty.
         */
        private long[] cap(long[] lido, int limite, String nome) {
            if (limite == 0 || lido.length <= limite) {
                return lido;
            }
            LogUtils.getLogger().warn(
                    "[SeamMirror] {} com {} chaves (teto {}): limpo; as imagens se recopiam sob demanda",
                    nome, lido.length, limite);
            limpo = true;
            return new long[0];
        }

        /**
         * Over the cap, the whole set is cleared rather than cut down to size, and the data is
         * marked dirty. Images missing from a cleared synced set are queued again by chunkLoaded
         * when they load.
         */
        private void conter(LongOpenHashSet set, int limite) {
            if (limite != 0 && set.size() > limite) {
                set.clear();
                set.trim();
                m_77762_();
            }
        }

        /**
         * Loads or creates the data under NAME for this level. A load that dropped oversized sets
         * is marked dirty once, so the emptied sets are written back.
         */
        static Data of(ServerLevel level) {
            Data data = level.m_8895_().m_164861_(Data::load, Data::new, NAME);
            if (data.limpo) {
                data.limpo = false;
                data.m_77762_();
            }
            return data;
        }

        static Data load(CompoundTag tag) {
            return new Data(longs(tag, "edited"), longs(tag, "seen"), longs(tag, "synced"));
        }

        // 12 is the long array tag id.
        private static long[] longs(CompoundTag tag, String key) {
            return tag.m_128425_(key, 12) ? tag.m_128467_(key) : new long[0];
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128365_("edited", new LongArrayTag(edited.toLongArray()));
            tag.m_128365_("seen", new LongArrayTag(seen.toLongArray()));
            tag.m_128365_("synced", new LongArrayTag(synced.toLongArray()));
            return tag;
        }

        /**
         * Only a new key marks the data dirty and can trigger the cap.
         */
        void edited(long chunk) {
            if (edited.add(chunk)) {
                m_77762_();
                conter(edited, LIMITE_EDITADOS);
            }
        }

        boolean isEdited(long chunk) {
            return edited.contains(chunk);
        }

        boolean isSynced(long mirror) {
            return synced.contains(mirror);
        }

        void synced(long mirror) {
            if (synced.add(mirror)) {
                m_77762_();
                conter(synced, LIMITE);
            }
        }

        /**
         * Returns true only the first time a chunk is seen. A newly seen chunk is also counted as
         * edited, which makes its images resync through chunkLoaded and tick.
         */
        boolean firstSeen(long real) {
            if (!seen.add(real)) {
                return false;
            }
            edited.add(real);
            m_77762_();
            conter(seen, LIMITE);
            conter(edited, LIMITE_EDITADOS);
            return true;
        }
    }
}
