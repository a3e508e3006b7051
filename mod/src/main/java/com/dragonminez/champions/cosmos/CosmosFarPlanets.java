/*
 * Streams distant procedural planets to players in the configured space dimension. At the end of
 * each server tick it recomputes a fingerprint of the seed, sector size and fixed bodies every 100
 * ticks and flushes the caches when that changes. It also drops viewers who left the level, and
 * for each player who changed sector or is due it queues nearby sectors and sends a diff through
 * refresh. compute then fills the sector cache from the queue within a 2 ms budget, so a refresh
 * that meets unfilled sectors reports incomplete and is retried sooner. All state is static,
 * shared by the handlers and reset by onStopping.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.network.CosmosFarPlanetsS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosFarPlanets {
    private static final String PROCEDURAL = "dragonminez:procedural/";
    private static final long BUDGET_NANOS = 2_000_000L;
    private static final int REFRESH_TICKS = 40;
    /**
     * When the cache reaches this size it is emptied outright rather than trimmed.
     */
    private static final int MAX_CACHED_SECTORS = 8_192;
    /**
     * Maps a sector key to its principal body; a null value means the sector was computed and has
     * no planet, which containsKey tells apart from not yet computed.
     */
    private static final Map<Long, CosmosBodyDefinition> SECTORS = new HashMap<>();
    private static final ArrayDeque<Long> PENDING = new ArrayDeque<>();
    /**
     * Mirrors PENDING so that each sector is queued at most once.
     */
    private static final Set<Long> QUEUED = new HashSet<>();
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();
    private static long epoch = Long.MIN_VALUE;
    private static long nextEpochCheck;

    private CosmosFarPlanets() {}

    /**
     * Per-player send state: sent maps a body id to the hash of the entry last sent. The MIN_VALUE
     * sector makes the first tick count as a move, and reset makes the first packet a full
     * replacement.
     */
    private static final class Viewer {
        private final Map<String, Integer> sent = new HashMap<>();
        private int sectorX = Integer.MIN_VALUE;
        private int sectorZ = Integer.MIN_VALUE;
        private long nextRefresh;
        private boolean reset = true;
    }

    record Look(UUID generation, CosmosBodyState state, long visualSeed, String visualProfile, int visualVersion) {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        if (!level.m_46472_().m_135782_().toString().equals(config.spaceDimension)) {
            return;
        }
        // Turning the feature off sends each viewer an empty reset packet once and then does
        // nothing further.
        if (!config.enabled || !config.farPlanets || config.farPlanetsMax <= 0) {
            if (!VIEWERS.isEmpty()) {
                dropAll(level);
            }
            return;
        }
        long now = level.m_46467_();
        int sectorSize = ChampionsCosmosService.proceduralSectorSize();
        if (now >= nextEpochCheck) {
            nextEpochCheck = now + 100L;
            long current = epoch(level.m_7328_(), sectorSize);
            // A changed fingerprint invalidates every cached sector, and zeroing nextRefresh makes
            // each viewer refresh on this tick.
            if (current != epoch) {
                epoch = current;
                SECTORS.clear();
                PENDING.clear();
                QUEUED.clear();
                for (Viewer viewer : VIEWERS.values()) {
                    viewer.nextRefresh = 0L;
                }
            }
        }
        // Viewers who are offline or in another level are forgotten, so a player who returns
        // starts over with a reset.
        VIEWERS.keySet().removeIf(id -> {
            ServerPlayer online = level.m_7654_().m_6846_().m_11259_(id);
            return online == null || online.m_9236_() != level;
        });
        int radius = config.farPlanetsSectorRadius;
        Map<Long, CosmosBodyDefinition> live = null;
        for (ServerPlayer player : level.m_6907_()) {
            Viewer viewer = VIEWERS.computeIfAbsent(player.m_20148_(), ignored -> new Viewer());
            int sx = Math.floorDiv((int) Math.floor(player.m_20185_()), sectorSize);
            int sz = Math.floorDiv((int) Math.floor(player.m_20189_()), sectorSize);
            boolean moved = sx != viewer.sectorX || sz != viewer.sectorZ;
            if (moved) {
                enqueueAround(sx, sz, radius);
            }
            // A player who moved refreshes at once; the others wait for nextRefresh.
            if (!moved && now < viewer.nextRefresh) {
                continue;
            }
            // The live map is built at most once per tick, and only when some player refreshes.
            if (live == null) {
                live = liveBySector();
            }
            viewer.sectorX = sx;
            viewer.sectorZ = sz;
            boolean complete = refresh(player, viewer, sx, sz, radius, sectorSize,
                    config.farPlanetsMax, live);
            // A complete view waits 40 ticks plus 0 to 6 chosen by entity id, which spreads
            // players across ticks; an incomplete one retries after 10.
            viewer.nextRefresh = now + (complete ? REFRESH_TICKS + Math.floorMod(player.m_19879_(), 7) : 10L);
        }
        compute(level, sectorSize);
    }

    /**
     * Drains PENDING in queue order until it is empty or 2 ms have passed. The budget is checked
     * before each sector, so one slow sector can run past it. Keys already cached are skipped, and
     * the high and low 32 bits of a key give sector x and z.
     */
    private static void compute(ServerLevel level, int sectorSize) {
        if (PENDING.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        ChampionsCosmosSavedData saved = ChampionsCosmosSavedData.get(level);
        Set<String> retained = saved.persistentIds();
        while (!PENDING.isEmpty() && System.nanoTime() - start < BUDGET_NANOS) {
            long key = PENDING.pollFirst();
            QUEUED.remove(key);
            if (SECTORS.containsKey(key)) {
                continue;
            }
            if (SECTORS.size() >= MAX_CACHED_SECTORS) {
                SECTORS.clear();
            }
            SECTORS.put(key, principal(level.m_7328_(), (int) (key >> 32), (int) key, retained, saved));
        }
    }

    /**
     * Takes the first non-asteroid body that spacedProcedural yields for the sector and swaps in
     * the saved retained definition for that id, after migrateLegacyRetained. A null retained set
     * counts as empty, a null saved skips the swap, and a sector with no such body yields null.
     */
    static CosmosBodyDefinition principal(long seed, int sectorX, int sectorZ,
            Set<String> retained, ChampionsCosmosSavedData saved) {
        for (CosmosBodyDefinition generated : ChampionsCosmosRegistry.spacedProcedural(seed,
                sectorX, sectorZ, retained == null ? Set.of() : retained)) {
            if (generated.kind() == CosmosBodyKind.ASTEROID) {
                continue;
            }
            CosmosBodyDefinition kept = saved == null ? null : saved.retainedDefinition(generated.id());
            return kept == null ? generated : ChampionsCosmosRegistry.migrateLegacyRetained(kept);
        }
        return null;
    }

    /**
     * Indexes current procedural non-asteroid definitions by parsed sector, and if two share a
     * sector the later one wins. refresh prefers these over cached generated bodies.
     */
    private static Map<Long, CosmosBodyDefinition> liveBySector() {
        Map<Long, CosmosBodyDefinition> result = new HashMap<>();
        for (CosmosBodyDefinition definition : ChampionsCosmosService.definitions()) {
            if (definition.kind() == CosmosBodyKind.ASTEROID
                    || !definition.id().startsWith(PROCEDURAL)) {
                continue;
            }
            int[] sector = sectorOf(definition.id());
            if (sector != null) {
                result.put(key(sector[0], sector[1]), definition);
            }
        }
        return result;
    }

    /**
     * Accepts only the prefix followed by exactly three slash-separated parts, the first two of
     * them integers; e.g. the prefix plus 3/-2/a gives {3, -2}. Anything else, null included,
     * gives null.
     */
    static int[] sectorOf(String id) {
        if (id == null || !id.startsWith(PROCEDURAL)) {
            return null;
        }
        String[] parts = id.substring(PROCEDURAL.length()).split("/");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Lists every offset in the (2r+1)-wide square, ordered by Chebyshev ring, then squared
     * distance, then dx, then dz. For radius 1 that is (0,0), then (-1,0), (0,-1), (0,1), (1,0),
     * then the four corners, and a negative radius gives an empty list.
     */
    static List<int[]> ring(int radius) {
        List<int[]> offsets = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                offsets.add(new int[]{dx, dz});
            }
        }
        offsets.sort(Comparator.comparingInt((int[] o) -> Math.max(Math.abs(o[0]), Math.abs(o[1])))
                .thenComparingInt(o -> o[0] * o[0] + o[1] * o[1])
                .thenComparingInt(o -> o[0])
                .thenComparingInt(o -> o[1]));
        return offsets;
    }

    private static List<int[]> ringCache = List.of();
    private static int ringRadius = -1;

    /**
     * Rebuilds the ordered list only when the radius differs from the one last used.
     */
    private static List<int[]> offsets(int radius) {
        if (radius != ringRadius) {
            ringCache = ring(radius);
            ringRadius = radius;
        }
        return ringCache;
    }

    /**
     * Queues uncached sectors nearest first, so compute fills the centre of a player's view before
     * its edge.
     */
    private static void enqueueAround(int sx, int sz, int radius) {
        for (int[] o : offsets(radius)) {
            long key = key(sx + o[0], sz + o[1]);
            if (!SECTORS.containsKey(key) && QUEUED.add(key)) {
                PENDING.addLast(key);
            }
        }
    }

    /**
     * Collects a body for every sector in range and marks the view incomplete for any sector that
     * is neither live nor cached, queueing that sector. Bodies are sorted by squared 3D distance
     * to the player, with id as tie-break, and at most max that farLook accepts are kept. The
     * result is diffed against viewer.sent, and a packet goes out only on reset or a change; the
     * return value tells the caller whether every sector was available.
     */
    private static boolean refresh(ServerPlayer player, Viewer viewer, int sx, int sz,
            int radius, int sectorSize, int max, Map<Long, CosmosBodyDefinition> live) {
        boolean complete = true;
        List<CosmosBodyDefinition> worlds = new ArrayList<>();
        for (int[] o : offsets(radius)) {
            long key = key(sx + o[0], sz + o[1]);
            CosmosBodyDefinition definition = live.get(key);
            if (definition == null) {
                if (!SECTORS.containsKey(key)) {
                    complete = false;
                    if (QUEUED.add(key)) {
                        PENDING.addLast(key);
                    }
                    continue;
                }
                definition = SECTORS.get(key);
            }
            // A cached null means the sector has no planet.
            if (definition != null) {
                worlds.add(definition);
            }
        }
        double px = player.m_20185_();
        double py = player.m_20186_();
        double pz = player.m_20189_();
        worlds.sort(Comparator
                .comparingDouble((CosmosBodyDefinition d) -> sq(d.x() - px) + sq(d.y() - py)
                        + sq(d.z() - pz))
                .thenComparing(CosmosBodyDefinition::id));
        Map<String, CosmosFarPlanetsS2C.Entry> wanted = new LinkedHashMap<>();
        for (CosmosBodyDefinition definition : worlds) {
            // Bodies that farLook rejects do not count toward max.
            if (wanted.size() >= max) {
                break;
            }
            Look look = ChampionsCosmosService.farLook(player, definition);
            if (look == null) {
                continue;
            }
            wanted.put(definition.id(), new CosmosFarPlanetsS2C.Entry(definition.id(),
                    look.generation(), definition.kind(), look.state(), definition.x(),
                    definition.y(), definition.z(), (float) definition.visualRadius(),
                    look.visualSeed(), look.visualProfile(), look.visualVersion()));
        }
        List<CosmosFarPlanetsS2C.Entry> add = new ArrayList<>();
        List<String> remove = new ArrayList<>();
        for (String id : viewer.sent.keySet()) {
            if (!wanted.containsKey(id)) {
                remove.add(id);
            }
        }
        for (CosmosFarPlanetsS2C.Entry entry : wanted.values()) {
            // Entries are compared by hashCode alone, so an entry whose hash is unchanged is not
            // sent again.
            int signature = entry.hashCode();
            Integer old = viewer.sent.get(entry.bodyId());
            if (old == null || old != signature) {
                add.add(entry);
            }
        }
        if (viewer.reset || !add.isEmpty() || !remove.isEmpty()) {
            boolean reset = viewer.reset;
            // A reset replaces the client's whole list, so removals are dropped and every wanted
            // entry is sent.
            if (reset) {
                viewer.sent.clear();
                remove.clear();
                add = new ArrayList<>(wanted.values());
            }
            for (String id : remove) {
                viewer.sent.remove(id);
            }
            for (CosmosFarPlanetsS2C.Entry entry : add) {
                viewer.sent.put(entry.bodyId(), entry.hashCode());
            }
            NetworkHandler.sendToPlayer(new CosmosFarPlanetsS2C(
                    player.m_9236_().m_46472_().m_135782_().toString(), reset, add, remove), player);
            viewer.reset = false;
        }
        return complete;
    }

    /**
     * Sends every viewer still in this level an empty reset, then forgets all viewers so each one
     * later gets a new Viewer that starts with reset.
     */
    private static void dropAll(ServerLevel level) {
        for (UUID id : VIEWERS.keySet()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player != null && player.m_9236_() == level) {
                NetworkHandler.sendToPlayer(new CosmosFarPlanetsS2C(level.m_46472_()
                        .m_135782_().toString(), true, List.of(), List.of()), player);
            }
        }
        VIEWERS.clear();
    }

    /**
     * Combines the seed, the sector size and each fixed registry body's id, position and
     * atmosphere radius, so moving or adding a body changes the result and flushes the caches.
     */
    private static long epoch(long seed, int sectorSize) {
        long hash = seed * 31L + sectorSize;
        for (CosmosBodyDefinition fixed : ChampionsCosmosRegistry.all()) {
            hash = hash * 1_000_003L + Objects.hash(fixed.id(), fixed.x(), fixed.y(), fixed.z(),
                    fixed.atmosphereRadius());
        }
        return hash;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32, masked so its sign does not spread;
     * e.g. (1, -1) gives 0x1FFFFFFFF.
     */
    private static long key(int x, int z) {
        return (long) x << 32 | ((long) z & 0xFFFFFFFFL);
    }

    private static double sq(double v) {
        return v * v;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VIEWERS.remove(event.getEntity().m_20148_());
    }

    /**
     * Dropping the viewer here means a player who comes back gets a full reset.
     */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        VIEWERS.remove(event.getEntity().m_20148_());
    }

    /**
     * Clearing all static state and zeroing nextEpochCheck makes the next server recompute the
     * fingerprint on its first space tick.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        VIEWERS.clear();
        SECTORS.clear();
        PENDING.clear();
        QUEUED.clear();
        epoch = Long.MIN_VALUE;
        nextEpochCheck = 0L;
    }

}
