/*
 * Holds the server-wide cosmos state in one saved object: body records keyed by string, terrain
 * cells with per-chunk completion bits, retained body definitions, player and clan discovery sets,
 * and stored or overridden richness values. load rebuilds every map from a tag, clamping numbers
 * and skipping blank, oversized or unreadable entries, and m_7176_ writes the same maps back under
 * the same keys. All cell writes pass through putCellRecord and removeCellRecord, which drop the
 * cell snapshot cache and bump geometryRevision when placement changes. The archive-and-reallocate
 * methods move a cell under a suffixed key before allocating, so its area stays reserved, and
 * restore it if allocation fails. The public mutators call m_77762_ when they change records,
 * while BodyRecord's own setters only raise its revision.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.util.PerfR2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Estado persistente global del cosmos: cuerpos, celdas de terreno, descubrimientos y riqueza.
 */
public final class ChampionsCosmosSavedData extends SavedDataSeguro {
    /**
     * Name under which get asks SavedDataSeguro.obter for the instance.
     */
    private static final String DATA_NAME = "dragonminez_champions_cosmos";
    /**
     * Written into every saved tag as DataVersion.
     */
    private static final int DATA_VERSION = 6;

    /**
     * Cap on entries for each top-level map; load stops reading a list once its map reaches it,
     * and the adders refuse new keys past it.
     */
    private static final int MAX_RECORDS = 65_536;
    /**
     * Cap on ids kept for one player or one clan, both in load and in discover and discoverClan.
     */
    private static final int MAX_DISCOVERIES_PER_PLAYER = 8_192;

    /**
     * Insertion-ordered, so m_7176_ writes entries in the order they were added or loaded.
     */
    private final Map<String, BodyRecord> bodies = new LinkedHashMap<>();
    private final Map<String, CellRecord> cells = new LinkedHashMap<>();
    /**
     * Not saved; rises whenever a cell is added, removed or replaced with different geometry, so
     * readers can compare values to spot layout changes.
     */
    private transient long geometryRevision;
    /**
     * Cleared by every cell write; rebuilt on demand by cellSnapshot.
     */
    private transient Map<String, CellRecord> cellSnapshotCache;
    /**
     * One bit per chunk of a cell's build area, indexed by CellRecord.chunkIndex; only consulted
     * for terrain version 4 and up.
     */
    private final Map<String, java.util.BitSet> completedChunks = new LinkedHashMap<>();
    /**
     * Column cursor carried over from a version 3 build when upgradePeriodicBuild converts it.
     */
    private final Map<String, Integer> legacyBuildCursors = new LinkedHashMap<>();
    /**
     * Definitions kept by id once retained; m_7176_ writes each as JSON text.
     */
    private final Map<String, CosmosBodyDefinition> retainedDefinitions = new LinkedHashMap<>();
    private final Map<UUID, LinkedHashSet<String>> discoveries = new LinkedHashMap<>();
    private final Map<String, LinkedHashSet<String>> clanDiscoveries = new LinkedHashMap<>();
    /**
     * Richness computed or set per id; an entry in richnessOverrides wins over it.
     */
    private final Map<String, Integer> richness = new LinkedHashMap<>();
    private final Map<String, Integer> richnessOverrides = new LinkedHashMap<>();
    /**
     * Next slot in allocateCell's grid; it only grows, including for slots that are skipped or out
     * of range.
     */
    private long nextCellIndex;
    /** Tamaño de sector persistido; por defecto el de la configuración. */
    private int universeSectorSize = ChampionsCosmosConfig.get().sectorSize;
    /**
     * Version stamped on newly created bodies when the caller passes none; kept within 1..255.
     */
    private int universeVisualGenerationVersion = 1;
    /**
     * Filled by persistentIds and cleared by m_77760_(true).
     */
    private transient volatile Set<String> persistentIdsCache;

    public int universeSectorSize() {
        return this.universeSectorSize;
    }

    /**
     * The lookup goes through the level reached from anyLevel's server, so callers holding
     * different levels get the same DATA_NAME entry; obter receives load for stored data and the
     * constructor for a fresh instance.
     */
    public static ChampionsCosmosSavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return SavedDataSeguro.obter(
                overworld.m_7654_(),
                ChampionsCosmosSavedData::load,
                ChampionsCosmosSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Rebuilds the state section by section in the order m_7176_ writes it; an absent list leaves
     * its map empty, and each list stops once MAX_RECORDS entries are kept.
     */
    public static ChampionsCosmosSavedData load(CompoundTag tag) {
        ChampionsCosmosSavedData data = new ChampionsCosmosSavedData();
        // Negative indexes become 0, so allocateCell never resumes below slot 0.
        data.nextCellIndex = Math.max(0L, tag.m_128454_("NextCellIndex"));
        if (tag.m_128425_("UniverseSectorSize", 3)) {
            // Only read when stored with the expected type; the value is clamped to 64..4096,
            // otherwise the config default from the field initialiser stays.
            data.universeSectorSize = Math.max(64, Math.min(4096, tag.m_128451_("UniverseSectorSize")));
        }
        int savedVisualVersion = tag.m_128425_("UniverseVisualGenerationVersion", 3)
                ? tag.m_128451_("UniverseVisualGenerationVersion") : 1;
        // A missing version means 1; stored values are forced into 1..255, the same range the
        // setter uses.
        data.universeVisualGenerationVersion = Math.max(1, Math.min(255, savedVisualVersion));
        ListTag definitions = tag.m_128437_("RetainedDefinitions", 8);
        for (int i = 0; i < definitions.size() && data.retainedDefinitions.size() < MAX_RECORDS; i++) {
            String json = definitions.m_128778_(i);
            // Strings longer than 16,384 characters are skipped without parsing.
            if (json.length() > 16_384) continue;
            try {
                // A parse failure, a missing "id" or a rejected definition throws and drops only
                // that entry; a later entry with the same id replaces an earlier one.
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                CosmosBodyDefinition definition = CosmosBodyDefinition.fromJson(
                        ResourceLocation.parse(object.get("id").getAsString()), object);
                data.retainedDefinitions.put(definition.id(), definition);
            } catch (RuntimeException ignored) {
            }
        }

        ListTag bodyList = tag.m_128437_("Bodies", 10);
        for (int i = 0; i < bodyList.size() && data.bodies.size() < MAX_RECORDS; i++) {
            CompoundTag value = bodyList.m_128728_(i);
            String key = value.m_128461_("Key");
            // Blank keys and keys over 320 characters are skipped; 320 is the same limit the
            // archive methods check for suffixed keys.
            if (key.isBlank() || key.length() > 320) continue;
            try {
                // The body's compound also carries "Key", which BodyRecord.load uses to derive a
                // fallback generation UUID; any failure drops just this body.
                data.bodies.put(key, BodyRecord.load(value));
            } catch (Exception ignored) {
            }
        }

        ListTag cellList = tag.m_128437_("Cells", 10);
        for (int i = 0; i < cellList.size() && data.cells.size() < MAX_RECORDS; i++) {
            CompoundTag value = cellList.m_128728_(i);
            String key = value.m_128461_("Key");
            if (key.isBlank() || key.length() > 320) continue;
            // Goes through putCellRecord so the snapshot cache and geometryRevision stay
            // consistent; each new key bumps the revision. Radius is clamped to 8..1024 for
            // terrain version 4 and up and 8..256 below, defaulting to 8 when missing, and Cursor
            // is clamped to 0..25,264,224.
            data.putCellRecord(key, new CellRecord(
                    value.m_128451_("X"),
                    value.m_128451_("Z"),
                    value.m_128471_("Ready"),
                    value.m_128454_("OwnerTick"),
                    value.m_128451_("TerrainVersion"),
                    value.m_128441_("Radius") ? Math.max(8, Math.min(value.m_128451_("TerrainVersion") >= 4 ? 1024
                            : 256, value.m_128451_("Radius"))) : 8,
                    Math.max(0, Math.min(25264224, value.m_128451_("Cursor"))),
                    value.m_128454_("TerrainSeed"),
                    value.m_128461_("TerrainProfile")));
            if (value.m_128425_("CompletedChunks", 12)) {
                // Bits past the cell's chunkCount are cleared, so a record saved with a larger
                // layout cannot mark chunks outside this one; with chunkCount 4 and bits up to
                // index 5, bits 4 and 5 are dropped.
                java.util.BitSet completed = java.util.BitSet.valueOf(value.m_128467_("CompletedChunks"));
                // cells.get(key) is the record stored just above, so it is not null here.
                int limit = data.cells.get(key).chunkCount();
                if (completed.length() > limit) completed.clear(limit, completed.length());
                data.completedChunks.put(key, completed);
            }
            if (value.m_128441_("LegacyBuildCursor")) {
                // Negative cursors become 0.
                data.legacyBuildCursors.put(key, Math.max(0, value.m_128451_("LegacyBuildCursor")));
            }
        }

        ListTag discoveryList = tag.m_128437_("Discoveries", 10);
        for (int i = 0; i < discoveryList.size() && data.discoveries.size() < MAX_RECORDS; i++) {
            CompoundTag value = discoveryList.m_128728_(i);
            // Entries without a Player UUID are skipped; each player keeps at most
            // MAX_DISCOVERIES_PER_PLAYER ids of up to 128 characters, and a repeated player entry
            // replaces the earlier set.
            if (!value.m_128403_("Player")) continue;
            UUID player = value.m_128342_("Player");
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            ListTag idList = value.m_128437_("Ids", 8);
            for (int j = 0; j < idList.size() && ids.size() < MAX_DISCOVERIES_PER_PLAYER; j++) {
                String id = idList.m_128778_(j);
                if (id.length() <= 128) ids.add(id);
            }
            data.discoveries.put(player, ids);
        }

        ListTag clanDiscoveryList = tag.m_128437_("ClanDiscoveries", 10);
        for (int i = 0; i < clanDiscoveryList.size() && data.clanDiscoveries.size() < MAX_RECORDS; i++) {
            CompoundTag value = clanDiscoveryList.m_128728_(i);
            String clan = value.m_128461_("Clan");
            // Clan names are taken as stored, without the trim that discoverClan applies.
            if (clan.isBlank() || clan.length() > 128) continue;
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            ListTag idList = value.m_128437_("Ids", 8);
            for (int j = 0; j < idList.size() && ids.size() < MAX_DISCOVERIES_PER_PLAYER; j++) {
                String id = idList.m_128778_(j);
                if (id.length() <= 128) ids.add(id);
            }
            data.clanDiscoveries.put(clan, ids);
        }

        ListTag richnessList = tag.m_128437_("Richness", 10);
        for (int i = 0; i < richnessList.size() && data.richness.size() < MAX_RECORDS; i++) {
            CompoundTag value = richnessList.m_128728_(i);
            String id = value.m_128461_("Id");
            if (id.isBlank() || id.length() > 128) continue;
            // Values are clamped to 0..100; overrides below get the same treatment.
            data.richness.put(id, clampRichness(value.m_128451_("Value")));
        }

        ListTag overrideList = tag.m_128437_("RichnessOverrides", 10);
        for (int i = 0; i < overrideList.size() && data.richnessOverrides.size() < MAX_RECORDS; i++) {
            CompoundTag value = overrideList.m_128728_(i);
            String id = value.m_128461_("Id");
            if (id.isBlank() || id.length() > 128) continue;
            data.richnessOverrides.put(id, clampRichness(value.m_128451_("Value")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("DataVersion", DATA_VERSION);

        ListTag retained = new ListTag();
        // Each definition is stored as its JSON text, which load parses back through
        // CosmosBodyDefinition.fromJson.
        retainedDefinitions.values().forEach(definition -> retained.add(StringTag.m_129297_(definition.toJson().toString())));
        tag.m_128365_("RetainedDefinitions", retained);

        tag.m_128356_("NextCellIndex", nextCellIndex);
        tag.m_128405_("UniverseSectorSize", this.universeSectorSize);
        tag.m_128405_("UniverseVisualGenerationVersion", this.universeVisualGenerationVersion);

        ListTag bodyList = new ListTag();
        for (var entry : bodies.entrySet()) {
            CompoundTag value = entry.getValue().save();
            // Key is written into the body's own compound, which is also where BodyRecord.load
            // looks for it.
            value.m_128359_("Key", entry.getKey());
            bodyList.add(value);
        }
        tag.m_128365_("Bodies", bodyList);

        ListTag cellList = new ListTag();
        for (var entry : cells.entrySet()) {
            CellRecord cell = entry.getValue();
            CompoundTag value = new CompoundTag();
            value.m_128359_("Key", entry.getKey());
            value.m_128405_("X", cell.x());
            value.m_128405_("Z", cell.z());
            value.m_128379_("Ready", cell.ready());
            value.m_128356_("OwnerTick", cell.ownerTick());
            value.m_128405_("TerrainVersion", cell.terrainVersion());
            value.m_128405_("Radius", cell.radius());
            value.m_128405_("Cursor", cell.cursor());
            value.m_128356_("TerrainSeed", cell.seed());
            value.m_128359_("TerrainProfile", cell.profile());
            // Only cells that went through upgradePeriodicBuild carry a legacy cursor.
            if (legacyBuildCursors.containsKey(entry.getKey()))
                value.m_128405_("LegacyBuildCursor", legacyBuildCursors.get(entry.getKey()));
            // Completion bits are written only for terrain version 4 and up, as an empty array
            // when nothing was marked yet; load trims them to the cell's chunkCount.
            if (cell.terrainVersion() >= 4)
                value.m_128388_("CompletedChunks", completedChunks.getOrDefault(entry.getKey(), new java.util.BitSet()).toLongArray());
            cellList.add(value);
        }
        tag.m_128365_("Cells", cellList);

        ListTag discoveryList = new ListTag();
        for (var entry : discoveries.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128362_("Player", entry.getKey());
            ListTag ids = new ListTag();
            for (String id : entry.getValue()) ids.add(StringTag.m_129297_(id));
            value.m_128365_("Ids", ids);
            discoveryList.add(value);
        }
        tag.m_128365_("Discoveries", discoveryList);

        ListTag clanDiscoveryList = new ListTag();
        for (var entry : clanDiscoveries.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Clan", entry.getKey());
            ListTag ids = new ListTag();
            for (String id : entry.getValue()) ids.add(StringTag.m_129297_(id));
            value.m_128365_("Ids", ids);
            clanDiscoveryList.add(value);
        }
        tag.m_128365_("ClanDiscoveries", clanDiscoveryList);

        ListTag richnessList = new ListTag();
        for (var entry : richness.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Id", entry.getKey());
            // Clamped again on write.
            value.m_128405_("Value", clampRichness(entry.getValue()));
            richnessList.add(value);
        }
        tag.m_128365_("Richness", richnessList);

        ListTag overrideList = new ListTag();
        for (var entry : richnessOverrides.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Id", entry.getKey());
            value.m_128405_("Value", clampRichness(entry.getValue()));
            overrideList.add(value);
        }
        tag.m_128365_("RichnessOverrides", overrideList);

        return tag;
    }

    /**
     * Returns the live record, so changes made through it land in this state; null when the key is
     * absent.
     */
    public BodyRecord body(String key) {
        return bodies.get(key);
    }

    public CosmosBodyDefinition retainedDefinition(String id) {
        return retainedDefinitions.get(id);
    }

    /**
     * Map.copyOf gives an unmodifiable copy; later retains or replacements do not show up in it.
     */
    public Map<String, CosmosBodyDefinition> retainedDefinitionSnapshot() {
        return Map.copyOf(retainedDefinitions);
    }

    /**
     * Sustituye una definición ya retenida con el mismo identificador; no añade nuevas.
     */
    public boolean replaceRetainedDefinition(CosmosBodyDefinition definition) {
        // Rejects null, blank or over-128-character ids and ids not already retained.
        if (definition == null || definition.id().isBlank() || definition.id().length() > 128
                || !retainedDefinitions.containsKey(definition.id())) return false;
        retainedDefinitions.put(definition.id(), definition);
        m_77762_();
        // Both successful paths notify ChampionsCosmosService after m_77762_.
        ChampionsCosmosService.onRetainedDefinitionChanged();
        return true;
    }

    public void retainDefinition(CosmosBodyDefinition definition) {
        // Ignores null and any definition once MAX_RECORDS are kept; an id already present keeps
        // its first definition and nothing is notified.
        if (definition == null || retainedDefinitions.size() >= MAX_RECORDS) return;
        if (retainedDefinitions.putIfAbsent(definition.id(), definition) == null) {
            m_77762_();
            ChampionsCosmosService.onRetainedDefinitionChanged();
        }
    }

    /** Identificadores referenciados por definiciones, cuerpos, celdas o descubrimientos; cacheado hasta el próximo cambio. */
    public Set<String> persistentIds() {
        // Body and cell keys contribute only the text before the first "@", so "moon@stale-40"
        // adds "moon"; discovery ids are added whole. The result is an unmodifiable set shared by
        // every caller until the cache is cleared.
        Set<String> cached = this.persistentIdsCache;
        if (cached != null) return cached;
        HashSet<String> ids = new HashSet<>(retainedDefinitions.keySet());
        bodies.keySet().forEach(key -> ids.add(key.split("@", 2)[0]));
        cells.keySet().forEach(key -> ids.add(key.split("@", 2)[0]));
        discoveries.values().forEach(ids::addAll);
        clanDiscoveries.values().forEach(ids::addAll);
        return this.persistentIdsCache = Set.copyOf(ids);
    }

    @Override
    public void m_77760_(boolean dirty) {
        // Only a true flag drops the id cache; the flag is still passed on to the superclass.
        if (dirty) this.persistentIdsCache = null;
        super.m_77760_(dirty);
    }

    /**
     * Devuelve una copia estable y no mutable del estado de cuerpos,
     * cacheada por revisión de mutación cuando la caché está activa.
     */
    public Map<String, BodyRecord> bodySnapshot() {
        // With the cache off, every call makes a new copy.
        if (!BODY_SNAPSHOT_CACHE) {
            return Map.copyOf(bodies);
        }
        long revision = this.bodiesRevision;
        BodySnapshot cached = this.bodySnapshotCache;
        // bodiesRevision moves only when a body is added or removed, so the cached copy is reused
        // while membership is unchanged; it holds the same BodyRecord objects as the live map, so
        // field changes on them are visible through it.
        if (cached != null && cached.revision() == revision) {
            return cached.bodies();
        }
        Map<String, BodyRecord> copy = Map.copyOf(bodies);
        this.bodySnapshotCache = new BodySnapshot(revision, copy);
        return copy;
    }

    /**
     * Fixed when the class is initialised.
     */
    static final boolean BODY_SNAPSHOT_CACHE =
            PerfR2.on("cosmosBodySnapshot");
    /**
     * Revision and map are stored together in one BodySnapshot, so a reader never pairs a map with
     * a different revision.
     */
    private transient volatile long bodiesRevision;
    private transient volatile BodySnapshot bodySnapshotCache;

    private record BodySnapshot(long revision, Map<String, BodyRecord> bodies) {}

    public int bodyCount() {
        return bodies.size();
    }

    /** Copia inmutable de las celdas, cacheada hasta el próximo cambio. */
    public Map<String, CellRecord> cellSnapshot() {
        // Built with Map.copyOf on first use after a change and reused until putCellRecord or
        // removeCellRecord clears it.
        Map<String, CellRecord> snapshot = cellSnapshotCache;
        if (snapshot == null) cellSnapshotCache = snapshot = Map.copyOf(cells);
        return snapshot;
    }

    /**
     * Package-private counter of geometry changes; sameCellGeometry decides what counts.
     */
    long geometryRevision() {
        return this.geometryRevision;
    }

    /**
     * Every cell write in this class goes through here or removeCellRecord. A change to ready,
     * cursor, seed, profile or owner tick keeps the revision, while a new key or a different x, z,
     * radius, build radius or periodic flag raises it.
     */
    private CellRecord putCellRecord(String key, CellRecord value) {
        CellRecord previous = cells.put(key, value);
        cellSnapshotCache = null;
        if (!sameCellGeometry(previous, value)) geometryRevision++;
        return previous;
    }

    private CellRecord removeCellRecord(String key) {
        CellRecord previous = cells.remove(key);
        // Removing an absent key changes nothing.
        if (previous != null) {
            cellSnapshotCache = null;
            geometryRevision++;
        }
        return previous;
    }

    /**
     * The same instance, including two nulls, counts as same; one null and one record counts as
     * different. Terrain version matters only through buildRadius and periodic, so moving from
     * version 4 to 5 changes geometry while 5 to 9 with the same radius does not.
     */
    static boolean sameCellGeometry(CellRecord first, CellRecord second) {
        return first == second || first != null && second != null
                && first.x() == second.x() && first.z() == second.z()
                && first.radius() == second.radius() && first.buildRadius() == second.buildRadius()
                && first.periodic() == second.periodic();
    }

    /**
     * Supplies a visual seed derived from the key alone, the "ROCKY" profile and the current
     * universe version; a null key becomes "" and is then rejected by the full overload as blank.
     */
    public BodyRecord bodyOrCreate(String key, UUID generation, CosmosDestructionPolicy policy) {
        String safeKey = key == null ? "" : key;
        return bodyOrCreate(safeKey, generation, policy,
                PlanetVisualGenerator.stableSeed(safeKey, 0L), "ROCKY", this.universeVisualGenerationVersion);
    }

    public BodyRecord bodyOrCreate(String key, UUID generation, CosmosDestructionPolicy policy,
                                   long visualSeed, String visualProfile, int visualGenerationVersion) {
        // Returns null for a missing key, generation or policy, or when a new body would exceed
        // MAX_RECORDS.
        if (key == null || key.isBlank() || generation == null || policy == null) return null;
        BodyRecord existing = bodies.get(key);
        String profile = visualProfile == null || visualProfile.isBlank() ? "ROCKY" : visualProfile;
        // Zero or less means the current universe version; any other value is clamped to 1..255.
        int version = visualGenerationVersion <= 0 ? this.universeVisualGenerationVersion
                : Math.max(1, Math.min(255, visualGenerationVersion));
        if (existing != null) {
            // Los cuerpos guardados sin identidad visual la reciben aquí; los que ya la tienen no cambian.
            if (!existing.hasVisualIdentity() && existing.setVisualIdentity(visualSeed, profile, version)) {
                m_77762_();
            }
            return existing;
        }
        if (bodies.size() >= MAX_RECORDS) return null;
        // New bodies start INTACT with revision 0, phase tick 0, instability "0" and no initiator.
        BodyRecord created = new BodyRecord(generation, CosmosBodyState.INTACT, 0, 0,
                BigDecimal.ZERO.toPlainString(), null, policy, visualSeed, profile, version);
        bodies.put(key, created);
        // Only insertions and removals bump bodiesRevision, which bodySnapshot's cache keys on.
        bodiesRevision++;
        m_77762_();
        return created;
    }

    public int universeVisualGenerationVersion() {
        return this.universeVisualGenerationVersion;
    }

    /** Los cuerpos existentes conservan su versión histórica; únicamente los futuros toman la nueva. */
    public boolean setUniverseVisualGenerationVersion(int value) {
        // Clamped before comparing, so asking for 300 when 255 is stored returns false.
        int bounded = Math.max(1, Math.min(255, value));
        if (bounded == this.universeVisualGenerationVersion) return false;
        this.universeVisualGenerationVersion = bounded;
        m_77762_();
        return true;
    }

    public boolean removeBody(String key) {
        // Removes only the body; a cell under the same key is left alone.
        boolean removed = bodies.remove(key) != null;
        if (removed) {
            bodiesRevision++;
            m_77762_();
        }
        return removed;
    }

    public boolean removeCell(String key) {
        // Completion bits and legacy cursor are dropped even if no cell record existed under the
        // key; CosmosSurfaceGeneration is only notified when a record was removed.
        boolean removed = removeCellRecord(key) != null;
        completedChunks.remove(key);
        legacyBuildCursors.remove(key);
        if (removed) {
            m_77762_();
            CosmosSurfaceGeneration.markDirty();
        }
        return removed;
    }

    public CellRecord cell(String key) {
        return cells.get(key);
    }

    /**
     * 0 for cells that never had a version 3 build converted.
     */
    public int legacyBuildCursor(String key) {
        return legacyBuildCursors.getOrDefault(key, 0);
    }

    /**
     * Converts an unfinished version 3 build, whose progress is one column cursor, into version 4
     * per-chunk completion; ready cells and other versions come back unchanged.
     */
    public CellRecord upgradePeriodicBuild(String key) {
        CellRecord old = cells.get(key);
        if (old == null || old.ready() || old.terrainVersion() != 3) return old;
        // Keeps the old cursor so legacyBuildCursor can still report it.
        legacyBuildCursors.put(key, old.cursor());
        CellRecord next = new CellRecord(old.x(), old.z(), false, old.ownerTick(), 4,
                old.radius(), 0, old.seed(), old.profile());
        // The version 4 record must be stored before the loop, because markChunkComplete rejects
        // cells below version 4.
        putCellRecord(key, next);
        // The old build counted columns row by row over a square of side 2*radius+1, each worth
        // depth() cursor units.
        int width = old.radius() * 2 + 1;
        for (int i = 0; i < next.chunkCount(); i++) {
            int cx = next.minChunkX() + i % next.chunkWidth(), cz = next.minChunkZ() + i / next.chunkWidth();
            // For each chunk of the new layout, take its last block column inside the old square;
            // the chunk is done once the old cursor has passed that column in every layer. With
            // radius 8 at x = z = 0, chunk (-1,-1) ends at offset (-1,-1), lastColumn = 7*17+7 =
            // 126, so it is complete once the cursor reaches 127*96 = 12,192.
            int lastX = Math.min(old.radius(), cx * 16 + 15 - old.x());
            int lastZ = Math.min(old.radius(), cz * 16 + 15 - old.z());
            int lastColumn = (lastZ + old.radius()) * width + lastX + old.radius();
            // markChunkComplete also resets the cursor to the count of completed chunks, replacing
            // the column cursor.
            if ((long) (lastColumn + 1) * old.depth() <= old.cursor()) markChunkComplete(key, i);
        }
        m_77762_();
        CosmosSurfaceGeneration.markDirty();
        return cells.get(key);
    }

    /** Amplía la celda con el margen visual conservando los chunks ya completados. */
    public CellRecord upgradeVisualApron(String key) {
        CellRecord old = cells.get(key);
        // Only terrain versions 3 and 4 are upgraded; anything missing, older or already at 5 or
        // above is returned unchanged.
        if (old == null || old.terrainVersion() < 3 || old.terrainVersion() >= 5) return old;
        // An unfinished version 3 build is first converted so its progress exists as chunk bits; a
        // ready version 3 cell skips this and counts as fully complete below.
        if (old.terrainVersion() == 3 && !old.ready()) old = upgradePeriodicBuild(key);
        // Version 5 adds 224 blocks of margin to the build radius, so the chunk grid grows while
        // the core radius stays, and the cell becomes not ready until the margin is built.
        CellRecord expanded = new CellRecord(old.x(), old.z(), false, old.ownerTick(), 5,
                old.radius(), 0, old.seed(), old.profile());
        java.util.BitSet before = completedChunks.getOrDefault(key, new java.util.BitSet());
        java.util.BitSet after = new java.util.BitSet(expanded.chunkCount());
        // Bits are carried over by chunk coordinates, not by index, because the wider grid shifts
        // every index; a ready old cell marks its whole old grid complete.
        for (int z = old.minChunkZ(); z < old.minChunkZ() + old.chunkWidth(); z++)
            for (int x = old.minChunkX(); x < old.minChunkX() + old.chunkWidth(); x++) {
                int oldIndex = old.chunkIndex(x, z);
                if (old.ready() || before.get(oldIndex)) after.set(expanded.chunkIndex(x, z));
            }
        completedChunks.put(key, after);
        putCellRecord(key, expanded);
        // The cursor becomes the number of chunks carried over.
        setCellCursor(key, after.cardinality());
        m_77762_();
        CosmosSurfaceGeneration.markDirty();
        return cells.get(key);
    }

    /**
     * Returns the existing cell for the key unchanged, and null when full, when the next slot lies
     * beyond 29,999,000 blocks on either axis, or after MAX_RECORDS occupied slots in a row.
     */
    public CellRecord allocateCell(String key, int spacing, long tick) {
        CellRecord existing = cells.get(key);
        if (existing != null) return existing;
        if (cells.size() >= MAX_RECORDS) return null;
        // Rejilla cuadrada centrada en el origen; las posiciones ya ocupadas se saltan.
        int side = (int) Math.min(46_340, Math.max(1L, (long) Math.sqrt(MAX_RECORDS) + 1L));
        int boundedSpacing = Math.max(1024, Math.min(32768, spacing));
        for (int attempt = 0; attempt < MAX_RECORDS; attempt++) {
            long index = nextCellIndex++;
            // The slot index maps to a grid centred on the origin: with spacing 1024, slot 0 is at
            // (-131072, -131072) and slot 258 is column 1, row 1, at (-130048, -130048).
            long x = (index % side - side / 2L) * boundedSpacing;
            long z = (index / side - side / 2L) * boundedSpacing;
            if (Math.abs(x) > 29_999_000L
                    || Math.abs(z) > 29_999_000L) {
                // The index has already advanced, so a later call resumes from the next slot.
                m_77762_();
                return null;
            }
            // A slot is taken when it lies within an existing cell's radius plus 272 blocks on
            // both axes; archived cells count too, since they stay in cells.
            boolean occupied = cells.values().stream().anyMatch(cell ->
                    Math.abs(x - cell.x()) < cell.radius() + 272
                            && Math.abs(z - cell.z()) < cell.radius() + 272);
            if (occupied) continue;
            // New cells start not ready with terrain version 0, radius 8, seed 0 and profile
            // "ROCKY".
            CellRecord created = new CellRecord((int) x, (int) z, false, tick);
            putCellRecord(key, created);
            m_77762_();
            return created;
        }
        m_77762_();
        return null;
    }

    public void setCellReady(String key, boolean ready, long tick) {
        CellRecord old = cells.get(key);
        // No-op when the cell is missing or already in the requested state; otherwise ownerTick
        // becomes tick.
        if (old == null || old.ready() == ready) return;
        putCellRecord(key, new CellRecord(old.x(), old.z(), ready, tick, old.terrainVersion(),
                old.radius(), old.cursor(), old.seed(), old.profile()));
        m_77762_();
    }

    public boolean chunkComplete(String key, int index) {
        CellRecord cell = cells.get(key);
        // False for cells below version 4 and for indexes outside the grid, including the -1
        // chunkIndex gives; a ready cell reports every valid index complete whatever its bits say.
        return cell != null && cell.terrainVersion() >= 4
                && index >= 0 && index < cell.chunkCount()
                && (cell.ready() || completedChunks.getOrDefault(key, new java.util.BitSet()).get(index));
    }

    public int completedChunkCount(String key) {
        // Counts set bits only, so a ready cell without bits returns 0.
        return completedChunks.getOrDefault(key, new java.util.BitSet()).cardinality();
    }

    /** Marca un chunk como generado y actualiza el cursor de la celda. */
    public boolean markChunkComplete(String key, int index) {
        CellRecord cell = cells.get(key);
        if (cell == null || cell.terrainVersion() < 4
                || index < 0 || index >= cell.chunkCount()) return false;
        // The bit set is created on the first mark, sized to the cell's chunk count.
        java.util.BitSet done = completedChunks.computeIfAbsent(key,
                ignored -> new java.util.BitSet(cell.chunkCount()));
        if (done.get(index)) return false;
        done.set(index);
        // From version 4 on, the cursor is the count of completed chunks; marking a third chunk
        // sets it to 3.
        setCellCursor(key, done.cardinality());
        m_77762_();
        return true;
    }

    public boolean clearChunkComplete(String key, int index) {
        CellRecord cell = cells.get(key);
        // Refused on ready cells, since chunkComplete would still report their chunks done.
        if (cell == null || cell.ready() || cell.terrainVersion() < 4
                || index < 0 || index >= cell.chunkCount()) return false;
        java.util.BitSet done = completedChunks.get(key);
        if (done == null || !done.get(index)) return false;
        done.clear(index);
        setCellCursor(key, done.cardinality());
        m_77762_();
        return true;
    }

    /** Lista para aterrizar cuando los 3x3 chunks alrededor del centro están completos. */
    public boolean landingReady(String key) {
        CellRecord cell = cells.get(key);
        if (cell == null) return false;
        if (cell.ready()) return true;
        if (cell.terrainVersion() < 4) return false;
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, not 0. A
        // neighbour outside the grid gets index -1 and fails the check.
        int centerX = Math.floorDiv(cell.x(), 16), centerZ = Math.floorDiv(cell.z(), 16);
        for (int x = centerX - 1; x <= centerX + 1; x++)
            for (int z = centerZ - 1; z <= centerZ + 1; z++)
                if (!chunkComplete(key, cell.chunkIndex(x, z))) return false;
        return true;
    }

    /**
     * Like landingReady but over every chunk touching the core radius, without the version 5
     * margin; unlike landingReady, a ready cell below version 4 reports false.
     */
    public boolean coreReady(String key) {
        CellRecord cell = cells.get(key);
        if (cell == null || cell.terrainVersion() < 4) return false;
        if (cell.ready()) return true;
        for (int z = Math.floorDiv(cell.z() - cell.radius(), 16),
            maxZ = Math.floorDiv(cell.z() + cell.radius(), 16); z <= maxZ; z++)
            for (int x = Math.floorDiv(cell.x() - cell.radius(), 16),
                maxX = Math.floorDiv(cell.x() + cell.radius(), 16); x <= maxX; x++)
                if (!chunkComplete(key, cell.chunkIndex(x, z))) return false;
        return true;
    }

    /**
     * An existing cell is returned unchanged; otherwise allocateCell picks a grid slot, which is
     * then replaced with a version 9 terrain cell.
     */
    public CellRecord allocateTerrainCell(String key, int spacing, long tick,
                                          CosmosBodyKind kind, long seed, String profile) {
        CellRecord existing = cells.get(key);
        if (existing != null) return existing;
        CellRecord allocated = allocateCell(key, spacing, tick);
        if (allocated == null) return null;
        // Stored as ready, with a radius chosen by body kind and the profile replaced by the
        // parsed climate's name.
        CellRecord terrain = new CellRecord(allocated.x(), allocated.z(), true, tick,
                9, CosmosPlanetTerrain.radius(kind), 0,
                seed, CosmosPlanetClimate.parse(profile, seed).name());
        putCellRecord(key, terrain);
        m_77762_();
        CosmosSurfaceGeneration.markDirty();
        return terrain;
    }

    /**
     * Writes only when the cursor differs; every other field is copied.
     */
    public void setCellCursor(String key, int cursor) {
        CellRecord old = cells.get(key);
        if (old == null || old.cursor() == cursor) return;
        putCellRecord(key, new CellRecord(old.x(), old.z(), old.ready(), old.ownerTick(),
                old.terrainVersion(), old.radius(), cursor, old.seed(), old.profile()));
        m_77762_();
    }

    /** Archiva la celda actual bajo una clave "@stale-" y asigna una nueva; si falla, restaura la anterior. */
    public CellRecord retireStaleCell(String key, int spacing, long tick,
                                      CosmosBodyKind kind, long seed, String profile) {
        CellRecord old = cells.get(key);
        // Room is needed for two entries, the archive and the new cell, hence MAX_RECORDS - 1; a
        // suffixed key over 320 characters or already in use aborts before anything changes.
        if (old == null || cells.size() >= MAX_RECORDS - 1) return null;
        String archiveKey = key + "@stale-" + tick;
        if (archiveKey.length() > 320 || cells.containsKey(archiveKey)) return null;
        // The old record moves under the archive key before allocating, so allocateCell no longer
        // finds it under key while its area still blocks new slots; bits and legacy cursor move
        // with it.
        removeCellRecord(key);
        java.util.BitSet oldChunks = completedChunks.remove(key);
        if (oldChunks != null) completedChunks.put(archiveKey, oldChunks);
        Integer oldCursor = legacyBuildCursors.remove(key);
        if (oldCursor != null) legacyBuildCursors.put(archiveKey, oldCursor);
        putCellRecord(archiveKey, old);
        CellRecord fresh = allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        // On failure the archive entry is removed and the old record, bits and cursor return under
        // key; nextCellIndex stays advanced.
        if (fresh == null) {
            removeCellRecord(archiveKey);
            putCellRecord(key, old);
            if (oldChunks != null) completedChunks.put(key, completedChunks.remove(archiveKey));
            if (oldCursor != null) legacyBuildCursors.put(key, legacyBuildCursors.remove(archiveKey));
        }
        // Called on both outcomes, since the cell maps changed in between.
        m_77762_();
        return fresh;
    }

    /**
     * Archiva una celda heredada (versión de terreno 0) bajo una clave "@legacy-" y la vuelve a
     * asignar con el terreno actual; si la asignación falla, restaura la anterior.
     */
    public CellRecord migrateLegacyCell(String key, CellRecord expected, int spacing, long tick,
                                        CosmosBodyKind kind, long seed, String profile) {
        CellRecord old = cells.get(key);
        // Runs only while the stored cell still equals expected and is at terrain version 0, so a
        // caller acting on an outdated read gets null.
        if (old == null || !old.equals(expected) || old.terrainVersion() != 0 || cells.size() >= MAX_RECORDS - 1) return null;
        String archiveKey = key + "@legacy-" + tick;
        if (archiveKey.length() > 320 || cells.containsKey(archiveKey)) return null;
        removeCellRecord(key);
        java.util.BitSet oldChunks = completedChunks.remove(key);
        if (oldChunks != null) completedChunks.put(archiveKey, oldChunks);
        Integer oldCursor = legacyBuildCursors.remove(key);
        if (oldCursor != null) legacyBuildCursors.put(archiveKey, oldCursor);
        putCellRecord(archiveKey, old);
        CellRecord fresh = allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        // Same rollback as retireStaleCell.
        if (fresh == null) {
            removeCellRecord(archiveKey);
            putCellRecord(key, old);
            if (oldChunks != null) completedChunks.put(key, completedChunks.remove(archiveKey));
            if (oldCursor != null) legacyBuildCursors.put(key, legacyBuildCursors.remove(archiveKey));
        }
        m_77762_();
        return fresh;
    }

    /**
     * Archiva la celda existente bajo una clave "@archive-" y asigna una nueva celda de terreno;
     * sin celda previa, sólo la asigna. Si la asignación falla, restaura la anterior.
     */
    public CellRecord regenerateTerrainCell(String key, int spacing, long tick,
                                            CosmosBodyKind kind, long seed, String profile) {
        // Without an old cell, this is a plain allocateTerrainCell with no archive.
        if (key == null || key.isBlank() || cells.size() >= MAX_RECORDS - 1) return null;
        CellRecord old = cells.get(key);
        if (old == null) return allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        String archiveKey = key + "@archive-" + tick;
        if (archiveKey.length() > 320 || cells.containsKey(archiveKey)) return null;
        removeCellRecord(key);
        java.util.BitSet oldChunks = completedChunks.remove(key);
        if (oldChunks != null) completedChunks.put(archiveKey, oldChunks);
        Integer oldCursor = legacyBuildCursors.remove(key);
        if (oldCursor != null) legacyBuildCursors.put(archiveKey, oldCursor);
        putCellRecord(archiveKey, old);
        CellRecord fresh = allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        // Same rollback as retireStaleCell.
        if (fresh == null) {
            removeCellRecord(archiveKey);
            putCellRecord(key, old);
            if (oldChunks != null) completedChunks.put(key, completedChunks.remove(archiveKey));
            if (oldCursor != null) legacyBuildCursors.put(key, legacyBuildCursors.remove(archiveKey));
        }
        m_77762_();
        return fresh;
    }

    public boolean discover(UUID player, String id) {
        if (player == null || id == null || id.length() > 128) return false;
        // The player's set is created on the first accepted id; duplicates and ids past
        // MAX_DISCOVERIES_PER_PLAYER return false without a change.
        LinkedHashSet<String> values = discoveries.computeIfAbsent(player, ignored -> new LinkedHashSet<>());
        if (values.contains(id)) return false;
        if (values.size() >= MAX_DISCOVERIES_PER_PLAYER) return false;
        values.add(id);
        m_77762_();
        return true;
    }

    /** Retira un descubrimiento del jugador sin tocar los demás. */
    public boolean removeDiscovery(UUID player, String id) {
        if (player == null || id == null) return false;
        LinkedHashSet<String> values = discoveries.get(player);
        if (values == null || !values.remove(id)) return false;
        // An emptied set is removed, so the player no longer appears in saved output.
        if (values.isEmpty()) discoveries.remove(player);
        m_77762_();
        return true;
    }

    public boolean discovered(UUID player, String id) {
        Set<String> values = discoveries.get(player);
        return values != null && values.contains(id);
    }

    public Set<String> discoveredSnapshot(UUID player) {
        Set<String> values = discoveries.get(player);
        // Set.copyOf gives an unmodifiable copy that later discoveries do not change.
        return values == null ? Set.of() : Set.copyOf(values);
    }

    public boolean discoverClan(String clan, String id) {
        if (clan == null || clan.isBlank() || clan.length() > 128 || id == null || id.length() > 128)
            return false;
        // Clan names are trimmed before use as keys, so " red " and "red" share one set; the
        // 128-character limit is checked before trimming.
        LinkedHashSet<String> values = clanDiscoveries.computeIfAbsent(clan.trim(), ignored -> new LinkedHashSet<>());
        if (values.contains(id) || values.size() >= MAX_DISCOVERIES_PER_PLAYER) return false;
        values.add(id);
        m_77762_();
        return true;
    }

    public boolean removeClanDiscovery(String clan, String id) {
        if (clan == null || clan.isBlank() || id == null) return false;
        LinkedHashSet<String> values = clanDiscoveries.get(clan.trim());
        if (values == null || !values.remove(id)) return false;
        // The same trimmed name is used for lookup and removal.
        if (values.isEmpty()) clanDiscoveries.remove(clan.trim());
        m_77762_();
        return true;
    }

    public boolean clanDiscovered(String clan, String id) {
        if (clan == null || clan.isBlank() || id == null) return false;
        Set<String> values = clanDiscoveries.get(clan.trim());
        return values != null && values.contains(id);
    }

    public Set<String> clanDiscoveredSnapshot(String clan) {
        if (clan == null || clan.isBlank()) return Set.of();
        Set<String> values = clanDiscoveries.get(clan.trim());
        return values == null ? Set.of() : Set.copyOf(values);
    }

    /**
     * Lookup order is override, then stored value, then a new value; a null or blank id returns 0.
     */
    public int richness(String id, long seed, int fallback) {
        if (id == null || id.isBlank()) return 0;
        Integer override = richnessOverrides.get(id);
        if (override != null) return clampRichness(override);
        Integer existing = richness.get(id);
        if (existing != null) return clampRichness(existing);
        // The generated value lies in 1..100, from mixing seed with the id's hash; a positive
        // fallback replaces it, clamped to 1..100, so a fallback of 150 yields 100.
        int generated = 1 + Math.floorMod(mix(seed ^ id.hashCode()), 100);
        generated = Math.max(1, Math.min(100, fallback <= 0 ? generated : fallback));
        // Stored only while under MAX_RECORDS; past that the same value is returned but recomputed
        // on each call.
        if (richness.size() < MAX_RECORDS) {
            richness.put(id, generated);
            m_77762_();
        }
        return generated;
    }

    /** Fija una riqueza manual que prevalece sobre la generada. */
    public boolean setRichnessOverride(String id, int value) {
        if (id == null || id.isBlank() || id.length() > 128) return false;
        int bounded = clampRichness(value);
        // Setting the value an override already holds returns false.
        if (Integer.valueOf(bounded).equals(richnessOverrides.get(id))) return false;
        richnessOverrides.put(id, bounded);
        // Also written to the stored richness, so after clearRichnessOverride that id keeps
        // returning the last override value.
        richness.put(id, bounded);
        m_77762_();
        return true;
    }

    public boolean clearRichnessOverride(String id) {
        // Leaves the stored richness as it is.
        if (id == null || richnessOverrides.remove(id) == null) return false;
        m_77762_();
        return true;
    }

    public boolean hasRichnessOverride(String id) {
        return id != null && richnessOverrides.containsKey(id);
    }

    /**
     * Stored and overridden values may be 0; only generated values are kept at 1 or more.
     */
    private static int clampRichness(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Scrambles bits with xor-shifts and two multiplications, so small input differences spread
     * across the whole result.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * x and z are the cell centre in blocks and radius the core terrain radius; cursor is a
     * column-times-depth count for version 3 builds and the completed-chunk count from version 4
     * on.
     */
    public record CellRecord(
            int x, int z, boolean ready, long ownerTick, int terrainVersion,
            int radius, int cursor, long seed, String profile) {
        public CellRecord(int x, int z, boolean ready, long ownerTick) {
            // Used for fresh grid slots: version 0, radius 8, seed 0, profile "ROCKY".
            this(x, z, ready, ownerTick, 0, 8, 0, 0L, "ROCKY");
        }

        /**
         * Versions 3 and up use planet terrain and a depth of 96.
         */
        public boolean periodic() {
            return terrainVersion >= 3;
        }

        /**
         * From version 5 the build area adds a 224-block margin around the core radius.
         */
        public int buildRadius() {
            return terrainVersion >= 5
                    ? radius + 224
                    : radius;
        }

        /** Límites en chunks del área de construcción, incluido el margen visual. */
        public int minChunkX() { return Math.floorDiv(x - buildRadius(), 16); }

        public int minChunkZ() { return Math.floorDiv(z - buildRadius(), 16); }

        /**
         * Width comes from the x span and is used for both axes, so the grid is square. Radius 100
         * at version 5 with x = 0: build radius 324 covers chunks -21..20, width 42.
         */
        public int chunkWidth() { return Math.floorDiv(x + buildRadius(), 16) - minChunkX() + 1; }

        /**
         * For that example 42*42 = 1764 chunks; a version 0 cell of radius 8 at x = 0 spans chunks
         * -1..0, width 2, count 4.
         */
        public int chunkCount() { return chunkWidth() * chunkWidth(); }

        public boolean containsChunk(int chunkX, int chunkZ) {
            return chunkX >= minChunkX() && chunkX < minChunkX() + chunkWidth()
                    && chunkZ >= minChunkZ() && chunkZ < minChunkZ() + chunkWidth();
        }

        /**
         * Row-major from the minimum corner: chunk (minX+3, minZ+2) in a width-42 grid is 2*42+3 =
         * 87; chunks outside give -1.
         */
        public int chunkIndex(int chunkX, int chunkZ) {
            return containsChunk(chunkX, chunkZ)
                    ? (chunkZ - minChunkZ()) * chunkWidth() + (chunkX - minChunkX()) : -1;
        }

        /**
         * Also the per-column weight when converting version 3 cursors.
         */
        public int depth() {
            return periodic() ? 96 : 32;
        }

        /**
         * Version 7 and up sample CosmosVariedTerrain with the parsed climate, versions 3 to 6
         * CosmosPlanetTerrain, and older versions CosmosSurfaceTerrain.
         */
        public int terrainHeight(int localX, int localZ) {
            if (terrainVersion >= 7) {
                return CosmosVariedTerrain.sample(seed, CosmosPlanetClimate.parse(profile, seed), localX, localZ, radius, terrainVersion).altura();
            }
            return periodic()
                    ? CosmosPlanetTerrain.sample(seed, localX, localZ, radius).height()
                    : CosmosSurfaceTerrain.height(seed, localX, localZ, radius);
        }
    }

    /**
     * Mutable per-body state, shared by reference with the live map and any snapshot; every
     * mutator except tickPhase raises revision, so a changed revision means some field changed.
     */
    public static final class BodyRecord {
        private UUID generation;
        private CosmosBodyState state;
        private long revision;
        private int phaseTick;
        // Guardado como texto; el acceso público lo expone como BigDecimal.
        private String instability;
        private UUID initiator;
        private CosmosDestructionPolicy policy;
        private UUID session;
        private long visualSeed;
        private String visualProfile;
        private int visualGenerationVersion;
        /**
         * Mining values are decimal strings where empty means unset; a non-blank miningMaxHealth
         * is what marks mining as initialised.
         */
        private String miningHealth = "";
        private String miningMaxHealth = "";
        private String miningProfile = "";
        private boolean miningBroken;
        private boolean miningDropsResolved;
        private boolean debrisResolved;

        BodyRecord(
                UUID generation,
                CosmosBodyState state,
                long revision,
                int phaseTick,
                String instability,
                UUID initiator,
                CosmosDestructionPolicy policy) {
            // Older signature: no visual identity, so version 0 and profile "".
            this(generation, state, revision, phaseTick, instability, initiator, policy,
                    0L, "", 0);
        }

        BodyRecord(
                UUID generation,
                CosmosBodyState state,
                long revision,
                int phaseTick,
                String instability,
                UUID initiator,
                CosmosDestructionPolicy policy,
                long visualSeed,
                String visualProfile,
                int visualGenerationVersion) {
            this.generation = generation;
            this.state = state;
            this.revision = revision;
            this.phaseTick = phaseTick;
            this.instability = instability;
            this.initiator = initiator;
            this.policy = policy;
            this.visualSeed = visualSeed;
            this.visualProfile = boundedProfile(visualProfile);
            // Clamped to 0..255, where 0 means no visual identity yet.
            this.visualGenerationVersion = Math.max(0, Math.min(255, visualGenerationVersion));
        }

        static BodyRecord load(CompoundTag tag) {
            // Bodies saved without a generation get one derived from their key bytes, so the same
            // key yields the same UUID on every load.
            UUID generation = tag.m_128403_("Generation")
                    ? tag.m_128342_("Generation")
                    : UUID.nameUUIDFromBytes(tag.m_128461_("Key").getBytes(StandardCharsets.UTF_8));
            CosmosBodyState state;
            // Unknown or missing names fall back to INTACT, and to GLOBAL_PERSISTENT for the
            // policy below.
            try {
                state = CosmosBodyState.valueOf(tag.m_128461_("State"));
            } catch (Exception ignored) {
                state = CosmosBodyState.INTACT;
            }
            CosmosDestructionPolicy policy;
            try {
                policy = CosmosDestructionPolicy.valueOf(tag.m_128461_("Policy"));
            } catch (Exception ignored) {
                policy = CosmosDestructionPolicy.GLOBAL_PERSISTENT;
            }
            UUID initiator = tag.m_128403_("Initiator") ? tag.m_128342_("Initiator") : null;
            UUID session = tag.m_128403_("Session") ? tag.m_128342_("Session") : null;
            String instability = tag.m_128461_("Instability");
            if (instability.isBlank()) instability = "0";
            // Un valor ilegible o rechazado por la política numérica se carga como cero.
            try {
                // When the policy accepts it, the value is kept in plain form without trailing
                // zeros: "1.50" loads as "1.5" and "1E+2" as "100".
                instability = ExactNumericPolicy.requireDecimal(new BigDecimal(instability))
                        .stripTrailingZeros().toPlainString();
            } catch (RuntimeException ignored) {
                instability = "0";
            }
            BodyRecord result = new BodyRecord(
                    generation,
                    state,
                    Math.max(0, tag.m_128454_("Revision")),
                    Math.max(0, tag.m_128451_("PhaseTick")),
                    instability,
                    initiator,
                    policy);
            result.session = session;
            // Visual and mining fields are set after construction; a missing version reads as 0,
            // so hasVisualIdentity is false and bodyOrCreate fills it in later.
            result.visualSeed = tag.m_128454_("VisualSeed");
            result.visualProfile = boundedProfile(tag.m_128461_("VisualProfile"));
            result.visualGenerationVersion = Math.max(0, Math.min(255,
                    tag.m_128451_("VisualGenerationVersion")));
            // Unreadable mining numbers load as empty.
            result.miningHealth = decimalString(tag.m_128461_("MiningHealth"));
            result.miningMaxHealth = decimalString(tag.m_128461_("MiningMaxHealth"));
            result.miningProfile = boundedMiningProfile(tag.m_128461_("MiningProfile"));
            result.miningBroken = tag.m_128471_("MiningBroken");
            result.miningDropsResolved = tag.m_128471_("MiningDropsResolved");
            result.debrisResolved = tag.m_128471_("DebrisResolved");
            return result;
        }

        /**
         * Optional fields are written only when set, which matches what load produces for missing
         * keys.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Generation", generation);
            tag.m_128359_("State", state.name());
            tag.m_128356_("Revision", revision);
            tag.m_128405_("PhaseTick", phaseTick);
            tag.m_128359_("Instability", instability);
            if (initiator != null) tag.m_128362_("Initiator", initiator);
            if (session != null) tag.m_128362_("Session", session);
            tag.m_128359_("Policy", policy.name());
            tag.m_128356_("VisualSeed", visualSeed);
            if (!visualProfile.isBlank()) tag.m_128359_("VisualProfile", visualProfile);
            if (visualGenerationVersion > 0) {
                tag.m_128405_("VisualGenerationVersion", visualGenerationVersion);
            }
            if (!miningHealth.isBlank()) tag.m_128359_("MiningHealth", miningHealth);
            if (!miningMaxHealth.isBlank()) tag.m_128359_("MiningMaxHealth", miningMaxHealth);
            if (!miningProfile.isBlank()) tag.m_128359_("MiningProfile", miningProfile);
            if (miningBroken) tag.m_128379_("MiningBroken", true);
            if (miningDropsResolved) tag.m_128379_("MiningDropsResolved", true);
            if (debrisResolved) tag.m_128379_("DebrisResolved", true);
            return tag;
        }

        public UUID generation() { return generation; }

        public CosmosBodyState state() { return state; }

        public long revision() { return revision; }

        public int phaseTick() { return phaseTick; }

        /**
         * Falls back to zero if the stored text cannot be parsed.
         */
        public java.math.BigDecimal instability() {
            try {
                return new java.math.BigDecimal(instability);
            } catch (Exception e) {
                return java.math.BigDecimal.ZERO;
            }
        }

        public UUID initiator() { return initiator; }

        public CosmosDestructionPolicy policy() { return policy; }

        public UUID session() { return session; }

        public long visualSeed() { return visualSeed; }

        public String visualProfile() { return visualProfile; }

        public int visualGenerationVersion() { return visualGenerationVersion; }

        public boolean hasVisualIdentity() {
            // Needs both a positive version and a non-blank profile.
            return visualGenerationVersion > 0 && !visualProfile.isBlank();
        }

        /**
         * Zero before mining is initialised, since parseDecimal reads empty as zero.
         */
        public BigDecimal miningHealth() { return parseDecimal(miningHealth); }

        public BigDecimal miningMaxHealth() { return parseDecimal(miningMaxHealth); }

        public String miningProfile() { return miningProfile; }

        public boolean miningInitialized() { return !miningMaxHealth.isBlank(); }

        public boolean miningBroken() { return miningBroken; }

        public boolean miningDropsResolved() { return miningDropsResolved; }

        public boolean debrisResolved() { return debrisResolved; }

        /**
         * Succeeds once; later calls return false without raising revision.
         */
        public boolean markDebrisResolved() {
            if (debrisResolved) return false;
            debrisResolved = true;
            revision++;
            return true;
        }

        /**
         * Health starts at the profile's maximum; a second call after initialisation is refused.
         */
        public boolean initializeMining(CosmosAsteroidMiningProfile profile) {
            if (profile == null || miningInitialized()) return false;
            miningMaxHealth = profile.maxHealth().toPlainString();
            miningHealth = miningMaxHealth;
            miningProfile = boundedMiningProfile(profile.id());
            revision++;
            return true;
        }

        public boolean applyMiningDamage(BigDecimal amount) {
            // Returns true only on the hit that brings health to zero. From 10, damage 4 leaves 6
            // and returns false; a further 7 clamps to 0, sets miningBroken and returns true;
            // later hits return false.
            if (miningBroken || amount == null || amount.signum() <= 0 || !miningInitialized()) return false;
            BigDecimal next = parseDecimal(miningHealth).subtract(amount).max(BigDecimal.ZERO);
            miningHealth = next.toPlainString();
            revision++;
            if (next.signum() == 0) {
                miningBroken = true;
                return true;
            }
            return false;
        }

        /**
         * Succeeds once, like markDebrisResolved.
         */
        public boolean markMiningDropsResolved() {
            if (miningDropsResolved) return false;
            miningDropsResolved = true;
            revision++;
            return true;
        }

        /**
         * The version is clamped to 1..255; revision rises only when seed, profile or version
         * actually changes.
         */
        public boolean setVisualIdentity(long seed, String profile, int version) {
            String bounded = boundedProfile(profile);
            int safeVersion = Math.max(1, Math.min(255, version));
            if (visualSeed == seed && visualProfile.equals(bounded)
                    && visualGenerationVersion == safeVersion) return false;
            visualSeed = seed;
            visualProfile = bounded;
            visualGenerationVersion = safeVersion;
            revision++;
            return true;
        }

        /**
         * Always raises revision, even when the state is unchanged.
         */
        public void transition(CosmosBodyState next, int tick) {
            state = next;
            phaseTick = Math.max(0, tick);
            revision++;
        }

        /**
         * Does not raise revision.
         */
        public void tickPhase() {
            phaseTick++;
        }

        /**
         * Only moves phaseTick backwards; a negative tick counts as 0.
         */
        public void resumeAtMost(int tick) {
            int bounded = Math.max(0, tick);
            if (phaseTick > bounded) {
                phaseTick = bounded;
                revision++;
            }
        }

        public void setInstability(java.math.BigDecimal value) {
            // null and negative values become zero before the policy check.
            java.math.BigDecimal safe = value == null ? java.math.BigDecimal.ZERO : value.max(java.math.BigDecimal.ZERO);
            // Un valor rechazado por la política numérica se guarda como cero.
            try {
                safe = ExactNumericPolicy.requireDecimal(safe);
                instability = safe.stripTrailingZeros().toPlainString();
            } catch (RuntimeException ignored) {
                instability = "0";
            }
            revision++;
        }

        public void setInitiator(UUID value) {
            initiator = value;
            revision++;
        }

        /**
         * Always raises revision, unlike clearSession, which does so only when a session was set.
         */
        public void setSession(UUID value) {
            session = value;
            revision++;
        }

        public void clearSession() {
            if (session != null) {
                session = null;
                revision++;
            }
        }

        /**
         * null or the same policy changes nothing.
         */
        public void setPolicy(CosmosDestructionPolicy value) {
            if (value != null && value != policy) {
                policy = value;
                revision++;
            }
        }

        /**
         * Blank or null becomes "", which hasVisualIdentity treats as no identity; otherwise the
         * stored value is the name PlanetVisualArchetype.parse gives for the trimmed text.
         */
        private static String boundedProfile(String value) {
            if (value == null || value.isBlank()) return "";
            String trimmed = value.trim();
            // Normaliza el perfil al nombre de un arquetipo visual conocido.
            return PlanetVisualArchetype.parse(trimmed).name();
        }

        private static String boundedMiningProfile(String value) {
            if (value == null || value.isBlank()) return "";
            // Trimmed, then cut to the first 128 characters.
            return value.trim().substring(0, Math.min(128, value.trim().length()));
        }

        private static String decimalString(String value) {
            // Empty for missing, unreadable or policy-rejected values; parseDecimal later reads
            // empty as zero.
            if (value == null || value.isBlank()) return "";
            try {
                return ExactNumericPolicy.requireDecimal(new BigDecimal(value)).toPlainString();
            } catch (RuntimeException ignored) {
                return "";
            }
        }

        private static BigDecimal parseDecimal(String value) {
            try {
                // Blank and unparsable text both read as zero.
                return new BigDecimal(value == null || value.isBlank() ? "0" : value);
            } catch (RuntimeException ignored) {
                return BigDecimal.ZERO;
            }
        }
    }
}
