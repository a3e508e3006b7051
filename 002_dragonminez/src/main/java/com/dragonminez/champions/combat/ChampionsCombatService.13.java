package com.dragonminez.champions.combat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.forms.ChampionsRacialPassives;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatStatusS2C;
import com.dragonminez.champions.network.ChampionsCooldownSnapshotS2C;
import com.dragonminez.champions.network.ChampionsFlowTeleportS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    /**
     * Stored squared (128 blocks) so it can be compared with a squared distance without a square
     * root.
     */
    private static final double MAX_FLOW_SYNC_DISTANCE = 128.0D * 128.0D;
    /**
     * Both participants of a flow map to the same session; flowDamage rejects a session that
     * either entry no longer points to.
     */
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
private static final Map<UUID, Long> COOLDOWN_SYNC_AT = new HashMap<>();
    private static final Map<UUID, String> COOLDOWN_SYNC_FINGERPRINT = new HashMap<>();
/**
 * Last canonical cooldown values sent per player, used to tell a fresh start from a countdown that
 * is still running.
 */
private static final Map<UUID, Map<String, Integer>> COOLDOWN_SYNC_VALUES = new HashMap<>();

    /**
     * Charges stamina and energy for a Champions action. Exact-health players pay from a
     * per-player reservation that stays in the map so refundResources can return the exact amounts
     * later. Everyone else pays the float costs directly.
     */
    private static boolean payResources(ServerPlayer p, StatsData d, float stamina, float energy) {
        float linhagemFator = LinhagemServico.fatorCustoChampions(p);
        if (linhagemFator != 1.0F) {
            stamina *= linhagemFator;
            energy *= linhagemFator;
            ExactResourceReservation linhagemReserva = p == null ? null : EXACT_RESOURCE_RESERVATIONS.get(p.m_20148_());
            if (linhagemReserva != null && !linhagemReserva.paid) {
                // Rescales an unpaid reservation so the exact cost matches the scaled float cost.
                // For example, a factor of 0.8 turns a stamina reservation of 10 into 8.
                EXACT_RESOURCE_RESERVATIONS.put(p.m_20148_(), new ExactResourceReservation(linhagemReserva.stamina.multiply(BigDecimal.valueOf(linhagemFator)), linhagemReserva.energy.multiply(BigDecimal.valueOf(linhagemFator)), false));
            }
        }
        if (p != null && d != null && ChampionsExactHealthService.isExact(p)) {
ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.get(p.m_20148_());
            if (reservation == null) {
// Validation only happens when a reservation is created. The constructor already clamps an
// existing reservation to non-negative values.
if (!Float.isFinite(stamina) || !Float.isFinite(energy) || stamina < 0.0F || energy < 0.0F) {
                    return false;
                }
reservation = new ExactResourceReservation(BigDecimal.valueOf(stamina), BigDecimal.valueOf(energy), false);
                EXACT_RESOURCE_RESERVATIONS.put(p.m_20148_(), reservation);
            }
            // With f_35937_ set, the balance check and the deduction are both skipped, but the
            // reservation is still marked paid.
            if (!p.m_150110_().f_35937_ && (d.getResources().getCurrentStaminaExact().compareTo(reservation.stamina) < 0 || d.getResources().getCurrentEnergyExact().compareTo(reservation.energy) < 0)) {
                return false;
            }
            if (!p.m_150110_().f_35937_) {
if (reservation.stamina.signum() > 0) {
                    d.getResources().removeStaminaExact(reservation.stamina);
                }
                if (reservation.energy.signum() > 0) {
                    d.getResources().removeEnergyExact(reservation.energy);
                }
            }
            reservation.paid = true;
            LinhagemServico.pagouChampions(p);
            syncResources(p);
            return true;
        }
        // canPayResources returns false for a null player or data, so p is non-null below this
        // point.
        if (!canPayResources(p, d, stamina, energy)) {
            return false;
        }
        if (!p.m_150110_().f_35937_) {
            if (stamina > 0.0F) {
                d.getResources().removeStamina(stamina);
            }
            if (energy > 0.0F) {
                d.getResources().removeEnergy(energy);
            }
        }
        LinhagemServico.pagouChampions(p);
        syncResources(p);
        return true;
    }

/**
 * Rejects null arguments, non-finite costs and negative costs before comparing against the current
 * balances. With f_35937_ set, any valid cost is accepted.
 */
private static boolean canPayResources(ServerPlayer p, StatsData d, float stamina, float energy) {
        if (p == null || d == null || !Float.isFinite(stamina) || !Float.isFinite(energy)) {
            return false;
        }
        if (stamina < 0.0F || energy < 0.0F) {
            return false;
        }
        if (p.m_150110_().f_35937_) {
            return true;
        }
        return ChampionsCombatRules.canPay(d.getResources().getCurrentStamina(), d.getResources().getCurrentEnergy(), stamina, energy);
    }

/**
 * In the exact path the reservation is always removed, and the refund happens only if it was paid;
 * the float arguments are ignored there. In the float path the arguments are added back as given,
 * without the LinhagemServico factor that payResources applies.
 */
private static void refundResources(ServerPlayer p, StatsData d, float stamina, float energy) {
        if (p == null || d == null) {
            return;
        }
        if (p.m_150110_().f_35937_) {
            return;
        }
        if (ChampionsExactHealthService.isExact(p)) {
            ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.remove(p.m_20148_());
            if (reservation == null || !reservation.paid) {
                return;
            }
            if (reservation.stamina.signum() > 0) {
                d.getResources().addStaminaExact(reservation.stamina);
            }
            if (reservation.energy.signum() > 0) {
                d.getResources().addEnergyExact(reservation.energy);
            }
            syncResources(p);
            return;
        }
        if (stamina > 0.0F) {
            d.getResources().addStamina(stamina);
        }
        if (energy > 0.0F) {
            d.getResources().addEnergy(energy);
        }
        syncResources(p);
    }

    private static void syncResources(ServerPlayer p) {
        if (p != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(p), p);
        }
    }

    private static void syncStats(ServerPlayer player) {
        if (player != null) {
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        }
    }

    /**
     * Only server players receive status packets. Each status packet is followed by a cooldown
     * snapshot.
     */
    private static void syncCombatStatus(LivingEntity cooldownSource) {
        if (cooldownSource instanceof ServerPlayer player) {
            long now = player.m_9236_().m_46467_();
            NetworkHandler.sendToPlayer(new ChampionsCombatStatusS2C(now, ChampionsCombatCooldowns.deadline(player, "ChampionsFlowState", FLOW_COOLDOWN, now), ChampionsCombatCooldowns.deadline(player, "ChampionsCombatGrab", GRAB_COOLDOWN, now), isFlowActive(cooldownSource), isGrabActive(cooldownSource)), player);
            syncCooldownSnapshot(player);
        }
    }

    private static void syncCombatStatus(MinecraftServer server, UUID playerId) {
        if (server != null && playerId != null) {
            syncCombatStatus(server.m_6846_().m_11259_(playerId));
        }
    }


public static void syncCooldowns(ServerPlayer player) {
        syncCooldownSnapshot(player);
    }

    /**
     * Fusion passengers get no snapshot. Keys are made canonical and merged by maximum, then
     * sorted and capped at 32 entries. The cap applies before zero-remaining entries are dropped.
     */
    private static void syncCooldownSnapshot(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (FusionControls.passenger(player)) {
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        Map<String, Integer> values = StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getCooldowns().activeCooldownsView()).orElse(Map.of());
        List<ChampionsCooldownSnapshotS2C.Entry> entries = new ArrayList<>();
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        Map<String, Integer> canonicalValues = new HashMap<>();
values.forEach((rawKey, rawRemaining) -> {
            String key = canonicalCooldownKey(rawKey);
            if (key == null || !isPublicCooldown(key)) {
                return;
            }
            int remaining = rawRemaining == null ? 0 : rawRemaining.intValue();
// ChampionsParryFollowup folds into ChampionsCounterStep, so the larger of the two remaining
// values is kept.
canonicalValues.merge(key, remaining, Math::max);
        });
        Map<String, Integer> previousValues = COOLDOWN_SYNC_VALUES.getOrDefault(player.m_20148_(), Map.of());
        Long previousValueAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
        canonicalValues.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(32L).forEach(entry -> {
            // Remaining ticks are clamped to the range 0 to 72000.
            int remaining = Math.max(0, Math.min(72000, entry.getValue() == null ? 0 : entry.getValue().intValue()));
if (remaining <= 0) {
                return;
            }
            Integer previous = previousValues.get(entry.getKey());
            long elapsed = previousValueAt == null ? 0L : Math.max(0L, now - previousValueAt.longValue());
// An entry counts as a new start if it had no earlier value, or if it is more than one tick above
// the value expected after decay. Example: previous 100 sent at tick 1000, now tick 1010, expected
// 90. A remaining of 91 is a continuation; 92 is a start.
boolean start = previous == null || previous.intValue() <= 0 || remaining > Math.max(0L, previous.intValue() - elapsed) + 1L;
            // Technique cooldowns take their maximum from the stored cooldown state. All other
            // keys take it from the racial passives or the config. The maximum is never below the
            // remaining value.
            entries.add(new ChampionsCooldownSnapshotS2C.Entry(entry.getKey(), remaining, entry.getKey().startsWith("TechniqueCooldown_") ? StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> Integer.valueOf(Math.max(remaining, stats.getCooldowns().getStateExact(entry.getKey()).maximum()))).orElse(Integer.valueOf(remaining)).intValue() : cooldownMaximum(entry.getKey(), combat, remaining), start));
        });
        String fingerprint = entries.stream().map(entry -> entry.id() + "=" + entry.remainingTicks() + "/" + entry.maximumTicks() + "/start=" + entry.start()).collect(Collectors.joining(","));
        Long previousAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
        // A snapshot identical to one already sent in the same tick is dropped. Any change in the
        // entries, or a later tick, sends again.
        if (previousAt != null && previousAt.longValue() == now && fingerprint.equals(COOLDOWN_SYNC_FINGERPRINT.get(player.m_20148_()))) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.COOLDOWN, "snapshot suppressed reason=duplicate_tick player=%s serverTime=%d", player.m_20148_(), now);
            return;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COOLDOWN, "snapshot send player=%s serverTime=%d entries=%s", player.m_20148_(), now, fingerprint);
        NetworkHandler.sendToPlayer(new ChampionsCooldownSnapshotS2C(now, entries), player);
        COOLDOWN_SYNC_AT.put(player.m_20148_(), now);
COOLDOWN_SYNC_FINGERPRINT.put(player.m_20148_(), fingerprint);
        COOLDOWN_SYNC_VALUES.put(player.m_20148_(), Map.copyOf(canonicalValues));
    }

    public static boolean isPublicCooldown(String key) {
        return ChampionsRacialPassives.publicCooldown(key) || "ChampionsFlowState".equals(key) || "ChampionsCombatGrab".equals(key) || "ChampionsSuperDash".equals(key) || "ChampionsCombatBurst".equals(key) || "ChampionsMeleeClash".equals(key) || "ChampionsFollowup".equals(key) || "ChampionsCounterStep".equals(key) || "ChampionsParryFollowup".equals(key) || (key != null && key.startsWith("TechniqueCooldown_"));
    }

/**
 * Maps the two parry keys to one client-visible id.
 */
private static String canonicalCooldownKey(String key) {
        if (key == null) {
            return null;
        }
        return "ChampionsParryFollowup".equals(key) ? "ChampionsCounterStep" : key;
    }

/**
 * A positive racial maximum takes precedence. Configured maximums are capped at 72000 but never
 * fall below the remaining value.
 */
private static int cooldownMaximum(String key, CombatConfig.ChampionsCombatConfig combat, int remaining) {
        int racial = ChampionsRacialPassives.cooldownMaximum(key);
        if (racial > 0) {
            return Math.max(remaining, racial);
        }
        int configured = switch (key) {
            case "ChampionsFlowState" -> combat.flowCooldownTicks();
            case "ChampionsCombatGrab" -> combat.grabCooldownTicks();
            case "ChampionsSuperDash" -> combat.superDashHardCooldownTicks();
            case "ChampionsCombatBurst" -> combat.combatBurstCooldownTicks();
            case "ChampionsMeleeClash" -> combat.meleeClashPairCooldownTicks();
            case "ChampionsFollowup" -> combat.followupWindowTicks();
            case "ChampionsCounterStep" -> combat.parryFollowupCooldownTicks();
            case "ChampionsParryFollowup" -> combat.parryFollowupCooldownTicks();
            default -> remaining;
        };
        return Math.max(remaining, Math.min(72_000, configured));
    }
/**
 * Rate-limits input pulses per source. The window is 20 ticks, the configured count is the
 * ceiling, and pulses must be at least 2 ticks apart. Rejected pulses are not recorded. Example:
 * with a limit of 5 and pulses at ticks 0, 2, 4, 6 and 8, a pulse at tick 10 fails. At tick 20 the
 * pulse from tick 0 leaves the window.
 */
private static boolean acceptPulse(Map<UUID, ArrayDeque<Long>> pulses, UUID source, long now) {
        ArrayDeque<Long> times = pulses.computeIfAbsent(source, ignored -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() >= 20L) {
            times.removeFirst();
        }
        int limit = ConfigManager.getCombatConfig().getChampionsCombat().acceptedInputPulsesPerSecond();
        if (times.size() >= limit || (!times.isEmpty() && now - times.peekLast() < 2L)) {
            return false;
        }
        times.addLast(now);
        return true;
    }
/**
 * Requires an open session with a flow axis. Velocity is cleared both before and after the move.
 */
private static boolean repositionFlow(ServerLevel level, LivingEntity attacker, LivingEntity victim, int data) {
        FlowSession session = FLOW_BY_ENTITY.get(attacker.m_20148_());
        if (session == null || session.closed || session.flowAxis == null) {
            return false;
        }
        Vec3 origin = attacker.m_20182_();
        Vec3 point = safeFlowTeleport(level, session, attacker, victim, data);
        if (point == null) {
            return false;
        }
        attacker.m_20256_(Vec3.f_82478_);
        // Movements below a squared distance of 1e-6 count as staying in place, so no sound or
        // teleport packet is produced.
        boolean moved = origin.m_82557_(point) > 1.0E-6D;
        if (moved) {
            if (attacker instanceof ServerPlayer serverPlayer) {
                CombatTeleport.move(serverPlayer, point.f_82479_, point.f_82480_, point.f_82481_);
            } else {
                attacker.m_6034_(point.f_82479_, point.f_82480_, point.f_82481_);
            }
        }
        attacker.m_20256_(Vec3.f_82478_);
        attacker.m_20242_(true);
        attacker.f_19812_ = true;
        if (attacker instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_19864_ = true;
        }
        // The anchor is updated to the actual position even when the attacker did not move.
        session.firstAnchor = attacker.m_20182_();
        if (moved) {
            playNativeVanishSound(attacker, level, attacker.m_20182_());
        }
        face(attacker, victim);
        if (moved) {
            ChampionsFlowTeleportS2C packet = new ChampionsFlowTeleportS2C(session.id, data, attacker.m_19879_(), attacker.m_20148_(), attacker.m_20182_(), attacker.m_146908_(), attacker.m_146909_());
            // Only viewers within 128 blocks who can interact with the attacker receive the
            // packet.
            for (ServerPlayer viewer : level.m_6907_()) {
                if (viewer.m_20280_(attacker) <= MAX_FLOW_SYNC_DISTANCE && ChampionsInstanceService.canInteract(viewer, attacker)) {
                    NetworkHandler.sendToPlayer(packet, viewer);
                }
            }
        }
        return true;
    }
/**
 * data must be at least 1. Values 1 to 5 select a station entry from STATIONS[data - 1], and
 * larger values use the finisher stations. The anchor is the second anchor if one is set,
 * otherwise the victim's position.
 */
private static Vec3 safeFlowTeleport(ServerLevel level, FlowSession session, LivingEntity attacker, LivingEntity victim, int data) {
        Vec3 feet = CombatGeometry.point(attacker, attacker.m_20182_(), session.secondAnchor != null ? session.secondAnchor : victim.m_20182_());
        List<Vec3> points = data <= 5 ? FlowTeleportPolicy.stations(session.flowAxis, feet, FlowTimelines.STATIONS[data - 1], attacker.m_20205_(), victim.m_20205_()) : FlowTeleportPolicy.stations(session.flowAxis, feet, FlowPresentation.finisher(session.presentation), attacker.m_20205_(), victim.m_20205_());
        return FlowTeleportPolicy.choose(points, attacker.m_20182_(), point -> isSafeFlowTeleport(level, attacker, victim, point, CosmosEntityGeometry.nearestBox(attacker, victim).m_82399_()));
    }

    /**
     * Checks run from cheapest to most expensive. First height limits, world border and loaded
     * chunks. Then collision and overlap with the victim box inflated by 0.05. Then whether the
     * swept area is loaded. Finally, two block ray traces that ignore fluids: from the current eye
     * to the destination eye, and from there to the contact center.
     */
    private static boolean isSafeFlowTeleport(ServerLevel level, LivingEntity attacker, LivingEntity victim, Vec3 point, Vec3 contactCenter) {
        AABB moved = attacker.m_20191_().m_82383_(point.m_82546_(attacker.m_20182_()));
        if (moved.f_82289_ < level.m_141937_() || moved.f_82292_ > level.m_151558_() || !level.m_6857_().m_61935_(moved) || !loadedFlowAabb(level, moved)) {
            return false;
        }
        if (!level.m_45756_(attacker, moved) || moved.m_82381_(CosmosEntityGeometry.nearestBox(attacker, victim).m_82400_(0.05D))) {
            return false;
        }
        if (!loadedFlowAabb(level, moved.m_82367_(attacker.m_20191_()))) {
            return false;
        }
        Vec3 originEye = attacker.m_146892_();
        Vec3 eye = point.m_82520_(0.0D, attacker.m_20192_(), 0.0D);
        HitResult travel = level.m_45547_(new ClipContext(originEye, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        if (travel.m_6662_() != HitResult.Type.MISS) {
            return false;
        }
        HitResult hit = level.m_45547_(new ClipContext(eye, contactCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, attacker));
        return hit.m_6662_() == HitResult.Type.MISS;
    }
private static boolean loadedFlowAabb(ServerLevel level, AABB box) {
        return level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_));
    }


/**
 * Damage needs an open session in EXCHANGE or FINISHER, both map entries pointing to this session,
 * an exact attacker and victim match, and a positive authorization beat. The finally block
 * consumes the authorization even if hurt throws, so each beat allows at most one hit.
 */
private static boolean flowDamage(FlowSession session, LivingEntity attacker, LivingEntity victim, double ratio) {
        if (session == null || session.closed || attacker == null || victim == null || session.phase != FlowPhase.EXCHANGE && session.phase != FlowPhase.FINISHER || FLOW_BY_ENTITY.get(session.first) != session || FLOW_BY_ENTITY.get(session.second) != session || !session.first.equals(attacker.m_20148_()) || !session.second.equals(victim.m_20148_()) || session.damageAuthorizationBeat <= 0) {
            return false;
        }
        session.gatewayClaimed = false;
        try {
            hurt(attacker, victim, FlowPresentation.damageRatio(session.presentation, session.phase == FlowPhase.FINISHER, ratio));
            return true;
        } finally {
            session.damageAuthorizationBeat = 0;
            session.gatewayClaimed = false;
            session.damageSource = null;
        }
    }
private static void prepareFlow(LivingEntity player, LivingEntity victim) {
        if (player == null) {
            return;
        }
        player.m_20242_(true);
        player.m_20256_(Vec3.f_82478_);
        player.f_19812_ = true;
        if (player instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }

        // Only non-players are turned to face the victim; players keep their own view direction.
        if (!(player instanceof ServerPlayer)) {
            face(player, victim);
        }
    }

    private static Vec3 safeGrabAnchor(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 fallback) {
        return safeGrabAnchorResult(level, holder, victim, fallback).point();
    }

/**
 * Exact costs held between payment and refund. Null becomes zero and negative values are clamped
 * to zero.
 */
private static final class ExactResourceReservation {
        final BigDecimal stamina;
        final BigDecimal energy;
boolean paid;

        ExactResourceReservation(BigDecimal stamina, BigDecimal energy, boolean paid) {
this.stamina = stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO);
            this.energy = energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO);
            this.paid = paid;
        }
    }

private enum FlowPhase {
        APPROACH,
EXCHANGE,
        FINISHER
    }

}
