package com.dragonminez.champions.combat;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.cosmos.SpaceTechniqueBounds;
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
	private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
	private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
	private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
	private static final Map<UUID, Long> COOLDOWN_SYNC_AT = new HashMap<>();
	private static final Map<UUID, String> COOLDOWN_SYNC_FINGERPRINT = new HashMap<>();
	private static final Map<UUID, Map<String, Integer>> COOLDOWN_SYNC_VALUES = new HashMap<>();


	private static final class ExactResourceReservation {
		final BigDecimal stamina;
		final BigDecimal energy;
		boolean paid;

		ExactResourceReservation(BigDecimal stamina, BigDecimal energy, boolean paid) {
			// Null or negative amounts become zero, so refunds and deductions never go negative.
			this.stamina = stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO);
			this.energy = energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO);
			this.paid = paid;
		}
	}

	private enum FlowPhase { APPROACH, EXCHANGE, FINISHER }


	private static Vec3 holderTickVelocity(GrabSession grab, LivingEntity holder) {
		Vec3 current = holder.m_20182_();
		Vec3 velocity = Vec3.f_82478_;
		// A player has no earlier position on its first grab tick, so it gets zero velocity. Other
		// entities fall back to m_20184_.
		if (grab != null && grab.lastHolderPosition != null) {
			velocity = CombatGeometry.point(holder, grab.lastHolderPosition, current)
					.m_82546_(grab.lastHolderPosition);
			// A displacement above 64 by m_82556_ is discarded, so one large jump is not passed on
			// as velocity.
			if (velocity.m_82556_() > 64.0) {
				velocity = Vec3.f_82478_;
			}
		} else if (!(holder instanceof ServerPlayer)) {
			velocity = holder.m_20184_();
		}
		if (grab != null) {
			// The position is recorded on every call, so the next displacement covers one call
			// interval.
			grab.lastHolderPosition = current;
		}
		// Non-finite components collapse the result to zero.
		return velocity == null
				|| !Double.isFinite(velocity.f_82479_)
				|| !Double.isFinite(velocity.f_82480_)
				|| !Double.isFinite(velocity.f_82481_)
				? Vec3.f_82478_ : velocity;
	}

	private static boolean payResources(ServerPlayer player, StatsData stats, float stamina, float energy) {
		float championsFactor = LinhagemServico.fatorCustoChampions(player);
		if (championsFactor != 1.0F) {
			stamina *= championsFactor;
			energy *= championsFactor;
			// A reservation that is not yet paid is rescaled by the factor. A paid one is kept as
			// it is, so a refund returns exactly what was taken.
			ExactResourceReservation earlyReservation = player == null ? null
					: EXACT_RESOURCE_RESERVATIONS.get(player.m_20148_());
			if (earlyReservation != null && !earlyReservation.paid) {
				EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), new ExactResourceReservation(
						earlyReservation.stamina.multiply(BigDecimal.valueOf(championsFactor)),
						earlyReservation.energy.multiply(BigDecimal.valueOf(championsFactor)),
						false));
			}
		}
		// In exact mode, one reservation per player is built from the scaled amounts and reused on
		// later calls. Invalid amounts fail before anything is reserved.
		if (player != null && stats != null && ChampionsExactHealthService.isExact(player)) {
			ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.get(player.m_20148_());
			if (reservation == null) {
				if (!Float.isFinite(stamina) || !Float.isFinite(energy) || stamina < 0.0F || energy < 0.0F) {
					return false;
				}
				BigDecimal exactStamina = BigDecimal.valueOf(stamina);
				BigDecimal exactEnergy = BigDecimal.valueOf(energy);
				reservation = new ExactResourceReservation(exactStamina, exactEnergy, false);
				EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), reservation);
			}
			if (!player.m_150110_().f_35937_) {
				if (stats.getResources().getCurrentStaminaExact().compareTo(reservation.stamina) < 0
						|| stats.getResources().getCurrentEnergyExact().compareTo(reservation.energy) < 0) {
					// A failed balance check leaves the reservation in the map.
					return false;
				}
			}
			if (!player.m_150110_().f_35937_) {
				if (reservation.stamina.signum() > 0) stats.getResources().removeStaminaExact(reservation.stamina);
				if (reservation.energy.signum() > 0) stats.getResources().removeEnergyExact(reservation.energy);
			}
			// The reservation is marked paid even when the f_35937_ flag skipped the deduction.
			reservation.paid = true;
			LinhagemServico.pagouChampions(player);
			syncResources(player);
			return true;
		}
		// canPayResources rejects a null player or stats and any non-finite or negative amount.
		if (!canPayResources(player, stats, stamina, energy)) {
			return false;
		}
		if (!player.m_150110_().f_35937_) {
			if (stamina > 0.0F) stats.getResources().removeStamina(stamina);
			if (energy > 0.0F) stats.getResources().removeEnergy(energy);
		}
		LinhagemServico.pagouChampions(player);
		syncResources(player);
		return true;
	}

	private static boolean canPayResources(ServerPlayer player, StatsData stats, float stamina, float energy) {
		if (player == null || stats == null || !Float.isFinite(stamina) || !Float.isFinite(energy)
				|| stamina < 0.0F || energy < 0.0F) {
			return false;
		}
		if (player.m_150110_().f_35937_) return true;
		return ChampionsCombatRules.canPay(
				stats.getResources().getCurrentStamina(),
				stats.getResources().getCurrentEnergy(),
				stamina,
				energy);
	}

	private static void refundResources(ServerPlayer player, StatsData stats, float stamina, float energy) {
		if (player == null || stats == null || player.m_150110_().f_35937_) return;
		// Exact mode refunds the reservation amounts, not the float arguments. An unpaid
		// reservation is dropped without any credit.
		if (ChampionsExactHealthService.isExact(player)) {
			ExactResourceReservation reservation = EXACT_RESOURCE_RESERVATIONS.remove(player.m_20148_());
			if (reservation != null && reservation.paid) {
				if (reservation.stamina.signum() > 0) stats.getResources().addStaminaExact(reservation.stamina);
				if (reservation.energy.signum() > 0) stats.getResources().addEnergyExact(reservation.energy);
				syncResources(player);
			}
			return;
		}
		if (stamina > 0.0F) stats.getResources().addStamina(stamina);
		if (energy > 0.0F) stats.getResources().addEnergy(energy);
		syncResources(player);
	}

	private static void syncResources(ServerPlayer player) {
		if (player != null) NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
	}

	private static void syncStats(ServerPlayer player) {
		if (player != null) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
	}

	private static void syncCombatStatus(LivingEntity entity) {
		if (!(entity instanceof ServerPlayer player)) return;
		long now = player.m_9236_().m_46467_();
		NetworkHandler.sendToPlayer(new ChampionsCombatStatusS2C(
				now,
				ChampionsCombatCooldowns.deadline(player, "ChampionsFlowState", FLOW_COOLDOWN, now),
				ChampionsCombatCooldowns.deadline(player, "ChampionsCombatGrab", GRAB_COOLDOWN, now),
				isFlowActive(player),
				isGrabActive(player)), player);
		syncCooldownSnapshot(player);
	}

	private static void syncCombatStatus(MinecraftServer server, UUID playerId) {
		if (server == null || playerId == null) return;
		syncCombatStatus(server.m_6846_().m_11259_(playerId));
	}


	public static void syncCooldowns(ServerPlayer player) { syncCooldownSnapshot(player); }

	private static void syncCooldownSnapshot(ServerPlayer player) {
		if (player == null) return;
		// Fusion passengers receive no snapshot.
		if (FusionControls.passenger(player)) return;
		long now = player.f_8924_.m_129783_().m_46467_();
		Map<String, Integer> values = StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(data -> ChampionsCombatCooldowns.entries(
						data, ConfigManager.getCombatConfig().getChampionsCombat(), now))
				.orElse(Map.of());
		List<ChampionsCooldownSnapshotS2C.Entry> entries = new ArrayList<>();
		CombatConfig.ChampionsCombatConfig config = ConfigManager.getCombatConfig().getChampionsCombat();
		Map<String, Integer> publicValues = new HashMap<>();
		values.forEach((key, value) -> {
			String canonical = canonicalCooldownKey(key);
			if (canonical != null && (isPublicCooldown(canonical)
					|| ChampionsRacialPassives.publicActive(canonical))) {
				// ChampionsParryFollowup and ChampionsCounterStep share one canonical key, so
				// merging keeps the larger remaining value.
				publicValues.merge(canonical, value == null ? 0 : value, Math::max);
			}
		});
		Map<String, Integer> previous = COOLDOWN_SYNC_VALUES.getOrDefault(player.m_20148_(), Map.of());
		Long previousAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
		// Sorting by key makes the fingerprint order stable, and the limit keeps a packet to at
		// most 32 entries. Keys after the first 32 in that order are never sent.
		publicValues.entrySet().stream().sorted(Map.Entry.comparingByKey()).limit(32).forEach(entry -> {
			// Remaining ticks are clamped to the range 0 to 72000, and zero entries are left out.
			int maximum = Math.max(0, Math.min(72000,
					entry.getValue() == null ? 0 : entry.getValue()));
			if (maximum <= 0) return;
			Integer old = previous.get(entry.getKey());
			long elapsed = previousAt == null ? 0L : Math.max(0L, now - previousAt);
			// A cooldown is reported as newly started when there is no earlier value, the earlier
			// value was zero, or the remaining time is more than one tick above what the last
			// snapshot predicts. For example, 100 ticks sent 30 ticks ago predicts 70: a value of
			// 71 counts as continuing, and 72 or more counts as a restart.
			boolean start = old == null || old <= 0 || maximum > Math.max(0L, old - elapsed) + 1L;
			entries.add(new ChampionsCooldownSnapshotS2C.Entry(entry.getKey(), maximum,
					entry.getKey().startsWith("TechniqueCooldown_")
					? StatsProvider.get(StatsCapability.INSTANCE, player).map(data ->
							ChampionsRegularUlt.totalCooldownTicks(data, entry.getKey(), maximum)).orElse(maximum)
					: cooldownMaximum(entry.getKey(), config, maximum), start));
		});
		String fingerprint = entries.stream()
				.map(entry -> entry.id() + "=" + entry.remainingTicks() + "/" + entry.maximumTicks()
						+ "/start=" + entry.start()).collect(Collectors.joining(","));
		Long lastAt = COOLDOWN_SYNC_AT.get(player.m_20148_());
		// Sending is skipped only on the same server tick and with an identical fingerprint, so a
		// later tick always sends.
		if (lastAt != null && lastAt == now
				&& fingerprint.equals(COOLDOWN_SYNC_FINGERPRINT.get(player.m_20148_()))) {
			ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.COOLDOWN,
					"snapshot suppressed reason=duplicate_tick player=%s serverTime=%d",
					player.m_20148_(), now);
			return;
		}
		ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COOLDOWN,
				"snapshot send player=%s serverTime=%d entries=%s", player.m_20148_(), now, fingerprint);
		NetworkHandler.sendToPlayer(new ChampionsCooldownSnapshotS2C(now, entries), player);
		COOLDOWN_SYNC_AT.put(player.m_20148_(), now);
		COOLDOWN_SYNC_FINGERPRINT.put(player.m_20148_(), fingerprint);
		// The stored values include entries past the limit of 32 and are not clamped. The next
		// call compares against them to decide the start flag.
		COOLDOWN_SYNC_VALUES.put(player.m_20148_(), Map.copyOf(publicValues));
	}

	/** Cooldowns publicos sincronizados com o cliente. */
	public static boolean isPublicCooldown(String id) {
		return ChampionsRacialPassives.publicCooldown(id)
				|| "ChampionsFlowState".equals(id)
				|| "ChampionsCombatGrab".equals(id)
				|| "ChampionsSuperDash".equals(id)
				|| "ChampionsCombatBurst".equals(id)
				|| "ChampionsMeleeClash".equals(id)
				|| "ChampionsFollowup".equals(id)
				|| "ChampionsCounterStep".equals(id)
				|| "ChampionsParryFollowup".equals(id)
				|| id != null && id.startsWith("TechniqueCooldown_");
	}

	private static String canonicalCooldownKey(String id) {
		if (id == null) return null;
		return "ChampionsParryFollowup".equals(id) ? "ChampionsCounterStep" : id;
	}

	private static int cooldownMaximum(String id, CombatConfig.ChampionsCombatConfig config, int fallback) {
		int racial = ChampionsRacialPassives.cooldownMaximum(id);
		// A racial maximum takes precedence over the configured switch.
		if (racial > 0) return Math.max(fallback, racial);
		int value = switch (id) {
			case "ChampionsFlowState" -> config.flowCooldownTicks();
			case "ChampionsCombatGrab" -> config.grabCooldownTicks();
			case "ChampionsSuperDash" -> config.superDashHardCooldownTicks();
			case "ChampionsCombatBurst" -> config.combatBurstCooldownTicks();
			case "ChampionsMeleeClash" -> config.meleeClashPairCooldownTicks();
			case "ChampionsFollowup" -> config.followupWindowTicks();
			case "ChampionsCounterStep" -> config.parryFollowupCooldownTicks();
			case "ChampionsParryFollowup" -> config.parryFollowupCooldownTicks();
			default -> fallback;
		};
		// The reported maximum is never below the remaining time. A configured value is capped at
		// 72000 first.
		return Math.max(fallback, Math.min(72000, value));
	}



	private static boolean acceptPulse(Map<UUID, ArrayDeque<Long>> pulses, UUID id, long now) {
		// This is a sliding window of 20 ticks that also requires a gap of at least 2 ticks. With
		// a limit of 5, pulses at ticks 0, 2, 4, 6 and 8 pass, tick 9 fails on the gap, tick 10
		// fails on the count, and tick 20 drops tick 0 and passes. Rejected pulses are not
		// recorded.
		ArrayDeque<Long> deque = pulses.computeIfAbsent(id, ignored -> new ArrayDeque<>());
		while (!deque.isEmpty() && now - deque.peekFirst() >= 20L) deque.removeFirst();
		int maxPerSecond = ConfigManager.getCombatConfig()
				.getChampionsCombat().acceptedInputPulsesPerSecond();
		if (deque.size() < maxPerSecond
				&& (deque.isEmpty() || now - deque.peekLast() >= 2L)) {
			deque.addLast(now);
			return true;
		}
		return false;
	}

	private static boolean repositionFlow(ServerLevel level, LivingEntity flow, LivingEntity target, int beat) {
		FlowSession session = FLOW_BY_ENTITY.get(flow.m_20148_());
		if (session == null || session.closed || session.flowAxis == null) return false;
		Vec3 old = flow.m_20182_();
		Vec3 destination = safeFlowTeleport(level, session, flow, target, beat);
		if (destination == null) return false;
		// Velocity is zeroed both before and after the move, so no motion carries across the
		// teleport.
		flow.m_20256_(Vec3.f_82478_);
		// Below this threshold nothing moves, and the sound and teleport packet are skipped.
		// Velocity, flags, anchor and facing are still reset.
		boolean moved = old.m_82557_(destination) > 1.0E-6;
		if (moved) {
			if (flow instanceof ServerPlayer player) {
				CombatTeleport.move(player, destination.f_82479_, destination.f_82480_, destination.f_82481_);
			} else {
				flow.m_6034_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
			}
		}
		flow.m_20256_(Vec3.f_82478_);
		flow.m_20242_(true);
		flow.f_19812_ = true;
		if (flow instanceof ServerPlayer player) player.f_19864_ = true;
		session.firstAnchor = flow.m_20182_();
		if (moved) playNativeVanishSound(flow, level, flow.m_20182_());
		face(flow, target);
		if (moved) {
			ChampionsFlowTeleportS2C teleport = new ChampionsFlowTeleportS2C(session.id, beat, flow.m_19879_(), flow.m_20148_(),
				flow.m_20182_(), flow.m_146908_(), flow.m_146909_());
			for (ServerPlayer watcher : level.m_6907_()) {
				// Only watchers within 128 squared by m_20280_ who can interact with the entity
				// receive the packet.
				if (watcher.m_20280_(flow) <= 128.0 * 128.0
						&& ChampionsInstanceService.canInteract(watcher, flow)) {
					NetworkHandler.sendToPlayer(teleport, watcher);
				}
			}
		}
		return true;
	}

	private static Vec3 safeFlowTeleport(ServerLevel level, FlowSession session, LivingEntity flow,
			LivingEntity target, int beat) {
		Vec3 previous = CombatGeometry.point(flow, flow.m_20182_(),
				session.secondAnchor != null ? session.secondAnchor : target.m_20182_());
		// Beats 1 to 5 index STATIONS by beat minus one, so beat must be at least 1. Later beats
		// use the finisher layout.
		List<Vec3> candidates = beat <= 5
				? FlowTeleportPolicy.stations(
						session.flowAxis, previous, FlowTimelines.STATIONS[beat - 1],
						flow.m_20205_(), target.m_20205_())
				: FlowTeleportPolicy.stations(
						session.flowAxis, previous,
						FlowPresentation.finisher(session.presentation),
						flow.m_20205_(), target.m_20205_());
		return FlowTeleportPolicy.choose(candidates, flow.m_20182_(),
				destination -> isSafeFlowTeleport(level, flow, target, destination,
						CosmosEntityGeometry.nearestBox(flow, target).m_82399_()));
	}

	private static boolean isSafeFlowTeleport(ServerLevel level, LivingEntity flow, LivingEntity target,
			Vec3 destination, Vec3 center) {
		AABB destinationBox = flow.m_20191_().m_82383_(destination.m_82546_(flow.m_20182_()));
		// A destination is rejected if the origin is invalid, the box is outside bounds or the
		// world border, the box is unloaded, it collides, or it overlaps the target's nearest box
		// grown by 0.05.
		if (!SpaceTechniqueBounds.origemValida(level, flow.m_20191_())
				|| SpaceTechniqueBounds.fora(level, destinationBox)
				|| !level.m_6857_().m_61935_(destinationBox)
				|| !loadedFlowAabb(level, destinationBox)
				|| !level.m_45756_(flow, destinationBox)
				|| destinationBox.m_82381_(CosmosEntityGeometry.nearestBox(flow, target).m_82400_(0.05))) {
			return false;
		}
		// The whole path between the current and destination boxes must be loaded.
		if (!loadedFlowAabb(level, destinationBox.m_82367_(flow.m_20191_()))) return false;
		Vec3 sourceEye = flow.m_146892_();
		Vec3 destinationEye = destination.m_82520_(0.0, flow.m_20192_(), 0.0);
		// Block colliders must not block the line from the current eye to the destination eye.
		HitResult sourceSight = level.m_45547_(new ClipContext(
				sourceEye, destinationEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, flow));
		if (sourceSight.m_6662_() != HitResult.Type.MISS) return false;
		// The destination eye must also see the target's box center, ignoring fluids.
		HitResult destinationSight = level.m_45547_(new ClipContext(
				destinationEye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, flow));
		return destinationSight.m_6662_() == HitResult.Type.MISS;
	}

	private static boolean loadedFlowAabb(ServerLevel level, AABB box) {
		return SpaceTechniqueBounds.carregado(level, box);
	}

	private static boolean flowDamage(FlowSession session, LivingEntity source, LivingEntity victim, double raw) {
		// Only the session's first entity may damage its second, only in EXCHANGE or FINISHER,
		// only while both still map to this exact session, and only with an authorized beat.
		if (session == null || session.closed || source == null || victim == null
				|| (session.phase != FlowPhase.EXCHANGE && session.phase != FlowPhase.FINISHER)
				|| FLOW_BY_ENTITY.get(session.first) != session
				|| FLOW_BY_ENTITY.get(session.second) != session
				|| !session.first.equals(source.m_20148_())
				|| !session.second.equals(victim.m_20148_())
				|| session.damageAuthorizationBeat <= 0) return false;
		session.gatewayClaimed = false;
		try {
			hurt(source, victim, FlowPresentation.damageRatio(
					session.presentation, session.phase == FlowPhase.FINISHER, raw));
			return true;
		} finally {
			session.damageAuthorizationBeat = 0;
			session.gatewayClaimed = false;
			session.damageSource = null;
		}
	}

	private static void prepareFlow(LivingEntity entity, LivingEntity other) {
		if (entity == null) return;
		entity.m_20242_(true);
		entity.m_20256_(Vec3.f_82478_);
		entity.f_19812_ = true;
		if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
		// Only non-players are turned on the server.
		if (!(entity instanceof ServerPlayer)) face(entity, other);
	}

	private static Vec3 safeGrabAnchor(ServerLevel level, LivingEntity holder, LivingEntity victim, Vec3 anchor) {
		return safeGrabAnchorResult(level, holder, victim, anchor).point();
	}
}
