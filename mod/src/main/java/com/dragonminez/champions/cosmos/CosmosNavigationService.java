/*
 * Steers a player, or the entity returned by the player's m_20202_, toward a cosmic body or toward
 * an arbitrary point, one step per player tick, and also serves paged radar catalogs. request and
 * solicitarPonto check the player, build a Route and store it in ROUTES under the player's UUID.
 * tick then advances that route, handing point routes (non-null ponto) to tickPonto. Every ending
 * passes through finish, which removes the route, runs aoAcabar, clears the pod flag and sends a
 * final CosmosNavigationS2C; send reports progress after each tick. Logout, death, attack,
 * dimension-change and server-stop events cancel or finish routes, while REQUESTS and
 * RADAR_REQUESTS throttle requests per player.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.bosses.fenda.FendaRegras;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.flight.FlightVisualSyncService;
import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.CosmosNavigationS2C;
import com.dragonminez.champions.network.CosmosPlanetLevelsS2C;
import com.dragonminez.champions.network.CosmosRadarCatalogS2C;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.server.util.GravityLogic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CosmosNavigationService {
    /**
     * At most one route per player; an entry existing here is exactly what active reports, and
     * finish is the only place that removes one outside server stop.
     */
    private static final Map<UUID, Route> ROUTES = new HashMap<>();
    /**
     * Server tick of each player's last navigation request, shared by request and solicitarPonto,
     * so each throttles the other.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Server tick of each player's last radar call; radar accepts at most one call per 5 ticks.
     */
    private static final Map<UUID, Long> RADAR_REQUESTS = new HashMap<>();
    /**
     * Consecutive ticks a route may wait without moving before it ends as "blocked"; any
     * successful move resets the count.
     */
    private static final int STALL_LIMIT_TICKS = 100;

    private CosmosNavigationService() {}

    /**
     * False for a null player; otherwise true only while ROUTES holds a route for that UUID.
     */
    public static boolean active(ServerPlayer player) {
        return player != null && ROUTES.containsKey(player.m_20148_());
    }

    /**
     * Gives the stored body id, which for point routes is the routeId passed to solicitarPonto;
     * empty string when there is no route.
     */
    public static String target(ServerPlayer player) {
        Route route = player == null ? null : ROUTES.get(player.m_20148_());
        return route == null ? "" : route.body;
    }

    /**
     * Sends one page of the radar catalog, plus planet levels when PlanetPower is enabled.
     */
    public static void radar(ServerPlayer player, int requestedPage) {
        long now = player.f_8924_.m_129921_();
        // Throttle: with the last call at tick 100, a call at 104 is dropped (105 > 104) and one
        // at 105 passes; the -10 default lets the first call through.
        if (RADAR_REQUESTS.getOrDefault(player.m_20148_(), -10L) + 5L > now) return;
        RADAR_REQUESTS.put(player.m_20148_(), now);
        // Outside the configured space dimension, or with the feature off, an empty page 0 of 1 is
        // sent so the client still gets an answer.
        if (!ChampionsCosmosConfig.get().enabled || !player.m_9236_().m_46472_().m_135782_().toString()
                .equals(ChampionsCosmosConfig.get().spaceDimension)) {
            NetworkHandler.sendToPlayer(new CosmosRadarCatalogS2C(ChampionsCosmosConfig.get().spaceDimension, 0, 1,
                    List.of()), player);
            return;
        }
        // Keeps the same bodies navigable accepts, apart from the destination-registry check, and
        // also drops destroyed ones; sorting by id keeps pages stable between calls.
        var definitions = ChampionsCosmosService.definitions().stream()
                .filter(body -> body.kind() != CosmosBodyKind.ASTEROID)
                .filter(body -> ChampionsCosmosService.sameMiningScope(body, player))
                .filter(body -> ChampionsCosmosService.discovered(player, body.id()))
                .filter(body -> ChampionsCosmosService.effectivePolicyForMining(body)
                        != CosmosDestructionPolicy.INSTANCE_TEMPORARY
                        || ChampionsInstanceService.membership(player).isInstance())
                .filter(body -> ChampionsCosmosService.state(body.id(), player)
                        != CosmosBodyState.DESTROYED)
                .sorted(Comparator.comparing(CosmosBodyDefinition::id))
                .toList();
        int size = 128;
        // Ceiling division: 300 bodies give (300 + 127) / 128 = 3 pages, and an empty list still
        // counts as 1 page.
        int pages = Math.max(1, (definitions.size() + size - 1) / size);
        // Clamps the page: requesting 7 of 3 pages yields 2, and a negative request yields 0.
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        var selected = definitions.stream().skip((long) page * size).limit(size).toList();
        // Snapshots and labels are mapped from the same selected list, so their indexes match; a
        // label carries the translation key with true, or a generated name with false when the key
        // is blank.
        NetworkHandler.sendToPlayer(new CosmosRadarCatalogS2C(player.m_9236_().m_46472_().m_135782_().toString(),
                page, pages, selected.stream().map(body -> ChampionsCosmosService.radarSnapshot(player, body)).toList(),
                selected.stream().map(body -> new CosmosRadarCatalogS2C.Label(
                        body.translationKey().isBlank() ? CosmosPlanetNames.of(body) : body.translationKey(),
                        !body.translationKey().isBlank())).toList()), player);
        // Anuncia o nível de poder junto do catálogo; sem a feature, nada é enviado.
        var power = PlanetPower.config();
        if (power != null && power.enabled) {
            // Only landable shared-cell bodies on the current page get a level entry.
            var levels = selected.stream()
                    .filter(body -> body.landable() && body.kind().landable()
                            && body.surfaceMode() == CosmosSurfaceMode.SHARED_CELL)
                    .map(body -> new CosmosPlanetLevelsS2C.Entry(body.id(),
                            PlanetPower.level(body.id())))
                    .toList();
            NetworkHandler.sendToPlayer(new CosmosPlanetLevelsS2C(player.m_9236_().m_46472_().m_135782_().toString(),
                    levels), player);
        }
    }

    /**
     * Checks shared by request and by every body-route tick, so a body that becomes undiscovered,
     * off-limits or non-enterable ends an active route. A null state counts as navigable.
     */
    public static boolean navigable(ServerPlayer player, CosmosBodyDefinition body) {
        if (player == null || body == null || body.kind() == CosmosBodyKind.ASTEROID
                || !ChampionsCosmosService.sameMiningScope(body, player)
                || !ChampionsCosmosService.discovered(player, body.id())) {
            return false;
        }
        if (ChampionsCosmosService.effectivePolicyForMining(body) == CosmosDestructionPolicy.INSTANCE_TEMPORARY
                && !ChampionsInstanceService.membership(player).isInstance()) {
            return false;
        }
        if (!SpacePodDestinationRegistry.canNavigateToBody(player, body)) {
            return false;
        }
        var state = ChampionsCosmosService.state(body.id(), player);
        return state == null || state.enterable();
    }

    /**
     * Starts a body route and returns true only once it is stored. The throttle stamp is written
     * before any check, so refused requests still count.
     */
    public static boolean request(ServerPlayer player, String id, UUID generation) {
        if (player == null || !player.f_8924_.m_18695_()) return false;
        long now = player.f_8924_.m_129921_();
        // With the last request at tick 200, a new one at 209 is refused (210 > 209); the -20
        // default lets the first request pass.
        if (REQUESTS.getOrDefault(player.m_20148_(), -20L) + 10L > now) return false;
        REQUESTS.put(player.m_20148_(), now);
        // Any existing route ends as "cancelled" before validation, so even a refused new request
        // stops the old route.
        if (active(player)) finish(player, "cancelled");
        var body = ChampionsCosmosService.definition(id);
        if (!eligible(player) || !navigable(player, body)
                || !ChampionsCosmosService.generation(id, player).equals(generation)) {
            send(player, null, false, "unavailable");
            return false;
        }
        // A listener that cancels the travel event denies the request.
        if (MinecraftForge.EVENT_BUS.post(new CosmosBodyTravelEvent(
                player, id, CosmosBodyTravelEvent.Action.NAVIGATE))) {
            send(player, null, false, "denied");
            return false;
        }
        Entity mover = mover(player);
        // Clearance is the largest of mover width, mover height and player height, plus 2; a mover
        // 1.0 wide and 2.0 tall carrying a 1.8-tall player gives 4.0.
        double clearance = Math.max(mover.m_20205_(), Math.max(mover.m_20206_(), player.m_20206_())) + 2.0F;
        // Non-landable bodies are approached only to their outer shell: atmosphere 500, entry 400,
        // padding 16 and width 1 give 500 + 16 + 32 + 1 = 549.
        double radius = body.landable()
                ? CosmosNavigationMath.arrivalRadius(body.collisionRadius(), body.entryRadius(),
                ChampionsCosmosConfig.get().entryDistancePadding, clearance)
                : Math.max(body.atmosphereRadius(), body.entryRadius())
                + ChampionsCosmosConfig.get().entryDistancePadding + 32.0 + mover.m_20205_();
        // Refuses rather than aiming at an infinite or NaN radius.
        if (!Double.isFinite(radius)) {
            send(player, null, false, "blocked");
            return false;
        }
        Vec3 destination = CosmosNavigationMath.approach(mover.m_20182_(),
                new Vec3(body.x(), body.y(), body.z()), radius);
        // The deadline uses server ticks, and the membership and body position are captured so
        // tick can end the route when either one changes.
        Route route = new Route(id, generation, mover, destination,
                now + ChampionsCosmosConfig.get().navigationTimeoutTicks, ChampionsInstanceService.membership(player),
                new Vec3(body.x(), body.y(), body.z()));
        // Drops any pending entry before the new route takes over.
        ChampionsCosmosService.cancelPendingEntry(player);
        ROUTES.put(player.m_20148_(), route);
        // The pod flag is cleared again in finish.
        if (mover instanceof SpacePodEntity pod) pod.setNavigationActive(true);
        send(player, route, true, "travelling");
        return true;
    }

    /**
     * With no route, only a pending body entry is cancelled.
     */
    public static void cancel(ServerPlayer player) {
        if (active(player)) finish(player, "cancelled");
        else ChampionsCosmosService.cancelPendingEntry(player);
    }

    /**
     * The entity that actually moves; tick and tickPonto compare it against route.mover, so
     * switching to another entity ends the route.
     */
    private static Entity mover(ServerPlayer player) {
        return player.m_20202_() == null ? player : player.m_20202_();
    }

    /**
     * Starts a point route that steers to destino, first through intermediario when given. The
     * route stores routeId as its body and uses a wall-clock limit instead of the tick deadline
     * (expires is Long.MAX_VALUE). valida is polled on each tick, and finish runs aoAcabar once
     * for any ending.
     */
    public static boolean solicitarPonto(ServerPlayer player, String routeId, Vec3 destino,
            Vec3 intermediario, Supplier<Boolean> valida, Runnable aoAcabar, double escalaMax, long limiteMs) {
        if (player == null || !player.f_8924_.m_18695_() || destino == null) return false;
        long now = player.f_8924_.m_129921_();
        if (REQUESTS.getOrDefault(player.m_20148_(), -20L) + 10L > now) return false;
        REQUESTS.put(player.m_20148_(), now);
        if (active(player)) finish(player, "cancelled");
        if (!eligible(player)) {
            send(player, null, false, "unavailable");
            return false;
        }
        Entity mover = mover(player);
        // destino serves as both destination and body position, but only ponto and intermediario
        // steer this kind of route.
        Route route = new Route(routeId, new UUID(0L, 0L), mover, destino, Long.MAX_VALUE,
                ChampionsInstanceService.membership(player), destino);
        route.ponto = destino;
        route.intermediario = intermediario;
        route.valida = valida;
        route.aoAcabar = aoAcabar;
        // escalaMax of at least 1 keeps escala from ever dropping below 1.
        route.escalaMax = Math.max(1.0, escalaMax);
        route.ultimoMs = System.currentTimeMillis();
        // The limit is at least one second: limiteMs 500 becomes ultimoMs + 1000.
        route.limiteMs = route.ultimoMs + Math.max(1000L, limiteMs);
        ChampionsCosmosService.cancelPendingEntry(player);
        ROUTES.put(player.m_20148_(), route);
        if (mover instanceof SpacePodEntity pod) pod.setNavigationActive(true);
        send(player, route, true, "travelling");
        return true;
    }

    /**
     * Retargets a running point route and drops its waypoint so the mover heads straight to the
     * new point; body routes are ignored.
     */
    public static void moverPonto(ServerPlayer player, Vec3 destino) {
        Route route = player == null ? null : ROUTES.get(player.m_20148_());
        if (route == null || route.ponto == null || destino == null) return;
        route.ponto = destino;
        route.intermediario = null;
    }

    /**
     * Ends a point route as "arrived" and so skips cancelNavigationEntry; body routes are left
     * alone.
     */
    public static void encerrarPonto(ServerPlayer player) {
        Route route = player == null ? null : ROUTES.get(player.m_20148_());
        if (route == null || route.ponto == null) return;
        finish(player, "arrived");
    }

    /**
     * Collision predicate for point routes. It is true when the step's swept box, widened by 0.05,
     * fails either level check, or when asteroid resolution changes the step by more than 1e-8
     * squared. These are the same tests that block body routes.
     */
    private static boolean colidePonto(ServerPlayer player, Entity mover, Vec3 step) {
        AABB swept = mover.m_20191_().m_82369_(step).m_82400_(0.05);
        return !player.m_9236_().m_6857_().m_61935_(swept)
                || !player.m_9236_().m_45756_(mover, swept)
                || ChampionsCosmosService.resolveSolidAsteroidMovement(mover, mover.m_20182_(), step)
                .m_82557_(step) > 1e-8;
    }

    /**
     * Point-route tick. A null valida counts as valid, but a null result from it counts as
     * invalid.
     */
    private static void tickPonto(ServerPlayer player, Route route) {
        Boolean vale = route.valida == null ? Boolean.TRUE : route.valida.get();
        if (!eligible(player) || mover(player) != route.mover || !route.mover.m_6084_()
                || !route.membership.equals(ChampionsInstanceService.membership(player))
                || !Boolean.TRUE.equals(vale)) {
            finish(player, "unavailable");
            return;
        }
        // Uses wall-clock milliseconds, so the limit and the step scale do not depend on tick
        // rate.
        long agora = System.currentTimeMillis();
        if (agora >= route.limiteMs) {
            finish(player, "timeout");
            return;
        }
        long dt = agora - route.ultimoMs;
        route.ultimoMs = agora;
        // Scales the step by elapsed time against a 50 ms baseline: dt 150 with escalaMax 4 gives
        // 3, dt 20 gives 1, and dt 400 gives 8, clamped to 4.
        route.escala = Math.max(1.0, Math.min(route.escalaMax, dt / 50.0));
        Entity mover = route.mover;
        // More than 3 units (squared 9) from the position saved after the last step means
        // something else moved the mover, so the route ends.
        if (mover.m_20182_().m_82557_(route.last) > 9.0) {
            finish(player, "interrupted");
            return;
        }
        // The waypoint is dropped once the mover is within 96 units of it, and steering then moves
        // to ponto.
        if (route.intermediario != null && mover.m_20182_().m_82557_(route.intermediario) < 96.0 * 96.0)
            route.intermediario = null;
        Vec3 alvo = route.intermediario != null ? route.intermediario : route.ponto;
        Vec3 delta = alvo.m_82546_(mover.m_20182_());
        if (delta.m_82553_() < 0.25) {
            finish(player, "arrived");
            return;
        }
        double k = route.escala;
        // Both the speed and the 0.22 turn factor grow with k, so a slow tick covers the distance
        // of several ticks.
        Vec3 step = CosmosNavigationMath.step(delta, route.velocity, speed(player, mover) * k, 0.22 * k);
        AABB swept = mover.m_20191_().m_82369_(step).m_82400_(0.05);
        // When the swept area fails the chunk check, the route waits: it requests a level-1 ticket
        // for the chunk at the box centre, zeroes its motion and counts a stalled tick.
        if (step.m_82556_() >= 1e-8 && !player.m_284548_().m_151572_(
                Mth.m_14107_(swept.f_82288_), Mth.m_14107_(swept.f_82290_), Mth.m_14107_(swept.f_82291_),
                Mth.m_14107_(swept.f_82293_))) {
            if (++route.stalledTicks > STALL_LIMIT_TICKS) {
                finish(player, "blocked");
                return;
            }
            ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(swept.m_82399_()));
            player.m_284548_().m_7726_().m_8387_(TicketType.f_9449_, chunk, 1, chunk);
            route.velocity = Vec3.f_82478_;
            route.last = mover.m_20182_();
            mover.m_20256_(Vec3.f_82478_);
            send(player, route, true, "travelling");
            return;
        }
        // desviar receives the step, the remaining distance and colidePonto. A null result means
        // no usable step, which counts as a stall; otherwise the returned vector is the move made.
        double[] certo = FendaRegras.desviar(new double[]{step.f_82479_, step.f_82480_, step.f_82481_},
                delta.m_82553_(), q -> colidePonto(player, mover, new Vec3(q[0], q[1], q[2])));
        if (certo == null) {
            if (++route.stalledTicks > STALL_LIMIT_TICKS) {
                finish(player, "blocked");
                return;
            }
            route.velocity = Vec3.f_82478_;
            route.last = mover.m_20182_();
            mover.m_20256_(Vec3.f_82478_);
            send(player, route, true, "travelling");
            return;
        }
        route.stalledTicks = 0;
        Vec3 before = mover.m_20182_();
        mover.m_6478_(MoverType.SELF, new Vec3(certo[0], certo[1], certo[2]));
        // Velocity is the displacement actually achieved, which may be shorter than requested
        // after m_6478_; it feeds the next step and, divided by escala, the client.
        route.velocity = mover.m_20182_().m_82546_(before);
        route.last = mover.m_20182_();
        mover.m_20256_(Vec3.f_82478_);
        if (mover instanceof SpacePodEntity pod) pod.m_7332_(player);
        // The chunk-map update happens only when the server's player list still maps this UUID to
        // this very object.
        if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player) player.m_284548_().m_7726_().m_8385_(player);
        if (player.f_8906_ != null) player.f_8906_.m_9953_();
        send(player, route, true, "travelling");
    }

    /**
     * The player must be in the space dimension with navigation enabled, must pass several of
     * their own status flags, and must not be busy in combat.
     */
    static boolean eligible(ServerPlayer player) {
        var config = ChampionsCosmosConfig.get();
        if (!config.enabled || !config.navigationEnabled || !player.m_6084_() || player.m_5833_() ||
                !player.m_9236_().m_46472_().m_135782_().toString().equals(config.spaceDimension)
                || ChampionsCombatCoordinator.isBusy(player.m_20148_()) || player.f_20916_ > 0
                || player.m_6117_()) return false;
        // Pod travel requires riding an alive SpacePodEntity that the player owns and whose
        // m_6688_ is the player; riding anything else makes the player ineligible.
        boolean pod = player.m_20202_() instanceof SpacePodEntity ship && ship.m_6084_()
                && ship.m_6688_() == player && ship.isOwnedBy(player);
        if (player.m_20159_() && !pod) return false;
        // Without a pod, the active fly skill at level 1 or more, positive energy and flight not
        // hard-stopped are all needed. With no stats capability, only the pod decides.
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
            if (!data.getStatus().isAlive() || data.getStatus().isStunned()
                    || data.getStatus().isActionCharging() || data.getCooldowns().hasCooldown("CombatTimer")) {
                return false;
            }
            Skill fly = data.getSkills().getSkill("fly");
            return pod || (fly != null && fly.isActive() && fly.getLevel() > 0
                    && data.getResources().getCurrentEnergy() > 0 && !GravityLogic.isFlightHardStopped(player));
        }).orElse(pod);
    }

    /**
     * Travel moves at four times the base speed, so a base of 0.6 covers 2.4 units per tick.
     */
    private static double speed(ServerPlayer player, Entity mover) {
        return baseSpeed(player, mover) * 4.0;
    }

    /**
     * Pod speed is 0.45 times its f_22280_ attribute. Player speed is 0.6 × (1 + 0.2 × fly level)
     * × scale × gravity, where scale is fly speed / 0.35 clamped to 0.25..4 (1 when missing) and
     * gravity is clamped to 0..1. Fly level 5, fly speed 0.7 and gravity 1 give 0.6 × 2 × 2 = 2.4.
     * Either result is capped at navigationMaxSpeed.
     */
    private static double baseSpeed(ServerPlayer player, Entity mover) {
        double cap = ChampionsCosmosConfig.get().navigationMaxSpeed;
        if (mover instanceof SpacePodEntity pod) return Math.min(cap, pod.m_21133_(Attributes.f_22280_) * 0.45);
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
            double attr = player.m_21204_().m_22171_(EntityAttributes.FLY_SPEED.get())
                    ? player.m_21133_(EntityAttributes.FLY_SPEED.get()) : 0.0;
            double scale = attr <= 0 ? 1.0 : Math.max(0.25, Math.min(4.0, attr / 0.35));
            double gravity = GravityLogic.getFlyFactor(player);
            return Math.min(cap, 0.6 * (1.0 + 0.2 * data.getSkills().getSkillLevel("fly"))
                    * scale * Math.max(0.0, Math.min(1.0, gravity)));
        }).orElse(0.0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Route route = ROUTES.get(player.m_20148_());
        if (route == null) return;
        if (route.ponto != null) {
            tickPonto(player, route);
            return;
        }
        var body = ChampionsCosmosService.definition(route.body);
        if (!eligible(player) || mover(player) != route.mover || !route.mover.m_6084_()
                || !route.membership.equals(ChampionsInstanceService.membership(player)) || !navigable(player, body)
                || !route.generation.equals(ChampionsCosmosService.generation(route.body, player))) {
            finish(player, "unavailable");
            return;
        }
        if (player.f_8924_.m_129921_() >= route.expires) {
            finish(player, "timeout");
            return;
        }
        Entity mover = route.mover;
        // Exact comparison: any shift of the body's coordinates since the request interrupts the
        // route.
        if (!route.bodyPosition.equals(new Vec3(body.x(), body.y(), body.z()))) {
            finish(player, "interrupted");
            return;
        }
        // Entry phase: the player must stay within the entry radius plus padding, and entry is
        // retried every 20 server ticks until enter finishes the route.
        if (route.entering) {
            double entryRange = body.entryRadius() + ChampionsCosmosConfig.get().entryDistancePadding;
            if (player.m_20191_().m_82399_().m_82557_(route.bodyPosition) > entryRange * entryRange) {
                finish(player, "interrupted");
                return;
            }
            if (player.f_8924_.m_129921_() % 20 == 0) enter(player, route);
            // enter may already have ended the route, so "preparing" is sent only while it is
            // still active.
            if (active(player)) send(player, route, true, "preparing");
            return;
        }
        if (mover.m_20182_().m_82557_(route.last) > 9.0) {
            finish(player, "interrupted");
            return;
        }
        Vec3 delta = route.destination.m_82546_(mover.m_20182_());
        if (delta.m_82553_() < 0.25) {
            // Landable bodies switch to the entry phase instead of finishing; other bodies end at
            // their approach point.
            if (body.landable()) {
                route.entering = true;
                enter(player, route);
            } else finish(player, "arrived");
            return;
        }
        double speed = speed(player, mover);
        Vec3 step = CosmosNavigationMath.step(delta, route.velocity, speed, 0.22);
        AABB swept = mover.m_20191_().m_82369_(step).m_82400_(0.05);
        if (step.m_82556_() >= 1e-8 && !player.m_284548_().m_151572_(
                Mth.m_14107_(swept.f_82288_), Mth.m_14107_(swept.f_82290_),
                Mth.m_14107_(swept.f_82291_), Mth.m_14107_(swept.f_82293_))) {
            if (++route.stalledTicks > STALL_LIMIT_TICKS) {
                finish(player, "blocked");
                return;
            }
            ChunkPos requestedChunk = new ChunkPos(BlockPos.m_274446_(swept.m_82399_()));
            player.m_284548_().m_7726_().m_8387_(
                    TicketType.f_9449_, requestedChunk, 1, requestedChunk);
            route.velocity = Vec3.f_82478_;
            route.last = mover.m_20182_();
            mover.m_20256_(Vec3.f_82478_);
            send(player, route, true, "travelling");
            return;
        }
        // Unlike point routes, body routes do not look for a detour. A zero-length step or any
        // collision ends the route as "blocked" at once.
        route.stalledTicks = 0;
        if (step.m_82556_() < 1e-8 || !player.m_9236_().m_6857_().m_61935_(swept)
                || !player.m_9236_().m_45756_(mover, swept)
                || ChampionsCosmosService.resolveSolidAsteroidMovement(mover, mover.m_20182_(), step)
                .m_82557_(step) > 1e-8) {
            finish(player, "blocked");
            return;
        }
        Vec3 before = mover.m_20182_();
        mover.m_6478_(MoverType.SELF, step);
        route.velocity = mover.m_20182_().m_82546_(before);
        route.last = mover.m_20182_();
        mover.m_20256_(Vec3.f_82478_);
        if (mover instanceof SpacePodEntity pod) pod.m_7332_(player);
        if (player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player) {
            player.m_284548_().m_7726_().m_8385_(player);
        }
        if (player.f_8906_ != null) player.f_8906_.m_9953_();
        send(player, route, true, "travelling");
    }

    /**
     * transferring stays true while ChampionsCosmosService.enter runs, so a dimension change fired
     * inside it is read as this route's arrival. A failed entry ends as "denied" only when no
     * entry is left pending; otherwise the route keeps waiting.
     */
    private static void enter(ServerPlayer player, Route route) {
        route.transferring = true;
        try {
            if (ChampionsCosmosService.enter(player, route.body)) finish(player, "arrived");
            else if (!ChampionsCosmosService.navigationEntryPending(player, route.body)) {
                finish(player, "denied");
            }
        } finally {
            route.transferring = false;
        }
    }

    /**
     * The route is removed before aoAcabar runs, so a cancel triggered from inside the callback
     * finds nothing and cannot run it twice. Only endings other than "arrived" cancel the pending
     * body entry.
     */
    private static void finish(ServerPlayer player, String reason) {
        Route route = ROUTES.remove(player.m_20148_());
        if (route == null) return;
        if (route.aoAcabar != null) route.aoAcabar.run();
        if (!"arrived".equals(reason)) ChampionsCosmosService.cancelNavigationEntry(player, route.body);
        if (route.mover instanceof SpacePodEntity pod) pod.setNavigationActive(false);
        route.mover.m_20256_(Vec3.f_82478_);
        send(player, route, false, reason);
    }

    private static void send(ServerPlayer player, Route route, boolean active, String reason) {
        Entity mover = route == null ? mover(player) : route.mover;
        // Point routes send velocity divided by escala, so the client sees motion per 50 ms even
        // after a scaled step.
        Vec3 motion = route == null || !active ? Vec3.f_82478_
                : route.ponto != null ? route.velocity.m_82490_(1.0 / route.escala) : route.velocity;
        if (mover == player) FlightVisualSyncService.navigation(player, motion, active);
        // The entity id is -1 when the player moves alone. The last field is the distance left to
        // ponto or destination, and 0 when there is no route.
        NetworkHandler.sendToPlayer(new CosmosNavigationS2C(active, reason,
                player.m_9236_().m_46472_().m_135782_().toString(), route == null ? "" : route.body,
                mover == player ? -1 : mover.m_19879_(),
                mover.m_20185_(), mover.m_20186_(), mover.m_20189_(), motion.f_82479_, motion.f_82480_, motion.f_82481_,
                route == null ? 0.0 : mover.m_20182_().m_82554_(
                        route.ponto != null ? route.ponto : route.destination)), player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
            REQUESTS.remove(player.m_20148_());
            RADAR_REQUESTS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) radar(player, 0);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Route route = ROUTES.get(player.m_20148_());
        var body = route == null ? null : ChampionsCosmosService.definition(route.body);
        if (route != null && (route.transferring || ChampionsCosmosService.internalTeleport(player))
                && body != null
                && body.dimension().equals(event.getTo().m_135782_().toString())) {
            finish(player, "arrived");
        } else if (route != null || !ChampionsCosmosService.internalTeleport(player)) {
            cancel(player);
        }
        RADAR_REQUESTS.remove(player.m_20148_());
        radar(player, 0);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void attack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) cancel(attacker);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cancel(player);
        ROUTES.clear();
        REQUESTS.clear();
        RADAR_REQUESTS.clear();
    }

    /**
     * Per-player route state: the final fields are fixed when the route starts, and the rest
     * change on each tick.
     */
    private static final class Route {
        final String body;
        final UUID generation;
        final Entity mover;
        final Vec3 destination;
        final long expires;
        final ChampionsInstanceMembership membership;
        final Vec3 bodyPosition;
        /**
         * Set once a landable destination is reached; from then on, tick only checks range and
         * retries entry.
         */
        boolean entering;
        /**
         * True only during ChampionsCosmosService.enter inside the enter method.
         */
        boolean transferring;
        /**
         * Displacement achieved on the previous tick, reused as the current velocity when
         * computing the next step.
         */
        Vec3 velocity = Vec3.f_82478_;
        /**
         * Position after the last tick, which the next tick uses to detect outside movement.
         */
        Vec3 last;
        /**
         * Consecutive waiting ticks, compared against STALL_LIMIT_TICKS.
         */
        int stalledTicks;

        // Execução de ponto (fora do sistema de corpos celestes).
        // Com 'ponto' nulo, a rota segue o fluxo normal de corpos celestes.
        Vec3 ponto;
        /**
         * Optional waypoint, cleared within 96 units or by moverPonto.
         */
        Vec3 intermediario;
        /**
         * Polled on each point-route tick; anything but TRUE ends the route.
         */
        Supplier<Boolean> valida;
        /**
         * Run by finish whatever the reason.
         */
        Runnable aoAcabar;
        /**
         * Upper bound for escala, at least 1.
         */
        double escalaMax = 1.0;
        /**
         * Current step multiplier, also the divisor for the motion sent to the client.
         */
        double escala = 1.0;
        /**
         * Absolute wall-clock deadline in milliseconds.
         */
        long limiteMs;
        /**
         * Time of the previous point tick, used to work out dt.
         */
        long ultimoMs;

        Route(String body, UUID generation, Entity mover, Vec3 destination, long expires,
              ChampionsInstanceMembership membership,
              Vec3 bodyPosition) {
            this.body = body;
            this.generation = generation;
            this.mover = mover;
            this.destination = destination;
            this.expires = expires;
            // Starts from the mover's current position, so the first tick does not report an
            // interruption.
            this.last = mover.m_20182_();
            this.membership = membership;
            this.bodyPosition = bodyPosition;
        }
    }
}
