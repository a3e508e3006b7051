package com.dragonminez.champions.cosmos.fasttravel;

import com.dragonminez.champions.api.cosmos.ChampionsFastTravelApi;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.api.cosmos.CosmosFastTravelEvent;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.cosmos.CosmosSurfaceMode;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.dragonminez.champions.galactic.GalacticService;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.leviata.LeviataForge;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.GravityLogic;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Authoritative side of the interplanetary dash.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FastTravelService {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Seeding from the low 24 bits of nanoTime makes it unlikely that session ids repeat across
     * runs. Packets carrying an id from an earlier session do not match a new one.
     */
    private static final AtomicLong IDS = new AtomicLong(System.nanoTime() & 0xFFFFFF);
    /**
     * Keyed by player UUID, at most one session per player. It is read and written from the server
     * event handlers and the tick.
     */
    private static final Map<UUID, Sessao> SESSOES = new HashMap<>();
    private static final Map<UUID, long[]> COTAS = new HashMap<>();

    /* Last start per player, on the server tick clock. A second start within ten
     ticks is dropped. Entries are removed on logout. */
    private static final Map<UUID, Long> INICIOS = new HashMap<>();

    /* Ticket that keeps the arrival chunk loaded; it lapses after 300 ticks. */
    private static final TicketType<ChunkPos> TICKET = TicketType.m_9465_(
            "dmz_fast_travel", Comparator.comparingLong(ChunkPos::m_45588_), 300);

    private static volatile ChampionsFastTravelApi.Policy policy;
    private static volatile ChampionsFastTravelApi.PriceHook priceHook;

    /*
     * The commands the core runs when a body is unlocked and when the dash
     * starts, arrives or is cancelled.
     *
     * Each one is a template in which {player}, {uuid}, {body}, {name},
     * {resource}, {cost}, {km} and {reason} are replaced; it runs from the
     * server's own command source.
     */
    public static final List<String> TRIGGERS = List.of("unlock", "start", "arrive", "cancel");
    private static final Map<String, String> COMMANDS = new ConcurrentHashMap<>();

    /* canonical dimension -> body, rebuilt at most every 1200 ticks. */
    private static volatile Map<String, String> canonicos = Map.of();
    private static long canonicosEm = Long.MIN_VALUE;

    private FastTravelService() {
    }

    // ===== Facade -> core =========================================================

    public static boolean policy(ChampionsFastTravelApi.Policy p) {
        policy = p;
        return true;
    }

    public static boolean priceHook(ChampionsFastTravelApi.PriceHook h) {
        priceHook = h;
        return true;
    }

    /*
     * Wires one of the core's lifecycle moments to a console command.
     *
     * trigger    unlock, start, arrive or cancel; anything else returns INVALID.
     * template   the command, or empty to unwire. A leading slash is optional.
     */
    public static String command(String trigger, String template) {
        // A null or blank trigger normalises to "" and returns INVALID.
        String t = trigger == null ? "" : trigger.trim().toLowerCase(Locale.ROOT);
        if (!TRIGGERS.contains(t))
            return "INVALID";
        if (template == null || template.isBlank())
            COMMANDS.remove(t);
        else
            COMMANDS.put(t, template.trim());
        return "OK";
    }

    /**
     * Forgets every hook.
     */
    public static void clearHooks() {
        policy = null;
        priceHook = null;
        COMMANDS.clear();
    }

    public static boolean busy(ServerPlayer p) {
        return p != null && SESSOES.containsKey(p.m_20148_());
    }

    /**
     * {@code true} once the running dash has passed the point of no return and
     * has not ended yet.
     */
    public static boolean committed(ServerPlayer p) {
        Sessao s = p == null ? null : SESSOES.get(p.m_20148_());
        return s != null && s.comprometida && !s.terminada;
    }

    public static boolean unlocked(ServerPlayer p, String body) {
        return body != null && (FastTravelRules.listed(body, FastTravelConfig.get().alwaysUnlocked)
                || FastTravelUnlocks.has(p, body));
    }

    /**
     * The player's unlocked bodies plus the configured always-unlocked ids.
     */
    public static List<String> unlockedIds(ServerPlayer p) {
        List<String> out = new ArrayList<>(FastTravelUnlocks.unlocked(p));
        for (String id : FastTravelConfig.get().alwaysUnlocked) {
            // Wildcards are conditions, not bodies.
            if (id.endsWith("*") || out.contains(id))
                continue;
            out.add(id);
        }
        return out;
    }

    public static int cooldownSeconds(ServerPlayer p) {
        long now = System.currentTimeMillis();
        // Cooldowns are kept in wall-clock milliseconds, not ticks.
        return FastTravelRules.seconds(FastTravelRules.cooldownLeft(FastTravelUnlocks.cooldownUntil(p), now));
    }

    /** Clears the player's cooldown. */
    public static void clearCooldown(ServerPlayer p) {
        FastTravelUnlocks.cooldownUntil(p, 0L);
    }

    // ===== Unlocks ================================================================

    /**
     * Unlocks a body and tells the player, if it is new.
     *
     * @param p      the player
     * @param body   the body id
     * @param source where the unlock came from, such as {@code landing} or {@code seed};
     *               passed on to the unlock event and the unlock command
     * @return {@code true} if it was not unlocked before
     */
    public static boolean unlock(ServerPlayer p, String body, String source) {
        if (p == null || body == null || body.isBlank())
            return false;
        CosmosBodyDefinition def = ChampionsCosmosService.definition(body.trim());
        if (def == null || !def.landable() || !def.kind().landable())
            return false;
        if (FastTravelUnlocks.has(p, def.id()))
            return false;
        // Listeners can veto the unlock before anything is stored.
        if (MinecraftForge.EVENT_BUS.post(new CosmosFastTravelEvent.Unlock(p, def.id(), source)))
            return false;

        CompoundTag tag = FastTravelUnlocks.tag(p);
        // Storing can still fail, for example once maxUnlocks is reached. The unlock event has
        // already been posted by then.
        if (!FastTravelUnlocks.add(tag, def.id(), FastTravelConfig.get().maxUnlocks))
            return false;

        run(p, "unlock", def.id(), nome(def), "none", 0, 0, source);

        // Seeded unlocks are silent.
        if (!"seed".equals(source) && FastTravelConfig.get().enabled)
            p.m_5661_(Component.m_237110_("gui.dragonminez.fasttravel.unlocked", nomeComponente(def)), true);

        sincronizar(p);
        return true;
    }

    public static boolean lock(ServerPlayer p, String body) {
        if (p == null || body == null)
            return false;
        boolean ok = FastTravelUnlocks.remove(FastTravelUnlocks.tag(p), body.trim());
        if (ok)
            sincronizar(p);
        return ok;
    }

    /** How many destinations were forgotten. */
    public static int clear(ServerPlayer p) {
        if (p == null)
            return 0;
        int n = FastTravelUnlocks.unlocked(p).size();
        FastTravelUnlocks.doSlot(p, new CompoundTag());
        sincronizar(p);
        return n;
    }

    // ===== Discovery ==============================================================

    /**
     * Grants destinations from where the player has been.
     *
     * <p>The first time this runs for a player it grants the bodies of the
     * dimensions they have visited; on every run it grants the body of the
     * dimension they are in.
     */
    static void observar(ServerPlayer p) {
        FastTravelConfig.Values cfg = FastTravelConfig.get();
        if (!cfg.unlockOnLanding && !cfg.seedVisitedDimensions)
            return;
        if (TravessiaService.busy(p))
            return;

        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        String space = ChampionsCosmosConfig.get().spaceDimension;
        boolean inSpace = dim.equals(space);
        CompoundTag tag = FastTravelUnlocks.tag(p);

        if (cfg.seedVisitedDimensions && !FastTravelUnlocks.seeded(tag)) {
            // Seeding is marked done before any grant, so it never runs twice for a player, even
            // if a grant throws.
            FastTravelUnlocks.markSeeded(tag);

            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
            if (stats != null) {
                for (Map.Entry<String, String> e : canonicos(p.f_8924_).entrySet()) {
                    if (stats.getStatus().hasVisitedDimension(e.getKey()))
                        unlock(p, e.getValue(), "seed");
                }
            }
            String atual = ChampionsCosmosService.currentBody(p);
            if (!inSpace && !atual.isBlank())
                unlock(p, atual, "seed");
        }

        if (!cfg.unlockOnLanding || inSpace)
            return;

        // The current body, if it owns this dimension, and the dimension's
        // canonical body.
        String atual = ChampionsCosmosService.currentBody(p);
        if (!atual.isBlank()) {
            CosmosBodyDefinition def = ChampionsCosmosService.definition(atual);
            // The current body is granted only if it owns the dimension the player stands in.
            if (def != null && def.dimension().equals(dim))
                unlock(p, def.id(), "landing");
        }
        String canonico = canonicos(p.f_8924_).get(dim);
        if (canonico != null)
            unlock(p, canonico, "landing");
    }

    /* Dimension -> landable body with that canonical dimension, cached for 1200
     ticks of server time. */
    private static Map<String, String> canonicos(MinecraftServer server) {
        long tick = server == null ? 0L : server.m_129921_();
        // The cache is used only if it was built earlier on this same clock and less than 1200
        // ticks ago. A tick below the build tick, such as a fresh server's count, forces a
        // rebuild.
        if (canonicosEm != Long.MIN_VALUE && tick - canonicosEm < 1_200L && tick >= canonicosEm)
            return canonicos;

        Map<String, String> m = new LinkedHashMap<>();
        try {
            for (CosmosBodyDefinition d : ChampionsCosmosService.definitions()) {
                // putIfAbsent keeps the first body in definition order when several bodies claim
                // the same dimension. The LinkedHashMap keeps that order for the seeding loop.
                if (d.landable() && d.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION)
                    m.putIfAbsent(d.dimension(), d.id());
            }
        } catch (RuntimeException ignored) {
        }
        canonicos = m;
        canonicosEm = tick;
        return m;
    }

    // ===== Quote (no side effects) ================================================

    /**
     * The quote as the plain text the commands show: {@code OK:resource:amount:km},
     * or a state and the refusal reason.
     */
    public static String quoteText(ServerPlayer p, String body) {
        Quote q = quote(p, body, "quote", false);
        if (q.ready())
            return "OK:" + q.resource() + ":" + q.amount() + ":" + q.km();
        String state = switch (q.status()) {
            case 1 -> "LOCKED";
            case 2 -> "COOLDOWN";
            case 4 -> "DISABLED";
            default -> "UNAVAILABLE";
        };
        return state + ":" + q.reason();
    }

    /**
     * Prices a dash to {@code body} without charging anything.
     *
     * <p>A refusal carries one of the {@link Reason} constants, or a reason given
     * by a listener or hook.
     */
    public static Quote quote(ServerPlayer p, String body, String stage, boolean forceFree) {
        FastTravelConfig.Values cfg = FastTravelConfig.get();
        String space = ChampionsCosmosConfig.get().spaceDimension;
        String dim = p.m_9236_().m_46472_().m_135782_().toString();

        if (!cfg.enabled || !ChampionsCosmosConfig.get().enabled)
            return refusal(4, Reason.DISABLED, null);
        // With a world list set, the player must be both in space and in a listed world.
        boolean allowedWorld = cfg.worlds.isEmpty() ? dim.equals(space) : cfg.worlds.contains(dim);
        // Outside space this always refuses with NOT_SPACE before the world list is checked. An
        // empty world list therefore allows only the space dimension itself.
        if (!dim.equals(space))
            return refusal(3, Reason.NOT_SPACE, null);
        if (!allowedWorld)
            return refusal(4, Reason.WORLD, null);
        if (!FastTravelPermissions.has(p, cfg.permission))
            return refusal(4, Reason.PERMISSION, null);

        CosmosBodyDefinition def =
                body == null || body.isBlank() ? null : ChampionsCosmosService.definition(body.trim());
        if (def == null)
            return refusal(3, Reason.UNKNOWN, null);
        if (!def.landable() || !def.kind().landable() || def.kind() == CosmosBodyKind.ASTEROID)
            return refusal(3, Reason.NOT_LANDABLE, def);
        if (FastTravelRules.listed(def.id(), cfg.blockedTargets))
            return refusal(3, Reason.TARGET_BLOCKED, def);
        if (!unlocked(p, def.id()))
            return refusal(1, Reason.LOCKED, def);
        if (!CosmosNavigationService.navigable(p, def))
            return refusal(3, Reason.TARGET_STATE, def);

        Vec3 centro = new Vec3(def.x(), def.y(), def.z());
        double blocks = FastTravelRules.distanceToShell(p.m_20182_(), centro, def.entryRadius());

        // Within one block of the entry shell counts as already there, before the configured
        // minimum distance is checked.
        if (blocks <= 1.0)
            return refusal(3, Reason.HERE, def);
        if (blocks < cfg.minDistance)
            return refusal(3, Reason.TOO_CLOSE, def);

        if (cfg.noCooldownPermission.isBlank() || !FastTravelPermissions.has(p, cfg.noCooldownPermission)) {
            int cd = cooldownSeconds(p);
            if (cd > 0)
                return new Quote(2, Reason.COOLDOWN, "", 0, cd, blocks, false, def);
        }

        if (busy(p))
            return refusal(3, Reason.BUSY, def);
        String estado = playerState(p);
        if (estado != null)
            return refusal(3, estado, def);

        // A blank free permission never grants a free dash, whatever the permission check would
        // answer.
        boolean free = forceFree || p.m_7500_()
                || FastTravelPermissions.has(p, cfg.freePermission) && !cfg.freePermission.isBlank();

        String resource = cfg.cost.resource;
        long amount = FastTravelRules.price(blocks, cfg.cost);

        // Listeners may refuse or change the resource and the amount.
        CosmosFastTravelEvent.Quote ev =
                new CosmosFastTravelEvent.Quote(p, def.id(), stage, blocks, resource, amount);
        MinecraftForge.EVENT_BUS.post(ev);
        if (!ev.denied().isBlank())
            return refusal(3, ev.denied(), def);
        // The resource is lower-cased here and in the hook branch, so "none" and "ki" below
        // compare case-insensitively.
        resource = ev.resource().toLowerCase(Locale.ROOT);
        amount = ev.amount();

        /* The price hook answers "deny:reason", "resource:amount" or "amount";
         a hook that throws denies. */
        ChampionsFastTravelApi.PriceHook hook = priceHook;
        if (hook != null) {
            String r;
            try {
                r = hook.price(p.m_20148_().toString(), def.id(), blocks, resource, amount);
            } catch (RuntimeException failure) {
                LOGGER.warn("[viagem-rapida] the price hook failed: {}", failure.toString());
                r = "deny:" + Reason.POLICY;
            }
            if (r != null && !r.isBlank()) {
                r = r.trim();
                // "deny:" with nothing after it refuses with POLICY.
                if (r.startsWith("deny:"))
                    return refusal(3, r.substring(5).isBlank() ? Reason.POLICY : r.substring(5), def);
                // The last colon splits resource from amount. Example: "coins:25" charges 25
                // coins, "40" keeps the resource and charges 40, and "-5" becomes 0.
                int c = r.lastIndexOf(':');
                try {
                    if (c > 0) {
                        amount = Math.max(0L, Long.parseLong(r.substring(c + 1).trim()));
                        resource = r.substring(0, c).trim().toLowerCase(Locale.ROOT);
                    } else {
                        amount = Math.max(0L, Long.parseLong(r));
                    }
                } catch (NumberFormatException bad) {
                    LOGGER.warn("[viagem-rapida] the price hook returned '{}' (ignored)", r);
                }
            }
        }

        // The deny policy runs last, after listeners and the price hook have settled the price.
        // Its stage is "quote" for client quotes and "start" for a real start.
        String negado = deny(p, def.id(), stage);
        if (negado != null)
            return refusal(3, negado, def);

        // Free and "none" are applied after listeners and the hook, so neither can make a free
        // dash cost something.
        if (free || "none".equals(resource))
            amount = 0L;

        // Only ki is checked here. Other resources are checked when the charge is made.
        if ("ki".equals(resource) && amount > 0 && !FastTravelCharge.canPayKi(p, amount))
            return new Quote(3, Reason.FUNDS, resource, amount, 0, blocks, false, def);

        // A zero or negative amount is reported as resource "none" with amount 0.
        return new Quote(0, "", amount <= 0 ? "none" : resource, Math.max(0, amount), 0, blocks, free, def);
    }

    private static Quote refusal(int status, String reason, CosmosBodyDefinition def) {
        return new Quote(status, reason == null ? Reason.DENIED : reason, "", 0, 0, 0, false, def);
    }

    /*
     * Asks the deny policy. A policy that throws is treated as a refusal.
     */
    private static String deny(ServerPlayer p, String body, String stage) {
        ChampionsFastTravelApi.Policy pol = policy;
        if (pol == null)
            return null;
        try {
            String r = pol.deny(p.m_20148_().toString(), body, stage);
            return r == null || r.isBlank() ? null : r.trim();
        } catch (RuntimeException failure) {
            LOGGER.warn("[viagem-rapida] the deny policy failed (refused): {}", failure.toString());
            return Reason.POLICY;
        }
    }

    /**
     * The state that keeps the player from leaving, as a reason — or {@code null}
     * if they may.
     */
    static String playerState(ServerPlayer p) {
        // The first matching reason wins, so the order decides what the player is told.
        if (!p.m_6084_() || p.m_5833_())
            return Reason.STATE;
        // Riding something, such as a pod.
        if (p.m_20159_())
            return Reason.POD;
        // Below the Leviatã withdrawal line.
        if (p.m_20186_() < LeviataForge.withdrawalY())
            return Reason.DEPTH;
        if (ChampionsCombatCoordinator.isBusy(p.m_20148_()) || tagged(p))
            return Reason.COMBAT;
        if (outraCena(p))
            return Reason.SCENE;
        if (emEvento(p))
            return Reason.EVENT;
        if (ChampionsInstanceService.isInstanced(p))
            return Reason.INSTANCE;
        if (p.f_20916_ > 0 || p.m_6117_())
            return Reason.STATE;

        StatsData nd = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (nd == null)
            return Reason.STATE;
        var status = nd.getStatus();
        if (!status.isAlive() || status.isStunned() || status.isActionCharging())
            return Reason.STATE;
        if (nd.getCooldowns().hasCooldown("CombatTimer"))
            return Reason.COMBAT;
        // The player has to be flying, with energy left and flight not stopped by gravity.
        Skill fly = nd.getSkills().getSkill("fly");
        if (fly != null && fly.isActive() && fly.getLevel() > 0
                && !(nd.getResources().getCurrentEnergy() <= 0.0F)
                && !GravityLogic.isFlightHardStopped(p))
            return null;
        return Reason.FLIGHT;
    }

    /**
     * Whether another scene holds the player: a crossing, a cinematic, a finisher,
     * a super dash, a duel, a prestige, a fusion or a galactic cinematic.
     *
     * Each probe is guarded, so a probe that fails counts as "not held".
     */
    private static boolean outraCena(ServerPlayer p) {
        return check(() -> TravessiaService.busy(p))
                || check(() -> ChampionsCinematicService.isActive(p))
                || check(() -> FinisherService.active(p))
                || check(() -> SuperDashService.isActive(p))
                || check(() -> DuelCinematicService.locked(p.m_20148_()))
                || check(() -> PrestigeCinematicService.busy(p))
                || check(() -> FusionCinematicService.busy(p))
                || check(() -> FusionGhostCompat.isGhost(p))
                || check(() -> GalacticCinematicService.busy(p));
    }

    /**
     * Whether a live event protects the player, or the current galactic invasion
     * counts them as nearby.
     */
    private static boolean emEvento(ServerPlayer p) {
        if (check(() -> EvProtecoes.protegido(p) || EvProtecoes.noShow(p)))
            return true;
        return check(() -> {
            GalacticInvasion g = GalacticService.current();
            return g != null && g.nearby().contains(p);
        });
    }

    /**
     * LinkageError is caught too, so an optional service whose classes are missing counts as not
     * holding the player.
     */
    private static boolean check(BooleanSupplier q) {
        try {
            return q.getAsBoolean();
        } catch (RuntimeException | LinkageError missing) {
            return false;
        }
    }

    /*
     * The combat tag of an optional API, looked up once by reflection.
     */
    private static volatile MethodHandle combatTag;
    private static volatile boolean combatTagResolved;

    private static boolean tagged(ServerPlayer p) {
        // Lookup is double-checked under the class lock and runs once per JVM. An absent API stays
        // absent until restart.
        if (!combatTagResolved) {
            synchronized (FastTravelService.class) {
                if (!combatTagResolved) {
                    try {
                        Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi");
                        combatTag = MethodHandles.publicLookup().findStatic(api, "isTagged",
                                MethodType.methodType(boolean.class, UUID.class));
                    } catch (ReflectiveOperationException | LinkageError missing) {
                        combatTag = null;
                    }
                    combatTagResolved = true;
                }
            }
        }
        MethodHandle h = combatTag;
        if (h == null)
            return false;
        try {
            // invokeExact needs the call site to match (UUID)boolean exactly. The boolean cast and
            // the UUID argument are part of that match, not style.
            return (boolean) h.invokeExact(p.m_20148_());
        } catch (Throwable failure) {
            return false;
        }
    }

    // ===== Packets ================================================================

    static void receive(ServerPlayer p, FastTravelC2S c) {
        switch (c.op()) {
            case 0 -> {
                // Ops 0 and 1 share the request budget. Op 0 re-sends the unlocked list and quotes
                // only when a body is named.
                if (!limite(p))
                    return;
                sincronizar(p);
                if (!c.body().isBlank())
                    NetworkHandler.sendToPlayer(quote(p, c.body(), "quote", false).packet(c.body()), p);
            }
            case 1 -> {
                if (!limite(p) || c.body().isBlank())
                    return;
                Quote q = quote(p, c.body(), "quote", false);
                NetworkHandler.sendToPlayer(q.packet(c.body()), p);

                // A destination the player may dash to starts loading its arrival chunk.
                if (q.ready())
                    preaquecer(p, q.def());
            }
            case 2 -> {
                // At most one start per ten server ticks.
                long agora = p.f_8924_.m_129921_();
                // With no entry the last start counts as tick -100, so a first start always
                // passes. Example: a start at tick 500 blocks every start through tick 509.
                if (INICIOS.getOrDefault(p.m_20148_(), -100L) + 10 > agora)
                    return;
                // The start time is stored before the start is tried, so a refused start also uses
                // up the ten-tick window.
                INICIOS.put(p.m_20148_(), agora);
                iniciar(p, c.body(), c.valor(), false, false);
            }
            case 3 -> {
                Sessao s = SESSOES.get(p.m_20148_());
                // Cancel, skip and done act only when they carry the current session's id, so
                // packets from an earlier dash are ignored.
                if (s != null && s.id == c.sessao())
                    aplicar(s, FastTravelRules.Event.CANCEL, Reason.CANCELLED);
            }
            case 4 -> {
                Sessao s = SESSOES.get(p.m_20148_());
                if (s != null && s.id == c.sessao())
                    aplicar(s, FastTravelRules.Event.SKIP, "");
            }
            case 5 -> {
                Sessao s = SESSOES.get(p.m_20148_());
                if (s == null || s.id != c.sessao())
                    return;
                s.pronto = true;
                aplicar(s, FastTravelRules.Event.CLIENT_DONE, "");
            }
            default -> {
            }
        }
    }

    /*
     * Starts loading the arrival chunk of a body, without charging anything.
     *
     * The same chunk is renewed at most every 200 ticks, and a different chunk
     * waits at least 40 ticks after the last one.
     */
    private static void preaquecer(ServerPlayer p, CosmosBodyDefinition def) {
        try {
            if (!(p.m_9236_() instanceof ServerLevel space))
                return;
            Vec3 centro = new Vec3(def.x(), def.y(), def.z());
            FastTravelRules.Arrival chegada = FastTravelRules.arrival(centro, def.entryRadius(),
                    p.m_20182_(), sol(centro),
                    obstaculos(centro, def.entryRadius() + 64.0 + 200.0, def.id()));
            if (chegada == null)
                return;
            ChunkPos alvo = new ChunkPos(BlockPos.m_274446_(chegada.portal()));

            long agora = p.f_8924_.m_129921_();
            long[] ultimo = PREAQUECIDO.get(p.m_20148_());
            // The ticket lapses after 300 ticks, so renewing the same chunk every 200 ticks keeps
            // it loaded while the player keeps asking for quotes.
            if (ultimo != null && ultimo[0] == alvo.m_45588_() && agora - ultimo[1] < 200)
                return;

            // This stops a player flicking between destinations from loading a new chunk on every
            // request.
            if (ultimo != null && ultimo[0] != alvo.m_45588_() && agora - ultimo[1] < 40)
                return;
            PREAQUECIDO.put(p.m_20148_(), new long[]{alvo.m_45588_(), agora});
            // Pre-warm uses ticket level 4 and the running session uses 5. The chunk position is
            // also the ticket key, so the same chunk under both levels gets two separate tickets.
            space.m_7726_().m_8387_(TICKET, alvo, 4, alvo);
        } catch (RuntimeException x) {
            LOGGER.debug("[viagem-rapida] pre-warm skipped: {}", x.toString());
        }
    }

    /* Last pre-warmed chunk and the tick it was asked, per player. */
    private static final Map<UUID, long[]> PREAQUECIDO = new ConcurrentHashMap<>();

    /**
     * Per-player request budget: up to eight, refilled at eight per second.
     *
     * @return {@code false} when the request should be dropped.
     */
    private static boolean limite(ServerPlayer p) {
        long now = System.currentTimeMillis();
        // Each entry is {tokens, last refill millis}. A new player starts with a full budget of
        // eight.
        long[] b = COTAS.computeIfAbsent(p.m_20148_(), k -> new long[]{8, now});
        // Refill is whole tokens only, at eight per second. Example: 250 ms since the last refill
        // time gives 250 * 8 / 1000 = 2 tokens, and the total never goes above 8.
        b[0] = Math.min(8, b[0] + (now - b[1]) * 8 / 1000);
        // The refill time moves only once at least 125 ms (one token's worth) have passed. A 100
        // ms gap adds 0 tokens and keeps the old time, so the next call at 200 ms still earns its
        // token instead of losing it.
        if (now - b[1] >= 125)
            b[1] = now;
        if (b[0] <= 0)
            return false;
        --b[0];
        return true;
    }

    /**
     * Starts a dash on the server's behalf, with no client price ceiling.
     *
     * @return {@code OK}, or the reason it would not start
     */
    public static String startFromServer(ServerPlayer p, String body, boolean free, boolean ignoreCooldown) {
        if (ignoreCooldown)
            FastTravelUnlocks.cooldownUntil(p, 0L);
        return iniciar(p, body, Long.MAX_VALUE, free, true);
    }

    /*
     * Sends the enabled flag and the unlocked destinations to the client.
     */
    static void sincronizar(ServerPlayer p) {
        if (p == null || p.f_8906_ == null)
            return;
        NetworkHandler.sendToPlayer(FastTravelS2C.estado(
                FastTravelConfig.get().enabled, unlockedIds(p)), p);
    }

    /*
     * @param tetoConfirmado the highest price the client confirmed; not checked
     *                       when {@code doServidor} is set
     */
    private static String iniciar(ServerPlayer p, String body, long tetoConfirmado, boolean free,
                                  boolean doServidor) {
        if (busy(p))
            return Reason.BUSY;
        // A running navigation is cancelled first.
        if (CosmosNavigationService.active(p))
            CosmosNavigationService.cancel(p);

        Quote q = quote(p, body, "start", free);
        if (!q.ready()) {
            NetworkHandler.sendToPlayer(q.packet(body), p);
            return q.reason();
        }
        // The ceiling is what the client last confirmed. A higher price refuses and sends the new
        // quote back with status 0, so the client can confirm again.
        if (!doServidor && q.amount() > tetoConfirmado) {
            NetworkHandler.sendToPlayer(new Quote(0, Reason.PRICE_CHANGED, q.resource(), q.amount(),
                    0, q.blocks(), q.free(), q.def()).packet(body), p);
            return Reason.PRICE_CHANGED;
        }

        final CosmosBodyDefinition def = q.def();
        final ServerLevel space = p.m_284548_();
        final Vec3 centro = new Vec3(def.x(), def.y(), def.z());

        double meio = p.m_20206_() * 0.5;
        Vec3 hold = p.m_20182_();
        Vec3 dir = FastTravelRules.dashDirection(hold.m_82520_(0, meio, 0), centro,
                obstaculos(hold, 96.0, null));
        if (dir == null) {
            // No clear direction to dash in.
            NetworkHandler.sendToPlayer(refusal(3, Reason.PATH, def).packet(body), p);
            return Reason.PATH;
        }

        // The exit portal, thirty blocks ahead along the dash direction.
        Vec3 portal = hold.m_82520_(0, meio, 0).m_82549_(dir.m_82490_(30));
        FastTravelRules.Arrival chegada = FastTravelRules.arrival(centro, def.entryRadius(),
                hold, sol(centro),
                obstaculos(centro, def.entryRadius() + 64.0 + 200.0, def.id()));
        if (chegada == null) {
            NetworkHandler.sendToPlayer(refusal(3, Reason.PATH, def).packet(body), p);
            return Reason.PATH;
        }

        // Both events are posted before anything is charged, so a cancelled event costs the player
        // nothing.
        if (MinecraftForge.EVENT_BUS.post(
                new CosmosBodyTravelEvent(p, def.id(), CosmosBodyTravelEvent.Action.NAVIGATE))
                || MinecraftForge.EVENT_BUS.post(new CosmosFastTravelEvent.Start(
                p, def.id(), q.resource(), q.amount(), q.free()))) {
            NetworkHandler.sendToPlayer(refusal(3, Reason.DENIED, def).packet(body), p);
            return Reason.DENIED;
        }

        // The session id is also folded into the charge's UUID, so each session's charge has its
        // own key.
        long id = IDS.incrementAndGet();
        FastTravelCharge.Outcome pago =
                FastTravelCharge.charge(p, q.resource(), q.amount(), q.free(), def.id(),
                        new UUID(0x46547261L, id));
        if (pago.result() != FastTravelCharge.Result.APPROVED) {
            String r = pago.result() == FastTravelCharge.Result.INSUFFICIENT ? Reason.FUNDS
                    : pago.result() == FastTravelCharge.Result.DENIED ? Reason.DENIED : Reason.ECONOMY;
            NetworkHandler.sendToPlayer(
                    new Quote(3, r, q.resource(), q.amount(), 0, q.blocks(), false, def).packet(body), p);
            LOGGER.info("[viagem-rapida] {} -> {} refused at the charge ({}: {} {})",
                    p.m_36316_().getName(), def.id(), r, q.amount(), q.resource());
            return r;
        }

        // Keep the arrival chunk loaded for the session.
        ChunkPos chegadaCh = new ChunkPos(BlockPos.m_274446_(chegada.portal()));
        // The ticket keeps the arrival chunk loaded through the dash. passo only teleports once
        // this chunk is present.
        space.m_7726_().m_8387_(TICKET, chegadaCh, 5, chegadaCh);

        boolean tempoReal = CutsceneClock.Family.FASTTRAVEL.realTime();
        int cor = corDoDestino(def, p);
        String nome = nome(def);
        Sessao s = new Sessao(id, p, def.id(), nome, !def.translationKey().isBlank(),
                q.free(), hold, dir, portal, chegada, centro, def.visualRadius(), space,
                q.resource(), q.amount(), pago.receipt(), cor, tempoReal,
                CutsceneClock.ticks(p.f_8924_, tempoReal), chegadaCh);
        SESSOES.put(p.m_20148_(), s);

        boolean cine = FastTravelConfig.get().cinematic;
        NetworkHandler.sendToPlayer(FastTravelS2C.inicio(id, def.id(), nome, s.traduzivel,
                hold.f_82479_, hold.f_82480_, hold.f_82481_,
                portal.f_82479_, portal.f_82480_, portal.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_,
                6.5, cor, cine), p);
        vista(s, null);

        run(p, "start", def.id(), nome, q.resource(), q.amount(), q.km(), "");
        LOGGER.info("[viagem-rapida] {} -> {} ({} km, {} {}, session {})",
                p.m_36316_().getName(), def.id(), q.km(), q.amount(), q.resource(), id);
        return "OK";
    }

    /**
     * The star nearest the destination, or {@code null} if there is none.
     */
    private static Vec3 sol(Vec3 centro) {
        Vec3 best = null;
        double bd = Double.MAX_VALUE;
        for (CosmosBodyDefinition d : ChampionsCosmosService.definitions()) {
            if (d.kind() != CosmosBodyKind.STAR)
                continue;
            Vec3 c = new Vec3(d.x(), d.y(), d.z());
            // Squared distances are compared, which picks the same nearest star without a square
            // root. Returns null when no star is defined.
            double dd = c.m_82557_(centro);
            if (dd < bd) {
                bd = dd;
                best = c;
            }
        }
        return best;
    }

    /**
     * The bodies whose surface lies within {@code alcance} of {@code ponto}.
     *
     * <p>The body named {@code fora}, if any, is left out of the list.</p>
     */
    private static List<FastTravelRules.Obstacle> obstaculos(Vec3 ponto, double alcance,
                                                             String fora) {
        List<FastTravelRules.Obstacle> out = new ArrayList<>();
        double pad = ChampionsCosmosConfig.get().entryDistancePadding;

        for (CosmosBodyDefinition d : ChampionsCosmosService.definitions()) {
            if (fora != null && fora.equals(d.id()))
                continue;
            // Landable bodies are widened to their entry radius plus the configured padding, so a
            // path does not graze their entry shell.
            double r = d.landable()
                    ? Math.max(d.collisionRadius(), d.entryRadius() + pad)
                    : d.collisionRadius();
            double dist = Math.sqrt(Math.pow(d.x() - ponto.f_82479_, 2)
                    + Math.pow(d.y() - ponto.f_82480_, 2)
                    + Math.pow(d.z() - ponto.f_82481_, 2));
            // The test is the distance to the surface, which is negative inside the body, so a
            // point inside a body always counts it.
            if (dist - r < alcance)
                out.add(new FastTravelRules.Obstacle(d.x(), d.y(), d.z(), r));
        }
        return out;
    }

    /**
     * The destination's colour: the atmosphere when it is strong enough,
     * otherwise the base colour. Without a visual definition it is a pale blue.
     */
    private static int corDoDestino(CosmosBodyDefinition def, ServerPlayer p) {
        try {
            PlanetVisualDefinition v = ChampionsCosmosService.visualDefinition(def.id(), p);
            if (v == null)
                return 0x9FD8FF;
            // At an atmosphere strength of 0.15 or more the atmosphere colour is used.
            return (v.atmosphereStrength() >= 0.15f ? v.atmosphereColor() : v.baseColor()).packedRgb();
        } catch (RuntimeException e) {
            return 0x9FD8FF;
        }
    }

    /** The translation key, or the literal name when the body has none. */
    static String nome(CosmosBodyDefinition def) {
        return def.translationKey().isBlank() ? CosmosPlanetNames.of(def) : def.translationKey();
    }

    static Component nomeComponente(CosmosBodyDefinition def) {
        return def.translationKey().isBlank()
                ? Component.m_237113_(CosmosPlanetNames.of(def))
                : Component.m_237115_(def.translationKey());
    }

    // ===== The loop ==============================================================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || SESSOES.isEmpty())
            return;
        // The values are copied because passo, concluir and cancelar remove sessions from the map
        // during the loop.
        for (Sessao s : List.copyOf(SESSOES.values())) {
            try {
                passo(s);
            } catch (RuntimeException failure) {
                // A failed session ends: concluded if the player already
                // teleported, cancelled otherwise.
                LOGGER.error("[viagem-rapida] session {} failed; ending it", s.id, failure);

                if (s.teleportou)
                    concluir(s);
                else
                    cancelar(s, Reason.SERVER);
            }
        }
    }

    private static void passo(Sessao s) {
        ServerPlayer p = s.player;
        if (s.terminada) {
            SESSOES.remove(p.m_20148_(), s);
            return;
        }
        // A removed or disconnected player is left as is here. The logout handler ends the
        // session.
        if (p.m_213877_() || p.m_9232_())
            return;

        long agora = s.agora();
        double t = s.t(agora);

        if (!p.m_6084_() || StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(cap -> !cap.getStatus().isAlive()).orElse(false)) {
            aplicar(s, FastTravelRules.Event.DEATH, Reason.DEAD);
            return;
        }

        // Left the space level before the teleport.
        if (!s.teleportou && p.m_284548_() != s.space) {
            aplicar(s, FastTravelRules.Event.MOVED, Reason.MOVED);
            return;
        }

        // Before the point of no return at 1.42 s, combat and other scenes cancel the dash and
        // refund it. After it, they no longer interrupt.
        if (!s.comprometida) {
            if (ChampionsCombatCoordinator.isBusy(p.m_20148_()) || tagged(p)) {
                aplicar(s, FastTravelRules.Event.COMBAT, Reason.COMBAT);
                return;
            }
            if (outraCena(p)) {
                aplicar(s, FastTravelRules.Event.SCENE, Reason.SCENE);
                return;
            }
            // The point of no return.
            if (t >= 1.42)
                s.comprometida = true;
        }

        p.f_19789_ = 0f;

        // The teleport waits for the arrival chunk; after twelve seconds of
        // waiting the session is vetoed.
        if (s.comprometida && !s.teleportou && (s.pulou || t >= 1.95)) {
            ChunkPos fimDoGlide = new ChunkPos(BlockPos.m_274446_(s.chegada.glide()));
            ServerChunkCache fonte = s.space.m_7726_();
            boolean pronto = fonte.m_7131_(s.ticket.f_45578_, s.ticket.f_45579_) != null;
            // The wait start is set only on the first tick of waiting, so the twelve-second limit
            // counts from then and not from the dash start.
            if (s.esperaDesde < 0) {
                s.esperaDesde = agora;
            }

            if (pronto) {
                if (ChampionsCombatDebug.enabled()) {
                    LOGGER.info("[viagem-rapida] session {}: arrival chunk ready {} s after the start "
                                    + "(waited {} s; exit ticking={}, glide end {} ticking={})",
                            s.id,
                            String.format(Locale.ROOT, "%.2f", t),
                            String.format(Locale.ROOT, "%.2f", ((agora - s.esperaDesde) / 20.0)),
                            fonte.m_143239_(s.ticket.m_45588_()),
                            fimDoGlide, fonte.m_143239_(fimDoGlide.m_45588_()));
                }
                teleportar(s, agora);
            } else if ((agora - s.esperaDesde) / 20.0 >= 12.0) {
                // Twelve seconds is 240 ticks of the session clock.
                aplicar(s, FastTravelRules.Event.VETO, Reason.LOADING);
            }
            if (s.terminada)
                return;
        }

        // After the teleport the session ends when the client is done, the
        // scene was skipped, or fourteen seconds have passed.
        if (s.teleportou && (s.pronto || s.pulou
                || (agora - s.teleporteEm) / 20.0 >= 14.0)) {
            concluir(s);
        }
    }

    private static void teleportar(Sessao s, long agora) {
        ServerPlayer p = s.player;
        double meio = p.m_20206_() * 0.5;

        // Feet at the arrival portal, facing against the arrival normal.
        Vec3 pes = s.chegada.portal().m_82492_(0, meio, 0);
        Vec3 olhar = s.chegada.n().m_82490_(-1);
        // Yaw is atan2(-x, z) in degrees. Example: a look vector of (-1, 0, 0) gives atan2(1, 0) =
        // 90.
        p.m_146922_((float) Math.toDegrees(Math.atan2(-olhar.f_82479_, olhar.f_82481_)));
        // The y component is clamped to [-1, 1] so rounding just past 1 cannot make asin return
        // NaN. Looking straight up (y = 1) gives a pitch of -90.
        p.m_146926_((float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, olhar.f_82480_)))));

        if (!ChampionsCosmosService.travelWithPod(p, s.space, pes)) {
            // The teleport was vetoed.
            aplicar(s, FastTravelRules.Event.VETO, Reason.VETO);
            return;
        }
        s.teleportou = true;
        s.teleporteEm = agora;
        p.m_20256_(Vec3.f_82478_);

        // The cooldown starts at the teleport.
        FastTravelConfig.Values cfg = FastTravelConfig.get();
        // The multiplication is done in long. Example: 30 seconds sets the cooldown to now + 30000
        // ms of wall-clock time.
        if (cfg.cooldownSeconds > 0
                && (cfg.noCooldownPermission.isBlank() || !FastTravelPermissions.has(p, cfg.noCooldownPermission))) {
            FastTravelUnlocks.cooldownUntil(p, System.currentTimeMillis() + cfg.cooldownSeconds * 1000L);
        }

        Vec3 x = s.chegada.portal();
        Vec3 g = s.chegada.glide().m_82492_(0, meio, 0);
        Vec3 n = s.chegada.n();
        // The glide point is sent at foot height, lowered by half the player's height like the
        // teleport target.
        NetworkHandler.sendToPlayer(FastTravelS2C.teleporte(s.id,
                x.f_82479_, x.f_82480_, x.f_82481_,
                g.f_82479_, g.f_82480_, g.f_82481_,
                s.centro.f_82479_, s.centro.f_82480_, s.centro.f_82481_,
                (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_, s.raioPlaneta), p);

        // Arrive is posted and the arrive command runs once per session, right after the teleport
        // succeeds.
        MinecraftForge.EVENT_BUS.post(new CosmosFastTravelEvent.Arrive(p, s.body, s.resource, s.amount));
        run(p, "arrive", s.body, s.nome, s.resource, s.amount, 0, "");
    }

    private static void concluir(Sessao s) {
        if (s.terminada)
            return;
        // Marking the session ended first makes later calls to concluir, cancelar or aplicar for
        // it do nothing.
        s.terminada = true;
        ServerPlayer p = s.player;
        // The two-argument remove drops the entry only if it still maps to this session, not to a
        // newer one.
        SESSOES.remove(p.m_20148_(), s);

        if (!p.m_9232_())
            NetworkHandler.sendToPlayer(FastTravelS2C.fim(s.id, false, ""), p);
        vistaFim(s);

        if (p.m_9232_() || !p.m_6084_() || p.m_284548_() != s.space)
            return;

        // Move the player to the end of the glide if they are more than six
        // blocks away from it.
        double meio = p.m_20206_() * 0.5;
        Vec3 glide = s.chegada.glide().m_82492_(0, meio, 0);
        // Squared distance, so 36 is six blocks.
        if (p.m_20182_().m_82557_(glide) > 36.0)
            ChampionsCosmosService.travelWithPod(p, s.space, glide);

        FastTravelConfig.Values cfg = FastTravelConfig.get();
        if (!cfg.autoLand)
            return;
        try {
            ChampionsCosmosService.discover(p, s.body);
            boolean ok = ChampionsCosmosService.enter(p, s.body);

            // A pending navigation entry is not a failure.
            if (!ok && !ChampionsCosmosService.navigationEntryPending(p, s.body))
                p.m_5661_(Component.m_237115_("gui.dragonminez.fasttravel.landing_later"), true);
        } catch (RuntimeException failure) {
            LOGGER.error("[viagem-rapida] the landing hand-off of {} failed",
                    p.m_36316_().getName(), failure);
        }
    }

    private static void aplicar(Sessao s, FastTravelRules.Event e, String reason) {
        if (s == null || s.terminada)
            return;
        switch (FastTravelRules.outcome(e, s.comprometida, s.teleportou)) {
            case COMPLETE -> {
                // Committing and marking it skipped makes the next tick try the teleport at once
                // rather than waiting for 1.95 s. The teleport still waits for the arrival chunk.
                s.comprometida = true;
                s.pulou = true;
                // On logout or server stop the teleport happens now and the
                // session ends at once.
                if (e == FastTravelRules.Event.LOGOUT || e == FastTravelRules.Event.SERVER_STOP) {
                    // On logout or stop the teleport does not wait for the arrival chunk. The
                    // session is then closed without concluir, so no end packet, glide correction
                    // or landing follow.
                    if (!s.teleportou)
                        teleportar(s, s.agora());
                    // teleportar may itself have ended the session through a veto, which already
                    // removed it and told watchers.
                    if (!s.terminada) {
                        s.terminada = true;
                        SESSOES.remove(s.player.m_20148_(), s);
                        vistaFim(s);
                    }
                }
            }
            case CANCEL_REFUND -> cancelar(s, reason);
            case CONCLUDE -> concluir(s);
            default -> {
            }
        }
    }

    private static void cancelar(Sessao s, String reason) {
        if (s.terminada)
            return;
        s.terminada = true;
        ServerPlayer p = s.player;
        SESSOES.remove(p.m_20148_(), s);

        // Nothing is refunded once the player has teleported.
        boolean devolver = !s.teleportou;
        boolean refunded = devolver && FastTravelCharge.refund(p, s.recibo);

        if (!p.m_9232_()) {
            NetworkHandler.sendToPlayer(FastTravelS2C.fim(s.id, true, reason), p);

            Component motivo = Component.m_237115_("gui.dragonminez.fasttravel.reason." + reason);
            // The refund wording is used only when a paid receipt was refunded. A free dash gets
            // the plain cancelled message.
            p.m_5661_(refunded && s.recibo != null && s.recibo.paid()
                    ? Component.m_237110_("gui.dragonminez.fasttravel.cancelled_refund", motivo)
                    : Component.m_237110_("gui.dragonminez.fasttravel.cancelled", motivo), true);
        }
        vistaFim(s);

        MinecraftForge.EVENT_BUS.post(new CosmosFastTravelEvent.Cancel(p, s.body, reason, refunded));
        run(p, "cancel", s.body, s.nome, s.resource, s.amount, 0, reason);
        LOGGER.info("[viagem-rapida] {} cancelled ({}), refunded={}", p.m_36316_().getName(), reason, refunded);
    }

    // ===== Who sees it =========================================================

    /**
     * Shows the session to one watcher, or to everybody tracking the player when
     * {@code para} is {@code null}.
     */
    private static void vista(Sessao s, ServerPlayer para) {
        ServerPlayer p = s.player;
        int decorrido = (int) Math.max(0, s.agora() - s.inicio);

        // Mode 6 is the arrival view, timed from the teleport minus the first 0.76 s of the
        // timeline and clamped at 0. Mode 5 is the departure view, timed from the start.
        FastTravelS2C pkt = s.teleportou
                ? FastTravelS2C.vista(6, s.id, p.m_19879_(),
                s.chegada.portal().f_82479_, s.chegada.portal().f_82480_, s.chegada.portal().f_82481_,
                (float) -s.chegada.n().f_82479_, (float) -s.chegada.n().f_82480_, (float) -s.chegada.n().f_82481_,
                6.5, s.cor, (int) Math.max(0, s.agora() - s.teleporteEm - FastTravelTimeline.ticks(0.76)))
                : FastTravelS2C.vista(5, s.id, p.m_19879_(),
                s.portal.f_82479_, s.portal.f_82480_, s.portal.f_82481_,
                (float) s.dir.f_82479_, (float) s.dir.f_82480_, (float) s.dir.f_82481_,
                6.5, s.cor, decorrido);
        try {
            if (para != null)
                NetworkHandler.sendToPlayer(pkt, para);
            else
                NetworkHandler.sendToTrackingEntity(pkt, p);
        } catch (RuntimeException ignored) {
        }
    }

    private static void vistaFim(Sessao s) {
        try {
            NetworkHandler.sendToTrackingEntity(FastTravelS2C.vistaFim(s.id, s.player.m_19879_()), s.player);
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent
    public static void rastreando(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer alvo) || !(e.getEntity() instanceof ServerPlayer quem))
            return;
        Sessao s = SESSOES.get(alvo.m_20148_());
        // Players who start tracking mid-dash get the current view, with elapsed time taken from
        // the session clock.
        if (s != null && !s.terminada)
            vista(s, quem);
    }

    // ===== Veto =================================================================

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ataque(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p))
            return;
        // The cancel and interrupt run at HIGH priority, ahead of normal-priority attack
        // listeners.
        Sessao s = SESSOES.get(p.m_20148_());
        if (s == null || s.terminada)
            return;

        // After the point of no return every attack is cancelled; before it, a
        // hit from another living entity interrupts the dash.
        boolean deAlguem = e.getSource().m_7639_() instanceof LivingEntity atacante && atacante != p;
        // Once committed, every attack is cancelled, including ones with no living source.
        if (s.comprometida) {
            e.setCanceled(true);
            return;
        }
        if (deAlguem)
            aplicar(s, FastTravelRules.Event.HIT, Reason.HIT);
    }

    @SubscribeEvent
    public static void morte(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p))
            return;
        Sessao s = SESSOES.get(p.m_20148_());
        if (s == null)
            return;
        aplicar(s, FastTravelRules.Event.DEATH, Reason.DEAD);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p))
            return;
        COTAS.remove(p.m_20148_());
        PREAQUECIDO.remove(p.m_20148_());
        INICIOS.remove(p.m_20148_());

        Sessao s = SESSOES.get(p.m_20148_());
        if (s == null)
            return;
        try {
            aplicar(s, FastTravelRules.Event.LOGOUT, Reason.LOGOUT);
        } catch (RuntimeException failure) {
            LOGGER.error("[viagem-rapida] logout handling failed", failure);
        }

        // The entry is removed even if handling the logout threw, so a dead session never stays
        // behind.
        SESSOES.remove(p.m_20148_(), s);
    }

    @SubscribeEvent
    public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p))
            return;
        Sessao s = SESSOES.get(p.m_20148_());
        if (s != null)
            aplicar(s, FastTravelRules.Event.MOVED, Reason.MOVED);
    }

    // ===== Discovery ======================================

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p))
            return;
        try {
            observar(p);
        } catch (RuntimeException failure) {
            LOGGER.warn("[viagem-rapida] landing check failed: {}", failure.toString());
        }
        sincronizar(p);
    }

    @SubscribeEvent
    public static void jogador(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p))
            return;
        // Every 40 ticks, offset by entity id so players are spread across ticks.
        if ((p.f_19797_ + (p.m_19879_() & 31)) % 40 != 0)
            return;
        // Example: entity id 37 gives an offset of 5, so the check runs at tick counts 35, 75, 115
        // and so on.
        try {
            observar(p);
        } catch (RuntimeException failure) {
            LOGGER.debug("[viagem-rapida] landing check: {}", failure.toString());
        }
    }

    /*
     * Other cosmos travel is refused while a dash is running.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void viagemDoCosmos(CosmosBodyTravelEvent e) {
        // Runs at HIGH priority, so other listeners see the travel event already cancelled.
        if (e.player() != null && busy(e.player()))
            e.setCanceled(true);
    }

    // ===== Lifecycle =============================================================

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        // The membership check avoids adding the blocker twice when the server starts again in the
        // same JVM.
        if (!TravessiaService.BLOCKERS.contains(BLOQUEIO_TRAVESSIA))
            TravessiaService.BLOCKERS.add(BLOQUEIO_TRAVESSIA);

        String erro = FastTravelConfig.load();
        if (erro != null)
            LOGGER.error("[viagem-rapida] {} is broken, using the defaults: {}",
                    "fast_travel.json", erro);
        // Resetting the cache time forces the canonical map to be rebuilt against the new server's
        // definitions and tick count.
        canonicosEm = Long.MIN_VALUE;
    }

    /*
     * Blocks crossings for players in a dash.
     */
    private static final Predicate<ServerPlayer> BLOQUEIO_TRAVESSIA = FastTravelService::busy;

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        for (Sessao s : List.copyOf(SESSOES.values())) {
            try {
                aplicar(s, FastTravelRules.Event.SERVER_STOP, Reason.SERVER);
            } catch (RuntimeException failure) {
                LOGGER.error("[viagem-rapida] stopping: session {} failed", s.id, failure);
            }
        }
        // Sessions are cleared after every stop event has been applied, so a session whose
        // handling failed is dropped anyway.
        SESSOES.clear();
        COTAS.clear();
        INICIOS.clear();
        clearHooks();
        FastTravelPermissions.reset();
        canonicosEm = Long.MIN_VALUE;
    }

    // ===== Commands ============================================================

    private static void run(ServerPlayer p, String trigger, String body, String nome, String resource, long amount,
                            double km, String reason) {
        String template = COMMANDS.get(trigger);
        if (template == null || template.isBlank())
            return;

        if (p == null)
            return;
        MinecraftServer server = p.f_8924_;

        String cmd = template
                .replace("{player}", p.m_36316_().getName())
                .replace("{uuid}", p.m_20148_().toString())
                .replace("{body}", body == null ? "" : body)
                .replace("{name}", nome == null ? "" : nome)
                .replace("{resource}", resource == null ? "" : resource)
                .replace("{cost}", Long.toString(amount))
                .replace("{km}", Double.toString(km))
                .replace("{reason}", reason == null ? "" : reason);
        // Only one leading slash is stripped.
        if (cmd.startsWith("/"))
            cmd = cmd.substring(1);
        try {
            // Runs through the server's command dispatcher. A failing command is logged and never
            // breaks the dash.
            server.m_129892_().m_230957_(server.m_129893_().m_81324_(), cmd);
        } catch (RuntimeException failure) {
            LOGGER.warn("[viagem-rapida] the '{}' command failed: {}", trigger, failure.toString());
        }
    }

    /** One line per running session, for operators. */
    public static List<String> sessions() {
        List<String> out = new ArrayList<>();
        for (Sessao s : SESSOES.values())
            out.add(String.format(Locale.ROOT, "%s -> %s session=%d t=%.2f committed=%s teleported=%s paid=%d %s",
                    s.player.m_36316_().getName(), s.body, s.id, s.t(s.agora()),
                    s.comprometida, s.teleportou, s.amount, s.resource));
        return out;
    }

    // ===== Types =================================================================

    /**
     * Why a dash would not start or was cancelled.
     *
     * <p>Cancellation reasons are also the suffix of the
     * {@code gui.dragonminez.fasttravel.reason.} translation keys.
     */
    public static final class Reason {
        public static final String DISABLED = "disabled";
        public static final String WORLD = "world";
        public static final String PERMISSION = "permission";
        /** Standing somewhere that is not space. */
        public static final String NOT_SPACE = "not_space";
        public static final String UNKNOWN = "unknown";
        public static final String NOT_LANDABLE = "not_landable";
        /** Blocked by the server configuration. */
        public static final String TARGET_BLOCKED = "target_blocked";
        public static final String LOCKED = "locked";
        /** The body exists, but navigation to it is not possible right now. */
        public static final String TARGET_STATE = "target_state";
        public static final String TOO_CLOSE = "too_close";
        public static final String COOLDOWN = "cooldown";
        public static final String BUSY = "busy";
        public static final String COMBAT = "combat";
        public static final String SCENE = "scene";
        public static final String POD = "pod";
        public static final String FLIGHT = "flight";
        public static final String INSTANCE = "instance";
        public static final String EVENT = "event";
        public static final String STATE = "player_state";
        /** Not enough of the chosen resource. */
        public static final String FUNDS = "funds";
        public static final String ECONOMY = "economy";
        /** The policy or price hook refused, or failed. */
        public static final String POLICY = "policy";
        public static final String DENIED = "denied";
        public static final String PRICE_CHANGED = "price_changed";
        /** No clear dash direction. */
        public static final String PATH = "path";
        /** The player is already at the body. */
        public static final String HERE = "here";
        /** Below the Leviatã withdrawal line. */
        public static final String DEPTH = "depth";
        public static final String LOADING = "loading";
        public static final String CANCELLED = "cancelled";
        public static final String HIT = "hit";
        public static final String DEAD = "dead";
        public static final String LOGOUT = "logout";
        public static final String MOVED = "moved";
        /** The teleport itself was vetoed. */
        public static final String VETO = "veto";
        public static final String SERVER = "server";

        private Reason() {
        }
    }

    /**
     * The result of a quote.
     *
     * @param status   0 ready, 1 locked, 2 cooldown, 3 unavailable, 4 disabled
     * @param cooldown seconds remaining until the next dash, 0 if none
     * @param blocks   distance to the body's entry shell, in blocks
     * @param def      the destination, or {@code null} when it was not resolved
     */
    public record Quote(int status, String reason, String resource, long amount, int cooldown,
                        double blocks, boolean free, CosmosBodyDefinition def) {
        boolean ready() {
            return status == 0;
        }

        /**
         * The distance in kilometres.
         */
        double km() {
            return FastTravelRules.km(blocks);
        }

        FastTravelS2C packet(String body) {
            return FastTravelS2C.cotacao(body, status, reason, resource, amount, cooldown, km());
        }
    }

    /**
     * A dash in progress.
     *
     * <p>{@code traduzivel} decides whether {@link #nome} is a translation key or
     * literal text.
     */
    static final class Sessao {
        final long id;
        final ServerPlayer player;
        final String body;
        final String nome;
        final boolean traduzivel;
        final boolean free;

        final Vec3 hold;
        final Vec3 dir;
        final Vec3 portal;
        final FastTravelRules.Arrival chegada;
        final Vec3 centro;
        final double raioPlaneta;
        final ServerLevel space;
        final String resource;
        final long amount;
        final FastTravelCharge.Receipt recibo;
        final int cor;
        final boolean real;
        final long inicio;
        long teleporteEm = -1;
        /**
         * Tick at which waiting for the arrival chunk began, or -1 before that.
         */
        long esperaDesde = -1;
        final ChunkPos ticket;

        boolean comprometida;
        boolean teleportou;
        boolean pronto;
        boolean pulou;
        boolean terminada;

        Sessao(long id, ServerPlayer player, String body, String nome, boolean traduzivel, boolean free,
               Vec3 hold, Vec3 dir, Vec3 portal, FastTravelRules.Arrival chegada,
               Vec3 centro, double raioPlaneta, ServerLevel space, String resource, long amount,
               FastTravelCharge.Receipt recibo, int cor, boolean real, long inicio, ChunkPos ticket) {
            this.id = id;
            this.player = player;
            this.body = body;
            this.nome = nome;
            this.traduzivel = traduzivel;
            this.free = free;
            this.hold = hold;
            this.dir = dir;
            this.portal = portal;
            this.chegada = chegada;
            this.centro = centro;
            this.raioPlaneta = raioPlaneta;
            this.space = space;
            this.resource = resource;
            this.amount = amount;
            this.recibo = recibo;
            this.cor = cor;
            this.real = real;
            this.inicio = inicio;
            this.ticket = ticket;
        }

        long agora() {
            return CutsceneClock.ticks(player.f_8924_, real);
        }

        /**
         * Seconds on the session clock at 20 ticks a second. Example: 39 ticks in is 1.95 s, the
         * teleport time.
         */
        double t(long agora) {
            return (agora - inicio) / 20.0;
        }
    }
}
