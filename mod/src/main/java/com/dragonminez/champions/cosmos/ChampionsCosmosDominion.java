/*
 * Projects the clan cores reported by the championscore integration onto cosmos planets. Every
 * REFRESH_TICKS server ticks, or at once when marked dirty, refresh lists the cores, maps each one
 * to a body through an index of eligible cell footprints, and swaps in a new immutable map of
 * Dominion records. Differences between two snapshots resend the planet to clients and drive
 * announcements and clan notices, but the first snapshot after reset produces no messages. Once
 * registerResolver succeeds, Core calls back into territory and mining, which use the same
 * footprint lookup and the key prefix dragonminez:cosmos/. Protection, stabilization and
 * destruction query shields live rather than reading the snapshot, and all mutable state is static
 * and cleared by reset on server start and stop.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns ChampionsCore dominion cores into planet ownership.
 *
 * A planet whose cores all belong to one clan is owned by that clan; cores of
 * several clans make it contested. A live shielded core stabilizes the planet
 * against destruction.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCosmosDominion {

    static final String RESOLVER_ID = "dragonminez:cosmos_planets";
    private static final String CORE_MOD = "championscore";
    /** Horizontal margin added around a planet's cell radius. */
    private static final int FOOTPRINT_MARGIN = 64;
    /**
     * Refresh interval in server ticks, tested as tick count modulo this value; at the normal 20
     * ticks per second a clean projection is rebuilt about once a second.
     */
    private static final int REFRESH_TICKS = 20;
    /** Ticks before the footprint index is rebuilt without being asked. */
    private static final int INDEX_TICKS = 200;
    /**
     * Age in ticks after which index() empties CELL_CACHE, so every cell's eligibility is
     * recomputed even when its position and radius have not changed; 6000 ticks is five minutes at
     * 20 ticks per second.
     */
    private static final int RESOLVE_TICKS = 6000;

    /** Territory answer given to Core: key, label and an optional placement denial. */
    public record TerritoryAnswer(String key, Component label, Component denial) {
    }

    /** The live claim over one body. */
    public record Dominion(String bodyId, UUID clanId, String tag, String name,
                           boolean shield, boolean contested) {

        /**
         * Example: tag "ABC" and name "Stars" give "[ABC] Stars".
         */
        public String label() {
            return "[" + tag + "] " + name;
        }
    }

    /** Lightweight read-only projection for the planet readout. */
    public record View(CosmosDominionRelation relation, String tag, String name, boolean shield) {

        /**
         * Returned for bodies that are not eligible; its empty strings and false shield carry no
         * clan data.
         */
        public static final View NONE = new View(CosmosDominionRelation.NONE, "", "", false);
    }

    /**
     * Chart area of one body: a cell centred on x and z whose radius already includes
     * FOOTPRINT_MARGIN.
     */
    private record Footprint(String bodyId, String dimension, int x, int z, int radius) {
        boolean contains(String otherDimension, double px, double pz) {
            // The dimension must match exactly before the cell geometry is tested, so equal
            // coordinates in another dimension never match.
            return dimension.equals(otherDimension)
                    && CosmosSurfaceTravel.containsCell(px, pz, x, z, radius);
        }
    }

    /**
     * Replaced as a whole with an immutable copy in refresh and never changed in place; because
     * the field is volatile, a reader on another thread sees either the old map or the new one
     * complete.
     */
    private static volatile Map<String, Dominion> dominions = Map.of();
    /**
     * Last built footprint list; footprintTick holds the server tick of that build, and
     * Long.MIN_VALUE means none has been built since reset.
     */
    private static List<Footprint> footprints = List.of();
    private static long footprintTick = Long.MIN_VALUE;

    /**
     * Remembers the cell geometry a footprint was computed from, with a null footprint for a body
     * that was not eligible; any change in x, z or radius forces a new computation.
     */
    private record CachedCell(int x, int z, int radius, Footprint footprint) {
    }

    private static final Map<String, CachedCell> CELL_CACHE = new HashMap<>();
    private static long cellCacheTick = Long.MIN_VALUE;
    /**
     * Set by reset, by onDestroyed and by the Core change listener; the next END tick then
     * refreshes without waiting for the REFRESH_TICKS boundary.
     */
    private static boolean dirty = true;
    /**
     * False until the first completed refresh after reset, so that snapshot resends bodies but
     * calls no transition and sends no messages.
     */
    private static boolean primed;
    private static boolean resolverRegistered;
    /**
     * Body ids whose loss onDestroyed has already reported; emptied at the end of every completed
     * refresh.
     */
    private static final Set<String> SUPPRESSED_LOSS = new HashSet<>();
    /**
     * Last body each player was greeted for, keyed by the player's id; an entry is removed when
     * the player leaves eligible territory or logs out.
     */
    private static final Map<UUID, String> GREETED = new HashMap<>();

    private ChampionsCosmosDominion() {
    }

    public static boolean available() {
        ChampionsCosmosConfig.Values config = ChampionsCosmosConfig.get();
        // Needs both config switches and a loaded championscore mod; the ModList null check covers
        // calls made before mod loading has finished.
        return config.enabled && config.planetDominionEnabled
                && ModList.get() != null && ModList.get().isLoaded(CORE_MOD);
    }

    public static boolean eligible(CosmosBodyDefinition body) {
        // Also calls available(), so every body becomes ineligible when the integration is off,
        // which makes protects() defer to the Core integration and view() return View.NONE.
        return body != null && available()
                // Only landable shared-cell worlds without story protection can be claimed.
                && body.landable() && body.kind().landable()
                && body.surfaceMode() == CosmosSurfaceMode.SHARED_CELL
                && body.scopeKey().isEmpty()
                && !body.protectedByStory()
                && !ChampionsCosmosRegistry.isFixed(body.id())
                && ChampionsCosmosService.effectivePolicyForMining(body)
                != CosmosDestructionPolicy.INSTANCE_TEMPORARY;
    }

    /**
     * True when the body is protected. Eligible planets are protected by a live
     * shield; every other body defers to the Core integration.
     */
    public static boolean protects(ServerPlayer player, CosmosBodyDefinition body) {
        // On this branch only the shield decides; the player argument is not consulted, so members
        // of the owning clan get the same answer as anyone else.
        if (eligible(body)) {
            return shieldLive(body);
        }
        return ChampionsCosmosCoreIntegration.protectsBody(player, body);
    }

    /** Live core query; a failed lookup counts as shielded. */
    public static boolean shieldLive(CosmosBodyDefinition body) {
        // A body without a recorded cell has no footprint and counts as unshielded, unlike a
        // failed query.
        Footprint footprint = footprint(body);
        if (footprint == null) {
            return false;
        }
        try {
            // The query uses the widened radius, so a shielded core up to FOOTPRINT_MARGIN blocks
            // beyond the cell radius still counts.
            return ChampionsCosmosDominionCore.anyShieldInside(
                    footprint.dimension(), footprint.x(), footprint.z(), footprint.radius());
        } catch (RuntimeException | LinkageError failure) {
            return true;
        }
    }

    public static boolean publicMode() {
        return ChampionsCosmosConfig.get().dominionPublic;
    }

    /** The shield's presentation only; protection never looks at this flag. */
    public static boolean shieldShown(ServerPlayer viewer, CosmosBodyDefinition body) {
        if (!eligible(body)) {
            return false;
        }
        // A contested dominion carries the OR of all its cores' shields; its clan id is null, so
        // in private mode no viewer sees that shield.
        Dominion dominion = dominions.get(body.id());
        return dominion != null && dominion.shield()
                && (publicMode() || ownedBy(viewer, dominion));
    }

    public static boolean ownedBy(ServerPlayer player, Dominion dominion) {
        // Contested dominions carry no clan id, so no player owns them.
        if (player == null || dominion == null || dominion.clanId() == null) {
            return false;
        }
        try {
            // A failed clan lookup counts as not owning.
            return dominion.clanId().equals(ChampionsCosmosDominionCore.clanOf(player.m_20148_()));
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static Dominion dominion(String bodyId) {
        // Reads the last snapshot, which can lag Core changes by up to REFRESH_TICKS ticks when
        // nothing marked the projection dirty.
        return bodyId == null ? null : dominions.get(bodyId);
    }

    public static Map<String, Dominion> all() {
        // Hands out the immutable snapshot itself; a later refresh replaces the field rather than
        // changing this map.
        return dominions;
    }

    public static View view(ServerPlayer viewer, CosmosBodyDefinition body) {
        if (!eligible(body)) {
            return View.NONE;
        }
        Dominion dominion = dominions.get(body.id());
        // In private mode only the owning clan sees details; any other viewer gets HIDDEN, whether
        // the body is free, contested or held by another clan.
        if (!publicMode()) {
            return ownedBy(viewer, dominion)
                    ? new View(CosmosDominionRelation.OWN, dominion.tag(),
                    dominion.name(), dominion.shield())
                    : new View(CosmosDominionRelation.HIDDEN, "", "", false);
        }
        // From here on the mode is public.
        if (dominion == null) {
            return new View(CosmosDominionRelation.FREE, "", "", false);
        }
        if (dominion.contested()) {
            // Contested bodies keep tag and name hidden but still report the combined shield.
            return new View(CosmosDominionRelation.CONTESTED, "", "", dominion.shield());
        }
        UUID viewerClan = null;
        // A null viewer or a failed lookup leaves viewerClan null, and the equality test below
        // then yields RIVAL.
        try {
            viewerClan = viewer == null ? null
                    : ChampionsCosmosDominionCore.clanOf(viewer.m_20148_());
        } catch (RuntimeException | LinkageError ignored) {
        }
        CosmosDominionRelation relation = dominion.clanId().equals(viewerClan)
                ? CosmosDominionRelation.OWN : CosmosDominionRelation.RIVAL;
        return new View(relation, dominion.tag(), dominion.name(), dominion.shield());
    }

    /** Body containing a position, decided by the shared chart footprint. */
    public static CosmosBodyDefinition bodyAt(String dimension, BlockPos position) {
        // The block centre (+0.5) is tested, and fresh=true rebuilds the index unless it was
        // already built this tick, so a newly recorded cell is found at once.
        String id = bodyIdAt(dimension, position.m_123341_() + 0.5,
                position.m_123343_() + 0.5, true);
        return id == null ? null : ChampionsCosmosService.definition(id);
    }

    /** Translated planet name, styled aqua. */
    public static Component label(CosmosBodyDefinition body) {
        // A blank translation key falls back to the literal generated planet name.
        MutableComponent name = body.translationKey().isBlank()
                ? Component.m_237113_(CosmosPlanetNames.of(body))
                : Component.m_237115_(body.translationKey());
        return name.m_130940_(ChatFormatting.AQUA);
    }

    // ── consequences ────────────────────────────────────────────────────────

    /** The planet is stabilized while a shielded core stands. */
    static boolean shouldStabilize(CosmosBodyDefinition body) {
        // Needs the config flag, eligibility and a live shield; because shieldLive treats a failed
        // query as shielded, a Core failure also stabilizes.
        return ChampionsCosmosConfig.get().dominionShieldStabilizes
                && eligible(body) && shieldLive(body);
    }

    /**
     * Removes the cores that stood on a destroyed planet; the players are then
     * told what fell.
     */
    static void onDestroyed(MinecraftServer server, UUID initiator, CosmosBodyDefinition body) {
        if (server == null || !eligible(body)) {
            return;
        }
        // Cores are matched against this body's own footprint rather than the shared index, so an
        // index that is up to INDEX_TICKS old cannot miss one.
        Footprint footprint = footprint(body);
        if (footprint == null) {
            return;
        }
        List<ChampionsCosmosDominionCore.CoreView> lost = new ArrayList<>();
        // If listing the cores fails, the method returns before any core is removed, before
        // SUPPRESSED_LOSS or dirty change, and before anyone is told.
        try {
            for (ChampionsCosmosDominionCore.CoreView core : ChampionsCosmosDominionCore.cores()) {
                if (inside(footprint, core)) {
                    lost.add(core);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // Logged only; players are not told about the failure.
            LogUtils.getLogger().error(
                    "[COSMOS] dominion lookup failed while destroying {}", body.id(), failure);
            return;
        }
        if (lost.isEmpty()) {
            return;
        }
        // Marks the loss as already reported, and dirty forces the next tick's refresh, whose
        // transition then skips the "dominion lost" notice for this body.
        SUPPRESSED_LOSS.add(body.id());
        dirty = true;
        // A null initiator or one who is not online is shown as "?".
        ServerPlayer destroyer = initiator == null ? null
                : server.m_6846_().m_11259_(initiator);
        String destroyerName = destroyer == null ? "?" : destroyer.m_36316_().getName();
        String planet = CosmosPlanetNames.of(body);
        Set<UUID> notifiedClans = new LinkedHashSet<>();
        for (ChampionsCosmosDominionCore.CoreView core : lost) {
            String result;
            try {
                // Exceptions are turned into their simple class name so they are logged like any
                // other non-SUCCESS result and the loop goes on to the remaining cores.
                result = ChampionsCosmosDominionCore.removeWithWorld(
                        initiator, core.id(), "planet_destroyed");
            } catch (RuntimeException | LinkageError failure) {
                result = failure.getClass().getSimpleName();
            }
            if (!"SUCCESS".equals(result)) {
                LogUtils.getLogger().error(
                        "[COSMOS] could not remove core {} of destroyed planet {}: {}",
                        core.id(), body.id(), result);
            }
            // Each clan is announced and notified once, whether or not its removal succeeded; for
            // example, three lost cores of clan A and one of clan B give two announcements and two
            // clan notices.
            if (!notifiedClans.add(core.clanId())) {
                continue;
            }
            announce(server, Component.m_237110_("dragonminez.cosmos.dominion.announce_destroyed",
                    Component.m_237113_(destroyerName).m_130940_(ChatFormatting.WHITE),
                    label(body), clanLabel(core.tag(), core.name()))
                    .m_130940_(ChatFormatting.RED));
            // The body string is the key followed by the planet and then the destroyer, separated
            // by '|', matching {0} and {1} in the destroyed texts.
            noticeClan(server, core.clanId(), "dominion_destroyed:" + body.id(),
                    "danger", "@dmz.dominion.destroyed.title",
                    "@dmz.dominion.destroyed.body|" + planet + "|" + destroyerName, 9);
        }
    }

    /** Reports the explosion that was stopped by a shield. */
    static void onStabilized(MinecraftServer server, CosmosBodyDefinition body, UUID initiator) {
        if (server == null || body == null) {
            return;
        }
        Dominion dominion = dominions.get(body.id());
        // With no dominion, or a contested one, the owner is shown as "?".
        String owner = dominion == null || dominion.contested()
                ? "?" : dominion.label();
        ServerPlayer attacker = initiator == null ? null
                : server.m_6846_().m_11259_(initiator);
        if (attacker != null) {
            // Shown to the attacker on the action bar; private mode names only the planet, not its
            // owner.
            attacker.m_5661_((publicMode()
                            ? Component.m_237110_("dragonminez.cosmos.dominion.stabilized",
                            Component.m_237113_(owner), label(body))
                            : Component.m_237110_(
                            "dragonminez.cosmos.dominion.stabilized_hidden", label(body)))
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        // Contested dominions have no clan id, so no clan is told about the save.
        if (dominion != null && dominion.clanId() != null) {
            noticeClan(server, dominion.clanId(), "dominion_saved:" + body.id(),
                    "success", "@dmz.dominion.saved.title",
                    "@dmz.dominion.saved.body|" + CosmosPlanetNames.of(body), 7);
        }
    }

    /**
     * Tells the player whose territory they entered, once per body until they
     * leave it.
     */
    static void greet(ServerPlayer player, CosmosBodyDefinition body) {
        if (player == null) {
            return;
        }
        // Leaving eligible territory clears the entry, so coming back later greets the player
        // again.
        if (body == null || !eligible(body)) {
            GREETED.remove(player.m_20148_());
            return;
        }
        // put returns the previous body id; greeting stops only when it equals the current one.
        // Walking from body A to body B returns A, so B is greeted.
        if (body.id().equals(GREETED.put(player.m_20148_(), body.id()))) {
            return;
        }
        View view = view(player, body);
        // In private mode a non-owner learns only whether the body is free or claimed; a contested
        // body has a dominion entry and is reported as claimed.
        if (view.relation() == CosmosDominionRelation.HIDDEN) {
            Dominion dominion = dominions.get(body.id());
            player.m_5661_(dominion == null
                            ? Component.m_237110_("dragonminez.cosmos.dominion.enter_free", label(body))
                            .m_130940_(ChatFormatting.GRAY)
                            : Component.m_237110_("dragonminez.cosmos.dominion.enter_claimed", label(body))
                            .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        Component line = switch (view.relation()) {
            case OWN -> Component.m_237110_("dragonminez.cosmos.dominion.enter_own", label(body))
                    .m_130940_(ChatFormatting.GREEN);
            case RIVAL -> Component.m_237110_("dragonminez.cosmos.dominion.enter_rival",
                            clanLabel(view.tag(), view.name()), label(body))
                    .m_130940_(ChatFormatting.GOLD);
            case CONTESTED -> Component.m_237110_("dragonminez.cosmos.dominion.enter_contested",
                    label(body)).m_130940_(ChatFormatting.YELLOW);
            case FREE -> Component.m_237110_("dragonminez.cosmos.dominion.enter_free", label(body))
                    .m_130940_(ChatFormatting.GRAY);
            // NONE cannot occur after the eligibility check and HIDDEN returned earlier, so
            // nothing is sent for them.
            default -> null;
        };
        if (line != null) {
            player.m_5661_(line, true);
        }
    }

    /**
     * Drops the stored greeting so the next greet call for this player sends a message again.
     */
    static void forgetGreeting(ServerPlayer player) {
        if (player != null) {
            GREETED.remove(player.m_20148_());
        }
    }

    // ── integration ─────────────────────────────────────────────────────────

    /** Registers the resolver when the integration is actually alive. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Reset comes first so state from an earlier server in the same process does not leak into
        // this one.
        reset();
        registerResolver();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only a registered resolver is removed from Core.
        if (resolverRegistered) {
            try {
                ChampionsCosmosDominionCore.unregister();
            } catch (RuntimeException | LinkageError ignored) {
                // Shutdown cleanup must not mask the server's real exit path.
            }
        }
        // Clears resolverRegistered too, so the next server start registers again.
        reset();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Keeps GREETED from holding players who are no longer online.
        GREETED.remove(event.getEntity().m_20148_());
    }

    /**
     * Refreshes the dominion projection every REFRESH_TICKS ticks, or at once
     * when it was marked dirty.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        if (!available()) {
            // When the integration is switched off, the snapshot is emptied and each formerly
            // claimed body is resent so clients drop its dominion display; the isEmpty check makes
            // this happen once per switch-off.
            if (!dominions.isEmpty()) {
                Set<String> previous = Set.copyOf(dominions.keySet());
                dominions = Map.of();
                previous.forEach(ChampionsCosmosService::resendBody);
            }
            return;
        }
        // Retried on each tick until Core reports that it is running.
        if (!resolverRegistered) {
            registerResolver();
        }
        // Example: with dirty false, tick 41 returns here and tick 40 refreshes.
        if (!dirty && server.m_129921_() % REFRESH_TICKS != 0) {
            return;
        }
        // Cleared before refreshing; if the core listing then fails, the projection waits for the
        // next REFRESH_TICKS boundary.
        dirty = false;
        refresh(server);
    }

    private static void registerResolver() {
        if (resolverRegistered || !available()) {
            return;
        }
        try {
            // If Core is not running, nothing is marked registered, so later ticks try again.
            if (!ChampionsCosmosDominionCore.running()) {
                return;
            }
            ChampionsCosmosDominionCore.register(ChampionsCosmosDominion::territory);
            ChampionsCosmosDominionCore.registerMining(ChampionsCosmosDominion::mining);
            // Core changes mark the projection for an immediate refresh.
            ChampionsCosmosDominionCore.listen(() -> dirty = true);
            // Set only after all three calls succeed; a failure part way leaves it false, so the
            // next attempt registers from the start.
            resolverRegistered = true;
        } catch (RuntimeException | LinkageError failure) {
            // An absent or incompatible Core leaves planet dominion disabled.
            LogUtils.getLogger().warn(
                    "[COSMOS] planet dominion unavailable: {}", failure.toString());
        }
    }

    private static void reset() {
        dominions = Map.of();
        footprints = List.of();
        footprintTick = Long.MIN_VALUE;
        CELL_CACHE.clear();
        cellCacheTick = Long.MIN_VALUE;
        dirty = true;
        primed = false;
        resolverRegistered = false;
        SUPPRESSED_LOSS.clear();
        GREETED.clear();
    }

    /** Mining details of the body a territory key names. */
    record MiningAnswer(String name, String themeKey, int richness,
                        java.util.List<CosmosPlanetMining.Jazida> jazidas) {
    }

    /**
     * Accepts only keys built by territory(): stripping the prefix from
     * "dragonminez:cosmos/dragonminez:procedural/x" leaves the body id "dragonminez:procedural/x".
     */
    private static MiningAnswer mining(String territoryKey) {
        String prefix = "dragonminez:cosmos/";
        if (territoryKey == null || !territoryKey.startsWith(prefix)) {
            return null;
        }
        CosmosBodyDefinition body =
                ChampionsCosmosService.definition(territoryKey.substring(prefix.length()));
        if (body == null || !body.landable()) {
            return null;
        }
        PlanetVisualDefinition visual = ChampionsCosmosService.visualDefinition(body.id(), null);
        // Without a visual definition, the body id's hashCode is the seed.
        long seed = visual == null ? body.id().hashCode() : visual.visualSeed();
        // A cell with recorded terrain overrides the climate guessed from the visuals.
        CosmosPlanetClimate clima = CosmosPlanetClimate.choose(body.surfaceProfile(), visual, seed);
        MinecraftServer srv = ChampionsCosmosService.server();
        ChampionsCosmosSavedData.CellRecord cell = srv == null ? null
                : ChampionsCosmosSavedData.get(srv.m_129783_()).cell(body.id());
        // Only a recorded cell with terrain version 7 or later supplies its own profile and seed;
        // otherwise the values chosen above stay.
        if (cell != null && cell.terrainVersion() >= 7) {
            clima = CosmosPlanetClimate.parse(cell.profile(), cell.seed());
            seed = cell.seed();
        }
        int richness = ChampionsCosmosService.richness(body.id());
        return new MiningAnswer(CosmosPlanetNames.of(body),
                CosmosPlanetMining.themeKey(clima), richness,
                CosmosPlanetMining.jazidas(seed, clima, richness));
    }

    private static TerritoryAnswer territory(String dimension, BlockPos position) {
        if (!available() || dimension == null || position == null) {
            return null;
        }
        // Uses the freshly built index through bodyAt, so a cell recorded this tick already
        // answers.
        CosmosBodyDefinition body = bodyAt(dimension, position);
        if (body == null) {
            return null;
        }
        Component label = label(body);
        // Collapsing or destroyed bodies refuse placement.
        CosmosBodyState state = ChampionsCosmosService.state(body.id());
        // Destructive or destroyed states deny placement first; the mirror check only runs when no
        // denial has been set yet.
        Component denial = state != null && (state.destructive()
                || state == CosmosBodyState.DESTROYED)
                ? Component.m_237110_("dragonminez.cosmos.dominion.place_collapsing", label)
                : null;
        if (denial == null && onPicture(body, position)) {
            // Placement on the mirrored seam picture is refused.
            denial = Component.m_237110_(
                    "dragonminez.cosmos.dominion.place_mirror", label);
        }
        // Positions outside every footprint return null above, so Core gets an answer only inside
        // an eligible body.
        return new TerritoryAnswer("dragonminez:cosmos/" + body.id(), label, denial);
    }

    /**
     * A position of a periodic cell outside the built area is only a mirror of
     * the real terrain.
     */
    private static boolean onPicture(CosmosBodyDefinition body, BlockPos position) {
        MinecraftServer server = ChampionsCosmosService.server();
        if (server == null) {
            return false;
        }
        ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(server.m_129783_())
                .cell(body.id());
        // No server, no recorded cell, a non-periodic cell or terrain version below 5 all count as
        // real terrain.
        if (cell == null || !cell.periodic() || cell.terrainVersion() < 5) {
            return false;
        }
        // The mirror cell uses the recorded centre, a period derived from the cell radius, and the
        // build radius; the position is made relative to the centre before the test.
        var mirror = new CosmosSeamMirror.Cell(
                cell.x(), cell.z(),
                CosmosPlanetTerrain.period(cell.radius()),
                cell.buildRadius());
        return !mirror.inside(position.m_123341_() - cell.x(), position.m_123343_() - cell.z());
    }

    // ── state refresh ───────────────────────────────────────────────────────

    private static void refresh(MinecraftServer server) {
        List<ChampionsCosmosDominionCore.CoreView> cores;
        try {
            // On failure the last projection, primed and SUPPRESSED_LOSS all stay as they were.
            cores = ChampionsCosmosDominionCore.cores();
        } catch (RuntimeException | LinkageError failure) {
            // Keep the last complete dominion projection.
            return;
        }
        Map<String, List<ChampionsCosmosDominionCore.CoreView>> byBody = new LinkedHashMap<>();
        for (ChampionsCosmosDominionCore.CoreView core : cores) {
            // Uses the index without forcing a rebuild, so a core in a newly recorded cell may
            // stay unassigned for up to INDEX_TICKS ticks; cores outside every footprint are
            // ignored.
            String body = bodyIdAt(core.dimension(),
                    core.position().m_123341_() + 0.5, core.position().m_123343_() + 0.5, false);
            if (body != null) {
                byBody.computeIfAbsent(body, ignored -> new ArrayList<>()).add(core);
            }
        }
        Map<String, Dominion> next = new LinkedHashMap<>();
        // Each list holds at least one core because it is only created when a core is added, which
        // dominionOf relies on.
        byBody.forEach((body, list) -> next.put(body, dominionOf(body, list)));
        Map<String, Dominion> previous = dominions;
        dominions = Map.copyOf(next);

        // The union of old and new keys covers dominions that appear, change or vanish; records
        // compare by value, so an unchanged dominion is skipped.
        Set<String> changed = new LinkedHashSet<>(previous.keySet());
        changed.addAll(next.keySet());
        for (String body : changed) {
            Dominion before = previous.get(body);
            Dominion after = next.get(body);
            if (Objects.equals(before, after)) {
                continue;
            }
            // Public mode resends to everyone; private mode resends only to the members of the old
            // and new clans, and a contested side adds no recipients.
            if (publicMode()) {
                ChampionsCosmosService.resendBody(body);
            } else {
                Set<UUID> recipients = new HashSet<>();
                if (before != null && before.clanId() != null) {
                    recipients.addAll(members(before.clanId()));
                }
                if (after != null && after.clanId() != null) {
                    recipients.addAll(members(after.clanId()));
                }
                if (!recipients.isEmpty()) {
                    ChampionsCosmosService.resendBody(body, recipients);
                }
            }
            // The first refresh after reset only establishes the baseline.
            if (primed) {
                transition(server, body, before, after);
            }
        }
        primed = true;
        // The suppression marks are used up by this diff and would otherwise hide a later,
        // unrelated loss.
        SUPPRESSED_LOSS.clear();
    }

    private static Dominion dominionOf(String body, List<ChampionsCosmosDominionCore.CoreView> cores) {
        // Distinct clans in encounter order. Example: cores of clans A, A and B give two clans, so
        // the body is contested, with shield true if any of the three shields.
        Set<UUID> clans = new LinkedHashSet<>();
        boolean shield = false;
        for (ChampionsCosmosDominionCore.CoreView core : cores) {
            clans.add(core.clanId());
            shield |= core.shields();
        }
        if (clans.size() > 1) {
            return new Dominion(body, null, "", "", shield, true);
        }
        // With a single clan, tag and name come from the first core of the list.
        ChampionsCosmosDominionCore.CoreView owner = cores.get(0);
        return new Dominion(body, owner.clanId(), owner.tag(), owner.name(), shield, false);
    }

    /** Differences between the last two real snapshots; the first one is silent. */
    private static void transition(MinecraftServer server, String bodyId,
                                  Dominion before, Dominion after) {
        // Bodies without a definition change silently.
        CosmosBodyDefinition body = ChampionsCosmosService.definition(bodyId);
        if (body == null) {
            return;
        }
        String planet = CosmosPlanetNames.of(body);
        UUID oldOwner = before == null ? null : before.clanId();
        UUID newOwner = after == null ? null : after.clanId();
        // Contested dominions have a null clan, so A becoming contested reports A's loss with no
        // claim, and contested becoming A reports only the claim.
        if (!Objects.equals(oldOwner, newOwner)) {
            // A loss already reported by onDestroyed is not reported again.
            if (oldOwner != null && !SUPPRESSED_LOSS.contains(bodyId)) {
                if (publicMode()) {
                    announce(server, Component.m_237110_("dragonminez.cosmos.dominion.announce_lost",
                            clanLabel(before.tag(), before.name()), label(body))
                            .m_130940_(ChatFormatting.GRAY));
                }
                noticeClan(server, oldOwner, "dominion_lost:" + bodyId, "warning",
                        "@dmz.dominion.lost.title", "@dmz.dominion.lost.body|" + planet, 7);
            }
            if (newOwner != null) {
                if (publicMode()) {
                    announce(server, Component.m_237110_("dragonminez.cosmos.dominion.announce_claimed",
                            clanLabel(after.tag(), after.name()), label(body))
                            .m_130940_(ChatFormatting.GOLD));
                }
                noticeClan(server, newOwner, "dominion_claimed:" + bodyId, "success",
                        "@dmz.dominion.claimed.title", "@dmz.dominion.claimed.body|" + planet, 8);
                shareDiscovery(server, newOwner, body);
            }
            return;
        }
        // An equal non-null owner means before is also non-null here.
        if (newOwner != null && before.shield() != after.shield()) {
            if (after.shield()) {
                noticeClan(server, newOwner, "dominion_shield:" + bodyId, "info",
                        "@dmz.dominion.shield_up.title", "@dmz.dominion.shield_up.body|" + planet, 6);
            } else {
                noticeClan(server, newOwner, "dominion_shield:" + bodyId, "warning",
                        "@dmz.dominion.shield_down.title", "@dmz.dominion.shield_down.body|" + planet, 9);
            }
        }
    }

    /** Records the body as discovered by the clan and resyncs its online members. */
    private static void shareDiscovery(MinecraftServer server, UUID clan, CosmosBodyDefinition body) {
        ChampionsCosmosSavedData data = ChampionsCosmosSavedData.get(server.m_129783_());
        // Stops when discoverClan returns false, so the definition is retained and members are
        // synced only after a true result.
        if (!data.discoverClan(clan.toString(), body.id())) {
            return;
        }
        if (body.id().startsWith("dragonminez:procedural/")) {
            // Procedural definitions are retained along with the discovery.
            data.retainDefinition(body);
        }
        // Offline members are skipped; online ones get their destination list resent.
        for (UUID member : members(clan)) {
            ServerPlayer player = server.m_6846_().m_11259_(member);
            if (player != null) {
                SpacePodDestinationRegistry.syncToPlayer(player);
            }
        }
    }

    // ── indexes ─────────────────────────────────────────────────────────────

    private static Footprint footprint(CosmosBodyDefinition body) {
        MinecraftServer server = ChampionsCosmosService.server();
        if (server == null || body == null) {
            return null;
        }
        ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosSavedData.get(server.m_129783_())
                .cell(body.id());
        // Example: a cell radius of 300 gives a footprint radius of 364.
        return cell == null ? null
                : new Footprint(body.id(), body.dimension(), cell.x(), cell.z(),
                cell.radius() + FOOTPRINT_MARGIN);
    }

    private static boolean inside(Footprint footprint, ChampionsCosmosDominionCore.CoreView core) {
        // The core's block centre is tested, as in bodyIdAt.
        return footprint.contains(core.dimension(),
                core.position().m_123341_() + 0.5, core.position().m_123343_() + 0.5);
    }

    private static String bodyIdAt(String dimension, double x, double z, boolean fresh) {
        if (dimension == null) {
            return null;
        }
        // The first containing footprint wins, in the order of the cell snapshot.
        for (Footprint footprint : index(fresh)) {
            if (footprint.contains(dimension, x, z)) {
                return footprint.bodyId();
            }
        }
        return null;
    }

    /**
     * Footprints of the eligible cells, rebuilt at most once per tick, when a
     * fresh one is asked for or after INDEX_TICKS ticks.
     */
    private static List<Footprint> index(boolean fresh) {
        MinecraftServer server = ChampionsCosmosService.server();
        if (server == null) {
            return List.of();
        }
        long tick = server.m_129921_();
        // Reuses the list when it was built this tick, or, for non-fresh calls, when it is under
        // INDEX_TICKS old. Example: at tick 1000 with a build at 900, a non-fresh call reuses it,
        // while a fresh call rebuilds.
        if (footprintTick == tick || !fresh
                && footprintTick != Long.MIN_VALUE && tick - footprintTick < INDEX_TICKS) {
            return footprints;
        }
        // The cache is emptied on first use and every RESOLVE_TICKS ticks after that.
        if (cellCacheTick == Long.MIN_VALUE || tick - cellCacheTick >= RESOLVE_TICKS) {
            CELL_CACHE.clear();
            cellCacheTick = tick;
        }
        Map<String, ChampionsCosmosSavedData.CellRecord> cells =
                ChampionsCosmosSavedData.get(server.m_129783_()).cellSnapshot();
        // Drops cached entries for cells no longer recorded.
        CELL_CACHE.keySet().retainAll(cells.keySet());
        List<Footprint> result = new ArrayList<>();
        for (Map.Entry<String, ChampionsCosmosSavedData.CellRecord> entry : cells.entrySet()) {
            // Cell keys containing '@' never produce a footprint.
            if (entry.getKey().indexOf('@') >= 0) {
                continue;
            }
            ChampionsCosmosSavedData.CellRecord cell = entry.getValue();
            CachedCell cached = CELL_CACHE.get(entry.getKey());
            // A cached entry is reused unless the cell's centre or radius changed.
            if (cached == null || cached.x() != cell.x() || cached.z() != cell.z()
                    || cached.radius() != cell.radius()) {
                CosmosBodyDefinition body = ChampionsCosmosService.definition(entry.getKey());
                // An ineligible body is cached with a null footprint, so its definition is not
                // looked up again until the geometry changes or the cache is emptied.
                cached = new CachedCell(cell.x(), cell.z(), cell.radius(), eligible(body)
                        ? new Footprint(body.id(), body.dimension(), cell.x(), cell.z(),
                        cell.radius() + FOOTPRINT_MARGIN) : null);
                CELL_CACHE.put(entry.getKey(), cached);
            }
            if (cached.footprint() != null) {
                result.add(cached.footprint());
            }
        }
        // Stored as an immutable list so the shared reference cannot be changed by a caller.
        footprints = List.copyOf(result);
        footprintTick = tick;
        return footprints;
    }

    private static Component clanLabel(String tag, String name) {
        return Component.m_237113_("[" + tag + "] " + name).m_130940_(ChatFormatting.YELLOW);
    }

    private static Set<UUID> members(UUID clan) {
        try {
            // On failure an empty set is returned, so notices and private resends simply reach
            // nobody.
            return ChampionsCosmosDominionCore.members(clan);
        } catch (RuntimeException | LinkageError ignored) {
            return Set.of();
        }
    }

    private static void announce(MinecraftServer server, Component message) {
        // Broadcasts go out only when announcements are enabled in the config.
        if (ChampionsCosmosConfig.get().dominionAnnouncements) {
            server.m_6846_().m_240416_(message, false);
        }
    }

    private static void noticeClan(MinecraftServer server, UUID clan, String id, String severity,
                                   String title, String body, int seconds) {
        // One JSON string is built and sent to every online member.
        String json = noticeJson(id, severity, title, body, seconds);
        for (UUID member : members(clan)) {
            ServerPlayer player = server.m_6846_().m_11259_(member);
            if (player == null) {
                continue;
            }
            try {
                ChampionsCosmosDominionCore.notice(player, json);
            } catch (RuntimeException | LinkageError ignored) {
                // A failed recipient must not leave the remaining clan members behind.
            }
        }
    }

    /**
     * The envelope's translation block carries the four languages for both
     * its title and its body. Keys without an entry fall back to the key
     * itself.
     */
    private static String noticeJson(String id, String severity, String title, String body, int seconds) {
        JsonObject notice = new JsonObject();
        // Characters outside letters, digits and _.:- become '_', then the id is cut to 64
        // characters; for example "dominion_lost:dragonminez:procedural/x" becomes
        // "dominion_lost:dragonminez:procedural_x".
        String safeId = id.replaceAll("[^a-zA-Z0-9_.:-]", "_");
        notice.addProperty("id", safeId.length() > 64 ? safeId.substring(0, 64) : safeId);
        notice.addProperty("title", title);
        // Double quotes in the body are swapped for single quotes.
        notice.addProperty("body", body.replace('"', '\''));
        notice.addProperty("severity", severity);
        notice.addProperty("seconds", seconds);
        JsonObject translations = new JsonObject();
        String titleKey = title;
        // The translation is keyed by the text before the first '|':
        // "@dmz.dominion.lost.body|Alpha" gives "@dmz.dominion.lost.body".
        String bodyKey = body.contains("|") ? body.substring(0, body.indexOf('|')) : body;
        translations.add(titleKey, texts(titleKey));
        translations.add(bodyKey, texts(bodyKey));
        notice.add("translations", translations);
        return notice.toString();
    }

    /** Order follows the resource locales: pt_br, en_us, es_es, fr_fr. */
    private static JsonObject texts(String key) {
        // A key without an entry sends the key itself for all four locales.
        String[] values = NOTICE_TEXTS.getOrDefault(key,
                new String[]{key, key, key, key});
        JsonObject result = new JsonObject();
        result.addProperty("pt_br", values[0]);
        result.addProperty("en_us", values[1]);
        result.addProperty("es_es", values[2]);
        result.addProperty("fr_fr", values[3]);
        return result;
    }

    /**
     * Each array holds four texts in the order texts() reads them; {0} and {1} are placeholders
     * for the values after '|' in the body string.
     */
    private static final Map<String, String[]> NOTICE_TEXTS = Map.ofEntries(
            Map.entry("@dmz.dominion.claimed.title",
                    new String[]{"PLANETA DOMINADO", "PLANET CLAIMED",
                            "PLANETA DOMINADO", "PLANÈTE CONQUISE"}),
            Map.entry("@dmz.dominion.claimed.body",
                    new String[]{"{0} agora é do seu clã. Mantenha o core ligado: o escudo impede que destruam o planeta.",
                            "{0} now belongs to your clan. Keep the core running: its shield stops the planet from being destroyed.",
                            "{0} ahora es de tu clan. Mantén el núcleo encendido: su escudo impide que destruyan el planeta.",
                            "{0} appartient désormais à votre clan. Gardez le noyau actif : son bouclier empêche sa destruction."}),
            Map.entry("@dmz.dominion.lost.title",
                    new String[]{"DOMÍNIO PERDIDO", "DOMINION LOST",
                            "DOMINIO PERDIDO", "DOMINATION PERDUE"}),
            Map.entry("@dmz.dominion.lost.body",
                    new String[]{"Seu clã não domina mais {0}.", "Your clan no longer holds {0}.",
                            "Tu clan ya no domina {0}.", "Votre clan ne contrôle plus {0}."}),
            Map.entry("@dmz.dominion.shield_down.title",
                    new String[]{"ESCUDO PLANETÁRIO CAIU", "PLANETARY SHIELD DOWN",
                            "ESCUDO PLANETARIO CAÍDO", "BOUCLIER PLANÉTAIRE TOMBÉ"}),
            Map.entry("@dmz.dominion.shield_down.body",
                    new String[]{"O core em {0} parou. Sem ele, o planeta pode ser destruído. Religue ou abasteça o core.",
                            "The core on {0} stopped. Without it the planet can be destroyed. Power or refuel the core.",
                            "El núcleo en {0} se detuvo. Sin él, el planeta puede ser destruido. Enciende o recarga el núcleo.",
                            "Le noyau de {0} s'est arrêté. Sans lui, la planète peut être détruite. Rallumez-le ou rechargez-le."}),
            Map.entry("@dmz.dominion.shield_up.title",
                    new String[]{"ESCUDO PLANETÁRIO ATIVO", "PLANETARY SHIELD UP",
                            "ESCUDO PLANETARIO ACTIVO", "BOUCLIER PLANÉTAIRE ACTIF"}),
            Map.entry("@dmz.dominion.shield_up.body",
                    new String[]{"O core em {0} voltou a operar. O planeta está protegido.",
                            "The core on {0} is running again. The planet is protected.",
                            "El núcleo en {0} vuelve a funcionar. El planeta está protegido.",
                            "Le noyau de {0} fonctionne à nouveau. La planète est protégée."}),
            Map.entry("@dmz.dominion.saved.title",
                    new String[]{"PLANETA ESTABILIZADO", "PLANET STABILIZED",
                            "PLANETA ESTABILIZADO", "PLANÈTE STABILISÉE"}),
            Map.entry("@dmz.dominion.saved.body",
                    new String[]{"O escudo do core estabilizou {0} antes da detonação.",
                            "The core shield stabilized {0} before detonation.",
                            "El escudo del núcleo estabilizó {0} antes de la detonación.",
                            "Le bouclier du noyau a stabilisé {0} avant la détonation."}),
            Map.entry("@dmz.dominion.destroyed.title",
                    new String[]{"PLANETA DESTRUÍDO", "PLANET DESTROYED",
                            "PLANETA DESTRUIDO", "PLANÈTE DÉTRUITE"}),
            Map.entry("@dmz.dominion.destroyed.body",
                    new String[]{"{0} foi destruído por {1}. O core do clã se perdeu com o planeta.",
                            "{0} was destroyed by {1}. The clan core was lost with the planet.",
                            "{0} fue destruido por {1}. El núcleo del clan se perdió con el planeta.",
                            "{0} a été détruite par {1}. Le noyau du clan a disparu avec elle."}));
}
