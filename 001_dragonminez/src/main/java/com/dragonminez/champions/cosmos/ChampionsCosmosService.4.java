package com.dragonminez.champions.cosmos;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosService {
    /**
     * These maps are static and in memory only. Insertion order keeps build jobs in the order they
     * were added.
     */
    private static final Map<String, BuildJob> BUILD_JOBS = new LinkedHashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_SPACE_POSITIONS = new HashMap<>();
    private static final Map<UUID, Vec3> PREVIOUS_PLAYER_POSITIONS = new HashMap<>();
    private static final Map<UUID, CosmosEntryAttempt> PENDING_ENTRIES = new HashMap<>();
    private static final Map<UUID, Set<String>> CANCELLED_ENTRIES = new HashMap<>();
    private static final Map<UUID, CosmosSurfaceRecovery.Watch> ENTRY_WATCHES = new HashMap<>();
    private static final Map<String, UnstickPreview> UNSTICK_PREVIEWS = new HashMap<>();

    private record UnstickPreview(String key, ChampionsCosmosSavedData.CellRecord cell, long expires) {
    }

    private record VisualIdentity(long seed, String profile, int version) {
        private PlanetVisualDefinition resolve() {
            return PlanetVisualGenerator.generate(seed, profile, version);
        }
    }

    public static boolean enter(ServerPlayer player, String id) {
        if (player != null) {
            // An explicit enter lifts an earlier cancellation of this body. The other bodies this
            // player refused stay refused.
            var refused = CANCELLED_ENTRIES.get(player.m_20148_());
            if (refused != null) refused.remove(id);
        }
        return enter(player, id, false);
    }

    public static String devLand(ServerPlayer player, String id) {
        if (!ChampionsBuildInfo.isDevelopment() || player == null) return "development only";
        var definition = definition(id);
        if (definition == null) {
            // An unknown id gets a temporary planet in the surface dimension, so the seam can be
            // tested on any id.
            definition = createTemporary(id, "Seam audit", CosmosBodyKind.PLANET,
                ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(20000L), BigDecimal.valueOf(128L),
                BigDecimal.ZERO, BigDecimal.ONE);
        }
        if (definition == null) return "cannot create " + id;
        if (id.equals(currentBody(player))) return "landed";
        var space = level(player.f_8924_, ChampionsCosmosConfig.get().spaceDimension);
        if (space == null) return "no space dimension";
        // Seam debug lands at the near edge of the real shell, whatever its size.
        double shellGap = definition.entryRadius() - definition.collisionRadius();
        // The arrival radius is the collision radius plus half the shell gap, clamped to 1–16
        // blocks, and kept one block inside the entry radius. For example, collision 128 and entry
        // 200 give a gap of 72 and a half of 36, clamped to 16, so the player lands at 144. With
        // entry 129 the result is min(128, 129) = 128.
        double shellR = Math.min(definition.entryRadius() - 1.0,
            definition.collisionRadius() + Math.max(1.0, Math.min(16.0, shellGap * 0.5)));
        // Standing within 2.8 blocks beyond the collision radius counts as inside the body, and
        // that position is moved out too.
        boolean insideSolid = inSpace(player) && player.m_20182_().m_82554_(
            new Vec3(definition.x(), definition.y(), definition.z()))
            < definition.collisionRadius() + 2.8;
        if (!inSpace(player) || !withinEntryRadius(player, definition) || insideSolid) {
            player.m_8999_(space, definition.x() + shellR, definition.y(), definition.z(),
                player.m_146908_(), player.m_146909_());
            // The remembered positions date from before the teleport, so they are dropped rather
            // than compared with the new spot.
            PREVIOUS_SPACE_POSITIONS.remove(player.m_20148_());
            PREVIOUS_PLAYER_POSITIONS.remove(player.m_20148_());
        }
        // The body is marked discovered first, so the discovery gate below does not refuse a debug
        // landing.
        discover(player, id);
        // Enumerate every gate so the answer can say why instead of one opaque refusal.
        String reason = !validPlayerAndDefinition(player, definition) ? "cosmos disabled"
            : !definition.landable() ? "not landable"
            : !discovered(player, id) ? "not discovered"
            : !definitionStateEnterable(definition, player) ? "state " + state(id, player)
            : !inSpace(player) ? "not in space"
            : !withinEntryRadius(player, definition) ? String.format(Locale.ROOT,
                "outside the entry radius (at %.0f %.0f %.0f, body %.0f %.0f %.0f r=%.0f)",
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                definition.x(), definition.y(), definition.z(), definition.entryRadius())
            : null;
        if (reason != null) return reason;
        if (enter(player, id)) return "landed";
        // A refused enter with a pending attempt means the landing area is still loading.
        if (PENDING_ENTRIES.containsKey(player.m_20148_()))
            return "pending (landing area loading)";
        return "refused by enter";
    }

    static CosmosBodyStateS2C radarSnapshot(ServerPlayer player, CosmosBodyDefinition body) {
        var saved = data(player);
        // The key built with the flag set is preferred. When it has no record, the key built
        // without the flag is used, and that key is passed on even if it has no record either.
        String key = bodyKey(body.id(), player, true);
        var record = saved.body(key);
        if (record == null) {
            key = bodyKey(body.id(), player, false);
            record = saved.body(key);
        }
        return snapshot(player, key, body, saved, record, false, true);
    }

    /**
     * The look of one body as the viewer should see it from afar. Bodies outside
     * the viewer's scope, destroyed, detonating or broken by mining have no look.
     */
    static CosmosFarPlanets.Look farLook(net.minecraft.server.level.ServerPlayer viewer,
            CosmosBodyDefinition definition) {
        if (viewer == null || definition == null || !sameDefinitionScope(definition, viewer)) {
            return null;
        }
        var saved = data(viewer);
        String key = bodyKey(definition, viewer, true);
        var record = record(saved, key);
        if (record == null) {
            key = bodyKey(definition, viewer, false);
            record = record(saved, key);
        }
        // A body with no record counts as intact, and its generation comes from stableGeneration
        // of the key.
        var state = record == null ? CosmosBodyState.INTACT : record.state();
        if (state == CosmosBodyState.DESTROYED || state == CosmosBodyState.DETONATING
            || (record != null && record.miningBroken())) {
            return null;
        }
        long seed;
        String profile;
        int version;
        if (record != null && record.hasVisualIdentity()) {
            seed = record.visualSeed();
            profile = record.visualProfile();
            version = record.visualGenerationVersion();
            // Procedural bodies without an explicit version override are
            // upgraded from generation version 1 to 2.
            if (definition.id().startsWith("dragonminez:procedural/")
                    && !definition.hasVisualGenerationVersionOverride()
                    && version == 1) {
                version = 2;
            }
        } else {
            // This branch covers bodies with no record and records that carry no visual identity.
            var fallback = visualIdentity(definition, key, saved, null);
            seed = fallback.seed();
            profile = fallback.profile();
            version = fallback.version();
        }
        return new CosmosFarPlanets.Look(record == null ? stableGeneration(key)
            : record.generation(), state, seed, profile, version);
    }

    public static boolean navigationEntryPending(ServerPlayer player, String id) {
        var pending = PENDING_ENTRIES.get(player.m_20148_());
        // A pending entry matches only when it targets this same body id.
        return pending != null && pending.id().equals(id);
    }

    static void cancelNavigationEntry(ServerPlayer player, String id) {
        if (navigationEntryPending(player, id)) cancelPendingEntry(player);
        var body = definition(id);
        // Outside the entry radius nothing would restart this entry, so no cancellation is
        // remembered.
        if (body == null || !body.landable() || !inSpace(player) || !withinEntryRadius(player, body)) {
            return;
        }
        // Remembered as cancelled so staying inside the entry radius does not
        // start this entry again.
        CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(id);
    }

    /**
     * The stall watch is dropped even when nothing is pending.
     */
    public static void cancelPendingEntry(ServerPlayer player) {
        if (player == null) return;
        ENTRY_WATCHES.remove(player.m_20148_());
        var pending = PENDING_ENTRIES.remove(player.m_20148_());
        if (pending == null) return;
        CANCELLED_ENTRIES.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>()).add(pending.id());
        TravessiaService.cancelarEntrada(player, pending.id());
    }

    private static void awaitEntry(ServerPlayer player, CosmosBodyDefinition body, String key, long timeout) {
        var version = generation(body.id(), player);
        long deadline = player.f_8924_.m_129921_() + timeout;
        // An existing attempt is updated through retry instead of being replaced. The deadline is
        // always the current tick plus the timeout.
        PENDING_ENTRIES.compute(player.m_20148_(), (uuid, old) -> old == null
            ? new CosmosEntryAttempt(body.id(), key, version, deadline)
            : old.retry(body.id(), key, version, deadline));
    }

    /**
     * Releases a pending entry whose landing cell showed no build or load
     * progress for the whole watch window; otherwise starts or keeps watching.
     */
    private static boolean entryStalled(ServerPlayer player, CosmosBodyDefinition definition,
                                        String key, ChampionsCosmosSavedData data, ServerLevel level) {
        long now = player.f_8924_.m_129921_();
        var cell = data.cell(key);
        long signature = CosmosSurfaceRecovery.signature(cell, loadedLandingChunks(level, cell));
        var watch = ENTRY_WATCHES.get(player.m_20148_());
        // The watch restarts when there is none, when it follows another cell, or when this body
        // is no longer the pending entry. A fresh watch never reports a stall on its first call.
        if (watch == null || !watch.key().equals(key)
            || !navigationEntryPending(player, definition.id())) {
            ENTRY_WATCHES.put(player.m_20148_(), new CosmosSurfaceRecovery.Watch(key, signature, now));
            return false;
        }
        if (watch.stalled(signature, now)) {
            LogUtil.warn(Env.SERVER,
                "Cosmos entry into '{}' released for {}: nothing built or loaded for {} ticks; {}; {}",
                key, player.m_36316_().getName(), now - watch.since(),
                CosmosSurfaceRecovery.describe(data, key),
                buildJobState(key, now));
            // Cancelling also records the body as refused, so staying inside the entry radius does
            // not retry it. Only an explicit enter clears that.
            cancelPendingEntry(player);
            CosmosNavigationService.cancel(player);
            player.m_5661_(Component.m_237115_("dragonminez.cosmos.surface_unavailable"), true);
            return true;
        }
        return false;
    }

    private static int loadedLandingChunks(ServerLevel level, ChampionsCosmosSavedData.CellRecord cell) {
        int loaded = 0;
        for (int[] chunk : CosmosSurfaceRecovery.landingChunks(cell)) {
            // Only chunks already loaded count, and counting never loads one.
            if (level.m_7726_().m_7131_(chunk[0], chunk[1]) != null) {
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Looks for a safe landing over the wider area around the arrival, only in
     * chunks that are already loaded, inside the world border and built or
     * showing surface.
     */
    private static Vec3 wideLanding(ServerLevel level, ServerPlayer player, ChampionsCosmosSavedData.CellRecord cell,
                                    ChampionsCosmosSavedData data, String key) {
        if (cell == null) {
            return null;
        }
        for (int[] column : CosmosSurfaceRecovery.wideLandingColumns(cell)) {
            // floorDiv keeps negative columns in the right chunk. For example, x = -1 maps to
            // chunk -1, not 0.
            int chunkX = Math.floorDiv(column[0], 16);
            int chunkZ = Math.floorDiv(column[1], 16);
            // Only chunks already loaded are searched, and the lookup does not load them.
            if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                continue;
            }
            var base = new BlockPos(column[0], 0, column[1]);
            if (!level.m_6857_().m_61937_(base)) {
                continue;
            }
            // A column qualifies if the whole cell is ready, its chunk is recorded complete, or
            // surface is already present in that chunk.
            if (!cell.ready() && !data.chunkComplete(key, cell.chunkIndex(chunkX, chunkZ))
                && !surfacePresent(level, chunkX, chunkZ)) {
                continue;
            }
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column[0], column[1]);
            Vec3 found = landingAt(level, player, base.m_175288_(top));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Landing chunks recorded as complete but found without terrain get their
     * complete flag cleared, so they are built again. {@code load} forces the
     * chunks to load while probing. Returns how many were cleared.
     */
    static int repairVoidLanding(ServerLevel level, ChampionsCosmosSavedData data,
                                 String key, boolean load) {
        int cleared = 0;
        for (int index : CosmosSurfaceRecovery.voidLandingChunks(data, key,
            (x, z) -> probeChunk(level, x, z, load))) {
            if (data.clearChunkComplete(key, index)) {
                cleared++;
            }
        }
        if (cleared > 0) {
            LogUtil.warn(Env.SERVER,
                "Cosmos cell '{}': {} landing chunk(s) recorded as built had no terrain; "
                    + "queued to be built again",
                key, cleared);
        }
        return cleared;
    }

    private static CosmosSurfaceRecovery.ChunkState probeChunk(ServerLevel level, int chunkX, int chunkZ,
                                                               boolean load) {
        // With load set, the chunk is forced to load. Otherwise an unloaded chunk is reported as
        // NOT_LOADED.
        ChunkAccess chunk = load ? level.m_6325_(chunkX, chunkZ) : level.m_7726_().m_7131_(chunkX, chunkZ);
        if (chunk == null) {
            return CosmosSurfaceRecovery.ChunkState.NOT_LOADED;
        }
        return CosmosChunkWriter.allAir(chunk)
            ? CosmosSurfaceRecovery.ChunkState.VOID
            : CosmosSurfaceRecovery.ChunkState.GROUND;
    }

    private static String buildJobState(String key, long now) {
        var job = BUILD_JOBS.get(key);
        if (job == null) return "trabalho=nenhum";
        // The stall time is clamped at zero, so a commit tick ahead of now never shows as
        // negative.
        return "trabalho=" + job.cursor() + "/" + job.total()
            + " planos=" + job.plans.size()
            + " carregando=" + job.loading.size()
            + " luz=" + job.commits.size()
            + " parado-ha=" + Math.max(0L, now - job.lastCommitTick) + "t";
    }

    /** The actor's cell key, or the definition id when there is no player. */
    private static String surfaceKey(CosmosBodyDefinition definition, ServerPlayer actor) {
        return actor != null ? cellKey(definition, actor) : definition.id();
    }

    private static CosmosBodyDefinition staffDefinition(String id) {
        var body = definition(id);
        // A bare name without a namespace is looked up in the mod's namespace.
        if (body == null && id != null && !id.isBlank() && !id.contains(":")) {
            body = definition("dragonminez:" + id.trim());
        }
        return body;
    }

    /**
     * Everything an operator needs to see before touching the surface: how much
     * is really built, whether the landing column can hold a body, who is
     * waiting, and which archived surfaces this cell already keeps.
     */
    public static List<String> cellStatus(MinecraftServer current, ServerPlayer actor, String id) {
        List<String> lines = new ArrayList<>();
        var definition = staffDefinition(id);
        if (current == null || definition == null) {
            lines.add("Planeta desconhecido: " + id);
            return lines;
        }
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            lines.add(definition.id() + ": dimensão própria (" + definition.dimension()
                + "), sem célula gerada.");
            return lines;
        }
        var level = level(current, definition.dimension());
        if (level == null) {
            lines.add(definition.id() + ": mundo " + definition.dimension() + " não carregado.");
            return lines;
        }
        String key = surfaceKey(definition, actor);
        var data = ChampionsCosmosSavedData.get(level);
        var cell = data.cell(key);
        long now = current.m_129921_();
        lines.add(definition.id() + " (chave " + key + "): "
            + CosmosSurfaceRecovery.describe(data, key));
        if (cell == null) {
            lines.add("Ninguém entrou ainda: a superfície nasce pronta na primeira entrada.");
            return lines;
        }
        lines.add("Montagem: " + buildJobState(key, now));
        // The landing chunks as the world holds them right now, loading them.
        int voidChunks = 0;
        int ground = 0;
        for (int[] chunk : CosmosSurfaceRecovery.landingChunks(cell)) {
            // Probing with load set makes this status query load every landing chunk.
            var probe = probeChunk(level, chunk[0], chunk[1], true);
            if (probe == CosmosSurfaceRecovery.ChunkState.VOID) voidChunks++;
            else if (probe == CosmosSurfaceRecovery.ChunkState.GROUND) ground++;
        }
        var arrival = new BlockPos(cell.x(), 0, cell.z());
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cell.x(), cell.z());
        // The heightmap gives the first free y, so the block below it is the column's top block.
        // For example, top 70 means the block at y = 69.
        var surface = arrival.m_175288_(top - 1);
        String floor = BuiltInRegistries.f_256975_.m_7981_(
            level.m_8055_(surface).m_60734_()).toString();
        String fluid = level.m_6425_(surface).m_76178_() ? "" : " (líquido)";
        lines.add("Chegada " + cell.x() + "," + cell.z() + ": chunks de pouso com terreno "
            + ground + "/9, vazios " + voidChunks
            + "; topo da coluna y=" + surface.m_123342_() + " bloco " + floor + fluid);
        if (actor != null) {
            // A hypothetical drop above this exact column.
            var requested = new Vec3(cell.x() + 0.5,
                level.m_141937_() + (cell.terrainVersion() == 0 ? 2.0
                    : cell.periodic() ? 48.0 : 22.0), cell.z() + 0.5);
            var landing = safeLanding(level, actor, requested);
            String where = landing != null ? "na chegada" : null;
            // The wider search runs only when the arrival column itself has no safe landing.
            if (landing == null && (landing = wideLanding(level, actor, cell, data, key)) != null) {
                where = "fora do quadrado da chegada";
            }
            lines.add(landing == null
                ? "Pouso seguro: NÃO há (é isso que segura a entrada)"
                : "Pouso seguro: sim, " + where + " (" + (int) Math.floor(landing.f_82479_) + " "
                + (int) Math.floor(landing.f_82480_) + " " + (int) Math.floor(landing.f_82481_) + ")");
        }
        int waiting = 0;
        for (var entry : PENDING_ENTRIES.entrySet()) {
            if (entry.getValue().key().equals(key)) waiting++;
        }
        lines.add("Jogadores: na superfície " + surfaceOccupants(level, cell)
            + ", esperando para entrar " + waiting);
        List<String> archives = new ArrayList<>();
        for (var entry : data.cellSnapshot().entrySet()) {
            if (entry.getKey().startsWith(key + "@archive-")
                || entry.getKey().startsWith(key + "@stale-")
                || entry.getKey().startsWith(key + "@legacy-")) {
                // The key and its '@' are cut off. For example, "k@archive-3" lists as
                // "archive-3".
                archives.add(entry.getKey().substring(key.length() + 1)
                    + " em " + entry.getValue().x() + "," + entry.getValue().z());
            }
        }
        lines.add("Superfícies antigas guardadas: " + (archives.isEmpty()
            ? "nenhuma" : String.join("; ", archives)));
        return lines;
    }

    /**
     * Describes what an unstick would do and records the previewed cell, which
     * applyUnstick accepts for 1200 ticks.
     */
    public static String previewUnstick(MinecraftServer current, ServerPlayer actor,
                                        String actorKey, String id) {
        var definition = staffDefinition(id);
        if (current == null || definition == null) return "Planeta desconhecido: " + id;
        if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            return "Dimensão própria: nada a destravar.";
        }
        var level = level(current, definition.dimension());
        if (level == null) return "Mundo " + definition.dimension() + " não carregado.";
        String key = surfaceKey(definition, actor);
        var data = ChampionsCosmosSavedData.get(level);
        var cell = data.cell(key);
        if (cell == null) return "Sem superfície ainda: nada a destravar.";
        // A ready surface is never unstuck. Only unready cells get a preview.
        if (cell.ready()) {
            return "A superfície está pronta: nada a destravar. Se o pouso está bloqueado "
                + "(veja a chegada no status), limpe a chegada ou use 'terreno' para uma "
                + "superfície nova.";
        }
        // The preview only counts void landing chunks. It loads them to probe but clears nothing.
        int voidChunks = CosmosSurfaceRecovery.voidLandingChunks(data, key,
            (x, z) -> probeChunk(level, x, z, true)).size();
        boolean job = BUILD_JOBS.containsKey(key);
        // There is one preview per actor key, and a newer preview replaces the older one. 1200
        // ticks is the 60 s quoted to the operator, at 20 ticks per second.
        UNSTICK_PREVIEWS.put(actorKey, new UnstickPreview(key, cell,
            current.m_129921_() + 1200L));
        return "PRÉVIA destravar " + definition.id() + ": "
            + (job ? "parar o trabalho de montagem atual; " : "")
            + (voidChunks > 0 ? "remontar " + voidChunks + " chunk(s) de pouso que estão vazios no mundo; " : "")
            + "reagendar a montagem e dar prazo novo a quem espera. Nada é apagado, "
            + "nenhuma construção muda de lugar. Confirme em 60 s.";
    }

    /**
     * Stops the current build and schedules it again. Guarded by the exact
     * geometry shown in the preview, so a surface changed in between
     * invalidates the confirmation.
     */
    public static String applyUnstick(MinecraftServer current, ServerPlayer actor,
                                      String actorKey, String id) {
        var definition = staffDefinition(id);
        // The preview is removed before any check, so every confirm attempt uses it up, whether it
        // succeeds or fails. It is still valid on its expiry tick itself.
        var preview = UNSTICK_PREVIEWS.remove(actorKey);
        if (current == null || definition == null || preview == null
            || preview.expires() < current.m_129921_()) {
            return "Sem prévia válida (60 s). Faça a prévia de novo.";
        }
        var level = level(current, definition.dimension());
        String key = surfaceKey(definition, actor);
        var data = level == null ? null : ChampionsCosmosSavedData.get(level);
        var cell = data == null ? null : data.cell(key);
        // The preview must name the same key and the same cell geometry, and the cell must still
        // be unready. Any change since the preview forces a new one.
        if (cell == null || !preview.key().equals(key)
            || !ChampionsCosmosSavedData.sameCellGeometry(cell, preview.cell()) || cell.ready()) {
            return "A superfície mudou desde a prévia: faça a prévia de novo.";
        }
        boolean hadJob = BUILD_JOBS.containsKey(key);
        // The old job is stopped before void chunks are cleared and the cell is scheduled again.
        cancelBuildJob(key);
        int rebuilt = repairVoidLanding(level, data, key, true);
        // Waiting players lose their stall watch, so they are not released right
        // after the rebuild; they stay waiting.
        for (var entry : PENDING_ENTRIES.entrySet()) {
            if (entry.getValue().key().equals(key)) {
                ENTRY_WATCHES.remove(entry.getKey());
            }
        }
        // The cell is read again after the repair instead of reusing the reference taken before
        // it.
        scheduleCell(level, definition, key, data.cell(key), actor == null ? null : actor.m_20148_());
        LogUtil.info(Env.SERVER,
            "Cosmos cell '{}' unstuck by {}: job stopped={} landing chunks rebuilt={}; {}",
            key, actor == null ? "console" : actor.m_36316_().getName(), hadJob, rebuilt,
            CosmosSurfaceRecovery.describe(data, key));
        // This reports building only when a job exists and the cell is not dormant. A rescheduled
        // cell can still have nothing to build.
        boolean building = BUILD_JOBS.containsKey(key) && !CosmosSurfaceRecovery.dormant(data, key);
        return "Destravado " + definition.id() + ": "
            + (hadJob ? "trabalho anterior parado; " : "")
            + "chunks de pouso a remontar: " + rebuilt + "; montagem "
            + (building ? "reagendada" : "sem nada a montar agora (núcleo pronto, ninguém lá)")
            + ". Veja o status de novo em alguns segundos.";
    }

}
