/*
 * Runs planet invasions: timed assaults on claimed clan cores and random ambushes on players
 * standing on a known planet body. Server start sets the server, clears live invasions and reloads
 * config and definitions; each server tick then advances every live invasion and, at the
 * configured interval, runs the scheduler. Definitions come from JSON files and from runtime
 * registration, with runtime entries winning on the same id. A started invasion is announced on
 * the Forge bus, kept in ACTIVE until finished or failed, and its triggers feed the addon hooks
 * and command templates. Invader mobs carry a persistent tag naming their invasion, which the join
 * and death handlers use to find it.
 */
package com.dragonminez.champions.invasion;

import com.dragonminez.champions.api.planet.PlanetInvasionEvent;
import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.planet.PlanetCore;
import com.dragonminez.champions.planet.PlanetFields;
import com.dragonminez.champions.planet.PlanetJson;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetRewards;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Planet invasions: raids on claimed cores, and ambushes on players standing
 * on a planet.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class InvasionService {
    /**
     * Subfolder of the PlanetJson directory that holds one definition per file; also used as the
     * prefix of file error messages.
     */
    public static final String DIR = "invasions";

    /**
     * Replaced as a whole on each reload, so readers on other threads see either the old or the
     * new config.
     */
    private static volatile InvasionConfig config = new InvasionConfig().normalized();

    /** Files on disk; definitions registered by other systems live only in memory. */
    private static final Map<String, InvasionDefinition> FILE_DEFS = new ConcurrentHashMap<>();
    /**
     * Definitions added through register; a lookup checks here first, so they shadow a file
     * definition with the same id.
     */
    private static final Map<String, InvasionDefinition> RUNTIME_DEFS = new ConcurrentHashMap<>();
    /**
     * Live invasions by id, in start order, touched from the server-thread event handlers; emptied
     * on server start and stop.
     */
    private static final Map<String, ActiveInvasion> ACTIVE = new LinkedHashMap<>();

    /**
     * Rebuilt from scratch by each reload; callers only see copies through errors().
     */
    private static final List<String> ERRORS = new ArrayList<>();

    /** Extension point: addons subscribe to react to invasions without going through commands. */
    public static final Map<String, Consumer<PlanetInvasionEvent>> HOOKS = new ConcurrentHashMap<>();

    /** Extension point: command templates per trigger. */
    public static final Map<String, String> COMMANDS = new ConcurrentHashMap<>();
    /** Extension point: per-player TP command template. */
    public static volatile String tpCommand = "";

    /**
     * Set on server start and cleared on stop; while null, starting, scheduling and command calls
     * return early.
     */
    private static MinecraftServer server;
    /**
     * Server ticks counted since start; with the tick handler it sets when the scheduler runs.
     */
    private static long ticks;
    /**
     * Never reset, so ids stay distinct across restarts within one process.
     */
    private static int sequence;

    private InvasionService() {
    }

    public static InvasionConfig config() {
        return config;
    }

    public static List<String> errors() {
        return List.copyOf(ERRORS);
    }

    /**
     * Synchronized so two reloads cannot interleave their clearing and filling of ERRORS and
     * FILE_DEFS.
     */
    public static synchronized void reload() {
        ERRORS.clear();
        PlanetJson.Loaded<InvasionConfig> loaded = PlanetJson.load("invasions.json", InvasionConfig.class, InvasionConfig::new);
        // The loaded value is used even when loading failed; the error is only recorded next to
        // it.
        config = loaded.value().normalized();
        if (!loaded.ok()) {
            ERRORS.add(loaded.error());
        }

        FILE_DEFS.clear();
        Path dir = PlanetJson.dir().resolve(DIR);
        try {
            // Default definition files are written only when the folder is missing, so deleting
            // one default from an existing folder does not bring it back.
            if (!Files.isDirectory(dir)) {
                Files.createDirectories(dir);
                for (Map.Entry<String, String> e : InvasionDefaults.files().entrySet()) {
                    Files.writeString(dir.resolve(e.getKey() + ".json"), e.getValue(), StandardCharsets.UTF_8);
                }
            }
            try (Stream<Path> files = Files.list(dir)) {
                // Files are read in sorted name order and put by id, so when two files declare the
                // same id the later name wins.
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    try {
                        InvasionDefinition def = InvasionDefinition.parse(
                                JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
                        FILE_DEFS.put(def.id(), def);
                    } catch (Exception invalid) {
                        ERRORS.add(DIR + "/" + file.getFileName() + ": " + invalid.getMessage());
                    }
                }
            }
        } catch (Exception failure) {
            // A failure listing or creating the folder ends file loading, keeping whatever
            // definitions were already put.
            ERRORS.add(DIR + ": " + failure.getMessage());
        }

        // Every collected error, config or file, is logged once per reload.
        for (String e : ERRORS) {
            warn(e);
        }
    }

    /**
     * Returns a fresh merged map; runtime definitions overwrite file ones with the same id.
     */
    public static Map<String, InvasionDefinition> definitions() {
        Map<String, InvasionDefinition> all = new LinkedHashMap<>(FILE_DEFS);
        all.putAll(RUNTIME_DEFS);
        return all;
    }

    /**
     * Same precedence as definitions(): a runtime entry hides a file entry with the same id.
     */
    public static InvasionDefinition definition(String id) {
        InvasionDefinition d = RUNTIME_DEFS.get(id);
        return d != null ? d : FILE_DEFS.get(id);
    }

    /** Extension point: register an invasion definition in memory at runtime. */
    public static String register(String json) {
        // Only runtime exceptions are caught; malformed JSON and parse failures are turned into an
        // "INVALID: " result rather than thrown.
        try {
            InvasionDefinition def = InvasionDefinition.parse(JsonParser.parseString(json).getAsJsonObject());
            RUNTIME_DEFS.put(def.id(), def);
            return "OK";
        } catch (RuntimeException invalid) {
            return "INVALID: " + invalid.getMessage();
        }
    }

    /**
     * Only removes runtime entries; a file definition with the same id becomes visible again.
     */
    public static boolean unregister(String id) {
        return RUNTIME_DEFS.remove(id) != null;
    }

    /** Write a definition (by id) to its file. */
    public static String save(String id) {
        // Looks up by the runtime-first order, so saving writes a runtime definition to disk,
        // where it loads as a file definition after the next reload.
        InvasionDefinition def = definition(id);
        if (def == null) {
            return "NOT_FOUND";
        }
        try {
            // The folder must already exist (reload creates it); otherwise the write fails and
            // "FAILED: " is returned.
            Files.writeString(PlanetJson.dir().resolve(DIR).resolve(def.id() + ".json"),
                    PlanetJson.GSON.toJson(def.source()), StandardCharsets.UTF_8);
            return "OK";
        } catch (Exception failure) {
            return "FAILED: " + failure.getMessage();
        }
    }

    public static String setConfig(String key, String value) {
        // PlanetFields.set returns the result text passed back to the caller.
        String r = PlanetFields.set(config, key, value);
        config.normalized();
        return r;
    }

    public static void saveConfig() {
        PlanetJson.save("invasions.json", config);
    }

    // --- Lifecycle. --------------------------------------------------------

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Order matters: live invasions are cleared before definitions and the power and reward
        // data are reloaded.
        server = event.getServer();
        ACTIVE.clear();
        ticks = 0;
        reload();
        PlanetPower.reload();
        PlanetRewards.reload();
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Iterates a copy so the loop does not depend on ACTIVE staying unchanged while each
        // invasion retreats.
        for (ActiveInvasion inv : List.copyOf(ACTIVE.values())) {
            inv.retreat();
        }
        ACTIVE.clear();
        server = null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick is handled once.
        if (event.phase != TickEvent.Phase.END || server == null) {
            return;
        }
        ticks++;
        // A copy is iterated because a tick can finish an invasion, and finished removes it from
        // ACTIVE.
        for (ActiveInvasion inv : List.copyOf(ACTIVE.values())) {
            try {
                inv.tick();
            } catch (RuntimeException failure) {
                warn("invasion " + inv.id() + " failed: " + failure);
                inv.retreat();
                ACTIVE.remove(inv.id());
            }
        }
        // The interval is in seconds and ticks run at twenty per second; 30 seconds means a
        // scheduler pass every 600 ticks.
        if (config.enabled && ticks % (config.checkIntervalSeconds * 20L) == 0) {
            try {
                schedule();
            } catch (RuntimeException failure) {
                warn("scheduler: " + failure);
            }
        }
    }

    /** Invader mobs whose invasion is gone or over are not let back into the world. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Only entities carrying the dmz_invasion tag are looked at; all others pass through.
        CompoundTag pd = event.getEntity().getPersistentData();
        if (!pd.m_128441_("dmz_invasion")) {
            return;
        }
        ActiveInvasion inv = ACTIVE.get(pd.m_128461_("dmz_invasion"));
        // After a restart ACTIVE starts empty, so saved invader mobs loading back from chunks find
        // no invasion and are cancelled.
        if (inv == null || inv.ended()) {
            event.setCanceled(true);
        }
    }

    /**
     * LOW priority lets handlers at normal priority see the death first.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void death(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().f_46443_ || !(dead.getPersistentData().m_128441_("dmz_invasion"))) {
            return;
        }
        ActiveInvasion inv = ACTIVE.get(dead.getPersistentData().m_128461_("dmz_invasion"));
        // The killer is the first of two candidates that is a ServerPlayer, else null, so deaths
        // without a player still reach the invasion.
        ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer p
                ? p : dead.m_21232_() instanceof ServerPlayer hurtBy ? hurtBy : null;
        if (inv != null) {
            inv.onUnitDeath(dead, killer);
        }
    }

    // --- Scheduling. -------------------------------------------------------

    private static void schedule() {
        // Schedule times and cooldowns live in the overworld saved data and use overworld game
        // time in ticks.
        ServerLevel overworld = server.m_129783_();
        InvasionSavedData data = InvasionSavedData.get(overworld);
        long now = overworld.m_46467_();
        // Once the concurrent cap is reached, no planet or player is considered this pass.
        if (ACTIVE.size() >= config.maxConcurrent) {
            return;
        }

        // Claimed core worlds.
        if (PlanetCore.available()) {
            for (ChampionsCosmosDominion.Dominion d : ChampionsCosmosDominion.all().values()) {
                // Skips unclaimed and contested dominions and bodies that already have a core
                // invasion running.
                if (d.clanId() == null || d.contested() || active(d.bodyId())) {
                    continue;
                }
                Long next = data.next(d.bodyId());
                if (next == null) {
                    // First time seen: schedule a random interval ahead.
                    data.setNext(d.bodyId(), now + interval());
                    continue;
                }
                if (now < next) {
                    continue;
                }
                PlanetCore.CoreTarget core = coreOn(d.bodyId(), d.clanId());
                if (core == null) {
                    // A claim with no core cannot be assaulted; check again later.
                    data.setNext(d.bodyId(), now + config.retryMinutes * 1200L);
                    continue;
                }
                // With skipDuringSiege on, a core that is under siege or breached is retried later
                // instead of assaulted.
                if (config.skipDuringSiege
                        && (core.state().equals("UNDER_SIEGE") || core.state().equals("BREACHED"))) {
                    data.setNext(d.bodyId(), now + config.retryMinutes * 1200L);
                    continue;
                }
                String result = startAtCore(null, core, false);
                // A start result beginning with "OK" sets a fresh random interval; any other
                // result only waits the retry time.
                data.setNext(d.bodyId(), now + (result.startsWith("OK") ? interval() : config.retryMinutes * 1200L));
                // The cap is checked after each start so one pass never goes past maxConcurrent.
                if (ACTIVE.size() >= config.maxConcurrent) {
                    return;
                }
            }
        }

        // Player planets.
        if (!config.ambushEnabled) {
            return;
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_() || p.m_7500_() || inInvasion(p)) {
                continue;
            }
            String body = PlanetPower.bodyOf(p);
            // The player needs both a body from PlanetPower and a dominion body at their position.
            if (body == null || ChampionsCosmosDominion.bodyAt(p.m_9236_().m_46472_().m_135782_().toString(), p.m_20183_()) == null) {
                // Only players standing on a known body.
                continue;
            }
            // No saved cooldown means the player may be ambushed at once.
            Long next = data.ambush(p.m_20148_());
            if (next != null && now < next) {
                continue;
            }
            // The roll passes only below ambushChancePerCheck; with a chance of 0.1, values under
            // 0.1 start an ambush.
            if (p.m_217043_().m_188500_() >= config.ambushChancePerCheck) {
                continue;
            }
            String result = startAmbush(null, p, false);
            if (result.startsWith("OK")) {
                // The cooldown is set only after a successful start, so a failed or cancelled
                // ambush can be tried again on the next pass.
                data.setAmbush(p.m_20148_(), now + config.ambushCooldownMinutes * 1200L);
            }
            if (ACTIVE.size() >= config.maxConcurrent) {
                return;
            }
        }
    }

    private static long interval() {
        int min = config.minIntervalMinutes;
        int max = config.maxIntervalMinutes;
        // Picks whole minutes from min to max inclusive; with 30 and 60, a draw of 45 gives 45 ×
        // 1200 = 54000 ticks.
        return (min + (long) (Math.random() * (max - min + 1))) * 1200L;
    }

    private static boolean active(String body) {
        // Only core invasions block a body; an ambush on the same body does not.
        return ACTIVE.values().stream().anyMatch(i -> i.planet().equals(body) && i.definition().core());
    }

    private static boolean inInvasion(ServerPlayer p) {
        // Core invasions have no target player, so only ambushes can match.
        for (ActiveInvasion i : ACTIVE.values()) {
            if (p.m_20148_().equals(i.targetPlayer)) {
                return true;
            }
        }
        return false;
    }

    // --- Starting. ---------------------------------------------------------

    static PlanetCore.CoreTarget coreOn(String body, UUID clan) {
        for (PlanetCore.CoreTarget c : PlanetCore.cores()) {
            // A null clan accepts a core of any clan.
            if (clan != null && !clan.equals(c.clanId())) {
                continue;
            }
            // Returns the first core, in PlanetCore order, whose position maps to the given body.
            if (!body.equals(PlanetPower.bodyAt(c.dimension(), c.position()))) {
                continue;
            }
            return c;
        }
        return null;
    }

    /** Start an assault on a core; a null definition id picks one. */
    public static String startAtCore(String definitionId, PlanetCore.CoreTarget core, boolean forced) {
        if (server == null) {
            return "NOT_RUNNING";
        }
        if (core == null) {
            return "NO_CORE";
        }
        String body = PlanetPower.bodyAt(core.dimension(), core.position());
        if (body == null) {
            return "NOT_ON_PLANET";
        }
        // forced skips the one-core-invasion-per-body rule and, below, the defender requirement.
        if (!forced && active(body)) {
            return "ALREADY_ACTIVE";
        }
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(
                Registries.f_256858_, new ResourceLocation(core.dimension())));
        if (level == null) {
            return "NO_LEVEL";
        }
        int planetLevel = PlanetPower.level(body);
        CosmosPlanetClimate climate = PlanetPower.climate(body);
        String climateName = climate == null ? null : climate.name();

        List<ServerPlayer> defenders = new ArrayList<>();
        // Defenders are online clan members in the core's level whose body matches the core's
        // body.
        for (UUID m : PlanetCore.members(core.clanId())) {
            ServerPlayer p = server.m_6846_().m_11259_(m);
            if (p != null && p.m_9236_() == level && body.equals(PlanetPower.bodyOf(p))) {
                defenders.add(p);
            }
        }
        if (!forced && config.requireDefenders && defenders.size() < config.minDefenders) {
            return "NO_DEFENDERS";
        }

        // Automatic picks filter by body, climate, planet level, core level and defender count; an
        // explicit id skips those filters but must still be a core definition.
        InvasionDefinition def = definitionId == null
                ? pick(true, body, climateName, planetLevel, core.level(), defenders.size())
                : definition(definitionId);
        if (def == null) {
            return definitionId == null ? "NO_DEFINITION" : "UNKNOWN_DEFINITION";
        }
        if (!def.core()) {
            return "NOT_A_CORE_INVASION";
        }
        ActiveInvasion inv = new ActiveInvasion(nextId(), def, level, body, planetLevel, climateName, core, null);
        return launch(inv);
    }

    /** Start an ambush on a player's planet; a null definition id picks one. */
    public static String startAmbush(String definitionId, ServerPlayer player, boolean forced) {
        if (server == null) {
            return "NOT_RUNNING";
        }
        String body = PlanetPower.bodyOf(player);
        if (body == null) {
            return "NOT_ON_PLANET";
        }
        if (!forced && inInvasion(player)) {
            return "ALREADY_ACTIVE";
        }
        int planetLevel = PlanetPower.level(body);
        CosmosPlanetClimate climate = PlanetPower.climate(body);
        String climateName = climate == null ? null : climate.name();
        // Ambush picks pass core level 0 and a single defender, the targeted player.
        InvasionDefinition def = definitionId == null
                ? pick(false, body, climateName, planetLevel, 0, 1)
                : definition(definitionId);
        if (def == null) {
            return definitionId == null ? "NO_DEFINITION" : "UNKNOWN_DEFINITION";
        }
        if (def.core()) {
            return "NOT_AN_AMBUSH";
        }
        // The invasion runs in the player's current level and holds no core.
        ActiveInvasion inv = new ActiveInvasion(nextId(), def, player.m_284548_(), body, planetLevel, climateName, null, player);
        return launch(inv);
    }

    private static String launch(ActiveInvasion inv) {
        // A cancelled Start event leaves nothing registered and returns "CANCELLED".
        if (MinecraftForge.EVENT_BUS
                .post(new PlanetInvasionEvent.Start(inv.id, inv.def.id(), inv.body, inv.def.target(),
                        inv.planetLevel, inv.clanId))) {
            return "CANCELLED";
        }
        // Registered before begin so any tagged unit joining the world during begin finds its
        // invasion; join would cancel it otherwise.
        ACTIVE.put(inv.id, inv);
        inv.begin();
        runCommands("start", inv, null);
        // The "OK:" prefix is what the scheduler tests, followed by the new id.
        return "OK:" + inv.id;
    }

    private static InvasionDefinition pick(boolean core, String body, String climate,
                                           int level, int coreLevel, int defenders) {
        List<InvasionDefinition> ok = new ArrayList<>();
        double total = 0;
        // Walks the merged definitions, so a runtime definition replaces a file one with the same
        // id in the draw.
        for (InvasionDefinition d : definitions().values()) {
            if (d.core() != core || !d.fits(body, climate, level, coreLevel, defenders)) {
                continue;
            }
            ok.add(d);
            total += d.weight();
        }
        if (ok.isEmpty()) {
            return null;
        }
        // Weighted random choice by each definition's weight.
        double r = Math.random() * total;
        for (InvasionDefinition d : ok) {
            r -= d.weight();
            if (r < 0) {
                return d;
            }
        }
        // Reached only if rounding leaves r at or above zero; the last candidate is returned.
        return ok.get(ok.size() - 1);
    }

    private static String nextId() {
        // With sequence 3 and a millisecond remainder of 123456, the id is "inv3-2n9c" (123456
        // written in base 36).
        return "inv" + (++sequence) + "-" + Long.toString(System.currentTimeMillis() % 1000000L, 36);
    }

    // --- End / queries. ----------------------------------------------------

    static void finished(ActiveInvasion inv) {
        // Removed first, so the invasion is gone from ACTIVE even when no server is left to record
        // the result.
        ACTIVE.remove(inv.id);
        if (server == null) {
            return;
        }
        // A core-less ambush stores an empty clan string.
        InvasionSavedData.get(server.m_129783_()).record(new InvasionSavedData.Result(inv.body,
                inv.def.id(), inv.result(), inv.clanId == null ? "" : inv.clanId.toString(),
                server.m_129783_().m_46467_()));
    }

    public static Map<String, ActiveInvasion> active() {
        // An immutable snapshot; later starts and ends do not change it.
        return Map.copyOf(ACTIVE);
    }

    public static String stop(String id, String result) {
        ActiveInvasion inv = ACTIVE.get(id);
        if (inv == null) {
            return "NOT_FOUND";
        }
        // A null or blank result is stored as "cancelled".
        inv.end(result == null || result.isBlank() ? "cancelled" : result);
        return "OK";
    }

    /** Seconds until the next scheduled invasion on a planet, or -1 if none is timed there. */
    public static long secondsToNext(String body) {
        if (server == null) {
            return -1;
        }
        Long next = InvasionSavedData.get(server.m_129783_()).next(body);
        // Ticks are turned into seconds by 20 and a due time is clamped to 0; 24000 ticks ahead
        // gives 1200.
        return next == null ? -1 : Math.max(0, (next - server.m_129783_().m_46467_()) / 20L);
    }

    /** Reset a planet's schedule to this many seconds from now. */
    public static void setNext(String body, long seconds) {
        if (server != null) {
            // Negative seconds are clamped to 0, which makes the planet due on the next scheduler
            // pass.
            InvasionSavedData.get(server.m_129783_()).setNext(body,
                    server.m_129783_().m_46467_() + Math.max(0, seconds) * 20L);
        }
    }

    /** The recorded invasion results as a JSON array. */
    public static String history() {
        JsonArray out = new JsonArray();
        if (server == null) {
            // Without a running server this is the empty array "[]".
            return out.toString();
        }
        for (InvasionSavedData.Result r : InvasionSavedData.get(server.m_129783_()).history()) {
            JsonObject o = new JsonObject();
            o.addProperty("planet", r.planet());
            o.addProperty("invasion", r.invasion());
            o.addProperty("result", r.result());
            o.addProperty("clan", r.clan());
            o.addProperty("gameTime", r.gameTime());
            out.add(o);
        }
        return out.toString();
    }

    public static MinecraftServer server() {
        return server;
    }

    // --- Commands. ---------------------------------------------------------

    /** Resolve a trigger, feed the event hooks, and run the configured commands. */
    static void runCommands(String trigger, ActiveInvasion inv, BigInteger tp) {
        // Hooks: waves fire no event, any other trigger than start counts as an end.
        PlanetInvasionEvent event = switch (trigger) {
            // These hook events are separate from the Start posted on the Forge bus in launch, and
            // cannot cancel anything.
            case "start" -> new PlanetInvasionEvent.Start(inv.id, inv.def.id(), inv.body,
                    inv.def.target(), inv.planetLevel, inv.clanId);
            case "wave" -> null;
            default -> new PlanetInvasionEvent.End(inv.id, inv.def.id(), inv.body,
                    inv.def.target(), inv.planetLevel, inv.clanId, inv.result(), 0);
        };
        if (event != null) {
            // Each hook runs on its own, so one failing hook is logged by its key and the rest
            // still run.
            for (Map.Entry<String, Consumer<PlanetInvasionEvent>> hook : HOOKS.entrySet()) {
                try {
                    hook.getValue().accept(event);
                } catch (RuntimeException | LinkageError failure) {
                    warn("invasion hook " + hook.getKey() + " failed");
                }
            }
        }

        // COMMANDS is keyed by trigger name; a missing or blank template means no command for that
        // trigger.
        String template = COMMANDS.get(trigger);
        if (template == null || template.isBlank() || server == null) {
            return;
        }
        // Placeholders absent from the template are left untouched; null clan and result become
        // empty text and a null tp becomes "0".
        String command = template
                .replace("{id}", inv.id)
                .replace("{invasion}", inv.def.id())
                .replace("{planet}", inv.body)
                .replace("{level}", Integer.toString(inv.planetLevel))
                .replace("{clan}", inv.clanId == null ? "" : inv.clanId.toString())
                .replace("{tag}", inv.clanTag)
                .replace("{result}", inv.result() == null ? "" : inv.result())
                .replace("{tp}", tp == null ? "0" : tp.toString());
        ServerPlayer target = inv.player();
        command = command.replace("{player}", target == null ? "" : target.m_36316_().getName());
        // A leading slash is dropped so chat-style templates like "/say ..." also work.
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            // Runs the command with the server's own command source; a failing command is logged,
            // not thrown.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), command);
        } catch (RuntimeException failure) {
            warn("invasion command failed: " + command);
        }
    }

    /** Run a per-player command template, such as the TP command. */
    static void runFor(String template, ActiveInvasion inv, ServerPlayer p, BigInteger tp) {
        if (template == null || template.isBlank() || server == null) {
            return;
        }
        // Unlike runCommands this also offers {uuid} but not {clan}, {tag} or {result}.
        String command = template
                .replace("{player}", p.m_36316_().getName())
                .replace("{uuid}", p.m_20149_())
                .replace("{tp}", tp == null ? "0" : tp.toString())
                .replace("{id}", inv.id)
                .replace("{invasion}", inv.def.id())
                .replace("{level}", Integer.toString(inv.planetLevel))
                .replace("{planet}", inv.body);
        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        try {
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), command);
        } catch (RuntimeException failure) {
            warn("invasion tp command failed: " + command);
        }
    }

    /** Resolve a translation key, or pass plain text through. */
    static String plainTitle(String raw) {
        if (raw == null) {
            return "";
        }
        // Text starting with "@" is a translation key; "@dmz.invasion.title" is looked up as
        // "dmz.invasion.title" in the current Language.
        if (!raw.startsWith("@")) {
            return raw;
        }
        String key = raw.substring(1);
        return Language.m_128107_().m_6834_(key);
    }

    static void warn(String message) {
        LogUtils.getLogger().warn("[DMZ invasions] {}", message);
    }

    static boolean isTarget(Player player, ActiveInvasion inv) {
        // Core invasions hold no target player, so this is false for them.
        return player.m_20148_().equals(inv.targetPlayer);
    }
}
