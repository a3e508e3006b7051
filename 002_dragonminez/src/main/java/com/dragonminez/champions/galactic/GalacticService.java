/*
 * Keeps a catalog of galactic invasion definitions, read from JSON files under PlanetJson.dir() or
 * registered at runtime, and runs at most one invasion at a time through static shared state.
 * Server start captures the server, clears the state and reloads the files. start or
 * startAroundBody then check the input, place the invasion, make it current and call begin. Each
 * server tick drives the current invasion. It reports back through finished, which stores its
 * report and fires the "end" command. Entity join and death events tie tagged units to the
 * invasion whose id they carry, and templates in COMMANDS are filled with invasion values and run
 * as server commands.
 */
package com.dragonminez.champions.galactic;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.planet.PlanetJson;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.minecraft.world.entity.LivingEntity;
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

/** The galactic invasion owner: registry, commands,
 *  reporting and unit spawn/death handling.
 *  Only one invasion is "current".*/
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GalacticService {

    /**
     * Subdirectory of PlanetJson.dir() used both for reading and for saving definition files; it
     * also prefixes reload error messages.
     */
    public static final String DIR = "galactic_invasions";
    /**
     * Trigger names used as keys into COMMANDS; within this class only "announce" and "end" are
     * fired.
     */
    public static final List<String> TRIGGERS = List.of("announce", "intro", "landing", "wave", "boss", "end");

    /**
     * Definitions parsed from files, keyed by definition id; every reload empties and refills this
     * map.
     */
    private static final Map<String, GalacticDefinition> FILE_DEFS = new ConcurrentHashMap<>();
    /** Definitions registered at runtime. They are not written to files unless saved. */
    private static final Map<String, GalacticDefinition> RUNTIME_DEFS = new ConcurrentHashMap<>();
    /**
     * Messages from the last reload: one per file that failed to parse, plus one if the directory
     * itself failed. Only reload writes to it, under the class lock.
     */
    private static final List<String> ERRORS = new ArrayList<>();
    /**
     * Command template per trigger; runCommands fills placeholders such as {id}, {wave} or
     * {mitigation}. A missing or blank entry means nothing runs for that trigger.
     */
    public static final Map<String, String> COMMANDS = new ConcurrentHashMap<>();

    /** The live invasion, or null. */
    private static GalacticInvasion current;
    /**
     * Report of the most recently finished invasion; it outlives the clearing of current and is
     * reset only at server start.
     */
    private static JsonObject lastReport;
    /**
     * Set on ServerStartedEvent and cleared on stopping; most entry points answer NOT_RUNNING
     * while it is null.
     */
    private static MinecraftServer server;
    /**
     * Counter for nextId; it is never reset, so ids keep rising across server restarts in the same
     * process.
     */
    private static int sequence;

    private GalacticService() {}

    // Registry

    /** Reloads only files; runtime and a running invasion are unaffected.*/
    public static synchronized void reload() {
        // Both are emptied first, so a file deleted from disk drops out of the registry.
        // RUNTIME_DEFS is left as it is.
        ERRORS.clear();
        FILE_DEFS.clear();
        Path dir = PlanetJson.dir().resolve(DIR);
        try {
            // Only a missing directory is seeded with the bundled defaults; an existing directory,
            // even an empty one, gets nothing written.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                for (Map.Entry<String, String> e : GalacticDefaults.files().entrySet()) {
                    Files.writeString(dir.resolve(e.getKey() + ".json"), e.getValue(), StandardCharsets.UTF_8);
                }
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Files load in name order, so when two files declare the same id, the later file
                // name overwrites the earlier entry.
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    try {
                        GalacticDefinition def = GalacticDefinition.parse(
                                JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                        FILE_DEFS.put(def.id(), def);
                    } catch (Exception invalid) {
                        ERRORS.add(DIR + "/" + file.getFileName() + ": " + invalid.getMessage());
                    }
                }
            }
        } catch (Exception failure) {
            // A failure creating or listing the directory stops the whole scan and adds a single
            // error.
            ERRORS.add(DIR + ": " + failure.getMessage());
        }
        // Every collected error is also logged with the common prefix.
        for (String e : ERRORS) {
            warn(e);
        }
    }

    public static List<String> errors() {
        // Returns a copy, so callers cannot change ERRORS or see later reloads through it.
        return List.copyOf(ERRORS);
    }

    /** File and runtime map; runtime wins. */
    public static Map<String, GalacticDefinition> definitions() {
        // A new map on each call, with file entries first in their map order. putAll replaces any
        // same-id file entry with its runtime one.
        Map<String, GalacticDefinition> all = new LinkedHashMap<>(FILE_DEFS);
        all.putAll(RUNTIME_DEFS);
        return all;
    }

    public static GalacticDefinition definition(String id) {
        if (id == null) {
            return null;
        }
        // The runtime map is checked first, giving the same precedence as definitions().
        String key = id.toLowerCase(Locale.ROOT);
        GalacticDefinition d = RUNTIME_DEFS.get(key);
        return d != null ? d : FILE_DEFS.get(key);
    }

    /**
     * Registers from a JSON object
     * @return "OK" or the validation error.
     */
    public static String register(String json) {
        try {
            // Malformed JSON, a root that is not an object, or an exception thrown by parse all
            // come back as an "INVALID: ..." string instead of being thrown.
            GalacticDefinition def = GalacticDefinition.parse(JsonParser.parseString(json).getAsJsonObject());
            // A same-id registration replaces any earlier runtime one and shadows a file
            // definition until it is unregistered.
            RUNTIME_DEFS.put(def.id(), def);
            return "OK";
        } catch (RuntimeException invalid) {
            return "INVALID: " + invalid.getMessage();
        }
    }

    public static boolean unregister(String id) {
        // Only runtime entries can be removed; a file definition stays until its file is gone and
        // reload runs.
        return id != null && RUNTIME_DEFS.remove(id.toLowerCase(Locale.ROOT)) != null;
    }

    /** Persists a definition as a file in the galactic_invasions directory. */
    public static String save(String id) {
        // Either a runtime or a file definition can be saved; runtime wins when both exist.
        GalacticDefinition def = definition(id);
        if (def == null) {
            return "NOT_FOUND";
        }
        try {
            // Writes def.source() to "<id>.json", overwriting a file with that name. FILE_DEFS
            // only picks it up on the next reload.
            Files.writeString(PlanetJson.dir().resolve(DIR).resolve(def.id() + ".json"),
                    PlanetJson.GSON.toJson(def.source()), StandardCharsets.UTF_8);
            return "OK";
        } catch (Exception failure) {
            return "FAILED: " + failure.getMessage();
        }
    }

    // Control and lifecycle

    public static GalacticInvasion current() {
        return current;
    }

    public static JsonObject lastReport() {
        return lastReport;
    }

    public static MinecraftServer server() {
        return server;
    }

    /** Starts a definition at an absolute point
     *  @return "OK:id", a failure reason, or "NOT_RUNNING". */
    public static String start(String definitionId, String dimension, double x, double y, double z) {
        // An empty body means no planet is recorded for the invasion.
        return start(definitionId, dimension, x, y, z, "");
    }

    /** The overload with a body, used only in space; the dimension is the overworld when empty. */
    public static String start(String definitionId, String dimension, double x, double y, double z, String body) {
        // Checks run in a fixed order: server, single active invasion, definition, dimension,
        // level, position, body.
        if (server == null) {
            return "NOT_RUNNING";
        }
        // An invasion that has ended but has not yet been cleared does not block a new start.
        if (current != null && !current.ended()) {
            return "ALREADY_ACTIVE";
        }
        GalacticDefinition def = definition(definitionId);
        if (def == null) {
            return "UNKNOWN_DEFINITION";
        }
        // A null or blank dimension falls back to the overworld; a null parse result is reported
        // as INVALID_DIMENSION.
        ResourceLocation key = ResourceLocation.m_135820_(dimension == null || dimension.isBlank()
                ? "minecraft:overworld" : dimension.trim());
        if (key == null) {
            return "INVALID_DIMENSION";
        }
        // A dimension key with no loaded level gives NO_LEVEL.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key));
        if (level == null) {
            return "NO_LEVEL";
        }
        // Rejects NaN or infinite coordinates and any x or z beyond 29,000,000 blocks; y is not
        // range-checked here.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 29_000_000 || Math.abs(z) > 29_000_000) {
            return "INVALID_POSITION";
        }
        boolean space = SpaceZeroGravity.inSpace(level);
        // The body is only kept for space levels; a ground start ignores it even if one is passed.
        String planet = space && body != null ? body.trim() : "";
        if (!planet.isEmpty() && ChampionsCosmosService.definition(planet) == null) {
            return "UNKNOWN_BODY";
        }
        double placeY = y;
        if (!space) {
            // Load the chunk before reading the motion-blocking height.
            level.m_6325_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
            // An empty column reports the level's minimum height, so the check below keeps the
            // requested y. With a minimum of -64, a ground of -63 or lower keeps y, and -62 is
            // used.
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            // Stay at the requested Y when no valid surface exists.
            placeY = ground > level.m_141937_() + 1 ? ground : y;
        }
        // The centre is snapped to the middle of its block: x 10.7 becomes 10.5 and -3.2 becomes
        // -3.5. In space, y is kept exactly as given.
        GalacticInvasion inv = new GalacticInvasion(nextId(), def, level,
                new Vec3(Math.floor(x) + 0.5, placeY, Math.floor(z) + 0.5), planet);
        // current is assigned before begin, so anything reading current() during begin or the
        // announce command already gets this invasion.
        current = inv;
        inv.begin();
        // The announce command runs after begin, with its placeholders filled from the started
        // invasion.
        runCommands("announce", inv);
        return "OK:" + inv.id();
    }

    /** The planet of a ground dimension;
     *  null for other dimensions. */
    public static String groundPlanet(String dimension) {
        // Maps the overworld or the configured Earth dimension to "terra", and Namek or its
        // configured dimension to "namek"; any other id gives null.
        if (dimension == null) {
            return null;
        }
        // The overworld always maps to "terra", even when the Earth dimension is configured
        // elsewhere.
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
     * Picks a free point around a body in space and starts the invasion there,
     * preferring points with the lowest backdrop penalty.
     * @return the result of start, "INVALID_DISTANCE",
     *         "UNKNOWN_BODY", or "NOT_RUNNING".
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
        // Bounds are ordered and clamped: lo is the smaller value in [16, 4096] and hi the larger
        // in [lo, 4096]. For example, minExtra 5000 and maxExtra 10 give lo 16 and hi 4096.
        double lo = Math.min(4096.0, Math.max(16.0, Math.min(minExtra, maxExtra)));
        double hi = Math.min(4096.0, Math.max(lo, Math.max(minExtra, maxExtra)));
        Vec3 core = new Vec3(body.x(), body.y(), body.z());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // null when no star is defined; backdropPenalty then skips the sun term.
        Vec3 sun = nearestStar(core);
        Vec3 place = null;
        double best = Double.MAX_VALUE;
        // Takes 160 random samples on a ring around the body. Each uses a random angle in the
        // horizontal plane, a distance of entryRadius plus a value in [lo, hi), and a height
        // offset within ±24 blocks. Only points clear of other bodies are scored, and the lowest
        // penalty wins; on a tie the earlier sample stays.
        for (int attempt = 0; attempt < 160; attempt++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            double d = body.entryRadius() + lo + random.nextDouble() * (hi - lo);
            Vec3 p = core.m_82520_(Math.cos(a) * d,
                    (random.nextDouble() - 0.5) * 48.0, Math.sin(a) * d);
            if (clearOfBodies(p, body.id())) {
                double penalty = backdropPenalty(p, core, sun, body.id());
                if (penalty < best) {
                    best = penalty;
                    place = p;
                }
            }
        }
        // When no sample is clear, the invasion is placed on the +x axis at the nearest allowed
        // distance, without a clearance check.
        if (place == null) {
            place = core.m_82520_(body.entryRadius() + lo, 0.0, 0.0);
        }
        // Passes the body id so start can record it when the configured space dimension counts as
        // space.
        return start(definitionId, ChampionsCosmosConfig.get().spaceDimension,
                place.f_82479_, place.f_82480_, place.f_82481_, body.id());
    }

    /** The star closest to a point; null without stars. */
    private static Vec3 nearestStar(Vec3 p) {
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (CosmosBodyDefinition b : ChampionsCosmosService.definitions()) {
            if (b == null || b.kind() != CosmosBodyKind.STAR) {
                continue;
            }
            // Squared distances are compared, which gives the same order as real distances without
            // a square root.
            double d = p.m_82531_(b.x(), b.y(), b.z());
            if (d < bestDistance) {
                bestDistance = d;
                best = new Vec3(b.x(), b.y(), b.z());
            }
        }
        return best;
    }

    /** Scores the view outward from the body at a point;
     *  lower = better. Penalises a poor sun angle and other bodies close to the view direction. */
    private static double backdropPenalty(Vec3 p, Vec3 core, Vec3 sun, String self) {
        // Unit vector from the body's centre out through the point, treated as the view direction
        // away from the body.
        Vec3 out = p.m_82546_(core).m_82541_();
        double penalty = 0;
        if (sun != null) {
            // Angle between the view direction and the body-to-sun direction. The dot product is
            // clamped to [-1, 1] so rounding cannot push acos out of range. A lit angle of 50°
            // costs (62 - 50) * 3 = 36, 70° costs 0, and 90° costs 36.
            double lit = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, out.m_82526_(sun.m_82546_(core).m_82541_())))));
            // Prefer a sun angle within [62°, 78°].
            penalty += lit < 62 ? (62 - lit) * 3.0 : lit > 78 ? (lit - 78) * 3.0 : 0;
        }
        for (CosmosBodyDefinition other : ChampionsCosmosService.definitions()) {
            if (other == null || other.id().equals(self) || other.kind() == CosmosBodyKind.ASTEROID) {
                continue; // asteroids are not considered as backdrops
            }
            Vec3 to = new Vec3(other.x(), other.y(), other.z()).m_82546_(p);
            double distance = to.m_82553_();
            // Skips a body sitting almost exactly on the point, which would divide by a near-zero
            // distance below.
            if (distance < 1) {
                continue;
            }
            // Angular radius of the other body seen from the point, using a radius of at least 1
            // and a ratio capped at 1. A radius of 100 at distance 1000 gives asin(0.1), about
            // 5.7°.
            double size = Math.toDegrees(Math.asin(Math.min(1.0,
                    Math.max(1.0, other.visualRadius()) / distance)));
            if (size < 1.5) {
                continue; // apparent radius too small to matter
            }
            // Angle from the view direction to the body's edge. Each body within 12° adds (12 -
            // gap) * 4, so a gap of 2° adds 40. A body covering the view line has a negative gap
            // and adds more than 48.
            double gap = Math.toDegrees(Math.acos(Math.max(-1.0,
                    Math.min(1.0, out.m_82526_(to.m_82490_(1 / distance)))))) - size;
            if (gap < 12) { // the body is too close to the view direction
                penalty += (12 - gap) * 4.0;
            }
        }
        return penalty;
    }

    /** Keeps a point away from other bodies: asteroids by collision radius,
     *  everything else by entry radius. */
    private static boolean clearOfBodies(Vec3 p, String self) {
        for (CosmosBodyDefinition other : ChampionsCosmosService.definitions()) {
            if (other == null || other.id().equals(self)) {
                continue;
            }
            // Other bodies need entryRadius + 64 and asteroids collisionRadius + 24; with
            // entryRadius 200, any point closer than 264 blocks is rejected. The squared
            // comparison avoids a square root, and the body itself is skipped because the ring is
            // built around it.
            double clearance = other.kind() == CosmosBodyKind.ASTEROID
                    ? other.collisionRadius() + 24 : other.entryRadius() + 64;
            if (p.m_82531_(other.x(), other.y(), other.z()) < clearance * clearance) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends the current invasion with the given result.
     * @return "OK", "INVALID_RESULT", or "NOT_RUNNING".
     */
    public static String stop(String result) {
        if (current == null || current.ended()) {
            return "NOT_RUNNING";
        }
        // Null or blank means "cancelled". The value is lowercased before the check, so "Victory"
        // is accepted as "victory".
        String r = result == null || result.isBlank() ? "cancelled" : result.toLowerCase(Locale.ROOT);
        if (!List.of("victory", "defeat", "timeout", "breach", "cancelled").contains(r)) {
            return "INVALID_RESULT";
        }
        current.end(r);
        return "OK";
    }

    /** Called by the invasion once it has ended; stores the report and clears the current one. */
    static void finished(GalacticInvasion inv) {
        lastReport = inv.report();
        // current is cleared only if it is still this invasion, so a late call from an older
        // invasion does not drop a newer one.
        if (current == inv) {
            current = null;
        }
        // The end command runs after current is cleared, but its placeholders come from inv and
        // its stored result.
        runCommands("end", inv);
    }

    // Player and report support

    /**
     * Sends a player to the invasion.
     *
     * <p>Space invasions require the player to be able to fly.
     */
    public static boolean teleport(ServerPlayer p) {
        return "OK".equals(teleportResult(p));
    }

    public static String teleportResult(ServerPlayer p) {
        GalacticInvasion inv = current;
        // No invasion, an ended one, a null player, or a player failing either state check all
        // give NOT_RUNNING.
        if (inv == null || inv.ended() || p == null || !p.m_6084_() || p.m_5833_()) {
            return "NOT_RUNNING";
        }
        // Flight is only required in space; ground invasions teleport anyone.
        if (inv.inSpace() && !canFly(p)) {
            return "NO_FLIGHT";
        }
        Vec3 at = inv.arrival();
        double dx = inv.center().f_82479_ - at.f_82479_;
        double dz = inv.center().f_82481_ - at.f_82481_;
        // Yaw turns the player toward the centre, with yaw 0 facing +z. A centre 10 blocks toward
        // +x (dx 10, dz 0) gives -90°. The pitch of 10 tilts the view slightly downward.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        p.m_8999_(inv.level(), at.f_82479_, at.f_82480_, at.f_82481_, yaw, 10.0F);
        if (inv.inSpace()) {
            // Motion is zeroed in space so the player does not keep momentum from before the
            // teleport.
            p.m_20256_(Vec3.f_82478_);
            p.m_183634_();
            // Creative players just get the flying flag.
            if (p.m_7500_()) {
                p.m_150110_().f_35935_ = true;
                p.m_6885_();
            } else {
                fly(p);
            }
        }
        return "OK";
    }

    /** Whether this player is creative, already flying, or may use the fly skill. */
    private static boolean canFly(ServerPlayer p) {
        if (p.m_7500_() || p.m_150110_().f_35935_) {
            return true;
        }
        // Otherwise the stats capability decides: true if the fly skill is already active or
        // FlightActionRules reports no blocking reason. A player without the capability cannot
        // fly.
        return StatsProvider.get(StatsCapability.INSTANCE, p).map(stats -> {
            StatsData data = (StatsData) stats;
            return data.getSkills().isSkillActive("fly")
                    || FlightActionRules.blockedReason(data) == null;
        }).orElse(false);
    }

    /** Activates the fly skill if the player has it. */
    private static void fly(ServerPlayer p) {
        // Nothing to do while already flying, gliding or riding.
        if (p.m_150110_().f_35935_ || p.m_21255_() || p.m_20159_()) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats -> {
            StatsData data = (StatsData) stats;
            Skill skill = data.getSkills().getSkill("fly");
            // Does nothing for a missing or unlearned skill, or one that is already active.
            if (skill == null || skill.getLevel() <= 0 || skill.isActive()) {
                return;
            }
            // Respect flight restrictions.
            if (FlightActionRules.blockedReason(data) != null) {
                return;
            }
            // Flight is switched to the skill: the skill is activated and the flying flag cleared.
            // A progression sync then goes to the player and everyone tracking them.
            skill.setActive(true);
            p.m_150110_().f_35936_ = true;
            p.m_150110_().f_35935_ = false;
            p.m_6885_();
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    private static String nextId() {
        // "gal", the next sequence number, "-", then the current milliseconds mod 1,000,000 in
        // base 36. Sequence 3 at milliseconds ending 123456 gives "gal3-2n9c".
        return "gal" + (++sequence) + "-" + Long.toString(System.currentTimeMillis() % 1000000, 36);
    }

    // Commands and events

    static void runCommands(String trigger, GalacticInvasion inv) {
        String template = COMMANDS.get(trigger);
        if (template == null || template.isBlank() || server == null) {
            return;
        }
        // Mitigation is sent as a rounded percentage: 0.456 becomes 46.
        long mitigation = Math.round(inv.mitigation() * 100);
        JsonObject state = inv.state();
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
        // A leading slash is dropped so templates may be written with or without it.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            // A command that throws is logged with its filled text and not rethrown, so the
            // trigger's caller continues.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), command);
        } catch (RuntimeException failure) {
            warn("command failed: " + command);
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Every server start resets current and lastReport and reloads the files; RUNTIME_DEFS,
        // COMMANDS and sequence carry over.
        server = event.getServer();
        current = null;
        lastReport = null;
        reload();
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        if (current != null) {
            // The running invasion is force-closed before the server reference is dropped.
            current.forceClose();
        }
        current = null;
        server = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase only, and only while an invasion is current.
        if (event.phase != TickEvent.Phase.END || server == null || current == null) return;
        // A local copy, so the error path below still refers to the invasion that failed even if
        // current changes meanwhile.
        GalacticInvasion inv = current;
        try {
            inv.tick();
        } catch (RuntimeException failure) {
            warn("invasion " + inv.id() + " failed: " + failure);
            // A failing tick closes the invasion; current is cleared only if it was not already
            // replaced.
            inv.forceClose();
            if (current == inv) current = null;
            // Clear the HUD for everyone.
            NetworkHandler.sendToAllPlayers(new GalacticS2C(0, ""));
        }
    }

    /** Cancels invasion units that do not belong to the current invasion.*/
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        CompoundTag pd = event.getEntity().getPersistentData();
        // Only tagged units are considered. The tag must equal the live invasion's id, so units
        // from an ended or older invasion are refused when they join a level, for example when
        // their chunk loads.
        if (!pd.m_128441_("dmz_galactic")) {
            return;
        }
        GalacticInvasion inv = current;
        if (inv == null || inv.ended() || !inv.id().equals(pd.m_128461_("dmz_galactic"))) {
            event.setCanceled(true);
        }
    }

    /** Reports the death of a current invasion unit with its killer. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void death(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().f_46443_ || !dead.getPersistentData().m_128441_("dmz_galactic")) return;
        GalacticInvasion inv = current;
        // Units whose tag does not match the current invasion's id are ignored.
        if (inv == null || !inv.id().equals(dead.getPersistentData().m_128461_("dmz_galactic"))) return;
        // Credit goes to a player who is the source's entity; otherwise to a player credited for
        // the kill; otherwise null.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer p ? p
                : dead.m_21232_() instanceof ServerPlayer credit ? credit : null;
        inv.onUnitDeath(dead, killer);
    }

    /** Sends the current invasion HUD on login. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // The HUD is resent only to the joining player, and only while an invasion is running.
        if (event.getEntity() instanceof ServerPlayer p && current != null && !current.ended()) {
            current.hudTo(p);
        }
    }

    /**
     * One summary per merged definition, so a runtime definition appears in place of a file one
     * with the same id.
     */
    public static JsonArray summaries() {
        JsonArray out = new JsonArray();
        for (GalacticDefinition d : definitions().values()) {
            out.add(d.summary());
        }
        return out;
    }

    static void warn(String message) {
        LogUtils.getLogger().warn("[DMZ galactic invasion] {}", message);
    }
}
