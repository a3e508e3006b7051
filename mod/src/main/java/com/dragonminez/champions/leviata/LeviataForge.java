/*
 * Connects a LeviataEngine to the server lifecycle. On server start it loads the JSON config,
 * caches the trigger and withdrawal heights, and builds the engine with a Port whose callbacks log
 * sessions, send scenes to players, store cooldowns in player data and run the lethal hit. At the
 * end of every server tick it builds Target snapshots for the qualifying players and passes them
 * to the engine with a monotonic time and a wall-clock time. Logout and dimension change
 * disconnect the player's session, and respawn clones keep the cooldown. Server stopping ends all
 * sessions and clears the static engine and server.
 */
package com.dragonminez.champions.leviata;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.SpaceZeroGravity;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
//* Loads config, ticks participant snapshots, and publishes state transitions.
public final class LeviataForge {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Key for the cooldown end inside the persisted player tag. The Port's cooldown callback
     * writes it, and target() reads it back as a wall-clock millisecond value.
     */
    private static final String COOLDOWN = "ChampionsLeviataCooldownUntil";

    /**
     * Set in start and cleared in stop; every event handler checks engine or server for null
     * first, so events outside that window do nothing.
     */
    private static LeviataEngine engine;
    private static MinecraftServer server;
    /**
     * Start at the default heights so withdrawalY() has a value before the server starts; start
     * and reload overwrite both.
     */
    private static double triggerY = LeviataConfig.defaults().triggerY();
    private static double withdrawalY = LeviataConfig.defaults().withdrawalY();
    public static double withdrawalY() {
        return withdrawalY;
    }

    private LeviataForge() {
    }

    /**
     * Monotonic milliseconds for engine timing, unaffected by system clock changes; every engine
     * call also gets System.currentTimeMillis() for wall-clock values such as cooldowns.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * If the check on Player.PERSISTED_NBT_TAG fails, a new CompoundTag is stored under that key
     * first, so callers always get a tag to read and write.
     */
    private static CompoundTag saved(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    @SubscribeEvent
    public static void start(ServerStartedEvent event) {
        server = event.getServer();
        LeviataConfig initial = load();
        triggerY = initial.triggerY();
        withdrawalY = initial.withdrawalY();
        engine = new LeviataEngine(initial, new LeviataEngine.Port() {
            @Override
            public void send(UUID id, LeviataScene scene) {
                // send tolerates a null server and an offline player: it still logs, using the
                // UUID and "?" in place of name and height, but sends the packet only when the
                // player was found.
                ServerPlayer p = server == null ? null
                        : server.m_6846_().m_11259_(id);

                // Sequence 1 is the first scene of a session and is logged as the start; a
                // terminal scene is logged with its reason and elapsed time.
                if (scene.sequence() == 1) {
                    LOG.info("Leviata encounter started: player={} session={} y={}",
                            p == null ? id : p.m_36316_().getName(), scene.session(),
                            p == null ? "?" : String.format(Locale.ROOT, "%.1f",
                                    p.m_20186_()));
                } else if (scene.terminal()) {
                    LOG.info("Leviata encounter ended: player={} session={} reason={}"
                                    + " elapsedMs={}", p == null ? id
                                    : p.m_36316_().getName(), scene.session(),
                            scene.reason(), scene.elapsedMs());
                }

                if (p != null) NetworkHandler.sendToPlayer(new LeviataSceneS2C(scene), p);
            }
            @Override
            public void cooldown(UUID id, long until) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null) saved(p).m_128356_(COOLDOWN, until);
            }
            @Override
            public LeviataEngine.LethalResult lethal(UUID id, UUID session, String dimension,
                                                     String scope) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                // Stale sessions, a changed dimension or a non-global scope return STALE before
                // any damage is attempted.
                if (!validPermit(p, session, dimension, scope))
                    return LeviataEngine.LethalResult.STALE;
                // Exceptions from the damage code become CANCELED so they never reach the engine's
                // tick; every non-DEAD result is logged as a warning.
                try {
                    LeviataEngine.LethalResult result =
                            LeviataLethalDamage.execute(p, session);

                    if (result != LeviataEngine.LethalResult.DEAD)
                        LOG.warn("Leviata terminal hit refused: session={} target={}"
                                + " result={}", session, id, result);
                    return result;
                } catch (RuntimeException failure) {
                    LOG.error("Leviata terminal hit failed safely: session={} target={}",
                            session, id, failure);
                    return LeviataEngine.LethalResult.CANCELED;
                }
            }
        });
    }

    /**
     * Reads config/dragonminez/leviata.json, writing the pretty-printed defaults on first run. Any
     * failure (I/O, bad JSON, a null result, or triggerY at or below -29,936) returns the defaults
     * with the first argument false, which the log reports as disabling Leviata.
     */
    private static LeviataConfig load() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez/leviata.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        try {
            if (!Files.exists(path)) {
                Files.createDirectories(path.getParent());
                // CREATE_NEW throws if the file appears between the exists check and the write;
                // that exception also takes the fallback path.
                Files.writeString(path, gson.toJson(LeviataConfig.defaults()), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            LeviataConfig config = gson.fromJson(Files.readString(path, StandardCharsets.UTF_8), LeviataConfig.class);
            if (config == null) throw new IllegalArgumentException("null config");
            // For example, -30,000 is rejected and -29,935 is accepted.
            if (config.triggerY() <= -29_936.0D) throw new IllegalArgumentException(
                    "triggerY overlaps the Cosmos emergency floor");
            return config;
        } catch (Exception failure) {
            LOG.error("Leviata disabled: invalid config {}", path, failure);
            LeviataConfig c = LeviataConfig.defaults();
            return new LeviataConfig(false, c.triggerY(), c.withdrawalY(), c.watchedMs(),
                    c.omensMs(), c.revealMs(), c.commitLeadMs(), c.strikeMs(),
                    c.aftermathMs(), c.cooldownMs(), c.maxSessionMs(), c.snapshotMs(),
                    c.maxSessions(), c.maxCreaturesPerPlayer(), c.maxCreaturesGlobal());
        }
    }

    public static boolean reload() {
        // Returns false and changes nothing before start, after stop, or when server.m_18695_() is
        // false. Otherwise a fallback config is applied like any other.
        if (server == null || !server.m_18695_() || engine == null) return false;
        LeviataConfig config = load();
        triggerY = config.triggerY();
        withdrawalY = config.withdrawalY();
        engine.configure(config);
        return true;
    }

    /**
     * Every condition must hold: the server is live, the engine owns this session for this player,
     * a fresh Target snapshot is valid, the scope is "global", and the player's current dimension
     * string equals the recorded one. The Port's lethal callback and LeviataLethalDamage both call
     * this, so the hit is rechecked at each stage.
     */
    static boolean validPermit(ServerPlayer p, UUID session, String dimension, String scope) {
        return server != null && server.m_18695_() && engine != null && p != null
                && engine.owns(p.m_20148_(), session) && target(p).valid()
                && "global".equals(scope) && p.m_9236_().m_46472_()
                .m_135782_().toString().equals(dimension);
    }

    private static LeviataEngine.Target target(ServerPlayer p) {
        long epoch = System.currentTimeMillis();
        // The stored cooldown is clamped to [0, now + 86,400,000]. For example, with epoch 1,000
        // and a stored 999,999,999, the snapshot gets 86,401,000.
        long cooldown = Math.max(0L, Math.min(epoch + 86_400_000L, saved(p).m_128454_(COOLDOWN)));
        // True while any other cinematic, combat, finisher, pursuit, travel, duel or fusion-ghost
        // system holds the player; the engine receives it in the Target.
        boolean busy = ChampionsCinematicService.isActive(p)
                || ChampionsCombatService.isFlowActive(p)
                || ChampionsCombatService.isGrabActive(p)
                || FinisherService.active(p)
                || PursuitIntercept.active(p)
                || FusionCinematicService.busy(p)
                || PrestigeCinematicService.busy(p)
                || GalacticCinematicService.busy(p)
                || TravessiaService.busy(p)
                || DuelCinematicService.locked(p.m_20148_())
                || FusionGhostCompat.isGhost(p);

        return new LeviataEngine.Target(p.m_20148_(),
                p.m_9236_().m_46472_().m_135782_().toString(),
                ChampionsCosmosConfig.get().spaceDimension,
                ChampionsInstanceService.isInstanced(p) ? "instance" : "global",
                SpaceZeroGravity.inSpace(p.m_9236_()), p.m_20186_(),
                p.m_6084_() && !p.m_21224_(),
                p.m_5833_(), p.m_7500_(), busy, cooldown);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END || engine == null || server == null) return;
        ResourceLocation space = ResourceLocation.m_135820_(
                ChampionsCosmosConfig.get().spaceDimension);
        List<LeviataEngine.Target> targets = new ArrayList<>();

        // && binds tighter than ||. Players with an active session are always included, wherever
        // they are, so the engine keeps seeing them. Others are included only at or below triggerY
        // in the configured space dimension.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (engine.active(p.m_20148_()) || p.m_20186_() <= triggerY
                    && p.m_9236_().m_46472_().m_135782_().equals(space))
                targets.add(target(p));
        // Skips the engine entirely when nobody qualifies and no session is running.
        if (targets.isEmpty() && engine.activeCount() == 0) return;
        engine.tick(targets, now(), System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ends the session of a player who leaves, using the same pair of clocks as the tick.
        if (engine != null && event.getEntity() instanceof ServerPlayer p)
            engine.disconnect(p.m_20148_(), now(), System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change ends the session as well, so a session never follows a player into
        // another dimension.
        if (engine != null && event.getEntity() instanceof ServerPlayer p)
            engine.disconnect(p.m_20148_(), now(), System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        // Copies the cooldown from the old player to its clone unless
        // event.getEntity().m_9236_().m_5776_() holds, so respawning does not reset it.
        if (!event.getEntity().m_9236_().m_5776_()) saved(event.getEntity()).m_128356_(COOLDOWN, saved(event.getOriginal()).m_128454_(COOLDOWN));
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Ends every session with reason "server_stopping" before the statics are cleared.
        if (engine != null) engine.stopAll(now(), System.currentTimeMillis(), "server_stopping");
        engine = null;
        server = null;
    }
}
