/*
 * Keeps a catalogue of galactic invasion definitions and runs at most one live invasion, held in a
 * static field. Definitions come from JSON files in a galactic_invasions folder, seeded with
 * defaults when the folder is missing, plus definitions registered at runtime. Every public start
 * path ends in the private start, which validates the request, fixes a centre and then begins the
 * invasion. Server events set the shared server reference, tick the live invasion, sweep refused
 * bodies and filter tagged entities as they join. They also route unit deaths and refresh the HUD
 * for players who log in. Nothing can start until ServerStartedEvent has set server, and stopping
 * clears it again.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.bosses.config.PontosPublicos;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.invasao.InvasaoChave;
import com.dragonminez.champions.invasao.InvasaoDiretor;
import com.dragonminez.champions.invasao.InvasaoVigia;
import com.dragonminez.champions.invasao.chefes.InvasaoElenco;
import com.dragonminez.champions.invasao.reliquia.InvasaoReliquia;
import com.dragonminez.champions.planet.PlanetJson;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.util.FlightActionRules;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Directs galactic invasions.
 *
 * <p>It loads <i>galactic_invasions/*.json</i> beside the scripted planets, runs no more
 * than one invasion at a time and drives its tick.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticService {
    /**
     * Subfolder of the planet JSON directory, used by reload for loading and by save for writing.
     */
    public static final String DIR = "galactic_invasions";

    /** The exact trigger vocabulary a definition may attach commands to. */
    public static final List<String> TRIGGERS =
            List.of("announce", "intro", "landing", "wave", "boss", "end");

    /**
     * Definitions read from disk, keyed by parsed id; reload clears and rebuilds this map.
     */
    private static final Map<String, GalacticDefinition> FILE_DEFS = new ConcurrentHashMap<>();
    /**
     * Definitions added through register; reload leaves them in place, and they win over a disk
     * entry with the same id.
     */
    private static final Map<String, GalacticDefinition> RUNTIME_DEFS = new ConcurrentHashMap<>();
    /**
     * Parse and IO messages from the last reload, each prefixed with its folder or file so
     * errors() can show where a load failed.
     */
    private static final List<String> ERRORS = new ArrayList<>();

    /** Command templates run per trigger. */
    public static final Map<String, String> COMMANDS = new ConcurrentHashMap<>();

    /**
     * The live or just-ended invasion; finished or a tick failure sets it back to null, and start
     * refuses while it is non-null and not ended.
     */
    private static GalacticInvasion current;
    /**
     * Report of the most recently finished invasion, kept after current is cleared.
     */
    private static JsonObject lastReport;
    private static MinecraftServer server;
    /**
     * Counter for nextId; it is never reset, so ids grow for the life of the JVM.
     */
    private static int sequence;

    private GalacticService() {
    }

    /**
     * Synchronized so two reloads cannot interleave their clear and refill of FILE_DEFS and
     * ERRORS.
     */
    public static synchronized void reload() {
        ERRORS.clear();
        FILE_DEFS.clear();
        Path dir = PlanetJson.dir().resolve(DIR);
        try {
            // Default files are written only when the folder does not exist; an existing empty
            // folder stays empty.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                for (Map.Entry<String, String> e : GalacticDefaults.files().entrySet()) {
                    Files.writeString(dir.resolve(e.getKey() + ".json"), e.getValue(), StandardCharsets.UTF_8);
                }
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Files are loaded in sorted path order, so when two files declare the same id the
                // one sorting later wins.
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    try {
                        GalacticDefinition def = GalacticDefinition.parse(JsonParser.parseString(
                                Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                        FILE_DEFS.put(def.id(), def);
                    } catch (Exception invalid) {
                        ERRORS.add(DIR + "/" + file.getFileName() + ": " + invalid.getMessage());
                    }
                }
            }
        } catch (Exception failure) {
            // A failure to create or list the folder leaves FILE_DEFS empty for this reload.
            ERRORS.add(DIR + ": " + failure.getMessage());
        }
        for (String err : ERRORS) {
            warn(err);
        }
    }

    public static List<String> errors() {
        return List.copyOf(ERRORS);
    }

    /** Disk definitions first, then runtime-registered ones; insertion order kept. */
    public static Map<String, GalacticDefinition> definitions() {
        Map<String, GalacticDefinition> all = new LinkedHashMap<>(FILE_DEFS);
        // putAll keeps the position of an existing key, so a runtime definition that overrides a
        // disk id takes the disk entry's slot but carries the runtime value.
        all.putAll(RUNTIME_DEFS);
        return all;
    }

    public static GalacticDefinition definition(String id) {
        if (id == null) {
            return null;
        }
        // Lookups are lower-cased, so an id matches only if parse stored it in lower case.
        String key = id.toLowerCase(Locale.ROOT);
        GalacticDefinition d = RUNTIME_DEFS.get(key);
        return d != null ? d : FILE_DEFS.get(key);
    }

    /** Register an invasion not shipped in <i>galactic_invasions/</i>. */
    public static String register(String json) {
        try {
            GalacticDefinition def = GalacticDefinition.parse(JsonParser.parseString(json).getAsJsonObject());
            // Re-registering an id replaces the earlier runtime definition without any warning.
            RUNTIME_DEFS.put(def.id(), def);
            return "OK";
        } catch (RuntimeException invalid) {
            return "INVALID: " + invalid.getMessage();
        }
    }

    public static boolean unregister(String id) {
        // Only runtime definitions can be removed; a disk definition with this id stays available.
        return id != null && RUNTIME_DEFS.remove(id.toLowerCase(Locale.ROOT)) != null;
    }

    public static String save(String id) {
        GalacticDefinition def = definition(id);
        if (def == null) {
            return "NOT_FOUND";
        }
        try {
            // Writes the definition's source JSON, which may come from a runtime one, into the
            // folder; it is not picked up into FILE_DEFS until the next reload.
            Files.writeString(PlanetJson.dir().resolve(DIR).resolve(def.id() + ".json"),
                    PlanetJson.GSON.toJson(def.source()), StandardCharsets.UTF_8);
            return "OK";
        } catch (Exception failure) {
            return "FAILED: " + failure.getMessage();
        }
    }

    public static GalacticInvasion current() {
        return current;
    }

    public static JsonObject lastReport() {
        return lastReport;
    }

    public static MinecraftServer server() {
        return server;
    }

    // ------------------------------------------------------------------ lifecycle

    /** Start an invasion. */
    public static String start(String definitionId, String dimension, double x, double y, double z) {
        return start(definitionId, dimension, x, y, z, "");
    }

    /** As {@link #start(String, String, double, double, double)}, optionally tagged with
     *  a cosmic body. */
    public static String start(String definitionId, String dimension, double x, double y, double z, String body) {
        return start(definition(definitionId), dimension, x, y, z, body);
    }

    /**
     * Checks run in a fixed order, so the first failure wins: no server, an invasion already live,
     * an unknown definition, a show refusal, then dimension, level and position problems.
     */
    private static String start(GalacticDefinition def, String dimension, double x, double y, double z, String body) {
        if (server == null) {
            return "NOT_RUNNING";
        }
        if (current != null && !current.ended()) {
            return "ALREADY_ACTIVE";
        }
        if (def == null) {
            return "UNKNOWN_DEFINITION";
        }
        String show = GalacticShowGate.recusaInicio(def);
        if (show != null) {
            warn("não abre agora: " + show + " (EVENT_BLOCKED)");
            return "EVENT_BLOCKED";
        }
        // A blank or null dimension means the overworld; a dimension that cannot be parsed yields
        // null and is reported as INVALID_DIMENSION.
        ResourceLocation key = ResourceLocation.m_135820_(dimension == null || dimension.isBlank()
                ? "minecraft:overworld" : dimension.trim());
        if (key == null) {
            return "INVALID_DIMENSION";
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key));
        if (level == null) {
            return "NO_LEVEL";
        }
        // The 29,000,000 limit on x and z matches the vanilla world border; y is only checked for
        // being finite.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 29_000_000D || Math.abs(z) > 29_000_000D) {
            return "INVALID_POSITION";
        }
        // A body tag only means something in space, and only names a real
        // orbital body; anything else is a caller mistake worth surfacing.
        boolean space = SpaceZeroGravity.inSpace(level);
        // Outside space the body argument is ignored and stored as an empty string.
        String planet = space && body != null ? body.trim() : "";
        if (!planet.isEmpty() && ChampionsCosmosService.definition(planet) == null) {
            return "UNKNOWN_BODY";
        }
        // A ground invasion lands on the ground: the Y is replaced by the terrain top
        // whenever there is terrain above the world floor.
        double placeY = y;
        if (!space) {
            // Loads the chunk that holds the column (block coordinates shifted right by 4) so the
            // heightmap reads real terrain.
            level.m_6325_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            // Example: with a world minimum of -64 and a ground of 72, placeY becomes 72; a ground
            // at or below -63 means an empty column, so the caller's y is kept.
            placeY = ground > level.m_141937_() + 1 ? ground : y;
        }
        // The centre is snapped to the middle of its block, so an x of 10.9 becomes 10.5.
        GalacticInvasion inv = new GalacticInvasion(nextId(), def, level,
                new Vec3(Math.floor(x) + 0.5, placeY, Math.floor(z) + 0.5), planet);
        // current is set before begin() runs, so anything begin triggers already sees this
        // invasion as live.
        current = inv;
        inv.begin();
        runCommands("announce", inv);
        return "OK:" + inv.id();
    }

    /**
     * Inicia uma invasão pública num ponto público sorteado da dimensão pedida, com o
     * elenco preparado para o planeta dessa dimensão.
     */
    public static String startPublico(String definitionId, String dimension) {
        // When InvasaoChave is switched off, this path refuses before any other check runs.
        if (!InvasaoChave.ligada()) {
            return "REWORK_DISABLED";
        }
        if (server == null) {
            return "NOT_RUNNING";
        }
        if (current != null && !current.ended()) {
            return "ALREADY_ACTIVE";
        }
        GalacticDefinition def = definition(definitionId);
        if (def == null) {
            return "UNKNOWN_DEFINITION";
        }
        // Recusada enquanto o show não permite abrir.
        if (GalacticShowGate.recusaInicio(def) != null) {
            return "EVENT_BLOCKED";
        }
        // Só dimensões de planeta em terra (Terra ou Namek) são aceitas.
        ResourceLocation key = dimension == null ? null : ResourceLocation.m_135820_(dimension);
        if (key == null || groundPlanet(key.toString()) == null) {
            return "INVALID_DIMENSION";
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                net.minecraft.core.registries.Registries.f_256858_, key));
        if (level == null) {
            return "NO_LEVEL";
        }
        // The position comes entirely from PontosPublicos; a null draw means this level has no
        // public "invasao" point.
        PontosPublicos.Ponto ponto = PontosPublicos.sortear("invasao", level, ThreadLocalRandom.current());
        if (ponto == null) {
            return "NO_PUBLIC_POINT";
        }
        // Monta o exército para o planeta da dimensão.
        GalacticDefinition invasao = InvasaoElenco.preparar(def, groundPlanet(key.toString()),
                ThreadLocalRandom.current());
        if (invasao == null) {
            return "NO_ARMY";
        }
        return start(invasao, key.toString(), ponto.x(), ponto.y(), ponto.z(), "");
    }

    /**
     * Maps a dimension id to "terra" or "namek". The vanilla or dragonminez id is accepted as well
     * as the dimension configured for that planet; for example "minecraft:overworld" gives "terra"
     * and any other unmatched id gives null.
     */
    public static String groundPlanet(String dimension) {
        if (dimension == null) {
            return null;
        }
        if (dimension.equals("minecraft:overworld")
                || dimension.equals(ChampionsCosmosConfig.dimensionFor("dragonminez:earth", "minecraft:overworld"))) {
            return "terra";
        }
        if (dimension.equals("dragonminez:namek")
                || dimension.equals(ChampionsCosmosConfig.dimensionFor("dragonminez:namek", "dragonminez:namek"))) {
            return "namek";
        }
        return null;
    }

    /**
     * Starts the invasion in space, a random distance out from the body.
     *
     * <p>Candidate centres are scored, not just checked for clearance: they must stay
     * clear of every other body, the nearest star should sit at a good angle from the
     * outward direction, and no other large body should crowd that view.</p>
     */
    public static String startAroundBody(String definitionId, String bodyId, double minExtra, double maxExtra) {
        if (server == null) {
            return "NOT_RUNNING";
        }
        CosmosBodyDefinition body = ChampionsCosmosService.definition(bodyId == null ? "" : bodyId.trim());
        if (body == null) {
            return "UNKNOWN_BODY";
        }
        if (!Double.isFinite(minExtra) || !Double.isFinite(maxExtra)) {
            return "INVALID_DISTANCE";
        }
        // Clamps both bounds into 16..4096 and orders them; for example minExtra 10 and maxExtra
        // 5000 give min 16 and max 4096.
        double min = Math.min(4096D, Math.max(16D, Math.min(minExtra, maxExtra)));
        double max = Math.min(4096D, Math.max(min, Math.max(minExtra, maxExtra)));
        Vec3 core = new Vec3(body.x(), body.y(), body.z());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Vec3 sun = nearestStar(core);
        Vec3 place = null;
        double best = Double.MAX_VALUE;
        // Draws 160 random candidates on a ring between entryRadius+min and entryRadius+max,
        // within ±24 blocks vertically, and keeps the clear one with the lowest penalty.
        for (int i = 0; i < 160; i++) {
            double angle = random.nextDouble() * Math.PI * 2D;
            double distance = body.entryRadius() + min + random.nextDouble() * (max - min);
            Vec3 candidate = core.m_82520_(Math.cos(angle) * distance,
                    (random.nextDouble() - 0.5D) * 48D, Math.sin(angle) * distance);
            if (!clearOfBodies(candidate, body.id())) {
                continue;
            }
            double penalty = backdropPenalty(candidate, core, sun, body.id());
            if (penalty < best) {
                best = penalty;
                place = candidate;
            }
        }
        // If no candidate is clear, it falls back to a point min blocks past the entry radius
        // along +x, without checking clearance.
        if (place == null) {
            place = core.m_82520_(body.entryRadius() + min, 0D, 0D);
        }
        // Passing body.id() as the body tag makes the private start verify it again, and only if
        // the space dimension counts as space.
        return start(definitionId, ChampionsCosmosConfig.get().spaceDimension,
                place.f_82479_, place.f_82480_, place.f_82481_, body.id());
    }

    /**
     * Compares squared distances; it returns null when no STAR is defined, and backdropPenalty
     * then skips the lighting term.
     */
    private static Vec3 nearestStar(Vec3 p) {
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CosmosBodyDefinition b : ChampionsCosmosService.definitions()) {
            if (b == null || b.kind() != CosmosBodyKind.STAR) {
                continue;
            }
            double d = p.m_82531_(b.x(), b.y(), b.z());
            if (d < bestDistance) {
                bestDistance = d;
                best = new Vec3(b.x(), b.y(), b.z());
            }
        }
        return best;
    }

    private static double backdropPenalty(Vec3 p, Vec3 core, Vec3 sun, String self) {
        // Unit vector from the body's core out to the candidate, the direction a defender looks
        // away from the body.
        Vec3 out = p.m_82546_(core).m_82541_();
        double penalty = 0D;
        // The star should sit 62-78 degrees off the outward direction …
        if (sun != null) {
            double lit = Math.toDegrees(Math.acos(Math.max(-1D, Math.min(1D,
                    out.m_82526_(sun.m_82546_(core).m_82541_())))));
            // Three penalty points per degree outside 62..78; for example a star at 50 degrees
            // adds (62-50)*3 = 36.
            penalty += lit < 62D ? (62D - lit) * 3D : lit > 78D ? (lit - 78D) * 3D : 0D;
        }
        // … and no visible non-asteroid body should come within 12 degrees of it.
        for (CosmosBodyDefinition other : ChampionsCosmosService.definitions()) {
            if (other == null || other.id().equals(self)
                    || other.kind() == CosmosBodyKind.ASTEROID) {
                continue;
            }
            Vec3 to = new Vec3(other.x(), other.y(), other.z()).m_82546_(p);
            double distance = to.m_82553_();
            if (distance < 1D) {
                continue;
            }
            // Apparent angular radius from asin(radius/distance), with the radius at least 1;
            // bodies under 1.5 degrees are too small to crowd the view.
            double size = Math.toDegrees(Math.asin(Math.min(1D,
                    Math.max(1D, other.visualRadius()) / distance)));
            if (size < 1.5D) {
                continue;
            }
            double gap = Math.toDegrees(Math.acos(Math.max(-1D, Math.min(1D,
                    out.m_82526_(to.m_82490_(1D / distance)))))) - size;
            if (gap < 12D) {
                penalty += (12D - gap) * 4D;
            }
        }
        return penalty;
    }

    /** A probed point is safe only when it lies outside every other body's clearance sphere. */
    private static boolean clearOfBodies(Vec3 pos, String self) {
        for (CosmosBodyDefinition other : ChampionsCosmosService.definitions()) {
            if (other == null || other.id().equals(self)) {
                continue;
            }
            // Asteroids use their collision radius, other bodies their entry radius.
            double clearance = other.kind()
                    == CosmosBodyKind.ASTEROID
                    ? other.collisionRadius() + 24D
                    : other.entryRadius() + 64D;
            if (pos.m_82531_(other.x(), other.y(), other.z()) < clearance * clearance) {
                return false;
            }
        }
        return true;
    }

    public static String stop(String result) {
        if (current != null && !current.ended()) {
            String r = result == null || result.isBlank() ? "cancelled" : result.toLowerCase(Locale.ROOT);
            // Results are lower-cased first, so "Victory" is accepted; a blank result means
            // "cancelled".
            if (!List.of("victory", "defeat", "timeout", "breach", "cancelled").contains(r)) {
                return "INVALID_RESULT";
            }
            current.end(r);
            return "OK";
        }
        // Sem invasão ao vivo, encerra as invasões órfãs que ficaram presas.
        int presas = InvasaoVigia.limparOrfas("comando parar");
        return presas > 0 ? "OK: " + presas + " invasão(ões) presa(s) encerrada(s)" : "NOT_RUNNING";
    }

    /**
     * Called back when an invasion ends: the report is taken before current is cleared, and
     * current is cleared only if it still points at this invasion, so a newer one is left alone.
     */
    static void finished(GalacticInvasion inv) {
        lastReport = inv.report();
        if (current == inv) {
            current = null;
        }
        runCommands("end", inv);
    }

    /** Sends {@code p} to the live invasion; the reason for a refusal is in {@link #teleportResult}. */
    public static boolean teleport(ServerPlayer p) {
        return "OK".equals(teleportResult(p));
    }

    /** Sends {@code p} to the live invasion's arrival point and returns the outcome. */
    public static String teleportResult(ServerPlayer p) {
        // Reads current once into a local so every later check and the teleport use the same
        // invasion.
        GalacticInvasion inv = current;
        // Dead players and spectators are refused with the same NOT_RUNNING code as a missing
        // invasion.
        if (inv == null || inv.ended() || p == null || !p.m_6084_() || p.m_5833_()) {
            return "NOT_RUNNING";
        }
        // Quem carrega a relíquia não passa.
        if (InvasaoReliquia.carrega(p)) {
            return "CARRYING_RELIC";
        }
        // Not while the player is held by a show.
        if (GalacticShowGate.jogadorNoShow(p)) {
            return "EVENT_BLOCKED";
        }
        // In space the player must be able to fly.
        if (inv.inSpace() && !canFly(p)) {
            return "NO_FLIGHT";
        }
        Vec3 at = inv.arrival();
        // Facing the field on arrival: a traveller should never be spawned with their
        // back to the fight.
        double dx = inv.center().f_82479_ - at.f_82479_;
        double dz = inv.center().f_82481_ - at.f_82481_;
        // Yaw uses atan2(-dx, dz) to face the centre; for example a centre 10 blocks east (dx 10,
        // dz 0) gives -90 degrees, with the pitch fixed at 10.
        float yaw = (float) (Math.toDegrees(Math.atan2(-dx, dz)));
        p.m_8999_(inv.level(), at.f_82479_, at.f_82480_, at.f_82481_, yaw, 10F);
        if (inv.inSpace()) {
            // No gravity here: bring the traveller to rest so they don't drift away.
            p.m_20256_(Vec3.f_82478_);
            // Also clears accumulated fall distance after the teleport.
            p.m_183634_();
            // Creative players get vanilla flight; everyone else has the fly skill switched on.
            if (p.m_7500_()) {
                p.m_150110_().f_35935_ = true;
                p.m_6885_();
            } else {
                fly(p);
            }
        }
        return "OK";
    }

    /**
     * For a survival player it is enough that the fly skill is already on or that
     * FlightActionRules gives no blocking reason; players without the stats capability cannot fly.
     */
    private static boolean canFly(ServerPlayer p) {
        if (p.m_7500_() || p.m_150110_().f_35935_) {
            return true;
        }
        return StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(s -> s.getSkills().isSkillActive("fly")
                        || FlightActionRules.blockedReason(s) == null)
                .orElse(false);
    }

    /**
     * Does nothing if the player is already flying, fall-flying or a passenger, or if the fly
     * skill is missing, unlearned or already on.
     */
    private static void fly(ServerPlayer p) {
        if (p.m_150110_().f_35935_ || p.m_21255_() || p.m_20159_()) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            Skill skill = data.getSkills().getSkill("fly");
            if (skill == null || skill.getLevel() <= 0 || skill.isActive()) {
                return;
            }
            if (FlightActionRules.blockedReason(data) != null) {
                return;
            }
            skill.setActive(true);
            // Grants vanilla may-fly but leaves flying off, then syncs abilities and progression
            // so the client sees the skill as active.
            p.m_150110_().f_35936_ = true;
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    private static String nextId() {
        // Example: sequence 3 with millis%1000000 of 123456 gives "gal3-2n9c", the suffix being
        // base 36.
        return "gal" + (++sequence) + "-" + Long.toString(System.currentTimeMillis() % 1_000_000L, 36);
    }

    // ------------------------------------------------------------------ commands

    static void runCommands(String trigger, GalacticInvasion inv) {
        String template = COMMANDS.get(trigger);
        // A trigger with no template, or a blank one, is skipped silently, and so is any trigger
        // while the server is not running.
        if (template == null || template.isBlank() || server == null) {
            return;
        }
        // Mitigation is sent as a rounded percentage; 0.375 becomes 38.
        long mitigation = Math.round(inv.mitigation() * 100.0);
        JsonObject state = inv.state();
        // Placeholders are plain text replacements, so unknown braces stay as written; wave and
        // waves must be present in inv.state() for this to succeed.
        String command = template
                .replace("{id}", inv.id())
                .replace("{invasion}", inv.definition().id())
                .replace("{dimension}", inv.level().m_46472_().m_135782_().toString())
                .replace("{x}", Long.toString(Math.round(inv.center().f_82479_)))
                .replace("{y}", Long.toString(Math.round(inv.center().f_82480_)))
                .replace("{z}", Long.toString(Math.round(inv.center().f_82481_)))
                .replace("{wave}", state.get("wave").getAsString())
                .replace("{waves}", state.get("waves").getAsString())
                .replace("{result}", inv.result() == null ? "" : inv.result())
                .replace("{mitigation}", Long.toString(mitigation))
                .replace("{prepare}", Integer.toString(inv.definition().prepareSeconds()))
                .replace("{intro}", Integer.toString(inv.definition().introSeconds()))
                .replace("{body}", inv.body());
        // A leading slash is dropped because the dispatcher expects the bare command.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            // The command runs with the server's own command source; a runtime exception is logged
            // with the command text and goes no further.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), command);
        } catch (RuntimeException failure) {
            warn("command failed: " + command);
        }
    }

    // ------------------------------------------------------------- entity policy

    /**
     * Corpos recusados: não entram de novo no mundo e, se estiverem carregados, são
     * descartados. Varrida a cada 20 ticks.
     */
    private static final Map<UUID, ServerLevel> CORPOS_RECUSADOS = new HashMap<>();

    /** Marca um corpo para ser descartado. */
    static void recusarCorpo(ServerLevel level, UUID uuid) {
        // The UUID is removed either when varrerCorpos finds the entity loaded or when join
        // cancels its return.
        CORPOS_RECUSADOS.put(uuid, level);
    }

    /** HF-14 ausência: o soldado antigo passa a ser representado pela nova forma na
     *  mesma invasão. */
    public static void formaNova(LivingEntity antigo, Mob novo) {
        // Only acts when the "ausencia" switch is on and the old entity is tagged with the live
        // invasion's id.
        GalacticInvasion inv = current;
        if (inv == null || !GalacticHf14.ligado("ausencia")
                || !inv.id().equals(antigo.getPersistentData().m_128461_("dmz_galactic"))) {
            return;
        }
        inv.trocarCorpo(antigo.m_20148_(), novo);
    }

    /**
     * Discards each listed body that is currently loaded in its level; bodies not loaded stay
     * listed until they load or try to join.
     */
    private static void varrerCorpos() {
        Iterator<Map.Entry<UUID, ServerLevel>> it =
                CORPOS_RECUSADOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ServerLevel> e = it.next();
            Entity corpo = e.getValue().m_8791_(e.getKey());
            if (corpo != null) {
                corpo.m_146870_();
                it.remove();
            }
        }
    }

    // ------------------------------------------------------------------- events

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Resets current and lastReport and reloads the files, since static state can outlive a
        // server when another one starts in the same JVM.
        server = event.getServer();
        current = null;
        lastReport = null;
        reload();
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Closes the live invasion without the normal end path, then clears everything tied to
        // this server.
        if (current != null) {
            current.forceClose();
        }
        current = null;
        CORPOS_RECUSADOS.clear();
        server = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The refused-body sweep runs every 20 ticks and is independent of whether an invasion is
        // live.
        if (event.phase == TickEvent.Phase.END && !CORPOS_RECUSADOS.isEmpty()
                && server != null && server.m_129921_() % 20 == 0) {
            varrerCorpos();
        }
        if (event.phase != TickEvent.Phase.END || server == null || current == null) {
            return;
        }
        GalacticInvasion inv = current;
        try {
            // The show gate is checked once a second; cancelling returns early so the invasion is
            // not ticked in the same pass.
            if (server.m_129921_() % 20 == 0 && GalacticShowGate.encerrarAgora()) {
                inv.end("cancelled");
                return;
            }
            inv.tick();
        } catch (RuntimeException failure) {
            // One bad invasion must not take the server with it; close it and clear the HUD.
            warn("invasion " + inv.id() + " failed: " + failure);
            // After a failure the invasion is force-closed, the director is told it was cancelled,
            // and an empty GalacticS2C is sent to every player to clear their HUD.
            inv.forceClose();
            if (current == inv) {
                current = null;
            }
            InvasaoDiretor.fim(inv, "cancelled");
            NetworkHandler.sendToAllPlayers(new GalacticS2C(0, ""));
        }
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Client-side joins are ignored; only entities tagged dmz_galactic are filtered.
        if (event.getLevel().m_5776_()) {
            return;
        }
        CompoundTag pd = event.getEntity().getPersistentData();
        if (!pd.m_128441_("dmz_galactic")) {
            return;
        }
        // Corpo recusado: não entra.
        if (!CORPOS_RECUSADOS.isEmpty()
                && CORPOS_RECUSADOS.remove(event.getEntity().m_20148_()) != null) {
            event.setCanceled(true);
            return;
        }
        GalacticInvasion inv = current;
        // A tagged entity joins only if it belongs to the live, unended invasion; bodies from a
        // finished invasion or an earlier server run are cancelled.
        if (inv == null || inv.ended() || !inv.id().equals(pd.m_128461_("dmz_galactic"))) {
            // A stale invasion's body must not survive its invasion.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void death(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // LOW priority lets handlers at higher priority cancel the death first; client-side deaths
        // and untagged entities are ignored.
        if (dead.m_9236_().f_46443_ || !dead.getPersistentData().m_128441_("dmz_galactic")) {
            return;
        }
        GalacticInvasion inv = current;
        // Deaths of units tagged with another invasion's id are ignored.
        if (inv == null || !inv.id().equals(dead.getPersistentData().m_128461_("dmz_galactic"))) {
            return;
        }
        // The killer is the player behind the damage, else the last player that hurt it.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer p
                ? p : (dead.m_21232_() instanceof ServerPlayer owner ? owner : null);
        // The killer may be null, for example when no player caused or last dealt the damage.
        inv.onUnitDeath(dead, killer);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Players who log in during a live invasion are sent its HUD right away.
        if (event.getEntity() instanceof ServerPlayer p && current != null && !current.ended()) {
            current.hudTo(p);
        }
    }

    // ---------------------------------------------------------------- inspection

    public static JsonArray summaries() {
        // Follows the order of definitions(): disk entries first, then runtime-only ones.
        JsonArray out = new JsonArray();
        for (GalacticDefinition d : definitions().values()) {
            out.add(d.summary());
        }
        return out;
    }

    public static void warn(String message) {
        // Every message is prefixed so galactic invasion warnings can be told apart in the log.
        LogUtils.getLogger().warn("[DMZ galactic invasion] {}", message);
    }
}
