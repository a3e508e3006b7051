/*
 * Holds the server-wide saved state for cosmic bodies. It keeps per-body destruction, visual and
 * mining records; terrain cells laid on a grid, each with chunk-level build progress; retained
 * body definitions; player and clan discovery sets; and per-body richness values. get reaches one
 * instance through the storage of the level held in overworld. load rebuilds it from a tag,
 * clamping counters and sizes and dropping oversized or unparsable rows, and m_7176_ writes the
 * same lists back. Map mutators call m_77762_ after a change, while BodyRecord is mutable and
 * returned live, so its own methods bump its revision instead.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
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
import net.minecraft.world.level.saveddata.SavedData;

public final class ChampionsCosmosSavedData extends SavedData {
    private static final String DATA_NAME = "dragonminez_champions_cosmos";
    private static final int DATA_VERSION = 6;
    /**
     * Caps each top-level map during load and on most inserts; the retire, migrate and regenerate
     * paths stop one short of it because they add an archive row as well as a fresh cell.
     */
    private static final int MAX_RECORDS = 65_536;
    /**
     * Caps each player's and each clan's discovery set, both on load and in discover and
     * discoverClan.
     */
    private static final int MAX_DISCOVERIES_PER_PLAYER = 8192;
    /**
     * LinkedHashMap keeps insertion order, so save writes rows back in the order load read them or
     * callers added them.
     */
    private final Map<String, BodyRecord> bodies = new LinkedHashMap<>();
    private final Map<String, CellRecord> cells = new LinkedHashMap<>();
    /**
     * Per cell key, bit i is set once chunk index i (as computed by CellRecord.chunkIndex) is
     * built; chunkComplete and markChunkComplete only consult it for terrain version 4 and above.
     */
    private final Map<String, BitSet> completedChunks = new LinkedHashMap<>();
    /**
     * Per cell key, the cursor a version-3 cell had when upgradePeriodicBuild reset it to zero;
     * the archive paths carry it over to the archive key.
     */
    private final Map<String, Integer> legacyBuildCursors = new LinkedHashMap<>();
    private final Map<String, CosmosBodyDefinition> retainedDefinitions =
        new LinkedHashMap<>();
    /**
     * Player id to discovered body ids; removeDiscovery deletes a player's entry once the set is
     * empty, so save never writes empty rows for that reason.
     */
    private final Map<UUID, LinkedHashSet<String>> discoveries = new LinkedHashMap<>();
    private final Map<String, LinkedHashSet<String>> clanDiscoveries = new LinkedHashMap<>();
    private final Map<String, Integer> richness = new LinkedHashMap<>();
    // Overrides take precedence over generated richness; generated values are
    // persisted once so an existing body keeps its value.
    private final Map<String, Integer> richnessOverrides = new LinkedHashMap<>();
    /**
     * Next grid slot allocateCell will try; it only grows and is saved, so a slot is not offered
     * again after a restart.
     */
    private long nextCellIndex;
    /**
     * New data starts from the config value; load replaces it with the stored value, clamped to
     * 64..4096.
     */
    private int universeSectorSize = ChampionsCosmosConfig.get().sectorSize;

    public int universeSectorSize() {
        return universeSectorSize;
    }
    /**
     * Default visual generation version, kept in 1..255, for bodies created without an explicit
     * positive version.
     */
    private int universeVisualGenerationVersion = 1;
    // Built lazily and cleared by m_77760_ whenever the data is marked dirty.
    private transient volatile Set<String> persistentIdsCache;

    /**
     * The lookup goes through the server to the level held in overworld, so callers from any level
     * reach the same instance; load reads an existing save, and the no-argument constructor covers
     * a world without one.
     */
    public static ChampionsCosmosSavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
            ChampionsCosmosSavedData::load,
            ChampionsCosmosSavedData::new,
            DATA_NAME);
    }

    public static ChampionsCosmosSavedData load(CompoundTag tag) {
        ChampionsCosmosSavedData data = new ChampionsCosmosSavedData();
        // A negative stored index is raised to 0 so grid allocation never starts from a negative
        // slot.
        data.nextCellIndex = Math.max(0L, tag.m_128454_("NextCellIndex"));
        if (tag.m_128425_("UniverseSectorSize", 3)) {
            data.universeSectorSize = Math.max(
                64,
                Math.min(4096, tag.m_128451_("UniverseSectorSize")));
        }
        if (tag.m_128425_("UniverseVisualGenerationVersion", 3)) {
            data.universeVisualGenerationVersion = Math.max(1, Math.min(255, tag.m_128451_("UniverseVisualGenerationVersion")));
        }
        ListTag definitions = tag.m_128437_("RetainedDefinitions", 8);
        for (int i = 0; i < definitions.size() && data.retainedDefinitions.size() < MAX_RECORDS; i++) {
            String json = definitions.m_128778_(i);
            // Definitions longer than 16,384 characters are skipped before JSON parsing is
            // attempted.
            if (json.length() > 16_384) {
                continue;
            }
            // Each row is parsed on its own: a malformed JSON string, a missing "id" or a fromJson
            // failure throws RuntimeException and loses only that row. A later row with the same
            // id replaces an earlier one.
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                CosmosBodyDefinition definition = CosmosBodyDefinition.fromJson(
                    ResourceLocation.parse(object.get("id").getAsString()),
                    object);
                data.retainedDefinitions.put(definition.id(), definition);
            } catch (RuntimeException ignored) {
            }
        }

        ListTag bodyList = tag.m_128437_("Bodies", 10);
        for (int i = 0; i < bodyList.size() && data.bodies.size() < MAX_RECORDS; i++) {
            CompoundTag value = bodyList.m_128728_(i);
            String key = value.m_128461_("Key");
            // Body keys must be non-blank and at most 320 characters, the same limit the archive
            // paths apply to their generated keys.
            if (!key.isBlank() && key.length() <= 320) {
                try {
                    // A row whose BodyRecord.load throws is dropped instead of aborting the whole
                    // load.
                    data.bodies.put(key, BodyRecord.load(value));
                } catch (Exception ignored) {
                }
            }
        }

        ListTag cellList = tag.m_128437_("Cells", 10);
        for (int i = 0; i < cellList.size() && data.cells.size() < MAX_RECORDS; i++) {
            CompoundTag value = cellList.m_128728_(i);
            String key = value.m_128461_("Key");
            if (!key.isBlank() && key.length() <= 320) {
                // Radius defaults to 8 when absent; otherwise it is clamped to at least 8 and to
                // at most 1024 for terrain version 4 and above, or 256 below that. A stored radius
                // of 2000 at version 3 therefore loads as 256. Cursor is clamped into 0..25264224.
                data.cells.put(key, new CellRecord(
                    value.m_128451_("X"),
                    value.m_128451_("Z"),
                    value.m_128471_("Ready"),
                    value.m_128454_("OwnerTick"),
                    value.m_128451_("TerrainVersion"),
                    value.m_128441_("Radius")
                        ? Math.max(8, Math.min(
                            value.m_128451_("TerrainVersion") >= 4 ? 1024 : 256,
                            value.m_128451_("Radius")))
                        : 8,
                    Math.max(0, Math.min(25264224, value.m_128451_("Cursor"))),
                    value.m_128454_("TerrainSeed"),
                    value.m_128461_("TerrainProfile")));
                // Bits past the cell's chunk count are cleared. For radius 8 at x = 0 with version
                // 4, chunks span -1..0, giving a width of 2 and 4 chunks, so any set bit at index
                // 4 or above is discarded.
                if (value.m_128425_("CompletedChunks", 12)) {
                    BitSet completed = BitSet.valueOf(value.m_128467_("CompletedChunks"));
                    int limit = data.cells.get(key).chunkCount();
                    if (completed.length() > limit) completed.clear(limit, completed.length());
                    data.completedChunks.put(key, completed);
                }
                // Read only when present, so legacyBuildCursor keeps returning its default 0 for
                // cells that never went through upgradePeriodicBuild; negatives become 0.
                if (value.m_128441_("LegacyBuildCursor")) {
                    data.legacyBuildCursors.put(key, Math.max(0, value.m_128451_("LegacyBuildCursor")));
                }
            }
        }

        ListTag discoveryList = tag.m_128437_("Discoveries", 10);
        for (int i = 0; i < discoveryList.size() && data.discoveries.size() < MAX_RECORDS; i++) {
            CompoundTag value = discoveryList.m_128728_(i);
            // Rows without a player UUID cannot be keyed and are skipped.
            if (!value.m_128403_("Player")) {
                continue;
            }
            UUID player = value.m_128342_("Player");
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            ListTag idList = value.m_128437_("Ids", 8);
            // Ids over 128 characters are dropped, and the set stops growing at 8192 entries;
            // duplicates collapse in the LinkedHashSet.
            for (int j = 0; j < idList.size() && ids.size() < MAX_DISCOVERIES_PER_PLAYER; j++) {
                String id = idList.m_128778_(j);
                if (id.length() <= 128) {
                    ids.add(id);
                }
            }
            data.discoveries.put(player, ids);
        }

        ListTag clanDiscoveryList = tag.m_128437_("ClanDiscoveries", 10);
        for (int i = 0; i < clanDiscoveryList.size() && data.clanDiscoveries.size() < MAX_RECORDS; i++) {
            CompoundTag value = clanDiscoveryList.m_128728_(i);
            String clan = value.m_128461_("Clan");
            // Clan names are stored exactly as read, while discoverClan and the lookups trim the
            // name they are given.
            if (clan.isBlank() || clan.length() > 128) {
                continue;
            }
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            ListTag idList = value.m_128437_("Ids", 8);
            for (int j = 0; j < idList.size() && ids.size() < MAX_DISCOVERIES_PER_PLAYER; j++) {
                String id = idList.m_128778_(j);
                if (id.length() <= 128) ids.add(id);
            }
            data.clanDiscoveries.put(clan, ids);
        }

        // Both richness lists only accept non-blank ids of at most 128 characters, with values
        // clamped to 0..100.
        ListTag richnessList = tag.m_128437_("Richness", 10);
        for (int i = 0; i < richnessList.size() && data.richness.size() < MAX_RECORDS; i++) {
            CompoundTag value = richnessList.m_128728_(i);
            String id = value.m_128461_("Id");
            if (!id.isBlank() && id.length() <= 128) {
                data.richness.put(id, clampRichness(value.m_128451_("Value")));
            }
        }
        ListTag overrideList = tag.m_128437_("RichnessOverrides", 10);
        for (int i = 0; i < overrideList.size() && data.richnessOverrides.size() < MAX_RECORDS; i++) {
            CompoundTag value = overrideList.m_128728_(i);
            String id = value.m_128461_("Id");
            if (!id.isBlank() && id.length() <= 128) {
                data.richnessOverrides.put(id, clampRichness(value.m_128451_("Value")));
            }
        }
        return data;
    }

    /**
     * Writes every map under the list names load reads. Numbers go out as held, apart from
     * richness, which is clamped again on the way out.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("DataVersion", DATA_VERSION);
        ListTag retained = new ListTag();
        // Each retained definition is stored as its JSON text, which load parses back and keys by
        // the JSON "id" field.
        retainedDefinitions.values().forEach(definition ->
            retained.add(StringTag.m_129297_(definition.toJson().toString())));
        tag.m_128365_("RetainedDefinitions", retained);
        tag.m_128356_("NextCellIndex", nextCellIndex);
        tag.m_128405_("UniverseSectorSize", universeSectorSize);
        tag.m_128405_("UniverseVisualGenerationVersion", universeVisualGenerationVersion);

        ListTag bodyList = new ListTag();
        for (Map.Entry<String, BodyRecord> entry : bodies.entrySet()) {
            CompoundTag value = entry.getValue().save();
            // The map key is written into each body's tag; besides keying the map on load,
            // BodyRecord.load derives its fallback generation from it.
            value.m_128359_("Key", entry.getKey());
            bodyList.add(value);
        }
        tag.m_128365_("Bodies", bodyList);

        ListTag cellList = new ListTag();
        for (Map.Entry<String, CellRecord> entry : cells.entrySet()) {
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
            // LegacyBuildCursor is written only for cells that have one, which matches load
            // reading it only when present.
            if (legacyBuildCursors.containsKey(entry.getKey())) {
                value.m_128405_("LegacyBuildCursor", legacyBuildCursors.get(entry.getKey()));
            }
            // Completed chunks are written only for version 4 and above; a cell with no bitset yet
            // is written as an empty array, so after reload none of its chunks count as complete
            // unless the cell is ready.
            if (cell.terrainVersion() >= 4) value.m_128388_("CompletedChunks", completedChunks.getOrDefault(entry.getKey(), new BitSet()).toLongArray());
            cellList.add(value);
        }
        tag.m_128365_("Cells", cellList);

        ListTag discoveryList = new ListTag();
        for (Map.Entry<UUID, LinkedHashSet<String>> entry : discoveries.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128362_("Player", entry.getKey());
            ListTag ids = new ListTag();
            for (String id : entry.getValue()) {
                ids.add(StringTag.m_129297_(id));
            }
            value.m_128365_("Ids", ids);
            discoveryList.add(value);
        }
        tag.m_128365_("Discoveries", discoveryList);

        ListTag clanDiscoveryList = new ListTag();
        for (Map.Entry<String, LinkedHashSet<String>> entry : clanDiscoveries.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Clan", entry.getKey());
            ListTag ids = new ListTag();
            for (String id : entry.getValue()) ids.add(StringTag.m_129297_(id));
            value.m_128365_("Ids", ids);
            clanDiscoveryList.add(value);
        }
        tag.m_128365_("ClanDiscoveries", clanDiscoveryList);
        ListTag richnessList = new ListTag();
        for (Map.Entry<String, Integer> entry : richness.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Id", entry.getKey());
            value.m_128405_("Value", clampRichness(entry.getValue()));
            richnessList.add(value);
        }
        tag.m_128365_("Richness", richnessList);
        ListTag overrideList = new ListTag();
        for (Map.Entry<String, Integer> entry : richnessOverrides.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Id", entry.getKey());
            value.m_128405_("Value", clampRichness(entry.getValue()));
            overrideList.add(value);
        }
        tag.m_128365_("RichnessOverrides", overrideList);
        return tag;
    }

    /**
     * Returns the live record, so BodyRecord mutators called on it change saved state directly.
     */
    public BodyRecord body(String key) {
        return bodies.get(key);
    }
    public CosmosBodyDefinition retainedDefinition(String id) { return retainedDefinitions.get(id); }
    /**
     * Map.copyOf gives an unmodifiable copy of the map, but the definition objects inside it are
     * the same ones this class holds.
     */
    public Map<String, CosmosBodyDefinition> retainedDefinitionSnapshot() { return Map.copyOf(retainedDefinitions); }

    /**
     * Replaces only an id that is already retained; new ids must go through retainDefinition. On
     * success it calls m_77762_ and notifies ChampionsCosmosService.
     */
    public boolean replaceRetainedDefinition(CosmosBodyDefinition definition) {
        if (definition == null || definition.id().isBlank() || definition.id().length() > 128 || !retainedDefinitions.containsKey(definition.id())) return false;
        retainedDefinitions.put(definition.id(), definition);
        m_77762_();
        ChampionsCosmosService.onRetainedDefinitionChanged();
        return true;
    }

    /**
     * The first definition stored for an id wins, and later ones are ignored. Once the cap is
     * reached, new definitions are dropped without any signal to the caller.
     */
    public void retainDefinition(CosmosBodyDefinition definition) {
        if (definition == null || retainedDefinitions.size() >= MAX_RECORDS) return;
        if (retainedDefinitions.putIfAbsent(definition.id(), definition) == null) {
            m_77762_();
            ChampionsCosmosService.onRetainedDefinitionChanged();
        }
    }

    /**
     * The union of retained definition ids, body and cell keys cut at the first "@", and every
     * player and clan discovery. Splitting at "@" folds an archive key such as "moon@stale-1200"
     * back to "moon". The result is an immutable set reused until the cache is dropped.
     */
    public Set<String> persistentIds() {
        Set<String> cached = persistentIdsCache;
        if (cached != null) return cached;
        HashSet<String> ids = new HashSet<>(retainedDefinitions.keySet());
        bodies.keySet().forEach(key -> ids.add(key.split("@", 2)[0]));
        cells.keySet().forEach(key -> ids.add(key.split("@", 2)[0]));
        discoveries.values().forEach(ids::addAll);
        clanDiscoveries.values().forEach(ids::addAll);
        return persistentIdsCache = Set.copyOf(ids);
    }
    /**
     * Only a true flag drops the cache; passing false leaves it in place.
     */
    @Override
    public void m_77760_(boolean dirty) {
        if (dirty) persistentIdsCache = null;
        super.m_77760_(dirty);
    }
    public Map<String, BodyRecord> bodySnapshot() {
        return Map.copyOf(this.bodies);
    }

    public int bodyCount() {
        return this.bodies.size();
    }

    /**
     * Immutable copy of the map; the CellRecord values are immutable records, so the snapshot
     * cannot drift.
     */
    public Map<String, CellRecord> cellSnapshot() { return Map.copyOf(cells); }

    /**
     * Convenience form: the visual seed comes from PlanetVisualGenerator.stableSeed on the key,
     * the profile is "ROCKY" and the version is the universe default. A null key becomes "" and is
     * then rejected by the full form.
     */
    public BodyRecord bodyOrCreate(String key, UUID generation, CosmosDestructionPolicy policy) {
        String safeKey = key == null ? "" : key;
        return bodyOrCreate(safeKey, generation, policy,
            PlanetVisualGenerator.stableSeed(safeKey, 0L),
            "ROCKY", universeVisualGenerationVersion);
    }
    public BodyRecord bodyOrCreate(String key, UUID generation, CosmosDestructionPolicy policy, long visualSeed, String visualProfile, int visualGenerationVersion) {
        // Returns null on a missing argument, a blank key, or, further down, when the body map is
        // full.
        if (key == null || key.isBlank() || generation == null || policy == null) return null;
        BodyRecord existing = bodies.get(key);
        String profile = visualProfile == null || visualProfile.isBlank() ? "ROCKY" : visualProfile;
        // A non-positive version selects the universe default, and anything else is clamped to
        // 1..255; for example, 0 uses universeVisualGenerationVersion and 300 becomes 255.
        int version = visualGenerationVersion <= 0 ? universeVisualGenerationVersion : Math.max(1, Math.min(255, visualGenerationVersion));
        if (existing != null) {
            // An existing body only gains a visual identity if it has none; an identity that is
            // already set is never overwritten here, and the arguments are otherwise ignored.
            if (!existing.hasVisualIdentity() && existing.setVisualIdentity(visualSeed, profile, version)) {
                m_77762_();
            }
            return existing;
        }
        if (bodies.size() >= MAX_RECORDS) return null;
        // New bodies start INTACT at revision 0 and phase tick 0, with instability "0" and no
        // initiator.
        BodyRecord created = new BodyRecord(generation, CosmosBodyState.INTACT, 0L, 0,
            BigDecimal.ZERO.toPlainString(), null, policy, visualSeed, profile, version);
        bodies.put(key, created);
        m_77762_();
        return created;
    }
    public int universeVisualGenerationVersion() { return universeVisualGenerationVersion; }
    /**
     * Returns false without calling m_77762_ when the clamped value equals the current one.
     */
    public boolean setUniverseVisualGenerationVersion(int value) {
        int bounded = Math.max(1, Math.min(255, value));
        if (bounded == universeVisualGenerationVersion) return false;
        universeVisualGenerationVersion = bounded; m_77762_(); return true;
    }


    /**
     * Removes only the body row; cells, discoveries and richness entries for the same id stay.
     */
    public boolean removeBody(String key) {
        boolean removed = bodies.remove(key) != null;
        if (removed) m_77762_();
        return removed;
    }

    /**
     * Side maps for the key are cleared even when no cell existed, but m_77762_ and
     * CosmosSurfaceGeneration.markDirty run only when a cell was removed.
     */
    public boolean removeCell(String key) {
        boolean removed = cells.remove(key) != null;
        completedChunks.remove(key);
        legacyBuildCursors.remove(key);
        if (removed) {
            m_77762_();
            CosmosSurfaceGeneration.markDirty();
        }
        return removed;
    }

    public CellRecord cell(String key) { return cells.get(key); }
    public int legacyBuildCursor(String key) { return legacyBuildCursors.getOrDefault(key, 0); }
    /**
     * Converts a version-3 cell that is still building into version 4 chunk tracking. The old
     * cursor is kept as the legacy cursor, the cell is reset to cursor 0, and each chunk the old
     * linear build had fully passed is then marked complete. Ready cells and other versions are
     * returned unchanged.
     */
    public CellRecord upgradePeriodicBuild(String key) {
        CellRecord old = cells.get(key);
        if (old == null || old.ready() || old.terrainVersion() != 3) return old;
        legacyBuildCursors.put(key, old.cursor());
        CellRecord next = new CellRecord(old.x(), old.z(), false, old.ownerTick(),
            4, old.radius(), 0, old.seed(), old.profile());
        cells.put(key, next);
        // The old build walked a (2r+1)-wide square of columns row by row in z and then x,
        // consuming depth() steps per column. For r = 8 at the origin, chunk (-1,-1) ends at local
        // (-1,-1), column (7*17)+7 = 126, so it is complete once the cursor reaches 127*96 =
        // 12192.
        int width = old.radius() * 2 + 1;
        for (int i = 0; i < next.chunkCount(); i++) {
            int cx = next.minChunkX() + i % next.chunkWidth();
            int cz = next.minChunkZ() + i / next.chunkWidth();
            int lastX = Math.min(old.radius(), cx * 16 + 15 - old.x());
            int lastZ = Math.min(old.radius(), cz * 16 + 15 - old.z());
            int lastColumn = (lastZ + old.radius()) * width + lastX + old.radius();
            // The product is computed as long. Each markChunkComplete call also rewrites the
            // cell's cursor to the running completed count.
            if ((long) (lastColumn + 1) * old.depth() <= old.cursor()) markChunkComplete(key, i);
        }
        m_77762_();
        CosmosSurfaceGeneration.markDirty();
        // Re-reads the map because markChunkComplete replaced the record put above.
        return cells.get(key);
    }
    /**
     * Moves a version 3 or 4 cell to version 5, whose build radius adds a 224-block apron. A
     * version-3 cell that is still building is first brought to version 4 so its progress exists
     * as chunk bits. The new cell is not ready, and only the old area starts out complete.
     */
    public CellRecord upgradeVisualApron(String key) {
        CellRecord old = cells.get(key);
        if (old == null || old.terrainVersion() < 3 || old.terrainVersion() >= 5) return old;
        if (old.terrainVersion() == 3 && !old.ready()) old = upgradePeriodicBuild(key);
        CellRecord expanded = new CellRecord(old.x(), old.z(), false, old.ownerTick(),
            5, old.radius(), 0, old.seed(), old.profile());
        BitSet before = completedChunks.getOrDefault(key, new BitSet());
        BitSet after = new BitSet(expanded.chunkCount());
        // Completion is copied by chunk coordinates because the indexes shift. For radius 8 at the
        // origin, old chunk (-1,-1) has index 0, while the version-5 grid starts at chunk -15 with
        // width 30, so its new index is 14*30+14 = 434. A ready old cell marks every old chunk.
        for (int z = old.minChunkZ(); z < old.minChunkZ() + old.chunkWidth(); z++)
            for (int x = old.minChunkX(); x < old.minChunkX() + old.chunkWidth(); x++) {
                int oldIndex = old.chunkIndex(x, z);
                if (old.ready() || before.get(oldIndex)) after.set(expanded.chunkIndex(x, z));
            }
        completedChunks.put(key, after);
        cells.put(key, expanded);
        setCellCursor(key, after.cardinality());
        m_77762_();
        CosmosSurfaceGeneration.markDirty();
        return cells.get(key);
    }

    /**
     * Returns the existing cell for the key. Otherwise it scans grid slots from nextCellIndex for
     * the first one clear of every existing cell, and gives up with null at the world bound, when
     * the map is full, or after MAX_RECORDS tries.
     */
    public CellRecord allocateCell(String key, int spacing, long tick) {
        CellRecord existing = cells.get(key);
        if (existing != null) return existing;
        if (cells.size() >= MAX_RECORDS) return null;
        // Cells are laid out on a square grid centred on the origin; slots that
        // overlap an existing cell are skipped.
        int side = (int) Math.min(46_340L, Math.max(1L, (long) Math.sqrt(Math.max(1L, (long) MAX_RECORDS)) + 1L));
        int boundedSpacing = Math.max(1024, Math.min(32768, spacing));
        for (int attempt = 0; attempt < MAX_RECORDS; attempt++) {
            // The index is consumed even for slots that end up skipped or out of bounds, so
            // nextCellIndex always moves forward.
            long index = nextCellIndex++;
            // Slot 0 maps to column and row -128, so at spacing 1024 it sits at (-131072,
            // -131072). Slot 258 maps to (1-128)*spacing on both axes.
            long x = ((index % side) - side / 2L) * boundedSpacing;
            long z = ((index / side) - side / 2L) * boundedSpacing;
            // Past 29,999,000 blocks on either axis the allocation fails; m_77762_ still runs so
            // the advanced index is saved.
            if (Math.abs(x) > 29_999_000L || Math.abs(z) > 29_999_000L) {
                m_77762_();
                return null;
            }
            // A slot is taken when it lies within radius + 272 blocks of a cell on both axes, a
            // square test that also counts archived cells still in the map.
            boolean occupied = cells.values().stream().anyMatch(cell ->
                Math.abs(x - cell.x()) < cell.radius() + 272
                    && Math.abs(z - cell.z()) < cell.radius() + 272);
            if (occupied) {
                continue;
            }
            // The four-argument constructor gives terrain version 0 with radius 8;
            // allocateTerrainCell replaces this record straight away.
            CellRecord created = new CellRecord((int) x, (int) z, false, tick);
            cells.put(key, created);
            m_77762_();
            return created;
        }
        m_77762_();
        return null;
    }

    /**
     * Replaces the record and stamps it with the new tick only when the ready flag actually
     * changes.
     */
    public void setCellReady(String key, boolean ready, long tick) {
        CellRecord old = cells.get(key);
        if (old == null || old.ready() == ready) return;
        cells.put(key, new CellRecord(old.x(), old.z(), ready, tick, old.terrainVersion(),
            old.radius(), old.cursor(), old.seed(), old.profile()));
        m_77762_();
    }

    /**
     * False for cells below version 4, and for out-of-range indexes, which includes the -1 that
     * chunkIndex returns for chunks outside the cell. A ready cell counts every chunk as complete.
     */
    public boolean chunkComplete(String key, int index) {
        CellRecord cell = cells.get(key);
        return cell != null && cell.terrainVersion() >= 4 && index >= 0
            && index < cell.chunkCount()
            && (cell.ready() || completedChunks.getOrDefault(key, new BitSet()).get(index));
    }
    public int completedChunkCount(String key) {
        return completedChunks.getOrDefault(key, new BitSet()).cardinality();
    }

    /**
     * Returns false for unknown or pre-version-4 cells, bad indexes and chunks already marked. On
     * success the cell cursor becomes the number of completed chunks, so for a version 4+ cell the
     * cursor is a completion count.
     */
    public boolean markChunkComplete(String key, int index) {
        CellRecord cell = cells.get(key);
        if (cell == null || cell.terrainVersion() < 4 || index < 0
            || index >= cell.chunkCount()) return false;
        BitSet done = completedChunks.computeIfAbsent(key, ignored -> new BitSet(cell.chunkCount()));
        if (done.get(index)) return false;
        done.set(index);
        setCellCursor(key, done.cardinality());
        m_77762_();
        return true;
    }

    /** Ready for landing once the 3x3 chunks around the cell centre are built,
     * even if the rest of the cell is still generating. */
    public boolean landingReady(String key) {
        CellRecord cell = cells.get(key);
        if (cell == null) return false;
        if (cell.ready()) return true;
        if (cell.terrainVersion() < 4) return false;
        // floorDiv keeps negative coordinates in the right chunk: x = -1 falls in chunk -1, not 0.
        // A neighbour outside the cell's grid yields index -1, so landing is refused.
        int centerX = Math.floorDiv(cell.x(), 16), centerZ = Math.floorDiv(cell.z(), 16);
        for (int x = centerX - 1; x <= centerX + 1; x++)
            for (int z = centerZ - 1; z <= centerZ + 1; z++)
                if (!chunkComplete(key, cell.chunkIndex(x, z))) return false;
        return true;
    }

    /**
     * Checks only the chunks covering the radius square, not the version-5 apron. Unlike
     * landingReady, the version check comes first, so a ready cell below version 4 reports false
     * here.
     */
    public boolean coreReady(String key) {
        CellRecord cell = cells.get(key);
        if (cell == null || cell.terrainVersion() < 4) return false;
        if (cell.ready()) return true;
        for (int z = Math.floorDiv(cell.z() - cell.radius(), 16); z <= Math.floorDiv(cell.z() + cell.radius(), 16); z++)
            for (int x = Math.floorDiv(cell.x() - cell.radius(), 16); x <= Math.floorDiv(cell.x() + cell.radius(), 16); x++)
                if (!chunkComplete(key, cell.chunkIndex(x, z))) return false;
        return true;
    }

    /**
     * Borrows allocateCell only for a free grid position, then replaces that record with a ready
     * version-9 cell. The radius comes from CosmosPlanetTerrain for the kind, and the profile is
     * normalised through CosmosPlanetClimate.parse; cursor is 0.
     */
    public CellRecord allocateTerrainCell(String key,int spacing,long tick,CosmosBodyKind kind,long seed,String profile){
        CellRecord existing=cells.get(key); if(existing!=null) return existing;
        CellRecord allocated=allocateCell(key,spacing,tick); if(allocated==null) return null;
        CellRecord terrain=new CellRecord(allocated.x(),allocated.z(),true,tick,9,
            CosmosPlanetTerrain.radius(kind),0,seed,
            CosmosPlanetClimate.parse(profile,seed).name());
        cells.put(key,terrain); m_77762_();
        CosmosSurfaceGeneration.markDirty();
        return terrain;
    }

    /**
     * No-op for an unknown key or an unchanged cursor; all other fields are copied into the new
     * record.
     */
    public void setCellCursor(String key, int cursor) {
        CellRecord old = cells.get(key); if (old == null || old.cursor() == cursor) return;
        cells.put(key, new CellRecord(old.x(), old.z(), old.ready(), old.ownerTick(), old.terrainVersion(), old.radius(), cursor, old.seed(), old.profile()));
        m_77762_();
    }
    /**
     * Moves the current cell, with its chunk bits and legacy cursor, under "key@stale-tick" and
     * allocates a fresh terrain cell under the original key. If allocation fails, every piece is
     * moved back and null is returned.
     */
    public CellRecord retireStaleCell(String key, int spacing, long tick, CosmosBodyKind kind, long seed, String profile) {
        // The size check leaves room for one extra row, since the archive keeps the old cell while
        // the fresh cell is added.
        CellRecord old = cells.get(key); if (old == null || cells.size() >= MAX_RECORDS - 1) return null;
        String archiveKey = key + "@stale-" + tick;
        // An archive key over the 320-character load limit, or one already used by a retire at the
        // same tick, aborts before anything moves.
        if (archiveKey.length() > 320 || cells.containsKey(archiveKey)) return null;
        cells.remove(key); BitSet oldChunks = completedChunks.remove(key); if (oldChunks != null) completedChunks.put(archiveKey, oldChunks);
        Integer oldCursor = legacyBuildCursors.remove(key); if (oldCursor != null) legacyBuildCursors.put(archiveKey, oldCursor);
        cells.put(archiveKey, old);
        // The old record stays in the map under its archive key, so the grid's overlap test places
        // the fresh cell at a different slot.
        CellRecord fresh = allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        if (fresh == null) {
            cells.remove(archiveKey); cells.put(key, old);
            if (oldChunks != null) completedChunks.put(key, completedChunks.remove(archiveKey));
            if (oldCursor != null) legacyBuildCursors.put(key, legacyBuildCursors.remove(archiveKey));
        }
        // m_77762_ runs even after a rollback because allocateCell may already have advanced
        // nextCellIndex.
        m_77762_();
        return fresh;
    }    public CellRecord migrateLegacyCell(String key, CellRecord expected, int spacing, long tick, CosmosBodyKind kind, long seed, String profile) {
        // Acts only if the stored cell still equals expected and is version 0, so a cell changed
        // since the caller read it is left alone and null is returned. The archive key uses
        // "@legacy-" and the rollback matches retireStaleCell.
        CellRecord old = cells.get(key); if (old == null || !old.equals(expected) || old.terrainVersion() != 0 || cells.size() >= MAX_RECORDS - 1) return null;
        String archiveKey = key + "@legacy-" + tick; if (archiveKey.length() > 320 || cells.containsKey(archiveKey)) return null;
        cells.remove(key); BitSet oldChunks = completedChunks.remove(key); if (oldChunks != null) completedChunks.put(archiveKey, oldChunks);
        Integer oldCursor = legacyBuildCursors.remove(key); if (oldCursor != null) legacyBuildCursors.put(archiveKey, oldCursor);
        cells.put(archiveKey, old);
        CellRecord fresh = allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        if (fresh == null) {
            cells.remove(archiveKey); cells.put(key, old);
            if (oldChunks != null) completedChunks.put(key, completedChunks.remove(archiveKey));
            if (oldCursor != null) legacyBuildCursors.put(key, legacyBuildCursors.remove(archiveKey));
        }
        m_77762_(); return fresh;
    }    public CellRecord regenerateTerrainCell(String key, int spacing, long tick, CosmosBodyKind kind, long seed, String profile) {
        // With no existing cell this is a plain allocateTerrainCell; otherwise the old cell is
        // archived under "@archive-" with the same rollback as the other archive paths.
        if (key == null || key.isBlank() || cells.size() >= MAX_RECORDS - 1) return null;
        CellRecord old = cells.get(key);
        if (old == null) return allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        String archiveKey = key + "@archive-" + tick;
        if (archiveKey.length() > 320 || cells.containsKey(archiveKey)) return null;
        cells.remove(key); BitSet oldChunks = completedChunks.remove(key); if (oldChunks != null) completedChunks.put(archiveKey, oldChunks);
        Integer oldCursor = legacyBuildCursors.remove(key); if (oldCursor != null) legacyBuildCursors.put(archiveKey, oldCursor);
        cells.put(archiveKey, old);
        CellRecord fresh = allocateTerrainCell(key, spacing, tick, kind, seed, profile);
        if (fresh == null) {
            cells.remove(archiveKey);
            cells.put(key, old);
            if (oldChunks != null) completedChunks.put(key, completedChunks.remove(archiveKey));
            if (oldCursor != null) legacyBuildCursors.put(key, legacyBuildCursors.remove(archiveKey));
        }
        m_77762_();
        return fresh;
    }    public boolean discover(UUID player, String id) {
        // Returns true only when the id was newly added. Ids over 128 characters, duplicates, and
        // additions past 8192 per player are refused.
        if (player == null || id == null || id.length() > 128) {
            return false;
        }
        // A first call for a player creates the empty set before the checks, and the add that
        // follows fills it.
        LinkedHashSet<String> values = discoveries.computeIfAbsent(player, ignored -> new LinkedHashSet<>());
        if (values.contains(id)) {
            return false;
        }
        if (values.size() >= MAX_DISCOVERIES_PER_PLAYER) {
            return false;
        }
        values.add(id);
        m_77762_();
        return true;
    }

    /**
     * The player's entry is deleted when its last id goes, so discoveredSnapshot falls back to the
     * shared empty set.
     */
    public boolean removeDiscovery(UUID player, String id) {
        if (player == null || id == null) return false;
        LinkedHashSet<String> values = discoveries.get(player);
        if (values == null || !values.remove(id)) return false;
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
        return values == null ? Set.of() : Set.copyOf(values);
    }

    /**
     * The clan name is trimmed for the map key, but the 128-character check applies to the
     * untrimmed name.
     */
    public boolean discoverClan(String clan, String id) {
        if (clan == null || clan.isBlank() || clan.length() > 128 || id == null || id.length() > 128) return false;
        LinkedHashSet<String> values = clanDiscoveries.computeIfAbsent(clan.trim(), ignored -> new LinkedHashSet<>());
        if (values.contains(id) || values.size() >= MAX_DISCOVERIES_PER_PLAYER) return false;
        values.add(id); m_77762_(); return true;
    }

    public boolean removeClanDiscovery(String clan, String id) {
        if (clan == null || clan.isBlank() || id == null) return false;
        LinkedHashSet<String> values = clanDiscoveries.get(clan.trim());
        if (values == null || !values.remove(id)) return false;
        if (values.isEmpty()) clanDiscoveries.remove(clan.trim());
        m_77762_(); return true;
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
     * Order of precedence is override, then stored value, then a newly generated one. A blank or
     * null id yields 0. The generated value is 1 + floorMod(mix(...), 100), so it falls in 1..100;
     * a positive fallback replaces it and is clamped to 1..100, so a fallback of 150 gives 100.
     */
    public int richness(String id, long seed, int fallback) {
        if (id == null || id.isBlank()) return 0;
        Integer override = richnessOverrides.get(id);
        if (override != null) return clampRichness(override);
        Integer existing = richness.get(id);
        if (existing != null) return clampRichness(existing);
        int generated = 1 + Math.floorMod(mix(seed ^ id.hashCode()), 100);
        generated = Math.max(1, Math.min(100, fallback <= 0 ? generated : fallback));
        // The first generated value is saved so later calls return it even if the fallback
        // changes; once the map is full, values are recomputed on every call and never stored.
        if (richness.size() < MAX_RECORDS) {
            richness.put(id, generated);
            m_77762_();
        }
        return generated;
    }

    /**
     * The override is also written into the stored richness, so it becomes the body's value after
     * the override is cleared. Returns false when the same clamped value is already set.
     */
    public boolean setRichnessOverride(String id, int value) {
        if (id == null || id.isBlank() || id.length() > 128) return false;
        int bounded = clampRichness(value);
        if (Integer.valueOf(bounded).equals(richnessOverrides.get(id))) return false;
        richnessOverrides.put(id, bounded);
        richness.put(id, bounded);
        m_77762_(); return true;
    }

    /**
     * Only the override is removed, so richness keeps returning the last override value stored by
     * setRichnessOverride.
     */
    public boolean clearRichnessOverride(String id) {
        if (id == null || richnessOverrides.remove(id) == null) return false;
        m_77762_(); return true;
    }

    public boolean hasRichnessOverride(String id) {
        return id != null && richnessOverrides.containsKey(id);
    }

    /**
     * Allows 0, which generated values never produce but stored values and overrides can.
     */
    private static int clampRichness(int value) { return Math.max(0, Math.min(100, value)); }

    /**
     * Three xor-shift and multiply rounds spread every input bit across the result, so nearby
     * seeds and ids give unrelated richness values.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Immutable cell position and build state; every change in the outer class puts a new record.
     * Chunk geometry comes from buildRadius, and the grid is square because one width, taken from
     * the x span, serves both axes.
     */
    public record CellRecord(
        int x, int z, boolean ready, long ownerTick, int terrainVersion, int radius, int cursor, long seed, String profile) {
        /**
         * Defaults used by allocateCell: terrain version 0, radius 8, cursor 0, seed 0 and profile
         * "ROCKY".
         */
        public CellRecord(int x, int z, boolean ready, long ownerTick) {
            this(x, z, ready, ownerTick, 0, 8, 0, 0L, "ROCKY");
        }
        public boolean periodic() { return terrainVersion >= 3; }
        /**
         * Version 5 and above builds a 224-block apron around the terrain radius, which enlarges
         * the chunk grid without changing the radius.
         */
        public int buildRadius() { return terrainVersion >= 5 ? radius + 224 : radius; }
        public int minChunkX() { return Math.floorDiv(x - buildRadius(), 16); }
        public int minChunkZ() { return Math.floorDiv(z - buildRadius(), 16); }
        /**
         * For radius 8, x = 7 spans chunks -1..0 and x = 8 spans 0..1, so both give width 2 and 4
         * chunks.
         */
        public int chunkWidth() { return Math.floorDiv(x + buildRadius(), 16) - minChunkX() + 1; }
        public int chunkCount() { return chunkWidth() * chunkWidth(); }
        public boolean containsChunk(int chunkX, int chunkZ) {
            return chunkX >= minChunkX() && chunkX < minChunkX() + chunkWidth()
                && chunkZ >= minChunkZ() && chunkZ < minChunkZ() + chunkWidth();
        }
        /**
         * Row-major index with z as the row. With minimum chunk (-1,-1) and width 2, chunk (0,-1)
         * is index 1 and (-1,0) is index 2; chunks outside the grid give -1.
         */
        public int chunkIndex(int chunkX, int chunkZ) {
            return containsChunk(chunkX, chunkZ)
                ? (chunkZ - minChunkZ()) * chunkWidth() + (chunkX - minChunkX()) : -1;
        }
        /**
         * Blocks per column in the old linear build; upgradePeriodicBuild uses it to turn a cursor
         * into finished columns.
         */
        public int depth() { return periodic() ? 96 : 32; }
        /**
         * Version 7 and above samples CosmosVariedTerrain with the parsed climate and returns its
         * altura; versions 3 to 6 use CosmosPlanetTerrain, and older cells use
         * CosmosSurfaceTerrain.
         */
        public int terrainHeight(int localX, int localZ) {
            if (terrainVersion >= 7) {
                return CosmosVariedTerrain.sample(
                    seed, CosmosPlanetClimate.parse(profile, seed),
                    localX, localZ, radius, terrainVersion).altura();
            }
            return periodic() ? CosmosPlanetTerrain.sample(seed, localX, localZ, radius).height()
                : CosmosSurfaceTerrain.height(seed, localX, localZ, radius);
        }
    }

    /**
     * Mutable per-body state. Most mutators bump revision so changes can be detected, although
     * tickPhase does not. Instability and mining health are kept as plain decimal strings and
     * parsed on read.
     */
    public static final class BodyRecord {
        private UUID generation;
        private CosmosBodyState state;
        private long revision;
        private int phaseTick;
        private String instability;
        private UUID initiator;
        private CosmosDestructionPolicy policy;
        private UUID session; private long visualSeed; private String visualProfile; private int visualGenerationVersion;
        private String miningHealth = ""; private String miningMaxHealth = ""; private String miningProfile = "";
        private boolean miningBroken; private boolean miningDropsResolved; private boolean debrisResolved;

        /**
         * Shorter form with no visual identity: seed 0, blank profile and version 0, so
         * hasVisualIdentity is false until setVisualIdentity runs.
         */
        BodyRecord(UUID generation, CosmosBodyState state, long revision, int phaseTick, String instability, UUID initiator, CosmosDestructionPolicy policy) {
            this(generation, state, revision, phaseTick, instability, initiator, policy, 0L, "", 0);
        }

        BodyRecord(UUID generation, CosmosBodyState state, long revision, int phaseTick, String instability, UUID initiator, CosmosDestructionPolicy policy, long visualSeed, String visualProfile, int visualGenerationVersion) {
            this.generation = generation; this.state = state; this.revision = revision;
            this.phaseTick = phaseTick; this.instability = instability; this.initiator = initiator;
            // The profile is normalised through PlanetVisualArchetype.parse unless blank. Version
            // is clamped to 0..255, where 0 means unset, unlike the 1..255 range setVisualIdentity
            // enforces.
            this.policy = policy; this.visualSeed = visualSeed; this.visualProfile = boundedProfile(visualProfile);
            this.visualGenerationVersion = Math.max(0, Math.min(255, visualGenerationVersion));
        }

        /**
         * Every field has a fallback, so a damaged row still loads. An unknown state becomes
         * INTACT and an unknown policy becomes GLOBAL_PERSISTENT. The name-based UUID is
         * deterministic, so the same key always gets the same generation.
         */
        static BodyRecord load(CompoundTag tag) {
            // Rows without a stored generation fall back to a UUID derived from the key.
            UUID generation = tag.m_128403_("Generation") ? tag.m_128342_("Generation")
                : UUID.nameUUIDFromBytes(tag.m_128461_("Key").getBytes(StandardCharsets.UTF_8));
            CosmosBodyState state;
            try { state = CosmosBodyState.valueOf(tag.m_128461_("State")); }
            catch (Exception ignored) { state = CosmosBodyState.INTACT; }
            CosmosDestructionPolicy policy;
            try { policy = CosmosDestructionPolicy.valueOf(tag.m_128461_("Policy")); }
            catch (Exception ignored) { policy = CosmosDestructionPolicy.GLOBAL_PERSISTENT; }
            UUID initiator = tag.m_128403_("Initiator") ? tag.m_128342_("Initiator") : null;
            UUID session = tag.m_128403_("Session") ? tag.m_128342_("Session") : null;
            String instability = tag.m_128461_("Instability");
            if (instability.isBlank()) instability = "0";
            // Instability is normalised so equal values store the same text, for example "1.500"
            // becomes "1.5". Anything unparsable or rejected by requireDecimal becomes "0".
            try {
                instability = ExactNumericPolicy
                    .requireDecimal(new BigDecimal(instability)).stripTrailingZeros().toPlainString();
            } catch (RuntimeException ignored) {
                instability = "0";
            }
            BodyRecord result = new BodyRecord(generation, state,
                Math.max(0L, tag.m_128454_("Revision")), Math.max(0, tag.m_128451_("PhaseTick")),
                instability, initiator, policy);
            result.session = session;
            result.visualSeed = tag.m_128454_("VisualSeed");
            result.visualProfile = boundedProfile(tag.m_128461_("VisualProfile"));
            result.visualGenerationVersion = Math.max(0, Math.min(255, tag.m_128451_("VisualGenerationVersion")));
            // Invalid mining numbers become blank strings, which leaves mining uninitialised
            // instead of failing the load.
            result.miningHealth = decimalString(tag.m_128461_("MiningHealth"));
            result.miningMaxHealth = decimalString(tag.m_128461_("MiningMaxHealth"));
            result.miningProfile = boundedMiningProfile(tag.m_128461_("MiningProfile"));
            result.miningBroken = tag.m_128471_("MiningBroken");
            result.miningDropsResolved = tag.m_128471_("MiningDropsResolved");
            result.debrisResolved = tag.m_128471_("DebrisResolved");
            return result;
        }

        /**
         * Optional fields are written only when set, and load's defaults restore exactly those
         * values when they are absent.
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
            if (visualGenerationVersion > 0) tag.m_128405_("VisualGenerationVersion", visualGenerationVersion);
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
         * Falls back to zero on a bad string, although load and setInstability only ever store
         * parsable text.
         */
        public BigDecimal instability() {
            try { return new BigDecimal(instability); }
            catch (Exception ignored) { return BigDecimal.ZERO; }
        }
        public UUID initiator() { return initiator; }
        public CosmosDestructionPolicy policy() { return policy; }
        public UUID session() { return session; }
        public long visualSeed() { return visualSeed; }
        public String visualProfile() { return visualProfile; }
        public int visualGenerationVersion() { return visualGenerationVersion; }
        public boolean hasVisualIdentity() { return visualGenerationVersion > 0 && !visualProfile.isBlank(); }
        public BigDecimal miningHealth() { return parseDecimal(miningHealth); }
        public BigDecimal miningMaxHealth() { return parseDecimal(miningMaxHealth); }
        public String miningProfile() { return miningProfile; }
        /**
         * Initialisation is keyed on max health only, so it happens once per record.
         */
        public boolean miningInitialized() { return !miningMaxHealth.isBlank(); }
        public boolean miningBroken() { return miningBroken; }
        public boolean miningDropsResolved() { return miningDropsResolved; }
        public boolean debrisResolved() { return debrisResolved; }
        public boolean markDebrisResolved() {
            if (debrisResolved) return false;
            debrisResolved = true; revision++; return true;
        }
        /**
         * Sets current and max health to the profile's maximum and stores the profile id cut to
         * 128 characters; a second call returns false.
         */
        public boolean initializeMining(CosmosAsteroidMiningProfile profile) {
            if (profile == null || miningInitialized()) return false;
            miningMaxHealth = profile.maxHealth().toPlainString();
            miningHealth = miningMaxHealth;
            miningProfile = boundedMiningProfile(profile.id());
            revision++;
            return true;
        }
        /**
         * Returns true only on the hit that brings health to zero. Health 10 hit for 4 leaves 6
         * and returns false; a later hit for 7 floors at 0, sets miningBroken and returns true,
         * and any hit after that is refused.
         */
        public boolean applyMiningDamage(BigDecimal amount) {
            if (miningBroken || amount == null || amount.signum() <= 0 || !miningInitialized()) return false;
            BigDecimal next = parseDecimal(miningHealth).subtract(amount).max(BigDecimal.ZERO);
            miningHealth = next.toPlainString(); revision++;
            if (next.signum() != 0) return false;
            miningBroken = true; return true;
        }
        public boolean markMiningDropsResolved() {
            if (miningDropsResolved) return false;
            miningDropsResolved = true; revision++; return true;
        }
        /**
         * Returns false when the normalised identity is already in place, so repeated calls do not
         * bump revision.
         */
        public boolean setVisualIdentity(long seed, String profile, int version) {
            String bounded = boundedProfile(profile);
            int safeVersion = Math.max(1, Math.min(255, version));
            if (visualSeed == seed && visualProfile.equals(bounded)
                && visualGenerationVersion == safeVersion) return false;
            visualSeed = seed; visualProfile = bounded; visualGenerationVersion = safeVersion;
            revision++; return true;
        }

        /**
         * Entering a state resets the phase tick to the given value, with negatives raised to 0.
         */
        public void transition(CosmosBodyState next, int tick) {
            this.state = next;
            this.phaseTick = Math.max(0, tick);
            revision++;
        }
        /**
         * Revision is not bumped here, so per-tick advancement does not count as a change.
         */
        public void tickPhase() { phaseTick++; }
        /**
         * Only lowers the phase tick and never raises it; for example a phase at 50 resumed at
         * most 30 becomes 30, while one at 20 stays 20.
         */
        public void resumeAtMost(int tick) {
            int bounded = Math.max(0, tick);
            if (phaseTick > bounded) {
                phaseTick = bounded;
                revision++;
            }
        }
        /**
         * Null and negative values become 0, and revision is bumped even when the stored text is
         * unchanged.
         */
        public void setInstability(BigDecimal value) {
            BigDecimal safe = value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
            try {
                safe = ExactNumericPolicy.requireDecimal(safe);
                instability = safe.stripTrailingZeros().toPlainString();
            } catch (RuntimeException ignored) {
                instability = "0";
            }
            revision++;
        }
        public void setInitiator(UUID value) { this.initiator = value; revision++; }
        public void setSession(UUID value) { this.session = value; revision++; }
        /**
         * Bumps revision only when a session was actually set.
         */
        public void clearSession() { if (this.session != null) { this.session = null; revision++; } }
        public void setPolicy(CosmosDestructionPolicy value) {
            if (value != null && value != this.policy) {
                this.policy = value;
                revision++;
            }
        }
        /**
         * Blank input maps to "" (no identity); other text is replaced by the name of the
         * archetype that PlanetVisualArchetype.parse returns.
         */
        private static String boundedProfile(String value) {
            if (value == null || value.isBlank()) return "";
            String trimmed = value.trim(); return PlanetVisualArchetype.parse(trimmed).name();
        }
        /**
         * Trims and keeps at most 128 characters of the mining profile id.
         */
        private static String boundedMiningProfile(String value) {
            if (value == null || value.isBlank()) return "";
            return value.trim().substring(0, Math.min(128, value.trim().length()));
        }
        /**
         * Returns "" for blank or invalid input so callers treat the field as unset.
         */
        private static String decimalString(String value) {
            if (value == null || value.isBlank()) return "";
            try { return ExactNumericPolicy
                .requireDecimal(new BigDecimal(value)).toPlainString(); }
            catch (RuntimeException ignored) { return ""; }
        }
        /**
         * Blank and unparsable strings both read as zero.
         */
        private static BigDecimal parseDecimal(String value) {
            try { return new BigDecimal(value == null || value.isBlank() ? "0" : value); }
            catch (RuntimeException ignored) { return BigDecimal.ZERO; }
        }
    }
}
